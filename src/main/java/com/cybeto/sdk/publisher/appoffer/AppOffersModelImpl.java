/*
 * Keeps the app offers a publisher can show, keyed by application id, and rebuilds them from a
 * PublisherConfiguration. updateConfiguration merges the installed and pending advertiser lists
 * into offersById, then prunes entries that are disabled or no longer listed. It returns an
 * AppOffersModelEvent, and the caller hands that event to fireAppOffersModelEvent to notify
 * listeners. The read methods first drop offers whose validity has lapsed, judged by the device
 * clock plus the configuration's time offset, then filter by connection state; the ordered
 * variants also sort by priority. The query, update and listener methods call
 * Utils.ensureMainThread, and the shared map and listener list have no synchronization.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.GameWallConfiguration.LayoutType;
import com.cybeto.sdk.publisher.GameWallConfiguration.UnitType;
import com.cybeto.sdk.publisher.GameWallConfiguration.VideoButtonPosition;
import com.cybeto.sdk.publisher.GameWallConfiguration.VideoPrequalGlobalConfig;
import com.cybeto.sdk.publisher.GameWallConfiguration.VideoPrequalType;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration.Advertiser;
import com.cybeto.sdk.publisher.appoffer.AppOffer.IconUrlSize;
import com.cybeto.sdk.publisher.appoffer.AppOffer.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public final class AppOffersModelImpl implements AppOffersModel {
    private final static String logTag = AppOffersModelImpl.class.getName();

    private Context context;

    /**
     * Holds the negation of config.isGameWallDisabled(). When false, hasAnyAppOffers,
     * getAppOffersSize and getCurrentOrderedAppOffers report nothing, while getCurrentAppOffer and
     * getCurrentAppOffers still return stored offers.
     */
    private boolean enabled;
    
    /**
     * Starts as a GameWallConfiguration built from null and is replaced on each
     * updateConfiguration; the video and layout getters delegate to whichever instance is current
     * at call time.
     */
    private GameWallConfiguration gameWallConfiguration;

    /**
     * Stays null until the first updateConfiguration, which is why the readers test for null
     * before use.
     */
    private Map<String, AppOfferImpl> offersById; // Map<appId, AppOffer>

    /**
     * Offset added to the current time when checking offer validity.
     */
    private long tsOffset = 0L;

    /**
     * Registration order is notification order; the list allows duplicates, so a listener added
     * twice is called twice per event.
     */
    private final List<AppOffersModelListener> listeners = new ArrayList<AppOffersModelListener>();

    /**
     * Default constructor.
     */
    public AppOffersModelImpl() {
        enabled = true;
        gameWallConfiguration = new GameWallConfiguration(null);
    }

    /**
     * Sets Context instance for AppOffersModelImpl.
     */
    public void setContext(Context context) {
        // Used for installed-app checks and icon loading; while it is null, the pending pass in
        // updateConfiguration skips its install check, but the installed pass and checkOffersState
        // still pass it to Utils.isAppInstalled as is.
        this.context = context;
    }

    @Override
    public boolean hasAnyAppOffers() {
        // Returning early here skips getAppOffersSize, so a disabled model answers false without
        // the main-thread check or expiry pruning.
        if (!this.enabled) {
            return false;
        }
        return getAppOffersSize() > 0;
    }

    @Override
    public int getAppOffersSize() {
        Utils.ensureMainThread();

        // Pruning first makes the count exclude offers whose validity lapsed since the last call,
        // and it removes them from the map for good.
        removeExpiredOffers();

        if (offersById == null || !this.enabled) {
            return 0;
        } else {
            return offersById.size();
        }
    }

    @Override
    public AppOffer getCurrentAppOffer(String appId) {
        Utils.ensureMainThread();

        Logger.debug(logTag, "getCurrentAppOffer({0})", appId);
        removeExpiredOffers();
        // A null or empty id yields null just like an unknown one; neither the enabled flag nor
        // the hidden flag is consulted, so a stored offer is returned even when the game wall is
        // disabled.
        if (offersById == null || appId == null || appId.isEmpty()) {
            Logger.debug(logTag, "getCurrentAppOffer returned null");
            return null;
        } else {
            return offersById.get(appId);
        }
    }

    /**
     * Returns a new HashMap snapshot that callers may modify without touching the model; offers
     * are rekeyed by getId() and hidden offers pass every filter. A null filter makes the switch
     * throw NullPointerException.
     */
    public Map<String, AppOffer> getCurrentAppOffers(AppOffersState filter) {
        Utils.ensureMainThread();

        Logger.debug(logTag, "getCurrentAppOffers({0})", filter);
        if (offersById == null) {
            // Collections.emptyMap() is immutable, unlike the HashMap returned by every case
            // below.
            return Collections.emptyMap();
        }

        removeExpiredOffers();

        // Every case builds a fresh map and differs only in the state test: the _ONLY cases match
        // one state exactly, the others exclude one state.
        switch (filter) {
        case ANY:
            return new HashMap<String, AppOffer>(offersById);
        case NOT_CONNECTED_ONLY: {
            Map<String, AppOffer> result = new HashMap<String, AppOffer>();
            for (AppOffer offer : offersById.values()) {
                if (offer.getState() == State.NOT_CONNECTED) {
                    result.put(offer.getId(), offer);
                }
            }
            return result;
        }
        case PENDING_INSTALL_ONLY: {
            Map<String, AppOffer> result = new HashMap<String, AppOffer>();
            for (AppOffer offer : offersById.values()) {
                if (offer.getState() == State.NOT_CONNECTED_PENDING_INSTALL) {
                    result.put(offer.getId(), offer);
                }
            }
            return result;
        }
        case CONNECTED_ONLY: {
            Map<String, AppOffer> result = new HashMap<String, AppOffer>();
            for (AppOffer offer : offersById.values()) {
                if (offer.getState() == State.CONNECTED) {
                    result.put(offer.getId(), offer);
                }
            }
            return result;
        }
        case NOT_CONNECTED_AND_PENDING_INSTALL: {
            Map<String, AppOffer> result = new HashMap<String, AppOffer>();
            for (AppOffer offer : offersById.values()) {
                if (offer.getState() != State.CONNECTED) {
                    result.put(offer.getId(), offer);
                }
            }
            return result;
        }
        case CONNECTED_AND_PENDING_INSTALL: {
            Map<String, AppOffer> result = new HashMap<String, AppOffer>();
            for (AppOffer offer : offersById.values()) {
                if (offer.getState() != State.NOT_CONNECTED) {
                    result.put(offer.getId(), offer);
                }
            }
            return result;
        }
        case NOT_PENDING_INSTALL: {
            Map<String, AppOffer> result = new HashMap<String, AppOffer>();
            for (AppOffer offer : offersById.values()) {
                if (offer.getState() != State.NOT_CONNECTED_PENDING_INSTALL) {
                    result.put(offer.getId(), offer);
                }
            }
            return result;
        }
        default:
            throw new InternalError("Unknown " + AppOffersModel.AppOffersState.class.getName());
        }
    }

    /**
     * Unlike getCurrentAppOffers, this yields an empty list when disabled, and every filter except
     * ANY also drops hidden offers; the result is a fresh ArrayList sorted by priority.
     */
    @Override
    public List<AppOffer> getCurrentOrderedAppOffers(AppOffersState filter) {
        Utils.ensureMainThread();

        Logger.debug(logTag, "getCurrentOrderedAppOffers({0})", filter);
        // The empty list returned here is immutable, while the other paths return a mutable
        // ArrayList.
        if (offersById == null || !this.enabled) {
            return Collections.emptyList();
        }

        removeExpiredOffers();

        List<AppOffer> list;
        switch (filter) {
        case ANY:
            // ANY keeps hidden offers, unlike the state-filtered cases below.
            list = new ArrayList<AppOffer>(offersById.values());
            break;
        case NOT_CONNECTED_ONLY: {
            // Sized to the whole map because the filtered count is not known in advance.
            list = new ArrayList<AppOffer>(offersById.size());
            for (AppOfferImpl offer : offersById.values()) {
                if (offer.getState() == State.NOT_CONNECTED && !offer.isHidden()) {
                    list.add(offer);
                }
            }
            break;
        }
        case PENDING_INSTALL_ONLY: {
            list = new ArrayList<AppOffer>(offersById.size());
            for (AppOfferImpl offer : offersById.values()) {
                if (offer.getState() == State.NOT_CONNECTED_PENDING_INSTALL && !offer.isHidden()) {
                    list.add(offer);
                }
            }
            break;
        }
        case CONNECTED_ONLY: {
            list = new ArrayList<AppOffer>(offersById.size());
            for (AppOfferImpl offer : offersById.values()) {
                if (offer.getState() == State.CONNECTED && !offer.isHidden()) {
                    list.add(offer);
                }
            }
            break;
        }
        case NOT_CONNECTED_AND_PENDING_INSTALL: {
            list = new ArrayList<AppOffer>(offersById.size());
            for (AppOfferImpl offer : offersById.values()) {
                if (offer.getState() != State.CONNECTED && !offer.isHidden()) {
                    list.add(offer);
                }
            }
            break;
        }
        case CONNECTED_AND_PENDING_INSTALL: {
            list = new ArrayList<AppOffer>(offersById.size());
            for (AppOfferImpl offer : offersById.values()) {
                if (offer.getState() != State.NOT_CONNECTED && !offer.isHidden()) {
                    list.add(offer);
                }
            }
            break;
        }
        case NOT_PENDING_INSTALL: {
            list = new ArrayList<AppOffer>(offersById.size());
            for (AppOfferImpl offer : offersById.values()) {
                if (offer.getState() != State.NOT_CONNECTED_PENDING_INSTALL && !offer.isHidden()) {
                    list.add(offer);
                }
            }
            break;
        }
        default:
            throw new InternalError("Unknown " + AppOffersModel.AppOffersState.class.getName());
        }

        // order by ascending priority
        Collections.sort(list, new Comparator<AppOffer>() {
            protected int compareByPriority(AppOffer arg0, AppOffer arg1) {
                // The sign of the difference gives ascending order: priorities 3 and 7 yield -4,
                // so the offer with 3 comes first. Collections.sort is stable, so offers with
                // equal priority keep the HashMap iteration order, which is not defined.
                return arg0.getPriority() - arg1.getPriority();
            }

            @Override
            public int compare(AppOffer arg0, AppOffer arg1) {
                return compareByPriority(arg0, arg1);
            }
        });
        return list;

    }

    @Override
    public JSONArray getCurrentOrderedJsonAppOffers(AppOffersState filter) {
        Utils.ensureMainThread();

        Logger.debug(logTag, "getCurrentOrderedJsonAppOffers({0})", filter);
        // Delegating means the same enabled check, expiry pruning, hidden filtering and priority
        // order apply; a disabled model yields an empty JSONArray.
        List<AppOffer> appOffers = getCurrentOrderedAppOffers(filter);

        JSONArray jsonApps = new JSONArray();
        for (AppOffer offer : appOffers) {
            jsonApps.put(offer.toJson());
        }
        return jsonApps;
    }

    /**
     * Promotes pending-install offers whose app is now installed to CONNECTED in place. No
     * AppOffersModelEvent is built or fired, so listeners see the change only through later reads.
     */
    @Override
    public void checkOffersState() {
        Utils.ensureMainThread();

        Logger.debug(logTag, "checkOffersState");
        if (offersById != null) {
            for (AppOfferImpl offer : offersById.values()) {
                if (offer.getState() == AppOffer.State.NOT_CONNECTED_PENDING_INSTALL
                        && Utils.isAppInstalled(context, offer.getId())) {
                    offer.updateState(State.CONNECTED);
                }
            }
        }
    }

    /**
     * Updates content of AppOffersModel from the given configuration.
     * 
     * @param config Publisher configuration.
     * @param pendingIds Extra appIds to be treated as pending install.
     * @return Instance of AppOffersModelEvent with added/removed/changed offers or null if nothing
     *         was added, removed and changed.
     */
    public AppOffersModelEvent updateConfiguration(final PublisherConfiguration config, Set<String> pendingIds) {
        Utils.ensureMainThread();

        Logger.debug(logTag, "Updating from config={0}, extraPendingInstallAppIds={1}...", config, pendingIds);
        this.tsOffset = config.getTsOffset();
        // This flag only gates the read methods; the merge below still runs when the game wall is
        // disabled.
        this.enabled = !config.isGameWallDisabled();
        // set the gamewallconfiguration
        gameWallConfiguration = config.getGameWallConfiguration();

        // This must come after tsOffset is assigned at the top, so validity checks use the
        // new offset. For example, a clock of 1,000,000 ms with an offset of 5,000 ms checks
        // validity as of 1,005,000 ms.
        final long now = System.currentTimeMillis() + this.tsOffset;

        final Set<String> disabledAdvertisers = config.getDisabledAdvertisers();
        final List<Advertiser> installedAdvertisers = config.getInstalledAdvertisers();
        final List<Advertiser> pendingAdvertisers = config.getAdvertisers();

        // These sets become the event contents. An entry in removed may be an offer that never
        // entered the map, for example a newly listed installed app that is not actually on the
        // device.
        final Set<AppOfferImpl> added = new HashSet<AppOfferImpl>();
        final Set<AppOfferImpl> removed = new HashSet<AppOfferImpl>();
        final Set<AppOfferImpl> changed = new HashSet<AppOfferImpl>();

        if (offersById == null) {
            // Capacity hint only: the installed count plus the pending count.
            offersById = new HashMap<String, AppOfferImpl>(installedAdvertisers.size() + pendingAdvertisers.size());
        }

        // reset state for already connected
        for (Advertiser advertiser : installedAdvertisers) {
            String appId = advertiser.getApplicationId();
            if (disabledAdvertisers.contains(appId)) {
                // skip disabled advertiser
                continue;
            }
            AppOfferImpl offer = offersById.get(appId);
            if (offer != null) {
                // Existing offers are updated in place to CONNECTED; the boolean from updateFrom
                // alone decides whether a kept offer lands in changed.
                boolean isChanged = offer.updateFrom(advertiser.getName(),
                        advertiser.getAssets().getNames(),
                        advertiser.getShortName(),
                        advertiser.getAssets().getShortNames(),
                        advertiser.getDescription(),
                        advertiser.getAssets().getDescriptions(),
                        advertiser.getAssets().getIconUrls(),
                        advertiser.getPriority(),
                        State.CONNECTED,
                        advertiser.isShowGameWallTitle(),
                        advertiser.getClickExpirationTime(),
                        advertiser.isShowVideoButton(),
                        advertiser.getVideoUrl(),
                        advertiser.getCreativeUrl(),
                        advertiser.getVideoReward(),
                        config.isShowUserRatings(),
                        advertiser.getUserRatings(),
                        advertiser.isHidden(),
                        advertiser);

                // An installed advertiser's offer is kept only if the app is really on the device
                // and still valid at now; otherwise it leaves the map here and is reported as
                // removed.
                if (Utils.isAppInstalled(context, appId) && offer.isValid(now)) {
                    if (isChanged)
                        changed.add(offer);
                } else {
                    // offer is not installed or no longer valid
                    removed.add(offer);
                    offersById.remove(appId);
                }
                // Hidden offers get their default large and small icons loaded whether they were
                // kept or removed.
                if (offer.isHidden()) {
                    offer.loadDefaultIcon(context, IconUrlSize.LARGE, null, advertiser.getAssets().getIconUrls());
                    offer.loadDefaultIcon(context, IconUrlSize.SMALL, null, advertiser.getAssets().getIconUrls());
                }
            } else {
                offer = new AppOfferImpl(appId,
                        advertiser.getCampaignId(),
                        advertiser.getName(),
                        advertiser.getAssets().getNames(),
                        advertiser.getShortName(),
                        advertiser.getAssets().getShortNames(),
                        advertiser.getDescription(),
                        advertiser.getAssets().getDescriptions(),
                        advertiser.getAssets().getIconUrls(),
                        advertiser.getPriority(),
                        State.CONNECTED,
                        advertiser.isShowGameWallTitle(),
                        advertiser.getClickExpirationTime(),
                        advertiser.isShowVideoButton(),
                        advertiser.getVideoUrl(),
                        advertiser.getCreativeUrl(),
                        advertiser.getVideoReward(),
                        config.isShowUserRatings(),
                        advertiser.getUserRatings(),
                        advertiser.isHidden(),
                        advertiser,
                        context);

                // A new installed offer enters the map only if it is installed and valid; failing
                // either test, it is still reported in removed though it was never stored.
                if (Utils.isAppInstalled(context, appId) && offer.isValid(now)) {
                    offersById.put(appId, offer);
                    added.add(offer);
                } else {
                    // offer is not installed or not valid
                    removed.add(offer);
                }
                if (offer.isHidden()) {
                    offer.loadDefaultIcon(context, IconUrlSize.LARGE, null, advertiser.getAssets().getIconUrls());
                    offer.loadDefaultIcon(context, IconUrlSize.SMALL, null, advertiser.getAssets().getIconUrls());
                }
            }
        }

        // update already pending and add pending
        for (Advertiser advertiser : pendingAdvertisers) {
            String appId = advertiser.getApplicationId();
            if (disabledAdvertisers.contains(appId)) {
                // skip disabled advertiser
                continue;
            }
            // An offer is pending when the configuration records a click or the caller lists its
            // id in pendingIds; a null pendingIds counts as no extra ids. For example, with no
            // click but the id in pendingIds the state is NOT_CONNECTED_PENDING_INSTALL, or
            // CONNECTED if the app is already installed.
            boolean isPending = advertiser.isClickOccurred() || pendingIds != null && pendingIds.contains(appId);
            State newState = isPending ? State.NOT_CONNECTED_PENDING_INSTALL : State.NOT_CONNECTED;
            // Only pending offers are promoted, and when context is null they stay pending.
            if (context != null && isPending && Utils.isAppInstalled(context, appId)) {
                newState = State.CONNECTED;
            }
            // This pass runs after the installed pass, so an app in both lists ends with the state
            // computed here. An app the installed pass just removed is absent from the map and is
            // built anew below.
            AppOfferImpl offer = offersById.get(appId);
            if (offer != null) {
                boolean isChanged = offer.updateFrom(advertiser.getName(),
                        advertiser.getAssets().getNames(),
                        advertiser.getShortName(),
                        advertiser.getAssets().getShortNames(),
                        advertiser.getDescription(),
                        advertiser.getAssets().getDescriptions(),
                        advertiser.getAssets().getIconUrls(),
                        advertiser.getPriority(),
                        newState,
                        advertiser.isShowGameWallTitle(),
                        advertiser.getClickExpirationTime(),
                        advertiser.isShowVideoButton(),
                        advertiser.getVideoUrl(),
                        advertiser.getCreativeUrl(),
                        advertiser.getVideoReward(),
                        config.isShowUserRatings(),
                        advertiser.getUserRatings(),
                        advertiser.isHidden(),
                        advertiser);
                // also changed if a pending advertiser is now installed
                isChanged = isChanged || (isPending && newState == State.CONNECTED);

                // Unlike the installed pass, an invalid existing offer is not removed here; it is
                // only left out of changed, and removeExpiredOffers drops it on the next read.
                if (isChanged && offer.isValid(now))
                    changed.add(offer);
                if (offer.isHidden()) {
                    offer.loadDefaultIcon(context, IconUrlSize.LARGE, null, advertiser.getAssets().getIconUrls());
                    offer.loadDefaultIcon(context, IconUrlSize.SMALL, null, advertiser.getAssets().getIconUrls());
                }
            } else {
                offer = new AppOfferImpl(appId,
                        advertiser.getCampaignId(),
                        advertiser.getName(),
                        advertiser.getAssets().getNames(),
                        advertiser.getShortName(),
                        advertiser.getAssets().getShortNames(),
                        advertiser.getDescription(),
                        advertiser.getAssets().getDescriptions(),
                        advertiser.getAssets().getIconUrls(),
                        advertiser.getPriority(),
                        newState,
                        advertiser.isShowGameWallTitle(),
                        advertiser.getClickExpirationTime(),
                        advertiser.isShowVideoButton(),
                        advertiser.getVideoUrl(),
                        advertiser.getCreativeUrl(),
                        advertiser.getVideoReward(),
                        config.isShowUserRatings(),
                        advertiser.getUserRatings(),
                        advertiser.isHidden(),
                        advertiser,
                        context);

                // A new pending offer needs only to be valid, not installed; an invalid one is
                // dropped without a removed entry.
                if (offer.isValid(now)) {
                    offersById.put(appId, offer);
                    added.add(offer);
                }
                if (offer.isHidden()) {
                    offer.loadDefaultIcon(context, IconUrlSize.LARGE, null, advertiser.getAssets().getIconUrls());
                    offer.loadDefaultIcon(context, IconUrlSize.SMALL, null, advertiser.getAssets().getIconUrls());
                }
            }
        }

        // remove offers that are disabled or no longer listed in the configuration
        for (Iterator<AppOfferImpl> it = offersById.values().iterator(); it.hasNext();) {
            // Third pass: any offer that is disabled, or absent from both advertiser lists, leaves
            // the map through the iterator so the traversal stays valid. For example, an offer
            // present last time but missing from this configuration is removed and reported.
            AppOfferImpl offer = it.next();

            String appId = offer.getId();

            // Disabled ids fall through to removal even when they are still listed.
            if (disabledAdvertisers.contains(appId)) {
                // disabled advertiser is removed
            } else {
                if (containsAppId(installedAdvertisers, appId) || containsAppId(pendingAdvertisers, appId)) {
                    // still listed, keep it
                    continue;
                }
            }
            removed.add(offer);
            it.remove();
        }

        Logger.debug(logTag, "Updated: added={0}, removed={1}, changed={2}", added, removed, changed);
        // Returning null when nothing was added, removed or changed makes fireAppOffersModelEvent
        // a no-op for this update.
        if (!added.isEmpty() || !removed.isEmpty() || !changed.isEmpty()) {
            return new AppOffersModelEvent(this, added, removed, changed);
        } else {
            return null;
        }
    }

    /**
     * Linear scan by application id. The prune pass calls it up to twice per map entry, so the
     * cost grows with entries times advertisers.
     */
    private boolean containsAppId(List<Advertiser> advertisers, final String appId) {
        for (Advertiser advertiser : advertisers) {
            if (advertiser.getApplicationId().equals(appId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Changes state for particular AppOffer to NOT_CONNECTED_PENDING_INSTALL.
     * 
     * @param appOfferId Id of AppOffer which state should be changed.
     * @return Instance of AppOffersModelEvent which contain list of changed AppOffers.
     */
    public AppOffersModelEvent changeAppOfferToPendingInstall(String appOfferId) {

        // Unlike the other mutators, this method makes no main-thread check, and offersById must
        // already exist, so updateConfiguration has to have run first.
        AppOfferImpl offer = offersById.get(appOfferId);

        if (offer == null) {
            Logger.debug(logTag, "changeAppOfferToPendingInstall: offer==null");
            return null;
        }
        // Only NOT_CONNECTED offers move to pending; pending or connected ones return null, so
        // repeated calls do not yield repeated events.
        if (offer.getState() != AppOffer.State.NOT_CONNECTED) {
            Logger.debug(logTag, "AppOffer should not be connected: {0}", offer);
            return null;
        }

        offer.updateState(AppOffer.State.NOT_CONNECTED_PENDING_INSTALL);
        Set<AppOfferImpl> added = Collections.emptySet();
        Set<AppOfferImpl> removed = Collections.emptySet();
        Set<AppOfferImpl> changed = new HashSet<AppOfferImpl>(1);
        changed.add(offer);

        // The event is only returned; the caller must pass it to fireAppOffersModelEvent to notify
        // listeners.
        return new AppOffersModelEvent(this, added, removed, changed);
    }

    /**
     * Fires AppOffersModelEvent to all registered listeners. Should be called on main thread.
     * 
     * @param event Instance of AppOffersModelEvent to be fired.
     */
    public void fireAppOffersModelEvent(AppOffersModelEvent event) {
        Utils.ensureMainThread();

        if (event == null) {
            return; // there are no changes
        }
        if (listeners.isEmpty()) {
            return;
        }
        // Iterating a copy lets a listener add or remove listeners inside onAppOffersChange
        // without a ConcurrentModificationException; such changes take effect from the next event.
        List<AppOffersModelListener> tmpList = new ArrayList<AppOffersModelListener>(listeners); // copy is necessary
        for (AppOffersModelListener listener : tmpList) {
            listener.onAppOffersChange(event);
        }
    }

    @Override
    public void addAppOffersModelListener(AppOffersModelListener listener) {
        Utils.ensureMainThread();
        // Null listeners are rejected up front, so dispatch never calls through a null reference.
        Preconditions.checkNotNull(listener, "listener must not be null");
        listeners.add(listener);
    }

    @Override
    public void removeAppOffersModelListener(AppOffersModelListener listener) {
        Utils.ensureMainThread();
        Preconditions.checkNotNull(listener, "listener must not be null");
        // ArrayList.remove drops only the first equal occurrence; a listener that was never added
        // is ignored.
        listeners.remove(listener);
    }
    
    @Override
    public GameWallConfiguration getGameWallConfiguration() {
        return gameWallConfiguration;
    }
    
    /**
     * Both video getters read through the current GameWallConfiguration, so their results change
     * after each updateConfiguration.
     */
    @Override
    public VideoPrequalType getVideoPrequalificationType() {
        return gameWallConfiguration.getVideoPrequalGlobalConfig().getVideoPrequalType();
    }

    @Override
    public VideoButtonPosition getVideoButtonPosition() {
        return gameWallConfiguration.getVideoPrequalGlobalConfig().getVideoButtonPosition();
    }
    
    @Override
    public VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        return gameWallConfiguration.getVideoPrequalGlobalConfig();
    }
    
    @Override
    public Map<LayoutType, List<UnitType>> getLayoutUnitTypeMap() {
        return gameWallConfiguration.getLayoutMap();
    }

    /**
     * Checks AppOffers from offersById map using {@link AppOfferImpl#isValid(long)} method and
     * removes invalid AppOffers from map.
     */
    private void removeExpiredOffers() {
        if (offersById != null && !offersById.isEmpty()) {
            // Uses the same clock-plus-offset rule as updateConfiguration: with a clock of
            // 2,000,000 ms and an offset of -10,000 ms, offers are judged as of 1,990,000 ms.
            final long now = System.currentTimeMillis() + this.tsOffset;
            for (Iterator<Map.Entry<String, AppOfferImpl>> it = offersById.entrySet().iterator(); it.hasNext();) {
                AppOfferImpl offer = it.next().getValue();
                if (!offer.isValid(now)) {
                    // Removal goes through the entry-set iterator so the traversal stays valid;
                    // offers dropped here produce no event.
                    it.remove();
                }
            }
        }
    }

    

}
