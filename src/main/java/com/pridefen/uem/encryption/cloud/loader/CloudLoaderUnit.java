/*
 * Loads one cloud folder's listing for display, taking it from the local metadata database, from a
 * live cloud query, or from both merged. loadData asks selectLoadSource for the source. The online
 * path then collects paths busy in running operations, reads the already downloaded child rows
 * from the DB, queries the cloud, attaches local-file state to each cloud entry and merges in
 * DB-only items. It then reconciles deleted and renamed entries (bookmarks, decrypted entries,
 * local files) and writes the result back. The offline path reads all child rows and rewrites
 * those whose local file has vanished. Standard clouds key entries by path and Network clouds by
 * file ID with parent-ID chains; the steps share state through instance fields, so they only work
 * in the order loadData calls them.
 */
package com.pridefen.uem.encryption.cloud.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.cloudmanagers.CloudManager;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.crypto.engine.AutoCryptionEngine;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntry;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.loader.CloudDirectoryContents;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ImageUtils;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Загрузчик списка облака
 */
public class CloudLoaderUnit {

    /**
     * Age limit for cached folder metadata: selectLoadSource reloads from the cloud once the
     * folder row is at least this many whole minutes old, the user is not navigating and the
     * internet is reachable. The field is public, static and non-final, so its value is read anew
     * at each selectLoadSource call.
     */
    public static int INTERVAL_FOR_DATA_ACTUALIZATION_IN_MINUTES = 2;
    /**
     * Queried through CPMFacade for the encryption state of each local copy shown in the list.
     */
    private AutoCryptionEngine autoCryptionEngine;
    /**
     * Chosen by CloudUtils for csType; it turns cloud properties into list items and ORMs, and it
     * is asked to sign in again when the account turns out to be unlinked.
     */
    CloudManager cloudManager;

    /**
     * Timestamp of the last speed-test log point; each speedtest log prints the time elapsed since
     * it and then resets it to the current time.
     */
    private long loadSpeedTestTime = 0;
    private long startLoadingTime = 0;
    /**
     * Carries path_on_cloud, path_of_IDs, user_visible_path and the goOnline and goToNavigation
     * flags. selectLoadSource may write path_on_cloud back and loadDataOnFullDepth rewrites it per
     * subfolder, so a caller-supplied instance is changed in place.
     */
    CloudDirectoryLoader.InitCloudData initCloudData;
    CloudStorages csType;
    /**
     * Snapshot of bookmarks read once at construction; items are flagged by a membership test, so
     * bookmarks added later are not seen by this instance.
     */
    protected HashSet<BMark> bMarks;
    /**
     * When true, a PATH_NOT_FOUND answer from the cloud purges the folder's metadata rows,
     * bookmarks and decrypted entries; when false, the DB is left as it is.
     */
    private boolean autoUpdateDBContentOnException = true;
    /**
     * Folder path (Standard) or folder ID (Network) actually used for the current load;
     * selectLoadSource sets it, and every DB read and write below uses it as the parent key.
     */
    protected String pathOrIDForLoading;
    /**
     * Raw cloud listing of the last online load; it is null when doLoadMetaFromCloud hit a global
     * error, and mergeLoadedResult then drops DB items it cannot match by title.
     */
    private List<CloudFileProperties> metaListFromInternet;
    /**
     * Mime type to icon cache; every use checks it for null, and when it is null each lookup falls
     * back to PridefenFileUtils.getDrawableByMimeType.
     */
    private HashMap<String, Drawable> iconsCache;

    /**
     * Rows to save for Standard clouds: filled by loadFromInternet, edited by mergeLoadedResult
     * when a renamed local file is bound to a cloud entry, and extended with deleted-in-cloud rows
     * by saveMergedListToDB.
     */
    List<CloudFileMetadataORM> itemsListForDB;
    /**
     * Rows to save for Network clouds, each mapped to the ancestor ID list parsed from path_of_IDs
     * so the DB can link it to every parent level.
     */
    HashMap<CloudFileMetadataORM, List<String>> itemsMapForDB;

    /**
     * Returned by loadData; the online path replaces it in mergeLoadedResult, while the offline
     * path appends to it without clearing it first.
     */
    private List<IconifiedListItem> resultMergedCloudFiles = new ArrayList<>();//общий список Файлов
    private List<IconifiedListItem> resultLoadedFromInternet = new ArrayList<>();//список Файлов загруженных через интернет
    private List<IconifiedListItem> resultLoadedFromDB = new ArrayList<>();//список Файлов прочитанныйх из БД
    /**
     * Items whose local name and cloud name differ; checkAndRebindPEfilesInK2conflict rebinds them
     * to merged cloud entries with the same cloud title.
     */
    private List<IconifiedListItem> filesWithDesynhronizatedLocalNameAndCloudName = new ArrayList<>();
    /**
     * DB rows of this folder's children that have a local copy; loadFromInternet matches them to
     * cloud entries to carry local state, and mergeLoadedResult removes rows it rebinds.
     */
    private List<CloudFileMetadataORM> downloadedORMsLoadedFromDB = new ArrayList<>();
    /**
     * Downloaded rows with no entry in the cloud listing, flagged NoVersionInCloud and saved along
     * with the listing so their local copies stay known.
     */
    private List<CloudFileMetadataORM> downloadedDeletedInCloudLoadedFromDB = new ArrayList<>();
    /**
     * Rows marked downloaded whose local file was not found on the offline path; they are written
     * back by loadData after loadFromDB.
     */
    private List<CloudFileMetadataORM> ormsToUpdateInDB = new ArrayList<>();

    /**
     * Folder icon for items built from DB rows; fileIcon is the fallback for files and also gives
     * the size every file icon is resized to.
     */
    private Drawable emptyFolderIcon;
    private Drawable fileIcon;

    private ProgressUtils.OperationType[] operationsToCheckCloudPath = new ProgressUtils.OperationType[]{
            ProgressUtils.OperationType.DELETION,
            ProgressUtils.OperationType.UPLOAD,
            ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION
    };

    private ProgressUtils.OperationType[] operationsToCheckLocalPath = new ProgressUtils.OperationType[]{
            ProgressUtils.OperationType.ENCRYPTION,
            ProgressUtils.OperationType.DECRYPTION
    };

    /**
     * Cache of paths already found busy by isPathRestrictedForUpdate, checked first on every later
     * call whatever the path kind.
     */
    private HashSet<String> cloudAndLocalPathesExcludedFromUpdate = new HashSet<>();
    /**
     * Local paths taking part in running operations; on the offline path only encryption paths are
     * collected here.
     */
    private HashSet<String> localPathesExcludedFromUpdate = new HashSet<>();
    /**
     * Cloud paths taking part in running upload, download or upload-after-encryption operations;
     * collected at the start of the online path.
     */
    private HashSet<String> cloudPathesExcludedFromUpdate = new HashSet<>();

    /**
     * Polled between steps; a cancelled load stops at the next check and returns what was gathered
     * so far.
     */
    private LoadDataCanceler loadDataCanceler;
    private Context context = EncryptionApplication.getAppContext();

    /**
     * Shared setup run by the public constructors through this(); it reads bookmarks and icons
     * before any load.
     */
    private CloudLoaderUnit() {
        initResources();
    }

    /**
     * Uses the application context, so it can run before csType or initCloudData are set.
     */
    private void initResources() {
        bMarks = new BookmarksManager(context).getBookmarks();
        autoCryptionEngine = AutoCryptionEngine.getInstance();
        emptyFolderIcon = ContextCompat.getDrawable(context, R.drawable.ic_folder_empty);
        fileIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_unknownfile);
    }

    /**
     * Конструктор
     *
     * @param csType                    - тип облака
     * @param startLoadingFolderIDOrURI - путь для загрузки либо ID в случае Network облака
     * @param loadDataCanceler          - интерфейс проверки отмены загрузки
     */
    public CloudLoaderUnit(CloudStorages csType, String startLoadingFolderIDOrURI, boolean autoUpdateDBContentOnException, LoadDataCanceler loadDataCanceler) {
        // this() comes first so bookmarks, engine and icons exist before any field that depends on
        // csType is set.
        this();
        this.csType = csType;
        cloudManager = CloudUtils.getCloudManager(csType);
        // The same start value fills both path arguments of InitCloudData, and path_on_cloud is
        // then set to it again explicitly.
        initCloudData = new CloudDirectoryLoader.InitCloudData(
                csType,
                startLoadingFolderIDOrURI,
                startLoadingFolderIDOrURI
        );
        initCloudData.setPath_on_cloud(startLoadingFolderIDOrURI);
        this.autoUpdateDBContentOnException = autoUpdateDBContentOnException;
        this.loadDataCanceler = loadDataCanceler;
    }

    /**
     * Builds everything from the given path, then replaces initCloudData with the caller's object
     * so its path_of_IDs, user_visible_path and flags are used; later steps write into that
     * object.
     */
    public CloudLoaderUnit(CloudStorages cloudStorageType, CloudDirectoryLoader.InitCloudData initCloudData, boolean autoUpdateDBContentOnException, LoadDataCanceler loadDataCanceler) {
        this(cloudStorageType, initCloudData.getPath_on_cloud(), autoUpdateDBContentOnException, loadDataCanceler);
        this.initCloudData = initCloudData;
    }

    /**
     * Decides where the listing comes from. A cached folder row and connectivity decide between
     * internet, DB or an error. Example: a row saved 5 minutes ago, no navigation and online gives
     * (5 >= 2) a reload from the internet; one saved 1 minute ago is read from the DB; no row
     * while offline gives NO_INTERNET_CONNECTION.
     */
    private LoadingInfo selectLoadSource() {

        LoadingInfo result = new LoadingInfo();
        // A null path resolves to the cloud root without touching initCloudData; only an empty
        // result is replaced and written back into initCloudData.path_on_cloud.
        if (initCloudData.path_on_cloud == null) {
            pathOrIDForLoading = CloudUtils.getCloudRootPath(csType);
        } else {
            pathOrIDForLoading = initCloudData.path_on_cloud;
        }

        if (TextUtils.isEmpty(pathOrIDForLoading)) {
            pathOrIDForLoading = CloudUtils.getCloudRootPath(csType);
            initCloudData.path_on_cloud = pathOrIDForLoading;
        }

        // Cached row of the folder itself; its save time and child list drive the choice below,
        // and loadFromDB reads children through it.
        CloudFileMetadataORM orm = CloudFileMetadataORM.getCloudMetaByPathOrId(context, csType, pathOrIDForLoading, true);
        result.folderForLoad = orm;

        // goOnline forces a cloud reload whenever the internet is reachable, whatever the age of
        // the cache.
        if (initCloudData.goOnline && NetworkConnectionUtils.isInternetAvailable(context)) {
            result.isLoadFromInternet = true;
        } else if (orm == null
                && NetworkConnectionUtils.isInternetAvailable(context)) {
            result.isLoadFromInternet = true;
        } else if (orm == null) {
            result.loadingError = ConflictItem.CloudError.NO_INTERNET_CONNECTION;
        } else {
            // stale cached data is reloaded from the cloud only when online
            if (!initCloudData.goToNavigation
                    && Math.abs((System.currentTimeMillis() - orm.getSaveTime())) / 60000 >= INTERVAL_FOR_DATA_ACTUALIZATION_IN_MINUTES
                    && NetworkConnectionUtils.isInternetAvailable(context)) {
                if (NetworkConnectionUtils.isInternetAvailable(context)) {
                    result.isLoadFromInternet = true;
                } else {
                    result.isLoadFromInternet = false;
                }
            } else {
                // A save time of 0 with no children leaves nothing cached to show. This branch is
                // also reached online when goToNavigation is set or the cache is fresh, and it
                // still reports NO_INTERNET_CONNECTION.
                if (orm.getSaveTime() == 0 && orm.getChildPathsOrIDs().size() == 0) {
                    result.loadingError = ConflictItem.CloudError.NO_INTERNET_CONNECTION;
                } else {
                    result.isLoadFromInternet = false;
                }
            }
        }

        return result;
    }

    /**
     * Main entry: returns the items of one folder. It returns null only when selectLoadSource
     * reports an error, which is first stored in cloudDirectoryContents; otherwise it returns
     * resultMergedCloudFiles.
     */
    public List<IconifiedListItem> loadData(CloudDirectoryContents cloudDirectoryContents) {

        loadSpeedTestTime = System.currentTimeMillis();
        startLoadingTime = loadSpeedTestTime;

        // Cancelled before starting: the field is returned as it stands, which is empty on a fresh
        // instance or holds the previous result on a reused one.
        if (loadDataCanceler.isCancelLoad()) {
            return resultMergedCloudFiles;
        }

        LoadingInfo loadingInfo = selectLoadSource();

        if (loadingInfo.loadingError != null) {
            cloudDirectoryContents.setCloudLoadingError(loadingInfo.loadingError);
            return null;
        }

        // The per-source lists are reset for this load; resultMergedCloudFiles itself is replaced
        // later in mergeLoadedResult.
        if (loadingInfo.isLoadFromInternet) {
            resultLoadedFromInternet = new ArrayList<>();
            resultLoadedFromDB = new ArrayList<>();

            Log.i("encryption.UI", "PU. " + this.getClass().getSimpleName() + " loadData(). Start collecting pathes for exclude");
            // Busy paths must be known before the DB rows and cloud entries are matched, since
            // every isPathRestrictedForUpdate check below reads them.
            collectCloudPathesToExcludeFromUpdate();
            // Online, only downloaded children are read from the DB; the cloud listing supplies
            // the rest.
            loadFromDB(loadingInfo.folderForLoad, true);

            loadFromInternet(cloudDirectoryContents);

            mergeLoadedResult();


            // Set by doLoadMetaFromCloud. On the four connection or account errors the merged list
            // is returned without any DB write. PATH_NOT_FOUND purges the folder when allowed; any
            // other value goes on to the reconcile and save steps below.
            ConflictItem.CloudError cloudLoadingError = cloudDirectoryContents.getCloudLoadingError();
            if (cloudLoadingError != null) {
                switch (cloudLoadingError) {

                    case NO_CONNECT_TO_CLOUD:
                        return resultMergedCloudFiles;

                    case NO_INTERNET_CONNECTION:
                        return resultMergedCloudFiles;

                    case CERTIFICATE_VALIDATION_EXCEPTION:
                        return resultMergedCloudFiles;

                    case ACCOUNT_UNLINKED:
                        return resultMergedCloudFiles;

                    case PATH_NOT_FOUND:
                        if (autoUpdateDBContentOnException) {
                            processDeletedAndRenamedMeta(pathOrIDForLoading);
                            updateBMarksAndDecryptedForDeletedOrRenamedFolder(pathOrIDForLoading, initCloudData.cloudStorageType);
                            CloudFileMetadataORM.deleteMetaByCloudPathOrId(context, initCloudData.getCloudStorageType(), pathOrIDForLoading);
                        }
                        return resultMergedCloudFiles;
                }
            }
            // Reconciling runs before saving because renamed Network files get their new local
            // path and title in itemsMapForDB here, and saveMergedListToDB writes that map.
            processDeletedAndRenamedMeta(pathOrIDForLoading);
            saveMergedListToDB();

        } else {
            // Offline path: every child row is read, and rows whose local file is gone are kept
            // out of the list and queued in ormsToUpdateInDB.
            resultLoadedFromDB = new ArrayList<>();
            // Offline only encryption paths are collected, and only as local paths.
            collectLocalPathesToExcludeFromUpdate();
            loadFromDB(loadingInfo.folderForLoad, false);
            // Rows whose local file vanished are written back so the DB stops marking them as
            // downloaded; rows on busy paths are written without erasing.
            if (!ormsToUpdateInDB.isEmpty()) {
                CloudFileMetadataORM.insertAllCloudFileMetaDatas(context, ormsToUpdateInDB, false, csType, pathOrIDForLoading, false);
            }
            resultMergedCloudFiles.addAll(resultLoadedFromDB);
        }
        return resultMergedCloudFiles;
    }

    /**
     * Loads the start folder and then each subfolder found in that first result. Folders inside
     * subfolders are not visited, because foldersIcl is filled only once. One
     * CloudDirectoryContents is shared by all the loads.
     */
    public void loadDataOnFullDepth() {
        CloudDirectoryContents directoryContents = new CloudDirectoryContents();
        // The first result is copied because the offline path appends to the same field list that
        // loadData returns, and appending to a list under iteration would throw
        // ConcurrentModificationException.
        List<IconifiedListItem> foldersIcl = new ArrayList<>();
        List<IconifiedListItem> dirLoadResult = loadData(directoryContents);
        if (dirLoadResult != null) {
            foldersIcl.addAll(dirLoadResult);
        }
        for (IconifiedListItem icl : foldersIcl) {

            if (loadDataCanceler.isCancelLoad()) {
                break;
            }

            if (icl.isFolder()) {
                // Only path_on_cloud is switched; path_of_IDs and user_visible_path in
                // initCloudData stay those of the start folder.
                initCloudData.setPath_on_cloud(icl.getPath_on_cloud());
                loadData(directoryContents);
            }
        }
    }

    /**
     * Reads child rows of folderForLoad into resultLoadedFromDB. Standard clouds query by the
     * folder's cloud path, Network clouds by the child IDs stored on the folder row. With
     * loadOnlyDownloadedItemsFromDB the downloaded rows are also kept in
     * downloadedORMsLoadedFromDB for later matching.
     */
    private void loadFromDB(CloudFileMetadataORM folderForLoad, boolean loadOnlyDownloadedItemsFromDB) {

        if (loadDataCanceler.isCancelLoad()) {
            return;
        }

        Log.i("encryption.UI", "PU. " + this.getClass().getSimpleName() + " loadData(). start load from DB");

        List<CloudFileMetadataORM> dbORMs = null;

        // No cached folder row means there is nothing to read; the result lists stay as they are.
        if (folderForLoad == null) {
            return;
        }

        if (loadOnlyDownloadedItemsFromDB) {
            switch (csType.getPathType()) {

                case Standard:
                    dbORMs = CloudFileMetadataORM.getFirstLevelCloudFilesDownloadedByParentPath(context,
                            csType,
                            folderForLoad.getActualPath_on_cloud());
                    break;
                case Network:
                    dbORMs = CloudFileMetadataORM.getCloudMetasDownloadedByCloudPathesOrIDs(context,
                            csType,
                            folderForLoad.getChildPathsOrIDs());
                    break;
            }
            // Only a non-null query result replaces the downloaded list, so a failed query keeps
            // the previous rows.
            if (dbORMs != null) {
                downloadedORMsLoadedFromDB = dbORMs;
                Log.w("encryption.UI", "PU. " + this.getClass().getSimpleName() + " loadFromDB() downloadedORMsLoadedFromDB size= " + downloadedORMsLoadedFromDB.size());
            }

        } else {
            switch (csType.getPathType()) {

                case Standard:
                    dbORMs = CloudFileMetadataORM.getFirstLevelCloudMetasByParentPath(context,
                            csType,
                            folderForLoad.getActualPath_on_cloud());
                    break;
                case Network:
                    dbORMs = CloudFileMetadataORM.getCloudMetasByCloudPathesOrIDs(context,
                            csType,
                            folderForLoad.getChildPathsOrIDs());
                    break;
            }
        }

        // The set removes rows equal under CloudFileMetadataORM equality, so items come out in
        // hash order rather than query order.
        Set<CloudFileMetadataORM> dbORMsKeyHash = dbORMs != null ? new HashSet<>(dbORMs) : new HashSet<CloudFileMetadataORM>();

        Log.d("encryption.speedtest", "Speedtest: " + csType + " folder childs loaded from DB, time = "
                + DateFormatUtils.format(System.currentTimeMillis() - loadSpeedTestTime, "mm:ss:SS"));
        loadSpeedTestTime = System.currentTimeMillis();

        if (dbORMs != null && !dbORMs.isEmpty()) {
            for (CloudFileMetadataORM orm : dbORMsKeyHash) {

                IconifiedListItem icl = constructListItemFromCloudFileORM(orm);
                // constructListItemFromCloudFileORM clears the downloaded flag when the local file
                // is missing even after its retries. Such rows are not shown; they are queued for
                // a DB update and erased only when their local path is not busy.
                if (orm.isDownloaded() && !icl.isDownloaded()) {
                    if (!isPathRestrictedForUpdate(orm.getLocal_path(), true)) {
                        orm.eraseLocalFileInfo();
                        Log.w("encryption.UI", "PU. " + this.getClass().getSimpleName() + " loadFromDB() eraseLocalFileInfo for file " + orm.getTitle());
                    }
                    ormsToUpdateInDB.add(orm);
                    continue;
                }
                resultLoadedFromDB.add(icl);
            }
            Log.d("encryption.speedtest", "Speedtest: " + csType + " list items created from DB keyHash, time = "
                    + DateFormatUtils.format(System.currentTimeMillis() - loadSpeedTestTime, "mm:ss:SS"));
            loadSpeedTestTime = System.currentTimeMillis();
        }
    }

    /**
     * Turns the live cloud listing into resultLoadedFromInternet. Each entry is given local state
     * from a matching downloaded row, its crypt state, visible path and bookmark flag. A row for
     * saving goes to itemsListForDB or itemsMapForDB, and entries whose local copy is busy are
     * skipped entirely.
     */
    private void loadFromInternet(CloudDirectoryContents cloudDirectoryContents) {

        if (loadDataCanceler.isCancelLoad()) {
            return;
        }

        // Only the container for this cloud's path type is created; it must exist before the loop
        // below and before saveMergedListToDB adds to it.
        switch (csType.getPathType()) {

            case Standard:
                itemsListForDB = new ArrayList<>();
                break;
            case Network:
                itemsMapForDB = new HashMap<>();
                break;
        }

        Log.i("encryption.UI", "PU. " + this.getClass().getSimpleName() + " loadData(). start load from Internet");

        metaListFromInternet = doLoadMetaFromCloud(cloudDirectoryContents);

        // Null means a global cloud error; the lists stay empty and the caller reads the error
        // from cloudDirectoryContents.
        if (metaListFromInternet == null) {
            return;
        }

        for (CloudFileProperties cfp : metaListFromInternet) {

            IconifiedListItem globalIcl = cloudManager.constructListItemFromCloudFileProperties(cfp, iconsCache, false);
            // Extends the parent ID chain with the item's own path or ID. Example: parent "root/a"
            // and item "x" give "root/a/x".
            globalIcl.setPath_of_IDs(initCloudData.getPath_of_IDs() + "/" + globalIcl.getPath_on_cloud());

            globalIcl.setIsDownloaded(false);

            CloudFileMetadataORM ormForFile = null;
            boolean secondDownloadedOrmFound = false;
            boolean excludedByLocalPath = false;

            // The first downloaded row whose cloud path matches case-insensitively and that has a
            // local path wins; rows without a local path are ignored.
            for (CloudFileMetadataORM orm : downloadedORMsLoadedFromDB) {
                if (!orm.getActualPath_on_cloud().equalsIgnoreCase(globalIcl.getPath_on_cloud())
                        || TextUtils.isEmpty(orm.getLocal_path())) continue;

                if (!isPathRestrictedForUpdate(orm.getLocal_path(), true)) {
                    fillListItemWithORMData(cfp, orm, globalIcl, null);
                    ormForFile = orm;
                    // Set only when fillListItemWithORMData found the local file; a row whose file
                    // vanished is still used as ormForFile but with its local info erased.
                    secondDownloadedOrmFound = globalIcl.isDownloaded();
                    break;
                } else {
                    Log.d("encryption.UI", "PU. Update exclude by local path: cloud path = " + cfp.getPath()
                            + " Local path = " + orm.getLocal_path());
                    excludedByLocalPath = true;
                    break;
                }
            }

            // files whose local copy is busy in an operation are left out of this update
            if (excludedByLocalPath) {
                continue;
            }

            // Standard cloud with no local copy found: when the counterpart path from
            // PridefenFileUtils.getCounterPEfilePath is busy in an operation, the DB is polled in
            // case a downloaded row for this cloud path appears.
            if (!secondDownloadedOrmFound && !globalIcl.isDownloaded() && globalIcl.getCloudStorageType().getPathType().equals(CloudPathType.Standard)) {

                //проверка забронированного пути
                String keyFilePath = PridefenFileUtils.getCounterPEfilePath(cfp.getPath());

                if (isPathRestrictedForUpdate(keyFilePath, false)) {
                    Log.d("encryption.UI", "PU. No LVF found for From cloud loaded: " + cfp.getPath());

                    // Five polls sleeping 100, 200, 300, 400 and 500 ms, so at most 1.5 seconds
                    // are added per such entry.
                    for (int i = 1; i < 6; i++) {
                        try {
                            Thread.sleep(i * 100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        CloudFileMetadataORM secondDownloadedOrm = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(context, globalIcl.getCloudStorageType(), cfp.getPath());

                        if (secondDownloadedOrm != null) {
                            Log.d("encryption.UI", "PU. Founded secondDownloadedOrm with cloud_path= " + secondDownloadedOrm.getActualPath_on_cloud());
                            fillListItemWithORMData(cfp, secondDownloadedOrm, globalIcl, null);
                            ormForFile = secondDownloadedOrm;

                            secondDownloadedOrmFound = globalIcl.isDownloaded();
                            break;
                        } else {
                            Log.d("encryption.UI", "PU. NOT Founded secondDownloadedOrm with cloud_path= " + cfp.getPath());
                        }
                    }
                }
            }
            // Only items with a local path get a crypt state; a value of 32 or less is stored as
            // 0.
            if (globalIcl.getPath_on_device() != null) {
                String filePath = globalIcl.getPath_on_device();
                int extraCryptState = CPMFacade.getFileCryptionStateFast(autoCryptionEngine, filePath);
                globalIcl.setExtraCryptState(extraCryptState <= 32 ? 0 : extraCryptState);
                EncryptionMode mode = CPMFacade.getFileEncryptionMode(filePath);
                globalIcl.setEncryptionMode(mode);
                // When no encryption mode is found for a file whose title ends with ".espe", its
                // icon is taken from the local file path instead.
                if (mode == null && globalIcl.getTitle().endsWith(".espe")) {
                    globalIcl.setIcon(ImageUtils.getIconByFilePath(globalIcl.getPath_on_device()));
                }
            }

            // Avoids a double slash. Example: "/Cloud/" + "a.txt" and "/Cloud" + "/" + "a.txt"
            // both give "/Cloud/a.txt".
            if (initCloudData.getUser_visible_path().endsWith("/")) {
                globalIcl.setUser_visible_path(initCloudData.getUser_visible_path() + globalIcl.getTitle());
            } else {
                globalIcl.setUser_visible_path(initCloudData.getUser_visible_path() + "/" + globalIcl.getTitle());
            }

            // The lookup key has only the cloud type and cloud path set, so it matches bookmarks
            // by these fields as far as BMark equality compares them.
            BMark bMarkKey = new BMark.Builder()
                    .cloudType(globalIcl.getCloudStorageType())
                    .path_on_cloud(globalIcl.getPath_on_cloud())
                    .build();

            if (bMarks.contains(bMarkKey)) {
                globalIcl.setBookMarked(true);
            }

            resultLoadedFromInternet.add(globalIcl);

            // No matching local row: a new row is built from the cloud properties and linked to
            // this folder by adding its path or ID to the parent list.
            if (ormForFile == null) {
                ormForFile = cloudManager.constructCloudORMItemFromCloudFileProperties(cfp, true, secondDownloadedOrmFound, null);
                Log.i("encryption.UI", "PU. " + this.getClass().getSimpleName() + " loadFromInternet() new ormForFile title = " + ormForFile.getTitle() +
                        " Downloaded: " + ormForFile.isDownloaded() + " LocalPath: " + ormForFile.getLocal_path());
                ormForFile.getParentsIDs().add(pathOrIDForLoading);
            }

            // The item's conflict flags are copied onto the row so they are saved with it.
            ormForFile.setCloudConflictStates(globalIcl.getConflictStates());

            switch (csType.getPathType()) {

                case Standard:
                    itemsListForDB.add(ormForFile);
                    break;
                case Network:
                    // Network rows carry the full ancestor chain. Example: "root/a/b" becomes
                    // [root, a, b].
                    itemsMapForDB.put(ormForFile, parsePathOfIDs(initCloudData.path_of_IDs));
                    break;
            }

        }
    }

    /**
     * Copies a downloaded row's local state into globalIcl. When the file is missing, the DB is
     * re-read once after 400 ms for a newer local path. If the file is still missing, the row's
     * local info is erased and the item is marked not downloaded; otherwise date, size, local meta
     * and conflict flags come from the file and the row.
     */
    private IconifiedListItem fillListItemWithORMData(CloudFileProperties cfp, CloudFileMetadataORM orm, IconifiedListItem globalIcl, File file) {

        File lvFile = new File(orm.getLocal_path());
        String localPath = orm.getLocal_path();
        boolean isLVFileExists = lvFile.exists();
        if (!isLVFileExists) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CloudFileMetadataORM secondOrm = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(context, orm.getCloudStorage(), orm.getActualPath_on_cloud());
            if (secondOrm != null) {
                lvFile = new File(secondOrm.getLocal_path());
                if (lvFile.exists()) {
                    isLVFileExists = true;
                    localPath = secondOrm.getLocal_path();
                    Log.d("encryption.UI", this.getClass().getSimpleName() +
                            " PU. loadFromInternet() Local file founded on the second try, local_path:  " + secondOrm.getLocal_path());
                }
            }
        }
        if (!isLVFileExists) {
            orm.eraseLocalFileInfo();
            Log.w("encryption.UI", "CloudUpdate " + this.getClass().getSimpleName() +
                    " loadFromInternet() eraseLocalFileInfo for file, that no more exists " + orm.getTitle());
            globalIcl.setIsDownloaded(false);
        } else {

            // The file counts as modified when its modification time differs from the one recorded
            // in the row. Example: recorded 1000, on disk 5000 gives LocalFileModified with the
            // disk date and size in the local meta.
            if (lvFile.lastModified() != orm.getLocalFileCreationDate()) {
                globalIcl.addConflictState(CloudFilesConflictStates.LocalFileModified);
                globalIcl.setDate(DisplayUtils.getDateForFolderFormatted(lvFile.lastModified()));

                globalIcl.setLocalMeta(new CloudFileProperties(globalIcl.getPath_on_cloud(), globalIcl.getTitle(), orm.getRevision(), lvFile.length(),
                        globalIcl.isFolder(), lvFile.lastModified(), orm.getMimeType()));
            } else {
                globalIcl.setDate(DisplayUtils.getDateForFolderFormatted(orm.getLastModifDate()));

                globalIcl.setLocalMeta(new CloudFileProperties(globalIcl.getPath_on_cloud(), globalIcl.getTitle(), orm.getRevision(), orm.getSize(),
                        globalIcl.isFolder(), orm.getLastModifDate(), orm.getMimeType()));
            }

            globalIcl.setIsDownloaded(true);

            // A revision differing from the cloud's, compared case-insensitively, adds
            // DifRevisionInCloud, which can stand together with LocalFileModified.
            if (!orm.getRevision().equalsIgnoreCase(cfp.getRevision())) {
                globalIcl.addConflictState(CloudFilesConflictStates.DifRevisionInCloud);
            }


            globalIcl.setSize(lvFile.length());

            // A modified local copy is shown under its own file name, and the cloud title is kept
            // only when the two differ.
            if (globalIcl.getConflictStates().contains(CloudFilesConflictStates.LocalFileModified)) {
                globalIcl.setTitle(lvFile.getName());

                if (!lvFile.getName().equalsIgnoreCase(cfp.getTitle())) {
                    globalIcl.setTitleCloud(cfp.getTitle());
                }
            }

            if (!globalIcl.isFolder()) {
                globalIcl.setSummary(globalIcl.getDate() + ", " + PridefenFileUtils.humanReadableByteCount(lvFile.length()));
            }

            // This may be the path found on the second try rather than the one in the row passed
            // in.
            globalIcl.setPath_on_device(localPath);
        }

        return globalIcl;
    }

    /**
     * Fetches the folder's entries from the cloud. A thrown ESCloudOperationException is stored in
     * cloudDirectoryContents, and the method returns null when the error is global. Otherwise it
     * returns the list, empty if the failure was not global.
     */
    private List<CloudFileProperties> doLoadMetaFromCloud(CloudDirectoryContents cloudDirectoryContents) {

        List<CloudFileProperties> metaList = new ArrayList<>();
        CloudManager cloudManager = CloudUtils.getCloudManager(initCloudData.getCloudStorageType());

        try {
            // Network clouds first refresh the folder's own item, with its parent ID taken from
            // path_of_IDs. Example: "root/a/b" gives full path "root/a" and name "a".
            if (initCloudData.getCloudStorageType().getPathType().equals(CloudPathType.Network)) {
                CloudUtils.loadItemMeta(
                        initCloudData.getCloudStorageType(),
                        pathOrIDForLoading,
                        FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(initCloudData.getPath_of_IDs())),
                        true);
            }
            metaList = CloudUtils.loadFolderMetaList(initCloudData.getCloudStorageType(), pathOrIDForLoading, false);
            Log.d("encryption.speedtest", "Speedtest: meta loaded from " + cloudManager.getCloudStorage() + " Items count = " + metaList.size()
                    + " time = " + DateFormatUtils.format(System.currentTimeMillis() - loadSpeedTestTime, "mm:ss:SS"));
            loadSpeedTestTime = System.currentTimeMillis();

        } catch (ESCloudOperationException e) {

            ConflictItem.CloudError cloudError = e.getCloudError();

            // Every listed error is made global. ACCOUNT_UNLINKED also stores the cloud as
            // unlinked and starts a new sign-in, and PATH_NOT_FOUND purges the folder when
            // autoUpdateDBContentOnException is set. Other values keep the global flag the thrower
            // gave them.
            switch (cloudError) {
                case NO_CONNECT_TO_CLOUD:
                    e.setOperationGlobalError(true);
                    break;
                case NO_INTERNET_CONNECTION:
                    e.setOperationGlobalError(true);
                    break;
                case CERTIFICATE_VALIDATION_EXCEPTION:
                    e.setOperationGlobalError(true);
                    break;
                case ACCOUNT_UNLINKED:
                    PreferenceUtils.setCloudStorageIsLinked(context, csType, false);
                    e.setOperationGlobalError(true);
                    cloudManager.signInToCloud();
                    break;

                case PATH_NOT_FOUND:
                    if (autoUpdateDBContentOnException) {
                        processDeletedAndRenamedMeta(pathOrIDForLoading);
                        updateBMarksAndDecryptedForDeletedOrRenamedFolder(pathOrIDForLoading, initCloudData.getCloudStorageType());
                        CloudFileMetadataORM.deleteMetaByCloudPathOrId(context, initCloudData.getCloudStorageType(), pathOrIDForLoading);
                    }
                    e.setOperationGlobalError(true);
                    break;
                case BAD_REQUEST:
                    e.setOperationGlobalError(true);
                    break;
            }
            cloudDirectoryContents.setCloudLoadingError(cloudError);
            if (e.isOperationGlobalError()) {
                metaList = null;
            }
        }
        return metaList;
    }

    /**
     * Keeps only the downloaded items of resultLoadedFromDB in a new list; a null list is left as
     * it is.
     */
    private void filterOnlyDownloadedFromDB() {
        if (resultLoadedFromDB == null) return;

        List<IconifiedListItem> onlyDownloaded = new ArrayList<>();
        for (IconifiedListItem icl : resultLoadedFromDB) {
            if (icl.isDownloaded()) {
                onlyDownloaded.add(icl);
            }
        }
        resultLoadedFromDB = onlyDownloaded;
    }

    /**
     * Collects downloaded rows with no entry in the cloud listing. Standard clouds match by
     * case-insensitive path plus folder flag, Network clouds by exact file ID. Rows whose cloud
     * path, counterpart path or local path is busy are left out; the rest are flagged
     * NoVersionInCloud.
     */
    private void extractORMsDeletedInCloudFromDownloadedFromDB() {
        // This runs after mergeLoadedResult, which moves rebound items into
        // resultLoadedFromInternet and removes their rows from downloadedORMsLoadedFromDB, so
        // renamed local files are not taken for deleted ones.
        downloadedDeletedInCloudLoadedFromDB = new ArrayList<>();
        for (CloudFileMetadataORM dORMLoadedFromDB : downloadedORMsLoadedFromDB) {
            boolean deletedInCloud = true;
            for (IconifiedListItem globalIcl : resultLoadedFromInternet) {
                switch (globalIcl.getCloudStorageType().getPathType()) {

                    case Standard:
                        if (dORMLoadedFromDB.getActualPath_on_cloud().equalsIgnoreCase(globalIcl.getPath_on_cloud())
                                && dORMLoadedFromDB.isDirectory() == globalIcl.isFolder()) {
                            deletedInCloud = false;
                        }
                        break;
                    case Network:
                        if (dORMLoadedFromDB.getFile_id().equals(globalIcl.getPath_on_cloud())) {
                            deletedInCloud = false;
                        }
                        break;
                }
                if (!deletedInCloud) {
                    break;
                }
            }

            if (deletedInCloud
                    && !isPathRestrictedForUpdate(dORMLoadedFromDB.getCloud_path(), false)
                    && !isPathRestrictedForUpdate(PridefenFileUtils.getCounterPEfilePath(dORMLoadedFromDB.getCloud_path()), false)
                    && !isPathRestrictedForUpdate(dORMLoadedFromDB.getLocal_path(), true)) {
                dORMLoadedFromDB.addCloudConflictState(CloudFilesConflictStates.NoVersionInCloud);
                downloadedDeletedInCloudLoadedFromDB.add(dORMLoadedFromDB);
            }
        }
    }

    /**
     * Merges the DB items that are not equal to any cloud item into the result. Network items are
     * kept and flagged NoVersionInCloud unless busy. For Standard items, when the cloud title
     * differs from the local file name, a cloud entry whose title equals the item's title is
     * looked for and the item is rebound to it; unmatched items are flagged NoVersionInCloud
     * unless busy. The result is the cloud items followed by the DB-only ones.
     */
    private void mergeLoadedResult() {

        if (loadDataCanceler.isCancelLoad()) {
            return;
        }

        List<IconifiedListItem> dbListMergedWithInternetKey2Items = new ArrayList<>();
        for (IconifiedListItem dbICL : resultLoadedFromDB) {

            boolean results = true;
            for (IconifiedListItem internetICL : resultLoadedFromInternet) {
                // Equality is IconifiedListItem.equals, so a DB item that equals a cloud item is
                // dropped here in favour of the cloud one.
                if (dbICL.equals(internetICL)) {
                    results = false;
                    break;
                }
            }

            if (results) {
                if (dbICL.getCloudStorageType().getPathType().equals(CloudPathType.Network)) {
                    // Busy items are kept with their DB state and no new flag.
                    if (!isPathRestrictedForUpdate(dbICL.getPath_on_cloud(), false)
                            && !isPathRestrictedForUpdate(dbICL.getPath_on_device(), true)) {
                        dbICL.addConflictState(CloudFilesConflictStates.NoVersionInCloud);
                        dbICL.setTitleCloud(dbICL.getTitle());
                        dbListMergedWithInternetKey2Items.add(dbICL);
                        updateCloudTitleInORMItemForSavingInDB(dbICL.getPath_on_cloud(), dbICL.getTitleCloud(), dbICL.getCloudStorageType());
                    } else {
                        dbListMergedWithInternetKey2Items.add(dbICL);
                        Log.d("encryption.UI", "PU. Update exclude: mergeLoadedResult() and loaded from DB cloud path = "
                                + dbICL.getPath_on_cloud());
                    }
                    continue;
                }
                //for standard cloudchange loaded DBITem to cloudITem if LVF names are equals
                boolean connectedToK1 = false;

                // Only items whose cloud title differs from their local file name, compared
                // case-insensitively, are candidates for rebinding.
                if (!dbICL.getTitleCloud().equalsIgnoreCase(FilenameUtils.getName(dbICL.getPath_on_device()))) {
                    List<CloudFileMetadataORM> ormsToDelete = new ArrayList<>();
                    // Without a cloud listing no rebinding is possible, and the item is left out
                    // of the result.
                    if (metaListFromInternet == null) {
                        Log.w("encryption.navigation", initCloudData.getCloudStorageType() + " " + initCloudData.getUser_visible_path() + " mergeLoadedResult() metaListFromInternet<CFP> == null");
                        continue;
                    }
                    for (CloudFileProperties cfp : metaListFromInternet) {
                        if (cfp.getTitle().equalsIgnoreCase(dbICL.getTitle())) {

                            CloudFileMetadataORM correspondOrmToFileWithChangedHash = null;

                            for (CloudFileMetadataORM orm : downloadedORMsLoadedFromDB) {
                                // A revision change is detected only against the downloaded row
                                // with the same cloud path; that row is remembered so it can be
                                // moved to the new path.
                                if (orm.getCloud_path().equalsIgnoreCase(dbICL.getPath_on_cloud())
                                        && !orm.getRevision().equalsIgnoreCase(cfp.getRevision())) {
                                    dbICL.addConflictState(CloudFilesConflictStates.DifRevisionInCloud);
                                    correspondOrmToFileWithChangedHash = orm;
                                    break;
                                }
                            }

                            connectedToK1 = true;
                            Log.d("encryption.UI", "PU. mergeLoadedResult() from DB " + dbICL.getTitleCloud() + " connected to " + cfp.getTitle() + " from cloud");
                            dbICL.setPath_on_cloud(cfp.getPath());
                            dbICL.setTitleCloud(cfp.getTitle());

                            // Removes an equal entry if present and appends the DB item, so the
                            // rebound item with its local state takes the cloud entry's place at
                            // the end of the list.
                            resultLoadedFromInternet.remove(dbICL);
                            resultLoadedFromInternet.add(dbICL);

                            if (correspondOrmToFileWithChangedHash != null) {
                                // The clone, taken before any edit, keeps the old key so that row
                                // is deleted from the DB, while the original is moved to the new
                                // path and title and queued in itemsListForDB in place of any
                                // equal row.
                                ormsToDelete.add(ObjectUtils.clone(correspondOrmToFileWithChangedHash));
                                downloadedORMsLoadedFromDB.remove(correspondOrmToFileWithChangedHash);

                                correspondOrmToFileWithChangedHash.setCloud_path(dbICL.getPath_on_cloud());
                                correspondOrmToFileWithChangedHash.setTitle(dbICL.getTitleCloud());
                                correspondOrmToFileWithChangedHash.addCloudConflictStates(dbICL.getConflictStates());
                                itemsListForDB.remove(correspondOrmToFileWithChangedHash);
                                itemsListForDB.add(correspondOrmToFileWithChangedHash);
                            }
                            break;
                        }
                    }
                    // Called after each candidate, also with an empty list when nothing was
                    // rebound.
                    CloudFileMetadataORM.deleteMetasByORMs(context, cloudManager.getCloudStorage(), ormsToDelete);
                }

                //only k2 loaded items here
                if (!connectedToK1) {
                    if (!isPathRestrictedForUpdate(dbICL.getPath_on_cloud(), false)
                            && !isPathRestrictedForUpdate(PridefenFileUtils.getCounterPEfilePath(dbICL.getPath_on_cloud()), false)
                            && !isPathRestrictedForUpdate(dbICL.getPath_on_device(), true)) {
                        dbICL.addConflictState(CloudFilesConflictStates.NoVersionInCloud);
                        dbICL.setTitleCloud(dbICL.getTitle());
                        Log.d("encryption.UI", "PU. Update exclude: mergeLoadedResult()"
                                + "loaded from DB with K2 cloud path = " + dbICL.getPath_on_cloud());
                        dbListMergedWithInternetKey2Items.add(dbICL);
                        updateCloudTitleInORMItemForSavingInDB(dbICL.getPath_on_cloud(), dbICL.getTitleCloud(), dbICL.getCloudStorageType());
                    } else {
                        dbListMergedWithInternetKey2Items.add(dbICL);
                        Log.d("encryption.UI", "PU. ItemGoTo list with state from DB. Internet update exclude: mergeLoadedResult() and loaded from DB cloud path = "
                                + dbICL.getPath_on_cloud() + " Downloaded = " + dbICL.isDownloaded());
                    }
                }
            }
        }
        // A new list is built, so a list returned by an earlier loadData call is not changed by
        // this load.
        resultMergedCloudFiles = new ArrayList<>();
        resultMergedCloudFiles.addAll(resultLoadedFromInternet);
        resultMergedCloudFiles.addAll(dbListMergedWithInternetKey2Items);
    }

    /**
     * Sets the title on the first downloaded row of the same cloud type with a case-insensitively
     * equal path, so that row is saved with the name now shown.
     */
    private void updateCloudTitleInORMItemForSavingInDB(String pathOnCloud, String cloudTitle, CloudStorages cloudType) {
        for (CloudFileMetadataORM orm : downloadedORMsLoadedFromDB) {
            if (cloudType.equals(orm.getCloudStorage()) && orm.getActualPath_on_cloud().equalsIgnoreCase(pathOnCloud)) {
                orm.setTitle(cloudTitle);
                break;
            }
        }
    }

    /**
     * Persists the online result. First the folder row gets its child path list, then the
     * deleted-in-cloud rows are computed and saved with the cloud rows. Standard clouds save a
     * list keyed by the folder path, Network clouds a map with each row's ancestor IDs.
     */
    private void saveMergedListToDB() {
        if (loadDataCanceler.isCancelLoad()) {
            return;
        }

        ArrayList<String> metaChildsList = new ArrayList<>();
        // Becomes true when at least one child is a folder and is passed as is to
        // updateCloudDirChilds.
        boolean isDirectory = false;

        for (IconifiedListItem icl : resultMergedCloudFiles) {
            if (icl.isFolder()) {
                isDirectory = true;
            }
            metaChildsList.add(icl.getPath_on_cloud());
        }
        Log.w("encryption.DATABASE", "PU. update folder childs list in DB. childs size = " + metaChildsList.size());
        // Child paths are taken from the merged list, so DB-only items stay children of the
        // folder.
        CloudFileMetadataORM.updateCloudDirChilds(context, pathOrIDForLoading, initCloudData.getCloudStorageType(), metaChildsList, isDirectory, true);

        Log.d("encryption.speedtest", "Speedtest: parent folder updated in DB " + cloudManager.getCloudStorage() + " time = "
                + DateFormatUtils.format(System.currentTimeMillis() - loadSpeedTestTime, "mm:ss:SS"));
        loadSpeedTestTime = System.currentTimeMillis();

        extractORMsDeletedInCloudFromDownloadedFromDB();

        switch (csType.getPathType()) {

            case Standard:
                itemsListForDB.addAll(downloadedDeletedInCloudLoadedFromDB);
                Log.w("encryption.DATABASE", "PU. save merged list to DB. List size = " + itemsListForDB.size());
                CloudFileMetadataORM.insertAllCloudFileMetaDatas(context, itemsListForDB, false, cloudManager.getCloudStorage(), pathOrIDForLoading, false);
                break;

            case Network:
                // Deleted-in-cloud rows are given the current folder's ancestor chain, the same as
                // the rows loaded from the cloud.
                for (CloudFileMetadataORM orm : downloadedDeletedInCloudLoadedFromDB) {
                    itemsMapForDB.put(orm, parsePathOfIDs(initCloudData.path_of_IDs));
                }
                CloudFileMetadataORM.insertAllCloudFileMetaDatasWithAllLevelsParentsIDs(context, itemsMapForDB, false, cloudManager.getCloudStorage(), pathOrIDForLoading, false);
                break;
        }
    }

    /**
     * Reconciles the DB with the merged list for one folder. Both the deleted and the renamed rows
     * are collected before anything changes. Then local files of renamed items are renamed,
     * bookmarks and decrypted entries are updated, and deleted rows are removed from the DB before
     * their local files are deleted.
     */
    private void processDeletedAndRenamedMeta(String pathOrId) {

        final List<CloudFileMetadataORM> oRMsForDeletedMeta = collectORMsForDeletedMeta(pathOrId, resultMergedCloudFiles);//Delete
        final HashMap<CloudFileMetadataORM, String> renamedORMs = collectORMsForRenamedMeta(pathOrId, resultMergedCloudFiles);// Rename

        updateLocalPathForRenamedFilesInResultList(renamedORMs, resultMergedCloudFiles);

        updateBMarksAndDecryptedForDeletedOrRenamed(oRMsForDeletedMeta, renamedORMs);

        if (!oRMsForDeletedMeta.isEmpty()) {
            CloudFileMetadataORM.deleteMetasByORMs(context, initCloudData.getCloudStorageType(), oRMsForDeletedMeta);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteLocalFilesForDeletedMeta(oRMsForDeletedMeta);
                }
            }).run();
        }
    }

    /**
     * Network only: for each renamed row, finds the downloaded item with the same file ID and
     * renames its local file to the new base name, keeping its path otherwise. It then updates the
     * matching row in itemsMapForDB so the save keeps the new path. Example: the new title
     * "report.pdf" gives the base "report".
     */
    private void updateLocalPathForRenamedFilesInResultList(HashMap<CloudFileMetadataORM, String> renamedORMs,
                                                            List<IconifiedListItem> resultMergedCloudFiles) {
        for (CloudFileMetadataORM orm : renamedORMs.keySet()) {
            if (orm.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
                for (IconifiedListItem mergedItem : resultMergedCloudFiles) {
                    if (orm.getFile_id().equalsIgnoreCase(mergedItem.getPath_on_cloud())
                            && mergedItem.isDownloaded()) {
                        String titleCloud = renamedORMs.get(orm);
                        String newIconifiedListItemLocalPath = mergedItem.get_path_on_device_for_rename(FilenameUtils.getBaseName(titleCloud));
                        renameLocalFileAndUpdateLocalPathInDB(mergedItem, newIconifiedListItemLocalPath);
                        for (CloudFileMetadataORM orm2 : itemsMapForDB.keySet()) {
                            if (orm.getFile_id().equalsIgnoreCase(orm2.getFile_id())) {
                                orm2.setLocal_path(newIconifiedListItemLocalPath);
                                orm2.setTitle(titleCloud);
                                break;
                            }
                        }
                        // The item's path is changed only after the rename, because
                        // renameLocalFileAndUpdateLocalPathInDB reads the old path from the item.
                        mergedItem.setPath_on_device(newIconifiedListItemLocalPath);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The DB path is changed only when the file rename succeeded, so the row and the disk keep the
     * same path on failure.
     */
    private void renameLocalFileAndUpdateLocalPathInDB(IconifiedListItem renamedItem, String newIconifiedListItemLocalPath) {
        if (PridefenFileUtils.renameFileOrFolder(renamedItem, newIconifiedListItemLocalPath, context)) {
            CloudFileMetadataORM.updateLocalPath(context, renamedItem.getPath_on_device(), newIconifiedListItemLocalPath, renamedItem.getCloudStorageType());
        }
    }

    /**
     * Returns rows under the folder that are not downloaded and have no item in the list with a
     * case-insensitively equal path and the same folder flag. Downloaded rows are left to the
     * NoVersionInCloud handling. An empty list is returned when the DB query gives null.
     */
    private List<CloudFileMetadataORM> collectORMsForDeletedMeta(String cloudDirPathOrID, List<IconifiedListItem> list) {

        List<CloudFileMetadataORM> oRMsForDeletedMeta = new ArrayList<>();
        CloudPathType cloudPathType = initCloudData.getCloudStorageType().getPathType();
        List<CloudFileMetadataORM> allOrmsForParentPath = null;
        switch (cloudPathType) {

            case Standard:
                allOrmsForParentPath = CloudFileMetadataORM.getCloudMetaByParentPath(context, initCloudData.getCloudStorageType(), cloudDirPathOrID);
                break;
            case Network:
                allOrmsForParentPath = CloudFileMetadataORM.getCloudMetaByParentID(context, initCloudData.getCloudStorageType(), cloudDirPathOrID);
                break;
        }

        if (allOrmsForParentPath == null) {
            return oRMsForDeletedMeta;
        }

        for (CloudFileMetadataORM orm : allOrmsForParentPath) {
            if (orm.isDownloaded()) {
                continue;
            }

            boolean isOrmDeletedInCloud = true;

            for (IconifiedListItem icl : list) {
                if (orm.getActualPath_on_cloud().equalsIgnoreCase(icl.getPath_on_cloud())
                        && orm.isDirectory() == icl.isFolder()) {
                    isOrmDeletedInCloud = false;
                    break;
                }
            }

            if (isOrmDeletedInCloud) {
                oRMsForDeletedMeta.add(orm);
            }
        }

        return oRMsForDeletedMeta;
    }

    /**
     * Network only: for each row under the folder, the list item with the same file ID is looked
     * up. When the row is not flagged as having a local title that differs from the cloud one, and
     * its non-empty title differs from the item's, the row is mapped to the new title. Example:
     * stored "a.txt" and listed "b.txt" map the row to "b.txt". Standard clouds give an empty map.
     */
    private HashMap<CloudFileMetadataORM, String> collectORMsForRenamedMeta(String cloudDirPathOrID, List<IconifiedListItem> list) {

        HashMap<CloudFileMetadataORM, String> renamedORMs = new HashMap<>();
        CloudPathType cloudPathType = initCloudData.getCloudStorageType().getPathType();
        switch (cloudPathType) {

            case Network:
                List<CloudFileMetadataORM> allKeyOrmsForParentPath = CloudFileMetadataORM.getCloudMetaByParentID(context, initCloudData.getCloudStorageType(), cloudDirPathOrID);

                for (CloudFileMetadataORM keyOrm : allKeyOrmsForParentPath) {
                    for (IconifiedListItem mergedItem : list) {
                        if (keyOrm.getFile_id().equalsIgnoreCase(mergedItem.getPath_on_cloud())
                                && !keyOrm.isLocalTitleDiffFromCloud()) {
                            if (!TextUtils.isEmpty(keyOrm.getTitle()) && !keyOrm.getTitle().equalsIgnoreCase(mergedItem.getTitle())) {
                                renamedORMs.put(keyOrm, mergedItem.getTitle());
                            }
                            break;
                        }
                    }
                }
                break;

            case Standard:
                break;
        }

        return renamedORMs;
    }

    /**
     * Treats the folder's own row, when it exists, as deleted, so its bookmark with child
     * bookmarks and its decrypted entry are removed.
     */
    private void updateBMarksAndDecryptedForDeletedOrRenamedFolder(String pathOrId, CloudStorages cloudType) {
        CloudFileMetadataORM dirOrm = CloudFileMetadataORM.getCloudMetaByPathOrId(context, cloudType, pathOrId, false);
        if (dirOrm != null) {
            List<CloudFileMetadataORM> list = new ArrayList<>();
            list.add(dirOrm);
            updateBMarksAndDecryptedForDeletedOrRenamed(list, null);
        }
    }

    /**
     * oRMsForDeletedMeta must not be null, while renamedORMs may be. For deleted rows, the
     * bookmark (with child bookmarks for folders) and the decrypted entry are removed, keyed by
     * path on Standard clouds and by file ID on Network ones. For renamed rows, an item describing
     * the old state is handed to both managers with the new base name.
     */
    private void updateBMarksAndDecryptedForDeletedOrRenamed(List<CloudFileMetadataORM> oRMsForDeletedMeta,
                                                             HashMap<CloudFileMetadataORM, String> renamedORMs) {
        BookmarksManager bookmarksManager = new BookmarksManager(context);
        DecryptedEntriesManager decryptedEntriesManager = new DecryptedEntriesManager(context);
        if (!oRMsForDeletedMeta.isEmpty()) {

            for (CloudFileMetadataORM orm : oRMsForDeletedMeta) {
                BMark bMark = new BMark.Builder()
                        .storageType(StorageType.Cloud)
                        .cloudType(orm.getCloudStorage())
                        .path_on_cloud(orm.getCloudStorage().getPathType() == CloudPathType.Standard
                                ? orm.getActualPath_on_cloud()
                                : orm.getFile_id())
                        .isFolder(orm.isDirectory())
                        .build();
                if (bMark.isFolder()) {
                    bookmarksManager.deleteBookmarkAndChilds(bMark);
                } else {
                    bookmarksManager.deleteBookmark(bMark);
                }

                DecryptedEntry decryptedEntryForDeleteFromDB = new DecryptedEntry.Builder()
                        .storageType(StorageType.Cloud)
                        .cloudType(orm.getCloudStorage())
                        .path_on_cloud(orm.getCloudStorage().getPathType() == CloudPathType.Standard
                                ? orm.getActualPath_on_cloud()
                                : orm.getFile_id())
                        .isFolder(orm.isDirectory())
                        .build();
                try {
                    decryptedEntryForDeleteFromDB.deleteDecryptedEntryFromDB(context);
                } catch (IllegalArgumentException e) {
                    Log.w("encryption.cloudfiles", this.getClass().getSimpleName() + " updateBMarksAndDecryptedForDeletedOrRenamed catched error in deleting decrypted entry " + e.getMessage());
                }
            }
        }

        if (renamedORMs != null && !renamedORMs.isEmpty()) {

            for (CloudFileMetadataORM orm : renamedORMs.keySet()) {
                String titleCloud = renamedORMs.get(orm);
                // The managers get the new name without its extension. Example: "b.txt" is passed
                // as "b".
                titleCloud = FilenameUtils.getBaseName(titleCloud);
                String local_path = orm.getLocal_path();

                String assumedNewPath = orm.getCloudStorage().getPathType() == CloudPathType.Standard
                        ? orm.getActualPath_on_cloud()
                        : orm.getFile_id();
                String path_of_IDs = initCloudData.getPath_of_IDs() + "/" + orm.getFile_id();
                String user_visible_path = initCloudData.user_visible_path + "/" + orm.getTitle();
                String short_vissible_path = StorageUtils.getPathToDisplayRootless(
                        user_visible_path,
                        StorageType.Cloud,
                        orm.getCloudStorage(),
                        context);

                // With a local path, the item's title is the local file name; otherwise it is the
                // stored cloud title.
                boolean isLVFPathExists = !TextUtils.isEmpty(local_path);

                IconifiedListItem itemForUpdate = new IconifiedListItem.Builder()
                        .storageType(StorageType.Cloud)
                        .cloudStorageType(orm.getCloudStorage())
                        .title(isLVFPathExists
                                ? FilenameUtils.getName(local_path)
                                : orm.getTitle())
                        .cloudTitle(orm.getTitle())
                        .folder(orm.isDirectory())
                        .path_on_cloud(assumedNewPath)
                        .path_on_device(local_path)
                        .path_of_IDs(path_of_IDs)
                        .user_visible_path(user_visible_path)
                        .short_vissible_path(short_vissible_path)
                        .build();
                if (orm.isDirectory()) {
                    decryptedEntriesManager.updateDecryptedEntriesDuringFileOrFolderRename(itemForUpdate, titleCloud);
                    bookmarksManager.updateBookmarksDuringFileOrFolderRename(itemForUpdate, titleCloud);
                } else {
                    decryptedEntriesManager.updateDecryptedEntriesDuringFileOrFolderRename(itemForUpdate, titleCloud);
                    bookmarksManager.updateBookmarksDuringFileOrFolderRename(itemForUpdate, titleCloud);
                }
            }
        }
    }

    /**
     * Deletes the local copy of every downloaded row that has a local path. On Network clouds the
     * file's parent directory is deleted as well. A missing file is printed and the loop goes on.
     */
    private void deleteLocalFilesForDeletedMeta(List<CloudFileMetadataORM> oRMsForDeletedMeta) {
        for (CloudFileMetadataORM orm : oRMsForDeletedMeta) {
            if (orm.isDownloaded() && orm.getLocal_path() != null) {
                File deletFile = new File(orm.getLocal_path());
                try {
                    PridefenFileUtils.deleteFile(deletFile, context);
                    if (orm.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
                        PridefenFileUtils.deleteFileByPath(FilenameUtils.getFullPathNoEndSeparator(orm.getLocal_path()), context);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * StringUtils.split drops empty tokens. Example: "/root//a/" gives [root, a]. The returned
     * list is fixed-size, so it cannot be added to.
     */
    private List parsePathOfIDs(String path_of_IDs) {
        String[] split = StringUtils.split(path_of_IDs, "/");
        List<String> strings = Arrays.asList(split);
        return strings;
    }

    /**
     * Builds a list item from a DB row: paths, titles, date, size summary, and an icon by mime
     * type resized to the generic file icon. For a downloaded row whose file is missing, the DB is
     * polled for a newer local path. The local state is then taken from the file, or the item is
     * marked not downloaded. Global meta, path_of_IDs, visible path, crypt state and bookmark flag
     * are added last.
     */
    private IconifiedListItem constructListItemFromCloudFileORM(CloudFileMetadataORM orm) {

        IconifiedListItem.Builder builder = new IconifiedListItem.Builder();

        builder.path_on_device(orm.getLocal_path());

        if (orm.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
            builder.path_on_cloud(orm.getFile_id());
            builder.path_of_IDs(initCloudData.getPath_of_IDs());
        } else {
            builder.path_on_cloud(orm.getActualPath_on_cloud());
        }

        builder.title(orm.getTitle());
        builder.cloudTitle(orm.getTitle());
        builder.cloudStorageType(orm.getCloudStorage());
        builder.storageType(StorageType.Cloud);
        builder.storageIconRes(StorageUtils.getStorageIcon(StorageType.Cloud, orm.getCloudStorage()));

        String mimeType = orm.getMimeType();
        String dateForFolderFormatted;

        builder.folder(orm.isDirectory());

        // A zero modification date leaves the summary date blank; the item's date field is
        // formatted either way.
        if (orm.getLastModifDate() == 0) {
            dateForFolderFormatted = "";
        } else {
            dateForFolderFormatted = DisplayUtils.getDateForFolderFormatted(orm.getLastModifDate());
        }
        builder.date(DisplayUtils.getDateForFolderFormatted(orm.getLastModifDate()));

        if (orm.isDirectory()) {
            builder.summary(dateForFolderFormatted);
            builder.decryptable(true);
            builder.icon(emptyFolderIcon);
        } else {
            builder.size(orm.getSize());
            // A negative size gives a summary with the date only.
            builder.summary(orm.getSize() >= 0
                    ? (dateForFolderFormatted + ", " + PridefenFileUtils.humanReadableByteCount(orm.getSize()))
                    : dateForFolderFormatted);

            Drawable fileDrawable = null;

            if (iconsCache != null && iconsCache.containsKey(mimeType)) {
                fileDrawable = iconsCache.get(mimeType);
            } else {
                String path = orm.getActualPath_on_cloud();
                fileDrawable = PridefenFileUtils.getDrawableByMimeType(context, mimeType);
                // Icons for the android package-archive mime type and for a null mime type are not
                // put in the cache.
                if (mimeType != null && !mimeType.equals("application/vnd.android.package-archive") && iconsCache != null) {
                    iconsCache.put(mimeType, fileDrawable);
                }
            }
            // Every file icon is scaled to the generic file icon's intrinsic size; with no icon
            // for the mime type, the generic one is used.
            builder.icon(fileDrawable != null
                    ? ImageUtils.resizeDrawable(
                    fileDrawable,
                    fileIcon.getIntrinsicWidth(),
                    fileIcon.getIntrinsicHeight())
                    : fileIcon
            );
        }

        IconifiedListItem icl = builder.build();

        icl.setIsDownloaded(orm.isDownloaded());

        // metadata source for the item: the re-read ORM when the local file was found through it
        CloudFileMetadataORM metaOrm = orm;

        // Non-downloaded rows skip the local-file checks and keep the downloaded flag of false.
        if (orm.isDownloaded()) {

            if (orm.getLocal_path() != null) {

                File lvFile = new File(orm.getLocal_path());

                boolean isLVFExists = lvFile.exists();

                CloudFileMetadataORM secondOrm = null;
                if (!isLVFExists) {
                    Log.d("encryption.UI", getClass().getSimpleName() + " PU. CreateListItemFromDB() Local file not found. " +
                            "Cloud_path: " + orm.getActualPath_on_cloud() + " Local_path:  " + lvFile.getPath());
                    // Up to 14 polls sleeping 100 ms more each time (100 to 1400 ms), so a missing
                    // file can hold this item for up to 10.5 seconds.
                    for (int i = 1; i < 15; i++) {
                        try {
                            Thread.sleep(100 * i);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        secondOrm = CloudFileMetadataORM.getCloudFileDownloadedByPathOrId(context, orm.getCloudStorage(), orm.getActualPath_on_cloud());
                        if (secondOrm != null) {
                            Log.d("encryption.UI", getClass().getSimpleName() + " PU. CreateListItemFromDB() secondORM loaded. " +
                                    "Cloud_path: " + orm.getActualPath_on_cloud() + " Local_path:  " + secondOrm.getLocal_path());
                            lvFile = new File(secondOrm.getLocal_path());
                            if (lvFile.exists()) {
                                isLVFExists = true;
                                Log.d("encryption.UI", getClass().getSimpleName() + " PU. Local file founded on the second try. " +
                                        "Cloud_path: " + orm.getActualPath_on_cloud() + " Local_path:  " + secondOrm.getLocal_path());
                                break;
                            }
                        } else {
                            Log.d("encryption.UI", getClass().getSimpleName() + " PU. CreateListItemFromDB() secondOrm not found, cloud_path:  " + orm.getActualPath_on_cloud());
                        }
                    }
                }

                // The re-read row is used only when it led to an existing file; otherwise the
                // original row stays the source for the meta below.
                if (secondOrm == null || !isLVFExists) secondOrm = orm;
                metaOrm = secondOrm;


                // Conflict flags stored on the row are restored first, and LocalFileModified is
                // added when the file time differs from the recorded one.
                if (isLVFExists) {
                    icl.setConflictStates(secondOrm.getCloudConflictStatesHashSet());
                    if ((lvFile.lastModified()) != secondOrm.getLocalFileCreationDate()) {
                        icl.setDate(DisplayUtils.getDateForFolderFormatted(lvFile.lastModified()));
                        icl.setLocalMeta(
                                secondOrm.getCloudStorage().getPathType().equals(CloudPathType.Network)
                                        ? new CloudFileProperties(
                                        secondOrm.getFile_id(),
                                        secondOrm.getTitle(),
                                        secondOrm.getRevision(),
                                        lvFile.length(),
                                        lvFile.isDirectory(),
                                        lvFile.lastModified(),
                                        secondOrm.getMimeType())
                                        : new CloudFileProperties(
                                        secondOrm.getActualPath_on_cloud(),
                                        secondOrm.getTitle(),
                                        secondOrm.getRevision(),
                                        lvFile.length(),
                                        lvFile.isDirectory(),
                                        lvFile.lastModified(),
                                        secondOrm.getMimeType())
                        );
                        icl.addConflictState(CloudFilesConflictStates.LocalFileModified);

                        if (!lvFile.getName().equalsIgnoreCase(secondOrm.getTitle())) {
                            icl.setTitleCloud(secondOrm.getTitle());
                        }
                    } else {
                        icl.setDate(PridefenFileUtils.formatDate(context, secondOrm.getLastModifDate()));

                        icl.setLocalMeta(
                                secondOrm.getCloudStorage().getPathType().equals(CloudPathType.Network)
                                        ? new CloudFileProperties(
                                        secondOrm.getFile_id(),
                                        secondOrm.getTitle(),
                                        secondOrm.getRevision(),
                                        secondOrm.getSize(),
                                        secondOrm.isDirectory(),
                                        secondOrm.getLastModifDate(),
                                        secondOrm.getMimeType())
                                        : new CloudFileProperties(
                                        secondOrm.getActualPath_on_cloud(),
                                        secondOrm.getTitle(),
                                        secondOrm.getRevision(),
                                        secondOrm.getSize(),
                                        secondOrm.isDirectory(),
                                        secondOrm.getLastModifDate(),
                                        secondOrm.getMimeType())
                        );
                    }
                    // A downloaded item is shown under its local file name with the file's size,
                    // which may differ from the cloud name and size.
                    icl.setTitle(lvFile.getName());
                    icl.setIsDownloaded(true);
                    icl.setSize(lvFile.length());
                    if (!icl.isFolder()) {
                        icl.setSummary(icl.getDate() + ", " + PridefenFileUtils.humanReadableByteCount(lvFile.length()));
                    }

                    icl.setPath_on_device(secondOrm.getLocal_path());
                } else {
                    // A row marked downloaded whose file is gone yields an item that is not
                    // downloaded; loadFromDB reacts to exactly this mismatch.
                    icl.setIsDownloaded(false);
                    icl.setPath_on_device(null);
                }
            }
        } else {
            Log.d("encryption.UI", getClass().getSimpleName() + " PU. CreateListItemFromDB() orm not downloaded, cloud_path:  " + orm.getActualPath_on_cloud());
        }

        // Network clouds use the file ID where Standard clouds use the cloud path; the meta comes
        // from the row that located the file, if any.
        icl.setGlobalMeta(metaOrm.getCloudStorage().getPathType().equals(CloudPathType.Network)
                ? new CloudFileProperties(
                metaOrm.getFile_id(),
                metaOrm.getTitle(),
                metaOrm.getRevision(),
                metaOrm.getSize(),
                metaOrm.isDirectory(),
                metaOrm.getLastModifDate(),
                metaOrm.getMimeType())
                : new CloudFileProperties(
                metaOrm.getActualPath_on_cloud(),
                metaOrm.getTitle(),
                metaOrm.getRevision(),
                metaOrm.getSize(),
                metaOrm.isDirectory(),
                metaOrm.getLastModifDate(),
                metaOrm.getMimeType())
        );

        // Only Network items get their own ID appended; Standard items keep no path_of_IDs here.
        if (icl.getCloudStorageType().getPathType().equals(CloudPathType.Network)) {
            icl.setPath_of_IDs(initCloudData.getPath_of_IDs() + "/" + icl.getPath_on_cloud());
        }
        if (initCloudData.getUser_visible_path().endsWith("/")) {
            icl.setUser_visible_path(initCloudData.getUser_visible_path() + icl.getTitle());
        } else {
            icl.setUser_visible_path(initCloudData.getUser_visible_path() + "/" + icl.getTitle());
        }

        // As in loadFromInternet, the crypt state is stored as 0 when it is 32 or less.
        if (!TextUtils.isEmpty(icl.getPath_on_device())) {

            String filePath = icl.getPath_on_device();

            int extraCryptState = CPMFacade.getFileCryptionStateFast(autoCryptionEngine, filePath);
            icl.setExtraCryptState(extraCryptState <= 32 ? 0 : extraCryptState);

            EncryptionMode mode = CPMFacade.getFileEncryptionMode(filePath);
            icl.setEncryptionMode(mode);
            if (mode == null && icl.getTitle().endsWith(".espe")) {
                icl.setIcon(ImageUtils.getIconByFilePath(icl.getPath_on_device()));
            }
        }

        BMark bMarkKey = new BMark.Builder()
                .cloudType(icl.getCloudStorageType())
                .path_on_cloud(icl.getPath_on_cloud())
                .build();

        // Set on every item, so a non-bookmarked item is explicitly false.
        icl.setBookMarked(bMarks.contains(bMarkKey));

        return icl;
    }

    /**
     * Standard clouds only: each desynchronized item is matched to the merged item whose cloud
     * title equals its title, case-insensitively. It takes over that item's cloud path and title,
     * and the merged item is removed. All desynchronized items are then added, and
     * deleted-in-cloud rows under their former paths are dropped so they are not saved as deleted.
     */
    private void checkAndRebindPEfilesInK2conflict() {

        if (cloudManager.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
            return;
        }

        List<IconifiedListItem> fixedLocalItemsForRemove = new ArrayList<>();
        HashMap<String, IconifiedListItem> renamedFilesPEforAdd = new HashMap<>();

        List<CloudFileMetadataORM> ormsForDeleteFromResult = new ArrayList<>();
        for (IconifiedListItem conflictINKey2Item : filesWithDesynhronizatedLocalNameAndCloudName) {
            for (IconifiedListItem mergedItem : resultMergedCloudFiles) {
                if (conflictINKey2Item.getTitle()
                        .equalsIgnoreCase(mergedItem.getTitleCloud())) {
                    conflictINKey2Item.setTitleCloud(mergedItem.getTitleCloud());
                    renamedFilesPEforAdd.put(conflictINKey2Item.getPath_on_cloud(), conflictINKey2Item);
                    conflictINKey2Item.setPath_on_cloud(mergedItem.getPath_on_cloud());
                    fixedLocalItemsForRemove.add(mergedItem);
                    break;
                }
            }
        }
        resultMergedCloudFiles.removeAll(fixedLocalItemsForRemove);
        resultMergedCloudFiles.addAll(filesWithDesynhronizatedLocalNameAndCloudName);
        for (String path : renamedFilesPEforAdd.keySet()) {
            for (CloudFileMetadataORM orm : downloadedDeletedInCloudLoadedFromDB) {
                if (orm.getCloud_path().equalsIgnoreCase(path)) {
                    ormsForDeleteFromResult.add(orm);
                    break;
                }
            }
        }
        downloadedDeletedInCloudLoadedFromDB.removeAll(ormsForDeleteFromResult);
    }

    /**
     * Tells whether a path takes part in a running operation. The combined set is checked first; a
     * hit in the local or cloud set is copied into it, so later checks of that path succeed with
     * either flag.
     */
    private boolean isPathRestrictedForUpdate(String path, boolean isLocal) {
        if (cloudAndLocalPathesExcludedFromUpdate.contains(path)) {
            return true;
        }
        if (isLocal) {
            if (localPathesExcludedFromUpdate.contains(path)) {
                cloudAndLocalPathesExcludedFromUpdate.add(path);
                return true;
            }
        } else {
            if (cloudPathesExcludedFromUpdate.contains(path)) {
                cloudAndLocalPathesExcludedFromUpdate.add(path);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the paths of running encryption operations, and only these, to the local exclusion set.
     */
    private void collectLocalPathesToExcludeFromUpdate() {
        localPathesExcludedFromUpdate.addAll(
                EncryptionApplication.getApplication().getOperationManager().getCacheHolder().getStateCacheHolder().getPathesInOperation(
                        ProgressUtils.OperationType.ENCRYPTION));
    }

    /**
     * Adds the paths of running upload, download and upload-after-encryption operations to the
     * cloud exclusion set; a cancelled load adds nothing.
     */
    private void collectCloudPathesToExcludeFromUpdate() {

        if (loadDataCanceler.isCancelLoad()) {
            return;
        }

        cloudPathesExcludedFromUpdate.addAll(
                EncryptionApplication.getApplication().getOperationManager().getCacheHolder().
                        getStateCacheHolder().getPathesInOperation(ProgressUtils.OperationType.UPLOAD));
        cloudPathesExcludedFromUpdate.addAll(
                EncryptionApplication.getApplication().getOperationManager().getCacheHolder().
                        getStateCacheHolder().getPathesInOperation(ProgressUtils.OperationType.DOWNLOAD));
        cloudPathesExcludedFromUpdate.addAll(
                EncryptionApplication.getApplication().getOperationManager().getCacheHolder().
                        getStateCacheHolder().getPathesInOperation(ProgressUtils.OperationType.UPLOAD_AFTER_ENCRYPTION));
    }


    /**
     * Result of selectLoadSource: a non-null loadingError stops loadData. folderForLoad is null
     * when the folder has no cached row, and loadFromDB then reads nothing.
     */
    private class LoadingInfo {

        CloudFileMetadataORM folderForLoad;
        boolean isLoadFromInternet = false;
        ConflictItem.CloudError loadingError;
    }
}
