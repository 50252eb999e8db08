/*
 * Builds a dialog that shows a privacy-statement link and, for one partner app type, two warning
 * texts. newInstance(true) sets the static appType before creating the fragment, and
 * onCreateDialog reads it to choose the partner link and warnings. For any other case it picks a
 * German or an English vendor link from the default locale's display language. The link text is
 * linkified and given a movement method so a tap opens it, and the dialog has a single OK button.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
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

public class DataInfoDialogFragment extends DialogFragment {

    AlertDialog dataInfoDialog;


    TextView linkToHomepage;
    TextView koegel_warning;
    TextView koegel_warning_part2;

    /**
     * Static, so shared by every instance; only newInstance(true) assigns it.
     */
    private static HelpInfoFragment.InfoAppType appType;

    public DataInfoDialogFragment() {
        //Required empty public constructor
    }

    public static DataInfoDialogFragment newInstance(boolean koegel) {
        if (koegel) {
            appType = HelpInfoFragment.InfoAppType.COMPANION_KOEGEL;
        }
        return new DataInfoDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_data_info_companion, null);

        linkToHomepage = dialogView.findViewById(R.id.link_homepage);
        koegel_warning = dialogView.findViewById(R.id.warning);
        koegel_warning_part2 = dialogView.findViewById(R.id.warning_part2);

        // Only the partner branch sets the two warning texts; otherwise they keep whatever the
        // layout defines.
        if (appType != null && appType == HelpInfoFragment.InfoAppType.COMPANION_KOEGEL) {
            // privacy statement
            SpannableString koegelHP = new SpannableString("https://www.partner.example/dataprotection/");
            Linkify.addLinks(koegelHP, Linkify.WEB_URLS);
            linkToHomepage.setText(koegelHP);

            koegel_warning.setText(getResources().getString(R.string.companion_koegel_dats_short));
            koegel_warning_part2.setText(getResources().getString(R.string.companion_koegel_dats_more_link));

        } else {

            SpannableString s;
            String language = Locale.getDefault().getDisplayLanguage();
            // getDisplayLanguage names the language in the default locale itself, so "Deutsch"
            // appears only for German device locales, regional ones included; every other language
            // gets the English link.
            if (language.equals("Deutsch")) {
                s = new SpannableString("https://www.vendor.example/de/datenschutzerklaerung.html");
            } else {
                s = new SpannableString("https://www.vendor.example/en/privacy-statement.html");
            }
            Linkify.addLinks(s, Linkify.WEB_URLS);
            linkToHomepage.setText(s);
        }

        // this enables the link becoming clickable on the phone
        linkToHomepage.setMovementMethod(LinkMovementMethod.getInstance());

        // The empty handler is enough, because an AlertDialog button closes the dialog after its
        // listener runs.
        dataInfoDialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.gw_pro_diag_state_ok), (dialogInterface, i) -> {
                })
                .create();

        return dataInfoDialog;
    }

}
