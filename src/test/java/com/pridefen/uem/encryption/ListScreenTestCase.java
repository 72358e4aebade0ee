package com.pridefen.uem.encryption;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridefen.uem.encryption.directorypicker.PickDirectoryActivity;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user touches on the list screens: the navigation panel's rows, the list's rows, the
 * item options popup and the multiselect bar.
 */
public abstract class ListScreenTestCase extends AppTestCase {

    /** Lays the list out as a phone screen would and returns it. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The row of the content list whose title is the given one. */
    protected View row(String title) {
        RecyclerView list = laidOut((RecyclerView) content().getView().findViewById(R.id.recyclerView));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + listTitles());
    }

    /** Clicks the navigation panel's row with the given name. */
    protected void clickPanelRow(int nameResId) {
        String name = activity.getString(nameResId);
        View[] row = new View[1];
        // The panel's list is built off the main thread.
        waitUntil("panel row " + name, () -> {
            View panel = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_pannel).getView();
            RecyclerView list = laidOut((RecyclerView) panel.findViewById(R.id.navigation_list));
            for (int i = 0; i < list.getChildCount(); i++) {
                View rowName = list.getChildAt(i).findViewById(R.id.drawer_item_name);
                if (rowName != null && findViewWithText(rowName, name) != null) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10000);
        assertTrue(row[0].performClick());
        idle();
    }

    /** Long-presses the row and clicks the option with the given id in the popup it opens. */
    protected void clickItemOption(String title, int optionId) {
        assertTrue(row(title).performLongClick());
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View option = popup.getContentView().findViewById(optionId);
        assertNotNull("option missing for " + title, option);
        option.performClick();
        idle();
    }

    /** Clicks a button of the multiselect bar (the bar drops clicks closer than 400 ms apart). */
    protected void clickBarButton(int id) {
        View button = activity.getMultiselectMenu().findViewById(id);
        assertNotNull(button);
        sleep(450);
        button.performClick();
        idle();
    }

    /**
     * Answers the directory picker that the activity started for a copy or move with the folder
     * picked, as the picker's Select button does (PickDirectoryFragment); the picker itself is the
     * copy and move jobs' part.
     */
    protected void pickFolder(File folder) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker started", started);
        assertEquals(PickDirectoryActivity.class.getName(), started.intent.getComponent().getClassName());
        Intent picked = new Intent();
        picked.putExtra(PickDirectoryActivity.FILE_EXTRA_DATA_PATH, folder.getPath());
        picked.putExtra(PickDirectoryActivity.OPERATION_TYPE, started.intent.getIntExtra(PickDirectoryActivity.OPERATION_TYPE, -1));
        picked.putExtra("path_on_device", folder.getPath());
        picked.putExtra("navigation_type", NavigationType.BrowseInto);
        picked.putExtra("storage_type", StorageType.Internal);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
        idle();
    }

    /** Opens the multiselect bar and checks the rows with the given titles. */
    protected void select(String... titles) {
        clickBarButton(R.id.multiselect_menu_single_action);
        for (String title : titles) {
            row(title).performClick();
        }
        idle();
    }
}
