package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Creates handlers from any thread, even one that has no looper.
 */
public class SafeHandler {

    private static SafeHandler sInstance;

    private SafeHandler() {
    }

    /**
     * @return the shared instance
     */
    public static synchronized SafeHandler getInstance() {
        if (sInstance == null) {
            sInstance = new SafeHandler();
        }
        return sInstance;
    }

    /**
     * @return a handler on the looper of the calling thread, or on the main looper when the
     * calling thread has none
     */
    public Handler createHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * @return a handler on the main (UI) thread
     */
    public Handler createUIHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
