/*
 * Settings entry that opens a dialog with server name and port fields. The fields are prefilled
 * from the "Config" runtime component, section CPARAMS. On Save, only values that differ from what
 * was loaded are written back. onClick must run before onSubmit, because it creates the edit
 * fields and records the loaded values that onSubmit compares against.
 */
package eu.ralvara.app.activity;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataLong;

import eu.ralvara.app.R;

public class ServerIpAndPortPreference extends Preference
{
	private static final String TAG = "ServerIpAndPortPreference";
	
	private EditText mEditName = null;
	private EditText mEditPort = null;
	private String mServerName = null;
	private long mServerPort = 0;
	
	public ServerIpAndPortPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The values live in the config component, so the preference framework must not store
		// anything in SharedPreferences.
		setPersistent(false);
	}
	
	@Override
	protected void onClick()
	{
		super.onClick();
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.settings_ip_and_port, null);
		mEditName = view.findViewById(R.id.server_ip);
		mEditPort = view.findViewById(R.id.server_port);

		// load current settings
		mServerName = null;
		mServerPort = 0;
		IConfig cfg = (IConfig)Runtime.getComponent("Config");
		if (cfg != null)
		{
			IConfig.ConfigResult cr = cfg.getConfigItem("CPARAMS", "p_ServerName");
			if (cr.mResultCode == ConfigErrorCodes.OK)
			{
				mServerName = cr.mFvConfigItem.getValue();
				mEditName.setText((mServerName != null) ? mServerName : "");
			}
			else
			{
				mEditName.setText("");
				Trace.e(TAG, "p_ServerName config not found");
			}
			
			cr = cfg.getConfigItem("CPARAMS", "p_ServerPort");
			// The port counts only when the item is an FvDataLong; otherwise the field is blank
			// and the baseline stays 0.
			if ((cr.mResultCode == ConfigErrorCodes.OK) && (cr.mFvConfigItem instanceof FvDataLong))
			{
				mServerPort = ((FvDataLong)cr.mFvConfigItem).mValue;
				mEditPort.setText(Long.toString(mServerPort));
			}
			else
			{
				mEditPort.setText("");
				Trace.e(TAG, "p_ServerPort config not found");
			}
		}
		else
		{
			Trace.e(TAG, "Config component not found");
		}

		new AlertDialog.Builder(getContext())
			.setView(view)
			.setPositiveButton(R.string.save, (dlg, which) -> onSubmit())
			.setNegativeButton(R.string.back, null)
			.show();
	}

	private void onSubmit() {
		String name = mEditName.getText().toString();
		String port = mEditPort.getText().toString();

		long portLong = 0;
		try
		{
			portLong = Long.valueOf(port);
		}
		catch (Exception ex)
		{
			// An empty or non-numeric port becomes 0. Example: entering "" with a baseline of 0
			// writes no port at all.
			portLong = 0;
			Trace.e(TAG, "Error parsing new Port value", ex);
		}

		// write only changed values
		boolean bWriteServerName = !((mServerName != null) && (mServerName.equals(name)));
		boolean bWriteServerPort = (mServerPort != portLong);
		if ((bWriteServerName == true) || (bWriteServerPort == true))
		{
			IConfig cfg = (IConfig)Runtime.getComponent("Config");
			if (cfg != null)
			{
				// The && short-circuits, so setConfigItem runs only for a changed value. Each
				// failure is logged on its own, without stopping the other write.
				if ((bWriteServerName == true) && (cfg.setConfigItem("CPARAMS", "p_ServerName", name) != ConfigErrorCodes.OK))
				{
					Trace.e(TAG, "Error writing p_ServerName to config");
				}
				if ((bWriteServerPort == true) && (cfg.setConfigItem("CPARAMS", "p_ServerPort", portLong) != ConfigErrorCodes.OK))
				{
					Trace.e(TAG, "Error writing p_ServerPort to config");
				}
			}
			else
			{
				Trace.e(TAG, "Config component not found");
			}
		}
	}
}
