/*
 * Tests the navigation drawer's rows in the main activity. Each test waits until the "Operations"
 * row is listed, then compares the row names in order and clicks rows, checking the content
 * fragment each opens. A removable volume added to the shadow StorageManager adds an SD card row,
 * and it appears once the panel is opened again. A linked-cloud flag in the default preferences
 * adds a cloud row with a sign-out option. rows() lays out the list again on every call, so
 * rowNames, row and clickRow see its current children.
 */
package com.pridefen.uem.encryption;

import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.fragments.BookmarksFragment;
import com.pridefen.uem.encryption.fragments.CloudCPMListFragment;
import com.pridefen.uem.encryption.fragments.CloudStoragesLisFragment;
import com.pridefen.uem.encryption.fragments.DecryptedFilesFragment;
import com.pridefen.uem.encryption.fragments.FileManagerFragment;
import com.pridefen.uem.encryption.operations.ui.OperationsInfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class NavigationPanelTest extends AppTestCase {

    @Test
    public void everyRowOpensItsSection() throws Exception {
        // A one-byte file gives the device list a known title to wait for at the end.
        write(new File(storage, "plan.txt"), new byte[1]);
        launch();
        openPanel();
        // "Operations" is the last row in every expected list, so its presence is the sign that
        // the rows are built.
        waitUntil("the panel rows", () -> rowNames().contains("Operations"), 10000);
        // Section titles are left out by rowNames, so only clickable rows are compared.
        assertEquals(Arrays.asList("Favorites", "Decrypted", "Device storage", "Add cloud", "Operations"), rowNames());

        clickRow("Favorites");
        waitUntil("the bookmarks", () -> content() instanceof BookmarksFragment, 10000);
        clickRow("Decrypted");
        waitUntil("the decrypted files", () -> content() instanceof DecryptedFilesFragment, 10000);
        clickRow("Add cloud");
        waitUntil("the cloud list", () -> content() instanceof CloudStoragesLisFragment, 10000);
        clickRow("Operations");
        waitUntil("the operations", () -> content() instanceof OperationsInfoFragment, 10000);
        clickRow("Device storage");
        // Both conditions must hold, so the wait ends only once the list shows the file written at
        // the start.
        waitUntil("the device list", () -> content() instanceof FileManagerFragment && listTitles().contains("plan.txt"), 10000);
    }

    @Test
    public void sdCardRowOnlyWhileARemovableVolumeIsThere() throws Exception {
        launch();
        waitUntil("the panel rows", () -> rowNames().contains("Operations"), 10000);
        // Before a removable volume is added, there is no SD card row.
        assertFalse(rowNames().contains("SD card"));

        // The card's folder is registered with ShadowEnvironment, marked mounted, and described as
        // a removable, non-primary StorageVolume.
        File card = ShadowEnvironment.addExternalDir("sdcard1");
        write(new File(card, "card.txt"), new byte[1]);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        StorageVolume volume = new StorageVolumeBuilder("sdcard1", card, "SD card", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).setIsPrimary(false).build();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(volume);
        // Opening the panel (the toolbar's button) rebuilds its rows.
        openPanel();
        waitUntil("the SD card row", () -> rowNames().contains("SD card"), 10000);
        // The SD card row comes right after "Device storage" and before "Add cloud".
        assertEquals(Arrays.asList("Favorites", "Decrypted", "Device storage", "SD card", "Add cloud", "Operations"), rowNames());

        clickRow("SD card");
        // The list must hold exactly the card's file, so it shows the card and not device storage.
        waitUntil("the SD card list", () -> listTitles().equals(Arrays.asList("card.txt")), 10000);
        assertEquals(StorageType.External, ((FileManagerFragment) content()).getStorageType());
    }

    @Test
    public void linkedCloudHasItsRowWithSignOut() throws Exception {
        // Setting this preference key to true is what makes the cloud count as linked; its row
        // then comes before "Add cloud".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("YANDEX_DISK_is_linked", true).commit();
        launch();
        waitUntil("the panel rows", () -> rowNames().contains("Operations"), 10000);
        assertEquals(Arrays.asList("Favorites", "Decrypted", "Device storage", "Yandex Disk", "Add cloud", "Operations"), rowNames());
        // The row's option view is a TextView that reads "Sign out" for a linked cloud.
        View option = row("Yandex Disk").findViewById(R.id.drawer_item_option);
        assertEquals("Sign out", ((TextView) option).getText().toString());

        clickRow("Yandex Disk");
        waitUntil("the Yandex Disk list", () -> content() instanceof CloudCPMListFragment, 10000);
    }

    /**
     * Every ImageButton child of the toolbar is clicked, and the drawer's open button is one of
     * them.
     */
    private void openPanel() {
        Toolbar toolbar = activity.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Nothing draws the window here, so the slide is stepped as drawing would.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        waitUntil("the panel open", () -> {
            // Each poll steps the drawer's slide by one computeScroll, until the START drawer
            // reports open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 10000);
    }

    private RecyclerView rows() {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.navigation_list);
        // An exact 800 by 4000 layout makes the list create a child for each row, so all rows can
        // be read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 4000);
        return rows;
    }

    /** The names of the panel's rows (titles between them left out). */
    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.drawer_item_name);
            // Title rows have no drawer_item_name view and are skipped.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private View row(String name) {
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView nameView = (TextView) rows.getChildAt(i).findViewById(R.id.drawer_item_name);
            if (nameView != null && name.contentEquals(nameView.getText())) {
                return rows.getChildAt(i);
            }
        }
        // The failure lists the row names that were found, to show what the panel held.
        throw new AssertionError("no panel row " + name + " in " + rowNames());
    }

    private void clickRow(String name) {
        // idle follows each click, so the row's click work has run before the caller waits on the
        // content.
        row(name).performClick();
        idle();
    }
}
