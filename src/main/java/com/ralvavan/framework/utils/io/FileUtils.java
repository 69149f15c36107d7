package com.ralvavan.framework.utils.io;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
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
        deleteRecursively(file);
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
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
            writer.write(content != null ? content : "");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't write " + path, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Can't close " + path, e);
                }
            }
        }
    }

    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w(LOG_TAG, "Can't delete " + file);
        }
    }
}
