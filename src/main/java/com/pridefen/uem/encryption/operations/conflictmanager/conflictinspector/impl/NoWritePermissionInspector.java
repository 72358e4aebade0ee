/*
 * Decides whether the app lacks write permission on the paths an operation will touch, and builds
 * the intent for the no-permission dialog. A private per-item test picks the path to probe from
 * the item's running operation and whether it has a destination, then asks a
 * CachedPermissionChecker created with each inspector. The list checks skip all work before
 * Lollipop, but isInConflict has no such guard.
 */
package com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.impl;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.operations.conflictmanager.conflictinspector.ConflictInspector;
import com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator.ConflictResolveDialogContentGenerator;
import com.pridefen.uem.encryption.operations.conflictmanager.contentgenerator.ConflictResolveDialogContentGeneratorFactory;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.ItemWithDestinationPath;
import com.pridefen.uem.encryption.storage.CachedPermissionChecker;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.List;

/**
 * Checks if there is a permission to access a selected file/folder
 */
public class NoWritePermissionInspector implements ConflictInspector {

    private MediaManager mediaManager;
    private CachedPermissionChecker cachedPermissionChecker;

    public NoWritePermissionInspector() {
        mediaManager = MediaManager.getInstance();
        cachedPermissionChecker = new CachedPermissionChecker();
    }

    @Override
    public boolean conflictExists(List<AbstractProcessItem> items) {
        // Below API 21 (Lollipop) no item is treated as lacking permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return false;
        }

        for (AbstractProcessItem item : items) {
            if (isItemInConflict(item)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAllInConflict(List<AbstractProcessItem> items) {
        // True only when every item fails the probe; on API 21 and above an empty list gives true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return false;
        }

        for (AbstractProcessItem item : items) {
            if (!isItemInConflict(item)){
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isInConflict(AbstractProcessItem item) {
        return isItemInConflict(item);
    }

    /**
     * Cloud items, items on unmounted storage and items with no device path are never permission
     * conflicts here; the mount check runs before any path is probed.
     */
    private boolean isItemInConflict(AbstractProcessItem item) {
        if (item.isCloudItem()){
            return false;
        }
        if (!mediaManager.checkStorageMounted(item.getStorageType())) {
            return false;
        }
        if (TextUtils.isEmpty(item.getPath_on_device())) {
            return false;
        }
        File itemFile = new File(item.getPath_on_device());
        if (!(item instanceof ItemWithDestinationPath)) {
            // Without a destination, only items on external storage are probed; internal-storage
            // items pass.
            if (item.getStorageType().equals(StorageType.External)) {
                // Encryption or decryption probes the folder that will hold the output: an
                // existing file /x/a.txt probes /x, an existing folder /x/d probes /x/d itself,
                // and a missing path probes its parent. Any other operation probes the parent.
                String pathToTestWriteAbility = (item.getRunningOperation().equals(ProgressUtils.OperationType.ENCRYPTION) || item.getRunningOperation().equals(ProgressUtils.OperationType.DECRYPTION)) ? (itemFile.exists() ? (itemFile.isFile() ? itemFile.getParent() : itemFile.getPath()) : itemFile.getParent()) : itemFile.getParent();
                return !cachedPermissionChecker.checkPathHasPermission(pathToTestWriteAbility, EncryptionApplication.getAppContext());
            } else {
                return false;
            }
        }
        // Only COPY and MOVE use the destination; MOVE also probes the source's parent folder.
        String destPath = item.getRunningOperation().equals(ProgressUtils.OperationType.COPY) || item.getRunningOperation().equals(ProgressUtils.OperationType.MOVE) ? ((ItemWithDestinationPath) item).getDestinationPath() : null;
        String deletePath = item.getRunningOperation().equals(ProgressUtils.OperationType.MOVE) ? itemFile.getParent() : null;

        // A destination item under any other operation, or whose destination storage is unmounted,
        // is not a conflict.
        if (destPath == null || !mediaManager.checkStorageMounted(new File(destPath))) {
            return false;
        }

        // For a move of /s/f to /d, missing permission on either /d or /s makes a conflict, while
        // a copy checks only /d; a null parent falls back to the destination check.
        if (!TextUtils.isEmpty(deletePath)) {
            return (!cachedPermissionChecker.checkPathHasPermission(destPath, EncryptionApplication.getAppContext())) || (!cachedPermissionChecker.checkPathHasPermission(deletePath, EncryptionApplication.getAppContext()));
        } else {
            return !cachedPermissionChecker.checkPathHasPermission(destPath, EncryptionApplication.getAppContext());
        }
    }

    @Override
    public Intent getResolveRequestIntent(ProgressUtils.OperationType operationType, List<AbstractProcessItem> items) {
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_CONFLICT_RESOLVE_DIALOG");
        // Dialog content comes from the NO_WRITE_PERMISSION generator and uses the same bundle
        // keys as the other inspectors.
        ConflictResolveDialogContentGenerator contentGenerator = ConflictResolveDialogContentGeneratorFactory.getInstance().getContentGenerator(ConflictItem.ConflictReason.NO_WRITE_PERMISSION, operationType, items);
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
}
