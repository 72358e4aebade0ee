/*
 * Lets the user choose a target folder for a pending copy or move, then returns it to the host
 * activity as the result. It starts at a home level: the single storage root, or a pseudo folder
 * named by STORAGE_LIST that lists all storages when there are several. browseTo updates the
 * activity's navigation path and restarts the one loader; onLoadFinished merges storages, folders
 * and files into one adapter list, and onDataSetupFinished then sets the buttons and restores the
 * scroll position. Cancel, or Back pressed at home, finishes the activity and clears the pending
 * copy and move lists off the UI thread. Broadcast receivers for media changes and for new folders
 * are registered and unregistered in matching lifecycle pairs.
 */
package com.pridefen.uem.encryption.directorypicker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.SdCardReceiver;
import com.pridefen.uem.encryption.customview.EmptyView;
import com.pridefen.uem.encryption.dialog.CreateFolderDialog;
import com.pridefen.uem.encryption.dialog.WriteAccesDialog;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.fragments.OnBackKeyListener;
import com.pridefen.uem.encryption.interfaces.DataSetupFinishedListener;
import com.pridefen.uem.encryption.interfaces.StorageTypeProvider;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.loader.AbstractESLoader;
import com.pridefen.uem.encryption.loader.DirectoryContents;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.RecyclerViewUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;
import com.pridefen.uem.encryption.utils.TypeFaces;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the callback for its own loader, the host's back-key listener, the click listener for
 * adapter rows, and the provider of the current storage type.
 */
public class PickDirectoryFragment extends BasePickerListFragment implements
        LoaderManager.LoaderCallbacks<DirectoryContents>, OnBackKeyListener,
        View.OnClickListener, StorageTypeProvider, DataSetupFinishedListener {
    /**
     * File name of the pseudo folder that stands for the list of available storages. Checks use
     * getName(), so any path whose last segment equals it is treated as that list.
     */
    public static final String STORAGE_LIST = "storage_list";
    private PickDirectoryActivity activity;
    /**
     * When non-null, scrollListToSelectedItem scrolls to this item after the next load and then
     * resets it to null.
     */
    protected File selected;
    /**
     * The one loader id, used both when restarting and when resetting in onDestroy.
     */
    public static final int LOADER_ID = 775589;
    /**
     * Saved-state keys. The storage type is saved as an enum ordinal, so reordering StorageType
     * would restore the wrong value.
     */
    protected static final String ISP_CURRENT_FOLDER = "currentFolder";
    protected static final String ISP_CURRENT_STORAGE = "currentStorage";
    protected PickDirectoryAdapter adapter;
    private PickerDirectoryContents contents;
    /**
     * The folder being shown. It may be the STORAGE_LIST pseudo file rather than a real directory.
     */
    private File mCurrentFolder;
    private String mSdCardPath;
    private String mFileExtension;
    private String mFileMimeType;
    private String mFilterPattern;
    private LinearLayoutManager layoutManager;
    private CheckBox chkBoxNavigateTo;
    private FloatingActionButton btnCreateFolder;
    private Button btnCancel;
    private Button btnSelect;
    protected EmptyView emptyView;
    /**
     * Set by updateCurrentHome when there is one storage or none, by each clicked row, and from
     * saved state.
     */
    private StorageType currentStorageType;
    /**
     * These three lists are replaced by the loader's lists on every load.
     */
    private List<IconifiedListItem> mFiles = new ArrayList<>();
    private List<IconifiedListItem> mFolders = new ArrayList<>();
    private List<IconifiedListItem> mSdCards = new ArrayList<>();
    /**
     * The one list instance handed to the adapter. It is cleared and refilled in place, in the
     * order storages, folders, files.
     */
    private ArrayList<IconifiedListItem> mFolderEntries = new ArrayList<>();
    /**
     * Position of the last clicked row and its view's top offset. They are cached per folder path
     * in posits.
     */
    private int mListViewPosition;
    private int top;
    /**
     * Maps a folder path to the scroll state saved when leaving that folder. The entry is removed
     * when restored, so it is used once.
     */
    private HashMap<String, PositionsCache> posits;
    /**
     * Copied from the loaded contents. While true, Select only shows a toast and returns no
     * result.
     */
    private boolean isAllToProcessAreAlreadyInCurrentFolder = false;
    private SdCardReceiver sdCardReceiver = new SdCardReceiver(this);
    private View view;
    /**
     * Level at which Back stops moving up and closes the picker instead.
     */
    private File HOME;
    private RecyclerView recyclerView;
    /**
     * Receives the folder-created broadcast. It runs the media scanner on the new folder and
     * browses into it, then tells listeners that the parent folder's contents changed.
     */
    private BroadcastReceiver folderCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("created_folder_path");
            File newFolder = new File(path);
            PridefenFileUtils.runMediaScanner(path, true);
            browseTo(newFolder);
            Intent refreshRecentIntent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_FOLDER_CONTENTS_CHANGED");
            refreshRecentIntent.putExtra("extra_folder_fullpath", newFolder.getParentFile().getPath());
            getActivity().sendBroadcast(refreshRecentIntent);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a PickDirectoryActivity, or this cast throws.
        this.activity = (PickDirectoryActivity) activity;
        // Home is computed before any view exists, so the first folder is home. onViewCreated may
        // replace it with saved state.
        updateCurrentHome();
        mCurrentFolder = HOME;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.pick_directory_fragment_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        setRecyclerViewLayoutManager();
        recyclerView.addItemDecoration(new PickerItemDecorator());
        recyclerView.addOnScrollListener(RecyclerViewUtils.getInstance().getScrollListener());

        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel_select_dir);
        btnCancel.setTypeface(TypeFaces.get(getContext(), "fonts/Roboto-Medium.ttf"));
        btnSelect = (Button) rootView.findViewById(R.id.btn_select_dir);
        btnSelect.setTypeface(TypeFaces.get(getContext(), "fonts/Roboto-Medium.ttf"));
        chkBoxNavigateTo = (CheckBox) rootView.findViewById(R.id.chk_box_navigate_to);
        btnCreateFolder = (FloatingActionButton) rootView.findViewById(R.id.fab_add_folder);
        // Shows the loading look until the first load finishes.
        emptyView = ((EmptyView) rootView.findViewById(R.id.no_entries_view));
        emptyView.setAppearence(EmptyView.Appearence.Loading);
        posits = new HashMap<>();
        // Sets mSdCardPath from the external storage directory. It is the fallback root and is
        // also passed to the loader.
        getSdCardPath();

        // The folder is restored only when the saved path is non-empty, and the storage type only
        // when its key is present.
        if (savedInstanceState != null) {
            String fc = savedInstanceState.getString(ISP_CURRENT_FOLDER);
            Log.i("pridefen.encryption", getClass().getSimpleName() + ".onViewCreated() FOLDER:" + fc);
            if (!TextUtils.isEmpty(fc))
                mCurrentFolder = new File(fc);
            if (savedInstanceState.containsKey(ISP_CURRENT_STORAGE))
                currentStorageType = StorageType.values()[savedInstanceState.getInt(ISP_CURRENT_STORAGE)];
        }

        // Last fallback: the external storage path, or "/" if that path is empty.
        if (mCurrentFolder == null)
            mCurrentFolder = new File((TextUtils.isEmpty(mSdCardPath)) ? "/" : mSdCardPath);

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() == null) return;
                if (isAllToProcessAreAlreadyInCurrentFolder) {
                    showToast(getContext(), R.string.picker_message_all_already_in_current_folder);
                    return;
                }
                PickDirectoryActivity activity = (PickDirectoryActivity) getContext();
                // A missing extra counts as REQUEST_DIRECTORY. Any other request code makes Select
                // do nothing.
                int requestCodeToCompare = activity.getIntent().getIntExtra("requestCode", PickDirectoryActivity.REQUEST_DIRECTORY);
                if (requestCodeToCompare == PickDirectoryActivity.REQUEST_DIRECTORY) {
                    Intent intent = new Intent();
                    // The same path is sent under two keys, together with the operation type as an
                    // ordinal, the navigation type and the storage type.
                    intent.putExtra("fileExtraPath", mCurrentFolder.getPath());
                    intent.putExtra(PickDirectoryActivity.OPERATION_TYPE, activity.getOperationType().ordinal());
                    intent.putExtra("path_on_device", mCurrentFolder.getPath());
                    intent.putExtra("navigation_type", NavigationType.BrowseInto);
                    intent.putExtra("storage_type", currentStorageType);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The activity is finished in onPreExecute on the UI thread. Clearing the pending
                // copy and move lists then runs on the thread pool.
                new AsyncTask<Void, Void, Void>() {
                    private EncryptionApplication app;

                    @Override
                    protected void onPreExecute() {
                        app = EncryptionApplication.getApplication(getActivity());
                        activity.finish();
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Each list and its cached state entries are cleared only when the list is
                        // non-empty. For example, a pending copy of two items drops the COPY state
                        // and empties the copy list, while the move list stays as it was.
                        if (app.getOperationManager().getCacheHolder().getTempCopyList().size() > 0) {
                            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(ProgressUtils.OperationType.COPY);
                            app.getOperationManager().getCacheHolder().getTempCopyList().clear();
                        }
                        if (app.getOperationManager().getCacheHolder().getTempMoveList().size() > 0) {
                            app.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(ProgressUtils.OperationType.MOVE);
                            app.getOperationManager().getCacheHolder().getTempMoveList().clear();
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
            }
        });

        // The checkbox mirrors a stored preference and writes every change straight back to it.
        chkBoxNavigateTo.setChecked(PreferenceUtils.isNavigateToSelectedFolder(activity));
        chkBoxNavigateTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setNavigateToSelectedFolder(activity, isChecked);
            }
        });

        btnCreateFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showCreateFolderDialog();
            }
        });
        super.onViewCreated(rootView, savedInstanceState);
    }

    /**
     * On the first call it creates the manager and scrolls to 0. Later calls reuse the manager and
     * keep the first fully visible row in view.
     */
    private void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;
        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter sdCardFilter = new IntentFilter();
        sdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdCardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sdCardFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        sdCardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdCardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media intents carry a file URI, so without the "file" scheme the filter would match none
        // of them.
        sdCardFilter.addDataScheme("file");

        activity.registerReceiver(sdCardReceiver, sdCardFilter);

        MediaManager mm = MediaManager.getInstance();
        // If the current storage is not mounted, MediaManager handles that before the folder is
        // browsed.
        if (!mm.checkStorageMounted(getStorageType()))
            mm.handleStorageUnmounted(getContext(), getStorageType());

        // Storages can change while the fragment is stopped, so home is recomputed and the current
        // folder reloaded on every start.
        updateCurrentHome();
        browseTo(mCurrentFolder);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setOnBackKeyListener(this);
        // Registered here and unregistered in onPause. The media receiver follows the onStart and
        // onStop pair instead.
        activity.registerReceiver(folderCreatedReceiver, new IntentFilter("com.pridefen.enryption.broadcast.ACTION_FOLDER_CREATED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(folderCreatedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.unregisterReceiver(sdCardReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // getLoader returns null when no loader was ever started; the catch covers that case.
            getLoaderManager().getLoader(LOADER_ID).reset();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The path is saved only when non-empty, and the storage type only when non-null, to match
        // the checks used on restore.
        String path = mCurrentFolder != null ? mCurrentFolder.getPath() : null;
        Log.i("pridefen.encryption", "DeviceFragment.onSaveInstanceState() FOLDER:" + path);
        if (!TextUtils.isEmpty(path))
            outState.putString(ISP_CURRENT_FOLDER, path);
        if (getStorageType() != null)
            outState.putInt(ISP_CURRENT_STORAGE, getStorageType().ordinal());
        super.onSaveInstanceState(outState);
    }

    /**
     * The adapter gets this fragment both as a second constructor argument and as its row click
     * listener.
     */
    private void initNewAdapter() {
        adapter = new PickDirectoryAdapter(activity, this);
        adapter.setClickListener(this);
        adapter.setItems(mFolderEntries, mCurrentFolder, false);
        recyclerView.setAdapter(adapter);
        Log.i("encryption.UI", getClass().getSimpleName() + " set adapter");
    }

    @Override
    public Loader<DirectoryContents> onCreateLoader(int id,
                                                    final Bundle bundle) {
        // The loader is seeded with the current folder, the storage path and the filter fields.
        // The bundle passed in carries the operation-type parameters set by restartLoader.
        AbstractESLoader.InitialData data = new AbstractESLoader.InitialData(
                mCurrentFolder, mSdCardPath, null, mFileExtension,
                mFileMimeType, false, false, mFilterPattern);
        data.setArgs(bundle);
        emptyView.setAppearence(EmptyView.Appearence.Loading);

        return new PickDirectoryLoader(activity, data);
    }

    @Override
    public void onLoadFinished(Loader<DirectoryContents> loader,
                               DirectoryContents data) {
        // Results that arrive after the fragment is detached are dropped.
        if (!this.isAdded()) return;
        long start = System.nanoTime();
        // The loader must deliver PickerDirectoryContents, or this cast throws.
        this.contents = (PickerDirectoryContents) data;
        // Re-enables the list that levelUp disabled while navigating.
        recyclerView.setEnabled(true);
        mFolderEntries.clear();
        mFolders.clear();
        mFiles.clear();
        mSdCards.clear();
        mSdCards = this.contents.getSdCards();
        mFolders = this.contents.getDirectories();
        mFiles = this.contents.getFiles();
        // For example, 1 storage, 3 folders and 2 files give 6 entries: the storage first, then
        // the folders, then the files.
        mFolderEntries.ensureCapacity(mSdCards.size() + mFolders.size() + mFiles.size());
        mFolderEntries.addAll(mSdCards);
        mFolderEntries.addAll(mFolders);
        mFolderEntries.addAll(mFiles);
        isAllToProcessAreAlreadyInCurrentFolder = this.contents.isAllInCurrentFolder();
        // The adapter is created lazily on the first result.
        if (adapter == null) {
            initNewAdapter();
        }
        adapter.setItems(mFolderEntries, mCurrentFolder, false);

        // The elapsed nanoseconds divided by 1,000,000 give milliseconds; for example, 2,500,000
        // ns is logged as 2.5.
        long end = System.nanoTime() - start;
        Log.i("encryption.UI", "PickDirectoryFragment loaddata time is "
                + (double) end / 1000000 + " miliseconds");
    }

    @Override
    public void onLoaderReset(Loader<DirectoryContents> loader) {
    }

    /**
     * Called as the data-setup-finished listener. It switches the empty view from loading to
     * no-entries, sets the Select and create-folder buttons, then restores the scroll position.
     */
    @Override
    public void onDataSetupFinished() {
        updateEmptyViewVisibility();
        emptyView.setAppearence(EmptyView.Appearence.NoEntries);
        // On the storage list no folder can be created or selected.
        boolean isDeviceFolderSelected = mCurrentFolder != null && mCurrentFolder.getName().equals(STORAGE_LIST);

        if (isDeviceFolderSelected) {
            btnCreateFolder.setVisibility(View.GONE);
            btnSelect.setEnabled(false);
        } else {
            // Above KitKat the button is always shown. On KitKat it is shown only on internal
            // storage, and below KitKat it is always shown.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                btnCreateFolder.setVisibility(View.VISIBLE);
            }

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && (!PridefenFileUtils
                    .isFileOnInternalStorage(mCurrentFolder))) {
                btnCreateFolder.setVisibility(View.GONE);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && (PridefenFileUtils
                    .isFileOnInternalStorage(mCurrentFolder))) {
                btnCreateFolder.setVisibility(View.VISIBLE);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                btnCreateFolder.setVisibility(View.VISIBLE);
            }

            btnSelect.setEnabled(true);
        }
        scrollListToSelectedItem();
    }

    @Override
    public void restartLoader() {
        if (!this.isAdded()) return;
        // restartLoader drops the previous loader's data and loads again with parameters built
        // from the current operation type.
        Bundle bundle = PickDirectoryLoader.generateParamsBundle(activity.getOperationType());
        getLoaderManager().restartLoader(LOADER_ID, bundle, this);
        emptyView.setAppearence(EmptyView.Appearence.Loading);
        Log.d("encryption.UI", "PickDirectoryFragment restartLoader()");
    }

    /**
     * Empties the adapter, passing a null folder and true, and shows the loading view while the
     * next load runs.
     */
    private void setLoadingBackground() {
        if (adapter != null)
            adapter.setItems(new ArrayList<IconifiedListItem>(), null, true);
        emptyView.setAppearence(EmptyView.Appearence.Loading);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void updateEmptyViewVisibility() {
        if (adapter == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // The empty view shows only while the adapter has no rows.
            emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    public Drawable getStorageDrawable() {
        int resId = isCurentStorageRemovable() ?
                R.drawable.ic_file_sdcard_storage : R.drawable.ic_file_device_storage;
        return getResources().getDrawable(resId);
    }

    /**
     * Uses the first storage whose path is a prefix of the current folder. For example,
     * "/storage/emulated/0/DCIM" matches a root of "/storage/emulated/0". Returns false when no
     * storage matches.
     */
    private boolean isCurentStorageRemovable() {
        List<StorageUtils.StorageInfo> storages = StorageUtils.getStorageList();
        for (StorageUtils.StorageInfo storage : storages) {
            if (mCurrentFolder.getPath().startsWith(storage.path)) {
                return storage.removable;
            }
        }
        return false;
    }

    private void getSdCardPath() {
        mSdCardPath = Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Scroll state for one folder. Note that the constructor takes top first and position second.
     */
    private class PositionsCache {
        private int position;
        private int top;

        public PositionsCache(int top, int position) {
            this.position = position;
            this.top = top;
        }

        public int getPosition() {
            return position;
        }

        public int getTop() {
            return top;
        }
    }

    /**
     * The pseudo storage list only updates the navigation title and reloads; mCurrentFolder is
     * left as the caller set it. A real directory becomes the current folder and gets a full
     * navigation path. Any other path leaves the list in the loading state set just above.
     */
    @Override
    public void browseTo(File browseTo) {
        Log.i("encryption.FILE", "PickDirectoryFragment browseTo is called");
        setLoadingBackground();
        if (browseTo.getName().equals(STORAGE_LIST)) {
            activity.updateNavigationPath(R.string.available_storages, null, null, null);
            readDirectoryContents();
            return;
        }

        if (browseTo.isDirectory()) {
            mCurrentFolder = browseTo;
            // A folder that is missing or unreadable falls back to the external storage directory.
            if (!(mCurrentFolder.exists() && mCurrentFolder.canRead()))
                mCurrentFolder = Environment.getExternalStorageDirectory();
            // Internal storage maps to the internal section; every other storage type maps to the
            // external one.
            UISection storage = getStorageType().equals(StorageType.Internal) ?
                    UISection.InternalStorage : UISection.ExternalStorage;
            activity.updateNavigationPath(getStorageType().getStorageNameResId(),
                    mCurrentFolder.getPath(),
                    StorageUtils.getRootPath(getStorageType(), null),
                    storage);
            readDirectoryContents();
        }
    }

    public void scrollListToSelectedItem() {
        // An item set in selected wins over the cached position for the folder.
        if (selected != null && adapter.getItemCount() > 0) {
            int position = adapter.getItemPosition(selected);
            // A negative position from getItemPosition, as when the item is not found, is clamped
            // to 0.
            layoutManager.scrollToPositionWithOffset((position > 0) ? position : 0, 0);
            selected = null;
        } else if (posits.containsKey(mCurrentFolder.getPath()) && (adapter.getItemCount() > 0)) {
            PositionsCache posCache = posits.remove(mCurrentFolder.getPath());
            // The cached position is used only if it still falls inside the reloaded list.
            if (posCache.getPosition() < adapter.getItemCount()) {
                layoutManager.scrollToPositionWithOffset(posCache.getPosition(), posCache.getTop());
            }
        }
    }

    @Override
    public void updateInterfaceLite() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Clicks on views whose adapter position is no longer valid are ignored.
        int position = recyclerView.getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) return;
        IconifiedListItem item = (IconifiedListItem) adapter.getItem(position);
        // The storage type follows the clicked row even when the click is then refused.
        currentStorageType = item.getStorageType();
        File file = new File(item.getPath_on_device());
        mListViewPosition = position;
        // Saves the current folder's scroll state under its path, so coming back through levelUp
        // restores it.
        if (v != null) {
            top = v.getTop();
            posits.put(mCurrentFolder.getPath(), new PositionsCache(top,
                    mListViewPosition));
        }
        // The operation's source folder cannot be its target, so a toast naming the folder is
        // shown and navigation stops.
        if (adapter.isItemSourceFolder(position)) {
            String filename = file.getName();
            int messageResId;
            switch (activity.getOperationType()) {
                case COPY:
                    messageResId = R.string.folder_not_available_for_this_operation_copy;
                    break;
                case MOVE:
                    messageResId = R.string.folder_not_available_for_this_operation_move;
                    break;
                default:
                    messageResId = 0;
                    break;
            }
            String message = String.format(activity.getString(messageResId), filename);
            DisplayUtils.ESToastCustomizer.showCustomizedToast(activity, message, null, new String[]{filename});
        } else {
            // On KitKat a removable storage root cannot be used as a target
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();
                for (StorageUtils.StorageInfo storageInfo : storageList) {
                    if (!storageInfo.removable) continue;
                    // Only an exact, case-insensitive match with a removable root is refused;
                    // folders below that root pass.
                    if (storageInfo.path.equalsIgnoreCase(file.getPath())) {
                        String part1 = null;
                        switch (activity.getOperationType()) {
                            case COPY:
                                part1 = getString(R.string.storage_not_available_for_this_operation_copying);
                                break;
                            case MOVE:
                                part1 = getString(R.string.storage_not_available_for_this_operation_moving);
                                break;
                        }
                        String part2 = getString(R.string.sdcard_part);
                        SpannableStringBuilder content = DisplayUtils.ESToastCustomizer.makeCustomizedMessage(activity, part1, part2);
                        showToast(activity, content);
                        return;
                    }
                }
            }

            // File rows are shown but do nothing when clicked; only directories are opened.
            if (file.isDirectory()) {
                browseTo(file);
            }
        }
    }

    @Override
    public StorageType getStorageType() {
        return currentStorageType;
    }

    /**
     * Tries to move up one level first. If that is not possible, it finishes and clears the
     * pending lists, as Cancel does. It always returns true, so the host activity never handles
     * Back itself.
     */
    @Override
    public boolean onBackPressed() {
        if ((mCurrentFolder != null) && (!levelUp())) {
            new AsyncTask<Void, Void, Void>() {
                private EncryptionApplication app;

                @Override
                protected void onPreExecute() {
                    app = EncryptionApplication.getApplication(getActivity());
                    activity.finish();
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    if (app.getOperationManager().getCacheHolder().getTempCopyList().size() > 0) {
                        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(ProgressUtils.OperationType.COPY);
                        app.getOperationManager().getCacheHolder().getTempCopyList().clear();
                    }
                    if (app.getOperationManager().getCacheHolder().getTempMoveList().size() > 0) {
                        app.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(ProgressUtils.OperationType.MOVE);
                        app.getOperationManager().getCacheHolder().getTempMoveList().clear();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
        }
        return true;
    }

    public boolean levelUp() {

        // At home, returns false so the caller closes the picker.
        if (mCurrentFolder.getPath().equals(HOME.getPath())) return false;

        // A storage root moves up to the storage list. For example, "/storage/emulated/0/DCIM"
        // moves to "/storage/emulated/0", and from that root, when it is not home, to
        // STORAGE_LIST.
        if (isOneOfRoots(mCurrentFolder)) {
            mCurrentFolder = new File(STORAGE_LIST);
        } else {
            mCurrentFolder = mCurrentFolder.getParentFile();
        }

        // The pseudo file has no separator, so its getParentFile() is null and this returns false.
        if (mCurrentFolder == null)
            return false;
        else {
            // The list stays disabled until onLoadFinished enables it again.
            recyclerView.setEnabled(false);
            browseTo(mCurrentFolder);
            activity.supportInvalidateOptionsMenu();

            return true;
        }
    }

    /**
     * Only exact path equality counts, so subfolders of a root return false.
     */
    public boolean isOneOfRoots(File item) {
        List<StorageUtils.StorageInfo> storagelist = StorageUtils.getStorageList();
        for (StorageUtils.StorageInfo storage : storagelist) {
            if (storage.path.equals(item.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With one storage, home is its root and the type is its type. With several, home is the
     * storage list and the type is left unchanged. With none, home is the external storage
     * directory and the type is Internal.
     */
    public void updateCurrentHome(){
        List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

        if (storageList.size() == 1) {
            HOME = new File(storageList.get(0).path);
            currentStorageType = storageList.get(0).getStorageType();
        } else if (storageList.size() > 1) {
            HOME = new File(STORAGE_LIST);
        } else {
            HOME = Environment.getExternalStorageDirectory();
            currentStorageType = StorageType.Internal;
        }
    }

    /**
     * On Lollipop and above, outside internal storage, a folder that checkIsFileWritable reports
     * as not writable opens the write-access dialog instead of the create-folder dialog.
     */
    public void showCreateFolderDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                !PridefenFileUtils.isFileOnInternalStorage(mCurrentFolder)) {
            if (!checkIsFileWritable(mCurrentFolder))
                WriteAccesDialog.showDialogCreateFolder(getFragmentManager(), mCurrentFolder.getPath());
            else
                CreateFolderDialog.showDialog(getFragmentManager(), mCurrentFolder.getPath());
        } else {
            CreateFolderDialog.showDialog(getFragmentManager(), mCurrentFolder.getPath());
        }
    }

    public void readDirectoryContents() {
        // Loading always goes through a restarted loader, so each call reads the folder again.
        restartLoader();
        Log.i("encryption.FILE", "PickDirectoryFragment reading directory, filter = " + mFilterPattern);
    }

    /**
     * The loop does not break, so the last matching storage decides. The name depends on whether
     * the path is on internal storage, not on the storage's removable flag. Returns an empty
     * string when nothing matches.
     */
    public String getStorageNameForPath() {
        if (mCurrentFolder.getName().equals(PickDirectoryFragment.STORAGE_LIST))
            return getString(R.string.available_storages);
        String storageName = "";
        String path = mCurrentFolder.getPath();
        List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();
        for (StorageUtils.StorageInfo storageInfo : storageList) {
            if (path.startsWith(storageInfo.path)) {
                storageName = PridefenFileUtils.isFileOnInternalStorage(new File(path)) ?
                        getResources().getString(R.string.device_storage_name) :
                        getResources().getString(R.string.external_storage_name);
            }
        }
        return storageName;
    }

    public String getCurrentPathToDisplay() {
        String path = mCurrentFolder.getPath();
        List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();
        for (StorageUtils.StorageInfo storageInfo : storageList) {
            if (path.startsWith(storageInfo.path)) {
                // For example, "/storage/emulated/0/DCIM/Camera" with root "/storage/emulated/0"
                // becomes "/DCIM/Camera", then "DCIM/Camera". Returns null when no storage
                // matches, as for the storage list.
                String storagePathExtra = path.replaceFirst(storageInfo.path, "");
                storagePathExtra = storagePathExtra.replaceFirst("/", "");
                return storagePathExtra.substring(0, storagePathExtra.length());
            }
        }
        return null;
    }

    /**
     * Returns 0 for no folder, for the storage list, or when no storage prefixes the path.
     * Otherwise it returns the removable or device icon of the first match.
     */
    public int getCurrentStorageImageresource() {
        if (mCurrentFolder == null) return 0;
        if (mCurrentFolder.getName().equals(PickDirectoryFragment.STORAGE_LIST)) return 0;
        String path = mCurrentFolder.getPath();
        List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();
        for (StorageUtils.StorageInfo storageInfo : storageList) {
            if (path.startsWith(storageInfo.path)) {
                return storageInfo.removable ? R.drawable.ic_file_sdcard_storage :
                        R.drawable.ic_file_device_storage;
            }
        }
        return 0;
    }

    /**
     * Recomputes home after storages change. The list is reloaded only while the storage list is
     * shown, so a real folder is not reloaded here.
     */
    @Override
    public void updateStorageList() {
        updateCurrentHome();
        if (mCurrentFolder != null && mCurrentFolder.getName().equals(PickDirectoryFragment.STORAGE_LIST)) {
            readDirectoryContents();
        }
    }
}
