/*
 * Shows the GPS part of a device configuration report: the layout is inflated into this
 * LinearLayout, three text fields show the timestamp, satellite count and fix quality from a
 * DevCfgGPSReportModel, and a spinner lets the user pick a state from the model's list. Data comes
 * in through updateData, which stores the model and calls updateUI to fill the texts and, unless
 * told to skip it, rebuild the spinner. A spinner choice that differs from the model's
 * stateUserInput is sent to the listener from setConfigChangeReqListener as a GROUP_STATE_GPS
 * change request. Touching the spinner moves focus to the frame, whose focus listener hides the
 * soft keyboard.
 */
package eu.ralvara.app.widget.boxconfig.report;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigReportChangeReqListener;
import eu.ralvara.common.model.boxconfig.report.DevCfgGPSReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DevCfgReportGPSView extends LinearLayout {
    /**
     * Each of these is looked up by id in init from the inflated layout, and updateUI uses them
     * without null checks.
     */
    private TextView timestamp, countSatelite, fix, help;
    private Spinner spinnerUserInput;
    private View frame;
    private IDeviceConfigReportChangeReqListener configReportChangeListener;

    /**
     * Every StateType that can appear in userInputStateList needs an entry here, because get
     * returns null for a missing one and unboxing that null for getString throws.
     */
    private static final Map<DevCfgGPSReportModel.StateType, Integer> translStateType2ResId = new HashMap<>();
    static {
        translStateType2ResId.put(DevCfgGPSReportModel.StateType.NO_SELECTION, R.string.devconfig_report_spinner_chose);
        translStateType2ResId.put(DevCfgGPSReportModel.StateType.OK, R.string.devconfig_report_spinner_ok);
        translStateType2ResId.put(DevCfgGPSReportModel.StateType.NOK, R.string.devconfig_report_spinner_nok);
    }

    /**
     * Read again inside the selection callback. When it is null, updateUI blanks the three text
     * fields.
     */
    public DevCfgGPSReportModel mDevCfgGPSReport;

    public DevCfgReportGPSView(Context context) {
        super(context);
        init();
    }
    public DevCfgReportGPSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DevCfgReportGPSView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflating with this as the root attaches the layout's children to this view, so the
     * findViewById lookups below find them.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.view_tbc_report_gps, this);
        frame = rootView.findViewById(R.id.frame);
        spinnerUserInput = rootView.findViewById(R.id.gps_obu);
        countSatelite = rootView.findViewById(R.id.count_satelite);
        fix = rootView.findViewById(R.id.fix);
        timestamp = rootView.findViewById(R.id.timestamp);
        help = rootView.findViewById(R.id.hint);
        help.setText(getResources().getString(R.string.devconfig_report_hint)
                + " "
                + getResources().getString(R.string.devconfig_report_hint_gps));
        // Returning false lets the spinner still handle the touch and open its dropdown; moving
        // focus to the frame first fires the keyboard-hiding listener.
        spinnerUserInput.setOnTouchListener((v, event) -> {
            frame.requestFocus();
            return false;
        });
        frame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ((InputMethodManager)
                        Application
                                .getInstance()
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        // The model is still null at this point, so this call only clears the text fields.
        updateUI(false);
    }

    /**
     * Only the spinner is toggled. super.setEnabled is not called, so the layout's own enabled
     * flag and the text views stay as they were.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        // Null until init() has run.
        if (spinnerUserInput != null) {
            spinnerUserInput.setEnabled(isEnabled);
        }
    }

    /**
     * When bSkipUserInput is true, only the text fields are refreshed and the spinner keeps its
     * adapter and current selection.
     */
    private void updateUI(boolean bSkipUserInput) {
        if (mDevCfgGPSReport != null) {
            String dateText = null;
            if (mDevCfgGPSReport.timestamp != null) {
                // timestamp is given in seconds
                long unixSeconds = mDevCfgGPSReport.timestamp;
                // The model holds seconds and Date wants milliseconds, so 1700000000 becomes
                // 1700000000000.
                Date date = new Date(unixSeconds * 1000L);
                // The pattern gives day.month.year and a 24-hour time, formatted in the device's
                // default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
                dateText = sdf.format(date);
            }
            // dateText is non-null exactly when the timestamp is, so a null timestamp shows the
            // not-available string.
            timestamp.setText(mDevCfgGPSReport.timestamp == null ? getResources().getString(R.string.devconfig_report_na) : dateText);

            countSatelite.setText(mDevCfgGPSReport.countSatelite != null ? String.valueOf(mDevCfgGPSReport.countSatelite) : getResources().getString(R.string.devconfig_report_na));

            // Fix codes 3, 2, 1 and 0 map to 3D, 2D, time only and no signal. Any other value,
            // such as 5 or -1, shows the error text.
            if (mDevCfgGPSReport.fix != null) {
                if (mDevCfgGPSReport.fix == 3) {
                    fix.setText(getResources().getString(R.string.devconfig_report_gps_fix_3d));
                } else if (mDevCfgGPSReport.fix == 2) {
                    fix.setText(getResources().getString(R.string.devconfig_report_gps_fix_2d));
                } else if (mDevCfgGPSReport.fix == 1) {
                    fix.setText(getResources().getString(R.string.devconfig_report_gps_fix_only_time));
                } else if (mDevCfgGPSReport.fix == 0) {
                    fix.setText(getResources().getString(R.string.devconfig_report_gps_fix_no_signal));
                } else {
                    fix.setText(getResources().getString(R.string.devconfig_report_gps_error));
                }
            } else{
                fix.setText(getResources().getString(R.string.devconfig_report_na));
            }

            // If any condition fails, for example an empty list or a null stateUserInput, the
            // spinner keeps its previous adapter, selection and listener.
            if (!bSkipUserInput && spinnerUserInput != null && mDevCfgGPSReport.userInputStateList != null && mDevCfgGPSReport.userInputStateList.size() > 0 && mDevCfgGPSReport.stateUserInput != null){
                // Labels are built in list order, so a spinner position is also an index into
                // userInputStateList, which the selection callback relies on.
                String[] reportArr = new String[mDevCfgGPSReport.userInputStateList.size()];
                // Stays -1 when stateUserInput is not in the list. With duplicate states, the last
                // match wins.
                int reportIndex = -1;
                int i=0;
                for (DevCfgGPSReportModel.StateType state : mDevCfgGPSReport.userInputStateList) {

                    reportArr[i] = getContext().getResources().getString(translStateType2ResId.get(state));

                    if (state == mDevCfgGPSReport.stateUserInput) {
                        reportIndex = i;
                    }
                    i++;
                }

                // A new adapter is created on every rebuild and replaces the old one.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, reportArr);
                adapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                spinnerUserInput.setAdapter(adapter);

                // Detached so the programmatic preselection cannot send a change request. A state
                // missing from the list preselects the first entry.
                spinnerUserInput.setOnItemSelectedListener(null);
                spinnerUserInput.setSelection(Math.max(reportIndex, 0), false);

                // Reattached only after the preselection, so only later selections reach this
                // callback.
                spinnerUserInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (configReportChangeListener != null) {
                            // Choosing the entry equal to the model's current state sends nothing.
                            // The model is not changed here, so stateUserInput changes only
                            // through a later updateData.
                            if (mDevCfgGPSReport != null && mDevCfgGPSReport.stateUserInput != mDevCfgGPSReport.userInputStateList.get(position)) {
                                configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.GROUP_STATE_GPS, mDevCfgGPSReport.userInputStateList.get(position).toString());
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

        } else {
            // Only the texts are cleared; the spinner keeps its last entries.
            countSatelite.setText("");
            fix.setText("");
            timestamp.setText("");
        }
    }


    /**
     * report may be null, which blanks the texts. Passing true refreshes only the texts and leaves
     * the spinner as it is.
     */
    public void updateData(DevCfgGPSReportModel report, boolean bSkipUserInput){
        mDevCfgGPSReport = report;
        updateUI(bSkipUserInput);
    }

    /**
     * The listener is read when a selection happens, so it can be set before or after updateData.
     * Null stops change requests.
     */
    public void setConfigChangeReqListener(IDeviceConfigReportChangeReqListener listener){
        configReportChangeListener = listener;
    }
}
