/*
 * Lets the user choose a start and end moment for a temperature log, either through date and time
 * picker dialogs or through presets for yesterday and the last 12 or 24 hours, and sends that
 * interval as a REQUEST_TEMP_LOG action to the hosting activity, which must be a
 * ServiceConnectedActivity. The interval lives in mStart and mEnd, which the pickers, presets and
 * requests read and write, and the date and time text views are refreshed from them. initAsset
 * supplies the asset id, Bluetooth address and capabilities and decides which request buttons are
 * shown; until it is called both stay invisible. updateData supplies a TempLogInterval whose
 * request state enables or disables the buttons, and a set TempLogResultsListener has its results
 * cleared before the interval is replaced or new data is requested.
 */
package eu.ralvara.app.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TemperatureAsset.AssetConnectionType;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogInterval;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TempLogIntervalView extends LinearLayout {

    private ImageView icExpand;
    private View filterContent;
    /**
     * Optional; every use checks for null, so the view works without a listener.
     */
    private TempLogResultsListener mTempLogResultsListener = null;
    private Button mBtnReqTempLogCloud;
    private Button mBtnReqTempLogBle;
    private TextView startDate;
    private TextView startTime;
    private TextView endDate;
    private TextView endTime;
    private View viewWrapper;
    /**
     * Target of BLE requests; when null, the BLE button stays disabled and updateInfo explains
     * why.
     */
    private String assetId = null;
    private String btAddress = null;
    private boolean enableCloud = false;
    private boolean enableBle = false;
    private boolean isConnectApp = false;
    private AssetConnectionType connType = null;
    private DatePickerDialog mDatepickerDialog = null;
    private AlertDialog mTimepickerDialog = null;
    /**
     * Chosen interval in local time; both are set by initDates during construction, so formatting
     * and requests never see null.
     */
    private Date mStart;
    private Date mEnd;
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private final SimpleDateFormat stf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Last state passed to updateData; null until then, which keeps both request buttons disabled.
     */
    private TempLogInterval tempLogInterval;
    private View info_wrapper;
    private TextView info;

    public TempLogIntervalView(Context context) {
        super(context);
        init(context);
    }

    public TempLogIntervalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogIntervalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The BLE button is shown only when BLE is enabled and the connection type is BLE_DATA or
     * BOTH; INVISIBLE keeps the button's layout space. updateState(false) then recomputes the
     * enabled state from the last known request state.
     */
    public void initAsset(String assetId, String btAddress, AssetConnectionType connType, boolean enableCloud, boolean enableBle, boolean isConnectApp) {
        this.assetId = assetId;
        this.btAddress = btAddress;
        this.connType = connType;
        this.enableCloud = enableCloud;
        this.enableBle = enableBle;
        this.isConnectApp = isConnectApp;

        mBtnReqTempLogCloud.setVisibility(enableCloud ? VISIBLE : INVISIBLE);
        mBtnReqTempLogBle.setVisibility(enableBle && (connType == AssetConnectionType.BLE_DATA || connType == AssetConnectionType.BOTH) ? VISIBLE : INVISIBLE);
        updateState(false);
        updateInfo();
    }

    public void setTempLogResultsListener(TempLogResultsListener tempLogResultsListener) {
        mTempLogResultsListener = tempLogResultsListener;
    }

    private void init(Context context) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Inflating with this as root attaches the layout directly to this LinearLayout.
        View view = layoutInflater.inflate(R.layout.view_temp_log_filter, this);

        icExpand = view.findViewById(R.id.ic_expand);
        filterContent = view.findViewById(R.id.temp_log_time_filter_content);

        // The filter content starts expanded, so the icon starts as the collapse arrow.
        icExpand.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        // The current visibility is passed as isVisible, so each click flips between expanded and
        // collapsed.
        icExpand.setOnClickListener(v -> setViewVisibilityExpandIcon(filterContent, icExpand, filterContent.getVisibility() == VISIBLE));

        viewWrapper = view.findViewById(R.id.view_wrapper_interval);

        startDate = view.findViewById(R.id.start_date);
        startTime = view.findViewById(R.id.start_time);
        endDate = view.findViewById(R.id.end_date);
        endTime = view.findViewById(R.id.end_time);
        View viewStartDate = view.findViewById(R.id.view_start_date);
        View viewStartTime = view.findViewById(R.id.view_start_time);
        View viewEnd = view.findViewById(R.id.view_end_date);
        View viewEndTime = view.findViewById(R.id.view_end_time);
        View updateEndTime = view.findViewById(R.id.update_end_time);

        updateEndTime.setOnClickListener(v -> setEndTimeNow());
        // Picker type 1 means the start moment; any other value, here 2, means the end moment.
        viewStartDate.setOnClickListener(v -> showDatePicker(1));
        viewStartTime.setOnClickListener(v -> showTimePicker(1));
        viewEnd.setOnClickListener(v -> showDatePicker(2));
        viewEndTime.setOnClickListener(v -> showTimePicker(2));

        Button btnYesterday = view.findViewById(R.id.btn_yesterday);
        Button btnLast12h = view.findViewById(R.id.btn_last_12h);
        Button btnLast24h = view.findViewById(R.id.btn_last_24h);

        // Presets clear old results and overwrite the interval but send no request; the user still
        // presses a request button.
        btnYesterday.setOnClickListener((v) -> {
            callResultListener();
            setTimeRangeYesterday();
        });
        btnLast12h.setOnClickListener((v) -> {
            callResultListener();
            setTimeLast12h();
        });
        btnLast24h.setOnClickListener((v) -> {
            callResultListener();
            setTimeLast24h();
        });

        mBtnReqTempLogBle = view.findViewById(R.id.btn_req_templog);
        if (mBtnReqTempLogBle != null) {
            // Results are not cleared here because sendDataRequestBle clears them itself.
            mBtnReqTempLogBle.setOnClickListener((v) -> {
                sendRequestAfterHint(context, true);
            });
        }

        mBtnReqTempLogCloud = view.findViewById(R.id.btn_load_data_cloud);
        if (mBtnReqTempLogCloud != null) {
            mBtnReqTempLogCloud.setOnClickListener((v) -> {
                // Results are cleared here and again inside sendDataRequestCloud.
                callResultListener();
                sendRequestAfterHint(context, false);
            });
        }

        info_wrapper = view.findViewById(R.id.info_wrapper);
        if (info_wrapper != null) {
            info = view.findViewById(R.id.var_info_text);
            info_wrapper.setOnClickListener(v -> openInfoDialog());
            updateInfo();
        }

        // Both request buttons stay hidden until initAsset decides which apply to the asset.
        mBtnReqTempLogBle.setVisibility(INVISIBLE);
        mBtnReqTempLogCloud.setVisibility(INVISIBLE);
        viewWrapper.setVisibility(VISIBLE);

        // initDates must run before updateUi, because updateStartEndTimeViews formats mStart and
        // mEnd.
        initDates();

        updateUi();
    }

    /**
     * isVisible is the current state: true collapses the view to GONE with the expand-down icon,
     * false expands it with the expand-up icon. Callers pass true after sending a request to
     * collapse the filter.
     */
    private void setViewVisibilityExpandIcon(View view, ImageView imageView, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(GONE);
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_down, null));
        } else {
            view.setVisibility(VISIBLE);
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        }
    }

    /**
     * checkDatePickerResult(false) suppresses only its too-long toast and returns true when the
     * span exceeds 24 hours. In that case a confirmation dialog sends nothing unless the user says
     * yes. Otherwise the request goes out at once. After sending, the buttons are disabled and the
     * filter is collapsed.
     */
    private void sendRequestAfterHint(Context context, boolean sendBle) {
        if (checkDatePickerResult(false)) {
            new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag)
                    .setMessage(getResources().getString(R.string.connect_warning_time_too_long))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        if (sendBle) {
                            sendDataRequestBle();
                        } else {
                            sendDataRequestCloud();
                        }
                        updateState(true);
                        setViewVisibilityExpandIcon(filterContent, icExpand, true);
                    }).setNegativeButton(android.R.string.no, null).create().show();
        } else {
            if (sendBle) {
                sendDataRequestBle();
            } else {
                sendDataRequestCloud();
            }
            setViewVisibilityExpandIcon(filterContent, icExpand, true);
            updateState(true);
        }
    }

    /**
     * Updates the states / enabled / disabled of the buttons.
     */
    private void updateState(boolean pressed) {
        // pressed=true disables both buttons regardless of state; they stay disabled until
        // updateData or initAsset calls this with false and a finished state.
        if (mBtnReqTempLogCloud != null && mBtnReqTempLogBle != null) {
            if (tempLogInterval != null && tempLogInterval.getReqState() != null && !pressed) {
                switch (tempLogInterval.getReqState()) {
                    case NONE:
                    // Idle or finished states allow a new request; BLE also needs a known
                    // Bluetooth address.
                    case CLOUD_SUCCESS:
                    case CLOUD_TIMEOUT:
                    case CLOUD_ERROR:
                    case BLE_SUCCESS:
                    case BLE_TIMEOUT:
                    case BLE_ERROR:
                        mBtnReqTempLogCloud.setEnabled(enableCloud);
                        mBtnReqTempLogBle.setEnabled(btAddress != null && enableBle);
                        break;
                    case CLOUD_REQUESTED:
                    // A request in progress blocks both buttons so no second request overlaps it.
                    case BLE_CONNECTING:
                    case BLE_USER_INT:
                    case BLE_REQUESTED:
                        mBtnReqTempLogCloud.setEnabled(false);
                        mBtnReqTempLogBle.setEnabled(false);
                        break;
                    default:
                        mBtnReqTempLogCloud.setEnabled(false);
                        mBtnReqTempLogBle.setEnabled(false);
                        break;
                }
            } else {
                mBtnReqTempLogCloud.setEnabled(false);
                mBtnReqTempLogBle.setEnabled(false);
            }
        }
    }

    private void updateStartEndTimeViews() {
        startDate.setText(sdf.format(mStart));
        startTime.setText(stf.format(mStart));
        endDate.setText(sdf.format(mEnd));
        endTime.setText(stf.format(mEnd));
    }

    /**
     * Only the end moves to now; the start is kept, so the span can grow past 24 hours.
     */
    private void setEndTimeNow() {
        mEnd = new Date();
        updateStartEndTimeViews();
    }

    /**
     * Calendar.add rolls over month and year boundaries. If it is now 14:30, start becomes
     * yesterday 00:00:00.000 and end yesterday 23:59:59.999. That span is 86,399,999 ms, which
     * checkDatePickerResult truncates to 1439 minutes, so it stays under the 24-hour limit.
     */
    private void setTimeRangeYesterday() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        mStart = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        mEnd = calendar.getTime();
        updateStartEndTimeViews();
    }

    private void setTimeLast12h() {
        mEnd = new Date();
        // 3600 * 12 * 1000 = 43,200,000 ms, well within int range.
        mStart = new Date(System.currentTimeMillis() - (3600 * 12 * 1000)); // 12h
        updateStartEndTimeViews();
    }

    private void setTimeLast24h() {
        mEnd = new Date();
        // 86,400,000 ms still fits in an int. The end is read slightly earlier than the start's
        // clock, so the span is at most 1440 minutes and does not trigger the too-long warning.
        mStart = new Date(System.currentTimeMillis() - (3600 * 24 * 1000)); // 24h
        updateStartEndTimeViews();
    }

    /**
     * The host activity receives the command, the start and end as epoch milliseconds in strings,
     * and the Bluetooth address as target. The cast throws ClassCastException if the context is
     * not a ServiceConnectedActivity.
     */
    private void sendDataRequestBle() {
        if (mTempLogResultsListener != null) {
            mTempLogResultsListener.clearResults();
        }
        // Requests the temperature log of the selected interval over BLE.
        ((ServiceConnectedActivity) getContext()).sendMessage(
                MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.REQUEST_TEMP_LOG, TempLog.Cmd.TEMPLOG_BLE_REQ.toString(), Long.toString(mStart.getTime()),
                        Long.toString(mEnd.getTime()), null, this.btAddress)));
    }

    /**
     * Same message as the BLE request, but with the cloud command and the asset id as target.
     */
    private void sendDataRequestCloud() {
        callResultListener();
        // Requests the temperature log of the selected interval from the cloud.
        ((ServiceConnectedActivity) getContext()).sendMessage(
                MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.REQUEST_TEMP_LOG, TempLog.Cmd.TEMPLOG_CLOUD_REQ.toString(), Long.toString(mStart.getTime()),
                        Long.toString(mEnd.getTime()), null, this.assetId)));
    }

    /**
     * The deprecated setters zero hour and minute in local time, but seconds and milliseconds keep
     * their current values. At 14:30:27, start becomes today 00:00:27 and end becomes now.
     */
    public void initDates() {
        mStart = new Date();
        mStart.setHours(0);
        mStart.setMinutes(0);
        mEnd = new Date();
    }

    private void showDatePicker(final int pickerType) {
        Calendar calendar = Calendar.getInstance();
        // Date.getYear counts from 1900, so 1900 is added back; the month stays 0-based for both
        // Date and Calendar.
        calendar.set(mStart.getYear() + 1900, mStart.getMonth(), mStart.getDate(), mStart.getHours(), mStart.getMinutes());

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(mEnd.getYear() + 1900, mEnd.getMonth(), mEnd.getDate(), mEnd.getHours(), mEnd.getMinutes());

        if (pickerType != 1) {
            calendar = endCalendar;
        }

        // A dialog is reused only while it still exists. Dismissal nulls the field, so the next
        // open builds a new dialog bound to the current pickerType and date.
        if (mDatepickerDialog == null) {
            mDatepickerDialog =
                    new DatePickerDialog(
                            getContext(),
                            (view, year, month, day) -> {
                                // Handle date change
                                if (pickerType == 1) {
                                    // The time of day is kept and only the date is replaced.
                                    Calendar pickedCalendar = Calendar.getInstance();
                                    pickedCalendar.setTime(mStart);
                                    pickedCalendar.set(year, month, day);
                                    mStart = pickedCalendar.getTime();
                                    startDate.setText(sdf.format(mStart));
                                } else {
                                    Calendar pickedCalendar = Calendar.getInstance();
                                    pickedCalendar.setTime(mEnd);
                                    pickedCalendar.set(year, month, day);
                                    mEnd = pickedCalendar.getTime();
                                    endDate.setText(sdf.format(mEnd));
                                }
                                // Shows every warning, including the too-long one; the result is
                                // ignored here.
                                checkDatePickerResult(true);
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

            mDatepickerDialog.setOnDismissListener(
                    (d) -> {
                        mDatepickerDialog = null;
                    });
        }
        mDatepickerDialog.show();
    }

    private void showTimePicker(final int pickerType) {
        // A fresh spinner view is inflated on every call, but it is used only when a new dialog is
        // built below.
        View view = View.inflate(getContext(), R.layout.view_timepicker_spinner, null);

        TextView titleTv = view.findViewById(R.id.dialog_title);
        TimePicker timePicker = view.findViewById(R.id.timePicker);

        timePicker.setIs24HourView(true);

        // setHour and setMinute need API 23; on older devices the picker starts at its own default
        // rather than the current value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(pickerType == 1 ? mStart.getHours() : mEnd.getHours());
            timePicker.setMinute(pickerType == 1 ? mStart.getMinutes() : mEnd.getMinutes());
        }
        titleTv.setText(pickerType == 1 ? getResources().getString(R.string.connect_label_select_start) : getResources().getString(R.string.connect_label_select_end_time));
        // The dialog is not cancelable, so it closes only through its two buttons, and both reset
        // mTimepickerDialog. The next call therefore builds a new dialog with the fresh view and
        // current pickerType.
        if (mTimepickerDialog == null) {
            mTimepickerDialog =
                    new AlertDialog.Builder(getContext())
                            .setView(view)
                            .setPositiveButton(
                                    R.string.gw_pro_diag_state_ok,
                                    (dialog, which) -> {
                                        int hours = 0;
                                        int minutes = 0;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            hours = timePicker.getHour();
                                            minutes = timePicker.getMinute();
                                        } else {
                                            hours = timePicker.getCurrentHour();
                                            minutes = timePicker.getCurrentMinute();
                                        }
                                        if (pickerType == 1) {
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTime(mStart);
                                            // Only hour and minute are replaced; the date, seconds
                                            // and milliseconds of the old value stay.
                                            calendar.set(Calendar.HOUR_OF_DAY, hours);
                                            calendar.set(Calendar.MINUTE, minutes);
                                            mStart = calendar.getTime();
                                            startTime.setText(stf.format(mStart));
                                        } else {
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTime(mEnd);
                                            calendar.set(Calendar.HOUR_OF_DAY, hours);
                                            calendar.set(Calendar.MINUTE, minutes);
                                            mEnd = calendar.getTime();
                                            endTime.setText(stf.format(mEnd));
                                        }
                                        // Re-validate the interval after the time change.
                                        checkDatePickerResult(true);
                                        mTimepickerDialog = null;
                                    })
                            .setNegativeButton(
                                    R.string.dialog_abort,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            mTimepickerDialog = null;
                                        }
                                    })
                            .setCancelable(false)
                            .create();
        }

        mTimepickerDialog.show();
    }

    /**
     * Toasts for end before start, start in the future and end in the future are always shown and
     * do not change the result. The result is true only when the span exceeds 1440 minutes. For
     * example, from yesterday 08:00 to today 10:00 is 1560 minutes, so the result is true. An end
     * before the start gives negative minutes and returns false.
     */
    private Boolean checkDatePickerResult(Boolean showMsg) {
        Boolean returnValue = false;
        Date currentDate = new Date();

        if (mStart.getTime() > mEnd.getTime()) {
            Toast.makeText(getContext(), getResources().getString(R.string.connect_warning_end_before_start), Toast.LENGTH_LONG).show();
        }
        if (mStart.getTime() > currentDate.getTime()) {
            Toast.makeText(getContext(), getResources().getString(R.string.connect_warning_start_in_future), Toast.LENGTH_LONG).show();
        }
        if (mEnd.getTime() > currentDate.getTime()) {
            Toast.makeText(getContext(), getResources().getString(R.string.connect_warning_end_time_in_future), Toast.LENGTH_LONG).show();
        }

        // Integer division truncates, so 1440 minutes 59 seconds counts as 1440 and does not
        // exceed the limit.
        int minutes = (int) ((mEnd.getTime() - mStart.getTime()) / (1000 * 60));
        if (minutes > (60 * 24)) {
            if (showMsg) {
                Toast.makeText(getContext(), getResources().getString(R.string.connect_warning_request_time_too_long), Toast.LENGTH_LONG).show();
            }
            returnValue = true;
        }
        return returnValue;
    }

    private void updateUi() {
        viewWrapper.setVisibility(VISIBLE);
        updateStartEndTimeViews();
        updateState(false);
    }

    /**
     * Always returns true after storing the state and refreshing the time views and button states.
     */
    public boolean updateData(TempLogInterval tempLogInterval) {
        this.tempLogInterval = tempLogInterval;
        updateUi();
        return true;
    }

    /**
     * Clears the results held by the results listener, if one is set.
     */
    public void callResultListener() {
        if (mTempLogResultsListener != null) {
            mTempLogResultsListener.clearResults();
        }
    }

    /**
     * Hidden in the connect app or without a text view. For BOTH, a text is shown when both
     * channels work, when the Bluetooth address is missing, or when cloud is disabled. With an
     * address and cloud but BLE disabled, no branch matches and the hint stays hidden. Any
     * connection type other than the three checked, including null, also hides it.
     */
    private void updateInfo() {
        if (info_wrapper != null) {
            Boolean show = false;
            if (info == null || isConnectApp) {
                show = false;
            } else if (connType == AssetConnectionType.BOTH) {
                if (enableBle && btAddress != null && enableCloud) {
                    info.setText(getResources().getString(R.string.templog_info_ble_and_cloud));
                    show = true;
                } else if (btAddress == null) {
                    show = true;
                    if (enableBle) {
                        info.setText(getResources().getString(R.string.templog_info_ble_req_not_possible));
                    } else {
                        info.setText(getResources().getString(R.string.templog_info_ble_search_disabled));
                    }
                } else if (!enableCloud) {
                    show = true;
                    info.setText(getResources().getString(R.string.templog_info_cloud_req_not_possible));
                }
            } else if (connType == AssetConnectionType.LATEST_DATA) {
                info.setText(getResources().getString(R.string.templog_info_ble_not_supported));
                show = true;
            } else if (connType == AssetConnectionType.BLE_DATA) {
                info.setText(getResources().getString(R.string.templog_info_only_ble_request));
                show = true;
            }
            info_wrapper.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Shows the full explanation text; its only button just dismisses the dialog.
     */
    private void openInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.temperatures_details_label_info));
        builder.setMessage(getResources().getString(R.string.templog_info_fulltext));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
