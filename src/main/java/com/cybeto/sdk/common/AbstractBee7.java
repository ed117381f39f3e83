/*
 * Holds the setup a Bee7 entry point needs (context, API key, advertising ID and opt-out, test
 * vendor ID, platform, proxy flag) together with server settings of type T and a lifecycle State
 * that subclasses move through setState. The setters for context, API key and advertising data
 * call ensureNotStarted, so they must run before start(), which checks context and API key and
 * then sets the started flag. fetchAdvertisingId asks the TW provider for advertising info and
 * stores it through those same guarded setters before passing the outcome to the caller's
 * feedback. Subclasses call updateEnabled after reading the server's enabled flag, then
 * notifyEnableChange to tell the registered listener.
 */
package com.cybeto.sdk.common;

import android.content.Context;

import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Abstract base to implement {@link Bee7}
 * interface. This is an internal class to be used by other interfaces.
 */
public abstract class AbstractBee7<T extends RewardMode, TW extends AdvertisingIdProvider> implements Bee7 {

    /**
     * Uses the runtime class name, so log lines carry the concrete subclass rather than this base
     * class.
     */
    protected final String tag = getClass().getName();
    private Context context;
    private String apiKey;
    private String advertisingId;
    private boolean advertisingOptOut = false;
    private boolean enabled;
    private OnEnableChangeListener enableChangeListener;
    /**
     * Set by start() and read by ensureNotStarted; no method in this class clears it.
     */
    private boolean started;
    private String testVendorId;
    /**
     * Null until a subclass calls setSettings; isTimeToRefresh treats null as needing a refresh.
     */
    private T settings;
    /**
     * Starts from Utils.getPlatform() and is replaced only by setAmazonPlatform.
     */
    private String platform = Utils.getPlatform();
    private boolean proxyEnabled = false;
    /**
     * Never assigned in this class; a subclass must set it before fetchAdvertisingId, which calls
     * it without a null check.
     */
    protected TW advertisingIdProvider;

    public enum State {
        NONE,
        INIT,
        INIT_FAILED,
        START,
        START_FAILED,
        START_PENDING,
        STARTED
    }

    /**
     * Only the constructor and setState write this; no method here reads it to decide anything.
     */
    private State state;

    /**
     * Create instance.
     */
    public AbstractBee7() {
        state = State.NONE;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void start(TaskFeedback<Boolean> feedback) throws IllegalArgumentException {
        Logger.debug(tag, "start()");
        // Per the interface contract, a missing context or API key ends start() with
        // IllegalArgumentException before started is set, so the guarded setters stay usable.
        Preconditions.checkNotNull(context, "context must not be null");
        Preconditions.checkNotNull(apiKey, "apiKey must not be empty");

        // From here on, every setter that calls ensureNotStarted fails its state check.
        started = true;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // The base versions of stop, resume and pause only check the thread through
        // Utils.ensureMainThread and log.
        Utils.ensureMainThread();
        Logger.debug(tag, "stop()");
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void resume() {
        Utils.ensureMainThread();
        Logger.debug(tag, "resume()");
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void pause() {
        Utils.ensureMainThread();
        Logger.debug(tag, "pause()");
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void setOnEnableChangeListener(OnEnableChangeListener l) {
        this.enableChangeListener = l;
    }

    /**
     * To be called after enabled flag is retrieved to update it.
     * @param newEnabled new enabled flag value
     * @return true when enabled flag changed or false otherwise
     */
    protected boolean updateEnabled(boolean newEnabled) {
        // Reports a change only when the value differs: with enabled false, updateEnabled(true)
        // returns true; a second updateEnabled(true) returns false. The listener is not called
        // here, so the caller pairs a true result with notifyEnableChange.
        boolean changed = false;
        if (this.enabled != newEnabled) {
            this.enabled = newEnabled;
            changed = true;
        }

        return changed;
    }

    /**
     * Notifies change listener of enable state change.
     */
    protected void notifyEnableChange() {
        // The listener is optional; it receives the flag as stored now, read through isEnabled().
        if (enableChangeListener != null) {
            enableChangeListener.onEnableChange(isEnabled());
        }
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    protected boolean isTimeToRefresh() {
        if (getSettings() == null) {
            return true;
        } else {
            // Example: interval 300 s with a test vendor ID is capped to 60, so with fetch
            // timestamp 1,000,000 ms a refresh is due from 1,060,000 ms; without a test vendor ID
            // it is due from 1,300,000 ms.
            int interval = getSettings().getRefreshIntervalSeconds();
            if (hasTestVendorId() && interval > 60) {
                interval = 60; // force 1 minute interval for test vendor ID
            }
            // The 1000L literal makes the multiplication long, so large second counts do not
            // overflow int arithmetic.
            return (System.currentTimeMillis() >= getSettings().getFetchTimestamp() + (interval * 1000L));
        }
    }

    protected void ensureNotStarted() {
        Preconditions.checkState(!started, "Must not be started");
    }

    /**
     * Gets context initialized with {@link #setContext(Context)}.
     * When context is not initialized it will return null.
     * @return context
     */
    public Context getContext() {
        return context;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void setContext(Context context) {
        // Context, API key and advertising data are fixed once start() has run; each of their
        // setters repeats this check.
        ensureNotStarted();
        this.context = context;
    }

    /**
     * Gets API key provided using {@link #setApiKey(String)} after initialization.
     * @return API key
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Set API key for this Bee7 instance to communicate with server.
     * @param apiKey API key
     */
    @Override
    public void setApiKey(String apiKey) {
        ensureNotStarted();
        this.apiKey = apiKey;
    }

    /**
     * Return advertising ID fetched through {@link #fetchAdvertisingId(boolean, TaskFeedback)}.
     * @return advertising ID.
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Sets advertising Id manually.
     * @param advertisingId Advertising identifier
     */
    public void setAdvertisingId(String advertisingId) {
        // fetchAdvertisingId stores its result through this setter, so a fetch must finish before
        // start() or its result hits the started check.
        ensureNotStarted();
        this.advertisingId = advertisingId;
    }

    /**
     * Retrieve Advertising opt out selection that user made.
     * @return true when limit ad tracking is enabled or false otherwise
     */
    public boolean getAdvertisingOptOut() {
        return advertisingOptOut;
    }

    /**
     * Sets advertising opt out manually.
     * @param limitAdTrackingEnabled true to enable limit ad tracking and false to disable it
     */
    public void setAdvertisingOptOut(boolean limitAdTrackingEnabled) {
        ensureNotStarted();
        this.advertisingOptOut = limitAdTrackingEnabled;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    protected boolean hasTestVendorId() {
        return Utils.hasText(testVendorId);
    }

    protected String getTestVendorId() {
        return testVendorId;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void setTestVendorId(String testVendorId) {
        // Not guarded by ensureNotStarted; it can change at any time. The DEBUG level is global
        // and is not lowered again when the ID is cleared.
        this.testVendorId = testVendorId;

        if (hasTestVendorId()) {
            Logger.setLevel(Logger.Level.DEBUG);
        }
    }

    protected T getSettings() {
        return settings;
    }

    protected void setSettings(T settings) {
        this.settings = settings;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void setAmazonPlatform() {
        // Not guarded by ensureNotStarted, so it can change after start().
        this.platform = "ANDROID-AMAZON";
    }

    public String getPlatform() {
        return this.platform;
    }

    public boolean isProxyEnabled() {
        return this.proxyEnabled;
    }

    public void setProxyEnabled(boolean enabled) {
        this.proxyEnabled = enabled;
    }

    protected void fetchAdvertisingId(boolean forbidReflectiveCalls, final TaskFeedback<Boolean> feedback) {
        // forbidReflectiveCalls is handed to the provider as is; this method only adapts the
        // provider's Info-typed callbacks to the caller's Boolean feedback.
        advertisingIdProvider.fetch(forbidReflectiveCalls, new TaskFeedback<AdvertisingIdClient.Info>() {

            @Override
            public void onStart() {
                if (feedback != null) {
                    feedback.onStart();
                }
            }

            // Results are handled in onFinish, which receives the same Info, so nothing is done
            // here.
            @Override
            public void onResults(final AdvertisingIdClient.Info results) {
                // not used
            }

            @Override
            public void onCancel() {
                Logger.warn(tag, "No advertising ID");

                if (feedback != null) {
                    feedback.onCancel();
                }
            }

            @Override
            public void onError(Exception exc) {
                Logger.warn(tag, exc, "No advertising ID");

                if (feedback != null) {
                    feedback.onError(exc);
                }
            }

            @Override
            public void onFinish(final AdvertisingIdClient.Info results) {
                // Success path: ID and opt-out are stored before the caller hears true.
                if (results != null) {
                    setAdvertisingId(results.getId());
                    setAdvertisingOptOut(results.isLimitAdTrackingEnabled());

                    if (feedback != null) {
                        feedback.onFinish(true);
                    }
                } else {
                    // With no info, the caller gets false and the previously stored ID and opt-out
                    // are left unchanged.
                    if (feedback != null) {
                        feedback.onFinish(false);
                    }
                    Logger.warn(tag, "No advertising info");
                }
            }
        });
    }

}
