/*
 * Runs the activation screen, where the user enters or scans a 12-character hex code and sends it
 * for activation. ActivationFragmentViewModel holds the form state. The fragment feeds it typed
 * text and connectivity changes, then redraws every message and control from its flags in
 * updateView. Results of the activation request return through the View callbacks, and success
 * through NavigationController, which swaps this fragment for ActivationSuccessFragment. The
 * connectivity receiver must be registered in onResume and unregistered in onPause as a pair.
 */
package com.solmetor.app.proxy.standalone.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.app.proxy.standalone.appmgr.FlavorConfig;
import com.zendazo.lib_activation.ActivationApiFactory;
import com.zendazo.lib_activation.ActivationClientImpl;

import eu.ralvara.common.android.helper.PermissionHelper;

public class ActivationFragment extends Fragment {

    public static final String FRAGMENT_ACTIVATION = "activation_fragment_tag";

    private ActivationFragmentViewModel viewModel;
    public EditText editTextActivationCode;
    private Button buttonActivate;
    private View progressLoading;
    private View codeNotValidMessage;
    private View permissionMissingMessage;
    private View requestFailedMessage;
    private View codeNotAcceptedMessage;
    private View codeInUseMessage;
    private View codeHasWrongTypeMessage;
    private View noConnectivityMessage;
    private View scanQRcode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model gets its context, redraw hook and permission check through these
        // callbacks, so it never touches Android views itself. getContext returns the hosting
        // activity, which is null while the fragment is detached.
        viewModel = new ActivationFragmentViewModel(new ActivationClientImpl(ActivationApiFactory.createActivationApi()),
                new ActivationFragmentViewModel.View() {
                    @Override
                    public Context getContext() {
                        return getActivity();
                    }

                    @Override
                    public void onUpdate() {
                        updateView();
                    }

                    @Override
                    public boolean isPermissionMissing() {
                        // permission is never considered missing on Fleetboard hardware
                        return !FlavorConfig.isFleetboardHardware() && PermissionHelper.getMissingPermissions(getContext(),
                                new String[]{"android.permission.READ_PHONE_STATE"}) != null;
                    }
                },
                new ActivationFragmentViewModel.NavigationController() {
                    @Override
                    public void showSuccess() {
                        // The activation result arrives asynchronously and may land after the
                        // fragment is detached, when there is no fragment manager to navigate
                        // with.
                        if (getFragmentManager() == null) {
                            return;
                        }
                        getFragmentManager()
                                .beginTransaction()
                                .replace(android.R.id.content, new ActivationSuccessFragment())
                                .commitAllowingStateLoss();
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View headline = view.findViewById(R.id.headline);
        editTextActivationCode = (EditText) view.findViewById(R.id.editTextActivationCode1);
        buttonActivate = (Button) view.findViewById(R.id.buttonActivate);
        progressLoading = view.findViewById(R.id.loading);
        codeNotValidMessage = view.findViewById(R.id.codeNotValidMessage);
        permissionMissingMessage = view.findViewById(R.id.permissionMissingMessage);
        requestFailedMessage = view.findViewById(R.id.requestFailedMessage);
        codeNotAcceptedMessage = view.findViewById(R.id.codeNotAcceptedMessage);
        codeInUseMessage = view.findViewById(R.id.codeInUseMessage);
        codeHasWrongTypeMessage = view.findViewById(R.id.codeHasWrongTypeMessage);
        noConnectivityMessage = view.findViewById(R.id.noConnectivityMessage);

        // On tablets the headline is hidden.
        headline.setVisibility(getResources().getBoolean(R.bool.is_tablet) ? View.GONE : View.VISIBLE);

        applyInputFilters(editTextActivationCode);
        editTextActivationCode.addTextChangedListener(new BindingTextWatcher());

        buttonActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // activate sets isActivating before the network call starts, so the immediate
                // redraw shows the progress indicator and disables the button right away.
                viewModel.activate();
                updateView();
            }
        });

        // QR code scanning
        scanQRcode = view.findViewById(R.id.button_qr_code);
        scanQRcode.setOnClickListener((View button) ->
                new IntentIntegrator(getActivity()).initiateScan());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connectivity is refreshed before the first redraw so the no-connectivity message and
        // button state are right from the start. Until then the view model assumes it is
        // connected.
        updateConnectivity();
        updateView();
        // listen for connection changed events
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    private void updateConnectivity() {
        // connectivity
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the service is unavailable, the previous connectivity value is left unchanged.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A connecting network counts as connected, so the button is not disabled during a
            // brief handover.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            viewModel.setConnectivity(isConnected);
        }
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connectivity action is handled, even though the filter already limits
            // delivery to it.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                updateConnectivity();
                updateView();
            }
        }
    };

    private void applyInputFilters(EditText editText) {
        // The new filters are appended to the existing ones, so any filters already on the field,
        // for example a max length from the layout, stay in force.
        InputFilter[] filters = editText.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 2];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        // Filters run in array order. The hex filter removes disallowed characters first, then
        // AllCaps uppercases the rest: typing "g1a" becomes "1a", then "1A".
        newFilters[filters.length] = new HexDigitInputFilter();
        newFilters[filters.length + 1] = new InputFilter.AllCaps();
        editText.setFilters(newFilters);
    }

    /**
     * Every edit, whether typed, pasted or set from a scan, goes to the view model, which
     * revalidates it before the redraw.
     */
    private final class BindingTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            viewModel.setActivationCode(s.toString());
            updateView();
        }
    }

    private static final class HexDigitInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int destStart, int destEnd) {
            StringBuilder builder = new StringBuilder(end - start);
            boolean allAllowed = true;
            // Scans only the incoming replacement range [start, end), not the existing text in
            // dest.
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c)) {
                    builder.append(c);
                } else {
                    allAllowed = false;
                }
            }

            // Returning null tells the framework to keep the input unchanged. Returning a sequence
            // replaces it, so pasting "12-ab" inserts "12ab".
            if (allAllowed) {
                //accept replacement
                return null;
            } else {
                //reject replacement, but keep the allowed chars
                //to preserve spans, copy spans from the original String into a target SpannableString
                if (source instanceof Spanned) {
                    SpannableString wrappedSpan = new SpannableString(builder);
                    // Spans from the original input are carried over so formatting attached to the
                    // text survives the filtering.
                    TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, wrappedSpan, 0);
                    return wrappedSpan;
                } else {
                    return builder;
                }
            }
        }

        private boolean isCharAllowed(char c) {
            // Accepts any character for which Character.isDigit is true, plus a to f in either
            // case. Uppercasing is left to the AllCaps filter.
            return Character.isDigit(c) || "abcdef".contains(Character.toString(Character.toLowerCase(c)));
        }
    }

    private void updateView() {
        // Text changes and network callbacks can arrive before the views are ready or after pause.
        // Skipping those redraws is harmless because onResume redraws everything.
        if (isResumed()) {
            codeNotValidMessage.setVisibility(viewModel.isValid() ? View.GONE : View.VISIBLE);
            permissionMissingMessage.setVisibility(viewModel.isMissingPermission() ? View.VISIBLE : View.GONE);
            // Without the permission, code entry and scanning are disabled and the field is tinted
            // with the secondary colour.
            editTextActivationCode.setEnabled(!viewModel.isMissingPermission());
            Drawable background = editTextActivationCode.getBackground();
            background.setColorFilter(getResources().getColor(viewModel.isMissingPermission() ? R.color.text_secondary : R.color.primary_light), PorterDuff.Mode.SRC_ATOP);
            scanQRcode.setEnabled(!viewModel.isMissingPermission());
            progressLoading.setVisibility(viewModel.isActivating() ? View.VISIBLE : View.GONE);
            // Activation is allowed only when all of these hold: no request in flight, exactly 12
            // characters, a code that passed the check, and a network connection.
            buttonActivate.setEnabled(!viewModel.isActivating() && viewModel.isComplete() && viewModel.isValid() && viewModel.hasConnectivity());
            requestFailedMessage.setVisibility(viewModel.isRequestFailed() ? View.VISIBLE : View.GONE);
            codeNotAcceptedMessage.setVisibility(viewModel.isCodeNotAcceptedError() ? View.VISIBLE : View.GONE);
            codeInUseMessage.setVisibility(viewModel.isCodeInUseError() ? View.VISIBLE : View.GONE);
            codeHasWrongTypeMessage.setVisibility(viewModel.isWrongTypeError() ? View.VISIBLE : View.GONE);
            noConnectivityMessage.setVisibility(viewModel.hasConnectivity() ? View.GONE : View.VISIBLE);
        }
    }
}
