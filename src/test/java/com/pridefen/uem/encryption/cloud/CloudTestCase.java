package com.pridefen.uem.encryption.cloud;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridefen.uem.encryption.AppTestCase;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.dialog.CreateFolderDialog;
import com.pridefen.uem.encryption.dialog.EncryptBeforeUploadSendDialog;
import com.pridefen.uem.encryption.dialog.EncryptDecryptBeforeOperationAlertDialog;
import com.pridefen.uem.encryption.dialog.RenameDialog;
import com.pridefen.uem.encryption.dialog.SetEncryptionPasswordDialog;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.fragments.CloudCPMListFragment;
import com.pridefen.uem.encryption.fragments.CloudStoragesLisFragment;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultEntry;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.operations.userconfirmation.dialog.GenericConfirmOperationDialog;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A device on a validated network, and what a user does with a cloud drive: the navigation panel,
 * the list of clouds, a cloud's list with its item options, and the dialogs on the way.
 */
public abstract class CloudTestCase extends AppTestCase {

    /**
     * As on a device, the app's own folder on shared storage (where it keeps the local copies of
     * cloud files) lies below the storage's root: <root>/Android/data/<package>/files. The app
     * keeps its application context and each cloud's manager in statics; Robolectric makes a new
     * application for each test, so they are reset as a new process would have them.
     */
    @Before
    public void prepareCloudDevice() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        String appFiles = app.getExternalFilesDir(null).getPath();
        ShadowEnvironment.setExternalStorageDirectory(
                new File(appFiles.substring(0, appFiles.indexOf("/Android/data/"))).toPath());
        storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);

        setStatic(EncryptionApplication.class, "context", app);
        setStatic(cloudManagerClass(), "instance", null);
    }

    /**
     * The process ends: the activity goes through its end, and what the application registered
     * with the support library's local broadcasts (a static that the next test's application
     * would share) is unregistered, as the application's static context is forgotten.
     */
    @After
    public void endProcess() throws Exception {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already ended by the test
            }
        }
        Field holderField = EncryptionApplication.class.getDeclaredField("broadcastReceiversHolder");
        holderField.setAccessible(true);
        Object holder = holderField.get(app);
        for (Field field : holder.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.get(holder) instanceof BroadcastReceiver) {
                LocalBroadcastManager.getInstance(app).unregisterReceiver((BroadcastReceiver) field.get(holder));
            }
        }
        setStatic(EncryptionApplication.class, "context", null);
    }

    /** The cloud's manager class, whose singleton a new process starts without. */
    protected abstract Class<?> cloudManagerClass();

    /** The drive's data on this machine, which the stand-in serves. */
    protected File drive;

    /** Add cloud, then the drive's own sign-in, until the app opens the drive. */
    protected abstract void signIn() throws Exception;

    /** The folder where the app keeps its copies of the drive's files. */
    protected abstract File localFolder();

    protected static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An app that views files of the type, as a device has. */
    protected void installViewer(String mimeType) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /** Panel, Add cloud, then the cloud's row in the list of clouds. */
    protected void addCloud(CloudStorages cloud) {
        clickPanelRow(activity.getString(R.string.left_panel_title_addcloud));
        waitUntil("the list of clouds", () -> content() instanceof CloudStoragesLisFragment, 10000);
        clickRow(list(R.id.cs_recyclerview), cloud.getStorageName(activity));
    }

    /** The names the list of clouds (Add cloud) offers. */
    protected List<String> listOfClouds() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(R.id.cs_recyclerview);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.cloud_storage_item_container).getVisibility() == View.VISIBLE) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.cloud_name)).getText().toString());
            }
        }
        return names;
    }

    /** Waits for the cloud's list to show the titles. */
    protected void waitForCloudList(String... titles) {
        waitUntil("the cloud list with " + String.join(", ", titles), () -> {
            if (!(content() instanceof CloudCPMListFragment)) {
                return false;
            }
            List<String> shown = listTitles();
            for (String title : titles) {
                if (!shown.contains(title)) {
                    return false;
                }
            }
            return true;
        }, 20000);
    }

    /** Pulls the list down (swipe to refresh): the app reads the folder from the drive again. */
    protected void refreshList() {
        ((CloudCPMListFragment) content()).onRefresh();
        idle();
    }

    /** The item the content list shows under the title. */
    protected IconifiedListItem item(String title) {
        RecyclerView list = list(R.id.recyclerView);
        View row = row(list, title);
        return row == null ? null : (IconifiedListItem) ((CloudCPMListFragment) content()).getAdapter()
                .getItem(list.getChildAdapterPosition(row));
    }

    protected RecyclerView panel() {
        return (RecyclerView) activity.findViewById(R.id.navigation_list);
    }

    protected RecyclerView list(int id) {
        return content() == null || content().getView() == null ? null
                : (RecyclerView) content().getView().findViewById(id);
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** The row of the list that shows the text, after a layout of the list. */
    protected static View row(RecyclerView list, String text) {
        if (list == null) {
            return null;
        }
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findViewWithText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected void clickPanelRow(String text) {
        waitUntil("panel row " + text, () -> row(panel(), text) != null, 10000);
        row(panel(), text).performClick();
        idle();
    }

    protected void clickRow(RecyclerView list, String text) {
        waitUntil("row " + text, () -> row(list, text) != null, 10000);
        row(list, text).performClick();
        idle();
    }

    /** Taps the item in the content list: a folder opens, a file is opened. */
    protected void tap(String title) {
        clickRow(list(R.id.recyclerView), title);
    }

    /** Long press on the item in the content list, then the option in the options popup. */
    protected void chooseOption(String title, int optionId) {
        waitUntil("item " + title, () -> row(list(R.id.recyclerView), title) != null, 10000);
        row(list(R.id.recyclerView), title).performLongClick();
        idle();
        PopupWindow options = shadowOf(app).getLatestPopupWindow();
        View option = options.getContentView().findViewById(optionId);
        assertNotNull("option " + activity.getResources().getResourceEntryName(optionId) + " for " + title, option);
        option.performClick();
        idle();
    }

    /** The item option Download; returns the local copy the item then shows. */
    protected File download(String title) {
        chooseOption(title, R.id.context_download);
        waitUntil("the item shown as downloaded", () -> item(title) != null && item(title).isDownloaded(), 20000);
        return new File(item(title).getPath_on_device());
    }

    /** The item option Upload, answering the encrypt-before-upload question with no. */
    protected void uploadWithoutEncryption(String title) {
        chooseOption(title, R.id.context_upload);
        EncryptBeforeUploadSendDialog ask = dialog(EncryptBeforeUploadSendDialog.class);
        ((RadioButton) ask.getDialog().findViewById(R.id.radio_not_encrypt)).setChecked(true);
        positive(ask);
    }

    protected static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /** The option of the list's action bar menu. */
    protected void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Waits for a dialog fragment of the type, in the activity or in one of its fragments. */
    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog(Class<T> type) {
        Object[] found = new Object[1];
        waitUntil("dialog " + type.getSimpleName(), () -> (found[0] = find(activity.getSupportFragmentManager(), type)) != null
                && ((T) found[0]).getDialog() != null, 10000);
        return (T) found[0];
    }

    private static Fragment find(FragmentManager fm, Class<?> type) {
        List<Fragment> fragments = fm.getFragments() == null ? new ArrayList<Fragment>() : fm.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment == null) {
                continue;
            }
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return fragment;
            }
            Fragment inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Types the text into the dialog's field and presses its positive button. */
    protected void enterAndConfirm(DialogFragment dialog, int fieldId, String text) {
        Dialog shown = dialog.getDialog();
        ((EditText) shown.findViewById(fieldId)).setText(text);
        positive(dialog);
    }

    protected void positive(DialogFragment dialog) {
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The error of the one item the operation failed on, as the app saved the operation's result
     * (its result dialog and the failure logs show it).
     */
    protected String resultError(ProgressUtils.OperationType operation) {
        OperationResultSummary[] found = new OperationResultSummary[1];
        waitUntil("the saved result of " + operation, () -> {
            for (OperationResultSummary summary : OperationResultSummary.getSummaries(app)) {
                if (summary.getOperation() == operation && !summary.getResultEntries().isEmpty()) {
                    found[0] = summary;
                    return true;
                }
            }
            return false;
        }, 20000);
        List<OperationResultEntry> entries = found[0].getResultEntries();
        assertEquals(1, entries.size());
        return entries.get(0).getErrorName();
    }

    /** Creates the encryption key from the list's menu, as the cloud encrypt job needs one. */
    protected void createKey(String password) {
        menu(R.id.create_key);
        SetEncryptionPasswordDialog dialog = dialog(SetEncryptionPasswordDialog.class);
        ((EditText) dialog.getDialog().findViewById(R.id.enter_password_edittext)).setText(password);
        ((EditText) dialog.getDialog().findViewById(R.id.enter_check_password_edittext)).setText(password);
        positive(dialog);
        waitUntil("the new key", () -> KeyManager.getInstance().hasActiveKey(), 60000);
    }

    @Test
    public void downloadAndOpen() throws Exception {
        installViewer("text/plain");
        signIn();

        File copy = download("notes.txt");
        assertEquals("notes", read(copy));
        assertTrue(copy.getPath().startsWith(localFolder().getPath()));

        tap("Docs");
        waitForCloudList("report.txt");
        tap("report.txt");
        positive(dialog(EncryptDecryptBeforeOperationAlertDialog.class));
        Intent[] opened = new Intent[1];
        waitUntil("the viewer", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 20000);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("text/plain", opened[0].getType());
        assertTrue(opened[0].getData().getPath().endsWith("/report.txt"));
    }

    @Test
    public void encryptAndDecryptInTheCloud() throws Exception {
        signIn();
        createKey("correct horse battery");
        File copy = download("notes.txt");
        File onDrive = new File(drive, "notes.txt");

        chooseOption("notes.txt", R.id.context_cloud_encrypt);
        waitUntil("the encrypted file on the drive", () -> CryptoUtils.isFileEncrypted(onDrive), 30000);
        assertFalse(read(onDrive).contains("notes"));
        waitUntil("the item shown as encrypted", () -> item("notes.txt").isEncrypted(), 10000);

        // The drive keeps the encrypted file; the local copy is decrypted for the user.
        chooseOption("notes.txt", R.id.context_cloud_decrypt);
        waitUntil("the decrypted local copy", () -> "notes".equals(read(copy)), 30000);
        assertTrue(new DecryptedEntriesManager(app).isInDecryptedList(copy.getPath()));
        assertTrue(CryptoUtils.isFileEncrypted(onDrive));
    }

    @Test
    public void renameCreateFolderAndDelete() throws Exception {
        signIn();

        chooseOption("notes.txt", R.id.context_cloud_rename);
        enterAndConfirm(dialog(RenameDialog.class), R.id.et_text, "memo");
        waitUntil("the renamed file on the drive", () -> new File(drive, "memo.txt").isFile() && !new File(drive, "notes.txt").exists(), 20000);
        waitForCloudList("memo.txt");

        menu(R.id.add_folder);
        enterAndConfirm(dialog(CreateFolderDialog.class), R.id.et_text, "Photos");
        waitUntil("the new folder on the drive", () -> new File(drive, "Photos").isDirectory(), 20000);
        waitForCloudList("Photos");

        chooseOption("Docs", R.id.context_cloud_delete);
        positive(dialog(GenericConfirmOperationDialog.class));
        waitUntil("the folder gone from the drive", () -> !new File(drive, "Docs").exists(), 20000);
        waitUntil("the folder gone from the list", () -> !listTitles().contains("Docs"), 20000);
    }
}
