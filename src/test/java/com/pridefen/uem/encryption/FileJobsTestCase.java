package com.pridefen.uem.encryption;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the device list for the file jobs: selects rows through the multiselect
 * bar, presses its actions, and opens a row's options popup with a long press.
 */
public abstract class FileJobsTestCase extends AppTestCase {

    /** The laid out row of the device list whose title is the given name. */
    protected View row(String name) {
        return row((RecyclerView) content().getView().findViewById(R.id.recyclerView), name);
    }

    /** The laid out row of a list whose title is the given name. */
    protected static View row(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_title);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Enters selection mode with the multiselect bar's button and checks the named rows. */
    protected void select(String... names) {
        clickBar(R.id.multiselect_menu_single_action);
        for (String name : names) {
            row(name).performClick();
            idle();
        }
    }

    /** Clicks a button of the multiselect bar; the bar takes one click per 400 ms. */
    protected void clickBar(int id) {
        View button = activity.getMultiselectMenu().findViewById(id);
        assertNotNull("multiselect button " + id, button);
        sleep(450);
        button.performClick();
        idle();
    }

    /** Long-presses the row and clicks one option of the popup that it opens. */
    protected void itemOption(String name, int optionId) {
        row(name).performLongClick();
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull("item options popup", popup);
        View option = popup.getContentView().findViewById(optionId);
        assertNotNull("item option " + optionId, option);
        option.performClick();
        idle();
    }
}
