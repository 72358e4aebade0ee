/*
 * Tests the two log items on the settings screen. Each test first calls openSettings, which starts
 * the main activity, follows its settings menu item and builds the settings activity into the
 * settings field. clickPreference then taps a preference row by its title. Export is checked
 * through the zip file that appears in the public Downloads folder, inside a folder named after
 * the app. Send is checked through the chooser it starts and the content URI it shares. The
 * no-logs case is checked through the failure dialog. logEntryOf reads the first zip entry, checks
 * its name and returns its text.
 */
package com.pridefen.uem.encryption;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pridefen.uem.encryption.log.ESLogger;
import com.pridefen.uem.encryption.log.LogsShareFailureDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Export and send of the log files from the settings screen. The app's log file is what its
 * logger wrote (files/LOG/&lt;package&gt;.log); the archive must hold it.
 */
public class LogExportTest extends AppTestCase {

    /**
     * Null until openSettings runs; clickPreference, failureDialog and the started-activity checks
     * all read it.
     */
    private SettingsActivity settings;

    @Test
    public void exportWritesAnArchiveWithTheLogFileToDownloads() throws Exception {
        // The warning gives the log file a known line; the archive must later show it as
        // "W/CopyTask: target folder vanished", that is, level letter, tag and message.
        ESLogger.getLogger("CopyTask").warn("target folder vanished");
        openSettings();

        clickPreference(R.string.pref_export_log_files);
        File exportFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                app.getString(R.string.app_name_full));
        // Exactly one file must be there. A second archive in the folder would keep the count
        // above one, and the wait would run out after 20000.
        waitUntil("the exported archive", () -> exportFolder.isDirectory() && exportFolder.listFiles().length == 1, 20000);
        File archive = exportFolder.listFiles()[0];
        assertTrue(archive.getName(), archive.getName().endsWith("_log.zip"));
        try (InputStream in = new FileInputStream(archive)) {
            assertTrue(logEntryOf(in).contains("W/CopyTask: target folder vanished"));
        }
    }

    @Test
    public void sendOffersTheArchiveToAMailApp() throws Exception {
        ESLogger.getLogger("CopyTask").warn("target folder vanished");
        installMailApp();
        openSettings();

        clickPreference(R.string.pref_send_log_files);
        // The chooser is peeked, so polling does not use it up; getNextStartedActivity takes it on
        // the next line.
        waitUntil("the share chooser", () -> shadowOf(settings).peekNextStartedActivity() != null, 20000);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The archive is shared as a content URI under the app's own ".fileprovider" authority,
        // not as a file path.
        assertEquals(app.getPackageName() + ".fileprovider", streams.get(0).getAuthority());
        // Read through the provider, as the mail app does. The stream stays open: closing a
        // descriptor-backed stream needs java.io opened to Robolectric on this JDK.
        InputStream in = app.getContentResolver().openInputStream(streams.get(0));
        // Only the message is checked here, not the "W/CopyTask:" prefix that the export test
        // checks.
        assertTrue(logEntryOf(in).contains("target folder vanished"));
    }

    @Test
    public void withoutLogFilesSendShowsTheFailureDialog() {
        // With an app able to take the files installed, the failure dialog can only come from
        // there being no log files.
        installMailApp();
        openSettings();

        clickPreference(R.string.pref_send_log_files);
        waitUntil("the failure dialog", () -> failureDialog() != null, 20000);
        TextView message = (TextView) ((AlertDialog) failureDialog().getDialog()).findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.no_logs_generated_yet), message.getText().toString());
        // The failure leaves no chooser started.
        assertEquals(null, shadowOf(settings).peekNextStartedActivity());
    }

    // ---- helpers

    private void openSettings() {
        launch();
        // Robolectric records the started intent but does not launch it, so the settings activity
        // is built by hand from that intent.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.settings, 0);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("settings not started", started);
        // The main activity is paused and stopped first, as it would be when settings covers it.
        controller.pause().stop();
        settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        idle();
    }

    private void clickPreference(int titleRes) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        RecyclerView list = fragment.getListView();
        // The list is laid out 6000 high so that every preference row is bound as a child; a row
        // outside the laid-out area would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        View row = findViewWithText(list, settings.getString(titleRes));
        assertNotNull(row);
        // findViewWithText can return the title view inside the row; climbing to the list's direct
        // child reaches the row view that handles the click.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    /** An app on the device that takes shared files, as a mail app does. */
    private void installMailApp() {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // A made-up component that only this test registers; no real app stands behind it.
        ComponentName compose = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packageManager.addActivityIfNotPresent(compose);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception, so it is turned into a test failure.
            throw new AssertionError(e);
        }
        packageManager.addIntentFilterForActivity(compose, filter);
    }

    private DialogFragment failureDialog() {
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            // A dialog fragment counts only once its dialog exists, so this returns null until the
            // dialog is shown.
            if (fragment instanceof LogsShareFailureDialog && ((DialogFragment) fragment).getDialog() != null) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    /** The text of the archive's one log entry, the dated copy of the app's log file. */
    private String logEntryOf(InputStream archive) throws IOException {
        ZipInputStream zip = new ZipInputStream(archive);
        // Only the first entry is read; any later entries are ignored.
        ZipEntry entry = zip.getNextEntry();
        assertNotNull("the archive is empty", entry);
        // The entry name must start with the package name and "_" and end with ".log".
        assertTrue(entry.getName(), entry.getName().startsWith(app.getPackageName() + "_") && entry.getName().endsWith(".log"));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // ZipInputStream.read returns -1 at the end of the current entry, so this copies exactly
        // one entry's bytes.
        while ((count = zip.read(buffer)) != -1) {
            text.write(buffer, 0, count);
        }
        return text.toString("UTF-8");
    }
}
