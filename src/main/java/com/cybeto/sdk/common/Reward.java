/*
 * Carries one reward offer: amounts in bee7 points and virtual currency, app and campaign
 * identity, localized texts and icon URLs per size, and capped, video and hidden flags. Texts are
 * looked up in maps keyed by Utils.getLanguageCode(), falling back to the base value when the map
 * or the entry is missing. toJson and the String constructor form a round trip for most fields,
 * but capped and campaignId are not written and come back as false and 0. Amounts can grow after
 * construction through addRewardAmount, and the currency amount, video and hidden fields have
 * setters.
 */
package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Utils;

import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds information about a reward.
 *
 */
public class Reward implements NonObfuscatable {
    /**
     * Icon URL sizes.
     */
    public static enum IconUrlSize implements NonObfuscatable {
        SMALL, LARGE;
    }

    private int bee7Points;
    private int virtualCurrencyAmount;
    private String appId;
    private String name;
    /**
     * The l10n maps go from language code to text; any of them may be null, and the localized
     * getters then use the base value.
     */
    private Map<String, String> l10nNames;
    private String shortName;
    private Map<String, String> l10nShortNames;
    private String description;
    private Map<String, String> l10nDescriptions;
    /**
     * Looked up with the keys "small" and "large" by getIconUrl.
     */
    private Map<String, URL> sizeIconUrls;
    private String virtualCurrencyName;
    private Map<String, String> l10nVirtualCurrencyNames;
    private Map<String, URL> sizeVirtualCurrencyIconUrls;
    private boolean capped;
    private long campaignId;
    private boolean videoReward;
    private boolean hidden;

    /**
     * Create instance without virtual currency data.
     *
     * @param bee7Points bee7 points
     * @param virtualCurrencyAmount virtual currency amount
     * @param appId app ID
     * @param appName app name
     * @param l10nAppNames map of language code to localized app names
     * @param appShortName app short name
     * @param l10nAppShortNames map of language code to localized app short names
     * @param appDescription app description
     * @param l10nAppDescriptions map of language code to localized app descriptions
     * @param sizeAppIconUrls icon multi-size URLs
     * @param capped is capped flag
     * @param campaignId campaign id
     */
    public Reward(int bee7Points, int virtualCurrencyAmount, String appId, String appName,
            Map<String, String> l10nAppNames, String appShortName,
            Map<String, String> l10nAppShortNames, String appDescription,
            Map<String, String> l10nAppDescriptions, Map<String, URL> sizeAppIconUrls,
            boolean capped, long campaignId) {
        // Passes null for the currency name, its localized names and its icon URLs, so
        // getLocalizedVirtualCurrencyName and getVirtualCurrencyIconUrl both return null for such
        // a reward.
        this(bee7Points, virtualCurrencyAmount, appId, appName, l10nAppNames, appShortName,
                l10nAppShortNames, appDescription, l10nAppDescriptions, sizeAppIconUrls, null, null, null, capped, campaignId);
    }

    /**
     * Create instance.
     *
     * @param bee7Points bee7 points
     * @param virtualCurrencyAmount virtual currency amount
     * @param appId app ID
     * @param appName app name
     * @param l10nAppNames map of language code to localized app names
     * @param appShortName app short name
     * @param l10nAppShortNames map of language code to localized app short names
     * @param appDescription app description
     * @param l10nAppDescriptions map of language code to localized app descriptions
     * @param sizeAppIconUrls icon multi-size URLs
     * @param virtualCurrencyName virtual currency name
     * @param l10nVirtualCurrencyNames map of language code to localized virtual currency names
     * @param sizeVirtualCurrencyIconUrls virtual currency icon multi-size URLs
     * @param capped is capped flag
     * @param campaignId campaign id
     */
    public Reward(int bee7Points, int virtualCurrencyAmount, String appId, String appName,
            Map<String, String> l10nAppNames, String appShortName,
            Map<String, String> l10nAppShortNames, String appDescription,
            Map<String, String> l10nAppDescriptions, Map<String, URL> sizeAppIconUrls,
            String virtualCurrencyName, Map<String, String> l10nVirtualCurrencyNames,
            Map<String, URL> sizeVirtualCurrencyIconUrls, boolean capped, long campaignId) {
        this.bee7Points = bee7Points;
        this.virtualCurrencyAmount = virtualCurrencyAmount;
        this.appId = appId;
        this.name = appName;
        this.l10nNames = l10nAppNames;
        this.shortName = appShortName;
        this.l10nShortNames = l10nAppShortNames;
        this.description = appDescription;
        this.l10nDescriptions = l10nAppDescriptions;
        this.sizeIconUrls = sizeAppIconUrls;
        this.virtualCurrencyName = virtualCurrencyName;
        this.l10nVirtualCurrencyNames = l10nVirtualCurrencyNames;
        this.sizeVirtualCurrencyIconUrls = sizeVirtualCurrencyIconUrls;
        this.capped = capped;
        this.campaignId = campaignId;
        // Both flags start false whatever the arguments; only their setters change them.
        this.videoReward = false;
        this.hidden = false;
    }

    /**
     * Create instance with minimal data.
     *
     * @param bee7Points bee7 points
     * @param appId app ID
     * @param campaignId campaign id
     */
    public Reward(int bee7Points, String appId, long campaignId) {
        // Fields not set here keep Java defaults: virtualCurrencyAmount 0, hidden false, strings
        // and maps null, so every localized getter returns null.
        this.bee7Points = bee7Points;
        this.appId = appId;
        this.capped = false;
        this.campaignId = campaignId;
        this.videoReward = false;
    }

    /**
     * ctor for json serialization.
     * @param json which was produced by toJson before
     */
    public Reward(String json) {
        // Any exception ends parsing silently; fields read before it keep their values and the
        // rest keep Java defaults, and the caller gets no error.
        try {

            // Reads the same key names that toJson writes.
            JSONObject jobj = new JSONObject(json);
            bee7Points = jobj.optInt("bee7Points", 0);
            virtualCurrencyAmount = jobj.optInt("virtualCurrencyAmount", 0);
            // A missing key yields an empty string here, not null.
            appId = jobj.optString("appId", "");
            name = jobj.optString("name", "");
            // optJSONObject gives null when the key is absent or not an object; toJson omits null
            // and empty maps.
            l10nNames = Utils.convertToStringMap(jobj.optJSONObject("l10nNames"));
            shortName = jobj.optString("shortName", "");
            l10nShortNames = Utils.convertToStringMap(jobj.optJSONObject("l10nShortNames"));
            description = jobj.optString("description", "");
            l10nDescriptions = Utils.convertToStringMap(jobj.optJSONObject("l10nDescriptions"));
            sizeIconUrls = Utils.convertToUrlMap(jobj.optJSONObject("sizeIconUrls"));
            virtualCurrencyName = jobj.optString("virtualCurrencyName", "");
            l10nVirtualCurrencyNames = Utils.convertToStringMap(jobj.optJSONObject("l10nVirtualCurrencyNames"));
            sizeVirtualCurrencyIconUrls = Utils.convertToUrlMap(jobj.optJSONObject("sizeVirtualCurrencyIconUrls"));
            // Not stored in the JSON, so they are reset for every reward built this way.
            capped = false;
            campaignId = 0;
            videoReward = jobj.optBoolean("videoReward", false);
            hidden = jobj.optBoolean("hidden", false);

        } catch (Exception e) {}
    }

    /**
     * Add rewards amounts.
     * @param bee7Points bee7 points
     * @param virtualCurrencyAmount virtual currency amount
     */
    public void addRewardAmount(int bee7Points, int virtualCurrencyAmount) {
        // Adds to the current totals: 10 points plus 5 gives 15. Values past the int range wrap
        // around, as int addition does.
        this.bee7Points += bee7Points;
        this.virtualCurrencyAmount += virtualCurrencyAmount;
    }

    /**
     * Get reward in bee7 points.
     * @return bee7 points
     */
    public int getBee7Points() {
        return bee7Points;
    }

    /**
     * Get reward in virtual currency
     * @return virtual currency amount
     */
    public int getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    /**
     * Set reward in virtual currency.
     * @param virtualCurrencyAmount virtual currency amount
     */
    public void setVirtualCurrencyAmount(int virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }

    /**
     * App ID for this reward.
     * @return app ID
     */
    public String getAppId() {
        return this.appId;
    }

    /**
     * Get localized name for current user's locale.
     * @return name
     */
    public String getLocalizedName() {
        if (l10nNames == null)
            return name;
        // Example: with l10nNames {"de" → "Spiel"}, language "de" returns "Spiel", while "fr" has
        // no entry and returns name.
        String localeString = l10nNames.get(Utils.getLanguageCode());
        if (localeString == null)
            return name;
        else
            return localeString;
    }

    /**
     * Get localized short name for current user's locale.
     * @return short name
     */
    public String getLocalizedShortName() {
        if (l10nShortNames == null)
            return shortName;
        String localeString = l10nShortNames.get(Utils.getLanguageCode());
        if (localeString == null)
            return shortName;
        else
            return localeString;
    }

    /**
     * Get localized description for current user's locale.
     * @return description
     */
    public String getLocalizedDescription() {
        if (l10nDescriptions == null)
            return this.description;
        String localeString = l10nDescriptions.get(Utils.getLanguageCode());
        if (localeString == null)
            return this.description;
        else
            return localeString;
    }

    /**
     * Get URL for reward icon.
     *
     * @param size icon size
     * @return icon URL
     */
    public URL getIconUrl(IconUrlSize size) {
        // A null map returns before the switch; with a map present, a null size makes the switch
        // throw NullPointerException.
        if (sizeIconUrls == null)
            return null;
        String iconSize;
        switch (size) {
        case SMALL:
            iconSize = "small";
            break;
        case LARGE:
            iconSize = "large";
            break;
        // Not reached with the two constants, but it keeps iconSize definitely assigned for the
        // compiler.
        default:
            return null;
        }

        return sizeIconUrls.get(iconSize);
    }

    /**
     * Get virtual currency name.
     * @return virtual currency name
     */
    public String getLocalizedVirtualCurrencyName() {
        if (l10nVirtualCurrencyNames == null)
            return this.virtualCurrencyName;
        // Same fallback as the other localized getters: no map or no entry for the language gives
        // the base name.
        String localeString = l10nVirtualCurrencyNames.get(Utils.getLanguageCode());
        if (localeString == null)
            return this.virtualCurrencyName;
        else
            return localeString;
    }

    /**
     * Get URL for virtual currency icon.
     * @param size icon size
     * @return icon URL
     */
    public URL getVirtualCurrencyIconUrl(IconUrlSize size) {
        // Same size-to-key mapping as getIconUrl, applied to the currency icon map.
        if (sizeVirtualCurrencyIconUrls == null)
            return null;
        String iconSize;
        switch (size) {
        case SMALL:
            iconSize = "small";
            break;
        case LARGE:
            iconSize = "large";
            break;
        default:
            return null;
        }

        return sizeVirtualCurrencyIconUrls.get(iconSize);
    }

    /**
     * Return flag if reward was capped.
     * @return is capped flag
     */
    public boolean isCapped() {
        return this.capped;
    }

    /**
     * Get campaign ID for this reward. Returns 0 if not from a campaign.
     * @return campaign ID
     */
    public long getCampaignId() {
        return this.campaignId;
    }

    /**
     * Get video reward flag.
     *
     * @return true if video reward, false otherwise
     */
    public boolean isVideoReward() {
        return videoReward;
    }

    /**
     * Set video reward flag.
     *
     * @param videoReward true if video reward, false otherwise
     */
    public void setVideoReward(boolean videoReward) {
        this.videoReward = videoReward;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @return JSON-serialization of current object.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // capped and campaignId are not written, so Reward(String) reads them back as false
            // and 0.
            json.put("bee7Points", getBee7Points());
            json.put("virtualCurrencyAmount", getVirtualCurrencyAmount());
            json.put("appId", getAppId());
            json.put("name", name);
            // Maps are written only when non-empty, so an empty map and a null map serialize the
            // same way.
            if (l10nNames != null && !l10nNames.isEmpty()) {
                json.put("l10nNames", new JSONObject(l10nNames));
            }
            json.put("shortName", shortName);
            if (l10nShortNames != null && !l10nShortNames.isEmpty()) {
                json.put("l10nShortNames", new JSONObject(l10nShortNames));
            }
            json.put("description", description);
            if (l10nDescriptions != null && !l10nDescriptions.isEmpty()) {
                json.put("l10nDescriptions", new JSONObject(l10nDescriptions));
            }
            if (sizeIconUrls != null && !sizeIconUrls.isEmpty()) {
                json.put("sizeIconUrls", new JSONObject(sizeIconUrls));
            }
            json.put("virtualCurrencyName", virtualCurrencyName);
            if (l10nVirtualCurrencyNames != null && !l10nVirtualCurrencyNames.isEmpty()) {
                json.put("l10nVirtualCurrencyNames", new JSONObject(l10nVirtualCurrencyNames));
            }
            if (sizeVirtualCurrencyIconUrls != null && !sizeVirtualCurrencyIconUrls.isEmpty()) {
                json.put("sizeVirtualCurrencyIconUrls", new JSONObject(sizeVirtualCurrencyIconUrls));
            }
            // These flags are always written, so a round trip keeps them.
            json.put("videoReward", this.videoReward);
            json.put("hidden", this.hidden);
        } catch (JSONException e) {
            // impossible exception
            throw new InternalError("Got impossible JSONException");
        }
        return json;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Lists the amounts, texts, maps and flags; capped and campaignId are left out, and video
        // and hidden follow the closing bracket.
        StringBuilder builder = new StringBuilder();
        builder.append("Reward [bee7Points=");
        builder.append(bee7Points);
        builder.append(", virtualCurrencyAmount=");
        builder.append(virtualCurrencyAmount);
        builder.append(", appId=");
        builder.append(appId);
        builder.append(", name=");
        builder.append(name);
        builder.append(", l10nNames=");
        builder.append(l10nNames);
        builder.append(", shortName=");
        builder.append(shortName);
        builder.append(", l10nShortNames=");
        builder.append(l10nShortNames);
        builder.append(", description=");
        builder.append(description);
        builder.append(", l10nDescriptions=");
        builder.append(l10nDescriptions);
        builder.append(", sizeIconUrls=");
        builder.append(sizeIconUrls);
        builder.append(", vcName=");
        builder.append(virtualCurrencyName);
        builder.append(", l10nVcNames=");
        builder.append(l10nVirtualCurrencyNames);
        builder.append(", sizeVcIconUrls=");
        builder.append(sizeVirtualCurrencyIconUrls);
        builder.append("]");
        builder.append(", video=");
        builder.append(videoReward);
        builder.append(", hidden=");
        builder.append(hidden);
        return builder.toString();
    }

}
