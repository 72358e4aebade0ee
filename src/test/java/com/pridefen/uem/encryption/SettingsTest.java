/*
 * Drives the settings screen under Robolectric the way a user would. Each test reaches settings
 * from the main activity's toolbar menu, clicks preference rows by their visible titles and picks
 * rows in the dialogs those clicks open. It then checks both the stored preference values and the
 * summaries the screen shows. The settingsController and settings fields are set by openSettings
 * and used by every helper that reads the settings screen, so openSettings has to run before them.
 * Each click is followed by idle before the next check.
 */
package com.pridefen.uem.encryption;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pridefen.uem.encryption.battery.IgnoreDozeDialog;
import com.pridefen.uem.encryption.battery.RestoreBatteryOptimizationDialog;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.dialog.EncryptBeforeUploadPreferenceDialog;
import com.pridefen.uem.encryption.dialog.EncryptionStrengthDialog;
import com.pridefen.uem.encryption.dialog.EncryptionTypeDialog;
import com.pridefen.uem.encryption.dialog.PasswordResetTimePreferenceDialog;
import com.pridefen.uem.encryption.dialog.SetEncryptionPasswordDialog;
import com.pridefen.uem.encryption.dialog.StrengthAgreementDailog;
import com.pridefen.uem.encryption.enums.EncryptBeforeUploadSend;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.fragments.PreferencesFragment;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.PreferencesKeys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /**
     * Controller and instance of the settings screen built by openSettings; they stay null until
     * it runs, and closeSettings destroys the screen without clearing them.
     */
    private ActivityController<SettingsActivity> settingsController;
    private SettingsActivity settings;

    @Test
    public void dialogPreferencesStoreTheChoiceTheAppReadsBack() {
        // openSettings launches the main activity itself when none is running, so this test needs
        // no launch call of its own.
        openSettings();
        assertTrue(preferencesFragment() instanceof PreferencesFragment);
        // Showing the screen stores the switches' defaults; automatic control stays on as the app reads it.
        assertTrue(PreferenceUtils.isAutomaticControl(app));

        clickPreference(R.string.pref_key_strength);
        // Row 2 of the strength dialog stores the 4096-bit strength. No key is created in this
        // test, so the choice is stored at once, unlike the agreement step in
        // keyStrengthChangeWithAKeyAsksAndThenDropsTheKey.
        clickCustomListRow(dialog(EncryptionStrengthDialog.class), 2);
        assertEquals(KeyStrength.k4096, PreferenceUtils.getEncryptionKeyStrength(app));
        assertEquals(app.getString(R.string.key_strength_extra_strong), summaryOf("encryption_key_strength_new"));

        clickPreference(R.string.pref_encryption_mode);
        // The row position is the enum's ordinal, so reordering the EncryptionMode constants
        // changes which row this clicks.
        clickListRow(dialog(EncryptionTypeDialog.class), EncryptionMode.Permanent.ordinal());
        assertEquals(EncryptionMode.Permanent, PreferenceUtils.getEncryptionMode());
        assertEquals("Permanent", summaryOf("encryption_mode"));

        // Encrypting before the key reset is possible only once a reset trigger is on.
        assertFalse(preferencesFragment().findPreference("encrypt_files_automatically_before_password_reset").isEnabled());
        clickPreference(R.string.pref_password_reset_time);
        // Row 1 of the reset-time list stores 5 minutes, and turning on a reset time enables the
        // encrypt-before-reset preference checked just below.
        clickListRow(dialog(PasswordResetTimePreferenceDialog.class), 1);
        assertEquals(5, PreferenceUtils.getPasswordResetTime(app));
        assertEquals("After 5 minutes", summaryOf("password_reset_time_new"));
        assertTrue(preferencesFragment().findPreference("encrypt_files_automatically_before_password_reset").isEnabled());

        clickPreference(R.string.pref_encrypt_before_upload);
        // getPreferenceIndex maps the value to its row, so the clicked row and the stored enum are
        // matched through that mapping rather than through the ordinal.
        clickListRow(dialog(EncryptBeforeUploadPreferenceDialog.class), EncryptBeforeUploadSend.always.getPreferenceIndex());
        assertEquals(EncryptBeforeUploadSend.always, PreferenceUtils.getEncryptBeforeUpload(app));
        assertEquals(app.getString(R.string.preference_encrypt_before_upload_always), summaryOf("encrypt_before_upload"));
    }

    @Test
    public void keyStrengthChangeWithAKeyAsksAndThenDropsTheKey() {
        // createKey works on the main activity's toolbar, so launch has to come first;
        // openSettings then reuses that running activity.
        launch();
        createKey("correct horse");
        openSettings();

        clickPreference(R.string.pref_key_strength);
        // Row 0 picks the 1024-bit strength, while the stored value stays at 2048 until the
        // agreement below is accepted.
        clickCustomListRow(dialog(EncryptionStrengthDialog.class), 0);
        // The key keeps its strength until the change is agreed to.
        assertEquals(KeyStrength.k2048, PreferenceUtils.getEncryptionKeyStrength(app));
        AlertDialog agreement = alert(dialog(StrengthAgreementDailog.class));
        // Accepting both stores the new strength and removes the active key, as the following
        // asserts check.
        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(KeyManager.getInstance().hasActiveKey());
        assertEquals(KeyStrength.k1024, PreferenceUtils.getEncryptionKeyStrength(app));
        assertEquals(app.getString(R.string.key_strength_strong), summaryOf("encryption_key_strength_new"));
    }

    @Test
    public void showHiddenSwitchBringsHiddenFilesIntoTheDeviceList() throws Exception {
        write(new File(storage, ".hidden.txt"), "secret".getBytes("UTF-8"));
        write(new File(storage, "visible.txt"), "plain".getBytes("UTF-8"));
        launch();
        // The device listing fills in after launch, so the test waits for the visible file before
        // checking that the dot file is left out.
        waitUntil("the device list", () -> listTitles().contains("visible.txt"), 10000);
        assertFalse(listTitles().contains(".hidden.txt"));

        openSettings();
        // The switch starts off, as the earlier check shows, so one click turns it on.
        clickPreference(R.string.pref_show_and_process_hidden);
        assertTrue(PreferenceUtils.isShowAndProcessHiden(app));
        // closeSettings restarts and resumes the main activity, after which the listing is
        // expected to include the hidden file.
        closeSettings();

        waitUntil("the hidden file in the device list", () -> listTitles().contains(".hidden.txt"), 10000);
    }

    @Test
    public void restoreDefaultsAndBatteryOptimization() {
        launch();
        // Warnings the user turned off with "don't show again".
        PreferenceUtils.setShowWarningBeforeOpen(app, false);
        PreferenceUtils.setShowWarningBeforeSend(app, false);
        openSettings();

        // Not exempt yet: the app asks; No is remembered.
        clickPreference(R.string.pref_ignore_battery_optimization);
        // The negative button stores false under IGNORE_BATTERY_OPTIMIZATION. The read uses true
        // as its fallback, so a missing key would fail the check.
        alert(dialog(IgnoreDozeDialog.class)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs().getBoolean(PreferencesKeys.IGNORE_BATTERY_OPTIMIZATION, true));
        clickPreference(R.string.pref_ignore_battery_optimization);
        // The app is still not exempt, so a second click asks again, and Yes starts the system
        // request aimed at this package.
        alert(dialog(IgnoreDozeDialog.class)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        // Once exempt, the app offers the system's battery settings instead.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        clickPreference(R.string.pref_ignore_battery_optimization);
        alert(dialog(RestoreBatteryOptimizationDialog.class)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        // Restoring defaults turns both warnings back on and stores true for the battery flag;
        // reading with a false fallback means a stored true is needed to pass.
        clickPreference(R.string.pref_restore_default_checkboxes);
        assertTrue(PreferenceUtils.isShowWarningBeforeOpen(app));
        assertTrue(PreferenceUtils.isShowWarningBeforeSend(app));
        assertTrue(prefs().getBoolean(PreferencesKeys.IGNORE_BATTERY_OPTIMIZATION, false));
        assertEquals(app.getString(R.string.toast_defaults_restored), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    /** Overflow -> Settings in the list's menu, then the started settings screen comes up. */
    private void openSettings() {
        // launch sets activity and controller, which the menu action and the lifecycle calls below
        // use.
        if (activity == null) {
            launch();
        }
        // Under Robolectric, startActivity records the intent instead of running the new screen,
        // so the test reads it back and builds SettingsActivity from that same intent.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.settings, 0);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("settings not started", started);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Pausing and stopping the main activity stands for it going to the background behind
        // settings; closeSettings reverses this with restart and resume.
        controller.pause().stop();
        // setup takes the activity through create, start and resume, so the preference fragment
        // exists when the test looks it up.
        settingsController = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        settings = settingsController.get();
        idle();
    }

    private void closeSettings() {
        // finish comes before the lifecycle teardown so the settings screen ends as it would on
        // back, then the main activity is brought back to the front.
        settings.finish();
        settingsController.pause().stop().destroy();
        controller.restart().resume();
        idle();
    }

    private PreferenceFragmentCompat preferencesFragment() {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private String summaryOf(String key) {
        CharSequence summary = preferencesFragment().findPreference(key).getSummary();
        // A preference with no summary gives null rather than the text "null".
        return summary == null ? null : summary.toString();
    }

    private void clickPreference(int titleRes) {
        RecyclerView list = preferencesFragment().getListView();
        // A RecyclerView has no child rows until it is measured and laid out; the tall 1080 by
        // 6000 box lets rows far down the screen be attached too, since rows that are not laid out
        // are not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        View title = findViewWithText(list, settings.getString(titleRes));
        assertNotNull("no preference " + settings.getString(titleRes), title);
        View row = title;
        // Climbs from the title view to the list's direct child, because a preference row takes
        // its click on the whole row view, not on its title.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    private DialogFragment dialog(Class<? extends DialogFragment> type) {
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            // isAdded and not isRemoving skip a dialog of the same type that is already being
            // dismissed, such as the first IgnoreDozeDialog when the test opens it again. No match
            // fails the test with the dialog's simple name.
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving()) {
                return (DialogFragment) fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private static AlertDialog alert(DialogFragment dialog) {
        // Expects the fragment to have built an AppCompat AlertDialog; any other dialog type
        // throws ClassCastException.
        return (AlertDialog) dialog.getDialog();
    }

    private static ListView laidOutList(DialogFragment dialog) {
        ListView list = alert(dialog).getListView();
        // As with the preference list, the dialog's ListView has children only after measure and
        // layout; getChildAt in the callers depends on the wanted row fitting in 800 by 2000.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list;
    }

    /** A row of a single-choice list. */
    private void clickListRow(DialogFragment dialog, int position) {
        ListView list = laidOutList(dialog);
        // performItemClick goes through the list's item click listener, which is how a
        // single-choice AlertDialog learns the picked position.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A row of a list whose rows handle their own clicks. */
    private void clickCustomListRow(DialogFragment dialog, int position) {
        laidOutList(dialog).getChildAt(position).performClick();
        idle();
    }

    private void createKey(String password) {
        // Uses activity directly, so the main activity must already be launched.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.create_key, 0);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SetEncryptionPasswordDialog.TAG);
        View root = dialog.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.enter_password_edittext)).setText(password);
        ((EditText) root.findViewById(R.id.enter_check_password_edittext)).setText(password);
        alert(dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Creating the key can take a while, so this wait allows 60000 ms, six times the 10000
        // used for lists.
        waitUntil("the new key", () -> KeyManager.getInstance().hasActiveKey(), 60000);
    }

    private android.content.SharedPreferences prefs() {
        // Reads the default SharedPreferences directly so raw keys such as
        // IGNORE_BATTERY_OPTIMIZATION can be checked without going through PreferenceUtils.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app);
    }
}
