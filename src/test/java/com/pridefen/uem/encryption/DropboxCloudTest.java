/*
 * Runs the app's Dropbox features end to end through the Dropbox SDK against DropboxStandInServer
 * over TLS on port 443. The account's files live in a local directory that the tests seed and
 * inspect. startServer resets the singletons that a new process would lose, points the app at the
 * server through a preference, and registers a browser and a text viewer. stopServer destroys the
 * activity and stops the server. Each test launches and signs in, then drives the list, the bar
 * and the dialogs, and waits for the outcome in the server directory or in the preferences.
 */
package com.pridefen.uem.encryption;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.fragments.CloudCPMListFragment;
import com.pridefen.uem.encryption.fragments.CloudStoragesLisFragment;
import com.pridefen.uem.encryption.navigationpannel.DrawerItem;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.PreferencesKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import standin.dropbox.DropboxStandInServer;
import standin.dropbox.StandInTls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dropbox through the real Dropbox SDK against the stand-in server in stubs/dropbox-server, which
 * listens on 127.0.0.1:443 with a certificate made at the start of the run. The browser and
 * Dropbox's sign-in page are the host's part: the test opens the page that the SDK's AuthActivity
 * asks the browser for on the stand-in and hands the redirect back to AuthActivity.
 */
public class DropboxCloudTest extends CloudDriveTestCase {

    /**
     * 2 × 1024 × 1024 × 1024 = 2147483648 bytes, that is 2 GiB; the 2L literal makes the product
     * long, since the value does not fit in an int.
     */
    private static final long QUOTA = 2L * 1024 * 1024 * 1024;

    private static StandInTls tls;
    private DropboxStandInServer server;
    private DropboxStandInServer.Account account;

    @Before
    public void startServer() throws Exception {
        // A new process: the app's Dropbox manager and the SDK's finished sign-in
        // start anew (the JVM is shared by the test methods).
        java.lang.reflect.Field instance = com.pridefen.uem.encryption.cloud.cloudmanagers.DropboxManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AuthActivity.result holds a finished sign-in; clearing it keeps an earlier test's result
        // from being picked up.
        AuthActivity.result = null;
        // ... and so does the key (made in a test through the action bar).
        java.lang.reflect.Field key = com.pridefen.uem.encryption.crypto.cmkey.KeyManager.class.getDeclaredField("instance");
        key.setAccessible(true);
        key.set(null, null);
        putAppFolderInSharedStorage();
        tls = StandInTls.get(new File(System.getProperty("java.io.tmpdir"), "dropbox-standin-tls"));
        tls.trustInDropboxSdk();
        // nanoTime gives each test its own server directory, so no test sees files left by
        // another.
        File storageDir = new File(app.getCacheDir().getParentFile(), "dropbox-standin-" + System.nanoTime());
        // Port 443 fits the https URLs without a port that signIn builds from server.host().
        server = new DropboxStandInServer(storageDir, tls.serverContext(), 443);
        account = server.addAccount("ann@example.com", QUOTA);
        // commit writes synchronously, so the host is stored before anything later reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferencesKeys.DROPBOX_SERVER_HOST, server.host()).commit();
        // The device is online (a validated network) and has a browser.
        goOnline();
        // The component is registered with an https VIEW filter in the DEFAULT and BROWSABLE
        // categories, which is the intent the SDK sends to open the sign-in page.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // ... and a text viewer.
        installTextViewer();
    }

    @After
    public void stopServer() {
        // The activity ends with the test, so nothing of it runs on in the next one.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // server is null if startServer threw before creating it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signInShowsTheDriveWithItsSpaceAndFiles() throws Exception {
        write(new File(server.home(account), "Notes/plan.txt"), "plan".getBytes("UTF-8"));
        write(new File(server.home(account), "report.txt"), "report".getBytes("UTF-8"));
        launch();
        signIn();

        // The list and the panel row's space comment can arrive at different times, so each one is
        // awaited on its own.
        waitUntil("the Dropbox list", () -> content() instanceof CloudCPMListFragment
                && listTitles().contains("report.txt") && listTitles().contains("Notes"), 20000);
        waitUntil("the Dropbox row with its space", () -> {
            DrawerItem row = panelRow(app.getString(R.string.dropbox));
            return row != null && commentOf(row).length() > 0;
        }, 20000);
        assertEquals("ann@example.com", PreferenceUtils.getCloudStorageAccountEmail(app, CloudStorages.DROPBOX));

        listRow("Notes").performClick();
        waitUntil("the folder's list", () -> listTitles().contains("plan.txt"), 20000);
    }

    @Test
    public void openDownloadsTheFileAndOpensIt() throws Exception {
        write(new File(server.home(account), "report.txt"), "report".getBytes("UTF-8"));
        launch();
        signIn();
        waitUntil("the Dropbox list", () -> listTitles().contains("report.txt"), 20000);
        // Clicking a file row first downloads it to a local copy and then asks for a viewer.
        listRow("report.txt").performClick();
        idle();
        answerDialogs();
        waitUntil("the local copy", () -> localCopy("report.txt") != null, 20000);
        assertEquals("report", new String(java.nio.file.Files.readAllBytes(localCopy("report.txt").toPath()), "UTF-8"));
        // The one-element array lets the lambda store the intent it found, since a captured local
        // has to be effectively final.
        Intent[] view = new Intent[1];
        waitUntil("a viewer asked to open the file", () -> (view[0] = nextStartedActivity()) != null, 20000);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/plain", view[0].getType());
    }

    @Test
    public void renameCreateFolderAndDelete() throws Exception {
        write(new File(server.home(account), "old.txt"), "old".getBytes("UTF-8"));
        write(new File(server.home(account), "gone.txt"), "gone".getBytes("UTF-8"));
        launch();
        signIn();
        waitUntil("the Dropbox list", () -> listTitles().contains("old.txt"), 20000);

        option("old.txt", R.id.context_cloud_rename);
        typeAndConfirm("new"); // the dialog keeps the extension
        waitUntil("the renamed file on the server", () -> new File(server.home(account), "new.txt").isFile(), 20000);
        waitUntil("the renamed file in the list", () -> listTitles().contains("new.txt"), 20000);

        // The add-folder item from the device list also works on the cloud list, and here it
        // creates the folder on the server.
        shadowOf(activity).clickMenuItem(R.id.add_folder);
        idle();
        typeAndConfirm("Letters");
        waitUntil("the folder on the server", () -> new File(server.home(account), "Letters").isDirectory(), 20000);
        waitUntil("the folder in the list", () -> listTitles().contains("Letters"), 20000);

        option("gone.txt", R.id.context_cloud_delete);
        answerDialogs();
        waitUntil("the file gone from the server", () -> !new File(server.home(account), "gone.txt").exists(), 20000);
        waitUntil("the file gone from the list", () -> !listTitles().contains("gone.txt"), 20000);
    }

    @Test
    public void expiredTokenLeadsToTheAuthorisationErrorPath() throws Exception {
        write(new File(server.home(account), "Notes/plan.txt"), "plan".getBytes("UTF-8"));
        launch();
        signIn();
        waitUntil("the Dropbox list", () -> listTitles().contains("Notes"), 20000);
        // Invalidating the account's tokens on the server makes the next request, opening Notes,
        // fail authorisation; the app is expected to react by marking Dropbox unlinked.
        server.expireTokens(account);
        listRow("Notes").performClick();
        idle();
        waitUntil("the cloud marked unlinked", () -> !PreferenceUtils.isCloudLinked(app, CloudStorages.DROPBOX), 20000);
    }

    @Test
    public void signOutRevokesTheToken() throws Exception {
        launch();
        signIn();
        waitUntil("the Dropbox row", () -> panelRow(app.getString(R.string.dropbox)) != null, 20000);
        // The token saved in preferences is checked as valid first, so a later invalid result can
        // only come from the sign-out.
        String token = PreferenceUtils.getCloudAuthToken(app, CloudStorages.DROPBOX);
        assertTrue(server.isTokenValid(token));
        DrawerItem row = panelRow(app.getString(R.string.dropbox));
        // The row's option button starts the sign-out, which answerDialogs then confirms.
        row.findViewById(R.id.drawer_item_option).performClick();
        idle();
        answerDialogs();
        waitUntil("the token revoked", () -> !server.isTokenValid(token), 20000);
        waitUntil("the row gone", () -> panelRow(app.getString(R.string.dropbox)) == null, 20000);
    }

    @Test
    public void downloadBringsTheFileToTheDevice() throws Exception {
        write(new File(server.home(account), "report.txt"), "report".getBytes("UTF-8"));
        launch();
        signIn();
        waitUntil("the Dropbox list", () -> listTitles().contains("report.txt"), 20000);
        select("report.txt");
        clickBar(R.id.action_download);
        answerDialogs();
        waitUntil("the local copy", () -> localCopy("report.txt") != null
                && localCopy("report.txt").length() == "report".length(), 20000);
        assertEquals("report", new String(java.nio.file.Files.readAllBytes(localCopy("report.txt").toPath()), "UTF-8"));
    }

    @Test
    public void uploadSendsTheChangedLocalCopy() throws Exception {
        write(new File(server.home(account), "report.txt"), "report".getBytes("UTF-8"));
        launch();
        signIn();
        waitUntil("the Dropbox list", () -> listTitles().contains("report.txt"), 20000);
        // Opened and edited in the viewer, as a user would before sending it back.
        listRow("report.txt").performClick();
        idle();
        answerDialogs();
        waitUntil("the local copy", () -> localCopy("report.txt") != null, 20000);
        // Overwrites the downloaded copy, as an edit in the viewer would.
        write(localCopy("report.txt"), "report, edited".getBytes("UTF-8"));
        // Pausing and resuming stands for coming back from the viewer after the edit.
        controller.pause().resume();
        idle();

        select("report.txt");
        clickBar(R.id.action_upload);
        uploadWithoutEncryption();
        File onServer = new File(server.home(account), "report.txt");
        waitUntil("the edited bytes on the server", () -> "report, edited".equals(text(onServer)), 20000);
    }

    @Test
    public void encryptAndDecryptAFileInTheCloud() throws Exception {
        write(new File(server.home(account), "report.txt"), "report".getBytes("UTF-8"));
        launch();
        // A key must exist before the encrypt action is used, so it is made first.
        setPassword("cloud password");
        signIn();
        waitUntil("the Dropbox list", () -> listTitles().contains("report.txt"), 20000);
        select("report.txt");
        clickBar(R.id.action_download);
        answerDialogs();
        // The file is downloaded first, so that a local copy exists when encrypt runs.
        waitUntil("the local copy", () -> localCopy("report.txt") != null, 20000);

        select("report.txt");
        clickBar(R.id.action_cloud_encrypt);
        answerDialogs();
        File plain = new File(server.home(account), "report.txt");
        // The default mode keeps the name: the encrypted bytes replace the file on the server.
        waitUntil("the encrypted file on the server", () -> plain.isFile() && !"report".equals(text(plain)), 30000);
        // isFileEncrypted reads the server file itself, so it confirms that the app's encryption
        // format reached the server, not just changed bytes.
        assertTrue("the app's encryption on the server", com.pridefen.uem.encryption.utils.CryptoUtils.isFileEncrypted(plain));
        waitUntil("the row marked encrypted", () -> cryptMarker("report.txt"), 20000);

        // Decryption changes the local copy only; the row then offers Upload, which sends it back.
        select("report.txt");
        clickBar(R.id.action_cloud_decrypt);
        answerDialogs();
        waitUntil("the local copy decrypted", () -> "report".equals(text(localCopy("report.txt"))), 30000);
        option("report.txt", R.id.context_upload);
        uploadWithoutEncryption();
        waitUntil("the plain file back on the server", () -> "report".equals(text(plain)), 30000);
        // Only report.txt is left in the server home, so no renamed or extra encrypted copy stayed
        // behind.
        assertEquals("[report.txt]", java.util.Arrays.toString(server.home(account).list()));
    }

    // ------------------------------------------------------------------ helpers

    private static String text(File file) {
        try {
            // null for a missing file or a read error lets the wait conditions compare with equals
            // without throwing.
            return file.isFile() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The multiselect bar's first button starts selection; a click on a row checks it. */
    private void select(String title) {
        clickBar(R.id.multiselect_menu_single_action);
        // listRow is used here in place of row, and the bar is clicked once per title.
        listRow(title).performClick();
        idle();
    }

    private void clickBar(int id) {
        View action = activity.getMultiselectMenu().findViewById(id);
        // getResourceEntryName turns the id into its resource name for readable messages, and the
        // enabled check fails at once instead of clicking an action that would do nothing.
        assertNotNull("bar action " + app.getResources().getResourceEntryName(id), action);
        assertTrue("bar action enabled " + app.getResources().getResourceEntryName(id), action.isEnabled());
        action.performClick();
        idle();
    }

    /** The encrypt-before-upload question: upload as it is, then OK to whatever follows. */
    private void uploadWithoutEncryption() {
        android.support.v7.app.AlertDialog question = fragmentDialog(com.pridefen.uem.encryption.dialog.EncryptBeforeUploadSendDialog.TAG);
        ((android.widget.RadioButton) question.findViewById(R.id.radio_not_encrypt)).setChecked(true);
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerDialogs();
    }

    private boolean cryptMarker(String title) {
        return listRow(title).findViewById(R.id.iv_item_crypto_state).getVisibility() == View.VISIBLE;
    }

    /**
     * Looks in the activity's manager first, then in the child manager of the current content
     * fragment.
     */
    private android.support.v7.app.AlertDialog fragmentDialog(String tag) {
        // The list asks its own (child) fragment manager for some of its dialogs.
        waitUntil("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                || content().getChildFragmentManager().findFragmentByTag(tag) != null, 10000);
        android.support.v4.app.Fragment found = activity.getSupportFragmentManager().findFragmentByTag(tag);
        android.support.v4.app.DialogFragment fragment = (android.support.v4.app.DialogFragment)
                (found != null ? found : content().getChildFragmentManager().findFragmentByTag(tag));
        return (android.support.v7.app.AlertDialog) fragment.getDialog();
    }

    /** Action bar: create key, then the password twice and OK; waits for the key. */
    private void setPassword(String password) {
        activity.getToolbar().getMenu().performIdentifierAction(R.id.create_key, 0);
        idle();
        android.support.v7.app.AlertDialog dialog = fragmentDialog(com.pridefen.uem.encryption.dialog.SetEncryptionPasswordDialog.TAG);
        ((TextView) dialog.findViewById(R.id.enter_password_edittext)).setText(password);
        ((TextView) dialog.findViewById(R.id.enter_check_password_edittext)).setText(password);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike CryptoSteps.setPassword, this waits only for the active key and does not check
        // the progress view.
        waitUntil("the key", () -> com.pridefen.uem.encryption.crypto.cmkey.KeyManager.getInstance().hasActiveKey(), 30000);
        idle();
    }

    /** Add cloud, Dropbox, then the browser's part: the sign-in page and its redirect. */
    private void signIn() throws Exception {
        clickPanelRow(app.getString(R.string.left_panel_title_addcloud));
        waitUntil("the cloud list", () -> content() instanceof CloudStoragesLisFragment, 10000);
        View dropboxRow = cloudListRow(app.getString(R.string.dropbox));
        assertNotNull(dropboxRow);
        dropboxRow.performClick();
        idle();

        // The Dropbox row starts the SDK's AuthActivity; Robolectric only records the intent, so
        // the activity is built from it.
        Intent authIntent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("AuthActivity started", authIntent);
        assertEquals(AuthActivity.class.getName(), authIntent.getComponent().getClassName());
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup();
        idle();
        // AuthActivity in turn asks the browser to show the sign-in page; that intent's data is
        // the page address.
        Intent browserIntent = shadowOf(auth.get()).getNextStartedActivity();
        assertNotNull("the browser opened", browserIntent);
        Uri page = browserIntent.getData();

        // The browser loads the sign-in page (from the stand-in) and follows its redirect to the app.
        URL url = new URL("https://" + server.host() + page.getEncodedPath() + "?" + page.getEncodedQuery());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(tls.clientContext().getSocketFactory());
        // The redirect is not followed: the 302's Location header is the app's return address,
        // which a browser would hand back to the app.
        connection.setInstanceFollowRedirects(false);
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, connection.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")));
        // Delivering the Location as a new intent completes the SDK's sign-in, after which
        // AuthActivity must be finishing.
        auth.newIntent(redirect);
        idle();
        assertTrue(auth.get().isFinishing());

        // Back in the app.
        controller.pause().resume();
        idle();
    }

}
