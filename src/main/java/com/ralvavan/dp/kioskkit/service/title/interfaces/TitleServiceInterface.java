package com.ralvavan.dp.kioskkit.service.title.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface describing methods to manage titles.
 */
public interface TitleServiceInterface {

    /**
     * Looks up a single title by identifier; results and errors are delivered to the listener. The
     * matching stopGetTitleWithId takes the same identifier and listener.
     */
    void getTitleWithId(@NonNull String titleId, TitleServiceListener listener);

    /**
     * The request and get families each have a matching stop method. A stop call should pass the
     * same arguments as the call it cancels so the two refer to the same query.
     */
    void requestTitleWithId(String titleId, TitleServiceListener listener);

    void requestTitleWithIds(@NonNull List<String> titleIdList, TitleServiceListener listener);

    void requestAllTitles(TitleServiceListener listener);

    /**
     * Paged variant of requestAllTitles. offset and limit select the page, and detailed asks for
     * fuller title data.
     */
    void requestAllTitles(boolean requestIsSyncing, int offset, int limit, boolean detailed, TitleServiceListener listener);

    void requestTitlesWithSearchTerm(String searchTerm, Map<String, Object> additionalSearchParameters, TitleServiceListener listener);

    /**
     * pageSize comes before offset here, while getTitlesForCategory takes offset before pageSize.
     * Callers must watch the argument order.
     */
    void requestTitlesForCategory(String categoryIdentifier, Map<String, Object> additionalMetadatas, int pageSize, int offset, boolean pushRefresh, TitleServiceListener listener);

    void getAllTitles(TitleServiceListener titleServiceListener);

    /**
     * The time range is given as nullable Long values rather than primitives. stopGetAllTitles
     * instead takes offset and limit, so its parameters do not mirror this call.
     */
    void getAllTitles(boolean fullLoad, Long startupTimeLong, Long endTimeLong, TitleServiceListener titleServiceListener);

    void getTitlesForCategory(@NonNull String segmentIdentifier, Map<String, Object> metadatas, int offset, int pageSize, boolean refresh, TitleServiceListener titleServiceListener);

    void getTitlesWithSearchTerm(String segmentIdentifier, Map<String, Object> metadatas, TitleServiceListener titleServiceListener);

    void getTitleWithIds(@NonNull List<String> titleIdList, TitleServiceListener titleServiceListener);

    void stopRequestTitleWithId(@NonNull String titleId, TitleServiceListener listener);

    void stopRequestTitleWithIds(@NonNull List<String> titleIdList, TitleServiceListener listener);

    void stopRequestAllTitles(TitleServiceListener listener);

    /**
     * Takes the same flags, offset and limit as the paged requestAllTitles it stops.
     */
    void stopRequestAllTitles(boolean requestIsSyncing, int offset, int limit, boolean detailed, TitleServiceListener listener);

    void stopRequestTitlesWithSearchTerm(String searchTerm, Map<String, Object> additionalSearchParameters, TitleServiceListener listener);

    /**
     * Category requests are stopped by identifier and offset only; metadata and page size are not
     * passed.
     */
    void stopRequestTitlesForCategory(@NonNull String categoryIdentifier, int offset, TitleServiceListener listener);

    void stopGetTitleWithId(@NonNull String titleId, TitleServiceListener listener);

    void stopGetTitleWithIds(@NonNull List<String> titleIdList, TitleServiceListener listener);

    void stopGetAllTitles(TitleServiceListener titleServiceListener);

    void stopGetAllTitles(boolean fullLoad, int offset, int limit, TitleServiceListener titleServiceListener);

    void stopGetTitlesForCategory(@NonNull String segmentIdentifier, int offset, TitleServiceListener titleServiceListener);

    void stopGetTitlesWithSearchTerm(String segmentIdentifier, Map<String, Object> metadatas, TitleServiceListener titleServiceListener);

    /**
     * Reports whether a request for this identifier has already been issued. Callers can use it to
     * avoid sending duplicate requests.
     */
    boolean hasTitleAlreadyBeenRequested(@NonNull String titleId);

    boolean hasTitleIdsAlreadyBeenRequested(@NonNull List<String> titleIdList);

    boolean hasAllTitleAlreadyBeenRequested();

    /**
     * Checks the paged all-titles request. The parameters should match those used to issue it.
     */
    boolean hasAllTitleAlreadyBeenRequested(boolean includeDetails, int offset, int limit, boolean withCacheWrite);

    boolean hasTitlesWithSearchTerm(String searchTerm, Map<String, Object> additionalSearchParameters);

    /**
     * Keyed by category and pageSize, whereas the stop call is keyed by offset.
     */
    boolean hasTitlesForCategoryAlreadyBeenRequested(@NonNull String categoryIdentifier, int pageSize);

    /**
     * Retrieves titles with purchases.
     *
     * @param startIndex       Index on which you want to start your request
     * @param pageSize         Maximum number of titles to retrieve at once
     * @param timeoutInSeconds Timeout duration in seconds
     * @param callback         Callback executed in case of success or error
     */
    void retrieveTitlesWithPurchases(int startIndex, int pageSize, int timeoutInSeconds, @NonNull CallbackLimited<Title> callback);

    /**
     * Enables or disables a title to be a favorite.
     *
     * @param titleId    Identifier of the title you want to add or remove as a favorite
     * @param isFavorite If {@code true}, the title is added to the favorites. If {@code false}, the title is removed from the favorites
     */
    void setFavorite(@NonNull String titleId, boolean isFavorite);

    /**
     * Get a value indicating whether a title is a favorite or not.
     *
     * @param titleId Identifier of the title
     *
     * @return {@code true} if the title is a favorite, {@code false} if not.
     */
    boolean isFavorite(@NonNull String titleId);

    /**
     * Retrieve titles with specified criteria.
     *
     * @param startIndex  Index on which you want to start your request
     * @param pageSize    Maximum number of titles to retrieve at once
     * @param ttl         TTL in seconds, which is the time window to execute this call
     * @param callback    Callback which will be executed in case of success or error
     */
    void retrieveTitles(int startIndex, int pageSize, int ttl, @NonNull CallbackLimited<Title> callback);

    /**
     * Retrieves titles with the given identifiers.
     *
     * @param titleIds     Identifiers of the titles to retrieve
     * @param withCategory If {@code true}, retrieve categories as well
     * @param timeout      Timeout duration in seconds
     * @param callback     Callback which will be executed in case of success or error
     */
    void retrieveTitlesByBundleIDs(@NonNull List<String> titleIds, boolean withCategory, int timeout, int maxRetrieved, int pageSize, @NonNull CallbackByIDs<Title> callback);

    /**
     * Retrieves a title with its bundle identifier.
     *
     * @param titleID  Identifier of the title you want to retrieve
     * @param timeout  Timeout duration in seconds
     * @param closure  Callback which will be executed in case of success or error
     */
    void retrieveTitleByBundleID(@NonNull String titleID, int timeout, @NonNull CallbackByIDs<Title> closure);

    /**
     * Retrieve a title with its digital identifier.
     *
     * @param titleId  digital identifier of the title you want to retrieve
     * @param ttl      TTL in seconds, which is the time window to execute this call
     * @param callback Callback which will be executed in case of success or error
     */
    void retrieveTitleByID(@NonNull String titleId, int ttl, @NonNull CallbackByIDs<Title> callback);

    /**
     * Retrieves the latest issues for a title with its identifier.
     *
     * @param titleId        Identifier of the title
     * @param beforeThisDate Identifies the date before which you want the request to take place
     * @param limit          Maximum number of issues to retrieve at once
     * @param callback       Callback which will be executed in case of success or error
     */
    void retrieveLatestIssuesForTitleID(@NonNull String titleId,
                                        @Nullable Date beforeThisDate,
                                        int limit,
                                        @NonNull CallbackByIDs<Issue> callback);

    /**
     * Retrieves issues for a title with their identifier.
     *
     * @param titleId  Identifier of the title
     * @param timeout  Timeout duration in seconds
     * @param callback Callback executed in case of success or error
     */
    void retrieveIssueAndSourcesForTitleID(@NonNull String titleId, int timeout, @NonNull CallbackByIDs<Issue> callback);

    /**
     * Retrieves titles for a given category.
     *
     * @param categoryId Identifier of the category to retrieve
     * @param timeout    Timeout duration in seconds
     * @param callback   Callback which will be executed in case of success or error
     */
    void retrieveTitlesInCategory(@NonNull String categoryId, int timeout, @NonNull CallbackByIDs<Title> callback);

    /**
     * Retrieves titles using a search term.
     *
     * @param searchTerm Search term to find titles
     * @param timeout    Timeout duration in seconds
     * @param callback   Callback which will be executed in case of success or error
     */
    void retrieveTitlesBySearchTerm(@NonNull String searchTerm, int timeout, @NonNull CallbackSearch<Title> callback);

    /**
     * Empties all the cache.
     *
     */
    void invalidateCaches();

    /**
     * Empties the cache for the query.
     *
     */
    void invalidateQueriesCache();

    /**
     * Empties the queried cache for each search type.
     *
     */
    void invalidateRequestCache();
}
