/*
 * Shows the temperature-logger part of a device configuration: two reader-type spinners, a
 * checkbox for virtual digital inputs, the values currently on the box and the send interval. A
 * caller passes a DeviceConfigTemper and the device state to updateData, which stores both and
 * rebuilds every widget from them in updateUI. User choices in the spinners and checkbox are not
 * applied here. They go out as parameter-change requests to the IDeviceConfigChangeReqListener set
 * with setConfigChangeReqListener, and the info icons ask that same listener to show help text.
 * Editing controls are disabled while the state is unknown or a write or reboot is running.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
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
import eu.ralvara.common.model.DeviceConfigTemper;

import java.util.HashMap;
import java.util.Map;

public class DevCfgTemperView extends LinearLayout {
    /**
     * Receiver of change and help requests. When it is null, spinner and checkbox changes are
     * dropped, but showInfo uses it without a check, so it has to be set before an info icon can
     * be tapped.
     */
    private IDeviceConfigChangeReqListener configChangeListener;

    /**
     * Each setting has a control for the wanted value, a *_box TextView for the box value and an
     * info icon, all looked up once in init.
     */
    private Spinner temper_reader_1;
    private TextView temper_reader_1_box;
    private ImageView temper_reader_1_info;
    private Spinner temper_reader_2;
    private TextView temper_reader_2_box;
    private ImageView temper_reader_2_info;
    private CheckBox virtDigIns;
    private TextView virtDigIns_box;
    private ImageView virtDigIns_info;
    /**
     * Read-only text; the send interval has no editing control in this view.
     */
    private TextView interval;
    /**
     * Last state passed to updateData; updateUI counts null as busy.
     */
    private DeviceConfig.State state;

    /**
     * Config last passed to updateData. The spinner listeners read this field when the user picks
     * an entry, so they compare against the newest config, not the one that was current when they
     * were created.
     */
    private DeviceConfigTemper temperConfig;

    /**
     * Maps each reader type, including NA, NONE and ERROR, to its display string. All reader
     * labels, box values and spinner entries are resolved through it, so a new ReaderTypes value
     * needs an entry here.
     */
    private static final Map<DeviceConfigTemper.ReaderTypes, Integer> transReaderType2ResId =
        new HashMap<DeviceConfigTemper.ReaderTypes, Integer>(
        );

    static {
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.NA, R.string.devcfg_temp_na);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.NONE, R.string.devcfg_temp_none);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.RTMP, R.string.devcfg_temp_rtmp);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.EUROSCAN_X2, R.string.devcfg_temp_eurox2);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.EUROSCAN_X3, R.string.devcfg_temp_eurox3);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TRANSCAN, R.string.devcfg_temp_trans);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TCONTROL, R.string.devcfg_temp_tcon);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.DC500, R.string.devcfg_temp_dc500);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.DC600, R.string.devcfg_temp_dc600);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TOUCHPRINT, R.string.devcfg_temp_touchp);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.IBOX, R.string.devcfg_temp_ibox);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.MBTDJS_EL, R.string.devcfg_temp_mbtdjsel);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.MBTDJS, R.string.devcfg_temp_mbtdjs);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.MB_TU85_100, R.string.devcfg_temp_mbtu85100);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TRANSCAN_ADV, R.string.devcfg_temp_transadv);
        transReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.ERROR, R.string.devcfg_data_format_error);
    }

    /**
     * Inflates the layout into this LinearLayout and caches its child views. The spinners start
     * with no adapter, so they stay empty until updateData supplies a config.
     */
    private void init(Context ctx){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.fragment_tbc_temperature, this);
        temper_reader_1 = v.findViewById(R.id.temp_reader_1);
        temper_reader_2 = v.findViewById(R.id.temp_reader_2);
        virtDigIns = v.findViewById(R.id.temp_usedigins);
        temper_reader_1_box = v.findViewById(R.id.temp_reader_1_box);
        temper_reader_2_box = v.findViewById(R.id.temp_reader_2_box);
        virtDigIns_box = v.findViewById(R.id.temp_usedigins_box);
        temper_reader_1_info = v.findViewById(R.id.temp_reader_1_info);
        temper_reader_2_info = v.findViewById(R.id.temp_reader_2_info);
        virtDigIns_info = v.findViewById(R.id.temp_usedigins_info);
        interval = v.findViewById(R.id.temp_interval);
        temper_reader_1.setAdapter(null);
        temper_reader_2.setAdapter(null);

        // info buttons show the help text
        if (temper_reader_1_info != null) {
            temper_reader_1_info.setOnClickListener(view -> {
            	showInfo();
            });
        }
        // info buttons show the help text
        if (temper_reader_2_info != null) {
            temper_reader_2_info.setOnClickListener(view -> {
                showInfo();
            });
        }
        // info buttons show the help text
        if (virtDigIns_info != null) {
            virtDigIns_info.setOnClickListener(view -> {
                showInfo();
            });
        }

    }

    /**
     * All three constructors run init, so the child views exist whether the view is built in code
     * or inflated from XML.
     */
    public DevCfgTemperView(Context ctx){
        super(ctx);
        init(ctx);
    }
    public DevCfgTemperView(Context ctx, AttributeSet attributeSet){
        super(ctx, attributeSet);
        init(ctx);
    }
    public DevCfgTemperView(Context ctx, AttributeSet attributeSet, int defStyleAttr){
        super(ctx, attributeSet, defStyleAttr);
        init(ctx);
    }

    /**
     * Rebuilds all widgets from temperConfig and state. While temperConfig is null it does
     * nothing, so the previous contents stay in place; it is called only from updateData, after
     * both fields are set.
     */
    private void updateUI(){
        // an unknown state is treated as busy
        boolean isBusy = state == null || state == DeviceConfig.State.WRITING || state == DeviceConfig.State.WRITING_REQ_REBOOT || state == DeviceConfig.State.REBOOTING;
        if (temperConfig != null) {
            if(temper_reader_1_box != null){
                // Box values are shown as plain text through the same label map, e.g. NONE shows
                // devcfg_temp_none.
                temper_reader_1_box.setText(getContext().getResources().getString(transReaderType2ResId.get(temperConfig.reader1Box)));
            }
            if(temper_reader_2_box != null){
                temper_reader_2_box.setText(getContext().getResources().getString(transReaderType2ResId.get(temperConfig.reader2Box)));
            }
            if(virtDigIns_box != null) {
            	String value = "";
            	
            	//update digins
                if( temperConfig.virtDigInsEnabledBox != null ) {
                	// TRUE shows the on label; any other non-null value shows the off label.
                	if (temperConfig.virtDigInsEnabledBox == Boolean.TRUE) {
                    	value += getContext().getResources().getString(R.string.devcfg_temp_label_virtins_on);
                    } else {
                    	value += getContext().getResources().getString(R.string.devcfg_temp_label_virtins_off);
                    }
                	
                } else{
                	//virtdigins are default off
                	value += getContext().getResources().getString(R.string.devcfg_temp_label_virtins_off);
                	// For a null box value the default-value label is appended in parentheses,
                	// giving the off label followed by " (default label)".
                	value += " (" + getContext().getResources().getString(R.string.devcfg_temp_default_value)  + ")";
                }
            	
                virtDigIns_box.setText(value);
                
            }
            // The spinner entries follow the order of reader1TypesList, so spinner position i maps
            // back to reader1TypesList.get(i) in the listener. sel stays 0 when reader1 is not in
            // the list, so the first type is then selected quietly like a found one.
            if( temperConfig.reader1TypesList != null && temperConfig.reader1TypesList.size() > 0 && temper_reader_1 != null ){
                String[] labels = new String[temperConfig.reader1TypesList.size()];
                int sel = 0;
                int i = 0;
                for( DeviceConfigTemper.ReaderTypes rt : temperConfig.reader1TypesList ){
                    labels[i] = getContext().getResources().getString(transReaderType2ResId.get(rt));
                    if( rt == temperConfig.reader1 ){
                        sel = i;
                    }
                    ++i;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1, labels);
                adapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                temper_reader_1.setAdapter(adapter);
                // The old listener is removed before setSelection(sel, false), so the programmatic
                // preset is not sent as a change request.
                if( sel >= 0 ){
                	temper_reader_1.setOnItemSelectedListener(null);
                	temper_reader_1.setSelection(sel, false);
                }
                // A fresh listener is attached on every update. It sends TEMP_LOGGER_1 only when
                // the picked type differs from reader1, so picking the current type again, e.g.
                // position sel, sends nothing; the new value goes out as the type's string form.
                temper_reader_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        if( configChangeListener != null ) {
                            if (temperConfig.reader1TypesList.get(position) != temperConfig.reader1) {
                                configChangeListener.OnChangeParamReq(DeviceConfig.ConfigurableParams.TEMP_LOGGER_1, temperConfig.reader1TypesList.get(position).toString());
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // Disabled while busy. The else branch below only clears the adapter and leaves
                // the enabled state as it was.
                temper_reader_1.setEnabled(!isBusy);
            }else{
                temper_reader_1.setAdapter(null);
            }
            if( temperConfig.reader2TypesList != null && temperConfig.reader2TypesList.size() > 0 && temper_reader_2 != null ){
                String[] labels = new String[temperConfig.reader2TypesList.size()];
                // Unlike reader 1, sel starts at -1 here. When reader2 is not in its list, nothing
                // is preselected and the listener is not replaced.
                int sel = -1;
                int i = 0;
                for( DeviceConfigTemper.ReaderTypes rt : temperConfig.reader2TypesList ){
                    labels[i] = getContext().getResources().getString(transReaderType2ResId.get(rt));
                    if( rt == temperConfig.reader2 ){
                        sel = i;
                    }
                    ++i;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1, labels);
                adapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
                temper_reader_2.setAdapter(adapter);
                if( sel >= 0 ){
                    temper_reader_2.setOnItemSelectedListener(null);
                    temper_reader_2.setSelection(sel, false);
				    
                    // Same rule as for reader 1: TEMP_LOGGER_2 is requested only when the picked
                    // type differs from reader2.
                    temper_reader_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            if( configChangeListener != null ) {
                                if (temperConfig.reader2TypesList.get(position) != temperConfig.reader2) {
                                    configChangeListener.OnChangeParamReq(DeviceConfig.ConfigurableParams.TEMP_LOGGER_2, temperConfig.reader2TypesList.get(position).toString());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }

                temper_reader_2.setEnabled(!isBusy);
            }else{
                temper_reader_2.setAdapter(null);
            }

            if( virtDigIns != null) {
                // The listener is detached before setChecked, so loading the config does not send
                // a TEMP_USE_DIGINS request; it is attached again right after.
                virtDigIns.setOnCheckedChangeListener(null);
                // virtDigInsEnabled wins over virtDigInsEnabledBox, and the box is unchecked when
                // both are null. E.g. virtDigInsEnabled null and box TRUE gives checked.
                boolean showVirtDigIns = temperConfig.virtDigInsEnabled != null ? temperConfig.virtDigInsEnabled == Boolean.TRUE : (temperConfig.virtDigInsEnabledBox == null ? false : temperConfig.virtDigInsEnabledBox == Boolean.TRUE);
                virtDigIns.setChecked(showVirtDigIns);
                virtDigIns.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if( configChangeListener != null ) {
                            configChangeListener.OnChangeParamReq(DeviceConfig.ConfigurableParams.TEMP_USE_DIGINS, isChecked ? "true" : "false");
                        }
                    }
                });
                virtDigIns.setEnabled(!isBusy);
            }

            if(interval != null){
            	// -1 is shown as 5 minutes, marked with the default-value label.
            	if(temperConfig.sendIntervalSeconds == -1) {
            		interval.setText( 5 + " " + getContext().getResources().getString(R.string.devcfg_temp_minutes)
            						+ " (" + getContext().getResources().getString(R.string.devcfg_temp_default_value) + ")");
            	}else if(temperConfig.sendIntervalSeconds >= 60) {
            		// 60 seconds and more are shown in whole minutes, truncated, e.g. 150 gives "2
            		// " plus the minutes label.
            		interval.setText( String.format("%d ",(temperConfig.sendIntervalSeconds / 60)) + getContext().getResources().getString(R.string.devcfg_temp_minutes));
            	}else if(temperConfig.sendIntervalSeconds >= 0) {
            		// 0 to 59 are shown in seconds, e.g. 45 gives "45 " plus the seconds label.
            		interval.setText( String.format("%d ",(temperConfig.sendIntervalSeconds )) + getContext().getResources().getString(R.string.devcfg_seconds));
            	}else {
                    // Any other negative value, e.g. -5, shows the format-error text.
                    interval.setText( getContext().getResources().getString(R.string.devcfg_data_format_error) );
                }
            }
        }
    }

    /**
     * Sets state and config before updateUI, so both are in sync when the widgets and their
     * listeners are rebuilt. Passing a null config stores the new state but keeps the old display.
     */
    public void updateData(DeviceConfigTemper config, DeviceConfig.State newState){
        state = newState;
        temperConfig = config;
        updateUI();
    }

    /**
     * Listener for config change requests
     */
    public void setConfigChangeReqListener(IDeviceConfigChangeReqListener listener) {
        this.configChangeListener = listener;
    }

    /**
     * Asks the listener for the help text with key "Temp"; all three info icons of this view use
     * this key.
     */
    public void showInfo() {
    	configChangeListener.OnShowInfoText("Temp");
    }
}
