/*
 * Binds a checklist item whose value is a comma-separated option list to a spinner. Each entry
 * becomes one option, and an entry ending in "*" marks the preselected option and is shown without
 * the marker. The selection listener is attached only after the preselection, from a posted task.
 * It reports changes to the shared listener as onValueUpdated, then onValuesChanged and
 * onValueChanged. Touching the spinner moves focus to the surrounding frame, whose focus handler
 * hides the soft keyboard.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlerel.rt.core.Trace;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemDropdownViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

	View frame;
	public Spinner value;
	private final TextView asteriskTextView;
	public TextView label;

	public ChecklistItemDropdownViewHolder (View v, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
		super(v, listener, adapter);

		this.frame = v.findViewById(R.id.frame);
		this.value = (Spinner) v.findViewById(R.id.value);
		this.label = (TextView) v.findViewById(R.id.label);
		asteriskTextView = (TextView) v.findViewById(R.id.asterisk);
	}

	@Override
	public void onBind(final ChecklistItem checklistItem, final boolean enabled, final boolean forceFocus) {
		asteriskTextView.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);

		label.setText(Html.fromHtml(checklistItem.getName()));

		// The item's value holds the options, not a chosen answer. For example "A, B*, C" gives
		// the three entries "A", " B*" and " C", and the spaces stay until display.
		final String[] items = checklistItem.getValue().split(",");

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.simple_list_item_1, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Entries are trimmed and lose a trailing "*" only for display, while the
				// adapter's data keeps the raw strings, so " B*" is shown as "B".
				String s = items[position].trim();
				String clearText = s.endsWith("*") ? s.substring(0, s.length() - 1) : s;

				View v = super.getView(position, convertView, parent);
				((TextView) v.findViewById(android.R.id.text1)).setText(clearText);
				((TextView) v.findViewById(android.R.id.text1)).setTextColor(this.getContext().getResources().getColor(R.color.text_default));
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				String s = items[position].trim();
				String clearText = s.endsWith("*") ? s.substring(0, s.length() - 1) : s;

				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v.findViewById(android.R.id.text1)).setText(clearText);
				return v;
			}
		};

		spinnerArrayAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
		// Clears the listener left from an earlier bind of this recycled holder, so the adapter
		// swap and preselection below are not reported as user changes.
		value.setOnItemSelectedListener(null);
		value.setAdapter(spinnerArrayAdapter);

		// Each starred entry calls setSelection with animation off, so with several markers the
		// last one wins. With no marker the spinner keeps the position setAdapter gave it.
		for (int i = 0; i < items.length; i++) {
			String s = items[i].trim();
			if (s.endsWith("*"))
				value.setSelection(i, false);
		}

		// if these listeners have been set before setSelection-calls, they would get fired although the user hasn't done anything yet
		// which results in values being overwritten
		new Handler().postDelayed(() -> {
			value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (mListener == null) return;

					// The reported value is the adapter's raw entry, so it keeps leading spaces
					// and any "*" marker, for example " B*".
					String selectedValue = parent.getItemAtPosition(position).toString();
					// The general and per-item change callbacks fire, in this order, only when the
					// listener accepts the update.
					if (mListener.onValueUpdated(checklistItem, selectedValue)) {
						Trace.d("CLIH", "ChecklistItemDropdownViewHolder->selectedValue: " + selectedValue);
						mListener.onValuesChanged();
						mListener.onValueChanged(checklistItem, selectedValue);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					if (mListener == null) return;

					// With no selection the item is reported with an empty string.
					String selectedValue = "";
					if (mListener.onValueUpdated(checklistItem, selectedValue)) {
						Trace.d("CLIH", "ChecklistItemDropdownViewHolder->nothing");
						mListener.onValuesChanged();
						mListener.onValueChanged(checklistItem, selectedValue);
					}
				}
			});
		}, 0);


		value.setEnabled(enabled);
		// Returning false leaves the touch to the spinner so it still opens. Requesting focus on
		// the frame first triggers the frame's focus handler below.
		value.setOnTouchListener((v, event) -> {
			frame.requestFocus();
			return false;
		});

		frame.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				// Hides any keyboard another field left open, using the frame's window token.
				InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}

}
