/*
 * Waits after a file operation ends by checking the file on disk and returning as soon as its
 * state matches what the operation should have produced. The encryption, decryption, deletion and
 * copy methods share one loop. Each pass checks cancellation through the progress updater, then
 * calls the matching private validator, and otherwise sleeps CHECK_INTERVAL_MS before trying
 * again. Validators throw IllegalArgumentException for a null or empty path or a negative size,
 * and that exception propagates out of the loop. Every call blocks the calling thread for up to
 * the whole wait.
 */
package com.pridefen.uem.encryption.operations.progress;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.updater.ProgressUpdater;
import com.pridefen.uem.encryption.utils.CryptoUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

//polls the storage until the result of a finished file operation is visible on it,
//giving up after MAX_SYNC_TIME_MS or when the operation is canceled

public class SDCardIOCompletionSyncronizer implements IOCompletionSynchronizer {

    /**
     * Used only for the mounted-storage checks in the validators.
     */
    private MediaManager mediaManager = MediaManager.getInstance();

    /**
     * The loop counter advances by 500 per pass against a limit of 10000, so at most 20 checks
     * run. The counter counts passes rather than measured time, so time spent inside a check adds
     * to the real wait.
     */
    private final long CHECK_INTERVAL_MS = 500l;
    private final long MAX_SYNC_TIME_MS = 10000l;

    /**
     * May be null. In that case cancellation is never checked, and only a matching file state or
     * the pass limit ends the wait.
     */
    private ProgressUpdater updater;

    public SDCardIOCompletionSyncronizer(ProgressUpdater progressUpdater) {
        updater = progressUpdater;
    }

    @Override
    public void synchronizeEncryption(String filePath, long expectedSize) {
        // Trace: the counter takes the values 0, 500, ..., 9500, which gives 20 passes. If the
        // file never matches, the last pass still sleeps before the loop exits, so the wait is
        // about 10 s in total.
        for (long totalTimeInviolds = 0; totalTimeInviolds < MAX_SYNC_TIME_MS; totalTimeInviolds += CHECK_INTERVAL_MS) {
            if ((updater != null) && updater.isCanceled())
                return;

            try {
                if (isFileEncryptionStateValid(filePath, expectedSize)) {
                    return;
                } else {
                    TimeUnit.MILLISECONDS.sleep(CHECK_INTERVAL_MS);
                }
            } catch (InterruptedException iException) {
                iException.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }

        }
    }

    @Override
    public void synchronizeDecryption(String filePath, long expectedSize) {
        for (long totalTimeInviolds = 0; totalTimeInviolds < MAX_SYNC_TIME_MS; totalTimeInviolds += CHECK_INTERVAL_MS) {

            if ((updater != null) && updater.isCanceled())
                return;

            try {
                if (isFileDecryptionStateValid(filePath, expectedSize)) {
                    return;
                } else {
                    TimeUnit.MILLISECONDS.sleep(CHECK_INTERVAL_MS);
                }
            } catch (InterruptedException iException) {
                iException.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }

        }
    }

    @Override
    public void synchronizeDeletion(String filePath) {
        for (long totalTimeInviolds = 0; totalTimeInviolds < MAX_SYNC_TIME_MS; totalTimeInviolds += CHECK_INTERVAL_MS){

            if((updater != null) && updater.isCanceled())
                return;

            try {
                if(isFileDeletionStateValid(filePath)){
                    return;
                }  else {
                    TimeUnit.MILLISECONDS.sleep(CHECK_INTERVAL_MS);
                }
            } catch (InterruptedException iException){
                iException.printStackTrace();
            }
        }
    }

    @Override
    public void synchronizeCopy(String filePath, long expectedSize) {
        for (long totalTimeInviolds = 0; totalTimeInviolds < MAX_SYNC_TIME_MS; totalTimeInviolds += CHECK_INTERVAL_MS){

            if((updater != null) && updater.isCanceled())
                return;

            try {
                if(isFileCopyStateValid(filePath, expectedSize)){
                    return;
                }  else {
                    TimeUnit.MILLISECONDS.sleep(CHECK_INTERVAL_MS);
                }
            } catch (InterruptedException iException){
                iException.printStackTrace();
            }
        }
    }

    @Override
    public void synchronizeMove(String filePath, long expectedSize) {

    }

    private boolean isFileEncryptionStateValid(String filePath,long expectedSize){
        if((filePath == null) || (filePath.isEmpty()))
            throw new IllegalArgumentException(" file path invalid");

        if(expectedSize < 0)
            throw new IllegalArgumentException(" expected size is invalid");

        File encryptedFile = new File(filePath);

        // Unmounted storage counts as valid, so the wait ends at once instead of polling a volume
        // that is not there.
        if(!mediaManager.checkStorageMounted(encryptedFile)){
            return true;
        }

        boolean encryptionSizeError = false;
        boolean encryptcontainsCryptoHeader =  CryptoUtils.isFileEncrypted(encryptedFile);
        Log.i("pridefen.encryption", getClass().getSimpleName() + ", file "
                + encryptedFile.getName() + ", length = "
                + encryptedFile.length() + ", encrypted = "
                +  encryptcontainsCryptoHeader + ", expectedLength = " + expectedSize);

        // Returns true only when CryptoUtils reports the file as encrypted and its length is
        // larger than expectedSize. For example, with expectedSize 1000, an encrypted 1040-byte
        // file ends the wait, while an encrypted 1000-byte file, or one not reported as encrypted,
        // keeps the loop polling.
        if(encryptcontainsCryptoHeader){
            if (encryptedFile.length() > expectedSize){
                encryptionSizeError = true;
            }
        } else {
            return false;
        }

        return encryptionSizeError;
    }

    private boolean isFileDecryptionStateValid(String filePath,long expectedSize){
        if((filePath == null) || (filePath.isEmpty()))
            throw new IllegalArgumentException(" file path invalid");

        if(expectedSize < 0)
            throw new IllegalArgumentException(" expected size is invalid");

        File encryptedFile = new File(filePath);

        if(!mediaManager.checkStorageMounted(encryptedFile)){
            return true;
        }

        boolean decryptionSizeError = false;
        boolean decryptcontainsCryptoHeader =  CryptoUtils.isFileDecrypted(encryptedFile);
        Log.i("pridefen.encryption", getClass().getSimpleName() + ", file "
                + encryptedFile.getName() + ", length = "
                + encryptedFile.length() + ", decrypted = "
                +  decryptcontainsCryptoHeader + ", expectedLength = " + expectedSize);

        // Returns true only when CryptoUtils reports the file as decrypted and its length equals
        // expectedSize exactly. For example, 2048 expected and 2048 on disk ends the wait, while
        // 2047 keeps the loop polling.
        if(decryptcontainsCryptoHeader){
            if (encryptedFile.length() == expectedSize){
                decryptionSizeError = true;
            }
        } else {
            return false;
        }

        return decryptionSizeError;
    }


    private boolean isFileDeletionStateValid(String filePath){
        if ((filePath == null)
                || (filePath.isEmpty())) {
            throw new IllegalArgumentException(" file path invalid");
        }

        File file = new File(filePath);

        // There is no mount check here, so a file that is absent for any reason counts as deleted.
        return !file.exists();

    }

    private boolean isFileCopyStateValid(String filePath, long srcFileSize){
        if ((filePath == null)
                || (filePath.isEmpty())) {
            throw new IllegalArgumentException(" file path invalid");
        }

        if (srcFileSize < 0) {
            throw new IllegalArgumentException(" source file size is invalid");
        }


        File copyDst = new File(filePath);
        if (!mediaManager.checkStorageMounted(copyDst)) {
            return true;
        }

        Log.i("pridefen.encryption", getClass().getSimpleName() + ", file " + copyDst.getName() + " exists = "
                + copyDst.exists() + ", length = " + copyDst.length());

        long copyDstSize = copyDst.length();

        // Both existence and an exact size match are required, so a destination still short of
        // srcFileSize keeps the loop polling. The exists() test matters for a 0-byte source,
        // because length() of a missing file is also 0.
        return (copyDst.exists()) && (copyDstSize == srcFileSize);
    }

    private boolean isFileMoveStateValid(String filePath, long srcFileSize){
        return true;
    }
}
