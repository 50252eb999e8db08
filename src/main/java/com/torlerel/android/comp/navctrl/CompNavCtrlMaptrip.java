/*
 * Turns a NavCtrl/Nav/Start_REQ application event into a request to start an activity with a
 * navigation action and the DEFAULT category, and sends it back as an Activity/Action/Exec_REQ
 * reply. The destination travels as intent extras, taken from coordinates when both are present
 * and otherwise from an address that needs at least a city. onLoad subscribes the component to
 * NavCtrl events, and trigger ignores all other events.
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
public class CompNavCtrlMaptrip extends Component {

    public static final String TAG = "NavCtrlMaptrip";

    public static final String PACKAGE = "de.infoware.maptrip.navi";

    private static final String ACTION = "de.infoware.maptrip.navi.action.NAVIGATE";

    private static boolean isEmpty(String s)
    {
        return (s == null || s.length() == 0);
    }

    @Override
    public void trigger(ETFMessage msg) {

        AppEvent appEv = (AppEvent)msg.getPayload();

        Log.d(TAG, "trigger: "+appEv.mService+"/"+appEv.mElement+"/"+appEv.mEvent);

        if (appEv.mService.equals("NavCtrl") && appEv.mElement.equals("Nav") && appEv.mEvent.equals("Start_REQ")) {

            FvDataList activity = new FvDataList("StartActivity");

            FvDataList intent = new FvDataList("Intent").insertItem(
                    new FvDataString("Action", ACTION));
            intent.insertItem(new FvDataList("Categories").insertItem(
                    new FvDataString("Cat", "android.intent.category.DEFAULT")
            ));
            activity.insertItem(intent);

            if (appEv.mData instanceof FvDataList) {
                FvDataList data = (FvDataList)appEv.mData;

                String lat = data.getValueAsString("Lat", null);
                String lon = data.getValueAsString("Lon", null);
                String street = data.getValueAsString("Street", null);
                String zip = data.getValueAsString("Zip", null);
                String city = data.getValueAsString("City", null);
                String country = data.getValueAsString("Country", null);

                // Extras is inserted before any item goes into it; when neither coordinates nor a
                // city are present it gets no items and the request is still sent.
                FvDataList extras = new FvDataList("Extras");
                intent.insertItem(extras);

                // Both values must be non-empty, and they then win over any address fields: Lat
                // 48.1 and Lon 11.5 give xcoord 11.5, ycoord 48.1 and projection WGS84.
                if (!isEmpty(lat) && !isEmpty(lon)) {
                    Log.i(TAG, "Starting navigation with destination ("+lat+";"+lon+")");
                    // Use coordinates
                    extras.insertItem(new FvDataString("xcoord", lon));
                    extras.insertItem(new FvDataString("ycoord", lat));
                    extras.insertItem(new FvDataString("projection", "WGS84"));
                } else if (!isEmpty(city)) {
                    // The log lists street, house number, an empty field, city, postcode and
                    // country separated by semicolons. Hauptstrasse 12a in 12345 Town, DE logs
                    // (Hauptstrasse;12a;;Town;12345;DE), and without a street it logs
                    // (;Town;12345;DE).
                    StringBuffer sb = new StringBuffer("Starting navigation with destination (");

                    if (!isEmpty(street)) {
                        // Split a trailing house number off the street
                        String houseNo = null;
                        // A split needs a space after the first character and a last token
                        // starting with a digit. Hauptstrasse 12a gives street Hauptstrasse and
                        // housenumber 12a. Am 3 Tor stays whole because Tor does not start with a
                        // digit, and a trailing space leaves an empty token, so nothing is split.
                        int sepIdx=street.lastIndexOf(' ');
                        if (sepIdx>0) {
                            String ss = street.substring(sepIdx+1);
                            if (ss.length() > 0 && Character.isDigit(ss.charAt(0))) {
                                houseNo = ss;
                                street = street.substring(0, sepIdx);
                            }
                        }
                        extras.insertItem(new FvDataString("street", street));
                        sb.append(street).append(";");
                        if (houseNo != null) {
                            extras.insertItem(new FvDataString("housenumber", houseNo));
                            sb.append(houseNo);
                        }
                        sb.append(";");
                    }
                    sb.append(";");

                    extras.insertItem(new FvDataString("city", city));
                    sb.append(city).append(";");

                    if (!isEmpty(zip)) {
                        extras.insertItem(new FvDataString("postcode", zip));
                        sb.append(zip);
                    }
                    sb.append(";");

                    if (!isEmpty(country)) {
                        extras.insertItem(new FvDataString("country", country));
                        sb.append(country);
                    }
                    sb.append(")");
                    Log.i(TAG, sb.toString());
                } else {
                    Log.w(TAG, "Invalid destination: "+data.toString());
                }
            } else {
                // something went wrong.. no dest.
                Log.w(TAG, "No destination data.");
            }

            sendReplyMessage(msg, "Activity", "Action", "Exec_REQ", activity);
        }
    }

    @Override
    public void onTimer(int timerId) {
    }

    public CompNavCtrlMaptrip(String compId) {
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
