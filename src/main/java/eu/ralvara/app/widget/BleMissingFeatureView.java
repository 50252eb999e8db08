/*
 * Shows or hides one inflated wrapper that warns about missing BLE features. The wrapper follows
 * either a device object's detection flag or a plain boolean. Both update overloads set the
 * wrapper to VISIBLE or GONE and return whether it is now shown, and init inflates the layout and
 * starts it hidden.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import eu.ralvara.app.R;
import eu.ralvara.common.model.FleetDev;

public class BleMissingFeatureView extends LinearLayout {

    private View missingFeaturesWrapper;

    /**
     * This constructor skips init, so the wrapper stays null and both update overloads return
     * false without changing anything.
     */
    public BleMissingFeatureView(Context context) {
        super(context);
    }

    public BleMissingFeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BleMissingFeatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.view_ble_missing_features, this);
        missingFeaturesWrapper = view.findViewById(R.id.missing_features_wrapper);

        // The cast selects the FleetDev overload for the null argument, and a null device hides
        // the wrapper.
        update((FleetDev)null);
    }

    /**
     * Returns true if we had to show it
     */
    public boolean update(FleetDev dev) {
        if (missingFeaturesWrapper != null) {
            if (dev != null && dev.isMissingBleFeaturesDetected()) {
                missingFeaturesWrapper.setVisibility(VISIBLE);
                return true;
            } else {
                missingFeaturesWrapper.setVisibility(GONE);
            }
        }
        return false;
    }

    /**
     * Returns true if we had to show
     */
    public boolean update(boolean isMissingBleFeaturesDetected) {
        if(missingFeaturesWrapper != null) {
            if(isMissingBleFeaturesDetected) {
                missingFeaturesWrapper.setVisibility(VISIBLE);
                return true;
            } else {
                missingFeaturesWrapper.setVisibility(GONE);
            }
        }
        return false;
    }
}
