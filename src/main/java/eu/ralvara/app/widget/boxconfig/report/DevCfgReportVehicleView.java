/*
 * Shows the vehicle part of a device configuration report: read-only report type and box IMEI,
 * editable registration number and truck manufacturer fields, and a warning with a confirm button
 * when the model flags an OBU change. Data comes in through updateData, which stores the model and
 * state and redraws with updateUI. Edits go out through text watchers that call the listener set
 * by setConfigChangeReqListener. The watchers compare each edit against the stored model, so text
 * that updateUI copies from the model is not reported back as a change.
 */
package eu.ralvara.app.widget.boxconfig.report;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigReportChangeReqListener;
import eu.ralvara.common.model.boxconfig.report.DevCfgVehicleReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

public class DevCfgReportVehicleView extends LinearLayout {
    private DevCfgVehicleReportModel mDevConfigVehicleReport;
    private DeviceConfigReport.State mReportState;

    private View frame;
    private TextView type;
    private TextView boxID;
    private TextView registrationNumberLabel;
    private EditText registrationNumber;
    private TextView manufacturerLabel;
    private EditText manufacturer;
    private View obu_change_warning;
    private Button confirm_imei;
    private IDeviceConfigReportChangeReqListener configReportChangeListener;

    public DevCfgReportVehicleView(Context context) {
        super(context);
        init();
    }

    public DevCfgReportVehicleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DevCfgReportVehicleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Watchers are attached before the first updateUI. With no model yet, updateUI sets both
     * fields to "", and the watchers compare that against "" and report nothing.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_tbc_report_vehicle, this);
        frame = view.findViewById(R.id.frame);
        type = view.findViewById(R.id.type_report);
        boxID = view.findViewById(R.id.box_id);
        registrationNumberLabel = view.findViewById(R.id.registration_number_label);
        registrationNumber = view.findViewById(R.id.registration_number);
        manufacturerLabel = view.findViewById(R.id.manufacturer_label);
        manufacturer = view.findViewById(R.id.manufacturer);
        obu_change_warning = view.findViewById(R.id.obu_change_warning);
        confirm_imei = view.findViewById(R.id.confirm_imei);

        mDevConfigVehicleReport = null;

        initCompulsoryFiels();
        initEdittext(view);
        updateUI(false);
    }

    public void setConfigChangeReqListener(IDeviceConfigReportChangeReqListener listener) {
        configReportChangeListener = listener;
    }

    /**
     * Each label is built as a "* " prefix in the accent colour followed by the label text in the
     * primary text colour. The two spans are kept separate so each part keeps its own colour.
     */
    private void initCompulsoryFiels() {
        Spannable coloredText = new SpannableString("* ");
        coloredText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_accentbright)), 0, coloredText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        registrationNumberLabel.setText(coloredText);
        coloredText = new SpannableString(getResources().getString(R.string.devconfig_report_registration_number));
        coloredText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_text)), 0, coloredText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        registrationNumberLabel.append(coloredText);

        coloredText = new SpannableString("* ");
        coloredText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_accentbright)), 0, coloredText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        manufacturerLabel.setText(coloredText);
        coloredText = new SpannableString(getResources().getString(R.string.devconfig_report_truck_manufacturer));
        coloredText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_text)), 0, coloredText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        manufacturerLabel.append(coloredText);
    }

    /**
     * Only the two EditTexts are toggled. The confirm button and the read-only rows are
     * unaffected, and super is not called.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (registrationNumber != null) {
            registrationNumber.setEnabled(enabled);
        }
        if (manufacturer != null) {
            manufacturer.setEnabled(enabled);
        }
    }

    private void initEdittext(View v) {
        if (registrationNumber != null) {
            TextWatcher textWatcher;
            textWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The reference value is the model's registration_number, or "" when there is
                    // no model or the value is empty. For example, with a model holding "AB123",
                    // typing a fourth digit sends "AB1234", while updateUI writing "AB123" back
                    // matches and sends nothing.
                    if (!((mDevConfigVehicleReport != null) && !StringUtils.isEmpty(mDevConfigVehicleReport.registration_number) ? mDevConfigVehicleReport.registration_number : "").equals(s.toString())) {
                        if (null != configReportChangeListener) {
                            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.LICENSE_PLATE, s.toString());
                        }
                    }
                }
            };
            registrationNumber.addTextChangedListener(textWatcher);
        }
        if (manufacturer != null) {
            TextWatcher textWatcher;
            textWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same rule as the registration watcher, compared against the model's
                    // manufacturer and reported as TRUCK_MANUFACTURER.
                    if (!((mDevConfigVehicleReport != null) && !StringUtils.isEmpty(mDevConfigVehicleReport.manufacturer) ? mDevConfigVehicleReport.manufacturer : "").equals(s.toString())) {
                        if (null != configReportChangeListener) {
                            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.TRUCK_MANUFACTURER, s.toString());
                        }
                    }
                }
            };
            manufacturer.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Returns false when both texts count as empty under StringUtils.isEmpty, or when the existing
     * text is non-empty and equal to the new one. Otherwise it returns true. For example, ("AB",
     * "AB") gives false, while ("AB", "") gives true and the field is cleared.
     */
    private boolean textChangeRequired(String existingTxt, String newTxt) {
        return (((StringUtils.isEmpty(existingTxt) && StringUtils.isEmpty(newTxt)) || (!StringUtils.isEmpty(existingTxt) && existingTxt.equals(newTxt))) ? false : true);
    }

    private void updateUI(boolean bSkipUserInput) {
        if (mDevConfigVehicleReport != null) {
            type.setText(!StringUtils.isEmpty(mDevConfigVehicleReport.type_report) ? mDevConfigVehicleReport.type_report : getResources().getString(R.string.devconfig_report_na));
            boxID.setText(!StringUtils.isEmpty(mDevConfigVehicleReport.boxImei) ? mDevConfigVehicleReport.boxImei : getResources().getString(R.string.devconfig_report_na));

            // When input is not skipped, a field is overwritten only if its text differs from the
            // model, and the cursor is then moved to the end. Because the new text equals the
            // model value, the watcher reports nothing.
            if (!bSkipUserInput && textChangeRequired(registrationNumber.getText().toString(), mDevConfigVehicleReport.registration_number)) {
                registrationNumber.setText(StringUtils.isEmpty(mDevConfigVehicleReport.registration_number) ? "" : mDevConfigVehicleReport.registration_number);
                registrationNumber.setSelection(registrationNumber.getText().length());
            }
            if (!bSkipUserInput && textChangeRequired(manufacturer.getText().toString(), mDevConfigVehicleReport.manufacturer)) {
                manufacturer.setText(!StringUtils.isEmpty(mDevConfigVehicleReport.manufacturer) ? mDevConfigVehicleReport.manufacturer : "");
                manufacturer.setSelection(manufacturer.getText().length());
            }
            if (null != obu_change_warning) {
                if (mDevConfigVehicleReport.isObuChangeDetected()) {
                    obu_change_warning.setVisibility(View.VISIBLE);
                    if (null != confirm_imei) {
                        // The click listener is set again on each redraw while the warning is
                        // shown. It reads the model at click time, so it always confirms the
                        // latest boxImei.
                        confirm_imei.setOnClickListener(v -> {
                            if (null != configReportChangeListener && null != mDevConfigVehicleReport) {
                                configReportChangeListener.OnConfirmObuImeiReq(mDevConfigVehicleReport.boxImei);
                            }
                        });
                    }
                } else {
                    obu_change_warning.setVisibility(View.GONE);
                }
            }
        } else {
            // A null model clears every field. The resulting text changes reach the watchers,
            // which compare against "" and report nothing.
            type.setText("");
            boxID.setText("");
            registrationNumber.setText("");
            manufacturer.setText("");
            if (null != obu_change_warning) {
                obu_change_warning.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the model and report state, then redraws. Pass true to keep the user's current edits
     * in the two text fields.
     */
    public void updateData(DevCfgVehicleReportModel model, DeviceConfigReport.State state, boolean bSkipUserInput) {
        mDevConfigVehicleReport = model;
        mReportState = state;
        updateUI(bSkipUserInput);
    }

}
