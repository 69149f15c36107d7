/*
 * Runs subscription queries through an injected subscription service, and runs purchases through
 * the KioskKit controller fetched in initialize. The SKU-based subscribe first looks up the
 * product and takes its first title ID. It then hands off to the product-based subscribe. That
 * method resolves the Title, either from the controller's loaded titles or by a request, before
 * starting the purchase, and reports each outcome to the listener as a PurchaseCallbackType. The
 * constructor sets neither collaborator, so setSubscriptionService must run before the query,
 * SKU-subscribe and invalidateCaches calls, and initialize must run before subscribe,
 * isDeviceLinked or getAppStoreName.
 */
package com.ralvavan.dp.kioskwidgets.manager.subscription;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;
import com.ralvavan.dp.kioskkit.service.subscription.listener.TitleForSubscriptionListener;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;

import java.util.List;

/**
 * Implementation of {@link SubscriptionManagerInterface}
 */
public class SubscriptionManagerImpl implements SubscriptionManagerInterface {

    private static final String SUBSCRIPTION_KEY = "subs";

    protected Context _context;

    /**
     * Set only through setSubscriptionService; the query methods and invalidateCaches delegate to
     * it with no null check.
     */
    private SubscriptionServiceInterface _subscriptionService;
    /**
     * Assigned only in initialize, so it stays null for an instance that was only constructed.
     */
    private KioskKitController _kkController;

    public SubscriptionManagerImpl(Context context){
        _context = context;
    }

    @Override
    public void initialize(Context context){
        _context = context;
        // The context is stored first because getInstance is given the field, not the parameter.
        _kkController = KioskKitController.getInstance(_context);
    }

    public void setSubscriptionService(SubscriptionServiceInterface subscriptionService){
        _subscriptionService = subscriptionService;
    }

    @Override
    public void retrieveSubscriptionsByTitleID(@NonNull String titleID, boolean onlySubsFamilies, int inputFlags, @NonNull CallbackByIDs<Product> cb) {
        // Arguments pass through unchanged; the service delivers results, missing IDs and errors
        // to cb.
        _subscriptionService.retrieveSubscriptionsByTitleID(titleID,onlySubsFamilies,inputFlags,cb);
    }

    @Override
    public void retrieveUserSubscriptionsByTitleID(@NonNull String titleID, int inputFlags, @NonNull CallbackByIDs<Product> cb) {
        _subscriptionService.retrieveUserSubscriptionsByTitleID(titleID,inputFlags,cb);
    }

    @Override
    public void retrieveAllUserSubscriptions(int inputFlags, @NonNull CallbackByIDs<Product> cb) {
        _subscriptionService.retrieveAllUserSubscriptions(inputFlags,cb);
    }

    @Override
    public void retrieveSubscriptionBySku(@NonNull String sku, int inputFlags, @NonNull CallbackByIDs<Product> cb) {
        _subscriptionService.retrieveSubscriptionBySku(sku,inputFlags,cb);
    }

    @Override
    public void retrieveSubscriptionsBySku(@NonNull List<String> skuList, int inputFlags, @NonNull CallbackByIDs<Product> cb) {
        _subscriptionService.retrieveSubscriptionsBySku(skuList,inputFlags,cb);
    }

    @Override
    public void subscribe(@NonNull final Product product, @NonNull final String titleID, @NonNull final SubscriptionListener callback){

        // The purchase waits for the title lookup because subscribeForProduct receives the
        // resolved title's getId() rather than the caller's titleID string.
        checkAndRequestTitleByID(titleID, new TitleForSubscriptionListener() {
            @Override
            public void callback(Title titleAssociated, ConnectionError titleRequestError) {

                // Check if we were able to retrieve title before to launch purchase
                if(titleRequestError.getType() == ConnectionError.ConnectionErrorType.NoError){

                    // A NoError result with a null title is reported as NO_TITLE with a null
                    // product, echoing the requested titleID.
                    if(titleAssociated != null) {
                        // Treat response to the initial calling object...
                        _kkController.subscribeForProduct(product,titleAssociated.getId(), new KioskKitPurchaseListener() {
                            @Override
                            public void onPurchaseFailed(String requestId, ConnectionError subsError, boolean errorMessageAlreadyShown) {

                                // Maps the purchase error type to a listener outcome:
                                // NoConnectionError gives CONNECTIVITY_ERROR,
                                // SubscriptionAlreadyBoughtError gives ALREADY_BOUGHT,
                                // UserCancelNoError gives USER_CANCEL, and every other type falls
                                // through to ERROR.
                                PurchaseCallbackType type;
                                if (subsError.getType() == ConnectionError.ConnectionErrorType.NoConnectionError) {
                                    type = PurchaseCallbackType.CONNECTIVITY_ERROR;
                                } else if (subsError.getType() == ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError) {
                                    type = PurchaseCallbackType.ALREADY_BOUGHT;
                                } else if (subsError.getType() == ConnectionError.ConnectionErrorType.UserCancelNoError) {
                                    type = PurchaseCallbackType.USER_CANCEL;
                                } else {
                                    type = PurchaseCallbackType.ERROR;
                                }
                                callback.callback(product, titleAssociated.getId(), type);
                            }

                            @Override
                            public void onPurchaseCompleted(String requestId, String productIdentifiant) {
                                // Success reports the product and the resolved title ID; requestId
                                // and productIdentifiant are not forwarded.
                                callback.callback(product, titleAssociated.getId(), PurchaseCallbackType.SUCCESS);
                            }
                        });
                    }
                    else {
                        callback.callback(null, titleID, PurchaseCallbackType.NO_TITLE);
                    }
                }
                else {
                    // Any title-request error collapses to ERROR with a null product, so the
                    // listener gets no detail of the underlying ConnectionError.
                    callback.callback(null, titleID, PurchaseCallbackType.ERROR);
                }
            }
        });

    }

    @Override
    public void subscribe(@NonNull final String skuSubscription, final SubscriptionListener callback) {
        _subscriptionService.retrieveSubscriptionBySku(skuSubscription, 2, new CallbackByIDs<Product>() {
            @Override
            public void callback(@Nullable List<Product> result, int outputFlags, @NonNull List<String> idsNotRetrieved, @NonNull ConnectionError error) {

                if(result != null && !result.isEmpty()) {

                    // Only the first returned product is used; any further results are ignored.
                    final Product productForSUbscription = result.get(0);
                    // Stays null when the product lists no title IDs; otherwise the first entry is
                    // used, so title IDs [A, B] give A.
                    String titleForSubscription = null;

                    if(productForSUbscription.getTitleIDs() != null && !productForSUbscription.getTitleIDs().isEmpty())
                        titleForSubscription = productForSUbscription.getTitleIDs().get(0);

                    subscribe(productForSUbscription, titleForSubscription, callback);
                }
                else{
                    // A null or empty result reports NO_PRODUCT with both product and title null;
                    // error and idsNotRetrieved are not inspected.
                    callback.callback(null, null, PurchaseCallbackType.NO_PRODUCT);
                }
            }
        });
    }

    @Override
    public void invalidateCaches() {
        _subscriptionService.invalidateCaches();
    }

    @Override
    public boolean isDeviceLinked(){
        return _kkController.isLinked();
    }

    @Override
    public String getAppStoreName(){
        // TODO Pick up the right app store generic name depending of the app's target market
        return _kkController.getInAppStoreDisplayName();
    }

    /**
     * Private utilitary - Retrieve a Title object if it has not been loaded yet
     *
     * @param idTitle               Link to the title retrieved by the purchase
     * @param forSubscriptionListener Callback to trigger when the title has been retrieved
     */
    private void checkAndRequestTitleByID(@NonNull final String idTitle, final TitleForSubscriptionListener forSubscriptionListener) {

        // A title the controller already holds is used directly and no request is made; only a
        // miss triggers requestTitleByBundleId with the same ID.
        Title title = _kkController.getTitleWithId(idTitle);

        if (title == null) {
            _kkController.requestTitleByBundleId(idTitle, new KioskKitTitleListener() {
                // Only onTitleUpdated forwards to the listener, so the subscription flow continues
                // only when the controller answers through the single-title callback.
                @Override
                public void onTitlesUpdated(List<Title> titles, ConnectionError titleError) {}

                @Override
                public void onTitleUpdated(Title titleInfo, ConnectionError titleError) {
                    forSubscriptionListener.callback(titleInfo,titleError);
                }
            });
        } else {
            // A locally found title is passed on with ConnectionError.NO_ERROR, and subscribe then
            // checks that value's type before purchasing.
            forSubscriptionListener.callback(title,ConnectionError.NO_ERROR);
        }
    }

}
