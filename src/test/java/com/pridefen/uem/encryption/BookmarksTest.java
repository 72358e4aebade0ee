/*
 * Drives bookmarks end to end through the app's screens. It writes files under the mounted
 * storage, launches the app, bookmarks two files in the Docs folder by two routes, lists them
 * under Favorites, follows one back to its folder and removes both. Each step is checked against
 * the bookmarks content provider as well as the visible list, and every wait polls until its
 * condition holds or ten seconds pass.
 */
package com.pridefen.uem.encryption;

import android.database.Cursor;

import com.pridefen.uem.encryption.bookmark.BookMarksContract;
import com.pridefen.uem.encryption.fragments.BookmarksFragment;
import com.pridefen.uem.encryption.fragments.FileManagerFragment;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BookmarksTest extends ListScreenTestCase {

    /** The full paths the bookmarks table holds. */
    private List<String> bookmarkedPaths() {
        List<String> paths = new ArrayList<>();
        // Reads every row of the provider's table, not only those the list shows; a stored
        // full_path must equal File.getPath() of the written file for the contains checks below to
        // match.
        try (Cursor cursor = app.getContentResolver().query(BookMarksContract.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndex("full_path")));
            }
        }
        return paths;
    }

    @Test
    public void addListGoToAndRemove() throws Exception {
        File docs = new File(storage, "Docs");
        File report = write(new File(docs, "report.txt"), "report".getBytes("UTF-8"));
        File notes = write(new File(docs, "notes.txt"), "notes".getBytes("UTF-8"));
        write(new File(storage, "plan.txt"), "plan".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("Docs"), 10000);

        // Add: the item option on a file, the bar's Bookmark on a folder.
        row("Docs").performClick();
        waitUntil("the Docs folder", () -> listTitles().contains("report.txt"), 10000);
        clickItemOption("report.txt", R.id.context_bookmark);
        waitUntil("the report bookmark", () -> bookmarkedPaths().contains(report.getPath()), 10000);
        select("notes.txt");
        clickBarButton(R.id.action_bookmark);
        waitUntil("the notes bookmark", () -> bookmarkedPaths().contains(notes.getPath()), 10000);

        // List: the panel's Favorites.
        clickPanelRow(R.string.left_panel_title_favorites);
        waitUntil("the favorites", () -> content() instanceof BookmarksFragment
                && listTitles().contains("report.txt") && listTitles().contains("notes.txt"), 10000);

        // Go to: the report's folder opens.
        row("report.txt").performClick();
        // A bookmark row for a file opens the folder that holds it rather than the file, so the
        // content switches to the file list at Docs.
        waitUntil("the report's folder", () -> content() instanceof FileManagerFragment
                && docs.equals(((FileManagerFragment) content()).getCurrentFolder()), 10000);
        assertTrue(listTitles().contains("report.txt"));

        // Remove: the item option, then the bar's Unbookmark.
        clickPanelRow(R.string.left_panel_title_favorites);
        // Both bookmarks must be listed again before removal starts, so that the option below
        // finds its row.
        waitUntil("the favorites", () -> content() instanceof BookmarksFragment && listTitles().size() == 2, 10000);
        clickItemOption("report.txt", R.id.context_unbookmark);
        waitUntil("the report unbookmarked", () -> !bookmarkedPaths().contains(report.getPath()), 10000);
        select("notes.txt");
        clickBarButton(R.id.action_unbookmark);
        waitUntil("the favorites emptied", () -> bookmarkedPaths().isEmpty() && listTitles().isEmpty(), 10000);
        // Removing a bookmark leaves the files themselves on storage.
        assertTrue(report.exists() && notes.exists());
    }
}
