/*
 * Tells cloud list screens about finished operations by sending in-process broadcasts through
 * LocalBroadcastManager, all under the action "cloud_ui_update_intent_action". A boolean extra
 * tells receivers which kind of update arrived: replace an item, add a conflict state, change
 * encrypt status, or remove an item. The other extras carry the data for that kind. The ItemHeader
 * overloads unpack the header and delegate.
 */
package com.pridefen.uem.encryption.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.ItemHeader;

import java.io.File;

public class CloudOperationsResultHandlingUtils {

    /**
     * Uses the caller's context, while the other senders use the application context.
     */
    public static void sendCloudUiUpdateWithNewItem(Context context, IconifiedListItem newListItem) {
        Intent updateIntent = new Intent("cloud_ui_update_intent_action");
        updateIntent.putExtra("cloud_ui_update_replace", true);
        updateIntent.putExtra("cloud_ui_update_intent_content_item", newListItem);
        // Only receivers registered with LocalBroadcastManager for this action get it; system-wide
        // receivers never see it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    public static void sendCloudUiUpdateWithNewItem(Context context, IconifiedListItem newListItem, String path_on_cloud) {
        Intent updateIntent = new Intent("cloud_ui_update_intent_action");
        updateIntent.putExtra("cloud_ui_update_replace", true);
        updateIntent.putExtra("cloud_ui_update_intent_content_item", newListItem);
        // Sends the item's earlier cloud path along with the new item.
        updateIntent.putExtra("common_ui_update_intent_content_old_path_on_cloud", path_on_cloud);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    public static void sendCloudUiUpdateWithConflictState(CloudStorages cloudType, String path_on_cloud, boolean is_folder, CloudFilesConflictStates conflictState) {
        // Only the path, storage type and folder flag are known here, so a minimal item with the
        // generic unknown-file icon is built to carry them.
        Drawable icon = ContextCompat.getDrawable(EncryptionApplication.getAppContext(), R.drawable.ic_file_unknownfile);
        IconifiedListItem.Builder builder = new IconifiedListItem.Builder();
        IconifiedListItem item = builder
                .path_on_cloud(path_on_cloud).cloudStorageType(cloudType)
                .folder(is_folder).icon(icon).build();

        Intent updateIntent = new Intent("cloud_ui_update_intent_action");
        updateIntent.putExtra("cloud_ui_update_intent_content_item", item);
        updateIntent.putExtra("cloud_ui_update_add_conflict_state", true);
        updateIntent.putExtra("common_ui_update_intent_content_new_conflict", conflictState);
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(updateIntent);
    }

    /**
     * Delegates with fields taken from the header; a null header throws before anything is sent.
     */
    public static void sendCloudUiUpdateWithConflictState(ItemHeader cloudItemHeader, CloudFilesConflictStates conflictState) {
        sendCloudUiUpdateWithConflictState(cloudItemHeader.getCloudType(), cloudItemHeader.getPath_on_cloud(), cloudItemHeader.isFolder(), conflictState);
    }

    /**
     * Name, size and date are read from the file at call time. For a missing file, File.length and
     * File.lastModified return 0, and a null file throws before anything is sent.
     */
    public static void sendCloudUiUpdateCryptStatus(String path_on_cloud, File file, boolean encryptStatus) {
        Intent updateIntent = new Intent("cloud_ui_update_intent_action");
        updateIntent.putExtra("cloud_ui_update_encrypt_decrypt", true);
        updateIntent.putExtra("cloud_ui_update_intent_content_new_path", path_on_cloud);
        updateIntent.putExtra("cloud_ui_update_intent_content_new_local_file_path", file.getPath());
        updateIntent.putExtra("common_ui_update_intent_content_new_title", file.getName());
        updateIntent.putExtra("cloud_ui_update_intent_content_new_date", file.lastModified());
        updateIntent.putExtra("cloud_ui_update_intent_content_new_size", file.length());
        updateIntent.putExtra("common_ui_update_intent_content_is_encrypted", encryptStatus);
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(updateIntent);
    }

    /**
     * Identifies the item only by its cloud path and storage type.
     */
    public static void sendCloudUiUpdateRemoveItem(String path_on_cloud, CloudStorages cloudType) {
        Intent updateIntent = new Intent("cloud_ui_update_intent_action");
        updateIntent.putExtra("cloud_ui_update_remove", true);
        updateIntent.putExtra("common_ui_update_intent_content_old_path_on_cloud", path_on_cloud);
        updateIntent.putExtra("cloud_ui_update_intent_content_cloud_storage", cloudType);
        LocalBroadcastManager.getInstance(EncryptionApplication.getAppContext()).sendBroadcast(updateIntent);
    }

    public static void sendCloudUiUpdateRemoveItem(ItemHeader cloudItemHeader) {
        sendCloudUiUpdateRemoveItem(cloudItemHeader.getPath_on_cloud(), cloudItemHeader.getCloudType());
    }
}
