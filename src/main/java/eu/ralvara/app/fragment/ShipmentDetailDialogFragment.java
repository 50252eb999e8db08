/*
 * Shows one shipment's fields and status, with buttons to reset it, mark it ok, or open the error
 * dialog. The view fields are found in onCreateDialog, and updateUI fills them in, skipping any
 * that are null. The fragment is registered on EventBus from onCreate until onDestroy. A
 * ShipmentEvent for the same shipment id replaces the held shipment and reruns updateUI. Reset and
 * ok each ask for confirmation before sending a CHANGE_SHIPMENT_DATA action to the service.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;

public class ShipmentDetailDialogFragment extends DialogFragment {

	private Shipment mShipment;
	/**
	 * Looked up by shipment type, both for the current status and for each type's ok state.
	 */
	private ShipmentStates mPossibleStates;
	//
	private TextView mShipmentConsignment;
	private TextView mShipmentPosition;
	private TextView mShipmentBarcode;
	private TextView mShipmentDescription;
	private TextView mShipmentStatus;
	private Button mBtnStateInitial;
	private Button mBtnStateOk;
	private Button mBtnStateError;
	
	/**
	 * Creates new Instance
	 */
	public static ShipmentDetailDialogFragment newInstance() {
		return newInstance(null, null);
	}
	
	/**
	 * Creates new Instance
	 */
	public static ShipmentDetailDialogFragment newInstance(Shipment shipment, ShipmentStates states) {
		ShipmentDetailDialogFragment shipmentDetailDialog = new ShipmentDetailDialogFragment();
		shipmentDetailDialog.setShipment(shipment, states);
		return shipmentDetailDialog;
	}

	/**
	 * Sets shipment to dialog
	 * @param shipment
	 * @param states
	 */
	public void setShipment(Shipment shipment,ShipmentStates states) {
		mShipment = shipment;
		mPossibleStates = states;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here, paired with unregistering in onDestroy, lets onEventMainThread receive
		// ShipmentEvents on the main thread while the fragment exists.
		EventBus.getDefault().register(this);
		setCancelable(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View layout = View.inflate(getActivity(),  R.layout.dialog_shipment_details, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
				.setView(layout)
				.setPositiveButton(R.string.back, null)
				.create();
		if (layout != null) {
			mShipmentConsignment = (TextView)layout.findViewById(R.id.consignment);
			mShipmentPosition = (TextView)layout.findViewById(R.id.position);
			mShipmentBarcode = (TextView)layout.findViewById(R.id.barcode);
			mShipmentDescription = (TextView)layout.findViewById(R.id.description);
			mShipmentStatus = (TextView)layout.findViewById(R.id.status);
			mBtnStateInitial = (Button)layout.findViewById(R.id.resetStatus);
			mBtnStateOk = (Button)layout.findViewById(R.id.okStatus);
			mBtnStateError = (Button)layout.findViewById(R.id.setError);
			// Fills the views once here; later updates come from onEventMainThread.
			updateUI();
		}
		return alertDialog;
	}
	
	private void updateUI() {
		if (mShipment != null && mPossibleStates != null) {
			// state is null when no entry matches; the status then reads "unknown" in grey, and
			// the reset button is disabled.
			ShipmentState state = mPossibleStates.getState(mShipment.getType(),mShipment.getStatus());
			if (mShipmentConsignment != null) mShipmentConsignment.setText(mShipment.getShipmentRef01());
			if (mShipmentPosition != null) mShipmentPosition.setText(mShipment.getNote());
			if (mShipmentBarcode != null) mShipmentBarcode.setText(mShipment.getProductBarcode());
			if (mShipmentDescription != null) mShipmentDescription.setText(mShipment.getProductName());
			if (mShipmentStatus != null) {
				// A state whose string resource id is 0 also falls back to the "unknown" text.
				int stateResId = (state != null) ? state.getStringResId() : 0;
				mShipmentStatus.setText((stateResId != 0) ? getContext().getString(stateResId) : getContext().getString(R.string.haecker_shipment_state_unknown));
				// getStatusColor returns a color resource id, which getColor resolves to the
				// actual color value.
				mShipmentStatus.setTextColor(getResources().getColor(getStatusColor((state != null) ? state.getUiState() : 0)));
			}
			if (mBtnStateInitial != null) {
				// Reset is enabled only for a known state with a non-zero uiState; for example,
				// uiState 2 (error) enables it and uiState 0 disables it.
				mBtnStateInitial.setEnabled(state != null && state.getUiState() != 0);
				mBtnStateInitial.setOnClickListener(this::onResetStatus);
			}
			if (mBtnStateOk != null) {
				ShipmentState okState = mPossibleStates.getOkState(mShipment.getType());
				// The ok button is labelled with the type's own ok text, or the generic ok string
				// when that resource id is 0.
				mBtnStateOk.setText((okState.getStringResId() != 0) ? getContext().getString(okState.getStringResId()) : getContext().getString(R.string.haecker_shipment_state_ok));
				// Ok is disabled only when the state is already ok (uiState 1); an unknown state
				// leaves it enabled.
				mBtnStateOk.setEnabled(state == null || state.getUiState() != 1);
				mBtnStateOk.setOnClickListener(this::onSetOkStatus);
			}
			if (mBtnStateError != null) {
				// The error button is never disabled here.
				mBtnStateError.setOnClickListener(this::onSetErrorStatus);
			}

		}
	}

	// 1 = ok, 2 = error, anything else = initial
	private  int getStatusColor(int uiState) {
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
	 * Uses the same confirmation text and reset value "0" as ShipmentConfirmResetDialogFragment,
	 * but reads mShipment without a null check.
	 */
	private void onResetStatus(View v) {
		new AlertDialog.Builder(getContext())
				.setMessage(getContext().getString(R.string.haecker_shipment_state_confirm_reset))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Driver driver = Application.getInstance().getDriver();
						((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, mShipment.getUniqueId(), "0", null)));
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}
	
	private void onSetOkStatus(View v) {
		if (mShipment != null && mPossibleStates != null) {
			// okState is captured by the listener; its real state goes out as a decimal string, so
			// a real state of 3 is sent as "3".
			ShipmentState okState = mPossibleStates.getOkState(mShipment.getType());
			new AlertDialog.Builder(getContext())
					.setMessage(getContext().getString(R.string.haecker_shipment_state_confirm_ok))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Driver driver = Application.getInstance().getDriver();
							((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, mShipment.getUniqueId(), Integer.toString(okState.getRealState()), null)));
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		}
	}
		
	private void onSetErrorStatus(View v) {
		// Passes the held shipment and states to the error dialog, with the other arguments left
		// null, 0 or false; the error dialog is shown on the activity's fragment manager.
		ShipmentSetErrorDialogFragment errorDialog = ShipmentSetErrorDialogFragment.newInstance(mShipment, mPossibleStates, null, 0, null, false);
		errorDialog.show(getActivity().getSupportFragmentManager(), "dialog-shipment-seterror");
	}

	/**
	 * Updates the dialog when the shown shipment changes
	 * @param event
	 */
	public void onEventMainThread(ShipmentEvent event) {
		// Matching ignores case; events for other shipments, or events arriving while no shipment
		// is set, are ignored.
		if (event != null && mShipment != null && event.getShipment().getUniqueId().equalsIgnoreCase(mShipment.getUniqueId())) {
			mShipment = event.getShipment();
			updateUI();
		}
	}
}
