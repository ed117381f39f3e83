/*
 * Subclass of ClaimRewardException for a strategy the advertiser lacks, so callers can catch it
 * apart from other claim failures.
 */
package com.cybeto.sdk.common;

/**
 * Thrown when the advertiser does not support the claim strategy of a reward.
 */
public class ClaimRewardStrategyMismatchException extends ClaimRewardException {

    private static final long serialVersionUID = 1L;

    /**
     * Create new instance.
     * @param message detail message
     * @param reward reward that failed to be claimed
     */
    public ClaimRewardStrategyMismatchException(String message, Reward reward) {
        super(message, reward);
    }
}
