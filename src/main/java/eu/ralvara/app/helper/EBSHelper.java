/*
 * Maps gateway diagnostic enums to localized display strings read from the app resources:
 * lift-axle state, brake lining sensor state, EBPMS performance rating and trend, and the source
 * of a configured parameter. Each method switches on the enum and returns one resource string,
 * with its own fallback for null or unmatched values. The null handling differs between methods.
 * The two diagnostics methods check the context. The EBPMS methods only check the value, so they
 * need a non-null context whenever the value is non-null.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.common.model.gwproconfig.EbpmsLightParam;
import eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics;
import eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus;

public class EBSHelper {
    /**
     * A null context returns the literal "ERROR". A null state returns the not-available text, the
     * same as any value without its own case.
     */
    public static String getStateTranslation(final Context ctx, final EBSDiagnostics.lift_axle_states state)
    {
        if (ctx != null) {

            if (state != null) {
                switch (state) {
                    case LIFT_AXLE_LOWERED:
                        return ctx.getResources().getString(R.string.service_app_ebpms_liftaxle_lowered);

                    case LIFT_AXLE_RAISED:
                        return ctx.getResources().getString(R.string.service_app_ebpms_liftaxle_raised);

                    // The error state reuses the generic error label instead of a lift-axle
                    // specific one.
                    case LIFT_AXLE_ERROR:
                        return ctx.getResources().getString(R.string.error);

                    default:
                        return ctx.getResources().getString(R.string.gw_pro_diag_notavailable);
                }
            }

            return ctx.getResources().getString(R.string.gw_pro_diag_notavailable);
        }

        // Without a context no resources can be read, so a fixed, non-localized fallback is
        // returned.
        return "ERROR";
    }

    /**
     * Follows the same pattern as getStateTranslation for the brake lining sensor: sufficient, not
     * sufficient and error have their own labels, everything else gets not-available, and a null
     * context gives "ERROR".
     */
    public static String getBrakeLiningTranslation(final Context ctx, final EBSDiagnostics.sw_sensor_states state)
    {
        if (ctx != null) {

            if (state != null) {
                switch (state) {
                    case BRAKE_LINING_SUFFICIENT:
                        return ctx.getResources().getString(R.string.service_app_ebpms_lining_ok);

                    case BRAKE_LINING_NOT_SUFFICIENT:
                        return ctx.getResources().getString(R.string.service_app_ebpms_lining_nok);

                    case BRAKE_LINING_ERROR:
                        return ctx.getResources().getString(R.string.error);

                    default:
                        return ctx.getResources().getString(R.string.gw_pro_diag_notavailable);
                }
            }

            return ctx.getResources().getString(R.string.gw_pro_diag_notavailable);
        }

        return "ERROR";
    }

    /**
     * Builds "value suffix (source)". For example, value 12 with suffix "bar" and source EBS gives
     * "12 bar (<EBS label>)". Returns an empty string when param or ctx is null.
     */
    public static String getValueAndSourceTranslation(final Context ctx, final EbpmsLightParam param, final String optionalSuffix)
    {
        String valueSource = "";

        if (param != null && ctx != null) {
            // The source is translated before the value check, so it is still appended when the
            // value is null, giving " (label)" with a leading space.
            final String translatedSource = getSourceTranslation(ctx,param.getSource());

            if (param.getValue() != null) {
                valueSource = param.getValue().toString();

                // A null suffix drops both the space and the suffix. The value is shown through
                // its own toString, without further formatting.
                if (optionalSuffix != null)
                    valueSource += " " + optionalSuffix;
            }

            // A null or unmatched source translates to an empty string, which leaves out the
            // parenthesised part entirely.
            if (!StringUtils.isEmpty(translatedSource))
                valueSource += " (" + translatedSource + ")";
        }

        return valueSource;
    }

    /**
     * Returns an empty string for a null source or an unmatched value, so callers can test for
     * emptiness.
     */
    public static String getSourceTranslation(final Context ctx, final EbpmsLightParam.ebpmsParamSource source)
    {
        String transSource = "";

        if (source != null) {
            switch (source) {
                case CONFIGURED:
                    transSource = ctx.getResources().getString(R.string.gw_pro_ebpms_light_configured);
                    break;

                case EBS:
                    transSource = ctx.getResources().getString(R.string.ebs);
                    break;

                case DETECTED:
                    transSource = ctx.getResources().getString(R.string.gw_pro_ebpms_light_detected);
                    break;

                case DEFAULT:
                    transSource = ctx.getResources().getString(R.string.gw_pro_ebpms_default_source);
                    break;

                default:
                    break;
            }
        }

        return transSource;
    }

    /**
     * Returns an empty string for a null rating and the generic unknown label for any value
     * without its own case.
     */
    public static String getPerformanceTranslation(final Context ctx, final EbpmsLightStatus.ebpmsPerformance performance)
    {
        if (performance != null) {
            switch (performance) {

                case NOT_RATED:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_not_rated);

                case OK:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_ok);

                case BAD:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_bad);

                case AGGRESSIVE:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_aggressive);

                default:
                    return ctx.getResources().getString(R.string.unknown);
            }
        }

        return "";
    }

    /**
     * Uses the same null and fallback rules as getPerformanceTranslation. The cases run from
     * falling through strongly rising, plus not rated.
     */
    public static String getTrendTranslation(final Context ctx, final EbpmsLightStatus.ebpmsPerformanceTrend trend)
    {
        if (trend != null) {
            switch (trend) {

                case FALLING:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_falling);

                case CRASHING:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_crashing);

                case CONSISTENT:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_consistent);

                case RISING:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_rising);

                case STRONGLY_RISING:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_strongly_rising);

                // Shares its label with the NOT_RATED performance rating.
                case NOT_RATED:
                    return ctx.getResources().getString(R.string.gw_pro_ebpms_light_not_rated);

                default:
                    return ctx.getResources().getString(R.string.unknown);
            }
        }

        return "";
    }
}
