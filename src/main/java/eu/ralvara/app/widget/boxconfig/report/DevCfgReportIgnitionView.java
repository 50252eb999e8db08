/*
 * Shows the ignition part of a device configuration report: one text field shows ignition on, off
 * or not available from a DevCfgIgnitionReportModel, and a spinner lets the user pick a state from
 * the model's list. updateData stores the model and calls updateUI, which sets the text and,
 * unless skipped, rebuilds the spinner with its current state preselected. A spinner choice that
 * differs from stateUserInput goes to the listener from setConfigChangeReqListener as a
 * GROUP_STATE_IGN change request. Touching the spinner moves focus to the frame, whose focus
 * listener hides the soft keyboard.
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
import eu.ralvara.common.model.boxconfig.report.DevCfgIgnitionReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import java.util.HashMap;
import java.util.Map;

public class DevCfgReportIgnitionView extends LinearLayout {
    private TextView ignitionValue;
    private Spinner spinnerUserInput;
    private View frame;
    private IDeviceConfigReportChangeReqListener configReportChangeListener;

    /**
     * Any state in userInputStateList needs an entry here. A missing one yields null, and unboxing
     * it for getString throws.
     */
    private static final Map<DevCfgIgnitionReportModel.StateType, Integer> translStateType2ResId = new HashMap<>();
    static {
        translStateType2ResId.put(DevCfgIgnitionReportModel.StateType.NO_SELECTION, R.string.devconfig_report_spinner_chose);
        translStateType2ResId.put(DevCfgIgnitionReportModel.StateType.OK, R.string.devconfig_report_spinner_ok);
        translStateType2ResId.put(DevCfgIgnitionReportModel.StateType.NOK, R.string.devconfig_report_spinner_nok);
    }

    /**
     * Read again in the selection callback, so the comparison there uses whatever model updateData
     * stored last.
     */
    private DevCfgIgnitionReportModel mDevCfgIgnitionReport;

    public DevCfgReportIgnitionView(Context context) {
        super(context);
        init(context);
    }
    public DevCfgReportIgnitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DevCfgReportIgnitionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The layout is inflated with this as its root, so the lookups below find its children. The
     * final updateUI call runs while the model is null and only clears the text.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.view_tbc_report_ingnition, this);
        frame = rootView.findViewById(R.id.frame);
        spinnerUserInput= rootView.findViewById(R.id.ignition_state);
        ignitionValue = rootView.findViewById(R.id.ignition_value);
        // Returning false leaves the touch to the spinner so its dropdown still opens, after focus
        // has moved to the frame.
        spinnerUserInput.setOnTouchListener((v, event) -> {
            frame.requestFocus();
            return false;
        });
        // The soft keyboard is hidden whenever the frame gains focus, which happens each time the
        // spinner is touched.
        frame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ((InputMethodManager)
                        Application
                                .getInstance()
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        updateUI(false);
    }

    /**
     * Only the spinner follows isEnabled. Without a super call, the layout's own enabled flag
     * stays unchanged.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        // Null until init() has set the spinner.
        if (spinnerUserInput != null) {
            spinnerUserInput.setEnabled(isEnabled);
        }
    }

    /**
     * With bSkipUserInput true, only the ignition text is refreshed and the spinner is left
     * untouched.
     */
    private void updateUI(boolean bSkipUserInput) {
        if (mDevCfgIgnitionReport != null) {
            // A Boolean with three outcomes: true shows on, false shows off, and null shows the
            // not-available text.
            ignitionValue.setText(mDevCfgIgnitionReport.ignitionValue != null ?
                    (mDevCfgIgnitionReport.ignitionValue ?
                            getResources().getString(R.string.devconfig_report_ignition_on) :
                            getResources().getString(R.string.devconfig_report_ignition_off)) :
                    getResources().getString(R.string.devconfig_report_na));

            // If the list is empty or stateUserInput is null, the spinner keeps its earlier
            // adapter and listener.
            if (!bSkipUserInput && spinnerUserInput != null && mDevCfgIgnitionReport.userInputStateList != null && mDevCfgIgnitionReport.userInputStateList.size() > 0 && mDevCfgIgnitionReport.stateUserInput != null){
                // Labels keep list order, so spinner position i stands for
                // userInputStateList.get(i) in the callback below.
                String[] reportArr = new String[mDevCfgIgnitionReport.userInputStateList.size()];
                // Stays -1 when the current state is not listed. For repeated states, the last
                // index found is used.
                int reportIndex = -1;
                int i=0;
                for (DevCfgIgnitionReportModel.StateType state : mDevCfgIgnitionReport.userInputStateList) {
                    reportArr[i] = getContext().getResources().getString(translStateType2ResId.get(state));

                    if (state == mDevCfgIgnitionReport.stateUserInput) {
                        reportIndex = i;
                    }
                    i++;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, reportArr);
                adapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                spinnerUserInput.setAdapter(adapter);

                // Detached so setting the current state cannot send a change request. A state
                // missing from the list selects the first entry.
                spinnerUserInput.setOnItemSelectedListener(null);
                spinnerUserInput.setSelection(Math.max(reportIndex, 0), false);

                // Attached after the preselection, so only later selections reach this callback.
                spinnerUserInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (configReportChangeListener != null) {
                            // Reselecting the model's current state sends nothing. The model
                            // itself is not updated here.
                            if (mDevCfgIgnitionReport != null && mDevCfgIgnitionReport.stateUserInput != mDevCfgIgnitionReport.userInputStateList.get(position)) {
                                configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.GROUP_STATE_IGN, mDevCfgIgnitionReport.userInputStateList.get(position).toString());
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

        } else {
            // A null model empties only the ignition text; the spinner keeps its previous entries.
            ignitionValue.setText("");
        }
    }


    /**
     * With bSkipUserInput true, the stored model still changes, but the spinner keeps the entries
     * from the last rebuild.
     */
    public void updateData(DevCfgIgnitionReportModel report, boolean bSkipUserInput){
        mDevCfgIgnitionReport = report;
        updateUI(bSkipUserInput);
    }

    /**
     * Checked on each selection, so it may be set at any time; null means no requests are sent.
     */
    public void setConfigChangeReqListener(IDeviceConfigReportChangeReqListener listener){
        configReportChangeListener = listener;
    }
}
