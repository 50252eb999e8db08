/*
 * Runs a background thread that does one Bluetooth LE exchange at a time with a device: it writes
 * a pending pin, fetches a temperature log through notifications, or reads queued signals one by
 * one. Callers queue work with addSignal2Queue, enterBleDataPin and updateTempLogRequest, and the
 * thread must be started and then activate() called before any work runs. Each pass of the run
 * loop takes the pin first, then the temperature log, then the signal queue. Results come back on
 * other threads through the BtClient callbacks, which parse the replies and set shared fields that
 * the run thread polls. A request context byte that cycles from 1 to 255 is sent with each request
 * and must match byte 0 of the reply.
 */
package com.torlerel.android.comp.btdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import eu.ralvara.common.model.connect.TempLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Multi Threading: shared data with other threads:
 *  - mSignals2ReadQueue: add signal (caller thread) => remove signal (this thread)
 */

public class BtReadSignalsQueue extends Thread implements BtClient {
    /**
     * Used both as the thread name and as the log tag.
     */
    private final static String TAG = "BtReadSignalsQueue";

    // GWPro service and characteristics ids
    private static String SIGNALS_SERVICE_GWPRO = "57ad0300-c52d-4719-9149-52a15daa5cab";  // GWPro signal service
    /**
     * The request characteristic is written with three bytes: context, group id and signal id.
     */
    private static String SIGNALS_REQUEST_CHA_GWPRO = "57ad0301-c52d-4719-9149-52a15daa5cab";
    /**
     * The reply is fetched by reading this characteristic after the request write has been
     * confirmed.
     */
    private static String SIGNALS_RESPONSE_CHA_GWPRO = "57ad0302-c52d-4719-9149-52a15daa5cab";
    /**
     * Pause after the device answers a signal request with a nonzero error code.
     */
    private static long SLEEP_MS_DELAY_AFER_ERROR_SIGNAL = 3000;
    /**
     * Pause after a temperature log request fails with a device error code, before the run loop
     * moves on.
     */
    private static long SLEEP_MS_DELAY_AFER_ERROR_TEMPLOG = 10000;

    private static String PIN_SERVICE_GWPRO = "57ad0600-c52d-4719-9149-52a15daa5cab";
    private static String PIN_WRITE_CHA_GWPRO = "57ad0601-c52d-4719-9149-52a15daa5cab";

    private static String TEMPLOG_SERVICE_GWPRO = "57ad0500-c52d-4719-9149-52a15daa5cab";
    /**
     * Written with nine bytes: the context, then start and end times in seconds as little-endian
     * 32-bit values.
     */
    private static String TEMPLOG_REQEST_CHA_GWPRO = "57ad0501-c52d-4719-9149-52a15daa5cab";
    /**
     * The temperature log reply arrives as notifications on this characteristic, not through
     * reads.
     */
    private static String TEMPLOG_RESPONSE_CHA_GWPRO = "57ad0502-c52d-4719-9149-52a15daa5cab";


    /**
     * The temperature log fields below are reset at the start of each runTempLogRequest. The
     * notification callback writes them and the run thread polls them.
     */
    private IBtTempLogStore mTempLogStore = null;
    private TempLog.RequestParams mTempLogRequestParams = null;
    private boolean mBleNotificationsReady4TempLog = false;
    private boolean mTempLogNotificationStarted = false;
    private boolean mTempLogNotificationReceived = false;
    private int mTempLogNumNotifications = 0;
    /**
     * Number of bytes collected so far. Null means the first chunk, which holds the header, has
     * not been accepted yet.
     */
    private Integer mTempLogNotifDataLen = null;
    /**
     * Total bytes expected: the header length field plus one for the context byte.
     */
    private Integer mTempLogNotifDataLenExpected = null;
    private byte[] mTempLogNotifData = null;
    private boolean mTempLogReqError = false;


    private IBtSignalStore mSignalStore = null;
    private IDevBtConnection mDevConnection = null;

    /**
     * The signal whose reply is awaited. Clearing it to null, by a parsed reply or by deactivate,
     * ends the wait loop in runSignalRequest.
     */
    private volatile BtSignalIds mCurSignal2Read = null;
    /**
     * Goes 1..255 and then back to 1; clearData resets it to 0 so the next request uses 1.
     */
    private int mSignalRequestContext = 0;
    /**
     * Set by the callbacks to ask the run thread to read the response characteristic again.
     */
    private volatile boolean mReadRequest = false;

    private ArrayList<BtSignalIds> mSignals2ReadQueue = new ArrayList<>();
    private AtomicBoolean mIsActive = new AtomicBoolean(false);
    private AtomicBoolean mShutdownRequested = new AtomicBoolean(false);
    /**
     * mErrorCode keeps the last device error code. mNewErrorCode is reset to 0 before each
     * request, and any nonzero value ends the current wait loop.
     */
    private byte mErrorCode = 0;
    private volatile byte mNewErrorCode = 0;

    /**
     * Pending pin; it is cleared only when the write callback reports success.
     */
    private String mSetPinRequest = null;
    private String mLastPinWritten = null;


    public BtReadSignalsQueue(IDevBtConnection devConnection, IBtSignalStore signalStore, IBtTempLogStore tempLogStore) {
        super(TAG);

        mTempLogStore = tempLogStore;
        mSignalStore = signalStore;
        mDevConnection = devConnection;
    }

    public void activate() {
        mIsActive.set(true);
    }

    public boolean isActive() {
        return mIsActive.get();
    }

    /**
     * Clearing the current signal makes a running signal wait loop exit; the inner run loop then
     * stops until activate is called again.
     */
    public synchronized void deactivate() {
        mIsActive.set(false);
        mCurSignal2Read = null;
    }

    /**
     * The outer run loop sees the flag only after its current 5 second sleep.
     */
    public synchronized void shutdown() {
        mShutdownRequested.set(true);
        mIsActive.set(false);
    }

    public synchronized byte getBtErrorCode() {
        return mErrorCode;
    }

    /**
     * setup the pin to be written to the ble device
     * @param pin - pin to be written
     */
    public synchronized void enterBleDataPin(String pin) {
        mSetPinRequest = pin;
    }

    public String getPin2Write() {
        return mSetPinRequest;
    }

    public String getLastPinWritten() {
        return mLastPinWritten;
    }

    /**
     * called on read result of the signal response characteristic
     */
    public synchronized void OnSignalResponseBtDev(byte[] data) {
        if (mCurSignal2Read != null && data != null) {
            if (data.length >= 5) {
                // A reply whose context does not match belongs to an older request, so another
                // read is requested instead.
                if (data[0] == (byte)(mSignalRequestContext & 0xff)) {
                    int dataLen = readDataLenFromResponse(data);
                    mErrorCode = readErrorCodeFromResponse(data);
                    mNewErrorCode = mErrorCode;
                    if (mDevConnection != null) {
                        mDevConnection.updateBleErrorCode(mErrorCode);
                    }

                    // For these codes mCurSignal2Read stays set, but the nonzero mNewErrorCode
                    // ends the wait loop, and runSignalRequest puts the signal back at the head of
                    // the queue.
                    if (mErrorCode == 2 || mErrorCode == 3 || mErrorCode == 4) {
                        // service not enabled or pin issue: nothing to read
                    } else if (mErrorCode == 0 && dataLen >= 8 && data.length >= 9 && data[6] == mCurSignal2Read.groupId && data[7] == mCurSignal2Read.signalId) {
                        //read signal received
                        byte signalState = data[8];
                        BtSignal.SignalState state = BtSignal.SignalState.INVALID;
                        // Any state byte other than 0, 1, 2 or 30 stays INVALID.
                        if (signalState == 0) {
                            state = BtSignal.SignalState.VALID;
                        } else if (signalState == 1) {
                            state = BtSignal.SignalState.INVALID;
                        } else if (signalState == 2) {
                            state = BtSignal.SignalState.NOT_AVAILABLE;
                        } else if (signalState == 30) {
                            state = BtSignal.SignalState.TIMEOUT;
                        }
                        // The type is -1 when the reply ends before byte 9.
                        byte dataType = (dataLen >= 9 && data.length >= 10) ? data[9] : -1;
                        String value = null;

                        // dataText is built only for the debug trace.
                        String dataText = "state:" + (int)signalState;
                        dataText += " type:" + (int)dataType;
                        dataText += " value:";
                        for (int i=10; i<data.length; i++) {
                            dataText += " " + data[i];
                        }

                        int dataOffs = 10;
                        // The value length is the length field minus 9. For example, a 14-byte
                        // reply has a length field of 13, so it holds a 4-byte value at bytes
                        // 10-13.
                        int dataBufLen = dataLen - (dataOffs-1);
                        // Each type needs the value to end exactly at the end of the reply. Type 0
                        // is ISO-8859-1 text, type 2 a little-endian 32-bit int, and type 9
                        // uppercase hex.
                        if (dataType == 0 && dataOffs + dataBufLen == data.length) {
                            value = new String(data, dataOffs, dataBufLen, StandardCharsets.ISO_8859_1);
                        } else if (dataType == 2 && dataBufLen == 4 && dataOffs + dataBufLen == data.length) {
                            // Example: bytes 10 27 00 00 (hex) give 0x2710, which is 10000. If the
                            // top byte has its high bit set, the result is negative.
                            int val = (int) data[dataOffs] & 0xff;
                            val |= ((int) data[dataOffs+1] & 0xff) << 8;
                            val |= ((int) data[dataOffs+2] & 0xff) << 16;
                            val |= ((int) data[dataOffs+3] & 0xff) << 24;
                            value = Integer.toString(val);
                        } else if (dataType == 9 && dataOffs + dataBufLen == data.length) {
                            value = "";
                            for (int i=dataOffs; i<dataOffs + dataBufLen; i++) {
                                value += String.format("%02X", data[i]);
                            }
                        } else {
                            // An unsupported type or a wrong length still stores the state, with a
                            // null value.
                            Trace.d(TAG, "OnReadResponseBtDev:signal type not supported: " + dataType);
                        }
                        Trace.d(TAG, "OnReadResponseBtDev:read requested signal: " + dataText);

                        if (mSignalStore != null) {
                            // The time stored is the current wall-clock time in milliseconds.
                            mSignalStore.updateSignalData(mCurSignal2Read, state, value, new Date().getTime(), dataType);
                        }
                        // Clearing this ends the wait loop in runSignalRequest, so the signal is
                        // not queued again.
                        mCurSignal2Read = null;
                    } else {
                        // Error code 0 with other ids or a short reply, and any code other than 0,
                        // 2, 3 or 4, lead here and request another read.
                        Trace.d(TAG, "OnReadResponseBtDev:wrong signal ids - expected:"
                                + mCurSignal2Read.groupId + "-" + mCurSignal2Read.signalId
                                + " read:" + data[1] + "-" + data[2]);
                        mReadRequest = true;
                    }
                } else {
                    Trace.d(TAG, "OnReadResponseBtDev:wrong ctx - expected:"
                            + mSignalRequestContext + " read:" + data[0]);
                    mReadRequest = true;
                }
            } else {
                // Replies shorter than five bytes are dropped; the wait loop then runs until the
                // next read or its timeout.
                Trace.d(TAG, "OnReadResponseBtDev: respo data len issue: " + data.length);
            }
        }
    }

    /**
     * Little-endian 32-bit value from bytes 1-4. For example, 0D 00 00 00 gives 13. It is -1 when
     * fewer than five bytes are present, and it can be negative if byte 4 has its high bit set.
     */
    private int readDataLenFromResponse(byte[] data) {
        int len = -1;
        if (data.length >= 5) {
            len = ((int)data[1] & 0xff);
            len |= ((int)data[2] & 0xff) << 8;
            len |= ((int)data[3] & 0xff) << 16;
            len |= ((int)data[4] & 0xff) << 24;
        }
        return len;
    }

    /**
     * -1 when the reply has no byte 5.
     */
    private byte readErrorCodeFromResponse(byte[] data) {
        byte errorCode = -1;
        if (data.length >= 6) {
            errorCode = data[5];
        }

        return errorCode;
    }

    /**
     * called on write result of the signal request characteristic
     */
    public synchronized void OnSignalRequestBtDev(byte[] data) {
        boolean deactivate = false;
        if (mCurSignal2Read == null) {
            //ignore
        } else if (data == null) {
            //write failed
            //re-try once more
            if (mSignals2ReadQueue != null && mCurSignal2Read != null) {
                mSignals2ReadQueue.add(0, mCurSignal2Read);
            }
            mCurSignal2Read = null;
            deactivate = true;
        } else {
            //signal read request send to ble: start waiting for read response
            mReadRequest = true;
        }

        if (deactivate) {
            deactivate();
        }
    }

    /**
     * On success the bytes reported by the write callback are kept as the last pin and the pending
     * request is cleared. On failure the whole queue is deactivated and the pin stays pending.
     */
    public synchronized void OnPinRequestBtDev(byte[] data) {
        boolean deactivate = false;
        if (mSetPinRequest == null) {
            //ignore
        } else if (data == null) {
            //write failed
            //retry later
            deactivate = true;
        } else {
            mLastPinWritten = new String(data, 0, data.length, StandardCharsets.ISO_8859_1);;
            mSetPinRequest = null;
        }

        if (deactivate) {
            deactivate();
        }
    }

    /**
     * get the size of the current queue
     * @return - number of elements in queue
     */
    public synchronized int getQueueSize() {
        return (mSignals2ReadQueue != null ? mSignals2ReadQueue.size() : 0);
    }

    /**
     * add signal to the list of signals to be read from ble device
     * @param signal - signal to be read
     */
    public synchronized void addSignal2Queue(BtSignalIds signal) {
        if (signal != null && mSignals2ReadQueue != null) {
            for (BtSignalIds sig : mSignals2ReadQueue) {
                if (sig.groupId == signal.groupId && sig.signalId == signal.signalId) {
                    return; //signal already in queue
                }
            }
            mSignals2ReadQueue.add(signal);
        }
    }

    /**
     * Also forces notifications to be enabled again before the next temperature log request.
     */
    public synchronized void clearData() {
        if (mSignals2ReadQueue != null) {
            mSignals2ReadQueue.clear();
        }
        mCurSignal2Read = null;
        mSignalRequestContext = 0;
        mTempLogRequestParams = null;
        mBleNotificationsReady4TempLog = false;
    }

    /**
     * A non-null value makes the run loop do temperature log work ahead of signals, and null stops
     * it.
     */
    public synchronized void updateTempLogRequest(TempLog.RequestParams requestParams) {
        mTempLogRequestParams = requestParams;
    }

    @Override
    public void run() {
        while(mShutdownRequested.get() == false) {
            try {
                Thread.sleep(5000);
                while (mIsActive.get()) {
                    synchronized(mSignals2ReadQueue) {
                        // The pin stays set until OnPinRequestBtDev clears it, so each pass writes
                        // it again until then.
                        String pin = mSetPinRequest;
                        if (pin != null) {
                            if (writePin2Device(pin) == false) {
                                //re-try later
                                Thread.sleep(3000);
                            } else {
                                //pin requested
                                Thread.sleep(500);
                            }
                        } else if (mTempLogRequestParams != null) {
                            // Notifications must be enabled before the request is written, or the
                            // reply chunks would not be delivered.
                            if (mBleNotificationsReady4TempLog) {
                                runTempLogRequest();
                            } else {
                                setupBleNotifications4TempLog();
                            }
                        } else if (mSignals2ReadQueue != null && mSignals2ReadQueue.size() > 0) {
                            runSignalRequest();
                        } else {
                            Thread.sleep(500);
                        }
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }


    /**
     * Asks the connection to enable notifications on the temperature log response characteristic.
     * It then waits up to 30 seconds, in 100 ms steps, for OnNotificationEnabledResult or an error
     * code. If it times out, the next pass of the run loop tries again.
     */
    private void setupBleNotifications4TempLog() throws Exception {

        mNewErrorCode = 0;
        //step 1: activate ble notifications
        if (mDevConnection.setupBleNotifications(UUID.fromString(TEMPLOG_SERVICE_GWPRO), UUID.fromString(TEMPLOG_RESPONSE_CHA_GWPRO)) == false) {
            //re-try later
            Thread.sleep(3000);
        } else {
            //wait for results
            long maxWait = 30000;
            while (maxWait > 0 && mBleNotificationsReady4TempLog == false && mNewErrorCode == 0) {
                Thread.sleep(100);
                maxWait -= 100;
            }
        }
    }

    /**
     * Waits up to 300000 ms for the whole log, an error, or cancellation by a null request. A
     * device error drops the request and pauses 10 seconds. A write failure or timeout reports its
     * state and pauses 3 seconds, with the request kept for the next pass.
     */
    private void runTempLogRequest() throws Exception {

        mTempLogNotificationStarted = false;
        mTempLogNotificationReceived = false;
        mTempLogNumNotifications = 0;
        mTempLogNotifDataLen = null;
        mTempLogNotifDataLenExpected = null;
        mTempLogNotifData = null;
        mTempLogReqError = false;
        // The counter wraps from 255 to 1, so 0 is never sent.
        mSignalRequestContext = mSignalRequestContext < 255 ? mSignalRequestContext + 1 : 1;
        mNewErrorCode = 0;

        //2a temp log request write
        if (requestTempLogFromDevice(mSignalRequestContext, mTempLogRequestParams) == false) {
            //re-try later
            if (mTempLogStore != null) {
                mTempLogStore.updateTempLogState(TempLog.TempLogState.ERROR_REQUEST);
            }
            Thread.sleep(3000);
        } else {
            if (mTempLogStore != null) {
                mTempLogStore.updateTempLogState(TempLog.TempLogState.DATA_REQUESTED);
            }

            //wait for results
            long maxWait = 300000;
            while (maxWait > 0 && mTempLogRequestParams != null && mNewErrorCode == 0 && mTempLogReqError == false
                    && mTempLogNotificationReceived == false) {
                Thread.sleep(100);
                maxWait -= 100;
            }

            if (mNewErrorCode != 0) {
                //reject request
                mTempLogRequestParams = null;
                Thread.sleep(SLEEP_MS_DELAY_AFER_ERROR_TEMPLOG);
            } else if (mTempLogStore != null) {
                if (mTempLogReqError) {
                    mTempLogStore.updateTempLogState(TempLog.TempLogState.ERROR_REQUEST);
                } else if (mTempLogNotificationReceived == false){
                    mTempLogStore.updateTempLogState(TempLog.TempLogState.TIMEOUT);
                }
                Thread.sleep(3000);
            }
        }
    }

    /**
     * Example: a start time of 1000000 ms becomes 1000 s, written as E8 03 00 00 at offset 1. Only
     * the low 32 bits of each time are sent.
     */
    private boolean requestTempLogFromDevice(int requestContext, TempLog.RequestParams requestParams) {

        if (requestParams != null) {
            byte[] request = new byte[9];
            request[0] = (byte)(requestContext & 0xff);

            long tStart = requestParams.getTimeStart() / 1000;
            long tEnd = requestParams.getTimeEnd() / 1000;
            request = addTimeBytes(request, 1, tStart);
            request = addTimeBytes(request, 5, tEnd);

            return mDevConnection.requestWriteBtCha(UUID.fromString(TEMPLOG_SERVICE_GWPRO),
                    UUID.fromString(TEMPLOG_REQEST_CHA_GWPRO), request);
        } else {
            return false;
        }
    }

    /**
     * Writes in place and returns the same array, or null when four bytes do not fit at the
     * offset.
     */
    private byte[] addTimeBytes(byte[] request, int offset, long time) {

        byte[] result = request;
        try {
            if (request != null && offset + 4 <= request.length) {
                request[offset] = (byte) (time & 0xff);
                request[offset + 1] = (byte) ((time >> 8) & 0xff);
                request[offset + 2] = (byte) ((time >> 16) & 0xff);
                request[offset + 3] = (byte) ((time >> 24) & 0xff);
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    private boolean readTempLogReponseFromDevice() {
        return mDevConnection.requestReadBtCha(UUID.fromString(TEMPLOG_SERVICE_GWPRO),
                UUID.fromString(TEMPLOG_RESPONSE_CHA_GWPRO));
    }

    /**
     * Only failures are recorded; a successful write counts for nothing until notifications
     * arrive.
     */
    public synchronized void OnTempLogRequestBtDev(boolean success) {
        if (mTempLogRequestParams != null && success == false) {
            mTempLogReqError = true;
        }
    }

    /**
     * The first chunk carries the header and fixes the expected total. Later chunks are appended
     * until exactly that many bytes have arrived. Example: a length field of 99 expects 100 bytes,
     * so one 20-byte first chunk plus four 20-byte chunks completes the log.
     */
    public synchronized void OnTempLogNotificationBtDev(byte[] data) {

        if (mTempLogRequestParams != null && data != null) {
            if (mTempLogNotifDataLen == null) {
                //1. chunk - check response
                if (data != null && data.length > 0 && data[0] == (byte)(mSignalRequestContext & 0xff)) {
                    int dataLen = readDataLenFromResponse(data);
                    mErrorCode = readErrorCodeFromResponse(data);
                    mNewErrorCode = mErrorCode;
                    if (mDevConnection != null) {
                        mDevConnection.updateBleErrorCode(mErrorCode);
                    }
                    // A nonzero code also ends the wait in runTempLogRequest, which then drops the
                    // request.
                    if (mNewErrorCode != 0) {
                        if (mNewErrorCode == 2) {
                            mTempLogStore.updateTempLogState(TempLog.TempLogState.ERROR_SERVICE_NOT_ENABLED);
                        } else if (mNewErrorCode == 3) {
                            mTempLogStore.updateTempLogState(TempLog.TempLogState.ERROR_PIN_MISSING);
                        } else if (mNewErrorCode == 4) {
                            mTempLogStore.updateTempLogState(TempLog.TempLogState.ERROR_PIN_WRONG);
                        } else {
                            mTempLogStore.updateTempLogState(TempLog.TempLogState.ERROR);
                        }
                    } else if (dataLen < 0 || dataLen == Integer.MAX_VALUE || data.length > dataLen + 1) {
                        mTempLogStore.updateTempLogState(TempLog.TempLogState.ERROR_DATA_LEN);
                        mTempLogRequestParams = null;
                        mTempLogNotificationReceived = true;
                    } else {
                        //add dataLen byte too
                        mTempLogNotificationStarted = true;
                        mTempLogNotifDataLenExpected = dataLen + 1;
                        // The buffer starts at the first chunk's size and later grows, never past
                        // the expected total.
                        mTempLogNotifData = growTempLogBuffer(null, data.length, mTempLogNotifDataLenExpected);

                        int pos = 0;
                        for (byte b : data) {
                            mTempLogNotifData[pos] = b;
                            pos++;
                        }
                        mTempLogNotifDataLen = pos;
                        mTempLogNumNotifications++;
                        mTempLogStore.updateTempLogState(TempLog.TempLogState.DATA_STARTED);
                    }
                } else {
                    mTempLogStore.updateTempLogState(TempLog.TempLogState.ERROR);
                }
            } else if (data != null) {
                if (data.length > 0) {
                    int pos = mTempLogNotifDataLen;
                    // The sum is done in long so that a huge chunk cannot overflow the check.
                    if ((long) mTempLogNotifDataLen + data.length <= mTempLogNotifDataLenExpected) {
                        mTempLogNotifData = growTempLogBuffer(mTempLogNotifData, pos + data.length, mTempLogNotifDataLenExpected);
                        for (byte b : data) {
                            mTempLogNotifData[pos] = b;
                            pos++;
                        }

                        mTempLogNotifDataLen = pos;
                        mTempLogNumNotifications++;
                        mTempLogStore.updateTempLogState(TempLog.TempLogState.DATA_RECEIVING);
                    } else {
                        mTempLogStore.updateTempLogState(TempLog.TempLogState.ERROR_DATA_LEN);
                        mTempLogRequestParams = null;
                        mTempLogNotificationReceived = true;
                    }
                }
            }

            if (mTempLogNotifDataLen != null && mTempLogNotifDataLenExpected != null
                    && mTempLogNotifDataLen.intValue() == mTempLogNotifDataLenExpected.intValue()) {
                // The store returns the next request parameters; null ends temperature log work,
                // and non-null starts another request on the next pass.
                mTempLogRequestParams = mTempLogStore.updateTempLogData(TempLog.TempLogState.DATA_RECEIVED, mTempLogNotifData);
                mTempLogNotificationReceived = true;
            }
        }
    }

    /**
     * Doubles the capacity, up to max, unless needed is larger. Example with max 100: cur 20,
     * needed 40 gives 40; cur 40, needed 60 gives 80; cur 80, needed 100 gives 100. It returns the
     * same array when that is already big enough.
     */
    private static byte[] growTempLogBuffer(byte[] buf, int needed, int max) {
        int curLen = buf != null ? buf.length : 0;
        if (needed <= curLen) {
            return buf;
        }
        int newLen = (int) Math.max((long) needed, Math.min((long) max, (long) curLen * 2));
        return buf != null ? Arrays.copyOf(buf, newLen) : new byte[newLen];
    }

    /**
     * A null or empty pin returns false, so the run loop pauses 3 seconds and tries again.
     */
    private boolean writePin2Device(String pin) {
        boolean writeResult = false;
        if (StringUtils.isEmpty(pin) == false) {
            byte[] request = pin.getBytes(StandardCharsets.ISO_8859_1);
            writeResult = mDevConnection.requestWriteBtCha(UUID.fromString(PIN_SERVICE_GWPRO),
                    UUID.fromString(PIN_WRITE_CHA_GWPRO), request);
        }
        return writeResult;
    }

    /**
     * Takes the head of the queue and writes the request. If the write fails, it puts the signal
     * back and pauses 3 seconds. Otherwise it polls for up to 30 seconds, reading the reply
     * whenever a callback asks for it. A signal still unresolved at the end goes back to the head
     * of the queue.
     */
    private void runSignalRequest() throws Exception {

        synchronized (this) {
            mCurSignal2Read = mSignals2ReadQueue.remove(0);
        }
        mSignalRequestContext = mSignalRequestContext < 255 ? mSignalRequestContext + 1 : 1;
        mNewErrorCode = 0;

        //2a signal write
        if (requestSignalFromDevice(mSignalRequestContext, mCurSignal2Read) == false) {
            //re-try later
            synchronized (this) {
                if (mCurSignal2Read != null && mSignals2ReadQueue != null) {
                    mSignals2ReadQueue.add(0, mCurSignal2Read);
                }
                mCurSignal2Read = null;
            }
            Thread.sleep(3000);
        } else {
            //wait for results
            long maxWait = 30000;
            // The loop ends when a reply or deactivate clears the current signal, when an error
            // code arrives, or when the time runs out.
            while (maxWait > 0 && mCurSignal2Read != null && mNewErrorCode == 0) {
                if (mReadRequest) {
                    mReadRequest = false;
                    readSignalReponseFromDevice();
                }
                Thread.sleep(100);
                maxWait -= 100;
            }

            if (mNewErrorCode != 0) {
                Thread.sleep(SLEEP_MS_DELAY_AFER_ERROR_SIGNAL);
            }
            synchronized (this) {
                if (mCurSignal2Read != null && mSignals2ReadQueue != null) {
                    mSignals2ReadQueue.add(0, mCurSignal2Read);
                }
                mCurSignal2Read = null;
            }
        }
    }

    private boolean requestSignalFromDevice(int requestContext, BtSignalIds signal2Read) {

        if (signal2Read != null) {
            byte[] request = new byte[3];
            request[0] = (byte)(requestContext & 0xff);
            request[1] = signal2Read.groupId;
            request[2] = signal2Read.signalId;

            return mDevConnection.requestWriteBtCha(UUID.fromString(SIGNALS_SERVICE_GWPRO),
                    UUID.fromString(SIGNALS_REQUEST_CHA_GWPRO), request);
        } else {
            return false;
        }
    }

    private boolean readSignalReponseFromDevice() {
        return mDevConnection.requestReadBtCha(UUID.fromString(SIGNALS_SERVICE_GWPRO),
                UUID.fromString(SIGNALS_RESPONSE_CHA_GWPRO));
    }

    /**
     * Only reads of the signal response characteristic are handled. A failed read is passed on as
     * null, which the handler ignores.
     */
    @Override
    public void OnReadResult(UUID task, boolean success, byte[] data) {

        if (task.compareTo(UUID.fromString(SIGNALS_RESPONSE_CHA_GWPRO)) == 0) {
            OnSignalResponseBtDev(success == false ? null : data);
        }
    }

    /**
     * Write results are routed by characteristic, and failures are passed on as null data.
     */
    @Override
    public void OnWriteResult(UUID task, boolean success, byte[] data) {

        if (task.compareTo(UUID.fromString(SIGNALS_REQUEST_CHA_GWPRO)) == 0) {
            OnSignalRequestBtDev(success == false ? null : data);
        } else if (task.compareTo(UUID.fromString(PIN_WRITE_CHA_GWPRO)) == 0) {
            OnPinRequestBtDev(success == false ? null : data);
        } else if (task.compareTo(UUID.fromString(TEMPLOG_REQEST_CHA_GWPRO)) == 0) {
            OnTempLogRequestBtDev(success);
        }
    }

    /**
     * A false result keeps the run loop repeating the notification setup step.
     */
    @Override
    public void OnNotificationEnabledResult(UUID task, boolean success) {

        if (task.compareTo(UUID.fromString(TEMPLOG_RESPONSE_CHA_GWPRO)) == 0) {
            mBleNotificationsReady4TempLog = success;
        }
    }

    @Override
    public synchronized void onCharacteristicChanged(UUID characteristic, byte[] data) {

        if (characteristic.compareTo(UUID.fromString(TEMPLOG_RESPONSE_CHA_GWPRO)) == 0) {
            OnTempLogNotificationBtDev(data);
        }
    }
}
