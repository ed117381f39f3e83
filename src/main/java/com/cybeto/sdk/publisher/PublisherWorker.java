/*
 * Runs the publisher side of the SDK: it restores, applies and persists the reward configuration,
 * starts app offers, claims rewards and forwards analytics events to the reporter. Most public
 * methods either post a runnable to the shared worker handler or run on the caller's thread and
 * finish on the handler, and they answer through TaskFeedback callbacks. init must run before
 * anything that touches rewardStore, and start before anything that needs apiClient. The state
 * these methods share is the pending-install set, the installed advertiser ids sent with each sync
 * request, and the single delayed server-start task with its cancel flag. Claimed reward
 * signatures are kept in SharedPreferences so that a stored claim is rejected on later runs.
 */
package com.cybeto.sdk.publisher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.cybeto.sdk.common.AdvertisingIdProvider;
import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.ClaimRewardStrategyMismatchException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.RewardMode;
import com.cybeto.sdk.common.EventCategory;
import com.cybeto.sdk.common.EventPayload;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the advertising-id worker base and fills in its config hooks (createConfig,
 * requestConfig, loadConfig, restoreConfig) near the end of the class. Each hook delegates to a
 * publisher-specific parse, sync-request, apply or restore step that subclasses can override.
 */
final class PublisherWorker extends AdvertisingIdProvider {

    /**
     * Preference file that maps a claim signature to the timestamp written when the claim
     * succeeded. Each claim run reads a snapshot of all its entries to reject repeats, and
     * delayedClaimAll prunes the entries that have expired.
     */
    private static final String CLAIMED_REWARDS_PREFS = "claimedRewards";

    /**
     * Passed to every API client this class builds. It is the platform's http.agent system
     * property followed by the library version tag.
     */
    public static final String USER_AGENT = System.getProperty("http.agent") + " Bee7Publisher/" + Bee7.LIB_VERSION;

    /**
     * Holds LAST_EVENT_TS, the time of the last successful GMS-failed event, which
     * sendGmsFailedEvent uses to throttle that event.
     */
    private static final String GMS_EVENT_PREFS = "bee7gmsevent";

    /**
     * Read by buildSyncRequest. The flag under HAS_PASSED_KEY goes into the request only when it
     * has been stored; otherwise null is sent.
     */
    public static final String AGE_GATE_PREFS = "bee7AgeGate";
    public static final String HAS_PASSED_KEY = "hasPassed";

    /**
     * Read by buildSyncRequest the same way as the age gate. A stored variant id is sent, and a
     * missing one is sent as null.
     */
    public static final String TEST_VAR_PREFS = "bee7TestVar";
    public static final String VARIANT_ID_KEY = "variantId";

    /**
     * Built in start from the advertising id and the tracking-limit state. Every network call in
     * this class uses it, except the GMS-failed event, which builds its own client.
     */
    private PublisherApiClient apiClient;
    /**
     * Built in init over the database helper. It holds the saved config JSON, the pending-install
     * ids and the stored rewarding clicks.
     */
    private PublisherStore rewardStore;

    /**
     * Ids of offers whose click URL was opened and whose install is awaited. openAppOfferUrl adds
     * to it and persists it, and loadState merges the stored copy back in. applyConfig empties it
     * together with the stored copy. trackConversions reads it, and buildRewardWithStrategies uses
     * it as a last-resort advertiser match.
     */
    private final Set<String> pendingAdvertiserIds = new HashSet<String>();
    /**
     * Replaced as a whole by every updateAdvertisers call. It holds the configured and external
     * advertisers found installed, is sent with each sync request, and is checked when a reward's
     * advertiser is looked up.
     */
    private Set<String> installedAdvertiserIds;

    /**
     * The last delayed runnable posted by startLocalAppOffer, kept so cancelServerAppOffer can
     * take it off the handler.
     */
    private Runnable serverStartTask;
    /**
     * Set by cancelServerAppOffer and read in openAppOfferUrl. It covers a start that is already
     * running, which removeCallbacks can no longer stop.
     */
    private boolean appOfferCancelled = false;

    /**
     * Builds the database helper keyed by the API key and the store over it, and registers both as
     * components. It then runs the base worker setup under the given name. Anything that uses
     * rewardStore needs this step first.
     */
    public void init() {
        Logger.debug(logTag, "Init...");

        PublisherDatabaseHelper helper = new PublisherDatabaseHelper(getContext(), getApiKey());
        rewardStore = new PublisherStore(helper);

        addComponent(helper);
        addComponent(rewardStore);

        super.initWorker("PublisherWorker");
    }

    @Override
    public void start() {
        Logger.debug(logTag, "Starting...");

        // The client takes the advertising id and tracking-limit state from the base at this
        // point, so the base must have them ready before start is called.
        apiClient = new PublisherApiClient(getContext(), getApiKey(), getAdvertisingId(), USER_AGENT, isTrackingLimited());
        apiClient.setEndpoints(getEndpoints());
        apiClient.setClientConfig(clientConfig);
        apiClient.setDeviceInfo(getDeviceInfo());

        // Registered before super.start runs, like the helper and store in init.
        addComponent(apiClient);

        super.start();

        //check for update
        reporter.checkForUpdate(getContext().getPackageName());

        Logger.debug(logTag, "Started");
    }

    /**
     * Loads up the persisted state. Upon returning the method triggers
     * {@link com.cybeto.sdk.common.task.TaskFeedback#onFinish(Object)} callback with the pair of
     * configuration found in storage and advertiser app offers pending install. If the result is
     * null, there is no saved configuration and synchronize must be launched.
     */
    public void loadState(TaskFeedback<Pair<PublisherConfiguration, Set<String>>> feedback) {
        // The store and reporter work runs on the handler. The caller gets onStart, then either
        // onFinish or onError, through the wrapper.
        final HandlerTaskFeedbackWrapper<Pair<PublisherConfiguration, Set<String>>> wrapper =
                                                    new HandlerTaskFeedbackWrapper<Pair<PublisherConfiguration, Set<String>>>(feedback);

        handler.post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                Logger.debug(logTag, "Loading state...");
                wrapper.onStart();

                PublisherConfiguration config;
                List<String> storedPendingIds;
                // Both loads share one try block. A failure in either one reports onError and
                // leaves pendingAdvertiserIds and the reporter settings unchanged.
                try {
                    config = (PublisherConfiguration)restoreConfig();
                    storedPendingIds = rewardStore.loadPendingInstallAppIds();
                }
                catch (Exception e) {
                    Logger.error(logTag, e, "Error loading state");
                    wrapper.onError(e);
                    return;
                }

                // restoreConfig returns null when no config is stored. In that case the pending
                // ids are not loaded, and the null result tells the caller to synchronize.
                if (config == null) {
                    wrapper.onFinish(null);
                    return;
                }

                // Stored ids are merged into the in-memory set rather than replacing it, so ids
                // added earlier in this process stay.
                if (storedPendingIds != null) {
                    pendingAdvertiserIds.addAll(storedPendingIds);
                }

                Logger.debug(logTag, "Loaded state: config={0}, pendingInstallAdvertiserIds={1}", config, pendingAdvertiserIds);

                // The reporter is set up from the restored config before the caller hears back.
                // Events fired after onFinish therefore use the stored event, session, reporting,
                // tracking and batch settings.
                reporter.configure(config.getEventSettings());
                reporter.configure(config.getSessionSettings());
                reporter.configure(config.getReportingSettings());

                reporter.configure(config.getTrackingSettings());
                reporter.setBatchSettings(config.getBatchSettings());

                // The caller gets a copy of the pending set, so later changes made on the worker
                // thread do not show through the returned pair.
                wrapper.onFinish(new Pair<PublisherConfiguration, Set<String>>(config, new HashSet<String>(pendingAdvertiserIds)));
            }
        });
    }

    /**
     * Persists only the raw JSON of the config. A config with no JSON is skipped, and a store
     * failure is only logged, so the caller is never told that a save failed.
     */
    public void saveState(final PublisherConfiguration config) {
        handler.post(new Runnable() {
            public void run() {
                Logger.debug(logTag, "Saving state...");

                try {
                    if (config.getJson() != null) {
                        rewardStore.saveConfig(config.getJson());
                    }
                }
                catch (Exception e) {
                    Logger.error(logTag, e, "Error saving state");
                }
            }
        });
    }

    /**
     * Called from the base through loadConfig. It returns whatever config the base produced, which
     * may differ from the one passed in. At the end it always empties the pending-install set and
     * its stored copy, whether or not the config is enabled, so pending installs do not survive a
     * config load.
     */
    protected PublisherConfiguration applyConfig(PublisherConfiguration config) throws Exception {
        boolean fetchConfig = false;

        // prefetch advertisers from current configuration
        if (config != null) {
            // buildSyncRequest sends installedAdvertiserIds, so they are refreshed from the
            // incoming config before super.loadConfig.
            updateAdvertisers(config);
        }

        PublisherConfiguration finalConfig = (PublisherConfiguration)super.loadConfig(config);

        // make sure advertisers of started config are in line with newly applied config
        if (finalConfig.isEnabled()) {
            // A mismatch found against the applied config triggers one more load, now with
            // installedAdvertiserIds refreshed. There is no further retry even if a mismatch
            // remains.
            fetchConfig = updateAdvertisers(finalConfig);
            if (fetchConfig) {
                finalConfig = (PublisherConfiguration) super.loadConfig(finalConfig);
            }
        }

        if (!pendingAdvertiserIds.isEmpty()) {
            pendingAdvertiserIds.clear();
            rewardStore.clearPendingInstallAppIds();
        }

        return finalConfig;
    }


    protected JSONObject buildSyncRequest(PublisherConfiguration config) throws Exception {
        long confTs = (config == null) ? 0L : config.getConfigurationTimestamp();
        // Each preference file is checked with contains first. An unset age gate is therefore sent
        // as null, not as the false default of getBoolean, and a missing variant is sent as null,
        // not as the empty-string default. A confTs of 0 is sent when there is no current config.
        Boolean hasPassed = null;

        // check for age gate result
        if (getContext().getSharedPreferences(AGE_GATE_PREFS, Context.MODE_PRIVATE).contains(HAS_PASSED_KEY)) {
            hasPassed = getContext().getSharedPreferences(AGE_GATE_PREFS, Context.MODE_PRIVATE).getBoolean(HAS_PASSED_KEY, false);
        }

        String variantId = null;
        if (getContext().getSharedPreferences(TEST_VAR_PREFS, Context.MODE_PRIVATE).contains(VARIANT_ID_KEY)) {
            variantId = getContext().getSharedPreferences(TEST_VAR_PREFS, Context.MODE_PRIVATE).getString(VARIANT_ID_KEY, "");
        }

        // installedAdvertiserIds stays null until updateAdvertisers first runs.
        return apiClient.fetchConfiguration(installedAdvertiserIds, confTs, false,
                                           hasPassed, variantId);
    }

    /**
     * Both createConfig and restoreConfig build their configs here, so a subclass that overrides
     * this one method changes both paths. The fetch or store time is kept with the JSON.
     */
    protected PublisherConfiguration parseConfig(JSONObject json, long updated) throws Exception {
        return new PublisherConfiguration(getContext(), json, updated);
    }

    /**
     * Checks if advertisers in configured list match apps installed on the device.
     *
     * @param config Config with list of all advertisers provided by Bee7
     * @param feedback Async callback for pair indicating if a config mismatch was found, and the
     *                 advertisers pending install
     */
    public void checkAdvertisers(final PublisherConfiguration config,
                                 TaskFeedback<Pair<Boolean, Set<String>>> feedback) {
        final HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>> wrapper =
                                                    new HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>>(feedback);

        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "Checking advertisers...");
                wrapper.onStart();

                boolean found;
                try {
                    // updateAdvertisers also replaces installedAdvertiserIds, so this check
                    // changes what the next sync request sends.
                    found = updateAdvertisers(config);
                }
                catch (Exception e) {
                    Logger.error(logTag, e, "Error checking advertisers");
                    wrapper.onError(e);
                    return;
                }

                Logger.debug(logTag, "Checked advertisers. Found mismatch? {0}", found);
                // The pending set is copied for the same reason as in loadState. The Boolean is
                // the mismatch flag from updateAdvertisers.
                wrapper.onFinish(new Pair<Boolean, Set<String>>(found, new HashSet<String>(pendingAdvertiserIds)));
            }
        });
    }

    /**
     * Go through all advertiser configs and determine if any are not installed
     *
     * @param config the source config
     * @return whether update is suggested
     */
    protected boolean updateAdvertisers(PublisherConfiguration config) {
        Logger.debug(logTag, "Updating advertisers from config: {0}...", config);

        // found becomes true in two cases: a configured advertiser is already installed, or an
        // external advertiser (from getInstalledAdvertisers) is missing. Example: configured [a,
        // b] with only b installed, and external [c] installed, give the id set {b, c} and found
        // true because of b. If no configured app is installed and c is installed, found stays
        // false.
        boolean found = false;
        Set<String> aids;
        List<PublisherConfiguration.Advertiser> advertisers = config.getAdvertisers();
        List<PublisherConfiguration.Advertiser> externalAdvertisers = config.getInstalledAdvertisers();

        aids = new HashSet<String>(advertisers.size() + externalAdvertisers.size());

        for (PublisherConfiguration.Advertiser a : advertisers) {
            if (Utils.isAppInstalled(getContext(), a.getApplicationId())) {
                aids.add(a.getApplicationId());
                found = true;
            }
        }

        for (PublisherConfiguration.Advertiser ea : externalAdvertisers) {
            if (Utils.isAppInstalled(getContext(), ea.getApplicationId())) {
                aids.add(ea.getApplicationId());
            } else {
                found = true;
            }
        }


        Logger.debug(logTag, "Updated advertisers old={0} to new={1}. Found config mismatch? {2}", installedAdvertiserIds, aids, found);

        // Update advertiser list
        installedAdvertiserIds = aids;

        // An empty advertiser list on both sides gives an empty id set and false, which replaces
        // any earlier set.
        return found;
    }

    /**
     * Starts local app offer with passed configuration.
     */
    public void startLocalAppOffer(final String appOfferId,
                                   PublisherConfiguration.Advertiser advertiser,
                                   final AppOfferWithResult awr, final PublisherConfiguration config,
                                   final long resetTime,
                                   final TaskFeedback<Boolean> feedback) {
        // a starts as the caller's advertiser. Only when that is null is it looked up in the
        // config: a disabled id fails first, then external advertisers are searched, then
        // configured ones. external is set only when the match comes from the external list.
        PublisherConfiguration.Advertiser a = advertiser;
        boolean external = false;

        Logger.debug(logTag, "Starting local app-offer {0}...", appOfferId);

        // The flag is reset here and in startHtmlAppOffer, so a cancel that came after the last
        // task had already run does not stop the next start.
        appOfferCancelled = false;

        // onStart and the lookup errors go straight to the caller's feedback on this thread. Only
        // the server start further down answers through the handler wrapper.
        feedback.onStart();

        try {
            if (a == null) {
                // check if we're advertiser allowed

                if (config.getDisabledAdvertisers().contains(appOfferId)) {
                    throw new AppOfferStartException("App offer " + appOfferId + " not allowed");
                }

                // check if we're external advertiser offering
                for (PublisherConfiguration.Advertiser extAdv: config.getInstalledAdvertisers()) {
                    if (extAdv.getApplicationId().equals(appOfferId)) {
                        external = true;
                        a = extAdv;
                        break;
                    }
                }

                // check configured advertisers list
                if (a == null) {
                    for (PublisherConfiguration.Advertiser adv : config.getAdvertisers()) {
                        if (adv.getApplicationId().equals(appOfferId)) {
                            a = adv;
                            break;
                        }
                    }
                }

                if (a == null) {
                    throw new AppOfferStartException("App offer " + appOfferId + " not active");
                }
            }
        }
        catch (AppOfferStartException e) {
            Logger.error(logTag, e, "Error starting local app-offer {0}", appOfferId);
            feedback.onError(e);
            return;
        }

        // SVC is chosen when both the config and the advertiser allow it. The plain rewarding
        // click is chosen only when SVC is not allowed by both but the plain click is. If neither
        // pair matches, no click is stored. A failed save is logged and the offer still starts.
        // claimRewardingClicks later turns the stored click time into points.
        PublisherStore.RewardingClickType type = null;
        if (config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC) && a.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC))  {
            type = PublisherStore.RewardingClickType.SVC;
        }
        else if (config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK) && a.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK)) {
            type = PublisherStore.RewardingClickType.COMMON;
        }

        if (type != null) {
            try {
                rewardStore.saveRewardingClickApp(appOfferId, type);
            }
            catch (Exception e) {
                Logger.error(logTag, e, "Failed to save rewarding click for {0}", appOfferId);
            }
        }

        // An external advertiser skips the install check and is treated as installed. Opening it
        // directly reports install-started and finishes with false, which means nothing was added
        // to pending install.
        if (external || Utils.isAppInstalled(getContext(), appOfferId)) {
            try {
                Uri url = a.getStartUri();
                if (url == null) {
                    Logger.debug(logTag, "Prepared advertiser start with package and data: {0}", a.getCustomData());
                    Utils.openApp(getContext(), appOfferId, "customData=" + a.getCustomData());
                } else {
                    String finalUrl = url + "?customData=" + a.getCustomData();
                    Logger.debug(logTag, "Prepared advertiser start URL: {0}", finalUrl);
                    Utils.openUrl(getContext(), finalUrl);
                }

                reportInstallStarted(appOfferId);
                feedback.onFinish(false);
                return;
            } catch (ActivityNotFoundException e) {
                Logger.warn(logTag, "Cannot open presumingly installed advertiser {0}", appOfferId);
            }
        }

        final PublisherConfiguration.Advertiser pa = a;
        final HandlerTaskFeedbackWrapper<Boolean> wrapper =
                                                        new HandlerTaskFeedbackWrapper<Boolean>(feedback);

        // callDelay is what remains of the redirect timeout, measured from resetTime. Example: a
        // 3000 ms timeout with the reset 1200 ms ago gives an 1800 ms delay. A reset 5000 ms ago
        // gives -2000, which is clamped to 0. When tutorial redirecting is off, the delay is
        // always 0.
        long callDelay = config.getGameWallConfiguration().getRedirectingTimeout() - (System.currentTimeMillis() - resetTime);
        if (callDelay < 0 || !config.getGameWallConfiguration().isTutorialEnabledRedirecting()) {
            callDelay = 0;
        }

        // Kept in a field so that cancelServerAppOffer can remove it. A later start overwrites the
        // field, so only the newest pending start can be removed.
        serverStartTask = new Runnable() {

            @Override
            public void run() {
                Logger.debug(logTag, "Starting server app-offer {0}...", appOfferId);

                boolean suspendInstallForAdvertiser;
                try {
                    suspendInstallForAdvertiser = openAppOfferUrl(pa, appOfferId, awr, config);
                }
                catch (AppOfferStartException e) {
                    // A start failure of type AppOfferStartException is reported to the reporter
                    // with its reason, error code and click URL, plus the advertiser's serving and
                    // campaign ids. It also marks the start as failed in the base. Any other
                    // exception only reaches the feedback.
                    reporter.appOfferStartFailed(pa.getApplicationId(), pa.getServingId(), pa.getCampaignId(), e.reason, e.errorCode, e.getMessage(), e.clickUrl);
                    setAppOfferStartFailed(true);
                    Logger.error(logTag, e, "Error starting app-offer {0}", appOfferId);
                    wrapper.onError(e);
                    return;
                } catch (Exception e) {
                    Logger.error(logTag, e, "Error starting app-offer {0}", appOfferId);
                    wrapper.onError(e);
                    return;
                }

                Logger.debug(logTag, "Started app-offer: {0}, to pending install: {1}", appOfferId,
                        suspendInstallForAdvertiser);
                // true means this start added the id to pending install. false means the id was
                // already pending or the start was cancelled.
                wrapper.onFinish(suspendInstallForAdvertiser);
            }
        };

        handler.postDelayed(serverStartTask, callDelay);
    }


    /**
     * Starts AppOffer as passed configuration.
     */
    public void startHtmlAppOffer(final PublisherConfiguration.Advertiser advertiser,
                                  final PublisherConfiguration config,
                                  TaskFeedback<Boolean> feedback) {
        // Differs from the local path in four ways: the advertiser is passed in, negative priority
        // marks an external advertiser, a direct open reports install-finished, and the server
        // start is posted at once. That task is not stored in serverStartTask, so only the
        // appOfferCancelled flag checked in openAppOfferUrl can stop it.
        Logger.debug(logTag, "Starting html app-offer {0}...", advertiser.getApplicationId());

        appOfferCancelled = false;
        feedback.onStart();

        PublisherStore.RewardingClickType type = null;
        boolean external = advertiser.getPriority() < 0;

        if (config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC) && advertiser.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC))  {
            type = PublisherStore.RewardingClickType.SVC;
        }
        else if (config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK) && advertiser.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK)) {
            type = PublisherStore.RewardingClickType.COMMON;
        }

        if (type != null) {
            try {
                rewardStore.saveRewardingClickApp(advertiser.getApplicationId(), type);
            }
            catch (Exception e) {
                Logger.error(logTag, e, "Failed to save rewarding click for {0}", advertiser.getApplicationId());
            }
        }

        if (external || Utils.isAppInstalled(getContext(), advertiser.getApplicationId())) {
            try {
                Uri url = advertiser.getStartUri();
                if (url == null) {
                    Logger.debug(logTag, "Prepared advertiser start with package and data: {0}", advertiser.getCustomData());
                    Utils.openApp(getContext(), advertiser.getApplicationId(), "customData=" + advertiser.getCustomData());
                } else {
                    String finalUrl = url + "?customData=" + advertiser.getCustomData();
                    Logger.debug(logTag, "Prepared advertiser start URL: {0}", finalUrl);
                    Utils.openUrl(getContext(), finalUrl);
                }

                reportInstallFinished(advertiser.getApplicationId());
                feedback.onFinish(false);
                return;
            } catch (ActivityNotFoundException e) {
                Logger.warn(logTag, "Cannot open presumingly installed advertiser {0}", advertiser.getApplicationId());
            }
        }

        final HandlerTaskFeedbackWrapper<Boolean> wrapper =
                                                        new HandlerTaskFeedbackWrapper<Boolean>(feedback);

        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(logTag, "Starting server app-offer {0}...", advertiser.getApplicationId());

                boolean suspendInstallForAdvertiser;

                try {
                    // No AppOfferWithResult is passed here, so the click URL is resolved with the
                    // default-button origin and without position, video, layout or unit data.
                    suspendInstallForAdvertiser = startServerAppOffer(advertiser, advertiser.getApplicationId(), config);

                } catch (AppOfferStartException e) {
                    reporter.appOfferStartFailed(advertiser.getApplicationId(), advertiser.getServingId(), advertiser.getCampaignId(), e.reason, e.errorCode, e.getMessage(), e.clickUrl);
                    setAppOfferStartFailed(true);
                    Logger.error(logTag, e, "Error starting app-offer {0}", advertiser.getApplicationId());
                    wrapper.onError(e);
                    return;
                } catch (Exception e) {
                    Logger.error(logTag, e, "Error starting app-offer {0}", advertiser.getApplicationId());
                    wrapper.onError(e);
                    return;
                }

                Logger.debug(logTag, "Started app-offer: {0}, to pending install: {1}", advertiser.getApplicationId(), suspendInstallForAdvertiser);
                wrapper.onFinish(suspendInstallForAdvertiser);
            }
        });
    }

    /**
     * Server start with no AppOfferWithResult. Subclasses can override it to change the html path
     * without touching the local one.
     */
    protected boolean startServerAppOffer(PublisherConfiguration.Advertiser advertiser, String appOfferId,
                                         PublisherConfiguration config) throws AppOfferStartException, IOException {
        return openAppOfferUrl(advertiser, appOfferId, null, config);
    }

    /**
     * Opens Advertiser start URL. This can be overridden by subclasses.
     *
     * @return whether the app offer was newly added to the pending install list
     * @throws AppOfferStartException
     */
    protected boolean openAppOfferUrl(PublisherConfiguration.Advertiser adv, String appOfferId,
                                      AppOfferWithResult awr, PublisherConfiguration config) throws AppOfferStartException, IOException {
        URL url = adv.getClickUrl();

        // Defaults are the default-button origin and null extras. An awr replaces the origin only
        // when it carries one; its position, video flag, layout and unit are copied as they are,
        // null included.
        Publisher.AppOfferStartOrigin origin = Publisher.AppOfferStartOrigin.DEFAULT_BTN;
        Pair<Integer, Integer> position = null;
        Boolean videoOffered = null;
        GameWallConfiguration.LayoutType layout = null;
        GameWallConfiguration.UnitType unit = null;

        if (awr != null) {
            if (awr.getClickOrigin() != null) {
                origin = awr.getClickOrigin();
            }

            position = awr.getGameWallPosition();
            videoOffered = awr.isVideoOffered();
            layout = awr.getLayoutType();
            unit =  awr.getUnitType();
        }

        // resolveClickUrl runs on the handler thread. Its IOException leaves this method before
        // anything is opened or stored.
        String newUrl = apiClient.resolveClickUrl(url, origin.getValue(),
                config.getPublisherId(), videoOffered, position, layout, unit);

        // This is checked after resolveClickUrl returns, so a cancel that arrives while the URL
        // is being resolved still stops the open. The flag is reset so it affects only this one
        // start, and returning false leaves nothing added to pending install.
        if (appOfferCancelled) {
            appOfferCancelled = false;
            return false;
        }

        Utils.openUrl(getContext(), newUrl);

        // The id is persisted only when it is newly added, so reopening an offer that is already
        // pending does not rewrite the store. The return value tells the caller whether this call
        // added the id.
        boolean added = pendingAdvertiserIds.add(appOfferId);
        if (added) {
            rewardStore.savePendingInstallAppIds(pendingAdvertiserIds);
        }

        // Verify app offer start url and package params
        try {
            // The check runs after the URL has been opened. Every failure, including its own
            // AppOfferStartException, is caught and logged, so it never changes the result. For a
            // store URL (market scheme or play.google.com host), the query must end with the app
            // id or contain the id followed by '&'. Example: query id=com.x.y&ref=z passes for
            // com.x.y.
            boolean isPlayUrl = newUrl.startsWith("market://") ||
                    "play.google.com".equals(new URL(newUrl).getHost());

            String query = null;
            try {
                query = new URI(newUrl).getQuery();
            } catch (Exception e) {
                Logger.error(logTag, e, "Failed to parse final click url: {0}", newUrl);
                // A query that cannot be parsed turns the package check off instead of failing the
                // start.
                isPlayUrl = false;
            }

            if (isPlayUrl && query != null) {
                if (!query.endsWith(appOfferId) && !query.contains(appOfferId + "&")) {
                    throw new AppOfferStartException("Missing package id in url", 500, "Error in final click url", newUrl);
                }
            }

        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to verify final url {0}", newUrl);
        }

        return added;
    }

    /**
     * Claims a reward from info passed by protocol.
     */
    public void claimRewardFromUri(final Uri payload,
                                   final PublisherConfiguration config,
                                   TaskFeedback<Reward> feedback) {
        Logger.debug(logTag, "Claiming reward from URI {0}...", payload);

        feedback.onStart();

        // Only the local-sync strategy may claim from a URI. Without it the task is cancelled, not
        // failed.
        if (!config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_SYNC)) {
            Logger.debug(logTag, "Local sync claiming reward not enabled ...");
            feedback.onCancel();
            return;
        }

        SharedPreferences claimedPrefs;
        Map<String,?> claimedRewards;
        Map<String,Long> claimedTimes = new HashMap<String, Long>();

        // claimedRewards is a snapshot of every stored signature. claimedTimes collects the
        // signatures claimed in this call, and it is written back only after the reward has been
        // built and reported.
        claimedPrefs = getContext().getSharedPreferences(CLAIMED_REWARDS_PREFS, Context.MODE_PRIVATE);
        claimedRewards = claimedPrefs.getAll();

        Reward reward = null;
        try {
            // Not silent, so a missing claim parameter raises ClaimRewardException. A signature
            // already seen in this call returns null, and null then goes on to reportReward and
            // onFinish.
            reward = claimReward(payload, config, false, claimedRewards, claimedTimes,
                    RewardMode.ClaimStrategy.LOCAL_SYNC);

            reportReward(reward, false);

            Iterator<Map.Entry<String, Long>> iter = claimedTimes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Long> entry = iter.next();
                // Each signature is committed in its own edit. The stored value is the claim
                // data's timestamp, which delayedClaimAll later compares against the expiry
                // cutoff.
                claimedPrefs.edit().putLong(entry.getKey(), entry.getValue()).commit();
            }

        } catch (ClaimRewardException e) {
            // Claim errors and unknown errors fail the task, while malformed claim JSON only
            // cancels it. All three report a claim error to the reporter.
            Logger.debug(logTag, e, "Error claiming reward");
            reportClaimError(e);
            feedback.onError(e);
            return;
        }

        catch (JSONException e) {
            String msg = "Invalid claim data";
            Logger.debug(logTag, msg);

            reportClaimError(new ClaimRewardException(msg));
            feedback.onCancel();
            return;
        }

        catch (Exception e) {
            String msg = "Unknown error for claim reward " + e.getMessage();
            Logger.error(logTag, e, msg);

            reportClaimError(new ClaimRewardException(msg));
            feedback.onError(e);
            return;
        }

        Logger.debug(logTag, "Claimed reward: {0}", reward);
        feedback.onFinish(reward);
    }

    /**
     * Claims reward and returns result. Throws exception in case reward was not possible. Returns
     * null if payload was missing in silent mode or claim was already done in this session. Safe
     * to claim in any thread context.
     *
     * @throws java.security.SignatureException
     * @throws org.json.JSONException
     * @throws com.cybeto.sdk.common.ClaimRewardException
     */
    protected Reward claimReward(Uri payload, PublisherConfiguration config, boolean silent, Map<String,?> claimedRewards,
                                 Map<String,Long> claimedTimes,
                                 RewardMode.ClaimStrategy strategy) throws SignatureException, JSONException, ClaimRewardException {
        // Single-strategy shortcut over claimRewardWithStrategies.
        ArrayList<RewardMode.ClaimStrategy> strategies = new ArrayList<RewardMode.ClaimStrategy>();
        strategies.add(strategy);

        return claimRewardWithStrategies(payload, config, silent, claimedRewards, claimedTimes, strategies);
    }

    protected Reward claimRewardWithStrategies(Uri payload, PublisherConfiguration config, boolean silent, Map<String,?> claimedRewards,
                                               Map<String,Long> claimedTimes,
                                               List<RewardMode.ClaimStrategy> strategies) throws SignatureException, JSONException, ClaimRewardException {
        // silent decides what a missing or empty claim parameter means: null in silent mode, an
        // exception otherwise.
        String claimData = payload.getQueryParameter(ClaimData.URI_QUERY_FIELD);
        if (!Utils.hasText(claimData)) {
            if (silent) {
                return null;
            }
            else {
                throw new ClaimRewardException("No claim data", null);
            }
        }

        // The parameter is Base64 and is decoded before parsing. parseClaimData binds it to this
        // app's package name, and its SignatureException or JSONException propagate to the caller.
        ClaimData cd = parseClaimData(Utils.decodeFromBase64(claimData));

        Logger.debug(logTag, "{0}", cd);

        int bee7Amount = cd.getPoints();
        String appId = cd.getAppId();
        String signature = cd.getSignature();

        // A signature in the stored map was claimed on an earlier run and fails with a Reward of
        // campaign 0 for the error report. A signature found only in claimedTimes was claimed
        // earlier in the same run and returns null without an error.
        if (claimedRewards.containsKey(signature)) {
            throw new ClaimRewardException("Already claimed data", new Reward(bee7Amount, appId, 0));
        }

        if (claimedTimes.containsKey(signature)) {
            Logger.debug(logTag, "Already claimed in this session");
            return null;
        }

        // The click timestamp is 0, so a list containing LOCAL_REWARDING_CLICK would always
        // compute 0 points and return null. The callers in this class pass sync, async or SVC
        // strategies instead.
        Reward result = buildRewardWithStrategies(bee7Amount, appId, config, strategies, 0, cd.isHidden());

        // Hidden rewards are saved too
        claimedTimes.put(cd.getSignature(), cd.getTimestamp());

        return result;
    }

    /**
     * Single-strategy shortcut used by the server and rewarding-click claims. hidden is always
     * false here, so an advertiser that cannot be matched throws.
     */
    protected Reward buildReward(int pointAmount, String appId, PublisherConfiguration config,
                                 RewardMode.ClaimStrategy strategy, long timestamp) throws ClaimRewardException {
        ArrayList<RewardMode.ClaimStrategy> strategies = new ArrayList<RewardMode.ClaimStrategy>();
        strategies.add(strategy);

        return buildRewardWithStrategies(pointAmount, appId, config, strategies, timestamp, false);
    }

    protected Reward buildRewardWithStrategies(int pointAmount, String appId, PublisherConfiguration config,
                                               List<RewardMode.ClaimStrategy> strategies, long timestamp, boolean hidden) throws ClaimRewardException {
        // The checks run in order: positive points, advertiser not disabled, advertiser installed,
        // then the advertiser lookup. Each failure carries a Reward with the original points and
        // campaign 0. The not-installed case throws its own subclass so the click and SVC loops
        // can tell it apart.
        if (pointAmount <= 0) {
            throw new ClaimRewardException("Invalid claim data", new Reward(pointAmount, appId, 0));
        }

        if (config.getDisabledAdvertisers().contains(appId)) {
            throw new ClaimRewardException("Advertiser disabled", new Reward(pointAmount, appId, 0));
        }

        if (!Utils.isAppInstalled(getContext(), appId)) {
            throw new ClaimRewardNotInstalledException("Advertiser not installed", new Reward(pointAmount, appId, 0));
        }

        // Lookup order: external advertisers match whatever their state. Next come active
        // configured ones. Last come configured ones that are pending install or listed in
        // installedAdvertiserIds. An inactive configured advertiser is accepted only through that
        // last step.
        PublisherConfiguration.Advertiser a = null;

        // external advertisers first
        for (PublisherConfiguration.Advertiser ea : config.getInstalledAdvertisers()) {
            if (ea.getApplicationId().equals(appId)) {
                a = ea;
                break;
            }
        }

        // then active configured advertisers
        if (a == null) {
            for (PublisherConfiguration.Advertiser adv : config.getAdvertisers()) {
                if (adv.getApplicationId().equals(appId)) {
                    if (adv.isClickOccurred()) {
                        a = adv;
                        break;
                    }
                }
            }
        }

        // then configured advertisers that are pending install or known as installed
        if (a == null) {
            for (PublisherConfiguration.Advertiser adv : config.getAdvertisers()) {
                if (adv.getApplicationId().equals(appId)) {
                    if (pendingAdvertiserIds != null && pendingAdvertiserIds.contains(appId)) {
                        a = adv;
                        break;
                    }

                    else if (installedAdvertiserIds != null && installedAdvertiserIds.contains(appId)) {
                        a = adv;
                        break;
                    }
                }
            }
        }

        if (a == null && !hidden) {
            Logger.warn(logTag, "Claiming advertiser not found");

            throw new ClaimRewardException("Advertiser not configured", new Reward(pointAmount, appId, 0));
        }

        //
        // NOTE: a == null in silent mode, so the reward is for a hidden advertiser
        else if (a == null && hidden) {
            // A hidden claim with no matching advertiser still pays. The points are capped,
            // converted at the exchange rate, and raised to at least one currency unit. Example: 1
            // point at rate 0.5 gives 0.5, which truncates to 0, so the amount becomes 1 unit and
            // the points become ceil(1 / 0.5) = 2.
            Logger.debug(logTag, "Generated first reward for silent connect");

            int capAmount = config.getMaxCappedAmount();
            int hiddenAmount = pointAmount;

            if (hiddenAmount > capAmount) {
                Logger.debug(logTag, "Capping reward {0} to {1}", hiddenAmount, capAmount);
                hiddenAmount = capAmount;
            }

            int vcAmt = (int)(hiddenAmount * config.getExchangeRate());
            // if 1 bee7Point is not as 1 bee7Coin
            if (vcAmt < 1) {
                vcAmt = 1;
                hiddenAmount = (int)Math.ceil(vcAmt / config.getExchangeRate());
            }

            Reward reward = new Reward(hiddenAmount, appId, 0);
            reward.setVirtualCurrencyAmount(vcAmt);
            reward.setHidden(hidden);

            return reward;
        }

        // check if reward strategy applies to this advertiser
        else if (!a.hasAnyRewardStrategy(strategies)) {
            Logger.warn(logTag, "Claiming advertiser reward strategy mismatch.");

            throw new ClaimRewardStrategyMismatchException("Advertiser reward strategy", new Reward(pointAmount, appId, a.getCampaignId()));
        }

        boolean capped = false;

        // calculate rewarding click remote points
        if (strategies.contains(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK)) {
            pointAmount = calculateRewardingPoints(a, timestamp);

            if (pointAmount == 0) {
                Logger.debug(logTag, "No rewarding click points returned for {0}", appId);
                return null;
            }
        }

        // calculated reward will be capped
        else {
            int capAmount = config.getMaxCappedAmount();
            if (pointAmount > capAmount) {
                capped = true;
                Logger.debug(logTag, "Capping reward {0} to {1}", pointAmount, capAmount);
                pointAmount = capAmount;
            }
        }

        // Unlike the hidden branch, the one-unit minimum applies only to the two click strategies.
        // Example: a sync claim of 1 point at rate 0.5 truncates to 0 units and is paid 0.
        int vcAmt = (int)(pointAmount * config.getExchangeRate());
        // if 1 bee7Point is not as 1 bee7Coin
        if (vcAmt < 1 && (strategies.contains(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK) ||
           strategies.contains(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC))) {
            vcAmt = 1;
            pointAmount = (int)Math.ceil(vcAmt / config.getExchangeRate());
        }

        String aName = (a == null) ? null : a.getName();
        Map<String,String> aNames = (a == null) ? null : a.getAssets().getNames();
        String aShortName = (a == null) ? null : a.getShortName();
        Map<String,String> aShortNames = (a == null) ? null : a.getAssets().getShortNames();
        String aDescription = (a == null) ? null : a.getDescription();
        Map<String,String> aDescriptions = (a == null) ? null : a.getAssets().getDescriptions();
        Map<String, URL> sizeIconUrls = (a == null) ? null : a.getAssets().getIconUrls();

        // The Reward carries the advertiser's names, short names, descriptions and icon URLs in
        // every language map the assets provide, together with the capped flag and the campaign
        // id.
        return new Reward(pointAmount, vcAmt, appId, aName, aNames, aShortName, aShortNames,
                               aDescription, aDescriptions, sizeIconUrls, capped, a.getCampaignId());
    }

    /**
     * Points depend on the time since the click. The result is 0 for a zero or future timestamp,
     * for an advertiser whose max time is not positive, or before the min time. It is the max
     * value after the max time, and linear in between, truncated to an int.
     */
    private int calculateRewardingPoints(PublisherConfiguration.Advertiser a, long clickTimestamp) {
        long now = System.currentTimeMillis();
        int pointAmount = 0;

        if (clickTimestamp > 0 && clickTimestamp < now) {

            // click time cap goes from click to delay cap
            if (a.getClickRewardMaxTimeMillis() > 0) {
                long clickDiff = now - clickTimestamp;

                if (clickDiff < a.getClickRewardMinTimeMillis()) {
                    return 0;
                }

                else if (clickDiff > a.getClickRewardMaxTimeMillis()) {
                    return a.getClickRewardMaxValue();
                }

                else {
                    // The fraction is (clickDiff - min delay) divided by the span between min and
                    // max delay, then scaled into the span between min and max points. Example:
                    // min delay 1000 ms, max delay 11000 ms, min points 10, max points 110 and
                    // clickDiff 6000 ms give (5000 / 10000) * 100 + 10 = 60 points.
                    pointAmount = (int)((1.0f * (clickDiff - a.getClickRewardMinTimeMillis()) / (a.getClickRewardMaxTimeMillis() - a.getClickRewardMinTimeMillis())) * (a.getClickRewardMaxValue() - a.getClickRewardMinValue()) + a.getClickRewardMinValue());

                    Logger.debug(logTag, "Returning {0} points for rewarding click for {1}", pointAmount, a.getApplicationId());
                }
            }
        }

        return pointAmount;
    }

    /**
     * Builds claim data. Safe to call in any thread.
     *
     * @throws org.json.JSONException
     * @throws java.security.SignatureException
     */
    protected ClaimData parseClaimData(String claimData) throws JSONException, SignatureException {
        // The local package name is passed along with the data, so claim data is parsed against
        // this app.
        String packageName = getContext().getPackageName();

        return new ClaimData(claimData, packageName);
    }

    /**
     * Claim all rewards that can be claimed offline, then the delayed SVC, rewarding click and
     * server rewards.
     */
    public void claimAllRewards(Uri payload, final PublisherConfiguration config, boolean noFallback,
                                TaskFeedback<RewardCollection> feedback) {
        // The stages run in order: URI claim, SVC claim, local async claim and plain rewarding
        // clicks, all on the caller's thread, then delayedClaimAll posts the rest. Each stage
        // sends its rewards through onResults when it finishes. rewardsFinal gathers them all for
        // the final onFinish. Every stage shares the same claimedRewards snapshot and claimedTimes
        // map, so a signature claimed in one stage is skipped in later ones.
        feedback.onStart();

        final SharedPreferences claimedPrefs = getContext().
                                  getSharedPreferences(CLAIMED_REWARDS_PREFS, Context.MODE_PRIVATE);
        final Map<String,?> claimedRewards = claimedPrefs.getAll();

        final Map<String,Long> claimedTimes = new HashMap<String, Long>();
        final ArrayList<Reward> tempRewards = new ArrayList<Reward>(3);

        Collection<Reward> rewards;
        Exception error = null;
        final ArrayList<Reward> rewardsFinal = new ArrayList<Reward>(3);

        //
        // claim from given uri
        // NOTE: claiming directly from Uri is valid only for local sync claims

        if (payload != null && config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_SYNC)) {
            Logger.debug(logTag, "Claiming reward from URI {0}...", payload);

            // Claimed in silent mode, so a missing parameter or a repeat within this run is
            // skipped without an error. A claim error is only reported and the run goes on.
            // Invalid JSON or any other exception ends the run after this stage.
            try {
                Reward reward = claimReward(payload, config, true, claimedRewards, claimedTimes,
                        RewardMode.ClaimStrategy.LOCAL_SYNC);
                if (reward != null) {
                    reportReward(reward, false);

                    tempRewards.clear();
                    tempRewards.add(reward);

                    rewardsFinal.addAll(tempRewards);

                    // The URI reward is sent on its own, without merging.
                    feedback.onResults(new RewardCollection(tempRewards));

                    Logger.debug(logTag, "Claimed reward: {0}", reward);
                }
            } catch (ClaimRewardException e) {
                Logger.debug(logTag, e, "Error claiming reward");
                reportClaimError(e);
            } catch (JSONException e) {
                String msg = "Invalid claim data";
                Logger.debug(logTag, msg);

                reportClaimError(new ClaimRewardException(msg));
                error = e;
            } catch (Exception e) {
                String msg = "Unknown error for claim reward " + e.getMessage();
                Logger.error(logTag, e, msg);

                reportClaimError(new ClaimRewardException(msg));
                error = e;
            }
        }

        // An error at any stage ends the run with onError before delayedClaimAll. The signatures
        // gathered in claimedTimes so far are then not written to preferences.
        if (error != null) {
            feedback.onError(error);
            return;
        }

        //
        // query and claim SVC rewards
        try {
            // SVC runs before async. Pending URLs whose advertiser lacks the SVC strategy stay
            // stored for the async stage that follows, and each stage deletes the URLs it handled.
            rewards = claimSvcRewards(config, claimedRewards, claimedTimes);

            if (rewards != null && !rewards.isEmpty()) {
                tempRewards.clear();
                tempRewards.addAll(rewards);

                rewardsFinal.addAll(tempRewards);

                // merge rewards from same application
                feedback.onResults(new RewardCollection(mergeRewardsByApp(tempRewards)));
            }
        }
        catch (ClaimRewardException e) {
            error = e;
        }

        if (error != null) {
            feedback.onError(error);
            return;
        }

        //
        // query and claim stored rewards
        try {
            rewards = claimAsyncRewards(config, claimedRewards, claimedTimes);

            if (rewards != null && !rewards.isEmpty()) {
                tempRewards.clear();
                tempRewards.addAll(rewards);

                rewardsFinal.addAll(tempRewards);

                // merge rewards from same application
                feedback.onResults(new RewardCollection(mergeRewardsByApp(tempRewards)));
            }
        }
        catch (ClaimRewardException e) {
            error = e;
        }

        if (error != null) {
            feedback.onError(error);
            return;
        }

        //
        // query and claim rewarding click rewards
        try {
            // Only COMMON clicks are claimed here. SVC clicks wait for the delayed task, which
            // first gives the SVC URL claim its chance.
            rewards = claimRewardingClicks(config, PublisherStore.RewardingClickType.COMMON);

            if (rewards != null && !rewards.isEmpty()) {
                tempRewards.clear();
                tempRewards.addAll(rewards);

                rewardsFinal.addAll(tempRewards);

                // merge rewards from same application
                feedback.onResults(new RewardCollection(mergeRewardsByApp(tempRewards)));
            }
        }
        catch (ClaimRewardException e) {
            error = e;
        }

        if (error != null) {
            feedback.onError(error);
            return;
        }

        delayedClaimAll(config, claimedPrefs, claimedRewards, claimedTimes, rewardsFinal, noFallback, feedback);
    }

    /**
     * Claims and returns stored rewards in this publisher, using urls asynchronously received
     * from sending apps.
     *
     * @throws com.cybeto.sdk.common.ClaimRewardException
     */
    protected Collection<Reward> claimAsyncRewards(PublisherConfiguration config,
                                                   Map<String,?> claimedRewards, Map<String,Long> claimedTimes) throws ClaimRewardException {
        //
        // query and claim stored rewards;
        // NOTE: local_async can be claimed with local_sync
        if ((!config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_ASYNC)) ||
            (!config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_SYNC))) {
            // Both the async and the sync strategy must be configured. Otherwise nothing is read
            // or deleted.
            return null;
        }

        Collection<Reward> rewards = new ArrayList<Reward>(3);
        SharedPreferences pendingRewardsPrefs;
        Map<String,?> pendingRewards;
        Uri payload;
        Set<String> keys;

        // The async and SVC stages read the same pendingRewards preference file. Its keys are
        // complete claim URLs, and its values are not used.
        pendingRewardsPrefs = getContext().getSharedPreferences("pendingRewards", Context.MODE_PRIVATE);
        pendingRewards = pendingRewardsPrefs.getAll();
        Set<String> claimedKeys = new HashSet<String>();

        Reward reward;
        ClaimRewardException error = null;

        Logger.debug(logTag, "Parsing shared storage for pending rewards: {0}", pendingRewards);
        if (pendingRewards != null && pendingRewards.size() > 0) {
            keys = pendingRewards.keySet();
            for (String urlString : keys) {
                // Every key is marked for removal up front, and only a strategy mismatch takes it
                // back. Invalid, disabled, uninstalled or already-claimed URLs are deleted after
                // this pass, while mismatches stay for the SVC stage.
                claimedKeys.add(urlString);
                payload = Uri.parse(urlString);

                try {
                    // The advertiser qualifies when it has either the async or the sync strategy.
                    List<RewardMode.ClaimStrategy> strategies = new ArrayList<RewardMode.ClaimStrategy>();
                    strategies.add(RewardMode.ClaimStrategy.LOCAL_ASYNC);
                    strategies.add(RewardMode.ClaimStrategy.LOCAL_SYNC);

                    // Silent mode returns null for a URL without claim data and for a signature
                    // already claimed in this run. Both cases are logged as already claimed and
                    // still deleted.
                    reward = claimRewardWithStrategies(payload, config, true, claimedRewards, claimedTimes, strategies);

                    if (reward != null) {
                        reportReward(reward, false);
                        rewards.add(reward);
                        Logger.debug(logTag, "Claimed reward: {0}", reward);
                    }
                    else {
                        Logger.debug(logTag, "Already claimed");
                    }

                } catch (JSONException e) {
                    String msg = "Invalid claim data";
                    Logger.debug(logTag, msg);

                    reportClaimError(new ClaimRewardException(msg));
                }
                 catch (ClaimRewardStrategyMismatchException e) {
                    // keep it stored, it will be claimed by the reward svc
                    Logger.debug(logTag, "Reverted from this list because it will be claimed for reward svc");
                    claimedKeys.remove(urlString);
                }

                catch (ClaimRewardException e) {
                    Logger.debug(logTag, "Canceled claiming reward - claim error");
                    reportClaimError(e);
                } catch (Exception e) {
                    String msg = "Unknown error for claim reward " + e.getMessage();
                    Logger.error(logTag, e, msg);

                    reportClaimError(new ClaimRewardException(msg));
                }
            }

            SharedPreferences.Editor editor = pendingRewardsPrefs.edit();
            for (String urlString : claimedKeys) {
                editor.remove(urlString);
            }

            editor.commit();

            if (error != null) {
                throw error;
            }
        }

        return rewards;
    }

    /**
     * Claims and returns server rewards waiting for sending application. This will not claim
     * any rewards if SERVER_ASYNC claim is not supported.
     *
     * @throws com.cybeto.sdk.common.ClaimRewardException
     */
    protected Collection<Reward> claimServerRewards(PublisherConfiguration config) throws ClaimRewardException {
        // Fetches a map of advertiser id to points and builds one SERVER_ASYNC reward for each
        // entry. A failed entry is reported and skipped. Any other failure, including the fetch
        // itself, is logged and returns null, so the declared ClaimRewardException never leaves
        // this method.
        if (!config.hasRewardStrategy(RewardMode.ClaimStrategy.SERVER_ASYNC)) {
            return null;
        }

        Map<String,Integer> rewardMap;
        Reward reward;

        try {
            rewardMap = apiClient.fetchServerRewards(false);

            // null also stands for no rewards, and every caller treats null and empty the same
            // way.
            if (rewardMap == null || rewardMap.isEmpty()) {
                return null;
            }

            Collection<Reward> rewards = new ArrayList<Reward>();

            for (Map.Entry<String,Integer> e : rewardMap.entrySet()) {
                try {
                    reward = buildReward(e.getValue(), e.getKey(), config,
                                         RewardMode.ClaimStrategy.SERVER_ASYNC, 0);
                    reportReward(reward, false);
                    rewards.add(reward);

                } catch (ClaimRewardException ex) {
                    Logger.error(logTag, ex, "Failed to claim server reward");

                    reportClaimError(ex);
                }
            }

            return rewards;

        } catch (Exception e) {
            Logger.debug(logTag, "Failed to fetch server rewards: {0}", e.getMessage());
            return null;
        }
    }

    /**
     * Claim and return stored advertiser clicks. Clicks are stored at the time of app offer
     * start.
     *
     * @throws com.cybeto.sdk.common.ClaimRewardException
     */
    protected Collection<Reward> claimRewardingClicks(PublisherConfiguration config,
                                                      PublisherStore.RewardingClickType type) throws ClaimRewardException {
        // The plain click strategy is the gate, even when SVC clicks are being claimed.
        if (!config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK)) {
            return null;
        }

        Map<String,String> rewardingClicks;
        long clickTime;
        Reward reward;

        try {
            // The store maps app id to the click time as a decimal string. A malformed time throws
            // NumberFormatException, which the outer catch turns into null before any click is
            // removed.
            rewardingClicks = rewardStore.loadRewardingClickApps(type);

            if (rewardingClicks == null || rewardingClicks.isEmpty()) {
                return null;
            }

            Collection<Reward> rewards = new ArrayList<Reward>();

            for (Map.Entry<String,String> e : rewardingClicks.entrySet()) {
                clickTime = Long.parseLong(e.getValue());

                try {
                    // Points start at 1 and are replaced with the time-based amount during the
                    // build. A null reward means the click produced 0 points.
                    reward = buildReward(1, e.getKey(), config,
                            RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK, clickTime);
                    if (reward != null) {
                        // SVC clicks claimed here are reported as hidden, and COMMON clicks are
                        // not.
                        if (type == PublisherStore.RewardingClickType.SVC) {
                            reportReward(reward, true);

                        }
                        else {
                            reportReward(reward, false);
                        }
                        rewards.add(reward);
                    }

                } catch (ClaimRewardNotInstalledException ex) {
                    Logger.debug(logTag, "Failed to claim click reward because advertiser is not installed.");

                } catch (ClaimRewardException ex) {
                    Logger.debug(logTag, "Failed to claim click reward: " + ex.toString());

                    reportClaimError(ex);
                }
            }

            // Every loaded click is removed afterwards, whether it produced a reward, produced 0
            // points or failed. Only an exception that escapes the loop keeps them.
            rewardStore.removeRewardingClickApps(rewardingClicks.keySet(),type);

            return rewards;

        } catch (Exception e) {
            Logger.error(logTag, "Failed to prepare rewarding click rewards: {0}", e.getMessage());
            return null;
        }
    }

    /**
     * Claims and return stored rewards in this publisher, using urls asynchronously received
     * from sending apps, with the rewarding click SVC strategy.
     *
     * @throws com.cybeto.sdk.common.ClaimRewardException
     */
    protected Collection<Reward> claimSvcRewards(PublisherConfiguration config, Map<String, ?> claimedRewards, Map<String, Long> claimedTimes) throws ClaimRewardException {
        //
        // query and claim stored rewards

        if (!config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC)) {
            // Without the SVC strategy nothing is read, and the pendingRewards URLs are left for
            // the async stage.
            return null;
        }

        Collection<Reward> rewards = new ArrayList<Reward>(3);
        SharedPreferences pendingRewardsPrefs;
        Map<String, ?> pendingRewards;
        Uri payload;

        pendingRewardsPrefs = getContext().getSharedPreferences("pendingRewards", Context.MODE_PRIVATE);
        pendingRewards = pendingRewardsPrefs.getAll();
        Set<String> claimedKeys = new HashSet<String>();
        Set<String> claimedSvcForAppid =  new HashSet<String>();

        Reward reward;
        ClaimRewardException error = null;

        Logger.debug(logTag, "Parsing shared storage for pending rewards: {0}", pendingRewards);
        if (pendingRewards != null && pendingRewards.size() > 0) {
            Set<String> keys = pendingRewards.keySet();
            for (String urlString : keys) {
                payload = Uri.parse(urlString);
                claimedKeys.add(urlString);

                try {
                    reward = claimReward(payload, config, true, claimedRewards, claimedTimes,
                            RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC);

                    if (reward != null) {
                        reportReward(reward, false);
                        rewards.add(reward);

                        Logger.debug(logTag, "Claimed reward: {0}", reward);
                        // App ids paid through a URL are collected so that their stored SVC clicks
                        // can be removed after the pass.
                        claimedSvcForAppid.add(reward.getAppId());
                    } else {
                        Logger.debug(logTag, "Already claimed");
                    }
                } catch (JSONException e) {
                    String msg = "Invalid claim data";
                    Logger.debug(logTag, msg);

                    reportClaimError(new ClaimRewardException(msg));
                } catch (ClaimRewardNotInstalledException e) {
                    Logger.debug(logTag, "Canceled claiming reward - app not installed");
                    reportClaimError(e);
                } catch (ClaimRewardStrategyMismatchException e) {
                    // keep it stored, it will be claimed as local_async
                    Logger.debug(logTag, "Reverted from this list because it will be claimed for local_async");
                    claimedKeys.remove(urlString);
                } catch (ClaimRewardException e) {
                    Logger.debug(logTag, "Canceled claiming reward - claim error");
                    reportClaimError(e);
                } catch (Exception e) {
                    String msg = "Unknown error for claim reward " + e.getMessage();
                    Logger.error(logTag, e, msg);

                    reportClaimError(new ClaimRewardException(msg));
                }
            }

            SharedPreferences.Editor editor = pendingRewardsPrefs.edit();
            for (String urlString : claimedKeys) {
                editor.remove(urlString);
            }

            editor.commit();

            // remove claimed SVC rewarding clicks, otherwise we'd have doubled rewards
            rewardStore.removeRewardingClickApps(claimedSvcForAppid, PublisherStore.RewardingClickType.SVC);

            if (error != null) {
                throw error;
            }
        }

        return rewards;
    }

    /**
     * Adds each later reward's points and currency onto the first Reward seen for its app id, so
     * the Reward objects passed in are changed in place. Example: app A at 10 and 5 points and app
     * B at 3 give A 15 and B 3. The output order follows HashMap iteration.
     */
    private Collection<Reward> mergeRewardsByApp(Collection<Reward> rewards) {
        Map<String, Reward> appRewards = new HashMap<String, Reward>(5);

        for (Reward r : rewards) {
            if (appRewards.containsKey(r.getAppId())) {
                appRewards.get(r.getAppId()).addRewardAmount(r.getBee7Points(), r.getVirtualCurrencyAmount());
            }
            else {
                appRewards.put(r.getAppId(), r);
            }
        }

        return appRewards.values();
    }

    public void clearDeviceData(final String vendorKey, final String vendorId,
                                final TaskFeedback<String> feedback) {
        final HandlerTaskFeedbackWrapper<String> wrapper =
                                                         new HandlerTaskFeedbackWrapper<String>(feedback);
        // onStart reaches the caller's feedback directly. The network call and its answer go
        // through the handler.
        feedback.onStart();

        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // The vendor key and id are passed to clearDeviceData. Success reports an empty
                    // string, and only an IOException is reported as an error.
                    apiClient.clearDeviceData(vendorKey, vendorId, false);

                    wrapper.onFinish("");

                } catch (IOException e) {
                    wrapper.onError(e);
                }
            }
        });
    }


    /**
     * Posts a delayed task for claiming the remaining rewards from SVC, rewarding clicks and
     * server, then stores claimed signatures and cleans up expired ones.
     */
    public void delayedClaimAll(final PublisherConfiguration config, final SharedPreferences claimedPrefs,
                                final Map<String, ?> claimedRewards,
                                final Map<String, Long> claimedTimes,
                                final ArrayList<Reward> rewards,
                                final boolean noFallback,
                                final TaskFeedback<RewardCollection> feedback) {
        // The default delay is 100 ms. With SVC rewarding enabled, the task waits the SVC timeout
        // plus one, times 1000. Example: a timeout of 5 gives (5 + 1) * 1000 = 6000 ms.
        long callDelay = 100L;

        if (config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC)) {
             callDelay = (config.getRewardingSvcTimeout() + 1) * 1000;
             Logger.debug(logTag, "Delayed claim all rewards: " + callDelay);
        }

        // All state the task needs is captured in finals, because it runs after claimAllRewards
        // has returned.
        final ArrayList<Reward> tempRewards = new ArrayList<Reward>(3);
        final HandlerTaskFeedbackWrapper<RewardCollection> finalWrapper =
                                            new HandlerTaskFeedbackWrapper<RewardCollection>(feedback);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                 Collection<Reward> claimed;
                 ClaimRewardException error = null;

            //
            // query and claim SVC rewards
            try {
                // SVC claiming runs again after the wait, over whatever pendingRewards holds at
                // that moment. Signatures already in claimedTimes from the earlier stages are
                // skipped.
                claimed = claimSvcRewards(config, claimedRewards, claimedTimes);

                if (claimed != null && !claimed.isEmpty()) {
                    tempRewards.clear();
                    tempRewards.addAll(claimed);

                    rewards.addAll(tempRewards);

                    // merge rewards from same application
                    finalWrapper.onResults(new RewardCollection(mergeRewardsByApp(tempRewards)));
                }
            }
            catch (ClaimRewardException e) {
                error = e;
            }

            if (error != null) {
                finalWrapper.onError(error);
                return;
            }

            // if there is no fallback then all SVC rewarding clicks are cleared
            if (noFallback) {
                try {
                    Logger.debug(logTag, "No fallback for rewarding svc claim");

                    Map<String,String> pendingClicks = rewardStore.loadRewardingClickApps(
                            PublisherStore.RewardingClickType.SVC);

                    // Every stored SVC click is dropped, including ones that were not matched by a
                    // URL. A failure here is only logged, and the run continues to the server
                    // stage.
                    rewardStore.removeRewardingClickApps(pendingClicks.keySet(), PublisherStore.RewardingClickType.SVC);
                }
                catch (Exception e) {
                    Logger.error(logTag, e, "Failed to clean up rewarding click svc apps");
                }
            }
            else {
                // fallback: claim the remaining SVC rewarding clicks as rewarding clicks
                Logger.debug(logTag, "Fallback for rewarding svc claim");
                try {
                    // Clicks whose app was already paid by a URL were removed in claimSvcRewards,
                    // so only unmatched SVC clicks are paid here, and they are reported as hidden.
                    claimed = claimRewardingClicks(config, PublisherStore.RewardingClickType.SVC);
                    if (claimed != null && !claimed.isEmpty()) {
                        tempRewards.clear();
                        tempRewards.addAll(claimed);

                        rewards.addAll(tempRewards);

                        // merge rewards from same application
                        finalWrapper.onResults(new RewardCollection(mergeRewardsByApp(tempRewards)));
                    }
                }
                catch (ClaimRewardException e) {
                    error = e;
                }

                if (error != null) {
                    finalWrapper.onError(error);
                    return;
                }
            }

            //
            // claim server rewards
            try {
                claimed = claimServerRewards(config);
                if (claimed != null && !claimed.isEmpty()) {
                    tempRewards.clear();
                    tempRewards.addAll(claimed);

                    rewards.addAll(tempRewards);
                    // Server rewards are sent without merging, unlike the SVC and click results.
                    finalWrapper.onResults(new RewardCollection(tempRewards));
                }
            }
            catch (ClaimRewardException e) {
                error = e;
            }

            if (error != null) {
                finalWrapper.onError(error);
                return;
            }

            Iterator<Map.Entry<String, Long>> iter;

            // move time to permanent shared storage
            if (!claimedTimes.isEmpty()) {

                // Signatures from every stage, including the ones run before the delay, are
                // written here with their claim timestamps. This is the only place where
                // claimAllRewards persists them.
                iter = claimedTimes.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<String, Long> entry = iter.next();
                    claimedPrefs.edit().putLong(entry.getKey(), entry.getValue()).commit();
                }
            }

            //
            // clean up expired claimed ids
            long expired = System.currentTimeMillis() - config.getClaimExpiry() * 1000 * 10;

            if (!claimedRewards.isEmpty()) {
                for (Map.Entry<String, ?> entry : claimedRewards.entrySet()) {
                    if (expired > (Long) entry.getValue()) {
                        claimedPrefs.edit().remove(entry.getKey()).commit();
                    }
                }
            }

            // onFinish gets one merge of every stage's rewards. A run with no rewards ends in
            // onCancel instead of an empty result.
            if (rewards != null && !rewards.isEmpty()) {
                finalWrapper.onFinish(new RewardCollection(mergeRewardsByApp(rewards)));
            } else {
                finalWrapper.onCancel();
            }
            }
        }, callDelay);
    }

    /**
     * Queries all advertisers listed in the configuration to see if they're installed on the
     * device and sends the result to the bee7 backend.
     */
    public void queryAdvertisers(final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "Query advertisers ...");

                // The config must be present and enabled, and the query must be enabled with at
                // least one advertiser id. Otherwise nothing is sent.
                if (config == null || !config.isEnabled()) {
                    Logger.debug(logTag, "Query advertisers aborted");
                    return;
                }

                else if (config.getAdvertisersQuery() == null || !config.getAdvertisersQuery().isEnabled() ||
                         config.getAdvertisersQuery().getAdvertisers() == null || config.getAdvertisersQuery().getAdvertisers().isEmpty()) {
                    Logger.debug(logTag, "Query advertisers aborted, no entries");
                    return;
                }

                Map<String, Map<PublisherConfiguration.AdvertisersQuery.QueryField, String>> qdata =
                                                    new HashMap<String, Map<PublisherConfiguration.AdvertisersQuery.QueryField, String>>();

                try {
                    List<String> applicationIds = config.getAdvertisersQuery().getAdvertisers();
                    List<PublisherConfiguration.AdvertisersQuery.QueryField> qfields = config.getAdvertisersQuery().getDetails();
                    Map<PublisherConfiguration.AdvertisersQuery.QueryField, String> fdata;

                    // Only the STATE field is filled, and only for installed apps. Missing apps
                    // and other requested fields are left out, so the map that is sent may be
                    // empty.
                    for (String id : applicationIds) {
                        // check for each field
                        for (PublisherConfiguration.AdvertisersQuery.QueryField f: qfields) {
                            switch (f) {
                                case STATE:
                                    if (Utils.isAppInstalled(getContext(), id)) {
                                        Logger.debug(logTag, "Found installed advertiser " + id);

                                        if (qdata.containsKey(id)) {
                                            qdata.get(id).put(f, "installed");
                                        }
                                        else {
                                            fdata = new HashMap<PublisherConfiguration.AdvertisersQuery.QueryField, String>();
                                            fdata.put(f, "installed");
                                            qdata.put(id, fdata);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    apiClient.sendAdvertiserQueries(qdata, config.getConfigurationTimestamp(), false);

                } catch (Exception e) {
                    Logger.error(logTag, e, "Error querying advertisers");
                    return;
                }

                Logger.debug(logTag, "Query advertisers done");
            }
        });
    }

    /**
     * Tracks conversion by specifying all advertisers that were expected to be installed.
     */
    public void trackConversions() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A pending id counts as a conversion once it is installed and is not yet a key in
                // the tracking preference file. pendingAdvertiserIds itself is not changed here.
                if (!pendingAdvertiserIds.isEmpty()) {
                    Set<String> installs = new HashSet<String>();
                    Set<String> sent = new HashSet<String>();
                    Map<String,?> all = getContext().getSharedPreferences("bee7TrackingServiceConf", Context.MODE_PRIVATE).getAll();

                    if (all != null && !all.isEmpty()) {
                        sent = all.keySet();
                    }

                    // are apps installed
                    for (String id : pendingAdvertiserIds) {
                        if (Utils.isAppInstalled(getContext(), id)) {
                            if (!sent.contains(id)) {
                                installs.add(id);
                            }
                        }
                    }

                    if (!installs.isEmpty()){
                        try {
                            apiClient.sendConversions(installs, "", false);

                            // Ids are marked as sent only after sendConversions returns, so a
                            // failed send is tried again on the next call.
                            for (String id : installs) {
                                getContext().getSharedPreferences("bee7TrackingServiceConf", Context.MODE_PRIVATE).edit().putBoolean(id, true).commit();
                                Logger.debug(logTag, "Tracked conversion for: " + id);
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, e, "Failed to send tracked conversions");
                        }
                    }
                }
            }
        });
    }

    /**
     * Fires impression events for the displayed app offers.
     */
    public void reportImpressions(final List<AppOfferWithResult> data,
                                  final PublisherConfiguration config) {
        // Returns on the caller's thread when the list is null or empty. The lookups and events
        // run on the handler.
        if (data == null || data.size() <= 0) {
            Logger.debug(logTag, "Impressions data not provided");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                String appId;

                int row, column;
                long elapsedTime;
                String extra;

                for (AppOfferWithResult i : data) {
                    // Entries without an app offer, or whose offer is not an AppOfferImpl, are
                    // skipped. The advertiser comes from the offer, or else by id from the
                    // external list and then the configured list.
                    if (i.getAppOffer() == null) {
                        continue;
                    }

                    appId = i.getAppOffer().getId();

                    row = i.getGameWallPosition().first;
                    column = i.getGameWallPosition().second;

                    if (i.isVideoOffered()) {
                        extra = "video";
                    }
                    else {
                        extra = "";
                    }

                    elapsedTime = System.currentTimeMillis() - config.getConfigurationTimestamp();

                    if (i.getAppOffer() instanceof AppOfferImpl) {
                        AppOfferImpl o = (AppOfferImpl)i.getAppOffer();
                        PublisherConfiguration.Advertiser a = o.getConfiguration();

                        if (a == null) {
                            for (PublisherConfiguration.Advertiser adv : config.getInstalledAdvertisers()) {
                                if (appId.equals(adv.getApplicationId())) {
                                    a = adv;
                                    break;
                                }
                            }

                            if (a == null) {
                                for (PublisherConfiguration.Advertiser adv : config.getAdvertisers()) {
                                    if (appId.equals(adv.getApplicationId())) {
                                        a = adv;
                                        break;
                                    }
                                }
                            }
                        }

                        if (a == null) {
                            Logger.debug(logTag, "Failed to find advertiser configuration:" + appId);
                            continue;
                        }

                        // The game-wall row and column are passed as the position and cycle
                        // arguments, and the elapsed time is measured from the config timestamp.
                        // Layout and unit are sent as enum ordinals, and a video offer adds the
                        // extra tag.
                        reportAppOfferImpression(appId, row, column, elapsedTime, a.getServingId(), a.getCampaignId(), extra, i.getLayoutType().ordinal(), i.getUnitType().ordinal());
                    }
                }
            }
        });
    }

    public void reportImpressionData(final String impressionData,
                                     final PublisherConfiguration config) {
        if (!Utils.hasText(impressionData) || config == null || !config.isEnabled()) {
            return;
        }

        // The input is a comma-separated list of id,row pairs. Example: 'a,1,b,x,c' reports a with
        // row 1, skips b because x is not a number, and stops at c, which has no row. An empty id
        // skips its pair.
        final String[] data = impressionData.split(",");
        if (data == null || data.length < 2) {
            Logger.debug(logTag, "Impressions data not provided");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                String appId;
                int row;
                long elapsedTime;

                for (int i = 0; i < data.length; i += 2) {
                    appId = data[i];

                    if (Utils.hasText(appId)) {
                        if (data.length > i + 1) {
                            try {
                                row = Integer.parseInt(data[i + 1]);
                            } catch (Exception e) {
                                Logger.debug(logTag, "Missing position in impression data for: " + appId);
                                continue;
                            }
                        } else {
                            Logger.debug(logTag, "Missing position in impression data for: " + appId);
                            break;
                        }
                    } else {
                        Logger.debug(logTag, "Missing app id in impression data");
                        continue;
                    }

                    elapsedTime = System.currentTimeMillis() - config.getConfigurationTimestamp();

                    PublisherConfiguration.Advertiser a = null;
                    for (PublisherConfiguration.Advertiser adv : config.getInstalledAdvertisers()) {
                        if (appId.equals(adv.getApplicationId())) {
                            a = adv;
                            break;
                        }
                    }

                    if (a == null) {
                        for (PublisherConfiguration.Advertiser adv : config.getAdvertisers()) {
                            if (appId.equals(adv.getApplicationId())) {
                                a = adv;
                                break;
                            }
                        }
                    }

                    if (a == null) {
                        Logger.debug(logTag, "Failed to find advertiser configuration:" + appId);
                        continue;
                    }

                    // Each valid pair is reported through reportAppOfferStart with an empty extra.
                    // The advertiser is looked up in the external list first, then the configured
                    // list.
                    reportAppOfferStart(appId, row, elapsedTime, a.getServingId(), a.getCampaignId(), "");
                }
            }
        });
    }

    public void reportImpression(final String appId, final int row,
                                 final long elapsedTime,
                                 final PublisherConfiguration config) {

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Fires a rewarding-click event for the advertiser found by id.
                // reportRewardingClick posts again, so the event is sent one handler turn later.
                PublisherConfiguration.Advertiser a = findAdvertiserConfig(appId, config);

                if (a == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + appId);
                    return;
                }

                reportRewardingClick(appId, row, elapsedTime, a.getServingId(), a.getCampaignId());
            }
        });
    }

    /**
     * Searches the configured list first, then the external list. This is the opposite of the
     * start and impression lookups, so an id in both lists resolves to the configured entry here.
     */
    private PublisherConfiguration.Advertiser findAdvertiserConfig(String appId, PublisherConfiguration config) {
        PublisherConfiguration.Advertiser a = null;
        for (PublisherConfiguration.Advertiser adv : config.getAdvertisers()) {
            if (appId.equals(adv.getApplicationId())) {
                a = adv;
                break;
            }
        }

        if (a == null) {
            for (PublisherConfiguration.Advertiser adv : config.getInstalledAdvertisers()) {
                if (appId.equals(adv.getApplicationId())) {
                    a = adv;
                    break;
                }
            }
        }

        return a;
    }

    public void reportRewardingClick(final String appId, final int row,
                                     final long elapsedTime, final String servingId,
                                     final long campaignId) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.rewardingClick(appId, row, elapsedTime, servingId, campaignId);
            }
        });
    }

    public void reportAppOfferComplete(final String appId,
                                       final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                PublisherConfiguration.Advertiser a = findAdvertiserConfig(appId, config);

                if (a == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + appId);
                    return;
                }

                reporter.appOfferComplete(appId, a.getServingId(), a.getCampaignId());
            }
        });
    }

    /**
     * Like the other report methods that follow, this only posts one reporter call to the worker
     * handler. The event is therefore queued behind any worker task already posted and runs on
     * that thread.
     */
    public void reportReward(final Reward reward, final boolean hidden) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.rewardClaimed(reward, hidden);
            }
        });
    }

    /**
     * The report uses the Reward attached to the exception, which is null for errors built from a
     * message alone.
     */
    public void reportClaimError(final ClaimRewardException rce) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.claimFailed(rce.getReward(), rce.getMessage());
            }
        });
    }

    public void reportAdvertiserInstalled(final String appId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.advertiserInstalled(appId);
            }
        });
    }

    public void reportAdvertiserRemoved(final String appId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.advertiserRemoved(appId);
            }
        });
    }

    public void reportAppOfferStart(final String appId, final long elapsedTime, final long sessionElapsedTime,
                                    final String servingId, final long campaignId, final String extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.appOfferStart(appId, elapsedTime, sessionElapsedTime, servingId, campaignId, extra);
            }
        });
    }

    public void reportAppOfferImpression(final String appId, final int position, final int cycle, final long elapsedTime,
                                         final String servingId, final long campaignId, final String innerType,
                                         final int layout, final int unit) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.appOfferImpression(appId, position, cycle, elapsedTime, servingId, campaignId, innerType, layout, unit);
            }
        });
    }

    public void reportSessionStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.sessionStart();
            }
        });
    }

    public void reportSessionStop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.sessionStop();
            }
        });
    }

    public void reportSessionPause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.sessionPause();
            }
        });
    }

    public void reportSessionResume() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.sessionResume();
            }
        });
    }

    public void reportInstallStarted(final String appId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.installStarted(appId);
            }
        });
    }

    public void reportInstallFinished(final String appId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.installFinished(appId);
            }
        });
    }

    public void reportAppSession(final long sessionStart, final long sessionEnd) {
        // A start of 0 means the session start was never marked, so nothing is posted.
        if (sessionStart == 0) {
            Logger.error(logTag, "Failed to fire app session event because start was not marked.");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.appSession(sessionStart, sessionEnd);
            }
        });
    }

    public void reportTimedEvent(final String eventId, final long duration, final long sessionDuration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reporter.timedEvent(eventId, duration, sessionDuration);
            }
        });
    }

    @Override
    protected void sendGmsFailedEvent(int resultCode) {
        // check the last event fired
        SharedPreferences prefs = getContext().getSharedPreferences(GMS_EVENT_PREFS, Context.MODE_PRIVATE);
        // At most one event is sent every five days (432,000,000 ms), counted from the last
        // successful send. A missing timestamp reads as 0 and lets the event through.
        long lastEvent = prefs.getLong("LAST_EVENT_TS", 0);

        // don't fire event more often than 5 days
        long now = System.currentTimeMillis();
        long fiveDays = 5 * 24 * 60 * 60 * 1000;

        if (lastEvent > 0) {
            if (now - lastEvent < fiveDays) {
                return;
            }
        }

        // A fixed 'unknown' advertising id is used. Without a version name, the event goes out
        // with an empty app version.
        String adId = "unknown";
        String appVersion = "";

        try {
            appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.debug(logTag, "Failed to get app version" + e.getMessage());
        }


        if (!Utils.isOnline(getContext())) {
            return;
        }

        // The connection value is 2 for broadband and 1 otherwise. When the device is offline, the
        // method has already returned without recording anything, so the next call tries again.
        int connected = Utils.isBroadbandNetwork(getContext()) ? 2 : 1;

        // build event record
        EventPayload epLoad = new EventPayload(connected,
            Utils.isRooted(), System.currentTimeMillis(),
            RewardMode.SdkSource.GMS.toString(), EventCategory.EventKind.CLIENT_GMS_FAILED.toString(),
            Utils.getPlatform(), adId, getContext().getPackageName(), "", "",
            "", "", getContext().getPackageName(), appVersion,
            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, String.valueOf(resultCode),
            "", 0, 0, "", "",
            0,  -1, -1, -1, -1);

        epLoad.setTimestamp(System.currentTimeMillis());
        List<EventPayload> epList = new ArrayList<EventPayload>(1);
        epList.add(epLoad);

        // A separate client is built with the 'unknown' id and tracking-limit false, instead of
        // using apiClient. It gets the same config, device info and endpoints.
        PublisherApiClient eventClient = new PublisherApiClient(getContext(), getApiKey(), adId, USER_AGENT,
                                                                false);
        eventClient.setClientConfig(clientConfig);
        eventClient.setDeviceInfo(getDeviceInfo());
        eventClient.setEndpoints(getEndpoints());

        // try to fire gms failed event
        try {
            eventClient.sendEvents(epList, adId, EventCategory.EventSource.PUBLISHER.toString(), false);

            //success - save the ts
            getContext().getSharedPreferences(GMS_EVENT_PREFS, Context.MODE_PRIVATE).edit().putLong("LAST_EVENT_TS", System.currentTimeMillis()).commit();
        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to send gms failed event");
        }
    }

    /**
     * Cancels the pending server app offer start, if any.
     */
    public void cancelServerAppOffer() {
        // Does nothing before the first local offer start. Otherwise the flag is set even when the
        // task has already run or been removed, and the next start clears it.
        if (serverStartTask != null) {
            appOfferCancelled = true;

            handler.removeCallbacks(serverStartTask);
        }
    }

    public void reportAppOfferRedirect(final String appId, final String redirectReason,
                                       final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The redirect, pending, cancel and remove reports share this shape: the
                // advertiser is looked up with findAdvertiserConfig on the handler, and an unknown
                // id drops the event with a debug log.
                PublisherConfiguration.Advertiser adv = findAdvertiserConfig(appId, config);

                if (adv == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + appId);
                    return;
                }

                reporter.appOfferRedirect(appId, redirectReason, adv.getServingId(), adv.getCampaignId());
            }
        });
    }

    public void reportAppOfferPending(final String appId, final boolean isPending,
                                      final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PublisherConfiguration.Advertiser adv = findAdvertiserConfig(appId, config);

                if (adv == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + appId);
                    return;
                }

                reporter.appOfferPending(appId, isPending, adv.getServingId(), adv.getCampaignId());
            }
        });
    }

    public void reportAppOfferCancel(final String appId, final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PublisherConfiguration.Advertiser adv = findAdvertiserConfig(appId, config);

                if (adv == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + appId);
                    return;
                }

                reporter.appOfferCancel(appId, adv.getServingId(), adv.getCampaignId());
            }
        });
    }

    public void reportAppOfferRemove(final String appId, final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PublisherConfiguration.Advertiser adv = findAdvertiserConfig(appId, config);

                if (adv == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + appId);
                    return;
                }

                reporter.appOfferRemove(appId, adv.getServingId(), adv.getCampaignId());
            }
        });
    }

    /**
     * Base hook that delegates, so parseConfig is the single override point for building configs.
     */
    @Override
    protected RewardMode createConfig(JSONObject json, long updated) throws Exception {
        return parseConfig(json, updated);
    }

    @Override
    protected JSONObject requestConfig(RewardMode config) throws Exception {
        // The cast relies on the base passing back configs that createConfig made.
        return buildSyncRequest((PublisherConfiguration) config);
    }

    @Override
    protected RewardMode loadConfig(RewardMode config) throws Exception {
        return applyConfig((PublisherConfiguration) config);
    }

    @Override
    protected RewardMode restoreConfig() throws Exception {
        // The stored pair is the config JSON and its saved time. null means nothing is stored,
        // which loadState reports as a null result.
        Pair<JSONObject, Long> stored = rewardStore.loadConfig();
        return (stored == null) ? null : createConfig(stored.first, stored.second);
    }

    /**
     * A fetched configuration is saved for the next start, and the advertisers it asks about are
     * queried.
     */
    @Override
    public void onSettingsFetched(RewardMode config) {
        // The base handling runs first. The save and the query are only posted to the handler, so
        // they run after this method returns.
        super.onSettingsFetched(config);
        saveState((PublisherConfiguration) config);
        queryAdvertisers((PublisherConfiguration) config);
    }

}
