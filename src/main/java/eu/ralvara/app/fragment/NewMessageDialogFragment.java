/*
 * Shows a fixed English alert about a new message with OK and Answer buttons, and neither button
 * does more than the dialog's default dismissal.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class NewMessageDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		return new AlertDialog.Builder( getActivity() )
			.setMessage( "You have a new message" )
			.setNegativeButton( android.R.string.ok, null )
			.setPositiveButton( "Answer", new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
				}
			}
		).create();
	}

}
