/*
 * Persists the full paths of files taking part in long operations in the long_operations_files
 * table, one path per row. The static helpers list, insert and delete those rows, each getting the
 * shared DatabaseHelper and releasing it in finally. Failures are logged, not thrown, so only the
 * list helper shows them to its caller, by returning null.
 */
package com.pridefen.uem.encryption.orm.model;

import android.content.Context;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "long_operations_files")
public class LongOperationsFilesORM {

    private static final String _ID = "_id";
    private static final String PATH = "action";

    /**
     * The path is stored in the column named by PATH; it is the only mapped field, so rows are
     * told apart by path alone.
     */
    @DatabaseField(columnName = PATH)
    public String fullPath;

    public LongOperationsFilesORM(String fullPath) {
        this.fullPath = fullPath;
    }

    /**
     * Needed by ORMLite to build instances from query results.
     */
    public LongOperationsFilesORM() {
    }


    /**
     * Returns every stored row, or null on SQLException rather than an empty list, so callers must
     * check for null. The finally block releases the helper after either return.
     */
    public static final List<LongOperationsFilesORM> getLongOperationsFiles(Context context) {
        List<LongOperationsFilesORM> CloudItems = null;
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<LongOperationsFilesORM, String> mDao = helper.getLongOperationsFilesDao();
            PreparedQuery<LongOperationsFilesORM> preparedQuery = mDao.queryBuilder().prepare();
            CloudItems = mDao.query(preparedQuery);

            return CloudItems;
        } catch (SQLException e) {
            Log.e("encryption.DATABASE", "SQLException in getLongOperationsFiles");
            return null;
        }finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * dao.create returns the number of rows inserted; zero is turned into an
     * IllegalArgumentException so it takes the same logging path as a database error. The caller
     * gets no signal either way.
     */
    public static final void insertLongOperationsFileORM(final Context context, final String fullPath) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        LongOperationsFilesORM longOperationsFilesORM = new LongOperationsFilesORM(fullPath);

        int result = 0;
        try {
            Dao<LongOperationsFilesORM, ?> mDao = helper.getLongOperationsFilesDao();
            result = mDao.create(longOperationsFilesORM);
            if (result == 0) {
                throw new IllegalArgumentException("cannot insert longOperationsFile");
            }
        } catch (Exception e) {
            Log.e("encryption.DATABASE", "Exception in insertLongOperationsFile " + e.getLocalizedMessage());
        }finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Removes every row whose stored value equals the path after each single quote is doubled, so
     * for a'b the compared value is a''b. Errors, including a null fullPath failing at replaceAll,
     * are logged in the catch only if thrown inside try; replaceAll runs before it.
     */
    public static void deleteLongOperationsFile(final Context context, final String fullPath) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        String escapedPath = fullPath.replaceAll("'", "''");
        try {
            Dao<LongOperationsFilesORM, ?> mDao = helper.getLongOperationsFilesDao();
            DeleteBuilder deleteBuilder = mDao.deleteBuilder();
            deleteBuilder.where().eq(PATH, escapedPath);
            PreparedDelete<LongOperationsFilesORM> preparedDelete = deleteBuilder.prepare();
            mDao.delete(preparedDelete);
        } catch (Exception e) {
            Log.e("encryption.DATABASE", "Exception in deleteLongOperationsFile " + e.getLocalizedMessage());
        }finally {
            OpenHelperManager.releaseHelper();
        }
    }

}
