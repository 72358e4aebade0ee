/*
 * Exercises the Decrypted screen that opens from the left panel. Entries recorded through
 * DecryptedEntriesManager are listed there, and a row click opens the file's folder in
 * FileManagerFragment. A row option and the multiselect Clear each remove entries. Progress is
 * read straight from the provider table through decryptedPaths, and the last check makes sure that
 * clearing leaves the files themselves on disk.
 */
package com.pridefen.uem.encryption;

import android.database.Cursor;

import com.pridefen.uem.encryption.decrypteds.DecryptedContract;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.fragments.DecryptedFilesFragment;
import com.pridefen.uem.encryption.fragments.FileManagerFragment;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class DecryptedFilesTest extends ListScreenTestCase {

    /** The device paths the decrypted files table holds. */
    private List<String> decryptedPaths() {
        // Queries every row of DecryptedContract and collects its full_path column;
        // try-with-resources closes the cursor on each way out of the loop.
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(DecryptedContract.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndex("full_path")));
            }
        }
        return paths;
    }

    @Test
    public void listGoToAndClear() throws Exception {
        File secret = new File(storage, "Secret");
        File tax = write(new File(secret, "tax.txt"), "tax".getBytes("UTF-8"));
        File memo = write(new File(storage, "memo.txt"), "memo".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("Secret"), 10000);
        // Recorded as a finished decrypt records its files (DecryptResultHandler).
        DecryptedEntriesManager decrypteds = new DecryptedEntriesManager(app);
        decrypteds.addDecrypted(tax);
        decrypteds.addDecrypted(memo);

        // List: the panel's Decrypted.
        clickPanelRow(R.string.left_panel_title_decrypted);
        waitUntil("the decrypted files", () -> content() instanceof DecryptedFilesFragment
                && listTitles().contains("tax.txt") && listTitles().contains("memo.txt"), 10000);

        // Go to: the tax file's folder opens.
        row("tax.txt").performClick();
        // The current folder must be Secret, the parent of tax.txt, not the storage root, which
        // proves the row led to the file's own folder.
        waitUntil("the tax file's folder", () -> content() instanceof FileManagerFragment
                && secret.equals(((FileManagerFragment) content()).getCurrentFolder())
                && listTitles().contains("tax.txt"), 10000);

        // Clear: the item option, then the bar's Clear.
        clickPanelRow(R.string.left_panel_title_decrypted);
        // A size of 2 shows that the list has reloaded with both entries before one of them is
        // cleared.
        waitUntil("the decrypted files", () -> content() instanceof DecryptedFilesFragment && listTitles().size() == 2, 10000);
        clickItemOption("memo.txt", R.id.context_clear);
        waitUntil("memo cleared", () -> !decryptedPaths().contains(memo.getPath()), 10000);
        select("tax.txt");
        clickBarButton(R.id.action_clear);
        // The table and the visible list are both checked, because either one can still hold an
        // entry after the other has emptied.
        waitUntil("the list emptied", () -> decryptedPaths().isEmpty() && listTitles().isEmpty(), 10000);
        assertTrue(tax.exists() && memo.exists());
    }
}
