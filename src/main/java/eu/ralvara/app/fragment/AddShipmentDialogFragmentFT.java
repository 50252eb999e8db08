/*
 * Shows a dialog in which a driver records an additional shipment at a tour stop: the product
 * variant with its temperature range and packaging, a barcode, a chamber, a customer, a status and
 * up to three photos. The caller passes the shipment, the possible states, the stop and the result
 * callback through newInstance before the dialog is created. onCreateDialog then finds the views,
 * and each picker callback edits mShipment or mSelectedCustomer and ends in updateUI, which
 * redraws every field and enables saving only when the required data are complete. Saving packs
 * the data into FvData lists streamed to XML and wraps them in a DriverAction sent through the
 * hosting activity; it then sends the photos and reports true to the callback. Cancelling deletes
 * the photos and reports false, and the status comes back from ShipmentSetErrorDialogFragment
 * through setStatus.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ChecklistAdapter;
import eu.ralvara.app.adapter.ChecklistItemPhotoViewHolder;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Customer;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

import java.util.List;

/**
 * Implements IShipmentStatusCallback so the status picker can write back into this dialog, and
 * OnValuesChangedListener so the photo view holder can report its entries.
 */
public class AddShipmentDialogFragmentFT extends DialogFragment implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback, ChecklistAdapter.OnValuesChangedListener {

    /**
     * Receives true after a successful send and false on cancel; may be null, so each call site
     * checks it first.
     */
    private IAddShipmentResultCallback mCallBackOnResult;

    /**
     * Parallel tables, all seven entries long and in the same order: entry k of mehrmengen is the
     * label shown in the picker, and entry k of the other four arrays is copied into the shipment
     * when that label is picked. Adding a variant means extending all five arrays and the index
     * lists below together.
     */
    private static String[] mehrmengen =      {"1 Karton +15 - +25", "1 Karton +2 - +8", "1 Karton +2 - +25", "1 Palette +15 - +25", "1 Palette +2 - +8", "1 Palette +2 - +25", "Handelsware"};
    private static String[] mehrmengenDescr = {"Mehrmenge +15 - +25", "Mehrmenge +2 - +8", "Mehrmenge +2 - +25", "Mehrmenge +15 - +25", "Mehrmenge +2 - +8", "Mehrmenge +2 - +25", "Mehrmenge Handelsware"};
    private static String[] mehrmengenTmin =  {"15",  "2", "2", "15",  "2", "2", ""};
    private static String[] mehrmengenTmax =  {"25",  "8", "25", "25",  "8", "25", ""};
    private static String[] mehrmengenVPE =   {"Karton", "Karton", "Karton", "Palette", "Palette", "Palette", "Handelsware"};
    /**
     * Subsets of positions into the tables above, chosen by temperature range in
     * onTypeAndTempClicked; the picker lists only these entries, so a picker position maps back to
     * a table entry through the chosen subset.
     */
    private static int [] mehrmengen_idx_2to8 = {1, 2, 4, 5, 6};
    private static int [] mehrmengen_idx_15to25 = {0, 2, 3, 5, 6};
    private static int [] mehrmengen_idx_2to25 = {0, 1, 2, 3, 4, 5, 6};
    private static int [] mehrmengen_idx_all = {0, 1, 2, 3, 4, 5, 6};

    private TextView mShipmentDescription;
    private TextView mShipmentLISjob;
    private Button mShipmentBarcode;
    private Button mShipmentChamber;
    private TextView mShipmentDelivery;
    private TextView mShipmentVpe;
    private TextView mShipmentTempMin;
    private TextView mShipmentTempMax;
    private TextView mTvStopTempRange;
    private Button mBtnState;
    private Button mBtnSaveAndSendAck;
    private Button mBtnCancelAdd;
    private ImageButton mBtnSelectTempRange;
    private ImageButton mBtnSelectDescription;
    private ImageButton mBtnSelectCustomer;
    private TextView mLabelNVE;
    private TextView mLabelChamber;

    private Shipment mShipment = null;
    private TourStop mTourStop = null;
    private String mTourUniqueId = null;

    /**
     * Looked up by shipment type and status to get the label, colour and OK state; updateUI draws
     * nothing while this is null.
     */
    private ShipmentStates mPossibleStates = null;
    /**
     * Open manual barcode editor, kept so a barcode arriving through setAddShipmentNVE can close
     * it; reset to null whenever it closes.
     */
    private AlertDialog mNveEditDlg;
    // Customer the additional shipment is added to
    private Customer mSelectedCustomer;
    // While false, the editing buttons stay disabled
    private boolean mAreConsigmentsReady = false;
    /**
     * Chamber used when the shipment has none of its own; both the display and the save path fall
     * back to it.
     */
    private String mDefaultShipmentChamber = null;
    /**
     * Text shown as the stop's temperature range; null shows as empty.
     */
    private String mStopTempRange = null;
    // Photos documenting the shipment state
    private ChecklistItemPhotoViewHolder mStatePicsViewholder;
    /**
     * Picture item whose refId keys the photos in the picture manager; the refId is set in
     * updateUI, read on cancel to delete the photos and on save to send them.
     */
    private ChecklistItem mChecklistItemStatePics;
    private View mStatePicsWrapper;

    /**
     * Creates a dialog with no shipment and no callback; updateUI returns early in this case, so
     * the views keep their layout defaults.
     */
    public static AddShipmentDialogFragmentFT newInstance() {
        AddShipmentDialogFragmentFT f = new AddShipmentDialogFragmentFT();
        f.setShipment(null, null, false, null, null, null, null, null);
        f.setOnResultCallback(null); // No callback when called via no-params
        return f;
    }

    /**
     * Factory for normal use: stores all inputs and the result callback before the framework
     * creates the dialog, so onCreateDialog and updateUI find them in place.
     */
    public static AddShipmentDialogFragmentFT newInstance(
            final Shipment shipment,ShipmentStates possibleStates,
            boolean aAreConsigmentsReady,
            String defaultShipmentChamber,
            String stopTempRange,
            TourStop tourStop,
            String tourUniqueId,
            Integer unused,
            IAddShipmentResultCallback onResultCallback) {
        AddShipmentDialogFragmentFT f = new AddShipmentDialogFragmentFT();
        f.setShipment(shipment, possibleStates, aAreConsigmentsReady, defaultShipmentChamber, stopTempRange, tourStop, tourUniqueId, unused);
        f.setOnResultCallback(onResultCallback);

        return f;
    }

    public void setOnResultCallback(IAddShipmentResultCallback onResultCallback) {
        mCallBackOnResult = onResultCallback;
    }

    /**
     * Only stores references and redraws nothing, so a call after the dialog exists shows at the
     * next updateUI. The shipment object itself is edited in place by the pickers.
     */
    public void setShipment(Shipment shipment, ShipmentStates possibleStates, boolean aAreConsigmentsReady, String defaultShipmentChamber, String stopTempRange, TourStop tourStop, String tourUniqueId, Integer addOrSave) {
        mShipment = shipment;
        mTourStop = tourStop;
        mTourUniqueId = tourUniqueId;
        mPossibleStates = possibleStates;
        mAreConsigmentsReady = aAreConsigmentsReady;
        mDefaultShipmentChamber = defaultShipmentChamber;
        mStopTempRange = stopTempRange;
    }

    /**
     * Callback from the picker opened by onSetStatus; writes the chosen status and redraws, which
     * can enable saving because a status of 0 blocks it.
     */
    @Override
    public void setStatus(int aStatus) {
        mShipment.setStatus(aStatus);
        updateUI();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the fragment cancelable; a cancel event reaches onCancel below.
        setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancelling through the dialog runs the same cleanup as the cancel button: photos are
        // deleted and the callback gets false.
        onCancelAdd(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because AlertDialog attaches it through setView.
        View view = View.inflate(getActivity(), R.layout.dialog_add_shipment_ft, null);
        final AlertDialog addShipmentDlg = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                .setView(view)
                .setCancelable(false)
                .create();

        if (view != null) {
            mShipmentDescription = (TextView) view.findViewById(R.id.description);
            mBtnSelectDescription = (ImageButton) view.findViewById(R.id.btn_select_title_and_temp);
            mShipmentLISjob = (TextView) view.findViewById(R.id.auftrag);
            mLabelNVE = (TextView) view.findViewById(R.id.barcode_label);
            mShipmentBarcode = (Button) view.findViewById(R.id.barcode);
            mLabelChamber = (TextView) view.findViewById(R.id.chamber_label);
            mShipmentChamber = (Button) view.findViewById(R.id.chamber);
            mShipmentVpe = (TextView) view.findViewById(R.id.vpe);
            mShipmentTempMin = (TextView) view.findViewById(R.id.temp_min);
            mShipmentTempMax = (TextView) view.findViewById(R.id.temp_max);
            mTvStopTempRange = (TextView) view.findViewById(R.id.temp_in_stop);

            mStatePicsWrapper = view.findViewById(R.id.status_pics);
            // The view holder reports photo changes to this fragment as its
            // OnValuesChangedListener.
            mStatePicsViewholder = new ChecklistItemPhotoViewHolder(mStatePicsWrapper, this, null);
            // A standalone picture item not taken from a checklist; setMaxEntries caps it at three
            // photos.
            mChecklistItemStatePics = ChecklistItem.createInstance("state_pics", 0, getContext().getResources().getString(R.string.frigo_shipment_fotodok), ChecklistItem.ValueType.PICTURE, null, false, null);
            mChecklistItemStatePics.setMaxEntries(3);
            // Binding happens before updateUI, so the item has no refId yet; updateUI sets it
            // right after.
            mStatePicsViewholder.onBind(mChecklistItemStatePics, mAreConsigmentsReady, false);

            mShipmentDelivery = (TextView) view.findViewById(R.id.delivery);
            mBtnSelectCustomer = (ImageButton) view.findViewById(R.id.btn_select_customer);

            mBtnState = (Button) view.findViewById(R.id.status);
            mBtnSaveAndSendAck = (Button) view.findViewById(R.id.saveAndSendAck);
            mBtnCancelAdd = (Button) view.findViewById(R.id.cancelAdd);

            // Fills all views once they are found; later redraws come from the picker callbacks.
            updateUI();
        }

        return addShipmentDlg;
    }


    @Override
    public void onValueChanged(ChecklistItem checkListItem, String valueString) {
    }

    @Override
    public boolean onValueUpdated(ChecklistItem checkListItem, String id) {
        // Photo updates from the view holder are stored on the item through ChecklistItemHelper,
        // whose result goes back to the holder.
        return ChecklistItemHelper.setChecklistItemValue(checkListItem, id, null);
    }

    @Override
    public void on2ValuesChanged(ChecklistItem checkListItem, String id, String extraInfo) {
        // Same as onValueUpdated, with the extra info passed along.
        ChecklistItemHelper.setChecklistItemValue(checkListItem, id, extraInfo);
    }

    @Override
    public void onValuesChanged() {
    }

    /**
     * With a default of "1": an empty unit gives true, so "1" is shown and saved; a unit of "2"
     * gives false. With no default an empty unit stays empty and saving stays blocked.
     */
    private boolean need2SetDefaultChamber(final String shipUnit) {
        // The default chamber applies only when the shipment has no chamber of its own
        return StringUtils.isEmpty(shipUnit) && !StringUtils.isEmpty(mDefaultShipmentChamber);
    }

    /**
     * Redraws every field from mShipment, mSelectedCustomer and the stored inputs and re-attaches
     * the click listeners; every picker callback ends here. Each view is null-checked so a call
     * before onCreateDialog has found the views does nothing to them.
     */
    private void updateUI() {
        if (mShipment == null || mPossibleStates == null)
            return;

        // Null when the type and status pair is unknown; the state button then shows the unknown
        // label in grey.
        ShipmentState st = mPossibleStates.getState(mShipment.getType(), mShipment.getStatus());

        if (mShipmentDescription != null) {
            mShipmentDescription.setText(mShipment.getProductName() != null ? mShipment.getProductName() : getContext().getResources().getString(R.string.frigo_ship_select_type));
        }
        if (mBtnSelectDescription != null) {
            // Product type, chamber and customer can only be chosen for loading shipments once the
            // consignments are ready; barcode and status need only readiness.
            mBtnSelectDescription.setEnabled(mAreConsigmentsReady && mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING);
            mBtnSelectDescription.setOnClickListener(this::onTypeAndTempClicked);
        }

        if (mShipmentLISjob != null) {
            // Shows the consignment name of the chosen customer, or a dash until one is picked.
            mShipmentLISjob.setText((mSelectedCustomer != null ? mSelectedCustomer.getConsignmentName() : "-"));
        }
        if (mLabelNVE != null)
            mLabelNVE.setHint(getContext().getResources().getString(R.string.frigo_ship_nve) + ":");
        if (mShipmentBarcode != null) {
            mShipmentBarcode.setText(mShipment.getProductBarcode());
            mShipmentBarcode.setEnabled(mAreConsigmentsReady);
            mShipmentBarcode.setOnClickListener(this::onScancodeClicked);
        }
        if (mLabelChamber != null) {
            mLabelChamber.setHint(getContext().getResources().getString(R.string.chamber) + ":");
        }
        if (mShipmentChamber != null)
        {
            String shipUnit = mShipment.getProductUnit();
            if (need2SetDefaultChamber(shipUnit))
                mShipmentChamber.setText(mDefaultShipmentChamber);
            else
                mShipmentChamber.setText(shipUnit);
            mShipmentChamber.setEnabled(mAreConsigmentsReady && mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING);
            mShipmentChamber.setOnClickListener(this::onChamberClicked);
        }

        if (mShipmentDelivery != null)
        {
            if (mSelectedCustomer != null) {
                // Three lines: name, street, then country, zip and town; null parts become empty
                // strings so the word null never appears.
                mShipmentDelivery.setText( (mSelectedCustomer.getName1() != null ? mSelectedCustomer.getName1() : "") + "\n" + (mSelectedCustomer.getStreetAndNumber() != null ? mSelectedCustomer.getStreetAndNumber() : "") + "\n" + (mSelectedCustomer.getCountry() != null ? mSelectedCustomer.getCountry() : "") + " " + (mSelectedCustomer.getZip() != null ? mSelectedCustomer.getZip() : "") + " " + (mSelectedCustomer.getTown() != null ? mSelectedCustomer.getTown() : ""));
            }
            else {
                mShipmentDelivery.setText(getContext().getResources().getString(R.string.frigo_ship_select_customer));
            }
        }
        if (mBtnSelectCustomer != null) {
            mBtnSelectCustomer.setEnabled(mAreConsigmentsReady && mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING);
            mBtnSelectCustomer.setOnClickListener(this::onSelectCustomerClicked);
        }

        if (mShipmentVpe != null)
            mShipmentVpe.setText(mShipment.getPalletType());

        if (mShipmentTempMin != null)
            mShipmentTempMin.setText(mShipment.getTempMin() != null ? mShipment.getTempMin() + " °C " : "-");
        if (mShipmentTempMax != null)
            mShipmentTempMax.setText(mShipment.getTempMax() != null ? mShipment.getTempMax() + " °C " : "-");
        if (mTvStopTempRange != null) {
            mTvStopTempRange.setText(mStopTempRange != null ? mStopTempRange : "");
        }

        if (mStatePicsWrapper != null && mStatePicsViewholder != null && mChecklistItemStatePics != null) {
            // The photo refId joins the stop's first order number with an underscore, the barcode
            // and a suffix chosen by shipment type. For order "A12", barcode "NVE1" and a loading
            // shipment it is "A12_NVE1_30_7". Since the barcode is part of it, the refId follows
            // every barcode change.
            String auftragNr1 = "";
            if (mTourStop != null && mTourStop.getAuftragNr1() != null)
                auftragNr1 = mTourStop.getAuftragNr1() + "_";
            String auftragSuffix = "_32_7"; // Unloading
            if (mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING)
                auftragSuffix = "_30_7";
            mChecklistItemStatePics.setRefId(auftragNr1 + mShipment.getProductBarcode() + auftragSuffix);
        }

        if (mBtnState != null) {
            // Unknown states show a fixed label; the colour comes from the state's UI state
            // through getStatusColor.
            int txtId = st != null ? st.getStringResId() : 0;
            mBtnState.setText(txtId != 0 ? getContext().getString(txtId) : getContext().getString(R.string.haecker_shipment_state_unknown));
            mBtnState.setTextColor(getResources().getColor(getStatusColor(st != null ? st.getUiState() : 0)));
            mBtnState.setEnabled(mAreConsigmentsReady);
            mBtnState.setOnClickListener(this::onSetStatus);
        }

        if (mBtnSaveAndSendAck != null) {
            // These enable conditions mirror the check in onSaveAndSendAck, which repeats them
            // before sending; change both together.
            final String shipUnit = StringUtils.isEmpty(mShipment.getProductUnit()) ? mDefaultShipmentChamber : mShipment.getProductUnit();
            mBtnSaveAndSendAck.setEnabled(!(
                    !mAreConsigmentsReady
                    || mShipment.getProductName() == null
                            || mSelectedCustomer == null
                            || StringUtils.isEmpty(mShipment.getProductBarcode())
                            || mShipment.getStatus() == 0
                            || StringUtils.isEmpty(shipUnit) // Chamber must be filled
            ));
            mBtnSaveAndSendAck.setOnClickListener(this::onSaveAndSendAck);
        }
        if (mBtnCancelAdd != null)
            mBtnCancelAdd.setOnClickListener(this::onCancelAdd);
    }

    /**
     * Maps a UI state to a colour resource: 1 to ok, 2 to alarm, anything else, including the 0
     * used for a missing state, to dark grey.
     */
    private int getStatusColor(int state) {
        switch (state) {
            case 1:
                return R.color.content_ok;
            case 2:
                return R.color.content_alarm;
            default:
                return R.color.content_darkgrey;
        }
    }

    /**
     * Opens a text dialog for typing the barcode by hand. Accepting stores the text and redraws;
     * aborting only closes the dialog. A scanned barcode can arrive meanwhile through
     * setAddShipmentNVE, which closes this dialog.
     */
    private void onScancodeClicked(View view) {
        if (mShipment == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
        builder.setTitle(getContext().getResources().getString(R.string.frigo_ship_nve_edit));

        View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.view_edittext, null);
        // The layout's root view is the EditText itself, so the inflated view is cast directly.
        final EditText input = (EditText) dlgView;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(mShipment.getProductBarcode());
        builder.setView(input);

        builder.setPositiveButton(getContext().getResources().getString(R.string.dialog_accept_changes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A status of 0 means none chosen yet; entering a barcode then picks the type's OK
                // state, which also clears one of the save conditions.
                if (mShipment.getStatus() == 0)
                    mShipment.setStatus(mPossibleStates.getOkState(mShipment.getType()).getRealState());
                mShipment.setProductBarcode(input.getText().toString());
                mNveEditDlg = null;
                updateUI();
            }
        });
        builder.setNegativeButton(getContext().getResources().getString(R.string.dialog_abort), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mNveEditDlg = null;
            }
        });
        mNveEditDlg = builder.create();
        mNveEditDlg.show();
    }

    // Sets the NVE from outside the dialog; closes a pending manual NVE edit
    public void setAddShipmentNVE(String nve) {
        if (mShipment == null)
            return;

        // The open editor is closed first so accepting it later cannot overwrite the new barcode
        // with the typed text.
        if (mNveEditDlg != null)
        {
            mNveEditDlg.dismiss();
            mNveEditDlg = null;
        }
        mShipment.setProductBarcode(nve);
        // Same OK-state default as in the manual editor.
        if (mShipment.getStatus() == 0)
            mShipment.setStatus( mPossibleStates.getOkState(mShipment.getType()).getRealState() );
        updateUI();
    }

    /**
     * Builds the content text for the document: "Handelsware" is returned unchanged, anything else
     * as count one, packaging and range. For "Karton", "2" and "8" the result is "1 Karton +2 -
     * 8".
     */
    private String buildAddShipContentString(final String ladehilfsmittel, final String tempmin, final String tempmax) {
        if ("Handelsware".equals(ladehilfsmittel))
            return ladehilfsmittel;

        return "1 " + ladehilfsmittel + " +" + tempmin + " - " + tempmax;
    }

    /**
     * Classifies a shipment's stored range into the indexes onTypeAndTempClicked uses: "2" to "8"
     * gives 1, "15" to "25" gives 2, any other pair or a missing value gives 0. This method never
     * returns 3.
     */
    private int getTempRangeFromShipment(Shipment shipment) {
        if (shipment == null || shipment.getTempMin() == null || shipment.getTempMax() == null)
            return 0;

        if ("2".equals(shipment.getTempMin())) {
            if ("8".equals(shipment.getTempMax()))
                return 1;
        }
        else if ("15".equals(shipment.getTempMin())) {
            if ("25".equals(shipment.getTempMax()))
                return 2;
        }

        return 0;
    }

    /**
     * Offers the product variants that fit the stop's temperature range and copies the chosen one
     * into the shipment.
     */
    private void onTypeAndTempClicked(View view) {
        if (mShipment == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
        builder.setTitle(getContext().getResources().getString(R.string.frigo_ship_select_type_title));

        // Without a fixed temperature range at the stop, take it from already added shipments
        boolean needChecklistBoost = true;
        int tempRangeIdx = 0;
        // The stop subtype is matched against the red, green and yellow resource strings, giving
        // 1, 2 or 3; red and green are final, anything else leaves the scan below to run.
        if (mTourStop.getStopSubType() != null) {
            if (mTourStop.getStopSubType().equals(getContext().getResources().getString(R.string.frigo_temprange_red))) {
                tempRangeIdx = 1;
                needChecklistBoost = false;
            }
            else if (mTourStop.getStopSubType().equals(getContext().getResources().getString(R.string.frigo_temprange_green))) {
                tempRangeIdx = 2;
                needChecklistBoost = false;
            }
            else if (mTourStop.getStopSubType().equals(getContext().getResources().getString(R.string.frigo_temprange_yellow))) {
                tempRangeIdx = 3;
            }
        }

        // For yellow or unmatched subtypes, shipments added earlier through this dialog at the
        // same stop, recognised by the "-MM-" marker that onSaveAndSendAck puts into the unique
        // id, can set the index.
        if (needChecklistBoost) {
            List<Consignment> consignments = mTourStop.getConsignments();
            if (consignments != null) {
                for (Consignment consignment : consignments) {
                    List<Shipment> shipments = consignment != null ? consignment.getShipments() : null;
                    if (shipments != null) {
                        for (Shipment shipment : shipments) {
                            if (shipment.getUniqueIdDb() != null && shipment.getUniqueIdDb().contains("-MM-")) {
                                int tempRangeIdxFromAddShipment = getTempRangeFromShipment(shipment);
                                // A match replaces the index only when it is known and differs;
                                // the break leaves only the inner loop, so a shipment in a later
                                // consignment can still replace it. Example: yellow (3) with an
                                // added shipment from "2" to "8" becomes 1.
                                if (tempRangeIdxFromAddShipment != 0 && tempRangeIdxFromAddShipment != tempRangeIdx) {
                                    tempRangeIdx = tempRangeIdxFromAddShipment;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Index 1 lists positions 1, 2, 4, 5 and 6; index 2 lists 0, 2, 3, 5 and 6; index 3 and 0
        // list all seven.
        int [] mehrmengenIdxInUse;
        if (tempRangeIdx == 1/*FRIGO_TEMPRANGE_IDX_RED*/)
            mehrmengenIdxInUse = mehrmengen_idx_2to8;
        else if (tempRangeIdx == 2/*FRIGO_TEMPRANGE_IDX_GREEN*/)
            mehrmengenIdxInUse = mehrmengen_idx_15to25;
        else if (tempRangeIdx == 3/*FRIGO_TEMPRANGE_IDX_YELLOW*/)
            mehrmengenIdxInUse = mehrmengen_idx_2to25;
        else
            mehrmengenIdxInUse = mehrmengen_idx_all;

        if (tempRangeIdx < 0/*FRIGO_TEMPRANGE_IDX_NONE*/ || mehrmengenIdxInUse == null)
            return;

        final int [] mehrmengenIdxInUseFinal = mehrmengenIdxInUse;
        // Labels are built in subset order, so picker position which maps to table entry
        // mehrmengenIdxInUseFinal[which].
        String [] mehrmengenInUse = new String[mehrmengenIdxInUseFinal.length];
        int i = 0;
        for (int idx : mehrmengenIdxInUseFinal)
        {
            mehrmengenInUse[i] = mehrmengen[idx];
            i++;
        }

        builder.setItems(mehrmengenInUse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: with index 1 and which 2 the table entry is 4, giving "Mehrmenge +2 -
                // +8", "2", "8" and "Palette".
                mShipment.setProductName(mehrmengenDescr[mehrmengenIdxInUseFinal[which]]);
                mShipment.setTempMin(mehrmengenTmin[mehrmengenIdxInUseFinal[which]]);
                mShipment.setTempMax(mehrmengenTmax[mehrmengenIdxInUseFinal[which]]);
                mShipment.setPalletType(mehrmengenVPE[mehrmengenIdxInUseFinal[which]]);

                updateUI();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists the stop's customers with address and consignment name; picking one sets
     * mSelectedCustomer and redraws. Nothing opens when the stop has no customers.
     */
    private void onSelectCustomerClicked(View view) {
        if (mTourStop == null)
            return;

        final List<Customer> customers = mTourStop.getCustomers();
        if (customers == null || customers.size() <= 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
        builder.setTitle(getContext().getResources().getString(R.string.frigo_ship_select_customer_title));

        String [] customersOptions = new String[customers.size()];

        int i = 0;
        for (Customer customer : customers)
            customersOptions[i++] = (customer.getName1() != null ? customer.getName1() : "") + "\n" + (customer.getStreetAndNumber() != null ? customer.getStreetAndNumber() : "") + "\n" + (customer.getCountry() != null ? customer.getCountry() : "") + " " + (customer.getZip() != null ? customer.getZip() : "") + " " + (customer.getTown() != null ? customer.getTown() : "") + "\n" + getContext().getResources().getString(R.string.job) + ": " + (customer.getConsignmentName() != null ? customer.getConsignmentName() : "") + "\n";

        builder.setItems(customersOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If another customer is selected we clear fields
                if ((mSelectedCustomer != null) && (mSelectedCustomer != customers.get(which))) {
                    mShipment.setProductName(null);
                    mShipment.setTempMin(null);
                    mShipment.setTempMax(null);
                    mShipment.setPalletType(null);
                }

                // The check above compares references, so picking the already selected entry keeps
                // product, temperatures and packaging; barcode and chamber are kept in every case.
                mSelectedCustomer = customers.get(which);

                updateUI();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Offers chambers "1" and "2" and writes the choice into the product unit, which then replaces
     * the default chamber for display and saving.
     */
    private void onChamberClicked(View view) {
        if (mShipment == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
        builder.setTitle(getContext().getResources().getString(R.string.frigo_ship_select_chamber));

        final String [] chambers = {"1", "2"};
        builder.setItems(chambers, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mShipment.setProductUnit(chambers[which]);

                updateUI();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void onSetStatus(View view) {
        // Opens the status picker with this fragment as callback, so the choice returns through
        // setStatus; the tag lets the fragment manager find the picker.
        ShipmentSetErrorDialogFragment.newInstance(mShipment, mPossibleStates, mDefaultShipmentChamber, mShipment != null ? mShipment.getStatus() : 0,  this, true).show(getActivity().getSupportFragmentManager(), "dialog-shipment-setstatus");
    }

    /**
     * Discards the addition: a toast warns when a barcode was entered on an editable dialog,
     * photos under the current refId are removed through the picture manager component, the
     * callback gets false and the dialog closes. Reached from the cancel button and from onCancel.
     */
    private void onCancelAdd(View view)
    {
        if (mShipment != null && !StringUtils.isEmpty(mShipment.getProductBarcode()) && mAreConsigmentsReady)
            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.frigo_ship_not_added), Toast.LENGTH_LONG).show();

        if (mChecklistItemStatePics != null && !StringUtils.isEmpty(mChecklistItemStatePics.getRefId())) {
            IPictureMgr picMgr = (IPictureMgr) Runtime.getComponent("PicMgr");
            if (picMgr != null)
                picMgr.deletePictures(mChecklistItemStatePics.getRefId());
        }
        if (mCallBackOnResult != null)
            mCallBackOnResult.onResultAddShipment(false);
        dismiss();
    }

    private void onSaveAndSendAck(View view) {
        // Repeats the enable check of updateUI and shows a hint instead of sending when anything
        // is missing.
        final String shipUnit = StringUtils.isEmpty(mShipment.getProductUnit()) ? mDefaultShipmentChamber : mShipment.getProductUnit();
        if (!(mAreConsigmentsReady
                    && mShipment.getProductName() != null
                    && mSelectedCustomer != null
                    && !StringUtils.isEmpty(mShipment.getProductBarcode())
                    && mShipment.getStatus() != 0
                    && !StringUtils.isEmpty(shipUnit)) )
            {
            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.frigo_ship_pls_add_data), Toast.LENGTH_LONG).show();
            return;
        }
        try
        {
            Driver driver = Application.getInstance().getDriver();
            String strDatafieldXml;
            String strConsOrderId;
            String strStatus;
            String strDocumentValue;
            String shipChamber;
            String fvDataXml;

            // Resolves the chamber through need2SetDefaultChamber; for an empty unit it ends with
            // the same value as shipUnit above.
            shipChamber = mShipment.getProductUnit();
            if (need2SetDefaultChamber(shipChamber))
                shipChamber = mDefaultShipmentChamber;

            // Top-level list for the action's data field; it holds the ids, a nested "tokens" list
            // and, for a connected customer, a second set of ids and a "connTokens" list.
            FvDataList fvData = new FvDataList("addShipData");

            // The new position follows the customer's highest one: with a maximum of 4 it is "5".
            // The unique id joins item number, customer reference, "-MM-" and that position;
            // onTypeAndTempClicked looks for this marker.
            String auf_pos_nr = Integer.toString(mSelectedCustomer.getMaxAufPosNr() + 1);
            String uniqueId = mSelectedCustomer.getConsignmentItemNo() + mSelectedCustomer.getCustomerRef02() + "-MM-" + auf_pos_nr;
            // Item number without the trailing customer reference
            String constItemNo = mSelectedCustomer.getConsignmentItemNo();
            // Example: item number "A100R7" with reference "R7" gives unique id "A100R7R7-MM-5"
            // and constItemNo "A100"; a number not ending in the reference is kept whole.
            if (constItemNo != null && constItemNo.endsWith(mSelectedCustomer.getCustomerRef02()))
                constItemNo = constItemNo.substring(0, constItemNo.length() - mSelectedCustomer.getCustomerRef02().length());

            fvData.insertItem(new FvDataString("uniqueId", uniqueId));
            fvData.insertItem(new FvDataString("consOrderId", mSelectedCustomer.getConsignmentOrderId()));
            fvData.insertItem(new FvDataString("constItemNo", constItemNo));
            fvData.insertItem(new FvDataString("stopUniqueId", mSelectedCustomer.getStopUniqueId()));
            fvData.insertItem(new FvDataString("newAufPosNr", auf_pos_nr));
            fvData.insertItem(new FvDataString("tourUniqueId", mTourUniqueId));
            fvData.insertItem(new FvDataString("ack2Send", "7"));

            // Values keyed by fixed numbered token names, filled from the shipment and the
            // customer; the connected list below uses the same key set.
            FvDataList fvDataWsData = new FvDataList("tokens");
            fvDataWsData.insertItem(new FvDataString("188", mShipment.getProductName()));
            fvDataWsData.insertItem(new FvDataString("174", mShipment.getProductBarcode()));
            fvDataWsData.insertItem(new FvDataString("179", shipChamber));
            fvDataWsData.insertItem(new FvDataString("186", mSelectedCustomer.getCustomerRef02()));
            fvDataWsData.insertItem(new FvDataString("166", mSelectedCustomer.getConsignmentName()));
            fvDataWsData.insertItem(new FvDataString("171", auf_pos_nr));
            fvDataWsData.insertItem(new FvDataString("27_4", uniqueId));
            fvDataWsData.insertItem(new FvDataString("175", mShipment.getPalletType()));
            fvDataWsData.insertItem(new FvDataString("177", mShipment.getTempMin()));
            fvDataWsData.insertItem(new FvDataString("178", mShipment.getTempMax()));
            fvDataWsData.insertItem(new FvDataString("27_3", mSelectedCustomer.getName1()));
            fvDataWsData.insertItem(new FvDataString("27_7", mSelectedCustomer.getStreetAndNumber()));
            fvDataWsData.insertItem(new FvDataString("27_8", mSelectedCustomer.getCountry()));
            fvDataWsData.insertItem(new FvDataString("27_9", mSelectedCustomer.getZip()));
            fvDataWsData.insertItem(new FvDataString("27_6", mSelectedCustomer.getTown()));
            fvData.insertItem(fvDataWsData);

            // A connected customer gets the shipment added for unloading as well
            if (!StringUtils.isEmpty(mSelectedCustomer.getConnectedCustomerId()) && !StringUtils.isEmpty(mSelectedCustomer.getConnectedCustomerConsOrderId()) && !StringUtils.isEmpty(mSelectedCustomer.getConnectedCustomerConsItemNo())) {
                // Connected position and ids are derived as for the main ones, from the connected
                // item number and maximum position, with the customer's own reference.
                String connectedAuf_pos_nr = Integer.toString(mSelectedCustomer.getConnectedMaxAufPosNr() + 1);
                String connectedUniqueId = mSelectedCustomer.getConnectedCustomerConsItemNo() + mSelectedCustomer.getCustomerRef02() + "-MM-" + connectedAuf_pos_nr;
                String connectedConstItemNo= mSelectedCustomer.getConnectedCustomerConsItemNo();
                if (connectedConstItemNo != null && connectedConstItemNo.endsWith(mSelectedCustomer.getCustomerRef02()))
                    connectedConstItemNo = connectedConstItemNo.substring(0, connectedConstItemNo.length() - mSelectedCustomer.getCustomerRef02().length());

                fvData.insertItem(new FvDataString("uniqueIdUnload", connectedUniqueId));
                fvData.insertItem(new FvDataString("consOrderIdUnload", mSelectedCustomer.getConnectedCustomerConsOrderId()));
                fvData.insertItem(new FvDataString("constItemNoUnload", connectedConstItemNo));
                fvData.insertItem(new FvDataString("connStopUniqueId", mSelectedCustomer.getConnStopUniqueId()));
                fvData.insertItem(new FvDataString("connNewAufPosNr", connectedAuf_pos_nr));

                // The variable is reused; the main token list is already inserted into fvData, so
                // only the new connTokens list is filled from here.
                fvDataWsData = new FvDataList("connTokens");
                fvDataWsData.insertItem(new FvDataString("188", mShipment.getProductName()));
                fvDataWsData.insertItem(new FvDataString("174", mShipment.getProductBarcode()));
                fvDataWsData.insertItem(new FvDataString("179", shipChamber));
                fvDataWsData.insertItem(new FvDataString("186", mSelectedCustomer.getCustomerRef02()));
                fvDataWsData.insertItem(new FvDataString("166", mSelectedCustomer.getConsignmentName()));
                fvDataWsData.insertItem(new FvDataString("171", connectedAuf_pos_nr));
                fvDataWsData.insertItem(new FvDataString("27_4", uniqueId));
                fvDataWsData.insertItem(new FvDataString("175", mShipment.getPalletType()));
                fvDataWsData.insertItem(new FvDataString("177", mShipment.getTempMin()));
                fvDataWsData.insertItem(new FvDataString("178", mShipment.getTempMax()));
                fvDataWsData.insertItem(new FvDataString("27_3", mSelectedCustomer.getName1()));
                fvDataWsData.insertItem(new FvDataString("27_7", mSelectedCustomer.getStreetAndNumber()));
                fvDataWsData.insertItem(new FvDataString("27_8", mSelectedCustomer.getCountry()));
                fvDataWsData.insertItem(new FvDataString("27_9", mSelectedCustomer.getZip()));
                fvDataWsData.insertItem(new FvDataString("27_6", mSelectedCustomer.getTown()));
                fvData.insertItem(fvDataWsData);
            }

            // Streams the whole list to XML for the action's data field; fvDataXml is reused for
            // the document below.
            fvDataXml = FvDataXmlStreamer.streamLight(fvData);
            strDatafieldXml = fvDataXml;

            // Second XML for the action's document value, with the resolved chamber, the status
            // lowered by one, the new position and the content text from
            // buildAddShipContentString. Example: status 3 is written as "2".
            FvDataList fvDataDoc = new FvDataList("Doc");
            fvDataDoc.insertItem(new FvDataString("170",  mSelectedCustomer != null ? mSelectedCustomer.getCustomerRef02() : ""));
            fvDataDoc.insertItem(new FvDataString("171",  mShipment.getProductBarcode()));
            fvDataDoc.insertItem(new FvDataString("172",  shipUnit));
            fvDataDoc.insertItem(new FvDataString("174",  Integer.toString(mShipment.getStatus() - 1)));
            fvDataDoc.insertItem(new FvDataString("175",  auf_pos_nr));
            fvDataDoc.insertItem(new FvDataString("177",  buildAddShipContentString(mShipment.getPalletType(), mShipment.getTempMin(), mShipment.getTempMax())));
            fvDataXml = FvDataXmlStreamer.streamLight(fvDataDoc);
            strConsOrderId = mSelectedCustomer.getConsignmentUniqueId();
            strStatus = Integer.toString(mShipment.getStatus());
            strDocumentValue = fvDataXml;

            // Sent through the hosting activity, which must be a ServiceConnectedActivity; the
            // consignment unique id and the unchanged status travel as separate fields.
            DriverAction driverAction = new DriverAction(driver.getUniqueId(), DriverAction.Type.ADD_SHIPMENT_AND_SEND_ACK, strConsOrderId, strStatus, strDatafieldXml, null, strDocumentValue);
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));

            // Photos stored under the refId from updateUI are handed to the picture manager for
            // sending after the action message.
            if (mChecklistItemStatePics != null) {
                final IPictureMgr picMgr = (IPictureMgr) Runtime.getComponent("PicMgr");
                if (picMgr != null) {
                    picMgr.sendPictures(mChecklistItemStatePics.getRefId()).size();
                }
            }

            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.frigo_ship_ack_sent), Toast.LENGTH_LONG).show();
            // Success path: toast, callback with true, then the dialog closes.
            if (mCallBackOnResult != null)
                mCallBackOnResult.onResultAddShipment(true);
            dismiss();
        } catch (Exception e) {
            // Any failure is only traced: the dialog stays open, no success toast shows and the
            // callback is not called, so saving can be tried again.
            Trace.e("AddShipmentDialogFragmentFT", "exception trying to add shipment/send ack", e);
        }
    }

    /**
     * Implemented by the caller to learn whether the shipment was sent (true) or the dialog was
     * cancelled (false).
     */
    public interface IAddShipmentResultCallback {
        void onResultAddShipment(boolean addedShipment);
    }
}
