package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.ImageProcessor;

/**
 * An image view that loads its image from a URL in the background, through the
 * {@link ImageLoader} and its disk cache.
 */
public class AsyncImageView extends ImageView {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private String _url;
    private int _loadCount;

    /**
     * @param context the context
     */
    public AsyncImageView(Context context) {
        super(context);
    }

    /**
     * @param url the URL of the image; the image is loaded by {@link #reload()}
     */
    public void setUrl(String url) {
        _url = url;
    }

    /**
     * Loads the image of the URL (from the cache when it is there) and shows it once loaded.
     */
    public void reload() {
        final String url = _url;
        final int load = ++_loadCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageLoader.loadBitmap(url, getBitmapIdentifier(url, null, null), null);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == _loadCount && bitmap != null) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }, "AsyncImageView").start();
    }

    /**
     * @param url the image URL
     * @param id an identifier of the image, used instead of the URL when given
     * @param processor the processor applied to the image, may be null
     * @return the name under which the processed image is cached
     */
    public static String getBitmapIdentifier(String url, String id, ImageProcessor processor) {
        String key = (id != null ? id : url) + (processor != null ? "|" + processor.getClass().getName() : "");
        return MD5.getHashString(key);
    }
}
