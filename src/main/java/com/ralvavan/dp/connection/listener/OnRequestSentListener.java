package com.ralvavan.dp.connection.listener;

/**
 * Listener for the requests sent by ConnectionHelper.
 */
public interface OnRequestSentListener {
}
