/*
 * Binds a checklist item holding a short number of the form digit, dot, two digits (for example
 * "1.23") to a text field, filled either by typing or from a scanned barcode. A text watcher
 * rewrites typed input into that form, and focus loss or Done commits the value through the shared
 * listener. When the item's reference id is one of three prefixes, a scan button appears. Tapping
 * it shows a waiting prompt for a hardware scanner or starts the camera scanner, and registers the
 * holder on EventBus. onEventMainThread receives the scan, checks its prefix and format, fills the
 * field and commits, then closes the prompt and unregisters.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torlerel.rt.core.util.StringUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Driver;

class ChecklistItemLeclercVehicleNrViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

	public EditText value;
	private final TextView asteriskTextView;
	private final TextInputLayout label;
	private ImageButton btn_scan;
	private String mRefId = null;
	private Context mContext = null;
	private ChecklistItem mChecklistItem = null;
	private AlertDialog openDlg = null;
	/**
	 * Holds the input type from the layout, captured once so that re-enabling a row after
	 * TYPE_NULL disabled it restores that type.
	 */
	private final int defaultInputType;

	public ChecklistItemLeclercVehicleNrViewHolder(View v, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
		super(v, listener, adapter);
		value = (EditText) v.findViewById(R.id.value);
		asteriskTextView = (TextView) v.findViewById(R.id.asterisk);
		label = (TextInputLayout) v.findViewById(R.id.label);
		btn_scan = (ImageButton) v.findViewById(R.id.btn_scan);
		defaultInputType = value.getInputType();
	}

	public void onBind(final ChecklistItem checklistItem, boolean enabled, boolean forceFocus) {
		asteriskTextView.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
		itemView.setTag(checklistItem.getUniqueId());

		label.setHint(checklistItem.getName());

		mChecklistItem = checklistItem;
		mRefId = checklistItem.getRefId();

		// An empty reference id hides the scan button, and a non-empty one lets initScanBtn
		// decide.
		if (!StringUtils.isEmpty(mRefId))
			initScanBtn(checklistItem);
		else
			btn_scan.setVisibility(View.GONE);

		value.setText(checklistItem.getValue());

		// Allows at most four characters, matching the one-dot, three-digit form.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(4);
		value.setFilters(FilterArray);
		// The field itself is hidden, keeping its space, when the item is not compulsory.
		value.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
		value.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		value.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Normalises the text to digit, dot, rest. For example "1" becomes "1.", a lone
				// "." becomes empty, "12" becomes "1.2", and "1.2." loses its dot at index 3 and
				// becomes "1.2". ".5" first drops the leading dot to "5", and on re-entry that
				// becomes "5.".
				String editTextValue = value.getText().toString();
				String alternativeValue = null;

				if (editTextValue.length() == 1) {
					if (editTextValue.equals(".")) {
						alternativeValue = "";
					} else {
						alternativeValue = editTextValue + '.';
					}
				}

				if (editTextValue.length() >= 2) {
					if (editTextValue.substring(0, 1).equals(".")) {
						editTextValue = editTextValue.substring(1);
						alternativeValue = editTextValue;
					}

					// Inserts a dot after the first character when the second is not one. The
					// length is checked again because dropping a leading dot can leave a single
					// character.
					if (editTextValue.length() >= 2 && !editTextValue.substring(1, 2).equals(".")) {
						editTextValue = editTextValue.substring(0, 1) + "." + editTextValue.substring(1);
						alternativeValue = editTextValue;
					}

					// Removes each further dot found from index 2 on, one per pass, until only the
					// dot at index 1 is left.
					while (editTextValue.length() > 2 && editTextValue.indexOf(".", 2) > 0) {
						int posFirstPoint = editTextValue.indexOf(".", 2);

						alternativeValue = editTextValue.substring(0, posFirstPoint) + (posFirstPoint + 1 < editTextValue.length() ? editTextValue.substring(posFirstPoint + 1) : "");
						editTextValue = alternativeValue;
					}

				}

				// setText re-enters this watcher, and the recursion stops because
				// already-normalised text such as "1.2" yields no alternative. The cursor is then
				// put at the end.
				if (alternativeValue != null) {
					ChecklistItemLeclercVehicleNrViewHolder.this.value.setText(alternativeValue);
					ChecklistItemLeclercVehicleNrViewHolder.this.value.setSelection(alternativeValue.length());
				}
			}
		});

		if (forceFocus)
			value.requestFocus();

		value.setOnFocusChangeListener((v, hasFocus) -> {
			String val = value.getText().toString();
			if (!hasFocus && mListener != null && mListener.onValueUpdated(checklistItem, val)) {
				mListener.onValuesChanged();
				mListener.onValueChanged(checklistItem, val);
			}
		});

		if (!enabled)
			value.setInputType(InputType.TYPE_NULL);
		else
			value.setInputType(defaultInputType);

		value.setEnabled(enabled);
		value.setFocusable(enabled);
		value.setFocusableInTouchMode(enabled);

		value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					value.clearFocus();

					String newValue = value.getText().toString();
					if (mListener != null && mListener.onValueUpdated(checklistItem, newValue)) {
						mListener.onValuesChanged();
						mListener.onValueChanged(checklistItem, newValue);
					}
				}
				return false;
			}
		});

		value.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initScanBtn(ChecklistItem checklistItem) {
		// Only these three exact prefixes enable scanning, and any other reference id hides the
		// button.
		if ("trailer:".equals(mRefId) || "truck:".equals(mRefId) || "vehicle:".equals(mRefId)) {
			btn_scan.setVisibility(View.VISIBLE);

			btn_scan.setOnClickListener((v) -> {
				// Kept so the event handler can show the invalid-barcode toast later.
				mContext = v.getContext();

				Driver driver = Application.getInstance().getDriver();
				ConfigHelper ch = driver != null ? new ConfigHelper(driver) : null;

				// When the driver's config reports a hardware scanner and isScanCtrlMissing is
				// false, only a cancellable prompt is shown while the scan arrives as an event.
				// Without a driver or such a scanner, the camera scanner is started through
				// IntentIntegrator.
				if (ch != null && ch.hasHardwareScanner() && !ch.isScanCtrlMissing()) {
					AlertDialog.Builder alertDialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
							new AlertDialog.Builder(mContext, R.style.AlertDialogTheme) : new AlertDialog.Builder(mContext);

					alertDialog.setTitle(R.string.scan)
							.setMessage(mRefId.equals("truck:") ? R.string.lc_scan_truck : mRefId.equals("trailer:") ? R.string.lc_scan_trailer : R.string.lc_scan_vehicle)
							.setNegativeButton(R.string.dialog_abort, (dialog, which) -> {
								if (openDlg != null) {
									// Cancelling stops listening for scan events and closes the
									// prompt.
									EventBus.getDefault().unregister(this);
									openDlg.dismiss();
								}
							});

					openDlg = alertDialog.create();
					openDlg.show();
				} else
					new IntentIntegrator(Common.getActivityFromContext(mContext)).initiateScan();

				// Both branches register so the result reaches onEventMainThread. The check keeps
				// repeated taps from registering twice.
				if (!EventBus.getDefault().isRegistered(this))
					EventBus.getDefault().register(this);
			});
		} else {
			btn_scan.setVisibility(View.GONE);
		}
	}

	/**
	 * EventBus calls this on the main thread for each BarcodeScannedEvent while the holder is
	 * registered.
	 */
	public void onEventMainThread(BarcodeScannedEvent event) {
		final String barcode = event != null ? event.getBarcode() : null;

		if (barcode == null || StringUtils.isEmpty(mRefId))
			return;

		String newValue = null;

		// A barcode carrying the holder's own prefix gives the remainder. A "vehicle:" item also
		// accepts truck and trailer barcodes, cutting 6 or 8 characters for those prefixes, so
		// "trailer:2.45" gives "2.45".
		if (barcode.startsWith(mRefId))
			newValue = barcode.substring(mRefId.length());
		else if ("vehicle:".equals(mRefId)) {
			if (barcode.startsWith("truck:"))
				newValue = barcode.substring(6);
			else if (barcode.startsWith("trailer:"))
				newValue = barcode.substring(8);
		}

		// Keeps only four characters with a dot second and digits elsewhere. "2.45" passes, while
		// "245", "2.4" and "24.5" become null and lead to the toast.
		if (newValue != null && (newValue.length() != 4 || !newValue.substring(1, 2).equals(".") || !TextUtils.isDigitsOnly(newValue.replace(".", "")))) {
			newValue = null;
		}

		if (!StringUtils.isEmpty(newValue)) {
			value.setText(newValue);

			if (mListener != null && mListener.onValueUpdated(mChecklistItem, newValue)) {
				mListener.onValuesChanged();
				mListener.onValueChanged(mChecklistItem, newValue);
			}

			// close "Scan now" dialog
			if (openDlg != null) {
				openDlg.dismiss();
				openDlg = null;
			}
		} else
			Toast.makeText(mContext, R.string.lc_invalid_barcode, Toast.LENGTH_LONG).show();

		// Listening stops once the prompt is gone, either after a valid scan or when no prompt was
		// shown. After an invalid scan with the prompt still open, the holder stays registered for
		// another try.
		if (openDlg == null)
			EventBus.getDefault().unregister(this);
	}
}
