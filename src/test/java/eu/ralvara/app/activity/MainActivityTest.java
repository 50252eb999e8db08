/*
 * Replaces the proxy service and the device scanner service with Handlers on the main looper,
 * registered through Robolectric for their bind intents. Messages sent by the activities run in
 * answer() only when a test idles the main looper. answer() replies from the fields mDriver,
 * mBleData and mTour, and records every DriverAction in mActions, so tests can set up data before
 * a screen asks and check afterwards what the app sent. The scanner handler keeps the registered
 * client's Messenger, which scanWithDevice uses to push scans back in. Screens are found through
 * shown(), which idles first and then reads the container's fragment.
 */
package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.solmetor.app.proxy.standalone.ActivatedProxy;
import com.solmetor.lib.proxy.common.couplingctrl.CompCouplingCtrl;
import com.torlerel.rt.core.Runtime;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.ChecklistAdapter;
import eu.ralvara.app.adapter.DashboardActionAdapter;
import eu.ralvara.app.fragment.BlePINChangeFragment;
import eu.ralvara.app.fragment.BleServiceActivationFragment;
import eu.ralvara.app.fragment.DashboardFragment;
import eu.ralvara.app.fragment.DiagnosticsFragment;
import eu.ralvara.app.fragment.DocumentsFragment;
import eu.ralvara.app.fragment.DriverTasksFragment;
import eu.ralvara.app.fragment.HelpInfoFragment;
import eu.ralvara.app.fragment.LoginFragment;
import eu.ralvara.app.fragment.ShipmentDetailDialogFragmentFT;
import eu.ralvara.app.fragment.ShipmentsFragment;
import eu.ralvara.app.fragment.StatusFragment;
import eu.ralvara.app.fragment.StopFragment;
import eu.ralvara.app.fragment.SystemTestsFragment;
import eu.ralvara.app.fragment.TourFragment;
import eu.ralvara.app.fragment.VehicleCouplingFragment;
import eu.ralvara.app.fragment.VehiclesFragment;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.LoginState;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

/**
 * The test plays the proxy service: the activities bind it through com.zendazo.action.START_PROXY
 * and get its answers on their Messenger, where IncomingHandler turns them into events. It plays
 * the device's scanner service (com.zendazo.scanctrl) as well, which MainActivity's ScanCtrlClient
 * registers with. The coupling screen's test binds the real proxy instead (ActivatedProxy).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every driver action the app sent, in order of arrival; tests usually check the last one.
     */
    private final List<DriverAction> mActions = new ArrayList<>();
    private Driver mDriver;
    /**
     * While this is null, BLE_DATA_REQ gets no answer; a test swaps it to change what the screen's
     * next poll sees.
     */
    private BleData mBleData;
    /**
     * A TOUR request is answered even while this is null, with a successful Response holding null.
     */
    private Tour mTour;
    /**
     * Null until MainActivity's scanner client registers; scanWithDevice needs it to be set.
     */
    private Messenger mScanClient;

    @Before
    public void bindProxy() {
        // A fresh dummy driver for each test; the dashboard shows it as "Peter Tester".
        mDriver = Driver.createDummy();
        // Bound to the main looper, so requests are answered only when a test idles it, in the
        // order they were posted.
        Handler proxy = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                answer(m);
            }
        };
        Application app = (Application) RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.zendazo.action.START_PROXY").setPackage(app.getPackageName());
        // The component is given by class name only. Clients wrap this binder in a Messenger, so
        // their requests land in the handler above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, "com.solmetor.app.proxy.standalone.ProxyService"), new Messenger(proxy).getBinder());
        Handler scanner = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // 1 registers a client, 2 unregisters it
                mScanClient = m.what == 1 ? m.replyTo : null;
            }
        };
        Intent scanctrl = new Intent("com.zendazo.scanctrl.START_SERVICE").setPackage("com.zendazo.scanctrl");
        // Any client that binds with this action and package receives the scanner handler's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(scanctrl,
                new ComponentName("com.zendazo.scanctrl", "com.zendazo.scanctrl.ScanCtrlService"), new Messenger(scanner).getBinder());
    }

    private void answer(Message m) {
        // Messages without obj carry no data and get no reply.
        Object data = m.obj != null ? MessageHelper.extractData(m) : null;
        Serializable reply = null;
        if (data instanceof RequestData) {
            RequestData.Type type = ((RequestData) data).getType();
            if (type == RequestData.Type.INIT) {
                InitResponse init = new InitResponse();
                // Tells the login screen that a login is needed, so LoginActivity shows its form.
                init.setLoginRequired(true);
                reply = new Response(true, init);
            } else if (type == RequestData.Type.LOGIN_STATE) {
                reply = new Response(true, new LoginState(LoginState.LoginStateError.LOGIN_READY, null));
            } else if (type == RequestData.Type.DRIVER) {
                reply = new Response(true, mDriver);
            } else if (type == RequestData.Type.BLE_DATA_REQ && mBleData != null) {
                reply = new Response(true, mBleData);
            } else if (type == RequestData.Type.TOUR) {
                reply = new Response(true, mTour);
            }
        } else if (data instanceof DriverAction) {
            mActions.add((DriverAction) data);
            if (((DriverAction) data).getType() == DriverAction.Type.LOGIN) {
                // Only LOGIN actions get a reply; the notification carries the driver's unique id.
                reply = new StatusNotification(StatusNotification.Type.LOGIN_RESULT, mDriver.getUniqueId());
            }
        }
        if (reply != null) {
            Message r = MessageHelper.createMessage(reply);
            // The request's arg1 is copied into the answer's arg2, pairing each answer with its
            // request.
            r.arg2 = m.arg1;
            try {
                m.replyTo.send(r);
            } catch (RemoteException e) {
                // A failed send would otherwise go unnoticed; turning it into AssertionError fails
                // the test.
                throw new AssertionError(e);
            }
        }
    }

    private static void idle() {
        // Runs every task due on the paused main looper, including answers posted by the handlers
        // above.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity main) {
        idle();
        // R.id.container holds the screen currently shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void driverLogsInAndReachesTheDashboard() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets the INIT answer arrive, after which the login fragment is added.
        idle();
        LoginFragment form = (LoginFragment) login.getSupportFragmentManager().findFragmentByTag("login");
        form.mUsername.setText("pete_test");
        assertTrue(form.mLoginButton.isEnabled());
        form.mLoginButton.performClick();
        idle();

        // The login action is the first recorded, with the typed name in value1.
        assertEquals("pete_test", mActions.get(0).getValue1());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // After starting MainActivity, the login screen finishes itself.
        assertTrue(login.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        DashboardFragment dashboard = (DashboardFragment) shown(main);
        // The name comes from the DRIVER answer, which holds mDriver.
        assertEquals("Peter Tester", dashboard.mNameTextView.getText().toString());

        // the driver is asked once for the telemetry consent
        AlertDialog telemetry = ShadowAlertDialog.getLatestAlertDialog();
        telemetry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work finish before the preference is read.
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("telemetry", false));
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // A second MainActivity opens no new dialog: the latest one is still the first consent
        // dialog.
        assertEquals(telemetry, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginListsTheProxysRecentTrailersAndSendsTheScannedOne() {
        // trailers (8), chosen on the login screen (40)
        ArrayList<ConfigItem> config = new ArrayList<>();
        config.add(ConfigItem.createDummy(8, true));
        config.add(ConfigItem.createDummy(40, true));
        mDriver.setConfig(config);
        Application.getInstance().updateDriver(mDriver);
        // the recent trailers as CompCouplingCtrl stores them
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("p_mru_trailers", "[\"TR-12\"]").commit();
        // Created after the driver and the stored list are in place, because the form reads both
        // when it is built.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        LoginFragment form = (LoginFragment) login.getSupportFragmentManager().findFragmentByTag("login");

        form.mTrailerSelectionButton.performClick();
        idle();
        Dialog trailers = ShadowDialog.getLatestDialog();
        ListView list = trailers.findViewById(android.R.id.list);
        // Two rows, with the stored trailer second.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("TR-12", ((ListItem) list.getAdapter().getItem(1)).getUniqueId());
        trailers.dismiss();

        // Delivers a ZXing result directly; the "trailer:" prefix is dropped before the number is
        // shown.
        login.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "trailer:TR-77"));
        idle();
        assertEquals("TR-77", form.mTrailerTextView.getText().toString());
        form.mUsername.setText("pete_test");
        form.mLoginButton.performClick();
        idle();
        // The trailer choice is the last action sent after the login click, carrying the trailer
        // in value2.
        DriverAction trailer = mActions.get(mActions.size() - 1);
        assertEquals(DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, trailer.getType());
        assertEquals("TR-77", trailer.getValue2());
    }

    @Test
    public void bleActivationRefusesNonHexCodeAndOpensThePinChange() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("session.driver.id", mDriver.getUniqueId()).commit();
        Application.getInstance().updateDriver(mDriver);
        // A BleAuth with nothing set yet, so the activation screen opens with its code field.
        mBleData = new BleData(null, FleetDev.ble_error_code.OK, null, null, new BleAuth(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The screen is placed in the container directly, with a back stack entry, instead of
        // through a menu.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, BleServiceActivationFragment.newInstance(), BleServiceActivationFragment.LABEL)
                .addToBackStack(BleServiceActivationFragment.LABEL)
                .commit();
        idle();
        typeNonHexCode(main, R.id.btn_activate);

        // the device reports the activation done at the screen's next state poll
        BleAuth done = new BleAuth(null, BleAuth.activation_state.OK, BleAuth.pin_state.OK, BleAuth.service_state.OK);
        done.setServValue(BleAuth.service_value.SIGNALS_TEMPLOG);
        mBleData = new BleData(null, FleetDev.ble_error_code.OK, null, null, done);
        // Moves the looper clock forward five seconds, so the screen's poll runs and receives the
        // new mBleData.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        main.findViewById(R.id.btn_change_pin).performClick();
        assertTrue(shown(main) instanceof BlePINChangeFragment);
        // The PIN change screen uses the same code field and validation, with validate_qr as its
        // confirm button.
        typeNonHexCode(main, R.id.validate_qr);
    }

    /** The code field takes a 12-character non-hex code as invalid and sends it as none. */
    private void typeNonHexCode(MainActivity main, int confirmButton) {
        ((EditText) main.findViewById(R.id.editTextActivationCodePinChange)).setText("ABCDEFGHIJKL");
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.codeNotValidMessageConnect).getVisibility());
        assertFalse(main.findViewById(confirmButton).isEnabled());
        // An invalid code is still sent, as an empty value1 under this id.
        DriverAction sent = mActions.get(mActions.size() - 1);
        assertEquals("BLE_DATA_AUTH_SET_QR", sent.getId());
        assertEquals("", sent.getValue1());
    }

    @Test
    public void drawerAndDashboardOpenTheirScreens() {
        // every config flag on, except the demo mode that disables actions
        ArrayList<ConfigItem> config = new ArrayList<>();
        // Keys 1 through 99, all on except 33, so every flag-dependent entry is present.
        for (int key = 1; key < 100; key++) {
            config.add(ConfigItem.createDummy(key, key != 33));
        }
        mDriver.setConfig(config);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("session.driver.id", mDriver.getUniqueId()).commit();
        Application.getInstance().updateDriver(mDriver);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main) instanceof DashboardFragment);

        // Entries and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] entries = {R.id.drawer_status, R.id.drawer_vehicles, R.id.drawer_tasks, R.id.drawer_documents, R.id.drawer_diagnostics,
                R.id.drawer_system_tests, R.id.drawer_help};
        Class<?>[] screens = {StatusFragment.class, VehiclesFragment.class, DriverTasksFragment.class, DocumentsFragment.class,
                DiagnosticsFragment.class, SystemTestsFragment.class, HelpInfoFragment.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i], shown(main).getClass());
            // Returns to the dashboard after each entry, so every click starts from the same
            // state.
            main.findViewById(R.id.drawer_dashboard).performClick();
            assertTrue(shown(main) instanceof DashboardFragment);
        }

        // Each dashboard action, also listed in the drawer, opens a screen, a dialog or an activity.
        DashboardFragment dashboard = (DashboardFragment) shown(main);
        RecyclerView actions = dashboard.mActionRecyclerView;
        DashboardActionAdapter adapter = (DashboardActionAdapter) actions.getAdapter();
        // The drawer lists the same actions as the dashboard, so the counts must match.
        assertEquals(adapter.getItemCount(), ((RecyclerView) main.findViewById(R.id.drawer_actions)).getAdapter().getItemCount());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every row is created with view type 0 and bound in turn, without any layout pass.
            DashboardActionAdapter.ViewHolder holder = adapter.createViewHolder(actions, 0);
            adapter.bindViewHolder(holder, i);
            String title = holder.mTitleView.getText().toString();
            // Rows without a title are skipped, since they cannot be named in a failure message.
            if (title.isEmpty()) {
                continue;
            }
            // A new dialog is detected by identity against the latest one before the click.
            Dialog before = ShadowDialog.getLatestDialog();
            holder.itemView.performClick();
            Fragment screen = shown(main);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != before) {
                dialog.dismiss();
            }
            // This consumes the started intent, so the next round sees only its own start.
            Intent started = shadowOf(main).getNextStartedActivity();
            // Passes when the click opened a dialog, started an activity or replaced the
            // dashboard; the title names the failing action.
            assertTrue(title, dialog != before || started != null || !(screen instanceof DashboardFragment));
            main.findViewById(R.id.drawer_dashboard).performClick();
            assertTrue(shown(main) instanceof DashboardFragment);
        }

        // The notifications' target extra opens its screen, above the dashboard.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("last.chat.partner.id", "1").commit();
        // Each pair is the target extra's value and the tag of the fragment that it must add.
        String[][] targets = {{"newalarms", "alarms"}, {"newmsgs", "communication"}, {"newjobs", "dialog-select-tour"}};
        for (String[] target : targets) {
            Intent intent = new Intent(main, MainActivity.class).putExtra("target", target[0]);
            MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            idle();
            // Fails with a NullPointerException when no fragment has the tag.
            assertTrue(target[0], fromNotification.getSupportFragmentManager().findFragmentByTag(target[1]).isAdded());
        }

        // Settings run with the AppCompat action bar; their diagnostics open in BaseActivity.
        main.findViewById(R.id.drawer_settings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().getSupportActionBar().isShowing());
        Intent diagnostics = new Intent(main, BaseActivity.class).putExtra("fragment", "diagnostics");
        // BaseActivity picks its screen from the "fragment" extra.
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class, diagnostics).setup().get();
        idle();
        assertTrue(base.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DiagnosticsFragment);
        main.findViewById(R.id.drawer_logout).performClick();
        idle();
        // Logging out sends LOGOUT, opens the login screen and removes the stored session id.
        assertEquals(DriverAction.Type.LOGOUT, mActions.get(mActions.size() - 1).getType());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("session.driver.id", null));

    }

    @Test
    public void couplingScreenFollowsTheServersAnswer() throws Exception {
        // The real proxy and its components are used here, and closed in finally even when an
        // assertion fails.
        ActivatedProxy proxy = new ActivatedProxy();
        try {
            // the fleet server's coupling state: this unit, no trailer yet
            CompCouplingCtrl coupling = (CompCouplingCtrl) Runtime.getComponent("CouplingCtrl");
            // The state holds only asset 7, named BOX 7, with no EVENT and so no coupled assets.
            coupling.onResponse(new JSONObject("{\"R\":[{\"D\":{\"list\":[{\"ASSET\":{\"ID\":\"7\",\"NAME\":\"BOX 7\"}}]}}]}"));
            proxy.send(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.LOGIN, null, "4711", null)));
            // Logs in directly through the proxy; the id returned in the answer becomes the stored
            // session, so MainActivity starts logged in.
            StatusNotification login = MessageHelper.extractData(proxy.waitForReply());
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("session.driver.id", login.getValue()).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits for the driver to load before opening the coupling screen.
            ActivatedProxy.waitFor(() -> Application.getInstance().getDriver() != null);
            VehicleCouplingFragment.show(main.getSupportFragmentManager());
            // trailer "TR 9" picked as the trailer dialog does, and the request sent
            ((VehicleCouplingFragment) shown(main)).onSelectTruckTrailer(false, CouplingRequest.CouplingAction.COUPLE, "TR 9");
            main.findViewById(R.id.btn_accept).performClick();
            TextView state = main.findViewById(R.id.value_state_trailer);
            // After the request, the trailer state shows the requested text until the server
            // answers.
            ActivatedProxy.waitFor(() -> state.getText().toString().equals(main.getString(R.string.coupling_reqstate_req)));

            // the server's answer: TR 9 coupled
            coupling.onResponse(new JSONObject("{\"R\":[{\"D\":{\"list\":[{\"ASSET\":{\"ID\":\"7\",\"NAME\":\"BOX 7\"},"
                    + "\"EVENT\":{\"AD_COUPLED_ASSETS\":[\"9\"],\"AD_COUPLING_TYPES\":[\"ON_DEMAND\"]}},{\"ASSET\":{\"ID\":\"9\",\"NAME\":\"TR 9\"}}]}}]}"));
            ActivatedProxy.waitFor(() -> state.getText().toString().equals(main.getString(R.string.coupling_reqstate_success)));
        } finally {
            proxy.close();
        }
    }

    /** A scan from the device's scanner service, as ScanCtrlClient receives it. */
    private void scanWithDevice(String barcode) throws RemoteException {
        Message scan = Message.obtain(null, 3);
        Bundle data = new Bundle();
        // ScanCtrlClient reads the barcode from the "scanData" key.
        data.putString("scanData", barcode);
        scan.setData(data);
        // mScanClient is set only after MainActivity's client has registered, so this must run
        // after the activity is set up.
        mScanClient.send(scan);
        // The scan's work runs on the main looper, so it takes effect only after idling.
        idle();
    }

    @Test
    public void stopScansAndCameraResultsReachTheirScreens() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("session.driver.id", mDriver.getUniqueId()).commit();
        Application.getInstance().updateDriver(mDriver);
        // a started frigotrans stop of a running tour: one consignment with one pallet, one task
        // with a barcode and a photo item
        mTour = Tour.createDummy2("1");
        mTour.setStatus(100);
        // The tour's first stop is the one the test opens and scans against.
        TourStop stop = mTour.getStops().get(0);
        stop.setState(TourStop.State.STARTED);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);
        Shipment pallet = mTour.getShipments().get(0);
        pallet.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);
        // The pallet's barcode is what the second scan sends; the first scan differs from it in
        // its last two digits only.
        pallet.setProductBarcode("340123450000000017");
        Consignment consignment = new Consignment("c1", "Auftrag 5006005");
        consignment.setShipments(new ArrayList<>(Collections.singletonList(pallet)));
        stop.setConsignments(new ArrayList<>(Collections.singletonList(consignment)));
        // The stop shows its one consignment and treats it as ready, so the consignment list has a
        // row to click.
        stop.setNumConsignments2Show(1);
        stop.setAreConsignmentsReady(true);
        ShipmentStates states = new ShipmentStates(); // open and loaded, as the stop's renderer registers them
        states.addState(new ShipmentState(pallet.getType(), 0, 0, R.string.frigo_shipment_state_open, 0));
        states.addState(new ShipmentState(pallet.getType(), 1, 1, R.string.frigo_shipment_state_load_ok, 1));
        stop.setPossibleShipmentStates(states);
        ChecklistItem seal = ChecklistItem.createDummy("cl-seal", 1, "Plombe", ChecklistItem.ValueType.BARCODE, null, false);
        ChecklistItem photo = ChecklistItem.createDummy("cl-photo", 2, "Foto", ChecklistItem.ValueType.PICTURE, null, false);
        // The photo item gets a reference id as well as its type.
        photo.setRefId("4711");
        stop.setTasks(new ArrayList<>(Collections.singletonList(Task.createDummy("t1", 1, Task.Mode.CONFIRM_COMPLETE, 1, "",
                "Beladen", "", "", new ArrayList<>(Arrays.asList(seal, photo)), new ArrayList<>(), new ArrayList<>(), false, 1, new ArrayList<>()))));

        // the tour opens from the login, the stop from the tour, the pallets from the stop
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tour", "1")).setup().get();
        // The "tour" extra makes MainActivity open that tour's screen directly.
        TourFragment tour = (TourFragment) shown(main);
        RecyclerView stops = tour.mStopsRecyclerView;
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        stops.measure(0, 0);
        stops.layout(0, 0, 1000, 2000);
        stops.findViewHolderForAdapterPosition(1).itemView.performClick(); // under the header
        StopFragment stopScreen = (StopFragment) shown(main);
        // The stop screen must show the stop that was clicked.
        assertEquals(stop.getUniqueId(), stopScreen.getStopUniqueId());
        RecyclerView consignments = stopScreen.getView().findViewById(R.id.consignments).findViewById(R.id.list);
        // Row 0 is the only consignment; the click opens its pallets.
        consignments.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(shown(main) instanceof ShipmentsFragment);

        // the device's scanner: a code that no pallet of the stop has, then the pallet's
        scanWithDevice("340123450000000099");
        // A barcode that matches no pallet of the stop only shows this toast.
        assertEquals("Die NVE ist im aktuellen Stopp nicht enthalten.", ShadowToast.getTextOfLatestToast());
        scanWithDevice(pallet.getProductBarcode());
        // The pallet's own barcode opens its details dialog under this tag.
        ShipmentDetailDialogFragmentFT details = (ShipmentDetailDialogFragmentFT) main.getSupportFragmentManager().findFragmentByTag("dialog-shipment-details");
        assertEquals(pallet.getProductName(), ((TextView) details.getDialog().findViewById(R.id.description)).getText().toString());
        details.dismiss();

        // back on the stop, the task's barcode item is filled by the ZXing scanner
        main.onBackPressed();
        // Back returns from the pallets to the stop screen.
        assertTrue(shown(main) instanceof StopFragment);
        ComponentName zxing = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(zxing);
        IntentFilter scans = new IntentFilter("com.google.zxing.client.android.SCAN");
        scans.addCategory(Intent.CATEGORY_DEFAULT);
        // With an activity registered for the SCAN action and the default category,
        // IntentIntegrator finds a scanner app and starts it for a result.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(zxing, scans);
        RecyclerView checklist = stopScreen.getView().findViewById(R.id.products).findViewById(R.id.checklist);
        checklist.measure(0, 0);
        // Laid out so that the checklist's rows exist before they are clicked.
        checklist.layout(0, 0, 1000, 1000);
        TextView sealRow = checklist.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.value);
        sealRow.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // Delivers the scan result to the activity's onActivityResult, which passes it to the row
        // waiting for it.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SEAL-0815"));
        idle();
        // The row shows the item's title followed by the scanned value in parentheses.
        assertEquals("Plombe (SEAL-0815)", sealRow.getText().toString());
        DriverAction filled = mActions.get(mActions.size() - 1);
        assertEquals(DriverAction.Type.CHECKLIST_ITEM, filled.getType());
        assertEquals("cl-seal", filled.getId());
        // Filling the item sends a CHECKLIST_ITEM action with the item id and the scanned value.
        assertEquals("SEAL-0815", filled.getValue1());

        // the photo item's camera writes its picture where the row asked, and returns
        checklist.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file name comes from the Uri the camera was asked to write to, inside the app's
        // pictures directory.
        File picture = new File(new File(main.getExternalFilesDir(null), "pictures"), output.getLastPathSegment());
        // The directory may not exist yet, and FileOutputStream cannot create it.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the row scales the picture in the background
        // With the executor running inline, the scaling and the action it sends finish within this
        // call and the idle below.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        DriverAction photographed = mActions.get(mActions.size() - 1);
        assertEquals(DriverAction.Type.CHECKLIST_ITEM, photographed.getType());
        assertEquals("cl-photo", photographed.getId());
        // value1 is the picture's path, ending in the pictures directory and the file name.
        assertTrue(photographed.getValue1(), photographed.getValue1().endsWith("/pictures/" + picture.getName()));
    }

    @Test
    public void multiLineRowBoundToTheNextItemLeavesTheFirstItemsText() {
        ChecklistItem damage = ChecklistItem.createDummy("cl-1", 1, "Schaden", ChecklistItem.ValueType.STRING_ML, "Palette beschädigt", false);
        ChecklistItem ramp = ChecklistItem.createDummy("cl-2", 2, "Hinweis", ChecklistItem.ValueType.STRING_ML, "Rampe 4", false);
        // writes the values as the stop's task does
        ChecklistAdapter checklist = new ChecklistAdapter(null, new ArrayList<>(Arrays.asList(damage, ramp)), true, new ChecklistAdapter.OnValuesChangedListener() {
            public void onValuesChanged() {}
            public void onValueChanged(ChecklistItem item, String value) {}
            public void on2ValuesChanged(ChecklistItem item, String value1, String value2) {}
            public boolean onValueUpdated(ChecklistItem item, String value) {
                return ChecklistItemHelper.setChecklistItemValue(item, value, null);
            }
        }, null, false);
        // Rows are inflated with the app's theme, so views that need theme attributes can be
        // built.
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        // One view holder is reused for both items, as happens when a row scrolls out of view.
        RecyclerView.ViewHolder row = checklist.createViewHolder(list, checklist.getItemViewType(0));
        checklist.bindViewHolder(row, 0);
        checklist.bindViewHolder(row, 1); // the row scrolled out, recycled for the next item
        // If binding the second item's text into the row had been written back to the first item,
        // damage would now hold "Rampe 4".
        assertEquals("Palette beschädigt", damage.getValue());
        assertEquals("Rampe 4", ramp.getValue());
    }
}
