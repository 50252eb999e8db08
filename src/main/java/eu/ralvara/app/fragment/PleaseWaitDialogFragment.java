/*
 * Shows a non-cancelable, indeterminate spinner dialog with a "please wait" message, and offers a
 * static helper that dismisses it by tag.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import eu.ralvara.app.R;

public class PleaseWaitDialogFragment extends DialogFragment {

    public PleaseWaitDialogFragment() {
        super();
    }

    /**
     * Looks the dialog up by tag and dismisses it while allowing state loss, so it can run after
     * the host has saved its state. An unknown tag does nothing, and any exception, such as a
     * ClassCastException when the tag belongs to another fragment type, is logged and swallowed.
     */
    public static void safeDismiss(FragmentManager fragmentManager, String tag) {
        try {
            PleaseWaitDialogFragment f = (PleaseWaitDialogFragment)fragmentManager.findFragmentByTag(tag);
            if(f != null) {
                f.dismissAllowingStateLoss();
            }
        } catch(Exception e) {
            Log.w("Idem App", "Error dismissing waiting dialog", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        // Not cancelable, so only a dismissal from code, such as safeDismiss, closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        return progressDialog;
    }
}
