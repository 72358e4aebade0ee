/*
 * Keeps shared operation state in plain fields and creates each collection lazily on first access.
 * Collection getters never return null, while single items such as the cloud open item stay null
 * until set. Prepare caches map an operation type to a CopyOnWriteArrayList: the add methods
 * append to a type's list or create it, and both getters return a shallow clone, the copy/move
 * getter also emptying the cached list. The global progress, conflict and result maps are
 * synchronized wrappers; the other maps are plain HashMaps.
 */
package com.pridefen.uem.encryption.operations.operationsmanager;

import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.OperationGlobalResult;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.updater.ProgressResult;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OperationsCacheHolderImpl implements OperationsCacheHolder {
    /**
     * Each map, list and holder field below starts null and is created on first access.
     */
    private Map<String, ProgressItem> globalProgressPull;
    private Map<String, ProgressItem> globalProgressInBytesPull;
    private HashMap<String, HashSet<String>> processedPull;
    private Map<String, ArrayList<ConflictItem>> operationConflicts;
    private Map<Integer, OperationGlobalResult> globalResultsPull;
    private ProgressUtils.StateCacheHolder stateCacheHolder;
    private HashMap<ProgressUtils.OperationType, CopyOnWriteArrayList<UploadDownloadBuffer>> uploadDownloadItems;
    private HashMap<ProgressUtils.OperationType, CopyOnWriteArrayList<CopyMoveBuffer>> copyMoveItems;
    private HashMap<String, ProgressResult> progressResults;
    private HashMap<String, ProgressItem> progressItems;
    private CopyOnWriteArrayList<CopyMoveBuffer> tempCopyList;
    private CopyOnWriteArrayList<CopyMoveBuffer> tempMoveList;
    private UploadDownloadBuffer cloudOpenItem;
    private IconifiedListItem itemForCloudRename;
    private String pathOnDeviceForReadyForOpenFile;
    private int openReadyFileLastNotificationID;
    /**
     * Both open-file preferences default to true until a caller turns them off.
     */
    private boolean autoOpenFileWhenReady = true;
    private boolean showOpenReminderDialog = true;

    @Override
    public CopyOnWriteArrayList<CopyMoveBuffer> getTempCopyList() {
        // A null list, including one set through setTempCopyList(null), is replaced here by a new
        // empty list.
        if (tempCopyList == null) {
            tempCopyList = new CopyOnWriteArrayList<>();
        }
        return tempCopyList;
    }

    @Override
    public void setTempCopyList(CopyOnWriteArrayList<CopyMoveBuffer> tempCopyList) {
        // Replaces the list object, so callers still holding the old list do not see changes made
        // through this holder afterwards.
        this.tempCopyList = tempCopyList;
    }

    @Override
    public CopyOnWriteArrayList<CopyMoveBuffer> getTempMoveList() {
        if (tempMoveList == null) {
            tempMoveList = new CopyOnWriteArrayList<>();
        }
        return tempMoveList;
    }

    @Override
    public void setTempMoveList(CopyOnWriteArrayList<CopyMoveBuffer> tempMoveList) {
        this.tempMoveList = tempMoveList;
    }

    @Override
    public UploadDownloadBuffer getCloudOpenItem() {
        return cloudOpenItem;
    }

    @Override
    public void setCloudOpenItem(UploadDownloadBuffer cloudOpenItem) {
        this.cloudOpenItem = cloudOpenItem;
    }

    @Override
    public IconifiedListItem getItemForCloudRename() {
        return itemForCloudRename;
    }

    @Override
    public void setItemForCloudRename(IconifiedListItem itemForCloudRename) {
        this.itemForCloudRename = itemForCloudRename;
    }

    @Override
    public String getPathOnDeviceForReadyForOpenFile() {
        return pathOnDeviceForReadyForOpenFile;
    }

    @Override
    public void setPathOnDeviceForReadyForOpenFile(String pathOnDeviceForReadyForOpenFile) {
        this.pathOnDeviceForReadyForOpenFile = pathOnDeviceForReadyForOpenFile;
    }

    /**
     * Holds 0 until a notification ID is set.
     */
    @Override
    public int getOpenReadyFileLastNotificationID() {
        return openReadyFileLastNotificationID;
    }

    @Override
    public void setOpenReadyFileLastNotificationID(int openReadyFileLastNotificationID) {
        this.openReadyFileLastNotificationID = openReadyFileLastNotificationID;
    }

    @Override
    public void setAutoOpenFileWhenReady(boolean autoOpenFileWhenReady) {
        this.autoOpenFileWhenReady = autoOpenFileWhenReady;
    }

    @Override
    public boolean isAutoOpenFileWhenReady() {
        return autoOpenFileWhenReady;
    }

    @Override
    public void setToShowOpenReminderDialog(boolean showOpenReminderDialog) {
        this.showOpenReminderDialog = showOpenReminderDialog;
    }

    @Override
    public boolean isShowOpenReminderDialog() {
        return showOpenReminderDialog;
    }

    @Override
    public HashMap<String, ProgressItem> getProgressItems() {
        if (progressItems == null) {
            // A plain HashMap, returned directly, so callers modify the cache itself.
            progressItems = new HashMap<String, ProgressItem>();
        }
        return progressItems;
    }

    @Override
    public void addListItemsToTheUploadDownloadPrepareCash(ProgressUtils.OperationType type, CopyOnWriteArrayList<UploadDownloadBuffer> itemsToAdd) {
        // The add and get methods create this map if it is missing, while the clear method returns
        // early when there is no map.
        if (uploadDownloadItems == null) {
            uploadDownloadItems = new HashMap<>();
        }

        // An existing list for the type is appended to, so calls accumulate: adding 2 items and
        // then 3 for one type leaves 5.
        if (uploadDownloadItems.containsKey(type)) {
            uploadDownloadItems.get(type).addAll(itemsToAdd);
        } else {
            // The caller's items are copied into a new list rather than storing itemsToAdd, so
            // later changes to the caller's list do not reach the cache.
            CopyOnWriteArrayList<UploadDownloadBuffer> tempItems = new CopyOnWriteArrayList<>();
            tempItems.addAll(itemsToAdd);
            uploadDownloadItems.put(type, tempItems);
        }
    }

    @Override
    public void addListItemToTheOperationUploadDownloadPrepareCash(ProgressUtils.OperationType type, UploadDownloadBuffer itemsToAdd) {
        if (uploadDownloadItems == null) {
            uploadDownloadItems = new HashMap<>();
        }
        if (uploadDownloadItems.containsKey(type)) {
            uploadDownloadItems.get(type).add(itemsToAdd);
        } else {
            CopyOnWriteArrayList<UploadDownloadBuffer> tempItems = new CopyOnWriteArrayList<>();
            tempItems.add(itemsToAdd);
            uploadDownloadItems.put(type, tempItems);
        }
    }

    @Override
    public CopyOnWriteArrayList<UploadDownloadBuffer> getListItemsFromUploadDownloadPrepareCash(ProgressUtils.OperationType type) {

        if (uploadDownloadItems == null) {
            uploadDownloadItems = new HashMap<>();
        }

        // A type that was never added gives a fresh empty list, and nothing is stored in the map.
        if (!uploadDownloadItems.containsKey(type)) {
            return new CopyOnWriteArrayList<UploadDownloadBuffer>();
        }
        // clone makes a shallow copy. The caller can change the returned list without touching the
        // cache, but the buffers inside are the same objects, and the cached items remain for
        // later reads.
        CopyOnWriteArrayList<UploadDownloadBuffer> result = (CopyOnWriteArrayList<UploadDownloadBuffer>) uploadDownloadItems.get(type).clone();
        return result;
    }

    @Override
    public void clearListItemsInTheUploadDownloadPrepareCash(ProgressUtils.OperationType type) {
        if (uploadDownloadItems == null) {
            return;
        }
        if (uploadDownloadItems.containsKey(type)) {
            // clear keeps the type's key and its now empty list in the map, so a later add appends
            // to that same list.
            uploadDownloadItems.get(type).clear();
        }
    }

    @Override
    public void addListItemsToTheCopyMovePrepareCash(ProgressUtils.OperationType type, CopyOnWriteArrayList<CopyMoveBuffer> itemsToAdd) {
        if (copyMoveItems == null) {
            copyMoveItems = new HashMap<>();
        }

        // Mirrors the upload/download bulk add, appending to the type's list or creating it.
        if (copyMoveItems.containsKey(type)) {
            copyMoveItems.get(type).addAll(itemsToAdd);
        } else {
            CopyOnWriteArrayList<CopyMoveBuffer> tempItems = new CopyOnWriteArrayList<>();
            tempItems.addAll(itemsToAdd);
            copyMoveItems.put(type, tempItems);
        }
    }

    @Override
    public void addListItemToTheCopyMovePrepareCash(ProgressUtils.OperationType type, CopyMoveBuffer itemsToAdd) {
        // Single-item counterpart of the bulk add. The item is added even if an equal one is
        // already cached, because the list allows duplicates.
        if (copyMoveItems == null) {
            copyMoveItems = new HashMap<>();
        }
        if (copyMoveItems.containsKey(type)) {
            copyMoveItems.get(type).add(itemsToAdd);
        } else {
            CopyOnWriteArrayList<CopyMoveBuffer> tempItems = new CopyOnWriteArrayList<>();
            tempItems.add(itemsToAdd);
            copyMoveItems.put(type, tempItems);
        }
    }

    @Override
    public CopyOnWriteArrayList<CopyMoveBuffer> getListItemsFromCopyMovePrepareCash(ProgressUtils.OperationType type) {
        // Creating the map here only prepares it for later adds; nothing is stored for the
        // requested type.
        if (copyMoveItems == null) {
            copyMoveItems = new HashMap<>();
        }

        CopyOnWriteArrayList<CopyMoveBuffer> result;
        if (!copyMoveItems.containsKey(type)) {
            result = new CopyOnWriteArrayList<>();
        } else {
            // The cached list is cloned and then emptied, so each batch is handed out once: after
            // 3 items are added, the first call returns 3 and the next returns none until more are
            // added.
            result = (CopyOnWriteArrayList<CopyMoveBuffer>) copyMoveItems.get(type).clone();
            copyMoveItems.get(type).clear();
        }
        return result;
    }

    @Override
    public HashMap<String, ProgressResult> getProgressResults() {
        if (progressResults == null) {
            progressResults = new HashMap<>();
        }
        return progressResults;
    }

    @Override
    public Map<String, ProgressItem> getGlobalProgressPull() {
        if (globalProgressPull == null) {
            // Wrapped with Collections.synchronizedMap, so single calls are locked, but a caller
            // that iterates must still lock on the map.
            globalProgressPull = Collections.synchronizedMap(new HashMap<String, ProgressItem>());
        }
        return globalProgressPull;
    }

    @Override
    public Map<String, ProgressItem> getGlobalProgressInBytesPull() {
        if (globalProgressInBytesPull == null) {
            globalProgressInBytesPull = Collections.synchronizedMap(new HashMap<String, ProgressItem>());
        }
        return globalProgressInBytesPull;
    }

    @Override
    public HashMap<String, HashSet<String>> getProcessedPull() {
        if (processedPull == null) {
            // Unlike the progress maps, this map is a plain HashMap with no wrapper.
            processedPull = new HashMap<>();
        }
        return processedPull;
    }

    @Override
    public Map<String, ArrayList<ConflictItem>> getOperationConflicts() {
        if (operationConflicts == null) {
            operationConflicts = Collections.synchronizedMap(new HashMap<String, ArrayList<ConflictItem>>());
        }
        return operationConflicts;
    }

    @Override
    public Map<Integer, OperationGlobalResult> getGlobalResultsPull() {
        if (globalResultsPull == null) {
            globalResultsPull = Collections.synchronizedMap(new HashMap<Integer, OperationGlobalResult>());
        }
        return globalResultsPull;
    }

    @Override
    public ProgressUtils.StateCacheHolder getStateCacheHolder() {
        if (stateCacheHolder == null) {
            // Created once and then reused, so every caller shares one StateCacheHolder.
            stateCacheHolder = new ProgressUtils.StateCacheHolder();
        }
        return stateCacheHolder;
    }

    @Override
    public void releaseResources() {

    }
}
