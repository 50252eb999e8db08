/*
 * Shows a checklist item that carries two numeric values as read-only text and edits them in a
 * dialog. Tapping the row, when the bind enabled it, opens a dialog with two number fields seeded
 * from the displayed values and the row's label. Accepting writes both values back and reports
 * them together through on2ValuesChanged. mChecklistItem holds the bound item so the button
 * handler can report against it.
 */
package eu.ralvara.app.adapter;

import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemLhmUpDwnViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

	public TextView value;
	public TextView value2;
	private final TextView asteriskTextView;
	ChecklistItem mChecklistItem;
	private final TextView label;
	private final View entireView;

	public ChecklistItemLhmUpDwnViewHolder(View v, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
		super(v, listener, adapter);
		entireView = v;
		value = (TextView) v.findViewById(R.id.value1);
		value2 = (TextView) v.findViewById(R.id.value2);
		asteriskTextView = (TextView) v.findViewById(R.id.asterisk);
		label = (TextView) v.findViewById(R.id.label);
	}

	@Override
	public void onBind(final ChecklistItem checklistItem, boolean enabled, boolean forceFocus) {

		mChecklistItem = checklistItem;
		itemView.setTag(checklistItem.getUniqueId());
		label.setText(checklistItem.getName());
		value.setText(checklistItem.getValue());
		value2.setText(checklistItem.getValue2());
		asteriskTextView.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);

		// The listener is replaced on each bind, so the enabled flag it captured is always the
		// latest one, and a disabled row ignores taps.
		entireView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!enabled) {
					return;
				}

				View rootView = View.inflate(view.getContext(), R.layout.dialog_lhm_input, null);

				EditText textView1  = (EditText) rootView.findViewById(R.id.value1);
				textView1.setInputType(InputType.TYPE_CLASS_NUMBER);
				textView1.setText(value.getText());
				// Puts the cursor after the existing text so typing appends to it.
				textView1.setSelection(value.getText().length());

				EditText textView2  = (EditText) rootView.findViewById(R.id.value2);
				textView2.setInputType(InputType.TYPE_CLASS_NUMBER);
				textView2.setText(value2.getText());
				textView2.setSelection(value2.getText().length());

				TextView tv_label = (TextView) rootView.findViewById(R.id.label);
				tv_label.setText(label.getText());


				AlertDialog dialog = new AlertDialog.Builder(view.getContext())
						.setCancelable(true)
						.setPositiveButton(R.string.accepted, (dlg, which) -> {
							onPositiveButtonClicked(textView1, textView2);
						})

						.setView(rootView)
						.create();

				dialog.setCanceledOnTouchOutside(true);
				// Pans the window and keeps the keyboard visible so the number fields stay usable
				// while the dialog is open.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				dialog.show();
			}
		});
	}

	private void onPositiveButtonClicked(EditText textView1, EditText textView2) {
		// An empty field is stored as "0", so clearing a field and accepting gives "0" rather than
		// an empty value. Both values are reported in one call, without going through
		// onValueUpdated.
		String valueStr = StringUtils.isEmpty(textView1.getText().toString()) ? "0" : textView1.getText().toString();
		String value2Str = StringUtils.isEmpty(textView2.getText().toString()) ? "0" : textView2.getText().toString();
		value.setText(valueStr);
		value2.setText(value2Str);
		mListener.on2ValuesChanged(mChecklistItem, valueStr, value2Str);
	}
}
