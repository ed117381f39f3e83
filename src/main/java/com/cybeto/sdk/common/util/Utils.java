/*
 * Collects stateless helpers the library shares: the choice of backend URL from a preference set
 * by the host app, SHA-1 hashing and Base64 decoding, conversion of org.json values to Java maps
 * and lists, and Android checks for threads, installed apps, network state and su binaries.
 * Nothing is cached, and each call reads preferences or queries the system again, so a changed
 * setting takes effect on the next call.
 */
package com.cybeto.sdk.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common helpers.
 */
public final class Utils {

    /**
     * SharedPreferences file holding the backend settings.
     */
    public static final String BACKEND_PREFS = "sdkBackend";

    /**
     * Key of the backend base URL (ending with "/") in {@link #BACKEND_PREFS}.
     */
    public static final String BACKEND_URL_KEY = "url";

    /**
     * Used whenever the backend preference is missing or blank.
     */
    private static final String PRODUCTION_BACKEND_URL = "https://api.cybeto.com/";

    /**
     * Probed in order by isRooted, and the first one that exists ends the search.
     */
    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"
    };

    private Utils() {
    }

    /**
     * Gets the platform name.
     * @return "ANDROID"
     */
    public static String getPlatform() {
        return "ANDROID";
    }

    /**
     * Checks that the string has any non-whitespace character.
     * @param str string to check
     * @return true when the string is not null and not blank
     */
    public static boolean hasText(String str) {
        // Trimming means a string of only spaces counts as no text, while " a " has text.
        return str != null && str.trim().length() > 0;
    }

    /**
     * @throws IllegalStateException when not called on the main thread
     */
    public static void ensureMainThread() {
        // A thread without a looper gets null from myLooper, which never equals the main looper,
        // so such a thread throws too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }

    /**
     * Checks whether the host app has set the backend URL setting.
     * @param context Android context
     * @return true when {@link #BACKEND_URL_KEY} is set in {@link #BACKEND_PREFS}
     */
    public static boolean isDevBackendEnabled(Context context) {
        // Uses the same hasText test as getBackendUrl, so this is true exactly when getBackendUrl
        // returns the stored value instead of the production one.
        return hasText(context.getSharedPreferences(BACKEND_PREFS, Context.MODE_PRIVATE)
                .getString(BACKEND_URL_KEY, null));
    }

    /**
     * @return the backend base URL the host app set in {@link #BACKEND_PREFS}, else the production one
     */
    public static String getBackendUrl(Context context) {
        String url = context.getSharedPreferences(BACKEND_PREFS, Context.MODE_PRIVATE).getString(BACKEND_URL_KEY, null);
        // A blank stored value falls back the same way as a missing one.
        return hasText(url) ? url : PRODUCTION_BACKEND_URL;
    }

    /**
     * Encodes the SHA-1 digest of the UTF-8 bytes of a string.
     * @param str string to digest
     * @return lower-case hex digest
     */
    public static String encodeToSha1(String str) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this only wraps the checked exception in
            // an unchecked one.
            throw new IllegalStateException(e);
        }
        byte[] hash = digest.digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The mask drops sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf is 10,
            // which gives 'a'; the low nibble 0xB gives 'b'. The 20-byte digest becomes 40
            // characters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Decodes a Base64 string to UTF-8 text.
     * @param str Base64 encoded string
     * @return decoded text
     */
    public static String decodeFromBase64(String str) {
        // Base64.DEFAULT accepts line breaks in the input, and malformed input makes decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * Converts a JSON object of strings to a map.
     * @param json JSON object, may be null
     * @return map, empty when json is null
     */
    public static Map<String, String> convertToStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string values such as numbers into their string form, so
                // every value lands as a String.
                map.put(key, json.optString(key));
            }
        }
        return map;
    }

    /**
     * Converts a JSON object of URL strings to a map.
     * @param json JSON object, may be null
     * @return map, empty when json is null
     * @throws MalformedURLException when a value is not a valid URL
     */
    public static Map<String, URL> convertToUrlMap(JSONObject json) throws MalformedURLException {
        Map<String, URL> map = new HashMap<String, URL>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The first value that is not a valid URL throws, and the entries gathered so far
                // are lost.
                map.put(key, new URL(json.optString(key)));
            }
        }
        return map;
    }

    /**
     * Converts the JSON array under the key to a list of strings.
     * @param json JSON object
     * @param key key of the array
     * @return list of strings or null when there is no array under the key
     */
    public static List<String> convertToStrings(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        // A missing key and a non-array value both give null, while an empty array gives an empty
        // list, so callers can tell the two cases apart.
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Gets the language code of the default locale.
     * @return language code, e.g. "en"
     */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Checks whether an app is installed.
     * @param context Android context
     * @param appId app package name
     * @return true when installed
     */
    public static boolean isAppInstalled(Context context, String appId) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and that is the
            // only not-installed signal used.
            context.getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens an installed app with its launch intent.
     * @param context Android context
     * @param appId app package name
     * @param data data passed to the app as the intent data
     * @throws ActivityNotFoundException when the app has no launch intent
     */
    public static void openApp(Context context, String appId, String data) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appId);
        if (intent == null) {
            throw new ActivityNotFoundException("No launch intent for " + appId);
        }
        // data is parsed as a Uri and replaces any data already in the launch intent.
        intent.setData(Uri.parse(data));
        // NEW_TASK lets the call work from a non-Activity context such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens a URL with an ACTION_VIEW intent.
     * @param context Android context
     * @param url URL to open
     * @throws ActivityNotFoundException when nothing handles the URL
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Checks whether the device has a connected network.
     * @param context Android context
     * @return true when connected
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return info != null && info.isConnected();
    }

    /**
     * Checks whether the device is connected through wifi or ethernet.
     * @param context Android context
     * @return true when connected over broadband
     */
    @SuppressWarnings("deprecation")
    public static boolean isBroadbandNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Mobile data and every other type count as not broadband even when connected.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                    || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Checks whether the su binary is in one of the usual paths.
     * @return true when the device looks rooted
     */
    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            // Only existence is checked; the binary is not run.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
