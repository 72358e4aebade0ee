/*
 * Shared base for the handlers that act on the outcome of an encryption or decryption. It turns a
 * local path, a cloud header or a generic item header into an IconifiedListItem for the file
 * lists. It records cloud conflict states and announces them to the UI by local broadcast, and
 * moves a finished cloud file on to upload. The context field is not assigned here, so it has to
 * be set before any method runs, because every path passes it to bookmarks, metadata lookups,
 * icons or broadcasts. The builders return null when required data is missing, so callers must
 * check the result.
 */
package com.pridefen.uem.encryption.crypt.crypthandler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.broadcastreceiver.StartOperationReceiver;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.queue.UploadQueue;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.MimeTypes;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class AbstractCryptHandler {

    protected Context context;

    protected IconifiedListItem createIconifiedListItem(String path) {
        // A null or empty path gives null. A file that no longer exists still yields an item with
        // folder false, since File.isDirectory is false for a missing path.
        if (TextUtils.isEmpty(path))
            return null;
        File file = new File(path);
        IconifiedListItem.Builder b = new IconifiedListItem.Builder();
        b.title(file.getName());
        b.path_on_device(path);

        b.user_visible_path(path);
        // Items built from a local path are always marked downloaded and of Decrypted type.
        b.downloaded(true);
        b.folder(file.isDirectory());
        b.type(IconifiedListItem.ItemsType.Decrypted);
        StorageType st = StorageUtils.getStorageType(path);
        b.storageType(st);
        String mime = MimeTypes.getInstance().getMimeType(path, true);
        b.icon(PridefenFileUtils.getDrawableByMimeTypeNormalized(context, mime));
        b.bookmarked(new BookmarksManager(context).isBookMarked(path));

        // The shown location is the parent directory, for example /storage/docs/a.txt becomes
        // /storage/docs. It is then made rootless for display according to the storage type.
        String short_visible_path = FilenameUtils
                .getFullPathNoEndSeparator(path);
        short_visible_path = StorageUtils.getPathToDisplayRootless(short_visible_path, st, null, context);
        int icon_res = StorageUtils.getStorageIcon(st, null);
        b.short_vissible_path(short_visible_path);
        b.storageIconRes(icon_res);
        return b.build();
    }

    protected IconifiedListItem createIconifiedListItem(CloudHeader cloudHeader) {
        String path_on_device = cloudHeader.getPath_on_device();
        boolean downloaded = false;
        boolean encrypted = false;
        EncryptionMode encryptionMode = null;

        // downloaded, encrypted and the mode are probed only when a local copy exists. With no
        // device path or no file, the item stays not downloaded and unencrypted, with a null mode.
        if (!StringUtils.isEmpty(path_on_device)) {
            File file = new File(path_on_device);
            downloaded = file.exists();
            if (file.exists()) {
                encrypted = CryptoUtils.isFileEncrypted(file);
                encryptionMode = AutoCryptionEngine.getInstance()
                        .getFileEncryptionMode(file.getPath());
            }
        }

        IconifiedListItem.Builder b = new IconifiedListItem.Builder();
        // The title comes from the local file name and cloudTitle from the cloud name. The icon's
        // MIME type is taken from the cloud name, which works even when no local copy exists.
        b.title(FilenameUtils.getName(path_on_device));
        b.cloudTitle(cloudHeader.getName());
        b.path_on_device(cloudHeader.getPath_on_device());
        b.path_on_cloud(cloudHeader.getPath_on_cloud());

        b.user_visible_path(cloudHeader.getUserVisiblePath());
        b.path_of_IDs(cloudHeader.getPath_of_IDs());

        b.downloaded(downloaded);
        b.storageType(StorageType.Cloud);
        b.cloudStorageType(cloudHeader.getCloudType());
        b.type(IconifiedListItem.ItemsType.Cloud);
        b.encrypted(encrypted);
        b.encryptionMode(encryptionMode);
        String mime = MimeTypes.getInstance().getMimeType(cloudHeader.getName(), true);
        b.icon(PridefenFileUtils.getDrawableByMimeTypeNormalized(context, mime));
        b.bookmarked(new BookmarksManager(context).isBookMarked(cloudHeader.getPath_on_cloud(),
                cloudHeader.getCloudType()));


        // Both checks run after the builder is filled. A missing cloud path or missing cached
        // metadata discards that work and returns null rather than an item without metadata.
        String path = cloudHeader.getPath_on_cloud();
        if (path == null) {
            Log.e("pridefen.encryption", "It can't be but cloud path is null");
            return null;
        }
        CloudFileProperties cMeta = CloudFileMetadataORM
                .getCloudFilePropertiesByCloudPathOrID(context, cloudHeader.getCloudType(), path,
                        false, false);
        if (cMeta == null) {
            return null;
        }
        b.globalMeta(cMeta);
        String short_visible_path = FilenameUtils
                .getFullPathNoEndSeparator(cloudHeader.getUserVisiblePath());
        StorageType st = StorageType.Cloud;
        int icon_res = StorageUtils.getStorageIcon(st,
                cloudHeader.getCloudType());
        short_visible_path = StorageUtils.getPathToDisplayRootless(
                short_visible_path, st, cloudHeader.getCloudType(), context);

        b.short_vissible_path(short_visible_path);
        b.storageIconRes(icon_res);

        return b.build();
    }

    protected IconifiedListItem createIconifiedListItem(ItemHeader header) {
        header.getPath_on_device();

        IconifiedListItem.Builder b = new IconifiedListItem.Builder();
        b.title(header.getName());

        b.path_on_device(header.getPath_on_device());
        b.path_on_cloud(header.getPath_on_cloud());

        b.user_visible_path(header.getUser_visible_path());
        b.path_of_IDs(header.getPath_of_IDs());

        b.downloaded(header.isDownloaded());
        b.storageType(header.getStorageType());
        b.cloudStorageType(header.getCloudType());
        b.type(IconifiedListItem.ItemsType.Decrypted);
        String mime = MimeTypes.getInstance().getMimeType(header.getName(), true);
        b.icon(PridefenFileUtils.getDrawableByMimeTypeNormalized(context, mime));
        b.bookmarked(new BookmarksManager(context).isBookmarked(new BMark(header)));

        // Metadata is required only for cloud items. For a local header globalMeta is set to null
        // and the item is still built.
        CloudFileProperties cMeta = null;
        if (header.isCloudItem()) {
            String path = header.getPath_on_cloud();
            if (path == null) {
                Log.e("pridefen.encryption", "It can't be but cloud path is null");
                return null;
            }
            cMeta = CloudFileMetadataORM
                    .getCloudFilePropertiesByCloudPathOrID(context, header.getCloudType(), path,
                            false, false);
            if (cMeta == null) {
                return null;
            }
        }

        b.globalMeta(cMeta);
        String short_visible_path = FilenameUtils
                .getFullPathNoEndSeparator(header.getUser_visible_path());
        StorageType st = header.getStorageType();
        int icon_res = StorageUtils.getStorageIcon(st,
                header.getCloudType());
        short_visible_path = StorageUtils.getPathToDisplayRootless(
                short_visible_path, st, header.getCloudType(), context);

        b.short_vissible_path(short_visible_path);
        b.storageIconRes(icon_res);

        return b.build();
    }

    /**
     * Stores the state first, then broadcasts it so open lists can show the new conflict.
     */
    protected void saveAndUpdateUICloudItemConflictState(IconifiedListItem item, CloudFilesConflictStates state) {
        CloudFileMetadataORM.addCloudFileConflictState(context, item.getPath_on_cloud(), item.getCloudStorageType(), state);
        sendUIupdateAddConflictState(item, state);
    }

    /**
     * Always records LocalFileModified and, unlike saveAndUpdateUICloudItemConflictState, sends no
     * broadcast.
     */
    protected void updateCloudItemConflictStateInDB(IconifiedListItem cloudItem) {
        CloudFileMetadataORM.addCloudFileConflictState(context, cloudItem.getPath_on_cloud(), cloudItem.getCloudStorageType(), CloudFilesConflictStates.LocalFileModified);
    }

    protected void sendUIupdateAddConflictState(IconifiedListItem cloudItem, CloudFilesConflictStates state) {
        // Receivers match on this action and read the three extras by these keys, so the strings
        // must stay in step with theirs.
        Intent i = new Intent("cloud_ui_update_intent_action");
        i.putExtra("cloud_ui_update_add_conflict_state", true);
        i.putExtra("cloud_ui_update_intent_content_item", cloudItem);
        i.putExtra("common_ui_update_intent_content_new_conflict", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Queues a finished cloud file for silent upload. The state cache is marked before the adapter
     * refresh, so the row is redrawn with the upload state. The item is added to the queue before
     * the operation is started, so it is already waiting when the start happens.
     */
    protected void sendItemToTheUploadStage(AbstractProcessItem queueItem) {
        ItemHeader header = queueItem.getItemHeader();
        UploadDownloadBuffer item = new UploadDownloadBuffer(header, queueItem.getProcessableFolderOrFileSizeWithoutUploadSize());
        File file = new File(queueItem.getPath_on_device());
        // The size is the current length of the local file, and File.length gives 0 if the file is
        // missing. The same length is added to the global progress under ENCRYPTION.
        item.setSize(file.length());
        item.setDownloaded(true);          // we can assume that the file is downloaded
        ProgressUtils.addGlobalProgressByTypeInBytes(context, file.length(), ProgressUtils.OperationType.ENCRYPTION);

// mark item
        item.setCloudItemConflictsMap(queueItem.getCloudItemConflictsMap());
        EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().setState(item.getPath_on_cloud(), ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION);
        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(EncryptionApplication.getAppContext(), item.getPath_on_cloud());

        UploadQueue.getInstance().getSilentQueue().add(item);
        StartOperationReceiver.startOperation(context, ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION);
    }
    
    
    /**
     * Same steps as the overload above, but the buffer is built from the header alone, without the
     * process item's size figure.
     */
    protected void sendItemToTheUploadStage(CloudHeader header) {
        UploadDownloadBuffer item = new UploadDownloadBuffer(header);
        File file = new File(header.getPath_on_device());
        item.setSize(file.length());
        item.setDownloaded(true);          // we can assume that the file is downloaded
        ProgressUtils.addGlobalProgressByTypeInBytes(context, file.length(), ProgressUtils.OperationType.ENCRYPTION);

// mark item
        item.setCloudItemConflictsMap(((CloudHeaderImpl)header).getCloudItemConflictsMap());
        EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().setState(item.getPath_on_cloud(), ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION);
        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(context, item.getPath_on_cloud());

        UploadQueue.getInstance().getSilentQueue().add(item);
        StartOperationReceiver.startOperation(context, ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION);
    }
}
