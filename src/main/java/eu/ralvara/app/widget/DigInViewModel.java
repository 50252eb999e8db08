/*
 * Adapts a DeviceConfigDigIn to the spinners of a config screen for four digital inputs. The
 * constructor decides once, from the device state, whether the controls are locked, and isEnabled
 * reports that. getDigIn1Values to getDigIn4Values build each spinner's options as DigInKeyValue
 * pairs. The spinner carries one such pair as its tag, and onItemSelected turns it into a change
 * request for the listener from setConfigChangeReqListener, which must be set before the first
 * selection. The *_box values are turned into text through getValueString4BoxValues and
 * findMatchingRessourceId.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigChangeReqListener;
import eu.ralvara.app.fragment.TruckBoxConfigFragment;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.DeviceConfigDigIn;

import java.util.ArrayList;
import java.util.List;

public class DigInViewModel implements AdapterView.OnItemSelectedListener
{
	private DeviceConfigDigIn deviceConfigDigIn;

	private boolean bDisableUi;

	private IDeviceConfigChangeReqListener configChangeReqListener;

	public DigInViewModel(DeviceConfigDigIn deviceConfigDigIn, DeviceConfig.State currentState)
	{
		this.deviceConfigDigIn = deviceConfigDigIn;
		// Controls are locked while the state is unknown (null) or a write or reboot is in
		// progress, and enabled in any other state. The flag is never updated afterwards, so a new
		// state needs a new view model.
		bDisableUi = currentState == null || currentState == DeviceConfig.State.WRITING || currentState == DeviceConfig.State.WRITING_REQ_REBOOT ||
				currentState == DeviceConfig.State.REBOOTING;
	}
	/**
	 * Maps a zero-based input index to its selected value: 0 gives digInValue1, 3 gives
	 * digInValue4, and anything outside 0..3 gives null.
	 */
	public DeviceConfigDigIn.DigIns getDigInValuesSelected(int which)
	{
		if (which == 0) return deviceConfigDigIn.digInValue1;
		if (which == 1) return deviceConfigDigIn.digInValue2;
		if (which == 2) return deviceConfigDigIn.digInValue3;
		if (which == 3) return deviceConfigDigIn.digInValue4;
		return null;
	}

	public String[] getDigInValuesSetOnBox(Context context)
	{
		// Index i of the result holds the text for input i+1.
		String[] values = new String[4];

		values[0] = getValueString4BoxValues(context, deviceConfigDigIn.digInValue1_box);
		values[1] = getValueString4BoxValues(context, deviceConfigDigIn.digInValue2_box);
		values[2] = getValueString4BoxValues(context, deviceConfigDigIn.digInValue3_box);
		values[3] = getValueString4BoxValues(context, deviceConfigDigIn.digInValue4_box);

		return values;
	}

	/**
	 * NOTHING is shown as the disabled text followed by the default text in parentheses, so
	 * NOTHING's case in findMatchingRessourceId is not reached from here. digIn must not be null:
	 * null passes the check and the enum switch then throws NullPointerException.
	 */
	public static String getValueString4BoxValues(Context context, DeviceConfigDigIn.DigIns digIn)
	{
		if (digIn != DeviceConfigDigIn.DigIns.NOTHING)
		{
			return context.getString(findMatchingRessourceId(digIn));
		}
		return context.getString(R.string.devcfg_digin_disabled) + "( " + context.getString(R.string.devcfg_digin_default) + " )";
	}

	public static int findMatchingRessourceId(DeviceConfigDigIn.DigIns digIn)
	{
		// Any constant without a case below keeps this parsing-error string.
		int ressourceId = R.string.error_digin_parsing;
		switch (digIn)
		{
			case DEACTIVATED:
				ressourceId = R.string.devcfg_digin_disabled;
				break;
			case ACTIVATED:
				ressourceId = R.string.devcfg_digin_enabled;
				break;
			case DAUERBETRIEB:
				ressourceId = R.string.digin_permanent;
				break;
			case NOTHING:
				ressourceId = R.string.digin_nothing;
				break;
		}
		return ressourceId;
	}


	/**
	 * The fragment is kept only through its IDeviceConfigChangeReqListener interface.
	 */
	public void setConfigChangeReqListener(TruckBoxConfigFragment truckBoxConfigFragment)
	{
		this.configChangeReqListener = truckBoxConfigFragment;
	}

	//region implementation of AdapterView.OnItemSelectedListener

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The value comes from the DigInKeyValue stored as the spinner's tag, not from position or
		// id, so the caller must set that tag. Any other tag type throws ClassCastException.
		// valueOf on the key's name yields the same ConfigurableParams constant, and the value is
		// sent as its enum name.
		DigInKeyValue keyValue = (DigInKeyValue)parent.getTag();
		configChangeReqListener.OnChangeParamReq(DeviceConfig.ConfigurableParams.valueOf(keyValue.mKey.name()), keyValue.mValue.name());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	//endregion

	//region item lists for DigIn spinners

	public List<DigInKeyValue> getDigIn1Values()
	{
		// Only input 1 offers DAUERBETRIEB. Every list starts with NOTHING, so position 0 is
		// NOTHING on all four spinners.
		List<DigInKeyValue> digInValues = new ArrayList<>();
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.NOTHING, DeviceConfig.ConfigurableParams.DIGIN_1));
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.DAUERBETRIEB, DeviceConfig.ConfigurableParams.DIGIN_1));
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.ACTIVATED, DeviceConfig.ConfigurableParams.DIGIN_1));
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.DEACTIVATED, DeviceConfig.ConfigurableParams.DIGIN_1));
		return digInValues;
	}
	public List<DigInKeyValue> getDigIn2Values()
	{
		List<DigInKeyValue> digInValues = new ArrayList<>();
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.NOTHING, DeviceConfig.ConfigurableParams.DIGIN_2));
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.ACTIVATED, DeviceConfig.ConfigurableParams.DIGIN_2));
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.DEACTIVATED, DeviceConfig.ConfigurableParams.DIGIN_2));
		return digInValues;
	}
	public List<DigInKeyValue> getDigIn3Values()
	{
		List<DigInKeyValue> digInValues = new ArrayList<>();
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.NOTHING, DeviceConfig.ConfigurableParams.DIGIN_3));
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.ACTIVATED, DeviceConfig.ConfigurableParams.DIGIN_3));
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.DEACTIVATED, DeviceConfig.ConfigurableParams.DIGIN_3));
		return digInValues;
	}

	public List<DigInKeyValue> getDigIn4Values()
	{
		List<DigInKeyValue> digInValues = new ArrayList<>();
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.NOTHING, DeviceConfig.ConfigurableParams.DIGIN_4));
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.ACTIVATED, DeviceConfig.ConfigurableParams.DIGIN_4));
		digInValues.add(new DigInKeyValue(DeviceConfigDigIn.DigIns.DEACTIVATED, DeviceConfig.ConfigurableParams.DIGIN_4));
		return digInValues;
	}
	//endregion

	// arranged in a class where we have set the mValue and mKey, so that it can be used as
	// the tag for the spinners so in the onselected it is easiert to detect that
	class DigInKeyValue
	{
		public DeviceConfigDigIn.DigIns mValue;
		public DeviceConfig.ConfigurableParams mKey;

		public DigInKeyValue(DeviceConfigDigIn.DigIns value, DeviceConfig.ConfigurableParams key)
		{
			mValue = value;
			mKey = key;
		}
	}

	public boolean isEnabled()
	{
		return !bDisableUi;
	}
}
