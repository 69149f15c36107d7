/*
 * Acts as a thin facade over an injected title service: every query, favorite and cache method
 * forwards its arguments to that service. The constructor and initialize ignore their context, so
 * setTitleService must be called before any other method. The two-argument retrieveTitles adds the
 * only real logic: it requests with limit and offset of -1 and adapts the paged callback into a
 * plain Callback. retrieveTitlesWithPurchases wraps the caller's callback and passes every field
 * through.
 */
package com.ralvavan.dp.kioskwidgets.manager.title;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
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
 * Implementation of {@link TitleManagerInterface}
 */
public class TitleManagerImpl implements TitleManagerInterface {

    /**
     * Package-private and set only by setTitleService; every other method dereferences it without
     * a null check.
     */
    TitleServiceInterface _titleService;

    /**
     * The context is not kept; the instance has no usable state until setTitleService is called.
     */
    public TitleManagerImpl(Context context) {
    }

    /**
     * Method to call beginning of application's life to init the manager
     */
    @Override
    public void initialize(Context context) {
    }

    public void setTitleService(TitleServiceInterface titleService) {
        _titleService = titleService;
    }

    @Override
    public void retrieveTitles(int inputFlags, int limit, int offset, @NonNull CallbackLimited<Title> cb) {
        _titleService.retrieveTitles(inputFlags, limit, offset, cb);
    }

    @Override
    public void retrieveTitles(int inputFlags, @NonNull final Callback<Title> cb) {

        // The same -1 value is sent for both limit and offset when all titles are wanted.
        final int LIMIT_ALL = -1;
        final int OFFSET_ALL = -1;

        // Routes through this class's own paged overload, so an override of that method also
        // affects this one; the limit and offset echoed back are dropped when calling cb.
        retrieveTitles(inputFlags, LIMIT_ALL, OFFSET_ALL, new CallbackLimited<Title>() {
            @Override
            public void callback(@Nullable List<Title> result, int outputFlags, int limit, int offset, @NonNull ConnectionError error) {
                cb.callback(result, outputFlags, error);
            }
        });

    }

    @Override
    public void retrieveTitlesWithPurchases(int inputFlags, int limit, int offset, @NonNull final CallbackLimited<Title> cb) {

        // The wrapper forwards result, flags, limit, offset and error unchanged, so cb receives
        // what the service reports.
        _titleService.retrieveTitlesWithPurchases(inputFlags, limit, offset, new CallbackLimited<Title>() {
            @Override
            public void callback(@Nullable List<Title> result, int outputFlags, int limit, int offset, @NonNull ConnectionError error) {
                cb.callback(result, outputFlags, limit, offset, error);
            }
        });
    }

    @Override
    public void retrieveTitlesBySearchTerm(@NonNull String term, int inputFlags, @NonNull CallbackSearch<Title> cb) {
        _titleService.retrieveTitlesBySearchTerm(term, inputFlags, cb);
    }

    @Override
    public void retrieveLatestIssuesForTitleID(@NonNull String titleID, @Nullable Date sinceDate, int inputFlags, @NonNull CallbackByIDs<Issue> cb) {
        _titleService.retrieveLatestIssuesForTitleID(titleID,sinceDate, inputFlags, cb);
    }

    @Override
    public void retrieveIssueAndSourcesForTitleID(@NonNull String titleID, int inputFlags, @NonNull CallbackByIDs<Issue> cb) {
        _titleService.retrieveIssueAndSourcesForTitleID(titleID, inputFlags, cb);
    }

    /*
    Use retrieveTitleByBundleID FROM NOW ON
     */
    @Override
    public void retrieveTitleByID(@NonNull String titleID, int inputFlags, @NonNull CallbackByIDs<Title> cb) {
        _titleService.retrieveTitleByID(titleID, inputFlags, cb);
    }

    @Override
    public void retrieveTitleByBundleID(@NonNull String titleBundleID, int inputFlags, @NonNull CallbackByIDs<Title> cb) {
        _titleService.retrieveTitleByBundleID(titleBundleID, inputFlags, cb);
    }

    @Override
    public void retrieveTitlesByBundleIDs(@NonNull List<String> titleBundleIDs, boolean joinWithPurchases, int limit, int offset, int inputFlags, @NonNull CallbackByIDs<Title> cb){
        _titleService.retrieveTitlesByBundleIDs(titleBundleIDs,joinWithPurchases,limit,offset,inputFlags,cb);
    }

    @Override
    public void retrieveTitlesInCategoryID(@NonNull String categoryID, int inputFlags, @NonNull CallbackByIDs<Title> cb) {
        // The interface's retrieveTitlesInCategoryID maps onto the service's
        // retrieveTitlesInCategory with the same arguments.
        _titleService.retrieveTitlesInCategory(categoryID, inputFlags, cb);
    }

    @Override
    public boolean isFavorite(@NonNull String titleID) {
        // Answers synchronously from the service, unlike the callback-based queries.
        return _titleService.isFavorite(titleID);
    }

    @Override
    public void setFavorite(@NonNull String titleID, boolean isFav) {
        _titleService.setFavorite(titleID, isFav);
    }

    @Override
    public void invalidateRequestCache() {
        _titleService.invalidateRequestCache();
    }

    @Override
    public void invalidateQueriesCache() {
        _titleService.invalidateQueriesCache();
    }

    @Override
    public void invalidateCaches() {
        // Forwarded as a single service call instead of calling invalidateRequestCache and
        // invalidateQueriesCache in turn.
        _titleService.invalidateCaches();
    }
}
