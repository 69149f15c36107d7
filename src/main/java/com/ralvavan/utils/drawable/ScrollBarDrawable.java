/*
 * Draws a scroll-bar thumb by stretching a drawable resource along the bottom edge (horizontal) or
 * right edge (vertical) of an area bounded by maxRight and maxBottom. Callers report scroll state
 * through setPosition, or through setCurrentValue and setSize. show makes the thumb fully opaque
 * and restarts a 500 ms timer whose runnable starts a 350 ms linear fade from 1 to 0, and the
 * AnimationMultiple callbacks copy each step into _currentAlpha. draw rebuilds the thumb rectangle
 * on every call, keeps it inside the area, and skips painting when alpha is zero or the style is
 * DRAW_STYLE_NONE. Always-visible mode cancels the timer so no fade starts.
 */
package com.ralvavan.utils.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.easing.Easing;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.tasks.Debug;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.R;
import com.ralvavan.utils.SafeHandler;

/**
 *  Thumb drawable for a scroll bar, fading out after a short delay.
 */

public class ScrollBarDrawable extends Drawable implements AnimationMultiple.AnimationMultipleListener{

	private int _horizontalRessourceID = R.drawable.scrollbar_handle_holo_dark;

	private int _verticalRessourceID =R.drawable.scrollbar_handle_holo_dark;

	private int _currentRessourceId =_horizontalRessourceID;
	private int _minWidth;
	private int _minHeight;

	private Drawable _currentDrawable = null;
	private Rect _currentBounds;


	/**
	 * Right and bottom edges of the area the thumb moves in; positions are computed within 0 to
	 * these values, so they must be set before draw.
	 */
	private int _maxRight = 0;
	private int _maxBottom = 0;

	/**
	 * Travel fraction from 0 (thumb at start) to 1 (thumb at end), used to place the thumb's
	 * centre.
	 */
	private float _currentValue;

	/**
	 * Opacity from 0 to 1, multiplied by 255 when drawing; written by show, hide and the fade
	 * callbacks.
	 */
	private float _currentAlpha = 1.f;

	private int _width;
	private int _height;

	//handler
	private Handler _handler;
	private Runnable _timerRunnable;

	//animation
	private AnimationMultiple _animationAlpha;

	private Context _context;

	private int _drawStyle = DRAW_STYLE_DEFAULT;

	private boolean _isVertical = false;

	private boolean _isAlwaysVisible;

	/**
	 * Last value passed to setSize before clamping; 0 makes isSizeReady report not ready.
	 */
	private int _requestedSize = 0;

	/**
	 * When set, a horizontal thumb stops _height pixels short of _maxRight, leaving the corner for
	 * a vertical bar.
	 */
	private boolean _leaveRoomForVerticalBar = false;

	public static final int DRAW_STYLE_NONE = 0;
	public static final int DRAW_STYLE_DEFAULT = 1;
	public static final int DRAW_STYLE_WHITE = 2;
	public static final int DRAW_STYLE_BLACK = 3;

	public ScrollBarDrawable(Context c, boolean isVertical) {
		super();
		init(c, isVertical);
	}

	/**
	 * The minimum size in each dimension is the larger of 70 dp in pixels and the drawable's
	 * intrinsic size, and the first bounds use it. _animationAlpha must exist before the 2-second
	 * timer is posted because the runnable uses it, so a bar never shown fades after two seconds.
	 */
	public synchronized void init(Context c, boolean isVertical) {
		// Create the new Handler
		_handler = SafeHandler.getInstance().createHandler();

		_isAlwaysVisible = false;

		_context = c;

		if(isVertical)
			_currentRessourceId = _verticalRessourceID;
		
		_isVertical = isVertical;

		_currentDrawable = c.getResources().getDrawable(_currentRessourceId);
		_minWidth = Math.max(Pixels.convertDipsToPixels(70), _currentDrawable.getIntrinsicWidth());
		_minHeight = Math.max(Pixels.convertDipsToPixels(70), _currentDrawable.getIntrinsicHeight());

		if (_currentDrawable != null) {
			_width = _minWidth;
			_height = _minHeight;
			_currentBounds = new Rect(0, 0, _width, _height);
		}

		_timerRunnable = new Runnable() {

			@Override
			public void run() {
				// Fades only from full opacity and only if no fade is running, so a hidden bar or
				// one already fading is left alone.
				if (!_animationAlpha.isAnimationRunning() && _currentAlpha == 1.f)
					_animationAlpha.startAnimation();
			}
		};

		_animationAlpha = new AnimationMultiple(1.f, 0.f, 350);
		_animationAlpha.setAnimationEasing(Easing.LINEAR);
		_animationAlpha.addAnimationMultipleListener(this);

		// Lets hide the scrollbar after 2 seconds
		_handler.postDelayed(_timerRunnable, 2000);
	}
	
	/**
	 * Reloads the drawable but keeps the old sizes, so setSize or setPosition is needed to size it
	 * for the new orientation.
	 */
	public void setVertical(boolean isVertical){
		if(isVertical)
			_currentRessourceId = _verticalRessourceID;
		
		_currentDrawable =  _context.getResources().getDrawable(_currentRessourceId);
		_isVertical = isVertical;
	}
	
	public boolean isVertical(){
		return _isVertical;
	}

	/**
	 * Sets only the starting opacity; the timer posted in init still runs.
	 */
	public void shownAtStart(boolean show) {
		if(show)
			_currentAlpha = 1;
		else
			_currentAlpha = 0;
	}

	/**
	 * Either value stops any fade and shows the bar; with false, show reposts the 500 ms timer so
	 * fading resumes.
	 */
	public void setAlwaysVisible(boolean visible){
		_isAlwaysVisible = visible;
		_handler.removeCallbacks(_timerRunnable);
		_animationAlpha.stopAnimation();
		show();
	}

	public boolean isAlwaysVisible(){
		return _isAlwaysVisible;
	}

	public int getMaxRight() {
		return _maxRight;
	}

	public void setMaxRight(int maxRight) {
		this._maxRight = maxRight;
	}

	public int getMaxBottom() {
		return _maxBottom;
	}

	public void setMaxBottom(int maxBottom) {
		this._maxBottom = maxBottom;
	}

	public void setCurrentValue(float percent) {
		setCurrentValue(percent, true);
	}

	public void setCurrentValue(float percent, boolean show) {
		_currentValue = percent;

		// Display the scrollbar when listview scroll, then hide it with the timer again.
		if(show)
			show();
	}

	/**
	 * first and end are the visible window's start and end as fractions of the content. With 0.25
	 * and 0.75 and _maxBottom 400, a vertical thumb is 200 pixels tall and _currentValue is 0.25 /
	 * 0.5 = 0.5; a window covering everything gives 0.
	 */
	public void setPosition(float first, float end) {
		if (_isVertical){
			_height = (int) (((end - first)*_maxBottom) + 0.5f);
			_width = _currentDrawable.getIntrinsicWidth();
		}
		else {
			_width = (int) (((end - first)*_maxRight) + 0.5f);
			_height = _currentDrawable.getIntrinsicHeight();
		}
		// the travel fraction between the thumb's first and last centre
		_currentValue = end - first < 1 ? first / (1 - (end - first)) : 0;

		// Display the scrollbar when listview scroll, then hide it with the timer again.
		// Only when the content is larger than the view, to avoid the scrollbar flashing.
		if (end < 1 || first > 0)
			show();
	}

	/**
	 * Removing the pending timer before reposting means continuous scrolling keeps pushing the
	 * fade 500 ms past the last call.
	 */
	private void show() {
		_handler.removeCallbacks(_timerRunnable);
		if (!_isAlwaysVisible) {
			_handler.postDelayed(_timerRunnable, 500);
		}
		_currentAlpha = 1.f;

		invalidateSelf();
	}

	public void hide(){
		_handler.removeCallbacks(_timerRunnable);
		_currentAlpha = 0.f;

		invalidateSelf();
	}

	/**
	 * Sizes below the minimum are raised to it, and the bar shows only if the result is smaller
	 * than the area. Vertical example: _minHeight 140 and size 100 give _height 140, shown if
	 * _maxBottom exceeds 140.
	 */
	public void setSize(int size) {
		_requestedSize = size;

		if (_isVertical){
			_height = Math.max(size, _minHeight);
			_width = _currentDrawable.getIntrinsicWidth();
			
			if(_height < _maxBottom)
				show();

		}
		else {
			_width = Math.max(size, _minWidth);
			_height = _currentDrawable.getIntrinsicHeight();
			
			if(_width < _maxRight)
				show();
		}
	}

	public int getMinWidth() {
		return _minWidth;
	}

	public void setMinWidth(int minWidth) {
		this._minWidth = minWidth;
	}

	public int getMinHeight() {
		return _minHeight;
	}

	public void setMinHeight(int minHeight) {
		this._minHeight = minHeight;
	}


	public int getDrawStyle() {
		return _drawStyle;
	}

	public void setDrawStyle(int state) {
		_drawStyle = state;
	}

	public int getSize() {
		return _isVertical ? _height : _width;
	}

	public int getRequestedSize() {
		return _requestedSize;
	}

	/**
	 * True once a nonzero size has been requested through setSize and the drawable exists.
	 */
	public boolean isSizeReady() {
		if (_currentDrawable == null) {
			if (Debug.LOGENABLED)
				Log.e("ScrollBars", "check the drawable before checking size !!   its null...");

			return false;
		}

		return _requestedSize != 0;
	}

	/**
	 * The rectangle is recomputed on every draw, so changes to value, size or edges need only an
	 * invalidate.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (_currentDrawable != null) {

			computePosition(_currentBounds);

			_currentDrawable.setBounds(_currentBounds);
			_currentDrawable.setAlpha((int) (255 * _currentAlpha));

			if (_currentAlpha != 0.f) {
				if (switchColorFiler())
					_currentDrawable.draw(canvas);
			}
		}

	}

	/**
	 * Applies the filter for the current style and reports whether to paint; DRAW_STYLE_DEFAULT
	 * and unknown values clear the filter, and SRC_ATOP tints the drawable's own pixels one colour
	 * while keeping its shape.
	 */
	private boolean switchColorFiler(){
		boolean shouldBeDraw = true;
		switch (_drawStyle) {
		case DRAW_STYLE_NONE:{
			shouldBeDraw = false;
		}
		break;

		case DRAW_STYLE_WHITE:{
			_currentDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}
		break;

		case DRAW_STYLE_BLACK:{
			_currentDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);

		}
		break;
		default:{
			_currentDrawable.setColorFilter(null);
		}
		break;
		}
		
		return shouldBeDraw;
	}

	private void computePosition(Rect bounds) {
		if (_isVertical)
			computeVerticalPosition(bounds);
		else
			computeHorizontalPosition(bounds);
	}

	/**
	 * The centre travels from half the width to the usable right edge minus half the width, so the
	 * ends sit flush at values 0 and 1. Example: _width 100, _maxRight 500, no room reserved,
	 * value 0.5 gives start 50, end 450, centre 250, bounds 200 to 300. Widening to the minimum
	 * and shifting back inside follow, with the left-edge check last so it wins when the thumb is
	 * wider than the area.
	 */
	private void computeHorizontalPosition(Rect bounds) {
		int marginRight = _leaveRoomForVerticalBar ? _height : 0;

		int start = (int) ((_width / 2.f) + 0.5f);
		int end = (int) ((_maxRight - marginRight) - (_width / 2.f) + 0.5f);

		int value = start + (int) (((end - start) * _currentValue) + 0.5f);

		int left = (int) (value - (_width / 2.f) + 0.5f);
		int top = _maxBottom - _height;

		int right = (int) (value + (_width / 2.f) + 0.5f);
		int bottom = _maxBottom;

		int widthCurrent = (right - left);
		if (widthCurrent < _minWidth) {
			// Integer halving: a 5-pixel shortfall adds 2 on each side, leaving the thumb one
			// pixel under the minimum.
			right += (_minWidth - widthCurrent) / 2;
			left -= (_minWidth - widthCurrent) / 2;
		}

		if (right > _maxRight) {
			int delta = right - _maxRight;
			right -= delta;
			left -= delta;
		}

		if (left < 0) {
			int delta = left;
			right -= delta;
			left -= delta;
		}

		bounds.set(left, top, right, bottom);
	}

	/**
	 * Same scheme as the horizontal case, but travel always ends _width pixels above _maxBottom,
	 * leaving the corner for a horizontal bar, and the thumb sits against the right edge.
	 */
	private void computeVerticalPosition(Rect bounds) {
		int start = (int) ((_height / 2.f) + 0.5f);
		int end = (int) ((_maxBottom - _width) - (_height / 2.f) + 0.5f);

		int value = start + (int) (((end - start) * _currentValue) + 0.5f);

		int left = _maxRight - _width;
		int top = (int) (value - (_height / 2.f) + 0.5f);

		int right = _maxRight;
		int bottom = (int) (value + (_height / 2.f) + 0.5f);

		int heightCurrent = (bottom - top);
		if (heightCurrent < _minHeight) {
			bottom += (_minHeight - heightCurrent) / 2;
			top -= (_minHeight - heightCurrent) / 2;
		}

		if (bottom > _maxBottom) {
			int delta = bottom - _maxBottom;
			bottom -= delta;
			top -= delta;
		}

		if (top < 0) {
			int delta = top;
			bottom -= delta;
			top -= delta;
		}

		bounds.set(left, top, right, bottom);
	}


	/**
	 * Returns 0, PixelFormat.UNKNOWN, when there is no drawable.
	 */
	@Override
	public int getOpacity() {
		int opacity = 0;
		if (_currentDrawable != null) {
			opacity = _currentDrawable.getOpacity();
		}
		return opacity;
	}

	/**
	 * draw resets the drawable's alpha from _currentAlpha on the next frame, so a value set here
	 * does not last.
	 */
	@Override
	public void setAlpha(int alpha) {
		if (_currentDrawable != null)
			_currentDrawable.setAlpha(alpha);
	}

	/**
	 * switchColorFiler replaces this filter on the next painted frame.
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		if (_currentDrawable != null)
			_currentDrawable.setColorFilter(cf);
	}

	@Override
	public int getIntrinsicWidth() {
		return _currentDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return _currentDrawable.getIntrinsicHeight();
	}

	/**
	 * Same effect as setDrawStyle.
	 */
	public void setStyle(int style) {
		_drawStyle = style;
	}

	public boolean leaveRoomForVerticalBar() {
		return _leaveRoomForVerticalBar;
	}

	public void setLeaveRoomForVerticalBar(boolean leaveRoomForVerticalScrollBar) {
		this._leaveRoomForVerticalBar = leaveRoomForVerticalScrollBar;
	}

	/**
	 * Every fade begins at full opacity, whatever the alpha was before.
	 */
	@Override
	public void onAnimationMultipleStarted(Object sender) {
		_currentAlpha = 1;
	}

	@Override
	public void onAnimationMultipleChanged(Object sender, float[] values) {
		// values[0] is the single animated channel running from 1 to 0 over 350 ms.
		_currentAlpha = values[0];
		invalidateSelf();

	}

	@Override
	public void onAnimationMultipleEnded(Object sender) {
		// Forces exactly 0 at the end so draw skips painting.
		_currentAlpha = 0;
		invalidateSelf();

	}

	/**
	 * Nothing is reset here; setAlwaysVisible follows its stopAnimation call with show, which
	 * restores full opacity.
	 */
	@Override
	public void onAnimationMultipleStopped(Object sender) {

	}
}
