/*
 * Shows the filtered cloud temperature log for one asset as a preview table, with buttons to open
 * a PDF report or print it on a Zebra printer over Bluetooth. OnUpdateFilteredResultsCloud is the
 * entry point: it draws the preview, stores the filtered log, filter and asset index, and wires
 * both buttons. The print path must pass Bluetooth checks and possibly a size confirmation, then
 * searches for a printer and finishes in onPrinterSelected. The PDF data listener is told about
 * each result, and is cleared and hidden whenever the content collapses or results are cleared.
 */
package eu.ralvara.app.widget;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.zendazo.lib_zebra_printer.GenericZebraPrintHelper;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.TempLogPrintDocHelper;
import eu.ralvara.app.helper.TemperatureLogPreviewHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogPDFDataListener;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.util.ArrayList;

public class TempLogCloudResultView extends LinearLayout implements TempLogResultsListener, GenericZebraPrintHelper.PrinterSelectedCallback {

    /**
     * Optional; when set, the PDF button asks it to focus the PDF view for this asset.
     */
    TempLogFocusReqHandler mFocusReqHandler = null;

    /**
     * Optional receiver of the result data; gets every cloud update and the show, clear and hide
     * requests.
     */
    TempLogPDFDataListener mPDFDataListener = null;

    private TemperatureLogFilter mTemperatureLogFilter;
    /**
     * Non-null only after a non-null cloud result; printing reads it, together with the filter and
     * asset index.
     */
    private TemperatureLog mTemperaturelogFiltered;
    private String obuSN;
    private String assetName;
    private int mAssetIdx;

    View viewTemperatureLogResult;
    private LinearLayout resultContent;
    private LinearLayout buttonWrapper;
    private View temp_log_result_content;

    private TableLayout previewTable;
    private Button mCreateReport;
    private Button mPrintReportWithZebra;
    private ImageView ic_expand;


    /**
     * This constructor calls init, so the layout is inflated and the view fields are set.
     */
    public TempLogCloudResultView(Context context) {
        super(context);
        init(context);
    }

    public TempLogCloudResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogCloudResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Only the name and serial number are kept; both are passed on to the PDF listener and to the
     * print helper.
     */
    public void initAsset(String assetId, String assetName, String obuSN) {
        this.assetName = assetName;
        this.obuSN = obuSN;
    }

    public void init(Context context) {

        // Inflates the layout with this view as its root, so all later lookups search the inflated
        // children.
        viewTemperatureLogResult = LayoutInflater.from(context).inflate(R.layout.view_temp_log_cloud_result, this);

        ic_expand = viewTemperatureLogResult.findViewById(R.id.ic_expand_result_view);

        previewTable = viewTemperatureLogResult.findViewById(R.id.table_preview_cloud);

        TextView hint = viewTemperatureLogResult.findViewById(R.id.temp_hint);
        if (hint != null) {
            hint.setText(getResources().getString(R.string.temp_log_temp) + ": " + getResources().getString(R.string.templog_temp_unit_hint));
        }

        temp_log_result_content = viewTemperatureLogResult.findViewById(R.id.content_result);
        ic_expand.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        // With forceHide false, a tap expands the content if it is hidden; otherwise it collapses the
        // content and clears the PDF data.
        ic_expand.setOnClickListener(v -> setViewVisibilityExpandIcon(temp_log_result_content,ic_expand,false));

        resultContent = viewTemperatureLogResult.findViewById(R.id.result_content);

        buttonWrapper = viewTemperatureLogResult.findViewById(R.id.button_wrapper);
        // The export and print buttons stay hidden until a preview has been generated.
        buttonWrapper.setVisibility(GONE);
        mCreateReport = viewTemperatureLogResult.findViewById(R.id.btn_export_pdf);
        mPrintReportWithZebra = viewTemperatureLogResult.findViewById(R.id.btn_print_report);

    }

    public void generateReportPreview(int assetIdx, TemperatureLogFilter tempLogFilter, TemperatureLog templog) {
        // If the layout has no preview table, nothing is shown or generated.
        if (previewTable != null) {
            viewTemperatureLogResult.setVisibility(View.VISIBLE);
            previewTable.setVisibility(View.VISIBLE);
            buttonWrapper.setVisibility(View.VISIBLE);
            TemperatureLogPreviewHelper.generatePreview(getContext(), assetIdx, previewTable, tempLogFilter, templog);
        }
    }

    @Override
    public void OnUpdateFilteredResults(long intervalSeconds, boolean[] sensorsSelected, ArrayList<TempLogEntry> filteredEntries, ArrayList<TempLogConfig> configs, FleetDev connectedDevice, String connectedSerialNumber) {

    }

    private void onPrintClick() {
        if (!checkBasicBTConditions()) {
            return;
        }

        // Set only by a non-null cloud result, so there is nothing to print before that.
        if (mTemperaturelogFiltered == null) {
            return;
        }

        // Logs with more than 50 entries for the current asset need a confirmation first: 51
        // entries show the dialog, while 50 go straight to the printer search.
        if (mTemperaturelogFiltered.getLogEntries(mAssetIdx).size() > 50) {
            new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                    .setTitle(getResources().getString(R.string.temp_log_label_print_log))
                    .setMessage(getResources().getString(R.string.temp_log_hint_long_text))
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, (dialog, which) -> { startPrinterSearch();})
                    .setNegativeButton(R.string.no, null).show();
            return;
        } else {
            // No confirmation needed, we can print directly.
            // Search for printer and continue when finished
            startPrinterSearch();
        }
    }

    // Search for available printers and connect; result arrives in onPrinterSelected
    private void startPrinterSearch(){
        // Disabled so a second search can't start while one runs; onPrinterSelected enables it
        // again.
        mPrintReportWithZebra.setEnabled(false);
        GenericZebraPrintHelper.findAndConnectPrinter(getContext(), this);
    }


    private Boolean checkBasicBTConditions() {
        // A null default adapter means the device has no Bluetooth, which is reported separately
        // from Bluetooth being off.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.temp_log_no_bt), Toast.LENGTH_LONG).show();
            return false;
        }
        if (!btAdapter.isEnabled()) {
            Toast.makeText(getContext(), getResources().getString(R.string.temp_log_bt_disabled), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void OnUpdateFilteredResultsCloud(TemperatureLog fullLog, Integer assetIdx,
                                             TemperatureLogFilter tempLogFilter, TemperatureLog filteredLog) {
        if (filteredLog != null) {
            // assetIdx is unboxed here and below, so it must not be null when filteredLog is
            // non-null.
            generateReportPreview(assetIdx, tempLogFilter, filteredLog);

            resultContent.setVisibility(View.VISIBLE);
            temp_log_result_content.setVisibility(View.VISIBLE);
            ic_expand.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));

            // Stored for the print path, which runs later from the printer callback.
            mTemperaturelogFiltered = filteredLog;
            mTemperatureLogFilter = tempLogFilter;
            mAssetIdx = assetIdx;

            if (mCreateReport != null) {
                // The listeners are set again on every result, so the lambda captures the latest
                // assetIdx.
                mCreateReport.setOnClickListener(view -> {
                    onPDFClicked();

                    if (mFocusReqHandler != null) {
                        mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.PDF, assetIdx);
                    }
                });
            }

            mPrintReportWithZebra.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPrintClick();
                }
            });

        } else {
            // mAssetIdx keeps its previous value; only the log and filter are reset.
            resultContent.setVisibility(View.GONE);

            mTemperaturelogFiltered = null;
            mTemperatureLogFilter = null;
        }

        // Called for null results too, so the listener can drop the data it held.
        if (mPDFDataListener != null) {
            mPDFDataListener.OnUpdateDataCloud(true, filteredLog, tempLogFilter, assetName, obuSN, assetIdx);
        }
    }



    private void onPDFClicked() {
        if (mPDFDataListener != null) {
            mPDFDataListener.ShowPDFData();
        }
    }

    /**
     * With forceHide true the view always collapses. Collapsing also clears and hides the PDF data.
     */
    private void setViewVisibilityExpandIcon(View view, ImageView icView, boolean forceHide){
        // The up icon marks expanded content and the down icon marks collapsed content.
        if(!forceHide && view.getVisibility()!=View.VISIBLE){
            view.setVisibility(View.VISIBLE);
            icView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        }else{
            view.setVisibility(View.GONE);
            icView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_down, null));
            if (mPDFDataListener!=null) {
                mPDFDataListener.Clear();
                mPDFDataListener.HidePDFData();
            }
        }
    }

    @Override
    public void clearResults() {
        // Empties the preview rows; the next generateReportPreview fills the table again.
        previewTable.removeAllViews();
        resultContent.setVisibility(GONE);
        if (mPDFDataListener!=null) {
            mPDFDataListener.Clear();
            mPDFDataListener.HidePDFData();
        }
    }

    @Override public void onPrinterSelected(String address) {
        // A null address leaves nothing to print, but the button is enabled again either way.
        if (address != null) {
            TempLogPrintDocHelper.print(address, getContext(), mTemperaturelogFiltered, mTemperatureLogFilter, assetName, obuSN, mAssetIdx);
        }
        mPrintReportWithZebra.setEnabled(true);
    }

    public void setPDFDataListener(TempLogPDFDataListener PDFDataListener) {
        this.mPDFDataListener = PDFDataListener;
    }

    public void setFocusReqHandler(TempLogFocusReqHandler focusReqHandler) {
        mFocusReqHandler = focusReqHandler;
    }
}
