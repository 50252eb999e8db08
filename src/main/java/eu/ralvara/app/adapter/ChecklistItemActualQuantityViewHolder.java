/*
 * Shows a whole-number quantity with plus and minus buttons, plus the item's name, with an
 * asterisk when the item is compulsory. The buttons rewrite the text through addToStringValue, and
 * the TextWatcher reports every text change to the listener, so button taps and typing take the
 * same path. onBind detaches the watcher while it loads the stored value, so rebinding is not
 * reported as an edit.
 */
package eu.ralvara.app.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemActualQuantityViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
    public TextView value;
    public TextView title;
    public View mPlusButton;
    public View mMinusButton;
    private final TextView asteriskTextView;
    ChecklistItem mChecklistItem;

    /**
     * One instance is shared by all binds of this holder. onBind removes it before adding it back,
     * so at most one copy is attached.
     */
    final TextWatcher mTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // mChecklistItem is null until the first bind.
            if (mListener != null && mChecklistItem != null && mListener.onValueUpdated(mChecklistItem, s.toString())) {
                mListener.onValuesChanged();
                mListener.onValueChanged(mChecklistItem, s.toString());

            }
        }
    };

    public ChecklistItemActualQuantityViewHolder(View view, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(view, listener, adapter);
        value = view.findViewById(R.id.value);
        title = view.findViewById(R.id.title);
        mPlusButton = view.findViewById(R.id.plus);
        mMinusButton = view.findViewById(R.id.minus);
        asteriskTextView = view.findViewById(R.id.asterisk);

        mPlusButton.setOnClickListener(v -> value.setText(addToStringValue(value.getText().toString(), 1)));
        mMinusButton.setOnClickListener(v -> value.setText(addToStringValue(value.getText().toString(), -1)));
    }

    @Override
    public void onBind(ChecklistItem item, boolean enabled, boolean selected) {
        mChecklistItem = item;

        title.setText(item.getName());
        asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);

        value.removeTextChangedListener(mTextChangedListener);
        // An empty stored value shows as 0. Because the watcher is detached here, that 0 is not
        // written back to the item.
        value.setText(TextUtils.isEmpty(item.getValue()) ? "0" : item.getValue());
        value.addTextChangedListener(mTextChangedListener);

        mPlusButton.setEnabled(enabled);
        mMinusButton.setEnabled(enabled);
    }

    /**
     * Non-numeric text counts as 0, and the result never goes below 0: "3" with -1 gives "2", "0"
     * with -1 gives "0", and "abc" with +1 gives "1".
     */
    private static String addToStringValue(String source, int valueToAdd) {
        int count;
        try {
            count = Integer.parseInt(source);
        } catch (Exception e) {
            count = 0;
        }
        count += valueToAdd;
        if (count < 0) {
            count = 0;
        }
        return Integer.toString(count);
    }
}
