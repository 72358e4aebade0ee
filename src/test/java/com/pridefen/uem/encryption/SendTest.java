/*
 * Tests sending files to another app through the share chooser. The @Before method registers a
 * receiving activity for SEND and SEND_MULTIPLE of any type. Tests start a send from the bar or
 * from item options and answer EncryptDecryptBeforeOperationAlertDialog. They then take the
 * chooser's inner intent with chooserTarget, checking its request code, and query each stream URI
 * to read its name and size. find walks fragments and their child fragment managers depth-first
 * and returns the first match or null.
 */
package com.pridefen.uem.encryption;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pridefen.uem.encryption.dialog.EncryptBeforeUploadSendDialog;
import com.pridefen.uem.encryption.dialog.EncryptDecryptBeforeOperationAlertDialog;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: send files to another app through the share chooser. */
public class SendTest extends FileJobsTestCase {

    /** Another app on the device takes shared files. */
    @Before
    public void installShareTarget() {
        ComponentName target = new ComponentName("org.example.share", "org.example.share.Receive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // Without this filter, the package manager finds no activity for the share intents.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    @Test
    public void sendFromMultiselectBarSharesContentUris() throws Exception {
        write(new File(storage, "a.txt"), "alpha".getBytes("UTF-8"));
        write(new File(storage, "b.txt"), "bravo!".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("a.txt") && listTitles().contains("b.txt"), 10000);

        select("a.txt", "b.txt");
        clickBar(R.id.action_send);
        // The files are not encrypted, so the app asks first; continue sends them as they are.
        EncryptDecryptBeforeOperationAlertDialog question = question();
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The chooser for several files is started with request code 62.
        Intent send = chooserTarget(62);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> contents = new ArrayList<>();
        for (Uri uri : streams) {
            // The authority shows the files go out through the app's FileProvider as content URIs.
            assertEquals("com.pridefen.uem.encryption.fileprovider", uri.getAuthority());
            contents.add(describe(uri));
        }
        // Streams may come in any order, so they are sorted before comparing.
        contents.sort(null);
        // 5 and 6 are the byte lengths of "alpha" and "bravo!".
        assertEquals("[a.txt:5, b.txt:6]", contents.toString());
    }

    /** "Don't show again" on the question sends the next file straight away. */
    @Test
    public void dontShowAgainSkipsTheQuestionNextTime() throws Exception {
        write(new File(storage, "c.txt"), "charlie".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("c.txt"), 10000);

        itemOption("c.txt", R.id.context_send);
        EncryptDecryptBeforeOperationAlertDialog question = question();
        ((CheckBox) question.getDialog().findViewById(R.id.ese_dialog_checkbox)).setChecked(true);
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // This takes the first chooser off the started queue, so the next call sees the second
        // send.
        chooserTarget(62);

        itemOption("c.txt", R.id.context_send);
        // With "Don't show again" set, the question is absent.
        assertNull(find(activity.getSupportFragmentManager()));
        Intent send = chooserTarget(61);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A single .txt file is sent as text/plain.
        assertEquals("text/plain", send.getType());
        // "charlie" is 7 bytes.
        assertEquals("c.txt:7", describe((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** The encrypt-before-send question counts the unencrypted files out of all that are sent. */
    @Test
    public void encryptQuestionCountsTheUnencryptedOutOfAll() throws Exception {
        launch();
        waitUntil("the device list", () -> content() instanceof BaseCPMListFragment, 10000);
        // Called directly with 2 unencrypted files out of 5; the message must be formatted with 2
        // and then 5.
        BaseCPMListFragment.showEncryptBeforeUploadAlertDialog(activity, ProgressUtils.OperationType.SEND, 2, null, 5);
        waitUntil("the question", () -> find(activity.getSupportFragmentManager(), EncryptBeforeUploadSendDialog.class) != null, 10000);
        AlertDialog question = (AlertDialog) find(activity.getSupportFragmentManager(), EncryptBeforeUploadSendDialog.class).getDialog();
        assertEquals(app.getString(R.string.send_encrypt_dialog_message_multi, 2, 5),
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
    }

    private EncryptDecryptBeforeOperationAlertDialog question() {
        waitUntil("the send question", () -> find(activity.getSupportFragmentManager()) != null, 10000);
        return find(activity.getSupportFragmentManager());
    }

    /** The intent inside the chooser that the activity started with the given request code. */
    private Intent chooserTarget(int requestCode) {
        // Taking the activity off the queue returns null when none was started, which the next
        // line reports.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("a started chooser", started);
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // EXTRA_INTENT holds the send intent the chooser wraps.
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** What the file provider tells the receiving app: the file's name and size. */
    private String describe(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Columns are looked up by name and throw if the provider does not supply them.
            return cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) + ":"
                    + cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
        }
    }

    private static EncryptDecryptBeforeOperationAlertDialog find(FragmentManager fm) {
        return find(fm, EncryptDecryptBeforeOperationAlertDialog.class);
    }

    private static <T extends DialogFragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment fragment : fm.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            // Only added fragments are searched further, through their child fragment managers.
            T inner = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        // null lets callers poll for the dialog or assert that it is absent.
        return null;
    }
}
