/*
 * Stores the outcome of a finished operation as one ORMLite row in the result_summary table, found
 * again by its finish time, with its result entries loaded eagerly as a foreign collection.
 * Instances hold the operation name as a string plus the total and not-processed counts, and are
 * compared and hashed by operation name and finish time. Each static helper blocks while it gets
 * the shared DatabaseHelper through OpenHelperManager, runs its DAO calls, swallows SQLException
 * and releases the helper in finally, so every getHelper is paired with one releaseHelper. Saving
 * and bulk deletion also notify the log observers and refresh the navigation panel, and the
 * newest-first comparator decides which summary is trimmed when the cap is reached.
 */
package com.pridefen.uem.encryption.operations.result.report.persist;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.navigationpannel.NavigationManager;
import com.pridefen.uem.encryption.operations.result.dialogmanager.ResultUIRequestBuilder;
import com.pridefen.uem.encryption.operations.result.report.ui.LogsLoader;
import com.pridefen.uem.encryption.operations.uimanager.OperationDialogsManager;
import com.pridefen.uem.encryption.orm.DatabaseHelper;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@DatabaseTable(tableName = "result_summary")
public class OperationResultSummary {

    /**
     * Column names are used by the field annotations, by the finish-time query in
     * retrieveResultSummary and by toString, so renaming one changes the schema and those lookups
     * together.
     */
    private static final String _ID = "_id";
    private static final String OPERATION_NAME = "operation_name";
    private static final String FINISH_TIME = "finish_time";
    private static final String TOTAL_COUNT = "total_count";
    private static final String NOT_PROCESSED_COUNT = "not_processed_count";
    private static final String RESULT_ENTRIES = "result_entries";

    /**
     * Cap read by compactifyAccordingToTheLimit: when exactly this many rows are stored, the one
     * with the oldest finish time is deleted.
     */
    private static final int MAX_SUMMARIES_NUMBER_TO_KEEP = 50;

    @DatabaseField(generatedId = true, columnName = _ID)
    private int id;
    @DatabaseField(columnName = OPERATION_NAME)
    private String operation;
    @DatabaseField(columnName = FINISH_TIME)
    private long finishTime;
    @DatabaseField(columnName = TOTAL_COUNT)
    private int totalToProcessCount;
    @DatabaseField(columnName = NOT_PROCESSED_COUNT)
    private int notProcessedCount;
    /**
     * With eager loading, entries are read together with the summary, and their own foreign
     * collections are read too, up to two levels deep.
     */
    @ForeignCollectionField(columnName = RESULT_ENTRIES, eager = true, maxEagerLevel = 2)
    private Collection<OperationResultEntry> resultEntries;

    /**
     * ORMLite needs a no-argument constructor to build instances from query rows.
     */
    public OperationResultSummary() {
    }

    /**
     * Builds an unsaved summary: id stays at its default until the generated id is assigned on
     * insert, and entries stay unset until setResultEntries is called.
     */
    public OperationResultSummary(String operation, long finishTime, int totalToProcessCount, int notProcessedCount) {
        this.operation = operation;
        this.finishTime = finishTime;
        this.totalToProcessCount = totalToProcessCount;
        this.notProcessedCount = notProcessedCount;
    }

    /**
     * Turns the stored name back into the enum and returns null instead of throwing when the name
     * matches no OperationType constant; callers such as showResultsSummaryDialog stop on null.
     */
    public ProgressUtils.OperationType getOperation() {
        ProgressUtils.OperationType result = null;
        try {
            result = ProgressUtils.OperationType.valueOf(operation);
        } catch (IllegalArgumentException ignore) {
        }
        return result;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public int getTotalToProcessCount() {
        return totalToProcessCount;
    }

    public void setTotalToProcessCount(int totalToProcessCount) {
        this.totalToProcessCount = totalToProcessCount;
    }

    public int getNotProcessedCount() {
        return notProcessedCount;
    }

    public void setNotProcessedCount(int notProcessedCount) {
        this.notProcessedCount = notProcessedCount;
    }

    /**
     * Always returns a new list, empty when no entries are loaded, so changes to it never reach
     * the ORM collection.
     */
    public List<OperationResultEntry> getResultEntries() {
        if (resultEntries == null) {
            return new ArrayList<OperationResultEntry>();
        }
        return new ArrayList<OperationResultEntry>(resultEntries);
    }

    /**
     * A null argument leaves current entries untouched; otherwise the contents are replaced, and
     * each entry is pointed back at this summary so it refers to its parent when saved.
     */
    public void setResultEntries(List<OperationResultEntry> entries) {
        if (entries == null) {
            return;
        }
        if (resultEntries == null) {
            resultEntries = new ArrayList<OperationResultEntry>();
        }
        resultEntries.clear();
        for (OperationResultEntry entry : entries) {
            entry.setSummary(this);
            resultEntries.add(entry);
        }
    }

    /**
     * Equality ignores id and the counts: two summaries with the same operation name and finish
     * time are equal even if they are different rows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OperationResultSummary)) return false;

        OperationResultSummary summary = (OperationResultSummary) o;

        if (finishTime != summary.finishTime) return false;
        return operation.equals(summary.operation);

    }

    @Override
    public int hashCode() {
        int result = operation.hashCode();
        // Folds the 64-bit finish time into 32 bits by XOR-ing its high and low halves, matching
        // the fields used by equals.
        result = 31 * result + (int) (finishTime ^ (finishTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder(this.getClass().getSimpleName())
                .append(":\n")
                .append(OPERATION_NAME).append(": ").append(operation).append("\n")
                .append(FINISH_TIME).append(": ").append(finishTime).append("\n")
                .append(TOTAL_COUNT).append(": ").append(totalToProcessCount).append("\n")
                .append(NOT_PROCESSED_COUNT).append(": ").append(notProcessedCount).append(";")
                .toString();
    }

    /**
     * A single-file operation gets the fixed single-file message; otherwise the not-processed and
     * total counts are formatted into the multi-file message, e.g. 3 failures out of 10 passes
     * arguments (3, 10).
     */
    public String getStatistics(Context context) {
        if (totalToProcessCount == 1) {
           return context.getString(R.string.operation_complete_summary_message_with_error_single_file);
        } else if (notProcessedCount == 1) {
            return context.getString(R.string.operation_complete_summary_message_with_errors_multi, notProcessedCount, totalToProcessCount);
        } else {
            return context.getString(R.string.operation_complete_summary_message_with_errors_multi, notProcessedCount, totalToProcessCount);
        }
    }

    /**
     * Shows nothing if the stored operation name is unknown, and shows a toast if no row with this
     * finish time can be reloaded; otherwise it builds a request from finish time and operation
     * and hands its intent extras to the dialogs manager bound to fm.
     */
    public void showResultsSummaryDialog(Context context, FragmentManager fm) {
        ProgressUtils.OperationType operation = getOperation();
        if (operation == null) {
            return;
        }

        OperationResultSummary resultSummary = retrieveResultSummary(context, getFinishTime());
        if (resultSummary == null) {
            Toast.makeText(context, "Error retrieve result summary. Try again", Toast.LENGTH_SHORT).show();
            return;
        }

        ResultUIRequestBuilder uiRequestBuilder = new ResultUIRequestBuilder(getFinishTime(), operation);
        OperationDialogsManager dialogsManager = new OperationDialogsManager(fm);
        dialogsManager.showGenericResultsDialog(uiRequestBuilder.buildResultDialogDirectIntent().getExtras());
    }

    /**
     * Blocking method which is retrieving all saved in DB summaries for particular {@code Context}
     *
     * @param context context to use
     * @return saved in DB summaries; if the query fails, an empty list is returned
     * @throws NullPointerException if context is null
     */
    public static List<OperationResultSummary> getSummaries(Context context) throws NullPointerException {
        // The null check runs before the helper is acquired, so a null context never leaves a
        // helper unreleased.
        if (context == null) {
            throw new NullPointerException(Context.class.getSimpleName() + " param is null");
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        List<OperationResultSummary> result = new ArrayList<OperationResultSummary>();

        // If the query throws, the empty list made above is returned, so callers never get null
        // from this method.
        try {
            Dao<OperationResultSummary, String> summaryDao = helper.getResultSummaries();
            result = summaryDao.queryForAll();
        } catch (SQLException ignore) {
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return result;
    }

    /**
     * Blocking method which persists the summary in DB for particular {@code Context}
     *
     * @param summary summary to save, throws {@code NullPointerException} in case of null
     * @param context context to use, throws {@code NullPointerException} in case of null
     * @throws NullPointerException if summary or context is null
     */
    public static void saveSummary(OperationResultSummary summary, Context context) throws NullPointerException {
        if (summary == null) {
            throw new NullPointerException(OperationResultSummary.class.getSimpleName() + " param is null");
        }
        if (context == null) {
            throw new NullPointerException(Context.class.getSimpleName() + " param is null");
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<OperationResultSummary, String> summaryDao = helper.getResultSummaries();
            // createIfNotExists inserts only when no row with this object's id exists, and on
            // insert ORMLite writes the generated id back into the summary, which later saves of
            // linked entries rely on.
            summaryDao.createIfNotExists(summary);
            // Observers and the navigation panel are updated only after a successful insert; an
            // SQLException skips both.
            LogsLoader.notifyObservers(context);
            NavigationManager.updateNavigationPanel(context);
        } catch (SQLException ignore) {
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Blocking method which deletes all saved in DB summaries for particular {@code Context}
     *
     * @param context context to use, throws {@code NullPointerException} in case of null
     * @throws NullPointerException if context is null
     */
    public static void deleteAllSummaries(Context context) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException(Context.class.getSimpleName() + " param is null");
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<OperationResultSummary, String> summaryDao = helper.getResultSummaries();
            // Loads every row and deletes them in one DAO call; an empty table gives an empty
            // delete.
            List<OperationResultSummary> all = summaryDao.queryForAll();
            summaryDao.delete(all);
            LogsLoader.notifyObservers(context);
            NavigationManager.updateNavigationPanel(context);
        } catch (SQLException ignore) {
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Deletes a single row; unlike saveSummary and deleteAllSummaries, it neither notifies the log
     * observers nor refreshes the navigation panel.
     */
    public static void deleteSummary(Context context, OperationResultSummary summary) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException(Context.class.getSimpleName() + " param is null");
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<OperationResultSummary, String> summaryDao = helper.getResultSummaries();
            summaryDao.delete(summary);
        } catch (SQLException ignore) {
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Thread-safe & blocking method which retrieve saved in DB summaries for particular {@code Context}
     * by it's {@code OperationResultSummary#finishTime}
     *
     * @param context context to use, throws {@code NullPointerException} in case of null
     * @param finishTime finish summary time to search for
     * @return saved in DB summary by it's finish time, null if summary not found
     * @throws NullPointerException if context is null
     */
    public static synchronized OperationResultSummary retrieveResultSummary(Context context, long finishTime) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException(Context.class.getSimpleName() + " param is null");
        }

        OperationResultSummary result = null;
        // A finish time of zero or less returns null without touching the database.
        if (finishTime <= 0L) {
            return result;
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        // Any SQLException or other Throwable thrown in this block leaves the result null, and the
        // helper is still released in finally.
        try {
            Dao<OperationResultSummary, String> summaryDao = helper.getResultSummaries();
            // Matches on the finish_time column; if several rows share that time, the first one
            // the query returns is used.
            List<OperationResultSummary> summaries = summaryDao.query(summaryDao.queryBuilder()
                    .where()
                    .eq(FINISH_TIME, finishTime)
                    .prepare());
            if (summaries != null && summaries.size() > 0) {
                result = summaries.get(0);
            }
            if (result == null) {
                List<OperationResultSummary> all = getSummaries(context);
                if (all != null && all.size() > 0) {
                    for (OperationResultSummary summary : all) {
                    }
                }
            }
        } catch (SQLException ignore) {
        } catch (Throwable ignore) {
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return result;
    }

    /**
     * Loads all summaries and acts only when their count equals the cap: sorting newest first puts
     * the oldest last, and that one is deleted. With 50 rows finishing at times 1 to 50, the row
     * with time 1 is removed.
     */
    public static void compactifyAccordingToTheLimit(Context context) {
        if (context == null) {
            throw new NullPointerException(Context.class.getSimpleName() + " param is null");
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<OperationResultSummary, String> summaryDao = helper.getResultSummaries();
            List<OperationResultSummary> all = summaryDao.queryForAll();
            if (all.size() == MAX_SUMMARIES_NUMBER_TO_KEEP) {
                Collections.sort(all, summaryComparator);
                OperationResultSummary lastToDelete = all.get(all.size() - 1);
                summaryDao.delete(lastToDelete);
            }
        } catch (SQLException ignore) {
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public static final Comparator<OperationResultSummary> summaryComparator = new Comparator<OperationResultSummary>() {
        @Override
        public int compare(OperationResultSummary lhs, OperationResultSummary rhs) {
            // Comparing rhs to lhs reverses natural order, so larger finish times come first:
            // times 100 and 200 sort as 200, 100.
            return Long.valueOf(rhs.finishTime).compareTo(lhs.finishTime);
        }
    };
}
