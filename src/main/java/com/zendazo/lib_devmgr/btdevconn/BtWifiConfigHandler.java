/*
 * Runs as its own thread and keeps a device's wifi setting in step with an IBtObuWifiConfig model
 * by reading and writing two Bluetooth characteristics through IDevBtConnection. While active,
 * run() polls every 500 ms. advanceStateMachine picks the next step from the model, and
 * runStateMachineRequest sends at most one request at a time. The OnReadResult and OnWriteResult
 * callbacks then decode the 4-byte reply, update the model and pick the following step. All step
 * state is shared between the polling thread and the callbacks under the object's monitor, and
 * nothing is sent until activate() is called after start().
 */
package com.zendazo.lib_devmgr.btdevconn;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BtWifiConfigHandler extends Thread implements BtClient
{

    private static final String TAG = "BtWifiConfigHandler";

    //Bluetooth service and characteristic UUIDs
    public static final UUID WIFICFG_SERVICE_GWBASIC = UUID.fromString("57ad0400-c52d-4719-9149-52a15daa5cab");
    public static final UUID WIFICFG_CONFIGURE_CHA_GWBASIC = UUID.fromString("57ad0401-c52d-4719-9149-52a15daa5cab");
    public static final UUID WIFICFG_STATE_CHA_GWBASIC = UUID.fromString("57ad0402-c52d-4719-9149-52a15daa5cab");

    /**
     * Steps of the sync cycle; NONE means idle and ERROR means the last send or reply failed and
     * the step must be chosen again.
     */
    enum wifi_statemachine
    {
        NONE,
        READING_CONFIG,
        WRITING_CONFIG,
        READING_STATE,
        ERROR
    }

    /**
     * Current step, read by the callbacks to accept only the reply that matches the request in
     * flight.
     */
    wifi_statemachine statemachine = wifi_statemachine.NONE;
    /**
     * Time of the last step decision; null means no check has run since resetStates, which makes
     * the loop evaluate immediately, and otherwise it drives the 10 s idle poll and the 30 s
     * request timeout.
     */
    Date dateStateChange = null;
    /**
     * True while a sent request awaits its callback, so runStateMachineRequest sends nothing more
     * until the reply or the timeout clears it.
     */
    private boolean requestRunning = false;
    /**
     * Forces a fresh evaluation on the next idle tick; cleared only when advanceStateMachine
     * settles into NONE.
     */
    private boolean changeRequestedByUser = false;
    private IBtObuWifiConfig mWifiConfig;
    /**
     * Value of the last write that was actually sent, compared against the value the device echoes
     * in OnWriteResult.
     */
    private Long lastConfigValueWriteReq = null;
    private Long lastConfigValueWritten = null;
    private AtomicBoolean mIsActive = new AtomicBoolean(false);
    private AtomicBoolean mShutdownRequested = new AtomicBoolean(false);
    private IDevBtConnection mDevConnection;

    public BtWifiConfigHandler(IDevBtConnection aDevConnection, IBtObuWifiConfig wifiConfig)
    {
        super(TAG);
        mWifiConfig = wifiConfig;
        mDevConnection = aDevConnection;
    }

    /**
     * Not synchronized; the flag is picked up on the loop's next idle pass rather than
     * interrupting a request in flight.
     */
    public void changeRequestedByUser()
    {
        changeRequestedByUser = true;
    }

    /**
     * Called at the start of each active period so a new activation starts a full read cycle with
     * no stale pending request.
     */
    private void resetStates()
    {
        requestRunning = false;
        statemachine = wifi_statemachine.NONE;
        dateStateChange = null;
        lastConfigValueWriteReq = null;
        lastConfigValueWritten = null;
    }

    public void activate()
    {
        mIsActive.set(true);
    }

    public boolean isActive()
    {
        return mIsActive.get();
    }

    /**
     * The inner loop exits on its next check; a reply arriving afterwards is ignored because the
     * step is now NONE.
     */
    public synchronized void deactivate()
    {
        mIsActive.set(false);
        statemachine = wifi_statemachine.NONE;
    }

    /**
     * The outer loop ends once its current sleep or inner pass finishes; the thread is not
     * interrupted.
     */
    public synchronized void shutdown()
    {
        mShutdownRequested.set(true);
        mIsActive.set(false);
    }

    public wifi_statemachine getHandlerState(){
        return statemachine;
    }

    public void run()
    {
        while (mShutdownRequested.get() == false)
        {
            try
            {
                // The 5 s wait also paces recovery, since any exception in the inner loop falls to
                // the empty catch and the cycle restarts here with reset state.
                Thread.sleep(5000);
                resetStates();
                while (mIsActive.get())
                {
                    synchronized (this)
                    {
                        Date now = new Date();
                        // A request with no callback after 30 s is dropped, so the next pass can
                        // send again.
                        if (requestRunning && now.getTime() - dateStateChange.getTime() > 30000)
                            //internal timeout - maybe request was lost
                            requestRunning = false;
                        else if (statemachine == wifi_statemachine.ERROR)
                        {
                            // Pauses before retrying after a failure, then re-derives the step
                            // from the model instead of repeating the failed one.
                            Thread.sleep(500);
                            advanceStateMachine();
                            runStateMachineRequest();
                        } else if (statemachine != wifi_statemachine.NONE)
                            runStateMachineRequest();
                        else if (dateStateChange == null || changeRequestedByUser)
                        {
                            // A first check after activation or a user request re-derives the step
                            // from the model; any other non-NONE step just re-runs its request,
                            // which returns at once while one is pending.
                            advanceStateMachine();
                            runStateMachineRequest();
                        } else
                        {
                            // When idle, the hardware state is re-read every 10 s; after the read
                            // succeeds, advanceStateMachine stamps a new time and the wait starts
                            // over.
                            if (now.getTime() - dateStateChange.getTime() > 10000)
                            {
                                statemachine = wifi_statemachine.READING_STATE;
                                runStateMachineRequest();
                            }
                        }
                    }
                    Thread.sleep(500);
                }
            } catch (Exception ex)
            {
            }
        }
    }

    private synchronized void onReadConfig(byte[] value)
    {
        if (mWifiConfig == null)
            return;
        if (value != null && value.length == 4)
        {
            // Assembles an unsigned 32-bit little-endian value, for example bytes 10 0E 00 00 give
            // 0x0E10 = 3600.
            long newConfValue = 0;
            newConfValue |= (value[0] & 0xFF);
            newConfValue |= (long) (value[1] & 0xFF) << 8;
            newConfValue |= (long) (value[2] & 0xFF) << 16;
            newConfValue |= (long) (value[3] & 0xFF) << 24;

            // 0 and 1 are fixed modes; any other value is taken as a timed enable and passed on as
            // the configured timeout.
            if (newConfValue == 0)
                mWifiConfig.updateWifiState(BtObuWifiState.wifiState.DISABLED, 0, null, 0);
            else if (newConfValue == 1)
                mWifiConfig.updateWifiState(BtObuWifiState.wifiState.ENABLED_PERMANENT, 0, null, 0);
            else
            {
                mWifiConfig.updateWifiState(BtObuWifiState.wifiState.ENABLED_TIMED, newConfValue, null, 0);
            }
        } else
        {
            mWifiConfig.updateWifiState(BtObuWifiState.wifiState.ERROR, 0, null, 0);
            return;
        }
    }

    private synchronized void onReadState(byte[] value)
    {
        if (mWifiConfig == null)
            return;
        if (value != null && value.length == 4)
        {
            long newStateValue = 0;
            newStateValue |= (value[0] & 0xFF);
            newStateValue |= (long) (value[1] & 0xFF) << 8;
            newStateValue |= (long) (value[2] & 0xFF) << 16;
            newStateValue |= (long) (value[3] & 0xFF) << 24;

            if (newStateValue == 0)
                mWifiConfig.updateWifiState(null, 0, BtObuWifiState.wifiState.DISABLED, 0);
            else if (newStateValue == 1)
                mWifiConfig.updateWifiState(null, 0, BtObuWifiState.wifiState.ENABLED_PERMANENT, 0);
            else
            {
                mWifiConfig.updateWifiState(null, 0, BtObuWifiState.wifiState.ENABLED_TIMED, newStateValue);
            }
        } else
        {
            mWifiConfig.updateWifiState(null, 0, BtObuWifiState.wifiState.ERROR, 0);
            return;
        }
    }


    /**
     * The three guards make it a no-op without a model, without a connection or while a request is
     * pending.
     */
    private synchronized void runStateMachineRequest()
    {
        if (mWifiConfig == null)
            return;
        if (mDevConnection == null)
            return;
        if (requestRunning)
            return;

        if (statemachine == wifi_statemachine.READING_CONFIG)
            requestRunning = requestReadConfig();
        else if (statemachine == wifi_statemachine.READING_STATE)
            requestRunning = requestReadHwState();
        else if (statemachine == wifi_statemachine.WRITING_CONFIG)
        {
            BtObuWifiState wifistate = mWifiConfig.getObuWifiState();
            long configstate = getTargetConfigValue(wifistate.getTargetState());
            requestRunning = requestWriteConfig(configstate);
        }

        // A send that was refused marks the step as ERROR, and the run loop retries it after 500
        // ms.
        if (!requestRunning && statemachine != wifi_statemachine.NONE)
            statemachine = wifi_statemachine.ERROR;
    }

    /**
     * check wifi config of Obu
     */
    private synchronized void advanceStateMachine()
    {
        if (mWifiConfig == null)
            return;

        // Steps are chosen in priority order: the config is read first, then the detected state,
        // then a write if the target differs and is defined.
        BtObuWifiState wifiState = mWifiConfig.getObuWifiState();

        if (wifiState.getConfiguredState() == BtObuWifiState.wifiState.UNDEFINED || wifiState.getConfiguredState() == BtObuWifiState.wifiState.ERROR)
            statemachine = wifi_statemachine.READING_CONFIG;
        else if (wifiState.getDetectedState() == BtObuWifiState.wifiState.UNDEFINED || wifiState.getDetectedState() == BtObuWifiState.wifiState.ERROR)
            statemachine = wifi_statemachine.READING_STATE;
        else if (wifiState.getTargetState() != wifiState.getConfiguredState() && wifiState.getTargetState() != BtObuWifiState.wifiState.UNDEFINED)
            statemachine = wifi_statemachine.WRITING_CONFIG;
        else
        {
            if (wifiState.getTargetState() == BtObuWifiState.wifiState.ENABLED_TIMED
                    && wifiState.getConfiguredState() == BtObuWifiState.wifiState.ENABLED_TIMED)
            {
                Date now = new Date();
                long timeoutMsec =  wifiState.getTimeoutConfigured() * 1000L;
                // The configured timeout is in seconds and is scaled to milliseconds to compare
                // with the clock; the timed config is rewritten once less than the re-request
                // threshold remains before it ends.
                if (timeoutMsec - now.getTime() < BtObuWifiState.TIMED_WIFI_DEFAULT_REREQUEST_TRESHOLD)
                {
                    statemachine = wifi_statemachine.WRITING_CONFIG;
                    // This path returns early, so changeRequestedByUser stays set and the loop
                    // re-evaluates after the write.
                    dateStateChange = now;
                    return;
                }
            }
            statemachine = wifi_statemachine.NONE;
            changeRequestedByUser = false;
        }
        dateStateChange = new Date();
    }

    /**
     * Maps the target mode to the wire value used by onReadConfig: permanent gives 1, timed gives
     * the default timeout, and everything else gives 0.
     */
    private long getTargetConfigValue(BtObuWifiState.wifiState wifiState)
    {
        if (wifiState == BtObuWifiState.wifiState.ENABLED_PERMANENT)
            return 1;
        else if (wifiState == BtObuWifiState.wifiState.ENABLED_TIMED)
            return BtObuWifiState.TIMED_WIFI_DEFAULT_TIMEOUT;
        else if (wifiState == BtObuWifiState.wifiState.DISABLED)
            return 0;
        else
            return 0;
    }

    private synchronized void onRequestFailed()
    {
        statemachine = wifi_statemachine.ERROR;
        requestRunning = false;
    }

    /**
     * Bluetooth method to read the wifi config.
     *
     * @return true if read-event request was sent
     */
    private boolean requestReadConfig()
    {
        return mDevConnection.requestReadBtCha(WIFICFG_SERVICE_GWBASIC, WIFICFG_CONFIGURE_CHA_GWBASIC);
    }

    /**
     * Bluetooth method to get wifi state.
     *
     * @return true if read-event request was sent
     */
    private boolean requestReadHwState()
    {
        return mDevConnection.requestReadBtCha(WIFICFG_SERVICE_GWBASIC, BtWifiConfigHandler.WIFICFG_STATE_CHA_GWBASIC);
    }

    /**
     * Bluetooth method to write the wifi config.
     *
     * @return true if write-event request was sent
     */
    private boolean requestWriteConfig(long configVal)
    {
        // Encodes the low 32 bits little-endian, the inverse of the decoding in the read
        // callbacks; for example 1 becomes 01 00 00 00.
        byte[] intBytes = new byte[]{
                (byte) (configVal & 0xFF),
                (byte) ((configVal >> 8) & 0xFF),
                (byte) ((configVal >> 16) & 0xFF),
                (byte) (0xFF & (configVal >> 24))};

        lastConfigValueWritten = null;
        boolean requestrun = mDevConnection.requestWriteBtCha(WIFICFG_SERVICE_GWBASIC, WIFICFG_CONFIGURE_CHA_GWBASIC, intBytes);
        // The value is recorded only if the send was accepted, so a refused send cannot be matched
        // by a later echo.
        if (requestrun)
            lastConfigValueWriteReq = configVal;
        else
            lastConfigValueWriteReq = null;
        return requestrun;
    }

    @Override
    public synchronized void OnReadResult(UUID characteristicUUID, boolean success, byte[] value)
    {
        // Only a reply for the characteristic the current step asked for is handled; any other
        // read result is ignored.
        if (statemachine == wifi_statemachine.READING_CONFIG && characteristicUUID.compareTo(WIFICFG_CONFIGURE_CHA_GWBASIC) == 0)
        {
            if (success)
            {
                onReadConfig(value);
                advanceStateMachine();
            } else
            {
                onRequestFailed();
            }
            // Cleared after the next step is chosen, so the run loop's next pass sends that step's
            // request.
            requestRunning = false;
        } else if (statemachine == wifi_statemachine.READING_STATE && characteristicUUID.compareTo(WIFICFG_STATE_CHA_GWBASIC) == 0)
        {
            if (success)
            {
                onReadState(value);
                advanceStateMachine();
            } else
            {
                onRequestFailed();
            }
            requestRunning = false;
        }
    }

    @Override
    public synchronized void OnWriteResult(UUID characteristicUUID, boolean success, byte[] value)
    {
        if (statemachine == wifi_statemachine.WRITING_CONFIG && characteristicUUID.compareTo(WIFICFG_CONFIGURE_CHA_GWBASIC) == 0)
        {
            if (success)
            {
                Long valueLong = null;
                // A missing or odd-length echo leaves valueLong null, so the model is not reset.
                if (value != null && value.length == 4) //compare if written value has been confirmed correctly
                {
                    long newConfValue = 0;
                    newConfValue |= (value[0] & 0xFF);
                    newConfValue |= (long) (value[1] & 0xFF) << 8;
                    newConfValue |= (long) (value[2] & 0xFF) << 16;
                    newConfValue |= (long) (value[3] & 0xFF) << 24;
                    valueLong = newConfValue;
                }
                // When the echo matches, both states are reset to UNDEFINED, so
                // advanceStateMachine reads config and state back to confirm the write. When it
                // does not match, the target still differs from the configured state and a write
                // is chosen again.
                if (lastConfigValueWriteReq != null && valueLong != null && valueLong.longValue() == lastConfigValueWriteReq.longValue())
                {
                    //reset value to undefined so it will be read again
                    mWifiConfig.updateWifiState(BtObuWifiState.wifiState.UNDEFINED,0, BtObuWifiState.wifiState.UNDEFINED,0);
                }
                advanceStateMachine();
            } else
            {
                onRequestFailed();
            }
            requestRunning = false;
        }
    }

    @Override
    public synchronized void onCharacteristicChanged(UUID characteristicUUID, byte[] value)
    {
        //onCharacteristicChanged not needed here
    }

    @Override
    public void OnNotificationEnabledResult(UUID characteristicUUID, boolean success)
    {
        //notification-enabled not needed here
    }
}
