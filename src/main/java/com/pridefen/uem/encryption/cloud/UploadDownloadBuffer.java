/*
 * Models one file or folder, either on a cloud storage or on the device, that is queued for upload
 * or download as a process item, and holds its paths, size, flags, cloud header and per-state
 * conflict flags. Every constructor except the Parcel one funnels into the private (storage, path)
 * constructor. That constructor decides cloud versus device by whether the storage is null and
 * seeds the conflict map with None. Folders keep child buffers, whose sizes and count feed the
 * processable size and the file count. Instances cross Android component boundaries as Parcels, so
 * writeToParcel and the Parcel constructor must keep one field order.
 */
package com.pridefen.uem.encryption.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.ProcessInfoCollector;
import com.pridefen.uem.encryption.operations.processitem.AbstractProcessItem;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.operations.processitem.CloudHeaderImpl;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.google.common.collect.HashMultimap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * itemHeader, itemProcessInfo and operationToDo are not declared here and are inherited through
 * AbstractProcessItem; the header setters below mirror changes into itemHeader whenever it is
 * present.
 */
public class UploadDownloadBuffer extends AbstractProcessItem  {
    /**
     * Only the private constructor fills this from its path argument, and only when a storage is
     * given; otherwise that argument goes to pathOnDevice.
     */
    private String pathOnCloud;

    private CloudStorages cloudStorage;

    /**
     * Returned as-is as the total size; for folders, the processable size is instead summed from
     * the children.
     */
    private long size = 0;

    private boolean isDownloaded;
    private boolean isFolder;
    private boolean isCloudItem;
    private String fileTitle;
    private String pathOnDevice;
    private String userVisiblePath;
    private String pathOfIDs;
    private boolean encryptBeforeOperation;
    private boolean operationHandledSuccess = false;
    private CloudHeaderImpl cloudHeader;
    /**
     * The Boolean records whether that state is resolved: None is always stored as true, and a
     * newly added state is stored as false unless a flag is given. The add methods remove the
     * opposite flag before putting, so each state keeps a single value in the multimap.
     */
    private HashMultimap<CloudFilesConflictStates, Boolean> cloudConflictStates;
    private CopyOnWriteArrayList<UploadDownloadBuffer> childFiles;
    /**
     * One counter shared by all instances, so each new buffer, including one rebuilt from a
     * Parcel, takes the next number. The number is never written to the Parcel, so it is not kept
     * across parceling.
     */
    final static AtomicLong seq = new AtomicLong(0);
    final long sequenceNumber = seq.getAndIncrement();

    public static final Parcelable.Creator<UploadDownloadBuffer> CREATOR = new Parcelable.Creator<UploadDownloadBuffer>() {
        @Override
        public UploadDownloadBuffer createFromParcel(Parcel in) {
            return new UploadDownloadBuffer(in);
        }

        @Override
        public UploadDownloadBuffer[] newArray(int size) {
            return new UploadDownloadBuffer[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, and each boolean travels as a
     * byte where 1 means true. Changing the order on one side only shifts every later read.
     */
    private UploadDownloadBuffer(Parcel in){
        pathOnCloud = in.readString();
        size = in.readLong();
        cloudStorage = (CloudStorages)in.readSerializable();
        isDownloaded = in.readByte()==1;
        isFolder = in.readByte()==1;
        isCloudItem = in.readByte()==1;
        fileTitle = in.readString();
        pathOnDevice = in.readString();
        userVisiblePath = in.readString();
        pathOfIDs = in.readString();
        encryptBeforeOperation = in.readByte()==1;
        operationHandledSuccess = in.readByte() == 1;
        cloudHeader = in.readParcelable(CloudHeaderImpl.class.getClassLoader());
        cloudConflictStates = (HashMultimap)in.readSerializable();
        // The child list is written only for folders, so it is read back only for folders.
        if(isFolder){
            childFiles = new CopyOnWriteArrayList<UploadDownloadBuffer>();
            in.readList(childFiles, UploadDownloadBuffer.class.getClassLoader());
        }

    }

    /**
     * Example: (null, "/sdcard/a.txt") yields isCloudItem false, pathOnDevice "/sdcard/a.txt" and
     * pathOnCloud null, while a non-null storage stores the same string as pathOnCloud. Either way
     * the conflict map starts as {None=true}.
     */
    private UploadDownloadBuffer(CloudStorages storage, String pathToCloudOrFS){
        cloudStorage = storage;
        if(cloudStorage != null) {
            isCloudItem = true;
            pathOnCloud = pathToCloudOrFS;
        }else{
            isCloudItem = false;
            pathOnDevice = pathToCloudOrFS;
        }
        cloudConflictStates = HashMultimap.create();
        cloudConflictStates.put(CloudFilesConflictStates.None, true);
    }

    /**
     * The path handed on depends on the header's cloud type, but the cloud header is built from
     * all the header's paths. userVisiblePath and pathOfIDs on this object stay unset. The cast
     * requires the header to be an IconifiedListItemHeader.
     */
    public UploadDownloadBuffer(ItemHeader header) {
        this(header.getCloudType(), header.getCloudType() != null ? header.getPath_on_cloud() : header.getPath_on_device());
        itemHeader = (IconifiedListItemHeader) header;
        cloudHeader = new CloudHeaderImpl(header.getName(), header.getPath_on_cloud(), header.getPath_on_device(), header.getPath_of_IDs(), header.getUser_visible_path(), header.getCloudType());
        fileTitle = cloudHeader.getName();
        isFolder = header.isFolder();
    }
    public UploadDownloadBuffer(ItemHeader header, long sze) {
        this(header);
        size = sze;
    }

    /**
     * Always passes path_on_cloud; if the header has no cloud type, that string lands in
     * pathOnDevice.
     */
    public UploadDownloadBuffer(CloudHeader header){
        this(header.getCloudType(), header.getPath_on_cloud());
        cloudHeader = new CloudHeaderImpl(header);
        fileTitle = header.getName();
    }

    public CloudStorages getCloudStorage() {
        return cloudStorage;
    }

    /**
     * Does not update isCloudItem or move the path between fields, yet getActiveItemPath chooses
     * its path from this value.
     */
    public void setCloudStorage(CloudStorages cloudStorage){
        this.cloudStorage = cloudStorage;
    }

    /**
     * Creates the child list the first time the item becomes a folder; clearing the flag keeps any
     * existing list.
     */
    public void setIsFolder(boolean isFolder){
        this.isFolder = isFolder;
        if(isFolder && childFiles == null){
            childFiles = new CopyOnWriteArrayList<UploadDownloadBuffer>();
        }
    }
    public String getName() {
        return fileTitle;
    }

    @Override
    public String getPath_on_device() {
        return pathOnDevice;
    }

    @Override
    public String getUser_visible_path() {return userVisiblePath;}

    @Override
    public void setPath_on_device(String path_on_device) {
        pathOnDevice = path_on_device;
        if (itemHeader != null)
            itemHeader.setPath_on_device(pathOnDevice);
    }

    @Override
    public void setUser_visible_path(String user_visible_path) {
        userVisiblePath = user_visible_path;
        if (itemHeader != null)
            itemHeader.setUser_visible_path(userVisiblePath);
    }
    public UploadDownloadBuffer(CloudStorages storages, String pathToCloudOrFS,long size){
        this(storages,pathToCloudOrFS);
        this.size = size;
    }

    public UploadDownloadBuffer(CloudStorages storage, String pathToCloudOrOFFS,long size, boolean enc){
        this(storage,pathToCloudOrOFFS,size);
        encryptBeforeOperation = enc;
    }

    /**
     * The properties path goes through the private constructor, so it is stored as the cloud path
     * only when storages is non-null.
     */
    public UploadDownloadBuffer(CloudStorages storages, CloudFileProperties properties) {
        this(storages,properties.getPath(),properties.getSize());
        this.fileTitle = properties.getTitle();
        isFolder = properties.isDirectory();
    }

    public UploadDownloadBuffer(CloudStorages storages, CloudFileProperties properties, boolean enc) {
        this(storages,properties);
        encryptBeforeOperation = enc;
    }

    /**
     * The flag is not forwarded through the chain, so it is set last, after the other constructors
     * have run.
     */
    public UploadDownloadBuffer(CloudStorages storages, CloudFileProperties properties, boolean enc, boolean operationHandledSuccess) {
        this(storages,properties,enc);
        this.operationHandledSuccess = operationHandledSuccess;
    }
    public void setPathOnCloud(String pathOnCloud) {
        this.pathOnCloud = pathOnCloud;
        if(itemHeader!=null)
            itemHeader.setPath_on_cloud(pathOnCloud);
    }

    public String getPath_on_cloud() {
        return pathOnCloud;
    }

    public String getPath_of_IDs(){
        return pathOfIDs;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public CloudStorages getCloudType() {
        return cloudStorage;
    }

    @Override
    public long getTotalFolderOrFileSize() {
        return size;
    }

    /**
     * Adds each direct child's own size field. For example, children of 10 and 25 give 35, and a
     * folder with no list gives 0. A child folder contributes its own size value, not a sum over
     * its children.
     */
    @Override
    public long getProcessableFolderOrFileSize() {
        long fullSize = 0;
        if (isFolder()) {
            if (childFiles != null) {
                for (UploadDownloadBuffer item : childFiles) {
                    fullSize += item.size;
                }
            }
        } else {
            fullSize = size;
        }

        return fullSize;
    }

    @Override
    public long getProcessableFolderOrFileSizeWithoutUploadSize() {
        return 0;
    }

    /**
     * Delegates to itemProcessInfo, which initForOperation fills, so that call has to come first.
     */
    @Override
    public HashMap<ConflictItem.ConflictReason, HashSet<ConflictItem>> getInternalConflicts() {
        return itemProcessInfo.getInternalConflicts();
    }

    @Override
    public boolean isItemInConflict() {
        return false;
    }

    @Override
    public boolean isItemConfictThisConflict(ConflictItem.ConflictReason conflictReason) {
        return false;
    }

    @Override
    public ConflictItem getDirectConflict() {
        return null;
    }

    /**
     * Counts direct children only, so a folder holding two subfolders reports 2; a folder with no
     * list reports 0, and a file reports 1.
     */
    @Override
    public long getFilesCountToProcess() {
        long filesCount = 0;
        if (isFolder()) {
            if (childFiles != null) {
                filesCount = childFiles.size();
            }
        } else {
            filesCount = 1;
        }
        return filesCount;
    }

    @Override
    public int getFilesInCurrentFolder() {
        return 0;
    }

    @Override
    public HashSet<String> getFilesToProcess() {
        return null;
    }

    @Override
    public HashMap<String, String[]> getFoldersAndFilesToProcess() {
        return null;
    }

    @Override
    public String getMarkerablePath() {
        return null;
    }

    @Override
    public String getMarkerableDestPath() {
        return null;
    }

    @Override
    public HashMap<String, CloudHeader[]> getCloudFilesToFolderMap() {
        return null;
    }

    @Override
    public void setUploadAfterSuccessMainOperation(boolean upload) {

    }

    @Override
    public boolean isUploadAfterSuccessMainOperation() {
        return true;
    }

    /**
     * Stores the info the collector gathers for the current item header, which
     * getInternalConflicts then reads.
     */
    @Override
    public void initForOperation(ProcessInfoCollector sandwichHelper) {
        itemProcessInfo = sandwichHelper.collectInfo(getItemHeader());
    }

    @Override
    public IconifiedListItemHeader getItemHeader() {
        return itemHeader;
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.Cloud;
    }

    @Override
    public void setInProgressMarker() {

    }

    @Override
    public void setOperationMarkerActive() {

    }

    @Override
    public void resetOperationMarker() {

    }

    @Override
    public void resetProgressMarker() {

    }

    public boolean isCloudItem() {
        return this.isCloudItem;
    }

    public void setIsCloudItem(boolean isCloudItem) {
        this.isCloudItem = isCloudItem;
    }

    public boolean isDownloaded() {
        return this.isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public boolean isEncryptBeforeOperation() {
        return encryptBeforeOperation;
    }

    public void setEncryptBeforeOperation(boolean encryptBeforeOperation) {
        this.encryptBeforeOperation = encryptBeforeOperation;
    }

    /**
     * Replaces the whole map with each given state marked unresolved (false). An empty set leaves
     * an empty map, with no None entry.
     */
    public void setCloudConflictStates(HashSet<CloudFilesConflictStates> cloudConflictStates) {
        this.cloudConflictStates = HashMultimap.create();
        for(CloudFilesConflictStates state:cloudConflictStates){
            this.cloudConflictStates.put(state, false);
        }
    }

    @Override
    public HashMultimap<CloudFilesConflictStates, Boolean> getCloudItemConflictsMap() {
        return cloudConflictStates;
    }

    @Override
    public void setCloudItemConflictsMap(HashMultimap<CloudFilesConflictStates, Boolean> states) {
         this.cloudConflictStates = states;
    }

    /**
     * Adding None resets the map to {None=true}. Any other state drops None and any resolved entry
     * for that state, then stores it as unresolved. Example: {None=true} plus S gives {S=false},
     * and adding S again leaves {S=false}. A null map is created first, so this also works after
     * setCloudItemConflictsMap(null).
     */
    @Override
    public void addCloudConflictState(CloudFilesConflictStates state) {
        if(cloudConflictStates==null){
            cloudConflictStates = HashMultimap.create();
        }
        if(state.equals(CloudFilesConflictStates.None)){
            cloudConflictStates.clear();
            cloudConflictStates.put(CloudFilesConflictStates.None, true);
        }else{
            if(state != CloudFilesConflictStates.None){
                cloudConflictStates.removeAll(CloudFilesConflictStates.None);
            }
            if(cloudConflictStates.containsKey(state)){
                cloudConflictStates.remove(state,true);
            }
            cloudConflictStates.put(state,false);
        }
    }

    /**
     * Removes the opposite flag before putting, so S=false followed by add(S, true) leaves only
     * S=true. isResolved must not be null, because it is negated.
     */
    public void addCloudConflictState(CloudFilesConflictStates state, Boolean isResolved) {
        if(cloudConflictStates==null){
            cloudConflictStates = HashMultimap.create();
        }
        if(state.equals(CloudFilesConflictStates.None)){
            cloudConflictStates.clear();
            cloudConflictStates.put(CloudFilesConflictStates.None, true);
        }else{
            cloudConflictStates.removeAll(CloudFilesConflictStates.None);
            cloudConflictStates.remove(state,!isResolved);
            cloudConflictStates.put(state,isResolved);
        }
    }

    public boolean isOperationHandledSuccess() {
        return operationHandledSuccess;
    }

    public void setOperationHandledSuccess(boolean operationHandledSuccess) {
        this.operationHandledSuccess = operationHandledSuccess;
    }

    /**
     * Picks the path by whether cloudStorage is null rather than by isCloudItem, matching how the
     * private constructor placed the path.
     */
    public String getActiveItemPath() {
        return getCloudStorage() == null ? pathOnDevice : pathOnCloud;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Lazily creates the list for folders. A non-folder that never had a list returns null, so
     * callers must check before iterating.
     */
    public CopyOnWriteArrayList<UploadDownloadBuffer> getChildFiles() {

        if(isFolder() && childFiles==null)
            childFiles = new CopyOnWriteArrayList<>();

        return childFiles;
    }

    /**
     * The field order here is the contract the Parcel constructor reads back, so any new field
     * must be added at the same point on both sides.
     */
    public void writeToParcel(Parcel dest, int flags){
        dest.writeString(pathOnCloud);
        dest.writeLong(size);
        dest.writeSerializable(cloudStorage);
        dest.writeByte(isDownloaded ? (byte)1 : (byte)0);
        dest.writeByte(isFolder ? (byte)1 : (byte)0);
        dest.writeByte((byte)(isCloudItem ?1:0));
        dest.writeString(fileTitle);
        dest.writeString(pathOnDevice);
        dest.writeString(userVisiblePath);
        dest.writeString(pathOfIDs);
        dest.writeByte(encryptBeforeOperation?(byte)1:(byte)0);
        dest.writeByte(operationHandledSuccess?(byte)1:(byte)0);
        dest.writeParcelable(cloudHeader,0);
        // A null map is replaced with {None=true} before writing, so the reading side always
        // receives a map. This also changes this object's own state.
        if(cloudConflictStates == null){
            cloudConflictStates = HashMultimap.create();
            cloudConflictStates.put(CloudFilesConflictStates.None, true);
        }
        dest.writeSerializable(cloudConflictStates);
        // Children are written last, and only for folders.
        if(isFolder) {
            dest.writeList(childFiles);
        }
    }

    /**
     * Built on demand, only for cloud items, from the fields as they are at the first call. Later
     * path changes are not reflected once it exists, and device items without a header get null.
     */
    public CloudHeaderImpl getCloudHeader() {
        if (isCloudItem() && cloudHeader == null) {
            CloudHeaderImpl cloudHeaderImpl = new CloudHeaderImpl(fileTitle, pathOnCloud, pathOnDevice, pathOfIDs, userVisiblePath, cloudStorage);
            this.cloudHeader = cloudHeaderImpl;
        }

        return cloudHeader;
    }

    public void setCloudHeader(CloudHeaderImpl cloudHeader) {
        this.cloudHeader = cloudHeader;
    }

    /**
     * Kept in the inherited operationToDo field, which getRunningOperation returns.
     */
    @Override
    public void setRunningOperation(ProgressUtils.OperationType type) {
        this.operationToDo = type;
    }

    @Override
    public ProgressUtils.OperationType getRunningOperation() {
        return operationToDo;
    }
}
