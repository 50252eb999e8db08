/*
 * Fallback display values that the factory uses for any work state it does not map. It gives an
 * undefined status color and title, the same info bar background as the not-working helper, and a
 * foreground that is not white.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Driver;

public class WorkStateHelperUndefined extends WorkStateHelper {

    public WorkStateHelperUndefined(Context context, Driver driver) {
        super(context, driver);
    }

    @Override
    public int getWorkstateColor() {
        return mContext.getResources().getColor(R.color.status_undefined);
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return mContext.getResources().getDrawable(R.drawable.bg_infobar_bereitschaft);
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.workstate_undefined_title);
    }


    @Override
    public boolean isWhiteForeground() {
        return false;
    }


}
