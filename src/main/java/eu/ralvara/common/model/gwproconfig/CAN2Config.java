/*
 * Models the CAN2 category of a device configuration: a can2_type selection, the inherited
 * activation flag, and two raw comma-separated signal-list strings read from device parameters.
 * setConfigFromOBU fills this state from device parameters. It looks for an arr_Frigoblock entry
 * in the p_MOMsgAddMod3DIs list and checks p_MOMsgAddDIs for every requiredSignalNamesBCL name.
 * User edits then arrive through applyParamChange, and isChangeDetectedSubItems compares an edited
 * instance against this one. getCopy and clearValues both rebuild the fields through init, so a
 * new field has to be handled there as well.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;

public class CAN2Config extends GWProConfigCategoryBase {
	
	/**
	 * Every one of these names must appear as its own entry in the p_MOMsgAddDIs list before
	 * BAER_CARGOLIFT can be chosen.
	 */
	public static final String[] requiredSignalNamesBCL = {"int_TailLiftNextMaintenanceTime","arr_TailLiftIdentity","arr_TailLiftState","int_DM1InCh1SrcB0Fixed"};

	
	private can2_type can2type;
	/**
	 * Raw p_MOMsgAddDIs value, kept as read from the device.
	 */
	private String strAddDis;
	/**
	 * Raw p_MOMsgAddMod3DIs value; the type is parsed from it.
	 */
	private String signalListString=null;


	public enum can2_type {
		UNKNOWN,
		NONE,
		FB_FK13,
		FB_FK25_FK35I,
		FB_FK13_W_TRAILER,
		FB_FK25_FK35I_W_TRAILER,
		BAER_CARGOLIFT
	}
	
	// -----------------------------------------------------------------
	public void init(CAN2Config src, OBU obu)
	{
		super.init(src, obu);
		if(src != null)
		{			
			strAddDis = src.getAddDis();
			can2type = src.getType();
			signalListString = src.getSignalListString(); 
		}
		else
		{
			// Clearing leaves the type null rather than NONE, so callers of getType must allow for
			// null.
			strAddDis = null;
			can2type = null;
			signalListString = null;
		}
	}
	
	public can2_type getType() {
		return can2type;
	}

	public void setType(can2_type type) {
		can2type = type;
	}

	/**
	 * True for the four FB_ constants only; null, NONE, UNKNOWN and BAER_CARGOLIFT all give false.
	 */
	public boolean isFrigoBlockTypeSelected()
	{
		if( (can2type == can2_type.FB_FK13) || (can2type == can2_type.FB_FK25_FK35I) || (can2type == can2_type.FB_FK13_W_TRAILER) || (can2type == can2_type.FB_FK25_FK35I_W_TRAILER) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isBaerTypeSelected()
	{
		// Needed because a switch on a null enum throws a NullPointerException.
		if(getType() == null)
		{
			return false;
		}
		switch(getType())
		{
			case BAER_CARGOLIFT:
				return true;
		}
		return false;
	}

	public String getSignalListString() {
		return signalListString;
	}

	public void setSignalListString(String signalListString) {
		this.signalListString = signalListString;
	}

	public String getAddDis() {
		return strAddDis;
	}

	public CAN2Config getCopy()
	{
		CAN2Config r = new CAN2Config();
		r.init(this, mObu);
		return r;		
	}

	// -----------------------------------------------------------------
	public void clearValues(String groupName)
	{
		// A null or empty group name clears everything, just like GROUP_ALL.
		if((groupName == null) || (groupName.length() == 0) || (GWProConfigCategories.UserInputFields.GROUP_CAN2.toString().equals(groupName)) || (GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(groupName)))
		{
			super.clearValues();
			init(null, mObu);
		}
	}
	
	@Override
	public boolean isChangeDetectedSubItems(GWProConfigCategoryBase target) {
		CAN2Config dest = (CAN2Config)target;
		// A null type on the edited side means nothing was chosen, so it never counts as a change.
		if(dest.getType() != null)
		{
			if(can2type != dest.getType())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean applyParamChange(String fieldName, String newValue) {

		if(GWProConfigCategories.UserInputFields.GROUP_CAN2.toString().equals(fieldName))
		{
			// Any value other than the exact string "true", including null, deactivates the
			// category.
			isActivated = "true".equals(newValue);
			return true;
		}
		else if(GWProConfigCategories.UserInputFields.CAN2_TYPE.toString().equals(fieldName))
		{
			// UNKNOWN is never accepted here; an unmatched string leaves can2type unchanged and
			// returns false.
			if(can2_type.FB_FK13.toString().equals(newValue))
			{
				can2type = can2_type.FB_FK13;
				return true;
			}
			if(can2_type.FB_FK25_FK35I.toString().equals(newValue))
			{
				can2type = can2_type.FB_FK25_FK35I;
				return true;
			}
			if(can2_type.FB_FK13_W_TRAILER.toString().equals(newValue))
			{
				can2type = can2_type.FB_FK13_W_TRAILER;
				return true;
			}
			if(can2_type.FB_FK25_FK35I_W_TRAILER.toString().equals(newValue))
			{
				can2type = can2_type.FB_FK25_FK35I_W_TRAILER;
				return true;
			}
			if(can2_type.BAER_CARGOLIFT.toString().equals(newValue))
			{
				can2type = can2_type.BAER_CARGOLIFT;
				return true;
			}
			if(can2_type.NONE.toString().equals(newValue))
			{
				can2type = can2_type.NONE;
				return true;
			}
		}
		return false;
	}

	public void setConfigFromOBU(GWProParams params, GWProSignals signals, boolean isFetchingFirstValues, boolean keepUserValues)
	{
		if(params == null) return;
		can2_type new_can2 = can2_type.NONE;
		
		OBUParam p = params.getParam("p_MOMsgAddMod3DIs", params.getParams());
		String CAN2type = null;
		if((p != null) && (p.getOrgType() == OBUParam.fv_type.STRING))
		{
			CAN2type = p.getValue();
		}
		p = params.getParam("p_MOMsgAddDIs", params.getParams());
		String CAN2typeAddDis = null;
		if((p != null) && (p.getOrgType() == OBUParam.fv_type.STRING))
		{
			CAN2typeAddDis = p.getValue();
		}
		// On a first fetch without kept user values, only the stored strings are cleared; the type
		// below is still derived from the freshly read parameters.
		if(isFetchingFirstValues && !keepUserValues)
		{
			signalListString = null;
			strAddDis = null;
		}
		else
		{
			signalListString = CAN2type;
			strAddDis = CAN2typeAddDis;
		}
		
		new_can2 = getCan2HubTypeFromParams(CAN2type,isBaerCargoliftEnabledInConfigString(CAN2typeAddDis));
		// UNKNOWN also activates the category, because only NONE counts as absent.
		if(new_can2 != can2_type.NONE)
		{
			isActivated = true;
		}
		else
		{
			isActivated = false;
		}
		can2type = new_can2;
	}

	private can2_type getCan2HubTypeFromParams(String configString, Boolean isBaerCargoLiftEnabled)
	{
		can2_type type = can2_type.NONE;
		if(configString != null)
		{
			// The entry runs from "arr_Frigoblock" to the next comma or the string end, e.g.
			// "int_A,arr_FrigoblockFk13Id32,int_B" gives "arr_FrigoblockFk13Id32" and so
			// FB_FK13_W_TRAILER. Spaces before the comma are not trimmed and would make the name
			// UNKNOWN.
			int fbIndex = configString.indexOf("arr_Frigoblock");
			if(fbIndex >= 0)
			{
				int nextIdx = configString.indexOf(",", fbIndex);
				String fbName = null;
				if(nextIdx == -1)
				{
					fbName = configString.substring(fbIndex, configString.length());
				}
				else
				{
					fbName = configString.substring(fbIndex, nextIdx);
				}
				
				if("arr_FrigoblockFk13Id30".equals(fbName) )
				{
					type = can2_type.FB_FK13;
				}
				else if("arr_FrigoblockFk25i35iId30".equals(fbName))
				{
					type = can2_type.FB_FK25_FK35I;
				}
				else if("arr_FrigoblockFk13Id32".equals(fbName))
				{
					type = can2_type.FB_FK13_W_TRAILER;
				}
				else if("arr_FrigoblockFk25i35iId32".equals(fbName))
				{
					type = can2_type.FB_FK25_FK35I_W_TRAILER;
				}
				else
				{
					type = can2_type.UNKNOWN;
				}
			}
		}
		
		// The BAER_CARGOLIFT check only wins when no known FB_ name matched, so a recognised FB_
		// entry takes precedence.
		if((isBaerCargoLiftEnabled == Boolean.TRUE) && ((type == can2_type.UNKNOWN) || (type == can2_type.NONE)))
		{
			type = can2_type.BAER_CARGOLIFT;
		}
		return type;
	}
	
	private boolean isBaerCargoliftEnabledInConfigString(String configString)
	{
		boolean retVal=false;
		String requiredSignals[]=null;
		String configParts[]=null;
		if(configString!=null)
		{
			// The split trims whitespace around commas only, so leading space before the first
			// entry or trailing space after the last one stays in that part and prevents a match.
			configParts=configString.split("\\s*,\\s*");
		}
		requiredSignals=requiredSignalNamesBCL;
		
		boolean isfullFilled = true;
		// A list with fewer parts than required names can't hold them all, so it returns false
		// without scanning; a null string also gives false.
		if(requiredSignals!=null && configParts!=null && configParts.length >= requiredSignals.length)
		{
			for(String signalName: requiredSignals)
			{
				boolean signalIsAvailable=false;
				for(String configPart: configParts)
				{
					if(signalName.equals(configPart))
					{
						signalIsAvailable=true;
						break;
					}
				}
				if(!signalIsAvailable)
				{
					isfullFilled=false;
					break;
				}

			}
			retVal=isfullFilled;
		}
		return retVal;
	}

	@Override
	public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase target) {
		return true;
	}

}
