package com.pridefen.uem.encryption;

import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridefen.uem.encryption.application.EncryptionApplication;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the device list for the file jobs: selects rows through the multiselect
 * bar, presses its actions, and opens a row's options popup with a long press.
 */
public abstract class FileJobsTestCase extends AppTestCase {

    /**
     * The app asks the mount state of each path it works on (MediaManager), which Robolectric
     * answers only for registered volumes. EncryptionApplication keeps the first application of
     * the JVM in a static, and FileProvider the storage roots it read; Robolectric makes a new
     * application and storage folder for each test, so both start over, as in a new process.
     */
    @Before
    public void prepareStorageAndApplication() throws Exception {
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        Field context = EncryptionApplication.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, app);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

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
