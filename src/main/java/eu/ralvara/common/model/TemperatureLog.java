/*
 * Groups temperature log entries for one asset and one time interval into two channels, indices 0
 * and 1, together with a response type. setLogEntries ignores any other index, and getLogEntries
 * returns null for it. getCopy duplicates the entry lists through TemperatureLogEntry.getCopy but
 * shares the asset id and the interval dates with the original.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Container for temperature data in a time interval.
 */
public class TemperatureLog implements Serializable {

  private static final long serialVersionUID = Constants.serialVersionUID;

	public enum ResponseType {
		DATA_RECEIVED,
		NO_DATA_RECEIVED,
		TIMEOUT,
		DATA_ERROR,
		WRONG_CTX,
		ABORTED,
	}


	private String  assetId;
	private Date    intervalStart;
	private Date    intervalEnd;
	private ArrayList<TemperatureLogEntry> logEntries0;
	private ArrayList<TemperatureLogEntry> logEntries1;
	private ResponseType responseType;


	/**
	 * The dates are stored as given, not copied, so the log shares them with the caller.
	 */
	public static TemperatureLog createInstance(String assetId, Date intervalStart, Date intervalEnd, ResponseType respType) {
		TemperatureLog temperatureLog = new TemperatureLog();
		temperatureLog.setAssetId(assetId);
		temperatureLog.setInterval(intervalStart, intervalEnd);
		temperatureLog.setResponseType(respType);
		return temperatureLog;
	}

	/**
	 * Without a response type, which stays null; only the cloud log path sets and reads one.
	 */
	public static TemperatureLog createInstance(String assetId, Date intervalStart, Date intervalEnd) {
		return createInstance(assetId, intervalStart, intervalEnd, null);
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public Date getIntervalStart() {
		return intervalStart;
	}

	public Date getIntervalEnd() {
		return intervalEnd;
	}

	public void setInterval(Date intervalStart, Date intervalEnd) {
		this.intervalStart = intervalStart;
		this.intervalEnd = intervalEnd;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	public void setResponseType(ResponseType responseType) {
		this.responseType = responseType;
	}

	public ArrayList<TemperatureLogEntry> getLogEntries(int idx) {
		return (idx == 0) ? logEntries0 : (idx == 1) ? logEntries1 : null;
	}

	/**
	 * Skips null channels, so a list position need not match the channel index: with only channel
	 * 1 set, the result has one element, and element 0 is channel 1. Each call builds a new outer
	 * list, but the inner lists are the stored ones.
	 */
	public ArrayList<ArrayList<TemperatureLogEntry>> getLogEntriesList() {
		ArrayList<ArrayList<TemperatureLogEntry>> listLogEntries = new ArrayList<ArrayList<TemperatureLogEntry>>();
		if (logEntries0!=null)
				listLogEntries.add(logEntries0);
		if (logEntries1!=null)
			listLogEntries.add(logEntries1);
		return listLogEntries;
	}

	/**
	 * Any index other than 0 or 1 leaves the log unchanged and raises no error.
	 */
	public void setLogEntries(ArrayList<TemperatureLogEntry> logEntries, int idx) {
		if (idx == 0) {
			this.logEntries0 = logEntries;
		} else if (idx == 1) {
			this.logEntries1 = logEntries;
		}
	}

	/**
	 * Entry lists must not contain null, because getCopy is called on each element. An empty list
	 * becomes null in the copy, so an original with an empty channel 0 yields a copy whose
	 * getLogEntriesList leaves that channel out.
	 */
	public TemperatureLog getCopy() {
		TemperatureLog tempLog = createInstance(this.assetId, this.intervalStart, this.intervalEnd, this.responseType);
		ArrayList<TemperatureLogEntry> listCopy0 = null;
		if (logEntries0!=null && logEntries0.size() > 0) {
			listCopy0 = new ArrayList<TemperatureLogEntry>();
			for (TemperatureLogEntry entry : logEntries0) {
				listCopy0.add(entry.getCopy());
			}
		}
		tempLog.setLogEntries(listCopy0, 0);
		ArrayList<TemperatureLogEntry> listCopy1 = null;
		if (logEntries1!=null && logEntries1.size() > 0) {
			listCopy1 = new ArrayList<TemperatureLogEntry>();
			for (TemperatureLogEntry entry : logEntries1) {
				listCopy1.add(entry.getCopy());
			}
		}
		tempLog.setLogEntries(listCopy1, 1);
		return tempLog;
	}
}
