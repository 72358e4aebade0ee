/*
 * RecyclerView adapter for the picker's folder list. The constructor clones the application's
 * cached copy or move sources and keeps only the folders. isItemSourceFolder then tells whether a
 * listed folder is itself one of the sources. setItems either clears the list or applies new items
 * through a GenericAdapterDataUpdater run on the calling thread. Crypt-state and mark-state
 * analysis run as AsyncTasks on ES executors, and a started run is cancelled before a new one
 * replaces it.
 */
package com.pridefen.uem.encryption.directorypicker;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.customview.IconifiedListView;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.fragments.adapter.AbstractIconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.fragments.adapter.AdapterCommandsAPIContainer;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer.CryptStateDefiner;
import com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer.ItemsMarksUpdater;
import com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer.MarkStateQualifier;
import com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer.SingleItemCryptStateDefiner;
import com.pridefen.uem.encryption.interfaces.DataSetupFinishedListener;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.copymoveoperations.CopyMoveBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PickDirectoryAdapter extends IconifiedTextRecyclerViewAdapter implements ItemsMarksUpdater {

    private final Context mContext;
    private CryptStateDefiner cryptStateDefiner;
    private MarkStateQualifier markStateQualifier;
    /**
     * A clone of the cached list, so removing entries here leaves the application's cache
     * unchanged.
     */
    private CopyOnWriteArrayList<CopyMoveBuffer> tempCopyMoveBufferList;
    private View.OnClickListener clickListener;

    @Override
    public List<? extends IconifiedListItem> getAllItems() {
        return mAllItems;
    }

    PickDirectoryAdapter(PickDirectoryActivity activity, DataSetupFinishedListener dataSetupFinishedListener) {
        super(dataSetupFinishedListener);
        mContext = activity;
        // If the type is neither COPY nor MOVE, the list stays null and the loop below throws
        // NullPointerException.
        if (activity.getOperationType() == ProgressUtils.OperationType.COPY) {
            tempCopyMoveBufferList =
                    (CopyOnWriteArrayList<CopyMoveBuffer>) EncryptionApplication
                            .getApplication(activity)
                            .getOperationManager().getCacheHolder().
                            getTempCopyList().clone();
        } else if (activity.getOperationType() == ProgressUtils.OperationType.MOVE) {
            tempCopyMoveBufferList = (CopyOnWriteArrayList<CopyMoveBuffer>) EncryptionApplication.
                    getApplication(activity)
                    .getOperationManager().getCacheHolder().
                            getTempMoveList().clone();
        }
        // keep only folders among the buffered sources
        for (CopyMoveBuffer copyMoveBuffer : tempCopyMoveBufferList) {
            // Removing during a for-each is allowed because CopyOnWriteArrayList iterators walk a
            // snapshot; an ArrayList would throw ConcurrentModificationException here.
            if (!copyMoveBuffer.isFolder()) {
                tempCopyMoveBufferList.remove(copyMoveBuffer);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code rather than inflated, and the view supplies its own layout
        // params.
        IconifiedListView v = new IconifiedListView(parent.getContext());
        v.setLayoutParams(v.generateLayoutParams());

        return new AbstractIconifiedTextRecyclerViewAdapter.ESViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AbstractIconifiedTextRecyclerViewAdapter.ESViewHolder esHolder = (AbstractIconifiedTextRecyclerViewAdapter.ESViewHolder) holder;
        final IconifiedListView view = esHolder.getItemView();
        final IconifiedListItem item = mItems.get(position);
        view.setId((int) getItemId(position));
        view.updateData(item);
        // The listener reaches only holders bound after setClickListener is called; holders bound
        // earlier keep none until they are rebound.
        if (clickListener != null) {
            esHolder.setClickListener(clickListener);
        }
    }

    /**
     * With isNotThread true, the old contents are cleared and items is ignored. With false, items
     * are applied through updateAdapterData.
     */
    public void setItems(List<IconifiedListItem> items, boolean isNotThread) {
        if (isNotThread) {
            int itemCount = mItems.size();

            mAllItems.clear();
            mItems.clear();

            // The count is captured before the clear so the removal notice covers the old rows,
            // for example positions 0 to 11 when 12 were shown.
            notifyItemRangeRemoved(0, itemCount);
        } else {
            updateAdapterData(items);
        }
    }

    void setItems(ArrayList<IconifiedListItem> items, File fileRequested, boolean isNotThread) {
        // Unlike the overload above, this version always applies items after the optional clear,
        // so true means clear then refill.
        if (isNotThread) {
            int itemCount = mItems.size();

            mAllItems.clear();
            mItems.clear();

            notifyItemRangeRemoved(0, itemCount);
        }

        updateAdapterData(items);
    }

    private void updateAdapterData(List<IconifiedListItem> items) {
        // protect against an incoming null list
        if (items == null) {
            return;
        }

        // prepare, doWork and publishResult run back to back on the calling thread, so the caller
        // blocks until the update is published.
        final AdapterCommandsAPIContainer.AbstractAdapterDataUpdater diffCalculationTask =
                new AdapterCommandsAPIContainer.GenericAdapterDataUpdater(this, items);
        diffCalculationTask.prepare();
        diffCalculationTask.doWork();
        diffCalculationTask.publishResult();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Indexes mAllItems, while getItemCount and binding use mItems; positions agree only while
        // both lists hold the same items.
        return mAllItems.get(position);
    }

    boolean isItemSourceFolder(int position) {
        IconifiedListItem item = mItems.get(position);
        // Going through File normalizes the path, so "/sdcard/Docs/" becomes "/sdcard/Docs" before
        // the comparison. The match against each source ignores case, so "/sdcard/Docs" matches a
        // source of "/SDCARD/docs".
        final File file = new File(item.getPath_on_device());
        String path = file.getPath();
        for (CopyMoveBuffer copyMoveBuffer : tempCopyMoveBufferList) {
            if (copyMoveBuffer.getSrc().equalsIgnoreCase(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void examineCryptStates() {
        // A previous task is cancelled only once it has left PENDING, then it is replaced by a new
        // instance, since an AsyncTask runs only once.
        if (cryptStateDefiner != null && !cryptStateDefiner.getStatus().equals(AsyncTask.Status.PENDING)) {
            cryptStateDefiner.cancel(true);
        }
        cryptStateDefiner = new CryptStateDefiner(this);
        cryptStateDefiner.executeOnExecutor(ESExecutorManager.ES_ADAPTER_UPDATES_TASKS_EXECUTOR);
        Log.i("pridefen.encryption", getClass().getSimpleName() + " crypt state examination was initiated");

    }

    @Override
    public void examineItemCryptState(Integer position) {
        // Single-item tasks are not kept, so stopCryptStateDefine cannot cancel them.
        new SingleItemCryptStateDefiner(this).executeOnExecutor(ESExecutorManager.ES_ADAPTER_UPDATES_TASKS_EXECUTOR, position);
    }

    @Override
    public void stopCryptStateDefine() {
        if (cryptStateDefiner != null) {
            cryptStateDefiner.cancel(true);
        }
    }

    @Override
    public void updateMarkStates() {
        // Same cancel-then-replace pattern as examineCryptStates, but on the common thread pool
        // with two null parameters.
        if (markStateQualifier != null && !markStateQualifier.getStatus().equals(AsyncTask.Status.PENDING)) {
            markStateQualifier.cancel(true);
        }
        markStateQualifier = new MarkStateQualifier(this);
        markStateQualifier.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
    }

}
