package com.ralvavan.framework.utils;

import android.app.Application;
import android.content.Context;

/**
 * Entry point of the in-house framework: keeps the application context that the framework's
 * helpers read.
 */
public final class AFramework {

    private static Context sContext;

    private AFramework() {
    }

    /**
     * Sets the framework up for an application.
     *
     * @param application      the application being created.
     * @param buildConfigClass the application's generated BuildConfig class.
     */
    public static void init(Application application, Class<?> buildConfigClass) {
        sContext = application.getApplicationContext();
    }

    /**
     * @return the application context given to {@link #init(Application, Class)}, or null before it.
     */
    public static Context getContext() {
        return sContext;
    }
}
