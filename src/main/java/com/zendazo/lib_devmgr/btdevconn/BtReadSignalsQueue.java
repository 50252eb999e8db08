/*
 * Runs a background worker thread that talks to one Bluetooth LE device through IDevBtConnection.
 * The worker reads the device IMEI, writes a PIN, changes the PIN, enables services with an
 * activation code, fetches a temperature log over notifications and reads queued signals one at a
 * time. On each pass, run picks one job in a fixed priority order, writes a request
 * characteristic, then polls shared fields for up to a fixed timeout. Results reach OnReadResult,
 * OnWriteResult and onCharacteristicChanged from the connection while the worker sleeps; their
 * handlers parse the device bytes and update those same fields, which ends the wait. Each request
 * carries a one-byte context that the response must echo, and results flow out to IBtSignalStore,
 * IBtTempLogStore, the BleAuth state and the connection's error code.
 */
package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.lib_activation.ActivationApiFactory;
import com.zendazo.lib_activation.ActivationClientImpl;
import com.zendazo.lib_activation.ActivationResult;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import eu.ralvara.common.model.connect.TempLogBLE;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends Thread so one instance is its own worker: activate and deactivate gate the inner loop of
 * run, and shutdown ends the outer loop. Implements BtClient to receive the connection's results
 * and ActivationControl.ActivationResultHandler to receive the outcome of an activation-code
 * check.
 */
public class BtReadSignalsQueue extends Thread implements BtClient, ActivationControl.ActivationResultHandler {

    private final static String TAG = "BtReadSignalsQueue";

    /**
     * Service and characteristic ids of the device; OnReadResult, OnWriteResult,
     * OnNotificationEnabledResult and onCharacteristicChanged dispatch on these, so any change
     * here must be matched there.
     */
    public final static UUID SIGNALS_SERVICE_GWPRO = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab");
    public final static UUID SIGNALS_REQUEST_CHA_GWPRO = UUID.fromString("57ad0301-c52d-4719-9149-52a15daa5cab");
    public final static UUID SIGNALS_RESPONSE_CHA_GWPRO = UUID.fromString("57ad0302-c52d-4719-9149-52a15daa5cab");
    public final static UUID READ_IMEI_CHA_GWPRO = UUID.fromString("57ad0303-c52d-4719-9149-52a15daa5cab");
    public final static UUID TEMPLOG_SERVICE_GWPRO = UUID.fromString("57ad0500-c52d-4719-9149-52a15daa5cab");
    public final static UUID TEMPLOG_REQEST_CHA_GWPRO = UUID.fromString("57ad0501-c52d-4719-9149-52a15daa5cab");
    public final static UUID TEMPLOG_RESPONSE_CHA_GWPRO = UUID.fromString("57ad0502-c52d-4719-9149-52a15daa5cab");
    public final static UUID PIN_SERVICE_GWPRO = UUID.fromString("57ad0600-c52d-4719-9149-52a15daa5cab");
    public final static UUID PIN_WRITE_CHA_GWPRO = UUID.fromString("57ad0601-c52d-4719-9149-52a15daa5cab");
    public final static UUID PIN_CHANGE_REQUEST_CHA_GWPRO = UUID.fromString("57ad0602-c52d-4719-9149-52a15daa5cab");
    public final static UUID PIN_CHANGE_RESPONSE_CHA_GWPRO = UUID.fromString("57ad0603-c52d-4719-9149-52a15daa5cab");
    public final static UUID ACTIVATION_SERVICE_GWPRO = UUID.fromString("57ad0700-c52d-4719-9149-52a15daa5cab");
    public final static UUID ACTIVATION_REQUEST_CHA_GWPRO = UUID.fromString("57ad0701-c52d-4719-9149-52a15daa5cab");
    public final static UUID ACTIVATION_RESPONSE_CHA_GWPRO = UUID.fromString("57ad0702-c52d-4719-9149-52a15daa5cab");

    /**
     * Pause after a response carrying a nonzero error code: 3 s for signals, and 10 s for temp-log
     * requests, which also drop their request parameters on most errors.
     */
    private static long SLEEP_MS_DELAY_AFER_ERROR_SIGNAL = 3000;
    private static long SLEEP_MS_DELAY_AFER_ERROR_TEMPLOG = 10000;

    /**
     * Temp-log reading runs only while mTempLogRequestParams is non-null; after a complete
     * transfer the store's return value becomes the next request parameters.
     */
    private IBtTempLogStore mTempLogStore = null;
    private TempLogBLE.RequestParams mTempLogRequestParams = null;
    /**
     * Set by OnNotificationEnabledResult for the temp-log response characteristic; until it is
     * true the worker sets up notifications instead of sending a request.
     */
    private boolean mBleNotificationsReady4TempLog = false;
    private boolean mTempLogNotificationStarted = false;
    private boolean mTempLogNotificationReceived = false;
    private int mTempLogNumNotifications = 0;
    /**
     * Reassembly counters, reset at the start of each runTempLogRequest. mTempLogNotifDataLen
     * stays null until a valid first chunk arrives; mTempLogNotifDataLenExpected is the full byte
     * count including byte 0, and the transfer is complete when the two are equal.
     */
    private Integer mTempLogNotifDataLen = null;
    private Integer mTempLogNotifDataLenExpected = null;
    private byte[] mTempLogNotifData = null;
    /**
     * Set by OnTempLogRequestBtDev when the request write fails, which ends the 5 min wait.
     */
    private boolean mTempLogReqError = false;


    private IBtSignalStore mSignalStore = null;
    /**
     * Signal currently in flight. The worker polls it while callbacks clear it; while it is null,
     * OnSignalResponseBtDev and OnSignalRequestBtDev ignore incoming data.
     */
    private volatile BtSignalIds mCurSignal2Read = null;
    /**
     * One-byte context shared by signal and temp-log requests; it cycles 1..255, and responses
     * whose first byte differs are not accepted.
     */
    private int mSignalRequestContext = 0;
    /**
     * Raised by the signal write callback, or by a mismatched response, to make the worker issue
     * one read of the response characteristic.
     */
    private volatile boolean mReadRequest = false;
    private ArrayList<BtSignalIds> mSignals2ReadQueue = new ArrayList<>();
    private AtomicBoolean mIsActive = new AtomicBoolean(false);
    private AtomicBoolean mShutdownRequested = new AtomicBoolean(false);
    /**
     * mErrorCode is the last code published to BleAuth and the connection and returned by
     * getBtErrorCode. mNewErrorCode is the raw code of the latest response; it is reset to 0
     * before each request, and any nonzero value ends the worker's current wait.
     */
    private byte mErrorCode = 0;
    private volatile byte mNewErrorCode = 0;


    private IDevBtConnection mDevConnection = null;


    /**
     * mSetPinRequest is the PIN still to be written, handled before any service, temp-log or
     * signal job. mLastPinWritten is the PIN echoed by the last successful write and is reused
     * when the device reports error 3.
     */
    private String mSetPinRequest = null;
    private String mLastPinWritten = null;
    private BleAuth mBleAuth = new BleAuth(null, null, null, null);
    private BleAuth mLastBleAuth = null; //last auth data with imei, used to restore the pin for the same imei
    /**
     * One-byte context for PIN-change and activation requests, cycling 1..255 independently of
     * mSignalRequestContext.
     */
    private int mAuthRequestContext = 0;
    /**
     * mReadImeiRequested marks an outstanding IMEI read; the other two flags are raised by write
     * callbacks to make the worker read the matching response characteristic.
     */
    private boolean mReadImeiRequested = false;
    private boolean mReadPinChangeResponse = false;
    private boolean mReadActivationResponse = false;

    /**
     * Runs activation-code checks and reports back through OnActivationResult.
     */
    private ActivationControl mActivationControl = new ActivationControl(new ActivationClientImpl(ActivationApiFactory.createActivationApi()), this);

    /**
     * Only stores the collaborators; the worker does no device work until the thread is started
     * and activate sets mIsActive.
     */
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
     * Clearing mCurSignal2Read ends runSignalRequest's wait loop on its next 100 ms poll.
     */
    public synchronized void deactivate() {
        mIsActive.set(false);
        mCurSignal2Read = null;
    }
    /**
     * Ends both loops of run once the current job returns; nothing resets mShutdownRequested
     * afterwards.
     */
    public synchronized void shutdown() {
        mShutdownRequested.set(true);
        mIsActive.set(false);
    }
    public synchronized byte getBtErrorCode() { return mErrorCode; }

    /**
     * Queues a PIN for the worker to write and records it in BleAuth as the PIN to set.
     */
    public synchronized void enterBleDataPin(String pin) {
        mSetPinRequest = pin;
        mBleAuth.setPin2Set(pin);
    }
    /**
     * Drops both the pending and the last written PIN, so an error-3 response no longer re-queues
     * an earlier PIN.
     */
    public synchronized void clearBleDataPin() {
        mLastPinWritten = null;
        mSetPinRequest = null;
        mBleAuth.setPin2Set(null);
    }
    /**
     * Called when a new IMEI is read. A PIN kept in mLastBleAuth by clearData is re-queued only
     * when it was stored for the same IMEI, so after clearData and a fresh IMEI read of that
     * device its PIN is written again without new input. mLastBleAuth is cleared either way, so
     * the restore happens at most once.
     */
    private synchronized void initBleAuth(String imei) {
        //initialize pin state based on last read imei and pin
        mBleAuth = new BleAuth(imei, null, null, null);
        if (mLastBleAuth != null && mLastBleAuth.hasImei() && mLastBleAuth.getImei().equals(imei) && mLastBleAuth.hasPin2Set()) {
            enterBleDataPin(mLastBleAuth.getPin2Set());
        }
        mLastBleAuth = null;
    }
    /**
     * Stores the code without starting any check.
     */
    public void setAuthQrCode(String code) {
        mBleAuth.setQrCode(code);
    }
    /**
     * Starts an activation check as soon as both IMEI and code are known. Unlike runAuthServices
     * it neither validates the code nor sets WAIT4ACT, so OnActivationResult then only updates the
     * activation state.
     */
    public void checkAuthQrCode(String code) {
        mBleAuth.setQrCode(code);
        if (mBleAuth.hasImei() && mBleAuth.hasQrCode()) {
            if (mActivationControl != null) {
                mActivationControl.setActivationCode(mBleAuth.getQrCode());
                mBleAuth.setActState(BleAuth.activation_state.RUNNING);
                mActivationControl.runCheck(mBleAuth.getImei());
            }
        }
    }
    /**
     * Enables services only when the device reported SERVICE_NOT_ENABLED, the IMEI is known and
     * the activation state is CODE_SET. The code must have 12 characters and pass
     * ActivationCodeUtil.checkCode; then the service state goes to WAIT4ACT, and
     * OnActivationResult moves it to RUNNING on an OK result, which makes the worker send the
     * activation request.
     */
    public synchronized void runAuthServices(String code) {
        mBleAuth.setQrCode(code);
        if (mBleAuth.getBleError() == FleetDev.ble_error_code.SERVICE_NOT_ENABLED &&
                mBleAuth.hasImei() && mBleAuth.hasQrCode() && mBleAuth.getActState() == BleAuth.activation_state.CODE_SET) {
            String qrCode = mBleAuth.getQrCode();
            if (qrCode == null || qrCode.length() != 12 || !ActivationCodeUtil.checkCode(qrCode)){
                mBleAuth.setActState(BleAuth.activation_state.NOK_CODE_NOT_FOUND);
            }
            else if (mActivationControl != null) {
                    mBleAuth.setServState(BleAuth.service_state.WAIT4ACT);
                    mActivationControl.setActivationCode(mBleAuth.getQrCode());
                    mBleAuth.setActState(BleAuth.activation_state.RUNNING);
                    mActivationControl.runCheck(mBleAuth.getImei());

            }
            else {
                mBleAuth.setActState(BleAuth.activation_state.NONE); //activation control not existing - not possible
            }
        }
    }
    /**
     * Accepts a new PIN only when the device has not reported a missing or wrong PIN, or when
     * activation is OK, and the PIN is non-empty and shorter than 255 characters. Setting CHANGING
     * makes the worker run runPinChangeRequest on its next pass; input that fails these checks is
     * ignored without feedback.
     */
    public synchronized void runPinChange(String newPin) {
        if (mBleAuth != null && ((mBleAuth.getBleError() != FleetDev.ble_error_code.PIN_WRONG && mBleAuth.getBleError() != FleetDev.ble_error_code.PIN_MISSING) || mBleAuth.getActState() == BleAuth.activation_state.OK) &&
                !StringUtils.isEmpty(newPin) && newPin.length() < 255) {
            mBleAuth.setNewPin(newPin);
            mBleAuth.setPinState(BleAuth.pin_state.CHANGING);
        }
    }
    /**
     * Acknowledges a finished change; every other PIN state is left as it is.
     */
    public synchronized void resetPinChange() {
        if (mBleAuth != null && mBleAuth.getPinState() == BleAuth.pin_state.CHANGED ) {
            mBleAuth.setPinState(BleAuth.pin_state.NONE);
        }
    }
    /**
     * Forwards connectivity to the activation control before adjusting the activation state.
     */
    public synchronized void updateConnectivity(boolean connected) {
        if (mActivationControl != null) {
            mActivationControl.setConnectivity(connected);
        }
        if (mBleAuth != null) {
            // On connect, NOK_NOCONN goes back to CODE_SET or NONE depending on whether a code is held.
            // On disconnect, CODE_SET, NONE or an unset state move to NOK_NOCONN.
            if (connected && mBleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN ) {
                mBleAuth.setActState((mBleAuth.hasQrCode() ? BleAuth.activation_state.CODE_SET : BleAuth.activation_state.NONE));
            } else if(!connected && (mBleAuth.getActState() == BleAuth.activation_state.CODE_SET || mBleAuth.getActState() == BleAuth.activation_state.NONE || mBleAuth.getActState() == null)) {
                mBleAuth.setActState(BleAuth.activation_state.NOK_NOCONN);
            }
        }
    }
    /**
     * Records the check's outcome; only a service waiting in WAIT4ACT advances, to RUNNING on OK
     * or back to NONE otherwise.
     */
    @Override
    public synchronized void OnActivationResult(ActivationResult result, BleAuth.activation_state actState) {
        //If service is waiting for the activation result set/update state
        mBleAuth.setActState(actState);
        if (mBleAuth.getServState() == BleAuth.service_state.WAIT4ACT) {
            if (actState == BleAuth.activation_state.OK) {
                mBleAuth.setServState(BleAuth.service_state.RUNNING);
            }
            else {
                mBleAuth.setServState(BleAuth.service_state.NONE);
            }
        }
    }

    public synchronized BleAuth getBleAuth() { return mBleAuth.getCopy(); }
    public String getPin2Write() { return mSetPinRequest; }
    public String getLastPinWritten() { return mLastPinWritten; }

    /**
     * Handles the PIN-change response read: byte 0 must echo mAuthRequestContext and byte 1 gives
     * the outcome. Any other value of byte 1 leaves the state CHANGING, so runPinChangeRequest
     * keeps waiting and forces NOK after 30 s.
     */
    public synchronized void OnPinChangeResponseBtDev(byte[] data) {
        if (mBleAuth.getPinState() == BleAuth.pin_state.CHANGING && data != null && data.length >= 2 && data[0] == (byte)(mAuthRequestContext & 0xFF)) {
            if (data[1] == 0) { //no change requested
                mBleAuth.setPinState(BleAuth.pin_state.NONE);
            }
            else if (data[1] == 1) { //change performed
                mBleAuth.setPinState(BleAuth.pin_state.CHANGED);
            }
            else if (data[1] == 2) { //change failed
                mBleAuth.setPinState(BleAuth.pin_state.NOK);
            }
        }
    }
    /**
     * Handles the activation response read, accepted only while the service state is RUNNING and
     * byte 0 echoes mAuthRequestContext. For byte 1 equal to 0 or 1, bytes 2 to 5 hold a
     * little-endian enabled-services value, e.g. 03 00 00 00 gives 3, SIGNALS_TEMPLOG. Byte 1
     * equal to 2, or an unknown byte 1, sets the service value to NONE; an unknown byte 1 also
     * leaves the state RUNNING, so the worker keeps waiting.
     */
    public synchronized void OnActivationStateBtDev(byte[] data) {
        if (mBleAuth.getServState() == BleAuth.service_state.RUNNING && data != null && data.length >= 6 && data[0] == (byte)(mAuthRequestContext & 0xFF)) {
            int value = 0;
            boolean valid = false;
            if (data[1] == 0) {
                mBleAuth.setServState(BleAuth.service_state.NONE);
                valid = true;
            }
            else if (data[1] == 1) {
                mBleAuth.setServState(BleAuth.service_state.OK);
                valid = true;
            }
            else if (data[1] == 2) {
                mBleAuth.setServState(BleAuth.service_state.NOK);
            }
            if (valid) {
                // Bytes are assembled low byte first; masking with 0xFF keeps bytes above 0x7F
                // from sign-extending.
                value = (int)(data[2] & 0xFF);
                value = value | (int)(((int)(data[3] & 0xFF)) << 8);
                value = value | (int)(((int)(data[4] & 0xFF)) << 16);
                value = value | (int)(((int)(data[5] & 0xFF)) << 24);
                if (value == 3) {
                    mBleAuth.setServValue(BleAuth.service_value.SIGNALS_TEMPLOG);
                } else if  (value == 2) {
                    mBleAuth.setServValue(BleAuth.service_value.TEMPLOG);
                } else if  (value == 1) {
                    mBleAuth.setServValue(BleAuth.service_value.SIGNALS);
                } else if  (value == 0) {
                    mBleAuth.setServValue(BleAuth.service_value.NONE);
                } else {
                    mBleAuth.setServValue(BleAuth.service_value.UNKOWN);
                }
            }
            else {
                mBleAuth.setServValue(BleAuth.service_value.NONE);
            }
        }
    }
    /**
     * Parses the IMEI read. Byte 0 is a length that counts itself, so the text is the next len-1
     * bytes: 16 followed by 15 digits gives a 15-character IMEI, and len must not exceed the array
     * length. Clearing mReadImeiRequested ends the wait in readImeiFromDevice, and BleAuth is
     * rebuilt only when the IMEI is new or differs.
     */
    public synchronized void OnImeiResponseBtDev(byte[] data) {
        if (mReadImeiRequested && data != null && data.length > 0) {
            int len = data[0] & 0xFF;
            if (len > 0 && len <= data.length) {
                String imei = new String(data, 1, len - 1, StandardCharsets.ISO_8859_1);
                if (!StringUtils.isEmpty(imei)) {
                    mReadImeiRequested = false;
                    if (!mBleAuth.hasImei() || !imei.equals(mBleAuth.getImei())) {
                        initBleAuth(imei);
                    }
                }
            }
        }
    }
    /**
     * Parses a signal response read. Byte 0 is the context, bytes 1 to 4 give a little-endian
     * length of everything after byte 0, and byte 5 is the error code. Group id, signal id, state
     * and value type follow, then value bytes from index 10. Error codes 2, 3 and 4 only update
     * the error code; 0 with matching ids stores the value and clears mCurSignal2Read to end the
     * worker's wait.
     */
    public synchronized void OnSignalResponseBtDev(byte[] data) {
        if (mCurSignal2Read != null && data != null) {
            // A 5-byte response passes this check but has no error byte, so
            // readErrorCodeFromResponse gives -1 and the mismatch branch below asks for another
            // read.
            if (data.length >= 5) {
                if (data[0] == (byte) (mSignalRequestContext & 0xFF)) {
                    int dataLen = readDataLenFromResponse(data);
                    byte errorCode = readErrorCodeFromResponse(data);
                    mNewErrorCode = errorCode;
                    // Any nonzero mNewErrorCode ends runSignalRequest's wait with mCurSignal2Read
                    // still set, so the signal goes back to the head of the queue.
                    if (errorCode == 2) {
                        mErrorCode = errorCode;
                    } else if (errorCode == 3) {
                        if (!StringUtils.isEmpty(mLastPinWritten)) {
                            // There is a thread which is meanwhile trying to write a new pin to device
                            // Set the new pin temporarily as current one set
                            // NOTE: This can create a loop, but using this case is not expected to be really happening. However might happen when there
                            //       is a timing problem occurring between writing a pin and reading pin wrong reponse.
                            mSetPinRequest = mLastPinWritten;
                            mErrorCode = 0;
                        } else {
                            mErrorCode = errorCode;
                        }
                    } else if (errorCode == 4) {
                        mErrorCode = errorCode;
                    } else if (errorCode == 0 && dataLen >= 8 && data.length > 8
                            && data[6] == mCurSignal2Read.groupId && data[7] == mCurSignal2Read.signalId) {
                        mErrorCode = errorCode;
                        BtSignal.SignalState signalState = BtSignal.SignalState.INVALID;
                        byte state = data[8];
                        byte valueType = -1;
                        // State byte 0 is valid, 1 invalid, 2 not available and 30 timeout; any
                        // other value stays INVALID.
                        if (state == 0) {
                            signalState = BtSignal.SignalState.VALID;
                        } else if (state == 1) {
                            signalState = BtSignal.SignalState.INVALID;
                        } else if (state == 2) {
                            signalState = BtSignal.SignalState.NOT_AVAILABLE;
                        } else if (state == 30) {
                            signalState = BtSignal.SignalState.TIMEOUT;
                        }
                        if (dataLen >= 9 && data.length > 9) {
                            valueType = data[9];
                        }
                        String msgText = "state:" + String.valueOf(state);
                        msgText += " type:" + String.valueOf(valueType);
                        msgText += " value:";
                        for (int i = 10; i < data.length; i++) {
                            msgText += " " + String.valueOf(data[i]);
                        }
                        String valueStr = null;
                        // value types: 0 string, 2 int32 (little endian), 9 hex bytes
                        if (valueType == 0 && dataLen - 9 + 10 == data.length) {
                            valueStr = new String(data, 10, dataLen - 9, StandardCharsets.ISO_8859_1);
                        } else if (valueType == 2 && dataLen - 9 == 4 && 10 + dataLen - 9 == data.length) {
                            int dataVal = data[10] & 0xFF;
                            dataVal = dataVal | ((data[11] & 0xFF) << 8);
                            dataVal = dataVal | ((data[12] & 0xFF) << 16);
                            dataVal = dataVal | ((data[13] & 0xFF) << 24);
                            valueStr = Integer.toString(dataVal);
                        } else if (valueType == 9 && dataLen -9 + 10 == data.length) {
                            valueStr = "";
                            for (int i = 10; i <  10 + dataLen - 9; i++) {
                                valueStr += String.format("%02X",data[i]);
                            }
                        }
                        else {
                            Trace.d(TAG, "OnReadResponseBtDev:signal type not supported: " + valueType);
                        }
                        Trace.d(TAG, "OnReadResponseBtDev:read requested signal: " + msgText);
                        if (mSignalStore != null) {
                            // The timestamp is the local time of receipt in epoch milliseconds.
                            mSignalStore.updateSignalData(this.mCurSignal2Read, signalState, valueStr, new Date().getTime(), valueType);
                        }
                        mCurSignal2Read = null;
                    } else {
                        Trace.d(TAG, "OnReadResponseBtDev:wrong signal ids - expected:" + String.valueOf(this.mCurSignal2Read.groupId) + "-" + String.valueOf(this.mCurSignal2Read.signalId) +
                                " read:" + String.valueOf(data[1]) + "-" + String.valueOf(data[2]));
                        // Requests a re-read; the worker issues it only while its wait is still
                        // running, and a nonzero mNewErrorCode ends that wait.
                        mReadRequest = true;
                        mErrorCode = errorCode;
                    }
                    // Every response that passes the context check publishes mErrorCode to BleAuth
                    // and the connection, including 0 after a successful read.
                    if (mBleAuth != null) {
                        mBleAuth.updateBleErrorCode(mErrorCode);
                    }
                    if (mDevConnection != null) {
                        mDevConnection.updateBleErrorCode(mErrorCode);
                    }
                } else {
                    // The context does not match the current request, so the worker is asked to
                    // read the characteristic again.
                    Trace.d(TAG, "OnReadResponseBtDev:wrong ctx - expected:" + String.valueOf(mSignalRequestContext) + " read:" + String.valueOf(data[0]));
                    mReadRequest = true;
                }
            } else {
                Trace.d(TAG, "OnReadResponseBtDev: respo data len issue: " + String.valueOf(data.length));
            }
        }
    }
    /**
     * Reads bytes 1 to 4 as a little-endian 32-bit length; a value with the top bit set comes out
     * negative, which the temp-log path rejects. Returns -1 for arrays under 5 bytes.
     */
    private int readDataLenFromResponse(byte[] data) {
        if (data.length >= 5) {
            int dataLen = data[1] & 0xFF;
            dataLen = dataLen | ((data[2] & 0xFF) << 8);
            dataLen = dataLen | ((data[3] & 0xFF) << 16);
            dataLen = dataLen | ((data[4] & 0xFF) << 24);
            return dataLen;
        }
        return -1;
    }
    /**
     * Byte 5 is the device error code; -1 marks a response too short to carry one.
     */
    private byte readErrorCodeFromResponse(byte[] data) {
        if (data.length >= 6) {
            return data[5];
        }
        return -1;
    }
    /**
     * Write callback for a signal request. A failure (null data) puts the signal back at the head
     * of the queue and deactivates the worker; a success asks the worker to read the response
     * characteristic.
     */
    public synchronized void  OnSignalRequestBtDev(byte[] data) {
        boolean valid = true;
        if (mCurSignal2Read != null) {
            if (data == null) {
                //push back to queue in case of error
                if (mSignals2ReadQueue != null) {
                    mSignals2ReadQueue.add(0, mCurSignal2Read);
                }
                mCurSignal2Read = null;
                valid = false;
            } else {
                mReadRequest = true;
            }
        }
        if (!valid) {
            deactivate();
        }
    }
    /**
     * Write callback for a PIN. On success the echoed bytes become mLastPinWritten and the request
     * is cleared; on failure the request stays queued and the worker is deactivated, so the PIN is
     * written again after the next activate.
     */
    public synchronized void OnPinRequestBtDev(byte[] data) {
        boolean valid = true;
        if (mSetPinRequest != null) {
            if (data != null) {
                mLastPinWritten = new String(data, 0, data.length, StandardCharsets.ISO_8859_1);
                mSetPinRequest = null;
            } else {
                valid = false;
            }
        }
        if (!valid) {
            deactivate();
        }
    }
    /**
     * Write callback for a PIN change. On success the new PIN is queued and is written once the
     * state leaves CHANGING, and the worker is told to read the change response. A failed write,
     * or a callback outside the CHANGING state, deactivates the worker.
     */
    public synchronized void OnPinChangeRequestBtDev(byte[] data) {
        boolean valid = true;
        if (mBleAuth.getPinState() == BleAuth.pin_state.CHANGING && data != null) {
            enterBleDataPin(mBleAuth.getNewPin());
            mReadPinChangeResponse = true;
        }
        else {
            valid = false;
        }
        if (!valid) {
            deactivate();
        }
    }
    /**
     * Write callback for an activation request. On success the PIN half of the 12-character code
     * is queued for writing, e.g. ABCDEF123456 yields 123456, and the worker is told to read the
     * activation response. Otherwise the worker is deactivated.
     */
    public synchronized void OnActivationRequestBtDev(byte[] data) {
        boolean valid = true;
        if (mBleAuth.getServState() == BleAuth.service_state.RUNNING && data != null) {
            String code = mBleAuth.getQrCode();
            String pin = null;
            //Temporally store the pin part of the actiovation code
            if (code != null && code.length() == 12) {
                pin = code.substring(6);
            }
            if (pin != null) {
                enterBleDataPin(pin);
            }
            mReadActivationResponse = true;
        }
        else {
            valid = false;
        }
        if (!valid) {
            deactivate();
        }
    }

    /**
     * Counts only queued signals; the one in flight is not included.
     */
    public synchronized int getQueueSize() {
        int queuesize = 0;
        if (mSignals2ReadQueue != null) {
            queuesize = mSignals2ReadQueue.size();
        }
        return queuesize;
    }
    /**
     * Appends a signal unless one with the same group and signal id is already queued. The
     * in-flight signal is not compared, so it can be queued again while it is being read.
     */
    public synchronized void addSignal2Queue(BtSignalIds signalIds) {
        if (signalIds != null && mSignals2ReadQueue != null) {
            for (BtSignalIds signalId : mSignals2ReadQueue) {
                if (signalId.groupId == signalIds.groupId && signalId.signalId == signalIds.signalId) {
                    //already existing
                    return;
                }
            }
            mSignals2ReadQueue.add(signalIds);
        }
    }
    /**
     * Resets all per-connection state. A BleAuth with an IMEI is kept in mLastBleAuth so
     * initBleAuth can restore its PIN when the same IMEI is read again. Because mBleAuth is reset,
     * the worker's next pass reads the IMEI first, and temp-log notifications are set up again.
     */
    public synchronized void clearData() {
        if (mSignals2ReadQueue != null) {
            mSignals2ReadQueue.clear();
        }
        mCurSignal2Read = null;
        mSignalRequestContext = 0;

        mTempLogRequestParams = null;
        mBleNotificationsReady4TempLog = false;
        if (mBleAuth != null && mBleAuth.hasImei()) {
            mLastBleAuth = mBleAuth;
        }
        mLastPinWritten = null;
        mSetPinRequest = null;
        mBleAuth = new BleAuth(null, null, null, null);
        mAuthRequestContext = 0;
        mReadImeiRequested = false;
        mReadPinChangeResponse = false;
        mReadActivationResponse = false;
    }

    /**
     * Non-null params start temp-log reading on the worker's next pass, ahead of queued signals;
     * null stops it.
     */
    public synchronized void updateTempLogRequest(TempLogBLE.RequestParams tempLogRequestParams) {
        mTempLogRequestParams = tempLogRequestParams;
    }
    /**
     * Worker loop. It sleeps 5 s, then while active handles one job per pass in priority order:
     * read the IMEI, change the PIN, write a pending PIN, enable services, read the temp log, read
     * the next signal, or else idle for 500 ms.
     */
    @Override
    public void run() {
        while (!mShutdownRequested.get()) {
            try {
                Thread.sleep(5000);
                while (mIsActive.get()) {
                    // Locks the queue object, not the instance, so the synchronized callbacks can
                    // still update shared state while a job waits here.
                    synchronized (mSignals2ReadQueue) {
                        //Request imei from device to initialize pin value if not yet initialized
                        if (!mBleAuth.hasImei()) {
                            readImeiFromDevice();
                        }
                        //Write pin change request to device
                        else if (mBleAuth.getPinState() == BleAuth.pin_state.CHANGING) {
                            runPinChangeRequest();
                        }
                        //Write pin to device in case of wrong pin error or missing pin with pin already set in pasrameters
                        else if (mSetPinRequest != null) {
                            // A failed write pauses 3 s before the next attempt; a successful one
                            // pauses 500 ms while the write callback clears mSetPinRequest.
                            if (!writePin2Device(mSetPinRequest)) {
                                Thread.sleep(3000);
                            }
                            else {
                                Thread.sleep(500);
                            }
                        }
                        //Activate Auth service if requested
                        else if (mBleAuth.getServState() == BleAuth.service_state.RUNNING) {
                            runServiceActivationRequest();
                        }
                        //Read tempLog in case of defined tempLog request params
                        else if (mTempLogRequestParams != null) {
                            if (mBleNotificationsReady4TempLog) {
                                runTempLogRequest();
                            }
                            else {
                                setupBleNotifications4TempLog();
                            }
                        }
                        //Read first signal from queue
                        else if (mSignals2ReadQueue != null && mSignals2ReadQueue.size() > 0) {
                            runSignalRequest();
                        }
                        else {
                            Thread.sleep(500);
                        }
                    }
                }
            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * Asks the connection to enable temp-log notifications and waits up to 30 s in 100 ms steps
     * for OnNotificationEnabledResult or a nonzero error code. If the flag is still false
     * afterwards, the next pass tries again.
     */
    private void setupBleNotifications4TempLog() throws Exception {
        mNewErrorCode = 0;
        if (!mDevConnection.setupBleNotifications(TEMPLOG_SERVICE_GWPRO, TEMPLOG_RESPONSE_CHA_GWPRO)) {
            Thread.sleep(3000);
        }
        else {
            //wait for 30s max
            long timetowait = 30000;
            while (timetowait > 0 && !mBleNotificationsReady4TempLog && mNewErrorCode == 0) {
                Thread.sleep(100);
                timetowait = timetowait - 100;
            }
        }
    }
    /**
     * Sends one temp-log request and waits up to 5 min for the transfer to finish, fail, or be
     * cancelled by clearing the params. Error 3 with a PIN pending keeps the params, so the
     * request repeats after the PIN is written; other error codes drop the params and pause 10 s.
     * Without an error code, a failed write or a timeout is reported and the params stay, so the
     * request is sent again.
     */
    private void runTempLogRequest() throws Exception {
        //run temp log request
        mTempLogNotificationStarted = false;
        mTempLogNotificationReceived = false;
        mTempLogNumNotifications = 0;
        mTempLogNotifDataLen = null;
        mTempLogNotifDataLenExpected = null;
        mTempLogNotifData = null;
        mTempLogReqError = false;
        // Wraps from 255 to 1, so 0 is never used once requests start; the device echoes the low
        // byte.
        mSignalRequestContext = mSignalRequestContext < 255 ? mSignalRequestContext + 1 : 1;
        mNewErrorCode = 0;
        // Set before the write, so that an answer notified before the write returns is not
        // overwritten.
        if (mTempLogStore != null) {
            mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.DATA_REQUESTED);
        }
        if (!requestTempLogFromDevice(mSignalRequestContext, mTempLogRequestParams)) {
            if (mTempLogStore != null) {
                mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_REQUEST);
            }
            Thread.sleep(3000);
        }
        else {
            //wait for 5min max and read temp log reponse from device
            long timetowait = 300000;
            while (timetowait > 0 && mTempLogRequestParams != null && mNewErrorCode == 0 && !mTempLogReqError && !mTempLogNotificationReceived) {
                Thread.sleep(100);
                timetowait = timetowait - 100;
            }
            if (mNewErrorCode != 0) {
                if (mNewErrorCode == 3 && !StringUtils.isEmpty(mSetPinRequest)) {
                    Thread.sleep(500);
                }
                else {
                    mTempLogRequestParams = null;
                    Thread.sleep(SLEEP_MS_DELAY_AFER_ERROR_TEMPLOG);
                }
            }
            else {
                if (mTempLogStore != null) {
                    if (mTempLogReqError) {
                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_REQUEST);
                    }
                    else if (!mTempLogNotificationReceived) {
                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.TIMEOUT);
                    }
                    Thread.sleep(3000);
                }
            }
        }
    }
    /**
     * Builds a 9-byte request: the context, then start and end times as little-endian 32-bit
     * seconds. An end time of 1,000,000,000,000 ms becomes 1,000,000,000 s, written as 00 CA 9A
     * 3B.
     */
    private boolean requestTempLogFromDevice(int reqContext, TempLogBLE.RequestParams requestParams) {
        if (requestParams != null) {
            long timestamp2 = requestParams.getTimeEnd() / 1000;
            long timestamp1 = requestParams.getTimeStart() / 1000;
            byte[] data = new byte[9];
            data[0] = (byte)(reqContext & 0xFF);
            data = addTimeBytes(data, 1, timestamp1);
            data = addTimeBytes(data, 1 + 4, timestamp2);
            return mDevConnection.requestWriteBtCha(TEMPLOG_SERVICE_GWPRO, TEMPLOG_REQEST_CHA_GWPRO, data);
        }
        return false;
    }
    /**
     * Writes the low 32 bits of the value at offset, low byte first; returns null when the four
     * bytes do not fit.
     */
    private byte[] addTimeBytes(byte[] data, int offset, long timeAsTimestamp) {
        try {
            if (data != null && offset + 4 <= data.length) {
                //little endian
                data[offset] = (byte) (timeAsTimestamp & 0xFF);
                data[offset + 1] = (byte) ((timeAsTimestamp >> 8) & 0xFF);
                data[offset + 2] = (byte) ((timeAsTimestamp >> 16) & 0xFF);
                data[offset + 3] = (byte) ((timeAsTimestamp >> 24) & 0xFF);
                return data;
            } else {
                return null;
            }
        }
        catch (Exception ex) {
            return null;
        }
    }
    private boolean readTempLogReponseFromDevice() {
        return mDevConnection.requestReadBtCha(TEMPLOG_SERVICE_GWPRO, TEMPLOG_RESPONSE_CHA_GWPRO);
    }
    /**
     * A failed request write ends runTempLogRequest's wait through mTempLogReqError; success needs
     * no action because the data arrives as notifications.
     */
    public synchronized void OnTempLogRequestBtDev(boolean status) {
        if (mTempLogRequestParams != null ) {
            if (!status) {
                mTempLogReqError = true;
            }
        }
    }
    /**
     * Reassembles a temp-log transfer from notifications. The first chunk must echo
     * mSignalRequestContext and carries length and error code in the same places as a signal
     * response; later chunks are appended as they are. The transfer is complete when the received
     * count equals dataLen + 1.
     */
    public synchronized void OnTempLogNotificationBtDev(byte[] data) {
        if (mTempLogRequestParams != null && data != null) {
            if (mTempLogNotifDataLen == null) {
                // An empty or mismatched first chunk is reported as ERROR and ignored, so the next
                // chunk is again treated as a first one.
                if (data.length <= 0 || data[0] != (byte) (mSignalRequestContext & 0xFF)) {
                    mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR);
                } else {
                    int dataLen = readDataLenFromResponse(data);
                    byte errorCode = readErrorCodeFromResponse(data);
                    mNewErrorCode = errorCode;
                    if (errorCode != 0) {
                        if (errorCode == 2) {
                            mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_SERVICE_NOT_ENABLED);
                            mErrorCode = errorCode;
                        } else if (errorCode == 3) {
                            if (!StringUtils.isEmpty(mLastPinWritten)) {
                                // There is a thread which is meanwhile trying to write a new pin to device
                                // Set the new pin temporarily as current one set
                                // NOTE: This can create a loop, but using this case is not expected to be really happening. However might happen when there
                                //       is a timing problem occurring between writing a pin and reading pin wrong reponse.
                                mSetPinRequest = mLastPinWritten;
                                mErrorCode = 0;
                            } else {
                                mErrorCode = errorCode;
                                mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_PIN_MISSING);
                            }
                        } else if (errorCode == 4) {
                            mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_PIN_WRONG);
                            mErrorCode = errorCode;
                        } else {
                            mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR);
                            mErrorCode = errorCode;
                        }
                    } else if (dataLen < 0 || (long) dataLen + 1 > Integer.MAX_VALUE || data.length > (long) dataLen + 1) {
                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_DATA_LEN);
                        mTempLogRequestParams = null;
                        mTempLogNotificationReceived = true;
                        mErrorCode = errorCode;
                    } else {
                        mTempLogNotificationStarted = true;
                        // The total includes byte 0, which dataLen does not count.
                        mTempLogNotifDataLenExpected = dataLen + 1;
                        mTempLogNotifData = Arrays.copyOf(data, data.length);
                        mTempLogNotifDataLen = data.length;
                        mTempLogNumNotifications++;
                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.DATA_STARTED);
                        mErrorCode = errorCode;
                    }
                    if (mBleAuth != null) {
                        mBleAuth.updateBleErrorCode(mErrorCode);
                    }
                    if (mDevConnection != null) {
                        mDevConnection.updateBleErrorCode(mErrorCode);
                    }
                }
            } else {
                // A follow-up chunk is accepted only if it does not overrun the expected total; an
                // empty chunk is ignored.
                if (data.length > 0 && mTempLogNotifDataLen + data.length <= mTempLogNotifDataLenExpected) {
                    int dataLenReceived = mTempLogNotifDataLen;
                    if (mTempLogNotifData.length < dataLenReceived + data.length) {
                        // Grows by doubling but never past the expected total: with 500 bytes
                        // expected and 20-byte chunks, capacity goes 20, 40, 80, 160, 320, then
                        // 500.
                        int newCapacity = Math.min(mTempLogNotifDataLenExpected,
                                Math.max(dataLenReceived + data.length, mTempLogNotifData.length * 2));
                        mTempLogNotifData = Arrays.copyOf(mTempLogNotifData, newCapacity);
                    }
                    for (byte b : data) {
                        mTempLogNotifData[dataLenReceived] = b;
                        dataLenReceived++;
                    }
                    mTempLogNotifDataLen = dataLenReceived;
                    mTempLogNumNotifications++;
                    mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.DATA_RECEIVING);
                } else if (data.length > 0) {
                    mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_DATA_LEN);
                    mTempLogRequestParams = null;
                    mTempLogNotificationReceived = true;
                }
            }
            // The buffer is then exactly dataLen + 1 bytes, header included. The store's return
            // value replaces the request params, so a null from it stops further temp-log
            // requests.
            if (mTempLogNotifDataLen != null && mTempLogNotifDataLenExpected != null && mTempLogNotifDataLen.intValue() == mTempLogNotifDataLenExpected.intValue()) {
                mTempLogRequestParams = mTempLogStore.updateTempLogData(TempLogBLE.TempLogState.DATA_RECEIVED, mTempLogNotifData);
                mTempLogNotificationReceived = true;
            }
        }
    }
    /**
     * Returns true once BleAuth holds an IMEI; if the read request itself fails it pauses 3 s and
     * returns false.
     */
    private boolean readImeiFromDevice() throws Exception {
        // OnImeiResponseBtDev clears this flag once a non-empty imei is parsed, which ends the 10
        // s wait. Set before the read, so that an answer that comes before the read returns is
        // not dropped.
        mReadImeiRequested = true;
        if (mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, READ_IMEI_CHA_GWPRO)) {
            //wait for 10s max
            long timetowait = 10000;
            while (timetowait > 0 && mReadImeiRequested) {
                Thread.sleep(100);
                timetowait = timetowait - 100;
            }
            // The flag is cleared on every path, so an answer that arrives after this point is
            // ignored.
            if (mBleAuth.hasImei()) {
                mReadImeiRequested = false;
                Thread.sleep(500);
                return true;
            }
            mReadImeiRequested = false;
        }
        else {
            mReadImeiRequested = false;
            Thread.sleep(3000);
        }
        return false;
    }

    /**
     * Sends the PIN as ISO-8859-1 bytes; a null or empty PIN is not sent.
     */
    private boolean writePin2Device(String pin) {
        if (!StringUtils.isEmpty(pin)) {
            return mDevConnection.requestWriteBtCha(PIN_SERVICE_GWPRO, PIN_WRITE_CHA_GWPRO, pin.getBytes(StandardCharsets.ISO_8859_1));
        }
        return false;
    }
    /**
     * Sends the new PIN and waits up to 30 s for the state to leave CHANGING, reading the response
     * once each time the write callback raises the flag. A state still CHANGING at the end is
     * forced to NOK, so the worker does not pick this job again.
     */
    private boolean runPinChangeRequest() throws Exception {
        mAuthRequestContext = mAuthRequestContext < 255 ? mAuthRequestContext + 1 : 1;
        mReadPinChangeResponse = false;
        if (writeNewPin2Device()) {
            //wait for 30s max
            long timetowait = 30000;
            while (timetowait > 0 && mBleAuth.getPinState() == BleAuth.pin_state.CHANGING) {
                if (mReadPinChangeResponse) {
                    readPinChangeResponse();
                    mReadPinChangeResponse = false;
                }
                Thread.sleep((long) 100);
                timetowait = timetowait - 100;
            }
            // Any final state, NONE, CHANGED or NOK, counts as an answer.
            if(mBleAuth.getPinState() != BleAuth.pin_state.CHANGING) {
                Thread.sleep((long) 500);
                return true;
            }
            else {
                //forcefully set state to NOK - maybe not yet set because of just than happening disconnection
                mBleAuth.setPinState(BleAuth.pin_state.NOK);
            }
        }
        else {
            Thread.sleep((long) 3000);
        }
        return false;
    }
    /**
     * Payload is the context, the PIN length, the PIN bytes and one more byte. PIN 1234 without
     * activation gives 7 bytes ending in 0; when activation is OK that byte is 0x64, i.e. 100,
     * followed by 100 code bytes, 107 bytes in all.
     */
    private boolean writeNewPin2Device() {
        String newPin = mBleAuth.getNewPin();
        String imei = mBleAuth.getImei();
        if (newPin != null && imei != null) {
            byte[] newPinBytes = newPin.getBytes(StandardCharsets.ISO_8859_1);
            int newPinLen = newPinBytes.length;
            if (newPinLen > 255) {
                return false;
            }
            else {
                boolean withCode = mBleAuth.getActState() == BleAuth.activation_state.OK;
                byte[] data = new byte[2 + newPinLen + 1 + (withCode ? 100 : 0)];
                data[0] = (byte) (mAuthRequestContext & 0xFF);
                data[1] = (byte) (newPinLen & 0xFF);
                for (int i = 0; i < newPinLen; i++) {
                    data[1 + i + 1] = (byte) (newPinBytes[i] & 0xFF);
                }
                if (withCode) {
                    String codeAct = BtServiceCodeGen.generate_code_for_imei(mBleAuth.getImei());
                    if (codeAct != null && codeAct.length() == 200) {
                        data[1 + newPinLen + 1] = (byte) 0x64;
                        for (int i = 0; i < 200; i+=2) {
                            // Two hex digits form one byte, e.g. characters A5 give 0xA5, so 200
                            // characters give the 100 bytes.
                            byte codeByte = (byte)((Character.digit(codeAct.charAt(i), 16) << 4) + Character.digit(codeAct.charAt(i+1), 16));
                            data[1 + newPinLen + 2 + i/2] = (byte) (codeByte & 0xFF);
                        }
                    }
                    else {
                        return false;
                    }
                }
                return mDevConnection.requestWriteBtCha(PIN_SERVICE_GWPRO, PIN_CHANGE_REQUEST_CHA_GWPRO, data);
            }
        }
        return false;
    }
    private boolean readPinChangeResponse() {
        return mDevConnection.requestReadBtCha(PIN_SERVICE_GWPRO, PIN_CHANGE_RESPONSE_CHA_GWPRO);
    }
    /**
     * Uses the same wait pattern as runPinChangeRequest for the activation request; a state still
     * RUNNING after 30 s is forced to ERROR, so the worker does not pick this job again.
     */
    private boolean runServiceActivationRequest() throws Exception {
        mAuthRequestContext = mAuthRequestContext < 255 ? mAuthRequestContext + 1 : 1;
        mReadActivationResponse = false;
        if (writeActivation2Device()) {
            //wait for 30s max
            long timetowait = 30000;
            while (timetowait > 0 && mBleAuth.getServState() == BleAuth.service_state.RUNNING) {
                if (mReadActivationResponse) {
                    readActivationResponse();
                    mReadActivationResponse = false;
                }
                Thread.sleep((long) 100);
                timetowait = timetowait - 100;
            }
            if(mBleAuth.getServState() != BleAuth.service_state.RUNNING) {
                Thread.sleep((long) 500);
                return true;
            }
            else {
                //forcefully set state to ERROR - maybe not yet set because of just than happening disconnection
                mBleAuth.setServState(BleAuth.service_state.ERROR);
            }
        }
        else {
            Thread.sleep((long) 3000);
        }
        return false;
    }
    /**
     * Payload is the context, 0x64, 100 code bytes, a little-endian 32-bit service value, the PIN
     * length and the PIN, which is the last six characters of the 12-character code: 113 bytes for
     * an ASCII code. Nothing is sent unless activation is OK, the code has 12 characters and the
     * generated code has 200 characters.
     */
    private boolean writeActivation2Device() {
        String imei = mBleAuth.getImei();
        String qrCode = mBleAuth.getActState() == BleAuth.activation_state.OK ? mBleAuth.getQrCode() : null;
        //Build data to be written with current code and activation code and service values to be enabled
        if (imei != null&& qrCode != null && qrCode.length() == 12 ) {
            String activationPin = qrCode.substring(6);
            byte[] activationPinBytes = activationPin.getBytes(StandardCharsets.ISO_8859_1);
            int activationPinLen = activationPinBytes.length;
            byte[] data = new byte[2 + 100 + 4 + 1 + activationPinLen];
            data[0] = (byte) (mAuthRequestContext & 0xFF);
            data[1] = (byte) 0x64;
            String codeAct = BtServiceCodeGen.generate_code_for_imei(mBleAuth.getImei());
            if (codeAct != null && codeAct.length() == 200) {
                for (int i = 0; i < 200; i+=2) {
                    byte codeByte = (byte)((Character.digit(codeAct.charAt(i), 16) << 4) + Character.digit(codeAct.charAt(i+1), 16));
                    data[2 + 0 + i/2] = (byte) (codeByte & 0xFF);
                }
                // Requests value 3, which OnActivationStateBtDev maps to SIGNALS_TEMPLOG.
                int serviceValue = 3; //signals and templog
                data[2 + 100] = (byte) (serviceValue & 0xFF);
                data[2 + 100 + 1] = (byte) ((serviceValue >> 8) & 0xFF);
                data[2 + 100 + 2] = (byte) ((serviceValue >> 16) & 0xFF);
                data[2 + 100 + 3] = (byte) ((serviceValue >> 24) & 0xFF);
                data[2 + 100 + 4] = (byte) (activationPinLen & 0xFF);
                for (int i = 0; i < activationPinLen; i++) {
                    data[2 + 100 + 4 + 1 + i] = (byte) (activationPinBytes[i] & 0xFF);
                }
                return mDevConnection.requestWriteBtCha(ACTIVATION_SERVICE_GWPRO, ACTIVATION_REQUEST_CHA_GWPRO, data);
            }
        }
        return false;
    }
    private boolean readActivationResponse() {
        return mDevConnection.requestReadBtCha(ACTIVATION_SERVICE_GWPRO, ACTIVATION_RESPONSE_CHA_GWPRO);
    }
    /**
     * Takes the head of the queue, writes the request and waits up to 30 s for
     * OnSignalResponseBtDev to clear mCurSignal2Read, issuing a read each time mReadRequest is
     * raised. A failed write, an error code or a timeout puts the signal back at the head, so
     * queue order is kept and the read is retried.
     */
    private void runSignalRequest() throws Exception {
        //read first signal from queue
        synchronized (this) {
            if (mSignals2ReadQueue.isEmpty()) {
                return;
            }
            mCurSignal2Read = mSignals2ReadQueue.remove(0);
        }
        mSignalRequestContext = mSignalRequestContext < 255 ? mSignalRequestContext + 1 : 1;
        mNewErrorCode = 0;
        if (!requestSignalFromDevice(mSignalRequestContext, mCurSignal2Read)) {
            synchronized (this) {
                //push back to queue in case of error
                if (mCurSignal2Read != null && mSignals2ReadQueue != null) {
                    mSignals2ReadQueue.add(0, mCurSignal2Read);
                }
                mCurSignal2Read = null;
            }
            Thread.sleep(3000);
        }
        else {
            //wait for 30s max for the response
            long timetowait = 30000;
            while (timetowait > 0 && mCurSignal2Read != null && mNewErrorCode == 0) {
                if (mReadRequest) {
                    mReadRequest = false;
                    readSignalReponseFromDevice();
                }
                Thread.sleep(100);
                timetowait = timetowait - 100;
            }
            // An error code pauses 3 s before the next pass, e.g. giving a PIN re-queued by the
            // error-3 branch the next turn.
            if (mNewErrorCode != 0) {
                Thread.sleep(SLEEP_MS_DELAY_AFER_ERROR_SIGNAL);
            }
            synchronized (this) {
                if (mCurSignal2Read != null) {
                    //push back in case not processed data from device although request bt device was ok (e.g. disconnected in between)
                    if (mCurSignal2Read != null && mSignals2ReadQueue != null) {
                        mSignals2ReadQueue.add(0, mCurSignal2Read);
                    }
                }
                mCurSignal2Read = null;
            }
        }
    }
    /**
     * Three-byte request: context, group id, signal id.
     */
    private boolean requestSignalFromDevice(int reqContext, BtSignalIds signalIds) {
        if (signalIds != null) {
            byte[] data = {(byte) (reqContext & 0xFF), signalIds.groupId, signalIds.signalId};
            return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, SIGNALS_REQUEST_CHA_GWPRO, data);
        }
        return false;
    }

    private boolean readSignalReponseFromDevice() {
        return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, SIGNALS_RESPONSE_CHA_GWPRO);
    }

    /**
     * Routes read results by characteristic; a failed read hands null to the handler, which
     * ignores it.
     */
    @Override
    public void OnReadResult(UUID cha, boolean status, byte[] data) {
        if (cha.compareTo(SIGNALS_RESPONSE_CHA_GWPRO) == 0) {
            OnSignalResponseBtDev(status ? data : null);
        }
        else if (cha.compareTo(READ_IMEI_CHA_GWPRO) == 0) {
            OnImeiResponseBtDev(status ? data : null);
        }
        else if (cha.compareTo(PIN_CHANGE_RESPONSE_CHA_GWPRO) == 0) {
            OnPinChangeResponseBtDev(status ? data : null);
        }
        else if (cha.compareTo(ACTIVATION_RESPONSE_CHA_GWPRO) == 0) {
            OnActivationStateBtDev(status ? data : null);
        }
    }

    /**
     * Routes write results by characteristic; a failed write passes null, which the signal, PIN,
     * PIN-change and activation handlers treat as failure and may answer by deactivating the
     * worker.
     */
    @Override
    public void OnWriteResult(UUID cha, boolean status, byte[] data) {
        if (cha.compareTo(SIGNALS_REQUEST_CHA_GWPRO) == 0) {
            OnSignalRequestBtDev(status ? data : null);
        }
        else if (cha.compareTo(PIN_WRITE_CHA_GWPRO) == 0) {
            OnPinRequestBtDev(status ? data : null);
        }
        else if (cha.compareTo(PIN_CHANGE_REQUEST_CHA_GWPRO) == 0) {
            OnPinChangeRequestBtDev(status ? data : null);
        }
        else if (cha.compareTo(ACTIVATION_REQUEST_CHA_GWPRO) == 0) {
            OnActivationRequestBtDev(status ? data : null);
        }
        else if (cha.compareTo(TEMPLOG_REQEST_CHA_GWPRO) == 0) {
            OnTempLogRequestBtDev(status);
        }
    }

    /**
     * Only the temp-log response characteristic is tracked; clearData resets the flag.
     */
    @Override
    public void OnNotificationEnabledResult(UUID cha, boolean ready) {
        if (cha.compareTo(TEMPLOG_RESPONSE_CHA_GWPRO) == 0) {
            mBleNotificationsReady4TempLog = ready;
        }
    }
    /**
     * Notifications are used only for temp-log data.
     */
    @Override
    public synchronized void onCharacteristicChanged(UUID cha, byte[] data) {
        if (cha.compareTo(TEMPLOG_RESPONSE_CHA_GWPRO) == 0) {
            OnTempLogNotificationBtDev(data);
        }
    }
}
