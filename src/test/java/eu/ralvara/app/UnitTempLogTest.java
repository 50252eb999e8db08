package eu.ralvara.app;

import static eu.ralvara.app.FleetServerTest.shown;
import static eu.ralvara.app.FleetServerTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solmetor.app.proxy.standalone.ActivatedProxy;
import com.zendazo.lib_devmgr.btdevconn.GwProDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.fragment.DashboardFragment;
import eu.ralvara.app.fragment.TemperaturesFragment;
import eu.ralvara.app.fragment.TrailerFragment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The temperature log of the on-board unit (GwProDeviceStandIn) over Bluetooth: the trailer's
 * temperature screen finds the unit by its Bluetooth search, the unit's log screen asks for the
 * last 24 hours, and the unit's records show in the result view and reach the Zebra printer; the
 * last 12 hours, which hold no record, bring no entries.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitTempLogTest {

    @Test
    public void unitsTemperatureLogShowsAndPrints() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Granted in advance so that the Bluetooth permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The print dialog later has its first entry clicked, and this is the only bonded device.
        BluetoothDevice printer = adapter.getRemoteDevice("00:22:58:0A:0B:0C");
        shadowOf(printer).setName("ZQ520");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        GwProDeviceStandIn unit = new GwProDeviceStandIn("00:11:22:33:44:55", "GWPRO4711", "TRUCK7", "356938035643809");
        unit.logConfig(7, "HH-AB 123", "PT1000,-40,60,S100_1", "PT1000,-40,60,S200_2");
        // An hour in milliseconds, 3,600,000, so 20 * hour is 72,000,000 ms; the product is
        // computed in long.
        long hour = 3600 * 1000;
        unit.logTemperatures(new Date(System.currentTimeMillis() - 20 * hour), 4.5, -18.0);
        unit.logTemperatures(new Date(System.currentTimeMillis() - 19 * hour), 4.7, -18.2);
        // The unit starts advertising only after its configuration and both records are logged, so
        // the search finds it complete.
        unit.advertise();
        ActivatedProxy proxy = new ActivatedProxy();
        shadowOf(app).declareActionUnbindable("com.zendazo.scanctrl.START_SERVICE");
        // The proxy and the unit are closed in finally, so a failed assertion does not leave them
        // running for the next test.
        try {
            MainActivity main = FleetServerTest.logIn().get();
            FleetServerTest.row(((DashboardFragment) shown(main)).mActionRecyclerView, main.getString(R.string.navdrawer_trailer)).performClick();
            TrailerFragment trailer = (TrailerFragment) shown(main);
            ActivatedProxy.waitFor(() -> temperatures(trailer) != null);
            ((CompoundButton) temperatures(trailer).findViewById(R.id.ble_search_active)).setChecked(true);
            // the unit found, it is listed with its temperature log
            until(() -> temperatures(trailer).findViewById(R.id.temp_log_btn_wrapper) != null);
            assertTrue(texts(temperatures(trailer)).contains("TRUCK7"));
            temperatures(trailer).findViewById(R.id.temp_log_btn_wrapper).performClick();
            View screen = shown(main).getView();
            View log = screen.findViewById(R.id.temp_log_ble_wrapper);

            screen.findViewById(R.id.btn_last_24h).performClick();
            // The 24-hour button only picks the interval; the request is sent by request().
            request(screen);
            TextView count = log.findViewById(R.id.cnt_entries);
            until(() -> count.getText().toString().equals("2"));
            log.findViewById(R.id.show_templog).performClick();
            // Cells are trimmed because they may carry padding; containsAll ignores both order and
            // repeats.
            List<String> table = texts(log.findViewById(R.id.temp_entries)).stream().map(String::trim).collect(Collectors.toList());
            assertTrue(table.toString(), table.containsAll(List.of("T1", "T2", "+4.5", "-18.0", "+4.7", "-18.2")));

            log.findViewById(R.id.btn_print_zebra).performClick();
            ActivatedProxy.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
            // The form feed marks the end of the label, so the whole label has arrived once the
            // collected text ends with it.
            until(() -> label(sink).endsWith("\f"));
            String printed = label(sink);
            assertTrue(printed, printed.contains("+4.5   -18.0") && printed.contains("+4.7   -18.2") && printed.contains("356938035643809"));

            // an interval without records: the unit answers with none
            screen.findViewById(R.id.btn_last_12h).performClick();
            request(screen);
            // When there are no records, the count view shows this text instead of a number.
            until(() -> count.getText().toString().equals(main.getString(R.string.gw_pro_diag_notavailable)));
            log.findViewById(R.id.show_templog).performClick();
            // Nothing is listed, so the result area stays hidden even after show_templog.
            assertEquals(View.GONE, log.findViewById(R.id.temp_log_result_wrapper).getVisibility());
        } finally {
            proxy.close();
            unit.close();
        }
    }

    /** Reads the temperature log over Bluetooth once the screen offers it (no request running). */
    private static void request(View screen) throws Exception {
        // The button is disabled while a request runs; waiting for it keeps the click from being
        // lost.
        until(() -> screen.findViewById(R.id.btn_req_templog).isEnabled());
        screen.findViewById(R.id.btn_req_templog).performClick();
    }

    /**
     * Text is collected across calls because each read consumes the sink's bytes. JUnit creates a
     * new instance for each test, so the buffer starts empty.
     */
    private final StringBuilder received = new StringBuilder();

    /** What reached the printer so far. */
    private String label(InputStream sink) {
        try {
            // Reads only the bytes that are available, so the read never blocks. With none
            // available, the array is empty, read returns 0 and nothing is appended.
            byte[] bytes = new byte[sink.available()];
            received.append(new String(bytes, 0, sink.read(bytes), StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            // Rethrown unchecked so that label() can be used inside BooleanSupplier lambdas.
            throw new AssertionError(e);
        }
        return received.toString();
    }

    /** Waits until the condition holds, the screens' clock (their polls) running ten times as fast. */
    private static void until(BooleanSupplier condition) throws Exception {
        // Runs at most 300 rounds, about 30 s of real time and 300 s of looper time. If the
        // condition still fails after that, the assert below reports it as a failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The temperature screen that the trailer screen shows. */
    private static View temperatures(TrailerFragment trailer) {
        // Returns null until a TemperaturesFragment has been created with a view, which is what
        // the waitFor on the trailer screen polls for.
        for (Fragment f : trailer.getChildFragmentManager().getFragments()) {
            if (f instanceof TemperaturesFragment && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }
}
