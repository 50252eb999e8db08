package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.TempRecorderConfig;
import eu.ralvara.common.model.gwproconfig.TempSensor;

import java.util.ArrayList;
import java.util.Date;

public class TempRecorderDiagnostics extends TempRecorderConfig {
	private GWProDiagnosticsCategories.CategoryState state;
	private String comment;

	private ArrayList<OBUSignal> signals2Display = null;
	private Date signalTimestamp = null;
	/**
	 * Package-private and separate from signalTimestamp; in this class only its setter and getter
	 * touch it.
	 */
	Long timestamp;

	// signals shown for GW_PRO devices
	public static String[] signalNames = new String[] {"int_TRTemp1", "int_TRTemp2", "int_TRTemp3", "int_TRTemp4", "int_TRTemp5", "int_TRTemp6", "int_TRTemp7", "int_TRTemp8" };
	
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

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getTimestamp() {
		return timestamp;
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
		// The comment is trimmed to the inherited maximum length through cutString before it is
		// stored.
		this.comment = cutString(comment, super.getMaxLenCommentText());
	}


	@Override
	public TempRecorderDiagnostics getCopy()
	{
		TempRecorderDiagnostics trd = new TempRecorderDiagnostics();
		trd.init(this, mObu);
		
		return trd;
	}

	@Override
	public void clearValues(String group) 
	{
		// A null or empty group clears everything, as does the temperature recorder group name;
		// any other group leaves this object untouched.
		if(group == null || group.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_TEMP_REC.toString().equals(group))
		{
			super.clearValues(group);
			
			this.state = null;
			this.comment = null;

			this.signals2Display = null;
			this.signalTimestamp = null;
		}
	}
	
	public void setConfigFromObuConfig(TempRecorderConfig configFromObu, OBU obu)
	{
		if(configFromObu == null)
			return;

		// don't reset diagnostics once its state has left 'todo', unless the activation changed
		if(hasCategoryActiveValueChanged(configFromObu) == false && this.state != null && this.state != GWProDiagnosticsCategories.CategoryState.TODO )
			return;
		else if(hasCategoryActiveValueChanged(configFromObu) == true)
			this.state = null;
				
		super.init(configFromObu, obu);
		// The initial state is derived from the state left above, which is null after an
		// activation change, and from the newly loaded isActivated.
		this.state = GWProDiagnosticsCategories.getInitState(state, isActivated);
	}
	
	public void init(TempRecorderDiagnostics src, OBU obu) 
	{
		// Runs before the null check, so the inherited configuration is initialised from src even
		// when src is null.
		super.init(src, obu);
		
		if(src == null)
		{
			this.state = null;
			this.comment = null;

			this.signals2Display = null;
			this.signalTimestamp = null;
		}
		else
		{
			this.state = src.getState();
			this.comment = src.getComment();

			this.signals2Display = GWProDiagnosticsCategories.copySignalsList(src.getCategorySignals());
			
			this.signalTimestamp = src.getSignalTimestamp();
		}
	}
	
	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields userInputfield, String value) {
		if(userInputfield == null)
			return false;
		
		switch(userInputfield) {
			case STATUS: // status on user input changed
				try {
					// valueOf throws for a null value or a name that is no CategoryState constant.
					// The catch swallows it, so the state stays unchanged and the method returns
					// false.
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
			OBU.OBUType obuType = null;
			
			// With no mObu, or a type other than GW_PRO and GW_BASIC, the timestamp above is still
			// updated but the stored signal list is left as it was.
			if(super.mObu != null) 
				obuType = mObu.getType();
			
			if(obuType == OBU.OBUType.GW_PRO)
				setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(TempRecorderDiagnostics.signalNames, signals));
			else if(obuType == OBU.OBUType.GW_BASIC)
				setCateGorySignals_gwbasic(signals);
		}
	}
	
	/**
	 * Collects, in sensor-list order, the signal named by each configured sensor. Sensors that are
	 * null, have no signal name, or whose signal is absent from signals are skipped.
	 */
	private void setCateGorySignals_gwbasic(GWProSignals signals) {
		// get the signals of the sensors configured for this category
		ArrayList<OBUSignal>sensorReadings = new ArrayList<OBUSignal>();
		
		if(Boolean.TRUE.equals(this.isActivated)) {
			ArrayList <TempSensor> sensorList = this.getSensorList();
			
			if(sensorList != null && sensorList.size() > 0) {
				for(TempSensor s : sensorList) {
					if(s == null) // should not happen
						continue;
					
					OBUSignal sig = null;
					
					if(s.getSignalName() != null && s.getSignalName().length() > 0)
						sig = signals.getSignal(s.getSignalName(), null);
					
					if(sig != null)
						sensorReadings.add(sig);
				}
			}
		}
		
		// Always stores a new list, so an inactive category or an empty sensor list replaces older
		// readings with an empty list rather than null.
		this.setCategorySignals(sensorReadings);
	}
	
	
	/**
	 * On GW_PRO the slot maps to a fixed name matching signalNames, e.g. TEMP3 gives
	 * "int_TRTemp3". On GW_BASIC it maps to the configured sensor's signal name, or null if that
	 * slot has no sensor. Any other or unknown type gives null.
	 */
	public String getDiagTemperatureSignalName(TempSensor.TempNr tempNr)
	{
		OBU.OBUType obuType = null;
		
		if(super.mObu != null) 
			obuType = mObu.getType();

		String ret = null;
		
		if(obuType == OBU.OBUType.GW_PRO)
		{
			switch(tempNr)
			{
			case TEMP1:
				ret = "int_TRTemp1";
				break;
			case TEMP2:
				ret = "int_TRTemp2";
				break;
			case TEMP3:
				ret = "int_TRTemp3";
				break;
			case TEMP4:
				ret = "int_TRTemp4";
				break;
			case TEMP5:
				ret = "int_TRTemp5";
				break;
			case TEMP6:
				ret = "int_TRTemp6";
				break;
			case TEMP7:
				ret = "int_TRTemp7";
				break;
			case TEMP8:
				ret = "int_TRTemp8";
				break;
			}
		}
		else if(obuType == OBU.OBUType.GW_BASIC)
		{
			TempSensor ts = getSensorByNr(tempNr);
			if(ts != null)
				ret = ts.getSignalName();
		}
		
		return ret;
	}


	/**
	 * Returns 60 for GW_PRO, 40 for GW_BASIC, and 0 when mObu is null or of another type.
	 */
	public int getTempValueOffset()
	{
		OBU.OBUType obuType = null;
		
		if(super.mObu != null) 
			obuType = mObu.getType();
		
		if(obuType == OBU.OBUType.GW_PRO)
			return 60;
		if(obuType == OBU.OBUType.GW_BASIC)
			return 40;
		
		return 0;
	}
}
