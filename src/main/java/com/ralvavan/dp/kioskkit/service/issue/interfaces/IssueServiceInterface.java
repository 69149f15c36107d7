/*
 * Declares the issue service contract in two styles. The older methods come in request, stop,
 * has-already-been-requested and get groups keyed by ids, a title, a category, paging values or a
 * search term, and they report through an IssueServiceListener. The newer retrieve methods take an
 * int flags value and a typed callback chosen by the shape of the result. Cache invalidation,
 * saving, buying, source lookup and reading history complete the set. The interface fixes only
 * signatures and nullability, so any call order or caching is left to the implementation.
 */
package com.ralvavan.dp.kioskkit.service.issue.interfaces;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.service.issue.listener.IssueServiceListener;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IssueServiceInterface {

    /**
     * One of two separate invalidation entry points; invalidateQueriesCache below is declared on
     * its own, so a caller that needs both cleared has to call both.
     */
    public void invalidateRequestCache();

    public void invalidateQueriesCache();

    /**
     * Fullest purchased-issues request: paging, raw query parameters, an optional filter and
     * order, and withSuppIssues. The shorter requestPurchasedIssues overload further down drops
     * the filter, the order and the supplement flag.
     */
    public void requestPurchasedIssues(int offset, int limit, Map<String, Object> queryParameters, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, boolean withSuppIssues, IssueServiceListener listener);

    /**
     * Opens the id-list group; the stop, has and get methods that follow take the same List of
     * ids, and the stop and has variants require it to be non-null.
     */
    public void requestIssuesWithIds(List<String> issuesId, IssueServiceListener listener);

    public void stopRequestIssuesWithIds(@NonNull List<String> issuesId, IssueServiceListener listener);

    public boolean hasIssuesAlreadyBeenRequested(@NonNull List<String> issuesIds);

    public void getIssuesWithIds(@NonNull List<String> issuesId, IssueServiceListener listener);

    public void stopGetIssuesWithIds(@NonNull List<String> issuesId, IssueServiceListener listener);

    /**
     * Single-id counterpart of the id-list group above, with the same request, stop, has, get and
     * stop-get shape keyed by one String.
     */
    public void requestIssueWithId(String issueId, IssueServiceListener listener);

    public void stopRequestIssueWithId(@NonNull String issueId, IssueServiceListener listener);

    public boolean hasIssueAlreadyBeenRequested(@NonNull String issueId);

    public void getIssueWithId(@NonNull String issueId, IssueServiceListener listener);

    public void stopGetIssueWithId(@NonNull String issueId, IssueServiceListener listener);

    public void requestIssuesForTitleId(String titleId, IssueServiceListener listener);

    /**
     * Paged overload. Offset and limit come after the listener here but before it in
     * stopRequestIssuesForTitleId and getIssuesForTitleIdWithLimit, so arguments must be reordered
     * when pairing these calls.
     */
    public void requestIssuesForTitleId(String titleId, IssueServiceListener listener, int offset, int limit);

    public void stopRequestIssuesForTitleId(@NonNull String titleId, IssueServiceListener listener);

    public void stopRequestIssuesForTitleId(@NonNull String titleId, int offset, int limit, IssueServiceListener listener);

    public boolean hasIssuesForTitleAlreadyBeenRequested(String titleId);

    /**
     * The paged check matches the paged request overload; the one-argument form above matches the
     * unpaged request.
     */
    public boolean hasIssuesForTitleAlreadyBeenRequested(String titleId, int offset, int limit);

    public void getIssuesForTitleId(@NonNull String titleId, IssueServiceListener listener);

    public void getIssuesForTitleIdWithLimit(@NonNull String titleId, int offset, int limit, IssueServiceListener listener);

    public void stopGetIssuesForTitleId(@NonNull String titleId, IssueServiceListener listener);

    public void requestIssuesForCategory(String categoryId, Map<String, Object> queryParameters, int offset, int limit, boolean withSuppIssues, IssueServiceListener listener);

    /**
     * Stopping and checking a category request take only the category id and offset. Unlike
     * requestIssuesForCategory, they take neither the limit, the query parameters nor
     * withSuppIssues.
     */
    public void stopRequestIssuesForCategory(@NonNull String categoryId, int offset, IssueServiceListener listener);

    public boolean hasIssuesForCategoryAlreadyBeenRequested(@NonNull String categoryId, int offset);

    public void getIssuesForCategory(@NonNull String categoryId, Map<String, Object> queryParameters, int offset, int limit, boolean withSuppIssues, IssueServiceListener listener);

    public void stopGetIssuesForCategory(@NonNull String categoryId, int offset, IssueServiceListener listener);

    public void requestIssuesFromUserLibrary(int offset, int limit, Map<String, Object> queryParameters, IssueServiceListener listener);

    /**
     * The check is keyed by offset and limit only; the query parameters given to the request and
     * get methods are not part of it.
     */
    public boolean hasIssuesFromUserLibraryAlreadyBeenRequested(int offset, int limit);

    public void getIssuesFromUserLibrary(int offset, int limit, Map<String, Object> queryParameters, IssueServiceListener listener);

    /**
     * Only the request and the check take search parameters; both get variants below take the term
     * alone, one for general issues and one for the library.
     */
    public void requestIssuesWithSearchTerm(String searchTerm, Map<String, Object> searchParameters, IssueServiceListener issueServiceListener);

    public void getIssuesWithSearchTerm(String searchTerm, IssueServiceListener issueServiceListener);

    public void getLibraryIssuesWithSearchTerm(String searchTerm, IssueServiceListener issueServiceListener);

    public boolean hasIssuesWithTermAlreadyBeenRequested(String searchTerm, Map<String, Object> searchParameters);

    /**
     * enforceSave is the only control the signature offers over whether the issue is written.
     */
    public void saveIssue(@NonNull Issue issue, boolean enforceSave);

    public boolean hasIssuesPurchasedAlreadyBeenRequested(int offset, int limit);

    /**
     * Mirrors the long requestPurchasedIssues in paging, filter, order and withSuppIssues, but has
     * no query-parameters map.
     */
    public boolean hasIssuesPurchasedAlreadyBeenRequested(int offset, int limit, @Nullable PurchasedIssueFilter filter,
                                                          @Nullable PurchasedIssueOrder order, boolean withSuppIssues);

    public void getPurchasedIssues(int offset, int limit,
                                   @Nullable Map<String, Object> params, @Nullable IssueServiceListener listener);

    /**
     * The listener is nullable on both getPurchasedIssues overloads, so a call with no listener is
     * allowed by the signature.
     */
    public void getPurchasedIssues(int offset, int limit,
                                   @Nullable Map<String, Object> params, @Nullable PurchasedIssueFilter filter,
                                   @Nullable PurchasedIssueOrder order,
                                   @Nullable IssueServiceListener listener);

    public void requestPurchasedIssues(int offset, int limit, @Nullable Map<String, Object> params, @Nullable IssueServiceListener listener);

    /**
     * The only method that needs an Android Context; the outcome goes to a
     * KioskKitPurchaseListener, which may be null.
     */
    public void buyIssue(@NonNull Context context, @NonNull Issue issue, @Nullable Map<String, Object> params, @Nullable KioskKitPurchaseListener listener);

    public void requestSourceForIssue(@NonNull Issue issue, @NonNull String sourceId, @Nullable KioskKitSourceListener listener);

    /**
     * The callback type in the retrieve group follows the result shape: CallbackLimited for offset
     * and limit pages, Callback for unpaged lists, CallbackByIDs for id-keyed lookups and
     * CallbackSearch for term searches.
     */
    void retrieveIssuesForTitle(@NonNull String titleId, int flags, int offset, int limit, @NonNull CallbackLimited<Issue> callback);

    void retrieveIssuesForTitle(@NonNull String titleId, int flags, @NonNull Callback<Issue> callback);

    /**
     * Takes a limit and also an offset and perPage pair, plus an optional minimum publication date
     * and a completeData switch; only the date may be null.
     */
    void retrieveLatestIssuesForTitleIDs(@NonNull List<String> titleIDs, int flags, int limit, @Nullable Date publicationDateMin, boolean completeData, int offset, int perPage, @NonNull CallbackByIDs<Issue> callback);

    void retrieveIssues(@NonNull List<String> issueIds, int flags, @NonNull CallbackByIDs<Issue> callback);

    void retrieveIssuesWithSearchTerm(String term, int flags, @Nullable Map<String, Object> parameters, @NonNull CallbackSearch<Issue> callback);

    void retrieveIssuesPurchased(int flags, int offset, int limit, @Nullable Map<String, Object> parameters, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @NonNull CallbackLimited<Issue> callback);

    void retrieveIssuesPurchased(int flags, @Nullable Map<String, Object> parameters, @NonNull Callback<Issue> callback);

    void retrieveIssuesForCategory(@NonNull String categoryId, int flags, int offset, int limit, @Nullable Map<String, Object> parameters, @NonNull CallbackLimited<Issue> callback);

    void retrieveIssuesFromUserLibrary(int flags, int offset, int limit, @Nullable Map<String, Object> parameters, @NonNull CallbackLimited<Issue> callback);

    /**
     * Reading history has its own retrieve, delete-by-id and invalidate methods, separate from the
     * issue cache methods above.
     */
    void retrieveReadingHistory(int flags, int offset, int limit, @NonNull CallbackLimited<ReadingHistoryEntry> callback);

    void deleteReadingHistoryEntries(@NonNull List<String> ids);

    void invalidateReadingHistoryCache();
}
