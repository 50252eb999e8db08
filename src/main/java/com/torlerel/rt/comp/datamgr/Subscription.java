/*
 * Callback given a signal's previous and new snapshot after each write.
 */
package com.torlerel.rt.comp.datamgr;

public interface Subscription {
    void onSignalSet(Signal oldSignal, Signal newSignal);
}
