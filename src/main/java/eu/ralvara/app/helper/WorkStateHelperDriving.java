/*
 * Supplies the display values for the driving work state: a status color, an info bar background
 * and a title, all read from the context's resources. It reports a foreground that is not white,
 * and the factory returns it for DRIVING.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Driver;

public class WorkStateHelperDriving extends WorkStateHelper {

    public WorkStateHelperDriving(Context context, Driver driver) {
        super(context, driver);
    }

    @Override
    public int getWorkstateColor() {
        return mContext.getResources().getColor(R.color.status_driving);
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return mContext.getResources().getDrawable(R.drawable.bg_infobar_lenken);
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.workstate_driving_title);
    }

    @Override
    public boolean isWhiteForeground() {
        return false;
    }

}
