package com.ralvavan.framework.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Entry point of the in-house framework: keeps the application context and the build flags that
 * the framework's helpers read.
 */
public final class AFramework {

    private static final String LOG_TAG = "AFramework";

    private static Context sContext;

    private static boolean sDebug;

    private AFramework() {
    }

    /**
     * Sets the framework up for an application.
     *
     * @param application      the application being created.
     * @param buildConfigClass the application's generated BuildConfig class; its DEBUG flag is read.
     */
    public static void init(Application application, Class<?> buildConfigClass) {
        sContext = application.getApplicationContext();
        try {
            sDebug = buildConfigClass.getField("DEBUG").getBoolean(null);
        } catch (ReflectiveOperationException e) {
            Log.w(LOG_TAG, "No DEBUG flag in " + buildConfigClass.getName(), e);
            sDebug = false;
        }
    }

    /**
     * @return the application context given to {@link #init(Application, Class)}, or null before it.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * @return whether the application was built in debug mode.
     */
    public static boolean isDebug() {
        return sDebug;
    }
}
