/*
 * Driver task that collects one refueling record as a checklist: odometer, amount, fuel type, cost
 * and payment card. It sends the record as macro 22. The constructor fixes the refueling type and
 * appends it to every checklist key and to the unique id, so a trailer instance and a truck
 * instance stay distinct. createTask turns the shared mCheckList into a displayable Task. When
 * that task is submitted, handleStatusChange reads the entered values by key, sends them and
 * rebuilds an empty checklist.
 */
package com.solmetor.app.proxy.standalone.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;

import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTaskBase;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

/**
 * Schlüssel der Checklisten-Einträge:
 * rf_amount, rf_type, rf_odom, rf_cost, rf_card
 * mit Anhang des Tankungstyps (1 = trailer, 2 = truck): z.B. - rf_amount1
 *
 */
public class FrigotransRefuelingSL extends DriverTaskBase {

    private final static String TAG = "FrigotransRefuelingSL";
    public final static String REFUELINGTYPE_TRAILER = "1";
    public final static String REFUELINGTYPE_TRUCK = "2";

    private String mRefuelingType = null;
    private String mKeyAmount = null;
    private String mKeyType = null;
    private String mKeyCost = null;
    private String mKeyCard = null;
    private String mKeyOdometer = null;

    public FrigotransRefuelingSL(Context context, String refuelingType){
        // A null or empty type falls back to truck ("2"). The keys below are derived only after
        // this, so they always carry a suffix. Example: "1" gives "rf_amount1".
        mRefuelingType = StringUtils.isEmpty(refuelingType) ? REFUELINGTYPE_TRUCK : refuelingType;

        // die keys dienen der Zuordnung der Werte beim "commit":
        mKeyAmount = "rf_amount" + mRefuelingType;
        mKeyType = "rf_type" + mRefuelingType;
        mKeyCost = "rf_cost" + mRefuelingType;
        mKeyCard = "rf_card" + mRefuelingType;
        mKeyOdometer = "rf_odom" + mRefuelingType;

        mContext = context;
        // mContext must be set before the handler is created and before initCheckList runs,
        // because both read it.
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        initCheckList();
    }

    @Override
    public String getUniqueId() {
        // need to be unique for every objekt
        return "refueling" + mRefuelingType;
    }


    @Override
    public boolean handleStatusChange(DriverAction da) {
        // Only actions whose value1 is "Task" and whose id equals this instance's id, such as
        // "refueling2", are handled; any other action returns false.
        if(da.getValue1().equals("Task") && da.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Refueling submitted");
            informUser(R.string.refueling_send);

            String mileage = "";
            String amount = "";
            String cost = "";
            String card = "";
            // The fuel type is matched by its localized display text. It stays 0 when the
            // selection matches none of the four names, for example when nothing was chosen.
            int type_code = 0;	// fuel type code for macro 22

            // list all values and send refueling as macro 22
            for(ChecklistItemWrapper tw : mCheckList) {
                // Values are picked by key rather than by position, so the order of the checklist
                // does not affect what is sent.
                if(tw.id.equals(mKeyAmount)) {
                    amount = tw.getValue();
                } else if(tw.id.equals(mKeyType)) {
                    String type = tw.getValue();
                    if(type.equals(mContext.getString(R.string.refuel_type_diesel)))
                        type_code = 1;
                    else if(type.equals(mContext.getString(R.string.refuel_type_adblue )))
                        type_code = 5;
                    else if(type.equals(mContext.getString(R.string.refuel_type_super)))
                        type_code = 2;
                    else if(type.equals(mContext.getString(R.string.refuel_type_normal)))
                        type_code = 3;
                } else if(tw.id.equals(mKeyCost)) {
                    cost = tw.getValue();
                } else if(tw.id.equals(mKeyCard)) {
                    card = tw.getValue();
                } else if(tw.id.equals(mKeyOdometer)) {
                    mileage = tw.getValue();
                }
            }

            String driverId = DriverIdHelper.getDriver1IdFromDataMgr();
            GatsMacroSender.sendRefuelingDataAsMacro22(driverId, mileage, amount, cost, type_code, card, mRefuelingType);

            // Rebuilding the checklist discards the entered values, so the next refueling starts
            // empty. This must happen after the loop above has read the old values.
            initCheckList();
            createTask();
            return true;
        }

        return false;
    }

    @Override
    public Task createTask() {
        // Positions are 1-based and follow the order of mCheckList, so the odometer is item 1 and
        // the card is item 5.
        ArrayList<ChecklistItem> cliList = new ArrayList<>();
        int position = 0;
        for(ChecklistItemWrapper tw : mCheckList) {
            position++;
            ChecklistItem clItem = tw.createCLI(position);
            cliList.add(clItem);
        }

        String headline = "";
        // Any type other than "2" gets the trailer headline.
        if(REFUELINGTYPE_TRUCK.equals(mRefuelingType)){
            headline = mContext.getString(R.string.refueling_truck);
        } else {
            headline = mContext.getString(R.string.refueling_trailer);
        }

        Task task = Task.createDummy(getUniqueId(),
                Task.Type.REFUELING, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, null,
                headline,
                "", "",
                cliList, new ArrayList<>(), new ArrayList<>(), false, 2, null);
        task.setSuppressProblems(true);
        task.setIconRes(R.drawable.ic_refueling);	//immer da Refueling
        return task;
    }


    /**
     * Every item passes false as the sixth argument, while the timekeeping checklist passes true
     * for the items its comments call mandatory.
     */
    private void initCheckList() {
        mCheckList = new ArrayList<ChecklistItemWrapper>();

        mCheckList.add(new ChecklistItemWrapper(mKeyOdometer, R.string.mileageInKm, 0,
                ChecklistItem.ValueType.INTEGER, null, false, null, mContext));

        mCheckList.add(new ChecklistItemWrapper(mKeyAmount, R.string.refuel_amount_with_unit, 0,
                ChecklistItem.ValueType.DOUBLE, null, false, null, mContext));

        // handleStatusChange maps the fuel type by text, not by index, so reordering this array
        // changes only the display order, not the codes sent.
        int[] refuelTypes = { R.string.refuel_type_diesel, R.string.refuel_type_super, R.string.refuel_type_normal,
                R.string.refuel_type_adblue};
        mCheckList.add(new ChecklistItemWrapper(mKeyType, R.string.refuel_type, 0,
                ChecklistItem.ValueType.DROPDOWN, null, false, refuelTypes, mContext));

        mCheckList.add(new ChecklistItemWrapper(mKeyCost, R.string.refuel_price, 0,
                ChecklistItem.ValueType.DOUBLE, null, false, null, mContext));

        int[] cardtypes = { R.string.refuel_card_ids, R.string.refuel_card_uta, R.string.refuel_card_as24,
                R.string.refuel_card_cash, R.string.refuel_card_frigolausen, R.string.refuel_card_frigofgh,
                R.string.refuel_card_other};
        mCheckList.add(new ChecklistItemWrapper(mKeyCard, R.string.refuel_card, 0,
                ChecklistItem.ValueType.DROPDOWN, null, false, cardtypes, mContext));

    }

}
