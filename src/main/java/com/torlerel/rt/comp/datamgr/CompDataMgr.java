/*
 * Keeps the latest Signal for each name in a map behind a fair read-write lock and tells per-name
 * subscriptions about every write. Each writer (the set methods, the status setters, and
 * DataMgr/SetSignals requests arriving through trigger) swaps in a new immutable Signal under the
 * write lock and records the item together with its previous signal. It then releases the lock and
 * calls each subscription with the old and new signal. Two built-in subscriptions either publish a
 * DataMgr/Signal/Changed_IND event or write through to an optional PersistencyProvider. That
 * provider has to be set before onLoad for stored signals to be restored.
 */
package com.torlerel.rt.comp.datamgr;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CompDataMgr extends Component implements IDataMgr {
    private static final String TAG = "DataMgr";
    /**
     * Keyed by the exact signal name string; an entry is created on the first write, subscription
     * or persistency request for a name, and entries are never removed here.
     */
    private final Map<String, SignalItem> mSignalMap = new HashMap<>();
    /**
     * Fair mode makes waiting threads take the lock roughly in arrival order, so a steady stream
     * of readers cannot starve writers.
     */
    private final ReadWriteLock mSignalMapLock = new ReentrantReadWriteLock(true);
    private final Subscription mChangeNotificationSubscription = new Subscription() {
        @Override
        public void onSignalSet(Signal oldSignal, Signal newSignal) {
            // The event fires when the status differs, or when both signals are VALID with unequal
            // values; for example VALID 5 to VALID 5 sends nothing, VALID 5 to TIMEOUT sends one,
            // and INVALID 5 to INVALID 6 sends nothing.
            if ((newSignal.getStatus() != oldSignal.getStatus())
                    || signalValueChanged(oldSignal, newSignal)) {
                // The event carries only the signal name, so receivers must call getSignal to read
                // the new value.
                FvDataList data = new FvDataList.Builder("Signal")
                        .insertString("Name", newSignal.getName())
                        .toFvList();
                sendPublicAppEventMessage(TAG, "Signal", "Changed_IND", data);
            }
        }

        private boolean signalValueChanged(Signal oldSignal, Signal newSignal) {
            return (oldSignal.getStatus() == SignalStatus.VALID
                    && newSignal.getStatus() == SignalStatus.VALID
                    && !(newSignal.getValue().equals(oldSignal.getValue())));
        }
    };
    /**
     * Shared by every persisted signal; it is attached in onLoad to restored signals and in
     * enablePersistency to others.
     */
    private final Subscription mPersistencySubscription = new Subscription() {
        @Override
        public void onSignalSet(Signal oldSignal, Signal newSignal) {
            // Uses the same change rule as the change notification, so an unchanged VALID value is
            // not written again.
            if (mPersistencyProvider != null && signalChanged(oldSignal, newSignal))
                mPersistencyProvider.persistSignal(newSignal);
        }

        private boolean signalChanged(Signal oldSignal, Signal newSignal) {
            return (oldSignal.getStatus() != newSignal.getStatus())
                    || (oldSignal.getStatus() == SignalStatus.VALID
                    && newSignal.getStatus() == SignalStatus.VALID
                    && !newSignal.getValue().equals(oldSignal.getValue()));
        }
    };
    private PersistencyProvider mPersistencyProvider;

    public CompDataMgr() {
        super(TAG);
    }

    /**
     * Must come before onLoad, which reads this field to restore stored signals; while it is null,
     * persistence calls are skipped.
     */
    public void setPersistencyProvider(PersistencyProvider persistencyProvider) {
        mPersistencyProvider = persistencyProvider;
    }

    public void onLoad() {
        AppEventSubscriber debugSubscriber = new AppEventSubscriber(TAG, "Debug", mCompId, 0L);
        // Registers for DataMgr/Debug events, which trigger handles as DumpSignals and SetSignals.
        Messaging.addSubscriber(1, debugSubscriber);
        if (mPersistencyProvider != null) {
            // Each restored signal keeps its stored status and value and gets the persistency
            // subscription, so later changes are written back without calling enablePersistency
            // again.
            for (Signal signal : mPersistencyProvider.queryStoredSignals()) {
                SignalItem item = new SignalItem();
                item.signal = signal;
                item.addSubscription(mPersistencySubscription);
                mSignalMap.put(signal.getName(), item);
            }
        }
    }

    public void onShutdown() {
        if (mPersistencyProvider != null)
            mPersistencyProvider.onShutdown();
    }

    @Override
    public void onTimer(int id) {

    }

    /**
     * Only DataMgr events are handled: SetSignals/REQ with a list payload is answered with
     * Success_IND or Failed_IND, and Debug events dump or set signals without replying.
     */
    public void trigger(ETFMessage msg) {
        AppEvent event = (AppEvent) msg.getPayload();
        if (event.mService.equals(TAG)) {
            if (event.mElement.equals("SetSignals")) {
                if (event.mEvent.equals("REQ")
                    && event.mData instanceof FvDataList) {
                    FvDataList request = (FvDataList) event.mData;
                    // Ctx is echoed unchanged in both replies so the requester can match the
                    // answer; it defaults to an empty string when missing.
                    String ctx = request.getValueAsString("Ctx", "");
                    try {
                        // A missing or wrongly typed Signals entry, or any failure inside
                        // setSignals, ends up in the catch and produces Failed_IND.
                        FvDataList signals = request.getItem("Signals", FvDataList.class);
                        String note = request.getValueAsString("Note", null);
                        setSignals(signals, note);
                        FvDataList response = new FvDataList("Res");
                        response.insertItem(new FvDataString("Ctx", ctx));
                        sendReplyMessage(msg, TAG, "SetSignals", "Success_IND", response);
                    } catch (Exception e) {
                        Trace.e(TAG, "trigger: DataMgr/SetSignals/REQ failed", e);
                        FvDataList response = new FvDataList("Res");
                        response.insertItem(new FvDataString("Ctx", ctx));
                        sendReplyMessage(msg, TAG, "SetSignals", "Failed_IND", response);
                    }
                }
            } else if (event.mElement.equals("Debug")) {
                if (event.mEvent.equals("DumpSignals")) {
                    Trace.i(TAG, "Signal Dump:\n" + dumpSignals());
                } else if (event.mEvent.equals("SetSignals") && (event.mData instanceof FvDataList)) {
                    // Debug writes are stamped with the note "Debug" so they can be told apart in
                    // dumps and stored signals.
                    setSignals((FvDataList) event.mData, "Debug");
                }
            }
        }
    }

    public void setSignal(String name, IFvData value, String note) {
        setCyclicSignal(name, value, 0, note);
    }

    /**
     * Every entry in the list is applied under one write lock with a shared timestamp and cycle
     * time 0, and each entry's feature name is used as the signal name. Subscribers are called
     * only after all entries are stored, in list order; for example a list with A and B notifies
     * A's subscriptions and then B's.
     */
    public void setSignals(FvDataList signals, String note) {
        if (signals == null)
            throw new NullPointerException("Signals may not be null");
        List<SignalTuple> signalTuples = new ArrayList<>();
        mSignalMapLock.writeLock().lock();
        try {
            long timestamp = System.currentTimeMillis();
            for (Iterator<IFvData> it = signals.iterator(); it.hasNext(); ) {
                IFvData signal = it.next();
                String signalName = signal.getFeature();
                SignalTuple signalTuple = updateSignal(signalName, signal, 0, note, timestamp);
                signalTuples.add(signalTuple);
            }
        } finally {
            mSignalMapLock.writeLock().unlock();
        }
        // Callbacks run after the lock is released, so subscriber work such as messaging or
        // persistence does not hold the map lock.
        notifySubscribers(signalTuples);
    }

    /**
     * A new signal is always VALID and takes the current time as its timestamp; the cycle time is
     * only stored and carried over by later status changes.
     */
    public void setCyclicSignal(String name, IFvData value, int cycletime, String note) {
        if (name == null)
            throw new NullPointerException("Signal name may not be null");
        if (value == null)
            throw new NullPointerException("Signal value may not be null");
        List<SignalTuple> signalTuples = new ArrayList<>();
        mSignalMapLock.writeLock().lock();
        try {
            long timestamp = System.currentTimeMillis();
            SignalTuple signalTuple = updateSignal(name, value, cycletime, note, timestamp);
            signalTuples.add(signalTuple);
        } finally {
            mSignalMapLock.writeLock().unlock();
        }
        notifySubscribers(signalTuples);
    }

    public void setSignalStatusInvalid(String name, String note) {
        setSignalStatus(name, note, SignalStatus.INVALID);
    }

    public void setSignalStatusNotAvailable(String name, String note) {
        setSignalStatus(name, note, SignalStatus.NOT_AVAILABLE);
    }

    public void setSignalStatusTimeout(String name, String note) {
        setSignalStatus(name, note, SignalStatus.TIMEOUT);
    }

    /**
     * Never returns null: an unknown name yields a NOT_AVAILABLE null object, which is not added
     * to the map.
     */
    public Signal getSignal(String name) {
        if (name == null)
            throw new NullPointerException("Signal name may not be null");
        mSignalMapLock.readLock().lock();
        try {
            return getSignalImpl(name);
        } finally {
            mSignalMapLock.readLock().unlock();
        }
    }

    /**
     * The result has the same length and order as names, with null objects for unknown names, read
     * under one lock so all entries come from the same moment.
     */
    public List<Signal> getSignals(List<String> names) {
        if (names == null)
            throw new NullPointerException("Signal names may not be null");
        List<Signal> signals;
        mSignalMapLock.readLock().lock();
        try {
            signals = new ArrayList<>();
            for (String name : names) {
                Signal signal = getSignalImpl(name);
                signals.add(signal);
            }
        } finally {
            mSignalMapLock.readLock().unlock();
        }
        return signals;
    }

    /**
     * A name with no entry gets a NOT_AVAILABLE placeholder, so a subscription can be registered
     * before the first write. Adding the same subscription twice has no effect because the item
     * keeps a set.
     */
    public void addSubscription(String name, Subscription subscription) {
        if (name == null)
            throw new NullPointerException("Signal names may not be null");
        if (subscription == null)
            throw new NullPointerException("subscription may not be null");
        SignalItem item;
        mSignalMapLock.writeLock().lock();
        try {
            item = mSignalMap.get(name);
            if (item == null) {
                item = new SignalItem();
                item.signal = Signal.createNullObject(name);
                mSignalMap.put(name, item);
            }
        } finally {
            mSignalMapLock.writeLock().unlock();
        }
        // The item guards its own subscription set, so this can run after the map lock is
        // released.
        item.addSubscription(subscription);
    }

    public void removeSubscription(String name, Subscription subscription) {
        if (name == null)
            throw new NullPointerException("Signal names may not be null");
        if (subscription == null)
            throw new NullPointerException("subscription may not be null");
        mSignalMapLock.readLock().lock();
        try {
            SignalItem item = mSignalMap.get(name);
            if (item != null)
                item.removeSubscription(subscription);
        } finally {
            mSignalMapLock.readLock().unlock();
        }
    }

    public void enableChangedNotification(String name) {
        addSubscription(name, mChangeNotificationSubscription);
    }

    public void disableChangedNotification(String name) {
        removeSubscription(name, mChangeNotificationSubscription);
    }

    /**
     * The subscription set reports whether it was newly added, so the current signal is persisted
     * once on first enable, even if it is still the NOT_AVAILABLE null object. Repeat calls do
     * nothing.
     */
    public void enablePersistency(String name) {
        if (name == null)
            throw new NullPointerException("Signal names may not be null");
        SignalItem signalItem;
        mSignalMapLock.writeLock().lock();
        try {
            signalItem = mSignalMap.get(name);
            if (signalItem == null) {
                signalItem = new SignalItem();
                signalItem.signal = Signal.createNullObject(name);
                mSignalMap.put(name, signalItem);
            }
        } finally {
            mSignalMapLock.writeLock().unlock();
        }
        if (signalItem.addSubscription(mPersistencySubscription) && (mPersistencyProvider != null))
            mPersistencyProvider.persistSignal(signalItem.signal);
    }

    /**
     * Asks the provider to delete the name whenever an entry exists, whether or not persistency
     * had been enabled for it; unknown names are ignored.
     */
    public void disablePersistency(String name) {
        if (name == null)
            throw new NullPointerException("Signal names may not be null");
        mSignalMapLock.readLock().lock();
        try {
            SignalItem item = mSignalMap.get(name);
            if (item != null) {
                item.removeSubscription(mPersistencySubscription);
                if (mPersistencyProvider != null)
                    mPersistencyProvider.deleteSignal(name);
            }
        } finally {
            mSignalMapLock.readLock().unlock();
        }
    }

    /**
     * Always produces a VALID signal, and returns the item with its previous signal so the caller
     * can notify after unlocking.
     */
    private SignalTuple updateSignal(String name, IFvData value, int cycletime,
                              String note, long timestamp) {
        // Important: this method must be called within a writeLock context
        Signal oldsignal;
        SignalItem item = mSignalMap.get(name);
        if (item == null) {
            item = new SignalItem();
            mSignalMap.put(name, item);
            // A new item starts with SignalItem's placeholder, so that placeholder is the old
            // signal for the first write.
            oldsignal = item.signal;
        } else
            oldsignal = item.signal;
        item.signal = new Signal(name, timestamp, SignalStatus.VALID, cycletime, note, value);
        return new SignalTuple(item, oldsignal);
    }

    /**
     * Unlike the set methods, this needs no value, because the previous value is kept.
     */
    private void setSignalStatus(String name, String note, SignalStatus status) {
        if (name == null)
            throw new NullPointerException("Signal name may not be null");
        List<SignalTuple> signalTuples = new ArrayList<>();
        mSignalMapLock.writeLock().lock();
        try {
            SignalTuple signalTuple = updateSignalStatus(name, note, status);
            signalTuples.add(signalTuple);
        } finally {
            mSignalMapLock.writeLock().unlock();
        }
        notifySubscribers(signalTuples);
    }

    private SignalTuple updateSignalStatus(String name, String note, SignalStatus status) {
        // Important: this method must be called within a writeLock context
        Signal oldsignal;
        SignalItem item = mSignalMap.get(name);
        if (item == null) {
            item = new SignalItem();
            mSignalMap.put(name, item);
            oldsignal = item.signal;
        } else
            oldsignal = item.signal;
        // The status changes while the old value and cycle time are kept; for a name never
        // written, they come from the placeholder as a null value and 0. Each call takes its own
        // current time.
        item.signal = new Signal(name, System.currentTimeMillis(), status,
                oldsignal.getCycleTime(), note, oldsignal.getValue());
        return new SignalTuple(item, oldsignal);
    }

    private Signal getSignalImpl(String name) {
        // Important: this method must be called within a readLock context
        SignalItem item = mSignalMap.get(name);
        if (item != null)
            return item.signal;
        else
            return Signal.createNullObject(name);
    }

    private void notifySubscribers(List<SignalTuple> signalTuples) {
        for (SignalTuple signalTuple : signalTuples) {
            for (Subscription subscription : signalTuple.signalItem.getSubscriptions()) {
                // The old signal comes from the tuple, while the new one is read from the item at
                // this point, not when the lock was held.
                subscription.onSignalSet(signalTuple.signal, signalTuple.signalItem.signal);
            }
        }
    }

    /**
     * Only current signals are listed, one per line in map iteration order, with no fixed sorting.
     */
    private String dumpSignals() {
        mSignalMapLock.readLock().lock();
        String dump = "";
        try {
            for (SignalItem item : mSignalMap.values()) {
                dump += item.signal.toString() + "\n";
            }
        } finally {
            mSignalMapLock.readLock().unlock();
        }
        return dump;
    }

    /**
     * Pairs an updated item with the signal it held before the update, carrying that pair from
     * inside the lock to notification outside it.
     */
    private static final class SignalTuple {
        final SignalItem signalItem;
        final Signal signal;

        SignalTuple(SignalItem signalItem, Signal signal) {
            this.signalItem = signalItem;
            this.signal = signal;
        }
    }
}
