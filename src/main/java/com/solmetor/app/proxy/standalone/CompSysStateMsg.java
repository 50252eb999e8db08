/*
 * Sends the system state to the server as text macro 126. A Runtime/Indication/ComponentsLoaded
 * event sends it once per calendar day; a SysState/M126/REQ event sends it every time. The
 * once-a-day rule works by comparing today's "yyyy-MM-dd" date with the one kept in the default
 * shared preferences. buildSysState builds the message from the package info, the device id, the
 * build and updater info, and the update channel of the updater component.
 */
package com.solmetor.app.proxy.standalone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.app.android.core.AssetIdSupplier;
import com.solmetor.lib.proxy.common.ICompUpdaterCom;
import com.solmetor.lib.proxy.common.SysStateHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reports the system state (app, device, build and updater) to the server as text macro 126:
 * once a day after the components are loaded, and on every SysState/M126/REQ broadcast.
 */
class CompSysStateMsg extends Component {

    private static final String TAG = "CompSysStateMsg";

    private final Context mContext;

    CompSysStateMsg(String name, Context context) {
        super(name);
        mContext = context;
    }

    @Override
    public void trigger(ETFMessage msg) {
        // Messages that carry anything other than an AppEvent are ignored.
        if (!(msg.getPayload() instanceof AppEvent)) {
            return;
        }
        AppEvent ev = (AppEvent) msg.getPayload();
        if (ev.mService.equals("Runtime") && ev.mElement.equals("Indication") && ev.mEvent.equals("ComponentsLoaded")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Locale.US keeps ASCII digits, so the stored date compares equal on any device
            // language, e.g. "2023-03-01".
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // On the first run no date is stored, and "" never equals today's date, so the report
            // is sent.
            if (!today.equals(sp.getString(SysStateHelper.LAST_DATE_126_PREFKEY, ""))) {
                sendSysState();
                // The date is stored only after the send, and apply() writes it in the background.
                // An explicit request on the next line does not touch the date.
                sp.edit().putString(SysStateHelper.LAST_DATE_126_PREFKEY, today).apply();
            }
        } else if (ev.mService.equals("SysState") && ev.mElement.equals("M126") && ev.mEvent.equals("REQ")) {
            sendSysState();
        }
    }

    @Override
    public void onTimer(int timerId) {
    }

    private String buildSysState() {
        PackageManager pm = mContext.getPackageManager();
        // Reported as the version when the package info cannot be read.
        String version = "n/a";
        try {
            version = pm.getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Trace.e(TAG, "own package not found", e);
        }
        ICompUpdaterCom updater = (ICompUpdaterCom) Runtime.getComponent(ICompUpdaterCom.SHORT_NAME);
        // An empty channel is reported when no updater component is loaded.
        String channel = updater != null ? updater.getUpdateChannel() : "";

        // Each key=value pair is preceded by ';'. The two helper results are appended with no
        // separator added here.
        return ";" + SysStateHelper.APPID + "=" + mContext.getPackageName()
                + ";" + SysStateHelper.VERSION + "=" + version
                + ";" + SysStateHelper.DEVICE_ID + "=" + AssetIdSupplier.getBestDeviceId(mContext)
                + SysStateHelper.getDeviceBuildInfo()
                + SysStateHelper.getUpdaterInfo(pm, channel)
                + ";" + SysStateHelper.REMOTE_UPDATE_CHANNEL + "=" + channel;
    }

    private void sendSysState() {
        GatsMacroSender.sendTextMacroMsg(126, buildSysState(), 0);
    }
}
