package com.ralvavan.utils.cache;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Remembers when requests were made, to tell whether one made recently is still up to date.
 *
 * @param <K> the request key type
 */
public class CacheRequestTimer<K> {

    /**
     * How long a recorded request stays up to date: five minutes.
     */
    public static final long DEFAULT_VALIDITY_MS = 5 * 60 * 1000;

    private final HashMap<K, Long> _requestTimes = new HashMap<K, Long>();

    /**
     * Creates an empty timer.
     */
    public CacheRequestTimer() {
    }

    /**
     * Records that the request with this key was made now.
     */
    public synchronized void add(K key) {
        _requestTimes.put(key, SystemClock.elapsedRealtime());
    }

    /**
     * @return true when the request with this key was recorded less than five minutes ago
     */
    public synchronized boolean isUpToDate(K key) {
        Long time = _requestTimes.get(key);
        if (time == null) {
            return false;
        }
        if (SystemClock.elapsedRealtime() - time > DEFAULT_VALIDITY_MS) {
            _requestTimes.remove(key);
            return false;
        }
        return true;
    }

    /**
     * Forgets every recorded request.
     */
    public synchronized void clear() {
        _requestTimes.clear();
    }
}
