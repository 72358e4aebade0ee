/*
 * Helpers for cloud drive tests that find, lay out and click views in the running activity:
 * navigation panel rows, cloud and file list rows, the long-press options popup and AlertDialogs.
 * They also prepare the device: they move the storage root so the app's own folder lies inside it,
 * report a validated network and register a text viewer activity. They can also search storage for
 * the files the app keeps. clickPanelRow polls through waitUntil, while the other finders read the
 * current layout once and return null or throw when nothing matches.
 */
package com.pridefen.uem.encryption;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pridefen.uem.encryption.navigationpannel.DrawerItem;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps that the cloud drive tests share: the navigation panel's rows, the cloud and content lists, the item
 * options, the dialogs the app shows and the files it keeps on the device.
 */
public abstract class CloudDriveTestCase extends AppTestCase {

    /** Answers OK to every dialog the app shows, as long as it shows them. */
    protected void answerDialogs() {
        // At most five dialogs are answered, so a dialog that keeps reappearing cannot loop
        // forever; the loop stops as soon as none is showing.
        for (int i = 0; i < 5; i++) {
            android.support.v7.app.AlertDialog dialog = shownDialog();
            if (dialog == null) {
                return;
            }
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    protected void clickPanelRow(String name) {
        // A one-slot array lets the lambda store the row it found, since a lambda can only capture
        // effectively final locals.
        DrawerItem[] row = new DrawerItem[1];
        // The panel's list is built off the main thread.
        waitUntil("panel row " + name, () -> (row[0] = panelRow(name)) != null, 10000);
        row[0].performClick();
        idle();
    }

    protected View cloudListRow(String name) {
        // Cloud rows are matched on their name ignoring case, and null comes back when none
        // matches, unlike listRow.
        RecyclerView list = (RecyclerView) content().getView().findViewById(R.id.cs_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.cloud_name);
            if (title != null && name.equalsIgnoreCase(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected static String commentOf(DrawerItem row) {
        TextView comment = (TextView) row.findViewById(R.id.drawer_item_comment);
        // A hidden comment reads as an empty string, so tests can compare against "" without
        // checking visibility.
        return comment.getVisibility() == View.VISIBLE ? comment.getText().toString() : "";
    }

    protected static File find(File dir, String name) {
        // Depth-first search for a regular file by exact name. A missing or unlistable directory
        // yields null, and among several matches the first reached in listFiles order wins.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (child.isFile() && child.getName().equals(name)) {
                return child;
            }
            File found = child.isDirectory() ? find(child, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected View listRow(String title) {
        View root = content().getView();
        // Titles must match exactly here, and a missing row fails the test with the titles that
        // are shown.
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + listTitles());
    }

    /** The app's local copy of a cloud file, somewhere in its own folder. */
    protected File localCopy(String name) {
        // This finds the app's copy only when the app's folder lies under storage, as
        // putAppFolderInSharedStorage arranges.
        return find(storage, name);
    }

    protected Intent nextStartedActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Starts made by the activity itself are checked first; starts made through the
        // application context are recorded on the application's shadow instead.
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    /** Long press on the row, then the option in the item options popup. */
    protected void option(String title, int optionId) {
        listRow(title).performLongClick();
        idle();
        // The popup is the latest one Robolectric recorded for the application, so the long press
        // must have opened it for this lookup to see it.
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull("item options", popup);
        View optionView = popup.getContentView().findViewById(optionId);
        assertNotNull("option " + app.getResources().getResourceEntryName(optionId), optionView);
        optionView.performClick();
        idle();
    }

    protected RecyclerView panelList() {
        // The panel is the fragment in navigation_pannel; its list is laid out here so its rows
        // can be read.
        View panel = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_pannel).getView();
        RecyclerView list = (RecyclerView) panel.findViewById(R.id.navigation_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    protected DrawerItem panelRow(String name) {
        RecyclerView list = panelList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only DrawerItem children count as rows, and any other child of the list is passed
            // over.
            if (child instanceof DrawerItem) {
                TextView title = (TextView) child.findViewById(R.id.drawer_item_name);
                if (title != null && name.equalsIgnoreCase(title.getText().toString())) {
                    return (DrawerItem) child;
                }
            }
        }
        return null;
    }

    protected android.support.v7.app.AlertDialog shownDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Returns null for any other dialog type or for one no longer showing, which answerDialogs
        // uses as its stop signal.
        return dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()
                ? (android.support.v7.app.AlertDialog) dialog : null;
    }

    protected void typeAndConfirm(String text) {
        android.support.v7.app.AlertDialog dialog = shownDialog();
        assertNotNull("a dialog", dialog);
        ((TextView) dialog.findViewById(R.id.et_text)).setText(text);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** As on a device, the app's own folder lies inside the shared storage, which is mounted. */
    protected void putAppFolderInSharedStorage() {
        // The storage root becomes the directory three levels above the app's external files
        // folder. storage is then read again and the new root marked mounted, since the state set
        // in prepareDevice belonged to the old root.
        File externalRoot = app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(externalRoot.toPath());
        storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
    }

    /** The device is online: a validated network. */
    protected void goOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Both capabilities are set on the active network, so checks for internet access and for a
        // validated connection both pass.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The device has a text viewer. */
    protected void installTextViewer() throws IntentFilter.MalformedMimeTypeException {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.TextViewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT lets an implicit ACTION_VIEW intent resolve to this activity, and the
        // two schemes cover both a file Uri and a content Uri for text/plain.
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataScheme("file");
        text.addDataScheme("content");
        text.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, text);
    }
}
