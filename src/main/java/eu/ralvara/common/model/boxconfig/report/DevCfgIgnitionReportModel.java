package eu.ralvara.common.model.boxconfig.report;

import java.util.ArrayList;

public class DevCfgIgnitionReportModel
{
	public enum StateType
	{
		NO_SELECTION,
		OK,
		NOK
	}

	public ArrayList<StateType> userInputStateList;
	public StateType stateUserInput;
	
	public Boolean ignitionValue;

	public void clearSignalValues()
	{
		this.ignitionValue = null;
	}

	public String getReportName()
	{
		return "ign";
	}
	
	public DevCfgIgnitionReportModel getCopy()
	{
		DevCfgIgnitionReportModel cpy = new DevCfgIgnitionReportModel();
		// The list is cloned, so adding options to the copy leaves this list alone; a null list is
		// carried over as null.
		cpy.userInputStateList = (userInputStateList != null)? (ArrayList<StateType>) this.userInputStateList.clone() : null;
		cpy.stateUserInput = this.stateUserInput;
				
		cpy.ignitionValue = this.ignitionValue;
		return cpy;
	}
	
	public boolean applyReportUiChange(String paramName, String paramValue)
	{
		if (DeviceConfigReport.UserInputFields.GROUP_STATE_IGN.toString().equals(paramName))
		{
			try
			{
				// Rejected names, including null, are caught, so a bad value returns false and
				// keeps the previous verdict.
				this.stateUserInput = Enum.valueOf(DevCfgIgnitionReportModel.StateType.class, paramValue);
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
		return (this.stateUserInput != DevCfgIgnitionReportModel.StateType.NO_SELECTION)?
				DeviceConfigReport.State.READY : DeviceConfigReport.State.TODO;
	}

	/**
	 * Runs clearSignalValues last, so a reused object also drops its old ignition reading.
	 */
	public void init()
	{
		// init state for Ignition and its options
		this.stateUserInput = StateType.NO_SELECTION;
		
		this.userInputStateList = new ArrayList<>();
		this.userInputStateList.add(StateType.NO_SELECTION);
		this.userInputStateList.add(StateType.OK);
		this.userInputStateList.add(StateType.NOK);
	
		this.clearSignalValues();
	}
}
