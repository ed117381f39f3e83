/*
 * Reads one boolean flag from a private preferences file; nothing here writes it, so it stays
 * false until something else stores true under the key.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;

/**
 * Reads the library settings kept in SharedPreferences.
 */
public final class SharedPreferencesHelper {

    private static final String PREFS_NAME = "sdkSettings";
    /**
     * A value of another type stored under this key would make getBoolean throw
     * ClassCastException.
     */
    private static final String KEY_HTTP_FALLBACK_URL = "httpFallbackUrl";

    private SharedPreferencesHelper() {
    }

    /**
     * Checks whether the plain http fallback URLs are to be used.
     * @param context Android context
     * @return true when the setting is on, false by default
     */
    public static boolean isHttpFallbackUrlEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_HTTP_FALLBACK_URL, false);
    }
}
