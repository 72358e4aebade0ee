/*
 * Lists the contents of one folder in a cloud storage and handles browsing, opening and selecting
 * its entries. The argument bundle, built by one of the two static builders, names the storage,
 * the folder to show (a plain path, or a NetworkPathInfo pairing a titles path with an IDs path)
 * and an optional entry to scroll to. onCreate, onViewCreated and onActivityCreated resolve the
 * current folder and the three path fields in that order, then restartLoader runs a
 * CloudDirectoryLoader whose result onLoadFinished puts into the adapter. Moving into a child or
 * parent folder does not reload this list: the path fields are updated and the navigator is asked
 * for a new screen with a BrowseInto bundle. A PATH_NOT_FOUND load error sets a flag that
 * onDataSetupFinished turns into a redirect, and onSaveInstanceState parks the shown list in an
 * application-wide cache so onViewStateRestored can show it again without a reload.
 */
package com.pridefen.uem.encryption.fragments;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.loader.CloudDirectoryLoader;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.customview.EmptyView;
import com.pridefen.uem.encryption.customview.ViewLatcher;
import com.pridefen.uem.encryption.dialog.BaseAlertTextDialog;
import com.pridefen.uem.encryption.dialog.CloudNavigationErrorDialog;
import com.pridefen.uem.encryption.dialog.CreateFolderDialog;
import com.pridefen.uem.encryption.dialog.KeyIssueDialog;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.fragments.updaters.CloudCryptUpdateTask;
import com.pridefen.uem.encryption.fragments.updaters.CloudOperationsUIUpdater;
import com.pridefen.uem.encryption.interfaces.TreeStructureChangeListener;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.itemoptionsmenu.ItemOptionsMenu;
import com.pridefen.uem.encryption.loader.CloudDirectoryContents;
import com.pridefen.uem.encryption.loader.DirectoryContents;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.engine.NavigationScrollInfoHolder;
import com.pridefen.uem.encryption.navigationpannel.engine.ScrollCacheInfo;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.operations.processitem.CloudHeader;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class CloudCPMListFragment extends BaseCPMListFragment {

    /**
     * Loader id used by restartLoader and onDestroy, so the destroy call ends the same loader this
     * fragment started.
     */
    public static final int LOADER_ID = 775599;

    /**
     * These keys are used both in the fragment arguments and in the saved instance state;
     * ISP_CLOUD_STORAGE and ISP_NAVIGATE_TO_CHILD are read from both bundles, so they must stay in
     * step with the static argument builders.
     */
    protected static final String ISP_CLOUD_STORAGE = "cloudStorage";
    protected static final String ISP_CURRENT_PATH_VISIBLE = "current_path";
    protected static final String ISP_CURRENT_PATH_ON_CLOUD = "current_path_on_cloud";
    protected static final String ISP_LIST_CONTENT_UPDATE_NEED = "list_content_update_need";
    protected static final String ISP_LIST_CONTENT = "list_content";
    protected static final String ISP_LOADER_FINISHED_WORK = "loader_finished_work";
    protected static final String ISP_NAVIGATION_TYPE = "navigation_type";
    /**
     * Holds the ordinal of the empty view's EmptyView.Appearence, written in onSaveInstanceState
     * and turned back into an enum value in onViewStateRestored.
     */
    protected static final String ISP_LIST_EMPTY_VIEW_DRAWABLE_ID = "list_empty_view_drawable";
    protected static final String ISP_LIST_EMPTY_VIEW_ERROR_TYPE = "list_empty_view_error_type";
    protected static final String ISP_NAVIGATE_TO_CHILD = "navigate_to_child";
    protected static final String ISP_NEW_CONTENT = "new_content";

    /**
     * Three paths are kept side by side: user_visible_path is built from titles and passed to the
     * adapter and dialogs, path_of_IDs is what the loader gets for Network path-type storages, and
     * path_on_cloud is what it gets for every other storage.
     */
    private String user_visible_path;  // folder user see
    private String path_on_cloud;
    private String path_of_IDs;

    private MenuItem createFolder;
    /**
     * Entries last handed to the adapter; replaced on each rendered load and refilled from the
     * adapter before the list is cached in onSaveInstanceState.
     */
    protected ArrayList<IconifiedListItem> mCloudEntries = new ArrayList<>();

    /**
     * Set when a load reports PATH_NOT_FOUND; while set, onLoadFinished keeps the empty view
     * visible, and onDataSetupFinished consumes it by going up one level or to the storage root.
     */
    private boolean isAutoNavigateAfterError = false;
    /**
     * Input of the most recent loader, rebuilt in every onCreateLoader call from the current path
     * fields.
     */
    private CloudDirectoryLoader.InitCloudData initCloudData;

    /**
     * One-shot flag taken from a Goto navigation argument; onCreateLoader passes it to the next
     * loader and clears it so later reloads do not carry it.
     */
    private boolean goToNavigation = false;

    /**
     * Arguments of the redirect to the storage root built by navigateToRootAfterCloudError.
     */
    private Bundle navigateToRootArgs;

    /**
     * True when this screen was reached by tapping a child folder; after PATH_NOT_FOUND it picks
     * between levelUp (true) and jumping to the root (false), and browseToCloudFolder forwards it
     * once as "navigation_to_child".
     */
    private boolean navigateToChildFolder = false;

    protected View actionDownload;
    protected View actionUpload;

    /**
     * Switched to the cloud-error drawable when a load fails and back to the no-entries drawable
     * after a load that renders without a pending error redirect.
     */
    private int emptyViewDrawableResourceID = R.drawable.ic_no_entries;
    /**
     * One-shot scroll target from the arguments: restoreScrollPosition looks it up in the adapter
     * once and then clears it together with selectedName and the offset.
     */
    private String selected_path_on_cloud;
    private String selectedName;
    private boolean selectedIsFolder;

    /**
     * Set once browseToCloudFolder has handed off to the navigator; onClick returns early while it
     * is set, so further taps on this screen start no second navigation or open.
     */
    private boolean navigated = false;

    /**
     * onCreate dereferences getArguments() without a null check, so the returned fragment must be
     * given a bundle, such as one from getNavigationArguments, before it is created.
     */
    static CloudCPMListFragment getInstance() {
        return new CloudCPMListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // All fields below are filled before super.onCreate runs at the end of this method.
        cloudStorage = (CloudStorages)getArguments().getSerializable(ISP_CLOUD_STORAGE);
        navigateDirection = UISection.Cloud;

        // confirm root path
        String homeFolderPath = getArguments().getString("root_folder");
        // Without a "root_folder" argument the home folder falls back to the storage's root path,
        // which levelUp later uses as the point where going up stops.
        if (homeFolderPath == null) {
            homeFolderPath = CloudUtils.getCloudRootPath(cloudStorage);
        }
        homeFolder = new File(homeFolderPath);

        // With network path info, mCurrentFolder and path_on_cloud take the IDs path and
        // user_visible_path the titles path; a null info falls back to the home folder with "/"
        // for both paths. The plain form only gives "currentFolder", leaving path_on_cloud for
        // onActivityCreated to fill.
        if (getArguments().containsKey("network_path_info")) {
            NetworkPathInfo networkPathInfo = getArguments().getParcelable("network_path_info");
            if (networkPathInfo != null) {
                this.mCurrentFolder = new File(networkPathInfo.getPathOfIds());
                this.user_visible_path = networkPathInfo.getPathOfTitles();
                this.path_on_cloud = networkPathInfo.getPathOfIds();
            } else {
                this.mCurrentFolder = new File(homeFolderPath);
                this.user_visible_path = "/";
                this.path_on_cloud = "/";
            }
        } else {
            user_visible_path = getArguments().getString("currentFolder");

            mCurrentFolder = new File(user_visible_path);
        }

        navigateToChildFolder = getArguments().getBoolean(ISP_NAVIGATE_TO_CHILD, false);

        this.selected_path_on_cloud = getArguments().getString("selected_path");
        this.selectedName = getArguments().getString("selected_name");
        this.selectedIsFolder = getArguments().getBoolean("selected_is_folder", false);
        offset = getArguments().getInt("from_top_offset");
        storageType = StorageType.Cloud;

        // A Goto navigation makes the next load skip going online and marks goToNavigation for
        // onCreateLoader to pass to the loader.
        if (getArguments().getSerializable(ISP_NAVIGATION_TYPE) == NavigationType.Goto) {
            loadDataFromInternet = false;
            this.goToNavigation = true;
        }

        setHasMenuPanel(true);

        // On recreation the UI updater already registered for the Cloud section is pointed at this
        // new instance; a fresh fragment instead registers a new CloudOperationsUIUpdater in
        // onViewCreated.
        if (savedInstanceState != null) {
            EncryptionApplication.getApplication().getCloudUIUpdatersCashHolder().updateFragmentApiProviderInUIUpdater(navigateDirection, this);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the folder, storage and back-step count come from the saved state;
        // otherwise a folder still missing after onCreate is taken from the activity.
        if (savedInstanceState != null) {
            String fromBundle = savedInstanceState.getString("currentFolder");
            Log.i("pridefen.encryption",getClass().getSimpleName() + ".onViewCreated() FOLDER:" + fromBundle);
            if (!TextUtils.isEmpty(fromBundle)) {
                this.mCurrentFolder = new File(fromBundle);
            }
            if(savedInstanceState.containsKey(ISP_CLOUD_STORAGE)){
                cloudStorage = (CloudStorages) savedInstanceState.getSerializable(ISP_CLOUD_STORAGE);
            }
            // Restores the activity's back counter, which browseToCloudFolder increments on every
            // navigation.
            activity.mBackStepsCount = savedInstanceState.getInt("stepsBack");
        } else {
            Log.i("pridefen.encryption",getClass().getSimpleName() + ".onViewCreated()");

            if (this.mCurrentFolder == null) {
                this.mCurrentFolder = activity.getmCurrentFolder();

            }
            // save fragment updater
            if (savedInstanceState == null) {
                EncryptionApplication.getApplication().getCloudUIUpdatersCashHolder().addCloudUIUpdater(navigateDirection, new CloudOperationsUIUpdater(this));
            }
        }
    }

    @Override
    protected void startUpdateDaemonTask() {
        // At most one crypt status task is started here: a new one only when none exists yet or
        // the previous one has finished.
        if (updateTask == null || updateTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            updateTask = new CloudCryptUpdateTask(this);
            updateTask.executeOnExecutor(ESExecutorManager.getCryptFileStatusUpdateTasksExecutor(), new Void[]{null, null});
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A full reload through the loader happens only when listUpdateContentFromLoader was set,
        // by browseToCloudFolder or by a restore without a finished load; otherwise only the
        // encrypt states of the shown items are refreshed. The flag is reset so the next resume
        // only refreshes.
        if(listUpdateContentFromLoader) {
            updateItems();//will trigger loader restart
            Log.d("encryption.UI", getClass().getSimpleName() +" onResume call updateItems()");
            listUpdateContentFromLoader = false;
        } else {
            updateItemsLiteWithEncryptState();
        }

        // Registered here and unregistered in onPause, so bookmark update broadcasts only reach
        // the fragment while it is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshItemMarkedStatesReceiver,
                new IntentFilter("com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshItemMarkedStatesReceiver);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If no folder was resolved by now, the storage root is used and becomes the visible path.
        if (mCurrentFolder == null) {
            mCurrentFolder = new File(CloudUtils.getCloudRootPath(cloudStorage));
            user_visible_path = mCurrentFolder.getPath();
            user_visible_path = mCurrentFolder.getPath();
        }
        // Publishes the resolved folder and storage to the activity before the paths are completed
        // below.
        activity.setmCurrentFolder(mCurrentFolder);

        if (cloudStorage != null) {
            activity.setCurrentCloudStorage(cloudStorage);
        }

        // Network path-type storages are addressed by IDs, so path_of_IDs is taken from
        // mCurrentFolder, which holds the IDs path; other storages fill any missing visible or
        // cloud path from the same folder path.
        if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
            this.path_of_IDs = mCurrentFolder.getPath();
        } else {
            if (user_visible_path == null) {
                user_visible_path = mCurrentFolder.getPath();
            }

            if (path_on_cloud == null) {
                path_on_cloud = mCurrentFolder.getPath();
            }
        }
        // In two-pane mode the hosting activity is told which folder is now shown so it can update
        // its tree.
        if (activity.isTwoPane() && mCurrentFolder != null) {
            TreeStructureChangeListener activity = ((TreeStructureChangeListener) getActivity());
            activity.onFolderContentsChanged(mCurrentFolder.getPath());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("encryption.UI", getClass().getSimpleName() + " ON onAttach");

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        createFolder = menu.findItem(R.id.add_folder);
        createFolder.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean show = super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.add_folder) {
            if (!NetworkConnectionUtils.isInternetAvailable(getContext())) {
                BaseAlertTextDialog.showAlertDialog(getChildFragmentManager(), activity.getString(R.string.operation_create_folder), activity.getString(R.string.dialog_no_internet_message));
            } else {
                showCreateFolderDialog();
            }
        }
        return show;
    }

    /**
     * Asks the navigator to browse into another cloud folder.
     *
     * @param path_on_device - full Name, which we need to move to
     */
    public void browseToCloudFolder(String path_on_device) {

        Log.i("encryption.UI", getClass().getSimpleName() + " browseTo is called, path_on_device = " + path_on_device);

        // Marks the list for a full loader reload, so if this fragment resumes again onResume
        // reloads it instead of only refreshing item states.
        listUpdateContentFromLoader = true;

        // Stops a running pull-to-refresh spinner, since this screen is being left.
        if (swipeRefreshList.isRefreshing()) {
            swipeRefreshList.setRefreshing(false);
        }

        activity.mBackStepsCount++;
        File browseIntoDir;
        // For Network storages the argument is not used: the target is path_of_IDs, which the
        // caller has already updated (onClick appends the child ID, levelUp sets the parent).
        // Other storages take the argument as the new visible and cloud path. Example: in "/a1",
        // tapping child ID "b2" makes path_of_IDs "/a1/b2" and browseToCloudFolder("b2") navigates
        // to "/a1/b2".
        if(cloudStorage.getPathType()==CloudPathType.Network){
            //network storage - work with path_of_IDs
            browseIntoDir = new File(path_of_IDs);
        } else {
            //other cloud - work with path_on_cloud

            browseIntoDir = new File(path_on_device);
            this.user_visible_path = path_on_device;
            this.path_on_cloud = path_on_device;
        }


        // The new screen gets a BrowseInto bundle with the storage and either a NetworkPathInfo or
        // a plain path; "navigation_to_child" is only added when the flag is true, and the flag is
        // cleared once forwarded.
        Bundle args = new Bundle();
        args.putSerializable("navigation_type", NavigationType.BrowseInto);
        if(navigateToChildFolder){
            args.putBoolean("navigation_to_child", navigateToChildFolder);
            navigateToChildFolder = false;
        }
        args.putSerializable("cloud_type", cloudStorage);
        if(cloudStorage.getPathType().equals(CloudPathType.Network)){
            args.putParcelable("network_path",new NetworkPathInfo(user_visible_path, browseIntoDir.getPath()));
        } else {
            args.putString("path_on_device", browseIntoDir.getPath());
        }
        // Runs before navigating, while mCurrentFolder still names the folder being left, because
        // the scroll cache is keyed by getHierarchicalPathOnCloud.
        NavigationScrollInfoHolder.getInstance().getCloudScrollInfoProvider(cloudStorage).truncateScrollCacheInfo(getHierarchicalPathOnCloud());

        navigator.navigateGenericCloud(args, true);

        // From here on onClick ignores taps on this screen.
        navigated = true;
    }

    /**
     * go to parent directory
     */
    private boolean levelUp() {

        if (this.mCurrentFolder.getPath().equals(homeFolder.getPath())) {
            return false;
        }

        File parent = this.mCurrentFolder.getParentFile();
        if (parent == null)
            return false;

        // The list stays disabled until onLoadFinished enables it again.
        recyclerView.setEnabled(false);
        Log.d("encryption.UI", getClass().getSimpleName() + " recyclerView disabled");
        // The parent is shown without forcing an online load, and navigateToChildFolder is cleared
        // so it is not forwarded to the parent screen.
        loadDataFromInternet = false;
        navigateToChildFolder = false;

        if(cloudStorage.getPathType()==CloudPathType.Network){

            // Only the IDs path is taken from the parent File; the titles path drops its own last
            // segment, so both paths lose one level together.
            this.path_of_IDs = parent.getPath();
            //extract last token from current path

            user_visible_path = FilenameUtils.getPathNoEndSeparator(user_visible_path);
            browseToCloudFolder(FilenameUtils.getName(path_of_IDs));
        } else{
            user_visible_path = parent.getPath();
            this.path_on_cloud = parent.getPath();
            browseToCloudFolder(user_visible_path);
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed in order by an open options popup, an expanded search view and a
        // running action mode; false leaves back handling to the caller.
        if (this.itemOptions != null && this.itemOptions.isShown()) {
            this.itemOptions.hideOptions();

            return true;
        }

        if (this.search != null && this.search.isActionViewExpanded()) {
            this.search.collapseActionView();
            return true;
        }
        if(isActionModeRunning()) {
            exitActionMode();

            return true;
        }

        return false;
    }

    @Override
    public Loader<DirectoryContents> onCreateLoader(int id, Bundle args) {
        // The loader is created from whichever path matches the storage's path type, paired with
        // the visible path.
        if (mCurrentFolder == null) {
            mCurrentFolder = activity.getmCurrentFolder();
        }

        if (this.cloudStorage.getPathType() == CloudPathType.Network) {
            //network type
            this.initCloudData = new CloudDirectoryLoader.InitCloudData(cloudStorage, path_of_IDs, user_visible_path);
        } else {
            //path type
            this.initCloudData = new CloudDirectoryLoader.InitCloudData(cloudStorage, path_on_cloud, user_visible_path);
        }
        // goToNavigation is passed once and cleared, so later loaders built by reloads run without
        // it.
        initCloudData.setGoToNavigation(goToNavigation);
        goToNavigation = false;

        // The loader goes online only when the device has internet and loadDataFromInternet is
        // set, which onRefresh does and folder taps and levelUp do not.
        if(NetworkConnectionUtils.isInternetAvailable(getContext())) {
            initCloudData.setGoOnline(loadDataFromInternet);
        } else {
            initCloudData.setGoOnline(false);
        }

        // The multiselect menu is disabled while loading, and loaderFinishedWork stays false until
        // onLoadFinished completes, which controls whether onSaveInstanceState caches the list.
        getMultiselectMenu().setEnabled(false);

        loaderFinishedWork = false;
        return new CloudDirectoryLoader(this.activity, initCloudData);
    }

    @Override
    public void onLoadFinished(Loader<DirectoryContents> loader, DirectoryContents data) {

        // Re-enables the list that levelUp disabled before leaving.
        if (recyclerView != null) {
            recyclerView.setEnabled(true);
        }
        Log.d("encryption.UI", getClass().getSimpleName() + " recyclerView enabled");

        boolean render = true;

        final CloudDirectoryContents contents = (CloudDirectoryContents) data;

        // Null contents are not rendered. With an error, PATH_NOT_FOUND still renders the returned
        // entries and schedules the error dialog plus an automatic redirect; a certificate
        // validation error shows an alert and keeps the old list; any other error only updates the
        // empty view.
        if (contents == null) {
            render = false;
        } else if (contents.getCloudLoadingError() != null) {
            switch (contents.getCloudLoadingError()) {
                case PATH_NOT_FOUND:
                    // Path and flag are captured now so the posted dialog uses the values at the
                    // time of the error. Example: "/Docs/Reports" shows the name "Reports" and
                    // offers to redirect to the parent when the folder was reached by a child tap.
                    final String deletedPath = user_visible_path;
                    final boolean redirectToParent = navigateToChildFolder;
                    // The dialog is posted to run after this loader callback returns rather than
                    // shown from inside it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            CloudNavigationErrorDialog.showCloudNavigationErrorDialog(contents.getCloudLoadingError(), FilenameUtils.getName(deletedPath), false, true, redirectToParent);
                        }
                    });
                    render = true;
                    isAutoNavigateAfterError = true;
                    break;

                case CERTIFICATE_VALIDATION_EXCEPTION:
                    updateEmptyViewVisibility();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            BaseAlertTextDialog.showAlertDialog( CloudCPMListFragment.this.getFragmentManager(),
                                    contents.getCloudLoadingError().getErrorTitle(CloudCPMListFragment.this.getContext()),
                                    ConflictItem.getCloudConflictReasonMessage(contents.getCloudLoadingError(), 0,
                                            CloudCPMListFragment.this.getContext(), null, null));
                        }
                    });
                    render = false;
                    break;
                default:
                    updateEmptyViewVisibility();
                    render = false;
                    break;
            }

            // Runs for every error type after the switch, so the empty view shows the cloud-error
            // appearance and the specific error.
            emptyViewAppearence = EmptyView.Appearence.CloudError;
            emptyViewDrawableResourceID = R.drawable.ic_cloud_error;
            if (emptyView != null) {
                emptyView.setCloudErrorType(contents.getCloudLoadingError());
            }
        } else {
            render = true;
        }
        if (render) {
            mCloudEntries.clear();
            mCloudEntries = (ArrayList) contents.getCloudFiles();

            // With an active filter pattern an empty list reads as NothingFound rather than
            // NoEntries.
            emptyViewAppearence = TextUtils.isEmpty(mFilterPattern) ? EmptyView.Appearence.NoEntries : EmptyView.Appearence.NothingFound;
            // An existing adapter first has its pending item state updates cancelled before its
            // items are replaced.
            if (adapter == null) {
                initNewAdapter();
            }else{
                cancelUpdateItemStates();
            }
            // Entries pass through processItemsWithCloudUIupdates before the adapter gets them.
            processItemsWithCloudUIupdates(mCloudEntries);
            adapter.setItems(mCloudEntries, false, user_visible_path);
            // While a PATH_NOT_FOUND redirect is pending, the empty view is forced visible with
            // its error appearance instead of being recalculated, and the error drawable is kept.
            if(isAutoNavigateAfterError){
                if(emptyView != null){
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else{
                updateEmptyViewVisibility();
                emptyViewDrawableResourceID = R.drawable.ic_no_entries;
            }

            // The activity may already be gone when the load finishes, hence the null check.
            TreeStructureChangeListener activity = (TreeStructureChangeListener) getActivity();
            if (activity != null) {
                activity.onFolderContentsChanged(mCurrentFolder.getPath());
            }
        } else {
            // Without rendering, the previously shown mCloudEntries stay in the adapter and only
            // the empty view is updated to the error appearance.
            if (adapter == null) {
                initNewAdapter();
            }

            adapter.setItems(mCloudEntries, false, user_visible_path);
            // do not show invalid data, and just update error view
            if(emptyView != null) {
                emptyView.setAppearence(emptyViewAppearence);
            }
            updateEmptyViewVisibility();
        }
        // The adapter is attached to the list only once.
        if (recyclerView != null && recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        // Marks the load as finished; onSaveInstanceState caches the list only when this is true.
        loaderFinishedWork = true;
        Log.i("encryption.UI", getClass().getSimpleName() + "  onLoadFinished() complete");
    }

    @Override
    public void onDataSetupFinished() {
        // Skips all work once the fragment is detached or being removed, since the redirects below
        // need the navigator and fragment manager.
        if (getFragmentManager() == null)
            return;
        if (isRemoving() || !isAdded()) {
            return;
        }
        super.onDataSetupFinished();

        // Performs the redirect scheduled by PATH_NOT_FOUND: one level up when the missing folder
        // was reached by a child tap, otherwise to the storage root.
        if (isAutoNavigateAfterError) {
            if(navigateToChildFolder){
                levelUp();
            } else {
                navigateToRootAfterCloudError();
            }
        }
        // Runs after any redirect request, using the entries now in the adapter.
        restoreScrollPosition();

        Log.i("encryption.UI", getClass().getSimpleName() + "  onDataSetupFinished()");
    }

    private void navigateToRootAfterCloudError() {
        navigateToRootArgs = new Bundle();
        navigateToRootArgs.putSerializable("navigation_type", NavigationType.BrowseInto);
        navigateToRootArgs.putSerializable("cloud_type", cloudStorage);
        navigateToRootArgs.putString("path_on_device", CloudUtils.getCloudRootPath(cloudStorage));
        // The flag is cleared before navigating so the redirect happens only once.
        isAutoNavigateAfterError = false;

        if(navigator !=null) {
            navigator.navigateGenericCloud(navigateToRootArgs, true);
        }
    }

    @Override
    public void onRefresh() {
        Log.d("encryption.UI", getClass().getSimpleName() + " onRefresh()");
        // Without internet the refresh is cancelled: the spinner is stopped and an alert shown
        // instead of loading.
        if(!NetworkConnectionUtils.isInternetAvailable(getContext())) {
            if (swipeRefreshList.isRefreshing()) {
                swipeRefreshList.setRefreshing(false);
            }
            BaseAlertTextDialog.showAlertDialog(getFragmentManager(), getString(R.string.dialog_no_internet_title), getString(R.string.dialog_no_internet_message));
            return;
        }

        // A refresh forces an online load, and clears navigateToChildFolder so an error during
        // refresh redirects to the root rather than up one level.
        this.loadDataFromInternet = true;
        this.navigateToChildFolder = false;

        readDirectoryContents();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the scroll position so restoreScrollPosition can return to it for this folder.
        rememberScrollPosition();
    }


    @Override
    public void onDestroy() {
        // loaderManager is only set once restartLoader has run, so a fragment that never loaded
        // has nothing to destroy.
        if (loaderManager != null) {
            loaderManager.destroyLoader(LOADER_ID);
        }
        super.onDestroy();
    }

    @Override
    public void saveNavigationCache() {
        // Reads this storage's state bundle from the application-wide navigation cache, adds
        // BrowseInto and the top visible position, and puts it back under the same key.
        NavigationCacheKey navigationCacheKey = NavigationCacheKey.getinstance(UISection.Cloud, cloudStorage);

        Bundle state = EncryptionApplication.getApplication().getNavigationCacheHolder().getStorageState(navigationCacheKey);
        int themostTopVisiblePosition = getFirstVisibleItemPosition();
        state.putSerializable("navigation_type", NavigationType.BrowseInto);
        state.putInt("scroll_to_position", themostTopVisiblePosition);
        EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(navigationCacheKey, state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save our own state now
        outState.putString(ISP_CURRENT_PATH_VISIBLE, this.user_visible_path);
        outState.putString(ISP_CURRENT_PATH_ON_CLOUD, this.path_on_cloud);
        outState.putSerializable(ISP_CLOUD_STORAGE, cloudStorage);
        outState.putBoolean(ISP_LOADER_FINISHED_WORK, loaderFinishedWork);
        outState.putBoolean(ISP_NAVIGATE_TO_CHILD, navigateToChildFolder);

        // The entries go into an application-wide list cache, not into the bundle, and only when
        // an adapter exists and the load finished; ISP_LIST_CONTENT_UPDATE_NEED false then tells
        // onViewStateRestored to use the cache instead of reloading.
        if (adapter != null && loaderFinishedWork) {
            outState.putBoolean(ISP_LIST_CONTENT_UPDATE_NEED, false);
            listUpdateContentFromLoader = false;
            outState.putBoolean(ISP_LOADER_FINISHED_WORK, loaderFinishedWork);
            // The cached list is refilled from the adapter, so it matches what was on screen.
            mCloudEntries.clear();
            mCloudEntries.addAll(adapter.getAllItems());
            EncryptionApplication.getApplication().getFragmentListCacheHolder().putCachedList(navigateDirection, mCloudEntries);
        }

        // The empty view's appearance is stored as an ordinal, and its error type only when the
        // empty view exists.
        outState.putInt(ISP_LIST_EMPTY_VIEW_DRAWABLE_ID, emptyViewAppearence.ordinal());
        if (emptyView != null) {
            outState.putSerializable(ISP_LIST_EMPTY_VIEW_ERROR_TYPE, emptyView.getCloudErrorType());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // A missing saved path keeps the value already set in onCreate.
            user_visible_path = savedInstanceState.getString(ISP_CURRENT_PATH_VISIBLE) != null ? savedInstanceState.getString(ISP_CURRENT_PATH_VISIBLE)
                    : user_visible_path;

            path_on_cloud = savedInstanceState.getString(ISP_CURRENT_PATH_ON_CLOUD) != null ? savedInstanceState.getString(ISP_CURRENT_PATH_ON_CLOUD)
                    : path_on_cloud;
            if(savedInstanceState.containsKey(ISP_CLOUD_STORAGE)){
                cloudStorage = (CloudStorages) savedInstanceState.getSerializable(ISP_CLOUD_STORAGE);
            }
            loaderFinishedWork = savedInstanceState.getBoolean(ISP_LOADER_FINISHED_WORK, false);
            navigateToChildFolder = savedInstanceState.getBoolean(ISP_NAVIGATE_TO_CHILD, false);
            // A finished load skips the reload; otherwise the flag falls back to true, because
            // ISP_LIST_CONTENT_UPDATE_NEED is only written together with a finished load, so an
            // interrupted load is restarted from onResume.
            if (loaderFinishedWork) {
                listUpdateContentFromLoader = false;
            } else {
                listUpdateContentFromLoader = savedInstanceState.getBoolean(ISP_LIST_CONTENT_UPDATE_NEED, true);
            }

            if(!listUpdateContentFromLoader){
                // If nothing was cached for the Cloud section, nothing is shown here and the list
                // keeps its current state.
                ArrayList<IconifiedListItem> cachedList = (ArrayList<IconifiedListItem>) EncryptionApplication.getApplication().getFragmentListCacheHolder().getCachedList(navigateDirection);
                if(cachedList!=null) {
                    mCloudEntries = cachedList;

                    if(!listUpdateContentFromLoader) {
                        // not restore buttons if need load cloud data
                        emptyViewAppearence = EmptyView.Appearence.values()[savedInstanceState.getInt(ISP_LIST_EMPTY_VIEW_DRAWABLE_ID)];
                        emptyView.setCloudErrorType((ConflictItem.CloudError)savedInstanceState.getSerializable(ISP_LIST_EMPTY_VIEW_ERROR_TYPE));
                    }


                    if (adapter == null) {
                        initNewAdapter();
                    }
                    // The restored list is set up like a fresh load: items, crypt state check and
                    // click listeners.
                    adapter.setItems(mCloudEntries, false, user_visible_path);
                    adapter.examineCryptStates();
                    adapter.setClickListener(this);
                    adapter.setLongClicklistener(this);

                    // Multiselect actions are enabled only when the restored list has at least one
                    // item.
                    boolean enableAction = adapter != null && adapter.getItemCount() > 0 ? true : false;

                    getMultiselectMenu().setEnabled(enableAction);
                    Log.d("encryption.UI", getClass().getSimpleName() +
                            " notifyDataSetChanged() from onViewStateRestored()");

                    if (emptyView != null) {
                        emptyView.setAppearence(emptyViewAppearence);
                    }
                    updateEmptyViewVisibility();
                }
            }

        }
    }

    /**
     * Reloads the directory entries by restarting the loader.
     */
    @Override
    public void readDirectoryContents() {
        // Every reload path ends here: updateItems, onRefresh and the reload in onResume via
        // updateItems.
        restartLoader();
        Log.i("encryption.UI", getClass().getSimpleName() + " readDirectoryContents() call restartLoader()");
    }

    @Override
    protected void rememberScrollPosition() {
        // Records the first visible position and the pixel top of its view; when no child view
        // exists, the previous top held in the field is reused. Example: position 12 with its view
        // at -40 px stores ScrollCacheInfo(12, -40) under the current folder path.
        mListViewPosition = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleView = recyclerView.getChildAt(0);
        int topView = 0;
        if (firstVisibleView != null) {
            topView = firstVisibleView.getTop();
            this.top = topView;
        }
        ScrollCacheInfo scrollCacheInfo = new ScrollCacheInfo(mListViewPosition, top);
        String hierarchicalPathOnCloud = getHierarchicalPathOnCloud();
        NavigationScrollInfoHolder.getInstance().getCloudScrollInfoProvider(cloudStorage).rememberScrollPosition(hierarchicalPathOnCloud, scrollCacheInfo);
    }

    public String getHierarchicalPathOnCloud() {
        // Key for the per-storage scroll cache; it throws if called before the current folder is
        // resolved.
        if(this.mCurrentFolder == null)
            throw new IllegalStateException(" mCurrentFolder is not initialized in CloudCPMFragment");
        return this.mCurrentFolder.getPath();
    }

    @Override
    protected void restoreScrollPosition() {
        //one time action
        if (!TextUtils.isEmpty(selected_path_on_cloud) && adapter.getItemCount() > 0) {
            int pos = adapter.getItemPosition(selected_path_on_cloud);
            if (pos == -1) {
                CloudNavigationErrorDialog.showCloudNavigationErrorDialog(ConflictItem.CloudError.PATH_NOT_FOUND, selectedName, true, selectedIsFolder, false);
            } else {
                layoutManager.scrollToPositionWithOffset(pos > 0 ? pos : 0, offset);
            }

            // Cleared after one use so later loads of this screen fall back to the scroll cache.
            selected_path_on_cloud = null;
            selectedName = null;
            offset = 0;
        } else if (adapter.getItemCount() > 0) {
            String hierarchicalPathOnCloud = getHierarchicalPathOnCloud();

            ScrollCacheInfo scrollCacheInfo = NavigationScrollInfoHolder.getInstance().getCloudScrollInfoProvider(cloudStorage).getScrollCacheInfo(hierarchicalPathOnCloud);
            if (scrollCacheInfo != null) {
                int itemPosition = scrollCacheInfo.getFirstVIssible();
                int offset = scrollCacheInfo.getOffset();
                layoutManager.scrollToPositionWithOffset(itemPosition, offset);
                NavigationScrollInfoHolder.getInstance().getCloudScrollInfoProvider(cloudStorage).removeScrollCacheInfo(hierarchicalPathOnCloud);
            }
        }
    }

    /**
     * Shows the loading state and (re)starts the directory loader.
     */
    @Override
    public void restartLoader() {
        // Does nothing when the fragment is not attached, because the loader manager comes from
        // the fragment.
        if (!isAdded()) {
            return;
        }
        // The empty view shows the loading appearance until onLoadFinished replaces it.
        if (emptyView != null) {
            emptyView.setAppearence(EmptyView.Appearence.Loading);
        }
        updateEmptyViewVisibility();

        // The first call obtains the loader manager; later calls destroy the old loader first, so
        // onCreateLoader builds a new CloudDirectoryLoader from the current path fields.
        if (loaderManager == null) {
            loaderManager = getLoaderManager();
            loaderManager.restartLoader(LOADER_ID, null, this);
        } else {
            loaderManager.destroyLoader(LOADER_ID);
            loaderManager.restartLoader(LOADER_ID, null, this);
        }

        Log.d("encryption.UI", getClass().getSimpleName() + " restartLoader()");
    }

    private void showCreateFolderDialog() {

        if (this.mCurrentFolder == null) {
            this.mCurrentFolder = activity.getmCurrentFolder();
        }

        // The dialog gets both the visible path and path_of_IDs; onOptionsItemSelected checks for
        // internet before calling this.
        CreateFolderDialog.showDialogCloud(getFragmentManager(), cloudStorage, this.user_visible_path, this.path_of_IDs);

    }

    @Override
    public void updateActionButtons() {
        // Each multiselect button is enabled from the adapter's view of the current selection, and
        // the menu is then redrawn.
        if (adapter == null) {
            return;
        }

        getMultiselectMenu().findViewById(R.id.action_cloud_encrypt).setEnabled(adapter.hasEncryptable());
        getMultiselectMenu().findViewById(R.id.action_encrypt_with).setEnabled(adapter.hasEncryptableWith());
        getMultiselectMenu().findViewById(R.id.action_cloud_decrypt).setEnabled(adapter.hasEncrypted());
        getMultiselectMenu().findViewById(R.id.action_send).setEnabled(adapter.hasSendable());

        getMultiselectMenu().findViewById(R.id.action_selectall).setEnabled(adapter.hasNonSelected());
        getMultiselectMenu().findViewById(R.id.action_upload).setEnabled(adapter.hasUploadable());
        getMultiselectMenu().findViewById(R.id.action_download).setEnabled(adapter.hasDownloadable());
        getMultiselectMenu().findViewById(R.id.action_cloud_delete).setEnabled(adapter.hasAnySelected());
        getMultiselectMenu().findViewById(R.id.action_deselectall).setEnabled(adapter.hasAnySelected());
        getMultiselectMenu().findViewById(R.id.action_bookmark).setEnabled(adapter.isSelectedAnyUnBokmarked());
        getMultiselectMenu().findViewById(R.id.action_unbookmark).setEnabled(adapter.isSelectedAnyBokmarked());

        getMultiselectMenu().invalidate();
    }

    /**
     * Reloads the contents of the current folder.
     */
    @Override
    public void updateItems() {
        Log.d("encryption.UI", getClass().getSimpleName() + " updateItems()");
        readDirectoryContents();
    }

    @Override
    public void onLoaderReset(Loader<DirectoryContents> loader) {
    }

    /**
     * Taps are handled in this order: detached fragment, navigation already started, unbound view,
     * open options popup, running action mode (toggles the checkbox), folder (browse into it) and
     * file (open pipeline).
     */
    @Override
    public void onClick(View view) {
        if(!isAdded()){
            return;
        }

        ViewLatcher.getInstance().latchView(view);

        if(navigated){
            // navigation already started, ignore further clicks
            return;
        }

        final int position = recyclerView.getChildAdapterPosition(view);
        IconifiedListItem clickedItem = null;
        // A negative position means the view is not bound to an adapter item.
        if (position < 0) {
            return;
        }

        if (this.itemOptions != null && this.itemOptions.isShown()) {
            this.itemOptions.hideOptions();
            return;
        }

        if (isActionModeRunning()) {
            // In action mode a tap only toggles selection, updating both the adapter and the
            // visible checkbox, then refreshes which actions apply.
            boolean checked = adapter.isChecked(position);
            adapter.setChecked(position, !checked);
            CheckBox cbox = (CheckBox) view.findViewById(R.id.item_checkbox);
            cbox.setChecked(!checked);

            updateActionButtons();
            return;
        }

        clickedItem = (IconifiedListItem) adapter.getItem(position);

        if (clickedItem == null) {
            Log.e("encryption.UI", getClass().getSimpleName() + " onClick item position = - 1");
            return;
        }
        if (clickedItem.isFolder()) {
            // Child paths are built by appending the item's ID to path_of_IDs and its title to the
            // visible path with a single "/". Example: "/a1" plus ID "b2" gives "/a1/b2", and
            // "/Docs" plus "Reports" gives "/Docs/Reports". A folder without a cloud path does
            // nothing.
            loadDataFromInternet = false;

            if(clickedItem.getPath_on_cloud() != null) {
                if(this.path_of_IDs !=null && this.path_of_IDs.endsWith("/")){
                    this.path_of_IDs = this.path_of_IDs + clickedItem.getPath_on_cloud();
                } else {
                    this.path_of_IDs = this.path_of_IDs + "/" + clickedItem.getPath_on_cloud();
                }
                if(this.user_visible_path !=null){
                    if(this.user_visible_path.endsWith("/")){
                        this.user_visible_path = this.user_visible_path + clickedItem.getTitle();
                    } else{
                        this.user_visible_path = this.user_visible_path + "/" + clickedItem.getTitle();
                    }
                }
                navigateToChildFolder = true;
                this.path_on_cloud = clickedItem.getPath_on_cloud();
                browseToCloudFolder(clickedItem.getPath_on_cloud());
            }
        } else {

            // An encrypted file cannot be opened without an active key, so the no-key dialog is
            // shown instead.
            if (clickedItem.isEncrypted() && !KeyManager.getInstance().hasActiveKey()) {
                final KeyIssueDialog.KeyIssueItem keyIssueItem = clickedItem.isFolder() ? KeyIssueDialog.KeyIssueItem.Folder : KeyIssueDialog.KeyIssueItem.File;
                showKeyIssueNoKeyDialog(KeyIssueDialog.generateNoKeyBundle(ProgressUtils.OperationType.OPEN, keyIssueItem));
                return;
            }

            // A file whose global metadata has no revision is rejected with a cloud format alert
            // before anything is downloaded.
            if(clickedItem.getGlobalMeta()!=null && clickedItem.getGlobalMeta().getRevision() == null) {
                showAlertTextDialog(BaseAlertTextDialog.generateArgsBundle(activity, R.string.operation_opening_complete,
                        R.string.conflict_reason_cloud_specific_cloud_file_format));
                return;
            }

            if (!PridefenFileUtils.isOnDeviceAnyAppCanOpenFile(clickedItem.getTitle(), getContext())) {
                Toast.makeText(getContext(), R.string.no_application_was_found_to_handle_open_request, Toast.LENGTH_SHORT).show();
                return;
            }

            // A local copy is opened directly only when it is downloaded, unencrypted, has a
            // device path and has neither a newer revision nor a missing version in the cloud;
            // every other case falls through to a download.
            if (!clickedItem.getConflictStates().contains(CloudFilesConflictStates.DifRevisionInCloud) &&
                    !clickedItem.getConflictStates().contains(CloudFilesConflictStates.NoVersionInCloud) &&
                    clickedItem.isDownloaded() && !TextUtils.isEmpty(clickedItem.getPath_on_device()) && !clickedItem.isEncrypted()) {
                // if downloaded - open the file
                PridefenFileUtils.openFile(getContext(), clickedItem.getPath_on_device());
                return;
            } // else we need download and show the file

            // A file not yet downloaded needs internet, and only one open operation may run at a
            // time.
            if (!clickedItem.isDownloaded() && !NetworkConnectionUtils.isInternetAvailable(getContext())) {
                showAlertTextDialog(BaseAlertTextDialog.generateArgsBundle(activity, R.string.dialog_no_internet_title, R.string.dialog_no_internet_message));
                return;
            }

            if (EncryptionApplication.getApplication().getOperationManager().isOpening()) {
                showToast(getContext(), R.string.operation_open_already_running);
                return;
            }

            // The buffer describes the file to the open operation: its cloud header, folder flag,
            // size from the global metadata when present, and downloaded state.
            CloudHeader cloudHeader = clickedItem.generateCloudHeader();
            UploadDownloadBuffer uploadDownloadBuffer = new UploadDownloadBuffer(cloudHeader);
            uploadDownloadBuffer.setIsFolder(clickedItem.isFolder());
            if (clickedItem.getGlobalMeta() != null) {
                uploadDownloadBuffer.setSize(clickedItem.getGlobalMeta().getSize());
            }
            uploadDownloadBuffer.setDownloaded(clickedItem.isDownloaded());

            // With the warning preference on, files that still need downloading or are decryptable
            // get a warning dialog first; otherwise the buffer is stored in the operation
            // manager's cache holder as the item to open and the prepare dialog is shown.
            if (PreferenceUtils.isShowWarningBeforeOpen(getContext()) && (!clickedItem.isDownloaded() || clickedItem.isDecryptable())) {
                showEncryptDecryptBeforeOperationAlertDialog(uploadDownloadBuffer, ProgressUtils.OperationType.OPEN, true, 1);
            } else{
                EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setCloudOpenItem(uploadDownloadBuffer);
                showGenericPrepareDialogUploadDownload(ProgressUtils.OperationType.OPEN);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Long press is ignored in action mode; a view without a position is consumed without
        // action.
        if (isActionModeRunning()) {
            return false;
        }
        final int position = recyclerView.getChildAdapterPosition(view);
        if (position == -1) {
            return true;
        }
        if (this.itemOptions != null && this.itemOptions.isShown()) {
            this.itemOptions.hideOptions();
        }

        IconifiedListItem selectedItem = (IconifiedListItem) adapter.getItem(position);
        // its items based in adapter, we need to take from adapter
        if (selectedItem == null) {
            return false;
        }
        // Storage entries get no options menu.
        if (selectedItem.isStorage()) {
            return false;
        }
        ItemOptionsMenu.ESItemOptionsClickHandler itemOptionsClickHandler = new ItemOptionsMenu.ESItemOptionsClickHandler(activity, selectedItem, getChildFragmentManager());
        this.itemOptions = new ItemOptionsMenu(view, selectedItem.getItemOptionsList(), itemOptionsClickHandler);

        // The new options menu is shown right away only when isItemViewPositionCorrected returns
        // false.
        if (!isItemViewPositionCorrected(position, view)) {
            this.itemOptions.showOptions();
        }
        return true;
    }

    @Override
    public File getCurrentFolder() {
        return this.mCurrentFolder;
    }

    @Override
    public int getMenuConfigArrayResId() {
        return R.array.cloud_multiselect_menu;
    }


    /**
     * Builds the arguments for path-based storages: onCreate uses "currentFolder" as both the
     * current folder and the visible path, and takes the plain branch because no
     * "network_path_info" key is present.
     */
    public static Bundle getNavigationArguments(CloudStorages cloudStorage, String currentFolderFullname, String homeFolderFullname,
                                                String selectedPath, String selectedName, boolean selectedIsFolder,
                                                int fromTopOffset, int positionToScroll, NavigationType navigationType, boolean navigateToChild) {

        Bundle args = new Bundle();

        args.putSerializable(CloudCPMListFragment.ISP_CLOUD_STORAGE, cloudStorage);

        args.putString("currentFolder", currentFolderFullname);
        args.putString("root_folder", homeFolderFullname);
        args.putString("selected_path", selectedPath);
        args.putString("selected_name", selectedName);
        args.putBoolean("selected_is_folder", selectedIsFolder);
        args.putInt("from_top_offset", fromTopOffset);
        args.putInt("scroll_to_position", positionToScroll);
        args.putSerializable(ISP_NAVIGATION_TYPE, navigationType);
        args.putBoolean(ISP_NAVIGATE_TO_CHILD, navigateToChild);

        return args;
    }

    /**
     * Builds the arguments for Network path-type storages: the presence of "network_path_info"
     * makes onCreate take the network branch, and a null pathTree still takes it, falling back to
     * the home folder with "/" paths.
     */
    public static Bundle getNavigationArgumentsNetwork(CloudStorages cloudStorage, String homeFolder, NetworkPathInfo pathTree,
                                                       String selectedPath, String selectedName, boolean selectedIsFolder,
                                                       int fromTopOffset, int positionToScroll, NavigationType navigationType, boolean navigateToChild) {

        Bundle args = new Bundle();
        args.putSerializable(CloudCPMListFragment.ISP_CLOUD_STORAGE, cloudStorage);

        args.putParcelable("network_path_info", pathTree);
        args.putString("root_folder", homeFolder);
        args.putString("selected_path", selectedPath);
        args.putString("selected_name", selectedName);
        args.putBoolean("selected_is_folder", selectedIsFolder);
        args.putInt("from_top_offset", fromTopOffset);
        args.putInt("scroll_to_position", positionToScroll);
        args.putSerializable(ISP_NAVIGATION_TYPE, navigationType);
        args.putBoolean(ISP_NAVIGATE_TO_CHILD, navigateToChild);

        return args;
    }

}
