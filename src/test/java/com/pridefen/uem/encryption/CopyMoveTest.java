/*
 * Runs copy and move jobs through the running app and the directory picker, then checks the files
 * on storage, the bookmarks, the result notification and the picker's toasts. Each job test writes
 * files, opens the source folder and starts the operation from the multiselect bar or an item
 * option. pickFolder then plays the picker activity that was started for a result and returns its
 * result to the main activity. The jobs run off the main thread, so outcomes are awaited with
 * waitUntil for up to twenty seconds.
 */
package com.pridefen.uem.encryption;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.directorypicker.PickDirectoryActivity;
import com.pridefen.uem.encryption.shadows.TextToastShadow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: copy and move through the directory picker. */
@Config(shadows = TextToastShadow.class)
public class CopyMoveTest extends FileJobsTestCase {

    @Test
    public void copyFromMultiselectBarLandsInPickedFolder() throws Exception {
        File source = write(new File(storage, "docs/a.txt"), "alpha".getBytes("UTF-8"));
        new File(storage, "Target").mkdirs();
        openDocs("a.txt");

        select("a.txt");
        clickBar(R.id.action_copy);
        pickFolder("Target");

        File copy = new File(storage, "Target/a.txt");
        // Length 5 is the byte count of "alpha", so the wait ends only once the copy is fully
        // written, not when the file first appears.
        waitUntil("the copy", () -> copy.isFile() && copy.length() == 5, 20000);
        assertEquals("alpha", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // A copy leaves the source in place.
        assertTrue(source.isFile());
    }

    @Test
    public void moveFromItemOptionsLandsInPickedFolder() throws Exception {
        File source = write(new File(storage, "docs/b.txt"), "bravo".getBytes("UTF-8"));
        new File(storage, "Target").mkdirs();
        openDocs("b.txt");

        itemOption("b.txt", R.id.context_move);
        pickFolder("Target");

        File moved = new File(storage, "Target/b.txt");
        // The move counts as done only when the target exists and the source is gone.
        waitUntil("the move", () -> moved.isFile() && !source.exists(), 20000);
        assertEquals("bravo", new String(Files.readAllBytes(moved.toPath()), "UTF-8"));
        // The source list drops the moved file once it refreshes.
        waitUntil("the list without b.txt", () -> !listTitles().contains("b.txt"), 10000);
    }

    /**
     * A folder moved onto a folder of the same name is merged: a subfolder that exists at both
     * ends is merged in turn, and one that does not is moved whole. The bookmarks follow both.
     */
    @Test
    public void moveOntoSameNameFolderMergesItAndMovesItsBookmarks() throws Exception {
        File merged = write(new File(storage, "docs/sub/f.txt"), "f".getBytes("UTF-8"));
        File whole = new File(storage, "docs/sub/inner");
        write(new File(whole, "g.txt"), "g".getBytes("UTF-8"));
        // Target/docs/sub already exists, so docs and sub merge, while inner, which is absent
        // there, is moved whole.
        new File(storage, "Target/docs/sub").mkdirs();
        // The bookmarks are added directly through BookmarksManager before launch, one for a file
        // and one for a folder.
        BookmarksManager bookmarks = new BookmarksManager(app);
        bookmarks.addBookmark(merged);
        bookmarks.addBookmark(whole);
        launch();
        waitUntil("the device list", () -> listTitles().contains("docs"), 10000);

        itemOption("docs", R.id.context_move);
        pickFolder("Target");

        File movedWhole = new File(storage, "Target/docs/sub/inner");
        waitUntil("the move", () -> new File(movedWhole, "g.txt").isFile() && !merged.exists(), 20000);
        File movedMerged = new File(storage, "Target/docs/sub/f.txt");
        // Waits for the file's bookmark under its new path, then checks the folder's bookmark
        // once; the second argument is false for the file and true for the folder.
        waitUntil("the bookmarks moved", () -> bookmarks.getBookmarkByLocalPath(movedMerged.getPath(), false) != null, 10000);
        assertNotNull(bookmarks.getBookmarkByLocalPath(movedWhole.getPath(), true));
    }

    /**
     * The copier refuses to write over a file of the same name (CopyMoveUnit FILE_EXISTS): the
     * target keeps its content and the result notification reports the failed item.
     */
    @Test
    public void copyOntoSameNameKeepsTargetAndReportsIt() throws Exception {
        File source = write(new File(storage, "docs/a.txt"), "alpha".getBytes("UTF-8"));
        File existing = write(new File(storage, "Target/a.txt"), "old".getBytes("UTF-8"));
        openDocs("a.txt");

        select("a.txt");
        clickBar(R.id.action_copy);
        pickFolder("Target");

        // The expected text is the single-file error summary, and the wait scans every posted
        // notification for it.
        String failed = app.getString(R.string.operation_complete_summary_message_with_error_single_file);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the copy result", () -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (failed.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                    return true;
                }
            }
            return false;
        }, 20000);
        // The existing target keeps its old content and the source stays.
        assertEquals("old", new String(Files.readAllBytes(existing.toPath()), "UTF-8"));
        assertTrue(source.isFile());
    }

    /**
     * The picker refuses the folder that already holds every item, and does not open a folder
     * that is itself being copied.
     */
    @Test
    public void pickerRefusesTheItemsOwnFolderAndTheCopiedFolder() throws Exception {
        write(new File(storage, "box/in.txt"), "in".getBytes("UTF-8"));
        write(new File(storage, "c.txt"), "c".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("box") && listTitles().contains("c.txt"), 10000);

        // Both items sit at the storage root, so that folder already holds every selected item.
        select("box", "c.txt");
        clickBar(R.id.action_copy);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<PickDirectoryActivity> picker =
                Robolectric.buildActivity(PickDirectoryActivity.class, started.intent).setup();
        RecyclerView list = (RecyclerView) picker.get().findViewById(R.id.recyclerView);
        // The picker opens where the items are, listing box and c.txt.
        waitUntil("the picker list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000);

        // Select in this folder is refused: the picker stays open and shows the toast saying every
        // item is already here.
        picker.get().findViewById(R.id.btn_select_dir).performClick();
        assertFalse(picker.get().isFinishing());
        assertEquals(app.getString(R.string.picker_message_all_already_in_current_folder), ShadowToast.getTextOfLatestToast());

        // Tapping box does not open it, since box is among the copied items; the toast names it
        // and the list keeps its two rows.
        row(list, "box").performClick();
        idle();
        assertEquals(String.format(app.getString(R.string.folder_not_available_for_this_operation_copy), "box"),
                String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(picker.get().isFinishing());
    }

    /**
     * Launches and opens the docs folder, waiting until the given file is listed so later row
     * lookups find it.
     */
    private void openDocs(String file) {
        launch();
        waitUntil("the device list", () -> listTitles().contains("docs"), 10000);
        row("docs").performClick();
        waitUntil("docs opened", () -> listTitles().contains(file), 10000);
    }

    /**
     * Takes the picker intent that the activity started, runs the picker on it, opens the folder
     * and presses select, then hands the picker's result back to the activity.
     */
    private void pickFolder(String folder) {
        // Confirms the activity started the picker for a result with REQUEST_DIRECTORY before
        // running it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PickDirectoryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(PickDirectoryActivity.REQUEST_DIRECTORY, started.requestCode);
        ActivityController<PickDirectoryActivity> picker =
                Robolectric.buildActivity(PickDirectoryActivity.class, started.intent).setup();
        RecyclerView list = (RecyclerView) picker.get().findViewById(R.id.recyclerView);
        waitUntil("the picker list", () -> {
            // row throws AssertionError while the folder is not yet listed, so that case is read
            // as not yet rather than as a failure.
            try {
                return row(list, folder) != null;
            } catch (AssertionError notYet) {
                return false;
            }
        }, 10000);
        row(list, folder).performClick();
        idle();
        picker.get().findViewById(R.id.btn_select_dir).performClick();
        // A valid choice finishes the picker; its result code and intent are then delivered to the
        // main activity against the original intent, as a real result would be.
        assertTrue(picker.get().isFinishing());
        ShadowActivity result = shadowOf(picker.get());
        shadowOf(activity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        // The picker is torn down after its result is delivered, and the main activity must stay
        // open.
        picker.pause().stop().destroy();
        idle();
        assertFalse(activity.isFinishing());
    }
}
