/*
 * Maps a completed operation's type to the generator that builds its result notification, and
 * passes the start time through unchanged. Each call constructs a new generator, and since the
 * generator's constructor loads the stored result summary, that lookup runs on every call. The
 * factory holds no state, so one instance can serve any number of callers.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.notification;

import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.CopyResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.CreateFolderCloudResultContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.DecryptionResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.DeleteResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.DownloadResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.EncryptionResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.MoveResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.OpenResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.RenameCloudResultsContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl.UploadResultsContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * The factory creates concrete {@link OperationResultsContentGenerator} that according to type
 * of performed operation.
 */

public class ResultsContentGeneratorFactory {

    /**
     * @param type Type of operation.
     * @param time Start time of operation.
     * @return Concrete OperationResultsContentGenerator instance for notification.
     */
    public OperationResultsContentGenerator getContentGenerator(ProgressUtils.OperationType type,
                                                                long time) {
        // A null type throws NullPointerException here, because a Java switch on an enum
        // dereferences its argument.
        switch (type) {
            case ENCRYPTION:
                return new EncryptionResultsContentGenerator(time);
            // An upload that follows encryption reuses the encryption generator, so its
            // notification shows the encryption title and the encryption error icons.
            case UPLOAD_AFTER_ENCRYPTION:
                return new EncryptionResultsContentGenerator(time);
            case DECRYPTION:
                return new DecryptionResultsContentGenerator(time);
            case DELETION:
                return new DeleteResultsContentGenerator(time);
            case COPY:
                return new CopyResultsContentGenerator(time);
            case MOVE:
                return new MoveResultsContentGenerator(time);
            case UPLOAD:
                return new UploadResultsContentGenerator(time);
            case DOWNLOAD:
                return new DownloadResultsContentGenerator(time);
            case OPEN:
                return new OpenResultsContentGenerator(time);
            case CLOUD_RENAME:
                return new RenameCloudResultsContentGenerator(time);
            case CLOUD_CREATE_FOLDER:
                return new CreateFolderCloudResultContentGenerator(time);
            // Any operation type not listed above yields null, so callers must check the result
            // before they build a notification from it.
            default:
                return null;
        }
    }
}
