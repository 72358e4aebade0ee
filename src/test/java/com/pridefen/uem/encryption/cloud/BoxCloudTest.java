/*
 * Runs the shared cloud scenarios of CloudTestCase, plus Box-only ones, with the Box SDK's API
 * address pointed at a temporary folder that plays the drive. Each test starts with a folder
 * holding Docs/report.txt and notes.txt, and signIn opens the app's list of it. The tests then act
 * through the app's panel, lists, options and dialogs. They check the folder's files, the list's
 * items and marks, and the app's saved state. BoxConfig.API_URL is a static shared by every test,
 * so it is saved once and put back after each test.
 */
package com.pridefen.uem.encryption.cloud;

import com.box.androidsdk.content.BoxConfig;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.cloud.cloudmanagers.BoxManager;
import com.pridefen.uem.encryption.dialog.CloudSignOutDialog;
import com.pridefen.uem.encryption.dialog.CreateFolderDialog;
import com.pridefen.uem.encryption.dialog.RenameDialog;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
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

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Box, served by the Box SDK stand-in from a folder (BoxConfig.API_URL); its sign-in is the
 * stand-in's BoxSession.authenticate, which reports to the activity.
 */
public class BoxCloudTest extends CloudTestCase {

    /**
     * Read when the class loads, before any test changes the address, so restoreBoxApi can undo
     * pointBoxAtFolder.
     */
    private static final String BOX_API = BoxConfig.API_URL;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void pointBoxAtFolder() throws Exception {
        drive = tmp.newFolder("box");
        BoxConfig.API_URL = drive.getAbsolutePath();
        // The seeded sizes add up to the used space checked below: "report" is 6 bytes and "notes"
        // is 5, so 6 + 5 = 11.
        write(new File(drive, "Docs/report.txt"), "report".getBytes("UTF-8"));
        write(new File(drive, "notes.txt"), "notes".getBytes("UTF-8"));
    }

    @After
    public void restoreBoxApi() {
        BoxConfig.API_URL = BOX_API;
    }

    @Override
    protected Class<?> cloudManagerClass() {
        return BoxManager.class;
    }

    /** Add cloud, Box: the session signs in and the app opens the drive. */
    @Override
    protected void signIn() {
        launch();
        addCloud(CloudStorages.BOX);
        // Both top-level entries must show, so the drive's root list has been read and not merely
        // opened.
        waitForCloudList("Docs", "notes.txt");
    }

    @Override
    protected File localFolder() {
        return new File(CloudUtils.getCloudLocalFolderPath(app, CloudStorages.BOX));
    }

    @Test
    public void signInShowsBoxInPanelWithItsSpaceAndBrowsesFolders() throws Exception {
        signIn();

        assertTrue(CloudUtils.isLinkedToCloud(CloudStorages.BOX));
        // The space is not asserted right after sign-in; the test waits until the app's cached
        // info is valid first.
        waitUntil("the drive's space", () -> CloudUtils.getCloudInfoWithoutConnect(CloudStorages.BOX).isInfoValid(), 10000);
        CloudInfo info = CloudUtils.getCloudInfoWithoutConnect(CloudStorages.BOX);
        assertEquals(11, info.getUsedSpace());
        // The account name the drive reports is expected to be the JVM's user.name.
        assertEquals(System.getProperty("user.name"), PreferenceUtils.getCloudStorageAccountEmail(app, CloudStorages.BOX));
        String box = activity.getString(R.string.box);
        String space = activity.getString(R.string.total_free_space,
                PridefenFileUtils.humanReadableByteCount(info.getTotalSpace()),
                PridefenFileUtils.humanReadableByteCount(info.getFreeSpace()));
        waitUntil("Box in the panel with its space", () -> row(panel(), box) != null
                && findViewWithText(row(panel(), box), space) != null, 10000);

        tap("Docs");
        waitForCloudList("report.txt");
    }

    /**
     * An edited local copy goes up as a new version of the same Box file; a copy whose file was
     * deleted on the drive goes up as a new file in its folder.
     */
    @Test
    public void uploadOfNewVersionAndOfFileGoneFromDrive() throws Exception {
        signIn();
        File copy = download("notes.txt");
        write(copy, "notes, edited".getBytes("UTF-8"));
        // Moves the copy's time 5 seconds ahead, so the edit reads as newer than the file on the
        // drive, which the LocalFileModified mark needs.
        copy.setLastModified(System.currentTimeMillis() + 5000);
        refreshList();
        waitUntil("the edited mark", () -> item("notes.txt").getConflictStates().contains(CloudFilesConflictStates.LocalFileModified), 20000);
        // Kept so that, after the upload, an unchanged cloud path shows the upload became a new
        // version of the same file, not a new file.
        String id = item("notes.txt").getPath_on_cloud();

        uploadWithoutEncryption("notes.txt");
        File onDrive = new File(drive, "notes.txt");
        waitUntil("the new version on the drive", () -> "notes, edited".equals(read(onDrive)), 20000);
        refreshList();
        waitUntil("the same file", () -> item("notes.txt") != null && id.equals(item("notes.txt").getPath_on_cloud())
                && !item("notes.txt").getConflictStates().contains(CloudFilesConflictStates.LocalFileModified), 20000);

        onDrive.delete();
        refreshList();
        waitUntil("the no-version mark", () -> item("notes.txt") != null
                && item("notes.txt").getConflictStates().contains(CloudFilesConflictStates.NoVersionInCloud), 20000);
        uploadWithoutEncryption("notes.txt");
        // When the file is gone from the drive, the upload asks for a confirmation before creating
        // it again.
        positive(dialog(GenericConfirmOperationDialog.class));
        waitUntil("the file back on the drive", () -> onDrive.isFile() && "notes, edited".equals(read(onDrive)), 20000);
        refreshList();
        waitUntil("the item in step with the drive", () -> item("notes.txt") != null
                && !item("notes.txt").getConflictStates().contains(CloudFilesConflictStates.NoVersionInCloud), 20000);
    }

    @Test
    public void signOut() throws Exception {
        signIn();
        // A local copy is made first, so the check that sign-out empties the local folder has
        // something to remove.
        download("notes.txt");
        String box = activity.getString(R.string.box);

        // The option control on Box's panel row leads to the sign-out dialog.
        row(panel(), box).findViewById(R.id.drawer_item_option).performClick();
        idle();
        positive(dialog(CloudSignOutDialog.class));

        waitUntil("Box gone from the panel", () -> row(panel(), box) == null, 10000);
        assertFalse(CloudUtils.isLinkedToCloud(CloudStorages.BOX));
        assertNull(BoxManager.getInstance().getBoxSession().getAuthInfo().accessToken());
        assertTrue(FileUtils.listFiles(localFolder(), null, true).isEmpty());
        waitUntil("device storage", () -> content() instanceof FileManagerFragment, 10000);
    }

    @Test
    public void renameOfFileGoneFromDriveAndFolderWithTakenNameAreReported() throws Exception {
        signIn();

        new File(drive, "notes.txt").delete();
        chooseOption("notes.txt", R.id.context_cloud_rename);
        enterAndConfirm(dialog(RenameDialog.class), R.id.et_text, "memo");
        // The rename of a file missing on the drive fails with this error, and no memo.txt
        // appears: the name keeps the file's extension.
        assertEquals("PATH_NOT_FOUND", resultError(ProgressUtils.OperationType.CLOUD_RENAME));
        waitUntil("the file gone from the list", () -> !listTitles().contains("notes.txt"), 10000);
        assertFalse(new File(drive, "memo.txt").exists());

        menu(R.id.add_folder);
        enterAndConfirm(dialog(CreateFolderDialog.class), R.id.et_text, "Docs");
        assertEquals("ALREADY_EXISTS", resultError(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER));
        // Hidden names are skipped. Only Docs is left, because notes.txt was deleted above and the
        // second "Docs" was refused.
        assertArrayEquals(new String[]{"Docs"}, drive.list((dir, name) -> !name.startsWith(".")));
    }

    @Test
    public void lostSessionSignsInAgain() throws Exception {
        signIn();
        // Kept to prove below that the app got a fresh token and did not reuse the old one.
        String token = BoxManager.getInstance().getBoxSession().getAuthInfo().accessToken();

        // The session's token is gone (signed out elsewhere): the drive answers 401.
        BoxManager.getInstance().getBoxSession().logout();
        // Opening a folder needs the drive, whose 401 should make the app sign in again without
        // the user.
        tap("Docs");

        waitUntil("a new sign-in", () -> BoxManager.getInstance().getBoxSession().getAuthInfo().accessToken() != null, 10000);
        assertNotEquals(token, BoxManager.getInstance().getBoxSession().getAuthInfo().accessToken());
        assertTrue(CloudUtils.isLinkedToCloud(CloudStorages.BOX));
        waitForCloudList("Docs", "notes.txt");
    }
}
