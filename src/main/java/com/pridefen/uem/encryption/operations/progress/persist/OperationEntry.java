/*
 * Maps one row of the started_operations table: a started operation's enum name and start time,
 * with an id the database generates on insert. The public column-name constants let queries refer
 * to columns, as the delete by name in LongOperationsRegistrator does. Equality and hashing use
 * name and start time but not the id, so an unsaved entry matches its stored copy. A static query
 * returns every stored row and swallows SQL errors the same way as the registrator's read.
 */
package com.pridefen.uem.encryption.operations.progress.persist;

import android.content.Context;
import android.text.TextUtils;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.DatabaseHelper;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "started_operations")
public class OperationEntry {
    private static final String _ID = "_id";
    public static final String OPERATION_NAME = "operation_name";
    public static final String OPERATION_STARTTIME = "operation_starttime";
    @DatabaseField(columnName = _ID, generatedId = true)
    private int _id;
    @DatabaseField(columnName = OPERATION_NAME)
    private String operationName;
    @DatabaseField(columnName = OPERATION_STARTTIME)
    private long operationStarttime;

    /**
     * ORMLite needs a no-argument constructor to build instances when it reads rows.
     */
    public OperationEntry() {

    }

    public OperationEntry(String operationName, long operationStarttime) {
        this.operationName = operationName;
        this.operationStarttime = operationStarttime;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public long getOperationStarttime() {
        return operationStarttime;
    }

    public void setOperationStarttime(long operationStarttime) {
        this.operationStarttime = operationStarttime;
    }

    /**
     * Returns null for a null or empty name, and for a name matching no OperationType constant
     * (that case is logged), so callers must handle null.
     */
    public OperationType getOperation() {
        OperationType type = null;
        if (TextUtils.isEmpty(operationName)) {
            return null;
        }

        try {
            type = OperationType.valueOf(operationName);
        } catch (IllegalArgumentException e) {
            Log.e("pridefen.encryption", this.getClass().getSimpleName() + " " + e.getLocalizedMessage());
        }
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OperationEntry)) return false;

        OperationEntry that = (OperationEntry) o;

        // operationName must be non-null here since it is dereferenced; the id is left out of the
        // comparison.
        if (operationStarttime != that.operationStarttime) return false;
        return operationName.equals(that.operationName);

    }

    @Override
    public int hashCode() {
        int result = operationName.hashCode();
        // Folds the 64-bit time into 32 bits by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (operationStarttime ^ (operationStarttime >>> 32));
        return result;
    }

    /**
     * A null context throws at once; an SQLException yields the empty list, and the helper is
     * released in every case.
     */
    public static List<OperationEntry> getRegisteredOperations(Context context) throws NullPointerException {

        if (context == null) {
            throw new NullPointerException();
        }

        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        List<OperationEntry> result = new ArrayList<>();
        try {
            result = helper.getStartedOperations().queryForAll();
        } catch (SQLException e) {
        } finally {
            OpenHelperManager.releaseHelper();
            Log.d("encryption.DATABASE", "OperationEntry.getStardedOperations released Helper");
        }
        return result;
    }
}
