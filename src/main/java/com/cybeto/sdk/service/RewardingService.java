package com.cybeto.sdk.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.EventCategory;
import com.cybeto.sdk.common.EventPayload;
import com.cybeto.sdk.common.RewardMode;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherApiClient;

/**
 * Background service the publisher starts with a {@link ServiceConfig} in the intent extra. It
 * pays the service reward once when an offered app gets installed (a claim URL in the
 * "pendingRewards" preferences, and a notification when enabled), reports installs of the
 * advertisers as conversions, reports sessions of the tracked apps, and stops itself after the
 * configured timeout. A disabled configuration stops it. Network calls run on its own thread.
 */
public class RewardingService extends Service {
	private static final String logTag = RewardingService.class.getName();
	private static final String CONFIG_EXTRA = "com.cybeto.sdk.service.RewardingConfiguration";
	private static final String CHANNEL_ID = "rewards";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// When the service first saw each rewarded app: the start of its offer. Main thread only.
	private final Map<String, Long> firstSeen = new HashMap<String, Long>();
	// Resume times of tracked packages not yet paused, and the end of the last session check.
	// Worker thread only.
	private final Map<String, Long> resumed = new HashMap<String, Long>();
	private long lastSessionCheck;

	private volatile ServiceConfig config = new ServiceConfig();
	private HandlerThread workerThread;
	private Handler worker;

	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug(logTag, "Package added: {0}", intent.getData());
			if (intent.getData() != null) {
				appInstalled(intent.getData().getSchemeSpecificPart());
			}
		}
	};

	private final Runnable stopTask = new Runnable() {
		@Override
		public void run() {
			Logger.debug(logTag, "Rewarding service timeout");
			stopSelf();
		}
	};

	private final Runnable sessionTask = new Runnable() {
		@Override
		public void run() {
			checkSessions();
			worker.postDelayed(this, config.getSessionTrackingRefresh());
		}
	};

	// Runs on the worker thread, so the session checks are never scheduled twice.
	private final Runnable scheduleSessions = new Runnable() {
		@Override
		public void run() {
			worker.removeCallbacks(sessionTask);
			ServiceConfig c = config;
			if (c.isSessionTracking() && c.isSessionEventEnabled() && c.getSessionTrackingRefresh() > 0) {
				if (lastSessionCheck == 0) {
					lastSessionCheck = System.currentTimeMillis();
				}
				worker.postDelayed(sessionTask, c.getSessionTrackingRefresh());
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		workerThread = new HandlerThread(logTag);
		workerThread.start();
		worker = new Handler(workerThread.getLooper());

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Replaces the configuration with the one in the intent, keeping the rewarded flags and
	 * first-seen times of the apps already known. No or a disabled configuration stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String json = intent == null ? null : intent.getStringExtra(CONFIG_EXTRA);
		ServiceConfig newConfig = null;
		if (json != null) {
			try {
				newConfig = ServiceConfig.fromJson(json);
			} catch (JSONException e) {
				Logger.error(logTag, e, "Invalid rewarding service configuration");
			}
		}
		if (newConfig == null || !newConfig.isEnabled()) {
			Logger.debug(logTag, "Rewarding service disabled");
			stopSelf();
			return START_NOT_STICKY;
		}

		long now = System.currentTimeMillis();
		for (ServiceConfig.RewardConfig rc : newConfig.getAdvertisers().values()) {
			ServiceConfig.RewardConfig known = config.getAdvertisers().get(rc.getAppId());
			if (known != null && known.isRewarded()) {
				rc.setRewarded(true);
			}
			if (rc.isSvcEnabled() && !firstSeen.containsKey(rc.getAppId())) {
				firstSeen.put(rc.getAppId(), now);
			}
		}
		config = newConfig;
		Logger.debug(logTag, "Rewarding service started for {0}", newConfig.getAdvertisers().keySet());

		for (ServiceConfig.RewardConfig rc : newConfig.getAdvertisers().values()) {
			if (!rc.isInstalled() && Utils.isAppInstalled(this, rc.getAppId())) {
				appInstalled(rc.getAppId());
			}
		}

		worker.post(scheduleSessions);

		mainHandler.removeCallbacks(stopTask);
		if (newConfig.getTimeout() > 0) {
			mainHandler.postDelayed(stopTask, newConfig.getTimeout() * 1000L);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(packageReceiver);
		mainHandler.removeCallbacks(stopTask);
		worker.removeCallbacksAndMessages(null);
		workerThread.quit();
		super.onDestroy();
	}

	/**
	 * Pays the reward of a configured app once, and reports the install when tracking is on.
	 */
	private void appInstalled(String appId) {
		ServiceConfig c = config;
		ServiceConfig.RewardConfig rc = c.getAdvertisers().get(appId);
		if (rc == null) {
			return;
		}

		if (rc.isSvcEnabled() && !rc.isRewarded()) {
			int points = calculateRewardingPoints(rc, firstSeen.get(appId));
			if (points > 0) {
				payReward(c, rc, points);
			} else {
				Logger.debug(logTag, "No rewarding points for {0}", appId);
			}
		}

		if (c.isEnableTracking()) {
			trackConversion(c, appId);
		}
	}

	/**
	 * The rule of the publisher's rewarding clicks, on the service values: nothing before the min
	 * time, the max value after the max time, in between the interpolation between min and max
	 * value.
	 */
	private static int calculateRewardingPoints(ServiceConfig.RewardConfig rc, long clickTimestamp) {
		long now = System.currentTimeMillis();
		if (clickTimestamp <= 0 || clickTimestamp >= now || rc.getMaxTimeMillis() <= 0) {
			return 0;
		}

		long clickDiff = now - clickTimestamp;
		if (clickDiff < rc.getMinTimeMillis()) {
			return 0;
		} else if (clickDiff > rc.getMaxTimeMillis()) {
			return rc.getMaxValue();
		}
		return (int) ((1.0f * (clickDiff - rc.getMinTimeMillis()) / (rc.getMaxTimeMillis() - rc.getMinTimeMillis()))
				* (rc.getMaxValue() - rc.getMinValue()) + rc.getMinValue());
	}

	/**
	 * Stores the claim URL for the publisher to claim, marks the app rewarded and posts the
	 * notification when enabled.
	 */
	private void payReward(ServiceConfig c, ServiceConfig.RewardConfig rc, int points) {
		ClaimData claimData = new ClaimData(rc.getAppId(), c.getId(), points);
		String claimUrl = Uri.parse(c.getStartUri()).buildUpon()
				.appendQueryParameter(ClaimData.URI_QUERY_FIELD, Base64.encodeToString(
						claimData.toJson().toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
				.build().toString();

		getSharedPreferences("pendingRewards", Context.MODE_PRIVATE).edit()
				.putLong(claimUrl, System.currentTimeMillis()).commit();
		rc.setRewarded(true);
		Logger.debug(logTag, "Stored {0} reward points for {1}", points, rc.getAppId());

		if (c.isNotificationsEnabled()) {
			showNotification(c, rc.getAppId(), claimUrl);
		}
	}

	@SuppressWarnings("deprecation")
	private void showNotification(ServiceConfig c, String appId, String claimUrl) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Rewards",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(claimUrl));
		view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(android.R.drawable.star_on)
				.setContentTitle(c.getTitle())
				.setContentText(c.getText())
				.setContentIntent(PendingIntent.getActivity(this, 0, view, PendingIntent.FLAG_IMMUTABLE));
		manager.notify(appId, NotificationHelper.NOTIFICATION_ID, builder.build());
	}

	private void trackConversion(final ServiceConfig c, final String appId) {
		worker.post(new Runnable() {
			@Override
			public void run() {
				try {
					apiClient(c).sendConversions(Collections.singleton(appId),
							EventCategory.EventSource.SERVICE.toString(), false);
					Logger.debug(logTag, "Tracked conversion for {0}", appId);
				} catch (Exception e) {
					Logger.error(logTag, e, "Failed to send conversion for {0}", appId);
				}
			}
		});
	}

	/**
	 * Reads the usage events since the last check and reports the finished sessions of the
	 * tracked apps that are long enough. Runs on the worker thread.
	 */
	private void checkSessions() {
		ServiceConfig c = config;
		long now = System.currentTimeMillis();
		UsageStatsManager usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		UsageEvents events = usageStats.queryEvents(lastSessionCheck, now);
		lastSessionCheck = now;
		if (events == null) {
			return;
		}

		List<EventPayload> sessions = new ArrayList<EventPayload>();
		UsageEvents.Event event = new UsageEvents.Event();
		while (events.getNextEvent(event)) {
			String packageName = event.getPackageName();
			if (!isSessionTracked(c, packageName)) {
				continue;
			}
			if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
				resumed.put(packageName, event.getTimeStamp());
			} else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED && resumed.containsKey(packageName)) {
				long start = resumed.remove(packageName);
				long length = event.getTimeStamp() - start;
				if (length >= c.getSessionTrackingMin()) {
					sessions.add(sessionEvent(c, packageName, start, length, now));
				}
			}
		}

		if (!sessions.isEmpty()) {
			try {
				apiClient(c).sendEvents(sessions, c.getAdvertisingId(),
						EventCategory.EventSource.SERVICE.toString(), false);
				Logger.debug(logTag, "Sent {0} advertiser sessions", sessions.size());
			} catch (Exception e) {
				Logger.error(logTag, e, "Failed to send advertiser sessions");
			}
		}
	}

	private static boolean isSessionTracked(ServiceConfig c, String packageName) {
		if (!c.getSessionTrackingApps().contains(packageName)) {
			return false;
		}
		for (String prefix : c.getSessionTrackingBlackList()) {
			if (packageName.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	private EventPayload sessionEvent(ServiceConfig c, String packageName, long start, long length, long now) {
		EventPayload payload = new EventPayload(Utils.isBroadbandNetwork(this) ? 2 : 1,
				Utils.isRooted(), start,
				RewardMode.SdkSource.ADVERTISER_SESSION.toString(),
				EventCategory.EventKind.ADVERTISER_SESSION_EVENT.toString(),
				c.getPlatform(), c.getAdvertisingId(), getPackageName(), packageName, "",
				"", "", getPackageName(), "",
				Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, "",
				"", length, 0, "", "",
				0, -1, -1, -1, -1);
		payload.setTimestamp(now);
		return payload;
	}

	private PublisherApiClient apiClient(ServiceConfig c) {
		return new PublisherApiClient(this, c.getApiKey(), c.getAdvertisingId(),
				c.getUserAgent(), false);
	}
}
