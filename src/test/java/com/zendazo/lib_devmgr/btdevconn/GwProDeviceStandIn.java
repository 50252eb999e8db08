package com.zendazo.lib_devmgr.btdevconn;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Test-side stand-in for a GW_PRO on-board unit on Robolectric's Bluetooth shadows: it advertises
 * its name and asset, offers the GATT services the connection requires, and answers what is written
 * to it the way the connection parses it: the imei characteristic, signal requests by group and
 * signal id from its own signal table, and the data pin (error 3 while a pin is required and none
 * was written, 4 for a wrong one). A temperature-log request (context, start and end in seconds)
 * it answers, once notifications are on, with its logger config and the records its caller gave it
 * (logConfig, logTemperatures) inside the asked interval, as notifications of at most MTU - 3
 * bytes: context, length, error, the config and record sections and a no-more-data byte. GATT
 * callbacks reach the app on a separate thread, as from a real Bluetooth stack.
 */
public class GwProDeviceStandIn {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RW = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;

    final BluetoothDevice device;
    private final String name;
    private final String asset;
    private final String imei;
    /** group id << 8 | signal id -> value: a String (type 0) or an Integer (type 2) */
    final Map<Integer, Object> signals = new ConcurrentHashMap<>();
    volatile String requiredPin = null;
    /** Reads answered on the reading thread, before the read returns, as a Bluetooth stack may. */
    volatile boolean readsAnsweredAtOnce = false;
    /** While false, the unit (still starting) offers no services, so a discovery is refused. */
    volatile boolean servicesReady = true;
    /** Set once the app has the link's state from the unit. */
    volatile boolean linked = false;
    private volatile ShadowBluetoothGatt gattServer;
    private volatile BluetoothGattService[] services;
    private volatile String writtenPin = null;
    private final BluetoothGattCharacteristic signalResponse =
            new BluetoothGattCharacteristic(BtReadSignalsQueue.SIGNALS_RESPONSE_CHA_GWPRO, RW, 0);
    private final BluetoothGattCharacteristic templogResponse =
            new BluetoothGattCharacteristic(BtReadSignalsQueue.TEMPLOG_RESPONSE_CHA_GWPRO, RW, 0);
    private volatile boolean notifying = false;
    private volatile int mtu = 23;
    /** the logger config: id, licence plate, then up to 8 sensor configs */
    private volatile byte[] logConfig = new byte[0];
    private volatile int logConfigId = 0;
    /** the log's temperature records as the unit sends them (length, time in seconds, type, ...) */
    private final List<byte[]> logRecords = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();

    public GwProDeviceStandIn(String address, String name, String asset, String imei) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.asset = asset;
        this.imei = imei;
        signals.put(1 << 8 | 1, imei);
        templogResponse.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, 0));
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** The config of the unit's temperature logger: its id, licence plate and sensor configs. */
    public void logConfig(int id, String plate, String... sensors) {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        byte[] p = plate.getBytes(StandardCharsets.ISO_8859_1);
        c.write(id); c.write(id >> 8); c.write(p.length); c.write(p, 0, p.length);
        for (int i = 0; i < 8; i++) {
            byte[] sc = (i < sensors.length ? sensors[i] : "").getBytes(StandardCharsets.ISO_8859_1);
            c.write(sc.length); c.write(sc.length >> 8); c.write(sc, 0, sc.length);
        }
        logConfigId = id;
        logConfig = c.toByteArray();
    }

    /** A temperature record of the log: its time and one temperature (°C) per channel. */
    public void logTemperatures(Date time, double... celsius) {
        long seconds = time.getTime() / 1000;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        int length = 9 + 2 * celsius.length;
        r.write(length); r.write(length >> 8);
        writeInt(r, seconds);
        r.write(1);
        r.write(logConfigId); r.write(logConfigId >> 8);
        for (double t : celsius) {
            // tenths of a degree above -60 °C; the upper 6 bits share their byte with state 1 (valid)
            int raw = (int) Math.round((t + 60) * 10);
            r.write(raw); r.write(1 << 6 | (raw >> 8) & 0x3F);
        }
        logRecords.add(r.toByteArray());
    }

    private static void writeInt(ByteArrayOutputStream out, long value) {
        out.write((int) value); out.write((int) (value >> 8)); out.write((int) (value >> 16)); out.write((int) (value >> 24));
    }

    /**
     * Advertises every 200 ms (flags, complete name, manufacturer data "A" + asset) to the scans
     * running on the default adapter.
     */
    public void advertise() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2); adv.write(0x01); adv.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
        adv.write(n.length + 1); adv.write(0x09); adv.write(n, 0, n.length);
        byte[] a = ("A" + asset).getBytes(StandardCharsets.ISO_8859_1);
        adv.write(a.length + 3); adv.write(0xFF); adv.write(0xFF); adv.write(0xFF); adv.write(a, 0, a.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -60, 0L);
        radio.scheduleWithFixedDelay(() -> {
            try {
                for (ScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            } catch (RuntimeException ignored) {
                // a scan started or stopped meanwhile: the next advertisement reaches it
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    public void close() {
        radio.shutdownNow();
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService sig = new BluetoothGattService(BtReadSignalsQueue.SIGNALS_SERVICE_GWPRO, 0);
        sig.addCharacteristic(new Written(BtReadSignalsQueue.SIGNALS_REQUEST_CHA_GWPRO));
        sig.addCharacteristic(signalResponse);
        byte[] id = imei.getBytes(StandardCharsets.ISO_8859_1);
        byte[] imeiValue = new byte[id.length + 1];
        imeiValue[0] = (byte) imeiValue.length;
        System.arraycopy(id, 0, imeiValue, 1, id.length);
        BluetoothGattCharacteristic imeiCha = new BluetoothGattCharacteristic(BtReadSignalsQueue.READ_IMEI_CHA_GWPRO, RW, 0);
        imeiCha.setValue(imeiValue);
        sig.addCharacteristic(imeiCha);
        BluetoothGattService templog = new BluetoothGattService(BtReadSignalsQueue.TEMPLOG_SERVICE_GWPRO, 0);
        templog.addCharacteristic(new Written(BtReadSignalsQueue.TEMPLOG_REQEST_CHA_GWPRO));
        templog.addCharacteristic(templogResponse);
        BluetoothGattService pin = new BluetoothGattService(BtReadSignalsQueue.PIN_SERVICE_GWPRO, 0);
        pin.addCharacteristic(new Written(BtReadSignalsQueue.PIN_WRITE_CHA_GWPRO));
        pin.addCharacteristic(new Written(BtReadSignalsQueue.PIN_CHANGE_REQUEST_CHA_GWPRO));
        pin.addCharacteristic(new BluetoothGattCharacteristic(BtReadSignalsQueue.PIN_CHANGE_RESPONSE_CHA_GWPRO, RW, 0));
        BluetoothGattService act = new BluetoothGattService(BtReadSignalsQueue.ACTIVATION_SERVICE_GWPRO, 0);
        act.addCharacteristic(new Written(BtReadSignalsQueue.ACTIVATION_REQUEST_CHA_GWPRO));
        act.addCharacteristic(new BluetoothGattCharacteristic(BtReadSignalsQueue.ACTIVATION_RESPONSE_CHA_GWPRO, RW, 0));
        services = new BluetoothGattService[]{sig, templog, pin, act};
        gattServer = shadow;
        if (servicesReady) {
            offerServices();
        }
        shadow.allowCharacteristicNotification(templogResponse);
        shadow.setGattCallback(new Radio(shadow.getGattCallback()));
    }

    /** The unit's services become discoverable on the link it has. */
    public void offerServices() {
        servicesReady = true;
        for (BluetoothGattService s : services) {
            gattServer.addDiscoverableService(s);
        }
    }

    /** A characteristic the app writes to: the unit handles the bytes as they arrive. */
    private class Written extends BluetoothGattCharacteristic {
        Written(UUID uuid) {
            super(uuid, RW, 0);
        }

        @Override
        public boolean setValue(byte[] value) {
            boolean res = super.setValue(value);
            if (getUuid().equals(BtReadSignalsQueue.PIN_WRITE_CHA_GWPRO)) {
                writtenPin = new String(value, StandardCharsets.ISO_8859_1);
            } else if (getUuid().equals(BtReadSignalsQueue.SIGNALS_REQUEST_CHA_GWPRO) && value != null && value.length == 3) {
                signalResponse.setValue(answerSignal(value[0], value[1], value[2]));
            }
            return res;
        }
    }

    private byte pinError() {
        if (requiredPin != null && writtenPin == null) {
            return 3;
        }
        return (byte) (requiredPin != null && !requiredPin.equals(writtenPin) ? 4 : 0);
    }

    private byte[] answerSignal(byte ctx, byte group, byte signal) {
        byte error = pinError();
        Object value = signals.get((group & 0xFF) << 8 | (signal & 0xFF));
        byte[] v = new byte[0];
        byte type = 0;
        if (value instanceof Integer) {
            int i = (Integer) value;
            v = new byte[]{(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
            type = 2;
        } else if (value != null) {
            v = value.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        int dataLen = (error != 0) ? 5 : 9 + v.length;
        byte[] out = new byte[dataLen + 1];
        out[0] = ctx;
        out[1] = (byte) dataLen; out[2] = (byte) (dataLen >> 8); out[3] = (byte) (dataLen >> 16); out[4] = (byte) (dataLen >> 24);
        out[5] = error;
        if (error == 0) {
            out[6] = group;
            out[7] = signal;
            out[8] = (byte) (value != null ? 0 : 2);
            out[9] = type;
            System.arraycopy(v, 0, out, 10, v.length);
        }
        return out;
    }

    /**
     * The answer to a temperature-log request: context, length (of what follows it), error; then
     * the config section and the record section, each led by its length (its own 4 bytes
     * included), and the more-data byte (0).
     */
    private byte[] answerTempLog(byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(request[0]);
        writeInt(out, 0);
        byte error = pinError();
        out.write(error);
        if (error == 0) {
            long start = readInt(request, 1);
            long end = readInt(request, 5);
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            for (byte[] record : logRecords) {
                long time = readInt(record, 2);
                if (time >= start && time <= end) {
                    records.write(record, 0, record.length);
                }
            }
            byte[] config = logConfig;
            writeInt(out, 4 + (config.length > 0 ? 2 + config.length : 0));
            if (config.length > 0) {
                out.write(2 + config.length); out.write(2 + config.length >> 8);
                out.write(config, 0, config.length);
            }
            writeInt(out, 4 + records.size());
            out.write(records.toByteArray(), 0, records.size());
            out.write(0);
        }
        byte[] answer = out.toByteArray();
        int length = answer.length - 1;
        answer[1] = (byte) length; answer[2] = (byte) (length >> 8); answer[3] = (byte) (length >> 16); answer[4] = (byte) (length >> 24);
        return answer;
    }

    private static long readInt(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    /** Hands each GATT event to the app on the unit's radio thread. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            radio.execute(() -> {
                app.onConnectionStateChange(gatt, status, newState);
                linked = true;
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            GwProDeviceStandIn.this.mtu = mtu;
            radio.execute(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (readsAnsweredAtOnce) {
                app.onCharacteristicRead(gatt, c, status);
            } else {
                radio.execute(() -> app.onCharacteristicRead(gatt, c, status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            radio.execute(() -> app.onCharacteristicWrite(gatt, c, status));
            if (c.getUuid().equals(BtReadSignalsQueue.TEMPLOG_REQEST_CHA_GWPRO) && notifying && c.getValue().length == 9) {
                byte[] answer = answerTempLog(c.getValue());
                for (int at = 0; at < answer.length; at += mtu - 3) {
                    byte[] part = Arrays.copyOfRange(answer, at, Math.min(answer.length, at + mtu - 3));
                    // the stack sets the value just before it hands the notification on
                    radio.execute(() -> {
                        templogResponse.setValue(part);
                        app.onCharacteristicChanged(gatt, templogResponse);
                    });
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            radio.execute(() -> app.onCharacteristicChanged(gatt, c));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == templogResponse) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            radio.execute(() -> app.onDescriptorWrite(gatt, d, status));
        }
    }
}
