/*
 * The contract of the document's annotations. They can be listed whole or filtered by type codes,
 * by location, by reader ID or by location types, and they can be created, updated, deleted and
 * bookmarked. Listeners are added and removed here, and every AnnotationListener callback is
 * marked to run on the UI thread. The four dispatch methods take the same arguments as the four
 * listener callbacks.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.io.File;
import java.util.Collection;

/**
 * The annotations of the document (bookmarks, notes, highlights...). Types: 0 none, 1 highlight,
 * 2 underline, 3 cross-out, 4 bookmark, 5 note, 6 rectangle.
 */
public interface AnnotationService extends EngineService
{
    interface Annotation
    {
        /**
         * One of the type codes 0 to 6 listed above;
         * AnnotationUtils.getStringFromSDKAnnotationType gives its name for logs, and "UNKNOWN(n)"
         * for any other value.
         */
        int getType();

        @NonNull
        String getID();

        @NonNull
        String getTitle();

        @Nullable
        String getText();

        @ColorInt
        int getColor();

        /**
         * Null is allowed, so callers must check before using the rectangle.
         */
        @Nullable
        Rect getCoords();

        @NonNull
        Location getLocation();

        @Nullable
        File getThumbnail();

        /**
         * Both timestamps are plain longs; this interface does not fix their unit.
         */
        long getCreationTimestamp();

        long getModificationTimestamp();

        void setTitle(@Nullable String title);

        void setText(@Nullable String text);

        void setColor(@ColorInt int color);
    }

    interface AnnotationListener
    {
        @UiThread
        void onAnnotationsLoaded(@NonNull Collection<Annotation> all);

        @UiThread
        void onAnnotationCreated(@NonNull Annotation annot);

        @UiThread
        void onAnnotationUpdated(@NonNull Annotation annot);

        @UiThread
        void onAnnotationDeleted(@NonNull Annotation annot);
    }

    @NonNull
    Collection<Annotation> getAnnotations();

    /**
     * Takes an array of type codes, so several types can be asked for in one call.
     */
    @NonNull
    Collection<Annotation> getAnnotationsByTypes(int[] annotationType);

    @NonNull
    Collection<Annotation> getAnnotationsByLocation(@NonNull Location loc);

    @NonNull
    Collection<Annotation> getAnnotationsByReader(@NonNull String readerID);

    @NonNull
    Collection<Annotation> getAnnotationsByLocationTypes(int[] locationType);

    /**
     * @return the new annotation, or null when none was made
     */
    @Nullable
    Annotation createAnnotation(int type, @NonNull Location loc, @Nullable String title, @Nullable String text, @ColorInt int color, @Nullable Rect rect);

    void updateAnnotation(@NonNull Annotation newData);

    void deleteAnnotation(@NonNull String annotID);

    /**
     * Only reports whether the location has a bookmark; bookmark(loc) is the call that makes one.
     */
    boolean isBookmarked(@NonNull Location loc);

    /**
     * Bookmarks a location.
     *
     * @return the bookmarks made, empty when the location already had one
     */
    @Nullable
    Collection<Annotation> bookmark(@NonNull Location loc);

    /**
     * The second flag chooses whether the change of visibility is animated.
     */
    void setAnnotationVisibility(boolean visible, boolean withAnimation);

    void addListener(@NonNull AnnotationListener listener);

    void removeListener(@NonNull AnnotationListener listener);

    void dispatchAnnotationsLoaded(Collection<Annotation> annots);

    void dispatchAnnotationCreated(Annotation annot);

    void dispatchAnnotationUpdated(Annotation annot);

    void dispatchAnnotationDeleted(Annotation annot);
}
