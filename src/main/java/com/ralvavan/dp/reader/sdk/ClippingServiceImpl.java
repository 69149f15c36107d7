/*
 * Clippings are copies of the current page's image, kept for the reader session. requestClipping
 * copies the page image into the cache's "clippings" folder, then createClipping records it under
 * a fresh UUID. Clippings live in an insertion-ordered map that is locked on itself for each
 * access. Listeners sit in a copy-on-write list, and each dispatch posts its loop through
 * runOnUiThread. onReaderContextFinish drops the listeners and the map and deletes the folder, so
 * neither clippings nor their files outlive the reader.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Page;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Clippings of the reading session: a clipping is a copy of the current page's image (the whole
 * page: bounds 0..1), kept while the reader is open. Listeners are called on the UI thread.
 */
class ClippingServiceImpl implements ClippingService
{
    private final ReaderActivity _container;
    /**
     * Insertion order makes getClippings return clippings in creation order; every read and write
     * synchronizes on this map.
     */
    private final Map<String, ClippingImpl> _clippings = new LinkedHashMap<String, ClippingImpl>();
    /**
     * Copy-on-write lets the UI-thread loops run while other threads add or remove listeners;
     * addIfAbsent keeps each listener to one call per event.
     */
    private final CopyOnWriteArrayList<ClippingListener> _listeners = new CopyOnWriteArrayList<ClippingListener>();

    ClippingServiceImpl(ReaderActivity container)
    {
        _container = container;
    }

    /**
     * Clips the current page: its image is copied into the cache folder.
     */
    @Override
    public void requestClipping()
    {
        ReaderView engine = _container.getReaderView();
        Page page = engine.getCurrentPage();
        // Pages without an image path give no clipping and no listener call.
        if (page == null || page.getImagePath() == null)
        {
            return;
        }
        // The name is a random UUID, "_" and the image's own name, so "p3.jpg" becomes
        // "<uuid>_p3.jpg" and two clippings of one page never overwrite each other; copyFile makes
        // the folder when it is missing.
        File copy = new File(new File(_container.getCacheDir(), "clippings"), UUID.randomUUID() + "_" + new File(page.getImagePath()).getName());
        try
        {
            FileUtils.copyFile(new File(page.getImagePath()), copy);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // When the copy fails, nothing is recorded and no listener hears of it.
            return;
        }
        createClipping(LocationUtils.fromPage(engine.getReaderId(), page), page.getName(), null, copy);
    }

    @Override
    @Nullable
    public Clipping createClipping(@NonNull Location location, @Nullable String title, @Nullable String text, @NonNull File content)
    {
        // This ID is a second UUID, unrelated to the one in the file name.
        ClippingImpl clipping = new ClippingImpl(UUID.randomUUID().toString(), location, content);
        // A null title is stored as "" so that getTitle keeps its non-null promise.
        clipping._title = title != null ? title : "";
        clipping._text = text;
        synchronized (_clippings)
        {
            _clippings.put(clipping._id, clipping);
        }
        // Dispatch happens outside the lock and its listeners run later on the UI thread, so the
        // caller may get the clipping back before they do.
        dispatchClippingCreated(clipping);
        return clipping;
    }

    @Override
    @NonNull
    public Collection<Clipping> getClippings()
    {
        synchronized (_clippings)
        {
            // The copy is taken under the lock and is a snapshot of the map, but its elements are
            // the live clipping objects.
            return Collections.unmodifiableCollection(new ArrayList<Clipping>(_clippings.values()));
        }
    }

    @Override
    public void updateClipping(@NonNull Clipping clipping)
    {
        ClippingImpl kept;
        synchronized (_clippings)
        {
            // Only the ID of the argument is used to find the clipping; its title and text are
            // copied onto the stored clipping, and an unknown ID is ignored silently.
            kept = _clippings.get(clipping.getID());
        }
        if (kept != null)
        {
            kept._title = clipping.getTitle();
            kept._text = clipping.getText();
            kept._modified = System.currentTimeMillis();
            dispatchClippingUpdated(kept);
        }
    }

    @Override
    public void deleteClipping(@NonNull String id)
    {
        ClippingImpl removed;
        synchronized (_clippings)
        {
            // An unknown ID removes nothing and sends no event; the image file stays in the cache
            // folder until onReaderContextFinish deletes it.
            removed = _clippings.remove(id);
        }
        if (removed != null)
        {
            dispatchClippingDeleted(removed);
        }
    }

    @Override
    public void addListener(@NonNull ClippingListener listener)
    {
        _listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(@NonNull ClippingListener listener)
    {
        _listeners.remove(listener);
    }

    @Override
    public void dispatchClippingCreated(final Clipping clipping)
    {
        // runOnUiThread runs the loop at once on the UI thread and posts it from any other thread.
        _container.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (ClippingListener listener : _listeners)
                {
                    listener.onClippingCreated(clipping);
                }
            }
        });
    }

    @Override
    public void dispatchClippingUpdated(final Clipping clipping)
    {
        _container.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (ClippingListener listener : _listeners)
                {
                    listener.onClippingUpdated(clipping);
                }
            }
        });
    }

    @Override
    public void dispatchClippingDeleted(final Clipping clipping)
    {
        _container.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (ClippingListener listener : _listeners)
                {
                    listener.onClippingDeleted(clipping);
                }
            }
        });
    }

    @Override
    public void onReaderContextFinish()
    {
        // The list is read when each posted loop runs, so events queued before this point reach no
        // listener.
        _listeners.clear();
        synchronized (_clippings)
        {
            _clippings.clear();
        }
        // Deletes the folder and every copied image in it, and ignores any failure.
        FileUtils.deleteQuietly(new File(_container.getCacheDir(), "clippings"));
    }

    /**
     * The fields are package-visible so that the service can change the title, the text and the
     * modified time directly.
     */
    static class ClippingImpl implements Clipping
    {
        final String _id;
        final Location _location;
        final File _image;
        final long _created;
        String _title;
        String _text;
        long _modified;

        ClippingImpl(String id, Location location, File image)
        {
            _id = id;
            _location = location;
            _image = image;
            _created = _modified = System.currentTimeMillis();
        }

        @Override
        @NonNull
        public String getID()
        {
            return _id;
        }

        @Override
        @NonNull
        public String getTitle()
        {
            return _title;
        }

        @Override
        public void setTitle(@Nullable String value)
        {
            // Unlike updateClipping, these setters leave the modification timestamp unchanged.
            _title = value != null ? value : "";
        }

        @Override
        @Nullable
        public String getText()
        {
            return _text;
        }

        @Override
        public void setText(@Nullable String value)
        {
            _text = value;
        }

        @Override
        @NonNull
        public Location getLocation()
        {
            return _location;
        }

        @Override
        @NonNull
        public RectF getRelativeBounds()
        {
            // A clipping always covers the whole page; a new RectF is made on each call.
            return new RectF(0, 0, 1, 1);
        }

        @Override
        @NonNull
        public File getImage()
        {
            return _image;
        }

        @Override
        public long getCreationTimestamp()
        {
            return _created;
        }

        @Override
        public long getModificationTimestamp()
        {
            return _modified;
        }
    }
}
