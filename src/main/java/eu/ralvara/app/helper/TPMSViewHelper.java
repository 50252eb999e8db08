/*
 * Renders one tire's TPMS state into three views: the pressure text with its unit label, the
 * tinted tire image, and an issue icon. Each setter reads the Tire on its own, so callers may
 * update the views in any order. The noIntegration flag blanks the pressure and the issue icon.
 * Dark mode or a sensor error forces the tire tint to the no-data color through getStatusColor,
 * which maps status 0, 1 and 2 to colors and anything else to no data.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Tire;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class TPMSViewHelper {

    /**
     * Set the text in the bubble of a tire.
     *
     * */
    public static void setTPMSPressureText(Context context, TextView textViewPressure, TextView viewUnitPressure, final Tire tire, boolean dark, boolean noIntegration) {
        // only render the pressure if no error occurred and if the pressure is set.
        boolean renderPressure = !noIntegration && !tire.hasSensorError() && tire.getPressure() != null && tire.getPressure() != Double.MAX_VALUE;

        // Formats with exactly one decimal digit and rounds halves up, so 2.36 becomes "2.4" and
        // 2.0 becomes "2.0".
        DecimalFormat df = new DecimalFormat("0.0");
        df.setRoundingMode(RoundingMode.HALF_UP);
        // When the pressure is not rendered, the placeholder "-:-" takes its place.
        textViewPressure.setText(renderPressure ? df.format(tire.getPressure()) : "-:-");
        // INVISIBLE rather than GONE keeps the unit label's space in the layout, so the bubble
        // does not shift when the pressure is missing.
        viewUnitPressure.setVisibility(renderPressure ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     *  Set the tire image and the color in relation to the tire status.
     *
     *
     */
    public static void setTPMSImageView(Context context, View tireView, final Tire tire, boolean dark, boolean noIntegration) {
        Drawable tireDrawable = context.getResources().getDrawable(R.drawable.ic_tpms_tire);
        // mutate() gives this drawable its own state, so the color filter below tints only this
        // tire and not other drawables loaded from the same resource.
        Drawable newTire = tireDrawable.mutate();
        // -1 selects the "no data" color
        newTire.setColorFilter(getStatusColor(context, tire.hasSensorError() || dark ? -1 : tire.getStatus()), PorterDuff.Mode.SRC_IN);
        // The tinted tire is set as the view's background, not as an image source.
        tireView.setBackgroundDrawable(newTire);
    }

    /**
     * Set the issue view with icon if needed for the tire.
     *
     */
    public static void setTPMSIssueView(Context context, ImageView tireIssue, final Tire tire, boolean dark, boolean noIntegration){
        // Checks run in priority order and only the first match sets the icon: sensor error,
        // leakage, low-pressure alert, pressure warnings, high-temperature warning, other
        // temperature states, then battery alert. A tire that is both leaking and low on battery
        // therefore shows only the alert icon.
        Drawable issueIcon = null;

        if (noIntegration) {
            issueIcon = null;
        } else if (tire.hasSensorError()) {
            issueIcon = context.getResources().getDrawable(R.drawable.ic_bbv_sensor_err);
        } else if (tire.hasLeakageDetected()) {
            issueIcon = context.getResources().getDrawable(R.drawable.ic_alert_round);
        } else if (tire.getStatePressure() == Tire.STATE_PRESSURE_ALERT_LOW) {
            issueIcon = context.getResources().getDrawable(R.drawable.ic_alert_round);
        } else if (tire.getStatePressure() == Tire.STATE_PRESSURE_WARN_HIGH || tire.getStatePressure() == Tire.STATE_PRESSURE_WARN_LOW) {
            issueIcon = context.getResources().getDrawable(R.drawable.ic_bbv_service);
        } else if (tire.getStateTemperature() == Tire.STATE_TEMP_WARN_HIGH) {
            issueIcon = context.getResources().getDrawable(R.drawable.ic_temperature_orange);
        } else if (tire.getStateTemperature() > Tire.STATE_TEMP_OK) {
            issueIcon = context.getResources().getDrawable(R.drawable.ic_temperature_grey);
        } else if (tire.hasBatteryAlert()) {
            issueIcon = context.getResources().getDrawable(R.drawable.ic_tire_warn_batt);
        }


        if (issueIcon != null) {
            tireIssue.setImageDrawable(issueIcon);
            tireIssue.setVisibility(View.VISIBLE);
        } else {
            // With no issue the view is hidden without clearing its old drawable, and INVISIBLE
            // keeps its layout space.
            tireIssue.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Get the color id for the tire status.
     *
     * */
    public static int getStatusColor(Context context, int statusId) {
        int color = 0;

        // Status 0, 1 and 2 select normal, warning and critical. Any other value, including the -1
        // passed for sensor errors or dark mode, falls to the no-data color.
        switch (statusId) {
            case 0: // Normal
                color = context.getResources().getColor(R.color.tire_normal);
                break;
            case 1: // Warning
                color = context.getResources().getColor(R.color.tire_warning);
                break;
            case 2: // Critical
                color = context.getResources().getColor(R.color.tire_critical);
                break;
            default:
                color = context.getResources().getColor(R.color.tire_nodata);
                break;
        }

        return color;
    }
}
