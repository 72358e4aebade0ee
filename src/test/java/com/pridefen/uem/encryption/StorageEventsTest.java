/*
 * Checks that mounting and unmounting an SD card adds and removes its row in the navigation panel.
 * It also checks that unmounting clears bookmarks under the card while keeping the ones on device
 * storage. The unmount starts a clean-up IntentService, which runStartedCleanUpService runs by
 * hand. panelTitles and clickPanelRow both go through panelList, which lays out the panel's
 * RecyclerView so its rows exist as children.
 */
package com.pridefen.uem.encryption;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.fragments.BookmarksFragment;
import com.pridefen.uem.encryption.service.StorageUnmountCleanUpService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StorageEventsTest extends AppTestCase {

    @Test
    public void mountAndUnmountOfTheSdCardUpdateThePanelAndUnmountDropsItsBookmarks() throws Exception {
        SdCard sdCard = new SdCard();
        File trips = new File(sdCard.root, "Trips");
        trips.mkdirs();
        File notes = new File(storage, "Notes");
        notes.mkdirs();
        launch();
        String sdCardRow = app.getString(R.string.external_storage_name);
        waitUntil("the panel", () -> panelTitles().contains(app.getString(R.string.device_storage_name)), 10000);
        // Before the mount, the panel has the device storage row but no card row.
        assertFalse(panelTitles().contains(sdCardRow));

        sdCard.mount(app);
        waitUntil("the SD card in the panel", () -> panelTitles().contains(sdCardRow), 10000);

        // A folder on the card and one on device storage in Favorites.
        BookmarksManager bookmarks = BookmarksManager.getInstance(app);
        // Bookmarks are added through the manager directly rather than through the list screen.
        bookmarks.addBookmark(trips);
        bookmarks.addBookmark(notes);
        assertTrue(bookmarks.isBookMarked(trips.getPath()));

        sdCard.unmount(app);
        waitUntil("the SD card gone from the panel", () -> !panelTitles().contains(sdCardRow), 10000);
        // The clean-up the unmount handling starts, run as the system runs a started service.
        runStartedCleanUpService();
        assertFalse(bookmarks.isBookMarked(trips.getPath()));
        assertTrue(bookmarks.isBookMarked(notes.getPath()));

        clickPanelRow(app.getString(R.string.left_panel_title_favorites));
        waitUntil("Favorites with the device folder", () -> content() instanceof BookmarksFragment
                && listTitles().contains("Notes"), 10000);
        assertFalse(listTitles().contains("Trips"));
    }

    private void runStartedCleanUpService() {
        Intent started;
        // Takes started services in order and skips the others until the clean-up one; if none of
        // them is the clean-up service, the test fails.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(StorageUnmountCleanUpService.class.getName())) {
                // Builds the service with the intent it was started with and has handleIntent run
                // its work once on the test thread.
                Robolectric.buildIntentService(StorageUnmountCleanUpService.class, started).create().handleIntent();
                idle();
                return;
            }
        }
        throw new AssertionError("the clean-up service was not started");
    }

    private RecyclerView panelList() {
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_pannel);
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.navigation_list);
        // The 800 by 4000 box lays out enough rows that the loops can read every panel entry as a
        // child.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list;
    }

    private List<String> panelTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = panelList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a drawer_item_name view are skipped.
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.drawer_item_name);
            if (name != null) {
                titles.add(name.getText().toString());
            }
        }
        return titles;
    }

    private void clickPanelRow(String title) {
        RecyclerView list = panelList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.drawer_item_name);
            // contentEquals compares the characters of any CharSequence, so styled text in the row
            // still matches the plain title.
            if (name != null && title.contentEquals(name.getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no panel row " + title);
    }
}
