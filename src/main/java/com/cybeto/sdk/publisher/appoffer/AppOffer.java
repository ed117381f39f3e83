package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.common.NonObfuscatable;

import java.net.URL;

import org.json.JSONObject;

/**
 * Read-only view of one app offer, plus icon loading and play-history helpers. AppOfferImpl is the
 * implementation in this package.
 */
public interface AppOffer extends NonObfuscatable {

	/**
	 * Connection state of the offered app. NOT_CONNECTED_PENDING_INSTALL still counts as not
	 * connected, so AppOfferImpl.isValid applies click expiry to it as well.
	 */
	public enum State implements NonObfuscatable {
		/** App is not connected */
		NOT_CONNECTED,
		/** App is not connected and its install is pending */
		NOT_CONNECTED_PENDING_INSTALL,
		/** App is connected */
		CONNECTED;

		/**
		 * These lowercase strings are the text form of a state, for example in
		 * AppOfferImpl.toString output. Renaming them changes that text.
		 */
		@Override
		public String toString() {
			switch (this) {
				case NOT_CONNECTED:
					return "not_connected";
				case NOT_CONNECTED_PENDING_INSTALL:
					return "not_connected_pending_install";
				case CONNECTED:
					return "connected";
				default:
					// Unreachable while every constant has a case. A constant added without a case
					// makes toString throw.
					throw new IllegalStateException("Unknown state: " + this);
			}
		}
	}

	/**
	 * AppOfferImpl maps SMALL and LARGE to the map keys "small" and "large". A new size has no key
	 * there, so its icon lookups give null.
	 */
	public enum IconUrlSize implements NonObfuscatable {
		SMALL,
		LARGE
	}

	/**
	 * Get app's id
	 *
	 * @return id
	 */
	String getId();

	/**
	 * Get campaign's id.
	 * @return campaign id value
	 */
	long getCampaignId();

	/**
	 * Get app's localized name for current language. If there's no name for current language, base
	 * (fallback) name will be returned.
	 *
	 * @return localized name
	 */
	String getLocalizedName();

	/**
	 * Get app's localized short name for current language. If there's no short name for current
	 * language, base (fallback) short name will be returned.
	 *
	 * @return localized short name
	 */
	String getLocalizedShortName();

	/**
	 * Get app's localized description (for offer or app) for current language. If there's no
	 * description for current language, base (fallback) description will be returned.
	 *
	 * @return localized description
	 */
	String getLocalizedDescription();

	/**
	 * Get URL of an app icon of specified size. Can be null if icon with requested size is not
	 * available.
	 *
	 * @param size
	 *          icon size
	 * @return URL or null
	 */
	URL getIconUrl(IconUrlSize size);

	/**
	 * Get priority of the app. Primary usage is to sort apps by priority.
	 *
	 * @return priority
	 */
	int getPriority();

	/**
	 * Get connection state of the app.
	 *
	 * @return state
	 * @see State
	 */
	State getState();

	/**
	 * Return true if this offer is has to be shown in parent game wall title
	 *
	 * @return true if this offer is showing
	 */
	boolean isShowGameWallTitle();

	/**
	 * Serialize this object into {@link org.json.JSONObject JSONObject}.
	 *
	 * @return JSON object with this object data
	 */
	JSONObject toJson();

	/**
	 * Asynchronously attempt to load default icon bitmap. If bitmap was loaded (or no default icon
	 * url) call appropriate method of listener.
	 *
	 * @param context
	 *          Android context
	 * @param iconSize
	 *          icon size
	 * @param listener
	 *          listened which will be notified when bitmap loaded
	 */
	void getDefaultIconBitmap(Context context, IconUrlSize iconSize, AppOfferDefaultIconListener listener);

	/**
	 * @return true video button should be shown.
	 */
	boolean showVideoButton();

	/**
	 * @return video url
	 */
	String getVideoUrl();

	/**
	 * @return creative url
	 */
	String getCreativeUrl();

	/**
	 * @return video reward
	 */
	int getVideoReward();

	/**
	 * Get boolean
	 *
	 * @return true if offer is an inner app offer.
	 */
	boolean isInnerApp();

	/**
	 * All actions which should be performed for app offer when it is selected.
	 */
	void startInnerApp();

	/**
	 * AppOfferImpl always returns null here, so callers must handle a null drawable.
	 */
	Drawable getIconDrawable();

	/**
	 * Return last played app timestamp in milliseconds since January 1, 1970 (the same way
	 * System.currentTimeMillis() works), or 0 if app was never played by user.
	 *
	 * @param context
	 *          Android context
	 * @return timestamp when app was last played, or 0 if never played
	 */
	long getLastPlayedTimestamp(Context context);

	/**
	 * Update <code>lastPlayedTimestamp</code> with current time in milliseconds since January 1,
	 * 1970 (the same way System.currentTimeMillis() works).
	 *
	 * @param context
	 *          Android context
	 */
	void updateLastPlayedTimestamp(Context context);

	/**
	 * Method indicates if {@link AppOffer} can be shown with user rating.
	 *
	 * @return <code>true</code> if <code>userRating</code> > 0.0, otherwise <code>false</code>.
	 */
	boolean showUserRatings();

	/**
	 * Get the value of user rating.
	 * @return value of user rating.
	 */
	double getUserRating();

}
