package com.ralvavan.dp.reader.reflownextgen;

import android.webkit.JavascriptInterface;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The object the reflow web page reaches as {@code Android}: it calls back when it has moved to
 * the article asked by {@code aqfAppBridge.goTo}.
 */
public class JsReflowInterface
{
    /**
     * Told of the calls of the web page.
     */
    public interface ReflowListener
    {
        /**
         * The page shows the article it was asked to.
         */
        void onSetCurrentArticleOk();
    }

    private final CopyOnWriteArrayList<ReflowListener> _listeners = new CopyOnWriteArrayList<ReflowListener>();

    public void addReflowListener(ReflowListener listener)
    {
        if (listener != null)
        {
            _listeners.addIfAbsent(listener);
        }
    }

    /**
     * Called by the web page (on a background thread) once it shows the article asked.
     */
    @JavascriptInterface
    public void setCurrentArticleOk()
    {
        for (ReflowListener listener : _listeners)
        {
            listener.onSetCurrentArticleOk();
        }
    }
}
