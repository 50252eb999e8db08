/*
 * Shows the preset message strings passed in the arguments. When one is tapped, a
 * CustomMessageEvent with that text is posted on the default EventBus and the dialog closes. Each
 * string is wrapped in a ListItem that uses it as both id and description, and a custom
 * ArrayAdapter puts the description into the message row layout.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.event.CustomMessageEvent;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;
import java.util.List;

public class SelectMessageDialogFragment extends DialogFragment {

    public SelectMessageDialogFragment() {
    }

    /**
     * messages must be non-null, since onCreateDialog iterates it without a check.
     */
    public static SelectMessageDialogFragment newInstance(ArrayList<String> messages) {
        SelectMessageDialogFragment f = new SelectMessageDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("messages", messages);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A back press or a touch outside closes the dialog without posting any event.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Application.getInstance().getDriver();
        // Read back through getStringArrayList from the key that newInstance filled.
        final ArrayList<String> messages = getArguments().getStringArrayList("messages");
        final View view = View.inflate(getContext(), R.layout.dialog_message_selection, null);

        // A null button text hides the positive button, so the list itself is the only way to
        // choose.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(null, null)
                .create();

        final List<ListItem> listItems = new ArrayList<>();

        // Insertion keeps the order, so a list position is also an index into messages.
        for(String message : messages) {
            listItems.add(ListItem.createDummy(message, message, null));
        }

        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        listView.setAdapter(createMessageListAdapter(listItems));

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            ListItem listItem = (ListItem) listView.getItemAtPosition(position);
            // The event carries the original string at the tapped position, which equals that
            // item's description.
            EventBus.getDefault().post(new CustomMessageEvent(messages.get(position)));
            dialog.dismiss();
        });

        return dialog;
    }

    /**
     * super.getView already binds each item's toString to R.id.message_content; the override then
     * replaces that text with the description.
     */
    private ListAdapter createMessageListAdapter(List<ListItem> listItems) {
        return new ArrayAdapter<ListItem>(getContext(), R.layout.item_listitem_message, R.id.message_content, listItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ListItem item = listItems.get(position);
                ((TextView)view.findViewById(R.id.message_content)).setText(item.getDescription());

                return view;
            }
        };
    }
}
