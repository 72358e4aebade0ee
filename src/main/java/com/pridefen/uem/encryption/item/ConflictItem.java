/*
 * Records one item that an encryption, copy or cloud operation could not process. The item carries
 * either a local ConflictReason or a CloudError, together with paths, title, operation, an error
 * code and an optional Bundle of extras. Items are built through chains of constructors, passed
 * between Android components as a Parcelable, and converted to and from OperationResultItemDetails
 * for a result report. getConflictMessage turns the stored reason into localized text through
 * string resources, handing cloud errors to the static getCloudConflictReasonMessage, and
 * getConflictMessageFormatted wraps that text for display. Both enums are stored by constant name,
 * so renaming a constant breaks reading of stored items.
 */
package com.pridefen.uem.encryption.item;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultItemDetails;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An item normally holds only one of conflictReason and cloudError. If it holds both, the two
 * readers disagree: getConflictItemDetails checks conflictReason first, while getConflictMessage
 * lets a set cloudError replace the local text.
 */
public class ConflictItem implements Parcelable {

    /**
     * Bundle key under which additionalData holds the int value of a KeyStrength for
     * UNDECRYPTABLE_DIFF_STRENGTH items. It is written by the details constructor and read back by
     * getConflictItemDetails and getConflictMessage.
     */
    public static String DATA_KEY_STRENGTH = "key_strength";
    public static String DATA_CRYPTION_STATE = "cryption_state";

    /**
     * Android recreates items through this CREATOR, which delegates to the private Parcel
     * constructor; that constructor must read fields in exactly the order writeToParcel writes
     * them.
     */
    public static final Creator<ConflictItem> CREATOR = new Creator<ConflictItem>() {
        @Override
        public ConflictItem createFromParcel(Parcel source) {
            return new ConflictItem(source);
        }

        @Override
        public ConflictItem[] newArray(int size) {
            return new ConflictItem[size];
        }
    };
    private boolean isFolder;
    /**
     * Set by setCloudStorage and restored from the parcel. writeToParcel also treats a non-null
     * cloudStorage or cloudError as cloud info, so this flag alone does not decide whether the
     * cloud names are written.
     */
    private boolean hasCloudInfo;
    /**
     * True when a non-null storage reaches a cloud constructor or setCloudStorage, when passed
     * explicitly to the destPath constructor, or when restored as 1 from a parcel.
     */
    private boolean isCloudItem;
    private String srcPath;
    private String destPath;
    private String fileTitle;
    private OperationType operation;
    private ConflictReason conflictReason;
    /**
     * Numeric detail that travels as param1 in OperationResultItemDetails. For HTTP_ERROR and
     * OPERATION_REJECTED_BY_CLOUD a positive value is appended to the cloud message; it stays 0
     * unless a constructor, the setter or the details constructor sets it.
     */
    private int errorCode;
    /**
     * Extras such as the DATA_KEY_STRENGTH value; null until getAdditionalData creates it, so code
     * that must not allocate one checks the field directly.
     */
    private Bundle additionalData;
    private CloudStorages cloudStorage;
    /**
     * Carried through the parcel and the setters, but takes no part in building user messages or
     * report details here.
     */
    private String errorMessageForInternalLog;
    private CloudError cloudError;

    /**
     * Reads four strings, the operation name, the optional reason name and three flag bytes. It
     * reads the two cloud names only when the cloud byte is 1, then errorCode and the Bundle. A
     * change on either side must be mirrored on the other, or every later read shifts.
     */
    private ConflictItem(Parcel in) {
        isFolder = false;
        hasCloudInfo = false;
        isCloudItem = false;

        srcPath = in.readString();
        destPath = in.readString();
        fileTitle = in.readString();
        errorMessageForInternalLog = in.readString();
        // The writer always writes operation.name(), so this name is never null here; valueOf
        // throws IllegalArgumentException if the constant no longer exists.
        operation = OperationType.valueOf(in.readString());
        String reasonName = in.readString();
        // A null name means the item had no local reason, matching the null the writer emits in
        // that case.
        conflictReason = reasonName != null ? ConflictReason.valueOf(reasonName) : null;
        // Each flag was written as 1 or 0; any other byte reads as false.
        isFolder = (in.readByte() == 1 ? true : false);
        hasCloudInfo = (in.readByte() == 1 ? true : false);
        isCloudItem = (in.readByte() == 1 ? true : false);

        // Both cloud names are read only when the hasCloudInfo byte was 1. The writer writes both,
        // each possibly null, exactly when that flag was set.
        if (hasCloudInfo) {
            String storageName = in.readString();
            cloudStorage = storageName != null ? CloudStorages.valueOf(storageName) : null;
            String errorName = in.readString();
            cloudError = errorName != null ? CloudError.valueOf(errorName) : null;
        }
        errorCode = in.readInt();
        additionalData = in.readBundle();
    }

    /**
     * Base of the local-reason chain. It sets only path and operation and leaves fileTitle,
     * destPath and both reasons null; errorCode starts at 0.
     */
    private ConflictItem(String srcPath, OperationType operation) {
        isFolder = false;
        hasCloudInfo = false;
        isCloudItem = false;
        this.srcPath = srcPath;
        this.operation = operation;
        this.errorCode = 0;
    }

    /**
     * Base of the cloud chain. Unlike the local chain it never derives fileTitle from the path,
     * and errorCode keeps its default 0.
     */
    private ConflictItem(String srcPath, OperationType operation, CloudError conflictReason) {
        this.isFolder = false;
        this.hasCloudInfo = false;
        this.isCloudItem = false;
        this.srcPath = srcPath;
        this.operation = operation;
        this.cloudError = conflictReason;
    }

    /**
     * Marks the item as a cloud item only when a storage is supplied. hasCloudInfo stays false
     * here, yet writeToParcel still writes the cloud names because cloudStorage or cloudError is
     * non-null.
     */
    private ConflictItem(String srcPath, CloudStorages cloudStorage, OperationType operation, CloudError conflictReason) {
        this(srcPath, operation, conflictReason);
        this.cloudStorage = cloudStorage;
        if (cloudStorage != null) {
            isCloudItem = true;
        }
    }

    private ConflictItem(String srcPath, CloudStorages cloudStorage, String errorMessageForInternalLog, OperationType operation, CloudError conflictReason) {
        this(srcPath, cloudStorage, operation, conflictReason);
        this.errorMessageForInternalLog = errorMessageForInternalLog;
    }

    /**
     * The public cloud constructors end in this one, taking fileTitle from the caller because
     * nothing in the cloud chain derives it from srcPath.
     */
    public ConflictItem(String srcPath, String fileTitle, CloudStorages cloudStorage, OperationType operation, CloudError conflictReason, String errorMessageForInternalLog) {
        this(srcPath, cloudStorage, errorMessageForInternalLog, operation, conflictReason);
        this.fileTitle = fileTitle;
    }

    public ConflictItem(String srcPath, String fileTitle, CloudStorages cloudStorage, boolean isFolder, OperationType operation, CloudError conflictReason, String errorMessageForInternalLog) {
        this(srcPath, fileTitle, cloudStorage, operation, conflictReason, errorMessageForInternalLog);
        this.isFolder = isFolder;
    }

    /**
     * Derives fileTitle from the last path segment, for example /sdcard/docs/a.txt gives a.txt, so
     * local items have a title for wrapped messages even when none is passed. A null srcPath gives
     * a null title.
     */
    public ConflictItem(String srcPath, OperationType operation, ConflictReason conflictReason) {
        this(srcPath, operation);
        this.fileTitle = FilenameUtils.getName(srcPath);
        this.conflictReason = conflictReason;
    }

    public ConflictItem(String srcPath, OperationType operation, ConflictReason conflictReason, String errorMessageForInternalLog) {
        this(srcPath, operation, conflictReason);
        this.errorMessageForInternalLog = errorMessageForInternalLog;
    }

    public ConflictItem(String srcPath, OperationType operation, ConflictReason conflictReason, String errorMessageForInternalLog, boolean isFolder) {
        this(srcPath, operation, conflictReason, errorMessageForInternalLog);
        this.isFolder = isFolder;
    }

    /**
     * Because conflictReason is typed Enum, this(...) resolves to the Enum overload, which sorts
     * the value into conflictReason or cloudError without deriving a title. isCloudItem is not set
     * from cloudStorage on this path, and fileTitle is exactly the argument, null included.
     */
    public ConflictItem(String srcPath, String fileTitle, boolean isFolder, CloudStorages cloudStorage, OperationType operation, Enum conflictReason, String errorMessageForInternalLog) {
        this(srcPath, operation, conflictReason);
        this.cloudStorage = cloudStorage;
        this.errorMessageForInternalLog = errorMessageForInternalLog;
        this.fileTitle = fileTitle;
        this.isFolder = isFolder;
    }

    /**
     * Same as the constructor above without isFolder; the title comes only from the argument and
     * isCloudItem stays false.
     */
    public ConflictItem(String srcPath, String fileTitle, CloudStorages cloudStorage, OperationType operation, Enum conflictReason, String errorMessageForInternalLog) {
        this(srcPath, operation, conflictReason);
        this.cloudStorage = cloudStorage;
        this.errorMessageForInternalLog = errorMessageForInternalLog;
        this.fileTitle = fileTitle;
    }

    /**
     * param1 is stored as errorCode, the value later written as param1 of the report details.
     */
    public ConflictItem(String srcPath, String fileTitle, CloudStorages cloudStorage, OperationType operation, Enum conflictReason, String errorMessageForInternalLog,
                        int param1) {
        this(srcPath, fileTitle, cloudStorage, operation, conflictReason, errorMessageForInternalLog);
        this.errorCode = param1;
    }

    /**
     * Sorts a generic enum by runtime type: a ConflictReason fills conflictReason and a CloudError
     * fills cloudError. Null or any other enum leaves both null, in which case
     * getConflictItemDetails returns null.
     */
    public ConflictItem(String srcPath, OperationType operation, Enum conflictReason) {
        this(srcPath, operation);
        if (conflictReason instanceof ConflictReason)
            this.conflictReason = (ConflictReason) conflictReason;

        if (conflictReason instanceof CloudError)
            this.cloudError = (CloudError) conflictReason;
    }

    /**
     * Adds a destination path on top of the local constructor that derives fileTitle from srcPath.
     */
    public ConflictItem(String srcPath, String destPath, OperationType operation, ConflictReason conflictReason) {
        this(srcPath, operation, conflictReason);
        this.destPath = destPath;
    }

    /**
     * fileTitle and isCloudItem are stored as passed; cloudStorage is never set along this path.
     */
    public ConflictItem(String srcPath, String destPath, OperationType operation, Enum conflictReason, String fileTitle, boolean isFolder, boolean isCloudItem) {
        this(srcPath, operation, conflictReason);
        this.destPath = destPath;
        this.fileTitle = fileTitle;
        this.isFolder = isFolder;
        this.isCloudItem = isCloudItem;
    }

    /**
     * Local constructor with a derived title plus an explicit folder flag, which later picks
     * folder or file wording in messages.
     */
    public ConflictItem(String srcPath, OperationType operation, ConflictReason conflictReason, boolean isFolder) {
        this(srcPath, operation, conflictReason);
        this.isFolder = isFolder;
    }

    /**
     * Rebuilds an item from report details. cryptionStateName must name a CloudError constant when
     * details.isCloudItem() is true and a ConflictReason constant otherwise; valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for null. param1
     * becomes errorCode. cloudStorage and isCloudItem are not restored here.
     */
    public ConflictItem(OperationType operationType, String cryptionStateName, OperationResultItemDetails details) {
        this.isFolder = false;
        this.hasCloudInfo = false;
        this.isCloudItem = false;

        this.operation = operationType;
        this.srcPath = details.getFilePath();
        this.destPath = details.getDestPath();
        this.fileTitle = details.getFileTitle();
        this.isFolder = details.isFolder();
        this.errorCode = details.getParam1();

        if (details.isCloudItem()) {
            this.cloudError = CloudError.valueOf(cryptionStateName);
        } else {
            this.conflictReason = ConflictReason.valueOf(cryptionStateName);
            switch (this.conflictReason) {
                case UNDECRYPTABLE_DIFF_STRENGTH:
                    // Creates the Bundle on first use. getConflictItemDetails turns this value
                    // back into param1, so a round trip through the details keeps the key
                    // strength.
                    this.getAdditionalData().putInt(DATA_KEY_STRENGTH, details.getParam1());
                    break;
                default:
                    break;
            }
        }
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public OperationType getOperation() {
        return operation;
    }

    public void setOperation(OperationType operation) {
        this.operation = operation;
    }

    /**
     * Returns only the local reason; a cloud failure is read through getCloudError.
     */
    public ConflictReason getReason() {
        return conflictReason;
    }

    /**
     * Setting a reason on an item that has a cloud error makes getConflictItemDetails take the
     * local branch from then on.
     */
    public void setReason(ConflictReason conflictReason) {
        this.conflictReason = conflictReason;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    public CloudStorages getCloudStorage() {
        return cloudStorage;
    }

    public boolean isCloudItem() {
       return isCloudItem;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * A null storage is ignored and leaves both flags unchanged. A non-null one also sets
     * hasCloudInfo and isCloudItem.
     */
    public void setCloudStorage(CloudStorages cloudStorage) {
        if (cloudStorage == null)
            return;
        hasCloudInfo = true;
        isCloudItem = true;
        this.cloudStorage = cloudStorage;
    }

    public String getErrorMessageForInternalLog() {
        return errorMessageForInternalLog;
    }

    public void setErrorMessageForInternalLog(String errorMessageForInternalLog) {
        this.errorMessageForInternalLog = errorMessageForInternalLog;
    }

    public CloudError getCloudError() {
        return cloudError;
    }

    /**
     * Leaves both cloud flags as they are; writeToParcel still writes the error because it checks
     * the value itself.
     */
    public void setCloudError(CloudError cloudError) {
        this.cloudError = cloudError;
    }

    /**
     * Creates an empty Bundle on first call, so callers can put values without a null check.
     */
    public Bundle getAdditionalData() {
        if (additionalData == null) {
            additionalData = new Bundle();
        }
        return additionalData;
    }

    /**
     * Passing null drops any stored key strength; the next getAdditionalData call then creates a
     * fresh, empty Bundle.
     */
    public void setAdditionalData(Bundle additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Converts the item into report details, the inverse of the details constructor. A local
     * reason wins over a cloud error, and with neither set the method returns null. Paths and
     * title are copied only when srcPath is non-null.
     */
    public OperationResultItemDetails getConflictItemDetails() {
        OperationResultItemDetails itemDetails = new OperationResultItemDetails();
        if (conflictReason != null) {
            if (srcPath != null) {
                File file = new File(srcPath);
                itemDetails.setFilePath(getSrcPath());
                if (!isFolder()) {
                    // File.length() returns 0 for a missing file, so a vanished source is reported
                    // with size 0; folders get no size at all.
                    itemDetails.setSize(file.length());
                }
                if (fileTitle != null) {
                    itemDetails.setFileTitle(getFileTitle());
                }
                if (getDestPath() != null) {
                    itemDetails.setDestPath(getDestPath());
                }
            }
            itemDetails.setFolder(isFolder());
            // Items with a local reason are always marked non-cloud here, whatever isCloudItem
            // holds.
            itemDetails.setCloudItem(false);
            itemDetails.setStorageType(StorageUtils.getStorageType(srcPath).name());
            itemDetails.setParam1(getErrorCode());

            // Only UNDECRYPTABLE_DIFF_STRENGTH changes param1. A stored value that
            // KeyStrength.byValue maps to a strength replaces errorCode with that strength's int
            // value. A missing key reads as 0 from the Bundle, and if no strength matches,
            // errorCode is kept.
            switch (conflictReason) {
                case UNDECRYPTABLE_DIFF_STRENGTH:
                    if (additionalData != null) {
                        KeyStrength keyStrength = KeyStrength.byValue(getAdditionalData().getInt(DATA_KEY_STRENGTH));
                        if (keyStrength != null)
                            itemDetails.setParam1(keyStrength.getIntValue());
                    }
                    break;
            }
            return itemDetails;
        } else if (cloudError != null) {
            if (srcPath != null) {
                itemDetails.setFilePath(getSrcPath());
                if (fileTitle != null) {
                    itemDetails.setFileTitle(getFileTitle());
                }
                if (getDestPath() != null) {
                    itemDetails.setDestPath(getDestPath());
                }
            }
            itemDetails.setFolder(isFolder());
            itemDetails.setCloudItem(true);
            // The storage type is recorded only when cloudStorage is set.
            if (cloudStorage != null)
                itemDetails.setStorageType(cloudStorage.name());
            itemDetails.setParam1(getErrorCode());
            return itemDetails;
        }
        return null;
    }

    /**
     * Builds the user text in two stages. First a local reason is mapped to a string resource.
     * Then, if a cloud error is set, the cloud text replaces it and is returned before the final
     * wrapping step. isWrappeWithFileName wraps the text in a file or folder sentence naming the
     * item.
     */
    public String getConflictMessage(Context context, boolean isWrappeWithFileName) {
        File file = null;
        String message = null;
        // file stays null when srcPath is null; the folder checks below use it to tell a folder
        // from an existing regular file.
        if (conflictReason != null) {
            if (srcPath != null)
                file = new File(srcPath);
            switch (this.conflictReason) {
                case MEDIA_UNMOUNTED:
                    message = context.getString(R.string.conflict_reason_media_unmounted);
                    break;
                // NOT_ENCRYPTED, ENCRYPTED_WITH_CURRENT_PASSWORD and OPERATION_CANCELED leave
                // message null, while ENCRYPTED_DIFF_MODE sets an empty string. Without wrapping,
                // the caller receives that null or empty value.
                case NOT_ENCRYPTED:
                    break;
                case NOT_ENOUGH_SPACE:
                    message = context.getString(R.string.conflict_reason_not_enought_space);
                    break;
                case FILE_EXISTS:
                    message = context.getString(R.string.conflict_reason_file_already_exists);
                    break;
                case FILE_NOT_EXISTS:
                    // Folder wording applies only when the item is a folder and its path is not an
                    // existing regular file; a folder item whose path now names a file gets the
                    // file wording.
                    if (isFolder && !file.isFile()) {
                        message = context.getString(R.string.conflict_reason_folder_not_exists);
                    } else {
                        message = context.getString(R.string.conflict_reason_file_not_exists);
                    }
                    break;
                case APP_DATA_DIR_NOT_AVAILABLE:
                    message = context.getString(R.string.conflict_reason_app_data_dir_not_available);
                    break;
                case DEST_PATH_UNKNOWN:
                    message = context.getString(R.string.conflict_reason_dest_path_unknown);
                    break;
                case FILE_COPIED_NOT_FULLY:
                    message = context.getString(R.string.conflict_reason_file_not_copyed_fully);
                    break;
                case SRC_FILE_NOT_DELETED:
                    message = context.getString(R.string.conflict_reason_src_file_not_deleted);
                    break;
                case NO_ENCRYPT_KEY:
                    message = context.getString(R.string.conflict_reason_no_encrypt_key);
                    break;
                case ENCRYPTION_FAILED:
                    message = context.getString(R.string.conflict_reason_encryption_failed);
                    break;
                case DECRYPTION_FAILED:
                    message = context.getString(R.string.conflict_reason_decryption_failed);
                    break;
                case OPERATION_INTERRUPTED:
                    message = context.getString(R.string.conflict_reason_operation_interrupted);
                    break;
                case ENCRYPTED_WITH_CURRENT_PASSWORD:
                    break;
                case ALREADY_ENCRYPTED:
                    message = context.getString(R.string.conflict_reason_already_encrypted);
                    break;
                case ENCRYPTED_DIFF_MODE:
                    message = "";
                    break;
                case UNDECRYPTABLE:
                    message = context.getString(R.string.conflict_reason_undecryptable);
                    break;
                case UNDECRYPTABLE_DIFF_PASS:
                    message = context.getString(R.string.conflict_reason_undecryptable_diff_password);
                    break;
                // The strength is read from additionalData, and a value KeyStrength.byValue
                // recognises is named in the message. A missing bundle or an unmapped value,
                // including the 0 that Bundle.getInt returns for a missing key, falls back to the
                // generic other-strength text.
                case UNDECRYPTABLE_DIFF_STRENGTH:
                    if (additionalData != null) {
                        KeyStrength keyStrength = KeyStrength.byValue(getAdditionalData().getInt(DATA_KEY_STRENGTH));
                        if (keyStrength != null) {
                            message = context.getString(R.string.conflict_reason_undecryptable_diff_strength, keyStrength.getContextQualifiedName(context));
                        } else {
                            message = context.getString(R.string.conflict_reason_undecryptable_other_strength);
                        }
                    } else {
                        message = context.getString(R.string.conflict_reason_undecryptable_other_strength);
                    }
                    break;
                case EXCEEDS_SIZE_LIMIT:
                    message = context.getString(R.string.conflict_reason_exceeds_size_limit);
                    break;
                case SOURCE_FILE_CORRUPTED:
                    message = context.getString(R.string.conflict_reason_src_file_corrupted);
                    break;
                case SOURCE_FILE_MODIFIED:
                    message = context.getString(R.string.conflict_reason_source_is_modified);
                    break;
                case TEMP_TARGET_FILE_GONE:
                    message = context.getString(R.string.conflict_reason_temp_target_file_gone);
                    break;
                case TEMP_TARGET_FILE_MODIFIED:
                    message = context.getString(R.string.conflict_reason_temp_target_file_modified);
                    break;
                case TEMP_TARGET_FILE_WRITE_ERROR:
                    message = context.getString(R.string.conflict_reason_temp_target_file_write_error);
                    break;
                case COPY_MOVE_TARGET_FILE_GONE:
                    message = context.getString(R.string.conflict_reason_copy_move_target_file_gone);
                    break;
                case COPY_MOVE_TARGET_FILE_MODIFIED:
                    message = context.getString(R.string.conflict_reason_copy_move_target_file_modified);
                    break;
                case OPERATION_CANCELED:
                    break;
                case UNKNOWN:
                    message = context.getString(R.string.conflict_reason_unknown);
                    break;
                case ERROR_100:
                    message = context.getString(R.string.conflict_reason_error_100);
                    break;
                case INTERNAL_ERROR_HAS_OCCURRED:
                    message = context.getString(R.string.conflict_reason_internal_error_has_occured);
                    break;
                case ERROR_102:
                    message = context.getString(R.string.conflict_reason_error_102);
                    break;
                case KITKAT_RESTRICTION:
                    message = context.getString(R.string.kitkat_restrictions_dialog_message);
                    break;
                case CONTAINS_UNDER_OPERATION_ITEMS:
                    message = context.getString(R.string.conflict_reason_contains_under_operation_items);
                    break;
                case NO_WRITE_PERMISSION:
                    // A null file counts as not a regular file, so a folder item without a source
                    // path still gets the folder wording.
                    if (isFolder && (file == null || !file.isFile())) {
                        message = context.getString(R.string.conflict_reason_no_write_permission_folder);
                    } else {
                        message = context.getString(R.string.conflict_reason_no_write_permission_file);
                    }
                    break;
                case FILE_IS_BUSY:
                    // Like NO_WRITE_PERMISSION, a folder item with a null srcPath gets the
                    // folder wording.
                    if (!isFolder || (file != null && file.isFile())) {
                        message = context.getString(R.string.conflict_reason_file_is_busy_file);
                    } else {
                        message = context.getString(R.string.conflict_reason_file_is_busy_folder);
                    }
                    break;
                case OPERATION_NOT_SUPPORTED:
                    message = context.getString(R.string.conflict_reason_operation_not_supported);
                    break;
                case FILE_IS_NOT_DOWNLOADED:
                    message = context.getString(R.string.conflict_reason_file_not_downloaded);
                    break;
                case ON_TRIM_MEMORY:
                    message = context.getString(R.string.conflict_reason_on_trim_memory);
                    break;
                case FOLDER_IS_NOT_EMPTY:
                    message = context.getString(R.string.conflict_reason_folder_not_empty);
                    break;
                // Reasons without a case of their own get the generic unknown text.
                default:
                    message = context.getString(R.string.conflict_reason_unknown);
                    break;
            }
        }
        // The three assignments below run in order, and each may overwrite the one before. OPEN
        // gives a wrapped file sentence whether or not wrapping was asked for. The six listed
        // operations give the bare reason, or a file or folder sentence when wrapping.
        // CLOUD_CREATE_FOLDER gives the folder-not-created sentence. operation must be non-null.
        // For example, a DOWNLOAD with wrapping off returns just the getCloudConflictReasonMessage
        // text.
        if (cloudError != null) {
            String reasonMessage = getCloudConflictReasonMessage(cloudError, getErrorCode(), context, fileTitle, operation);
            // Operations not listed below yield no message
            message = operation.equals(OperationType.OPEN) ? context.getString(R.string.generic_file_not_processed, getFileTitle(), reasonMessage) : null;
            message = operation.equals(OperationType.UPLOAD) || operation.equals(OperationType.DOWNLOAD) || operation.equals(OperationType.CLOUD_RENAME) || operation.equals(OperationType.DELETION)
                    || operation.equals(OperationType.ENCRYPTION) || operation.equals(OperationType.DECRYPTION) ? isWrappeWithFileName ? !isFolder ? context.getString(
                    R.string.generic_file_not_processed, getFileTitle(), reasonMessage) : context.getString(R.string.generic_folder_not_processed, getFileTitle(), reasonMessage) : reasonMessage : message;
            message = operation.equals(OperationType.CLOUD_CREATE_FOLDER) ? context.getString(R.string.conflict_folder_not_created, getFileTitle(), reasonMessage) : message;
            return message;
        }
        // The name is fileTitle when non-empty, otherwise the last segment of srcPath, so wrapping
        // needs a title or a source path. A null message from the switch is passed into the format
        // unchanged.
        if (isWrappeWithFileName) {
            String name = !TextUtils.isEmpty(fileTitle) ? fileTitle : file.getName();
            message = !isFolder() ? context.getString(R.string.generic_file_not_processed, name, message) : context.getString(R.string.generic_folder_not_processed, name, message);
        }
        return message;
    }

    /**
     * With wrapping, the text and fileTitle go to the toast customizer. Without it, the plain text
     * becomes a SpannableStringBuilder, and a null message becomes an empty one.
     */
    public SpannableStringBuilder getConflictMessageFormatted(Context context, boolean isWrappedWithFileName) {
        String message = getConflictMessage(context, isWrappedWithFileName);
        return isWrappedWithFileName ? DisplayUtils.ESToastCustomizer.makeCustomizedMessage(context, message, fileTitle) : new SpannableStringBuilder(message != null ? message : "");
    }

    /**
     * Static, so callers can build cloud reason text without an item. conflictReason must be
     * non-null, since switching on a null enum throws NullPointerException. OPERATION_CANCELED,
     * and TARGET_NAME_ALREADY_EXISTS under an unlisted operation, return the empty string the
     * method starts with.
     */
    public static String getCloudConflictReasonMessage(CloudError conflictReason, int errorCode, Context context, String fileTitle, OperationType operation) {
        String message = "";
        switch (conflictReason) {
            case ACCOUNT_UNLINKED:
                message = context.getString(R.string.conflict_reason_cloud_account_unlinked);
                break;
            case APP_BLACKLISTED_BY_CLOUD:
                message = context.getString(R.string.conflict_reason_cloud_app_blacklisted_by_cloud);
                break;
            case APP_NOT_CONFIGURED_IN_CONSOLE:
                message = context.getString(R.string.conflict_reason_cloud_app_not_configured_in_console);
                break;
            case BAD_REQUEST:
                message = context.getString(R.string.conflict_reason_cloud_bad_request);
                break;
            case NO_CONNECT_TO_CLOUD:
                message = context.getString(R.string.conflict_reason_cloud_no_connect_to_cloud);
                break;
            case CLOUD_SERVER_DOWN:
                message = context.getString(R.string.conflict_reason_cloud_server_is_down);
                break;
            case ERROR_IN_LOCAL_DB:
                message = context.getString(R.string.conflict_reason_cloud_error_in_local_db);
                break;
            case FILE_SIZE_LIMIT:
                message = context.getString(R.string.conflict_reason_cloud_file_size_limit);
                break;
            case FILE_SPECIFIC_CLOUD_FORMAT:
                message = context.getString(R.string.conflict_reason_cloud_specific_cloud_file_format);
                break;
            case HTTP_ERROR:
                message = context.getString(R.string.conflict_reason_cloud_http_unknown);
                // A positive errorCode appends the formatted code. For example, 503 adds the code
                // text after the generic HTTP message, while 0 or a negative value adds nothing.
                message += errorCode > 0 ? (context.getString(R.string.conflict_reason_cloud_http_error_code, errorCode)) : "";
                break;
            case INSUFFICIENT_CLOUD_STORAGE:
                message = context.getString(R.string.conflict_reason_cloud_insufficient_cloud_storage);
                break;
            case INSUFFICIENT_LOCAL_STORAGE:
                message = context.getString(R.string.conflict_reason_cloud_local_file_not_enough_space);
                break;
            case INSUFFICIENT_PERMISSIONS:
                message = context.getString(R.string.conflict_reason_cloud_insufficient_permissions);
                break;
            case INTERNAL_APPLICATION_ERROR:
                message = context.getString(R.string.conflict_reason_cloud_unknown);
                break;
            case LOCAL_FILE_IN_CLOUD_CONFLICT_STATE_K1:
                message = context.getString(R.string.conflict_reason_cloud_file_conflict_K1);
                break;
            case LOCAL_FILE_IN_CLOUD_CONFLICT_STATE_K2:
                message = context.getString(R.string.conflict_reason_cloud_file_conflict_K2);
                break;
            case LOCAL_FILE_IN_CLOUD_CONFLICT_STATE_M:
                message = context.getString(R.string.conflict_reason_cloud_file_conflict_M);
                break;
            case LOCAL_FILE_NOT_EXISTS:
                message = context.getString(R.string.conflict_reason_cloud_local_file_not_exist);
                break;
            case CANT_CREATE_LOCAL_FILE:
                message = context.getString(R.string.conflict_reason_cloud_cant_create_local_file);
                break;
            case DOWNLOAD_QUOTA_EXCEEDED:
                message = context.getString(R.string.conflict_reason_cloud_operation_download_quota);
                break;
            case OPERATION_REJECTED_BY_CLOUD:
                message = context.getString(R.string.conflict_reason_cloud_operation_rejected_by_cloud);
                // Same rule as HTTP_ERROR: only a positive errorCode is appended after the
                // rejection text.
                message += errorCode > 0 ? (context.getString(R.string.conflict_reason_cloud_http_error_code, errorCode)) : "";
                break;
            case RATE_LIMIT_EXCEEDED:
                message = context.getString(R.string.conflict_reason_cloud_operation_rate_limit_exceeded);
                break;
            case USER_RATE_LIMIT_EXCEEDED:
                message = context.getString(R.string.conflict_reason_cloud_operation_user_rate_limit_exceeded);
                break;
            case PARTIAL_FILE_ERROR:
                message = context.getString(R.string.conflict_reason_cloud_file_partial_file_error);
                break;
            case PATH_NOT_FOUND:
                message = context.getString(R.string.conflict_reason_cloud_file_not_found);
                break;
            case QUOTA_EXCEEDED:
                message = context.getString(R.string.conflict_reason_cloud_quota_exceeded);
                break;
            case MALWARE:
                message = context.getString(R.string.conflict_reason_cloud_malware);
                break;
            case FILE_NOT_DOWNLOADABLE:
                message = context.getString(R.string.conflict_reason_cloud_not_downloadable);
                break;
            case NOT_DOWNLOADED:
                message = context.getString(R.string.conflict_reason_cloud_not_downloaded);
                break;
            case OPERATION_NOT_SUPPORTED:
                message = context.getString(R.string.conflict_reason_cloud_operation_not_supported);
                break;
            case NO_INTERNET_CONNECTION:
                message = context.getString(R.string.dialog_no_internet_message);
                break;
            case NO_GOOGLE_PLAY_SERVICES:
                message = context.getString(R.string.conflict_reason_cloud_no_google_play_services);
                break;
            case ALREADY_EXISTS:
                message = context.getString(R.string.conflict_reason_cloud_already_exist);
                break;
            case TARGET_NAME_ALREADY_EXISTS:
                // Names the file the target would have. Encryption and upload-after-encryption
                // append .espe, so report.pdf becomes report.pdf.espe. Decryption strips a
                // trailing .espe and leaves other names unchanged. Upload and download use the
                // title as is.
                switch (operation) {
                    case ENCRYPTION:
                    case UPLOAD_AFTER_ENCRYPTION:
                        message = context.getString(R.string.conflict_reason_cloud_encrypt_target_name_already_exists, fileTitle + ".espe");
                        break;
                    case DECRYPTION:
                        message = context.getString(R.string.conflict_reason_cloud_decrypt_target_name_already_exists, StringUtils.removeEnd(fileTitle, ".espe"));
                        break;
                    case UPLOAD:
                        message = context.getString(R.string.conflict_reason_cloud_upload_target_name_already_exists, fileTitle);
                        break;
                    case DOWNLOAD:
                        message = context.getString(R.string.conflict_reason_cloud_download_target_name_already_exists, fileTitle);
                        break;
                }
                break;
            case CLOUD_REVISION_EQUALS:
                message = context.getString(R.string.conflict_reason_cloud_file_revision_equals);
                break;
            case CLOUD_REVISION_DIFFERENT:
                message = context.getString(R.string.conflict_reason_cloud_file_revision_different);
                break;
            case APP_DATA_DIR_NOT_AVAILABLE:
                message = context.getString(R.string.conflict_reason_app_data_dir_not_available);
                break;
            case CERTIFICATE_VALIDATION_EXCEPTION:
               message = context.getString(R.string.conflict_reason_cloud_invalid_time_settings);
               break;
            case UNKNOWN:
                message = context.getString(R.string.conflict_reason_cloud_unknown);
                break;
            case OPERATION_CANCELED:
                break;
            case FILE_NAME_INCORRECT:
                message = context.getString(R.string.invalid_name);
                break;
            case TRASHED:
                message = context.getString(R.string.conflict_reason_cloud_trashed_item);
                break;
            case NOT_TRASHED:
                message = context.getString(R.string.conflict_reason_cloud_not_trashed);
                break;
            case OPERATION_BLOCKED_TEMPORARY:
                message = context.getString(R.string.conflict_reason_cloud_operation_blocked_temporary);
                break;
            case ITEM_NAME_TOO_LONG:
                message = context.getString(R.string.conflict_reason_cloud_item_name_too_long);
                break;
            case SYNC_ITEM_MOVE_FAILURE:
                message = context.getString(R.string.conflict_reason_cloud_sync_item_move_failure);
                break;
            case CYCLICAL_FOLDER_STRUCTURE:
                message = context.getString(R.string.conflict_reason_cloud_cyclical_folder_structure);
                break;
            case ACCESS_DENIED_ITEM_LOCKED:
                message = context.getString(R.string.conflict_reason_cloud_access_denied_item_locked);
                break;
            case NOT_ALLOWED:
                message = context.getString(R.string.conflict_reason_cloud_not_allowed);
                break;
            // Constants without a case, such as INVALID_ACCOUNT_CRED, get the generic cloud
            // unknown text.
            default:
                message = context.getString(R.string.conflict_reason_cloud_unknown);
        }
        return message;
    }

    /**
     * Debug text only. Reason and operation are printed only for items with a local reason, so
     * cloud-only items show just the source path.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName() + ": {\n");
        sb.append("Source path: ").append(getSrcPath()).append("\n");
        if (getReason() != null) {
            sb.append("Conflict reason: ").append(getReason().name()).append("\n");
            sb.append("Operation: ").append(getOperation().name()).append("}\n");
        }
        return sb.toString();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * operation must be non-null because its name is written unconditionally. The reader depends
     * on the exact order of the calls below.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.srcPath);
        dest.writeString(destPath);
        dest.writeString(fileTitle);
        dest.writeString(errorMessageForInternalLog);
        dest.writeString(operation.name());
        dest.writeString(conflictReason != null ? conflictReason.name() : null);
        dest.writeByte(this.isFolder ? (byte) 1 : (byte) 0);
        // The byte is derived from the values as well as the flag, so cloudStorage and cloudError
        // are kept for items from constructors that never set hasCloudInfo. The reader then
        // restores hasCloudInfo as true for any item with cloud data.
        boolean writeCloudInfo = hasCloudInfo || cloudStorage != null || cloudError != null;
        dest.writeByte(writeCloudInfo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCloudItem ? (byte) 1 : (byte) 0);

        // Both cloud names, each possibly null, are written exactly when the hasCloudInfo byte
        // is 1, which is what the reader decides from.
        if (writeCloudInfo) {
            dest.writeString(cloudStorage != null ? cloudStorage.name() : null);
        }

        if (writeCloudInfo) {
            dest.writeString(cloudError != null ? cloudError.name() : null);
        }
        dest.writeInt(errorCode);
        // writeBundle accepts null and readBundle then returns null, so an item that never created
        // additionalData comes back with a null field.
        dest.writeBundle(additionalData);
    }

    /**
     * Common contract for both reason enums: a localized short title for the error.
     */
    private interface ErrorReasonTitle {
        String getErrorTitle(Context context);
    }

    /**
     * Constant names are stored both in parcels and as the state name given to the details
     * constructor, so renaming or removing one breaks reading of stored items. Only names are
     * stored, not declaration order.
     */
    public enum ConflictReason implements ErrorReasonTitle {
        NOT_ENOUGH_SPACE(R.string.local_error_title_not_enough_space),
        FILE_EXISTS(R.string.local_error_title_file_exists),
        FILE_NOT_EXISTS(R.string.local_error_title_file_not_exists),
        APP_DATA_DIR_NOT_AVAILABLE(R.string.cloud_error_title_app_data_dir_not_available),
        DEST_PATH_UNKNOWN(R.string.local_error_title_dest_path_unknown),
        FILE_COPIED_NOT_FULLY(R.string.local_error_title_file_copied_not_fully),
        SRC_FILE_NOT_DELETED(R.string.local_error_title_src_file_not_deleted),
        KITKAT_RESTRICTION(R.string.local_error_title_kitkat_restriction),
        CONTAINS_UNDER_OPERATION_ITEMS(R.string.local_error_title_contains_under_operation_items),
        NO_WRITE_PERMISSION(R.string.local_error_title_no_write_permission),
        FILE_IS_BUSY(R.string.local_error_title_file_is_busy),
        FOLDER_IS_NOT_EMPTY(R.string.local_error_title_folder_is_not_empty),
        ALREADY_ENCRYPTED(R.string.local_error_title_already_encrypted),
        ENCRYPTED_DIFF_MODE(R.string.local_error_title_encrypted_diff_mode),
        ENCRYPTED_WITH_CURRENT_PASSWORD(R.string.local_error_title_encrypted_with_current_password),
        NOT_ENCRYPTED(R.string.local_error_title_not_encrypted),
        UNDECRYPTABLE(R.string.local_error_title_undecryptable),
        UNDECRYPTABLE_DIFF_PASS(R.string.local_error_title_undecryptable_diff_pass),
        UNDECRYPTABLE_DIFF_STRENGTH(R.string.local_error_title_undecryptable_diff_strength),
        ENCRYPTION_FAILED(R.string.local_error_title_encryption_failed),
        DECRYPTION_FAILED(R.string.local_error_title_decryption_failed),
        NO_ENCRYPT_KEY(R.string.local_error_title_no_encrypt_key),
        EXCEEDS_SIZE_LIMIT(R.string.local_error_title_exceeded_file_size_limit),
        SOURCE_FILE_CORRUPTED(R.string.local_error_title_src_file_corrupted),
        OPERATION_INTERRUPTED(R.string.local_error_title_operation_interrupted),
        SOURCE_FILE_MODIFIED(R.string.local_error_title_source_file_modified),
        TEMP_TARGET_FILE_MODIFIED(R.string.local_error_title_temp_target_file_modified),
        TEMP_TARGET_FILE_GONE(R.string.local_error_title_temp_target_file_gone),
        TEMP_TARGET_FILE_WRITE_ERROR(R.string.local_error_title_temp_target_file_write_error),
        COPY_MOVE_TARGET_FILE_MODIFIED(R.string.local_error_title_copy_move_target_file_modified),
        COPY_MOVE_TARGET_FILE_GONE(R.string.local_error_title_copy_move_target_file_gone),
        FILE_IS_NOT_DOWNLOADED(R.string.cloud_error_title_file_not_downloaded),
        OPERATION_NOT_SUPPORTED(R.string.local_error_title_operation_not_supported),
        ON_TRIM_MEMORY(R.string.local_error_title_on_trim_memory),
        OPERATION_CANCELED(R.string.operation_canceled),
        UNKNOWN(R.string.local_error_title_unknown),
        ERROR_100(R.string.local_error_title_error_100),
        INTERNAL_ERROR_HAS_OCCURRED(R.string.local_error_title_internal_error_has_occurred),
        ERROR_102(R.string.local_error_title_error_102),
        MEDIA_UNMOUNTED(R.string.local_error_title_storage_unmounted);

        /**
         * String resource id of the title; 0 would make getErrorTitle fall back to the constant
         * name.
         */
        int errorTitleMessageId = 0;

        ConflictReason(int errorTitleMessageId) {
            this.errorTitleMessageId = errorTitleMessageId;
        }

        @Override
        public String getErrorTitle(Context context) {
            if (errorTitleMessageId == 0)
                return name();
            return context.getString(errorTitleMessageId);
        }
    }

    /**
     * Some names, such as UNKNOWN and OPERATION_CANCELED, also exist in ConflictReason; they stay
     * separate because each is parsed with its own enum's valueOf. QUOTA_EXCEEDED and
     * DOWNLOAD_QUOTA_EXCEEDED share a title resource but get different messages.
     */
    public enum CloudError implements ErrorReasonTitle {
        ACCOUNT_UNLINKED(R.string.cloud_error_title_account_unlinked),
        INVALID_ACCOUNT_CRED(R.string.cloud_error_title_invalid_account_cred),
        NO_CONNECT_TO_CLOUD(R.string.cloud_error_title_no_connect_to_cloud),
        CLOUD_SERVER_DOWN(R.string.cloud_error_title_cloud_server_down),
        NO_GOOGLE_PLAY_SERVICES(R.string.cloud_error_title_no_google_play_services),
        NO_INTERNET_CONNECTION(R.string.cloud_error_title_no_internet_connection),
        CERTIFICATE_VALIDATION_EXCEPTION(R.string.cloud_error_title_invalid_time_settings),
        PATH_NOT_FOUND(R.string.cloud_error_title_path_not_found),
        NOT_DOWNLOADED(R.string.cloud_error_title_file_not_downloaded),
        BAD_REQUEST(R.string.cloud_error_title_bad_request),
        ALREADY_EXISTS(R.string.cloud_error_title_already_exists),
        TARGET_NAME_ALREADY_EXISTS(R.string.cloud_error_title_encrypt_decrypt_target_name_already_exists),
        PARTIAL_FILE_ERROR(R.string.cloud_error_title_partial_file_error),
        CLOUD_REVISION_EQUALS(R.string.cloud_error_title_cloud_revisions_equals),
        CLOUD_REVISION_DIFFERENT(R.string.cloud_error_title_cloud_revisions_different),
        LOCAL_FILE_IN_CLOUD_CONFLICT_STATE_K1(R.string.cloud_error_title_local_file_in_conflict_K1),
        LOCAL_FILE_IN_CLOUD_CONFLICT_STATE_K2(R.string.cloud_error_title_local_file_in_conflict_K2),
        LOCAL_FILE_IN_CLOUD_CONFLICT_STATE_M(R.string.cloud_error_title_local_file_in_conflict_M),
        FILE_SIZE_LIMIT(R.string.cloud_error_title_file_size_limit),
        QUOTA_EXCEEDED(R.string.cloud_error_title_download_quota_exceeded),
        DOWNLOAD_QUOTA_EXCEEDED(R.string.cloud_error_title_download_quota_exceeded),
        INSUFFICIENT_PERMISSIONS(R.string.cloud_error_title_insufficient_permissions),
        INSUFFICIENT_LOCAL_STORAGE(R.string.cloud_error_title_insufficient_local_storage),
        INSUFFICIENT_CLOUD_STORAGE(R.string.cloud_error_title_insufficient_cloud_storage),
        RATE_LIMIT_EXCEEDED(R.string.cloud_error_title_rate_limit_exceeded),
        USER_RATE_LIMIT_EXCEEDED(R.string.cloud_error_title_user_rate_limit_exceeded),
        OPERATION_REJECTED_BY_CLOUD(R.string.cloud_error_title_operation_rejected_by_cloud),
        APP_BLACKLISTED_BY_CLOUD(R.string.cloud_error_title_app_blacklisted_by_cloud),
        APP_NOT_CONFIGURED_IN_CONSOLE(R.string.cloud_error_title_app_not_configured_in_console),
        MALWARE(R.string.cloud_error_title_malware),
        OPERATION_NOT_SUPPORTED(R.string.cloud_error_title_operation_not_supported),
        FILE_NOT_DOWNLOADABLE(R.string.cloud_error_title_file_not_downloadable),
        FILE_SPECIFIC_CLOUD_FORMAT(R.string.cloud_error_title_file_specific_cloud_format),
        ERROR_IN_LOCAL_DB(R.string.cloud_error_title_error_in_local_db),
        HTTP_ERROR(R.string.cloud_error_title_http_error),
        INTERNAL_APPLICATION_ERROR(R.string.cloud_error_title_internal_application_error),
        LOCAL_FILE_NOT_EXISTS(R.string.cloud_error_title_local_file_not_exist),
        CANT_CREATE_LOCAL_FILE(R.string.cloud_error_title_cant_create_local_file),
        APP_DATA_DIR_NOT_AVAILABLE(R.string.cloud_error_title_app_data_dir_not_available),
        FILE_NAME_INCORRECT(R.string.cloud_error_title_file_name_incorrect),
        OPERATION_CANCELED(R.string.local_error_title_operation_canceled),
        TRASHED(R.string.cloud_error_title_trashed_item),
        NOT_TRASHED(R.string.cloud_error_title_not_trashed_item),
        OPERATION_BLOCKED_TEMPORARY(R.string.cloud_error_title_operation_blocked_temporary),
        ITEM_NAME_TOO_LONG(R.string.cloud_error_title_item_name_too_long),
        SYNC_ITEM_MOVE_FAILURE(R.string.cloud_error_title_sync_item_move_failure),
        CYCLICAL_FOLDER_STRUCTURE(R.string.cloud_error_title_cyclical_folder_structure),
        ACCESS_DENIED_ITEM_LOCKED(R.string.cloud_error_title_access_denied_item_locked),
        NOT_ALLOWED(R.string.cloud_error_title_not_allowed),
        UNKNOWN(R.string.cloud_error_title_unknown);

        int errorTitleMessageId = 0;

        CloudError(int errorTitleMessageId) {
            this.errorTitleMessageId = errorTitleMessageId;
        }

        @Override
        public String getErrorTitle(Context context) {
            if (errorTitleMessageId == 0)
                return name();
            return context.getString(errorTitleMessageId);
        }
    }


}
