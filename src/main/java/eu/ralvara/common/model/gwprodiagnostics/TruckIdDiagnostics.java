package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.helper.BleSignalsHelper;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.TruckIdConfig;

import java.util.ArrayList;
import java.util.Date;

public class TruckIdDiagnostics extends TruckIdConfig {

	public static String[] signalNames = new String[] { "ble_Scan", "bt_TruckID" };

	private GWProDiagnosticsCategories.CategoryState state;
	private String comment;

	private ArrayList<OBUSignal> signals2Display = null;
	private Date signalTimestamp = null;

	/**
	 * Null when no valid ble_Scan value was read; an empty list when a scan was read but held no
	 * entry of type "ID".
	 */
	private ArrayList<String> truckid_tags_found = null;
	
	public void setSignalTimestamp(Date signalTimestamp) {
		this.signalTimestamp = signalTimestamp;
	}
	public Date getSignalTimestamp() {
		return signalTimestamp;
	}

	public ArrayList<OBUSignal> getCategorySignals() {
		return signals2Display;
	}
	public void setCategorySignals(ArrayList<OBUSignal> cateGorySignals) {
		this.signals2Display = cateGorySignals;
	}

	public void setState(GWProDiagnosticsCategories.CategoryState state){
		this.state = state;
	}
	public GWProDiagnosticsCategories.CategoryState getState() {
		return this.state;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = cutString(comment, super.getMaxLenCommentText());
	}

	public ArrayList<String> getTruckIdTagsFound() {
		return truckid_tags_found;
	}

	@Override
	public TruckIdDiagnostics getCopy()
	{
		TruckIdDiagnostics tid = new TruckIdDiagnostics();
		tid.init(this, this.mObu);
		
		return tid;
	}
	
	public void setConfigFromObuConfig(TruckIdConfig configFromObu, OBU obu)
	{
		if(configFromObu == null)
			return;

		// don't reset diagnostics once its state has left 'todo', unless the activation changed
		if(hasCategoryActiveValueChanged(configFromObu) == false && this.state != null && this.state != GWProDiagnosticsCategories.CategoryState.TODO )
			return;
		else if(hasCategoryActiveValueChanged(configFromObu) == true)
			this.state = null;
				
		
		super.init(configFromObu, obu);

		// initial state depends on whether the category is activated
		this.state = GWProDiagnosticsCategories.getInitState(this.state, this.isActivated);
	}

	
	public void init(TruckIdDiagnostics src, OBU obu) 
	{
		super.init(src, obu);
		
		if(src == null)
		{
			this.state = null;
			this.comment = null;
			this.signals2Display = null;
			this.signalTimestamp = null;
			this.truckid_tags_found = null;
		}
		else
		{
			this.state = src.getState();
			this.comment = src.getComment();

			this.signals2Display = GWProDiagnosticsCategories.copySignalsList(src.getCategorySignals());
			
			this.signalTimestamp = src.getSignalTimestamp();
			
			// Tags are copied one by one into a new list, so source and copy can be changed
			// independently. An empty source gives an empty list and a null source gives null.
			if(src.getTruckIdTagsFound() != null) {
				if(src.getTruckIdTagsFound().size() > 0) {
					this.truckid_tags_found = new ArrayList<String>(src.getTruckIdTagsFound().size());
					for(String s : src.getTruckIdTagsFound())
						truckid_tags_found.add(s);
				}
				else
					this.truckid_tags_found = new ArrayList<String>();
			}
			else
				this.truckid_tags_found = null;
		}
	}

	@Override
	public void clearValues(String group) 
	{
		// A null or empty group clears everything, as does the truck ID group name; other groups
		// leave this object untouched.
		if(group == null || group.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_TRUCKID.toString().equals(group))
		{
			super.clearValues(group);
			
			this.state = null;
			this.comment = null;

			this.signals2Display = null;
			this.signalTimestamp = null;
			this.truckid_tags_found = null;
		}
	}

	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields userInputfield, String value) {
		if(userInputfield == null)
			return false;
		
		switch(userInputfield) {
			case STATUS:
				try {
					// A null or unknown state name throws inside valueOf. It is swallowed, leaving
					// the state unchanged and returning false.
					this.setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
					return true;
				} catch (Exception e) {
				}
				break;
			case COMMENT:
				this.setComment(value);
				return true;
			default: 
				break;
		}		
		
		return false;
	}
	
	public void updateSignalsFromObu(GWProSignals signals) {
		// read the signals only while the category is in state 'todo'
		if(signals != null && signals.getDataFailure() == Boolean.FALSE && this.state == GWProDiagnosticsCategories.CategoryState.TODO) {
			this.signalTimestamp = signals.getTimestamp();
			
			//extract the required signals for this category and store them in the diagnostics object
			setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(TruckIdDiagnostics.signalNames, signals));

			// Reset on every accepted read, so tags from an earlier scan vanish when this read has
			// no valid ble_Scan value.
			this.truckid_tags_found = null;
			if (this.signals2Display != null) {
				for (OBUSignal obuSignal : this.signals2Display) {
					if("ble_Scan".equals(obuSignal.getName()) && 
					   obuSignal.getState() == OBUSignal.signalState.VALID && 
					   obuSignal.getValue() != null) {
						// Created before parsing, so a valid scan with no accepted entry still
						// leaves an empty list. If more than one ble_Scan entry is present, the
						// last one replaces earlier results.
						this.truckid_tags_found = new ArrayList<String>();

						ArrayList<String[]> tags_found = BleSignalsHelper.getBleSensorsFieldsFromBleScan(obuSignal);
						if(tags_found != null && tags_found.size() > 0) {
							for(String[] ble_sensor_i : tags_found) {
								// Field 0 of an entry is stored as the tag when field 3 is "ID".
								// An entry too short to index, or any other exception, skips only
								// that entry.
								try {
									// field 3 holds the sensor type
									if(isAccteptedBtSensorType(ble_sensor_i[3]))
										this.truckid_tags_found.add(ble_sensor_i[0]);
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts only the exact, case-sensitive type "ID"; null gives false.
	 */
	public boolean isAccteptedBtSensorType(String type2check) {
		if(type2check != null && "ID".equals(type2check))
			return true;
		
		return false;
	}
}
