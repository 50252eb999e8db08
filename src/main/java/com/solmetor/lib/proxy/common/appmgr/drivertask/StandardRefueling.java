/*
 * Collects refuelling data from a four-item checklist and sends it, together with the latest
 * odometer reading, as a fuel macro. The odometer arrives separately: registerSignals names the
 * vehicle-distance signal, and setValues keeps its latest valid value in odometerKm, which
 * handleStatusChange reads on submission. After sending, the checklist is rebuilt with fresh
 * items.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;

import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.Collection;

public class StandardRefueling extends DriverTaskBase {
    private final static String TAG = "StdRefueling";
    /**
     * Holds whole kilometres as text. It stays null until setValues accepts a reading, and each
     * accepted reading replaces the previous one.
     */
    private String odometerKm;

    public StandardRefueling(Context context) {
        this.mContext = context;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        initCheckList();
    }

    /**
     * The returned name is the only signal that setValues acts on.
     */
    public Collection<String> registerSignals() {
        Collection<String> signalNames = new ArrayList<>();
        signalNames.add("int_TotalVehDist");
        return signalNames;
    }

    public boolean setValues(FvDataList signalList) {
        boolean receivedOdometerInfo = false;
        int receivedSignalCount = 0;
        for (IFvData signalL : signalList) {
            // Only list entries are signals; anything else in the outer list is ignored.
            if (!(signalL instanceof FvDataList)) continue;

            // Read all different signal types:
            FvDataList signal = (FvDataList) signalL;

            // Skip signals whose state is not valid
            if (((FvDataLong) signal.getItem("st")).mValue != 0L)
                continue;

            String nodeName = signal.getFeature();
            switch (nodeName) {
                case "int_TotalVehDist":
                    // The reading is a float item named after the signal. The cast truncates
                    // towards zero, so 123456.9 km becomes "123456".
                    FvDataFloat currentMilag = signal.getItem(nodeName, FvDataFloat.class);
                    if (currentMilag != null) {
                        odometerKm = String.valueOf((int) (currentMilag.mValue));
                        receivedSignalCount++;
                    }
                    break;
            }
        }
        // Returns true when at least one valid distance reading was taken from this list, and
        // false otherwise, including for an empty list.
        if (receivedSignalCount > 0) {
            receivedOdometerInfo = true;
        }
        return receivedOdometerInfo;
    }

    @Override
    public Task createTask() {
        ArrayList<ChecklistItem> clItems = new ArrayList();
        // First list contains 'base' UI
        int i = 0;
        // All four items are always shown, numbered 1 to 4 in list order.
        for (ChecklistItemWrapper wrapper : mCheckList) {
            clItems.add(wrapper.createCLI(++i));
        }

        Task myTask = Task.createDummy(getUniqueId(), Task.Type.REFUELING, Task.Mode.CONFIRM_COMPLETE,
                Task.State.OPEN, null, mContext.getString(R.string.refuel),
                "", "", clItems, new ArrayList<>(), new ArrayList<>(), false, 2, null);
        myTask.setSuppressProblems(true);
        myTask.setIconRes(R.drawable.ic_refueling);
        return myTask;
    }

    @Override
    public boolean handleStatusChange(DriverAction action) {
        // Return whether we reacted to the action.
        if (action.getValue1().equals("Task") && action.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Refueling submitted");
            informUser(R.string.refueling_send);
            // Initialize values
            int refuelTypeWithGatsFormat = 0;
            String refuelAmount = "";
            String refuelCost = "";
            String refuelCard = "";
            // Values are gathered by item id. The fuel type is matched against the localized
            // option labels, so diesel becomes 1, AdBlue becomes 5, and the placeholder or any
            // other text stays 0.
            for (ChecklistItemWrapper clItem : mCheckList) {
                switch (clItem.id) {
                    case "rf_amount":
                        refuelAmount = clItem.getValue();
                        break;
                    case "rf_type":
                        String refuelType = clItem.getValue();
                        if (refuelType.equals(mContext.getString(R.string.refuel_type_diesel)))
                            refuelTypeWithGatsFormat = 1;
                        else if (refuelType.equals(mContext.getString(R.string.refuel_type_adblue)))
                            refuelTypeWithGatsFormat = 5;
                        break;
                    case "rf_cost":
                        refuelCost = clItem.getValue();
                        break;
                    case "rf_card":
                        refuelCard = clItem.getValue();
                        break;
                }
            }
            // Driver 1's id is fetched at send time. odometerKm is whatever setValues last stored,
            // or null if no valid reading has arrived yet.
            GatsMacroSender.sendRefuelingDataAsMacro22(DriverIdHelper.getDriver1IdFromDataMgr(), odometerKm, refuelAmount, refuelCost, refuelTypeWithGatsFormat, refuelCard);
            // Rebuilding the list gives fresh items with their initial values for the next
            // refuelling.
            initCheckList();
            createTask();
            return true;
        }
        return false;
    }

    private void initCheckList() {
        mCheckList = new ArrayList();

        mCheckList.add(new ChecklistItemWrapper("rf_amount", R.string.refuel_amount_with_unit, 0,
                ChecklistItem.ValueType.DOUBLE, null, false, null, mContext));
        // The first option is the none entry, which handleStatusChange maps to type code 0 like
        // any unmatched text.
        int[] rfTypeNodeRids = new int[]{R.string.refuel_type_none,
                R.string.refuel_type_diesel, R.string.refuel_type_adblue};
        mCheckList.add(new ChecklistItemWrapper(
                "rf_type", R.string.refuel_type, 0,
                ChecklistItem.ValueType.DROPDOWN, null, false, rfTypeNodeRids, mContext));
        mCheckList.add(new ChecklistItemWrapper("rf_cost", R.string.refuel_price, 0,
                ChecklistItem.ValueType.DOUBLE, null, false, null, mContext));
        // The chosen card is sent as the item's value text; it is not mapped to a code.
        int[] rfCardNodeRids = new int[]{R.string.refuel_card_none,
                R.string.refuel_card_credit, R.string.refuel_card_uta,
                R.string.refuel_card_dkv, R.string.refuel_card_shell, R.string.refuel_card_aral};
        mCheckList.add(new ChecklistItemWrapper(
                "rf_card", R.string.refuel_card, 0,
                ChecklistItem.ValueType.DROPDOWN, null, false, rfCardNodeRids, mContext));
    }

    @Override
    public String getUniqueId() {
        return "refueling";
    }
}
