package com.solmetor.app.proxy.standalone.connection;

import android.os.SystemClock;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.SettableFuture;
import com.zendazo.gats4j.TransportPdu;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * THIS IMPLEMENTATION TAKES ONLY CARE FOR THE SENDING OF MESSAGES TO THE SERVER.
 * RECEIVING MESSAGES IS NOT PART OF THIS IMPLEMENTATION!
 * This class holds a list of clients, which have to be handled. For each message a client with its own connection
 * to the server is started; idle clients are kept for a specific idle time. On shutdown, all connections will be
 * closed immediately.
 * Furthermore, if a client is active for a long time without any progress of sending the message, then it is assumed,
 * that this never will end.
 * This may happen e.g. when the Server stops listening on a port after a client has connected, or the network is down.
 * If a connection to the server is established, but the Server stops listening to the port, the connection stays in the
 * ESTABLISHED state forever, never changing to any other state.
 */
public class ServerConnectionManager
{

    private static final String TAG = "SrvConnMgr";

    /**
     * Send Operations will be timed out, if we receive no write confirmation within 180000 msec.
     */
    private static final int SEND_TIMEOUT = 180000; // 3*60*1000

    /**
     * Used to determine, if a client is in an idle state for a long time period and can be killed.
     */
    private static final int IDLE_TIMEOUT = 900000; // 15*60*1000




    /**
     * Bookkeeping per client thread; the timestamp starts at creation and is reset when the client
     * reports received data.
     */
    static class ClientData
    {
        TCPClientRunnable client;
        String clientName;
        long timestampLastStateReset;

        ClientData(TCPClientRunnable client, String clientName, long lastTimestamp)
        {
            this.client = client;
            this.clientName = clientName;
            timestampLastStateReset = lastTimestamp;
        }
    }

    /**
     * Held in creation order; all access is under this object's lock through synchronized methods.
     */
    private List<ClientData> clientList = new LinkedList<ClientData>();

    /**
     * Used only for thread names and shared by all managers.
     */
    static int clientCounter = 0;

    private int mTimerCounter;


    /**
     * Close all clients immediately.
     */
    public synchronized void onShutdown() {
        // Clients are closed but stay in the list; onTimer removes them once they report CLOSED.
        for (ClientData client : clientList) {
            Trace.i(TAG, "onShutdown: killing client " + client.clientName);
            client.client.close();
        }
    }

    /**
     * Creates a new TCP client in its own thread, which sends the message to the server.
     *
     * @param assetId              the host (asset) id of the sender as String.
     * @param targetHostName       the host name of the server as String.
     * @param targetPort           the port to connect to as integer.
     * @param gatsTransportPdu     the gats pdu header with connection data.
     * @param gatsApplicationPdu   the gats pdu containing the message to send.
     * @return a Future delivering the SendResult to determine success or failure.
     */
    public synchronized Future<SendResult> sendMessage(String assetId, String targetHostName, int targetPort, TransportPdu gatsTransportPdu, List<Short> gatsApplicationPdu)
    {
        // This Future will be made available as soon as the message was sent.
        SettableFuture<SendResult> future = new SettableFuture<SendResult>();
        // The client completes the future, and the caller of sendMessage blocks on it.
        TCPClientRunnable client = new TCPClientRunnable(assetId, targetHostName, targetPort, gatsTransportPdu, gatsApplicationPdu, future);

        // The send timeout is measured from this timestamp.
        ClientData clientData = new ClientData(client, "TCPClient_" + clientCounter++, getCurrentTimestamp());
        clientList.add(clientData);

        // One thread per message, named TCPClient_0, TCPClient_1 and so on for tracing.
        Thread clientThread = new Thread(client);
        clientThread.setName(clientData.clientName);

        clientThread.start();
        Trace.d(TAG, "Started client: " + clientData.clientName);

        return future;
    }


    /**
     * Runs through the client list to check their life status and kill them if necessary.
     *
     * Clients that are sending for too long are closed. Of the idle clients, those idle for too long are closed,
     * but at least one idle client is kept. Closed clients are removed from the list.
     */
    public synchronized void onTimer()
    {
        List<ClientData> idleClients = new ArrayList<ClientData>();
        List<ClientData> closedClients = new ArrayList<ClientData>();

        long currentTimestamp = getCurrentTimestamp();

        // First run through all clients, and sort them by their internal state
        for (ClientData clientData : clientList)
        {
            // CLOSING is not matched, so such clients are left alone until they report CLOSED.
            ClientState state = clientData.client.clientState.get();
            switch (state)
            {
                case SENDING:
                    // Subtracts only when time has moved forward: a client started at 1000 ms
                    // exceeds the 180000 ms limit at 181001 ms.
                    if (currentTimestamp > clientData.timestampLastStateReset
                            && currentTimestamp - clientData.timestampLastStateReset > SEND_TIMEOUT)
                    {
                        Trace.d(TAG, "Client timed out in state SENDING: " + clientData.clientName);
                        clientData.client.close();
                        // This will cause the Client to change it's state to CLOSED, which will be detected later
                    }
                    break;
                case IDLE:
                    idleClients.add(clientData);
                    break;
                case RECEIVING:
                    // Reset time, and handle this connection as any other connection in state IDLE
                    Trace.d(TAG, "Client has received data: " + clientData.clientName);
                    // The manager itself moves RECEIVING to IDLE, which restarts the idle clock.
                    clientData.timestampLastStateReset = getCurrentTimestamp();
                    clientData.client.clientState.set(ClientState.IDLE);
                    idleClients.add(clientData);
                    break;
                case CLOSED:
                    Trace.d(TAG, "Client has been closed: " + clientData.clientName);
                    closedClients.add(clientData);
                    break;
            }
        }

        int realNumberOfIdleClients = idleClients.size();
        // Runs in creation order, so older idle clients are closed first. With three idle clients
        // all past 15 minutes, the first two are closed and the third is kept.
        for (ClientData clientData : idleClients)
        {
            if (realNumberOfIdleClients <= 1)
            {
                // Keep at least one idle connection in between by doing nothing to the currently worked on client!
                break;
            }

            if (currentTimestamp > clientData.timestampLastStateReset
                    && currentTimestamp - clientData.timestampLastStateReset > IDLE_TIMEOUT)
            {
                Trace.d(TAG, "Client timed out in state IDLE: " + clientData.clientName);
                clientData.client.close();
                --realNumberOfIdleClients;
            }
        }

        boolean connectionAlive;
        // Alive means at least one idle client remains after this pass; clients that are still
        // sending do not count.
        if (realNumberOfIdleClients > 0)
        {
            // -> connection alive
            connectionAlive = true;
        } else
        {
            // -> connection NOT alive
            connectionAlive = false;
        }
        updateConnectionState(connectionAlive);

        // Clients closed during this pass are removed on a later tick, after they report CLOSED.
        if (!closedClients.isEmpty())
        {
            Trace.d(TAG, "Removing " + closedClients.size() + " clients from ClientList");
            // don't change the clientList within the previous loop, resulting in Exception "ConcurrentModificationException"
            clientList.removeAll(closedClients);
        }

        // Debug-Ausgabe mit Anzahl NumberOfClients
        ++mTimerCounter;
        // The client count is traced every 10 ticks.
        if (mTimerCounter % 10 == 0)
        {
            Trace.d(TAG, "Number of clients: " + clientList.size());
        }
    }

    private void updateConnectionState(boolean connectionAlive)
    {
        // DataMgr
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if (dataMgr != null)
        {
            // Written on every tick: 1 when alive, 0 otherwise.
            IFvData dataConnectionAliveInt = new FvDataLong("int_ServerConnection", connectionAlive ? 1 : 0);
            dataMgr.setSignal("int_ServerConnection", dataConnectionAliveInt, null);
        }
    }


    private static long getCurrentTimestamp()
    {
        // monotonic time since boot, not affected by clock changes
        return SystemClock.elapsedRealtime();
    }

}
