package eu.ralvara.app.helper;

import android.app.Activity;

import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;

public class ShipmentsHelperFT {
    public static final int StopTempFilter_2to8 = 1;
    public static final int StopTempFilter_15to25 = 2;
    public static final int StopTempFilter_2to25 = 3;
    public static boolean bNeedTourRefresh = false;


    // shipment data change
    public static void changeShipment(Activity activity, String shipmentId, String status,
                                      String barcode, String extData, String connectedShipmentDbId)
    {
        // When connectedShipmentDbId is non-empty, it is wrapped as "connShipDbId" in an "addData" list and
        // streamed to XML as the option argument. Otherwise the option is null.
        String opt = null;
        if (!StringUtils.isEmpty(connectedShipmentDbId))
        {
            FvDataList table = new  FvDataList.Builder("addData")
                    .insertString("connShipDbId", connectedShipmentDbId)
                    .toFvList();

            opt = FvDataXmlStreamer.streamLight(table);
        }

        Driver mDriver = Application.getInstance().getDriver();
        // The activity must be a ServiceConnectedActivity, or this cast throws ClassCastException.
        ServiceConnectedActivity serviceActivity = (ServiceConnectedActivity) activity;
        // Note the order: shipmentId to barcode, then the option, then extData.
        DriverAction action = new DriverAction(mDriver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, shipmentId, status, barcode, opt, extData);
        serviceActivity.sendMessage(MessageHelper.createMessage(action));
    }
}
