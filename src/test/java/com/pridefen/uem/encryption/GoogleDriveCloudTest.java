/*
 * Runs the app's Google Drive screens against a DriveStandInServer whose root URL is stored in the
 * app preferences, so every Drive call the app makes lands in that server's folder and request
 * log. Before each test the GoogleDriveManager singleton is reset, a fresh server directory is
 * made, the device gets one Google account, and the token shadow is primed to hand out the
 * server's token after consent. signIn then goes through the add-cloud list, the account chooser's
 * result and the consent screen's result, in that order. The tests cover listing with the drive's
 * space, opening, chunked download and resumable upload, rename, folder creation, deleting two
 * files, sign-out, the accounts permission rationale, and encrypting and decrypting in the cloud.
 * Assertions check both the app's list and the server's files and request lines.
 */
package com.pridefen.uem.encryption;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.fragments.CloudCPMListFragment;
import com.pridefen.uem.encryption.fragments.CloudStoragesLisFragment;
import com.pridefen.uem.encryption.navigationpannel.DrawerItem;
import com.pridefen.uem.encryption.shadows.PlayServicesTokenShadow;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.PreferencesKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import standin.gdrive.DriveStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Drive through the real Google API client and Drive v3 against the stand-in server in
 * stubs/gdrive-server (plain HTTP on 127.0.0.1, set as the app's "google_drive_root_url"). The
 * account chooser and the consent screen are Play services' screens: the test answers them as
 * the user would; the token comes from PlayServicesTokenShadow, the stand-in for the device's
 * Play services app.
 */
@Config(shadows = PlayServicesTokenShadow.class, instrumentedPackages = {"com.google.android.gms.auth"})
public class GoogleDriveCloudTest extends CloudDriveTestCase {

    // 15 GiB in bytes: 15 × 1024³ = 16,106,127,360. This is above the int range, so the 15L makes
    // the whole product long.
    private static final long QUOTA = 15L * 1024 * 1024 * 1024;
    // One account name serves the device account, the token shadow and the stored email checked
    // after sign-in.
    private static final String EMAIL = "ann@example.com";

    private DriveStandInServer server;

    @Before
    public void startServer() throws Exception {
        // A new process: the app's Drive manager starts anew (the JVM is shared by
        // the test methods).
        java.lang.reflect.Field instance = com.pridefen.uem.encryption.cloud.cloudmanagers.GoogleDriveManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        putAppFolderInSharedStorage();
        // System.nanoTime in the directory name gives each test method its own server storage.
        File storageDir = new File(app.getCacheDir().getParentFile(), "gdrive-standin-" + System.nanoTime());
        server = new DriveStandInServer(storageDir, EMAIL, QUOTA);
        // commit writes synchronously, so the root URL is stored before launch() lets the app read
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferencesKeys.GOOGLE_DRIVE_ROOT_URL, server.rootUrl()).commit();
        // The device has a Google account, and Play services will hand out its token after consent.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        // Clears the shadow's state from an earlier method before registering this server's token
        // for the account.
        PlayServicesTokenShadow.reset();
        PlayServicesTokenShadow.setToken(EMAIL, server.token(), true);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The device is online (a validated network).
        goOnline();
        // ... and a text viewer.
        installTextViewer();
    }

    @After
    public void stopServer() {
        // Each step is guarded because a failure during setup or before launch can leave the field
        // null; the activity is torn down before the server stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signInShowsTheDriveWithItsSpaceAndFiles() throws Exception {
        server.addFile("Notes/plan.txt", "plan".getBytes("UTF-8"));
        server.addFile("report.txt", "report".getBytes("UTF-8"));
        launch();
        // Passing true cancels the first account chooser, so this test also covers tapping Google
        // Drive again after a cancel.
        signIn(true);

        waitUntil("the Drive list", () -> content() instanceof CloudCPMListFragment
                && listTitles().contains("report.txt") && listTitles().contains("Notes"), 20000);
        // The space is read as the drawer row's comment; the wait only needs it to be non-empty.
        waitUntil("the Google Drive row with its space", () -> {
            DrawerItem row = panelRow(app.getString(R.string.google_drive));
            return row != null && commentOf(row).length() > 0;
        }, 20000);
        assertEquals(EMAIL, PreferenceUtils.getCloudStorageAccountEmail(app, CloudStorages.GOOGLE_DRIVE));

        listRow("Notes").performClick();
        waitUntil("the folder's list", () -> listTitles().contains("plan.txt"), 20000);
    }

    @Test
    public void openDownloadsTheFileAndOpensIt() throws Exception {
        server.addFile("report.txt", "report".getBytes("UTF-8"));
        launch();
        signIn();
        waitUntil("the Drive list", () -> listTitles().contains("report.txt"), 20000);
        listRow("report.txt").performClick();
        idle();
        answerDialogs();
        // "report" is 6 UTF-8 bytes, so length 6 means the whole file arrived.
        waitUntil("the local copy", () -> localCopy("report.txt") != null && localCopy("report.txt").length() == 6, 20000);
        assertEquals("report", new String(Files.readAllBytes(localCopy("report.txt").toPath()), "UTF-8"));
        Intent[] view = new Intent[1];
        // The one-slot array lets the lambda hand back the intent it found, since a lambda can
        // only capture effectively final locals.
        waitUntil("a viewer asked to open the file", () -> (view[0] = nextStartedActivity()) != null, 20000);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/plain", view[0].getType());
    }

    /** Download of a file larger than one 5 MiB chunk (ranged requests), then its upload after a local change (resumable). */
    @Test
    public void downloadThenUploadTheChangedFile() throws Exception {
        // 6 × 1,048,576 + 123 = 6,291,579 bytes: one full 5 MiB chunk of 5,242,880 bytes plus a
        // partial last range of 1,048,699 bytes.
        byte[] big = new byte[6 * 1024 * 1024 + 123];
        new java.util.Random(7).nextBytes(big);
        server.addFile("big.bin", big);
        launch();
        signIn();
        waitUntil("the Drive list", () -> listTitles().contains("big.bin"), 20000);

        select("big.bin");
        clickBar(R.id.action_download);
        answerDialogs();
        waitUntil("the local copy", () -> localCopy("big.bin") != null && localCopy("big.bin").length() == big.length, 60000);
        assertTrue(java.util.Arrays.equals(big, Files.readAllBytes(localCopy("big.bin").toPath())));
        // Media downloads show up in the server's request log through the alt=media query
        // parameter.
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.contains("alt=media")));

        byte[] changed = big.clone();
        // Flipping one bit at each end changes the first and the last chunk while keeping the
        // length.
        changed[0] ^= 1;
        changed[changed.length - 1] ^= 1;
        File local = localCopy("big.bin");
        Files.write(local.toPath(), changed);
        // The modification time is set a minute ahead of now, so it is later than the time of the
        // download.
        local.setLastModified(System.currentTimeMillis() + 60000);
        // Reloads the list so it reflects the changed local copy before the upload is chosen.
        refresh();
        select("big.bin");
        clickBar(R.id.action_upload);
        answerDialogs();
        waitUntil("the changed file on the server", () -> java.util.Arrays.equals(changed, Files.readAllBytes(server.find("big.bin").toPath())), 60000);
        // An upload_id parameter in the log shows the resumable upload protocol was used.
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.contains("upload_id=")));
    }

    @Test
    public void renameCreateFolderAndDelete() throws Exception {
        server.addFile("old.txt", "old".getBytes("UTF-8"));
        server.addFile("gone.txt", "gone".getBytes("UTF-8"));
        server.addFile("gone2.txt", "gone2".getBytes("UTF-8"));
        launch();
        signIn();
        waitUntil("the Drive list", () -> listTitles().contains("old.txt"), 20000);

        option("old.txt", R.id.context_cloud_rename);
        typeAndConfirm("new"); // the dialog keeps the extension
        // The request log is built into the wait's description, so a timeout shows what the app
        // sent.
        waitUntil("the renamed file on the server " + server.requests(), () -> server.find("new.txt") != null && server.find("old.txt") == null, 20000);
        // The rename keeps the file's contents.
        assertEquals("old", new String(Files.readAllBytes(server.find("new.txt").toPath()), "UTF-8"));
        waitUntil("the renamed file in the list", () -> listTitles().contains("new.txt"), 20000);

        shadowOf(activity).clickMenuItem(R.id.add_folder);
        idle();
        typeAndConfirm("Letters");
        waitUntil("the folder on the server", () -> server.find("Letters") != null && server.find("Letters").isDirectory(), 20000);
        waitUntil("the folder in the list", () -> listTitles().contains("Letters"), 20000);

        // Two at once from the bar.
        File gone = server.find("gone.txt");
        File gone2 = server.find("gone2.txt");
        select("gone.txt", "gone2.txt");
        clickBar(R.id.action_cloud_delete);
        answerDialogs();
        waitUntil("the files gone from the server", () -> server.find("gone.txt") == null && server.find("gone2.txt") == null, 20000);
        waitUntil("the files gone from the list", () -> !listTitles().contains("gone.txt") && !listTitles().contains("gone2.txt"), 20000);
        assertTrue(!gone.exists() && !gone2.exists());
        // Exactly two DELETE requests, one per selected file.
        assertTrue(server.requests().toString(), server.requests().stream().filter(r -> r.startsWith("DELETE ")).count() == 2);
    }

    @Test
    public void signOutRemovesTheDrive() throws Exception {
        launch();
        signIn();
        waitUntil("the Google Drive row", () -> panelRow(app.getString(R.string.google_drive)) != null, 20000);
        DrawerItem row = panelRow(app.getString(R.string.google_drive));
        // The row's option button, with its dialogs answered, signs out; the link flag and the
        // stored token must both be cleared.
        row.findViewById(R.id.drawer_item_option).performClick();
        idle();
        answerDialogs();
        waitUntil("the row gone", () -> panelRow(app.getString(R.string.google_drive)) == null, 20000);
        assertTrue(!PreferenceUtils.isCloudLinked(app, CloudStorages.GOOGLE_DRIVE));
        assertEquals(null, PreferenceUtils.getCloudAuthToken(app, CloudStorages.GOOGLE_DRIVE));
    }

    /** Refused once (code 260), the next try explains why with the rationale dialog, whose Grant asks again. */
    @Test
    public void refusedAccountsPermissionShowsTheRationale() throws Exception {
        // With the permission denied, tapping the row must request it under the app's accounts
        // request code.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        launch();
        clickPanelRow(app.getString(R.string.left_panel_title_addcloud));
        waitUntil("the cloud list", () -> content() instanceof CloudStoragesLisFragment, 10000);
        cloudListRow(app.getString(R.string.google_drive)).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the permission asked for", request);
        assertEquals(com.pridefen.uem.encryption.permissions.PermisisonUtils.PERMISSION_REQUEST_GET_ACCOUNTS, request.requestCode);

        // The system's denial is delivered by hand, and pause then resume runs the activity
        // through resume as after the permission dialog closes; with the rationale flag set, the
        // next tap shows the rationale dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        idle();
        sleep(1100); // the list drops clicks on the same view closer together
        cloudListRow(app.getString(R.string.google_drive)).performClick();
        idle();
        android.support.v4.app.DialogFragment rationale = (android.support.v4.app.DialogFragment)
                content().getChildFragmentManager().findFragmentByTag(com.pridefen.uem.encryption.permissions.AccountsPermissionRationaleDilaog.TAG);
        assertNotNull("the rationale dialog", rationale);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) rationale.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rationale_accounts_permission_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Grant must ask for the permission again under the same request code.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(com.pridefen.uem.encryption.permissions.PermisisonUtils.PERMISSION_REQUEST_GET_ACCOUNTS,
                shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** Encrypt in the cloud: the downloaded file is encrypted and goes up again; decrypt turns the local copy back. */
    @Test
    public void encryptAndDecryptInTheCloud() throws Exception {
        server.addFile("secret.txt", "a secret".getBytes("UTF-8"));
        launch();
        setPassword("correct horse");
        signIn();
        waitUntil("the Drive list", () -> listTitles().contains("secret.txt"), 20000);
        // Only a downloaded file can be encrypted.
        select("secret.txt");
        // Encryption needs a local copy, so the file is downloaded first; "a secret" is 8 UTF-8
        // bytes.
        clickBar(R.id.action_download);
        answerDialogs();
        waitUntil("the local copy", () -> localCopy("secret.txt") != null && localCopy("secret.txt").length() == 8, 20000);

        select("secret.txt");
        clickBar(R.id.action_cloud_encrypt);
        answerDialogs();
        // Encrypted in place and uploaded again under its name (an update of the same file id).
        waitUntil("the encrypted file on the server", () -> server.find("secret.txt") != null && server.find("secret.txt").length() > 8, 60000);
        assertEquals(java.util.Collections.singletonList("secret.txt"), server.rootNames());
        // The server's bytes equal the encrypted local copy's, so the uploaded file is that copy.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(localCopy("secret.txt").toPath()), Files.readAllBytes(server.find("secret.txt").toPath())));
        // Waits past the list's minimum gap between clicks on the same row before it is selected
        // again.
        sleep(1100);

        select("secret.txt");
        clickBar(R.id.action_cloud_decrypt);
        answerDialogs();
        // Decrypting works on the local copy; the drive keeps the encrypted file.
        waitUntil("the plain local copy", () -> "a secret".equals(new String(Files.readAllBytes(localCopy("secret.txt").toPath()), "UTF-8")), 60000);
        // The server's copy stays encrypted while the local one is plain.
        assertTrue(!"a secret".equals(new String(Files.readAllBytes(server.find("secret.txt").toPath()), "UTF-8")));
    }

    // ------------------------------------------------------------------ helpers

    /** Action bar: create key, the password twice and OK; waits for the key. */
    private void setPassword(String password) {
        // Opens the create-key action through the toolbar menu, then finds the password dialog by
        // its fragment tag once it has been added.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.create_key, 0);
        idle();
        waitUntil("the password dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(com.pridefen.uem.encryption.dialog.SetEncryptionPasswordDialog.TAG) != null, 10000);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ((android.support.v4.app.DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(com.pridefen.uem.encryption.dialog.SetEncryptionPasswordDialog.TAG)).getDialog();
        ((TextView) dialog.findViewById(R.id.enter_password_edittext)).setText(password);
        ((TextView) dialog.findViewById(R.id.enter_check_password_edittext)).setText(password);
        // Key creation finishes after the click, so the method blocks for up to 30 s until
        // KeyManager reports an active key.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the key", () -> com.pridefen.uem.encryption.crypto.cmkey.KeyManager.getInstance().hasActiveKey(), 30000);
    }

    private void signIn() throws Exception {
        signIn(false);
    }

    /**
     * Add cloud, Google Drive, the account chooser (code 1), then the consent screen (code 3).
     * With cancelFirst the first chooser is cancelled and Google Drive is tapped again.
     */
    private void signIn(boolean cancelFirst) throws Exception {
        clickPanelRow(app.getString(R.string.left_panel_title_addcloud));
        waitUntil("the cloud list", () -> content() instanceof CloudStoragesLisFragment, 10000);
        View row = cloudListRow(app.getString(R.string.google_drive));
        assertNotNull(row);
        row.performClick();
        idle();

        // The row tap must have started the chooser for a result; receiveResult hands the answer
        // back as the chooser activity would.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull("the account chooser", chooser);
        if (cancelFirst) {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
            sleep(1100); // the list drops clicks on the same view closer together
            cloudListRow(app.getString(R.string.google_drive)).performClick();
            idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull("the account chooser after a cancel", again);
            chooser = again.intent;
        }
        // The picked account goes back in the AccountManager extras for name and type.
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);

        // The consent screen is started only after the app handles the picked account, so its
        // start is polled for instead of read once.
        Intent[] consent = new Intent[1];
        waitUntil("the consent screen", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            consent[0] = next == null ? null : next.intent;
            return consent[0] != null;
        }, 20000);
        assertEquals(PlayServicesTokenShadow.CONSENT_ACTION, consent[0].getAction());
        // Consent is recorded in the shadow before RESULT_OK is delivered, so the token is there
        // when the app handles the result.
        PlayServicesTokenShadow.consent(EMAIL);
        shadowOf(activity).receiveResult(consent[0], Activity.RESULT_OK, new Intent());
        idle();
    }

    private void select(String... titles) {
        // Rows are clicked through listRow, and the looper is idled once after all the clicks.
        clickBar(R.id.multiselect_menu_single_action);
        for (String title : titles) {
            listRow(title).performClick();
        }
        idle();
    }

    private void clickBar(int id) {
        View button = activity.getMultiselectMenu().findViewById(id);
        assertNotNull(app.getResources().getResourceEntryName(id), button);
        // A 450 ms pause comes before each press; a missing button fails with its resource entry
        // name.
        sleep(450);
        button.performClick();
        idle();
    }

    /** Leaves the folder and comes back, so the list is loaded again. */
    private void refresh() {
        // Tapping the Google Drive drawer row reopens the drive's list; the wait needs the list
        // fragment shown and non-empty.
        clickPanelRow(app.getString(R.string.google_drive));
        waitUntil("the Drive list", () -> content() instanceof CloudCPMListFragment && !listTitles().isEmpty(), 20000);
    }

}
