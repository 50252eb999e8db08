/*
 * Shows the device's online state as text, plus a spinner where the user rates the server
 * connection. updateData stores the model; when isOnlineStateRequested is true, only the state
 * text is refreshed and the spinner is left untouched. A spinner pick that differs from the
 * model's state is sent to the listener under GROUP_STATE_SRVCONN as the state's toString().
 * Touching the spinner moves focus to the frame, and the frame's focus listener hides the soft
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
import eu.ralvara.common.model.boxconfig.report.DevCfgConnectionReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import java.util.HashMap;
import java.util.Map;

public class DevCfgReportOnlineStateView extends LinearLayout {

    /**
     * Model last passed to updateData, null until then.
     */
    private DevCfgConnectionReportModel mDevCfgConnectionReport;
    private IDeviceConfigReportChangeReqListener configReportChangeListener;
    private Spinner spinnerUserInput;
    private TextView onlineState;
    private View frame;

    /**
     * Runs from every constructor. The first updateUI only clears the state text, because no model
     * exists yet.
     */
    private void init(Context context) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_tbc_report_online_state, this);
        frame = view.findViewById(R.id.frame);
        spinnerUserInput = view.findViewById(R.id.serverConnection);
        onlineState = view.findViewById(R.id.current_state);

        // Returning false leaves the touch to the spinner; the focus move is only a side effect.
        spinnerUserInput.setOnTouchListener((v, event) -> {
            frame.requestFocus();
            return false;
        });
        frame.setOnFocusChangeListener( (v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the frame's window token, so the keyboard opened from any field in that
                // window is closed.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        updateUI(false);
    }

    /**
     * Maps each state to its spinner label. Each entry of userInputStateList must be one of these
     * four states, or get returns null and unboxing it in updateUI throws.
     */
    private static final Map<DevCfgConnectionReportModel.StateType, Integer> translStateType2ResId = new HashMap<DevCfgConnectionReportModel.StateType, Integer>();
    static {
        translStateType2ResId.put(DevCfgConnectionReportModel.StateType.NO_SELECTION,   R.string.devconfig_report_spinner_chose);
        translStateType2ResId.put(DevCfgConnectionReportModel.StateType.OK,             R.string.devconfig_report_spinner_ok);
        translStateType2ResId.put(DevCfgConnectionReportModel.StateType.NOK,            R.string.devconfig_report_spinner_nok);
        translStateType2ResId.put(DevCfgConnectionReportModel.StateType.NOT_TESTABLE,   R.string.devconfig_report_spinner_not_testable);
    }

    /**
     * Only the spinner changes; the state text is display-only.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (spinnerUserInput != null) {
            spinnerUserInput.setEnabled(enabled);
        }
    }

    /**
     * This constructor also calls init(), so the child views are inflated as with the other
     * constructors.
     */
    public DevCfgReportOnlineStateView(Context context) {
        super(context);
        init(context);
    }

    public DevCfgReportOnlineStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DevCfgReportOnlineStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The state text reads online for true, offline for false and n/a for null.
     */
    private void updateUI(boolean isOnlineStateRequested){
        if (mDevCfgConnectionReport != null){
            onlineState.setText((mDevCfgConnectionReport.onlineState != null ?
                    (mDevCfgConnectionReport.onlineState ? getResources().getString(R.string.status_online) : getResources().getString(R.string.status_offline)) :
                    getResources().getString(R.string.devconfig_report_na)));
            // The spinner is rebuilt only for a normal update with a non-empty state list and a
            // non-null current state; otherwise it keeps its previous entries and selection.
            if (!isOnlineStateRequested && spinnerUserInput != null && mDevCfgConnectionReport.userInputStateList != null && mDevCfgConnectionReport.userInputStateList.size() > 0 && mDevCfgConnectionReport.stateUserInput != null) {
                String[] spinnerArray = new String[mDevCfgConnectionReport.userInputStateList.size()];
                // Stays -1 when the model's state is not in the list. The first entry is then
                // selected without notifying the listener.
                int selectedIndex = -1;
                // Labels are built in list order, so spinner position i stands for
                // userInputStateList.get(i). For example, with [NO_SELECTION, OK, NOK] and state
                // NOK, selectedIndex becomes 2.
                for (int i = 0; i < spinnerArray.length; i++) {
                    spinnerArray[i] =getContext().getResources().getString(translStateType2ResId.get(mDevCfgConnectionReport.userInputStateList.get(i)));
                    if (mDevCfgConnectionReport.userInputStateList.get(i) == mDevCfgConnectionReport.stateUserInput) {
                        selectedIndex = i;
                    }
                }
                final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, spinnerArray);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                spinnerUserInput .setAdapter(spinnerArrayAdapter);
                spinnerUserInput.setOnItemSelectedListener(null); // Avoid firing onItemSelected() when the UI is updated programmatically.
                // The false argument turns off the selection animation; -1 is clamped to 0.
                spinnerUserInput.setSelection(Math.max(selectedIndex, 0), false);
                // Reselecting the model's current state sends nothing; only a different state
                // raises a request.
                spinnerUserInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        if(configReportChangeListener != null) {
                            if(mDevCfgConnectionReport != null && mDevCfgConnectionReport.stateUserInput != mDevCfgConnectionReport.userInputStateList.get(pos)) {
                                configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.GROUP_STATE_SRVCONN, mDevCfgConnectionReport.userInputStateList.get(pos).toString());
                            }
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
            }
        }
        else {
            // With no model, only the text is cleared; the spinner keeps its entries.
            onlineState.setText("");
        }
    }

    /**
     * Pass true to refresh just the online state without rebuilding the spinner or changing its
     * selection.
     */
    public void updateData(DevCfgConnectionReportModel devCfgConnectionReport, boolean isOnlineStateRequested) {
        mDevCfgConnectionReport = devCfgConnectionReport;
        updateUI(isOnlineStateRequested);
    }

    public void setConfigChangeReqListener(IDeviceConfigReportChangeReqListener listener) {
        configReportChangeListener = listener;
    }
}
