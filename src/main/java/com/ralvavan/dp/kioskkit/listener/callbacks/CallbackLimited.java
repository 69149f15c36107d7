package com.ralvavan.dp.kioskkit.listener.callbacks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.List;

/**
 * General callback
 */
public interface CallbackLimited<T> {

    /**
     * Callback returning result of a single call
     *
     * @param data data
     * @param flag result flags
     * @param error pass a Error contains error number & message
     */
    void callback(@Nullable List<T> data, int flag, int limit, int offset, @NonNull ConnectionError error);
}
