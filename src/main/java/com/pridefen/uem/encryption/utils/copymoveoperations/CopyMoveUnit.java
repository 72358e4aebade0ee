/*
 * Copies and moves files and folders between internal and external storage, and records each
 * failure as a ConflictItem in the operation history before broadcasting a notification update. A
 * single file goes through copyFile, which runs its precondition checks, marks the destination as
 * in progress, and hands the bytes to a SimpleFileCopier or, for external destinations on LOLLIPOP
 * and above, a DocumentFileCopier; it then clears the marks and refreshes the list adapter.
 * Folders are copied by the inner DirectoryCopier, which recurses and calls copyFile for each
 * file. Moves go through AbstractMover, which renames when both ends share a storage and otherwise
 * copies and then deletes. The unit keeps per-operation state in its fields: the current source
 * and destination, the handled-file sets, and the pending bookmark and decrypted-entry path
 * updates. Overlapping calls on one instance would overwrite each other's fields, and
 * setCopyMoveUpdater has to be called before copying or moving.
 */
package com.pridefen.uem.encryption.utils.copymoveoperations;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.FileObserver;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.executors.FileWalker;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.loader.ListItemConstructor;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.processitem.markersmanager.OperationMarkerUtils;
import com.pridefen.uem.encryption.operations.progress.IOCompletionSynchronizer;
import com.pridefen.uem.encryption.operations.progress.SDCardIOCompletionSyncronizer;
import com.pridefen.uem.encryption.orm.model.LongOperationsFilesORM;
import com.pridefen.uem.encryption.queue.PathesUpdateQueue;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.tasks.MoveTask;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.updater.ProgressUpdater;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Basic util class with copy/move logic
 */
public class CopyMoveUnit {

    /**
     * InputStream.read returns -1 at end of stream, and the byte loops of copyLargeFile and
     * copyLargeDocumentFile stop on it.
     */
    private static final int EOF = -1;
    /**
     * copyLargeFile and copyLargeDocumentFile return this when the updater is canceled mid-copy.
     * Being negative, it can never equal a source length, so copyFile cannot mistake it for a
     * complete copy.
     */
    private static final int CANCELED_BY_UPDATER = -2;
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    /**
     * Used for the conflict history, local broadcasts, media scans, list-item construction,
     * storage deletions and the long-operations table.
     */
    private Context context;
    /**
     * Operation start time
     */
    private long startTime;
    /**
     * Updater which handles operation progress and cancellation
     */
    private CopyMoveUpdater copyMoveUpdater;
    /**
     * list for keeping bookmarks and decrypted entries pathes updates
     */
    private List<MoveTask.UpdateItem> updatePull;
    /**
     * Reassigned by copyFile and moveFileOrFolder on each call and read afterwards by the movers.
     * During a folder copy, every nested copyFile call replaces it with the file currently being
     * copied.
     */
    private File sourceFile;
    /**
     * Destination of the file currently being copied. addListItemToAdapter and
     * updateListDestItemToAdapter build the list entry from it, so copyFile has to assign it
     * before a copier starts.
     */
    private File destFile;
    /**
     * THe type of Operation
     */
    private ProgressUtils.OperationType operationType;
    private long destLastModified = 0;
    private long sourceLastModified = 0;
    /**
     * Created afresh by copyFile only after a successful copy, with the current updater.
     */
    private IOCompletionSynchronizer completionSynchronizer;
    /**
     * Paths the current folder copy was asked to process. Together with operationHandledFiles it
     * yields the paths that still receive a conflict entry when the copy aborts with an exception.
     */
    private HashSet<String> filesToProcessCopy;
    /**
     * Paths the current move was asked to process, used the same way as filesToProcessCopy when a
     * move by copy aborts.
     */
    private HashSet<String> filesToProcessMove;
    /**
     * Emptied whenever an AbstractMover or DirectoryCopier is constructed, then filled with source
     * paths as they are moved, copied or recorded as conflicts.
     */
    private HashSet<String> operationHandledFiles;
    /**
     * Bookmark and decrypted-list lookups that decide which moved or copied paths get an update
     * entry. moveFileOrFolder and doAbstractCopyDirectory create both of them whenever updatePull
     * is non-null.
     */
    private BookmarksManager bWrapper = null;
    private DecryptedEntriesManager dWrapper = null;
    /**
     * Gives access to the operation manager's state cache, which marks paths as busy in the list.
     */
    EncryptionApplication app;

    /**
     * mStartTime keys every notification intent sent during the operation. operationType decides
     * which progress type is credited and whether folder copies delete their sources afterwards
     * (MOVE).
     */
    public CopyMoveUnit(Context context, long mStartTime, ProgressUtils.OperationType operationType) {
        super();
        this.context = context;
        this.app = EncryptionApplication.getApplication(context);
        this.startTime = mStartTime;
        this.operationType = operationType;
    }

    /**
     * copyFile function copies a single file into the given directory on external, internal storage and between them.
     * When copy conflict occur, it is added to the operation history and the notification is updated.
     * Copying to external storage on LOLLIPOP and above is performed through the DocumentFile API.
     *
     * @param src     source file path.
     * @param destDir destination directory path.
     * @return OperationResults operation result
     * @throws ESOperationException if conflict occur during copy operation
     */
    public OperationResults copyFile(String src, String destDir) throws ESOperationException {
        // Stays false unless the copier reports exactly the source length while a non-canceled
        // updater is set. After the try block this flag alone chooses between the success path
        // (media scan, synchronizer, marker reset) and removal of the list item.
        boolean isSuccsessful = false;
        OperationResults result = OperationResults.RESULT_FAIL;
        sourceFile = new File(src);
        // The destination is destDir plus the source name, e.g. src /storage/a/x.txt and destDir
        // /storage/b give /storage/b/x.txt.
        String destFilePath = destDir + "/" + sourceFile.getName();
        destFile = new File(destFilePath);
        // The four checks before the try block return OPERATION_CONFLICT_HANDLED before the
        // destination or the long-operations table is touched, so there is nothing to undo. Each
        // records its own reason and refreshes the notification.
        if (!MediaManager.getInstance().checkStorageMounted(sourceFile) || !MediaManager.getInstance().checkStorageMounted(destFile)) {
            ConflictItem conflictItem = new ConflictItem(src, destDir, operationType, ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
            ProgressUtils.addConflictToHistory(context, conflictItem);
            // update notification
            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(operationType,
                    startTime));
            Log.e("encryption.FILE", operationType + " error " + ConflictItem.ConflictReason.MEDIA_UNMOUNTED);
            return OperationResults.OPERATION_CONFLICT_HANDLED;
        }
        if (!sourceFile.exists()) {
            ConflictItem conflictItem = new ConflictItem(src, operationType, ConflictItem.ConflictReason.FILE_NOT_EXISTS);
            ProgressUtils.addConflictToHistory(context, conflictItem);
            //update notification
            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(operationType,
                    startTime));
            return OperationResults.OPERATION_CONFLICT_HANDLED;

        }
        // An existing destination file is never overwritten. A directory with the same name does
        // not match this test and falls through to the copy.
        if (destFile.isFile() && destFile.exists()) {
            ConflictItem conflictItem = new ConflictItem(src, destFilePath, operationType, ConflictItem
                    .ConflictReason.FILE_EXISTS);
            ProgressUtils.addConflictToHistory(context, conflictItem);
            //update notification
            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(operationType,
                    startTime));
            return OperationResults.OPERATION_CONFLICT_HANDLED;
        }
        if (!PridefenFileUtils.hasEnoughSpaceForFile(src, destDir)) {
            ConflictItem conflictItem = new ConflictItem(src, destDir, operationType, ConflictItem.ConflictReason.NOT_ENOUGH_SPACE);
            ProgressUtils.addConflictToHistory(context, conflictItem);
            //update notification
            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(operationType,
                    startTime));
            Log.e("encryption.FILE", operationType + " error " + ConflictItem.ConflictReason.NOT_ENOUGH_SPACE);
            return OperationResults.OPERATION_CONFLICT_HANDLED;
        }
        try {
            // _ADD_LONG_OPERATIONS_FILE
            LongOperationsFilesORM.insertLongOperationsFileORM(context, destFilePath);
            // set lock mark
            EncryptionApplication.getApplication(context).getOperationManager().getCacheHolder().getStateCacheHolder()
                    .setState(destFilePath, operationType);
            OperationMarkerUtils.setInProgressMarker(operationType, destFilePath);
            FileCopier fileCopier;
            // External destinations on LOLLIPOP and above are written through DocumentFile
            // descriptors. Internal destinations, and every destination on older releases, use
            // plain file channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !PridefenFileUtils.isFileOnInternalStorage(destFile)) {
                fileCopier = new DocumentFileCopier(copyMoveUpdater, this);
            } else {
                fileCopier = new SimpleFileCopier(copyMoveUpdater, this);
            }
            // The copier can throw ESOperationException or IOException mid-copy, and the catches
            // below turn these into conflict entries.
            long copyCount = fileCopier.copyFile(sourceFile, destFile);
            long sourceLength = sourceFile.length();
            // A canceled updater skips both the success path and the partial-copy conflict, and
            // the cancel handling after the finally block removes the destination. When no updater
            // is set this branch is skipped as well and the result stays RESULT_FAIL.
            if (copyMoveUpdater!= null && !copyMoveUpdater.isCanceled()) {
                // Exact equality is required. A copier that could not resolve the destination
                // returns 0, which passes only for an empty source, and the -2 cancel value never
                // matches.
                if (copyCount == sourceLength) {
                    result = OperationResults.RESULT_SUCCESS;
                    isSuccsessful = true;
                } else {
                    // if Any problem with saving in destFolder
                    ConflictItem conflictItem = new ConflictItem(src, destFilePath, operationType, ConflictItem.ConflictReason
                            .FILE_COPIED_NOT_FULLY);
                    ProgressUtils.addConflictToHistory(context, conflictItem);
                    result = OperationResults.OPERATION_CONFLICT_HANDLED;
                    isSuccsessful = false;
                    // A short copy leaves a truncated destination, which is deleted so that no
                    // partial file remains next to the conflict entry.
                    deleteDestFileOnOperationError(destFilePath, ConflictItem.ConflictReason
                            .FILE_COPIED_NOT_FULLY);
                    Log.e("encryption.FILE", operationType + " error " + sourceFile.getName() + " " + ConflictItem.ConflictReason
                            .FILE_COPIED_NOT_FULLY);
                }
                // Only a plain COPY credits a completed file here. During a MOVE the caller
                // credits the file after deleting the source, so the file is not counted twice.
                if (isSuccsessful && operationType == ProgressUtils.OperationType.COPY) {
                    // update global
                    ProgressUtils.addGlobalProgressCompleteByType(context, 1, ProgressUtils.OperationType.COPY);
                    // update notification
                    LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent
                            (operationType, startTime));
                }
            } else {
                isSuccsessful = false;
            }
        } catch (ESOperationException e) {
            // ESOperationException carries its reason as an enum name string, which valueOf turns
            // back into the enum. In this branch only SOURCE_FILE_MODIFIED deletes the partial
            // destination; other reasons leave it on disk.
            ConflictItem.ConflictReason conflictReason = ConflictItem.ConflictReason.valueOf(e.getConflictReason());
            if (conflictReason != null) {
                ConflictItem conflictItem = new ConflictItem(src, destFilePath, operationType, conflictReason);
                ProgressUtils.addConflictToHistory(context, conflictItem);
                Log.e("encryption.FILE", operationType + " error " + sourceFile.getName() + " " + conflictReason.name());
                if (conflictReason == ConflictItem.ConflictReason.SOURCE_FILE_MODIFIED) {
                    deleteDestFileOnOperationError(destFilePath, conflictReason);
                }
            } else {
                ConflictItem conflictItem = new ConflictItem(src, destFilePath, operationType, ConflictItem.ConflictReason.UNKNOWN);
                ProgressUtils.addConflictToHistory(context, conflictItem);
                deleteDestFileOnOperationError(destFilePath, conflictReason);
            }
        } catch (ClosedByInterruptException e) {
            // ClosedByInterruptException and FileNotFoundException are both IOExceptions, so their
            // catches have to come before the general one to be reached. An interrupted channel
            // leaves a partial destination, which is deleted here without recording a conflict.
            File deletingDestFile = new File(destDir + "/" + sourceFile.getName());
            try {
                if (PridefenFileUtils.deleteFile(deletingDestFile, context)) {
                    Log.i("encryption.FILE", operationType + ": ClosedByInterruptException. Deleting dest file " + deletingDestFile.getName() + " on" +
                            " AsynTask canceling is " + "SUCCSESFULLY");
                }
            } catch (FileNotFoundException e1) {
                Log.e("encryption.FILE", operationType + ": error in deleting dest file on operation canceling" + deletingDestFile.getName() + " "
                        + e1.getLocalizedMessage());
                e1.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A file that cannot be opened, including a source removed after the checks above, is
            // recorded as FILE_NOT_EXISTS. This branch does not delete the destination.
            ConflictItem conflictItem = new ConflictItem(src, destFilePath, operationType, ConflictItem.ConflictReason.FILE_NOT_EXISTS);
            ProgressUtils.addConflictToHistory(context, conflictItem);
            //update notification
            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(operationType,
                    startTime));
            Log.e("encryption.FILE", operationType + " error " + sourceFile.getName() + " " + e.getLocalizedMessage());

        } catch (IOException e) {
            // check exception cause - if cause is ErrnoException and cause errno is ENOSPC - it means that there is
            // no free space on device.
            Throwable cause = e.getCause();
            // Every caught exception leaves result at RESULT_FAIL, even when a conflict is
            // recorded for it.
            Log.e("pridefen.encryption", getClass().getSimpleName() + " error on file copy, " + e.getLocalizedMessage());
            // A cause of ErrnoException with ENOSPC becomes NOT_ENOUGH_SPACE. Any other
            // IOException becomes TEMP_TARGET_FILE_WRITE_ERROR. Both delete the
            // destination.
            if (cause instanceof ErrnoException && ((ErrnoException) cause).errno == OsConstants.ENOSPC) {
                ConflictItem conflictItem = new ConflictItem(src, destFilePath, operationType, ConflictItem.ConflictReason
                        .NOT_ENOUGH_SPACE);
                ProgressUtils.addConflictToHistory(context, conflictItem);
                LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent
                        (operationType,
                                startTime));
                Log.e("encryption.FILE", operationType + " error " + sourceFile.getName() + " " + e.getLocalizedMessage());

                deleteDestFileOnOperationError(destFilePath, ConflictItem.ConflictReason
                        .NOT_ENOUGH_SPACE);
            } else {
                e.printStackTrace();
                ConflictItem conflictItem = new ConflictItem(src, destFilePath, operationType, ConflictItem.ConflictReason
                        .TEMP_TARGET_FILE_WRITE_ERROR);
                ProgressUtils.addConflictToHistory(context, conflictItem);
                LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent
                        (operationType,
                                startTime));
                Log.e("encryption.FILE", operationType + " error " + sourceFile.getName() + " " + e.getLocalizedMessage());

                deleteDestFileOnOperationError(destFilePath, ConflictItem.ConflictReason.TEMP_TARGET_FILE_WRITE_ERROR);
            }
        } finally {
            // _DELETE_LONG_OPERATIONS_FILE
            LongOperationsFilesORM.deleteLongOperationsFile(context, destFilePath);
        }
        // Runs after the finally block, so a cancel observed during any step removes the
        // destination. On LOLLIPOP and above the deleted path is also passed to the media scanner.
        if (copyMoveUpdater != null && copyMoveUpdater.isCanceled()) {
            File deletingDestFile = new File(destDir + "/" + sourceFile.getName());
            try {
                if (PridefenFileUtils.deleteFile(deletingDestFile, context)) {
                    Log.i("encryption.FILE", operationType + ": deleting dest file " + deletingDestFile.getName() + " on AsynTask canceling is " +
                            "SUCCSESFULLY");
                }
            } catch (FileNotFoundException e) {
                Log.e("encryption.FILE", operationType + ": error in deleting dest file on operation canceling" + deletingDestFile.getName() + " " +
                        e.getLocalizedMessage());
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaScannerConnection.scanFile(context, new String[]{destFile.getPath()}, null, null);
            }
        } else if (isSuccsessful) {
            // A successful copy is scanned so that the new file is registered with the media
            // store.
            MediaScannerConnection.scanFile(context, new String[]{destFile.getPath()}, null, null);
        }
        if (isSuccsessful) {
            // The synchronizer receives the destination path and the source length. The
            // in-progress marker and state cache entry are cleared only after it returns.
            completionSynchronizer = new SDCardIOCompletionSyncronizer(copyMoveUpdater);
            completionSynchronizer.synchronizeCopy(destFilePath, sourceFile.length());
            // Rebuilt from destFilePath so that updateListDestItemToAdapter reads this call's
            // destination.
            destFile = new File(destFilePath);
            OperationMarkerUtils.resetInProgressMarker(destFilePath);
            EncryptionApplication.getApplication(context).getOperationManager().getCacheHolder().getStateCacheHolder()
                    .removeState(destFilePath);
            // Update listAdapter.
            updateListDestItemToAdapter();
        } else {
            // try to remove list item if copying wrong
            IconifiedTextRecyclerViewAdapter.removeLocalItem(context, destFilePath);
        }

        Log.i("encryption.FILE", getClass().getSimpleName() + " copy completed");
        // Returns RESULT_SUCCESS, or OPERATION_CONFLICT_HANDLED when a precondition or short-copy
        // conflict was recorded. Cancellation, a missing updater and every caught exception give
        // RESULT_FAIL.
        return result;
    }

    /**
     * Delegates to a new DirectoryCopier, whose constructor empties operationHandledFiles, so each
     * call starts with an empty handled set.
     */
    public OperationResults copyDirectory(CopyMoveBuffer copyBuffer, boolean preserveFileDate)  {
        DirectoryCopier copier = new DirectoryCopier();
        return copier.copyDirectory(copyBuffer);
    }

    /**
     * Delegates to a new AbstractMover, whose constructor empties operationHandledFiles before the
     * move begins.
     */
    public OperationResults moveFileOrFolder(CopyMoveBuffer moveBuffer) {
        AbstractFileFolderMover mover = new AbstractMover();
        return mover.moveFileOrFolder(moveBuffer);
    }

    /**
     * Unlike the buffer variant, this one records no conflicts for an abort. ESOperationException
     * and IOException propagate to the caller.
     */
    public OperationResults copyDirectory(File srcDir, File destDir, FileFilter filter, boolean preserveFileDate) throws IOException {
        DirectoryCopier copier = new DirectoryCopier();
        return copier.copyDirectory(srcDir, destDir, filter, preserveFileDate);
    }

    /**
     * Add new item to list by get IconifiedListItem object from destFile through
     * ListItemConstructor and add he to List adapter.
     */
    void addListItemToAdapter() {
        // Each copier calls this right after both streams are open, so the destination appears in
        // the list while bytes are still being written. It reads the destFile field set by
        // copyFile.
        ListItemConstructor listItemConstructor = new ListItemConstructor(context);
        IconifiedListItem listItem;
        listItem = listItemConstructor.constructListItem(destFile);
        IconifiedTextRecyclerViewAdapter.addListItem(context, listItem);
    }

    /**
     * Update item in  list by get IconifiedListItem object from local path and update he  List adapter.
     */
    void updateListDestItemToAdapter() {
        // Called after a successful single-file copy, so the entry added at copy start is replaced
        // by one built from the finished destination.
        ListItemConstructor listItemConstructor = new ListItemConstructor(context);
        IconifiedListItem updateListItem = listItemConstructor.constructListItem(destFile);
        IconifiedTextRecyclerViewAdapter.updateListItem(context, updateListItem);
    }

    /**
     * Update item in  list by get IconifiedListItem object from local path and update he  List adapter.
     */
    void updateListDestItemToAdapter(CopyMoveBuffer moveBuffer) {
        ListItemConstructor listItemConstructor = new ListItemConstructor(context);
        // The copied folder is found at the destination path plus the buffer's name, e.g.
        // destination /b and name docs give /b/docs.
        String destPath = moveBuffer.getDestinationPath() + "/" + moveBuffer.getName();
        IconifiedListItem updateListItem = listItemConstructor.constructListItem(new File(destPath));
        IconifiedTextRecyclerViewAdapter.updateListItem(context, updateListItem);
    }


    public long getStartTime() {
        // Timestamp that keys the notification intents of this operation.
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public CopyMoveUpdater getCopyMoveUpdater() {
        return copyMoveUpdater;
    }

    /**
     * Must be set before copyFile, doMoveFolderFileByFile or the directory copiers run. The
     * directory loops call isCanceled on it without a null check, and copyFile reports success
     * only when an updater is present.
     */
    public void setCopyMoveUpdater(CopyMoveUpdater copyMoveUpdater) {
        this.copyMoveUpdater = copyMoveUpdater;
    }


    public List<MoveTask.UpdateItem> getUpdatePull() {
        // The list that doMoveByRenameFolder and the folder copiers append bookmark and
        // decrypted-entry updates to.
        return updatePull;
    }

    /**
     * A non-null list makes folder copies collect path updates into it. moveFileOrFolder replaces
     * it with a new list of its own.
     */
    public void setUpdatePull(List<MoveTask.UpdateItem> updatePull) {
        this.updatePull = updatePull;
    }

    private void deleteDestFileOnOperationError(String destFilePath, ConflictItem.ConflictReason conflictReason) {
        try {
            // Deletes by path and logs destFile's name, which copyFile set to the same destination
            // before calling this.
            if (PridefenFileUtils.deleteFileByPath(destFilePath, context)) {
                Log.i("encryption.FILE", operationType + ": " + conflictReason + " deleting dest file " + destFile.getName()
                        + " = Succesfully");
            }
        } catch (FileNotFoundException e) {
            Log.e("encryption.FILE", operationType + ": error in deleting dest file " + destFile.getName()
                    + " on operation error = " + conflictReason + " " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private class ESFileObserver extends FileObserver {
        private boolean destIsRemoved;

        public ESFileObserver(String path) {
            super(path);
        }

        public ESFileObserver(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path) {
            Log.i("pridefen.encryption", getClass().getSimpleName() + ", event = " + event + ", path = " + path);

        }

        public boolean isDestIsRemoved() {
            return destIsRemoved;
        }
    }

    /**
     * Runs one move using the outer unit's fields as shared state. Its constructor empties
     * operationHandledFiles, which addToConflictsUnprocessedFiles subtracts from
     * filesToProcessMove.
     */
    protected class AbstractMover implements AbstractFileFolderMover {
        public AbstractMover() {
            operationHandledFiles = new HashSet<>();
        }

        private void addToConflictsUnprocessedFiles(ConflictItem.ConflictReason conflictReason, String additionalMessage) {
            // Takes the set difference filesToProcessMove minus operationHandledFiles and records
            // one conflict per remaining path in a single history call. For example, three
            // requested files of which one was handled yield two conflicts with the given reason
            // and message.
            HashSet<String> unhandledCopyFiles = new HashSet<>(filesToProcessMove);
            unhandledCopyFiles.removeAll(operationHandledFiles);
            // add conflict for all from unhandledCopyFiles
            ArrayList<ConflictItem> operationConflicts = new ArrayList<>(filesToProcessMove.size());
            for (String unhandledFile : unhandledCopyFiles) {
                ConflictItem conflictItem = new ConflictItem(unhandledFile, operationType, conflictReason, additionalMessage, false);
                operationConflicts.add(conflictItem);
            }
            ProgressUtils.addConflictsToHistory(context, operationConflicts, operationType);
        }

        /**
         * MoveFileOrFolder function perform move operation of file/folder to folder on local or external storage.
         * If source and destination are on the same storage the move is performed by renaming, otherwise the source
         * is copied and then deleted. It is responsible for all conflicts handling occurred in move operation.
         * Bookmarks and decrypted entries paths of moved files are queued for update.
         *
         * @param FilesToCopyBuffer file move settings
         * @return {@link OperationResults result} of operation
         */
        @Override
        public OperationResults moveFileOrFolder(CopyMoveBuffer FilesToCopyBuffer) {
            // Copied into a set, so duplicate paths in the buffer count once.
            filesToProcessMove = new HashSet<>(FilesToCopyBuffer.getFilesToProcess());
            String src = FilesToCopyBuffer.getSrc();
            String dst = FilesToCopyBuffer.getDst();
            OperationResults result = OperationResults.RESULT_FAIL;
            String parentSrc = FilenameUtils.getFullPathNoEndSeparator(src);
            // Moving an item into the folder that already holds it succeeds without any work, e.g.
            // src /a/b/x.txt with dst /a/b.
            if (parentSrc.equals(dst)) {
                return OperationResults.RESULT_SUCCESS;
            }
            // A new list for each move. Updates gathered during the move reach the shared
            // PathesUpdateQueue only if the move ends with a positive result.
            updatePull = new ArrayList<>();
            if (updatePull != null) {
                bWrapper = new BookmarksManager(context);
                dWrapper = new DecryptedEntriesManager(context);
            }

            BlockingQueue<MoveTask.UpdateItem> updateQueue = PathesUpdateQueue.getInstance().getQueue();
            sourceFile = new File(src);
            String name = sourceFile.getName();
            // set lock mark
            FilesToCopyBuffer.setInProgressMarker();
            // Rename is used when both ends are internal, or both are external below KITKAT. The
            // copy branch takes cross-storage moves and external-to-external moves on LOLLIPOP and
            // above. Two external ends on API levels from KITKAT up to below LOLLIPOP match
            // neither branch, so the result stays RESULT_FAIL.
            if (PridefenFileUtils.isFileOnInternalStorage(sourceFile) && PridefenFileUtils.isFileOnInternalStorage(new File(dst)) ||
                    !PridefenFileUtils.isFileOnInternalStorage(sourceFile) && !PridefenFileUtils.isFileOnInternalStorage(new File(dst)) &&
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Measured before the rename, while the source path still exists, and credited to
                // byte progress only if the rename succeeds.
                long sourceFileSize = sourceFile.isDirectory() ? FileUtils.sizeOfDirectory(sourceFile) : sourceFile.length();
                result = moveByRename(src, name, dst);
                if (result == OperationResults.RESULT_SUCCESS) {
                    if (FilesToCopyBuffer.isFolder()) {
                        Set<String> foldersAndFilesKeySet = FilesToCopyBuffer
                                .getFoldersAndFilesToProcess().keySet();
                        for (String key : foldersAndFilesKeySet) {
                            // Each folder key counts itself plus its listed entries; for example,
                            // a key mapped to an array of three entries adds four completed items.
                            int filesCount = 1 + FilesToCopyBuffer.getFoldersAndFilesToProcess().get(key).length;
                            ProgressUtils.addGlobalProgressCompleteByType(context, filesCount, operationType);
                        }
                    }
                    ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, sourceFileSize, operationType);
                }
            } else if (PridefenFileUtils.isFileOnInternalStorage(sourceFile) && !PridefenFileUtils.isFileOnInternalStorage(new
                    File(dst)) ||
                    !PridefenFileUtils.isFileOnInternalStorage(new File(src)) && PridefenFileUtils.isFileOnInternalStorage(new
                            File(dst)) ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                result = moveByCopy(src, name, dst);
            }
            FilesToCopyBuffer.resetProgressMarker();
            if (result.isPositiveResult()) {
                // Bookmark and decrypted-list updates are queued only for a positive result, so a
                // failed move does not repoint any entries.
                updateQueue.addAll(updatePull);
            }
            // The original source path is scanned after every attempt, whatever the result.
            MediaScannerConnection.scanFile(context, new String[]{src}, null, null);
            return result;
        }

        /**
         * Chooses folder or file handling from the source type at call time.
         */
        private OperationResults moveByRename(String src, String name, String dstDir) throws ESOperationException {
            if (sourceFile.isDirectory()) {
                return doMoveByRenameFolder(src, name, dstDir);
            } else {
                return doMoveByRenameFile(src, dstDir);
            }
        }

        private OperationResults doMoveByRenameFile(String src, String dstDir) {
            OperationResults result;
            // The single-file rename checks unmounted media, a missing source and an existing
            // destination, each of which becomes a conflict before renameTo is tried.
            String dst = dstDir + "/" + sourceFile.getName();
            // source or destination is on unmounted storage
            if (!MediaManager.getInstance().checkStorageMounted(sourceFile) || !MediaManager.getInstance().checkStorageMounted(new File(dstDir))) {
                ConflictItem conflictItem = new ConflictItem(src, dstDir, OperationType.MOVE, ConflictItem
                        .ConflictReason.MEDIA_UNMOUNTED);
                ProgressUtils.addConflictToHistory(context, conflictItem);
                //update notification
                LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(OperationType.MOVE,
                        startTime));
                return OperationResults.OPERATION_CONFLICT_HANDLED;
            }
            if (!sourceFile.exists()) {
                ConflictItem conflictItem = new ConflictItem(src, operationType, ConflictItem.ConflictReason
                        .FILE_NOT_EXISTS);
                ProgressUtils.addConflictToHistory(context, conflictItem);
                //update notification
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        NotificationsUpdateReceiver.getIntent(operationType,
                                startTime));
                result = OperationResults.OPERATION_CONFLICT_HANDLED;
            } else {
                File file = new File(dst);
                if (file.exists()) {
                    ConflictItem conflictItem = new ConflictItem(src, dstDir, OperationType.MOVE, ConflictItem
                            .ConflictReason.FILE_EXISTS);
                    ProgressUtils.addConflictToHistory(context, conflictItem);
                    //update notification
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            NotificationsUpdateReceiver.getIntent(OperationType.MOVE,
                                    startTime));
                    return OperationResults.OPERATION_CONFLICT_HANDLED;
                }
                // File.renameTo works only within one filesystem, which is why moveFileOrFolder
                // sends cross-storage moves to the copy branch instead. A failed rename gives no
                // cause, so it is recorded as UNKNOWN.
                if (sourceFile.renameTo(file)) {
                    result = OperationResults.RESULT_SUCCESS;
                    operationHandledFiles.add(src);
                    MediaScannerConnection.scanFile(context, new String[]{sourceFile.getPath(), dstDir + "/" + sourceFile.getName()}, null, null);
                } else {
                    ConflictItem conflictItem = new ConflictItem(src, dstDir, OperationType.MOVE, ConflictItem
                            .ConflictReason.UNKNOWN);
                    ProgressUtils.addConflictToHistory(context, conflictItem);
                    //update notification
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            NotificationsUpdateReceiver.getIntent(OperationType.MOVE,
                                    startTime));
                    result = OperationResults.OPERATION_CONFLICT_HANDLED;
                }
            }
            return result;
        }

        /**
         * If a folder with the same name already exists at the destination, the two are merged
         * entry by entry. Otherwise the whole tree is renamed in one step and each path in it is
         * checked for bookmark and decrypted-list updates.
         */
        private OperationResults doMoveByRenameFolder(String src, String name, String dstDir) {
            OperationResults result = OperationResults.RESULT_FAIL;
            String parentSrc = sourceFile.getParent();
            String destDir = dstDir + "/" + name;
            // Listed before the rename, while the tree is still at its source path.
            // FileUtils.listFiles returns files only, and this list drives the failure conflicts
            // and the state clearing below.
            Collection<File> srcFilesCollection = FileUtils.listFiles(sourceFile, TrueFileFilter.TRUE,
                    TrueFileFilter.TRUE);
            File file = new File(dstDir + "/" + name);
            if (file.exists() && file.isDirectory()) {
                // move file by file
                int movedFilesCount = doMoveFolderFileByFile(src, file.getPath());
                // A merge counts as success when at least one file moved. A merge in which every
                // file conflicted returns RESULT_FAIL, with its conflicts already recorded.
                if (movedFilesCount > 0) {
                    result = OperationResults.RESULT_SUCCESS;
                }
            } else {
                // destination folder does not exist - perform rename
                Collection<File> movingFilesCollection = FileUtils.listFilesAndDirs(sourceFile,
                        TrueFileFilter.TRUE, TrueFileFilter.TRUE);
                // Unlike srcFilesCollection, movingFilesCollection also holds the folders, root
                // included, so folder bookmarks are remapped too.
                if (sourceFile.renameTo(new File(destDir))) {
                    result = OperationResults.RESULT_SUCCESS;
                    //update notification
                    LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(OperationType.MOVE,
                            startTime));
                    if (updatePull != null) {
                        for (File fileFromCollection : movingFilesCollection) {
                            String itemSrcPath = fileFromCollection.getPath();
                            operationHandledFiles.add(itemSrcPath);
                            // Each destination path replaces the source parent prefix with dstDir,
                            // e.g. parentSrc /a, dstDir /c and item /a/docs/x.txt give
                            // /c/docs/x.txt.
                            String itemDstPath = dstDir + itemSrcPath.replace(parentSrc, "");
                            if (bWrapper.isBookMarked(itemSrcPath)) {
                                updatePull.add(new MoveTask.UpdateItem(itemSrcPath, itemDstPath,
                                        MoveTask.UpdateItem.ListType.Bookmarks));
                            }
                            if (dWrapper.isInDecryptedList(itemSrcPath)) {
                                updatePull.add(new MoveTask.UpdateItem(itemSrcPath, itemDstPath,
                                        MoveTask.UpdateItem.ListType.Decrypted));
                            }
                        }
                    }
                } else {
                    // renaming failed - add conflict for every file of the folder
                    for (File fileFromCollection : srcFilesCollection) {
                        // When the rename fails, every file gets a conflict: MEDIA_UNMOUNTED if
                        // that file's storage or the destination is unmounted, UNKNOWN otherwise.
                        if (MediaManager.getInstance().checkStorageMounted(fileFromCollection) && MediaManager.getInstance().checkStorageMounted(new
                                File(destDir))) {
                            ConflictItem conflictItem = new ConflictItem(fileFromCollection.getPath(), operationType, ConflictItem.ConflictReason
                                    .UNKNOWN);
                            ProgressUtils.addConflictToHistory(context, conflictItem);
                            result = OperationResults.OPERATION_CONFLICT_HANDLED;
                        } else {
                            ConflictItem conflictItem = new ConflictItem(fileFromCollection.getPath(), operationType, ConflictItem.ConflictReason
                                    .MEDIA_UNMOUNTED);
                            ProgressUtils.addConflictToHistory(context, conflictItem);
                            result = OperationResults.OPERATION_CONFLICT_HANDLED;
                        }
                    }
                    // update notification by errors
                    LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(operationType,
                            startTime));
                }
                // This branch clears state, markers and list entries for every listed file and for
                // every path FileWalker reports under the source path, whether or not the rename
                // succeeded. The merge branch clears entries one by one inside
                // doMoveFolderFileByFile instead.
                for (File fileFromCollection : srcFilesCollection) {
                    removeItemOperationStateAndUpdateInAdapter(fileFromCollection.getPath());
                }
                FileWalker fileWalker = new FileWalker();
                fileWalker.walk(sourceFile.getPath());
                for (String key : fileWalker.getMap().keySet()) {
                    removeItemOperationStateAndUpdateInAdapter(key);
                }
            }
            return result;
        }

        /**
         * Merges srcDir into an existing destDir. Returns the number of files moved, including those
         * moved by merging subfolders and every file inside a subfolder that was moved whole.
         * copyMoveUpdater must be set, as it is read for every entry.
         */
        private int doMoveFolderFileByFile(String srcDir, String destDir) {
            File srcDirFile = new File(srcDir);
            String parentSrcDirName = srcDirFile.getName();
            EncryptionApplication app = EncryptionApplication.getApplication(context);
            File[] subFiles = srcDirFile.listFiles();
            int movedCount = 0;
            // Each entry is marked busy, then moved or recorded as a conflict, then unmarked. A
            // cancel stops before the next entry and leaves the earlier moves in place.
            for (File element : subFiles) {
                if (copyMoveUpdater.isCanceled()) {
                    Log.i("pridefen.encryption", getClass().getSimpleName() + operationType.name() + " has caught cancel request " +
                            "while doMoveFolderFileByFile()");
                    break;
                }
                if (!element.getPath().equalsIgnoreCase(srcDir)) {
                    if (element.isDirectory()) {
                        File destSubDir = new File(destDir + "/" + element.getName());
                        setItemOperationStateAndUpdateAdapter(element.getPath(), operationType);
                        // A subfolder that also exists at the destination is merged recursively
                        // and its moved count added. Otherwise the whole subfolder is renamed at
                        // once.
                        if (destSubDir.exists() && destSubDir.isDirectory()) {
                            // recursion
                            movedCount += doMoveFolderFileByFile(element.getPath(), destSubDir.getPath());
                            removeItemOperationStateAndUpdateInAdapter(element.getPath());
                        } else {
                            // Size and file list are taken before renameTo, while the subfolder is
                            // still at its source path. After a successful rename every file under
                            // it counts as moved; for example, a subfolder holding five files at
                            // any depth adds five to progress and to movedCount.
                            long folderSize = FileUtils.sizeOfDirectory(element);
                            Collection<File> innerFilesCollection = FileUtils.listFiles(element,
                                    TrueFileFilter.TRUE, TrueFileFilter.TRUE);
                            int innerFilesCount = innerFilesCollection.size();
                            if (element.renameTo(destSubDir)) {
                                // if folder completely added to dest - mark it as operationHandled
                                operationHandledFiles.add(element.getPath());
                                if (updatePull != null && bWrapper.isBookMarked(element.getPath())) {
                                    updatePull.add(new MoveTask.UpdateItem(element.getPath(),
                                            destSubDir.getPath(), MoveTask.UpdateItem.ListType.Bookmarks));
                                }
                                MediaScannerConnection.scanFile(context, new String[]{element.getPath(), destSubDir.getPath()}, null, null);
                                operationHandledFiles.add(element.getPath());
                                ProgressUtils.addGlobalProgressCompleteByType(context, innerFilesCount, operationType);
                                ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, folderSize, operationType);
                                //update notification
                                LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(operationType,
                                        startTime));
                                movedCount += innerFilesCount;
                            }
                            // The subfolder's state, and that of each file and folder under its
                            // old path, is cleared even when renameTo failed, so no entry stays
                            // marked as busy.
                            removeItemOperationStateAndUpdateInAdapter(element.getPath());
                            for (File innerElement : innerFilesCollection) {
                                app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(innerElement.getPath());
                                OperationMarkerUtils.resetInProgressMarker(innerElement.getPath());
                                IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(context, innerElement.getPath());
                            }
                            FileWalker fileWalker = new FileWalker();
                            fileWalker.walk(element.getPath());
                            for (String key : fileWalker.getMap().keySet()) {
                                app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(key);
                                OperationMarkerUtils.resetInProgressMarker(key);
                                IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(context, key);
                            }
                        }
                    } else {
                        // case if element is file
                        File destSubDir = new File(destDir + "/" + element.getName());
                        setItemOperationStateAndUpdateAdapter(element.getPath(), operationType);
                        // A file that already exists at the destination is never replaced. It
                        // stays in the source folder and gets FILE_EXISTS, with the destination
                        // folder as the target path.
                        if (destSubDir.exists()) {
                            ConflictItem conflictItem = new ConflictItem(element.getPath(), destDir + "/" + parentSrcDirName, OperationType
                                    .MOVE, ConflictItem.ConflictReason.FILE_EXISTS);
                            ProgressUtils.addConflictToHistory(context, conflictItem);
                            //update notification
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    NotificationsUpdateReceiver.getIntent(OperationType.MOVE,
                                            startTime));
                        } else if (element.renameTo(destSubDir)) {
                            MediaScannerConnection.scanFile(context, new String[]{element.getPath(), destSubDir.getPath()}, null, null);
                            if (updatePull != null) {
                                if (bWrapper.isBookMarked(element.getPath())) {
                                    updatePull.add(new MoveTask.UpdateItem(element.getPath(),
                                            destSubDir.getPath(), MoveTask.UpdateItem.ListType.Bookmarks));
                                }
                                if (dWrapper.isInDecryptedList(element.getPath())) {
                                    updatePull.add(new MoveTask.UpdateItem(element.getPath(),
                                            destSubDir.getPath(), MoveTask.UpdateItem.ListType.Decrypted));
                                }
                            }

                            operationHandledFiles.add(element.getPath());
                            // Progress for files moved one by one is credited as each file goes:
                            // one item plus its length in bytes.
                            ProgressUtils.addGlobalProgressCompleteByType(context, 1, OperationType.MOVE);
                            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, element.length(), OperationType.MOVE);
                            //update notification
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    NotificationsUpdateReceiver.getIntent(OperationType.MOVE,
                                            startTime));
                            movedCount++;
                        } else {
                            ConflictItem conflictItem = new ConflictItem(element.getPath(), destDir + "/" + parentSrcDirName, OperationType
                                    .MOVE, ConflictItem.ConflictReason.UNKNOWN);
                            ProgressUtils.addConflictToHistory(context, conflictItem);
                            //update notification
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    NotificationsUpdateReceiver.getIntent(OperationType.MOVE,
                                            startTime));
                        }
                    }
                    removeItemOperationStateAndUpdateInAdapter(element.getPath());
                }
            }

            // FileUtils.listFiles returns files only, so srcDir is deleted once no file remains
            // anywhere under it, even if empty subfolders are still there. A single conflicting
            // file keeps the source folder in place.
            Collection<File> innerFilesAndFoldersCollection = FileUtils.listFiles(srcDirFile, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
            if (srcDirFile.exists() && innerFilesAndFoldersCollection.isEmpty()) {
                try {
                    PridefenFileUtils.deleteFileByPath(srcDir, context);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return movedCount;
        }

        /**
         * Copy-then-delete move, dispatched on what the source is at call time. The file branch
         * marks the source as handled whatever the result, so it never reappears among the
         * unprocessed-file conflicts.
         */
        private OperationResults moveByCopy(String src, String name, String dstDir) throws ESOperationException {
            OperationResults result = OperationResults.RESULT_FAIL;
            if (sourceFile.isFile()) {
                result = doMoveByCopyFile(src, name, dstDir);
                operationHandledFiles.add(src);
            }
            if (sourceFile.isDirectory()) {
                result = doMoveByCopyFolder(src, dstDir);
            }
            return result;
        }

        private OperationResults doMoveByCopyFile(String src, String name, String dstDir) {
            OperationResults result;
            // The outer copyFile does the byte copy and its checks, and its result already
            // reflects any conflict. The source is deleted only after a positive result, so a
            // failed copy leaves the source intact.
            result = copyFile(src, dstDir);
            if (result.isPositiveResult()) {
                boolean deleteFile = false;
                try {
                    deleteFile = PridefenFileUtils.deleteFileByPath(src, context);
                    if (deleteFile) {
                        result = OperationResults.RESULT_SUCCESS;
                        File destFile = new File(dstDir + "/" + name);
                        //update global
                        ProgressUtils.addGlobalProgressCompleteByType(context, 1, operationType);
                        //update notification
                        LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(operationType,
                                startTime));
                    } else {
                        // If the source cannot be deleted, the copy stays at the destination and
                        // the conflict names the source path with SRC_FILE_NOT_DELETED.
                        result = OperationResults.OPERATION_CONFLICT_HANDLED;
                        ConflictItem conflictItem = new ConflictItem(src, operationType, ConflictItem
                                .ConflictReason.SRC_FILE_NOT_DELETED, "srcFile not deleted", sourceFile.isFile());
                        ProgressUtils.addConflictToHistory(context, conflictItem);
                        //update notification
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                NotificationsUpdateReceiver.getIntent(operationType,
                                        startTime));

                    }
                } catch (FileNotFoundException e) {
                    result = OperationResults.OPERATION_CONFLICT_HANDLED;
                    ConflictItem conflictItem = new ConflictItem(src, operationType, ConflictItem
                            .ConflictReason.FILE_NOT_EXISTS, "srcFile not deleted, because it not found.", sourceFile.isFile());
                    ProgressUtils.addConflictToHistory(context, conflictItem);
                    //update notification
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            NotificationsUpdateReceiver.getIntent(operationType,
                                    startTime));
                }
            }
            return result;
        }

        private OperationResults doMoveByCopyFolder(String src, String dstDir) {
            OperationResults result;
            DirectoryCopier copier = new DirectoryCopier();
            try {
                // Reuses DirectoryCopier with preserveFileDate true. Its constructor empties
                // operationHandledFiles, so after an ESOperationException the handled set is the
                // one this copier filled. An IOException instead records a single UNKNOWN conflict
                // for the source path.
                result = copier.copyDirectory(sourceFile, new File(dstDir), null, true);
            } catch (ESOperationException e) {
                addToConflictsUnprocessedFiles(e.getOperationConflictReason(), e.getMessage());
                result = OperationResults.OPERATION_CONFLICT_HANDLED;
            } catch (IOException e) {
                ConflictItem conflictItem = new ConflictItem(src, operationType, ConflictItem
                        .ConflictReason.UNKNOWN);
                ProgressUtils.addConflictToHistory(context, conflictItem);
                //update notification
                LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(operationType,
                        startTime));
                result = OperationResults.OPERATION_CONFLICT_HANDLED;
                e.printStackTrace();
            }
            return result;
        }

        protected void setItemOperationStateAndUpdateAdapter(String path, OperationType operationType) {
            // Marks a path as busy in three places: the state cache, the in-progress marker and
            // the list item. removeItemOperationStateAndUpdateInAdapter undoes all three. The
            // marker always uses the unit's operationType, not the parameter.
            app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(path, operationType);
            OperationMarkerUtils.setInProgressMarker(CopyMoveUnit.this.operationType, path);
            IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(context, path);
        }

        protected void removeItemOperationStateAndUpdateInAdapter(String path) {
            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(path);
            OperationMarkerUtils.resetInProgressMarker(path);
            IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(context, path);

        }

    }

    /**
     * Shared base of the two single-file copiers. It holds the updater that reports progress and
     * cancellation and the parent unit that adds the list entry, and it provides the byte-stream
     * loops used for files of 2 GB or more.
     */
    private abstract static class AbstractCopier implements FileCopier {
        protected CopyMoveUnit parentUnit;
        protected ProgressUpdater updater;
        /**
         * 4096 bytes for each read in the large-file loops. It is also the base for the chunk size
         * of the smaller-file copiers: 4096 × 1280 = 5,242,880 bytes.
         */
        private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

        public AbstractCopier(ProgressUpdater updater, CopyMoveUnit parentUnit) {
            this.updater = updater;
            this.parentUnit = parentUnit;
        }

        /**
         * Copies through a 4 KB buffer. Before each write it checks that both storages are
         * mounted, that the source's modification time is unchanged, that the destination still
         * exists and that its time still matches the one read after the previous write. Any failed
         * check throws ESOperationException with the matching reason.
         */
        protected long copyLargeFile(File srcFile, File destFile) throws IOException, ESOperationException {
            // Progress is reported in batches of 73,400,320 bytes (70 × 1024 × 1024) rather than
            // per 4 KB read, plus a final partial batch when count reaches the source length. For
            // example, a 3 GiB file gives 43 full batches and one final batch of 65,011,712 bytes.
            long miniProckessLenght = 73400320;
            long count = 0;
            long miniPorcessCount = 0;
            int length;
            long sourceFileLastModified = srcFile.lastModified();
            // File.lastModified returns 0 for a missing file, so a destination that does not exist
            // yet skips the modification check until the first write records a real time.
            long destFileLastModified = destFile.lastModified(); // to get actual information after operation
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            FileOutputStream destStream = null;
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(srcFile);
                destStream = new FileOutputStream(destFile);
                // Called only after the output stream exists, so the destination file is already
                // present when its list entry is built.
                parentUnit.addListItemToAdapter();
                while (EOF != (length = inStream.read(buffer))) {
                    if (updater != null && updater.isCanceled()) {
                        Log.i("pridefen.encryption", getClass().getSimpleName() + updater.getOperation().name() + " has caught " +
                                "cancel request " +
                                "while copyLargeFile()");
                        break;
                    }
                    if (!MediaManager.getInstance().checkStorageMounted(srcFile)) {
                        throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(), ConflictItem.ConflictReason
                                .MEDIA_UNMOUNTED.name());
                    }
                    if (srcFile.lastModified() != sourceFileLastModified) {
                        throw new ESOperationException(ConflictItem.ConflictReason.SOURCE_FILE_MODIFIED.name(), ConflictItem.ConflictReason
                                .SOURCE_FILE_MODIFIED
                                .name());
                    }
                    if (!MediaManager.getInstance().checkStorageMounted(destFile)) {
                        throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(), ConflictItem.ConflictReason
                                .MEDIA_UNMOUNTED.name());
                    }
                    if (!destFile.exists()) {
                        throw new ESOperationException(ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_GONE.name(), ConflictItem.ConflictReason
                                .COPY_MOVE_TARGET_FILE_GONE
                                .name());
                    }
                    if(destFileLastModified != 0) {
                        if (destFile.lastModified() != destFileLastModified) {
                            throw new ESOperationException(ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_MODIFIED.name(),
                                    ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_MODIFIED
                                            .name());
                        }
                    }
                    destStream.write(buffer, 0, length);
                    // force write
                    destStream.getChannel().force(true);
                    destStream.getFD().sync();
                    destStream.flush();

                    count += length;
                    // Re-read after this copy's own write, so the next check fails only on changes
                    // made elsewhere.
                    destFileLastModified = destFile.lastModified(); // to get actual information (modified by operation)
                    miniPorcessCount += length;
                    if (miniPorcessCount < miniProckessLenght && count != srcFile.length()) {
                        continue;
                    }
                    //update global progress
                    updater.setProggress(miniPorcessCount);
                    miniPorcessCount = 0;
                }
                // A cancel returns CANCELED_BY_UPDATER instead of the partial count.
                if (updater != null && updater.isCanceled()) {
                    return CANCELED_BY_UPDATER;
                }
            } catch (ESOperationException | IOException e) {
                throw e;
            } catch (Exception e) {
                // Exceptions other than the two declared types are printed, and the partial count
                // is returned. copyFile then records a short count as FILE_COPIED_NOT_FULLY.
                new Exception(e).printStackTrace();
            } finally {
                // Both streams are closed on every path, including the rethrow of a conflict.
                if (inStream != null) {
                    inStream.close();
                }
                if( destStream != null) {
                    destStream.close();
                }
            }
            return count;
        }

        /**
         * Same loop as copyLargeFile, but source and destination are opened through
         * content-resolver streams on DocumentFile URIs. Existence and modification times are read
         * from the DocumentFile objects.
         */
        protected long copyLargeDocumentFile(File srcFile, File destFile) throws IOException, ESOperationException {
            long miniProckessLenght = 73400320;
            long count = 0;
            long miniPorcessCount = 0;
            int length;
            long sourceFileLastModified = srcFile.lastModified();
            long destFileLastModified = destFile.lastModified(); // to get actual information after operation
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            FileOutputStream destStream = null;
            InputStream inStream = null;
            ParcelFileDescriptor descriptor = null;
            DocumentFile sourceFile = PridefenFileUtils.getDocumentFileFromPath(srcFile.getPath(), updater.getContext());
            DocumentFile targetFile = PridefenFileUtils.getDocumentFileFromPath(destFile.getPath(), updater.getContext());
            // Returns 0 when either path cannot be resolved to a DocumentFile. copyFile then
            // records FILE_COPIED_NOT_FULLY for any non-empty source.
            if (sourceFile == null || targetFile == null) {
                return 0;
            }
            try {
                inStream = updater.getContext().getContentResolver().openInputStream(sourceFile.getUri());
                // The target descriptor is opened read-write, and the FileOutputStream wraps its
                // raw descriptor so that the channel calls below work on it.
                descriptor = updater.getContext().getContentResolver().openFileDescriptor(targetFile.getUri(), "rw");
                destStream = new FileOutputStream(descriptor.getFileDescriptor());
                parentUnit.addListItemToAdapter();
                while (EOF != (length = inStream.read(buffer))) {
                    if (updater != null && updater.isCanceled()) {
                        Log.i("pridefen.encryption", getClass().getSimpleName() + updater.getOperation().name() + " has caught " +
                                "cancel request " +
                                "while copyLargeFile()");
                        break;
                    }
                    // Mount checks still use the plain File paths, while the modification and
                    // existence checks use the DocumentFile objects.
                    if (!MediaManager.getInstance().checkStorageMounted(srcFile)) {
                        throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(), ConflictItem.ConflictReason
                                .MEDIA_UNMOUNTED.name());
                    }
                    if (sourceFile.lastModified() != sourceFileLastModified) {
                        throw new ESOperationException(ConflictItem.ConflictReason.SOURCE_FILE_MODIFIED.name(), ConflictItem.ConflictReason
                                .SOURCE_FILE_MODIFIED
                                .name());
                    }
                    if (!MediaManager.getInstance().checkStorageMounted(destFile)) {
                        throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(), ConflictItem.ConflictReason
                                .MEDIA_UNMOUNTED.name());
                    }
                    if (!targetFile.exists()) {
                        throw new ESOperationException(ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_GONE.name(), ConflictItem.ConflictReason
                                .COPY_MOVE_TARGET_FILE_GONE
                                .name());
                    }
                    if(destFileLastModified != 0) {
                        if (targetFile.lastModified() != destFileLastModified) {
                            throw new ESOperationException(ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_MODIFIED.name(),
                                    ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_MODIFIED
                                            .name());
                        }
                    }
                    destStream.write(buffer, 0, length);
                    // force write
                    destStream.getChannel().force(true);
                    destStream.getFD().sync();
                    destStream.flush();
                    count += length;
                    destFileLastModified = targetFile.lastModified(); // to get actual information (modified by operation)
                    miniPorcessCount += length;
                    if (miniPorcessCount < miniProckessLenght && count != sourceFile.length()) {
                        continue;
                    }
                    //update global progress
                    updater.setProggress(miniPorcessCount);
                    miniPorcessCount = 0;
                }
                if (updater != null && updater.isCanceled()) {
                    return CANCELED_BY_UPDATER;
                }
            } catch (ESOperationException | IOException e) {
                throw e;
            } catch (Exception e) {
                new Exception(e).printStackTrace();
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
                if (destStream != null) {
                    destStream.close();
                }
                // The descriptor is closed after the stream that wraps it.
                if (descriptor != null) {
                    descriptor.close();
                }
            }
            return count;
        }
    }

    /**
     * Used by copyFile for external destinations on LOLLIPOP and above. Files under 2 GB are
     * copied in channel chunks, larger ones through copyLargeDocumentFile.
     */
    public static class DocumentFileCopier extends AbstractCopier {

        public DocumentFileCopier(ProgressUpdater updater, CopyMoveUnit parentUnit) {
            super(updater, parentUnit);
        }

        @Override
        public long copyFile(File srcFile, File destFile) throws IOException, ESOperationException {
            long count = 0;
            // An unresolvable destination returns 0 before anything is opened.
            DocumentFile destDocumentfile = PridefenFileUtils.getDocumentFileFromPath(destFile.getPath(), updater.getContext());
            if (destDocumentfile == null) {
                return 0;
            }
            File destParentFile = destFile.getParentFile();
            long sourceFileLength = srcFile.length();
            long sourceLastModified = srcFile.lastModified();
            // 2 × FileUtils.ONE_GB is 2,147,483,648 bytes, and a file of exactly that size already
            // takes the stream route.
            if (srcFile.length() >= FileUtils.ONE_GB * 2) {
                count = copyLargeDocumentFile(srcFile, destFile);
            } else {
                FileInputStream sourceStream = null;
                FileOutputStream destStream = null;
                ParcelFileDescriptor descriptor = null;
                ParcelFileDescriptor outputPfd = null;
                try {
                    // Opening a FileInputStream first makes a missing or unreadable source fail
                    // with FileNotFoundException, which copyFile records as FILE_NOT_EXISTS. The
                    // stream is then replaced by one on the source document's read descriptor.
                    sourceStream = new FileInputStream(srcFile);
                    DocumentFile sourceDocumentfile = PridefenFileUtils.getDocumentFileFromPath(srcFile.getPath(), updater.getContext());
                    descriptor = updater.getContext().getContentResolver().openFileDescriptor(sourceDocumentfile.getUri(), "r");
                    sourceStream.close();
                    sourceStream = new FileInputStream(descriptor.getFileDescriptor());
                    outputPfd = updater.getContext().getContentResolver().openFileDescriptor(destDocumentfile.getUri(), "rw");
                    destStream = new FileOutputStream(outputPfd.getFileDescriptor());
                    parentUnit.addListItemToAdapter();
                    int minPocessLength = DEFAULT_BUFFER_SIZE * 1280; // 5 Mb
                    long length = 0;
                    // Starts at 0, so the destination modification check is skipped on the first
                    // pass and compares against the time read after each later chunk.
                    long destLastModified = 0;
                    // while cicle will break when read chunk is complete or operation canceled or conflict occurs
                    while (count < sourceFileLength) {
                        if (updater != null && updater.isCanceled()) {
                            Log.i("pridefen.encryption", getClass().getSimpleName() + updater.getOperation().name() + " has caught " +
                                    "cancel request " +
                                    "while file copy");
                            break;

                        }
                        if (!MediaManager.getInstance().checkStorageMounted(srcFile)) {
                            throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(), ConflictItem.ConflictReason
                                    .MEDIA_UNMOUNTED.name());
                        }
                        if (srcFile.lastModified() != sourceLastModified) {
                            throw new ESOperationException(ConflictItem.ConflictReason.SOURCE_FILE_MODIFIED.name(), ConflictItem.ConflictReason
                                    .SOURCE_FILE_MODIFIED
                                    .name());
                        }
                        // Checks the mount state of the destination's parent folder rather than
                        // the destination file.
                        if (!MediaManager.getInstance().checkStorageMounted(destParentFile)) {
                            throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(), ConflictItem.ConflictReason
                                    .MEDIA_UNMOUNTED.name());
                        }
                        if (!destDocumentfile.exists()) {
                            throw new ESOperationException(ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_GONE.name(), ConflictItem.ConflictReason
                                    .COPY_MOVE_TARGET_FILE_GONE
                                    .name());
                        }
                        if (destLastModified != 0 && destDocumentfile.lastModified() != destLastModified) {
                            throw new ESOperationException(ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_MODIFIED.name(),
                                    ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_MODIFIED
                                            .name());
                        }
                        // copy chunc of bytes
                        long sourceRemainingSize = sourceFileLength - count;
                        // Chunks are at most minPocessLength bytes, and the last one is the
                        // remainder. For example, a 12 MiB source is sent as 5, 5 and 2 MiB, with
                        // three progress updates.
                        if (sourceRemainingSize > minPocessLength) {
                            length = minPocessLength;
                        } else {
                            length = sourceRemainingSize;
                        }
                        // transferFrom writes at position count in the destination and reads from
                        // the source channel's current position, which advances with each
                        // transfer. It can move fewer bytes than requested, so count grows by the
                        // returned value and the loop runs until the full length is reached.
                        long transferred = destStream.getChannel().transferFrom(sourceStream.getChannel(),count, length);
                        // force write to sdcard
                        destStream.getFD().sync();
                        // force(true) flushes metadata together with the content.
                        destStream.getChannel().force(true);
                        count += transferred;
                        destLastModified = destDocumentfile.lastModified(); // to get actual information (modified by operation)
                        // update global progress
                        updater.setProggress(transferred);
                    }
                } finally {
                    // Descriptors and streams are closed in the finally block whether the loop
                    // ended normally, was canceled or threw.
                    if (descriptor != null) {
                        descriptor.close();
                    }
                    if (sourceStream != null) {
                        sourceStream.close();
                    }
                    if (outputPfd != null) {
                        outputPfd.close();
                    }
                    if (destStream != null) {
                        destStream.close();
                    }
                }
            }
            return count;
        }

    }

    /**
     * Used for internal destinations, and for every destination below LOLLIPOP. Files under 2 GB
     * are copied with plain file channels, larger ones through copyLargeFile.
     */
    private static class SimpleFileCopier extends AbstractCopier {

        public SimpleFileCopier(ProgressUpdater updater, CopyMoveUnit parentUnit) {
            super(updater, parentUnit);
        }

        @Override
        public long copyFile(File srcFile, File destFile) throws IOException, ESOperationException {
            long length = srcFile.length();
            long sourceLastModified = srcFile.lastModified();
            // 0 when the destination does not exist yet, which copyFile ensures for a regular
            // file, so the modification check starts after the first chunk.
            long destLastModified = destFile.lastModified(); // to get actual information after operation
            long count = 0;
            if (srcFile.length() >= FileUtils.ONE_GB * 2) {
                count = copyLargeFile(srcFile, destFile);
            } else {
                FileInputStream inStream = null;
                FileOutputStream destStream = null;
                try {
                    inStream = new FileInputStream(srcFile);
                    FileChannel inChannel = inStream.getChannel();
                    // Opening the output creates or truncates the destination. An empty source
                    // therefore yields an empty destination and a count of 0, which copyFile
                    // accepts as complete.
                    destStream = new FileOutputStream(destFile.getPath());
                    FileChannel outChannel = destStream.getChannel();
                    parentUnit.addListItemToAdapter();
                    long miniProcesSize = DEFAULT_BUFFER_SIZE * 1280; // 5 Mb
                    // while cicle will break when read chunk is complete or operation canceled or conflict occurs
                    while (count < length) {
                        if (updater != null && updater.isCanceled()) {
                            Log.i("encryption.copmov.upd", getClass().getSimpleName() + updater.getOperation().name() + " has caught " +
                                    "cancel request " +
                                    "while file copy");
                            break;
                        }
                        if (!MediaManager.getInstance().checkStorageMounted(srcFile)) {
                            throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(), ConflictItem.ConflictReason
                                    .MEDIA_UNMOUNTED.name());
                        }
                        if (srcFile.lastModified() != sourceLastModified) {
                            throw new ESOperationException(ConflictItem.ConflictReason.SOURCE_FILE_MODIFIED.name(), ConflictItem.ConflictReason
                                    .SOURCE_FILE_MODIFIED
                                    .name());
                        }
                        if (!MediaManager.getInstance().checkStorageMounted(destFile)) {
                            throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(), ConflictItem.ConflictReason
                                    .MEDIA_UNMOUNTED.name());
                        }
                        if (!destFile.exists()) {
                            throw new ESOperationException(ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_GONE.name(), ConflictItem.ConflictReason
                                    .COPY_MOVE_TARGET_FILE_GONE
                                    .name());
                        }
                        if (destLastModified != 0 && destFile.lastModified() != destLastModified) {
                            throw new ESOperationException(ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_MODIFIED.name(),
                                    ConflictItem.ConflictReason.COPY_MOVE_TARGET_FILE_MODIFIED
                                            .name());
                        }

                        // copy chunc of bytes
                        long sourceRemainingSize = length - count;
                        long sizeToRead = 0;
                        // The chunk is the smaller of 5,242,880 bytes and what remains, e.g.
                        // 3,000,000 remaining gives one last chunk of 3,000,000.
                        if (sourceRemainingSize > miniProcesSize) {
                            sizeToRead = miniProcesSize;
                        } else {
                            sizeToRead = sourceRemainingSize;
                        }
                        // transferFrom may return fewer bytes than asked, so count advances by the
                        // returned value and the next pass requests the rest.
                        long transferred = outChannel.transferFrom(inChannel, count, sizeToRead);
                        // force write
                        outChannel.force(false);
                        count += transferred;
                        // Re-read after this copy's own chunk, so only outside changes trip the
                        // next check.
                        destLastModified = destFile.lastModified(); // to get actual information (modified by operation)
                        // update global progress
                        updater.setProggress(transferred);
                    }
                } finally {
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (destStream != null) {
                        destStream.close();
                    }
                }

            }
            return count;
        }
    }

    /**
     * Copies a folder tree using the outer unit's state. During a MOVE it deletes each copied file
     * from the source, and each folder once all of its entries succeeded. The constructor empties
     * operationHandledFiles.
     */
    protected class DirectoryCopier implements com.pridefen.uem.encryption.utils.copymoveoperations.DirectoryCopier {


        public DirectoryCopier() {
            operationHandledFiles = new HashSet<>();
        }

        private void addToConflictsUnprocessedFiles(ConflictItem.ConflictReason conflictReason, String additionalMessage) {
            // Takes the set difference filesToProcessCopy minus operationHandledFiles and records
            // one conflict per remaining path in a single history call.
            HashSet<String> unhandledCopyFiles = new HashSet<>(filesToProcessCopy);
            unhandledCopyFiles.removeAll(operationHandledFiles);
            // add conflict for all from unhandledCopyFiles
            ArrayList<ConflictItem> operationConflicts = new ArrayList<>(filesToProcessCopy.size());
            for (String unhandledFile : unhandledCopyFiles) {
                ConflictItem conflictItem = new ConflictItem(unhandledFile, operationType, conflictReason, additionalMessage, false);
                operationConflicts.add(conflictItem);
            }
            ProgressUtils.addConflictsToHistory(context, operationConflicts, operationType);
        }

        /**
         * CopyDirectory function prepare and call copyDirectory function for copying operation of folder to external,
         * internal storage, or between them.
         * If exception occur while copying, conflicts are added for all unprocessed files and operation result
         * OPERATION_CONFLICT_HANDLED is returned.
         *
         * @param copyBuffer copyMover object to keep copying operation data
         * @return OperationResults result of copyOperation
         */
        @Override
        public OperationResults copyDirectory(CopyMoveBuffer copyBuffer) {
            OperationResults result = null;
            // Filled from the buffer's field and then from its getter. Both feed one set, so
            // repeated paths collapse.
            filesToProcessCopy = new HashSet<>(copyBuffer.filesToProcess);
            try {
                filesToProcessCopy.addAll(copyBuffer.getFilesToProcess());
                // The buffer's marker stays set for the whole copy, and the finally block resets
                // it even after an exception.
                copyBuffer.setInProgressMarker();
                // The destination is the parent folder. The copy is created inside it under the
                // source folder's name, with dates preserved.
                result = copyDirectory(new File(copyBuffer.getSrc()), new File(copyBuffer.getDst()), null, true);
            } catch (ESOperationException e) {
                // Any exception aborts the tree copy at once. Every requested path not yet handled
                // gets a conflict with the exception's reason; an IOException maps to UNKNOWN.
                addToConflictsUnprocessedFiles(e.getOperationConflictReason(), e.getMessage());
                result = OperationResults.OPERATION_CONFLICT_HANDLED;
            } catch (IOException e) {
                addToConflictsUnprocessedFiles(ConflictItem.ConflictReason.UNKNOWN, e.getMessage());
                result = OperationResults.OPERATION_CONFLICT_HANDLED;
            } finally {
                copyBuffer.resetProgressMarker();
            }
            // The copied folder's list entry is refreshed only for a positive result.
            if (result.isPositiveResult()) {
                updateListDestItemToAdapter(copyBuffer);
            }
            return result;
        }

        /**
         * Copy a folder into a destination directory, as a subfolder with the source folder name.
         *
         * @param srcDir              an existing directory to copy, must not be {@code null}
         * @param destDir             the parent directory of the copy, must not be {@code null}
         * @param filter              the filter to apply, null means copy all directories and files
         * @param preserveFileDate    true if the file date of the copy
         *                            should be the same as the original
         * @throws NullPointerException     if source or destination is {@code null}
         * @throws IOException              if source or destination is invalid
         * @throws IOException              if an IO error occurs during copying
         * @throws ESOperationException if source is unavailable or destination is on sd card on KITKAT
         */
        @Override
        public OperationResults copyDirectory(File srcDir, File destDir, FileFilter filter, boolean preserveFileDate)
                throws IOException, ESOperationException {
            // Set only when the destination lies inside the source.
            List<String> excludedFromProcessingChildren = null;
            if (srcDir == null) {
                throw new NullPointerException("Source must not be null");
            }
            if (destDir == null) {
                throw new NullPointerException("Destination must not be null");
            }
            if (!MediaManager.getInstance().checkStorageMounted(srcDir)) {
                throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED, "srcDir on unmounted storage", false);
            }
            if (srcDir.exists() == false) {
                throw new ESOperationException(ConflictItem.ConflictReason.FILE_NOT_EXISTS, "Source '" + srcDir + "' does not exist", false);
            }
            if (srcDir.isDirectory() == false) {
                throw new IOException("Source '" + srcDir + "' exists but is not a directory");
            }
            // Canonical paths resolve relative segments and links, so two spellings of the same
            // folder are still rejected.
            if (srcDir.getCanonicalPath().equals(destDir.getCanonicalPath())) {
                throw new IOException("Source '" + srcDir + "' and destination '" + destDir + "' are the same");
            }
            // When destDir lies under srcDir, each source child's same-named path under destDir is
            // recorded and its marks are cleared. performChildElementCopyForDirCopy skips any
            // source element whose canonical path is in that list. For example, src /a with
            // children b and c and dest /a/b give the excluded paths /a/b/b and /a/b/c.
            if (destDir.getCanonicalPath().startsWith(srcDir.getCanonicalPath())) {
                File[] excluded;
                if (filter == null) {
                    excluded = srcDir.listFiles();
                } else {
                    excluded = srcDir.listFiles(filter);
                }
                if (excluded != null && excluded.length > 0) {
                    excludedFromProcessingChildren = new ArrayList<>(excluded.length);
                    for (File file : excluded) {
                        File excludedFile = new File(destDir, file.getName());
                        excludedFromProcessingChildren.add(excludedFile.getCanonicalPath());
                        // remove marks of current jobs
                        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(excludedFile.getPath());
                        OperationMarkerUtils.resetInProgressMarker(excludedFile.getPath());
                        IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(context, excludedFile.getPath());
                    }
                }
            }
            File destTmpDir = null;
            // An external destination on KITKAT throws KITKAT_RESTRICTION. Other external
            // destinations get the source-named subfolder created through DocumentFile, internal
            // ones through mkdirs. In both cases destTmpDir is destDir plus the source name, and
            // that folder is the one filled.
            if (!PridefenFileUtils.isFileOnInternalStorage(destDir) && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                throw new ESOperationException(ConflictItem.ConflictReason.KITKAT_RESTRICTION, "destFolder " + destDir + " on sd card", false);
            } else if (!PridefenFileUtils.isFileOnInternalStorage(destDir) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (PridefenFileUtils.isFileOnInternalStorage(destDir) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    destTmpDir = null;
                } else {
                    // get access by SAF API
                    DocumentFile destTmpDocumentFile = PridefenFileUtils.getDocumentFileFromFile(destDir, context);
                    destTmpDocumentFile.createDirectory(srcDir.getName());
                    destTmpDir = new File(destDir.getPath() + "/" + srcDir.getName());
                }
            } else {
                destTmpDir = new File(destDir.getPath() + "/" + srcDir.getName());
                destTmpDir.mkdirs();
            }
            return doAbstractCopyDirectory(srcDir, destTmpDir, filter, preserveFileDate, excludedFromProcessingChildren);
        }

        /**
         * Called for the top folder and, through performChildElementCopyForDirCopy, for every
         * subfolder. Each call recreates the bookmark and decrypted-list lookups, picks the
         * DocumentFile or plain File route from the destination and the API level, and credits one
         * completed item on RESULT_SUCCESS.
         */
        @Override
        public OperationResults doAbstractCopyDirectory(File srcDir, File destDir, FileFilter filter, boolean preserveFileDate,
                                                        List<String> excludedFromProcessingChildrenPaths) throws IOException,
                ESOperationException {
            OperationResults result = OperationResults.RESULT_FAIL;
            if (updatePull != null) {
                bWrapper = new BookmarksManager(context);
                dWrapper = new DecryptedEntriesManager(context);
                if (bWrapper.isBookMarked(srcDir.getPath())) {
                    updatePull.add(new MoveTask.UpdateItem(srcDir.getPath(), destDir.getPath(), MoveTask.UpdateItem.ListType.Bookmarks));
                }
            }
            // copy to sdcard
            if (!PridefenFileUtils.isFileOnInternalStorage(destDir) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!PridefenFileUtils.isFileOnInternalStorage(destDir) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    result = doCopyDirectoryByDocumentFile(srcDir, destDir, filter, preserveFileDate, excludedFromProcessingChildrenPaths);
                }
            }
            // copy to internal storage, or to sdcard before KITKAT
            else {
                result = doCopyDirectoryByFile(srcDir, destDir, filter, preserveFileDate, excludedFromProcessingChildrenPaths);
            }
            if (result == OperationResults.RESULT_SUCCESS) {
                //update global
                ProgressUtils.addGlobalProgressCompleteByType(context, 1, operationType);
            }
            // Set after the contents are written, because adding entries to a folder updates its
            // modification time.
            if (preserveFileDate) {
                destDir.setLastModified(srcDir.lastModified());
            }
            //update device
            MediaScannerConnection.scanFile(context, new String[]{destDir.getPath()}, null, null);
            return result;
        }

        /**
         * Recursively copies all files from the source directory to the new directory
         * by using standard Java IO.
         *
         * @param srcDir                The source directory
         * @param destDir               The destination directory
         * @param filter                The filefilter for copying control
         * @param preserveFileDate      If it's needed of preserving the original time
         * @param excludedFromProcessingChildrenPaths List of subfiles and subirectories paths which mustn't processed
         * @return OperationResults result of the copy operation
         * @throws ESOperationException if conflict occurred
         */
        protected OperationResults doCopyDirectoryByFile(File srcDir, File destDir, FileFilter filter, boolean preserveFileDate,
                                                         List<String> excludedFromProcessingChildrenPaths)
                throws ESOperationException, IOException {
            // Makes sure destDir is a writable folder, then copies each listed entry through
            // performChildElementCopyForDirCopy and counts the entries whose result is not
            // positive.
            OperationResults result = OperationResults.RESULT_FAIL;
            if (destDir.exists()) {
                if (destDir.isDirectory() == false) {
                    throw new IOException("Destination '" + destDir + "' exists but is not a directory");
                }
            } else {
                // A false return from mkdirs is accepted when the folder exists by the time of the
                // check.
                if (destDir.mkdirs() == false && !destDir.isDirectory()) {
                    throw new IOException("Destination '" + destDir + "' directory cannot be created");
                }
            }
            // Writability is checked through File.canWrite only below M.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && destDir.canWrite() == false) {
                throw new IOException("Destination '" + destDir + "' cannot be written to");
            }
            File[] files;
            if (filter == null) {
                files = srcDir.listFiles();
            } else {
                files = srcDir.listFiles(filter);
            }
            if (files == null) { // null if abstract pathes does not denote a directory, or if an I/O error occurs
                throw new IOException("Failed to list contents of " + srcDir);
            }
            int unproccesedSubFilesCount = 0;
            for (File file : files) {
                // A cancel stops before the next child. The updater has to be set, since
                // isCanceled is called on it directly.
                if (copyMoveUpdater.isCanceled()) {
                    break;
                }
                boolean isFile = file.isFile();
                OperationResults innerResult = performChildElementCopyForDirCopy(file, destDir, filter, preserveFileDate, excludedFromProcessingChildrenPaths);
                if (!innerResult.isPositiveResult()) {
                    unproccesedSubFilesCount++;
                }
                // Files that copied, or ended in a recorded conflict, are marked handled so that a
                // later abort does not report them a second time.
                if (isFile && (innerResult.equals(OperationResults.RESULT_SUCCESS) || innerResult.equals(OperationResults.OPERATION_CONFLICT_HANDLED))) {
                    operationHandledFiles.add(file.getPath());
                }
                if (isFile && innerResult.isPositiveResult()) {
                    result = OperationResults.RESULT_SUCCESS;
                }
            }
            // During a MOVE the source folder is deleted only when no child failed; for example,
            // ten children with one failure keep the source folder and return RESULT_FAIL. A COPY
            // returns RESULT_SUCCESS after the loop whatever its children returned.
            if (operationType == OperationType.MOVE) {
                // delete file after coping
                // performe deleting only when all files copied succesfully
                if (unproccesedSubFilesCount == 0) {
                    boolean deleted = false;
                    try {
                        deleted = PridefenFileUtils.deleteFile(srcDir, context);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // If the folder could not be deleted, result keeps the value the loop gave it.
                    if (deleted) {
                        result = OperationResults.RESULT_SUCCESS;
                    }
                } else {
                    result = OperationResults.RESULT_FAIL;
                }
            } else {
                result = OperationResults.RESULT_SUCCESS;
            }
            return result;
        }

        /**
         * Recursively copies all files from the source directory to the new directory
         * using android 'Storage Access Framework' API.
         *
         * @param srcDir                The source directory
         * @param destDir               The destination directory
         * @param filter                The filefilter for copying control
         * @param preserveFileDate      If it's needed of preserving the original time
         * @param excludedFromProcessingChildrenPaths List of subfiles and subirectories paths which mustn't processed
         * @return OperationResults result of the copy operation
         * @throws ESOperationException if conflict occurred
         */
        public OperationResults doCopyDirectoryByDocumentFile(File srcDir, File destDir, FileFilter filter, boolean preserveFileDate,
                                                              List<String> excludedFromProcessingChildrenPaths) throws
                ESOperationException, IOException {
            // Same flow as doCopyDirectoryByFile, but the destination folder is checked and
            // created through DocumentFile, and each subfolder is created with createDirectory
            // before the recursion reaches it.
            OperationResults result = OperationResults.RESULT_FAIL;
            DocumentFile destDirDocument = PridefenFileUtils.getDocumentFileFromFile(destDir, context);
            if (destDirDocument.exists()) {
                if (destDirDocument.isDirectory() == false) {
                    throw new IOException("Destination '" + destDir + "' exists but is not a directory");
                }
            } else {
                if (destDirDocument.createDirectory(destDir.getName()).exists() == false) {
                    throw new IOException("Destination '" + destDir + "' directory cannot be created");
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && destDir.canWrite() == false) {
                throw new IOException("Destination '" + destDir + "' cannot be written to");
            }
            File[] files = null;
            if (filter == null) {
                files = srcDir.listFiles();
            } else {
                files = srcDir.listFiles(filter);
            }
            if (files == null) { // null if abstract pathes does not denote a directory, or if an I/O error occurs
                throw new IOException("Failed to list contents of " + srcDir);
            }
            int unproccesedSubFilesCount = 0;
            for (File file : files) {
                if (copyMoveUpdater.isCanceled()) {
                    break;
                }
                DocumentFile destDirDocumentInner = null;
                try {
                    // Resolved again for every child. A FileNotFoundException becomes
                    // MEDIA_UNMOUNTED when the storage is gone and DEST_PATH_UNKNOWN otherwise,
                    // and either one aborts the whole copy.
                    destDirDocumentInner = PridefenFileUtils.getDocumentFileFromFile(destDir, context);
                } catch (FileNotFoundException e) {
                    if (!MediaManager.getInstance().checkStorageMounted(destDir)) {
                        throw new ESOperationException(ConflictItem.ConflictReason.MEDIA_UNMOUNTED, "srcDir on unmounted storage", false);
                    } else {
                        throw new ESCloudOperationException(ConflictItem.ConflictReason.DEST_PATH_UNKNOWN, "destDir not found", false);
                    }
                }
                // Creating the subfolder here means the recursive call finds its destination
                // already present.
                if (destDirDocumentInner.exists() && file.isDirectory()) {
                    // if it is a directory - create directory in destFolder
                    destDirDocumentInner.createDirectory(file.getName());
                }
                boolean isFile = file.isFile();
                OperationResults innerResult = performChildElementCopyForDirCopy(file, destDir, filter, preserveFileDate, excludedFromProcessingChildrenPaths);
                if (!innerResult.isPositiveResult()) {
                    unproccesedSubFilesCount++;
                }
                if (isFile && (innerResult.equals(OperationResults.RESULT_SUCCESS) || innerResult.equals(OperationResults.OPERATION_CONFLICT_HANDLED))) {
                    operationHandledFiles.add(file.getPath());
                }
                if (isFile && innerResult.isPositiveResult()) {
                    result = OperationResults.RESULT_SUCCESS;
                }
            }
            // Same deletion rule as the plain File route: the source folder is removed only if
            // every child succeeded.
            if (operationType == OperationType.MOVE) {
                // delete files if move
                // performe deleting only when all files copied succesfully
                if (unproccesedSubFilesCount == 0) {
                    boolean deleted = false;
                    try {
                        deleted = PridefenFileUtils.deleteFile(srcDir, context);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (deleted) {
                        result = OperationResults.RESULT_SUCCESS;
                    }

                } else {
                    result = OperationResults.RESULT_FAIL;
                }
            } else {
                result = OperationResults.RESULT_SUCCESS;
            }
            return result;
        }

        private OperationResults performChildElementCopyForDirCopy(File file, File destDir, FileFilter filter, boolean preserveFileDate,
                                                                   List<String> excludedFromProcessingChildrenPaths) throws ESOperationException, IOException {
            // An excluded element returns RESULT_FAIL without any work.
            OperationResults result = OperationResults.RESULT_FAIL;
            File newDestFile = new File(destDir, file.getName());
            // check if current file must be skipped
            if (excludedFromProcessingChildrenPaths == null || !excludedFromProcessingChildrenPaths.contains(file.getCanonicalPath())) {
                // A bookmarked entry is queued to point at its new path, whether it is a file or a
                // folder.
                if (updatePull != null && bWrapper.isBookMarked(file.getPath())) {
                    updatePull.add(new MoveTask.UpdateItem(file.getPath(), newDestFile.getPath(),
                            MoveTask.UpdateItem.ListType.Bookmarks));
                }
                // set object mark
                OperationMarkerUtils.setInProgressMarker(operationType, file.getPath());
                IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(context, file.getPath());
                // A subfolder recurses through doAbstractCopyDirectory, and its in-progress marker
                // is cleared once the whole subtree returns.
                if (file.isDirectory()) {
                    result = doAbstractCopyDirectory(file, newDestFile, filter, preserveFileDate, excludedFromProcessingChildrenPaths);
                    OperationMarkerUtils.resetInProgressMarker(file.getPath());
                    IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(context, file.getPath());
                } else {
                    // The outer copyFile places the file in destDir under its own name, since
                    // newDestFile's parent is destDir itself. It also replaces the unit's
                    // sourceFile and destFile fields.
                    result = copyFile(file.getPath(), newDestFile.getParent());
                    // at this step- copy operation completet, if it is `Move` operation - perform delete file
                    if (result.equals(OperationResults.RESULT_SUCCESS) && operationType == OperationType.MOVE) {
                        // Only a RESULT_SUCCESS copy during a MOVE deletes the source; a recorded
                        // conflict keeps it.
                        String srcPath = file.getPath();
                        boolean deleted = false;
                        try {
                            deleted = PridefenFileUtils.deleteFile(file, context);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (deleted) {
                            // The decrypted-list update is queued only after the source is gone,
                            // so the entry moves together with the surviving file.
                            if (updatePull != null && dWrapper.isInDecryptedList(srcPath)) {
                                updatePull.add(new MoveTask.UpdateItem(file.getPath(), newDestFile.getPath(),
                                        MoveTask.UpdateItem.ListType.Decrypted));
                            }
                            ProgressUtils.addGlobalProgressCompleteByType(context, 1, OperationType.MOVE);
                            // Bytes are credited from the length of the new copy, since the source
                            // has just been deleted.
                            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, newDestFile.length(), OperationType.MOVE);
                            //update notification
                            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(OperationType.MOVE,
                                    startTime));
                        } else {
                            // Removing the copy leaves the file only at the source, which the
                            // SRC_FILE_NOT_DELETED conflict then names.
                            try {
                                // delete the copy since the source remains
                                PridefenFileUtils.deleteFile(newDestFile, context);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            ConflictItem conflictItem = new ConflictItem(file.getPath(), OperationType.MOVE, ConflictItem
                                    .ConflictReason.SRC_FILE_NOT_DELETED);
                            ProgressUtils.addConflictToHistory(context, conflictItem);
                            //update notification
                            LocalBroadcastManager.getInstance(context).sendBroadcast(NotificationsUpdateReceiver.getIntent(OperationType.MOVE,
                                    startTime));
                        }
                    }
                    // delete mark
                    app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(file.getPath());
                    // The state, marker and list entry are cleared for every file whatever the
                    // result, so no file stays marked as busy.
                    OperationMarkerUtils.resetInProgressMarker(file.getPath());
                    IconifiedTextRecyclerViewAdapter.updateItemByLocalPath(context, file.getPath());
                }
            }
            return result;
        }
    }
}
