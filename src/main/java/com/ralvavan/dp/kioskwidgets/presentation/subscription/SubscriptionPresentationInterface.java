package com.ralvavan.dp.kioskwidgets.presentation.subscription;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.presentation.consumer.EntityConsumer;

/**
 * Subscription facade shared with KioskWidgets. The managers must be injected before subscribing.
 */
public interface SubscriptionPresentationInterface {

    /**************
     * CALLBACKS  *
     *************/

    /**
     * Consumers that listen to this class to know when a subscription has occured need to implement this
     */
    interface SubscriptionConsumer extends EntityConsumer{
        /**
         * Called when the subscription class has successcully subscribed for a title when the customer is back
         * to the title
         */
        void onNotifySubscriptionOccurred();
    }

    /**
     * Callback interface for callers which need to listen to this manager
     */
    interface SubscriptionPresentationListener {
        /**
         * Called when a subscription attempt has finished.
         *
         * @param subscription {@link Product} of the subscription, can be null.
         */
        void onSubscribe(@Nullable Product subscription, @Nullable String titleID, @NonNull PurchaseCallbackType purchaseCallbackType);
    }

    /**
     * Used to inject Issue Manager
     */
    void setIssueManager(IssueManagerInterface issueManagerInterface);

    /**
     * Used to inject Title Manager
     */
    void setTitleManager(TitleManagerInterface titleManagerInterface);

    /**
     * Used to inject Subscription Manager
     */
    void setSubscriptionManager(SubscriptionManagerInterface subscriptionManagerInterface);

    /**
     * Used to call a subscription
     * @param subscription {@link Product} to subscribe to
     * @param titleID Identifier of the title
     * @param listener Used to be called back when subscription is done
     */
    void subscribe(Product subscription, String titleID, SubscriptionPresentationListener listener);

    /**
     * Used to call a subscription
     * @param subscriptionSku Sku of the subscription
     * @param listener Used to be called back when subscription is done
     */
    void subscribe(String subscriptionSku, SubscriptionPresentationListener listener);

    /**
     * Used to add a listener to this presentation.
     * @param listener that wants to be notified
     */
    void addListener(SubscriptionPresentationListener listener);

    /**
     * Used to remove a listener to this presentation
     * @param listener that doesn't want to be notified anymore
     */
    void removeListener(SubscriptionPresentationListener listener);

    /**
     * Used to register a consumer that will be notified from the last callback of the previous subscription.
     * It will be notified once when the customer is back to a title.
     * @param listener that should be notified
     */
    void beNotifiedFromPreviousSubscription(SubscriptionConsumer listener);
}
