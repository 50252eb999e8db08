/*
 * Shows a dialog with the details of one brake pad wear reading. newInstance packs the reading,
 * the display time and the axle count into the arguments, and onCreateDialog reads them back under
 * the same keys. From the reading it sets a severity title and colour, marks the wheel on a
 * three-axle or six-axle diagram, and lets BrakePadWearHelper draw the brake and warning icons. It
 * ends with a text listing each problem found.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BrakePadWearHelper;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;

import java.util.Date;

public class BrakePadWearDetailDialogFragment extends DialogFragment {

    private Brakes mBrakes;
    /**
     * Read from the arguments, so each instance keeps its own value across recreation.
     */
    private int mCountAxis;

    /**
     * The argument keys written here must match those read in onCreateDialog, or the dialog gets
     * null values there.
     */
    public static BrakePadWearDetailDialogFragment newInstance(BrakePadWear pads, int countAxis, Date dateTimeDisplay) {
        BrakePadWearDetailDialogFragment fragment = new BrakePadWearDetailDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("brake_pad_wear", pads);
        args.putSerializable("dateTimeDisplay", dateTimeDisplay);
        args.putInt("countAxis", countAxis);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View brakesView = View.inflate(getActivity(), R.layout.dialog_brakes_overlay, null);
        TextView title = (TextView) brakesView.findViewById(R.id.title);
        ImageView wheelPosThreeAxis = (ImageView) brakesView.findViewById(R.id.wheelPos_3_axis);
        ImageView wheelPosSixAxis = (ImageView) brakesView.findViewById(R.id.wheelPos_6_axis);
        ImageView wheelEnd = (ImageView) brakesView.findViewById(R.id.wheelEnd);
        ImageView warnIcon = (ImageView) brakesView.findViewById(R.id.warnIcon);
        TextView detailText = (TextView) brakesView.findViewById(R.id.detail_text);

        BrakePadWear bbv = (BrakePadWear) getArguments().getSerializable("brake_pad_wear");
        Date mLastUpdate = (Date) getArguments().getSerializable("dateTimeDisplay");
        mCountAxis = getArguments().getInt("countAxis");

        title.setText(getDetailTitle(bbv));
        title.setTextColor(getDetailTitleColor(bbv));
        // Up to three axles use the three-axle diagram and more use the six-axle one; the image
        // level picks the marked wheel.
        if (mCountAxis <= 3) {
            wheelPosThreeAxis.setImageLevel(getWheelIndicatorPosition(bbv));
            wheelPosThreeAxis.setVisibility(View.VISIBLE);
            wheelPosSixAxis.setVisibility(View.GONE);
        } else if (mCountAxis > 3) {
            wheelPosSixAxis.setImageLevel(getWheelIndicatorPosition(bbv));
            wheelPosSixAxis.setVisibility(View.VISIBLE);
            wheelPosThreeAxis.setVisibility(View.GONE);
        } else {
            wheelPosThreeAxis.setVisibility(View.GONE);
            wheelPosSixAxis.setVisibility(View.GONE);
        }
        BrakePadWearHelper.setBrakeImageView(getActivity(), wheelEnd, bbv, mLastUpdate);
        BrakePadWearHelper.setBrakeIssueView(getActivity(), warnIcon, bbv, mLastUpdate);
        detailText.setText(getDetailText(bbv));

        // A null listener on the positive button means a click only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setView(brakesView)
                .setPositiveButton(R.string.accepted, null)
                .create();
    }

    /**
     * Alarm wins over warning: sensor error, worn out or a remaining-thickness alert gives the
     * alarm title. Otherwise a service request gives the warning title, and anything else the
     * plain details title.
     */
    private int getDetailTitle(BrakePadWear bbv) {
        int res;
        if (BrakePadWearHelper.isSensorError(bbv) || bbv.getStatus() == BrakePadWear.SensorState.wornOut ||
                BrakePadWearHelper.isBrakepadRemainingAlert(bbv)) {
            res = R.string.title_alarm;
        } else {
            if (BrakePadWearHelper.isServiceRequested(bbv)) {
                res = R.string.tpms_help_warning;
            } else {
                res = R.string.bbv_details_title;
            }
        }
        return res;
    }

    private int getDetailTitleColor(BrakePadWear bbv) {
        int res;
        if (BrakePadWearHelper.hasProblems(bbv)) {
            res = getResources().getColor(R.color.brake_warning);
        } else {
            res = getResources().getColor(R.color.text_default);
        }
        return res;
    }

    private int getWheelIndicatorPosition(BrakePadWear bbv) {
        // Two positions per axle: axle 2 at location 1 gives (2 - 1) * 2 + 1 = 3.
        return (bbv.getAxle() - 1) * 2 + bbv.getLocation();
    }

    /**
     * A sensor error yields only the unknown-state line and skips the other checks. Otherwise a
     * worn-out status gives the critical line; if not worn out, the remaining thickness is checked
     * instead. 8 gives the critical line, 25 the warning line and 50 no line. A saddle error adds
     * its own line at the end.
     */
    private String getDetailText(BrakePadWear bbv) {
        String result = "";
        // The context is taken from getContext, which is non-null only while the fragment is
        // attached.
        Context ctx = getContext();
        int remaining = 0;

        if (BrakePadWearHelper.isSensorError(bbv)) {
            result += ctx.getString(R.string.bbv_detail_se_uk);
        } else {
            if (bbv.getStatus() == BrakePadWear.SensorState.wornOut) {
                result += ctx.getString(R.string.bbv_detail_se_crit) + "\n";
            }  else if (bbv.getThicknessRemaining() != null) {
                remaining = bbv.getThicknessRemaining().intValue();
                if (remaining <= 10) {
                    result += ctx.getString(R.string.bbv_detail_remaining_crit) + "\n";
                } else if (remaining <= 40) {
                    result += ctx.getString(R.string.bbv_detail_remaining_warn) + "\n";
                }
            }
            if (BrakePadWearHelper.hasSaddleError(bbv)) {
                result += ctx.getString(R.string.bbv_detail_sa_warn) + "\n";
            }
        }

        return result;
    }
}
