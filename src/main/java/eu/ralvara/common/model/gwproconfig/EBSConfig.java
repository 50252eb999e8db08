/*
 * Models the EBS category of a device configuration: the brake-system type as configured and as
 * detected, whether EBPMS transmission is enabled, four EBPMS-light parameters and a last brake
 * maintenance date. setConfigFromOBU fills this state from device parameters and the
 * int_EbsTypeDetected signal. The configured type comes from an auto-configure mode and type
 * number, and the EBPMS values come from signal names in p_MOMsgAddDIs. applyParamChange takes
 * user edits one field at a time, and isChangeDetectedSubItems reports whether an edited instance
 * differs from this one. init, getCopy and clearValues keep the two type fields at NONE rather
 * than null after a reset.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;

public class EBSConfig extends GWProConfigCategoryBase {

	public enum ebsType{
		UNKOWN,
		NONE,
		AUTO_ONCE,
		AUTO_ALWAYS,
		BPW_HALDEX_EBP,
		WABCO_TEBS_E,
		KNORR_TEBS_G2
	};
	
	public static final int MAX_LIFT_AXLES = 2;
	
	/**
	 * Type set by the user or derived from the auto-configure mode; AUTO_ONCE and AUTO_ALWAYS
	 * appear only here.
	 */
	private ebsType typeConfigured;
	/**
	 * Type reported by the device through the int_EbsTypeDetected signal.
	 */
	private ebsType typeDetected;
	private String strAddDis;
	/**
	 * Stays null until it is read from the device or set by the user; null means unknown, as
	 * distinct from false.
	 */
	private Boolean ebpmsTransmissionEnabled = null;
	
	// EBPMS-light parameters:
	private EbpmsLightParam numAxlesEbpms;
	private EbpmsLightParam numLiftAxlesEbpms;
	private EbpmsLightParam minWeightEbpms;
	private EbpmsLightParam maxWeightEbpms;
	
	private Long lastBrakeMaintenanceDate;
	
	// -----------------------------------------------------------------------
	public ebsType getTypeConfigured() {
		return typeConfigured;
	}

	public void setTypeConfigured(ebsType typeConfigured) {
		this.typeConfigured = typeConfigured;
	}

	public ebsType getTypeDetected() {
		return typeDetected;
	}

	public void setTypeDetected(ebsType typeDetected) {
		this.typeDetected = typeDetected;
	}
	
	public String getAddDis() {
		return strAddDis;
	}

	public Boolean isEbpmsTransmissionEnabled() {
		return ebpmsTransmissionEnabled;
	}
	
	public EbpmsLightParam getNumAxlesEbpms() {
		return numAxlesEbpms;
	}

	public EbpmsLightParam getNumLiftAxlesEbpms() {
		return numLiftAxlesEbpms;
	}

	public EbpmsLightParam getMinWeightEbpms() {
		return minWeightEbpms;
	}

	public EbpmsLightParam getMaxWeightEbpms() {
		return maxWeightEbpms;
	}

	public Long getLastBrakeMaintenanceDate() {
		return lastBrakeMaintenanceDate;
	}

	// -----------------------------------------------------------------
	public void init(EBSConfig src, OBU obu)
	{
		super.init(src, obu);
		if(src != null)
		{			
			strAddDis = src.getAddDis();
			ebpmsTransmissionEnabled = src.isEbpmsTransmissionEnabled();
			typeConfigured = src.getTypeConfigured();
			typeDetected = src.getTypeDetected();
			
			// Each non-null EBPMS-light parameter is duplicated through its own getCopy, so edits
			// on a copy do not reach the source object.
			numAxlesEbpms = src.getNumAxlesEbpms() != null ? src.getNumAxlesEbpms().getCopy() : null;
			numLiftAxlesEbpms = src.getNumLiftAxlesEbpms() != null ? src.getNumLiftAxlesEbpms().getCopy() : null;
			minWeightEbpms = src.getMinWeightEbpms() != null ? src.getMinWeightEbpms().getCopy() : null;
			maxWeightEbpms = src.getMaxWeightEbpms() != null ? src.getMaxWeightEbpms().getCopy() : null;

			lastBrakeMaintenanceDate = src.getLastBrakeMaintenanceDate();
		}
		else
		{
			strAddDis = null;
			ebpmsTransmissionEnabled = null;
			typeConfigured = ebsType.NONE;
			typeDetected = ebsType.NONE;
			
			numAxlesEbpms = null;
			numLiftAxlesEbpms = null;
			minWeightEbpms = null;
			maxWeightEbpms = null;
			lastBrakeMaintenanceDate = null;
		}
	}
	
	public EBSConfig getCopy()
	{
		EBSConfig r = new EBSConfig();
		r.init(this, mObu);
		return r;		
	}

	// -----------------------------------------------------------------
	public void clearValues(String groupName)
	{
		if((groupName == null) || (groupName.length() == 0) || (GWProConfigCategories.UserInputFields.GROUP_EBS.toString().equals(groupName)) || (GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(groupName)))
		{
			super.clearValues();
			typeConfigured = ebsType.NONE;
			typeDetected = ebsType.NONE;
			ebpmsTransmissionEnabled = null;
			
			numAxlesEbpms = null;
			numLiftAxlesEbpms = null;
			minWeightEbpms = null;
			maxWeightEbpms = null;
			lastBrakeMaintenanceDate = null;
		}
	}
	
	@Override
	public boolean isChangeDetectedSubItems(GWProConfigCategoryBase target) 
	{
		EBSConfig subItem = (EBSConfig)target;
		// Values left unset on the edited side (NONE type, null wrapper or parameter) are ignored.
		// Only values the user set are compared, and the first difference returns true.
		if(subItem.getTypeConfigured() != ebsType.NONE)
		{
			if(typeConfigured != subItem.getTypeConfigured())
			{
				return true;
			}
		}

		if(subItem.isEbpmsTransmissionEnabled() != null)
		{
			if( (isEbpmsTransmissionEnabled() == null) || (subItem.isEbpmsTransmissionEnabled().booleanValue() != isEbpmsTransmissionEnabled().booleanValue()) )
			{
				return true;
			}
		}

		if(subItem.getNumAxlesEbpms() != null)
		{
			// EbpmsLightParam values are compared with equals; a value set on the edited side
			// against a null one here counts as a change.
			if( (numAxlesEbpms == null) || (!subItem.getNumAxlesEbpms().equals(numAxlesEbpms)) )
			{
				return true;
			}
		}
		if(subItem.getNumLiftAxlesEbpms() != null)
		{
			if( (numLiftAxlesEbpms == null) || (!subItem.getNumLiftAxlesEbpms().equals(numLiftAxlesEbpms)) )
			{
				return true;
			}
		}
		if(subItem.getMinWeightEbpms() != null)
		{
			if( (minWeightEbpms == null) || (!subItem.getMinWeightEbpms().equals(minWeightEbpms)) )
			{
				return true;
			}
		}		
		if(subItem.getMaxWeightEbpms() != null)
		{
			if( (maxWeightEbpms == null) || (!subItem.getMaxWeightEbpms().equals(maxWeightEbpms)) )
			{
				return true;
			}
		}		
		if(subItem.getLastBrakeMaintenanceDate() != null)
		{
			if( (lastBrakeMaintenanceDate == null) || (subItem.getLastBrakeMaintenanceDate().longValue() != lastBrakeMaintenanceDate.longValue()) )
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean applyParamChange(String fieldName, String newValue) 
	{
		if(GWProConfigCategories.UserInputFields.GROUP_EBS.toString().equals(fieldName))
		{
			// Only the exact string "true" activates the category; falling through returns true.
			isActivated = "true".equals(newValue);			
		}
		else if(GWProConfigCategories.UserInputFields.EBS_TYPE.toString().equals(fieldName))
		{
			// Only the three concrete device types are accepted. AUTO_ONCE, AUTO_ALWAYS, NONE or
			// an unknown string return false and leave typeConfigured unchanged.
			if(ebsType.BPW_HALDEX_EBP.toString().equals(newValue))
			{
				typeConfigured = ebsType.BPW_HALDEX_EBP;
				return true;
			}
			else if(ebsType.WABCO_TEBS_E.toString().equals(newValue))
			{
				typeConfigured = ebsType.WABCO_TEBS_E;
				return true;
			}
			else if(ebsType.KNORR_TEBS_G2.toString().equals(newValue))
			{
				typeConfigured = ebsType.KNORR_TEBS_G2;
				return true;
			}
			else
			{
				return false;
			}
		}
		else if(GWProConfigCategories.UserInputFields.EBS_EBPMS_MAINTENANCE_DATE.toString().equals(fieldName))
		{
			try
			{
				// A non-numeric value leaves the previous date in place, and the method still
				// reports the field as handled.
				lastBrakeMaintenanceDate = Long.parseLong(newValue);
			}
			catch(Exception ex)
			{
				
			}
		}
		else if(GWProConfigCategories.UserInputFields.EBS_EBPMSTRANS.toString().equals(fieldName))
		{
			ebpmsTransmissionEnabled = "true".equals(newValue);
		}
		// EbpmsLight Area:
		else if(GWProConfigCategories.UserInputFields.EBS_EBPMS_CNT_AXLES.toString().equals(fieldName))
		{
			numAxlesEbpms = parseEbpmsParamChange(numAxlesEbpms, newValue);
		}
		else if(GWProConfigCategories.UserInputFields.EBS_EBPMS_CNT_LIFT_AXLES.toString().equals(fieldName))
		{
			numLiftAxlesEbpms = parseEbpmsParamChange(numLiftAxlesEbpms, newValue);
		}
		else if(GWProConfigCategories.UserInputFields.EBS_EBPMS_MIN_WEIGHT.toString().equals(fieldName))
		{
			minWeightEbpms = parseEbpmsParamChange(minWeightEbpms, newValue);
		}
		else if(GWProConfigCategories.UserInputFields.EBS_EBPMS_MAX_WEIGHT.toString().equals(fieldName))
		{
			maxWeightEbpms = parseEbpmsParamChange(maxWeightEbpms, newValue);
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Updates the given parameter in place and returns it, creating one when it is null. Given
	 * "12", the value becomes 12. Given "" or null, the value is cleared. Given "abc", parsing
	 * fails and the old value stays, but a new empty parameter is still returned when none
	 * existed.
	 */
	private EbpmsLightParam parseEbpmsParamChange(EbpmsLightParam currentValue, String newValue)
	{		
		// Create a new parameter if none exists yet
		if(currentValue == null)
		{
			currentValue = new EbpmsLightParam();
		}
		
		try
		{
			if( (newValue == null) || (newValue.length() == 0) )
			{
				currentValue.setValue(null);
			}
			else
			{
				currentValue.setValue(Integer.parseInt(newValue)); 
			}
		}
		catch(Exception ex)
		{
			
		}
		return currentValue;
	}
	
	public void setConfigFromOBU(GWProParams params, GWProSignals signals, boolean isFetchingFirstValues, EBSConfig lastConfig, boolean keepUserValues)
	{	
		// The EBS category is always activated on load, whatever the parameters hold.
		isActivated = true;
		OBU.OBUType type = (mObu != null) ? mObu.getType() : null;
		
		if(params != null)
		{
			OBUParam p;
			p = params.getParam("p_MOMsgAddDIs", params.getParams());
			String strAddDis = null;
			if( (p != null) && (p.getOrgType() == OBUParam.fv_type.STRING))
			{
				strAddDis = p.getValue();
			}
			
			// Derived from the freshly read string even when that string is not stored below.
			ebpmsTransmissionEnabled = isEbpsmTransmissionEnabledInConfigString(strAddDis);	
			
			if(!isFetchingFirstValues || keepUserValues)
			{
				// On a first fetch without kept user values, the stored string is left as it was
				// rather than cleared.
				this.strAddDis = strAddDis;
			}
			
			OBUParam autoParam = params.getParam("p_EbsAutoConfigureMode", params.getParams());
			OBUParam typeParam = params.getParam("p_EbsAutoConfigureType", params.getParams());
			
			// A missing or empty mode parameter leaves the default 0, which maps to AUTO_ONCE. A
			// value that fails to parse becomes -1, which maps to UNKOWN.
			int ebsMode = 0;
			int ebsTypeNum = -1;
			
			if( (autoParam != null) && (autoParam.getValue() != null) && (autoParam.getValue().length() > 0 ))
			{
				try
				{
					ebsMode = Integer.parseInt(autoParam.getValue());
				}
				catch(Exception ex)
				{
					ebsMode = -1;
				}
			}
			if( (typeParam != null) && (typeParam.getValue() != null) && (typeParam.getValue().length() > 0 ))
			{
				try
				{
					ebsTypeNum = Integer.parseInt(typeParam.getValue());
				}
				catch(Exception ex)
				{
					ebsTypeNum = -1;
				}
			}
			
			if(ebsMode == 0)
			{
				typeConfigured = ebsType.AUTO_ONCE;
			}
			else if(ebsMode == 1)
			{
				typeConfigured = ebsType.AUTO_ALWAYS;
			}
			else if(ebsMode == 2)
			{
				// In mode 2 the type number selects a concrete type: 1, 2 or 3 map to the three
				// device types, and 0 or anything else gives UNKOWN.
				if(ebsTypeNum == 0)
				{
					typeConfigured = ebsType.UNKOWN;
				}
				else if(ebsTypeNum == 1)
				{
					typeConfigured = ebsType.BPW_HALDEX_EBP;
				}
				else if(ebsTypeNum == 2)
				{
					typeConfigured = ebsType.WABCO_TEBS_E;
				}
				else if(ebsTypeNum == 3)
				{
					typeConfigured = ebsType.KNORR_TEBS_G2;
				}
				else
				{
					typeConfigured = ebsType.UNKOWN;
				}				
			}
			else
			{
				typeConfigured = ebsType.UNKOWN;
			}
			
			if(isFetchingFirstValues && !keepUserValues)
			{
				if(lastConfig != null)
				{
					// The reset happens when the previous config was AUTO_ONCE, or when it was
					// AUTO_ALWAYS and its detected type equals the type now read. For example, a
					// previous AUTO_ALWAYS with detected WABCO_TEBS_E, read back as mode 2 with
					// type 2, gives WABCO_TEBS_E, so both types reset to NONE.
					if( (lastConfig.getTypeConfigured() == ebsType.AUTO_ONCE)
						|| ((lastConfig.getTypeConfigured() == ebsType.AUTO_ALWAYS) && (lastConfig.getTypeDetected() == typeConfigured)))
					{
						typeConfigured = ebsType.NONE;
						typeDetected = ebsType.NONE;
					}

				}
			}

			// EBPMS-light values are read only for GW_BASIC devices. An empty or missing parameter
			// keeps the current value instead of clearing it.
			if(type == OBU.OBUType.GW_BASIC)
			{
				OBUParam ebpmsWeightMax = params.getParam("p_AxleLoadSumMax", params.getParams());
				OBUParam ebpmsWeightMin = params.getParam("p_AxleLoadSumMin", params.getParams());
				OBUParam ebpmsAxles = params.getParam("p_AxleNum", params.getParams());
				OBUParam ebpmsLiftAxles = params.getParam("p_LiftAxleNum", params.getParams());
				OBUParam ebpmsMaintBrRt = params.getParam("p_MaintBrRt", params.getParams());
				
				if( (ebpmsWeightMax != null) && (ebpmsWeightMax.getValue() != null) && (ebpmsWeightMax.getValue().length() > 0) )
				{
					maxWeightEbpms = new EbpmsLightParam(ebpmsWeightMax.getValue());
				}
				if( (ebpmsWeightMin != null) && (ebpmsWeightMin.getValue() != null) && (ebpmsWeightMin.getValue().length() > 0) )
				{
					minWeightEbpms = new EbpmsLightParam(ebpmsWeightMin.getValue());
				}
				if( (ebpmsAxles != null) && (ebpmsAxles.getValue() != null) && (ebpmsAxles.getValue().length() > 0) )
				{
					numAxlesEbpms = new EbpmsLightParam(ebpmsAxles.getValue());
				}
				if( (ebpmsLiftAxles != null) && (ebpmsLiftAxles.getValue() != null) && (ebpmsLiftAxles.getValue().length() > 0) )
				{
					numLiftAxlesEbpms = new EbpmsLightParam(ebpmsLiftAxles.getValue());
				}
				if( (ebpmsMaintBrRt != null) && (ebpmsMaintBrRt.getValue() != null) && (ebpmsMaintBrRt.getValue().length() > 0) )
				{
					// Cleared before parsing, so an unparsable date leaves null instead of the old
					// value.
					lastBrakeMaintenanceDate = null;
					try
					{
						lastBrakeMaintenanceDate = Long.parseLong(ebpmsMaintBrRt.getValue());
					}
					catch(Exception ex1)
					{
						
					}
				}
			
			}
		}
		
		if(signals != null)
		{
			OBUSignal s = signals.getSignal("int_EbsTypeDetected", null);
			// The detected type only changes when the signal is VALID and non-empty; otherwise the
			// earlier value stays.
			if( (s != null) && (s.getState() == OBUSignal.signalState.VALID) && (s.getValue() != null) && (s.getValue().length() > 0) )				
			{
				int detectedEBSNum = 0;
				try
				{
					// If parsing fails, the number stays 0 and the type becomes UNKOWN. Numbers
					// above 3 or below 0 give NONE instead.
					detectedEBSNum = Integer.parseInt(s.getValue());
				}
				catch(Exception ex)
				{
					
				}
				if(detectedEBSNum == 0)
				{
					typeDetected = ebsType.UNKOWN;
				}
				else if(detectedEBSNum == 1)
				{
					typeDetected = ebsType.BPW_HALDEX_EBP;
				}
				else if(detectedEBSNum == 2)
				{
					typeDetected = ebsType.WABCO_TEBS_E;
				}
				else if(detectedEBSNum == 3)
				{
					typeDetected = ebsType.KNORR_TEBS_G2;
				}
				else
				{
					typeDetected = ebsType.NONE;
				}				
			}
		}
	}

	private boolean isEbpsmTransmissionEnabledInConfigString(String configString)
	{
		boolean retVal=false;
		String requiredSignals[]=null;
		String configParts[]=null;
		OBU.OBUType type = null;
		if(mObu != null)
		{
			type = mObu.getType();
		}
		// The required signal names depend on the device type: GW_PRO needs five and GW_BASIC
		// needs four. Any other type, or no OBU, leaves the list null and the result false.
		if(type == OBU.OBUType.GW_PRO)
		{
			requiredSignals = new String[]{"int_Log2FtpNumOfEventsTotal", "arr_EbpmsHistogramNorm", "arr_EbpmsHistogram", "arr_EbpmsExtInfo", "int_BemDataArray"};
		}
		else if(type == OBU.OBUType.GW_BASIC)
		{
			requiredSignals = new String[]{"arr_EbpmsHistogramNorm", "arr_EbpmsHistogram", "arr_EbpmsExtInfo", "int_BemDataArray"};
		}
		if(configString != null)
		{
			configParts=configString.split("\\s*,\\s*");
		}

		
		boolean isfullFilled = true;
		// Every required name has to match a trimmed entry exactly; a shorter list is rejected
		// without scanning.
		if(requiredSignals != null && configParts != null && configParts.length >= requiredSignals.length)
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

	public boolean hasEbPmsLightConfig()
	{
		// No config if none of the EBPMS-light parameters holds a non-default value
		if(
				((numAxlesEbpms == null) || (numAxlesEbpms.isDefault())) 
				&& ((numLiftAxlesEbpms == null) || (numLiftAxlesEbpms.isDefault()))
				&& ((minWeightEbpms == null) || (minWeightEbpms.isDefault()))
				&& ((maxWeightEbpms == null) || (maxWeightEbpms.isDefault()))
		)
		{
			return false;
		}
		else
		{
			return true;
		}
		
	}
	
	/**
	 * EBS settings never block completeness; the check always passes.
	 */
	@Override
	public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase target) {
		return true;
	}
	
}
