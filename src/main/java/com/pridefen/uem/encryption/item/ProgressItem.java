/*
 * Mutable progress counter for one path and operation: progress and totalProgress grow through the
 * add methods and are turned into percentages or scaled values. Identity rests only on path, so a
 * set or map holds one entry per path whatever its progress. Each scaled value first checks that
 * progress does not exceed the total, logging when it does, and gives 0 for an invalid state or a
 * zero total.
 */
package com.pridefen.uem.encryption.item;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ProgressItem {
    private long progress;

    private long totalProgress;

    private ProgressUtils.OperationType operation;

    private String path;

    /**
     * Progress comes in as an int and is widened to long. totalProgress starts at 0, so the scaled
     * values stay 0 until addTotalProgress runs.
     */
    public ProgressItem(String path, int progress) {
        super();
        this.path = path;
        this.progress = progress;
    }

    public ProgressItem(String path, int progress, ProgressUtils.OperationType operation) {
        this(path, progress);
        this.operation = operation;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the path, with null giving 0, to match equals.
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals a ProgressItem with the same
        // path.
        if (getClass() != obj.getClass())
            return false;
        ProgressItem other = (ProgressItem) obj;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }

    /**
     * @return the total
     */
    public long getTotalProgress() {
        return totalProgress;
    }

    /**
     * Positive value
     *
     * @param total
     */
    public void addTotalProgress(long total) {
        // Adds rather than sets, so repeated calls sum. For example, 100 and then 50 gives a total
        // of 150.
        this.totalProgress += total;
    }

    public void addProgress(long progress) {
        // Adds to the current progress. Exceeding the total makes isProgressValid false, and the
        // scaled getters then return 0.
        this.progress += progress;
    }

    public ProgressUtils.OperationType getOperation() {
        return operation;
    }

    public void setOperation(ProgressUtils.OperationType operation) {
        this.operation = operation;
    }

    public boolean isProgressValid() {
        // Equal values count as valid, so 10 of 10 passes and 11 of 10 fails and logs both
        // numbers.
        boolean result = progress <= totalProgress;

        if (!result) {
            Log.i("pridefen.encryption", getClass().getSimpleName() + " progress invalid, " +
                    "p" + progress + ", tp" + totalProgress);
        }

        return result;
    }

    public int getDefaultRelativeProgress() {
        if (isProgressValid() && totalProgress != 0) {
            // Integer percentage that truncates: progress 1 of 3 gives 100 / 3 = 33, and 3 of 3
            // gives 100.
            return (int) (progress * 100L / totalProgress);
        } else {
            return 0;
        }
    }

    public int getRelativeProgress(int multiplier) {
        // Same checks as the percentage, but scaled to the multiplier. For example, 5 of 20 with
        // multiplier 1000 gives 250. Every successful call logs its inputs.
        if (isProgressValid() && totalProgress != 0) {
            Log.i("pridefen.encryption",
                    getClass().getSimpleName() + ", getting relative progress for: " +
                            "c" + progress + ", t" + totalProgress + ", r" + multiplier);
            return (int) (progress * multiplier / totalProgress);
        } else {
            return 0;
        }
    }

    /**
     * Gives progress unchanged once it equals the total, otherwise one more. For example, 4 of 10
     * gives 5 and 10 of 10 gives 10.
     */
    public long getNormalizedProgress() {
        return progress == totalProgress ? progress : progress + 1;
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName()).append(": \n")
                .append("Path: ").append(path != null ? path : "").append(";\n")
                .append("Current progress: ").append(progress).append(";\n")
                .append("Total progress: ").append(totalProgress).append(";\n")
                .append("Operation: ").append(operation != null ? operation.name() : "")
                .toString();
    }
}
