/*
 * Shows one system test in a dialog, lets the user run it and mark it passed or failed, and
 * reports the outcome to the server through the hosting ServiceConnectedActivity. The test and its
 * index come in through the constructor. Running the test stores a SystemTestResult in mResult.
 * Each button press or incoming EventBus event then changes that result or the image path and
 * calls updateUI to redraw buttons, text and image. Advanced tests also launch a scan, a camera
 * capture or a PDF report; the camera path keeps its target file in a static field that the
 * photo-taken event later reads.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.app.android.core.test.SystemTest;
import com.solmetor.app.android.core.test.SystemTestResult;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.SystemTestPhotoTakenEvent;
import eu.ralvara.app.event.SystemTestsEvent;
import eu.ralvara.app.helper.Base64RequestHandler;
import eu.ralvara.app.helper.PhotoCompressHelper;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SystemTestUserTestDialog extends DialogFragment {

    public static final String TAG = "SystemTestDlg";
    private static final String USER_RESULT_OK_MSG="user set result:ok";
    private static final String USER_RESULT_NOK_MSG="user set result:failed";
    /**
     * Static so the target file chosen before the camera starts is still known when
     * SystemTestPhotoTakenEvent arrives, even if another dialog instance handles it; only the
     * CaptureImage branch sets it.
     */
    private static File advancedTestRequestedFile=null;

    /**
     * Uses the argument constructor, so the test lives only in fields. If the framework rebuilds
     * the fragment with the no-argument constructor, mTest is null and updateUI then disables the
     * run and result buttons.
     */
    public static SystemTestUserTestDialog newInstance(SystemTest systemTest, int testIndex) {
        return new SystemTestUserTestDialog(systemTest, testIndex);
    }

    TextView tv_test_name;
    TextView tv_test_description;
    TextView tv_test_precond;
    TextView tv_test_result_msg;
    private ImageView mImageView;
    private Button btn_run_test;
    private Button btn_test_ok;
    private Button btn_test_failed;
    private Button btn_close;

    private SystemTest mTest=null;
    /**
     * -1 means no index: runAdvancedUiTest does nothing for a negative index, and incoming results
     * are matched against this value.
     */
    private int mTestIndex=-1;
    /**
     * Null until the test has run or a matching SystemTestsEvent arrives; updateUI hides both
     * result buttons while it is null.
     */
    private SystemTestResult mResult=null;
    /**
     * Absolute path of the captured image to show; null or empty hides the image view.
     */
    private String mImage2Display=null;
    /**
     * Built on the first image display and shut down in onDestroy.
     */
    private Picasso mPicasso=null;

    public SystemTestUserTestDialog() {
    }

    public SystemTestUserTestDialog(SystemTest t,int index) {
        mTest=t;
        mTestIndex=index;
        mResult=null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy, so both onEventMainThread handlers receive
        // events for as long as the fragment lives.
        EventBus.getDefault().register(this);
        setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View mView = View.inflate(getActivity(), R.layout.dialog_system_test, null);

        AlertDialog d = new AlertDialog.Builder(getContext(),R.style.AlertDialogStyleDiag)
                .setView(mView)
                .setCancelable(false)
                .create();

        if (mView != null) {
            tv_test_name = mView.findViewById(R.id.test_name);
            tv_test_description = mView.findViewById(R.id.test_description);
            tv_test_precond = mView.findViewById(R.id.test_precond);
            tv_test_result_msg = mView.findViewById(R.id.test_result_msg);
            mImageView = mView.findViewById(R.id.image);
            btn_run_test=mView.findViewById(R.id.btn_run_test);
            btn_test_ok=mView.findViewById(R.id.btn_test_ok);
            btn_test_failed=mView.findViewById(R.id.btn_test_failed);
            btn_close=mView.findViewById(R.id.btn_close);
            // Buttons are null-checked before listeners are attached, so a layout without one of
            // them still works.
            if (btn_run_test != null) {
                btn_run_test.setOnClickListener(this::onRunTest);
            }
            if (btn_test_ok != null) {
                btn_test_ok.setOnClickListener(this::onTestOk);
            }
            if (btn_test_failed != null) {
                btn_test_failed.setOnClickListener(this::onTestFailed);
            }
            if (btn_close != null) {
                btn_close.setOnClickListener(this::onClose);
            }
            // Runs once at creation so the dialog opens showing the current mTest and mResult.
            updateUI();
        }

        return d;
    }

    private void updateUI()
    {
        // An absent or non-UI test gets the three action buttons disabled and no text or image;
        // the close button stays usable.
        if(mTest==null || mTest.isUiTest()==false)
        {
            if(btn_run_test!=null && btn_test_ok!=null && btn_test_failed!=null)
            {
                btn_run_test.setEnabled(false);
                btn_test_ok.setEnabled(false);
                btn_test_failed.setEnabled(false);
            }
            return;
        }

        tv_test_name.setText(mTest.getId());
        tv_test_description.setText(mTest.getDescription());
        // The preconditions row appears only when the test has some, shown after a fixed label
        // prefix.
        if(!StringUtils.isEmpty(mTest.getPreconditions()))
        {
            tv_test_precond.setText("Vorbereitung: "+mTest.getPreconditions());
            tv_test_precond.setVisibility(View.VISIBLE);
        }
        else
        {
            tv_test_precond.setVisibility(View.GONE);
        }


        if(btn_run_test!=null)
        {
            btn_run_test.setEnabled(true);
        }

        if(btn_test_ok!=null && btn_test_failed!=null && tv_test_result_msg!=null)
        {
            if(mResult!=null)
            {
                if(!StringUtils.isEmpty(mResult.getMessage()))
                {
                    tv_test_result_msg.setText(mResult.getMessage());
                }

                if(mResult.getResultState()== SystemTestResult.resultstate.TODO)
                {
                    btn_test_ok.setVisibility(View.VISIBLE);
                    btn_test_ok.setEnabled(true);
                    btn_test_failed.setVisibility(View.VISIBLE);
                    btn_test_failed.setEnabled(true);
                }
                else
                {
                    if(mResult.getResultState()== SystemTestResult.resultstate.OK )
                    {
                        btn_test_ok.setVisibility(View.VISIBLE);
                        btn_test_failed.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        btn_test_ok.setVisibility(View.INVISIBLE);
                        btn_test_failed.setVisibility(View.VISIBLE);
                    }

                    btn_test_ok.setEnabled(false);
                    btn_test_failed.setEnabled(false);
                }
            }
            else
            {
                btn_test_ok.setVisibility(View.INVISIBLE);
                btn_test_failed.setVisibility(View.INVISIBLE);
            }
        }

        displayTestImage();
    }

    /**
     * Needs mResult non-null and a host activity that is a ServiceConnectedActivity. Sends a
     * SYSTEM_TESTS DriverAction carrying the driver's unique id, a fixed action string, the test
     * index as text, the state's string form and the result message; for example, index 4 is sent
     * as "4".
     */
    private void updateTestResult()
    {
        //user tests will only be reported back to server if the test is not ToDo anymore or advanced
        if(mResult.getResultState()!= SystemTestResult.resultstate.TODO || mTest.isAdvancedUiTest()==true) {
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.SYSTEM_TESTS, "FINE_ILLDOITMYSELF", Integer.toString(mTestIndex), mResult.getResultState().toString(), null, mResult.getMessage())));
        }
    }

    private void runAdvancedUiTest()
    {
        // Returns early for a non-advanced test, a missing test or a missing index.
        if(mTest==null || mTestIndex<0 || mTest.isAdvancedUiTest()==false)
        {
            return;
        }

        // The test id selects which external action runs; an unknown id does nothing.
        if("ScanHelper".equals(mTest.getId()))
        {
            // Adds a headless ScanHelper fragment to the host activity and requests a scan whose
            // key embeds the test index; for example, index 3 gives system_test_idx_3.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ScanHelper scanHelper = new ScanHelper();
            ft.add(scanHelper, "scan-helper").commit();
            scanHelper.requestScancode("system_test_idx_"+Integer.toString(mTestIndex), getActivity());
        }
        else if("CaptureImage".equals(mTest.getId()))
        {
            // The target file sits under pictures/ in the app's external files directory, named
            // SystemTestImage_ plus a yyyyMMdd-HHmmss timestamp; Locale.US keeps the digits ASCII
            // on any device locale. onDismissAdvancedUiTest later deletes pictures by this same
            // prefix.
            File pictureDir = new File(Application.getInstance().getExternalFilesDir(null), "pictures/");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            String date = sdf.format(new Date());
            advancedTestRequestedFile = new File(pictureDir, "SystemTestImage_" + date + ".jpg");

            // The camera app writes through a FileProvider content URI whose authority is the
            // package name plus .fileProvider, so it has to match the provider the app declares.
            Uri uri = FileProvider.getUriForFile(getContext(),getContext().getApplicationContext().getPackageName()+ ".fileProvider", advancedTestRequestedFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // On API 21 and below the URI is also placed in ClipData, because grant flags cover
            // the intent's data and ClipData, not the EXTRA_OUTPUT extra; write permission is
            // granted there as well.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                intent.setClipData(ClipData.newRawUri("", uri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else
            {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The capture is started from the host activity, so its result goes to that activity
            // with TAKE_SYSTEMTEST_PICTURE rather than to this fragment; the context must be an
            // Activity for the cast.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            ((Activity)getContext()).startActivityForResult(intent, Application.Requests.TAKE_SYSTEMTEST_PICTURE);
        }
        else if("CreatePdf".equals(mTest.getId()))
        {
            // Builds the report and opens it only when a name comes back; the name is null below
            // KitKat or after a write error.
            TemperatureLogReportHelperTest h=new TemperatureLogReportHelperTest();

            String pdfName = h.createPDFReport(getContext());
            if (pdfName != null) {
                h.showPDFContent(getContext());
            }
        }
    }

    private void onDismissAdvancedUiTest()
    {
        // Looks up the picture manager component by name and asks it to delete pictures with the
        // SystemTestImage_ prefix used for captures; if the component is absent, nothing is
        // deleted.
        IPictureMgr picMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
        if (picMgr != null) {
                picMgr.deletePictures("SystemTestImage_");
        }
    }

    private void runActualTest()
    {
        if(mTest!=null) {
            // The result is reported before any advanced action starts, so the report does not
            // wait on the scan, capture or PDF.
            mResult = mTest.runUiTest(getActivity());
            updateTestResult();

            if(mTest.isAdvancedUiTest()==true)
            {
                runAdvancedUiTest();
            }
        }
    }

    private void onRunTest(View view)
    {
        // Redraws afterwards so the result buttons match the new mResult.
        runActualTest();
        updateUI();
    }

    private void onTestOk(View view)
    {
        if(mResult!=null)
        {
            // Appends the fixed ok text on a new line: a previous message x becomes x, a newline,
            // then user set result:ok, and an empty message becomes just the fixed text. Once the
            // state is OK, updateUI disables both buttons, so the UI can trigger this only once
            // per result.
            mResult.setValue(SystemTestResult.resultstate.OK);
            String prevMsg=mResult.getMessage();
            String newMsg=(!StringUtils.isEmpty(prevMsg)?prevMsg+"\n":"")+USER_RESULT_OK_MSG;
            mResult.setMessage(newMsg);
            updateTestResult();
        }
        updateUI();
    }

    private void onTestFailed(View view)
    {
        if(mResult!=null)
        {
            // Same as onTestOk, but sets NOK and appends the failed text.
            mResult.setValue(SystemTestResult.resultstate.NOK);
            String prevMsg=mResult.getMessage();
            String newMsg=(!StringUtils.isEmpty(prevMsg)?prevMsg+"\n":"")+USER_RESULT_NOK_MSG;
            mResult.setMessage(newMsg);
            updateTestResult();
        }
        updateUI();
    }

    private void onClose(View view)
    {
        // Advanced tests have their captured pictures removed before the dialog closes.
        if(mTest!=null && mTest.isAdvancedUiTest()==true) {
            onDismissAdvancedUiTest();
        }
        dismiss();
    }

    public void onEventMainThread(SystemTestsEvent event) {
        if (event != null && event.getTestData() != null) {
            ArrayList<SystemTestResult> testResults=event.getTestData().getResults();
            int oneResultIndex=event.getTestData().getOneResultIndex();
            // Accepts only a single-result payload addressed to this dialog's index, for example
            // mTestIndex 2 with one result and getOneResultIndex 2. Any other event only refreshes
            // the UI, and a negative mTestIndex never matches because the index must be
            // non-negative.
            if(testResults!=null && testResults.size()==1 && oneResultIndex>=0 && oneResultIndex==mTestIndex)
            {
                mResult=testResults.get(0);
            }
        }
        updateUI();
    }

    public void onEventMainThread(SystemTestPhotoTakenEvent event) {
        // A cancelled or failed capture only refreshes the UI.
        if (event != null && event.resultCode==Activity.RESULT_OK) {
            if(advancedTestRequestedFile!=null) {
                // Copied into a final local for the background task; clearing mImage2Display keeps
                // the image hidden while scaling runs.
                final File file2Display=advancedTestRequestedFile;
                mImage2Display=null;
                AsyncTask<File, Integer, String> scalingTask = new AsyncTask<File, Integer, String>() {
                    @Override
                    protected String doInBackground(File... params) {
                        File inputFile = params[0];
                        // Scaling runs off the main thread; onPostExecute runs back on the main
                        // thread, where touching views is allowed.
                        return PhotoCompressHelper.executePhotoScalingTask(inputFile);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Sets the captured file's path for display once scaling has finished.
                        mImage2Display=file2Display.getAbsolutePath();
                        updateUI();
                    }
                };
                scalingTask.execute(new File[]{file2Display});
                // Returning skips the immediate refresh; onPostExecute redraws instead.
                return;
            }
        }
        updateUI();
    }

    private void displayTestImage() {
        if (mImageView==null)
        { return; }

        if(mImage2Display!=null && mImage2Display.length()>0)
        {
            mImageView.setVisibility(View.VISIBLE);
            // One Picasso instance per dialog, with the Base64 handler added to its request
            // handlers.
            if (mPicasso == null) {
                mPicasso = new Picasso.Builder(getContext())
                        .addRequestHandler(new Base64RequestHandler())
                        .build();
            }
            mPicasso
                    .load("file://"+ mImage2Display)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(mImageView);

            // Tapping opens the image in an external viewer through a FileProvider content URI
            // with a read grant; nothing happens if no app can handle it.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    File file = FileAccessHelper.getFile(mImage2Display);

                    Uri contentURI = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileProvider", file);
                    intent.setDataAndType(contentURI, "image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (intent.resolveActivity(mImageView.getContext().getPackageManager()) != null) {
                        mImageView.getContext().startActivity(intent);
                    }
                }
            });

        }
        else
        {
            mImageView.setVisibility(View.GONE);
        }
    }
    // class to create a test PDF file with an empty temperature report page

    public class TemperatureLogReportHelperTest {

        Context mContext;
        /**
         * Set by createPDFReport and read by showPDFContent, so showPDFContent must run on the
         * same instance after createPDFReport.
         */
        String mPdfFileName;

        public String createPDFReport(Context context) {

            // PdfDocument needs KitKat or later, so older devices get null and no report.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                return null;

            mContext = context;

            // One page, 842 wide and 595 high, numbered 1.
            PdfDocument document = new PdfDocument();
            // create a page description
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(842  , 595, 1).create();

            PdfDocument.Page page = document.startPage(pageInfo);
            // The template is measured with EXACTLY specs equal to the canvas size, so it lays out
            // to fill the whole page before being drawn onto it.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getWidth(), View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getHeight(), View.MeasureSpec.EXACTLY);

            View content;
            LayoutInflater infl = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            content = infl.inflate(R.layout.templog_report_pdf_page, null);

            // Switches the template to its no-data state before measuring, so the hidden table
            // takes no space.
            createEmptyPage(content);

            // now layout template with new page information

            content.measure(widthMeasureSpec, heightMeasureSpec);
            content.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());
            content.draw(page.getCanvas());
            document.finishPage(page);

            mPdfFileName = "Temperaturverlauf_SYSTEMTEST.pdf";

            // The file is written only when storage is mounted and, below API 30,
            // WRITE_EXTERNAL_STORAGE is granted. Otherwise the document is only closed and the
            // name is still returned without a file; showPDFContent detects this by checking that
            // the file exists.
            if (isExternalStorageWritable()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Log.e("CreatePDF", "Permission for writing external storage set");
                    try {

                        // The target is idem_temperature inside the public documents directory,
                        // created if missing; an existing report with the same name is deleted
                        // first so each run writes a fresh file.
                        File mainDirectory = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
                        // now store contents to a file
                        File path = FileAccessHelper.getFile(mainDirectory, "idem_temperature");
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        File file = FileAccessHelper.getFile(path, mPdfFileName);

                        if (file.exists()) {
                            file.delete();
                            file = FileAccessHelper.getFile(path, mPdfFileName);
                        }

                        FileOutputStream fileOutputStream = FileAccessHelper.getFileOutputStream(file);
                        // The stream is closed even if writing fails; an IOException then closes
                        // the document and returns null.
                        try {
                            document.writeTo(fileOutputStream);
                        } finally {
                            fileOutputStream.close();
                        }
                        document.close();

                    } catch (IOException e) {
                        Log.e("CreatePDF", "Error generating file", e);
                        document.close();
                        return null;
                    }
                } else {
                    Log.e("CreatePDF", "No permission for writing external storage set");
                    document.close();
                }
            } else {
                Log.e("CreatePDF", "No external storage available to read and write");
                document.close();
            }
            return mPdfFileName;
        }

        private void createEmptyPage(View view) {
            TextView tv=view.findViewById(R.id.no_tempdata);
            TableLayout table=view.findViewById(R.id.table);

            // Shows the no-data text and hides the table, which gives an empty report page.
            tv.setVisibility(View.VISIBLE);
            table.setVisibility(View.GONE);

        }


        /**
         * Storage counts as writable only when its state is MEDIA_MOUNTED; read-only or absent
         * storage gives false.
         */
        private boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
        }


        public void showPDFContent(Context ctx)
        {
            File mainDirectory = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
            File path = FileAccessHelper.getFile(mainDirectory, "idem_temperature" + "/" +mPdfFileName);
            // Returns quietly if no name was set or the file was never written. Otherwise it asks
            // for a PDF viewer and shows a hint toast when none starts.
            if (mPdfFileName == null || !path.exists()) {
                return;
            }
            if(!IntentHelper.startContentShareActivity(ctx, Intent.ACTION_VIEW, FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".fileProvider", path), "application/pdf"))
            {
                Toast.makeText(ctx, ctx.getResources().getString(R.string.hint_install_pdf_viewer), Toast.LENGTH_LONG).show();
            }

        }
    }
}
