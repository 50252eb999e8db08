/*
 * Builds a dialog with a clickable download-page link, choosing the German page when the device's
 * display language is German and the English page otherwise, plus an OK button that only closes
 * the dialog.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;

import java.util.Locale;

public class DownloadIdemUpdateDialogFragment extends DialogFragment {

    TextView linkToHomepage;
    AlertDialog dataInfoDialog;

    public static DownloadIdemUpdateDialogFragment newInstance() {
        return new DownloadIdemUpdateDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_download_idem_update, null);
        linkToHomepage = dialogView.findViewById(R.id.link_homepage_download);

        // a German display language links to the German download page, any other to the English one
        String language = Locale.getDefault().getDisplayLanguage();

        String url = "https://www.vendor.example/en/company/downloads.html";
        if(language.equals("Deutsch")) url = "https://www.vendor.example/de/unternehmen/downloads.html";

        // Linkify turns the URL text into a clickable span; the LinkMovementMethod is needed so
        // taps on that span are acted on.
        SpannableString spannableString = new SpannableString(url);
        Linkify.addLinks(spannableString, Linkify.WEB_URLS);
        linkToHomepage.setText(spannableString);
        linkToHomepage.setMovementMethod(LinkMovementMethod.getInstance());

        // The dialog is only built while a context is attached; otherwise the field keeps its
        // earlier value, initially null, and that value is returned.
        Context mContext = getContext();
        if (mContext != null) {
            // The positive button's listener is empty; the AlertDialog dismisses itself when the
            // button is pressed.
            dataInfoDialog = new AlertDialog.Builder(mContext)
                    .setView(dialogView)
                    .setPositiveButton(getResources().getString(R.string.gw_pro_diag_state_ok), (dialog, which) -> {
                    }).create();
        }

        return dataInfoDialog;
    }


}
