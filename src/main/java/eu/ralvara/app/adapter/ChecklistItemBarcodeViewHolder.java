/*
 * Shows a barcode item as "name (value)". Tapping the text records this row's item and text view
 * on the adapter, parks the adapter in the static field, and starts a ZXing scan from the row's
 * context. That context must be an Activity for the cast to work. When the row is disabled it gets
 * no click listener, so no scan can start.
 */
package eu.ralvara.app.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemBarcodeViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

    public TextView value;

    public ChecklistItemBarcodeViewHolder(View view, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(view, listener, adapter);
        value = view.findViewById(R.id.value);
    }

    @Override
    public void onBind(ChecklistItem item, boolean enabled, boolean selected) {
        value.setText(String.format("%1$s (%2$s)", item.getName(), item.getValue()));
        value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.mTextViewThatRequestedTheBarcode = value;
                mAdapter.mChecklistItemThatRequestedTheBarcode = item;
                ChecklistAdapter.sAdapterThatRequestedTheBarcode = mAdapter;
                new IntentIntegrator((Activity)(itemView.getContext())).initiateScan();
            }
        });

        // The listener is set first and then cleared, so a recycled row never keeps a listener
        // from an earlier enabled bind.
        if(!enabled) {
            value.setOnClickListener(null);
        }
    }
}
