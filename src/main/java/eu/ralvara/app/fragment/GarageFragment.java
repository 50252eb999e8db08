/*
 * Shows the garage options as a single-column vertical list filled by GarageMenuAdapter, spaced by
 * GridSpacingItemDecoration. onCreateView finds the list, and onViewCreated then wires it up. Each
 * resume sets the action bar title and turns off the drawer indicator of the hosting MainActivity.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.adapter.GarageMenuAdapter;
import eu.ralvara.app.adapter.GridSpacingItemDecoration;
import eu.ralvara.app.event.TruckboxConfigEvent;
import eu.ralvara.app.helper.Common;

public class GarageFragment extends EventBusFragment {


    public static final String TAG = "GarageOptions";
    public RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_garage_menu, container, false);
        mRecyclerView = view.findViewById(R.id.garage_option_list);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1, RecyclerView.VERTICAL, false));
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 4, false));

        // Disable nesting scrolling in this recycler view.
        if (mRecyclerView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Only a list sized to wrap its content gives up nested scrolling, so an enclosing
            // scroll container moves it as a whole.
            mRecyclerView.setNestedScrollingEnabled(false);
        }

        mRecyclerView.setAdapter(new GarageMenuAdapter(getActivity(), getContext()));
    }

    public static GarageFragment newInstance() {
        return new GarageFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume rather than once, so returning to this screen restores its title and
        // drawer state.
        Common.updateActionbarTitle(getActivity(), getString(R.string.devconfig_garage_menu));
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }

    public void onEventMainThread(TruckboxConfigEvent ev) {
    }

}
