/*
 * Maps an operation type to the generator that supplies its result-dialog content, with each
 * generator built for one finish time. Callers take the single factory from getInstance and then
 * request a generator per finished operation. A null return means the type has no dialog content
 * here, either because the type itself was null or because the switch has no case for it.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.dialog;

import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.CopyResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.CreateFolderResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.DecryptResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.DeleteResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.DownloadResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.EncryptResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.MoveResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.OpenResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.RenameResultDialogContentGenerator;
import com.pridefen.uem.encryption.operations.result.contentgenerator.dialog.impl.UploadResultDialogContentGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ResultContentGeneratorFactory {

    /**
     * Lazily created shared instance; volatile makes a written reference visible to other threads
     * that read this field.
     */
    private static volatile ResultContentGeneratorFactory instance;

    private ResultContentGeneratorFactory() {

    }

    /**
     * Singleton
     */
    public static final ResultContentGeneratorFactory getInstance() {
        if (instance == null) {
            instance = new ResultContentGeneratorFactory();
        }
        return instance;
    }

    /**
     * Builds a new generator on every call, and its constructor loads the stored summary for
     * finishTime at once. A null type returns early because switching on a null enum would throw a
     * NullPointerException.
     */
    public ResultDialogContentGenerator getContentGenerator(long finishTime, ProgressUtils.OperationType operationType) {
        if (operationType == null) {
            return null;
        }
        switch (operationType) {
            case COPY:
                return new CopyResultDialogContentGenerator(finishTime);
            case MOVE:
                return new MoveResultDialogContentGenerator(finishTime);
            case DECRYPTION:
                return new DecryptResultDialogContentGenerator(finishTime);
            case ENCRYPTION:
                return new EncryptResultDialogContentGenerator(finishTime);
            // Uploads after encryption reuse the encryption generator, so they show the same
            // encryption-complete title as a plain ENCRYPTION result.
            case UPLOAD_AFTER_ENCRYPTION:
                return new EncryptResultDialogContentGenerator(finishTime);
            case UPLOAD:
                return new UploadResultDialogContentGenerator(finishTime);
            case DOWNLOAD:
                return new DownloadResultDialogContentGenerator(finishTime);
            case DELETION:
                return new DeleteResultDialogContentGenerator(finishTime);
            case OPEN:
                return new OpenResultDialogContentGenerator(finishTime);
            case CLOUD_RENAME:
                return new RenameResultDialogContentGenerator(finishTime);
            case CLOUD_CREATE_FOLDER:
                return new CreateFolderResultDialogContentGenerator(finishTime);
            // Any operation type without a case above gets no generator, and callers must handle
            // the null.
            default:
                return null;
        }
    }
}
