/*
 * Renders a temperature log as a multi-page landscape PDF report and saves it under the external
 * storage root. It can then open the saved file in a PDF viewer. createPDFReport first turns the
 * filter into three boolean masks (temperature, setpoint, door channels) and asks calcPages for
 * the start index of each page. For every page it inflates a fresh layout, and createPage fills
 * the header, the footer, a table of up to ROWS_PER_PAGE entries and, on the last page only, the
 * signature block. The page is then measured, laid out and drawn onto the PDF canvas. The file
 * name built in createPDFReport is handed to showPDFContent through a confirmation dialog, and
 * both methods build the same directory path.
 */
package eu.ralvara.app.helper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.TemperatureLogFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TemperatureLogReportHelper {
    public static void createPDFReport(Context context,
                                       TemperatureLog temperatureLog,
                                       TemperatureLogFilter temperatureFilter,
                                       String assetName, String obuSerial, final int vdoNum,
                                       String signReceiver, String nameReceiver,
                                       String signSupplier, String nameSupplier) {
        // PdfDocument exists only from API level 19 (KITKAT), so older devices return without
        // producing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        // The formatter is a shared static, so its rounding mode is set before any page is
        // rendered. With HALF_UP, 2.25 prints as "+2.3" and -2.25 as "-2.3".
        decfTemperatures.setRoundingMode(RoundingMode.HALF_UP);
        // Each mask has one flag per channel: six for temperatures and three each for setpoints
        // and door states. A missing filter leaves every flag false, so only the fixed columns
        // appear.
        final boolean[] arrTemperatureFilterEnabled   = getFilterOptionsTemps(temperatureFilter);
        final boolean[] arrSetpointFilterEnabled      = getFilterOptionsSP(temperatureFilter);
        final boolean[] arrDoorOpenStateFilterEnabled = getFilterOptionsDoor(temperatureFilter);

        // Only the entries for the requested vdoNum are reported. A null log gives zero entries,
        // which still yields one page showing the "no data" view.
        ArrayList<TemperatureLogEntry> logEntries =
                (temperatureLog != null ? temperatureLog.getLogEntries(vdoNum) : null);
        final int numLogEntries =
                (logEntries != null ? logEntries.size() : 0);

        PdfDocument document = new PdfDocument();

        // Each element is the index of the first log entry on that page, and the number of
        // elements is the page count.
        ArrayList<Integer> pageSplits = calcPages(logEntries, nameReceiver, signReceiver,
                nameSupplier, signSupplier);
        final int numberOfPages = pageSplits.size();
        for (int curPage = 0; curPage < numberOfPages; ++curPage) {
            // 842 x 595 is A4 landscape in PDF points. Page numbers start at 1.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(842, 595, (curPage+1)).create();
            PdfDocument.Page page = document.startPage(pageInfo);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated without a parent and never attached to a window. It has no
            // size until the explicit measure and layout calls below give it the canvas
            // dimensions; without them, draw would render nothing.
            View view = inflater.inflate(R.layout.templog_report_pdf_page, null);
            // Only the last page receives the signature images and names.
            boolean isLastPage = (curPage == (pageSplits.size() - 1));
            createPage(context, view, curPage, isLastPage, numberOfPages, pageSplits.get(curPage),
                    temperatureLog,
                    arrTemperatureFilterEnabled, arrSetpointFilterEnabled, arrDoorOpenStateFilterEnabled,
                    assetName, obuSerial, vdoNum, signReceiver, nameReceiver,
                    signSupplier, nameSupplier, numLogEntries);

            view.measure(View.MeasureSpec.makeMeasureSpec(page.getCanvas().getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(page.getCanvas().getHeight(), View.MeasureSpec.EXACTLY));
            view.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());

            view.draw(page.getCanvas());
            document.finishPage(page);
        }

        // The timestamp runs from day to second, so reports created in different seconds get
        // different file names.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
        String fileName = "Temperaturverlauf" + sdf.format(Calendar.getInstance().getTime()) + ".pdf";

        // The PDF is written only when storage is mounted and the write permission is granted. The
        // document is closed on every branch, including after a write failure, through the finally
        // block.
        if(isExternalStorageWritable()) {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e("CreatePDF", "No permission for writing external storage set");
                Toast.makeText(context, R.string.no_permission_external_storage, Toast.LENGTH_LONG).show();
                document.close();
            } else {
                Log.e("CreatePDF", "Permission for writing external storage set");
                try {
                    // showPDFContent rebuilds this same relative directory from the file name
                    // alone, so the two paths must stay identical.
                    File filePath = new File(Environment.getExternalStorageDirectory(), "Documents/Temperaturberichte");
                    if(!filePath.exists())
                        filePath.mkdirs();
                    File file = new File(filePath, fileName);
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        document.writeTo(outputStream);
                    }
                } catch(IOException e) {
                    // An IOException from directory creation or writing becomes an unchecked
                    // exception, so the dialog below is not reached in that case.
                    throw new RuntimeException("Error generating file", e);
                } finally {
                    document.close();
                }
            }
        } else {
            Log.e("CreatePDF", "No external storage available to read and write");
            document.close();
        }

        // The dialog appears after any branch that completes normally. Confirming passes the
        // generated file name to showPDFContent.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.temp_report_dialog_text))
                .setPositiveButton(R.string.yes,
                        (dialog, which) -> showPDFContent(context, fileName))
                .setNegativeButton(R.string.no, null)
                .show();
    }


    /**
     * Positive values get a leading "+" and negative ones a "-", always with exactly one decimal.
     * Example: 4 prints as "+4.0".
     */
    private static final DecimalFormat decfTemperatures = new DecimalFormat("+0.0;-0.0");

    /**
     * This is the number of table-row slots that calcPages reserves on the last page for the
     * signature block.
     */
    private static final int LINES_USED_FOR_SIGNATURE = 10;
    /**
     * calcPages uses this value to split the entries and createPage uses it to stop its row loop,
     * so the page start indices and the rows drawn per page stay aligned.
     */
    private static final int ROWS_PER_PAGE            = 25;
    /**
     * Sizes are applied in COMPLEX_UNIT_PX, which means raw canvas units on the PDF page.
     */
    private static final int TEXTSIZE_OF_VIEWS        =  9;
    private static final int TEXTSIZE_FOOTER          =  6;

    /**
     * Returns the start index of each page. Index 0 is always present, so an empty or null list
     * gives exactly one page. Trace with 60 entries: at the 26th entry the count passes 25 and 25
     * is added; at the 51st entry 50 is added. The result is [0, 25, 50], with 10 rows on the last
     * page.
     */
    public static ArrayList<Integer> calcPages(ArrayList<TemperatureLogEntry> logEntries,
                                               String nameReceiver, String signReceiver,
                                               String nameSupplier, String signSupplier) {
        ArrayList<Integer> result     = new ArrayList<>();
        int                lineInPage = 0;
        int                heightAll  = 0;

        result.add(0);
        if (logEntries != null) {
            for (TemperatureLogEntry logEntry : logEntries) {
                // lineInPage counts rows on the current page. When the 26th row arrives, a new
                // page starts at the current entry index and that entry becomes row 1.
                if (++lineInPage > ROWS_PER_PAGE) {
                    result.add(heightAll);
                    lineInPage = 1;
                }
                // After the loop, heightAll equals the number of entries, and lineInPage holds the
                // row count of the last page.
                ++heightAll;
            }
        }
        // The signature block is reserved when any of the four strings is non-empty according to
        // StringUtils.isEmpty.
        if ((!StringUtils.isEmpty(nameReceiver) || !StringUtils.isEmpty(signReceiver)) ||
            (!StringUtils.isEmpty(nameSupplier) || !StringUtils.isEmpty(signSupplier)))
        {
            lineInPage += LINES_USED_FOR_SIGNATURE;
            // If the last page cannot hold its rows plus 10 signature lines, a page starting at
            // index = number of entries is added. Example: 70 entries leave 20 rows on the last
            // page, and 20 + 10 = 30 > 25 gives [0, 25, 50, 70]. That added page has no table rows
            // and carries only the signature block as the last page.
            if (lineInPage > ROWS_PER_PAGE) {
                result.add(heightAll);
            }
        }
        return result;
    }
    /**
     * Reads indices 0 to 5 of the filter's array, so a non-null array must have at least six
     * elements. A null element counts as disabled.
     */
    private static boolean[] getFilterOptionsTemps(TemperatureLogFilter temperatureFilter) {
        boolean enabledTemp1 = false;
        boolean enabledTemp2 = false;
        boolean enabledTemp3 = false;
        boolean enabledTemp4 = false;
        boolean enabledTemp5 = false;
        boolean enabledTemp6 = false;
        if ((temperatureFilter != null) &&
            (temperatureFilter.getTemperatureEnabled() != null)) {
            enabledTemp1 =
                    (temperatureFilter.getTemperatureEnabled()[0] != null ?
                            temperatureFilter.getTemperatureEnabled()[0] : false);
            enabledTemp2 =
                    (temperatureFilter.getTemperatureEnabled()[1] != null ?
                            temperatureFilter.getTemperatureEnabled()[1] : false);
            enabledTemp3 =
                    (temperatureFilter.getTemperatureEnabled()[2] != null ?
                            temperatureFilter.getTemperatureEnabled()[2] : false);
            enabledTemp4 =
                    (temperatureFilter.getTemperatureEnabled()[3] != null ?
                            temperatureFilter.getTemperatureEnabled()[3] : false);
            enabledTemp5 =
                    (temperatureFilter.getTemperatureEnabled()[4] != null ?
                            temperatureFilter.getTemperatureEnabled()[4] : false);
            enabledTemp6 =
                    (temperatureFilter.getTemperatureEnabled()[5] != null ?
                            temperatureFilter.getTemperatureEnabled()[5] : false);
        }
        return new boolean[]{
                enabledTemp1, enabledTemp2, enabledTemp3, enabledTemp4, enabledTemp5, enabledTemp6
        };
    }

    /**
     * Same scheme as the temperature mask, for three setpoint channels. A non-null array must have
     * at least three elements.
     */
    private static boolean[] getFilterOptionsSP(TemperatureLogFilter temperatureFilter) {
        boolean enabledSetPoint1 = false;
        boolean enabledSetPoint2 = false;
        boolean enabledSetPoint3 = false;
        if ((temperatureFilter != null) &&
            (temperatureFilter.getSetpointEnabled() != null)) {
            enabledSetPoint1 =
                    (temperatureFilter.getSetpointEnabled()[0] != null ?
                            temperatureFilter.getSetpointEnabled()[0] : false);
            enabledSetPoint2 =
                    (temperatureFilter.getSetpointEnabled()[1] != null ?
                            temperatureFilter.getSetpointEnabled()[1] : false);
            enabledSetPoint3 =
                    (temperatureFilter.getSetpointEnabled()[2] != null ?
                            temperatureFilter.getSetpointEnabled()[2] : false);
        }
        return new boolean[]{
                enabledSetPoint1, enabledSetPoint2, enabledSetPoint3
        };
    }

    /**
     * Same scheme, for three door channels. A non-null array must have at least three elements.
     */
    private static boolean[] getFilterOptionsDoor(TemperatureLogFilter temperatureFilter) {
        boolean enabledDoorOpen1 = false;
        boolean enabledDoorOpen2 = false;
        boolean enabledDoorOpen3 = false;
        if ((temperatureFilter != null) &&
            (temperatureFilter.getDoorOpenStateEnabled() != null)) {
            enabledDoorOpen1 =
                    (temperatureFilter.getDoorOpenStateEnabled()[0] != null ?
                            temperatureFilter.getDoorOpenStateEnabled()[0] : false);
            enabledDoorOpen2 =
                    (temperatureFilter.getDoorOpenStateEnabled()[1] != null ?
                            temperatureFilter.getDoorOpenStateEnabled()[1] : false);
            enabledDoorOpen3 =
                    (temperatureFilter.getDoorOpenStateEnabled()[2] != null ?
                            temperatureFilter.getDoorOpenStateEnabled()[2] : false);
        }
        return new boolean[]{
                enabledDoorOpen1, enabledDoorOpen2, enabledDoorOpen3
        };
    }

    /**
     * Fills one inflated page view. entryIdx is this page's start index from calcPages. Every text
     * view's size is forced to the fixed report sizes, and then the header, signatures and table
     * are populated in that order.
     */
    private static void createPage(Context context, View view,
                                   int curPage, boolean lastPage, int numberOfPages, Integer entryIdx,
                                   TemperatureLog temperatureLog,
                                   boolean[] arrTemperatureFilterEnabled,
                                   boolean[] arrSetpointFilterEnabled,
                                   boolean[] arrDoorOpenStateFilterEnabled,
                                   String assetName, String obuSerialNumber, int vdoNum,
                                   String signReceiver, String nameReceiver,
                                   String signSupplier, String nameSupplier,
                                   int numLogEntries) {

        View                headerView            = view.findViewById(R.id.header);
        TextView            headlineSerialNumber  = view.findViewById(R.id.asset_name);
        headlineSerialNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView            headlineSerialNumberOBU = view.findViewById(R.id.obu_sn);
        headlineSerialNumberOBU.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView            headerTime            = view.findViewById(R.id.time);
        headerTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView            headline              = view.findViewById(R.id.headline);
        headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView            headlineSN            = view.findViewById(R.id.headline_sn);
        headlineSN.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView            noTemperatureDataView = view.findViewById(R.id.no_tempdata);
        TextView    txtNrPage                     = view.findViewById(R.id.nr_page);
        // The current page number and the total are written into separate views with padding
        // spaces. Example: " 2 " and " 3" for the footer of page 2 of 3.
        txtNrPage.setText(" " + String.valueOf(curPage + 1) + " ");
        txtNrPage.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtNrPageTotal                = view.findViewById(R.id.nr_page_total);
        txtNrPageTotal.setText(" " + String.valueOf(numberOfPages));
        txtNrPageTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooter02                   = view.findViewById(R.id.footer_page);
        txtFooter02.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooter03                   = view.findViewById(R.id.footer_page_of);
        txtFooter03.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooter11                   = view.findViewById(R.id.footer_legend_temp);
        txtFooter11.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooter12                   = view.findViewById(R.id.footer_legend_sp);
        txtFooter12.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooter13                   = view.findViewById(R.id.footer_legend_door);
        txtFooter13.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooterTitel                = view.findViewById(R.id.footer_legend_title);
        txtFooterTitel.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooter0Dash                = view.findViewById(R.id.footer_legend_dash0);
        txtFooter0Dash.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooterSeperator0           = view.findViewById(R.id.footer_legend_seperator0);
        txtFooterSeperator0.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooterSeperator1           = view.findViewById(R.id.footer_legend_seperator1);
        txtFooterSeperator1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooter2Dash                = view.findViewById(R.id.footer_notice_dash0);
        txtFooter2Dash.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooter2                    = view.findViewById(R.id.footer_notice);
        txtFooter2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView    txtFooter2Hint                = view.findViewById(R.id.footer_hint);
        txtFooter2Hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        LinearLayout        contentSignNameSignLine         = view.findViewById(R.id.content_names_sigs);
        TextView            txtNameReceivingDriver          = view.findViewById(R.id.name_receiver);
        txtNameReceivingDriver.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView            txtSignReceivingDriver          = view.findViewById(R.id.sig_receiver);
        txtSignReceivingDriver.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        ImageView           imgSignatureOfReceivingDriver   = view.findViewById(R.id.signature_receiver);
        TextView            txtNameCargoSuppl               = view.findViewById(R.id.name_supplier);
        txtNameCargoSuppl.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView            txtSignCargoSuppl               = view.findViewById(R.id.sig_supplier);
        txtSignCargoSuppl.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        ImageView           imgSignatureOfCargoSuppl        = view.findViewById(R.id.signature_supplier);
        TableLayout         table                           = view.findViewById(R.id.table);

        // The header interval shows the year, while table timestamps omit it to keep the column
        // narrow.
        SimpleDateFormat sdfTemperatures = new SimpleDateFormat ("dd.MM.yyyy HH:mm");
        SimpleDateFormat sdfTimestamps   = new SimpleDateFormat ("dd.MM HH:mm");

        headerView.setVisibility(View.VISIBLE);
        headlineSerialNumber.setText("(" + assetName + ")");
        headlineSerialNumberOBU.setText(obuSerialNumber);
        // The header shows "start - end" only when the log and both interval bounds exist;
        // otherwise it shows "---".
        headerTime.setText(((temperatureLog != null) &&
                            (temperatureLog.getIntervalStart() != null) &&
                            (temperatureLog.getIntervalEnd() != null)) ?
                                   sdfTemperatures.format(temperatureLog.getIntervalStart()) + " - " +
                                   sdfTemperatures.format(temperatureLog.getIntervalEnd()) : "---");
        // Signature values are file names resolved against the "pictures/" external directory. An
        // image is shown only if its file exists; otherwise the image slot becomes INVISIBLE and
        // still keeps its space.
        if (lastPage) {
            File extFile = FileAccessHelper.getExternalFile(Application.getInstance(), null, "pictures/");

            if (!StringUtils.isEmpty(signReceiver)) {
                File f = FileAccessHelper.getFile(extFile, signReceiver);
                if (f.exists()) {
                    imgSignatureOfReceivingDriver.setImageURI(Uri.parse(f.getAbsolutePath()));
                    imgSignatureOfReceivingDriver.setVisibility(View.VISIBLE);
                    contentSignNameSignLine.setVisibility(View.VISIBLE);
                    txtSignReceivingDriver.setVisibility(View.VISIBLE);
                } else {
                    imgSignatureOfReceivingDriver.setVisibility(View.INVISIBLE);
                }
            }
            if (!StringUtils.isEmpty(signSupplier)) {
                File f = FileAccessHelper.getFile(extFile, signSupplier);
                if (f.exists()) {
                    imgSignatureOfCargoSuppl.setImageURI(Uri.parse(f.getAbsolutePath()));
                    contentSignNameSignLine.setVisibility(View.VISIBLE);
                    imgSignatureOfCargoSuppl.setVisibility(View.VISIBLE);
                    txtSignCargoSuppl.setVisibility(View.VISIBLE);
                } else {
                    imgSignatureOfCargoSuppl.setVisibility(View.INVISIBLE);
                }
            }
            // A name alone is enough to reveal the signature row and its label, even when no
            // signature image was found.
            if (!StringUtils.isEmpty(nameReceiver)) {
                contentSignNameSignLine.setVisibility(View.VISIBLE);
                txtSignReceivingDriver.setVisibility(View.VISIBLE);
                txtNameReceivingDriver.setText(nameReceiver);
            }
            if (!StringUtils.isEmpty(nameSupplier)) {
                contentSignNameSignLine.setVisibility(View.VISIBLE);
                txtSignCargoSuppl.setVisibility(View.VISIBLE);
                txtNameCargoSuppl.setText(nameSupplier);
            }
        }
        // With no entries, the "no data" message replaces the table and the rest of the page is
        // skipped. This applies to every page, but only one page exists in that case.
        if (numLogEntries == 0) {
            noTemperatureDataView.setVisibility(View.VISIBLE);
            table.setVisibility(View.GONE);
            return;
        }
        noTemperatureDataView.setVisibility(View.GONE);
        table.setVisibility(View.VISIBLE);
        // Stretching spreads the variable number of columns across the full page width.
        table.setStretchAllColumns(true);
        table.bringToFront();
        int curPartNum = (entryIdx != null ? entryIdx.intValue() : 0);
        // On a page that starts at the entry count (the signature-only page from calcPages), this
        // is false, so neither a header row nor data rows are added.
        if ((curPartNum < numLogEntries) && (temperatureLog != null)) {
            TableRow row;
            setTableFirstRow(arrTemperatureFilterEnabled,
                    arrSetpointFilterEnabled,
                    arrDoorOpenStateFilterEnabled,
                    context, table);
            // At most ROWS_PER_PAGE rows are drawn, starting at this page's start index and never
            // past the last entry.
            for (int curLine = curPartNum;
                 (curLine < (curPartNum + ROWS_PER_PAGE)) && (curLine < numLogEntries);
                 ++curLine) {
                // Null entries are skipped without a row, so a page can show fewer than 25 rows.
                if (temperatureLog.getLogEntries(vdoNum).get(curLine) != null) {
                    row = new TableRow(context);
                    TextView txtTimestamp = buildTextView(context);
                    txtTimestamp.setText(temperatureLog.getLogEntries(vdoNum).get(curLine).getTimestamp() != null ?
                            sdfTimestamps.format(temperatureLog.getLogEntries(vdoNum).get(curLine).getTimestamp()) : "---");
                    // Shading uses the absolute entry index, not the row on the page. Since each
                    // full page holds an odd number of rows, the stripe pattern continues across
                    // page boundaries.
                    setTableCellProperties(context, txtTimestamp, curLine);
                    row.addView(txtTimestamp);
                    // Data columns must appear in the same order as the header row built by
                    // setTableFirstRow: timestamp, temperatures, setpoints, doors, cooling,
                    // position.
                    if (arrTemperatureFilterEnabled[0] ||
                        arrTemperatureFilterEnabled[1] ||
                        arrTemperatureFilterEnabled[2] ||
                        arrTemperatureFilterEnabled[3] ||
                        arrTemperatureFilterEnabled[4] ||
                        arrTemperatureFilterEnabled[5]) {
                        // The n-th enabled channel reads the n-th value of the entry's array, not
                        // the value at the channel's own number. Example: with only T2 and T5
                        // enabled, their columns show temperatures[0] and temperatures[1]. A value
                        // missing from the array prints as "--".
                        int posInFilteredArr = 0;
                        for (int i = 0; i < arrTemperatureFilterEnabled.length; ++i) {
                            if (!arrTemperatureFilterEnabled[i]) continue;
                            TextView txtTemperature = buildTextView(context);
                            txtTemperature.setText(formatTemperatureValue(temperatureLog.getLogEntries(vdoNum).get(curLine).getTemperatures() != null
                                    && temperatureLog.getLogEntries(vdoNum).get(curLine).getTemperatures().length > posInFilteredArr ?
                                    temperatureLog.getLogEntries(vdoNum).get(curLine).getTemperatures()[posInFilteredArr] : null));
                            setTableCellProperties(context, txtTemperature, curLine);
                            row.addView(txtTemperature);
                            ++posInFilteredArr;
                        }
                    }
                    if (arrSetpointFilterEnabled[0] ||
                        arrSetpointFilterEnabled[1] ||
                        arrSetpointFilterEnabled[2]) {
                        int posInFilteredArr = 0;
                        for (int i = 0; i < arrSetpointFilterEnabled.length; ++i) {
                            if (!arrSetpointFilterEnabled[i]) continue;
                            TextView txtTemperature = buildTextView(context);
                            // Setpoints follow the same mapping from enabled position to array
                            // slot as the temperature values.
                            txtTemperature.setText(formatTemperatureValue(temperatureLog.getLogEntries(vdoNum).get(curLine).getSetpoints() != null ?
                                    temperatureLog.getLogEntries(vdoNum).get(curLine).getSetpoints()[posInFilteredArr] : null));
                            setTableCellProperties(context, txtTemperature, curLine);
                            row.addView(txtTemperature);
                            ++posInFilteredArr;
                        }
                    }
                    if (arrDoorOpenStateFilterEnabled[0] ||
                        arrDoorOpenStateFilterEnabled[1] ||
                        arrDoorOpenStateFilterEnabled[2]) {
                        int posInFilteredArr = 0;
                        for (int i = 0; i < arrDoorOpenStateFilterEnabled.length; ++i) {
                            if (!arrDoorOpenStateFilterEnabled[i]) continue;
                            TextView txtDoorOpen = buildTextView(context);
                            // Door values follow the same mapping. A null state prints "---".
                            txtDoorOpen.setText(getDoorOpenTextFromBoolean(context,
                                    temperatureLog.getLogEntries(vdoNum).get(curLine).getDoorOpenStates() != null ?
                                            temperatureLog.getLogEntries(vdoNum).get(curLine).getDoorOpenStates()[posInFilteredArr] : null));
                            setTableCellProperties(context, txtDoorOpen, curLine);
                            row.addView(txtDoorOpen);
                            ++posInFilteredArr;
                        }
                    }
                    TextView txtCoolingState = buildTextView(context);
                    // One cooling-unit column is always present, whatever the filters are.
                    txtCoolingState.setText(getCoolingTextFromBoolean(context, temperatureLog.getLogEntries(vdoNum).get(curLine).getCoolunitActive()));
                    setTableCellProperties(context, txtCoolingState, curLine);
                    row.addView(txtCoolingState);
                    TextView txtPosition = buildTextView(context);
                    // A missing position description prints "---".
                    txtPosition.setText(temperatureLog.getLogEntries(vdoNum).get(curLine).getPositionDescription() != null ?
                            temperatureLog.getLogEntries(vdoNum).get(curLine).getPositionDescription() : "---");
                    setTableCellProperties(context, txtPosition, curLine);
                    row.addView(txtPosition);
                    table.addView(row);
                }
            }
        }
    }

    /**
     * A null value prints "--", while the other empty cells in this report use "---".
     */
    private static String formatTemperatureValue(Double temperatureValue) {
        return (temperatureValue != null ? decfTemperatures.format(temperatureValue) : "--");
    }

    /**
     * Maps true and false to the short open and closed strings. Any other value, including null,
     * gives "---".
     */
    private static String getDoorOpenTextFromBoolean(Context context, Boolean doorOpenBool) {
        return (doorOpenBool == Boolean.TRUE ? context.getResources().getString(R.string.door_state_short_open) :
                (doorOpenBool == Boolean.FALSE ? context.getResources().getString(R.string.door_state_short_closed) :
                        "---"));
    }

    /**
     * Maps true and false to the active and inactive strings. Any other value, including null,
     * gives "---".
     */
    private static String getCoolingTextFromBoolean(Context context, Boolean coolingBool) {
        return (coolingBool == Boolean.TRUE ? context.getResources().getString(R.string.temp_log_cooling_active) :
                (coolingBool == Boolean.FALSE ? context.getResources().getString(R.string.temp_log_cooling_inactive) :
                        "---"));
    }

    /**
     * Header cells get a grey background and dark text, unlike the alternating data cells.
     */
    private static void setTableCellPropertiesFirstRow(TextView textView, Context context) {
        textView.setBackgroundColor(context.getResources().getColor(R.color.backgrnd_2nd_level_grey));
        textView.setTextColor(context.getResources().getColor(R.color.text_dark_1));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
    }

    /**
     * Builds the bold header row. Channel columns are labelled by their channel number, so with T2
     * and T5 enabled the headers read "T2" and "T5". The column order matches the data rows in
     * createPage.
     */
    private static void setTableFirstRow(boolean[] arrTemperatureFilterEnabled,
                                         boolean[] arrSetpointFilterEnabled,
                                         boolean[] arrDoorOpenStateFilterEnabled,
                                         Context context,
                                         TableLayout table) {
        TableRow row = buildNewRow(context);

        TextView txtTimestamp = buildTextView(context);
        txtTimestamp.setText(context.getResources().getString(R.string.alarm_list_time_label));
        Typeface boldFont = Typeface.defaultFromStyle(Typeface.BOLD);
        txtTimestamp.setTypeface(boldFont);
        setTableCellPropertiesFirstRow(txtTimestamp, context);
        row.addView(txtTimestamp);

        for (int i = 0; i < arrTemperatureFilterEnabled.length; ++i) {
            if (!arrTemperatureFilterEnabled[i]) continue;
            TextView txtTemperature = buildTextView(context);
            txtTemperature.setText("T" + (i+1));
            txtTemperature.setTypeface(boldFont);
            setTableCellPropertiesFirstRow(txtTemperature, context);
            row.addView(txtTemperature);
        }

        for (int i = 0; i < arrSetpointFilterEnabled.length; ++i) {
            if (!arrSetpointFilterEnabled[i]) continue;
            TextView txtTemperature = buildTextView(context);
            txtTemperature.setText("SP" + (i + 1));
            txtTemperature.setTypeface(boldFont);
            setTableCellPropertiesFirstRow(txtTemperature, context);
            row.addView(txtTemperature);
        }

        for (int i = 0; i < arrDoorOpenStateFilterEnabled.length; ++i) {
            if (!arrDoorOpenStateFilterEnabled[i]) continue;
            TextView textView = buildTextView(context);
            textView.setText("D" + (i + 1));
            textView.setTypeface(boldFont);
            setTableCellPropertiesFirstRow(textView, context);
            row.addView(textView);
        }

        // The last two header cells are the labels for the fixed cooling and position columns.
        TextView txtCoolunitStateAcdcTz = buildTextView(context);
        txtCoolunitStateAcdcTz.setText(context.getResources().getString(R.string.drvtask_cg_acdc_tz_2));
        txtCoolunitStateAcdcTz.setTypeface(boldFont);
        setTableCellPropertiesFirstRow(txtCoolunitStateAcdcTz, context);
        row.addView(txtCoolunitStateAcdcTz);

        TextView txtCoolunitStateLcDr = buildTextView(context);
        txtCoolunitStateLcDr.setText(context.getResources().getString(R.string.drvtask_lc_dr_witness_address));
        txtCoolunitStateLcDr.setTypeface(boldFont);
        setTableCellPropertiesFirstRow(txtCoolunitStateLcDr, context);
        row.addView(txtCoolunitStateLcDr);
        if (table != null) {
            table.addView(row);
        }
    }

    /**
     * Every cell starts at the report text size; callers then set text, colors and shading.
     */
    private static TextView buildTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        return textView;
    }

    private static TableRow buildNewRow(Context context) {
        TableRow row = new TableRow(context);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Even entry indices get a white background and odd ones a light grey one, which produces
     * striped rows.
     */
    private static void setTableCellProperties(Context context, TextView textView, int posInArrList) {
        textView.setBackgroundColor(posInArrList % 2 == 0 ?
                context.getResources().getColor(R.color.backgrnd_white) :
                context.getResources().getColor(R.color.backgrnd_2nd_level_grey_light));
        textView.setTextColor(context.getResources().getColor(R.color.pdf_text_black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
    }

    /**
     * MEDIA_MOUNTED is the state in which external storage is readable and writable.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Opens the saved report through a content URI rather than a file path. The authority is the
     * package name plus ".fileProvider", and a FileProvider with that authority must be declared
     * for getUriForFile to succeed.
     */
    public static void showPDFContent(final Context context, final String fileToHandle) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        File filePath = new File(Environment.getExternalStorageDirectory(), "Documents/Temperaturberichte/" + fileToHandle);
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", filePath);
        target.setDataAndType(uri, "application/pdf");
        // The read grant lets the viewer app open the content URI. NO_HISTORY keeps the viewer out
        // of the back stack.
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                List<ResolveInfo> activities = packageManager.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
                // If no app can show a PDF, a hint to install a viewer is shown instead of the
                // chooser.
                if (activities.size() > 0) {
                    context.startActivity(Intent.createChooser(target, "Open File"));
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.hint_install_pdf_viewer), Toast.LENGTH_LONG).show();
                }
            } catch (ActivityNotFoundException e) {
            }
        }
    }
}
