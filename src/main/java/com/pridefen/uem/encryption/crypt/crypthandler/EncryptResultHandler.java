/*
 * Clears decrypted-file tracking after an encryption and brings cloud metadata up to date, through
 * three handleResult overloads that share one DecryptedEntriesManager. For cloud items, the
 * recorded DecryptedEntry is deleted. Whether the rename added or removed ".espe" picks the target
 * mode, which rewrites the device and visible paths. When the local file's timestamp differs from
 * the stored creation date, the metadata's local path moves on rename, the UI gets an encrypted
 * status, the item is marked LocalFileModified, and an upload is queued if the item asks for it.
 */
package com.pridefen.uem.encryption.crypt.crypthandler;

import android.content.Context;

import com.pridefen.uem.encryption.cloud.CloudOperationsResultHandlingUtils;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntry;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class EncryptResultHandler extends AbstractCryptHandler implements CryptResultHandler {
    private DecryptedEntriesManager decryptedEntriesManager;

    public EncryptResultHandler(Context context) {
        super();
        this.context = context;
        // The context must be set before the manager is built from it.
        decryptedEntriesManager = new DecryptedEntriesManager(context);
    }

    @Override
    public void handleResult(String valueOne, String valueTwo) {
        // Under automatic control, the path given as valueOne is dropped from the tracked
        // decrypted files.
        if (PreferenceUtils.isAutomaticControl(context)) {
            decryptedEntriesManager.removeDecrypted(valueOne);
        }

    }

    @Override
    public void handleResult(CloudHeader item, String newTitle) {
        CloudStorages cloudStorages = item.getCloudType();
        String item_path_on_cloud_before_rename = item.getPath_on_cloud();
        String item_PathOne = item.getPath_on_device();
        String old_path_on_device = item_PathOne;
        // Metadata is looked up by the pre-rename device path, which also serves as the old key
        // for updateLocalPath.
        CloudFileMetadataORM file = CloudFileMetadataORM.getCloudFileDownloadedByLocalPath(context, cloudStorages, old_path_on_device);

        // if the item names are NOT identical (equalsIgnoreCase) and
        // the ".espe" extension was added or removed, we calculate the new target mode

        EncryptionMode targetMode = EncryptionMode.Mobile;
        boolean isRenamed = false;
        // Gaining ".espe" selects Permanent and losing it selects Mobile; e.g. "a.pdf" to
        // "a.pdf.espe" gives Permanent. Equal names ignoring case, or an unchanged suffix, leave
        // isRenamed false and the paths untouched.
        if (!file.getLocalFileTitleOrCloud().equalsIgnoreCase(newTitle)) {
            if (newTitle.endsWith(".espe")
                    && !file.getLocalFileTitleOrCloud().endsWith(".espe")) {
                //EncryptionMode.PERMANENT
                targetMode = EncryptionMode.Permanent;
                isRenamed = true;
            }
            if (!newTitle.endsWith(".espe")
                    && file.getLocalFileTitleOrCloud().endsWith(".espe")) {
                //EncryptionMode.MOBILE
                targetMode = EncryptionMode.Mobile;
                isRenamed = true;
            }
        }


        if (PreferenceUtils.isAutomaticControl(context)) {
            // The entry is found by cloud type and pre-rename cloud path and deleted from the
            // database, since the file is encrypted again.
            DecryptedEntry deletedEntry = decryptedEntriesManager.getCloudDecryptedEntry(cloudStorages, item_path_on_cloud_before_rename);
            if (deletedEntry != null) {
                deletedEntry.deleteDecryptedEntryFromDB(context);
            }
        }

        // apply new name
        item_PathOne = item.getPath_on_device();
        String item_pathTwo = item.getUserVisiblePath();
        if (isRenamed) {
            switch (targetMode) {
                case Mobile:
                    item_PathOne = StringUtils.removeEnd(item_PathOne, ".espe");
                    item_pathTwo = StringUtils.removeEnd(item_pathTwo, ".espe");
                    break;
                case Permanent:
                    // Permanent appends the suffix to both paths; e.g. "/x/a.pdf" becomes
                    // "/x/a.pdf.espe".
                    item_PathOne = item_PathOne + ".espe";
                    item_pathTwo = item_pathTwo + ".espe";
                    break;
            }
        }

        // The new paths are written to the header before locFile and createIconifiedListItem read
        // them.
        item.setPath_on_device(item_PathOne);
        item.setUserVisiblePath(item_pathTwo);

        //check modification file
        File locFile = new File(item.getPath_on_device());
        if (file.getLocalFileCreationDate() != locFile.lastModified()) {
            IconifiedListItem iconifiedListItem = createIconifiedListItem(item);
            if (isRenamed) {
                CloudFileMetadataORM.updateLocalPath(context, old_path_on_device, item_PathOne, cloudStorages);
                // Encrypted status is reported as true without reading the file.
                CloudOperationsResultHandlingUtils.sendCloudUiUpdateCryptStatus(item.getPath_on_cloud(), locFile, true);
            }
            if (iconifiedListItem != null) {
                Log.d("encryption.UI", this.getClass().getSimpleName() + " " + iconifiedListItem.getTitle() + " mIcon = " + iconifiedListItem.getIcon().toString());
                saveAndUpdateUICloudItemConflictState(iconifiedListItem, CloudFilesConflictStates.LocalFileModified);
            }
            // An upload is queued only when the item was flagged for it, and only inside the
            // timestamp-mismatch branch.
            if (item.isUploadAfterSuccessMainOperation()) {
                sendItemToTheUploadStage(item);
            }
        }
    }

    @Override
    public void handleResult(AbstractProcessItem item, String newName) {
        ItemHeader itemHeader = item.getItemHeader();
        EncryptionMode targetMode = EncryptionMode.Mobile;
        boolean isRenamed = false;
        // For cloud items, the recorded entry is deleted without checking automatic control; only
        // the local branch below depends on that preference.
        if (itemHeader.isCloudItem()) {
            CloudStorages cloudStorages = itemHeader.getCloudType();
            String path_on_cloud = itemHeader.getPath_on_cloud();
            DecryptedEntry deletedEntry = decryptedEntriesManager.getCloudDecryptedEntry(cloudStorages, path_on_cloud);
            if (deletedEntry != null) {
                deletedEntry.deleteDecryptedEntryFromDB(context);
            }

            // This applies the same suffix rule as the cloud-header overload, using the item's
            // current name.
            if (!item.getName().equalsIgnoreCase(newName)) {
                if (newName.endsWith(".espe") && !item.getName().endsWith(".espe")) { //EncryptionMode.PERMANENT
                    targetMode = EncryptionMode.Permanent;
                    isRenamed = true;
                }
                if (!newName.endsWith(".espe") && item.getName().endsWith(".espe")) { //EncryptionMode.MOBILE
                    targetMode = EncryptionMode.Mobile;
                    isRenamed = true;
                }
            } else {
                isRenamed = false;
            }
        } else {
            if (PreferenceUtils.isAutomaticControl(context)) {
                String path_on_device = itemHeader.getPath_on_device();
                decryptedEntriesManager.removeDecrypted(path_on_device);
            }
        }

        // The path rewrite is gated by item.isCloudItem() and reads paths from item, while the
        // mode above came from itemHeader.isCloudItem().
        if (item.isCloudItem()) {
            // The pre-rename path is kept for the metadata lookup and move after setPath_on_device
            // replaces it.
            String oldPathIncludeItemName = item.getPath_on_device();
            String item_PathOne = item.getPath_on_device();
            String item_pathTwo = item.getUser_visible_path();
            if (isRenamed) {
                switch (targetMode) {
                    case Mobile:
                        item_PathOne = StringUtils.removeEnd(item_PathOne, ".espe");
                        item_pathTwo = StringUtils.removeEnd(item_pathTwo, ".espe");
                        break;
                    case Permanent:
                        item_PathOne = item_PathOne + ".espe";
                        item_pathTwo = item_pathTwo + ".espe";
                        break;
                }
            }


            item.setPath_on_device(item_PathOne);
            item.setUser_visible_path(item_pathTwo);

            CloudFileMetadataORM file = CloudFileMetadataORM.getCloudFileDownloadedByLocalPath(context, item.getCloudType(), oldPathIncludeItemName);
            File locFile = new File(item.getPath_on_device());
            if (file.getLocalFileCreationDate() != locFile.lastModified()) {
                IconifiedListItem iconifiedListItem = createIconifiedListItem(item.getItemHeader());
                if (isRenamed) {
                    CloudFileMetadataORM.updateLocalPath(context, oldPathIncludeItemName, item_PathOne, item.getCloudType());
                    CloudOperationsResultHandlingUtils.sendCloudUiUpdateCryptStatus(item.getPath_on_cloud(), locFile, true);
                }
                if (iconifiedListItem != null) {
                    // The conflict state is saved only for list items that carry a cloud storage
                    // type.
                    if (iconifiedListItem.getCloudStorageType() != null) {
                        saveAndUpdateUICloudItemConflictState(iconifiedListItem, CloudFilesConflictStates.LocalFileModified);
                    }
                }

                // The upload flag is read from the header.
                if (itemHeader.isUploadAfterSuccessMainOperation()) {
                    sendItemToTheUploadStage(item);
                }
            }
        }

    }

}
