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
    public static void changeShipment(Activity activity, String arg1, String arg2,
                                      String arg3, String arg4, String arg5)
    {
        // When arg5 is non-empty, it is wrapped as "connShipDbId" in an "addData" list and
        // streamed to XML as the option argument. Otherwise the option is null.
        String opt = null;
        if (!StringUtils.isEmpty(arg5))
        {
            FvDataList table = new  FvDataList.Builder("addData")
                    .insertString("connShipDbId", arg5)
                    .toFvList();

            opt = FvDataXmlStreamer.streamLight(table);
        }

        Driver mDriver = Application.getInstance().getDriver();
        // The activity must be a ServiceConnectedActivity, or this cast throws ClassCastException.
        ServiceConnectedActivity serviceActivity = (ServiceConnectedActivity) activity;
        // Note the order: arg1 to arg3, then the option, then arg4.
        DriverAction action = new DriverAction(mDriver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, arg1, arg2, arg3, opt, arg4);
        serviceActivity.sendMessage(MessageHelper.createMessage(action));
    }
}
