/*
 * Exposes the document's annotations to SDK callers as wrapped Annotation objects, while the
 * annotations manager remains the store. Each manager annotation is wrapped with its SDK location
 * and page thumbnail and kept in a set cache. Queries filter that cache. Create, update and delete
 * go to the manager, whose modification callback then updates the cache and fans the change out to
 * registered listeners on the UI thread. The constructor attaches that callback and
 * onReaderContextFinish detaches it, so cache and notifications stay live only between the two
 * calls.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.annotations.AnnotationsUtils;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.CollectionsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

class AnnotationServiceImpl implements AnnotationService {

    protected ReaderActivity _container;
    protected ReaderView _engine;
    protected AnnotationsManager _manager;
    protected AVEDocument _document;
    protected Collection<AnnotationListener> _listeners;
    /**
     * Wrappers compare and hash by their wrapped annotation, so adding a fresh wrapper of an
     * annotation already cached leaves the old wrapper in place.
     */
    protected HashSet<Annotation> _cache;

    /**
     * Keeps the cache in step with the manager: a load fills it, and each reported change edits it
     * and then notifies listeners.
     */
    protected AnnotationsManager.AnnotationsModificationListener _legacyListener = new AnnotationsManager.AnnotationsModificationListener() {
        @Override
        public void onLoaded() {
            initCache();
        }

        @Override
        public void onAnnotationUpdated(IAnnotation annot, AnnotationsManager.ModificationType type) {
            final AnnotationImpl wrapped = wrap(annot);
            switch (type) {
                case New:
                    _cache.add(wrapped);
                    dispatchAnnotationCreated(wrapped);
                    break;
                case Updated:
                    Annotation oldUp = CollectionsUtils.find(_cache, new CollectionsUtils.Predicate<Annotation>() {
                        @Override
                        public boolean apply(Annotation test) {
                            return wrapped.getID().equals(test.getID());
                        }
                    });
                    // The old wrapper is found by ID and removed first because it may already
                    // equal the new one (same wrapped annotation), and HashSet.add would then keep
                    // the stale wrapper with its old location and thumbnail.
                    _cache.remove(oldUp);
                    _cache.add(wrapped);
                    dispatchAnnotationUpdated(wrapped);
                    break;
                case Deleted:
                    Annotation oldDel = CollectionsUtils.find(_cache, new CollectionsUtils.Predicate<Annotation>() {
                        @Override
                        public boolean apply(Annotation test) {
                            return wrapped.getID().equals(test.getID());
                        }
                    });
                    _cache.remove(oldDel);
                    // Listeners get the freshly built wrapper of the deleted annotation, not the
                    // instance that was cached.
                    dispatchAnnotationDeleted(wrapped);
                    break;
            }
        }
    };

    AnnotationServiceImpl(ReaderActivity container) {
        _listeners = new ArrayList<>();
        _cache = new HashSet<>();
        _container = container;
        _engine = container.getReaderView();
        _manager = _engine.getAveDocument().getAnnotationsManager();
        _document = _engine.getAveDocument();

        // The callback is registered before the initialized check, so a load that finishes later
        // fills the cache through onLoaded, while one already finished is handled right here.
        _manager.addModificationListener(_legacyListener);

        if (_manager.isInitialized()) {
            initCache();
        }
    }

    /**
     * Builds the SDK view of one annotation: its reader location is converted to a Location and
     * also used to fetch a thumbnail for that spot.
     */
    private AnnotationImpl wrap(IAnnotation annot) {
        ReaderLocation readerLoc = annot.getLocation();
        Location loc = LocationUtils.fromReaderLocation(readerLoc);
        File thumb = _document.getThumbnailForLocation(_container, readerLoc);
        return new AnnotationImpl(annot, loc, thumb);
    }

    /**
     * Adds to the cache without clearing it, so already cached annotations keep their wrappers.
     * Listeners receive a read-only view backed by the cache, so they see later changes rather
     * than a snapshot.
     */
    private void initCache() {
        Collection<IAnnotation> legacyObjects = _manager.getAnnotations();
        for (IAnnotation legacyObject : legacyObjects) {
            _cache.add(wrap(legacyObject));
        }

        dispatchAnnotationsLoaded(Collections.unmodifiableCollection(_cache));
    }

    @Override
    @NonNull
    public Collection<Annotation> getAnnotations() {
        // A read-only view over the live cache, not a copy; it changes as the manager reports
        // edits.
        return Collections.unmodifiableCollection(_cache);
    }

    @Override
    @NonNull
    public Collection<Annotation> getAnnotationsByTypes(final int[] annotationType) {
        // Matches against the int codes from AnnotationImpl.getType, e.g. {4, 5} selects bookmarks
        // and notes; a null array matches nothing, as ArrayUtils.contains returns false for it.
        Collection<Annotation> results = CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation annot) {
                return ArrayUtils.contains(annotationType, annot.getType());
            }
        });

        return Collections.unmodifiableCollection(results);
    }

    @Override
    @NonNull
    public Collection<Annotation> getAnnotationsByLocation(@NonNull final Location loc) {
        Collection<Annotation> results = CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation annot) {
                return loc.equals(annot.getLocation());
            }
        });

        return Collections.unmodifiableCollection(results);
    }

    @NonNull
    private Collection<Annotation> getBookmarksByLocation(@NonNull final Location loc) {
        // Used before creating a bookmark and by isBookmarked: the same location match as
        // getAnnotationsByLocation, narrowed to type code 4.
        Collection<Annotation> results = CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation annot) {
                // 4: bookmark
                return loc.equals(annot.getLocation()) && annot.getType() == 4;
            }
        });

        return Collections.unmodifiableCollection(results);
    }


    @Override
    @NonNull
    public Collection<Annotation> getAnnotationsByReader(@NonNull final String readerID) {
        Collection<Annotation> results = CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation annot) {
                return readerID.equals(annot.getLocation().getReaderID());
            }
        });

        return Collections.unmodifiableCollection(results);
    }

    @Override
    @NonNull
    public Collection<Annotation> getAnnotationsByLocationTypes(final int[] locationType) {
        Collection<Annotation> results = CollectionsUtils.filter(_cache, new CollectionsUtils.Predicate<Annotation>() {
            @Override
            public boolean apply(Annotation annot) {
                // Filters on the location's own type code, not the annotation type; a null array
                // matches nothing.
                return ArrayUtils.contains(locationType, annot.getLocation().getType());
            }
        });

        return Collections.unmodifiableCollection(results);
    }


    @Override
    public Annotation createAnnotation(int type, @NonNull Location loc, @Nullable String title, @Nullable String text, @ColorInt int color, @Nullable Rect rect) {
        // Only type codes 4 (bookmark) and 5 (note) create anything; other codes, and a bookmark
        // at a location that already has one, return null. Color and rect are not passed on, and
        // text reaches only notes.
        IAnnotation result = null;
        ReaderLocation readerLoc = LocationUtils.toReaderLocation(loc);
        switch (type) {
            case 4: // bookmark
                Collection<Annotation> presenceCheck = getBookmarksByLocation(loc);
                if (presenceCheck.isEmpty()) {
                    // An empty or null title falls back to the caption of the page the engine
                    // currently shows, not one derived from loc.
                    result = _manager.createBookmark(readerLoc, TextUtils.isEmpty(title) ? SpreadHelper.getPageCaptionForDisplay(_engine.getCurrentPage()): title, AnnotationsUtils.createMetadata(_engine));
                }
                break;
            case 5: // note
                result = _manager.createNote(readerLoc, title, text, AnnotationsUtils.createMetadata(_engine));
                break;
        }

        AnnotationImpl impl;
        if (result != null) {
            _manager.save(result); // Will call the listener and update the caches
            // A new wrapper is built for the caller rather than read back from the cache.
            impl = wrap(result);
        } else {
            impl = null;
        }

        return impl;
    }

    @Override
    public void updateAnnotation(@NonNull Annotation newData) {
        // Only wrappers handed out by this service work here; anything else fails the cast. Field
        // edits made through the wrapper's setters land in the wrapped annotation, and this call
        // saves them.
        IAnnotation target = ((AnnotationImpl)newData)._target;
        _manager.save(target); // Will call the listener and update the caches
    }

    @Override
    public void deleteAnnotation(@NonNull String annotID) {
        _manager.deleteByID(annotID); // Will call the listener and update the caches
    }

    @Override
    public boolean isBookmarked(@NonNull Location loc) {
        // True as soon as a bookmark exists at exactly this location.
        Collection<Annotation> locBookmarks = getBookmarksByLocation(loc);
        if (locBookmarks.isEmpty()) {
            // No article locations are collected yet
            List<Location.ArticleLocation> articles = new ArrayList<>();

            for (Location.ArticleLocation location : articles) {
                Collection<Annotation> articleBookmarks = getBookmarksByLocation(location);
                if (!articleBookmarks.isEmpty()) {
                    return true;
                }
            }

            return false;
        }
        return true;


    }

    @Override
    @Nullable
    public Collection<Annotation> bookmark(@NonNull Location loc) {
        Collection<Annotation> result = new ArrayList<>();

        // Type 4 with a null title makes createAnnotation use the current page caption; the list
        // holds at most one element and is empty when a bookmark was already there.
        Annotation bookmark = createAnnotation(4, loc, null, null, 0, null);
        if (bookmark != null) {
            result.add(bookmark);
        }

        return result;
    }

    @Override
    public void setAnnotationVisibility(boolean visible, boolean withAnimation) {
        throw new UnsupportedOperationException("Not yet supported");
    }

    @Override
    public void addListener(@NonNull AnnotationListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull AnnotationListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public void onReaderContextFinish() {
        // Listeners are dropped and the manager callback detached, so the cache stops following
        // the manager and no later events are dispatched.
        _listeners.clear();
        _manager.removeModificationListener(_legacyListener);
    }

    @Override
    public void dispatchAnnotationsLoaded(final Collection<Annotation> annots) {
        // runOnUiThread runs the block at once when called on the UI thread and posts it
        // otherwise, so listeners always run there, possibly after this method returns.
        _container.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterating a copy lets a listener remove itself during the callback without a
                // ConcurrentModificationException.
                for (AnnotationListener listener : new ArrayList<>(_listeners)) {
                    listener.onAnnotationsLoaded(annots);
                }
            }
        });
    }

    @Override
    public void dispatchAnnotationCreated(final Annotation annot) {
        _container.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AnnotationListener listener : new ArrayList<>(_listeners)) {
                    listener.onAnnotationCreated(annot);
                }
            }
        });
    }

    @Override
    public void dispatchAnnotationUpdated(final Annotation annot) {
        _container.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AnnotationListener listener : new ArrayList<>(_listeners)) {
                    listener.onAnnotationUpdated(annot);
                }
            }
        });
    }

    @Override
    public void dispatchAnnotationDeleted(final Annotation annot) {
        _container.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AnnotationListener listener : new ArrayList<>(_listeners)) {
                    listener.onAnnotationDeleted(annot);
                }
            }
        });
    }


    /**
     * Adapts a manager annotation to the SDK Annotation interface; getters and setters go straight
     * to the wrapped object, while location and thumbnail are fixed when the wrapper is built.
     */
    static class AnnotationImpl implements Annotation {
        IAnnotation _target;
        Location _location;
        File _thumbnail;

        AnnotationImpl(IAnnotation annot, Location loc, File thumb) {
            _target = annot;
            _location = loc;
            _thumbnail = thumb;
        }

        @Override
        public int getType() {
            int result;
            // Maps the manager's type enum to the SDK int codes 0 to 6, e.g. BOOKMARK gives 4 and
            // NOTE gives 5, the codes createAnnotation and the filters use; any other value
            // throws.
            switch(_target.getType()) {
                case NONE:
                    result = 0;
                    break;
                case HIGHLIGHT:
                    result = 1;
                    break;
                case UNDERLINE:
                    result = 2;
                    break;
                case CROSS_OUT:
                    result = 3;
                    break;
                case BOOKMARK:
                    result = 4;
                    break;
                case NOTE:
                    result = 5;
                    break;
                case RECT:
                    result = 6;
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown type " + _target.getType());

            }
            return result;
        }

        @Override
        @NonNull
        public String getID() {
            return _target.getId();
        }

        @Override
        @NonNull
        public String getTitle() {
            return _target.getTitle();
        }

        @Override
        @Nullable
        public String getText() {
            return _target.getText();
        }

        @Override
        @ColorInt
        public int getColor() {
            return _target.getColor();
        }

        @Override
        @Nullable
        public Rect getCoords() {
            return null;
        }

        @Override
        @NonNull
        public Location getLocation() {
            return _location;
        }

        @Override
        @Nullable
        public File getThumbnail() {
            return _thumbnail;
        }

        @Override
        public long getCreationTimestamp() {
            return _target.getCreationDate();
        }

        @Override
        public long getModificationTimestamp() {
            return _target.getModificationDate();
        }


        @Override
        public boolean equals(Object o) {
            // Equality and hashCode both use only the wrapped annotation.
            return (o != null) && (o instanceof AnnotationImpl) && _target.equals(((AnnotationImpl)o)._target);
        }

        @Override
        public int hashCode() {
            return _target.hashCode();
        }

        @Override
        public void setTitle(@Nullable String title) {
            // Setters write into the wrapped annotation; updateAnnotation with this wrapper then
            // saves it through the manager.
            _target.setTitle(title);
        }

        @Override
        public void setText(@Nullable String text) {
            _target.setText(text);
            _target.setNote(text); // Set both, as annotation kinds keep their text in either field
        }

        @Override
        public void setColor(@ColorInt int col) {
            _target.setColor(col);
        }

    }
}
