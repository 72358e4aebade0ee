/*
 * Checks how a failed copy is reported: the source file is deleted between choosing Copy and
 * picking the destination, so the job fails. The test then expects one stored
 * OperationResultSummary and a result notification on the results channel at default importance.
 * Feeding the notification's intent back to the activity must open the operations screen's
 * completed tab with one log row. Once the row is seen the notification goes, the row's dialog
 * names the file, and the bar's action empties both the stored summaries and the list. The helpers
 * find the notification and the logs page by looking at the live notification and fragment state
 * on each poll.
 */
package com.pridefen.uem.encryption;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pridefen.uem.encryption.fragments.FileManagerFragment;
import com.pridefen.uem.encryption.operations.result.notificationmanager.ResultNotificationBuilder;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.operations.result.report.ui.FailureLogsFragment;
import com.pridefen.uem.encryption.operations.ui.OperationsInfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FailureLogsTest extends ListScreenTestCase {

    /**
     * Robolectric's shadow of the system notification manager, which records every posted
     * notification.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The copy's result notification, or null. */
    private Notification resultNotification() {
        for (Notification notification : notifications().getAllNotifications()) {
            // A result notification is told apart from progress ones by having no progress
            // maximum, not being ongoing, and carrying a tap intent; the first match is returned.
            if (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0
                    && (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0
                    && notification.contentIntent != null) {
                return notification;
            }
        }
        return null;
    }

    private FailureLogsFragment failureLogs() {
        // Returns null while another screen is shown or before the pager has created and inflated
        // the logs page, which lets callers wait for it.
        if (!(content() instanceof OperationsInfoFragment)) {
            return null;
        }
        for (Fragment page : content().getChildFragmentManager().getFragments()) {
            if (page instanceof FailureLogsFragment && page.getView() != null) {
                return (FailureLogsFragment) page;
            }
        }
        return null;
    }

    private RecyclerView logsList() {
        // Needs failureLogs() to be non-null; the list is passed through laidOut before callers
        // count its children.
        return laidOut((RecyclerView) failureLogs().getView().findViewById(R.id.logs_recyclerView));
    }

    @Test
    public void failedCopyIsLoggedNotifiedAndCleared() throws Exception {
        File gone = write(new File(storage, "gone.txt"), "gone".getBytes("UTF-8"));
        File backup = new File(storage, "Backup");
        backup.mkdirs();
        launch();
        waitUntil("the device list", () -> listTitles().contains("gone.txt"), 10000);

        // The file is removed while the user picks where to copy it.
        clickItemOption("gone.txt", R.id.context_copy);
        // The delete must succeed at this point, after the copy option is chosen and before the
        // folder is picked, or the copy would not fail.
        assertTrue(gone.delete());
        pickFolder(backup);
        // Exactly one summary is expected, one for the single failed copy.
        waitUntil("the failure recorded", () -> OperationResultSummary.getSummaries(app).size() == 1, 20000);

        // A result notification, on the results channel, which alerts, not on the quiet progress one.
        waitUntil("the result notification", () -> resultNotification() != null, 10000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(resultNotification().getChannelId());
        assertEquals(ResultNotificationBuilder.RESULT_CHANNEL_ID, channel.getId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());

        // Tapped, it opens the completed tab.
        assertTrue(content() instanceof FileManagerFragment);
        // The saved intent inside the PendingIntent is delivered with newIntent, as a tap on the
        // notification would while the activity exists.
        controller.newIntent(shadowOf(resultNotification().contentIntent).getSavedIntent());
        waitUntil("the completed tab", () -> failureLogs() != null && logsList().getChildCount() == 1, 10000);
        // Page 1 of the operations pager is the completed tab.
        assertEquals(1, ((ViewPager) content().getView().findViewById(R.id.operations_section_pager)).getCurrentItem());
        // Seen in the list, its notification goes.
        waitUntil("the notification cleared", () -> resultNotification() == null, 10000);

        // The row's dialog names the file.
        logsList().getChildAt(0).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) failureLogs().getChildFragmentManager().findFragmentByTag("long_operation_result_dialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        ExpandableListView errors = (ExpandableListView) dialog.getDialog().findViewById(R.id.expandable_list_errors);
        ExpandableListAdapter entries = errors.getExpandableListAdapter();
        assertEquals(1, entries.getGroupCount());
        // The first child of group 0's first row view is read as the shown error text, which must
        // contain the file name.
        String shown = ((TextView) ((ViewGroup) entries.getChildView(0, 0, true, null, errors)).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("gone.txt"));
        dialog.dismiss();
        idle();

        // Clear all, from the bar.
        clickBarButton(R.id.multiselect_menu_single_action);
        waitUntil("the logs cleared", () -> OperationResultSummary.getSummaries(app).isEmpty()
                && logsList().getChildCount() == 0, 10000);
        // The failed copy left nothing in the backup folder.
        assertFalse(new File(backup, "gone.txt").exists());
    }
}
