package com.ralvavan.dp.kioskkit.listener.callbacks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.List;

/**
 * Callback returning result of a single call
 */
public interface CallbackByIDs<T> {

    /**
     * @param data data
     * @param flag result flags
     * @param ids requested ids
     * @param error pass a Error contains error number & message
     */
    void callback(@Nullable List<T> data, int flag, @NonNull List<String> ids, @NonNull ConnectionError error);
}
