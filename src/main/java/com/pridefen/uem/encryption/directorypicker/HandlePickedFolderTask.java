/*
 * Finishes a copy or move after the user picks a destination folder. onPreExecute can broadcast a
 * local navigate-to command carrying the result extras. doInBackground snapshots the cached source
 * list for the operation and clears the cache. onPostExecute points every buffer at the picked
 * folder and starts the operation through OperationsManager. The operation field is set in
 * doInBackground and read in onPostExecute, so those steps depend on AsyncTask's order.
 */
package com.pridefen.uem.encryption.directorypicker;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsCacheHolder;
import com.pridefen.uem.encryption.operations.operationsmanager.OperationsManager;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HandlePickedFolderTask extends AsyncTask<Void, Void, List<CopyMoveBuffer>> {

    /**
     * Held weakly so the task does not keep the activity alive; onPostExecute stops if it has been
     * collected.
     */
    private WeakReference<Context> context;
    private ProgressUtils.OperationType operation;
    private Intent data;
    /**
     * Points to the application-wide holder of pending copy and move sources, read and cleared by
     * getCachedList and clearCache.
     */
    private WeakReference<OperationsCacheHolder> cacheHolder;

    public HandlePickedFolderTask(Context context, Intent data) {
        EncryptionApplication app = (EncryptionApplication) context.getApplicationContext();
        this.cacheHolder = new WeakReference<>(app.getOperationManager().getCacheHolder());
        this.context = new WeakReference<>(context);
        this.data = data;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The action matches the filter PickDirectoryActivity registers its local receiver for.
        // All result extras, the picked path included, are copied into the command.
        if (PreferenceUtils.isNavigateToSelectedFolder(this.context.get())) {
            Intent navToIntent = new Intent("com.PrideFenEncryption.ACTION_NAVIGATE_TO");
            navToIntent.putExtras(data);
            LocalBroadcastManager.getInstance(this.context.get()).sendBroadcast(navToIntent);
        }

    }

    @Override
    protected List<CopyMoveBuffer> doInBackground(Void... params) {
        // The extra is an index into OperationType.values(). A missing extra defaults to -1, which
        // throws ArrayIndexOutOfBoundsException.
        operation = ProgressUtils.OperationType.values()[data.getIntExtra(PickDirectoryActivity.OPERATION_TYPE, -1)];
        // The snapshot is taken before the path checks, so the early returns below leave the cache
        // untouched.
        List<CopyMoveBuffer> items = getCachedList(operation);
        String filePath = data.getStringExtra(PickDirectoryActivity.FILE_EXTRA_DATA_PATH);
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // Only on KitKat (API 19), a destination outside internal storage ends the task. The null
        // result makes onPostExecute do nothing.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            File file = new File(filePath);
            if (!PridefenFileUtils.isFileOnInternalStorage(file)) {
                return null;
            }
        }

        // Cleared after the snapshot, which is a separate list, so the returned items survive the
        // clear.
        clearCache(operation);
        return items;
    }

    @Override
    protected void onPostExecute(List<CopyMoveBuffer> data) {
        super.onPostExecute(data);

        if (context.get() == null) {
            return;
        }

        if (data == null) {
            return;
        }

        String filePath = this.data.getStringExtra(PickDirectoryActivity.FILE_EXTRA_DATA_PATH);
        // Passed unchanged to OperationsManager with the buffers.
        StorageType storageType = (StorageType) this.data.getSerializableExtra(PickDirectoryActivity.EXTRA_STARTED_FROM_STORAGE);

        // Every source gets the same destination folder, for example "/sdcard/Backup" for all
        // three items of a three-item copy.
        for (CopyMoveBuffer copyMoveBuffer: data) {
            copyMoveBuffer.setDst(filePath);
        }

        // Only COPY and MOVE start work; any other type ends here without action.
        switch (operation) {
            case COPY:
                OperationsManager.getInstance().startCopy(data, storageType);
                break;
            case MOVE:
                OperationsManager.getInstance().startMove(data, storageType);
                break;
        }

    }

    /**
     * Broadcasts the items, the operation name and the destination folder in one bundle for a
     * dialog receiver, with the operation name also under "prepare_to_show".
     */
    private void requestPrepareDialogToShow(ArrayList<CopyMoveBuffer> data) {
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG");
        intent.putExtra("prepare_to_show", operation.name());

        Bundle bundle = new Bundle();

        bundle.putParcelableArrayList("items_to_process", data);
        bundle.putString("oper_type", operation.name());
        bundle.putString("copy_move_dst_folder", this.data.getStringExtra(PickDirectoryActivity.FILE_EXTRA_DATA_PATH));

        intent.putExtras(bundle);
        context.get().sendBroadcast(intent);
    }

    /**
     * Empties only the list matching the operation; other types leave both lists intact.
     */
    private void clearCache(ProgressUtils.OperationType operation) {
        switch (operation) {
            case COPY:
                cacheHolder.get().getTempCopyList().clear();
                break;
            case MOVE:
                cacheHolder.get().getTempMoveList().clear();
                break;
        }
    }

    /**
     * Returns a new ArrayList, so clearing the cache afterwards cannot empty the caller's copy.
     * For a type other than COPY or MOVE, cachedList stays null and the ArrayList constructor
     * throws NullPointerException.
     */
    private List<CopyMoveBuffer> getCachedList(ProgressUtils.OperationType operation) {
        List<CopyMoveBuffer> cachedList = null;
        switch (operation) {
            case COPY:
                cachedList = cacheHolder.get().getTempCopyList();
                break;
            case MOVE:
                cachedList = cacheHolder.get().getTempMoveList();
                break;
        }
        return new ArrayList<>(cachedList);
    }
}
