package eu.ralvara.common.helper;

import eu.ralvara.common.model.OBUSignal;

import java.util.ArrayList;

public class BleSignalsHelper {

    /**
     * Extract from a BLESCAN message value the list of BLE beacons information.
     * Records are separated by ';' or '\n', fields by ','.
     *
     * ex. input:
     *    00:00:00:00:00:01, Sensor A, 2, 1, 27.35, C, 77, %, 2020/06/05 08:37:46\n00:00:00:00:00:02 , Sensor B, 3, 1, 21.06, C, 58, %, 2020/06/04 15:11:14
     * ex. output
     *    [ [00:00:00:00:00:01, Sensor A, 2, 1, 27.35, C, 77, %, 2020/06/05 08:37:46],
     *      [00:00:00:00:00:02, Sensor B, 3, 1, 21.06, C, 58, %, 2020/06/04 15:11:14] ]
     *
     * @param bleScanSignal the BLE scan signal, may be null
     * @return java.util.ArrayList of beacons with at least 5 fields each, spaces around fields trimmed; null if none
     */
    public static ArrayList<String[]> getBleSensorsFieldsFromBleScan(OBUSignal bleScanSignal){
        // Stays null when no record qualifies, so callers must check for null rather than for an
        // empty list.
        ArrayList<String[]> list = null;
        if (bleScanSignal!=null) {
            String value = bleScanSignal.getValue();
            if (value != null) {
                // Each pass takes the text up to the nearer of ';' and '\n'. Setting i to the
                // separator lets i++ step past it.
                for (int i=0; i<value.length(); i++) {
                    int semi = value.indexOf(";", i);
                    int io = value.indexOf("\n", i);
                    if (io!=-1 && (semi==-1|| io < semi))
                        semi = io;
                    String beacon = null;
                    if (semi!=-1) {
                        beacon = value.substring(i, semi);
                        i = semi;
                    }
                    else {
                        beacon = value.substring(i);
                        i = value.length();
                    }
                    try {
                        String[] fields = beacon.split("\\s*,\\s*"); // trim all spaces between values
                        // Records with fewer than 5 fields are dropped, including empty ones
                        // between consecutive separators, so "a;;b" yields no records.
                        if (fields != null && fields.length >= 5) {
                            if (list == null) {
                                list = new ArrayList<String[]>();
                            }
                            list.add(fields);
                        }
                    }
                    catch (Exception e) {
                        // silent ignore invalid BLE record
                    }
                }
            }
        }
        return list;
    }
}
