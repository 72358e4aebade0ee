/*
 * Checks that files deleted outside the app drop out of the Favorites and Decrypted lists. It
 * checks both the rows on screen and the content-provider rows that recordedPaths reads. Bookmarks
 * are made through the list screen's bar button, while decrypted entries are recorded through
 * DecryptedEntriesManager. One file is deleted before either list loads; the other is deleted
 * after Favorites is shown, so tapping its row brings up FileNotExistsDialog instead of opening
 * it.
 */
package com.pridefen.uem.encryption;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.bookmark.BookMarksContract;
import com.pridefen.uem.encryption.decrypteds.DecryptedContract;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BookmarksFragment;
import com.pridefen.uem.encryption.fragments.DecryptedFilesFragment;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Favorites and Decrypted list files the app recorded; files removed outside the app drop out of
 * both lists and their records, and a row whose file went after the list loaded says so.
 */
public class VanishedEntriesTest extends ListScreenTestCase {

    private List<String> recordedPaths(Uri table) {
        List<String> paths = new ArrayList<>();
        // Collects the full_path column of every row in the given table; try-with-resources closes
        // the cursor even when an assert later fails.
        try (Cursor cursor = app.getContentResolver().query(table, null, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndex("full_path")));
            }
        }
        return paths;
    }

    @Test
    public void entriesOfVanishedFilesDropOut() throws Exception {
        File early = write(new File(storage, "early.txt"), "early".getBytes("UTF-8"));
        File late = write(new File(storage, "late.txt"), "late".getBytes("UTF-8"));
        File folder = new File(storage, "Folder");
        folder.mkdirs();
        launch();
        waitUntil("the device list", () -> listTitles().contains("late.txt"), 10000);
        select("early.txt", "late.txt");
        clickBarButton(R.id.action_bookmark);
        // The two bookmark records are waited for rather than checked at once, since the bar
        // button's work completes after the click.
        waitUntil("both bookmarks", () -> recordedPaths(BookMarksContract.CONTENT_URI).size() == 2, 10000);
        DecryptedEntriesManager decrypteds = new DecryptedEntriesManager(app);
        decrypteds.addDecrypted(early);
        decrypteds.addDecrypted(late);
        decrypteds.addDecrypted(folder);

        // Deleted outside the app before the lists load.
        assertTrue(early.delete());
        clickPanelRow(R.string.left_panel_title_decrypted);
        // Decrypted lists files only; the folder keeps its record.
        waitUntil("the decrypted files", () -> content() instanceof DecryptedFilesFragment
                && listTitles().equals(Collections.singletonList("late.txt")), 10000);
        // Opening Decrypted removed early's record, so the removal is checked on the provider and
        // not just on screen.
        assertFalse(recordedPaths(DecryptedContract.CONTENT_URI).contains(early.getPath()));
        assertTrue(recordedPaths(DecryptedContract.CONTENT_URI).contains(folder.getPath()));
        clickPanelRow(R.string.left_panel_title_favorites);
        waitUntil("the favorites", () -> content() instanceof BookmarksFragment
                && listTitles().equals(Collections.singletonList("late.txt")), 10000);
        // Favorites also lost early's bookmark, leaving exactly late's path in the table.
        assertEquals(Collections.singletonList(late.getPath()), recordedPaths(BookMarksContract.CONTENT_URI));

        // Deleted after the list loaded: the row says so instead of going anywhere; OK drops the
        // file's records, the decrypted one too.
        assertTrue(late.delete());
        row("late.txt").performClick();
        idle();
        assertTrue(content() instanceof BookmarksFragment);
        // Keeps the last FileNotExistsDialog found among the activity's fragments; if none was
        // added, the assert below fails.
        DialogFragment notExists = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseCPMListFragment.FileNotExistsDialog) {
                notExists = (DialogFragment) fragment;
            }
        }
        assertNotNull(notExists);
        ((AlertDialog) notExists.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK empties both the bookmark table and the shown list; late's decrypted record is
        // checked next.
        waitUntil("the bookmark dropped", () -> recordedPaths(BookMarksContract.CONTENT_URI).isEmpty()
                && listTitles().isEmpty(), 10000);
        assertFalse(recordedPaths(DecryptedContract.CONTENT_URI).contains(late.getPath()));
    }
}
