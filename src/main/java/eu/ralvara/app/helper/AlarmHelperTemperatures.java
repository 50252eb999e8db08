/*
 * Builds display strings and arrow icons for a temperature alarm from a TccTemperatureAlarmData
 * record and Android string resources. The main message joins a numbered sensor label, the
 * temperature word and a direction word chosen from the violation type. Separate helpers format
 * temperatures and setpoint deviations as Celsius strings. All methods are static and keep no
 * state.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.widget.ImageView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TccTemperatureAlarmData;

public class AlarmHelperTemperatures {

    public static String generateTemperatureAlarmMessage(Context ctx, TccTemperatureAlarmData alarm) {
        if(alarm == null || ctx == null)
            return "";

        StringBuilder message = new StringBuilder();

        message.append(AlarmHelperTemperatures.beautifySensorName(ctx, alarm.getFirstSensorName()));
        message.append(" - ");
        message.append(ctx.getResources().getString(R.string.temperature));
        message.append(" ");

        // A violation type outside the listed cases adds no direction word, so the message then
        // ends with the temperature word and a trailing space.
        if(alarm.getViolationType() != null) {
            switch (alarm.getViolationType()) {
                case "GREATER_THAN":
                    message.append(ctx.getResources().getString(R.string.alarm_tcc_above));
                    break;
                case "LESS_THAN":
                    message.append(ctx.getResources().getString(R.string.alarm_tcc_below));
                    break;
                case "EQUALS":
                    message.append(ctx.getResources().getString(R.string.alarm_tcc_equal));
                    break;
                case "NOT_IN":
                    // NOT_IN has no fixed direction, so the first measured temperature is compared
                    // with the first range value: actual 4.0 against range 5.0 gives the below
                    // text, while any value at or above 5.0 gives the above text. Both strings
                    // must parse as doubles or parseDouble throws.
                    if (Double.parseDouble(alarm.getActualFirstTemperature()) < Double.parseDouble(alarm.getFirstRangeValue())) {
                        message.append(ctx.getResources().getString(R.string.alarm_tcc_below));
                    } else {
                        message.append(ctx.getResources().getString(R.string.alarm_tcc_above));
                    }
                    break;
                // This matches the literal text null, not a null reference, which is excluded
                // above; here the two measured temperatures are compared with each other.
                case "null":
                    if (Double.parseDouble(alarm.getActualFirstTemperature()) < Double.parseDouble(alarm.getActualSecondTemperature())) {
                        message.append(ctx.getResources().getString(R.string.alarm_tcc_below));
                    } else {
                        message.append(ctx.getResources().getString(R.string.alarm_tcc_above));
                    }
            }
        }

        return message.toString();
    }

    public static String generateSetpointMessage(Context ctx, TccTemperatureAlarmData alarm) {
        if(alarm == null || ctx == null)
            return "";
        // Only the digits 1 to 6 of the second sensor name are kept, so a name such as probe4
        // yields the setpoint label, a space, 4 and a colon.
        return ctx.getResources().getString(R.string.alarm_tcc_setpoint) + " " + alarm.getSecondSensorName().replaceAll("[^1-6]", "") + ":";
    }

    public static String beautifySensorName(Context ctx, String sensorName) {

        if(sensorName == null)
            return "";

        // Every non-digit is stripped before parsing, so T12 becomes 12; a name with no digits
        // leaves an empty string and parseInt throws NumberFormatException.
        int sensorNumber = Integer.parseInt(sensorName.replaceAll("[^0-9]",""));
        return ctx.getResources().getString(R.string.label_temperature,sensorNumber);
    }

    public static String formatTemperature(String temperature) {
        if(temperature == null)
            return "";

        // A value with an explicit sign is kept as is; other values get a plus sign, so 4.2
        // becomes +4.2 °C, except exactly 0.0, which gets a space in the sign position.
        if (temperature.startsWith("-") || temperature.startsWith("+"))
            return temperature + " °C";
        else if (!temperature.equals("0.0"))
            return "+" + temperature + " °C";
        else
            return " " + temperature + " °C";
    }

    public static String formatSetpointDeviation(String setpointDeviation) {

        if(setpointDeviation == null)
            return "";

        String setpoint = "";
        // Any leading sign is replaced by ±, so -1.5 and 1.5 both give ±1.5 °C.
        if (setpointDeviation.startsWith("-") || setpointDeviation.startsWith("+"))
            setpoint = "±" + setpointDeviation.substring(1) + " °C";
        else
            setpoint = "±" + setpointDeviation + " °C";
        return setpoint;
    }

    public static int getTemperatureArrowIcon(TccTemperatureAlarmData alarm) {
        if(alarm != null && alarm.getViolationType() != null) {
            switch (alarm.getViolationType()) {
                case "GREATER_THAN":
                    return R.drawable.ic_arrow_up;
                case "LESS_THAN":
                    return R.drawable.ic_arrow_down;
            }
        }

        // -1 means no arrow; EQUALS, NOT_IN and other types have none.
        return -1;
    }

    public static void setTemperatureArrowsImages(ImageView imageView, TccTemperatureAlarmData alarm) {
        // With no arrow, the view keeps whatever image it already had.
        if (alarm != null && imageView != null && AlarmHelperTemperatures.getTemperatureArrowIcon(alarm) != -1)
            imageView.setImageResource(AlarmHelperTemperatures.getTemperatureArrowIcon(alarm));
    }
}
