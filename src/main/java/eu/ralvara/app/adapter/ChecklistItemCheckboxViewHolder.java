/*
 * Shows a yes/no item as a checkbox whose label is rendered from HTML, and stores the answer as
 * "true" or "false". A toggle moves focus to the frame, whose focus listener hides the soft
 * keyboard, and then reports the value to the listener.
 */
package eu.ralvara.app.adapter;

import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemCheckboxViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

    public CheckBox checkBox;
    public View frame;
    private final TextView asteriskTextView;

    public ChecklistItemCheckboxViewHolder(View view, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(view, listener, adapter);
        checkBox = view.findViewById(R.id.checkbox);
        frame = view.findViewById(R.id.frame);
        asteriskTextView = view.findViewById(R.id.asterisk);
    }

    @Override
    public void onBind(ChecklistItem item, boolean enabled, boolean selected) {
        asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);

        // Removed before setChecked, so loading a recycled row's state does not fire the previous
        // item's listener.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(Html.fromHtml(item.getName()));
        // Only "true" in any letter case ticks the box; null or any other text leaves it clear.
        checkBox.setChecked("true".equalsIgnoreCase(item.getValue()));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Pulling focus away from any text field lets the frame's focus listener close the
            // keyboard.
            frame.requestFocus();
            if(mListener != null) {
                String val = isChecked ? "true" : "false";
                if(mListener.onValueUpdated(item, val)) {
                    mListener.onValuesChanged();
                    mListener.onValueChanged(item, val);
                }
            }
        });
        checkBox.setEnabled(enabled);
        frame.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                InputMethodManager inputMethodManager = (InputMethodManager)Application.getInstance().getSystemService(Application.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }
}
