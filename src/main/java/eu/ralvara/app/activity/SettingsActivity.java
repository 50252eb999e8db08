/*
 * Builds the app's settings screen from the settings XML, then shows, hides or wires each entry
 * depending on the driver's configuration flags. Several switches (night mode, follow-system mode,
 * start on boot, log files) get a stored value written once if none exists, and their listeners
 * change the app-wide night mode and recreate the activity to apply it. Wifi, scan-wifi, server
 * and personalization entries sit in the advanced category and can be hidden behind a password
 * dialog that re-adds them. The activity also handles the QR scanner's result, tints its bars from
 * the work-state colours and can delete proxy log files from Downloads.
 */
package eu.ralvara.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.torlerel.android.util.DiagnosticsFileCollectorTask;
import com.torlerel.rt.core.Trace;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.compat.ActionBarCompat;
import eu.ralvara.app.compat.AppCompatPreferenceActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.app.helper.WorkStateHelper;
import eu.ralvara.app.helper.WorkStateHelperFactory;
import eu.ralvara.common.android.SettingsStarter;
import eu.ralvara.common.model.Driver;

import java.io.File;

/**
 * Keeps references to entries it may remove, because a removed preference can no longer be found
 * by key and must be re-added from these fields.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

	/**
	 * Log tag for both Log and Trace calls in this class.
	 */
	private static final String TAG = "Settings";
	/**
	 * list of preferences
	 */
	public static final String PREFERENCE_PERSO_ID = "personalization_id";
	public static final String PREFERENCE_PERSO_NAME = "personalization_name";
	private PreferenceScreen personalizationPreference;
	private Preference advancedSettingsPreference;
	private Preference wifiPreference;
	private Preference serverIpAndPortPreference;
	private Preference scanWifiPreference;
	private Preference languagePreference;
	/**
	 * Night-mode bits of the configuration as seen in onCreate; onStart compares against this to
	 * spot a mode change made while the activity was stopped.
	 */
	private int mCurrentNightMode;
	/**
	 * Same as this; used by dialogs built inside anonymous listener classes, where this would
	 * refer to the listener.
	 */
	private Context mContext;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Captured before any listener can change the mode, so later comparisons start from the
		// mode this instance was created with.
		mCurrentNightMode = getCurrentNightMode();

		Driver driver = Application.getInstance().getDriver();
		ConfigHelper configHelper = new ConfigHelper(driver);

		// Must run before any findPreference call below, since every lookup searches the tree
		// inflated here.
		addPreferencesFromResource(R.xml.settings);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Common.forceOrientation(this);

		updateSettings(driver.getAppFlavor());

		// Diagnostics preference
		Preference diagnostics = findPreference("diagnostics");
		if (diagnostics != null) {
			diagnostics.setOnPreferenceClickListener(PreferenceElement -> {
				Intent i = new Intent(SettingsActivity.this, BaseActivity.class);
				i.putExtra("fragment", "diagnostics");
				startActivity(i);
				return true;
			});

		}

		// Wifi preference
		wifiPreference = findPreference("wifi");
		if (wifiPreference != null) {
			// The wifi entry is kept only when neither the hardware flag nor the lock flag is set;
			// otherwise it is removed from the advanced category, which must then exist because
			// the cast result is used without a null check.
			if (!configHelper.isFleetboardHardware() && !configHelper.isMilockEnabled()) {
				wifiPreference.setOnPreferenceClickListener(PreferenceElement -> {
					SettingsStarter.OpenStandardWifiList(SettingsActivity.this);
					return true;
				});
			} else {
				PreferenceCategory advancedCat = (PreferenceCategory) findPreference("advanced_cat");
				advancedCat.removePreference(wifiPreference);
			}
		}

		// Scan Wifi QR code
		scanWifiPreference = findPreference("scan_wifi");
		if (scanWifiPreference != null) {
			// Scanning is offered only when enabled in the config and the lock is off; a click
			// starts the ZXing scanner, whose result arrives in onActivityResult.
			if (configHelper.scanWifiEnabledPreferences() && !configHelper.isMilockEnabled()) {

				scanWifiPreference.setOnPreferenceClickListener(preference -> {
					IntentIntegrator integrator = new IntentIntegrator(SettingsActivity.this);
					integrator.initiateScan();
					return true;
				});
			} else {
				PreferenceCategory advancedCat = (PreferenceCategory) findPreference("advanced_cat");
				advancedCat.removePreference(scanWifiPreference);
			}
		}

		// Language
		languagePreference = findPreference("language");
		if (languagePreference != null) {
			if (!configHelper.hideLanguageSelection()) {
				languagePreference.setOnPreferenceClickListener(preference -> {
					SettingsStarter.OpenDeviceSpecificLanguageList(SettingsActivity.this);
					return true;
				});
			} else {
				PreferenceCategory generalCat = (PreferenceCategory) findPreference("general");
				generalCat.removePreference(languagePreference);
			}
		}

		//Night mode

		Preference nightModePref = findPreference("night_manually");
		if (nightModePref != null) {
			// Writing the key with commit when absent makes the stored value and the switch agree
			// from the first display; commit writes synchronously, so the value exists before the
			// code below reads it.
			nightModePref.setDefaultValue(false);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			//calling a dummy edit operation to initialize the preferences file
			if (!pref.contains("night_manually"))
				pref.edit().putBoolean("night_manually", false).commit();
			Boolean dayNight_auto = pref.getBoolean("dayNight_auto", false);
			//Setting the switch to its correct value
			if (dayNight_auto) {
				nightModePref.setShouldDisableView(true);
				nightModePref.setEnabled(false);
			} else {
				nightModePref.setShouldDisableView(false);
				nightModePref.setEnabled(true);
			}

			//Once changed, we initiate the change of theme
			nightModePref.setOnPreferenceChangeListener((preference, newValue) -> {
				// The change listener runs before the new value is stored, so the mode is taken
				// from newValue; returning true lets the value be saved, and recreate rebuilds the
				// screen in the new theme.
				if (newValue instanceof Boolean) {
					Boolean boolValue = (Boolean) newValue;
					if (boolValue) {
						AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					} else {
						AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					}
					recreate();
				}
				return true;
			});

		}

		Preference dayNightAutoMode = findPreference("dayNight_auto");
		if (dayNightAutoMode != null) {
			// On API 29 and above the automatic option means following the system setting, below
			// it means the time-based mode, so the title matches the mode chosen in the listener
			// below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Change the title of the button in android 10+
				dayNightAutoMode.setTitle(R.string.day_night_mode_follow_system);
			} else {
				//Setting the option to follow the time instead of forcing a mode on low android version
				dayNightAutoMode.setTitle(R.string.day_night_mode_auto);
			}

			dayNightAutoMode.setDefaultValue(false);
			//Getting default shared preferences
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			//calling a dummy edit operation to initialize the preferences file
			if (!defaultSharedPreferences.contains("dayNight_auto"))
				defaultSharedPreferences.edit().putBoolean("dayNight_auto", false).commit();
			//preference listener
			dayNightAutoMode.setOnPreferenceChangeListener((preference, newValue) -> {
				if (newValue instanceof Boolean) {
					Boolean boolValue = (Boolean) newValue;
					// Turning automatic mode on disables the manual switch and vice versa,
					// mirroring the initial state set above.
					if (nightModePref != null) {
						nightModePref.setShouldDisableView(boolValue);
						nightModePref.setEnabled(!boolValue);
					}
					if (!boolValue) {
						// Turning automatic mode off restores the last stored manual choice, e.g.
						// night_manually true gives MODE_NIGHT_YES; if the key were missing the
						// current default mode would be left as is.
						if (defaultSharedPreferences.contains("night_manually")) {
							Boolean preferenceNight = defaultSharedPreferences.getBoolean("night_manually", false);
							AppCompatDelegate.setDefaultNightMode(preferenceNight ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
						}
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
						} else {
							AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
						}

					}
					recreate();
				}
				return true;
			});
		}


		Preference preference = findPreference("launch.on.boot");
		if (preference != null) {

			if (configHelper.isFleetboardHardware()) {
				PreferenceCategory generalCat = (PreferenceCategory) findPreference("general");
				generalCat.removePreference(preference);
			} else {
				// The stored default is the inverse of the config flag, so a config that disables
				// start on boot by default yields false; it is written only when no value exists,
				// so a user's earlier choice is kept.
				boolean defaultValue = !configHelper.isDefaultStartOnBootDisabled();
				preference.setDefaultValue(defaultValue);
				//Getting default shared preferences
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
				//calling a dummy edit operation to initialize the preferences file
				if (!pref.contains("launch.on.boot"))
					pref.edit().putBoolean("launch.on.boot", defaultValue).commit();
			}
		}

		Preference diagnostics_report = findPreference("diagnostics_report");
		if (null != diagnostics_report) {
			diagnostics_report.setOnPreferenceClickListener(PreferenceElement -> {
				new AlertDialog.Builder(this)
						.setMessage(R.string.dialog_create_diagnostics_report)
						.setPositiveButton(android.R.string.yes, (dialogInterface, value) -> {
							if (value == DialogInterface.BUTTON_POSITIVE) {
							// A non-cancelable dialog holding only a progress bar is shown and
							// handed to the collector task together with the message ids for
							// success and failure.
							AlertDialog dialog = new AlertDialog.Builder(this)
									.setView(new ProgressBar(this), 20, 20, 20, 20)
									.setCancelable(false)
							.create();
							dialog.show();
							new DiagnosticsFileCollectorTask()
									.execute(
										this,
										R.string.dialog_diagnostics_report_ready,
										R.string.dialog_diagnostics_report_error,
										dialog);
							}
						})
						.setNegativeButton(android.R.string.no, (dialogInterface, i) -> {})
						.show();
				return true;
			});
		}

		// Logfiles enabled
		Preference logfilesEnabled = findPreference("logfiles_enabled");
		if (logfilesEnabled != null) {
			logfilesEnabled.setDefaultValue(false);
			SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			//calling a dummy edit operation to initialize the preferences file
			if (!defaultSharedPref.contains("logfiles_enabled"))
				defaultSharedPref.edit().putBoolean("logfiles_enabled", false).commit();

			Log.d(TAG,"Logfiles triggered");
			//Deleting Log files
			logfilesEnabled.setOnPreferenceClickListener(PreferenceElement -> {

				// Reads the stored log flag when the entry is clicked; only when it is false does
				// the user get asked whether existing log files should be deleted.
				Boolean boolValue = defaultSharedPref.getBoolean("logfiles_enabled", false);

				if (!boolValue) {
					// ask if existing log files should be deleted and delete old log files
					new AlertDialog.Builder(mContext)
							.setMessage(getResources().getString(R.string.dialog_delete_logfiles))
							.setPositiveButton(android.R.string.yes, (dialogInterface, value) -> {

								deleteFiles();

							})
							.setNegativeButton(android.R.string.no, (dialogInterface, value) -> {

							})
							.show();
				}

				return false;
			});
		}


		// Enable Id Preference
		enableIdPreferenceAndNamePreference();

		personalizationPreference = (PreferenceScreen) findPreference("personalization");

			// removePreferenceFromScreen tolerates a null preference, so these calls do not depend
			// on the XML containing the entry.
			if (!configHelper.isPersonilazationOptionsEnabled()) {
				removePreferenceFromScreen("advanced_cat", personalizationPreference);
			}

		serverIpAndPortPreference = findPreference("serverIPAndPort");

			if (!configHelper.setConnectionParamsInSettings()) {
				removePreferenceFromScreen("advanced_cat", serverIpAndPortPreference);
			}

		// Advanced settings preference
		advancedSettingsPreference = findPreference("advanced_settings");


			// With advanced settings enabled, all four advanced entries start hidden and the
			// advanced entry becomes a password prompt; without it, only the advanced entry itself
			// is removed.
			if (configHelper.isAdvancedSettingsEnabled()) {
				removePreferenceFromScreen("advanced_cat", serverIpAndPortPreference);
				removePreferenceFromScreen("advanced_cat", personalizationPreference);
				removePreferenceFromScreen("advanced_cat", wifiPreference);
				removePreferenceFromScreen("advanced_cat", scanWifiPreference);

				if (advancedSettingsPreference != null) {
					advancedSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {

								LayoutInflater inflater = LayoutInflater.from(mContext);
								@SuppressLint("InflateParams") final EditText input = (EditText) inflater.inflate(R.layout.view_edittext, null);
								input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

							AlertDialog.Builder builder;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
							} else {
								builder = new AlertDialog.Builder(mContext);
							}
							builder.setTitle(mContext.getResources().getString(R.string.settings_password_dialog_title))
									.setMessage(mContext.getResources().getString(R.string.settings_password_dialog_message))
									.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// The entry is upper-cased before comparison with a
												// fixed code word, so letter case does not matter; a
												// wrong entry just closes the dialog.
												if(input.getText().toString().toUpperCase().equals("ETADMIN")) {


													// Re-adds each entry under the same config
													// conditions used in onCreate, so a password never
													// reveals an entry the config would have removed,
													// then removes the advanced entry since it is no
													// longer needed.
													if (!configHelper.isFleetboardHardware() && !configHelper.isMilockEnabled())
														addPreference("advanced_cat", wifiPreference);

														if (configHelper.setConnectionParamsInSettings()) {
															addPreference("advanced_cat", serverIpAndPortPreference);
														}

														if (configHelper.scanWifiEnabledPreferences() && !configHelper.isMilockEnabled()) {
															addPreference("advanced_cat", scanWifiPreference);
														}

													if (configHelper.isPersonilazationOptionsEnabled())
														addPreference("advanced_cat", personalizationPreference);

													removePreferenceFromScreen("advanced_cat", advancedSettingsPreference);
												}
											}
										}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {

											}
										})
										.setIcon(R.drawable.ic_dialog_alert_settings) // Settings specific icon
										.setView(input)
										.show();

							// Returning false leaves the click to the framework's default handling
							// after the dialog is shown.
							return false;
						}
					});
				}

			} else {
				removePreferenceFromScreen("advanced_cat", advancedSettingsPreference);
			}

		//Remove the category if it is empty
		PreferenceCategory advancedCatParent = (PreferenceCategory) findPreference("advanced_cat");
		// Runs after every conditional removal, so a category left with zero entries is dropped
		// instead of showing an empty header.
		if (advancedCatParent.getPreferenceCount() == 0) {
			getPreferenceScreen().removePreference(advancedCatParent);
		}

		// Applied last so the bar colours are set after the action bar was configured above.
		applyWorkstateTheme(driver);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Covers a night-mode change made elsewhere, for example in system settings, while this
		// activity was in the background.
		if (hasNightModeChanged()) {
			recreate();
		}
	}

	private boolean hasNightModeChanged() {
		// Applies the current default night mode first, so the configuration read next reflects
		// any change.
		getDelegate().applyDayNight();
		return mCurrentNightMode != getCurrentNightMode();
	}

	private int getCurrentNightMode() {
		// Masking uiMode keeps only the night bits, giving UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
		// UI_MODE_NIGHT_UNDEFINED.
		return (getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK;
	}

	/**
	 * Makes both personalization entries store their edited text in the default shared preferences
	 * under the keys defined above.
	 */
	public void enableIdPreferenceAndNamePreference() {
		EditTextPreference idPref = (EditTextPreference) findPreference(PREFERENCE_PERSO_ID);
		idPref.setPersistent(true);

		EditTextPreference namePref = (EditTextPreference) findPreference(PREFERENCE_PERSO_NAME);
		namePref.setPersistent(true);

	}

	/**
	 * Removes the preference from a Preference Screen. Apparently it is safe to
	 * call this as it appears be idempotent
	 */
	public void removePreferenceFromScreen(String parentPreferenceKey, Preference preference) {
		// Looks the preference up again by key, so a preference that was already removed is not
		// found and a second call does nothing; a null preference is caught and logged, also doing
		// nothing.
		PreferenceCategory settingsCategoryParent = (PreferenceCategory)
				findPreference(parentPreferenceKey);
		String preferenceKey = null;
		try {
			preferenceKey = preference.getKey();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (preferenceKey != null) {
			Preference preferenceOnScreen = findPreference(preferenceKey);
			if (settingsCategoryParent != null && preferenceOnScreen != null)
				settingsCategoryParent.removePreference(preferenceOnScreen);
		}
	}

	/**
	 * Re-inserts a preference object kept in a field into the given category; nothing happens if
	 * the category key is not found.
	 */
	public void addPreference(String parentPreferenceKey, Preference preference) {
		PreferenceCategory settingsCategoryParent = (PreferenceCategory) findPreference(parentPreferenceKey);
		if (settingsCategoryParent != null)
			settingsCategoryParent.addPreference(preference);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
			// The Up arrow enabled in onCreate simply finishes this activity, returning to
			// whatever started it.
			case android.R.id.home:
				SettingsActivity.this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Check if this is for the ZXing qr scanner
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// A null result means the request was not the scanner's, and null contents mean the scan
		// was cancelled; both go to the default handling.
		if (scanResult == null || scanResult.getContents() == null) {
			// if not, call the super method
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		try {
			// Parse barcode data
			String ssid = ScanHelper.handleWifiScan(scanResult.getContents());
			String msg = getString(R.string.msg_selected_wifi, ssid);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} catch (IllegalArgumentException e) {
			// Data is not Wifi Type
			Toast.makeText(this, getString(R.string.scancode_notawifi), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Trace.e(TAG, "Failed to add WifiNetwork", e);
			Toast.makeText(this, getString(R.string.scan_wifi_error), Toast.LENGTH_SHORT).show();
		}
	}

	private void updateSettings(String appFlavor) {
		Preference version = findPreference("version");
		// The second argument is true for every flavor except one specific literal value.
		if (null != version)
			version.setSummary(Common.getIdemAppsVersionInfo(getApplicationContext(), !"koegel".equals(appFlavor)));
	}

	public void applyThemeColors(int statusBarColor, int titlebarColor) {
		// The title bar gets a solid colour drawable, and the status bar colour goes through the
		// compat helper.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(titlebarColor));
		ActionBarCompat.getInstance().setStatusBarColor(SettingsActivity.this, statusBarColor);
	}

	public void applyWorkstateTheme(Driver driver) {
		ConfigHelper configHelper = new ConfigHelper(driver);
		// In work-state mode both bars use the same work-state colour; otherwise the fixed dark
		// theme colours are used.
		if (configHelper.useTitlebarWorkstateTheme()) {
			WorkStateHelper helper = WorkStateHelperFactory.createWorkStateHelper(this, true);
			applyThemeColors(helper.getWorkstateColor(), helper.getWorkstateColor());
		} else {
			applyThemeColors(getResources().getColor(R.color.background_dark),
					getResources().getColor(R.color.primary_dark));
		}
	}

	private void deleteFiles() {
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		String fullPath = path.getAbsolutePath();
		File directory = new File(fullPath);
		// Lists the public Downloads directory; the null check returns early when it cannot be
		// listed.
		File[] files = directory.listFiles();
		// listFiles() returns null if the directory cannot be read
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			// A file is deleted only if its name starts with one of the two prefixes and does not
			// contain "crash", e.g. proxy_standalone_1.log is deleted while
			// proxy_fleetdev_crash_1.log is kept.
			if (files[i].getName().startsWith("proxy_fleetdev") || files[i].getName().startsWith("proxy_standalone")) {
				if (!files[i].getName().contains("crash"))
					files[i].delete();
			}
		}
	}

}
