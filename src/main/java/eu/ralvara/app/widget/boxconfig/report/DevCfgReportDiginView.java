/*
 * Shows a report section for four digital inputs, with a help line and a spinner where the user
 * picks a check state. Each input row pairs a numbered label with text built from the input's
 * configuration and its read level. updateData stores the model in mDevConfigDiginReport and
 * redraws through updateUI; construction runs the same redraw with no model, which leaves the
 * values blank. A spinner pick that differs from the model's state is sent to the registered
 * listener as a GROUP_STATE_DIGIN change request, and the view shows the new state only after a
 * later updateData.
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
import eu.ralvara.common.model.DeviceConfigDigIn;
import eu.ralvara.common.model.boxconfig.report.DevCfgDiginReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import java.util.HashMap;
import java.util.Map;

public class DevCfgReportDiginView extends LinearLayout {


    /**
     * Gives each selectable state its spinner text. Every state that can appear in
     * userInputStateList needs an entry here, because a missing key makes get return null and
     * unboxing it for getString throws a NullPointerException.
     */
    static private final Map<DevCfgDiginReportModel.StateType, Integer> translStateType2ResId;

    static {
        translStateType2ResId = new HashMap<>();
        translStateType2ResId.put(DevCfgDiginReportModel.StateType.NO_SELECTION, R.string.devconfig_report_spinner_chose);
        translStateType2ResId.put(DevCfgDiginReportModel.StateType.OK, R.string.devconfig_report_spinner_ok);
        translStateType2ResId.put(DevCfgDiginReportModel.StateType.NOK, R.string.devconfig_report_spinner_nok);
        translStateType2ResId.put(DevCfgDiginReportModel.StateType.NOT_CONNECTED, R.string.devconfig_report_spinner_not_connected);
    }

    private IDeviceConfigReportChangeReqListener configReportChangeListener;
    private View frame;
    private Spinner spinnerUserInput;
    private TextView digin1Label;
    private TextView digin1;
    private TextView digin2Label;
    private TextView digin2;
    private TextView digin3Label;
    private TextView digin3;
    private TextView digin4Label;
    private TextView digin4;
    private TextView help;

    /**
     * Model currently shown. It is null until updateData runs, and the spinner listener reads it
     * again at the moment the user picks.
     */
    public DevCfgDiginReportModel mDevConfigDiginReport;

    /**
     * Builds the layout and child views like the constructors that take attributes.
     */
    public DevCfgReportDiginView(Context context) {
        super(context);
        init(context);
    }

    public DevCfgReportDiginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DevCfgReportDiginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the layout into this view itself and keeps references to the children the redraw
     * fills in. The context argument is not used; getContext supplies the inflater.
     */
    private void init(Context context) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_tbc_report_digin, this);
        this.frame = view.findViewById(R.id.frame);
        this.spinnerUserInput = view.findViewById(R.id.digIns);
        this.help = view.findViewById(R.id.help);

        this.digin1Label = view.findViewById(R.id.digin_1_label);
        this.digin1 = view.findViewById(R.id.digin_1);

        this.digin2Label = view.findViewById(R.id.digin_2_label);
        this.digin2 = view.findViewById(R.id.digin_2);

        this.digin3Label = view.findViewById(R.id.digin_3_label);
        this.digin3 = view.findViewById(R.id.digin_3);

        this.digin4Label = view.findViewById(R.id.digin_4_label);
        this.digin4 = view.findViewById(R.id.digin_4);

        help.setText(getResources().getString(R.string.devconfig_report_hint) + " " + getResources().getString(R.string.devconfig_report_hint_digin));
        // Touching the spinner moves focus to the frame, and the frame's focus listener below then
        // hides the soft keyboard. Returning false lets the spinner still handle the touch and
        // open its drop-down.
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

        // With no model yet, this writes the four labels and empties the value fields.
        updateUI(false);

    }

    /**
     * Only the spinner's enabled state changes; the row texts stay as they are. spinnerUserInput
     * is null until init has found it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (spinnerUserInput != null) {
            spinnerUserInput.setEnabled(enabled);
        }
    }

    /**
     * Labels are always written. Values come from mDevConfigDiginReport, and the spinner is
     * rebuilt only when bSkipUserInput is false.
     */
    private void updateUI(boolean bSkipUserInput) {
        digin1Label.setText(getResources().getString(R.string.devconfig_report_digin) + " 1");
        digin2Label.setText(getResources().getString(R.string.devconfig_report_digin) + " 2");
        digin3Label.setText(getResources().getString(R.string.devconfig_report_digin) + " 3");
        digin4Label.setText(getResources().getString(R.string.devconfig_report_digin) + " 4");

        if (mDevConfigDiginReport != null) {
            // An input with no configuration shows "---". Otherwise concatDiginString builds the
            // text from the input number, its read level and its configuration.
            digin1.setText(mDevConfigDiginReport.digIn1Config != null ? concatDiginString(1, mDevConfigDiginReport.digin1, mDevConfigDiginReport.digIn1Config) : "---");
            digin2.setText(mDevConfigDiginReport.digIn2Config != null ? concatDiginString(2, mDevConfigDiginReport.digin2, mDevConfigDiginReport.digIn2Config) : "---");
            digin3.setText(mDevConfigDiginReport.digIn3Config != null ? concatDiginString(3, mDevConfigDiginReport.digin3, mDevConfigDiginReport.digIn3Config) : "---");
            digin4.setText(mDevConfigDiginReport.digIn4Config != null ? concatDiginString(4, mDevConfigDiginReport.digin4, mDevConfigDiginReport.digIn4Config) : "---");


            // With bSkipUserInput true, or with no states or current state, the spinner keeps its
            // previous adapter and listener.
            if (!bSkipUserInput && spinnerUserInput != null && mDevConfigDiginReport.userInputStateList != null && mDevConfigDiginReport.userInputStateList.size() > 0 && mDevConfigDiginReport.stateUserInput != null) {
                // selectedItemIndex stays -1 when stateUserInput is not in the list. count is both
                // the array slot and the spinner position, so spinner positions match
                // userInputStateList indexes.
                int selectedItemIndex = -1;
                int count = 0;
                String[] stateLabels = new String[mDevConfigDiginReport.userInputStateList.size()];
                for (DevCfgDiginReportModel.StateType state : mDevConfigDiginReport.userInputStateList) {
                    stateLabels[count] = getContext().getResources().getString(translStateType2ResId.get(state));
                    if (state == mDevConfigDiginReport.stateUserInput) {
                        selectedItemIndex = count;
                    }
                    count++;
                }
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, stateLabels);
                spinnerAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                spinnerUserInput.setAdapter(spinnerAdapter);
                // If the current state is not in the list, the first entry is selected.
                // setSelection does trigger onItemSelected listener as well - so this is how we can prevent it
                spinnerUserInput.setOnItemSelectedListener(null);
                spinnerUserInput.setSelection(Math.max(selectedItemIndex, 0), false);

                // Installed only after setSelection, so the programmatic selection above sends no
                // change request.
                spinnerUserInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Sends a request only when the picked state differs from the model's
                        // current one, so picking the state already shown does nothing. The state
                        // goes out as its enum name: picking OK while the model holds NOK sends
                        // "OK".
                        if (configReportChangeListener != null && mDevConfigDiginReport != null && mDevConfigDiginReport.stateUserInput != mDevConfigDiginReport.userInputStateList.get(position)) {
                            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.GROUP_STATE_DIGIN, mDevConfigDiginReport.userInputStateList.get(position).toString());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        } else {
            // Without a model, the values are blanked but the spinner keeps whatever adapter it
            // had.
            digin1.setText("");
            digin2.setText("");
            digin3.setText("");
            digin4.setText("");
        }
    }

    /**
     * Replaces the shown model and redraws. Passing bSkipUserInput true refreshes the readings
     * while leaving the spinner's entries and selection as they were.
     */
    public void updateData(DevCfgDiginReportModel config, boolean bSkipUserInput) {
        mDevConfigDiginReport = config;
        updateUI(bSkipUserInput);
    }

    /**
     * Turns level into 1, 0 or null, and appends a known reading after " : ". For example, input 2
     * with ACTIVATED and level true gives the enabled text followed by " : 1". DAUERBETRIEB gets
     * its own text only for input 1; other inputs get the n/a text with no reading. Configurations
     * not listed here give "". config must not be null, since equals is called on it.
     */
    public String concatDiginString(int digIn, Boolean level, DeviceConfigDigIn.DigIns config) {
        Integer levelReading = level != null ? (level ? 1 : 0) : null;

        if (config.equals(DeviceConfigDigIn.DigIns.DEACTIVATED)) {
            return levelReading != null ? getResources().getString(R.string.devcfg_digin_disabled) + " : " + levelReading : getResources().getString(R.string.devcfg_digin_disabled);
        } else if (config.equals(DeviceConfigDigIn.DigIns.ACTIVATED)) {
            return levelReading != null ? getResources().getString(R.string.devcfg_digin_enabled) + " : " + levelReading : getResources().getString(R.string.devcfg_digin_enabled);
        } else if (config.equals(DeviceConfigDigIn.DigIns.DAUERBETRIEB)) {
            if (digIn == 1)
                return levelReading != null ? getResources().getString(R.string.digin_permanent) + " : " + levelReading : getResources().getString(R.string.digin_permanent);
            else
                return getResources().getString(R.string.devcfg_tco_na);
        } else if (config.equals(DeviceConfigDigIn.DigIns.NOTHING))
            return levelReading != null ? getResources().getString(R.string.devcfg_tco_na) + " : " + levelReading : getResources().getString(R.string.devcfg_tco_na);
        else
            return "";
    }

    /**
     * The listener is read at pick time, so replacing it takes effect without a redraw.
     */
    public void setConfigChangeReqListener(IDeviceConfigReportChangeReqListener configChangeReqListener) {
        configReportChangeListener = configChangeReqListener;
    }
}
