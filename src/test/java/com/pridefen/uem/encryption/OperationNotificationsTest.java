/*
 * Copies a two-byte file into a Backup folder through the item options popup and the folder
 * picker. It waits until the copy is written and the operation manager has no COPY running, then
 * waits for the notification count to reach zero. A second later it checks that the count is still
 * zero and that no result summaries were saved.
 */
package com.pridefen.uem.encryption;

import android.app.NotificationManager;
import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An operation that fails nowhere leaves no failure log and no result notification, and its
 * progress notification, which the user cannot swipe away, goes when it ends.
 */
public class OperationNotificationsTest extends ListScreenTestCase {

    @Test
    public void successfulCopyLeavesNothingBehind() throws Exception {
        write(new File(storage, "ok.txt"), "ok".getBytes("UTF-8"));
        File backup = new File(storage, "Backup");
        backup.mkdirs();
        launch();
        waitUntil("the device list", () -> listTitles().contains("ok.txt"), 10000);

        clickItemOption("ok.txt", R.id.context_copy);
        pickFolder(backup);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A length of 2 is the two UTF-8 bytes of "ok"; the running check also needs the operation
        // manager to have finished.
        waitUntil("the copy done", () -> new File(backup, "ok.txt").length() == 2
                && !EncryptionApplication.getApplication().getOperationManager().isOperationRunning(ProgressUtils.OperationType.COPY), 20000);
        waitUntil("the progress notification gone", () -> notifications.size() == 0, 10000);
        // The pause and idle let any late notification be posted before the final count.
        sleep(1000);
        idle();
        assertEquals(0, notifications.size());
        assertTrue(OperationResultSummary.getSummaries(app).isEmpty());
    }
}
