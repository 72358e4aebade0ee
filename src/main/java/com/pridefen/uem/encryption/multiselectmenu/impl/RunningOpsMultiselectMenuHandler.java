/*
 * Handles the running-operations screen, where only the single action does any work: it cancels
 * every running, non-canceled operation. It gets the operation types from the application's
 * operation manager. For each type, the progress-dialog content generator factory supplies a
 * generator whose cancel PendingIntent is sent. Every method, the single action included, returns
 * false.
 */
package com.pridefen.uem.encryption.multiselectmenu.impl;

import android.app.PendingIntent;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.ProgressDialogContentGeneratorFactory;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * implementation for {@link MultiSelectMenuActionHandler}
 */
public class RunningOpsMultiselectMenuHandler implements MultiSelectMenuActionHandler {
    /**
     * All of the following actions do not apply to running operations and report not handled.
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
        //cancel Running ops
        for (ProgressUtils.OperationType type : EncryptionApplication.getApplication().getOperationManager()
                .getRunningNonCanceledOperations()) {
            try {
                // PendingIntent.send throws CanceledException when the intent no longer accepts
                // sends. That case is printed and the loop goes on to the next type, so one stale
                // intent does not stop the others from being cancelled.
                ProgressDialogContentGeneratorFactory.getInstance().getContentGenerator(type).getCancelAction().send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        // Returns false even after sending cancels. RunningOpsMuliselectMenuClickListener ignores
        // this value anyway.
        return false;
    }
}
