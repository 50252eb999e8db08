/*
 * Builds a list of cool-unit fault rows inside a given container. generateAlarmCodeList hides the
 * container when the data has no alarm, warning or info codes. Otherwise it shows the container
 * and appends one inflated row per code: alarms first, then warnings, then infos. Each code is
 * lowercased and prefixed with a letter chosen from the unit type, and buildErrorMsgView uses that
 * prefix to pick an icon family and to look up string resources by name. Rows are only appended;
 * children already in the container are left in place.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TccCoolUnitAlarmData;

public class AlarmHelperCoolUnit {

	/**
	 * Null and zero-length arrays both count as empty. A null array in one category is skipped
	 * while the other categories are still rendered.
	 */
	public static void generateAlarmCodeList(Context context, ViewGroup parent, TccCoolUnitAlarmData coolUnitAlarmData) {

		if (context == null || parent == null || coolUnitAlarmData == null) {
			return;
		}
		String[] alarmCodesList = coolUnitAlarmData.getAlarmCodesList();
		String[] warningCodesList = coolUnitAlarmData.getWarningCodesList();
		String[] infoCodesList = coolUnitAlarmData.getInfoCodesList();
		if ((alarmCodesList == null || alarmCodesList.length <= 0) && (warningCodesList == null || warningCodesList.length <= 0) && (infoCodesList == null || infoCodesList.length <= 0)) {
			parent.setVisibility(View.GONE);
			return;
		} else {
			parent.setVisibility(View.VISIBLE);
		}

		// Unit types other than the three listed leave the prefix empty, so the lowercased code
		// reaches buildErrorMsgView unchanged; for example, code "FB3" becomes "fb3".
		String pre = "";
		switch (coolUnitAlarmData.getCoolUnitType()) {
			case "TK":
				pre = "t";
				break;
			case "MITSUBISHI":
				pre = "m";
				break;
			case "CARRIER":
				pre = "c";
				break;
			default:
				break;
		}

		if (alarmCodesList != null) {
			for (int i = 0; i < alarmCodesList.length; i++) {
				// Each row gets the localized category label and colour. For example, type "TK"
				// with alarm code "A12" produces the code string "ta12", which shows as "a12".
				parent.addView(buildErrorMsgView(context, parent, context.getString(R.string.temperatures_details_label_alarm), R.color.coolunit_alarm, pre + alarmCodesList[i].toLowerCase()));
			}
		}
		if (warningCodesList != null) {
			for (int i = 0; i < warningCodesList.length; i++) {
				parent.addView(buildErrorMsgView(context, parent, context.getString(R.string.temperatures_details_label_warning), R.color.coolunit_warning, pre + warningCodesList[i].toLowerCase()));
			}
		}
		if (infoCodesList != null) {
			for (int i = 0; i < infoCodesList.length; i++) {
				parent.addView(buildErrorMsgView(context, parent, context.getString(R.string.temperatures_details_label_info), R.color.coolunit_info, pre + infoCodesList[i].toLowerCase()));
			}
		}
	}

	/**
	 * Returns null when parent, type or code is null. Otherwise it inflates a detached row for the
	 * caller to add, then fills the icon, label, short text and detail text from resources looked
	 * up by name.
	 */
	private static View buildErrorMsgView(Context context, ViewGroup parent, String type, int colorResId, String errorMsgCode) {
		View errorMsgView = null;

		if (parent == null || type == null || errorMsgCode == null) {
			return errorMsgView;
		}

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		errorMsgView = layoutInflater.inflate(R.layout.item_temperature_details_errormsg, parent, false);

		// determine icon base name and length of the type prefix
		int typePrefixLength = 1;
		String iconBaseResIdName = null;
		// Order matters: "trs" must be tested before the bare "t", or such codes would take the
		// "t" family icon and lose only one leading character. typePrefixLength is the number of
		// leading characters stripped from the code shown to the user.
		if (errorMsgCode.startsWith("c")) {
			iconBaseResIdName = "icn_status_carrier";
		} else if (errorMsgCode.startsWith("trs")) {
			typePrefixLength = 3;
			iconBaseResIdName = "icn_status_trs";
		} else if (errorMsgCode.startsWith("t")) {
			iconBaseResIdName = "icn_status_thermoking";
		} else if (errorMsgCode.startsWith("m")) {
			iconBaseResIdName = "icn_status_reefer_mitsubishi";
		} else if (errorMsgCode.startsWith("fb")) {
			typePrefixLength = 2;
			iconBaseResIdName = "icn_status_frioblock";
		}

		// generate image view icon
		ImageView icon = errorMsgView.findViewById(R.id.type_icon);
		String iconResIdName = null;
		// The icon variant depends on which of the three category labels the caller passed; for
		// example, "icn_status_carrier" plus "_warning".
		if (type.equals(context.getString(R.string.temperatures_details_label_alarm))) {
			iconResIdName = iconBaseResIdName + "_alarm";
		} else if (type.equals(context.getString(R.string.temperatures_details_label_warning))) {
			iconResIdName = iconBaseResIdName + "_warning";
		} else if (type.equals(context.getString(R.string.temperatures_details_label_info))) {
			iconResIdName = iconBaseResIdName + "_info";
		}
		int iconResId = 0;
		if (iconResIdName != null) {
			iconResId = context.getResources().getIdentifier(iconResIdName, "drawable", context.getPackageName());
		}
		// When no drawable has the composed name, getIdentifier returns 0 and a generic info icon
		// is shown, tinted with the category colour. Icons that are found are shown untinted.
		boolean setColorFilter = false;
		if (iconResId != 0) {
			icon.setImageDrawable(context.getResources().getDrawable(iconResId));
		} else {
			setColorFilter = true;
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_status_info_white));
		}
		if (setColorFilter) {
			final int color = context.getResources().getColor(colorResId);
			icon.setColorFilter(color);
		}

		// set type (alarm, warning, info)
		TextView typeLabel = errorMsgView.findViewById(R.id.type_label);
		typeLabel.setText(type);
		typeLabel.setTextColor(context.getResources().getColor(colorResId));

		// Codes in 141..222 share the texts of c141, and codes in 232..249 share those of c232.
		// For example, "c150" is looked up and displayed as 141, while "c230" stays unchanged.
		if (errorMsgCode.startsWith("c")) {
			int errorCode = Integer.valueOf(errorMsgCode.substring(1));
			if (errorCode >= 141 && errorCode <= 222) {
				errorMsgCode = "c141";
			} else if (errorCode >= 232 && errorCode <= 249) {
				errorMsgCode = "c232";
			}
		}

		// set short description
		String resName = "temperatures_alarm_" + errorMsgCode;
		String detailResName = "temperatures_alarm_info_" + errorMsgCode;
		TextView errormsg = errorMsgView.findViewById(R.id.errormsg);
		int resourceId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
		if (resourceId != 0) {
			// Shows the code without its type prefix, followed by the looked-up text or, if no
			// resource matches, the generic unknown-code text. For example, "m7" with prefix
			// length 1 gives "7 - ...".
			errormsg.setText(errorMsgCode.substring(typePrefixLength) + " - " + context.getString(resourceId));
		} else {
			errormsg.setText(errorMsgCode.substring(typePrefixLength) + " - " + context.getString(R.string.temperatures_alarm_unkown));
		}

		// set detail description
		TextView detailerrormsg = errorMsgView.findViewById(R.id.errormsg_detail);
		int detailResourceId = context.getResources().getIdentifier(detailResName, "string", context.getPackageName());
		if (detailResourceId != 0) {
			detailerrormsg.setText(context.getString(detailResourceId));
		} else {
			// A missing detail text is shown as a dash instead of an empty line.
			detailerrormsg.setText("-");
		}

		return errorMsgView;
	}


}
