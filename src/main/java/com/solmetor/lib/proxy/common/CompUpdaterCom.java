/*
 * Keeps a local copy of the update channel and of the missing updater permissions, kept in step
 * with an external updater through system broadcasts. The constructor loads the cached channel
 * from default shared preferences and builds a receiver. onLoad subscribes to "UpdaterComm" app
 * events, registers that receiver and asks for the current channel. Broadcasts then refresh and
 * persist the cache and raise an "M126" request, or raise a "Permissions" event when the
 * permission list changes. A "Channel" "Set_REQ" event is forwarded as a broadcast and
 * acknowledged, and onShutdown unregisters the receiver.
 */
package com.solmetor.lib.proxy.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.util.Arrays;

public class CompUpdaterCom  extends Component implements ICompUpdaterCom{

    final static private String TAG = "CompUpdaterCom";

    private Context mContext;
    private BroadcastReceiver br;
    /**
     * Holds the persisted value from construction on, or "" if none was stored; later it changes
     * only when a broadcast carries a different non-null channel.
     */
    private String mCachedUpdateChannel = "";
    /**
     * Null until a "missing_permissions" broadcast arrives; getMissingUpdaterPermissions returns
     * this same array.
     */
    private String[] permissions_updater_app = null;

    @Override
    public void onTimer(int i) {

    }


    public CompUpdaterCom(String id, Context context) {
        super(id);
        mContext = context;

        // Captured as final so the anonymous receiver can write the new channel back to the same
        // preferences.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mCachedUpdateChannel = sp.getString("cache.remoteupdate.channel", "");

        // Built here but not registered until onLoad, so no broadcast reaches it before then.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String update_channel_received = intent.getStringExtra("intent_extra_update_channel");

                // Example: cached "beta" and received "beta" does nothing; received "stable"
                // replaces the cache, persists it with apply (written asynchronously) and sends
                // the M126 request. An intent without the extra leaves everything as is.
                if(update_channel_received != null && !update_channel_received.equals(mCachedUpdateChannel)) {
                    mCachedUpdateChannel = update_channel_received;
                    sp.edit().putString("cache.remoteupdate.channel", mCachedUpdateChannel).apply();
                    sendMacro126();
                }
                // The channel check above runs for every action the filter admits; only this
                // action also updates the permission list.
                if(intent.getAction().equals("missing_permissions")){
                    // Arrays.equals treats two nulls as equal, so an intent without the extra
                    // while the field is still null raises no event; a changed list raises exactly
                    // one event.
                    if(!Arrays.equals(intent.getStringArrayExtra("missing_permissions_updater"), permissions_updater_app)){
                        permissions_updater_app =  intent.getStringArrayExtra("missing_permissions_updater");
                        sendPublicAppEventMessage("UpdaterComm", "Permissions", "IND",null);
                    }
                }
                Log.d(TAG, "update_channel_received " + (update_channel_received == null ? "no update channel received" : update_channel_received) + " permissions_updater_app" + (permissions_updater_app ==null?"no missing permissions received":Arrays.toString(permissions_updater_app)));
            }
        };

    }

    /**
     * Broadcast to every subscriber rather than sent as a reply, with no payload.
     */
    private void sendMacro126() {
        sendBroadcastAppEventMessage("SysState", "M126", "REQ", null);
    }


    /**
     * The subscription comes first so trigger can receive "UpdaterComm" events, and the receiver
     * is registered before the request goes out so the answering broadcast has somewhere to land.
     */
    public  void onLoad (){
        Messaging.addSubscriber(1, new AppEventSubscriber("UpdaterComm", this.mCompId,0l));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zendazo.action.updater.RES");
        filter.addAction("missing_permissions");
        mContext.registerReceiver(br, filter);

        requestUpdateChannel();
    }

    /**
     * Unregisters before the base shutdown runs; br is set in the constructor, so the null check
     * only matters if that assignment is skipped.
     */
    public  void onShutdown(){
        if(br!=null )  mContext.unregisterReceiver(br);
        super.onShutdown();
    }


    /**
     * Handles only service "UpdaterComm", element "Channel", event "Set_REQ"; every other event is
     * ignored with no reply.
     */
    @Override
    public void trigger(ETFMessage msg) {
        AppEvent appEvent = ((AppEvent)msg.getPayload());
        if(appEvent.mService.equals("UpdaterComm")){
            if(appEvent.mElement.equals("Channel")){
                if(appEvent.mEvent.equals("Set_REQ")) {
                    // The payload is expected to be a list; a missing or null "channel" item means
                    // no broadcast and no "Set_RESP" reply. The cache is not written here; it
                    // changes only when a later broadcast reports the new channel.
                    FvDataList pay = (FvDataList) ((AppEvent) msg.getPayload()).mData;
                    FvDataString item = pay.getItem("channel", FvDataString.class);
                    if(item!=null && item.getValue()!=null) {
                        // send newest value to intent receivers
                        sendUpdateChannelToUpdater(item.getValue());
                        // send response
                        sendReplyMessage(msg, appEvent.mService, appEvent.mElement, "Set_RESP", appEvent.mData);
                    }
                }
            }
        }
    }


    /**
     * Only sends the request; the answer arrives asynchronously through the receiver built in the
     * constructor.
     */
    @Override
    public void requestUpdateChannel() {
        Intent i = new Intent();
        i.setAction("com.zendazo.action.updater.REQ");
        mContext.sendBroadcast(i);
    }



    @Override
    public void sendUpdateChannelToUpdater(String channel) {
        Intent bi = new Intent();
        bi.setAction("com.zendazo.action.updater.SEND");
        bi.putExtra("intent_extra_update_channel", channel);
        mContext.sendBroadcast(bi);
    }

    /**
     * Returns the cached value without asking the updater, so it may lag until the next broadcast
     * arrives.
     */
    @Override
    public String getUpdateChannel() {
        return mCachedUpdateChannel;
    }

    @Override
    public String[] getMissingUpdaterPermissions() {
        return permissions_updater_app;
    }
}
