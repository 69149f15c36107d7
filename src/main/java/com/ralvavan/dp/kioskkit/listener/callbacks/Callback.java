package com.ralvavan.dp.kioskkit.listener.callbacks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.List;

/**
 * General callback
 */
public interface Callback<T> {

    /**
     * Flag used in the callback to specifiy that the result comes from the cache
     */
    int FLAG_CACHE = 0x01;

    /**
     * Flag used in the callback to specifiy that the result comes from the webservice
     */
    int FLAG_WEBSERVICE = 0x02;

    /**
     * Flag used in the callback to specifiy that the calls are still called
     */
    int FLAG_MORE_CALLS = 0x10000;

    /**
     * Flag used in the callback to specifiy that there are more elements to load
     */
    int FLAG_MORE_TO_LOAD = 0x20000;

    // OPTION FLAGS

    /**
     * Flag used with request in order to specify to execute a force reload of data by binding them to the passed managed object
     */
    int FLAG_OPTION_BIND = 0x200;

    /**
     * Flag used with request in order to specify : not use null cache
     */
    int FLAG_OPTION_IGNORE_NULL_CACHE = 0x100;

    /**
     * Flag used with request and multiple call in order to clear differences
     */
    int FLAG_OPTION_CLEAR_DIFFERENCES = 0x400;

    /**
     * Flag used with request in order to specify to not use the outdated cache
     */
    int FLAG_OPTION_IGNORE_OUTDATED_CACHE = 0x0800;

    /**
     * Flag used with request in order to specify to call directly the webservice even if cache is valid
     */
    int FLAG_OPTION_FORCE_WEBSERVICE = 0x1000;

    /**
     * Flag used with request in order to specify to not get data from the internal database
     */
    int FLAG_OPTION_IGNORE_DATABASE = 0x2000;

    /**
     * Flag sum used to perform a simple request (cache, web service, no null cache)
     */
    int REQUEST_DEFAULT = FLAG_CACHE | FLAG_WEBSERVICE | FLAG_OPTION_IGNORE_NULL_CACHE;

    /**
     * Sentinel value for limit and offset arguments of the limited callbacks, meaning no bound is
     * applied.
     */
    int NO_LIMIT = -1;

    int NO_OFFSET = -1;

    /**
     * Callback returning result of a single call
     *
     * @param data data
     * @param flag result flags
     * @param error pass a Error contains error number & message
     */
    void callback(@Nullable List<T> data, int flag, @NonNull ConnectionError error);
}
