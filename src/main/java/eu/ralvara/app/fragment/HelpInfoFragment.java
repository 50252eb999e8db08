/*
 * Builds a help and info screen whose text, visible panels, buttons and dialogs depend on an
 * InfoAppType derived from a short app type code and a build flavor. newInstance maps the code and
 * flavor to a type and stores it in fields. onCreateView either copies those fields into the
 * fragment arguments, or restores them from the arguments when the fields are empty after
 * re-creation, before inflating the layout. It then shows or hides the wrappers and wires click
 * handlers for that type. The handlers open dialogs filled from raw text resources, launch an
 * installed updater app with extras, or show other dialog fragments.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solmetor.app.android.core.helper.IntentHelper;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.TelemetryUiHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HelpInfoFragment extends Fragment {

    /**
     * Maps the type code and flavor to an InfoAppType. For example, "ru" with flavor "koegel"
     * gives UPDATE_KOEGEL, "ru" with any other flavor gives REMOTE_UPDATE, and an unmatched code
     * with a non-"koegel" flavor gives CARGOFLEET_DRIVER. appTypeName must be non-null because
     * equals is called on it. appFlavor may be null because it is only the argument of
     * "koegel".equals.
     */
    public static HelpInfoFragment newInstance(String appTypeName, String appFlavor) {
        InfoAppType thisInfoAppType = InfoAppType.CARGOFLEET_DRIVER;
        if (appTypeName.equals("gw")){
            thisInfoAppType = InfoAppType.SERVICE;
        } else if (appTypeName.equals("ru")) {
            if("koegel".equals(appFlavor)){
                thisInfoAppType = InfoAppType.UPDATE_KOEGEL;
            } else {
                thisInfoAppType = InfoAppType.REMOTE_UPDATE;
            }
        } else if (appTypeName.equals("ca")) {
            thisInfoAppType = InfoAppType.CONNECT;
        } else if (appTypeName.equals("co")) {
            thisInfoAppType = InfoAppType.COMPANION;
            // For "co", the flavor check runs after COMPANION is assigned, so the "koegel" flavor
            // overrides it with COMPANION_KOEGEL.
            if("koegel".equals(appFlavor)){
                thisInfoAppType = InfoAppType.COMPANION_KOEGEL;
            }
        } else if("koegel".equals(appFlavor)){
            thisInfoAppType = InfoAppType.SL_KOEGEL;
        }
        HelpInfoFragment ret = new HelpInfoFragment();
        ret.setAppType(thisInfoAppType);
        ret.setAppFlavor(appFlavor);
        return ret;
    }
    /**
     * Constants are saved into the arguments by toString and read back with valueOf. Renaming a
     * constant makes previously saved arguments fall back to CARGOFLEET_DRIVER.
     */
    public enum InfoAppType {
        CARGOFLEET_DRIVER,
        COMPANION,
        REMOTE_UPDATE,
        CONNECT,
        SERVICE,
        SL_KOEGEL,
        COMPANION_KOEGEL,
        UPDATE_KOEGEL
    }

    /**
     * Stays null until setAppType is called. In onCreateView, null means the fields were not set
     * on this instance, as after the system re-creates the fragment, so the state is read from the
     * arguments instead.
     */
    private InfoAppType appType = null;
    private String appFlavor = null;

    /**
     * Takes effect only if called before onCreateView, which persists the value into the
     * arguments.
     */
    public void setAppFlavor(String appFlavor) {
        this.appFlavor = appFlavor;
    }


    public void setAppType(InfoAppType appType){
        this.appType = appType;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setDrawerIndicatorEnabled(false);
        }
        if (getActivity() instanceof AppCompatActivity) {
            // The last argument is true only for REMOTE_UPDATE, SERVICE, CONNECT and COMPANION.
            // CARGOFLEET_DRIVER and the three *_KOEGEL types pass false.
            Common.updateActionbarTitle(getActivity(),  R.string.nav_drawer_help, (appType == InfoAppType.REMOTE_UPDATE || appType == InfoAppType.SERVICE || appType == InfoAppType.CONNECT || appType == InfoAppType.COMPANION) ? true : false);
        }
    }


    /////////////////
    // ui elements //
    /////////////////
    LinearLayout btn_dats_wrapper;
    /**
     * These view fields are reassigned on every onCreateView, and most later uses check them for
     * null so layouts without a given view still work.
     */
    LinearLayout btn_dats_connect_wrapper;
    LinearLayout content;
    TextView introduction;
    TextView idem_app_versions;
    LinearLayout idem_no_updater_wrapper;

    TextView phone_number_company;
    TextView phone_number_support;
    TextView contact_company;
    TextView city_company;
    TextView street_company;
    TextView mail_adress_support;

    Button show_faq;
    Button btn_dats;
    Button btn_dats_connect;
    Button download_updater;
    Button btn_launch_updater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Persists the current type and flavor so a re-created instance can restore them. appType must
     * be non-null here because toString is called on it. setArguments replaces any earlier bundle.
     */
    private void saveFragmentData() {
        Bundle bundle = new Bundle();
        bundle.putString("appType", appType.toString());
        bundle.putString("appFlavor", appFlavor);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // retrieve saved state
        if (appType != null) {
            // Fields set through newInstance are the source of truth and are written into the
            // arguments for later re-creation.
            saveFragmentData();
        } else if (getArguments() != null){
            try {
                // valueOf throws for a missing key or an unknown name, and both cases fall back to
                // CARGOFLEET_DRIVER. appFlavor is still read from the arguments and may be null.
                appType = InfoAppType.valueOf(getArguments().getString("appType"));
            } catch (Exception ex) {
                appType = InfoAppType.CARGOFLEET_DRIVER;
            }
            appFlavor = getArguments().getString("appFlavor");
        } else {
            // With neither fields nor arguments, the screen uses the default type and no flavor.
            appType = InfoAppType.CARGOFLEET_DRIVER;
            appFlavor = null;
        }


        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        // map ui elements
        content = (LinearLayout) view.findViewById(R.id.content_wrapper);
        introduction = (TextView) view.findViewById(R.id.introduction);
        btn_dats_wrapper = (LinearLayout) view.findViewById(R.id.btn_dats_wrapper);
        btn_dats_connect_wrapper = (LinearLayout) view.findViewById(R.id.btn_dats_connect_wrapper);
        btn_dats = (Button) view.findViewById(R.id.btn_dats);
        btn_dats_connect = (Button) view.findViewById(R.id.btn_dats_connect);
        idem_app_versions = (TextView) view.findViewById(R.id.idem_app_versions);
        idem_no_updater_wrapper = (LinearLayout) view.findViewById(R.id.idem_no_updater_wrapper);
        download_updater = (Button) view.findViewById(R.id.btn_download_updater);
        btn_launch_updater = (Button) view.findViewById(R.id.btn_launch_updater);
        show_faq = (Button) view.findViewById(R.id.show_faq);
        contact_company = (TextView) view.findViewById(R.id.contact_company);
        street_company = (TextView) view.findViewById(R.id.street_company);
        city_company = (TextView) view.findViewById(R.id.city_company);
        phone_number_company = (TextView) view.findViewById(R.id.phone_number_company);
        phone_number_support = (TextView) view.findViewById(R.id.phone_number_support);
        mail_adress_support = (TextView) view.findViewById(R.id.mail_adress_support);


        // The FAQ button exists only for SERVICE and CONNECT. The click handler passes one true
        // flag so setFAQText picks the matching raw FAQ file.
        if (appType == InfoAppType.SERVICE || appType == InfoAppType.CONNECT) {
            show_faq.setVisibility(View.VISIBLE);
            show_faq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFAQText(appType == InfoAppType.SERVICE, appType == InfoAppType.CONNECT);
                    TelemetryUiHelper.sendEvent(getActivity(), "help/faq");
                }
            });
        } else {
            show_faq.setVisibility(View.GONE);
        }
        // The intro text is chosen per type. CARGOFLEET_DRIVER and SL_KOEGEL both fall through to
        // the generic impressum text.
        if (introduction != null) {
            if (appType == InfoAppType.SERVICE) {
                introduction.setText(getResources().getString(R.string.gw_pro_impressum_info));
            } else if (appType == InfoAppType.REMOTE_UPDATE){
                introduction.setText(getResources().getString(R.string.remote_update_info_text));
            } else if(appType == InfoAppType.UPDATE_KOEGEL){
                introduction.setText(getResources().getString(R.string.remote_update_koegel_info_text));
            } else if (appType == InfoAppType.CONNECT){
                introduction.setText(getResources().getString(R.string.connect_application_description));
            } else if (appType == InfoAppType.COMPANION) {
                introduction.setText(getResources().getString(R.string.companion_application_description));
            } else if (appType == InfoAppType.COMPANION_KOEGEL){
                introduction.setText(getResources().getString(R.string.companion_application_description_koegel));
            } else {
                introduction.setText(getResources().getString(R.string.impressum_app_info));
            }
        }
        if (btn_dats_wrapper != null) {
            // The data-privacy panel is hidden for COMPANION and the three *_KOEGEL types. It is
            // shown with an EULA dialog handler for CARGOFLEET_DRIVER, REMOTE_UPDATE, SERVICE and
            // CONNECT.
            if (appType == InfoAppType.COMPANION || appType == InfoAppType.SL_KOEGEL ||appType == InfoAppType.COMPANION_KOEGEL ||appType == InfoAppType.UPDATE_KOEGEL){
                // these app types don't need a manual dats panel
                btn_dats_wrapper.setVisibility(View.GONE);
            } else {
                btn_dats_wrapper.setVisibility(View.VISIBLE);
                if (btn_dats != null) {
                    btn_dats.setOnClickListener(v -> {
                        displayDatsInfo(v);
                        TelemetryUiHelper.sendEvent(getActivity(), "help/dats");
                    });
                }
            }
        }
        // For the *_KOEGEL types the version info is built with flag false, and the contact views
        // get fixed texts. Those contact views are used without null checks, so the layout must
        // contain them whenever idem_app_versions exists.
        if (idem_app_versions != null && (appType == InfoAppType.SL_KOEGEL || appType == InfoAppType.UPDATE_KOEGEL || appType == InfoAppType.COMPANION_KOEGEL)){
            idem_app_versions.setText(Common.getIdemAppsVersionInfo(getActivity(), false));
            contact_company.setText("Example Company");
            street_company.setText("Sample Street 1");
            city_company.setText("00000 Sample City");
            phone_number_company.setText( "+00 0000 00-0");
            phone_number_support.setVisibility(View.GONE);
            mail_adress_support.setText("support@company.example");
        } else if (idem_app_versions != null && appType == InfoAppType.SERVICE ){
            idem_app_versions.setText(Common.getIdemAppsVersionInfo(getActivity(), true));
            if (idem_no_updater_wrapper != null){
                if (!isRemoteUpdateInstalled()){
                    idem_no_updater_wrapper.setVisibility(View.VISIBLE);
                    if (download_updater != null) {
                        download_updater.setOnClickListener( v -> onClickDownloadIdemUpdate() );
                    }
                } else {
                    idem_no_updater_wrapper.setVisibility(View.GONE);
                }
            }
        } else if (idem_app_versions != null && (appType != InfoAppType.SL_KOEGEL ||  appType != InfoAppType.UPDATE_KOEGEL ||  appType != InfoAppType.COMPANION_KOEGEL ) ){
            idem_app_versions.setText(Common.getIdemAppsVersionInfo(getActivity(), true));
        }
        if (btn_launch_updater != null){
            // The updater launch button is hidden for REMOTE_UPDATE, UPDATE_KOEGEL, CONNECT and
            // COMPANION. The remaining types show it only when the flavor-specific updater package
            // is installed.
            if (appType == InfoAppType.REMOTE_UPDATE || appType == InfoAppType.UPDATE_KOEGEL){
                btn_launch_updater.setVisibility(View.GONE);
            } else if (appType == InfoAppType.CONNECT) {
                btn_launch_updater.setVisibility(View.GONE);
            } else if(appType == InfoAppType.COMPANION){
                btn_launch_updater.setVisibility(View.GONE);
            } else {
                // The package name comes from the flavor and is captured by the click lambda, so
                // later flavor changes do not affect an already-wired button.
                String updateApp2Use = Common.getRemoteUpdatePackageName(this.appFlavor);
                if (IntentHelper.isPackageInstalled(getContext(), updateApp2Use)) {
                    btn_launch_updater.setVisibility(View.VISIBLE);
                    btn_launch_updater.setOnClickListener(v -> onLaunchUpdater(v, updateApp2Use));
                } else {
                    btn_launch_updater.setVisibility(View.GONE);
                }
            }
        }
        if ( btn_dats_connect_wrapper != null ) {
            // CONNECT opens an inline info dialog. COMPANION and COMPANION_KOEGEL open
            // DataInfoDialogFragment with a flag that is true only for COMPANION_KOEGEL.
            // btn_dats_connect is used without a null check, so the layout must contain it inside
            // this wrapper.
            if (appType == InfoAppType.CONNECT || appType == InfoAppType.COMPANION || appType == InfoAppType.COMPANION_KOEGEL) {
                btn_dats_connect_wrapper.setVisibility(View.VISIBLE);
                if (appType == InfoAppType.CONNECT) {
                    btn_dats_connect.setOnClickListener(v -> onClickDatsConnect());
                } else if (appType == InfoAppType.COMPANION || appType == InfoAppType.COMPANION_KOEGEL) {
                    if (appType == InfoAppType.COMPANION_KOEGEL) {
                        btn_dats_connect.setOnClickListener(v -> onClickDatsCompanion(true));
                    } else {
                        btn_dats_connect.setOnClickListener(v -> onClickDatsCompanion(false));
                    }
                }
            } else {
                btn_dats_connect_wrapper.setVisibility(View.GONE);
            }
        }
        return view;

    }

    /**
     * Rechecks installation because the package may have been removed after the view was built. If
     * it is gone, the click does nothing. For SERVICE, a dialog comes first: OK starts the update,
     * while the other button only opens Wi-Fi settings and does not start the update.
     */
    private void onLaunchUpdater(View v, String updateApp2Use) {
        if (IntentHelper.isPackageInstalled(getContext(), updateApp2Use)) {

            if (appType == InfoAppType.SERVICE) {
                // hint to enable internet access before updating
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(getContext(),R.style.AlertDialogStyleDiag);
                alertDlg.setTitle(getContext().getResources().getString(R.string.gwpro_check4updates));
                alertDlg.setMessage(getContext().getResources().getString(R.string.gwpro_update_internethint));
                alertDlg.setPositiveButton(getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // start update
                        startRemoteUpdate(updateApp2Use);
                    }
                });

                alertDlg.setNegativeButton(getContext().getResources().getString(R.string.pref_wifi_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // open wifi settings
                        Intent wi = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        // The resolveActivity check avoids ActivityNotFoundException on devices
                        // without a Wi-Fi settings screen.
                        if (wi.resolveActivity(getActivity().getPackageManager()) != null) {
                            getActivity().startActivity(wi);
                        }
                    }
                });
                alertDlg.show();
            } else {
                startRemoteUpdate(updateApp2Use);
            }
        }
    }

    /**
     * Starts the updater through its launcher intent with extras. getLaunchIntentForPackage
     * returns null when the package has no launcher activity, and then nothing is started.
     * StartSearch is always true, and DisableRestartAlarm is added only for SERVICE. How those
     * keys are used is up to the receiving app.
     */
    private void startRemoteUpdate(String updateApp2Use) {
        PackageManager pm = getContext().getPackageManager();
        Intent intent = null;
        if (pm != null) {
            intent = pm.getLaunchIntentForPackage(updateApp2Use);
        }
        if (intent != null) {
            // setFlags replaces any flags already on the launch intent with NEW_TASK alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle params = new Bundle();
            params.putBoolean("StartSearch",true);
            if (appType == InfoAppType.SERVICE){
                params.putBoolean("DisableRestartAlarm",true);
            }
            intent.putExtras(params);
            getContext().startActivity(intent);

        }
    }

    /**
     * Selects app_faq when isSvc is true, otherwise app_faq_cfc when isCfc is true. The resource
     * is read line by line into HTML, which is shown in a dialog. Html.fromHtml treats the
     * appended newlines as plain whitespace, so visible line breaks must come from markup in the
     * file. An IOException keeps whatever text was read so far.
     */
    private void setFAQText(Boolean isSvc, Boolean isCfc){
        StringBuilder text = new StringBuilder();
        BufferedReader in =null;
        try {
            in  = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(isSvc?R.raw.app_faq:isCfc?R.raw.app_faq_cfc:null)));
            String line;
            while ((line=in.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
        } finally {
            // Closing in finally releases the resource stream even when reading fails partway.
            if (in!=null) {
                try { in.close(); } catch (IOException e) { }
            }
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is null because the dialog, not an existing parent, hosts the inflated view.
        View view = inflater.inflate(R.layout.dialog_faq,  null);

        TextView data = (TextView) view.findViewById(R.id.data);
        if (data != null) {
            data.setText(Html.fromHtml(text.toString()));
        }

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setView(view);

        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // just dismiss
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Shows the raw app_eula text as HTML in a dialog. Buttons are added only when the Application
     * instance and its driver exist. Otherwise the dialog has no buttons and is closed only by
     * back or by touching outside it.
     */
    private void displayDatsInfo(View v){
        StringBuilder text = new StringBuilder();
        BufferedReader in =null;
        try {
            in  = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(R.raw.app_eula)));
            String line;
            while ((line=in.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
        } finally {
            if (in!=null) {
                try { in.close(); } catch (IOException e) { }
            }
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_data_eula_note,  null);

        TextView data = (TextView) view.findViewById(R.id.data);
        if (data != null) {
            data.setText(Html.fromHtml(text.toString()));
        }

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setView(view);
        if ( (Application.getInstance() != null) && (Application.getInstance().getDriver() != null) ) {
            ConfigHelper cfgHelper = new ConfigHelper(Application.getInstance().getDriver());
            // When ConfigHelper reports that hardware, the dialog offers accept and reject and
            // shows the reject warning. Accept only closes the dialog, while reject runs
            // rejectDataPrivacyNote.
            if (cfgHelper.isFleetboardHardware()) {
                alertDialogBuilder.setPositiveButton(R.string.app_eula_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                TextView warning = (TextView) view.findViewById(R.id.reject_warning);
                if (warning != null) {
                    warning.setVisibility(View.VISIBLE);
                }

                alertDialogBuilder.setNegativeButton(R.string.app_eula_reject, (dialog, which) -> { rejectDataPrivacyNote();} );
            } else {
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        }
        alertDialogBuilder.create().show();
    }

    /**
     * Removes the "launch.on.boot" preference with commit, which writes synchronously, so the
     * change is stored before ClosingDialogActivity starts. The activity is addressed by class
     * name inside this app's package.
     */
    private void rejectDataPrivacyNote() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (preferences != null) {
            preferences.edit().remove("launch.on.boot").commit();
        }
        Intent closingDialogIntent = new Intent();
        closingDialogIntent.setClassName(Application.getInstance().getPackageName(), "eu.ralvara.app.activity.ClosingDialogActivity" );
        startActivity(closingDialogIntent);
    }

    /**
     * Shows a static info layout in a dialog whose single button only closes it, since AlertDialog
     * buttons dismiss automatically.
     */
    private void onClickDatsConnect(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_data_info_connect, null );

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.gw_pro_diag_state_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Just dismiss.
            }
        });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The flag is passed straight to DataInfoDialogFragment.newInstance. The tag identifies the
     * shown dialog in the fragment manager.
     */
    private void onClickDatsCompanion(boolean isCoegel){
        DataInfoDialogFragment diag = DataInfoDialogFragment.newInstance(isCoegel);
        diag.show(getFragmentManager(), "dialog-companion-dats");
    }


    /**
     * Checks one fixed package name regardless of flavor, unlike the launch button, which uses
     * Common.getRemoteUpdatePackageName.
     */
    private boolean isRemoteUpdateInstalled(){
        if (IntentHelper.isPackageInstalled(getContext(), "com.zendazo.remoteupdate")) {
            return true;
        }
        return false;
    }

    /**
     * getFragmentManager returns null when the fragment is not attached, and in that case no
     * dialog is shown.
     */
    private void onClickDownloadIdemUpdate() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            DownloadIdemUpdateDialogFragment downloadDialog = DownloadIdemUpdateDialogFragment.newInstance();
            downloadDialog.show(fm, "dialog-idem_update");
        }
    }
}
