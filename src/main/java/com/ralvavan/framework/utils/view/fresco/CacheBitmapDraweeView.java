package com.ralvavan.framework.utils.view.fresco;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.GenericDraweeView;

/**
 * The Fresco image view the framework's image views extend. A uri is loaded through Fresco's
 * image pipeline and its memory and disk caches ({@link #setImageURI(Uri, Object)}); a bitmap
 * decoded by the application is shown as it is ({@link #setImageBitmap(android.graphics.Bitmap)}).
 * Unlike SimpleDraweeView it has a single two-argument setImageURI, so a null uri is not
 * ambiguous. Fresco must be initialized before a uri is set.
 */
public class CacheBitmapDraweeView extends GenericDraweeView {

    public CacheBitmapDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public CacheBitmapDraweeView(Context context) {
        super(context);
    }

    public CacheBitmapDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CacheBitmapDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the image of the uri, loaded through Fresco's pipeline (null clears the image).
     */
    @Override
    public void setImageURI(Uri uri) {
        setImageURI(uri, null);
    }

    /**
     * Shows the image of the uri, loaded through Fresco's pipeline (null clears the image).
     *
     * @param uri the image uri, may be null
     * @param callerContext handed to Fresco's listeners, may be null
     */
    public void setImageURI(Uri uri, Object callerContext) {
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(getController())
                .build();
        setController(controller);
    }
}
