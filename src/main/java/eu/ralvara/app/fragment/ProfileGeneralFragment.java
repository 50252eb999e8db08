/*
 * Shows the current driver's profile fields. onCreateView inflates the layout and keeps references
 * to the four text views. onResume then fills them from the Application's Driver, so values that
 * changed elsewhere appear when the tab returns.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.model.Driver;

/**
 * General profile tab: the driver's name, card number, vehicle and trailer, read from the app's
 * Driver on every resume.
 */
public class ProfileGeneralFragment extends Fragment {

    /**
     * These fields are assigned in onCreateView and are null before it runs.
     */
    public TextView mNameView;
    public TextView mCardNumberView;
    public TextView mVehicleView;
    public TextView mTrailerView;

    public static ProfileGeneralFragment newInstance() {
        return new ProfileGeneralFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_general, container, false);
        mNameView = view.findViewById(R.id.name);
        mCardNumberView = view.findViewById(R.id.card_number);
        mVehicleView = view.findViewById(R.id.selected_vehicle);
        mTrailerView = view.findViewById(R.id.selected_trailer);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Driver driver = Application.getInstance().getDriver();
        // With no driver, the views keep whatever text they already had.
        if (driver != null) {
            mNameView.setText(driver.getName());
            mCardNumberView.setText(driver.getDriverCardNumber());
            // A missing vehicle or trailer is written as empty text, so an earlier name does not
            // stay on screen.
            mVehicleView.setText(driver.getActualVehicle() != null ? Common.getTruckText2Display(getContext(), driver.getActualVehicle()) : "");
            mTrailerView.setText(driver.getActualTrailer() != null ? Common.getTrailerText2Display(getContext(), driver.getActualTrailer()) : "");
        }
    }
}
