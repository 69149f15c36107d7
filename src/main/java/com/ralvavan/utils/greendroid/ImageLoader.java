package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from their URL, processes them, and keeps them in a disk cache.
 */
public class ImageLoader {

    private static final String LOG_TAG = "ImageLoader";

    /**
     * The directory of the disk cache; null or empty for no disk cache.
     */
    public static String CACHE_SDCARD_DIR_PATH = null;

    /**
     * Returns the image from the disk cache, or else downloads it, processes it and caches it.
     * Blocks: never call it on the main thread.
     *
     * @param url the image URL
     * @param identifier the cache file name of the processed image
     * @param processor applied to a downloaded image, may be null
     * @return the image, or null when it can't be loaded
     */
    public static Bitmap loadBitmap(String url, String identifier, ImageProcessor processor) {
        File cacheFile = !TextUtils.isEmpty(CACHE_SDCARD_DIR_PATH) && identifier != null
                ? new File(CACHE_SDCARD_DIR_PATH, identifier) : null;
        if (cacheFile != null && cacheFile.isFile()) {
            Bitmap cached = BitmapFactory.decodeFile(cacheFile.getPath());
            if (cached != null) {
                return cached;
            }
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() / 100 == 2) {
                InputStream input = connection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Can't load " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (bitmap != null && processor != null) {
            bitmap = processor.processImage(bitmap);
        }
        if (bitmap != null && cacheFile != null) {
            save(bitmap, cacheFile);
        }
        return bitmap;
    }

    private static void save(Bitmap bitmap, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Can't cache " + file, e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Can't close " + file, e);
                }
            }
        }
    }
}
