/*
 * Picks the icon and text for the driving licence check button from how many days remain until the
 * next check. It writes the text into the caller's StringBuilder and returns the drawable id, or 0
 * when sB or ctx is null.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import eu.ralvara.app.R;

import java.util.Date;

public class DrivingLicenceCheckHelper {
    private static final long ONEDAY = 86400000L;

    public static int getDLCButtonIconAndText(Date nextCheckDate, Context ctx, StringBuilder sB) {
        if (sB == null || ctx == null) {
            return 0;
        }

        int iconId = R.drawable.ic_driving_licence_check_ok;

        Date now = new Date();
        if (nextCheckDate != null) {
            //calculate diff in milliseconds and divide it by oneday = result in number of days, rounded up
            int days = (int) Math.ceil((double) (nextCheckDate.getTime() - now.getTime()) / ONEDAY);
            if (days <= 0) {
                if (days == 0) {
                    sB.delete(0, sB.length());
                    sB.append(ctx.getResources().getString(R.string.dlc_due_today));
                } else {
                    sB.delete(0, sB.length());
                    sB.append(ctx.getResources().getString(R.string.dlc_overdue));
                }
                iconId = R.drawable.ic_driving_licence_check_alarm;
            } else {
                // One to five days left shows the warning icon; more than five keeps the ok icon
                // and the default title.
                if (days <= 5) {
                    sB.delete(0, sB.length());
                    sB.append(ctx.getResources().getString(R.string.dlc_due_soon));
                    iconId = R.drawable.ic_driving_licence_check_warning;
                } else {
                    sB.append(ctx.getString(R.string.title_driving_licence_check));
                }
            }
        } else {
            //no date set -> show the default title
            sB.append(ctx.getString(R.string.title_driving_licence_check));
        }
        return iconId;
    }
}
