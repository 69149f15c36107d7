package com.ralvavan.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Access to resources shipped with the code.
 */
public class ResourceUtils {

    /**
     * Opens a resource found on the class path of the given class (its class loader first, then
     * the context's class loader), or else in the application's assets.
     *
     * @param context the context, used for its class loader and its assets
     * @param clazz a class whose class loader holds the resource
     * @param path the resource path, relative to the class path root
     * @return the opened stream, or null when the resource can't be found
     */
    public static InputStream getInputStream(Context context, Class<?> clazz, String path) {
        InputStream input = null;
        if (clazz != null && clazz.getClassLoader() != null) {
            input = clazz.getClassLoader().getResourceAsStream(path);
        }
        if (input == null && context != null && context.getClassLoader() != null) {
            input = context.getClassLoader().getResourceAsStream(path);
        }
        if (input == null && context != null) {
            try {
                input = context.getAssets().open(path);
            } catch (IOException e) {
                input = null;
            }
        }
        return input;
    }
}
