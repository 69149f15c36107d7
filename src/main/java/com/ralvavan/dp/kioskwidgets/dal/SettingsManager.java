package com.ralvavan.dp.kioskwidgets.dal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the kiosk kept in the shared preferences, such as the hash of each downloaded
 * source of an issue.
 */
public class SettingsManager {

    private static final String PREFS_NAME = "KioskSettingsManager";
    private static final String KEY_ISSUE_HASH = "issue_hash_";

    /**
     * Keeps the hash of a source of an issue; null forgets it.
     *
     * @param context  the context
     * @param issueId  the issue id
     * @param sourceId the source id
     * @param hash     the hash, "" for none, null to remove it
     */
    public static void addIssueHash(Context context, String issueId, String sourceId, String hash) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        String key = KEY_ISSUE_HASH + issueId + "_" + sourceId;
        if (hash != null) {
            editor.putString(key, hash);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }
}
