/*
 * Tests searching the device list: files are written, the app is launched, the search is opened by
 * tapping the action bar's button, a query is set and the list titles are compared. openSearch
 * requires the search item to be expanded and returns its action view. searchItem looks the item
 * up from the toolbar menu on each call.
 */
package com.pridefen.uem.encryption;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A phone as wide as the start command's, where the search button fits on the action bar. */
@Config(qualifiers = "w360dp-h640dp")
public class SearchTest extends AppTestCase {

    @Test
    public void searchFiltersTheListByName() throws Exception {
        new File(storage, "Reports").mkdirs();
        // One byte is enough; only the names matter.
        write(new File(storage, "Report-2023.txt"), new byte[1]);
        write(new File(storage, "photo.jpg"), new byte[1]);
        write(new File(storage, "old-report.txt"), new byte[1]);
        launch();
        // Four rows: the folder and three files.
        waitUntil("the device list", () -> listTitles().size() == 4, 10000);

        SearchView searchView = openSearch();
        // Any part of the name matches, in any case.
        searchView.setQuery("REPORT", false);
        // The comparison is of an ordered list, so photo.jpg must be absent and the remaining
        // three must come in exactly this order.
        waitUntil("the filtered list", () -> listTitles().equals(
                Arrays.asList("Reports", "old-report.txt", "Report-2023.txt")), 10000);
    }

    @Test
    public void noMatchSaysNothingFoundAndClosingSearchShowsAll() throws Exception {
        write(new File(storage, "a.txt"), new byte[1]);
        write(new File(storage, "b.txt"), new byte[1]);
        launch();
        waitUntil("the device list", () -> listTitles().size() == 2, 10000);

        SearchView searchView = openSearch();
        // "zzz" matches neither name.
        searchView.setQuery("zzz", false);
        View emptyView = content().getView().findViewById(R.id.no_entries_view);
        waitUntil("the empty list", () -> listTitles().isEmpty() && emptyView.getVisibility() == View.VISIBLE, 10000);
        // The empty view shows "Nothing found" for a search with no match.
        assertEquals("Nothing found", ((TextView) emptyView.findViewById(R.id.empty_view_text)).getText().toString());

        // Collapsing the action view ends the search.
        searchItem().collapseActionView();
        waitUntil("the whole list", () -> listTitles().equals(Arrays.asList("a.txt", "b.txt")), 10000);
        // Hidden may mean GONE or INVISIBLE; only VISIBLE fails.
        assertTrue(emptyView.getVisibility() != View.VISIBLE);
    }

    private MenuItem searchItem() {
        return activity.getToolbar().getMenu().findItem(R.id.cpm_device_search);
    }

    /** Taps the action bar's search button and returns the search field it opens. */
    private SearchView openSearch() {
        // The click goes to the button view on the toolbar, which exists only if the item fits
        // there.
        activity.getToolbar().findViewById(R.id.cpm_device_search).performClick();
        idle();
        assertTrue(searchItem().isActionViewExpanded());
        return (SearchView) searchItem().getActionView();
    }
}
