/*
 * Describes one queued encryption or decryption job for a device path and carries it between
 * components as a Parcelable. A shared counter stamps each new item with a sequence, so sorted
 * queues keep items in creation order. Equality and hashing look only at the path and the encrypt
 * flag. When the item covers a folder or a list of files, a positive file count makes the parcel
 * also carry the file set and the folder map, and the parcel constructor reads fields back in
 * exactly the order writeToParcel writes them.
 */
package com.pridefen.uem.encryption.crypt;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class WaitingItem implements Comparable<WaitingItem>, Parcelable {

    private String path;
    private boolean encrypt;



// will be used to compare to waiting items
    static final AtomicLong seq = new AtomicLong(0);


    /**
     * Creation stamp taken from seq, and the only thing compareTo orders by. It is written to the
     * parcel, so a rebuilt item keeps its queue position.
     */
    private long sequence;
    // size in bytes
    private long size;

    // is this file and meant to be operated as folder
    private boolean folder;


    /**
     * Number of files the item covers. Any value above zero is the switch that adds the file list
     * and the folder map to the parcel.
     */
    private int fileInFolderToProcess;


    // files to process in a directory or a list of files
    private HashSet<String> filesToProcess;


    /**
     * Map from a String key to String arrays. It is parcelled only when the file count is
     * positive.
     */
    private HashMap<String, String[]> foldersAndFilesToProcess;

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public boolean isEncrypt() {
        return encrypt;
    }
    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    public int compareTo(WaitingItem another) {
        // Older items sort first: an item stamped 3 against one stamped 7 gives -1, and equal
        // stamps give 0.
        return this.sequence < another.sequence ? -1 : (this.sequence == another.sequence ? 0 : 1);
    }

    public WaitingItem(String path_on_device, boolean encrypt) {
        super();
        this.path = path_on_device;
        this.encrypt = encrypt;
        // getAndIncrement is atomic, so items built on different threads still get distinct
        // stamps.
        this.sequence = seq.getAndIncrement();
    }

    @Override
    public String toString() {
        return "WaitingItem [path_on_device=" + path + ", encrypt=" + encrypt
                + "]";
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. Sequence, size
        // and folder data are left out, so two items for the same path and direction are equal
        // even when their stamps differ.
        result = prime * result + (encrypt ? 1231 : 1237);
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WaitingItem other = (WaitingItem) obj;
        if (encrypt != other.encrypt)
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }


    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public long getSize() {
        return size;
    }


    public void setSize(long size) {
        this.size = size;
    }

    public static final Parcelable.Creator<WaitingItem> CREATOR
            = new Parcelable.Creator<WaitingItem>() {

        @Override
        public WaitingItem createFromParcel(Parcel source) {
            return new WaitingItem(source);
        }

        @Override
        public WaitingItem[] newArray(int size) {
            return new WaitingItem[size];
        }
    };



    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeByte((byte) (encrypt ? 1 : 0));
        dest.writeByte((byte) (folder ? 1 : 0));
        dest.writeLong(this.size);
        dest.writeInt(this.fileInFolderToProcess);
        dest.writeLong(this.sequence);
        // The reader expects the list and the map only when the count is positive, so both sides
        // must test the same field. A null set is written as an empty list.
        if (fileInFolderToProcess > 0) {
            List<String> fileList = new ArrayList<String>();
            if (filesToProcess != null) {
                Log.i("encryption.cr.operation", "WaitingItem writeToParcel, filesToProcess != null, totalSizeOfFileOrFolder = " + filesToProcess.size());
                fileList.addAll(filesToProcess);
            }
            dest.writeStringList(fileList);
            dest.writeMap(foldersAndFilesToProcess);
        }
    }


    /**
     * Rebuilds an item by reading in exactly the order writeToParcel writes. It does not draw from
     * seq, so the item keeps its original stamp.
     */
    private WaitingItem(Parcel in) {
        this.path = in.readString();
        this.encrypt = (in.readByte() == 1);
        this.folder = (in.readByte() == 1);
        this.size = in.readLong();
        this.fileInFolderToProcess = in.readInt();
        this.sequence = in.readLong();
        if (fileInFolderToProcess > 0) {
            List<String> fileList = new ArrayList<String>();
            in.readStringList(fileList);
            Log.i("encryption.cr.operation", "WaitingItem readFromParcel, filesToProcess were available and readME, totalSizeOfFileOrFolder = " + fileList.size());
            this.filesToProcess = new HashSet<>(fileList);
            foldersAndFilesToProcess = in.readHashMap(String[].class.getClassLoader());
        }

    }

    @Override
    public Object clone() {
        WaitingItem wi = new WaitingItem(this.path, this.encrypt);
        wi.setFolder(this.folder);
        wi.setSize(this.size);
        // The copy takes a fresh stamp, later than the original's, so it sorts after it. The file
        // set is passed by reference, so both items share one HashSet.
        wi.sequence = seq.getAndIncrement();
        wi.setFilesInFolderToProcess(this.fileInFolderToProcess);
        wi.setFilesToProcess(this.filesToProcess);
        return wi;
    }


    public int getFilesInFolderToProcess() {
        return fileInFolderToProcess;
    }

    public void setFilesInFolderToProcess(int totalSizeOfFileOrFolder) {
        this.fileInFolderToProcess = totalSizeOfFileOrFolder;
    }

    public HashSet<String> getFilesToProcess() {
        // The set is created lazily, so callers always get a set they can add to, even on items
        // built by the public constructor.
        if (filesToProcess == null) {
            filesToProcess = new HashSet<>();
        }
        return filesToProcess;
    }

    public void setFilesToProcess(HashSet<String> filesToProcess) {
        this.filesToProcess = filesToProcess;
    }

    public HashMap<String, String[]> getFoldersAndFilesToProcess() {
        return foldersAndFilesToProcess;
    }

    public void setFoldersAndFilesToProcess(HashMap<String, String[]> foldersAndFilesToProcess) {
        this.foldersAndFilesToProcess = foldersAndFilesToProcess;
    }
}
