/*
 * Sends a CHANGE_SHIPMENT_DATA driver action carrying one key/value pair for the current driver to
 * the connected service.
 */
package eu.ralvara.app.helper;

import android.app.Activity;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;

public class ShipmentsHelperLc {

    /**
     * The activity must be a ServiceConnectedActivity or the cast fails; key and value fill the
     * first two action arguments and the last three are null.
     */
    public static void changeShipment(Activity activity, String key, String value) {
        Driver mDriver = Application.getInstance().getDriver();
        ServiceConnectedActivity serviceActivity = (ServiceConnectedActivity) activity;
        DriverAction action = new DriverAction(mDriver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, key, value, null, null, null);
        serviceActivity.sendMessage(MessageHelper.createMessage(action));
    }
}
