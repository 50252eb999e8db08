/*
 * Drives MainActivity's driver screens against an ActivatedProxy running in the same process.
 * logIn starts the proxy once to set the driving-times config item, restarts it so the new proxy
 * reads that item, logs driver 4711 in with a LOGIN DriverAction, stores the same id in the
 * preferences and builds the activity. The diagnostics test opens the drawer entry and renders
 * every adapter row as label=value lines. The driving-times test hands CompDrvData a fleet-server
 * response and reads the formatted durations and the extension hint from DrivingTimeFragment.
 */
package eu.ralvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmetor.app.proxy.standalone.ActivatedProxy;
import com.solmetor.lib.proxy.common.drvdata.CompDrvData;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Runtime;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.fragment.DiagnosticsFragment;
import eu.ralvara.app.fragment.DrivingTimeFragment;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

/**
 * The driver's screens that show what the real proxy service answers: the diagnostics list and
 * the driving times that the fleet server's asset data brings.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverScreensTest {

    private ActivatedProxy proxy;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        // The first proxy provides the Config component written to next; it is then closed and
        // replaced so the new setting takes effect.
        proxy = new ActivatedProxy();
        // driving times on, as Settings store them; the proxy reads them at its start
        ((IConfig) Runtime.getComponent("Config")).setConfigItem("CPARAMS", "p_enable_drv_times", 1L);
        proxy.close();
        proxy = new ActivatedProxy();
        proxy.send(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.LOGIN, null, "4711", null)));
        // The login must be answered before the activity is built, so the screens start with a
        // logged-in driver.
        proxy.waitForReply();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The same driver id the proxy logged in, so the app's session and the proxy agree.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("session.driver.id", "4711").commit();
        // a device without the scanner service, which MainActivity's ScanCtrlClient binds
        shadowOf(app).declareActionUnbindable("com.zendazo.scanctrl.START_SERVICE");
        // setup takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closes the second proxy from logIn; the first is closed in logIn itself.
        proxy.close();
    }

    @Test
    public void diagnosticsShowEachLabelWithItsValue() throws Exception {
        // the device's id, which every device holds; the proxy lists it as Sygic activation id
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        main.findViewById(R.id.drawer_diagnostics).performClick();
        // Runs the pending work the click queued, such as the fragment transaction.
        ActivatedProxy.idle();
        RecyclerView list = ((DiagnosticsFragment) main.getSupportFragmentManager().findFragmentByTag("diagnostics")).mRecyclerView;
        // The rows come from the proxy's answer, so the list is filled some time after the
        // fragment shows.
        ActivatedProxy.waitFor(() -> list.getAdapter().getItemCount() > 0);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row is bound into a fresh view holder of view type 0 instead of being laid
            // out, so rows off screen are read too; text1 holds the label and text2 the value.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            rows.append(((TextView) row.itemView.findViewById(android.R.id.text1)).getText()).append('=')
                    .append(((TextView) row.itemView.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        // the asset name, which the server has not sent yet, shows an empty value
        assertTrue(rows.toString(), rows.toString().contains(main.getString(R.string.diagnose_asset_name) + "=\n"));
        // The trailing newline makes the match cover the whole value, not just its start.
        assertTrue(rows.toString(), rows.toString().contains(main.getString(R.string.cur_server_port) + "=47100\n"));
    }

    @Test
    public void drivingTimesShowBlockDrivingAndBlockWorkDrivingTimeLeft() throws Exception {
        // the fleet server's latest data: this unit's driver state, coupled to the unit
        ((CompDrvData) Runtime.getComponent("CompDrvData")).onResponse(new JSONObject("{\"R\":[{\"Id\":\"ReqDrvSt\",\"D\":{\"list\":["
                + "{\"ASSET\":{\"TYPE\":\"DEVICE\",\"ID\":\"7\"}},"
                + "{\"DRIVERSTATE\":{\"BD_TCO_STATE_TIME\":\"" + DateTimeUtils.formatMachineReadableDateTime(new Date())
                + "\",\"AD_TCO_BLOCK_DRV_LEFT\":\"PT2H\",\"AD_TCO_BLOCK_WORK_DRV_LEFT\":\"PT3H30M\",\"AD_TCO_ADD_DRV_LEFT\":\"PT0S\"},"
                + "\"EVENT\":{\"AD_COUPLED_ASSET_TYPES\":[\"DEVICE\"],\"AD_COUPLING_TYPES\":[\"CHILD_FIXED_MOBILE\"],\"AD_COUPLED_ASSETS\":[\"7\"]}}]}}]}"));

        // The fragment is found below by its tag, driving_time_details.
        DrivingTimeFragment.show(main.getSupportFragmentManager());
        ActivatedProxy.idle();
        View screen = main.getSupportFragmentManager().findFragmentByTag("driving_time_details").getView();
        // Values are read only once the content view is shown.
        ActivatedProxy.waitFor(() -> screen.findViewById(R.id.content).isShown());
        // h carries three trailing spaces between hours and minutes: PT2H becomes "2 h   0 min"
        // and PT3H30M "3 h   30 min", with the app's unit labels standing in for h and min.
        String h = " " + main.getString(R.string.rlz_label_unit_hour) + "   ";
        String min = " " + main.getString(R.string.rlz_label_unit_minute);
        assertEquals("2" + h + "0" + min, ((TextView) screen.findViewById(R.id.value_driving_1)).getText().toString());
        assertEquals("3" + h + "30" + min, ((TextView) screen.findViewById(R.id.value_driving_1c)).getText().toString());
        // no driving time extension left
        assertEquals(main.getString(R.string.rlz_label_no_driving_time_extensions_possible), ((TextView) screen.findViewById(R.id.hint_driving_time)).getText().toString());
    }
}
