/*
 * Lists the driver's chat partners. On a tap, the chosen partner id is saved in the default shared
 * preferences and a CommunicationFragment for that partner is shown. Any earlier "communication"
 * back-stack entry is popped first, so only one such screen stays on the stack.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.ListItemArrayAdapter;
import eu.ralvara.common.model.Driver;

public class SelectChatPartnerDialogFragment extends DialogFragment {


    /**
     * The bundle is empty but set, so getArguments() is non-null.
     */
    public static SelectChatPartnerDialogFragment newInstance() {
        SelectChatPartnerDialogFragment f = new SelectChatPartnerDialogFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Driver driver = Application.getInstance().getDriver();

        return new AlertDialog.Builder(getActivity())
                .setAdapter(new ListItemArrayAdapter(getActivity(), driver.getChatPartners(), android.R.drawable.ic_menu_gallery), (dialog, which) -> {
                    // which indexes the list the adapter was built from, so this relies on
                    // getChatPartners returning the same order on each call.
                    final String partnerId = driver.getChatPartners().get(which).getUniqueId();

                    // Stored under "last.chat.partner.id"; apply writes to disk asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("last.chat.partner.id", partnerId).apply();

                    // The inclusive pop removes the named entry and everything above it, such as a
                    // chat that was opened earlier.
                    getFragmentManager().popBackStackImmediate("communication", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, CommunicationFragment.newInstance(partnerId), "communication")
                            .addToBackStack("communication")
                            .commit();
                })
                .setTitle(getString(R.string.select_chat_partner))
                .create();

    }
}
