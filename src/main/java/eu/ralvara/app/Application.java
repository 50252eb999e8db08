/*
 * Process-wide Application subclass that, when created, publishes itself through a static
 * instance, installs an Android tracer, prepares an external data folder, registers two
 * notification channels, loads default preference values and subscribes to the EventBus. It keeps
 * the current Driver in memory. A DriverEvent replaces it only when no driver or unique id is
 * known yet or the ids match, and every replacement through updateDriver posts a
 * DriverUpdatedEvent. The nested classes gather preference keys, notification ids, request codes
 * and fixed values used by other code.
 */
package eu.ralvara.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.android.util.AndroidTracer;
import com.torlerel.rt.core.Trace;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.event.DriverEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Driver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Application extends android.app.Application {

    /**
     * A static map keyed by Integer; getFakeAlerts returns this same instance, so a change made by
     * one caller is seen by all others.
     */
    private static Map<Integer, Alert> mFakeAlerts = new HashMap<>();

    /**
     * Set in onCreate, so getInstance returns null if it is called before the Application has been
     * created.
     */
    private static Application INSTANCE;

    public static final String LOG_TAG = "Idem App";

    /**
     * Null until updateDriver or setConfig sets it, and null again after clearDriver.
     */
    private Driver mDriver;

    public static Application getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        INSTANCE = this;
        Trace.setTracer(new AndroidTracer());

        initDataDirectory();
        createNotificationChannels();
        // Passing false applies the defaults from R.xml.settings only if they have never been
        // applied before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);


        // After registering, onEvent receives posted DriverEvents, because this EventBus finds
        // handler methods by the onEvent name.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The platform calls onTerminate only in emulated processes, so on a real device this
        // unregister does not run.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The channels PushReceiver and IncomingHandler post to; from API 26 a notification on a
     * channel that does not exist is dropped.
     */
    private void createNotificationChannels() {
        // NotificationChannel exists only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists updates its name and adds no duplicate,
            // so repeating this on every start leaves just the two channels "0" and "default".
            notificationManager.createNotificationChannel(new NotificationChannel("0", "Alerts, messages and alarms", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("default", "Tours", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private void initDataDirectory() {
        // create app-folder in external storage
        if (!Constants.DATA_FOLDER.exists()) {
            Constants.DATA_FOLDER.mkdirs();

            // add .nomedia file, so those files will not be listed in the gallery etc.
            File noMedia = new File(Constants.DATA_FOLDER, ".nomedia");
            // The marker is only created in the same run that creates the folder.
            if (!noMedia.exists()) {
                try {
                    noMedia.createNewFile();
                } catch (IOException e) {
                    // A failure only logs a warning, and start-up carries on.
                    Log.w(LOG_TAG, "Error creating .nomedia file", e);
                }
            }
        }
    }

    public Driver getDriver() {
        return mDriver;
    }

    public void updateDriver(Driver driver) {
        mDriver = driver;
        // Posts even when the same driver is set again, so subscribers refresh on every update,
        // including the ones made from onEvent.
        EventBus.getDefault().post(new DriverUpdatedEvent());
    }

    public void clearDriver() {
        // Unlike updateDriver, this posts no DriverUpdatedEvent.
        mDriver = null;
    }

    /**
     *
     *
     *
     *
     *   EVENT HANDLERS
     *
     *
     *
     */

    public void onEvent(DriverEvent event) {
        // only accept the update if no driver is known yet or it is the same driver
        if (mDriver == null || mDriver.getUniqueId() == null
                || mDriver.getUniqueId().equals(event.getDriver().getUniqueId())) {
            // Example: if the stored id is "A", an event with id "A" is taken and one with id "B"
            // is ignored; with no stored driver, or with a stored id of null, any event is taken.
            updateDriver(event.getDriver());
        }
    }

    public void setConfig(ArrayList<ConfigItem> items) {
        // Creates an empty Driver when none exists, so config can arrive before the driver; no
        // DriverUpdatedEvent is posted here.
        if (mDriver == null) mDriver = new Driver();
        mDriver.setConfig(items);
    }

    public static Map<Integer, Alert> getFakeAlerts() {
        return mFakeAlerts;
    }

    public static final class Preferences {

        /**
         * Uses the same key string as PREFERENCE_PERSO_ID, so both names read and write one stored
         * value.
         */
        public static final String DRIVER = "driver";

        /** id of people driver preference */
        public static final String PREFERENCE_PERSO_ID = "driver";

        public static final String SESSION_DRIVER_ID = "session.driver.id";

        /** begin of the working time */
        public static final String LAST_WORK_BEGIN = "last.work.begin";

        /** end of the working time */
        public static final String LAST_WORK_END = "last.work.end";

        /** username and password cache */
        public static final String CACHED_USERNAME = "cache.username";
        public static final String CACHED_PASSWORD = "cache.password";

        /**
         * another cache for the default driver name and id
         */
        public static final String CACHED_DEFDRV_NAME = "cache.defdrvname";
        public static final String CACHED_DEFDRV_ID = "cache.defdrvid";

        /** OBU-Identifier */
        public static final String CACHED_OBUID = "cache.obuid";

        public static final String CACHED_REMOTEUPDATE_CHANNEL = "cache.remoteupdate.channel";
        public static final String CACHED_LOGINTIME = "cache.logintime";
        /** password for devicecfg */
        public static final String CACHED_PASSWORD_DEVCFG = "cache.devcfg.pwdcheck";

        public static final String CPIK_LICENSE_VALID_UNTIL = "cpik.license.valid";

        /** true if the app should be launched on device startup */
        public static final String LAUNCH_ON_BOOT = "launch.on.boot";


        /** true if completed stops should be filtered */
        public static final String FILTER_COMPLETED_STOPS = "filter.completed.stops";

        /** storage for the calibrate resume data */
        public static final String TEMP_REC_CALIB_RESUME_DATA = "trc.resume";

        public static final String LAST_VEHICLE_TAB = "last.vehicle.tab";
        public static final String LAST_TRAILER_TAB = "last.trailer.tab";

        /** counter for showing alert notifications */
        public static final String ALERT_NOTIFICATION_COUNTER = "alert.notification.counter";

        public static final String LOCATIONS = "locations";

        public static final String LAST_CHAT_PARTNER_ID = "last.chat.partner.id";

        public static final String LAST_TOUR_ID = "last.tour.id";
        public static final String SHOW_NEW_TOUR_DIALOG_ON_NEXT_START_WITH_TOUR = "show.new.tour.dialog";
    }

    public static final class Notifications {
        public static final int NEW_MESSAGES = 0;
        public static final int APP_IS_ACTIVE = 1;
        public static final int NEW_TOUR = 2;
        public static final int NEW_SYSNOTE = 3;
        public static final int NEW_ALARM = 4;
        public static final int NEW_ALERT = 1337;
    }

    public static final class Requests {
        public static final int NOTIFICATION_ALERT = 0;
        public static final int TAKE_PICTURE_STOP_PROBLEM = 2;
        public static final int TAKE_PICTURE_TASK_PROBLEM = 3;
        public static final int TAKE_PICTURE_CHECKLISTITEM = 4;
        public static final int NOTIFICATION_NEW_TOUR = 5;
        public static final int NOTIFICATION_NEW_MESSAGES = 6;
        public static final int NOTIFICATION_NEW_SYSNOTE = 7;
        public static final int TAKE_MAINTENANCE_PICTURE = 8;
        public static final int TAKE_SYSTEMTEST_PICTURE = 9;
        /**
         * Fills the value 1, so the codes in this class stay distinct from 0 to 10.
         */
        public static final int ENABLE_GPS = 1;

        public static final int TAKE_MESSAGE_ATTACHMENT_PICTURE = 10;
    }

    public static final class Constants {
        /**
         * Resolved once when the class loads, from the external storage root; initDataDirectory
         * creates it on start-up.
         */
        public static final File DATA_FOLDER = new File(Environment.getExternalStorageDirectory(),
                "idem/");
        public static final float DIMMED_BRIGHTNESS = 0.25f;
        /**
         * 10000 ms is 10 seconds.
         */
        public static final int MAX_AUDIO_RECORD_DURATION_MS = 10000;
        /**
         * 60000 ms is one minute.
         */
        public static final int RESPONSE_LISTENER_TIMEOUT_MS = 60000;
    }

}
