/*
 * Holds ten diagnostic entries as two parallel arrays: localized labels filled from string
 * resources at construction, and values that callers set by index. getValues joins each label with
 * its value using "##" as a separator, so a consumer can split each pair again.
 */
package com.solmetor.app.proxy.standalone.appmgr;

import android.content.Context;

import com.solmetor.app.proxy.standalone.R;

import java.util.ArrayList;

public class DiagnoseValues{

    String[] labelText;
    /**
     * Value slots start as null and are written by index from outside the class; getValues treats
     * a null slot like an empty one.
     */
    String[] value;

    /**
     * NUM_VALUES sizes both arrays, so every index constant below must be unique and smaller than
     * it, or labels overwrite each other or go out of bounds.
     */
    public final int NUM_VALUES = 10;
    public final int iConnectionToServer = 0;
    public final int iAssetId = 1;
    public final int iAssetName = 2;
    public final int iAssetNameApp = 3;
    public final int iSygicActivationId = 4;
    public final int iCurrentServerAddress = 5;
    public final int iCurrentServerPort = 6;
    public final int iBuildInfo = 7;
    public final int iGpsOdometer = 8;
    public final int iSimCardID = 9;


    DiagnoseValues(Context context){
        labelText = new String[NUM_VALUES];
        value = new String[NUM_VALUES];
        setAllLabelTexts(context);
    }

    private void setAllLabelTexts(Context context){
        labelText[iConnectionToServer] = context.getString(R.string.connected_2_server);
        labelText[iAssetId] = context.getString(R.string.own_asset_id);
        labelText[iAssetName] = context.getString(R.string.diagnose_asset_name);
        labelText[iAssetNameApp] = context.getString(R.string.diagnose_asset_name_app);
        labelText[iSygicActivationId] = context.getString(R.string.settings_navigation_identifier);
        labelText[iCurrentServerAddress] = context.getString(R.string.cur_server_ip);
        labelText[iCurrentServerPort] = context.getString(R.string.cur_server_port);
        labelText[iBuildInfo] = context.getString(R.string.diagn_device_info);
        labelText[iGpsOdometer] = context.getString(R.string.gps_odometer);
        labelText[iSimCardID] = context.getString(R.string.label_simcard_id);
    }

    ArrayList<String> getValues(){
        ArrayList<String> allMessages = new ArrayList<>();
        for (int i = 0; i < NUM_VALUES; i++) {
            // Null or empty values are skipped, except the asset name, which always appears with
            // nothing after "##". Example: if only the asset id is "42", the result is
            // [assetIdLabel##42, assetNameLabel##].
            if (value[i] != null && !value[i].isEmpty())
                allMessages.add(labelText[i] + "##" + value[i]);
            else if (i == iAssetName)
                allMessages.add(labelText[i] + "##");
        }
        return allMessages;
    }

}
