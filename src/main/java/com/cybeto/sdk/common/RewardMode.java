/*
 * Parses the shared configuration keys once, in its constructor, into final fields, with defaults
 * for every key except enabled. The active event group names become SdkSource values.
 * groupSettings turns them into the per-group EventGroupSettings that
 * AdvertisingIdProvider.applySettings feeds to EventReporter, together with BatchSettings.
 * applyHttpFallbackUrl is a static helper for maps of icon URLs.
 */
package com.cybeto.sdk.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cybeto.sdk.common.util.Logger;

/**
 * The part of the configuration JSON that every SDK side shares: whether it is enabled, the
 * backend's timestamp, the refresh interval, the event groups to report and how to batch them.
 * Immutable.
 */
public class RewardMode implements NonObfuscatable {

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_DISABLED_REASON = "disabledReason";
    private static final String KEY_CONFIGURATION_TIMESTAMP = "configurationTimestamp";
    private static final String KEY_REFRESH_INTERVAL_SECONDS = "refreshIntervalSeconds";
    private static final String KEY_ACTIVE_EVENT_GROUPS = "activeEventGroups";
    private static final String KEY_PUBLISHER_ID = "publisherId";
    private static final String KEY_CLAIM_EXPIRY = "claimExpiry";
    private static final String KEY_BATCH_SIZE = "batchSize";
    private static final String KEY_BATCH_DELAY_SECONDS = "batchDelaySeconds";

    /**
     * Ways a reward can be claimed.
     */
    public enum ClaimStrategy implements NonObfuscatable {
        LOCAL_SYNC,
        LOCAL_ASYNC,
        SERVER_ASYNC,
        LOCAL_REWARDING_CLICK,
        LOCAL_REWARDING_CLICK_SVC
    }

    /**
     * Event groups, each of which the configuration turns on by listing it.
     */
    public enum SdkSource implements NonObfuscatable {
        GMS,
        EVENTS,
        SESSIONS,
        REPORTING,
        TRACKING,
        ADVERTISER_SESSION
    }

    /**
     * Whether one event group is reported.
     */
    public static final class EventGroupSettings {
        private final SdkSource group;
        private final boolean enabled;

        /**
         * Package-private, so only code in this package builds one, such as groupSettings.
         */
        EventGroupSettings(SdkSource group, boolean enabled) {
            this.group = group;
            this.enabled = enabled;
        }

        public SdkSource getGroup() {
            return group;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * How many events go in one batch, and how long the first of them may wait for the others.
     */
    public static final class BatchSettings {
        private final int size;
        private final long delayMillis;

        /**
         * delayMillis arrives already in ms, because the RewardMode constructor converts it from
         * seconds.
         */
        BatchSettings(int size, long delayMillis) {
            this.size = size;
            this.delayMillis = delayMillis;
        }

        public int getSize() {
            return size;
        }

        public long getDelayMillis() {
            return delayMillis;
        }
    }

    private final boolean enabled;
    private final String disabledReason;
    private final long configurationTimestamp;
    /**
     * The local fetch time passed in, not read from JSON. configurationTimestamp is the backend's
     * own time.
     */
    private final long fetchTimestamp;
    private final int refreshIntervalSeconds;
    private final List<SdkSource> activeEventGroups;
    private final String publisherId;
    private final long claimExpiry;
    private final BatchSettings batchSettings;

    /**
     * Reads the shared keys. "enabled" is required; the rest default. A disabled configuration
     * reports no event group.
     *
     * @param json configuration from the backend
     * @param fetchTimestamp time the configuration was fetched, in ms
     * @throws JSONException when "enabled" is missing
     */
    public RewardMode(JSONObject json, long fetchTimestamp) throws JSONException {
        this.fetchTimestamp = fetchTimestamp;
        // getBoolean throws when the key is missing or not readable as a boolean, which fails the
        // whole configuration.
        enabled = json.getBoolean(KEY_ENABLED);
        disabledReason = json.optString(KEY_DISABLED_REASON, "");
        configurationTimestamp = json.optLong(KEY_CONFIGURATION_TIMESTAMP, 0);
        // Defaults to one hour when absent.
        refreshIntervalSeconds = json.optInt(KEY_REFRESH_INTERVAL_SECONDS, 3600);
        publisherId = json.optString(KEY_PUBLISHER_ID, "");
        // Defaults to 0 when absent.
        claimExpiry = json.optLong(KEY_CLAIM_EXPIRY, 0);
        // Size is clamped to at least 1, so 0 or -3 become 1 and a queue of one event always meets
        // it. Delay seconds become ms, so 5 gives 5000.
        batchSettings = new BatchSettings(Math.max(1, json.optInt(KEY_BATCH_SIZE, 1)),
                json.optLong(KEY_BATCH_DELAY_SECONDS, 0) * 1000L);

        List<SdkSource> groups = new ArrayList<SdkSource>();
        JSONArray groupArray = json.optJSONArray(KEY_ACTIVE_EVENT_GROUPS);
        // A disabled configuration keeps the list empty even when groups are listed, so every
        // group setting reports disabled.
        if (enabled && groupArray != null) {
            for (int i = 0; i < groupArray.length(); i++) {
                try {
                    // valueOf is case-sensitive, so a lowercase or unknown name is skipped with a
                    // debug log, and the remaining names are still read.
                    groups.add(SdkSource.valueOf(groupArray.getString(i)));
                } catch (Exception e) {
                    Logger.debug("RewardMode", "Unknown event group: {0}", groupArray.opt(i));
                }
            }
        }
        // Wrapped as unmodifiable, so callers can't change the list the getter returns.
        activeEventGroups = Collections.unmodifiableList(groups);
    }

    /**
     * Rewrites https icon URLs to plain http when the fallback is on.
     *
     * @param urls icon URLs by size, changed in place
     * @param httpFallbackUrlEnabled fallback flag
     * @throws MalformedURLException when a rewritten URL is invalid
     */
    public static void applyHttpFallbackUrl(Map<String, URL> urls, boolean httpFallbackUrlEnabled) throws MalformedURLException {
        // When the fallback is off or the map is null, nothing changes.
        if (!httpFallbackUrlEnabled || urls == null) {
            return;
        }
        for (Map.Entry<String, URL> entry : urls.entrySet()) {
            URL url = entry.getValue();
            if ("https".equals(url.getProtocol())) {
                // setValue during entrySet iteration is allowed because it changes no keys. Host,
                // port and getFile (path plus query) are kept, and any fragment is dropped. A URL
                // without a port keeps -1, so the http default applies, while an explicit port
                // such as 443 stays on the http URL.
                entry.setValue(new URL("http", url.getHost(), url.getPort(), url.getFile()));
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisabledReason() {
        return disabledReason;
    }

    public long getConfigurationTimestamp() {
        return configurationTimestamp;
    }

    public long getFetchTimestamp() {
        return fetchTimestamp;
    }

    public int getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    public List<SdkSource> getActiveEventGroups() {
        return activeEventGroups;
    }

    public String getPublisherId() {
        return publisherId;
    }

    /**
     * @return claim expiry in seconds
     */
    public long getClaimExpiry() {
        return claimExpiry;
    }

    public EventGroupSettings getEventSettings() {
        return groupSettings(SdkSource.EVENTS);
    }

    public EventGroupSettings getSessionSettings() {
        return groupSettings(SdkSource.SESSIONS);
    }

    public EventGroupSettings getReportingSettings() {
        return groupSettings(SdkSource.REPORTING);
    }

    public EventGroupSettings getTrackingSettings() {
        return groupSettings(SdkSource.TRACKING);
    }

    public BatchSettings getBatchSettings() {
        return batchSettings;
    }

    private EventGroupSettings groupSettings(SdkSource group) {
        // Builds a fresh object on each call. Only four getters use it, so GMS and
        // ADVERTISER_SESSION never get settings.
        return new EventGroupSettings(group, activeEventGroups.contains(group));
    }
}
