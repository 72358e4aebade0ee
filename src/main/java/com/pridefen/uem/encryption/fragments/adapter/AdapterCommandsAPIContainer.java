/*
 * Commands that change the rows of a recycler view adapter holding file items, each in phases:
 * background work, then publishing on the main thread, then release.
 * AsyncAdapterCommandImplementer drives doWork, publishResult and release of an AdapterCommand
 * through an AsyncTask; it never calls prepare. Inserters and removers build copies of the
 * adapter's full list (mAllItems) and filtered, visible list (mItems) in doWork, and move those
 * copies into the adapter only when publishing, either with a single-row notification or a full
 * refresh. Crypt-status updaters, renamers and data updaters instead find rows, change item
 * objects or install whole lists, then notify the view. Every command holds the adapter through a
 * weak reference and skips work once it is gone; several publish steps also stop once the adapter
 * reports itself utilized.
 */
package com.pridefen.uem.encryption.fragments.adapter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pridefen.uem.encryption.crypto.CryptStatusUpdateInfo;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ImageUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only the nested command classes and has no state of its own.
 */
public class AdapterCommandsAPIContainer {

    /**
     * Runs one AdapterCommand: doWork on the AsyncTask background thread, then publishResult
     * followed by release on the main thread. The command is held weakly, so if nothing else
     * references it, it can be collected before or between phases, and each later phase then does
     * nothing.
     */
    protected static class AsyncAdapterCommandImplementer extends AsyncTask<Void, Void, Void> {

        private WeakReference<AdapterCommand> adapterCommandWeakReference;

        public AsyncAdapterCommandImplementer (AdapterCommand command) {
            adapterCommandWeakReference = new WeakReference<AdapterCommand>(command);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Checked before each use because the referent can be cleared at any time; if the
            // command is already gone, doWork is skipped entirely.
            if (adapterCommandWeakReference.get() == null)
                return null;

            adapterCommandWeakReference.get().doWork();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (adapterCommandWeakReference.get() == null)
                return;

            adapterCommandWeakReference.get().publishResult();
            // release follows publishResult so the command's temporary lists and adapter reference
            // are still there while publishing; the concrete release methods then clear them.
            adapterCommandWeakReference.get().release();
        }

        /**
         * AsyncTask calls this instead of onPostExecute, so doWork may have run but its result is
         * never published; the command is released and the reference dropped.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (adapterCommandWeakReference.get() == null)
                return;

            adapterCommandWeakReference.get().release();
            adapterCommandWeakReference.clear();
        }
    }

    /**
     * Inserts or replaces one item. doWork computes the new sorted full list, the new sorted
     * visible list and the row where the item lands, and publishResult copies them into the
     * adapter with one row notification.
     */
    protected static class ItemsInserterConcrete extends ItemsInserterAbstract {

        private IconifiedListItem itemToInsert;

        public ItemsInserterConcrete (IconifiedTextRecyclerViewAdapter adapter, IconifiedListItem itemToInsert, boolean replaceExisting) {
            super(adapter);
            this.itemToInsert = itemToInsert;
            this.replaceExisting = replaceExisting;
        }

        /**
         * Equality and hash use only the item to insert, so two inserters for equal items compare
         * equal whatever their adapter or replaceExisting flag.
         */
        @Override
        public boolean equals (Object o) {

            if (this == o) return true;
            if (!(o instanceof ItemsInserterConcrete)) return false;

            ItemsInserterConcrete that = (ItemsInserterConcrete) o;

            return !(itemToInsert != null ? !itemToInsert.equals(that.itemToInsert) : that.itemToInsert != null);
        }

        @Override
        public int hashCode() {
            return itemToInsert != null ? itemToInsert.hashCode() : 0;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void doWork () {
            // A null item leaves both temp lists null.
            if (itemToInsert == null)
                return;

            if (adapterWR.get() == null)
                return;

            // Working on copies leaves mAllItems and mItems unchanged until notifyItemInsertedImpl
            // runs on the main thread.
            tempAllItems = new ArrayList<>(adapterWR.get().mAllItems);
            tempVisibleItems = new ArrayList<>(adapterWR.get().mItems);
            String mLastFilterPattern = adapterWR.get().mLastFilterPattern;

            // contains and remove rely on IconifiedListItem.equals, so an equal item with other
            // field values counts as existing. Without replaceExisting the command ends here with
            // unchanged copies and positionToInsert at -1, so publishing writes the same contents
            // back and sends no row notification.
            if (tempAllItems.contains(itemToInsert)) {
                if (!replaceExisting) {
                    return;
                }
                else {
                    tempAllItems.remove(itemToInsert);
                    // existingReplaced is true only when the old item was also visible; a replaced
                    // item that was hidden before and now matches the filter is reported as a
                    // fresh insertion.
                    existingReplaced = tempVisibleItems.remove(itemToInsert);
                }
            }

            tempAllItems.add(itemToInsert);
            // The lists are kept in the items' natural order, so the insert position comes from
            // sorting, not from appending.
            Collections.sort(tempAllItems);

            // An item hidden by the current filter goes into the full list only; the null visible
            // copy tells notifyItemInsertedImpl to leave mItems alone and send no row
            // notification.
            if (!TextUtils.isEmpty(mLastFilterPattern)) {
                if  (!itemToInsert.isMatchesFilterPattern(mLastFilterPattern)) {
                    tempVisibleItems = null;
                    return;
                }
            }

            tempVisibleItems.add(itemToInsert);
            Collections.sort(tempVisibleItems);
            // Example: visible [A, C] plus B sorts to [A, B, C], so positionToInsert is 1 and the
            // adapter gets notifyItemInserted(1), or notifyItemChanged(1) if B replaced a visible
            // item.
            positionToInsert = tempVisibleItems.indexOf(itemToInsert);

        }

        @Override
        public void publishResult () {
            notifyItemInsertedImpl();
        }

    }




    /**
     * Inserts a batch by merging through hash sets, so an item equal to one already present is not
     * added again, and the result is sorted again because a set has no order.
     */
    protected static class ItemsInserterConcreteList extends ItemsInserterAbstract {

        private List<IconifiedListItem> itemsToInsert;

        public ItemsInserterConcreteList (IconifiedTextRecyclerViewAdapter adapter, List<IconifiedListItem> itemsToInsert, boolean replaceExisting) {
            super(adapter);
            // The caller's list is copied, so later changes to it do not affect this command.
            this.itemsToInsert = new ArrayList<>(itemsToInsert);
            this.replaceExisting = replaceExisting;
        }

        @Override
        public boolean equals (Object o) {

            if (this == o) return true;
            if (!(o instanceof ItemsInserterConcreteList)) return false;

            ItemsInserterConcreteList that = (ItemsInserterConcreteList) o;

            // Equal when both item lists hold equal elements in the same order.
            return !(itemsToInsert != null ? !itemsToInsert.equals(that.itemsToInsert) : that.itemsToInsert != null);
        }

        @Override
        public int hashCode() {
            return itemsToInsert != null ? itemsToInsert.hashCode() : 0;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void doWork () {
            if (itemsToInsert == null)
                return;

            if (adapterWR.get() == null)
                return;

            String mLastFilterPattern = adapterWR.get().mLastFilterPattern;

            // HashSet.addAll keeps an element already present, so for an equal pair the object
            // already in the adapter stays and the new one is dropped.
            Set<IconifiedListItem> tmpAllItemsSet = new HashSet<IconifiedListItem>(adapterWR.get().mAllItems);
            tmpAllItemsSet.addAll(itemsToInsert);
            tempAllItems = new ArrayList<>(tmpAllItemsSet);
            Collections.sort(tempAllItems);

            Set<IconifiedListItem> tmpVisibleItemsSet = new HashSet<IconifiedListItem>(adapterWR.get().mItems);
            for (IconifiedListItem item : itemsToInsert) {
                // Each new item is tested against the stored pattern without first checking it for
                // emptiness, so what an empty or null pattern admits depends on
                // isMatchesFilterPattern; only matching items join the visible set, which starts
                // from the current visible rows.
                if  (item.isMatchesFilterPattern(mLastFilterPattern)) {
                    tmpVisibleItemsSet.add(item);
                }
            }
            tempVisibleItems = new ArrayList<>(tmpVisibleItemsSet);
            Collections.sort(tempVisibleItems);
        }

        @Override
        public void publishResult () {
            // A batch has no single insert position, so publishing replaces both lists and
            // refreshes the whole view.
            notifyItemsInsertedImpl();
        }

    }




    /**
     * Removes the first valid item whose device path equals localFilePath, ignoring case, from the
     * copies, unchecks it and records its former visible row so publishing can send a single-row
     * removal.
     */
    protected static class ItemsRemoverByLocalPath extends ItemsRemoverAbstract {

        private String localFilePath;

        public ItemsRemoverByLocalPath (IconifiedTextRecyclerViewAdapter adapter, String localFilePath) {
            super(adapter);
            this.localFilePath = localFilePath;
        }

        @Override
        public boolean equals (Object o) {

            if (this == o) return true;
            if (!(o instanceof ItemsRemoverByLocalPath)) return false;

            ItemsRemoverByLocalPath that = (ItemsRemoverByLocalPath) o;

            return !(localFilePath != null ? !localFilePath.equals(that.localFilePath) : that.localFilePath != null);
        }

        @Override
        public int hashCode() {
            return localFilePath != null ? localFilePath.hashCode() : 0;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void doWork () {
            // A null or empty path leaves both temp lists null, which notifyItemRemovedImpl treats
            // as nothing to publish.
            if (TextUtils.isEmpty(localFilePath))
                return;

            Log.i("encryption.UI", getClass().getSimpleName() + " doWork started " + this.hashCode());

            if (adapterWR.get() == null)
                return;

            tempAllItems = new ArrayList<>(adapterWR.get().mAllItems);
            tempVisibleItems = new ArrayList<>(adapterWR.get().mItems);
            String mLastFilterPattern = adapterWR.get().mLastFilterPattern;

            for (IconifiedListItem item : tempAllItems) {
                // Items failing isItemValid(false) are never matched, even when their path is
                // equal.
                if (!item.isItemValid(false))
                    continue;
                if (localFilePath.equalsIgnoreCase(item.getPath_on_device())) {
                    // The removal from the list being iterated is followed at once by return or
                    // break, so the for-each iterator never advances over the changed list.
                    tempAllItems.remove(item);
                    // Uncheck the removed item
                    adapterWR.get().checkHelper.uncheckItem(item.getItemId());

                    // A match hidden by the filter was never in mItems, so the visible copy is
                    // nulled and only the full list is published.
                    if (!TextUtils.isEmpty(mLastFilterPattern)) {
                        if  (!item.isMatchesFilterPattern(mLastFilterPattern)) {
                            tempVisibleItems = null;
                            return;
                        }
                    }
                    // Taken before the removal, so it is the row the view still shows.
                    positionToRemove = tempVisibleItems.indexOf(item);
                    tempVisibleItems.remove(item);
                    break;
                }
            }
            Log.i("encryption.cr.update", getClass().getSimpleName() + " doWork finished " + this.hashCode());
        }

        @Override
        public void publishResult () {
            notifyItemRemovedImpl();
            Log.i("encryption.cr.update", getClass().getSimpleName() + " publish result finished " + this.hashCode());
        }

    }



    /**
     * Like the local-path remover, but a match needs the same cloud storage and a cloud path equal
     * ignoring case, and validity is checked with isItemValid(true).
     */
    protected static class ItemsRemoverByCloudPath extends ItemsRemoverAbstract {

        private String cloudPath;
        private CloudStorages cloudStorage;

        public ItemsRemoverByCloudPath (IconifiedTextRecyclerViewAdapter adapter, String cloudPath, CloudStorages cloudStorage) {
            super(adapter);
            this.cloudPath = cloudPath;
            this.cloudStorage = cloudStorage;
        }

        @Override
        public boolean equals (Object o) {

            if (this == o) return true;
            if (!(o instanceof ItemsRemoverByCloudPath)) return false;

            ItemsRemoverByCloudPath that = (ItemsRemoverByCloudPath) o;

            // Equal only when both path and storage match; the hash mixes both with the usual
            // factor 31.
            if (cloudPath != null ? !cloudPath.equals(that.cloudPath) : that.cloudPath != null) return false;
            return cloudStorage == that.cloudStorage;

        }

        @Override
        public int hashCode() {
            int result = cloudPath != null ? cloudPath.hashCode() : 0;
            result = 31 * result + (cloudStorage != null ? cloudStorage.hashCode() : 0);
            return result;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void doWork () {
            // A null storage or an empty path leaves the temp lists null, so publishing changes
            // nothing.
            if (cloudStorage == null)
                return;
            if (TextUtils.isEmpty(cloudPath))
                return;

            if (adapterWR.get() == null)
                return;

            tempAllItems = new ArrayList<>(adapterWR.get().mAllItems);
            tempVisibleItems = new ArrayList<>(adapterWR.get().mItems);
            String mLastFilterPattern = adapterWR.get().mLastFilterPattern;

            for (IconifiedListItem item : tempAllItems) {
                // Items without a storage type are skipped before the equals call below.
                if (item.getCloudStorageType() == null ||
                        !item.isItemValid(true))
                    continue;

                if (cloudStorage.equals(item.getCloudStorageType()) &&
                        cloudPath.equalsIgnoreCase(item.getPath_on_cloud())) {
                    tempAllItems.remove(item);
                    // Uncheck the removed item
                    adapterWR.get().checkHelper.uncheckItem(item.getItemId());

                    if (!TextUtils.isEmpty(mLastFilterPattern)) {
                        if  (!item.isMatchesFilterPattern(mLastFilterPattern)) {
                            tempVisibleItems = null;
                            return;
                        }
                    }
                    positionToRemove = tempVisibleItems.indexOf(item);
                    // The result of the removal is only logged.
                    boolean removed = tempVisibleItems.remove(item);
                    Log.d("encryption.UI", getClass().getSimpleName() + " " + item.getTitle() +
                            " removed from tempItems - " + removed);
                    break;
                }
            }
        }

        @Override
        public void publishResult () {
            notifyItemRemovedImpl();
        }

    }



    /**
     * Removes one item per cloud path in one pass over the copies; since several rows can go,
     * publishing refreshes the whole list instead of one row.
     */
    protected static class ItemsRemoverByCloudPathsList extends ItemsRemoverAbstract {

        private ArrayList<String> cloudPaths;
        private CloudStorages cloudStorage;

        public ItemsRemoverByCloudPathsList(IconifiedTextRecyclerViewAdapter adapter,
                                            List<String> cloudPaths, CloudStorages cloudStorage) {
            super(adapter);
            // The paths are copied; equality compares these copies in order together with the
            // storage.
            this.cloudPaths = new ArrayList<>(cloudPaths);
            this.cloudStorage = cloudStorage;
        }

        @Override
        public boolean equals (Object o) {

            if (this == o) return true;
            if (!(o instanceof ItemsRemoverByCloudPathsList)) return false;

            ItemsRemoverByCloudPathsList that = (ItemsRemoverByCloudPathsList) o;

            if (cloudPaths != null ? !cloudPaths.equals(that.cloudPaths) : that.cloudPaths != null) return false;
            return cloudStorage == that.cloudStorage;

        }

        @Override
        public int hashCode() {
            int result = cloudPaths != null ? cloudPaths.hashCode() : 0;
            result = 31 * result + (cloudStorage != null ? cloudStorage.hashCode() : 0);
            return result;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void doWork () {
            // A null storage leaves the temp lists null, so publishing does nothing.
            if (cloudStorage == null)
                return;

            if (adapterWR.get() == null)
                return;

            tempAllItems = new ArrayList<>(adapterWR.get().mAllItems);
            tempVisibleItems = new ArrayList<>(adapterWR.get().mItems);
            String mLastFilterPattern = adapterWR.get().mLastFilterPattern;

            for (String cloudPath : cloudPaths) {
                // Null or empty paths are skipped one by one; the other paths are still processed.
                if (TextUtils.isEmpty(cloudPath))
                    continue;

                if (adapterWR.get() == null)
                    return;

                // Only the first matching item per path is removed, so a path listed twice removes
                // a second item only if another item also matches it.
                for (IconifiedListItem item : tempAllItems) {
                    if (!item.isItemValid(true))
                        continue;

                    // Items without a storage type fail cloudStorage.equals here, so no separate
                    // null check is needed.
                    if (cloudStorage.equals(item.getCloudStorageType()) &&
                            cloudPath.equalsIgnoreCase(item.getPath_on_cloud())) {
                        tempAllItems.remove(item);
                        // Uncheck the removed item
                        adapterWR.get().checkHelper.uncheckItem(item.getItemId());

                        // Unlike the single-path remover, a filtered-out match only ends the
                        // search for this path, and the visible copy is kept for the remaining
                        // paths.
                        if (!TextUtils.isEmpty(mLastFilterPattern)) {
                            if  (!item.isMatchesFilterPattern(mLastFilterPattern)) {
                                break;
                            }
                        }
                        // Overwritten on every match; notifyItemsRemovedImpl does not read it.
                        positionToRemove = tempVisibleItems.indexOf(item);
                        tempVisibleItems.remove(item);
                        break;
                    }
                }
            }
        }

        @Override
        public void publishResult () {
            // A utilized adapter gets no new lists.
            if (adapterWR.get() == null || adapterWR.get().isUtilized())
                return;
            notifyItemsRemovedImpl();
        }

    }



    /**
     * Removes one given item by equality from the copies, unchecks it by its id and notifies its
     * former visible row.
     */
    protected static class ItemsRemoverConcrete extends ItemsRemoverAbstract {

        private IconifiedListItem itemToRemove;

        public ItemsRemoverConcrete (IconifiedTextRecyclerViewAdapter adapter, IconifiedListItem itemToRemove) {
            super(adapter);
            this.itemToRemove = itemToRemove;
        }

        @Override
        public boolean equals (Object o) {

            if (this == o) return true;
            if (!(o instanceof ItemsRemoverConcrete)) return false;

            ItemsRemoverConcrete that = (ItemsRemoverConcrete) o;

            return !(itemToRemove != null ? !itemToRemove.equals(that.itemToRemove) : that.itemToRemove != null);
        }

        @Override
        public int hashCode() {
            return itemToRemove != null ? itemToRemove.hashCode() : 0;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void doWork () {
            if (itemToRemove == null)
                return;

            if (adapterWR.get() == null)
                return;

            tempAllItems = new ArrayList<>(adapterWR.get().mAllItems);
            tempVisibleItems = new ArrayList<>(adapterWR.get().mItems);
            String mLastFilterPattern = adapterWR.get().mLastFilterPattern;

            // If the item is absent, the copies stay unchanged and positionToRemove stays -1, so
            // publishing writes the same contents back without a row notification.
            if (!tempAllItems.contains(itemToRemove))
                return;

            tempAllItems.remove(itemToRemove);
            // Uncheck the removed item
            adapterWR.get().checkHelper.uncheckItem(itemToRemove.getItemId());

            if (!TextUtils.isEmpty(mLastFilterPattern)) {
                if  (!itemToRemove.isMatchesFilterPattern(mLastFilterPattern)) {
                    tempVisibleItems = null;
                    return;
                }
            }
            positionToRemove = tempVisibleItems.indexOf(itemToRemove);
            tempVisibleItems.remove(itemToRemove);

        }

        @Override
        public void publishResult () {
            notifyItemRemovedImpl();
        }

    }


    /**
     * Removes a batch of items by equality and publishes with a full refresh.
     */
    protected static class ItemsRemoverConcreteList extends ItemsRemoverAbstract {

        private List<IconifiedListItem> itemsToRemove;

        public ItemsRemoverConcreteList (IconifiedTextRecyclerViewAdapter adapter, List<IconifiedListItem> itemsToRemove) {
            super(adapter);
            this.itemsToRemove = new ArrayList<>(itemsToRemove);
        }

        @Override
        public boolean equals (Object o) {

            if (this == o) return true;
            if (!(o instanceof ItemsRemoverConcreteList)) return false;

            ItemsRemoverConcreteList that = (ItemsRemoverConcreteList) o;

            return !(itemsToRemove != null ? !itemsToRemove.equals(that.itemsToRemove) : that.itemsToRemove != null);
        }

        @Override
        public int hashCode() {
            return itemsToRemove != null ? itemsToRemove.hashCode() : 0;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void doWork () {
            if (itemsToRemove == null)
                return;

            tempAllItems = new ArrayList<>(adapterWR.get().mAllItems);
            tempVisibleItems = new ArrayList<>(adapterWR.get().mItems);

            if (itemsToRemove != null && !itemsToRemove.isEmpty()) {
                // removeAll drops every element equal to any listed item from each copy, so all
                // duplicates go. The visible copy needs no filter check, because a hidden item is
                // not in it.
                tempVisibleItems.removeAll(itemsToRemove);
                tempAllItems.removeAll(itemsToRemove);
            }
        }

        @Override
        public void publishResult () {
            notifyItemsRemovedImpl();
        }

    }



    /**
     * Shared state and publishing for removers: doWork fills the temp lists with the new contents
     * and, for single removals, positionToRemove with the row that goes away.
     */
    protected static abstract class ItemsRemoverAbstract implements AdapterCommand {

        /**
         * Null means doWork produced nothing to publish.
         */
        protected List<IconifiedListItem> tempAllItems;
        /**
         * Null while tempAllItems is set means only the full list changes and the visible rows
         * stay as they are.
         */
        protected List<IconifiedListItem> tempVisibleItems;
        /**
         * -1 means there is no single row to notify.
         */
        protected int positionToRemove = -1;
        protected WeakReference<IconifiedTextRecyclerViewAdapter> adapterWR;

        public ItemsRemoverAbstract (IconifiedTextRecyclerViewAdapter adapter) {
            adapterWR = new WeakReference<>(adapter);
        }

        /**
         * Clearing the temp lists does not touch the adapter, because the notify methods copy
         * their contents into the adapter's own lists.
         */
        @Override
        public void release () {
            adapterWR.clear();
            if (tempAllItems != null)
                tempAllItems.clear();
            if (tempVisibleItems != null)
                tempVisibleItems.clear();
        }

        /**
         * Main-thread publishing for a single removal; it stops when the adapter is gone or
         * utilized, or when doWork produced no full list.
         */
        protected void notifyItemRemovedImpl () {
            if (adapterWR.get() == null)
                return;

            if (adapterWR.get().isUtilized())
                return;

            if (tempAllItems == null)
                return;

            // mAllItems is refilled in place and keeps the same list object, while mItems below is
            // replaced by a new CopyOnWriteArrayList.
            adapterWR.get().mAllItems.clear();
            adapterWR.get().mAllItems.addAll(tempAllItems);

            if (tempVisibleItems != null) {
                adapterWR.get().mItems = new CopyOnWriteArrayList<>(tempVisibleItems);
                // Without a known row the visible list is still replaced, but the view gets no row
                // notification.
                if (positionToRemove != -1) {
                    adapterWR.get().notifyItemRemoved(positionToRemove);
                }
                Log.d("encryption.UI", getClass().getSimpleName() + " adapter notified about item remooving. Item position = "
                        + positionToRemove);
            }

            // Notify empty list
            if (adapterWR.get().getItemCount() == 0) {
                // The no-entries indicator is refreshed once the adapter reports zero items.
                BaseCPMListFragment.requestInterfaceAction(adapterWR.get().activity,
                        BaseListFragment.InterfaceAction.InvalidateNoEntriesVisibility, null);
            }
        }

        /**
         * Batch publishing replaces both lists with new CopyOnWriteArrayList instances and
         * refreshes the whole view; nothing happens unless both temp lists were produced.
         */
        protected void notifyItemsRemovedImpl () {

            if (tempAllItems == null || tempVisibleItems == null)
                return;
            adapterWR.get().mAllItems = new CopyOnWriteArrayList<>(tempAllItems);
            adapterWR.get().mItems = new CopyOnWriteArrayList<>(tempVisibleItems);
            // Notify empty list
            if (adapterWR.get().getItemCount() == 0) {
                BaseCPMListFragment.requestInterfaceAction(adapterWR.get().activity,
                        BaseListFragment.InterfaceAction.InvalidateNoEntriesVisibility, null);
            }
            adapterWR.get().notifyDataSetChanged();

        }

    }

    /**
     * Shared state and publishing for inserters, the counterpart of ItemsRemoverAbstract with an
     * insert position and a replace flag.
     */
    protected static abstract class ItemsInserterAbstract implements AdapterCommand {

        protected List<IconifiedListItem> tempAllItems;
        protected List<IconifiedListItem> tempVisibleItems;
        protected int positionToInsert = -1;
        /**
         * Set by the concrete constructors; existingReplaced is set by doWork when a visible item
         * was replaced.
         */
        protected boolean replaceExisting = false;
        protected boolean existingReplaced = false;
        protected WeakReference<IconifiedTextRecyclerViewAdapter> adapterWR;

        public ItemsInserterAbstract (IconifiedTextRecyclerViewAdapter adapter) {
            adapterWR = new WeakReference<>(adapter);
        }

        @Override
        public void release () {
            adapterWR.clear();
            if (tempAllItems != null)
                tempAllItems.clear();
            if (tempVisibleItems != null)
                tempVisibleItems.clear();
        }

        protected void notifyItemInsertedImpl () {
            if (adapterWR.get() == null)
                return;

            if (adapterWR.get().isUtilized())
                return;

            // While a full data update is running, a single insert is dropped entirely;
            // GenericAdapterDataUpdater clears this flag when it publishes.
            if (adapterWR.get().isPerformingDataUpdate)
                return;

            adapterWR.get().mAllItems.clear();
            adapterWR.get().mAllItems.addAll(tempAllItems);

            if (tempVisibleItems != null) {
                adapterWR.get().mItems = new CopyOnWriteArrayList<>(tempVisibleItems);
                if (positionToInsert != -1) {
                    // A replaced visible row is redrawn in place and its crypt state examined
                    // again instead of being inserted a second time.
                    if (existingReplaced) {
                        adapterWR.get().notifyItemChanged(positionToInsert);
                        adapterWR.get().examineItemCryptState(positionToInsert);
                    }
                    else
                        adapterWR.get().notifyItemInserted(positionToInsert);
                }
            }

            // The no-entries indicator is refreshed whenever exactly one item is shown after
            // publishing, which covers the change from an empty list to one row.
            if (adapterWR.get().getItemCount() == 1) {
                BaseCPMListFragment.requestInterfaceAction(adapterWR.get().activity,
                        BaseListFragment.InterfaceAction.InvalidateNoEntriesVisibility, null);
            }
        }

        protected void notifyItemsInsertedImpl () {
            if (tempAllItems == null || tempVisibleItems == null)
                return;
            // The count is read before the swap, so the no-entries indicator is refreshed only on
            // the change from zero rows to some.
            int previousCount = adapterWR.get().getItemCount();
            adapterWR.get().mAllItems = new CopyOnWriteArrayList<>(tempAllItems);
            adapterWR.get().mItems = new CopyOnWriteArrayList<>(tempVisibleItems);
            if (previousCount == 0 && adapterWR.get().getItemCount() > 0) {
                BaseCPMListFragment.requestInterfaceAction(adapterWR.get().activity,
                        BaseListFragment.InterfaceAction.InvalidateNoEntriesVisibility, null);
            }
            adapterWR.get().notifyDataSetChanged();
        }

    }




    /**
     * Finds the row for a cloud path in doWork; the inherited publishResult redraws it.
     */
    protected static class ItemUpdaterByCloudPath extends ItemUpdaterAbstract {

        private String cloudPath;

        public ItemUpdaterByCloudPath (IconifiedTextRecyclerViewAdapter adapter, String cloudPath) {
            super(adapter);
            this.cloudPath = cloudPath;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void doWork () {
            if (adapterWR.get() == null)
                return;
            // A result of -1 makes publishResult do nothing.
            positionToUpdate = adapterWR.get().findItemIndexByCloudPath(cloudPath);
        }

        @Override
        public void release () {
            super.release();
            cloudPath = null;
        }

    }




    /**
     * Like the cloud-path updater, but the row is found by device file path.
     */
    protected static class ItemUpdaterByLocalPath extends ItemUpdaterAbstract {

        private String localPath;

        public ItemUpdaterByLocalPath (IconifiedTextRecyclerViewAdapter adapter, String localPath) {
            super(adapter);
            this.localPath = localPath;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void doWork () {
            if (adapterWR.get() == null)
                return;
            positionToUpdate = adapterWR.get().findItemIndexByLocalFilePath(localPath);
        }

        @Override
        public void release () {
            super.release();
            localPath = null;
        }

    }




    /**
     * Base for commands that only redraw one existing row: doWork stores its index and
     * publishResult calls notifyItemChanged for it, skipping -1.
     */
    protected static abstract class ItemUpdaterAbstract implements AdapterCommand {

        protected int positionToUpdate = -1;
        protected WeakReference<IconifiedTextRecyclerViewAdapter> adapterWR;

        public ItemUpdaterAbstract (IconifiedTextRecyclerViewAdapter adapter) {
            adapterWR = new WeakReference<>(adapter);
        }

        @Override
        public void publishResult () {
            if (adapterWR.get() == null)
                return;

            if (positionToUpdate == -1)
                return;

            adapterWR.get().notifyItemChanged(positionToUpdate);
        }

        @Override
        public void release () {
            adapterWR.clear();
        }

    }





    /**
     * Applies a crypt-status update to the folder being shown. doWork finds the row and, once the
     * operation has finished successfully for a local file, updates the item's name, path, icon,
     * size, summary and crypt flags; publishResult redraws the row.
     */
    protected static class DeviceItemCryptStatusUpdater extends ItemCryptStatusAbstractUpdater {

        private File currentFolder;

        public DeviceItemCryptStatusUpdater (IconifiedTextRecyclerViewAdapter adapter, CryptStatusUpdateInfo cryptUpdateInfo, File currentFolder) {
            super(adapter, cryptUpdateInfo);
            this.currentFolder = currentFolder;
        }

        @Override
        public void doWork () {

            if (cryptUpdateInfo == null)
                return;

            if (adapterWR.get() == null)
                return;

            // Local updates for files outside currentFolder are ignored; the paths are compared as
            // strings, so both must be spelled the same way.
            if (!cryptUpdateInfo.isUpdateForCloudItem()) {
                File statusUpdateFolder = new File(cryptUpdateInfo.getLocalFilePath()).getParentFile();
                if (!statusUpdateFolder.getPath().equals(currentFolder.getPath())) {
                    Log.w("pridefen.encryption", getClass().getSimpleName() + " folder mismatch, for " +
                            cryptUpdateInfo.getLocalFilePath() + ", path " + currentFolder.getPath());
                    return;
                }
            }

            // Cloud items are matched by cloud path and folder flag, local ones by device path.
            if (cryptUpdateInfo.isUpdateForCloudItem())
                itemToUpdatePosition = adapterWR.get().findItemIndexByCloudPath(
                        cryptUpdateInfo.getPathOnCloud(),
                        cryptUpdateInfo.isFolder()
                );
            else
                itemToUpdatePosition = adapterWR.get().findItemIndexByLocalFilePath(cryptUpdateInfo.getLocalFilePath());
            if (itemToUpdatePosition == -1)
                Log.i("pridefen.encryption", getClass().getSimpleName() + " could not find item " + cryptUpdateInfo.getLocalFilePath());

            // Progress updates stop here with only the row found, so publishing just redraws it.
            if (!cryptUpdateInfo.isFinished())
                return;

            ProgressUtils.OperationType operation = cryptUpdateInfo.getOperation();
            IconifiedListItem item = (IconifiedListItem) adapterWR.get().getItem(itemToUpdatePosition);

            if (item == null) {
                Log.i("pridefen.encryption", getClass().getSimpleName() + " could not find item of pos " + itemToUpdatePosition);
                return;
            }

            if (!cryptUpdateInfo.isResultSuccessful())
                Log.i("pridefen.encryption", getClass().getSimpleName() + " result of " + operation + " of " +
                        item.getTitle() + " is false");
            else {
                // Folders and cloud items only get the redraw; their item fields stay as they are.
                if (!cryptUpdateInfo.isFolder() && !cryptUpdateInfo.isUpdateForCloudItem()) {
                    File itemFile = new File(item.getPath_on_device());
                    // A new file name means the operation renamed the file in its folder. Example:
                    // /sdcard/Docs/a.txt with new name b.txt becomes /sdcard/Docs/b.txt for both
                    // the device and the user-visible path, and the icon is chosen from the new
                    // path.
                    if (cryptUpdateInfo.getNewFileName() != null) {
                        item.setTitle(cryptUpdateInfo.getNewFileName());
                        File newFile = new File(itemFile.getParent(), cryptUpdateInfo.getNewFileName());
                        item.setPath_on_device(newFile.getPath());

                        item.setUser_visible_path(newFile.getPath());
                        item.setIcon(ImageUtils.getIconByFilePath(item.getPath_on_device()));

                    }

                    // Read after the rename, so size and summary describe the file that exists
                    // now; anything that is not a regular file keeps its old size.
                    File finalFile = new File(item.getPath_on_device());

                    if (finalFile.isFile()) {
                        item.setSize(finalFile.length());
                        item.setSummary(DisplayUtils.getDateForFolderFormatted(finalFile.lastModified()) +
                                ", " + PridefenFileUtils.humanReadableByteCount(finalFile.length()));
                    }

                    // After encryption the item is marked encrypted without probing the file;
                    // after any other operation both flags are probed from the file.
                    if (operation.equals(ProgressUtils.OperationType.ENCRYPTION)) {
                        item.setEncrypted(true);
                        item.setDecryptable(CryptoUtils.isFileDecryptable(finalFile));
                    }
                    else {
                        item.setEncrypted(CryptoUtils.isFileEncrypted(finalFile));
                        item.setDecryptable(CryptoUtils.isFileDecryptable(finalFile));
                    }
                    // The encryption mode is read from the final device path.
                    item.setEncryptionMode(CPMFacade.getFileEncryptionMode(item.getPath_on_device()));
                }
            }
        }

        @Override
        public void publishResult () {
            // The row is redrawn for progress updates and failed results as well.
            if (adapterWR.get() == null)
                return;

            adapterWR.get().notifyItemChanged(itemToUpdatePosition);
        }

        @Override
        public void release () {
            super.release();
            currentFolder = null;
        }

    }




    /**
     * For a list of decrypted files: a failed result only redraws the item's row, a successful
     * decryption changes nothing, and any other successful operation removes the item.
     */
    protected static class DecryptedItemsCryptStatusUpdater extends ItemCryptStatusAbstractUpdater {

        public DecryptedItemsCryptStatusUpdater (IconifiedTextRecyclerViewAdapter adapter, CryptStatusUpdateInfo cryptUpdateInfo) {
            super(adapter, cryptUpdateInfo);
        }

        @Override
        public void doWork () {
            Log.i("encryption.cr.update", getClass().getSimpleName() + " doWork started " + this.hashCode());
            // Failures look up the row so publishResult can redraw it; successes need no lookup,
            // because the removal below goes by path.
            if (!cryptUpdateInfo.isResultSuccessful()) {
                itemToUpdatePosition = -1;
                if (cryptUpdateInfo.isUpdateForCloudItem())
                    itemToUpdatePosition = adapterWR.get().findItemIndexByCloudPath(
                            cryptUpdateInfo.getPathOnCloud(),
                            cryptUpdateInfo.isFolder()
                    );
                else
                    itemToUpdatePosition = adapterWR.get().findItemIndexByLocalFilePath(cryptUpdateInfo.getLocalFilePath());
                Log.i("encryption.cr.update", getClass().getSimpleName() + " doWork finished " + this.hashCode());
                return;
            }

            Log.i("encryption.cr.update", getClass().getSimpleName() + " doWork finished " + this.hashCode());
        }

        @Override
        public void publishResult () {
            if (!cryptUpdateInfo.isResultSuccessful()) {
                adapterWR.get().notifyItemChanged(itemToUpdatePosition);
                Log.i("encryption.cr.update", getClass().getSimpleName() + " publish-update finished " + this.hashCode());
                return;
            }

            // A successful decryption leaves the list as it is.
            if (cryptUpdateInfo.getOperation().equals(ProgressUtils.OperationType.DECRYPTION)) {
                Log.i("pridefen.encryption", getClass().getSimpleName() + " decryption case, stop publish");
                Log.i("encryption.cr.update", getClass().getSimpleName() + " publish finished " + this.hashCode());
                return;
            }

            // Any other successful operation, such as encryption, removes the row by the update's
            // local file path.
            adapterWR.get().removeItem(cryptUpdateInfo.getLocalFilePath());
            Log.i("encryption.cr.update", getClass().getSimpleName() + " publish-remove finished " + this.hashCode());
        }

    }




    /**
     * Crypt-status updater for cloud lists. The row is found for every update, but the item is
     * changed only when the update has finished successfully, is not for a folder, and the item
     * has a device path.
     */
    protected static class CloudItemsCryptStatusUpdater extends ItemCryptStatusAbstractUpdater {

        public CloudItemsCryptStatusUpdater (IconifiedTextRecyclerViewAdapter adapter, CryptStatusUpdateInfo cryptUpdateInfo) {
            super(adapter, cryptUpdateInfo);
        }

        @Override
        public void doWork () {

            if (cryptUpdateInfo == null)
                return;

            if (adapterWR.get() == null)
                return;

            if (cryptUpdateInfo.isUpdateForCloudItem())
                itemToUpdatePosition = adapterWR.get().findItemIndexByCloudPath(
                        cryptUpdateInfo.getPathOnCloud(),
                        cryptUpdateInfo.isFolder()
                );
            else
                itemToUpdatePosition = adapterWR.get().findItemIndexByLocalFilePath(cryptUpdateInfo.getLocalFilePath());

            if (!cryptUpdateInfo.isFinished())
                return;

            Log.i("encryption.UI", getClass().getSimpleName() + " CryptStatusUpdateInfo with finished flag received, processing");

            ProgressUtils.OperationType operation = cryptUpdateInfo.getOperation();
            IconifiedListItem item = (IconifiedListItem) adapterWR.get().getItem(itemToUpdatePosition);

            if (item == null || !cryptUpdateInfo.isResultSuccessful() || cryptUpdateInfo.isFolder())
                return;

            if (TextUtils.isEmpty(item.getPath_on_device()))
                return;

            File itemFile = new File(item.getPath_on_device());
            // The new device path keeps the old parent; the user-visible path keeps its own text
            // and only gains or loses the ".espe" ending to match the new file name.
            if (cryptUpdateInfo.getNewFileName() != null) {
                item.setTitle(cryptUpdateInfo.getNewFileName());
                File newFile = new File(itemFile.getParent(), cryptUpdateInfo.getNewFileName());
                item.setPath_on_device(newFile.getPath());

                String user_vissible_path = item.getUser_visible_path();

                // Example: visible /Docs/a.txt.espe with new file a.txt becomes /Docs/a.txt, and
                // visible /Docs/a.txt with new file a.txt.espe becomes /Docs/a.txt.espe. The two
                // conditions exclude each other, so at most one applies.
                if (!TextUtils.isEmpty(item.getUser_visible_path()) &&
                        item.getUser_visible_path().endsWith(".espe") &&
                        !newFile.getName().endsWith(".espe"))
                    user_vissible_path = StringUtils.removeEnd(item.getUser_visible_path(), ".espe");

                // This check reads the item's stored visible path, not the local variable, so it
                // sees the value from before the step above.
                user_vissible_path = !TextUtils.isEmpty(item.getUser_visible_path()) &&
                        !item.getUser_visible_path().endsWith(".espe") &&
                        newFile.getName().endsWith(".espe") ?
                        user_vissible_path + ".espe" :
                        user_vissible_path;

                item.setUser_visible_path(user_vissible_path);

                item.setIcon(ImageUtils.getIconByFilePath(item.getPath_on_device()));

            }

            File finalFile = new File(item.getPath_on_device());

            if (operation.equals(ProgressUtils.OperationType.ENCRYPTION)) {
                item.setEncrypted(true);
                item.setDecryptable(CryptoUtils.isFileDecryptable(finalFile));
            }
            else {
                item.setEncrypted(CryptoUtils.isFileEncrypted(finalFile));
                item.setDecryptable(CryptoUtils.isFileDecryptable(finalFile));
            }

            item.setEncryptionMode(CPMFacade.getFileEncryptionMode(item.getPath_on_device()));

            // The summary combines the formatted modification date with the readable size.
            if (finalFile.isFile()) {
                item.setSize(finalFile.length());
                item.setSummary(DisplayUtils.getDateForFolderFormatted(finalFile.lastModified()) +
                        ", " + PridefenFileUtils.humanReadableByteCount(finalFile.length()));
            }

        }

        @Override
        public void publishResult () {
            if (adapterWR.get() == null)
                return;

            adapterWR.get().notifyItemChanged(itemToUpdatePosition);
        }

    }




    /**
     * Bookmark version with the same update rules as the cloud updater, except that the summary
     * shows only the size.
     */
    protected static class BookmarkItemCryptStatusUpdater extends ItemCryptStatusAbstractUpdater {

        public BookmarkItemCryptStatusUpdater (IconifiedTextRecyclerViewAdapter adapter, CryptStatusUpdateInfo cryptUpdateInfo) {
            super(adapter, cryptUpdateInfo);
        }

        @Override
        public void doWork () {

            if (cryptUpdateInfo == null)
                return;

            if (adapterWR.get() == null)
                return;

            if (cryptUpdateInfo.isUpdateForCloudItem())
                itemToUpdatePosition = adapterWR.get().findItemIndexByCloudPath(
                        cryptUpdateInfo.getPathOnCloud(),
                        cryptUpdateInfo.isFolder()
                );
            else
                itemToUpdatePosition = adapterWR.get().findItemIndexByLocalFilePath(cryptUpdateInfo.getLocalFilePath());

            if (itemToUpdatePosition == -1)
                Log.i("pridefen.encryption", getClass().getSimpleName() + " could not find item " + cryptUpdateInfo.getLocalFilePath());

            if (!cryptUpdateInfo.isFinished())
                return;

            ProgressUtils.OperationType operation = cryptUpdateInfo.getOperation();
            IconifiedListItem item = (IconifiedListItem) adapterWR.get().getItem(itemToUpdatePosition);

            // Any of these conditions ends the update, leaving only the redraw of the row.
            if (item == null || !cryptUpdateInfo.isResultSuccessful() ||
                    cryptUpdateInfo.isFolder() || TextUtils.isEmpty(item.getPath_on_device()))
                return;

            File itemFile = new File(item.getPath_on_device());
            if (cryptUpdateInfo.getNewFileName() != null) {
                item.setTitle(cryptUpdateInfo.getNewFileName());
                File newFile = new File(itemFile.getParent(), cryptUpdateInfo.getNewFileName());
                item.setPath_on_device(newFile.getPath());

                String user_vissible_path = item.getUser_visible_path();

                // The visible path is used here without an emptiness check, so it must be non-null
                // for renamed bookmark items.
                if (item.getUser_visible_path().endsWith(".espe") &&
                        !newFile.getName().endsWith(".espe"))
                    user_vissible_path = StringUtils.removeEnd(item.getUser_visible_path(), ".espe");

                user_vissible_path = !item.getUser_visible_path().endsWith(".espe") &&
                        newFile.getName().endsWith(".espe") ?
                        user_vissible_path + ".espe" :
                        user_vissible_path;

                item.setUser_visible_path(user_vissible_path);

                item.setIcon(ImageUtils.getIconByFilePath(item.getPath_on_device()));

            }

            File finalFile = new File(item.getPath_on_device());

            if (operation.equals(ProgressUtils.OperationType.ENCRYPTION)) {
                item.setEncrypted(true);
                item.setDecryptable(CryptoUtils.isFileDecryptable(finalFile));
            }
            else {
                item.setEncrypted(CryptoUtils.isFileEncrypted(finalFile));
                item.setDecryptable(CryptoUtils.isFileDecryptable(finalFile));
            }

            item.setEncryptionMode(CPMFacade.getFileEncryptionMode(item.getPath_on_device()));

            if (finalFile.isFile()) {
                item.setSize(finalFile.length());
                // Bookmarks show only the size, without the date.
                item.setSummary(PridefenFileUtils.humanReadableByteCount(finalFile.length()));
            }

        }

        @Override
        public void publishResult () {
            if (adapterWR.get() == null)
                return;

            adapterWR.get().notifyItemChanged(itemToUpdatePosition);
        }

    }





    /**
     * Base for crypt-status updaters: holds the adapter weakly and the update info; prepare does
     * nothing and release drops both.
     */
    protected static abstract class ItemCryptStatusAbstractUpdater implements AdapterCommand {

        /**
         * Stays -1 until doWork finds the row.
         */
        protected int itemToUpdatePosition = -1;
        protected WeakReference<IconifiedTextRecyclerViewAdapter> adapterWR;
        protected CryptStatusUpdateInfo cryptUpdateInfo;

        public ItemCryptStatusAbstractUpdater (IconifiedTextRecyclerViewAdapter adapter, CryptStatusUpdateInfo cryptUpdateInfo) {
            adapterWR = new WeakReference<>(adapter);
            this.cryptUpdateInfo = cryptUpdateInfo;
        }

        @Override
        public void prepare () {
        }

        @Override
        public void release () {
            adapterWR.clear();
            cryptUpdateInfo = null;
        }

    }


    /**
     * Loads a whole new data set: prepare installs the de-duplicated full list and examines crypt
     * states, doWork builds the visible list for the stored filter, and publishResult swaps it in,
     * informs the listener and clears isPerformingDataUpdate.
     */
    public static class GenericAdapterDataUpdater extends AbstractAdapterDataUpdater {

        public GenericAdapterDataUpdater (IconifiedTextRecyclerViewAdapter adapter, List<IconifiedListItem> dataToSetup) {
            super(adapter, dataToSetup);
        }

        @Override
        public void prepare () {
            // filterDuplicates returns a set; only when it is smaller than the input, that is when
            // duplicates existed, is the list rebuilt from it and sorted, because the set loses
            // order. Without duplicates the input order is kept as given.
            Set<IconifiedListItem> filteredItems = adapterWR.get().filterDuplicates(dataToSetup);
            if (filteredItems.size() < dataToSetup.size()) {
                List<IconifiedListItem> listOfUniqueItems = new ArrayList<IconifiedListItem>(filteredItems);
                Collections.sort(listOfUniqueItems);
                adapterWR.get().mAllItems = new CopyOnWriteArrayList<IconifiedListItem>(listOfUniqueItems);
            }
            else {
                adapterWR.get().mAllItems = new CopyOnWriteArrayList<>(dataToSetup);
            }
            // Crypt states are examined on the full list just installed.
            adapterWR.get().examineCryptStates();
        }

        @Override
        public void doWork () {
            List<IconifiedListItem> tempToDisplay = new ArrayList<IconifiedListItem>();
            // With no filter every item is shown; otherwise the pattern is lowercased with the
            // default locale before matching.
            if (TextUtils.isEmpty(adapterWR.get().mLastFilterPattern)) {
                tempToDisplay.addAll(adapterWR.get().mAllItems);
            }
            else {
                final String pattern = adapterWR.get().mLastFilterPattern.toString().toLowerCase(Locale.getDefault());

                for (int i = 0; i < adapterWR.get().mAllItems.size(); ++i) {
                    IconifiedListItem theItem = adapterWR.get().mAllItems.get(i);
                    if (theItem.isMatchesFilterPattern(pattern)) {
                        tempToDisplay.add(theItem);
                    }
                }
            }
            // Kept for publishResult; doWork does not change the adapter's lists.
            updatedDataSet = tempToDisplay;
        }

        @Override
        public void publishResult () {
            // For a utilized adapter nothing is published and isPerformingDataUpdate is left as it
            // is.
            if (adapterWR.get() == null || adapterWR.get().isUtilized())
                return;
            adapterWR.get().mItems = new CopyOnWriteArrayList<IconifiedListItem>(updatedDataSet);
            adapterWR.get().notifyDataSetChanged();
            adapterWR.get().dsfListener.onDataSetupFinished();
            // Cleared last, after the listener ran, so single-item inserts are applied again from
            // here on.
            adapterWR.get().isPerformingDataUpdate = false;
        }

    }

    /**
     * Data setup for the decrypted files list: like the generic updater, but without crypt-state
     * examination, and publishing also drops cached items and ends the adapter's init state.
     */
    public static class DecryptedsAdapterDataUpdater extends AbstractAdapterDataUpdater {

        public DecryptedsAdapterDataUpdater (IconifiedTextRecyclerViewAdapter adapter, List<IconifiedListItem> dataToSetup) {
            super(adapter, dataToSetup);
        }

        @Override
        public void prepare () {
            Set<IconifiedListItem> filteredItems = adapterWR.get().filterDuplicates(dataToSetup);
            if (filteredItems.size() < dataToSetup.size()) {
                List<IconifiedListItem> listOfUniqueItems = new ArrayList<IconifiedListItem>(filteredItems);
                Collections.sort(listOfUniqueItems);
                // Unlike the generic updater, dataToSetup itself is replaced by the sorted unique
                // list.
                dataToSetup = listOfUniqueItems;
            }
            adapterWR.get().mAllItems = new CopyOnWriteArrayList<>(dataToSetup);
        }

        @Override
        public void doWork () {
            List<IconifiedListItem> tempToDisplay = new ArrayList<IconifiedListItem>();
            if (TextUtils.isEmpty(adapterWR.get().mLastFilterPattern)) {
                tempToDisplay.addAll(adapterWR.get().mAllItems);
            }
            else {
                final String pattern = adapterWR.get().mLastFilterPattern.toString().toLowerCase(Locale.getDefault());

                // Filtering runs over a snapshot copy of mAllItems.
                ArrayList<IconifiedListItem> allItemsReplica = new ArrayList<>(adapterWR.get().mAllItems);

                for (int i = 0; i < allItemsReplica.size(); ++i) {
                    IconifiedListItem theItem = allItemsReplica.get(i);
                    if (theItem.isMatchesFilterPattern(pattern)) {
                        tempToDisplay.add(theItem);
                    }
                }
            }
            updatedDataSet = tempToDisplay;
        }

        @Override
        public void publishResult () {
            if (adapterWR.get() == null || adapterWR.get().isUtilized())
                return;
            adapterWR.get().mItems = new CopyOnWriteArrayList<IconifiedListItem>(updatedDataSet);
            adapterWR.get().notifyDataSetChanged();
            adapterWR.get().dsfListener.onDataSetupFinished();
            // After the new rows are shown, the adapter drops its cached items and leaves its init
            // state; isPerformingDataUpdate is not changed here.
            adapterWR.get().removeCachedItems();
            adapterWR.get().setInInitState(false);
        }

    }


    /**
     * Base for full data setups: holds the adapter weakly, the incoming items and the visible list
     * built by doWork; release drops all three.
     */
    public static abstract class AbstractAdapterDataUpdater implements AdapterCommand {

        protected WeakReference<IconifiedTextRecyclerViewAdapter> adapterWR;
        protected List<IconifiedListItem> dataToSetup;
        protected List<IconifiedListItem> updatedDataSet;

        public AbstractAdapterDataUpdater (IconifiedTextRecyclerViewAdapter adapter, List<IconifiedListItem> dataToSetup) {
            adapterWR = new WeakReference<>(adapter);
            this.dataToSetup = dataToSetup;
        }

        @Override
        public void release () {
            adapterWR.clear();
            dataToSetup = null;
            updatedDataSet = null;
        }

    }




    /**
     * Renames a cloud item and reports its parent cloud folder as changed.
     */
    public static class ClouditemRenamer extends AbstractItemRenamer {

        private CloudStorages cloudStorage;
        private boolean isDownloaded;
        private Long modifyDate;

        public ClouditemRenamer (IconifiedTextRecyclerViewAdapter adapter,
                            String oldPath, String newNameExtensionLess, boolean isDirectory,
                            CloudStorages cloudStorage, boolean isDownloaded, Long modifyDate) {
            super(adapter, oldPath, newNameExtensionLess, isDirectory);
            this.cloudStorage = cloudStorage;
            this.isDownloaded = isDownloaded;
            this.modifyDate = modifyDate;
        }

        @Override
        public void prepare () {
            // The old row is taken before doWork renames the item, so publishResult can compare it
            // with the new row.
            oldIndex = adapter.get().findItemIndexByCloudPath(oldPath, isDirectory);
        }

        @Override
        public void doWork () {
            // Cloud renames match by storage, cloud path and folder flag, and apply the given
            // download flag and modify date.
            doRenameItem(oldPath, newNameExtensionLess, cloudStorage, isDirectory, modifyDate, isDownloaded);
        }

        @Override
        public void publishResult () {
            if (renamedItem == null)
                return;

            // mItems is sorted here because doRenameItem sorted only mAllItems; the change itself
            // is already visible in mItems when it holds the same item objects as mAllItems, as
            // the data updaters build it.
            adapter.get().sortItemsSet(adapter.get().mItems);
            // indexOf compares with equals, so the clone stored by doRenameItem finds the row
            // holding an equal item.
            newIndex = adapter.get().mItems.indexOf(renamedItem);
            if (oldIndex > -1 && newIndex > -1) {
                // Same row: redraw. Different rows: redraw the old row, then move it. Example:
                // renaming the row at index 2 to a name that sorts first gives
                // notifyItemChanged(2) then notifyItemMoved(2, 0).
                if (oldIndex == newIndex)
                    adapter.get().notifyItemChanged(newIndex);
                else {
                    adapter.get().notifyItemChanged(oldIndex);
                    adapter.get().notifyItemMoved(oldIndex, newIndex);
                }
                // The folder reported as changed depends on the storage path type: Standard uses
                // the parent of the cloud path, so /A/b.txt reports /A, and Network uses the
                // parent of the ID path. Other path types report nothing.
                switch (renamedItem.getCloudStorageType().getPathType()) {
                    case Standard:
                        String cloudFolderPath = FilenameUtils.getFullPathNoEndSeparator(renamedItem.getPath_on_cloud());
                        if (!TextUtils.isEmpty(cloudFolderPath))
                            adapter.get().activity.onFolderContentsChanged(cloudFolderPath);
                        break;
                    case Network:
                        String networkCloudFolderPath = FilenameUtils.getFullPathNoEndSeparator(renamedItem.getPath_of_IDs());
                        if (!TextUtils.isEmpty(networkCloudFolderPath))
                            adapter.get().activity.onFolderContentsChanged(networkCloudFolderPath);
                    break;
                }
            }

        }

    }

    /**
     * Renames a local item; publishing uses the base behaviour and reports the parent device
     * folder.
     */
    public static class LocalItemRenamer extends AbstractItemRenamer {

        public LocalItemRenamer (IconifiedTextRecyclerViewAdapter adapter,
                                  String oldPath, String newNameExtensionLess, boolean isDirectory) {
            super(adapter, oldPath, newNameExtensionLess, isDirectory);
        }

        @Override
        public void prepare () {
            oldIndex = adapter.get().findItemIndexByLocalFilePath(oldPath);
        }

        @Override
        public void doWork () {
            // No storage is given, so matching goes by device path; the item is marked downloaded
            // and its date is left alone.
            doRenameItem(oldPath, newNameExtensionLess, null, isDirectory, null, true);
        }

        @Override
        public void publishResult () {
            super.publishResult();
        }

    }




    /**
     * Base renamer: subclasses record the old row in prepare, doWork renames the matching item in
     * mAllItems and keeps a clone, and publishResult sorts mItems, notifies the change or move and
     * reports the parent folder to the activity.
     */
    public static abstract class AbstractItemRenamer implements AdapterCommand {

        protected WeakReference<IconifiedTextRecyclerViewAdapter> adapter;
        /**
         * Both indexes stay -1 when not found, and publishing notifies only when both were found.
         */
        protected int newIndex = -1;
        protected int oldIndex = -1;
        protected IconifiedListItem renamedItem;
        protected String oldPath;
        protected String newNameExtensionLess;
        protected boolean isDirectory;

        public AbstractItemRenamer (IconifiedTextRecyclerViewAdapter adapter,
                                    String oldPath, String newNameExtensionLess, boolean isDirectory) {
            this.adapter = new WeakReference<>(adapter);
            this.oldPath = oldPath;
            this.newNameExtensionLess = newNameExtensionLess;
            this.isDirectory = isDirectory;
        }

        @Override
        public void publishResult () {
            if (renamedItem == null)
                return;

            adapter.get().sortItemsSet(adapter.get().mItems);
            newIndex = adapter.get().mItems.indexOf(renamedItem);
            if (oldIndex > -1 && newIndex > -1) {
                if (oldIndex == newIndex)
                    adapter.get().notifyItemChanged(newIndex);
                else {
                    adapter.get().notifyItemChanged(oldIndex);
                    adapter.get().notifyItemMoved(oldIndex, newIndex);
                }
                // The folder comes from the device path; a path without a parent reports nothing.
                File file = new File(renamedItem.getPath_on_device());
                File parentFolder = file.getParentFile();
                if (parentFolder != null)
                    adapter.get().activity.onFolderContentsChanged(parentFolder.getPath());

            }

        }

        /**
         * Nothing is cleared; the weak reference and the renamed clone stay set.
         */
        @Override
        public void release () {
        }

        /**
         * Runs on the background thread from doWork and changes the items in mAllItems directly,
         * not copies.
         */
        protected void doRenameItem (String pathOfRenameItem, String newNameExtensionLess,
                                     CloudStorages cloudStorage, boolean isDirectory, Long changeDate, Boolean isDownloaded) {
            for (IconifiedListItem item : adapter.get().mAllItems) {
                // With a storage, an item matches when storage, cloud path ignoring case and
                // folder flag all agree; without one, only the device path is compared, ignoring
                // case.
                boolean renameCriterios = cloudStorage != null ?
                        (item.getCloudStorageType() != null && item.getCloudStorageType().equals(cloudStorage)) &&
                                pathOfRenameItem.equalsIgnoreCase(item.getPath_on_cloud()) &&
                                item.isFolder() == isDirectory :
                        pathOfRenameItem.equalsIgnoreCase(item.getPath_on_device());

                if (renameCriterios) {
                    // The item computes each new path and name from the extension-less new name.
                    item.setPath_on_cloud(item.get_path_on_cloud_for_rename(newNameExtensionLess));
                    item.setPath_on_device(item.get_path_on_device_for_rename(newNameExtensionLess));
                    item.setUser_visible_path(item.get_user_vissible_path_for_rename(newNameExtensionLess));

                    if (item.isCloudItem())
                        item.setTitleCloud(item.get_cloud_name_for_rename(newNameExtensionLess));

                    // A null flag keeps the current download state; the local renamer passes true
                    // and the cloud renamer its own value.
                    if (isDownloaded != null)
                        item.setIsDownloaded(isDownloaded);

                    item.setTitle(item.get_name_for_rename(newNameExtensionLess));

                    // Items that are not downloaded lose their crypt fields, and the files among
                    // them also get the None conflict state.
                    if (!item.isDownloaded() && !item.isFolder()) {
                        item.addConflictState(CloudFilesConflictStates.None);
                    }

                    if (!item.isDownloaded())
                        item.clearAllCryptFields();

                    // A positive change date updates the shown date and summary, unless the item
                    // is downloaded and has a local-modification conflict.
                    if (changeDate != null && changeDate > 0) {
                        if (!item.isDownloaded() ||
                                !item.getConflictStates().contains(CloudFilesConflictStates.LocalFileModified)) {
                            item.setDate(PridefenFileUtils.formatDate(adapter.get().activity, changeDate));
                            item.updateSummary();
                        }
                    }

                    // The clone is what publishResult uses to find the row; only the first match
                    // is renamed.
                    renamedItem = item.clone();

                    break;
                }
            }

            // A rename can make two entries equal, so duplicates are collapsed; the set loses
            // order, which the sort below restores.
            Set<IconifiedListItem> filteredDuplicatesItems = adapter.get().filterDuplicates(adapter.get().mAllItems);
            if (filteredDuplicatesItems.size() < adapter.get().mAllItems.size()) {
                adapter.get().mAllItems.clear();
                adapter.get().mAllItems.addAll(filteredDuplicatesItems);
                Log.i("encryption.UI", getClass().getSimpleName() + ", duplicate items were found during rename");
            }

            adapter.get().sortItemsSet(adapter.get().mAllItems);

        }

    }

    /**
     * Base for commands run after loading; only doWork is left to subclasses.
     */
    @SuppressWarnings("WeakerAccess")
    public static abstract class AfterLoadAbstractCommand implements AdapterCommand {
        WeakReference<IconifiedTextRecyclerViewAdapter> adapterWeakReference;

        /**
         * Must be called before release, because release uses the reference without a null check.
         */
        protected void setAdapter(IconifiedTextRecyclerViewAdapter adapter) {
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void prepare() {
            //intentionally empty
        }

        @Override
        public void publishResult() {
            //intentionally empty
        }

        @Override
        public void release() {
            adapterWeakReference.clear();
        }
    }

    /**
     * Does nothing in any phase, for places that need a command but no work.
     */
    public static class EmptyAfterLoadCommand extends AfterLoadAbstractCommand {
        @Override
        public void doWork() {
            //intentionally empty
        }
    }


}
