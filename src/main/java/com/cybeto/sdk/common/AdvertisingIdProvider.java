/*
 * Runs the SDK's background work on one handler thread and gathers the state it needs: context,
 * API key, advertising ID and the shared clientConfig JSON. Call initWorker first, then
 * addComponent for each part, then start, which builds the EventReporter from the last Sender
 * among the components. fetchSettings runs loadConfig on the worker, which calls the subclass's
 * requestConfig and createConfig. A fetched configuration goes to onSettingsFetched, which posts
 * the reporter's group and batch setup and then a flush. The reporter posts its sends to the same
 * handler and reads clientConfig and the advertising ID from here, and stop ends the thread and
 * closes the components.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Worker base: runs tasks on its own handler thread, keeps the advertising ID and client settings,
 * syncs the configuration with the backend and owns the event reporter. Results go back to the
 * main thread.
 */
public abstract class AdvertisingIdProvider {

    /**
     * Result code of a failed advertising ID request when the ID service did not answer.
     */
    public static final int GMS_UNAVAILABLE = 1;

    /**
     * Result code of a failed advertising ID request for any other error.
     */
    public static final int GMS_ERROR = 2;

    /**
     * Uses the runtime class, so log lines carry the concrete subclass's name rather than this
     * base class's.
     */
    protected final String logTag = getClass().getName();
    /**
     * Set by initWorker. Every task here and EventReporter's send task are posted to it, so they
     * run one at a time, in posting order, on one thread.
     */
    protected Handler handler;
    /**
     * Null until start() runs. applySettings and onConfigurationAvailable use it on the worker
     * thread, so start must come before them.
     */
    protected EventReporter reporter;

    /**
     * Client settings sent with each request: platform, test vendor ID, proxy use and whether the
     * last app offer start failed.
     */
    protected final JSONObject clientConfig = new JSONObject();

    /**
     * Kept in insertion order. start picks the last Sender in it, and stop closes every
     * AutoCloseable in it and then empties it.
     */
    private final List<Object> components = new ArrayList<Object>();
    private HandlerThread handlerThread;
    private Context context;
    private String apiKey;
    private String advertisingId;
    private boolean advertisingOptOut;

    /**
     * Creates the handler thread tasks run on.
     *
     * @param name thread name
     */
    protected void initWorker(String name) {
        handlerThread = new HandlerThread(name);
        // The thread is started first because getLooper returns null for a thread that was never
        // started.
        handlerThread.start();
        // Every posting method needs this handler, so initWorker has to run before fetch,
        // fetchSettings, applySettings or onConfigurationAvailable.
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Adds a part that the worker uses; {@link #stop()} closes those that can be closed, and the
     * one that sends events feeds the reporter.
     *
     * @param component part to keep
     */
    protected void addComponent(Object component) {
        components.add(component);
    }

    /**
     * Starts the reporter with the event sender among the components.
     */
    public void start() {
        EventReporter.Sender sender = null;
        // When several components implement Sender, the loop keeps overwriting, so the last one
        // added wins. With none, sender stays null and the reporter drops its events at each flush
        // without sending them.
        for (Object component : components) {
            if (component instanceof EventReporter.Sender) {
                sender = (EventReporter.Sender) component;
            }
        }
        // A new reporter starts unconfigured, so it keeps every event until applySettings reaches
        // it.
        reporter = new EventReporter(this, sender);
    }

    /**
     * Stops the handler thread and closes the components.
     */
    public void stop() {
        // Skips the thread when initWorker never ran, but the components are still closed.
        if (handlerThread != null) {
            // Drops every pending task first, including a delayed batch send, so those queued
            // events are not sent. quitSafely then lets the task that is already running finish.
            handler.removeCallbacksAndMessages(null);
            handlerThread.quitSafely();
        }
        for (Object component : components) {
            if (component instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) component).close();
                } catch (Exception e) {
                    // A failed close is only logged at debug level, and the loop goes on to the
                    // remaining components.
                    Logger.debug(logTag, "Failed to close {0}", component);
                }
            }
        }
        // Because the list is cleared, a second stop closes nothing again, and a start after stop
        // finds no sender.
        components.clear();
    }

    /**
     * Asks the advertising ID service off the main thread and answers on the main thread. A
     * failure is reported with {@link #sendGmsFailedEvent(int)}.
     *
     * @param forbidReflectiveCalls the client is linked directly, so it is never looked up by
     *                              reflection and the flag changes nothing
     * @param feedback gets the ID info or the error
     */
    public void fetch(boolean forbidReflectiveCalls, TaskFeedback<AdvertisingIdClient.Info> feedback) {
        final HandlerTaskFeedbackWrapper<AdvertisingIdClient.Info> wrapper =
                new HandlerTaskFeedbackWrapper<AdvertisingIdClient.Info>(feedback);
        // onStart goes out at once on the calling thread, before the lookup is even queued.
        wrapper.onStart();

        handler.post(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info info;
                try {
                    // This lookup blocks, which is why it runs on the worker thread rather than
                    // the caller's.
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (Exception e) {
                    Logger.warn(logTag, e, "Advertising ID not available");
                    // An IOException maps to GMS_UNAVAILABLE, and any other exception maps to
                    // GMS_ERROR. The failure event is sent before the caller hears of the error.
                    sendGmsFailedEvent(e instanceof java.io.IOException ? GMS_UNAVAILABLE : GMS_ERROR);
                    wrapper.onError(e);
                    return;
                }
                wrapper.onFinish(info);
            }
        });
    }

    /**
     * Loads the configuration on the worker thread and answers on the main thread: onFinish with
     * the configuration, onCancel when there is none, onError when the sync failed.
     *
     * @param current configuration in use, or null
     * @param feedback gets the result
     */
    @SuppressWarnings("unchecked")
    public <T extends RewardMode> void fetchSettings(final T current, TaskFeedback<T> feedback) {
        final HandlerTaskFeedbackWrapper<T> wrapper = new HandlerTaskFeedbackWrapper<T>(feedback);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Here onStart is issued from the worker thread when the task begins, not at the
                // moment of the call.
                wrapper.onStart();
                T config;
                try {
                    // The cast is unchecked under erasure, so nothing verifies the type here.
                    // createConfig must return an instance of the caller's T.
                    config = (T) loadConfig(current);
                } catch (Exception e) {
                    Logger.error(logTag, e, "Failed to fetch configuration");
                    wrapper.onError(e);
                    return;
                }
                // Null comes back only when the backend reported no change and current was itself
                // null, for example on a first sync with nothing restored.
                if (config == null) {
                    wrapper.onCancel();
                } else {
                    wrapper.onFinish(config);
                }
            }
        });
    }

    /**
     * Syncs the configuration with the backend. An unchanged answer keeps current.
     *
     * @param current configuration in use, or null
     * @return the configuration to use
     * @throws Exception on a failed request or an invalid configuration
     */
    protected RewardMode loadConfig(RewardMode current) throws Exception {
        JSONObject json = requestConfig(current);
        // A null answer means unchanged, so current is returned as is, keeping its old fetch
        // timestamp. It may itself be null.
        if (json == null) {
            Logger.debug(logTag, "Configuration unchanged");
            return current;
        }
        // The fetch time is taken after the request returns and is stored in the new
        // configuration.
        return createConfig(json, System.currentTimeMillis());
    }

    /**
     * Sets the reporter up from the configuration's event settings.
     *
     * @param config configuration in use
     */
    public void applySettings(final RewardMode config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only EVENTS, SESSIONS, REPORTING and TRACKING are configured. The first
                // configure also marks the reporter configured, after which events of any other
                // group are dropped.
                reporter.configure(config.getEventSettings());
                reporter.configure(config.getSessionSettings());
                reporter.configure(config.getReportingSettings());
                reporter.configure(config.getTrackingSettings());
                // Applied last. A record call that lands in between uses the previous batch
                // settings, or size 1 with no delay if there were none.
                reporter.setBatchSettings(config.getBatchSettings());
            }
        });
    }

    /**
     * Sends the events that waited for a configuration.
     */
    public void onConfigurationAvailable() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Sends the events kept while unconfigured. It runs on the worker thread, so the
                // send's I/O stays off the main thread.
                reporter.flush();
            }
        });
    }

    /**
     * Called with a newly fetched configuration.
     *
     * @param config fetched configuration
     */
    public void onSettingsFetched(RewardMode config) {
        applySettings(config);
        // Both calls post to the same handler, so the flush runs after the new groups are in place
        // and filters the kept events against them.
        onConfigurationAvailable();
    }

    /**
     * Marks whether the last app offer start failed; the flag goes with the next requests.
     *
     * @param failed true after a failed start
     */
    public void setAppOfferStartFailed(boolean failed) {
        // The flag stays in clientConfig until this is called again with false.
        putClientConfig("appOfferStartFailed", failed);
    }

    /**
     * @return the configuration saved by the last run with its fetch time, or null when none
     * @throws Exception when the stored configuration can't be read
     */
    protected abstract RewardMode restoreConfig() throws Exception;

    /**
     * Builds a configuration from the backend's JSON.
     */
    protected abstract RewardMode createConfig(JSONObject json, long updated) throws Exception;

    /**
     * Sends the sync request for the current configuration.
     *
     * @return the backend's configuration JSON, or null when it is unchanged
     */
    protected abstract JSONObject requestConfig(RewardMode config) throws Exception;

    /**
     * Reports that the advertising ID could not be had.
     *
     * @param resultCode {@link #GMS_UNAVAILABLE} or {@link #GMS_ERROR}
     */
    protected abstract void sendGmsFailedEvent(int resultCode);

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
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

    public void setAdvertisingOptOut(boolean advertisingOptOut) {
        this.advertisingOptOut = advertisingOptOut;
    }

    /**
     * @return true when the user limited ad tracking
     */
    public boolean isTrackingLimited() {
        return advertisingOptOut;
    }

    public void setTestVendorId(String testVendorId) {
        putClientConfig("testVendorId", testVendorId);
    }

    public void setPlatform(String platform) {
        putClientConfig("platform", platform);
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        putClientConfig("proxyEnabled", proxyEnabled);
    }

    /**
     * @return the backend's base URL
     */
    public String getEndpoints() {
        return Utils.getBackendUrl(context);
    }

    /**
     * @return the device facts sent with the configuration request
     */
    public JSONObject getDeviceInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        // Only the default locale's language code is sent, not the full locale.
        info.put("language", Locale.getDefault().getLanguage());
        info.put("rooted", Utils.isRooted());
        return new JSONObject(info);
    }

    private void putClientConfig(String key, Object value) {
        // Locked because the setters can be called from any thread while the worker reads
        // clientConfig. A put that throws is logged, and that setting is skipped.
        synchronized (clientConfig) {
            try {
                clientConfig.put(key, value);
            } catch (Exception e) {
                Logger.error(logTag, e, "Invalid client setting {0}", key);
            }
        }
    }
}
