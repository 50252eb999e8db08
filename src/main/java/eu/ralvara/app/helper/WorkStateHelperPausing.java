/*
 * Supplies the pause state's status color, info bar background and title from resources. Unlike
 * the driving, not-working and undefined helpers, and like the working helper, it asks for a white
 * foreground.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Driver;

public class WorkStateHelperPausing extends WorkStateHelper {

    public WorkStateHelperPausing(Context context, Driver driver) {
        super(context, driver);
    }

    @Override
    public int getWorkstateColor() {
        return mContext.getResources().getColor(R.color.status_pause);
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return mContext.getResources().getDrawable(R.drawable.bg_infobar_ruhe);
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.workstate_pause_title);
    }

    @Override
    public boolean isWhiteForeground() {
        return true;
    }

}
