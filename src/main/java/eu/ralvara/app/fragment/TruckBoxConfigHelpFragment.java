/*
 * Lists truck box configuration documentation in a one-column vertical grid backed by
 * TruckboxConfigDocuAdapter. onCreateView only finds the RecyclerView, and onViewCreated then sets
 * its layout manager, spacing and adapter. Each resume sets the action bar title and turns off the
 * drawer indicator.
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
import eu.ralvara.app.adapter.GridSpacingItemDecoration;
import eu.ralvara.app.adapter.TruckboxConfigDocuAdapter;
import eu.ralvara.app.event.TruckboxConfigEvent;
import eu.ralvara.app.helper.Common;

public class TruckBoxConfigHelpFragment extends EventBusFragment {
    public static final String TAG = "Truckboxconfig documentation";
    public RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_truckboxconfig_help, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.help_docu_list);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // One span, vertical and not reversed, so the grid behaves as a plain list.
        GridLayoutManager layMgr = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layMgr);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 4, false));
        // A list sized to wrap its content has nothing to scroll by itself. Turning nested
        // scrolling off lets the enclosing scroll container handle scrolling.
        if (mRecyclerView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mRecyclerView.setNestedScrollingEnabled(false);
        }

        TruckboxConfigDocuAdapter mAdapter = new TruckboxConfigDocuAdapter(getActivity(), getContext());
        mRecyclerView.setAdapter(mAdapter);
    }


    public static TruckBoxConfigHelpFragment newInstance() {
        return new TruckBoxConfigHelpFragment();
    }

    /**
     * Receives TruckboxConfigEvent from the event bus.
     */
    public void onEventMainThread(TruckboxConfigEvent evt) {
    }


    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it returns after a screen opened on top of this one
        // is closed.
        Common.updateActionbarTitle(getActivity(), getResources().getString(R.string.devconfig_button_docu));
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }


}
