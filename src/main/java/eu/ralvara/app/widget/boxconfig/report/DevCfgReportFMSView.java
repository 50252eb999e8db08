/*
 * Shows an FMS report section and a spinner in which the user picks a check state for it. The
 * section lists whether FMS is activated and vehicle readings such as VIN, mileage, engine RPM and
 * temperature, total engine hours, fuel level and CAN messages per second. Each reading falls back
 * to a not-available text when the model has no value. updateData stores the model and redraws
 * through updateUI. A pick that differs from the model's state is sent to the registered listener
 * as a GROUP_STATE_FMS change request, and the view shows the new state only after a later
 * updateData.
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
import eu.ralvara.common.model.boxconfig.report.DevCfgFMSReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import java.util.HashMap;
import java.util.Map;

public class DevCfgReportFMSView extends LinearLayout {
    /**
     * Every state in userInputStateList needs an entry here, because a missing key makes the
     * unboxed lookup throw a NullPointerException.
     */
    static private final Map<DevCfgFMSReportModel.StateType, Integer> translStateType2ResId;

    static {
        translStateType2ResId = new HashMap<>();
        translStateType2ResId.put(DevCfgFMSReportModel.StateType.NO_SELECTION, R.string.devconfig_report_spinner_chose);
        translStateType2ResId.put(DevCfgFMSReportModel.StateType.OK, R.string.devconfig_report_spinner_ok);
        translStateType2ResId.put(DevCfgFMSReportModel.StateType.NOK, R.string.devconfig_report_spinner_nok);
        translStateType2ResId.put(DevCfgFMSReportModel.StateType.NOT_AVAILABLE, R.string.devconfig_report_spinner_not_available);
    }

    private IDeviceConfigReportChangeReqListener configReportChangeListener;
    private View frame;
    private Spinner spinnerUserInput;
    private TextView fmsActivated;
    private TextView vin;
    private TextView mileage;
    private TextView engineRPM;
    private TextView engineTemperature;
    private TextView totalEngineHours;
    private TextView fuelLevel;
    private TextView countMessages;
    private TextView help;

    /**
     * Null until updateData runs. The spinner listener reads it again at pick time.
     */
    private DevCfgFMSReportModel mDevCfgFMSReport;

    /**
     * Builds the layout like the constructors taking attributes.
     */
    public DevCfgReportFMSView(Context context) {
        super(context);
        init();
    }

    public DevCfgReportFMSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DevCfgReportFMSView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_tbc_report_fms, this);
        frame = view.findViewById(R.id.frame);
        spinnerUserInput = view.findViewById(R.id.fms_state);
        fmsActivated = view.findViewById(R.id.activated);
        vin = view.findViewById(R.id.vin);
        mileage = view.findViewById(R.id.mileage);
        engineRPM = view.findViewById(R.id.speed_of_rotation);
        engineTemperature = view.findViewById(R.id.engine_temperature);
        totalEngineHours = view.findViewById(R.id.total_engine_hours);
        fuelLevel = view.findViewById(R.id.fuellevel);
        countMessages = view.findViewById(R.id.count_messages_can);
        this.help = view.findViewById(R.id.help);
        help.setText(getResources().getString(R.string.devconfig_report_hint) + " " + getResources().getString(R.string.devconfig_report_hint_fms));

        // Touching the spinner moves focus to the frame, whose focus listener hides the soft
        // keyboard. Returning false still lets the spinner open its drop-down.
        spinnerUserInput.setOnTouchListener((v, event) -> {
            frame.requestFocus();
            return false;
        });

        frame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        // With no model yet, this empties every value field.
        updateUI(false);
    }

    /**
     * Only the spinner is enabled or disabled; spinnerUserInput is null until init has found it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (spinnerUserInput != null) {
            spinnerUserInput.setEnabled(enabled);
        }
    }

    private void updateUI(boolean bSkipUserInput) {
        if (mDevCfgFMSReport != null) {
            // A null Boolean shows the not-available text; true and false map to the yes and no
            // strings.
            fmsActivated.setText(mDevCfgFMSReport.activated != null ? (mDevCfgFMSReport.activated ? getResources().getString(R.string.devconfig_report_spinner_yes) : getResources().getString(R.string.devconfig_report_spinner_no)) : getResources().getString(R.string.devconfig_report_na));
            vin.setText(mDevCfgFMSReport.vin != null ? mDevCfgFMSReport.vin : getResources().getString(R.string.devconfig_report_na));
            mileage.setText(mDevCfgFMSReport.mileage != null ? mDevCfgFMSReport.mileage : getResources().getString(R.string.devconfig_report_na));
            engineRPM.setText(mDevCfgFMSReport.engineRPM != null ? String.valueOf(mDevCfgFMSReport.engineRPM) : getResources().getString(R.string.devconfig_report_na));
            engineTemperature.setText(mDevCfgFMSReport.engineTemperature != null ? mDevCfgFMSReport.engineTemperature : getResources().getString(R.string.devconfig_report_na));
            totalEngineHours.setText(mDevCfgFMSReport.totalEngineHours != null ? String.valueOf(mDevCfgFMSReport.totalEngineHours) : getResources().getString(R.string.devconfig_report_na));
            // Fuel level gets a percent suffix, so 42 is shown as "42 %". Numeric fields go
            // through String.valueOf, and string fields are shown as given.
            fuelLevel.setText(mDevCfgFMSReport.fuelLevel != null ? mDevCfgFMSReport.fuelLevel + " %" : getResources().getString(R.string.devconfig_report_na));
            countMessages.setText(mDevCfgFMSReport.canMsgsPerSecond != null ? String.valueOf(mDevCfgFMSReport.canMsgsPerSecond) : getResources().getString(R.string.devconfig_report_na));

            // The spinner is rebuilt only when bSkipUserInput is false and there is both a state
            // list and a current state. Otherwise the old adapter and listener stay.
            if (!bSkipUserInput && spinnerUserInput != null && mDevCfgFMSReport.userInputStateList != null && mDevCfgFMSReport.userInputStateList.size() > 0 && mDevCfgFMSReport.stateUserInput != null) {
                // selectedItemIndex stays -1 if stateUserInput is missing from the list. count
                // gives each label the same index its state has in userInputStateList, which the
                // listener relies on.
                int selectedItemIndex = -1;
                int count = 0;
                String[] stateLabels = new String[mDevCfgFMSReport.userInputStateList.size()];
                for (DevCfgFMSReportModel.StateType state : mDevCfgFMSReport.userInputStateList) {
                    stateLabels[count] = getContext().getResources().getString(translStateType2ResId.get(state));
                    if (state == mDevCfgFMSReport.stateUserInput) {
                        selectedItemIndex = count;
                    }
                    count++;
                }
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, stateLabels);
                spinnerAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                spinnerUserInput.setAdapter(spinnerAdapter);
                // If no entry equals stateUserInput, the first entry is selected.
                // setSelection does trigger onItemSelected listener as well - so this is how we can prevent it
                spinnerUserInput.setOnItemSelectedListener(null);
                // The false argument asks for the selection without animation.
                spinnerUserInput.setSelection(Math.max(selectedItemIndex, 0), false);

                // Installed after setSelection, so the programmatic selection sends no change
                // request.
                spinnerUserInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A request is sent only when the picked state differs from the model's
                        // current state, and it carries the enum name, for example
                        // "NOT_AVAILABLE".
                        if (configReportChangeListener != null && mDevCfgFMSReport != null && mDevCfgFMSReport.stateUserInput != mDevCfgFMSReport.userInputStateList.get(position)) {
                            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.GROUP_STATE_FMS, mDevCfgFMSReport.userInputStateList.get(position).toString());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        } else {
            // Without a model the values are blanked, but the spinner keeps its previous adapter
            // and listener.
            fmsActivated.setText("");
            vin.setText("");
            mileage.setText("");
            engineRPM.setText("");
            engineTemperature.setText("");
            totalEngineHours.setText("");
            fuelLevel.setText("");
            countMessages.setText("");
        }
    }

    /**
     * Passing bSkipUserInput true refreshes the readings without rebuilding the spinner.
     */
    public void updateData(DevCfgFMSReportModel config, boolean bSkipUserInput) {
        mDevCfgFMSReport = config;
        updateUI(bSkipUserInput);
    }

    /**
     * Read at pick time, so a replacement applies without a redraw.
     */
    public void setConfigChangeReqListener(IDeviceConfigReportChangeReqListener configChangeReqListener) {
        configReportChangeListener = configChangeReqListener;
    }
}
