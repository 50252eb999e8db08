/*
 * Binds a checklist item to a single text field whose input type follows the item's value type,
 * and pushes edits to the shared listener. A value is committed when the field loses focus or the
 * keyboard's Done action is used, and multi-line items are also committed on every text change.
 * Each commit asks onValueUpdated first and only on a true result calls onValuesChanged and then
 * onValueChanged. The text watcher is kept in a field so the next bind can detach it before
 * setting new text.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torlerel.android.util.PartialRegexInputFilter;
import com.google.android.material.textfield.TextInputLayout;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemEditTextViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

	public EditText value;
	private final TextInputLayout label;
	private final TextView asteriskTextView;
	private TextWatcher textWatcher;

	public ChecklistItemEditTextViewHolder(View v, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
		super(v, listener, adapter);
		value = (EditText) v.findViewById(R.id.value);
		asteriskTextView = (TextView) v.findViewById(R.id.asterisk);
		label = (TextInputLayout) v.findViewById(R.id.label);
	}

	public void onBind(final ChecklistItem checklistItem, boolean enabled, boolean forceFocus) {
		itemView.setTag(checklistItem.getUniqueId());

		// The previous watcher is bound to the earlier item. Removing it before setText keeps the
		// new item's text from being reported under the old item.
		if (textWatcher != null)
			value.removeTextChangedListener(textWatcher);

		label.setHint(checklistItem.getName());
		value.setText(checklistItem.getValue());
		asteriskTextView.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);

		switch (checklistItem.getValueType()) {
			case INTEGER:
				value.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case DOUBLE:
				value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case DATE_TIME:
				value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// The partial regex filter allows a day.month.year hour:minute pattern with one-
				// or two-digit parts and a four-digit year.
				value.setFilters(new InputFilter[]{new PartialRegexInputFilter("\\d{1,2}\\.\\d{1,2}\\.\\d{4}\\s\\d{1,2}\\:\\d{1,2}")});
				break;
			case STRING_ML:
				value.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
				value.setSingleLine(false);
				break;
			default:
				value.setInputType(InputType.TYPE_CLASS_TEXT);
				value.setSingleLine(true);
		}

		// Only a loss of focus commits a value, so gaining focus here reports nothing.
		if (forceFocus)
			value.requestFocus();

		value.setOnFocusChangeListener((v, hasFocus) -> {
			String val = value.getText().toString();
			if (!hasFocus && mListener != null && mListener.onValueUpdated(checklistItem, val)) {
				mListener.onValuesChanged();
				mListener.onValueChanged(checklistItem, val);
			}
		});

		// A disabled field gets no input type, so no keyboard opens for it, and it is also made
		// unfocusable below.
		if (!enabled)
			value.setInputType(InputType.TYPE_NULL);

		value.setEnabled(enabled);
		value.setFocusable(enabled);
		value.setFocusableInTouchMode(enabled);

		value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
				// Done hides the keyboard and clears focus. Clearing focus runs the focus
				// listener's commit before the explicit one below, and each commit goes through
				// onValueUpdated.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					value.clearFocus();

					String newValue = value.getText().toString();
					if (mListener != null && mListener.onValueUpdated(checklistItem, newValue)) {
						mListener.onValuesChanged();
						mListener.onValueChanged(checklistItem, newValue);
					}
				}
				// Returning false lets the default editor action handling run as well.
				return false;
			}
		});

		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only multi-line items commit on each change. Other types wait for focus loss or
				// Done.
				if (checklistItem.getValueType() == ChecklistItem.ValueType.STRING_ML) {
					String newValue = s.toString();

					if (mListener != null && mListener.onValueUpdated(checklistItem, newValue)) {
						mListener.onValuesChanged();
						mListener.onValueChanged(checklistItem, newValue);
					}
				}
			}
		};
		value.addTextChangedListener(textWatcher);
	}
}
