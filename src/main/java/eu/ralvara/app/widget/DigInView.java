/*
 * Shows the configuration of four digital inputs, each as a spinner of choices, a TextView with
 * the value currently on the box and an info icon. init inflates the layout and looks up the
 * twelve views. setModel then fills them from a DigInViewModel, which also becomes the
 * item-selected listener of all four spinners, so selection changes go to the model rather than to
 * this view. The IDeviceConfigChangeReqListener is used here only to show help texts, and the
 * spinners show nothing until setModel has run.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigChangeReqListener;

public class DigInView extends LinearLayout {

    /**
     * Used only by showInfo; it has to be set before an info icon is tapped.
     */
    private IDeviceConfigChangeReqListener configChangeListener;
    /**
     * The model from the last setModel call, kept as the shared OnItemSelectedListener of the four
     * spinners.
     */
    private AdapterView.OnItemSelectedListener adapterListener;

    private Spinner digin1;
    private TextView digin_1_value;
    private ImageView digin_1_info;
    private Spinner digin2;
    private TextView digin_2_value;
    private ImageView digin_2_info;
    private Spinner digin3;
    private TextView digin_3_value;
    private ImageView digin_3_info;
    private Spinner digin4;
    private TextView digin_4_value;
    private ImageView digin_4_info;

    /**
     * Created on the first setModel call and reused on later ones, so each spinner keeps one
     * adapter for the lifetime of the view.
     */
    private DevConfigArrayAdapter dignIn1Adapter;
    private DevConfigArrayAdapter dignIn2Adapter;
    private DevConfigArrayAdapter dignIn3Adapter;
    private DevConfigArrayAdapter dignIn4Adapter;

    public DigInView(Context context) {
        super(context);
        init(context);
    }

    public DigInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DigInView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates view_tbc_digin into this layout. Each constructor calls it, so the views exist
     * before setModel runs.
     */
    public void init(Context ctx){
        View v = inflate(ctx, R.layout.view_tbc_digin, this);

        digin1 = v.findViewById(R.id.digin_1);
        digin2 = v.findViewById(R.id.digin_2);
        digin3 = v.findViewById(R.id.digin_3);
        digin4 = v.findViewById(R.id.digin_4);

        digin_1_value = v.findViewById(R.id.digin_1_value);
        digin_2_value = v.findViewById(R.id.digin_2_value);
        digin_3_value = v.findViewById(R.id.digin_3_value);
        digin_4_value = v.findViewById(R.id.digin_4_value);

        digin_1_info = v.findViewById(R.id.digin_1_info);
        digin_2_info = v.findViewById(R.id.digin_2_info);
        digin_3_info = v.findViewById(R.id.digin_3_info);
        digin_4_info = v.findViewById(R.id.digin_4_info);
    }

    /**
     * Refreshes the whole view from the model in this order: box values, spinner contents and
     * enabled state, then the preselected entries, then the listeners. getDigInValuesSetOnBox must
     * return at least four strings, one per input in order.
     */
    public void setModel(DigInViewModel dignInViewModel) {
        adapterListener = dignInViewModel;

        digin_1_value.setText(dignInViewModel.getDigInValuesSetOnBox(getContext())[0]);
        digin_2_value.setText(dignInViewModel.getDigInValuesSetOnBox(getContext())[1]);
        digin_3_value.setText(dignInViewModel.getDigInValuesSetOnBox(getContext())[2]);
        digin_4_value.setText(dignInViewModel.getDigInValuesSetOnBox(getContext())[3]);

        int sel;
        // On the first call a new adapter is built on the model's list. Later calls refresh the
        // existing adapter in place instead of replacing it.
        if (dignIn1Adapter == null){
            dignIn1Adapter = new DevConfigArrayAdapter(getContext(), android.R.layout.simple_list_item_1,dignInViewModel.getDigIn1Values());
            digin1.setAdapter(dignIn1Adapter);
        }
        else{
            dignIn1Adapter.clear();
            dignIn1Adapter.addAll(dignInViewModel.getDigIn1Values());
            dignIn1Adapter.notifyDataSetChanged();
        }
        // All four spinners share the model's single isEnabled flag.
        digin1.setEnabled(dignInViewModel.isEnabled());

        if (dignIn2Adapter == null){
            dignIn2Adapter = new DevConfigArrayAdapter(getContext(), android.R.layout.simple_list_item_1,dignInViewModel.getDigIn2Values());
            digin2.setAdapter(dignIn2Adapter);
        }
        else {
            dignIn2Adapter.clear();
            dignIn2Adapter.addAll(dignInViewModel.getDigIn2Values());
            dignIn2Adapter.notifyDataSetChanged();
        }
        digin2.setEnabled(dignInViewModel.isEnabled());

        if (dignIn3Adapter == null){
            dignIn3Adapter = new DevConfigArrayAdapter(getContext(), android.R.layout.simple_list_item_1, dignInViewModel.getDigIn3Values());
            digin3.setAdapter(dignIn3Adapter);
        }
        else {
            dignIn3Adapter.clear();
            dignIn3Adapter.addAll(dignInViewModel.getDigIn3Values());
            dignIn3Adapter.notifyDataSetChanged();
        }
        digin3.setEnabled(dignInViewModel.isEnabled());

        if (dignIn4Adapter == null){
            dignIn4Adapter = new DevConfigArrayAdapter(getContext(), android.R.layout.simple_list_item_1, dignInViewModel.getDigIn4Values());
            digin4.setAdapter(dignIn4Adapter);
        }
        else {
            dignIn4Adapter.clear();
            dignIn4Adapter.addAll(dignInViewModel.getDigIn4Values());
            dignIn4Adapter.notifyDataSetChanged();
        }
        digin4.setEnabled(dignInViewModel.isEnabled());

        
        // Finds the first entry of input 1 whose mValue matches the model's selected value for
        // index 0. sel stays -1 when the list is null or empty, the selected value is null or
        // nothing matches; e.g. a match on the third entry gives sel 2.
        sel = -1;
        if( dignInViewModel.getDigIn1Values() != null && dignInViewModel.getDigIn1Values().size() > 0 && dignInViewModel.getDigInValuesSelected(0) != null){
            int i = 0;
            for(DigInViewModel.DigInKeyValue s : dignInViewModel.getDigIn1Values() ){
                if( s.mValue == dignInViewModel.getDigInValuesSelected(0)){
                    sel = i;
                    break;
                }
                ++i;
            }
        }
        if( sel >= 0 ){
            // The selections are made before the model is attached as listener below, so on the
            // first setModel call no listener sees them.
            digin1.setSelection(sel, true);
        }else{
            digin1.setSelection(Integer.MIN_VALUE, true);
        }

        // Inputs 2 to 4 repeat the same search with indexes 1 to 3 of getDigInValuesSelected.
        sel = -1;
        if( dignInViewModel.getDigIn2Values() != null && dignInViewModel.getDigIn2Values().size() > 0 && dignInViewModel.getDigInValuesSelected(1) != null){
            int i = 0;
            for(DigInViewModel.DigInKeyValue s : dignInViewModel.getDigIn2Values() ){
                if( s.mValue == dignInViewModel.getDigInValuesSelected(1)){
                    sel = i;
                    break;
                }
                ++i;
            }
        }
        if( sel >= 0 ){
            digin2.setSelection(sel, true);
        }else{
            digin2.setSelection(Integer.MIN_VALUE, true);
        }

        sel = -1;
        if( dignInViewModel.getDigIn3Values() != null && dignInViewModel.getDigIn3Values().size() > 0 && dignInViewModel.getDigInValuesSelected(2) != null){
            int i = 0;
            for(DigInViewModel.DigInKeyValue s : dignInViewModel.getDigIn3Values() ){
                if( s.mValue == dignInViewModel.getDigInValuesSelected(2)){
                    sel = i;
                    break;
                }
                ++i;
            }
        }
        if( sel >= 0 ){
            digin3.setSelection(sel, true);
        }else{
            digin3.setSelection(Integer.MIN_VALUE, true);
        }

        sel = -1;
        if( dignInViewModel.getDigIn4Values() != null && dignInViewModel.getDigIn4Values().size() > 0 && dignInViewModel.getDigInValuesSelected(3) != null){
            int i = 0;
            for(DigInViewModel.DigInKeyValue s : dignInViewModel.getDigIn4Values() ){
                if( s.mValue == dignInViewModel.getDigInValuesSelected(3)){
                    sel = i;
                    break;
                }
                ++i;
            }
        }
        if( sel >= 0 ){
            digin4.setSelection(sel, true);
        }else{
            digin4.setSelection(Integer.MIN_VALUE, true);
        }

        // The model is attached last and receives every later user selection on any of the four
        // spinners.
        digin1.setOnItemSelectedListener(adapterListener);
        digin2.setOnItemSelectedListener(adapterListener);
        digin3.setOnItemSelectedListener(adapterListener);
        digin4.setOnItemSelectedListener(adapterListener);
        
        // info buttons show the help text of their input group
        if (digin_1_info != null) {
            // Inputs 1 and 2 share help group 1, and inputs 3 and 4 share group 2. These click
            // listeners are set again on every setModel call, replacing the previous ones.
            digin_1_info.setOnClickListener(view -> {
            	showInfo(1);
            });
        }
        // info buttons show the help text of their input group
        if (digin_2_info != null) {
            digin_2_info.setOnClickListener(view -> {
            	showInfo(1);
            });
        }
        // info buttons show the help text of their input group
        if (digin_3_info != null) {
            digin_3_info.setOnClickListener(view -> {
            	showInfo(2);
            });
        }
        // info buttons show the help text of their input group
        if (digin_4_info != null) {
            digin_4_info.setOnClickListener(view -> {
                showInfo(2);
            });
        }
    }

    /**
     * Listener for config change requests
     */
    public void setConfigChangeReqListener(IDeviceConfigChangeReqListener listener) {
        this.configChangeListener = listener;
    }
    
    /**
     * Maps group 1 to help key "Digin1_2" and group 2 to "Digin3_4"; any other group number shows
     * nothing.
     */
    public void showInfo(int nGroup) {
    	if (nGroup == 1)
    		configChangeListener.OnShowInfoText("Digin1_2");
    	else if (nGroup == 2)
    		configChangeListener.OnShowInfoText("Digin3_4");
    }
}
