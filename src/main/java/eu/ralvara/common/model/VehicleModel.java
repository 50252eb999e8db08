/*
 * Holds an editable D8 mode and two flags next to a second "Box" set of the same values, and
 * compares the two sets. applyConfigUiChange writes the editable set from name/value pairs.
 * checkForDifferences reports READ when the sets agree and CHANGED_REQ_REBOOT otherwise. init
 * resets only the editable set and rebuilds the option list.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class VehicleModel implements Serializable
{
	public ArrayList<VehicleD8Values> tcoD8List;
	public VehicleD8Values d8Values;
	public Boolean tcoDownload;
	public Boolean fmsData;
	
	public VehicleD8Values d8ValuesBox;
	public Boolean dlValuesBox;
	public Boolean fmsDataBox;
	
	public enum VehicleD8Values
	{
		NA,
		AN,
		AUS,
		AN_STONERIDGE,
		MANUELLE_FAHRERANMELDUNG
	}
	
	public VehicleModel getCopy()
	{
		VehicleModel cpy = new VehicleModel();
		// A shallow list clone is enough because enum elements and Boolean values are immutable,
		// so the copy can change without affecting this object.
		cpy.tcoD8List = (tcoD8List != null)? (ArrayList<VehicleModel.VehicleD8Values>) this.tcoD8List.clone() : null;
		cpy.d8Values = this.d8Values;
		cpy.tcoDownload = (this.tcoDownload != null)? Boolean.valueOf(this.tcoDownload.booleanValue()) : null;
		cpy.fmsData = (this.fmsData != null)? Boolean.valueOf(this.fmsData.booleanValue()) : null;
		
		cpy.d8ValuesBox = this.d8ValuesBox;
		cpy.dlValuesBox = (this.dlValuesBox != null)? Boolean.valueOf(this.dlValuesBox.booleanValue()) : null;
		cpy.fmsDataBox = (this.fmsDataBox != null)? Boolean.valueOf(this.fmsDataBox.booleanValue()) : null;
		
		return cpy;
	}
	
	public boolean applyConfigUiChange(String paramName, String paramValue)
	{
		if (DeviceConfig.ConfigurableParams.VEH_USE_TCO8.toString().equals(paramName))
		{
			// paramValue must be an exact constant name; otherwise Enum.valueOf throws
			// IllegalArgumentException, and this method does not catch it.
			this.d8Values = Enum.valueOf(VehicleD8Values.class, paramValue);
		}
		else if (DeviceConfig.ConfigurableParams.VEH_USE_TCORDL.toString().equals(paramName))
		{
			// Any value other than the exact string "true", including null, stores false.
			this.tcoDownload = "true".equals(paramValue);
		}
		else  if (DeviceConfig.ConfigurableParams.VERH_USE_FMS.toString().equals(paramName))
		{
			this.fmsData = "true".equals(paramValue);
		}
		else
			return false;
		
		return true;
	}
	
	/**
	 * Unset values are skipped: NA for d8Values and null for the flags. E.g. d8Values AN against
	 * d8ValuesBox AUS gives CHANGED_REQ_REBOOT, while a null fmsData is ignored whatever
	 * fmsDataBox holds.
	 */
	public DeviceConfig.State checkForDifferences()
	{
		boolean equals = true;
		if (equals && this.d8Values != VehicleD8Values.NA)
		{
			equals = this.d8Values == d8ValuesBox;
		}
		if (equals && this.fmsData != null)
		{
			equals = this.fmsData.equals(fmsDataBox);
		}
		if (equals && this.tcoDownload != null)
		{
			equals = this.tcoDownload.equals(dlValuesBox);
		}
		
		return (equals)? DeviceConfig.State.READ : DeviceConfig.State.CHANGED_REQ_REBOOT;
	}

	public void init()
	{
		// init D8 relevant members
		d8Values = VehicleD8Values.NA;
		tcoDownload = null;
		fmsData = null;

		// The option list puts AUS before AN, which differs from the enum declaration order.
		tcoD8List = new ArrayList<VehicleModel.VehicleD8Values>();
		tcoD8List.add(VehicleD8Values.NA);
		tcoD8List.add(VehicleD8Values.AUS);
		tcoD8List.add(VehicleD8Values.AN);
		tcoD8List.add(VehicleD8Values.AN_STONERIDGE);
		tcoD8List.add(VehicleD8Values.MANUELLE_FAHRERANMELDUNG);
	}
}
