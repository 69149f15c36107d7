/*
 * Fetches subscription products for a title, for the current user on a title, for all of the
 * user's subscriptions, or by SKU, each through its own Scheduler. Every retrieve method builds a
 * task id from its name, its arguments and the user's crypted mail. It then defines a Job with
 * three parts: runDB reads products from the KioskKitController's local data and reports NO_ERROR,
 * runWS asks the controller for a web request and passes on the error it gets back, and notifyCB
 * hands the results to the caller's CallbackByIDs. schedule receives the task id, flags, job and
 * callback, and invalidateCaches clears all four schedulers together.
 */
package com.ralvavan.dp.kioskkit.service.subscription;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.product.ProductsBySku;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.subscription.interfaces.SubscriptionServiceInterface;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SubscriptionServiceImpl implements SubscriptionServiceInterface {

    /**
     * Each operation has its own scheduler, so task ids and cached results of different operations
     * are kept apart. A Job is created as an inner instance of the same scheduler it is later
     * passed to.
     */
    private Scheduler<CallbackByIDs<Product>, List<Product>> _retrieveSubscriptionByTitleID = new Scheduler<>();
    private Scheduler<CallbackByIDs<Product>, List<Product>> _retrieveUserSubscriptionByTitleID = new Scheduler<>();
    private Scheduler<CallbackByIDs<Product>, List<Product>> _retrieveSubscriptionsBySku = new Scheduler<>();
    private Scheduler<CallbackByIDs<Product>, List<Product>> _retrieveAllUserSubscriptions = new Scheduler<>();

    /**
     * Set once in the constructor and shared by every job, both for local reads and for web
     * requests.
     */
    private KioskKitController _kkController;

    public SubscriptionServiceImpl(Context context) {
        _kkController = KioskKitController.getInstance(context);
    }

    @Override
    public void retrieveSubscriptionsByTitleID(@NonNull final String titleID, final boolean familiesOnly, final int flags, @NonNull final CallbackByIDs<Product> callback) {

        // Because the crypted mail is part of the key, the same title requested under two accounts
        // gives two different task ids.
        final String taskId = getTaskId("retrieveSubscriptionsByTitleID", titleID, _kkController.getUserData().getCryptedMail());
        // The single title is wrapped in a one-element list because CallbackByIDs reports the ids
        // it answered as a List.
        final List<String> titleIDs = new ArrayList<>(1);
        titleIDs.add(titleID);

        // Job is an inner class of Scheduler, so it must be created through this scheduler
        // instance. requireNonNull throws a NullPointerException at once if the field is null.
        Scheduler<CallbackByIDs<Product>, List<Product>>.Job retrieveSubscriptionByTitleID = Objects.requireNonNull(_retrieveSubscriptionByTitleID).new Job(taskId, flags) {
            @Override
            public void runDB(int flags) {
                // familiesOnly chooses between product families and plain products for the title.
                // runWS makes the same choice again after the title refresh.
                List<Product> products;
                if (familiesOnly)
                    products = _kkController.getProductFamiliesFromTitle(titleID);
                else
                    products = _kkController.getProductsFromTitle(titleID);

                cacheAndNotify(products, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flags) {
                // The title update only triggers the read: afterwards the products are read back
                // from the controller by titleID, not taken from the Title object.
                _kkController.requestTitleByBundleId(titleID,
                        new KioskKitTitleListener() {
                            @Override
                            public void onTitleUpdated(Title title, ConnectionError error) {

                                List<Product> titleSubscriptions = new ArrayList<Product>();

                                // If no title comes back, the job still completes, caching and
                                // notifying an empty list together with the reported error.
                                if (title != null) {
                                    if (familiesOnly) {
                                        titleSubscriptions = _kkController.getProductFamiliesFromTitle(titleID);
                                    } else {
                                        titleSubscriptions = _kkController.getProductsFromTitle(titleID);
                                    }
                                }

                                // This uses runWS's own flags parameter, which shadows the
                                // method's flags and is captured as final by the listener.
                                cacheAndNotify(titleSubscriptions, flags, error);

                            }

                            @Override
                            public void onTitlesUpdated(List<Title> titles, ConnectionError error) {

                            }
                        });

            }

            @Override
            public void notifyCB(CallbackByIDs<Product> cb, List<Product> results, int flags, @NonNull ConnectionError error) {
                // Reports the one-element titleIDs list as the ids that were answered.
                cb.callback(results, flags, titleIDs, error);
            }
        };

        _retrieveSubscriptionByTitleID.schedule(taskId, flags, retrieveSubscriptionByTitleID, callback);

    }

    @Override
    public void retrieveUserSubscriptionsByTitleID(@NonNull final String titleID, final int flags, @NonNull final CallbackByIDs<Product> callback) {
        final String taskId = getTaskId("retrieveUserSubscriptionsByTitleID", titleID, _kkController.getUserData().getCryptedMail());
        final List<String> titleIDs = new ArrayList<>(1);
        titleIDs.add(titleID);

        Scheduler<CallbackByIDs<Product>, List<Product>>.Job retrieveUserSubscriptionsByTitleID = Objects.requireNonNull(_retrieveUserSubscriptionByTitleID).new Job(taskId, flags) {
            @Override
            public void runDB(int flags) {
                List<Product> userSubscriptionsForTitleID = _kkController.getUserProductsFromTitle(titleID);
                cacheAndNotify(userSubscriptionsForTitleID, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flags) {
                _kkController.requestUserSubscriptionsForTitleID(titleID, new TitleSubscriptionsListener() {
                    @Override
                    public void callback(String titleID, List<Product> subscriptions, ConnectionError error) {
                        // The web result and its error are forwarded as received; nothing is
                        // reread from local data as happens for the title lookup.
                        cacheAndNotify(subscriptions, flags, error);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackByIDs<Product> cb, List<Product> results, int flags, @NonNull ConnectionError error) {
                cb.callback(results, flags, titleIDs, error);
            }
        };

        _retrieveUserSubscriptionByTitleID.schedule(taskId, flags, retrieveUserSubscriptionsByTitleID, callback);
    }

    @Override
    public void retrieveAllUserSubscriptions(final int flags, CallbackByIDs<Product> callback) {
        // There is no argument besides the user, so each user has exactly one task id for this
        // operation.
        final String taskId = getTaskId("retrieveAllUserSubscriptions", _kkController.getUserData().getCryptedMail());

        Scheduler<CallbackByIDs<Product>, List<Product>>.Job retrieveAllUserSubscriptions = Objects.requireNonNull(_retrieveAllUserSubscriptions).new Job(taskId, flags) {
            @Override
            public void runDB(int flags) {
                List<Product> allUserSubscriptions = _kkController.getAllSubscribedProducts();
                cacheAndNotify(allUserSubscriptions, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flags) {
                _kkController.requestApplicationUserSubscriptions(new AllUserSubscriptionsListener() {
                    @Override
                    public void callback(List<Product> userSubscriptions, ConnectionError error) {
                        cacheAndNotify(userSubscriptions, flags, error);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackByIDs<Product> cb, List<Product> results, int flags, @NonNull ConnectionError error) {
                // No ids are involved, so a new empty list is passed as the ids argument.
                cb.callback(results, flags, new ArrayList<String>(), error);
            }
        };

        _retrieveAllUserSubscriptions.schedule(taskId, flags, retrieveAllUserSubscriptions, callback);

    }

    @Override
    public void retrieveSubscriptionBySku(String subscriptionID, int flags, CallbackByIDs<Product> callback) {
        // Wraps the SKU in a one-element list and delegates. A single-SKU call and a list call
        // with that same SKU therefore build the same task id on the same scheduler.
        final List<String> subscriptionIDs = new ArrayList<>(1);
        subscriptionIDs.add(subscriptionID);

        retrieveSubscriptionsBySku(subscriptionIDs, flags, callback);
    }

    @Override
    public void retrieveSubscriptionsBySku(final List<String> subscriptionSkuList, final int flags,
                                           CallbackByIDs<Product> callback) {

        // The whole SKU list enters getTaskId as one item, not one item per SKU.
        final String taskId = getTaskId("retrieveSubscriptionsBySku", subscriptionSkuList, _kkController.getUserData().getCryptedMail());

        Scheduler<CallbackByIDs<Product>, List<Product>>.Job retrieveSubscriptionsBySku = Objects.requireNonNull(_retrieveSubscriptionsBySku).new Job(taskId, flags) {
            @Override
            public void runDB(int flags) {
                List<Product> productsFromSkus = _kkController.getProductsFromSku(subscriptionSkuList);
                cacheAndNotify(productsFromSkus, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flags) {
                // Asks only for SUBSCRIPTION_PRODUCT products; from the reply, just the products
                // and the error are used.
                _kkController.requestProductsFromSku(subscriptionSkuList, ProductType.SUBSCRIPTION_PRODUCT, new ProductsBySku() {
                    @Override
                    public void callback(List<Product> products, boolean moreToLoad, ConnectionError error) {
                        cacheAndNotify(products, flags, error);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackByIDs<Product> cb, List<Product> results, int flags, @NonNull ConnectionError error) {
                // Reports the caller's SKU list as the answered ids, in the order it was given.
                cb.callback(results, flags, subscriptionSkuList, error);
            }
        };

        _retrieveSubscriptionsBySku.schedule(taskId, flags, retrieveSubscriptionsBySku, callback);
    }

    /**
     * Passes the items and a single-space separator to StringUtils.join; because the parameter is
     * varargs, a List argument counts as one item.
     */
    private String getTaskId(Object... objItems) {
        return StringUtils.join(objItems, " ");
    }

    @Override
    public void invalidateCaches() {
        // Clears all four schedulers in one call; no method here clears a single operation or a
        // single user.
        _retrieveSubscriptionByTitleID.clearCache();
        _retrieveUserSubscriptionByTitleID.clearCache();
        _retrieveSubscriptionsBySku.clearCache();
        _retrieveAllUserSubscriptions.clearCache();
    }
}
