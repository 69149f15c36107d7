package com.ralvavan.dp.kioskkit.service.subscription.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;

/**
 * Receives the title a subscription belongs to.
 */
public interface TitleForSubscriptionListener {

    /**
     * Called with the title, or null on error.
     */
    void callback(Title title, ConnectionError error);
}
