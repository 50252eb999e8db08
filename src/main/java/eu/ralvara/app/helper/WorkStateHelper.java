/*
 * Forms the abstract base for describing how the status screen presents a driver's work state.
 * Subclasses supply the title, background, color and foreground brightness. The base derives the
 * icon, button text color and button visibility from these, and by default gives no buttons and
 * no-op actions. The nested enum maps states to stable integer codes and back.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import eu.ralvara.common.model.Driver;

public abstract class WorkStateHelper {
    protected Context mContext;
    protected Driver mDriver;
    public enum WORK_STATE {
        NOT_WORKING, WORKING, PAUSING, UNDEFINED, DRIVING;

        /**
         * Codes: UNDEFINED 0, NOT_WORKING 1, WORKING 2, PAUSING 3, DRIVING 4.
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
         * Inverse of getIntValue for codes 1 to 4. Any other value, such as 7, maps to UNDEFINED,
         * which converts back to 0.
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

    /**
     * The status screen shows the state's icon, description and two buttons. A button shows only
     * when its state gives it a text; a state without its own button does nothing on a click.
     */
    public Drawable getIcon() {
        // Unless overridden, the icon is the same drawable as the background.
        return getBackgroundDrawable();
    }

    public String getDescription() {
        return "";
    }

    public int getButtonTextColor() {
        // White text is used on backgrounds a subclass reports as needing a white foreground, and
        // black text otherwise.
        return isWhiteForeground() ? Color.WHITE : Color.BLACK;
    }

    public boolean isButton1Visible() {
        return getButton1Text() != null;
    }

    public boolean isButton2Visible() {
        return getButton2Text() != null;
    }

    public String getButton1Text() {
        return null;
    }

    public String getButton2Text() {
        return null;
    }

    public Drawable getButton1Drawable() {
        return null;
    }

    public Drawable getButton2Drawable() {
        return null;
    }

    public Runnable getButton1Action() {
        return () -> { };
    }

    public Runnable getButton2Action() {
        return () -> { };
    }
}
