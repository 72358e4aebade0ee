/*
 * Turns navigation commands into screen changes. Each navigate method works out what to show, then
 * updates or hides the folder tree through TreeManager. It draws the path bar through a new
 * NavigationPathManager, marks the section in NavigationManager and swaps a new fragment into
 * main_content. For internal, external and cloud storage the incoming Bundle is resolved first:
 * BrowseInto keeps the requested folder and scroll position, while Goto opens the containing
 * folder with the target selected and clears cached scroll entries whose keys are prefixes of that
 * folder. The resolved bundle is then stored in the application's navigation cache for that
 * section.
 */
package com.pridefen.uem.encryption.navigationpannel.engine;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.foldertree.ui.FoldersTreeFragment;
import com.pridefen.uem.encryption.foldertree.ui.TreeManager;
import com.pridefen.uem.encryption.fragments.BookmarksFragment;
import com.pridefen.uem.encryption.fragments.CloudCPMListFragment;
import com.pridefen.uem.encryption.fragments.CloudStoragesLisFragment;
import com.pridefen.uem.encryption.fragments.DecryptedFilesFragment;
import com.pridefen.uem.encryption.fragments.FileManagerFragment;
import com.pridefen.uem.encryption.navigationpannel.NavigationManager;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommandReceiver;
import com.pridefen.uem.encryption.navigationpath.NavigationPathFragment;
import com.pridefen.uem.encryption.navigationpath.NavigationPathManager;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.operations.ui.OperationsInfoFragment;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class NavigationEngine implements NavigationCommandReceiver {

    /**
     * Tag given to the internal, external and cloud file-listing fragments when they replace
     * main_content; the bookmarks, decrypted, cloud manager and operations fragments are added
     * without a tag.
     */
    public static final String TAG_FILE_CONTAINING_FRAGMENT = "file_containing_fragment";
    private NavigationManager navigationManager;
    private FragmentManager fragmentManager;
    private TreeManager treeManager;
    /**
     * Last fragment this engine put into main_content, or null before the first navigation;
     * navigateGenericCloud reads it to tell whether the same cloud's list is already on screen.
     */
    private Fragment currentFragment;

    public NavigationEngine(FragmentManager fragmentManager, TreeManager treeManager) {
        this.fragmentManager = fragmentManager;
        this.treeManager = treeManager;
        // NavigationManager receives the FragmentManager reference passed here, so a later
        // setFragmentManager changes only this engine's field and not the manager's copy.
        this.navigationManager = new NavigationManager(fragmentManager);
    }


    @Override
    public void navigateInternalStorage(Bundle params, boolean backOperation) {
        // Device storage root, used as the default target and as the fallback for a missing,
        // unusable or unhandled path.
        final String storageRootPath = Environment.getExternalStorageDirectory().getPath();
        String goTo = storageRootPath;
        String selectedFileName = null;
        int scrollPosition = 0;
        // With null params the root is opened and nothing is written to the navigation cache; an
        // empty path_on_device also gives the root without caching.
        if (params != null) {
            NavigationType navigationType = (NavigationType) params.getSerializable("navigation_type");
            goTo = params.getString("path_on_device");
            if (!TextUtils.isEmpty(goTo)) {
                File file = new File(goTo);
                // A path that no longer exists, or a bundle without navigation_type, resolves to
                // the root, and the bundle is still cached with that root path.
                if (file.exists() && navigationType != null) {
                    switch (navigationType) {
                        case BrowseInto:
                            scrollPosition = params.getInt("scroll_to_position", 0);
                            break;
                        // Goto opens the containing folder with the file selected: for
                        // /storage/emulated/0/Docs/a.txt, goTo becomes /storage/emulated/0/Docs,
                        // selectedFileName becomes a.txt and scrollPosition stays 0.
                        case Goto:
                            File parentFile = file.getParentFile();
                            if (parentFile != null) {
                                goTo = parentFile.getPath();
                                ScrollInfoProvider scrollCacheInfoProvider = NavigationScrollInfoHolder.getInstance().getLocalScrollInfoProvider(StorageType.Internal);
                                // Removes every cached scroll entry whose key is a string prefix
                                // of goTo, such as /storage/emulated/0/Docs itself and
                                // /storage/emulated/0, while a sibling key like
                                // /storage/emulated/0/Docs2 is kept.
                                scrollCacheInfoProvider.eraseParentScrollCacheInfo(goTo);
                                selectedFileName = file.getName();
                            }
                            else {
                                goTo = storageRootPath;
                            }
                            break;
                        default:
                            goTo = storageRootPath;
                            break;
                    }
                }
                else {
                    goTo = storageRootPath;
                }
                // The resolved path overwrites the requested one in the caller's Bundle before
                // caching, so reopening the section from the cache lands on the folder that was
                // actually resolved.
                params.putString("path_on_device", goTo);
                NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.InternalStorage, null);
                EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(key, params);
            }
            else {
                goTo = storageRootPath;
            }
        }
        final File file = new File(goTo);
        // This guard runs after caching, so a folder that cannot be read or written, or no longer
        // exists, is replaced by the root on screen while the cached bundle may still hold the
        // rejected path.
        if (!file.canRead() || !file.canWrite() || !file.exists()) {
            goTo = Environment.getExternalStorageDirectory().getPath();
        }
        if (treeManager != null) {
            // The tree is only created when it is not already showing internal storage, with a
            // null tree path when goTo is the root; an already visible tree just moves to goTo.
            if (!treeManager.isTreeShowing(StorageType.Internal, null)) {
                String treePath = !goTo.equals(storageRootPath) ? goTo : null;
                treeManager.showTree(FoldersTreeFragment.getInitArgs(StorageType.Internal, null), treePath);
            }
            else {
                treeManager.updateTree(goTo);
            }
        }
        final NavigationPathManager navigationPathManager = new NavigationPathManager(fragmentManager, R.id.path_bar);
        final Bundle standardPathPanelArgs = NavigationPathFragment.getStandardPathArgs(R.drawable.ic_navigate_device, R.string.device_storage_name, storageRootPath, goTo, null, UISection.InternalStorage, R.layout.navigation_path_fragment);
        navigationPathManager.displayPath(standardPathPanelArgs);
        navigationManager.setCurrentItem(UISection.InternalStorage, null);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentFragment = new FileManagerFragment();
        // selectedFileName is non-null only after Goto, and a non-zero scrollPosition can only
        // come from BrowseInto.
        currentFragment.setArguments(FileManagerFragment.getNavigationArgumentsInternal(goTo, storageRootPath, selectedFileName, 0, scrollPosition));
        transaction.replace(R.id.main_content, currentFragment, TAG_FILE_CONTAINING_FRAGMENT);
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // commitAllowingStateLoss lets the switch run even after the activity has saved its state,
        // at the cost that the change can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * This method and navigateLevelUp both return false and change nothing on screen.
     */
    @Override
    public boolean navigatePrevious() {
        return false;
    }

    @Override
    public boolean navigateLevelUp() {
        return false;
    }


    @Override
    public void navigateExternalStorage(Bundle params, boolean backOperation) {
        // Does nothing when no secondary storage exists; otherwise the second entry of
        // StorageUtils.getStorageList() is taken as the external root.
        if (!StorageUtils.hasSecondaryExternalStorage()) {
            return;
        }
        String storageRootPath = StorageUtils.getStorageList().get(1).path;
        String goTo = storageRootPath;
        String selectedFileName = null;
        int scrollPosition = 0;
        if (params != null) {
            NavigationType navigationType = (NavigationType) params.getSerializable("navigation_type");
            goTo = params.getString("path_on_device");
            if (!TextUtils.isEmpty(goTo)) {
                File file = new File(goTo);
                if (file.exists() && navigationType != null) {
                    switch (navigationType) {
                        case BrowseInto:
                            scrollPosition = params.getInt("scroll_to_position", 0);
                            break;
                        // Unlike the internal case, a file with no parent keeps its own path, and
                        // in both branches the scroll cache is cleared and the file name selected.
                        case Goto:
                            File parentFile = file.getParentFile();
                            if (parentFile != null) {
                                goTo = parentFile.getPath();
                            }
                            else {
                                goTo = file.getPath();
                            }
                            ScrollInfoProvider scrollCacheInfoProvider = NavigationScrollInfoHolder.getInstance().getLocalScrollInfoProvider(StorageType.External);
                            scrollCacheInfoProvider.eraseParentScrollCacheInfo(goTo);
                            selectedFileName = file.getName();
                            break;
                        default:
                            goTo = storageRootPath;
                            break;
                    }
                }
                else {
                    goTo = storageRootPath;
                }
                params.putString("path_on_device", goTo);
                NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.ExternalStorage, null);
                EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(key, params);
            }
            else {
                goTo = storageRootPath;
            }
        }
        final File file = new File(goTo);
        // External folders only need to exist and be readable; write access is not checked here,
        // unlike the internal guard.
        if (!file.canRead() || !file.exists()) {
            goTo = StorageUtils.getStorageList().get(1).path;
        }
        if (treeManager != null) {
            if (!treeManager.isTreeShowing(StorageType.External, null)) {
                String treePath = !goTo.equals(storageRootPath) ? goTo : null;
                treeManager.showTree(FoldersTreeFragment.getInitArgs(StorageType.External, null), treePath);
            }
            else {
                treeManager.updateTree(goTo);
            }
        }
        NavigationPathManager navigationPathManager = new NavigationPathManager(fragmentManager, R.id.path_bar);
        Bundle standardPathPanelArgs = NavigationPathFragment.getStandardPathArgs(R.drawable.ic_navigate_sdcard, R.string.external_storage_name, storageRootPath, goTo, null, UISection.ExternalStorage, R.layout.navigation_path_fragment);
        navigationPathManager.displayPath(standardPathPanelArgs);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        navigationManager.setCurrentItem(UISection.ExternalStorage, null);
        transaction = fragmentManager.beginTransaction();
        currentFragment = new FileManagerFragment();
        currentFragment.setArguments(FileManagerFragment.getNavigationArgumentsExternal(goTo, storageRootPath, selectedFileName, 0, scrollPosition));
        transaction.replace(R.id.main_content, currentFragment, TAG_FILE_CONTAINING_FRAGMENT);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void navigateBookmarks(Bundle params, boolean backOperation) {
        // Bookmarks have no folder tree, so any visible tree is hidden first.
        if (treeManager != null) {
            treeManager.hideTree();
        }
        // params is read without a null check, so callers must pass a Bundle; a missing
        // scroll_to_position gives 0.
        int scrollPosition = params.getInt("scroll_to_position", 0);
        NavigationPathManager navigationPathManager = new NavigationPathManager(fragmentManager, R.id.path_bar);
        Bundle standardPathPanelArgs = NavigationPathFragment.getStandardPathArgs(R.drawable.ic_navigate_bookmarks, R.string.left_panel_title_favorites, null, null, null, UISection.Favorites, R.layout.navigation_path_fragment);
        navigationPathManager.displayPath(standardPathPanelArgs);
        navigationManager.setCurrentItem(UISection.Favorites, null);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentFragment = new BookmarksFragment();
        Bundle args = new Bundle();
        // Only the scroll position is forwarded to BookmarksFragment; other keys in params are
        // dropped and nothing goes into the navigation cache.
        args.putInt("scroll_to_position", scrollPosition);
        currentFragment.setArguments(args);
        transaction.replace(R.id.main_content, currentFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void navigateDecrypted(Bundle params, boolean backOperation) {
        if (treeManager != null) {
            treeManager.hideTree();
        }
        // As with bookmarks, params must be non-null and only scroll_to_position reaches
        // DecryptedFilesFragment.
        int scrollPosition = params.getInt("scroll_to_position", 0);
        fragmentManager.beginTransaction();
        NavigationPathManager navigationPathManager = new NavigationPathManager(fragmentManager, R.id.path_bar);
        Bundle standardPathPanelArgs = NavigationPathFragment.getStandardPathArgs(R.drawable.ic_navigate_decrypted, R.string.left_panel_title_decrypted, null, null, null, UISection.Decrypted, R.layout.navigation_path_fragment);
        navigationPathManager.displayPath(standardPathPanelArgs);
        navigationManager.setCurrentItem(UISection.Decrypted, null);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentFragment = new DecryptedFilesFragment();
        Bundle args = new Bundle();
        args.putInt("scroll_to_position", scrollPosition);
        currentFragment.setArguments(args);
        transaction.replace(R.id.main_content, currentFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void navigateFailurelogs(Bundle params, boolean backOperation) {
        // The failure logs are the completed tab of the operations section.
        navigateOperations(OperationsInfoFragment.generateCompletedTabToShowArgs(), backOperation);
    }

    /**
     * navigates to cloud storage content
     */
    @Override
    public void navigateGenericCloud(Bundle params, boolean navigateToCancel) {
        // params and its cloud_type entry must be present, since cloudStorage is dereferenced
        // below without a null check.
        CloudStorages cloudStorage = (CloudStorages) params.getSerializable("cloud_type");
        String storageRootPath = CloudUtils.getCloudRootPath(cloudStorage);
        // navigation_to_child is not interpreted here; it is only forwarded to the fragment
        // arguments.
        boolean navigateToFolder = params.getBoolean("navigation_to_child", false);
        NetworkPathInfo networkPathInfo = params.getParcelable("network_path");
        String goTo = null;
        String parentGoTo = null;
        // Network-type clouds address folders by a NetworkPathInfo holding an ids path and a
        // titles path, other clouds by a plain path_on_device string; parentGoTo, the titles path
        // of the parent, is only set for network clouds with path info.
        if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
            if (networkPathInfo != null) {
                goTo = networkPathInfo.getPathOfIds();
                parentGoTo = FilenameUtils.getFullPathNoEndSeparator(networkPathInfo.getPathOfTitles());
            }
            else {
                goTo = storageRootPath;
            }
        }
        else {
            goTo = params.getString("path_on_device");
        }
        // goTo is null when a non-network cloud gets no path_on_device or the ids path is null. If
        // the list on screen belongs to this same cloud, the engine switches to the internal
        // storage root as a back operation; in every other null case it returns with nothing shown
        // or cached.
        if (goTo == null && (currentFragment instanceof CloudCPMListFragment)) {
            CloudStorages cloudFragmentStorage = ((CloudCPMListFragment) currentFragment).getCloudStorage();
            if (cloudFragmentStorage.equals(cloudStorage)) {
                // nothing left to show in this cloud, fall back to the device storage root
                Bundle internalParams = new Bundle();
                internalParams.putSerializable("navigation_type", NavigationType.BrowseInto);
                internalParams.putString("path_on_device", Environment.getExternalStorageDirectory().getPath());
                navigateInternalStorage(internalParams, true);
            }
            return;
        }
        String selectedFileName = null;
        String onBackSelectedFileName = null;
        boolean selectedIsFolder = false;
        NavigationType navigationType = (NavigationType) params.getSerializable("navigation_type");
        int scrollPosition = 0;
        if (navigationType != null) {
            switch (navigationType) {
                case BrowseInto:
                    scrollPosition = params.getInt("scroll_to_position", 0);
                    break;
                // For a network cloud with ids path /idA/idB and titles path /Docs/Report, this
                // gives selectedFileName idB, goTo /idA, onBackSelectedFileName Report and
                // parentGoTo /Docs. The NetworkPathInfo rebuilt from these parent paths is written
                // back into params, so the cached state points at the parent folder.
                case Goto:
                    if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
                        if (networkPathInfo != null) {
                            String networkPathOfIds = networkPathInfo.getPathOfIds();
                            selectedFileName = FilenameUtils.getName(networkPathOfIds);
                            goTo = FilenameUtils.getFullPathNoEndSeparator(goTo);
                            onBackSelectedFileName = FilenameUtils.getName(networkPathInfo.getPathOfTitles());
                            networkPathInfo = new NetworkPathInfo(parentGoTo, goTo);
                            params.putParcelable("network_path", networkPathInfo);
                        }
                    }
                    else {
                        // For path-based clouds, /Docs/Report gives goTo /Docs, selectedFileName
                        // the full /Docs/Report and onBackSelectedFileName just Report, and params
                        // is rewritten to the parent path.
                        String selectedFolderPath = params.getString("path_on_device");
                        goTo = FilenameUtils.getFullPathNoEndSeparator(selectedFolderPath);
                        params.putString("path_on_device", goTo);
                        selectedFileName = selectedFolderPath;
                        onBackSelectedFileName = FilenameUtils.getName(selectedFolderPath);
                    }
                    // Each cloud storage has its own scroll provider, and as in the local Goto
                    // case, entries whose keys are prefixes of the parent folder are removed.
                    ScrollInfoProvider scrollCacheInfoProvider = NavigationScrollInfoHolder.getInstance().getCloudScrollInfoProvider(cloudStorage);
                    scrollCacheInfoProvider.eraseParentScrollCacheInfo(goTo);
                    // selected_is_folder is read only for Goto; for other navigation types it
                    // stays false.
                    selectedIsFolder = params.getBoolean("selected_is_folder", false);
                    break;
                default:
                    break;
            }
        }
        // The bundle is cached under the Cloud section plus this storage for every navigation
        // type, including a null one, and before goTo falls back to the root below.
        NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.Cloud, cloudStorage);
        EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(key, params);
        // An empty goTo, such as an empty path_on_device, falls back to the cloud root for the
        // tree, path bar and fragment.
        goTo = TextUtils.isEmpty(goTo) ? storageRootPath : goTo;
        if (treeManager != null) {
            if (!treeManager.isTreeShowing(StorageType.Cloud, cloudStorage)) {
                String treePath = !goTo.equals(storageRootPath) ? goTo : null;
                treeManager.showTree(FoldersTreeFragment.getInitArgs(StorageType.Cloud, cloudStorage), treePath);
            }
            else {
                treeManager.updateTree(goTo);
            }
        }
        NavigationPathManager navigationPathManager = new NavigationPathManager(fragmentManager, R.id.path_bar);
        Bundle standardPathPanelArgs;
        // Network clouds get a path bar built from NetworkPathInfo; other clouds get one built
        // from the root and goTo strings.
        if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
            standardPathPanelArgs = NavigationPathFragment.getNetworkPathArgs(CloudUtils.getStorageIconResId(cloudStorage), cloudStorage.getStorageNameResId(), storageRootPath, networkPathInfo, cloudStorage, UISection.Cloud);
        }
        else {
            standardPathPanelArgs = NavigationPathFragment.getStandardPathArgs(CloudUtils.getStorageIconResId(cloudStorage), cloudStorage.getStorageNameResId(), storageRootPath, goTo, cloudStorage, UISection.Cloud, R.layout.navigation_path_fragment);
        }
        navigationPathManager.displayPath(standardPathPanelArgs);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        navigationManager.setCurrentItem(UISection.Cloud, cloudStorage);
        currentFragment = new CloudCPMListFragment();
        // Network arguments carry the NetworkPathInfo in place of goTo; both variants pass the
        // selection, back selection, folder flag, scroll position, navigation type and
        // navigation_to_child flag.
        if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
            currentFragment.setArguments(CloudCPMListFragment.getNavigationArgumentsNetwork(cloudStorage, storageRootPath, networkPathInfo, selectedFileName, onBackSelectedFileName, selectedIsFolder, 0, scrollPosition, navigationType, navigateToFolder));
        }
        else {
            currentFragment.setArguments(CloudCPMListFragment.getNavigationArguments(cloudStorage, goTo, storageRootPath, selectedFileName, onBackSelectedFileName, selectedIsFolder, 0, scrollPosition, navigationType, navigateToFolder));
        }
        transaction.replace(R.id.main_content, currentFragment, TAG_FILE_CONTAINING_FRAGMENT);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void navigateAddCloud(Bundle params, boolean backOperation) {
        // params and backOperation are not read; the cloud manager screen always opens in the same
        // state.
        if (treeManager != null) {
            treeManager.hideTree();
        }
        NavigationPathManager navigationPathManager = new NavigationPathManager(fragmentManager, R.id.path_bar);
        Bundle standardPathPanelArgs = NavigationPathFragment.getStandardPathArgs(R.drawable.ic_navigate_add_cloud, R.string.left_panel_title_addcloud, null, null, null, UISection.CloudManager, R.layout.navigation_path_fragment);
        navigationPathManager.displayPath(standardPathPanelArgs);
        navigationManager.setCurrentItem(UISection.CloudManager, null);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentFragment = new CloudStoragesLisFragment();
        transaction.replace(R.id.main_content, currentFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void navigateRunningOperations(Bundle params, boolean backOperation) {
        // The running operations are the first tab of the operations section.
        Bundle args = new Bundle();
        args.putInt(OperationsInfoFragment.KEY_PAGE_SELECTED, 0);
        navigateOperations(args, backOperation);
    }

    /**
     * params becomes OperationsInfoFragment's arguments unchanged, so the caller chooses the tab;
     * navigateFailurelogs and navigateRunningOperations both route through here.
     */
    @Override
    public void navigateOperations(Bundle params, boolean backOperation) {
        if (treeManager != null) {
            treeManager.hideTree();
        }
        NavigationPathManager navigationPathManager = new NavigationPathManager(fragmentManager, R.id.path_bar);
        Bundle standardPathPanelArgs = NavigationPathFragment.getStandardPathArgs(R.drawable.ic_running_operations, R.string.left_panel_title_operations, null, null, null, UISection.Operations, R.layout.navigation_path_fragment);
        navigationPathManager.displayPath(standardPathPanelArgs);
        navigationManager.setCurrentItem(UISection.Operations, null);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentFragment = new OperationsInfoFragment();
        currentFragment.setArguments(params);
        transaction.replace(R.id.main_content, currentFragment);
        transaction.commitAllowingStateLoss();
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }


    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    /**
     * Only navigations after this call use the new manager.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
