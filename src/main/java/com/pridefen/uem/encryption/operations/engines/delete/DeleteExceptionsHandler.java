/*
 * Records a failed local deletion as a conflict in the operation history. It also adds one
 * completed item and one byte unit to the global deletion counters, so a failed item still moves
 * progress forward.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;

class DeleteExceptionsHandler {

    private DeleteExceptionsHandler() {
    }

    /**
     * Only the path of the file whose deletion failed is used.
     */
    public void handleException(Exception e, File toDecrypted) {

        Context context = EncryptionApplication.getAppContext();

        // The context is fetched before this check. A null exception fails here with
        // IllegalArgumentException.
        if (e == null) {
            throw new IllegalArgumentException(" exception can not be null");
        }

        if (e instanceof ESOperationException) {

            String reason = ((ESOperationException) e).getConflictReason();
            // A null or empty reason becomes UNKNOWN. A string that matches no constant makes
            // valueOf throw, which escapes from the caller's catch block.
            reason = (reason == null || reason.isEmpty()) ? ConflictItem.ConflictReason.UNKNOWN.name() : reason;

            ConflictItem.ConflictReason conflictReason = ConflictItem.ConflictReason.valueOf(reason);

            ConflictItem conflictItem = new ConflictItem(toDecrypted.getPath(), ProgressUtils.OperationType.DELETION, conflictReason);
            ProgressUtils.addConflictToHistoryWithoutProgress(context, conflictItem);
            ProgressUtils.addGlobalProgressCompleteByType(context, 1, ProgressUtils.OperationType.DELETION);
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, 1, ProgressUtils.OperationType.DELETION);
        } else {

            // Any other exception, such as the IllegalStateException thrown when delete returns
            // false, is recorded as UNKNOWN.
            ConflictItem conflictItem = new ConflictItem(toDecrypted.getPath(), ProgressUtils.OperationType.DELETION, ConflictItem.ConflictReason.UNKNOWN);
            ProgressUtils.addConflictToHistoryWithoutProgress(context, conflictItem);
            ProgressUtils.addGlobalProgressCompleteByType(context, 1, ProgressUtils.OperationType.DELETION);
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, 1, ProgressUtils.OperationType.DELETION);
        }

    }

    public static DeleteExceptionsHandler getInstance() {
        return new DeleteExceptionsHandler();
    }
}
