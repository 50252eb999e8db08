/*
 * Turns tire pressure monitoring alarms into what the UI shows: tire names, alarm texts, status
 * colors, issue icons, and target or threshold values. reorganizeTpmsAlarmData merges list entries
 * for the same tire into one entry, recording the secondary alarm types in that entry's
 * other-types list. That list is what generateAlarmTypeTextList renders line by line and what
 * getPriorityAlarmType ranks. The ranking uses the static priority map, filled once in the static
 * initializer and only read afterwards.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TccAlarmData;
import eu.ralvara.common.model.TccTpmsAlarmData;
import eu.ralvara.common.model.TccTpmsAlarmData.tpmsAlarmType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static eu.ralvara.common.model.TccTpmsAlarmData.tpmsAlarmType.*;

public class AlarmHelperTpms {

    /**
     * Higher numbers mean more severe; types absent from the map, such as REMOVED, rank below
     * every mapped type in getPriorityAlarmType.
     */
    private static final Map<TccTpmsAlarmData.tpmsAlarmType, Integer> alarmTypePriorityMap = new HashMap<>();

    static
    {
        alarmTypePriorityMap.put(PRESSURE_VALUE_HIGH,20);
        alarmTypePriorityMap.put(PRESSURE_VALUE_LOW,20);
        alarmTypePriorityMap.put(EVENT_HIGH_PRESSURE_WARNING,20);
        alarmTypePriorityMap.put(EVENT_LOW_PRESSURE_WARNING,20);
        // The low-pressure alert ranks highest at 50, then leakage at 40, communication loss and
        // sensor defect at 30, pressure readings and warnings at 20, high temperature at 15,
        // battery at 10 and UNKOWN at 0.
        alarmTypePriorityMap.put(EVENT_LOW_PRESSURE_ALERT,50);
        alarmTypePriorityMap.put(EVENT_LEAKGE_DETECTION,40);
        alarmTypePriorityMap.put(EVENT_HIGH_TEMPERATURE_WARNING,15);
        alarmTypePriorityMap.put(EVENT_COMMUNICATION_LOST,30);
        alarmTypePriorityMap.put(EVENT_SENSOR_DEFECT,30);
        alarmTypePriorityMap.put(EVENT_BATTERY_ALERT,10);
        alarmTypePriorityMap.put(UNKOWN,0);
    }

    /**
     * A list of TccTpmsAlarmData might contain multiple entries for a single
     * tire. The first entry of each tire collects the alarm types of the other
     * entries for that tire, so all reasons are shown to the user; the other
     * entries are removed from the list.
     *
     * @param alarmList The list of alarms to check for tire duplications
     */
    public static void reorganizeTpmsAlarmData(List<TccAlarmData> alarmList)
    {
        // A list of fewer than two entries has nothing to merge and is left untouched. Every entry
        // must be a TccTpmsAlarmData, since each one is cast without a check.
        if(alarmList != null && alarmList.size() > 1)
        {
            for(TccAlarmData currentAlarm : alarmList)
            {
                TccTpmsAlarmData tpmsAlarmData = (TccTpmsAlarmData)currentAlarm;
                // Entries already absorbed by an earlier entry for the same tire carry REMOVED and
                // are skipped, so only the first entry of each tire collects the others.
                if(tpmsAlarmData.getTpmsAlarmType() != tpmsAlarmType.REMOVED)
                {
                    String currentTireId = tpmsAlarmData.getTireId();

                    // Both loops only mark entries and never change the list's structure, which
                    // avoids a ConcurrentModificationException from the for-each iterators.
                    for(TccAlarmData otherAlarm : alarmList)
                    {
                        if(otherAlarm != currentAlarm)
                        {
                            TccTpmsAlarmData otherTpmsAlarmData = (TccTpmsAlarmData)otherAlarm;
                            // Take entries A (tire 11, EVENT_LOW_PRESSURE_ALERT), B (tire 11,
                            // PRESSURE_VALUE_LOW) and C (tire 21). A gains PRESSURE_VALUE_LOW in
                            // its other types, plus B's pressure thresholds and set pressure. B is
                            // marked REMOVED, and the list finally holds A and C.
                            if(currentTireId.equals(otherTpmsAlarmData.getTireId())) {
                                List<TccTpmsAlarmData.tpmsAlarmType> otherAlarmTypes = tpmsAlarmData.getOtherTpmsAlarmTypes();
                                if(otherAlarmTypes == null)
                                    otherAlarmTypes = new ArrayList<>();
                                tpmsAlarmType replaceType = otherTpmsAlarmData.getTpmsAlarmType();

                                otherAlarmTypes.add(replaceType);
                                // Pressure limits are copied only from pressure reading entries
                                // and overwrite the current entry's own values, so the merged
                                // entry shows the limits belonging to the absorbed reading.
                                if(replaceType == PRESSURE_VALUE_HIGH || replaceType == PRESSURE_VALUE_LOW)
                                {
                                    tpmsAlarmData.setThresholdPressureMax(otherTpmsAlarmData.getThresholdPressureMax());
                                    tpmsAlarmData.setThresholdPressureMin(otherTpmsAlarmData.getThresholdPressureMin());
                                    tpmsAlarmData.setSetPressure(otherTpmsAlarmData.getSetPressure());
                                }
                                // The list is written back because it may have been created just
                                // above, when the entry had none.
                                tpmsAlarmData.setOtherTpmsAlarmTypes(otherAlarmTypes);
                                otherTpmsAlarmData.setTpmsAlarmType(tpmsAlarmType.REMOVED);
                            }
                        }
                    }
                }
            }

            // Removing by index from the end keeps the indexes of entries not yet checked
            // unchanged.
            for(int i = alarmList.size() - 1;i >= 0;i--)
            {
                if(((TccTpmsAlarmData)alarmList.get(i)).getTpmsAlarmType() == tpmsAlarmType.REMOVED)
                {
                    alarmList.remove(i);
                }
            }
        }
    }

    public static String generateTireName(Context ctx, String tireId,boolean useTwinLabelForLeftRight) {
        if(ctx != null && tireId != null) {
            // tireId needs at least two characters: the first is the axle and the second the wheel
            // position. Axle 0 names the spare wheel with its position. Otherwise, positions 6 and
            // A are left and right outer, and 7 and 9 are left and right, with an inner suffix
            // only when useTwinLabelForLeftRight is set. Any other position leaves the name ending
            // at the dash. For example, 27 with the flag gives the axle title, 2, a dash, then
            // left (inner).
            String axle = tireId.substring(0, 1);
            String wheelpos = tireId.substring(1, 2);
            if(axle.equalsIgnoreCase("0")) {
                return ctx.getResources().getString(R.string.alarm_tcctpms_sparewheel) + " " + wheelpos;
            } else {
                StringBuilder tireName = new StringBuilder();
                tireName.append(ctx.getResources().getString(R.string.tpms_axle_title)).append(axle).append(" - ");

                if(wheelpos.equalsIgnoreCase("6")) {
                    tireName.append(ctx.getResources().getString(R.string.alarm_tcctpms_left)).append(" (").append(ctx.getResources().getString(R.string.alarm_tcctpms_outer)).append(")");
                } else if(wheelpos.equalsIgnoreCase("7")) {
                    tireName.append(ctx.getResources().getString(R.string.alarm_tcctpms_left)).append(useTwinLabelForLeftRight?(" (" + ctx.getResources().getString(R.string.alarm_tcctpms_inner) + ")"):"");
                } else if(wheelpos.equalsIgnoreCase("9")) {
                    tireName.append(ctx.getResources().getString(R.string.alarm_tcctpms_right)).append(useTwinLabelForLeftRight?(" (" + ctx.getResources().getString(R.string.alarm_tcctpms_inner) + ")"):"");
                } else if(wheelpos.equalsIgnoreCase("A")) {
                    tireName.append(ctx.getResources().getString(R.string.alarm_tcctpms_right)).append(" (").append(ctx.getResources().getString(R.string.alarm_tcctpms_outer)).append(")");
                }

                return tireName.toString();
            }

        } else {
            return "";
        }
    }

    public static String generateAlarmTypeTextList(Context ctx, TccTpmsAlarmData data) {

        if(ctx == null || data == null)
            return "";

        // The primary type comes first, then each other type on its own line in list order.
        // Communication lost and sensor defect share one text, so the same line can appear twice.
        String alarmTypeText = generateAlarmTypeText(ctx,data.getTpmsAlarmType());
        List<TccTpmsAlarmData.tpmsAlarmType> otherAlarms = data.getOtherTpmsAlarmTypes();

        if(otherAlarms != null) {
            for(TccTpmsAlarmData.tpmsAlarmType alarm : otherAlarms) {
                alarmTypeText += "\n" + generateAlarmTypeText(ctx, alarm);
            }
        }
        return alarmTypeText;
    }

    public static String generateAlarmTypeText(Context ctx, tpmsAlarmType alarmType) {
        if(ctx == null || alarmType == null)
            return ctx.getResources().getString(R.string.alarm_tcctpms);

        // UNKOWN, REMOVED and any other unlisted type fall through to the generic TPMS alarm text.
        if(alarmType == PRESSURE_VALUE_HIGH) {
            return ctx.getResources().getString(R.string.alarm_tcctpms_pressure_high);
        } else if(alarmType == PRESSURE_VALUE_LOW) {
            return ctx.getResources().getString(R.string.alarm_tcctpms_pressure_low);
        } else if(alarmType == EVENT_HIGH_PRESSURE_WARNING) {
            return ctx.getResources().getString(R.string.tpms_detail_pressure_high_warn);
        } else if(alarmType == EVENT_LOW_PRESSURE_WARNING) {
            return ctx.getResources().getString(R.string.tpms_detail_pressure_low_warn);
        } else if(alarmType == EVENT_LOW_PRESSURE_ALERT) {
            return ctx.getResources().getString(R.string.tpms_detail_pressure_low_alert);
        } else if(alarmType == EVENT_LEAKGE_DETECTION) {
            return ctx.getResources().getString(R.string.tpms_detail_leakage);
        } else if(alarmType == EVENT_HIGH_TEMPERATURE_WARNING) {
            return ctx.getResources().getString(R.string.tpms_detail_temp_high_warn);
        } else if(alarmType == EVENT_COMMUNICATION_LOST) {
            return ctx.getResources().getString(R.string.tpms_detail_sensor_error);
        } else if(alarmType == EVENT_SENSOR_DEFECT) {
            return ctx.getResources().getString(R.string.tpms_detail_sensor_error);
        } else if(alarmType == EVENT_BATTERY_ALERT) {
            return ctx.getResources().getString(R.string.tpms_detail_battery_low);
        } else {
            return ctx.getResources().getString(R.string.alarm_tcctpms);
        }
    }

    public static void setTireImageView(Context ctx, View imgIcon, tpmsAlarmType type)
    {
        Drawable tireIcon = ctx.getResources().getDrawable(R.drawable.ic_tpms_tire);
        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same tire resource; SRC_IN keeps the icon's shape and fills it with the status
        // color.
        tireIcon.mutate().setColorFilter(getStatusColor(ctx, type), PorterDuff.Mode.SRC_IN);
        imgIcon.setBackgroundDrawable(tireIcon);
    }

    public static int getStatusColor(Context ctx,tpmsAlarmType type)
    {
        // Returns 0 when either argument is null. Otherwise, pressure, temperature and sensor
        // warnings map to the warning color, and the low-pressure alert and leakage to critical.
        // Battery alert maps to the normal color, and every other type, including UNKOWN and
        // REMOVED, to the no-data color.
        if(ctx != null && type != null)
        {
            switch (type)
            {
                case PRESSURE_VALUE_HIGH:
                    return ctx.getResources().getColor(R.color.tire_warning);
                case PRESSURE_VALUE_LOW:
                    return ctx.getResources().getColor(R.color.tire_warning);
                case EVENT_HIGH_PRESSURE_WARNING:
                    return ctx.getResources().getColor(R.color.tire_warning);
                case EVENT_LOW_PRESSURE_WARNING:
                    return ctx.getResources().getColor(R.color.tire_warning);
                case EVENT_LOW_PRESSURE_ALERT:
                    return ctx.getResources().getColor(R.color.tire_critical);
                case EVENT_LEAKGE_DETECTION:
                    return ctx.getResources().getColor(R.color.tire_critical);
                case EVENT_HIGH_TEMPERATURE_WARNING:
                    return ctx.getResources().getColor(R.color.tire_warning);
                case EVENT_COMMUNICATION_LOST:
                    return ctx.getResources().getColor(R.color.tire_warning);
                case EVENT_SENSOR_DEFECT:
                    return ctx.getResources().getColor(R.color.tire_warning);
                case EVENT_BATTERY_ALERT:
                    return ctx.getResources().getColor(R.color.tire_normal);
                default:
                    return ctx.getResources().getColor(R.color.tire_nodata);
            }

        }
        else {
            return 0;
        }
    }

    public static void setTPMSIssueIcon(Context ctx , ImageView imgIcon , tpmsAlarmType issueType)
    {
        if(imgIcon != null) {
            Drawable issueIcon = null;
            if (ctx != null && issueType != null) {
                switch (issueType) {
                    case PRESSURE_VALUE_HIGH:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_bbv_service);
                        break;
                    case PRESSURE_VALUE_LOW:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_bbv_service);
                        break;
                    case EVENT_HIGH_PRESSURE_WARNING:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_bbv_service);
                        break;
                    case EVENT_LOW_PRESSURE_WARNING:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_bbv_service);
                        break;
                    case EVENT_LOW_PRESSURE_ALERT:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_alert_round);
                        break;
                    case EVENT_LEAKGE_DETECTION:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_alert_round);
                        break;
                    case EVENT_HIGH_TEMPERATURE_WARNING:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_temperature_orange);
                        break;
                    case EVENT_COMMUNICATION_LOST:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_bbv_sensor_err);
                        break;
                    case EVENT_SENSOR_DEFECT:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_bbv_sensor_err);
                        break;
                    case EVENT_BATTERY_ALERT:
                        issueIcon = ctx.getResources().getDrawable(R.drawable.ic_tire_warn_batt);
                        break;
                }
            }

            // Null input and types without an icon, such as UNKOWN or REMOVED, set the view to
            // INVISIBLE, which keeps its layout space.
            if(issueIcon != null) {
                imgIcon.setImageDrawable(issueIcon);
                imgIcon.setVisibility(View.VISIBLE);
            }
            else {
                imgIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static final tpmsAlarmType getPriorityAlarmType(tpmsAlarmType currentAlarmType,List<TccTpmsAlarmData.tpmsAlarmType> otherAlarmTypes)
    {
        // A current type absent from the map starts at -1, so any mapped other type, even UNKOWN
        // at 0, replaces it.
        Integer maxPriority =  alarmTypePriorityMap.get(currentAlarmType);
        if(maxPriority == null)
            maxPriority = -1;
        tpmsAlarmType priorityType = currentAlarmType;

        if(otherAlarmTypes != null && otherAlarmTypes.size() > 0)
        {
            for(tpmsAlarmType type : otherAlarmTypes)
            {
                Integer priority =  alarmTypePriorityMap.get(type);
                // The comparison is strictly greater, so on equal priority the earlier type wins,
                // and others absent from the map are ignored. For example, current
                // PRESSURE_VALUE_LOW (20) with others EVENT_LEAKGE_DETECTION (40) and
                // EVENT_LOW_PRESSURE_ALERT (50) returns EVENT_LOW_PRESSURE_ALERT.
                if(priority != null && priority.intValue() > maxPriority.intValue())
                {
                    priorityType = type;
                    maxPriority = priority;
                }
            }
        }

        return priorityType;
    }

    public static void setTPMSTargetValues(View targetParent,TextView labelNodeTargetValue , TccTpmsAlarmData data) {
        // Null arguments leave both views untouched.
        if (labelNodeTargetValue != null && targetParent != null && data != null) {
            // the set pressure is only shown for the alarm types with these ordinals
            switch (data.getTpmsAlarmType().ordinal()) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 11:
                    targetParent.setVisibility(View.VISIBLE);
                    labelNodeTargetValue.setText(data.getSetPressure());
                    break;
                default:
                    targetParent.setVisibility(View.GONE);
                    break;
            }
        }
    }

    public static void setTPMSThresholdValues(View thresholdParent,TextView labelNodeThresholdValue , TccTpmsAlarmData data) {
        if (labelNodeThresholdValue != null && thresholdParent != null && data != null) {
            // Only the primary alarm type decides, not the merged other types. High pressure shows
            // the maximum pressure threshold, low pressure the minimum, and high temperature the
            // maximum temperature threshold; anything else hides the row.
            switch (data.getTpmsAlarmType()) {
                case PRESSURE_VALUE_HIGH:
                    thresholdParent.setVisibility(View.VISIBLE);
                    labelNodeThresholdValue.setText(data.getThresholdPressureMax());
                    break;
                case PRESSURE_VALUE_LOW:
                    thresholdParent.setVisibility(View.VISIBLE);
                    labelNodeThresholdValue.setText(data.getThresholdPressureMin());
                    break;
                case EVENT_HIGH_TEMPERATURE_WARNING:
                    thresholdParent.setVisibility(View.VISIBLE);
                    labelNodeThresholdValue.setText(data.getThresholdTemperatureMax());
                    break;
                default:
                    thresholdParent.setVisibility(View.GONE);
                    break;
            }
        }
    }



}
