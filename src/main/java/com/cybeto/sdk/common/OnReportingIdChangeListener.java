package com.cybeto.sdk.common;

/**
 * Listener notified when the reporting ID changes.
 */
public interface OnReportingIdChangeListener extends NonObfuscatable {

    /**
     * Called when reporting ID changed.
     * @param reportingId new reporting ID
     * @param reportingIdTs timestamp of the reporting ID
     */
    void onReportingIdChange(String reportingId, long reportingIdTs);
}
