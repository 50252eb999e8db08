package eu.ralvara.common.model.templog;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;

import java.util.ArrayList;

public interface TempLogResultsListener {
    void clearResults();

    /**
     * Results come either as entry and config lists for a device and sensor, or as a
     * TemperatureLog with asset index and filter.
     */
    void OnUpdateFilteredResults(long intervalSeconds, boolean[] sensorsSelected, ArrayList<TempLogEntry> filteredEntries, ArrayList<TempLogConfig> configs, FleetDev connectedDevice, String connectedSerialNumber);

    void OnUpdateFilteredResultsCloud(TemperatureLog temperatureLog, Integer assetIdx, TemperatureLogFilter filter, TemperatureLog filteredLog);
}
