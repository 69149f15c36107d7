package com.ralvavan.dp.reader.engine.navigation;

import android.graphics.Point;

/**
 * Asked through the {@link com.ralvavan.events.DispatchListenersManager} to show the reflow
 * article reader.
 */
public interface OnGoToReflowListener
{
    /**
     * @param clickPosition where the user asked for it, on screen
     * @param showAnimation whether the reflow view comes in with an animation
     */
    void goToReflow(Point clickPosition, boolean showAnimation);
}
