/*
 * Flags items whose source storage is not mounted, or whose destination storage is not mounted
 * when the item carries a destination path, and builds the intent for the media-unmounted dialog.
 * All three public checks go through one private per-item test, which asks the MediaManager afresh
 * on every call.
 */
package com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.impl;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspector;
import com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator.ConflictResolveDialogContentGenerator;
import com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator.ConflictResolveDialogContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemWithDestinationPath;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.List;

public class MediaUnmountedInspector implements ConflictInspector {

    /**
     * Taken from the MediaManager singleton when the inspector is constructed.
     */
    private MediaManager mediaManager;

    public MediaUnmountedInspector() {
        mediaManager = MediaManager.getInstance();
    }

    @Override
    public boolean conflictExists(List<AbstractProcessItem> items) {
        for (AbstractProcessItem item : items) {
            if (isItemInConflict(item)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInConflict(AbstractProcessItem item) {
        return isItemInConflict(item);
    }

    /**
     * An item conflicts when either end is unmounted: with the source mounted and the destination
     * on an unmounted card the result is !(true && false), which is true. Items that are not
     * ItemWithDestinationPath are judged by their source storage alone.
     */
    private boolean isItemInConflict(AbstractProcessItem item) {
        if (!(item instanceof ItemWithDestinationPath)){
            return !mediaManager.checkStorageMounted(item.getStorageType());
        }
        boolean sourceStorageMounted = mediaManager.checkStorageMounted(item.getStorageType());
        String destinationPath = ((ItemWithDestinationPath)item).getDestinationPath();
        // A null or empty destination path counts as mounted, so only the source decides.
        boolean destinationExternalStorageMounted = true;
        if (!TextUtils.isEmpty(destinationPath)){
            File destFile = new File(destinationPath);
            destinationExternalStorageMounted = mediaManager.checkStorageMounted(destFile);
        }
        return !(sourceStorageMounted && destinationExternalStorageMounted);
    }

    @Override
    public Intent getResolveRequestIntent(ProgressUtils.OperationType operationType, List<AbstractProcessItem> items) {
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_CONFLICT_RESOLVE_DIALOG");
        // Same bundle layout as the other dialog intents, filled from the MEDIA_UNMOUNTED content
        // generator.
        ConflictResolveDialogContentGenerator contentGenerator = ConflictResolveDialogContentGeneratorFactory.getInstance().getContentGenerator(ConflictItem.ConflictReason.MEDIA_UNMOUNTED, operationType, items);
        Bundle args = new Bundle();
        args.putString("title", contentGenerator.getTitle());
        args.putString("user_message", contentGenerator.getUserMessage());
        args.putString("resolve_action_name", contentGenerator.getResloveActionName());
        args.putString("skip_action_name", contentGenerator.getSkipActionName());
        args.putString("cancel_action_name", contentGenerator.getCancelActionName());
        args.putParcelable("resolve_action", contentGenerator.getResolveAction());
        args.putParcelable("cancel_action", contentGenerator.getCancelAction());
        args.putParcelable("skip_action", contentGenerator.getSkipAction());
        intent.putExtras(args);
        return intent;
    }

    @Override
    public boolean isAllInConflict(List<AbstractProcessItem> items) {
        // Stops at the first item not in conflict; an empty list returns true here, while
        // conflictExists returns false for it.
        for (AbstractProcessItem item : items) {
            if (!isItemInConflict(item)){
                return false;
            }
        }
        return true;
    }
}
