/*
 * Turns an EBS alarm record into display text: a one-line summary, a label/value pair for the
 * reported signal, and an optional threshold line. All three public methods branch on the record's
 * signal name and pick localized strings, units and colours from resources. They share no state
 * and can be called in any order. Several signals reuse the same string resource in the summary
 * and in the label, so editing that resource changes both places.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TccEbsAlarmData;

public class AlarmHelperEbs {

    /**
     * Returns a one-line summary. The three value-based signals append a violation suffix; for
     * example, EBS_BRAKEPADWEAR_MINVALUE with "LESS_THAN" becomes the brake-wear text, a space,
     * then the below-limit text.
     */
    public static String generateAlarmText(Context context, TccEbsAlarmData alarmData) {
        if (context == null || alarmData == null) {
            return context.getResources().getString(R.string.alarm_tccebs);
        }
        TccEbsAlarmData.ebsSignalNames signalName = alarmData.getSignalName();

        if (signalName == TccEbsAlarmData.ebsSignalNames.WEIGHT_ABOVE_LIMIT) {
            return context.getResources().getString(R.string.alarm_ttcebs_weightabovelimit);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_RED_LAMP) {
            return context.getResources().getString(R.string.alarm_ttcebs_red);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_ABS_ACTIVE) {
            return context.getResources().getString(R.string.alarm_ttcebs_abs);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_DYNDRVCTRL) {
            return context.getResources().getString(R.string.alarm_ttcebs_dyndrvctrl);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_AMBER_LAMP) {
            return context.getResources().getString(R.string.alarm_ttcebs_amber);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_BRAKE_CONDITION) {
            return context.getResources().getString(R.string.alarm_ttcebs_brakecond);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.BRAKE_LIGHT_POWER) {
            return context.getResources().getString(R.string.alarm_ttcebs_brakelightpower);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.BEM_EMERGENCY_BRAKE_VALUE){
            return context.getResources().getString(R.string.alarm_ttcebs_emergencybrake) + generateViolationTypeText(context, alarmData.getViolationType());
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_BRAKEPADWEAR_MINVALUE) {
            return context.getResources().getString(R.string.alarm_ttcebs_brakewear) + generateViolationTypeText(context, alarmData.getViolationType());
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_AGGREGATE_WEIGHT_VALUE) {
            return context.getResources().getString(R.string.alarm_ttcebs_aggweight) + generateViolationTypeText(context, alarmData.getViolationType());
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.DTC_ACTIVE_ERROR) {
            return context.getResources().getString(R.string.alarm_ttcebs_activedtc);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.DTC_ACTIVE_CRITICAL) {
            return context.getResources().getString(R.string.alarm_ttcebs_activedtc);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.DTC_EVENT_ERROR) {
            return context.getResources().getString(R.string.alarm_ttcebs_eventdtc);
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.DTC_EVENT_CRITICAL) {
            return context.getResources().getString(R.string.alarm_ttcebs_eventdtc);
        }


        // Any signal not matched above, including a null signal name, gets the generic EBS alarm
        // text.
        return context.getResources().getString(R.string.alarm_tccebs);
    }

    /**
     * Maps the comparison name to a suffix that starts with a space. Null or unknown values yield
     * an empty string, so the summary stays just the signal text.
     */
    private static String generateViolationTypeText(Context context, String violationType) {
        if (context == null || violationType == null) {
            return "";
        }

        if ("GREATER_THAN".equals(violationType)) {
            return " " + context.getResources().getString(R.string.alarm_ttcebs_abovelimit);
        } else if ("LESS_THAN".equals(violationType)) {
            return " " + context.getResources().getString(R.string.alarm_ttcebs_belowlimit);
        } else if ("EQUALS".equals(violationType)) {
            return " " + context.getResources().getString(R.string.alarm_ttcebs_atlimit);
        }
        return "";
    }

    /**
     * Fills a label of the form "<signal>:" and a coloured value. Does nothing if any argument is
     * null, and leaves both views untouched for a signal name not listed below.
     */
    public static void setValue(Context context, TextView labelTextView, TextView valueTextView, TccEbsAlarmData alarmData) {
        if (context == null || labelTextView == null || valueTextView == null || alarmData == null) {
            return;
        }

        TccEbsAlarmData.ebsSignalNames signalName = alarmData.getSignalName();
        if (signalName == TccEbsAlarmData.ebsSignalNames.WEIGHT_ABOVE_LIMIT) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_weight) + ":");
            // On/off signals treat only the exact lowercase string "on" as active. Any other
            // value, null included, shows the inactive text, which for weight is the OK text
            // rather than off.
            valueTextView.setText("on".equals(alarmData.getSignalValue()) ? context.getResources().getString(R.string.alarm_ttcebs_weightabovelimit)
                    : context.getResources().getString(R.string.alarm_ttcebs_ok));
            // Colour follows the same test: warning colour when active, default text colour
            // otherwise. The red and amber lamps use their own lamp colours instead of the warning
            // colour.
            valueTextView.setTextColor(context.getResources().getColor("on".equals(alarmData.getSignalValue())? R.color.ebs_warning : R.color.text_default));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_RED_LAMP) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_red) + ":");
            valueTextView.setText("on".equals(alarmData.getSignalValue()) ? context.getResources().getString(R.string.alarm_ttcebs_on)
                    : context.getResources().getString(R.string.alarm_ttcebs_off));
            valueTextView.setTextColor(context.getResources().getColor("on".equals(alarmData.getSignalValue())? R.color.ebs_light_red : R.color.text_default));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_ABS_ACTIVE) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_abs) + ":");
            valueTextView.setText("on".equals(alarmData.getSignalValue()) ? context.getResources().getString(R.string.alarm_ttcebs_on)
                    : context.getResources().getString(R.string.alarm_ttcebs_off));
            valueTextView.setTextColor(context.getResources().getColor("on".equals(alarmData.getSignalValue())? R.color.ebs_warning : R.color.text_default));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_DYNDRVCTRL) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_dyndrvctrl) + ":");
            valueTextView.setText("on".equals(alarmData.getSignalValue()) ? context.getResources().getString(R.string.alarm_ttcebs_on)
                    : context.getResources().getString(R.string.alarm_ttcebs_off));
            valueTextView.setTextColor(context.getResources().getColor("on".equals(alarmData.getSignalValue())? R.color.ebs_warning : R.color.text_default));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_AMBER_LAMP) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_amber) + ":");
            valueTextView.setText("on".equals(alarmData.getSignalValue()) ? context.getResources().getString(R.string.alarm_ttcebs_on)
                    : context.getResources().getString(R.string.alarm_ttcebs_off));
            valueTextView.setTextColor(context.getResources().getColor("on".equals(alarmData.getSignalValue())? R.color.ebs_light_amber : R.color.text_default));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_BRAKE_CONDITION) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_brakecond) + ":");
            valueTextView.setText("on".equals(alarmData.getSignalValue()) ? context.getResources().getString(R.string.alarm_ttcebs_on)
                    : context.getResources().getString(R.string.alarm_ttcebs_off));
            valueTextView.setTextColor(context.getResources().getColor("on".equals(alarmData.getSignalValue())? R.color.ebs_warning : R.color.text_default));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.BRAKE_LIGHT_POWER) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_brakelightpower) + ":");
            valueTextView.setText("on".equals(alarmData.getSignalValue()) ? context.getResources().getString(R.string.alarm_ttcebs_on)
                    : context.getResources().getString(R.string.alarm_ttcebs_off));
            // Unlike the other on/off signals, brake light power keeps the default colour in both
            // states.
            valueTextView.setTextColor(context.getResources().getColor(R.color.text_default));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.BEM_EMERGENCY_BRAKE_VALUE){
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_emergencybrake) + ":");
            // Value signals show the reported value as given, in warning colour. Brake wear adds "
            // %" and aggregate weight adds " kg"; for example, "4500" becomes "4500 kg".
            valueTextView.setText(alarmData.getSignalValue());
            valueTextView.setTextColor(context.getResources().getColor(R.color.ebs_warning));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_BRAKEPADWEAR_MINVALUE) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_brakewear) + ":");
            valueTextView.setText(alarmData.getSignalValue() + " %");
            valueTextView.setTextColor(context.getResources().getColor(R.color.ebs_warning));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_AGGREGATE_WEIGHT_VALUE) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_aggweight) + ":");
            valueTextView.setText(alarmData.getSignalValue() + " kg");
            valueTextView.setTextColor(context.getResources().getColor(R.color.ebs_warning));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.DTC_ACTIVE_ERROR) {
            // DTC entries ignore the signal value and show the on text in warning colour. The
            // label tells error from critical but not active from event.
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_dtcerror) + ":");
            valueTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_on));
            valueTextView.setTextColor(context.getResources().getColor(R.color.ebs_warning));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.DTC_ACTIVE_CRITICAL) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_dtccritical) + ":");
            valueTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_on));
            valueTextView.setTextColor(context.getResources().getColor(R.color.ebs_warning));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.DTC_EVENT_ERROR) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_dtcerror) + ":");
            valueTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_on));
            valueTextView.setTextColor(context.getResources().getColor(R.color.ebs_warning));
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.DTC_EVENT_CRITICAL) {
            labelTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_dtccritical) + ":");
            valueTextView.setText(context.getResources().getString(R.string.alarm_ttcebs_on));
            valueTextView.setTextColor(context.getResources().getColor(R.color.ebs_warning));
        }
    }

    /**
     * Shows the threshold label and sets the threshold value only for the three value signals,
     * using the same units as setValue. For every other signal the label is hidden, but the value
     * view's text is not cleared.
     */
    public static void setThresholdValue(View labelTextView, TextView valueTextView, TccEbsAlarmData alarmData) {
        if (labelTextView == null || valueTextView == null || alarmData == null) {
            return;
        }

        TccEbsAlarmData.ebsSignalNames signalName = alarmData.getSignalName();
        if (signalName == TccEbsAlarmData.ebsSignalNames.BEM_EMERGENCY_BRAKE_VALUE) {
            labelTextView.setVisibility(View.VISIBLE);
            // The emergency brake threshold is shown without a unit, matching how its signal value
            // appears in setValue.
            valueTextView.setText(alarmData.getValueThreshold());
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_BRAKEPADWEAR_MINVALUE) {
            labelTextView.setVisibility(View.VISIBLE);
            valueTextView.setText(alarmData.getValueThreshold() + " %");
        } else if (signalName == TccEbsAlarmData.ebsSignalNames.EBS_AGGREGATE_WEIGHT_VALUE) {
            labelTextView.setVisibility(View.VISIBLE);
            valueTextView.setText(alarmData.getValueThreshold() + " kg");
        } else {
            labelTextView.setVisibility(View.GONE);
        }
    }
}
