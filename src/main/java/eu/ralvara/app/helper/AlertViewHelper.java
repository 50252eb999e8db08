/*
 * Binds a list of alerts to one row view: a text line, a small image and a click that opens
 * AlertsDialogFragment with the alerts, vehicle and trailer. forView looks up the text and image
 * children once. setVehicle, setTrailer and setAlerts each return the helper, so calls can be
 * chained. The vehicle and trailer are read when the row is clicked, not when setAlerts runs, so
 * they may be set in either order.
 */
package eu.ralvara.app.helper;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.AlertsDialogFragment;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class View wrapper which shows up to date information / state of a given alert.
 */
public class AlertViewHelper {

    private View mItemView;
    public ImageView mPhotoView;
    public TextView mTextView;
    private Vehicle mVehicle;
    private Trailer mTrailer;

    private AlertViewHelper() {
    }

    public static AlertViewHelper forView(View anchorView) {
        AlertViewHelper helper = new AlertViewHelper();
        helper.mItemView = anchorView;

        // The anchor must contain alert_photo and alert_text children, cast to ImageView and
        // TextView.
        helper.mPhotoView = (ImageView) anchorView.findViewById(R.id.alert_photo);
        helper.mTextView = (TextView) anchorView.findViewById(R.id.alert_text);

        return helper;
    }


    private void setAlertText(String text) {
        mTextView.setText(text);
    }

    private void setAlertPhoto(List<Alert> alerts) {
        // With one alert, its picture URL is loaded when present, otherwise a red or yellow dot by
        // its critical flag. With several alerts, one dot is shown: red if
        // Common.containsCricitalAlert returns true for the list, else yellow. Picasso shows the
        // gallery icon while loading and the close icon on failure.
        if (alerts == null || alerts.size() == 0) {
            mPhotoView.setImageBitmap(null);
        } else if (alerts.size() == 1) {
            Alert alert = alerts.get(0);
            if (!TextUtils.isEmpty(alert.getPictureUrl())) {
                Picasso.with(mPhotoView.getContext())
                        .load(alert.getPictureUrl())
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .error(android.R.drawable.ic_menu_close_clear_cancel)
                        .into(mPhotoView);
            } else {
                Picasso.with(mPhotoView.getContext())
                        .load(alert.isCritical() ? R.drawable.ic_dot_red : R.drawable.ic_dot_yellow)
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .error(android.R.drawable.ic_menu_close_clear_cancel)
                        .into(mPhotoView);
            }
        } else {
            Picasso.with(mPhotoView.getContext())
                    .load(Common.containsCricitalAlert(alerts) ? R.drawable.ic_dot_red : R.drawable.ic_dot_yellow)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(mPhotoView);
        }
    }

    public AlertViewHelper setVehicle(Vehicle vehicle) {
        this.mVehicle = vehicle;
        return this;
    }

    public AlertViewHelper setTrailer(Trailer trailer) {
        this.mTrailer = trailer;
        return this;
    }

    public AlertViewHelper setAlerts(final ArrayList<Alert> alerts) {
        // The listener casts the row's context to FragmentActivity, so the row must be hosted in
        // one.
        View.OnClickListener clickListener = v -> AlertsDialogFragment.newInstance(alerts, mVehicle, mTrailer).show(((FragmentActivity) mItemView.getContext()).getSupportFragmentManager(), "dialog-alerts");

        if (alerts == null || alerts.size() == 0) {
            setAlertText(mTextView.getContext().getString(R.string.no_alerts));
            setAlertPhoto(null);
            mItemView.setOnClickListener(null);
            // Background color 0 is fully transparent.
            mItemView.setBackgroundColor(0);
        } else if (alerts.size() == 1) {
            Alert alert = alerts.get(0);

            // A single alert reads as its type name, a colon and its message.
            setAlertText(String.format("%1$s: %2$s", getAlertTypeString(alert), alert.getMessage()));
            setAlertPhoto(alerts);
            mItemView.setOnClickListener(clickListener);
        } else {
            setAlertText(mTextView.getContext().getString(R.string.multiple_alerts, alerts.size()));
            setAlertPhoto(alerts);
            mItemView.setOnClickListener(clickListener);
        }

        return this;
    }

    private String getAlertTypeString(Alert alert) {
        // Type 4 and any unlisted code give an empty type name, leaving only the colon and
        // message.
        switch (alert.getType()) {
            case 0:
                return mItemView.getContext().getString(R.string.alert_type_general);
            case 1:
                return mItemView.getContext().getString(R.string.alert_type_chamber);
            case 2:
                return mItemView.getContext().getString(R.string.alert_type_ebs);
            case 3:
                return mItemView.getContext().getString(R.string.alert_type_tire);
            case 5:
                return mItemView.getContext().getString(R.string.alert_type_doorlock);
            case 6:
                return mItemView.getContext().getString(R.string.alert_type_fuel);
            case 7:
                return mItemView.getContext().getString(R.string.alert_type_brake);
        }
        return "";
    }
}
