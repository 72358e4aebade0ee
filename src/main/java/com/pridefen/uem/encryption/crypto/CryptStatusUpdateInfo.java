/*
 * Describes one status update for a local or cloud file or folder under encryption; its completion
 * and success flags are set later. Each instance takes the next number from a process-wide
 * counter, and ordering follows that number, so sorted collections keep creation order. Equality
 * and hashing use only cloud type, cloud path, operation and local path.
 */
package com.pridefen.uem.encryption.crypto;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.concurrent.atomic.AtomicLong;

public class CryptStatusUpdateInfo implements Comparable<CryptStatusUpdateInfo> {

    /**
     * Shared by all instances; getAndIncrement is atomic, so instances built on different threads
     * still get distinct numbers.
     */
    private static final AtomicLong seq = new AtomicLong(0);

    private CloudStorages cloudType;
    private String pathOnCloud;
    private String localFilePath;
    private ProgressUtils.OperationType operation = null;

    private long sequence;
    private String newFileName = null;
    private boolean isFolder = false;
    private boolean finished = false;
    private boolean isResultSuccessful = false;

    /**
     * Update for a local file. Cloud type and path are filled only when a header is given, so
     * isUpdateForCloudItem then depends on the header's cloud type.
     */
    public CryptStatusUpdateInfo(String localPath, String newFileName, CloudHeader header) {
        super();
        if (localPath == null) {
            throw new IllegalArgumentException(" localPath can not be null");
        }
        this.localFilePath = localPath;
        if (header != null) {
            this.cloudType = header.getCloudType();
            this.pathOnCloud = header.getPath_on_cloud();
        }
        this.sequence = seq.getAndIncrement();
        this.newFileName = newFileName;
    }

    /**
     * Update for a cloud item, with no local path. The type check guarantees cloudType is set, so
     * isUpdateForCloudItem always returns true for these.
     */
    public CryptStatusUpdateInfo(CloudStorages type, String pathOnCloud, String newFileName, boolean isFolder) {
        if (pathOnCloud == null) {
            throw new IllegalArgumentException(" pathOnCloud can not be null");
        }
        if (type == null) {
            throw new IllegalArgumentException(" cloud type can not be null");
        }
        this.cloudType = type;
        this.pathOnCloud = pathOnCloud;
        this.isFolder = isFolder;
        this.sequence = seq.getAndIncrement();
        this.newFileName = newFileName;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public ProgressUtils.OperationType getOperation() {
        return operation;
    }

    public void setOperation(ProgressUtils.OperationType operation) {
        this.operation = operation;
    }

    /**
     * Sequence, new file name, folder flag and the finished and result flags are ignored, so two
     * updates for the same item and operation are equal even when they were created at different
     * times.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CryptStatusUpdateInfo)) return false;

        CryptStatusUpdateInfo that = (CryptStatusUpdateInfo) o;

        if (cloudType != that.cloudType) return false;
        if (pathOnCloud != null ? !pathOnCloud.equals(that.pathOnCloud) : that.pathOnCloud != null)
            return false;
        if (operation != that.operation) return false;
        return localFilePath != null ? localFilePath.equals(that.localFilePath) : that.localFilePath == null;

    }

    /**
     * Uses the same four fields as equals. Because operation is settable, set it before the object
     * goes into a hash-based collection, or its hash no longer matches its bucket.
     */
    @Override
    public int hashCode() {
        int result = cloudType != null ? cloudType.hashCode() : 0;
        result = 31 * result + (pathOnCloud != null ? pathOnCloud.hashCode() : 0);
        result = 31 * result + (operation != null ? operation.hashCode() : 0);
        result = 31 * result + (localFilePath != null ? localFilePath.hashCode() : 0);
        return result;
    }

    /**
     * Orders by creation sequence only, so it can return nonzero for objects that equals calls
     * equal; a TreeSet keeps both such objects where a HashSet keeps one.
     */
    @Override
    public int compareTo(CryptStatusUpdateInfo another) {
        return ((Long) this.sequence).compareTo(another.sequence);
    }

    public boolean isResultSuccessful() {
        return isResultSuccessful;
    }

    public void setResultSuccessful(boolean isResultSuccessful) {
        this.isResultSuccessful = isResultSuccessful;
    }

    public boolean isUpdateForCloudItem() {
        return cloudType != null;
    }

    public String getPathOnCloud() {
        return pathOnCloud;
    }

    public CloudStorages getCloudType() {
        return cloudType;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public String getNewFileName() {
        return newFileName;
    }
}
