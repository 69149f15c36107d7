package com.ralvavan.dp.kioskwidgets.utils;

/**
 * Whether the user interface must ignore touches while a request runs (e.g. linking an
 * account).
 */
public class TouchLocker {

    private static TouchLocker sInstance;

    private volatile boolean _locked;

    private TouchLocker() {
    }

    public static synchronized TouchLocker getInstance() {
        if (sInstance == null) {
            sInstance = new TouchLocker();
        }
        return sInstance;
    }

    public void lock() {
        _locked = true;
    }

    public void unlock() {
        _locked = false;
    }
}
