package com.ralvavan.dp.connection.listener;

/**
 * Listener told when the application runs without a valid licence (demo mode).
 */
public interface DemoListener {

    /**
     * Called each time the demo reminder must be shown.
     */
    void onDemoEnabled();
}
