/*
 * Checked exception for a failed claim that can carry the reward involved. The two ClaimReward
 * subclasses narrow the cause.
 */
package com.cybeto.sdk.common;

/**
 * Thrown when a reward can't be claimed.
 */
public class ClaimRewardException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * May be null. It is set once by the constructor.
     */
    private final Reward reward;

    /**
     * Create new instance.
     * @param message detail message
     */
    public ClaimRewardException(String message) {
        // Delegates with a null reward, so getReward returns null.
        this(message, null);
    }

    /**
     * Create new instance.
     * @param message detail message
     * @param reward reward that failed to be claimed, may be null
     */
    public ClaimRewardException(String message, Reward reward) {
        super(message);
        this.reward = reward;
    }

    /**
     * Gets reward that failed to be claimed.
     * @return reward or null when unknown
     */
    public Reward getReward() {
        return reward;
    }
}
