/*
 * Checks deletion through the long-operation confirm dialog: the positive button removes files and
 * whole folder trees and cleans the records tied to them, and the negative button keeps
 * everything. Each test seeds storage and records, launches, and waits for the rows. It then
 * starts the delete from the multiselect bar or from a row's option and presses a button of the
 * dialog that confirmDialog finds by its tag. Afterwards it checks the disk, the list, and the
 * BookmarksManager and DecryptedEntriesManager records.
 */
package com.pridefen.uem.encryption;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.operations.userconfirmation.dialog.GenericConfirmOperationDialog;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 10: delete through the confirm dialog. */
public class DeleteTest extends FileJobsTestCase {

    @Test
    public void deleteRemovesFolderTreeAndCleansBookmarkAndDecryptedEntry() throws Exception {
        File tree = new File(storage, "old");
        // The nested file gives the folder a subdirectory, so the folder can only go if the delete
        // recurses.
        write(new File(tree, "sub/x.txt"), "x".getBytes("UTF-8"));
        write(new File(tree, "y.txt"), "y".getBytes("UTF-8"));
        File note = write(new File(storage, "note.txt"), "note".getBytes("UTF-8"));
        new BookmarksManager(app).addBookmark(tree);
        new DecryptedEntriesManager(app).addDecrypted(note);
        launch();
        waitUntil("the device list", () -> listTitles().contains("old") && listTitles().contains("note.txt"), 10000);

        // A folder and a file are selected together, so a single job has to handle both kinds.
        select("old", "note.txt");
        clickBar(R.id.action_delete);
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the deletion", () -> !tree.exists() && !note.exists(), 20000);
        waitUntil("the list without them", () -> !listTitles().contains("old") && !listTitles().contains("note.txt"), 10000);
        // Both records must be gone: the bookmark on the deleted folder and the decrypted entry of
        // the deleted file.
        assertNull(new BookmarksManager(app).getBookmarkByLocalPath(tree.getPath(), true));
        assertFalse(new DecryptedEntriesManager(app).isInDecryptedList(note.getPath()));
    }

    /** Only the deleted folder's bookmarks go, not those of a folder whose name begins the same. */
    @Test
    public void deleteKeepsTheBookmarkOfASiblingWithALongerName() throws Exception {
        // The names old and older share a prefix, so this test tells an exact path match from a
        // prefix match when bookmarks are removed.
        File old = new File(storage, "old");
        File older = new File(storage, "older");
        write(new File(old, "x.txt"), "x".getBytes("UTF-8"));
        write(new File(older, "y.txt"), "y".getBytes("UTF-8"));
        BookmarksManager bookmarks = new BookmarksManager(app);
        bookmarks.addBookmark(old);
        bookmarks.addBookmark(older);
        launch();
        waitUntil("the device list", () -> listTitles().contains("old") && listTitles().contains("older"), 10000);

        itemOption("old", R.id.context_delete);
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the deletion", () -> !old.exists(), 20000);
        // The bookmark cleanup is awaited on its own, since it can finish after the files are
        // already gone.
        waitUntil("the old bookmark gone", () -> bookmarks.getBookmarkByLocalPath(old.getPath(), true) == null, 10000);
        assertNotNull(bookmarks.getBookmarkByLocalPath(older.getPath(), true));
    }

    @Test
    public void cancelledDeleteKeepsTheFile() throws Exception {
        File keep = write(new File(storage, "keep.txt"), "keep".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("keep.txt"), 10000);

        itemOption("keep.txt", R.id.context_delete);
        confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Two idle passes give any queued work a chance to run, so a file that is still there
        // afterwards means no delete happened.
        idle();
        idle();

        assertTrue(keep.isFile());
        assertTrue(listTitles().contains("keep.txt"));
    }

    private AlertDialog confirmDialog() {
        waitUntil("the confirm dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("long_operation_confirmation_dialog") != null, 10000);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("long_operation_confirmation_dialog");
        // The tag alone does not fix the fragment's type, so the type is asserted before the cast.
        assertTrue(dialog instanceof GenericConfirmOperationDialog);
        return (AlertDialog) dialog.getDialog();
    }
}
