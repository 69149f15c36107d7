package com.ralvavan.easing;

/**
 * Easing curves: each maps the elapsed fraction of an animation (0 to 1) to the fraction of the
 * change applied.
 */
public enum Easing {

    /**
     * Constant speed.
     */
    LINEAR {
        @Override
        public float ease(float fraction) {
            return fraction;
        }
    };

    /**
     * @param fraction the elapsed fraction of the animation, from 0 to 1
     * @return the fraction of the change to apply
     */
    public abstract float ease(float fraction);
}
