/*
 * Callbacks for a view that shows temperature-log PDF data: clear it, show or hide it, and take in
 * results.
 */
package eu.ralvara.common.model.templog;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;

import java.util.ArrayList;

public interface TempLogPDFDataListener {
    void Clear();
    void ShowPDFData();
    void HidePDFData();
    /**
     * Cloud results carry a success flag, the log, the filter used, the start and end times as
     * strings, and an int request id.
     */
    void OnUpdateDataCloud(boolean success, TemperatureLog log, TemperatureLogFilter filterUsed, String startTime, String endTime, int requestId);

    void OnUpdateData(boolean[] state, ArrayList<TempLogEntry> entries, ArrayList<TempLogConfig> configs, FleetDev device, String sensorName);
}
