/*
 * Builds the dialog text and the three broadcast PendingIntents (grant, skip, cancel) offered when
 * a file operation fails because it lacks write permission. The constructor fixes the operation
 * type and the item list, and fetches the inspector for the no-write-permission reason. The
 * message, the skip label and the skip intent all depend on whether the inspector reports every
 * item as conflicting. Each intent gets its request code from the ids container for the current
 * operation, so the same operation always reuses its PendingIntent slot and FLAG_UPDATE_CURRENT
 * refreshes its extras.
 */
package com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator;

import android.app.PendingIntent;
import android.content.Intent;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.conflictmanager.ConflictActionsIdsContainer;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspector;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspectorsFactory;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.List;

public class NoWritePermissionContentGenerator implements ConflictResolveDialogContentGenerator{
    /**
     * Operation being attempted; picks the title, the message template and the request codes of
     * all three actions.
     */
    private ProgressUtils.OperationType operationTODO;
    /**
     * Supplies a request code per operation and action kind, so grant, skip and cancel for one
     * operation do not share a PendingIntent.
     */
    private ConflictActionsIdsContainer idsContainer;
    /**
     * Inspector for NO_WRITE_PERMISSION, used to tell whether all items or only some of them are
     * affected.
     */
    private ConflictInspector inspector;
    /**
     * Items of the operation; the list is held as given, and later calls read its current
     * contents.
     */
    private List<AbstractProcessItem> itemsToProcess;

    public NoWritePermissionContentGenerator(ProgressUtils.OperationType operationTODO, List<AbstractProcessItem> itemsToProcess){
        this.operationTODO = operationTODO;
        idsContainer = new ConflictActionsIdsContainer();
        inspector = ConflictInspectorsFactory.getInstance().getConflictInspector(ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
        this.itemsToProcess = itemsToProcess;
    }


    @Override
    public String getTitle() {
        switch (operationTODO){
            case DELETION:
                return EncryptionApplication.getAppContext().getString(R.string.operation_delete);
            case ENCRYPTION:
                return EncryptionApplication.getAppContext().getString(R.string.operation_encryption);
            case DECRYPTION:
                return EncryptionApplication.getAppContext().getString(R.string.operation_decryption);
            case COPY:
                return EncryptionApplication.getAppContext().getString(R.string.operation_copying);
            case MOVE:
                return EncryptionApplication.getAppContext().getString(R.string.operation_moving);
            // Any operation type not listed above falls back to the generic unknown-operation
            // title.
            default:
                return EncryptionApplication.getAppContext().getString(R.string.operation_unknown);
        }
    }

    /**
     * Builds the message in three layers: a situation phrase goes into the operation's
     * permission-lack template, a recommendation phrase goes into the grant recommendation, and
     * both results fill the combined template. An operation type with no case here leaves the
     * message null.
     */
    @Override
    public String getUserMessage() {
        String message = null;
        String situation = null;
        String recommendationDoSth = null;
        switch (operationTODO){
            // Deletion never asks the inspector, so several items are always described as
            // "selected items", even when only some of them conflict.
            case DELETION:
                situation = EncryptionApplication.getAppContext().getString(R.string.selected_items);
                recommendationDoSth = EncryptionApplication.getAppContext().getString(R.string.recommendation_part_items);
                // With exactly one item, the generic phrases are replaced by folder or file
                // wording chosen by isFolder().
                if(itemsToProcess.size()==1){
                    AbstractProcessItem item = itemsToProcess.get(0);
                    situation = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.selected_folder : R.string.selected_file);
                    recommendationDoSth = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.recommendation_part_folder :R.string.recommendation_part_file);
                }

                String userMessage = EncryptionApplication.getAppContext().getString(R.string.permission_lack_deletion,situation);
                String permissionRecommendation = EncryptionApplication.getAppContext().getString(R.string.grant_permission_recommendation_complex, recommendationDoSth);
                message = EncryptionApplication.getAppContext().getString(R.string.grant_permission_complex_message, userMessage, permissionRecommendation);
                break;
            case ENCRYPTION:
                recommendationDoSth = EncryptionApplication.getAppContext().getString(R.string.recommendation_part_items);
                // For more than one item, the inspector picks between "all selected items" and
                // "some of them". Any other size, including zero, takes the single-item branch,
                // and get(0) on an empty list throws IndexOutOfBoundsException.
                if(itemsToProcess.size()>1){
                    situation = inspector.isAllInConflict(itemsToProcess)
                            ? EncryptionApplication.getAppContext().getString(R.string.selected_items)
                            : EncryptionApplication.getAppContext().getString(R.string.selected_items_some);
                }else{
                    AbstractProcessItem item = itemsToProcess.get(0);
                    situation = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.selected_folder : R.string.selected_file);
                    recommendationDoSth = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.recommendation_part_folder :R.string.recommendation_part_file);
                }
                // userMessage and permissionRecommendation are declared in the DELETION case, and
                // the later cases only assign to them, since all cases share one switch scope.
                userMessage = EncryptionApplication.getAppContext().getString(R.string.permission_lack_encryption,situation);
                permissionRecommendation = EncryptionApplication.getAppContext().getString(R.string.grant_permission_recommendation_complex, recommendationDoSth);
                message = EncryptionApplication.getAppContext().getString(R.string.grant_permission_complex_message, userMessage, permissionRecommendation);


                break;
            case DECRYPTION:
                recommendationDoSth = EncryptionApplication.getAppContext().getString(R.string.recommendation_part_items);
                if(itemsToProcess.size()>1){
                    situation = inspector.isAllInConflict(itemsToProcess)
                            ? EncryptionApplication.getAppContext().getString(R.string.selected_items)
                            : EncryptionApplication.getAppContext().getString(R.string.selected_items_some);
                }else{
                    AbstractProcessItem item = itemsToProcess.get(0);
                    situation = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.selected_folder : R.string.selected_file);
                    recommendationDoSth = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.recommendation_part_folder :R.string.recommendation_part_file);
                }
                userMessage = EncryptionApplication.getAppContext().getString(R.string.permission_lack_decryption,situation);
                permissionRecommendation = EncryptionApplication.getAppContext().getString(R.string.grant_permission_recommendation_complex, recommendationDoSth);
                message = EncryptionApplication.getAppContext().getString(R.string.grant_permission_complex_message, userMessage, permissionRecommendation);
                break;
            case COPY:
                recommendationDoSth = EncryptionApplication.getAppContext().getString(R.string.recommendation_part_items);
                if(itemsToProcess.size()> 1){
                    situation = inspector.isAllInConflict(itemsToProcess)
                            ? EncryptionApplication.getAppContext().getString(R.string.selected_items)
                            : EncryptionApplication.getAppContext().getString(R.string.selected_items_some);
                }else{
                    AbstractProcessItem item = itemsToProcess.get(0);
                    situation = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.selected_folder : R.string.selected_file);
                    recommendationDoSth = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.recommendation_part_folder :R.string.recommendation_part_file);
                }

                // Copy uses the destination-specific template, because the missing permission is
                // on the copy target.
                userMessage = EncryptionApplication.getAppContext().getString(R.string.permission_lack_destination_copy,situation);
                permissionRecommendation = EncryptionApplication.getAppContext().getString(R.string.grant_permission_recommendation_complex, recommendationDoSth);
                message = EncryptionApplication.getAppContext().getString(R.string.grant_permission_complex_message, userMessage, permissionRecommendation);
                break;
            case MOVE:
                recommendationDoSth = EncryptionApplication.getAppContext().getString(R.string.recommendation_part_items);
                if(itemsToProcess.size()>1){
                    situation = inspector.isAllInConflict(itemsToProcess)
                            ? EncryptionApplication.getAppContext().getString(R.string.selected_items)
                            : EncryptionApplication.getAppContext().getString(R.string.selected_items_some);
                }else{
                    AbstractProcessItem item = itemsToProcess.get(0);
                    situation = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.selected_folder : R.string.selected_file);
                    recommendationDoSth = EncryptionApplication.getAppContext().getString(item.isFolder() ? R.string.recommendation_part_folder :R.string.recommendation_part_file);
                }
                userMessage = EncryptionApplication.getAppContext().getString(R.string.permission_lack_move, situation);
                permissionRecommendation = EncryptionApplication.getAppContext().getString(R.string.grant_permission_recommendation_complex, recommendationDoSth);
                message = EncryptionApplication.getAppContext().getString(R.string.grant_permission_complex_message, userMessage, permissionRecommendation);
                break;
        }
        return message;
    }

    @Override
    public String getResloveActionName() {
        return EncryptionApplication.getAppContext().getString(R.string.grant_button);
    }

    @Override
    public String getSkipActionName() {
        // Gives no skip label when every item conflicts, matching getSkipAction, which then gives
        // no intent either.
        if(inspector.isAllInConflict(itemsToProcess)) return null;
        return EncryptionApplication.getAppContext().getString(R.string.skip_conflict_action_name);
    }

    @Override
    public String getCancelActionName() {
        return EncryptionApplication.getAppContext().getString(R.string.cancel);
    }

    @Override
    public PendingIntent getResolveAction() {
        // App-wide broadcast asking for SD card write permission; it carries no extras, so the
        // receiver acts on the action alone.
        Intent intentResolve = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_ASK_SDCARD_WRITE_PERMISSION");
        int actionId = idsContainer.getResolveActionId(operationTODO);
        return PendingIntent.getBroadcast(EncryptionApplication.getAppContext(), actionId, intentResolve, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent getSkipAction() {
        // Skipping is only offered when some items can still be processed, so with every item in
        // conflict this returns null.
        if(inspector.isAllInConflict(itemsToProcess)) return null;

        Intent intentSkip = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_SKIP");
        // The reason enum travels as a serializable extra, so the receiver knows which kind of
        // conflict to skip.
        intentSkip.putExtra("conflict_reason", ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
        int actionId = idsContainer.getSkipActionId(operationTODO);
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent for this request code and replaces
        // its extras with the new ones.
        return PendingIntent.getBroadcast(EncryptionApplication.getAppContext(), actionId, intentSkip, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent getCancelAction() {
        Intent intentCancel = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_CONFLICT_CANCEL");
        int actionId = idsContainer.getCancelActionId(operationTODO);
        PendingIntent actionCancel = PendingIntent.getBroadcast(EncryptionApplication.getAppContext(), actionId, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
        return actionCancel;
    }
}
