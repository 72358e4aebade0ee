/*
 * Maps a parent folder id and a cloud storage name to one CloudFileMetadataORM row, and offers
 * static helpers that query or delete those mapping rows. Each static helper gets the shared
 * DatabaseHelper from OpenHelperManager and releases it in a finally block, so every get is
 * matched by one release whatever the outcome. The three query helpers select rows by parent id
 * alone, ignoring storage, and collect the linked metadata or its local paths through a HashSet,
 * so duplicates are dropped and query order is lost. The two delete helpers remove mapping rows
 * only and report whether the delete ran without an SQLException.
 */
package com.pridefen.uem.encryption.orm.model;

import android.content.Context;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloudParentIDsORM {

    /**
     * Column names shared by the field annotations and the query and delete builders below;
     * PARENT_FOLDER_ID is public so queries outside this class can filter on the same column.
     */
    private static final String _ID = "_id";
    private static final String CLOUD_STORAGE = "cloud_storage";
    private static final String CLOUD_FILE_META = "file_meta";

    public static final String PARENT_FOLDER_ID = "parent_id";

    /**
     * Filled in by the database on insert; both constructors leave it at zero.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    int _id;

    @DatabaseField(columnName = PARENT_FOLDER_ID)
    String parent_folder_id;

    @DatabaseField(columnName = CLOUD_STORAGE)
    private String cloudStorage;

    /**
     * Stores the id of the linked metadata row and declares ON DELETE CASCADE against
     * cloud_file_metadata. foreignAutoCreate inserts the metadata object when this row is created
     * if it has no id yet, and foreignAutoRefresh loads the full metadata on query, which the
     * helpers rely on when they read isDirectory, isDownloaded and getLocal_path.
     */
    @DatabaseField(
            columnDefinition = CLOUD_FILE_META + " INTEGER REFERENCES cloud_file_metadata ON DELETE CASCADE",
            columnName = CLOUD_FILE_META,
            foreign = true,
            foreignAutoCreate = true,
            foreignAutoRefresh = true)
    CloudFileMetadataORM cloud_file_meta;

    /**
     * Needed by ORMLite to build instances from query results.
     */
    public CloudParentIDsORM(){}

    /**
     * cloudStorage should be a CloudStorages constant name, because both delete helpers compare
     * this column against cloudStorage.name().
     */
    public CloudParentIDsORM(String parent_folder_id, CloudFileMetadataORM cloud_file_meta, String cloudStorage) {
        this.parent_folder_id = parent_folder_id;
        this.cloudStorage = cloudStorage;
        this.cloud_file_meta = cloud_file_meta;
    }

    /**
     * Returns the distinct metadata rows linked to parent_id in any storage. Because the list is
     * filled only after the loop, an SQLException yields an empty list rather than a partial one.
     */
    public static ArrayList<CloudFileMetadataORM> getAllLevelChildMetaORMs(Context context, String parent_id) {
        ArrayList<CloudFileMetadataORM> cloudFileMetadataORMs = new ArrayList<>();
        Set<CloudFileMetadataORM> set = new HashSet<>();
        // OpenHelperManager counts helper users; the releaseHelper call in finally keeps the count
        // balanced.
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudParentIDsORM, String> mDao = helper.getCloudParentIDsORM();
            QueryBuilder<CloudParentIDsORM, String> builder = mDao.queryBuilder();
            Where<CloudParentIDsORM, String> where = builder.where();
            where = where.eq(PARENT_FOLDER_ID, parent_id);
            PreparedQuery<CloudParentIDsORM> preparedQuery = builder.prepare();
            List<CloudParentIDsORM> ids = mDao.query(preparedQuery);
            for (CloudParentIDsORM cloudParentIds : ids) {
                CloudFileMetadataORM cloudFileMetadataORM = cloudParentIds.getCloud_file_meta();

                set.add(cloudFileMetadataORM);
            }
            cloudFileMetadataORMs.addAll(set);
        } catch (SQLException e) {
            e.printStackTrace();
        }finally {
            OpenHelperManager.releaseHelper();
            Log.d("encryption.DATABASE", "CloudParentIDsORM.getAllLevelChildMetaORMs released Helper");
        }
        return cloudFileMetadataORMs;
    }
    
    /**
     * Same query as getAllLevelChildMetaORMs, but keeps only metadata that is not a directory and
     * is marked downloaded, for example a downloaded file but not a folder or an undownloaded
     * file.
     */
    public static ArrayList<CloudFileMetadataORM> getAllLevelChildFileDownloadedMetaORMs(Context context, String parent_id) {
        ArrayList<CloudFileMetadataORM> cloudFileMetadataORMs = new ArrayList<>();
        Set<CloudFileMetadataORM> set = new HashSet<>();
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudParentIDsORM, String> mDao = helper.getCloudParentIDsORM();
            QueryBuilder<CloudParentIDsORM, String> builder = mDao.queryBuilder();
            Where<CloudParentIDsORM, String> where = builder.where();
            where = where.eq(PARENT_FOLDER_ID, parent_id);
            PreparedQuery<CloudParentIDsORM> preparedQuery = builder.prepare();
            List<CloudParentIDsORM> ids = mDao.query(preparedQuery);
            for (CloudParentIDsORM cloudParentIds : ids) {
                CloudFileMetadataORM cloudFileMetadataORM = cloudParentIds.getCloud_file_meta();
                if(!cloudFileMetadataORM.isDirectory() && cloudFileMetadataORM.isDownloaded()) {
                    set.add(cloudFileMetadataORM);
                }
            }
            cloudFileMetadataORMs.addAll(set);
        } catch (SQLException e) {
            e.printStackTrace();
        }finally {
            OpenHelperManager.releaseHelper();
            Log.d("encryption.DATABASE", "CloudParentIDsORM.getAllLevelChildFileDownloadedMetaORMs released Helper");
        }
        return cloudFileMetadataORMs;
    }

    /**
     * Collects the distinct non-null local paths of the linked metadata. Every row is logged,
     * including those with a null path, which are not added to the result.
     */
    public static ArrayList<String> getAllLevelChildMetaLocalPathes(Context context, String parent_id) {
        ArrayList<String> localPathes = new ArrayList<>();
        Set<String> set = new HashSet<>();
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudParentIDsORM, String> mDao = helper.getCloudParentIDsORM();
            QueryBuilder<CloudParentIDsORM, String> builder = mDao.queryBuilder();
            Where<CloudParentIDsORM, String> where = builder.where();
            where = where.eq(PARENT_FOLDER_ID, parent_id);
            PreparedQuery<CloudParentIDsORM> preparedQuery = builder.prepare();
            List<CloudParentIDsORM> ids = mDao.query(preparedQuery);
            for (CloudParentIDsORM cloudParentIds : ids) {
                String s = cloudParentIds.getCloud_file_meta().getLocal_path();
                if(s!=null){
                    set.add(s);
                }
                Log.i("encryption.DATABASE", s + " is child of " + parent_id);
            }
            localPathes.addAll(set);
        } catch (SQLException e) {
            e.printStackTrace();
        }finally {
            OpenHelperManager.releaseHelper();
            Log.d("encryption.DATABASE", "CloudParentIDsORM.getAllLevelChildMetaLocalPathes released Helper");
        }
        return localPathes;
    }

    /**
     * Deletes the mapping rows whose storage and parent id both match; the metadata rows
     * themselves are not deleted here. deletedCount starts at -1, so a delete of zero rows still
     * returns true (0 >= 0) and only an SQLException gives false.
     */
    public static boolean deleteMetaByAllLevelParentID(Context context,CloudStorages cloudStorage, String parentId) {
        int deletedCount = -1;
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudParentIDsORM, String> mDao = helper.getCloudParentIDsORM();
            DeleteBuilder<CloudParentIDsORM, String> mDeleteBuilder = mDao.deleteBuilder();
            mDeleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name()).and().eq(PARENT_FOLDER_ID,parentId);
            deletedCount = mDeleteBuilder.delete();
        } catch (SQLException s) {
            Log.w("encryption.DATABASE", "CloudParentIDsORM.deleteMetaByAllLevelParentID error:" + s.getMessage());
        }finally {
            OpenHelperManager.releaseHelper();
            Log.d("encryption.DATABASE", "CloudParentIDsORM.deleteMetaByAllLevelParentID released Helper");
        }
        return deletedCount >= 0;
    }

    /**
     * Deletes every mapping row for the given storage, whatever its parent; the return value
     * follows the same -1 rule as deleteMetaByAllLevelParentID.
     */
    public static boolean deleteMetaByCloud(Context context,CloudStorages cloudStorage) {
        int deletedCount = -1;
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<CloudParentIDsORM, String> mDao = helper.getCloudParentIDsORM();
            DeleteBuilder<CloudParentIDsORM, String> mDeleteBuilder = mDao.deleteBuilder();
            mDeleteBuilder.where().eq(CLOUD_STORAGE, cloudStorage.name());
            deletedCount = mDeleteBuilder.delete();
        } catch (SQLException s) {
            Log.w("encryption.DATABASE", "CloudParentIDsORM.deleteMetaByCloud error:" + s.getMessage());
        }finally {
            OpenHelperManager.releaseHelper();
            Log.d("encryption.DATABASE", "CloudParentIDsORM.deleteMetaByCloud released Helper");
        }
        return deletedCount >= 0;
    }

    public String getParent_folder_id() {
        return parent_folder_id;
    }

    public void setParent_folder_id(String parent_folder_id) {
        this.parent_folder_id = parent_folder_id;
    }

    public CloudFileMetadataORM getCloud_file_meta() {
        return cloud_file_meta;
    }

    public void setCloud_file_meta(CloudFileMetadataORM cloud_file_meta) {
        this.cloud_file_meta = cloud_file_meta;
    }

    /**
     * Equality uses only parent_folder_id and cloudStorage, ignoring _id and the linked metadata,
     * so two links from the same parent in the same storage compare equal. parent_folder_id must
     * be non-null on this object; cloudStorage may be null on either side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof CloudParentIDsORM))
            return false;

        CloudParentIDsORM that = (CloudParentIDsORM) o;

        if (!parent_folder_id.equals(that.parent_folder_id))
            return false;
        return !(cloudStorage != null ? !cloudStorage.equals(that.cloudStorage) : that.cloudStorage != null);

    }

    /**
     * Matches equals: with parent hash p and storage hash s the result is 31*p + s, or 31*p when
     * cloudStorage is null.
     */
    @Override
    public int hashCode() {
        int result = parent_folder_id.hashCode();
        result = 31 * result + (cloudStorage != null ? cloudStorage.hashCode() : 0);
        return result;
    }
}
