package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import eu.ralvara.common.model.Driver;

/**
 * Base for showing one work state of a driver. Subclasses provide the title, background, color and
 * whether the foreground is white, using the context and driver passed in.
 */
public abstract class WorkStateHelper {
    protected Context mContext;
    protected Driver mDriver;
    public enum WORK_STATE {
        NOT_WORKING, WORKING, PAUSING, UNDEFINED, DRIVING;

        /**
         * The int codes are fixed and are not ordinal(): UNDEFINED is 0 although it is declared
         * before DRIVING (4). Keep this in step with getWorkState.
         */
        public int getIntValue() {
            switch (this) {
                case NOT_WORKING:
                    return 1;
                case WORKING:
                    return 2;
                case PAUSING:
                    return 3;
                case DRIVING:
                    return 4;
                case UNDEFINED:
                default:
                    return 0;
            }
        }

        /**
         * Inverse of getIntValue. Any unknown code, such as 7 or -1, maps to UNDEFINED.
         */
        public static WORK_STATE getWorkState(int value) {
            switch(value)
            {
                case 1:
                    return WORK_STATE.NOT_WORKING;
                case 2:
                    return WORK_STATE.WORKING;
                case 3:
                    return WORK_STATE.PAUSING;
                case 4:
                    return WORK_STATE.DRIVING;
                case 0:
                default:
                    return WORK_STATE.UNDEFINED;
            }
        }
    }

    public WorkStateHelper(Context context, Driver driver) {
        mContext = context;
        mDriver = driver;
    }

    public abstract String getTitle();

    public abstract Drawable getBackgroundDrawable();

    public abstract int getWorkstateColor();

    public abstract boolean isWhiteForeground();
}
