/*
 * Report section for GPS: a user verdict chosen from an option list, plus live readings of
 * satellite count, fix and timestamp. resetUserInput resets the verdict and clearSignalValues
 * resets the readings; init does both and rebuilds the options.
 */
package eu.ralvara.common.model.boxconfig.report;

import java.util.ArrayList;

public class DevCfgGPSReportModel
{
	public enum StateType
	{
		NO_SELECTION,
		OK,
		NOK
	}

	public ArrayList<StateType> userInputStateList;
	public StateType stateUserInput = StateType.NO_SELECTION;
	
	public Integer countSatelite;
	public Integer fix;
	public Long timestamp;
	

	public void clearSignalValues()
	{
		//init Signal values			
		this.countSatelite = null;
		this.fix = null;
		this.timestamp = null;
	}

	public String getReportName()
	{
		return "gps";
	}
	
	public DevCfgGPSReportModel getCopy()
	{
		DevCfgGPSReportModel cpy = new DevCfgGPSReportModel();
		// Shallow clone; a null list stays null in the copy.
		cpy.userInputStateList = (userInputStateList != null)? (ArrayList<StateType>) this.userInputStateList.clone() : null;
		cpy.stateUserInput = this.stateUserInput;
				
		cpy.countSatelite = this.countSatelite;
		cpy.fix = this.fix;
		cpy.timestamp = this.timestamp;
		return cpy;
	}

	public boolean applyReportUiChange(String paramName, String paramValue)
	{
		if (DeviceConfigReport.UserInputFields.GROUP_STATE_GPS.toString().equals(paramName))
		{
			try
			{
				// Exceptions from unknown or null names are swallowed, and false tells the caller
				// that nothing changed.
				this.stateUserInput = Enum.valueOf(DevCfgGPSReportModel.StateType.class, paramValue);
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

	public DeviceConfigReport.State calcState()
	{
		return (this.stateUserInput != DevCfgGPSReportModel.StateType.NO_SELECTION)?
				DeviceConfigReport.State.READY : DeviceConfigReport.State.TODO;
	}
	
	public void init()
	{
		// init state for GPS and its options
		this.stateUserInput = StateType.NO_SELECTION;
		
		this.userInputStateList = new ArrayList<>();
		this.userInputStateList.add(StateType.NO_SELECTION);
		this.userInputStateList.add(StateType.OK);
		this.userInputStateList.add(StateType.NOK);
		
		this.clearSignalValues();
	}
}
