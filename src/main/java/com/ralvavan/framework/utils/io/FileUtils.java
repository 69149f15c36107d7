package com.ralvavan.framework.utils.io;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public class FileUtils {

    private static final String LOG_TAG = "FileUtils";

    /**
     * Deletes a file, or a directory with everything in it.
     *
     * @param path the path, may be null
     * @return true when nothing is left at the path
     */
    public static boolean deleteDirectory(String path) {
        if (path == null) {
            return true;
        }
        File file = new File(path);
        org.apache.commons.io.FileUtils.deleteQuietly(file);
        return !file.exists();
    }

    /**
     * Writes a small text file, replacing any previous one (its parent directories are made).
     *
     * @param context the context
     * @param path the file path
     * @param content the text, written as UTF-8
     */
    public static void createSimpleLogFile(Context context, String path, String content) {
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(new File(path), content != null ? content : "", StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't write " + path, e);
        }
    }
}
