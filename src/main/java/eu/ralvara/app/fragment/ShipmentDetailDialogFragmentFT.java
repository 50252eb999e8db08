/*
 * Shows one shipment in a dialog with its barcode, chamber, delivery address, temperature limits,
 * state and state photos, lets the driver edit these, and then sends or discards a shipment
 * acknowledgement. newInstance stores the shipment, its possible states and the stop data in
 * fields, and onCreateDialog finds the views and calls updateUI, which redraws everything from
 * those fields. Barcode and chamber edits are written at once through
 * ShipmentsHelperFT.changeShipment, and the view refreshes only when a matching ShipmentEvent
 * arrives on the event bus, which is registered from onCreate to onDestroy. A state picked in the
 * status sub-dialog returns through setStatus and is held in mStatus2Set until onSendAck writes it
 * and sends the acknowledgement message, while onCancelAck deletes the photos and closes.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ChecklistAdapter;
import eu.ralvara.app.adapter.ChecklistItemPhotoViewHolder;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.app.helper.ShipmentsHelperFT;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

/**
 * Acts both as the status callback of ShipmentSetErrorDialogFragment and as the value listener of
 * the photo view holder created in onCreateDialog.
 */
public class ShipmentDetailDialogFragmentFT extends DialogFragment
        implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback, ChecklistAdapter.OnValuesChangedListener {
    /**
     * Receives (true, false) after an acknowledgement is sent and (false, false) when the dialog
     * is cancelled.
     */
    private ISelectedShipmentResultCallback mCallBackOnResult = null;
    /**
     * State picked in this dialog but not yet sent; null means the shipment's stored status is
     * used, and the value 4 makes isShipmentNotFound true.
     */
    private Integer mStatus2Set = null;
    private Shipment mShipment = null;
    private TourStop mTourStop = null;
    private String mTourUniqueId = null;
    /**
     * Looked up per shipment type to get state text and colour and, in the barcode editor, the
     * type's ok state.
     */
    private ShipmentStates mPossibleStates = null;
    /**
     * Gates the barcode, chamber, state and send buttons and the photo editing, and decides
     * whether cancelling shows the "ack not sent" toast.
     */
    private boolean mAreConsigmentsReady = false;
    /**
     * Fallback chamber used whenever the shipment's own product unit is empty.
     */
    private String mDefaultShipmentChamber = null;
    private String mStopTempRange = null;

    /**
     * Checklist item holding up to three state photos; its ref id is the key under which the
     * picture manager keeps, sends and deletes them.
     */
    private ChecklistItem mChecklistItemStatePics;

    private TextView mLabelNVE;
    private Button mShipmentBarcode;
    private TextView mLabelChamber;
    private Button mShipmentChamber;
    private TextView mShipmentDelivery;
    private TextView mShipmentVpe;
    private TextView mShipmentTempMin;
    private TextView mShipmentTempMax;
    private TextView mTvStopTempRange;

    private TextView mShipmentDescription;
    private TextView mShipmentLISjob;
    private View mStatePicsWrapper;
    private ChecklistItemPhotoViewHolder mStatePicsViewholder;

    private Button mBtnState;
    private Button mBtnSendAck;
    private Button mBtnCancelAck;

    /**
     * Public no-argument constructor, as the fragment framework requires; real values come in
     * through newInstance or setShipment.
     */
    public ShipmentDetailDialogFragmentFT() {
    }

    // ++ State-Management
    public static ShipmentDetailDialogFragmentFT newInstance() {
        // With a null shipment and null states, updateUI draws nothing, so the dialog stays empty
        // until setShipment and a later redraw.
        return newInstance(null, null, false, null, null, null, null, null, null);
    }

    /**
     * Values are held in plain fields, not in the fragment arguments bundle.
     */
    public static ShipmentDetailDialogFragmentFT newInstance(Shipment shipment, ShipmentStates states, boolean areConsigmentsReady,
                                                             String defaultShipmentChamber, String stopTempRange, TourStop tourStop, String tourUniqueId, Integer status2Set,
                                                             ISelectedShipmentResultCallback callback) {
        ShipmentDetailDialogFragmentFT ft = new ShipmentDetailDialogFragmentFT();
        ft.setShipment(shipment, states, areConsigmentsReady, defaultShipmentChamber, stopTempRange, tourStop, tourUniqueId, status2Set);
        ft.setOnResultCallback(callback);
        return ft;
    }

    public void setOnResultCallback(ISelectedShipmentResultCallback callback) {
        mCallBackOnResult = callback;
    }

    /**
     * Only stores the values and does not redraw; views show them when onCreateDialog calls
     * updateUI or when setStatus or a ShipmentEvent redraws.
     */
    public void setShipment(Shipment shipment, ShipmentStates states, boolean areConsigmentsReady, String defaultShipmentChamber, String stopTempRange,
                            TourStop tourStop, String tourUniqueId, Integer status2Set) {
        mStatus2Set = status2Set;
        mShipment = shipment;
        mTourStop = tourStop;
        mTourUniqueId = tourUniqueId;
        mPossibleStates = states;
        mAreConsigmentsReady = areConsigmentsReady;
        mDefaultShipmentChamber = defaultShipmentChamber;
        mStopTempRange = stopTempRange;
    }

    @Override
    public void setStatus(int status) {
        // The chosen state is only shown here; nothing is written to the shipment until onSendAck.
        mStatus2Set = status;
        updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register event bus
        EventBus.getDefault().register(this);

        // Back press or an outside touch cancels through the fragment, which leads to onCancel and
        // the same cleanup as the cancel button.
        setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister event bus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Called with a null view, which onCancelAck never reads: it shows the toast, deletes the
        // photos, reports (false, false) and dismisses.
        onCancelAck(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_shipment_details_ft, null);
        final AlertDialog dlg = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                .setView(view).setCancelable(false).create();
        // All view fields stay null if inflation gives no view, and updateUI then skips each of
        // them through its own null checks.
        if (view != null) {

            mShipmentDescription = view.findViewById(R.id.description);
            mShipmentLISjob = view.findViewById(R.id.auftrag);
            mLabelNVE = view.findViewById(R.id.barcode_label);
            mShipmentBarcode = view.findViewById(R.id.barcode);
            mLabelChamber = view.findViewById(R.id.chamber_label);
            mShipmentChamber = view.findViewById(R.id.chamber);
            mShipmentDelivery = view.findViewById(R.id.delivery);
            mShipmentVpe = view.findViewById(R.id.vpe);
            mShipmentTempMin = view.findViewById(R.id.temp_min);
            mShipmentTempMax = view.findViewById(R.id.temp_max);
            mTvStopTempRange = view.findViewById(R.id.temp_in_stop);

            mStatePicsWrapper = view.findViewById(R.id.status_pics);

            // init status pics view holder
            mStatePicsViewholder = new ChecklistItemPhotoViewHolder(mStatePicsWrapper, this, null);
            // A new item is built each time the dialog is created; its ref id is filled in later
            // by updateUI from the shipment barcode.
            mChecklistItemStatePics = ChecklistItem.createInstance("state_pics", 0,
                    getContext().getResources().getString(R.string.frigo_shipment_fotodok),
                    ChecklistItem.ValueType.PICTURE, null, false, null);
            mChecklistItemStatePics.setMaxEntries(3);
            // Bound with mAreConsigmentsReady, the same flag that enables the other controls.
            mStatePicsViewholder.onBind(mChecklistItemStatePics, mAreConsigmentsReady, false);

            mBtnState = view.findViewById(R.id.status);
            mBtnSendAck = view.findViewById(R.id.sendAck);
            mBtnCancelAck = view.findViewById(R.id.cancelAck);

            // Runs last so that every view found above is already set and gets filled.
            updateUI();
        }
        return dlg;
    }

    @Override
    public boolean onValueUpdated(ChecklistItem item, String value) {
        // The helper's boolean result goes straight back to the caller, with no second value.
        return ChecklistItemHelper.setChecklistItemValue(item, value, null);
    }

    @Override
    public void on2ValuesChanged(ChecklistItem item, String value1, String value2) {
        ChecklistItemHelper.setChecklistItemValue(item, value1, value2);
    }

    @Override
    public void onValuesChanged() {
    }

    @Override
    public void onValueChanged(ChecklistItem item, String value) {
    }

    /**
     * Example: unit "" and default "2" gives true; unit "1", or unit "" with no default, gives
     * false.
     */
    private boolean need2SetDefaultChamber(String productUnit) {
        return StringUtils.isEmpty(productUnit) && !StringUtils.isEmpty(mDefaultShipmentChamber);
    }

    // returns null or extData with SeqNo
    private String buildDefaultChamberExtData(String chamber, String seqNo) {
        String extData = null;
        // An explicit seqNo wins, as when onSendAck passes "0" for a not-found shipment; otherwise
        // SeqNo is the default chamber only when the shipment has no unit, and null leaves the
        // chamber unchanged.
        if (seqNo != null) {
            FvDataList fvdExtData = new FvDataList.Builder("extData")
                    .insertString("SeqNo", seqNo).toFvList();
            extData = FvDataXmlStreamer.streamLight(fvdExtData);
        } else if (need2SetDefaultChamber(mShipment.getProductUnit())) {
            FvDataList fvdExtData = new FvDataList.Builder("extData")
                    .insertString("SeqNo", mDefaultShipmentChamber).toFvList();
            extData = FvDataXmlStreamer.streamLight(fvdExtData);
        }
        return extData;
    }

    private boolean isShipmentNotFound() {
        // Checks only the pending state, so a stored status of 4 alone does not count as not
        // found.
        return mStatus2Set != null && mStatus2Set == 4;
    }

    private void updateUI() {
        // Without a shipment and its possible states, no view is touched.
        if (mShipment != null && mPossibleStates != null) {
            // The pending state, if any, overrides the stored status for text and colour.
            final ShipmentState state = mPossibleStates.getState(mShipment.getType(), mStatus2Set != null ? mStatus2Set : mShipment.getStatus());

            // Each view is null-checked because setStatus or an event can call this before
            // onCreateDialog has found the views.
            if (mShipmentDescription != null) {
                mShipmentDescription.setText(mShipment.getProductName());
            }
            if (mShipmentLISjob != null) {
                mShipmentLISjob.setText(mShipment.getShipmentRef02());
            }
            if (mLabelNVE != null) {
                mLabelNVE.setHint(getContext().getResources().getString(R.string.frigo_ship_nve) + ":");
            }
            if (mShipmentBarcode != null) {
                // Shows the same "0" placeholder barcode that onSendAck sends for a not-found
                // shipment with no barcode.
                if (StringUtils.isEmpty(mShipment.getProductBarcode()) && isShipmentNotFound()) {
                    mShipmentBarcode.setText("0");
                } else {
                    mShipmentBarcode.setText(mShipment.getProductBarcode());
                }
                mShipmentBarcode.setEnabled(mAreConsigmentsReady);
                mShipmentBarcode.setOnClickListener(this::onScancodeClicked);
            }
            if (mLabelChamber != null) {
                mLabelChamber.setHint(getContext().getResources().getString(R.string.chamber) + ":");
            }
            if (mShipmentChamber != null) {
                String productUnit = mShipment.getProductUnit();
                // Order: "0" for a not-found shipment with no unit, else the default chamber if
                // the unit is empty, else the unit; e.g. unit null, default "1", pending 2 shows
                // "1".
                if (StringUtils.isEmpty(productUnit) && isShipmentNotFound()) {
                    mShipmentChamber.setText("0");
                } else {
                    if (need2SetDefaultChamber(productUnit)) {
                        mShipmentChamber.setText(mDefaultShipmentChamber);
                    } else {
                        mShipmentChamber.setText(productUnit);
                    }
                }
                // only modify chamber for loading
                mShipmentChamber.setEnabled(!mAreConsigmentsReady ? false : mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING ? true : false);
                // The chamber listener is attached even when disabled; only loading shipments with
                // ready consignments can open the chamber choice.
                mShipmentChamber.setOnClickListener(this::onChamberClicked);
            }
            if (mShipmentDelivery != null) {
                mShipmentDelivery.setText(
                        mShipment.getName1() + "\n" + mShipment.getName2() + "\n"
                                + mShipment.getCountry() + " " + mShipment.getZIP() + " " + mShipment.getTown());
            }
            if (mShipmentVpe != null) {
                mShipmentVpe.setText(mShipment.getPalletType());
            }
            if (mShipmentTempMin != null) {
                mShipmentTempMin.setText(mShipment.getTempMin() + " °C ");
            }
            if (mShipmentTempMax != null) {
                mShipmentTempMax.setText(" " + mShipment.getTempMax() + " °C");
            }
            if (mTvStopTempRange != null) {
                // A missing stop range is shown as empty text.
                mTvStopTempRange.setText(mStopTempRange == null ? "" : mStopTempRange);
            }

            if (mStatePicsWrapper != null && mStatePicsViewholder != null && mChecklistItemStatePics != null) {

                // prepare generic unique refid for pics
                String PicRefIzdPrefix = (mTourStop != null && mTourStop.getAuftragNr1() != null) ? mTourStop.getAuftragNr1() + "_" : "";
                String PicRefIzdPostfix = mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING ? "_30_6" : "_32_6";
                String PicrefIz = PicRefIzdPrefix
                        + mShipment.getProductBarcode()
                        + PicRefIzdPostfix;
                mChecklistItemStatePics.setRefId(PicrefIz);
            }

            if (mBtnState != null) {
                // A state with resource id 0, or no state at all, shows the "unknown" text
                // instead.
                int statusTxtResId = state != null ? state.getStringResId() : 0;
                mBtnState.setText((statusTxtResId != 0)
                        ? getContext().getString(statusTxtResId)
                        : getContext().getString(R.string.haecker_shipment_state_unknown));
                // A missing state uses ui state 0, which getStatusColor maps to dark grey.
                mBtnState.setTextColor(getResources().getColor(getStatusColor(state != null ? state.getUiState() : 0)));
                mBtnState.setEnabled(mAreConsigmentsReady);
                mBtnState.setOnClickListener(this::onSetStatus);
            }

            if (mBtnSendAck != null) {
                mBtnSendAck.setEnabled(mAreConsigmentsReady);
                mBtnSendAck.setOnClickListener(this::onSendAck);
            }

            if (mBtnCancelAck != null) {
                // The cancel button is never disabled, so the dialog can always be closed.
                mBtnCancelAck.setOnClickListener(this::onCancelAck);
            }
        }
    }

    /**
     * Maps ui state 1 to ok, 2 to alarm and every other value, including 0, to dark grey.
     */
    private int getStatusColor(int uiState) {
        switch (uiState) {
            case 1:
                return R.color.content_ok;
            case 2:
                return R.color.content_alarm;
            default:
                return R.color.content_darkgrey;
        }
    }

    /**
     * Opens a text editor prefilled with the current barcode and writes the edited barcode on
     * accept.
     */
    private void onScancodeClicked(View view) {
        if (mShipment != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
            builder.setTitle(getContext().getResources().getString(R.string.frigo_ship_nve_edit));

            final EditText input = (EditText) LayoutInflater.from(getContext()).inflate(
                    R.layout.view_edittext, null);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(mShipment.getProductBarcode());
            builder.setView(input);

            builder.setPositiveButton(getContext().getResources().getString(R.string.dialog_accept_changes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // if state is unknown, set to the ok state
                    if (mStatus2Set == null && mShipment.getStatus() == 0) {
                        setStatus(mPossibleStates.getOkState(mShipment.getType()).getRealState());
                    }

                    // Sends "0" when the shipment has a nonzero stored status and null when it has
                    // none.
                    String status = mShipment.getStatus() != 0 ? "0" : null;

                    final String barcode = input.getText().toString();
                    // For any pending state other than not-found, extData carries the default
                    // chamber only if the shipment has no unit; in the not-found case it is null.
                    String extData = (!isShipmentNotFound())
                            ? buildDefaultChamberExtData(mShipment.getProductUnit(), null) : null; // just modify if necessary
                    // Nothing is redrawn here; the view changes only when a ShipmentEvent for this
                    // shipment comes back.
                    ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getUniqueId(), status, barcode, extData, mShipment.getConnectedShipmentDbId());

                    // connected documents...
                    if (mShipment.getConnectedShipmentId() != null) {
                        ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getConnectedShipmentDbId(), "0", barcode, extData, null);
                        ShipmentsHelperFT.bNeedTourRefresh = true;
                    }
                }
            });
            builder.setNegativeButton(getContext().getResources().getString(R.string.dialog_abort), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    private void onChamberClicked(View view) {
        if (mShipment != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
            builder.setTitle(getContext().getResources().getString(R.string.frigo_ship_select_chamber));

            // Fixed choices "1" and "2"; the tapped index picks the chamber.
            final String chambers[] = {"1", "2"};
            builder.setItems(chambers, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen chamber goes out as SeqNo in extData, with a null barcode so the
                    // barcode stays as it is.
                    FvDataList fvdExtData = new FvDataList.Builder("extData")
                            .insertString("SeqNo", chambers[which]).toFvList();
                    String extData = FvDataXmlStreamer.streamLight(fvdExtData);

                    String status = mShipment.getStatus() != 0 ? "0" : null;

                    ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getUniqueId(), status, null, extData, mShipment.getConnectedShipmentDbId());

                    // connected documents...
                    if (mShipment.getConnectedShipmentId() != null) {
                        ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getConnectedShipmentDbId(), "0", null, extData, null);
                        ShipmentsHelperFT.bNeedTourRefresh = true;
                    }
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onSetStatus(View view) {
        // Passes the pending state or 0; the picked state comes back through setStatus.
        ShipmentSetErrorDialogFragment.newInstance(mShipment, mPossibleStates, mDefaultShipmentChamber, mStatus2Set != null ? mStatus2Set : 0, this, true)
                .show(getActivity().getSupportFragmentManager(), "dialog-shipment-setstatus");
    }

    /**
     * The view argument is unused, so onCancel can pass null.
     */
    private void onCancelAck(View view) {

        // tell the user that no ack was sent for the current state
        if (mShipment != null && mPossibleStates != null && mAreConsigmentsReady) {
            // The toast names the stored status, not the pending one, as the state for which no
            // acknowledgement was sent.
            final ShipmentState state = mPossibleStates.getState(mShipment.getType(), mShipment.getStatus());
            String statusTxt = (state != null && state.getStringResId() != 0)
                    ? getContext().getString(state.getStringResId())
                    : getContext().getString(R.string.haecker_shipment_state_unknown);
            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.frigo_ship_ack_not_sent_state) + " " + statusTxt, Toast.LENGTH_LONG).show();

        }

        // delete pics of state pics checklistitem if available
        if (mChecklistItemStatePics != null && !StringUtils.isEmpty(mChecklistItemStatePics.getRefId())) {
            IPictureMgr picMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
            if (picMgr != null) {
                picMgr.deletePictures(mChecklistItemStatePics.getRefId());
            }
        }

        if (mCallBackOnResult != null) {
            mCallBackOnResult.onResultSelectedShipment(false, false);
        }
        dismiss();
    }

    private void onSendAck(View view) {
        if (mShipment != null) {

            String barcode = mShipment.getProductBarcode();
            // Example: unit "" and default "2" gives chamber "2" for validation, while the
            // shipment's unit stays empty.
            String chamber = StringUtils.isEmpty(mShipment.getProductUnit()) ? mDefaultShipmentChamber : mShipment.getProductUnit();
            int status = mShipment.getStatus();

            // seq no and barcode to store with the shipment, if any
            String seqNo = "0";
            String barcode2Set = null;
            if (mStatus2Set != null) {
                status = mStatus2Set;
                if (isShipmentNotFound()) {
                    if (StringUtils.isEmpty(barcode)) {
                        barcode = "0";
                        barcode2Set = "0";
                    }
                    chamber = "0";
                } else {
                    seqNo = null;
                }
            } else {
                seqNo = null;
            }

            // verify state
            if (mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING
                    && (StringUtils.isEmpty(barcode) || status == 0 || StringUtils.isEmpty(chamber))) {

                Toast.makeText(getActivity(), getContext().getResources().getString(R.string.frigo_ship_load_data_missing), Toast.LENGTH_LONG).show();

            } else if (mShipment.getType() == Shipment.SHIPMENT_TYPE_UNLOADING
                    && (StringUtils.isEmpty(barcode) || status == 0)) {

                Toast.makeText(getActivity(), getContext().getResources().getString(R.string.frigo_ship_unload_data_missing), Toast.LENGTH_LONG).show();

            } else {

                // save state (and chamber / barcode if needed) to the shipment
                String extData = buildDefaultChamberExtData(mShipment.getProductUnit(), seqNo);
                // barcode2Set is non-null only for the "0" placeholder, so a real barcode is never
                // rewritten here.
                ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getUniqueId(), Integer.toString(status), barcode2Set, extData, mShipment.getConnectedShipmentDbId());

                // connected documents...
                if (barcode2Set != null && mShipment.getConnectedShipmentId() != null) {
                    ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getConnectedShipmentDbId(), "0", barcode2Set, extData, null);
                    ShipmentsHelperFT.bNeedTourRefresh = true;
                }

                // send pics
                if (mChecklistItemStatePics != null) {
                    IPictureMgr picMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
                    if (picMgr != null) {
                        // Hands every photo stored under the ref id to the picture manager for
                        // sending.
                        picMgr.sendPictures(mChecklistItemStatePics.getRefId()).size();
                    }
                }

                // build shipment ack
                FvDataList fvdSendAckDoc = new FvDataList.Builder("Doc")
                        .insertString("170", mShipment.getConnectedStopId())
                        .insertString("171", barcode)
                        .insertString("172", isShipmentNotFound() ? chamber : mShipment.getProductUnit())
                        .insertString("174", Integer.toString(status - 1))
                        .insertString("175", mShipment.getPackageItem())
                        .toFvList();

                Driver currentDriver = Application.getInstance().getDriver();
                // Built for the driver held by the application instance, so a driver must be set
                // before sending.
                DriverAction sendAckAction = new DriverAction(currentDriver.getUniqueId(), DriverAction.Type.SEND_SHIPMENT_ACK,
                        mShipment.getUniqueId(), "6",
                        FvDataXmlStreamer.streamLight(fvdSendAckDoc));
                // pass the tour id if the stop has no default chamber yet
                if (mTourStop != null && StringUtils.isEmpty(mTourStop.getDefaultShipmentChamber())) {
                    sendAckAction.setValue3(mTourUniqueId);
                }
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(sendAckAction));
                Toast.makeText(getActivity(), getContext().getResources().getString(R.string.frigo_ship_ack_sent), Toast.LENGTH_LONG).show();

                // remember the chamber as default chamber of the stop
                if (mTourStop != null && StringUtils.isEmpty(mTourStop.getDefaultShipmentChamber())) {
                    // Later shipments of this stop then see a default chamber and send no tour id.
                    mTourStop.setDefaultShipmentChamber(mShipment.getProductUnit());
                }

                // notify result callback
                if (mCallBackOnResult != null) {
                    mCallBackOnResult.onResultSelectedShipment(true, false);
                }
                dismiss();
            }
        }
    }

    // ++ Event bus

    public void onEventMainThread(ShipmentEvent shipmentEvent) {
        // Matches by unique id ignoring case; the pending state in mStatus2Set is kept across the
        // update.
        if (shipmentEvent != null && mShipment != null && shipmentEvent.getShipment().getUniqueId().equalsIgnoreCase(mShipment.getUniqueId())) {

            // keep the type of the shown shipment
            if (shipmentEvent.getShipment().getType() != mShipment.getType()) {
                shipmentEvent.getShipment().setType(mShipment.getType());
            }

            mShipment = shipmentEvent.getShipment();
            updateUI();
        }
    }


}
