/*
 * Holds one app offer's data: base and per-language names, short names and descriptions, icon
 * URLs, priority, connection state, video and rating values, and an advertiser configuration. The
 * package-private constructor builds the offer once. updateFrom later overwrites fields from a
 * newer copy and reports whether any compared field changed. Readers such as getLocalizedName pick
 * the current language's text and fall back to the base value, isValid decides whether the offer
 * may be used at a given time, and toJson serializes the fields. Default icons are fetched on a
 * background thread through a disk cache and handed to a listener.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cybeto.sdk.common.util.IconFileUtils;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.SharedPreferencesHistoryHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are mutable, and setId, setPriority, setState, updateState and updateFrom are
 * package-private, so after construction only code in this package can change an offer.
 */
public final class AppOfferImpl implements AppOffer {
  /** Name, base (base for localization) */
  private String name;
  /** Name, localized **/
  private Map<String, String> localizedNames;

  /** Campaign id */
  private long campaignId;

  /** Name short, base version. Short name is used in places where there is not enough place for the
   * app's full name. */
  private String shortName;
  /** Localized name short. Short name is used in places where there is not enough place for the
   * app's full name. */
  private Map<String, String> localizedShortNames;

  /** Description (for offer or app), base (base for localization). */
  private String description;
  /** Description, localized */
  private Map<String, String> localizedDescriptions;

  /** Map that contains URLs of various sizes */
  private Map<String, URL> sizeIconUrls;
  /** URLs of default icon images. */
  private Map<String, URL> defaultIconUrls;

  /** App's id */
  private String appId;

  /** App's priority. */
  private int priority;

  /** App's state */
  private State state;

  /** Indicate if we should show app's title in the top of the game wall. */
  private boolean showGameWallTitle;

  /** Time when click expires and cannot be considered as campaign click **/
  private long clickExpirationTime;

  /** if true video button should be shown **/
  private boolean showVideoButton;

  /** video url **/
  private String videoUrl;

  /** creative url **/
  private String creativeUrl;

  /** video button reward **/
  private int videoReward;

  /** if true rating should be shown **/
  private boolean showUserRatings;

  /**
   * Rating value; showUserRatings() derives its answer from this being above zero rather than from
   * the showUserRatings field.
   */
  private double userRating;

  /**
   * Read through isHidden, compared in updateFrom and written to JSON; nothing in this class
   * filters offers on it.
   */
  private boolean hidden;

  /** advertiser configuration **/
  private PublisherConfiguration.Advertiser configuration;

  /** default small icon url **/
  private static final String DEFAULT_ICON_SMALL_URL = "https://storage.googleapis.com/example-bucket/gamewall.default.icon/icon120.png";

  /**
   * Large counterpart of the small default icon; the constructor stores one of the two URL pairs
   * under the keys "small" and "large".
   */
  private static final String DEFAULT_ICON_LARGE_URL = "https://storage.googleapis.com/example-bucket/gamewall.default.icon/icon240.png";

  /**
   * HTTP pair used instead of the defaults when the shared-preferences fallback flag is on at
   * construction time.
   */
  private static final String FALLBACK_ICON_SMALL_URL = "http://stg-proxy.example/example-bucket/gamewall.default.icon/icon120.png";

  private static final String FALLBACK_ICON_LARGE_URL = "http://stg-proxy.example/example-bucket/gamewall.default.icon/icon240.png";

  /** images dir name **/
  private static final String CACHE_DIR_NAME = ".Bee7PublisherImgCache";

  /**
   * The maps are stored as the given references, not copies, so later changes the caller makes to
   * them show through this offer.
   */
  AppOfferImpl(String id, long campaignId,
               String name, Map<String, String> l10nNames,
               String shortName, Map<String, String> l10nShortNames,
               String description, Map<String, String> l10nDescriptions,
               Map<String, URL> sizeIconUrls, int priority, State state,
               boolean showGWTitle, long clickExpirationTime,
               boolean showVideoButton, String videoUrl, String creativeUrl,
               int videoReward, boolean showUserRatings, double userRatings, boolean hidden,
               PublisherConfiguration.Advertiser configuration, Context context) {
    this.appId = id;
    this.campaignId = campaignId;
    this.name = name;
    localizedNames = l10nNames;
    this.shortName = shortName;
    localizedShortNames = l10nShortNames;
    this.description = description;
    localizedDescriptions = l10nDescriptions;
    this.sizeIconUrls = sizeIconUrls;
    this.priority = priority;
    this.state = state;
    this.showGameWallTitle = showGWTitle;
    this.clickExpirationTime = clickExpirationTime;
    this.showVideoButton = showVideoButton;
    this.videoUrl = videoUrl;
    this.creativeUrl = creativeUrl;
    this.videoReward = videoReward;
    this.showUserRatings = showUserRatings;
    this.hidden = hidden;
    this.userRating = userRatings;

    // The default-icon pair is chosen once here from the context's preference flag; changing the
    // flag later does not affect an offer that already exists.
    defaultIconUrls = new HashMap<String, URL>();
    try {
      if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
        defaultIconUrls.put("small", new URL(FALLBACK_ICON_SMALL_URL));
        defaultIconUrls.put("large", new URL(FALLBACK_ICON_LARGE_URL));
      } else {
        defaultIconUrls.put("small", new URL(DEFAULT_ICON_SMALL_URL));
        defaultIconUrls.put("large", new URL(DEFAULT_ICON_LARGE_URL));
      }
    } catch (MalformedURLException e) {
      // Should never happen.
    }

    this.configuration = configuration;
  }
  /**
   * Copies each new value in and returns true if any compared field differed. name, shortName and
   * description must be non-null here, because equals is called on them directly.
   * clickExpirationTime and configuration are always overwritten but never count as a change, so
   * an update that only moves the expiry returns false.
   */
  boolean updateFrom(String newName, Map<String, String> newLocalizedNames,
                     String newShortName, Map<String, String> newLocalizedShortNames,
                     String newDescription, Map<String, String> newLocalizedDescriptions,
                     Map<String, URL> newSizeIconUrls, int newPriority, State newState,
                     boolean newShowGameWallTitle, long newClickExpirationTime,
                     boolean newShowVideoButton, String newVideoUrl, String newCreativeUrl,
                     int newVideoReward, boolean newShowUserRatings, double newUserRating,
                     boolean newHidden,
                     PublisherConfiguration.Advertiser newConfiguration) {
    boolean changed = false;
    if (!name.equals(newName)) {
      name = newName;
      changed = true;
    }
    // Three-way null check, repeated for each map below: null to non-null or non-null to null
    // counts as a change. Two non-null maps are compared entry by entry with Map.equals, and two
    // nulls leave the field unchanged.
    if (localizedNames == null && newLocalizedNames != null) {
      localizedNames = newLocalizedNames;
      changed = true;
    } else if (localizedNames != null && newLocalizedNames == null) {
      localizedNames = newLocalizedNames;
      changed = true;
    } else if (localizedNames != null && newLocalizedNames != null && !localizedNames.equals(newLocalizedNames)) {
      localizedNames = newLocalizedNames;
      changed = true;
    }

    if (!shortName.equals(newShortName)) {
      shortName = newShortName;
      changed = true;
    }
    if (localizedShortNames == null && newLocalizedShortNames != null) {
      localizedShortNames = newLocalizedShortNames;
      changed = true;
    } else if (localizedShortNames != null && newLocalizedShortNames == null) {
      localizedShortNames = newLocalizedShortNames;
      changed = true;
    } else if (localizedShortNames != null && newLocalizedShortNames != null && !localizedShortNames.equals(newLocalizedShortNames)) {
      localizedShortNames = newLocalizedShortNames;
      changed = true;
    }

    if (!description.equals(newDescription)) {
      description = newDescription;
      changed = true;
    }
    if (localizedDescriptions == null && newLocalizedDescriptions != null) {
      localizedDescriptions = newLocalizedDescriptions;
      changed = true;
    } else if (localizedDescriptions != null && newLocalizedDescriptions == null) {
      localizedDescriptions = newLocalizedDescriptions;
      changed = true;
    } else if (localizedDescriptions != null && newLocalizedDescriptions != null
        && !localizedDescriptions.equals(newLocalizedDescriptions)) {
      localizedDescriptions = newLocalizedDescriptions;
      changed = true;
    }

    if (sizeIconUrls == null && newSizeIconUrls != null) {
      sizeIconUrls = newSizeIconUrls;
      changed = true;
    } else if (sizeIconUrls != null && newSizeIconUrls == null) {
      sizeIconUrls = newSizeIconUrls;
      changed = true;
    } else if (sizeIconUrls != null && newSizeIconUrls != null && !sizeIconUrls.equals(newSizeIconUrls)) {
      sizeIconUrls = newSizeIconUrls;
      changed = true;
    }

    // Update priority if needed
    if (getPriority() != newPriority) {
      setPriority(newPriority);
      changed = true;
    }

    // Update state if needed
    if (updateState(newState)) {
      changed = true;
    }

    if (showGameWallTitle != newShowGameWallTitle) {
      showGameWallTitle = newShowGameWallTitle;
      changed = true;
    }

    clickExpirationTime = newClickExpirationTime;

    if (showVideoButton != newShowVideoButton) {
      showVideoButton = newShowVideoButton;
      changed = true;
    }

    if (videoUrl == null && newVideoUrl != null) {
      videoUrl = newVideoUrl;
      changed = true;
    } else if (videoUrl != null && !videoUrl.equalsIgnoreCase(newVideoUrl)) {
      videoUrl = newVideoUrl;
      changed = true;
    }

    if (creativeUrl == null && newCreativeUrl != null) {
      creativeUrl = newCreativeUrl;
      changed = true;
    } else if (creativeUrl != null && !creativeUrl.equalsIgnoreCase(newCreativeUrl)) {
      creativeUrl = newCreativeUrl;
      changed = true;
    }

    if (videoReward != newVideoReward) {
      videoReward = newVideoReward;
      changed = true;
    }

    if (showUserRatings != newShowUserRatings) {
      showUserRatings = newShowUserRatings;
      changed = true;
    }

    // Exact double comparison, so 4.5 against 4.5000001 counts as a change.
    if (userRating != newUserRating) {
      userRating = newUserRating;
      changed = true;
    }

    if (hidden != newHidden) {
      hidden = newHidden;
      changed = true;
    }

    configuration = newConfiguration;

    return changed;
  }

  /**
   * Returns whether the state moved, which updateFrom folds into its own result; an equal state
   * leaves the field untouched.
   */
  boolean updateState(State newState) {
    if (getState() == newState) {
      return false;
    } else {
      setState(newState);
      return true;
    }
  }

  /**
   * Ignores the showUserRatings field: a rating of 0.0 or less hides ratings even when that field
   * is true, and a rating of 3.7 shows them even when it is false.
   */
  @Override
  public boolean showUserRatings() {
    return userRating > 0.0;
  }

  @Override
  public double getUserRating() {
    return userRating;
  }

  @Override
  public String getId() {
    return appId;
  }

  void setId(String id) {
    this.appId = id;
  }

  @Override
  public long getCampaignId(){
    return campaignId;
  }

  /**
   * Looks up the current language code: with the map {"de" -> "Spiel"}, code "de" returns "Spiel"
   * and code "fr" falls back to the base name. A null map and a missing entry both fall back.
   */
  @Override
  public String getLocalizedName() {
    if (localizedNames == null) {
      return name;
    } else {
      String localizedName = localizedNames.get(Utils.getLanguageCode());
      if (localizedName == null) {
        return name;
      } else {
        return localizedName;
      }
    }
  }

  /**
   * Same lookup and fallback as getLocalizedName, applied to short names.
   */
  @Override
  public String getLocalizedShortName() {
    if (localizedShortNames == null) {
      return shortName;
    } else {
      String localizedShortName = localizedShortNames.get(Utils.getLanguageCode());
      if (localizedShortName == null) {
        return shortName;
      } else {
        return localizedShortName;
      }
    }
  }

  /**
   * Same lookup and fallback, applied to descriptions.
   */
  @Override
  public String getLocalizedDescription() {
    if (localizedDescriptions == null) {
      return description;
    } else {
      String localizedDescription = localizedDescriptions.get(Utils.getLanguageCode());
      if (localizedDescription == null) {
        return description;
      } else {
        return localizedDescription;
      }
    }
  }

  /**
   * Returns null when no size map was given or the map lacks the key. SMALL reads the key "small"
   * and LARGE reads "large".
   */
  @Override
  public URL getIconUrl(IconUrlSize size) {
    if (sizeIconUrls == null) {
      return null;
    }
    String sizeKey;
    switch (size) {
      case SMALL:
        sizeKey = "small";
        break;
      case LARGE:
        sizeKey = "large";
        break;
      default:
        return null;
    }
    return sizeIconUrls.get(sizeKey);
  }

  @Override
  public int getPriority() {
    return priority;
  }

  void setPriority(int priority) {
    this.priority = priority;
  }

  @Override
  public State getState() {
    return state;
  }

  void setState(State state) {
    this.state = state;
  }

  @Override
  public boolean isShowGameWallTitle() {
    return showGameWallTitle;
  }

  /**
   * Uses the same time units as the currentTs that callers pass to isValid.
   */
  public long getClickExpirationTime() {
    return clickExpirationTime;
  }

  /**
   * Requires a non-empty icon map, a non-empty id and name, and a non-null state. Connected offers
   * and offers with no expiry (zero or negative) stay valid. Otherwise the click must not have
   * expired: with an expiry of 5000, a currentTs of 4999 is valid and 5000 is not.
   */
  public boolean isValid(long currentTs) {
    if (sizeIconUrls == null || sizeIconUrls.isEmpty() || TextUtils.isEmpty(appId) || TextUtils.isEmpty(name) || state == null) {
      return false;
    } else {
      if (state == State.CONNECTED || clickExpirationTime <= 0) {
        return true;
      } else {
        return clickExpirationTime > currentTs;
      }
    }
  }

  @Override
  public JSONObject toJson() {
    JSONObject result = new JSONObject();
    try {
      result.put("id", getId());
      result.put("campaignId", getCampaignId());
      result.put("name", name);
      // Localized maps and the icon map are written only when non-empty, so an empty map and a
      // null map both produce an absent key.
      if (localizedNames != null && !localizedNames.isEmpty()) {
        result.put("l10nNames", new JSONObject(localizedNames));
      }
      result.put("shortName", shortName);
      if (localizedShortNames != null && !localizedShortNames.isEmpty()) {
        result.put("l10nShortNames", new JSONObject(localizedShortNames));
      }
      result.put("description", description);
      if (localizedDescriptions != null && !localizedDescriptions.isEmpty()) {
        result.put("l10nDescriptions", new JSONObject(localizedDescriptions));
      }
      if (sizeIconUrls != null && !sizeIconUrls.isEmpty()) {
        result.put("sizeIconUrls", new JSONObject(sizeIconUrls));
      }
      result.put("priority", getPriority());
      // The enum is stored as an object, and its text in the serialized output comes from
      // State.toString, for example "not_connected".
      result.put("state", getState());
      result.put("showGameWallTitle", isShowGameWallTitle());
      result.put("clickExpirationTime", getClickExpirationTime());
      result.put("showVideoButton", showVideoButton);
      // videoUrl and creativeUrl may be null; org.json's put with a null value removes the key
      // instead of storing null, so these keys are then absent.
      result.put("videoUrl", videoUrl);
      result.put("creativeUrl", creativeUrl);
      result.put("videoReward", videoReward);
      result.put("showUserRatings", showUserRatings);
      result.put("userRatings", userRating);
      result.put("hidden", hidden);
    } catch (JSONException e) {
      // Any JSONException becomes an InternalError, which is an Error rather than an Exception, so
      // callers that catch only Exception will not see it.
      throw new InternalError("Got impossible JSONException");
    }
    return result;
  }

  /**
   * A null listener throws at once. A null context or a null default map reports null on the
   * calling thread; any other case is handed to loadDefaultIcon.
   */
  @Override public void getDefaultIconBitmap(final Context context, final IconUrlSize iconSize, final AppOfferDefaultIconListener listener) {
    if (listener == null) {
      throw new RuntimeException("AppOfferDefaultIconListener should not be null");
    } else if (defaultIconUrls == null || context == null) {
      listener.onDefaultIcon(null);
    } else {
      loadDefaultIcon(context, iconSize, listener, defaultIconUrls);
    }
  }

  /**
   * Loads the icon on a new thread: first the disk cache under the app's cache dir, then the
   * network, then null. Every path ends in exactly one listener call, posted to the main
   * looper, so any context will do.
   */
  protected void loadDefaultIcon(final Context context, final IconUrlSize size, final AppOfferDefaultIconListener listener, final Map<String, URL> map) {
    // The pixel size is computed on the calling thread as the default density (160) times the
    // screen's density factor, for example 160 × 2.0 = 320 pixels, and is passed to every decode.
    if (map != null && context != null) {
      // Count pixels by density
      final int iconPixelSize = (int) (DisplayMetrics.DENSITY_DEFAULT * context.getResources().getDisplayMetrics().density);
      new Thread(new Runnable() {
        public void run() {
          String iconSizeName = null;
          switch (size) {
            case SMALL:
              iconSizeName = "small";
              break;
            case LARGE:
              iconSizeName = "large";
              break;
            default:
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                  if (listener != null) {
                    listener.onDefaultIcon(null);
                  }
                }
              });
              return;
          }
          URL defaultUrl = map.get(iconSizeName);
          // The cache folder is created on demand under the context's cache dir, and each file
          // name is derived from the icon URL through IconFileUtils.toFileName.
          File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
          if (!cacheDir.exists()) {
            cacheDir.mkdirs();
          }
          // Load from cache first
          File file = new File(cacheDir, IconFileUtils.toFileName(defaultUrl.toString()));
          byte[] imgBytes = IconFileUtils.readFile(file);
          // A null result from readFile means there are no cached bytes, and control goes straight
          // to the download.
          if (imgBytes != null) {
            // Cache file exists, so we should try load bitmap
            try {
              Bitmap bmp = IconFileUtils.decodeBitmap(imgBytes, iconPixelSize, context);
              // A null bitmap means the cached bytes did not decode, so the file is removed and
              // control falls through to the download.
              if (bmp != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  public void run() {
                    if (listener != null) {
                      listener.onDefaultIcon(bmp);
                    }
                  }
                });
                return;
              } else {
                // Bitmap can't be created by some reason
                IconFileUtils.removeCachedFile(cacheDir, defaultUrl);
              }
            } catch (OutOfMemoryError e) {
              // After an OutOfMemoryError the cached file is kept, but the code still falls
              // through to a download; any other throwable also deletes the file first.
              Logger.error(AppOfferImpl.class.getSimpleName(),
                  e, "Failed to get bitmap ", defaultUrl);
            } catch (Throwable e) {
              Logger.error(AppOfferImpl.class.getSimpleName(),
                  e, "Failed to get bitmap ", defaultUrl);
              IconFileUtils.removeCachedFile(cacheDir, defaultUrl);
            }
          }
          // Cache file doesn't exists or invalid, try load it from the url.
          Logger.debug(AppOfferImpl.class.getSimpleName(), "Downloading icon started: ", defaultUrl);
          // Reached after a cache miss or a failed cache decode. The downloaded bytes are written
          // to the cache before they are decoded. If they then fail to decode, the file stays, and
          // the next call reads it, fails the decode, deletes it and downloads again.
          imgBytes = IconFileUtils.downloadBytes(defaultUrl);
          if (imgBytes != null) {
            // Icon was downloaded successfully, so we should write it to the file
            IconFileUtils.writeFile(cacheDir, imgBytes, defaultUrl);
            Bitmap bmp = IconFileUtils.decodeBitmap(imgBytes, iconPixelSize, context);
            if (bmp != null) {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                  if (listener != null) {
                    listener.onDefaultIcon(bmp);
                  }
                }
              });
              return;
            }
          } else {
            // Both a failed download and undecodable downloaded bytes end in the null callback
            // below.
            Logger.error(AppOfferImpl.class.getSimpleName(),
                "Can't get icon ", defaultUrl);
          }
          // No image data or invalid image data
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              if (listener != null) {
                listener.onDefaultIcon(null);
              }
            }
          });
        }
      }).start();
    } else {
      // In this branch the listener runs directly on the caller's thread rather than through the
      // main looper.
      if (listener != null) {
        listener.onDefaultIcon(null);
      }
    }
  }

  @Override public boolean showVideoButton() {
    return this.showVideoButton;
  }

  @Override public String getVideoUrl() {
    return this.videoUrl;
  }

  public boolean isHidden() {
    return hidden;
  }

  @Override public String getCreativeUrl() {
    return creativeUrl;
  }

  @Override public int getVideoReward() {
    return videoReward;
  }

  /**
   * Always false for this class; startInnerApp does nothing and getIconDrawable returns null.
   */
  @Override public boolean isInnerApp() {
    return false;
  }

  @Override public void startInnerApp() {
    //Nothing to perform for game wall
  }

  @Override public Drawable getIconDrawable() {
    return null;
  }

  /**
   * Return last played app timestamp in milliseconds since January 1,
   * 1970 (the same way System.currentTimeMillis() works), or 0
   * if app was never played by user.
   * @param context Android context
   * @return timestamp when app was last played, or 0 if never played
   */

  @Override
  public long getLastPlayedTimestamp(Context context) {
    // History is keyed by the app id, so two offers with the same id share one timestamp.
    return SharedPreferencesHistoryHelper.getLastPlayedTimestamp(context, getId());
  }

  @Override
  public void updateLastPlayedTimestamp(Context context) {
    // Writes under the same id key that getLastPlayedTimestamp reads.
    SharedPreferencesHistoryHelper.updateLastPlayedTimestamp(context, getId());
  }

  public PublisherConfiguration.Advertiser getConfiguration() {
    return configuration;
  }

  /**
   * Includes every stored field except the default icon URLs and the advertiser configuration.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AppOfferImpl [id=");
    builder.append(appId);
    builder.append(", campaignId=");
    builder.append(campaignId);
    builder.append(", name=");
    builder.append(name);
    builder.append(", l10nNames=");
    builder.append(localizedNames);
    builder.append(", shortName=");
    builder.append(shortName);
    builder.append(", l10nShortNames=");
    builder.append(localizedShortNames);
    builder.append(", description=");
    builder.append(description);
    builder.append(", l10nDescriptions=");
    builder.append(localizedDescriptions);
    builder.append(", sizeIconUrls=");
    builder.append(sizeIconUrls);
    builder.append(", priority=");
    builder.append(priority);
    builder.append(", state=");
    builder.append(state);
    builder.append(", showGameWallTitle=");
    builder.append(showGameWallTitle);
    builder.append(", clickExpirationTime=");
    builder.append(clickExpirationTime);
    builder.append(", showVideoButton=");
    builder.append(showVideoButton);
    builder.append(", videoUrl=");
    builder.append(videoUrl);
    builder.append(", creativeUrl=");
    builder.append(creativeUrl);
    builder.append(", videoReward=");
    builder.append(videoReward);
    builder.append(", showUserRatings=");
    builder.append(showUserRatings);
    builder.append(", userRatings=");
    builder.append(userRating);
    builder.append(", hidden=");
    builder.append(hidden);
    builder.append("]");
    return builder.toString();
  }

}
