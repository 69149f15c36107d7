/*
 * Looks up SKU details for a list of product ids through a scheduled job with two sources: a
 * database query on the productId column, and a request to the in-app manager whose items are
 * turned into Sku objects carrying the id and price. The job, its task id and the caller's flags
 * are handed to the scheduler, which decides which source runs and when. Every path ends in
 * cacheAndNotify with results or an error, and notifyCB then passes them to the caller's callback
 * together with the requested id list.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SkuModuleImpl implements SkuModuleInterface {

    /**
     * This scheduler is used for retrieving sku by productIDs,
     * from DB and/or from the in-app manager depending on the flags
     */
    private Scheduler<CallbackByIDs<Sku>, List<Sku>> _retrieveSkuDetailsScheduler;

    /**
     * SKU table access, queried by productId in runDB.
     */
    private SuperDao<Sku, String> _dao;

    /**
     * Used only to read the current user's encrypted mail, which goes into the task id.
     */
    private KioskKitController _kkController;

    /**
     * May be null; runWS then reports a BadParameter error instead of calling it.
     */
    private InAppManager _inAppManager;

    public SkuModuleImpl(@NonNull Context context, InAppManager inAppManager, SuperDao<Sku, String> dao) {
        _retrieveSkuDetailsScheduler = new Scheduler<>();
        _kkController = KioskKitController.getInstance(context);
        _inAppManager = inAppManager;
        _dao = dao;
    }

    /**
     * Retrieves sku details for productIds, from the DB and/or from the in-app manager
     * depending on the flags; results are given to the callback
     */
    @Override
    public void retrieveSkuList(@NonNull final List<String> productIdList, int flags, @NonNull CallbackByIDs<Sku> callback) {
        // Joins the method name, the id list and the user's encrypted mail with spaces, so the
        // same id list for the same user gives the same task id.
        String taskId = getTaskId("retrieveSkuList", productIdList, _kkController.getUserData().getCryptedMail());

        // Job is an inner class of the scheduler instance, hence the scheduler.new Job form;
        // requireNonNull fails fast if the scheduler field were null.
        Scheduler<CallbackByIDs<Sku>, List<Sku>>.Job job = Objects.requireNonNull(_retrieveSkuDetailsScheduler).new Job(taskId, flags) {

            @Override
            public void runDB(int flagsToNotify) {
                // Queries by the productId column with the whole id list; the result is reported
                // with NO_ERROR even when no row matches.
                List<Sku> dbResults = _dao.query("productId", productIdList, null, null);
                cacheAndNotify(dbResults, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The null check comes first, so isItemDataSupported is only called on an existing
                // manager.
                if(_inAppManager == null || !_inAppManager.isItemDataSupported()) {
                    cacheAndNotify(null, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "inAppManager not initialized"));
                } else {
                    _inAppManager.requestItemData(productIdList, new InAppManager.InAppBillingItemDatasListener() {
                        @Override
                        public void onItemDataReceived(List<ItemData> itemDatas) {
                            if(itemDatas != null) {
                                // Capacity matches the input size, but null entries are skipped,
                                // so the list can come out shorter.
                                List<Sku> skuList = new ArrayList<>(itemDatas.size());
                                for (ItemData itemData : itemDatas) {
                                    if(itemData != null) {
                                        // Only the item's sku and price are copied into the new
                                        // Sku.
                                        Sku.Builder skuBuilder = new Sku.Builder(itemData.getSku());
                                        skuBuilder.setPrice(itemData.getPrice());

                                        Sku itemSku = skuBuilder.build();
                                        skuList.add(itemSku);
                                    }
                                }
                                cacheAndNotify(skuList, flagsToNotify, ConnectionError.NO_ERROR);
                            } else {
                                // A null list from the manager is reported as a BadParameter error
                                // with no results.
                                cacheAndNotify(null, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "No data"));
                            }
                        }
                    });
                }
            }

            @Override
            public void notifyCB(CallbackByIDs<Sku> cb, List<Sku> results, int flags, @NonNull ConnectionError error) {
                // Forwards the original productIdList, so the callback gets the requested ids no
                // matter how many SKUs were found.
                cb.callback(results, flags, productIdList, error);
            }
        };
        _retrieveSkuDetailsScheduler.schedule(taskId, flags, job, callback);
    }

    @SuppressWarnings("SameParameterValue")
    private String getTaskId(Object... objItems) {
        return StringUtils.join(objItems , " ");
    }
}
