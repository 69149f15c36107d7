package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.utils.crypto.InputStreamFactory;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The view of one page (a stand-in for the page renderer): the page's image decoded with
 * {@link BitmapFactory} from {@link InputStreamFactory}'s stream, fitted in the view (or filling
 * it). It hands its page to the {@link com.ralvavan.dp.reader.readingmotion.ReadingMotionDetector}
 * and outlines the reading zone found last, when one is set.
 */
public class LayoutContainer extends ImageView
{
    private Page _page;
    private Constants.Rect _debugReadingMotion;
    private final Paint _debugPaint = new Paint();

    public LayoutContainer(Context context)
    {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        _debugPaint.setStyle(Paint.Style.STROKE);
        _debugPaint.setColor(Color.RED);
        _debugPaint.setStrokeWidth(3);
    }

    /**
     * Shows a page: its image is decoded, scaled down by powers of two to about the given size. A
     * spread without an image of its own shows its pages side by side.
     */
    public void setPage(Page page, int maxWidth, int maxHeight)
    {
        _page = page;
        _debugReadingMotion = null;
        Bitmap bitmap = null;
        if (page instanceof Spread && page.getImagePath() == null && !((Spread) page).getPages().isEmpty())
        {
            bitmap = decodeSpread((Spread) page, maxWidth, maxHeight);
        }
        else if (page != null && page.getImagePath() != null)
        {
            bitmap = decode(page.getImagePath(), maxWidth, maxHeight);
        }
        setImageBitmap(bitmap);
    }

    private static Bitmap decode(String path, int maxWidth, int maxHeight)
    {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeFile(path, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0 && bounds.outWidth / (opts.inSampleSize * 2) >= maxWidth
                && bounds.outHeight / (opts.inSampleSize * 2) >= maxHeight)
        {
            opts.inSampleSize *= 2;
        }
        return decodeFile(path, opts);
    }

    /** Decodes a file read through {@link InputStreamFactory}, which decrypts an encrypted zave's files. */
    private static Bitmap decodeFile(String path, BitmapFactory.Options opts)
    {
        InputStream in = InputStreamFactory.getInstance().createImageInputStream(path);
        if (in == null)
        {
            return null;
        }
        try
        {
            return BitmapFactory.decodeStream(in, null, opts);
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }
    }

    private static Bitmap decodeSpread(Spread spread, int maxWidth, int maxHeight)
    {
        List<Bitmap> pages = new ArrayList<Bitmap>();
        int width = 0;
        int height = 0;
        for (Page page : spread.getPages())
        {
            Bitmap bitmap = page.getImagePath() != null ? decode(page.getImagePath(), maxWidth / spread.getPages().size(), maxHeight) : null;
            pages.add(bitmap);
            if (bitmap != null)
            {
                width += bitmap.getWidth();
                height = Math.max(height, bitmap.getHeight());
            }
        }
        if (width == 0 || height == 0)
        {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int x = 0;
        for (Bitmap bitmap : pages)
        {
            if (bitmap != null)
            {
                canvas.drawBitmap(bitmap, x, 0, null);
                x += bitmap.getWidth();
                bitmap.recycle();
            }
        }
        return result;
    }

    /**
     * @param fit true to fit the whole page in the view, false to fill the view with the page
     */
    public void setFitInBestLayout(boolean fit)
    {
        setScaleType(fit ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
    }

    /**
     * @return the page shown
     */
    public Page getPage()
    {
        return _page;
    }

    /**
     * @return the model of the page shown (its reading motions and layout elements)
     */
    public Page getPageModel()
    {
        return _page;
    }

    /**
     * @return where the page's image is drawn in the view, in view pixels
     */
    public Constants.Rect getPageRect()
    {
        Drawable drawable = getDrawable();
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
        {
            return new Constants.Rect(getPaddingLeft(), getPaddingTop(), viewW, viewH);
        }
        double scaleW = (double) viewW / drawable.getIntrinsicWidth();
        double scaleH = (double) viewH / drawable.getIntrinsicHeight();
        double scale = getScaleType() == ScaleType.CENTER_CROP ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
        double w = drawable.getIntrinsicWidth() * scale;
        double h = drawable.getIntrinsicHeight() * scale;
        return new Constants.Rect((viewW - w) / 2, (viewH - h) / 2, w, h);
    }

    /**
     * @param rect the reading zone to outline, relative to the page's image plus the padding, or
     *             null for none
     */
    public void setDebugReadingMotion(Constants.Rect rect)
    {
        _debugReadingMotion = rect;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        Constants.Rect rect = _debugReadingMotion;
        if (rect != null)
        {
            Constants.Rect page = getPageRect();
            float left = (float) (page.origin.x + rect.origin.x);
            float top = (float) (page.origin.y + rect.origin.y);
            canvas.drawRect(left, top, left + (float) rect.size.width, top + (float) rect.size.height, _debugPaint);
        }
    }
}
