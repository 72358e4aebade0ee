/*
 * Starts a cloud rename by showing the rename dialog. Neither prepare step enqueues anything or
 * adds progress, so the item comes from the operation manager's cache holder rather than from the
 * item lists.
 */
package com.pridefen.uem.encryption.operations.executor.impl;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.dialog.RenameDialog;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.executor.AbstractExecutor;

public class CloudRenameExecutor extends AbstractExecutor {

    @Override
    protected void prepareCloudForExecution() {
        //NOP
    }

    @Override
    public void prepareLocalForExecution() {
        //NOP
    }

    @Override
    protected void executeImpl() {
        EncryptionApplication application = (EncryptionApplication) EncryptionApplication.getAppContext();
        // The cached item is sent in a broadcast and then set to null, so each stored item opens
        // the dialog once; a later run without a newly stored item passes null to
        // getShowDialogIntent.
        application.sendBroadcast(RenameDialog.getShowDialogIntent(application.getOperationManager().getCacheHolder().getItemForCloudRename()));
        application.getOperationManager().getCacheHolder().setItemForCloudRename(null);
        Log.i("encryption.execution", getClass().getSimpleName() + ": execution is performed");
    }

    @Override
    protected void flush() {
        operationTODO = null;
        itemsToProcess = null;
        cloudItems = null;
        localItems = null;
    }
}
