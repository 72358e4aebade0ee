/*
 * Runs the same user flows against WebDAV-backed clouds: the subclass supplies the cloud, the
 * setting key for its server address and the space text it expects, and the WebDavServer rule
 * gives each test its own server. Before each test the app's static context and the manager
 * singleton are reset to this test's application, device storage and an internet-capable network
 * are set up, the address goes into settings and the server gets /Docs/report.txt and an empty
 * /Docs/Archive. Tests drive the UI through helpers: signIn picks the cloud in Add cloud and fills
 * its login dialog, row, option and multiselect find list rows and act on them, and waitUntil
 * polls while the app works in the background. After each test the activity is destroyed.
 */
package com.pridefen.uem.encryption.cloud;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridefen.uem.encryption.AppTestCase;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.fragments.CloudCPMListFragment;
import com.pridefen.uem.encryption.fragments.CloudStoragesLisFragment;
import com.pridefen.uem.encryption.fragments.FileManagerFragment;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.navigationpannel.DrawerItem;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Yandex Disk and MagentaCLOUD share the WebDAV code, so they share these steps: each subclass
 * names its cloud and the setting of its server address. The server is Debian's lighttpd with
 * mod_webdav (WebDavServer), one per test, that the app reaches through that setting.
 */
public abstract class WebDavCloudTest extends AppTestCase {

    /**
     * 17 bytes of plain text; the encryption test tells the encrypted file by its being longer
     * than this.
     */
    private static final byte[] REPORT = "quarterly report\n".getBytes(StandardCharsets.UTF_8);

    /**
     * A new server per test, so no test sees files another test made.
     */
    @Rule
    public WebDavServer server = new WebDavServer();

    /**
     * Used for the linked check, the manager lookup, the panel name and the metadata queries.
     */
    protected abstract CloudStorages cloud();

    /** The PreferencesKeys key that holds the cloud's server address. */
    protected abstract String addressKey();

    /** What the drive's panel row says of its space once signed in. */
    protected abstract String expectedSpace();

    @Before
    public void pointCloudAtServer() throws Exception {
        // Must run before launch, so the manager the app creates later is built with this test's
        // application.
        forgetManager();
        // As on a device, the app's own files (the drives' local folders among them) lie on the
        // device storage: Android/data/<package> under its root.
        File deviceStorage = app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(deviceStorage.toPath());
        ShadowEnvironment.setExternalStorageState(deviceStorage, Environment.MEDIA_MOUNTED);
        // commit writes synchronously, so the address is stored before the app reads it on launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(addressKey(), server.address()).commit();
        // The device is on a network that reaches the internet, as the cloud screens ask first.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network gets both the internet and the validated capability.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The seeded tree: Docs holds report.txt and an empty Archive folder.
        write(server.file("/Docs/report.txt"), REPORT);
        server.file("/Docs/Archive").mkdirs();
    }

    @Test
    public void signInShowsDriveWithItsSpaceInPanel() throws Exception {
        launch();
        signIn(WebDavServer.PASSWORD);
        // The row appears only after the account is linked.
        waitUntil("the drive's row in the panel", () -> panelRow(cloudName()) != null, 10000);
        // The user opens the panel, which reads each drive's space afresh.
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // contentEquals compares the view's CharSequence with the subclass's text without turning
        // it into a String.
        waitUntil("the drive's space", () -> expectedSpace().contentEquals(
                ((TextView) panelRow(cloudName()).findViewById(R.id.drawer_item_comment)).getText()), 10000);
    }

    @Test
    public void wrongPasswordShowsErrorInDialog() throws Exception {
        launch();
        signIn("not-the-password");
        // The latest dialog is still the sign-in dialog, which shows the error inside itself.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView error = (TextView) dialog.findViewById(R.id.error_details);
        // The credential check runs in the background, so the error view is polled until it
        // becomes visible.
        waitUntil("the error", () -> error.getVisibility() == View.VISIBLE, 20000);
        assertEquals(ConflictItem.CloudError.INVALID_ACCOUNT_CRED.getErrorTitle(activity),
                error.getText().toString());
        // A rejected password links nothing and adds no panel row.
        assertFalse(CloudUtils.isLinkedToCloud(cloud()));
        assertNull(panelRow(cloudName()));
    }

    @Test
    public void browsesFolders() throws Exception {
        signedIn();
        openFolder("Docs");
        // Both the file and the subfolder must be listed.
        waitUntil("the folder's entries", () -> listTitles().containsAll(Arrays.asList("report.txt", "Archive")), 20000);
    }

    @Test
    public void uploadsFileEditedOnDevice() throws Exception {
        signedIn();
        openFolder("Docs");
        File local = download("report.txt");
        // The user edits the device's copy; the drive's list then offers to upload it.
        byte[] edited = "quarterly report, edited on the device\n".getBytes(StandardCharsets.UTF_8);
        write(local, edited);
        // A minute in the future, so the device's copy counts as newer than the server's.
        local.setLastModified(System.currentTimeMillis() + 60000);
        refresh();
        // hasOption opens and closes the options on each poll until the refreshed list offers
        // Upload.
        waitUntil("the upload option", () -> hasOption("report.txt", R.id.context_upload), 20000);
        option("report.txt", R.id.context_upload);
        waitUntil("the encrypt-before-upload question", () -> latestAlert() != null
                && latestAlert().findViewById(R.id.radio_not_encrypt) != null, 10000);
        AlertDialog question = latestAlert();
        // Choosing not to encrypt makes the upload send the plain bytes, so the server's file can
        // be compared with edited.
        question.findViewById(R.id.radio_not_encrypt).performClick();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the upload", () -> Arrays.equals(edited, Files.readAllBytes(server.file("/Docs/report.txt").toPath())), 30000);
    }

    @Test
    public void downloadsFile() throws Exception {
        signedIn();
        openFolder("Docs");
        waitUntil("the folder", () -> listTitles().contains("report.txt"), 20000);
        // The device's copy matches the seeded bytes exactly.
        assertArrayEquals(REPORT, Files.readAllBytes(download("report.txt").toPath()));
    }

    @Test
    public void encryptsAndDecryptsFileInCloud() throws Exception {
        signedIn();
        // A key has to exist before the encrypt action can run.
        createKey("correct horse battery");
        openFolder("Docs");
        // The drive's files are encrypted on the device, so the file is downloaded first; the
        // encrypted file then goes up in its place.
        File local = download("report.txt");
        multiselect("report.txt", R.id.action_cloud_encrypt);
        File inCloud = server.file("/Docs/report.txt");
        // The encrypted file is longer than the 17 plain bytes, which marks it as uploaded.
        waitUntil("the encrypted file in the cloud", () -> inCloud.length() > REPORT.length, 60000);
        byte[] encrypted = Files.readAllBytes(inCloud.toPath());
        // The device's copy and the cloud's copy are the same encrypted bytes.
        assertArrayEquals(encrypted, Files.readAllBytes(local.toPath()));
        // Decrypting gives the device the plain file back; the cloud keeps the encrypted one.
        multiselect("report.txt", R.id.action_cloud_decrypt);
        waitUntil("the decrypted file on the device", () -> Arrays.equals(REPORT, Files.readAllBytes(local.toPath())), 60000);
        // Decrypting leaves the server's file untouched.
        assertArrayEquals(encrypted, Files.readAllBytes(inCloud.toPath()));
    }

    @Test
    public void renamesFile() throws Exception {
        signedIn();
        openFolder("Docs");
        waitUntil("the folder", () -> listTitles().contains("report.txt"), 20000);
        option("report.txt", R.id.context_cloud_rename);
        waitUntil("the rename dialog", () -> latestAlert() != null && latestAlert().findViewById(R.id.et_text) != null, 10000);
        AlertDialog dialog = latestAlert();
        // The dialog offers the name without its extension.
        assertEquals("report", ((EditText) dialog.findViewById(R.id.et_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_text)).setText("summary");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both conditions together show a rename, not a copy.
        waitUntil("the renamed file", () -> server.file("/Docs/summary.txt").isFile()
                && !server.file("/Docs/report.txt").exists(), 30000);
        assertArrayEquals(REPORT, Files.readAllBytes(server.file("/Docs/summary.txt").toPath()));
        waitUntil("the new name in the list", () -> listTitles().contains("summary.txt"), 20000);
    }

    @Test
    public void deletesFile() throws Exception {
        signedIn();
        openFolder("Docs");
        waitUntil("the folder", () -> listTitles().contains("report.txt"), 20000);
        option("report.txt", R.id.context_cloud_delete);
        waitUntil("the delete confirmation", () -> latestAlert() != null && latestAlert().isShowing(), 10000);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the file gone from the server", () -> !server.file("/Docs/report.txt").exists(), 30000);
        waitUntil("the file gone from the list", () -> !listTitles().contains("report.txt"), 20000);
    }

    /** The drive's record of a file with an apostrophe in its name goes with the file. */
    @Test
    public void deletesFileWithApostropheInItsName() throws Exception {
        write(server.file("/Docs/John's notes.txt"), REPORT);
        signedIn();
        openFolder("Docs");
        waitUntil("the folder", () -> listTitles().contains("John's notes.txt"), 20000);
        // The record exists under the apostrophe path before the delete, so its absence later
        // shows the delete removed it, not that it was never stored.
        assertNotNull(CloudFileMetadataORM.getCloudMetaByPathOrId(app, cloud(), "/Docs/John's notes.txt", false));
        option("John's notes.txt", R.id.context_cloud_delete);
        waitUntil("the delete confirmation", () -> latestAlert() != null && latestAlert().isShowing(), 10000);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the file gone from the server", () -> !server.file("/Docs/John's notes.txt").exists(), 30000);
        // Polled because the record is removed after the server delete completes.
        waitUntil("the file's record gone", () -> CloudFileMetadataORM.getCloudMetaByPathOrId(app, cloud(), "/Docs/John's notes.txt", false) == null, 20000);
    }

    @Test
    public void createsFolder() throws Exception {
        signedIn();
        openFolder("Docs");
        waitUntil("the folder", () -> listTitles().contains("report.txt"), 20000);
        // The action bar's Add folder item.
        shadowOf(activity).clickMenuItem(R.id.add_folder);
        waitUntil("the create folder dialog", () -> latestAlert() != null && latestAlert().findViewById(R.id.et_text) != null, 10000);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.et_text)).setText("Invoices");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the folder on the server", () -> server.file("/Docs/Invoices").isDirectory(), 30000);
        waitUntil("the folder in the list", () -> listTitles().contains("Invoices"), 20000);
    }

    @Test
    public void opensFile() throws Exception {
        // The device has a text viewer.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        // Registers an activity with a filter for ACTION_VIEW of text/plain, so the app's open
        // intent has somewhere to go.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter texts = new IntentFilter(Intent.ACTION_VIEW);
        texts.addCategory(Intent.CATEGORY_DEFAULT);
        texts.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, texts);
        signedIn();
        openFolder("Docs");
        waitUntil("the folder", () -> row("report.txt") != null, 20000);
        row("report.txt").performClick();
        // The file is not on the device yet: the app says it downloads it first.
        waitUntil("the warning before opening", () -> latestAlert() != null && latestAlert().isShowing(), 10000);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued; getNextStartedActivity then takes it.
        waitUntil("the viewer", () -> shadowOf(activity).peekNextStartedActivity() != null, 30000);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // Opening downloaded the file into the drive's local folder under Docs.
        assertArrayEquals(REPORT, Files.readAllBytes(new File(localFolder(), "Docs/report.txt").toPath()));
    }

    @Test
    public void signOutDropsDriveFromPanel() throws Exception {
        signedIn();
        waitUntil("the drive's row in the panel", () -> panelRow(cloudName()) != null, 10000);
        panelRow(cloudName()).findViewById(R.id.drawer_item_option).performClick();
        // A dialog's buttons exist only once it is shown, so the button is checked before it is
        // clicked.
        waitUntil("the sign-out question", () -> latestAlert() != null
                && latestAlert().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && latestAlert().isShowing(), 20000);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the drive gone from the panel", () -> panelRow(cloudName()) == null, 20000);
        assertFalse(CloudUtils.isLinkedToCloud(cloud()));
        waitUntil("device storage", () -> content() instanceof FileManagerFragment, 10000);
    }

    @Test
    public void serverGoneShowsNoConnectionInList() throws Exception {
        signedIn();
        // Stopped before the folder is opened, so the listing request finds no server.
        server.stop();
        openFolder("Docs");
        String noConnection = app.getString(R.string.empty_view_no_connect_to_cloud);
        waitUntil("the list's error", () -> {
            // The empty view doubles as the error view, showing the no-connection text.
            View empty = content().getView().findViewById(R.id.no_entries_view);
            TextView text = (TextView) empty.findViewById(R.id.empty_view_text);
            return empty.getVisibility() == View.VISIBLE && noConnection.contentEquals(text.getText());
        }, 30000);
        // No rows are shown when the listing fails.
        assertTrue(listTitles().isEmpty());
    }

    @After
    public void closeApp() {
        // The activity ends with the test, so that no receiver of it hears the next test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers ----

    /**
     * Each test has a new application, as a new process would have. The app keeps its first
     * application in a static, and the cloud manager is a singleton made with it: both are set
     * back so that this test's application (with its own settings) is the one they use.
     */
    private void forgetManager() throws Exception {
        // The application's static context field is set to this test's app.
        java.lang.reflect.Field context = EncryptionApplication.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, app);
        // The manager's class is searched for static fields of its own type, its singleton holder,
        // and those are set to null so the next lookup builds a manager with this test's app; the
        // context is set first so even this lookup uses it.
        Class<?> type = CloudUtils.getCloudManager(cloud()).getClass();
        for (java.lang.reflect.Field field : type.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    protected String cloudName() {
        // The localized name the panel and the cloud list show.
        return cloud().getStorageName(app);
    }

    /** Launches the app and signs in; the app then shows the drive's root. */
    protected void signedIn() {
        launch();
        signIn(WebDavServer.PASSWORD);
        // The root is shown once the content is the cloud list and it lists Docs.
        waitUntil("the drive's root", () -> content() instanceof CloudCPMListFragment
                && listTitles().contains("Docs"), 30000);
    }

    /** Opens Add cloud from the panel, picks the cloud and signs in with the dialog. */
    protected void signIn(String password) {
        waitUntil("Add cloud in the panel", () -> panelRow(app.getString(R.string.left_panel_title_addcloud)) != null, 10000);
        panelRow(app.getString(R.string.left_panel_title_addcloud)).performClick();
        waitUntil("the list of clouds", () -> content() instanceof CloudStoragesLisFragment, 10000);
        RecyclerView clouds = (RecyclerView) content().getView().findViewById(R.id.cs_recyclerview);
        // A RecyclerView creates its child rows only when laid out, so without this the loop would
        // see no children.
        layout(clouds);
        View row = null;
        // Scans the created rows and keeps the one whose name matches the cloud.
        for (int i = 0; i < clouds.getChildCount(); i++) {
            TextView name = (TextView) clouds.getChildAt(i).findViewById(R.id.cloud_name);
            if (cloudName().contentEquals(name.getText())) {
                row = clouds.getChildAt(i);
            }
        }
        // Fails with the cloud's name if it is not offered.
        assertNotNull(cloudName() + " in the list of clouds", row);
        row.performClick();
        waitUntil("the sign-in dialog", () -> latestAlert() != null
                && latestAlert().findViewById(R.id.enter_login_edittext) != null, 10000);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.enter_login_edittext)).setText(WebDavServer.USER);
        ((EditText) dialog.findViewById(R.id.enter_password_edittext)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the right password waits for the link; with a wrong one the dialog stays open for
        // the caller to check its error.
        if (WebDavServer.PASSWORD.equals(password)) {
            waitUntil("the sign-in", () -> !dialog.isShowing() && CloudUtils.isLinkedToCloud(cloud()), 20000);
        }
    }

    /** Creates the encryption key with the action bar's Create key and its dialog. */
    protected void createKey(String password) {
        shadowOf(activity).clickMenuItem(R.id.create_key);
        waitUntil("the password dialog", () -> latestAlert() != null
                && latestAlert().findViewById(R.id.enter_check_password_edittext) != null, 10000);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.enter_password_edittext)).setText(password);
        ((EditText) dialog.findViewById(R.id.enter_check_password_edittext)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Up to 60 seconds, since the key is made in the background.
        waitUntil("the key", () -> KeyManager.getInstance().hasActiveKey(), 60000);
    }

    /** Downloads the file of the open folder with its Download option; returns the device's copy. */
    protected File download(String title) throws Exception {
        waitUntil("the file " + title, () -> row(title) != null, 20000);
        option(title, R.id.context_download);
        // The path is under Docs, so callers open Docs before downloading.
        File local = new File(localFolder(), "Docs/" + title);
        // length above zero keeps a just-created empty file from counting as the finished
        // download.
        waitUntil("the download", () -> local.isFile() && local.length() > 0, 30000);
        return local;
    }

    /** Whether the item's options offer the given one. */
    protected boolean hasOption(String title, int optionId) {
        View row = row(title);
        if (row == null) {
            return false;
        }
        // The options are opened with a long press, checked, then dismissed so no popup is left
        // open for the next poll.
        row.performLongClick();
        PopupWindow options = shadowOf(app).getLatestPopupWindow();
        boolean has = options.getContentView().findViewById(optionId) != null;
        options.dismiss();
        return has;
    }

    /** The drive's folder on the device, where downloaded copies are kept. */
    protected File localFolder() throws Exception {
        // The manager gives the drive's folder path for this app.
        return new File(CloudUtils.getCloudManager(cloud()).getCloudLocalFolderPath(app));
    }

    protected void openFolder(String title) {
        waitUntil("the folder " + title, () -> row(title) != null, 20000);
        row(title).performClick();
    }

    /** Pulls the list down to reload it. */
    protected void refresh() {
        ((CloudCPMListFragment) content()).onRefresh();
    }

    /** Opens the item's options with a long press and picks one. */
    protected void option(String title, int optionId) {
        // The latest popup is the one this long press opened.
        row(title).performLongClick();
        PopupWindow options = shadowOf(app).getLatestPopupWindow();
        options.getContentView().findViewById(optionId).performClick();
    }

    /** Selects the item in the multiselect mode and runs the bar's action. */
    protected void multiselect(String title, int actionId) {
        // Enters multiselect mode; idle lets the UI settle before the row is tapped and the action
        // run.
        activity.findViewById(R.id.multiselect_menu_single_action).performClick();
        idle();
        row(title).performClick();
        idle();
        activity.findViewById(actionId).performClick();
    }

    /** The row of the content list with the given title, or null. */
    protected View row(String title) {
        // Null when there is no content fragment or it has no view yet.
        View root = content() == null ? null : content().getView();
        RecyclerView list = root == null ? null : (RecyclerView) root.findViewById(R.id.recyclerView);
        if (list == null) {
            return null;
        }
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_title);
            // Rows without a title view are skipped.
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the latest one is not an AlertDialog.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** The panel's row with the given name, or null. */
    protected DrawerItem panelRow(String name) {
        // The navigation panel fragment holds the list of drives and Add cloud.
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_pannel);
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.navigation_list);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only DrawerItem rows carry a drive or entry name.
            if (child instanceof DrawerItem) {
                TextView title = (TextView) child.findViewById(R.id.drawer_item_name);
                if (title != null && name.contentEquals(title.getText())) {
                    return (DrawerItem) child;
                }
            }
        }
        return null;
    }

    protected static void layout(View view) {
        // A fixed 1080 by 4000 size; the tall height lets more rows be created than a phone screen
        // would hold.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }
}
