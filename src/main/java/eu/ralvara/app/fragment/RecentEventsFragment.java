/*
 * Shows the driver's recent events in a vertical RecyclerView built in code, with
 * DashboardEventsAdapter supplying the rows. On every resume it asks the host activity to turn off
 * the drawer indicator.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.activity.FragmentInteraction;
import eu.ralvara.app.adapter.DashboardEventsAdapter;

/**
 * All recent events of the driver, without the row limit the dashboard applies.
 */
public class RecentEventsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new DashboardEventsAdapter(getActivity()));
        return recyclerView;
    }

    @Override
    public void onResume() {
        // The host activity must implement FragmentInteraction, or the cast on the next line
        // throws ClassCastException.
        super.onResume();
        ((FragmentInteraction) getActivity()).setDrawerIndicatorEnabled(false);
    }
}
