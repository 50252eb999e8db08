/*
 * Sends a message to the server through the Gats gateway. The message data is converted into Gats
 * application and transport PDUs, the server host and port are looked up, and the send is handed
 * to a ServerConnectionManager. The calling thread then blocks on the returned future, and each
 * failure is mapped to one of the interface's exceptions. The server settings are read lazily from
 * the Config component, cached in mServerConfig, and reread when either setting changes. Timer 1
 * drives the manager's housekeeping, and shutdown closes its client connections.
 */
package com.solmetor.app.proxy.standalone.connection;

import android.content.Context;

import com.torlerel.android.comp.comm.ICommService;
import com.torlerel.android.comp.comm.InvalidMessageFormatException;
import com.torlerel.android.comp.comm.InvalidUriException;
import com.torlerel.android.comp.comm.RecoverableException;
import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.AssetIdSupplier;
import com.solmetor.lib.proxy.common.connection.GatsPduHelper;
import com.zendazo.gats4j.FleetApplicationPdu;
import com.zendazo.gats4j.TransportPdu;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Component for sending messages to the server via the Gats gateway.
 */
public class CompCommServiceGatsGw extends Component implements ICommService
{
    private static final String TAG = "CommServiceGatsGw";

    /**
     * Owns the client connections; sendMessage, onTimer and onShutdown all delegate to this one
     * instance.
     */
    private final ServerConnectionManager mServerConnectionManager = new ServerConnectionManager();

    private final Context mContext;

    /**
     * Host name and port as read from the CPARAMS config group.
     */
    private static class ServerConfig
    {
        final String serverName;
        final int port;

        ServerConfig()
        {
            this.serverName = "";
            this.port = 0;
        }

        ServerConfig(String serverName, int port)
        {
            this.serverName = serverName;
            this.port = port;
        }
    }

    /**
     * Null until a query succeeds. A later failed query resets it to null, while a missing Config
     * component leaves the old value in place.
     */
    private ServerConfig mServerConfig;


    /**
     * @param id      Component ID chosen by the application developer
     * @param context the android context to interact with
     */
    public CompCommServiceGatsGw(String id, Context context)
    {
        super(id);
        mContext = context;
    }


    @Override
    public void onLoad()
    {
        // Only Changed_IND is subscribed; server items created later are picked up only through
        // getServerConfig, which queries again while mServerConfig is null.
        Messaging.addSubscriber(1,
                                new AppEventSubscriber("Config", "DB", "Changed_IND", mCompId, 0L));
    }

    @Override
    public void onShutdown()
    {
        mServerConnectionManager.onShutdown();
    }

    @Override
    public void trigger(ETFMessage msg)
    {
        AppEvent evt = (AppEvent) msg.getPayload();
        // Only a change to a config DB item that carries an item list is considered.
        if (evt.mService.equals("Config")
                && evt.mElement.equals("DB")
                && evt.mEvent.equals("Changed_IND")
                && evt.mData instanceof FvDataList)
        {
            String cfgItemName = ((FvDataList) evt.mData).getValueAsString("Name", "n/a");

            if (cfgItemName.equals("p_ServerName")
                    || cfgItemName.equals("p_ServerPort"))
            {
                // Both items are read again together, since either one may have changed.
                updateServerConfig();
            }
        }
    }

    @Override
    public void onTimer(int timerId)
    {
        if (timerId == 1)
        {
            // Timer 1 drives the manager's timeout and idle checks and its connection-state
            // signal.
            mServerConnectionManager.onTimer();
        }
    }

    @Override
    public IFvData sendMessage(String uri, IFvData data) throws InvalidUriException, InvalidMessageFormatException, RecoverableException
    {
        // A payload that is not a list is rejected before any PDU is built.
        if (!(data instanceof FvDataList))
        {
            throw new InvalidMessageFormatException();
        }

        try
        {
            FvDataList dataList = (FvDataList) data;
            // The same application id goes into both PDUs.
            long appId = GatsPduHelper.getGatsCtx(dataList);

            FleetApplicationPdu applicationPdu = GatsPduHelper.createApplicationPdu(dataList, appId);

            TransportPdu transportPdu = GatsPduHelper.createTransportPdu(applicationPdu, appId);

            SendResult sendResult;

            Trace.d(TAG, "sending message ...");
            try
            {
                // Can run a config query on this thread if nothing is cached; null means the
                // server settings are missing or incomplete.
                ServerConfig serverConfig = getServerConfig();
                if (serverConfig == null)
                {
                    throw new RecoverableException("No server configured");
                }

                // The asset id is upper-cased, and an empty id is reported as an invalid URI
                // rather than as a recoverable failure.
                String assetId = AssetIdSupplier.getBestAssetId(mContext).toUpperCase();
                if (StringUtils.isEmpty(assetId))
                {
                    throw new InvalidUriException("Host(Asset) ID is empty");
                }

                // get() blocks the calling thread until the manager's future is completed.
                Future<SendResult> sendResultFuture = mServerConnectionManager.sendMessage(assetId, serverConfig.serverName, serverConfig.port, transportPdu, applicationPdu.getTransparentData());
                sendResult = sendResultFuture.get();
            }
            catch (InterruptedException iex)
            {
                // The cause is only logged; the RecoverableException thrown here does not carry
                // it.
                Trace.e(TAG, "sendMessage was interrupted", iex);
                throw new RecoverableException("sendMessage was interrupted");
            }
            catch (ExecutionException eex)
            {
                Trace.e(TAG, "sendMessage caused an exception", eex);
                throw new RecoverableException("sendMessage caused an exception");
            }

            // SEND_FAILED and SEND_TIMEOUT both become RecoverableException; only SEND_SUCCESS
            // reaches the return below.
            switch (sendResult)
            {
                case SEND_SUCCESS:
                    Trace.d(TAG, "send success");
                    break;
                case SEND_FAILED:
                    Trace.e(TAG, "send failed");
                    throw new RecoverableException("send failed");
                case SEND_TIMEOUT:
                    Trace.e(TAG, "send timed out");
                    throw new RecoverableException("send timed out");
            }
        }
        catch (FvDataException fvDex)
        {
            // FvDataException from the PDU helpers is passed on as the cause of the format
            // exception.
            throw new InvalidMessageFormatException(fvDex);
        }

        // Nothing is returned on success; this service only sends and has no reply to pass back.
        return null;
    }

    /**
     * While nothing is cached, each call queries the Config component again.
     */
    private synchronized ServerConfig getServerConfig()
    {
        if (mServerConfig == null)
        {
            updateServerConfig();
        }
        return mServerConfig;
    }

    private synchronized void updateServerConfig()
    {
        // Synchronized with getServerConfig, so a reload from the trigger and a lookup from
        // sendMessage do not overlap.
        IConfig configService = (IConfig) Runtime.getComponent("Config");
        if (configService != null)
        {
            mServerConfig = queryServerConfig(configService);
        }
        else
        {
            Trace.e(TAG, "Config component not found");
        }
    }

    private ServerConfig queryServerConfig(IConfig configService)
    {
        final String CONFIG_GROUP = "CPARAMS";
        final String NAME_SERVER = "p_ServerName";
        final String NAME_PORT = "p_ServerPort";

        IConfig.ConfigResult serverNameResult = configService.getConfigItem(CONFIG_GROUP, NAME_SERVER);
        IConfig.ConfigResult portResult = configService.getConfigItem(CONFIG_GROUP, NAME_PORT);
        // Both items must be found; if either lookup fails, the result is null.
        if (serverNameResult.mResultCode == ConfigErrorCodes.OK
                && portResult.mResultCode == ConfigErrorCodes.OK)
        {
            String serverName = serverNameResult.mFvConfigItem.getValue();
            // The host name must not be empty and the port must be a long. Otherwise null is
            // returned without a trace, and the port is narrowed from long to int.
            if (!StringUtils.isEmpty(serverName) && portResult.mFvConfigItem instanceof FvDataLong)
            {
                int serverPort = (int) ((FvDataLong) portResult.mFvConfigItem).mValue;
                return new ServerConfig(serverName, serverPort);
            }
            else
            {
                return null;
            }
        }
        else
        {
            Trace.e(TAG, "Server config not found");
            return null;
        }
    }

}
