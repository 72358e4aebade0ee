/*
 * Stores metadata for cloud files and folders as ORMLite rows in cloud_file_metadata and offers
 * static helpers that read, upsert, rename and delete those rows. A row is identified by its file
 * ID for storages whose path type is Network and by its cloud path otherwise, and most helpers
 * pick the key column from CloudStorages.getPathType(). Folder rows keep a serialized list of
 * their children's IDs or paths, and items keep their direct parent IDs plus an eager foreign
 * collection of ancestor IDs; the insert and delete helpers update these lists along with the
 * rows. Most helpers get the shared DatabaseHelper from OpenHelperManager, build a query, and
 * release the helper in a finally block; SQL errors are logged and become null, empty or false
 * results. Conflict states are kept as JSON text in one column, with an in-memory set rebuilt from
 * it.
 */
package com.pridefen.uem.encryption.orm.model;

import android.content.Context;
import android.text.TextUtils;

import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.item.IconifiedListItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.DatabaseHelper;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

@DatabaseTable(tableName = "cloud_file_metadata")
public class CloudFileMetadataORM implements Cloneable {
    /**
     * Column names of the cloud_file_metadata table. The field annotations and the query and
     * update builders below both use these constants, so changing a value changes which stored
     * column a field and its filters refer to.
     */
    private static final String SIZE = "totalSizeOfFileOrFolder";
    private static final String MIME_TYPE = "mime_type";
    private static final String IS_DIRECTORY = "is_directory";
    private static final String IS_DOWNLOADED = "is_downloaded";
    private static final String IS_DOWNLOADED_ENCRYPTED = "is_downloaded_encrypted";
    private static final String IS_FILE_EDITED = "is_file_edited";
    private static final String REVISION = "revision";
    private static final String _ID = "_id";
    private static final String FILE_ID = "cloud_file_meta";
    private static final String CLOUD_PATH = "cloud_path";
    private static final String TITLE = "title";
    private static final String LAST_MODIF_DATE = "last_modif_date";
    private static final String LOCAL_FILE_CREATION_DATE = "local_file_creation_date";
    private static final String PARENT_IDS = "parent_ids";
    private static final String CHILD_IDS = "child_ids";
    private static final String ALL_LEVEL_PARENT_IDS = "all_level_parent_ids";
    private static final String LOCAL_PATH = "local_path";
    private static final String CLOUD_STORAGE = "cloud_storage";
    private static final String SAVE_TIME = "save_time";
    private static final String SHOW_TIME = "show_time";
    private static final String CONFLICT_STATES = "local_cloud_conflict_state";
    private static final String LAST_CONFLICT_OPERATION = "last_conflict_operation";
    private static final String HAS_NESTED_FOLDERS = "has_nested_folders";
    private static final String CHILD_ITEMS_COUNT = "child_items_count";
    private static final String GLOBAL_METADATA = "global_metadata";
    /**
     * Generated primary key. Dao.update(entity) finds the row by this value, which is why the
     * upsert helpers copy _id from the stored row before they call update.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private long _id;

    /**
     * Holds CloudStorages.name(). getCloudStorage() converts it back with valueOf, and nearly
     * every filter in this class compares this column with the storage.
     */
    @DatabaseField(columnName = CLOUD_STORAGE)
    private String cloudStorage;

    /**
     * Set by the constructors or setGlobalMetaData. configureUpdateBuilderForUpdatableFields does
     * not write this column, so batch refreshes keep the stored value, while a full Dao.update
     * writes the object's value.
     */
    @DatabaseField(columnName = GLOBAL_METADATA)
    private boolean globalMetaData;

    //for Network storages
    @DatabaseField(columnName = FILE_ID)
    private String file_id;

    @DatabaseField(columnName = TITLE)
    private String title;

    @DatabaseField(columnName = LAST_MODIF_DATE)
    private long lastModifDate;

    /**
     * Last-modified time of the downloaded local file, taken from File.lastModified() when the
     * object is built from a downloaded file. 0 means no local copy, which is also the value
     * eraseLocalFileInfo restores.
     */
    @DatabaseField(columnName = LOCAL_FILE_CREATION_DATE)
    private long localFileCreationDate = 0;

    @DatabaseField(columnName = REVISION)
    private String revision;

    @DatabaseField(columnName = SIZE)
    private long size;

    @DatabaseField(columnName = MIME_TYPE)
    private String mimeType;

    /**
     * Part of the item's identity. equals, hashCode and the path lookups use it to tell apart a
     * file and a folder that share a cloud path.
     */
    @DatabaseField(columnName = IS_DIRECTORY)
    private boolean isDirectory;

    /**
     * True when a local copy exists. Several helpers filter on this column, and the upsert helpers
     * copy local_path and revision from the stored row based on it.
     */
    @DatabaseField(columnName = IS_DOWNLOADED)
    private boolean isDownloaded;

    @DatabaseField(columnName = IS_DOWNLOADED_ENCRYPTED)
    private boolean isDownloadedEncrypted = false;

    @DatabaseField(columnName = IS_FILE_EDITED)
    private boolean isFileEdited = false;

    /**
     * Stored with DataType.SERIALIZABLE, that is as Java-serialized bytes. Existing rows only load
     * while OperationType stays compatible with the serialized form.
     */
    @DatabaseField(columnName = LAST_CONFLICT_OPERATION, dataType = DataType.SERIALIZABLE)
    private ProgressUtils.OperationType lastConflictOperation;

    //for Standard storages
    @DatabaseField(columnName = CLOUD_PATH)
    private String cloud_path;

    /**
     * Device path of the downloaded copy. It can be null or empty when nothing is downloaded, and
     * configureUpdateBuilderForUpdatableFields writes null as an empty string.
     */
    @DatabaseField(columnName = LOCAL_PATH)
    private String local_path;

    /**
     * Ancestor folder IDs stored as CloudParentIDsORM child rows. eager = true loads them together
     * with this row. Adding to an ORMLite foreign collection also creates the child rows in the
     * database, so addAllLevelsParentIDs writes them immediately rather than when this row is
     * saved.
     */
    @ForeignCollectionField(columnName = ALL_LEVEL_PARENT_IDS, eager = true)
    public ForeignCollection<CloudParentIDsORM> allLevelParentsIDs;

    /**
     * Direct parent file IDs. For Network storages they are used to find an item's parents and to
     * remove the item from those parents' child lists on delete. Stored as a Java-serialized blob.
     */
    @DatabaseField(columnName = PARENT_IDS, dataType = DataType.SERIALIZABLE)
    private ArrayList<String> parentIDs;

    /**
     * Children of a folder: file IDs for Network storages and cloud paths for Standard ones. The
     * list is a serialized blob that SQL cannot filter, so helpers load the folder first and then
     * query its children with an IN clause.
     */
    @DatabaseField(columnName = CHILD_IDS, dataType = DataType.SERIALIZABLE)
    private ArrayList<String> childPathsOrIDs;

    /**
     * Epoch milliseconds when this object was prepared for saving. The constructors set it only
     * for files. Batch updates add save_time <= saveTime to their filter, so an older object
     * cannot overwrite a row written later.
     */
    @DatabaseField(columnName = SAVE_TIME)
    private long saveTime;

    /**
     * Gson JSON of the conflict set, for example ["None"].
     * getCloudFileMetadatasByConflictsForStorage searches this text with LIKE, so its textual form
     * matters.
     */
    @DatabaseField(columnName = CONFLICT_STATES)
    private String conflictStatesString = "[]";

    @DatabaseField(columnName = HAS_NESTED_FOLDERS)
    private boolean hasNestedFolders;

    @DatabaseField(columnName = CHILD_ITEMS_COUNT)
    private int childItemsCount;

    /**
     * In-memory copy of the conflict set and not a column. The getter and the add methods rebuild
     * it from conflictStatesString, so edits made only to this set are lost at the next decode.
     */
    private HashSet<CloudFilesConflictStates> cloudConflictStatesHashSet = new HashSet<>();

    /**
     * Not persisted. eraseLocalFileInfo sets it so that the batch upserts do not restore the
     * stored downloaded state over the cleared one. The constructor that takes a local file resets
     * it to false.
     */
    private boolean overrideDownloadState = false;

    /**
     * Epoch milliseconds of the last lookup made with updateShowTime = true. The lookups write
     * this column directly with a separate UPDATE rather than through this field.
     */
    @DatabaseField(columnName = SHOW_TIME)
    private long showTime;

    /**
     * ORMLite needs a no-argument constructor to create objects when it reads rows. The public
     * constructors call it first.
     */
    private CloudFileMetadataORM() {
    }

    /**
     * Builds a row from separate values. Only one key field is filled, chosen by the storage's
     * path type, so the other key stays null for equals, hashCode and getActualPath_on_cloud.
     */
    public CloudFileMetadataORM(boolean global, CloudStorages cloudStorage, String pathOrID, String title, long lastModifDate, String revision,
                                long size, String mimeType, boolean isDirectory, boolean isDownloaded, long localFileCreationDate,
                                boolean isDownloadedEncrypted, HashSet<CloudFilesConflictStates> cloudConflictState) {
        this();
        this.globalMetaData = global;
        this.cloudStorage = cloudStorage.name();
        if (cloudStorage.getPathType().equals(CloudPathType.Network))
            this.file_id = pathOrID;
        else
            this.cloud_path = pathOrID;
        this.title = title;
        this.lastModifDate = lastModifDate;
        this.localFileCreationDate = localFileCreationDate;
        this.revision = revision;
        this.size = size;
        this.mimeType = mimeType;
        this.isDirectory = isDirectory;
        this.isDownloaded = isDownloaded;
        this.isDownloadedEncrypted = isDownloadedEncrypted;
        // Both lists start empty rather than null, so callers such as addCloudDirsChilds can
        // append children directly.
        parentIDs = new ArrayList<>(1);
        childPathsOrIDs = new ArrayList<>(1);
        // A null conflict set becomes {None}. The stored JSON is then ["None"] rather than the
        // field default [].
        if (cloudConflictState != null)
            setCloudConflictStatesHashSet(cloudConflictState);
        else {
            HashSet<CloudFilesConflictStates> cloudConflictStates = new HashSet<>();
            cloudConflictStates.add(CloudFilesConflictStates.None);
            setCloudConflictStatesHashSet(cloudConflictStates);
        }
        // Directories get no save time here and keep 0. While it stays 0, the save_time guard in
        // configureUpdateBuilderForUpdatableFields only matches rows whose save_time is 0 or less.
        if (!this.isDirectory)
            saveTime = System.currentTimeMillis();
    }

    /**
     * Builds a row from a cloud listing entry. Both cloud_path and file_id are copied regardless
     * of the storage's path type, along with the folder counters and the parent and child lists.
     */
    public CloudFileMetadataORM(boolean global, CloudStorages cloudStorage, CloudFileProperties cloudFileProperties) {
        this();
        this.globalMetaData = global;
        this.cloudStorage = cloudStorage.name();
        // With null properties the two lists stay null and isDirectory stays false. The object
        // then carries only storage, global flag, a {None} conflict set and a save time.
        if (cloudFileProperties != null) {
            this.cloud_path = cloudFileProperties.getPath();
            this.file_id = cloudFileProperties.getFile_id();
            this.lastModifDate = cloudFileProperties.getLastModifDateLong();
            this.revision = cloudFileProperties.getRevision();
            this.size = cloudFileProperties.getSize();
            this.isDirectory = cloudFileProperties.isDirectory();
            this.title = cloudFileProperties.getTitle();
            this.mimeType = cloudFileProperties.getMIMEType();
            this.hasNestedFolders = cloudFileProperties.isHasNestedFolders();
            this.childItemsCount = cloudFileProperties.getItemsCount();
            // The lists are copied into new ArrayLists, so later edits on this object do not
            // change the lists held by the CloudFileProperties.
            if (cloudFileProperties.getParent_ids() != null)
                parentIDs = new ArrayList<>(cloudFileProperties.getParent_ids());
            else
                parentIDs = new ArrayList<>(1);

            if (cloudFileProperties.getChild_ids() != null)
                childPathsOrIDs = new ArrayList<>(cloudFileProperties.getChild_ids());
            else
                childPathsOrIDs = new ArrayList<>(1);

        }
        // Conflicts are not taken from the properties. Every object built by this constructor
        // starts with {None}.
        HashSet<CloudFilesConflictStates> cloudConflictStates = new HashSet<>();
        cloudConflictStates.add(CloudFilesConflictStates.None);
        setCloudConflictStatesHashSet(cloudConflictStates);
        if (!this.isDirectory)
            saveTime = System.currentTimeMillis();
    }

    /**
     * Adds local-file details on top of the properties constructor. Local path, creation date and
     * encryption flag are taken only when isDownloaded is true and file is non-null and not a
     * directory. With a null file, isDownloaded is still true but local_path stays null.
     */
    public CloudFileMetadataORM(boolean global, CloudStorages cloudStorage, CloudFileProperties
            cloudFileProperties, boolean isDownloaded, File file) {
        this(global, cloudStorage, cloudFileProperties);
        this.isDownloaded = isDownloaded;
        if (isDownloaded) {
            if (file != null && !file.isDirectory()) {
                this.local_path = file.getPath();
                this.localFileCreationDate = file.lastModified();
                this.isDownloadedEncrypted = CryptoUtils.isFileEncrypted(file);
            }
        }
        // Reset so that the batch upserts may restore the stored download state for objects built
        // from a listing.
        overrideDownloadState = false;
    }

    /**
     * Returns all rows of one storage. On SQLException the result is null rather than an empty
     * list, so callers must check for null.
     */
    public static final List<CloudFileMetadataORM> getCloudMetadatasByStorage(Context context, CloudStorages cloudStorage) {
        List<CloudFileMetadataORM> resultORMList = null;
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            QueryBuilder<CloudFileMetadataORM, String> stringQueryBuilder = cloudMetasDao.queryBuilder();
            Where<CloudFileMetadataORM, String> where = stringQueryBuilder.where();

            where.eq(CLOUD_STORAGE, cloudStorage.name());
            resultORMList = cloudMetasDao.query(where.prepare());
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "SQLException in getCloudMetadatasByStorage");
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return resultORMList;
    }

    /**
     * Finds rows of a storage whose conflict JSON contains any of the given states. Each state is
     * serialized alone with Gson and matched as a substring of the stored JSON array text. Returns
     * null on SQLException.
     */
    public static final List<CloudFileMetadataORM> getCloudFileMetadatasByConflictsForStorage(Context context, HashSet<CloudFilesConflictStates> conflictStates, CloudStorages cloudStorage) {
        List<CloudFileMetadataORM> resultORMList = null;
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        List<String> stringConflicts = new ArrayList<>();
        for (CloudFilesConflictStates state : conflictStates) {
            String stringConflict = getStringConflictFromEnum(state);
            stringConflicts.add(stringConflict);
        }

        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            QueryBuilder<CloudFileMetadataORM, String> stringQueryBuilder = cloudMetasDao.queryBuilder();
            Where<CloudFileMetadataORM, String> where = stringQueryBuilder.where();

            // One LIKE clause is added per state, then or(n) joins the last n clauses, and the
            // storage condition is ANDed onto that group. For {None} the pattern is %"None"%,
            // which matches a stored ["None"].
            for (String stringConflict : stringConflicts)
                where.like(CONFLICT_STATES, '%' + stringConflict + '%');
            where.or(stringConflicts.size());

            where.and().eq(CLOUD_STORAGE, cloudStorage.name());
            PreparedQuery<CloudFileMetadataORM> preparedQuery = where.prepare();
            Log.i("encryption.DATABASE", "query fo not synced files: " + preparedQuery.toString());
            resultORMList = cloudMetasDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "SQLException in getCloudFileMetadatasByConflictsForStorage");
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return resultORMList;
    }

    /**
     * Returns folder rows of one storage whose file ID is in fileIDs. The IDs are used as given,
     * and the file ID column is used whatever the path type. An empty list is returned on
     * SQLException.
     */
    public static final List<CloudFileMetadataORM> getCloudFoldersMetadataByFileIDs(Context context, CloudStorages cloudStorage, Collection<String> fileIDs) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            QueryBuilder<CloudFileMetadataORM, String> stringQueryBuilder = cloudMetasDao.queryBuilder();
            Where<CloudFileMetadataORM, String> where = stringQueryBuilder.where();

            where.eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(IS_DIRECTORY, true).and().in(FILE_ID, fileIDs);
            resultORMList = cloudMetasDao.query(where.prepare());
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "SQLException in getCloudFilesMetadataByFileIDs");
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return resultORMList;
    }

    /**
     * Bulk lookup by key. Quotes are doubled for the SQL text, and the TreeSet removes duplicate
     * keys and sorts them before they reach the IN clause; for example ["b", "a", "a"] becomes the
     * two values a and b.
     */
    public static final List<CloudFileMetadataORM> getCloudMetasByCloudPathesOrIDs(Context context, CloudStorages cloudStorage, List<String> cloudPathesOrIDs) {
        List<CloudFileMetadataORM> cloudMetaList = new ArrayList<>();
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            List<String> copiedPathIdList = new ArrayList<>();
            for (String path : cloudPathesOrIDs)
                copiedPathIdList.add(path.replaceAll("'", "''"));
            final TreeSet<String> treeSet = new TreeSet<>(copiedPathIdList);

            Dao<CloudFileMetadataORM, String> cloudMetaDao = helper.getCloudFileMetadataDao();
            // Network storages match the file ID column, other storages the cloud path column.
            if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
                PreparedQuery<CloudFileMetadataORM> queryNetworkId = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage)
                        .and().in(FILE_ID, treeSet).prepare();
                cloudMetaList = cloudMetaDao.query(queryNetworkId);
            } else {
                PreparedQuery<CloudFileMetadataORM> queryPath = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage)
                        .and().in(CLOUD_PATH, treeSet).prepare();
                cloudMetaList = cloudMetaDao.query(queryPath);
            }
        } catch (SQLException e) {
            // An empty list is returned on SQLException, the same result as when nothing matches.
            Log.e("encryption.DATABASE", "SQLException in getCloudMetasByCloudPathesOrIDs " + e.getMessage());
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return cloudMetaList;
    }

    /**
     * Same as getCloudMetasByCloudPathesOrIDs, but only rows marked as downloaded are returned.
     */
    public static final List<CloudFileMetadataORM> getCloudMetasDownloadedByCloudPathesOrIDs(Context context, CloudStorages cloudStorage, List<String> cloudPathesOrIDs) {
        List<CloudFileMetadataORM> cloudMetaList = new ArrayList<>();
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            List<String> copiedPathIdList = new ArrayList<>();
            for (String path : cloudPathesOrIDs)
                copiedPathIdList.add(path.replaceAll("'", "''"));
            final TreeSet<String> treeSet = new TreeSet<>(copiedPathIdList);

            Dao<CloudFileMetadataORM, String> cloudMetaDao = helper.getCloudFileMetadataDao();
            if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
                PreparedQuery<CloudFileMetadataORM> queryNetworkId = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage)
                        .and().eq(IS_DOWNLOADED, true).and().in(FILE_ID, treeSet).prepare();
                cloudMetaList = cloudMetaDao.query(queryNetworkId);
            } else {
                PreparedQuery<CloudFileMetadataORM> queryPath = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage)
                        .and().eq(IS_DOWNLOADED, true).and().in(CLOUD_PATH, treeSet).prepare();
                cloudMetaList = cloudMetaDao.query(queryPath);
            }
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "SQLException in getCloudMetasDownloadedByCloudPathesOrIDs " + e.getMessage());
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return cloudMetaList;
    }

    /**
     * Returns the child folders of a parent. They are found through the parent's stored child list
     * rather than by path prefix, so this works for both key types.
     */
    public static List<CloudFileMetadataORM> getCloudFoldersMetaByParentPathOrID(Context context, CloudStorages cloudStorage, String parentPathOrID) {
        List<CloudFileMetadataORM> foldersMetadataList = new ArrayList<>();

        CloudFileMetadataORM parentMetaORM = getCloudMetaByPathOrId(context, cloudStorage, parentPathOrID, false);
        // A missing parent and a parent with no cached children both lead to the error log and an
        // empty result.
        if (parentMetaORM != null && !parentMetaORM.childPathsOrIDs.isEmpty()) {
            foldersMetadataList = getCloudFoldersMetadataByCloudPathesOrIDs(context, cloudStorage, parentMetaORM.childPathsOrIDs);
        } else {
            Log.e("encryption.DATABASE", "ERROR in getCloudFoldersMetaByParentPathOrID. Parent Folder not found in DB. ID or path = " + parentPathOrID);
        }

        return foldersMetadataList;
    }

    /**
     * Returns the folder rows among the given keys. Null or empty input returns an empty list
     * without running a query. IllegalStateException is caught in addition to SQLException.
     */
    public static final List<CloudFileMetadataORM> getCloudFoldersMetadataByCloudPathesOrIDs(Context context, CloudStorages cloudStorage, List<String> cloudPathesOrIDs) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        List<CloudFileMetadataORM> cloudMetasList = new ArrayList<>();
        if (cloudPathesOrIDs != null && !cloudPathesOrIDs.isEmpty()) {
            try {
                Dao<CloudFileMetadataORM, String> cloudMetaDao = helper.getCloudFileMetadataDao();
                List<String> copiedPathIdList = new ArrayList<>();
                for (String path : cloudPathesOrIDs)
                    copiedPathIdList.add(path.replaceAll("'", "''"));
                PreparedQuery<CloudFileMetadataORM> queryFolders;
                if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
                    queryFolders = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and()
                            .in(FILE_ID, copiedPathIdList).and().eq(IS_DIRECTORY, true).prepare();
                } else {
                    queryFolders = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and()
                            .in(CLOUD_PATH, copiedPathIdList).and().eq(IS_DIRECTORY, true).prepare();
                }
                cloudMetasList = cloudMetaDao.query(queryFolders);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "SQLException in getCloudFoldersMetadataByCloudPathesOrIDs " + e.getMessage());
            } catch (IllegalStateException e) {
                Log.e("encryption.DATABASE", "IllegalStateException in getCloudFoldersMetadataByCloudPathesOrIDs " + e.getMessage());
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return cloudMetasList;
    }

    /**
     * Returns all downloaded items at any depth below a folder on a Standard storage, found by a
     * prefix match on cloud_path. Returns null on SQLException.
     */
    public static final List<CloudFileMetadataORM> getAllLevelCloudFilesDownloadedByParentPath(Context context, CloudStorages cloudStorage, String pathOrParentID) {
        List<CloudFileMetadataORM> resultORMList = null;
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        // A trailing slash is added before escaping, so the prefix covers only the folder's
        // contents. "/Docs" becomes "/Docs/%", which matches "/Docs/a.txt" and "/Docs/sub/b.txt"
        // but not "/Docs2/c.txt" or "/Docs" itself. An empty path gives "%", which matches every
        // path of the storage.
        if (pathOrParentID.length() > 0) {
            if (pathOrParentID.charAt(pathOrParentID.length() - 1) != '/')
                pathOrParentID += "/";
            pathOrParentID = pathOrParentID.replaceAll("'", "''");
        }
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            QueryBuilder<CloudFileMetadataORM, String> stringQueryBuilder = cloudMetasDao.queryBuilder();
            Where<CloudFileMetadataORM, String> where = stringQueryBuilder.where();

            PreparedQuery<CloudFileMetadataORM> query = where.eq(CLOUD_STORAGE, cloudStorage).and()
                    .eq(IS_DOWNLOADED, true).and().like(CLOUD_PATH, pathOrParentID + '%').prepare();
            resultORMList = cloudMetasDao.query(query);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return resultORMList;
    }

    /**
     * Returns downloaded items directly inside a folder. The second LIKE drops any path that has
     * another slash after the prefix.
     */
    public static final List<CloudFileMetadataORM> getFirstLevelCloudFilesDownloadedByParentPath(Context context, CloudStorages cloudStorage, String realItemPath_on_cloud) {
        List<CloudFileMetadataORM> resultORMList = null;
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        if (realItemPath_on_cloud.length() > 0) {
            if (realItemPath_on_cloud.charAt(realItemPath_on_cloud.length() - 1) != '/')
                realItemPath_on_cloud += "/";
            realItemPath_on_cloud = realItemPath_on_cloud.replaceAll("'", "''");
        }
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            QueryBuilder<CloudFileMetadataORM, String> stringQueryBuilder = cloudMetasDao.queryBuilder();
            Where<CloudFileMetadataORM, String> where = stringQueryBuilder.where();

            // With the prefix "/Docs/", "/Docs/a.txt" is kept, while "/Docs/sub/b.txt" also
            // matches "/Docs/%/%" and is dropped. A folder row "/Docs/sub" stays because nothing
            // follows its name.
            PreparedQuery<CloudFileMetadataORM> query = where.eq(CLOUD_STORAGE, cloudStorage).and()
                    .eq(IS_DOWNLOADED, true).and().like(CLOUD_PATH, realItemPath_on_cloud + '%').and()
                    .not().like(CLOUD_PATH, realItemPath_on_cloud + '%' + '/' + '%').prepare();
            List<CloudFileMetadataORM> selectedCloudFile = cloudMetasDao.query(query);
            // The result is a new ArrayList copy of the DAO's list. Null is returned on
            // SQLException.
            if (selectedCloudFile != null)
                resultORMList = new ArrayList<>(selectedCloudFile);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return resultORMList;
    }

    /**
     * Returns all direct children of a folder, downloaded or not, using the same two-pattern
     * filter as getFirstLevelCloudFilesDownloadedByParentPath. Returns null on SQLException.
     */
    public static final List<CloudFileMetadataORM> getFirstLevelCloudMetasByParentPath(Context context, CloudStorages cloudStorage, String realItemPath_on_cloud) {
        List<CloudFileMetadataORM> resultORMList = null;
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        if (realItemPath_on_cloud.length() > 0) {
            if (realItemPath_on_cloud.charAt(realItemPath_on_cloud.length() - 1) != '/')
                realItemPath_on_cloud += "/";
            realItemPath_on_cloud = realItemPath_on_cloud.replaceAll("'", "''");
        }
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            QueryBuilder<CloudFileMetadataORM, String> stringQueryBuilder = cloudMetasDao.queryBuilder();
            Where<CloudFileMetadataORM, String> where = stringQueryBuilder.where();

            PreparedQuery<CloudFileMetadataORM> query = where.eq(CLOUD_STORAGE, cloudStorage).and()
                    .like(CLOUD_PATH, realItemPath_on_cloud + '%').and()
                    .not().like(CLOUD_PATH, realItemPath_on_cloud + '%' + '/' + '%').prepare();
            List<CloudFileMetadataORM> selectedCloudFile = cloudMetasDao.query(query);
            // The root has to be filtered out in Java. For the parent "/" the patterns are "/%"
            // and "/%/%": the root row "/" matches the first but not the second, so without this
            // check it would be listed as its own child.
            if (selectedCloudFile != null) {
                resultORMList = new ArrayList<>();
                //skip root folder
                for (CloudFileMetadataORM cloudFileMeta : selectedCloudFile) {
                    String cloudPath = cloudFileMeta.getCloud_path();
                    if (!TextUtils.isEmpty(cloudPath) && !cloudPath.equalsIgnoreCase("/")) {
                        resultORMList.add(cloudFileMeta);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return resultORMList;
    }

    /**
     * Returns the children of a folder found through its stored child list and matched on
     * cloud_path, so the list must hold paths. A missing parent gives an empty list.
     */
    public static final List<CloudFileMetadataORM> getCloudMetaByParentPath(Context context, CloudStorages cloudStorage, String realItemPath_on_cloud) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM selectedCloudFile = getCloudMetaByPathOrId(context, cloudStorage, realItemPath_on_cloud, false);
        if (selectedCloudFile != null) {
            final ArrayList<String> childPathsOrIDs = selectedCloudFile.getChildPathsOrIDs();
            List<String> copiedPathIdList = new ArrayList<>();
            for (String path : childPathsOrIDs)
                copiedPathIdList.add(path.replaceAll("'", "''"));
            // The helper is acquired only after the parent lookup has opened and released its own
            // helper.
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetaDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().in(CLOUD_PATH, copiedPathIdList).prepare();
                resultORMList = cloudMetaDao.query(query);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getCloudMetaByParentPath, with parent path_on_device: " + realItemPath_on_cloud);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return resultORMList;
    }

    /**
     * Same as getCloudMetaByParentPath, but only non-directory rows are returned.
     */
    public static final List<CloudFileMetadataORM> getCloudFileMetaByParentPath(Context context, CloudStorages cloudStorage, String realItemPath_on_cloud) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM selectedCloudFile = getCloudMetaByPathOrId(context, cloudStorage, realItemPath_on_cloud, false);
        if (selectedCloudFile != null) {
            final ArrayList<String> childPathsOrIDs = selectedCloudFile.getChildPathsOrIDs();
            List<String> copiedPathIdList = new ArrayList<>();
            for (String path : childPathsOrIDs)
                copiedPathIdList.add(path.replaceAll("'", "''"));
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetaDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(IS_DIRECTORY, false).and().in(CLOUD_PATH, copiedPathIdList).prepare();
                resultORMList = cloudMetaDao.query(query);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getCloudFileMetaByParentPath, with parent path_on_device: " + realItemPath_on_cloud);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return resultORMList;
    }

    /**
     * Returns the parent folders of an item. Network items use their stored parentIDs, which may
     * name several parents. Standard items derive one parent path from the cloud path:
     * "/a/b/c.txt" gives "/a/b", and "/a.txt" gives "/".
     */
    public static final List<CloudFileMetadataORM> getCloudMetaParentsByChildPathOrID(Context context, CloudStorages cloudStorage, String pathOrID) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM selectedCloudFile = getCloudMetaByPathOrId(context, cloudStorage, pathOrID, false);
        if (selectedCloudFile != null) {
            if (selectedCloudFile.getCloudStorage().getPathType() == CloudPathType.Network) {
                final ArrayList<String> parentIDs = selectedCloudFile.getParentsIDs();

                resultORMList = getCloudMetasByCloudPathesOrIDs(context, cloudStorage, parentIDs);
            } else {
                // The parent is looked up with isDirectory set to true, so a file row with the
                // same path is not returned.
                CloudFileMetadataORM parentFile = getCloudFileMetaByCloudPath(context, cloudStorage, FilenameUtils.getFullPathNoEndSeparator
                        (selectedCloudFile.cloud_path), false, true);
                if (parentFile != null)
                    resultORMList.add(parentFile);
            }
        }
        return resultORMList;
    }

    /**
     * Same as getCloudMetaByParentPath, but only downloaded rows are returned.
     */
    public static final List<CloudFileMetadataORM> getCloudFileMetaDownloadedByParentPath(Context context, CloudStorages cloudStorage, String realItemPath_on_cloud) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM selectedCloudFile = getCloudMetaByPathOrId(context, cloudStorage, realItemPath_on_cloud, false);
        if (selectedCloudFile != null) {
            final ArrayList<String> childPathsOrIDs = selectedCloudFile.getChildPathsOrIDs();
            List<String> copiedPathIdList = new ArrayList<>();
            for (String path : childPathsOrIDs)
                copiedPathIdList.add(path.replaceAll("'", "''"));
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetaDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(IS_DOWNLOADED, true).and().in(CLOUD_PATH, copiedPathIdList).prepare();
                resultORMList = cloudMetaDao.query(query);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getCloudFileMetaDownloadedByParentPath, with parent path_on_device: " + realItemPath_on_cloud);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return resultORMList;
    }

    /**
     * Same as getCloudMetaByParentPath, but only directory rows are returned.
     */
    public static final List<CloudFileMetadataORM> getCloudFolderMetaByParentPath(Context context, CloudStorages cloudStorage, String realItemPath_on_cloud) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();

        CloudFileMetadataORM selectedCloudFile = getCloudMetaByPathOrId(context, cloudStorage, realItemPath_on_cloud, false);
        if (selectedCloudFile != null) {
            final ArrayList<String> childPathsOrIDs = selectedCloudFile.getChildPathsOrIDs();
            List<String> copiedPathIdList = new ArrayList<>();
            for (String path : childPathsOrIDs)
                copiedPathIdList.add(path.replaceAll("'", "''"));
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetaDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(IS_DIRECTORY, true).and().in(CLOUD_PATH, copiedPathIdList).prepare();
                resultORMList = cloudMetaDao.query(query);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getCloudFolderMetaByParentPath, with parent path_on_device: " + realItemPath_on_cloud);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return resultORMList;
    }

    /**
     * Returns all folders at any depth below parentPath by prefix match. "/a" becomes "/a/%", so
     * "/a/b" and "/a/b/c" match but "/a" itself does not. An empty parentPath matches every folder
     * of the storage.
     */
    public static final List<CloudFileMetadataORM> getAllLevelCloudFoldersByParentPath(Context context, CloudStorages cloudStorage, String parentPath) {
        List<CloudFileMetadataORM> cloudFileMetadataList = new ArrayList<>();
        String escapedParentPath = parentPath;
        if (parentPath.length() > 0) {
            if (parentPath.charAt(parentPath.length() - 1) != '/')
                escapedParentPath = parentPath.replaceAll("'", "''") + "/";
            else
                escapedParentPath = parentPath.replaceAll("'", "''");
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetaDao = helper.getCloudFileMetadataDao();
            cloudFileMetadataList = cloudMetaDao.query(cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and()
                    .eq(IS_DIRECTORY, true).and().like(CLOUD_PATH, escapedParentPath + "%").prepare());
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Error in  getAllLevelCloudFoldersByParentPath, with parent ID: " + parentPath);
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return cloudFileMetadataList;
    }

    /**
     * Returns every item at any depth below parentPath using the same prefix rule.
     * insertAllCloudFileMetaDatas uses it on Standard storages to find rows that already exist.
     */
    public static final List<CloudFileMetadataORM> getAllLevelChildsCloudMetaByParentPath(Context context, CloudStorages cloudStorage, String parentPath) {
        List<CloudFileMetadataORM> cloudFileMetadataList = new ArrayList<>();
        String escapedParentPath = parentPath;
        if (parentPath.length() > 0) {
            if (parentPath.charAt(parentPath.length() - 1) != '/')
                escapedParentPath = parentPath.replaceAll("'", "''") + "/";
            else
                escapedParentPath = parentPath.replaceAll("'", "''");
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetaDao = helper.getCloudFileMetadataDao();
            cloudFileMetadataList = cloudMetaDao.query(cloudMetaDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and()
                    .like(CLOUD_PATH, escapedParentPath + "%").prepare());
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Error in  getAllLevelChildsCloudMetaByParentPath, with parent path: " + parentPath);
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return cloudFileMetadataList;
    }

    /**
     * Returns the children of a Network folder. The folder is read by file ID, then its child ID
     * list feeds an IN query. A missing folder gives an empty list.
     */
    public static final List<CloudFileMetadataORM> getCloudMetaByParentID(Context context, CloudStorages cloudStorage, String parentID) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM cloudFile = getCloudFileMetaByID(context, cloudStorage, parentID, false);
        if (cloudFile != null) {
            final ArrayList<String> filesID = cloudFile.getChildPathsOrIDs();
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().in(FILE_ID, filesID).prepare();
                resultORMList = cloudMetasDao.query(query);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getCloudMetaByParentID, with parent ID: " + parentID);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return resultORMList;
    }

    /**
     * Same as getCloudMetaByParentID, but only files are returned.
     */
    public static final List<CloudFileMetadataORM> getCloudFileMetaByParentID(Context context, CloudStorages cloudStorage, String parentID) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM cloudFile = getCloudFileMetaByID(context, cloudStorage, parentID, false);
        if (cloudFile != null) {
            final ArrayList<String> filesID = cloudFile.getChildPathsOrIDs();
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(IS_DIRECTORY, false)
                        .and().in(FILE_ID, filesID).prepare();
                resultORMList = cloudMetasDao.query(query);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getCloudFileMetaByParentID, with parent ID: " + parentID);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return resultORMList;
    }

    /**
     * Same as getCloudMetaByParentID, but only folders are returned.
     */
    public static final List<CloudFileMetadataORM> getCloudFolderMetaByParentID(Context context, CloudStorages cloudStorage, String parentID) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM cloudFile = getCloudFileMetaByID(context, cloudStorage, parentID, false);
        if (cloudFile != null) {
            final ArrayList<String> filesID = cloudFile.getChildPathsOrIDs();
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetasDao.queryBuilder().where()
                        .eq(CLOUD_STORAGE, cloudStorage).and().eq(IS_DIRECTORY, true).and().in(FILE_ID, filesID).prepare();
                resultORMList = cloudMetasDao.query(query);

                // Passing the rows through a HashSet removes duplicates under equals (same
                // storage, cloud path, file ID and directory flag). The query order is lost.
                HashSet<CloudFileMetadataORM> hSet = new HashSet<>(resultORMList);
                resultORMList.clear();
                resultORMList.addAll(hSet);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getCloudFolderMetaByParentID, with parent ID: " + parentID);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return resultORMList;
    }

    /**
     * Filters the parent's child folders by title, ignoring case. Rows with a null title are
     * skipped, and several matching folders can all be returned.
     */
    public static final List<CloudFileMetadataORM> getCloudFolderMetaByTitleAndParentID(Context context, CloudStorages cloudStorage, String
            folderTitle, String parentID) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        List<CloudFileMetadataORM> cloudFileMetadataORMList = getCloudFolderMetaByParentID(context, cloudStorage, parentID);
        if (cloudFileMetadataORMList != null) {
            for (CloudFileMetadataORM metadata : cloudFileMetadataORMList) {
                if (metadata.getTitle() != null && metadata.getTitle().equalsIgnoreCase(folderTitle))
                    resultORMList.add(metadata);
            }
        }
        return resultORMList;
    }

    /**
     * Collects all folders below a Network folder, depth first: one IN query for the direct child
     * folders, then one recursive call per child. For a parent P with folders A and B, and C
     * inside A, the result is [A, B, C].
     */
    public static final List<CloudFileMetadataORM> getAllLevelChildFoldersByParentFolderID(Context
                                                                                                   context, CloudStorages cloudStorage, String parentID) {
        // Timing is used only for the speed-test log. Each recursive call also logs its own
        // duration.
        long start = System.currentTimeMillis();
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM cloudFile = getCloudFileMetaByID(context, cloudStorage, parentID, false);
        List<CloudFileMetadataORM> intermediateORMList;
        if (cloudFile != null) {
            final ArrayList<String> filesID = cloudFile.getChildPathsOrIDs();
            intermediateORMList = new ArrayList<>();
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and()
                        .eq(IS_DIRECTORY, true).and().in(FILE_ID, filesID).prepare();
                resultORMList = cloudMetasDao.query(query);
                // The loop iterates a separate copy of the direct children. It appends to
                // resultORMList, and appending to the list being iterated would throw
                // ConcurrentModificationException.
                intermediateORMList.addAll(resultORMList);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getAllLevelChildFoldersByParentFolderID, with parent ID: " + parentID);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }

            for (CloudFileMetadataORM metadataORM : intermediateORMList) {
                // Each recursive call reads the child row again by file ID before it queries that
                // row's children, so the query count grows with the number of folders.
                resultORMList.addAll(getAllLevelChildFoldersByParentFolderID(context, cloudStorage, metadataORM.file_id));
            }
        }
        start = System.currentTimeMillis() - start;
        String str = DateFormatUtils.format(start, "mm:ss:SS");
        Log.d("encryption.speedtest", "Speedtest: " + cloudStorage + " all level child folders loaded from DB keyHash, time = " + str);
        return resultORMList;
    }

    /**
     * Like getAllLevelChildFoldersByParentFolderID, but files are collected too and recursion
     * happens only into children marked as directories.
     */
    public static final List<CloudFileMetadataORM> getAllLevelChildMetasByParentFolderID(Context
                                                                                                 context, CloudStorages cloudStorage, String parentID) {
        long start = System.currentTimeMillis();
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM cloudFile = getCloudFileMetaByID(context, cloudStorage, parentID, false);
        List<CloudFileMetadataORM> intermediateORMList;
        if (cloudFile != null) {
            final ArrayList<String> filesID = cloudFile.getChildPathsOrIDs();
            intermediateORMList = new ArrayList<>();
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and()
                        .in(FILE_ID, filesID).prepare();
                resultORMList = cloudMetasDao.query(query);
                intermediateORMList.addAll(resultORMList);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getAllLevelChildMetasByParentFolderID, with parent ID: " + parentID);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }

            for (CloudFileMetadataORM metadataORM : intermediateORMList) {
                if (metadataORM.isDirectory) {
                    resultORMList.addAll(getAllLevelChildMetasByParentFolderID(context, cloudStorage, metadataORM.file_id));
                }
            }
        }
        start = System.currentTimeMillis() - start;
        String str = DateFormatUtils.format(start, "mm:ss:SS");
        Log.d("encryption.speedtest", "Speedtest: " + cloudStorage + " all level child metas loaded from DB keyHash, time = " + str);
        return resultORMList;
    }

    /**
     * Returns the downloaded direct children of a folder, keyed by file ID for Network storages
     * and by cloud path otherwise. The child keys are used as stored, without doubling quotes.
     */
    public static final List<CloudFileMetadataORM> getCloudFileMetaDownloadedByParentPathOrID(Context context, CloudStorages cloudStorage, String pathOrParentID) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM selectedCloudFile = getCloudMetaByPathOrId(context, cloudStorage, pathOrParentID, false);
        if (selectedCloudFile != null) {
            final ArrayList<String> filesIDOrPath = selectedCloudFile.getChildPathsOrIDs();
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query;
                if (cloudStorage.getPathType().equals(CloudPathType.Network))
                    query = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(IS_DOWNLOADED, true).and().in(FILE_ID, filesIDOrPath).prepare();
                else
                    query = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(IS_DOWNLOADED, true).and().in(CLOUD_PATH, filesIDOrPath).prepare();
                resultORMList = cloudMetasDao.query(query);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getCloudFileMetaDownloadedByParentPathOrID, with parent pathOrID: " + pathOrParentID);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return resultORMList;
    }

    /**
     * Network variant: the parent is read by file ID and its children are filtered to downloaded
     * rows.
     */
    public static final List<CloudFileMetadataORM> getCloudFileMetaDownloadedByParentID(Context context, CloudStorages cloudStorage, String parentID) {
        List<CloudFileMetadataORM> resultORMList = new ArrayList<>();
        CloudFileMetadataORM cloudFile = getCloudFileMetaByID(context, cloudStorage, parentID, false);
        if (cloudFile != null) {
            final ArrayList<String> filesID = cloudFile.getChildPathsOrIDs();
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                PreparedQuery<CloudFileMetadataORM> query = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(IS_DOWNLOADED, true)
                        .and().in(FILE_ID, filesID).prepare();
                resultORMList = cloudMetasDao.query(query);
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Error in getCloudFileMetaDownloadedByParentID, with parent ID: " + parentID);
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return resultORMList;
    }

    /**
     * Single-row lookup used by most other helpers. Quotes in the key are doubled and one trailing
     * slash is removed unless the key is the root: "/Docs/" becomes "/Docs", while "/" stays "/".
     * Returns the first matching row or null.
     */
    public static final CloudFileMetadataORM getCloudMetaByPathOrId(Context context, CloudStorages cloudStorage, String pathOrID, boolean
            updateShowTime) {
        pathOrID = pathOrID.replaceAll("'", "''");
        if (pathOrID.endsWith("/") && pathOrID.length() > 1)
            pathOrID = pathOrID.substring(0, pathOrID.length() - 1);
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        CloudFileMetadataORM cloudFileMetadataORM = null;
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            Where<CloudFileMetadataORM, String> where;
            if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
                where = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(FILE_ID, pathOrID);
            } else
                where = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(CLOUD_PATH, pathOrID);
            cloudFileMetadataORM = cloudMetasDao.queryForFirst(where.prepare());

            // The show time is stamped by a separate UPDATE after the read, on every row that
            // matches storage and key. The returned object therefore still carries the previous
            // show time.
            if (updateShowTime) {
                UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
                updateBuilder.updateColumnValue(SHOW_TIME, System.currentTimeMillis());
                if (cloudStorage.getPathType().equals(CloudPathType.Network))
                    updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(FILE_ID, pathOrID);
                else
                    updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(CLOUD_PATH, pathOrID);
                cloudMetasDao.update(updateBuilder.prepare());
            }
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Error in getCloudMetaByPathOrId, with parent pathOrID: " + pathOrID);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // If the read succeeded but the UPDATE threw, the row already read is still returned.
        return cloudFileMetadataORM;
    }

    /**
     * Same as getCloudMetaByPathOrId, except that the read requires a directory row. The show-time
     * update filters only on storage and key.
     */
    public static final CloudFileMetadataORM getCloudFolderMetaByPathOrId(Context context, CloudStorages cloudStorage, String pathOrID, boolean
            updateShowTime) {
        pathOrID = pathOrID.replaceAll("'", "''");
        if (pathOrID.endsWith("/") && pathOrID.length() > 1)
            pathOrID = pathOrID.substring(0, pathOrID.length() - 1);
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        CloudFileMetadataORM cloudFileMetadataORM = null;
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            Where<CloudFileMetadataORM, String> where;
            if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
                where = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(
                        IS_DIRECTORY, true).and().eq(FILE_ID, pathOrID);
            } else
                where = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(
                        IS_DIRECTORY, true).and().eq(CLOUD_PATH, pathOrID);
            cloudFileMetadataORM = cloudMetasDao.queryForFirst(where.prepare());

            if (updateShowTime) {
                UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
                updateBuilder.updateColumnValue(SHOW_TIME, System.currentTimeMillis());
                if (cloudStorage.getPathType().equals(CloudPathType.Network))
                    updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(FILE_ID, pathOrID);
                else
                    updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(CLOUD_PATH, pathOrID);
                cloudMetasDao.update(updateBuilder.prepare());
            }
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Error in getCloudFolderMetaByPathOrId, with parent pathOrID: " + pathOrID);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return cloudFileMetadataORM;
    }

    /**
     * Returns the downloaded row for a key. The key only has its quotes doubled, with no
     * trailing-slash trimming. Returns null when nothing matches or on error.
     */
    public static CloudFileMetadataORM getCloudFileDownloadedByPathOrId(Context context, CloudStorages cloudStorage, String pathOrID) {
        pathOrID = pathOrID.replaceAll("'", "''");
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            Where<CloudFileMetadataORM, String> where;
            if (cloudStorage.getPathType().equals(CloudPathType.Network)) {
                where = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(
                        FILE_ID, pathOrID).and().eq(IS_DOWNLOADED, true);
            } else
                where = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(
                        CLOUD_PATH, pathOrID).and().eq(IS_DOWNLOADED, true);
            CloudFileMetadataORM metadataORM = cloudMetasDao.queryForFirst(where.prepare());
            // Returning inside try still runs the finally block, so the helper is released on this
            // path as well.
            return metadataORM;
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Error in getCloudFileDownloadedByPathOrId, with parent pathOrID: " + pathOrID);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return null;
    }

    /**
     * Returns the downloaded row whose local path equals localPath after quote doubling. Returns
     * null when nothing matches or on error.
     */
    public static CloudFileMetadataORM getCloudFileDownloadedByLocalPath(Context context, CloudStorages cloudStorage, String localPath) {
        localPath = localPath.replaceAll("'", "''");
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            Where<CloudFileMetadataORM, String> where = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and()
                    .eq(LOCAL_PATH, localPath).and().eq(IS_DOWNLOADED, true);
            CloudFileMetadataORM metadataORM = cloudMetasDao.queryForFirst(where.prepare());
            return metadataORM;
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Error in getCloudFileDownloadedByLocalPath, with parent pathOrID: " + localPath);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return null;
    }

    /**
     * Looks up a row by file ID alone, without quote doubling or slash trimming. Errors print a
     * stack trace and return null, or the row already read if only the show-time update failed.
     */
    public static final CloudFileMetadataORM getCloudFileMetaByID(Context context, CloudStorages cloudStorage, String fileID, boolean
            updateShowTime) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        CloudFileMetadataORM cloudFileMetadataORM = null;
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            PreparedQuery<CloudFileMetadataORM> query = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(FILE_ID, fileID)
                    .prepare();
            cloudFileMetadataORM = cloudMetasDao.queryForFirst(query);

            if (updateShowTime) {
                UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
                updateBuilder.updateColumnValue(SHOW_TIME, System.currentTimeMillis());
                updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(FILE_ID, fileID);
                cloudMetasDao.update(updateBuilder.prepare());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return cloudFileMetadataORM;
    }

    /**
     * Exact cloud path lookup that also requires the directory flag to match, so a file and a
     * folder with the same path are told apart.
     */
    public static final CloudFileMetadataORM getCloudFileMetaByCloudPath(Context context, CloudStorages cloudStorage, String cloudPath, boolean
            updateShowTime, boolean isDirectory) {
        cloudPath = cloudPath.replaceAll("'", "''");
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        CloudFileMetadataORM cloudFileMetadataORM = null;
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            PreparedQuery<CloudFileMetadataORM> query = cloudMetasDao.queryBuilder().where().eq(CLOUD_STORAGE, cloudStorage).and().eq(CLOUD_PATH, cloudPath).and().eq(IS_DIRECTORY, isDirectory).prepare();
            cloudFileMetadataORM = cloudMetasDao.queryForFirst(query);

            // The show-time UPDATE filters on storage and path only, not on the directory flag.
            if (updateShowTime) {
                UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
                updateBuilder.updateColumnValue(SHOW_TIME, System.currentTimeMillis());
                updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(CLOUD_PATH, cloudPath);
                cloudMetasDao.update(updateBuilder.prepare());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return cloudFileMetadataORM;
    }

    /**
     * Builds a CloudFileProperties from the stored row, found by cloud path and directory flag for
     * Standard storages or by file ID for Network ones. Returns null when the row is missing.
     */
    public static final CloudFileProperties getCloudFilePropertiesByCloudPathOrID(Context context, CloudStorages cloudStorage, String
            pathOrID, boolean isDirectory, boolean
                                                                                          updateShowTime) {
        CloudFileProperties cloudFileProperties = null;
        switch (cloudStorage.getPathType()) {
            case Standard:
                CloudFileMetadataORM standardPathORM = getCloudFileMetaByCloudPath(context, cloudStorage, pathOrID, updateShowTime, isDirectory);
                if (standardPathORM == null)
                    return null;

                // The first argument is the cloud path here and the file ID in the Network case,
                // matching the key of each path type.
                cloudFileProperties = new CloudFileProperties(standardPathORM.getCloud_path(), standardPathORM.getTitle(), standardPathORM.getRevision(),
                        standardPathORM.getSize(), standardPathORM.isDirectory(), standardPathORM.getLastModifDate(),
                        standardPathORM.getMimeType());
                break;
            case Network:
                CloudFileMetadataORM networkPathORM = getCloudFileMetaByID(context, cloudStorage, pathOrID, updateShowTime);
                if (networkPathORM == null)
                    return null;

                cloudFileProperties = new CloudFileProperties(networkPathORM.getFile_id(), networkPathORM.getTitle(), networkPathORM.getRevision(),
                        networkPathORM.getSize(), networkPathORM.isDirectory(), networkPathORM.getLastModifDate(),
                        networkPathORM.getMimeType());
                break;
        }
        return cloudFileProperties;
    }

    /**
     * Upserts one object. The stored row is found by file ID for Network storages, or by idOrPath
     * (falling back to the object's cloud path) plus the directory flag otherwise. A match is
     * overwritten by primary key with a full Dao.update; otherwise the object is created.
     */
    public static final void insertCloudFileMetaData(Context context, CloudFileMetadataORM insertedORM, boolean partialUpdate, String idOrPath) {
        CloudFileMetadataORM tempORM;
        if (insertedORM.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
            // For Network storages the caller's idOrPath is replaced by the file ID, which is then
            // used only in log messages.
            idOrPath = insertedORM.file_id;
            tempORM = getCloudFileMetaByID(context, insertedORM.getCloudStorage(), insertedORM.getFile_id(), false);
        } else {
            // A non-empty idOrPath lets the caller find the stored row under a path other than the
            // object's current cloud_path. The full update then writes the object's own path into
            // that row.
            if (TextUtils.isEmpty(idOrPath))
                idOrPath = insertedORM.getCloud_path();
            tempORM = getCloudFileMetaByCloudPath(context, insertedORM.getCloudStorage(), idOrPath, false, insertedORM.isDirectory);
        }

        if (tempORM != null) {
            // Copying the stored _id makes Dao.update target that row. It has to happen before
            // addAllLevelsParentIDs below, whose new ancestor rows refer to this object.
            insertedORM._id = tempORM._id;

            // With partialUpdate, the stored download flag, revision and local creation date are
            // kept, so only the other fields of insertedORM replace the row.
            if (partialUpdate) {
                insertedORM.setDownloaded(tempORM.isDownloaded);
                if (!tempORM.isDownloaded)
                    Log.w("encryption.DATABASE", "insertCloudFileMetadata() tempORM isDownloaded = false, and metaORM isDownloaded = "
                            + insertedORM.isDownloaded + " , title: " + insertedORM.getTitle());
                insertedORM.setRevision(tempORM.revision);
                insertedORM.setLocalFileCreationDate(tempORM.localFileCreationDate);
            }

            // The stored local path is kept when the stored row is downloaded and the incoming
            // object has none.
            if (tempORM.isDownloaded && tempORM.local_path != null && TextUtils.isEmpty(insertedORM.local_path))
                insertedORM.local_path = tempORM.local_path;

            if (insertedORM.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
                if (insertedORM.isDownloaded()) {
                    // Ancestor IDs are merged only for downloaded Network items. If the incoming
                    // object has no collection, all stored ancestors are copied; otherwise each
                    // stored ancestor missing from the incoming collection is added. For example,
                    // stored {A, B} and incoming {B} adds A.
                    if (insertedORM.allLevelParentsIDs == null) {
                        insertedORM.addAllLevelsParentIDs(tempORM.getAllLevelParentIDs(), context);
                    } else if (tempORM.allLevelParentsIDs != null) {
                        List<String> insertList = new ArrayList<>();
                        for (CloudParentIDsORM tempParent : tempORM.allLevelParentsIDs) {
                            boolean alreadyInserted = false;
                            for (CloudParentIDsORM insertedParent : insertedORM.allLevelParentsIDs) {
                                if (tempParent.getParent_folder_id().equals(insertedParent.getParent_folder_id())) {
                                    alreadyInserted = true;
                                    break;
                                }
                            }
                            if (alreadyInserted)
                                continue;
                            insertList.add(tempParent.getParent_folder_id());
                            Log.i("encryption.DATABASE", tempParent.getParent_folder_id() + " added as allLevelParent to " + insertedORM.title + " id = " + insertedORM.file_id);
                        }
                        insertedORM.addAllLevelsParentIDs(insertList, context);
                    }
                }
            }
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                // update returns the number of rows changed. 0 means no row had this _id.
                int res = cloudMetasDao.update(insertedORM);
                if (res > 0)
                    Log.i("encryption.DATABASE", "metaORM updated into DB, pathOrID: " + idOrPath + " , title: " + insertedORM.getTitle());
                else
                    Log.e("encryption.DATABASE", "Error in insertCloudFileMetaData, update failed with file pathOrID: " + idOrPath + ", title: " + insertedORM.getTitle());
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Exception in insertCloudFileMetaData " + e.getCause() + ". " + e.getLocalizedMessage());
            } finally {
                OpenHelperManager.releaseHelper();
            }
        } else {
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                // create returns the number of rows inserted, and ORMLite sets the generated _id
                // on insertedORM.
                int res = cloudMetasDao.create(insertedORM);
                if (res == 0)
                    Log.e("encryption.DATABASE", "Error in insertCloudFileMetaData, with file pathOrID: " + idOrPath + ", title: " + insertedORM.getTitle());
                else {
                    Log.i("encryption.DATABASE", "metaORM inserted into DB, pathOrID: " + idOrPath + " , title: " + insertedORM.getTitle());
                }
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Exception in insertCloudFileMetaData " + e.getCause() + ". " + e.getLocalizedMessage());
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Upsert that also records ancestor folder IDs. The key is chosen by whether file_id is set,
     * not by the storage's path type.
     */
    public static final void insertCloudFileMetaDataWithAllLevelsParentsIDs(Context context, final CloudFileMetadataORM insertedORM, List<String>
            allLevelsParentIDs, boolean partialUpdate) {
        CloudFileMetadataORM tempORM;
        String pathOrID = insertedORM.file_id;

        if (pathOrID != null)
            tempORM = getCloudFileMetaByID(context, insertedORM.getCloudStorage(), insertedORM.getFile_id(), false);
        else {//standard cloud
            pathOrID = insertedORM.cloud_path;
            tempORM = getCloudFileMetaByCloudPath(context, insertedORM.getCloudStorage(), insertedORM.getCloud_path(), false, insertedORM.isDirectory);
        }

        if (tempORM != null) {
            insertedORM._id = tempORM._id;

            // With partialUpdate, the stored download flag, local path, creation date, revision
            // and ancestor collection are all kept.
            if (partialUpdate) {
                insertedORM.setDownloaded(tempORM.isDownloaded);
                insertedORM.setLocal_path(tempORM.local_path);
                insertedORM.setLocalFileCreationDate(tempORM.localFileCreationDate);
                insertedORM.setRevision(tempORM.revision);
                insertedORM.allLevelParentsIDs = tempORM.allLevelParentsIDs;
            }

            // For a downloaded item with a local path, the stored ancestor collection is taken and
            // the given IDs are merged into it. The new ancestor rows are written right away,
            // before the main row is updated.
            if (insertedORM.isDownloaded && insertedORM.local_path != null) {
                insertedORM.allLevelParentsIDs = tempORM.allLevelParentsIDs;
                insertedORM.addAllLevelsParentIDs(allLevelsParentIDs, context);
            }
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                int res = cloudMetasDao.update(insertedORM);
                if (res > 0)
                    Log.i("encryption.DATABASE", "metaORM updated into DB, pathOrID: " + pathOrID + " , title: " + insertedORM.getTitle());
                else
                    Log.e("encryption.DATABASE", "Error in insertCloudFileMetaDataWithAllLevelsParentsIDs, update failed with file pathOrID: " + pathOrID + ", title: " + insertedORM.getTitle());
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Exception in insertCloudFileMetaDataWithAllLevelsParentsIDs " + e.getCause() + ". " + e.getLocalizedMessage());
            } finally {
                OpenHelperManager.releaseHelper();
            }
        } else {
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
                int res = cloudMetasDao.create(insertedORM);
                if (res == 0)
                    Log.e("encryption.DATABASE", "Error in insertCloudFileMetaDataWithAllLevelsParentsIDs, with file pathOrID: " + pathOrID + ", title: " + insertedORM.getTitle());
                else {
                    // Ancestors are added only after create succeeds, because the new
                    // CloudParentIDsORM rows refer to this row and its _id is generated by create.
                    insertedORM.addAllLevelsParentIDs(allLevelsParentIDs, context);
                    Log.i("encryption.DATABASE", "metaORM inserted into DB, pathOrID: " + pathOrID + " , title: " + insertedORM.getTitle());
                }
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Exception in insertCloudFileMetaDataWithAllLevelsParentsIDs " + e.getCause() + ". " + e.getLocalizedMessage());
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Batch upsert of one folder's listing. Existing rows are loaded once: for Network storages
     * the folder's direct children via its child ID list, for Standard storages every item below
     * the folder path. Each incoming object is then matched against them, ignoring case.
     */
    public static final void insertAllCloudFileMetaDatas(Context context, final List<CloudFileMetadataORM> insertedORMList, boolean partialUpdate, CloudStorages cloudStorage, String dirPathOrID, boolean forceDownloadState) {
        List<CloudFileMetadataORM> existedMetadataORMList = new ArrayList<>();
        final List<CloudFileMetadataORM> newORMList = new ArrayList<>();
        final List<CloudFileMetadataORM> updatedORMList = new ArrayList<>();
        List<String> filesID = new ArrayList<>();

        // For Network storages, only rows listed as children of this folder are candidates. An
        // incoming item whose row is not in that list is treated as new and created.
        if (cloudStorage.getPathType().equals(CloudPathType.Network))
            existedMetadataORMList = getCloudMetaByParentID(context, cloudStorage, dirPathOrID);
        if (cloudStorage.getPathType().equals(CloudPathType.Standard))
            existedMetadataORMList = getAllLevelChildsCloudMetaByParentPath(context, cloudStorage, dirPathOrID);

        // Each incoming object ends up either in the update list or in the create list. Stored
        // rows that are absent from the listing are left untouched by this method.
        for (CloudFileMetadataORM insertedORM : insertedORMList) {
            boolean isNew = true;
            CloudFileMetadataORM tempORM = null;
            // Linear search per incoming item, so matching costs the number of incoming objects
            // times the number of existing rows.
            for (CloudFileMetadataORM ormFromDB : existedMetadataORMList) {
                boolean itemFound = false;
                if (cloudStorage.getPathType().equals(CloudPathType.Network))
                    itemFound = ormFromDB.file_id.equalsIgnoreCase(insertedORM.file_id);
                else if (cloudStorage.getPathType().equals(CloudPathType.Standard))
                    itemFound = ormFromDB.cloud_path.equalsIgnoreCase(insertedORM.cloud_path);

                if (itemFound) {
                    tempORM = ormFromDB;
                    isNew = false;
                    break;
                }
            }

            if (!isNew) {
                // The stored child list, child count and nested-folder flag are carried over, so
                // refreshing a folder's own entry keeps its cached children.
                insertedORM._id = tempORM._id;
                insertedORM.childPathsOrIDs = tempORM.childPathsOrIDs;
                insertedORM.childItemsCount = tempORM.childItemsCount;
                insertedORM.hasNestedFolders = tempORM.hasNestedFolders;

                if (partialUpdate) {
                    insertedORM.setDownloaded(tempORM.isDownloaded);
                    insertedORM.setRevision(tempORM.revision);
                    insertedORM.setLocalFileCreationDate(tempORM.localFileCreationDate);
                }

                // Unless forceDownloadState is set or the object was cleared with
                // eraseLocalFileInfo, a stored downloaded state wins: the object is marked
                // downloaded and keeps the stored revision and local creation date.
                if (!forceDownloadState && tempORM.isDownloaded && !insertedORM.overrideDownloadState) {
                    insertedORM.setDownloaded(true);
                    insertedORM.setRevision(tempORM.revision);
                    insertedORM.setLocalFileCreationDate(tempORM.localFileCreationDate);
                }

                // The stored local path is copied whenever the stored row is downloaded and has
                // one, regardless of forceDownloadState.
                if (tempORM.isDownloaded && tempORM.local_path != null) {
                    insertedORM.local_path = tempORM.local_path;
                }

                updatedORMList.add(insertedORM);
            }

            if (isNew) {
                newORMList.add(insertedORM);
            }
        }

        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            final Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            // All updates run inside one callBatchTasks call. Each uses an UpdateBuilder filtered
            // by key, directory flag and save time rather than by the copied _id, so a row that
            // was saved later is skipped and counts as 0.
            int resUpdate = cloudMetasDao.callBatchTasks(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    int updatedItemsCount = 0;
                    for (CloudFileMetadataORM metadataORM : updatedORMList) {
                        final UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
                        configureUpdateBuilderForUpdatableFields(updateBuilder, metadataORM);
                        updatedItemsCount += updateBuilder.update();
                    }
                    return updatedItemsCount;
                }
            });

            // New objects are created only after the batch update returns. If the batch throws,
            // the catch blocks skip creation too.
            int resCreate = cloudMetasDao.create(newORMList);
            Log.i("encryption.DATABASE", "insertAllCloudFileMetaDatas(), new items number = " + resCreate
                    + " , updated items number = " + resUpdate);
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "insertAllCloudFileMetaDatas(), " + e.getCause() + ". " + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.e("encryption.DATABASE", "insertAllCloudFileMetaDatas() callBatchTasks " + e.getCause() + ". " + e.getLocalizedMessage());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Convenience wrapper that upserts a single folder through insertCloudFoldersMetaDatas.
     */
    public static final void insertCloudFolderMetaDatas(Context context, CloudFileMetadataORM cloudFolderMetadataORM, CloudStorages cloudStorage) {
        List<CloudFileMetadataORM> cloudFolderlMetadataORMList = new ArrayList<>();
        cloudFolderlMetadataORMList.add(cloudFolderMetadataORM);

        insertCloudFoldersMetaDatas(context, cloudFolderlMetadataORMList, cloudStorage);
    }

    /**
     * Upserts folder rows while keeping children already cached. Existing rows are fetched by key
     * in one query, and each match receives the union of its incoming and stored child lists.
     */
    public static final void insertCloudFoldersMetaDatas(Context context, List<CloudFileMetadataORM> insertedORMList, CloudStorages cloudStorage) {
        List<CloudFileMetadataORM> existedMetadataORMList = new ArrayList<>();
        final List<CloudFileMetadataORM> newORMList = new ArrayList<>();
        final List<CloudFileMetadataORM> updatedORMList = new ArrayList<>();
        List<String> allCloudPathOrIDList = new ArrayList<>(insertedORMList.size());
        // Keys are taken from each object's own storage type, while the lookup and the matching
        // use the cloudStorage argument.
        for (CloudFileMetadataORM insertedORM : insertedORMList) {
            if (insertedORM.getCloudStorage().getPathType().equals(CloudPathType.Network))
                allCloudPathOrIDList.add(insertedORM.file_id);
            else if (insertedORM.getCloudStorage().getPathType().equals(CloudPathType.Standard))
                allCloudPathOrIDList.add(insertedORM.cloud_path);
        }
        existedMetadataORMList = getCloudMetasByCloudPathesOrIDs(context, cloudStorage, allCloudPathOrIDList);

        // Each object is either updated after merging or created. Stored folders missing from
        // insertedORMList are not touched.
        for (CloudFileMetadataORM insertedORM : insertedORMList) {
            boolean isNew = true;
            CloudFileMetadataORM tempORM = null;

            for (CloudFileMetadataORM ormFromDB : existedMetadataORMList) {
                boolean itemFound = false;
                if (cloudStorage.getPathType().equals(CloudPathType.Network))
                    itemFound = ormFromDB.file_id.equalsIgnoreCase(insertedORM.file_id);
                else if (cloudStorage.getPathType().equals(CloudPathType.Standard)) {
                    itemFound = ormFromDB.cloud_path.equalsIgnoreCase(insertedORM.cloud_path);
                }

                if (itemFound) {
                    tempORM = ormFromDB;
                    isNew = false;
                    break;
                }
            }

            if (!isNew) {
                // The union keeps no order and no duplicates. For incoming [a, b] and stored [b,
                // c] the list becomes a, b and c in HashSet order, and the count becomes 3.
                Set<String> childeSet = new HashSet<>(insertedORM.childPathsOrIDs);
                childeSet.addAll(tempORM.childPathsOrIDs);
                insertedORM.childPathsOrIDs.clear();
                insertedORM.childPathsOrIDs.addAll(childeSet);
                insertedORM._id = tempORM._id;
                insertedORM.setChildItemsCount(insertedORM.getChildPathsOrIDs().size());
                insertedORM.hasNestedFolders = tempORM.hasNestedFolders;

                updatedORMList.add(insertedORM);
            }

            if (isNew) {
                newORMList.add(insertedORM);
            }
        }
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            final Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            // Same batch pattern as insertAllCloudFileMetaDatas: updates filtered by key and save
            // time, then creation of the new folders.
            int resUpdate = cloudMetasDao.callBatchTasks(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    int updatedItemsCount = 0;
                    for (CloudFileMetadataORM metadataORM : updatedORMList) {
                        final UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
                        updatedItemsCount += configureUpdateBuilderForUpdatableFields(updateBuilder, metadataORM).update();
                    }
                    return updatedItemsCount;
                }
            });
            int resCreate = cloudMetasDao.create(newORMList);
            Log.i("encryption.DATABASE", "insertCloudFoldersMetaDatas, new items number = " + resCreate
                    + " , updated items number = " + resUpdate);
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "insertCloudFoldersMetaDatas " + e.getCause() + ". " + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.e("encryption.DATABASE", "insertCloudFoldersMetaDatas callBatchTasks " + e.getCause() + ". " + e.getLocalizedMessage());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Batch upsert for Network items, where each map value lists that item's ancestor IDs.
     * Existing rows are the parent folder's direct children, matched by file ID ignoring case.
     */
    public static final void insertAllCloudFileMetaDatasWithAllLevelsParentsIDs(Context context, HashMap<CloudFileMetadataORM, List<String>>
            insertedORMsMap, boolean partialUpdate, CloudStorages cloudStorage, String dirPath_on_cloudOrID, boolean forceDownloadState) {
        List<CloudFileMetadataORM> existedMetadataORMList;
        final List<CloudFileMetadataORM> newORMList = new ArrayList<>();
        final List<CloudFileMetadataORM> updatedORMList = new ArrayList<>();

        existedMetadataORMList = getCloudMetaByParentID(context, cloudStorage, dirPath_on_cloudOrID);
        Log.i("encryption.DATABASE", "insertAllCloudFileMetaDatasWithAllLevelsParentsIDs: already exists items in the folder with ID "
                + dirPath_on_cloudOrID + " count = " + existedMetadataORMList.size());

        for (CloudFileMetadataORM insertedORM : insertedORMsMap.keySet()) {
            // The value is read before the key object is changed. The fields changed below are not
            // among those used by hashCode, so the key stays valid in the map.
            final List<String> insertedOrmParents = insertedORMsMap.get(insertedORM);
            boolean isNew = true;
            CloudFileMetadataORM tempORM;
            for (CloudFileMetadataORM ormFromDB : existedMetadataORMList) {
                if (!ormFromDB.file_id.equalsIgnoreCase(insertedORM.file_id))
                    continue;
                else {
                    tempORM = ormFromDB;
                    isNew = false;

                    insertedORM._id = tempORM._id;
                    insertedORM.childPathsOrIDs = tempORM.childPathsOrIDs;
                    insertedORM.childItemsCount = tempORM.childItemsCount;
                    insertedORM.hasNestedFolders = tempORM.hasNestedFolders;

                    if (partialUpdate) {
                        insertedORM.setDownloaded(tempORM.isDownloaded);
                        insertedORM.setRevision(tempORM.revision);
                        insertedORM.setLocalFileCreationDate(tempORM.localFileCreationDate);
                    }

                    // Same download-state rule as insertAllCloudFileMetaDatas: the stored
                    // downloaded state wins unless forceDownloadState is set or the object was
                    // cleared.
                    if (!forceDownloadState && tempORM.isDownloaded && !insertedORM.overrideDownloadState) {
                        insertedORM.setDownloaded(tempORM.isDownloaded);
                        insertedORM.setRevision(tempORM.revision);
                        insertedORM.setLocalFileCreationDate(tempORM.localFileCreationDate);
                    }

                    // For a downloaded row, the stored ancestor collection is reused and the given
                    // ancestors are merged in. Those rows are written at once, while the main row
                    // waits for the batch below.
                    if (tempORM.isDownloaded && tempORM.local_path != null) {
                        insertedORM.local_path = tempORM.local_path;
                        insertedORM.allLevelParentsIDs = tempORM.allLevelParentsIDs;
                        insertedORM.addAllLevelsParentIDs(new ArrayList<>(insertedOrmParents), context);
                    }

                    // Folders also get the given ancestors merged, whether or not they are
                    // downloaded.
                    if (insertedORM.isDirectory()) {
                        insertedORM.addAllLevelsParentIDs(insertedOrmParents, context);
                    }

                    updatedORMList.add(insertedORM);
                    break;
                }
            }

            // New objects are created without any ancestor rows in this method.
            if (isNew) {
                newORMList.add(insertedORM);
            }
        }

        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            final Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            int resUpdate = cloudMetasDao.callBatchTasks(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    int updatedItemsCount = 0;
                    for (CloudFileMetadataORM metadataORM : updatedORMList) {
                        final UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
                        updatedItemsCount += configureUpdateBuilderForUpdatableFields(updateBuilder, metadataORM).update();
                    }
                    return updatedItemsCount;
                }
            });

            int resCreate = cloudMetasDao.create(newORMList);
            Log.i("encryption.DATABASE", "insertAllCloudFileMetaDatasWithAllLevelsParentsIDs(), new items number = " + resCreate
                    + " , updated items number = " + resUpdate);
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "insertAllCloudFileMetaDatasWithAllLevelsParentsIDs(), " + e.getCause() + ". " + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.e("encryption.DATABASE", "insertAllCloudFileMetaDatasWithAllLevelsParentsIDs() callBatchTasks " + e.getCause() + ". " + e.getLocalizedMessage());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Sets every column that a listing refresh may change. The row is found by storage, file ID or
     * cloud path, and directory flag rather than by _id. The storage name, file ID, cloud path, directory
     * flag, global flag and ancestor collection are never written here.
     */
    private static UpdateBuilder<CloudFileMetadataORM, String> configureUpdateBuilderForUpdatableFields
            (UpdateBuilder<CloudFileMetadataORM, String> updateBuilder, CloudFileMetadataORM metadataORM) throws SQLException {
        // A null local path or title is written as an empty string, with quotes doubled as in the
        // query helpers.
        updateBuilder.updateColumnValue(LOCAL_PATH, ((metadataORM.local_path != null)) ? metadataORM.local_path.replaceAll("'", "''") : "");
        updateBuilder.updateColumnValue(TITLE, (metadataORM.title != null) ? metadataORM.title.replaceAll("'", "''") : "");
        // The parent and child lists are written whole, so the object must already hold the merged
        // lists.
        updateBuilder.updateColumnValue(PARENT_IDS, metadataORM.parentIDs);
        updateBuilder.updateColumnValue(CHILD_IDS, metadataORM.childPathsOrIDs);
        updateBuilder.updateColumnValue(LAST_MODIF_DATE, metadataORM.lastModifDate);
        updateBuilder.updateColumnValue(LOCAL_FILE_CREATION_DATE, metadataORM.localFileCreationDate);
        updateBuilder.updateColumnValue(REVISION, metadataORM.revision);
        updateBuilder.updateColumnValue(SIZE, metadataORM.size);
        updateBuilder.updateColumnValue(MIME_TYPE, metadataORM.mimeType);
        updateBuilder.updateColumnValue(HAS_NESTED_FOLDERS, metadataORM.hasNestedFolders);
        updateBuilder.updateColumnValue(CHILD_ITEMS_COUNT, metadataORM.childItemsCount);
        updateBuilder.updateColumnValue(IS_DOWNLOADED, metadataORM.isDownloaded);
        updateBuilder.updateColumnValue(IS_DOWNLOADED_ENCRYPTED, metadataORM.isDownloadedEncrypted);
        updateBuilder.updateColumnValue(IS_FILE_EDITED, metadataORM.isFileEdited);
        // The conflict state is written from conflictStatesString, so changes made only to the
        // in-memory set are not saved.
        updateBuilder.updateColumnValue(CONFLICT_STATES, metadataORM.conflictStatesString);
        updateBuilder.updateColumnValue(LAST_CONFLICT_OPERATION, metadataORM.lastConflictOperation);
        // Files get a fresh save time on each update; a directory row keeps its stored save time.
        if (!metadataORM.isDirectory)
            updateBuilder.updateColumnValue(SAVE_TIME, System.currentTimeMillis());
        updateBuilder.updateColumnValue(SHOW_TIME, metadataORM.showTime);

        // The key column follows the storage's path type, and a null key becomes "" through
        // getActualPath_on_cloud. With the save-time condition, an object whose saveTime is 100
        // leaves unchanged a row whose save_time is 150.
        String actualPath_on_cloud = metadataORM.getActualPath_on_cloud().replaceAll("'", "''");
        // rows saved later than this ORM are never overwritten
        updateBuilder.where().eq(CLOUD_STORAGE, metadataORM.cloudStorage)
                .and().eq(metadataORM.getCloudStorage().getPathType().equals(CloudPathType.Network) ? FILE_ID : CLOUD_PATH, actualPath_on_cloud)
                .and().eq(IS_DIRECTORY, metadataORM.isDirectory)
                .and().le(SAVE_TIME, metadataORM.saveTime);

        return updateBuilder;
    }

    /**
     * Runs a DeleteBuilder with no where clause. Returns false only when an SQLException left the
     * count at -1; deleting zero rows still counts as success.
     */
    public static boolean deleteAllMeta(Context context, CloudStorages cloudStorage) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        int res = -1;
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

            DeleteBuilder<CloudFileMetadataORM, String> deleteBuilder = cloudMetasDao.deleteBuilder();
            res = deleteBuilder.delete();
        } catch (SQLException e) {
        } finally {
            OpenHelperManager.releaseHelper();
        }

        if (res < 0)
            return false;
        else
            return true;
    }

    /**
     * Deletes the rows of one storage. The return value follows the same rule as deleteAllMeta.
     */
    public static boolean deleteMetaByCloud(Context context, CloudStorages cloudStorage) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        int res = -1;
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

            DeleteBuilder<CloudFileMetadataORM, String> deleteBuilder = cloudMetasDao.deleteBuilder();
            deleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name());
            res = deleteBuilder.delete();
        } catch (SQLException e) {
        } finally {
            OpenHelperManager.releaseHelper();
        }

        if (res < 0)
            return false;
        else
            return true;
    }

    /**
     * Deletes one item by key and removes it from its parents' child lists. The row is read first
     * because its parents are derived from it. Returns false when the row is missing or the delete
     * threw, and true otherwise, even if zero rows were deleted.
     */
    public static boolean deleteMetaByCloudPathOrId(Context context, CloudStorages cloudStorage, String pathOrID) {
        int res = -1;
        CloudFileMetadataORM deletedORM = getCloudMetaByPathOrId(context, cloudStorage, pathOrID, false);
        if (deletedORM != null) {
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

                DeleteBuilder<CloudFileMetadataORM, String> deleteBuilder = cloudMetasDao.deleteBuilder();
                if (cloudStorage.getPathType().equals(CloudPathType.Network))
                    deleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(FILE_ID, pathOrID.replaceAll("'", "''"));
                else
                    deleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(CLOUD_PATH, pathOrID.replaceAll("'", "''"));


                res = deleteBuilder.delete();
                Log.i("encryption.DATABASE", deletedORM.getTitle() + " deleted from DB");
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }

            // Parent child lists are cleaned only when a row was actually deleted.
            if (res > 0) {
                deleteORMpathOrIdFromItParentFolder(context, deletedORM);
            }
        }

        if (res < 0)
            return false;
        else
            return true;
    }

    /**
     * Deletes every row below a folder path using a raw LIKE with an explicit escape character,
     * then removes the folder from its parent's child list. The folder row must exist for anything
     * to be deleted.
     */
    public static boolean deleteMetaByParentCloudPath(Context context, CloudStorages cloudStorage, String cloudPathOfFolderToDel) {
        int res = -1;
        CloudFileMetadataORM deletedORM = getCloudMetaByPathOrId(context, cloudStorage, cloudPathOfFolderToDel, false);
        // Quotes are doubled first because the text is placed directly inside a quoted SQL
        // literal. The trailing slash limits the match to the folder's contents.
        String replaced = cloudPathOfFolderToDel.replaceAll("'", "''");
        if (!replaced.endsWith("/"))
            replaced += "/";

        if (deletedORM != null) {
            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

                DeleteBuilder<CloudFileMetadataORM, String> deleteBuilder = cloudMetasDao.deleteBuilder();
                // Backslashes are escaped before % and _, so the backslashes added for those
                // characters are not escaped again. "/my_docs/" becomes the pattern /my\_docs/%,
                // in which the underscore is literal.
                deleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().raw(CLOUD_PATH + " LIKE '"
                        + replaced.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%' ESCAPE '\\'");

                res = deleteBuilder.delete();
                Log.i("encryption.DATABASE", deletedORM.getTitle() + " deleted from DB");
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }

            if (res > 0) {
                deleteORMpathOrIdFromItParentFolder(context, deletedORM);
            }
        }

        if (res < 0)
            return false;
        else
            return true;
    }

    /**
     * Bulk delete by keys. The rows are read first so that their parents' child lists can be
     * cleaned after a successful delete. The IN clause uses the keys as given.
     */
    public static boolean deleteMetasByCloudPathesOrIds(Context context, CloudStorages cloudStorage, List<String> cloudPathesOrIDs) {
        int res = -1;
        List<CloudFileMetadataORM> deletedORMList = getCloudMetasByCloudPathesOrIDs(context, cloudStorage, cloudPathesOrIDs);
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

            DeleteBuilder<CloudFileMetadataORM, String> deleteBuilder = cloudMetasDao.deleteBuilder();
            if (cloudStorage.getPathType().equals(CloudPathType.Network))
                deleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().in(FILE_ID, cloudPathesOrIDs);
            else
                deleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().in(CLOUD_PATH, cloudPathesOrIDs);
            res = deleteBuilder.delete();
        } catch (SQLException e) {
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // Returns false only on SQLException. Otherwise the parent lists are cleaned and true is
        // returned.
        if (res < 0)
            return false;
        else
            deleteORMsPathOrIdFromItParentFolder(context, deletedORMList);
        return true;
    }

    /**
     * Deletes the rows for the given objects by key, with each key chosen by the object's own
     * storage type and quotes doubled, then removes the objects from their parents' child lists.
     */
    public static boolean deleteMetasByORMs(Context context, CloudStorages cloudStorage, List<CloudFileMetadataORM> deletedORMList) {
        int res = -1;
        List<String> cloudPathesOrIDs = new ArrayList<>();
        for (CloudFileMetadataORM metadataORM : deletedORMList) {
            String cloudPathOrID;
            if (metadataORM.getCloudStorage().getPathType().equals(CloudPathType.Network))
                cloudPathOrID = metadataORM.file_id;
            else
                cloudPathOrID = metadataORM.cloud_path;
            cloudPathOrID = cloudPathOrID.replaceAll("'", "''");
            cloudPathesOrIDs.add(cloudPathOrID);
        }
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            DeleteBuilder<CloudFileMetadataORM, String> deleteBuilder = cloudMetasDao.deleteBuilder();
            if (cloudStorage.getPathType().equals(CloudPathType.Network))
                deleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().in(FILE_ID, cloudPathesOrIDs);
            else
                deleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().in(CLOUD_PATH, cloudPathesOrIDs);
            res = deleteBuilder.delete();
            Log.d("encryption.DATABASE", "CloudFileMetadataORM.deleteMetasByORMs " + res + " entries deleted");
        } catch (SQLException e) {
        } finally {
            OpenHelperManager.releaseHelper();
        }

        if (res < 0) {
            return false;
        } else
            deleteORMsPathOrIdFromItParentFolder(context, deletedORMList);
        return true;
    }

    /**
     * Deletes rows whose local path equals localFilePath. The downloaded row is read first for its
     * title and parents; if none was found, the parent cleanup receives null and does nothing.
     */
    public static boolean deleteMetaByLocalPath(Context context, CloudStorages cloudStorage, String localFilePath) {
        int result = -1;
        CloudFileMetadataORM deletedORM = getCloudFileDownloadedByLocalPath(context, cloudStorage, localFilePath);
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

            DeleteBuilder<CloudFileMetadataORM, String> deleteBuilder = cloudMetasDao.deleteBuilder();
            deleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(LOCAL_PATH, localFilePath);
            result = deleteBuilder.delete();
            if (deletedORM != null)
                Log.i("encryption.DATABASE", deletedORM.getTitle() + " deleted from DB");
        } catch (SQLException e) {
        } finally {
            OpenHelperManager.releaseHelper();
        }

        if (result < 0)
            return false;
        else {
            deleteORMpathOrIdFromItParentFolder(context, deletedORM);
            return true;
        }
    }

    /**
     * Removes a deleted item from its parents' child lists: for Network items from each folder in
     * parentIDs, for Standard items from the folder at its parent path, for example "/a/b.txt"
     * from "/a".
     */
    private static void deleteORMpathOrIdFromItParentFolder(Context context, CloudFileMetadataORM fileMetadataORM) {
        if (fileMetadataORM != null) {
            List<String> deletedItemIDsList = new ArrayList<>();
            if (fileMetadataORM.getCloudStorage().getPathType() == CloudPathType.Network) {
                deletedItemIDsList.add(fileMetadataORM.getFile_id());
                for (String parentID : fileMetadataORM.getParentsIDs()) {
                    removeChildesFromCloudDir(context, parentID, fileMetadataORM.getCloudStorage(), deletedItemIDsList);
                }
            } else {
                deletedItemIDsList.add(fileMetadataORM.getCloud_path());
                String parentPath = FilenameUtils.getFullPathNoEndSeparator(fileMetadataORM.cloud_path);
                removeChildesFromCloudDir(context, parentPath, fileMetadataORM.getCloudStorage(), deletedItemIDsList);
            }
        }
    }

    /**
     * List form of deleteORMpathOrIdFromItParentFolder. Each item costs one folder read and one
     * update per parent.
     */
    private static void deleteORMsPathOrIdFromItParentFolder(Context context, List<CloudFileMetadataORM> fileORMList) {
        for (CloudFileMetadataORM fileMetadataORM : fileORMList) {
            List<String> deletedItemIDsList = new ArrayList<>();
            if (fileMetadataORM.getCloudStorage().getPathType() == CloudPathType.Network) {
                deletedItemIDsList.add(fileMetadataORM.getFile_id());
                for (String parentID : fileMetadataORM.getParentsIDs()) {
                    removeChildesFromCloudDir(context, parentID, fileMetadataORM.getCloudStorage(), deletedItemIDsList);
                }
            } else {
                deletedItemIDsList.add(fileMetadataORM.getCloud_path());
                String parentPath = FilenameUtils.getFullPathNoEndSeparator(fileMetadataORM.cloud_path);
                removeChildesFromCloudDir(context, parentPath, fileMetadataORM.getCloudStorage(), deletedItemIDsList);
            }
        }
    }

    /**
     * Renames rows whose cloud path equals cloudPath exactly. Items below the folder keep their
     * paths; updateCloudPathSegment rewrites those.
     */
    public static void updateCloudPath(Context context, String cloudPath, String new_cloudPath, CloudStorages cloudStorage) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        cloudPath = cloudPath.replaceAll("'", "''");
        new_cloudPath = new_cloudPath.replaceAll("'", "''");
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
            updateBuilder.updateColumnValue(CLOUD_PATH, new_cloudPath);
            updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(CLOUD_PATH, cloudPath);

            int res = cloudMetasDao.update(updateBuilder.prepare());
            Log.i("encryption.DATABASE", "ORM update cloudPath() " + res + " cloud items has been updated");
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Exception in updateCloudPath " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Replaces an exact local path value in the rows of one storage.
     */
    public static void updateLocalPath(Context context, String localPath_old, String localPath_new, CloudStorages cloudStorage) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        localPath_old = localPath_old.replaceAll("'", "''");
        localPath_new = localPath_new.replaceAll("'", "''");
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
            updateBuilder.updateColumnValue(LOCAL_PATH, localPath_new);
            updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(LOCAL_PATH, localPath_old);

            int res = cloudMetasDao.update(updateBuilder.prepare());
            Log.i("encryption.DATABASE", "ORM update localPath() " + res + " cloud items has been updated");
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Exception in updateLocalPath " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Also sets the title to the file name of the new local path, for example
     * "/sdcard/x/report.pdf" gives "report.pdf". The name is taken from the quote-doubled string.
     */
    public static void updateLocalPathAndTitle(Context context, String localPath_old, String localPath_new, CloudStorages cloudStorage) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        localPath_old = localPath_old.replaceAll("'", "''");
        localPath_new = localPath_new.replaceAll("'", "''");
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
            updateBuilder.updateColumnValue(LOCAL_PATH, localPath_new);
            updateBuilder.updateColumnValue(TITLE, FilenameUtils.getName(localPath_new));
            updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(LOCAL_PATH, localPath_old);

            int res = cloudMetasDao.update(updateBuilder.prepare());
            Log.i("encryption.DATABASE", "ORM update localPath() " + res + " cloud items has been updated");
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Exception in updateLocalPath " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Writes only the last-conflict-operation column of the row found by file ID or cloud path,
     * according to the storage's path type.
     */
    public static void updateLastConflictOperation(Context context, String cloudPathOrFolderID, CloudStorages cloudStorage, ProgressUtils
            .OperationType operation) {
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        cloudPathOrFolderID = cloudPathOrFolderID.replaceAll("'", "''");
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();
            UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
            updateBuilder.updateColumnValue(LAST_CONFLICT_OPERATION, operation);
            if (cloudStorage.getPathType().equals(CloudPathType.Network))
                updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(FILE_ID, cloudPathOrFolderID);
            else
                updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(CLOUD_PATH, cloudPathOrFolderID);

            int res = cloudMetasDao.update(updateBuilder.prepare());
            Log.i("encryption.DATABASE", "ORM updateLastConflictOperation " + res + " cloud items has been updated");
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Exception in updateLastConflictOperation " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Read-modify-write of one row. The state is added to the decoded set, and the row is saved
     * through insertCloudFileMetaData with partialUpdate, which keeps the stored download flag,
     * revision and creation date.
     */
    public static void addCloudFileConflictState(Context context, String cloudPathOrFileID, CloudStorages cloudStorage, CloudFilesConflictStates
            conflictState) {
        CloudFileMetadataORM metadataORM = getCloudMetaByPathOrId(context, cloudStorage, cloudPathOrFileID, false);
        if (metadataORM != null) {
            metadataORM.addCloudConflictState(conflictState);
            insertCloudFileMetaData(context, metadataORM, true, null);
        }
    }

    /**
     * Overwrites a stored row with updatedORM by primary key while keeping selected stored values.
     * Nothing is written when no row matches the key.
     */
    public static void updateCloudFileMeta(Context context, String cloudPathOrFileID, CloudFileMetadataORM updatedORM, boolean copyParentsIDs, boolean
            copyCloudConflict, boolean copyLocalFileCreationDate) {

        cloudPathOrFileID = cloudPathOrFileID.replaceAll("'", "''");
        int res = 0;
        CloudFileMetadataORM cloudFileMetadataDBORM = getCloudMetaByPathOrId(context, updatedORM.getCloudStorage(), cloudPathOrFileID, false);
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

            if (cloudFileMetadataDBORM != null) {
                updatedORM._id = cloudFileMetadataDBORM._id;
                if (updatedORM.getCloudStorage().getPathType().equals(CloudPathType.Network)) {
                    // copyParentsIDs takes effect only for Network storages: it keeps the stored
                    // direct parents and merges the stored ancestors into updatedORM's collection.
                    if (copyParentsIDs) {
                        updatedORM.parentIDs = cloudFileMetadataDBORM.parentIDs;
                        updatedORM.addAllLevelsParentIDs(cloudFileMetadataDBORM.getAllLevelParentIDs(), context);
                    }
                }
                if (copyCloudConflict)
                    updatedORM.setCloudConflictStatesHashSet(cloudFileMetadataDBORM.getCloudConflictStatesHashSet());
                // When copyLocalFileCreationDate is false, the stored date replaces updatedORM's
                // date. When it is true, updatedORM's own date is written.
                if (!copyLocalFileCreationDate)
                    updatedORM.setLocalFileCreationDate(cloudFileMetadataDBORM.getLocalFileCreationDate());
                // For folders, the stored child list, child count and nested-folder flag are kept.
                if (cloudFileMetadataDBORM.isDirectory()) {
                    updatedORM.childItemsCount = cloudFileMetadataDBORM.childItemsCount;
                    updatedORM.childPathsOrIDs = cloudFileMetadataDBORM.childPathsOrIDs;
                    updatedORM.hasNestedFolders = cloudFileMetadataDBORM.hasNestedFolders;

                    // When a Standard folder's path has changed, the old folder path in each child
                    // path is replaced with the new one. With old "/a" and new "/b", the child
                    // "/a/x.txt" becomes "/b/x.txt".
                    if (updatedORM.getCloudStorage().getPathType().equals(CloudPathType.Standard) && !cloudFileMetadataDBORM
                            .getCloud_path().equalsIgnoreCase(updatedORM.getCloud_path())) {
                        List<String> updatedPathsList = new ArrayList<>();
                        for (String oldChildPath : updatedORM.childPathsOrIDs)
                            updatedPathsList.add(oldChildPath.replace(cloudFileMetadataDBORM.getCloud_path(), updatedORM.getCloud_path()));
                        updatedORM.setChildPathsOrIDs(new ArrayList<>(updatedPathsList));
                    }
                }

                // Full update by _id, so every column, including the key columns, takes
                // updatedORM's values.
                res = cloudMetasDao.update(updatedORM);
            }
            Log.i("encryption.DATABASE", "ORM update meta " + res + " cloud items has been updated" + ", title: " + updatedORM
                    .getTitle());
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Exception in update CloudFileMeta() " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Изменяем запись метаданных в базе на точно такую же, что находится в БД,
     * но подставляем некоторые данные такие как локальный путь, является ли папка синхронизирована и ревизию
     */
    public static void updateCloudFileMetaSavePreviousDownloadState(Context context, String cloudPathOrFileID, CloudFileMetadataORM updatedORM,
                                                                    CloudStorages cloudStorage) {

        cloudPathOrFileID = cloudPathOrFileID.replaceAll("'", "''");
        int res = 0;
        CloudFileMetadataORM cloudFileMetadataDBORM = getCloudMetaByPathOrId(context, cloudStorage, cloudPathOrFileID, false);
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

            if (cloudFileMetadataDBORM != null) {
                updatedORM._id = cloudFileMetadataDBORM._id;
                // The local path and download flag are taken from the stored row, whatever
                // updatedORM holds.
                updatedORM.local_path = cloudFileMetadataDBORM.local_path;
                updatedORM.isDownloaded = cloudFileMetadataDBORM.isDownloaded;
                // The stored revision is kept only for downloaded rows; otherwise updatedORM's
                // revision is written.
                if (cloudFileMetadataDBORM.isDownloaded())
                    updatedORM.setRevision(cloudFileMetadataDBORM.revision);
                // Both parent lists come from the stored row. Children, count and nested flag come
                // from it only for folders.
                updatedORM.allLevelParentsIDs = cloudFileMetadataDBORM.allLevelParentsIDs;
                updatedORM.parentIDs = cloudFileMetadataDBORM.parentIDs;
                if (cloudFileMetadataDBORM.isDirectory()) {
                    updatedORM.childItemsCount = cloudFileMetadataDBORM.childItemsCount;
                    updatedORM.childPathsOrIDs = cloudFileMetadataDBORM.childPathsOrIDs;
                    updatedORM.hasNestedFolders = cloudFileMetadataDBORM.hasNestedFolders;
                }
                // Title, size, dates, conflict state and the other fields come from updatedORM.
                res = cloudMetasDao.update(updatedORM);
            }
            Log.i("encryption.DATABASE", "ORM update meta " + res + " cloud items has been updated");
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Exception in update CloudFileMeta() " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Moves every item under a folder to a new path prefix. It rewrites cloud paths and, for
     * downloaded items, local paths, then saves all rows in one batch.
     */
    public static void updateCloudPathSegment(Context context, String pathFolderForChangeOrFileID, String new_cloudPath_segment,
                                              CloudStorages cloudStorage) {
        String start_cloudPath_segment;
        // Both segments get a trailing slash so only items inside the folder match. With old "/a"
        // and new "/b", "/a/x.txt" becomes "/b/x.txt", while the folder row "/a" itself is not
        // selected.
        if (pathFolderForChangeOrFileID.length() > 0) {
            String folderPath = pathFolderForChangeOrFileID;
            if (!folderPath.endsWith("/"))
                folderPath += "/";

            start_cloudPath_segment = folderPath.replaceAll("'", "''");
        } else
            start_cloudPath_segment = pathFolderForChangeOrFileID;

        if (!new_cloudPath_segment.endsWith("/"))
            new_cloudPath_segment += "/";
        new_cloudPath_segment.replaceAll("'", "''");

        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        List<CloudFileMetadataORM> editedORMList;
        try {
            final Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

            QueryBuilder<CloudFileMetadataORM, String> stringQueryBuilder = cloudMetasDao.queryBuilder();
            Where<CloudFileMetadataORM, String> where = stringQueryBuilder.where();
            PreparedQuery<CloudFileMetadataORM> query = where.eq(CLOUD_STORAGE, cloudStorage).and().like(CLOUD_PATH, start_cloudPath_segment + '%')
                    .prepare();
            editedORMList = cloudMetasDao.query(query);

            for (CloudFileMetadataORM updatedORM : editedORMList) {
                // The comparison and the prefix length use the segment with its quotes restored,
                // because the loaded cloud paths hold plain quotes.
                if (updatedORM.getCloud_path().startsWith(start_cloudPath_segment.replace("''", "'")))
                    updatedORM.setCloud_path(new_cloudPath_segment + updatedORM.getCloud_path().substring(start_cloudPath_segment.replace("''", "'").length()));
                // Every occurrence of the old segment in the local path is replaced. A local path
                // changes only if it contains that cloud segment.
                if (updatedORM.isDownloaded() && updatedORM.getLocal_path() != null)
                    updatedORM.setLocal_path(updatedORM.getLocal_path().replace(start_cloudPath_segment, new_cloudPath_segment));
            }

            final List<CloudFileMetadataORM> editedORMListForUpdate = new ArrayList<>(editedORMList);
            int updateItemsCount = 0;
            try {
                updateItemsCount = cloudMetasDao.callBatchTasks(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        int countChanged = 0;
                        for (CloudFileMetadataORM metadataORM : editedORMListForUpdate) {
                            // Each row is saved with a full update by _id, so all of its columns
                            // are rewritten, not just the paths.
                            countChanged += cloudMetasDao.update(metadataORM);
                        }
                        return countChanged;
                    }
                });
            } catch (Exception e) {
                Log.e("encryption.DATABASE", "Error in updateCloudPathSegment for pathOrID: " + pathFolderForChangeOrFileID + " , new cloud path_on_device segment  = " + new_cloudPath_segment + " " + e.getMessage());
                e.printStackTrace();
            }
            // Zero updated rows, which includes a folder with nothing below it, is logged as an
            // error.
            if (updateItemsCount > 0)
                Log.i("encryption.DATABASE", "updateCloudPathSegment for Path: " + pathFolderForChangeOrFileID +
                        " , new cloud path_on_device segment = " + new_cloudPath_segment);
            else {
                Log.e("encryption.DATABASE", "Error in updateCloudPathSegment for pathOrID: " + pathFolderForChangeOrFileID + " , new cloud path_on_device segment  = " + new_cloudPath_segment);
            }
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Exception in updateCloudPath " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Stores a folder's child list, child count and nested-folder flag. If no folder row exists, a
     * global folder row is created.
     */
    public static void updateCloudDirChilds(Context context, String dirPathOrId, CloudStorages cloudStorage, ArrayList<String> childPathOrIDsList,
                                            boolean hasNestedFolders, boolean removeCurrentCachedChildes) {

        // The caller's list is copied, so appending the cached children does not change it.
        ArrayList<String> childPathesList_fix = new ArrayList<>(childPathOrIDsList);
        int childItemsCount = childPathesList_fix.size();
        String escapedDirPathOrId = dirPathOrId.replaceAll("'", "''");

        if (escapedDirPathOrId.endsWith("/") && escapedDirPathOrId.length() > 1)
            escapedDirPathOrId = escapedDirPathOrId.substring(0, escapedDirPathOrId.length() - 1);

        CloudFileMetadataORM parentFolderORM = getCloudMetaByPathOrId(context, cloudStorage, dirPathOrId, false);
        if (parentFolderORM != null) {
            // keep the childes already cached in db
            if (!removeCurrentCachedChildes) {
                // Cached children are appended without removing duplicates, and the counts are
                // added. New [x, y] over cached [y, z] stores [x, y, y, z] with a count of 4.
                childPathesList_fix.addAll(parentFolderORM.getChildPathsOrIDs());
                childItemsCount += parentFolderORM.childItemsCount;
            }

            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                final Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

                UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
                updateBuilder.updateColumnValue(CHILD_IDS, childPathesList_fix);
                // The folder's save time is set to now, so later batch updates from objects with
                // an older saveTime skip this row.
                updateBuilder.updateColumnValue(SAVE_TIME, System.currentTimeMillis());
                updateBuilder.updateColumnValue(HAS_NESTED_FOLDERS, hasNestedFolders);
                updateBuilder.updateColumnValue(CHILD_ITEMS_COUNT, childItemsCount);
                // Network storages match the ID as passed. Standard storages match the
                // quote-doubled path with its trailing slash removed.
                if (cloudStorage.getPathType().equals(CloudPathType.Network))
                    updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(FILE_ID, dirPathOrId);
                else
                    updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(CLOUD_PATH, escapedDirPathOrId);
                int res = cloudMetasDao.update(updateBuilder.prepare());

                if (res > 0)
                    Log.i("encryption.DATABASE", "UpdateCloudDirChilds for pathOrID: " + dirPathOrId + " , childs count = " + childPathesList_fix.size());
                else
                    Log.e("encryption.DATABASE", "Error in updateCloudDirChilds for pathOrID: " + dirPathOrId + " , childs count = " +
                            childPathesList_fix.size());
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Exception in updateCloudPath " + e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        } else {
            // A missing folder is created as a global directory row with revision "0" and the path
            // with quotes restored and trailing slash removed, then inserted through
            // insertCloudFileMetaData.
            parentFolderORM = new CloudFileMetadataORM(true, cloudStorage, escapedDirPathOrId.replace("''", "'"), null, 0, String.valueOf(0), 0, null,
                    true, false, 0, false, null);

            parentFolderORM.setChildPathsOrIDs(childPathesList_fix);
            parentFolderORM.setHasNestedFolders(hasNestedFolders);
            parentFolderORM.setChildItemsCount(childItemsCount);
            insertCloudFileMetaData(context, parentFolderORM, false, null);
        }
    }

    /**
     * Turns a listing into child keys (file IDs for Network storages, paths otherwise) and sets
     * hasNestedFolders when any entry is a directory.
     */
    public static void updateCloudDirChilds(Context context, String dirPathOrId, CloudStorages cloudStorage, Collection<CloudFileProperties>
            cloudFilePropertiesCollection, boolean removeCurrentCachedChildes) {
        ArrayList<String> childPathesList = new ArrayList<>();
        boolean hasNestedFolder = false;
        for (CloudFileProperties file : cloudFilePropertiesCollection) {
            if (cloudStorage.getPathType().equals(CloudPathType.Network))
                childPathesList.add(file.getFile_id());
            else
                childPathesList.add(file.getPath());
            if (file.isDirectory())
                hasNestedFolder = true;
        }
        updateCloudDirChilds(context, dirPathOrId, cloudStorage, childPathesList, hasNestedFolder, removeCurrentCachedChildes);
    }

    /**
     * Removes the given keys from a folder's child list and stores the remaining list, with its
     * size as the child count.
     */
    public static void removeChildesFromCloudDir(Context context, String dirPathOrId, CloudStorages cloudStorage, Collection<String>
            removedItemsPathOrIDsList) {

        CloudFileMetadataORM parentFolderMetadataORM = null;
        String escapedDirPathOrId = dirPathOrId.replaceAll("'", "''");
        if (escapedDirPathOrId.endsWith("/") && escapedDirPathOrId.length() > 1)
            escapedDirPathOrId = escapedDirPathOrId.substring(0, escapedDirPathOrId.length() - 1);

        parentFolderMetadataORM = getCloudMetaByPathOrId(context, cloudStorage, dirPathOrId, false);
        List<String> childPathOrIDsList = new ArrayList<>();
        if (parentFolderMetadataORM != null) {
            childPathOrIDsList.addAll(parentFolderMetadataORM.getChildPathsOrIDs());
            int childsNumber = childPathOrIDsList.size();

            // List.removeAll drops every occurrence of each key, so a child listed twice
            // disappears completely.
            childPathOrIDsList.removeAll(removedItemsPathOrIDsList);
            childsNumber = childPathOrIDsList.size();

            final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                final Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

                UpdateBuilder<CloudFileMetadataORM, String> updateBuilder = cloudMetasDao.updateBuilder();
                updateBuilder.updateColumnValue(CHILD_IDS, childPathOrIDsList);
                updateBuilder.updateColumnValue(CHILD_ITEMS_COUNT, childsNumber);
                if (cloudStorage.getPathType().equals(CloudPathType.Network))
                    updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(FILE_ID, dirPathOrId);
                else
                    updateBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(CLOUD_PATH, escapedDirPathOrId);
                int res = cloudMetasDao.update(updateBuilder.prepare());

                if (res > 0)
                    Log.i("encryption.DATABASE", "removeChildesFromCloudDir for pathOrID: " + dirPathOrId + " , childs count = " +
                            childPathOrIDsList.size());
                else
                    Log.e("encryption.DATABASE", "Error in removeChildesFromCloudDirs for pathOrID: " + dirPathOrId + " , childs count = " +
                            childPathOrIDsList.size());
            } catch (SQLException e) {
                Log.e("encryption.DATABASE", "Exception in removeChildesFromCloudDir " + e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        } else {
            // A folder missing from the database is only logged; nothing is created.
            Log.i("encryption.DATABASE", "removeChildesFromCloudDir for pathOrID: " + dirPathOrId + " ERROR, folder not found in DB");
        }
    }

    /**
     * Single-folder form of addCloudDirsChilds.
     */
    public static void addCloudDirChild(Context context, String dirPathOrId, CloudStorages cloudStorage, String childPathOrID) {
        List<String> dirPathOrIdList = new ArrayList<>();
        dirPathOrIdList.add(dirPathOrId);

        addCloudDirsChilds(context, dirPathOrIdList, cloudStorage, childPathOrID);
    }

    /**
     * Adds one child key to several folders. The existing folder rows are fetched in one query. If
     * none of them exists, a non-global folder row holding just this child is created for each
     * requested key.
     */
    public static void addCloudDirsChilds(Context context, List<String> dirPathesOrIds, CloudStorages cloudStorage, String childPathOrID) {
        final List<CloudFileMetadataORM> parentFolderMetadataORMList = getCloudFoldersMetadataByCloudPathesOrIDs(context, cloudStorage, dirPathesOrIds);

        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            final Dao<CloudFileMetadataORM, String> cloudMetasDao = helper.getCloudFileMetadataDao();

            // Creation happens only when no requested folder was found. If some were found, the
            // missing ones are not created.
            if (parentFolderMetadataORMList == null || parentFolderMetadataORMList.isEmpty()) {
                List<CloudFileMetadataORM> cloudFileMetadataORMList = new ArrayList<>(dirPathesOrIds.size());
                for (String folderPathOrId : dirPathesOrIds) {
                    CloudFileMetadataORM parentFolderORM = new CloudFileMetadataORM(false, cloudStorage, folderPathOrId, null, 0, null, 0, null, true,
                            false, 0, false, null);
                    parentFolderORM.getChildPathsOrIDs().add(childPathOrID);
                    parentFolderORM.setChildItemsCount(1);
                    cloudFileMetadataORMList.add(parentFolderORM);
                }
                // Dao.create on a collection inserts each row and returns the number created.
                int createCount = cloudMetasDao.create(cloudFileMetadataORMList);
                Log.i("encryption.DATABASE", "addCloudDirsChilds:  " + createCount + " folders where created");
            } else {
                int updateCount = 0;
                int numberOfUpdateItems = 0;
                for (CloudFileMetadataORM parentFolderMetadataORM : parentFolderMetadataORMList) {
                    // The child is appended only if it is absent, and the count is reset to the
                    // new list length.
                    if (!parentFolderMetadataORM.getChildPathsOrIDs().contains(childPathOrID)) {
                        parentFolderMetadataORM.getChildPathsOrIDs().add(childPathOrID);
                        parentFolderMetadataORM.setChildItemsCount(parentFolderMetadataORM.getChildPathsOrIDs().size());
                        ++numberOfUpdateItems;
                    }
                }
                final List<CloudFileMetadataORM> parentFolderMetadataListforUpdate = new ArrayList<>(parentFolderMetadataORMList);
                // All fetched folders, including unchanged ones, are rewritten by _id in one
                // batch, but only when at least one of them gained the child.
                if (numberOfUpdateItems > 0) {
                    try {
                        updateCount = cloudMetasDao.callBatchTasks(new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                int countChanged = 0;
                                for (CloudFileMetadataORM metadataORM : parentFolderMetadataListforUpdate) {
                                    countChanged += cloudMetasDao.update(metadataORM);
                                }
                                return countChanged;
                            }
                        });
                    } catch (Exception e) {
                        Log.e("encryption.DATABASE", "Exception in addCloudDirsChilds: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    if (updateCount > 0)
                        Log.i("encryption.DATABASE", "addCloudDirsChilds:  " + updateCount + " folders where updated");
                    else
                        Log.e("encryption.DATABASE", "Error in addCloudDirsChilds: 0 folders updated ");
                } else
                    Log.i("encryption.DATABASE", "addCloudDirsChilds:  no NEW childes for any folder");
            }
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "Exception in addCloudDirsChilds: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Wraps a single ancestor ID for addAllLevelsParentIDs.
     */
    private void addAllLevelsParentID(String parentFolder_id, Context context) {
        List<String> childFileIDs = new ArrayList<>(1);
        childFileIDs.add(parentFolder_id);

        addAllLevelsParentIDs(childFileIDs, context);
    }

    /**
     * Adds ancestor IDs to this object's foreign collection, creating an empty collection from the
     * DAO if needed. Each ID becomes a CloudParentIDsORM and is kept only if no existing entry
     * equals it. IDs repeated within the list are compared only against the existing collection,
     * not against each other.
     */
    private void addAllLevelsParentIDs(List<String> allLevelsParentIDsList, Context context) {
        if (allLevelsParentIDsList == null) {
            Log.e("encryption.DATABASE", this.title + " error in addAllLevelParentIDS. parentIDsList = " + allLevelsParentIDsList);
            return;
        }
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            Dao<CloudFileMetadataORM, String> cloudFileMetadataDao = helper.getCloudFileMetadataDao();

            if (this.allLevelParentsIDs == null)
                this.allLevelParentsIDs = cloudFileMetadataDao.getEmptyForeignCollection(ALL_LEVEL_PARENT_IDS);

            List<CloudParentIDsORM> newParentIDsList = new ArrayList<>();

            for (String parentID : allLevelsParentIDsList) {
                // The new entry refers to this object and its storage name.
                CloudParentIDsORM newORM = new CloudParentIDsORM(parentID, this, this.cloudStorage);
                boolean isNew = true;
                for (CloudParentIDsORM oldORM : this.allLevelParentsIDs) {
                    if (oldORM.equals(newORM))
                        isNew = false;
                }
                if (isNew) {
                    newParentIDsList.add(newORM);
                    Log.i("encryption.DATABASE", newORM.getParent_folder_id() + " added as AllLevelParent to " + this.title + " id = " +
                            this.file_id);
                }
            }

            // When anything is new, a fresh empty collection receives the new entries followed by
            // the old ones. Adding to an ORMLite foreign collection writes the entries to the
            // database, and the rows refer to this object's current _id.
            if (!newParentIDsList.isEmpty()) {
                newParentIDsList.addAll(this.allLevelParentsIDs);
                this.allLevelParentsIDs = cloudFileMetadataDao.getEmptyForeignCollection(ALL_LEVEL_PARENT_IDS);
                this.allLevelParentsIDs.addAll(newParentIDsList);
            }
        } catch (SQLException e) {
            Log.w("encryption.DATABASE", "CloudFileMetadataORM.addAllLevelsParentIDs error:" + e.getMessage());
        } catch (IllegalStateException e) {
            Log.w("encryption.DATABASE", "CloudFileMetadataORM.addAllLevelsParentIDs error:" + e.getMessage());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    //***********************getters and setters******************************
    public boolean isGlobalMetaData() {
        return globalMetaData;
    }

    public void setGlobalMetaData(boolean globalMetaData) {
        this.globalMetaData = globalMetaData;
    }

    public CloudStorages getCloudStorage() {
        // valueOf throws IllegalArgumentException when the stored name does not match any
        // CloudStorages constant.
        return CloudStorages.valueOf(cloudStorage);
    }

    public void setCloudStorage(CloudStorages cloudStorage) {
        this.cloudStorage = cloudStorage.name();
    }

    public String getCloud_path() {
        return cloud_path;
    }

    public void setCloud_path(String cloud_path) {
        this.cloud_path = cloud_path;
    }

    public String getLocal_path() {
        return local_path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the file name of the local copy when one is recorded, and the cloud title otherwise.
     * The two can differ after a local rename.
     */
    public String getLocalFileTitleOrCloud() {
        if (TextUtils.isEmpty(local_path))
            return title;
        else
            return FilenameUtils.getName(local_path);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public long getLastModifDate() {
        return lastModifDate;
    }

    public void setLastModifDate(long lastModifDate) {
        this.lastModifDate = lastModifDate;
    }

    public long getLocalFileCreationDate() {
        return localFileCreationDate;
    }

    public void setLocalFileCreationDate(long localFileCreationDate) {
        this.localFileCreationDate = localFileCreationDate;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public boolean isDownloadedEncrypted() {
        return isDownloadedEncrypted;
    }

    public void setDownloadedEncrypted(boolean downloadedEncrypted) {
        isDownloadedEncrypted = downloadedEncrypted;
    }

    public boolean isFileEdited() {
        return isFileEdited;
    }

    public void setFileEdited(boolean fileEdited) {
        isFileEdited = fileEdited;
    }

    public ArrayList<String> getParentsIDs() {
        return parentIDs;
    }

    public void setParentsIDs(ArrayList<String> parentIDs) {
        this.parentIDs = parentIDs;
    }

    public ArrayList<String> getChildPathsOrIDs() {
        return childPathsOrIDs;
    }

    public void setChildPathsOrIDs(ArrayList<String> childPathsOrIDs) {
        this.childPathsOrIDs = childPathsOrIDs;
    }

    /**
     * Gson writes an enum as its quoted name by default, so None becomes "None". This is the
     * substring searched for in the stored conflict JSON.
     */
    private static String getStringConflictFromEnum(CloudFilesConflictStates conflictStates) {
        Gson gson = new Gson();
        String stringCloudConflictState = gson.toJson(conflictStates);
        return stringCloudConflictState;
    }

    private static String getStringConflictFromEnumHasSet(HashSet<CloudFilesConflictStates> conflictStates) {
        Gson gson = new Gson();
        String stringCloudConflictState = gson.toJson(conflictStates);
        return stringCloudConflictState;
    }

    /**
     * Decodes conflictStatesString on every call and replaces the cached set with the result.
     * Edits to the returned set are not saved until a setter encodes them again.
     */
    public HashSet<CloudFilesConflictStates> getCloudConflictStatesHashSet() {
        Gson gson = new Gson();
        Type typeOfHashSet = new TypeToken<HashSet<CloudFilesConflictStates>>() {
        }.getType();
        cloudConflictStatesHashSet = gson.fromJson(conflictStatesString, typeOfHashSet);
        return cloudConflictStatesHashSet;
    }

    /**
     * Stores the given set as JSON and keeps the same set object as the cache. Later changes to
     * the caller's set therefore affect the cache but not the stored text.
     */
    public void setCloudConflictStatesHashSet(HashSet<CloudFilesConflictStates> conflictStates) {
        Gson gson = new Gson();
        conflictStatesString = gson.toJson(conflictStates);
        cloudConflictStatesHashSet = conflictStates;
    }

    /**
     * None acts as a placeholder. Adding a real state removes None, and adding None changes
     * nothing: ["None"] plus a state S gives ["S"], and ["S"] plus None stays ["S"].
     */
    public void addCloudConflictState(CloudFilesConflictStates conflictStates) {
        Gson gson = new Gson();
        Type typeOfHashSet = new TypeToken<HashSet<CloudFilesConflictStates>>() {
        }.getType();
        cloudConflictStatesHashSet = gson.fromJson(conflictStatesString, typeOfHashSet);
        if (!conflictStates.equals(CloudFilesConflictStates.None)) {
            cloudConflictStatesHashSet.remove(CloudFilesConflictStates.None);
            cloudConflictStatesHashSet.add(conflictStates);
        }
        conflictStatesString = gson.toJson(cloudConflictStatesHashSet);
    }

    /**
     * Set form of addCloudConflictState. None entries in the argument are skipped.
     */
    public void addCloudConflictStates(HashSet<CloudFilesConflictStates> conflictStates) {
        Gson gson = new Gson();
        Type typeOfHashSet = new TypeToken<HashSet<CloudFilesConflictStates>>() {
        }.getType();
        cloudConflictStatesHashSet = gson.fromJson(conflictStatesString, typeOfHashSet);
        for (CloudFilesConflictStates conflictState : conflictStates)
            if (!conflictState.equals(CloudFilesConflictStates.None)) {
                cloudConflictStatesHashSet.remove(CloudFilesConflictStates.None);
                cloudConflictStatesHashSet.add(conflictState);
            }
        conflictStatesString = gson.toJson(cloudConflictStatesHashSet);
    }

    /**
     * Same effect as setCloudConflictStatesHashSet.
     */
    public void setCloudConflictStates(HashSet<CloudFilesConflictStates> conflictStates) {
        Gson gson = new Gson();
        cloudConflictStatesHashSet = conflictStates;
        conflictStatesString = gson.toJson(conflictStates);
    }

    /**
     * Resets the stored set to {None}, which is encoded as ["None"].
     */
    public void removeAllConflicts() {
        Gson gson = new Gson();
        Type typeOfHashSet = new TypeToken<HashSet<CloudFilesConflictStates>>() {
        }.getType();
        cloudConflictStatesHashSet = gson.fromJson(conflictStatesString, typeOfHashSet);
        cloudConflictStatesHashSet.clear();
        cloudConflictStatesHashSet.add(CloudFilesConflictStates.None);
        conflictStatesString = gson.toJson(cloudConflictStatesHashSet);
    }

    /**
     * Clears all local-copy details and marks the object so the batch upserts do not restore the
     * stored downloaded state. The change reaches the database only when the object is saved.
     */
    public void eraseLocalFileInfo() {
        setDownloaded(false);
        setLocal_path(null);
        this.overrideDownloadState = true;
        setLocalFileCreationDate(0);
        removeAllConflicts();
    }

    /**
     * True when a local copy exists whose file name differs from the cloud title, ignoring case.
     * For example, title "a.txt" with local path "/sdcard/b.txt" returns true.
     */
    public boolean isLocalTitleDiffFromCloud() {
        if (TextUtils.isEmpty(local_path))
            return false;
        else {
            return !title.equalsIgnoreCase(FilenameUtils.getName(local_path));
        }
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }

    public boolean isHasNestedFolders() {
        return hasNestedFolders;
    }

    public void setHasNestedFolders(boolean hasNestedFolders) {
        this.hasNestedFolders = hasNestedFolders;
    }

    public int getChildItemsCount() {
        return childItemsCount;
    }

    public void setChildItemsCount(int childItemsCount) {
        this.childItemsCount = childItemsCount;
    }

    /**
     * Turns the ancestor collection into a list of ID strings. The list is empty when no
     * collection was loaded or created.
     */
    private ArrayList<String> getAllLevelParentIDs() {
        ArrayList<String> result = new ArrayList<>();
        if (allLevelParentsIDs != null) {
            for (CloudParentIDsORM parentIDsORM : allLevelParentsIDs) {
                result.add(parentIDsORM.getParent_folder_id());
            }
        }
        return result;
    }

    /**
     * Identity ignores _id and all other metadata. Two objects are equal when storage, cloud path,
     * file ID and directory flag match, so a fresh listing object equals the stored row for the
     * same item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CloudFileMetadataORM)) return false;

        CloudFileMetadataORM that = (CloudFileMetadataORM) o;

        if (isDirectory != that.isDirectory) return false;
        if (!cloudStorage.equals(that.cloudStorage)) return false;
        if (cloud_path != null ? !cloud_path.equals(that.cloud_path) : that.cloud_path != null) return false;
        return file_id != null ? file_id.equals(that.file_id) : that.file_id == null;

    }

    /**
     * Uses the same four fields as equals, so the HashSet and HashMap uses in this class treat
     * listing objects and stored rows alike.
     */
    @Override
    public int hashCode() {
        int result = cloudStorage.hashCode();
        result = 31 * result + (cloud_path != null ? cloud_path.hashCode() : 0);
        result = 31 * result + (file_id != null ? file_id.hashCode() : 0);
        result = 31 * result + (isDirectory ? 1 : 0);
        return result;
    }

    public String generatePathOfIDs() {
        if(!CloudStorages.valueOf(cloudStorage).getPathType().equals(CloudPathType.Network))
            return "";

        List<String> parentIDs = getParentsIDs();
        if (parentIDs == null || parentIDs.size() == 0)
            return getFile_id();


        String currentParentID = parentIDs.get(0);
        return "";
    }
    /**
     * Builds the list item from this row, passing the file ID or cloud path according to the path
     * type, together with the decoded conflict set.
     */
    public IconifiedListItemHeader getListItemHeader() {
        CloudStorages cloudStorageType = CloudStorages.valueOf(cloudStorage);
        String pathOrID;
        if(cloudStorageType.getPathType().equals(CloudPathType.Network))
            pathOrID = file_id;
        else
            pathOrID = cloud_path;

        return new IconifiedListItemHeader(title, local_path, pathOrID, null, null, isDirectory, cloudStorageType, null, isDownloaded,
                getCloudConflictStatesHashSet());
    }

    /**
     * The properties use the cloud path for Standard storages and the file ID for Network ones.
     * The parent and child lists are not passed on.
     */
    public CloudFileProperties getCloudFileProperties() {
        CloudFileProperties cloudFileProperties = null;
        CloudStorages storage = CloudStorages.valueOf(cloudStorage);
        switch (storage.getPathType()){
            case Standard:
                cloudFileProperties = new CloudFileProperties(getCloud_path(), getTitle(), getRevision(), getSize(), isDirectory(),
                        getLastModifDate(), getMimeType());
                break;
            case Network:
                cloudFileProperties = new CloudFileProperties(getFile_id(), getTitle(), getRevision(), getSize(), isDirectory(),
                        getLastModifDate(), getMimeType());
                break;
        }
        return cloudFileProperties;
    }
    /**
     * Returns the row's key for its path type, or "" when that key is null. Batch updates use it
     * as the key filter.
     */
    public String getActualPath_on_cloud(){
        String pathOnCloud = "";
        if(CloudStorages.valueOf(cloudStorage).getPathType().equals(CloudPathType.Network)) {
            if(file_id != null)
                pathOnCloud = file_id;
        }
        else if(CloudStorages.valueOf(cloudStorage).getPathType().equals(CloudPathType.Standard)){
            if(cloud_path != null)
                pathOnCloud = cloud_path;
        }
        return pathOnCloud;
    }
    public String generateUserVissiblePath(){
        String userVissiblePath = "";
        return userVissiblePath;
    }

    /**
     * Validates the metadata by checking if all the required fields are present and not empty.
     *
     * @return true if all the required fields are present and not empty, false otherwise.
     */
    public boolean isMetadataValid(){
        if(title == null || title.isEmpty() || getCloudStorage() == null)
            return false;
        // Only the title is checked for emptiness. The key fields are checked only for null, so an
        // empty file ID or path passes.
        if(getCloudStorage().getPathType().equals(CloudPathType.Network) && file_id == null)
            return false;
        if(getCloudStorage().getPathType().equals(CloudPathType.Standard) && cloud_path == null)
            return false;
        return true;
    }
    /**
     * Object.clone makes a shallow copy, so the clone shares the parent and child lists and the
     * ancestor collection with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
