package com.ralvavan.framework.utils.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;

/**
 * View helpers.
 */
public class AQViewUtils {

    /**
     * Sets (or, with null, removes) the background of a view.
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Runs a script in the page of a web view, on the view's thread; the result is not used.
     */
    public static void evaluateJavascript(final WebView webView, final String script) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * @return the drawable resource, styled for the context's theme
     */
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
