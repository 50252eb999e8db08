/*
 * Shows a truck device configuration report in up to ten section views and drives a remote report
 * manager by sending messages through the host activity. When the fragment starts, it requests the
 * report. Report events from the event bus go to updateUI, which shows, hides or fills the
 * sections and enables the two buttons according to the report state. Edits in a section come back
 * through the listener methods and are forwarded as DriverAction messages carrying a DEVRPTMGR
 * command. Sending builds a PDF, offers to open it and issues DOITNOW; stopping pauses updates and
 * resets the manager once the report is DONE. The host activity must be a
 * ServiceConnectedActivity, and a MainActivity when the fragment resumes.
 */
package eu.ralvara.app.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DeviceConfigReportEvent;
import eu.ralvara.app.event.DeviceConfigReportUpdatedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.TBConfigReportPDFHelper;
import eu.ralvara.app.widget.boxconfig.report.DevCfgReportDiginView;
import eu.ralvara.app.widget.boxconfig.report.DevCfgReportFMSView;
import eu.ralvara.app.widget.boxconfig.report.DevCfgReportGPSView;
import eu.ralvara.app.widget.boxconfig.report.DevCfgReportIgnitionView;
import eu.ralvara.app.widget.boxconfig.report.DevCfgReportInstallerView;
import eu.ralvara.app.widget.boxconfig.report.DevCfgReportOnlineStateView;
import eu.ralvara.app.widget.boxconfig.report.DevCfgReportTachographView;
import eu.ralvara.app.widget.boxconfig.report.DevCfgReportTempView;
import eu.ralvara.app.widget.boxconfig.report.DevCfgReportVehicleView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

public class TruckBoxConfigReportFragment extends EventBusFragment implements IDeviceConfigReportChangeReqListener {

    /**
     * Acts as a focus sink. Touching the send button moves focus here, and the focus listener set
     * in onCreateView then hides the soft keyboard.
     */
    private View report_frame;
    private Button mBtnSendReport = null;
    private Button mBtnResetReport = null;
    private NestedScrollView mScrollview = null;

    /**
     * Holds the latest report passed to updateUI. It is null until the first event arrives, and
     * send, reset and onStop read it.
     */
    public DeviceConfigReport mDeviceConfigReport;

    /**
     * Each section view may be absent from the layout, so every use below checks for null first.
     */
    public DevCfgReportVehicleView mVehicleReportView;
    public DevCfgReportTachographView mTachoReportView;
    public DevCfgReportFMSView mFmsReportView;
    public DevCfgReportGPSView mGPSReportView;
    public DevCfgReportOnlineStateView mOnlineStateReportView;
    public DevCfgReportDiginView mDiginReportView;
    public DevCfgReportIgnitionView mIgnitionReportView;
    public DevCfgReportTempView mTemp1ReportView;
    public DevCfgReportTempView mTemp2ReportView;
    public DevCfgReportInstallerView mInstallerReportView;

    /**
     * Set to true in onCreateView and cleared after updateUI first shows the OBU change toast, so
     * that automatic hint appears at most once per view creation.
     */
    public Boolean bShowObuChangeHint = false;

    public static TruckBoxConfigReportFragment newInstance() {
        return new TruckBoxConfigReportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_truckboxconfig_report, container, false);

        report_frame = rootView.findViewById(R.id.send_frame);
        mBtnSendReport = (Button) rootView.findViewById(R.id.report_send);
        mScrollview = (NestedScrollView) rootView.findViewById(R.id.scrollview);
        mBtnResetReport = (Button) rootView.findViewById(R.id.report_reset);

        // findViewById returns null for an id missing from the layout, and then no listener is
        // registered. Registering this fragment routes the section's edit requests to
        // OnChangeReportValueReq and OnConfirmObuImeiReq.
        mVehicleReportView = (DevCfgReportVehicleView) rootView.findViewById(R.id.tbc_report_vehicle);
        if(mVehicleReportView != null)
            mVehicleReportView.setConfigChangeReqListener(this);

        mTachoReportView = (DevCfgReportTachographView) rootView.findViewById(R.id.tbc_report_tacho);
        if(mTachoReportView != null)
            mTachoReportView.setConfigChangeReqListener(this);

        mFmsReportView  = (DevCfgReportFMSView) rootView.findViewById(R.id.tbc_report_fms);
        if(mFmsReportView != null)
            mFmsReportView .setConfigChangeReqListener(this);

        mGPSReportView  = (DevCfgReportGPSView) rootView.findViewById(R.id.tbc_report_gps);
        if(mGPSReportView != null)
            mGPSReportView.setConfigChangeReqListener(this);

        mOnlineStateReportView  = (DevCfgReportOnlineStateView) rootView.findViewById(R.id.tbc_report_online_state);
        if(mOnlineStateReportView != null)
            mOnlineStateReportView.setConfigChangeReqListener(this);

        mDiginReportView  = (DevCfgReportDiginView) rootView.findViewById(R.id.tbc_report_digin);
        if(mDiginReportView != null)
            mDiginReportView.setConfigChangeReqListener(this);

        mIgnitionReportView  = (DevCfgReportIgnitionView) rootView.findViewById(R.id.tbc_report_ignition);

        if(mIgnitionReportView != null)
            mIgnitionReportView.setConfigChangeReqListener(this);

        mTemp1ReportView  = (DevCfgReportTempView) rootView.findViewById(R.id.tbc_report_temp1);

        if(mTemp1ReportView != null)
            mTemp1ReportView.setConfigChangeReqListener(this);

        mTemp2ReportView  = (DevCfgReportTempView) rootView.findViewById(R.id.tbc_report_temp2);
        if(mTemp2ReportView != null)
            mTemp2ReportView.setConfigChangeReqListener(this);

        mInstallerReportView  = (DevCfgReportInstallerView) rootView.findViewById(R.id.tbc_report_installer);
        if(mInstallerReportView != null)
            mInstallerReportView.setConfigChangeReqListener(this);

        // Both buttons start disabled. updateUI enables them only after a report with a suitable
        // state has arrived.
        if(mBtnSendReport !=null) {
            mBtnSendReport.setEnabled(false);
            // The click handler is registered only when SDK_INT is at least KITKAT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) mBtnSendReport.setOnClickListener(v -> OnSendConfigReportReq());
        }
        if(mBtnResetReport !=null) {
            mBtnResetReport.setEnabled(false);
            mBtnResetReport.setOnClickListener(v -> OnResetConfigReportReq());
        }
        if(mBtnSendReport !=null) {
            // Sets the label to the "send" text. OnSendConfigReportReq switches it to the "sent"
            // text, and confirming the IMEI or resetting restores it.
            mBtnSendReport.setText(getResources().getString(R.string.devconfig_report_send));

            // Returning false leaves the touch unconsumed, so the click still fires. Focus moves
            // to report_frame first, taking it away from any edit field in a section.
            mBtnSendReport.setOnTouchListener((v, event) -> {
                report_frame.requestFocus();
                return false;
            });
        }
        // Hides the soft keyboard whenever report_frame gains focus, using that view's window
        // token.
        report_frame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null)imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // Re-arms the one-time OBU change hint each time the view is created.
        bShowObuChangeHint = true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast to MainActivity throws a ClassCastException if the fragment is hosted by any
        // other activity.
        Common.updateActionbarTitle(getActivity(), getString(R.string.devconfig_button_config_report));
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }


    @Override
    public void onStart() {
        // Requests the TCTRUCK report with a 30000 ms timeout. The reply callback does nothing, so
        // the screen is updated only through the event-bus handlers below.
        super.onStart();
        //request device report
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DEVRPTUI, DeviceConfigReport.Type.TCTRUCK.toString())),
                message -> {
                    // No callback
                }, 30000);

    }

    /**
     * Tells the report manager to pause updates before the fragment stops. The two trailing
     * arguments are null here, while the other commands pass empty strings.
     */
    @Override
    public void onStop() {
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                        DriverAction.Type.DEVRPTMGR,
                        DeviceConfigReport.Cmd.PAUSE_UPDATES.toString(),
                        null,
                        null)));

        // Runs after super.onStop and still uses getActivity. A report that reached DONE is reset
        // in the manager, and onPause is then called directly.
        super.onStop();

        //if report is done -> reset mgr
        if (mDeviceConfigReport != null && mDeviceConfigReport.state == DeviceConfigReport.State.DONE){
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                    new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                            DriverAction.Type.DEVRPTMGR,
                            DeviceConfigReport.Cmd.RESET.toString(),
                            "",
                            "")));
            onPause();
        }
    }


    //EVENTBUS --------------------------------------------------------------

    public void onEventMainThread(DeviceConfigReportEvent event) {
        // Every full report event is rendered through updateUI. The handler runs on the main
        // thread because the views are touched.
        updateUI(event.getDeviceReport());
    }

    /**
     * The event's content is ignored. The handler only asks for the TCTRUCK_SIGNALS variant of the
     * report, which updateUI recognises by its dataRequestedType.
     */
    public void onEventMainThread(DeviceConfigReportUpdatedEvent event) {

        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DEVRPTUI, DeviceConfigReport.Type.TCTRUCK_SIGNALS.toString())),
                message -> {
                    // No callback
                }, 30000);
    }

    //EVENTBUS --------------------------------------------------------------

    //ACTIVITY SYNC
    public void updateUI(DeviceConfigReport dvcRpt)
    {
        // The report is stored before the null check. A null report therefore clears the field,
        // leaves the views unchanged and makes a later send a no-op.
        this.mDeviceConfigReport = dvcRpt;
        if(mDeviceConfigReport != null) {
            // signalsUpdate is true only for TCTRUCK_SIGNALS data with no pending OBU change.
            // Signals data whose vehicle report detects an OBU change yields false, and so does a
            // plain TCTRUCK report. Every section except the installer view receives this flag.
            boolean signalsUpdate = false;

            if(mDeviceConfigReport.dataRequestedType == DeviceConfigReport.Type.TCTRUCK_SIGNALS){
                if(this.mDeviceConfigReport.devConfigVehicleReport == null
                        || !this.mDeviceConfigReport.devConfigVehicleReport.isObuChangeDetected())
                    signalsUpdate = true;
            }

            // ERROR and DONE both skip the data refresh and leave the send button as it is. ERROR
            // also hides every section, while DONE leaves the sections as they were shown.
            if(mDeviceConfigReport.state == DeviceConfigReport.State.ERROR || mDeviceConfigReport.state == DeviceConfigReport.State.DONE) {
                if(this.mDeviceConfigReport.state == DeviceConfigReport.State.ERROR) {
                    if (mVehicleReportView != null) mVehicleReportView.setVisibility(View.GONE);
                    if (mTachoReportView != null) mTachoReportView.setVisibility(View.GONE);
                    if (mFmsReportView != null) mFmsReportView.setVisibility(View.GONE);
                    if (mGPSReportView != null) mGPSReportView.setVisibility(View.GONE);
                    if (mOnlineStateReportView != null) mOnlineStateReportView.setVisibility(View.GONE);
                    if (mDiginReportView != null) mDiginReportView.setVisibility(View.GONE);
                    if (mIgnitionReportView != null) mIgnitionReportView.setVisibility(View.GONE);
                    if (mTemp1ReportView != null) mTemp1ReportView.setVisibility(View.GONE);
                    if (mTemp2ReportView != null) mTemp2ReportView.setVisibility(View.GONE);
                    if (mInstallerReportView != null) mInstallerReportView.setVisibility(View.GONE);
                }
            } else {
                // For every other state, each section is made visible and enabled, which undoes
                // the disabling done in OnSendConfigReportReq, and is then given its own part of
                // the report.
                if (mVehicleReportView != null){
                    mVehicleReportView .setVisibility(View.VISIBLE);
                    mVehicleReportView.setEnabled(true);
                    // The vehicle section is the only one that also receives the report state.
                    mVehicleReportView.updateData(mDeviceConfigReport.devConfigVehicleReport, mDeviceConfigReport.state, signalsUpdate);
                }

                if (mTachoReportView != null){
                    mTachoReportView.setVisibility(View.VISIBLE);
                    mTachoReportView.setEnabled(true);
                    mTachoReportView.updateData(mDeviceConfigReport.devConfigTachoReport, signalsUpdate);
                }

                if (mFmsReportView != null){
                    mFmsReportView.setVisibility(View.VISIBLE);
                    mFmsReportView.setEnabled(true);
                    mFmsReportView.updateData(mDeviceConfigReport.devConfigFMSReport, signalsUpdate);
                }

                if (mGPSReportView != null) {
                    mGPSReportView.setVisibility(View.VISIBLE);
                    mGPSReportView.setEnabled(true);
                    mGPSReportView.updateData(mDeviceConfigReport.devConfigGPSReport, signalsUpdate);
                }

                if (mOnlineStateReportView != null){
                    mOnlineStateReportView.setVisibility(View.VISIBLE);
                    mOnlineStateReportView.setEnabled(true);
                    mOnlineStateReportView.updateData(mDeviceConfigReport.devConfigConnectionReport, signalsUpdate);
                }

                if (mDiginReportView != null){
                    mDiginReportView.setVisibility(View.VISIBLE);
                    mDiginReportView.setEnabled(true);
                    mDiginReportView.updateData(mDeviceConfigReport.devConfigDiginReport, signalsUpdate);
                }
                if (mIgnitionReportView != null){
                    mIgnitionReportView.setVisibility(View.VISIBLE);
                    mIgnitionReportView.setEnabled(true);
                    mIgnitionReportView.updateData(mDeviceConfigReport.devConfigIgnitionReport, signalsUpdate);
                }
                if (mTemp1ReportView != null){
                    mTemp1ReportView.setVisibility(View.VISIBLE);
                    mTemp1ReportView.setEnabled(true);
                    mTemp1ReportView.updateData(mDeviceConfigReport.devConfigTemp1Report, signalsUpdate);
                }
                if (mTemp2ReportView != null){
                    mTemp2ReportView.setVisibility(View.VISIBLE);
                    mTemp2ReportView.setEnabled(true);
                    mTemp2ReportView.updateData(mDeviceConfigReport.devConfigTemp2Report, signalsUpdate);
                }

                if (mInstallerReportView != null){
                    mInstallerReportView.setVisibility(View.VISIBLE);
                    mInstallerReportView.setEnabled(true);
                    // The installer section is refreshed without the signalsUpdate flag.
                    mInstallerReportView.updateData(mDeviceConfigReport.devConfigInstallerReport);
                }

                //warn for obu change
                if(mDeviceConfigReport.devConfigVehicleReport != null) {
                    // Scrolls to the top and shows the confirm-OBU-change toast only while the
                    // hint is armed. Clearing the flag stops later updates from repeating the
                    // toast until the view is recreated.
                    if (this.mDeviceConfigReport.devConfigVehicleReport.isObuChangeDetected() && bShowObuChangeHint) {

                        if(mScrollview != null) mScrollview.scrollTo(0, 0);
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.devcfg_confirm_obu_change), Toast.LENGTH_LONG).show();

                        bShowObuChangeHint = false;
                    }
                }

                //enable/disable send button
                if (mBtnSendReport != null) {
                    // Sending is possible only in READY. Every other non-ERROR, non-DONE state
                    // disables the button.
                    if (this.mDeviceConfigReport.state == DeviceConfigReport.State.READY)
                        mBtnSendReport.setEnabled(true);
                    else
                        mBtnSendReport.setEnabled(false);
                }
            }

            //enable/disable reset button
            if(this.mDeviceConfigReport.state != DeviceConfigReport.State.UNKNOWN){
                // Reset is allowed in every state except UNKNOWN, including ERROR and DONE. This
                // line has no null check, so the layout must contain report_reset.
                mBtnResetReport.setEnabled(true);
            }
            else{
                mBtnResetReport.setEnabled(false);
            }
        }
    }


    /**
     * Forwards a section edit to the manager as a CHANGE command, with the field's enum name and
     * the new value as its two arguments.
     */
    @Override
    public void OnChangeReportValueReq(DeviceConfigReport.UserInputFields field, String value) {
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                        DriverAction.Type.DEVRPTMGR,
                        DeviceConfigReport.Cmd.CHANGE.toString(),
                        field.toString(),
                        value)));
    }

    /**
     * Forwards the confirmed OBU IMEI. The send label is then restored to "send", since this path
     * may follow a send that set it to "sent".
     */
    @Override
    public void OnConfirmObuImeiReq(String value) {
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                        DriverAction.Type.DEVRPTMGR,
                        DeviceConfigReport.Cmd.CONFIRM_IMEI.toString(),
                        value,
                        "")));

        if(mBtnSendReport != null)mBtnSendReport.setText(getResources().getString(R.string.devconfig_report_send));
    }

    /**
     * A null report falls through to the confirmation dialog. A pending OBU change blocks the
     * reset and shows the same hint as sending does, and this check ignores bShowObuChangeHint.
     */
    public void OnResetConfigReportReq() {

        if (mDeviceConfigReport != null && mDeviceConfigReport.devConfigVehicleReport != null
                && this.mDeviceConfigReport.devConfigVehicleReport.isObuChangeDetected()) {

            // Scrolls to the top before the toast appears.
            if (mScrollview != null) mScrollview.scrollTo(0, 0);
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.devcfg_confirm_obu_change), Toast.LENGTH_LONG).show();
        } else {
            //Show confirm dialogue
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.devconfig_report_reset_confirm))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                                new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                                        DriverAction.Type.DEVRPTMGR,
                                        DeviceConfigReport.Cmd.RESET.toString(),
                                        "",
                                        "")));

                        // After the RESET command, the label goes back to "send" and the view
                        // scrolls to the top. The sections stay as they are until the next report
                        // event refreshes them.
                        if (mBtnSendReport != null)mBtnSendReport.setText(getResources().getString(R.string.devconfig_report_send));
                        if (mScrollview != null) mScrollview.scrollTo(0, 0);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void OnSendConfigReportReq() {

        // Nothing happens until a report has been received, or after updateUI was given null.
        if (mDeviceConfigReport == null) return;

        // While an OBU change is pending, the report cannot be sent. The user is scrolled to the
        // top and shown the confirmation hint instead, every time the button is pressed.
        if (mDeviceConfigReport.devConfigVehicleReport != null
                && this.mDeviceConfigReport.devConfigVehicleReport.isObuChangeDetected()) {

            if (mScrollview != null) mScrollview.scrollTo(0, 0);
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.devcfg_confirm_obu_change), Toast.LENGTH_LONG).show();
        } else {
            // The button is marked as "sent" and disabled, and every section is disabled to freeze
            // editing. updateUI re-enables the sections when a later report in a state other than
            // ERROR or DONE arrives.
            if (mBtnSendReport != null){
                mBtnSendReport.setText(getResources().getString(R.string.devconfig_report_sent));
                mBtnSendReport.setEnabled(false);
            }

            if (mVehicleReportView != null)mVehicleReportView.setEnabled(false);
            if (mTachoReportView != null)mTachoReportView.setEnabled(false);
            if (mFmsReportView != null)mFmsReportView.setEnabled(false);
            if (mGPSReportView != null)mGPSReportView.setEnabled(false);
            if (mOnlineStateReportView != null)mOnlineStateReportView.setEnabled(false);
            if (mDiginReportView != null)mDiginReportView.setEnabled(false);
            if (mIgnitionReportView != null)mIgnitionReportView.setEnabled(false);
            if (mTemp1ReportView != null)mTemp1ReportView.setEnabled(false);
            if (mTemp2ReportView != null) mTemp2ReportView.setEnabled(false);
            if (mInstallerReportView != null)mInstallerReportView.setEnabled(false);

            //PDF Report -------------------------------------
            TBConfigReportPDFHelper.createPDFReport(getContext(), mDeviceConfigReport);

            // The PDF is created before this dialog appears, and "yes" opens it. show() does not
            // block, so the DOITNOW command below is sent right away, whatever the user answers.
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.devconfig_report_pdf_open_file))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                        // Opens the PDF just generated, using the current context.
                        TBConfigReportPDFHelper.showPDFContent(getContext());
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            //--------------------------------------------------

            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                    new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                            DriverAction.Type.DEVRPTMGR,
                            DeviceConfigReport.Cmd.DOITNOW.toString(),
                            "",
                            "")));
        }
    }
}
