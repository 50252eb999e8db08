package eu.ralvara.common.model.boxconfig.report;

import eu.ralvara.common.model.DeviceConfigDigIn;

import java.util.ArrayList;

public class DevCfgDiginReportModel
{
	public enum StateType
	{
		NO_SELECTION,
		OK,
		NOK,
		NOT_CONNECTED
	}
	
	public ArrayList<StateType> userInputStateList;
	public DevCfgDiginReportModel.StateType stateUserInput;
	
	public DeviceConfigDigIn.DigIns digIn1Config;
	public DeviceConfigDigIn.DigIns digIn2Config;
	public DeviceConfigDigIn.DigIns digIn3Config;
	public DeviceConfigDigIn.DigIns digIn4Config;
	
	public Boolean digin1;	
	public Boolean digin2;	
	public Boolean digin3;
	public Boolean digin4;
	
	public void clearSignalValues()
	{
		this.digin1 = null;
		this.digin2 = null;
		this.digin3 = null;
		this.digin4 = null;
	}

	public String getReportName()
	{
		return "digin";
	}
	
	/**
	 * Returns true on success.
	 */
	public boolean applyReportUiChange(String paramName, String paramValue)
	{
		if (DeviceConfigReport.UserInputFields.GROUP_STATE_DIGIN.toString().equals(paramName))
		{
			try
			{
				// A name that is not a StateType constant, or null, is caught here; the old choice
				// stays and false is returned.
				this.stateUserInput = Enum.valueOf(DevCfgDiginReportModel.StateType.class, paramValue);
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

	public DevCfgDiginReportModel getCopy()
	{
		DevCfgDiginReportModel cpy = new DevCfgDiginReportModel();
		cpy.userInputStateList = (userInputStateList != null)? (ArrayList<StateType>) this.userInputStateList.clone() : null;
		cpy.stateUserInput = this.stateUserInput;
		
		cpy.digIn1Config = this.digIn1Config;
		cpy.digIn2Config = this.digIn2Config;
		cpy.digIn3Config = this.digIn3Config;
		cpy.digIn4Config = this.digIn4Config;
		
		cpy.digin1 = this.digin1;
		cpy.digin2 = this.digin2;
		cpy.digin3 = this.digin3;
		cpy.digin4 = this.digin4;
		return cpy;
	}

	public DeviceConfigReport.State calcState()
	{
		return (this.stateUserInput != DevCfgDiginReportModel.StateType.NO_SELECTION)?
				DeviceConfigReport.State.READY : DeviceConfigReport.State.TODO;
	}
	
	/**
	 * The digIn1Config to digIn4Config fields are neither set here nor cleared by
	 * clearSignalValues, so they keep whatever was assigned before.
	 */
	public void init()
	{
		// init DigIn status
		this.stateUserInput = StateType.NO_SELECTION;
		
		this.userInputStateList = new ArrayList<>();
		this.userInputStateList.add(StateType.NO_SELECTION);
		this.userInputStateList.add(StateType.OK);
		this.userInputStateList.add(StateType.NOK);
		this.userInputStateList.add(StateType.NOT_CONNECTED);
	
		this.clearSignalValues();
	}
}
