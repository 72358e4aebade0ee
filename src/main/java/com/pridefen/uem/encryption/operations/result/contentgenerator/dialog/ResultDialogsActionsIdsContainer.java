package com.pridefen.uem.encryption.operations.result.contentgenerator.dialog;

import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ResultDialogsActionsIdsContainer {
    private static final int DIALOG_SEED = 665;
    private static final int ACTIVITY_SEED = 667;

    /**
     * Returns unique id for 'close' action of result dialogs
     *
     * @return close actions ids
     */
    public int getCloseResultActionId(long finishTime) {
        // Same value as the close PendingIntent's request code.
        int id = ProgressUtils.generateIdFromTime(finishTime);

        return id;
    }

    public int getResultDialogId(long finishTime) {
        int id = ProgressUtils.generateIdFromTime(finishTime);
        // The XOR flips the bits set in the seed, so distinct ids stay distinct here; the AND below
        // keeps ids in 0..667. Id 3 gives 666 here and 3 below.
        id = id ^ DIALOG_SEED;

        return id;
    }

    public int getOpenActivityForResultActionId(long finishTime) {
        int id = ProgressUtils.generateIdFromTime(finishTime);
        id = id & ACTIVITY_SEED;

        return id;
    }
}
