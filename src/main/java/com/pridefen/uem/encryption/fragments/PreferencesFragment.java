/*
 * Drives the main settings screen. onViewCreated looks up each preference by key, attaches this
 * fragment as its click listener and fills summaries from the stored values. Clicks open the
 * matching dialog or start a log export task. Changes to shared preferences refresh those
 * summaries, start or stop the password-reset countdowns, and toggle the automatic-encryption
 * switch. The key-strength and encryption-mode entries are greyed out while an operation runs:
 * this is checked in onResume and again on each UI-update broadcast, whose receivers are
 * registered only between onResume and onPause. onAttach must store the host activity before
 * onViewCreated and the listeners use it.
 */
package com.pridefen.uem.encryption.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.widget.Toast;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.SettingsActivity;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.battery.IgnoreDozeDialog;
import com.pridefen.uem.encryption.battery.PowerUtils;
import com.pridefen.uem.encryption.battery.RestoreBatteryOptimizationDialog;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.dialog.EncryptBeforeUploadPreferenceDialog;
import com.pridefen.uem.encryption.dialog.EncryptionStrengthDialog;
import com.pridefen.uem.encryption.dialog.EncryptionTypeDialog;
import com.pridefen.uem.encryption.dialog.PasswordResetTimePreferenceDialog;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.interfaces.KeyStrengthApi;
import com.pridefen.uem.encryption.log.ExportLogsTask;
import com.pridefen.uem.encryption.log.LogsShareFailureDialog;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

public class PreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, KeyStrengthApi, Preference.OnPreferenceChangeListener {
	public static final String ACTION_SHOW_LOGS_FAILURE_DIALOG = "com.pridefen.uem.encryption.broadcasts.ACTION_SHOW_LOGS_FAILURE_DIALOG";

	private SettingsActivity activity;
	private KeyStrength tempKeyStrength;
	private Preference restoreDeafaults;
	private Preference resetPasswordAfterInactivity;
	private SwitchPreferenceCompat resetPasswordAfterScreenLock;
	private SwitchPreferenceCompat encryptFilesAutomatically;
	private ListPreference encryptUpload;
	private Preference encryptBeforeUpload;
	private Preference batteryPolicy;
	private Preference encryptKeyStrength;
	private Preference encryptionMode;
	private Toast toast;
	/**
	 * Created in onCreatePreferences, so it exists before onResume and the UI-update receiver call
	 * it.
	 */
	private Helper helper;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		helper = new Helper();
		addPreferencesFromResource(R.xml.preferences_main_settings);

		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// Registered here and removed in onDetach, so preference changes are heard for the whole
		// time the fragment is attached.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SettingsActivity or this cast throws ClassCastException; its support
		// fragment manager is where every dialog on this screen is shown.
		this.activity = (SettingsActivity) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		resetPasswordAfterScreenLock = (SwitchPreferenceCompat) findPreference("reset_password_after_screen_lock");
		resetPasswordAfterInactivity = findPreference("password_reset_time_new");
		updatePasswordResetTimeSummary();
		// The battery preference is looked up and wired only on Marshmallow and higher, so
		// batteryPolicy stays null below that; onPreferenceClick repeats the same version check
		// before handling this key.
		if (PowerUtils.getInstance().isMarshmallowAndHigher()) {
			batteryPolicy = findPreference("ignore_battery_optimization");
			batteryPolicy.setOnPreferenceClickListener(this);
		}
		restoreDeafaults = findPreference("restore_default_checkboxes");
		restoreDeafaults.setOnPreferenceClickListener(this);
		resetPasswordAfterInactivity.setOnPreferenceClickListener(this);
		encryptFilesAutomatically = (SwitchPreferenceCompat) findPreference("encrypt_files_automatically_before_password_reset");
		encryptKeyStrength = findPreference("encryption_key_strength_new");
		updateKeyStrengthSummary();
		encryptBeforeUpload = findPreference("encrypt_before_upload");
		updateEncryptBeforeUploadSummary();
		encryptKeyStrength.setOnPreferenceClickListener(this);
		encryptBeforeUpload.setOnPreferenceClickListener(this);
		encryptionMode = findPreference("encryption_mode");
		encryptionMode.setOnPreferenceClickListener(this);
		initEncryptionMode();
		findPreference("send_log_files").setOnPreferenceClickListener(this);
		findPreference("export_log_files").setOnPreferenceClickListener(this);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		EncryptionApplication app = (EncryptionApplication) getActivity().getApplication();
		encryptKeyStrength.setEnabled(helper.isPreferenceEnabled(encryptKeyStrength.getKey()));
		encryptionMode.setEnabled(helper.isPreferenceEnabled(encryptionMode.getKey()));

		// The auto-encrypt switch is usable only if some password-reset trigger exists. Example:
		// screen-lock reset off and reset time 0 gives disabled; either one set gives enabled.
		encryptFilesAutomatically.setEnabled(resetPasswordAfterScreenLock.isChecked() || PreferenceUtils.getPasswordResetTime(activity) != 0);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pridefen.uem.encryption.broadcast.ACTION_OPERATION_EVENT");
		intentFilter.addAction("com.pridefen.uem.encryption.broadcast.PASSWORD_GENERATED_EVENT");
		intentFilter.addAction("com.pridefen.uem.encryption.broadcast.UPDATE_UI");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uiUpdateReceiver, intentFilter);
		// Each receiver registered here is unregistered in onPause, so they fire only while the
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(activity).registerReceiver(logsShareFailureReceiver,
				new IntentFilter(PreferencesFragment.ACTION_SHOW_LOGS_FAILURE_DIALOG));
		super.onResume();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uiUpdateReceiver);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(logsShareFailureReceiver);
		super.onPause();
	}

	@Override
	public void onDetach() {
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDetach();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		SettingsActivity activity = (SettingsActivity) getActivity();
		// The checks are independent ifs rather than else-ifs, so one key can trigger several
		// blocks; for example, "reset_password_after_screen_lock" can reach both the countdown
		// stop and the switch update below.
		if (key.equals("show_and_process_hidden")) {
			activity.sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.UPDATE_UI"));
		}
		if (key.equals("automatic_control")) {
			OperationUtils.forgetAllDecrypted(getActivity());
			activity.sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.UPDATE_UI"));
		}
		if (key.equals("encrypt_before_upload")) {
			updateEncryptBeforeUploadSummary();
		}

		// The countdown is stopped only when the switch is turned off; turning it on starts
		// nothing here.
		if (key.equals("reset_password_after_screen_lock") && !resetPasswordAfterScreenLock.isChecked()) {
			OperationUtils.stopScreenLockCheckCountdown(activity);
		}

		if (key.equals("password_reset_time_new")) {
			updatePasswordResetTimeSummary();
			// A non-zero reset time (re)starts the inactivity countdown; zero means no timed
			// reset, so the countdown is stopped.
			if (PreferenceUtils.getPasswordResetTime(activity) != 0) {
				OperationUtils.startPasswordDeleteOnInactivityCountdown(activity);
			} else {
				OperationUtils.stopPasswordDeleteOnInactivityCountdown(activity);
			}
		}

		if (key.equals("reset_password_after_screen_lock") || key.equals("password_reset_time_new")) {
			encryptFilesAutomatically.setEnabled(resetPasswordAfterScreenLock.isChecked() || PreferenceUtils.getPasswordResetTime(activity) != 0);
		}

		if (key.equals("encryption_key_strength_new")) {
			updateKeyStrengthSummary();
		}

		if (key.equals("encryption_mode")) {
			initEncryptionMode();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("restore_default_checkboxes")) {
			// Restoring defaults turns the open and send warnings back on and re-enables the
			// battery-optimization prompt.
			BaseListFragment.showToast(activity, R.string.toast_defaults_restored);
			PreferenceUtils.setShowWarningBeforeOpen(activity, true);
			PreferenceUtils.setShowWarningBeforeSend(activity, true);
			PowerUtils.getInstance().setAskIgnoreBatteryOptimizationPermission(activity, true);
		}

		if (preference.getKey().equals("encryption_key_strength_new")) {
			EncryptionStrengthDialog.showDialog(activity.getSupportFragmentManager());
		}

		if (preference.getKey().equals("password_reset_time_new")) {
			PasswordResetTimePreferenceDialog.showDialog(activity.getSupportFragmentManager());
		}

		if (preference.getKey().equals("encrypt_before_upload")) {
			EncryptBeforeUploadPreferenceDialog.showDialog(activity.getSupportFragmentManager());
		}

		if (preference.getKey().equals("encryption_mode")) {
			EncryptionTypeDialog.showDialog(activity.getSupportFragmentManager());
		}

		if (PowerUtils.getInstance().isMarshmallowAndHigher() && preference.getKey().equals("ignore_battery_optimization")) {
			// The dialog depends on the current state: if the app already ignores battery
			// optimizations, it offers to restore them; otherwise it asks to ignore them.
			boolean isIgnore = PowerUtils.getInstance().isIgnoringBatteryOptimizationPolicies(getContext());
			if (isIgnore) {
				RestoreBatteryOptimizationDialog.show(activity.getSupportFragmentManager());
			} else {
				IgnoreDozeDialog.show(activity.getSupportFragmentManager());
			}
		}

		if (preference.getKey().equals("send_log_files")) {
			// Send and export run the same task and differ only in the boolean passed.
			new ExportLogsTask(activity, false).execute();
		}

		if (preference.getKey().equals("export_log_files")) {
			new ExportLogsTask(activity, true).execute();
		}
		// Returning false leaves the click unconsumed, so the library's default handling of the
		// preference still runs after this.
		return false;
	}

	@Override
	public void updateKeyStrengthSummary() {
		final String[] keyStrengths = getActivity().getResources().getStringArray(R.array.crypt_key_strength_human);
		final int currentStrengthIndex = PreferenceUtils.getEncryptionKeyStrengthWhich(getActivity());
		// The stored index selects the human-readable label, so it must lie within the bounds of
		// the string array.
		encryptKeyStrength.setSummary(keyStrengths[currentStrengthIndex]);
	}

	private void updateEncryptBeforeUploadSummary() {
		// The summary is the string resource that belongs to the stored upload setting.
		encryptBeforeUpload.setSummary(getString(PreferenceUtils.getEncryptBeforeUpload(getActivity()).getStringRes()));
	}

	private void updatePasswordResetTimeSummary() {
		final String[] timings = getActivity().getResources().getStringArray(R.array.reset_password_timings_human);
		final int currentTimingIndex = PreferenceUtils.getPasswordResetTimeWhich(getActivity());
		resetPasswordAfterInactivity.setSummary(timings[currentTimingIndex]);
	}

	@Override
	public KeyStrength getPreviousKeyStrength() {
		return tempKeyStrength;
	}

	public void showToast(Context context, int toastId) {
		if (toast == null) {
			// The first call creates the toast; later calls only change its text, so a single
			// Toast object is reused.
			toast = DisplayUtils.ESToastCustomizer.makeCustomizedToast(context, toastId, DisplayUtils.ESToastCustomizer.TOAST_STYLE_DARK);
		} else {
			toast.setText(toastId);
		}
		toast.show();
	}

	private BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-evaluates the same enabled rules as onResume, so the entries unlock once a
			// running operation or key generation ends and a broadcast arrives.
			encryptKeyStrength.setEnabled(helper.isPreferenceEnabled(encryptKeyStrength.getKey()));
			encryptionMode.setEnabled(helper.isPreferenceEnabled(encryptionMode.getKey()));
		}
	};

	private BroadcastReceiver logsShareFailureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's extras are forwarded unchanged to the failure dialog.
			LogsShareFailureDialog.showDialog(activity.getSupportFragmentManager(), intent.getExtras());
		}
	};

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("encryption_mode")) {
			// valueOf throws IllegalArgumentException if newValue is not an exact constant name.
			// The constant's ordinal then indexes the entries array; for example, the constant
			// with ordinal 1 shows the second entry.
			EncryptionMode mode = EncryptionMode.valueOf((String) newValue);
			String[] array = getResources().getStringArray(R.array.encryption_mode_entries);
			String value = array[mode.ordinal()];
			encryptionMode.setSummary(value);
			// Returning true lets the library store the new value.
			return true;
		}

		return false;
	}

	private void initEncryptionMode() {
		// Reads the stored mode rather than a new value, so the summary matches the saved setting
		// at view creation and after each change to "encryption_mode".
		EncryptionMode mode = PreferenceUtils.getEncryptionMode();
		String[] array = getResources().getStringArray(R.array.encryption_mode_entries);
		// The entries array is indexed by ordinal as well, so it is tied to the enum order
		// too.
		String value = array[mode.ordinal()];
		encryptionMode.setSummary(value);
	}

	public static class Helper {
		/**
		 * Keys other than the two handled below fall through and stay enabled.
		 */
		public boolean isPreferenceEnabled(String key) {
			boolean isEnabled = true;

			switch (key) {
				case "encryption_key_strength_new":
					// Key strength is locked both while files are being processed and while a key
					// is being generated.
					isEnabled = !(EncryptionApplication.getApplication().getOperationManager().isCrypting() || KeyManager.getInstance().isGenerating());
					break;

				case "encryption_mode":
					// Encryption mode is locked only while files are being processed; key
					// generation does not block it.
					isEnabled = !EncryptionApplication.getApplication().getOperationManager().isCrypting();
					break;
			}

			return isEnabled;
		}
	}
}
