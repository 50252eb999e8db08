/*
 * Holds a box configuration header: the current and previously known box IMEI, two sending
 * intervals and a shutdown delay. It can check whether the IMEI has changed, and getCopy carries
 * every field across, including the roaming interval that neither constructor sets.
 */
package eu.ralvara.common.model.boxconfig.tct;

public class HeaderModel {
	public String boxImei=null;
	public String last_boxImei=null;
	public int sending_interval_seconds;
	public int sending_interval_seconds_roaming;
	public int shutdown_delay_minutes;

	public HeaderModel(String boxImei, int sending_interval_seconds, int shutdown_delay_minutes){
		this.boxImei=boxImei;
		this.sending_interval_seconds=sending_interval_seconds;
		this.shutdown_delay_minutes=shutdown_delay_minutes;
	}

	public HeaderModel(String boxImei,String last_boxImei, int sending_interval_seconds, int shutdown_delay_minutes){
		this.boxImei=boxImei;
		this.last_boxImei=last_boxImei;
		this.sending_interval_seconds=sending_interval_seconds;
		this.shutdown_delay_minutes=shutdown_delay_minutes;
	}

	/**
	 * True only when a current IMEI exists and differs from last_boxImei, so a null last_boxImei
	 * with a non-null boxImei counts as a change.
	 */
	public boolean isObuChangeDetected(){
		return boxImei != null && !boxImei.equals(last_boxImei);
	}

	public HeaderModel getCopy(){
		HeaderModel copy=new HeaderModel(boxImei,last_boxImei,sending_interval_seconds,shutdown_delay_minutes);
		copy.sending_interval_seconds_roaming=sending_interval_seconds_roaming;
		return copy;
	}
}
