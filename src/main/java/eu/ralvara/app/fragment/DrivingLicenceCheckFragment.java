/*
 * Shows the driving licence check status for the current driver and sends NFC tag readings for it.
 * onStart asks the connected service for licence data. Each DrivingLicenceCheckEvent stores the
 * result in mDrivingLicenceCheck, redraws every field and schedules the next request, which keeps
 * the screen polling for as long as events arrive. The NFC adapter obtained in onStart is used
 * three ways: onResume enables foreground dispatch, onPause disables it, and the status rendering
 * checks it. onNewIntent turns a scanned tag id into hex and sends it as a driver action.
 */
package eu.ralvara.app.fragment;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DrivingLicenceCheckEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.RequestData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DrivingLicenceCheckFragment extends EventBusFragment {

    public static final String TAG = "NfcReader";
    private TextView mDriverId;
    private TextView mDate;
    private TextView mDateNextControl;
    private TextView mControlState;
    private TextView mDateLastControl;
    private TextView mControlInverval;

    private DrivingLicenceCheck mDrivingLicenceCheck;
    private NfcAdapter nfcAdapter;
    /**
     * Delay handed to Common.postDelayedUpdate after each received update. Its unit is decided by
     * that helper.
     */
    final int DEFAULT_REFRESH = 5;
    /**
     * Formats dates as day.month.year. Locale.US fixes the digits regardless of device language.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long ONEDAY = 86400000L;


    public static DrivingLicenceCheckFragment newInstance() {
        return new DrivingLicenceCheckFragment();
    }

    /**
     * Opening twice in a row returns early while the screen is visible. Otherwise any earlier
     * entry with the same name is popped, inclusive, so the back stack never holds this screen
     * twice. It is then re-added under that name so Back returns to the previous screen.
     */
    public static void show(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag("driving_licence_check");
        if (fragment != null && fragment.isVisible()) {
            return; //already shown
        }
        fragmentManager.popBackStack("driving_licence_check", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.container,
                        newInstance(),
                        "driving_licence_check")
                .addToBackStack("driving_licence_check")
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_driving_licence_check, container, false);
        mDriverId = (TextView) v.findViewById(R.id.driverID);
        mDate = (TextView) v.findViewById(R.id.date);
        mDateNextControl = (TextView) v.findViewById(R.id.date_next_control);
        mControlState = (TextView) v.findViewById(R.id.control_state);
        mDateLastControl = (TextView) v.findViewById(R.id.date_last_control);
        mControlInverval = (TextView) v.findViewById(R.id.control_interval);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The key prefers the driver card number and falls back to the name. If both are null the
        // request still goes out with a null key.
        String key = null;
        // use card number as primary identification
        if(Application.getInstance().getDriver() != null) {
            if(Application.getInstance().getDriver().getDriverCardNumber() != null)
            {
                key = Application.getInstance().getDriver().getDriverCardNumber();
            } else if(Application.getInstance().getDriver().getName() != null)
            {
                key = Application.getInstance().getDriver().getName();
            }
        }

        // The reply callback is empty, so the fields change only through onEventMainThread. The
        // last argument is the timeout handed to sendMessage.
        if(Application.getInstance().getDriver() != null) {
            ((ServiceConnectedActivity) getActivity()).sendMessage(
                    MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVING_LICENCE_DATA, key)),
                    m -> {},
                    30000L);
        }
        else
        {
            // onViewCreated has already run updateUI with no data and filled dashes, so this line
            // overwrites the driver field with the no-driver message.
            mDriverId.setText(getResources().getString(R.string.dlc_no_driverid));
        }

        // getDefaultAdapter returns null on devices without NFC. Every later use checks for that.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.updateActionbarTitle(getActivity(), getResources().getString(R.string.title_driving_licence_check));
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);



        Log.d(TAG, "onResume");
        // SINGLE_TOP makes a scanned tag reach the running activity through onNewIntent instead of
        // starting a new instance.
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 a PendingIntent must state its mutability. It has to be mutable here so
        // the system can add the tag extras. Older versions get no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The filters cover tech, generic tag and NDEF discoveries. The null tech list at dispatch
        // adds no further restriction.
        IntentFilter[] intentFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        };
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, intentFilters, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Foreground dispatch is allowed only while the activity is resumed, so it is turned off
        // here to pair with onResume.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
    }

    /**
     * Each event replaces the stored data and redraws the fields. It then rebuilds the key in the
     * same order as onStart and schedules another request, so every answer triggers the next one.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(DrivingLicenceCheckEvent msg) {
        mDrivingLicenceCheck = msg.getDrivingLicenceData();
        updateUI();

        String key = null;
        // use card number as primary identification
        if(Application.getInstance().getDriver().getDriverCardNumber() != null)
        {
            key = Application.getInstance().getDriver().getDriverCardNumber();
        } else if(Application.getInstance().getDriver().getName() != null)
        {
            key = Application.getInstance().getDriver().getName();
        }

        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.DRIVING_LICENCE_DATA, key), DEFAULT_REFRESH);
    }

    /**
     * With data, every field is filled and the date field shows today's date. Without data, all
     * six fields show dashes. That is what the first draw from onViewCreated shows, before any
     * event has arrived.
     */
    private void updateUI() {
        if(mDrivingLicenceCheck != null) {
            Date date = new Date();
            mDate.setText(sdf.format(date));

            if (mDrivingLicenceCheck.getLastControl() != null) {
                mDateLastControl.setText(sdf.format(mDrivingLicenceCheck.getLastControl()));
            } else {
                mDateLastControl.setText("---");
            }
            if (mDrivingLicenceCheck.getControlInterval() != null) {
                mControlInverval.setText(
                        mDrivingLicenceCheck.getControlInterval() + " " + getResources().getString(R.string.dlc_days));
            } else {
                mControlInverval.setText("---");
            }

            setTextAndColorDriverId();
            setTextAndColorControlState();
            setTextAndColorNextCheck(date);
        } else {
            mDriverId.setText("---");
            mDate.setText("---");
            mDateNextControl.setText("---");
            mControlState.setText("---");
            mDateLastControl.setText("---");
            mControlInverval.setText("---");
        }
    }

    /**
     * A name wins over an id, and an empty string counts as missing. With neither, the field shows
     * the no-driver message in the alert colour.
     */
    private void setTextAndColorDriverId() {
        String text = null;
        if(mDrivingLicenceCheck != null) {
            if (!StringUtils.isEmpty(mDrivingLicenceCheck.getDriverName())) {
                text = mDrivingLicenceCheck.getDriverName();
            } else if (!StringUtils.isEmpty(mDrivingLicenceCheck.getDriverId())) {
                text = mDrivingLicenceCheck.getDriverId();
            }
        }
        if(text != null) {
            mDriverId.setText(text);
            mDriverId.setTextColor(getResources().getColor(R.color.text_default));
        } else {
            mDriverId.setText(getResources().getString(R.string.dlc_no_driverid));
            mDriverId.setTextColor(getResources().getColor(R.color.text_alert));
        }
    }

    /**
     * NFC availability is checked first, so a missing or switched-off adapter hides whatever state
     * the server reported. isEnabled is read at each redraw, so turning NFC on shows up on the
     * next event.
     */
    private void setTextAndColorControlState() {
        if (nfcAdapter == null) {
            mControlState.setText(getResources().getString(R.string.dlc_no_nfc_device));
            mControlState.setTextColor(getResources().getColor(R.color.text_alert));
        } else if (!nfcAdapter.isEnabled()) {
            mControlState.setText(getResources().getString(R.string.dlc_nfc_deactivated));
            mControlState.setTextColor(getResources().getColor(R.color.text_alert));
        } else {
            // A state not listed below leaves the previous text and colour in place.
            switch (mDrivingLicenceCheck.getControlState()) {
                case REQUEST_TAG:
                    mControlState.setText(getResources().getString(R.string.dlc_show_nfc_tag));
                    mControlState.setTextColor(getResources().getColor(R.color.content_warning));
                    break;
                case CHECK_DATA:
                    mControlState.setText(getResources().getString(R.string.dlc_check_data));
                    mControlState.setTextColor(getResources().getColor(R.color.content_blue));
                    break;
                case CONTROL_SUCCESSFUL:
                    mControlState.setText(getResources().getString(R.string.dlc_control_successful));
                    mControlState.setTextColor(getResources().getColor(R.color.content_ok));
                    break;
                case ERROR_NO_DRIVER_ID:
                    mControlState.setText(getResources().getString(R.string.dlc_no_driverid));
                    mControlState.setTextColor(getResources().getColor(R.color.text_alert));
                    break;
                case ERROR_WRONG_TAG:
                    mControlState.setText(getResources().getString(R.string.dlc_control_failed) +
                            "\n" + getResources().getString(R.string.dlc_show_nfc_tag));
                    mControlState.setTextColor(getResources().getColor(R.color.text_alert));
                    break;
                case ERROR_LICENCE_EXPIRED:
                    mControlState.setText(getResources().getString(R.string.dlc_control_failed_dc_old));
                    mControlState.setTextColor(getResources().getColor(R.color.text_alert));
                    break;
                case ERROR_NO_DRIVER_TAG_ON_SERVER:
                    mControlState.setText(getResources().getString(R.string.dlc_no_tag_on_server));
                    mControlState.setTextColor(getResources().getColor(R.color.text_alert));
                    break;
                case UNKNOWN:
                    mControlState.setText(getResources().getString(R.string.unknown));
                    mControlState.setTextColor(getResources().getColor(R.color.text_alert));
                    break;
            }
        }
    }

    private void setTextAndColorNextCheck(Date date) {
        if (mDrivingLicenceCheck.getNextControl() != null) {
            // The remaining time is rounded up to whole days. For example, 36 hours ahead gives
            // 1.5, then 2 (warning colour). Six hours ahead gives 0.25, then 1 (warning). Twelve
            // hours past gives -0.5, which rounds to 0 (alert). Zero or less is alert, 1 to 4 is
            // warning, and 5 or more is the default colour.
            int daysLeft = (int)Math.ceil((mDrivingLicenceCheck.getNextControl().getTime() - date.getTime()) / (double) ONEDAY);
            if(daysLeft <= 0) {
                mDateNextControl.setTextColor(getResources().getColor(R.color.text_alert));
            } else if (daysLeft < 5) {
                mDateNextControl.setTextColor(getResources().getColor(R.color.content_warning));
            } else {
                mDateNextControl.setTextColor(getResources().getColor(R.color.text_default));
            }
            mDateNextControl.setText(sdf.format(mDrivingLicenceCheck.getNextControl()));
        } else {
            mDateNextControl.setTextColor(getResources().getColor(R.color.text_default));
            mDateNextControl.setText("---");
        }
    }

    /**
     * Reads the tag from the intent extras and turns its id into hex, which becomes the RFID value
     * of the action.
     */
    public void onNewIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String data = bytesToHex(tag.getId());

        sendDrivingLicenceData(data);
    }

    /**
     * Nothing is sent until licence data has arrived. The action id prefers the driver id over the
     * name, the reverse of the order used for display.
     */
    private void sendDrivingLicenceData(String rfid) {
        DriverAction action = new DriverAction();
        action.setType(DriverAction.Type.DRIVING_LICENCE_CHECK_TAG);

        if(mDrivingLicenceCheck != null) {
            if (mDrivingLicenceCheck.getDriverId() != null) {
                action.setId(mDrivingLicenceCheck.getDriverId());
            } else if (mDrivingLicenceCheck.getDriverName() != null) {
                action.setId(mDrivingLicenceCheck.getDriverName());
            }

            action.setValue1(rfid);
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(action));
            // The local state moves to CHECK_DATA without a redraw. It becomes visible at the next
            // updateUI, which follows the next event.
            mDrivingLicenceCheck.setControlState(DrivingLicenceCheck.State.CHECK_DATA);
        }
    }

    /**
     * Maps a value from 0 to 15 to its uppercase hex digit.
     */
    protected static final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Produces two characters per byte, high nibble first. Masking with 0xFF removes the sign:
     * byte -81 becomes 175, giving 175 >>> 4 = 10 ('A') and 175 & 0x0F = 15 ('F'), so "AF". An
     * empty array yields an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
