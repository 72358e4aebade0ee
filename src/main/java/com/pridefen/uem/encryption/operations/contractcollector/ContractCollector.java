/*
 * Collects the user's encryption or decryption parameters before items are processed, and tracks
 * one operation at a time in a lazily created singleton. A collect method stores the items, source
 * storage, a time-based operation id and the operation type, then broadcasts a request to show the
 * contract dialog. A submit broadcast stores the received contract and calls onContractReceived.
 * That starts ContractApplyTask on a thread pool and initializes DataPreparer. When the task
 * finishes, onContractApplied runs DataPreparer.prepare. Either cancel broadcast clears the stored
 * items, storage and id and cancels a running task; a new collect call overwrites the previous
 * operation's state.
 */
package com.pridefen.uem.encryption.operations.contractcollector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.operations.datapreparer.DataPreparer;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines functionality for collecting the encryption params before starting
 * processing items
 */
public class ContractCollector {

    /**
     * Action for cancelling contract collection broadcast
     */
    public static final String ACTION_CANCEL_COLLECTION
            = "com.pridefen.enryption.uem.broadcasts.ACTION_COLLECT_CONTRACT_CANCEL";
    /**
     * Action for submitting contract broadcast
     */
    public static final String ACTION_SUBMIT_CONTRACT
            = "com.pridefen.encryption.uem.broadcasts.ACTION_SUBMIT_CONTRACT";
    /**
     * Key for contract data passed in contract submission broadcast
     */
    public static final String EXTRA_CONTRACT = "encryption_contract";
    /**
     * Created on the first getInstance call; its constructor registers both receivers, and this
     * class never unregisters them.
     */
    private static volatile ContractCollector instance;
    /**
     * Items to be encrypted/decrypted from operation started
     */
    private List<AbstractProcessItem> itemsToBeProcessed;
    /**
     * Storage type (CLOUD, DEVICE) from which operation is started
     */
    private StorageType storageOperationStartedFrom;
    /**
     * Collected cryption contract data entered by user in contract dialog
     */
    private EncryptionContract contractCollected;
    /**
     * Asyncrone task for applying cryption contract data to items to be processed
     */
    private AsyncTask<Void, Void, Void> contractApplyTask;
    /**
     * Set by the collect methods; it chooses the ContractProcessor the apply task uses and is
     * passed to DataPreparer. onCancel does not reset it.
     */
    private ProgressUtils.OperationType currentOperation;
    /**
     * Holds System.currentTimeMillis() from the latest collect call, and 0 after onCancel.
     */
    private long currentOperationId;
    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent in-process through that
     * manager reach it.
     */
    private BroadcastReceiver contractreceiver = new BroadcastReceiver() {

        /**
         * Behaviour if contract data broadcasted or cancellation broadcasted
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The contract must be stored before onContractReceived, because the apply task reads
            // it back through getContractCollected.
            if (intent.getAction().equals(ACTION_SUBMIT_CONTRACT)) {
                contractCollected = intent.getParcelableExtra(EXTRA_CONTRACT);
                onContractReceived();
            } else
            if (intent.getAction().equals(ACTION_CANCEL_COLLECTION)) {
                // Cancelling collection runs the same cleanup as a prepare cancel.
                onCancel();
            }
        }
    };
    /**
     * Defines behaviour when prepare cancelled
     */
    private BroadcastReceiver prepareCancelReceiver = new BroadcastReceiver() {

        // Registered on the application context rather than through LocalBroadcastManager, so the
        // prepare-cancel action only arrives through Context.sendBroadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancelling preparation drops the stored operation state and stops a running apply
            // task.
            onCancel();
        }
    };

    /**
     * Register contract and prepare cancel receivers
     */
    private ContractCollector() {
        Context context = EncryptionApplication.getAppContext();
        IntentFilter intentFilter = new IntentFilter(ACTION_SUBMIT_CONTRACT);
        intentFilter.addAction(ACTION_CANCEL_COLLECTION);
        // One local receiver handles both the submit and the cancel action; onReceive tells them
        // apart by action string.
        LocalBroadcastManager.getInstance(context).registerReceiver(contractreceiver, intentFilter);
        IntentFilter prepareBroadcastFilter = new IntentFilter("com.pridefen.uem.encryption.broadcast.ACTION_CANCEL_PREPARE");
        // System-wide registration, unlike the local one above, so the two cancel paths use
        // different broadcast channels.
        EncryptionApplication.getAppContext().registerReceiver(prepareCancelReceiver, prepareBroadcastFilter);
    }

    /**
     * Get singleton instance
     * @return
     */
    public static ContractCollector getInstance() {
        // Lazy creation without a lock: the first caller builds the instance and later calls reuse
        // it.
        if (instance == null) {
            instance = new ContractCollector();
        }

        return instance;
    }

    /**
     * Collect encryption contract for provided items by showing user encryption dialog
     * @param itemsToBeProcessed
     * @param storageOperationStartedFrom
     */
    public void collectEncryptionContract(ArrayList<AbstractProcessItem> itemsToBeProcessed,
                                          StorageType storageOperationStartedFrom) {
        this.itemsToBeProcessed = itemsToBeProcessed;
        this.storageOperationStartedFrom = storageOperationStartedFrom;
        // The start time in milliseconds serves as the id of this operation, for example 1000 for
        // a call made at millisecond 1000.
        currentOperationId = System.currentTimeMillis();
        currentOperation = ProgressUtils.OperationType.ENCRYPTION;
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_CONTRACT_COLLECT_DIALOG");
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("dialog_title", R.string.encrypt_with_dialog_title);
        // The decryption variant omits this key, which is how the dialog can tell the two
        // operations apart.
        dataBundle.putBoolean("is_encryption", true);
        intent.putExtras(dataBundle);
        // Sent through LocalBroadcastManager, so the dialog host must register its receiver with
        // that manager to show the dialog.
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(intent);
    }

    public EncryptionContract getContractCollected() {
        return contractCollected;
    }

    /**
     * Leaves contractCollected and currentOperation in place; only the items, storage and id are
     * cleared.
     */
    public void onCancel() {
        itemsToBeProcessed = null;
        storageOperationStartedFrom = null;
        currentOperationId = 0;

        if (contractApplyTask != null) {
            // cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled
            // instead of onPostExecute, so onContractApplied and preparation do not run.
            contractApplyTask.cancel(true);
        }
        contractApplyTask = null;
    }

    public List<AbstractProcessItem> getItemsToBeProcessed() {
        return itemsToBeProcessed;
    }

    public StorageType getStorageOperationStartedFrom() {
        return storageOperationStartedFrom;
    }

    public long getCurrentOperationId() {
        return currentOperationId;
    }

    /**
     * Starts applying contract data to the items and initializes data preparer for the operation
     */
    public void onContractReceived() {
        // The apply task runs in the background while DataPreparer is initialized on the calling
        // thread right after it starts; preparation itself waits for onContractApplied.
        contractApplyTask = new ContractApplyTask(this);
        contractApplyTask.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL);
        DataPreparer.getInstance().initForOperation(currentOperation,
                itemsToBeProcessed,
                storageOperationStartedFrom);
    }

    public AsyncTask<Void, Void, Void> getContractApplyTask() {
        return contractApplyTask;
    }

    /**
     * Performs preparation of the items for the current operation
     */
    public void onContractApplied() {
        // Called from ContractApplyTask.onPostExecute once the contract has been applied.
        DataPreparer.getInstance().prepare();
    }

    /**
     * Defines behaviour to perform decryption contract collecting
     * @param itemsToBeProcessed
     * @param storageOperationStartedFrom
     */
    public void collectDecryptionContract(ArrayList<AbstractProcessItem> itemsToBeProcessed,
                                          StorageType storageOperationStartedFrom) {
        this.itemsToBeProcessed = itemsToBeProcessed;
        this.storageOperationStartedFrom = storageOperationStartedFrom;
        currentOperationId = System.currentTimeMillis();
        currentOperation = ProgressUtils.OperationType.DECRYPTION;
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_CONTRACT_COLLECT_DIALOG");
        Bundle dataBundle = new Bundle();
        // No "is_encryption" extra is added here, unlike the encryption variant.
        dataBundle.putInt("dialog_title", R.string.iterative_decrypt_dialog_title);
        intent.putExtras(dataBundle);
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(intent);
    }

    public ProgressUtils.OperationType getCurrentOperation() {
        return currentOperation;
    }

    /**
     * Defines asyncrone task to encapsulate applying of contract data to the items
     */
    public static class ContractApplyTask extends AsyncTask<Void, Void, Void> {

        /**
         * The task reaches the collector only through this weak reference, so it does not keep the
         * collector reachable.
         */
        private WeakReference<ContractCollector> collectorWeakReference;

        public ContractApplyTask(ContractCollector collector) {
            collectorWeakReference = new WeakReference<>(collector);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Picks the processor for the current operation and applies the collected contract to
            // the stored items. A NullPointerException, for example after onCancel cleared the
            // items or when the reference is empty, is printed and swallowed.
            try {
                ContractProcessorFactory.getInstance()
                        .getContractProcessor(collectorWeakReference.get()
                                .getCurrentOperation())
                        .applyCryptContract(collectorWeakReference.get().getItemsToBeProcessed(),
                                collectorWeakReference.get().getContractCollected());
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Preparation starts only while the collector is still reachable.
            if (collectorWeakReference.get() != null) {
                collectorWeakReference.get().onContractApplied();
            }
        }
    }
}
