package eu.ralvara.common.model.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import eu.ralvara.common.model.OBU;

/**
 * The unit's temperature-log answer as the Bluetooth connection hands it to TempLogBLE: context,
 * length, error, the config section and the record section (each led by its length, its own 4
 * bytes included) and the more-data byte.
 */
public class TempLogDataTest {

    @Test
    public void configsAfterAPlateOnlyAndAnEmptyConfigAreReadFromTheirOwnBytes() {
        ByteArrayOutputStream configs = new ByteArrayOutputStream();
        // logger 3: header and plate, no sensor part
        byte[] plate = "AB 1".getBytes(StandardCharsets.ISO_8859_1);
        word(configs, 5 + plate.length); word(configs, 3); configs.write(plate.length); configs.write(plate, 0, plate.length);
        // an empty slot: its length only
        word(configs, 2);
        // logger 7 with two sensors
        ByteArrayOutputStream c7 = new ByteArrayOutputStream();
        plate = "HH-AB 123".getBytes(StandardCharsets.ISO_8859_1);
        word(c7, 7); c7.write(plate.length); c7.write(plate, 0, plate.length);
        for (String sensor : new String[]{"PT1000,-40,60,S100_1", "PT1000,-40,60,S200_2", "", "", "", "", "", ""}) {
            byte[] sc = sensor.getBytes(StandardCharsets.ISO_8859_1);
            word(c7, sc.length); c7.write(sc, 0, sc.length);
        }
        word(configs, 2 + c7.size()); configs.write(c7.toByteArray(), 0, c7.size());

        // one temperature record of logger 7: 4.5 and -18.0 °C (tenths above -60 °C, state 1)
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        word(records, 13); integer(records, 1700000000L); records.write(1); word(records, 7);
        word(records, 1 << 14 | 645); word(records, 1 << 14 | 420);

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(1); integer(answer, 0); answer.write(0);
        integer(answer, 4 + configs.size()); answer.write(configs.toByteArray(), 0, configs.size());
        integer(answer, 4 + records.size()); answer.write(records.toByteArray(), 0, records.size());
        answer.write(0);
        byte[] raw = answer.toByteArray();
        raw[1] = (byte) (raw.length - 1); // the length of what follows it (short enough for one byte)

        TempLogBLE log = new TempLogBLE(TempLogBLE.TempLogState.NONE, "GWPRO4711", OBU.OBUType.GW_PRO);
        log.request(1699990000000L, 1700010000000L);
        log.update(TempLogBLE.TempLogState.DATA_RECEIVED, raw);

        TempLogData data = log.getData();
        assertEquals(2, data.getConfigs().size());
        assertEquals(3, data.getConfigs().get(0).getId());
        assertEquals(7, data.getConfigs().get(1).getId());
        assertEquals("HH-AB 123", data.getConfigs().get(1).getLicPlate());
        assertArrayEquals(new int[]{645, 420}, data.getEntries().get(0).getValues());
    }

    private static void word(ByteArrayOutputStream out, int value) {
        out.write(value); out.write(value >> 8);
    }

    private static void integer(ByteArrayOutputStream out, long value) {
        out.write((int) value); out.write((int) (value >> 8)); out.write((int) (value >> 16)); out.write((int) (value >> 24));
    }
}
