/*
 * Shows a dialog with the details of one tire: a title and colour chosen by alarm state, a
 * wheel-position diagram, pressure and temperature readings, a warning icon and a list of status
 * lines. newInstance stores the tire and its layout flags in the fragment arguments, and
 * onCreateDialog reads them back to fill the layout. Each private helper maps the tire's fields to
 * one piece of text, colour, drawable or level.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.TPMSViewHelper;
import eu.ralvara.common.model.Tire;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class TPMSDetailDialogFragment extends DialogFragment
{

	public static TPMSDetailDialogFragment newInstance(Tire tire, boolean tireGreyed, boolean hasTwinTires, int axlesCount)
	{
		TPMSDetailDialogFragment f = new TPMSDetailDialogFragment();

		// Supply the tire data as arguments.
		Bundle args = new Bundle();
		args.putSerializable("tire", tire);
		args.putBoolean("tire_greyed", tireGreyed);
		args.putBoolean("has_twin_tires", hasTwinTires);
		args.putInt("num_axles", axlesCount);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = View.inflate(getActivity(), R.layout.dialog_tpms_overlay, null);
		TextView titleText = (TextView) view.findViewById(R.id.title);
		ImageView wheelPosImage = view.findViewById(R.id.wheelPos);
		View imageView = view.findViewById(R.id.tire);
		TextView textViewPressure = (TextView) view.findViewById(R.id.pressure);
		TextView textViewTemperature = (TextView) view.findViewById(R.id.temperature);
		ImageView warnIcon = view.findViewById(R.id.warnIcon);
		TextView detailText = (TextView) view.findViewById(R.id.detail_text);

		Tire tire = (Tire) getArguments().getSerializable("tire");
		boolean tireGreyed = getArguments().getBoolean("tire_greyed");
		boolean hasTwinTires = getArguments().getBoolean("has_twin_tires");
		// Falls back to 3 axles if the argument is missing, although newInstance always sets it.
		int numAxles = getArguments().getInt("num_axles", 3);

		titleText.setText(getDetailTitle(tire));
		titleText.setTextColor(getDetailTitleColor(tire));
		wheelPosImage.setImageDrawable(getWheelPosDrawable(hasTwinTires, numAxles));
		wheelPosImage.setImageLevel(getWheelIndicatorPosition(tire, hasTwinTires));

		TPMSViewHelper.setTPMSImageView(getActivity(), imageView, tire, tireGreyed, false);
		TPMSViewHelper.setTPMSIssueView(getActivity(), warnIcon, tire, tireGreyed, false);

		textViewPressure.setText(getPressureText(tire));
		textViewTemperature.setText(getTemperatureText(tire));

		detailText.setText(getDetailText(tire));

		return new AlertDialog.Builder(getActivity()).setView(view).setPositiveButton(R.string.accepted, null).create();
	}

	private int getDetailTitle(Tire tire)
	{
		// Status 2 or a sensor error gives the alarm title, status 0 the details title, and any
		// other status the warning title.
		if (tire.getStatus() == 2 || tire.hasSensorError())
			return R.string.title_alarm;
		else if (tire.getStatus() == 0)
			return R.string.bbv_details_title;
		else
			return R.string.tpms_help_warning;
	}

	private int getDetailTitleColor(Tire tire)
	{
		// The default colour is used only for status 0 without a sensor error, which is the same
		// case that gets the details title.
		if (tire.getStatus() == 0 && !tire.hasSensorError())
			return getResources().getColor(R.color.text_default);
		else
			return getResources().getColor(R.color.brake_warning);
	}

	private Drawable getWheelPosDrawable(boolean hasTwinTires, int numAxles)
	{
		int drawableID;
		// Up to 3 axles use the smaller diagrams and more than 3 use the "_6" variants, each in a
		// twin-tire and a spare version.
		if (numAxles <= 3)
		{
			// up to 3 axles
			drawableID = hasTwinTires ? R.drawable.trailer_wheel_position_double_indicator : R.drawable.trailer_wheel_position_spare_indicator;
		}
		else
		{
			// more than 3 axles
			drawableID = hasTwinTires ? R.drawable.trailer_wheel_position_double_indicator_6 : R.drawable.trailer_wheel_position_spare_indicator_6;
		}
		return getResources().getDrawable(drawableID);
	}

	private int getWheelIndicatorPosition(Tire tire, boolean hasTwinTires)
	{
		if (hasTwinTires)
		{
			// Example: axle 2, location 3 gives (2 - 1) * 4 + 3 = 7.
			return (tire.getAxle() - 1) * 4 + tire.getLocation();
		}
		else
		{
			if (tire.isSpareTire())
			{
				// A spare tire's level is its location alone.
				return (tire.getLocation());
			}
			else
			{
				// Locations above 2 are capped at 2; e.g. axle 2, location 1 gives 5, and axle 2,
				// location 4 gives 4 + 2 = 6.
				return (tire.getAxle() * 2) + (tire.getLocation() <= 2 ? tire.getLocation() : 2);
			}
		}
	}

	private String getPressureText(Tire tire)
	{
		// A value of Double.MAX_VALUE is treated like a missing reading, and all invalid cases
		// show "-:-".
		boolean invalidPressure = tire.hasSensorError() || tire.getPressure() == null || tire.getPressure().doubleValue() == Double.MAX_VALUE;

		// One decimal, rounded half up, e.g. 8.25 is shown as "8.3".
		DecimalFormat pressureFormat = new DecimalFormat("0.0");
		pressureFormat.setRoundingMode(RoundingMode.HALF_UP);

		return invalidPressure ? "-:-" : pressureFormat.format(tire.getPressure());
	}

	private String getTemperatureText(Tire tire)
	{
		boolean invalidTemperature = tire.hasSensorError() || tire.hasUnknownTemperatureState() || tire.getTemperature() == null
				|| tire.getTemperature().doubleValue() == Double.MAX_VALUE;

		// The pattern always shows a sign: 21.5 gives "+22 °C" and -3.4 gives "-3 °C".
		DecimalFormat temperatureFormat = new DecimalFormat("+0 °C;-0 °C");
		temperatureFormat.setRoundingMode(RoundingMode.HALF_UP);
		return invalidTemperature ? "-:-" : temperatureFormat.format(tire.getTemperature());
	}

	private String getDetailText(Tire tire)
	{
		Context context = getContext();
		// A sensor error replaces every other status line.
		if (tire.hasSensorError())
			return context.getString(R.string.tpms_detail_sensor_error);
		else
		{
			String statusText = "";

			if (tire.hasLeakageDetected())
			{
				statusText += context.getString(R.string.tpms_detail_leakage) + "\n";
			}

			// Only pressure states 1, 3 and 4 add a line; any other state adds nothing.
			switch (tire.getStatePressure())
			{
			case 1:
				statusText += context.getString(R.string.tpms_detail_pressure_high_warn) + "\n";
				break;
			case 3:
				statusText += context.getString(R.string.tpms_detail_pressure_low_warn) + "\n";
				break;
			case 4:
				statusText += context.getString(R.string.tpms_detail_pressure_low_alert) + "\n";
				break;
			}

			// The unknown-temperature line is checked only when the temperature state is not 0.
			if (tire.getStateTemperature() == 0)
			{
				statusText += context.getString(R.string.tpms_detail_temp_high_warn) + "\n";
			}
			else if (tire.hasUnknownTemperatureState())
			{
				statusText += context.getString(R.string.tpms_detail_temp_state_unknown) + "\n";
			}

			if (tire.hasBatteryAlert())
			{
				statusText += context.getString(R.string.tpms_detail_battery_low) + "\n";
			}

			// Each line ends with a newline, and the result is empty when nothing is flagged.
			return statusText;
		}
	}
}
