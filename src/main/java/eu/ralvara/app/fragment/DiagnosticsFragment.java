/*
 * Shows a diagnostics list with a progress bar until the first diagnose arrives, plus a
 * maintenance button whose behaviour depends on the driver's config. On creation it asks the
 * connected service for diagnostics and for the logged-in driver; the replies come back as
 * event-bus events, not through the empty message callbacks. Each DiagnosticsEvent stores the
 * diagnose, schedules the next diagnostics request after the diagnose's update interval, and
 * redraws. updateUI is the single place that switches the views between the loading and content
 * states.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.DiagnosticsAdapter;
import eu.ralvara.app.event.DiagnosticsEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.RequestData;

import java.text.DateFormat;

public class DiagnosticsFragment extends EventBusFragment {

    public View mContentView;

    public ContentLoadingProgressBar mProgressView;

    public RecyclerView mRecyclerView;

    public TextView mTimestampView;

    /**
     * Latest diagnose from the event bus; null means no data yet, and updateUI then shows the
     * progress bar.
     */
    private Diagnose mDiagnose;

    public static DiagnosticsFragment newInstance() {
        return new DiagnosticsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the super call, two requests go to the service, each with a no-op reply and a
        // 30000 ms timeout: a diagnostics request with the argument REFRESH_ASSET_NAME, and a
        // driver request for the logged-in driver id. The cast requires the host to be a
        // ServiceConnectedActivity; any other host throws ClassCastException.
        super.onCreate(savedInstanceState);
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DIAGNOSTICS, "REFRESH_ASSET_NAME")), message -> {}, 30000L);
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(getActivity()))), message -> {}, 30000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a MainActivity host gets its drawer indicator turned off, so the fragment can also
        // sit in other activities.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);

        if(getActivity() instanceof AppCompatActivity)
            Common.updateActionbarTitle(getActivity(), R.string.ab_title_diagnostics);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view references are kept in fields because updateUI reads them, and onViewCreated
        // only calls updateUI after they are set here.
        View view = inflater.inflate(R.layout.fragment_diagnostics, container, false);
        mContentView = view.findViewById(R.id.content);
        mProgressView = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mTimestampView = (TextView) view.findViewById(R.id.timestamp);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter starts empty; updateUI casts it back to DiagnosticsAdapter to push data, so
        // swapping in another adapter type breaks that cast.
        mRecyclerView.setAdapter(new DiagnosticsAdapter());

        // Maintenance button rules: hidden when device config is disabled; when config is enabled
        // and no password is required, a click opens GarageFragment directly; when a password is
        // required, it opens the garage only if the cached preference cache.devcfg.pwdcheck is
        // true, and otherwise it shows the password dialog. The rules are checked once per view
        // creation, so a later DriverUpdatedEvent does not change the button.
        if(new ConfigHelper(Application.getInstance().getDriver()).isDeviceConfigEnabled()) {
            view.findViewById(R.id.button_maintenance).setVisibility(View.VISIBLE);
            if(new ConfigHelper(Application.getInstance().getDriver()).isConfigPWRequired()) {
                if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("cache.devcfg.pwdcheck", false)) {
                    showGarageView(view);
                } else {
                    // Each click shows a new password dialog tagged
                    // dialog-enter-password-for-config; this listener stays until the view is
                    // rebuilt.
                    view.findViewById(R.id.button_maintenance).setOnClickListener(v -> {
                        DeviceConfigPasswordDialogFragment newFragment = DeviceConfigPasswordDialogFragment.newInstance();
                        newFragment.show(getFragmentManager(), "dialog-enter-password-for-config");
                    });
                }
            } else {
                showGarageView(view);
            }
        } else {
            view.findViewById(R.id.button_maintenance).setVisibility(View.GONE);
        }

        updateUI();
    }

    /**
     * Replaces the content of R.id.container with a new GarageFragment and puts the change on the
     * back stack under GarageOptions, so Back returns to this screen.
     */
    private void showGarageView(View view) {
        view.findViewById(R.id.button_maintenance).setOnClickListener(v -> {
            GarageFragment newFragment = new GarageFragment();
            getFragmentManager().beginTransaction().replace(R.id.container, newFragment, "GarageOptions")
                    .addToBackStack("GarageOptions")
                    .commit();
        });
    }


    /**
     * Null diagnose: spinner shown and content hidden. Otherwise the content is shown, the adapter
     * gets the diagnose, and the timestamp row appears only when the diagnose carries a timestamp,
     * formatted with the default locale's date-time format.
     */
    private void updateUI() {
        if (mDiagnose == null) {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
        } else {
            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);
            ((DiagnosticsAdapter)mRecyclerView.getAdapter()).update(mDiagnose);
            if (mDiagnose.getTimestamp() == null)
                mTimestampView.setVisibility(View.GONE);
            else {
                mTimestampView.setVisibility(View.VISIBLE);
                mTimestampView.setText(DateFormat.getDateTimeInstance().format(mDiagnose.getTimestamp()));
            }
        }
    }

    /**
     * Expects a non-null diagnose. The next DIAGNOSTICS request, with a null argument, is posted
     * on this fragment's view after getUpdateInterval. Each reply therefore schedules the next
     * poll.
     */
    public void onEventMainThread(DiagnosticsEvent event) {
        mDiagnose = event.getDiagnose();
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.DIAGNOSTICS, null), mDiagnose.getUpdateInterval());
        updateUI();
    }

    /**
     * Only redraws from the stored diagnose; updateUI does not read the driver.
     */
    public void onEventMainThread(DriverUpdatedEvent event) {
        updateUI();
    }
}
