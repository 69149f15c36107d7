package com.ralvavan.utils.cache;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread safe in-memory cache that keeps at most a given number of entries, dropping the least
 * recently used one first, and optionally forgets entries after a time to live.
 *
 * @param <K> the key type
 * @param <V> the value type; null values may be stored and read back as null
 */
public class CacheService<K, V> {

    private final int _maxSize;
    private final long _timeToLiveMs;
    private final LinkedHashMap<K, Entry<V>> _entries;

    private static class Entry<V> {
        final V value;
        final long time;

        Entry(V value, long time) {
            this.value = value;
            this.time = time;
        }
    }

    /**
     * A cache whose entries never expire.
     *
     * @param maxSize the greatest number of entries kept
     */
    public CacheService(int maxSize) {
        this(maxSize, -1L);
    }

    /**
     * @param maxSize the greatest number of entries kept
     * @param timeToLiveMs how long an entry stays, in milliseconds; negative for ever
     */
    public CacheService(final int maxSize, long timeToLiveMs) {
        _maxSize = maxSize;
        _timeToLiveMs = timeToLiveMs;
        _entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return size() > _maxSize;
            }
        };
    }

    /**
     * @return the value stored for the key, or null when there is none or it expired
     */
    public synchronized V get(K key) {
        Entry<V> entry = _entries.get(key);
        if (entry == null) {
            return null;
        }
        if (_timeToLiveMs >= 0 && SystemClock.elapsedRealtime() - entry.time > _timeToLiveMs) {
            _entries.remove(key);
            return null;
        }
        return entry.value;
    }

    /**
     * Stores the value (which may be null) for the key, replacing any previous one.
     */
    public synchronized void put(K key, V value) {
        _entries.put(key, new Entry<V>(value, SystemClock.elapsedRealtime()));
    }

    /**
     * Removes every entry.
     */
    public synchronized void clear() {
        _entries.clear();
    }
}
