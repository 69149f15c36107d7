package com.ralvavan.dp.kioskwidgets.manager.issue.interfaces;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.issue.listener.IssueManagerRequestListener;
import com.ralvavan.dp.kioskwidgets.memory.MemoryUpdateListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IssueManagerInterface extends ZaveDownloadManager.ZaveDownloadManagerListener, MemoryUpdateListener {

    /**
     * Initialize the IssueManager.
     * @param context the context.
     */
    void initialize(Context context, IssueManagerImpl.OnReaderCalledListener onReaderCalledListener, KioskDialogListener kioskDialogListener);

    /**
     * Clean all the completion blocks and invalidate all caches associated
     * with requests
     */
    void invalidateCaches();

    /**
     * Invalidate query cache. All queries still running will continue but
     * new request will call the REST API
     */
    void invalidateQueriesCache();

    /**
     * Invalidate request cache. All queries still running will continue
     */
    void invalidateRequestCache();

    /**
     * Sets an {@link IssueServiceInterface}
     * @param issueService The {@link IssueServiceInterface} issue service to use
     */
    void setIssueService(IssueServiceInterface issueService);

    /**
     * Set the {@link KioskDialogListener} to all memory inside the manager.(zave/series)
     * Need to be set or the {@link KioskDialogListener} won't be able to show dialog
     * @param listener the dialog listener to use
     */
    void setReadDialogListener(KioskDialogListener listener);

    /**
     * Retrieves a specific issue
     * @param issueId issue id
     * @param issueManagerRequestListener callback listener
     */
    void retrieveIssueById(@NonNull String issueId, IssueManagerRequestListener issueManagerRequestListener);

    /**
     * Retrieves a list of issues corresponding to categories id
     * @param categoryId category id
     * @param offset number of item to skip
     * @param limit number of item to return
     * @param forceRefresh force the refresh
     * @param issueManagerRequestListener callback listener
     */
    void retrieveIssuesForCategoryId(@NonNull String categoryId, int offset, int limit, boolean forceRefresh, IssueManagerRequestListener issueManagerRequestListener);

    /**
     * Retrieve a list of issues corresponding to a title id
     * @param titleId title id
     * @param issueManagerRequestListener callback listener
     */
    void retrieveIssuesForTitleId(@NonNull String titleId, IssueManagerRequestListener issueManagerRequestListener);

    /**
     * Retrieve a list of issues corresponding to a list of IDs
     * @param issueIds List of IDs
     * @param issueManagerRequestListener callback listener
     */
    void retrieveIssuesByIds(@NonNull List<String> issueIds, IssueManagerRequestListener issueManagerRequestListener);

    /**
     * Retrieves a specific issue
     * @param issueId issue id
     * @param issueManagerRequestListener callback listener
     * @param forceRefresh force the refresh
     * @param isLatest true if done only for the latest issue
     * @param isIssueDetailNeeded true if need to get the file details.
     */
    void retrieveIssueById(@NonNull String issueId, IssueManagerRequestListener issueManagerRequestListener, boolean forceRefresh, boolean isLatest, boolean isIssueDetailNeeded);

    /**
     * Retrieve a list of issues corresponding to a title id
     * @param titleId title id
     * @param limit number of result to return
     * @param issueManagerRequestListener callback listener
     */
    void retrieveIssuesForTitleIdAndLimit(@NonNull String titleId, IssueManagerRequestListener issueManagerRequestListener, int limit);

    /**
     * Retrieve a list of issues corresponding to a title id
     * @param titleId title id
     * @param issueManagerRequestListener callback listener
     * @param limit number of result to return
     * @param forceRefresh force the refresh
     */
    void retrieveIssuesForTitleIdAndLimit(@NonNull String titleId, IssueManagerRequestListener issueManagerRequestListener, int limit, boolean forceRefresh);

    /**
     * Retrieve a list of issues corresponding to a title id
     * @param titleId title id
     * @param issueManagerRequestListener callback listener
     * @param forceRefresh force the refresh
     * @param isLatest true if done only for the latest issue
     */
    void retrieveIssuesForTitleId(@NonNull String titleId, IssueManagerRequestListener issueManagerRequestListener, boolean forceRefresh, boolean isLatest);

    /**
     * Retrieve a list of issues with all or one of the terms
     * @param terms the terms
     * @param issueManagerRequestListener callback listener
     */
    void retrieveIssuesWithTerm(String terms, IssueManagerRequestListener issueManagerRequestListener);

    /**
     * Retrieve a list of issues corresponding to a category id
     * @param categoryId category id
     * @param issueManagerRequestListener callback listener
     */
    void retrieveIssuesForCategoryId(@NonNull String categoryId, IssueManagerRequestListener issueManagerRequestListener);

    /**
     * Retrieve the {@link IssueKiosk} corresponding to an issue id
     * @param issueId issue id
     * @param issueManagerRequestListener callback to be executed when the IssueKiosk has been retrieved
     */
    void retrieveIssueKiosk(@NonNull String issueId, int sourceType, @NonNull  Callback<IssueKiosk> issueManagerRequestListener);

    /**
     * Retrieve a list of issues corresponding to a category id
     * @param categoryId category id
     * @param limit number of item to return
     * @param issueManagerRequestListener callback listener
     */
    void retrieveIssuesForCategoryId(@NonNull String categoryId, int limit, IssueManagerRequestListener issueManagerRequestListener);

    /**
     * Retrieve a list of issues corresponding to a category id
     * @param categoryId category id
     * @param offset number of item to skip
     * @param limit number of item to return
     * @param issueManagerRequestListener callback listener
     */
    void retrieveIssuesForCategoryId(@NonNull String categoryId, int offset, int limit, IssueManagerRequestListener issueManagerRequestListener);

    /**
     * Retrieve a list of issues with all or one of the terms
     * @param terms the terms
     * @param parameters parameters
     * @param issueManagerRequestListener callback listener
     * @param forceRefresh force the refresh
     */
    void retrieveIssuesWithTerm(String terms, Map<String, Object> parameters, IssueManagerRequestListener issueManagerRequestListener, boolean forceRefresh, boolean isFiltered);

    /**
     * Retrieve issues list with offset and limit
     * @param offset number of item to skip
     * @param maxCount number of item to return
     * @param sort the parameters of the sort
     * @param filter the filter to be applied
     * @param order the order of the sorting
     * @param forceRefresh force the refresh
     * @param issueManagerRequestListener callback listener
     * @param isFiltered if true, will use caches
     * @param isLatestNeeded true if need to get the file details.
     */
    void retrievePurchasedIssuesFiltered(int offset, int maxCount, @Nullable Map<String, Object> sort, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, boolean forceRefresh,
                                         IssueManagerRequestListener issueManagerRequestListener, boolean isFiltered, boolean isLatestNeeded);

    /**
     * Retrieve issues ready for zave list with offset and limit
     * @param offset number of item to skip
     * @param maxCount number of item to return
     * @param sort the parameters of the sort
     * @param forceRefresh force the refresh
     * @param issueManagerRequestListener callback listener
     * @param isFiltered if true, will use caches
     */
    void retrievePurchasedIssues(int offset, int maxCount, @Nullable Map<String, Object> sort,
                                 IssueManagerRequestListener issueManagerRequestListener,
                                 boolean forceRefresh, boolean isFiltered);

    /**
     * Retrieve issues list with offset and limit
     * @param offset number of item to skip
     * @param maxCount number of item to return
     * @param sort the parameters of the sort
     * @param forceRefresh force the refresh
     * @param issueManagerRequestListener callback listener
     * @param isFiltered if true, will use caches
     */
    void retrieveIssueInLibrary(int offset, int maxCount, @Nullable Map<String, Object> sort,
                                IssueManagerRequestListener issueManagerRequestListener,
                                boolean forceRefresh, boolean isFiltered);

    /**
     * Retrieve library issues matching a term
     * @param term the terms
     * @param issueManagerRequestListener callback listener
     */
    void retrieveLibraryIssuesWithTerm(String term, IssueManagerRequestListener issueManagerRequestListener);

    /**
     * Retrieves library issues matching a term, taking an optional parameters map and the same
     * forceRefresh and isFiltered flags as retrieveIssuesWithTerm, where isFiltered true means
     * cached results are used. Compared with the two-argument overload, this form lets a caller
     * pass extra request parameters and choose whether the cache may answer. Results arrive
     * through the given IssueManagerRequestListener, as with the other term searches.
     */
    void retrieveLibraryIssuesWithTerm(String term, Map<String, Object> parameters, IssueManagerRequestListener issueManagerRequestListener, boolean forceRefresh, boolean isFiltered);

    /**
     * Download an issue
     * @param context Context to used
     * @param issueKiosk the issue concerned
     */
    void download(@NonNull Context context, @NonNull IssueKiosk issueKiosk, @Nullable String source);

    /**
     * Open the issue with the reader
     * @param context Context to used
     * @param issueKiosk the issue concerned
     */
    void read(@NonNull Activity context, @NonNull IssueKiosk issueKiosk, @NonNull String azeFilePath, @Nullable Map<String, Object> extraData);

    /**
     * Cancels the downloading for an issue
     * @param context the context
     * @param issueKiosk the issue concerned
     */
    void cancelDownload(@NonNull Context context, @NonNull IssueKiosk issueKiosk, @Nullable String sourceType);

    /**
     * Set the issue acquired from subscription
     * @param issueKiosk the issue concerned
     */
    void acquiredFromSubscription(@NonNull IssueKiosk issueKiosk);

    /**
     * Purchase in app an issue
     * @param activity the activity context
     * @param issueKiosk the issue concerned
     * @param sourceType the source type
     * @param sourceFormatType the format source type
     * @param listener kioskKitPurchaseListener
     */
    void buy(@NonNull Activity activity, @NonNull IssueKiosk issueKiosk, @NonNull SourceInfo.SourceType sourceType, @NonNull SourceInfo.SourceFormatType sourceFormatType, @NonNull KioskKitPurchaseListener listener);

    /**
     * Purchase in app an issue
     * @param activity the activity context
     * @param issueKiosk the issue concerned
     */
    void buy(@NonNull Activity activity, @NonNull IssueKiosk issueKiosk);

    /**
     * Retrieve a List of IssueKiosks of a category.
     *
     * @param categoryId       The category Id of the IssueKiosks
     * @param offset           the number of results to skip for pagination
     * @param maxCount         the maximum number of IssueKiosks to retrieve
     * @param depth            the depth of the results needed
     * @param parameters       list of filters
     * @param callbackLimited  the callback to be executed when the IssueKiosks have been retrieved.
     */
    void retrieveIssueKioskListForCategory(@NonNull String categoryId, int offset, int maxCount, int depth,
                                           @Nullable Map<String, Object> parameters, @NonNull CallbackLimited<IssueKiosk> callbackLimited);
    /**
     * Retrieve a List of IssueKiosks of a category.
     *
     * @param categoryId       The category Id of the IssueKiosks
     * @param maxCount         the maximum number of IssueKiosks to retrieve
     * @param callbackLimited  the callback to be executed when the IssueKiosks have been retrieved.
     */
    void retrieveIssueKioskListForCategory(@NonNull String categoryId, int maxCount, @NonNull CallbackLimited<IssueKiosk> callbackLimited);

    /**
     * Retrieve a List of IssueKiosks from a title.
     *
     * @param titleId         The title Id to retrieve the IssueKiosks.
     * @param offset          the number of results to skip for pagination
     * @param maxCount        the maximum number of IssueKiosks to retrieve
     * @param depth           the depth of the results needed
     * @param callbackLimited the callback to be executed when the IssueKiosks have been retrieved.
     */
    void retrieveIssueKioskListForTitle(@NonNull String titleId, int offset, int maxCount,
                                        int depth, @NonNull CallbackLimited<IssueKiosk> callbackLimited);

    /**
     * Retrieve a List of IssueKiosks from a title.
     *
     * @param titleId         The title Id to retrieve the IssueKiosks.
     * @param maxCount        the maximum number of results to return
     * @param callbackLimited the callback to be executed when the IssueKiosks have been retrieved.
     */
    void retrieveIssueKioskListForTitle(@NonNull String titleId, int maxCount, @NonNull Callback<IssueKiosk> callbackLimited);

    /**
     * Executes a search for KioskIssues
     *
     * @param term            the search term
     * @param maxCount        the maximum number of KioskIssues to retrieve
     * @param callbackSearch a callback executed when the IssueKiosk have been found
     */
    void retrieveIssueKioskListBySearchTerm(String term, int maxCount, @NonNull CallbackSearch<IssueKiosk> callbackSearch);

    /**
     * Executes a search for KioskIssues
     *
     * @param term            the search term
     * @param maxCount        the maximum number of KioskIssues to retrieve
     * @param callbackSearch a callback executed when the IssueKiosk have been found
     */
    void retrieveIssueKioskListWithSearchTerm(String term, int maxCount, @Nullable Map<String, Object> parameters, @NonNull CallbackSearch<IssueKiosk> callbackSearch);

    /**
     * Retrieves a List of the latest IssueKiosks.
     *
     * @param titlesIds      The List of titles Ids of the latest IssueKiosks
     * @param offset         The offset of the pagination of the results
     * @param maxCount       The max number of KIOSKIssues to retrieve
     * @param since          the date from when to get latest KioskIssues
     * @param forceRefresh   to force the refresh
     * @param callbackByIDs the callback to be executed when the IssueKiosks have been retrieved.
     * @param sortType       the sortType to be used
     * @param depth          the depth of the results needed
     */
    void retrieveLatestIssuesKioskForTitleIDs(@NonNull List<String> titlesIds, int offset, int maxCount, @Nullable Date since, boolean forceRefresh,
                                              int sortType, int depth, @NonNull CallbackByIDs<IssueKiosk> callbackByIDs);

    /**
     * Get the {@link IssueKiosk} corresponding to the IDs used.
     *
     * @param IDs            The list of IDs to searched
     * @param depth          the depth of the results needed
     * @param callbackByIDs the callback to be executed when the IssueKiosks have been retrieved.
     */
    void retrieveIssueKioskList(@NonNull List<String> IDs, int depth, @NonNull CallbackByIDs<IssueKiosk> callbackByIDs);

    /**
     * Retrieves a list of {@link IssueKiosk} which have been purchased by the user
     *
     * @param offset        The offset of the results
     * @param maxCount      The maximum number of items to be returned
     * @param depth         the depth of the results needed
     * @param filter        the filter to be applied
     * @param callback      the callback called when the request finished
     */
    void retrieveIssueKioskListPurchased(int offset, int maxCount, int depth,
                                         @Nullable Map<String, Object> parameters,
                                         @Nullable PurchasedIssueFilter filter,
                                         @Nullable PurchasedIssueOrder order,
                                         @NonNull CallbackLimited<IssueKiosk> callback);

    /**
     * Retrieves a list of {@link IssueKiosk} which have been purchased by the user
     *
     * @param maxCount      The maximum number of items to be returned
     * @param callback      the callback called when the request finished
     */

    void retrieveIssueKioskListPurchased(int maxCount,
                                         @Nullable Map<String, Object> parameters,
                                         @NonNull Callback<IssueKiosk> callback);

    /**
     * Retrieves a list of {@link IssueKiosk} which are in the user's library
     *
     * @param offset       The offset of the results
     * @param maxCount     The maximum number of items to be returned
     * @param depth        the depth of the results needed
     * @param callback     the callback called when the request finished
     */
    void retrieveIssueKioskListFromUserLibrary(int offset, int maxCount, int depth, @Nullable Map<String, Object> parameters,
                                               @NonNull CallbackLimited<IssueKiosk> callback);

    /**
     * Delete the Reading history of a user according to a list of issue id
     *
     * @param issueIds        The List of Issue Ids of the issues that should be erased from the reading history
     */
    void deleteReadingHistoryEntries(@NonNull List<String> issueIds);

    /**
     * Delete the zave files of a Kiosk issue
     *
     * @param kioskIssue the Kiosk Issue that should be deleted
     */
    void deleteZaves(@NonNull IssueKiosk kioskIssue);

    /**
     * Retrieves a list of {@link ReadingHistoryEntry} which have been read by the user
     *
     * @param offset        The offset of the results
     * @param maxCount      The maximum number of items to be returned
     * @param depth         the depth of the results needed
     * @param callback      the callback called when the request finished
     */
    void retrieveReadingHistory(int offset, int maxCount, int depth, @NonNull CallbackLimited<ReadingHistoryEntry> callback);

    /**
     * Inform status to pusher connector
     * @param factory the {@link TaskInfoPushFactory} to use.
     */
    void setTaskInfoFactory(TaskInfoPushFactory factory);
}
