/*
 * Builds an EventPayload for each public report method through record, filling device, app and ID
 * fields from the worker, then queues it under the reporter's lock. Sending runs through sendTask
 * on the worker's handler. record posts it at once when the queue reaches the batch size, or
 * delayed otherwise. flush takes the queue under the lock, keeps the events of active groups and
 * calls the Sender outside the lock. configure and setBatchSettings come from
 * AdvertisingIdProvider.applySettings, and until the first configure, record only queues and never
 * schedules a send.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.cybeto.sdk.common.EventCategory.EventKind;
import com.cybeto.sdk.common.RewardMode.SdkSource;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Records one event per call and sends them to the backend in batches. Until the first
 * configuration arrives events are kept; after it, events of groups the configuration turned off
 * are dropped.
 */
public class EventReporter {

    /**
     * Sends a batch of events to the backend.
     */
    public interface Sender {
        /**
         * Called on the worker thread with events already timestamped. From flush, source is
         * always PUBLISHER and retry is always false. A thrown IOException is logged by flush, and
         * the batch is not kept.
         */
        void sendEvents(List<EventPayload> events, String advertisingId, String source, boolean retry) throws IOException;
    }

    /**
     * Name of the preferences file that holds the last seen version for each package name.
     */
    private static final String VERSION_PREFS = "sdkAppVersion";
    private static final String tag = EventReporter.class.getName();

    private final AdvertisingIdProvider worker;
    private final Sender sender;
    /**
     * Empty until configure adds groups. applySettings never adds GMS or ADVERTISER_SESSION.
     */
    private final Set<SdkSource> activeGroups = EnumSet.noneOf(SdkSource.class);
    /**
     * Guarded by this reporter's lock. record fills it and flush empties it.
     */
    private final List<EventPayload> queue = new ArrayList<EventPayload>();
    /**
     * Set by the first configure call, whether that call enables or disables its group, and never
     * reset.
     */
    private boolean configured;
    /**
     * True while sendTask is posted, which stops record from posting a second delayed send. flush
     * resets it.
     */
    private boolean sendScheduled;
    private RewardMode.BatchSettings batchSettings;

    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    /**
     * @param worker worker whose handler sends and whose context and IDs fill the events
     * @param sender where batches go; without one nothing is sent
     */
    public EventReporter(AdvertisingIdProvider worker, Sender sender) {
        this.worker = worker;
        this.sender = sender;
    }

    /**
     * Turns one event group on or off.
     */
    public synchronized void configure(RewardMode.EventGroupSettings settings) {
        configured = true;
        if (settings.isEnabled()) {
            activeGroups.add(settings.getGroup());
        } else {
            activeGroups.remove(settings.getGroup());
        }
    }

    public synchronized void setBatchSettings(RewardMode.BatchSettings batchSettings) {
        this.batchSettings = batchSettings;
    }

    /**
     * Sends every kept event of an active group now; the others are dropped.
     */
    public void flush() {
        List<EventPayload> batch = new ArrayList<EventPayload>();
        synchronized (this) {
            // Reset first, so a record call after this flush schedules a new send.
            sendScheduled = false;
            // Before any configuration nothing is sent, and the queue is kept intact.
            if (!configured) {
                return;
            }
            for (EventPayload event : queue) {
                // group was stored through the enum's toString, which is its name, so valueOf maps
                // it back.
                if (activeGroups.contains(SdkSource.valueOf(event.getGroup()))) {
                    // The timestamp is the send time, while clientTime keeps the time the event
                    // was recorded.
                    event.setTimestamp(System.currentTimeMillis());
                    batch.add(event);
                }
            }
            // The whole queue is cleared, so events of inactive groups are dropped here for good.
            queue.clear();
        }
        // With no sender, the batch has still been taken from the queue, so those events are gone.
        if (batch.isEmpty() || sender == null) {
            return;
        }
        try {
            // Sent outside the lock, so record calls on other threads don't wait on network I/O. A
            // failed send is logged, and the batch is not requeued.
            sender.sendEvents(batch, worker.getAdvertisingId(), EventCategory.EventSource.PUBLISHER.toString(), false);
        } catch (Exception e) {
            Logger.error(tag, e, "Failed to send {0} events", batch.size());
        }
    }

    /**
     * Reports the host app's new version when it differs from the one seen at the previous start.
     *
     * @param packageName host app package
     */
    public void checkForUpdate(String packageName) {
        Context context = worker.getContext();
        String version;
        try {
            // String.valueOf turns a null versionName into the text null, so it is still compared
            // and stored.
            version = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionName);
        } catch (Exception e) {
            Logger.debug(tag, "Failed to get app version of {0}", packageName);
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(VERSION_PREFS, Context.MODE_PRIVATE);
        String previous = prefs.getString(packageName, null);
        // No event is recorded on the first start, when nothing is stored yet. For example, a
        // stored 1.2 and a current 1.3 give extra 1.2->1.3.
        if (previous != null && !previous.equals(version)) {
            record(SdkSource.REPORTING, EventKind.APP_UPDATED, packageName, "", 0, "", "", previous + "->" + version, "", 0, 0, "", -1, -1, -1, -1);
        }
        // The version is stored on every start. commit writes synchronously, and its result is
        // ignored.
        prefs.edit().putString(packageName, version).commit();
    }

    public void appOfferStartFailed(String appId, String servingId, long campaignId, String reason, int errorCode, String message, String clickUrl) {
        // The error code travels as text in extra.
        record(SdkSource.EVENTS, EventKind.APP_OFFER_START_FAILED, appId, servingId, campaignId, reason, message, String.valueOf(errorCode), clickUrl, 0, 0, "", -1, -1, -1, -1);
    }

    public void rewardingClick(String appId, int row, long elapsedTime, String servingId, long campaignId) {
        // row goes into position, while cycle, layout and unit stay -1.
        record(SdkSource.EVENTS, EventKind.REWARDING_CLICK, appId, servingId, campaignId, "", "", "", "", elapsedTime, 0, "", row, -1, -1, -1);
    }

    public void appOfferComplete(String appId, String servingId, long campaignId) {
        record(SdkSource.EVENTS, EventKind.APP_OFFER_COMPLETE, appId, servingId, campaignId, "");
    }

    public void rewardClaimed(Reward reward, boolean hidden) {
        // hidden becomes the reason text, and the reward's points go into extra.
        record(SdkSource.REPORTING, EventKind.REWARD_CLAIMED, reward.getAppId(), "", reward.getCampaignId(), hidden ? "hidden" : "", "",
                String.valueOf(reward.getBee7Points()), "", 0, 0, "", -1, -1, -1, -1);
    }

    public void claimFailed(Reward reward, String message) {
        // A null reward gives an empty app ID, campaign 0 and an empty extra, so a failure with no
        // known reward is still reported.
        record(SdkSource.REPORTING, EventKind.CLAIM_FAILED, reward == null ? "" : reward.getAppId(), "", reward == null ? 0 : reward.getCampaignId(),
                "", message, reward == null ? "" : String.valueOf(reward.getBee7Points()), "", 0, 0, "", -1, -1, -1, -1);
    }

    public void advertiserInstalled(String extra) {
        record(SdkSource.REPORTING, EventKind.ADVERTISER_INSTALLED, "", "", 0, extra);
    }

    public void advertiserRemoved(String extra) {
        record(SdkSource.REPORTING, EventKind.ADVERTISER_REMOVED, "", "", 0, extra);
    }

    public void appOfferStart(String appId, long elapsedTime, long sessionElapsedTime, String servingId, long campaignId, String extra) {
        record(SdkSource.EVENTS, EventKind.APP_OFFER_START, appId, servingId, campaignId, "", "", extra, "", elapsedTime, sessionElapsedTime, "", -1, -1, -1, -1);
    }

    public void appOfferImpression(String appId, int position, int cycle, long elapsedTime, String servingId, long campaignId,
                                   String innerType, int layout, int unit) {
        record(SdkSource.EVENTS, EventKind.APP_OFFER_IMPRESSION, appId, servingId, campaignId, "", "", "", "", elapsedTime, 0, innerType, position, cycle, layout, unit);
    }

    public void sessionStart() {
        record(SdkSource.SESSIONS, EventKind.SESSION_START, "", "", 0, "");
    }

    public void sessionStop() {
        record(SdkSource.SESSIONS, EventKind.SESSION_STOP, "", "", 0, "");
    }

    public void sessionPause() {
        record(SdkSource.SESSIONS, EventKind.SESSION_PAUSE, "", "", 0, "");
    }

    public void sessionResume() {
        record(SdkSource.SESSIONS, EventKind.SESSION_RESUME, "", "", 0, "");
    }

    public void installStarted(String appId) {
        record(SdkSource.TRACKING, EventKind.INSTALL_STARTED, appId, "", 0, "");
    }

    public void installFinished(String appId) {
        record(SdkSource.TRACKING, EventKind.INSTALL_FINISHED, appId, "", 0, "");
    }

    public void appSession(long sessionStart, long sessionEnd) {
        // The duration is end minus start, so 1000 and 61000 give 60000.
        record(SdkSource.SESSIONS, EventKind.APP_SESSION, "", "", 0, "", "", "", "", sessionEnd - sessionStart, 0, "", -1, -1, -1, -1);
    }

    public void timedEvent(String eventId, long duration, long sessionDuration) {
        // eventId goes in extra, and the two durations go in the elapsed fields.
        record(SdkSource.SESSIONS, EventKind.TIMED_EVENT, "", "", 0, "", "", eventId, "", duration, sessionDuration, "", -1, -1, -1, -1);
    }

    public void appOfferRedirect(String appId, String reason, String servingId, long campaignId) {
        record(SdkSource.EVENTS, EventKind.APP_OFFER_REDIRECT, appId, servingId, campaignId, reason, "", "", "", 0, 0, "", -1, -1, -1, -1);
    }

    public void appOfferPending(String appId, boolean pending, String servingId, long campaignId) {
        // The flag is reported in extra as the text true or false.
        record(SdkSource.EVENTS, EventKind.APP_OFFER_PENDING, appId, servingId, campaignId, String.valueOf(pending));
    }

    public void appOfferCancel(String appId, String servingId, long campaignId) {
        record(SdkSource.EVENTS, EventKind.APP_OFFER_CANCEL, appId, servingId, campaignId, "");
    }

    public void appOfferRemove(String appId, String servingId, long campaignId) {
        record(SdkSource.EVENTS, EventKind.APP_OFFER_REMOVE, appId, servingId, campaignId, "");
    }

    private void record(SdkSource group, EventKind kind, String appId, String servingId, long campaignId, String extra) {
        // Short form: empty reason, message and clickUrl, zero times, and -1 for position, cycle,
        // layout and unit.
        record(group, kind, appId, servingId, campaignId, "", "", extra, "", 0, 0, "", -1, -1, -1, -1);
    }

    private void record(SdkSource group, EventKind kind, String advertiserId, String servingId, long campaignId,
                        String reason, String message, String extra, String clickUrl, long elapsedTime,
                        long sessionElapsedTime, String innerType, int position, int cycle, int layout, int unit) {
        // The payload is built before the lock is taken, so the package lookups run unlocked and
        // only the queueing is locked.
        Context context = worker.getContext();
        String appVersion = "";
        try {
            // On failure appVersion stays empty, and the event is still recorded.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.debug(tag, "Failed to get app version");
        }
        // Platform comes from clientConfig when it is set, else from Utils.getPlatform(). The host
        // package fills both publisherAppId and appId.
        EventPayload event = new EventPayload(Utils.isBroadbandNetwork(context) ? 2 : 1, Utils.isRooted(),
                System.currentTimeMillis(), group.toString(), kind.toString(), worker.clientConfig.optString("platform", Utils.getPlatform()),
                worker.getAdvertisingId(), context.getPackageName(), advertiserId, servingId, reason, message,
                context.getPackageName(), appVersion, Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, extra,
                clickUrl, elapsedTime, sessionElapsedTime, innerType, "", campaignId, position, cycle, layout, unit);

        synchronized (this) {
            // After configuration, events of inactive groups are dropped at once. Before it, every
            // event is kept and filtered at flush.
            if (configured && !activeGroups.contains(group)) {
                return;
            }
            queue.add(event);
            // While unconfigured the event is only queued, because flush would send nothing yet.
            if (!configured) {
                return;
            }
            // Without batch settings, each event triggers an immediate send. For example, with
            // size 5 and delay 10000 ms, the first event posts a send 10 s out and events 2 to 4
            // add nothing. The fifth cancels the delayed send and posts one now.
            int size = batchSettings == null ? 1 : batchSettings.getSize();
            long delay = batchSettings == null ? 0 : batchSettings.getDelayMillis();
            // A full batch goes now, even when a delayed send is already waiting.
            if (queue.size() >= size) {
                worker.handler.removeCallbacks(sendTask);
                worker.handler.post(sendTask);
            } else if (!sendScheduled) {
                worker.handler.postDelayed(sendTask, delay);
            }
            // Set in both branches, so later events below the size don't post another delayed
            // send.
            sendScheduled = true;
        }
    }
}
