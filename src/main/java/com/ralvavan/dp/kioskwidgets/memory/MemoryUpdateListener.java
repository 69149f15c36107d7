package com.ralvavan.dp.kioskwidgets.memory;

/**
 * Told by the {@link MemoryController} when the issues stored on the device changed.
 */
public interface MemoryUpdateListener {

    /**
     * The stored issues changed; cached issues should be synchronised with them.
     */
    void onMemoryUpdateIssue();
}
