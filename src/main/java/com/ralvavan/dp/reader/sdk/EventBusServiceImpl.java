/*
 * Turns callbacks from the reader's annotation, clipping, search, navigator, reader-manager and
 * user-interface services into typed ReaderEvent objects and delivers them to registered
 * BusListeners. The constructor subscribes this object to each service the container provides, and
 * onReaderContextFinish drops all bus listeners and unsubscribes again. Each callback calls
 * dispatch or dispatchWithLocation with a type code and positional arguments. The matching event
 * class is chosen by type code, and its constructor is found reflectively from the runtime classes
 * of those arguments, so argument order and boxed types must line up exactly with each
 * constructor. dispatchWithLocation, onNewLocations and onReaderSwitch share the last-location and
 * timestamp fields to work out elapsed times. The nested event classes form a hierarchy whose
 * dumpDebugMap builds an ordered map for toString.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.RectF;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of an event bus which centralizes all the ReaderService listeners
 */
public class EventBusServiceImpl
        implements EventBusService,
        AnnotationService.AnnotationListener,
        SearchService.SearchListener,
        ClippingService.ClippingListener,
        NavigatorService.NavigationListener,
        ReaderManagerService.ReaderSwitchListener,
        UserInterfaceService.InteractivityListener
{
    ///////////////////////
    /// SERVICES PLUMBING
    ///////////////////////

    AVEReaderContext _container = null;
    /**
     * Looked up once at construction. dispatchWithLocation reads the current location from it for
     * every event it sends, so that path needs the container to provide a navigator.
     */
    NavigatorService _navigator = null;

    /**
     * Bus listeners in registration order. ArrayList keeps duplicates, so a listener added twice
     * gets each event twice.
     */
    Collection<BusListener> _listeners = new ArrayList<>();

    /**
     * Builds the parameter type list from each argument's runtime class. Any Location instance,
     * whatever its concrete subclass, is looked up as Location. Primitives passed through varargs
     * arrive boxed, so an int becomes Integer; for that reason the event constructors declare
     * Integer, Long, Boolean and Float rather than primitives. A null argument fails at getClass
     * with NullPointerException, which dispatch catches with its generic handler.
     */
    final private static Constructor<? extends ReaderEventImpl> getConstructorForEvent(Class<? extends ReaderEventImpl> clazz, Object... args) throws NoSuchMethodException {
        int argCount = args.length;
        Class<?>[] argClazz = new Class[argCount];
        Class<Location> locClass = Location.class;
        for (int i = 0; i < argCount; i++) {
            // Example: args (a Location subclass instance, "word", 12) give the lookup types
            // (Location, String, Integer), which match SearchedEventImpl(Location, String,
            // Integer).
            argClazz[i] = locClass.isInstance(args[i]) ? locClass : args[i].getClass();
        }
        // getDeclaredConstructor needs an exact match and also finds the package-private
        // constructors of these nested classes. It throws NoSuchMethodException when the count,
        // order or types differ, for instance a Double where Float is declared.
        return clazz.getDeclaredConstructor(argClazz);
    }

    /**
     * Maps a type code to its event class and resolves the constructor for args. The type code
     * itself is not passed to the constructor, because each concrete class hands its own constant
     * to its superclass. A code with no case throws NoSuchMethodException, which dispatch logs the
     * same way as a signature mismatch.
     */
    private static Constructor<? extends ReaderEventImpl> getContructorForEventType(int eventType, Object... args) throws NoSuchMethodException {
        switch (eventType) {
            //App lifecycle
            case ReaderEvent.TYPE_READER_LAUNCHED:
                return getConstructorForEvent(ReaderLaunchedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_ENGINE_SWITCHING:
                return getConstructorForEvent(EngineSwitchedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_FINISHING:
                return getConstructorForEvent(ReaderFinishingEventImpl.class, args);

            case ReaderEvent.TYPE_READER_MENUITEM_CLICKED:
                return getConstructorForEvent(MenuItemClickedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_SEARCHED:
                return getConstructorForEvent(SearchedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_TOC_JUMPING:
                return getConstructorForEvent(TocJumpingEventImpl.class, args);
            case ReaderEvent.TYPE_READER_BROWSEBAR_JUMPING:
                return getConstructorForEvent(BrowseBarJumpingEventImpl.class, args);
            case ReaderEvent.TYPE_READER_FEATURE_STATE_CHANGED:
                return getConstructorForEvent(FeatureStateChangedEventImpl.class, args);

            case ReaderEvent.TYPE_READER_ANNOTATION_CREATED:
                return getConstructorForEvent(AnnotationCreatedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_ANNOTATION_UPDATED:
                return getConstructorForEvent(AnnotationUpdatedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_ANNOTATION_DELETED:
                return getConstructorForEvent(AnnotationDeletedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_ANNOTATION_TOGGLED:
                return getConstructorForEvent(AnnotationToggledEventImpl.class, args);
            case ReaderEvent.TYPE_READER_ANNOTATION_JUMPING:
                return getConstructorForEvent(AnnotationJumpingEventImpl.class, args);

            case ReaderEvent.TYPE_READER_CLIPPING_CREATED:
                return getConstructorForEvent(ClippingCreatedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_CLIPPING_DELETED:
                return getConstructorForEvent(ClippingDeletedEventImpl.class, args);

            case ReaderEvent.TYPE_READER_LOCATION_CHANGING:
                return getConstructorForEvent(LocationChangingEventImpl.class, args);

            case ReaderEvent.TYPE_READER_LE_FULLSCREENED:
                return getConstructorForEvent(LEFullscreenedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_LE_GESTURE_DETECTED:
                return getConstructorForEvent(LEUserGestureDetectedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_LE_INDEX_CHANGED:
                return getConstructorForEvent(LEIndexChangedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_LE_VISIBILITY_CHANGED:
                return getConstructorForEvent(LEVisibilityChangedEventImpl.class, args);

            case ReaderEvent.TYPE_READER_LE_MEDIA_STARTED:
                return getConstructorForEvent(LEMediaStartedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_LE_MEDIA_PAUSED:
                return getConstructorForEvent(LEMediaPausedEventImpl.class, args);
            case ReaderEvent.TYPE_READER_LE_MEDIA_STOPPED:
                return getConstructorForEvent(LEMediaStoppedEventImpl.class, args);
        }
        throw new NoSuchMethodException("Unknown event type" + eventType);
    }

    /**
     * Instance field initializers run before this body, so _lastReaderTimestamp already holds the
     * construction time, and onReaderSwitch measures the first switch from it. A service that
     * getReaderService returns as null is skipped, and its events never reach the bus.
     */
    public EventBusServiceImpl(AVEReaderContext container) {
        _container = container;

        // The logging listener is added before any caller can register one, so in debug mode it
        // sees each event first.
        if (ReaderEngineConstants.DEBUG_MODE) {
            addListener(new BusListener() {
                @Override
                public void onBusEvent(@NonNull ReaderEvent event) {
                    Log.d("BUSEVENTS", "Got event: " + event);
                }
            });
        }

        _navigator = (NavigatorService) container.getReaderService(AVEReaderContext.SERVICE_NAVIGATOR);
        if (_navigator != null) {
            _navigator.addNavigationListener(this);
        }
        {
            AnnotationService annots = (AnnotationService) container.getReaderService(AVEReaderContext.SERVICE_ANNOTATION);
            if (annots != null) {
                annots.addListener(this);
            }
        }
        {
            ClippingService clips = (ClippingService) container.getReaderService(AVEReaderContext.SERVICE_CLIPPING);
            if (clips != null) {
                clips.addListener(this);
            }
        }
        {
            SearchService search = (SearchService) container.getReaderService(AVEReaderContext.SERVICE_SEARCH);
            if (search != null) {
                search.addGlobalSearchListener(this);
            }
        }
        {
            NavigatorService nav = (NavigatorService) container.getReaderService(AVEReaderContext.SERVICE_NAVIGATOR);
            if (nav != null) {
                nav.addNavigationListener(this);
            }
        }
        {
            ReaderManagerService man = (ReaderManagerService) container.getReaderService(AVEReaderContext.SERVICE_READER_MANAGER);
            if (man != null) {
                man.addReaderSwitchListener(this);
            }
        }
        {
            UserInterfaceService ui = (UserInterfaceService) container.getReaderService(AVEReaderContext.SERVICE_USER_INTERFACE);
            if (ui != null) {
                ui.addInteractivityListener(this);
            }
        }
    }

    /**
     * Bus listeners are cleared first, including the debug logger. Any event a service raises
     * after this is still built but reaches no one. Each service is fetched again from the
     * container rather than from fields, and any service that is now absent is skipped.
     */
    @Override
    public void onReaderContextFinish() {
        _listeners.clear();

        {
            AnnotationService annots = (AnnotationService) _container.getReaderService(AVEReaderContext.SERVICE_ANNOTATION);
            if (annots != null) {
                annots.removeListener(this);
            }
        }
        {
            ClippingService clips = (ClippingService) _container.getReaderService(AVEReaderContext.SERVICE_CLIPPING);
            if (clips != null) {
                clips.removeListener(this);
            }
        }
        {
            SearchService search = (SearchService) _container.getReaderService(AVEReaderContext.SERVICE_SEARCH);
            if (search != null) {
                search.removeGlobalSearchListener(this);
            }
        }
        {
            NavigatorService nav = (NavigatorService) _container.getReaderService(AVEReaderContext.SERVICE_NAVIGATOR);
            if (nav != null) {
                nav.removeNavigationListener(this);
            }
        }
        {
            ReaderManagerService man = (ReaderManagerService) _container.getReaderService(AVEReaderContext.SERVICE_READER_MANAGER);
            if (man != null) {
                man.removeReaderSwitchListener(this);
            }
        }
        {
            UserInterfaceService ui = (UserInterfaceService) _container.getReaderService(AVEReaderContext.SERVICE_USER_INTERFACE);
            if (ui != null) {
                ui.removeInteractivityListener(this);
            }
        }
    }

    @Override
    public void addListener(@NonNull BusListener listener) {
        _listeners.add(listener);
    }

    /**
     * Collection.remove on an ArrayList drops only the first equal entry. Removing a listener that
     * is not present does nothing.
     */
    @Override
    public void removeListener(@NonNull BusListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Builds the event reflectively from args in positional order and delivers it synchronously to
     * every listener, in registration order. Any failure, including a listener throwing, is only
     * printed. A throwing listener also stops delivery to the listeners after it. Delivery runs
     * over a copy of the list, so a listener may add or remove a listener from inside onBusEvent.
     */
    @Override
    public void dispatch(int eventType, Object... args) {
        try {
            // The constructor is resolved again on every call, with no cache, so each dispatch
            // pays for the reflective lookup.
            Constructor<? extends ReaderEventImpl> typeConstructor = getContructorForEventType(eventType, args);
            // newInstance gets the same array that was used for the lookup, so the values reach
            // the constructor in the order they were matched. A null wrapper for a primitive field
            // fails when the constructor unboxes it, surfaces as InvocationTargetException, and is
            // caught by the generic handler.
            ReaderEvent event = typeConstructor.newInstance(args);
            for (BusListener listener : new ArrayList<>(_listeners)) {
                listener.onBusEvent(event);
            }
        } catch (NoSuchMethodException e) {
            // Reached both for a constructor signature mismatch and for a type code that
            // getContructorForEventType does not handle.
            Log.d("EventBus", "Coudln't find the specified constructor, did you change the signature of a ReaderEvent without refactoring it's notifies?");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepends the navigator's current location, so every event built this way takes the current
     * Location as its first constructor argument, followed by the caller's arguments. Example:
     * onMenuItemClicked(4) becomes (current location, Integer 4), which matches
     * MenuItemClickedEventImpl(Location, Integer).
     */
    public void dispatchWithLocation(int eventType, Object... args) {
        Object[] argsWithLoc = new Object[args.length + 1];
        argsWithLoc[0] = _navigator.getCurrentLocation();
        System.arraycopy(args, 0, argsWithLoc, 1, args.length);
        // Seeds the tracking that onNewLocations relies on when no location has been recorded yet.
        // The first later page change then measures elapsed time from here rather than from a zero
        // timestamp.
        if (_lastLocation == null) {
            _lastLocation = (Location) argsWithLoc[0];
            _lastLocationsTimestamp = DateTimeUtils.getUTCTime();
        }
        dispatch(eventType, argsWithLoc);
    }


    ///////////////////////////////
    /// PLUG INTO ALL SERVICE EVENTS
    ///////////////////////////////

    @Override
    public void onAnnotationsLoaded(@NonNull Collection<AnnotationService.Annotation> all) {
    }

    /**
     * Annotation events carry only the annotation's type code, not the annotation object. The
     * updated and deleted callbacks below follow the same shape.
     */
    @Override
    public void onAnnotationCreated(@NonNull AnnotationService.Annotation annot) {
        dispatchWithLocation(ReaderEvent.TYPE_READER_ANNOTATION_CREATED, annot.getType());
    }

    @Override
    public void onAnnotationUpdated(@NonNull AnnotationService.Annotation annot) {
        dispatchWithLocation(ReaderEvent.TYPE_READER_ANNOTATION_UPDATED, annot.getType());
    }

    @Override
    public void onAnnotationDeleted(@NonNull AnnotationService.Annotation annot) {
        dispatchWithLocation(ReaderEvent.TYPE_READER_ANNOTATION_DELETED, annot.getType());
    }

    @Override
    public void onSearchDone(@NonNull SearchService.SearchEngine engine, @NonNull String term, @Nullable List<SearchService.SearchResult> results) {

        // Terms of three characters or fewer are not reported: "abcd" dispatches and "abc" does
        // not. A null result list is reported as a count of zero, which also keeps null out of the
        // reflective lookup. The count is autoboxed to Integer, matching SearchedEventImpl.
        if (term.length() > 3) {
            dispatchWithLocation(ReaderEvent.TYPE_READER_SEARCHED, term, results != null ? results.size() : 0);
        }
    }

    @Override
    public void onClippingCreated(@NonNull ClippingService.Clipping clip) {
        // The bounds become the second constructor argument of ClippingCreatedEventImpl, whose
        // parameter is RectF. The lookup therefore matches only when this value's runtime class is
        // exactly RectF.
        dispatchWithLocation(ReaderEvent.TYPE_READER_CLIPPING_CREATED, clip.getRelativeBounds());
    }

    /**
     * Clipping updates produce no bus event. Only creation and deletion are forwarded.
     */
    @Override
    public void onClippingUpdated(@NonNull ClippingService.Clipping newClip) {
    }

    @Override
    public void onClippingDeleted(@NonNull ClippingService.Clipping clip) {
        // Deletion carries only the current location; nothing about the clip itself goes out.
        dispatchWithLocation(ReaderEvent.TYPE_READER_CLIPPING_DELETED);
    }

    @Override
    public void onMenuItemClicked(int code) {
        // The int code is boxed to Integer by varargs and becomes the event's menu item type.
        dispatchWithLocation(ReaderEvent.TYPE_READER_MENUITEM_CLICKED, code);
    }

    @Override
    public void onFeatureStateChanged(int code, boolean visible) {
        // The boxed values match FeatureStateChangedEventImpl(Location, Integer, Boolean), and the
        // code becomes the event's UI feature code.
        dispatchWithLocation(ReaderEvent.TYPE_READER_FEATURE_STATE_CHANGED, code, visible);
    }

    @Override
    public void onAnnotationJump(AnnotationService.Annotation annot, Location target) {
        // After the prepended current location, the order (type, target) must stay as it is to
        // match AnnotationJumpingEventImpl(Location, Integer, Location).
        dispatchWithLocation(ReaderEvent.TYPE_READER_ANNOTATION_JUMPING, annot.getType(), target);
    }

    /**
     * The table-of-contents item is not forwarded; only the target location is.
     */
    @Override
    public void onTocJump(TableOfContentsService.TableOfContentItem item, Location target) {
        // Gives Location, Location, to match TocJumpingEventImpl(Location, Location).
        dispatchWithLocation(ReaderEvent.TYPE_READER_TOC_JUMPING, target);
    }

    @Override
    public void onBrowserJump(Location target) {
        dispatchWithLocation(ReaderEvent.TYPE_READER_BROWSEBAR_JUMPING, target);
    }

    @Override
    public void onAnnotationsToggled(boolean visible) {
        // The flag is boxed to Boolean, matching AnnotationToggledEventImpl(Location, Boolean).
        dispatchWithLocation(ReaderEvent.TYPE_READER_ANNOTATION_TOGGLED, visible);
    }

    /////////////////////////
    /// MANAGE NAVIGATION
    /////////////////////////

    private long _lastReaderTimestamp = DateTimeUtils.getUTCTime();
    /**
     * Reset whenever the tracked location changes, so each LocationChanging event reports the time
     * spent on the previous location.
     */
    private long _lastLocationsTimestamp = 0; //supposed to time an index range in a reader
    /**
     * Also seeded by dispatchWithLocation. Incoming locations are compared with it using equals.
     */
    private Location _lastLocation; //supposed to track for "real" index changes in a reader from new list of locations

    /**
     * Returns true when any of the given locations equals the tracked one, so a visible range that
     * still contains the previous location is not treated as a move. Example: with L2 tracked,
     * [L2, L3] returns true and emits nothing, while [L3, L4] returns false. A one-element list
     * compares just that element, and an empty list returns false.
     */
    private boolean isLastDispatched(List<Location> locations) {
        if (locations.size() > 1) {
            for (Location loc : locations) {
                if (loc.equals(_lastLocation)) {
                    return true;
                }
            }
        } else {
            return (!locations.isEmpty() && locations.get(0).equals(_lastLocation));
        }
        return false;
    }

    /**
     * Emits a location-change event only when none of the new locations equals the last one. The
     * event carries the old location, the new first location and the time spent on the old one.
     * For example, with the last location seeded at t=1000 and a new page at t=4500, elapsed is
     * 3500. The user flag carries the userSwipe argument.
     */
    @Override
    public void onNewLocations(@NonNull List<Location> loc, boolean userSwipe) {
        // The first batch only seeds tracking and emits nothing. It reads loc.get(0), so that
        // batch must be non-empty.
        if (_lastLocation == null) {
            _lastLocation = loc.get(0);
            _lastLocationsTimestamp = DateTimeUtils.getUTCTime();
        } else if (!isLastDispatched(loc) && !loc.isEmpty()) {

            // Computed before the timestamp is refreshed, so timeDiff is the time spent on the old
            // location.
            long timeDiff = DateTimeUtils.getUTCTime() - _lastLocationsTimestamp;
            // Explicit boxing gives Long and Boolean runtime classes to match
            // LocationChangingEventImpl. This path uses plain dispatch because the old location is
            // passed explicitly as the base location.
            dispatch(ReaderEvent.TYPE_READER_LOCATION_CHANGING, _lastLocation, loc.get(0), Long.valueOf(timeDiff), Boolean.valueOf(userSwipe));

            // Only the first new location becomes the tracked one, even when the batch holds
            // several.
            _lastLocation = loc.get(0);
            _lastLocationsTimestamp = DateTimeUtils.getUTCTime();
        }
    }

    @Override
    public void onReaderSwitch(@NonNull Location oldLocation, @NonNull Location newLocation) {
        // Fires only when the old reader ID is non-null and differs from the new one. A switch
        // from a null ID, or within the same reader, emits nothing and leaves the timer running.
        // Example: constructed at t=2000 with a first switch at t=10000, the event reports 8000,
        // and the next switch is measured from 10000.
        if (oldLocation.getReaderID() != null && !oldLocation.getReaderID().equals(newLocation.getReaderID())) {
            long now = DateTimeUtils.getUTCTime();
            dispatch(ReaderEvent.TYPE_READER_ENGINE_SWITCHING, oldLocation, newLocation, Long.valueOf(now - _lastReaderTimestamp));
            _lastReaderTimestamp = now;
        }
    }

///////////////////
/// PRIVATE CLASSES
///////////////////

    static class ReaderEventImpl implements ReaderEvent {
        /**
         * Set by each concrete subclass's constructor from its own constant, never by the code
         * that calls dispatch.
         */
        int _type;
        /**
         * Taken when the event object is built inside dispatch, not when the underlying service
         * callback's action took place.
         */
        long _timestamp;
        Location _location;

        ReaderEventImpl(final int type, @NonNull final Location loc) {
            _type = type;
            _timestamp = DateTimeUtils.getUTCTime();
            _location = loc;
        }

        @Override
        public int getType() {
            return _type;
        }

        @Override
        public
        @Nullable
        Location getLocation() {
            return _location;
        }

        @Override
        public long getTimestamp() {
            return _timestamp;
        }

        /**
         * Builds a LinkedHashMap through an anonymous subclass's instance initializer. Insertion
         * order is kept, so subclasses that call super and then put more keys get those keys after
         * type, time and cloc. getTextForEventType throws for codes it lacks, so every subclass
         * type code must also be listed there, or toString fails.
         */
        public Map<String, Object> dumpDebugMap() {
            return new LinkedHashMap<String, Object>() {
                {
                    put("type", getTextForEventType(_type));
                    put("time", DateTimeUtils.debugFormat(_timestamp));
                    put("cloc", _location);
                }
            };
        }

        @Override
        public String toString() {
            // Example: a search event prints its keys in the order type, time, cloc,
            // uiFeatureCode, terms, count.
            return "Event" + dumpDebugMap().toString();
        }
    }

    /**
     * An intermediate level that only maps onto ContainerEvent; it adds no state of its own.
     */
    static class ContainerEventImpl extends ReaderEventImpl implements ContainerEvent {
        ContainerEventImpl(int type, @NonNull Location loc) {
            super(type, loc);
        }
    }

    static class ReaderLifecycleEventImpl extends ContainerEventImpl implements ReaderLifecycleEvent {
        ReaderLifecycleEventImpl(int type, @NonNull Location loc) {
            super(type, loc);
        }
    }

    /**
     * The parameter order (Location, String) is what the reflective lookup must find for
     * TYPE_READER_LAUNCHED. A null docID passed through dispatch fails at getClass before this
     * constructor runs.
     */
    static class ReaderLaunchedEventImpl extends ReaderLifecycleEventImpl implements ReaderLaunchedEvent {
        @Nullable
        String _docID;

        ReaderLaunchedEventImpl(@NonNull Location loc, @Nullable String docID) {
            super(TYPE_READER_LAUNCHED, loc);
            _docID = docID;
        }

        @Override
        @Nullable
        public String getUniqueDocumentID() {
            return _docID;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("docID", _docID);
            return parent;
        }
    }

    static class ReaderFinishingEventImpl extends ReaderLifecycleEventImpl implements ReaderQuittingEvent {
        long _sessionTime;

        /**
         * The session time arrives as a Long and is unboxed into the primitive field.
         */
        ReaderFinishingEventImpl(@NonNull Location loc, Long sessionTime) {
            super(TYPE_READER_FINISHING, loc);
            _sessionTime = sessionTime;
        }

        @Override
        public long getSessionTime() {
            return _sessionTime;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("elapsed", _sessionTime);
            return parent;
        }
    }

    static class EngineSwitchedEventImpl extends ContainerEventImpl implements EngineSwitchedEvent {
        Location _newLocation;
        long _elapsedOnCurrentReader;

        /**
         * The current location becomes the base event location, and the target is stored
         * separately. This matches the (old, new, Long) arguments that onReaderSwitch passes.
         */
        EngineSwitchedEventImpl(@NonNull Location currentLoc, @NonNull Location target, Long elapsedOnCurrentReader) {
            super(TYPE_READER_ENGINE_SWITCHING, currentLoc);
            _newLocation = target;
            _elapsedOnCurrentReader = elapsedOnCurrentReader;
        }

        @Override
        public
        @NonNull
        Location getNewLocation() {
            return _newLocation;
        }

        @Override
        public long getElapsedOnCurrentReader() {
            return _elapsedOnCurrentReader;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("target", _newLocation);
            parent.put("elapsed", _elapsedOnCurrentReader);
            return parent;
        }
    }

    /**
     * Base for events tied to a UI feature code. Subclasses pass either a code supplied by the
     * caller or a fixed one, and the debug map renders it through UserInterfaceUtils.
     */
    static class UserInterfaceEventImpl extends ContainerEventImpl implements UserInterfaceEvent {
        int _uiFeatureCode;

        UserInterfaceEventImpl(int type, @NonNull Location loc, Integer uiFeatureCode) {
            super(type, loc);
            _uiFeatureCode = uiFeatureCode;
        }

        @Override
        public int getUIFeatureCode() {
            return _uiFeatureCode;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("uiFeatureCode", UserInterfaceUtils.getStringFromSDKFeatureCode(_uiFeatureCode));
            return parent;
        }
    }

    static class AnnotationEventImpl extends UserInterfaceEventImpl implements AnnotationEvent {
        int _annotationType;

        AnnotationEventImpl(int type, @NonNull Location loc, Integer annotationType) {
            // Every annotation event reports the fixed UI feature code 7, whatever its annotation
            // type.
            super(type, loc, 7);
            _annotationType = annotationType;
        }

        @Override
        public int getAnnotationType() {
            return _annotationType;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("annotType", AnnotationUtils.getStringFromSDKAnnotationType(_annotationType));
            return parent;
        }
    }

    static class AnnotationToggledEventImpl extends AnnotationEventImpl implements AnnotationToggledEvent {
        boolean _isVisible;

        AnnotationToggledEventImpl(@NonNull Location loc, Boolean isVisible) {
            // Toggling involves no single annotation, so the annotation type is fixed at 0.
            super(TYPE_READER_ANNOTATION_TOGGLED, loc, 0);
            _isVisible = isVisible;
        }

        @Override
        public boolean isVisible() {
            return _isVisible;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("visible", _isVisible);
            return parent;
        }
    }

    static class AnnotationCreatedEventImpl extends AnnotationEventImpl implements AnnotationCreatedEvent {
        AnnotationCreatedEventImpl(@NonNull Location loc, Integer annotationType) {
            super(TYPE_READER_ANNOTATION_CREATED, loc, annotationType);
        }
    }

    static class AnnotationDeletedEventImpl extends AnnotationEventImpl implements AnnotationDeletedEvent {
        AnnotationDeletedEventImpl(@NonNull Location loc, Integer annotationType) {
            super(TYPE_READER_ANNOTATION_DELETED, loc, annotationType);
        }
    }

    static class AnnotationUpdatedEventImpl extends AnnotationEventImpl implements AnnotationUpdatedEvent {
        AnnotationUpdatedEventImpl(@NonNull Location loc, Integer annotationType) {
            super(TYPE_READER_ANNOTATION_UPDATED, loc, annotationType);
        }
    }

    /**
     * The target is kept in a field and shown in the debug map; this class declares no getter for
     * it.
     */
    static class AnnotationJumpingEventImpl extends AnnotationEventImpl implements AnnotationJumpingEvent {
        Location _newLocation;

        AnnotationJumpingEventImpl(@NonNull Location loc, Integer annotationType, @NonNull Location target) {
            super(TYPE_READER_ANNOTATION_JUMPING, loc, annotationType);
            _newLocation = target;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("target", _newLocation);
            return parent;
        }
    }

    static class ClippingEventImpl extends UserInterfaceEventImpl implements ClippingEvent {
        ClippingEventImpl(int type, @NonNull Location loc) {
            // All clipping events report UI feature code 0.
            super(type, loc, 0);
        }
    }

    static class ClippingCreatedEventImpl extends ClippingEventImpl implements ClippingCreatedEvent {

        RectF _relativeBounds;

        ClippingCreatedEventImpl(@NonNull Location loc, @NonNull RectF relativeBounds) {
            super(TYPE_READER_CLIPPING_CREATED, loc);
            _relativeBounds = relativeBounds;
        }

        @Override
        public
        @NonNull
        RectF getRelativeRect() {
            return _relativeBounds;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("bounds", _relativeBounds);
            return parent;
        }
    }

    static class ClippingDeletedEventImpl extends ClippingEventImpl implements ClippingDeletedEvent {
        ClippingDeletedEventImpl(@NonNull Location loc) {
            super(TYPE_READER_CLIPPING_DELETED, loc);
        }
    }

    static class MenuItemClickedEventImpl extends UserInterfaceEventImpl implements MenuItemClickedEvent {
        int _menuItemType;

        MenuItemClickedEventImpl(@NonNull Location loc, Integer menuItemType) {
            // The UI feature code comes from UserInterfaceUtils.FEATURE_TOOLBAR, while the clicked
            // item's code is kept separately as the menu item type.
            super(TYPE_READER_MENUITEM_CLICKED, loc, UserInterfaceUtils.FEATURE_TOOLBAR);
            _menuItemType = menuItemType;
        }

        @Override
        public int getMenuItemType() {
            return _menuItemType;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("menuItemType", UserInterfaceUtils.getStringFromSDKMenuItemCode(_menuItemType));
            return parent;
        }
    }

    static class SearchedEventImpl extends UserInterfaceEventImpl implements SearchedEvent {
        String _searchTerms;
        int _occurrencesCount;

        SearchedEventImpl(@NonNull Location loc, @NonNull String terms, Integer count) {
            // Fixed UI feature code 6. The count is already zero when onSearchDone received a null
            // result list.
            super(TYPE_READER_SEARCHED, loc, 6);
            _searchTerms = terms;
            _occurrencesCount = count;
        }

        @Override
        public
        @NonNull
        String getSearchTerms() {
            return _searchTerms;
        }

        @Override
        public int getOccurrencesCount() {
            return _occurrencesCount;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("terms", _searchTerms);
            parent.put("count", _occurrencesCount);
            return parent;
        }
    }

    static class TocJumpingEventImpl extends UserInterfaceEventImpl implements TocJumpingEvent {
        Location _newLocation;

        TocJumpingEventImpl(@NonNull Location currentLoc, @NonNull Location target) {
            // Fixed UI feature code 5. The first Location is the position before the jump, as
            // prepended by dispatchWithLocation.
            super(TYPE_READER_TOC_JUMPING, currentLoc, 5);
            _newLocation = target;
        }

        @Override
        public
        @NonNull
        Location getNewLocation() {
            return _newLocation;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("target", _newLocation);
            return parent;
        }
    }

    static class BrowseBarJumpingEventImpl extends UserInterfaceEventImpl implements BrowseBarJumpingEvent {
        Location _newLocation;

        BrowseBarJumpingEventImpl(@NonNull Location currentLoc, @NonNull Location target) {
            // Fixed UI feature code 2. This mirrors the TOC jump event, with the current location
            // first and the target second.
            super(TYPE_READER_BROWSEBAR_JUMPING, currentLoc, 2);
            _newLocation = target;
        }

        @Override
        public
        @NonNull
        Location getNewLocation() {
            return _newLocation;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("target", _newLocation);
            return parent;
        }
    }

    static class FeatureStateChangedEventImpl extends UserInterfaceEventImpl implements FeatureStateChangedEvent {
        boolean _visible;

        FeatureStateChangedEventImpl(@NonNull Location currentLoc, Integer featureCode, Boolean visible) {
            // Unlike its sibling classes, the UI feature code here comes from the caller.
            super(TYPE_READER_FEATURE_STATE_CHANGED, currentLoc, featureCode);
            _visible = visible;
        }

        @Override
        public boolean isVisible() {
            return _visible;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("visible", _visible);
            return parent;
        }
    }

    /**
     * Base for events that carry no UI feature code: location changes and layout-element events.
     */
    static class EngineEventImpl extends ReaderEventImpl implements EngineEvent {
        EngineEventImpl(int type, @NonNull Location loc) {
            super(type, loc);
        }
    }

    static class LocationChangingEventImpl extends EngineEventImpl implements LocationChangingEvent {

        Location _newLocation;
        long _elapsedOnCurrentLocation;
        boolean _isUserInitiated;

        /**
         * The four parameters line up with the four explicitly boxed values that onNewLocations
         * passes to dispatch.
         */
        LocationChangingEventImpl(@NonNull Location loc, @NonNull Location newLoc, Long elapsedOnCurrentLocation, Boolean isUserInitiated) {
            super(TYPE_READER_LOCATION_CHANGING, loc);
            _newLocation = newLoc;
            _elapsedOnCurrentLocation = elapsedOnCurrentLocation;
            _isUserInitiated = isUserInitiated;
        }

        @Override
        public
        @NonNull
        Location getNewLocation() {
            return _newLocation;
        }

        @Override
        public long getCurrentLocationElapsedTime() {
            return _elapsedOnCurrentLocation;
        }

        @Override
        public boolean isUserInitiated() {
            return _isUserInitiated;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("target", _newLocation);
            parent.put("elapsed", _elapsedOnCurrentLocation);
            parent.put("user", _isUserInitiated);
            return parent;
        }
    }

    static class LayoutElementEventImpl extends EngineEventImpl implements LayoutElementEvent {

        String _leID;

        /**
         * The tracking ID must be a String at the second position, right after the Location. A
         * non-String ID fails the reflective lookup.
         */
        LayoutElementEventImpl(int type, @NonNull Location loc, @NonNull String trackingID) {
            super(type, loc);
            _leID = trackingID;
        }

        @Override
        @NonNull
        public String getLETrackingID() {
            return _leID;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("leID", _leID);
            return parent;
        }
    }

    static class LEFullscreenedEventImpl extends LayoutElementEventImpl implements LEFullscreenedEvent {
        LEFullscreenedEventImpl(@NonNull Location loc, @NonNull String trackingID) {
            super(TYPE_READER_LE_FULLSCREENED, loc, trackingID);
        }
    }

    static class LEUserGestureDetectedEventImpl extends LayoutElementEventImpl implements LEUserGestureDetectedEvent {
        LEUserGestureDetectedEventImpl(@NonNull Location loc, @NonNull String trackingID) {
            super(TYPE_READER_LE_GESTURE_DETECTED, loc, trackingID);
        }
    }

    static class LEIndexChangedEventImpl extends LayoutElementEventImpl implements LEIndexChangedEvent {

        int _prevIndex, _newIndex;

        /**
         * Both indexes must arrive as Integer to match; they are unboxed into the int fields.
         */
        LEIndexChangedEventImpl(@NonNull Location loc, @NonNull String trackingID, Integer prevIndex, Integer newIndex) {
            super(TYPE_READER_LE_INDEX_CHANGED, loc, trackingID);
            _prevIndex = prevIndex;
            _newIndex = newIndex;
        }

        @Override
        public int getPreviousContentIndex() {
            return _prevIndex;
        }

        @Override
        public int getNewContentIndex() {
            return _newIndex;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("prev", _prevIndex);
            parent.put("new", _newIndex);
            return parent;
        }

    }

    static class LEVisibilityChangedEventImpl extends LayoutElementEventImpl implements LEVisibilityChangedEvent {

        boolean _isVisible;

        LEVisibilityChangedEventImpl(@NonNull Location loc, @NonNull String trackingID, Boolean isVisible) {
            super(TYPE_READER_LE_VISIBILITY_CHANGED, loc, trackingID);
            _isVisible = isVisible;
        }

        @Override
        public boolean isVisible() {
            return _isVisible;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("visible", _isVisible);
            return parent;
        }
    }

    static class LEMediaEventImpl extends LayoutElementEventImpl implements LEMediaEvent {

        /**
         * FloatRange is a lint annotation only. Nothing checks the range at runtime, so a value
         * outside 0..1 is stored as it is.
         */
        @FloatRange(from = 0.0, to = 1.0)
        float _progress;

        /**
         * The Float parameter matches only a boxed float argument. A literal such as 0.5 boxes to
         * Double, and the constructor lookup fails.
         */
        LEMediaEventImpl(int type, @NonNull Location loc, @NonNull String trackingID, @FloatRange(from = 0.0, to = 1.0) Float progress) {
            super(type, loc, trackingID);
            _progress = progress;
        }

        @Override
        @FloatRange(from = 0.0, to = 1.0)
        public float getProgress() {
            return _progress;
        }

        @Override
        public Map<String, Object> dumpDebugMap() {
            Map<String, Object> parent = super.dumpDebugMap();
            parent.put("progress", _progress);
            return parent;
        }
    }

    /**
     * The three media subclasses differ only in the type code they pass to LEMediaEventImpl.
     */
    static class LEMediaStartedEventImpl extends LEMediaEventImpl implements LEMediaStartedEvent {
        LEMediaStartedEventImpl(@NonNull Location loc, @NonNull String trackingID, @FloatRange(from = 0.0, to = 1.0) Float progress) {
            super(TYPE_READER_LE_MEDIA_STARTED, loc, trackingID, progress);
        }
    }

    static class LEMediaPausedEventImpl extends LEMediaEventImpl implements LEMediaPausedEvent {
        LEMediaPausedEventImpl(@NonNull Location loc, @NonNull String trackingID, @FloatRange(from = 0.0, to = 1.0) Float progress) {
            super(TYPE_READER_LE_MEDIA_PAUSED, loc, trackingID, progress);
        }
    }

    static class LEMediaStoppedEventImpl extends LEMediaEventImpl implements LEMediaStoppedEvent {
        LEMediaStoppedEventImpl(@NonNull Location loc, @NonNull String trackingID, @FloatRange(from = 0.0, to = 1.0) Float progress) {
            super(TYPE_READER_LE_MEDIA_STOPPED, loc, trackingID, progress);
        }
    }

    /**
     * Called by dumpDebugMap to label events. Unlike getContructorForEventType, it throws an
     * unchecked RuntimeException for codes it does not list.
     */
    static private String getTextForEventType(int type) {
        switch (type) {
            case ReaderEvent.TYPE_READER_LAUNCHED:
                return "ReaderLaunched";
            case ReaderEvent.TYPE_READER_ENGINE_SWITCHING:
                return "EngineSwitching";
            case ReaderEvent.TYPE_READER_FINISHING:
                return "ReaderFinishing";

            case ReaderEvent.TYPE_READER_ANNOTATION_TOGGLED:
                return "AnnotationToggled";
            case ReaderEvent.TYPE_READER_ANNOTATION_CREATED:
                return "AnnotationCreated";
            case ReaderEvent.TYPE_READER_ANNOTATION_DELETED:
                return "AnnotationDeleted";
            case ReaderEvent.TYPE_READER_ANNOTATION_UPDATED:
                return "AnnotationUpdated";
            case ReaderEvent.TYPE_READER_ANNOTATION_JUMPING:
                return "AnnotationJumping";

            case ReaderEvent.TYPE_READER_CLIPPING_CREATED:
                return "ClippingCreated";
            case ReaderEvent.TYPE_READER_CLIPPING_DELETED:
                return "ClippingDeleted";

            case ReaderEvent.TYPE_READER_MENUITEM_CLICKED:
                return "MenuItemClicked";
            case ReaderEvent.TYPE_READER_SEARCHED:
                return "Searched";
            case ReaderEvent.TYPE_READER_TOC_JUMPING:
                return "TocJumping";
            case ReaderEvent.TYPE_READER_BROWSEBAR_JUMPING:
                return "BrowseJumping";
            case ReaderEvent.TYPE_READER_FEATURE_STATE_CHANGED:
                return "FeatureStateChanged";

            case ReaderEvent.TYPE_READER_LOCATION_CHANGING:
                return "LocationChanging";

            case ReaderEvent.TYPE_READER_LE_FULLSCREENED:
                return "Fullscreened";
            case ReaderEvent.TYPE_READER_LE_GESTURE_DETECTED:
                return "GestureDetected";
            case ReaderEvent.TYPE_READER_LE_INDEX_CHANGED:
                return "IndexChanged";
            case ReaderEvent.TYPE_READER_LE_VISIBILITY_CHANGED:
                return "VisibilityChanged";
            case ReaderEvent.TYPE_READER_LE_MEDIA_STARTED:
                return "LEStarted";
            case ReaderEvent.TYPE_READER_LE_MEDIA_PAUSED:
                return "LEPaused";
            case ReaderEvent.TYPE_READER_LE_MEDIA_STOPPED:
                return "LEStopped";
        }
        throw new RuntimeException("Unknown event type" + type);
    }
}
