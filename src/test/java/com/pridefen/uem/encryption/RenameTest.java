/*
 * Tests renaming a file through an item's options: each test writes files into the storage folder,
 * launches the app, waits for the rows, opens the rename option on one row and works the
 * RenameDialog. The helpers must run in order: renameDialog finds the dialog in the content
 * fragment's child fragment manager first, then input reads its edit field and ok presses its
 * positive button. The tests then check the files on disk, the list titles and, for a decrypted
 * copy, the entries kept by DecryptedEntriesManager.
 */
package com.pridefen.uem.encryption;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.dialog.RenameDialog;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 11: rename through the item options and RenameDialog. */
public class RenameTest extends FileJobsTestCase {

    @Test
    public void renameChangesTheNameOnDisk() throws Exception {
        File draft = write(new File(storage, "draft.txt"), "text".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("draft.txt"), 10000);

        itemOption("draft.txt", R.id.context_rename);
        RenameDialog dialog = renameDialog();
        // The field starts with the name without its extension: "draft.txt" shows "draft", and
        // entering "final" gives "final.txt" on disk, so the extension is kept.
        assertEquals("draft", input(dialog).getText().toString());
        input(dialog).setText("final");
        ok(dialog);

        File renamed = new File(storage, "final.txt");
        assertTrue(renamed.isFile());
        // The old file must be gone and the content must match, so the bytes moved with the name
        // rather than being copied.
        assertFalse(draft.exists());
        assertEquals("text", new String(Files.readAllBytes(renamed.toPath()), "UTF-8"));
        // Both halves are needed: the new title has to appear and the old one has to leave the
        // refreshed list.
        waitUntil("the renamed row", () -> listTitles().contains("final.txt") && !listTitles().contains("draft.txt"), 10000);
    }

    /** An empty name keeps the dialog open with its error; a name in use is not taken. */
    @Test
    public void renameRefusesEmptyAndExistingNames() throws Exception {
        File draft = write(new File(storage, "draft.txt"), "text".getBytes("UTF-8"));
        File taken = write(new File(storage, "taken.txt"), "other".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("draft.txt"), 10000);

        itemOption("draft.txt", R.id.context_rename);
        RenameDialog dialog = renameDialog();
        // Whitespace alone counts as empty: "  " brings up the same empty-name error.
        input(dialog).setText("  ");
        ok(dialog);
        // The dialog stays added because a refused name does not dismiss it.
        assertTrue(dialog.isAdded());
        TextInputLayout layout = (TextInputLayout) dialog.getDialog().findViewById(R.id.rename_til);
        assertEquals(app.getString(R.string.empty_name_error), String.valueOf(layout.getError()));

        input(dialog).setText("taken");
        ok(dialog);
        // "taken" would become taken.txt, which exists; draft.txt stays and taken.txt keeps its
        // "other" bytes, so nothing was overwritten.
        assertTrue(draft.isFile());
        assertEquals("other", new String(Files.readAllBytes(taken.toPath()), "UTF-8"));
        assertTrue(listTitles().contains("draft.txt"));
    }

    /** A decrypted file's entry follows the rename, brackets in its name included. */
    @Test
    public void renameMovesTheDecryptedEntry() throws Exception {
        File copy = write(new File(storage, "Report (1).txt"), "text".getBytes("UTF-8"));
        DecryptedEntriesManager decrypteds = new DecryptedEntriesManager(app);
        // The entry is registered before launch, so it already exists when the rename runs.
        decrypteds.addDecrypted(copy);
        launch();
        waitUntil("the device list", () -> listTitles().contains("Report (1).txt"), 10000);

        itemOption("Report (1).txt", R.id.context_rename);
        RenameDialog dialog = renameDialog();
        input(dialog).setText("Report");
        ok(dialog);

        File renamed = new File(storage, "Report.txt");
        waitUntil("the renamed file", renamed::isFile, 10000);
        // The entry moves after the file does, so it is waited for rather than asserted at once.
        waitUntil("the entry moved", () -> decrypteds.isInDecryptedList(renamed.getPath()), 10000);
        assertFalse(decrypteds.isInDecryptedList(copy.getPath()));
    }

    private RenameDialog renameDialog() {
        // The dialog is expected as a child of the content fragment under RenameDialog.TAG; the
        // wait lasts until it is attached.
        waitUntil("the rename dialog", () -> content().getChildFragmentManager()
                .findFragmentByTag(RenameDialog.TAG) != null, 10000);
        RenameDialog dialog = (RenameDialog) content().getChildFragmentManager().findFragmentByTag(RenameDialog.TAG);
        // A non-null dialog means its window exists, which input and ok need to find their views.
        assertNotNull(dialog.getDialog());
        return dialog;
    }

    private static EditText input(RenameDialog dialog) {
        return (EditText) dialog.getDialog().findViewById(R.id.et_text);
    }

    private void ok(RenameDialog dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Callers check results right after ok, so idle() follows the click.
        idle();
    }
}
