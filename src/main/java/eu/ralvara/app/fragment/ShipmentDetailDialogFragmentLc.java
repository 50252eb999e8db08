/*
 * Shows one shipment's details in a dialog and lets the driver pick a new status and save it. A
 * caller fills the fragment through newInstance or setShipment before it is shown. onCreateDialog
 * binds the views and calls updateUI, which renders everything from mShipment, mPossibleStates and
 * the pending mStatus2Set. The status button opens ShipmentSetErrorDialogFragment, whose choice
 * comes back through setStatus; Save sends the pending status with
 * ShipmentsHelperLc.changeShipment. Save, Cancel and a cancel of the dialog each report to the
 * result callback, and while the fragment lives, EventBus events for the same shipment replace the
 * shown data.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.rt.core.util.StringUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.R;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.helper.ShipmentsHelperLc;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

public class ShipmentDetailDialogFragmentLc extends DialogFragment implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback {

    private Shipment mShipment = null;
    private TourStop mTourStop = null;
    private ShipmentStates mPossibleStates = null;
    /**
     * Gates the barcode, status and save buttons; all three stay disabled while this is false.
     */
    private boolean mAreConsigmentsReady = false;
    private String mStopTempRange = null;
    private TextView mTv_anzahl_stellplaetze;
    private TextView mTv_value_customer;
    private TextView mTvRef01;
    private TextView mTvRef02;
    private TextView mShipmentDescription;
    private Button mShipmentBarcode;
    private TextView mLabelNVE;
    private TextView mShipmentVpe;
    private TextView mTvStopTempRange;
    private Button mBtnSave;
    private Button mBtnCancel;
    private Button mBtnState;
    private ISelectedShipmentResultCallback mCallBackOnResult;
    private View details_wrapper;
    /**
     * Status chosen in this dialog but not yet saved; when null, the shipment's own status is both
     * shown and sent.
     */
    private Integer mStatus2Set = null;

    public ShipmentDetailDialogFragmentLc() {

    }

    public static ShipmentDetailDialogFragmentLc newInstance() {
        // With every argument null, updateUI renders nothing until setShipment supplies a shipment
        // and its possible states.
        return ShipmentDetailDialogFragmentLc.newInstance(null, null, false, null, null, null, null);
    }

    public static ShipmentDetailDialogFragmentLc newInstance(Shipment shipment, ShipmentStates posibleStates, boolean areConsigmentsReady, String stopTempRange, TourStop tourstop, Integer status2Set, ISelectedShipmentResultCallback resultCallBack) {
        ShipmentDetailDialogFragmentLc instance = new ShipmentDetailDialogFragmentLc();
        instance.setShipment(shipment, posibleStates, areConsigmentsReady, stopTempRange, tourstop, status2Set);
        instance.setOnResultCallback(resultCallBack);
        return instance;
    }

    public void setOnResultCallback(ISelectedShipmentResultCallback callback) {
        mCallBackOnResult = callback;
    }

    /**
     * Only stores the values and does not redraw, so calling it after the dialog is built leaves
     * the old content shown until the next updateUI.
     */
    public void setShipment(Shipment shipment, ShipmentStates posibleStates, boolean areConsigmentsReady, String stopTempRange, TourStop tourstop, Integer status2Set) {
        mStatus2Set = status2Set;
        mShipment = shipment;
        mTourStop = tourstop;
        mPossibleStates = posibleStates;
        mAreConsigmentsReady = areConsigmentsReady;
        mStopTempRange = stopTempRange;
    }

    /**
     * Receives the state picked in ShipmentSetErrorDialogFragment; it becomes the pending status
     * and the view is redrawn at once. Before onCreateDialog the view fields are null and updateUI
     * skips them.
     */
    public void setStatus(int newStatus) {
        mStatus2Set = newStatus;
        updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEventMainThread receives shipment
        // events for the whole lifetime of the fragment.
        EventBus.getDefault().register(this);
        setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Routes a cancel, such as Back, through the Cancel button's path so the callback still
        // hears onResultSelectedShipment(false, false).
        onCancelBtn(null);
    }

    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog hosts the view through setView.
        View view = View.inflate(getActivity(), R.layout.dialog_shipment_details_lc, null);
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag).setView(view).setCancelable(false).create();

        if (view != null) {
            details_wrapper = view.findViewById(R.id.details_wrapper);
            mTvRef01 = (TextView) view.findViewById(R.id.ref01);
            mTvRef02 = (TextView) view.findViewById(R.id.ref02);
            mTv_anzahl_stellplaetze = (TextView) view.findViewById(R.id.anzahl_stellplaetze);
            mTv_value_customer = (TextView) view.findViewById(R.id.value_customer);
            mShipmentDescription = (TextView) view.findViewById(R.id.description);
            mLabelNVE = (TextView) view.findViewById(R.id.barcode_label);
            mShipmentBarcode = (Button) view.findViewById(R.id.barcode);
            mShipmentVpe = (TextView) view.findViewById(R.id.vpe);
            mTvStopTempRange = (TextView) view.findViewById(R.id.temp_in_stop);
            mBtnState = (Button) view.findViewById(R.id.status);

            mBtnSave = (Button) view.findViewById(R.id.save);
            mBtnCancel = (Button) view.findViewById(R.id.cancel);

            // First render; later renders come from setStatus and from shipment events.
            updateUI();
        }

        return dialog;
    }

    private void updateUI() {
        ShipmentState ss = null;

        //assure shipment and posible states have been provided
        if (mShipment != null && mPossibleStates != null) {
            // The lookup uses the shipment type and the pending status if set, else the stored
            // one; the status button below handles a null result.
            ss = mPossibleStates.getState(mShipment.getType(), mStatus2Set != null ? mStatus2Set : mShipment.getStatus());

            // A shipment whose product name is "addship" and whose first shipment number ends in
            // "_bc_" plus its own product barcode gets a fixed label and no detail block. For a
            // barcode "123", the number must end in "_bc_123".
            if ("addship".equals(mShipment.getProductName()) && mShipment.getSendungNr1().endsWith("_bc_" + mShipment.getProductBarcode())) {
                if (mShipmentDescription != null) {
                    mShipmentDescription.setText(getContext().getResources().getString(R.string.lc_added_shipment_label));
                }
                if (details_wrapper != null) {
                    details_wrapper.setVisibility(View.GONE);
                }
            } else {
                if (mShipmentDescription != null) {
                    mShipmentDescription.setText(mShipment.getProductName());
                }

                if (mTvRef01 != null) {
                    mTvRef01.setText(mShipment.getShipmentRef01());
                }

                if (mTvRef02 != null) {
                    mTvRef02.setText(mShipment.getShipmentRef02());
                }

                if (mTv_anzahl_stellplaetze != null) {
                    // Quantity is truncated, not rounded, so 2.7 shows as "2".
                    mTv_anzahl_stellplaetze.setText(Integer.toString((int) mShipment.getQuantity().doubleValue()));
                }

                if (mTv_value_customer != null) {
                    // Builds the names, then the location on a second line, adding a separator
                    // only when text is already present. For example, name1 null, name2 "B",
                    // country "DE", ZIP "1000" and town "X" give "B", a line break, then "DE 1000
                    // X".
                    String value = "";
                    if (mShipment.getName1() != null) {
                        value += mShipment.getName1();
                    }

                    if (mShipment.getName2() != null) {
                        value += (value.length() > 0 ? " " : "") + mShipment.getName2();
                    }

                    if (mShipment.getCountry() != null) {
                        value += (value.length() > 0 ? "\n" : "") + mShipment.getCountry();
                    }

                    if (mShipment.getZIP() != null) {
                        value += (value.length() > 0 ? " " : "") +  mShipment.getZIP();
                    }

                    if (mShipment.getTown() != null) {
                        value += (value.length() > 0 ? " " : "") +  mShipment.getTown();
                    }

                    mTv_value_customer.setText(value);
                }

                if (mShipmentVpe != null) {
                    mShipmentVpe.setText(mShipment.getNumberPallets() + " " + mShipment.getPalletType());
                }

                if (mTvStopTempRange != null) {
                    // Filled from the shipment's minimum temperature, and blank when that is null.
                    mTvStopTempRange.setText(mShipment.getTempMin() != null ? mShipment.getTempMin() : "");
                }

                if (details_wrapper != null) {
                    details_wrapper.setVisibility(View.VISIBLE);
                }

            }

            if (mLabelNVE != null) {
                mLabelNVE.setHint(getContext().getResources().getString(R.string.frigo_ship_nve) + ":");
            }

            if (mShipmentBarcode != null) {
                // An empty barcode shows as "0". The button carries the value, but its click
                // listener is cleared, so it only displays.
                if (StringUtils.isEmpty(mShipment.getProductBarcode())) {
                    mShipmentBarcode.setText("0");
                } else {
                    mShipmentBarcode.setText(mShipment.getProductBarcode());
                }

                mShipmentBarcode.setEnabled(mAreConsigmentsReady);
                mShipmentBarcode.setOnClickListener(null);
            }

            if (mBtnState != null) {
                // A resource id of 0 means no label, so the button shows the unknown-state text.
                // Its colour then falls back to ui state 0, the grey default.
                int resId = ss != null ? ss.getStringResId() : 0;
                mBtnState.setText(resId != 0 ? getContext().getString(ss.getStringResId()) : getContext().getString(R.string.haecker_shipment_state_unknown));
                mBtnState.setTextColor(getResources().getColor(getStatusColor(ss != null ? ss.getUiState() : 0)));
                mBtnState.setEnabled(mAreConsigmentsReady);
                // Listeners are reassigned on every render; each assignment replaces the previous
                // one, so repeated updateUI calls do not stack handlers.
                mBtnState.setOnClickListener(this::onSetStatus);
            }

            if (mBtnSave != null) {
                mBtnSave.setEnabled(mAreConsigmentsReady);
                mBtnSave.setOnClickListener(this::onSave);
            }

            if (mBtnCancel != null) {
                mBtnCancel.setOnClickListener(this::onCancelBtn);
            }
        }
    }

    /**
     * Maps a state's ui value to a colour resource: 1 is ok, 2 is alarm, and anything else is dark
     * grey.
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

    private void onSetStatus(View view) {
        // Opens the picker preselected on the pending or stored status, with this fragment as its
        // callback, so the choice returns to setStatus instead of being sent. It passes no default
        // chamber and no extra data.
        ShipmentSetErrorDialogFragment dialog = ShipmentSetErrorDialogFragment.newInstance(mShipment, mPossibleStates, null, mStatus2Set != null ? mStatus2Set : mShipment.getStatus(), this, false);
        dialog.show(getActivity().getSupportFragmentManager(), "dialog-shipment-setstatus");
    }

    /**
     * Also reached from onCancel with a null view; reports (false, false), then closes.
     */
    private void onCancelBtn(View view) {
        if (mCallBackOnResult != null) {
            mCallBackOnResult.onResultSelectedShipment(false, false);
        }
        ShipmentDetailDialogFragmentLc.this.dismiss();
    }

    /**
     * Does nothing while no shipment is set, and the dialog stays open.
     */
    private void onSave(View view) {
        if (mShipment != null) {
            String nve = mShipment.getProductBarcode();
            int sendState = mShipment.getStatus();

            if (mStatus2Set != null) {
                sendState = mStatus2Set;
            }

            // The status goes out as a decimal string, with the pending value taking priority:
            // stored 3 with pending 5 sends "5". The method then reports (false, true) and closes.
            ShipmentsHelperLc.changeShipment(getActivity(), mShipment.getUniqueId(), Integer.toString(sendState));

            if (mCallBackOnResult != null) {
                mCallBackOnResult.onResultSelectedShipment(false, true);
            }

            ShipmentDetailDialogFragmentLc.this.dismiss();
        }
    }

    /**
     * EventBus picks up this handler by its name and runs it on the main thread. Only a shipment
     * whose unique id matches, ignoring case, replaces the shown one.
     */
    public void onEventMainThread(ShipmentEvent shipmentEvent) {
        if (shipmentEvent != null && mShipment != null) {
            if (shipmentEvent.getShipment().getUniqueId().equalsIgnoreCase(mShipment.getUniqueId())) {
                // Keeps the type of the shipment already shown, so the state lookup in updateUI
                // stays on the same type; the incoming object itself is modified.
                if (shipmentEvent.getShipment().getType() != mShipment.getType()) {
                    shipmentEvent.getShipment().setType(mShipment.getType());
                }
                mShipment = shipmentEvent.getShipment();
                updateUI();
            }
        }
    }
}
