/*
 * Shows a tachograph section of a device configuration report as a compound view: read-only text
 * fields plus two spinners the user can edit, one for the tachograph state and one for the
 * resistance check. Data comes in through updateData, which stores the model and calls updateUI.
 * updateUI fills the text fields and, unless told to skip, rebuilds each spinner from the model's
 * option list, preselects the current value and attaches a selection listener. A spinner choice
 * never changes the model. It goes to the listener set by setConfigChangeReqListener as a field
 * key and a value, so the owner must pass a new model to updateData before the view shows the
 * change. Touching either spinner moves focus to the frame, whose focus listener hides the soft
 * keyboard.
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
import eu.ralvara.app.helper.WorkStateHelper;
import eu.ralvara.common.model.VehicleModel;
import eu.ralvara.common.model.boxconfig.report.DevCfgTachoReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevCfgReportTachographView extends LinearLayout {

    /**
     * Turns each state option into the string resource shown in the state spinner. Every value in
     * userInputStateList must have an entry, because the Integer looked up is unboxed for
     * getString.
     */
    private static final Map<DevCfgTachoReportModel.StateType, Integer> translStateType2ResId = new HashMap<DevCfgTachoReportModel.StateType, Integer>();
    /**
     * Turns each resistance option into its spinner label. It uses the same four strings as the
     * state map, so both spinners read alike.
     */
    private static final Map<DevCfgTachoReportModel.Resistance, Integer> translResistance2ResId;
    /**
     * Turns the report's tachoType into the label of the tachograph type field. A non-null
     * tachoType needs an entry here for the same unboxing reason.
     */
    private static final Map<VehicleModel.VehicleD8Values, Integer> transD8Type2ResId;
    static {
        translStateType2ResId.put(DevCfgTachoReportModel.StateType.NO_SELECTION, R.string.devconfig_report_spinner_chose);
        translStateType2ResId.put(DevCfgTachoReportModel.StateType.OK, R.string.devconfig_report_spinner_ok);
        translStateType2ResId.put(DevCfgTachoReportModel.StateType.NOK, R.string.devconfig_report_spinner_nok);
        translStateType2ResId.put(DevCfgTachoReportModel.StateType.NOT_CONNECTED, R.string.devconfig_report_spinner_not_installed);

        translResistance2ResId = new HashMap<DevCfgTachoReportModel.Resistance, Integer>();
        translResistance2ResId.put(DevCfgTachoReportModel.Resistance.NO_SELECTION, R.string.devconfig_report_spinner_chose);
        translResistance2ResId.put(DevCfgTachoReportModel.Resistance.OK, R.string.devconfig_report_spinner_ok);
        translResistance2ResId.put(DevCfgTachoReportModel.Resistance.NOK, R.string.devconfig_report_spinner_nok);
        translResistance2ResId.put(DevCfgTachoReportModel.Resistance.NOT_CONNECTED, R.string.devconfig_report_spinner_not_installed);

        transD8Type2ResId = new HashMap<VehicleModel.VehicleD8Values, Integer>();
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.NA, R.string.devcfg_temp_na);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.AUS, R.string.devcfg_tco_off);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.AN, R.string.devcfg_tco_on);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.AN_STONERIDGE, R.string.devcfg_tco_on_stoneridge);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.MANUELLE_FAHRERANMELDUNG, R.string.devcfg_tco_manual);
    }

    /**
     * Model being shown. While it is null, updateUI blanks the text fields and the spinners send
     * no requests.
     */
    private DevCfgTachoReportModel mDevConfigTachoReport;
    /**
     * Receiver of change requests from both spinners. While it is null, selections are ignored.
     */
    private IDeviceConfigReportChangeReqListener configReportChangeListener;


    private Spinner spinnerUserInput;
    private TextView tco_type;
    private TextView vuConnected;
    private TextView mileage;
    private Spinner resistance;
    private TextView driverCardID;
    private TextView driverStateD8;
    /**
     * Focus target that takes focus away from any text input, so the keyboard is hidden when a
     * spinner is touched.
     */
    private View frame;

    public DevCfgReportTachographView(Context context) {
        super(context);
        init(context);
    }

    public DevCfgReportTachographView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DevCfgReportTachographView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // With this as the root, the layout's children are attached to this LinearLayout and the
        // call returns this view, so the lookups below search its own children.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_tbc_report_tacho, this);

        frame = rootView.findViewById(R.id.frame);
        spinnerUserInput = (Spinner) rootView.findViewById(R.id.tacho_state);
        tco_type = (TextView) rootView.findViewById(R.id.type_tacho);
        vuConnected = (TextView) rootView.findViewById(R.id.vu_connected);
        resistance = (Spinner) rootView.findViewById(R.id.resistance);
        mileage = (TextView) rootView.findViewById(R.id.mileage);
        driverCardID = (TextView) rootView.findViewById(R.id.driver_card_number);
        driverStateD8 = (TextView) rootView.findViewById(R.id.driving_state_d8);

        // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown.
        // Moving focus to the frame first fires the focus listener below.
        spinnerUserInput.setOnTouchListener((v, event) -> {frame.requestFocus(); return false;});
        frame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Hides the keyboard using the frame's window token and no flags, through the
                // application-wide input method service.
                InputMethodManager imm = (InputMethodManager)Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        resistance.setOnTouchListener((v, event) -> {frame.requestFocus(); return false;});
        // At this point the model is still null, so this only clears the text fields and leaves
        // the spinners without adapters.
        updateUI(false);
    }

    /**
     * Only the two spinners change their enabled state. The null checks cover spinners that are
     * not yet set.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if(spinnerUserInput != null)
            spinnerUserInput.setEnabled(enabled);
        if(resistance != null)
            resistance.setEnabled(enabled);
    }

    private void updateUI(boolean bSkipUserInput) {
        if (mDevConfigTachoReport != null) {
            // A null tachoType shows the n/a string. Otherwise its label comes from the D8 map.
            tco_type.setText(mDevConfigTachoReport.tachoType !=null ? getContext().getResources().getString(transD8Type2ResId.get(mDevConfigTachoReport.tachoType)) : getResources().getString(R.string.devconfig_report_na));
            // Null shows n/a, true shows the ok string, false shows the no string.
            vuConnected.setText(mDevConfigTachoReport.vuConnected != null ? mDevConfigTachoReport.vuConnected ? getResources().getString(R.string.devconfig_report_spinner_ok) : getResources().getString(R.string.devconfig_report_spinner_no) : getResources().getString(R.string.devconfig_report_na));
            mileage.setText(mDevConfigTachoReport.mileage != null ? mDevConfigTachoReport.mileage : getResources().getString(R.string.devconfig_report_na));
            // Null shows n/a, an empty ID shows "--", and any other ID is shown as is.
            driverCardID.setText(mDevConfigTachoReport.driverCardID != null ? !mDevConfigTachoReport.driverCardID.isEmpty() ? mDevConfigTachoReport.driverCardID : "--" : getResources().getString(R.string.devconfig_report_na));
            // -1 when no D8 driver state is reported
            int stateValue = -1;
            if (mDevConfigTachoReport.driverStateD8 != null)
                stateValue = WorkStateHelper.WORK_STATE.getWorkState(mDevConfigTachoReport.driverStateD8).getIntValue();
            // Values 0 to 4 pick a work state title. Any other value, including -1 when no state
            // was reported, shows n/a.
            switch (stateValue) {
                case 0:
                    driverStateD8.setText(getResources().getString(R.string.workstate_undefined_title));
                    break;
                case 1:
                    driverStateD8.setText(getResources().getString(R.string.workstate_not_working_title));
                    break;
                case 2:
                    driverStateD8.setText(getResources().getString(R.string.workstate_working_title));
                    break;
                case 3:
                    driverStateD8.setText(getResources().getString(R.string.workstate_pause_title));
                    break;
                case 4:
                    driverStateD8.setText(getResources().getString(R.string.workstate_driving_title));
                    break;
                default:
                    driverStateD8.setText(getResources().getString(R.string.devconfig_report_na));
                    break;
            }

            // The spinner is rebuilt only when not skipping, the option list is non-empty and a
            // current value exists. Otherwise it keeps its earlier adapter, selection and
            // listener.
            if(!bSkipUserInput && spinnerUserInput != null && mDevConfigTachoReport.userInputStateList != null && mDevConfigTachoReport.userInputStateList.size() > 0 && mDevConfigTachoReport.stateUserInput != null) {
                String[] translList = new String[mDevConfigTachoReport.userInputStateList.size()];
                int idx = 0;
                // Stays -1 when stateUserInput is not in the list. The first entry is then
                // selected.
                int curIdx = -1;
                for (DevCfgTachoReportModel.StateType currEntry : mDevConfigTachoReport.userInputStateList) {
                    // For example, the list [NO_SELECTION, OK, NOK] with stateUserInput OK gives
                    // three labels and curIdx 1, so position 1 is preselected.
                    translList[idx] = getContext().getResources().getString(translStateType2ResId.get(currEntry));
                    // Enum constants are singletons, so == compares by identity.
                    if(currEntry == mDevConfigTachoReport.stateUserInput) {
                        curIdx = idx;
                    }
                    idx++;
                }

                // The closed spinner uses the platform's simple list item, and the open dropdown
                // uses the app's checklist item layout.
                final ArrayAdapter<String> spinnerTypesAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, translList);
                spinnerTypesAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                spinnerUserInput.setAdapter(spinnerTypesAdapter);
                // use this order first set listener to null and after new selection (not fire for first time)
                spinnerUserInput.setOnItemSelectedListener(null);
                spinnerUserInput.setSelection(Math.max(curIdx, 0), false);

                // Keeps the list this adapter was built from, so a position from the spinner
                // indexes the same entries even after the model field is replaced.
                final List<DevCfgTachoReportModel.StateType> stateList = mDevConfigTachoReport.userInputStateList;
                spinnerUserInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // This reads the list the spinner was built from, so it matches the shown
                        // items, and compares against the current model. A request goes out only
                        // when the picked entry differs from the current value, so the model stays
                        // unchanged until an update arrives. Without a model nothing is sent.
                        if(configReportChangeListener != null && mDevConfigTachoReport != null && mDevConfigTachoReport.stateUserInput != stateList.get(position)) {
                            // Sends the state field key with the chosen enum's toString text. It
                            // does not update the local model.
                            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.GROUP_STATE_TCO, stateList.get(position).toString());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
            // Follows the same steps as the state spinner, this time for the resistance options
            // and resistanceUserInput. The guard conditions and the fallback to the first entry
            // when the value is missing are the same.
            if(!bSkipUserInput && resistance != null && mDevConfigTachoReport.userInputResistanceList != null && mDevConfigTachoReport.userInputResistanceList.size() > 0 && mDevConfigTachoReport.resistanceUserInput != null) {
                String[] translList = new String[mDevConfigTachoReport.userInputResistanceList.size()];
                int idx = 0;
                int curIdx = -1;
                for (DevCfgTachoReportModel.Resistance currEntry : mDevConfigTachoReport.userInputResistanceList) {
                    translList[idx] = getContext().getResources().getString(translResistance2ResId.get(currEntry));
                    if(currEntry == mDevConfigTachoReport.resistanceUserInput) {
                        curIdx = idx;
                    }
                    idx++;
                }

                final ArrayAdapter<String> spinnerTypesAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, translList);
                spinnerTypesAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                resistance.setAdapter(spinnerTypesAdapter);
                // use this order first set listener to null and after new selection (not fire for first time)
                resistance.setOnItemSelectedListener(null);
                // A curIdx of -1 becomes 0 here, so the first resistance option is shown when the
                // current value is not in the list.
                resistance.setSelection(Math.max(curIdx, 0), false);

                final List<DevCfgTachoReportModel.Resistance> resistanceList = mDevConfigTachoReport.userInputResistanceList;
                resistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // A request goes out only when the picked entry differs from the current
                        // model's resistance value. Without a listener or a model, nothing is
                        // sent.
                        if(configReportChangeListener != null && mDevConfigTachoReport != null && mDevConfigTachoReport.resistanceUserInput != resistanceList.get(position)) {
                            // Sends the resistance field key with the chosen enum's toString text.
                            // The model stays as it is until updateData brings a new one.
                            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.TCO_RESIST_CHECKED, resistanceList.get(position).toString());
                        }
                    }

                    @Override
                    public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
                    }
                });
            }
        } else {
            // Without a model, only the text fields are cleared. The spinners keep whatever
            // adapter and selection they had before.
            tco_type.setText("");
            vuConnected.setText("");
            mileage.setText("");
            driverCardID.setText("");
            driverStateD8.setText("");
        }
    }

    /**
     * Replaces the model and redraws it. With bSkipUserInput true, the spinners are not rebuilt.
     */
    public void updateData(DevCfgTachoReportModel devConfigTachoReport, boolean bSkipUserInput) {
        // Stored before redrawing because the spinner listeners compare each choice against this
        // field. A selection that matches the new values therefore sends no request.
        mDevConfigTachoReport = devConfigTachoReport;
        updateUI(bSkipUserInput);
    }

    public void setConfigChangeReqListener(IDeviceConfigReportChangeReqListener listener) {
        // The spinner listeners read this field each time a selection is made. A listener set
        // after the spinners are built takes effect without a rebuild, and passing null stops all
        // requests.
        configReportChangeListener = listener;
    }
}
