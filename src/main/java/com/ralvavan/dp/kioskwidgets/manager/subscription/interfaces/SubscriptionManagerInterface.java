package com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;

import java.util.List;

/**
 * Entry point of Subcription widgets, used to communication with the Subcription data (subscriptions, featured titles, purchases).
 * 
 * {@link SubscriptionManagerInterface} is not a Singleton but should be used like that to avoid reinitialization of caches everywhere. 
 * 
 */
public interface SubscriptionManagerInterface {

    /**
     * Method to call beginning of the app instance to initialize the manager
     */
    void initialize(Context context);

    /**
     * Method used to initialize the interface used to retrieve datas
     */
    void setSubscriptionService(SubscriptionServiceInterface subscriptionService);

    /**
     * Fetch {@link Product} of a {@link Title}'s family, either directly associated with the title OR with its parents
     */
    void retrieveSubscriptionsByTitleID(@NonNull String titleID, boolean onlySubsFamilies, int inputFlags, @NonNull CallbackByIDs<Product> cb);

    /**
     * Fetch {@link Product} (of type Product#TYPE_SUBSCRIPTION) within purchased objects attached directly OR to the parent's {@link Title} families
     */
    void retrieveUserSubscriptionsByTitleID(@NonNull String titleID, int inputFlags, @NonNull CallbackByIDs<Product> cb);

    /**
     * Fetch {@link Product} (of type Product#TYPE_SUBSCRIPTION & of type Product#TYPE_INAPPSUBSCRIPTION) within purchased objects
     */
    void retrieveAllUserSubscriptions(int inputFlags, @NonNull CallbackByIDs<Product> cb);

    /**
     * Fetch {@link Product} from Sku
     */
    void retrieveSubscriptionBySku(@NonNull String idProduct, int inputFlags, @NonNull CallbackByIDs<Product> cb);

    /**
     * Fetch Product's List from Sku List
     */
    void retrieveSubscriptionsBySku(@NonNull List<String> idSkuProduct, int inputFlags, @NonNull CallbackByIDs<Product> cb);

    /**
     * Directly create a subscription for a given product
     *
     * @param product             A subscription Product
     * @param subscriptionListener listener for subscription response
     */
    void subscribe(@NonNull final Product product, @NonNull final String titleID, @NonNull final SubscriptionListener subscriptionListener);

    /**
     * Directly create a subscription for a given product from its SKU
     *
     * @param idProduct             Product SKU
     * @param subscriptionListener listener for subscription response
     */
    void subscribe(@NonNull final String idProduct, final SubscriptionListener subscriptionListener);

    /**
     * This method request Kiosk Kit and the server to invalidate all caches (no error cache) and fetch new data again.
     */
    void invalidateCaches();

    /**
     * Utils method to be able to know if the device is correcly linked on the server to be authorized to consume/retrieve purchases.
     * @return True if the device is linked, false either.
     */
    boolean isDeviceLinked();

    /**
     * @return
     * A string to name the selected in-app store.
     */
    String getAppStoreName();
}
