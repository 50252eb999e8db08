package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.InstallConfig;

import java.util.ArrayList;
import java.util.Date;

public class VehicleObuDataDiagnostics extends InstallConfig {
	private GWProDiagnosticsCategories.CategoryState state;
	private String comment;

	private ArrayList<OBUSignal> signals2Display = null;
	private Date signalTimestamp = null;
	
	/**
	 * Set or cleared only through the two image actions of applyDiagnosticsUiChange; init copies
	 * it and clearValues clears it.
	 */
	private String positionImageFilename = null;
	
	public static String[] signalNames = new String[] {"wwan_IMEI", "int_Hostname", "int_RootFsVersion", "int_PwrCtrlVersion", 
		"int_HwVersion", "int_SWVersion", "int_SWVersionTR", "sys_ApplicationMode", "gps_NumSats", 
		"gps_Fix", "odo_TotalVehDist", "wwan_IMSI", "wwan_Signal", "hw_BattVoltage", "hw_ExtVoltage", "hw_Ext2Voltage" };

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

	
	
	@Override
	public VehicleObuDataDiagnostics getCopy() {
		VehicleObuDataDiagnostics vd = new VehicleObuDataDiagnostics();
		vd.init(this, this.mObu);
		
		return vd;
	}
	
	public void setConfigFromObuConfig(InstallConfig configFromObu, OBU obu) {
		if(configFromObu == null)
			return;
		
		// don't reset diagnostics once its state has left 'todo'
		if(this.state != null && this.state != GWProDiagnosticsCategories.CategoryState.TODO )
			return;
				
		super.init(configFromObu, obu);

		// initial state depends on whether the category is activated
		this.state = GWProDiagnosticsCategories.getInitState(this.state, this.isActivated);
		
	}
	
	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields userInputfield, String value) {
		if(userInputfield == null)
			return false;
		
		switch(userInputfield) {
			case STATUS:
				try {
					// A null or unknown state name throws inside valueOf. It is swallowed, so the
					// state is kept and false is returned.
					this.setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
					return true;
				} catch (Exception e) {
				}
				break;
			case COMMENT:
				this.setComment(value);
				return true;
			case ADDITIONAL_POSITION_IMAGE:
				this.setPositionImageFileName(value);
				return true;
			case RESET_POSITION_IMAGE:
				// The passed value is ignored; the filename is simply set to null.
				this.resetPositionImageFileName(value);
				return true;
			default: 
				break;
		}		
		
		return false;
	}
	
	public void init(VehicleObuDataDiagnostics src, OBU obu) {
		// Runs before the null check, so the inherited install configuration is initialised from
		// src even when src is null.
		super.init(src, obu);
		
		if(src == null)
		{
			this.state = null;
			this.comment = null;

			this.signals2Display = null;
			this.signalTimestamp = null;
			
			this.positionImageFilename = null;
		}
		else
		{
			this.state = src.getState();
			this.comment = src.getComment();

			this.signals2Display = GWProDiagnosticsCategories.copySignalsList(src.getCategorySignals());
			this.signalTimestamp = src.getSignalTimestamp();
			
			this.positionImageFilename = src.getPositionImageFilename();
		}
	}
	
	
	public void updateSignalsFromObu(GWProSignals signals) {
		// read the signals only while the category is in state 'todo'
		if(signals != null && signals.getDataFailure() == Boolean.FALSE && this.state == GWProDiagnosticsCategories.CategoryState.TODO) {
			this.signalTimestamp = signals.getTimestamp();
			
			//extract the required signals for this category and store them in the diagnostics object
			setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(VehicleObuDataDiagnostics.signalNames, signals));
		}
	}
	
	@Override
	public void clearValues(String group) 
	{
		// Only a null or empty group or the vehicle OBU group name triggers clearing.
		if(group == null || group.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_VEHICLE_OBU.toString().equals(group))
		{
			// For a non-empty group, the inherited clearValues receives the install group name
			// instead of the vehicle OBU name. A null or empty group is passed through unchanged,
			// which keeps the clear-everything case.
			super.clearValues(group != null && group.length() != 0 ? GWProConfigCategories.UserInputFields.GROUP_INSTALL.toString() : group);
			
			this.state = null;
			this.comment = null;

			this.signals2Display = null;
			this.signalTimestamp = null;
			this.positionImageFilename = null;
		}
	}
	
	
	public String getPositionImageFilename() {
		return this.positionImageFilename;
	}
	private void setPositionImageFileName(String filename) {
		this.positionImageFilename = filename;
	}
	private void resetPositionImageFileName(String filename) {
		this.positionImageFilename = null;
	}
}
