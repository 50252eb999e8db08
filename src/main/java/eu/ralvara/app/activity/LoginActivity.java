/*
 * Entry screen that decides on each resume whether a driver is already stored. If so, it jumps
 * straight to MainActivity, forwarding its extras. If not, it sends an INIT request to the service
 * and acts on the InitResponse event: it either shows LoginFragment, or, when no login is needed,
 * requests the driver and stores its id. The later DriverUpdatedEvent then routes to the dashboard
 * or to a single tour. Barcode scan results are reposted on the EventBus for the login fragment's
 * side. The base class registers this activity on the EventBus in onCreate, and every exit path
 * unregisters it before finishing.
 */
package eu.ralvara.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.torlerel.rt.core.Trace;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.LoginBarcodeScannedEvent;
import eu.ralvara.app.fragment.LoginFragment;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;

public class LoginActivity extends ServiceConnectedActivity {
    private static final String TAG = "Login";
    private static final int REQUIRED_SW_DP = 600;

    /**
     * True only after an InitResponse said no login is needed. It gates DriverUpdatedEvent so that
     * driver updates during a normal login do not navigate away; onResume and a normal-login
     * response reset it.
     */
    private boolean mNoLoginRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // don't follow system setting, always use light theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        getDelegate().applyDayNight();

        Trace.i(TAG, "Device smallest screen width (dp): " + getResources().getConfiguration().smallestScreenWidthDp);
    }

    @Override
    public void onResume() {
        super.onResume();

        String driverId = Common.getLoggedInDriverId(this);
        if (driverId != null) {
            // User already logged in
            EventBus.getDefault().unregister(this);
            finish();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            if (getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            // CLEAR_TASK with NEW_TASK makes MainActivity the root of a fresh task, so Back cannot
            // return to this login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // User not logged in yet
            mNoLoginRequired = false;

            Common.forceOrientation(this);

            // The listener is empty; the real handling happens in onEventMainThread(InitResponse).
            // The base class queues the request if the service is not connected yet and sends it
            // once the connection is up.
            sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.INIT, null)), message -> {

            }, 30000);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name. Config is
     * replaced only when the response carries one.
     */
    public void onEventMainThread(InitResponse ir) {
        if (ir.getConfig() != null) {
            Application.getInstance().setConfig(ir.getConfig());
        }
        if (ir.isLoginRequired()) {
            // Normal login
            mNoLoginRequired = false;

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("login");
            // Reuse the existing fragment: popBackStack with flag 0 pops only entries above the
            // one named "login", instead of adding a second copy.
            if(fragment != null) {
                getSupportFragmentManager().popBackStack("login", 0);
            } else {
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                        new LoginFragment(), "login").commit();
            }
        } else {
            // No normal login needed, cache user
            mNoLoginRequired = true;
            String driverId = ir.getDriverId();
            // The stored session id falls back to an empty string when the response has no driver
            // id.
            sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, driverId != null ? driverId : null)), message -> {

            }, 30000);
            PreferenceManager.getDefaultSharedPreferences(this).edit().
                    putString("session.driver.id", driverId != null ? driverId : "").apply();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes gotoDashboard and gotoTourScreen forward the newest extras,
        // not the ones the activity was started with.
        setIntent(intent);
        LoginFragment fragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("login");
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }

    public void onEventMainThread(DriverUpdatedEvent e) {
        if (mNoLoginRequired) {
            // Session exists --> continue to main activity
            Driver driver = Application.getInstance().getDriver();
            ConfigHelper helper = new ConfigHelper(driver);
            // Example: dashboard start screen disabled and exactly one tour goes straight to that
            // tour. Two tours, no tours, a null list, or an enabled dashboard all lead to the
            // dashboard.
            if(!helper.dashboardInitialScreenEnabled() && driver.getTours() != null && driver.getTours().size() == 1) {
                ListItem tour = driver.getTours().get(0);
                gotoTourScreen(driver, tour.getUniqueId());
            } else {
                gotoDashboard();
            }
        }
    }

    public void gotoDashboard() {
        EventBus.getDefault().unregister(this);
        finish();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void gotoTourScreen(Driver driver, String tourId) {
        EventBus.getDefault().unregister(this);
        finish();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // Added after the copied extras, so these values replace any forwarded "tour" or "driver"
        // keys.
        intent.putExtra("tour", tourId);
        intent.putExtra("driver", driver);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null when the request code is not the scanner's; such
        // results go to the superclass.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(scan != null) {
            Trace.i(TAG, "scanned code: " + scan.getContents());
            EventBus.getDefault().post(new LoginBarcodeScannedEvent(scan.getContents()));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
