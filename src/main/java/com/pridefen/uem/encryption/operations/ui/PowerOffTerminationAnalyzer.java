/*
 * Runs after a power-off during operations. analyze clears the flag and collects, from the
 * registered long operations, those that are no longer running. It unregisters each of them and
 * joins their names with commas. applyMeasures then broadcasts that list locally so that the
 * unexpected-termination dialog can show it, but only when the list is not empty.
 */
package com.pridefen.uem.encryption.operations.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.dialog.AppUnplannedTerminationDialog;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.operations.progress.persist.OperationEntry;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;
import java.util.Locale;

public class PowerOffTerminationAnalyzer extends AbstractTerminationAnalyser {

    private String listOfOperations;

    public PowerOffTerminationAnalyzer(Context ctx) {
        super(ctx);
    }

    @Override
    public void analyze() {
        if (context == null) return;
        // The flag is reset before the scan, so the next check task picks the
        // unexpected-termination analyzer unless the flag is set again.
        PreferenceUtils.setPowerOffDuringOperationsflag(context, false);
        List<OperationEntry> entryList = LongOperationsRegistrator.getInstance().getRegisteredOperations(context);
        EncryptionApplication app = (EncryptionApplication) context.getApplicationContext();
        StringBuilder builder = new StringBuilder();
        for (OperationEntry operationEntry : entryList) {
            ProgressUtils.OperationType type = operationEntry.getOperation();
            if (type == null) continue;
            // Operations that the operation manager still reports as running are left registered
            // and left out of the list.
            if (app.getOperationManager().isOperationRunning(type)) continue;
            if (builder.length() > 0) {
                builder.append(",");
            }
            // Lowercases the constant name and capitalises its first letter, so a constant named
            // ABC_DEF becomes Abc_def.
            String humanizedName = type.name().toLowerCase(Locale.getDefault());
            humanizedName = humanizedName.substring(0, 1).toUpperCase(Locale.getDefault()) + humanizedName.substring(1);
            builder.append(humanizedName);
            LongOperationsRegistrator.getInstance().unregisterOperation(context, type);
        }
        listOfOperations = builder.toString();
    }

    @Override
    public void applyMeasures() {
        if (context == null) return;
        // Because the list is empty when every registered operation is still running or has no
        // type, no broadcast is sent in that case.
        if (!TextUtils.isEmpty(listOfOperations)) {
            Intent i = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_UNEXPECTED_TERMINATION_DIALOG");
            i.putExtra(AppUnplannedTerminationDialog.KEY_PART_STRING, listOfOperations);
            i.putExtra("show_unexp_term", 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }
}
