/*
 * Drives activation of a BLE service with a 12-character code, typed by hand or requested through
 * a QR scan, and shows the default PIN once activation succeeds. onResume asks for state data at
 * once. Each BleDataEvent stores its BleData in mBleData, redraws through updateUi, and schedules
 * the next state request. Each edit of the code field that differs from the device's code sends a
 * set-QR action; the activate button sends an auth-services action with the field text. mBleData
 * is the shared state: the event handler writes it, and updateUi and BindingTextWatcher read it to
 * choose panels and to compare codes.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentTransaction;

import com.torlerel.rt.core.util.ActivationCodeUtil;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.BleDataEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.app.widget.BlePinView;
import eu.ralvara.app.widget.BleServiceActivationView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;

public class BleServiceActivationFragment extends EventBusFragment {

	/** Data the fragment shall be updated with. */
	private BleData mBleData = null;
	
	private ContentLoadingProgressBar statusProgress;
	private BlePinView mBlePinView;
	private BleServiceActivationView mBleServiceActivationView;
	public static String LABEL = "bleSvrAct";
	public static BleServiceActivationFragment newInstance() {		
		return new BleServiceActivationFragment();
	}	

	View success_wrapper;
	View scan_qr_wrapper;
	ImageButton scanQr;
	TextView activation_running;
	EditText editTextActivationCode;
	Button btn_activate;
	Button btn_change_pin;
	
	TextView hintCodeNotValid;
	
	TextView noConnectivityMessage;
	TextView requestFailedMessage;
	TextView codeNotAcceptedMessage;
	TextView codeInUseMessage;
	TextView codeHasWrongTypeMessage;
	TextView defaultPIN;
		
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
        
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        
		final View view = inflater.inflate(R.layout.fragment_ble_service_activation, container, false);
		
		mBlePinView = view.findViewById(R.id.ble_pin_view);
		mBleServiceActivationView = view.findViewById(R.id.ble_service_activation_view);
		
		scanQr = view.findViewById(R.id.scan_qr_for_pin_change);		
		editTextActivationCode = view.findViewById(R.id.editTextActivationCodePinChange);		
		btn_activate = view.findViewById(R.id.btn_activate);		 
		hintCodeNotValid = view.findViewById(R.id.codeNotValidMessageConnect);
		
		requestFailedMessage = view.findViewById(R.id.requestFailedMessage);
		codeNotAcceptedMessage = view.findViewById(R.id.codeNotAcceptedMessage);
		codeInUseMessage = view.findViewById(R.id.codeInUseMessage);
		codeHasWrongTypeMessage = view.findViewById(R.id.codeHasWrongTypeMessage);
		noConnectivityMessage = view.findViewById(R.id.noConnectivityMessage);
		activation_running = view.findViewById(R.id.activation_running);
		statusProgress = view.findViewById(R.id.status_progress);
		scan_qr_wrapper = view.findViewById(R.id.scan_qr_wrapper);
		success_wrapper = view.findViewById(R.id.success_wrapper);
		defaultPIN = view.findViewById(R.id.defaultPIN);
		btn_change_pin  = view.findViewById(R.id.btn_change_pin);
		 		
		// The activate button starts disabled; only checkQrCodeInput and toggleQrUi enable it, so
		// it stays off until a valid code is typed or device state arrives.
		btn_activate.setEnabled(false);
		// The watcher also fires when updateQrCode calls setText. It skips text equal to the
		// device's code, so echoing the device's own code into the field does not send it back.
		editTextActivationCode.addTextChangedListener(new BindingTextWatcher());   
		
		scanQr.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// The ScanHelper is added to the activity as a fragment with no container before
            	// requestScancode is called with the "connect_scan_qr" key.
            	FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            	ScanHelper sh = new ScanHelper();
                ft.add(sh, "scan-helper").commit();                    	
                sh.requestScancode("connect_scan_qr", getActivity());
            }
        });
		
		
		btn_activate.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	
            	((ServiceConnectedActivity) getContext()).sendMessage(MessageHelper.createMessage(new DriverAction(
        				null, DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_AUTH_SERVICES.toString(), editTextActivationCode.getText().toString(), null
        				)));    
            	// Shows the running state and locks input right after the request is sent.
            	// updateUi resets the progress views and buttons through toggleQrUi once new state
            	// data arrives.
            	activation_running.setVisibility(View.VISIBLE);
            	statusProgress.setVisibility(View.VISIBLE);
            	editTextActivationCode.setEnabled(false);
            	scanQr.setEnabled(false);
            	
            }
        });
		
		
		btn_change_pin.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// Replacing the container and adding the transaction to the back stack lets Back
            	// return to this screen.
            	getActivity().getSupportFragmentManager()
            			.beginTransaction()
            			.replace(R.id.container, BlePINChangeFragment.newInstance(getActivity()), BlePINChangeFragment.LABEL)
            			.addToBackStack(BlePINChangeFragment.LABEL)
            			.commit();
            }
        });
				
		return view;
	}

	@Override
	public void onResume() {				
		Common.updateActionbarTitle(getActivity(), getContext().getResources().getString(R.string.cfc_templog_act_title_short), true);
		((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);		

		// Requests state data at once instead of waiting for the first scheduled update; the
		// callback passed here does nothing.
		RequestData req = new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString());
		((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(req), (Message msg) -> {
		}, 30000L);
		
		super.onResume();
	}
	
	/**
	 * Returns true only for a 12-character string accepted by ActivationCodeUtil.checkCode. A
	 * valid code enables activate and hides the hint, and a 12-character code that fails disables
	 * activate and shows the hint. Null or any other length, for example 11 characters, returns
	 * false and leaves button and hint unchanged.
	 */
	private boolean checkQrCodeInput(String qr) {
		boolean result = false;
		if (qr != null && qr.length() == 12) {
			if (!ActivationCodeUtil.checkCode(qr)) {
				btn_activate.setEnabled(false);
				hintCodeNotValid.setVisibility(View.VISIBLE);
			} else {
				btn_activate.setEnabled(true);
				hintCodeNotValid.setVisibility(View.GONE);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Handle an incoming {@link BleDataEvent}.
	 * 
	 * @param dmea Incoming {@link BleDataEvent}.
	 */
	public void onEventMainThread(final BleDataEvent dmea) {
		// mBleData is refreshed and drawn only while the view exists; without a view the event's
		// data is dropped.
		if (getView() != null) {
			mBleData = dmea != null ? dmea.getBleData() : null;
			updateUi();
		}

		// The next state request is scheduled even when the view is gone, and getView() may then
		// be null. With no interval in the data the delay falls back to 5.
		eu.ralvara.app.helper.Common.postDelayedUpdate(
				getView(), 
				new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString()), 
				dmea != null && dmea.getBleData() != null && dmea.getBleData().getUpdateInterval() != null ? 
						dmea.getBleData().getUpdateInterval().intValue() 
						: 5
			);
	}
	
	/**
	 * Picks what to show from the device's BleAuth. With no data or no auth part nothing changes.
	 */
	public void updateUi() {
		
		if (mBleData != null) {
			mBleData.getErrorCode();
		}
		BleAuth ba = null;
		if (mBleData != null) {
			ba = mBleData.getBleAuth();
		}
		if (ba != null) {
			// Not yet activated for a service other than SIGNALS_TEMPLOG shows the scan panel. If
			// the service is SIGNALS_TEMPLOG without an OK activation, or activation is OK with a
			// non-OK service state, neither branch runs and the screen keeps its previous state.
			if (ba.getServValue() != BleAuth.service_value.SIGNALS_TEMPLOG && ba.getActState() != BleAuth.activation_state.OK) {
				success_wrapper.setVisibility(View.GONE);
				scan_qr_wrapper.setVisibility(View.VISIBLE);
				// With no code or a code error, the one message matching the activation state is
				// shown and the rest are hidden. Scan is enabled and activate is disabled.
				if(!ba.hasQrCode() || ba.hasQrCodeError()) {
					codeNotAcceptedMessage.setVisibility(ba.getActState() == BleAuth.activation_state.NOK_CODE_NOT_FOUND ? View.VISIBLE : View.GONE); 
					codeInUseMessage.setVisibility(ba.getActState() == BleAuth.activation_state.NOK_WRONG_CODE ? View.VISIBLE : View.GONE);	
					codeHasWrongTypeMessage.setVisibility(ba.getActState() == BleAuth.activation_state.NOK_WRONG_TYPE ? View.VISIBLE : View.GONE);	
					requestFailedMessage.setVisibility(ba.getActState() == BleAuth.activation_state.NOK ? View.VISIBLE : View.GONE);	
					noConnectivityMessage.setVisibility(ba.getActState() == BleAuth.activation_state.NOK_NOCONN ? View.VISIBLE : View.GONE);
					toggleQrUi(true, false, false);
				} else {
					if(!ba.hasQrCode()) {
						hintCodeNotValid.setVisibility(View.GONE);
						codeNotAcceptedMessage.setVisibility(View.GONE);
						codeInUseMessage.setVisibility(View.GONE);
						codeHasWrongTypeMessage.setVisibility(View.GONE);
						requestFailedMessage.setVisibility(View.GONE);
						noConnectivityMessage.setVisibility(ba.getActState() == BleAuth.activation_state.NOK_NOCONN ? View.VISIBLE : View.GONE);
						toggleQrUi(true, false, false);
					} else {
						// While activation is RUNNING, all error messages are hidden and both scan
						// and activate are disabled behind the progress indicator.
						if (ba.getActState() == BleAuth.activation_state.RUNNING) {
							codeNotAcceptedMessage.setVisibility(View.GONE);
							codeInUseMessage.setVisibility(View.GONE);
							codeHasWrongTypeMessage.setVisibility(View.GONE);
							requestFailedMessage.setVisibility(View.GONE);
							toggleQrUi(false, false, true);	
						} else {
							// updateQrCode runs first; the toggleQrUi call that follows then
							// enables activate whatever checkQrCodeInput decided about the copied
							// code.
							updateQrCode(ba);
							codeNotAcceptedMessage.setVisibility(View.GONE);
							codeInUseMessage.setVisibility(View.GONE);
							codeHasWrongTypeMessage.setVisibility(View.GONE);
							requestFailedMessage.setVisibility(View.GONE);
							noConnectivityMessage.setVisibility(ba.getActState() == BleAuth.activation_state.NOK_NOCONN ? View.VISIBLE : View.GONE);
							toggleQrUi(true, true, false);
						}
					}
				}
					
			} else if (ba.getActState() == BleAuth.activation_state.OK && ba.getServState() == BleAuth.service_state.OK  && ba.getServValue() == BleAuth.service_value.SIGNALS_TEMPLOG ) {
				if (ba.hasQrCode()) {
					if (ba.getQrCode().length() == 12) {
						// The default PIN is the code from index 6 on, so "ABCDEF123456" shows
						// "123456"; a code of any other length shows an empty PIN.
						defaultPIN.setText(ba.getQrCode().substring(6));
					} else {
						defaultPIN.setText("");
					}
				} else {
					defaultPIN.setText("");
				}
				
				btn_change_pin.setEnabled(true);
				success_wrapper.setVisibility(View.VISIBLE);
				scan_qr_wrapper.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Rewrites the field only when it differs from the device's code, which avoids a needless
	 * watcher round. Without a device code the field is cleared, and checkQrCodeInput(null) leaves
	 * the button and hint alone.
	 */
	private void updateQrCode(BleAuth ba) {
		String editQRC = editTextActivationCode.getText().toString();
		if(editQRC == null || !editQRC.equals(ba.getQrCode())) {
			String code = "";
			if (ba.hasQrCode()) {
				code = ba.getQrCode();
			}
			editTextActivationCode.setText(code);			
			checkQrCodeInput(ba.getQrCode());
		}
	}
	
	/**
	 * scanQr enables the scan button, bap enables activate, and waiting shows or hides the running
	 * text and progress bar together.
	 */
	private void toggleQrUi(boolean scanQr, boolean bap, boolean waiting) {
		this.activation_running.setVisibility(waiting ? View.VISIBLE : View.GONE);
		this.statusProgress.setVisibility(waiting ? View.VISIBLE : View.GONE);
		this.scanQr.setEnabled(scanQr);
		this.btn_activate.setEnabled(bap);
    }
		
	
	// check the entered string
	private final class BindingTextWatcher implements TextWatcher {
		/**
		 * Runs after every edit, so typing a code key by key sends one set-QR action per change
		 * that differs from the device's code.
		 */
		public void afterTextChanged(Editable s) {
			String receivedCode = s.toString();
			String codeOnDevice = null;
			if (mBleData!= null && mBleData.getBleAuth() != null) {
				codeOnDevice = mBleData.getBleAuth().getQrCode();
			}
							
			if (receivedCode != null && !receivedCode.equals(codeOnDevice)) {									
				boolean isValid = checkQrCodeInput(receivedCode);
				
				// Assumes the hosting activity is a ServiceConnectedActivity; any other host fails
				// the cast.
				ServiceConnectedActivity sca = ((ServiceConnectedActivity) getActivity()) ;
				
				DriverAction da = new DriverAction( 
						Application.getInstance().getDriver().getUniqueId(), 
						DriverAction.Type.DEVCONN_ACTION, 
						BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString(), 
						!isValid ?  "" : receivedCode, 
						null,
						null,
						null
					);
				
				// an invalid code is sent as an empty string
				sca.sendMessage(MessageHelper.createMessage(da));
				
			} 
				
					
		}	   
		 
	   public void beforeTextChanged(CharSequence s, int start, int count,
	         int after) {

	   }

	   public void onTextChanged(CharSequence s, int start, int before, int count) {

	   }
	 
	}
	
}
