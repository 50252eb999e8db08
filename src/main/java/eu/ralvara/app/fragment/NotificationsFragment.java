/*
 * Lists the driver's system notifications and lets the driver delete one or all. Each start, and
 * each NewSysNotificationEvent, asks the service for the full list by driver id. The
 * SysNotificationsEvent reply fills the adapter or shows the empty view. Delete and read-state
 * changes are sent as SYSNOTE_REQ driver actions. On resume and on destroy, any notification still
 * in the received state causes one request that marks all of them read.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.NotificationsAdapter;
import eu.ralvara.app.event.NewSysNotificationEvent;
import eu.ralvara.app.event.SysNotificationsEvent;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.SystNotification;

import java.util.ArrayList;

public class NotificationsFragment extends EventBusFragment implements NotificationsAdapter.ClickListener {

    private RecyclerView mRecyclerView;
    NotificationsAdapter mAdapter;
    private ArrayList<SystNotification> mSysNotifications;
    private TextView mTextViewNoDataAvailable;
    private Button buttonDelete;

    /**
     * If the fragment is missing or hidden, any earlier "notifications" back-stack entries are
     * popped before a new one is added, so at most one copy stays on the back stack.
     */
    public static void show(FragmentManager fragmentManager) {
        Fragment f = fragmentManager.findFragmentByTag("notifications");
        if ( (f == null) || (!f.isVisible()) ) {
            // Delete possible existing shown fragments.
            fragmentManager.popBackStack( "notifications", FragmentManager.POP_BACK_STACK_INCLUSIVE );
            fragmentManager.beginTransaction().replace(R.id.container, newInstance(), "notifications").addToBackStack("notifications").commit();
        }
    }

    private static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onStart() {
		super.onStart();
		((ServiceConnectedActivity) getActivity()).sendMessage( MessageHelper.createMessage( new RequestData( RequestData.Type.SYSNOTIFICATIONS, Application.getInstance().getDriver().getUniqueId() ) ), message -> {}, 30000L );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View root = inflater.inflate( R.layout.fragment_notifications, container, false );
		mRecyclerView = root.findViewById( R.id.notifications_recycler_view );
		mAdapter = new NotificationsAdapter( this, getContext() );
		mRecyclerView.setLayoutManager( new LinearLayoutManager( getContext() ) );
		mRecyclerView.setAdapter( mAdapter );
		mTextViewNoDataAvailable=(TextView)root.findViewById( R.id.mTextViewNoDataAvailable );
		mTextViewNoDataAvailable.setVisibility( View.GONE );
		buttonDelete = root.findViewById( R.id.delete );
		buttonDelete.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				DriverAction da = new DriverAction();
				da.setType( DriverAction.Type.SYSNOTE_REQ );
				da.setValue1( "deleteAll" );
				((ServiceConnectedActivity)getActivity()).sendMessage( MessageHelper.createMessage( da ) );
				// The list is emptied locally at once, without waiting for a reply from the
				// service.
				hideListShowBlank();
			}
		} );
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setDrawerIndicatorEnabled( false );
		ActionBar actionBar = ( (AppCompatActivity) getActivity() ).getSupportActionBar();
		if ( actionBar != null ) {
			if ( getContext().getResources().getBoolean( R.bool.is_tablet ) ) {
				actionBar.setTitle( getContext().getString( R.string.sysnotes_title ) );
			}
			actionBar.setDisplayUseLogoEnabled( false );
		}
		// On the first resume the list is usually still null, so nothing is marked until
		// onDestroy.
		markNotificationAsRead();
	}

	public void onEventMainThread( final SysNotificationsEvent sysNotificationEvent ) {
		mSysNotifications = sysNotificationEvent.getSysNotes().getSysNotes();
		
		if ( mSysNotifications==null ) {
			hideListShowBlank();
		} else if ( mSysNotifications.size() > 0 ) {
			mRecyclerView.setVisibility( View.VISIBLE );
			buttonDelete.setVisibility( View.VISIBLE );
			mTextViewNoDataAvailable.setVisibility( View.GONE );
			// The adapter gets the same list object, so hideListShowBlank clearing it also empties
			// mSysNotifications, and markNotificationAsRead then sends nothing.
			mAdapter.mSystemNotificationList = mSysNotifications;
			mAdapter.notifyDataSetChanged();
		} else {
			hideListShowBlank();
		}
	}
	
	private void hideListShowBlank() {
		// The adapter list is null until the first non-empty result arrives.
		if ( mAdapter.mSystemNotificationList != null ) {
			mAdapter.mSystemNotificationList.clear();
		}
		mAdapter.notifyDataSetChanged();
		mRecyclerView.setVisibility( View.GONE );
		buttonDelete.setVisibility( View.GONE );
		mTextViewNoDataAvailable.setVisibility( View.VISIBLE );
	}

	public void onEventMainThread(final NewSysNotificationEvent newSysNotificationEvent) {
		((ServiceConnectedActivity) getActivity()).sendMessage( MessageHelper.createMessage( new RequestData( RequestData.Type.SYSNOTIFICATIONS, Application.getInstance().getDriver().getUniqueId() ) ), message -> {}, 30000L );
	}
	
	@Override
	public void onNotificationDeleteClicked( int position ) {
		DriverAction da = new DriverAction();
		da.setType( DriverAction.Type.SYSNOTE_REQ );
		// The position indexes the adapter's current list; only that entry's database id and
		// "delete" are sent.
		da.setId( mAdapter.mSystemNotificationList.get( position ).getDbId() );
		da.setValue1( "delete" );
		((ServiceConnectedActivity)getActivity()).sendMessage( MessageHelper.createMessage( da ) );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, and uses getActivity to send the request.
		markNotificationAsRead();
	}

	/**
	 * Requests that all received notifications be set to read, if any notification has state
	 * SYSNOTE_STATE_RECEIVED
	 */
	public void markNotificationAsRead(){
		if(mSysNotifications != null && mSysNotifications.size()>0){
			boolean runDriverAction=false;
			// One received notification is enough, since a single setStateAll request moves all
			// Received notifications to Read.
			for(SystNotification systNotification : mSysNotifications){
				if(systNotification.getState()== SystNotification.SYSNOTE_STATE_RECEIVED){
					runDriverAction = true;
					break;
				}
			}

			// The request names the target state "Read" and the source state "Received".
			if(runDriverAction) {
				DriverAction da = new DriverAction();
				da.setType(DriverAction.Type.SYSNOTE_REQ);
				da.setValue1("setStateAll");
				da.setValue2("Read");
				da.setValue3("Received");
				((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(da));
			}
		}
	}
}
