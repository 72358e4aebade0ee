/*
 * Stores one error kind of an operation result as an ORMLite row, with a description, a file
 * count, per-file detail rows and a linked summary. Detail rows point back to their entry through
 * their own foreign column, and the eager collection field gathers them when an entry is read. The
 * entry can also travel through a Parcel, carrying its details but not its summary. saveEntryToDB
 * inserts an entry through the shared database helper and logs any SQL error without passing it
 * on.
 */
package com.pridefen.uem.encryption.operations.result.report.persist;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "result_entry")
public class OperationResultEntry implements Parcelable {

    /**
     * Assigned by the database on insert; it stays 0 until the entry is saved.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private int _id;

    @DatabaseField(columnName = ERROR_NAME)
    private String errorName;

    @DatabaseField(columnName = ERROR_DESCRIPTION)
    private String errorDescription;

    @DatabaseField(columnName = FILES_COUNT)
    private int filesCount;

    private static final String _ID = "_id";
    private static final String ERROR_NAME = "error_name";
    private static final String ERROR_DESCRIPTION = "error_description";
    private static final String FILES_COUNT = "files_count";

    public static final String RESULT_ITEM_DETAILS = "result_item_details";
    public static final String RESULT_SUMMARY = "result_summary";

    /**
     * Because the collection is eager, the detail rows pointing to this entry are loaded whenever
     * the entry is queried.
     */
    @ForeignCollectionField(columnName = RESULT_ITEM_DETAILS, eager = true)
    private Collection<OperationResultItemDetails> resultItemDetails;

    /**
     * foreignAutoCreate makes ORMLite insert the summary row on save if it has no id yet.
     */
    @DatabaseField(columnName = RESULT_SUMMARY, foreign = true, foreignAutoCreate = true)
    private OperationResultSummary summary;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads.
     */
    public OperationResultEntry() {
    }

    public OperationResultEntry(String errorName, String errorDescriptions, int filesCount) {
        this.errorName = errorName;
        this.errorDescription = errorDescriptions;
        this.filesCount = filesCount;
    }


    public String getErrorName() {
        return errorName;
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public int getFilesCount() {
        return filesCount;
    }

    public void setFilesCount(int filesCount) {
        this.filesCount = filesCount;
    }

    public void incrementFilesCount() {
        filesCount++;
    }

    public OperationResultSummary getSummary() {
        return summary;
    }

    public void setSummary(OperationResultSummary summary) {
        this.summary = summary;
    }

    /**
     * Returns a new list each time, so changes to it do not reach the entry; use the setter or
     * addResultItemDetails instead.
     */
    public List<OperationResultItemDetails> getResultItemDetails() {
        return resultItemDetails == null ? new ArrayList<OperationResultItemDetails>()
                : new ArrayList<OperationResultItemDetails>(resultItemDetails);
    }

    /**
     * A null list is ignored and the current details are kept; otherwise the contents are replaced
     * and each item is pointed back at this entry.
     */
    public void setResultItemDetails(List<OperationResultItemDetails> resultItemDetails) {
        if (resultItemDetails == null) {
            return;
        }
        if (this.resultItemDetails == null) {
            this.resultItemDetails = new ArrayList<>();
        }
        this.resultItemDetails.clear();
        for (OperationResultItemDetails item : resultItemDetails) {
            item.setEntry(this);
            this.resultItemDetails.add(item);
        }
    }

    /**
     * Unlike setResultItemDetails, this does not set the item's entry back-reference, so callers
     * must call setEntry themselves.
     */
    public void addResultItemDetails(OperationResultItemDetails resultItemDetails) {
        if (this.resultItemDetails == null) {
            this.resultItemDetails = new ArrayList<>();
        }
        this.resultItemDetails.add(resultItemDetails);
    }

    /**
     * Entries compare equal by errorName alone, so two rows with the same error name count as
     * duplicates in sets and maps; a null errorName makes this throw.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof OperationResultEntry)) return false;
        OperationResultEntry rightEntity = (OperationResultEntry) obj;
        return this.errorName.equals(rightEntity.errorName);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing errorName only.
        return this.errorName.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor below; summary is
     * not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this._id);
        dest.writeString(this.errorName);
        dest.writeString(this.errorDescription);
        dest.writeInt(this.filesCount);
        // A null collection is written as an empty array, so the reading side always receives an
        // array.
        dest.writeParcelableArray(resultItemDetails == null ? new Parcelable[0]
                : resultItemDetails.toArray(new Parcelable[resultItemDetails.size()]), flags);
    }

    protected OperationResultEntry(Parcel in) {
        this._id = in.readInt();
        this.errorName = in.readString();
        this.errorDescription = in.readString();
        this.filesCount = in.readInt();
        this.resultItemDetails = new ArrayList<>();
        // The class loader is needed so the array elements can be rebuilt as
        // OperationResultItemDetails.
        Parcelable[] details = in.readParcelableArray(OperationResultItemDetails.class.getClassLoader());
        for (Parcelable item : details) {
            resultItemDetails.add((OperationResultItemDetails) item);
        }
    }

    public static final Creator<OperationResultEntry> CREATOR = new Creator<OperationResultEntry>() {
        @Override
        public OperationResultEntry createFromParcel(Parcel source) {
            return new OperationResultEntry(source);
        }

        @Override
        public OperationResultEntry[] newArray(int size) {
            return new OperationResultEntry[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder entryStr = new StringBuilder(getClass().getSimpleName());
        entryStr.append(":\n").append(ERROR_NAME).append(": ").append(errorName).append("\n")
                .append(ERROR_DESCRIPTION).append(": ").append(errorDescription).append("\n")
                .append(FILES_COUNT).append(": ").append(filesCount).append("\n");
        return entryStr.toString();
    }

    /**
     * The null checks throw before any database work starts. An SQL failure is only logged, so
     * callers cannot tell whether the insert happened. The helper is released in finally to
     * balance getHelper.
     */
    public static void saveEntryToDB(OperationResultEntry entry, Context context) throws NullPointerException{
        if (entry == null) {
            throw new NullPointerException(OperationResultEntry.class.getSimpleName() + " param is null");
        }
        if (context == null) {
            throw new NullPointerException(Context.class.getSimpleName() + " param is null");
        }
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            databaseHelper.getResultEntries().createIfNotExists(entry);
        } catch (SQLException e) {
            Log.d("encryption.DATABASE", "OperationResultEntry.saveEntryToDB failed: " + e);
        } finally {
            OpenHelperManager.releaseHelper();
            Log.d("encryption.DATABASE", "OperationResultEntry.saveEntryToDB released Helper");
        }
    }
}
