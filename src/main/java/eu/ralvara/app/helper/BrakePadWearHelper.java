/*
 * Maps a brake pad wear record onto image views. One view gets a wheel-end drawable chosen by
 * saddle state, tinted grey when the data is stale or unusable, with an image level from the
 * remaining thickness; the other gets a single issue overlay. Both view methods judge hub validity
 * from the hub timestamp, the initial-operation flag and bits 0x0E of the app state, the same test
 * isBrakeDetailEnabled uses without the 30 minute age limit. The boolean predicates decide the
 * overlay priority and can also be called on their own.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.BrakePadWear;

import java.util.Date;

public class BrakePadWearHelper {
    public static void setBrakeImageView(Context context, ImageView brakeVw, BrakePadWear brakePadWear, Date currDate) {
        boolean isBasicErr = false;
        int remainingPerc = 0;
        BrakePadWear.MobilityState mobilityState = brakePadWear.getStatusMovement();
        BrakePadWear.ClearanceState clearanceState = brakePadWear.getStatusLS();
        BrakePadWear.SensorState sensorState = brakePadWear.getStatus();
        Integer thicknessRemaining = brakePadWear.getThicknessRemaining();

        // basic error: hub data missing, older than 30 minutes, in initial operation or with app state error
        if (!((brakePadWear.getHubTimestamp() != null) && ((currDate.getTime() - brakePadWear.getHubTimestamp().getTime()) < 1800 * 1000) && (!brakePadWear.getHubInitialOp()) && ((brakePadWear.getHubAppState() & 0x0E) == 0)))
            isBasicErr = true;

        // hub data available, not in initial operation and without app state error
        boolean hasNewComServerInfo = !((brakePadWear.getHubTimestamp() == null) || (brakePadWear.getHubInitialOp()) || ((brakePadWear.getHubAppState() & 0x0E) != 0));

        // The error layer list is chosen when the clearance state is not ok, or when hub data is
        // valid and mobility is not ok; a mobility problem alone is ignored without valid hub
        // data.
        Drawable savedDrawable;
        if (((hasNewComServerInfo) && (mobilityState != BrakePadWear.MobilityState.ok)) || ((clearanceState != BrakePadWear.ClearanceState.ok))) {
            // serr
            savedDrawable = context.getResources().getDrawable(R.drawable.trailer_bbv_layerlist_serr);
        } else {
            // sok
            savedDrawable = context.getResources().getDrawable(R.drawable.trailer_bbv_layerlist_sok);
        }
        // mutate() gives this drawable its own state, so the grey SRC_IN tint does not spread to
        // other drawables loaded from the same resource. Grey marks stale or unusable hub data, a
        // sensor error or an unknown thickness.
        if ((isBasicErr) || (isSensorError(brakePadWear)) || (thicknessRemaining == null)) {
            savedDrawable.mutate().setColorFilter(context.getResources().getColor(R.color.brake_wheelend_grey), PorterDuff.Mode.SRC_IN);
        }
        brakeVw.setImageDrawable(savedDrawable);

        // remaining state
        if ((hasNewComServerInfo) && (thicknessRemaining != null) && !isSensorError(brakePadWear)) {
            // The level stays 0 without valid hub data, without a thickness, or with a sensor
            // error. A worn-out pad or thickness 0 gives 1; otherwise the thickness is divided by
            // 10 and rounded up, so 45 gives 5 and 3 gives 1, and any positive thickness gives at
            // least 1.
            if ((sensorState == BrakePadWear.SensorState.wornOut) || (thicknessRemaining == 0)) {
                remainingPerc = 1;
            } else {
                remainingPerc = (int) Math.ceil(thicknessRemaining / 10.0);
            }
        }
        brakeVw.setImageLevel(remainingPerc);
    }

    /**
     * Shows at most one overlay, and only with valid hub data, in this priority: sensor error,
     * blinking worn-out alert, remaining-thickness alert at 10 or less, then service request. With
     * no overlay the view is made INVISIBLE, which keeps its layout space.
     */
    public static void setBrakeIssueView(Context context, ImageView issueVw, BrakePadWear brakePadWear, Date currDate) {
        boolean isBasicErr = false;
        // basic error: hub data missing, older than 30 minutes, in initial operation or with app state error
        if (!((brakePadWear.getHubTimestamp() != null) && ((currDate.getTime() - brakePadWear.getHubTimestamp().getTime()) < 1800 * 1000) && (!brakePadWear.getHubInitialOp()) && ((brakePadWear.getHubAppState() & 0x0E) == 0)))
            isBasicErr = true;

        // hub data available, not in initial operation and without app state error
        boolean hasNewComServerInfo = !((brakePadWear.getHubTimestamp() == null) || (brakePadWear.getHubInitialOp()) || ((brakePadWear.getHubAppState() & 0x0E) != 0));

        Drawable overlay = null;
        if (hasNewComServerInfo) {
            if (isSensorError(brakePadWear)) {
                overlay = context.getResources().getDrawable(R.drawable.ic_bbv_sensor_err);
            } else if (brakePadWear.getStatus() == BrakePadWear.SensorState.wornOut) {
                overlay = context.getResources().getDrawable(R.drawable.ic_bbv_alert_blink);
                // The blink drawable is started only if it loads as an AnimationDrawable.
                if (overlay instanceof AnimationDrawable)
                    ((AnimationDrawable) overlay).start();
            } else {
                // allgemeine warnungen
                if (isBrakepadRemainingAlert(brakePadWear)) {
                    overlay = context.getResources().getDrawable(R.drawable.ic_alert_round);
                } else {
                    if (isServiceRequested(brakePadWear)) {
                        overlay = context.getResources().getDrawable(R.drawable.ic_bbv_service);
                    }
                }
            }
        }

        if (overlay != null) {
            issueVw.setImageDrawable(overlay);
            issueVw.setVisibility(View.VISIBLE);
        } else {
            issueVw.setVisibility(View.INVISIBLE);
        }
    }

    public static boolean isSensorNotConnected(BrakePadWear brakePadWear) {
        return (brakePadWear.getStatus() == BrakePadWear.SensorState.notConnected);
    }

    /**
     * Any state other than noError and wornOut counts as an error, notConnected included; wornOut
     * is treated as a wear state rather than an error.
     */
    public static boolean isSensorError(BrakePadWear brakePadWear) {
        BrakePadWear.SensorState sensorState = brakePadWear.getStatus();
        return (sensorState != BrakePadWear.SensorState.noError) && (sensorState != BrakePadWear.SensorState.wornOut);
    }

    public static boolean hasSaddleError(BrakePadWear brakePadWear) {
        return (brakePadWear.getStatusMovement() != BrakePadWear.MobilityState.ok) || (brakePadWear.getStatusLS() != BrakePadWear.ClearanceState.ok);
    }

    /**
     * Service is requested for a missing thickness, a thickness of 40 or less, a worn-out state or
     * a saddle error.
     */
    public static boolean isServiceRequested(BrakePadWear brakePadWear) {
        BrakePadWear.SensorState sensorState = brakePadWear.getStatus();
        Integer thicknessRemaining = brakePadWear.getThicknessRemaining();
        return (sensorState == BrakePadWear.SensorState.wornOut) || BrakePadWearHelper.hasSaddleError(brakePadWear) ||
                (thicknessRemaining == null) || (thicknessRemaining <= 40);
    }

    /**
     * A null thickness gives false here, unlike in isServiceRequested.
     */
    public static boolean isBrakepadRemainingAlert(BrakePadWear brakePadWear) { return ((brakePadWear.getThicknessRemaining() != null) && (brakePadWear.getThicknessRemaining() <= 10)); }


    public static boolean hasProblems(BrakePadWear brakePadWear) {
        return (isSensorError(brakePadWear) || isServiceRequested(brakePadWear));
    }

    /**
     * Uses the same hub test as the view methods, but without the 30 minute age limit.
     */
    public static boolean isBrakeDetailEnabled(BrakePadWear brakePadWear) {
        return ((brakePadWear.getHubTimestamp() != null) && (!brakePadWear.getHubInitialOp()) && ((brakePadWear.getHubAppState() & 0x0E) == 0));
    }
}
