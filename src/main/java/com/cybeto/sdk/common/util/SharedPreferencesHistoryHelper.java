/*
 * Records and reads per-app last-played times in a private preferences file, where the app ID
 * itself is the key and the value is System.currentTimeMillis() at the last update.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time each app was last played, keyed by app ID.
 */
public final class SharedPreferencesHistoryHelper {

    private static final String PREFS_NAME = "playHistory";

    private SharedPreferencesHistoryHelper() {
    }

    /**
     * Gets when the app was last played.
     * @param context Android context
     * @param appId app ID
     * @return timestamp in milliseconds, or 0 when never played
     */
    public static long getLastPlayedTimestamp(Context context, String appId) {
        // 0 is the default, so an app that was never recorded reads as played at the epoch.
        return getPrefs(context).getLong(appId, 0);
    }

    /**
     * Stores the current time as the time the app was last played.
     * @param context Android context
     * @param appId app ID
     */
    public static void updateLastPlayedTimestamp(Context context, String appId) {
        // apply updates memory at once and writes to disk in the background, so a read made right
        // after sees the new time.
        getPrefs(context).edit().putLong(appId, System.currentTimeMillis()).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
