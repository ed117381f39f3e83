/*
 * Stand-in for Google Play services' advertising ID client
 * (com.google.android.gms.ads.identifier.AdvertisingIdClient), which no package registry here
 * serves. It is NOT the real thing: it has only what the SDK calls, and it keeps its own ID,
 * a random UUID generated once and stored in SharedPreferences. Limit-ad-tracking is false
 * unless the preference KEY_LIMIT_AD_TRACKING in PREFS_NAME says otherwise. When the preference
 * KEY_UNAVAILABLE in PREFS_NAME is true, it fails with an IOException as an absent ID service does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Gives the advertising ID of this device and the user's limit-ad-tracking choice.
 */
public class AdvertisingIdClient {

    /**
     * SharedPreferences file holding the ID and the limit-ad-tracking flag.
     */
    public static final String PREFS_NAME = "advertisingIdStandIn";

    /**
     * Key of the advertising ID in {@link #PREFS_NAME}.
     */
    public static final String KEY_ID = "advertisingId";

    /**
     * Key of the limit-ad-tracking flag in {@link #PREFS_NAME}.
     */
    public static final String KEY_LIMIT_AD_TRACKING = "limitAdTracking";

    /**
     * Key of the flag in {@link #PREFS_NAME} that makes the ID service unavailable.
     */
    public static final String KEY_UNAVAILABLE = "unavailable";

    /**
     * The constructor is private here, while the Play services class has a public constructor
     * taking a Context, along with start, getInfo and finish; only the static call exists in this
     * stub.
     */
    private AdvertisingIdClient() {
    }

    /**
     * Gets the advertising ID info, creating and storing the ID on first use.
     * @param context Android context
     * @return advertising ID info
     * @throws IOException when the service is unavailable or a new ID can't be stored
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Unlike the Play services client, which throws IllegalStateException on the main thread,
        // this stub has no thread check.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_UNAVAILABLE, false)) {
            throw new IOException("Advertising ID service unavailable");
        }
        String id;
        synchronized (AdvertisingIdClient.class) {
            id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                if (!prefs.edit().putString(KEY_ID, id).commit()) {
                    throw new IOException("Failed to store the advertising ID");
                }
            }
        }
        return new Info(id, prefs.getBoolean(KEY_LIMIT_AD_TRACKING, false));
    }

    /**
     * Advertising ID and limit-ad-tracking flag.
     */
    public static final class Info {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
