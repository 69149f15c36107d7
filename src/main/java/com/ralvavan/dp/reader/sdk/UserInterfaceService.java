package com.ralvavan.dp.reader.sdk;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * The reader's user interface: its theme and what the user does with it (menu items, features
 * shown or hidden, jumps from annotations, the table of contents or the browse bar).
 */
public interface UserInterfaceService extends ContainerService
{
    /**
     * Colours of the reader's user interface.
     */
    interface Theme
    {
        @ColorInt
        int getTextPrimaryColor();

        @ColorInt
        int getTextSecondaryColor();

        @ColorInt
        int getUIBackgroundColor();

        @ColorInt
        int getDarkPrimaryColor();

        /**
         * Paints a view of the user interface with the theme's background.
         */
        void apply(@NonNull View view);
    }

    interface InteractivityListener
    {
        void onMenuItemClicked(int code);

        void onFeatureStateChanged(int code, boolean visible);

        void onAnnotationJump(AnnotationService.Annotation annot, Location target);

        void onTocJump(TableOfContentsService.TableOfContentItem item, Location target);

        void onBrowserJump(Location target);

        void onAnnotationsToggled(boolean visible);
    }

    @NonNull
    Theme getTheme();

    void addInteractivityListener(@NonNull InteractivityListener listener);

    void removeInteractivityListener(@NonNull InteractivityListener listener);

    void dispatchMenuItemClicked(int code);

    void dispatchFeatureStateChanged(int code, boolean visible);

    void dispatchTocJump(TableOfContentsService.TableOfContentItem item, Location target);
}
