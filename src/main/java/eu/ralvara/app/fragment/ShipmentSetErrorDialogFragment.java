/*
 * Lets the user choose a shipment status from the states allowed for the shipment's type, then
 * either hands the choice to a caller or sends it as a driver action. onCreateDialog collects the
 * possible states, orders them by sort order into an array that backs a ListView, and marks the
 * row matching mSelectedState in its state colour. A row click changes mSelectedState and re-runs
 * updateUI, which enables confirm only when the choice differs from the shipment's stored status.
 * With an IShipmentStatusCallback the choice goes to setStatus; without one, a
 * CHANGE_SHIPMENT_DATA DriverAction is sent through the hosting ServiceConnectedActivity. The
 * fields must be set through newInstance or setShipment before the dialog is created.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;

import java.util.ArrayList;
import java.util.Map;

public class ShipmentSetErrorDialogFragment extends DialogFragment {

    /**
     * Receives the chosen status when the dialog is used as a picker;
     * ShipmentDetailDialogFragmentLc implements it.
     */
    public static interface IShipmentStatusCallback {
        void setStatus(int newStatus);
    };

    /**
     * Pairs a state with its resolved label; toString returns the label, which ArrayAdapter uses
     * as the default row text.
     */
    public static class ShipmentStateListItem {
        public ShipmentState state;
        public String label;
        public ShipmentStateListItem(ShipmentState state, String label) {
            this.state = state;
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    private Button mBtnConfirm;
    private Shipment mShipment = null;
    private ShipmentStates mPossibleStates = null;
    /**
     * Used for extra data only when mAddExtData is set and the shipment's product unit is empty.
     */
    private String mDefaultShipmentChamber = null;
    private boolean mAddExtData = false;
    /**
     * The real state currently marked in the list; it starts at the value passed in and changes on
     * each row click.
     */
    private int mSelectedState = 0;
    private IShipmentStatusCallback mStatusCallback = null;

    public ShipmentSetErrorDialogFragment() {

    }

    public static ShipmentSetErrorDialogFragment newInstance() {
        return ShipmentSetErrorDialogFragment.newInstance(null, null, null, 0, null, false);
    }

    public static ShipmentSetErrorDialogFragment newInstance(Shipment shipment, ShipmentStates posibleStates, String defaultShipmentChamber, int selectedState, IShipmentStatusCallback statusCallback, boolean addExtData) {
        ShipmentSetErrorDialogFragment instance = new ShipmentSetErrorDialogFragment();
        instance.setShipment(shipment, posibleStates, defaultShipmentChamber, selectedState, statusCallback, addExtData);
        return instance;
    }

    public void setShipment(Shipment shipment, ShipmentStates posibleStates, String defaultShipmentChamber, int selectedState, IShipmentStatusCallback statusCallback, boolean addExtData) {
        mStatusCallback = statusCallback;
        mShipment = shipment;
        mPossibleStates = posibleStates;
        mSelectedState = selectedState;
        mDefaultShipmentChamber = defaultShipmentChamber;
        mAddExtData = addExtData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Collects the non-null states for the shipment's type. It stays empty when the shipment,
        // the states or the type's map are missing, which yields an empty list.
        final ArrayList<ShipmentState> listSortedByOrderNo = new ArrayList();
        if (mShipment != null && mPossibleStates != null) {
            Map<Integer, ShipmentState> possibleStates = mPossibleStates.getPossibleStates(mShipment.getType());
            if (possibleStates != null) {
                for (Integer state : possibleStates.keySet()) {
                    ShipmentState uiState = possibleStates.get(state);
                    if (uiState != null) {
                        listSortedByOrderNo.add(uiState);
                    }
                }
            }
        }


        final ShipmentStateListItem shipmentStatesArray[] = new ShipmentStateListItem[listSortedByOrderNo.size()];
        //Order states by their sort order
        int currentIndex = 0;
        // Selection sort: each pass finds the lowest sort order, removes it and appends it to the
        // array, so n states take n passes. Strict less-than keeps the earlier of equal entries,
        // and orders 3, 1, 2 come out as 1, 2, 3.
        while (listSortedByOrderNo.size() > 0) {
            ShipmentState stateWithLowestOrderNoFound = null;
            int index2Delete = 0;
            int currentPosition = 0;
            for (ShipmentState iterate : listSortedByOrderNo) {
                if (stateWithLowestOrderNoFound == null) {
                    stateWithLowestOrderNoFound = iterate;
                } else if (iterate.getSortOrder() < stateWithLowestOrderNoFound.getSortOrder()) {
                    stateWithLowestOrderNoFound = iterate;
                    index2Delete = currentPosition;
                }
                ++currentPosition;
            }

            listSortedByOrderNo.remove(index2Delete);
            // The label is resolved once from the state's string resource, and the adapter shows
            // this text.
            shipmentStatesArray[currentIndex] = new ShipmentStateListItem(stateWithLowestOrderNoFound, getContext().getString(stateWithLowestOrderNoFound.getStringResId()));
            ++currentIndex;
        }

        ArrayAdapter<ShipmentStateListItem> shipmentStateListAdapter = new ArrayAdapter<ShipmentStateListItem>(getContext(), R.layout.item_shipment_state, R.id.label, shipmentStatesArray) {
            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ShipmentStateListItem shipmentState = shipmentStatesArray[position];
                if (view != null) {
                    View stateMarker = view.findViewById(R.id.stateMarker);
                    TextView label = (TextView) view.findViewById(R.id.label);
                    if (label != null) {
                        label.setText(shipmentState.label);
                    }

                    if (stateMarker != null) {
                        // Only the row whose real state equals mSelectedState gets its ui colour
                        // and all others are greyed, so notifyDataSetChanged after a click moves
                        // the marker.
                        if (shipmentState.state.getRealState() == mSelectedState ) {
                            stateMarker.setBackgroundColor(getContext().getResources().getColor(getStatusColor(shipmentState.state.getUiState())));
                        } else {
                            stateMarker.setBackgroundColor(getContext().getResources().getColor(R.color.content_greyed_out));
                        }
                    }
                }

                return view;
            }
        };

        View view = View.inflate(getActivity(), R.layout.dialog_shipment_seterror, null);
        if (view != null) {
            // The positive "back" button has no listener, so it only closes the dialog without
            // sending anything.
            final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(view).setPositiveButton(R.string.back, null).create();

            final ListView listView = (ListView) view.findViewById(R.id.errorstates);
            listView.setAdapter(shipmentStateListAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ShipmentStateListItem selected = (ShipmentStateListItem) listView.getItemAtPosition(position);
                    // Stores the clicked state, redraws the rows to move the marker, and re-checks
                    // whether confirm may be enabled.
                    mSelectedState = selected.state.getRealState();
                    shipmentStateListAdapter.notifyDataSetChanged();
                    updateUI();
                }
            });

            mBtnConfirm = (Button) view.findViewById(R.id.confirm);
            if (mBtnConfirm != null) {
                mBtnConfirm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Without a callback the choice is sent directly; with no shipment, the
                        // dialog just closes.
                        if (mStatusCallback == null) {
                            if (mShipment == null) {
                                dialog.dismiss();
                                return;
                            }

                            String extData = null;

                            if (mAddExtData) {
                                extData = buildDefaultChamberExtData(mShipment.getProductUnit());
                            }

                            // Needs the driver from Application and a hosting activity that is a
                            // ServiceConnectedActivity, because the cast fails for any other
                            // activity. The selection is sent as a decimal string with optional
                            // extData.
                            Driver driver = Application.getInstance().getDriver();
                            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, mShipment.getUniqueId(), Integer.toString(mSelectedState), null, null, extData)));
                        } else {
                            // Picker mode sends nothing here and leaves the action to the caller.
                            mStatusCallback.setStatus(mSelectedState);
                        }
                        dialog.dismiss();
                    }
                });
            }

            // Sets confirm's initial enabled state before showing, so when the preselected state
            // equals the stored status, confirm starts disabled.
            updateUI();
            return dialog;
        } else {
            return null;
        }
    }

    /**
     * Returns extData only when chamberId is empty and a default chamber exists: an FvDataList
     * named "extData" holding "SeqNo" set to the default chamber, serialized by
     * FvDataXmlStreamer.streamLight. Otherwise it returns null and the action carries no extra
     * data.
     */
    private String buildDefaultChamberExtData(String chamberId) {
        if (StringUtils.isEmpty(chamberId) && !StringUtils.isEmpty(mDefaultShipmentChamber)) {
            FvDataList.Builder fvDataListBuilder = new FvDataList.Builder("extData").insertString("SeqNo", mDefaultShipmentChamber);
            return FvDataXmlStreamer.streamLight(fvDataListBuilder.toFvList());
        } else {
            return null;
        }
    }


    /**
     * Same mapping as the detail dialog: 1 is ok, 2 is alarm, and others are dark grey.
     */
    private int getStatusColor(int uistate) {
        switch (uistate) {
            case 1:
                return R.color.content_ok;
            case 2:
                return R.color.content_alarm;
            default:
                return R.color.content_darkgrey;
        }
    }


    /**
     * Confirm is enabled only when a status other than the stored one is chosen; with no shipment,
     * its state is left as it was.
     */
    private void updateUI() {

        if (mShipment != null) {
            mBtnConfirm.setEnabled(mShipment.getStatus() != mSelectedState);
        }

    }


    private void onConfirm(View view) {

    }
}
