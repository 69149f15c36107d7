/*
 * Reads the four theme colours from the reader's colour resources once, at construction, and keeps
 * them in an immutable ThemeImpl that every getTheme call returns. The dispatch methods pass menu
 * clicks, feature visibility changes and table-of-contents jumps to each interactivity listener,
 * in the order the listeners were added. onReaderContextFinish drops the listeners but keeps the
 * theme.
 */
package com.ralvavan.dp.reader.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ralvavan.dp.reader.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader's theme (from the colour resources) and its interactivity listeners.
 */
class UserInterfaceServiceImpl implements UserInterfaceService
{
    private final Theme _theme;
    private final CopyOnWriteArrayList<InteractivityListener> _listeners = new CopyOnWriteArrayList<InteractivityListener>();

    UserInterfaceServiceImpl(Context context)
    {
        // The arguments must follow ThemeImpl's order: text primary, text secondary, UI
        // background, dark primary. All four are plain ints, so swapping two would swap the
        // colours without any error.
        _theme = new ThemeImpl(ContextCompat.getColor(context, R.color.afdpreader_theme_text_primary),
                ContextCompat.getColor(context, R.color.afdpreader_theme_text_secondary),
                ContextCompat.getColor(context, R.color.afdpreader_theme_ui_background),
                ContextCompat.getColor(context, R.color.afdpreader_theme_dark_primary));
    }

    @Override
    @NonNull
    public Theme getTheme()
    {
        return _theme;
    }

    @Override
    public void addInteractivityListener(@NonNull InteractivityListener listener)
    {
        // A listener that is already present (by equals) is not added again, so each dispatch
        // reaches it once.
        _listeners.addIfAbsent(listener);
    }

    @Override
    public void removeInteractivityListener(@NonNull InteractivityListener listener)
    {
        _listeners.remove(listener);
    }

    @Override
    public void dispatchMenuItemClicked(int code)
    {
        // The loop walks a snapshot, so a listener added during dispatch misses this event. An
        // exception thrown by one listener ends the loop before the rest are called.
        for (InteractivityListener listener : _listeners)
        {
            listener.onMenuItemClicked(code);
        }
    }

    @Override
    public void dispatchFeatureStateChanged(int code, boolean visible)
    {
        for (InteractivityListener listener : _listeners)
        {
            // The code is passed on as given, such as UserInterfaceUtils.FEATURE_TOOLBAR; nothing
            // here checks it.
            listener.onFeatureStateChanged(code, visible);
        }
    }

    @Override
    public void dispatchTocJump(TableOfContentsService.TableOfContentItem item, Location target)
    {
        for (InteractivityListener listener : _listeners)
        {
            // The item and target reach each listener unchanged, and neither is checked for null
            // here.
            listener.onTocJump(item, target);
        }
    }

    @Override
    public void onReaderContextFinish()
    {
        // Only the listeners go, so getTheme still returns the same colours afterwards.
        _listeners.clear();
    }

    /**
     * An immutable holder whose four ARGB colours are fixed when it is built.
     */
    static class ThemeImpl implements Theme
    {
        private final int _textPrimary;
        private final int _textSecondary;
        private final int _uiBackground;
        private final int _darkPrimary;

        ThemeImpl(int textPrimary, int textSecondary, int uiBackground, int darkPrimary)
        {
            _textPrimary = textPrimary;
            _textSecondary = textSecondary;
            _uiBackground = uiBackground;
            _darkPrimary = darkPrimary;
        }

        @Override
        public int getTextPrimaryColor()
        {
            return _textPrimary;
        }

        @Override
        public int getTextSecondaryColor()
        {
            return _textSecondary;
        }

        @Override
        public int getUIBackgroundColor()
        {
            return _uiBackground;
        }

        @Override
        public int getDarkPrimaryColor()
        {
            return _darkPrimary;
        }

        @Override
        public void apply(@NonNull View view)
        {
            // Only the background is painted; applying the text colours to the view's children is
            // left to the caller.
            view.setBackgroundColor(_uiBackground);
        }
    }
}
