/*
 * Runs the shared cloud steps of CloudTestCase against OneDrive, whose drive is a temporary folder
 * named by the Graph service-root system property. Before each test that folder gets
 * Docs/report.txt and notes.txt, and after each test the property is cleared. The overridden hooks
 * tell the base class which manager class to use, how to sign in and where downloaded copies land.
 * Most tests call signIn first, and the later steps rely on the root list it waits for.
 * MicrosoftSignIn is told how many identity requests to answer before the step that makes MSAL
 * send them.
 */
package com.pridefen.uem.encryption.cloud;

import com.microsoft.graph.core.DefaultClientConfig;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.cloud.cloudmanagers.OneDriveManager;
import com.pridefen.uem.encryption.dialog.CloudSignOutDialog;
import com.pridefen.uem.encryption.dialog.CreateFolderDialog;
import com.pridefen.uem.encryption.dialog.RenameDialog;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.fragments.CloudStoragesLisFragment;
import com.pridefen.uem.encryption.fragments.FileManagerFragment;
import com.pridefen.uem.encryption.operations.userconfirmation.dialog.GenericConfirmOperationDialog;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * OneDrive, served by the Microsoft Graph SDK stand-in from a folder (system property
 * msgraph.serviceRoot); sign-in runs through MSAL 0.1.3 with MicrosoftSignIn as the browser and
 * the identity platform.
 */
public class OneDriveCloudTest extends CloudTestCase {

    /**
     * The rule deletes the folder after each test, so every test starts from a freshly seeded
     * drive.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void pointOneDriveAtFolder() throws Exception {
        // Files written under this folder are the drive's items; tests delete or read files here
        // to change or check the cloud side directly.
        drive = tmp.newFolder("onedrive");
        // Set before any launch, so the client the app builds works against this test's folder
        // rather than a leftover one.
        System.setProperty(DefaultClientConfig.SERVICE_ROOT_PROPERTY, drive.getAbsolutePath());
        // The two seeded files are 6 and 5 bytes, which gives the 11 bytes of used space asserted
        // after sign-in.
        write(new File(drive, "Docs/report.txt"), "report".getBytes("UTF-8"));
        write(new File(drive, "notes.txt"), "notes".getBytes("UTF-8"));
        // Done in setup because both signIn and the closed-page test wait for the sign-in activity
        // MSAL starts.
        MicrosoftSignIn.installChrome(app);
    }

    @After
    public void restoreServiceRoot() {
        // Cleared so a later test in the same JVM never points at this test's deleted folder.
        System.clearProperty(DefaultClientConfig.SERVICE_ROOT_PROPERTY);
    }

    @Override
    protected Class<?> cloudManagerClass() {
        return OneDriveManager.class;
    }

    /**
     * Add cloud, OneDrive, then the sign-in in the browser. MSAL asks the identity platform for
     * the tenant's configuration and for the tokens.
     */
    @Override
    protected void signIn() {
        launch();
        // Answered before Add cloud, so the two requests MSAL makes during this sign-in find their
        // answers when they come.
        MicrosoftSignIn.answerRequests(2);
        addCloud(CloudStorages.ONEDRIVE);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The lambda can only capture effectively final locals, so it stores the started intent in
        // a one-element array; polling goes on for up to 20 seconds.
        waitUntil("MSAL's sign-in activity", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 20000);
        MicrosoftSignIn.signInInBrowser(activity, started[0]);
        // The sign-in counts as done only once the drive's root lists both seeded entries.
        waitForCloudList("Docs", "notes.txt");
    }

    @Override
    protected File localFolder() {
        // Downloads are kept here; signOut checks that it ends up with no files.
        return new File(CloudUtils.getCloudLocalFolderPath(app, CloudStorages.ONEDRIVE));
    }

    @Test
    public void signInShowsOneDriveInPanelWithItsSpaceAndBrowsesFolders() throws Exception {
        signIn();

        assertTrue(CloudUtils.isLinkedToCloud(CloudStorages.ONEDRIVE));
        // The drive's space is read in the background, so the info is polled until it is marked
        // valid.
        waitUntil("the drive's space", () -> CloudUtils.getCloudInfoWithoutConnect(CloudStorages.ONEDRIVE).isInfoValid(), 10000);
        CloudInfo info = CloudUtils.getCloudInfoWithoutConnect(CloudStorages.ONEDRIVE);
        // 6 bytes of report.txt plus 5 bytes of notes.txt.
        assertEquals(11, info.getUsedSpace());
        assertEquals(MicrosoftSignIn.ACCOUNT, PreferenceUtils.getCloudStorageAccountEmail(app, CloudStorages.ONEDRIVE));
        String oneDrive = activity.getString(R.string.onedrive);
        // The expected text uses the same formatter and string resource as the panel, so the check
        // does not depend on how bytes are rounded into units.
        String space = activity.getString(R.string.total_free_space,
                PridefenFileUtils.humanReadableByteCount(info.getTotalSpace()),
                PridefenFileUtils.humanReadableByteCount(info.getFreeSpace()));
        waitUntil("OneDrive in the panel with its space", () -> row(panel(), oneDrive) != null
                && findViewWithText(row(panel(), oneDrive), space) != null, 10000);

        tap("Docs");
        waitForCloudList("report.txt");
    }

    /**
     * The app starts again (on device storage, where it was left): a new activity and a new
     * OneDrive manager, which signs in silently with MSAL's token cache in the app's storage while
     * the panel is filled; MSAL renews the tokens with the refresh token (the tenant's
     * configuration and a token request). No sign-in page is shown.
     */
    @Test
    public void restartSignsInSilently() throws Exception {
        signIn();
        // Leaves the cloud screen first, so the relaunch opens on device storage and OneDrive is
        // reached only through the panel.
        clickPanelRow(activity.getString(R.string.device_storage_name));
        waitUntil("device storage", () -> content() instanceof FileManagerFragment, 10000);
        // Destroying the activity and clearing the manager's static instance makes the next launch
        // build a new manager, as a new process would; otherwise the signed-in manager would be
        // reused and the silent sign-in would not be exercised.
        controller.pause().stop().destroy();
        setStatic(OneDriveManager.class, "instance", null);
        // Drains the started-activity queue so the final assertNull sees only what the second
        // launch starts.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // what the first sign-in started
        }

        // The two requests of the token renewal.
        MicrosoftSignIn.answerRequests(2);
        launch();
        clickPanelRow(activity.getString(R.string.onedrive));
        waitForCloudList("Docs", "notes.txt");
        tap("Docs");
        waitForCloudList("report.txt");
        // No activity was started for a result, so no sign-in page was shown.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * An edited local copy goes up in chunks to the same OneDrive item; a copy whose file was
     * deleted on the drive goes up, in chunks, as a new item in its folder.
     */
    @Test
    public void chunkedUploadOfEditedCopyAndOfCopyGoneFromDrive() throws Exception {
        signIn();
        File copy = download("notes.txt");
        // Three chunks of the app's 3,276,800 bytes.
        byte[] edited = new byte[7000000];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(edited);
        write(copy, edited);
        // Five seconds in the future, so the local copy counts as newer than the drive's version.
        copy.setLastModified(System.currentTimeMillis() + 5000);
        refreshList();
        waitUntil("the edited mark", () -> item("notes.txt").getConflictStates().contains(CloudFilesConflictStates.LocalFileModified), 20000);
        // The item's id before the upload; a different id later shows that a new item was made.
        String id = item("notes.txt").getPath_on_cloud();

        uploadWithoutEncryption("notes.txt");
        File onDrive = new File(drive, "notes.txt");
        // The first upload replaces the contents of the existing file in the drive folder.
        waitUntil("the new version on the drive", () -> Arrays.equals(edited, FileUtils.readFileToByteArray(onDrive)), 30000);

        // Deleting the file in the folder removes the item on the drive side while the local copy
        // stays.
        onDrive.delete();
        refreshList();
        waitUntil("the no-version mark", () -> item("notes.txt") != null
                && item("notes.txt").getConflictStates().contains(CloudFilesConflictStates.NoVersionInCloud), 20000);
        uploadWithoutEncryption("notes.txt");
        // Uploading a copy with no version in the cloud asks for confirmation first.
        positive(dialog(GenericConfirmOperationDialog.class));
        waitUntil("the file back on the drive", () -> onDrive.isFile() && onDrive.length() == edited.length, 30000);
        assertArrayEquals(edited, FileUtils.readFileToByteArray(onDrive));
        refreshList();
        // A new path_on_cloud value means the file came back as a new item, not as the deleted
        // one.
        waitUntil("the new item", () -> item("notes.txt") != null && !id.equals(item("notes.txt").getPath_on_cloud()), 20000);
    }

    @Test
    public void signOut() throws Exception {
        signIn();
        download("notes.txt");
        String oneDrive = activity.getString(R.string.onedrive);

        // The row's option button opens the sign-out question.
        row(panel(), oneDrive).findViewById(R.id.drawer_item_option).performClick();
        idle();
        positive(dialog(CloudSignOutDialog.class));

        waitUntil("OneDrive gone from the panel", () -> row(panel(), oneDrive) == null, 10000);
        assertFalse(CloudUtils.isLinkedToCloud(CloudStorages.ONEDRIVE));
        // MSAL's client keeps no user account after sign-out.
        assertTrue(OneDriveManager.getInstance().getAuthenticationAdapterImpl().getClientApp().getUsers().isEmpty());
        // Sign-out also removes the downloaded copy of notes.txt.
        assertTrue(FileUtils.listFiles(localFolder(), null, true).isEmpty());
        waitUntil("device storage", () -> content() instanceof FileManagerFragment, 10000);
    }

    @Test
    public void renameOfFileGoneFromDriveAndFolderWithTakenNameAreReported() throws Exception {
        signIn();

        // Removed before the rename, so the rename targets an item the drive no longer has.
        new File(drive, "notes.txt").delete();
        chooseOption("notes.txt", R.id.context_cloud_rename);
        enterAndConfirm(dialog(RenameDialog.class), R.id.et_text, "memo");
        // The error code the rename operation reported.
        assertEquals("PATH_NOT_FOUND", resultError(ProgressUtils.OperationType.CLOUD_RENAME));
        // The app drops the missing file from its list.
        waitUntil("the file gone from the list", () -> !listTitles().contains("notes.txt"), 10000);
        assertFalse(new File(drive, "memo.txt").exists());

        menu(R.id.add_folder);
        // Docs already exists at the root, so the create has to fail.
        enterAndConfirm(dialog(CreateFolderDialog.class), R.id.et_text, "Docs");
        assertEquals("ALREADY_EXISTS", resultError(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER));
        // The root holds only Docs (notes.txt was deleted above), so no second folder was created.
        assertArrayEquals(new String[]{"Docs"}, drive.list());
    }

    /** The user closes the sign-in page: OneDrive stays signed out and offered in Add cloud. */
    @Test
    public void closedSignInPageLeavesOneDriveSignedOut() throws Exception {
        launch();
        MicrosoftSignIn.answerRequests(2);
        addCloud(CloudStorages.ONEDRIVE);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil("MSAL's sign-in activity", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 20000);

        // Closing the page instead of signing in.
        MicrosoftSignIn.closeBrowser(activity, started[0]);
        idle();

        assertFalse(CloudUtils.isLinkedToCloud(CloudStorages.ONEDRIVE));
        assertTrue(OneDriveManager.getInstance().getAuthenticationAdapterImpl().getClientApp().getUsers().isEmpty());
        assertNull(row(panel(), activity.getString(R.string.onedrive)));
        // The screen stays on the Add cloud list, and OneDrive is still offered there.
        assertTrue(content() instanceof CloudStoragesLisFragment);
        assertTrue(listOfClouds().contains(activity.getString(R.string.onedrive)));
    }
}
