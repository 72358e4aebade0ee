/*
 * Shows one folder on internal or external device storage as a list, loaded by a DirectoryLoader
 * and handed to the inherited adapter. The static bundle helpers build the arguments that onCreate
 * reads: the start folder, home folder, preselected item, offset and storage type. onCreate also
 * maps the storage type to the UI section used for navigation and caching. Tapping a folder asks
 * the navigator for a new browse step, while tapping a file opens it, going through key or warning
 * dialogs first when it is encrypted. Broadcast receivers keep the list current when bookmarks
 * change or a folder is created.
 */
package com.pridefen.uem.encryption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.customview.EmptyView;
import com.pridefen.uem.encryption.customview.ViewLatcher;
import com.pridefen.uem.encryption.dialog.CreateFolderDialog;
import com.pridefen.uem.encryption.dialog.KeyIssueDialog;
import com.pridefen.uem.encryption.dialog.WriteAccesDialog;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.fragments.updaters.DeviceCryptUpdateTask;
import com.pridefen.uem.encryption.interfaces.TreeStructureChangeListener;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.itemoptionsmenu.ItemOptionsMenu;
import com.pridefen.uem.encryption.loader.AbstractESLoader;
import com.pridefen.uem.encryption.loader.DirectoryContents;
import com.pridefen.uem.encryption.loader.DirectoryLoader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.engine.NavigationScrollInfoHolder;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.service.MediaStoreUpdateService;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class FileManagerFragment extends BaseCPMListFragment {

    /**
     * Argument key under which the navigation bundle helpers store the StorageType that onCreate
     * reads back.
     */
    public static final String KEY_STORAGE_TYPE = "storage_type";
    /**
     * A fixed id for the directory loader, so restartLoader and onDestroy act on the same loader
     * instance.
     */
    private static final int LOADER_ID = 775566;
    private Handler handler;
    /**
     * Found in onCreateOptionsMenu; updateMenuItems and onDataSetupFinished check it for null
     * because they can run before the menu exists.
     */
    private MenuItem createFolder;
    /**
     * Written to the saved instance state under "dialogId"; -1 is its starting value.
     */
    private int dialogID = -1;
    /**
     * Fallback folder when no current folder is known; updateCurrentHome sets it to the primary
     * external storage directory from onViewCreated.
     */
    private File HOME;
    /**
     * Redraws the rows when a bookmark change is broadcast, so bookmark marks update without
     * reloading the folder; registered in onActivityCreated and removed in onStop.
     */
    private final BroadcastReceiver updateBookmarsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive before the adapter exists or after the fragment is
            // detached, so both cases are ignored.
            if (adapter != null && isAdded()) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * No arguments are set here, so the caller must call setArguments before onCreate runs,
     * because onCreate reads its values from them.
     */
    static FileManagerFragment getInstance() {
        return new FileManagerFragment();
    }

    public FileManagerFragment() {
        setHasMenuPanel(true);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void startUpdateDaemonTask() {
        // Only one status update task runs at a time: a new one starts only when none exists or
        // the last one has finished, and a pending or running task is left alone.
        if (updateTask == null || updateTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            updateTask = new DeviceCryptUpdateTask(FileManagerFragment.this);
            // Runs on the shared crypt status executor instead of AsyncTask's default serial
            // executor.
            updateTask.executeOnExecutor(ESExecutorManager.getCryptFileStatusUpdateTasksExecutor(), null, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These keys match getBundle; currentFolder and root_folder are paths, and selected_name
        // may be null.
        String currentFolder = getArguments().getString("currentFolder");
        mCurrentFolder = new File(currentFolder);
        String homeFolder = getArguments().getString("root_folder");
        this.homeFolder = new File(homeFolder);
        String selectedItem = getArguments().getString("selected_name");
        if (selectedItem != null) {
            // The selected name is resolved inside the current folder, e.g. folder /sdcard/Docs
            // and name a.txt give /sdcard/Docs/a.txt.
            selected = new File(mCurrentFolder, selectedItem);
        }
        offset = getArguments().getInt("from_top_offset");

        StorageType storageType = (StorageType) getArguments().getSerializable(KEY_STORAGE_TYPE);

        this.storageType = storageType;

        // Maps the storage type to the navigation section; any value other than Internal or
        // External falls back to the internal storage section.
        switch (storageType) {
            case Internal:
                this.navigateDirection = UISection.InternalStorage;
                break;
            case External:
                this.navigateDirection = UISection.ExternalStorage;
                break;
            default:
                this.navigateDirection = UISection.InternalStorage;
                break;
        }

        // Releases cached cloud UI updater resources before the base class onCreate runs.
        EncryptionApplication.getApplication().getCloudUIUpdatersCashHolder().releaseResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // HOME must be set first, because the fallback below assigns it when no folder is known.
        updateCurrentHome();

        // A restored folder path overrides the argument path, and the activity is told about it so
        // its current folder matches the list.
        if (savedInstanceState != null) {
            String savedState = savedInstanceState.getString("currentFolder");
            if (!TextUtils.isEmpty(savedState)) {
                mCurrentFolder = new File(savedState);
                activity.setCurrentFolder(mCurrentFolder);
            }
        } else {
            // Without saved state, HOME is used only when the arguments gave no folder.
            if (mCurrentFolder == null) {
                mCurrentFolder = HOME;
                activity.setCurrentFolder(mCurrentFolder);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LocalBroadcastManager.getInstance(activity).registerReceiver(updateBookmarsReceiver,
                new IntentFilter("com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION"));
        // In the two-pane layout the activity, which must implement TreeStructureChangeListener,
        // is told the folder's contents changed so its tree can match this list.
        if (activity.isTwoPane()) {
            if (mCurrentFolder != null) {
                ((TreeStructureChangeListener) getActivity()).onFolderContentsChanged(mCurrentFolder.getPath());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rereads the folder each time the fragment starts; if the storage is not mounted,
        // MediaManager then handles the unmounted state.
        updateItems();
        MediaManager mediaManager = MediaManager.getInstance();
        if (!mediaManager.checkStorageMounted(getStorageType())) {
            mediaManager.handleStorageUnmounted(getContext(), getStorageType());
        }

    }

    @Override
    public void onResume() {
        // The folder-created receiver is registered on the activity context, while the bookmark
        // receiver uses the local broadcast manager; onPause undoes both.
        getActivity().registerReceiver(folderCreatedReceiver, new IntentFilter("com.pridefen.enryption.broadcast.ACTION_FOLDER_CREATED"));
        // Uses the same action as updateBookmarsReceiver, so one bookmark broadcast reaches both
        // receivers.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshItemMarkedStatesReceiver,
                new IntentFilter("com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION"));
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // logged here instead of failing the pause.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshItemMarkedStatesReceiver);
            getContext().unregisterReceiver(folderCreatedReceiver);
        } catch (IllegalArgumentException e) {
            Log.w("pridefen.encryption", "refreshItemMarkedStatesReceiver: " + e.getLocalizedMessage());
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stores the scroll position when the fragment stops so restoreScrollPosition can apply it
        // after the next load.
        rememberScrollPosition();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateBookmarsReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The storage_list folder lists storage roots, and folder creation is not offered there.
        boolean isStorageList = mCurrentFolder != null && mCurrentFolder.getName().equals("storage_list");

        createFolder = menu.findItem(R.id.add_folder);
        createFolder.setVisible(!isStorageList);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.i("pridefen.encryption", "FilesFragment onPrepareOptionsMenu()");
        super.onPrepareOptionsMenu(menu);
        boolean isStorageList = mCurrentFolder != null && mCurrentFolder.getName().equals("storage_list");
        // Search visibility is left unchanged while the search view is expanded, so a query that
        // filters out every item does not hide its own field.
        if (!search.isActionViewExpanded()) {
            if (adapter != null) {
                if (adapter.getItemCount() == 0) {
                    Log.i("pridefen.encryption", "onPrepareOptionsMenu query reset");
                }
                // Search is shown only when there are items to filter and the view is not the
                // storage list.
                search.setVisible(adapter.getItemCount() > 0 && !isStorageList);
            } else {
                search.setVisible(false);
            }
        }
        createFolder.setVisible(!isStorageList);
        // On KitKat (API 19) this check replaces the storage-list rule: the item is visible only
        // when the folder is on internal storage.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            createFolder.setVisible(PridefenFileUtils.isFileOnInternalStorage(mCurrentFolder));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first, and its result is returned even when add_folder
        // is handled here.
        boolean superRet = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.add_folder:
                showCreateFolderDialog();
                break;
        }
        return superRet;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        String currentFolderPath = null;
        if (mCurrentFolder != null) {
            currentFolderPath = mCurrentFolder.getPath();
        }
        // The path is saved only when non-empty, which matches the isEmpty check on restore in
        // onViewCreated.
        if (!TextUtils.isEmpty(currentFolderPath)) {
            outState.putString("currentFolder", currentFolderPath);
        }
        outState.putInt("dialogId", dialogID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancels with interrupt and clears the field, so startUpdateDaemonTask would build a new
        // task.
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        updateTask = null;
        // Destroying the loader stops any further load callbacks for this id.
        if (loaderManager != null) {
            loaderManager.destroyLoader(LOADER_ID);
        }
        super.onDestroy();
    }

    @Override
    public void browseTo(File file) {
        Log.i("pridefen.encryption", "DeviceFragment browseTo is called");
        // Folders lead to navigation; anything else is treated as a file to open.
        if (file.isDirectory()) {
            // Clears the scroll cache for the folder being left, using the path of the current
            // folder, not the target.
            NavigationScrollInfoHolder.getInstance().getLocalScrollInfoProvider(storageType)
                    .truncateScrollCacheInfo(mCurrentFolder.getPath());

            // A folder that no longer exists or can't be read is replaced by the primary external
            // storage directory.
            if (!(file.exists() && file.canRead())) {
                file = Environment.getExternalStorageDirectory();
            }
            Bundle args = new Bundle();
            args.putSerializable("navigation_type", NavigationType.BrowseInto);
            args.putString("path_on_device", file.getPath());
            // Opens the folder as a new browse-into step through the navigator for this storage
            // type; other storage types don't navigate.
            switch (storageType) {
                case Internal:
                    navigator.navigateInternalStorage(args, true);
                    break;
                case External:
                    navigator.navigateExternalStorage(args, true);
                    break;
            }
        } else {
            // The checks run in order: an app must be able to open the file, an encrypted file
            // needs an active key, and then the warning preference decides whether a dialog comes
            // first.
            if (!PridefenFileUtils.isOnDeviceAnyAppCanOpenFile(file, getContext())) {
                Toast.makeText(getContext(), R.string.no_application_was_found_to_handle_open_request, Toast.LENGTH_SHORT).show();
                return;
            }
            if (CryptoUtils.isFileEncrypted(file) && !KeyManager.getInstance().hasActiveKey()) {
                Bundle args = KeyIssueDialog.generateNoKeyBundle(ProgressUtils.OperationType.OPEN, KeyIssueDialog.KeyIssueItem.File);
                showKeyIssueNoKeyDialog(args);
                return;
            }
            // With the warning on and an encrypted file that can be decrypted, a confirmation
            // dialog is shown unless an open is already running; every other case opens the file
            // directly.
            if (PreferenceUtils.isShowWarningBeforeOpen(getContext()) && CryptoUtils.isFileEncrypted(file)) {
                if (CryptoUtils.isFileDecryptable(file)) {
                    if (EncryptionApplication.getApplication().getOperationManager().isOpening()) {
                        showToast(getContext(), R.string.operation_open_already_running);
                        return;
                    }

                    showEncryptDecryptBeforeOperationAlertDialog(getContext(), file, ProgressUtils.OperationType.OPEN);
                } else {
                    openFile(file);
                }
            } else {
                openFile(file);
            }
        }

    }


    /**
     * Returns the removable flag of the first storage root whose path prefixes the current folder,
     * or false when no root matches.
     */
    private boolean isCurentStorageRemovable() {
        if (mCurrentFolder == null) {
            mCurrentFolder = activity.getCurrentFolder();
        }
        for (StorageUtils.StorageInfo storageInfo : StorageUtils.getStorageList()) {
            // A plain string prefix test, so the first match in list order wins; e.g. root
            // /storage/emulated/0 matches /storage/emulated/0/Music.
            if (mCurrentFolder.getPath().startsWith(storageInfo.path)) {
                return storageInfo.removable;
            }
        }
        return false;
    }

    public Drawable getStorageDrawable() {
        // Removable storage gets the SD card icon, and any other storage gets the device storage
        // icon.
        int res = isCurentStorageRemovable() ? R.drawable.ic_file_sdcard_storage : R.drawable.ic_file_device_storage;
        return getResources().getDrawable(res);
    }

    /**
     * Finds the storage root the same way as isCurentStorageRemovable, but returns its path, or an
     * empty string when none matches.
     */
    public String getCurrentRootPath() {
        if (mCurrentFolder == null) {
            mCurrentFolder = activity.getCurrentFolder();
        }
        for (StorageUtils.StorageInfo storageInfo : StorageUtils.getStorageList()) {
            if (mCurrentFolder.getPath().startsWith(storageInfo.path)) {
                return storageInfo.path;
            }
        }
        return "";
    }

    private void updateCurrentHome() {
        HOME = Environment.getExternalStorageDirectory();
    }


    /**
     * A writable folder gets the create-folder dialog as a child fragment; otherwise the write
     * access dialog is shown through the fragment manager for the same path.
     */
    private void showCreateFolderDialog() {
        if (mCurrentFolder == null) {
            mCurrentFolder = activity.getCurrentFolder();
        }
        if (checkIsFileWritable(mCurrentFolder)) {
            CreateFolderDialog.showDialog(getChildFragmentManager(), mCurrentFolder.getPath());
        } else {
            WriteAccesDialog.showDialogCreateFolder(getFragmentManager(), mCurrentFolder.getPath());
        }
    }

    @Override
    public void updateItems() {
        // A refresh is a reread of the folder; onStart, onRefresh and the folder-created receiver
        // use the same path.
        readDirectoryContents();
    }

    @Override
    public File getCurrentFolder() {
        return mCurrentFolder;
    }


    /**
     * Replaces the folder without reloading; the caller must then call updateItems or
     * restartLoader.
     */
    public void setmCurrentFolder(File mCurrentFolder) {
        this.mCurrentFolder = mCurrentFolder;
    }


    /**
     * On a folder-created broadcast it updates the media store, marks the new folder as selected,
     * tells the activity tree about the parent folder and rereads the folder.
     */
    private final BroadcastReceiver folderCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("created_folder_path");
            // A missing or empty path is logged and the broadcast is ignored.
            if (TextUtils.isEmpty(path)) {
                Log.w("encryption.FILE", getClass().getSimpleName() + " folder path in intent is Empty");
                return;
            }
            File createdFile = new File(path);

            // getContext is null once the fragment is detached, and then the media store update is
            // skipped.
            if (getContext() != null)
                MediaStoreUpdateService.updatePath(getContext(), path, true);

            // Set before the reread, so the reloaded list has the new folder as its selected item.
            selected = createdFile;
            ((TreeStructureChangeListener) getActivity()).onFolderInsideWasCreated(createdFile.getParent());
            readDirectoryContents();
        }
    };

    /**
     * Handles back in order: it closes the item options popup, then an expanded search, then
     * action mode; false lets the host handle the press.
     */
    @Override
    public boolean onBackPressed() {
        if (itemOptions != null && itemOptions.isShown()) {
            itemOptions.hideOptions();
            return true;
        }
        if (search != null && search.isActionViewExpanded()) {
            search.collapseActionView();
            return true;
        } else if (isActionModeRunning()) {
            this.exitActionMode();
            return true;
        }
        return false;
    }


    public void setSelectedItem(File selectedItem) {
        selected = selectedItem;
    }

    /**
     * Builds the loader for the current folder, falling back to the activity's folder, using the
     * base class filter fields, and shows the loading state meanwhile.
     */
    @Override
    public Loader<DirectoryContents> onCreateLoader(int loaderId, Bundle argumets) {
        if (mCurrentFolder == null) {
            mCurrentFolder = activity.getCurrentFolder();
        }
        AbstractESLoader.InitialData initialData = new AbstractESLoader.InitialData(mCurrentFolder, mSdCardPath,
                mMimeTypes, mFileExtension, mFileMimeType, false, false, null);
        if (emptyView != null)
            emptyView.setAppearence(EmptyView.Appearence.Loading);
        return new DirectoryLoader(activity, initialData);
    }

    @Override
    public int getMenuConfigArrayResId() {
        return R.array.file_multiselect_menu;
    }

    @Override
    public void onLoadFinished(Loader<DirectoryContents> loader, DirectoryContents results) {
        if (mCurrentFolder == null) {
            mCurrentFolder = activity.getCurrentFolder();
        }
        long start = System.nanoTime();
        if (recyclerView != null) {
            recyclerView.setEnabled(true);
        }
        // With no filter pattern an empty result means the folder is empty; with a pattern it
        // means nothing matched.
        emptyViewAppearence = ((TextUtils.isEmpty(mFilterPattern)) ?
                EmptyView.Appearence.NoEntries : EmptyView.Appearence.NothingFound);

        ArrayList<IconifiedListItem> files = new ArrayList<>();
        // The list order is fixed: SD cards, then directories, then files; e.g. 1 card, 3 folders
        // and 5 files give 9 items with the files at indexes 4 to 8.
        files.ensureCapacity(results.getSdCards().size() + results.getDirectories().size() + results.getFiles().size());
        files.addAll(results.getSdCards());
        files.addAll(results.getDirectories());
        files.addAll(results.getFiles());

        // The first load creates the adapter; later loads cancel pending item state updates before
        // the items are replaced.
        if (adapter == null) {
            initNewAdapter();
        } else {
            cancelUpdateItemStates();
        }

        adapter.setItems(files, false, mCurrentFolder.getPath());

        loaderFinishedWork = true;
        // Elapsed nanoseconds divided by 1e6 give milliseconds.
        Log.i("encryption.UI", getClass().getSimpleName() + ": on load finished handle time is " + (System.nanoTime() - start) / 1e6 + "ms");
    }

    @Override
    public void onLoaderReset(Loader<DirectoryContents> loader) {

    }

    /**
     * Stores the first visible row under the navigation cache key for this section; skipped when
     * the storage is not mounted.
     */
    @Override
    public void saveNavigationCache() {
        MediaManager mediaManager = MediaManager.getInstance();
        if (!mediaManager.checkStorageMounted(getStorageType())) {
            return;
        }
        NavigationCacheKey key = NavigationCacheKey.getinstance(getNavigateDirection(), null);
        Bundle savedData = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(key);
        // The bundle is read from the holder, changed, then put back under the same key.
        savedData.putInt("scroll_to_position", getFirstVisibleItemPosition());
        EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(key, savedData);
    }

    @Override
    public void restartLoader() {
        // getLoaderManager needs an attached fragment, so restarting is skipped otherwise.
        if (!isAdded()) {
            return;
        }
        // Drops the previous load and starts a new one, which calls onCreateLoader again.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        if (emptyView != null) {
            emptyView.setAppearence(EmptyView.Appearence.Loading);
        }
        updateEmptyViewVisibility();
        Log.d("encryption.UI", getClass().getSimpleName() + " restartLoader()");
    }

    /**
     * Enables each multiselect action from the adapter's selection state, then invalidates the
     * menu so it redraws.
     */
    @Override
    public void updateActionButtons() {
        if (adapter == null) {
            return;
        }
        long start = System.currentTimeMillis();
        // Encrypt needs an encryptable item and decrypt an encrypted one; copy, move, delete and
        // deselect need any selection.
        getMultiselectMenu().findViewById(R.id.action_encrypt).setEnabled(adapter.hasEncryptable());
        getMultiselectMenu().findViewById(R.id.action_encrypt_with).setEnabled(adapter.hasEncryptableWith());
        getMultiselectMenu().findViewById(R.id.action_decrypt).setEnabled(adapter.hasEncrypted());
        getMultiselectMenu().findViewById(R.id.action_send).setEnabled(adapter.hasSendable());
        getMultiselectMenu().findViewById(R.id.action_selectall).setEnabled(adapter.hasNonSelected());
        getMultiselectMenu().findViewById(R.id.action_copy).setEnabled(adapter.hasAnySelected());
        getMultiselectMenu().findViewById(R.id.action_move).setEnabled(adapter.hasAnySelected());
        getMultiselectMenu().findViewById(R.id.action_delete).setEnabled(adapter.hasAnySelected());
        getMultiselectMenu().findViewById(R.id.action_deselectall).setEnabled(adapter.hasAnySelected());
        getMultiselectMenu().findViewById(R.id.action_bookmark).setEnabled(adapter.isSelectedAnyUnBokmarked());
        getMultiselectMenu().findViewById(R.id.action_unbookmark).setEnabled(adapter.isSelectedAnyBokmarked());
        getMultiselectMenu().invalidate();
    }

    @Override
    public void onDataSetupFinished() {
        long start = System.nanoTime();
        // Nothing is done when the fragment has no manager.
        if (getFragmentManager() == null) {
            return;
        }
        // Pending transactions run first, so the isRemoving and isAdded checks see their effect.
        getFragmentManager().executePendingTransactions();
        if (isRemoving() || !isAdded()) {
            return;
        }
        super.onDataSetupFinished();
        if(mCurrentFolder == null) {
            mCurrentFolder = activity.getCurrentFolder();
        }
        if (getMultiselectMenu() != null) {
            // Multiselect is disabled for an empty folder.
            getMultiselectMenu().setEnabled(adapter.getItemCount() > 0);
        }
        // Reapplies the position saved in onStop.
        restoreScrollPosition();

        if (createFolder != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            createFolder.setVisible(PridefenFileUtils.isFileOnInternalStorage(mCurrentFolder));
        }

        Log.i("pridefen.encryption", getClass().getSimpleName() + ": keyHash setup handle time is " + (System.nanoTime() - start) / 1000000L + "ms");
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        readDirectoryContents();
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, with null checks because the menu
     * may not exist yet.
     */
    @Override
    public void updateMenuItems() {
        super.updateMenuItems();
        if (!isAdded()) {
            return;
        }
        boolean isStorageList = mCurrentFolder != null && mCurrentFolder.getName().equals("storage_list");
        if (adapter != null && search != null) {
            search.setVisible(adapter.getItemCount() > 0 && !isStorageList);
        }
        if (createFolder != null) {
            createFolder.setVisible(!isStorageList);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                createFolder.setVisible(PridefenFileUtils.isFileOnInternalStorage(mCurrentFolder));
            }
        }
    }

    @Override
    public void onClick(View view) {
        Log.i("pridefen.encryption", getClass().getSimpleName() + " view click initiated " + view.hashCode() + ", enabled " + view.isEnabled());
        ViewLatcher.getInstance().latchView(view);
        int position = recyclerView.getChildAdapterPosition(view);
        // recycler view is setup empty listener, which can give wrong value
        if (position < 0) {
            return;
        }
        if (itemOptions != null && itemOptions.isShown()) {
            itemOptions.hideOptions();
            // item options on pop up menu clicked & dismissed pop up menu, do not do anything else
            return;
        }
        // In action mode a tap toggles the row's selection in the adapter and its visible
        // checkbox, then refreshes the action buttons without navigating.
        if (isActionModeRunning()) {
            boolean isSelected = adapter.isChecked(position);
            adapter.setChecked(position, !isSelected);
            CheckBox origin = (CheckBox) view.findViewById(R.id.item_checkbox);
            origin.setChecked(!isSelected);
            updateActionButtons();
            return;
        }
        IconifiedListItem file = (IconifiedListItem) adapter.getItem(position);
        if (file == null) {
            return;
        }
        // Outside action mode the tapped item is opened through browseTo with its device path.
        browseTo(new File(file.getPath_on_device()));

    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false in action mode leaves the long press unhandled, so the options menu is
        // only offered outside action mode.
        if (isActionModeRunning()) {
            return false;
        }
        int position = recyclerView.getChildAdapterPosition(view);
        // -1 is the recycler view's "no position"
        if (position == -1) {
            // The press is consumed even without a valid row.
            return true;
        }
        if (itemOptions != null && itemOptions.isShown()) {
            itemOptions.hideOptions();
        }
        IconifiedListItem item = (IconifiedListItem) adapter.getItem(position);
        // Storage root items have no options menu.
        if (item.isStorage()) {
            return false;
        }
        ItemOptionsMenu.ESItemOptionsClickHandler clickHandler = new ItemOptionsMenu.ESItemOptionsClickHandler(activity, item, getChildFragmentManager());
        itemOptions = new ItemOptionsMenu(view, item.getItemOptionsList(), clickHandler);

        // Options are shown right away only when isItemViewPositionCorrected returns false.
        if (!isItemViewPositionCorrected(position, view)) {
            itemOptions.showOptions();
        }
        return true;
    }


    /**
     * Both argument builders share getBundle and differ only in the StorageType they add.
     */
    public static Bundle getNavigationArgumentsExternal(String path, String home, String selectedName,
                                                        int offset, int currentpos) {
        Bundle arguments = getBundle(path, home, selectedName, offset, currentpos);
        arguments.putSerializable(KEY_STORAGE_TYPE, StorageType.External);
        return arguments;
    }

    public static Bundle getNavigationArgumentsInternal(String path, String home, String selectedName, int offset,
                                                        int currentpos) {
        Bundle arguments = getBundle(path, home, selectedName, offset, currentpos);
        arguments.putSerializable(KEY_STORAGE_TYPE, StorageType.Internal);
        return arguments;
    }

    /**
     * The keys match those read in onCreate; scroll_to_position is also the key
     * saveNavigationCache writes.
     */
    private static Bundle getBundle(String path, String home, String selectedName,
                                    int offset, int currentpos) {
        Bundle arguments = new Bundle();

        arguments.putString("currentFolder", path);
        arguments.putString("root_folder", home);
        arguments.putString("selected_name", selectedName);
        arguments.putInt("from_top_offset", offset);
        arguments.putInt("scroll_to_position", currentpos);
        return arguments;
    }

    /**
     * Changes only the storage type; navigateDirection, set in onCreate, is not updated.
     */
    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }
}
