package com.ralvavan.utils.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The vertical scroll thumb drawn over a 100x1000 px scrolling view: it follows the scroll, then
 * fades out once the view stops scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollBarDrawableTest {

    @Test
    public void thumbFollowsTheScrollThenFadesAfterItsDelay() {
        ScrollBarDrawable thumb = new ScrollBarDrawable(RuntimeEnvironment.getApplication(), true);
        thumb.setMaxRight(100);
        thumb.setMaxBottom(1000);

        // the view shows the second half of its content
        thumb.setPosition(0.5f, 0.75f);
        Bitmap frame = draw(thumb);
        assertTrue(Color.alpha(frame.getPixel(98, 591)) > 0);
        assertEquals(0, Color.alpha(frame.getPixel(98, 218)));
        assertEquals(0, Color.alpha(frame.getPixel(50, 591)));

        // scrolled back to the first quarter: the thumb moves up
        thumb.setPosition(0f, 0.25f);
        frame = draw(thumb);
        int shown = Color.alpha(frame.getPixel(98, 218));
        assertTrue(shown > 0);
        assertEquals(0, Color.alpha(frame.getPixel(98, 591)));
        // at either end of the content the thumb reaches that end of its track
        assertTrue(Color.alpha(frame.getPixel(98, 0)) > 0);
        thumb.setPosition(0.75f, 1f);
        assertTrue(Color.alpha(draw(thumb).getPixel(98, 995)) > 0);
        thumb.setPosition(0f, 0.25f);

        // still visible until the 500 ms delay ends, then faded out (350 ms)
        idle(450);
        assertEquals(shown, Color.alpha(draw(thumb).getPixel(98, 218)));
        idle(50 + 400);
        assertEquals(0, Color.alpha(draw(thumb).getPixel(98, 218)));
    }

    private static Bitmap draw(ScrollBarDrawable thumb) {
        Bitmap bitmap = Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888);
        thumb.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
