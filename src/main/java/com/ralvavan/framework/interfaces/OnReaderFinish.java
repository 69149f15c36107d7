package com.ralvavan.framework.interfaces;

import android.content.Intent;

/**
 * Told, through the DispatchListenersManager, that the reader finished.
 */
public interface OnReaderFinish {

    /**
     * @param resultIntent the result intent of the reader, with its extras
     */
    void onReaderFinish(Intent resultIntent);
}
