package com.ralvavan.dp.kioskwidgets.manager.title;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

import java.util.Date;
import java.util.List;

/**
 * Entry point of Title widgets, 
 * used to communicate with all Title's features (Titles, Issues, Categories and Title's Favortis)
 * 
 * {@link TitleManagerInterface} is not a Singleton but should be used like that to avoid reinitialization of caches everywhere. 
 * 
 */
public interface TitleManagerInterface {

    /**
     * Method to call beginning of application's life, to init the manager.
     */
    void initialize(Context context);

    /**
     * Method to set the default title service implementation to call backend retrieve services.
     */
    void setTitleService(TitleServiceInterface titleService);

    /**
     * Fetch all titles with a limit/offset by the context.
     */
    void retrieveTitles(final int inputFlags, int limit, int offset, @NonNull final CallbackLimited<Title> cb);

    /**
     * Fetch all titles within the context
     */
    void retrieveTitles(final int inputFlags, @NonNull final Callback<Title> cb);

    /**
     * Fetch purchased titles for the current context
     *
     */
    void retrieveTitlesWithPurchases(final int inputFlags, int limit, int offset, @NonNull final CallbackLimited<Title> cb);

    /**
     * Search for a term & retrieve all title that match it
     */
    void retrieveTitlesBySearchTerm(@NonNull String term, int inputFlags, @NonNull CallbackSearch<Title> cb);

    /**
     * Fetch latest {@link Issue}s available for the {@link Title} whose ID is passed and eventually since an input Date
     */
    void retrieveLatestIssuesForTitleID(@NonNull String titleID, @Nullable Date sinceDate, int inputFlags, @NonNull CallbackByIDs<Issue> cb);

    /**
     * Fetch available {@link Issue}s and their sources for the {@link Title} whose ID is passed
     */
    void retrieveIssueAndSourcesForTitleID(@NonNull String titleID, int inputFlags, @NonNull CallbackByIDs<Issue> cb);

    /**
     * Fetch title info from an ID
     * @deprecated use {@link #retrieveTitleByBundleID(String, int, CallbackByIDs)} instead
     */
    @Deprecated
    void retrieveTitleByID(@NonNull String titleID, int inputFlags, @NonNull CallbackByIDs<Title> cb);

    /**
     * Fetch title info from a bundle ID
     */
    void retrieveTitleByBundleID(@NonNull String titleBundleID, int inputFlags, @NonNull CallbackByIDs<Title> cb);

    /**
     * Fetch title info from a list of bundle ID
     */
    void retrieveTitlesByBundleIDs(@NonNull List<String> titleBundleIDs, boolean joinWithPurchases, int limit, int offset, int inputFlags, @NonNull CallbackByIDs<Title> cb);

    /**
     * Fetch titles linked to the category pointed by the ID
     */
    void retrieveTitlesInCategoryID(@NonNull String categoryID, int inputFlags, @NonNull CallbackByIDs<Title> cb);

    /**
     * Is the title with this ID flagged as a favorite
     */
    boolean isFavorite(@NonNull String titleID);

    /**
     * Set the flag favorite for a title
     */
    void setFavorite(@NonNull String titleID, boolean isFav);

    /**
     * This method gives order to delete the whole cache request on the database
     */
    void invalidateRequestCache();

    /**
     * This method gives order to delete the whole cache query on the database and so auto-delete related issues and docs
     */
    void invalidateQueriesCache();

    /**
     * This method gives order to delete the whole cache request & query on the database.
     */
    void invalidateCaches();
}
