/*
 * Supplies the working state's color, info bar background and title, with a white foreground, and
 * adds one button. The button carries the not-working title, and its Runnable posts a
 * StopWorkEvent on the default EventBus. It mirrors the not-working helper, whose button posts
 * StartWorkEvent.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.greenrobot.event.EventBus;
import eu.ralvara.app.R;
import eu.ralvara.app.event.StopWorkEvent;
import eu.ralvara.common.model.Driver;

public class WorkStateHelperWorking extends WorkStateHelper {

    public WorkStateHelperWorking(Context context, Driver driver) {
        super(context, driver);
    }

    @Override
    public int getWorkstateColor() {
        return mContext.getResources().getColor(R.color.status_working);
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return mContext.getResources().getDrawable(R.drawable.bg_infobar_arbeit);
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.workstate_working_title);
    }


    @Override
    public boolean isWhiteForeground() {
        return true;
    }

    /**
     * Stops work: the button names the not-working state it leads to.
     */
    @Override
    public String getButton1Text() {
        return mContext.getString(R.string.workstate_not_working_title);
    }

    /**
     * Returns a new Runnable on each call; the event is posted only when the caller runs it.
     */
    @Override
    public Runnable getButton1Action() {
        return () -> EventBus.getDefault().post(new StopWorkEvent());
    }
}
