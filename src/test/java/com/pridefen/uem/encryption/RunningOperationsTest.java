/*
 * Tests that a long copy reports its progress and that cancelling it from the bar stops it. Three
 * sparse files just over 2 GB are copied into a Backup folder. The test then creates and starts
 * LongOperationsService itself from the intent the app started. copyProgressNotification reads the
 * shadow notification manager, and runningList reads the running tab of OperationsInfoFragment.
 * Both can return null, so callers poll them inside waitUntil. Order matters: the copy must be
 * running before the service is started, and the Operations panel must be open before runningList
 * casts content().
 */
package com.pridefen.uem.encryption;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.ProgressNotificationBuilder;
import com.pridefen.uem.encryption.operations.progress.ui.RunningOperationsFragment;
import com.pridefen.uem.encryption.operations.ui.OperationsInfoFragment;
import com.pridefen.uem.encryption.service.LongOperationsService;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RunningOperationsTest extends ListScreenTestCase {

    /** The copy's progress notification, or null. */
    private Notification copyProgressNotification() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (Notification notification : notifications.getAllNotifications()) {
            // A notification counts only if it is on the progress channel and carries a positive
            // EXTRA_PROGRESS_MAX; other notifications on that channel are skipped.
            if (ProgressNotificationBuilder.PROGRESS_CHANNEL_ID.equals(notification.getChannelId())
                    && notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                return notification;
            }
        }
        return null;
    }

    private RecyclerView runningList() {
        // The cast assumes the Operations screen is shown; the caller checks content() instanceof
        // OperationsInfoFragment first.
        OperationsInfoFragment operations = (OperationsInfoFragment) content();
        for (Fragment page : operations.getChildFragmentManager().getFragments()) {
            // A page whose view is not yet created is skipped, so the caller keeps waiting instead
            // of failing.
            if (page instanceof RunningOperationsFragment && page.getView() != null) {
                return laidOut((RecyclerView) page.getView().findViewById(R.id.running_operations_recyclerView));
            }
        }
        return null;
    }

    @Test
    public void copyShowsProgressAndCancelStopsIt() throws Exception {
        // Files over 2 GB are copied in synced 4 KB steps, so three of them take long enough to be
        // watched. They are sparse and take no room; each one must fit in the free space.
        String[] names = {"big1.bin", "big2.bin", "big3.bin"};
        for (String name : names) {
            try (RandomAccessFile file = new RandomAccessFile(new File(storage, name), "rw")) {
                // 2L * 1024 * 1024 * 1024 + 4096 = 2147487744 bytes, one 4 KB step past 2 GB; the
                // long literal keeps the product from overflowing int.
                file.setLength(2L * 1024 * 1024 * 1024 + 4096);
            }
        }
        File backup = new File(storage, "Backup");
        // The destination is created before launch, so it exists when the picker is used.
        backup.mkdirs();
        launch();
        waitUntil("the device list", () -> listTitles().contains("big3.bin"), 10000);

        select(names);
        clickBarButton(R.id.action_copy);
        pickFolder(backup);
        // A non-zero length on the first target file shows the copy has started writing.
        waitUntil("the copy running", () -> new File(backup, "big1.bin").length() > 0, 20000);

        // The service the copy started goes to the foreground with the progress notification.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        // The intent must name LongOperationsService, or the controller below would build the
        // wrong component.
        assertEquals(LongOperationsService.class.getName(), serviceIntent.getComponent().getClassName());
        ServiceController<LongOperationsService> service = Robolectric.buildService(LongOperationsService.class, serviceIntent).create();
        // The copy's intent reaches the service only through this startCommand call (flags 0,
        // start id 1).
        service.startCommand(0, 1);
        ShadowService serviceShadow = shadowOf(service.get());
        // The foreground notification may be set after startCommand returns, so it is polled.
        waitUntil("the service in the foreground", () -> serviceShadow.getLastForegroundNotification() != null, 10000);

        // Progress: the notification and the panel's Operations, running tab.
        waitUntil("the progress notification", () -> copyProgressNotification() != null, 10000);
        clickPanelRow(R.string.left_panel_title_operations);
        waitUntil("the running copy listed", () -> content() instanceof OperationsInfoFragment
                && runningList() != null && runningList().getChildCount() == 1, 10000);
        TextView title = (TextView) runningList().getChildAt(0).findViewById(R.id.running_item_title);
        // Matching titles tie the listed row to the same copy the notification reports.
        assertEquals(copyProgressNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString(), title.getText().toString());
        // Tab 0 of the activity's tab layout must be the running tab.
        assertEquals(activity.getString(R.string.left_panel_title_running_operations),
                activity.getTabLayout().getTabAt(0).getText().toString());

        // Cancel all, from the bar.
        clickBarButton(R.id.multiselect_menu_single_action);
        // The stop is judged by the operation manager's COPY state, not by the files.
        waitUntil("the copy stopped", () -> !EncryptionApplication.getApplication().getOperationManager()
                .isOperationRunning(ProgressUtils.OperationType.COPY), 20000);
        waitUntil("the running list emptied", () -> runningList().getChildCount() == 0, 10000);
        // What was copied of the file in progress is removed; the rest was never started.
        assertEquals(0, backup.list().length);
        // Cancelling leaves the source in place.
        assertTrue(new File(storage, "big1.bin").exists());
        // The service stops itself once the copy has ended; the longer limit allows for that.
        waitUntil("the service stopped", serviceShadow::isStoppedBySelf, 15000);
    }
}
