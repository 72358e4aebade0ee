/*
 * A folder-tree node that carries its path, display name, depth level, flags, storage and cloud
 * type, and its loaded children. Expanded state is not stored in the node: isExpanded and
 * setExpanded go through TreeNodeCacheHolder using a CacheKey built from storage type, path and
 * cloud type. getNodesWithExpandedChilds flattens the visible descendants by descending only into
 * expanded children, and the collapse, expand and update lists are built on it. Nodes are
 * Parcelable, children included. onNodeTreeUpdated swaps in a new child list and fires a one-shot
 * NodeChangeListener.
 */
package com.pridefen.uem.encryption.foldertree;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.filesystem.FileNamesComparator;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Информация по ноде дерева папок.
 */
public class TreeNodeInfoImpl implements TreeNodeInfo, NodeTreeUpdatedListener, Parcelable,
        Comparable<TreeNodeInfoImpl>
{
    /**
     * Counter shared by all instances. Each non-Parcel constructor takes its next value as
     * uniqueId, so ids are distinct within a process. A parcelled copy keeps the id that was
     * written.
     */
    static final AtomicLong seq = new AtomicLong(0);

    /**
     * May become null after getNodeCollapseList or getNodeUpdateList; getAllChildsForNode checks
     * for that.
     */
    private List<TreeNodeInfoImpl> nodeSubTree;
    private String nodeFullPath;
    private String nodeName;
    private boolean hasNestedFolders;
    private boolean isEmpty;
    private long lastModified;
    private boolean removable;
    private boolean isWaitingForSubtree;
    private StorageType storageType;
    private CloudStorages cloudType;
    private int level;
    /**
     * -1 means not resolved yet; getNodeNameResId fills it on first call.
     */
    private int nodeNameResId = -1;

    private int entries;

    private long uniqueId;

    /**
     * Cleared after it fires once in onNodeTreeUpdated.
     */
    private NodeChangeListener ncListener;

    private NetworkPathInfo networkPathInfo;


    /**
     * Level 0 is a root, whose name stays null. For deeper levels the name is the last path
     * segment, e.g. "/sdcard/Docs/Work" gives "Work". storageType stays null until setStorageType
     * is called, and getCacheKey, isExpanded and writeToParcel need it.
     */
    public TreeNodeInfoImpl(String nodeFullPath, boolean hasNestedFolders, int level) {
        this.nodeFullPath = nodeFullPath;
        if(level > 0){
            File f = new File(this.nodeFullPath);
            nodeName = f.getName();
        }
        nodeSubTree = new ArrayList<>();

        this.hasNestedFolders = hasNestedFolders;
        this.level = level;
        entries = 0;
        uniqueId = seq.getAndIncrement();
        isEmpty = true;
    }

    /**
     * Root node for a storage. It has no name; getNodeNameResId supplies the display name instead.
     * Network-type clouds also get a NetworkPathInfo built from "/" and the root path.
     */
    public TreeNodeInfoImpl(StorageType storageType, CloudStorages cloudType) {
        // the root path
        this.nodeFullPath = StorageUtils.getRootPath(storageType, cloudType);
        this.level = 0;
        this.entries = 0;
        this.uniqueId = seq.getAndIncrement();
        this.isEmpty = true;
        this.nodeSubTree = new ArrayList<>();
        this.hasNestedFolders = false;
        this.storageType = storageType;
        this.cloudType = cloudType;
        if(cloudType != null && cloudType.getPathType().equals(CloudPathType.Network)) {
            this.networkPathInfo = new NetworkPathInfo("/", this.nodeFullPath);
        }
    }


    /**
     * The full path, and so the cache key, uses the path of ids, while the display name comes from
     * the last segment of the path of titles.
     */
    public TreeNodeInfoImpl(NetworkPathInfo networkPathInfo, boolean hasNestedFolders, int level){

        this.nodeFullPath = networkPathInfo.getPathOfIds();
        if(level > 0){
            File f = new File(networkPathInfo.getPathOfTitles());
            this.nodeName = f.getName();
        }
        this.nodeSubTree = new ArrayList <>();

        this.hasNestedFolders = hasNestedFolders;
        this.level = level;
        this.entries = 0;
        this.uniqueId = TreeNodeInfoImpl.seq.getAndIncrement();
        this.isEmpty = true;
        this.networkPathInfo = networkPathInfo;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other. Children are rebuilt recursively through CREATOR.
     */
    private TreeNodeInfoImpl(Parcel in) {
        nodeSubTree = new ArrayList<>();
        nodeFullPath = in.readString();
        nodeName = in.readString();
        hasNestedFolders = in.readByte() == 1;
        isEmpty = in.readByte() == 1;
        in.readTypedList(getNodeSubTree(), CREATOR);
        uniqueId = in.readLong();
        level = in.readInt();
        nodeNameResId = in.readInt();
        removable = in.readByte() == 1;
        isWaitingForSubtree = in.readByte() == 1;
        entries = in.readInt();
        lastModified = in.readLong();
        storageType = (StorageType)in.readSerializable();
        if(storageType.equals(StorageType.Cloud)) {
            cloudType = (CloudStorages) in.readSerializable();
            if(cloudType.getPathType().equals(CloudPathType.Network)) {
                this.networkPathInfo = in.readParcelable(NetworkPathInfo.class.getClassLoader());
            }
        }
    }

    @Override
    public void onNodeTreeUpdated(List<TreeNodeInfoImpl> nodeSubTree) {

        // Stores the caller's list itself, unlike setNodeSubTree, which copies it.
        this.nodeSubTree = nodeSubTree;
        if(ncListener != null) {

            // The listener is cleared after the call, so it fires at most once per assignment.
            ncListener.onNodeChange();
            ncListener = null;
        }
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public boolean hasNestedFolders() {
        return hasNestedFolders;
    }

    @Override
    public String getNodeFullPath() {
        return nodeFullPath;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((nodeFullPath == null) ? 0 : nodeFullPath.hashCode());
        return result;
    }

    /**
     * A new key is made on each call; lookups still work because CacheKey compares by value.
     */
    public TreeNodeCacheHolder.CacheKey getCacheKey(){

        return new TreeNodeCacheHolder.CacheKey(storageType, nodeFullPath, cloudType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TreeNodeInfoImpl)) {
            return false;
        }
        TreeNodeInfoImpl other = (TreeNodeInfoImpl) obj;
        // A null nodeFullPath here throws NullPointerException.
        if (!nodeFullPath.equals(other.nodeFullPath)) {
            return false;
        }
        // root nodes have no name
        if (!Objects.equals(nodeName, other.nodeName)) {
            return false;
        }
        // cloudType is not compared here, unlike in CacheKey.
        if (storageType != other.storageType)
            return false;
        return true;
    }

    public int getLevel() {
        return level;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public List<TreeNodeInfoImpl> getNodesWithExpandedChilds() {

        return getAllChildsForNode(this);
    }

    /**
     * Depth-first, pre-order walk. Each child is added, then the visible descendants of expanded
     * children follow it. With children A (expanded, holding A1 and A2) and B, the result is [A,
     * A1, A2, B]. Subtrees of collapsed children are skipped even when loaded.
     */
    private List<TreeNodeInfoImpl> getAllChildsForNode(TreeNodeInfoImpl treeNode){

        List<TreeNodeInfoImpl> fullList = new ArrayList<>();
        if(treeNode.getNodeSubTree() == null){

            return fullList;
        }
        for(TreeNodeInfoImpl info : treeNode.getNodeSubTree()){

            // Looks up expansion in the singleton for each child, so every child needs a storage
            // type set for getCacheKey to succeed.
            if(!info.isExpanded()){
                fullList.add(info);
                continue;
            }
            fullList.add(info);
            fullList.addAll(getAllChildsForNode(info));
        }

        return fullList;
    }

    public List<TreeNodeInfoImpl> getNodeSubTree() {
        return nodeSubTree;
    }

    public void setNodeSubTree(List<TreeNodeInfoImpl> nodeSubTree) {
        // Copies the list, so later changes to the caller's list do not affect this node.
        this.nodeSubTree = new ArrayList<>(nodeSubTree);
    }

    public void validateNodeSubTree(TreeNodeInfoImpl treeNode) {

        if(!treeNode.hasNestedFolders()){

            return ;
        }
    }


    /**
     * Returns the visible descendants, then drops the loaded children.
     */
    public List<TreeNodeInfoImpl> getNodeCollapseList(){

        return getNodeSubTree(true, true);
    }

    /**
     * Returns the visible descendants and keeps the children loaded.
     */
    public List<TreeNodeInfoImpl> getNodeExpandList(){

        return getNodeSubTree(true, false);
    }

    /**
     * Same result as the collapse list: the descendants are collected, then the children are
     * dropped.
     */
    public List<TreeNodeInfoImpl> getNodeUpdateList(){

        return getNodeSubTree(false, false);
    }

    /**
     * Clearing the children after collecting returns the current visible descendants and then
     * drops them.
     */
    private List<TreeNodeInfoImpl> getNodeSubTree(boolean markAsExpandedAtTheBeginning,
            boolean markAsNotExpandedAtTheEnd) {

        List<TreeNodeInfoImpl> subTree;
        // Neither flag changes expansion state. The first flag only decides whether the else
        // branch nulls the children; the second nulls them afterwards.
        if(markAsExpandedAtTheBeginning) {
           subTree = getNodesWithExpandedChilds();
        }
        else {
            subTree = getNodesWithExpandedChilds();
            nodeSubTree = null;
        }

        if(markAsNotExpandedAtTheEnd){

            nodeSubTree = null;
        }
        return subTree;
    }

    public void updateNodeSubTree(){
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    /**
     * Resolved lazily and then cached. Cloud nodes use their cloud's name resource; others use
     * external or device storage by the removable flag. A setRemovable call after the first lookup
     * no longer changes the result.
     */
    public int getNodeNameResId() {


        if (nodeNameResId < 0) {

            if (cloudType != null) {

                nodeNameResId = cloudType.getStorageNameResId();
            }
            else{

                nodeNameResId = isRemovable() ? R.string.external_storage_name : R.string.device_storage_name;
            }
        }
        return nodeNameResId;
    }

    public int getEntries() {
        return entries;
    }

    public void setEntries(int entries) {
        this.entries = entries;
    }


    /**
     * Two instances with the same storage type, path and cloud type share one expanded state.
     */
    public boolean isExpanded() {
        return TreeNodeCacheHolder.getInstance().isNodeExpanded(getCacheKey());
    }

    public void setExpanded(boolean expanded) {
        TreeNodeCacheHolder.getInstance().setTreeNodeExpanded(getCacheKey(), expanded);
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public CloudStorages getCloudStorage() {
        return cloudType;
    }

    public void setCloudStorage(CloudStorages cloudStorage) {
        this.cloudType = cloudStorage;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    public NetworkPathInfo getNetworkPathInfo() {
        return networkPathInfo;
    }

    public void setNetworkPathInfo(NetworkPathInfo networkPathInfo) {
        this.networkPathInfo = networkPathInfo;
    }

    public boolean isWaitingForSubtree() {
        return isWaitingForSubtree;
    }

    public void setWaitingForSubtree(boolean waitingForSubtree) {
        isWaitingForSubtree = waitingForSubtree;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeFullPath);
        dest.writeString(nodeName);
        dest.writeByte((byte) (hasNestedFolders ? 1 : 0));
        dest.writeByte((byte) (isEmpty ? 1 : 0));
        // Children are written recursively through their own writeToParcel.
        dest.writeTypedList(getNodeSubTree());
        dest.writeLong(uniqueId);
        dest.writeInt(level);
        dest.writeInt(nodeNameResId);
        dest.writeByte((byte) (removable ? 1 : 0));
        dest.writeByte((byte) (isWaitingForSubtree ? 1 : 0));
        dest.writeInt(entries);
        dest.writeLong(lastModified);
        dest.writeSerializable(storageType);
        // Cloud type, and network path info for network clouds, are written only for Cloud
        // storage. The Parcel constructor uses the same conditions to stay aligned.
        if(storageType.equals(StorageType.Cloud)) {
            dest.writeSerializable(cloudType);
            if(cloudType.getPathType().equals(CloudPathType.Network)) {
                dest.writeParcelable(networkPathInfo, 0);
            }
        }
    }

    /**
     * Required by Parcelable. The Parcel constructor also passes it to readTypedList to rebuild
     * children.
     */
    public static final Creator<TreeNodeInfoImpl> CREATOR = new Creator<TreeNodeInfoImpl>() {
        @Override
        public TreeNodeInfoImpl createFromParcel(Parcel in) {
            return new TreeNodeInfoImpl(in);
        }

        @Override
        public TreeNodeInfoImpl[] newArray(int size) {
            return new TreeNodeInfoImpl[size];
        }
    };

    @Override
    public int compareTo(TreeNodeInfoImpl another) {
        // Root nodes have a null name and cannot be compared.
        if (this.nodeName == null)
            throw new IllegalArgumentException();
        // Both names are lowercased with the default locale, then ordered by FileNamesComparator
        // with a default-locale Collator.
        return FileNamesComparator.compareNatural(Collator.getInstance(Locale.getDefault()),
                this.nodeName.toLowerCase(Locale.getDefault()),
                another.getNodeName().toLowerCase(Locale.getDefault()));
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append(":\n");
        builder.append("Name: ").append(getNodeName()).append("\n");
        builder.append("Path: ").append(getNodeFullPath()).append("\n");
        builder.append("Storage: ").append(getStorageType().name()).append("\n");
        builder.append("Level: ").append(getLevel()).append("\n");
        // Queries the shared cache, so the printed state reflects TreeNodeCacheHolder, not a field
        // of this node.
        builder.append("Expanded: ").append(isExpanded()).append("\n");
        builder.append("Waits subtree: ").append(isWaitingForSubtree).append("\n");
        if(cloudType != null) {

            builder.append("Cloud: ").append(cloudType.name());
        }
        return builder.toString();
    }
}
