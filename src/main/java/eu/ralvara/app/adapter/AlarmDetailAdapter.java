/*
 * Shows the details of one TccAlarm as RecyclerView rows, one row per alarm data entry. The
 * constructor builds the entry list with AlarmHelper.categorizeAndFilter. getItemViewType picks a
 * row kind from each entry's runtime class and, for temperature entries, from which optional
 * values are set. onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * branches on the holder class, casts the entry to the matching data class and fills the views
 * through the AlarmHelper classes. A row's link button ends in one of the On...LinkClicked
 * methods, which report an alarm category to the listener given at construction.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.app.helper.AlarmHelperCoolUnit;
import eu.ralvara.app.helper.AlarmHelperEbs;
import eu.ralvara.app.helper.AlarmHelperTemperatures;
import eu.ralvara.app.helper.AlarmHelperTpms;
import eu.ralvara.common.model.TccAlarm;
import eu.ralvara.common.model.TccAlarmData;
import eu.ralvara.common.model.TccCoolUnitAlarmData;
import eu.ralvara.common.model.TccEbsAlarmData;
import eu.ralvara.common.model.TccGenericAlarmData;
import eu.ralvara.common.model.TccTemperatureAlarmData;
import eu.ralvara.common.model.TccTpmsAlarmData;

import java.util.List;

public class AlarmDetailAdapter extends RecyclerView.Adapter<AlarmDetailAdapter.AlarmDetailViewHolder> {

    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder. Each value maps
     * to exactly one layout and one holder class, so a new kind needs a case in both methods and a
     * branch in onBindViewHolder.
     */
    private static final int VIEW_TYPE_NA           = 0;
    private static final int VIEW_TYPE_TEMPERATURE  = 1;
    private static final int VIEW_TYPE_TEMPERATURE_SETPOINTS  = 2;
    private static final int VIEW_TYPE_TPMS         = 3;
    private static final int VIEW_TYPE_EBS          = 4;
    private static final int VIEW_TYPE_COOLUNIT     = 5;
    private static final int VIEW_TYPE_TEMPERATURE_RANGE = 6;
    /**
     * Entries from categorizeAndFilter, indexed by adapter position. The class of the entry at a
     * position must match the holder chosen for it, because onBindViewHolder casts without
     * checking.
     */
    private List<TccAlarmData> alarmList;
    /**
     * Passed to the helpers that build localized texts, icons and the cool unit issue list.
     */
    private Context            mContext;
    /**
     * May be null; each On...LinkClicked method checks it before calling.
     */
    private OnLinkButtonClickedListener onLinkButtonClickedListener;

    /**
     * Receives the alarm category of a tapped link button, as TEMPERATURE, EBS, TPMS or BPW.
     */
    public interface OnLinkButtonClickedListener {
        void onLinkButtonClicked(TccAlarm.tccAlarmType alarm_type);
    }

    /**
     * The list is computed once here from the alarm. getItemCount and getItemViewType also cope
     * with a null list, reporting zero rows in that case.
     */
    public AlarmDetailAdapter(Context context, TccAlarm alarm, OnLinkButtonClickedListener listener) {
        mContext = context;

        alarmList = AlarmHelper.categorizeAndFilter(alarm);

        this.onLinkButtonClickedListener = listener;
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the row itself. For example,
     * view type 2 inflates item_alarm_temperature_setpoints_tcc and wraps it in a
     * TemperatureSetpointDetailViewHolder.
     */
    @NonNull
    @Override
    public AlarmDetailAdapter.AlarmDetailViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                                       int viewType) {

        switch (viewType) {
            case VIEW_TYPE_NA:
                View itemViewTextAlarm = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_alarm_tcc_text,
                                parent, false);
                return new GenericAlarmDetailViewHolder(itemViewTextAlarm);

            case VIEW_TYPE_TEMPERATURE:
                View itemViewTemp = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_alarm_temperature_tcc,
                                parent, false);
                return new AlarmDetailAdapter.TemperatureDetailViewHolder(itemViewTemp);

            case VIEW_TYPE_TEMPERATURE_RANGE:
                View itemViewTemperatureRange = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_alarm_temperature,
                                parent, false);
                return new TemperatureRangeViewHolder(itemViewTemperatureRange);

            case VIEW_TYPE_TEMPERATURE_SETPOINTS:
                View itemViewTempSetpoints = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_alarm_temperature_setpoints_tcc,
                                parent, false);
                return new AlarmDetailAdapter.TemperatureSetpointDetailViewHolder(itemViewTempSetpoints);

            case VIEW_TYPE_TPMS:
                View itemViewTPMS = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_alarm_tpms_tcc,
                                parent, false);
                return new AlarmDetailAdapter.TpmsDetailViewHolder(itemViewTPMS);

            case VIEW_TYPE_EBS:
                View itemViewEBS = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_alarm_ebs_tcc,
                                parent, false);
                return new AlarmDetailAdapter.EbsDetailViewHolder(itemViewEBS);

            case VIEW_TYPE_COOLUNIT:
                View itemViewCoolunit = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_alarm_coolunit_tcc,
                                parent, false);
                return new AlarmDetailAdapter.CoolUnitDetailViewHolder(itemViewCoolunit);
        }
        return null;
    }

    /**
     * No holder class extends another one, so exactly one instanceof branch matches and their
     * order doesn't matter. Each cast of the entry relies on getItemViewType having chosen the
     * holder from the same entry, since RecyclerView only hands a holder back for rows of its own
     * view type.
     */
    @Override
    public void onBindViewHolder(@NonNull AlarmDetailAdapter.AlarmDetailViewHolder holder,
                                 int position) {

        if (holder instanceof AlarmDetailAdapter.TemperatureDetailViewHolder) {
            AlarmDetailAdapter.TemperatureDetailViewHolder THolder = (AlarmDetailAdapter.TemperatureDetailViewHolder) holder;

            // Reached only for temperature entries with no second temperature and no first range
            // value, so the threshold is the value shown.
            TccTemperatureAlarmData data = (TccTemperatureAlarmData) alarmList.get(position);

            THolder.actualTemp.setText(AlarmHelperTemperatures.formatTemperature(data.getActualFirstTemperature()));
            THolder.threshold.setText(AlarmHelperTemperatures.formatTemperature(data.getThresholdTemperature()));
            // Temperature rows format the time with formatTime, while TPMS, EBS and cool unit rows
            // use transformTimestamp.
            THolder.date.setText(AlarmHelper.formatTime(data.getTimestamp()));
            // The helper reads the entry to choose the arrow image for the threshold icon.
            // actualTempIcon is not set here.
            AlarmHelperTemperatures.setTemperatureArrowsImages(THolder.thresholdIcon, data);

            THolder.alarmText.setText(AlarmHelperTemperatures.generateTemperatureAlarmMessage(mContext, data));

            // The helper decides from the whole list and the position, not from this entry alone,
            // and returns a View visibility constant.
            THolder.buttonWrapper.setVisibility(AlarmHelper.setButtonVisibility(alarmList, position));

            // setButtonListener wraps the lambda using the list and position; whatever it returns
            // replaces any listener left from an earlier bind.
            THolder.button.setOnClickListener(
                    AlarmHelper.setButtonListener(alarmList, position, v -> {
                        OnTemperatureLinkClicked();
                    })
            );
        } else if (holder instanceof TemperatureSetpointDetailViewHolder) {
            TemperatureSetpointDetailViewHolder TSHolder = (TemperatureSetpointDetailViewHolder) holder;

            // Routed here only when getActualSecondTemperature is non-null, so that value is shown
            // as the set point below.
            TccTemperatureAlarmData data = (TccTemperatureAlarmData) alarmList.get(position);

            // If a NullPointerException is thrown, the remaining setters are skipped. The catch
            // block then clears the row, so a recycled holder does not keep the previous entry.
            try {
                TSHolder.alarmText.setText(AlarmHelperTemperatures.generateTemperatureAlarmMessage(mContext, data));

                TSHolder.actualTemp.setText(AlarmHelperTemperatures.formatTemperature(data.getActualFirstTemperature()));
                // The label text is generated from the entry, so it can differ between set point
                // alarms.
                TSHolder.setPoint_label.setText(AlarmHelperTemperatures.generateSetpointMessage(mContext, data));
                TSHolder.setPoint.setText(AlarmHelperTemperatures.formatTemperature(data.getActualSecondTemperature()));

                // In this case, we got a setpoint-alarm. The ThresholdValue is populated by the setpoint deviation, so display that
                TSHolder.maxDeviation.setText(AlarmHelperTemperatures.formatSetpointDeviation(data.getThresholdTemperature()));
                TSHolder.date.setText(AlarmHelper.formatTime(data.getTimestamp()));

                AlarmHelperTemperatures.setTemperatureArrowsImages(TSHolder.thresholdIcon, data);

                TSHolder.buttonWrapper.setVisibility(AlarmHelper.setButtonVisibility(alarmList, position));

                TSHolder.button.setOnClickListener(
                        AlarmHelper.setButtonListener(alarmList, position, v -> {
                            OnTemperatureLinkClicked();
                        })
                );
            } catch (NullPointerException e) {
                // Show a log and clear what the recycled holder showed for its previous entry
                Log.e("AlarmDetailAdapter", e.getMessage());
                // Every view the try block sets is reset, so a failed bind never shows text from
                // the entry this holder displayed before.
                TSHolder.alarmText.setText("");
                TSHolder.actualTemp.setText("");
                TSHolder.setPoint_label.setText("");
                TSHolder.setPoint.setText("");
                TSHolder.maxDeviation.setText("");
                TSHolder.date.setText("");
                // A null drawable removes the arrow image.
                TSHolder.thresholdIcon.setImageDrawable(null);
                // Removing the listener keeps a tap from running the callback built for the
                // previous entry.
                TSHolder.button.setOnClickListener(null);
                // GONE also removes the button's space from the row layout.
                TSHolder.buttonWrapper.setVisibility(View.GONE);
            }
        } else if (holder instanceof TpmsDetailViewHolder) {
            AlarmDetailAdapter.TpmsDetailViewHolder tHolder = (AlarmDetailAdapter.TpmsDetailViewHolder) holder;

            // A TPMS holder is only created for TccTpmsAlarmData entries, so the cast matches
            // getItemViewType.
            TccTpmsAlarmData data = (TccTpmsAlarmData) alarmList.get(position);

            try {

                // The tire name comes from the tire id plus the twin-tire flag, so one id can give
                // different names on single and twin axles.
                tHolder.tirePos.setText(AlarmHelperTpms.generateTireName(mContext, data.getTireId(),
                        data.hasTwinTires()));

                tHolder.alarmText.setText(AlarmHelperTpms.generateAlarmTypeTextList(mContext, data));

                // The pressure goes to setText as is, with no unit appended, unlike the
                // temperature below.
                tHolder.tirePressure.setText(data.getTirePressure());
                // A temperature of 23 shows as "23 °C".
                tHolder.tireTemperature.setText(data.getTireTemperature() + " " + "°C");
                tHolder.date.setText(AlarmHelper.transformTimestamp(data.getTimestamp()));

                // The helper gets both the wrapper layout and the value view, so what the row
                // shows for the target value stays inside AlarmHelperTpms; the threshold call
                // below works the same way.
                AlarmHelperTpms.setTPMSTargetValues( tHolder.wrapper_target, tHolder.value_target, data);

                AlarmHelperTpms.setTPMSThresholdValues(tHolder.wrapper_threshold, tHolder.threshold_target, data);

                // One priority type is picked from the main type and the other types, and that
                // same value drives both the issue icon and the tire image so they always agree.
                TccTpmsAlarmData.tpmsAlarmType priority_alarm_type = AlarmHelperTpms.getPriorityAlarmType(data.getTpmsAlarmType(), data.getOtherTpmsAlarmTypes());
                AlarmHelperTpms.setTPMSIssueIcon(mContext, tHolder.alarmIcon, priority_alarm_type);
                AlarmHelperTpms.setTireImageView(mContext, tHolder.tireView, priority_alarm_type);

                tHolder.buttonWrapper.setVisibility(AlarmHelper.setButtonVisibility(alarmList, position));
                tHolder.button.setOnClickListener(
                        AlarmHelper.setButtonListener(alarmList, position, v -> {
                            OnTpmsLinkClicked();
                        })
                );
            } catch (NullPointerException e) {
                // Show a log and clear what the recycled holder showed for its previous entry
                Log.e("AlarmDetailAdapter", e.getMessage());
                // Every text view, the icon, the listener and the button wrapper are reset, so a
                // failed bind does not leave the previous entry's values in a recycled row.
                tHolder.tirePos.setText("");
                tHolder.alarmText.setText("");
                tHolder.tirePressure.setText("");
                tHolder.tireTemperature.setText("");
                tHolder.date.setText("");
                tHolder.value_target.setText("");
                tHolder.threshold_target.setText("");
                tHolder.alarmIcon.setImageDrawable(null);
                tHolder.button.setOnClickListener(null);
                tHolder.buttonWrapper.setVisibility(View.GONE);
            }
        } else if (holder instanceof AlarmDetailAdapter.EbsDetailViewHolder) {
            AlarmDetailAdapter.EbsDetailViewHolder EHolder = (AlarmDetailAdapter.EbsDetailViewHolder) holder;

            // An EBS holder is only created for TccEbsAlarmData entries.
            TccEbsAlarmData data = (TccEbsAlarmData) alarmList.get(position);

            try {
                EHolder.alarmText.setText(AlarmHelperEbs.generateAlarmText(mContext, data));

                // The helper sets the label and the value together, as both depend on the entry.
                AlarmHelperEbs.setValue(mContext, EHolder.value_label, EHolder.value, data);
                // The helper gets the threshold wrapper as well as the text view, as with the TPMS
                // threshold.
                AlarmHelperEbs.setThresholdValue(EHolder.wrapper_threshold, EHolder.threshold, data);
                EHolder.date.setText(AlarmHelper.transformTimestamp(data.getTimestamp()));
                // Unlike the temperature and TPMS rows, the button wrapper's visibility isn't set
                // here, so it stays as the layout inflated it.
                EHolder.button.setOnClickListener(
                        AlarmHelper.setButtonListener(alarmList, position, v -> {
                            OnEbsLinkClicked();
                        })
                );

            } catch (NullPointerException e) {
                // Just show a log
                Log.e("AlarmDetailAdapter", e.getMessage());
            }

        } else if (holder instanceof AlarmDetailAdapter.CoolUnitDetailViewHolder) {
            AlarmDetailAdapter.CoolUnitDetailViewHolder CHolder = (AlarmDetailAdapter.CoolUnitDetailViewHolder) holder;

            TccCoolUnitAlarmData data = (TccCoolUnitAlarmData) alarmList.get(position);

            try {

                // The helper fills the issueslist layout from the entry's alarm codes, using the
                // context for texts.
                AlarmHelperCoolUnit.generateAlarmCodeList(mContext, CHolder.issueslist, data);

                CHolder.date.setText(AlarmHelper.transformTimestamp(data.getTimestamp()));

                CHolder.button.setOnClickListener(
                        AlarmHelper.setButtonListener(alarmList, position, v -> {
                            // Cool unit rows report the TEMPERATURE category, the same as the
                            // three temperature row kinds.
                            OnTemperatureLinkClicked();
                        })
                );

            } catch (NullPointerException e) {
                // Just show a log
                Log.e("AlarmDetailAdapter", e.getMessage());
            }
        } else if (holder instanceof TemperatureRangeViewHolder) {
            TemperatureRangeViewHolder TempRangeHolder = (TemperatureRangeViewHolder) holder;

            // Routed here when the second temperature is null and the first range value is set.
            // This branch has no try block, so a NullPointerException from the helpers propagates
            // to the caller.
            TccTemperatureAlarmData data = (TccTemperatureAlarmData) alarmList.get(position);

            TempRangeHolder.alarmDetailText.setText(AlarmHelperTemperatures.generateTemperatureAlarmMessage(mContext, data));
            TempRangeHolder.actualTemperature.setText(AlarmHelperTemperatures.formatTemperature(data.getActualFirstTemperature()));
            // The first and second range values are formatted the same way as the actual
            // temperature.
            TempRangeHolder.firstRange.setText(AlarmHelperTemperatures.formatTemperature(data.getFirstRangeValue()));
            TempRangeHolder.secondRange.setText(AlarmHelperTemperatures.formatTemperature(data.getSecondRangeValue()));
            TempRangeHolder.alarmName.setText(data.getAlarmName());
            // Hidden on every bind; in this layout alarm_data_error is the error text, while in
            // the TPMS, EBS and temperature layouts that same id holds the alarm text.
            TempRangeHolder.errorMsg.setVisibility(View.GONE);
            TempRangeHolder.buttonWrapper.setVisibility(AlarmHelper.setButtonVisibility(alarmList, position));

            TempRangeHolder.button.setOnClickListener(
                    AlarmHelper.setButtonListener(alarmList, position, v ->
                            OnTemperatureLinkClicked()));
        } else if (holder instanceof GenericAlarmDetailViewHolder) {
            // Reached for VIEW_TYPE_NA, meaning any entry that getItemViewType matched to no other
            // kind; the cast assumes such entries are TccGenericAlarmData.
            GenericAlarmDetailViewHolder GHolder = (GenericAlarmDetailViewHolder) holder;

            TccGenericAlarmData data = (TccGenericAlarmData) alarmList.get(position);

            GHolder.message.setText(data.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so RecyclerView then never asks for a view type or a bind.
        return (alarmList != null ? alarmList.size() : 0);
    }

    /**
     * The checks run in a fixed order: a temperature entry with both a second temperature and a
     * first range value becomes a set point row, because the second temperature is tested first.
     * An entry of any other data class falls through to VIEW_TYPE_NA.
     */
    @Override
    public int getItemViewType(int position) {

        if (alarmList != null) {

            if (alarmList.get(position) instanceof TccTemperatureAlarmData){
                if (((TccTemperatureAlarmData) alarmList.get(position)).getActualSecondTemperature()!=null){
                    // In this case, we got a setpoint-alarm. The ActualSecondTemperature is populated by the setpoint, so display that
                    return VIEW_TYPE_TEMPERATURE_SETPOINTS;
                }
                else if (((TccTemperatureAlarmData) alarmList.get(position)).getFirstRangeValue()!= null){
                    // Range row: no second temperature but a first range value, for example min
                    // and max limits shown side by side.
                    return VIEW_TYPE_TEMPERATURE_RANGE;
                }
                // A temperature entry with neither optional value gets the plain threshold row.
                return VIEW_TYPE_TEMPERATURE;
            }
            else if (alarmList.get(position) instanceof TccTpmsAlarmData) {
                return VIEW_TYPE_TPMS;
            }
            else if (alarmList.get(position) instanceof TccEbsAlarmData) {
                return VIEW_TYPE_EBS;
            }
            else if (alarmList.get(position) instanceof TccCoolUnitAlarmData) {
                return VIEW_TYPE_COOLUNIT;
            }
        }
        // Also returned when the list is null, which getItemCount keeps from happening during
        // normal binding.
        return VIEW_TYPE_NA;
    }

    /**
     * Called from the temperature, set point, range and cool unit row buttons through the wrapped
     * listeners; a null listener makes the tap do nothing.
     */
    public void OnTemperatureLinkClicked()
    {
        if (onLinkButtonClickedListener != null) {
            onLinkButtonClickedListener.onLinkButtonClicked(TccAlarm.tccAlarmType.TEMPERATURE);
        }
    }

    /**
     * Reports EBS for taps on the EBS row button.
     */
    public void OnEbsLinkClicked()
    {
        if (onLinkButtonClickedListener != null) {
            onLinkButtonClickedListener.onLinkButtonClicked(TccAlarm.tccAlarmType.EBS);
        }
    }

    /**
     * Reports TPMS for taps on the TPMS row button.
     */
    public void OnTpmsLinkClicked()
    {
        if (onLinkButtonClickedListener != null) {
            onLinkButtonClickedListener.onLinkButtonClicked(TccAlarm.tccAlarmType.TPMS);
        }
    }

    /**
     * Reports the BPW category, with the same null check as the other link methods.
     */
    public void OnBpwLinkClicked()
    {
        if (onLinkButtonClickedListener != null) {
            onLinkButtonClickedListener.onLinkButtonClicked(TccAlarm.tccAlarmType.BPW);
        }
    }


    /**
     * Common type the adapter is parameterized on; each subclass adds the view references one
     * layout needs.
     */
    class AlarmDetailViewHolder extends RecyclerView.ViewHolder {

        AlarmDetailViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds only the message view of item_alarm_tcc_text.
     */
    class GenericAlarmDetailViewHolder extends AlarmDetailViewHolder {

        final TextView message;

        GenericAlarmDetailViewHolder(View itemView) {
            super(itemView);

            this.message        = itemView.findViewById(R.id.alarm_msg);
        }
    }

    /**
     * All lookups run once per holder in the constructor, so binding only sets values. The ids
     * belong to item_alarm_temperature_tcc; a missing id leaves the field null.
     */
    class TemperatureDetailViewHolder extends AlarmDetailViewHolder {

        final LinearLayout buttonWrapper;
        final Button button;
        final TextView alarmText;
        final TextView threshold;
        final TextView actualTemp;
        final TextView date;
        final ImageView thresholdIcon;
        final ImageView actualTempIcon;

        TemperatureDetailViewHolder(View itemView) {
            super(itemView);

            this.threshold      = itemView.findViewById(R.id.value_treshold);
            this.actualTemp     = itemView.findViewById(R.id.actual_temp);
            this.date           = itemView.findViewById(R.id.timestamp);
            this.alarmText      = itemView.findViewById(R.id.alarm_data_error);
            this.buttonWrapper  = itemView.findViewById(R.id.button_wrapper);
            this.button         = itemView.findViewById(R.id.alarm_link);
            this.thresholdIcon  = itemView.findViewById(R.id.thresholdIcon);
            this.actualTempIcon = itemView.findViewById(R.id.actualTempIcon);
        }
    }

    /**
     * Views of item_alarm_temperature_setpoints_tcc. The alarm text goes into alarm_templabel
     * here, not into alarm_data_error as in the temperature row.
     */
    class TemperatureSetpointDetailViewHolder extends AlarmDetailViewHolder {

        final LinearLayout buttonWrapper;
        final Button button;
        final TextView alarmText;
        final TextView actualTemp;
        final TextView setPoint_label;
        final TextView setPoint;
        final TextView maxDeviation;
        final TextView date;
        final ImageView thresholdIcon;
        final ImageView actualTempIcon;

        TemperatureSetpointDetailViewHolder(View itemView) {
            super(itemView);

            this.alarmText      = itemView.findViewById(R.id.alarm_templabel);
            this.actualTemp     = itemView.findViewById(R.id.alarm_tempvalue);
            this.setPoint_label = itemView.findViewById(R.id.alarm_setpointlabel);
            this.setPoint       = itemView.findViewById(R.id.alarm_setpointvalue);
            this.maxDeviation   = itemView.findViewById(R.id.alarm_deviationvalue);
            this.date           = itemView.findViewById(R.id.timestamp);
            this.buttonWrapper  = itemView.findViewById(R.id.button_wrapper);
            this.button         = itemView.findViewById(R.id.alarm_link);
            this.thresholdIcon  = itemView.findViewById(R.id.thresholdIcon);
            this.actualTempIcon = itemView.findViewById(R.id.actualTempIcon);
        }
    }

    /**
     * Views of item_alarm_tpms_tcc. tireView is a plain View, and AlarmHelperTpms.setTireImageView
     * decides how to show the tire image on it.
     */
    class TpmsDetailViewHolder extends AlarmDetailViewHolder {

        final LinearLayout buttonWrapper;
        final Button button;
        final View tireView;
        final TextView threshold_target;
        final TextView value_target;

        final LinearLayout wrapper_target;
        final LinearLayout wrapper_threshold;

        final ImageView alarmIcon;
        final TextView tirePos;
        final TextView alarmText;
        final TextView tirePressure;
        final TextView tirePressure_label;
        final TextView tireTemperature;
        final TextView date;

        TpmsDetailViewHolder(View itemView) {
            super(itemView);

            this.tirePos            = itemView.findViewById(R.id.alarm_tire_pos);
            this.alarmText          = itemView.findViewById(R.id.alarm_data_error);
            this.value_target       = itemView.findViewById(R.id.value_target);
            this.threshold_target   = itemView.findViewById(R.id.treshold_target);
            this.wrapper_target     = itemView.findViewById(R.id.wrapper_target);
            this.wrapper_threshold  = itemView.findViewById(R.id.wrapper_threshold);
            this.alarmIcon          = itemView.findViewById(R.id.tire_issue);
            this.tireView           = itemView.findViewById(R.id.tire);
            this.tirePressure       = itemView.findViewById(R.id.pressure);
            this.tirePressure_label = itemView.findViewById(R.id.pressure_label);
            this.tireTemperature    = itemView.findViewById(R.id.temperature);
            this.date               = itemView.findViewById(R.id.timestamp);
            this.buttonWrapper      = itemView.findViewById(R.id.button_wrapper);
            this.button             = itemView.findViewById(R.id.alarm_link);
        }
    }



    /**
     * Views of item_alarm_ebs_tcc. The threshold view sits inside wrapper_threshold, and both are
     * passed to AlarmHelperEbs together.
     */
    class EbsDetailViewHolder extends AlarmDetailViewHolder {

        final LinearLayout buttonWrapper;
        final Button button;
        final TextView threshold;
        final TextView date;
        final TextView alarmText;
        final TextView value_label;
        final TextView value;

        final LinearLayout wrapper_threshold;

        EbsDetailViewHolder(View itemView) {
            super(itemView);

            this.alarmText          = itemView.findViewById(R.id.alarm_data_error);
            this.value              = itemView.findViewById(R.id.value);
            this.value_label        = itemView.findViewById(R.id.value_label);
            this.threshold          = itemView.findViewById(R.id.treshold);
            this.wrapper_threshold  = itemView.findViewById(R.id.wrapper_threshold);
            this.date               = itemView.findViewById(R.id.timestamp);
            this.buttonWrapper      = itemView.findViewById(R.id.button_wrapper);
            this.button             = itemView.findViewById(R.id.alarm_link);
        }
    }

    /**
     * Views of item_alarm_coolunit_tcc; issueslist is the container that AlarmHelperCoolUnit
     * fills.
     */
    class CoolUnitDetailViewHolder extends AlarmDetailViewHolder {

        final LinearLayout buttonWrapper;
        final Button button;
        final TextView date;
        final LinearLayout issueslist;

        CoolUnitDetailViewHolder(View itemView) {
            super(itemView);

            this.date           = itemView.findViewById(R.id.timestamp);
            this.issueslist     = itemView.findViewById(R.id.issueslist);
            this.buttonWrapper  = itemView.findViewById(R.id.button_wrapper);
            this.button         = itemView.findViewById(R.id.alarm_link);
        }
    }

    /**
     * Views of item_alarm_temperature, which is used for range alarms. Here the alarm text goes to
     * alarm_msg and the alarm name to alarm_temprange_label.
     */
    class TemperatureRangeViewHolder extends AlarmDetailViewHolder {

        final TextView alarmName;
        final TextView actualTemperature;
        final TextView firstRange;
        final TextView secondRange;
        final TextView alarmDetailText;
        final TextView errorMsg;
        final Button button;
        LinearLayout buttonWrapper;

        TemperatureRangeViewHolder(View itemView){
            super(itemView);

            this.alarmName      = itemView.findViewById(R.id.alarm_temprange_label);
            this.actualTemperature = itemView.findViewById(R.id.alarm_tempvalue);
            this.firstRange     = itemView.findViewById(R.id.alarm_temprange_min);
            this.secondRange    = itemView.findViewById(R.id.alarm_temprange_max);
            this.alarmDetailText= itemView.findViewById(R.id.alarm_msg);
            this.buttonWrapper  = itemView.findViewById(R.id.button_wrapper);
            this.errorMsg       = itemView.findViewById(R.id.alarm_data_error);
            this.button         = itemView.findViewById(R.id.alarm_link);
        }
    }

}
