/*
 * Builds the "NavCtrl" runtime component used on fleetboard hardware. When loaded, it subscribes
 * to AppEvents for "NavCtrl". On a Nav/Start_REQ event it turns the request into a
 * proxy-notification broadcast that starts the navigation app, and adds the destination address
 * when the event carries one. Only receivers holding the NAVI_INTERFACE permission get the
 * broadcast.
 */
package com.solmetor.app.proxy.standalone;

import android.content.Context;
import android.content.Intent;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.zendazo.navi.common.IntentAction;
import com.zendazo.navi.common.IntentType;

/**
 * Creates the navigation control for fleetboard hardware. There the navigation is the TomTom
 * navi control, started by the proxy notification START_NAVI_TOMTOM, as the app screens start it.
 */
class FleetboardNaviCtrlCompLoader {

    static Component CreateComponent(final Context context) {
        return new Component("NavCtrl") {

            @Override
            public void onLoad() {
                // Without this subscription trigger would receive no NavCtrl events; mCompId
                // routes them to this component.
                Messaging.addSubscriber(1, new AppEventSubscriber("NavCtrl", mCompId, 0L));
            }

            @Override
            public void trigger(ETFMessage msg) {
                AppEvent ev = (AppEvent) msg.getPayload();
                // Every other NavCtrl event is ignored.
                if (ev.mService.equals("NavCtrl") && ev.mElement.equals("Nav") && ev.mEvent.equals("Start_REQ")) {
                    Intent intent = new Intent(IntentAction.PROXY_NOTIFICATION);
                    intent.putExtra("type", IntentType.START_NAVI_TOMTOM);
                    intent.putExtra("package", context.getPackageName());
                    intent.putExtra("showNavigation", true);
                    // Without an FvDataList the broadcast goes out with no address extras, so the
                    // navigation only opens.
                    if (ev.mData instanceof FvDataList) {
                        FvDataList dest = (FvDataList) ev.mData;
                        // Fields missing from the list become null extras, because null is the
                        // default passed here.
                        intent.putExtra("street", dest.getValueAsString("Street", null));
                        intent.putExtra("zip", dest.getValueAsString("Zip", null));
                        intent.putExtra("city", dest.getValueAsString("City", null));
                        intent.putExtra("country", dest.getValueAsString("Country", null));
                    }
                    // The permission argument limits delivery to receivers that hold
                    // NAVI_INTERFACE.
                    context.sendBroadcast(intent, Manifest.permission.NAVI_INTERFACE);
                }
            }

            @Override
            public void onTimer(int timerId) {
            }
        };
    }
}
