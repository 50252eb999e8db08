/*
 * Turns a NavCtrl/Nav/Start_REQ application event into a request to start a VIEW activity and
 * sends it back as an Activity/Action/Exec_REQ reply. The request's data string is
 * google.navigation followed by an address query. onLoad subscribes the component to NavCtrl
 * events, and trigger ignores any other service, element or event.
 */
package com.torlerel.android.comp.navctrl;

import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

/**
 * This component is responsible for triggering the Intent that starts the GPS Navigation.
 */
public class CompNavCtrlGoogle extends Component {

    public static final String TAG = "NavCtrlGoogle";

    private static boolean isEmpty(String s)
    {
        return (s == null || s.length() == 0);
    }

    @Override
    public void trigger(ETFMessage msg) {

        // The payload is cast to AppEvent before any check, so every message delivered here must
        // carry one.
        AppEvent appEv = (AppEvent)msg.getPayload();

        Log.d(TAG, "trigger: "+appEv.mService+"/"+appEv.mElement+"/"+appEv.mEvent);

        if (appEv.mService.equals("NavCtrl") && appEv.mElement.equals("Nav") && appEv.mEvent.equals("Start_REQ")) {

            FvDataList activity = new FvDataList("StartActivity");

            FvDataList intent = new FvDataList("Intent").insertItem(
                    new FvDataString("Action", "android.intent.action.VIEW"));
            activity.insertItem(intent);

            StringBuffer dstData = new StringBuffer();
            dstData.append("google.navigation");

            // Destination is passed as a query: street+zip+city

            if (appEv.mData instanceof FvDataList) {
                String street = ((FvDataList)(appEv.mData)).getValueAsString("Street", null);
                String zip    = ((FvDataList)(appEv.mData)).getValueAsString("Zip", null);
                String city   = ((FvDataList)(appEv.mData)).getValueAsString("City", null);
                boolean hasStreet = !isEmpty(street);
                boolean hasZip    = !isEmpty(zip);
                boolean hasCity   = !isEmpty(city);
                // Only the non-empty parts are joined with +, so Street Main St 5, no Zip and City
                // Town give google.navigation:q=Main St 5+Town. With no parts the data stays
                // google.navigation alone.
                if (hasStreet || hasZip || hasCity) {
                    dstData.append(":q=");
                    StringBuffer query = new StringBuffer();
                    if (hasStreet) {
                        query.append(street);
                    }
                    if (hasZip) {
                        if (query.length() > 0) query.append("+");
                        query.append(zip);
                    }
                    if (hasCity) {
                        if (query.length() > 0) query.append("+");
                        query.append(city);
                    }
                    dstData.append(query);
                }
            } else {
                // something went wrong.. no dest.
                Log.w(TAG, "No destination data.");
            }

            // Data is added whether or not a destination was found, so the start request is sent
            // even without an address.
            intent.insertItem(new FvDataString("Data", dstData.toString()));

            sendReplyMessage(msg, "Activity", "Action", "Exec_REQ", activity);
        }
    }

    @Override
    public void onTimer(int timerId) {
    }

    public CompNavCtrlGoogle(String compId) {
        super(compId);
    }

    /**
     * Subscribes under this component's id to events of the NavCtrl service.
     */
    @Override
    public void onLoad() {
        // Register for events from NavCtrl/Nav
        Messaging.addSubscriber(1, new AppEventSubscriber("NavCtrl", mCompId, 0L));
    }
}
