/*
 * Shows the given message strings as a tappable list in an alert dialog. Tapping one posts a
 * CustomMessageEvent carrying that string to the default EventBus.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.event.CustomMessageEvent;

import java.util.ArrayList;

public class CustomMessageDialogFragment extends DialogFragment {

    public static CustomMessageDialogFragment newInstance(final ArrayList<String> messages) {

        final Bundle args = new Bundle();

        args.putSerializable("messages", messages);

        final CustomMessageDialogFragment fragment = new CustomMessageDialogFragment();
        fragment.setArguments(args);


        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Requires the list put there by newInstance; a null list would fail at toArray.
        final ArrayList<String> messages = getArguments().getStringArrayList("messages");

        return new AlertDialog.Builder(getActivity())
                .setItems(messages.toArray(new String[messages.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // which is the tapped row's index, and rows follow list order, so the
                        // posted text is exactly the item shown.
                        EventBus.getDefault().post(new CustomMessageEvent(messages.get(which)));
                    }
                }).create();
    }

}
