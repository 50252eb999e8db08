/*
 * Lets the user fill a date item by tapping its field, which opens a date dialog created once per
 * holder. The dialog writes the picked date into the field as day.month.year, with two-digit day
 * and month. It reports the date to the listener for whichever item was bound last. onBind sets
 * hint, text, asterisk and enabled state, and stores the item for that callback.
 */
package eu.ralvara.app.adapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

import java.util.Calendar;

public class ChecklistItemDatePickerViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
    public EditText value;
    private final TextInputLayout label;
    private DatePickerDialog datePickerDialog;
    private final TextView asteriskTextView;
    /**
     * Set in onBind and read by the dialog callback, so a recycled holder reports to its current
     * item.
     */
    ChecklistItem mChecklistItem;

    public ChecklistItemDatePickerViewHolder(View view, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(view, listener, adapter);
        this.value = view.findViewById(R.id.value);
        this.asteriskTextView = view.findViewById(R.id.asterisk);
        this.label = view.findViewById(R.id.label);

        initDatePicker();

        value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
    }

    @Override
    public void onBind(ChecklistItem item, boolean enabled, boolean selected) {
        mChecklistItem = item;
        itemView.setTag(item.getUniqueId());
        label.setHint(mChecklistItem.getName());
        value.setText(item.getValue());
        asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        // A disabled field receives no clicks, so the dialog cannot be opened.
        value.setEnabled(enabled);

    }

    private void initDatePicker() {

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                // DatePicker months are zero-based
                month++;

                // Pads to two digits: day 7 and month index 2 yield 07.03 followed by a dot and
                // the year.
                String monthToShow = month <= 9 ? "0" + month : String.valueOf(month);
                String dateToShow = day <= 9 ? "0" + day : String.valueOf(day);

                String stringDate = dateToShow + "." + monthToShow + "." + year;
                // The field is updated before the listener's answer and regardless of it.
                value.setText(stringDate);

                if (mListener != null && mListener.onValueUpdated(mChecklistItem, stringDate)) {
                    mListener.onValuesChanged();
                    mListener.onValueChanged(mChecklistItem, stringDate);
                }
            }
        };

        // The dialog opens on the day the holder was created, not on the item's stored value, and
        // setMaxDate blocks picking any later day.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(this.itemView.getContext(), AlertDialog.THEME_HOLO_LIGHT, dateSetListener, year, month, day);
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
    }
}
