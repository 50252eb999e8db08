/*
 * Supplies the not-working state's color, info bar background and title, with a foreground that is
 * not white, and adds one button. The button is labelled with the working title. When run, it
 * posts a StartWorkEvent on the default EventBus and leaves the actual state change to whichever
 * subscriber handles that event.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.greenrobot.event.EventBus;
import eu.ralvara.app.R;
import eu.ralvara.app.event.StartWorkEvent;
import eu.ralvara.common.model.Driver;

public class WorkStateHelperNotWorking extends WorkStateHelper {

    public WorkStateHelperNotWorking(Context context, Driver driver) {
        super(context, driver);
    }

    @Override
    public int getWorkstateColor() {
        return mContext.getResources().getColor(R.color.status_not_working);
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return mContext.getResources().getDrawable(R.drawable.bg_infobar_bereitschaft);
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.workstate_not_working_title);
    }


    @Override
    public boolean isWhiteForeground() {
        return false;
    }

    /**
     * Starts work: the button names the working state it leads to.
     */
    @Override
    public String getButton1Text() {
        return mContext.getString(R.string.workstate_working_title);
    }

    /**
     * Each call returns a new Runnable, and nothing is posted until the caller runs it.
     */
    @Override
    public Runnable getButton1Action() {
        return () -> EventBus.getDefault().post(new StartWorkEvent());
    }
}
