/*
 * One map entry: the current signal plus a set of subscriptions, guarded by the item's own monitor
 * rather than the manager's lock.
 */
package com.torlerel.rt.comp.datamgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class SignalItem {
    private static final Signal DUMMY_SIGNAL =
            new Signal("dummy", 0L, SignalStatus.NOT_AVAILABLE, 0, null, null);
    private final Set<Subscription> subscriptions = new HashSet<>();
    /**
     * Shared placeholder named "dummy" until the first write replaces it.
     */
    Signal signal = DUMMY_SIGNAL;

    synchronized boolean addSubscription(Subscription subscription) {
        return subscriptions.add(subscription);
    }

    synchronized boolean removeSubscription(Subscription subscription) {
        return subscriptions.remove(subscription);
    }

    synchronized Collection<Subscription> getSubscriptions() {
        // Returns a copy so callbacks can run while subscriptions are added or removed.
        return new ArrayList<>(subscriptions);
    }
}
