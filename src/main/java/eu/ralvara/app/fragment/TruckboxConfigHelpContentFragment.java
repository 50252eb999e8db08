/*
 * Shows the help documents for one truck box configuration topic. newInstance stores the topic key
 * under "text-id". onCreateView passes DocumentsHelper the asset path "install_docs/" plus that
 * key, the topic title and a fallback string. onResume sets the action bar title and disables the
 * drawer indicator. getTitle maps the key to the title resource that both places use.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.FragmentInteraction;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.DocumentsHelper;

/**
 * The documentation of one truck box configuration topic ("Temp", "D8", "TCO_DL", "FMS",
 * "Digin1_2", "Digin3_4"): the documents in the app's assets under install_docs/&lt;topic&gt;.
 */
public class TruckboxConfigHelpContentFragment extends Fragment {

    public static TruckboxConfigHelpContentFragment newInstance(String textId) {
        TruckboxConfigHelpContentFragment f = new TruckboxConfigHelpContentFragment();
        Bundle args = new Bundle();
        args.putString("text-id", textId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String textId = getArguments().getString("text-id");
        // For the key "FMS" the path becomes "install_docs/FMS".
        return DocumentsHelper.createDocumentView(getContext(), inflater, container, "install_docs/" + textId, true, getTitle(textId), R.string.docs_not_available);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the title comes back after the user returns from another
        // screen. The host activity must implement FragmentInteraction for the cast below.
        Common.updateActionbarTitle(getActivity(), getTitle(getArguments().getString("text-id")));
        ((FragmentInteraction) getActivity()).setDrawerIndicatorEnabled(false);
    }

    /**
     * The same titles as the entries of TruckboxConfigDocuAdapter; 0 for an unknown topic.
     */
    private static int getTitle(String textId) {
        // A switch on a String throws NullPointerException when textId is null, so the "text-id"
        // argument must be set.
        switch (textId) {
            case "Temp":
                return R.string.devconfig_help_temp1_2;
            case "D8":
                return R.string.devcfg_tco_d8;
            case "TCO_DL":
                return R.string.devcfg_tco_download;
            case "FMS":
                return R.string.devcfg_fms;
            case "Digin1_2":
                return R.string.devconfig_help_digin1_2;
            case "Digin3_4":
                return R.string.devconfig_help_digin3_4;
            default:
                // The keys are compared case-sensitively, so "fms" also ends up here.
                return 0;
        }
    }
}
