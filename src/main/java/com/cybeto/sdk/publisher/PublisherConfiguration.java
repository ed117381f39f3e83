/*
 * Turns a publisher configuration JSON object into typed, read-only values, and keeps a reference
 * to that same object. The superclass constructor runs first, and its isEnabled() result decides
 * whether any key is read: when it is false every field keeps its built-in default and an error is
 * logged. When enabled, each entry of the two advertiser arrays becomes an Advertiser with its
 * AdvertiserAssets, and the "advertisersQuery" object becomes an AdvertisersQuery that also turns
 * on session tracking. A malformed required value or advertiser throws out of the constructor,
 * while optional parts fall back to defaults. addAdvertiser and addInstalledAdvertiser later
 * append to both a parsed list and the stored JSON, so the two stay in step.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cybeto.sdk.common.RewardMode;
import com.cybeto.sdk.common.RewardMode.ClaimStrategy;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisherConfiguration extends RewardMode {

    /**
     * Top-level keys of the configuration object. KEY_ADVERTISERS is also read by
     * AdvertisersQuery, but from the nested "advertisersQuery" object rather than from the top
     * level.
     */
    private static final String KEY_DISABLED_ADVERTISERS = "disabledAdvertisers";
    private static final String KEY_ADVERTISERS = "advertisers";
    private static final String KEY_INSTALLED_ADVERTISERS = "installedAdvertisers";
    private static final String KEY_MAX_CAPPED_AMOUNT = "maxCappedAmount";
    private static final String KEY_EXCHANGE_RATE = "exchangeRate";
    private static final String KEY_SERVER_REWARDS_ENABLED = "serverRewardsEnabled";
    private static final String KEY_LOCAL_ASYNC_REWARDS_ENABLED = "localAsyncRewardsEnabled";
    private static final String KEY_REWARD_STRATEGIES = "rewardStrategies";
    private static final String KEY_START_URI = "startURI";
    private static final String KEY_REWARDING_SVC_TIMEOUT = "rewardingSvcTimeout";
    private static final String KEY_REWARDING_SVC_NOTIFICATIONS_ENABLED = "rewardingSvcNotificationsEnabled";
    private static final String KEY_REWARD_NOTIFICATION_ASSETS = "rewardNotificationAssets";
    private static final String KEY_REWARD_NOTIFICATION_TIMEOUT = "rewardNotificationTimeout";
    private static final String KEY_ADVERTISERS_QUERY = "advertisersQuery";
    private static final String KEY_CONVERSION_TRACKING_ENABLED = "conversionTrackingEnabled";
    private static final String KEY_REWARDING_SVC_TASKS_ENABLED = "rewardingSvcTasksEnabled";
    private static final String KEY_GAME_WALL_DISABLED = "gameWallDisabled";
    private static final String KEY_ALLOW_APK_MARKET_URI = "allowApkMarketUri";
    private static final String KEY_VIDEO_PREQUAL_GLOBAL_CONFIG = "videoPrequalGlobalConfig";
    private static final String KEY_GAME_WALL_CONFIG = "gameWallConfig";

    private static final String KEY_SHOW_USER_RATINGS = "showUserRatings";

    /**
     * Read only when the configuration is enabled, with defaults of "", 0 and false when a key is
     * absent.
     */
    private static final String KEY_REPORTING_ID = "reportingId";
    private static final String KEY_REPORTING_ID_TS = "reportingIdTs";
    private static final String KEY_REPORTING_ID_CHANGED = "reportingIdChanged";

    /**
     * One advertiser entry from "advertisers" or "installedAdvertisers". All values are fixed in
     * the constructor; a missing required key or a bad click URL throws, which aborts the whole
     * PublisherConfiguration being built.
     */
    public static class Advertiser {
        private static final String KEY_APPLICATION_ID = "applicationId";
        private static final String KEY_NAME = "name";
        private static final String KEY_SHORT_NAME = "shortName";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_PRIORITY = "priority";
        private static final String KEY_ASSETS = "assets";
        private static final String KEY_CLICK_URL = "clickUrl";
        private static final String KEY_START_URI = "startURI";
        private static final String KEY_CLICK_OCCURRED = "clickOccurred";
        private static final String KEY_CUSTOM_DATA = "customData";
        private static final String KEY_REWARD_STRATEGY = "rewardStrategy";
        private static final String KEY_REWARD_STRATEGIES = "rewardStrategies";
        private static final String KEY_CLICK_REWARD_MAX_VALUE = "clickRewardMaxValue";
        private static final String KEY_CLICK_REWARD_MIN_VALUE = "clickRewardMinValue";
        /**
         * These four keys and the two matching svc time keys hold whole seconds in the JSON; the
         * constructor stores them multiplied by 1000 as milliseconds.
         */
        private static final String KEY_CLICK_REWARD_MAX_TIME_SECS = "clickRewardMaxTimeSecs";
        private static final String KEY_CLICK_REWARD_MIN_TIME_SECS = "clickRewardMinTimeSecs";
        private static final String KEY_SHOW_GAME_WALL_TITLE = "showGameWallTitle";
        private static final String KEY_SVC_REWARD_MAX_VALUE = "svcRewardMaxValue";
        private static final String KEY_SVC_REWARD_MIN_VALUE = "svcRewardMinValue";
        private static final String KEY_SVC_REWARD_MAX_TIME_SECS = "svcRewardMaxTimeSecs";
        private static final String KEY_SVC_REWARD_MIN_TIME_SECS = "svcRewardMinTimeSecs";

        private static final String KEY_CAMPAIGN_ID = "campaignId";
        private static final String KEY_SERVING_ID = "servingId";
        private static final String KEY_CLICK_EXPIRATION_TIME = "clickExpirationTime";

        private static final String KEY_VIDEO_PREQUAL_CONFIG = "videoPrequalConfig";
        private static final String KEY_SHOW_VIDEO_BUTTON = "showVideoButton";
        private static final String KEY_VIDEO_URL = "videoUrl";
        private static final String KEY_CREATIVE_URL = "creativeUrl";
        private static final String KEY_VIDEO_REWARD = "videoReward";

        private static final String KEY_USER_RATINGS = "userRatings";

        /**
         * When true, the entry needs no click URL and clickUrl is left null.
         */
        private static final String KEY_HIDDEN = "hidden";

        private final String applicationId;
        private final String name;
        private final String shortName;
        private final String description;
        private final int priority;
        private final AdvertiserAssets assets;
        private final URL clickUrl;
        private final Uri startUri;
        private final boolean clickOccurred;
        private final String customData;
        private final ClaimStrategy rewardStrategy;
        private final List<ClaimStrategy> rewardStrategies;
        private final int clickRewardMaxValue;
        private final int clickRewardMinValue;
        /**
         * Both time fields are in milliseconds and are 0 when the key is absent.
         */
        private final int clickRewardMaxTimeMillis;
        private final int clickRewardMinTimeMillis;
        private final boolean showGameWallTitle;
        private final int svcRewardMaxValue;
        private final int svcRewardMinValue;
        private final int svcRewardMaxTimeMillis;
        private final int svcRewardMinTimeMillis;
        private final long campaignId;
        private final String servingId;
        /**
         * Read as a raw long with default 0; no unit conversion is applied.
         */
        private final long clickExpirationTime;
        private final boolean showVideoButton;
        private final String videoUrl;
        private final String creativeUrl;
        private final int videoReward;
        /**
         * A multiple of 0.5 when the JSON value is positive; otherwise the value as given, or -1
         * when the key is absent.
         */
        private final double userRatings;

        private final boolean hidden;

        /**
         * Required keys are applicationId, name and assets, and also clickUrl unless hidden is
         * true. JSONException is thrown for a missing required key, MalformedURLException for an
         * unparsable click URL, and the unchecked IllegalArgumentException for a click URL whose
         * scheme is neither http nor https.
         */
        public Advertiser(JSONObject json, boolean enableHttpFallbackUrl) throws JSONException, MalformedURLException {
            applicationId = json.getString(KEY_APPLICATION_ID);
            name = json.getString(KEY_NAME);
            shortName = json.optString(KEY_SHORT_NAME);
            description = json.optString(KEY_DESCRIPTION);
            priority = json.optInt(KEY_PRIORITY);
            // getJSONObject throws when "assets" is missing or not an object, so every advertiser
            // must carry assets.
            assets = new AdvertiserAssets(json.getJSONObject(KEY_ASSETS), enableHttpFallbackUrl);

            hidden = json.optBoolean(KEY_HIDDEN, false);
            if (hidden) {
                clickUrl = null;
            } else {
                // optString returns "" for a missing key, and new URL("") throws
                // MalformedURLException, so a visible advertiser without a clickUrl fails here.
                clickUrl = new URL(json.optString(KEY_CLICK_URL));
            }

            // An absent or empty startURI yields a null Uri rather than an empty one, so callers
            // test for null.
            String uriString = json.optString(KEY_START_URI);
            if (uriString != null && !uriString.isEmpty()) {
                startUri = Uri.parse(uriString);
            } else {
                startUri = null;
            }

            clickOccurred = json.optBoolean(KEY_CLICK_OCCURRED);
            customData = json.optString(KEY_CUSTOM_DATA);

            //Default reward strategy is LOCAL_SYNC
            ClaimStrategy strategy = ClaimStrategy.LOCAL_SYNC;
            // valueOf needs the exact, case-sensitive constant name; an unknown name throws, is
            // logged and leaves the LOCAL_SYNC default in place.
            try {
                if( json.has(KEY_REWARD_STRATEGY)){
                    strategy = ClaimStrategy.valueOf(json.optString(KEY_REWARD_STRATEGY));
                }

            } catch (Exception ex) {
                Logger.debug("PublisherConfiguration","Failed to parse reward strategy:{0}", json.getString(KEY_REWARD_STRATEGY));
            }
            rewardStrategy = strategy;

            // Find the supported services on this advertiser
            List<ClaimStrategy> strategies = new ArrayList<ClaimStrategy>(4);
            // getJSONArray throws when the key is missing or not an array; the catch leaves
            // svcServices null, so the list simply stays empty.
            JSONArray svcServices = null;
            try {
                svcServices = json.getJSONArray(KEY_REWARD_STRATEGIES);
            } catch (Exception ex) {
                Logger.debug("PublisherConfiguration", "Failed to parse reward strategies");
            }
            if (null != svcServices) {
                // Entries are kept in array order; unknown names are logged and skipped, and
                // duplicates are kept because nothing checks for them.
                for (int i = 0; i < svcServices.length(); i++) {
                    try {
                        ClaimStrategy service = ClaimStrategy.valueOf(svcServices.get(i).toString());
                        strategies.add(service);
                    } catch (Exception ex) {
                        Logger.debug("PublisherConfiguration", "Failed to parse reward strategy:{0}", svcServices.get(i).toString());
                    }
                }
            }
            // May be empty, in which case hasRewardStrategy and hasAnyRewardStrategy always return
            // false.
            rewardStrategies = strategies;

            // Click reward and timeout for this advertiser (0 if not set)
            int clickMaxValue = 0;
            int clickMinValue = 0;
            int clickMaxTime = 0;
            int clickMinTime = 0;
            try {
                clickMaxValue = json.optInt(KEY_CLICK_REWARD_MAX_VALUE);
                clickMinValue = json.optInt(KEY_CLICK_REWARD_MIN_VALUE);
                // Seconds to milliseconds, for example 45 becomes 45000. The int product is exact
                // only up to 2147483 seconds.
                clickMaxTime = json.optInt(KEY_CLICK_REWARD_MAX_TIME_SECS) * 1000;
                clickMinTime = json.optInt(KEY_CLICK_REWARD_MIN_TIME_SECS) * 1000;
            } catch (Exception ex) {
                Logger.debug("PublisherConfiguration", "Failed to parse click reward parameters");
            }
            clickRewardMaxValue = clickMaxValue;
            clickRewardMinValue = clickMinValue;
            clickRewardMaxTimeMillis = clickMaxTime;
            clickRewardMinTimeMillis = clickMinTime;

            // Show Game Wall Title for this advertiser (default is true)
            showGameWallTitle = json.optBoolean(KEY_SHOW_GAME_WALL_TITLE, true);

            // Service reward and timeout for this advertiser (0 if not set)
            int svcMaxValue = 0;
            int svcMinValue = 0;
            int svcMaxTime = 0;
            int svcMinTime = 0;
            try {
                svcMaxValue = json.optInt(KEY_SVC_REWARD_MAX_VALUE);
                svcMinValue = json.optInt(KEY_SVC_REWARD_MIN_VALUE);
                // Same conversion as the click times: a value of 120 seconds is stored as 120000.
                svcMaxTime = json.optInt(KEY_SVC_REWARD_MAX_TIME_SECS) * 1000;
                svcMinTime = json.optInt(KEY_SVC_REWARD_MIN_TIME_SECS) * 1000;
            } catch (Exception ex) {
                Logger.debug("PublisherConfiguration", "Failed to parse service reward parameters");
            }
            svcRewardMaxValue = svcMaxValue;
            svcRewardMinValue = svcMinValue;
            svcRewardMaxTimeMillis = svcMaxTime;
            svcRewardMinTimeMillis = svcMinTime;

            // default 0
            campaignId = json.optLong(KEY_CAMPAIGN_ID, 0);

            if (clickUrl != null) {
                String scheme = clickUrl.getProtocol();
                if (! ("http".equals(scheme) || "https".equals(scheme))) {
                    throw new IllegalArgumentException("Unknown scheme '" + scheme + "' in " + KEY_CLICK_URL + "=" + clickUrl);
                }
            }

            // default is empty string
            servingId = json.optString(KEY_SERVING_ID, "");

            // default 0
            clickExpirationTime = json.optLong(KEY_CLICK_EXPIRATION_TIME, 0);

            // optJSONObject returns null both when the key is absent and when it is not an object,
            // and either case takes the else branch below.
            JSONObject prequalConfigJson = json.optJSONObject(KEY_VIDEO_PREQUAL_CONFIG);

            // Inside the object, missing values default to false, "" and 0; without the object,
            // the two URLs are null instead of "".
            if (prequalConfigJson != null) {
                showVideoButton = prequalConfigJson.optBoolean(KEY_SHOW_VIDEO_BUTTON, false);
                videoUrl = prequalConfigJson.optString(KEY_VIDEO_URL);
                creativeUrl = prequalConfigJson.optString(KEY_CREATIVE_URL);
                videoReward = prequalConfigJson.optInt(KEY_VIDEO_REWARD);
            } else {
                showVideoButton = false;
                videoUrl = null;
                creativeUrl = null;
                videoReward = 0;
            }

            // The -1 default stays as is, because only positive values are rounded.
            double ur = json.optDouble(KEY_USER_RATINGS, -1);
            // round to a multiple of 0.5
            if (ur > 0) {
                // Rounds to the nearest half using the gap to the next integer. For example, 3.2
                // has a gap of 0.8 and becomes 3.0, 3.6 has a gap of 0.4 and becomes 3.5, and 3.8
                // has a gap of 0.2 and becomes 4.0. On a tie, 3.25 (gap 0.75) goes to 3.5 and 3.75
                // (gap 0.25) goes to 4.0, while whole numbers stay unchanged.
                double ceil = Math.ceil(ur);
                if (ceil - ur > 0.75) {
                    ur = ceil - 1;
                } else if (ceil - ur > 0.25) {
                    ur = ceil - .5;
                } else {
                    ur = ceil;
                }
            }
            userRatings = ur;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getName() {
            return name;
        }

        public String getShortName() {
            return shortName;
        }

        public String getDescription() {
            return description;
        }

        public int getPriority() {
            return priority;
        }

        public AdvertiserAssets getAssets() {
            return assets;
        }

        /**
         * May return null.
         *
         * @return Click-URL.
         */
        public URL getClickUrl() {
            // Null exactly when the advertiser is hidden; otherwise the constructor has already
            // checked that the scheme is http or https.
            return clickUrl;
        }

        public Uri getStartUri() {
            return startUri;
        }

        /**
         * @return true if a click occurred
         */
        public boolean isClickOccurred() {
            // Taken straight from the "clickOccurred" JSON flag, false when absent.
            return clickOccurred;
        }

        public String getCustomData() {
            return customData;
        }


        public ClaimStrategy getRewardStrategy() {
            return rewardStrategy;
        }

        public boolean hasRewardStrategy(ClaimStrategy rewardStrategy) {
            // Tests only the "rewardStrategies" list; the single rewardStrategy value is not
            // consulted.
            return rewardStrategies.contains(rewardStrategy);
        }

        /**
         * Returns true at the first strategy in the argument that this advertiser lists; an empty
         * argument returns false.
         */
        public boolean hasAnyRewardStrategy(List<ClaimStrategy> rewardStrategies) {
            for (ClaimStrategy strategy : rewardStrategies) {
                if (this.rewardStrategies.contains(strategy)) {
                    return true;
                }
            }
            return false;
        }

        public int getClickRewardMaxValue() {
            return clickRewardMaxValue;
        }

        public int getClickRewardMinValue() {
            return clickRewardMinValue;
        }

        public int getClickRewardMaxTimeMillis() {
            return clickRewardMaxTimeMillis;
        }

        public int getClickRewardMinTimeMillis() {
            return clickRewardMinTimeMillis;
        }

        public boolean isShowGameWallTitle() {
            return showGameWallTitle;
        }

        public int getSvcRewardMaxValue() {
            return svcRewardMaxValue;
        }

        public int getSvcRewardMinValue() {
            return svcRewardMinValue;
        }

        public int getSvcRewardMaxTimeMillis() {
            return svcRewardMaxTimeMillis;
        }

        public int getSvcRewardMinTimeMillis() {
            return svcRewardMinTimeMillis;
        }

        public String getServingId() {
            return servingId;
        }

        public long getCampaignId() {
            return campaignId;
        }

        public long getClickExpirationTime() {
            return clickExpirationTime;
        }

        public int getVideoReward() {
            return videoReward;
        }

        public String getCreativeUrl() {
            return creativeUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public boolean isShowVideoButton() {
            return showVideoButton;
        }

        public double getUserRatings() {
            return userRatings;
        }

        public boolean isHidden() {
            return hidden;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Advertiser [id=");
            builder.append(applicationId);
            builder.append(", name=");
            builder.append(name);
            builder.append(", shortName=");
            builder.append(shortName);
            builder.append(", description=");
            builder.append(description);
            builder.append(", priority=");
            builder.append(priority);
            builder.append(", assets=");
            builder.append(assets);
            builder.append(", clickUrl=");
            builder.append(clickUrl);
            builder.append(", startUri=");
            builder.append(startUri);
            builder.append(", pendingInstall=");
            builder.append(clickOccurred);
            builder.append(", customData=");
            builder.append(customData);
            builder.append(", rewardStrategy=");
            builder.append(rewardStrategy);
            builder.append(", rewardStrategies=");
            builder.append(rewardStrategies);
            builder.append(", getClickRewardMaxValue=");
            builder.append(getClickRewardMaxValue());
            builder.append(", getClickRewardMinValue=");
            builder.append(getClickRewardMinValue());
            builder.append(", getClickRewardMaxTime=");
            builder.append(getClickRewardMaxTimeMillis());
            builder.append(", getClickRewardMinTime=");
            builder.append(getClickRewardMinTimeMillis());
            builder.append(", isShowGWTitle=");
            builder.append(isShowGameWallTitle());
            builder.append(", getSvcRewardMaxValue=");
            builder.append(getSvcRewardMaxValue());
            builder.append(", getClickRewardMinValue=");
            builder.append(getSvcRewardMinValue());
            builder.append(", getClickRewardMaxTime=");
            builder.append(getSvcRewardMaxTimeMillis());
            builder.append(", getSvcRewardMinTime=");
            builder.append(getSvcRewardMinTimeMillis());
            builder.append(", servingId=");
            builder.append(getServingId());
            builder.append(", campaignId=");
            builder.append(getCampaignId());
            builder.append(", servingId=");
            builder.append(getServingId());
            builder.append(", clickExpirationTime=");
            builder.append(getClickExpirationTime());
            builder.append(", showVideoButton=");
            builder.append(showVideoButton);
            builder.append(", videoUrl=");
            builder.append(videoUrl);
            builder.append(", creativeUrl=");
            builder.append(creativeUrl);
            builder.append(", videoReward=");
            builder.append(videoReward);
            builder.append(", userRatings=");
            builder.append(userRatings);
            builder.append(", hidden=");
            builder.append(hidden);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Notification texts held as maps that localize() looks up by language code, plus single
     * strings that default to "" when absent.
     */
    public static class NotificationAssets {

        private static final String KEY_TITLE = "title";
        private static final String KEY_SHORT_TITLE = "shortTitle";
        private static final String KEY_TEXT = "text";
        private static final String KEY_SOUND = "sound";
        private static final String KEY_ICON = "icon";
        private static final String KEY_SMALL_ICON = "smallIcon";
        private static final String KEY_COLOR = "color";

        private final Map<String, String> titles;
        private final Map<String, String> shortTitles;
        private final Map<String, String> texts;
        private final String sound;
        private final String icon;
        private final String smallIcon;
        private final String color;

        /**
         * The argument must not be null, because the first optJSONObject call would throw
         * NullPointerException. The outer constructor passes a value that may be null and catches
         * that failure.
         */
        public NotificationAssets(JSONObject json) throws JSONException {
            // A missing or non-object key gives optJSONObject null, and whatever
            // Utils.convertToStringMap returns for null is stored unchanged.
            this.titles = Utils.convertToStringMap(json.optJSONObject(KEY_TITLE));
            this.shortTitles = Utils.convertToStringMap(json.optJSONObject(KEY_SHORT_TITLE));
            this.texts = Utils.convertToStringMap(json.optJSONObject(KEY_TEXT));
            this.sound = json.optString(KEY_SOUND, "");
            this.icon = json.optString(KEY_ICON, "");
            this.smallIcon = json.optString(KEY_SMALL_ICON, "");
            this.color = json.optString(KEY_COLOR, "");
        }

        public Map<String, String> getTitles() {
            return titles;
        }

        public Map<String, String> getShortTitles() {
            return shortTitles;
        }

        public Map<String, String> getTexts() {
            return texts;
        }

        public String getSound() {
            return sound;
        }

        public String getIcon() {
            return icon;
        }

        public String getSmallIcon() {
            return smallIcon;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("NotificationAssets [l10nTitles=");
            builder.append(titles);
            builder.append(", l10nShortTitles=");
            builder.append(shortTitles);
            builder.append(", l10nTexts=");
            builder.append(texts);
            builder.append(", sound=");
            builder.append(sound);
            builder.append(", icon=");
            builder.append(icon);
            builder.append(", smallIcon=");
            builder.append(smallIcon);
            builder.append(", color=");
            builder.append(color);
            builder.append("]");
            return builder.toString();
        }

        /**
         * Picks the entry for the device language from Utils.getLanguageCode(), then the "en"
         * entry, and finally "". It never returns null, and a null map gives "". Example: with a
         * map of {en: Hi, de: Hallo} and device language "fr", the result is "Hi".
         */
        public String localize(Map<String, String> l10nMap) {
            String result = "";
            if(l10nMap == null){
                return result;
            }
            // This assumes the map keys are in the same form that getLanguageCode returns; any
            // mismatch silently falls through to English.
            String lang = Utils.getLanguageCode();
            result = l10nMap.get(lang);

            if (result == null) {
                //try to get English
                result = l10nMap.get("en");
                if (result == null) {
                    result = "";
                }
            }
            return result;
        }

    }

    /**
     * Localized name, short name, description and icon URL maps of an advertiser, parsed from its
     * "assets" object.
     */
    public static class AdvertiserAssets {
        private static final String KEY_NAME = "name";
        private static final String KEY_SHORT_NAME = "shortName";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_ICON_URL = "iconUrl";

        private final Map<String, String> names;
        private final Map<String, String> shortNames;
        private final Map<String, String> descriptions;
        private final Map<String, URL> iconUrls;

        public AdvertiserAssets(JSONObject json, boolean enableHttpFallbackUrl) throws JSONException, MalformedURLException {
            names = Utils.convertToStringMap(json.optJSONObject(KEY_NAME));
            shortNames = Utils.convertToStringMap(json.optJSONObject(KEY_SHORT_NAME));
            descriptions = Utils.convertToStringMap(json.optJSONObject(KEY_DESCRIPTION));
            // Icon values become URL objects, so a malformed icon URL can surface here as
            // MalformedURLException and abort the advertiser.
            iconUrls = Utils.convertToUrlMap(json.optJSONObject(KEY_ICON_URL));

            // The icon map is handed to the shared RewardMode helper together with the device flag
            // read once per configuration from SharedPreferencesHelper.
            RewardMode.applyHttpFallbackUrl(iconUrls, enableHttpFallbackUrl);
        }

        public Map<String, String> getNames() {
            return names;
        }

        public Map<String, String> getShortNames() {
            return shortNames;
        }

        public Map<String, String> getDescriptions() {
            return descriptions;
        }

        public Map<String, URL> getIconUrls() {
            return iconUrls;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("AdvertiserAssets [l10nNames=");
            builder.append(names);
            builder.append(", l10nShortNames=");
            builder.append(shortNames);
            builder.append(", l10nDescriptions=");
            builder.append(descriptions);
            builder.append(", sizeIconUrls=");
            builder.append(iconUrls);
            builder.append("]");
            return builder.toString();
        }

    }

    /**
     * Parsed from "advertisersQuery". isEnabled() is true only when a non-empty "details" list
     * was given.
     */
    public static class AdvertisersQuery {

        /**
         * Values allowed in the "details" list; entries must match these names exactly or they are
         * skipped.
         */
        public enum QueryField {
            STATE, SESSIONS
        }

        private final List<String> advertisers;
        private final List<QueryField> details;
        private final boolean enabled;
        private final long refreshIntervalSeconds;
        private final int minSessionLengthMillis;
        private final List<String> blackList;

        /**
         * A null argument, which means the key was absent or not an object, gives a disabled query
         * whose lists are all null and whose numbers are 0.
         */
        public AdvertisersQuery(JSONObject json) throws JSONException {
            if(json == null){
                enabled = false;
                advertisers = null;
                details = null;
                refreshIntervalSeconds = 0;
                minSessionLengthMillis = 0;
                blackList = null;
            } else {
                // This reads "advertisers" from the nested query object, not the top-level
                // advertiser array.
                advertisers = Utils.convertToStrings(json, KEY_ADVERTISERS);

                // The three built-in entries apply only when "blackList" yields null; a list given
                // in the JSON replaces them entirely instead of adding to them.
                List<String> defaultBlacklist = Utils.convertToStrings(json, "blackList");

                // Default blacklist
                if (defaultBlacklist == null) {
                    defaultBlacklist = new ArrayList<String>();
                    defaultBlacklist.add("com.android");
                    defaultBlacklist.add("com.google.android.googlequicksearchbox");
                    defaultBlacklist.add("com.google.android.gms");
                }

                // Default is 21600 seconds, which is six hours, and the value is kept in seconds.
                refreshIntervalSeconds = json.optLong("refreshIntervalSeconds", 21600);
                blackList = defaultBlacklist;
                // Stored in milliseconds: the default of 15 seconds becomes 15000. The int product
                // is exact only up to 2147483 seconds.
                minSessionLengthMillis = json.optInt("minSessionLengthSeconds", 15) * 1000;

                List<String> detailsList = Utils.convertToStrings(json, "details");
                // enabled depends on the raw list, not on how many names parse. A list of only
                // unknown names still enables the query with an empty details list, so whenever
                // enabled is true details is non-null.
                if (detailsList != null && !detailsList.isEmpty()) {
                    details = new ArrayList<QueryField>();
                    for (int i = 0; i < detailsList.size(); i++) {
                        try {
                            QueryField detail = QueryField.valueOf(detailsList.get(i));
                            details.add(detail);
                        } catch (Exception e) {
                            Logger.debug("PublisherConfiguration", "Failed to parse query field:{0}", detailsList.get(i));
                        }
                    }
                    enabled = true;
                } else {
                    details = null;
                    enabled = false;
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("AdvertisersQuery =");
            builder.append(", enabled=");
            builder.append(enabled);
            builder.append(", advertisers=");
            builder.append(advertisers);
            builder.append(", details=");
            builder.append(details);
            builder.append("]");
            return builder.toString();
        }

        public List<String> getAdvertisers() {
            return advertisers;
        }

        public List<QueryField> getDetails() {
            return details;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public long getRefreshIntervalSeconds() {
            return refreshIntervalSeconds;
        }

        public int getMinSessionLengthMillis() {
            return minSessionLengthMillis;
        }

        public List<String> getBlackList() {
            return blackList;
        }
    }

    /**
     * Each field is assigned once at the end of the constructor. The two advertiser lists are
     * ArrayLists in both branches, so the add methods can append to them.
     */
    private final Set<String> disabledAdvertisers;
    private final List<Advertiser> advertiserList;
    private final List<Advertiser> installedAdvertiserList;
    private final int maxCappedAmount;
    private final float exchangeRate;
    private final boolean serverRewardsEnabled;
    private final boolean localAsyncRewardsEnabled;
    private final List<ClaimStrategy> rewardStrategies;
    private final Uri startUri;
    private final int rewardingSvcTimeout;
    private final boolean rewardingSvcNotificationsEnabled;
    private final NotificationAssets notificationAssets;
    private final int notificationTimeout;
    private final AdvertisersQuery advertisersQuery;
    private final boolean conversionTrackingEnabled;
    private final boolean rewardingSvcTasksEnabled;
    private final boolean gameWallDisabled;
    private final boolean allowApkMarketUri;
    private final GameWallConfiguration gameWallConfiguration;
    private final boolean sessionTrackingEnabled;
    private final boolean showUserRatings;

    private final String reportingId;
    private final long reportingIdTs;
    private final boolean reportingIdChanged;

    /**
     * This is the same object passed to the constructor, not a copy, so additions made by
     * addAdvertiser and addInstalledAdvertiser show in the caller's object as well.
     */
    private JSONObject json;

    /**
     * The configuration's own timestamp minus the timestamp given to the constructor. For example,
     * 1500 and 1000 give 500; a disabled configuration gives 0.
     */
    private final long tsOffset;

    /**
     * The timestamp argument goes to the superclass and is also used for tsOffset. JSONException,
     * MalformedURLException or an unchecked exception from any advertiser stops construction
     * entirely.
     */
    public PublisherConfiguration(Context context, JSONObject json, long timestamp) throws JSONException, MalformedURLException {
        // Must run first, because isEnabled(), getConfigurationTimestamp() and getDisabledReason()
        // below read state set by the superclass constructor.
        super(json, timestamp);

        this.json = json;

        // Values are gathered in local variables because final fields may be assigned only once;
        // both branches then share the single assignment block at the end.
        Set<String> disabledAdvertisersTmp = new HashSet<String>();
        List<Advertiser> advertiserListTmp = new ArrayList<Advertiser>();
        List<Advertiser> installedAdvertiserListTmp = new ArrayList<Advertiser>();
        int maxCappedAmountTmp = 0;
        float exchangeRateTmp = 1.0f;
        boolean serverRewardsEnabledTmp = false;
        boolean localAsyncRewardsEnabledTmp = false;
        Uri startUriTmp = null;
        int rewardingSvcTmp = 0;
        boolean rewardingSvcNotificationsEnabledTmp = false;
        NotificationAssets notificationAssetsTmp = null;
        int notificationTimeoutTmp = 0;
        boolean conversionTrackingEnabledTmp = false;
        // The default here differs from the one used when parsing: a disabled configuration
        // reports true, but an enabled one without the key reports false.
        boolean rewardingSvcTasksEnabledTmp = true;
        long tsOffsetTmp = 0;
        boolean gameWallDisabledTmp = false;
        boolean allowApkMarketUriTmp = false;
        boolean sessionTrackingEnabledTmp = false;
        boolean showUserRatingsTmp = false;

        String reportingIdTmp = "";
        long reportingIdTsTmp = 0;
        boolean reportingIdChangedTmp = false;

        @SuppressWarnings("UnusedAssignment")
        AdvertisersQuery advertisersQueryTmp = null;

        // Stays empty unless the configuration is enabled and lists at least one valid strategy.
        List<ClaimStrategy> rewardStrategiesTmp = new ArrayList<ClaimStrategy>(3);

        GameWallConfiguration gameWallConfigurationTmp;
        
        if (isEnabled()) {
            // Defaults to 1.0 when absent; the double is narrowed to float.
            exchangeRateTmp = (float) json.optDouble(KEY_EXCHANGE_RATE, 1.0);

            // Duplicate names collapse in the HashSet, and an absent key leaves the empty set.
            List<String> disabledAdvertisersList = Utils.convertToStrings(json, KEY_DISABLED_ADVERTISERS);
            if (disabledAdvertisersList != null) {
                disabledAdvertisersTmp = new HashSet<String>(disabledAdvertisersList);
            }

            // Read once and passed to every advertiser built below.
            boolean httpFallbackUrlEnabled = SharedPreferencesHelper.isHttpFallbackUrlEnabled(context);

            JSONArray advertiserArray = json.optJSONArray(KEY_ADVERTISERS);
            if (advertiserArray != null) {
                advertiserListTmp = new ArrayList<Advertiser>(advertiserArray.length());
                for (int i = 0; i < advertiserArray.length(); i++) {
                    // Each element is cast to JSONObject, so a non-object entry throws
                    // ClassCastException, and any advertiser that fails to parse aborts the whole
                    // configuration.
                    JSONObject adJson = (JSONObject) advertiserArray.get(i);
                    Advertiser a = new Advertiser(adJson, httpFallbackUrlEnabled);
                    advertiserListTmp.add(a);
                }
            }

            JSONArray installedAdvertiserArray = json.optJSONArray(KEY_INSTALLED_ADVERTISERS);
            if (installedAdvertiserArray != null) {
                installedAdvertiserListTmp = new ArrayList<Advertiser>(installedAdvertiserArray.length());
                for (int i = 0; i < installedAdvertiserArray.length(); i++) {
                    // Parsed with the same rules as the main advertiser list; the two lists are
                    // kept separate and are not merged or checked against each other.
                    JSONObject adJson = (JSONObject) installedAdvertiserArray.get(i);
                    Advertiser a = new Advertiser(adJson, httpFallbackUrlEnabled);
                    installedAdvertiserListTmp.add(a);
                }
            }

            // These three keys are required when enabled: getInt and getBoolean throw
            // JSONException if a key is missing or has the wrong type.
            maxCappedAmountTmp = json.getInt(KEY_MAX_CAPPED_AMOUNT);
            serverRewardsEnabledTmp = json.getBoolean(KEY_SERVER_REWARDS_ENABLED);
            localAsyncRewardsEnabledTmp = json.getBoolean(KEY_LOCAL_ASYNC_REWARDS_ENABLED);

            JSONArray svcsJsonArray = null;
            try {
                // A missing or non-array key is logged and leads to the else branch below, which
                // leaves an empty list; unknown names in the array are skipped one by one.
                svcsJsonArray = json.getJSONArray(KEY_REWARD_STRATEGIES);
            } catch (Exception ex) {
                Logger.debug("PublisherConfiguration", "Failed to parse reward strategies");
            }
            if (null != svcsJsonArray) {
                for (int i = 0; i < svcsJsonArray.length(); i++) {
                    try {
                        ClaimStrategy service = ClaimStrategy.valueOf(svcsJsonArray.get(i).toString());
                        rewardStrategiesTmp.add(service);
                    } catch (Exception ex) {
                        Logger.debug("PublisherConfiguration","Failed to parse reward strategy:{0}", svcsJsonArray.get(i).toString());
                    }
                }
            } else {
                rewardStrategiesTmp = new ArrayList<ClaimStrategy>(0);
            }

            String uriString = json.optString(KEY_START_URI);
            if (uriString != null && !uriString.isEmpty()) {
                // An empty string is treated like an absent key, so startUri remains null rather
                // than becoming an empty Uri.
                startUriTmp = Uri.parse(json.getString(KEY_START_URI));
            }

            try {
                rewardingSvcTmp = json.optInt(KEY_REWARDING_SVC_TIMEOUT);
                rewardingSvcNotificationsEnabledTmp = json.optBoolean(KEY_REWARDING_SVC_NOTIFICATIONS_ENABLED);
            } catch (Exception e) {
                Log.d("Publisher configuration", "Failed to parse service parameters");
            }

            try {
                // When the key is absent, optJSONObject gives null, the NotificationAssets
                // constructor throws NullPointerException, and the catch leaves notificationAssets
                // null.
                notificationAssetsTmp = new NotificationAssets(json.optJSONObject(KEY_REWARD_NOTIFICATION_ASSETS));
            } catch (Exception e) {
                Log.d("Publisher configuration", "Failed to parse notification assets");
            }

            // Defaults to 30 when absent; the unit is not converted here.
            notificationTimeoutTmp = json.optInt(KEY_REWARD_NOTIFICATION_TIMEOUT, 30);
            // Always non-null when enabled, since AdvertisersQuery accepts a null object and turns
            // it into a disabled query.
            advertisersQueryTmp = new AdvertisersQuery(json.optJSONObject(KEY_ADVERTISERS_QUERY));
            conversionTrackingEnabledTmp = json.optBoolean(KEY_CONVERSION_TRACKING_ENABLED, false);
            rewardingSvcTasksEnabledTmp = json.optBoolean(KEY_REWARDING_SVC_TASKS_ENABLED, false);
            // remember the offset between the configuration timestamp and the given timestamp
            tsOffsetTmp = getConfigurationTimestamp() - timestamp;

            gameWallDisabledTmp = json.optBoolean(KEY_GAME_WALL_DISABLED, false);

            allowApkMarketUriTmp = json.optBoolean(KEY_ALLOW_APK_MARKET_URI,false);

            // The argument is null when the key is absent, which is the same input the disabled
            // branch passes explicitly.
            gameWallConfigurationTmp = new GameWallConfiguration(json.optJSONObject(KEY_GAME_WALL_CONFIG));

            JSONObject videoPrequalJson = json.optJSONObject(KEY_VIDEO_PREQUAL_GLOBAL_CONFIG);
            // Applied after construction and may be null when "videoPrequalGlobalConfig" is
            // absent.
            gameWallConfigurationTmp.setVideoPrequalConfig(videoPrequalJson);

            // The order of the checks matters. getDetails() is null whenever isEnabled() is
            // false, so isEnabled() must be checked first. Session tracking is on only when the
            // query is enabled and its details include SESSIONS.
            if (advertisersQueryTmp.isEnabled() && advertisersQueryTmp.getDetails().contains(AdvertisersQuery.QueryField.SESSIONS)) {
                // getDetails() is non-null here because the query is enabled; see the
                // AdvertisersQuery constructor.
                sessionTrackingEnabledTmp = true;
            }

            showUserRatingsTmp = json.optBoolean(KEY_SHOW_USER_RATINGS, false);

            reportingIdTmp = json.optString(KEY_REPORTING_ID, "");
            reportingIdTsTmp = json.optLong(KEY_REPORTING_ID_TS, 0);
            reportingIdChangedTmp = json.optBoolean(KEY_REPORTING_ID_CHANGED, false);
        } else {
            // No key is read in this branch: the lists stay empty, advertisersQuery,
            // notificationAssets and startUri stay null, and exchangeRate stays 1.0.
            Logger.error("PublisherConfiguration", "Publisher is disabled: {0}", getDisabledReason());
            // Built here as well, so getGameWallConfiguration() never returns null.
            gameWallConfigurationTmp = new GameWallConfiguration(null);
        }

        // Every final field is assigned exactly once here, whichever branch ran above.
        disabledAdvertisers = disabledAdvertisersTmp;
        advertiserList = advertiserListTmp;
        installedAdvertiserList = installedAdvertiserListTmp;
        maxCappedAmount = maxCappedAmountTmp;
        exchangeRate = exchangeRateTmp;
        serverRewardsEnabled = serverRewardsEnabledTmp;
        localAsyncRewardsEnabled = localAsyncRewardsEnabledTmp;
        rewardStrategies = rewardStrategiesTmp;
        startUri = startUriTmp;
        rewardingSvcTimeout = rewardingSvcTmp;
        rewardingSvcNotificationsEnabled = rewardingSvcNotificationsEnabledTmp;
        notificationAssets = notificationAssetsTmp;
        notificationTimeout = notificationTimeoutTmp;
        advertisersQuery = advertisersQueryTmp;
        conversionTrackingEnabled = conversionTrackingEnabledTmp;
        rewardingSvcTasksEnabled = rewardingSvcTasksEnabledTmp;
        tsOffset = tsOffsetTmp;

        gameWallDisabled = gameWallDisabledTmp;
        allowApkMarketUri = allowApkMarketUriTmp;
        gameWallConfiguration = gameWallConfigurationTmp;

        sessionTrackingEnabled = sessionTrackingEnabledTmp;
        showUserRatings = showUserRatingsTmp;

        reportingId = reportingIdTmp;
        reportingIdTs = reportingIdTsTmp;
        reportingIdChanged = reportingIdChangedTmp;

    }

    public boolean isAllowApkMarketUri() {
        return allowApkMarketUri;
    }


    public boolean isGameWallDisabled() {
        return gameWallDisabled;
    }

    /**
     * This is the live object, and it includes any advertisers added after construction.
     */
    public JSONObject getJson() {
        return json;
    }

    public Set<String> getDisabledAdvertisers() {
        return disabledAdvertisers;
    }

    /**
     * Returns the internal list itself, so changes made through it bypass the JSON that
     * addAdvertiser keeps in step.
     */
    public List<Advertiser> getAdvertisers() {
        return advertiserList;
    }

    public List<Advertiser> getInstalledAdvertisers() {
        return installedAdvertiserList;
    }

    public int getMaxCappedAmount() {
        return maxCappedAmount;
    }

    public float getExchangeRate() {
        return exchangeRate;
    }

    public boolean isServerRewardsEnabled() {
        return serverRewardsEnabled;
    }

    public boolean isLocalAsyncRewardsEnabled() {
        return localAsyncRewardsEnabled;
    }

    public boolean hasRewardStrategy(ClaimStrategy rewardStrategy) {
        return rewardStrategies.contains(rewardStrategy);
    }

    public Uri getStartUri() {
        return startUri;
    }

    public int getRewardingSvcTimeout() {
        return rewardingSvcTimeout;
    }

    public boolean isRewardingSvcNotificationsEnabled() {
        return rewardingSvcNotificationsEnabled;
    }

    /**
     * Null when the configuration is disabled or when "rewardNotificationAssets" was missing or
     * failed to parse.
     */
    public NotificationAssets getNotificationAssets() {
        return notificationAssets;
    }

    public int getNotificationTimeout() {
        return notificationTimeout;
    }

    /**
     * Null when the configuration is disabled; callers need to check before calling isEnabled() on
     * it.
     */
    public AdvertisersQuery getAdvertisersQuery() {
        return advertisersQuery;
    }

    public boolean isConversionTrackingEnabled() {
        return conversionTrackingEnabled;
    }

    public boolean isRewardingSvcTasksEnabled() {
        return rewardingSvcTasksEnabled;
    }

    public long getTsOffset() {
        return tsOffset;
    }

    public GameWallConfiguration getGameWallConfiguration() {
        return gameWallConfiguration;
    }

    /**
     * True only when the configuration and its advertisers query are both enabled and the query's
     * details include SESSIONS.
     */
    public boolean isSessionTrackingEnabled() {
        return sessionTrackingEnabled;
    }

    public boolean isShowUserRatings() {
        return showUserRatings;
    }

    public String getReportingId() {
        return reportingId;
    }

    public long getReportingIdTs() {
        return reportingIdTs;
    }

    public boolean isReportingIdChanged() {
        return reportingIdChanged;
    }

    /**
     * Appends the parsed advertiser and its JSON in the same call, so that getJson() and
     * getAdvertisers() describe the same entries. The caller passes both and must make sure they
     * match, because nothing here checks that.
     */
    public void addAdvertiser(Advertiser advertiser, JSONObject json) {
        advertiserList.add(advertiser);
        // optJSONArray also returns null when the key holds a non-array value, in which case put
        // replaces that value with the new array.
        JSONArray advertiserJsonArray = this.json.optJSONArray(KEY_ADVERTISERS);
        if (advertiserJsonArray == null) {
            advertiserJsonArray = new JSONArray();
            try {
                this.json.put(KEY_ADVERTISERS, advertiserJsonArray);
            } catch (Exception e) {
                Logger.error("PublisherConfiguration", e, "Failed to add advertiser configuration");
            }
        }
        // The array is filled after being attached, and this works because put stores the array
        // object itself rather than a copy.
        advertiserJsonArray.put(json);
    }


    /**
     * Works like addAdvertiser, but for the installed list and its "installedAdvertisers" array.
     */
    public void addInstalledAdvertiser(Advertiser advertiser, JSONObject json) {
        installedAdvertiserList.add(advertiser);
        JSONArray advertiserJsonArray = this.json.optJSONArray(KEY_INSTALLED_ADVERTISERS);
        if (advertiserJsonArray == null) {
            advertiserJsonArray = new JSONArray();
            try {
                this.json.put(KEY_INSTALLED_ADVERTISERS, advertiserJsonArray);
            } catch (Exception e) {
                Logger.error("PublisherConfiguration", e, "Failed to add advertiser configuration");
            }
        }
        advertiserJsonArray.put(json);
    }

    /**
     * Combines this class's fields with the superclass getters for timestamps, refresh interval
     * and event groups, and uses each nested object's own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PublisherConfiguration [disabledAdvertisers=");
        builder.append(disabledAdvertisers);
        builder.append(", advertisers=");
        builder.append(advertiserList);
        builder.append(", installedAdvertisers=");
        builder.append(installedAdvertiserList);
        builder.append(", maxPointsPerReward=");
        builder.append(maxCappedAmount);
        builder.append(", exchangeRate=");
        builder.append(exchangeRate);
        builder.append(", getFetchTimestamp()=");
        builder.append(getFetchTimestamp());
        builder.append(", isEnabled()=");
        builder.append(isEnabled());
        builder.append(", getConfigurationTimestamp()=");
        builder.append(getConfigurationTimestamp());
        builder.append(", getRefreshIntervalSeconds()=");
        builder.append(getRefreshIntervalSeconds());
        builder.append(", getActiveEventGroups()=");
        builder.append(getActiveEventGroups());
        builder.append(", isServerRewardsEnabled()=");
        builder.append(isServerRewardsEnabled());
        builder.append(", isLocalAsyncRewardsEnabled()=");
        builder.append(isLocalAsyncRewardsEnabled());
        builder.append(", rewardStrategies=");
        builder.append(rewardStrategies);
        builder.append(", startUri=");
        builder.append(startUri);
        builder.append(", rewardingSvcTimeout=");
        builder.append(rewardingSvcTimeout);
        builder.append(", rewardingSvcNotificationsEnabled=");
        builder.append(rewardingSvcNotificationsEnabled);
        builder.append(", notificationAssets=");
        builder.append(notificationAssets);
        builder.append(", notificationTimeout=");
        builder.append(notificationTimeout);
        builder.append(", advertisersQuery");
        builder.append(advertisersQuery);
        builder.append(", conversionTrackingEnabled");
        builder.append(conversionTrackingEnabled);
        builder.append(", rewardingSvcTasksEnabled");
        builder.append(rewardingSvcTasksEnabled);
        builder.append(", tsOffset");
        builder.append(tsOffset);
        builder.append(", disableGameWall");
        builder.append(gameWallDisabled);
        builder.append(", allowApkMarketUri");
        builder.append(allowApkMarketUri);
        builder.append(", sessionTrackingEnabled");
        builder.append(sessionTrackingEnabled);
        builder.append(", showUserRatings");
        builder.append(showUserRatings);
        builder.append(", reportingId");
        builder.append(reportingId);
        builder.append(", reportingIdTs");
        builder.append(reportingIdTs);
        builder.append(", reportingIdChanged");
        builder.append(reportingIdChanged);
        builder.append("]");
        return builder.toString();
    }

}
