/*
 * Dialog for entering one shipment at a tour stop: the driver sets its barcode, either by tapping
 * the barcode button or through setAddShipmentNVE from outside, and picks a status in
 * ShipmentSetErrorDialogFragment, which calls back into setStatus. Every change writes straight
 * into the Shipment passed in and then reruns updateUI, which refreshes the texts and decides
 * again whether Save is enabled. Save packs the stop, tour and barcode data into an FvDataList,
 * streams it as XML and sends it to the service as an ADD_SHIPMENT_AND_SEND_ACK DriverAction. Save
 * and Cancel both report the outcome to the result callback and dismiss. Without setShipment the
 * views stay empty and get no click handlers, because updateUI returns at once while the shipment
 * or the possible states are null.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.rt.core.Trace;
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
import eu.ralvara.common.model.TourStop;

public class AddShipmentDialogFragmentLc extends DialogFragment implements  ShipmentSetErrorDialogFragment.IShipmentStatusCallback{


    private Button mBtnSave;
    private Button mBtnCancelAdd;
    private Button mBtnState;
    private Button mShipmentBarcode;
    private TextView mLabelNVE;
    private AlertDialog mNveEditDlg;
    /**
     * Receives false from onCancelAdd and true after onSave has sent the action.
     */
    private AddShipmentDialogFragmentFT.IAddShipmentResultCallback mCallBackOnResult;

    private Shipment mShipment = null;
    private TourStop mTourStop = null;
    private String mTourUniqueId = null;
    /**
     * Looks up states by shipment type and status code, and also supplies the ok state used as the
     * default once a barcode is entered.
     */
    private ShipmentStates mPossibleStates = null;

    /**
     * When false, the barcode button, the status button and Save are disabled, and onSave refuses
     * to send.
     */
    private boolean mAreConsigmentsReady = false;
    private String mStopTempRange = null;

    /**
     * Every argument is null and consignments are not ready, so the dialog shows its bare layout
     * until setShipment supplies data and a later change runs updateUI.
     */
    public static AddShipmentDialogFragmentLc newInstance()
    {
        return newInstance(null, null, false, null, null, null, null);
    }

    public static AddShipmentDialogFragmentLc newInstance(Shipment shipment, ShipmentStates possibleStatsuses, boolean areConsigmentsReady, String stopTempRange, TourStop tourStop, String tourUniqueId, AddShipmentDialogFragmentFT.IAddShipmentResultCallback callback)
    {
        AddShipmentDialogFragmentLc dialogFragment = new AddShipmentDialogFragmentLc();

        dialogFragment.setShipment(shipment, possibleStatsuses, areConsigmentsReady, stopTempRange, tourStop, tourUniqueId);
        dialogFragment.setOnResultCallback(callback);

        return dialogFragment;
    }

    public void setOnResultCallback(AddShipmentDialogFragmentFT.IAddShipmentResultCallback cb)
    {
        this.mCallBackOnResult = cb;
    }

    /**
     * Only stores the references; the views are not refreshed here, so a call made after the
     * dialog exists shows nothing new until setStatus or setAddShipmentNVE runs updateUI.
     */
    public void setShipment(Shipment shipment, ShipmentStates mPossibleStates, boolean areConsigmentsReady, String stopTempRange, TourStop tourStop, String tourUniqueId)
    {
        this.mShipment = shipment;
        this.mTourStop = tourStop;
        this.mTourUniqueId = tourUniqueId;

        this.mPossibleStates = mPossibleStates;
        this.mAreConsigmentsReady = areConsigmentsReady;
        this.mStopTempRange = stopTempRange;
    }

    /**
     * Called back by the status dialog; the chosen code goes straight into the shipment, so Save
     * can become enabled once the status is non-zero and a barcode exists.
     */
    @Override
    public void setStatus(int status)
    {
        this.mShipment.setStatus(status);
        this.updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Any cancel of the dialog goes through onCancelAdd, so the callback still receives false
        // and the not-added warning can appear.
        this.onCancelAdd(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_add_shipment_lc, null);
        AlertDialog alertDialog = new AlertDialog
                .Builder(getContext(), R.style.AlertDialogStyleDiag)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        if (dialogView != null)
        {
            this.mLabelNVE =  (TextView)dialogView.findViewById(R.id.barcode_label);
            this.mShipmentBarcode =  (Button)dialogView.findViewById(R.id.barcode);
            this.mBtnState = (Button) dialogView.findViewById(R.id.status);
            this.mBtnSave = (Button)dialogView.findViewById(R.id.save);
            this.mBtnCancelAdd = (Button)dialogView.findViewById(R.id.cancel);
            // Each view found by id may be null, and updateUI skips any view that is missing.
            this.updateUI();
        }

        return alertDialog;
    }

    private void updateUI()
    {
        if (this.mShipment == null || this.mPossibleStates == null)
        {
            return;
        }

        final ShipmentState shipmentState;
        // Is null for an unknown pair of type and status; the status button then shows the unknown
        // text and gets UI code 0, which is dark grey.
        shipmentState = this.mPossibleStates.getState(this.mShipment.getType(), this.mShipment.getStatus());

        if (this.mLabelNVE != null)
        {
            this.mLabelNVE.setHint(this.getContext().getResources().getString(R.string.frigo_ship_nve) + ":");
        }

        if (this.mShipmentBarcode != null)
        {
            this.mShipmentBarcode.setText(this.mShipment.getProductBarcode());
            this.mShipmentBarcode.setEnabled(this.mAreConsigmentsReady);
            // Listeners are reassigned on every refresh, which replaces the previous one, so
            // repeated updateUI calls do not stack handlers.
            this.mShipmentBarcode.setOnClickListener(this::onScancodeClicked);
        }

        if (this.mBtnState != null)
        {
            int stateStringResource = 0;
            if (shipmentState != null)
            {
                stateStringResource = shipmentState.getStringResId();
            }
            // A resource id of 0 means there is no text, either because the state is missing or
            // because it has no string.
            this.mBtnState.setText(stateStringResource != 0 ? getContext().getString(stateStringResource) : getContext().getString(R.string.haecker_shipment_state_unknown));
            this.mBtnState.setTextColor(this.getResources().getColor(this.getStatusColor(shipmentState != null ? shipmentState.getUiState() : 0)));
            this.mBtnState.setEnabled(this.mAreConsigmentsReady);
            this.mBtnState.setOnClickListener(this::onSetStatus);
        }

        if (this.mBtnSave != null)
        {
            // Save needs three things: ready consignments, a non-empty barcode and a non-zero
            // status, which are the same checks that onSave repeats.
            this.mBtnSave.setEnabled(this.mAreConsigmentsReady && !StringUtils.isEmpty(this.mShipment.getProductBarcode()) && this.mShipment.getStatus() != 0);
            this.mBtnSave.setOnClickListener(this::onSave);
        }

        if (this.mBtnCancelAdd != null)
        {
            this.mBtnCancelAdd.setOnClickListener(this::onCancelAdd);
        }
    }

    /**
     * Maps a state's UI code to a colour resource: 1 gives content_ok, 2 gives content_alarm, and
     * anything else, including 0 for a missing state, gives dark grey.
     */
    private int getStatusColor(int stateUi) {
        switch (stateUi)
        {
            case 1:
            {
                return R.color.content_ok;
            }

            case 2:
            {
                return R.color.content_alarm;
            }
        }

        return R.color.content_darkgrey;
    }

    /**
     * Opens a text dialog prefilled with the current barcode and applies the typed value only on
     * accept; mNveEditDlg is kept so that setAddShipmentNVE can close it if a barcode arrives
     * while it is open.
     */
    private void onScancodeClicked(View v)
    {
        if (this.mShipment == null)
        {
            return;
        }

        final EditText input;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.AlertDialogStyleDiag);
        builder.setTitle(this.getContext().getResources().getString(R.string.frigo_ship_nve_edit));

        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View viewInflated = inflater.inflate(R.layout.view_edittext, null);

        // The root of the inflated layout is itself cast to EditText, so view_edittext must have
        // an EditText as its root.
        input  = (EditText)viewInflated;

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(this.mShipment.getProductBarcode());
        // Input is capped at 20 characters, and further typing is blocked.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        builder.setView(input);

        builder.setPositiveButton(this.getContext().getResources().getString(R.string.dialog_accept_changes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A status still at 0 is set to the ok state for the shipment's type, so a barcode
                // alone is enough to make Save possible.
                if (AddShipmentDialogFragmentLc.this.mShipment.getStatus() == 0)
                {
                    AddShipmentDialogFragmentLc.this.mShipment.setStatus(AddShipmentDialogFragmentLc.this.mPossibleStates.getOkState(AddShipmentDialogFragmentLc.this.mShipment.getType()).getRealState());
                }
                AddShipmentDialogFragmentLc.this.mShipment.setProductBarcode(input.getText().toString());
                AddShipmentDialogFragmentLc.this.mNveEditDlg = null;
                AddShipmentDialogFragmentLc.this.updateUI();
            }
        });
        builder.setNegativeButton(this.getContext().getResources().getString(R.string.dialog_abort), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                AddShipmentDialogFragmentLc.this.mNveEditDlg = null;
            }
        });

        mNveEditDlg = builder.create();
        mNveEditDlg.show();
    }

    /**
     * Applies a barcode supplied by the caller; any open manual-edit dialog is dismissed first, so
     * its accept button cannot later overwrite the new value.
     */
    public void setAddShipmentNVE(String newBc)
    {
        if (this.mShipment == null)
        {
            return;
        }

        if (this.mNveEditDlg != null)
        {
            this.mNveEditDlg.dismiss();
            this.mNveEditDlg = null;
        }

        this.mShipment.setProductBarcode(newBc);

        // Uses the same default as the edit dialog: a status of 0 becomes the ok state for the
        // type.
        if (this.mShipment.getStatus() == 0)
        {
            this.mShipment.setStatus(this.mPossibleStates.getOkState(this.mShipment.getType()).getRealState());
        }

        this.updateUI();
    }

    private void onSetStatus(View view) {
        // The status dialog gets mShipment itself, not a copy, so it works on the live shipment.
        ShipmentSetErrorDialogFragment statusDlg = ShipmentSetErrorDialogFragment.newInstance(
                mShipment,
                this.mPossibleStates,
                null,
                this.mShipment != null ? this.mShipment.getStatus() : 0,
                this,
                false);

        // The status dialog is shown through the activity's fragment manager, and the selection
        // comes back through setStatus because this fragment is passed in as the callback.
        statusDlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-setstatus");
    }

    /**
     * Called by the Cancel button with its view and from onCancel with null. A toast warns that
     * the shipment was not added only if a barcode was already entered while consignments were
     * ready; the callback always gets false and the dialog is dismissed.
     */
    private void onCancelAdd(View button)
    {
        if (this.mShipment != null && !StringUtils.isEmpty(this.mShipment.getProductBarcode()) && this.mAreConsigmentsReady) {
            Toast.makeText(this.getActivity(),this.getContext().getResources().getString(R.string.lc_ship_not_added),Toast.LENGTH_LONG).show();
        }

        if (this.mCallBackOnResult != null) {
            this.mCallBackOnResult.onResultAddShipment(false);
        }

        this.dismiss();
    }

    /**
     * Repeats the enable rule of the Save button as a guard, and shows a toast instead of sending
     * when the rule fails.
     */
    private void onSave(View view) {
        if (!this.mAreConsigmentsReady || StringUtils.isEmpty(this.mShipment.getProductBarcode()) || this.mShipment.getStatus() == 0) {
            Toast.makeText(this.getActivity(),this.getContext().getResources().getString(R.string.lc_ship_pls_add_data),Toast.LENGTH_LONG).show();
            return;
        }
        try{
            Driver driver = Application.getInstance().getDriver();
            // The id is the stop id plus "_bc_" plus the barcode; for example, stop "S12" and
            // barcode "3400" give "S12_bc_3400", so one barcode at one stop always yields the same
            // id.
            String uniqueId = this.mTourStop.getUniqueId() + "_bc_" + mShipment.getProductBarcode();
            String stopUniqueId = this.mTourStop.getUniqueId();
            String refItemNo = this.mTourStop.getItemNo();

            FvDataList vdd = new FvDataList.Builder("addShipData")
                    .insertString("uniqueId", uniqueId)
                    .insertString("stopUniqueId", stopUniqueId)
                    .insertString("refItemNo", refItemNo)
                    .insertString("tourUniqueId", this.mTourUniqueId)
                    .toFvList();

            // Nested inside addShipData below; it repeats the barcode and the new unique id under
            // numeric keys.
            FvDataList tokens = new FvDataList.Builder("tokens")
                    .insertString("188","addship")
                    .insertString("174", mShipment.getProductBarcode())
                    .insertString("165", uniqueId)
                    .toFvList();

            vdd.insertItem(tokens);
            String additionalData = FvDataXmlStreamer.streamLight(vdd);
            // The status code travels apart from the XML as eventData; for example, status 3 is
            // sent as "3".
            String eventData = Integer.toString(mShipment.getStatus());

            DriverAction driverAction = new DriverAction(driver.getUniqueId(), DriverAction.Type.ADD_SHIPMENT_AND_SEND_ACK, null, eventData, additionalData, null, null);
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));

            // The success toast and the true callback follow as soon as sendMessage has returned,
            // not after any reply.
            Toast.makeText(this.getActivity(),this.getContext().getResources().getString(R.string.lc_ship_added),Toast.LENGTH_LONG).show();
            if (this.mCallBackOnResult != null)
            {
                this.mCallBackOnResult.onResultAddShipment(true);
            }
            this.dismiss();
        }catch (Exception e){
            // A failure while building or sending, such as a null driver or a host activity of
            // another type, is only logged: no toast and no callback, and the dialog stays open.
            Trace.e("AddShipmentDialogFragmentLc","exception trying to add shipment",e );
        }
    }

}
