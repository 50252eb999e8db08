/*
 * Shows the driver's current work state with a title, icon, description, up to two action buttons
 * and a timer line. onCreate asks the connected service for the logged-in driver's data, and until
 * the Application holds a driver, updateStatus shows a progress bar instead of the content.
 * updateStatus builds a WorkStateHelper and copies its colours, texts, drawables and actions into
 * the views; it runs again on each DriverUpdatedEvent. While the fragment is resumed, a Timer
 * posts a refresh of the timer line to the main thread every second. The host activity is cast to
 * MainActivity, ServiceConnectedActivity and AppCompatActivity, so it must be all three.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.WorkStateHelper;
import eu.ralvara.app.helper.WorkStateHelperFactory;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.RequestData;

import java.util.Timer;
import java.util.TimerTask;

public class StatusFragment extends EventBusFragment
{
    public TextView  mTitleView;
    public Button    mButton1;
    public Button    mButton2;

    public ImageView                   mIconView;
    public ContentLoadingProgressBar   mProgressView;
    public View                        mContentView;
    public TextView                    mDescriptionView;
    public TextView                    mTimerView;

    /**
     * Set in onResume, and cancelled and cleared in onPause.
     */
    private Timer mTimerUpdateTimer;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sends a DRIVER request carrying the logged-in driver's id through the host activity,
        // which must therefore be a ServiceConnectedActivity.
        RequestData driverRequest = new RequestData();
        driverRequest.setType(RequestData.Type.DRIVER);
        driverRequest.setId(Common.getLoggedInDriverId(getActivity()));
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverRequest));
    }



    @Override public void onPause()
    {
        super.onPause();
        if (mTimerUpdateTimer != null)
        {
            mTimerUpdateTimer.cancel();
            mTimerUpdateTimer = null;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        mTitleView = (TextView) view.findViewById(R.id.title);
        mButton1 = (Button) view.findViewById(R.id.button1);
        mButton2 = (Button) view.findViewById(R.id.button2);
        mIconView = (ImageView) view.findViewById(R.id.icon);
        mProgressView = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);
        mDescriptionView = (TextView) view.findViewById(R.id.description);
        mTimerView = (TextView) view.findViewById(R.id.timer);
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Shows either the progress bar or the work state as soon as the views exist.
        updateStatus();
    }

    /**
     * Rebuilds the whole status view from the driver held by the Application. It can run again at
     * any time, since each call sets every view it touches anew.
     */
    private void updateStatus()
    {
        Driver driver = Application.getInstance().getDriver();
        // With no driver yet, only the progress bar shows. ContentLoadingProgressBar waits a short
        // delay before appearing and, once shown, stays for a minimum time before hide takes
        // effect.
        if (driver == null)
        {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
        }
        else
        {
            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);

            ((MainActivity)getActivity()).applyWorkstateTheme();
            // A new helper is made on each call; it is final so the click lambdas below can
            // capture it.
            final WorkStateHelper workStateHelper = WorkStateHelperFactory.createWorkStateHelper(getActivity(), true);
            mContentView.setBackgroundColor(workStateHelper.getWorkstateColor());
            mTitleView.setText(workStateHelper.getTitle());

            mButton1.setVisibility(workStateHelper.isButton1Visible() ? View.VISIBLE : View.GONE);
            mButton2.setVisibility(workStateHelper.isButton2Visible() ? View.VISIBLE : View.GONE);

            mButton1.setText(workStateHelper.getButton1Text());
            mButton2.setText(workStateHelper.getButton2Text());

            // A null drawable leaves whatever drawable the button had before.
            if (workStateHelper.getButton1Drawable() != null)
            {
                mButton1.setCompoundDrawables(null, null, workStateHelper.getButton1Drawable(), null);
            }
            if (workStateHelper.getButton2Drawable() != null)
            {
                mButton2.setCompoundDrawables(null, null, workStateHelper.getButton2Drawable(), null);
            }

            // The listeners ask the helper for its action at click time and are replaced on every
            // call, so a click runs the action of the latest state.
            mButton1.setOnClickListener(view -> workStateHelper.getButton1Action().run());
            mButton2.setOnClickListener(view -> workStateHelper.getButton2Action().run());

            mIconView.setImageDrawable(workStateHelper.getIcon());
            mDescriptionView.setText(workStateHelper.getDescription());

            mButton1.setTextColor(workStateHelper.getButtonTextColor());
            mButton2.setTextColor(workStateHelper.getButtonTextColor());
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        ((MainActivity)getActivity()).setDrawerIndicatorEnabled(false);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null)
        {
            // The title is set only on tablet layouts, as given by the is_tablet resource.
            if(getContext().getResources().getBoolean(R.bool.is_tablet))
            {
                ab.setTitle(R.string.ab_title_status);
            }
            ab.setDisplayUseLogoEnabled(false);
        }
        // The Handler is created here on the main thread, so the posted block runs there while the
        // timer thread only schedules it. The first tick is immediate, then one every 1000 ms.
        mTimerUpdateTimer = new Timer("timer-update");
        Handler handler = new Handler();
        mTimerUpdateTimer.scheduleAtFixedRate(new TimerTask()
        {@Override public void run()
        {
            handler.post(() -> {
                Driver driver = Application.getInstance().getDriver();
                // The timer line is visible only when there is a driver with data and a known work
                // status other than UNDEFINED.
                mTimerView.setVisibility((driver != null && driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getOBUWorkStatus() != null && driver.getDrivingTimeData().getOBUWorkStatus() != WorkStateHelper.WORK_STATE.UNDEFINED.getIntValue()) ? View.VISIBLE : View.GONE);
                Common.populateWorkstateView(mTimerView, false);
            });
        }}, 0, 1000);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DriverUpdatedEvent driverUpdatedEvent)
    {
        Application.getInstance().getDriver();
        updateStatus();
    }



}
