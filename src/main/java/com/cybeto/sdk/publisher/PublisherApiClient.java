/*
 * Builds JSON bodies and query strings for the publisher backend and sends them over
 * HttpURLConnection, blocking until an answer or an exception. All JSON calls go through post or
 * request, then requestOnce, which opens a connection with open(), writes the body, and maps 200
 * to the body, 304 to null and anything else to IOException. resolveClickUrl uses open() directly
 * and walks redirects by hand instead. The shared state is the base URL, clientConfig and
 * deviceInfo, set through the setters before calls. clientConfig both seeds the config request
 * body and switches the proxy and the test vendor header for every connection.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.cybeto.sdk.common.EventPayload;
import com.cybeto.sdk.common.EventReporter;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration.AdvertisersQuery.QueryField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the publisher backend over HTTP with JSON bodies. Every call blocks, so it runs on a
 * worker thread. The trailing retry flag of each call sends a failed request once more.
 */
public class PublisherApiClient implements EventReporter.Sender {

    /**
     * Tag passed to Logger when a request is retried.
     */
    private static final String logTag = PublisherApiClient.class.getName();
    /**
     * Limits resolveClickUrl to ten hops; the eleventh is never tried and the method throws
     * instead.
     */
    private static final int MAX_REDIRECTS = 10;

    private final String apiKey;
    private final String advertisingId;
    private final String userAgent;
    private final boolean trackingLimited;
    private String baseUrl;
    /**
     * Copied key by key into every configuration request and read in open() for "proxyEnabled" and
     * "testVendorId". Both accesses synchronize on the object this field points to.
     */
    private JSONObject clientConfig = new JSONObject();
    /**
     * Sent as the "device" value of each configuration request. It starts empty, so an unset value
     * goes out as {}.
     */
    private JSONObject deviceInfo = new JSONObject();

    /**
     * Stores the identity values sent with requests. The API key and user agent become headers on
     * every connection, and the advertising ID and tracking flag go into configuration requests.
     */
    public PublisherApiClient(Context context, String apiKey, String advertisingId, String userAgent, boolean trackingLimited) {
        this.apiKey = apiKey;
        this.advertisingId = advertisingId;
        this.userAgent = userAgent;
        this.trackingLimited = trackingLimited;
        this.baseUrl = Utils.getBackendUrl(context);
    }

    /**
     * @param baseUrl backend base URL, ending in "/"
     */
    public void setEndpoints(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setClientConfig(JSONObject clientConfig) {
        this.clientConfig = clientConfig;
    }

    public void setDeviceInfo(JSONObject deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Asks for the configuration.
     *
     * @return the configuration JSON, or null when the backend has nothing newer than configTs
     */
    public JSONObject fetchConfiguration(Collection<String> installedAdvertiserIds, long configTs, boolean retry,
                                         Boolean hasPassedAgeGate, String variantId) throws IOException, JSONException {
        // The body starts as a copy of all clientConfig entries, and the fixed keys are put
        // afterwards. A clientConfig key such as "configTimestamp" is therefore overwritten, and
        // "proxyEnabled" and "testVendorId" are sent along too.
        JSONObject body = new JSONObject();
        synchronized (clientConfig) {
            for (Iterator<String> keys = clientConfig.keys(); keys.hasNext();) {
                String key = keys.next();
                body.put(key, clientConfig.get(key));
            }
        }
        body.put("advertisingId", advertisingId);
        body.put("trackingLimited", trackingLimited);
        body.put("device", deviceInfo);
        // A null collection becomes an empty array, so "installedAdvertisers" is always present in
        // the body.
        body.put("installedAdvertisers", new JSONArray(installedAdvertiserIds == null ? new ArrayList<String>() : installedAdvertiserIds));
        body.put("configTimestamp", configTs);
        // A null value leaves "ageGatePassed" out entirely, so the body tells an unknown age gate
        // apart from false.
        if (hasPassedAgeGate != null) {
            body.put("ageGatePassed", hasPassedAgeGate.booleanValue());
        }
        if (variantId != null) {
            body.put("testVariant", variantId);
        }
        // request maps a 304 answer to null, which reaches the caller as null rather than as an
        // empty configuration.
        String answer = post("config", body, retry);
        return answer == null ? null : new JSONObject(answer);
    }

    /**
     * Follows the click URL's redirects through the backend to the store URL.
     *
     * @return the first URL that is not http(s), or the last page reached
     * @throws AppOfferStartException on an HTTP error, with its code
     */
    public String resolveClickUrl(URL clickUrl, String origin, String publisherId, Boolean videoOffered,
                                   Pair<Integer, Integer> position, GameWallConfiguration.LayoutType layout,
                                   GameWallConfiguration.UnitType unit) throws AppOfferStartException, IOException {
        // appendQuery drops null values, so a click with origin "icon", publisher "p1" and
        // position (2, 3), with the other fields null, builds
        // "origin=icon&publisherId=p1&row=2&column=3".
        StringBuilder query = new StringBuilder();
        appendQuery(query, "origin", origin);
        appendQuery(query, "publisherId", publisherId);
        appendQuery(query, "videoOffered", videoOffered);
        // A null position leaves out both row and column. A pair with one null side leaves out
        // only that side.
        if (position != null) {
            appendQuery(query, "row", position.first);
            appendQuery(query, "column", position.second);
        }
        // Layout and unit go out as the enum's toString text.
        appendQuery(query, "layout", layout);
        appendQuery(query, "unit", unit);
        String url = clickUrl + (clickUrl.getQuery() == null ? "?" : "&") + query;

        // Each pass makes one request to the current URL and either returns, throws, or moves url
        // to the next Location.
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            HttpURLConnection connection = open(new URL(url));
            // Automatic following is off so that every Location is seen here, including ones whose
            // scheme is not http.
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                // A 4xx or 5xx code stops the walk with the code, message and the original click
                // URL.
                if (code >= 400) {
                    throw new AppOfferStartException("HTTP error", code, connection.getResponseMessage(), clickUrl.toString());
                }
                String location = connection.getHeaderField("Location");
                // A 1xx or 2xx answer, or a 3xx without Location, means the current URL is the
                // final page reached.
                if (code < 300 || code >= 400 || location == null) {
                    return url;
                }
                String scheme = Uri.parse(location).getScheme();
                if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) {
                    return location;
                }
                url = new URL(new URL(url), location).toString();
            } finally {
                // Runs on return and throw as well, so every hop's connection is released.
                connection.disconnect();
            }
        }
        // Reached only after MAX_REDIRECTS hops that all redirected to http(s). Code 0 marks that
        // no HTTP error occurred.
        throw new AppOfferStartException("Too many redirects", 0, "Too many redirects", clickUrl.toString());
    }

    /**
     * @return points by advertiser app ID waiting on the server for this user
     */
    public Map<String, Integer> fetchServerRewards(boolean retry) throws IOException, JSONException {
        // GET with a null body, so requestOnce writes nothing. The answer is an object of app IDs
        // to amounts.
        JSONObject json = new JSONObject(request("GET", "rewards", null, retry));
        Map<String, Integer> rewards = new HashMap<String, Integer>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String appId = keys.next();
            // getInt throws JSONException for a value that is not a number. For example,
            // {"com.a":50} yields com.a → 50.
            rewards.put(appId, json.getInt(appId));
        }
        return rewards;
    }

    /**
     * Sends {"key":…, "id":…}. The answer body is ignored, and only a failure shows, as
     * IOException.
     */
    public void clearDeviceData(String key, String id, boolean retry) throws IOException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("key", key);
        body.put("id", id);
        post("clear", new JSONObject(body), retry);
    }

    /**
     * Builds {"configTimestamp":ts, "advertisers":{appId:{field:value}}}, with each QueryField
     * written through toString.
     */
    public void sendAdvertiserQueries(Map<String, Map<QueryField, String>> queries, long configTs, boolean retry) throws IOException {
        Map<String, Object> advertisers = new HashMap<String, Object>();
        for (Map.Entry<String, Map<QueryField, String>> entry : queries.entrySet()) {
            Map<String, Object> fields = new HashMap<String, Object>();
            for (Map.Entry<QueryField, String> field : entry.getValue().entrySet()) {
                fields.put(field.getKey().toString(), field.getValue());
            }
            advertisers.put(entry.getKey(), new JSONObject(fields));
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("configTimestamp", configTs);
        body.put("advertisers", new JSONObject(advertisers));
        post("queries", new JSONObject(body), retry);
    }

    /**
     * Sends the app IDs as the "apps" array, in the collection's order, together with the source.
     */
    public void sendConversions(Collection<String> appIds, String source, boolean retry) throws IOException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("apps", new JSONArray(appIds));
        body.put("source", source);
        post("conversions", new JSONObject(body), retry);
    }

    /**
     * Events are serialized in list order through toJson. The advertising ID sent here is the
     * parameter, not the field set in the constructor.
     */
    @Override
    public void sendEvents(List<EventPayload> events, String advertisingId, String source, boolean retry) throws IOException {
        JSONArray array = new JSONArray();
        for (EventPayload event : events) {
            array.put(event.toJson());
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("advertisingId", advertisingId);
        body.put("source", source);
        body.put("events", array);
        post("events", new JSONObject(body), retry);
    }

    /**
     * Serializes the body once, so a retry sends the same string.
     */
    private String post(String path, JSONObject body, boolean retry) throws IOException {
        return request("POST", path, body.toString(), retry);
    }

    /**
     * @return the answer's body, or null for 304 Not Modified
     */
    private String request(String method, String path, String body, boolean retry) throws IOException {
        // requestOnce also throws IOException for a non-200 code, so HTTP errors, timeouts and
        // connection failures are all retried once. A second failure propagates.
        try {
            return requestOnce(method, path, body);
        } catch (IOException e) {
            if (!retry) {
                throw e;
            }
            // Logs the path and the first failure's message before the second attempt.
            Logger.debug(logTag, "Retrying {0} after {1}", path, e.getMessage());
            return requestOnce(method, path, body);
        }
    }

    /**
     * Opens a new connection per attempt, so a retry never reuses a failed one.
     */
    private String requestOnce(String method, String path, String body) throws IOException {
        HttpURLConnection connection = open(new URL(baseUrl + path));
        try {
            connection.setRequestMethod(method);
            // Only a non-null body turns on output and sets the JSON content type. A GET sends no
            // body and no content type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                // The body is written in full and its stream closed before reading the code,
                // because getResponseCode completes the request.
                out.close();
            }
            int code = connection.getResponseCode();
            // 304 is the only code, besides 200, that does not throw.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return null;
            }
            // Any other code, 201 and 204 included, becomes an IOException naming the code and the
            // path.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + path);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads both switches under the clientConfig lock, then builds the connection outside it.
     */
    private HttpURLConnection open(URL url) throws IOException {
        boolean useProxy;
        String testVendorId;
        synchronized (clientConfig) {
            useProxy = clientConfig.optBoolean("proxyEnabled", false);
            testVendorId = clientConfig.optString("testVendorId", "");
        }
        // Without "proxyEnabled" set to true, Proxy.NO_PROXY bypasses any system proxy.
        HttpURLConnection connection = (HttpURLConnection) (useProxy ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
        // Both timeouts are 15 seconds, so a stalled hop or request fails with an IOException
        // after that time.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("X-Api-Key", apiKey);
        connection.setRequestProperty("User-Agent", userAgent);
        // The test vendor header is sent only when clientConfig holds a non-empty "testVendorId".
        if (Utils.hasText(testVendorId)) {
            connection.setRequestProperty("X-Test-Vendor-Id", testVendorId);
        }
        return connection;
    }

    /**
     * Appends name=value URL-encoded in UTF-8. The name is appended as it is, and null values add
     * nothing, not even the "&".
     */
    private static void appendQuery(StringBuilder query, String name, Object value) throws IOException {
        if (value == null) {
            return;
        }
        // The first pair gets no leading "&".
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(name).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
    }

    /**
     * Reads the stream in 4 KB chunks until -1 and decodes the result as UTF-8, whatever charset
     * the answer declares. The stream is closed in every case.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
