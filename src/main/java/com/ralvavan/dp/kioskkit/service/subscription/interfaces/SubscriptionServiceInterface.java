package com.ralvavan.dp.kioskkit.service.subscription.interfaces;

import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.model.Product;

import java.util.List;

/**
 * Interface describing methods to manage subscriptions for titles.
 */
public interface SubscriptionServiceInterface {

    /**
     * Retrieves all user subscriptions.
     *
     * @param timeout  Timeout duration in seconds
     * @param callback Callback which will be executed in case of success or error
     */
    void retrieveAllUserSubscriptions(int timeout, CallbackByIDs<Product> callback);

    /**
     * Retrieves all subscriptions for the given {@code titleID}.
     *
     * @param titleID               Title identifier
     * @param includeExpiredDates   If {@code true}, the call also returns subscriptions with expired dates
     * @param timeout               Timeout duration in seconds
     * @param callback              Callback which will be executed in case of success or error
     */
    void retrieveSubscriptionsByTitleID(String titleID, boolean includeExpiredDates, int timeout, CallbackByIDs<Product> callback);

    /**
     * Retrieves all user subscriptions for the given {@code titleID}.
     *
     * @param titleID  Title identifier
     * @param timeout  Timeout duration in seconds
     * @param callback Callback which will be executed in case of success or error
     */
    void retrieveUserSubscriptionsByTitleID(String titleID, int timeout, CallbackByIDs<Product> callback);

    /**
     * Retrieves a Subscription with its SKU.
     *
     * @param sku      SKU of the Subscription to retrieve
     * @param timeout  Timeout duration in seconds
     * @param callback Callback which will be executed in case of success or error
     */
    void retrieveSubscriptionBySku(String sku, int timeout, CallbackByIDs<Product> callback);

    /**
     * Retrieves a list of subscription given their SKUs.
     *
     * @param skus     SKUs of the Subscriptions to retrieve
     * @param timeout  Timeout duration in seconds
     * @param callback Callback which will be executed in case of success or error
     */
    void retrieveSubscriptionsBySku(List<String> skus, int timeout, CallbackByIDs<Product> callback);

    /**
     * Invalidate cache.
     */
    void invalidateCaches();
}
