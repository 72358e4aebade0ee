/*
 * Supplies the shared content of an operation-result dialog for one finish time. The constructor
 * loads the stored result summary through the application context. The getters turn that summary
 * into the error message, the formatted finish time, the entry list and an OK action whose pending
 * intent broadcasts a hide request for the same finish time. Subclasses only add the title.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.dialog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;

public abstract class AbstractResultDialogContentGenerator implements ResultDialogContentGenerator {
    protected Context context;

    /**
     * Summary of the finished operation, loaded once in the constructor; getMessage, getFinishTime
     * and getResultEntries all read from it.
     */
    protected OperationResultSummary operationResult;
    protected long finishTime;

    /**
     * The summary is loaded eagerly, so the generator reflects the stored result as it was at
     * construction. The same finish time keys both this lookup and the close broadcast.
     */
    public AbstractResultDialogContentGenerator(long finishTime) {
        context = EncryptionApplication.getAppContext();
        this.finishTime = finishTime;
        this.operationResult = OperationResultSummary.retrieveResultSummary(context, finishTime);
    }

    @Override
    public PendingIntent getCloseAction() {
        // The broadcast is limited to this app's package and carries finish_time, so the receiver
        // can tell which result to hide.
        Intent closeResultIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_HIDE_OPERATION_RESULT");
        closeResultIntent.setPackage(context.getPackageName());
        closeResultIntent.putExtra("finish_time", this.finishTime);
        // The request code is derived from the finish time. Pending intents that differ only in
        // extras count as the same intent, so a distinct code keeps the close actions of different
        // results apart.
        int uniqueCode = ProgressUtils.generateIdFromTime(this.finishTime);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, and
        // FLAG_IMMUTABLE stops its holder from altering the intent.
        return PendingIntent.getBroadcast(context, uniqueCode, closeResultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public String getMessage() {
        // With 3 of 10 not processed, the multi message is formatted with 3 and 10; exactly 1 uses
        // the single-file text; 0 leaves the result null.
        int errored = operationResult.getNotProcessedCount();
        int totalToProcess = operationResult.getTotalToProcessCount();
        String result = null;
        if (errored > 1) {
            result = context.getString(R.string.operation_complete_summary_message_with_errors_multi, errored, totalToProcess);
        } else if (errored == 1) {
            result = context.getString(R.string.operation_complete_summary_message_with_error_single_file);
        }
        return result;
    }

    @Override
    public String getFinishTime() {
        return PridefenFileUtils.formatDateWithSeconds(context, operationResult.getFinishTime());
    }

    @Override
    public String getCloseActionName() {
        return context.getString(R.string.ok);
    }

    @Override
    public ArrayList<Parcelable> getResultEntries() {
        // A new list is built on each call, so adding or removing items does not change the
        // summary's own list.
        return new ArrayList<>(operationResult.getResultEntries());
    }
}
