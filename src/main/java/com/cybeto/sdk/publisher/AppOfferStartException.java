/*
 * Checked exception that carries optional failure details beside the message, in public final
 * fields set once by the constructor.
 */
package com.cybeto.sdk.publisher;

/**
 * Thrown when an app offer can't be started. Reason, error code and click URL are reported with
 * the failed start.
 */
public class AppOfferStartException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Reason of the failure, null when not given.
     */
    public final String reason;

    /**
     * Error code, e.g. HTTP status of the click, 0 when not given.
     */
    public final int errorCode;

    /**
     * Click URL that failed, null when not given.
     */
    public final String clickUrl;

    public AppOfferStartException(String message) {
        // The message-only form leaves reason and clickUrl null and errorCode 0, the values that
        // mean not given.
        this(null, 0, message, null);
    }

    public AppOfferStartException(String reason, int errorCode, String message, String clickUrl) {
        super(message);
        this.reason = reason;
        this.errorCode = errorCode;
        this.clickUrl = clickUrl;
    }
}
