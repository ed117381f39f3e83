package com.cybeto.sdk.service;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cybeto.sdk.common.util.Utils;

/**
 * Configuration of the rewarding service. The publisher fills it and passes {@link #toJson()} in
 * the start intent; the service reads it back with {@link #fromJson(String)}. Texts and assets
 * not set stay at the empty string.
 */
public class ServiceConfig {
	private static final String ENABLED_KEY = "enabled";
	private static final String ADVERTISERS_KEY = "advertisers";
	private static final String TIMEOUT_KEY = "timeout";
	private static final String ID_KEY = "id";
	private static final String START_URI_KEY = "startUri";
	private static final String NOTIFICATIONS_ENABLED_KEY = "notificationsEnabled";
	private static final String NOTIFICATION_TIMEOUT_KEY = "notificationTimeout";
	private static final String ENABLE_TRACKING_KEY = "enableTracking";
	private static final String API_KEY_KEY = "apiKey";
	private static final String ADVERTISING_ID_KEY = "advertisingId";
	private static final String USER_AGENT_KEY = "userAgent";
	private static final String TEST_VENDOR_ID_KEY = "testVendorId";
	private static final String TASKS_ENABLED_KEY = "tasksEnabled";
	private static final String SESSION_EVENT_ENABLED_KEY = "sessionEventEnabled";
	private static final String PLATFORM_KEY = "platform";
	private static final String PROXY_ENABLED_KEY = "proxyEnabled";
	private static final String SESSION_TRACKING_KEY = "sessionTracking";
	private static final String SESSION_TRACKING_APPS_KEY = "sessionTrackingApps";
	private static final String SESSION_TRACKING_REFRESH_KEY = "sessionTrackingRefresh";
	private static final String SESSION_TRACKING_MIN_KEY = "sessionTrackingMin";
	private static final String SESSION_TRACKING_BLACK_LIST_KEY = "sessionTrackingBlackList";
	private static final String SHORT_TITLE_KEY = "shortTitle";
	private static final String TITLE_KEY = "title";
	private static final String TEXT_KEY = "text";
	private static final String SOUND_KEY = "sound";
	private static final String ICON_KEY = "icon";
	private static final String SMALL_ICON_KEY = "smallIcon";
	private static final String COLOR_KEY = "color";

	/**
	 * Reward settings of one advertiser app. The last flag tells that the service has already paid
	 * the reward for the app.
	 */
	public static class RewardConfig {
		private static final String APP_ID_KEY = "appId";
		private static final String MAX_VALUE_KEY = "maxValue";
		private static final String MIN_VALUE_KEY = "minValue";
		private static final String MAX_TIME_KEY = "maxTimeMillis";
		private static final String MIN_TIME_KEY = "minTimeMillis";
		private static final String INSTALLED_KEY = "installed";
		private static final String SVC_ENABLED_KEY = "svcEnabled";
		private static final String REWARDED_KEY = "rewarded";

		private final String appId;
		private final int maxValue;
		private final int minValue;
		private final int maxTimeMillis;
		private final int minTimeMillis;
		private final boolean installed;
		private final boolean svcEnabled;
		private boolean rewarded;

		public RewardConfig(String appId, int maxValue, int minValue, int maxTimeMillis, int minTimeMillis,
				boolean installed, boolean svcEnabled, boolean rewarded) {
			this.appId = appId;
			this.maxValue = maxValue;
			this.minValue = minValue;
			this.maxTimeMillis = maxTimeMillis;
			this.minTimeMillis = minTimeMillis;
			this.installed = installed;
			this.svcEnabled = svcEnabled;
			this.rewarded = rewarded;
		}

		public String getAppId() {
			return appId;
		}

		public int getMaxValue() {
			return maxValue;
		}

		public int getMinValue() {
			return minValue;
		}

		public int getMaxTimeMillis() {
			return maxTimeMillis;
		}

		public int getMinTimeMillis() {
			return minTimeMillis;
		}

		public boolean isInstalled() {
			return installed;
		}

		public boolean isSvcEnabled() {
			return svcEnabled;
		}

		public boolean isRewarded() {
			return rewarded;
		}

		public void setRewarded(boolean rewarded) {
			this.rewarded = rewarded;
		}

		JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(APP_ID_KEY, appId);
			json.put(MAX_VALUE_KEY, maxValue);
			json.put(MIN_VALUE_KEY, minValue);
			json.put(MAX_TIME_KEY, maxTimeMillis);
			json.put(MIN_TIME_KEY, minTimeMillis);
			json.put(INSTALLED_KEY, installed);
			json.put(SVC_ENABLED_KEY, svcEnabled);
			json.put(REWARDED_KEY, rewarded);
			return json;
		}

		static RewardConfig fromJson(JSONObject json) throws JSONException {
			return new RewardConfig(json.getString(APP_ID_KEY), json.optInt(MAX_VALUE_KEY),
					json.optInt(MIN_VALUE_KEY), json.optInt(MAX_TIME_KEY), json.optInt(MIN_TIME_KEY),
					json.optBoolean(INSTALLED_KEY), json.optBoolean(SVC_ENABLED_KEY),
					json.optBoolean(REWARDED_KEY));
		}
	}

	private boolean enabled;
	private Map<String, RewardConfig> advertisers = new Hashtable<String, RewardConfig>();
	private int timeout;
	private String id = "";
	private String startUri = "";
	private boolean notificationsEnabled;
	private int notificationTimeout;
	private boolean enableTracking;
	private String apiKey = "";
	private String advertisingId = "";
	private String userAgent = "";
	private String testVendorId = "";
	private boolean tasksEnabled;
	private boolean sessionEventEnabled;
	private String platform = "";
	private boolean proxyEnabled;
	private boolean sessionTracking;
	private List<String> sessionTrackingApps = new ArrayList<String>();
	private long sessionTrackingRefresh;
	private long sessionTrackingMin;
	private List<String> sessionTrackingBlackList = new ArrayList<String>();
	private String shortTitle = "";
	private String title = "";
	private String text = "";
	private String sound = "";
	private String icon = "";
	private String smallIcon = "";
	private String color = "";

	/**
	 * @return JSON string of this configuration, read back by {@link #fromJson(String)}
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONObject jadvertisers = new JSONObject();
			for (Map.Entry<String, RewardConfig> entry : advertisers.entrySet()) {
				jadvertisers.put(entry.getKey(), entry.getValue().toJson());
			}
			json.put(ENABLED_KEY, enabled);
			json.put(ADVERTISERS_KEY, jadvertisers);
			json.put(TIMEOUT_KEY, timeout);
			json.put(ID_KEY, id);
			json.put(START_URI_KEY, startUri);
			json.put(NOTIFICATIONS_ENABLED_KEY, notificationsEnabled);
			json.put(NOTIFICATION_TIMEOUT_KEY, notificationTimeout);
			json.put(ENABLE_TRACKING_KEY, enableTracking);
			json.put(API_KEY_KEY, apiKey);
			json.put(ADVERTISING_ID_KEY, advertisingId);
			json.put(USER_AGENT_KEY, userAgent);
			json.put(TEST_VENDOR_ID_KEY, testVendorId);
			json.put(TASKS_ENABLED_KEY, tasksEnabled);
			json.put(SESSION_EVENT_ENABLED_KEY, sessionEventEnabled);
			json.put(PLATFORM_KEY, platform);
			json.put(PROXY_ENABLED_KEY, proxyEnabled);
			json.put(SESSION_TRACKING_KEY, sessionTracking);
			json.put(SESSION_TRACKING_APPS_KEY, new JSONArray(sessionTrackingApps));
			json.put(SESSION_TRACKING_REFRESH_KEY, sessionTrackingRefresh);
			json.put(SESSION_TRACKING_MIN_KEY, sessionTrackingMin);
			json.put(SESSION_TRACKING_BLACK_LIST_KEY, new JSONArray(sessionTrackingBlackList));
			json.put(SHORT_TITLE_KEY, shortTitle);
			json.put(TITLE_KEY, title);
			json.put(TEXT_KEY, text);
			json.put(SOUND_KEY, sound);
			json.put(ICON_KEY, icon);
			json.put(SMALL_ICON_KEY, smallIcon);
			json.put(COLOR_KEY, color);
		} catch (JSONException e) {
			// impossible exception
			throw new InternalError("Got impossible JSONException");
		}
		return json.toString();
	}

	/**
	 * Reads a configuration written by {@link #toJson()}. Null strings and lists were left out
	 * there and come back as empty ones.
	 *
	 * @param jsonString JSON string from toJson
	 * @return configuration
	 * @throws JSONException when the string is not such JSON
	 */
	public static ServiceConfig fromJson(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		ServiceConfig config = new ServiceConfig();

		JSONObject jadvertisers = json.optJSONObject(ADVERTISERS_KEY);
		if (jadvertisers != null) {
			Iterator<String> keys = jadvertisers.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				config.advertisers.put(key, RewardConfig.fromJson(jadvertisers.getJSONObject(key)));
			}
		}
		config.enabled = json.optBoolean(ENABLED_KEY);
		config.timeout = json.optInt(TIMEOUT_KEY);
		config.id = json.optString(ID_KEY, "");
		config.startUri = json.optString(START_URI_KEY, "");
		config.notificationsEnabled = json.optBoolean(NOTIFICATIONS_ENABLED_KEY);
		config.notificationTimeout = json.optInt(NOTIFICATION_TIMEOUT_KEY);
		config.enableTracking = json.optBoolean(ENABLE_TRACKING_KEY);
		config.apiKey = json.optString(API_KEY_KEY, "");
		config.advertisingId = json.optString(ADVERTISING_ID_KEY, "");
		config.userAgent = json.optString(USER_AGENT_KEY, "");
		config.testVendorId = json.optString(TEST_VENDOR_ID_KEY, "");
		config.tasksEnabled = json.optBoolean(TASKS_ENABLED_KEY);
		config.sessionEventEnabled = json.optBoolean(SESSION_EVENT_ENABLED_KEY);
		config.platform = json.optString(PLATFORM_KEY, "");
		config.proxyEnabled = json.optBoolean(PROXY_ENABLED_KEY);
		config.sessionTracking = json.optBoolean(SESSION_TRACKING_KEY);
		List<String> apps = Utils.convertToStrings(json, SESSION_TRACKING_APPS_KEY);
		if (apps != null) {
			config.sessionTrackingApps = apps;
		}
		config.sessionTrackingRefresh = json.optLong(SESSION_TRACKING_REFRESH_KEY);
		config.sessionTrackingMin = json.optLong(SESSION_TRACKING_MIN_KEY);
		List<String> blackList = Utils.convertToStrings(json, SESSION_TRACKING_BLACK_LIST_KEY);
		if (blackList != null) {
			config.sessionTrackingBlackList = blackList;
		}
		config.shortTitle = json.optString(SHORT_TITLE_KEY, "");
		config.title = json.optString(TITLE_KEY, "");
		config.text = json.optString(TEXT_KEY, "");
		config.sound = json.optString(SOUND_KEY, "");
		config.icon = json.optString(ICON_KEY, "");
		config.smallIcon = json.optString(SMALL_ICON_KEY, "");
		config.color = json.optString(COLOR_KEY, "");
		return config;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return reward settings by advertiser app ID
	 */
	public Map<String, RewardConfig> getAdvertisers() {
		return advertisers;
	}

	public void setAdvertisers(Map<String, RewardConfig> advertisers) {
		this.advertisers = advertisers;
	}

	/**
	 * @return seconds after the last start at which the service stops; 0 or less: no timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return ID of the publisher app (its package name) that claim data is signed for
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return URI the claim URLs are built on
	 */
	public String getStartUri() {
		return startUri;
	}

	public void setStartUri(String startUri) {
		this.startUri = startUri;
	}

	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	public void setNotificationsEnabled(boolean notificationsEnabled) {
		this.notificationsEnabled = notificationsEnabled;
	}

	public void setNotificationTimeout(int notificationTimeout) {
		this.notificationTimeout = notificationTimeout;
	}

	/**
	 * @return true when installs of the advertisers are reported as conversions
	 */
	public boolean isEnableTracking() {
		return enableTracking;
	}

	public void setEnableTracking(boolean enableTracking) {
		this.enableTracking = enableTracking;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setTestVendorId(String testVendorId) {
		this.testVendorId = testVendorId;
	}

	public void setTasksEnabled(boolean tasksEnabled) {
		this.tasksEnabled = tasksEnabled;
	}

	/**
	 * @return true when the advertiser session event group is active
	 */
	public boolean isSessionEventEnabled() {
		return sessionEventEnabled;
	}

	public void setSessionEventEnabled(boolean sessionEventEnabled) {
		this.sessionEventEnabled = sessionEventEnabled;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}

	public boolean isSessionTracking() {
		return sessionTracking;
	}

	public void setSessionTracking(boolean sessionTracking) {
		this.sessionTracking = sessionTracking;
	}

	/**
	 * @return app IDs whose sessions are reported
	 */
	public List<String> getSessionTrackingApps() {
		return sessionTrackingApps;
	}

	public void setSessionTrackingApps(List<String> sessionTrackingApps) {
		this.sessionTrackingApps = sessionTrackingApps;
	}

	/**
	 * @return milliseconds between session checks
	 */
	public long getSessionTrackingRefresh() {
		return sessionTrackingRefresh;
	}

	public void setSessionTrackingRefresh(long sessionTrackingRefresh) {
		this.sessionTrackingRefresh = sessionTrackingRefresh;
	}

	/**
	 * @return shortest session in milliseconds that is reported
	 */
	public long getSessionTrackingMin() {
		return sessionTrackingMin;
	}

	public void setSessionTrackingMin(long sessionTrackingMin) {
		this.sessionTrackingMin = sessionTrackingMin;
	}

	/**
	 * @return package name prefixes whose sessions are never reported
	 */
	public List<String> getSessionTrackingBlackList() {
		return sessionTrackingBlackList;
	}

	public void setSessionTrackingBlackList(List<String> sessionTrackingBlackList) {
		this.sessionTrackingBlackList = sessionTrackingBlackList;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
