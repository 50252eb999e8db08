/*
 * A LinearLayout widget that gathers supplier and receiver names and hand-drawn signatures, then
 * builds a temperature-log PDF report when its button is pressed. The owner pushes report data in
 * through the listener callbacks. OnUpdateData supplies entries, configs and device for the local
 * report path. OnUpdateDataCloud sets bIsCloud plus the log, filter and asset for the cloud path.
 * Signatures are drawn in a dialog and saved as PNG files in a pictures directory, and only their
 * file names are kept and handed to the report helper. Each data update or Clear wipes names and
 * signatures, and the form stays hidden until ShowPDFData.
 */
package eu.ralvara.app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.squareup.picasso.Picasso;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.TempLogBlePDFReportHelper;
import eu.ralvara.app.helper.TemperatureLogReportHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLogPDFDataListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as a TempLogPDFDataListener, so all report inputs and visibility changes arrive through the
 * overridden callbacks rather than being fetched by the view.
 */
public class TempLogCreatePDFView extends LinearLayout implements TempLogPDFDataListener {
    View createPDFWrapper;
    Button createPDF;
    public static String TAG = "CreatePDFView";

    /**
     * Local-path inputs, set only by OnUpdateData and nulled by Clear; they are passed to
     * TempLogBlePDFReportHelper exactly as received.
     */
    boolean[] mSensorsSelected;
    ArrayList<TempLogEntry> mFilteredEntries;
    ArrayList<TempLogConfig> mConfigs;


    /**
     * Bare file names inside outDir, not full paths; null means no signature has been saved for
     * that party.
     */
    private String mSignFile_Sup = null;
    private String mSignFile_Rec = null;

    /**
     * Chooses the report helper in the create-button handler; only OnUpdateDataCloud changes it,
     * and Clear leaves it as it is.
     */
    boolean bIsCloud = false;

    TemperatureLog mTemperaturelog;
    TemperatureLogFilter mTemperatureLogFilter;
    String mAssetName;
    String mObuSerialNumber;


    int mAssetIdx;

    FleetDev mConnectedDevice = null;
    String mConnectedSerialNumber = null;


    private EditText supplier, receiver;
    private ImageView signatureSupplier, signatureReceiver;

    private View emptySignatureSupplier, emptySignatureReceiver,deleteSignatureReceiverButton         , deleteSignatureSupplierButton;


    public TempLogCreatePDFView(Context context) {
        super(context);
        init(context);
    }

    public TempLogCreatePDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogCreatePDFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


        /**
         * Inflates the layout into this view itself (root is this), wires every button, and leaves
         * both signature slots empty and the form hidden.
         */
        private void init(Context context) {
        // Inflate content
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_templog_ble_create_pdf, this);
        createPDFWrapper = view.findViewById(R.id.content_pdf);
        createPDF = view.findViewById(R.id.btn_create_pdf);
        supplier = view.findViewById(R.id.name_supplier);
        receiver = view.findViewById(R.id.name_receiver);

        View signatureButtonReceiver = view.findViewById(R.id.signature_button_receiver);
        View signatureButtonSupplier = view.findViewById(R.id.signature_button_supplier);
        signatureSupplier = view.findViewById(R.id.photo_supplier);
        signatureReceiver = view.findViewById(R.id.photo_receiver);
        this.emptySignatureSupplier = view.findViewById(R.id.placeholder_supplier);
        this.emptySignatureReceiver = view.findViewById(R.id.placeholder_receiver);
        this.deleteSignatureSupplierButton = view.findViewById(R.id.delete_supplier);
        this.deleteSignatureReceiverButton = view.findViewById(R.id.delete_receiver);

        // The lambdas capture the inflated root so the dialogs get a context even though the
        // clicked view is ignored.
        signatureButtonReceiver.setOnClickListener(v-> onSignButtonClickedReceiver(view, signatureReceiver));
        deleteSignatureReceiverButton.setOnClickListener(v -> onDeleteButtonClickedReceiver(view));
        signatureButtonSupplier.setOnClickListener(v-> onSignButtonClickedSupplier(view, signatureSupplier));
        deleteSignatureSupplierButton.setOnClickListener(v -> onDeleteButtonClickedSupplier(view));

        // Puts both slots in the same state that updateImageFromSignature(null, ...) produces, so
        // the first save or delete starts from a consistent layout.
        signatureReceiver.setVisibility(View.GONE);
        emptySignatureReceiver.setVisibility(View.VISIBLE);
        deleteSignatureReceiverButton.setVisibility(View.GONE);

        signatureSupplier.setVisibility(View.GONE);
        emptySignatureSupplier.setVisibility(View.VISIBLE);
        deleteSignatureSupplierButton.setVisibility(View.GONE);

        createPDF.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                String supplierName = null;
                String receiverName = null;
                // Empty text is turned into null, so the helpers receive null rather than an empty
                // string for a missing name.
                if(supplier != null && !StringUtils.isEmpty(supplier.getText().toString()))
                    supplierName =  supplier.getText().toString();
                if(receiver != null && !StringUtils.isEmpty(receiver.getText().toString()))
                    receiverName =  receiver.getText().toString();

                String mReportFilePath = null;
                try {
                    // Inside onClick v is the button and never null, so in practice this branch is
                    // decided by bIsCloud alone.
                    if(v != null && !bIsCloud) {
                        // Below KitKat no report is created and mReportFilePath stays null, so the
                        // result dialog shows the error text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Save as PDF
                            mReportFilePath = TempLogBlePDFReportHelper.createPDFReport(v.getContext(), mFilteredEntries, mSensorsSelected, mConfigs, mConnectedDevice, mConnectedSerialNumber, receiverName, mSignFile_Rec, supplierName, mSignFile_Sup);
                        }
                        // Only the local path shows the result dialog; the cloud helper's call
                        // produces no dialog here.
                        showReportResult(v.getContext(), mReportFilePath);
                    }
                    else
                    {
                        if(bIsCloud) {
                            // The cloud helper takes the receiver signature before the receiver
                            // name, the reverse of the local helper's argument order.
                            TemperatureLogReportHelper.createPDFReport(getContext(), mTemperaturelog, mTemperatureLogFilter, mAssetName, mObuSerialNumber, mAssetIdx, mSignFile_Rec, receiverName, mSignFile_Sup, supplierName);
                        }
                    }
                } catch (Exception ex) {
                    // A failure is logged and reported in the result dialog.
                    Log.e(TAG, "createPDFReport -> ", ex);
                    // getContext() is used here because v may not be usable if the failure came
                    // from the first call.
                    showReportResult(getContext(), null);
                }
            }
        });

        createPDFWrapper.setVisibility(View.GONE);
    }

    /**
     * A null path is treated as failure: icon and headline are hidden, the error string is shown
     * and the open button is disabled; a non-null path shows the ok icon, the path inside the
     * message and an enabled open button.
     */
    private void showReportResult(Context context, String mReportFilePath) {

            //////////////////////////////////////////////////////////
            // Show result of report creation
            //////////////////////////////////////////////////////////

            View resultDialogView = View.inflate(context, R.layout.dialog_templog_ble_report_result_info, null);
            ImageView imgResultIcon = (ImageView) resultDialogView.findViewById(R.id.resultIcon);
            TextView txtResultText = (TextView) resultDialogView.findViewById(R.id.resultText);
            TextView txtReportText = (TextView) resultDialogView.findViewById(R.id.reportText);
            Button btnOk = (Button) resultDialogView.findViewById(R.id.btnOpenReport);
            Button btnCancel = (Button) resultDialogView.findViewById(R.id.btnClose);
            // The dialog is built from the custom layout, so its buttons are the layout's own
            // views rather than AlertDialog buttons.
            Dialog resultDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag).setCancelable(true)
                    .setView(resultDialogView).create();
            if (resultDialog != null) {
                if (txtResultText != null && imgResultIcon != null) {
                    if (mReportFilePath != null) {
                        imgResultIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_installation_report, null));
                        imgResultIcon.setColorFilter(context.getResources().getColor(R.color.content_ok));
                        txtResultText.setText(context.getResources().getString(R.string.connect_report_created));
                    } else {
                        imgResultIcon.setVisibility(View.GONE);
                        txtResultText.setVisibility(View.GONE);
                    }
                }
                if (txtReportText != null) {
                    if (mReportFilePath != null) {
                        // The message is the two string resources placed around the path, for
                        // example part1 + path + part2.
                        txtReportText.setText(context.getResources().getString(R.string.connect_pdf_report_part1) + mReportFilePath + context.getResources().getString(R.string.connect_pdf_report_part2));
                    } else {
                        txtReportText.setText(context.getResources().getString(R.string.dialog_diagnostics_report_error));
                    }
                }
                if (btnOk != null) {
                    if (mReportFilePath != null) {
                        btnOk.setEnabled(true);
                        btnOk.setOnClickListener(v -> {
                            resultDialog.dismiss();
                            // The dialog is closed first; showPDFContent receives only the
                            // context, not the path just created.
                            TempLogBlePDFReportHelper.showPDFContent(context);
                        });
                    } else {
                        btnOk.setEnabled(false);
                        // The listener is cleared as well as disabling the button, so no handler
                        // from an earlier state stays attached.
                        btnOk.setOnClickListener(null);
                    }
                }
                if (btnCancel != null) {
                    btnCancel.setOnClickListener(v -> resultDialog.dismiss());
                }
                resultDialog.show();
            }
    }




    /**
     * The current file name is copied when the dialog opens, and the save callback deletes that
     * file before writing the new one.
     */
    private void onSignButtonClickedSupplier(View v,ImageView signatureImage) {
        String signFile = mSignFile_Sup;
        View dialogView = View.inflate(v.getContext(), R.layout.dialog_signature, null);
        SignatureView signatureview = dialogView.findViewById(R.id.signature);
        // The negative listener is null here and replaced once the dialog is shown, because a
        // listener set on the button view itself replaces the default dismiss, so the delete
        // button clears the canvas and keeps the dialog open.
        Dialog dlg = new androidx.appcompat.app.AlertDialog.Builder(v.getContext(), R.style.AlertDialogStyleDiag)
                .setCancelable(true)
                .setPositiveButton(R.string.save, (dialog, which) ->
                        onSaveSignatureClicked(signatureview, signFile, signatureImage, deleteSignatureSupplierButton, emptySignatureSupplier, "Sup"))
                .setNegativeButton(R.string.delete, null)
                .setView(dialogView)
                .create();
        // Prevents a stray tap outside from discarding a half-drawn signature.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnShowListener((dialog) -> {
            Button b = ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            if( b != null) {
                b.setOnClickListener(view -> signatureview.clear());
            }
        });
        dlg.show();
        // Moves focus to the supplier image after the dialog opens.
        signatureSupplier.setFocusable(true);
        signatureSupplier.requestFocus();
    }

    /**
     * Mirrors the supplier flow with the receiver fields and type "Rec".
     */
    private void onSignButtonClickedReceiver(View v, ImageView signatureImage) {

        String signFile = mSignFile_Rec;

        View dialogView = View.inflate(v.getContext(), R.layout.dialog_signature, null);
        SignatureView signatureview = dialogView.findViewById(R.id.signature);
        Dialog dlg = new androidx.appcompat.app.AlertDialog.Builder(v.getContext(), R.style.AlertDialogStyleDiag)
                .setCancelable(true)
                .setPositiveButton(R.string.save, (dialog, which) ->
                    onSaveSignatureClicked(signatureview, signFile, signatureImage, deleteSignatureReceiverButton, emptySignatureReceiver, "Rec"))
                .setNegativeButton(R.string.delete, null)
                .setView(dialogView)
                .create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnShowListener((dialog -> {
            Button b = ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            if( b != null) {
                b.setOnClickListener(view -> signatureview.clear());
            }
        }));
        dlg.show();
        signatureReceiver.setFocusable(true);
        signatureReceiver.requestFocus();
    }

    /**
     * Field initializers run before the constructor body, so outDir is already set when init runs.
     */
    private final File outDir = FileAccessHelper.getExternalFile(Application.getInstance(), null, "pictures/");
    /**
     * Gives second-level timestamps; two saves of the same type in one second produce the same
     * name, and the earlier file is deleted first in any case.
     */
    private final SimpleDateFormat picDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    public final static String FileRefIdPrefixSignature = "Connect_ReportSignature";
    public final static String FileRefIdPrefixConnect = "Connect";

    /**
     * Shared save path for both parties; type selects which field records the new name.
     */
    private void onSaveSignatureClicked(SignatureView signatureview, String signFile, ImageView signatureImage, View delButton, View emptySig, String type) {
        try {
            // A failure to create the directory is ignored; if the directory is missing,
            // saveToFile then fails and the outer catch logs it.
            outDir.mkdirs();
        } catch (Exception e) {
            // ignored
        }

        try {
            deleteExistingSignatureFile(signFile);
            // Produces names of the form Connect_ReportSignature_Sup_yyyyMMdd-HHmmss.png, which
            // share the prefix that clearNamesAndSignatures passes to the picture manager.
            String newFileName = FileRefIdPrefixSignature + '_' + type + '_' + picDateFormat.format(new Date()) + ".png";
            signatureview.saveToFile(FileAccessHelper.getFile(outDir, newFileName));
            updateImageFromSignature(newFileName, signatureImage, delButton, emptySig);

            // The field is updated only after the file is written and the image refreshed; a type
            // other than "Rec" or "Sup" writes a file but records no name.
            if(type.equals("Rec"))
                mSignFile_Rec = newFileName;
            else
            {
                if(type.equals("Sup"))
                    mSignFile_Sup = newFileName;
            }
        } catch (Exception e) {
            Log.e("Sample App", "Error saving signature", e);
        }
    }

    /**
     * A non-empty name loads the file into the image and shows the delete button; a null or empty
     * name clears the image and shows the placeholder.
     */
    private void updateImageFromSignature(final String signFile, ImageView signatureImage, View delButton, View emptySig) {
        if (!StringUtils.isEmpty(signFile)) {
            String uri = "file://" + outDir + '/' + signFile;
            // If the file cannot be loaded, Picasso shows the platform close icon instead of
            // leaving the slot blank.
            Picasso.with(signatureImage.getContext()).load(uri).error(android.R.drawable.ic_menu_close_clear_cancel).into(signatureImage);
            delButton.setVisibility(View.VISIBLE);
            signatureImage.setVisibility(View.VISIBLE);
            emptySig.setVisibility(View.GONE);
        } else {
            signatureImage.setImageDrawable(null);
            delButton.setVisibility(View.GONE);
            signatureImage.setVisibility(View.GONE);
            emptySig.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Asks for confirmation first; only "yes" removes the receiver's signature.
     */
    private void onDeleteButtonClickedReceiver(View v) {
        new androidx.appcompat.app.AlertDialog.Builder(v.getContext(), R.style.AlertDialogStyleDiag)
                .setMessage(R.string.checklistitem_signature_delete_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> deleteSignatureReceiver())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Removes the file, forgets the name and resets the slot, in that order, so the report cannot
     * reference a deleted file.
     */
    private void deleteSignatureReceiver() {
        deleteExistingSignatureFile(mSignFile_Rec);
        mSignFile_Rec = null;
        updateImageFromSignature(null, signatureReceiver, deleteSignatureReceiverButton, emptySignatureReceiver);
    }

    /**
     * Same confirmation as for the receiver, for the supplier slot.
     */
    private void onDeleteButtonClickedSupplier(View v) {
        new androidx.appcompat.app.AlertDialog.Builder(v.getContext(), R.style.AlertDialogStyleDiag)
                .setMessage(R.string.checklistitem_signature_delete_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> deleteSignatureSupllier())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Supplier counterpart of deleteSignatureReceiver.
     */
    private void deleteSignatureSupllier() {
        deleteExistingSignatureFile(mSignFile_Sup);
        mSignFile_Sup = null;
        updateImageFromSignature(null, signatureSupplier, deleteSignatureSupplierButton ,emptySignatureSupplier);
    }

    /**
     * Does nothing for a null or empty name; the boolean result of delete is not checked.
     */
    private void deleteExistingSignatureFile(String signFile) {
        if (!StringUtils.isEmpty(signFile)) {
            FileAccessHelper.getFile(outDir, signFile).delete();
        }
    }


    /**
     * Stores the references as given, without copying, and leaves bIsCloud unchanged, so it only
     * affects the local path when bIsCloud is false.
     */
    @Override
    public void OnUpdateData(boolean[] mSensorsSelected, ArrayList<TempLogEntry> mFilteredEntries, ArrayList<TempLogConfig> mConfigs, FleetDev mConnectedDevice, String mConnectedSerialNumber) {
        this.mFilteredEntries = mFilteredEntries;
        this.mSensorsSelected = mSensorsSelected;
        this.mConfigs = mConfigs;
        this.mConnectedDevice = mConnectedDevice;
        this.mConnectedSerialNumber = mConnectedSerialNumber;

        // Clear Names, Signatures
        clearNamesAndSignatures();
    }

    /**
     * Stores the cloud-path inputs; bIsCloud is taken from the caller, so passing false here
     * returns the button to the local path.
     */
    @Override
    public void OnUpdateDataCloud(boolean bIsCloud, TemperatureLog mTemperaturelog, TemperatureLogFilter mTemperatureLogFilter, String mAssetName, String mObuSerialNumber, int mAssetIdx)
    {
        this.bIsCloud = bIsCloud;
        this.mTemperaturelog = mTemperaturelog;
        this.mTemperatureLogFilter = mTemperatureLogFilter;
        this.mAssetName = mAssetName;
        this.mObuSerialNumber = mObuSerialNumber;
        this.mAssetIdx = mAssetIdx;

        // Clear Names, Signatures
        clearNamesAndSignatures();
    }

    /**
     * Removes signature pictures through the picture manager by name prefix rather than file by
     * file, then resets both fields, both slots and both name boxes.
     */
    private void clearNamesAndSignatures()
    {
        // The component is looked up by name at runtime; if none is registered the result is null
        // and the prefix deletion is skipped.
        IPictureMgr pm = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");

        if(pm != null)
            pm.deletePictures(FileRefIdPrefixSignature);

        mSignFile_Rec = null;
        mSignFile_Sup = null;
        updateImageFromSignature(null, signatureReceiver, deleteSignatureReceiverButton, emptySignatureReceiver);
        // mSignFile_Sup is already null here, so this takes the same empty branch as the receiver
        // call.
        updateImageFromSignature(mSignFile_Sup, signatureSupplier, deleteSignatureSupplierButton ,emptySignatureSupplier);

        if(receiver != null)
            receiver.setText("");
        if(supplier != null)
            supplier.setText("");
    }

    /**
     * Hides the form and drops the local-path data; bIsCloud and the cloud fields are left as they
     * are.
     */
    @Override
    public void Clear() {
        createPDFWrapper.setVisibility(View.GONE);
        this.mFilteredEntries = null;
        this.mSensorsSelected = null;
        this.mConfigs = null;
        this.mConnectedDevice = null;
        this.mConnectedSerialNumber = null;

        // Clear Names, Signatures
        clearNamesAndSignatures();
    }

    /**
     * Hides the form without touching stored data or signatures.
     */
    @Override
    public void HidePDFData() { createPDFWrapper.setVisibility(View.GONE); }

    /**
     * Shows the form; the stored data is whatever the last update left, which may still be null.
     */
    @Override
    public void ShowPDFData() { createPDFWrapper.setVisibility(View.VISIBLE); }


}
