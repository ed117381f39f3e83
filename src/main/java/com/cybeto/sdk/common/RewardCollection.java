/*
 * Wraps the claimed rewards by reference, so later changes to the passed collection show through
 * getRewards.
 */
package com.cybeto.sdk.common;

import java.util.Collection;

/**
 * Holds the rewards claimed in one step.
 */
public class RewardCollection implements NonObfuscatable {

    private final Collection<Reward> rewards;

    /**
     * Create new instance.
     * @param rewards claimed rewards
     */
    public RewardCollection(Collection<Reward> rewards) {
        this.rewards = rewards;
    }

    /**
     * Gets claimed rewards.
     * @return rewards
     */
    public Collection<Reward> getRewards() {
        return rewards;
    }
}
