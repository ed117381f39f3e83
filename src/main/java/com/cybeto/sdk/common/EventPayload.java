/*
 * Carries one event's fields, set once through the constructor, plus a send timestamp that
 * EventReporter.flush sets just before sending. toJson writes every field under its own key, and
 * toString is that JSON as text. getGroup and getKind let the reporter filter events by group.
 */
package com.cybeto.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event record as it is sent to the backend. Immutable but for the send timestamp.
 */
public final class EventPayload {

    /**
     * 2 on a broadband network and 1 otherwise, as set by EventReporter.record.
     */
    private final int connection;
    private final boolean rooted;
    /**
     * Time the event was recorded, in ms. This differs from timestamp, which is the send time.
     */
    private final long clientTime;
    /**
     * Name of an SdkSource constant. flush converts it back with valueOf, so any other text makes
     * valueOf throw there.
     */
    private final String group;
    private final String kind;
    private final String platform;
    private final String advertisingId;
    private final String publisherAppId;
    /**
     * Filled from the report methods' appId argument.
     */
    private final String advertiserId;
    private final String servingId;
    private final String reason;
    private final String message;
    private final String appId;
    private final String appVersion;
    private final String sdkVersion;
    private final String osVersion;
    private final String deviceModel;
    /**
     * Free text whose meaning depends on kind, for example old->new version for APP_UPDATED or the
     * error code for APP_OFFER_START_FAILED.
     */
    private final String extra;
    private final String clickUrl;
    private final long elapsedTime;
    private final long sessionElapsedTime;
    private final String innerType;
    /**
     * record always passes an empty string here.
     */
    private final String reportingId;
    private final long campaignId;
    /**
     * position, cycle, layout and unit are -1 when the event kind has none.
     */
    private final int position;
    private final int cycle;
    private final int layout;
    private final int unit;
    /**
     * Not final: it is 0 until setTimestamp runs, and 0 is what toJson writes for an event that
     * was never flushed.
     */
    private long timestamp;

    /**
     * Parameters follow field order. Many are strings of the same type, so a shifted argument
     * still compiles and lands under the wrong key.
     */
    public EventPayload(int connection, boolean rooted, long clientTime, String group, String kind, String platform,
                        String advertisingId, String publisherAppId, String advertiserId, String servingId,
                        String reason, String message, String appId, String appVersion, String sdkVersion,
                        String osVersion, String deviceModel, String extra, String clickUrl, long elapsedTime,
                        long sessionElapsedTime, String innerType, String reportingId, long campaignId,
                        int position, int cycle, int layout, int unit) {
        this.connection = connection;
        this.rooted = rooted;
        this.clientTime = clientTime;
        this.group = group;
        this.kind = kind;
        this.platform = platform;
        this.advertisingId = advertisingId;
        this.publisherAppId = publisherAppId;
        this.advertiserId = advertiserId;
        this.servingId = servingId;
        this.reason = reason;
        this.message = message;
        this.appId = appId;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
        this.extra = extra;
        this.clickUrl = clickUrl;
        this.elapsedTime = elapsedTime;
        this.sessionElapsedTime = sessionElapsedTime;
        this.innerType = innerType;
        this.reportingId = reportingId;
        this.campaignId = campaignId;
        this.position = position;
        this.cycle = cycle;
        this.layout = layout;
        this.unit = unit;
    }

    public String getGroup() {
        return group;
    }

    public String getKind() {
        return kind;
    }

    /**
     * Sets the time the event is handed to the sender.
     * @param timestamp time in ms
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return JSON-serialization of the event, as it is sent.
     */
    public JSONObject toJson() {
        // A new object is built on every call, so callers can change it without touching the
        // event.
        JSONObject json = new JSONObject();
        try {
            json.put("connection", connection);
            json.put("rooted", rooted);
            json.put("clientTime", clientTime);
            json.put("group", group);
            json.put("kind", kind);
            json.put("platform", platform);
            json.put("advertisingId", advertisingId);
            json.put("publisherAppId", publisherAppId);
            json.put("advertiserId", advertiserId);
            json.put("servingId", servingId);
            json.put("reason", reason);
            json.put("message", message);
            json.put("appId", appId);
            json.put("appVersion", appVersion);
            json.put("sdkVersion", sdkVersion);
            json.put("osVersion", osVersion);
            json.put("deviceModel", deviceModel);
            json.put("extra", extra);
            json.put("clickUrl", clickUrl);
            json.put("elapsedTime", elapsedTime);
            json.put("sessionElapsedTime", sessionElapsedTime);
            json.put("innerType", innerType);
            json.put("reportingId", reportingId);
            json.put("campaignId", campaignId);
            json.put("position", position);
            json.put("cycle", cycle);
            json.put("layout", layout);
            json.put("unit", unit);
            // Read at call time, so JSON built before flush shows 0.
            json.put("timestamp", timestamp);
        } catch (JSONException e) {
            // impossible exception
            throw new InternalError("Got impossible JSONException");
        }
        return json;
    }

    @Override
    public String toString() {
        // Builds the full JSON on each call, so it costs as much as toJson.
        return toJson().toString();
    }
}
