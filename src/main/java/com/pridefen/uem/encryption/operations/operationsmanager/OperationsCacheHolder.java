/*
 * Contract for a store of shared operation state. It holds temporary copy and move lists, the
 * cloud item being opened or renamed, the open-file notification settings, progress maps keyed by
 * string, conflicts, global results and a state cache. Prepare caches are grouped by operation
 * type, so items queued for one kind of operation stay apart from another. It extends
 * ResourceReleaser, so a holder can be asked to release what it keeps.
 */
package com.pridefen.uem.encryption.operations.operationsmanager;

import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.OperationGlobalResult;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.updater.ProgressResult;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public interface OperationsCacheHolder extends ResourceReleaser {

    public CopyOnWriteArrayList<CopyMoveBuffer> getTempCopyList();

    public void setTempCopyList(CopyOnWriteArrayList<CopyMoveBuffer> tempCopyList);

    public CopyOnWriteArrayList<CopyMoveBuffer> getTempMoveList();

    public void setTempMoveList(CopyOnWriteArrayList<CopyMoveBuffer> tempMoveList);

    public UploadDownloadBuffer getCloudOpenItem();

    public void setCloudOpenItem(UploadDownloadBuffer cloudOpenItem);

    public IconifiedListItem getItemForCloudRename();

    public void setItemForCloudRename(IconifiedListItem itemForCloudRename);

    public String getPathOnDeviceForReadyForOpenFile();

    public void setPathOnDeviceForReadyForOpenFile(String pathOnDeviceForReadyForOpenFile);

    public int getOpenReadyFileLastNotificationID();

    public void setOpenReadyFileLastNotificationID(int openReadyFileLastNotificationID);

    /**
     * The auto-open flag and the reminder-dialog flag are independent booleans that callers read
     * back when a file becomes ready.
     */
    public void setAutoOpenFileWhenReady(boolean autoOpenFileWhenReady);

    public boolean isAutoOpenFileWhenReady();

    public void setToShowOpenReminderDialog(boolean showOpenReminderDialog);

    public boolean isShowOpenReminderDialog();

    public HashMap<String, ProgressItem> getProgressItems();

    /**
     * Appends the given items to the upload/download prepare cache for that type; repeated calls
     * accumulate rather than replace.
     */
    public void addListItemsToTheUploadDownloadPrepareCash(ProgressUtils.OperationType type, CopyOnWriteArrayList<UploadDownloadBuffer> itemsToAdd);

    public void addListItemToTheOperationUploadDownloadPrepareCash(ProgressUtils.OperationType type, UploadDownloadBuffer itemsToAdd);

    /**
     * Returns the upload/download items queued for a type. In OperationsCacheHolderImpl this is a
     * copy, and the cache keeps its items until cleared.
     */
    public CopyOnWriteArrayList<UploadDownloadBuffer> getListItemsFromUploadDownloadPrepareCash(ProgressUtils.OperationType type);

    /**
     * Empties the upload/download list for that type.
     */
    public void clearListItemsInTheUploadDownloadPrepareCash(ProgressUtils.OperationType type);

    public void addListItemsToTheCopyMovePrepareCash(ProgressUtils.OperationType type, CopyOnWriteArrayList<CopyMoveBuffer> itemsToAdd);

    public void addListItemToTheCopyMovePrepareCash(ProgressUtils.OperationType type, CopyMoveBuffer itemToAdd);

    /**
     * Returns the copy/move items for a type. In OperationsCacheHolderImpl the cached list is
     * emptied as it is read, unlike the upload/download getter.
     */
    public CopyOnWriteArrayList<CopyMoveBuffer> getListItemsFromCopyMovePrepareCash(ProgressUtils.OperationType type);

    public HashMap<String, ProgressResult> getProgressResults();

    /**
     * The global progress maps are shared by string key; OperationsCacheHolderImpl wraps both of
     * them, and the conflict and result maps, as synchronized maps.
     */
    public Map<String, ProgressItem> getGlobalProgressPull();

    public Map<String, ProgressItem> getGlobalProgressInBytesPull();

    public HashMap<String, HashSet<String>> getProcessedPull();

    public Map<String, ArrayList<ConflictItem>> getOperationConflicts();

    public Map<Integer, OperationGlobalResult> getGlobalResultsPull();

    /**
     * Returns one state cache that every caller shares for the holder's lifetime.
     */
    public ProgressUtils.StateCacheHolder getStateCacheHolder();
}
