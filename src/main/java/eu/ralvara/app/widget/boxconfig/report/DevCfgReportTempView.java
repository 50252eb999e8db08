/*
 * Shows one temperature unit's part of a device configuration report and lets the user pick a
 * state for it from a spinner. Callers push a DevCfgTempReportModel through updateData, which
 * stores it and redraws through updateUI. The title, reader type text, six value rows and spinner
 * contents all come from that one stored model. When the user picks a spinner entry that differs
 * from the model's current state, the choice goes to the listener set by
 * setConfigChangeReqListener and is not written into the model. The view changes only when the
 * caller pushes a new model.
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
import eu.ralvara.common.model.DeviceConfigTemper;
import eu.ralvara.common.model.boxconfig.report.DevCfgTempReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import java.util.HashMap;
import java.util.Map;

public class DevCfgReportTempView extends LinearLayout {
    /**
     * Maps each reader type to the string shown in the type row. Any ReaderTypes value a model can
     * carry needs an entry here, because updateUI passes the looked-up id straight into getString,
     * which takes an int.
     */
    private final static Map<DeviceConfigTemper.ReaderTypes, Integer> translReaderType2ResId = new HashMap<>();

    static {
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.NA, R.string.devcfg_temp_na);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.NONE, R.string.devcfg_temp_none);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.RTMP, R.string.devcfg_temp_rtmp);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.EUROSCAN_X2, R.string.devcfg_temp_eurox2);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.EUROSCAN_X3, R.string.devcfg_temp_eurox3);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TRANSCAN, R.string.devcfg_temp_trans);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TCONTROL, R.string.devcfg_temp_tcon);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.DC500, R.string.devcfg_temp_dc500);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.DC600, R.string.devcfg_temp_dc600);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TOUCHPRINT, R.string.devcfg_temp_touchp);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.IBOX, R.string.devcfg_temp_ibox);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.MBTDJS_EL, R.string.devcfg_temp_mbtdjsel);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.MBTDJS, R.string.devcfg_temp_mbtdjs);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.MB_TU85_100, R.string.devcfg_temp_mbtu85100);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TRANSCAN_ADV, R.string.devcfg_temp_transadv);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.ERROR, R.string.devcfg_data_format_error);
    }

    /**
     * Maps each selectable state to its spinner label. Every state that can appear in a model's
     * userInputList needs an entry, for the same unboxing reason as the reader type map.
     */
    private final static Map<DevCfgTempReportModel.StateType, Integer> translStateType2ResId = new HashMap<>();

    static {
        translStateType2ResId.put(DevCfgTempReportModel.StateType.NO_SELECTION, R.string.devconfig_report_spinner_chose);
        translStateType2ResId.put(DevCfgTempReportModel.StateType.OK, R.string.devconfig_report_spinner_ok);
        translStateType2ResId.put(DevCfgTempReportModel.StateType.NOK, R.string.devconfig_report_spinner_nok);
        translStateType2ResId.put(DevCfgTempReportModel.StateType.NOT_INSTALLED, R.string.devconfig_report_spinner_not_installed);
    }

    /**
     * Current model, null until updateData is called; a null model shows the N/A placeholder for
     * the values.
     */
    private DevCfgTempReportModel mDevCfgTempReport;

    private View frame;
    private TextView viewTitle;
    private Spinner spinnerUserInput;
    private IDeviceConfigReportChangeReqListener configReportChangeListener;
    private TextView tempType;
    private View tempValues;
    private TextView tempValuesNA;
    private TextView tempLabel1;
    private TextView tempLabel2;
    private TextView tempLabel3;
    private TextView tempLabel4;
    private TextView tempLabel5;
    private TextView tempLabel6;
    private TextView tempValue1;
    private TextView tempValue2;
    private TextView tempValue3;
    private TextView tempValue4;
    private TextView tempValue5;
    private TextView tempValue6;

    public DevCfgReportTempView(Context context) {
        super(context);
        init();
    }

    public DevCfgReportTempView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DevCfgReportTempView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflating with this as the root attaches the layout to this view, so later lookups and the
     * window token all come from this view's own hierarchy.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_tbc_report_temp, this);
        frame = view.findViewById(R.id.frame);
        viewTitle = view.findViewById(R.id.temp_view_title);
        spinnerUserInput = view.findViewById(R.id.temp);
        tempType = view.findViewById(R.id.temp_type);
        tempValues = view.findViewById(R.id.temp_values);
        tempValuesNA = view.findViewById(R.id.temps_values_na);
        tempLabel1 = view.findViewById(R.id.temp_label1);
        tempLabel2 = view.findViewById(R.id.temp_label2);
        tempLabel3 = view.findViewById(R.id.temp_label3);
        tempLabel4 = view.findViewById(R.id.temp_label4);
        tempLabel5 = view.findViewById(R.id.temp_label5);
        tempLabel6 = view.findViewById(R.id.temp_label6);
        tempValue1 = view.findViewById(R.id.temp_value1);
        tempValue2 = view.findViewById(R.id.temp_value2);
        tempValue3 = view.findViewById(R.id.temp_value3);
        tempValue4 = view.findViewById(R.id.temp_value4);
        tempValue5 = view.findViewById(R.id.temp_value5);
        tempValue6 = view.findViewById(R.id.temp_value6);

        // Tapping the spinner moves focus to the frame, and the frame's focus listener then hides
        // any soft keyboard. Returning false lets the spinner still handle the touch and open.
        spinnerUserInput.setOnTouchListener((v, event) -> {
            // always give focus to surrounding frame on touch
            frame.requestFocus();
            return false;
        });

        frame.setOnFocusChangeListener((v, hasFocus) -> {
            // Hide keyboard when focus is given to frame
            if (hasFocus) {
                // Uses the application-level input method service, so this works even before the
                // view's own context is attached to a window.
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        // No model is set yet, so this only shows the N/A placeholder for the values.
        updateUI(false);
    }

    /**
     * Only the spinner is toggled. The layout's own enabled flag is left unchanged because super
     * is not called.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (spinnerUserInput != null) {
            spinnerUserInput.setEnabled(enabled);
        }
    }

    /**
     * When bSkipUserInput is true, the spinner's adapter, selection and listener are left as they
     * were, while the title, type and values are still refreshed.
     */
    private void updateUI(boolean bSkipUserInput) {
        if (mDevCfgTempReport != null) {
            // tempUnitNr 1 picks the first-unit title, and any other number picks the second.
            viewTitle.setText(getResources().getString((mDevCfgTempReport.tempUnitNr == 1) ? R.string.devconfig_report_temp1_label : R.string.devconfig_report_temp2_label));
            tempType.setText((mDevCfgTempReport.readerType != null) ? getContext().getResources().getString(translReaderType2ResId.get(mDevCfgTempReport.readerType)) : getResources().getString(R.string.devconfig_report_na));
            // The value block appears if at least one of the six values is set. For example, if
            // only tempValue3 is "4.5", row 3 shows 4.5 and the other five rows show the N/A
            // string.
            if ((null != mDevCfgTempReport.tempValue1) || (null != mDevCfgTempReport.tempValue2) || (null != mDevCfgTempReport.tempValue3) || (null != mDevCfgTempReport.tempValue4) || (null != mDevCfgTempReport.tempValue5) || (null != mDevCfgTempReport.tempValue6)) {
                tempValues.setVisibility(View.VISIBLE);
                tempValuesNA.setVisibility(View.GONE);
                //set temp labels
                tempLabel1.setText(getResources().getString(R.string.devconfig_report_temp) + " 1: ");
                tempLabel2.setText(getResources().getString(R.string.devconfig_report_temp) + " 2: ");
                tempLabel3.setText(getResources().getString(R.string.devconfig_report_temp) + " 3: ");
                tempLabel4.setText(getResources().getString(R.string.devconfig_report_temp) + " 4: ");
                tempLabel5.setText(getResources().getString(R.string.devconfig_report_temp) + " 5: ");
                tempLabel6.setText(getResources().getString(R.string.devconfig_report_temp) + " 6: ");
                //set temp values
                tempValue1.setText((null != mDevCfgTempReport.tempValue1) ? mDevCfgTempReport.tempValue1 : getResources().getString(R.string.devconfig_report_na));
                tempValue2.setText((null != mDevCfgTempReport.tempValue2) ? mDevCfgTempReport.tempValue2 : getResources().getString(R.string.devconfig_report_na));
                tempValue3.setText((null != mDevCfgTempReport.tempValue3) ? mDevCfgTempReport.tempValue3 : getResources().getString(R.string.devconfig_report_na));
                tempValue4.setText((null != mDevCfgTempReport.tempValue4) ? mDevCfgTempReport.tempValue4 : getResources().getString(R.string.devconfig_report_na));
                tempValue5.setText((null != mDevCfgTempReport.tempValue5) ? mDevCfgTempReport.tempValue5 : getResources().getString(R.string.devconfig_report_na));
                tempValue6.setText((null != mDevCfgTempReport.tempValue6) ? mDevCfgTempReport.tempValue6 : getResources().getString(R.string.devconfig_report_na));
            } else {
                tempValues.setVisibility(View.GONE);
                tempValuesNA.setVisibility(View.VISIBLE);
            }
            // The spinner is rebuilt only when input is not skipped, the list is non-empty and a
            // current state exists. Otherwise it keeps its previous adapter and selection.
            if (!bSkipUserInput && null != spinnerUserInput && null != mDevCfgTempReport.userInputList && mDevCfgTempReport.userInputList.size() > 0 && null != mDevCfgTempReport.stateUserInput) {
                // Labels are built in list order, so a spinner position is also an index into
                // userInputList. onItemSelected relies on this.
                String[] spinnerVals = new String[mDevCfgTempReport.userInputList.size()];
                int idx = 0;
                // This stays -1 when stateUserInput is not in userInputList. In that case the
                // first entry is selected.
                int selectedIdx = -1;
                for (DevCfgTempReportModel.StateType stateType : mDevCfgTempReport.userInputList) {
                    spinnerVals[idx] = getContext().getResources().getString(translStateType2ResId.get(stateType));
                    if (stateType == mDevCfgTempReport.stateUserInput) {
                        selectedIdx = idx;
                    }
                    idx++;
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, spinnerVals);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                spinnerUserInput.setAdapter(spinnerArrayAdapter);
                // The old listener is removed before the programmatic setSelection, so the
                // selection made from the model is not reported back as a user change.
                spinnerUserInput.setOnItemSelectedListener(null);
                // For example, with list [NO_SELECTION, OK, NOK] and state NOK, selectedIdx is 2.
                // If the state is not in the list, -1 is clamped to 0.
                spinnerUserInput.setSelection(Math.max(selectedIdx, 0), false);
                spinnerUserInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The report is sent only when the picked state differs from the model's
                        // stateUserInput, so a callback for the position already matching the
                        // model is dropped. The field is chosen by tempUnitNr, and the value is
                        // the state's toString(), read from the model held at callback time.
                        if (null != configReportChangeListener && null != mDevCfgTempReport && (mDevCfgTempReport.stateUserInput != mDevCfgTempReport.userInputList.get(position))) {
                            configReportChangeListener.OnChangeReportValueReq(((mDevCfgTempReport.tempUnitNr == 1) ? DeviceConfigReport.UserInputFields.GROUP_STATE_TEMP1 : DeviceConfigReport.UserInputFields.GROUP_STATE_TEMP2), mDevCfgTempReport.userInputList.get(position).toString());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        } else {
            // A null model only swaps the value block for the N/A text. The title, type and
            // spinner keep whatever they showed before.
            tempValues.setVisibility(View.GONE);
            tempValuesNA.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the model and redraws at once. Pass true to refresh the displayed data without
     * rebuilding the spinner.
     */
    public void updateData(DevCfgTempReportModel model, boolean bSkipUserInput) {
        mDevCfgTempReport = model;
        updateUI(bSkipUserInput);
    }

    /**
     * Can be set at any time, because the spinner callback checks for a listener only when it
     * fires.
     */
    public void setConfigChangeReqListener(IDeviceConfigReportChangeReqListener listener) {
        configReportChangeListener = listener;
    }
}
