package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shown instead of the decouple confirmation in demo mode: decoupling is not sent there.
 */
public class DemoDecoupleDialogFragment extends DialogFragment {

    public static DemoDecoupleDialogFragment newInstance() {
        return new DemoDecoupleDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Not available in demo mode")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
