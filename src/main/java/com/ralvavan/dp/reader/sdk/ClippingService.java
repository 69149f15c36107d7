/*
 * Declares the clipping service contract: creating, listing, updating and deleting clippings, plus
 * listener registration and dispatch methods for each kind of change. A Clipping exposes an ID,
 * location, relative bounds, an image file and timestamps, with only title and text editable;
 * listener callbacks are marked to run on the UI thread.
 */
package com.ralvavan.dp.reader.sdk;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.io.File;
import java.util.Collection;

interface ClippingService extends EngineService {
    void requestClipping();

    /**
     * May return null, so callers must check the result before use.
     */
    @Nullable
    Clipping createClipping(@NonNull Location location, @Nullable String title, @Nullable String text, @NonNull File content);
    @NonNull
    Collection<Clipping> getClippings();
    void updateClipping(@NonNull Clipping clipping);
    void deleteClipping(@NonNull String id);
    void addListener(@NonNull ClippingListener listener);
    void removeListener(@NonNull ClippingListener listener);

    interface Clipping {
        @NonNull
        String getID();
        @NonNull
        String getTitle();
        void setTitle(@Nullable String value);
        @Nullable
        String getText();
        void setText(@Nullable String value);
        @NonNull
        Location getLocation();
        @NonNull
        RectF getRelativeBounds();
        @NonNull
        File getImage();
        long getCreationTimestamp();
        long getModificationTimestamp();
    }

    interface ClippingListener {
        @UiThread
        void onClippingCreated(@NonNull Clipping clipping);
        @UiThread
        void onClippingUpdated(@NonNull Clipping clipping);
        @UiThread
        void onClippingDeleted(@NonNull Clipping clipping);
    }

    void dispatchClippingCreated(Clipping clipping);

    void dispatchClippingUpdated(Clipping clipping);

    void dispatchClippingDeleted(Clipping clipping);
}
