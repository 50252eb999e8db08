/*
 * Every test builds MainActivity after bindProxy has registered a main-looper Handler as the
 * binder for the proxy service intent, so the activity's data requests are answered by answer. The
 * fields hold what answer returns for the request types that tests vary: the driver, the fuel
 * status, the temperature log, the temperatures and the two config reports. A test sets them
 * before building the activity, or before the next update runs. screens maps each screen name to a
 * factory, and open shows a dialog or replaces the container, then idles the main looper so the
 * transaction and the replies it triggers run before any check.
 */
package eu.ralvara.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetor.app.android.core.test.SystemTestCaptureImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.adapter.TourStopAdapter;
import eu.ralvara.app.event.DeviceConfigReportUpdatedEvent;
import eu.ralvara.app.event.DrivingTimesEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.Chamber;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.CoolingFuel;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.DoorLock;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.Ecoresponse;
import eu.ralvara.common.model.ElevatingRoof;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.LiftData;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.Temperatures;
import eu.ralvara.common.model.Tire;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import de.greenrobot.event.EventBus;

/**
 * Opens each screen and dialog of the app in MainActivity the way its callers do, with the proxy
 * played as in MainActivityTest: it answers the requests for data with the models' dummies. The
 * screens MainActivityTest opens are left out here.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsInflateTest {

    /**
     * Returned for DRIVER requests and installed in the Application. Its actual tour also answers
     * TOUR requests made with that tour's id.
     */
    private Driver mDriver;
    /**
     * Status passed to CoolingFuel.createDummy. It is zero until a test changes it, and a change
     * takes effect at the next COOLING_FUEL request.
     */
    private int mFuelStatus;
    /**
     * Null unless a test sets it. answer sends no reply for a null value, so TEMPERATURE_LOG
     * requests go unanswered by default.
     */
    private TemperatureLog mTemperatureLog;
    /**
     * Starts as the dummy. A test may replace it before the activity is built, since each
     * TEMPERATURES request is answered from this field.
     */
    private Temperatures mTemperatures = Temperatures.createDummy();
    /**
     * Both reports stay null unless a test fills them. The signals report answers DEVRPTUI
     * requests whose id is the TCTRUCK_SIGNALS type name, and this one answers all other DEVRPTUI
     * requests.
     */
    private DeviceConfigReport mConfigReport;
    private DeviceConfigReport mConfigReportSignals;

    /**
     * Runs before each test, so every test starts with a fresh dummy driver, a new binding for the
     * proxy and the session preference rewritten.
     */
    @Before
    public void bindProxy() {
        mDriver = Driver.createDummy();
        // every config flag on but the demo mode, so the screens show all their parts
        ArrayList<ConfigItem> config = new ArrayList<>();
        // Keys outside 1 to 99 are left out of the config entirely.
        for (int key = 1; key < 100; key++) {
            config.add(ConfigItem.createDummy(key, key != 33));
        }
        mDriver.setConfig(config);
        mDriver.setActualVehicle(Vehicle.createDummy("1"));
        mDriver.setActualTrailer(trailer("1001"));
        // Messages sent to this Handler's Messenger are handled on the main looper, so replies are
        // produced only when a test lets that looper run.
        Handler proxy = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                answer(m);
            }
        };
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Robolectric resolves a bindService call for this action and package to the Handler's
        // binder, so the activity's proxy connection talks to answer.
        Intent bind = new Intent("com.zendazo.action.START_PROXY").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, "com.solmetor.app.proxy.standalone.ProxyService"), new Messenger(proxy).getBinder());
        // a device without the scanner service, which MainActivity's ScanCtrlClient binds
        shadowOf(app).declareActionUnbindable("com.zendazo.scanctrl.START_SERVICE");
        // commit writes the driver id synchronously, so it is stored before any activity reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("session.driver.id", mDriver.getUniqueId()).commit();
        Application.getInstance().updateDriver(mDriver);
    }

    /**
     * Replies only to messages whose payload extracts to a RequestData and that carry a replyTo
     * Messenger. Everything else gets no answer, and so does a request type that maps to null. The
     * reply is a successful Response wrapping the value, with arg2 set to the request's arg1 so
     * the requester can match the reply to its request.
     */
    private void answer(Message m) {
        Object data = m.obj != null ? MessageHelper.extractData(m) : null;
        if (!(data instanceof RequestData) || m.replyTo == null) {
            return;
        }
        String id = ((RequestData) data).getId();
        Serializable value;
        switch (((RequestData) data).getType()) {
            case DRIVER: value = mDriver; break;
            // A TOUR request for the driver's own tour gets that very object, so a test that edits
            // the tour sees its edits on screen. Any other id gets a fresh second dummy tour.
            case TOUR: value = mDriver.getActualTour().getUniqueId().equals(id) ? mDriver.getActualTour() : Tour.createDummy2(id); break;
            case VEHICLE: value = Vehicle.createDummy(id); break;
            case TRAILER: value = trailer(id); break;
            case PARTNER: value = Partner.createDummy(id); break;
            case ALARMS: value = Alarms.createDummy(); break;
            case SYSNOTIFICATIONS: value = SysNotifications.createDummy(); break;
            case DIAGNOSTICS: value = Diagnose.createDummy(); break;
            case COMMUNICATION_STATE: value = CommunicationState.createDummy(); break;
            case ECO_RESPONSE: value = Ecoresponse.createDummy(); break;
            case EBS: value = Ebs.createDummy(); break;
            case CHAMBER: value = Chamber.createDummy(1); break;
            case TIRES_TPMS: value = TPMS.createDummy(); break;
            case BBV_BRAKE_PAD_WEAR: value = Brakes.createDummy(); break;
            case TEMPERATURES: value = mTemperatures; break;
            case LIFT_DATA: value = LiftData.createDummy(); break;
            case ELEVATING_ROOF: value = ElevatingRoof.createDummy(); break;
            case DOOR_LOCK: value = DoorLock.createDummy(); break;
            case COOLING_FUEL: value = CoolingFuel.createDummy(60, mFuelStatus); break;
            case TEMPERATURE_LOG: value = mTemperatureLog; break;
            case DEVRPTUI: value = DeviceConfigReport.Type.TCTRUCK_SIGNALS.toString().equals(id) ? mConfigReportSignals : mConfigReport; break;
            default: value = null;
        }
        if (value != null) {
            Message r = MessageHelper.createMessage(new Response(true, value));
            r.arg2 = m.arg1;
            try {
                m.replyTo.send(r);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A trailer with every tab the trailer screen knows but the map. */
    private static Trailer trailer(String id) {
        Trailer trailer = new Trailer();
        trailer.setUniqueId(id);
        trailer.setName("NU 436980");
        // Nine tab codes in this order. trailerOpenedAfterTheMenuOneShowsItsTabs expects one tab
        // view for each.
        trailer.setTabs(new ArrayList<>(Arrays.asList(0, 4, 5, 3, 6, 1, 2, 7, 8)));
        return trailer;
    }

    /**
     * Runs every task that is due on the paused main looper. Fragment transactions, posted rebinds
     * and the proxy's replies all wait for this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows a dialog, or puts a screen into the container; null means the factory opened it itself. */
    private static Fragment open(MainActivity main, Fragment fragment, String tag) {
        // A DialogFragment is shown under the tag. A screen replaces the container and is pushed
        // onto the back stack under the same tag, so either one can be found by tag afterwards.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(main.getSupportFragmentManager(), tag);
        } else if (fragment != null) {
            main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
        }
        // Idling runs the asynchronous commit; without it the lookup would find nothing. When the
        // factory opened its fragment itself under another tag, the lookup still returns null, and
        // everyScreenInflates handles that case through the container.
        idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Builds one factory per screen name from the driver's actual tour, its first stop, its first
     * shipment and model dummies. The LinkedHashMap keeps insertion order, so screens run and
     * failures are listed in a fixed order. Each factory that returns null has already opened its
     * fragment through a static show on the activity's fragment manager.
     */
    private Map<String, Function<MainActivity, Fragment>> screens() {
        Tour tour = mDriver.getActualTour();
        TourStop stop = tour.getStops().get(0);
        Shipment shipment = tour.getShipments().get(0);
        Vehicle vehicle = Vehicle.createDummy("1");
        Trailer trailer = trailer("1001");
        TemperatureAsset asset = TemperatureAsset.createDummy();
        // The asset's id is set to the trailer's id, so the temperature screens ask the proxy
        // about the same trailer that TRAILER requests return.
        asset.setAssetId(trailer.getUniqueId());
        Alarms alarms = Alarms.createDummy();

        Map<String, Function<MainActivity, Fragment>> s = new LinkedHashMap<>();
        s.put("AddShipmentDialogFragmentFT", m -> AddShipmentDialogFragmentFT.newInstance(shipment, stop.getPossibleShipmentStates(), stop.getAreConsignmentsReady(), stop.getDefaultShipmentChamber(), stop.getStopSubType(), stop, tour.getUniqueId(), null, null));
        s.put("AddShipmentDialogFragmentLc", m -> AddShipmentDialogFragmentLc.newInstance(shipment, stop.getPossibleShipmentStates(), stop.getAreConsignmentsReady(), stop.getStopSubType(), stop, tour.getUniqueId(), null));
        s.put("AddTrailerDialogFragment", m -> AddTrailerDialogFragment.newInstance(false, true));
        s.put("AddVehicleDialogFragment", m -> AddVehicleDialogFragment.newInstance());
        s.put("AlarmFragment", m -> AlarmFragment.newInstance(alarms, alarms.getAlarms().get(0)));
        s.put("AlertsDialogFragment", m -> AlertsDialogFragment.newInstance(new ArrayList<>(vehicle.getVehicleAlerts()), vehicle, null));
        s.put("AwaitResponseDialogFragment", m -> AwaitResponseDialogFragment.newInstance(1, 30000L));
        s.put("BlePINChangeFragment", m -> BlePINChangeFragment.newInstance(m));
        s.put("BleServiceActivationFragment", m -> BleServiceActivationFragment.newInstance());
        s.put("BrakePadWearDetailDialogFragment", m -> BrakePadWearDetailDialogFragment.newInstance(BrakePadWear.createDummy(1, 1, 12, BrakePadWear.SensorState.noError), 2, new Date()));
        s.put("BrakePadWearFragment", m -> BrakePadWearFragment.newInstance(vehicle));
        s.put("CallDialogFragment", m -> CallDialogFragment.newInstance(stop.getPhoneNumbers()));
        s.put("ChamberFragment", m -> ChamberFragment.newInstance(1, vehicle));
        s.put("ColorFragment", m -> new ColorFragment());
        s.put("ConfirmDecoupleTrailerDialogFragment", m -> ConfirmDecoupleTrailerDialogFragment.newInstance());
        s.put("ConfirmDeleteMessagesDialogFragment", m -> ConfirmDeleteMessagesDialogFragment.newInstance());
        s.put("ConfirmStopCompletedDialogFragment", m -> ConfirmStopCompletedDialogFragment.newInstance(stop));
        s.put("ConfirmStopProblemDialogFragment", m -> ConfirmStopProblemDialogFragment.newInstance(stop, null));
        s.put("ConsignmentsFragment", m -> ConsignmentsFragment.newInstance(tour, stop, true));
        s.put("CoolingFuelFragment", m -> CoolingFuelFragment.newInstance(vehicle));
        s.put("CustomMessageDialogFragment", m -> CustomMessageDialogFragment.newInstance(mDriver.getCustomMessages()));
        s.put("DataInfoDialogFragment", m -> DataInfoDialogFragment.newInstance(false));
        s.put("DemoDecoupleDialogFragment", m -> DemoDecoupleDialogFragment.newInstance());
        s.put("DeviceConfigPasswordDialogFragment", m -> DeviceConfigPasswordDialogFragment.newInstance());
        s.put("DoorLockFragment", m -> DoorLockFragment.newInstance(vehicle));
        s.put("DownloadIdemUpdateDialogFragment", m -> DownloadIdemUpdateDialogFragment.newInstance());
        s.put("DriverTaskFragment", m -> DriverTaskFragment.newInstance(mDriver.getTasks().get(0)));
        s.put("DrivingLicenceCheckFragment", m -> { DrivingLicenceCheckFragment.show(m.getSupportFragmentManager()); return null; });
        s.put("DrivingTimeFragment", m -> { DrivingTimeFragment.show(m.getSupportFragmentManager()); return null; });
        s.put("DrivingTimesDetailsFragment", m -> DrivingTimesDetailsFragment.newInstance());
        s.put("EBSFragment", m -> EBSFragment.newInstance(trailer));
        s.put("EcoResponseFragment", m -> EcoResponseFragment.newInstance());
        s.put("EcoResponseSmallFragment", m -> EcoResponseSmallFragment.newInstance());
        s.put("ElevatingRoofFragment", m -> ElevatingRoofFragment.newInstance(vehicle));
        s.put("ExportPDFEmailDialogFragment", m -> ExportPDFEmailDialogFragment.newInstance(m.getFilesDir() + "/log.pdf"));
        s.put("GarageFragment", m -> new GarageFragment());
        s.put("IGurtDetailDialogFragment", m -> IGurtDetailDialogFragment.newInstance(new IGurt("1", "00:11:22:33:44:55", 400, 450, -60, 80, new Date(), new Date(), false), 60000L));
        s.put("IGurtFragment", m -> IGurtFragment.newInstance());
        s.put("LeclercShipmentsFragment", m -> LeclercShipmentsFragment.newInstance(stop, tour.getUniqueId()));
        s.put("MapsFragment", m -> MapsFragment.newInstance(trailer));
        s.put("MessageDialogFragment", m -> MessageDialogFragment.newInstance(m.getString(R.string.no_your_next_stop)));
        s.put("NaviCancelRouteDialogFragment", m -> new NaviCancelRouteDialogFragment());
        s.put("NewMessageDialogFragment", m -> new NewMessageDialogFragment());
        s.put("NewTourAvailableDialogFragment", m -> NewTourAvailableDialogFragment.newInstance("1"));
        s.put("NotImplementedFragment", m -> new NotImplementedFragment());
        s.put("NotificationsFragment", m -> { NotificationsFragment.show(m.getSupportFragmentManager()); return null; });
        s.put("PetrolFragment", m -> PetrolFragment.newInstance(vehicle));
        s.put("PleaseWaitDialogFragment", m -> new PleaseWaitDialogFragment());
        s.put("ProfileDrivingTimesDayFragment", m -> ProfileDrivingTimesDayFragment.newInstance());
        s.put("ProfileDrivingTimesWeekFragment", m -> ProfileDrivingTimesWeekFragment.newInstance());
        s.put("ProfileGeneralFragment", m -> ProfileGeneralFragment.newInstance());
        s.put("RecentEventsFragment", m -> new RecentEventsFragment());
        s.put("RecordAudioDialogFragment", m -> RecordAudioDialogFragment.newInstance());
        s.put("RequestTourByNoDialogFragment", m -> RequestTourByNoDialogFragment.newInstance());
        s.put("RequestTourDialogFragment", m -> RequestTourDialogFragment.newInstance("TOUR_REQ_ALL"));
        s.put("SelectChatPartnerDialogFragment", m -> SelectChatPartnerDialogFragment.newInstance());
        s.put("SelectMessageDialogFragment", m -> SelectMessageDialogFragment.newInstance(mDriver.getCustomMessages()));
        s.put("SelectTrailerDialogFragment", m -> SelectTrailerDialogFragment.newInstance(false, true));
        s.put("SelectVehicleDialogFragment", m -> SelectVehicleDialogFragment.newInstance(true));
        s.put("ShipmentConfirmResetDialogFragment", m -> ShipmentConfirmResetDialogFragment.newInstance(shipment));
        s.put("ShipmentDetailDialogFragment", m -> ShipmentDetailDialogFragment.newInstance(shipment, stop.getPossibleShipmentStates()));
        s.put("ShipmentDetailDialogFragmentFT", m -> ShipmentDetailDialogFragmentFT.newInstance(shipment, stop.getPossibleShipmentStates(), stop.getAreConsignmentsReady(), stop.getDefaultShipmentChamber(), stop.getStopSubType(), stop, tour.getUniqueId(), null, null));
        s.put("ShipmentDetailDialogFragmentLc", m -> ShipmentDetailDialogFragmentLc.newInstance(shipment, stop.getPossibleShipmentStates(), stop.getAreConsignmentsReady(), stop.getStopSubType(), stop, null, null));
        s.put("ShipmentSetErrorDialogFragment", m -> ShipmentSetErrorDialogFragment.newInstance(shipment, stop.getPossibleShipmentStates(), stop.getDefaultShipmentChamber(), shipment.getStatus(), null, true));
        s.put("ShipmentsFragment", m -> ShipmentsFragment.newInstance(tour.getUniqueId(), stop, "", stop.getNumConsignments2Show(), true));
        s.put("SignatureFragment", m -> SignatureFragment.newInstance(null, null));
        s.put("SignatureTemperatureFragment", m -> new SignatureTemperatureFragment());
        s.put("StatusFragment", m -> new StatusFragment());
        s.put("StopFragment", m -> StopFragment.newInstance(tour.getUniqueId(), stop.getUniqueId()));
        s.put("StopProblemFragment", m -> StopProblemFragment.newInstance(tour, stop));
        s.put("StopShipmentsFragment", m -> StopShipmentsFragment.newInstance(stop, tour.getUniqueId()));
        s.put("SystemTestUserTestDialog", m -> SystemTestUserTestDialog.newInstance(new SystemTestCaptureImage(), 0));
        s.put("TPMSDetailDialogFragment", m -> TPMSDetailDialogFragment.newInstance(Tire.createDummy(1, 1, 40, 8.5, 1), false, false, 2));
        s.put("TPMSFragment", m -> TPMSFragment.newInstance(vehicle));
        s.put("TailLiftFragment", m -> TailLiftFragment.newInstance());
        s.put("TempLogFragment", m -> TempLogFragment.newInstance(asset.getAssetType(), asset.getAssetName(), asset.getAssetId(), 0, asset.getObuSerialNumber(), asset.getConnType(), asset.getBtAddress(), true, false));
        s.put("TemperatureDetailsFragment", m -> TemperatureDetailsFragment.newInstance(asset));
        s.put("TemperatureLogDialogFragment", m -> TemperatureLogDialogFragment.newInstance(asset.getAssetType(), asset.getAssetName(), asset.getAssetId(), 0, asset.getObuSerialNumber()));
        s.put("TemperatureLogFilterFragment", m -> TemperatureLogFilterFragment.newInstance(vehicle, null, Common.getAllShipments(mDriver), Chamber.createDummy(1)));
        s.put("TemperatureLogFragment", m -> TemperatureLogFragment.newInstance(null, vehicle, TemperatureLog.createInstance(vehicle.getUniqueId(), new Date(0), new Date(), TemperatureLog.ResponseType.DATA_RECEIVED)));
        s.put("TemperaturesFragment", m -> TemperaturesFragment.newInstance(vehicle, 1));
        s.put("TourFragment", m -> TourFragment.newInstance(tour.getUniqueId()));
        s.put("TrailerFragment", m -> TrailerFragment.newInstance(trailer.getUniqueId(), true));
        s.put("TruckBoxConfigFragment", m -> TruckBoxConfigFragment.newInstance());
        s.put("TruckBoxConfigHelpFragment", m -> TruckBoxConfigHelpFragment.newInstance());
        s.put("TruckBoxConfigReportFragment", m -> TruckBoxConfigReportFragment.newInstance());
        s.put("TruckboxConfigHelpContentFragment", m -> TruckboxConfigHelpContentFragment.newInstance("Temp"));
        s.put("VehicleCouplingFragment", m -> { VehicleCouplingFragment.show(m.getSupportFragmentManager()); return null; });
        s.put("VehicleFragment", m -> VehicleFragment.newInstance(vehicle));
        s.put("VehicleTabsFragment", m -> VehicleTabsFragment.newInstance(vehicle.getUniqueId()));
        s.put("WorkStateFragment", m -> new WorkStateFragment());
        return s;
    }

    /**
     * The same run with tablet qualifiers, so the layouts chosen for a wide landscape screen are
     * inflated as well.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void everyScreenInflatesOnATablet() {
        everyScreenInflates();
    }

    /**
     * Builds a fresh activity for each screen, so state from one screen cannot carry into the
     * next. It collects every failure instead of stopping at the first, and the final comparison
     * with an empty string prints all failing names together.
     */
    @Test
    public void everyScreenInflates() {
        StringBuilder failures = new StringBuilder();
        for (Map.Entry<String, Function<MainActivity, Fragment>> screen : screens().entrySet()) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                Fragment shown = open(controller.get(), screen.getValue().apply(controller.get()), screen.getKey());
                // A null lookup means the factory used a static show, so the fragment is taken
                // from the container instead.
                if (shown == null) {
                    shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
                }
                // A dialog counts as inflated when its Dialog exists, and a screen when its view
                // exists.
                assertTrue(screen.getKey(), shown instanceof DialogFragment ? ((DialogFragment) shown).getDialog() != null : shown.getView() != null);
                // Tearing the activity down through pause, stop and destroy also runs the screen's
                // lifecycle callbacks, and anything thrown there counts as this screen's failure.
                controller.pause().stop().destroy();
            } catch (Throwable t) {
                // Catching Throwable also catches AssertionError and errors thrown while
                // inflating, so the loop continues with the next screen.
                System.err.println("FAIL " + screen.getKey());
                t.printStackTrace();
                failures.append(screen.getKey()).append(": ").append(t).append('\n');
            }
        }
        // Holds one line per failing screen: its name and the exception.
        assertEquals("", failures.toString());
    }

    /**
     * Reaches the password dialog as a user does: open diagnostics from the drawer, press
     * maintenance, then enter a wrong password. An idle follows each click so the fragment
     * transaction it started has run.
     */
    @Test
    public void wrongMaintenancePasswordShowsItsError() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_diagnostics).performClick();
        idle();
        main.findViewById(R.id.button_maintenance).performClick();
        idle();
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog-enter-password-for-config")).getDialog();
        ((EditText) dialog.findViewById(R.id.config_pw)).setText("itconfig?");
        // No idle follows this click, so the error has to be visible as soon as the check runs.
        dialog.findViewById(R.id.btn_check_pw).performClick();

        TextView error = dialog.findViewById(R.id.error_msg);
        assertTrue(error.isShown());
        assertEquals(main.getString(R.string.devcfg_password_dialog_error), error.getText().toString());
    }

    @Test
    public void bluetoothSearchShowsWhileTheAnswerHasNoUnits() {
        // the proxy's answer before a search has found a unit
        mTemperatures = new Temperatures();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TemperaturesFragment temperatures = (TemperaturesFragment) open(main, TemperaturesFragment.newInstance(Vehicle.createDummy("1"), 1), "temperatures");
        // The readings content stays hidden while the answer lists no units.
        assertFalse(temperatures.mContentView.isShown());
        assertTrue(temperatures.getView().findViewById(R.id.ble_search_active).isShown());
    }

    @Test
    public void chamberShowsTheReadingsOfTheAnswer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChamberFragment chamber = (ChamberFragment) open(main, ChamberFragment.newInstance(1, Vehicle.createDummy("1")), "chamber");
        idle();
        assertTrue(chamber.getView().findViewById(R.id.setpoint_wrapper).isShown());
        // The expected text formats 5.08 to two decimals with the default locale.
        assertEquals(String.format("%1$.2f °C", 5.08), ((TextView) chamber.getView().findViewById(R.id.setpoint)).getText().toString());
    }

    @Test
    public void tyreDetailsAreNotTitledAsBrakePads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment details = (DialogFragment) open(main, TPMSDetailDialogFragment.newInstance(Tire.createDummy(1, 1, 40, 8.5, 0), false, false, 2), "dialog");
        assertEquals("Details", ((TextView) details.getDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void trailerTemperatureLogListsTimeAndTemperatureOfEachEntry() {
        Date time = new Date(1700000000000L);
        TemperatureLogEntry entry = new TemperatureLogEntry();
        entry.setTimestamp(time);
        // The null middle temperature is left out. Header and grid each have two children, and the
        // grid's second cell joins only 4.5 and -18.25, two spaces apart.
        entry.setTemperatures(new Double[]{4.5, null, -18.25});
        mTemperatureLog = TemperatureLog.createInstance("1001", new Date(0), time, TemperatureLog.ResponseType.DATA_RECEIVED);
        mTemperatureLog.setLogEntries(new ArrayList<>(Arrays.asList(entry)), 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, TemperatureLogFilterFragment.newInstance(null, trailer("1001"), Common.getAllShipments(mDriver), Chamber.createDummy(1)), "temperature-log-filter");
        // The filter's go button starts the log request. The proxy answers from mTemperatureLog,
        // and the idle lets the log screen open under the temperature-log tag.
        main.findViewById(R.id.go).performClick();
        idle();

        TemperatureLogFragment log = (TemperatureLogFragment) main.getSupportFragmentManager().findFragmentByTag("temperature-log");
        assertEquals(2, log.mHeaderView.getChildCount());
        assertEquals(2, log.mGridView.getChildCount());
        // The time cell uses the short date-time format of the default locale.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(time), ((TextView) log.mGridView.getChildAt(0)).getText().toString());
        assertEquals(String.format("%1$.2f °C  %2$.2f °C", 4.5, -18.25), ((TextView) log.mGridView.getChildAt(1)).getText().toString());
    }

    @Test
    public void coolingFuelBarsChangeColourWithTheStatus() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CoolingFuelFragment fuel = (CoolingFuelFragment) open(main, CoolingFuelFragment.newInstance(trailer("1001")), "fuel");
        // Colour of the first bar's current background layer, with status 0 as answered to the
        // first request.
        int online = ((GradientDrawable) fuel.mBar1.getBackground().getCurrent()).getColor().getDefaultColor();

        // the next update, after the data's interval of 5 s, brings the other status
        mFuelStatus = 1;
        // Advances the paused main looper's clock by 5 s and runs the tasks that come due. The
        // request made then is answered with status 1.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        int offline = ((GradientDrawable) fuel.mBar1.getBackground().getCurrent()).getColor().getDefaultColor();
        assertNotEquals(online, offline);
    }

    @Test
    public void tourListsItsStopsAndAStopShowsItsAddress() {
        // Started with the tour extra, MainActivity opens the tour screen under the tour tag.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tour", mDriver.getActualTour().getUniqueId());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        TourFragment tour = (TourFragment) main.getSupportFragmentManager().findFragmentByTag("tour");
        RecyclerView.Adapter adapter = tour.mStopsRecyclerView.getAdapter();
        List<String> names = new ArrayList<>();
        TourStopAdapter.StopViewHolder second = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is created and bound by hand rather than through layout, so every stop
            // is read whatever the screen size. Only StopViewHolder rows count as stops.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(tour.mStopsRecyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holder instanceof TourStopAdapter.StopViewHolder) {
                names.add(((TourStopAdapter.StopViewHolder) holder).nameView.getText().toString());
                // Keeps the holder of the second stop found, skipping other row types, so it can
                // be clicked below.
                second = names.size() == 2 ? (TourStopAdapter.StopViewHolder) holder : second;
            }
        }
        assertEquals(Arrays.asList("Beispielwerk AG", "Musterlogistik KG", "Beispielchemie AG", "Musterhandel OHG"), names);

        second.itemView.performClick();
        idle();
        StopFragment stop = (StopFragment) main.getSupportFragmentManager().findFragmentByTag("tourstop");
        assertEquals("Musterlogistik KG", stop.mTitleView.getText().toString());
        // The location text holds more than this street line, so the check uses contains and
        // reports the full text on failure.
        assertTrue(stop.mLocationView.getText().toString(), stop.mLocationView.getText().toString().contains("Beispielallee 1"));
    }

    @Test
    public void newMessagesWithoutAPartnerAskForOne() {
        // The newmsgs target makes the activity ask for a chat partner first, through the dialog
        // looked up below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("target", "newmsgs");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog-select-chat-partner")).getDialog();
        ListAdapter partners = dialog.getListView().getAdapter();
        // There is one list row per chat partner, and text1 of each row shows that partner's
        // description.
        assertEquals(mDriver.getChatPartners().size(), partners.getCount());
        TextView first = partners.getView(0, null, dialog.getListView()).findViewById(android.R.id.text1);
        assertEquals(mDriver.getChatPartners().get(0).getDescription(), first.getText().toString());
    }
    @Test
    public void tourWithOnlyAnEndDateShowsThatDay() throws Exception {
        Tour tour = mDriver.getActualTour();
        // With no planned start, the date shown comes from the planned end, prefixed with Pl. and
        // written as day, month and two-digit year.
        tour.setStartPlanned(null);
        tour.setEndPlanned(new SimpleDateFormat("dd.MM.yy HH:mm").parse("25.09.14 10:00"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TourFragment shown = (TourFragment) open(main, TourFragment.newInstance(tour.getUniqueId()), "tour");
        assertEquals("Pl. 25.09.14", shown.mPlannedDateView.getText().toString());
    }

    @Test
    public void trailerOpenedAfterTheMenuOneShowsItsTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrailerFragment fromMenu = (TrailerFragment) open(main, TrailerFragment.newInstance("1001", true), "trailer-menu");
        // Opened with true as the second argument, the trailer screen keeps its tabs hidden.
        assertFalse(fromMenu.mTabs.isShown());

        TrailerFragment trailer = (TrailerFragment) open(main, TrailerFragment.newInstance("1001"), "trailer");
        // Opened without that argument, after the first, the screen shows its tabs, one view for
        // each tab code of the answered trailer.
        assertTrue(trailer.mTabs.isShown());
        assertEquals(9, trailer.mTabs.getChildCount());
    }

    @Test
    public void drivingTimesDayViewSaysNoExtensionIsLeft() {
        DrivingTime drivingTime = new DrivingTime();
        drivingTime.setDataFailure(false);
        // No data failure and no extension time left select the no-extension hint.
        drivingTime.setAddDrivingTimeLeft(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrivingTimesDetailsFragment details = (DrivingTimesDetailsFragment) open(main, DrivingTimesDetailsFragment.newInstance(), "driving-times");
        // The event goes straight to the handler method instead of being posted on the bus, so no
        // delivery or idle is needed.
        details.onEventMainThread(new DrivingTimesEvent(drivingTime, null));
        assertEquals("No driving time extension possible", details.mDrivingHint.getText().toString());
    }

    @Test
    public void configReportTakesSignalsWithoutAVehicleSection() {
        mConfigReport = new DeviceConfigReport();
        mConfigReport.init();
        mConfigReport.state = DeviceConfigReport.State.TODO;
        mConfigReportSignals = new DeviceConfigReport();
        mConfigReportSignals.dataRequestedType = DeviceConfigReport.Type.TCTRUCK_SIGNALS;
        mConfigReportSignals.init();
        // The signals report has no vehicle section and is READY. The screen must accept it
        // without one.
        mConfigReportSignals.devConfigVehicleReport = null;
        mConfigReportSignals.state = DeviceConfigReport.State.READY;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TruckBoxConfigReportFragment report = (TruckBoxConfigReportFragment) open(main, TruckBoxConfigReportFragment.newInstance(), "report");

        assertFalse(report.getView().findViewById(R.id.report_send).isEnabled());

        // the proxy tells of new signals, and the screen asks for them: with them the report is ready
        EventBus.getDefault().post(new DeviceConfigReportUpdatedEvent());
        // Idling runs the screen's request for signals and the answer from mConfigReportSignals,
        // after which sending is enabled.
        idle();
        assertTrue(report.getView().findViewById(R.id.report_send).isEnabled());
    }
}
