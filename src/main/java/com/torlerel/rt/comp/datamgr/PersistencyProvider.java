package com.torlerel.rt.comp.datamgr;

import java.util.Collection;

/**
 * Interface to be implemented for obtaining signal persistency. For this purpose the signal has
 * to be persisted during any PersistencyProvider.persistSignal call. In addition, this object
 * must be capable of returning these signals again, when
 * PersistencyProvider.queryStoredSignals is called.
 */
public interface PersistencyProvider {
    /**
     * Perform signal persistency within this method call.
     * @param signal Signal object to be persisted.
     */
    void persistSignal(Signal signal);

    /**
     * Delete persistent signal.
     * @param name Signal name
     */
    void deleteSignal(String name);

    /**
     * Called back from the DataMgr, in order to return all signals which have been persisted.
     * @return Collection of persisted signals.
     */
    Collection<Signal> queryStoredSignals();

    /**
     * Called by DataMgr during onShutdown. Can be used for allowing the PersistencyProvider
     * to finally perform any remaining persistency work.
     */
    void onShutdown();
}
