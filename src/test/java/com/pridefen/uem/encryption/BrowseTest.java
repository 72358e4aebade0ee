/*
 * Browses local storage through the running app and checks what the file list, the path bar and
 * the folder tree show, plus two direct checks of how IconifiedListItem goes through a Parcel and
 * hashes. Each screen test writes a small tree under the mounted storage, launches, and polls
 * listTitles or treeNames until the expected names appear. The private helpers measure and lay out
 * a RecyclerView before reading or clicking its rows. The SD card test registers a second,
 * removable volume before launch so the panel offers it.
 */
package com.pridefen.uem.encryption;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Parcel;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.foldertree.ui.FoldersTreeFragment;
import com.pridefen.uem.encryption.fragments.FileManagerFragment;
import com.pridefen.uem.encryption.item.IconifiedListItem;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTestCase {

    @Test
    public void openFolderPathBarAndBack() throws Exception {
        // Two folder levels under storage plus one file at the root, so opening, the path bar and
        // Back each have a distinct expected list.
        write(new File(storage, "Docs/Work/report.txt"), "r".getBytes("UTF-8"));
        write(new File(storage, "top.txt"), "t".getBytes("UTF-8"));
        launch();
        waitUntil("the device list", () -> listTitles().contains("Docs"), 10000);

        clickRow("Docs");
        waitUntil("Docs opened", () -> listTitles().equals(Arrays.asList("Work")), 10000);
        // The path bar shows one segment per level below the storage root, and at the root itself
        // it shows none.
        assertEquals(Arrays.asList("Docs"), pathSegments());

        clickRow("Work");
        waitUntil("Work opened", () -> listTitles().equals(Arrays.asList("report.txt")), 10000);
        assertEquals(Arrays.asList("Docs", "Work"), pathSegments());

        // A tap on a path segment goes to that folder.
        findViewWithText(activity.findViewById(R.id.path_bar), "Docs").performClick();
        waitUntil("back in Docs", () -> listTitles().equals(Arrays.asList("Work")), 10000);

        // Back goes up one level.
        activity.onBackPressed();
        waitUntil("back at the root", () -> listTitles().contains("top.txt") && listTitles().contains("Docs"), 10000);
        // Back from Docs returns to the storage directory itself, and the path bar then has no
        // visible segments.
        assertEquals(storage, ((FileManagerFragment) content()).getCurrentFolder());
        assertEquals(Arrays.asList(), pathSegments());
    }

    @Test
    public void listShowsFoldersFirstInNaturalNameOrder() throws Exception {
        // No screen sets sort_by / sort_order and nothing reads them (PreferenceUtils.getSortBy,
        // getSortOrder): the list has the one order of IconifiedListItem.compareTo, folders
        // first, then names case-insensitively with numbers by value.
        new File(storage, "beta").mkdirs();
        new File(storage, "Alpha").mkdirs();
        // Worked order: the two folders come first, with Alpha before beta despite case. Among the
        // files a.txt leads, and File2.txt precedes file10.txt because the numbers are compared by
        // value, 2 below 10, although the character '1' sorts before '2'.
        write(new File(storage, "file10.txt"), new byte[1]);
        write(new File(storage, "File2.txt"), new byte[1]);
        write(new File(storage, "a.txt"), new byte[1]);
        launch();
        // Waiting for all five titles avoids asserting on a list that is still filling.
        waitUntil("the device list", () -> listTitles().size() == 5, 10000);
        assertEquals(Arrays.asList("Alpha", "beta", "a.txt", "File2.txt", "file10.txt"), listTitles());
    }

    /**
     * List items go through a Parcel one after another, whether their icon is missing or is not
     * a bitmap; the icon that is not a bitmap is left out.
     */
    @Test
    public void listItemsGoThroughAParcelInTurn() throws Exception {
        IconifiedListItem plain = new IconifiedListItem.Builder().title("a.txt").path_on_device("/x/a.txt").build();
        IconifiedListItem drawn = new IconifiedListItem.Builder().title("b.txt").path_on_device("/x/b.txt")
                .icon(new ColorDrawable(Color.RED)).build();
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(Arrays.asList(plain, drawn));
        // The string written after the list is the check: if any item wrote more or less than its
        // reader consumes, readString would not return it.
        parcel.writeString("end");
        parcel.setDataPosition(0);
        List<IconifiedListItem> read = parcel.createTypedArrayList(IconifiedListItem.CREATOR);
        // The second item, which had a drawable icon, still reads back with its own title.
        assertEquals("b.txt", read.get(1).getTitle());
        assertEquals("end", parcel.readString());
        parcel.recycle();
    }

    /** Items that are equal hash alike: a cloud file whatever its download state, a local one whatever its title. */
    @Test
    public void equalItemsAreFoundInASet() throws Exception {
        IconifiedListItem listed = new IconifiedListItem.Builder().cloudStorageType(CloudStorages.DROPBOX)
                .path_on_cloud("/r.txt").downloaded(false).build();
        IconifiedListItem downloaded = new IconifiedListItem.Builder().cloudStorageType(CloudStorages.DROPBOX)
                .path_on_cloud("/r.txt").downloaded(true).build();
        IconifiedListItem local = new IconifiedListItem.Builder().title("old.txt").path_on_device("/x/r.txt").build();
        IconifiedListItem renamed = new IconifiedListItem.Builder().title("new.txt").path_on_device("/x/r.txt").build();
        // containsAll on a HashSet looks up by hashCode and then equals, so this passes only if
        // the cloud pair and the local pair each hash alike as well as compare equal.
        assertTrue(new HashSet<>(Arrays.asList(listed, local)).containsAll(Arrays.asList(downloaded, renamed)));
    }

    @Test
    public void sdCardListOpensItsFolders() throws Exception {
        // The card is registered before launch, and its label "SD card" is the text that the panel
        // row and the path bar's default label are matched against below.
        File card = insertSdCard();
        write(new File(card, "Photos/trip.jpg"), new byte[3]);
        launch();
        clickPanelRow("SD card");
        waitUntil("the SD card list", () -> listTitles().equals(Arrays.asList("Photos")), 10000);
        assertEquals(StorageType.External, ((FileManagerFragment) content()).getStorageType());
        assertEquals("SD card", ((TextView) activity.findViewById(R.id.default_path)).getText().toString());

        clickRow("Photos");
        waitUntil("Photos opened", () -> listTitles().equals(Arrays.asList("trip.jpg")), 10000);
        assertEquals(Arrays.asList("Photos"), pathSegments());
        activity.onBackPressed();
        // Back from Photos stops at the card's root, not at the device storage.
        waitUntil("back at the card root", () -> listTitles().equals(Arrays.asList("Photos")), 10000);
    }

    /**
     * The wide-screen qualifiers give the activity its two-pane layout, with the folder tree
     * beside the list, as the next two assertions check.
     */
    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void twoPaneTreeNodeOpensItsFolder() throws Exception {
        write(new File(storage, "Music/Jazz/take5.mp3"), new byte[2]);
        write(new File(storage, "Notes/n.txt"), new byte[2]);
        launch();
        assertTrue(activity.isTwoPane());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tree_content) instanceof FoldersTreeFragment);
        // Only the top-level folders appear until a node is unfolded.
        waitUntil("the tree", () -> treeNames().equals(Arrays.asList("Music", "Notes")), 10000);

        // A node opens its folder in the list and unfolds beneath itself.
        clickTreeNode("Music");
        waitUntil("Music opened", () -> listTitles().equals(Arrays.asList("Jazz")), 10000);
        // The unfolded child appears directly under its parent, before the next sibling.
        waitUntil("Music unfolded", () -> treeNames().equals(Arrays.asList("Music", "Jazz", "Notes")), 10000);
        assertEquals(Arrays.asList("Music"), pathSegments());

        clickTreeNode("Jazz");
        waitUntil("Jazz opened", () -> listTitles().equals(Arrays.asList("take5.mp3")), 10000);
        assertEquals(Arrays.asList("Music", "Jazz"), pathSegments());
    }

    /**
     * Reads the node names of the folder tree in the order of its child views, after laying the
     * list out in a narrower column; returns an empty list when there is no tree view.
     */
    private List<String> treeNames() {
        List<String> names = new ArrayList<>();
        View tree = activity.findViewById(R.id.tree_root_list);
        if (tree == null) {
            return names;
        }
        RecyclerView list = (RecyclerView) tree;
        // Measure and layout are forced so the RecyclerView has bound child rows to read at this
        // moment.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.nodeName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private void clickTreeNode(String name) {
        // Called for its layout pass, so the child rows exist before they are searched; its result
        // is discarded.
        treeNames();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.tree_root_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View node = list.getChildAt(i);
            TextView nameView = (TextView) node.findViewById(R.id.nodeName);
            if (nameView != null && name.contentEquals(nameView.getText())) {
                node.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no node " + name + " in " + treeNames());
    }

    /** A mounted removable volume, as StorageManager reports an SD card. */
    private File insertSdCard() {
        // The card's folder is marked mounted on its own, and the StorageVolume marks it removable
        // and not primary, which is how StorageManager describes an SD card.
        File card = ShadowEnvironment.addExternalDir("sdcard1");
        card.mkdirs();
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        StorageVolume volume = new StorageVolumeBuilder("sdcard1", card, "SD card", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).setIsPrimary(false).build();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(volume);
        return card;
    }

    private void clickPanelRow(String name) {
        // The rows are measured inside the wait because the panel may add this row later; each
        // poll lays them out again before searching.
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.navigation_list);
        waitUntil("the panel row " + name, () -> {
            rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 800, 4000);
            return findViewWithText(rows, name) != null;
        }, 10000);
        View row = findViewWithText(rows, name);
        // findViewWithText returns the inner label; climbing to the direct child of the list makes
        // the click land on the whole row rather than on its label.
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    /** The segment labels of the path bar, without the "/" separators. */
    private List<String> pathSegments() {
        List<String> segments = new ArrayList<>();
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.path_segments_container);
        // Segments count only while the bar holding the container is visible; at the storage root
        // the test expects an empty list.
        if (container != null && ((View) container.getParent()).getVisibility() == View.VISIBLE) {
            for (int i = 0; i < container.getChildCount(); i++) {
                CharSequence text = ((TextView) container.getChildAt(i)).getText();
                // The bar puts "/" views between the segment labels, and these are skipped.
                if (!"/".contentEquals(text)) {
                    segments.add(text.toString());
                }
            }
        }
        return segments;
    }

    private void clickRow(String title) {
        // Lays the list out first, as clickTreeNode does with the tree.
        listTitles();
        RecyclerView list = (RecyclerView) content().getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView titleView = (TextView) row.findViewById(R.id.tv_item_title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + listTitles());
    }
}
