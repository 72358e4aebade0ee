/*
 * Shows a "preparing data" dialog while a background task gets an upload, download or open of
 * cloud or local files ready, then passes the outcome on through broadcasts on one shared action.
 * The dialog fragment parses the operation from its arguments, takes the pending items from the
 * operation manager's cache holder, builds the matching AbstractPrepareTask subclass and executes
 * it once on the prepare executor. Each task walks its items off the main thread, marks accepted
 * cloud paths in the state cache with the operation, counts files and bytes, and records items it
 * cannot handle as conflicts. Back on the main thread it asks for permission or confirmation,
 * shows a toast when nothing is left, or fills the queue or open item, adds its totals to the
 * global progress and starts the operation, sending the hide_prepare broadcast on the way. The
 * Cancel button stops cloud loading and cancels the task, whose onCancelled removes the state
 * marks again.
 */
package com.pridefen.uem.encryption.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.StartOperationReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.cache.OperationsPrepareInfoHolder;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.cloud.loader.CloudLoaderCanceler;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.CloudParentIDsORM;
import com.pridefen.uem.encryption.queue.DownloadQueue;
import com.pridefen.uem.encryption.queue.UploadQueue;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  Performs preparation to operations such as upload, download and open.
 *  Dialog is shown before the corresponding operation is started.
 */
public class GenericPrepareDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument key holding an OperationType name; onCreateDialog parses it with valueOf on every
     * call, so the value must match a constant exactly.
     */
    public static final String KEY_OPERATION = "oper_type";
    public static final String KEY_COPY_MOVE_DST_FOLDER = "copy_move_dst_folder";
    public static final String KEY_ITEMS_TO_PROCESS = "items_to_process";

    public static final String TAG = "old_style_prepare_dialog";

    /**
     * Parsed again from the arguments on each onCreateDialog call; it selects the task to build
     * and the dialog title.
     */
    private ProgressUtils.OperationType operation;
    /**
     * Set to UPLOAD or DOWNLOAD for those operations; the OPEN case leaves it untouched.
     */
    private ProgressUtils.OperationType waitOperation;

    /**
     * Created only on the first onCreateDialog; because the fragment is retained it survives
     * recreation, and the Cancel button reaches the running task through this field.
     */
    private AbstractPrepareTask currentTask;

    /**
     * String resource for the title; it stays 0 unless the operation is UPLOAD, DOWNLOAD or OPEN.
     */
    private int operationTitleResId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps currentTask and its counters across configuration changes,
        // so the running task is neither lost nor built a second time.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null saved state means first creation: items are taken from the cache holder and a new
        // task is built. After recreation only waitOperation and the title are restored, because
        // the retained instance already holds the task.
        if (savedInstanceState == null) {
            operation = ProgressUtils.OperationType.valueOf(getArguments().getString(KEY_OPERATION));

            switch (operation) {
                case UPLOAD:
                    waitOperation = ProgressUtils.OperationType.UPLOAD;
                    // Upload items come from the cache holder's upload/download prepare list for
                    // UPLOAD, which is cleared right after it is read and before the task is
                    // constructed.
                    CopyOnWriteArrayList<UploadDownloadBuffer> itemsToUpload = EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getListItemsFromUploadDownloadPrepareCash(ProgressUtils.OperationType.UPLOAD);
                    EncryptionApplication.getApplication().getOperationManager().getCacheHolder().clearListItemsInTheUploadDownloadPrepareCash(ProgressUtils.OperationType.UPLOAD);
                    currentTask = new UploadPrepareTask(itemsToUpload);

                    operationTitleResId = R.string.operation_uploading;
                    break;
                case DOWNLOAD:
                    waitOperation = ProgressUtils.OperationType.DOWNLOAD;
                    CopyOnWriteArrayList<UploadDownloadBuffer> itemsToDownload = EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getListItemsFromUploadDownloadPrepareCash(ProgressUtils.OperationType.DOWNLOAD);
                    EncryptionApplication.getApplication().getOperationManager().getCacheHolder().clearListItemsInTheUploadDownloadPrepareCash(ProgressUtils.OperationType.DOWNLOAD);
                    currentTask = new DownloadPrepareTask(itemsToDownload);

                    operationTitleResId = R.string.operation_downloading;
                    break;
                case OPEN:
                    // OPEN always works on a single item: the cached open item is wrapped in a
                    // one-element list. If that item is null, OpenPrepareTask stops at its null
                    // check and only sends the hide broadcast.
                    List<UploadDownloadBuffer> fileToOpen = new ArrayList<>();
                    fileToOpen.add(EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getCloudOpenItem());
                    currentTask = new OpenPrepareTask(fileToOpen);

                    operationTitleResId = R.string.operation_open;
                    break;
                // Any other operation leaves currentTask null, so the execute check below starts
                // nothing.
                default:
                    break;
            }
        } else {
            operation = ProgressUtils.OperationType.valueOf(getArguments().getString(KEY_OPERATION));
            if (operation != null) {
                switch (operation) {
                    case UPLOAD:
                        waitOperation = ProgressUtils.OperationType.UPLOAD;
                        operationTitleResId = R.string.operation_uploading;
                        break;
                    case DOWNLOAD:
                        waitOperation = ProgressUtils.OperationType.DOWNLOAD;
                        operationTitleResId = R.string.operation_downloading;
                        break;
                    case OPEN:
                        operationTitleResId = R.string.operation_open;
                        break;
                    default:
                        break;
                }
            }
        }

        builder.setTitle(operationTitleResId);
        builder.setMessage(R.string.preparing_data_message);
        // The negative button calls onClick, which cancels the task; AlertDialog dismisses the
        // dialog after the click.
        builder.setNegativeButton(R.string.cancel, this);
        builder.setCancelable(false);

        // An AsyncTask can execute only once and throws IllegalStateException on a second call;
        // checking for PENDING keeps a recreated dialog from executing the retained task again.
        // The Void parameters are not read by any doInBackground here.
        if (currentTask != null && currentTask.getStatus().equals(AsyncTask.Status.PENDING)) {
            // Runs the prepare task on the dedicated prepare executor.
            currentTask.executeOnExecutor(ESExecutorManager.ES_PREPARE_TASKS_EXECUTOR, new Void[]{null, null});
        }

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // For a retained DialogFragment, clearing the dismiss message keeps the dialog's
            // teardown during a configuration change from dismissing the fragment, so the fragment
            // and its task stay attached.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both steps are needed: cancelLoad stops cloud folder listing that was handed the task's
        // canceler, and cancel(true) interrupts the worker so AsyncTask calls onCancelled instead
        // of onPostExecute, which removes the state marks set so far.
        if (currentTask != null) {
            currentTask.getLoadDataCanceler().cancelLoad();
            currentTask.cancel(true);
        }
    }

    /**
     *  Sends broadcast for showing generic dialog
     *
     *  @param operation operation the dialog is shown for
     */
    public static void sendShowGenericPrepareDialogUploadDownload(ProgressUtils.OperationType operation) {
        EncryptionApplication application = EncryptionApplication.getApplication();
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
        // The operation name is sent twice: as the prepare_to_show extra and, through the bundle,
        // under KEY_OPERATION, the key onCreateDialog reads from its arguments.
        intent.putExtra("prepare_to_show", operation.name());
        intent.putExtra("encrypt_before_upload_send", true);

        Bundle bundle = new Bundle();
        bundle.putString(KEY_OPERATION, operation.name());

        intent.putExtras(bundle);
        // Sent as an ordered broadcast, so receivers of this action get it one after another by
        // priority, unlike the plain sendBroadcast calls the tasks make.
        application.sendOrderedBroadcast(intent, null);
    }

    /**
     * Performs preparation to upload - increments global counters, prepare necessary data, etc.
     */
    private static class UploadPrepareTask extends AbstractPrepareTask {
        /**
         * Fixed operation used for state marks, conflicts, progress counters and broadcasts of
         * this task.
         */
        private final ProgressUtils.OperationType operation = ProgressUtils.OperationType.UPLOAD;

        /**
         * The selected items; onCancelled walks this same list, so children attached to folder
         * buffers during doInBackground are visible there.
         */
        private List<UploadDownloadBuffer> itemsToUpload;
        /**
         * Accepted buffers, filled from the sorted set at the end of doInBackground; onPostExecute
         * queues them in that order.
         */
        private ArrayList<UploadDownloadBuffer> dataToProcess;
        /**
         * Units of work for global progress: each accepted file plus each item turned into a
         * counted conflict. An accepted folder adds nothing itself, only its children do.
         */
        private int totalToProcessCount;
        /**
         * Bytes of work: file sizes, plus the local file length once more for every file that will
         * be encrypted before upload.
         */
        private long totalToProcessSize;

        /**
         * Items settled as conflicts before the operation starts; each is also in
         * totalToProcessCount, so progress begins partly done. Example: three selected files, one
         * not downloaded, give a total of 3 and 1 preprocessed, so progress starts at 1 of 3.
         */
        private int preprocessedCount;
        private long preprocessedSize;

        private ArrayList<ConflictItem> conflicts;
        /**
         * Conflicts found while preparing; when the upload starts they go to the conflict history
         * without changing the progress counts.
         */
        private ArrayList<ConflictItem> preprocessedConflicts;

        /**
         * Set once any downloaded file is found, in a folder or selected directly; it covers the
         * whole task, not one item.
         */
        private boolean isAnyFileForProcess = false;
        /**
         * Starts true and is cleared by a folder with children, by any listed downloaded child or
         * by an accepted file; an empty folder leaves it as it is, and items that end as conflicts
         * do not touch it.
         */
        private boolean onlyEmptyFoldersInPrepare = true;

        public UploadPrepareTask(List<UploadDownloadBuffer> itemsToUpload) {
            this.itemsToUpload = new ArrayList<>(itemsToUpload);
        }

        /**
         * Runs on the executor thread. Cancellation is checked only before each selected item, so
         * a folder being scanned is finished before a cancel takes effect; the result is then
         * dropped and onCancelled runs.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            this.conflicts = new ArrayList<>();

            // The TreeSet drops selected items that compare equal under UploadDownloadBuffer's
            // ordering and fixes the order in which they are queued.
            TreeSet<UploadDownloadBuffer> localBuffersForProcess = new TreeSet<>();

            this.dataToProcess = new ArrayList<>();
            this.preprocessedConflicts = new ArrayList<>();

            for (UploadDownloadBuffer item : itemsToUpload) {
                if (isCancelled()) {
                    return false;
                }

                // A local item cannot be uploaded: it becomes an OPERATION_NOT_SUPPORTED conflict
                // keyed by its user-visible path and counts as both total and preprocessed work.
                if (!item.isCloudItem()) {
                    // The selected file must be from cloud
                    preprocessedCount++;
                    totalToProcessCount++;
                    preprocessedConflicts.add(new ConflictItem(item.getUser_visible_path(), null, operation, ConflictItem.ConflictReason.OPERATION_NOT_SUPPORTED, item.getFileTitle(),
                                                               item.isFolder(), false));
                } else if (item.isFolder() || item.isDownloaded()) {

                    if (item.isFolder()) {

                        // The folder path is marked with UPLOAD before its metadata is read; the
                        // empty-folder, error and no-file cases below remove that mark again.
                        app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(item.getPath_on_cloud(), ProgressUtils.OperationType.UPLOAD);

                        try {
                            CloudFileMetadataORM cloudFileMeta = CloudFileMetadataORM.getCloudFolderMetaByPathOrId(app, item.getCloudStorage(), item.getPath_on_cloud(), false);

                            if (cloudFileMeta != null) {
                                // Metadata reporting no children means an empty folder: the flag
                                // assignment below leaves onlyEmptyFoldersInPrepare unchanged and
                                // the folder mark is dropped. A null metadata result changes
                                // neither, and the folder is still scanned.
                                if (cloudFileMeta.getChildItemsCount() < 1) {
                                    // Empty folder
                                    onlyEmptyFoldersInPrepare = true && onlyEmptyFoldersInPrepare;

                                    app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(item.getPath_on_cloud());
                                } else {
                                    onlyEmptyFoldersInPrepare = false;
                                }
                            }
                        } catch (ESCloudOperationException ex) {
                            // A failed metadata lookup turns the whole folder into a single
                            // counted conflict flagged as a folder, removes its mark and skips the
                            // folder.
                            ConflictItem conflictItem = new ConflictItem(item.getPath_on_cloud(), item.getFileTitle(), item.getCloudStorage(), operation, ex.getCloudError(),
                                                                         ex.getMessage());
                            conflictItem.setFolder(true);
                            preprocessedConflicts.add(conflictItem);
                            preprocessedCount++;
                            totalToProcessCount++;

                            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(item.getPath_on_cloud());
                            continue;
                        }

                        List<CloudFileMetadataORM> metadataORMs = new ArrayList<>();
                        CloudStorages storages = item.getCloudStorage();
                        // Standard storages find the downloaded files under the folder by parent
                        // path, Network storages through the parent-ID table; any other path type
                        // leaves the list empty, so the folder yields no children.
                        if (storages.getPathType().equals(CloudPathType.Standard)) {
                            metadataORMs = CloudFileMetadataORM.getAllLevelCloudFilesDownloadedByParentPath(app, item.getCloudStorage(), item.getPath_on_cloud());
                        }
                        if (storages.getPathType().equals(CloudPathType.Network)) {
                            metadataORMs = CloudParentIDsORM.getAllLevelChildFileDownloadedMetaORMs(app, item.getPath_on_cloud());
                        }

                        TreeSet<UploadDownloadBuffer> childs = new TreeSet<>();

                        for (CloudFileMetadataORM metadata : metadataORMs) {
                            // Every listed child, busy or not, clears onlyEmptyFoldersInPrepare
                            // and sets isAnyFileForProcess, so a folder whose children are all
                            // busy still counts as having files.
                            onlyEmptyFoldersInPrepare = false;
                            isAnyFileForProcess = true;

                            // A child already held by UPLOAD is skipped silently; a child busy in
                            // another operation becomes a FILE_IS_BUSY conflict that is added to
                            // neither count.
                            if (OperationUtils.getOperationFileBusyBy(metadata.getActualPath_on_cloud()).equals(ProgressUtils.OperationType.UPLOAD)) {
                                continue;
                            } else if (OperationUtils.isBusy(metadata.getActualPath_on_cloud())) {

                                // if the file belongs to another operation
                                // then the conflict is generated
                                ConflictItem conflictItem = new ConflictItem(metadata.getActualPath_on_cloud(),
                                                                             metadata.getTitle(),
                                                                             metadata.isDirectory(),
                                                                             item.getCloudStorage(),
                                                                             operation,
                                                                             ConflictItem.ConflictReason.FILE_IS_BUSY,
                                                                             "file busy in " +
                                                                             "other operation");
                                preprocessedConflicts.add(conflictItem);
                                continue;
                            }

                            CloudStorages cloudStorage = item.getCloudStorage();
                            String path_on_cloud = metadata.getActualPath_on_cloud();
                            long size = metadata.getSize();
                            // Each child gets its own buffer that inherits the parent's
                            // encrypt-before-operation flag, with a user-visible path of the
                            // parent's path, a slash and the child's title.
                            UploadDownloadBuffer uploadDownloadBuffer = new UploadDownloadBuffer(cloudStorage,
                                                                                                 metadata.getCloudFileProperties(),
                                                                                                 item.isEncryptBeforeOperation());
                            uploadDownloadBuffer.setUser_visible_path(item.getUser_visible_path() + "/" + uploadDownloadBuffer.getFileTitle());
                            // Only a child not already in the set is counted, sized and marked, so
                            // duplicates in the metadata list add nothing.
                            if (childs.add(uploadDownloadBuffer)) {
                                totalToProcessCount++;
                                totalToProcessSize += size;
                                String local_path = metadata.getLocal_path();

                                if (!StringUtils.isEmpty(local_path)) {
                                    File localFile = new File(local_path);
                                    // Encrypting before upload is an extra pass over the local
                                    // file, so its length is added again. Example: metadata size
                                    // 10 MB and an unencrypted 10 MB local file add 20 MB; an
                                    // already encrypted file adds only 10 MB.
                                    if (uploadDownloadBuffer.isEncryptBeforeOperation() && !CryptoUtils.isFileEncrypted(localFile)) {
                                        totalToProcessSize += localFile.length();
                                    }
                                }

                                app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(path_on_cloud, ProgressUtils.OperationType.UPLOAD);
                            }
                        }

                        // This flag covers every item handled so far, so the folder mark is
                        // dropped only when no item yet has produced a file.
                        if (!isAnyFileForProcess) {
                            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(item.getPath_on_cloud());
                        }

                        // Children travel on the folder buffer; the folder itself is what enters
                        // the set and, later, the upload queue.
                        item.getChildFiles().addAll(childs);
                        localBuffersForProcess.add(item);
                    } else {
                        // A directly selected downloaded file is resolved to its local copy
                        // through the downloaded-file metadata.
                        CloudFileMetadataORM cloudFileMeta = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(app, item.getCloudStorage(), item.getPath_on_cloud());

                        if (cloudFileMeta != null) {
                            String localPath = cloudFileMeta.getLocal_path();
                            if (!StringUtils.isEmpty(localPath)) {
                                File file = new File(localPath);

                                // The local copy no longer exists: the item becomes a counted
                                // FILE_NOT_EXISTS conflict and its mark is removed.
                                if (!file.exists()) {
                                    preprocessedCount++;
                                    totalToProcessCount++;
                                    ConflictItem conflictItem = new ConflictItem(item.getPath_on_cloud(), item.getFileTitle(), item.isFolder(), item.getCloudStorage(), operation,
                                                                                 ConflictItem.ConflictReason.FILE_NOT_EXISTS,
                                                                                 "source file not exist");
                                    preprocessedConflicts.add(conflictItem);

                                    app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(item.getPath_on_cloud());
                                    continue;
                                }

                                // Only a regular file is accepted; null metadata, an empty local
                                // path or a path that is not a regular file drops the item with no
                                // conflict and no count.
                                if (file.isFile()) {
                                    // The buffer size is set to the local file length, the same
                                    // figure used for the byte total.
                                    item.setSize(file.length());

                                    if (localBuffersForProcess.add(item)) {
                                        onlyEmptyFoldersInPrepare = false;
                                        isAnyFileForProcess = true;

                                        totalToProcessCount++;
                                        totalToProcessSize += file.length();

                                        // Same doubling as for folder children: a file still to be
                                        // encrypted adds its length twice, e.g. 4 MB unencrypted
                                        // adds 8 MB.
                                        if (item.isEncryptBeforeOperation() && !CryptoUtils.isFileEncrypted(file)) {
                                            totalToProcessSize += file.length();
                                        }

                                        // After marking the path, the list row for that cloud path
                                        // is refreshed.
                                        app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(item.getPath_on_cloud(), ProgressUtils.OperationType.UPLOAD);
                                        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, item.getPath_on_cloud());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A cloud file that is not downloaded has no local data to send, so it becomes
                    // a counted NOT_DOWNLOADED conflict.
                    preprocessedCount++;
                    totalToProcessCount++;
                    ConflictItem conflictItem = new ConflictItem(item.getPath_on_cloud(), item.getFileTitle(), item.isFolder(), item.getCloudStorage(), operation,
                                                                 ConflictItem.CloudError.NOT_DOWNLOADED, "");
                    preprocessedConflicts.add(conflictItem);
                }
            }

            // copies all files into dataToProcess as List
            dataToProcess.addAll(localBuffersForProcess);

            Log.d("encryption.long_update", "Upload prepare task. TotalToProcessSize = " + totalToProcessSize + " = " + FileUtils.byteCountToDisplaySize(totalToProcessSize));

            // This task's onPostExecute never reads the result, so null is returned.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Branches are checked in order: collected conflicts, only empty folders, no files at
            // all, otherwise the upload starts. Example: selecting just two empty folders leaves
            // onlyEmptyFoldersInPrepare true, so the no_files_for_upload toast is shown and
            // nothing is queued.
            if (conflicts.size() > 0) {
                // The bundle collects the prepared data, counters and both conflict lists before
                // the permission request is sent.
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("conflicts", conflicts);
                bundle.putParcelableArrayList("keyHash", dataToProcess);
                bundle.putString("operation", operation.name());
                bundle.putLong("count", totalToProcessCount);
                bundle.putLong("preprocessed_count", preprocessedCount);
                bundle.putLong("totalSizeOfFileOrFolder", totalToProcessSize);
                bundle.putLong("preprocessed_size", preprocessedSize);
                bundle.putParcelableArrayList("preprocessed_conflicts", preprocessedConflicts);

                sendShowPermissionToProgressDialogIntent(operation, bundle);
            } else if (onlyEmptyFoldersInPrepare){
                // The early exits dismiss and call super themselves because they return before the
                // shared dismiss at the end.
                BaseListFragment.showToast(app, R.string.no_files_for_upload);
                UserInterfaceUpdateReceiver.updateInterfaceLite(app);
                dismissPrepareDialog();
                super.onPostExecute(result);
                return;
            } else if (!isAnyFileForProcess) {
                BaseListFragment.showToast(app, R.string.no_files_for_not_downloaded);
                UserInterfaceUpdateReceiver.updateInterfaceLite(app);
                dismissPrepareDialog();
                super.onPostExecute(result);
                return;
            } else {
                BlockingQueue<UploadDownloadBuffer> uploadQueue = UploadQueue.getInstance().getQueue();
                // Progress and conflict history are reset only when no upload is running;
                // otherwise the new totals are added on top. Example: a running upload with a
                // total of 5 plus this prepare of 3 leaves a total of 8.
                if (!app.getOperationManager().isUploading()) {
                    // if the operation does not exists its progress is reset
                    ProgressUtils.clearConflictsHistory(app, operation);
                    ProgressUtils.clearGlobalProgressByType(app, operation);
                    ProgressUtils.clearGlobalProgressByTypeInBytes(app, operation);
                }

                for (UploadDownloadBuffer holder : dataToProcess) {
                    uploadQueue.add(holder);

                    // The encrypt-stage flag is set to true as soon as one queued buffer asks for
                    // encryption; nothing here sets it back.
                    if (holder.isEncryptBeforeOperation()) {
                        EncryptionApplication.getApplication().getOperationManager().setUploadTaskHasEncryptStage(true);
                    }
                }

                // increases the entire amount of work of the operation
                ProgressUtils.addGlobalProgressByType(app, totalToProcessCount, operation);

                // increases the amount of work which has been done during the preliminary processing
                ProgressUtils.addGlobalProgressCompleteByType(app, preprocessedCount, operation);
                // Preprocessed conflicts join the history here; their share of the progress was
                // already added as completed work just above.
                ProgressUtils.addConflictsToHistoryWithoutProgress(app, preprocessedConflicts, operation);

                // increases the entire amount of work of the operation (in bytes)
                ProgressUtils.addGlobalProgressByTypeInBytes(app, totalToProcessSize, operation);
                // increases the amount of work which has been done during the preliminary processing (in bytes)
                ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, preprocessedSize, operation);

                // startOperation is called last, after the queue and every counter have been
                // filled.
                StartOperationReceiver.startOperation(app, operation);
            }
            dismissPrepareDialog();

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after a cancel: it removes the marks of every selected
            // item and of the children already attached to folder buffers, since doInBackground
            // worked on these same buffer objects.
            for (UploadDownloadBuffer item : itemsToUpload) {
                app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(item.getPath_on_cloud());

                if (item.isFolder()) {
                    for (UploadDownloadBuffer child : item.getChildFiles()) {
                        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(child.getPath_on_cloud());
                    }
                }
            }

            // The light interface update makes the cleared marks visible in the lists.
            UserInterfaceUpdateReceiver.updateInterfaceLite(app);
            super.onCancelled();
        }
    }

    /**
     * Performs preparation to download - increments global counters, prepare necessary data, etc.
     */
    private static class DownloadPrepareTask extends AbstractPrepareTask {
        /**
         * Fixed operation used for state marks, conflicts, progress counters and broadcasts of
         * this task.
         */
        private final ProgressUtils.OperationType operation = ProgressUtils.OperationType.DOWNLOAD;

        private List<UploadDownloadBuffer> itemsToDownload;
        /**
         * Buffers to queue: folders carrying their children, plus single files.
         */
        private ArrayList<UploadDownloadBuffer> dataToProcess;
        private ArrayList<ConflictItem> conflicts;
        /**
         * Each accepted file plus each counted conflict, as in the upload task.
         */
        private int totalToProcessCount;
        /**
         * Sum of the sizes reported by the cloud; unlike the upload task, no encryption bytes are
         * added.
         */
        private long totalToProcessSize;

        private int preprocessedCount;
        private long preprocessedSize;
        private ArrayList<ConflictItem> preprocessedConflicts;

        /**
         * Becomes true when any folder lists at least one child or any single file is accepted.
         */
        private boolean isAnyFileForProcess = false;

        public DownloadPrepareTask(List<UploadDownloadBuffer> itemsToDownload) {
            this.itemsToDownload = new ArrayList<>(itemsToDownload);
            totalToProcessCount = 0;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            conflicts = new ArrayList<>();
            dataToProcess = new ArrayList<>();

            TreeSet<UploadDownloadBuffer> localBuffersForProcess = new TreeSet<>();


            this.preprocessedConflicts = new ArrayList<>();

            for (UploadDownloadBuffer item : itemsToDownload) {
                if (isCancelled()) {
                    return false;
                }

                // A local item cannot be downloaded: it becomes an OPERATION_NOT_SUPPORTED
                // conflict counted as total and preprocessed work.
                if (!item.isCloudItem()) {
                    // the selected file must not be from local storage
                    preprocessedCount++;
                    totalToProcessCount++;
                    ConflictItem conflictItem = new ConflictItem(item.getUser_visible_path(), null, operation, ConflictItem.ConflictReason.OPERATION_NOT_SUPPORTED, item.getFileTitle(),
                                                                 item.isFolder(), false);
                    preprocessedConflicts.add(conflictItem);
                } else if (item.isFolder()) {

                    List<CloudFileProperties> cloudFiles;
                    try {
                        // The listing is loaded from the cloud with the task's canceler; any
                        // ESCloudOperationException turns the folder into one counted folder
                        // conflict and removes its mark.
                        cloudFiles = CloudUtils.loadFolderMetaListWithChildFiles(item.getCloudStorage(), item.getPath_on_cloud(), loadDataCanceler);
                    } catch (ESCloudOperationException e) {
                        ConflictItem conflictItem = new ConflictItem(item.getPath_on_cloud(), item.getFileTitle(), item.getCloudStorage(), operation, e.getCloudError(), e.getMessage());
                        conflictItem.setFolder(true);
                        preprocessedConflicts.add(conflictItem);
                        preprocessedCount++;
                        totalToProcessCount++;

                        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(item.getPath_on_cloud());
                        continue;
                    }

                    // Any non-empty listing sets the flag, even if every child is skipped as busy
                    // below.
                    isAnyFileForProcess = isAnyFileForProcess || cloudFiles != null && cloudFiles.size() > 0;

                    // A null or empty listing removes the folder mark and skips the folder; if no
                    // other item has files, onPostExecute shows the no_files_for_download toast.
                    if (cloudFiles == null || cloudFiles.size() < 1) {
                        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(item.getPath_on_cloud());
                        continue;
                    }
                    TreeSet<UploadDownloadBuffer> childs = new TreeSet<>();

                    for (CloudFileProperties props : cloudFiles) {
                        if (isCancelled()) {
                            return false;
                        }

                        // A child already held by DOWNLOAD is skipped; a child busy in another
                        // operation becomes a FILE_IS_BUSY conflict that is added to neither
                        // count.
                        if (OperationUtils.getOperationFileBusyBy(props.getPath()).equals(ProgressUtils.OperationType.DOWNLOAD)) {
                            continue;
                        } else if (OperationUtils.getOperationFileBusyBy(props.getPath()).equals(ProgressUtils.OperationType.DOWNLOAD)) {
                            continue;
                        } else if (OperationUtils.isBusy(props.getPath())) {
                            // if the file belongs to another operation
                            // then the conflict is generated
                            UploadDownloadBuffer busyChild = new UploadDownloadBuffer(item.getCloudStorage(), props);
                            ConflictItem conflictItem = new ConflictItem(props.getPath(),
                                                                         busyChild.getFileTitle(),
                                                                         busyChild.isFolder(),
                                                                         item.getCloudStorage(),
                                                                         operation,
                                                                         ConflictItem.ConflictReason.FILE_IS_BUSY,
                                                                         "file is busy in other operation");
                            preprocessedConflicts.add(conflictItem);
                            continue;
                        }

                        UploadDownloadBuffer uploadDownloadBuffer = new UploadDownloadBuffer(item.getCloudStorage(), props);
                        // The child's user-visible path is the parent's path, a slash and the
                        // child's title.
                        uploadDownloadBuffer.setUser_visible_path(item.getUser_visible_path() + "/" + uploadDownloadBuffer.getFileTitle());
                        // Each new child adds one to the count, its cloud size to the byte total
                        // and a DOWNLOAD mark on its path. Example: a listing with files of 2 MB
                        // and 3 MB adds 2 to the count and 5 MB to the size.
                        if (childs.add(uploadDownloadBuffer)) {
                            totalToProcessCount++;
                            totalToProcessSize += props.getSize();

                            app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(props.getPath(), ProgressUtils.OperationType.DOWNLOAD);
                        }
                    }
                    // Children travel on the folder buffer; only the folder enters the set and the
                    // download queue.
                    item.getChildFiles().addAll(childs);
                    localBuffersForProcess.add(item);
                } else {
                    // A single cloud file is counted once with its buffer size, marked with
                    // DOWNLOAD, and its list row is refreshed.
                    if (localBuffersForProcess.add(item)) {
                        isAnyFileForProcess = true;

                        totalToProcessCount++;
                        totalToProcessSize += item.getSize();

                        app.getOperationManager().getCacheHolder().getStateCacheHolder().setState(item.getPath_on_cloud(), ProgressUtils.OperationType.DOWNLOAD);
                        IconifiedTextRecyclerViewAdapter.updateItemByCloudPath(app, item.getPath_on_cloud());
                    }
                }
            }

            // copies all files into dataToProcess as List
            dataToProcess.addAll(localBuffersForProcess);

            Log.d("encryption.long_update", "Download prepareTask. TotalToProcessSize = " + FileUtils.byteCountToDisplaySize(totalToProcessSize));
            Log.d("encryption.long_update", "Download prepareTask. TotalToProcessCount = " + totalToProcessCount);

            // This task's onPostExecute never reads the result, so null is returned.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Branches are checked in order: collected conflicts, no files found, otherwise the
            // download starts.
            if (conflicts.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("conflicts", conflicts);
                bundle.putParcelableArrayList("keyHash", dataToProcess);
                bundle.putString("operation", operation.name());
                bundle.putLong("count", totalToProcessCount);
                bundle.putLong("preprocessed_count", preprocessedCount);
                bundle.putLong("totalSizeOfFileOrFolder", totalToProcessSize);
                bundle.putLong("preprocessed_size", preprocessedSize);
                bundle.putParcelableArrayList("preprocessed_conflicts", preprocessedConflicts);

                sendShowPermissionToProgressDialogIntent(operation, bundle);
            } else if (!isAnyFileForProcess) {
                BaseListFragment.showToast(app, R.string.no_files_for_download);
                UserInterfaceUpdateReceiver.updateInterfaceLite(app);
                dismissPrepareDialog();

                super.onPostExecute(result);
                return;
            } else {
                BlockingQueue<UploadDownloadBuffer> downloadQueue = DownloadQueue.getInstance().getQueue();

                // Progress and conflict history are reset only when no download is running;
                // otherwise the new totals add to the running ones.
                if (!app.getOperationManager().isDownloading()) {
                    // if the operation does not exists its progress is reset
                    ProgressUtils.clearConflictsHistory(app, operation);
                    ProgressUtils.clearGlobalProgressByType(app, operation);
                    ProgressUtils.clearGlobalProgressByTypeInBytes(app, operation);
                }

                // Buffers are queued before any counter changes and before startOperation is
                // called.
                for (UploadDownloadBuffer item : dataToProcess) {
                    downloadQueue.add(item);
                }

                // increases the entire amount of work of the operation
                ProgressUtils.addGlobalProgressByType(app, totalToProcessCount, operation);

                // increases the amount of work which has been done during the preliminary processing
                ProgressUtils.addGlobalProgressCompleteByType(app, preprocessedCount, operation);
                ProgressUtils.addConflictsToHistoryWithoutProgress(app, preprocessedConflicts, operation);

                // increases the entire amount of work of the operation (in bytes)
                ProgressUtils.addGlobalProgressByTypeInBytes(app, totalToProcessSize, operation);

                Log.d("encryption.long_update", "Download prepare finished, total totalSizeOfFileOrFolder to download = " + PridefenFileUtils.humanReadableByteCount(totalToProcessSize));

                // increases the amount of work which has been done during the preliminary processing (in bytes)
                ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, preprocessedSize, operation);

                // startOperation is called last, once the queue and every counter have been
                // filled.
                StartOperationReceiver.startOperation(app, operation);
            }

            dismissPrepareDialog();

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after a cancel: it removes the marks of every selected
            // item and of the children already attached to folder buffers.
            for (UploadDownloadBuffer item : itemsToDownload) {
                app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(item.getPath_on_cloud());

                if (item.isFolder()) {
                    for (UploadDownloadBuffer child : item.getChildFiles()) {
                        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(child.getPath_on_cloud());
                    }
                }
            }

            UserInterfaceUpdateReceiver.updateInterfaceLite(app);
            super.onCancelled();
        }
    }

    /**
     * Performs preparation to open - increments global counters, prepare necessary data, etc.
     */
    private static class OpenPrepareTask extends AbstractPrepareTask {
        /**
         * Fixed operation used for conflicts, progress counters and broadcasts of this task.
         */
        private final ProgressUtils.OperationType operation = ProgressUtils.OperationType.OPEN;

        private List<UploadDownloadBuffer> itemsToOpen;
        /**
         * Holds at most one buffer, because the dialog hands this task a one-element list and each
         * item adds at most once.
         */
        private ArrayList<UploadDownloadBuffer> dataToProcess;
        /**
         * Conflicts from the local or cloud checks; only the first one's cloud error is passed on.
         */
        private ArrayList<ConflictItem> conflicts;
        /**
         * One unit when the file must be downloaded or decrypted before opening.
         */
        private int totalToProcessCount = 0;
        /**
         * Grows only when the file has to be downloaded; an encrypted local copy adds no bytes.
         */
        private long totalToProcessSize;

        private int preprocessedCount;
        private long preprocessedSize;
        private ArrayList<ConflictItem> preprocessedConflicts;

        /**
         * Set when the chosen path is not writable on API 21 and later; onPostExecute checks it
         * before any other conflict.
         */
        private ConflictItem writeAccessConflict = null;
        /**
         * Set when an unencrypted file was opened straight away during preparation; onPostExecute
         * then only calls super, because the hide broadcast was already sent.
         */
        private boolean finish = false;

        public OpenPrepareTask(List<UploadDownloadBuffer> itemsToOpen) {
            this.itemsToOpen = new ArrayList<>(itemsToOpen);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            conflicts = new ArrayList<>();
            dataToProcess = new ArrayList<>();

            this.preprocessedConflicts = new ArrayList<>();

            for (UploadDownloadBuffer item : itemsToOpen) {
                if (isCancelled()) {
                    return false;
                }

                if (item == null) {
                    return false;
                }

                if (item.isFolder()) {
                    // The selected file must not be a directory
                    return false;
                }

                if (item.getCloudStorage() != null) {
                    performCloudFileOpenPrepare(item);
                } else {
                    performLocalFileOpenPrepare(item);
                }
            }

            Log.d("encryption.long_update", "Open prepareTask. TotalToProcessSize = " + FileUtils.byteCountToDisplaySize(totalToProcessSize));
            Log.d("encryption.long_update", "Open prepareTask. TotalToProcessCount = " + totalToProcessCount);

            return true;
        }

        /**
         * Checked in order: finish, a false result, write-access conflict, other conflicts,
         * otherwise the open starts.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (finish) {
                super.onPostExecute(result);
                return;
            }

            if (result) {
                // The write-access bundle is saved in OperationsPrepareInfoHolder under the
                // operation, and the broadcast itself carries only the operation name.
                if (writeAccessConflict != null) { // no write access to the file
                    ArrayList<ConflictItem> arrayList = new ArrayList<>();
                    arrayList.add(writeAccessConflict);

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("conflicts", arrayList);
                    bundle.putParcelableArrayList("keyHash", dataToProcess);
                    bundle.putString("operation", operation.name());
                    bundle.putLong("count", totalToProcessCount);
                    bundle.putLong("preprocessed_count", preprocessedCount);
                    bundle.putLong("totalSizeOfFileOrFolder", totalToProcessSize);
                    bundle.putLong("preprocessed_size", preprocessedSize);
                    bundle.putParcelableArrayList("preprocessed_conflicts", preprocessedConflicts);

                    OperationsPrepareInfoHolder.getInstance().saveCache(operation, bundle);

                    sendShowPermissionToProgressDialogIntent(operation, bundle);
                } else if (conflicts.size() > 0) {
                    // in this branch there is only one item for processing
                    Bundle bundle = new Bundle();

                    // Only the first conflict's cloud error is sent on, since this task handles a
                    // single item.
                    bundle.putSerializable("cloud_error", conflicts.get(0).getCloudError());
                    bundle.putSerializable("operation_type", operation);

                    // Progress and conflict history are reset only when no open is running;
                    // otherwise the new totals add to the running ones.
                    if (!app.getOperationManager().isOpening()) {
                        // if the operation does not exists its progress is reset
                        ProgressUtils.clearConflictsHistory(app, operation);
                        ProgressUtils.clearGlobalProgressByType(app, operation);
                        ProgressUtils.clearGlobalProgressByTypeInBytes(app, operation);
                    }

                    // Each holder is put under the same key, so the last one wins. With a single
                    // item there is at most one, and none when the local path was empty or the
                    // storage unmounted.
                    for (UploadDownloadBuffer holder : dataToProcess) {
                        bundle.putParcelable("item_for_open", holder);
                    }

                    // increases the entire amount of work of the operation
                    ProgressUtils.addGlobalProgressByType(app, totalToProcessCount, operation);
                    // increases the amount of work which has been done during the preliminary processing
                    ProgressUtils.addGlobalProgressCompleteByType(app, preprocessedCount, operation);
                    ProgressUtils.addConflictsToHistoryWithoutProgress(app, preprocessedConflicts, operation);

                    // increases the entire amount of work of the operation (in bytes)
                    ProgressUtils.addGlobalProgressByTypeInBytes(app, totalToProcessSize, operation);
                    // increases the amount of work which has been done during the preliminary processing (in bytes)
                    ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, preprocessedSize, operation);

                    // Unlike the start branch, the operation is not started here; the alert intent
                    // carries the cloud error, operation type and item.
                    sendShowCloudOpenAlertDialogIntent(bundle);

                } else {
                    if (!app.getOperationManager().isOpening()) {
                        // if the operation does not exists its progress is reset
                        ProgressUtils.clearConflictsHistory(app, operation);
                        ProgressUtils.clearGlobalProgressByType(app, operation);
                        ProgressUtils.clearGlobalProgressByTypeInBytes(app, operation);
                    }

                    // The prepared holder replaces the cached open item before progress is raised
                    // and the operation is started.
                    for (UploadDownloadBuffer holder : dataToProcess) {
                        EncryptionApplication.getApplication(app).getOperationManager().getCacheHolder().setCloudOpenItem(holder);
                    }

                    // increases the entire amount of work of the operation
                    ProgressUtils.addGlobalProgressByType(app, totalToProcessCount, operation);
                    // increases the amount of work which has been done during the preliminary processing
                    ProgressUtils.addGlobalProgressCompleteByType(app, preprocessedCount, operation);
                    ProgressUtils.addConflictsToHistoryWithoutProgress(app, preprocessedConflicts, operation);

                    // increases the entire amount of work of the operation (in bytes)
                    ProgressUtils.addGlobalProgressByTypeInBytes(app, totalToProcessSize, operation);
                    // increases the amount of work which has been done during the preliminary processing (in bytes)
                    ProgressUtils.addGlobalProgressCompleteByTypeInBytes(app, preprocessedSize, operation);

                    // startOperation comes after the open item and every counter are set.
                    StartOperationReceiver.startOperation(app, operation);
                }
            }
            dismissPrepareDialog();

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Only the item's active path is unmarked, since this task never sets marks on
            // children.
            for (UploadDownloadBuffer item : itemsToOpen) {
                app.getOperationManager().getCacheHolder().getStateCacheHolder().removeState(item.getActiveItemPath());
            }

            UserInterfaceUpdateReceiver.updateInterfaceLite(app);
            super.onCancelled();
        }

        /**
         * Returns true on every path and the caller ignores the value; the outcome is left in
         * conflicts, dataToProcess, writeAccessConflict or finish.
         */
        private boolean performLocalFileOpenPrepare(UploadDownloadBuffer holder) {
            String path = holder.getPath_on_device();
            // An empty device path gives a conflict: a cloud-flavoured LOCAL_FILE_NOT_EXISTS for a
            // cloud item, else a plain FILE_NOT_EXISTS.
            if (StringUtils.isEmpty(path)) {
                if (holder.isCloudItem()) {
                    conflicts.add(new ConflictItem(holder.getPath_on_device(), holder.getFileTitle(), holder.getCloudStorage(), operation, ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS,
                                                   app.getString(R.string.conflict_reason_cloud_local_file_not_exist)));
                } else {
                    conflicts.add(new ConflictItem(holder.getPath_on_device(), operation, ConflictItem.ConflictReason.FILE_NOT_EXISTS, holder.isFolder()));
                }
            } else {
                File file = new File(path);

                // if the file is already opened(decrypted) - it will be opened by default way
                if (CryptoUtils.isFileEncrypted(file)) {
                    // An encrypted file needs a decrypt step before opening, so its storage must
                    // be mounted; otherwise the item becomes a MEDIA_UNMOUNTED conflict.
                    if (!MediaManager.getInstance().checkStorageMounted(file)) {
                        conflicts.add(new ConflictItem(holder.getPath_on_device(), operation, ConflictItem.ConflictReason.MEDIA_UNMOUNTED));
                    } else {
                        // Counted as one unit with no bytes, since the file is already on the
                        // device.
                        totalToProcessCount++;
                        dataToProcess.add(holder);

                        // on API 21+ the path is checked for write access
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !PridefenFileUtils.checkIsPathWritable(path, app)) {
                            // On API 21 and later a path without write access records the
                            // conflict, while the holder stays in dataToProcess.
                            writeAccessConflict = new ConflictItem(holder.getPath_on_device(), operation, ConflictItem.ConflictReason.NO_WRITE_PERMISSION,
                                                                   holder.isFolder());
                        }
                    }
                } else {
                    // --------- just open ----------------
                    dismissPrepareDialog();
                    // An unencrypted file is opened directly from the worker thread after the hide
                    // broadcast is sent; finish keeps onPostExecute from doing anything more.
                    PridefenFileUtils.openFile(app, file);
                    finish = true;
                }
            }
            return true;
        }

        /**
         * Chooses between downloading the file first, opening its valid local copy, or opening an
         * unencrypted local copy at once; the cloud metadata check can add a conflict and conflict
         * states to the holder. Returns true on every path and the caller ignores the value.
         */
        private boolean performCloudFileOpenPrepare(UploadDownloadBuffer holder) {
            // if there is no local file assigned to cloud file
            // then the file should be downloaded firstly
            if (!holder.isDownloaded()) {
                // A cloud file with no local copy must be downloaded first: one unit plus its full
                // size.
                totalToProcessCount++;
                totalToProcessSize += holder.getSize();

                dataToProcess.add(holder);
            } else {

                // For a file marked downloaded, the downloaded-file metadata supplies the local
                // path and the stored revision.
                CloudFileMetadataORM metaORM = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(app, holder.getCloudStorage(), holder.getPath_on_cloud());
                boolean isFileNeedsToBeEncrypted = false;

                // Without a local path the holder is marked not downloaded and ends in the
                // download branch at the end. The flag below is true only when a local path
                // exists, meaning the local copy can be used.
                if ((metaORM == null || StringUtils.isEmpty(metaORM.getLocal_path()))) {
                    // marked as downloaded, but there is no local file in DB
                    holder.setDownloaded(false);
                } else {
                    isFileNeedsToBeEncrypted = true;
                }

                // it should be checked whether to file is modified in the cloud
                try {
                    // Current cloud metadata decides whether the local copy is still valid: a
                    // deleted file gives PATH_NOT_FOUND, and a revision differing from the stored
                    // one, compared ignoring case, gives CLOUD_REVISION_DIFFERENT. Both clear the
                    // flag so the file is handled as a download.
                    CloudFileProperties properties = CloudUtils.loadItemMeta(holder.getCloudStorage(), holder.getPath_on_cloud(), holder.isFolder());

                    if (properties.isDeleted()) {
                        ConflictItem conflictItem = new ConflictItem(holder.getPath_on_cloud(),
                                                                     holder.getFileTitle(),
                                                                     holder.getCloudStorage(),
                                                                     operation, ConflictItem.CloudError.PATH_NOT_FOUND,
                                                                     app.getString(R.string.conflict_reason_cloud_file_not_found));
                        conflicts.add(conflictItem);

                        holder.addCloudConflictState(CloudFilesConflictStates.NoVersionInCloud);
                        isFileNeedsToBeEncrypted = false;
                    } else if (metaORM != null && !properties.getRevision().equalsIgnoreCase(metaORM.getRevision())) {
                        //return error as result that file should be downloaded again and only then can be opened
                        ConflictItem conflictItem = new ConflictItem(holder.getPath_on_cloud(),
                                                                     holder.getFileTitle(),
                                                                     holder.getCloudStorage(),
                                                                     operation, ConflictItem.CloudError.CLOUD_REVISION_DIFFERENT,
                                                                     app.getString(R.string.conflict_reason_cloud_file_revision_different));
                        conflicts.add(conflictItem);

                        holder.addCloudConflictState(CloudFilesConflictStates.DifRevisionInCloud);
                        isFileNeedsToBeEncrypted = false;
                    }

                    // Local edits are checked on their own, so a holder can carry
                    // LocalFileModified together with a cloud conflict state.
                    if (CloudUtils.isCloudFileEdited(app, holder.getCloudStorage(), holder.getPath_on_cloud())) {
                        holder.addCloudConflictState(CloudFilesConflictStates.LocalFileModified);
                    }
                } catch (ESCloudOperationException e) {
                    // A failed cloud lookup is only logged; the decision then rests on the
                    // database check alone.
                    Log.e("encryption.cloudfiles", getClass().getSimpleName() + " Cloud open file. Exception during getting file meta from cloud on prepare stage. " + e.getMessage());
                }

                //the file was downloaded and data is still valid
                if (isFileNeedsToBeEncrypted) {
                    // metaORM is non-null here, because the flag is set only in the branch that
                    // found its local path.
                    String path = metaORM.getLocal_path();
                    File file = new File(path);

                    // if the file is already opened(decrypted) - it will be opened by default way
                    if (CryptoUtils.isFileEncrypted(file)) {
                        // An encrypted local copy with a valid cloud state counts one unit and no
                        // bytes. Example: a 4 MB encrypted copy with a matching revision adds 1 to
                        // the count and 0 to the size.
                        totalToProcessCount++;
                        dataToProcess.add(holder);

                        // on API 21+ the path is checked for write access
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !PridefenFileUtils.checkIsPathWritable(path, app)) {
                            // On API 21 and later a path without write access records the
                            // conflict, while the holder stays in dataToProcess.
                            writeAccessConflict = new ConflictItem(holder.getPath_on_device(), operation, ConflictItem.ConflictReason.NO_WRITE_PERMISSION);
                        }
                    } else {
                        // --------- just open ----------------
                        dismissPrepareDialog();
                        // An unencrypted local copy is opened directly after the hide broadcast,
                        // and finish stops further processing.
                        PridefenFileUtils.openFile(app, file);
                        finish = true;

                        return true;
                    }
                } else {
                    // A deleted, changed or unlinked file is handled as not downloaded: one unit
                    // plus the holder's size.
                    totalToProcessCount++;
                    totalToProcessSize += holder.getSize();

                    dataToProcess.add(holder);

                }
            }
            return true;
        }
    }

    /**
     * Base for the three prepare tasks: it captures the application at construction and owns a
     * CloudLoaderCanceler that the dialog reaches through getLoadDataCanceler. Its broadcasts all
     * use one action string and differ only in their extras.
     */
    private static abstract class AbstractPrepareTask extends AsyncTask<Void, Void, Boolean> {

        protected EncryptionApplication app;
        /**
         * Created per task; DownloadPrepareTask passes it to the folder listing, and the dialog's
         * Cancel button calls cancelLoad on it.
         */
        protected LoadDataCanceler loadDataCanceler;

        public AbstractPrepareTask() {
            this.app = EncryptionApplication.getApplication();
            loadDataCanceler = new CloudLoaderCanceler();
        }

        /**
         * Sends the hide_prepare extra on the shared action as a plain broadcast; the open task
         * calls it from the worker thread before opening a file directly.
         */
        protected void dismissPrepareDialog() {
            Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
            intent.putExtra("hide_prepare", true);
            app.sendBroadcast(intent);
            Log.i("pridefen.encryption", getClass().getSimpleName() + " dismiss method is initiated");
        }

        /**
         * Sends the operation name as permit_request_to_show; the open task stores its bundle in
         * OperationsPrepareInfoHolder before calling this.
         */
        protected void sendShowPermissionToProgressDialogIntent(ProgressUtils.OperationType operation, Bundle bundle) {
            Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
            intent.putExtra("permit_request_to_show", operation.name());
            app.sendBroadcast(intent);
        }

        /**
         * Unlike the permission request, this intent carries every entry of the bundle as extras.
         */
        protected void sendShowCloudOpenAlertDialogIntent(Bundle bundle) {
            Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
            intent.putExtra("operation_information_to_show", true);
            intent.putExtras(bundle);
            app.sendBroadcast(intent);
        }

        /**
         * Each subclass calls super at the end of its own onPostExecute, so releaseResources runs
         * after all of its work.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            releaseResources();
            super.onPostExecute(result);
        }

        /**
         * Subclasses call super after removing their marks, so releaseResources also runs last on
         * cancel.
         */
        @Override
        protected void onCancelled() {
            releaseResources();
            super.onCancelled();
        }

        /**
         * Empty hook; none of the tasks in this class overrides it.
         */
        protected void releaseResources() {
        }

        /**
         * The dialog's Cancel handler reads the canceler through this getter.
         */
        public LoadDataCanceler getLoadDataCanceler() {
            return loadDataCanceler;
        }
    }
}
