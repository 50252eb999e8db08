package eu.ralvara.common.model.boxconfig.report;

import java.util.ArrayList;

public class DevCfgConnectionReportModel
{
	public enum StateType
	{
		NO_SELECTION,
		OK,
		NOK,
		NOT_TESTABLE
	}
	
	public ArrayList<StateType> userInputStateList;
	public DevCfgConnectionReportModel.StateType stateUserInput;
	
	public Boolean onlineState;
	
	public void clearSignalValues()
	{
		this.onlineState = null;
	}
	

	public String getReportName()
	{
		return "conn";
	}
	
	/**
	 * Returns true on success.
	 */
	public boolean applyReportUiChange(String paramName, String paramValue)
	{
		if (DeviceConfigReport.UserInputFields.GROUP_STATE_SRVCONN.toString().equals(paramName))
		{
			try
			{
				// Unknown names throw IllegalArgumentException and null throws
				// NullPointerException; both are caught, the previous choice stays and false is
				// returned.
				this.stateUserInput = Enum.valueOf(DevCfgConnectionReportModel.StateType.class, paramValue);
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

	public DevCfgConnectionReportModel getCopy()
	{
		DevCfgConnectionReportModel cpy = new DevCfgConnectionReportModel();
		// A shallow list clone is enough because its enum elements are immutable, so the copy is
		// independent.
		cpy.userInputStateList = (userInputStateList != null)? (ArrayList<StateType>) this.userInputStateList.clone() : null;
		cpy.stateUserInput = this.stateUserInput;
		
		cpy.onlineState = this.onlineState;
		return cpy;
	}

	public DeviceConfigReport.State calcState()
	{
		return (this.stateUserInput != DevCfgConnectionReportModel.StateType.NO_SELECTION)?
				DeviceConfigReport.State.READY : DeviceConfigReport.State.TODO;
	}
	
	public void init()
	{
		// init state for "connection" and its options
		this.stateUserInput = StateType.NO_SELECTION;
		
		this.userInputStateList = new ArrayList<>();
		this.userInputStateList.add(StateType.NO_SELECTION);
		this.userInputStateList.add(StateType.OK);
		this.userInputStateList.add(StateType.NOK);
		this.userInputStateList.add(StateType.NOT_TESTABLE);
		
		this.clearSignalValues();
	}
}
