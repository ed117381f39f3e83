/*
 * Subclass of ClaimRewardException for a claim whose advertiser app is absent, so callers can
 * catch it apart from other claim failures.
 */
package com.cybeto.sdk.common;

/**
 * Thrown when the advertiser app of a reward is not installed.
 */
public class ClaimRewardNotInstalledException extends ClaimRewardException {

    private static final long serialVersionUID = 1L;

    /**
     * Create new instance.
     * @param message detail message
     * @param reward reward that failed to be claimed
     */
    public ClaimRewardNotInstalledException(String message, Reward reward) {
        super(message, reward);
    }
}
