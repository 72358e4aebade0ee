/*
 * Shows the list of decrypted entries and keeps it in step with the rest of the app. A loader
 * fetches the entries, and onLoadFinished hands the loaded files to the adapter. restartLoader
 * first puts the adapter into an init state. While the adapter is in that state, single-item
 * insert and remove broadcasts are parked in its caches, and onDataSetupFinished replays them when
 * it runs. A long click opens an item options menu, scrolling first when the row is clipped. A
 * click either toggles selection in action mode or broadcasts a navigate-to request for the item's
 * location. Receivers are registered and unregistered in paired lifecycle callbacks.
 */
package com.pridefen.uem.encryption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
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
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.fragments.updaters.CloudOperationsUIUpdater;
import com.pridefen.uem.encryption.fragments.updaters.DecryptedsCryptUpdatetask;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.itemoptionsmenu.ItemOptionsMenu;
import com.pridefen.uem.encryption.loader.DecryptedEntriesLoader;
import com.pridefen.uem.encryption.loader.DirectoryContents;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;
import com.pridefen.uem.encryption.navigationpath.UISection;

import java.io.File;

/**
 * Acts as its own click, long-click and back-key handler, so every item view and the host activity
 * route input back into the methods below.
 */
public class DecryptedFilesFragment extends BaseCPMListFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, OnBackKeyListener, View.OnClickListener {

	/**
	 * Starting, restarting and destroying the loader all use this same id, so they always address
	 * the one decrypted-entries loader.
	 */
	private static final int LOADER_ID = 775588;

	/**
	 * Returns a fresh instance on each call, with no arguments bundle.
	 */
	public static DecryptedFilesFragment getInstance() {
		return new DecryptedFilesFragment();
	}

	/**
	 * File to scroll to after the next data setup; onDataSetupFinished clears it after use, so the
	 * scroll happens only once.
	 */
	private File selected;
	// Receiver for handling LIST CHANGES BROADCASTS after actual data is loaded
	private BroadcastReceiver adapterIRUreceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Read before the action is checked; removals by path may not carry this extra, so
			// item can be null here.
			IconifiedListItem item = intent.getParcelableExtra("extra_item");

			// Must match the actions added to the filter in onViewCreated; any other action falls
			// through both branches and is ignored.
			if (action.equals("com.pridefen.enryption.broadcast.INSERT_SINGLEITEM_ACTION")) {

				handleInsertAction(item);

			} else if (action.equals("com.pridefen.enryption.broadcast.REMOVE_SINGLEITEM_ACTION")) {

				// in case of removal there are two options:
				// item can be that really exists and can be passed from intent or may not exist in application,
				// so we can pass string with item's path, that covers decrypteds deletions,
				// and cloud deletions can be covered by adding cloud storage type parameter
				Log.i("pridefen.encryption", getClass().getSimpleName() + action + " is received");
				// Both extras are required. If only one is present, control falls through to the
				// item-based removal, which just logs and returns when no item extra was sent.
				if (intent.hasExtra("extra_item_cloud")
						&& intent.hasExtra("extra_item_path")) {

					// handle removal of item which is not existing on the app
					handleRemoveAction(intent.getStringExtra("extra_item_path"),
							(CloudStorages) intent.getSerializableExtra("extra_item_cloud"));
					// Stops the item-based removal below from also running for the same broadcast.
					return;
				}

				// handle removal of item existing on the app
				handleRemoveAction(item);
			}
		}

		/**
		 * Handles insert item action, caching the item while the adapter is initializing
		 */
		private void handleInsertAction(IconifiedListItem item) {

			// With no adapter the item is neither inserted nor cached, so this broadcast is lost.
			if (getAdapter() == null) {

				Log.i("pridefen.encryption", getClass().getSimpleName() + " handleInsertAction, adapter is null");
				return;
			}

			if (item == null) {

				Log.i("pridefen.encryption", getClass().getSimpleName() + " handleInsertAction, item is null");
				return;
			}

			// restartLoader turns the init state on. Caching here keeps the item from being
			// overwritten when onLoadFinished replaces the list through setDecryptedItems;
			// onDataSetupFinished inserts it afterwards.
			if (getAdapter().isInInitState()) {

				// when adapter is under init, we must wait for it
				// because broadcast can come earlyer that init, so the result
				// will be useless, so lets save items to cache here
				getAdapter().saveToInsertCache(item);
			} else {

				getAdapter().insertItem(item, false);
			}
		}

		/**
		 * Handles remove action for existing item
		 */
		private void handleRemoveAction(IconifiedListItem item) {

			if (getAdapter() == null) {

				Log.i("pridefen.encryption", getClass().getSimpleName() + " handleRemoveAction, adapter is null");
				return;
			}

			if (item == null) {

				Log.i("pridefen.encryption", getClass().getSimpleName() + " handleRemoveAction, item is null");
				return;
			}

			// Mirrors the insert path: the removal is queued, and onDataSetupFinished drains the
			// queue through removeCachedWithCommandsItems.
			if (getAdapter().isInInitState()) {

				// when adapter is under init, we must wait for it
				// because broadcast can come earlyer that init, so the result
				// will be useless, so lets save items to cache here
				getAdapter().saveToRemoveCache(item);

			} else {

				getAdapter().removeItem(item);
				Log.i("pridefen.encryption", getClass().getSimpleName() + " handleRemoveAction, remove is initiated");
			}
		}

		/**
		 * Handles removal only for the 'best purpose' i.e. searches and removes item from the adapter by passed location
		 */
		private void handleRemoveAction(String itemPath, CloudStorages cloudStorages) {

			// Unlike the item-based variant, this one never checks the init state, so it always
			// acts on whatever list the adapter holds at that moment.
			if (getAdapter() == null) {

				return;
			}

			getAdapter().removeItem(itemPath, cloudStorages);
		}
	};

	@Override
	protected void startUpdateDaemonTask() {

		// At most one task is run at a time: a new one is created only when there is none or the
		// previous one has finished. A pending or running task is left alone.
		if (updateTask == null || updateTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			updateTask = new DecryptedsCryptUpdatetask(this);
			updateTask.executeOnExecutor(ESExecutorManager.getCryptFileStatusUpdateTasksExecutor(), null, null);
		}
	}

	public DecryptedFilesFragment() {

		// onCreate sets the same flag again.
		setHasMenuPanel(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("encryption.UI", "DecryptedFragment ON CREATE");
		setHasMenuPanel(true);
		// Must be set before the cache-holder call below, which uses it as the key for this
		// section's updater.
		navigateDirection = UISection.Decrypted;

		// check if it is rotation of the app, if it is then updater may be alive, so lets retrive it
		if (savedInstanceState != null) {

			// Saved state is present only when the fragment is recreated. In that case the updater
			// kept in the application-level holder is rebound to this new instance. On a first
			// creation, onViewCreated adds the updater instead.
			EncryptionApplication.getApplication().getCloudUIUpdatersCashHolder().updateFragmentApiProviderInUIUpdater(navigateDirection,
																																this);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// restartLoader, not initLoader, so every activity creation starts a fresh load under the
		// same id.
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addDataScheme("file");

		getSdCardPath();
		setLoadingBackground();

		Log.i("encryption.UI", getClass().getSimpleName() + ".onViewCreated()");
		// The adapter is a field, so it survives view recreation and is built only once;
		// onLoadFinished applies the same null guard.
		if (adapter == null) {

			initNewAdapter();
		}

		// register insert add action brodcast receiver
		// for adapter modifications
		IntentFilter adapterIntentfilter = new IntentFilter();
		adapterIntentfilter.addAction("com.pridefen.enryption.broadcast.INSERT_SINGLEITEM_ACTION");
		adapterIntentfilter.addAction("com.pridefen.enryption.broadcast.REMOVE_SINGLEITEM_ACTION");
		// From API 33 a runtime receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, while older versions use
		// the plain overload. onDestroyView unregisters it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getContext().registerReceiver(adapterIRUreceiver, adapterIntentfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getContext().registerReceiver(adapterIRUreceiver, adapterIntentfilter);
		}

		// add cloud UI updater if not yet added
		if (savedInstanceState == null) {

			// Only on first creation; a recreated fragment reuses the existing updater through the
			// rebind in onCreate.
			EncryptionApplication.getApplication().getCloudUIUpdatersCashHolder()
							.addCloudUIUpdater(navigateDirection, new CloudOperationsUIUpdater(this));
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Registered here and removed in onPause, so list-update and bookmark broadcasts reach
		// this fragment only while it is resumed.
		registerInterfaceDirectUpdateListener("com.pridefen.enryption.broadcast.UPDATE_DECRYPTEDS_LIST_ACTION");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshItemMarkedStatesReceiver,
				new IntentFilter("com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION"));
	}

	@Override
	public void onPause() {

		super.onPause();

		// Unregistering a receiver that is not registered throws IllegalArgumentException; it is
		// logged as a warning instead of crashing the pause.
		try {

			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshItemMarkedStatesReceiver);
		} catch (IllegalArgumentException ex) {

			Log.w("pridefen.encryption", "refreshItemMarkedStatesReceiver: " + ex.getLocalizedMessage());
		}

		unregisterInterfaceDirectUpdateListener();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {

			// Same guard as in onPause, for the receiver registered in onViewCreated.
			getContext().unregisterReceiver(adapterIRUreceiver);
		} catch (IllegalArgumentException ex) {

			Log.w("pridefen.encryption", "adapterIRUreceiver: " + ex.getLocalizedMessage());
		}
	}

	@Override
	public void onDestroy() {

		Log.i("pridefen.encryption", "On DESTROY");
		if (updateTask != null) {

			// cancel(true) may interrupt the running task. Nulling the field below lets
			// startUpdateDaemonTask create a new one.
			updateTask.cancel(true);
		}

		updateTask = null;

		if (loaderManager != null) {

			loaderManager.destroyLoader(LOADER_ID);
		}

		super.onDestroy();
	}

	@Override
	public void updateItems() {

		restartLoader();
	}

	public void setSelectedItem(File selected) {

		this.selected = selected;
	}

	@Override
	public boolean onBackPressed() {

		// Checked in priority order: an open options menu, then an expanded search view, then
		// action mode. Returning true consumes the back press, and false leaves it to default
		// handling.
		if (itemOptions != null && itemOptions.isShown()) {
			itemOptions.hideOptions();
			return true;
		} else if (search.isActionViewExpanded()) {

			search.collapseActionView();
			return true;
		} else if (isActionModeRunning()) {

			exitActionMode();
			return true;
		}

		return false;
	}

	@Override
	public Loader<DirectoryContents> onCreateLoader(int id, Bundle args) {

		if (emptyView != null) {

			// Shows the loading state for the time the loader takes to deliver results.
			emptyView.setAppearence(EmptyView.Appearence.Loading);
		}
		Loader<DirectoryContents> loader = new DecryptedEntriesLoader(activity);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<DirectoryContents> loader, DirectoryContents items) {

		if (recyclerView != null) {
			recyclerView.setEnabled(true);
		}

		// With no filter text an empty list reads as NoEntries, and with a filter it reads as
		// NothingFound. For example, an empty mFilterPattern gives NoEntries, while "abc" gives
		// NothingFound.
		emptyViewAppearence = TextUtils.isEmpty(mFilterPattern) ? EmptyView.Appearence.NoEntries : EmptyView.Appearence.NothingFound;

		if (adapter == null) {
			initNewAdapter();
		} else {

			// Pending item-state updates are cancelled before the adapter's data is replaced.
			cancelUpdateItemStates();
		}

		// Pending cloud UI state is applied to the loaded files before the adapter receives them.
		processItemsWithCloudUIupdates(items.getFiles());
		adapter.setDecryptedItems(items.getFiles(), false);
		loaderFinishedWork = true;
	}

	@Override
	public void onLoaderReset(Loader<DirectoryContents> loader) {

		Log.i("pridefen.encryption", getClass().getSimpleName() + " loader reset initiated");
	}

	@Override
	public void saveNavigationCache() {

		// The second key part is null, matching getCurrentFolder, which returns null for this
		// list. The bundle is read, updated and written back, so its other keys are kept.
		NavigationCacheKey cacheKey = NavigationCacheKey.getinstance(getNavigateDirection(), null);
		Bundle bundle = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(cacheKey);
		bundle.putInt("scroll_to_position", getFirstVisibleItemPosition());
		EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(cacheKey, bundle);
	}

	@Override
	public void restartLoader() {

		// A detached fragment has no usable loader manager, so the request is dropped and the
		// adapter's init state is left untouched.
		if (!isAdded()) {

			Log.i("pridefen.encryption", getClass().getSimpleName() + " restart loader requested, not added, aborting");
			return;
		}

		// put the adapter into init state until the new data is loaded
		if (getAdapter() != null) {
			// From here until onDataSetupFinished, insert and remove broadcasts are cached instead
			// of applied.
			getAdapter().setInInitState(true);
		}

		updateEmptyViewVisibility();
		getLoaderManager().restartLoader(LOADER_ID, null, this);
		Log.d("pridefen.encryption", getClass().getSimpleName() + " restartLoader()");
	}

	@Override
	public void updateActionButtons() {

		if (adapter == null) {

			return;
		}

		// Each multiselect action is enabled from an adapter query over the current selection; the
		// invalidate call at the end redraws the menu with the new states.
		getMultiselectMenu().findViewById(R.id.action_encrypt).setEnabled(adapter.hasEncryptable());
		getMultiselectMenu().findViewById(R.id.action_encrypt_with).setEnabled(adapter.hasEncryptableWith());
		getMultiselectMenu().findViewById(R.id.action_send).setEnabled(adapter.hasSendable());
		getMultiselectMenu().findViewById(R.id.action_delete).setEnabled(adapter.hasAnyDeletable());
		getMultiselectMenu().findViewById(R.id.action_selectall).setEnabled(adapter.hasNonSelected());
		getMultiselectMenu().findViewById(R.id.action_deselectall).setEnabled(adapter.hasAnySelected());
		getMultiselectMenu().findViewById(R.id.action_clear).setEnabled(adapter.hasAnySelected());
		getMultiselectMenu().findViewById(R.id.action_copy).setEnabled(adapter.hasAnyForCopyAvailable());
		getMultiselectMenu().findViewById(R.id.action_move).setEnabled(adapter.hasAnyForMoveAvailable());

		getMultiselectMenu().findViewById(R.id.action_upload).setEnabled(adapter.hasUploadable());
		getMultiselectMenu().findViewById(R.id.action_download).setEnabled(adapter.hasDownloadable());

		getMultiselectMenu().findViewById(R.id.action_bookmark).setEnabled(adapter.isSelectedAnyUnBokmarked());
		getMultiselectMenu().findViewById(R.id.action_unbookmark).setEnabled(adapter.isSelectedAnyBokmarked());
		
		getMultiselectMenu().invalidate();
	}

    @Override
    public void onDataSetupFinished() {

        // A detached fragment has no fragment manager, so nothing here can run.
        if (getFragmentManager() == null) return;

        // Pending child transactions are flushed before isRemoving and isAdded are checked, so
        // those checks see the settled state.
        getChildFragmentManager().executePendingTransactions();

        if (!isRemoving() && isAdded()) {

            super.onDataSetupFinished();
            if (selected != null) {

                if (recyclerView != null) {
                    // Scrolls to the remembered file's position. selected is cleared even when
                    // recyclerView is null.
                    recyclerView.scrollToPosition(adapter.getItemPosition(selected));
                }
                selected = null;
            }

            // Cached inserts are replayed before cached removals.
            if (getAdapter().hasItemsToInsertInCache()) {

                getAdapter().insetItemsFromCache();
            }

            if (getAdapter().hasItemsToRemoveInCommandsCache()) {

                getAdapter().removeCachedWithCommandsItems();
            }
        }
    }

	/**
	 * Intentionally empty; item taps are handled in onClick.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {

		if (isActionModeRunning()) {

			return false;
		}

		if (itemOptions != null && itemOptions.isShown()) {

			itemOptions.hideOptions();
		}

		// Builds the options menu for the pressed row. Whether it opens now or after a scroll
		// depends on how much of the row is visible.
		IconifiedListItem item = (IconifiedListItem) adapter.getItem(position);
		ItemOptionsMenu.ESItemOptionsClickHandler optionsHandler = new ItemOptionsMenu.ESItemOptionsClickHandler(activity, item, getChildFragmentManager());
		itemOptions = new ItemOptionsMenu(view, item.getItemOptionsList(), optionsHandler);

		Rect r = new Rect();
		view.getGlobalVisibleRect(r);

		// A visible rect shorter than the view means the row is clipped. For example, with a 100
		// px row, 60 px visible near the top is below 70, so the list scrolls first; 80 px visible
		// shows the options at once.
		if (r.height() < view.getHeight()) {

			if (position >= parent.getLastVisiblePosition()) {

				final ListView list = (ListView) parent;

				// scroll to safe visibility
				list.post(new Runnable() {
					@Override
					public void run() {
						list.smoothScrollToPosition(position);
					}
				});
				// The list scrolls without opening the options here, and the position is kept as
				// the parent's tag.
				parent.setTag(position);
			} else if (position <= parent.getFirstVisiblePosition()){

				if ( r.height() < view.getHeight() * 0.7f ) {	// less than 70% of item is visible, scroll first

					final ListView list = (ListView) parent;
					// scroll to safe visibility
					list.post(new Runnable() {
						@Override
						public void run() {
							list.smoothScrollToPosition(position);
						}
					});
					parent.setTag(position);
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

		return null;
	}

	@Override
	public int getMenuConfigArrayResId() {

		return R.array.decrypted_multiselect_menu;
	}

	@Override
	public void onRefresh() {

		if (adapter != null && adapter.isAnyBusy()) {

			if (swipeRefreshList.isRefreshing()) {
				swipeRefreshList.setRefreshing(false);
			}
			showToast(getContext(), getString(R.string.files_are_busy_update_unavailable));
			return;
		}

		if (emptyView != null) {

			emptyView.setAppearence(EmptyView.Appearence.Loading);
		}

		stopUpdateDaemonTask();
		restartLoader();
	}

	@Override
	public boolean onLongClick(View v) {

		if (isActionModeRunning()) {

			return false;
		}

		int position = recyclerView.getChildAdapterPosition(v);

        // -1 means the view has no adapter position, such as during a layout change; the long
        // click is consumed without opening anything.
        if (position == -1) return true;

		if (itemOptions != null && itemOptions.isShown()) {

			itemOptions.hideOptions();
		}

		IconifiedListItem item = (IconifiedListItem) adapter.getItem(position);
		ItemOptionsMenu.ESItemOptionsClickHandler optionsHandler = new ItemOptionsMenu.ESItemOptionsClickHandler(activity, item, getChildFragmentManager());
		itemOptions = new ItemOptionsMenu(v, item.getItemOptionsList(), optionsHandler);
		// When the base method does not report a position correction, the options open at once.
		if (!isItemViewPositionCorrected(position, v)) {

			itemOptions.showOptions();
		}

		return true;
	}

	@Override
	public void onClick(View v) {

		int position = recyclerView.getChildAdapterPosition(v);

		// A negative position means the view is not bound to an item, so the click is ignored.
		if (position < 0) return;
		
		// While the options menu is open, a click only closes it.
		if (itemOptions != null && itemOptions.isShown()) {

			itemOptions.hideOptions();
			return;
		}

		if (isActionModeRunning()) {

			// Toggles both the adapter's check state and the visible checkbox, then refreshes
			// which multiselect actions are enabled.
			boolean currentState = adapter.isChecked(position);

			adapter.setChecked(position, !currentState);

			CheckBox cb = (CheckBox) v.findViewById(R.id.item_checkbox);
			cb.setChecked(!currentState);
			updateActionButtons();
		}
		else {

			IconifiedListItem item = (IconifiedListItem) adapter.getItems().get(position);
			if (item == null) return;

			// Navigation is requested by a local broadcast; the receiver decides where to go from
			// the extras below.
			Intent intent = new Intent("com.PrideFenEncryption.ACTION_NAVIGATE_TO");

			if (item.getCloudStorageType() != null) {

				// Network clouds are addressed by the visible path plus the path of IDs. Other
				// cloud types pass the cloud path under the same key used for device paths.
				if ( item.getCloudStorageType().getPathType().equals(CloudPathType.Network)) {

					NetworkPathInfo netInfo = new NetworkPathInfo(item.getUser_visible_path(),
							item.getPath_of_IDs());

					intent.putExtra("network_path", netInfo);
				}
				else {

					intent.putExtra("path_on_device", item.getPath_on_cloud());
				}

				// EXTRAS NEEDED TO IDENTIFY CLOUD FILE FOLDER
				intent.putExtra("selected_is_folder", item.isFolder());
				intent.putExtra("navigation_type", NavigationType.Goto);

				// EXTRA NEEDED TO BE SENT IN NAVIGATE REQUEST BROADCAST
				intent.putExtra("storage_type", item.getStorageType());
				intent.putExtra("cloud_type", item.getCloudStorageType());
				intent.putExtra("navigate_with_history", true);
				LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);

			} else {

				File file = new File(item.getPath_on_device());
				// Local items are navigated to only when the file still exists. Otherwise a dialog
				// shows the missing path, committed with state loss allowed so it does not throw
				// after the state has been saved.
				if (file.exists()) {

					intent.putExtra("path_on_device", file.getPath());
					intent.putExtra("navigation_type", NavigationType.Goto);
					intent.putExtra("storage_type", item.getStorageType());
					intent.putExtra("navigate_with_history", true);

					LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
				} else {
					FileNotExistsDialog md = new FileNotExistsDialog();
					Bundle arg = new Bundle();
					arg.putString("path_on_device", file.getPath());
					md.setArguments(arg);
					getFragmentManager().beginTransaction().add(md, null).commitAllowingStateLoss();
				}
			}

			// Runs after either a navigation request or the missing-file dialog.
			hideKeyboard();
		}
	}
}
