/*
 * Lets the driver pick a tour from the driver's tour list and opens it in a TourFragment, and
 * offers up to three buttons to request more tours. Entries with the special ids "-2", "-3" and
 * "-4" are left out of the list; their descriptions become the captions of the request-all,
 * request-mine and request-by-number buttons. A button, its wrapper and the spacer appear only
 * when the matching captions exist. Request buttons open RequestTourDialogFragment or
 * RequestTourByNoDialogFragment and close this dialog, while tapping a tour replaces the container
 * with that tour.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.DataBindingArrayAdapter;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;

public class SelectTourDialogFragment extends DialogFragment {


    public static SelectTourDialogFragment newInstance() {
        return newInstance(null);
    }

    /**
     * highlightedId may be null, as the no-argument overload passes; it is handed on to
     * DataBindingArrayAdapter.
     */
    public static SelectTourDialogFragment newInstance(String highlightedId) {
        SelectTourDialogFragment f = new SelectTourDialogFragment();

        Bundle args = new Bundle();
        args.putString("highlighted-tour", highlightedId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Driver driver = Application.getInstance().getDriver();
        final String highlightedId = getArguments().getString("highlighted-tour");

        ArrayList<ListItem> list = new ArrayList<ListItem>();
        // A caption stays null when its special entry is absent, and that hides the matching
        // button.
        String txtAllTours = null, txtMyTours = null, txtRequestByNumber = null;

        // special entries carry the captions of the tour request buttons
        for(ListItem item : driver.getTours()) {
            // If a special id occurs more than once, the last description wins.
            if("-2".equals(item.getUniqueId())) {
                txtAllTours = item.getDescription();
            } else if("-3".equals(item.getUniqueId())) {
                txtMyTours = item.getDescription();
            } else if("-4".equals(item.getUniqueId())) {
                txtRequestByNumber = item.getDescription();
            } else {
                list.add(item);
            }
        }

        // Only ordinary tours are in list, so a tapped position maps to a real tour and never to a
        // caption entry.
        DataBindingArrayAdapter myListAdapter = new DataBindingArrayAdapter(getActivity(), list, android.R.drawable.ic_menu_gallery, highlightedId);

        final View view = View.inflate(getContext(), R.layout.dialog_tour_selection, null);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.back, null)
                .create();

        // Each view lookup is null-checked, so a layout without these elements still works.
        View byNumberWrapper=view.findViewById(R.id.requestToursByNumberWrapper);
        if(byNumberWrapper!=null) {
            Button requestButtonByNumber = (Button) view.findViewById(R.id.requestTourByNumber);
            // This button depends only on a null check, whereas the queue buttons use isEmpty, so
            // an empty but non-null caption still shows it.
            if( (txtRequestByNumber == null) || (requestButtonByNumber==null) ){
                byNumberWrapper.setVisibility(View.GONE);
            }
            else{
                byNumberWrapper.setVisibility(View.VISIBLE);
                requestButtonByNumber.setVisibility(View.VISIBLE);
                requestButtonByNumber.setText(txtRequestByNumber);
                requestButtonByNumber.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // The next dialog is shown through this fragment's manager before this one
                        // is dismissed.
                        RequestTourByNoDialogFragment.newInstance().show(SelectTourDialogFragment.this.getFragmentManager(), RequestTourByNoDialogFragment.TAG);
                        dialog.dismiss();
                    }
                });
            }
        }

        //show message to request new tours only if we have at least one of the buttons with a title
        View queueWrapper=view.findViewById(R.id.requestToursFromQueueWrapper);
        if(queueWrapper!=null) {
            // The wrapper appears when at least one of the two captions is non-empty; inside it,
            // each button is then shown or hidden on its own.
            if(!StringUtils.isEmpty(txtAllTours) || !StringUtils.isEmpty(txtMyTours)) {
                queueWrapper.setVisibility(View.VISIBLE);
                Button requestAll = (Button) view.findViewById(R.id.requestAllTours);
                if(requestAll!=null) {
                    if(!StringUtils.isEmpty(txtAllTours)) {
                        requestAll.setVisibility(View.VISIBLE);
                        requestAll.setText(txtAllTours);
                        requestAll.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(android.view.View v) {
                                // The subtype string is read by RequestTourDialogFragment as its
                                // request type.
                                RequestTourDialogFragment.newInstance("TOUR_REQ_ALL").show(SelectTourDialogFragment.this.getFragmentManager(), RequestTourDialogFragment.TAG);
                                dialog.dismiss();
                            }
                        });
                    }
                    else {
                        requestAll.setVisibility(View.GONE);
                    }
                }

                Button requestMine = (Button) view.findViewById(R.id.requestMyTours);
                if(requestMine!=null) {
                    if(!StringUtils.isEmpty(txtMyTours)) {
                        requestMine.setVisibility(View.VISIBLE);
                        requestMine.setText(txtMyTours);
                        requestMine.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(android.view.View v) {
                                RequestTourDialogFragment.newInstance("TOUR_REQ_MINE").show(SelectTourDialogFragment.this.getFragmentManager(), RequestTourDialogFragment.TAG);
                                dialog.dismiss();
                            }
                        });
                    }
                    else {
                        requestMine.setVisibility(View.GONE);
                    }
                }

                View spacer = view.findViewById(R.id.requestSpacer);
                if(spacer!=null) {
                    // The spacer shows only when both buttons exist and both captions are
                    // non-empty. For example, with txtAllTours "All" and txtMyTours null it is
                    // hidden.
                    if( (requestAll==null) || StringUtils.isEmpty(txtAllTours) || (requestMine==null) || StringUtils.isEmpty(txtMyTours) ) {
                        spacer.setVisibility(View.GONE);
                    }
                    else {
                        spacer.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                queueWrapper.setVisibility(View.GONE);
            }
        }

        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        listView.setAdapter(myListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem listItem = (ListItem) listView.getItemAtPosition(position);
                // The inclusive pop removes an already open tour screen and anything above it, so
                // repeated selections do not pile up tour screens.
                SelectTourDialogFragment.this.getFragmentManager().popBackStackImmediate("tour", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                SelectTourDialogFragment.this.getFragmentManager().beginTransaction()
                        .replace(R.id.container, TourFragment.newInstance(listItem.getUniqueId(), false), "tour")
                        .addToBackStack("tour")
                        .commit();
                // Dismissed after the commit, so the chosen tour appears once the dialog has gone.
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
