/*
 * Declares the publisher side of the SDK as an interface over Bee7 and holds no state of its own.
 * A game wall reads offers from the app offers model and starts one through one of the
 * startAppOffer overloads, which report completion through a TaskFeedback. Impressions, video
 * events and game wall events go through notice methods that return nothing. Rewards come back
 * separately: claimReward and claimLocalReward take the Uri the app was opened with and deliver
 * their result through TaskFeedback, while generateVideoReward returns a Reward directly.
 * AppOfferStartOrigin is nested here so that a click origin can travel inside AppOfferWithResult.
 */
package com.cybeto.sdk.publisher;

import android.net.Uri;

import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.NotEnabledException;
import com.cybeto.sdk.common.OnReportingIdChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.List;

/**
 * Interface for the publisher part of the SDK library: app offers for the game wall, starting
 * them, claiming rewards and reporting game wall and video events.
 */
public interface Publisher extends Bee7 {

    /**
     * Where on the game wall an app offer was started from. The value is sent with the click.
     */
    public enum AppOfferStartOrigin implements NonObfuscatable {
        /** Default button of the offer */
        DEFAULT_BTN("default_btn"),
        /** Video button of the offer */
        VIDEO_BTN("video_btn"),
        /** Icon of the offer */
        ICON("icon");

        /**
         * Lowercase string for the origin, which differs from the constant's name (DEFAULT_BTN
         * gives "default_btn"). Because name() and toString() return the other spelling, code that
         * sends an origin reads getValue().
         */
        private final String value;

        /**
         * Enum constructors are implicitly private, so the three constants declared above are the
         * only origins, and each gets its string once when the enum class initializes.
         */
        AppOfferStartOrigin(String value) {
            this.value = value;
        }

        /**
         * @return value sent to the server for this origin
         */
        public String getValue() {
            // Returns the stored literal unchanged. For example, ICON gives "icon" and VIDEO_BTN
            // gives "video_btn".
            return value;
        }
    }

    /**
     * Listener for reporting ID changes received with a fetched configuration.
     * @param listener listener
     */
    void setOnReportingIdChangeListener(OnReportingIdChangeListener listener);

    /**
     * Model of app offers to be shown on the game wall.
     * @return app offers model
     */
    AppOffersModel getAppOffersModel();

    /**
     * Cancel the app offer start that is waiting to be opened.
     */
    void cancelAppOffer();

    /**
     * Start app offer.
     * @param appOffer app offer from the app offers model
     * @param feedback traceable task provider to know when the app offer is started
     * @throws NotEnabledException when publisher is not enabled
     */
    void startAppOffer(AppOffer appOffer, TaskFeedback<Void> feedback) throws NotEnabledException;

    /**
     * Start app offer by its ID.
     * @param appOfferId app offer ID
     * @param feedback traceable task provider to know when the app offer is started
     * @throws NotEnabledException when publisher is not enabled
     */
    void startAppOffer(String appOfferId, TaskFeedback<Void> feedback) throws NotEnabledException;

    /**
     * Start app offer clicked on the game wall.
     * @param appOffer app offer from the app offers model
     * @param appOfferWithResult click origin, position, layout and unit on the game wall
     * @param feedback traceable task provider to know when the app offer is started
     * @throws NotEnabledException when publisher is not enabled
     */
    void startAppOffer(AppOffer appOffer, AppOfferWithResult appOfferWithResult, TaskFeedback<Void> feedback) throws NotEnabledException;

    /**
     * Start app offer clicked on the game wall, with the time the redirecting timeout is counted from.
     * @param appOffer app offer from the app offers model
     * @param appOfferWithResult click origin, position, layout and unit on the game wall
     * @param feedback traceable task provider to know when the app offer is started
     * @param appOfferTimestamp time in milliseconds the redirecting timeout is counted from
     * @throws NotEnabledException when publisher is not enabled
     */
    void startAppOffer(AppOffer appOffer, AppOfferWithResult appOfferWithResult, TaskFeedback<Void> feedback, long appOfferTimestamp)
            throws NotEnabledException;

    /**
     * Exchange rate of reward amount to virtual currency points.
     * @return exchange rate, 1 until the configuration is available
     */
    float getExchangeRate();

    /**
     * Claim all rewards: the one in the passed data and the pending ones.
     * @param data data the application was opened with, can be null
     * @param feedback traceable task provider to get the claimed rewards
     * @throws NotEnabledException when publisher is not enabled
     */
    void claimReward(Uri data, TaskFeedback<RewardCollection> feedback) throws NotEnabledException;

    /**
     * Claim reward passed in the data the application was opened with.
     * @param data data the application was opened with
     * @param feedback traceable task provider to get the claimed reward
     * @throws NotEnabledException when publisher is not enabled
     */
    void claimLocalReward(Uri data, TaskFeedback<Reward> feedback) throws NotEnabledException;

    /**
     * Clear device data on the server.
     * @param vendorKey vendor key
     * @param vendorId vendor ID
     * @param feedback traceable task provider to know when device data is cleared
     */
    void clearDeviceState(String vendorKey, String vendorId, TaskFeedback<String> feedback);

    /**
     * Do not show the progress indicator while an app offer is started.
     */
    void disableProgressIndicator();

    /**
     * Notice that a video prequalification was watched.
     * @param advertiserId advertiser ID
     * @param watched watched progress
     * @param rewardGiven reward given for watching
     */
    void onVideoPrequalificationWatched(String advertiserId, int watched, long rewardGiven);

    /**
     * Notice that a video started.
     * @param advertiserId advertiser ID
     */
    void onVideoStartEvent(String advertiserId);

    /**
     * Notice that a video failed.
     * @param advertiserId advertiser ID
     * @param errorMessage error message
     */
    void onVideoFailedEvent(String advertiserId, String errorMessage);

    /**
     * Notice that a video was muted or unmuted.
     * @param advertiserId advertiser ID
     * @param mute true when muted
     */
    void onVideoMuteEvent(String advertiserId, boolean mute);

    /**
     * Notice that a video went fullscreen.
     * @param advertiserId advertiser ID
     */
    void onVideoFullscreenEvent(String advertiserId);

    /**
     * Notice that a video was replayed.
     * @param advertiserId advertiser ID
     */
    void onVideoReplayEvent(String advertiserId);

    /**
     * Notice of app offers shown on the game wall.
     * @param appOffersConfig app IDs and rows separated by commas, e.g. "com.a,1,com.b,2"
     */
    void onAppOffersImpression(String appOffersConfig);

    /**
     * Notice of app offers shown on the game wall.
     * @param impressionDataAsList shown app offers with their position, layout and unit
     */
    void onAppOffersImpression(List<AppOfferWithResult> impressionDataAsList);

    /**
     * Set whether the user passed the age gate. A change fetches the configuration again.
     * @param hasPassed true when the age gate was passed
     */
    void setAgeGate(boolean hasPassed);

    /**
     * Set test variant. A change fetches the configuration again.
     * @param variantId test variant ID
     */
    void setTestVariant(String variantId);

    /**
     * Notice that the game wall button was shown.
     */
    void onGameWallButtonImpression();

    /**
     * Notice that the game wall was shown.
     */
    void onGameWallImpression();

    /**
     * Notice that the game wall was closed.
     */
    void onGameWallCloseImpression();

    /**
     * Generate reward for a watched video of the app offer.
     * @param appOffer app offer
     * @return reward or null when it can't be generated
     */
    Reward generateVideoReward(AppOffer appOffer);
}
