/*
 * Shows a signature pad for a driver and tour, closed by its done button. newInstance packs both
 * into the arguments and onCreate reads them back, so the fragment must be created through
 * newInstance. The public mSignatureView lets the host read what was drawn, and done pops the back
 * stack to leave the screen.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.widget.SignatureView;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.Tour;

public class SignatureFragment extends Fragment {

    /**
     * Bound in onCreateView, and null until the view exists.
     */
    public SignatureView mSignatureView;
    private Driver mDriver;
    private Tour mTour;

    public static SignatureFragment newInstance(Driver driver, Tour tour) {
        Bundle args = new Bundle();
        args.putSerializable("driver", driver);
        args.putSerializable("tour", tour);

        SignatureFragment f = new SignatureFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mDriver = (Driver) getArguments().getSerializable("driver");
        mTour = (Tour) getArguments().getSerializable("tour");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_signature, container, false);

        mSignatureView = (SignatureView) v.findViewById(R.id.signature);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The done button is looked up in the inflated layout and must exist there.
        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClick();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setDrawerIndicatorEnabled(false);
        // The cast above requires a MainActivity host, which gets its drawer indicator hidden.
        // Title and logo are set only when an action bar exists.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(false);
            ab.setTitle(R.string.ab_title_signature);
        }
    }

    public void onDoneClick() {
        // Pops the most recent back stack transaction, returning to the screen beneath.
        getFragmentManager().popBackStack();
    }


}
