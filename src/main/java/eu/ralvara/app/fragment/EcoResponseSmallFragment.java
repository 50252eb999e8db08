/*
 * Compact eco view: a progress bar is shown until both a driver and a response are available, then
 * a list built by EcoSmallAdapter. onCreate requests eco data for the current driver. Each
 * EcoresponseEvent stores the response, schedules the next request and redraws.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.EcoSmallAdapter;
import eu.ralvara.app.event.EcoresponseEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Ecoresponse;
import eu.ralvara.common.model.RequestData;

public class EcoResponseSmallFragment extends EventBusFragment {
    public ContentLoadingProgressBar mProgressView;
    public View mContentView;
    public RecyclerView mRecyclerView;
    private Ecoresponse mEcoresponse;

    public EcoResponseSmallFragment() {
    }

    public static EcoResponseSmallFragment newInstance() {
        EcoResponseSmallFragment fragment = new EcoResponseSmallFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The reply callback is empty, so content appears only after an EcoresponseEvent reaches
        // onEventMainThread.
        super.onCreate(savedInstanceState);
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                new RequestData(RequestData.Type.ECO_RESPONSE, Application.getInstance().getDriver().getUniqueId())),
                msg -> {

                }, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecoresponse_small, container, false);
        mProgressView = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager and divider are set up before the first updateUI, which may attach an
        // adapter right away.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        updateUI();
    }

    public void onEventMainThread(EcoresponseEvent evt) {
        mEcoresponse = evt.getEcoresponse();
        // Passes this view and the response's update interval to Common.postDelayedUpdate to
        // schedule the next ECO_RESPONSE request.
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.ECO_RESPONSE, Application.getInstance().getDriver().getUniqueId()), mEcoresponse.getUpdateInterval());
        updateUI();
    }

    /**
     * Shows the spinner while the driver or the response is null. Otherwise shows the content with
     * a new adapter built from the latest response on each call.
     */
    private void updateUI() {
        if (Application.getInstance().getDriver() == null || mEcoresponse == null) {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
        } else {
            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);
            mRecyclerView.setAdapter(new EcoSmallAdapter(mEcoresponse));
        }
    }
}
