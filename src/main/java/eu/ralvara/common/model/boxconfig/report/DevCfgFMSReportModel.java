package eu.ralvara.common.model.boxconfig.report;

import java.util.ArrayList;

public class DevCfgFMSReportModel
{
	public enum StateType
	{
		NO_SELECTION,
		OK,
		NOK,
		NOT_AVAILABLE
	}

	public ArrayList<StateType> userInputStateList;
	public DevCfgFMSReportModel.StateType stateUserInput;
	
	public Boolean activated;
	
	public String vin;
	public String mileage;
	public Integer engineRPM;
	public String engineTemperature;
	public Integer totalEngineHours;
	public Integer fuelLevel;
	public Integer canMsgsPerSecond;
	
	/**
	 * Leaves activated and the user verdict untouched; only the readings are nulled.
	 */
	public void clearSignalValues()
	{
		this.vin = null;
		this.mileage = null;
		this.engineRPM = null;
		this.engineTemperature = null;
		this.totalEngineHours = null;
		this.fuelLevel = null;
		this.vin = null;
		this.mileage = null;
		this.canMsgsPerSecond = null;
		
	}
	
	public String getReportName()
	{
		return "can";
	}

	public boolean applyReportUiChange(String paramName, String paramValue)
	{
		if (DeviceConfigReport.UserInputFields.GROUP_STATE_FMS.toString().equals(paramName))
		{
			try
			{
				// Invalid or null values are caught below; the verdict then keeps its prior value
				// and false is returned.
				this.stateUserInput = Enum.valueOf(DevCfgFMSReportModel.StateType.class, paramValue);
				return true;
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}
	
	public void resetUserInput()
	{
		this.stateUserInput = StateType.NO_SELECTION;
	}

	public DevCfgFMSReportModel getCopy()
	{
		DevCfgFMSReportModel cpy = new DevCfgFMSReportModel();
		// A shallow clone is enough because the list holds immutable enum constants.
		cpy.userInputStateList = (userInputStateList != null)? (ArrayList<StateType>) this.userInputStateList.clone() : null;
		cpy.stateUserInput = this.stateUserInput;
		
		cpy.activated = this.activated;
		cpy.vin = this.vin;
		cpy.mileage = this.mileage;
		cpy.engineRPM = this.engineRPM;
		cpy.engineTemperature = this.engineTemperature;
		cpy.totalEngineHours = this.totalEngineHours;
		cpy.fuelLevel = this.fuelLevel;
		cpy.canMsgsPerSecond = this.canMsgsPerSecond;
		return cpy;
	}

	public DeviceConfigReport.State calcState()
	{
		return (this.stateUserInput != DevCfgFMSReportModel.StateType.NO_SELECTION)?
				DeviceConfigReport.State.READY : DeviceConfigReport.State.TODO;
	}
	
	public void init()
	{
		// init state for CAN-bus fms
		this.stateUserInput = StateType.NO_SELECTION;
	
		this.userInputStateList = new ArrayList<>();
		this.userInputStateList.add(StateType.NO_SELECTION);
		this.userInputStateList.add(StateType.OK);
		this.userInputStateList.add(StateType.NOK);
		this.userInputStateList.add(StateType.NOT_AVAILABLE);
		
		// activated is reset here because clearSignalValues does not touch it.
		this.activated = null;
		this.vin = "";
		this.mileage = "";
		this.engineRPM = null;
		this.engineTemperature = "";
		this.totalEngineHours = null;
		this.fuelLevel = null;
		this.canMsgsPerSecond = null;
		this.clearSignalValues();
	}
}
