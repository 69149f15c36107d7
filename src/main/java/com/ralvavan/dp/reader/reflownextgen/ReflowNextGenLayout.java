/*
 * A full-size white frame hosts the WebView shared by the reflow service and turns link taps
 * inside it into goToPdf calls on registered listeners. The constructors register the frame with
 * the service, then fetch the WebView, detach it from any earlier parent, add it hidden and record
 * the position of each touch-down. When the service reports onGoToPdf, the last touch position is
 * turned into screen coordinates and passed to every listener. showContent switches the WebView
 * between visible and invisible, with or without a fade. release undoes the registration and
 * detaches the WebView.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.reflownextgen.listener.OnNativeRequestListener;

import java.util.ArrayList;
import java.util.List;

public class ReflowNextGenLayout extends FrameLayout implements OnNativeRequestListener {

    private WebView _webView;
    private List<ReflowNextGenLayoutListener> _reflowNextGenLayoutListeners = new ArrayList<ReflowNextGenLayoutListener>();
    /**
     * Last touch-down position relative to the WebView, written by the touch listener and read in
     * onGoToPdf.
     */
    private int _clickX;
    private int _clickY;

    public interface ReflowNextGenLayoutListener {
        public void goToPdf(String articleNumber, Point point, boolean showAnimation);
    }

    public ReflowNextGenLayout(Context context) {
        super(context);
        initialize();
        buildUI();
    }

    public ReflowNextGenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
        buildUI();
    }

    public ReflowNextGenLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
        buildUI();
    }

    private void initialize() {
        ReflowNextGenServiceImpl.getInstance().addOnNativeRequestListener(this);
    }

    private void buildUI() {

        this.setLayoutTransition(new LayoutTransition());
        this.setBackgroundColor(Color.WHITE);
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The WebView belongs to the service singleton and may still sit in another parent.
        // Android rejects addView for a child that already has a parent, hence the removal first.
        _webView = ReflowNextGenServiceImpl.getInstance().getWebView();
        removeWebView();
        _webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The WebView starts hidden, so a caller must call showContent(true, ...) to reveal it.
        showContent(false, false);

        _webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _clickX = (int) event.getX();
                    _clickY = (int) event.getY();
                }
                // Returning false leaves the event to the WebView, so scrolling and link taps
                // still work while the position is recorded.
                return false;
            }
        });

        this.addView(_webView);
    }

    public void release() {
        // Detaching lets the shared WebView be added to another layout later. Clearing the
        // listeners stops further goToPdf calls from this frame.
        removeWebView();
        ReflowNextGenServiceImpl.getInstance().removeOnNativeRequestListener(this);
        _reflowNextGenLayoutListeners.clear();
    }

    private void removeWebView() {
        if (_webView != null) {
            ViewParent parent = _webView.getParent();

            if (parent != null) {
                ((ViewGroup) parent).removeView(_webView);
            }
        }
    }

    //*****************************************************//
    //****************** OnNativeRequestListener *****************//
    //*****************************************************//

    @Override
    public void onGoToPdf(String articleNumber) {
        // The touch offset is added to the WebView's screen position. For example, a view at
        // (0,120) and a touch at (300,400) give (300,520).
        if (_reflowNextGenLayoutListeners != null) {
            int[] location = new int[2];
            _webView.getLocationOnScreen(location);
            Point p = new Point(location[0] + _clickX, location[1] + _clickY);
            for (ReflowNextGenLayoutListener listener : _reflowNextGenLayoutListeners) {
                listener.goToPdf(articleNumber, p, true);
            }
        }
    }

    @Override
    public void isAtArticle(String articleNumber) {

    }

    //*****************************************************//
    //******************** BOOK MARK **********************//
    //*****************************************************//

    @Override
    public void onGetBookmarks() {

    }

    @Override
    public void onAddBookmark(String articleNumber) {

    }

    @Override
    public void onDeleteBookmark(String articleNumber) {

    }

    public void showContent(boolean show, boolean withAnimation) {
        if (_webView != null) {
            if (withAnimation) {
                Animation animation = null;

                // startAnimation leaves the view's own alpha at 1, so its visibility tells whether
                // it is shown.
                if (show && _webView.getVisibility() != View.VISIBLE) {
                    // An animation is loaded only when the requested state differs from the
                    // current visibility, so repeated calls do not restart a fade.
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.afdpreader_simple_fadein);
                }

                if (!show && _webView.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.afdpreader_simple_fadeout);
                }

                if (animation != null) {
                    // Keeps the end frame; the parent still draws a hidden view while it fades out.
                    animation.setFillAfter(true);
                    _webView.startAnimation(animation);
                    // Visibility is set right after the fade starts, so later calls see the new
                    // state at once.
                    _webView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            } else {

                if (show && _webView.getVisibility() != View.VISIBLE) {
                    _webView.setVisibility(View.VISIBLE);
                }

                // INVISIBLE rather than GONE keeps the WebView's layout space, and a GONE view
                // asked to hide also becomes INVISIBLE.
                if (!show && _webView.getVisibility() != View.INVISIBLE) {
                    _webView.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    //*****************************************************//
    //******************** LISTENER ***********************//
    //*****************************************************//

    public synchronized void addReflowNextGenLayoutListener(ReflowNextGenLayoutListener reflowNextGenLayoutListener) {
        // Null and duplicate listeners are ignored, so each listener gets one call per onGoToPdf.
        if (reflowNextGenLayoutListener != null && !_reflowNextGenLayoutListeners.contains(reflowNextGenLayoutListener)) {
            _reflowNextGenLayoutListeners.add(reflowNextGenLayoutListener);
        }
    }

    public synchronized void removeReflowNextGenLayoutListener(ReflowNextGenLayoutListener reflowNextGenLayoutListener) {
        // Removing a listener that is null or not registered does nothing.
        if (reflowNextGenLayoutListener != null && _reflowNextGenLayoutListeners.contains(reflowNextGenLayoutListener)) {
            _reflowNextGenLayoutListeners.remove(reflowNextGenLayoutListener);
        }
    }

}
