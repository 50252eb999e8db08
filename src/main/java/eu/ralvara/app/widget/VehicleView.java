/*
 * Shows a vehicle's tachograph and FMS settings as read-only box values next to editable controls,
 * and turns user edits into change requests. A host sets the listener with
 * setConfigChangeReqListener and passes a VehicleModel and device state to updateData, which
 * stores both and refreshes the controls through updateUI. Before a control's value is set from
 * code, its listener is detached, and it is attached again afterwards. This keeps code-driven
 * updates from being sent as OnChangeParamReq calls. The info icons go through showInfo to
 * OnShowInfoText, each with a fixed key.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigChangeReqListener;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.VehicleModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Widget for displaying vehicle data
 */
public class VehicleView extends LinearLayout {
    /**
     * Maps each D8 option to the string resource shown for it. The static block fills it once, and
     * updateUI uses it both for the box text and for every spinner entry.
     */
    private static final Map<VehicleModel.VehicleD8Values, Integer> transD8Type2ResId =
            new HashMap<>();


    /**
     * Read-only texts showing the values reported by the box: d8ValuesBox, dlValuesBox and
     * fmsDataBox.
     */
    private TextView tco_d8_box;
    private TextView tco_dl_box;

    private TextView fms_box;
    /**
     * Editable controls whose listeners send change requests. The spinner's entries are rebuilt on
     * each updateUI.
     */
    private Spinner tco_d8;
    private CheckBox tco_dl;
    private CheckBox fms_data;

    /**
     * These icons are optional in the layout, so init null-checks each one before wiring it.
     */
    private ImageView tco_d8_info;
    private ImageView tco_dl_info;
    private ImageView fms_info;

    /**
     * Holds the last model and state passed to updateData. updateUI reads both, and the control
     * listeners read vehicleConfig when an event fires, not when they are created.
     */
    private VehicleModel vehicleConfig;
    /**
     * While this is null, the spinner and checkbox listeners send nothing.
     */
    private IDeviceConfigChangeReqListener configChangeListener;
    private DeviceConfig.State state;

    public VehicleView(Context context) {
        super(context);
        init(context);
    }

    static {
        // Runs once when the class loads, before any instance exists, so the map is complete by
        // the time updateUI first reads it.
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.NA, R.string.devcfg_temp_na);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.AUS, R.string.devcfg_tco_off);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.AN, R.string.devcfg_tco_on);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.AN_STONERIDGE, R.string.devcfg_tco_on_stoneridge);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.MANUELLE_FAHRERANMELDUNG, R.string.devcfg_tco_manual);
    }

    public VehicleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * All three constructors call this. It inflates the layout, caches the child views, and wires
     * each present info icon to showInfo with the number 1, 2 or 3.
     */
    public void init(Context context)
    {
        // Because this view is passed as the root, the layout's views are attached to this
        // LinearLayout and the root is returned, so the findViewById calls below search those
        // children.
        View rootView = inflate(context, R.layout.fragment_tbc_vehicle, this);

        tco_d8 = (Spinner) rootView.findViewById(R.id.vehicle_data_d8);
        tco_dl = (CheckBox) rootView.findViewById(R.id.vehicle_data_download);
        fms_data = (CheckBox) rootView.findViewById(R.id.vehicle_fms);

        tco_d8_box = (TextView) rootView.findViewById(R.id.vehicle_data_d8_value);
        tco_dl_box = (TextView) rootView.findViewById(R.id.vehicle_data_dl_value);
        fms_box = (TextView) rootView.findViewById(R.id.vehicle_data_fms_value);

        tco_d8_info = (ImageView) rootView.findViewById(R.id.vehicle_data_d8_info);
        tco_dl_info = (ImageView) rootView.findViewById(R.id.vehicle_data_download_info);
        fms_info = (ImageView) rootView.findViewById(R.id.vehicle_fms_info);

        // The spinner stays empty until updateUI builds an adapter from tcoD8List.
        tco_d8.setAdapter(null);

        if(tco_d8_info != null)
        {
            tco_d8_info.setOnClickListener(v -> {
                showInfo(1);
            });
        }

        if(tco_dl_info != null)
        {
            tco_dl_info.setOnClickListener(v -> {
                showInfo(2);
            });
        }

        if(fms_info != null)
        {
            fms_info.setOnClickListener(v -> {
                showInfo(3);
            });
        }
    }

    public VehicleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Nothing happens while vehicleConfig is null, so the previous values stay on screen.
     * Otherwise it writes the three box texts and rebuilds the spinner and both checkboxes,
     * enabling them only when busy is false.
     */
    private void updateUI() {
        // controls are locked while there is no state or the device is writing / rebooting
        boolean busy = state == null || state == DeviceConfig.State.WRITING
                || state == DeviceConfig.State.WRITING_REQ_REBOOT || state == DeviceConfig.State.REBOOTING;

        if(vehicleConfig != null) {
            if (tco_d8_box != null) {
                // The box label comes from the map; for example, d8ValuesBox AN shows
                // devcfg_tco_on.
                tco_d8_box.setText(getContext().getResources().getString(
                        transD8Type2ResId.get(vehicleConfig.d8ValuesBox)));
            }

            if (tco_dl_box != null) {
                String box;
                // A null dlValuesBox means the box reported nothing. It is shown as the off text
                // followed by the default-value text in parentheses.
                if (vehicleConfig.dlValuesBox != null) {
                    box = getContext().getResources().getString(vehicleConfig.dlValuesBox == Boolean.TRUE ? R.string.devcfg_temp_label_virtins_on : R.string.devcfg_temp_label_virtins_off);
                } else {
                    box = getContext().getResources().getString(R.string.devcfg_temp_label_virtins_off) + " ("
                            + getContext().getResources().getString(R.string.devcfg_temp_default_value) + ")";
                }

                tco_dl_box.setText(box);
            }

            if (fms_box != null) {
                String box;
                // Follows the same rule as the download box: a null fmsDataBox shows the off text
                // marked as the default.
                if (vehicleConfig.fmsDataBox != null) {
                    box = getContext().getResources().getString(vehicleConfig.fmsDataBox == Boolean.TRUE ? R.string.devcfg_temp_label_virtins_on : R.string.devcfg_temp_label_virtins_off);
                } else {
                    box = getContext().getResources().getString(R.string.devcfg_temp_label_virtins_off) + " ("
                            + getContext().getResources().getString(R.string.devcfg_temp_default_value) + ")";
                }

                fms_box.setText(box);
            }

            // The spinner is rebuilt only when the model offers at least one option.
            if(vehicleConfig.tcoD8List != null && vehicleConfig.tcoD8List.size() > 0 && tco_d8 != null) {
                // opts runs parallel to tcoD8List, so spinner position i is tcoD8List.get(i). The
                // selection listener relies on this.
                String []opts = new String[vehicleConfig.tcoD8List.size()];

                // Stays -1 when d8Values is not in the list, and then the first entry is selected.
                int def = -1;
                int index = 0;
                for(VehicleModel.VehicleD8Values val : vehicleConfig.tcoD8List) {
                    opts[index] = getContext().getResources().getString(transD8Type2ResId.get(val));

                    // If d8Values occurs more than once, the last match wins. For example, the
                    // list [AUS, AN] with d8Values AN gives def 1; with d8Values NA, not in the
                    // list, def stays -1.
                    if(val == vehicleConfig.d8Values)
                        def = index;

                    index++;
                }

                ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, opts);
                adapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);

                tco_d8.setAdapter(adapter);

                // The listener is detached so that the setSelection below is not reported through
                // the old listener.
                tco_d8.setOnItemSelectedListener(null);

                // Math.max turns the not-found value -1 into 0. Passing false sets the selection
                // without animation.
                tco_d8.setSelection(Math.max(def, 0), false);

                tco_d8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {

                        if(configChangeListener != null) {
                            // A request is sent only when the picked entry differs from the stored
                            // d8Values, so a selection event for the current entry produces none.
                            // The enum's toString is sent as the parameter value.
                            if(vehicleConfig.tcoD8List.get(pos) != vehicleConfig.d8Values) {
                                configChangeListener.OnChangeParamReq(DeviceConfig.ConfigurableParams.VEH_USE_TCO8, vehicleConfig.tcoD8List.get(pos).toString());
                            }

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                tco_d8.setEnabled(!busy);
            }
            else
            {
                tco_d8.setAdapter(null);
            }

            if(tco_dl != null) {
                // The listener is detached so that setChecked below does not send a request.
                tco_dl.setOnCheckedChangeListener(null);

                // The requested tcoDownload takes priority, then the box value dlValuesBox, and
                // the box is unchecked when both are null. For example, tcoDownload null with
                // dlValuesBox TRUE gives checked.
                tco_dl.setChecked(vehicleConfig.tcoDownload != null ? vehicleConfig.tcoDownload == Boolean.TRUE : (vehicleConfig.dlValuesBox != null ? vehicleConfig.dlValuesBox == Boolean.TRUE : false));

                tco_dl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Every user toggle sends "true" or "false" as text, without comparing it
                        // to the stored value.
                        if(configChangeListener != null)
                            configChangeListener.OnChangeParamReq(DeviceConfig.ConfigurableParams.VEH_USE_TCORDL, isChecked ? "true" : "false");
                    }
                });

                tco_dl.setEnabled(!busy);
            }

            if(fms_data != null) {
                fms_data.setOnCheckedChangeListener(null);

                // Uses the same priority as the download box: fmsData first, then fmsDataBox,
                // otherwise unchecked.
                fms_data.setChecked(vehicleConfig.fmsData != null ? vehicleConfig.fmsData == Boolean.TRUE : (vehicleConfig.fmsDataBox != null ? vehicleConfig.fmsDataBox == Boolean.TRUE : false));

                fms_data.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if(configChangeListener != null)
                            configChangeListener.OnChangeParamReq(DeviceConfig.ConfigurableParams.VERH_USE_FMS, isChecked ? "true" : "false");
                    }
                });

                fms_data.setEnabled(!busy);
            }
        }
    }

    /**
     * Both fields are replaced before updateUI, so the redrawn controls and the later listener
     * callbacks see the same model.
     */
    public void updateData(VehicleModel vehicleConfig, DeviceConfig.State state)
    {
        this.state = state;
        this.vehicleConfig = vehicleConfig;

        updateUI();
    }

    /**
     * This can be called before or after updateData, because the listeners read the field at event
     * time.
     */
    public void setConfigChangeReqListener(IDeviceConfigChangeReqListener listener)
    {
        this.configChangeListener = listener;
    }

    /**
     * Maps 1 to "D8", 2 to "TCO_DL" and 3 to "FMS"; any other number does nothing. Precondition:
     * configChangeListener has been set.
     */
    public void showInfo(int no)
    {
        switch(no) {
            case 1:
                configChangeListener.OnShowInfoText("D8");
            break;

            case 2:
                configChangeListener.OnShowInfoText("TCO_DL");
            break;

            case 3:
                configChangeListener.OnShowInfoText("FMS");
            break;
        }
    }
}
