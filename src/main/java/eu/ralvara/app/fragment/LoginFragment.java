/*
 * Runs a login screen where a driver enters or scans an identifier, and the fragment sends a LOGIN
 * DriverAction through the hosting activity. Login readiness and errors arrive as LoginStateEvent
 * objects, which set fields that updateUI turns into the status text, the login button state and
 * the trailer row. While the fragment is resumed, NFC foreground dispatch sends tag intents to the
 * activity, and onNewIntent writes the tag ID as uppercase hex into the username field. The
 * pending-login flag is set by performLogin and cleared by the LoginEvent handler, which on
 * success stores session data in default shared preferences and opens the dashboard. A trailer can
 * be chosen from a dialog, a trailer-name event or a scanned barcode.
 */
package eu.ralvara.app.fragment;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.snackbar.Snackbar;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.LoginActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.LoginBarcodeScannedEvent;
import eu.ralvara.app.event.LoginEvent;
import eu.ralvara.app.event.LoginStateEvent;
import eu.ralvara.app.event.LoginTrailerNameEvent;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.android.helper.PermissionHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.LoginState;
import eu.ralvara.common.model.RequestData;

import java.util.Date;

public class LoginFragment extends EventBusFragment {

    public final static String TAG = "NfcReader";
    /**
     * Lookup table for bytesToHex: an index from 0 to 15 maps to its uppercase hex digit.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();


    /**
     * Set in onStart and null when the device has no NFC adapter, which is why onResume and
     * onPause check it before use.
     */
    private NfcAdapter nfcAdapter;
    public EditText mUsername;

    public View mLoginWrapperView;
    public View mLoginLoadingView;
    /**
     * Copied from LoginState.isLoginReady() on each LoginStateEvent, and one of the three
     * conditions updateLoginButton requires.
     */
    private boolean mbLoginRdy = false;
    /**
     * True from performLogin until a LoginEvent arrives, so it blocks repeated logins and makes
     * updateUI show the requested text ahead of any error.
     */
    private boolean mbLoginRequested = false;
    private LoginState.LoginStateError mLoginStateError = LoginState.LoginStateError.UNDEFINED;
    private String mLoginStateErrorMsg = null;
    public TextView mLoginStateErrorMsgTextView;

    public View mTrailerSelectionButton;
    public View mTrailerContainer;
    public View mSelectTrailerContainer;
    public TextView mTrailerTextView;
    /**
     * The literal "automatic" means no explicit trailer. updateSelectedTrailer shows the localized
     * automatic string for it, and the LoginEvent handler sends the literal as is.
     */
    private String mSelectedTrailer = "automatic";

    public View mLoginButton;
    public ImageView nfcLogo;
    public TextView nfcHint;
    private View postnotif_error_wrapper;
    private TextView postnotif_error_msg;

    /**
     * Has three states: null before the first check, TRUE while POST_NOTIFICATIONS is missing and
     * FALSE once it is granted. updatePostNotifPermission acts only on changes between them.
     */
    private Boolean mMissingNotificationPermission = null;

    final int DEFAULT_REFRESH = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        mUsername = rootView.findViewById(R.id.user);
        mLoginWrapperView = rootView.findViewById(R.id.login_wrapper);
        mLoginLoadingView = rootView.findViewById(R.id.login_loading);
        mLoginButton = rootView.findViewById(R.id.login);
        mLoginStateErrorMsgTextView = rootView.findViewById(R.id.login_state);
        mTrailerTextView = rootView.findViewById(R.id.trailer_tv);
        mTrailerSelectionButton = rootView.findViewById(R.id.select_trailer);
        mTrailerContainer = rootView.findViewById(R.id.trailer_container);
        mSelectTrailerContainer = rootView.findViewById(R.id.select_trailer_container);
        nfcLogo = rootView.findViewById(R.id.nfcLogo);
        nfcHint = rootView.findViewById(R.id.login_hint_drk);

        postnotif_error_wrapper = rootView.findViewById(R.id.postnotif_error_wrapper);
        postnotif_error_msg = rootView.findViewById(R.id.postnotif_error_msg);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Prefills the username that the successful-login branch saved under "cache.username"; if
        // nothing was saved, the field stays empty.
        mUsername.setText(settings.getString("cache.username", null));
        mUsername.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Any edit, including the NFC ID written by onNewIntent, checks again whether the
                // login button may be enabled.
                updateLoginButton();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mLoginButton.setOnClickListener(v -> performLogin());

        ((ServiceConnectedActivity) getActivity()).sendMessage(
                MessageHelper.createMessage(new RequestData(RequestData.Type.LOGIN_STATE, "")),
                resultMsg -> {

                },
                30000L);

        mTrailerSelectionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectTrailerDialogFragment.newInstance(false, false)
                        .show(getActivity().getSupportFragmentManager(), "dialog-select-trailer");
            }
        });

        // Runs first with the default state (not ready, no request), so the button starts disabled
        // until a LoginStateEvent reports ready.
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter techAny = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter tech2 = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter[] filters = new IntentFilter[]{tech, techAny, tech2};
        // FLAG_ACTIVITY_SINGLE_TOP makes the system deliver the tag intent to the running activity
        // instead of starting a new instance.
        Intent i = new Intent(getActivity(), getActivity().getClass());
        // From Android 12 (S), a PendingIntent must declare whether it can be changed. It has to
        // be mutable here so the system can add the tag extras to the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        if (nfcAdapter != null) {
            // With a null tech list and these three filters, tech, tag and NDEF discoveries all go
            // to this activity while it is in the foreground.
            nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, filters, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (nfcAdapter != null) {
            // Foreground dispatch must be switched off before the activity pauses, so this call
            // pairs with the enable call in onResume.
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void updatePostNotifPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU). On
        // older versions nothing is checked and the state field stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Trace.d(TAG, "POST_NOTIFICATIONS status check...");

            String[] missingPermissionList = PermissionHelper.getMissingPermissions(getActivity(), new String[] {Manifest.permission.POST_NOTIFICATIONS });

            // Only the first entry of the returned array is checked, because exactly one
            // permission was asked about.
            if (missingPermissionList != null && Manifest.permission.POST_NOTIFICATIONS.equals(missingPermissionList[0])) {
                // Assigning true below autoboxes to the cached Boolean.TRUE, so this reference
                // comparison shows the panel only when entering the missing state (null or FALSE
                // to TRUE), not on every updateUI call.
                if(mMissingNotificationPermission != Boolean.TRUE) {
                    if(postnotif_error_wrapper != null && postnotif_error_msg != null) {
                        postnotif_error_wrapper.setVisibility(View.VISIBLE);
                        postnotif_error_msg.setText(getResources().getString(R.string.standalone_app_closing_notifcation) + "\n" + getResources().getString(R.string.allow_notifications_in_settings));
                        // Tapping the panel opens this app's system details page, where
                        // notifications can be allowed.
                        postnotif_error_wrapper.setOnClickListener(view -> {
                            Intent notificationSettingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            notificationSettingIntent.setData(uri);
                            startActivity(notificationSettingIntent);
                        });
                    }
                }
                mMissingNotificationPermission = true;
            } else {
                // Runs only on the change from TRUE to FALSE, after the permission was missing and
                // is now granted. A first check that finds the permission granted just records
                // FALSE.
                if(mMissingNotificationPermission == Boolean.TRUE) {
                    // setPackage limits the broadcast to this app's package, so only receivers
                    // inside the app get it.
                    Intent stopAppIntent = new Intent("com.zendazo.action.notify");
                    stopAppIntent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(stopAppIntent);
                    if(postnotif_error_wrapper != null) {
                        postnotif_error_wrapper.setVisibility(View.GONE);
                    }
                }
                mMissingNotificationPermission = false;
            }
        }
    }

    /**
     * Both trailer handlers go through setSelectedTrailer, so null falls back to "automatic" and
     * names are trimmed.
     */
    public void onEventMainThread(TrailerSelectedEvent event) {
        setSelectedTrailer(event.getTrailer());
        updateUI();
    }

    public void onEventMainThread(LoginTrailerNameEvent event) {
        setSelectedTrailer(event.mTrailername);
        updateUI();
    }

    private void setSelectedTrailer(String trailer) {
        // Example: " T-12 " becomes "T-12" and null becomes "automatic", while an empty string
        // stays empty.
        mSelectedTrailer = trailer != null ? trailer.trim() : "automatic";
    }

    private void updateUI() {
        // The branch order sets precedence: a pending request hides any stored error, then the
        // known error codes are checked, then the general message.
        if (mbLoginRequested) {
            mLoginStateErrorMsgTextView.setVisibility(View.VISIBLE);
            mLoginStateErrorMsgTextView.setText(getResources().getString(R.string.login_requested));
        } else if (mLoginStateError == LoginState.LoginStateError.LOGIN_READY) {
            mLoginStateErrorMsgTextView.setVisibility(View.GONE);
        } else if (mLoginStateError == LoginState.LoginStateError.NO_BOX_CONNECTION) {
            mLoginStateErrorMsgTextView.setVisibility(View.VISIBLE);
            mLoginStateErrorMsgTextView.setText(getResources().getString(R.string.login_err_noconnection));
        } else if (mLoginStateError == LoginState.LoginStateError.ILLEGAL_BOX_CONFIG) {
            mLoginStateErrorMsgTextView.setVisibility(View.VISIBLE);
            mLoginStateErrorMsgTextView.setText(getResources().getString(R.string.login_err_wrongconfig));
        } else if (mLoginStateError != LoginState.LoginStateError.UNDEFINED || mLoginStateErrorMsg != null) {
            mLoginStateErrorMsgTextView.setVisibility(View.VISIBLE);
            mLoginStateErrorMsgTextView.setText(getResources().getString(R.string.login_err_general)
                    + (!StringUtils.isEmpty(mLoginStateErrorMsg) ? " " + mLoginStateErrorMsg : ""));
        }

        if(Application.getInstance() != null && Application.getInstance().getDriver() != null) {
            // This method only switches the NFC logo and hint on and never hides them.
            if(new ConfigHelper(Application.getInstance().getDriver()).showNFCLoginByDefault()) {
                if(nfcLogo != null) {
                    nfcLogo.setVisibility(View.VISIBLE);
                }
                if(nfcHint != null) {
                    nfcHint.setVisibility(View.VISIBLE);
                }
            }
        }

        updateLoginButton();
        updateSelectedTrailer();

        updatePostNotifPermission();
    }



    /**
     * Not a Fragment override. It expects an intent carrying NfcAdapter.EXTRA_TAG, as produced by
     * the foreground dispatch set up in onResume. Setting the text fires the TextWatcher, so the
     * button state follows.
     */
    public void onNewIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] idbytes = tag.getId();
        String id = bytesToHex(idbytes);
        mUsername.setText(id);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0 to 255. Without it, (byte)0xF3 would
            // be -13, and v >>> 4 would index far past the table.
            int v = bytes[j] & 0xFF;
            // Example: {0x0A, (byte)0xF3} gives "0A" and then "F3", so the result is "0AF3". The
            // result always has twice as many characters as there are input bytes.
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void updateLoginButton() {
        // Example: when login is ready and no request is pending, a username of "   " trims to
        // empty and keeps the button disabled.
        mLoginButton.setEnabled(mbLoginRdy && !mbLoginRequested && !mUsername.getText().toString().trim().isEmpty());
    }

    private void updateSelectedTrailer() {
        ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());

        // The trailer row appears only when the config enables the trailer button and the hub
        // check in Common returns false.
        if(configHelper.viewTrailerSelectBtnEnabled() && !Common.isFleetboardHub()) {
            mTrailerContainer.setVisibility(View.VISIBLE);
            mSelectTrailerContainer.setVisibility(View.VISIBLE);
            String trailer = "automatic".equals(mSelectedTrailer) ? getString(R.string.automatic) : mSelectedTrailer;
            mTrailerTextView.setText(trailer);
        } else {
            // When the row is hidden the selection is reset, so a trailer chosen earlier is not
            // sent at login.
            setSelectedTrailer("automatic");
            mTrailerContainer.setVisibility(View.GONE);
            mSelectTrailerContainer.setVisibility(View.GONE);
        }
    }

    public void performLogin() {
        // Guards against a second login while the first is pending. The flag is set first, so the
        // updateUI call below disables the button and shows the requested text.
        if (!mbLoginRequested) {
            mbLoginRequested = true;
            // Disable the edit text while the login is in progress
            mUsername.setEnabled(false);

            String username = null;
            if (this.mUsername != null) {
                // The username is trimmed, matching what updateLoginButton tested and what is
                // cached after a successful login.
                username = mUsername.getText().toString().trim();
            }

            DriverAction driverAction = new DriverAction();
            driverAction.setType(DriverAction.Type.LOGIN);
            if (this.mUsername != null) {
                driverAction.setValue1(username);
            }
            ((LoginActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));

            // Swaps the form for the loading view; the failure branch of the LoginEvent handler
            // swaps them back.
            mLoginWrapperView.setVisibility(View.GONE);
            mLoginLoadingView.setVisibility(View.VISIBLE);

            updateUI();
        }
    }

    public void onEventMainThread(LoginStateEvent event) {
        if (event != null) {
            final LoginState loginState = event.getLoginState();
            // All three values are stored before updateUI reads them.
            mbLoginRdy = loginState.isLoginReady();
            mLoginStateError = loginState.getLoginStateError();
            mLoginStateErrorMsg = loginState.getLoginStateErrorMsg();
            updateUI();

            // After each state update, another LOGIN_STATE request is queued through
            // Common.postDelayedUpdate on this fragment's view, with 1 as the delay argument.
            Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.LOGIN_STATE, null), 1);
        }
    }

    public void onEventMainThread(LoginEvent event) {
        // The flag is cleared for both outcomes so a failed login can be retried, and the username
        // field is enabled again either way.
        mbLoginRequested = false;
        mUsername.setEnabled(true);

        if (event.isSuccess()) {
            ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());

            // The trailer choice is sent only after a successful login, with the driver id from
            // the event and the key "trailer". The value "automatic" is sent literally.
            if (configHelper.trailersEnabled()) {
                DriverAction driverAction = new DriverAction(event.getDriverId(), DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, event.getDriverId(), "trailer", mSelectedTrailer);
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // apply writes asynchronously. It stores the driver id, the trimmed username that
            // onViewCreated restores, and the login time in epoch milliseconds.
            settings.edit()
                    .putString("session.driver.id", event.getDriverId())
                    .putString("cache.username", mUsername.getText().toString().trim())
                    .putLong("cache.logintime", new Date().getTime())
                    .apply();


            ((LoginActivity) getActivity()).gotoDashboard();
        } else {
            // On failure the form comes back and the loading view is hidden.
            Common.showIdemColoredSnackbar(mUsername,
                    getContext().getResources().getString(R.string.toast_login_error),
                    Snackbar.LENGTH_SHORT);
            mLoginWrapperView.setVisibility(View.VISIBLE);
            mLoginLoadingView.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(LoginBarcodeScannedEvent event) {
        // A barcode such as "trailer:T-12" selects "T-12", because substring(8) strips the
        // 8-character prefix.
        if (!event.getBarcode().startsWith("trailer:")) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.scancode_notatrailer), Toast.LENGTH_SHORT).show();
            // Only the displayed text is cleared. mSelectedTrailer keeps its previous value, so
            // the next updateUI shows that value again.
            mTrailerTextView.setText("");
        } else {
            String trailername = event.getBarcode().substring(8);
            setSelectedTrailer(trailername);
            updateUI();
        }
    }

}
