/*
 * Hands out a progress dialog content generator for an operation type through one lazily created,
 * shared factory. Each request builds a new generator bound to that type. Types without a case get
 * null, so callers must check the result before using it.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog;

import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.CopyProgressDialogContentGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.CreateFolderCloudProgressDialogContentGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.DecryptProgressDialogContentGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.DeleteProgressDialogContentGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.DownloadProgressDialogContentGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.EncryptProgressDialogContentGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.MoveProgressDialogContentGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.OpenProgressDialogContentGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.RenameCloudProgressDialogContentGen;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.dialog.impl.UploadProgressDialogContentGen;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ProgressDialogContentGeneratorFactory {

    /**
     * Holds the single instance once getInstance has run. The factory has no other state.
     */
    private static volatile ProgressDialogContentGeneratorFactory instance;

    private ProgressDialogContentGeneratorFactory() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ProgressDialogContentGeneratorFactory getInstance() {
        if (instance == null) {
            instance = new ProgressDialogContentGeneratorFactory();
        }
        return instance;
    }

    /**
     * Get ProgressDialogContentGenerator implementation for given operation type.
     *
     * @param type operation type.
     * @return ProgressDialogContentGenerator implementation if supported or null if such operation isn't supported.
     */
    public ProgressDialogContentGenerator getContentGenerator(ProgressUtils.OperationType type) {
        // Switching on a null type throws NullPointerException before any case is tried.
        switch (type) {
            case COPY:
                return new CopyProgressDialogContentGen(type);
            case MOVE:
                return new MoveProgressDialogContentGen(type);
            case UPLOAD:
                return new UploadProgressDialogContentGen(type);
            case DOWNLOAD:
                return new DownloadProgressDialogContentGen(type);
            case DELETION:
                return new DeleteProgressDialogContentGen(type);
            case ENCRYPTION:
                return new EncryptProgressDialogContentGen(type);
            // Encrypt-then-upload shows the encryption dialog, but the generator keeps
            // UPLOAD_AFTER_ENCRYPTION as its type. Its progress lookups therefore use that type,
            // and its cancel and hide request codes from the ID container are both 0.
            case UPLOAD_AFTER_ENCRYPTION:
                return new EncryptProgressDialogContentGen(type);
            case DECRYPTION:
                return new DecryptProgressDialogContentGen(type);
            case OPEN:
                return new OpenProgressDialogContentGen(type);
            case CLOUD_RENAME:
                return new RenameCloudProgressDialogContentGen(type);
            // The folder-creation generator replaces the base cancel action, so the 0 cancel code
            // from the ID container is not used there. Its hide code is still 0.
            case CLOUD_CREATE_FOLDER:
                return new CreateFolderCloudProgressDialogContentGen(type);
            default:
                return null;
        }
    }
}
