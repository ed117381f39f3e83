package com.cybeto.sdk.service;

import java.util.List;

import android.app.NotificationManager;
import android.content.Context;

import com.cybeto.sdk.common.util.Preconditions;

/**
 * Reward notifications of the rewarding service: each is posted with the advertiser's app ID as
 * tag and {@link #NOTIFICATION_ID} as ID.
 */
public final class NotificationHelper {
	/**
	 * ID of every reward notification.
	 */
	public static final int NOTIFICATION_ID = 7701;

	private NotificationHelper() {
	}

	/**
	 * Cancels the reward notifications posted for the given apps.
	 *
	 * @param context Android context
	 * @param appIds advertiser app IDs
	 */
	public static void cancelNotifications(Context context, List<String> appIds) {
		Preconditions.checkNotNull(context, "context must not be null");
		Preconditions.checkNotNull(appIds, "appIds must not be null");

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String appId : appIds) {
			manager.cancel(appId, NOTIFICATION_ID);
		}
	}
}
