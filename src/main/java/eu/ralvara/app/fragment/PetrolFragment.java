/*
 * Shows the petrol screen for either a trailer or a vehicle. Each public factory stores one of the
 * two in the arguments bundle and leaves the other null, and onCreate reads both back. The layout
 * is inflated and refreshed once the view exists. When an AlertRevokedEvent arrives, the alert
 * with that id is removed through Common using the held trailer and vehicle, and then the view is
 * refreshed.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralvara.app.R;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

public class PetrolFragment extends EventBusFragment {
    /**
     * Null when the fragment was built for a vehicle; exactly one of mTrailer and mVehicle is set
     * by the factories.
     */
    private Trailer mTrailer;
    private Vehicle mVehicle;


    /**
     * Private so callers must use one of the two public overloads; both keys are always written,
     * so onCreate can read them unconditionally.
     */
    private static PetrolFragment newInstance(Trailer trailer, Vehicle vehicle) {
        PetrolFragment f = new PetrolFragment();

        // update the arguments bundle
        Bundle args = new Bundle();
        args.putSerializable("trailer", trailer);
        args.putSerializable("vehicle", vehicle);
        f.setArguments(args);

        return f;
    }

    public static PetrolFragment newInstance(Trailer trailer) {
        return newInstance(trailer, null);
    }

    public static PetrolFragment newInstance(Vehicle vehicle) {
        return newInstance(null, vehicle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is non-null here only because instances are built through newInstance,
        // which always sets a bundle.
        mTrailer = (Trailer) getArguments().getSerializable("trailer");
        mVehicle = (Vehicle) getArguments().getSerializable("vehicle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_petrol, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateUI();
    }

    private void updateUI() {

    }

    /**
     * Handler named by the EventBus main-thread convention; one of the two models passed to Common
     * is null, depending on which factory built this fragment.
     */
    public void onEventMainThread(AlertRevokedEvent event) {
        Common.removeAlert(event.getId(), mTrailer, mVehicle);

        this.updateUI();
    }

}
