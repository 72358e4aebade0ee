/*
 * Shows the bookmarked items as a list, loaded by a BookmarksLoader under one fixed loader id. A
 * tap on an item becomes a local ACTION_NAVIGATE_TO broadcast that carries either a cloud location
 * or a device path. onActivityCreated, updateItems, restartLoader and onRefresh all restart that
 * same loader. onLoadFinished hands the loaded directories to processItemsWithCloudUIupdates and
 * then to the adapter, and onDataSetupFinished scrolls once to the file given by setSelectedItem.
 * From onResume to onPause the fragment listens for the bookmark update broadcast, and onDestroy
 * cancels the status update task and destroys the loader.
 */
package com.pridefen.uem.encryption.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.customview.EmptyView;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.fragments.updaters.BookmarkCryptUpdateTask;
import com.pridefen.uem.encryption.fragments.updaters.CloudOperationsUIUpdater;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.itemoptionsmenu.ItemOptionsMenu;
import com.pridefen.uem.encryption.loader.BookmarksLoader;
import com.pridefen.uem.encryption.loader.DirectoryContents;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;
import com.pridefen.uem.encryption.navigationpath.UISection;

import java.io.File;

/**
 * This fragment realize Bookmarks folder
 *
 */
public class BookmarksFragment extends BaseCPMListFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnBackKeyListener,
        View.OnClickListener {
    /**
     * Indicates loader
     */
    private final static int LOADER_ID = 775577;

    /**
     * Indicates item which sroll to when browser restarts.
     */
    private File selected;

    /**
     * Creates new BookmarksFragment instance
     *
     * @return - BookmarksFragment
     */
    static BookmarksFragment getInstance() {
        BookmarksFragment fr = new BookmarksFragment();
        return fr;

    }

    public BookmarksFragment() {
        // The menu panel is enabled here as well as in onCreate, so the flag is already set before
        // onCreate runs.
        setHasMenuPanel(true);
    }

    /**
     * Starts task that update bookmarks view.
     */
    protected void startUpdateDaemonTask() {
        // A new task starts only when there is no task yet or the last one has FINISHED. A PENDING
        // or RUNNING task is left alone, so repeated calls never queue a second task on the crypt
        // status executor.
        if (updateTask == null
                || updateTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            updateTask = new BookmarkCryptUpdateTask(this);
            updateTask
                    .executeOnExecutor(
                            ESExecutorManager.getCryptFileStatusUpdateTasksExecutor(),
                            new Void[]{null, null});
        }
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("encryption.UI", "BookmarksFragment ON CREATE");
        setHasMenuPanel(true);// enable menu
        // The section must be set before the updater lookup below and before super.onCreate,
        // because the cached UI updater is keyed by it.
        navigateDirection = UISection.Favorites;
        // When the fragment is re-created, the cached UI updater for this section already exists,
        // so it is pointed at this new instance. On a first creation, onViewCreated registers a
        // fresh updater instead.
        if (savedInstanceState != null) {
            EncryptionApplication
                    .getApplication()
                    .getCloudUIUpdatersCashHolder()
                    .updateFragmentApiProviderInUIUpdater(navigateDirection,
                            this);
        }

        super.onCreate(savedInstanceState);

    }

    /**
     * Called when the Activity has been created. This gives the Fragment an
     * opportunity to do initialization that depends upon the state of the
     * containing Activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restartLoader is used rather than initLoader, so the list is reloaded even if a loader
        // with this id survives from earlier.
        getLoaderManager().restartLoader(LOADER_ID, null, this);

    }

    /**
     * Called immediately after onCreateView() has returned, but before any
     * saved state has been restored in to the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        IntentFilter iff = new IntentFilter();
        iff.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iff.addAction(Intent.ACTION_MEDIA_EJECT);
        iff.addAction(Intent.ACTION_MEDIA_SHARED);
        iff.addAction(Intent.ACTION_MEDIA_REMOVED);
        iff.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iff.addDataScheme("file");

        setLoadingBackground();

        // A new CloudOperationsUIUpdater is registered only on first creation. After a state
        // restore, onCreate has already rebound the existing one.
        if (savedInstanceState == null) {
            EncryptionApplication
                    .getApplication()
                    .getCloudUIUpdatersCashHolder()
                    .addCloudUIUpdater(navigateDirection,
                            new CloudOperationsUIUpdater(this));
        }

        Log.i("encryption.UI", this.getClass().getSimpleName()
                + ".onViewCreated()");

    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally tied to Activity.onResume() of the containing Activity
     * lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The items are refreshed on each resume. The fragment then listens for the bookmark
        // update broadcast until onPause unregisters the listener.
        updateItemsLite();
        registerInterfaceDirectUpdateListener("com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION");
    }

    /**
     * Called when the fragment is no longer resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterInterfaceDirectUpdateListener();
    }

    /**
     * Called when the fragment is no longer started.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when the view previously created by onCreateView() has been
     * detached from the fragment. The next time the fragment needs to be
     * displayed, a new view will be created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Called to do final cleanup of the fragment's state.
     */
    @Override
    public void onDestroy() {
        Log.i("pridefen.encryption", "On DESTROY");
        // The task is cancelled with interruption and the field cleared, so a later
        // startUpdateDaemonTask would create a new task. The loader is destroyed only if
        // loaderManager was set.
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        updateTask = null;
        if (loaderManager != null) {
            loaderManager.destroyLoader(LOADER_ID);
        }
        super.onDestroy();
    }

    /**
     * Updates adapter items.
     */
    @Override
    public void updateItems() {
        // Updating the items always means a full reload through the loader, not an in-place
        // change.
        restartLoader();
    }

    /**
     * Sets selected item which scroll to when browser restarts.
     *
     * @param selected
     */
    public void setSelectedItem(File selected) {
        this.selected = selected;
    }

    /**
     * Called when the user presses back key on the device.
     */
    @Override
    public boolean onBackPressed() {
        // close menu options
        if (itemOptions != null && itemOptions.isShown()) {
            // Back is consumed by the first open layer, checked in this order: the item options
            // menu, then the expanded search view, then action mode. Returning false lets the
            // caller handle the back key itself.
            itemOptions.hideOptions();
            return true;
        }
        if (search.isActionViewExpanded()) {
            search.collapseActionView();
            return true;
        }
        // cancel action mode
        else if (isActionModeRunning()) {
            exitActionMode();
            return true;
        }

        return false;
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     */
    @Override
    public Loader<DirectoryContents> onCreateLoader(int id, Bundle args) {
        // The loading appearance is shown each time a loader is created, before any data arrives.
        if (emptyView != null) {
            emptyView.setAppearence(EmptyView.Appearence.Loading);
        }

        return new BookmarksLoader(activity);
    }

    /**
     * Called when a previously created loader has finished its load.
     */
    @Override
    public void onLoadFinished(Loader<DirectoryContents> loader,
                               DirectoryContents data) {

        if (recyclerView != null) {
            recyclerView.setEnabled(true);
        }
        // An empty result reads as "no entries" when no filter pattern is set, and as "nothing
        // found" while a filter is active.
        emptyViewAppearence = TextUtils.isEmpty(mFilterPattern)? EmptyView.Appearence.NoEntries : EmptyView.Appearence.NothingFound;

        // The first load builds the adapter. Later loads first cancel any pending item state
        // updates, so stale updates do not land on the replaced items.
        if (adapter == null) {
            initNewAdapter();
        } else {
            cancelUpdateItemStates();
        }

        processItemsWithCloudUIupdates(data.getDirectories());

        adapter.setItems(data.getDirectories(), false, "");

        // This flag is set only after the adapter holds the new items.
        loaderFinishedWork = true;

    }

    /**
     * When data set were set scroll to position which specified in bookmarks
     * holder
     */
    @Override
    public void onDataSetupFinished() {
        // The method returns early when no fragment manager is attached. It also returns, after
        // pending child transactions are flushed, if the fragment is being removed or is not
        // added.
        if (getFragmentManager() == null) {
            return;
        }
        getChildFragmentManager().executePendingTransactions();
        if (isRemoving()|| !isAdded()) {
            return;
        }

        super.onDataSetupFinished();
        // The saved selection is used once: the list scrolls to that file's adapter position, then
        // the selection is cleared so later reloads keep the user's own scroll position.
        if (selected != null) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(adapter
                        .getItemPosition(selected));
            }
            selected = null;
        }

    }

    /**
     * Save position which is first visible in list before navigating to another
     * fragment
     */
    @Override
    public void saveNavigationCache() {
        // The first visible position is stored under "scroll_to_position" in the navigation cache.
        // Its key is this section with a null path, since bookmarks have no folder path.
        int firstVisibleItem = getFirstVisibleItemPosition();
        NavigationCacheKey key = NavigationCacheKey.getinstance(
                getNavigateDirection(), null);
        Bundle data = new Bundle();
        data.putInt("scroll_to_position", firstVisibleItem);

        EncryptionApplication.getApplication().getNavigationCacheHolder()
                .putStorageState(key, data);
    }

    /**
     * Called when a previously created loader is being reset, and thus making
     * its data unavailable.
     */
    @Override
    public void onLoaderReset(Loader<DirectoryContents> loader) {

    }

    /**
     * Restarts the loader which asynchronously (re)loads contents of Bookmarks
     * View.
     */
    @Override
    public void restartLoader() {
        // The request is ignored while the fragment is not added. Nothing is reloaded in that
        // case, and only a debug line is logged.
        if (!isAdded()) {
            Log.d("pridefen.encryption",
                    "BookmarksFragment restartLoader() rejected");
            return;
        }
        updateEmptyViewVisibility();
        getLoaderManager().restartLoader(LOADER_ID, null, BookmarksFragment.this);
        Log.d("pridefen.encryption", "BookmarksFragment restartLoader()");
    }

    /**
     * Updates state of option button's due selected items
     */
    @Override
    public void updateActionButtons() {
        // Each multiselect button is enabled from what the adapter reports about the current items
        // and selection, so this must run again after every checkbox change. Unbookmark and
        // deselect-all both need at least one selected item.
        if (adapter == null) {
            return;
        }
        View view = getMultiselectMenu();
        view.findViewById(R.id.action_encrypt).setEnabled( adapter.hasEncryptable() );
        view.findViewById(R.id.action_encrypt_with).setEnabled( adapter.hasEncryptableWith() );
        view.findViewById(R.id.action_decrypt).setEnabled( adapter.hasEncrypted() );
        view.findViewById(R.id.action_send).setEnabled( adapter.hasSendable() );
        view.findViewById(R.id.action_selectall).setEnabled( adapter.hasNonSelected() );
        view.findViewById(R.id.action_deselectall).setEnabled( adapter.hasAnySelected() );
        view.findViewById(R.id.action_unbookmark).setEnabled( adapter.hasAnySelected() );
        view.findViewById(R.id.action_copy).setEnabled( adapter.hasAnyForCopyAvailable() );
        view.findViewById(R.id.action_move).setEnabled( adapter.hasAnyForMoveAvailable() );
        view.findViewById(R.id.action_upload).setEnabled( adapter.hasUploadable() );
        view.findViewById(R.id.action_download).setEnabled( adapter.hasDownloadable() );
		view.findViewById(R.id.action_delete).setEnabled(adapter.hasAnyDeletable());

        // The menu view is invalidated so that the new enabled states are redrawn.
        getMultiselectMenu().invalidate();
    }

    /**
     * Called when an item in the list has been clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    /**
     * Called when item is pressed for a long time.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                   final int position, long id) {
        // During action mode a long click is not consumed and no options menu is built.
        if (isActionModeRunning()) {
            return false;
        }

        if (itemOptions != null && itemOptions.isShown()) {
            itemOptions.hideOptions();
        }

        final IconifiedListItem item = (IconifiedListItem) adapter
                .getItem(position);

        ItemOptionsMenu.ESItemOptionsClickHandler itemOptionsClickHandler = new ItemOptionsMenu.ESItemOptionsClickHandler(
                activity, item, getChildFragmentManager());

        itemOptions = new ItemOptionsMenu(view,
                item.getItemOptionsList(), itemOptionsClickHandler);

        Rect rc = new Rect();
        view.getGlobalVisibleRect(rc);
        // When the row is only partly visible, the list is scrolled to it instead of showing the
        // menu, and the position is stored as the list's tag. This happens whenever the row is at
        // or past the last visible position; at the top edge it depends on the check below.
        if (rc.height() < view.getHeight()) {
            if (position >= parent.getLastVisiblePosition()) {
                final ListView listView = (ListView) parent;
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(position);
                    }
                });
                parent.setTag(Integer.valueOf(position));
                return true;
            } else if (position <= parent.getFirstVisiblePosition()) {
                // At the top edge the list scrolls only if less than 70% of the row shows. For
                // example, a 100 px row with 60 px visible is scrolled, while one with 80 px
                // visible opens the menu directly.
                if (rc.height() < view.getHeight() * 0.7f) {
                    final ListView listView = (ListView) parent;
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.smoothScrollToPosition(position);
                        }
                    });
                    parent.setTag(Integer.valueOf(position));
                    return true;
                } else {
                    itemOptions.showOptions();
                }
            }

        } else {
            itemOptions.showOptions();
        }
        return true;
    }

    @Override
    public File getCurrentFolder() {
        // No single folder backs this view, so no current folder is reported.
        return null;
    }

    @Override
    public int getMenuConfigArrayResId() {
        return R.array.bookamrk_multiselect_menu;
    }

    /**
     * Called when user pulls down a list to refresh.
     */
    @Override
    public void onRefresh() {
        // A refresh is refused while any item is busy: the spinner is stopped and a toast is
        // shown. Otherwise the loader restarts with the loading appearance.
        if (adapter != null && adapter.isAnyBusy()) {
            if (swipeRefreshList.isRefreshing()) {
                swipeRefreshList.setRefreshing(false);
            }
            showToast(getContext(),
                    getString(R.string.files_are_busy_update_unavailable));
            return;
        }
        if (emptyView != null)
            emptyView.setAppearence(EmptyView.Appearence.Loading);
        getLoaderManager().restartLoader(LOADER_ID, null, BookmarksFragment.this);
    }

    /**
     * Called when an item from the list has been pressed for a long time.
     *
     * @param view
     */
    @Override
    public boolean onLongClick(View view) {
        if (isActionModeRunning()) {
            return false;
        }

        // getChildAdapterPosition gives -1, which equals INVALID_POSITION, when the view has no
        // bound adapter position. In that case the long click is still consumed but nothing opens.
        final int position = recyclerView.getChildAdapterPosition(view);

        if ( position == ListView.INVALID_POSITION ){
            return true;
        }

        if (itemOptions != null && itemOptions.isShown()) {
            itemOptions.hideOptions();
        }

        final IconifiedListItem item = (IconifiedListItem) adapter
                .getItem(position);

        ItemOptionsMenu.ESItemOptionsClickHandler itemOptionsClickHandler = new ItemOptionsMenu.ESItemOptionsClickHandler(
                activity, item, getChildFragmentManager());

        itemOptions = new ItemOptionsMenu(view,
                item.getItemOptionsList(), itemOptionsClickHandler);

        // The menu is shown at once only when isItemViewPositionCorrected returns false for this
        // row and position.
        if ( ! isItemViewPositionCorrected(position, view) ) {
            itemOptions.showOptions();
        }
        return true;
    }

    /**
     * Called when item of the list is clicked
     * @param view
     */
    @Override
    public void onClick(View view) {
        final int position = recyclerView.getChildAdapterPosition(view);


        // A negative position means the view is not bound to an item, so the click is ignored.
        if (position < 0) {
            return;
        }
        // A click while the options menu is open only closes the menu and does nothing else.
        if (itemOptions != null && itemOptions.isShown()) {
            itemOptions.hideOptions();
            return;
        }

        // In action mode a click flips both the row's checkbox and the adapter's checked state,
        // then refreshes the buttons that depend on the selection.
        if (isActionModeRunning()) {
            boolean checked = adapter.isChecked(position);
            CheckBox cb = (CheckBox) view.findViewById(R.id.item_checkbox);
            cb.setChecked(!checked);
            adapter.setChecked(position, !checked);
            updateActionButtons();

            return;
        }

        //click on item
        IconifiedListItem clickedItem = (IconifiedListItem) adapter.getItems().get(position);
        if (clickedItem == null) {
            return;
        }
        Intent intent = new Intent("com.PrideFenEncryption.ACTION_NAVIGATE_TO");

        // Cloud items navigate by their cloud location. Network path types send the user-visible
        // path together with the path of IDs. Other types send the cloud path under the
        // "path_on_device" key.
        if (clickedItem.getCloudStorageType()!=null) {
            // Cloud file -- navigate to cloud
            if (clickedItem.getCloudStorageType().getPathType().equals(CloudPathType.Network)) {
                intent.putExtra("network_path", new NetworkPathInfo(clickedItem.getUser_visible_path(),
                        clickedItem.getPath_of_IDs()));
            }else{
                intent.putExtra("path_on_device", clickedItem.getPath_on_cloud());
            }
            intent.putExtra("selected_is_folder", clickedItem.isFolder());

            // A folder is browsed into, while a file is navigated to with Goto.
            if(clickedItem.isFolder()){
                intent.putExtra("navigation_type", NavigationType.BrowseInto);
            }else {
                intent.putExtra("navigation_type", NavigationType.Goto);
            }
            intent.putExtra("storage_type", clickedItem.getStorageType());
            intent.putExtra("cloud_type", clickedItem.getCloudStorageType());
            intent.putExtra("navigate_with_history", true);

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(view.getContext());
            manager.sendBroadcast(intent);
        }else {
            // A local item is navigated to only while its file still exists on the device.
            final File file = new File(clickedItem.getPath_on_device());
            if (file != null && file.exists()) {

                intent.putExtra("path_on_device", file.getPath());

                if(clickedItem.isFolder()){
                    intent.putExtra("navigation_type", NavigationType.BrowseInto);
                }else {
                    intent.putExtra("navigation_type", NavigationType.Goto);
                }
                intent.putExtra("storage_type", clickedItem.getStorageType());
                intent.putExtra("navigate_with_history", true);

                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(view.getContext());
                manager.sendBroadcast(intent);
            } else {

                // For a missing file, a FileNotExistsDialog is added with the path. The commit
                // allows state loss, so it does not throw if the state was already saved.
                FileNotExistsDialog fileNotExistsDialog = new FileNotExistsDialog();
                Bundle data = new Bundle();
                data.putString("path_on_device", file.getPath());
                fileNotExistsDialog.setArguments(data);
                getFragmentManager().beginTransaction()
                        .add(fileNotExistsDialog, null).commitAllowingStateLoss();
            }
        }
        // The keyboard is hidden after every click that reaches this point, whichever branch ran.
        hideKeyboard();
    }

}
