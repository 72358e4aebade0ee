/*
 * Splits one file's processing into a size-dependent number of steps and reports each step to the
 * global progress store and to notifications. The constructor reads the file length and derives
 * the step count and the bytes per step. Callers pass each processed chunk to checkSize, which
 * sends the bytes gathered since the last report whenever the running total passes the next step
 * boundary or reaches the expected size. setExpectedFinalUpdatesSize changes that target when the
 * processed length differs from the file length.
 */
package com.pridefen.uem.encryption.updater;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public class ProgressFileUpdater implements ProgressUpdater {

    private final Context context;

    private String filePath;

    private ProgressUtils.OperationType progressOperation;

    private long startTime; // First time of using processing

    private final long MB = 1024 * 1024;

    /**
     * Number of steps from getUpdateIterationsNum, at least 1.
     */
    private int updateInterations;

    /**
     * Bytes per step; step n is reported once the total reaches n times this value.
     */
    private long minUpdateSize;

    /**
     * Bytes gathered since the last report; cleared after each setProggress call.
     */
    private volatile int bytesOfCurrentIteration;

    private long totalBytesProcessed = 0L;

    private int currentIteration;

    private long fileSize = 0L;

    /**
     * Starts as the file length and can be replaced by setExpectedFinalUpdatesSize.
     */
    private long expectedFileSize;

    private boolean canceled = false;

    private boolean isCancelDenied = false;

    private boolean isModified;

    private ProgressFolderUpdater folderUpdater;

    private Enum interruptReason;

    public ProgressFileUpdater(Context context, String filePath,
                               ProgressUtils.OperationType progressOperation) {

		this.currentIteration = 1;
		final File file = new File(filePath);
		// File.length returns 0 for a missing path, which gives one step and minUpdateSize 0.
		fileSize = file.length();
        expectedFileSize = fileSize;
		this.context = context;

		this.filePath = filePath;
        this.progressOperation = progressOperation;

		updateInterations = getUpdateIterationsNum(fileSize);

        // Example: a 30 MB file gets 5 steps, so one report about every 6 MB.
        minUpdateSize = updateInterations > 0 ? fileSize / updateInterations : 0;

        isModified = true;

	}

    @Override
    public void setProggress(long amountOfBytes) {
        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(context, amountOfBytes, progressOperation);
        // OPEN and UPLOAD send one notification intent marked with the open_decrypt extra and no
        // ProgressUpdateMessagesReceiver update; all other types send both.
        if (!(progressOperation.equals(ProgressUtils.OperationType.OPEN) ||
                progressOperation.equals(ProgressUtils.OperationType.UPLOAD))) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(NotificationsUpdateReceiver.getIntent(progressOperation, startTime));
            ProgressUpdateMessagesReceiver.sendUpdate(context,
                                                      progressOperation,
                                                      startTime);
        } else {
            Intent intent = NotificationsUpdateReceiver.getIntent(progressOperation, startTime);
            intent.putExtra("open_decrypt", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public synchronized boolean checkSize(int sizeOfCurrentMadeFileOperation) {

		// Once cancelled, chunks are no longer counted or reported.
		if (isCanceled()) {
			return false;
		}

        bytesOfCurrentIteration += sizeOfCurrentMadeFileOperation;

        totalBytesProcessed += sizeOfCurrentMadeFileOperation;

		// Example: 3 MB file, 2 steps of 1.5 MB, expected 2.5 MB. A 1.5 MB chunk reports 1.5 MB; a
		// 1 MB chunk reaches 2.5 MB, adds the 0.5 MB difference and reports 1.5 MB, so 3 MB is
		// reported in all.
		if (totalBytesProcessed >= expectedFileSize) {
            // so, file processing is finished
            if (fileSize > expectedFileSize) {
                // but it has some overtime correction for progress bar purposes (because of file is shorter than expected)
                bytesOfCurrentIteration += (fileSize - expectedFileSize);
            }

            if (bytesOfCurrentIteration > expectedFileSize) {
				// Keeps the last report no larger than the expected size and within int range.
				bytesOfCurrentIteration = (int) expectedFileSize;
			}

			setProggress(bytesOfCurrentIteration);

			currentIteration++;
			bytesOfCurrentIteration = 0;

			return false;
		} else if (this.totalBytesProcessed >= currentIteration * minUpdateSize) {
			// Update progressbar
			setProggress(bytesOfCurrentIteration);

			currentIteration++;
			bytesOfCurrentIteration = 0;
			return false;
		}

		// Every path returns false; the result only signals that no caller action is needed.
		return false;
	}

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean canceled) {
		this.canceled = canceled;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ProgressUtils.OperationType getOperation() {
        return progressOperation;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public HashSet<String> getFilesToProcess() {
        return null;
    }

    @Override
    public HashMap<String, String[]> getFoldersAndFilesToProcess() {
        return null;
    }

    @Override
    public void setHigherLevelUpdater(ProgressUpdater updater) {
        // The cast throws ClassCastException for any updater other than ProgressFolderUpdater;
        // null is stored as is.
        ProgressFolderUpdater folderUpdater = (ProgressFolderUpdater) updater;
        this.folderUpdater = folderUpdater;
    }

    @Override
    public long getDataSize() {
        return fileSize;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void setInterruptReason(Enum interruptReason) {
        this.interruptReason = interruptReason;
    }

    @Override
    public void setExpectedFinalUpdatesSize(long fileSize) {
        this.expectedFileSize = fileSize;
    }

    @Override
    public Enum getInterruptReason() {
        return interruptReason;
    }

    @Override
    public boolean isModified() {
        return isModified;
    }

    @Override
    public void setModified(boolean modified) {
        isModified = modified;
    }

    /**
     * Example: 200 MB falls in the up-to-250 MB band and gets 15 steps; anything under 2 MB gets
     * 1.
     */
    private int getUpdateIterationsNum(long size) {
		if (size < 2 * MB) {
			return 1;
		} else if (size <= 10 * MB) {
			return 2;
		} else if (size <= 50 * MB) {
			return 5;
		} else if (size <= 100 * MB) {
			return 10;
		} else if (size <= 250 * MB) {
			return 15;
		} else {
			return 40;
		}
	}

    @Override
    public void setProgressByType(int progressBytes) {
        // Not in use here
    }

    public void updateAdapter() {

    }

}
