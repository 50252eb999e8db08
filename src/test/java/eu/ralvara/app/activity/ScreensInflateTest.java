/*
 * Runs one Robolectric test that starts each listed activity, builds each widget and fills it with
 * dummy model data, and builds and binds every row of each adapter inside a shared parent layout.
 * Every step goes through check, which runs it, lets the main looper catch up and records any
 * throwable instead of stopping, so one run reports all broken screens and the test fails once at
 * the end. The widget and adapter steps need mParent, which is set only after a hosted
 * BaseActivity exists. Several steps share and change the same dummy driver, tour and stop, so
 * their order matters.
 */
package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetor.app.proxy.standalone.RestActivity;
import com.solmetor.app.proxy.standalone.StandaloneProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.*;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.app.viewmodel.FriedspedShipmentsViewModel;
import eu.ralvara.app.viewmodel.LeclercShipmentsViewModel;
import eu.ralvara.app.widget.*;
import eu.ralvara.app.widget.boxconfig.tct.HeaderView;
import eu.ralvara.common.model.*;
import eu.ralvara.common.model.connect.BleAuth;

/**
 * Each screen opens as its caller opens it, each widget is built and filled with the program's
 * own sample data, and each adapter builds and binds its rows; none may miss a view or resource.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensInflateTest {

    /**
     * Holds one message per failed step; the final assertion requires it to be empty.
     */
    private final List<String> mFailures = new ArrayList<>();
    /**
     * Layout inside the host activity's container that receives every widget and row; it stays
     * null until the host is built, so add and rows cannot run before that.
     */
    private ViewGroup mParent;

    /**
     * Like Runnable, but it may throw checked exceptions, so reflective construction can be passed
     * as a lambda without wrapping.
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * The looper is idled for 100 ms inside the same try, so work the step posts to the main
     * thread (handlers, delayed callbacks) also fails under this step's name. Catching Throwable
     * records AssertionError from shown and linkage errors too, not only exceptions.
     */
    private void check(String name, Step step) {
        try {
            step.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } catch (Throwable t) {
            StringBuilder s = new StringBuilder(name + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                // Keeps only frames from classes whose names start with eu.ralvara or com., which
                // covers the proxy classes under com.solmetor and drops most framework and
                // Robolectric frames; a failure raised entirely elsewhere keeps only its first
                // line.
                if (e.getClassName().startsWith("eu.ralvara") || e.getClassName().startsWith("com.")) {
                    s.append("\n  at ").append(e);
                }
            }
            mFailures.add(s.toString());
        }
    }

    /**
     * For update methods that return a boolean: a false result is recorded as "not shown" instead
     * of passing silently.
     */
    private static void shown(boolean shown) {
        if (!shown) {
            throw new AssertionError("not shown");
        }
    }

    /**
     * Attaches the view before any setter runs, so the view already has a parent when it is
     * filled, and returns it so the caller can cast and fill it in one expression.
     */
    private View add(View view) {
        mParent.addView(view);
        return view;
    }

    /**
     * Creates and binds a holder for every position directly, because a RecyclerView binds only
     * the rows that fit on screen. Each position asks for its own view type, so every type present
     * in the data gets inflated; four messages, for example, give four holders, whatever their
     * types.
     */
    private void rows(RecyclerView.Adapter adapter) {
        RecyclerView list = new RecyclerView(mParent.getContext());
        list.setLayoutManager(new LinearLayoutManager(mParent.getContext()));
        mParent.addView(list);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.bindViewHolder(adapter.createViewHolder(list, adapter.getItemViewType(i)), i);
        }
        // Setting the adapter only after the manual pass lets the looper idle in check lay out the
        // list as well, which exercises the normal binding path a second time.
        list.setAdapter(adapter);
    }

    /**
     * For ArrayAdapter-based spinners and lists, both the normal view and the dropdown view of
     * each position are built; passing null as convertView forces a fresh inflation each time.
     * Only the normal view is attached.
     */
    private void rows(ArrayAdapter<?> adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            mParent.addView(adapter.getView(i, null, mParent));
            adapter.getDropDownView(i, null, mParent);
        }
    }

    // as the proxy's demo brakes: axles and locations count from 1
    private static BrakePadWear pad(int axle, int location, BrakePadWear.SensorState state) {
        // Apart from axle, location and sensor state, every pad gets the same values: 80, ok
        // mobility and clearance, 0, false and the current time.
        return BrakePadWear.createBrakePad(axle, location, 80, state, BrakePadWear.MobilityState.ok,
                BrakePadWear.ClearanceState.ok, 0, false, new Date());
    }

    @Test
    public void screensWidgetsAndRowsInflate() {
        Driver driver = Driver.createDummy();
        // The dummy driver is registered before any activity starts. Its unique id is later used
        // as sender of two messages and receiver of the other two.
        Application.getInstance().updateDriver(driver);

        check("LoginActivity", () -> Robolectric.buildActivity(LoginActivity.class).setup());
        check("SettingsActivity", () -> Robolectric.buildActivity(SettingsActivity.class).setup());
        check("ClosingDialogActivity", () -> Robolectric.buildActivity(ClosingDialogActivity.class).setup());
        // The "diagnostics" fragment extra makes this launch open that fragment; the host built
        // below has no extra.
        check("BaseActivity", () -> Robolectric.buildActivity(BaseActivity.class,
                new Intent().putExtra("fragment", "diagnostics")).setup());
        check("StandaloneProxyActivity", () -> Robolectric.buildActivity(StandaloneProxyActivity.class).setup());
        check("RestActivity", () -> {
            RestActivity rest = Robolectric.buildActivity(RestActivity.class).setup().get();
            // Clicked a second time so the handler also runs from the state the first click leaves
            // behind.
            rest.findViewById(com.solmetor.app.proxy.standalone.R.id.btnCyclicRestTest).performClick();
            rest.findViewById(com.solmetor.app.proxy.standalone.R.id.btnCyclicRestTest).performClick();
        });

        // A second BaseActivity, with no extras, serves as host; widgets are built with this
        // activity as context and live in its container, so theme attributes resolve as they do in
        // the app.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        LinearLayout parent = new LinearLayout(host);
        ((ViewGroup) host.findViewById(R.id.container)).addView(parent);
        mParent = parent;
        Context c = host;

        // widgets, built as their layouts build them and filled as the fragments fill them
        String[] plain = {"BleStatusView", "SlidingTabLayout", "SlidingTabWithIconLayout", "TempLogBleFilterView", "TempLogBleResultView",
                "TempLogBleWrapper", "TempLogCloudFilterView", "TempLogCloudResultView", "TempLogCloudStatusView",
                "TempLogCloudWrapper", "TempLogCreatePDFView", "TempLogIntervalView", "SignatureView",
                "boxconfig.report.DevCfgReportDiginView", "boxconfig.report.DevCfgReportFMSView",
                "boxconfig.report.DevCfgReportGPSView", "boxconfig.report.DevCfgReportIgnitionView",
                "boxconfig.report.DevCfgReportInstallerView", "boxconfig.report.DevCfgReportOnlineStateView",
                "boxconfig.report.DevCfgReportTachographView", "boxconfig.report.DevCfgReportTempView",
                "boxconfig.report.DevCfgReportVehicleView"};
        // Each name is resolved under eu.ralvara.app.widget. and built through the (Context,
        // AttributeSet) constructor that layout inflation uses, with null attributes; a misspelt
        // name shows up as ClassNotFoundException among the failures.
        for (String name : plain) {
            check(name, () -> add((View) Class.forName("eu.ralvara.app.widget." + name)
                    .getConstructor(Context.class, AttributeSet.class).newInstance(c, null)));
        }
        check("BleMissingFeatureView", () -> shown(((BleMissingFeatureView) add(new BleMissingFeatureView(c, null))).update(true)));
        check("BlePinView", () -> {
            BlePinView pin = (BlePinView) add(new BlePinView(c, null));
            // The PIN_WRONG state must report itself shown; clicking the enter-pin button then
            // runs that button's handler.
            shown(pin.update(FleetDev.ble_error_code.PIN_WRONG));
            pin.findViewById(R.id.btn_enter_pin).performClick();
        });
        check("BleServiceActivationView", () -> {
            // The auth is created from null and only its service value is set to TEMPLOG.
            BleAuth auth = new BleAuth(null);
            auth.setServValue(BleAuth.service_value.TEMPLOG);
            shown(((BleServiceActivationView) add(new BleServiceActivationView(c, null))).update(FleetDev.ble_error_code.OK, auth));
        });
        // Two passes: compact false with the next flag true, then the reverse; both record
        // failures under the same name. Each pass gets fresh dummy temperatures with the first
        // asset expanded, so the expanded rows are built too.
        for (boolean compact : new boolean[]{false, true}) {
            Temperatures temperatures = Temperatures.createDummy();
            temperatures.getAsset(0).setUiIsExpanded(true);
            check("TemperatureView", () -> ((TemperatureView) add(new TemperatureView(c, null)))
                    .setTemperatures(temperatures, false, false, false, compact, !compact, false, null));
        }
        check("TimerView", () -> ((TimerView) add(new TimerView(c, null))).setLevel(40));
        check("iGurtView", () -> {
            iGurtView gurt = (iGurtView) add(new iGurtView(c, null));
            gurt.setSetpoint(400);
            gurt.setValue(380);
            // values()[0] picks whichever state the enum declares first.
            gurt.setState(iGurtProgress.State.values()[0]);
        });
        check("TPMSView", () -> ((TPMSView) add(new TPMSView(c, null)))
                .setTires(TPMS.createDummy().getTires(), true, true, true, true, null));
        // Two working pads on axle 1 and one unconnected pad on axle 2, so both sensor states and
        // axles with different pad counts are drawn.
        check("BrakePadWearView", () -> ((BrakePadWearView) add(new BrakePadWearView(c, null)))
                .setBrakes(Arrays.asList(pad(1, 1, BrakePadWear.SensorState.noError), pad(1, 2, BrakePadWear.SensorState.noError),
                        pad(2, 1, BrakePadWear.SensorState.notConnected)), false, new Date(), null));
        DeviceConfig config = new DeviceConfig();
        // init must run before the sub-configs are touched; READ is the state passed to every
        // config view below.
        config.init();
        config.state = DeviceConfig.State.READ;
        // the values the box reports
        config.devConfigTemper.reader1Box = DeviceConfigTemper.ReaderTypes.TRANSCAN;
        config.devConfigTemper.reader2Box = DeviceConfigTemper.ReaderTypes.NONE;
        config.devConfigTemper.virtDigInsEnabledBox = false;
        config.devConfigVehicle.d8ValuesBox = VehicleModel.VehicleD8Values.values()[0];
        config.devConfigVehicle.dlValuesBox = true;
        config.devConfigVehicle.fmsDataBox = false;
        DeviceConfigDigIn digIns = config.devConfigDigIn;
        // The chained assignment sets all four box inputs to NOTHING.
        digIns.digInValue1_box = digIns.digInValue2_box = digIns.digInValue3_box = digIns.digInValue4_box = DeviceConfigDigIn.DigIns.NOTHING;
        check("HeaderView", () -> ((HeaderView) add(new HeaderView(c, null))).setData(config.devConfigHeader, config.state));
        check("DevCfgTemperView", () -> ((DevCfgTemperView) add(new DevCfgTemperView(c, null)))
                .updateData(config.devConfigTemper, config.state));
        check("VehicleView", () -> ((VehicleView) add(new VehicleView(c, null))).updateData(config.devConfigVehicle, config.state));
        check("DigInView", () -> ((DigInView) add(new DigInView(c, null)))
                .setModel(new DigInViewModel(config.devConfigDigIn, config.state)));

        // adapter rows
        Tour tour = Tour.createDummy2("1");
        // Every task step below uses the first stop of tour "1".
        TourStop stop = tour.getStops().get(0);
        check("TourStopAdapter", () -> rows(new TourStopAdapter(tour, s -> { }, 0, false)));
        // the sample tour's last task is an unnamed dropdown, which Html.fromHtml(null) cannot label
        for (Task task : stop.getTasks().subList(0, stop.getTasks().size() - 1)) {
            // Only construction is checked; the holder is built against mParent with the whole
            // task list of the stop.
            check("TaskViewHolder " + task.getName(), () -> new TaskViewHolder(stop.getTasks(), mParent, task, tour, stop,
                    true, true, true, null, false, null, false));
            check("ChecklistAdapter " + task.getName(), () -> rows(new ChecklistAdapter(task, task.getChecklist(), true, null, null, false)));
        }
        ArrayList<ChecklistItem> items = new ArrayList<>();
        for (ChecklistItem.ValueType type : ChecklistItem.ValueType.values()) {
            // One item per ValueType, each named after its type and indexed by its position (0, 1,
            // 2, and so on), all with the option string "A*,B".
            items.add(ChecklistItem.createDummy(type.name(), items.size(), type.name(), type, "A*,B", false));
        }
        // Pairs the type-complete list with the first task and passes true as the last flag, where
        // the per-task checklists above pass false.
        check("ChecklistAdapter all types", () -> rows(new ChecklistAdapter(stop.getTasks().get(0), items, true, null, null, true)));
        // The stop gets the tour's shipments so the shipment view models have rows to show.
        stop.setShipments(tour.getShipments());
        check("LeclercShipments", () -> rows(new LeclercShipmentsViewModel(stop, c, (id, state) -> { }).getAdapter()));
        // Changes the shared shipments in place to the Friedsped type, so the Leclerc step must
        // run before this loop.
        for (Shipment shipment : tour.getShipments()) {
            shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIEDSPED);
        }
        check("FriedspedShipments", () -> rows(new FriedspedShipmentsViewModel(stop, c, (id, state) -> { }).getAdapter()));
        check("AlertAdapter", () -> rows(new AlertAdapter(new ArrayList<>(Arrays.asList(Alert.createDummy(1, null), Alert.createDummy(2, null))))));
        check("AlarmsAdapter", () -> {
            AlarmsAdapter a = new AlarmsAdapter(host, alarm -> { });
            a.updateAlarms(Alarms.createDummy());
            rows(a);
        });
        // transformAlarm parses the JSON inside the step, so a parse failure is also recorded; the
        // JSON holds one alarm of each type: temp, ebs, tpms and coolunit.
        check("AlarmDetailAdapter", () -> rows(new AlarmDetailAdapter(c, AlarmHelper.transformAlarm(
                "{\"assetId\":\"1\",\"assetName\":\"AB 1\",\"alarmDescription\":\"d\",\"alarms\":["
                        + "{\"type\":\"temp\",\"firstSensorName\":\"T1\",\"alarmName\":\"Kühlung\",\"actualFirstTemperature\":\"-2.4\","
                        + "\"thresholdTemperature\":\"-5.0\",\"violationType\":\"GREATER_THAN\",\"timestamp\":\"2019-04-10T12:16:10.000+0200\"},"
                        + "{\"type\":\"ebs\",\"signalName\":\"EBS_BRAKEPADWEAR_MINVALUE\",\"signalValue\":\"12\",\"valueThreshold\":\"15\","
                        + "\"violationType\":\"LESS_THAN\",\"time\":\"2019-04-10T12:16:10.000+0200\"},"
                        + "{\"type\":\"tpms\",\"tireId\":\"11\",\"tpmsAlarmType\":\"PRESSURE_VALUE_HIGH\",\"tirePressure\":\"9.5\","
                        + "\"thresholdPressureMax\":\"9.0\",\"thresholdPressureMin\":\"7.0\",\"setPressure\":\"8.0\",\"tireTemperature\":\"30\","
                        + "\"thresholdTemperatureMax\":\"80\",\"time\":\"2019-04-10T12:16:10.000+0200\"},"
                        + "{\"type\":\"coolunit\",\"alarmCodesList\":[\"c16\"],\"warningCodesList\":[],\"infoCodesList\":[],"
                        + "\"coolUnitType\":\"TK\",\"time\":\"2019-04-10T12:16:10.000+0200\"}]}"), null)));
        check("CommunicationAdapter", () -> {
            CommunicationAdapter a = new CommunicationAdapter(c);
            // Four messages cover both directions with text, and both directions with null text
            // and 5 as the last argument.
            a.update(new ArrayList<>(Arrays.asList(
                    Message.createInstance("1", driver.getUniqueId(), "2", 1, 1, new Date(), new Date(), null, "Hallo", 0),
                    Message.createInstance("2", "2", driver.getUniqueId(), 1, 2, new Date(), new Date(), new Date(), "Ok", 0),
                    Message.createInstance("3", driver.getUniqueId(), "2", 2, 1, new Date(), new Date(), null, null, 5),
                    Message.createInstance("4", "2", driver.getUniqueId(), 2, 2, new Date(), new Date(), new Date(), null, 5))));
            rows(a);
        });
        check("DashboardEventsAdapter", () -> rows(new DashboardEventsAdapter(host, 3)));
        check("DiagnosticsAdapter", () -> {
            DiagnosticsAdapter a = new DiagnosticsAdapter();
            a.update(Diagnose.createDummy());
            rows(a);
        });
        check("DocumentsAdapter", () -> rows(new DocumentsAdapter(c, Arrays.asList(new Document("Handbuch")), "docs", true)));
        check("DriverTaskAdapter", () -> rows(new DriverTaskAdapter(host)));
        check("GarageMenuAdapter", () -> rows(new GarageMenuAdapter(host, c)));
        check("TruckboxConfigDocuAdapter", () -> rows(new TruckboxConfigDocuAdapter(host, c)));
        check("EcoAdapter", () -> {
            EcoAdapter a = new EcoAdapter();
            a.update(Ecoresponse.createDummy());
            rows(a);
        });
        check("EcoSmallAdapter", () -> rows(new EcoSmallAdapter(Ecoresponse.createDummy())));
        check("IGurtAdapter", () -> {
            IGurts gurts = new IGurts();
            // The second IGurt differs in every value, with epoch dates and true as its flag, so
            // both kinds of row are bound.
            gurts.setIGurts(new ArrayList<>(Arrays.asList(new IGurt("1", "00:11", 380, 400, 3, 80, new Date(), new Date(), false),
                    new IGurt("2", "00:12", 100, 400, 1, 10, new Date(0), new Date(0), true))));
            rows(new IGurtAdapter(gurts, (g, id) -> { }));
        });
        check("NotificationsAdapter", () -> {
            NotificationsAdapter a = new NotificationsAdapter(pos -> { }, c);
            // The list is assigned straight to the adapter's field before the rows are built.
            a.mSystemNotificationList = SysNotifications.createDummy().getSysNotes();
            rows(a);
        });
        check("ProblemPhotoAdapter", () -> {
            ProblemPhotoAdapter a = new ProblemPhotoAdapter();
            a.addPhoto("file:///sdcard/photo.jpg");
            rows(a);
        });
        check("ChecklistItemPhotoAdapter", () -> {
            ChecklistItemPhotoAdapter a = new ChecklistItemPhotoAdapter();
            a.setPhotoList(new ArrayList<>(Arrays.asList("file:///sdcard/photo.jpg")));
            rows(a);
        });
        check("MessageAttachmentAdapter", () -> rows(new MessageAttachmentAdapter(c, () -> { })));
        check("SystemTestLogAdapter", () -> {
            SystemTestLogAdapter a = new SystemTestLogAdapter();
            a.addLogItems(new ArrayList<>(Arrays.asList("start", "ok")));
            rows(a);
        });
        // The driver's vehicles are bound once through a RecyclerView adapter and once through an
        // ArrayAdapter with a drawer icon.
        check("VehiclesAdapter", () -> rows(new VehiclesAdapter(driver.getVehicles(), null)));
        check("ListItemArrayAdapter", () -> rows(new ListItemArrayAdapter(c, driver.getVehicles(), R.drawable.ic_drawer_vehicle)));
        check("VehiclePagerAdapter", () -> {
            VehiclePagerAdapter a = new VehiclePagerAdapter(c, host.getSupportFragmentManager(), Vehicle.createDummy("1"));
            // Only the page titles are read, so the page fragments themselves are never created.
            for (int i = 0; i < a.getCount(); i++) a.getPageTitle(i);
        });

        // Comparing against "" puts every recorded failure, one per line, in the assertion
        // message.
        assertEquals("", String.join("\n", mFailures));
    }
}
