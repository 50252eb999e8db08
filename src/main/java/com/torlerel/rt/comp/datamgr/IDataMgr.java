package com.torlerel.rt.comp.datamgr;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;

import java.util.List;

/**
 * Interface to DataMgr Component.
 */
public interface IDataMgr {
    /**
     * Same string as the component tag. It is the service name trigger accepts, as in
     * DataMgr/SetSignals/REQ, and the service of the DataMgr/Signal/Changed_IND events.
     */
    String SHORT_NAME = "DataMgr";

    /**
     * Set signal value
     * @param name Signal name
     * @param value Signal value
     * @param note Note
     */
    void setSignal(String name, IFvData value, String note);
    /**
     * Set signal values.
     * @param signals List of signal name (key) and signal value (value)
     * @param note Note
     */
    void setSignals(FvDataList signals, String note);
    /**
     * Set signal value (cyclic signal)
     * @param name Signal name
     * @param value Signal value
     * @param cycletime Cycle time (in ms)
     * @param note Note
     */
    void setCyclicSignal(String name, IFvData value, int cycletime, String note);
    /**
     * Set signal to INVALID (value is REUSED)
     * @param name Signal name
     * @param note Note
     */
    void setSignalStatusInvalid(String name, String note);
    /**
     * Set signal to NOT_AVAILABLE (value is REUSED)
     * @param name Signal Name
     * @param note Note
     */
    void setSignalStatusNotAvailable(String name, String note);
    /**
     * Set signal to TIMEOUT (value is REUSED)
     * @param name Signal name
     * @param note Note
     */
    void setSignalStatusTimeout(String name, String note);
    /**
     * Query signal value
     * @param name Signal name
     * @return Signal object
     */
    Signal getSignal(String name);
    /**
     * Query signal values
     * @param names List of signal names
     * @return List of signal objects
     */
    List<Signal> getSignals(List<String> names);
    /**
     * Add subscription to a signal
     * @param name Signal name
     * @param subscription Subscription object
     */
    void addSubscription(String name, Subscription subscription);
    /**
     * Remove subscription to a signal
     * @param name Signal name
     * @param subscription Subscription object
     */
    void removeSubscription(String name, Subscription subscription);
    /**
     * Enable change notification for a signal; in addition to any added Subscription
     * objects, a DataMgr/Signal/Changed_IND event carrying the signal name is sent via
     * ETF messaging system.
     * @param name Signal name
     */
    void enableChangedNotification(String name);

    /**
     * Disable change notification for a signal.
     * @param name Signal name
     */
    void disableChangedNotification(String name);

    /**
     * Enable signal persistency; a signal persister must be installed for enabling signal
     * persistency.
     * @param name Signal name
     */
    void enablePersistency(String name);

    /**
     * Disable signal persistency; a signal persister must be installed for disabling signal
     * persistency.
     * @param name Signal name
     */
    void disablePersistency(String name);
}
