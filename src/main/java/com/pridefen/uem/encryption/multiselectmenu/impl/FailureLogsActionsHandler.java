/*
 * Handles the failure-logs screen, where only the single action does any work. It starts a
 * background task that deletes all stored operation-result summaries through
 * OperationResultSummary.deleteAllSummaries, and every other action returns false. All instances
 * submit their tasks to one shared single-thread executor, so deletions run one at a time in
 * submission order. The last started task is remembered so that a second start is refused while it
 * is still running.
 */
package com.pridefen.uem.encryption.multiselectmenu.impl;

import android.content.Context;
import android.os.AsyncTask;

import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * implementaion for {@link MultiSelectMenuActionHandler} for failure logs state
 */
public class FailureLogsActionsHandler implements MultiSelectMenuActionHandler {

    /**
     * Static and shared by every instance, so deletions from different handlers never overlap. It
     * is not shut down in this class.
     */
    private static final ExecutorService CLEAR_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Held strongly here and handed to each new task, which keeps only a weak reference to it.
     */
    private Context context;
    /**
     * Null until the first single action. It is used only to refuse a new start while this task is
     * still RUNNING.
     */
    private ClearFailureLogsTask clearFailureLogsTask;

    public FailureLogsActionsHandler(Context context) {
        this.context = context;
    }

    /**
     * All of the following actions have no meaning for failure logs and report not handled. With a
     * listener that closes on true, the menu therefore stays as it is.
     */
    @Override
    public boolean performActionSend() {
        return false;
    }

    @Override
    public boolean performActionSelectAll() {
        return false;
    }

    @Override
    public boolean performActionEncrypt() {
        return false;
    }

    @Override
    public boolean performActionDownload() {
        return false;
    }

    @Override
    public boolean performActionDeselectAll() {
        return false;
    }

    @Override
    public boolean performActionDecrypt() {
        return false;
    }

    @Override
    public boolean performActionCopy() {
        return false;
    }

    @Override
    public boolean performActionOverFlow() {
        return false;
    }

    @Override
    public boolean performActionDelete() {
        return false;
    }

    @Override
    public boolean performActionMove() {
        return false;
    }

    @Override
    public boolean performCloudActionEncrypt() {
        return false;
    }

    @Override
    public boolean performCloudActionDecrypt() {
        return false;
    }

    @Override
    public boolean performCloudActionSend() {
        return false;
    }

    @Override
    public boolean performActionUnbookmark() {
        return false;
    }

    @Override
    public boolean performActionBookmark() {
        return false;
    }

    @Override
    public boolean performCloudActionDelete() {
        return false;
    }

    @Override
    public boolean performActionUpload() {
        return false;
    }

    @Override
    public boolean performActionClear() {
        return false;
    }

    @Override
    public boolean performActionEncryptWith() {
        return false;
    }

    @Override
    public boolean performActionSingleAction() {
        // executeOnExecutor marks a task RUNNING as soon as it is submitted. So a tap while the
        // task is queued behind another or still deleting returns false, and only a FINISHED task
        // allows a new one.
        if (clearFailureLogsTask != null && clearFailureLogsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            return false;
        }
        clearFailureLogsTask = new ClearFailureLogsTask(context);
        // The two null parameters are never read, because doInBackground ignores its arguments.
        clearFailureLogsTask.executeOnExecutor(CLEAR_EXECUTOR, new Void[]{null, null});
        // Returns true once the task is started. FailureLogsMultiselectMenuClickListener does not
        // read this value, while BaseMultiselectMenuClickListener would open the menu on it.
        return true;
    }


    /**
     * Static, so it holds no reference to the enclosing handler. It keeps the context only weakly,
     * so a pending task does not keep the context alive.
     */
    private static class ClearFailureLogsTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> context;

        public ClearFailureLogsTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the context has already been collected, nothing is deleted and the task still
            // finishes normally.
            if (context.get() != null)
                OperationResultSummary.deleteAllSummaries(context.get());
            return null;
        }
    }
}
