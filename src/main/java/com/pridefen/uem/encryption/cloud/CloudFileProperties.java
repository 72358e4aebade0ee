/*
 * Serializable record of one cloud item's metadata (id, path, revision, size, type, date, and
 * parent and child ids), filled through its constructors and setters. Identity rests only on path,
 * file_id and the directory flag. Two records that differ in revision, size or title therefore
 * still compare equal and hash alike.
 */
package com.pridefen.uem.encryption.cloud;

import java.io.Serializable;
import java.util.List;

public class CloudFileProperties implements Serializable {

    private static final long serialVersionUID = 2614578676826049127L;

    /**
     * The constructors set this to the file id; setPath can later make it differ from file_id.
     */
    private String path;
    private String file_id;
    /**
     * The setters store the given list objects themselves, so later changes to a caller's list
     * show through here.
     */
    private List<String> parent_ids;
    private List<String> child_ids;
    private boolean hasNestedFolders = false;
    private String revision;
    private String title;
    private String MIMEType;
    private long size;
    private int itemsCount = 0;
    private boolean isDirectory;
    private boolean isDeleted;
    private long lastModifDateLong;
    private String newLocalPath;

    /**
     * Leaves every field at its default, with path and file_id null, until setters fill them.
     */
    public  CloudFileProperties() {}

    /**
     * Starts path equal to file_id. Title and MIME type stay null unless the public constructor
     * sets them.
     */
    private CloudFileProperties(String file_id, String revision, long size, boolean isDirectory, long lastModifDate) {
        this.file_id = file_id;
        this.path = file_id;
        this.lastModifDateLong = lastModifDate;
        this.revision = revision;
        this.size = size;
        this.isDirectory = isDirectory;
    }

    public CloudFileProperties(String file_id, String title, String revision, long size, boolean isDirectory, long lastModifDate, String mimeType) {
        this(file_id, revision, size, isDirectory,lastModifDate);
        this.title = title;
        this.setMIMEType(mimeType);
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public long getLastModifDateLong() {
        return lastModifDateLong;
    }

    public void setLastModifDateLong(long lastModifDateLong) {
        this.lastModifDateLong = lastModifDateLong;
    }

    public boolean isHasNestedFolders() {
        return hasNestedFolders;
    }

    public void setHasNestedFolders(boolean hasNestedFolders) {
        this.hasNestedFolders = hasNestedFolders;
    }

    public List<String> getParent_ids() {
        return parent_ids;
    }

    public void setParent_ids(List<String> parent_ids) {
        this.parent_ids = parent_ids;
    }

    public List<String> getChild_ids() {
        return child_ids;
    }

    public void setChild_ids(List<String> child_ids) {
        this.child_ids = child_ids;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMIMEType() {
        return MIMEType;
    }

    public void setMIMEType(String MIMEType) {
        this.MIMEType = MIMEType;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public String getNewLocalPath() {
        return newLocalPath;
    }

    public void setNewLocalPath(String newLocalPath) {
        this.newLocalPath = newLocalPath;
    }

    /**
     * Checks the directory flag first, then path and file_id, treating two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CloudFileProperties)) return false;

        CloudFileProperties that = (CloudFileProperties) o;

        if (isDirectory != that.isDirectory) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        return file_id != null ? file_id.equals(that.file_id) : that.file_id == null;

    }

    @Override
    public int hashCode() {
        // Example: with path null, file_id null and directory true, the result is 0, then 31*0+0 =
        // 0, then 31*0+1 = 1.
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (file_id != null ? file_id.hashCode() : 0);
        result = 31 * result + (isDirectory ? 1 : 0);
        return result;
    }
}
