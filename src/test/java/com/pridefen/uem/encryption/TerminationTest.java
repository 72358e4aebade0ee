package com.pridefen.uem.encryption;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pridefen.uem.encryption.dialog.AppUnplannedTerminationDialog;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An operation registered as running (as the long tasks do when they start) that no process runs
 * any more: the previous run ended by a power-off or died. The next start reports it.
 */
public class TerminationTest extends AppTestCase {

    @Test
    public void operationRunningAtPowerOffIsReportedAtNextStart() {
        LongOperationsRegistrator.getInstance().registerOperation(app, ProgressUtils.OperationType.ENCRYPTION, System.currentTimeMillis());
        // The system's power-off broadcast reaches the receiver the manifest declares.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceUtils.wasPowerOffDuringOperations(app));

        launch();
        waitUntil("the termination dialog", () -> shownMessage() != null, 10000);
        assertTrue(shownMessage(), shownMessage().contains("switched off") && shownMessage().contains("Encryption"));
        // Reported once: the flag and the registration are gone.
        assertFalse(PreferenceUtils.wasPowerOffDuringOperations(app));
        assertTrue(LongOperationsRegistrator.getInstance().getRegisteredOperations(app).isEmpty());
    }

    @Test
    public void operationCutOffWithoutPowerOffIsReportedAsUnexpected() {
        LongOperationsRegistrator.getInstance().registerOperation(app, ProgressUtils.OperationType.COPY, System.currentTimeMillis());

        launch();
        waitUntil("the termination dialog", () -> shownMessage() != null, 10000);
        assertTrue(shownMessage(), shownMessage().contains("stopped") && shownMessage().contains("Send the log files"));
        assertTrue(LongOperationsRegistrator.getInstance().getRegisteredOperations(app).isEmpty());
    }

    private String shownMessage() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AppUnplannedTerminationDialog.TAG);
        if (dialog == null || dialog.getDialog() == null) {
            return null;
        }
        TextView message = (TextView) ((AlertDialog) dialog.getDialog()).findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
