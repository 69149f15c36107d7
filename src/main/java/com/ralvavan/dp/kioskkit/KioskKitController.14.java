/*
 * Keeps a local database cache of per-user remote data, such as reading history and favorite
 * titles, in step with a server connection, and turns in-app purchase callbacks into kiosk
 * purchase listener calls. Every write goes to the database first, then either to the connection
 * or, when offline, into a per-type SharedPreferences set of JSON strings.
 * synchronizeRemoteUserData pulls server changes and then replays those queued writes. The
 * per-type last-sync time is kept in the same "KioskKitPreferences" file as the queue, so clearing
 * it together with the rows forces a full refetch. Sync listeners are told about each pull whether
 * it succeeded or failed.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataSynchronisationListener;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The nested purchase validators read _context, _connectionErrorFactory and this class's purchase
 * helpers, so those must be ready before any purchase callback arrives.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Opens the "KioskKitPreferences" file and supplies ConnectionErrorFactory instances; every
     * preference-based method dereferences it.
     */
    private Context _context;

    /**
     * Target of server pushes and deletes, and the source of every timestamp via getRelativeUTC.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Supplies the NoError value passed to the validators' success callbacks; their error paths
     * use ConnectionErrorFactory.getInstance(_context) instead.
     */
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Provides the String-keyed RemoteUserData DAO behind every cache read and write.
     */
    private final KioskKitDataController _dataController;

    /**
     * Guarded by locking on the list itself. A listener must not add or remove listeners from
     * inside its callback, because the same thread already holds the lock and the for-each loop
     * would see the list change.
     */
    private List<KioskKitRemoteUserDataSynchronisationListener> _remoteUserDataSyncListeners = new ArrayList<>();

    /**
     * Calls listeners in registration order while holding the lock. A null connectionError is
     * passed on unchanged.
     */
    private void dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types type, @Nullable ConnectionError connectionError) {
        synchronized (_remoteUserDataSyncListeners) {
            for (KioskKitRemoteUserDataSynchronisationListener listener : _remoteUserDataSyncListeners) {
                listener.onRemoteUserDataSynchronized(type, connectionError);
            }
        }
    }

    /**
     * Each info is wrapped with its type into a RemoteUserData row before being stored, so the
     * type column is always set from the argument and not from the info.
     */
    protected void putRemoteUserDatas(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> userDatas) {
        Collection<RemoteUserData> dbObjs = new ArrayList<>();
        for (RemoteUserDataInfo userDataInfo : userDatas) {
            dbObjs.add(new RemoteUserData(type, userDataInfo));
        }
        // Stored before the connection check, so cache reads see the new values whatever happens
        // to the push.
        _dataController.getRemoteUserDataDao().createOrUpdate(dbObjs);

        // When offline the same infos are serialized into the pending set for this type, to be
        // picked up later by retryEnqueuedRemoteUserData.
        if (isConnected()) {
            _connectionHelper.putRemoteUserData(type, userDatas);
        } else {
            enqueueRemoteUserDataCollection(type, userDatas);
        }
    }

    /**
     * Getter for the cached remote user data of the given type, newest first.
     * The listener is called before this method returns; on a database error it receives a null result.
     *
     * @param type type of user data to request.
     * @param offset result offset, ignored if not positive.
     * @param limit result limit, ignored if not positive.
     * @param listener called with the retrieved user data.
     */
    public void getAllRemoteUserDataFromDatabase(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull KioskKitRemoteUserDataRetrievedListener listener) {
        Collection<RemoteUserData> userDatas;
        try {

            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();

            // Zero or negative means no bound, so callers pass -1 to get every row; for example
            // offset 20 and limit 10 return the 21st to 30th newest rows.
            if (limit > 0) {
                queryBuilder.limit(Long.valueOf(limit));
            }

            if (offset > 0) {
                queryBuilder.offset(Long.valueOf(offset));
            }

            Where<RemoteUserData, String> where = queryBuilder.where();
            where.eq("type", type);
            // Descending order puts the newest timestamp first, so the offset counts back from the
            // most recent entry.
            queryBuilder.orderBy("timestamp", false);
            userDatas = queryBuilder.query();

            // Runs on the caller's thread before the method returns.
            listener.onUserDataRetrieved(type, offset, limit, ConnectionError.NO_ERROR, userDatas);
        } catch (Exception e) {
            e.printStackTrace();
            // The error argument is the same as on success, so callers detect failure by the null
            // collection only.
            listener.onUserDataRetrieved(type, offset, limit, ConnectionError.NO_ERROR, null);
        }
    }

    /**
     * Getter for the cached remote user data of the given type associated with the given key.
     * The listener is called before this method returns; on a database error it receives a null result.
     *
     * @param type type of user data to request.
     * @param key key of the wanted remote user data.
     * @param listener called with the retrieved user data.
     */
    public void getRemoteUserDataFromDatabaseByKey(@NonNull RemoteUserDataInfo.Types type, String key, @NonNull KioskKitRemoteUserDataRetrievedListener listener) {
        Collection<RemoteUserData> userDatas;
        try {
            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();
            // The where clause fixes a single type, so grouping by type yields at most one row.
            queryBuilder.groupBy("type");
            Where<RemoteUserData, String> where = queryBuilder.where();
            where.eq("type", type).and().eq("key", key);
            userDatas = queryBuilder.query();
            // -1 for offset and limit tells the listener that no paging was applied.
            listener.onUserDataRetrieved(type, -1, -1, ConnectionError.NO_ERROR, userDatas);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onUserDataRetrieved(type, -1, -1, ConnectionError.NO_ERROR, null);
        }
    }

    /**
     * The suffix comes from type.getCCKey(), so each type has its own pending queue. Two types
     * with the same CC key would share one queue.
     */
    private String getSharedPrefKeyForPendingRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
        return "PendingRemoteUserDataKey_" + type.getCCKey();
    }

    /**
     * Same per-type scheme as the pending key, but with a separate prefix, so the sync time and
     * the queue never overwrite each other.
     */
    private String getSharedPrefKeyForLastRemoteUserDataSync(@NonNull RemoteUserDataInfo.Types type) {
        return "LastRemoteUserDataSyncKey_" + type.getCCKey();
    }

    protected void synchronizeRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {

        final String sharedRefKey = getSharedPrefKeyForLastRemoteUserDataSync(type);

        final SharedPreferences preferences = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        // 0 when the type was never synced or was cleared by clearAndSynchronizeRemoteUserData, so
        // the first request asks for everything since time 0.
        Long lastDate = preferences.getLong(sharedRefKey, 0);

        requestRemoteUserDataSince(type, lastDate, new KioskKitRemoteUserDataRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> userData) {

                // Only a non-null result with a NoError error updates the cache and the timestamp.
                // A null error counts as failure, so the stored time stays put and the next call
                // asks for the same range again.
                if (userData != null && connectionError != null && connectionError.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                    _dataController.getRemoteUserDataDao().createOrUpdate(userData);
                    // Records the server-relative time when the response is handled, not when the
                    // request was made.
                    preferences.edit().putLong(sharedRefKey, getRelativeUTC()).apply();
                }

                // Sent on every outcome, with the error exactly as received.
                dispatchRemoteUserDataSynchronized(type, connectionError);
            }
        });
    }

    /**
     * Reading history is pulled incrementally from its last sync time. Favorites are fetched in
     * full, with -1 and -1, and replace the local set, so favorites removed elsewhere also
     * disappear here. The pending queue of every type is replayed afterwards.
     */
    public void synchronizeRemoteUserData() {
        synchronizeRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY);

        requestAllRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, -1, -1, new KioskKitRemoteUserDataRetrievedListener() {

            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> userData) {

                if (userData != null && connectionError != null && connectionError.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                    // Delete-then-insert makes the cache mirror the server list. It runs only on
                    // success, so a failed fetch leaves the existing favorites untouched.
                    _dataController.getRemoteUserDataDao().delete("type", RemoteUserDataInfo.Types.FAVORITE_TITLE);
                    _dataController.getRemoteUserDataDao().createOrUpdate(userData);
                }

                dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types.FAVORITE_TITLE, connectionError);
            }
        });

        // Walks every enum value, so a type with nothing queued is simply skipped inside
        // retryEnqueuedRemoteUserData.
        for (RemoteUserDataInfo.Types type : RemoteUserDataInfo.Types.values()) {
            retryEnqueuedRemoteUserData(type);
        }
    }

    /**
     * Duplicates are allowed, and a listener added twice is called twice per dispatch.
     */
    public void addRemoteUserDataSynchronisationListener(KioskKitRemoteUserDataSynchronisationListener listener) {
        synchronized (_remoteUserDataSyncListeners) {
            _remoteUserDataSyncListeners.add(listener);
        }
    }

    /**
     * List.remove drops only the first matching registration.
     */
    public void removeRemoteUserDataSynchronisationListener(KioskKitRemoteUserDataSynchronisationListener listener) {
        synchronized (_remoteUserDataSyncListeners) {
            _remoteUserDataSyncListeners.remove(listener);
        }
    }

    /**
     * Removes every cached row and last-sync time for every type, then resyncs from time 0.
     * Pending offline writes are not touched and are replayed by the sync.
     */
    public void clearAndSynchronizeRemoteUserData() {
        SharedPreferences.Editor prefsEditor = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE).edit();

        for (RemoteUserDataInfo.Types type : RemoteUserDataInfo.Types.values()) {
            _dataController.getRemoteUserDataDao().delete("type", type);
            // apply updates the in-memory preferences at once, so the following
            // synchronizeRemoteUserData already reads 0 for each type.
            prefsEditor.remove(getSharedPrefKeyForLastRemoteUserDataSync(type)).apply();
        }

        synchronizeRemoteUserData();
    }

    /**
     * Adds each info as a JSON string to the existing set for its type, so identical JSON
     * collapses into one entry. An entry that fails to serialize is logged and skipped while the
     * others are still stored.
     */
    private void enqueueRemoteUserDataCollection(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> userData) {
        String sharedRefKey = getSharedPrefKeyForPendingRemoteUserData(type);
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        // Copied, as the set returned by the preferences must not be modified.
        Set<String> pendingUserDatasSet = new TreeSet<String>(prefs.getStringSet(sharedRefKey, new TreeSet<String>()));

        // One builder is reused, and setLength(0) empties it before each entry.
        StringBuilder attrBuilder = new StringBuilder();

        for (RemoteUserDataInfo info : userData) {
            attrBuilder.setLength(0);
            try {
                RemoteUserDataInfo.toJSON(attrBuilder, info);
                pendingUserDatasSet.add(attrBuilder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Writes the new set instance built above, which replaces the stored set with the union of
        // the old and new entries.
        prefs.edit().putStringSet(sharedRefKey, pendingUserDatasSet).apply();
    }

    private void retryEnqueuedRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
        String sharedRefKey = getSharedPrefKeyForPendingRemoteUserData(type);
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        // Read-only use, so the returned set is iterated without copying.
        Set<String> pendingUserDatasSet = prefs.getStringSet(sharedRefKey, new TreeSet<String>());

        // All entries are parsed before anything is pushed. If one fails to parse, the exception
        // skips the push and the removal, so the queue is left as it was.
        if (!pendingUserDatasSet.isEmpty()) {
            try {
                Collection<RemoteUserDataInfo> pendingUserDatas = new ArrayList<>(pendingUserDatasSet.size());
                for (String elementJson : pendingUserDatasSet) {
                    pendingUserDatas.add(RemoteUserDataInfo.fromJSON(elementJson));
                }

                // Goes through the normal write path, so replayed entries are stored in the cache
                // as well as pushed or queued.
                putRemoteUserDatas(type, pendingUserDatas);

                // Reached only when parsing and putRemoteUserDatas finished without an exception.
                prefs.edit().remove(sharedRefKey).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes all remote user datas associated with the given keys.
     *
     * @param type type of user data to delete.
     * @param keys a collection of keys to delete.
     */
    public void deleteRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<String> keys) {
        try {
            // The local delete matches on the key column only. The type argument is used only for
            // the connection call.
            SuperDao<RemoteUserData, String>.Deleter deleter = _dataController.getRemoteUserDataDao().buildDeleter("key", true);
            for (String key : keys) {
                deleter.delete(key);
            }
            // Committed once, after every key has been passed to the deleter.
            deleter.commit();
        } catch (Exception e) {
            // A local delete failure is logged, and the server delete below still runs.
            e.printStackTrace();
        }

        _connectionHelper.deleteRemoteUserDataByKeys(type, keys);
    }

    /**
     * Deletes all remote user data for the given key.
     *
     * @param type  type of user data to delete.
     * @param key a key of the remote user data to delete.
     */
    public void deleteRemoteUserDataByKey(@NonNull RemoteUserDataInfo.Types type, @NonNull final String key) {
        // An anonymous ArrayList subclass with an instance initializer builds a one-element list,
        // which is why key must be final.
        final Collection<String> keys = new ArrayList<String>(1){{add(key);}};
        deleteRemoteUserDataByKeys(type, keys);
    }

    public long getServerTimeOffset() {
        return _connectionHelper.getServerTimeOffset();
    }

    /**
     * Used as the timestamp for stored entries and for last-sync marks, so all of them share the
     * connection helper's clock.
     */
    public long getRelativeUTC() {
        return _connectionHelper.getRelativeUTC();
    }

    /**
     * Fetches the current entry for the issue, merges the new reading position into its metadata
     * and stores the result as a single READING_HISTORY entry keyed by issue ID.
     */
    public void logRemoteReadingHistoryForSource(@NonNull final ReadingHistoryData readingHistoryData) {
        // Captured before the request, so the merge uses the moment of reading, while the stored
        // record carries the time at which the response was handled.
        final long dataTimeStamp = getRelativeUTC();
        requestRemoteUserDataByKey(RemoteUserDataInfo.Types.READING_HISTORY, readingHistoryData.getIssueID(), new KioskKitRemoteUserDataRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> userData) {

                String oldMetadata = null;
                // A null or empty result leaves oldMetadata null, so the merge starts from no
                // prior history.
                if (userData != null && userData.size() > 0) {
                    oldMetadata = userData.iterator().next().getMetadata();
                }

                String newMetadata = RemoteUserData.mergeReadingHistoryMetaData(oldMetadata, readingHistoryData, dataTimeStamp);

                Collection<RemoteUserDataInfo> userDatas = new ArrayList<>();
                userDatas.add(new RemoteUserDataInfo(readingHistoryData.getIssueID(), newMetadata, getRelativeUTC()));

                // On NoConnectionError the merged entry is only queued and the local write is
                // skipped. Every other outcome, including other error types and a null error, goes
                // through putRemoteUserDatas.
                if (connectionError != null && connectionError.getType().equals(ConnectionError.ConnectionErrorType.NoConnectionError)) {
                    enqueueRemoteUserDataCollection(RemoteUserDataInfo.Types.READING_HISTORY, userDatas);
                } else {
                    putRemoteUserDatas(RemoteUserDataInfo.Types.READING_HISTORY, userDatas);
                }
            }
        });
    }

    /**
     * Matches the row by its id and the READING_HISTORY type. sourceID is used only when reading
     * the metadata. Returns null when no row exists or the query throws.
     */
    @Nullable
    public ReadingHistoryData.LocationInfos getLastSourceLocationFromDatabase(String issueID, String sourceID) {

        try {
            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();
            Where<RemoteUserData, String> where = queryBuilder.where();
            where.idEq(issueID).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY);

            RemoteUserData remoteUserData = queryBuilder.queryForFirst();

            if (remoteUserData != null) {
                return RemoteUserData.getLastSourceLocationFromMetadata(remoteUserData.getMetadata(), sourceID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same lookup as getLastSourceLocationFromDatabase, but reads the cross location from the
     * metadata with no source filter.
     */
    @Nullable
    public String getLastCrossLocationFromDatabase(String issueID) {

        try {
            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();
            Where<RemoteUserData, String> where = queryBuilder.where();
            where.idEq(issueID).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY);

            RemoteUserData remoteUserData = queryBuilder.queryForFirst();

            if (remoteUserData != null) {
                return RemoteUserData.getLastCrossLocationFromMetadata(remoteUserData.getMetadata());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True only when a FAVORITE_TITLE row with that key exists. A SQLException is logged and
     * yields false.
     */
    public boolean checkFavoriteTitleFromDatabase(String favoriteTitleID) {
        boolean result = false;

        try {
            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();
            queryBuilder.groupBy("type");
            Where<RemoteUserData, String> where = queryBuilder.where();
            where.eq("type", RemoteUserDataInfo.Types.FAVORITE_TITLE).and().eq("key", favoriteTitleID);

            result = queryBuilder.queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void activateFavoriteTitleByID(@NonNull String titleID) {
        // Stamped with the current server-relative time and passed null as the last argument.
        putRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID, getRelativeUTC(), null);
    }

    public void deactivateFavoriteTitleByID(@NonNull String titleID) {
        // Goes through the key delete, so both the cache row and the server entry are removed.
        deleteRemoteUserDataByKey(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID);
    }

    /**
     * Wraps each row in a ReadingHistoryEntry, keeping the newest-first order. A null result is
     * passed on as null.
     */
    public void getAllReadingHistoryFromDatabase(int offset, int limit, @NonNull final KioskKitReadingHistoryEntryListener listener) {
        getAllRemoteUserDataFromDatabase(RemoteUserDataInfo.Types.READING_HISTORY, offset, limit, new KioskKitRemoteUserDataRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> userData) {
                if (userData == null) {
                    listener.onUserDataRetrieved(offset, limit, null);
                } else {
                    List<ReadingHistoryEntry> entries = new ArrayList<>(userData.size());
                    for (RemoteUserData userData1 : userData) {
                        entries.add(new ReadingHistoryEntry(userData1));
                    }
                    listener.onUserDataRetrieved(offset, limit, entries);
                }
            }
        });
    }

    /**
     * Hands a purchase that needs validation to addProductToCurrentAccount, then reports the
     * success or failure callbacks to _purchaseListener with the subscription title.
     */
    private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener {

        private String _purchaseRequestId;
        private String _title;
        private KioskKitPurchaseListener _purchaseListener;

        /**
         * Only the title and the listener are stored; the id argument is not kept.
         */
        public InnAppSubscriptionValidator(String id, String subscriptionTitle, KioskKitPurchaseListener purchaseListener) {
            _title = subscriptionTitle;
            _purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            addProductToCurrentAccount(purchaseData, _purchaseListener);
            // Returns false after handing the purchase on, in every case.
            return false;
        }

        @Override
        public void onInAppPurchaseValidated(final String productId, final String purchaseId) {
            // Success is reported through the listener built by createOnSubscriptionAddedListener,
            // carrying the stored title, the product id and a NoError error.
            createOnSubscriptionAddedListener(_purchaseListener).onSubscriptionAdded(_title, productId,_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError), _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int inAppPurchaseError, String additionalInfo, boolean errorMessageAlreadyShown) {
            // Code 2 maps to SubscriptionAlreadyBoughtError, 4 to InAppProductSkuError and 3 to
            // UserCancelNoError. Any other value, for example 7, maps to ActionFailedError.
            ConnectionError error;
            if (inAppPurchaseError == 2) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError);
            } else if (inAppPurchaseError == 4) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (inAppPurchaseError == 3) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }

            // The extra info is attached whatever the code, before the failure is reported.
            error.setAditionalMessage(additionalInfo);
            _purchaseListener.onPurchaseFailed(_purchaseRequestId, error, errorMessageAlreadyShown);
        }
    }

    /**
     * Same flow as the subscription validator, but keyed by issue id, and with its own mapping for
     * the issue error codes.
     */
    private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener {

        private String _purchaseRequestId;
        private String _issueId;
        private KioskKitPurchaseListener _purchaseListener;

        public InnAppIssueValidator(String issueId, KioskKitPurchaseListener purchaseListener) {
            _issueId = issueId;
            _purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            addProductToCurrentAccount(purchaseData, _purchaseListener);
            return false;
        }

        @Override
        public void onInAppPurchaseValidated(final String productId, final String purchaseId) {
            final ConnectionError error = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
            // The listener is built with the request id and true as its third argument, then told
            // that the stored issue was added.
            createOnIssueAddedListener(_purchaseRequestId, _purchaseListener, true).onIssueAdded(_issueId, error, _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int inAppPurchaseError, String additionalInfo, boolean errorMessageAlreadyShown) {
            // Code 2 maps to IssueAlreadyBoughtError, 4 to InAppProductSkuError, 3 to
            // UserCancelNoError and 5 to ConsumableAlreadyBoughtError. Every other value maps to
            // ActionFailedError.
            ConnectionError error;
            if (inAppPurchaseError == 2) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError);
            } else if (inAppPurchaseError == 4) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (inAppPurchaseError == 3) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else if (inAppPurchaseError == 5) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError);
            } else {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }

            error.setAditionalMessage(additionalInfo);
            _purchaseListener.onPurchaseFailed(_purchaseRequestId, error, errorMessageAlreadyShown);
        }
    }

    /**
     * Kinds of issue request.
     */
    protected enum ControllerIssueRequestType {
        /**
         * Each constant carries a distinct number from 1 to 4, which getControllerIssueRequestType
         * maps back to the constant.
         */
        ControllerIssueRequestAll(1),
        ControllerIssueRequestLast(2),
        ControllerIssueRequestMonth(3),
        ControllerIssueRequestYear(4);

        private int _issueRequest;

        ControllerIssueRequestType(int issueRequest) {
            _issueRequest = issueRequest;
        }

        /**
         * Returns the stored number of the constant, for example 3 for
         * ControllerIssueRequestMonth.
         */
        public int getConnectionError() {
            return _issueRequest;
        }

        /**
         * Unknown numbers such as 0 or 9 fall back to ControllerIssueRequestAll, so a round trip
         * through the stored number holds only for 1 to 4.
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(int issueRequest) {
            ControllerIssueRequestType controllerIssueRequestType = ControllerIssueRequestAll;
            switch (issueRequest) {
                case 1:
                    controllerIssueRequestType = ControllerIssueRequestAll;
                    break;
                case 2:
                    controllerIssueRequestType = ControllerIssueRequestLast;
                    break;
                case 3:
                    controllerIssueRequestType = ControllerIssueRequestMonth;
                    break;
                case 4:
                    controllerIssueRequestType = ControllerIssueRequestYear;
                    break;
            }
            return controllerIssueRequestType;
        }
    }

}
