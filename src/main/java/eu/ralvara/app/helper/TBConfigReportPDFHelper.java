/*
 * Renders a three-page installation report PDF from a DeviceConfigReport, and can later open the
 * saved file in a PDF viewer. createPDFReport stores the report in a static field, then handles
 * each page the same way: it inflates a layout, binds its views into static fields, fills them
 * from the report and draws the view onto a PdfDocument page canvas. The finished document is
 * written to a timestamped file in a folder on shared external storage. showPDFContent rebuilds
 * that path from the stored file name and hands it to a viewer through FileProvider. All state is
 * static, so showPDFContent depends on the name left by the latest createPDFReport call.
 */
package eu.ralvara.app.helper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.DeviceConfigDigIn;
import eu.ralvara.common.model.DeviceConfigTemper;
import eu.ralvara.common.model.VehicleModel;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Everything here is static, so the class is used without instances and builds one report at a
 * time. A second createPDFReport call overwrites the report, the bound views and the file name
 * from the first call.
 */
public class TBConfigReportPDFHelper {

    /**
     * Report being rendered. It is set at the start of createPDFReport and read by the three
     * insertValuesOfPage methods, which fill the views with empty text when it is null.
     */
    private static DeviceConfigReport mDeviceConfigReport;

    /**
     * These view fields are bound by initializePage1 to initializePage3 from freshly inflated
     * layouts and written by the matching insertValuesOfPage method. Each initialize call must
     * come before its insert call, or the insert writes to the previous report's views or to null.
     */
    private static TextView date;
    private static TextView pageNr1;
    private static TextView pageNr2;
    private static TextView pageNr3;

    private static TextView reportType;
    private static TextView serialNr;
    private static TextView registrationNr;
    private static TextView manufacturer;

    /**
     * Tacho group of page 1, filled from devConfigTachoReport together with mileageD8,
     * driverCardId and driverStateD8 below.
     */
    private static TextView tcoState;
    private static TextView tcoType;
    private static TextView vuConntected;
    private static TextView resistance;

    private static TextView mileageD8;
    private static TextView driverCardId;
    private static TextView driverStateD8;

    private static TextView fmsState;
    private static TextView fmsActivated;
    private static TextView vehicleID;
    private static TextView fmsMileage;

    private static TextView speedOfRotation;
    private static TextView engineTemperature;
    private static TextView fuelLevel;
    private static TextView engineHours;
    private static TextView cntMsgsCan;

    private static TextView connectionState;
    private static TextView onlineState;
    private static TextView ignitionState;
    private static TextView ignitionValue;

    private static TextView gpsState;
    private static TextView gpsCountSatelites;
    private static TextView gpsFix;
    private static TextView gpsTimestamp;

    private static TextView diginState;
    private static TextView digin1;
    private static TextView digin2;
    private static TextView digin3;
    private static TextView digin4;

    /**
     * Each tempN_M value view has a label view beside it, so that a sensor group with no values
     * can collapse to a single row on page 3.
     */
    private static TextView temp1State;
    private static TextView temp1Type;
    private static TextView temp1_1Label;
    private static TextView temp1_1;
    private static TextView temp1_2Label;
    private static TextView temp1_2;
    private static TextView temp1_3Label;
    private static TextView temp1_3;
    private static TextView temp1_4Label;
    private static TextView temp1_4;
    private static TextView temp1_5Label;
    private static TextView temp1_5;
    private static TextView temp1_6Label;
    private static TextView temp1_6;

    private static TextView temp2State;
    private static TextView temp2Type;
    private static TextView temp2_1Label;
    private static TextView temp2_1;
    private static TextView temp2_2Label;
    private static TextView temp2_2;
    private static TextView temp2_3Label;
    private static TextView temp2_3;
    private static TextView temp2_4Label;
    private static TextView temp2_4;
    private static TextView temp2_5Label;
    private static TextView temp2_5;
    private static TextView temp2_6Label;
    private static TextView temp2_6;

    private static TextView comment;
    private static TextView company;
    private static TextView installer;

    /**
     * Shows the installer's signature image, loaded from the app-specific pictures folder on page
     * 3.
     */
    private static ImageView signatureView;



    /**
     * Maps the tacho type reported for the vehicle to the string resource shown in the tcoType
     * field on page 1. NA reuses the same not-available resource that the reader-type map uses for
     * its NA.
     */
    private static final Map<VehicleModel.VehicleD8Values, Integer> transD8Type2ResId = new HashMap<>();
    static {
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.NA, R.string.devcfg_temp_na);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.AUS, R.string.devcfg_tco_off);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.AN, R.string.devcfg_tco_on);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.AN_STONERIDGE, R.string.devcfg_tco_on_stoneridge);
        transD8Type2ResId.put(VehicleModel.VehicleD8Values.MANUELLE_FAHRERANMELDUNG, R.string.devcfg_tco_manual);
    }

    /**
     * Maps the temperature reader type of each of the two sensor groups to the text shown in
     * temp1Type and temp2Type on page 3. ERROR maps to the data-format error text.
     */
    private static final Map<DeviceConfigTemper.ReaderTypes, Integer> translReaderType2ResId = new HashMap<>();
    static {
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.NA, R.string.devcfg_temp_na);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.NONE, R.string.devcfg_temp_none);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.RTMP, R.string.devcfg_temp_rtmp);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.EUROSCAN_X2, R.string.devcfg_temp_eurox2);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.EUROSCAN_X3, R.string.devcfg_temp_eurox3);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TRANSCAN, R.string.devcfg_temp_trans);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TCONTROL, R.string.devcfg_temp_tcon);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.DC500, R.string.devcfg_temp_dc500);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.DC600, R.string.devcfg_temp_dc600);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TOUCHPRINT, R.string.devcfg_temp_touchp);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.IBOX, R.string.devcfg_temp_ibox);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.MBTDJS_EL, R.string.devcfg_temp_mbtdjsel);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.MBTDJS, R.string.devcfg_temp_mbtdjs);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.MB_TU85_100, R.string.devcfg_temp_mbtu85100);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.TRANSCAN_ADV, R.string.devcfg_temp_transadv);
        translReaderType2ResId.put(DeviceConfigTemper.ReaderTypes.ERROR, R.string.devcfg_data_format_error);
    }

    /**
     * File name of the most recently generated PDF, without its folder. It is set in
     * createPDFReport before the storage checks, so it is set even when nothing gets written, and
     * showPDFContent reads it.
     */
    private static String mPdfFileName;

    /**
     * Builds the three pages in order, each with the same inflate, bind, fill, measure, layout,
     * draw and finish steps. It then writes the document only if external storage is mounted and
     * the write permission is granted. Every path closes the document, and a write failure is
     * rethrown as RuntimeException after the close.
     */
    public static void createPDFReport(Context context, DeviceConfigReport deviceConfigReport){

        // Stored before any page is filled, because the insertValuesOfPage methods read the report
        // from this field, not from a parameter.
        mDeviceConfigReport = deviceConfigReport;

        // Start with creating a new document
        PdfDocument document = new PdfDocument();

        // PdfDocument measures pages in PostScript points, and height greater than width gives a
        // portrait page. The same PageInfo is reused for all three pages, so they share this size.
        final int PDF_PAGE_WIDHT = 595;
        final int PDF_PAGE_HEIGHT = 842;

        // New page number 1
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PDF_PAGE_WIDHT, PDF_PAGE_HEIGHT, 1).create();
        // A PdfDocument allows only one open page at a time, so each page is finished before the
        // next startPage call.
        PdfDocument.Page page = document.startPage(pageInfo);

        // Set measures
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getWidth(), View.MeasureSpec.EXACTLY);
        // EXACTLY forces the root view to take the full canvas size whatever its layout asks for,
        // so the content is laid out against the whole page.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getHeight(), View.MeasureSpec.EXACTLY);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A view inflated without a parent is never attached to a window, so nothing measures or
        // lays it out automatically. The explicit measure and layout calls below give it its size
        // before draw.
        View viewPage1 = inflater.inflate(R.layout.tbconfig_report_pdf_page1, null);
        // Binding has to run before filling, since insertValuesOfPage1 writes through the static
        // fields set here.
        initializePage1(viewPage1);
        insertValuesOfPage1(context);

        // Set layout dimensions
        viewPage1.measure(widthMeasureSpec, heightMeasureSpec);
        // Without this layout call the view and its children keep zero bounds, and draw would put
        // nothing on the canvas.
        viewPage1.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());

        // Render the layout onto the page canvas
        viewPage1.draw(page.getCanvas());

        // Finish the page
        document.finishPage(page);



        // New page number 2
        page = document.startPage(pageInfo);

        // Set measures
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getWidth(), View.MeasureSpec.EXACTLY);
        // Recomputed from the new page's canvas. Because the PageInfo is shared, these values are
        // the same as for page 1.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getHeight(), View.MeasureSpec.EXACTLY);

        // Reuses the inflater from page 1, and page 2 follows the same bind, fill, measure,
        // layout, draw order.
        View viewPage2 = inflater.inflate(R.layout.tbconfig_report_pdf_page2, null);
        initializePage2(viewPage2);
        insertValuesOfPage2(context);

        // Set layout dimensions
        viewPage2.measure(widthMeasureSpec, heightMeasureSpec);
        viewPage2.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());

        // Render the layout onto the page canvas
        viewPage2.draw(page.getCanvas());

        // Finish the page
        document.finishPage(page);



        // New page number 3
        page = document.startPage(pageInfo);

        // Set measures
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getWidth(), View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getHeight(), View.MeasureSpec.EXACTLY);

        // Page 3 carries the temperature groups, the installer data and the signature image, which
        // must be set on signatureView before the draw below.
        View viewPage3 = inflater.inflate(R.layout.tbconfig_report_pdf_page3, null);
        initializePage3(viewPage3);
        insertValuesOfPage3(context);

        // Set layout dimensions
        viewPage3.measure(widthMeasureSpec, heightMeasureSpec);
        viewPage3.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());

        // Render the layout onto the page canvas
        viewPage3.draw(page.getCanvas());

        // Finish the page
        document.finishPage(page);



        // Save document to file
        String currentDate = new SimpleDateFormat("ddMMyyyyHHmmss").format(Calendar.getInstance().getTime());
        // The date pattern has no separators and gives 14 digits. HH is the 24-hour hour, so
        // 14:07:09 appears as 140709 and 02:07:09 as 020709. The name is stored
        // statically so showPDFContent can use it afterwards.
        mPdfFileName = "Einbaubericht" + currentDate + ".pdf";
        // Any branch that does not write still closes the document and frees its pages. In those
        // branches the method returns normally with only a log entry and no file, and the caller
        // gets no exception.
        if (isExternalStorageWritable()) {
            // Check, if permission for external storage is available
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The permission is checked at call time only and is never requested here, so it
                // must already be granted for a file to be written.
                Log.e("CreatePDF", "No permission for writing external storage set");
                document.close();
            } else {
                Log.e("CreatePDF", "Permission for writing external storage set");

                try {
                    // The path is relative to the shared external storage root. showPDFContent
                    // builds the same folder string, so both must be changed together.
                    File saveFolder = new File(Environment.getExternalStorageDirectory(), "Documents/idem_installation");
                    if (!saveFolder.exists()) {
                        // Creates missing parent folders too. If the folder still cannot be
                        // created, opening the stream below throws FileNotFoundException, an
                        // IOException, which reaches the catch.
                        saveFolder.mkdirs();
                    }

                    // The name carries seconds, so two reports made within the same second get the
                    // same name, and the later write replaces the earlier file.
                    File file = new File(saveFolder, mPdfFileName);
                    // try-with-resources closes the stream right after writeTo, before the outer
                    // finally closes the document.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        document.writeTo(fos);
                    }
                } catch (IOException e) {
                    // The IOException stays attached as the cause, and the finally block still
                    // runs before this exception propagates.
                    throw new RuntimeException("Error generating file", e);
                } finally {
                    // Close the document
                    document.close();
                }
            }
        } else {
            // Reached whenever Environment reports any state other than MEDIA_MOUNTED, read-only
            // media included.
            Log.e("CreatePDF", "No external storage available to read and write");
            document.close();
        }

    }

    /**
     * Binds the page-1 views from the given inflated view. Each id must exist in the page-1
     * layout, or findViewById returns null and the later setText fails.
     */
    private static void initializePage1(View viewPage){

        date = viewPage.findViewById(R.id.date);

        reportType = viewPage.findViewById(R.id.pdf_report_type);
        serialNr = viewPage.findViewById(R.id.pdf_report_serial_number);
        registrationNr = viewPage.findViewById(R.id.pdf_report_registration_number);
        manufacturer = viewPage.findViewById(R.id.pdf_report_manufacturer);

        tcoState = viewPage.findViewById(R.id.pdf_report_tco_state);
        tcoType = viewPage.findViewById(R.id.pdf_report_tco_type);
        vuConntected = viewPage.findViewById(R.id.pdf_report_vu_connected);
        resistance = viewPage.findViewById(R.id.pdf_report_resistance_ok);

        mileageD8 = viewPage.findViewById(R.id.pdf_report_mileage_d8);
        driverCardId = viewPage.findViewById(R.id.pdf_report_driver_card_id);
        driverStateD8 = viewPage.findViewById(R.id.pdf_report_driver_state_d8);

        fmsState = viewPage.findViewById(R.id.pdf_report_fms_state);
        fmsActivated = viewPage.findViewById(R.id.pdf_report_fms_activated);
        vehicleID = viewPage.findViewById(R.id.pdf_report_vehicle_nr);
        fmsMileage = viewPage.findViewById(R.id.pdf_report_fms_mileage);

        speedOfRotation = viewPage.findViewById(R.id.pdf_report_speed_of_rotation);
        engineHours = viewPage.findViewById(R.id.pdf_report_engine_hours);
        engineTemperature = viewPage.findViewById(R.id.pdf_report_engine_temperature);
        fuelLevel = viewPage.findViewById(R.id.pdf_report_fms_fuel_level);
        cntMsgsCan = viewPage.findViewById(R.id.pdf_report_count_can_messages);

        // Footer view. Its text is set at the end of insertValuesOfPage1 whether or not a report
        // is present.
        pageNr1 = viewPage.findViewById(R.id.page_nr_1);
    }

    /**
     * Binds the page-2 views for GPS, connection, ignition and the digital inputs, plus the page-2
     * footer.
     */
    private static void initializePage2(View viewPage){

        gpsState = viewPage.findViewById(R.id.pdf_report_gps_state);
        gpsCountSatelites = viewPage.findViewById(R.id.pdf_report_gps_count_satelites);
        gpsFix = viewPage.findViewById(R.id.pdf_report_gps_fix);
        gpsTimestamp = viewPage.findViewById(R.id.pdf_report_gps_timestamp);

        connectionState = viewPage.findViewById(R.id.pdf_report_connection_state);
        onlineState = viewPage.findViewById(R.id.pdf_report_online_state);
        ignitionState = viewPage.findViewById(R.id.pdf_report_ignition_state);
        ignitionValue = viewPage.findViewById(R.id.pdf_report_ignition_value);

        diginState = viewPage.findViewById(R.id.pdf_report_digin_state);
        digin1 = viewPage.findViewById(R.id.pdf_report_digin_1);
        digin2 = viewPage.findViewById(R.id.pdf_report_digin_2);
        digin3 = viewPage.findViewById(R.id.pdf_report_digin_3);
        digin4 = viewPage.findViewById(R.id.pdf_report_digin_4);

        pageNr2 = viewPage.findViewById(R.id.page_nr_2);
    }

    /**
     * Binds both temperature groups with their label views, which the page-3 filling may hide,
     * along with the installer fields and the signature image.
     */
    private static void initializePage3(View viewPage){

        temp1State = viewPage.findViewById(R.id.pdf_report_temp1_state);
        temp1Type = viewPage.findViewById(R.id.pdf_report_temp1_type);
        temp1_1Label = viewPage.findViewById(R.id.temp1_1_label);
        temp1_2Label = viewPage.findViewById(R.id.temp1_2_label);
        temp1_3Label = viewPage.findViewById(R.id.temp1_3_label);
        temp1_4Label = viewPage.findViewById(R.id.temp1_4_label);
        temp1_5Label = viewPage.findViewById(R.id.temp1_5_label);
        temp1_6Label = viewPage.findViewById(R.id.temp1_6_label);
        temp1_1 = viewPage.findViewById(R.id.pdf_report_temp1_1);
        temp1_2 = viewPage.findViewById(R.id.pdf_report_temp1_2);
        temp1_3 = viewPage.findViewById(R.id.pdf_report_temp1_3);
        temp1_4 = viewPage.findViewById(R.id.pdf_report_temp1_4);
        temp1_5 = viewPage.findViewById(R.id.pdf_report_temp1_5);
        temp1_6 = viewPage.findViewById(R.id.pdf_report_temp1_6);

        temp2State = viewPage.findViewById(R.id.pdf_report_temp2_state);
        temp2Type = viewPage.findViewById(R.id.pdf_report_temp2_type);
        temp2_1Label = viewPage.findViewById(R.id.temp2_1_label);
        temp2_2Label = viewPage.findViewById(R.id.temp2_2_label);
        temp2_3Label = viewPage.findViewById(R.id.temp2_3_label);
        temp2_4Label = viewPage.findViewById(R.id.temp2_4_label);
        temp2_5Label = viewPage.findViewById(R.id.temp2_5_label);
        temp2_6Label = viewPage.findViewById(R.id.temp2_6_label);
        temp2_1 = viewPage.findViewById(R.id.pdf_report_temp2_1);
        temp2_2 = viewPage.findViewById(R.id.pdf_report_temp2_2);
        temp2_3 = viewPage.findViewById(R.id.pdf_report_temp2_3);
        temp2_4 = viewPage.findViewById(R.id.pdf_report_temp2_4);
        temp2_5 = viewPage.findViewById(R.id.pdf_report_temp2_5);
        temp2_6 = viewPage.findViewById(R.id.pdf_report_temp2_6);

        company = viewPage.findViewById(R.id.installation_company);
        installer = viewPage.findViewById(R.id.name_installer);
        comment = viewPage.findViewById(R.id.comment);
        signatureView = viewPage.findViewById(R.id.signature);

        pageNr3 = viewPage.findViewById(R.id.page_nr_3);
    }

    /**
     * Fills page 1 from the vehicle, tacho and FMS sub-reports. The sub-report objects are
     * dereferenced without checks, so only the report itself may be null, while each field inside
     * is checked. Most fields follow one pattern: null gives the not-available resource, a value
     * for which StringUtils.isEmpty holds gives "---", and any other value is shown as is.
     */
    private static void insertValuesOfPage1(Context context){

        if(mDeviceConfigReport != null) {
            // The nested ternary reads as: not null ? (empty ? "---" : value) : not-available
            // text. The same shape repeats for the next three fields.
            reportType.setText(mDeviceConfigReport.devConfigVehicleReport.type_report != null
                    ? StringUtils.isEmpty(mDeviceConfigReport.devConfigVehicleReport.type_report)
                    ? "---"
                    : mDeviceConfigReport.devConfigVehicleReport.type_report
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            serialNr.setText(mDeviceConfigReport.devConfigVehicleReport.boxImei != null
                    ? StringUtils.isEmpty(mDeviceConfigReport.devConfigVehicleReport.boxImei)
                    ? "---"
                    : mDeviceConfigReport.devConfigVehicleReport.boxImei
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            registrationNr.setText(mDeviceConfigReport.devConfigVehicleReport.registration_number != null
                    ? StringUtils.isEmpty(mDeviceConfigReport.devConfigVehicleReport.registration_number)
                    ? "---"
                    : mDeviceConfigReport.devConfigVehicleReport.registration_number
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            manufacturer.setText(mDeviceConfigReport.devConfigVehicleReport.manufacturer != null
                    ? StringUtils.isEmpty(mDeviceConfigReport.devConfigVehicleReport.manufacturer)
                    ? "---"
                    : mDeviceConfigReport.devConfigVehicleReport.manufacturer
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // The state value is turned into text through its String.valueOf form, which
            // getUserInputStateText matches against fixed names; a name with no match shows "?".
            tcoState.setText(mDeviceConfigReport.devConfigTachoReport.stateUserInput != null
                    ? getUserInputStateText(context, String.valueOf(mDeviceConfigReport.devConfigTachoReport.stateUserInput))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // For a non-null type, the text comes from transD8Type2ResId. Any tacho type added to
            // the enum needs an entry there to resolve a resource id.
            tcoType.setText(mDeviceConfigReport.devConfigTachoReport.tachoType != null
                    ? StringUtils.isEmpty(String.valueOf(mDeviceConfigReport.devConfigTachoReport.tachoType))
                    ? "---"
                    : context.getResources().getString(transD8Type2ResId.get(mDeviceConfigReport.devConfigTachoReport.tachoType))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // true shows the ok text and false the no text, unlike fmsActivated below, which uses
            // the yes text for true.
            vuConntected.setText(mDeviceConfigReport.devConfigTachoReport.vuConnected != null
                    ? StringUtils.isEmpty(String.valueOf(mDeviceConfigReport.devConfigTachoReport.vuConnected))
                    ? "---"
                    : mDeviceConfigReport.devConfigTachoReport.vuConnected
                        ? context.getResources().getString(R.string.devconfig_report_spinner_ok)
                        : context.getResources().getString(R.string.devconfig_report_spinner_no)
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            resistance.setText(mDeviceConfigReport.devConfigTachoReport.resistanceUserInput != null
                    ? getUserInputStateText(context, String.valueOf(mDeviceConfigReport.devConfigTachoReport.resistanceUserInput))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            mileageD8.setText(mDeviceConfigReport.devConfigTachoReport.mileage != null
                    ? StringUtils.isEmpty(mDeviceConfigReport.devConfigTachoReport.mileage)
                    ? "---"
                    : mDeviceConfigReport.devConfigTachoReport.mileage
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            driverCardId.setText(mDeviceConfigReport.devConfigTachoReport.driverCardID != null
                    ? StringUtils.isEmpty(mDeviceConfigReport.devConfigTachoReport.driverCardID)
                    ? "---"
                    : mDeviceConfigReport.devConfigTachoReport.driverCardID
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            fmsState.setText(mDeviceConfigReport.devConfigFMSReport.stateUserInput != null
                    ? getUserInputStateText(context, String.valueOf(mDeviceConfigReport.devConfigFMSReport.stateUserInput))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // The Boolean is unboxed only after the null check, so a null value reaches the
            // not-available branch instead of throwing.
            fmsActivated.setText(mDeviceConfigReport.devConfigFMSReport.activated != null
                    ? mDeviceConfigReport.devConfigFMSReport.activated
                        ? context.getResources().getString(R.string.devconfig_report_spinner_yes)
                        : context.getResources().getString(R.string.devconfig_report_spinner_no)
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // The VIN and the FMS fields after it have no empty-value check. An empty value
            // therefore prints blank rather than "---".
            vehicleID.setText(mDeviceConfigReport.devConfigFMSReport.vin != null
                    ? mDeviceConfigReport.devConfigFMSReport.vin
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            fmsMileage.setText(mDeviceConfigReport.devConfigFMSReport.mileage != null
                    ? mDeviceConfigReport.devConfigFMSReport.mileage
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            speedOfRotation.setText(mDeviceConfigReport.devConfigFMSReport.engineRPM != null
                    ? String.valueOf(mDeviceConfigReport.devConfigFMSReport.engineRPM)
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            engineTemperature.setText(mDeviceConfigReport.devConfigFMSReport.engineTemperature != null
                    ? mDeviceConfigReport.devConfigFMSReport.engineTemperature
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            engineHours.setText(mDeviceConfigReport.devConfigFMSReport.totalEngineHours != null
                    ? String.valueOf(mDeviceConfigReport.devConfigFMSReport.totalEngineHours)
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // The unit is appended after a space, so a level of 42 prints as "42 %".
            fuelLevel.setText(mDeviceConfigReport.devConfigFMSReport.fuelLevel != null
                    ? mDeviceConfigReport.devConfigFMSReport.fuelLevel + " %"
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // The rate is followed by a space and the per-second resource, so 120 prints as "120 "
            // followed by that text.
            cntMsgsCan.setText(mDeviceConfigReport.devConfigFMSReport.canMsgsPerSecond != null
                    ? mDeviceConfigReport.devConfigFMSReport.canMsgsPerSecond + " " + context.getResources().getString(R.string.devconfig_report_pdf_per_sec)
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // Date for report creation
            DateFormat df = SimpleDateFormat.getDateTimeInstance();
            // The locale affects only the calendar's fields. getTime returns the current instant
            // regardless, and the printed text follows the DateFormat's default locale and style.
            Calendar calendar = Calendar.getInstance(Locale.GERMANY);
            date.setText(df.format(calendar.getTime()));

            // Work state code
            int workState = -1;
            // workState stays -1 when no driver state is present. That value falls into the
            // default branch and prints the not-available text.
            if(mDeviceConfigReport.devConfigTachoReport.driverStateD8 != null) {
                // getWorkState and getIntValue belong to WorkStateHelper, and only the integer
                // codes handled by the switch below get their own title.
                workState = WorkStateHelper.WORK_STATE.getWorkState(mDeviceConfigReport.devConfigTachoReport.driverStateD8).getIntValue();
            }
            // Codes map in order: 0 undefined, 1 not working, 2 working, 3 pause, 4 driving. Any
            // other code, -1 included, uses the not-available text.
            switch (workState){
                case 0:
                    driverStateD8.setText(context.getResources().getString(R.string.workstate_undefined_title));
                    break;
                case 1:
                    driverStateD8.setText(context.getResources().getString(R.string.workstate_not_working_title));
                    break;
                case 2:
                    driverStateD8.setText(context.getResources().getString(R.string.workstate_working_title));
                    break;
                case 3:
                    driverStateD8.setText(context.getResources().getString(R.string.workstate_pause_title));
                    break;
                case 4:
                    driverStateD8.setText(context.getResources().getString(R.string.workstate_driving_title));
                    break;
                default:
                    driverStateD8.setText(context.getResources().getString(R.string.devconfig_report_na));
            }


        }else{
            // Fill all TextFields with an empty string
            date.setText("");
            // Without a report, every page-1 field is cleared instead of keeping the layout's own
            // text. The footer is still written after this branch.
            reportType.setText("");
            serialNr.setText("");
            registrationNr.setText("");
            manufacturer.setText("");

            tcoState.setText("");
            tcoType.setText("");
            vuConntected.setText("");
            resistance.setText("");

            mileageD8.setText("");
            driverCardId.setText("");
            driverStateD8.setText("");

            fmsState.setText("");
            fmsActivated.setText("");
            vehicleID.setText("");
            fmsMileage.setText("");

            speedOfRotation.setText("");
            engineTemperature.setText("");
            engineHours.setText("");
            fuelLevel.setText("");
            cntMsgsCan.setText("");

        }

        // The footer is the page resource, " 1 ", the sum-page resource and " 3", with the total
        // fixed at 3. Adding or removing a page means changing the total in all three footers.
        pageNr1.setText(context.getResources().getString(R.string.devconfig_report_pdf_page) + " 1 " + context.getResources().getString(R.string.devconfig_report_pdf_sum_page) + " 3");
    }

    /**
     * Fills page 2 from the GPS, digital-input, connection and ignition sub-reports, again
     * requiring the sub-report objects themselves to be non-null.
     */
    private static void insertValuesOfPage2(Context context){

        if(mDeviceConfigReport != null) {
            gpsState.setText(mDeviceConfigReport.devConfigGPSReport.stateUserInput != null
                    ? getUserInputStateText(context, String.valueOf(mDeviceConfigReport.devConfigGPSReport.stateUserInput))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // A satellite count of 7 prints as "7"; a null count prints the not-available text.
            gpsCountSatelites.setText(mDeviceConfigReport.devConfigGPSReport.countSatelite != null
                    ? StringUtils.isEmpty(String.valueOf(mDeviceConfigReport.devConfigGPSReport.countSatelite))
                    ? "---"
                    : String.valueOf(mDeviceConfigReport.devConfigGPSReport.countSatelite)
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            diginState.setText(mDeviceConfigReport.devConfigDiginReport.stateUserInput != null
                    ? getUserInputStateText(context, String.valueOf(mDeviceConfigReport.devConfigDiginReport.stateUserInput))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // An input with no configuration shows "---", not the not-available text the other
            // page-2 fields use. The input number passed must match the field, because
            // concatDiginString treats input 1 differently from inputs 2 to 4.
            digin1.setText(mDeviceConfigReport.devConfigDiginReport.digIn1Config != null
                    ? concatDiginString(context, 1, mDeviceConfigReport.devConfigDiginReport.digin1, mDeviceConfigReport.devConfigDiginReport.digIn1Config)
                    : "---"
            );

            digin2.setText(mDeviceConfigReport.devConfigDiginReport.digIn2Config != null
                    ? concatDiginString(context, 2, mDeviceConfigReport.devConfigDiginReport.digin2, mDeviceConfigReport.devConfigDiginReport.digIn2Config)
                    : "---"
            );

            digin3.setText(mDeviceConfigReport.devConfigDiginReport.digIn3Config != null
                    ? concatDiginString(context, 3, mDeviceConfigReport.devConfigDiginReport.digin3, mDeviceConfigReport.devConfigDiginReport.digIn3Config)
                    : "---"
            );

            digin4.setText(mDeviceConfigReport.devConfigDiginReport.digIn4Config != null
                    ? concatDiginString(context, 4, mDeviceConfigReport.devConfigDiginReport.digin4, mDeviceConfigReport.devConfigDiginReport.digIn4Config)
                    : "---"
            );

            connectionState.setText(mDeviceConfigReport.devConfigConnectionReport.stateUserInput != null
                    ? getUserInputStateText(context, String.valueOf(mDeviceConfigReport.devConfigConnectionReport.stateUserInput))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // onlineState true selects the online status text and false the offline text.
            onlineState.setText(mDeviceConfigReport.devConfigConnectionReport.onlineState != null
                    ? mDeviceConfigReport.devConfigConnectionReport.onlineState
                        ? context.getResources().getString(R.string.status_online)
                        : context.getResources().getString(R.string.status_offline)
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            ignitionState.setText(mDeviceConfigReport.devConfigIgnitionReport.stateUserInput != null
                    ? getUserInputStateText(context, String.valueOf(mDeviceConfigReport.devConfigIgnitionReport.stateUserInput))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            ignitionValue.setText(mDeviceConfigReport.devConfigIgnitionReport.ignitionValue != null
                    ? mDeviceConfigReport.devConfigIgnitionReport.ignitionValue
                        ? context.getResources().getString(R.string.devconfig_report_ignition_on)
                        : context.getResources().getString(R.string.devconfig_report_ignition_off)
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // fix codes map 3 to 3D, 2 to 2D, 1 to time only and 0 to no signal. Any other number,
            // such as 5 or -1, gives the GPS error text, and null gives the not-available text.
            if(mDeviceConfigReport.devConfigGPSReport.fix != null) {
                if (mDeviceConfigReport.devConfigGPSReport.fix == 3) {
                    gpsFix.setText(context.getResources().getString(R.string.devconfig_report_gps_fix_3d));
                } else if (mDeviceConfigReport.devConfigGPSReport.fix == 2) {
                    gpsFix.setText(context.getResources().getString(R.string.devconfig_report_gps_fix_2d));
                } else if (mDeviceConfigReport.devConfigGPSReport.fix == 1) {
                    gpsFix.setText(context.getResources().getString(R.string.devconfig_report_gps_fix_only_time));
                } else if (mDeviceConfigReport.devConfigGPSReport.fix == 0) {
                    gpsFix.setText(context.getResources().getString(R.string.devconfig_report_gps_fix_no_signal));
                } else {
                    gpsFix.setText(context.getResources().getString(R.string.devconfig_report_gps_error));
                }
            }else{
                gpsFix.setText(context.getResources().getString(R.string.devconfig_report_na));
            }

            if(mDeviceConfigReport.devConfigGPSReport.timestamp != null) {
                // The stored timestamp counts seconds since the epoch. Multiplying by 1000L in
                // long arithmetic gives the milliseconds Date expects, so 60 becomes 60000 ms, one
                // minute after the epoch.
                long unixSeconds = mDeviceConfigReport.devConfigGPSReport.timestamp;
                Date date = new Date(unixSeconds * 1000L); // *1000 is to convert seconds to milliseconds
                // Formatted in the device's default time zone, so the same timestamp can print a
                // different hour on devices set to other zones.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                String formattedDate = sdf.format(date);

                // When the timestamp is null, this whole block is skipped and gpsTimestamp keeps
                // the text from the page-2 layout.
                gpsTimestamp.setText(mDeviceConfigReport.devConfigGPSReport.timestamp != null
                        ? formattedDate
                        : context.getResources().getString(R.string.devconfig_report_na));
            }

        }else{
            // Page-2 fields are blanked when there is no report, and the footer below is set in
            // either case.
            gpsState.setText("");
            gpsCountSatelites.setText("");
            gpsFix.setText("");
            gpsTimestamp.setText("");

            connectionState.setText("");
            onlineState.setText("");
            ignitionState.setText("");
            ignitionValue.setText("");

            diginState.setText("");
            digin1.setText("");
            digin2.setText("");
            digin3.setText("");
            digin4.setText("");

        }

        pageNr2.setText(context.getResources().getString(R.string.devconfig_report_pdf_page) + " 2 " + context.getResources().getString(R.string.devconfig_report_pdf_sum_page) + " 3");
    }

    /**
     * Fills page 3 with the reader state and type of two temperature groups, up to six values per
     * group, the installer company, name and comment, and the signature image.
     */
    private static void insertValuesOfPage3(Context context){
        if(mDeviceConfigReport != null) {

            temp1State.setText(mDeviceConfigReport.devConfigTemp1Report.stateUserInput != null
                    ? getUserInputStateText(context, String.valueOf(mDeviceConfigReport.devConfigTemp1Report.stateUserInput))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // The reader type text comes from translReaderType2ResId, so only types with an entry
            // there resolve to a resource.
            temp1Type.setText(mDeviceConfigReport.devConfigTemp1Report.readerType != null
                    ? context.getResources().getString(translReaderType2ResId.get(mDeviceConfigReport.devConfigTemp1Report.readerType))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            temp2State.setText(mDeviceConfigReport.devConfigTemp2Report.stateUserInput != null
                    ? getUserInputStateText(context, String.valueOf(mDeviceConfigReport.devConfigTemp2Report.stateUserInput))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            temp2Type.setText(mDeviceConfigReport.devConfigTemp2Report.readerType != null
                    ? context.getResources().getString(translReaderType2ResId.get(mDeviceConfigReport.devConfigTemp2Report.readerType))
                    : context.getResources().getString(R.string.devconfig_report_na)
            );



            // When all six values of group 1 are null, the group collapses to one row. The first
            // label gets the temperature-data heading, the first value gets the not-available
            // text, and rows 2 to 6 are set GONE so they take no space on the page.
            if (mDeviceConfigReport.devConfigTemp1Report.tempValue1 == null
                    && mDeviceConfigReport.devConfigTemp1Report.tempValue2 == null
                    && mDeviceConfigReport.devConfigTemp1Report.tempValue3 == null
                    && mDeviceConfigReport.devConfigTemp1Report.tempValue4 == null
                    && mDeviceConfigReport.devConfigTemp1Report.tempValue5 == null
                    && mDeviceConfigReport.devConfigTemp1Report.tempValue6 == null ){
                temp1_1Label.setText(context.getResources().getString(R.string.devconfig_report_pdf_tempdata));
                temp1_2Label.setVisibility(View.GONE);
                temp1_3Label.setVisibility(View.GONE);
                temp1_4Label.setVisibility(View.GONE);
                temp1_5Label.setVisibility(View.GONE);
                temp1_6Label.setVisibility(View.GONE);
                temp1_1.setText(context.getResources().getString(R.string.devconfig_report_pdf_not_available));
                temp1_2.setVisibility(View.GONE);
                temp1_3.setVisibility(View.GONE);
                temp1_4.setVisibility(View.GONE);
                temp1_5.setVisibility(View.GONE);
                temp1_6.setVisibility(View.GONE);
            }else{
                // With at least one value present, all six rows stay visible and each null value
                // prints the not-available text on its own row. For example, with only values 1
                // and 3 set, rows 2, 4, 5 and 6 show not available.
                temp1_1.setText(mDeviceConfigReport.devConfigTemp1Report.tempValue1 != null
                        ? mDeviceConfigReport.devConfigTemp1Report.tempValue1
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp1_2.setText(mDeviceConfigReport.devConfigTemp1Report.tempValue2 != null
                        ? mDeviceConfigReport.devConfigTemp1Report.tempValue2
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp1_3.setText(mDeviceConfigReport.devConfigTemp1Report.tempValue3 != null
                        ? mDeviceConfigReport.devConfigTemp1Report.tempValue3
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp1_4.setText(mDeviceConfigReport.devConfigTemp1Report.tempValue4 != null
                        ? mDeviceConfigReport.devConfigTemp1Report.tempValue4
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp1_5.setText(mDeviceConfigReport.devConfigTemp1Report.tempValue5 != null
                        ? mDeviceConfigReport.devConfigTemp1Report.tempValue5
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp1_6.setText(mDeviceConfigReport.devConfigTemp1Report.tempValue6 != null
                        ? mDeviceConfigReport.devConfigTemp1Report.tempValue6
                        : context.getResources().getString(R.string.devconfig_report_na)
                );
            }

            // Group 2 follows the same collapse rule on its own, so one group can be collapsed
            // while the other lists its values.
            if (mDeviceConfigReport.devConfigTemp2Report.tempValue1 == null
                    && mDeviceConfigReport.devConfigTemp2Report.tempValue2 == null
                    && mDeviceConfigReport.devConfigTemp2Report.tempValue3 == null
                    && mDeviceConfigReport.devConfigTemp2Report.tempValue4 == null
                    && mDeviceConfigReport.devConfigTemp2Report.tempValue5 == null
                    && mDeviceConfigReport.devConfigTemp2Report.tempValue6 == null ){
                temp2_1Label.setText(context.getResources().getString(R.string.devconfig_report_pdf_tempdata));
                temp2_2Label.setVisibility(View.GONE);
                temp2_3Label.setVisibility(View.GONE);
                temp2_4Label.setVisibility(View.GONE);
                temp2_5Label.setVisibility(View.GONE);
                temp2_6Label.setVisibility(View.GONE);
                temp2_1.setText(context.getResources().getString(R.string.devconfig_report_pdf_not_available));
                temp2_2.setVisibility(View.GONE);
                temp2_3.setVisibility(View.GONE);
                temp2_4.setVisibility(View.GONE);
                temp2_5.setVisibility(View.GONE);
                temp2_6.setVisibility(View.GONE);
            }else{
                temp2_1.setText(mDeviceConfigReport.devConfigTemp2Report.tempValue1 != null
                        ? mDeviceConfigReport.devConfigTemp2Report.tempValue1
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp2_2.setText(mDeviceConfigReport.devConfigTemp2Report.tempValue2 != null
                        ? mDeviceConfigReport.devConfigTemp2Report.tempValue2
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp2_3.setText(mDeviceConfigReport.devConfigTemp2Report.tempValue3 != null
                        ? mDeviceConfigReport.devConfigTemp2Report.tempValue3
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp2_4.setText(mDeviceConfigReport.devConfigTemp2Report.tempValue4 != null
                        ? mDeviceConfigReport.devConfigTemp2Report.tempValue4
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp2_5.setText(mDeviceConfigReport.devConfigTemp2Report.tempValue5 != null
                        ? mDeviceConfigReport.devConfigTemp2Report.tempValue5
                        : context.getResources().getString(R.string.devconfig_report_na)
                );

                temp2_6.setText(mDeviceConfigReport.devConfigTemp2Report.tempValue6 != null
                        ? mDeviceConfigReport.devConfigTemp2Report.tempValue6
                        : context.getResources().getString(R.string.devconfig_report_na)
                );
            }

            // The installer fields print any non-null value, an empty one included, and show the
            // not-available text only for null.
            company.setText(mDeviceConfigReport.devConfigInstallerReport.company != null
                    ? mDeviceConfigReport.devConfigInstallerReport.company
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            installer.setText(mDeviceConfigReport.devConfigInstallerReport.nameInstaller != null
                    ? mDeviceConfigReport.devConfigInstallerReport.nameInstaller
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            comment.setText(mDeviceConfigReport.devConfigInstallerReport.comment != null
                    ? mDeviceConfigReport.devConfigInstallerReport.comment
                    : context.getResources().getString(R.string.devconfig_report_na)
            );

            // Add signature picture
            String fileName = mDeviceConfigReport.devConfigInstallerReport.signatureRefId;
            // Signature images live in a pictures folder under the app-specific external files
            // directory. mkdirs makes sure that folder exists before the lookup.
            File pictureDir = new File(Application.getInstance().getExternalFilesDir(null),  "pictures/");
            pictureDir.mkdirs();
            // The file name is taken unchanged from signatureRefId and joined onto the folder
            // path.
            File myFile = new File(pictureDir + "/" + fileName);

            // Check if file exists
            if (myFile.exists()) {
                // The Uri carries only the absolute path, with no scheme. It is set before page 3
                // is drawn so the signature appears in the PDF; if no file exists, the view keeps
                // whatever image the layout gives it.
                Uri fileUri = Uri.parse(myFile.getAbsolutePath());
                signatureView.setImageURI(fileUri);
            }

        }else {
            // Set all fields to empty strings
            temp1State.setText("");
            // Blanking covers the state, type and six value fields of both groups and the
            // installer texts. Labels and the signature image are left as the layout defines them.
            temp1Type.setText("");
            temp1_1.setText("");
            temp1_2.setText("");
            temp1_3.setText("");
            temp1_4.setText("");
            temp1_5.setText("");
            temp1_6.setText("");

            temp2State.setText("");
            temp2Type.setText("");
            temp2_1.setText("");
            temp2_2.setText("");
            temp2_3.setText("");
            temp2_4.setText("");
            temp2_5.setText("");
            temp2_6.setText("");

            company.setText("");
            date.setText("");
            installer.setText("");
            comment.setText("");
        }

        // Same footer format as pages 1 and 2, with 3 as both the page number and the total.
        pageNr3.setText(context.getResources().getString(R.string.devconfig_report_pdf_page) + " 3 " + context.getResources().getString(R.string.devconfig_report_pdf_sum_page) + " 3");
    }


    /**
     * True only for MEDIA_MOUNTED, where shared storage can be read and written; every other
     * state, read-only included, returns false.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the text for one digital input as "<config text> : <value>", with true written as 1
     * and false as 0. For example, ACTIVATED with true gives "<enabled> : 1". A null value drops
     * the " : <value>" suffix for DEACTIVATED, ACTIVATED, DAUERBETRIEB and NOTHING. DAUERBETRIEB is shown
     * as permanent operation only for input 1; inputs 2 to 4 get the devcfg_tco_na text without a
     * value. Any config not listed gives an empty string. digInConfig must be non-null because
     * equals is called on it.
     */
    private static String concatDiginString(Context context, int diginNr, Boolean diginValue, DeviceConfigDigIn.DigIns digInConfig){

        // Check if digin value is available
        Integer diginValueToString = null;
        // The Boolean becomes 1 or 0 only when present, so each branch below can drop the " :
        // value" suffix by testing this Integer for null.
        if( diginValue != null ) {
            diginValueToString = (diginValue ? 1 : 0);
        }

        // Branches are tried in the order DEACTIVATED, ACTIVATED, DAUERBETRIEB, NOTHING, and each
        // one returns, so exactly one text is built per call.
        if( digInConfig.equals(DeviceConfigDigIn.DigIns.DEACTIVATED) ){
            return diginValueToString != null
                    ? context.getResources().getString(R.string.devcfg_digin_disabled) + " : " + diginValueToString
                    : context.getResources().getString(R.string.devcfg_digin_disabled);
        }else if( digInConfig.equals(DeviceConfigDigIn.DigIns.ACTIVATED) ){
            return diginValueToString != null
                    ? context.getResources().getString(R.string.devcfg_digin_enabled) + " : " + diginValueToString
                    : context.getResources().getString(R.string.devcfg_digin_enabled);
        }else if( digInConfig.equals(DeviceConfigDigIn.DigIns.DAUERBETRIEB) ){
            if(diginNr == 1){
                return diginValueToString != null
                        ? context.getResources().getString(R.string.digin_permanent) + " : " + diginValueToString
                        : context.getResources().getString(R.string.digin_permanent);
            }else {
                return context.getResources().getString(R.string.devcfg_tco_na);
            }
        }else if( digInConfig.equals(DeviceConfigDigIn.DigIns.NOTHING)){
            // NOTHING appends the value only when a value was given.
            return diginValueToString != null
                    ? context.getResources().getString(R.string.devcfg_tco_na) + " : " + diginValueToString
                    : context.getResources().getString(R.string.devcfg_tco_na);
        }

        else {
            return "";
        }
    }

    /**
     * Maps the string form of a check state to its display text. Callers pass String.valueOf of a
     * non-null value, so stateUserInput is never null here, which matters because a switch on a
     * null String throws NullPointerException. NO_SELECTION shares the not-available resource that
     * NA reader types use.
     */
    private static String getUserInputStateText(Context context, String stateUserInput){
        String resultString;
        switch (stateUserInput){
            case "NO_SELECTION":
                resultString = context.getResources().getString(R.string.devcfg_temp_na);
                break;
            case "OK":
                resultString = context.getResources().getString(R.string.devconfig_report_spinner_ok);
                break;
            case "NOK":
                resultString = context.getResources().getString(R.string.devconfig_report_spinner_nok);
                break;
            case "NOT_AVAILABLE":
                resultString = context.getResources().getString(R.string.devconfig_report_spinner_not_available);
                break;
            case "NOT_TESTABLE":
                resultString = context.getResources().getString(R.string.devconfig_report_spinner_not_testable);
                break;
            case "NOT_INSTALLED":
                resultString = context.getResources().getString(R.string.devconfig_report_not_installed);
                break;
            case "NOT_CONNECTED":
                resultString = context.getResources().getString(R.string.devconfig_report_spinner_not_connected);
                break;
            default:
                // Any name outside the seven cases, for example a state newly added to the model,
                // prints "?" instead of failing.
                resultString = "?";
                break;
        }
        return resultString;
    }

    /**
     * Opens the file from the latest createPDFReport call in an external PDF viewer. The path is
     * rebuilt from mPdfFileName and the same folder string, so it finds the file only if that call
     * actually wrote it in this process. FileProvider.getUriForFile throws
     * IllegalArgumentException if the file lies outside the paths configured for the
     * package-name-plus-".fileProvider" authority, so this folder must stay covered by that
     * configuration.
     */
    public static void showPDFContent(Context context){

        // Create the intent
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Create a file object for the PDF file
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/idem_installation/" + mPdfFileName);

        // Get the content URI for the file using FileProvider
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", file);

        // Create the intent to open the PDF file
        intent.setDataAndType(uri, "application/pdf");
        // setFlags replaces any existing flags. The read-URI grant lets the chosen viewer open the
        // content URI, and NO_HISTORY keeps the viewer out of the back stack once the user leaves
        // it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Start the activity to open the PDF file
        PackageManager packageManager = context.getPackageManager();
        // Without a PackageManager, the method returns without opening anything or telling the
        // user.
        if (packageManager != null) {
            // An ActivityNotFoundException from startActivity is caught and dropped, so a failure
            // to start the viewer shows no message.
            try {
                // Checks that some activity can handle a PDF view before starting the chooser. If
                // none can, a long toast asks the user to install a viewer.
                if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    // The chooser wraps the view intent, so the user picks a viewer on each call.
                    // Its title is a fixed English string, not a resource.
                    context.startActivity(Intent.createChooser(intent, "Open File"));
                } else {
                    // No PDF viewer app installed, notify the user
                    Toast.makeText(context, context.getResources().getString(R.string.hint_install_pdf_viewer), Toast.LENGTH_LONG).show();
                }
            } catch (ActivityNotFoundException e) {
                // Ignored
            }
        }
    }
}
