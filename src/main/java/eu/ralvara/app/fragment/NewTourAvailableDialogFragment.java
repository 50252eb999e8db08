/*
 * Tells the driver that a new tour or, for the id "-1", a new job is available. The id comes from
 * the arguments set in newInstance. Pressing OK sends a CHANGE_OF_STATUS driver action for that id
 * to the service through the hosting activity.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

public class NewTourAvailableDialogFragment extends DialogFragment {

	/**
	 * The id is stored in the arguments so it survives recreation of the dialog.
	 */
	public static NewTourAvailableDialogFragment newInstance( String id ) {
		NewTourAvailableDialogFragment result = new NewTourAvailableDialogFragment();
		Bundle args = new Bundle();
		args.putString( "id", id );
		result.setArguments( args );
		return result;
	}

	private String mTourId;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Null if the dialog was built without newInstance; the tour text is then shown and a null
		// id is sent.
		mTourId = getArguments().getString( "id" );
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		int messageText = R.string.notification_new_tour_text;
		if ( "-1".equals( mTourId ) ) { // special indicator for jobs
			messageText = R.string.notification_new_job_text;
		}
		return new AlertDialog.Builder( getActivity() )
			.setMessage( messageText )
			.setNeutralButton( android.R.string.ok , new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					// Assumes the dialog is still attached to a ServiceConnectedActivity when OK
					// is pressed.
					ServiceConnectedActivity sca = (ServiceConnectedActivity) getActivity();
					// The id is sent with the fixed values "Tour" and "12", also for the "-1" job
					// marker.
					sca.sendMessage( MessageHelper.createMessage( new DriverAction( Common.getLoggedInDriverId( getActivity() ), DriverAction.Type.CHANGE_OF_STATUS, mTourId, "Tour", "12" ) ) );
				}
			} ).create();
	}

}
