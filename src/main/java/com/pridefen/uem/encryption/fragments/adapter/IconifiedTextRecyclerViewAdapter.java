/*
 * Keeps the items of a file listing, local or cloud, in a RecyclerView and updates them in place
 * as files change. Two lists are kept: mAllItems holds the full data and mItems holds the visible
 * part that passes the current filter. Filter and cache-flush tasks run one at a time on
 * ADAPTER_SERIAL_EXECUTOR and replace mItems on the main thread. Selection is stored by item id in
 * a CheckHelper, so a checked item stays checked when it is filtered out. Add, update, rename and
 * delete requests arrive as local broadcasts, sent by the static helpers at the end, and are
 * handed to command objects from AdapterCommandsAPIContainer. releaseResources nulls most fields
 * and marks the adapter utilized, and the async tasks check that flag before they publish.
 */
package com.pridefen.uem.encryption.fragments.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.customview.IconifiedListView;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer.CryptStateDefiner;
import com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer.ItemsMarksUpdater;
import com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer.MarkStateQualifier;
import com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer.SingleItemCryptStateDefiner;
import com.pridefen.uem.encryption.interfaces.DataSetupFinishedListener;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ImageUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class IconifiedTextRecyclerViewAdapter extends AbstractIconifiedTextRecyclerViewAdapter implements ResourceReleaser, ItemsMarksUpdater {


    /**
     * Selection store keyed by item id rather than position. Ids come from getItemId, so a checked
     * item stays checked when filtering or inserts move it to another position.
     */
    public static class CheckHelper implements CheckerInterface {
        private HashSet<Long> checkedIds;

        public CheckHelper() {
            checkedIds = new HashSet<>();
        }

        /**
         * Keeps the caller's set itself as its backing store, so later changes the caller makes to
         * that set change the selection too. A null set is rejected at once instead of failing on
         * the first check.
         */
        public CheckHelper(HashSet<Long> checked) {
            if (checked == null)
                throw new IllegalArgumentException(" checked ids can not be null");
            else
                checkedIds = checked;
        }

        @Override
        public void checkItem(long id) {
            checkedIds.add(id);
        }

        @Override
        public boolean isChecked(long id) {
            return checkedIds.contains(id);
        }

        @Override
        public void uncheckItem(long id) {
            checkedIds.remove(id);
        }

        @Override
        public void uncheckAll() {
            checkedIds.clear();
        }

        @Override
        public int getCheckedCount() {
            return checkedIds.size();
        }

        @Override
        public Set<Long> exportCheckedIds() {
            // HashSet.clone makes a shallow copy, so callers can add to or remove from the
            // exported set without changing this selection.
            return (Set<Long>) checkedIds.clone();
        }
    }


    /**
     * These four actions are the only ones itemInfluenceReceiver registers for. The EXTRA_* keys
     * below are the keys both the static sender methods and the receiver use.
     */
    public final static String ACTION_UPDATE_ITEM = "com.pridefen.uem.encryption.broadcasts.ACTION_UPDATE_ITEM";
    public final static String ACTION_RENAME_ITEM = "com.pridefen.uem.encryption.broadcasts.ACTION_RENAME_ITEM";
    public final static String ACTION_DELETE_ITEM = "com.pridefen.uem.encryption.broadcasts.ACTION_DELETE_ITEM";
    public final static String ACTION_ADD_ITEM = "com.pridefen.uem.encryption.broadcasts.ACTION_ADD_ITEM";
    public static final String EXTRA_NEW_ITEM = "new_item";
    public static final String EXTRA_LOCAL_PATH = "local_path";
    public static final String EXTRA_CLOUD_PATH = "cloud_path";
    public static final String EXTRA_CLOUD_NAME = "cloud_name";
    public static final String EXTRA_NEW_NAME = "new_name";
    public static final String EXTRA_IS_DIRECTORY = "is_directory";
    /**
     * mItems is what the RecyclerView shows and mAllItems is the full unfiltered data.
     * Copy-on-write lists let background tasks iterate a snapshot while the main thread replaces
     * or edits a list, and an iterator never throws ConcurrentModificationException.
     */
    protected CopyOnWriteArrayList<IconifiedListItem> mItems = new CopyOnWriteArrayList<>();
    protected CopyOnWriteArrayList<IconifiedListItem> mAllItems = new CopyOnWriteArrayList<>();
    protected View.OnClickListener clickListener;
    protected View.OnLongClickListener longClickListener;
    protected RecyclerView recyclerView;
    private boolean actionMode = false;
    /**
     * Positions in mItems recorded next to the ids in checkHelper. They are exposed as they are
     * through getCheckedItemsPositions, and only setCheckedInternal and clearSelection change
     * them.
     */
    private HashSet<Integer> checkedItemsPositions;
    protected String mLastFilterPattern;
    /**
     * Cleared by IconifiedFilterAsync when its result has been published.
     */
    protected boolean isPerformingDataUpdate = false;
    private boolean filesAdapter;
    protected CheckHelper checkHelper;
    protected DataSetupFinishedListener dsfListener;
    protected MainEncryptionActivity activity;
    /**
     * Items held back for a later batch insert. Created lazily on first save and emptied by
     * insetItemsFromCache.
     */
    protected HashSet<IconifiedListItem> toInsertCache;
    /**
     * Items held back for a later batch remove. Removal happens in removeCachedItems, which also
     * runs when a SiftDecryptedsAndUpdateDataTask finishes.
     */
    protected HashSet<IconifiedListItem> toRemoveCache;
    /**
     * Remove commands built ahead of time for local paths. removeCachedWithCommandsItems submits
     * each of them.
     */
    protected HashSet<AdapterCommand> toRemoveCommandCache;
    private IconifiedFilterAsync asyncfilter;
    private CryptStateDefiner cryptStateDefiner;
    private MarkStateQualifier markStateQualifier;
    /**
     * Starts true and is set false by SiftDecryptedsAndUpdateDataTask after its first result has
     * been published.
     */
    private boolean inInitState = true;
    private RecyclerViewItemCryptStatusUpdater itemCryptStatusUpdater;
    private AdapterCommandsAPIContainer.AfterLoadAbstractCommand afterLoadCommand;
    protected String currentFolderPath;
    /**
     * Single-thread executor, so AsyncTasks submitted here run one after another in the order they
     * were submitted. It is shut down on detach, and any execute call made after that is rejected
     * by the executor.
     */
    public final ExecutorService ADAPTER_SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Every item is expected to report a stable id: setHasStableIds(true) is set, and getItemId
     * reads the id from the item. The adapter starts with an empty folder path, so broadcast adds
     * and updates are ignored until setItems gives it a path.
     */
    public IconifiedTextRecyclerViewAdapter(DataSetupFinishedListener dsfListener) {
        super();
        this.dsfListener = dsfListener;
        checkedItemsPositions = new HashSet<>();
        mLastFilterPattern = null;
        asyncfilter = new IconifiedFilterAsync(this);
        filesAdapter = true;
        setHasStableIds(true);
        itemCryptStatusUpdater = new RecyclerViewItemsCryptStatusUpdaterImpl(this);
        this.currentFolderPath = "";

        checkHelper = new CheckHelper();

    }

    /**
     * Get reference
     *
     * @param recyclerView
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        try {

            this.recyclerView = recyclerView;
            // The context must be a MainEncryptionActivity. If the cast fails, the catch below
            // logs it and the receiver is never registered, so broadcasts do not reach this
            // adapter.
            activity = (MainEncryptionActivity) recyclerView.getContext();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_UPDATE_ITEM);
            intentFilter.addAction(ACTION_RENAME_ITEM);
            intentFilter.addAction(ACTION_DELETE_ITEM);
            intentFilter.addAction(ACTION_ADD_ITEM);


            // Registering here and unregistering in onDetachedFromRecyclerView ties broadcast
            // handling to the time the adapter is attached to a list.
            LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(itemInfluenceReceiver, intentFilter);
            Log.i("pridefen.encryption", getClass().getSimpleName() + " onAttachedToRecyclerView " + hashCode());

        } catch (Exception e) {

            Log.w("pridefen.encryption", getClass().getSimpleName() + " onAttachedToRecyclerView receiver is not registered. " + e.toString());
        }
    }

    /**
     * Remove receiver
     *
     * @param recyclerView
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);


        try {
            // The parameter is used for unregistering because the field has just been cleared.
            this.recyclerView = null;
            LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(itemInfluenceReceiver);
            // shutdownNow interrupts any running filter or cache task and drops queued ones. The
            // executor cannot be restarted, so this adapter instance cannot run serial tasks again
            // after a detach.
            ADAPTER_SERIAL_EXECUTOR.shutdownNow();
            Log.i("pridefen.encryption", getClass().getSimpleName() + " onDetachedFromRecyclerView " + hashCode());
        } catch (IllegalArgumentException e) {
            Log.w("pridefen.encryption", getClass().getSimpleName() + " " + e.getLocalizedMessage());
        }
    }

    @Override
    public void releaseResources() {

        // Background work is cancelled before the fields it reads are nulled. Tasks that still
        // reach onPostExecute see isUtilized() as true and skip publishing.
        stopCryptStateDefine();
        cancelFiltering();
        cancelItemUpdates();
        activity = null;
        mItems = null;
        mAllItems = null;
        checkedItemsPositions = null;
        asyncfilter = null;
        cryptStateDefiner = null;
        markStateQualifier = null;
        dsfListener = null;
        clickListener = null;
        longClickListener = null;
        toInsertCache = null;
        // utilized is the flag that isUtilized reports. The broadcast receiver and the async tasks
        // check it before they touch the lists.
        this.utilized = true;
        itemCryptStatusUpdater = null;
        Log.i("pridefen.encryption", getClass().getSimpleName() + " resources were released");
    }

    @Override
    public boolean isUtilized() {
        return utilized;
    }

    /**
     * An AsyncTask can run only once. The current task is kept if it is still PENDING; otherwise
     * it is cancelled and replaced. The pattern is stored in mLastFilterPattern before execution
     * because the task reads the field, not its argument.
     */
    public void performFilter(String pattern) {

        //stop data updates
        if (!asyncfilter.getStatus().equals(AsyncTask.Status.PENDING)) {
            asyncfilter.cancel(true);
            asyncfilter = new IconifiedFilterAsync(this);
        }
        mLastFilterPattern = pattern;
        // Runs on the serial executor, so a new filter waits for any queued insert or remove task
        // to finish and then sees its result in mAllItems.
        asyncfilter.executeOnExecutor(ADAPTER_SERIAL_EXECUTOR, new String[]{pattern});

    }

    /**
     * Called from releaseResources. performFilter reads asyncfilter without a null check, so it is
     * not meant to be called after this.
     */
    public void cancelFiltering() {
        if (asyncfilter != null)
            asyncfilter.cancel(true);
        asyncfilter = null;
    }

    /**
     * HashSet membership follows IconifiedListItem equals and hashCode, so an item already in the
     * cache as equal to this one is not added again.
     */
    public void saveToInsertCache(IconifiedListItem listItem) {
        if (toInsertCache == null)
            toInsertCache = new HashSet<>();
        toInsertCache.add(listItem);
        Log.i("pridefen.encryption", getClass().getSimpleName() + " saved to insert cache");
    }

    public boolean hasItemsToInsertInCache() {

        if (toInsertCache == null)
            return false;
        return toInsertCache.size() > 0;
    }

    /**
     * toInsertCache is read without a null check, so callers check hasItemsToInsertInCache first.
     * The cache is copied into a new list before it is cleared, so the queued insert keeps its own
     * items.
     */
    public void insetItemsFromCache() {

        ArrayList<IconifiedListItem> cache = new ArrayList<>(toInsertCache);
        AdapterCommandsAPIContainer.ItemsInserterConcreteList inserter = new AdapterCommandsAPIContainer.ItemsInserterConcreteList(this, cache, false);
        AdapterCommandsAPIContainer.AsyncAdapterCommandImplementer implementer = new AdapterCommandsAPIContainer.AsyncAdapterCommandImplementer(inserter);
        implementer.executeOnExecutor(ADAPTER_SERIAL_EXECUTOR);
        Log.i("pridefen.encryption", getClass().getSimpleName() + cache.size() + " are sent to insert from cache");
        toInsertCache.clear();
    }

    public void saveToRemoveCache(IconifiedListItem listItem) {
        if (toRemoveCache == null)
            toRemoveCache = new HashSet<>();
        toRemoveCache.add(listItem);
        Log.i("pridefen.encryption", getClass().getSimpleName() + " saved to remove cache");
    }

    public boolean hasItemsToRemoveInCache() {

        if (toRemoveCache == null)
            return false;

        return toRemoveCache.size() > 0;
    }

    /**
     * Guards itself, so it is safe to call with no cache. The copy is made before clear for the
     * same reason as in insetItemsFromCache.
     */
    public void removeCachedItems() {

        if (!hasItemsToRemoveInCache())
            return;

        ArrayList<IconifiedListItem> cache = new ArrayList<>(toRemoveCache);
        AdapterCommandsAPIContainer.ItemsRemoverConcreteList remover = new AdapterCommandsAPIContainer.ItemsRemoverConcreteList(this, cache);
        AdapterCommandsAPIContainer.AsyncAdapterCommandImplementer implementer = new AdapterCommandsAPIContainer.AsyncAdapterCommandImplementer(remover);
        implementer.executeOnExecutor(ADAPTER_SERIAL_EXECUTOR);
        Log.i("pridefen.encryption", getClass().getSimpleName() + toRemoveCache.size() + " are sent to remove from cache");
        toRemoveCache.clear();
    }

    public void saveAsRemoveCommandInCacheByLocalPath(String path) {
        if (toRemoveCommandCache == null)
            toRemoveCommandCache = new HashSet<>();
        toRemoveCommandCache.add(new AdapterCommandsAPIContainer.ItemsRemoverByLocalPath(this, path));
        Log.i("pridefen.encryption", getClass().getSimpleName() + " saved to remove cache");
    }

    public boolean hasItemsToRemoveInCommandsCache() {

        if (toRemoveCommandCache == null)
            return false;

        return toRemoveCommandCache.size() > 0;
    }

    /**
     * Each stored command gets its own AsyncTask on the serial executor, so the removals run one
     * by one in the set's iteration order.
     */
    public void removeCachedWithCommandsItems() {

        if (!hasItemsToRemoveInCommandsCache())
            return;


        for (AdapterCommand remover : toRemoveCommandCache) {

            AdapterCommandsAPIContainer.AsyncAdapterCommandImplementer implementer = new AdapterCommandsAPIContainer.AsyncAdapterCommandImplementer(remover);
            implementer.executeOnExecutor(ADAPTER_SERIAL_EXECUTOR);
        }


        Log.i("pridefen.encryption", getClass().getSimpleName() + toRemoveCommandCache.size() + " are sent to remove from cache");
        toRemoveCommandCache.clear();
    }

    @Override
    public void examineCryptStates() {

        // A definer that has started or finished is cancelled before a new one is made; one that
        // is still PENDING is just replaced. The new task always starts over all items.
        if (cryptStateDefiner != null && !cryptStateDefiner.getStatus().equals(AsyncTask.Status.PENDING)) {
            cryptStateDefiner.cancel(true);
        }
        cryptStateDefiner = new CryptStateDefiner(this);
        cryptStateDefiner.executeOnExecutor(ESExecutorManager.ES_ADAPTER_UPDATES_TASKS_EXECUTOR);
        Log.i("pridefen.encryption", getClass().getSimpleName() + " crypt state examination was initiated");
    }

    /**
     * Checks one position on the shared adapter-updates executor. Callers pass the visible index
     * in mItems, which may be -1 when no visible item matched.
     */
    @Override
    public void examineItemCryptState(Integer itemPosition) {
        new SingleItemCryptStateDefiner(this).executeOnExecutor(ESExecutorManager.ES_ADAPTER_UPDATES_TASKS_EXECUTOR, itemPosition);
    }

    @Override
    public void stopCryptStateDefine() {

        if (cryptStateDefiner != null)
            cryptStateDefiner.cancel(true);
    }

    /**
     * Same cancel-and-replace pattern as examineCryptStates, but the MarkStateQualifier runs on
     * the common thread pool with two null arguments.
     */
    @Override
    public void updateMarkStates() {
        if (markStateQualifier != null && !markStateQualifier.getStatus().equals(AsyncTask.Status.PENDING)) {
            markStateQualifier.cancel(true);
        }
        markStateQualifier = new MarkStateQualifier(this);
        markStateQualifier.executeOnExecutor(ESExecutorManager.ES_COMMON_THREAD_POOL, null, null);
    }

    /**
     * With deleteAll set, _items is ignored and both lists are emptied. Otherwise
     * GenericAdapterDataUpdater merges _items in on the calling thread. currentFolderPath is
     * updated either way, and the broadcast receiver compares new items against it.
     */
    public void setItems(List<IconifiedListItem> _items, boolean deleteAll, String newPath) {
        long start = System.nanoTime();
        currentFolderPath = newPath;
        //clean
        if (deleteAll) {
            // The count is read before clearing so notifyItemRangeRemoved can report how many rows
            // went away.
            int cnt = mItems.size();
            mAllItems.clear();
            mItems.clear();
            notifyItemRangeRemoved(0, cnt);
        } else {
            updateAdapterData(_items);
        }

        // _items.size() is read on both branches, so callers pass a list even when deleteAll is
        // true.
        Log.i("encryption.UI", "Setting keyHash to adapter, filter is " + mLastFilterPattern + ", items count is " + _items.size() + ", has taken " + (System.nanoTime() - start) / 1000000 + "ms");
    }

    /**
     * Runs the updater's three phases in order on the calling thread. A null list leaves the data
     * as it is.
     */
    private void updateAdapterData(List<IconifiedListItem> _items) {

        if (_items == null) return;

        AdapterCommandsAPIContainer.AbstractAdapterDataUpdater dataUpdater = new AdapterCommandsAPIContainer.GenericAdapterDataUpdater(this, _items);
        dataUpdater.prepare();
        dataUpdater.doWork();
        dataUpdater.publishResult();
    }

    /**
     * Same three-phase run as updateAdapterData, using the DecryptedsAdapterDataUpdater for lists
     * of decrypted items.
     */
    private void updateAdapterDataWithSifting(List<IconifiedListItem> _items) {

        if (_items == null) return;

        AdapterCommandsAPIContainer.AbstractAdapterDataUpdater dataUpdater = new AdapterCommandsAPIContainer.DecryptedsAdapterDataUpdater(this, _items);
        dataUpdater.prepare();
        dataUpdater.doWork();
        dataUpdater.publishResult();
    }


    /**
     * Unlike setItems, it neither changes currentFolderPath nor logs the list size, so a null
     * _items is tolerated when deleteAll is true.
     */
    public void setDecryptedItems(List<IconifiedListItem> _items, boolean deleteAll) {
        long start = System.nanoTime();

        //clean
        if (deleteAll) {
            int cnt = mItems.size();
            mAllItems.clear();
            mItems.clear();
            notifyItemRangeRemoved(0, cnt);
        } else {
            updateAdapterDataWithSifting(_items);
        }
    }

    /**
     * Reads the visible list. A negative position gives null, but a position at or past the size
     * throws IndexOutOfBoundsException.
     */
    public Object getItem(int position) {

        if (position < 0)
            return null;
        return mItems.get(position);
    }

    /**
     * Duplicates are judged by IconifiedListItem equals and hashCode. The result has no defined
     * order, so callers that need ordering sort it again. A null input gives an empty set.
     */
    public HashSet<IconifiedListItem> filterDuplicates(Collection<? extends IconifiedListItem> items) {

        if (items == null)
            return new HashSet<>();

        HashSet<IconifiedListItem> toRet = new HashSet<>(items);
        if (toRet.size() != items.size())
            Log.i("pridefen.encryption", getClass().getSimpleName() + ", duplicates were found and removed from keyHash set");
        return toRet;
    }

    /**
     * Reads the full list instead of the visible one and returns null instead of throwing when the
     * position is out of range.
     */
    protected Object getItemGlobal(int position) {
        IconifiedListItem toRet = null;
        try {
            toRet = mAllItems.get(position);
        } catch (IndexOutOfBoundsException iobe) {
            Log.w("pridefen.encryption", "IconifiedTextListAdapter has cought iobe for position = " + position);
        }

        return toRet;
    }

    /**
     * Recreates the list if releaseResources nulled it, so callers always get a non-null list.
     */
    public List<? extends IconifiedListItem> getItems() {
        if (mItems == null)
            mItems = new CopyOnWriteArrayList<>();
        return mItems;
    }

    @Override
    public List<? extends IconifiedListItem> getAllItems() {


        if (mAllItems == null)
            mAllItems = new CopyOnWriteArrayList<>();
        return mAllItems;
    }

    /**
     * Exact, case-sensitive match on the device path over the visible items; the first match wins.
     * Items without a device path are skipped.
     */
    public IconifiedListItem findItemByPath(String path) {


        if (TextUtils.isEmpty(path))
            return null;

        IconifiedListItem toRet = null;

        for (IconifiedListItem listItem : mItems) {

            String itemPath = listItem.getPath_on_device();
            if (!TextUtils.isEmpty(itemPath)) {
                if (itemPath.equals(path)) {
                    toRet = listItem;
                    break;
                }
            }

        }

        return toRet;
    }

    /**
     * Linear scan of the visible list that turns an id back into its current position. It returns
     * -1 when the item is filtered out or gone, for example after getCheckedItems found it in
     * mAllItems.
     */
    public int getItemPositionById(long id) {

        for (int i = 0; i < mItems.size(); i++) {

            if (getItemId(i) == id)
                return i;
        }

        return -1;
    }

    /**
     * Ids come from the items themselves. This keeps stable ids valid and lets checkHelper match
     * items across changes to the list.
     */
    @Override
    public long getItemId(int position) {

        return mItems.get(position).getItemId();

    }

    /**
     * Changes the selection, then redraws only that row. true is passed as the payload.
     */
    public void setChecked(int position, boolean checked) {

        setCheckedInternal(position, checked);
        notifyItemChanged(position, true);

    }

    /**
     * Set checked state without notifying the adapter
     *
     * @param position position in adapter
     * @param checked  check or not
     */
    private void setCheckedInternal(int position, boolean checked) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored. Id and position are
        // recorded together.
        if (position < 0) return;

        Long itemId = getItemId(position);
        if (checked) {
            checkHelper.checkItem(itemId);
            checkedItemsPositions.add(position);
        } else {
            checkHelper.uncheckItem(itemId);
            checkedItemsPositions.remove(position);
        }
    }

    /**
     * Returns at the first busy item in the visible list.
     */
    public boolean isAnyBusy() {
        boolean toRet = false;

        for (IconifiedListItem curItem : mItems) {

            if (curItem.isBusy()) {
                toRet = true;
                break;
            }
        }

        return toRet;
    }

    /**
     * A row is disabled if its item is busy, or if it is a local item (no cloud storage type) on
     * internal storage whose file cannot be written. An empty list or a negative position also
     * reports disabled.
     */
    public boolean isEnabled(int position) {
        if (position < 0) return false;
        if (mItems.size() == 0) return false;

        IconifiedListItem listItem = mItems.get(position);

        //disable currently busy items
        if (listItem.isBusy()) return false;

        //disable non-writable local items on internal storage
        if (listItem.getCloudStorageType() == null) {
            // Only local items reach here, and they are expected to have a device path.
            File file = new File(listItem.getPath_on_device());
            if (listItem.getStorageType().equals(StorageType.Internal)) {
                if (!file.canWrite()) {
                    return false;
                }
            }
        }

        return true;
    }

    public void setActionMode(boolean action) {
        this.actionMode = action;
    }

    /**
     * Looks the id up at this position and asks checkHelper. A negative position reports false
     * instead of throwing.
     */
    public boolean isChecked(int position) {
        if (position < 0) return false;

        return checkHelper.isChecked(getItemId(position));

    }

    /**
     * notifyDataSetChanged is needed because any visible row may have been checked.
     */
    public void clearSelection() {

        checkHelper.uncheckAll();

        checkedItemsPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Marks every enabled visible row without notifying each one, then redraws once. Busy or
     * read-only rows stay unchecked.
     */
    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            if (isEnabled(i)) {
                setCheckedInternal(i, true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Walks mAllItems, not mItems, so checked items hidden by the current filter are still
     * returned. All the selection tests below build on this list.
     */
    public Collection<? extends IconifiedListItem> getCheckedItems() {

        Collection<IconifiedListItem> toRet = new ArrayList<>();

        for (IconifiedListItem listItem : mAllItems) {

            if (checkHelper.isChecked(listItem.getItemId()))
                toRet.add(listItem);
        }

        return toRet;
    }

    public boolean isAnyChecked() {

        return checkHelper.getCheckedCount() > 0;
    }

    /**
     * Return ids of checked items
     *
     * @return ids to export
     */
    public Set<Long> getCheckedItemsIds() {
        return checkHelper.exportCheckedIds();
    }

    /**
     * Return set of checked's positions
     *
     * @return checked positions
     */
    public HashSet<Integer> getCheckedItemsPositions() {
        // Returns the live set, not a copy.
        return checkedItemsPositions;
    }

    /**
     * Sets check with given ids
     *
     * @param ids ids of items that should be checked
     */
    public void setCheckedIndexes(HashSet<Long> ids) {
        // Replaces the whole selection with the given ids. checkedItemsPositions is left as it
        // was.
        checkHelper = new CheckHelper(ids);
    }

    public int getItemPosition(File file) {

        int position = -1;
        for (IconifiedListItem listItem : mItems) {
            // No break here, so the last matching title wins. indexOf then returns the first
            // element equal to that item. Matching ignores case, so "Report.PDF" matches a file
            // named report.pdf.
            if (file.getName().equalsIgnoreCase(listItem.getTitle()))
                position = mItems.indexOf(listItem);
        }

        return position;
    }

    /**
     * Case-insensitive match on the cloud path; the last match wins. Items without a cloud path
     * are skipped, and cloudPath itself must not be null.
     */
    public int getItemPosition(String cloudPath) {

        int position = -1;
        for (IconifiedListItem listItem : mItems) {

            if (!TextUtils.isEmpty(listItem.getPath_on_cloud()))
                if (cloudPath.equalsIgnoreCase(listItem.getPath_on_cloud()))
                    position = mItems.indexOf(listItem);
        }

        return position;
    }

    /**
     * Matches on title (ignoring case) and storage type together. The last visible match wins.
     */
    public int getItemPosition(IconifiedListItem iconifiedListItem) {

        int toRet = -1;

        for (IconifiedListItem listItem : mItems) {
            if (iconifiedListItem.getTitle().equalsIgnoreCase(listItem.getTitle())) {
                if (iconifiedListItem.getStorageType().equals(listItem.getStorageType())) {
                    toRet = mItems.indexOf(listItem);
                }
            }

        }


        return toRet;
    }

    /**
     * Same test as getItemPosition(IconifiedListItem) but over mAllItems, and the title comparison
     * is case-sensitive.
     */
    public int getItemPositionFromAllItems(IconifiedListItem iconifiedListItem) {

        int toRet = -1;

        for (IconifiedListItem listItem : mAllItems) {
            if (iconifiedListItem.getTitle().equals(listItem.getTitle()))
                if (iconifiedListItem.getStorageType().equals(listItem.getStorageType()))
                    toRet = mAllItems.indexOf(listItem);
        }


        return toRet;
    }

    public boolean isActionMode() {
        return actionMode;
    }

    /**
     * False when nothing is checked. Otherwise true only if no checked item, hidden ones included,
     * is a folder.
     */
    public boolean isSelectedFilesOnly() {

        if (!isAnyChecked())
            return false;

        boolean toRet = true;
        Collection<? extends IconifiedListItem> checkedItems = getCheckedItems();
        for (IconifiedListItem listItem : checkedItems) {
            if (listItem.isFolder())
                toRet = false;
        }

        return toRet;
    }

    /**
     * Mirror of isSelectedFilesOnly: true only if every checked item is a folder.
     */
    public boolean isSelectedFoldersOnly() {

        if (!isAnyChecked())
            return false;

        boolean toRet = true;
        Collection<? extends IconifiedListItem> checkedItems = getCheckedItems();
        for (IconifiedListItem listItem : checkedItems) {
            if (!listItem.isFolder())
                toRet = false;
        }

        return toRet;
    }

    /**
     * True when at least one checked item is not a folder. It keeps scanning after the first hit,
     * but the result does not change.
     */
    public boolean isAnyIsFileInSelected() {

        if (!isAnyChecked())
            return false;

        boolean toRet = false;
        Collection<? extends IconifiedListItem> checkedItems = getCheckedItems();
        for (IconifiedListItem listItem : checkedItems) {
            if (!listItem.isFolder())
                toRet = true;
        }

        return toRet;
    }

    /**
     * True only when something is checked and every checked item is bookmarked.
     */
    public boolean isSelectedAllBokmarked() {

        if (!isAnyChecked())
            return false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem item : items) {
            if (!item.isBookMarked())
                return false;
        }

        return true;
    }

    /**
     * True only when something is checked and every checked item reports encrypted.
     */
    public boolean isSelectedAllEncrypted() {

        if (!isAnyChecked())
            return false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem item : items) {
            if (!item.isEncrypted())
                return false;
        }

        return true;
    }

    /**
     * Folders count as encryptable without looking inside them. A file counts only if it is
     * downloaded and not yet encrypted. An empty selection gives false.
     */
    public boolean isAnySelectedCouldBeEncrypted() {
        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        boolean toRet = false;
        for (IconifiedListItem item : items) {
            if (item.isFolder())
                return true;
            if (item.isDownloaded() && !item.isEncrypted())
                return true;
        }

        return toRet;
    }

    /**
     * The continue skips plain unencrypted files, so the first checked folder or encrypted file
     * makes this true.
     */
    public boolean isAnyEncryptedWithinSelected() {
        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        boolean toRet = false;
        for (IconifiedListItem item : items) {
            if (!item.isFolder() && !item.isEncrypted())
                continue;

            toRet = true;
            break;
        }

        return toRet;
    }

    public boolean isSelectedAllBookmarked() {

        if (!isAnyChecked())
            return false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem item : items) {
            if (!item.isBookMarked())
                return false;
        }

        return true;
    }

    /**
     * True only when something is checked and every checked item is a cloud item.
     */
    public boolean isSelectedAllCloudItems() {

        if (!isAnyChecked())
            return false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem item : items) {
            if (!item.isCloudItem())
                return false;
        }

        return true;
    }

    /**
     * Also false if any checked item carries the NoVersionInCloud conflict state.
     */
    public boolean isSelectedAllCloudItemsAndHasVersionInCloud() {
        if (!isAnyChecked())
            return false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem item : items) {
            if (!item.isCloudItem())
                return false;

            if (item.getConflictStates().contains(CloudFilesConflictStates.NoVersionInCloud))
                return false;
        }

        return true;
    }

    /**
     * True at the first bookmarked item in the selection. It does not check isAnyChecked first,
     * but an empty selection still gives false.
     */
    public boolean isSelectedAnyBokmarked() {

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        boolean toRet = false;
        for (IconifiedListItem item : items) {
            if (item.isBookMarked()) {
                toRet = true;
                break;
            }
        }

        return toRet;
    }

    /**
     * True at the first checked item that is not bookmarked.
     */
    public boolean isSelectedAnyUnBokmarked() {

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        boolean toRet = false;
        for (IconifiedListItem item : items) {
            if (!item.isBookMarked()) {
                toRet = true;
                break;
            }
        }

        return toRet;
    }

    /**
     * A checked cloud item qualifies if it is a folder or its file has been downloaded.
     */
    public boolean isAnySelectedCouldBeUploaded() {
        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        boolean toRet = false;
        for (IconifiedListItem item : items) {
            if (item.isCloudItem() && (item.isDownloaded() || item.isFolder())) {
                toRet = true;
                break;
            }
        }

        return toRet;
    }

    /**
     * Any checked cloud item qualifies.
     */
    public boolean isAnySelectedCouldBeDownloaded() {

        if (!isAnyChecked())
            return false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        boolean toRet = false;
        for (IconifiedListItem item : items) {
            if (!item.isCloudItem())
                continue;

            toRet = true;
            break;
        }

        return toRet;
    }

    /**
     * True only when something is checked, nothing checked is a folder, and no checked file
     * reports decryptable.
     */
    public boolean isAllSelectedUndecryptable() {

        if (!isAnyChecked())
            return false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem item : items) {

            if (item.isFolder())
                return false;

            if (item.isDecryptable())
                return false;

        }

        return true;
    }

    /**
     * True when any checked item is local, that is, not a cloud item.
     */
    public boolean hasAnyForCopyAvailable() {
        if (!isAnyChecked())
            return false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem item : items) {

            if (!item.isCloudItem()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as hasAnyForCopyAvailable: any local item in the selection.
     */
    public boolean hasAnyForMoveAvailable() {

        if (!isAnyChecked())
            return false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem item : items) {

            if (!item.isCloudItem()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches mAllItems for an exact device-path match and returns its index there, not in the
     * visible list. An empty path is logged and gives -1.
     */
    public int findItemIndexInAllByLocalFilePath(String localFilePath) {

        if (TextUtils.isEmpty(localFilePath)) {
            Log.e("pridefen.encryption", getClass().getSimpleName() + " find by localpath requested, path empty");
            return -1;
        }

        int toRet = -1;

        for (int i = 0; i < mAllItems.size(); i++) {
            IconifiedListItem listItem = mAllItems.get(i);
            if (listItem.getPath_on_device() == null) continue;

            if (listItem.getPath_on_device().equals(localFilePath)) {
                toRet = i;
                break;
            }
        }

        return toRet;
    }

    /**
     * Visible-list version of the local path search. Items for which isItemValid(false) is false
     * are skipped even when their path matches.
     */
    public int findItemIndexByLocalFilePath(String localFilePath) {

        if (TextUtils.isEmpty(localFilePath)) {
            Log.e("pridefen.encryption", getClass().getSimpleName() + " find by localpath requested, path empty");
            return -1;
        }

        int toRet = -1;

        for (int i = 0; i < mItems.size(); i++) {
            IconifiedListItem listItem = mItems.get(i);


            if (listItem.isItemValid(false))
                if (listItem.getPath_on_device() != null) {
                    if (listItem.getPath_on_device().equals(localFilePath)) {
                        toRet = i;
                        break;
                    }
                }
        }

        return toRet;
    }

    /**
     * Cloud paths are compared ignoring case, and the folder flag must also match. A file and a
     * folder with the same path are told apart this way.
     */
    public int findItemIndexByCloudPath(String cloudPath, boolean isDirectory) {
        if (TextUtils.isEmpty(cloudPath))
            return -1;

        int toRet = -1;

        for (int i = 0; i < mItems.size(); i++) {

            IconifiedListItem listItem = mItems.get(i);

            if (!listItem.isItemValid(true)) continue;

            if (!TextUtils.isEmpty(listItem.getPath_on_cloud())) {
                if (listItem.getPath_on_cloud().equalsIgnoreCase(cloudPath)) {

                    if (listItem.isFolder() == isDirectory) {

                        toRet = i;
                        break;
                    }

                }
            }
        }

        return toRet;
    }

    /**
     * Same search without the folder check, so the first matching file or folder wins.
     */
    public int findItemIndexByCloudPath(String cloudPath) {
        if (TextUtils.isEmpty(cloudPath))
            return -1;

        int toRet = -1;

        for (int i = 0; i < mItems.size(); i++) {

            IconifiedListItem listItem = mItems.get(i);

            if (!listItem.isItemValid(true)) continue;

            if (!TextUtils.isEmpty(listItem.getPath_on_cloud())) {
                if (listItem.getPath_on_cloud().equalsIgnoreCase(cloudPath)) {
                    toRet = i;
                    break;
                }
            }
        }

        return toRet;
    }

    /**
     * All-items version of findItemIndexByCloudPath(String, boolean). The returned index is in
     * mAllItems.
     */
    public int findItemIndexInAllItemsByCloudPath(String cloudPath, boolean isDirectory) {
        if (TextUtils.isEmpty(cloudPath))
            return -1;

        int toRet = -1;

        for (int i = 0; i < mAllItems.size(); i++) {

            IconifiedListItem listItem = mAllItems.get(i);

            if (!listItem.isItemValid(true)) continue;

            if (!TextUtils.isEmpty(listItem.getPath_on_cloud())) {
                if (listItem.getPath_on_cloud().equalsIgnoreCase(cloudPath)) {

                    if (listItem.isFolder() == isDirectory) {

                        toRet = i;
                        break;
                    }

                }
            }
        }

        return toRet;
    }

    /**
     * Returns the item, or null when the search gives -1.
     */
    public IconifiedListItem findItemByCloudPathGlobal(String cloudFilePath, boolean isDirectory) {

        IconifiedListItem toRet = null;

        int itemIndex = findItemIndexInAllItemsByCloudPath(cloudFilePath, isDirectory);
        if (itemIndex >= 0)
            toRet = mAllItems.get(itemIndex);

        return toRet;
    }

    /**
     * Runs the update command on the calling thread, with no prepare step. The static overload of
     * the same name sends a broadcast instead.
     */
    public void updateItemByLocalPath(String localFilePath) {

        if (TextUtils.isEmpty(localFilePath))
            return;
        AdapterCommandsAPIContainer.ItemUpdaterAbstract itemUpdater = new AdapterCommandsAPIContainer.ItemUpdaterByLocalPath(this, localFilePath);
        itemUpdater.doWork();
        itemUpdater.publishResult();
    }

    /**
     * Cloud counterpart of updateItemByLocalPath.
     */
    public void updateItemByCloudPath(String cloudFilePath) {

        if (TextUtils.isEmpty(cloudFilePath))
            return;

        AdapterCommandsAPIContainer.ItemUpdaterAbstract itemUpdater = new AdapterCommandsAPIContainer.ItemUpdaterByCloudPath(this, cloudFilePath);
        itemUpdater.doWork();
        itemUpdater.publishResult();
    }

    /**
     * Filters mAllItems into a new visible list off the main thread. It holds the adapter weakly,
     * so a pending filter does not keep a released adapter alive.
     */
    private static class IconifiedFilterAsync extends AsyncTask<String, Void, List<IconifiedListItem>> {

        private WeakReference<IconifiedTextRecyclerViewAdapter> adapterWR;

        public IconifiedFilterAsync(IconifiedTextRecyclerViewAdapter _adapter) {
            this.adapterWR = new WeakReference<>(_adapter);
        }

        @Override
        protected List<IconifiedListItem> doInBackground(String... patterns) {

            long start = System.nanoTime();
            // Returns null if the adapter has been collected. onPostExecute then finds no adapter
            // and publishes nothing.
            if (adapterWR.get() == null) return null;
            List<IconifiedListItem> toRet = new ArrayList<>();

            if (adapterWR.get().mAllItems == null) {
                return toRet;
            }


            // Checked once before the work and again for each item, so a newer performFilter stops
            // this run early.
            if (isCancelled())
                return toRet;

            // An empty or null pattern shows every item.
            if (TextUtils.isEmpty(adapterWR.get().mLastFilterPattern)) {
                toRet.addAll(adapterWR.get().mAllItems);
            } else {
                //fill result using filter pattern
                String upperPattern = adapterWR.get().mLastFilterPattern.toString().toLowerCase(Locale.getDefault());
                // Iterates a snapshot so main-thread edits to mAllItems during the loop do not
                // change it.
                ArrayList<IconifiedListItem> cloneItems = new ArrayList<>(adapterWR.get().mAllItems);
                for (int i = 0; i < cloneItems.size(); i++) {
                    if (isCancelled())
                        return toRet;
                    IconifiedListItem currentElement = cloneItems.get(i);
                    // Pattern and title are both lower-cased with the default locale, so this is a
                    // case-insensitive substring match: pattern "rep" keeps "Report.pdf" and drops
                    // "notes.txt".
                    if (currentElement.getTitle().toLowerCase(Locale.getDefault()).contains(upperPattern)) {
                        toRet.add(currentElement);
                    }
                }
            }


            Log.i("pridefen.encryption", getClass().getSimpleName() + ", filtering has taken " + (System.nanoTime() - start) / 1000000 + "ms");
            return toRet;
        }

        @Override
        protected void onPostExecute(List<IconifiedListItem> result) {

            Log.i("encryption.UI", getClass().getSimpleName() + " filtering is finished, posting results");

            super.onPostExecute(result);
            // A cancelled AsyncTask gets onCancelled instead of this method, so only the latest
            // filter reaches here. The utilized check stops it from writing into a released
            // adapter.
            if (adapterWR.get() != null && !adapterWR.get().isUtilized()) {
                adapterWR.get().mItems = new CopyOnWriteArrayList<>(result);
                adapterWR.get().notifyDataSetChanged();
                // dsfListener is called without a null check, so it must be set while filtering
                // runs.
                adapterWR.get().dsfListener.onDataSetupFinished();
                adapterWR.get().isPerformingDataUpdate = false;
            }
        }

        /**
         * Drops the adapter reference. After this, doInBackground returns null and onPostExecute
         * does nothing.
         */
        public void releaseResources() {
            adapterWR.clear();
            Log.i("pridefen.encryption", "filter tast " + hashCode() + " resorces were released");
        }
    }

    /**
     * Removes duplicates from the new data, sets it as all items
     * and applies the current filter pattern to it
     */
    private static class SiftDecryptedsAndUpdateDataTask extends AsyncTask<String, List<IconifiedListItem>, List<IconifiedListItem>> {

        /**
         * Weak so that the task does not keep the adapter alive. Callers must keep the adapter
         * reachable until the task finishes, because the callbacks dereference get() without null
         * checks.
         */
        private WeakReference<IconifiedTextRecyclerViewAdapter> adapterWR;
        private long start;

        private List<IconifiedListItem> newData;

        /**
         * @param _init_data New data to assign
         */
        public SiftDecryptedsAndUpdateDataTask(IconifiedTextRecyclerViewAdapter _adapter, List<IconifiedListItem> _init_data) {
            this.adapterWR = new WeakReference<>(_adapter);
            // Copied so that later changes to the caller's list do not reach this task.
            newData = new ArrayList<>(_init_data);
            start = System.currentTimeMillis();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.i("encryption.cr.update", getClass().getSimpleName() + " onPreExecute started " + this.hashCode());
            // Runs on the main thread before the background step, so mAllItems is replaced before
            // any filtering reads it.
            HashSet<IconifiedListItem> filteredSet = adapterWR.get().filterDuplicates(newData);
            if (filteredSet.size() < newData.size()) {
                //reassemble data without duplicates
                ArrayList<IconifiedListItem> newArrayDataWF = new ArrayList<>(filteredSet);
                // Sorting is needed only when duplicates were dropped, because the HashSet lost
                // the original order. Otherwise newData keeps the caller's order.
                Collections.sort(newArrayDataWF);
                newData = newArrayDataWF;
            }

            adapterWR.get().mAllItems = new CopyOnWriteArrayList<>(newData);
            Log.i("encryption.cr.update", getClass().getSimpleName() + " onPreExecute finished " + this.hashCode());
        }

        @Override
        protected List<IconifiedListItem> doInBackground(String... params) {
            Log.i("encryption.cr.update", getClass().getSimpleName() + " doInBackground started " + this.hashCode());

            List<IconifiedListItem> toRet = new ArrayList<>();

            // Same filter rule as IconifiedFilterAsync, but matching is left to each item's
            // isMatchesFilterPattern.
            if (TextUtils.isEmpty(adapterWR.get().mLastFilterPattern)) {
                toRet.addAll(adapterWR.get().mAllItems);
            } else {
                //fill result using filter pattern
                String upperPattern = adapterWR.get().mLastFilterPattern.toString().toLowerCase(Locale.getDefault());
                ArrayList<IconifiedListItem> cloneItems = new ArrayList<>(adapterWR.get().mAllItems);
                for (int i = 0; i < cloneItems.size(); i++) {
                    if (isCancelled())
                        return toRet;
                    IconifiedListItem currentElement = cloneItems.get(i);
                    if (currentElement.isMatchesFilterPattern(upperPattern)) {
                        toRet.add(currentElement);
                    }
                }
            }

            Log.i("encryption.cr.update", getClass().getSimpleName() + " doInBackground finished " + this.hashCode());
            return toRet;
        }

        @Override
        protected void onProgressUpdate(List<IconifiedListItem>... values) {

            // Treats the first published list as the new full data set.
            List<IconifiedListItem> newData = values[0];
            super.onProgressUpdate(values);
            adapterWR.get().mAllItems = new CopyOnWriteArrayList<>(newData);

        }

        @Override
        protected void onPostExecute(List<IconifiedListItem> result) {
            super.onPostExecute(result);
            Log.i("encryption.cr.update", getClass().getSimpleName() + " onPostExecute started " + this.hashCode());
            if (adapterWR.get() != null && !adapterWR.get().isUtilized()) {

                // The visible list is replaced only after the background step, so the old rows
                // stay on screen until the filtered result is ready.
                adapterWR.get().mItems = new CopyOnWriteArrayList<>(result);
                adapterWR.get().notifyDataSetChanged();
                adapterWR.get().dsfListener.onDataSetupFinished();
                // Pending removals are applied after the new data is in place, so items removed
                // while the load ran do not reappear.
                adapterWR.get().removeCachedItems();
                // Leaves the initial state after the first full load.
                adapterWR.get().setInInitState(false);
                Log.i("pridefen.encryption", getClass().getSimpleName() + "keyHash is loaded, all: " + adapterWR.get().mAllItems.size()
                        + ", visible: " + adapterWR.get().mItems.size());

                Log.i("encryption.cr.update", getClass().getSimpleName() + " onPostExecute finished " + this.hashCode());

                Log.i("pridefen.encryption", getClass().getSimpleName() + " keyHash setup has taken " + (System.currentTimeMillis() - start) + "ms");
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Dropping the reference makes later callbacks find no adapter.
            adapterWR.clear();
        }
    }

    /**
     * Walks mAllItems off the main thread and gives a folder the full-folder icon if it has any
     * entries. Hidden entries count only when the preference says to show them.
     */
    private static class FolderSizeExaminator extends AsyncTask<Void, Void, Void> {

        private Drawable fullFolderIcon;
        private boolean showHidden;

        private WeakReference<IconifiedTextRecyclerViewAdapter> adapterWR;

        public FolderSizeExaminator(IconifiedTextRecyclerViewAdapter _adapter) {
            super();
            this.adapterWR = new WeakReference<>(_adapter);
            // Reads activity from the adapter, so the adapter must be attached, or given an
            // activity through setActivity, before this task is built.
            this.fullFolderIcon = ContextCompat.getDrawable(_adapter.activity, R.drawable.ic_folder);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (adapterWR.get() == null) return null;
            // Read here, before the loop, because the filter field below uses it on each listFiles
            // call.
            showHidden = PreferenceUtils.isShowAndProcessHiden(adapterWR.get().activity);
            //examine folders
            for (int i = 0; i < adapterWR.get().mAllItems.size(); i++) {
                if (adapterWR.get() == null) return null;

                IconifiedListItem itemToExamine = adapterWR.get().mAllItems.get(i);
                // Storage roots are skipped. Only the icon changes, and only toward the full icon;
                // it is never switched back.
                if (itemToExamine.isFolder() && !itemToExamine.isStorage()) {
                    File folder = new File(itemToExamine.getPath_on_device());
                    // listFiles returns null when the path is not a readable directory. That case
                    // counts as an empty folder.
                    File[] foldersContent = folder.listFiles(filter);
                    int foldersOrFilesNum = (foldersContent == null) ? 0 : foldersContent.length;
                    if (foldersOrFilesNum > 0) {
                        itemToExamine.setIcon(fullFolderIcon);
                    }

                    // Only folder items reach this check, and only those at an index divisible by
                    // 6 refresh the list. For example, folders at positions 0, 6 and 12 each
                    // trigger a redraw, while those at 1 to 5 wait for the next one or for
                    // onPostExecute.
                    if (i % 6 == 0) {
                        publishProgress(null, null);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            // Runs on the main thread, so notifyDataSetChanged is allowed here.
            if (adapterWR.get() == null) return;

            adapterWR.get().notifyDataSetChanged();
            super.onProgressUpdate(values);
        }

        private FileFilter filter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // Accepts every entry when hidden files are shown; otherwise it rejects hidden
                // ones.
                return showHidden || !pathname.isHidden();
            }
        };

        /**
         * Sums the lengths of all files under dir, recursively, with the Commons IO listing. A
         * missing directory gives 0.
         */
        private long examineFolderSize(File dir) {

            if (!dir.exists()) return 0L;

            long size = 0;

            Collection foldersContent = FileUtils.listFiles(dir, null, true);
            Iterator iterator = foldersContent.iterator();
            while (iterator.hasNext()) {

                File next = (File) iterator.next();
                size += next.length();
            }

            return size;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (adapterWR.get() == null) return;
            adapterWR.get().notifyDataSetChanged();
        }
    }


    /**
     * True only when something is checked and every checked item reports isKitKatrestricted.
     */
    public boolean isAllKitKatRestricted() {
        if (!isAnyChecked())
            return false;


        boolean toRet = true;
        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem listItem : items) {
            if (!listItem.isKitKatrestricted())
                toRet = false;
        }

        return toRet;
    }

    /**
     * Looks the item up by device path in both lists and swaps in the new object only where the
     * stored item equals it. The notification and crypt-state check use the visible index.
     */
    public void replaceItemByLocalPath(IconifiedListItem item) {
        if (item == null) return;

        int indexAllItem = findItemIndexInAllByLocalFilePath(item.getPath_on_device());
        int indexOfItem = findItemIndexByLocalFilePath(item.getPath_on_device());

        boolean isChanged = false;

        // The equals test keeps a different item that happens to share the path from being
        // overwritten.
        if (indexAllItem >= 0) {
            if (mAllItems.get(indexAllItem).equals(item)) {
                mAllItems.set(indexAllItem, item);
                isChanged = true;
            }
        }


        if (indexOfItem >= 0) {
            if (mItems.get(indexOfItem).equals(item)) {
                mItems.set(indexOfItem, item);
                isChanged = true;
            }
        }

        // If the item is only in mAllItems, the visible index is -1 but is still passed on.
        if (isChanged) {
            notifyItemChanged(indexOfItem);
            examineItemCryptState(indexOfItem);
        }
    }

    /**
     * Cloud counterpart of replaceItemByLocalPath. Matching is by cloud path and folder flag, and
     * fields the new object lacks are copied from the old one first.
     */
    public void replaceItemByCloudAndPath(IconifiedListItem item) {
        if (item == null) return;

        int indexAllItem = findItemIndexInAllItemsByCloudPath(item.getPath_on_cloud(), item.isFolder());
        int indexOfItem = findItemIndexByCloudPath(item.getPath_on_cloud(), item.isFolder());

        boolean isChanged = false;

        if (indexAllItem >= 0) {
            if (mAllItems.get(indexAllItem).equals(item)) {
                // The old item's fields are copied before set() drops it.
                migrateParametersFromOldToNewItem(item, mAllItems.get(indexAllItem));
                mAllItems.set(indexAllItem, item);
                isChanged = true;
            }
        }


        if (indexOfItem >= 0) {
            if (mItems.get(indexOfItem).equals(item)) {
                migrateParametersFromOldToNewItem(item, mItems.get(indexOfItem));
                mItems.set(indexOfItem, item);
                isChanged = true;
            }
        }

        if (isChanged) {
            notifyItemChanged(indexOfItem);
            examineItemCryptState(indexOfItem);
        }
    }

    /**
     * For a renamed cloud item: the old entry is found by its previous path, and storage type and
     * folder flag are checked instead of equals, because the new path makes the items unequal.
     */
    public void replaceItemByCloudAndPath(IconifiedListItem item, String oldCloudPath) {
        if (item == null) return;

        int indexAllItem = findItemIndexInAllItemsByCloudPath(oldCloudPath, item.isFolder());
        int indexOfItem = findItemIndexByCloudPath(oldCloudPath, item.isFolder());

        boolean isChanged = false;

        if (indexAllItem >= 0) {
            IconifiedListItem oldItem = mAllItems.get(indexAllItem);
            // getCloudStorageType must be non-null for items found by cloud path.
            if (oldItem.getCloudStorageType().equals(item.getCloudStorageType()))
                if (oldItem.isFolder() == item.isFolder()) {
                    migrateParametersFromOldToNewItem(item, mAllItems.get(indexAllItem));
                    mAllItems.set(indexAllItem, item);
                    isChanged = true;
                }
        }


        if (indexOfItem >= 0) {
            IconifiedListItem oldItem = mItems.get(indexOfItem);
            if (oldItem.getCloudStorageType().equals(item.getCloudStorageType()))
                if (oldItem.isFolder() == item.isFolder()) {
                    migrateParametersFromOldToNewItem(item, mItems.get(indexOfItem));
                    mItems.set(indexOfItem, item);
                    isChanged = true;
                }
        }

        if (isChanged) {
            notifyItemChanged(indexOfItem);
            examineItemCryptState(indexOfItem);
        }
    }

    /**
     * Copies ID path, visible paths, bookmark flag and item type from old to new, so these fields
     * survive replacing one item object with another.
     */
    private void migrateParametersFromOldToNewItem(IconifiedListItem newOne, IconifiedListItem oldOne) {

        newOne.setPath_of_IDs(oldOne.getPath_of_IDs());
        newOne.setUser_visible_path(oldOne.getUser_visible_path());
        newOne.setShort_visible_path(oldOne.getShort_visible_path());
        newOne.setBookMarked(oldOne.isBookMarked());
        newOne.setType(oldOne.getType());
    }

    /**
     * Empty old path or new name is ignored. The rename command runs all four phases on the
     * calling thread, release included.
     */
    public void renameCloudItem(String oldCloudPath, String newName, CloudStorages cloudStorageType, boolean overwrite, Long newModifiedDate, Boolean newFolderContainsEncryptedChildren) {

        if (TextUtils.isEmpty(oldCloudPath)) return;
        if (TextUtils.isEmpty(newName)) return;


        AdapterCommand clouditemRenamer = new AdapterCommandsAPIContainer.ClouditemRenamer(this, oldCloudPath, newName, overwrite, cloudStorageType, newFolderContainsEncryptedChildren, newModifiedDate);
        clouditemRenamer.prepare();
        clouditemRenamer.doWork();
        clouditemRenamer.publishResult();
        clouditemRenamer.release();
    }

    /**
     * Local rename with the same four-phase run. It is also reached from the ACTION_RENAME_ITEM
     * broadcast.
     */
    public void renameLocalItem(String oldLocalPath, String newName, boolean isDirectory) {

        if (TextUtils.isEmpty(oldLocalPath)) return;
        if (TextUtils.isEmpty(newName)) return;


        AdapterCommand localItemRenamer = new AdapterCommandsAPIContainer.LocalItemRenamer(this, oldLocalPath, newName, isDirectory);
        localItemRenamer.prepare();
        localItemRenamer.doWork();
        localItemRenamer.publishResult();
        localItemRenamer.release();
    }


    /**
     * Updates, in place, the first item in mAllItems whose cloud path matches (ignoring case) and
     * that has a device path. Only that item is redrawn and re-examined.
     */
    public void updateItemCryptStatusAndFileProperties(String cloudFilePath, String localFilePath, long date, long fileSize, boolean encrypted) {

        for (IconifiedListItem listItem : mAllItems) {

            if (listItem.getPath_on_device() == null) continue;
            if (!cloudFilePath.equalsIgnoreCase(listItem.getPath_on_cloud())) continue;

            //changed or removed .espe extencion
            if (listItem.getPath_on_device().endsWith(".espe") && (!localFilePath.endsWith(".espe")) ||
                    !listItem.getPath_on_device().endsWith(".espe") && localFilePath.endsWith(".espe")) {
                // The icon is recomputed only when the ".espe" suffix is added or removed. For
                // example, a device path going from "a.txt" to "a.txt.espe" gets a new icon, while
                // "a.txt" to "b.txt" keeps the old one.
                listItem.setIcon(ImageUtils.getIconByFilePath(localFilePath));
            }

            // Title is the last path segment of the new device path.
            listItem.setPath_on_device(localFilePath);
            listItem.setTitle(FilenameUtils.getName(localFilePath));
            listItem.setEncrypted(encrypted);


            listItem.setSize(fileSize);
            listItem.setDate(PridefenFileUtils.formatDate(activity, date));
            // Only Cloud-type items get the date and size summary.
            if (listItem.getType().equals(IconifiedListItem.ItemsType.Cloud))
                listItem.setSummary(DisplayUtils.getDateForFolderFormatted(date) + ", " + PridefenFileUtils.humanReadableByteCount(fileSize));

            // The item was found in mAllItems, so its visible position is looked up by id. The
            // result is -1 if the item is filtered out.
            int changedItemIndex = getItemPositionById(listItem.getItemId());
            examineItemCryptState(changedItemIndex);
            notifyItemChanged(changedItemIndex);
            break;
        }
    }

    public void updateItemCryptStatusAndFileProperties(String cloudFilePath, long date, long fileSize, boolean encrypted) {

        int index = -1;
        for (int i = 0; i < mAllItems.size(); i++) {
            IconifiedListItem listItem = mAllItems.get(i);
            if (listItem.getPath_on_device() == null) continue;
            // The argument is compared with each item's device path, exactly.
            if (listItem.getPath_on_device().equals(cloudFilePath)) {
                listItem.setTitle(FilenameUtils.getName(cloudFilePath));
                listItem.setSize(fileSize);
                listItem.setDate(PridefenFileUtils.formatDate(activity, date));
                index = getItemPositionById(listItem.getItemId());
                break;
            }
        }

        if (index >= 0)
            examineItemCryptState(index);
    }

    /**
     * Looks the item up among all items by cloud path and folder flag. The state is added to the
     * stored item, not to the argument, and the row is then redrawn by its visible position.
     */
    public void addItemCloudConflictState(IconifiedListItem listItem, CloudFilesConflictStates state) {

        IconifiedListItem foundInItem = findItemByCloudPathGlobal(listItem.getPath_on_cloud(), listItem.isFolder());
        if (foundInItem != null) {
            foundInItem.addConflictState(state);
            int itemIndex = getItemPositionById(foundInItem.getItemId());
            notifyItemChanged(itemIndex);
        } else {
            Log.w("encryption.UI", getClass().getSimpleName() + " Failed to add conflict state to listItem " + listItem.getTitle() + " item not found in mAllItems");
        }

    }


    /**
     * This removal and the ones below run their command synchronously on the calling thread,
     * unlike the cached removals, which run on the serial executor.
     */
    public void removeItem(final String localFilePath) {


        AdapterCommandsAPIContainer.ItemsRemoverAbstract itemUpdater = new AdapterCommandsAPIContainer.ItemsRemoverByLocalPath(this, localFilePath);
        itemUpdater.doWork();
        itemUpdater.publishResult();
    }

    /**
     * Removes by cloud path within the given cloud storage.
     */
    public void removeItem(String cloudPath, CloudStorages storageName) {
        AdapterCommandsAPIContainer.ItemsRemoverAbstract remover = new AdapterCommandsAPIContainer.ItemsRemoverByCloudPath(this, cloudPath, storageName);
        remover.doWork();
        remover.publishResult();
    }

    /**
     * Removes this specific item.
     */
    public void removeItem(final IconifiedListItem listItem) {
        AdapterCommandsAPIContainer.ItemsRemoverConcrete remover = new AdapterCommandsAPIContainer.ItemsRemoverConcrete(this, listItem);
        remover.doWork();
        remover.publishResult();
    }

    /**
     * Removes every listed cloud path within one storage in a single command.
     */
    public void removeItems(List<String> cloudPaths, CloudStorages cloudStorage) {
        AdapterCommandsAPIContainer.ItemsRemoverByCloudPathsList remover = new AdapterCommandsAPIContainer.ItemsRemoverByCloudPathsList(this, cloudPaths, cloudStorage);
        remover.doWork();
        remover.publishResult();
    }

    /**
     * Batch removal of specific items with one command.
     */
    public void removeItems(ArrayList<IconifiedListItem> listItems) {
        AdapterCommandsAPIContainer.ItemsRemoverConcreteList remover = new AdapterCommandsAPIContainer.ItemsRemoverConcreteList(this, listItems);
        remover.doWork();
        remover.publishResult();
    }

    /**
     * With removeAllWithSamePath true, the inserter is asked to drop existing items with the same
     * path. The receiver uses this for ACTION_UPDATE_ITEM.
     */
    public void insertItem(IconifiedListItem listItem, boolean removeAllWithSamePath) {


        AdapterCommandsAPIContainer.ItemsInserterAbstract inserter = new AdapterCommandsAPIContainer.ItemsInserterConcrete(this, listItem, removeAllWithSamePath);
        inserter.doWork();
        inserter.publishResult();
    }


    public void insertItems(List<IconifiedListItem> listItems, boolean removeAllWithSamePath) {
        // One item goes through the single-item inserter. Any other count, including an empty
        // list, goes to the list inserter.
        if (listItems.size() == 1) {
            insertItem(listItems.get(0), removeAllWithSamePath);
            return;
        }

        AdapterCommandsAPIContainer.ItemsInserterAbstract inserter = new AdapterCommandsAPIContainer.ItemsInserterConcreteList(this, listItems, removeAllWithSamePath);
        inserter.doWork();
        inserter.publishResult();
    }

    /**
     * Sorts by the items' natural order, then refills the same collection. The collection must be
     * mutable.
     */
    protected void sortItemsSet(Collection<IconifiedListItem> listItems) {
        ArrayList<IconifiedListItem> listItemsArray = new ArrayList<>(listItems);
        Collections.sort(listItemsArray);
        listItems.clear();
        listItems.addAll(listItemsArray);
    }

    /**
     * Also needs an active key from KeyManager, so encryption is offered only when there is a key
     * to encrypt with.
     */
    public boolean hasEncryptable() {
        boolean hasActiveKey = KeyManager.getInstance().hasActiveKey();
        return (isAnyChecked() && isAnySelectedCouldBeEncrypted() && hasActiveKey);
    }

    /**
     * Same as hasEncryptable but does not require an active key.
     */
    public boolean hasEncryptableWith() {
        return (isAnyChecked() && isAnySelectedCouldBeEncrypted());
    }

    public boolean hasEncrypted() {
        return (isAnyChecked() && isAnyEncryptedWithinSelected());
    }

    /**
     * True when any checked item that is not a folder has been downloaded.
     */
    public boolean hasSendable() {

        if (!isAnyChecked())
            return false;

        boolean toRet = false;

        Collection<? extends IconifiedListItem> items = this.getCheckedItems();

        for (IconifiedListItem item : items) {
            if (item.isFolder()) continue;
            if (item.isDownloaded())
                toRet = true;
        }

        return toRet;
    }

    public boolean hasUploadable() {
        return isAnySelectedCouldBeUploaded();
    }

    public boolean hasDownloadable() {
        return isAnySelectedCouldBeDownloaded();
    }

    /**
     * getCheckedCount can include items hidden by the filter, while getItemCount counts only
     * visible rows.
     */
    public boolean hasNonSelected() {
        return checkHelper.getCheckedCount() < getItemCount();
    }

    public boolean hasAnySelected() {
        return isAnyChecked();
    }

    public boolean hasAnyDeletable() {
        return isAnyChecked();
    }

    public boolean isFilesAdapter() {
        return filesAdapter;
    }


    public void setFilesAdapter(boolean filesAdapter) {
        this.filesAdapter = filesAdapter;
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        AbstractIconifiedTextRecyclerViewAdapter.ESViewHolder viewHolder = (ESViewHolder) holder;
        IconifiedListView itemView = viewHolder.getItemView();
        final IconifiedListItem currentItem = mItems.get(position);
        // The stable long id is cast to int to serve as the view id.
        itemView.setId((int) getItemId(position));
        // isEnabled is used twice: setItemEnabled sets the row's own enabled state and setEnabled
        // sets the View's.
        itemView.setItemEnabled(isEnabled(position));
        itemView.setEnabled(isEnabled(position));
        itemView.updateData(currentItem);
        // Checkboxes appear only in action mode, and each one shows the id-based checked state of
        // its row.
        itemView.getCheckBox().setVisibility(isActionMode() ? View.VISIBLE : View.GONE);
        itemView.getCheckBox().setChecked(isChecked(position));


        // Listeners are set again on each bind because holders are reused between rows.
        if (clickListener != null)
            viewHolder.setClickListener(clickListener);

        if (longClickListener != null)
            viewHolder.setLongClickListener(longClickListener);

    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // getAdapterPosition can be NO_POSITION (-1) during changes, and isEnabled turns that into
        // disabled.
        holder.itemView.setEnabled(isEnabled(holder.getAdapterPosition()));
    }

    /**
     * Each row is an IconifiedListView wrapped in an ESViewHolder, which onBindViewHolder casts
     * back.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        IconifiedListView view = new IconifiedListView(parent.getContext());
        view.setLayoutParams(view.generateLayoutParams());

        return new ESViewHolder(view);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClicklistener(View.OnLongClickListener longClicklistener) {
        this.longClickListener = longClicklistener;
    }

    /**
     * Handles the four actions registered in onAttachedToRecyclerView, on the main thread. Each
     * branch returns after handling, so one intent triggers at most one change.
     */
    private BroadcastReceiver itemInfluenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // Stops a released adapter from reacting to broadcasts that are still in flight.
            if (isUtilized()) return;
            if (intent.getAction().equals(ACTION_ADD_ITEM)) {
                if (intent.hasExtra(EXTRA_NEW_ITEM)) {
                    IconifiedListItem newItem = (IconifiedListItem) intent.getParcelableExtra(EXTRA_NEW_ITEM);

                    // An added item is shown only if its parent folder equals the open folder,
                    // ignoring case. For example, "/Docs/a.txt" gives "/Docs", which matches a
                    // current path of "/docs". If no folder is set, nothing is added.
                    if (!TextUtils.isEmpty(currentFolderPath))
                        if (FilenameUtils.getFullPathNoEndSeparator(newItem.getUser_visible_path()).equalsIgnoreCase(currentFolderPath))
                            insertItem(newItem, false);
                }
                return;
            }

            if (intent.getAction().equals(ACTION_UPDATE_ITEM)) {
                // Extras are checked in a fixed order: a full item, then a local path, then a
                // cloud path. Only the first one present is used.
                if (intent.hasExtra(EXTRA_NEW_ITEM)) {
                    IconifiedListItem newItem = (IconifiedListItem) intent.getParcelableExtra(EXTRA_NEW_ITEM);
                    if (!TextUtils.isEmpty(currentFolderPath)) {
                        if (FilenameUtils.getFullPathNoEndSeparator(newItem.getUser_visible_path()).equalsIgnoreCase(currentFolderPath))
                            insertItem(newItem, true);
                    }
                    return;
                } else if (intent.hasExtra(EXTRA_LOCAL_PATH)) {
                    // Each path-only update rebuilds the matching item through the update
                    // commands.
                    String path = intent.getStringExtra(EXTRA_LOCAL_PATH);
                    updateItemByLocalPath(path);
                    return;
                } else if (intent.hasExtra(EXTRA_CLOUD_PATH)) {
                    String path = intent.getStringExtra(EXTRA_CLOUD_PATH);
                    updateItemByCloudPath(path);
                    return;
                }
            }
            if (intent.getAction().equals(ACTION_RENAME_ITEM)) {

                // A missing directory extra is read as false.
                String localPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
                String newName = intent.getStringExtra(EXTRA_NEW_NAME);
                boolean isDir = intent.getBooleanExtra(EXTRA_IS_DIRECTORY, false);

                renameLocalItem(localPath, newName, isDir);
                return;
            }
            if (intent.getAction().equals(ACTION_DELETE_ITEM)) {
                if (intent.hasExtra(EXTRA_LOCAL_PATH)) {
                    String path = intent.getStringExtra(EXTRA_LOCAL_PATH);
                    removeItem(path);
                    return;
                } else if (intent.hasExtra(EXTRA_CLOUD_PATH)) {
                    String path = intent.getStringExtra(EXTRA_CLOUD_PATH);
                    // The storage is sent as an enum ordinal by removeCloudItem and mapped back
                    // here. The extra must be present, because the default of -1 is not a valid
                    // index.
                    CloudStorages cloudStorageName = CloudStorages.values()[intent.getIntExtra(EXTRA_CLOUD_NAME, -1)];
                    removeItem(path, cloudStorageName);
                }
                return;
            }
        }


    };

    /**
     * Sends an update broadcast for a local path. A null context sends nothing.
     */
    public static void updateItemByLocalPath(Context context, String localUpdatePath) {
        if (context == null)
            return;
        Intent intent = new Intent(ACTION_UPDATE_ITEM);
        intent.putExtra(EXTRA_LOCAL_PATH, localUpdatePath);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends an update broadcast for a cloud path.
     */
    public static void updateItemByCloudPath(Context context, String cloudUpdatePath) {
        if (context == null)
            return;
        Intent intent = new Intent(ACTION_UPDATE_ITEM);
        intent.putExtra(EXTRA_CLOUD_PATH, cloudUpdatePath);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends a delete broadcast for a local path.
     */
    public static void removeLocalItem(Context context, String pathToRemove) {
        if (context == null)
            return;
        Intent intent = new Intent(ACTION_DELETE_ITEM);
        intent.putExtra(EXTRA_LOCAL_PATH, pathToRemove);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The storage is sent as its ordinal, and the receiver maps it back through
     * CloudStorages.values().
     */
    public static void removeCloudItem(Context context, String pathToRemove, CloudStorages cloudName) {
        if (context == null)
            return;
        Intent intent = new Intent(ACTION_DELETE_ITEM);
        intent.putExtra(EXTRA_CLOUD_PATH, pathToRemove);
        intent.putExtra(EXTRA_CLOUD_NAME, cloudName.ordinal());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends a rename broadcast. The receiver passes it to renameLocalItem.
     */
    public static void renameLocalItem(Context context, String pathToRenameFrom, String newName, boolean isDirectory) {
        if (context == null)
            return;
        Intent intent = new Intent(ACTION_RENAME_ITEM);
        intent.putExtra(EXTRA_LOCAL_PATH, pathToRenameFrom);
        intent.putExtra(EXTRA_NEW_NAME, newName);
        intent.putExtra(EXTRA_IS_DIRECTORY, isDirectory);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The item is put in the intent as a Parcelable, and the receiver shows it only if it belongs
     * to the open folder.
     */
    public static void addListItem(Context context, IconifiedListItem newItem) {
        if (context == null)
            return;
        Intent intent = new Intent(ACTION_ADD_ITEM);
        intent.putExtra(EXTRA_NEW_ITEM, newItem);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same folder check as addListItem, but the receiver inserts the item with
     * removeAllWithSamePath set, which replaces the old entry.
     */
    public static void updateListItem(Context context, IconifiedListItem updatedItem) {
        if (context == null)
            return;
        Intent intent = new Intent(ACTION_UPDATE_ITEM);
        intent.putExtra(EXTRA_NEW_ITEM, updatedItem);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public DataSetupFinishedListener getDsfListener() {
        return dsfListener;
    }

    public void setDataSetupFinishedListener(DataSetupFinishedListener dsfListener) {
        this.dsfListener = dsfListener;
    }

    public void setmLastFilterPattern(String pattern) {
        this.mLastFilterPattern = pattern;
    }

    /**
     * Logs each query and reports whether the first full load has finished.
     */
    public boolean isInInitState() {
        Log.i("pridefen.encryption", getClass().getSimpleName() + " initState flag requested, is " + inInitState);
        return inInitState;
    }

    public void setInInitState(boolean value) {
        this.inInitState = value;
    }

    public void cancelItemUpdates() {
    }

    public RecyclerViewItemCryptStatusUpdater getItemCryptStatusUpdater() {
        return itemCryptStatusUpdater;
    }

    public void setActivity(MainEncryptionActivity activity) {
        this.activity = activity;
    }

    /**
     * The command is given this adapter as soon as it is set, so it can run later without further
     * wiring.
     */
    public void setAfterLoadCommand(AdapterCommandsAPIContainer.AfterLoadAbstractCommand command) {
        this.afterLoadCommand = command;
        if (afterLoadCommand != null)
            afterLoadCommand.setAdapter(this);
    }

    /**
     * Runs the stored command once and clears it, so calling this again does nothing until a new
     * command is set.
     */
    public void implementAfterLoadCommand() {
        if (afterLoadCommand != null) {
            afterLoadCommand.doWork();
            afterLoadCommand = null;
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
