/*
 * Shows a dialog with the details of one IGurt: the reading time or a staleness warning, the id
 * with its last two characters in bold, the alarm state, target tension, tension loss, battery and
 * signal icon. newInstance packs the IGurt and a timeout into the arguments, and onCreateDialog
 * inflates the layout, reads them back and calls updateUI. Between onCreate and onDestroy the
 * fragment is registered with EventBus. onEventMainThread then swaps in an updated IGurt with the
 * same Bluetooth address and redraws through updateUI.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.rt.core.util.StringUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.R;
import eu.ralvara.app.event.IGurtUpdateEvent;
import eu.ralvara.app.widget.iGurtProgress;
import eu.ralvara.app.widget.iGurtView;
import eu.ralvara.common.model.IGurt;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class IGurtDetailDialogFragment extends DialogFragment {

    /**
     * Lower bounds of the signal buckets that updateUI maps to the image levels 25, 50, 75 and
     * 100.
     */
    private static int[] SIGNAL_STR_LEVELS = {0, 40, 55, 70};


    /**
     * Age in milliseconds after which the IGurt's timestamp counts as stale, taken from the
     * "timeout" argument.
     */
    long mTimeoutInterval;
    IGurt mIGurt;


    TextView titleView, titleIGurtName;
    android.widget.TextView timeStamp, timeStampLabel;
    android.widget.TextView targetTension;
    android.widget.TextView tensionChange;
    android.widget.TextView batteryLevel;
    android.widget.ImageView signalicon;
    View viewAlarmIcon;
    View viewAlarmHintLabel;
    View viewAlarmHint;


    iGurtView iGurtView;

    /***
     * Constructor for <code>IGurtDetailDialogFragment</code>
     * @param timeout
     * @return new <code>IGurtDetailDialogFragment</code>
     */
    public static IGurtDetailDialogFragment newInstance(IGurt iGurt, long timeout) {
        IGurtDetailDialogFragment frag = new IGurtDetailDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("iGurt", iGurt);
        // putSerializable boxes the long into a Long, and the (Long) cast in onCreateDialog relies
        // on that.
        bundle.putSerializable("timeout", timeout);
        frag.setArguments(bundle);
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        View view = View.inflate(getActivity(), R.layout.dialog_igurt_overlay, null);

        viewAlarmIcon = view.findViewById(R.id.alarm_icon);

        titleView = (TextView) view.findViewById(R.id.title);
        titleIGurtName = (TextView) view.findViewById(R.id.title_igurt_name);

        timeStampLabel = (android.widget.TextView) view.findViewById(R.id.timestamp_label);
        timeStamp = (android.widget.TextView) view.findViewById(R.id.timestamp);

        targetTension = (android.widget.TextView) view.findViewById(R.id.igurt_set_tension_value);
        tensionChange = (android.widget.TextView) view.findViewById(R.id.igurt_tension_lost_perc);
        batteryLevel = (android.widget.TextView) view.findViewById(R.id.igurt_battery_level);
        signalicon = (android.widget.ImageView) view.findViewById(R.id.igurt_signal);

        viewAlarmHintLabel = view.findViewById(R.id.igurt_alarm_hint_label);
        viewAlarmHint = view.findViewById(R.id.igurt_alarm_hint);

        iGurtView = (iGurtView) view.findViewById(R.id.igurt_graphic);
        iGurtView.setLargeShadow(true);

        // Both fields must be read before updateUI, which does nothing while mIGurt is null.
        mIGurt = (IGurt) getArguments().getSerializable("iGurt");
        // Unboxing throws a NullPointerException if the "timeout" argument is absent, so
        // newInstance is the expected way to create this fragment.
        mTimeoutInterval = (Long) getArguments().getSerializable("timeout");

        updateUI();

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }


    private void updateUI(){
        if(mIGurt != null) {
            // Formats as day.month.year - hours:minutes:seconds on a 24-hour clock.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
            if (mIGurt.getTimestamp() != null) {
                // Layouts without a separate label view get the label text prefixed into timeStamp
                // instead.
                if (timeStampLabel != null) {
                    // Example: with a timeout of 60000 and a reading 90000 ms old, 90000 > 60000
                    // and the staleness warning is shown instead of the time.
                    if (System.currentTimeMillis() - mIGurt.getTimestamp().getTime() > mTimeoutInterval) {
                        timeStamp.setText(getResources().getString(R.string.igurt_timestamp_warning_old));
                    } else {
                        timeStampLabel.setText(getResources().getString(R.string.igurt_timestamp_label));
                        timeStamp.setText(sdf.format(mIGurt.getTimestamp()));
                    }
                } else {
                    if (System.currentTimeMillis() - mIGurt.getTimestamp().getTime() > mTimeoutInterval) {
                        timeStamp.setText(getResources().getString(R.string.igurt_timestamp_label) + " " + getResources().getString(R.string.igurt_timestamp_warning_old));
                    } else {
                        timeStamp.setText(getResources().getString(R.string.igurt_timestamp_label) + " " + sdf.format(mIGurt.getTimestamp()));
                    }
                }
            }

            //build titleIGurtName
            CharSequence ssb = null;

            String cIGurtName = mIGurt.getId();
            if(!StringUtils.isEmpty(cIGurtName)) {
                int cLen = cIGurtName.length();
                // Bolds the last two characters: for an id of length 6 the span covers 4 to 6. Ids
                // shorter than two characters leave ssb null, so the title becomes empty.
                if(cLen>=2) {
                    ssb = new SpannableStringBuilder(cIGurtName);
                    ((SpannableStringBuilder)ssb).setSpan(
                            new StyleSpan(Typeface.BOLD),
                            cLen-2,
                            cLen,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            titleIGurtName.setText(ssb == null ? "" : ssb);


            // The hint views become INVISIBLE rather than GONE, so they keep their space, while
            // the alarm icon is removed from the layout.
            if(mIGurt.isAlarmActive()) {
                titleView.setText(getResources().getString(R.string.igurt_label_alarm));
                viewAlarmIcon.setVisibility(View.VISIBLE);
                viewAlarmHintLabel.setVisibility(View.VISIBLE);
                viewAlarmHint.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(getResources().getString(R.string.igurt_label_details));
                viewAlarmIcon.setVisibility(View.GONE);
                viewAlarmHintLabel.setVisibility(View.INVISIBLE);
                viewAlarmHint.setVisibility(View.INVISIBLE);
            }

            if(mIGurt.getTargetTension() != null) {
                int target = mIGurt.getTargetTension();
                targetTension.setText(Integer.toString(target) + " " + getResources().getString(R.string.igurt_dan));
            } else {
                targetTension.setText("-");
            }

            // Runs only when both tensions are known; otherwise the view keeps whatever text it
            // had before.
            if(mIGurt.getActualTension()!=null && mIGurt.getTargetTension()!=null) {
                tensionChange.setText(mIGurt.getTensionLossPercentStr());
            }

            // A timed-out reading takes precedence over an alarm in the graphic, and a missing
            // timestamp never counts as timed out.
            if(mIGurt.getTimestamp() != null && mIGurt.getTimestamp().getTime() + mTimeoutInterval < System.currentTimeMillis()){
                iGurtView.setState(iGurtProgress.State.TIMEOUT);
            } else {
                if(mIGurt.isAlarmActive()) {
                    iGurtView.setState(iGurtProgress.State.ALARM);
                } else {
                    iGurtView.setState(iGurtProgress.State.NORMAL);
                }
            }
            iGurtView.setSetpoint(mIGurt.getTargetTension());
            iGurtView.setValue(mIGurt.getActualTension());
            if(mIGurt.getBattery() != null) {
                batteryLevel.setText(mIGurt.getBattery() + "%");
            }
            if(mIGurt.getSignalStrength() != null) {
                int signal = mIGurt.getSignalStrength();
                int signalLevel;
                // Examples: 30 gives 25, 60 gives 75, and 70 or more gives 100. Values of 0 or
                // below also reach the final branch and give 100.
                if(signal > SIGNAL_STR_LEVELS[0] && signal < SIGNAL_STR_LEVELS[1]) {
                    signalLevel = 25;
                } else if(signal >= SIGNAL_STR_LEVELS[1] && signal < SIGNAL_STR_LEVELS[2]) {
                    signalLevel = 50;
                } else if(signal >= SIGNAL_STR_LEVELS[2] && signal < SIGNAL_STR_LEVELS[3]) {
                    signalLevel = 75;
                } else {
                    signalLevel = 100;
                }
                signalicon.setImageLevel(signalLevel);
                signalicon.setVisibility(View.VISIBLE);
            } else {
                signalicon.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstState) {
        super.onCreate(savedInstState);
        // Registration here is paired with unregistration in onDestroy, so update events reach the
        // dialog for the fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * EventBus delivers IGurtUpdateEvent here on the main thread. An update is applied only when
     * its Bluetooth address matches the shown IGurt.
     */
    public void onEventMainThread(IGurtUpdateEvent event){
        IGurt updIGurt =  event.getIGurt();
        if(mIGurt.getBtAdr().equals(updIGurt.getBtAdr())){
            mIGurt=  updIGurt;
            updateUI();
        }
    }

}
