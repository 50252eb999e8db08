/*
 * Confirms deleting messages using a custom layout. The delete button posts a DeleteMessagesEvent
 * on the default EventBus and closes the dialog, so the deletion itself is done by whatever
 * subscribes to that event. The close button only dismisses.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.R;
import eu.ralvara.app.event.DeleteMessagesEvent;

public class ConfirmDeleteMessagesDialogFragment extends DialogFragment {

    public static ConfirmDeleteMessagesDialogFragment newInstance() {
        return new ConfirmDeleteMessagesDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the back key close the dialog without deleting anything.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The buttons are wired on the inflated layout before it is shown, and each click closes
        // the dialog through the captured alert.
        View layout = View.inflate(getContext(), R.layout.dialog_delete_messages, null);
        final AlertDialog alert = new AlertDialog.Builder(getContext()).setView(layout).create();

        ((Button) layout.findViewById(R.id.btn_close_dialog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        // If the layout has no delete button, no listener is set and the dialog can only be
        // closed.
        Button confirmBtn = (Button) layout.findViewById(R.id.btn_delete_messages);
        if ( confirmBtn != null )
        {
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new DeleteMessagesEvent());
                    alert.dismiss();
                }
            });
        }
        return alert;
    }
}
