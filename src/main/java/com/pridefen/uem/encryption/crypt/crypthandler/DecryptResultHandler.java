/*
 * Records the outcome of a finished decryption for a plain file path, a cloud header or a process
 * item, through three handleResult overloads. When the automatic control preference is on, the
 * decrypted file or a cloud DecryptedEntry is registered with the shared DecryptedEntriesManager,
 * and a list item is broadcast for insertion. For cloud items, losing the ".espe" suffix strips it
 * from the device and visible paths. When the local file's timestamp differs from the stored
 * creation date, the metadata's local path is moved, the crypt status is sent to the UI and the
 * item is marked LocalFileModified.
 */
package com.pridefen.uem.encryption.crypt.crypthandler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pridefen.uem.encryption.cloud.CloudOperationsResultHandlingUtils;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntry;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.ItemsHeaderUtils;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class DecryptResultHandler extends AbstractCryptHandler implements CryptResultHandler {
    /**
     * Created once in the constructor and shared by every overload to record decrypted files and
     * entries.
     */
    private DecryptedEntriesManager decryptedEntriesManager;

    public DecryptResultHandler(Context context) {
        super();
        // The inherited context is assigned before the manager is built, and every method reads
        // this field afterwards.
        this.context = context;
        decryptedEntriesManager = new DecryptedEntriesManager(context);
    }

    @Override
    public void handleResult(String filePath, String outputFileName) {
        // Nothing is recorded or broadcast unless the automatic control preference is enabled.
        if (PreferenceUtils.isAutomaticControl(context)) {
            if (StringUtils.isEmpty(filePath)) {
                return;
            }
            File encFileToBeDeleted = new File(filePath);
            // The decrypted output lies in the encrypted file's directory under outputFileName;
            // e.g. "/sdcard/docs/a.pdf.espe" with "a.pdf" gives "/sdcard/docs/a.pdf".
            File decryptFile = new File(encFileToBeDeleted.getParent(), outputFileName);
            decryptedEntriesManager.addDecrypted(decryptFile);
            // The list item is built from the encrypted input path; a null result means no insert
            // broadcast is sent.
            IconifiedListItem iconifiedListItem = createIconifiedListItem(filePath);
            if (iconifiedListItem != null) {
                sendRequestToInsertSingleItem(iconifiedListItem, context);
            }
        }
    }

    @Override
    public void handleResult(CloudHeader item, String newTitle) {
        CloudStorages cloudStorages = item.getCloudType();
        // The cloud path is captured before the header is changed and becomes the recorded entry's
        // cloud path.
        String item_path_on_cloud_before_rename = item.getPath_on_cloud();
        String item_PathOne = item.getPath_on_device();
        String path_of_IDs = item.getPath_of_IDs();
        String item_pathTwo = item.getUserVisiblePath();
        // Keeps the pre-rename device path, because the metadata lookup and updateLocalPath are
        // keyed by it after item_PathOne changes.
        String old_path_on_device = item_PathOne;
        CloudFileMetadataORM file = CloudFileMetadataORM.getCloudFileDownloadedByLocalPath(context, cloudStorages, old_path_on_device);
        boolean isRenamed = false;
        EncryptionMode oldMode = EncryptionMode.Mobile;
        // A rename counts only when the titles differ ignoring case and the new title dropped the
        // stored ".espe" suffix; e.g. stored "report.pdf.espe" with new "report.pdf" sets
        // isRenamed, while "Report.PDF.espe" against "report.pdf.espe" does not.
        if (!file.getLocalFileTitleOrCloud().equalsIgnoreCase(newTitle)) {
            if (!newTitle.endsWith(".espe") && file.getLocalFileTitleOrCloud().endsWith(".espe")) { //EncryptionMode.MOBILE
                oldMode = EncryptionMode.Mobile;
                isRenamed = true;
            }
        }
        if (isRenamed) {
            switch (oldMode) {
                case Mobile:
                    // removeEnd drops a trailing ".espe" and leaves a path without it unchanged;
                    // e.g. "/x/report.pdf.espe" becomes "/x/report.pdf".
                    item_PathOne = StringUtils.removeEnd(item_PathOne, ".espe");
                    item_pathTwo = StringUtils.removeEnd(item_pathTwo, ".espe");
                    break;
                case Permanent:
                    item_PathOne = item_PathOne + ".espe";
                    item_pathTwo = item_pathTwo + ".espe";
                    break;
            }
        }
        // The header is changed in place, so createIconifiedListItem(item) below sees the new
        // paths.
        item.setPath_on_device(item_PathOne);
        item.setUserVisiblePath(item_pathTwo);
        if (PreferenceUtils.isAutomaticControl(context)) {
            DecryptedEntry.Builder builder = new DecryptedEntry.Builder();
            // The entry's name is the file-name part of the new device path, while its cloud path
            // stays the pre-rename value.
            DecryptedEntry decryptedEntry = builder
                    .name(FilenameUtils.getName(item_PathOne))
                    .path_on_device(item_PathOne)
                    .cloudType(cloudStorages)
                    .path_on_cloud(item_path_on_cloud_before_rename)
                    .path_of_IDs(path_of_IDs)
                    .user_vissible_path(item_pathTwo)
                    .isDownloaded(true).isFolder(false)
                    .storageType(StorageType.Cloud)
                    .build();
            decryptedEntriesManager.addDecryptedEntry(decryptedEntry);
        }
        // File.lastModified returns 0 for a missing file, so a missing local copy also differs
        // from any nonzero stored date.
        File locFile = new File(item_PathOne);
        IconifiedListItem iconifiedListItem = createIconifiedListItem(item);
        if (iconifiedListItem != null) {
            if (PreferenceUtils.isAutomaticControl(context)) {
                sendRequestToInsertSingleItem(iconifiedListItem, context);
            }
            // A timestamp mismatch means the local copy changed, which triggers the metadata move,
            // the status update and the conflict state below.
            if (file.getLocalFileCreationDate() != locFile.lastModified()) {
                if (iconifiedListItem.getCloudStorageType() != null) {
                    if (isRenamed) {
                        // Metadata moves from the old device path to the suffix-stripped one only
                        // when a rename was detected.
                        CloudFileMetadataORM.updateLocalPath(context, old_path_on_device, item_PathOne, cloudStorages);
                        // The crypt status sent to the UI is read from the file at the new path
                        // rather than assumed.
                        boolean isEncrypted = CryptoUtils.isFileEncrypted(locFile);
                        CloudOperationsResultHandlingUtils.sendCloudUiUpdateCryptStatus(item.getPath_on_cloud(), locFile, isEncrypted);
                    }
                    if (newTitle != null) {
                        saveAndUpdateUICloudItemConflictState(iconifiedListItem, CloudFilesConflictStates.LocalFileModified);
                    }
                }
            }
        }
    }

    @Override
    public void handleResult(AbstractProcessItem item, String newName) {
        ItemsHeaderUtils itemsHeaderUtils = ItemsHeaderUtils.getInstance();
        // The header is renamed through the shared utility, and the cloud branch reads its new
        // paths from this returned header, while the old name and path still come from item.
        ItemHeader itemHeader = itemsHeaderUtils.renameItemHeader(item.getItemHeader(), newName);

        // With these defaults a non-cloud item keeps cloudStorages and locFile null, so the
        // metadata block at the end is skipped for it.
        String old_path_on_device = "";
        String item_PathOne = "";
        String item_pathTwo = "";
        File locFile = null;
        EncryptionMode oldMode = EncryptionMode.Mobile;
        boolean isRenamed = false;
        CloudStorages cloudStorages = null;

        if (itemHeader.isCloudItem()) {
            // This is the same rule as the cloud-header overload, comparing against the item's
            // current name.
            if (!item.getName().equalsIgnoreCase(newName)) {
                if (!newName.endsWith(".espe") && item.getName().endsWith(".espe")) { //EncryptionMode.MOBILE
                    oldMode = EncryptionMode.Mobile;
                    isRenamed = true;

                }
            } else {
                isRenamed = false;
            }

            cloudStorages = itemHeader.getCloudType();
            item_PathOne = itemHeader.getPath_on_device();
            String item_path_on_cloud_before_rename = itemHeader.getPath_on_cloud();
            String path_of_IDs = itemHeader.getPath_of_IDs();
            item_pathTwo = itemHeader.getUser_visible_path();

            // The old local path is taken from item, not from the renamed header, because cloud
            // metadata is still stored under it.
            old_path_on_device = item.getPath_on_device(); //old local path
            if (isRenamed) {
                switch (oldMode) {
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

            if (PreferenceUtils.isAutomaticControl(context)) {
                DecryptedEntry.Builder builder = new DecryptedEntry.Builder();
                DecryptedEntry decryptedEntry = builder
                        .name(FilenameUtils.getName(item_PathOne))
                        .path_on_device(item_PathOne)
                        .cloudType(cloudStorages)
                        .path_on_cloud(item_path_on_cloud_before_rename)
                        .path_of_IDs(path_of_IDs)
                        .user_vissible_path(item_pathTwo)
                        .isDownloaded(true).isFolder(false)
                        .storageType(StorageType.Cloud)
                        .build();
                decryptedEntriesManager.addDecryptedEntry(decryptedEntry);
            }
            // An empty device path leaves locFile null and skips the metadata update.
            if (!TextUtils.isEmpty(item_PathOne)) {
                locFile = new File(item_PathOne);
            }
        } else {
            // For local items, the decrypted file is recorded next to the header's device path
            // under newName.
            if (PreferenceUtils.isAutomaticControl(context)) {
                String path_on_device = itemHeader.getPath_on_device();
                File encFileToBeDeleted = new File(path_on_device);
                File decryptFile = new File(encFileToBeDeleted.getParent(), newName);
                decryptedEntriesManager.addDecrypted(decryptFile);
            }
        }
        IconifiedListItem iconifiedListItem = createIconifiedListItem(itemHeader);
        if (iconifiedListItem != null) {
            if (PreferenceUtils.isAutomaticControl(context)) {
                sendRequestToInsertSingleItem(iconifiedListItem, context);
            }
            if (cloudStorages != null && locFile != null) {
                // The metadata is fetched only after both null checks, using the pre-rename path.
                CloudFileMetadataORM f = CloudFileMetadataORM.getCloudFileDownloadedByLocalPath(context, cloudStorages, old_path_on_device);
                if (f.getLocalFileCreationDate() != locFile.lastModified()) {
                    if (iconifiedListItem.getCloudStorageType() != null) {
                        if (isRenamed) {
                            CloudFileMetadataORM.updateLocalPath(context, old_path_on_device, item_PathOne, cloudStorages);
                            boolean isEncrypted = CryptoUtils.isFileEncrypted(locFile);
                            CloudOperationsResultHandlingUtils.sendCloudUiUpdateCryptStatus(item.getPath_on_cloud(), locFile, isEncrypted);
                        }
                        if (newName != null) {
                            saveAndUpdateUICloudItemConflictState(iconifiedListItem, CloudFilesConflictStates.LocalFileModified);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcasts the list item under the "extra_item" extra; putExtra with this object requires
     * IconifiedListItem to be Parcelable or Serializable.
     */
    public void sendRequestToInsertSingleItem(IconifiedListItem iconifiedListItem, Context context) {
        Intent requestIntent = new Intent("com.pridefen.enryption.broadcast.INSERT_SINGLEITEM_ACTION");
        requestIntent.putExtra("extra_item", iconifiedListItem);
        context.sendBroadcast(requestIntent);
    }
}
