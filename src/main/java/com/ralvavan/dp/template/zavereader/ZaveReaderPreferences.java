/*
 * Persists the last accepted issue hash and an AVE url in a private SharedPreferences file,
 * caching both in fields loaded once in the constructor. commitHash updates the cached hash and
 * writes both values back. The url is only read from storage and written back unchanged. Missing
 * keys load as empty strings, which the controller treats as no known version.
 */
package com.ralvavan.dp.template.zavereader;

import android.content.Context;
import android.content.SharedPreferences;

public class ZaveReaderPreferences {

    private static final String PREF_NAME = "ZaveReaderPreferences";
    private static final String KEY_HASH = "KeyHash";
    private static final String KEY_AVE_URL = "KeyAveUrl";

    private SharedPreferences _preferenceManager;
    private String _hash;
    private String _aveUrl;

    public ZaveReaderPreferences(Context context) {
        _preferenceManager = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Load the info from sharePref
     */
    private void load() {
        _hash = _preferenceManager.getString(KEY_HASH, "");
        _aveUrl = _preferenceManager.getString(KEY_AVE_URL, "");
    }

    /**
     * Actually commit all the info to sharePref
     */
    private void commit() {
        SharedPreferences.Editor prefEdit = _preferenceManager.edit();
        prefEdit.putString(KEY_HASH, _hash);
        prefEdit.putString(KEY_AVE_URL, _aveUrl);
        // commit writes synchronously, so a hash stored just before a delete or download is
        // already on disk when that work begins.
        prefEdit.commit();
    }

    // GENERAL
    public void commitHash(String hash) {
        _hash = hash;
        commit();
    }

    // GETTER
    public String getHash() {
        return _hash;
    }
}
