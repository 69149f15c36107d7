package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.soloader.SoLoader;

/**
 * A Fresco image view that shows an image already in the cache (for a close size) while the image
 * of the exact size loads ({@link #setImageUrl(String, String)}). Fresco is initialized by the
 * first view built ({@link #initializeFresco(Context)}).
 */
public class CacheSimpleDraweeView extends SimpleDraweeView {

    private static final String LOG_TAG = "CacheSimpleDraweeView";

    private ControllerListener<ImageInfo> _controllerListener;

    public CacheSimpleDraweeView(Context context) {
        super(initializeFresco(context));
    }

    public CacheSimpleDraweeView(Context context, AttributeSet attrs) {
        super(initializeFresco(context), attrs);
    }

    /**
     * Initializes Fresco once, with the Java implementations of its memory chunks and transcoder so
     * that its pipeline needs no native library where it can do without. Other Fresco views of the
     * application may call it before they are built.
     *
     * @param context a context
     * @return the same context
     */
    public static synchronized Context initializeFresco(Context context) {
        if (!Fresco.hasBeenInitialized()) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (appContext.getApplicationInfo().nativeLibraryDir == null) {
                // No folder of native libraries (not an installed application, e.g. a plain JVM):
                // SoLoader is told to load none, and the pipeline below does without them.
                SoLoader.setInTestMode();
            }
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(appContext)
                    .setDownsampleEnabled(true)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                    .experiment().setNativeCodeDisabled(true)
                    .build();
            Fresco.initialize(appContext, config);
            Log.d(LOG_TAG, "Fresco initialized");
        }
        return context;
    }

    /**
     * Sets the listener of the next images set by {@link #setImageUrl(String, String)}.
     *
     * @param controllerListener the listener, may be null
     */
    public void setControllerListener(ControllerListener<ImageInfo> controllerListener) {
        _controllerListener = controllerListener;
    }

    /**
     * Shows the image of the URL; the image of the cached URL is shown meanwhile if it is in
     * Fresco's caches (it is never downloaded).
     *
     * @param cachedUrl the URL of an image already loaded, for a close size, may be null
     * @param url       the URL of the image, may be null to show only the cached image
     */
    public void setImageUrl(String cachedUrl, String url) {
        ImageRequest lowResRequest = null;
        ImageRequest request = null;
        if (!TextUtils.isEmpty(url)) {
            request = ImageRequest.fromUri(Uri.parse(url));
            if (!TextUtils.isEmpty(cachedUrl) && !cachedUrl.equals(url)) {
                lowResRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(cachedUrl))
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.DISK_CACHE)
                        .build();
            }
        } else if (!TextUtils.isEmpty(cachedUrl)) {
            request = ImageRequest.fromUri(Uri.parse(cachedUrl));
        }

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(lowResRequest)
                .setImageRequest(request)
                .setControllerListener(_controllerListener)
                .setOldController(getController())
                .build();
        setController(controller);
    }
}
