package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.common.NonObfuscatable;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

/**
 * Change of the app offers model: offers added, removed and changed.
 */
public class AppOffersModelEvent extends EventObject implements NonObfuscatable {
    private static final long serialVersionUID = 1L;

    private final Set<AppOffer> added;
    private final Set<AppOffer> removed;
    private final Set<AppOffer> changed;

    /**
     * Creates event.
     * @param source model that changed
     * @param added added app offers
     * @param removed removed app offers
     * @param changed changed app offers
     */
    public AppOffersModelEvent(Object source, Set<? extends AppOffer> added, Set<? extends AppOffer> removed,
            Set<? extends AppOffer> changed) {
        super(source);
        this.added = Collections.unmodifiableSet(added);
        this.removed = Collections.unmodifiableSet(removed);
        this.changed = Collections.unmodifiableSet(changed);
    }

    public Set<AppOffer> getAdded() {
        return added;
    }

    public Set<AppOffer> getRemoved() {
        return removed;
    }

    public Set<AppOffer> getChanged() {
        return changed;
    }
}
