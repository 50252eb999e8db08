/*
 * Renders a list of temperature-log entries into a multi-page PDF report, saves it under the
 * public Documents folder and opens it in a viewer. createPDFReport first asks calcPages for the
 * entry index at which each page starts. For each page, setPDFContent inflates a fresh copy of one
 * layout, initPages fills the header, footer and signature blocks, and setTableContent appends the
 * table rows. The config ID last seen on one page is returned and passed into the next page, so a
 * config change is still noticed across a page break. The written file name is kept in a static
 * field, and showPDFContent relies on it having been set by createPDFReport.
 */
package eu.ralvara.app.helper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.solmetor.app.android.core.helper.IntentHelper;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * All members are static, so no instance is created; the only state kept between calls is the last
 * file name.
 */
public class TempLogBlePDFReportHelper {

    /**
     * Text sizes are applied with COMPLEX_UNIT_PX, so they are raw pixels of the view drawn onto
     * the PDF canvas, not scaled sp values.
     */
    private static final int TEXTSIZE_OF_VIEWS = 9;
    private static final int TEXTSIZE_FOOTER = 6;

    /**
     * Horizontal padding of rows and cells in dp, converted to pixels with the display density
     * each time a row or cell is built.
     */
    private static final int     TABLE_COL_PADDING_DIP       = 4;

    /**
     * Line budgets used by calcPages. The first page has fewer lines because its header also takes
     * one line per enabled sensor, and that count is subtracted from this number.
     */
    private static final int MAX_LINES_1ST_PAGE = 37;
    private static final int MAX_LINES_OTHER_PAGES = 50;
    private static final int LINES_USED_FOR_SIGNATURE = 8;  // names and signatures

    /**
     * Shared formatters use the device default locale and time zone, so every date in the report
     * follows the phone's current zone.
     */
    static final SimpleDateFormat sdfDateAndTime        = new SimpleDateFormat("dd.MM.yy HH:mm");
    static final SimpleDateFormat sdfDateShort          = new SimpleDateFormat("dd.MM");
    static final SimpleDateFormat sdfTimeShort          = new SimpleDateFormat("HH:mm");
    /**
     * Makes the file name unique per second and contains no separators that are illegal in file
     * names.
     */
    static final SimpleDateFormat sdfDateAndTimeFileName = new SimpleDateFormat("yyyyMMdd-HHmmss");

    /**
     * Name of the last PDF written by createPDFReport; showPDFContent reads it to locate the file.
     */
    private static         String mPdfFileName;
    private static final DecimalFormat decf;

    static {
        // Positive numbers get an explicit plus sign and negatives a minus, with exactly one
        // decimal. HALF_UP makes 0.25 print as "+0.3", where the default HALF_EVEN would give
        // "+0.2".
        decf = new DecimalFormat("+0.0;-0.0");
        decf.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Builds and saves the report and returns the cleaned file name, or null when writing the file
     * throws an IOException. tempSensorsEnabled decides which sensor columns appear, and the four
     * name and signature strings are printed only on the last page. Only the file name is
     * returned, not the path; the file goes to the idem_temperature folder under the public
     * Documents directory.
     */
    public static String createPDFReport(Context context,
                                         ArrayList<TempLogEntry> tempEntries,
                                         boolean[] tempSensorsEnabled,
                                         ArrayList<TempLogConfig> configs,
                                         FleetDev dev,
                                         String serialNumber,
                                         String names_receiver,
                                         String signature_receiver,
                                         String names_supplier,
                                         String signature_supplier) {

        // The document holds native resources and must be closed on every path; each storage
        // branch below closes it after writing or after giving up.
        PdfDocument document = new PdfDocument();
        int pageNr;

        // Each element is the entry index where a page begins. The list always starts with 0, so
        // even an empty entry list yields one page.
        ArrayList<Integer> pageList = calcPages(tempEntries, tempSensorsEnabled, names_receiver, signature_receiver, names_supplier, signature_supplier);
        int nrOfPages = pageList.size();
        // Starts as null so the first TEMPREC entry never counts as a config change.
        Integer initialConfigId = null;
        boolean lastPage;

        for(pageNr = 0; pageNr < pageList.size(); pageNr ++) {
            lastPage = (pageNr == pageList.size() - 1); // test if we print the last page
            // startIdx of page = pageList.get(pageNr)
            // endIdx of page of filled page = pageList.get(pageNr + 1) - 1
            // endIdx of page of not filled page = -1

            if(lastPage) {
                // The last page gets endIdx -1, which setTableContent treats as "up to the last
                // entry", and it is the only page that receives names and signatures. Its start
                // may equal tempEntries.size() when calcPages pushed the signatures onto a page of
                // their own; then no table rows are drawn.
                initialConfigId = setPDFContent(context, document, tempEntries, tempSensorsEnabled, configs, dev, serialNumber,
                                            pageNr, pageList.get(pageNr), -1,
                                            true, initialConfigId, names_receiver, signature_receiver, names_supplier, signature_supplier, nrOfPages);
            } else {
                // A middle page ends just before the next page's start. For a pageList of [0, 34,
                // 84], page 0 covers entries 0..33 and page 1 covers 34..83.
                initialConfigId = setPDFContent(context, document, tempEntries, tempSensorsEnabled, configs, dev, serialNumber,
                                            pageNr, pageList.get(pageNr), pageList.get(pageNr + 1) - 1,
                                            false, initialConfigId, null, null, null, null, nrOfPages);
            }
        }

        // The serial falls back from the given value to the device's serial, then to "--". The
        // placeholder is left out of the file name.
        String sn = getSerialNumber(dev, serialNumber);
        // in file name name should not contain illegal characters
        if(sn == null || sn.equals("--")) {
            // The name is the localized report title plus the current time as yyyyMMdd-HHmmss,
            // optionally followed by the serial, all passed through
            // StringUtils.cleanFilenameFromString.
            mPdfFileName = StringUtils.cleanFilenameFromString(context.getResources().getString(R.string.connect_temperature_report) + "-" + sdfDateAndTimeFileName.format(new Date()) + ".pdf");
        } else {
            mPdfFileName = StringUtils.cleanFilenameFromString(context.getResources().getString(R.string.connect_temperature_report) + "-" + sdfDateAndTimeFileName.format(new Date()) + "-" + sn + ".pdf");
        }

        // Only a mounted volume counts as writable; in any other state the document is discarded
        // without writing.
        if(isExternalStorageWritable()) {

            // From API level R onward the legacy WRITE_EXTERNAL_STORAGE check is skipped. On older
            // versions the runtime permission must already be granted, because this method does
            // not request it.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {

                Log.e("CreatePDF", "Permission for writing external storage set");

                try {
                    // The output folder is idem_temperature inside the public Documents directory.
                    // showPDFContent rebuilds the same path, so both folder names must stay in
                    // step.
                    File externalPath = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
                    File outDir = FileAccessHelper.getFile(externalPath, "idem_temperature");

                    // mkdirs also creates any missing parent folders.
                    if (!outDir.exists()) {
                        outDir.mkdirs();
                    }

                    File theFile = FileAccessHelper.getFile(outDir, mPdfFileName);
                    // try-with-resources closes the stream before the finally block closes the
                    // document.
                    try (FileOutputStream fos = FileAccessHelper.getFileOutputStream(theFile)) {
                        document.writeTo(fos);
                    }

                } catch (IOException e) {
                   Log.e("CreatePDF", "Error generating file", e);
                   return null;
                } finally {
                    // Runs both on success and on IOException, so the document is released even
                    // when the method returns null.
                    document.close();
                }
            } else {
                Log.e("CreatePDF", "No permission for writing external storage set");
                // Tells the user why nothing was written; the caller's context must be able to
                // show a Toast.
                Toast.makeText(context, R.string.no_permission_external_storage, Toast.LENGTH_LONG).show();
                document.close();
            }

        } else {
            Log.e("CreatePDF", "No external storage available to read and write");
            document.close();
        }

        return mPdfFileName;
    }

    /**
     * Simulates the table layout to split entries into pages and returns the start index of each
     * page. Each entry costs one line, or two when its dd.MM differs from the previous entry's. A
     * TEMPREC entry whose config ID differs from the previous TEMPREC entry adds 3 plus one line
     * per enabled sensor for the inserted config rows. This counting must match what
     * setTableContent draws, or rows spill past the fixed page size.
     */
    public static ArrayList<Integer> calcPages(ArrayList<TempLogEntry> tempEntries,
                                               boolean[] tempSensorsEnabled,
                                               String names_receiver,
                                               String signature_receiver,
                                               String names_supplier,
                                               String signature_supplier) {
        ArrayList<Integer> pageList = new ArrayList();
        int nrOfSensorsEnabled = 0;
        int linesLeft;
        int linesNeeded;
        boolean addedNewDate;
        int rowNr;
        String lastDate;
        Integer lastConfigId = null;
        Date date;

        // Page 0 always starts at entry 0.
        pageList.add(0);    // startIdx of one page

        for(boolean b : tempSensorsEnabled) {
            if(b) {
                nrOfSensorsEnabled++;
            }
        }
        // Worked example with two enabled sensors: 37 - 2 = 35 lines available on page 1.
        linesLeft = MAX_LINES_1ST_PAGE - nrOfSensorsEnabled;  // first page has headerlines
        lastDate = "";
        addedNewDate = false;

        rowNr = 0;
        for(TempLogEntry entry : tempEntries) {
            // two lines if there is a new date, one line if there is none
            date = new Date(entry.getTimestamp()*1000L);
            // Timestamps are seconds, multiplied by 1000 for Date; only day and month are compared
            // with the previous entry.
            String currentDate = sdfDateShort.format(date);
            if(!(currentDate.equals(lastDate))) {
                linesNeeded = 2;
                addedNewDate = true;
            } else {
                addedNewDate = false;
                linesNeeded = 1;
                currentDate = lastDate;
            }
            lastDate = currentDate;

            // Events never add lines beyond their own row.
            if(entry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC) {

                // no print of configID if new one is the same as the old one
                if(lastConfigId != null
                        && lastConfigId.intValue() != entry.getConfigId() ) {
                    // configId changed, we add extra lines: config ID + vehicle + new value row + one per sensor
                    linesNeeded+= 3 + nrOfSensorsEnabled;
                }

                // Remembered for every TEMPREC entry, whether or not the ID changed.
                lastConfigId = entry.getConfigId();

            } else if(entry.getEntryType() == TempLogEntry.TempLogEntryType.EVENT) {
                // nothing to add
            }

            // Continuing the example of 35 lines with every entry on the same day: entry 0 costs 2
            // (33 left), entries 1..33 cost 1 each (0 left), and entry 34 drives linesLeft to -1,
            // so page 2 starts at index 34.
            linesLeft = linesLeft - linesNeeded;
            if(linesLeft < 0) {
                // handle overflow to new page
                pageList.add(rowNr);

                // The overflowing entry moves whole to the new page, which starts with 50 lines
                // minus its cost; in the example that is 50 - 1 = 49.
                linesLeft = MAX_LINES_OTHER_PAGES - linesNeeded;
                // setTableContent starts every page with a fresh date row, so an entry that had no
                // date line of its own still needs one there; the example ends with 48 lines left.
                if(!addedNewDate) {
                    // we have to add one line for the lastDate again
                    linesLeft--;
                }
            }
            // rowNr is the index of the entry just counted, so pageList receives the index of the
            // first entry on the new page.
            rowNr++;
        }

        // Space for the signature block is reserved only when at least one of the four strings is
        // non-empty, matching the visibility rules in addNamesAndSignatures.
        if(!StringUtils.isEmpty(names_receiver)
                || !StringUtils.isEmpty(signature_receiver)
                || !StringUtils.isEmpty(names_supplier)
                || !StringUtils.isEmpty(signature_supplier)) {
            // we had entered names and signatures, now it is time to print them
            if(linesLeft - LINES_USED_FOR_SIGNATURE < 0) {
                // overflow... names and sigs so they fit on new page
                pageList.add(rowNr);
            }
        }

        // The returned list has at least one element. A trailing element equal to
        // tempEntries.size() marks a page that holds only names and signatures.
        return pageList;
    }

    /**
     * Renders one page: inflates a fresh layout, fills it through initPages, sizes it to the page
     * canvas and draws it. Using a new view per page means that visibility changes and table rows
     * from the previous page never carry over. Returns the last config ID seen, so the caller can
     * pass it to the next page.
     */
    private static Integer setPDFContent(Context context,
                                         PdfDocument document,
                                         ArrayList<TempLogEntry> tempLogEntries,
                                         boolean[] tempSensorsEnabled,
                                         ArrayList<TempLogConfig> configs,
                                         FleetDev dev,
                                         String serialNumber,
                                         int pageNr,
                                         int startIdx,
                                         int endIdx,
                                         boolean isLastPage,
                                         Integer oldConfigID,
                                         String names_receiver,
                                         String signature_receiver,
                                         String names_supplier,
                                         String signature_supplier,
                                         int nrOfPages) {

        Integer configID;

        // create a page description
        PdfDocument.PageInfo pageInfo = new
                PdfDocument.PageInfo.Builder(595, 842, 1).create();

        // start a page
        PdfDocument.Page page = document.startPage(pageInfo);

        // Page dimensions are in PostScript points (1/72 inch), the unit PdfDocument uses. The
        // same numbers become EXACTLY measure specs, so the layout fills the whole page.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getHeight(), View.MeasureSpec.EXACTLY);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        // A zero layout id leaves view null; the page is then finished blank and initPages returns
        // the incoming config ID unchanged.
        int resourceLayout = getResourceLayout();
        if(resourceLayout != 0)
        view = inflater.inflate(resourceLayout, null);

        // set content
        configID = initPages(context, view,
                tempLogEntries,
                tempSensorsEnabled,
                configs,
                dev,
                serialNumber,
                pageNr,
                nrOfPages,
                startIdx,
                endIdx,
                isLastPage,
                oldConfigID,
                names_receiver,
                signature_receiver,
                names_supplier,
                signature_supplier);

        if(view != null) {
            // The view is never attached to a window, so measure, layout and draw must be called
            // by hand, in this order, before it can render onto the canvas.
            view.measure(widthMeasureSpec, heightMeasureSpec);
            view.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());
            view.draw(page.getCanvas());
        }
        // finish page to add
        document.finishPage(page);

        return configID;

    }

    /**
     * The single place that names the page layout; setPDFContent checks the returned id for zero.
     */
    private static int getResourceLayout() {
        return R.layout.templog_ble_report_pdf;
    }


    /**
     * Fills one inflated page view. The header block is shown only on page 0, and every page gets
     * the "page n of total" footer. The table is filled only when startIdx points into the entry
     * list. The last page also shows names, signatures and the creation time, while other pages
     * hide that block. Returns the config ID after this page's entries, or oldConfigID unchanged
     * when nothing was drawn.
     */
    private static Integer initPages(Context context,
                                     View view,
                                     ArrayList<TempLogEntry> tempLogEntries,
                                     boolean[] tempSensorsEnabled,
                                     ArrayList<TempLogConfig> configs,
                                     FleetDev dev,
                                     String serialNumber,
                                     int pageNr,
                                     int nrOfPages,
                                     int startIdx,
                                     int endIdx,
                                     boolean isLastPage,
                                     Integer oldConfigID,
                                     String names_receiver,
                                     String signature_receiver,
                                     String names_supplier,
                                     String signature_supplier) {

        // With no view there is nothing to fill, and the config ID is passed on so that later
        // pages still compare against the right value.
        if(context == null || view == null) {
            return oldConfigID;
        }

        View header = view.findViewById(R.id.header_temp_log_pdf);

        if (pageNr == 0) {
            header.setVisibility(View.VISIBLE);

            TextView t = view.findViewById(R.id.header_title);
            // The title uses 14 pixels; the other header texts use TEXTSIZE_OF_VIEWS.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f);
            TextView tHeader = view.findViewById(R.id.header_serial_number);
            tHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            TextView sn = view.findViewById(R.id.serial_number_data);
            sn.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            tHeader = view.findViewById(R.id.header_config_id);
            tHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            TextView configId = view.findViewById(R.id.config_id);
            configId.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            tHeader = view.findViewById(R.id.header_vehicle);
            tHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            TextView vehicle = view.findViewById(R.id.vehicle);
            vehicle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            tHeader = view.findViewById(R.id.header_date);
            tHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            TextView date = view.findViewById(R.id.date);
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            tHeader = view.findViewById(R.id.header_temp_sensors);
            tHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            TextView temp = view.findViewById(R.id.temp_sensors);
            temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);


            // Header values are the serial with its fallbacks, the ID of the first config in the
            // list, the first-to-last entry time span, and the sensor IDs of the first config (a
            // null config ID selects index 0).
            sn.setText(getSerialNumber(dev, serialNumber));
            configId.setText(getInitialConfigIDText(configs));
            date.setText(getLogDuration(tempLogEntries));
            temp.setText(getSensorIDs(null, tempSensorsEnabled, configs));
            // dev is dereferenced here, so a non-null device is required whenever page 0 is drawn.
            vehicle.setText(dev.getLicplate());

        } else {
            header.setVisibility(View.GONE);
        }

        // footer
        TextView nrPageView = view.findViewById(R.id.nr_page);
        nrPageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView nrPageTotalView = view.findViewById(R.id.nr_page_total);
        nrPageTotalView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView t = view.findViewById(R.id.footer_page);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        t = view.findViewById(R.id.footer_page_of);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        t = view.findViewById(R.id.footer_legend);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        t = view.findViewById(R.id.footer_notice);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        t = view.findViewById(R.id.footer_hint);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

        // Page numbers are 1-based for display; the spaces separate them from the surrounding
        // footer labels.
        nrPageView.setText(" " + (pageNr+1) + " ");
        nrPageTotalView.setText(" " + nrOfPages);

        TableLayout tableLayout = null;
        tableLayout = view.findViewById(R.id.temp_entries);

        // Also true for a signature-only page whose start equals the list size; such a page gets
        // neither a table header nor rows.
        if(startIdx < 0 || startIdx >= tempLogEntries.size()) {
            // do not add more rows

        } else {
            // The header row goes in first, so its columns (time, one per enabled sensor, event)
            // line up with the rows setTableContent adds.
            setTableFirstRow(tempSensorsEnabled, context, tableLayout);

            oldConfigID = setTableContent(tempSensorsEnabled, tempLogEntries, startIdx, endIdx,  configs, oldConfigID,  context, tableLayout, dev);
        }

        if(isLastPage) {

            // addNamesAndSignatures decides which parts of the signature block are visible; the
            // size settings below apply to its labels either way.
            addNamesAndSignatures(view, names_receiver, signature_receiver, names_supplier, signature_supplier);

            // timestamp of creation
            view.findViewById(R.id.timestamp_creation_wrapper).setVisibility(View.VISIBLE);
            TextView hint_timestamp_of_creation = view.findViewById(R.id.hint_timestamp_of_creation);
            hint_timestamp_of_creation.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

            TextView mTimestampOfCreation = view.findViewById(R.id.timestamp_of_creation);
            mTimestampOfCreation.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            // The creation time uses the device default time zone, and the zone label set next
            // names that zone.
            mTimestampOfCreation.setText(" " + getDateAndTime());
            TextView mTimestampCEST = view.findViewById(R.id.timestamp_cest);
            mTimestampCEST.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            // Shows the short name of the device default zone. The daylight name is chosen
            // only when the current date falls in daylight time.
            TimeZone tz = TimeZone.getDefault();
            mTimestampCEST.setText(TimeZone.getTimeZone(tz.getID()).getDisplayName(
                    tz.inDaylightTime(new Date()), TimeZone.SHORT));

            // Labels inside the signature block get the same text size even when the block or one
            // side of it is hidden.
            TextView title = view.findViewById(R.id.sig_receiver);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            title = view.findViewById(R.id.name_receiver);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            title = view.findViewById(R.id.sig_supplier);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            title = view.findViewById(R.id.name_supplier);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

        } else {
            // hide names and signatures
            view.findViewById(R.id.content_names_sigs).setVisibility(View.GONE);
        }

        return  oldConfigID;
    }
    /**
     * Precedence is a non-empty serialNumber argument first, then the device's own serial, else
     * the "--" placeholder; dev may be null. Example: ("", a device with serial "A1") gives "A1",
     * and (null, null) gives "--".
     */
    public static String getSerialNumber(FleetDev dev, String serialNumber) {

        if(StringUtils.isEmpty(serialNumber)) {
            if(dev != null && !StringUtils.isEmpty(dev.getSerialno())) {
                serialNumber = dev.getSerialno();
            } else {
                serialNumber = "--";
            }
        }

        return serialNumber;
    }

    /**
     * Current time as dd.MM.yy HH:mm in the default zone; used for the creation stamp on the last
     * page.
     */
    public static String getDateAndTime() {
        Date today = new Date();
        return sdfDateAndTime.format(today);
    }

    /**
     * Signature arguments are image file names resolved inside the "pictures/" directory returned
     * by FileAccessHelper.getExternalFile for the application, while the names are plain text. A
     * side is shown when either its name or its signature string is non-empty, and the whole block
     * is shown only when at least one side is.
     */
    private static void addNamesAndSignatures(View rootView, String receiverNames, String signature_receiver,
                                   String supplierNames, String signature_supplier) {

        boolean showReceiver = false;
        boolean showSupplier = false;

        File signaturePath = FileAccessHelper.getExternalFile(Application.getInstance(), null, "pictures/");

        View namesSigRoot = rootView.findViewById(R.id.content_names_sigs);
        View receiverRoot =  rootView.findViewById(R.id.content_receiver);
        View supplierRoot =  rootView.findViewById(R.id.content_supplier);
        ImageView supplierImageView = (ImageView) rootView.findViewById(R.id.signature_view_supplier);
        ImageView receiverImageView = (ImageView) rootView.findViewById(R.id.signature_view_receiver);

        TextView receiverNamesTextView = (TextView) rootView.findViewById(R.id.name_receiver);
        TextView supplierNamesTextView = (TextView) rootView.findViewById(R.id.name_supplier);

        // Everything starts hidden and is revealed below. INVISIBLE keeps a side's space in the
        // layout so the other side stays in place, while GONE removes the whole block.
        namesSigRoot.setVisibility(View.GONE);
        receiverRoot.setVisibility(View.INVISIBLE);
        supplierRoot.setVisibility(View.INVISIBLE);

        if(!StringUtils.isEmpty(receiverNames)) {
            receiverNamesTextView.setText(receiverNames);
            showReceiver = true;
        } else {
            receiverNamesTextView.setText("");
        }

        if(!StringUtils.isEmpty(signature_receiver)) {
            showReceiver = true;
            File signatureImage = FileAccessHelper.getFile(signaturePath, signature_receiver);

            // A signature name whose file is missing still makes the side visible, but with an
            // empty image area.
            if(signatureImage.exists()) {    // Image file for the signature exists, show it
                receiverImageView.setImageURI(Uri.parse(signatureImage.getAbsolutePath()));
                receiverImageView.setVisibility(View.VISIBLE);
            }
            else { // Image file for the signature is missing
                receiverImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            receiverImageView.setVisibility(View.INVISIBLE);
        }

        if(!StringUtils.isEmpty(supplierNames)) {
            supplierNamesTextView.setText(supplierNames);
            showSupplier = true;
        } else {
            supplierNamesTextView.setText("");
        }
        if(!StringUtils.isEmpty(signature_supplier)) {
            showSupplier = true;
            File signatureImage = FileAccessHelper.getFile(signaturePath, signature_supplier);

            if(signatureImage.exists()) {    // Image file for the signature exists, show it
                supplierImageView.setImageURI(Uri.parse(signatureImage.getAbsolutePath()));
                supplierImageView.setVisibility(View.VISIBLE);
            }
            else { // Image file for the signature is missing
                supplierImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            supplierImageView.setVisibility(View.INVISIBLE);
        }
        if(showReceiver || showSupplier) {
            namesSigRoot.setVisibility(View.VISIBLE);
            if(showReceiver) {
                receiverRoot.setVisibility(View.VISIBLE);
            }
            if(showSupplier) {
                supplierRoot.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the ID of the first config in the list as text, or "---" for a null or empty list.
     */
    public static String getInitialConfigIDText(ArrayList<TempLogConfig> configs) {
        int initialConfigIdx = 0;
        String initialConfigText = "---";

        if(configs != null && configs.size() > 0) {
            initialConfigText = String.valueOf(configs.get(initialConfigIdx).getId());
        }
        return initialConfigText;
    }

    /**
     * Builds one line "T<n>: <id>" for each enabled sensor that has a non-null ID in the selected
     * config, numbering sensors from 1 by array position and ending each line with CR LF. Example:
     * enabledSensors {true, false, true} with IDs a, b, c gives "T1: a\r\nT3: c\r\n". An unknown
     * config ID makes getConfigIdxFromId return configs.size(), which fails the size check and
     * yields an empty string.
     */
    public static String getSensorIDs(Integer configIdFromCloud,
                                      boolean[] enabledSensors,
                                      ArrayList<TempLogConfig> configs) {
        String tempSensorIDs = "";

        int configIdx = getConfigIdxFromId(configIdFromCloud, configs);
        if(configs != null && configs.size() > configIdx) {
            for(int i= 0; i < enabledSensors.length; i++) {
                if(enabledSensors[i]) {
                    String sensor = configs.get(configIdx).getSensorId(i);
                    if(sensor != null) {
                        tempSensorIDs += "T" + (i+1) + ": " +sensor + "\r\n";
                    }
                }
            }
        }

        return tempSensorIDs;
    }

    /**
     * Returns the position of the first config whose ID matches. It returns 0 when the ID is null
     * or the list is null or empty, and configs.size() when nothing matches; null elements are
     * counted but never match. Example: IDs [5, 7] searched for 7 give 1, searched for 9 give 2.
     * Callers check the result against the list size before using it.
     */
    public static Integer getConfigIdxFromId(Integer configIdFromCloud, ArrayList<TempLogConfig> configs) {

        int configIdx = 0;

        if(configs != null && configs.size() > 0 && configIdFromCloud != null) {

            for(TempLogConfig config : configs) {

                if(config != null && config.getId() == configIdFromCloud.intValue()) {
                    break;
                }
                configIdx++;
            }
        }
        return configIdx;
    }



    /**
     * Start and end come from the first and last list elements, not from the minimum and maximum,
     * so the span reflects time order only if the list is sorted. Timestamps are seconds converted
     * to milliseconds, and null or empty input gives an empty string.
     */
    public static String getLogDuration(final List<TempLogEntry> tempLogEntries) {
        String start = "";
        String end = "";
        long ts;
        Date date;
        String logDuration = "";

        if(tempLogEntries != null && tempLogEntries.size() > 0 ) {
            ts = Long.valueOf(tempLogEntries.get(0).getTimestamp()) * 1000;
            date = new Date(ts);
            start = sdfDateAndTime.format(date);

            ts =Long.valueOf(tempLogEntries.get(tempLogEntries.size() - 1).getTimestamp())*1000;
            date = new Date(ts);
            end = sdfDateAndTime.format(date);

            logDuration = start + " - " + end;
        }

        return logDuration;
    }


    /**
     * Opens the PDF from the last createPDFReport call in an external viewer, rebuilding the same
     * idem_temperature path used for writing. The URI comes from FileProvider with the authority
     * "<package>.fileProvider", which must match a provider declared for the app whose paths cover
     * this folder, otherwise getUriForFile throws IllegalArgumentException. A toast suggests
     * installing a PDF viewer when IntentHelper returns false.
     */
    public static void showPDFContent(Context context) {

        File externalPath = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
        File theFile = FileAccessHelper.getFile(externalPath,"idem_temperature/" + mPdfFileName);

        boolean success = IntentHelper.startContentShareActivity(context,
                Intent.ACTION_VIEW, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", theFile), "application/pdf");
        if(!success) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.hint_install_pdf_viewer),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or a missing
        // volume returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the bold header row: the time label, then "T1".."Tn" for enabled sensors only, then the
     * event column. Sensors are numbered by array position, so disabled ones leave gaps such as
     * T1, T3. The row is built even when tableLayout is null, but is then discarded.
     */
    private static void setTableFirstRow(boolean[] enabledSensors,
                                         Context context,
                                         TableLayout tableLayout) {

        // false selects the plain bg_content background for the header row.
        TableRow row = buildNewRow(context, false);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));


        // first table row
        TextView tv = buildTextView(context, true);
        tv.setText(context.getResources().getString(R.string.alarm_list_time_label));
        //set header layout
        Typeface fontBold = Typeface.defaultFromStyle(Typeface.BOLD);
        tv.setTypeface(fontBold);
        setTableCellPropertiesFirstRow(tv, context);
        row.addView(tv);

        // add entry for each sensor
        for(int i=0; i<enabledSensors.length; i++) {
            if(enabledSensors[i]) {
                tv = buildTextView(context, true);
                tv.setText("T" + (i+1));
                tv.setTypeface(fontBold);

                setTableCellPropertiesFirstRow(tv, context);
                row.addView(tv);
            }
        }

        // one table column for the Event column
        tv = buildTextView(context, true);
        tv.setText(context.getResources().getString(R.string.cfc_templog_event));
        //set header layout
        tv.setTypeface(fontBold);
        setTableCellPropertiesFirstRow(tv, context);
        row.addView(tv);

        if(tableLayout != null) {
            tableLayout.addView(row);
        }
    }

    /**
     * Creates a full-width row with horizontal padding. dark_background picks bg_level_3,
     * otherwise bg_content; setTableContent alternates the two per entry.
     */
    private static TableRow buildNewRow(Context context, boolean dark_background) {

        TableRow row = new TableRow(context);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        // padding = 4
        int paddingPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TABLE_COL_PADDING_DIP,
                context.getResources().getDisplayMetrics()) + 0.5f);

        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.875, 4 dp is
        // 7.5 px and becomes 8, and at density 2.0 it is 8.0 and stays 8.
        row.setPadding(paddingPx, 0, paddingPx, 0);

        if(dark_background) {
            row.setBackgroundColor(context.getResources().getColor(R.color.bg_level_3));
        } else {
            row.setBackgroundColor(context.getResources().getColor(R.color.bg_content));
        }

        return row;
    }

    /**
     * Cells get the shared pixel text size and padding. Data cells (headerProperties false) are
     * end-aligned on API 17 and later, while header cells keep the default alignment.
     */
    private static TextView buildTextView(Context context, boolean headerProperties) {

        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

        // padding = 4
        int paddingPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TABLE_COL_PADDING_DIP,
                context.getResources().getDisplayMetrics()) + 0.5f);

        tv.setPadding(paddingPx, 0, paddingPx, 0);

        if(!headerProperties) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
            }
        }
        return tv;
    }

    /**
     * Adds one blank cell per enabled sensor so that the following cell lands in the event column;
     * does nothing if row or sensorEnabled is null.
     */
    private static void addEmptySensorColumns(Context context,
                                              TableRow row,
                                              boolean[] sensorEnabled) {

        if(row != null && sensorEnabled != null) {
            for(int sensor = 0; sensor < sensorEnabled.length; sensor++) {
                if(sensorEnabled[sensor]) {
                    TextView tv = buildTextView(context, false);
                    tv.setText("");
                    row.addView(tv);
                }
            }
        }
    }

    /**
     * Expects the time cell to be in the row already. It appends blank sensor cells and then the
     * event text, giving the same column count as the header row.
     */
    private static void addEventEntry2Row(Context context,
                                          TableRow row,
                                          boolean[] sensorEnabled,
                                          String eventEntry) {

        // event entries start one column behind, because first column has the time
        TextView tv;

        addEmptySensorColumns(context, row, sensorEnabled);

        // one table column for the Event column
        tv = buildTextView(context, false);
        tv.setText(eventEntry);
        row.addView(tv);

    }

    /**
     * Adds a full row that holds only event text: a blank time cell, blank sensor cells, and the
     * text in the event column.
     */
    private static void addEventEntry2Table(Context context,
                                            TableLayout tempReportTable,
                                            boolean[] sensorEnabled,
                                            String eventEntry,
                                            boolean dark_background) {

        TableRow row = buildNewRow(context, dark_background);
        TextView tv = buildTextView(context, false);
        tv.setText("");

        row.addView(tv);
        addEventEntry2Row(context, row, sensorEnabled, eventEntry);
        tempReportTable.addView(row);
    }


    // There could be more than one entry per line (one per sensor)
    private static Integer setTableContent(boolean[] enabledSensors,
                                          List<TempLogEntry> tempEntry,
                                          int startIdx,
                                          int endIdx,
                                          ArrayList<TempLogConfig> configs,
                                          Integer oldConfigID,
                                          Context context,
                                          TableLayout tempReportTable,
                                          FleetDev dev) {

        // configID holds only the last TEMPREC config seen. The method returns oldConfigID, which
        // is updated to that value, so the next page compares against this page's last config.
        int configID = 0;

        // An out-of-range start adds nothing; the range includes endIdx.
        if(tempEntry != null && tempEntry.size() > 0 && startIdx >= 0 && startIdx < tempEntry.size()) {
            TableRow row;

            // An endIdx of -1 (the last page) or one past the end is clamped to the last entry.
            if(endIdx >= tempEntry.size() || endIdx < 0 ) {
                endIdx = tempEntry.size() -1;
            }
            // Local to one call, so the first dated entry on every page gets its own date row;
            // calcPages counts that extra line.
            String lastDateOfLog = "";

            // every line is either one row with one entry or one row with multiple entries (one per sensor)
            boolean dark_background = true;

            // create text views (children for each row) and add them to table view
            for (int entryIdx = startIdx; entryIdx <= endIdx; entryIdx++) {
                TempLogEntry entry = tempEntry.get(entryIdx);

                // Null entries are skipped without a row and without toggling the shade.
                if(entry != null) {

                    row = buildNewRow(context, dark_background);
                    // Toggled once per entry, so shades alternate by entry rather than by table
                    // row.
                    dark_background = !dark_background;

                    TextView tv = buildTextView(context, false);

                    //create timestamp entry
                    if (entry.getTimestamp() != 0) {
                        Date date = new Date(entry.getTimestamp() * 1000L);

                        String actDate = sdfDateShort.format(date);
                        // A new day gets a bold row holding only dd.MM, and the entry itself
                        // continues on a fresh row.
                        if (!actDate.equals(lastDateOfLog)) {
                            // if new date, set new date to tv and add row
                            tv.setText(actDate);
                            Typeface fontBold = Typeface.defaultFromStyle(Typeface.BOLD);
                            tv.setTypeface(fontBold);

                            lastDateOfLog = actDate;
                            row.addView(tv);

                            if(tempReportTable != null) {
                                tempReportTable.addView(row);
                            }

                            // rebuild with inverted dark_background
                            row = buildNewRow(context,  !dark_background);
                            // dark_background was already flipped, so the !dark_background passed
                            // above repeats the date row's shade, and both rows read as one block.
                            tv = buildTextView(context, false);
                            tv.setText(sdfTimeShort.format(date));

                        } else {
                            tv.setText(sdfTimeShort.format(date));
                        }
                    } else {
                        // A zero timestamp shows a placeholder and never starts a date row.
                        tv.setText("   --");
                    }

                    // add the view to row
                    row.addView(tv);


                    // Value rows get cells for enabled sensors only, in array order, matching the
                    // header.
                    if (entry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC) {

                        if (entry.getValues() != null) {
                            configID = entry.getConfigId();
                            // oldConfigID is unboxed here, so values are compared, not references.
                            // Null means there was no earlier config and never counts as a change.
                            if (oldConfigID != null
                                    && oldConfigID != configID) {

                                // new config ID, next row
                                addEventEntry2Row(context, row, enabledSensors, context.getResources().getString(R.string.connect_new_config_id_app));

                                // The current row, holding only the time, is finished as a "new
                                // config" notice. It is followed by rows for the config ID, the
                                // vehicle plate and each enabled sensor with a known ID, all in
                                // the !dark_background shade.
                                if(tempReportTable != null) {
                                    tempReportTable.addView(row);
                                    // add entry with ConfigID
                                    addEventEntry2Table(context, tempReportTable, enabledSensors, context.getResources().getString(R.string.connect_temp_log_init_config_id) + ": " + configID, !dark_background);

                                    // dev is dereferenced here, so a device is needed whenever a
                                    // config change is drawn.
                                    addEventEntry2Table(context, tempReportTable, enabledSensors, context.getResources().getString(R.string.gw_pro_install_vehicle) + ": " + dev.getLicplate(), !dark_background);


                                    // add entry with sensor IDs
                                    int configIdx = getConfigIdxFromId(configID, configs);

                                    // An unknown config ID yields configs.size() and skips the
                                    // sensor rows.
                                    if (configs != null && configs.size() > configIdx) {
                                        for(int sensor = 0; sensor < enabledSensors.length; sensor++) {
                                            if(enabledSensors[sensor]) {
                                                String sensorID = configs.get(configIdx).getSensorId(sensor);
                                                if(sensorID != null) {
                                                    addEventEntry2Table(context, tempReportTable,
                                                            enabledSensors,  "T" + (sensor+1) + ": " + sensorID,
                                                            !dark_background);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Build a new row for the value corresponding to time
                                row = buildNewRow(context, dark_background);
                                // The values move to a new row that repeats the time, and this row
                                // takes the next alternating shade.
                                dark_background = !dark_background;

                                tv = buildTextView(context, false);

                                //create timestamp entry
                                if (entry.getTimestamp() != 0) {
                                    Date date = new Date(entry.getTimestamp() * 1000L);
                                    tv.setText(sdfTimeShort.format(date));
                                } else {
                                    tv.setText("   --");
                                }
                                row.addView(tv);

                            }
                            // Updated only for entries that have values, together with configID
                            // above.
                            oldConfigID = configID;
                        }

                        // add temp values columns
                        for (int sensor = 0; sensor < enabledSensors.length; sensor++) {
                            if(enabledSensors[sensor]) {

                                tv = buildTextView(context, false);
                                // A value is printed only when both arrays are present and long
                                // enough for this sensor, and the sensor's state is 1; otherwise a
                                // placeholder keeps the column filled.
                                if (entry.getValues() == null
                                        || entry.getStates() == null
                                        || entry.getValues().length <= sensor
                                        || entry.getStates().length <= sensor
                                        || entry.getStates()[sensor] != 1) {
                                    tv.setText("   --");
                                } else {

                                    // Raw values are divided by 10 and shifted down by 60: raw 850
                                    // gives 85.0 - 60 = 25.0, printed "+25.0", and raw 595 gives
                                    // -0.5, printed "-0.5".
                                    tv.setText(decf.format(entry.getValues()[sensor] / 10.0 - 60.0));

                                }
                                row.addView(tv);
                            }
                        }
                   } else if (entry.getEntryType() == TempLogEntry.TempLogEntryType.EVENT) {

                        // Event rows have blank sensor cells, then a text chosen by event code and
                        // state.
                        addEmptySensorColumns(context, row, enabledSensors);
                        tv = buildTextView(context, false);

                        // Code 2 picks the ignition off text for state 2, ignition on for state 3
                        // and the ignition error text for any other state. Code 1 picks the time
                        // error text, and all other codes the general error text.
                        if (entry.getEventCode() == 2) {
                            if (entry.getEventState() == 2) {
                                // ignition off
                                tv.setText(context.getResources().getString(R.string.cfc_templog_ignoff));

                            } else if (entry.getEventState() == 3) {
                                // ignition on
                                tv.setText(context.getResources().getString(R.string.cfc_templog_ignon));
                            } else {
                                tv.setText(context.getResources().getString(R.string.cfc_templog_ignerror));
                            }

                        } else if (entry.getEventCode() == 1) {
                            tv.setText(context.getResources().getString(R.string.cfc_templog_timeerror));

                        } else {
                            tv.setText(context.getResources().getString(R.string.cfc_templog_generror));
                        }

                        row.addView(tv);

                    } else {
                        // Any other entry type still produces a row, holding the generic data
                        // error text.
                        addEmptySensorColumns(context, row, enabledSensors);
                        tv = buildTextView(context, false);

                        tv.setText(context.getResources().getString(R.string.connect_gen_data_error));
                        row.addView(tv);
                    }

                    // Each entry adds one row, plus the optional date row and config rows added
                    // earlier.
                    if(tempReportTable != null) {
                        tempReportTable.addView(row);
                    }
                }
            }
        }
        return oldConfigID;
    }

    /**
     * Header cells use the text_dark_1 colour and the shared pixel size.
     */
    private static void setTableCellPropertiesFirstRow(TextView tv, Context context) {

        tv.setTextColor(context.getResources().getColor(R.color.text_dark_1));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
    }

}
