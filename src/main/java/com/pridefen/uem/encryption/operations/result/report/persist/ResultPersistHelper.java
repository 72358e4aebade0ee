/*
 * Turns a finished operation's counts and conflict list into stored rows: one summary, one entry
 * per distinct conflict, and per-file details under each entry. persistOperationResult checks its
 * arguments, trims old summaries, saves the summary before the entries that refer to it, then
 * builds entries with local conflicts before cloud ones and saves each entry followed by its
 * details. Grouping relies on OperationResultEntry equality through contains and indexOf, so a
 * repeated conflict adds to the first matching entry instead of creating a new one.
 */
package com.pridefen.uem.encryption.operations.result.report.persist;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

public class ResultPersistHelper {

    private ResultPersistHelper() {
    }

    /**
     * A new instance is returned on each call, so the synchronized persist method only serializes
     * calls made through the same instance.
     */
    public static ResultPersistHelper getInstance() {
        return new ResultPersistHelper();
    }

    public synchronized void persistOperationResult(Context context, ProgressUtils.OperationType operation,
                                                    int totalToProcess, int notProcessed,
                                                    List<ConflictItem> conflicts, final long finishTime) {
        // All three arguments are checked before any database work, so a bad call leaves nothing
        // half written.
        if (conflicts == null) {
            throw new IllegalArgumentException("Conflicts parameter is NULL");
        }

        if(operation == null) {
            throw new IllegalArgumentException("Operation parameter is NULL");
        }

        if(context == null) {
            throw new IllegalArgumentException("Context parameter is NULL");
        }

        // just to ensure there is no more than n summaries allowed
        OperationResultSummary.compactifyAccordingToTheLimit(context);

        // The elapsed nanoseconds are divided by 1,000,000 for the log, e.g. 2,500,000 ns is
        // logged as 2 ms.
        long start = System.nanoTime();
        OperationResultSummary summary = new OperationResultSummary(operation.name(), finishTime,
                totalToProcess, notProcessed);
        // The summary is written first so that the entries built next point at a stored row with
        // its generated id.
        OperationResultSummary.saveSummary(summary, context);
        List<OperationResultEntry> entries = buildOperationResultEntriesList(conflicts, summary);
        for (OperationResultEntry item : entries) {
            OperationResultEntry.saveEntryToDB(item, context);
            for (OperationResultItemDetails detail : item.getResultItemDetails()) {
                // Each detail is linked to its parent entry, which is already saved, before the
                // detail itself is saved.
                detail.setEntry(item);
                OperationResultItemDetails.saveFileDetailsToDB(detail, context);
            }
        }
        Log.i("encryption.DATABASE", this.getClass().getSimpleName() + " " + operation
                + " summary persist time is " + (System.nanoTime() - start) / 1000000L + " ms");
    }

    public OperationResultSummary retrieveOperationResult(Context context, long finishTime) {
        return OperationResultSummary.retrieveResultSummary(context, finishTime);
    }

    /**
     * Local and cloud conflicts are grouped separately, so a local and a cloud entry with equal
     * fields stay as two entries, local first.
     */
    private ArrayList<OperationResultEntry> buildOperationResultEntriesList(List<ConflictItem> conflictItems,
                                                                            OperationResultSummary summary) {
        ArrayList<OperationResultEntry> entries = new ArrayList<>();

        // local errors
        entries.addAll(getListOfLocalConflicts(conflictItems, summary));

        // cloud errors
        entries.addAll(getListOfCloudConflicts(conflictItems, summary));

        return entries;
    }

    /**
     * Only items with a cloud error are kept here; the cloud error's name is the entry's reason,
     * and the title comes from getConflictMessage with true.
     */
    private List<OperationResultEntry> getListOfCloudConflicts(List<ConflictItem> conflictItems,
            OperationResultSummary summary) {
        Context context = EncryptionApplication.getAppContext();

        ArrayList<OperationResultEntry> entries = new ArrayList<>();
        for (ConflictItem item : conflictItems) {
            if (item.getCloudError() == null) {
                // skip local errors
                continue;
            }
            String reason = item.getCloudError() != null
                    ? item.getCloudError().name()
                    : item.getReason().name();
            String errorTitle = item.getConflictMessage(context, true);
            OperationResultEntry entry = new OperationResultEntry(reason, errorTitle, 1);
            OperationResultItemDetails details = item.getConflictItemDetails();

            // contains uses OperationResultEntry equality: a new conflict starts an entry with
            // count 1 and the summary link, and later matches add to that first entry.
            if(!entries.contains(entry)) {
                entry.addResultItemDetails(details);
                entry.setSummary(summary);
                entries.add(entry);
                continue;
            }
            int index = entries.indexOf(entry);

            // A later match raises the count, adds its details and overwrites the description with
            // the non-title message, so the description shows the last matching item. Three items
            // with the same reason and title give one entry with count 3 and three details.
            entries.get(index).incrementFilesCount();
            entries.get(index).addResultItemDetails(details);
            String errorDescription = item.getConflictMessage(context, false);
            entries.get(index).setErrorDescription(errorDescription);
        }
        return entries;
    }

    /**
     * Takes only items without a cloud error and groups them by the reason name and title message,
     * using the same merge rules as the cloud list.
     */
    private List<OperationResultEntry> getListOfLocalConflicts(List<ConflictItem> conflictItems,
            OperationResultSummary summary) {
        Context context = EncryptionApplication.getAppContext();

        ArrayList<OperationResultEntry> entries = new ArrayList<>();
        for (ConflictItem item : conflictItems) {
            if (item.getCloudError() != null) {
                // skip cloud errors
                continue;
            }
            String reason = item.getReason().name();
            String errorTitle = item.getConflictMessage(context, true);
            OperationResultEntry entry = new OperationResultEntry(reason, errorTitle, 1);
            OperationResultItemDetails details = item.getConflictItemDetails();

            if (!entries.contains(entry)) {
                entry.addResultItemDetails(details);
                entry.setSummary(summary);
                entries.add(entry);
            } else {
                int index = entries.indexOf(entry);
                entries.get(index).incrementFilesCount();
                entries.get(index).addResultItemDetails(details);
                String errorDescription = item.getConflictMessage(context, false);
                entries.get(index).setErrorDescription(errorDescription);
            }
        }
        return entries;
    }
}
