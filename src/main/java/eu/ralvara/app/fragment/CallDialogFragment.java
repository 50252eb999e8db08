/*
 * Lists phone numbers in a dialog and calls the one tapped. The factory stores the list in the
 * arguments; onCreateDialog turns it into list items, and a tap passes the matching entry through
 * Common.extractPhoneNumber to Common.call.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.Common;

import java.util.ArrayList;

public class CallDialogFragment extends DialogFragment {

    public static CallDialogFragment newInstance(ArrayList<String> phoneNumbers) {
        Bundle b = new Bundle();
        b.putStringArrayList("numbers", phoneNumbers);

        CallDialogFragment f = new CallDialogFragment();
        f.setArguments(b);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list must be non-null, so the dialog has to be built through newInstance.
        final ArrayList<String> numbers = getArguments().getStringArrayList("numbers");
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStylePhone)
                .setItems(numbers.toArray(new String[numbers.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped item, and the items came from
                                // this same list, so it maps straight back to the number.
                                final String number = numbers.get(which);
                                Common.call(getActivity(), Common.extractPhoneNumber(number));
                            }
                        }
                )
                .create();
    }
}
