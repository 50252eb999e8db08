package eu.ralvara.app.compat;

import android.app.Activity;
import android.os.Build;

/**
 * Window decoration calls that exist only on newer releases.
 */
public class ActionBarCompat {

    private static final ActionBarCompat INSTANCE = new ActionBarCompat();

    public static ActionBarCompat getInstance() {
        return INSTANCE;
    }

    /**
     * The status bar colour can be set from Lollipop on; older releases keep theirs.
     */
    public void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
