package com.ralvavan.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.easing.Easing;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Animates values from their start to their end over a duration, with an easing curve, and
 * reports every step to its listeners (on the main thread).
 */
public class AnimationMultiple {

    /**
     * Follows an animation.
     */
    public interface AnimationMultipleListener {

        /**
         * @param sender the animation
         */
        void onAnimationMultipleStarted(Object sender);

        /**
         * @param sender the animation
         * @param values the current values, in the order they were given
         */
        void onAnimationMultipleChanged(Object sender, float[] values);

        /**
         * The animation reached its end values.
         *
         * @param sender the animation
         */
        void onAnimationMultipleEnded(Object sender);

        /**
         * The animation was stopped before its end.
         *
         * @param sender the animation
         */
        void onAnimationMultipleStopped(Object sender);
    }

    private final float[] _from;
    private final float[] _to;
    private final int _duration;
    private Easing _easing = Easing.LINEAR;
    private final CopyOnWriteArrayList<AnimationMultipleListener> _listeners = new CopyOnWriteArrayList<AnimationMultipleListener>();
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private ValueAnimator _animator;
    private boolean _running;

    /**
     * Animates one value.
     *
     * @param from the start value
     * @param to the end value
     * @param durationMs the duration in milliseconds
     */
    public AnimationMultiple(float from, float to, int durationMs) {
        _from = new float[]{from};
        _to = new float[]{to};
        _duration = durationMs;
    }

    /**
     * @param easing the easing curve (linear by default)
     */
    public void setAnimationEasing(Easing easing) {
        _easing = easing != null ? easing : Easing.LINEAR;
    }

    /**
     * @param listener follows the animation
     */
    public void addAnimationMultipleListener(AnimationMultipleListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    /**
     * @return true between the start and the end (or stop) of the animation
     */
    public boolean isAnimationRunning() {
        return _running;
    }

    /**
     * Starts the animation from the start values (on the main thread).
     */
    public void startAnimation() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (_animator != null) {
                    _animator.removeAllListeners();
                    _animator.removeAllUpdateListeners();
                    _animator.cancel();
                }
                final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(_duration);
                animator.setInterpolator(new TimeInterpolator() {
                    @Override
                    public float getInterpolation(float input) {
                        return _easing.ease(input);
                    }
                });
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float fraction = (Float) animation.getAnimatedValue();
                        float[] values = new float[_from.length];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = _from[i] + (_to[i] - _from[i]) * fraction;
                        }
                        for (AnimationMultipleListener listener : _listeners) {
                            listener.onAnimationMultipleChanged(AnimationMultiple.this, values);
                        }
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (_animator == animator) {
                            _running = false;
                            _animator = null;
                            for (AnimationMultipleListener listener : _listeners) {
                                listener.onAnimationMultipleEnded(AnimationMultiple.this);
                            }
                        }
                    }
                });
                _animator = animator;
                _running = true;
                for (AnimationMultipleListener listener : _listeners) {
                    listener.onAnimationMultipleStarted(AnimationMultiple.this);
                }
                animator.start();
            }
        });
    }

    /**
     * Stops the animation where it is, if it runs (on the main thread).
     */
    public void stopAnimation() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ValueAnimator animator = _animator;
                if (animator != null) {
                    _animator = null;
                    _running = false;
                    animator.removeAllListeners();
                    animator.removeAllUpdateListeners();
                    animator.cancel();
                    for (AnimationMultipleListener listener : _listeners) {
                        listener.onAnimationMultipleStopped(AnimationMultiple.this);
                    }
                }
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            _handler.post(runnable);
        }
    }
}
