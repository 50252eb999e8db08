/*
 * Binds a signature-type checklist item whose value is the URI string of a saved PNG, showing a
 * placeholder when it is empty or the image, loaded through a static Picasso shared by all such
 * holders, when it is set. Tapping the image or the sign button opens a dialog with a
 * SignatureView; saving writes the drawing to a timestamped PNG in the background and stores its
 * file URI as the new value. The delete icon confirms and then stores "" as the value. Each change
 * goes through the listener's onValueUpdated check before the change callbacks, and the row is
 * then redrawn by bind.
 */
package eu.ralvara.app.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.Base64RequestHandler;
import eu.ralvara.app.widget.SignatureView;
import eu.ralvara.common.model.ChecklistItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class ChecklistItemSignatureViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
    /**
     * The same external "pictures/" folder that photo captures use.
     */
    private final File outDir = new File(Application.getInstance().getExternalFilesDir(null), "pictures/");

    private final SimpleDateFormat picDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    private View mPlaceholderView;
    private View mDetailsView;
    private View mSignButton;
    private View mDeleteButton;
    private final TextView asteriskTextView;
    public TextView value;
    public ImageView photo;

    private ChecklistItem mChecklistItem;
    /**
     * Set in onBind and read by bind, so rebinds after a save or delete keep the enabled state.
     */
    private boolean mEnabled;
    /** shared Picasso with Base64RequestHandler registered, built on first use */
    private static Picasso sPicasso;

    ChecklistItemSignatureViewHolder(View v, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(v, listener, adapter);
        asteriskTextView = v.findViewById(R.id.asterisk);
        value = v.findViewById(R.id.value);
        photo = v.findViewById(R.id.photo);
        mPlaceholderView = v.findViewById(R.id.placeholder);
        mDetailsView = v.findViewById(R.id.details);
        mSignButton = v.findViewById(R.id.sign);
        mDeleteButton = v.findViewById(R.id.delete);

        photo.setOnClickListener(this::onSignButtonClicked);
        mSignButton.setOnClickListener(this::onSignButtonClicked);
        mDeleteButton.setOnClickListener(view -> {
            // Ignored until the holder has been bound to an item and has a listener.
            if (mListener == null || mChecklistItem == null) {
                return;
            }
            new AlertDialog.Builder(view.getContext())
                    .setMessage(R.string.checklistitem_signature_delete_confirm)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        if (mListener.onValueUpdated(mChecklistItem, "")) {
                            mListener.onValuesChanged();
                            mListener.onValueChanged(mChecklistItem, "");
                        }
                        // Redraws from the item whatever the listener's answer was, so the row
                        // shows the value the item holds now.
                        bind(mChecklistItem);
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        });

        picDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onBind(final ChecklistItem ci, boolean enabled, boolean selected) {
        this.asteriskTextView.setVisibility(ci.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        mChecklistItem = ci;
        mEnabled = enabled;
        bind(ci);
    }

    private void bind(ChecklistItem ci) {
        // Null and "" both count as no signature and show the placeholder.
        boolean hasValue = !TextUtils.isEmpty(ci.getValue());
        this.value.setText(ci.getName());
        if (hasValue) {
            mPlaceholderView.setVisibility(View.GONE);
            mDetailsView.setVisibility(View.VISIBLE);
            if (sPicasso == null) {
                sPicasso = new Picasso.Builder(photo.getContext().getApplicationContext())
                        .addRequestHandler(new Base64RequestHandler())
                        .build();
            }
            // The value is loaded as a URI; if loading fails the close icon is shown.
            sPicasso.load(ci.getValue())
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(photo);
        } else {
            mPlaceholderView.setVisibility(View.VISIBLE);
            mDetailsView.setVisibility(View.GONE);
            // Clears the image so a recycled row doesn't keep showing a previous signature.
            photo.setImageResource(android.R.color.transparent);
        }

        mSignButton.setEnabled(mEnabled);
        photo.setEnabled(mEnabled);
        mDeleteButton.setVisibility(mEnabled ? View.VISIBLE : View.GONE);
    }

    private void onSignButtonClicked(View view) {
        View v = View.inflate(view.getContext(), R.layout.dialog_signature, null);
        SignatureView sigView = v.findViewById(R.id.signature);
        // The negative button reads "delete" but its default dismiss is replaced once the dialog
        // is shown.
        final Dialog dlg = new AlertDialog.Builder(view.getContext())
                .setCancelable(true)
                .setPositiveButton(R.string.save, (dialog, id) -> onPositiveButtonClicked(sigView))
                .setNegativeButton(R.string.delete, null)
                .setView(v)
                .create();
        // Touches outside don't close the dialog and lose a drawing; the back key still cancels
        // since the dialog is cancelable.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnShowListener(dlgInterface -> {
            // Buttons exist only after show, hence the lookup here; the replaced listener clears
            // the pad and leaves the dialog open.
            View b = ((AlertDialog) dlgInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
            if (b != null) {
                b.setOnClickListener(view1 -> sigView.clear());
            }
        });
        dlg.show();
    }

    private void onPositiveButtonClicked(SignatureView sigView) {
        // The refId is needed for the file name, so without it nothing is saved.
        if (mListener == null || mChecklistItem == null || mChecklistItem.getRefId() == null) {
            return;
        }

        @SuppressLint("StaticFieldLeak") final AsyncTask<Void, Void, String> signatureTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // An untouched pad yields null, which is passed on as the new value.
                if (sigView.containsData()) {
                    outDir.mkdirs();
                    File outFile = new File(outDir, createSignatureFilename(mChecklistItem.getRefId()));
                    try {
                        sigView.saveToFile(outFile);
                    } catch (Exception e) {
                        Log.e("Idem App", "Error saving signature", e);
                        // A failed save also yields null.
                        return null;
                    }
                    return Uri.fromFile(outFile).toString();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String value) {
                // Runs on the main thread after the file is written, so the listener and bind may
                // touch views.
                if (mListener.onValueUpdated(mChecklistItem, value)) {
                    mListener.onValuesChanged();
                    mListener.onValueChanged(mChecklistItem, value);
                }

                bind(mChecklistItem);
            }
        };
        signatureTask.execute();
    }

    private String createSignatureFilename(String refId) {
        // With refId "R7" the file is "R7_" followed by the UTC timestamp and ".png".
        return refId + "_" + picDateFormat.format(new Date()) + ".png";
    }
}
