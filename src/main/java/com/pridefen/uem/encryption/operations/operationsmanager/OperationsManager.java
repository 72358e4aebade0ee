/*
 * Turns user selections into batches of process items and passes each batch to the component that
 * runs the next stage of an operation. Each start method wraps the selected item headers in
 * ProcessItem objects and marks every one with the same OperationType. The list then goes with a
 * StorageType to DataPreparer for encryption, decryption, copy and move, to OperationConfirmer for
 * deletion, or to ContractCollector for the encrypt-with and iterative-decrypt paths. Upload and
 * download take a single UploadDownloadBuffer and use its conflict map to choose between a
 * confirmation request and the prepare dialog. Where a collaborator needs an init call, it comes
 * before the call that starts the stage.
 */
package com.pridefen.uem.encryption.operations.operationsmanager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.dialog.GenericPrepareDialog;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.contractcollector.ContractCollector;
import com.pridefen.uem.encryption.operations.datapreparer.DataPreparer;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ProcessItem;
import com.pridefen.uem.encryption.operations.userconfirmation.OperationConfirmer;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Has no fields, so every instance behaves the same and no state is kept here between calls.
 */
public class OperationsManager
{
    /**
     * Returns a new object on each call rather than a shared one, which makes no difference
     * because the class holds no state.
     */
    public static OperationsManager getInstance()
    {
        return new OperationsManager();
    }

    private OperationsManager()
    {

    }

    /**
     * Single-item encryption does nothing when the item is null. Otherwise it builds a one-element
     * list from the item's header and uses the item's own storage type instead of one supplied by
     * the caller.
     */
    @SuppressWarnings("unchecked")
    public void startEncryption(IconifiedListItem item)
    {
        if (item == null)
        {
            return;
        }
        final List<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(1);
        AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
        processItem.setRunningOperation(OperationType.ENCRYPTION);
        processItems.add(processItem);
        // initForOperation receives the operation, list and storage type before prepare() is
        // called, the same order every DataPreparer path in this class uses.
        DataPreparer.getInstance().initForOperation(OperationType.ENCRYPTION, processItems, item.getStorageType());
        DataPreparer.getInstance().prepare();
    }

    /**
     * Batch encryption under one storage type for the whole list; an empty list is still passed on
     * as an empty batch. The log covers building the list plus init and prepare: for example, a
     * start at 1000 ms and an end at 1045 ms logs "45ms".
     */
    public void startEncryption(List<IconifiedListItem> items, StorageType storageType)
    {
        long startTime = System.currentTimeMillis();
        List<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(items.size());
        for (IconifiedListItem item : items)
        {
            AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
            processItem.setRunningOperation(OperationType.ENCRYPTION);
            processItems.add(processItem);
        }
        DataPreparer.getInstance().initForOperation(OperationType.ENCRYPTION, processItems, storageType);
        DataPreparer.getInstance().prepare();
        Log.i("encryption.execution", this.getClass().getSimpleName() + " time to start encryption is " +
                (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Same as the list variant above, but it takes headers directly, so each header is wrapped as
     * it is, with no getItemHeader() step.
     */
    public void startEncryptionByItemHeader(List<IconifiedListItemHeader> items, StorageType storageType)
    {
        long startTime = System.currentTimeMillis();
        List<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(items.size());
        for (IconifiedListItemHeader item : items)
        {
            AbstractProcessItem processItem = new ProcessItem(item);
            processItem.setRunningOperation(OperationType.ENCRYPTION);
            processItems.add(processItem);
        }
        DataPreparer.getInstance().initForOperation(OperationType.ENCRYPTION, processItems, storageType);
        DataPreparer.getInstance().prepare();
        Log.i("encryption.execution", this.getClass().getSimpleName() + " time to start encryption is " +
                (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Expects a non-null item. Unlike single-item encryption, copy and move, there is no guard, so
     * a null item ends in a NullPointerException at item.getItemHeader().
     */
    @SuppressWarnings("unchecked")
    public void startDecryption(IconifiedListItem item)
    {
        final List<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(1);
        AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
        processItem.setRunningOperation(OperationType.DECRYPTION);
        processItems.add(processItem);
        DataPreparer.getInstance().initForOperation(OperationType.DECRYPTION, processItems, item.getStorageType());
        DataPreparer.getInstance().prepare();
    }

    /**
     * Batch decryption follows the batch encryption path with DECRYPTION marks, but it logs no
     * timing.
     */
    public void startDecryption(List<IconifiedListItem> items, StorageType storageType)
    {
        List<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(items.size());
        for (IconifiedListItem item : items)
        {
            AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
            processItem.setRunningOperation(OperationType.DECRYPTION);
            processItems.add(processItem);
        }
        DataPreparer.getInstance().initForOperation(OperationType.DECRYPTION, processItems, storageType);
        DataPreparer.getInstance().prepare();

    }

    /**
     * Deletion does not go to DataPreparer. The batch is handed to OperationConfirmer, and
     * requestOperationConfirmation is called only after initForOperation has stored it.
     */
    public void startDeletion(List<IconifiedListItem> items, StorageType storageType)
    {
        ArrayList<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(items.size());
        for (IconifiedListItem item : items)
        {
            AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
            processItem.setRunningOperation(OperationType.DELETION);
            processItems.add(processItem);
        }
        OperationConfirmer.getInstance().initForOperation(OperationType.DELETION, processItems, storageType);
        OperationConfirmer.getInstance().requestOperationConfirmation();
    }

    /**
     * Single-item deletion uses the item's own storage type and has no null guard.
     */
    public void startDeletion(IconifiedListItem item)
    {
        final ArrayList<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(1);
        AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
        processItem.setRunningOperation(OperationType.DELETION);
        processItems.add(processItem);
        OperationConfirmer.getInstance().initForOperation(OperationType.DELETION, processItems, item.getStorageType());
        OperationConfirmer.getInstance().requestOperationConfirmation();
    }

    @SuppressWarnings("unchecked")
    public void startCopy(IconifiedListItem item)
    {
        if (item == null)
        {
            return;
        }
        final List<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(1);
        AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
        processItem.setRunningOperation(OperationType.COPY);
        processItems.add(processItem);
        DataPreparer.getInstance().initForOperation(OperationType.COPY, processItems, item.getStorageType());
        DataPreparer.getInstance().prepare();
    }

    /**
     * Takes process items the caller has already built and overwrites their running operation with
     * COPY, so the caller's objects are changed. The wildcard accepts lists of any
     * AbstractProcessItem subtype, and the same list object is passed on to DataPreparer.
     */
    public void startCopy(List<? extends AbstractProcessItem> processItems, StorageType storageType)
    {
        long startTime = System.currentTimeMillis();
        for (AbstractProcessItem processItem : processItems)
        {
            processItem.setRunningOperation(OperationType.COPY);
        }
        DataPreparer.getInstance().initForOperation(OperationType.COPY, processItems, storageType);
        DataPreparer.getInstance().prepare();
        Log.i("encryption.execution", this.getClass().getSimpleName() + " time to start copy is " +
                (System.currentTimeMillis() - startTime) + "ms");
    }

    @SuppressWarnings("unchecked")
    public void startMove(IconifiedListItem item)
    {
        if (item == null)
        {
            return;
        }
        final List<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(1);
        AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
        processItem.setRunningOperation(OperationType.MOVE);
        processItems.add(processItem);
        DataPreparer.getInstance().initForOperation(OperationType.MOVE, processItems, item.getStorageType());
        DataPreparer.getInstance().prepare();
    }

    /**
     * Same as the copy variant, but it marks items MOVE and uses the MOVE operation type
     * throughout.
     */
    public void startMove(List<? extends AbstractProcessItem> processItems, StorageType storageType)
    {
        long startTime = System.currentTimeMillis();
        for (AbstractProcessItem processItem : processItems)
        {
            processItem.setRunningOperation(OperationType.MOVE);
        }
        DataPreparer.getInstance().initForOperation(OperationType.MOVE, processItems, storageType);
        DataPreparer.getInstance().prepare();
        Log.i("encryption.execution", this.getClass().getSimpleName() + " time to start move is " +
                (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * The single buffer is wrapped in a CopyOnWriteArrayList and given to OperationConfirmer
     * before the branch, so the confirmer holds it either way. Confirmation is requested when the
     * conflict map has DifRevisionInCloud or LocalFileModified as a key; only key presence is
     * tested, not the mapped value.
     */
    public void startDownload(UploadDownloadBuffer buffer)
    {
        CopyOnWriteArrayList<UploadDownloadBuffer> buffers = new CopyOnWriteArrayList<UploadDownloadBuffer>();
        buffers.add(buffer);
        OperationConfirmer.getInstance().initForOperation(OperationType.DOWNLOAD, buffers);
        if (buffer.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.DifRevisionInCloud) ||
                buffer.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.LocalFileModified))
        {
            OperationConfirmer.getInstance().requestOperationConfirmationDownloadUpload();
        }
        else
        {
            // With no blocking conflict, the buffers are cached under DOWNLOAD through the
            // application's operation manager, and only then is the prepare dialog signalled.
            EncryptionApplication.getApplication().getOperationManager().getCacheHolder()
                    .addListItemsToTheUploadDownloadPrepareCash(OperationType.DOWNLOAD, buffers);
            GenericPrepareDialog.sendShowGenericPrepareDialogUploadDownload(OperationType.DOWNLOAD);
        }
    }

    /**
     * Upload follows the download path, but confirmation is triggered by DifRevisionInCloud or
     * NoVersionInCloud. A map holding only LocalFileModified therefore goes straight to the cache
     * and the prepare dialog.
     */
    public void startUpload(UploadDownloadBuffer buffer)
    {
        CopyOnWriteArrayList<UploadDownloadBuffer> buffers = new CopyOnWriteArrayList<UploadDownloadBuffer>();
        buffers.add(buffer);
        OperationConfirmer.getInstance().initForOperation(OperationType.UPLOAD, buffers);
        if (buffer.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.DifRevisionInCloud) ||
                buffer.getCloudItemConflictsMap().containsKey(CloudFilesConflictStates.NoVersionInCloud))
        {
            OperationConfirmer.getInstance().requestOperationConfirmationDownloadUpload();
        }
        else
        {
            EncryptionApplication.getApplication().getOperationManager().getCacheHolder()
                    .addListItemsToTheUploadDownloadPrepareCash(OperationType.UPLOAD, buffers);
            GenericPrepareDialog.sendShowGenericPrepareDialogUploadDownload(OperationType.UPLOAD);
        }
    }

    /**
     * Items are marked ENCRYPTION but handed to ContractCollector in one call, with no init and
     * prepare pair and no null guard on the item.
     */
    public void encryptWith(IconifiedListItem item)
    {
        ArrayList<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(1);
        AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
        processItem.setRunningOperation(OperationType.ENCRYPTION);
        processItems.add(processItem);
        ContractCollector.getInstance().collectEncryptionContract(processItems, item.getStorageType());
    }

    public void encryptWith(List<IconifiedListItem> items, StorageType storageType)
    {
        ArrayList<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(items.size());
        for (IconifiedListItem item : items)
        {
            AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
            processItem.setRunningOperation(OperationType.ENCRYPTION);
            processItems.add(processItem);
        }
        ContractCollector.getInstance().collectEncryptionContract(processItems, storageType);
    }

    /**
     * Mirrors encryptWith for decryption: items are marked DECRYPTION and sent to
     * collectDecryptionContract with the item's own storage type.
     */
    public void iterrativeDecrypt(IconifiedListItem item)
    {
        ArrayList<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(1);
        AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
        processItem.setRunningOperation(OperationType.DECRYPTION);
        processItems.add(processItem);
        ContractCollector.getInstance().collectDecryptionContract(processItems, item.getStorageType());
    }

    /**
     * The list variant applies one caller-supplied storage type to every item.
     */
    public void iterrativeDecrypt(List<IconifiedListItem> items, StorageType storageType)
    {
        ArrayList<AbstractProcessItem> processItems = new ArrayList<AbstractProcessItem>(items.size());
        for (IconifiedListItem item : items)
        {
            AbstractProcessItem processItem = new ProcessItem(item.getItemHeader());
            processItem.setRunningOperation(OperationType.DECRYPTION);
            processItems.add(processItem);
        }
        ContractCollector.getInstance().collectDecryptionContract(processItems, storageType);
    }

}
