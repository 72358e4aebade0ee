/*
 * Runs the slow per-item setup for one operation type on a background executor and reports back on
 * the UI thread. First it resets that type's progress and conflict counters on the UI thread. In
 * the background it obtains a ProcessInfoCollector for the type and passes it to each item's
 * initForOperation. interrupt differs from a plain cancel: it drops the listener and stops the
 * collector before cancelling, so DataPreparer can abort without getting a callback.
 */
package com.pridefen.uem.encryption.operations.datapreparer;

import android.os.AsyncTask;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollectorFactory;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

/**
 * Async task for data preparing.
 * Is used when logic requires time-consuming work before triggering of operation.
 * onPrepareFinished(null) will be called if task is canceled.
 * onPrepareFinished(data) will be called if task is finished.
 */
public class DataPrepareTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG_EXECUTION = "encryption.execution";

    private DataPreparer.PrepareResultListener resultListener;

    private List<? extends AbstractProcessItem> itemsToProcess;

    private ProgressUtils.OperationType operationTODO;

    private ProcessInfoCollector infoCollector;

    public DataPrepareTask(List<? extends AbstractProcessItem> itemsToProcess, ProgressUtils.OperationType operationTODO) {
        this.itemsToProcess = itemsToProcess;
        this.operationTODO = operationTODO;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        flushOperationCounters();
        Log.i(TAG_EXECUTION, getClass().getSimpleName() + " onPreExecute ");
    }

    @Override
    protected Void doInBackground(Void... params) {
        infoCollector = ProcessInfoCollectorFactory.getInstance().getInfoCollector(operationTODO);
        for (AbstractProcessItem item : itemsToProcess) {
            // Cancellation is checked only between items, so an item already being initialized
            // finishes first and the items after it stay uninitialized; onCancelled then resets
            // the markers on the whole list.
            if (isCancelled()) {
                break;
            }
            /** Cloud rename items are initialized without logging */
            if (operationTODO.equals(ProgressUtils.OperationType.CLOUD_RENAME)) {
               item.initForOperation(infoCollector);
               continue;
            }
            item.initForOperation(infoCollector);
            Log.i(TAG_EXECUTION, item.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.i(TAG_EXECUTION, getClass().getSimpleName() + " onPostExecute ");
        if (resultListener != null) {
            resultListener.onPrepareFinished(itemsToProcess);
        }
    }

    /**
     * Method is executed in UI thread.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i(TAG_EXECUTION, getClass().getSimpleName() + " onCanceled ");
        // Resets every item, including those initialized before the cancel, so no item keeps a
        // marker from the aborted preparation.
        for (AbstractProcessItem abstractProcessItem : itemsToProcess) {
            abstractProcessItem.resetOperationMarker();
        }
        // resultListener is null when interrupt started the cancel, so only a cancel that came
        // from somewhere else reports null to the listener.
        if (resultListener != null) {
            resultListener.onPrepareFinished(null);
        }
    }

    private void flushOperationCounters() {
        EncryptionApplication application = (EncryptionApplication) EncryptionApplication.getAppContext();

        // The counters are kept while an operation of the same type is running, so starting a new
        // preparation does not wipe that operation's progress and conflict history.
        if (!application.getOperationManager().isOperationRunning(operationTODO)) {
            ProgressUtils.clearConflictsHistory(application, operationTODO);
            ProgressUtils.clearGlobalProgressByType(application, operationTODO);
            ProgressUtils.clearGlobalProgressByTypeInBytes(application, operationTODO);
            Log.i(TAG_EXECUTION, getClass().getSimpleName() + operationTODO.name() + " counters were reset");
        }
    }

    public void setResultListener(DataPreparer.PrepareResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Cancel task without notifying the result listener.
     */
    public void interrupt() {
        // Cleared before cancel(true) so that the onCancelled callback that follows skips
        // onPrepareFinished.
        resultListener = null;
        // infoCollector is assigned only once doInBackground starts, so it may still be null here.
        if (infoCollector != null) {
            infoCollector.cancel();
        }
        cancel(true);
    }
}
