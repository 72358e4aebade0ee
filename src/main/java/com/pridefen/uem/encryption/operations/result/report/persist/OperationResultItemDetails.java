/*
 * Stores one file's outcome within an operation result as an ORMLite row, with its paths, titles,
 * size, folder and cloud flags, storage type and an integer parameter. Each row points to its
 * OperationResultEntry through the result_entry column, which lets the entry's foreign collection
 * load it. The same fields, apart from the entry link, travel through a Parcel.
 * saveFileDetailsToDB inserts a row through the shared database helper and logs SQL errors instead
 * of throwing them.
 */
package com.pridefen.uem.encryption.operations.result.report.persist;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "result_item_details")
public class OperationResultItemDetails implements Parcelable {

    /**
     * Assigned by the database on insert; it stays 0 for objects built with the short constructor
     * until they are saved.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private int _id;

    @DatabaseField(columnName = FILE_PATH)
    private String filePath;

    @DatabaseField(columnName = FILE_TITLE)
    private String fileTitle;

    @DatabaseField(columnName = DEST_PATH)
    private String destPath;

    @DatabaseField(columnName = IS_FOLDER)
    private boolean isFolder;

    @DatabaseField(columnName = SIZE)
    private long size;

    @DatabaseField(columnName = IS_CLOUD_ITEM)
    private boolean isCloudItem;

    @DatabaseField(columnName = STORAGE_TYPE)
    private String storageType;

    @DatabaseField(columnName = PARAM_1)
    private int param1;

    @DatabaseField(columnName = FILE_TITLE_FOR_MESSAGE)
    private String fileTitleForMessage;

    private static final String RESULT_ENTRY = "result_entry";

    /**
     * setResultItemDetails sets this back-reference when details are attached; foreignAutoCreate
     * makes ORMLite insert the entry first if it has no id.
     */
    @DatabaseField(columnName = RESULT_ENTRY, foreign = true, foreignAutoCreate = true)
    private OperationResultEntry entry;

    private static final String _ID = "_id";
    private static final String FILE_PATH = "file_path";
    private static final String FILE_TITLE = "file_title";
    private static final String DEST_PATH = "dest_path";
    private static final String IS_FOLDER = "is_folder";
    private static final String SIZE = "size";
    private static final String IS_CLOUD_ITEM = "is_cloud_item";
    private static final String STORAGE_TYPE = "storage_type";
    private static final String PARAM_1 = "param_1";
    private static final String FILE_TITLE_FOR_MESSAGE = "file_title_for_message";

    /**
     * ORMLite needs a no-argument constructor to build rows it reads.
     */
    public OperationResultItemDetails() {
    }

    public OperationResultItemDetails(String filePath, String fileTitle, String destPath, boolean isFolder, long size, boolean isCloudItem, String storageType, int param1, String fileTitleForMessage) {
        this.filePath = filePath;
        this.fileTitle = fileTitle;
        this.destPath = destPath;
        this.isFolder = isFolder;
        this.size = size;
        this.isCloudItem = isCloudItem;
        this.storageType = storageType;
        this.param1 = param1;
        this.fileTitleForMessage = fileTitleForMessage;
    }

    /**
     * Fills every column, including the id and the entry link, by delegating the plain fields to
     * the short constructor.
     */
    public OperationResultItemDetails(
            int _id,
            String filePath,
            String fileTitle,
            String destPath,
            boolean isFolder,
            long size,
            boolean isCloudItem,
            String storageType,
            int param1,
            String fileTitleForMessage,
            OperationResultEntry entry) {
        this(filePath, fileTitle, destPath, isFolder, size, isCloudItem, storageType, param1, fileTitleForMessage);
        this._id = _id;
        this.entry = entry;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the entry link is not parceled
     * and stays null after unparceling.
     */
    protected OperationResultItemDetails(Parcel in) {
        this._id = in.readInt();
        this.filePath = in.readString();
        this.fileTitle = in.readString();
        this.destPath = in.readString();
        // Booleans travel as bytes, and any non-zero byte reads back as true.
        this.isFolder = in.readByte() != 0;
        this.size = in.readLong();
        this.isCloudItem = in.readByte() != 0;
        this.storageType = in.readString();
        this.param1 = in.readInt();
        this.fileTitleForMessage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The _id is written too, so an unparceled copy keeps the row identity of a saved item.
        dest.writeInt(this._id);
        dest.writeString(this.filePath);
        dest.writeString(this.fileTitle);
        dest.writeString(this.destPath);
        dest.writeByte(this.isFolder ? (byte) 1 : (byte) 0);
        dest.writeLong(this.size);
        dest.writeByte(this.isCloudItem ? (byte) 1 : (byte) 0);
        dest.writeString(this.storageType);
        dest.writeInt(this.param1);
        dest.writeString(this.fileTitleForMessage);
    }

    public static final Parcelable.Creator<OperationResultItemDetails> CREATOR = new Parcelable.Creator<OperationResultItemDetails>() {
        @Override
        public OperationResultItemDetails createFromParcel(Parcel source) {
            return new OperationResultItemDetails(source);
        }

        @Override
        public OperationResultItemDetails[] newArray(int size) {
            return new OperationResultItemDetails[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isCloudItem() {
        return isCloudItem;
    }

    public void setCloudItem(boolean cloudItem) {
        isCloudItem = cloudItem;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public int getParam1() {
        return param1;
    }

    public void setParam1(int param1) {
        this.param1 = param1;
    }

    public String getFileTitleForMessage() {
        return fileTitleForMessage;
    }

    public void setFileTitleForMessage(String fileTitleForMessage) {
        this.fileTitleForMessage = fileTitleForMessage;
    }

    public OperationResultEntry getEntry() {
        return entry;
    }

    public void setEntry(OperationResultEntry entry) {
        this.entry = entry;
    }

    /**
     * The null checks throw before any database access. An SQL failure is logged with its message
     * and swallowed, so callers cannot tell whether the insert happened. The helper is always
     * released in finally to balance getHelper.
     */
    public static void saveFileDetailsToDB(OperationResultItemDetails details, Context context) throws NullPointerException{
        if (details == null) {
            throw new NullPointerException(OperationResultItemDetails.class.getSimpleName() + " param is null");
        }
        if (context == null) {
            throw new NullPointerException(Context.class.getSimpleName() + " param is null");
        }
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            databaseHelper.getResultFileDetails().createIfNotExists(details);
        } catch (SQLException e) {
            Log.d("encryption.DATABASE", "OperationResultItemDetails.saveFileDetailsToDB failed: " + e.getMessage());
        } finally {
            OpenHelperManager.releaseHelper();
            Log.d("encryption.DATABASE", "OperationResultItemDetails.saveFileDetailsToDB released Helper");
        }
    }
}
