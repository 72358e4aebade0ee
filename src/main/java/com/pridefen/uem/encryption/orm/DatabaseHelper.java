/*
 * Defines the app's SQLite database through OrmLite. On first install it creates one table per
 * class in DATA_CLASSES, and onUpgrade brings older schemas forward step by step. Foreign-key
 * enforcement is turned on each time a writable connection opens, and the getters hand out one
 * cached DAO per table class. SQL errors during creation or upgrade are logged and rethrown
 * unchecked, so opening the database fails instead of continuing.
 */
package com.pridefen.uem.encryption.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.persist.OperationEntry;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultEntry;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultItemDetails;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.CloudParentIDsORM;
import com.pridefen.uem.encryption.orm.model.LongOperationsFilesORM;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "pridefen_encryprion.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; a new table class
     * needs both an entry in DATA_CLASSES for fresh installs and a step in onUpgrade for old ones.
     */
    private static final int DATABASE_VERSION = 3;

    private static final Class<?>[] DATA_CLASSES = new Class<?>[]{
            LongOperationsFilesORM.class,
            CloudFileMetadataORM.class,
            CloudParentIDsORM.class,
            OperationResultSummary.class,
            OperationResultEntry.class,
            OperationEntry.class,
            OperationResultItemDetails.class
    };
    /**
     * Each DAO field starts null and is filled by its getter on first use.
     */
    private Dao<LongOperationsFilesORM, String> longOperationsFilesDao = null;
    private Dao<CloudFileMetadataORM, String> cloudFileMetadataDao = null;
    private Dao<CloudParentIDsORM, String> cloudParentIDsDao = null;
    private Dao<OperationResultEntry, String> resultEntries = null;
    private Dao<OperationResultSummary, String> resultSummaries = null;
    private Dao<OperationEntry, String> startedOperations = null;
    private Dao<OperationResultItemDetails, String> resultFileDetails = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

        try {
            for (Class<?> className : DATA_CLASSES) {
                TableUtils.createTable(connectionSource, className);
            }
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // Throwing inside onCreate makes the helper's surrounding transaction roll back, so no
            // partial schema remains and the open fails.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {

        try {
            Log.i("pridefen.encryption", this.getClass()
                    .getSimpleName() + ": onUpgrade()");
            // Steps are cumulative. A database at version 1 runs both blocks, first adding the
            // OperationEntry table and then rebuilding the result tables, while a database at
            // version 2 runs only the second block.
            if (oldVersion < 2) {
                TableUtils.createTable(connectionSource, OperationEntry.class);
            }
            if (oldVersion < 3) {
                // Dropping with ignoreErrors set to true tolerates missing tables; stored result
                // summaries and entries are lost, and the three result tables are recreated from
                // their current class definitions.
                TableUtils.dropTable(connectionSource, OperationResultSummary.class, true);
                TableUtils.dropTable(connectionSource, OperationResultEntry.class, true);
                TableUtils.createTable(connectionSource, OperationResultSummary.class);
                TableUtils.createTable(connectionSource, OperationResultEntry.class);
                TableUtils.createTable(connectionSource, OperationResultItemDetails.class);
            }
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Returns the Database Access Object (DAO) for the LongOperationsFilesORM class. It will create it or just give the
     * cached value.
     */
    public Dao<LongOperationsFilesORM, String> getLongOperationsFilesDao() throws SQLException {
        if (longOperationsFilesDao == null) {
            longOperationsFilesDao = getDao(LongOperationsFilesORM.class);
        }
        return longOperationsFilesDao;
    }

    /**
     * As with the other getters, the DAO comes from OrmLite's getDao on the first call and is then
     * kept; if getDao throws, the field stays null and the next call tries again.
     */
    public Dao<CloudFileMetadataORM, String> getCloudFileMetadataDao() throws SQLException {
        if (cloudFileMetadataDao == null) {
            cloudFileMetadataDao = getDao(CloudFileMetadataORM.class);
        }
        return cloudFileMetadataDao;
    }

    public Dao<CloudParentIDsORM, String> getCloudParentIDsORM() throws SQLException {
        if (cloudParentIDsDao == null) {
            cloudParentIDsDao = getDao(CloudParentIDsORM.class);
        }
        return cloudParentIDsDao;
    }

    public Dao<OperationResultEntry, String> getResultEntries() throws SQLException {
        if (resultEntries == null) {
            resultEntries = this.getDao(OperationResultEntry.class);
        }
        return resultEntries;
    }

    public Dao<OperationResultSummary, String> getResultSummaries() throws SQLException {
        if (resultSummaries == null) {
            resultSummaries = this.getDao(OperationResultSummary.class);
        }
        return resultSummaries;
    }


    /**
     * Returns the DAO for OperationEntry rows, the table added by the version-2 upgrade step.
     */
    public Dao<OperationEntry, String> getStartedOperations() throws SQLException {
        if (startedOperations == null) {
            startedOperations = this.getDao(OperationEntry.class);
        }
        return startedOperations;
    }

    public Dao<OperationResultItemDetails, String> getResultFileDetails() throws SQLException {
        if (resultFileDetails == null) {
            resultFileDetails = this.getDao(OperationResultItemDetails.class);
        }
        return resultFileDetails;
    }
}
