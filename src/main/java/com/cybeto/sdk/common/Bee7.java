package com.cybeto.sdk.common;

import android.content.Context;

import com.cybeto.sdk.common.task.TaskFeedback;

/**
 * Interface for public instance of a Bee7 SDK library.
 */
public interface Bee7 extends NonObfuscatable {

    /**
     * Public SDK version.
     */
    public static final String LIB_VERSION = "2.1";

    /**
     * Pass the runtime context without which library can't be initialized.
     * @param context any context from application
     */
    void setContext(Context context);

    /**
     * Set API Key for SDK to communicate with server.
     * @param apiKey API key provided by bee7 for your application.
     */
    void setApiKey(String apiKey);

    /**
     * Start library.
     * @param startCallback traceable task provider to attach feedback to know when initialization is done
     * @throws IllegalArgumentException when context or apiKey is not set.
     */
    void start(TaskFeedback<Boolean> startCallback) throws IllegalArgumentException;

    /**
     * Stop service.
     */
    void stop();

    /**
     * Resume service.
     */
    void resume();

    /**
     * Pause service.
     */
    void pause();

    /**
     * listener for enable change state
     *
     * @param l - listener
     */
    void setOnEnableChangeListener(OnEnableChangeListener l);

    /**
     * Overall library enabled status. This is useful to lookup after server response.
     * @return true when enabled after last server fetch or false otherwise
     */
    boolean isEnabled();

    /**
     * Sets test vendor ID that is used in development only.
     * This changes some logging and internal functionality.
     * @param testVendorId vendor ID
     */
    void setTestVendorId(String testVendorId);

    /**
     * Enables to set Platform to "ANDROID-AMAZON" to tell SDK that this is separate platform from normal Android
     */
    void setAmazonPlatform();
}
