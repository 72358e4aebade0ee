/*
 * Maps an operation type to a new notification content generator built with the given start time.
 * The instance is a lazily created singleton. Each call to getContentGenerator builds a new
 * generator, so state such as the canceling flag is not shared between callers.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.notification;

import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.CopyOperationProgressInfoGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.CreateFolderCloudOperationProgressInfoGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.DecryptOperationProgressInfoGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.DeleteOperationProgressInfoGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.DownloadOperationProgressInfoGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.EncryptOperationProgressInfoGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.MoveOperationProgressInfoGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.OpenOperationProgressInfoGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.RenameCloudOperationProgressInfoGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl.UploadOperationProgressInfoGen;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ContentGeneratorFactory {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static volatile ContentGeneratorFactory instance;

    private ContentGeneratorFactory() {
        // empty constructor
    }

    /**
     * Lazy creation. The first call builds the instance and later calls return the same one.
     */
    public final static ContentGeneratorFactory getInstance() {
        if (instance == null) {
            instance = new ContentGeneratorFactory();
        }

        return instance;
    }

    /**
     * Returns null for operation types not listed, for example SEND, so callers that call methods
     * on the result need a listed type.
     */
    public OperationProgressInfoGenerator getContentGenerator(ProgressUtils.OperationType operation, long startTime) {
        OperationProgressInfoGenerator generator = null;

        switch (operation) {
            case COPY:
                generator = new CopyOperationProgressInfoGen(startTime);
                break;
            case MOVE:
                generator = new MoveOperationProgressInfoGen(startTime);
                break;
            case UPLOAD:
                generator = new UploadOperationProgressInfoGen(startTime);
                break;
            case DOWNLOAD:
                generator = new DownloadOperationProgressInfoGen(startTime);
                break;
            case DELETION:
                generator = new DeleteOperationProgressInfoGen(startTime);
                break;
            // Upload after encryption shares the encryption generator, so both show the same
            // notification content.
            case ENCRYPTION:
            case UPLOAD_AFTER_ENCRYPTION:
                generator = new EncryptOperationProgressInfoGen(startTime);
                break;
            case DECRYPTION:
                generator = new DecryptOperationProgressInfoGen(startTime);
                break;
            case OPEN:
                generator = new OpenOperationProgressInfoGen(startTime);
                break;
            case CLOUD_RENAME:
                generator = new RenameCloudOperationProgressInfoGen(startTime);
                break;
            case CLOUD_CREATE_FOLDER:
                generator = new CreateFolderCloudOperationProgressInfoGen(startTime);
                break;
            // Leaves generator null, which is what the method returns.
            default:
                // no appropriate generator is found
                break;
        }
        return generator;
    }

}
