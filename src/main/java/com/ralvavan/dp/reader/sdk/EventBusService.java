/*
 * Declares the reader's event bus: an integer type code for each event, a hierarchy of read-only
 * event interfaces, and the calls to register listeners and dispatch events. Events split into
 * container events (lifecycle, engine switching and user-interface actions) and engine events
 * (location changes and layout element activity). All of them share a type code, a timestamp and
 * an optional location. Listeners receive every event as a ReaderEvent and must narrow it by type
 * code or interface to reach the specific accessors. dispatch takes a type code and untyped
 * arguments, so nothing in its signature fixes which arguments a given type needs.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.RectF;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * EventBusUtils obtains this service from the reader context under SERVICE_EVENT_BUS.
 */
public interface EventBusService extends ContainerService
{
    /********************************************************************/
    /**                     INTERFACE                                  **/
    /********************************************************************/

    interface ReaderEvent
    {
        /** Reader events */
        int
            TYPE_READER_LAUNCHED = 1001,
            TYPE_READER_ENGINE_SWITCHING = 1002,
            TYPE_READER_FINISHING = 1003,
            TYPE_READER_ANNOTATION_TOGGLED = 1011,
            TYPE_READER_ANNOTATION_CREATED = 1012,
            TYPE_READER_ANNOTATION_DELETED = 1013,
            TYPE_READER_ANNOTATION_UPDATED = 1014,
            TYPE_READER_ANNOTATION_JUMPING = 1015,
            TYPE_READER_CLIPPING_CREATED = 1021,
            TYPE_READER_CLIPPING_DELETED = 1022,
            TYPE_READER_MENUITEM_CLICKED = 1031,
            TYPE_READER_SEARCHED = 1032,
            TYPE_READER_TOC_JUMPING = 1033,
            TYPE_READER_BROWSEBAR_JUMPING = 1034,
            TYPE_READER_FEATURE_STATE_CHANGED = 1035,
            TYPE_READER_LOCATION_CHANGING = 1041,
            TYPE_READER_LE_FULLSCREENED = 1051,
            TYPE_READER_LE_GESTURE_DETECTED = 1052,
            TYPE_READER_LE_INDEX_CHANGED = 1053,
            TYPE_READER_LE_VISIBILITY_CHANGED = 1054,
            TYPE_READER_LE_MEDIA_STARTED = 1061,
            TYPE_READER_LE_MEDIA_PAUSED = 1062,
            TYPE_READER_LE_MEDIA_STOPPED = 1063;

        /**
         * Returns one of the TYPE_ constants above. The codes come in blocks of ten: 100x
         * lifecycle, 101x annotations, 102x clippings, 103x menu, search and navigation, 104x
         * location, 105x layout elements, 106x layout element media.
         */
        int getType();
        long getTimestamp();
        @Nullable
        Location getLocation();
    }

    /**
     * Root for the events the container raises, as opposed to EngineEvent below.
     */
    interface ContainerEvent extends ReaderEvent {}

    /**
     * Groups the launch and quit events, codes 1001 and 1003. The engine switch, code 1002, is a
     * ContainerEvent but not a lifecycle event.
     */
    interface ReaderLifecycleEvent extends ContainerEvent {}

    /**
     * Type 1001
     */
    interface ReaderLaunchedEvent extends ReaderLifecycleEvent
    {
        @Nullable
        String getUniqueDocumentID();
    }

    /**
     * Type 1002
     */
    interface EngineSwitchedEvent extends ContainerEvent
    {
        /**
         * Unlike getLocation, the new location here is declared non-null.
         */
        long getElapsedOnCurrentReader();
        @NonNull
        Location getNewLocation();
    }

    /**
     * Type 1003
     */
    interface ReaderQuittingEvent extends ReaderLifecycleEvent
    {
        long getSessionTime();
    }

    interface UserInterfaceEvent extends ContainerEvent
    {
        /**
         * Shared by the annotation, clipping, menu, search, table-of-contents, browse-bar and
         * feature-state events.
         */
        int getUIFeatureCode();
    }

    // 1011

    /**
     * Type 1011
     */
    interface AnnotationToggledEvent extends AnnotationEvent
    {
        /**
         * AnnotationEvent is declared further down; Java resolves member types regardless of
         * declaration order.
         */
        boolean isVisible();
    }

    /**
     * Type 1012
     */
    interface AnnotationCreatedEvent extends AnnotationEvent {}

    /**
     * Type 1013
     */
    interface AnnotationDeletedEvent extends AnnotationEvent {}

    /**
     * Type 1014
     */
    interface AnnotationUpdatedEvent extends AnnotationEvent {}

    // 1015

    /**
     * Type 1011-1015
     */
    interface AnnotationEvent extends UserInterfaceEvent
    {
        /**
         * Inherited by all five annotation events, codes 1011 to 1015.
         */
        int getAnnotationType();
    }

    /**
     * Type 1015
     */
    interface AnnotationJumpingEvent extends AnnotationEvent {}

    // 1021

    /**
     * Type 1021
     */
    interface ClippingCreatedEvent extends ClippingEvent
    {
        @NonNull
        RectF getRelativeRect();
    }

    /**
     * Type 1022
     */
    interface ClippingDeletedEvent extends ClippingEvent {}

    /**
     * Type 1021-1022
     */
    interface ClippingEvent extends UserInterfaceEvent {}

    // 1031

    /**
     * Type 1031
     */
    interface MenuItemClickedEvent extends UserInterfaceEvent
    {
        int getMenuItemType();
    }

    /**
     * Type 1032
     */
    interface SearchedEvent extends UserInterfaceEvent
    {
        int getOccurrencesCount();
        @NonNull
        String getSearchTerms();
    }

    /**
     * Type 1033
     */
    interface TocJumpingEvent extends UserInterfaceEvent
    {
        @NonNull
        Location getNewLocation();
    }

    /**
     * Type 1034
     */
    interface BrowseBarJumpingEvent extends UserInterfaceEvent
    {
        @NonNull
        Location getNewLocation();
    }

    /**
     * Type 1035
     */
    interface FeatureStateChangedEvent extends UserInterfaceEvent
    {
        boolean isVisible();
    }

    /**
     * Type 1041
     */
    interface LocationChangingEvent extends EngineEvent
    {
        /**
         * Location changes are EngineEvents, unlike the TOC and browse-bar jumps, which are
         * user-interface events.
         */
        long getCurrentLocationElapsedTime();
        @NonNull
        Location getNewLocation();
        boolean isUserInitiated();
    }

    /**
     * Root for the location-change event and all layout element events.
     */
    interface EngineEvent extends ReaderEvent {}

    /**
     * Type 1051 - 1054
     */
    interface LayoutElementEvent extends EngineEvent
    {
        /**
         * EventBusUtils.dispatchLEEvent supplies the layout element's id as the first dispatch
         * argument for these events.
         */
        @NonNull
        String getLETrackingID();
    }

    /**
     * Type 1051
     */
    interface LEFullscreenedEvent extends LayoutElementEvent {}

    /**
     * Type 1052
     */
    interface LEUserGestureDetectedEvent extends LayoutElementEvent {}

    /**
     * Type 1053
     */
    interface LEIndexChangedEvent extends LayoutElementEvent
    {
        int getPreviousContentIndex();
        int getNewContentIndex();
    }

    /**
     * Type 1054
     */
    interface LEVisibilityChangedEvent extends LayoutElementEvent
    {
        boolean isVisible();
    }

    /**
     * Type 1061 - 1063
     */
    interface LEMediaEvent extends LayoutElementEvent
    {
        /**
         * Playback progress as a fraction between 0 and 1, as the FloatRange annotation bounds it.
         */
        @FloatRange(from = 0.0, to = 1.0)
        float getProgress();
    }

    /**
     * Type 1061
     */
    interface LEMediaStartedEvent extends LEMediaEvent {}

    /**
     * Type 1062
     */
    interface LEMediaPausedEvent extends LEMediaEvent {}

    /**
     * Type 1063
     */
    interface LEMediaStoppedEvent extends LEMediaEvent {}

	interface BusListener
	{
		/**
		 * Called for every dispatched event whatever its type; narrowing the event is up to the
		 * listener.
		 */
		void onBusEvent(@NonNull ReaderEvent event);
	}

    /********************************************************************/
    /**                     PUBLIC                                     **/
    /********************************************************************/

    /**
     * Register or unregister a listener.
     */
    void addListener(@NonNull BusListener listener);
    void removeListener(@NonNull BusListener listener);

    /**
     * Dispatch an event with information.
     */
	void dispatch(int type, Object... args);
}
