/*
 * Runs subscription purchases through the injected subscription manager and tells interested
 * parties about each result. When a purchase callback reports success, the caches of all three
 * injected managers are cleared, and so is the record of notified consumers. After that, the
 * caller's own listener and then every registered listener receive the result. A consumer can
 * later ask, through beNotifiedFromPreviousSubscription, to hear once that a subscription
 * happened. All three setters must run before subscribe, because subscribe and invalidateCaches
 * use the managers without null checks.
 */
package com.ralvavan.dp.kioskwidgets.presentation.subscription;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of the {@link SubscriptionPresentationInterface}.
 * <br />
 * Used to share the subscription logic with KioskWidgets.
 */
public class SubscriptionPresentationImpl implements SubscriptionPresentationInterface {

    private SubscriptionManagerInterface _subscriptionManager;
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;

    private CopyOnWriteArrayList<SubscriptionPresentationListener> _presentationListeners = new CopyOnWriteArrayList<>();
    /**
     * Unique IDs of the consumers already told about the latest purchase callback. Clearing it on
     * success lets each consumer be told again.
     */
    private CopyOnWriteArrayList<String> _consumers = new CopyOnWriteArrayList<>();
    /**
     * Becomes true after the first purchase callback of any outcome and is never reset here.
     */
    private boolean _canNotifyConsumers = false;

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        // Only the first non-null manager is kept. A later call only prints a stack trace and
        // keeps the existing manager. Passing null leaves the field empty, so a later call can
        // still set it.
        if(_issueManager == null){
            _issueManager = issueManager;
        }
        else{
            new RuntimeException("KioskKit Issue Manager " + _issueManager.getClass() + " has already been set." +
                    " Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        if(_titleManager == null){
            _titleManager = titleManager;
        }
        else{
            new RuntimeException("KioskKit Title Manager " + _titleManager.getClass() + " has already been set." +
                    " Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager) {
        if(_subscriptionManager == null){
            _subscriptionManager = subscriptionManager;
        }
        else{
            new RuntimeException("KioskKit Subscription Manager " + _subscriptionManager.getClass() + " has already been set." +
                    " Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void subscribe(Product subscription, String titleID, final SubscriptionPresentationListener listener) {
        _subscriptionManager.subscribe(subscription, titleID, new SubscriptionListener() {
            @Override
            public void callback(@Nullable Product subscription, @Nullable String titleID,
                                 @NonNull PurchaseCallbackType purchaseCallbackType) {

                // Only a successful purchase clears caches and consumer IDs. Other callback types
                // still set the flag and notify all listeners.
                if(PurchaseCallbackType.SUCCESS.equals(purchaseCallbackType))
                    invalidateCaches();

                // The flag is set before any listener runs. A consumer that calls
                // beNotifiedFromPreviousSubscription from inside onSubscribe therefore already
                // sees it as true.
                _canNotifyConsumers = true;

                // Trigger listener that was set to subscribe to a product
                listener.onSubscribe(subscription, titleID, purchaseCallbackType);
                // Trigger listeners that listen to this presentation class to know when a subscription has occurred
                notifyListeners(subscription, titleID, purchaseCallbackType);
            }
        });
    }

    @Override
    public void subscribe(String subscriptionSku, final SubscriptionPresentationListener listener) {
        _subscriptionManager.subscribe(subscriptionSku, new SubscriptionListener() {
            @Override
            public void callback(@Nullable Product subscription, @Nullable String titleID,
                                 @NonNull PurchaseCallbackType purchaseCallbackType) {

                if(PurchaseCallbackType.SUCCESS.equals(purchaseCallbackType))
                    invalidateCaches();

                _canNotifyConsumers = true;

                // Trigger listener that was set to subscribe to a product
                listener.onSubscribe(subscription, titleID, purchaseCallbackType);
                // Trigger listeners that listen to this presentation class to know when a subscription has occurred
                notifyListeners(subscription, titleID, purchaseCallbackType);
            }
        });
    }

    /**
     * Clears all consumer IDs, so each consumer becomes eligible for one new notification after
     * this success.
     */
    private void invalidateCaches() {
        _subscriptionManager.invalidateCaches();
        _issueManager.invalidateCaches();
        _titleManager.invalidateCaches();
        _consumers.clear();
    }

    private void notifyListeners(@Nullable Product subscription, @Nullable String titleID,
                                 @NonNull PurchaseCallbackType purchaseCallbackType) {
        // Iteration runs over a snapshot of the copy-on-write list, so listeners may add or remove
        // listeners from inside onSubscribe.
        for(SubscriptionPresentationListener obs : _presentationListeners){
            obs.onSubscribe(subscription, titleID, purchaseCallbackType);

            // A listener that is also a consumer has just been told through onSubscribe. Recording
            // its ID stops beNotifiedFromPreviousSubscription from telling it a second time until
            // the next success clears the IDs.
            if (obs instanceof SubscriptionConsumer)
                addConsumer((SubscriptionConsumer) obs);
        }
    }

    @Override
    public void addListener(SubscriptionPresentationListener listener) {
        if(!_presentationListeners.contains(listener)){
            _presentationListeners.add(listener);
        }
    }

    @Override
    public void removeListener(SubscriptionPresentationListener listener) {
        if(_presentationListeners != null){
            _presentationListeners.remove(listener);
        }
    }

    @Override
    public void beNotifiedFromPreviousSubscription(SubscriptionConsumer listener){

        // For example, after a success, consumer "A" asks: the flag is true and "A" is new, so it
        // is added and notified. A second request from "A" finds the ID already recorded and does
        // nothing.
        if(_canNotifyConsumers){
            if(addConsumer(listener)){
                listener.onNotifySubscriptionOccurred();
            }
        }
    }

    /**
     * Returns true only when the ID was not yet recorded. Consumers whose IDs are equal count as
     * one consumer.
     */
    private boolean addConsumer(SubscriptionConsumer listener) {
        boolean addedConsumer = false;

        String listenerID = listener.getUniqueConsumerID();

        if (!_consumers.contains(listenerID)) {
            _consumers.add(listenerID);
            addedConsumer = true;
        }

        return addedConsumer;
    }
}
