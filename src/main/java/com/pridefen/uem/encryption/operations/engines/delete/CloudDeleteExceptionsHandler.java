/*
 * Turns a failed cloud deletion into a conflict entry in the operation history, or treats it as
 * completed. Cloud errors are matched by their error kind. Generic operation errors map their
 * reason string to a ConflictReason. Exceptions of any other type produce no entry, and no
 * progress is added here because the engine ticks progress through the client.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import org.apache.commons.io.FilenameUtils;

public class CloudDeleteExceptionsHandler {

    private CloudDeleteExceptionsHandler() {
    }

    /**
     * Returns a new instance on every call; the handler holds no state.
     */
    public static CloudDeleteExceptionsHandler getInstance() {
        return new CloudDeleteExceptionsHandler();
    }

    public void handleException(Exception e, CloudStorages cloudType, String cloudFilePath, boolean isLastFilePackage) {
        Context context = EncryptionApplication.getAppContext();

        if (e instanceof ESCloudOperationException) {

            ESCloudOperationException cloudException = (ESCloudOperationException) e;
            ConflictItem.CloudError error = cloudException.getCloudError();
            // Only PATH_NOT_FOUND ends in handleFileDeleteSuccess.
            switch (error) {
                // This is the only case that records isLastFilePackage on the conflict.
                case ACCOUNT_UNLINKED:
                    ProgressUtils.addConflictToHistoryWithoutProgress(context, new ConflictItem(cloudFilePath, FilenameUtils.getName(cloudFilePath), cloudType, isLastFilePackage, ProgressUtils.OperationType.DELETION, error, cloudException.getMessage()));
                    break;
                // Both connectivity errors fall through to the same conflict entry, which has no
                // last-file flag.
                case NO_INTERNET_CONNECTION:
                case NO_CONNECT_TO_CLOUD:
                    ProgressUtils.addConflictToHistoryWithoutProgress(context, new ConflictItem(cloudFilePath, FilenameUtils.getName(cloudFilePath), cloudType, ProgressUtils.OperationType.DELETION, error, cloudException.getMessage()));
                    break;
                // A file that is already gone from the cloud is the goal of a delete, so the
                // manager's success bookkeeping runs for it.
                case PATH_NOT_FOUND:
                    CloudUtils.getCloudManager(cloudType).handleFileDeleteSuccess(cloudFilePath);
                    break;
                // Any other cloud error is dropped without a history entry.
                default:
                    break;
            }
        } else if (e instanceof ESOperationException) {
            ESOperationException operationException = (ESOperationException) e;
            String reason = operationException.getConflictReason();
            // A null or empty reason becomes UNKNOWN. Any other string must match a ConflictReason
            // constant, or valueOf throws IllegalArgumentException out of this handler.
            reason = reason == null || reason.isEmpty() ? ConflictItem.ConflictReason.UNKNOWN.name() : reason;
            ConflictItem.ConflictReason conflictReason = ConflictItem.ConflictReason.valueOf(reason);

            ConflictItem conflictItem = new ConflictItem(cloudFilePath, FilenameUtils.getName(cloudFilePath), cloudType, ProgressUtils.OperationType.DELETION, conflictReason, e.getMessage());
            ProgressUtils.addConflictToHistoryWithoutProgress(context, conflictItem);

        }

    }
}
