/*
 * Shows and edits the installer part of a report: company, installer name, a free comment and a
 * hand-drawn signature image. Data comes in through updateData, which stores the model and copies
 * a value into a field only when it differs from what the field shows. User edits go out as change
 * requests to the listener, each a field key plus a string; the text watchers compare against the
 * stored model, so text that updateUI writes from the model is not sent back. A signature is drawn
 * in a dialog and saved as a PNG under the app's external "pictures" directory. Only its file name
 * is kept in mFilename and reported, and the image is reloaded from that directory with Picasso.
 */
package eu.ralvara.app.widget.boxconfig.report;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torlerel.rt.core.util.StringUtils;
import com.squareup.picasso.Picasso;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigReportChangeReqListener;
import eu.ralvara.app.widget.SignatureView;
import eu.ralvara.common.model.boxconfig.report.DevCfgInstallerReportModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DevCfgReportInstallerView extends LinearLayout {

    /**
     * Model last passed to updateData, null until then. The text watchers compare against it and
     * updateUI reads from it.
     */
    private DevCfgInstallerReportModel mDevConfigInstallerReport;
    /**
     * Receives change requests; while it is null, text edits and signature saves or deletions are
     * not reported anywhere.
     */
    private IDeviceConfigReportChangeReqListener configReportChangeListener;

    private TextView companyLabel;
    private EditText company;
    private TextView installerLabel;
    private EditText installer;
    private EditText comment;
    private TextView signatureLabel;
    private View signatureButton;
    private ImageView photoView;
    private View emptySignature;
    private View signatureView;
    private View deleteButton;

    /**
     * Directory shared by saving and loading signatures; both join a bare file name to it. It is
     * resolved when the view is built, so Application.getInstance() must already be available.
     */
    private final File outDir = new File(Application.getInstance().getExternalFilesDir(null), "pictures/");
    /**
     * Gives signature file names a per-second stamp in UTC (the zone is set in init). A save at
     * 14:05:09 produces a name ending in "-140509.png", and two saves within the same second map
     * to the same file.
     */
    private final SimpleDateFormat picDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    /**
     * File name, relative to outDir, of the signature currently shown; null means none. It is
     * compared with the model's signatureRefId to decide whether the image must be reloaded.
     */
    private String mFilename;

    public DevCfgReportInstallerView(Context context) {
        super(context);
        init();
    }

    public DevCfgReportInstallerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DevCfgReportInstallerView(Context context, AttributeSet attrs, int defStyleAttr) {
          super(context, attrs, defStyleAttr);
          init();
    }

    /**
     * The watchers are attached before the first updateUI. This does no harm: the model and
     * listener are still null, and clearing the fields to "" matches the "" that the watchers
     * compare against.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_tbc_report_installer, this);

        companyLabel = view.findViewById(R.id.installer_company_label);
        company = view.findViewById(R.id.installation_company);
        installerLabel = view.findViewById(R.id.name_installer_label);
        installer = view.findViewById(R.id.name_installer);
        comment = view.findViewById(R.id.user_comment);
        signatureLabel = view.findViewById(R.id.signature_label);
        signatureButton = view.findViewById(R.id.signature_button);
        photoView = view.findViewById(R.id.photo);
        emptySignature = view.findViewById(R.id.placeholder);
        signatureView = view.findViewById(R.id.details);
        deleteButton = view.findViewById(R.id.delete);

        initEdittext(view);
        initCompulsoryFiels();

        // The signature details stay hidden until a file name is known through
        // updateImageFromSignature.
        signatureView.setVisibility(GONE);
        signatureButton.setOnClickListener(v -> onSignButtonClicked(view));
        deleteButton.setOnClickListener(v -> onDeleteButtonClicked(view));
        // UTC keeps file names independent of the device time zone; it only has to be set before
        // the first save, which happens only after a click.
        picDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        updateUI();

    }

    /**
     * Each required label becomes an accent-coloured "* " followed by its text in the primary
     * colour. setText places the marker first and append adds the label after it, so the two spans
     * keep separate colours.
     */
    private void initCompulsoryFiels() {
        SpannableString compulsory;
        SpannableString companyStr;
        SpannableString InstallerStr;
        SpannableString SignatrStr;
        compulsory = new SpannableString("* ");
        compulsory.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_accentbright)), 0, compulsory.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        companyLabel.setText(compulsory);
        companyStr = new SpannableString(getResources().getString(R.string.devconfig_report_company));
        companyStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_text)), 0, companyStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        companyLabel.append(companyStr);

        compulsory = new SpannableString("* ");
        compulsory.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_accentbright)), 0, compulsory.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        installerLabel.setText(compulsory);
        InstallerStr = new SpannableString(getResources().getString(R.string.devconfig_report_name_examiner));
        InstallerStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_text)), 0, InstallerStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        installerLabel.append(InstallerStr);

        compulsory = new SpannableString("* ");
        compulsory.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_accentbright)), 0, compulsory.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signatureLabel.setText(compulsory);
        SignatrStr = new SpannableString(getResources().getString(R.string.devconfig_report_signature));
        SignatrStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_text)), 0, SignatrStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signatureLabel.append(SignatrStr);
    }

    /**
     * Adds one watcher per text field. It reports the new text under that field's key only when
     * the text differs from the model value, with a null or empty value counted as "". For
     * example, with a model company of "North", typing "Northe" sends INSTALL_COMPANY with
     * "Northe", while updateUI writing "North" sends nothing.
     */
    private void initEdittext(View view) {
        if (company != null) {
            TextWatcher textWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
                public void onTextChanged(CharSequence sequence, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    // A missing model, or a null or empty value, compares as "", so clearing an
                    // empty field raises no request.
                    String tempVal = (mDevConfigInstallerReport != null && !StringUtils.isEmpty(mDevConfigInstallerReport.company)) ? mDevConfigInstallerReport.company : "";
                    // Inform listeners about the user change (only if text is not equal from DevCfg model).
                    if (!tempVal.equals(s.toString())) {
                        if (configReportChangeListener != null) {
                            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.INSTALL_COMPANY, s.toString());
                        }
                    }
                }
            };
            company.addTextChangedListener(textWatcher);
        }

        if (installer != null) {
            TextWatcher textWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
                public void onTextChanged(CharSequence sequence, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    String tempVal = (mDevConfigInstallerReport != null && !StringUtils.isEmpty(mDevConfigInstallerReport.nameInstaller)) ? mDevConfigInstallerReport.nameInstaller : "";
                    // Inform listeners about the user change (only if text is not equal from DevCfg model).
                    if (tempVal != null && !tempVal.equals(s.toString())) {
                        if (configReportChangeListener != null) {
                            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.INSTALL_NAME, s.toString());
                        }
                    }
                }
            };
            installer.addTextChangedListener(textWatcher);
        }
        if (comment != null) {
            TextWatcher textWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
                public void onTextChanged(CharSequence sequence, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    String tempVal = (mDevConfigInstallerReport != null && !StringUtils.isEmpty(mDevConfigInstallerReport.comment)) ? mDevConfigInstallerReport.comment : "";
                    // Inform listeners about the user change (only if text is not equal from DevCfg model).
                    if (!tempVal.equals(s.toString())) {
                        if (configReportChangeListener != null) {
                            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.INSTALL_NOTES, s.toString());
                        }
                    }
                }
            };
            comment.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Replaces the stored model and refreshes the fields. Passing null clears the three texts.
     */
    public void updateData(DevCfgInstallerReportModel devConfigInstallerReport) {
        mDevConfigInstallerReport = devConfigInstallerReport;
        updateUI();
    }

    /**
     * Returns false when both values are empty (null counts as empty) or when they are equal and
     * non-empty. For example, ui "" with model null gives false, ui "a" with model "b" gives true,
     * and ui "a" with model null gives true, so the field is cleared.
     */
    private boolean textChangeRequired(String uiVal, String modelVal) {
        if (StringUtils.isEmpty(uiVal) && StringUtils.isEmpty(modelVal)) { return false; }
        if (!StringUtils.isEmpty(uiVal) && uiVal.equals(modelVal)) { return false; }
        return true;
    }

    /**
     * Applies the same rule to the shown file name and the model's signatureRefId, and needs a
     * non-null model. For example, mFilename "x.png" with a null refId gives true, so updateUI
     * sets mFilename to null and shows the placeholder.
     */
    private boolean signatureChangeRequired() {
        if (StringUtils.isEmpty(mDevConfigInstallerReport.signatureRefId) && StringUtils.isEmpty(mFilename)) { return false; }
        if (!StringUtils.isEmpty(mFilename) && mFilename.equals(mDevConfigInstallerReport.signatureRefId)) { return false; }
        return true;
    }

    /**
     * Switches every input and signature control; the labels are left unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if(company != null)
        {
            company.setEnabled(enabled);
        }
        if(installer !=null)
        {
            installer.setEnabled(enabled);
        }
        if(comment !=null)
        {
            comment.setEnabled(enabled);
        }
        if(photoView !=null)
        {
            photoView.setEnabled(enabled);
        }
        if (signatureButton !=null)
        {
            signatureButton.setEnabled(enabled);
        }
        if (deleteButton !=null)
        {
            deleteButton.setEnabled(enabled);
        }
    }

    /**
     * Writing only the fields that differ keeps the cursor where it is while the user types. When
     * a field is written, the cursor moves to the end, and the watcher sees text equal to the
     * model, so it sends nothing.
     */
    private void updateUI() {
        if (mDevConfigInstallerReport != null) {
            if (textChangeRequired(company.getText().toString(), mDevConfigInstallerReport.company)) {
                company.setText(StringUtils.isEmpty(mDevConfigInstallerReport.company) ? "" : mDevConfigInstallerReport.company);
                company.setSelection(company.getText().length());
            }

            if (textChangeRequired(installer.getText().toString(), mDevConfigInstallerReport.nameInstaller)) {
                installer.setText(StringUtils.isEmpty(mDevConfigInstallerReport.nameInstaller) ? "" : mDevConfigInstallerReport.nameInstaller);
                installer.setSelection(installer.getText().length());
            }

            if (textChangeRequired(comment.getText().toString(), mDevConfigInstallerReport.comment)) {
                comment.setText(StringUtils.isEmpty(mDevConfigInstallerReport.comment) ? "" : mDevConfigInstallerReport.comment);
                comment.setSelection(comment.getText().length());
            }

            if (signatureChangeRequired()) {
                // The model's reference becomes the shown file; a null reference hides the image
                // and shows the placeholder.
                mFilename = mDevConfigInstallerReport.signatureRefId;
                updateImageFromSignature();
            }
        }
        else {
            company.setText("");
            installer.setText("");
            comment.setText("");
        }
    }

    public void setConfigChangeReqListener(IDeviceConfigReportChangeReqListener listener) {
        configReportChangeListener = listener;
    }

    /**
     * Only the positive answer deletes; the negative button just dismisses the dialog.
     */
    private void onDeleteButtonClicked(final View view) {
        new AlertDialog.Builder(view.getContext())
                .setMessage(R.string.checklistitem_signature_delete_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> deleteSignature())
                .setNegativeButton(R.string.no, null)
                .show();
    }
    /**
     * Only the display and the listener are updated here. mFilename keeps its value until updateUI
     * receives a model whose signatureRefId differs from it.
     */
    private void deleteSignature() {
        emptySignature.setVisibility(VISIBLE);
        signatureView.setVisibility(GONE);
        if (configReportChangeListener != null) {
            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.DELETE_INSTALL_SIGNATURE,"");
        }
    }

    /**
     * The local signatureView is the drawing surface from the dialog layout and hides the field of
     * the same name. Save hands that surface to onPositiveButtonClicked, and the back key cancels
     * the dialog without saving.
     */
    private void onSignButtonClicked(final View view) {
        View layout = View.inflate(view.getContext(), R.layout.dialog_signature, null);
        final SignatureView signatureView = layout.findViewById(R.id.signature);

        AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                .setCancelable(true)
                .setPositiveButton(R.string.save, (dialogInterface, which) -> onPositiveButtonClicked(signatureView))
                .setNegativeButton(R.string.delete, null)
                .setView(layout)
                .create();
        // A touch outside the dialog would otherwise dismiss it and lose the drawing.
        dialog.setCanceledOnTouchOutside(false);
        // The negative button clears the drawing instead of closing the dialog.
        dialog.setOnShowListener(shownDialog -> {
            // The button exists only after the dialog is shown, which is why it is rebound inside
            // the show listener rather than through the builder.
            final Button negativeButton = ((AlertDialog) shownDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(v -> signatureView.clear());
            } });
        dialog.show();
        // Moves focus to the sign button, away from the text fields.
        signatureButton.setFocusable(true);
        signatureButton.requestFocus();
    }

    /**
     * Saves the drawing, shows it and reports the new file name. A failed save is only logged, and
     * the previous signature stays.
     */
    private void onPositiveButtonClicked(SignatureView signatureView) {
        // Creates the directory if it is missing; the returned flag is not checked.
        outDir.mkdirs();
        String filename = "ReportSignature_" + picDateFormat.format(new Date()) + ".png";
        // Builds the full target path from the directory and the timestamped name.
        File outFile = new File(outDir, filename);
        try {
            signatureView.saveToFile(outFile);
        } catch (Exception e) {
            Log.e("Idem App", "Error saving signature", e);
            return;
        }
        // The name is stored only after a successful write, so a failed save keeps the old value.
        mFilename = filename;

        updateImageFromSignature();

        if (configReportChangeListener != null) {
            configReportChangeListener.OnChangeReportValueReq(DeviceConfigReport.UserInputFields.INSTALL_SIGNATURE, mFilename);
        }
    }

    /**
     * File drops the trailing slash from "pictures/", so the explicit "/" joins the directory and
     * the name, as in ".../pictures/ReportSignature_<stamp>.png". If loading fails, Picasso shows
     * the platform's close icon in place of the image.
     */
    private void updateImageFromSignature() {
       if (mFilename != null) {
           String path = "file://" + outDir + "/" + mFilename;
           Picasso.with(photoView.getContext()).load(path)
                   .error(android.R.drawable.ic_menu_close_clear_cancel)
                   .into(photoView);
           emptySignature.setVisibility(GONE);
           signatureView.setVisibility(VISIBLE);
       }
       else {
           emptySignature.setVisibility(VISIBLE);
           signatureView.setVisibility(GONE);
       }
    }
}
