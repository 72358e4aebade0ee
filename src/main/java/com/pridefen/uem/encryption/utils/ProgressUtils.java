/*
 * Tracks the state of long-running file operations such as encryption, copying, uploading and
 * deletion. The nested enum ties each operation kind to its display-name and cancel-message string
 * resources. A singleton maps remote paths to the operation marked on them. A per-instance cache
 * records which operation each local path is in, both as one map and as per-type sets. The static
 * helpers keep count and byte progress, results and conflict lists in maps held by the
 * application's operation manager, keyed by the operation type's name. Adding to a total first
 * discards that type's stored progress result, and recording a conflict also counts as completed
 * progress.
 */
package com.pridefen.uem.encryption.utils;

import android.content.Context;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.OperationGlobalResult;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.updater.ProgressResult;


import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provide methods for progress state management
 */
public class ProgressUtils {

    /**
     * Each constant carries three string resource ids: the operation name, the cancel message, and
     * the message used when nothing has progressed yet. NONE, OPEN_DOWNLOAD and OPEN_DECRYPT hold
     * 0 for all three, and 0 is not a valid resource id, so the string getters below must not be
     * called for them. OPEN, SEND, CLOUD_RENAME and CLOUD_CREATE_FOLDER reuse one id for both
     * cancel messages.
     */
    public enum OperationType {
        ENCRYPTION(R.string.operation_encryption, R.string.encryption_canceled, R.string.encryption_cannot_be_canceled),
        UPLOAD_AFTER_ENCRYPTION(R.string.operation_encryption, R.string.encryption_canceled, R.string.encryption_cannot_be_canceled),
        DECRYPTION(R.string.operation_decryption, R.string.decryption_canceled, R.string.decryption_cannot_be_canceled),
        COPY(R.string.operation_copying, R.string.copy_canceled, R.string.copy_cannot_be_canceled),
        MOVE(R.string.operation_moving, R.string.move_canceled, R.string.move_cannot_be_canceled),
        UPLOAD(R.string.operation_uploading, R.string.uploading_canceled, R.string.uploading_cannot_be_canceled),
        DOWNLOAD(R.string.operation_downloading, R.string.downloading_canceled, R.string.downloading_cannot_be_canceled),
        DELETION(R.string.operation_delete, R.string.deletion_canceled, R.string.deletion_cannot_be_canceled),
        NONE(0, 0, 0),
        OPEN(R.string.operation_open, R.string.open_canceled, R.string.open_canceled),
        OPEN_DOWNLOAD(0, 0, 0),
        OPEN_DECRYPT(0, 0, 0),
        SEND(R.string.operation_send, R.string.send_canceled, R.string.send_canceled),
        CLOUD_RENAME(R.string.operation_rename, R.string.rename_canceled, R.string.rename_canceled),
        CLOUD_CREATE_FOLDER(R.string.operation_create_folder, R.string.create_folder_canceled, R.string.create_folder_canceled);

        private final int operationNameId;
        private final int operationCancelMessageID;
        private final int operationOverdueCancelMessageID;

        OperationType(int oprationNameID, int operationMessageID, int operationOverdueMessageID) {
            this.operationNameId = oprationNameID;
            this.operationCancelMessageID = operationMessageID;
            this.operationOverdueCancelMessageID = operationOverdueMessageID;
        }

        public String getOperationName(Context context) {
            return context.getString(operationNameId);
        }

        public String getCancelMessage(Context context) {
            return context.getString(operationCancelMessageID);
        }

        /**
         * The cancel strings are treated as format strings that take two numbers. With progress 0
         * and total 10 the overdue message is formatted with (10, 10). With progress 3 and total
         * 10 the normal cancel message is formatted with (3, 10). For types whose two ids match,
         * both branches give the same text.
         */
        public String getCancelMessage(Context context, long progress, long total) {
            if (progress == 0) {
                return context.getString(operationOverdueCancelMessageID, total, total);
            }
            return context.getString(operationCancelMessageID, progress, total);
        }
    }

    /**
     * Progress marker holder for marking uploads and downloads
     */
    public static class ProgressMarkerHolder {
        /**
         * The field is volatile so the double-checked lock in getInstance publishes a fully built
         * holder to other threads. The first null check skips the lock after creation, and the
         * second stops two racing threads from each creating an instance.
         */
        private static volatile ProgressMarkerHolder instance;
        /**
         * Keyed by remote path, holding the operation marked on it. The synchronized wrapper makes
         * each single put, get and remove atomic. A path holds one marker at a time, and a new
         * marker replaces the old one.
         */
        private Map<String, OperationType> progressMarkersCache = Collections.synchronizedMap(new HashMap<String, OperationType>());

        private ProgressMarkerHolder() {
        }

        public static final ProgressMarkerHolder getInstance() {
            if (instance == null) {
                synchronized (ProgressMarkerHolder.class) {
                    if (instance == null) {
                        instance = new ProgressMarkerHolder();
                    }
                }
            }
            return instance;
        }

        /**
         * type.name() is evaluated for the log line before the put, so a null type throws and is
         * never stored.
         */
        public void setProgressMarker(String remotePath, OperationType type) {
            Log.i("encryption.long_update", "progress marker " + type.name() + " is set for " + remotePath);
            progressMarkersCache.put(remotePath, type);
        }

        public
        OperationType getTypeOfOperation(String remotePath) {
            // Unmarked paths report NONE rather than null, so callers can compare the result
            // without a null check.
            if (!progressMarkersCache.containsKey(remotePath)) {
                return OperationType.NONE;
            }
            return progressMarkersCache.get(remotePath);
        }

        public void removeProgressMarker(String remotePath) {
            Log.i("encryption.long_update", "progress marker removed for " + remotePath);
            progressMarkersCache.remove(remotePath);
        }

    }

    /**
     * Unlike the marker holder, this is not a singleton, and each instance keeps its own state.
     * allKeysMap is the lookup used by getState and setState. The per-type sets mirror it, so
     * paths of one kind can be listed or cleared together. The two must be updated together, and
     * every removal method below touches both.
     */
    public static class StateCacheHolder {

        /**
         * A plain HashMap, unlike most of the sets below, which are wrapped with
         * Collections.synchronizedSet. uploadAfterEncryptKeys is also unwrapped.
         */
        private HashMap<String, OperationType> allKeysMap = new HashMap<>();
        private Set<String> encryptKeys = Collections.synchronizedSet(new HashSet<String>());
        private Set<String> uploadAfterEncryptKeys = new HashSet<>();
        private Set<String> decryptKeys = Collections.synchronizedSet(new HashSet<String>());
        private Set<String> copyKeys = Collections.synchronizedSet(new HashSet<String>());
        private Set<String> moveKeys = Collections.synchronizedSet(new HashSet<String>());
        private Set<String> uploadKeys = Collections.synchronizedSet(new HashSet<String>());
        private Set<String> downloadKeys = Collections.synchronizedSet(new HashSet<String>());
        private Set<String> deleteKeys = Collections.synchronizedSet(new HashSet<String>());
        private Set<String> deleteCloudKeys = Collections.synchronizedSet(new HashSet<String>());
        private Set<String> openKeys = Collections.synchronizedSet(new HashSet<String>());
        private Set<String> sendKeys = Collections.synchronizedSet(new HashSet<String>());

        /**
         * A path with no entry, or with a stored null, reads as NONE.
         */
        public OperationType getState(String path) {
            if (allKeysMap.get(path) == null) {
                return OperationType.NONE;
            }
            return allKeysMap.get(path);
        }

        public HashMap<String, OperationType> getAllKeysMap() {
            return allKeysMap;
        }


        /**
         * For most types the live internal set is returned, so a caller that modifies it changes
         * this holder's state. DELETION instead returns a new merged copy of deleteKeys and
         * deleteCloudKeys. Any type without a case, including OPEN and SEND, gets a new empty set
         * even though openKeys and sendKeys exist.
         */
        public Set<String> getPathesInOperation(OperationType operationType) {
            Set<String> result = new HashSet<>();
            switch (operationType) {
                case ENCRYPTION:
                    return encryptKeys;

                case UPLOAD_AFTER_ENCRYPTION:
                    return uploadAfterEncryptKeys;

                case DECRYPTION:
                    return decryptKeys;

                case COPY:
                    return copyKeys;

                case MOVE:
                    return moveKeys;

                case UPLOAD:
                    return uploadKeys;

                case DOWNLOAD:
                    return downloadKeys;

                case DELETION: {
                    Set<String> deleleKeys = new HashSet<>(deleteKeys);
                    deleleKeys.addAll(deleteCloudKeys);
                    return deleleKeys;
                }

                default:
                    return result;
            }
        }

        /**
         * The first operation wins. If the path already has any state other than NONE, the call is
         * ignored, so a path cannot move from COPY to MOVE without removeState first. Passing NONE
         * stores NONE in the map, which leaves the path free for a later setState. CLOUD_RENAME,
         * CLOUD_CREATE_FOLDER and NONE are recorded only in allKeysMap. OPEN_DOWNLOAD and
         * OPEN_DECRYPT share openKeys with OPEN.
         */
        public void setState(String path, OperationType operationType) {
            if (!getState(path).equals(OperationType.NONE)) {
                return;
            }
            allKeysMap.put(path, operationType);
            switch (operationType) {
                case ENCRYPTION:
                    encryptKeys.add(path);
                    break;
                case UPLOAD_AFTER_ENCRYPTION:
                    uploadAfterEncryptKeys.add(path);
                    break;
                case DECRYPTION:
                    decryptKeys.add(path);
                    break;
                case COPY:
                    copyKeys.add(path);
                    break;
                case MOVE:
                    moveKeys.add(path);
                    break;
                case UPLOAD:
                    uploadKeys.add(path);
                    break;
                case DOWNLOAD:
                    downloadKeys.add(path);
                    break;
                case DELETION:
                    deleteKeys.add(path);
                    break;
                case OPEN:
                    openKeys.add(path);
                    break;
                case OPEN_DOWNLOAD:
                    openKeys.add(path);
                    break;
                case OPEN_DECRYPT:
                    openKeys.add(path);
                    break;
                case SEND:
                    sendKeys.add(path);
                    break;


            }
        }

        /**
         * Clears the path from the map and every set, whatever its recorded type, so it also
         * reaches entries that setState never placed in a set.
         */
        public void removeState(String path) {
            allKeysMap.remove(path);
            encryptKeys.remove(path);
            uploadAfterEncryptKeys.remove(path);
            decryptKeys.remove(path);
            copyKeys.remove(path);
            moveKeys.remove(path);
            deleteKeys.remove(path);
            deleteCloudKeys.remove(path);
            uploadKeys.remove(path);
            downloadKeys.remove(path);
            openKeys.remove(path);
            sendKeys.remove(path);

        }

        /**
         * Only DELETION is handled, and any other type does nothing. Matching uses a plain string
         * prefix, so "/docs" matches "/docs/a.txt" and also "/docs2". Matching entries leave only
         * allKeysMap and deleteKeys. Entries in deleteCloudKeys are not touched.
         */
        public void removeWithChildren(String path, OperationType operationType) {
            switch (operationType) {
                case DELETION:
                    // Iterates a snapshot because removing from deleteKeys while iterating it
                    // directly would throw ConcurrentModificationException.
                    ArrayList<String> temp = new ArrayList<>(deleteKeys);
                    for (String key : temp) {
                        if (key.startsWith(path)) {
                            allKeysMap.remove(key);
                            deleteKeys.remove(key);
                        }
                    }
                // DELETION falls through to here without a break, which only exits the switch.
                default:
                    break;

            }
        }

        public void removeMany(Collection<String> paths) {
            if (paths != null) {
                for (String path : paths) {
                    removeState(path);
                }
            }
        }

        /**
         * Updates only allKeysMap. Each caller in removeAllFor clears the matching set afterwards,
         * and it must run first, while the set still lists the paths to drop.
         */
        private void removeManyFor(Collection<String> paths) {
            if (paths != null) {
                for (String path : paths) {
                    allKeysMap.remove(path);
                }
            }
        }

        /**
         * A null type is ignored. Clearing OPEN also drops OPEN_DOWNLOAD and OPEN_DECRYPT paths,
         * since they share openKeys. DELETION clears deleteKeys but not deleteCloudKeys. Types
         * with no case, such as NONE or CLOUD_RENAME, change nothing.
         */
        public void removeAllFor(OperationType operationType) {
            if (operationType == null) {
                return;
            }
            switch (operationType) {
                case ENCRYPTION:
                    removeManyFor(encryptKeys);
                    encryptKeys.clear();
                    break;

                case UPLOAD_AFTER_ENCRYPTION:
                    removeManyFor(uploadAfterEncryptKeys);
                    uploadAfterEncryptKeys.clear();
                    break;

                case DECRYPTION:
                    removeManyFor(decryptKeys);
                    decryptKeys.clear();
                    break;

                case COPY:
                    removeManyFor(copyKeys);
                    copyKeys.clear();
                    break;

                case MOVE:
                    removeManyFor(moveKeys);
                    moveKeys.clear();
                    break;

                case UPLOAD:
                    removeManyFor(uploadKeys);
                    uploadKeys.clear();
                    break;

                case DOWNLOAD:
                    removeManyFor(downloadKeys);
                    downloadKeys.clear();
                    break;

                case DELETION:
                    removeManyFor(deleteKeys);
                    deleteKeys.clear();
                    break;

                case OPEN:
                    removeManyFor(openKeys);
                    openKeys.clear();
                    break;

                case SEND:
                    removeManyFor(sendKeys);
                    sendKeys.clear();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds size to the type's expected total in the count-based progress map, creating an item at
     * progress 0 on first use. The stored ProgressResult for the type is discarded first, so a new
     * batch does not keep showing the previous run's result.
     */
    public static void addGlobalProgressByType(Context context, long size, OperationType operationType) {
        removeProgressResult(context, operationType);
        Map<String, ProgressItem> progressMap = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalProgressPull();
        if (!progressMap.containsKey(operationType.name())) {
            progressMap.put(operationType.name(), new ProgressItem(null, 0, operationType));
        }
        progressMap.get(operationType.name()).addTotalProgress(size);
    }

    /**
     * Same as the overload above, except that objectName is attached when the item is first
     * created. An item that already exists keeps its original name.
     */
    public static void addGlobalProgressByType(Context context, long size, OperationType operationType, String objectName) {
        removeProgressResult(context, operationType);
        Map<String, ProgressItem> progressMap = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalProgressPull();
        if (!progressMap.containsKey(operationType.name())) {
            progressMap.put(operationType.name(), new ProgressItem(objectName, 0, operationType));
        }
        progressMap.get(operationType.name()).addTotalProgress(size);
    }

    /**
     * Reads the application through the static EncryptionApplication.getApplication(), not the
     * context argument. The total is raised whenever completed work would pass it. For example,
     * total 5 and progress 4 plus size 3 gives progress 7, so the total grows by 2 to 7 and the
     * item never reports over 100%. Unlike the add-total methods, this does not clear the stored
     * ProgressResult.
     */
    public static void addGlobalProgressCompleteByType(Context context, long size, OperationType operationType) {
        Map<String, ProgressItem> progressMap = EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getGlobalProgressPull();
        if (!progressMap.containsKey(operationType.name())) {
            progressMap.put(operationType.name(), new ProgressItem(null, 0, operationType));
        }
        ProgressItem item = progressMap.get(operationType.name());
        item.addProgress(size);
        if (item.getProgress() > item.getTotalProgress()) {
            item.addTotalProgress(item.getProgress() - item.getTotalProgress());
        }
    }

    /**
     * Returns the live item, or null when no total or progress has been recorded for the type
     * since it was last cleared.
     */
    public static ProgressItem getGlobalProgressByType(Context context, OperationType operationType) {
        Map<String, ProgressItem> progressMap = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalProgressPull();
        if (progressMap.containsKey(operationType.name())) {
            return progressMap.get(operationType.name());
        }
        return null;
    }

    /**
     * Removing the item means the next add starts again from a fresh item at progress 0.
     */
    public static void clearGlobalProgressByType(Context context, OperationType operationType) {
        Map<String, ProgressItem> progressMap = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalProgressPull();
        if (progressMap.containsKey(operationType.name())) {
            progressMap.remove(operationType.name());
        }
    }

    /**
     * Bytes operations
     */

    public static void addGlobalProgressByTypeInBytes(Context context, long size, OperationType operationType) {
        // Byte-based counterpart of addGlobalProgressByType. It uses a separate map, so count
        // totals and byte totals for the same type never mix.
        removeProgressResult(context, operationType);
        Map<String, ProgressItem> progressMap = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalProgressInBytesPull();
        if (!progressMap.containsKey(operationType.name())) {
            progressMap.put(operationType.name(), new ProgressItem(null, 0, operationType));
        }
        progressMap.get(operationType.name()).addTotalProgress(size);
    }

    /**
     * Same clamp as the count version. With total 100 bytes and progress 90, adding 30 gives
     * progress 120 and raises the total to 120. This one reads the application through the passed
     * context.
     */
    public static void addGlobalProgressCompleteByTypeInBytes(Context context, long size, OperationType operationType) {
        Map<String, ProgressItem> progressMap = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalProgressInBytesPull();
        if (!progressMap.containsKey(operationType.name())) {
            progressMap.put(operationType.name(), new ProgressItem(null, 0, operationType));
        }
        ProgressItem item = progressMap.get(operationType.name());
        item.addProgress(size);
        if (item.getProgress() > item.getTotalProgress()) {
            item.addTotalProgress(item.getProgress() - item.getTotalProgress());
        }
    }

    /**
     * Returns null when no byte progress exists for the type.
     */
    public static ProgressItem getGlobalProgressByTypeInBytes(Context context, OperationType operationType) {
        Map<String, ProgressItem> progressMap = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalProgressInBytesPull();
        if (progressMap.containsKey(operationType.name())) {
            return progressMap.get(operationType.name());
        }
        return null;
    }

    public static void clearGlobalProgressByTypeInBytes(Context context, OperationType operationType) {
        Map<String, ProgressItem> progressMap = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalProgressInBytesPull();
        if (progressMap.containsKey(operationType.name())) {
            progressMap.remove(operationType.name());
        }
    }

    /**
     * Results operations
     */


    public static OperationGlobalResult getOperationGlobalResult(Context context, int globalOperationKey) {
        // Results are keyed by an int operation key, not by type name. The key may come from
        // generateIdFromTime. Returns null when absent.
        Map<Integer, OperationGlobalResult> globalResults = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalResultsPull();
        if (globalResults.containsKey(globalOperationKey)) {
            return globalResults.get(globalOperationKey);
        }
        return null;
    }

    public static void removeOperationGlobalResult(Context context, int globalOperationKey) {
        Map<Integer, OperationGlobalResult> globalResults = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getGlobalResultsPull();
        if (globalResults.containsKey(globalOperationKey)) {
            globalResults.remove(globalOperationKey);
        }
    }

    private static void removeProgressResult(Context context, OperationType operationType) {
        // Removes the type's entry from the progress results map. The removed value is discarded.
        ProgressResult result = ((EncryptionApplication) context.getApplicationContext()).getOperationManager().getCacheHolder().getProgressResults().remove(operationType.name());
    }

    /**
     * The conflict is appended to the list for its own operation type, and the list is created on
     * first use. It then counts as one finished item and as its source file's length in bytes, so
     * totals can still reach completion when files are skipped over a conflict. File.length()
     * gives 0 for a missing source file.
     */
    public static void addConflictToHistory(Context context, ConflictItem item) {
        Map<String, ArrayList<ConflictItem>> conflicts = ((EncryptionApplication) context.getApplicationContext()).getOperationManager()
                .getCacheHolder().getOperationConflicts();
        if (!conflicts.containsKey(item.getOperation().name())) {
            ArrayList<ConflictItem> temp = new ArrayList<>();
            temp.add(item);
            conflicts.put(item.getOperation().name(), temp);
        } else {
            conflicts.get(item.getOperation().name()).add(item);
        }
        addGlobalProgressCompleteByType(context, 1, item.getOperation());
        addGlobalProgressCompleteByTypeInBytes(context, new File(item.getSrcPath()).length(), item.getOperation());
    }

    /**
     * The list is filed under the operationType argument, while progress is credited to each
     * item's own getOperation(). The two differ if the items' operation differs from the argument.
     * On first use the items are copied into a new list. An empty list creates an empty entry,
     * which hasConflictsInHistory still reports as having no conflicts.
     */
    public static void addConflictsToHistory(Context context, List<ConflictItem> item, OperationType operationType) {
        Map<String, ArrayList<ConflictItem>> conflicts = ((EncryptionApplication) context.getApplicationContext()).getOperationManager()
                .getCacheHolder().getOperationConflicts();
        if (!conflicts.containsKey(operationType.name())) {
            ArrayList<ConflictItem> temp = new ArrayList<>();
            temp.addAll(item);
            conflicts.put(operationType.name(), temp);
        } else {
            conflicts.get(operationType.name()).addAll(item);
        }
        for (ConflictItem conflictItem : item) {
            addGlobalProgressCompleteByType(context, 1, conflictItem.getOperation());
            addGlobalProgressCompleteByTypeInBytes(context, new File(conflictItem.getSrcPath()).length(), conflictItem.getOperation());
        }
    }

    /**
     * Records the conflict under its own operation without touching count or byte progress. Useful
     * when that progress has already been counted by other means.
     */
    public static void addConflictToHistoryWithoutProgress(Context context, ConflictItem item) {
        Map<String, ArrayList<ConflictItem>> conflicts = ((EncryptionApplication) context.getApplicationContext()).getOperationManager()
                .getCacheHolder().getOperationConflicts();
        if (!conflicts.containsKey(item.getOperation().name())) {
            ArrayList<ConflictItem> temp = new ArrayList<>();
            temp.add(item);
            conflicts.put(item.getOperation().name(), temp);
        } else {
            conflicts.get(item.getOperation().name()).add(item);
        }
    }

    /**
     * Filed under the operationType argument, with no progress changes. On first use the items are
     * copied into a new list.
     */
    public static void addConflictsToHistoryWithoutProgress(Context context, List<ConflictItem> item, OperationType operationType) {
        Map<String, ArrayList<ConflictItem>> conflicts = ((EncryptionApplication) context.getApplicationContext()).getOperationManager()
                .getCacheHolder().getOperationConflicts();
        if (!conflicts.containsKey(operationType.name())) {
            ArrayList<ConflictItem> temp = new ArrayList<>();
            temp.addAll(item);
            conflicts.put(operationType.name(), temp);
        } else {
            conflicts.get(operationType.name()).addAll(item);
        }
    }

    /**
     * Returns the live stored list, so changes by the caller affect the history, or null when the
     * type has none.
     */
    public static ArrayList<ConflictItem> getConflictsFromHistory(Context context, OperationType operationType) {
        Map<String, ArrayList<ConflictItem>> conflicts = ((EncryptionApplication) context.getApplicationContext()).getOperationManager()
                .getCacheHolder().getOperationConflicts();
        return conflicts.get(operationType.name());
    }

    public static boolean hasConflictsInHistory(Context context, OperationType operationType) {
        Map<String, ArrayList<ConflictItem>> conflicts = ((EncryptionApplication) context.getApplicationContext()).getOperationManager()
                .getCacheHolder().getOperationConflicts();
        List<ConflictItem> result = conflicts.get(operationType.name());
        // Both a missing entry and an empty list count as no conflicts.
        return result != null && result.size() > 0;
    }

    public static void clearConflictsHistory(Context context, OperationType operationType) {
        Map<String, ArrayList<ConflictItem>> conflicts = ((EncryptionApplication) context.getApplicationContext()).getOperationManager()
                .getCacheHolder().getOperationConflicts();
        // Removes all conflicts for the type but leaves its progress items in place.
        conflicts.remove(operationType.name());
    }

    /**
     * Folds the 64-bit time into an int by XOR-ing its high and low halves, then adds 31 (31 × 1).
     * For time 1000 the high half is 0, giving 31 + 1000 = 1031. For time 0x100000001 the halves
     * cancel to 0, giving 31. Different times can therefore map to the same id, and large values
     * wrap around in int arithmetic.
     */
    public static int generateIdFromTime(long time) {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (time ^ (time >>> 32));
        return result;
    }
}
