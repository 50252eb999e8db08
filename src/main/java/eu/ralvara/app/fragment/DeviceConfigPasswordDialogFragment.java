/*
 * Guards the device configuration screen behind a password dialog. onCreateDialog inflates the
 * layout and wires the abort and check buttons. checkPassword compares the typed text with a fixed
 * string. On a match it stores a flag in the default shared preferences, swaps the main container
 * to GarageFragment with a back stack entry and dismisses the dialog; on a mismatch it shows an
 * error and clears the field. pw_dialog is assigned in onCreateDialog, and both button handlers
 * rely on it.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;

public class DeviceConfigPasswordDialogFragment extends DialogFragment {

    AlertDialog pw_dialog;
    TextView description;
    TextView errormsg;
    EditText pw_entered;
    Button btn_abort;
    Button btn_checkpw;

    public static DeviceConfigPasswordDialogFragment newInstance() {
        return new DeviceConfigPasswordDialogFragment();
    }

    public DeviceConfigPasswordDialogFragment() { }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_tbc_password_open_config, null);

        description = dialogView.findViewById(R.id.pw_description);
        pw_entered = dialogView.findViewById(R.id.config_pw);
        errormsg = dialogView.findViewById(R.id.error_msg);
        btn_abort = dialogView.findViewById(R.id.btn_abort);
        btn_checkpw = dialogView.findViewById(R.id.btn_check_pw);

        String hint = getContext().getString(R.string.devcfg_password_dialog_hint);

        pw_entered.setHint(hint);

        btn_abort.setOnClickListener(v -> closeDialog());
        btn_checkpw.setOnClickListener(v -> checkPassword());

        pw_dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        return pw_dialog;
    }

    public void checkPassword() {

        // check password
        String givenpassword = pw_entered.getText().toString();

        // The comparison is exact and case-sensitive with no trimming, so a trailing space fails
        // the check.
        String correctPasswd = "itconfig";

        boolean pwIsCorrect = givenpassword.equals(correctPasswd);

        // navigate to DeviceConfig
        if (pwIsCorrect) {

            // remember that the password was entered correctly
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The flag is written asynchronously by apply and is not read anywhere in this class.
            sp.edit().putBoolean("cache.devcfg.pwdcheck", true).apply();

            // The fragment transaction runs before the dismiss, and Back returns to the screen
            // that opened the dialog.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new GarageFragment(), "GarageOptions")
                    .addToBackStack("GarageOptions")
                    .commit();

            pw_dialog.dismiss();
        } else {
            errormsg.setText(getContext().getString(R.string.devcfg_password_dialog_error));
            // The input is cleared for a retry; the error text stays until the dialog closes.
            pw_entered.setText("");
        }

    }


    public void closeDialog() {
        pw_dialog.dismiss();
    }



}
