/*
 * Encrypts and decrypts files in place on internal or removable storage, and reports how a file's
 * stored key data relates to the keys the key manager holds. Each operation follows the same
 * steps. It checks preconditions, then builds or reads cryption metadata. It splits the file into
 * 2 MiB batches and deals them round-robin to at most one cipher per processor. It runs those
 * ciphers on a pool, or on the calling thread when there is only one. Finally it checks the
 * temporary output's length before deleting the source and renaming the output over it. Failures
 * inside an operation become conflict history entries through handleException, and the operation
 * returns null. The engine is a lazily created singleton, and each successful operation replaces
 * its one mutable field.
 */
package com.pridefen.uem.encryption.crypto.engine;

import android.content.Context;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.cmkey.RsaKey;
import com.pridefen.uem.encryption.crypto.engine.internals.BackgroundPriorityThreadFactory;
import com.pridefen.uem.encryption.crypto.engine.internals.BatchCipherCallable;
import com.pridefen.uem.encryption.crypto.engine.internals.BlockingFileWriter;
import com.pridefen.uem.encryption.crypto.engine.internals.CipherBatch;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.crypto.metadata.CryptionMetadata;
import com.pridefen.uem.encryption.crypto.metadata.FileAce;
import com.pridefen.uem.encryption.crypto.utils.Utils;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.enums.OperationResults;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.contractcollector.PerFileCryptionContract;
import com.pridefen.uem.encryption.operations.progress.IOCompletionSynchronizer;
import com.pridefen.uem.encryption.operations.progress.SDCardIOCompletionSyncronizer;
import com.pridefen.uem.encryption.storage.MediaManager;
import com.pridefen.uem.encryption.updater.ProgressUpdater;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;

/**
 * Class represent high level wrappers around core
 * functions of auto cryption engine.
 *
 */
public class AutoCryptionEngine {

    /**
     * Upper bound on parallel ciphers per file, read once at class load from the processor count.
     * The pools below are sized one thread larger than this.
     */
    protected static final int MAX_CIPHERS = Runtime.getRuntime().availableProcessors();
    /**
     * Volatile so that the double-checked locking in getInstance cannot hand another thread a
     * reference to an engine whose construction is not yet visible to it.
     */
    private static volatile AutoCryptionEngine cryptionManager = null;
    /**
     * Listen for i/o completion
     */
    private IOCompletionSynchronizer completionSynchronizer;

    /**
     * Getter method for singleton realization
     *
     * @return singleton instance
     */
    public static AutoCryptionEngine getInstance() {

        // The first check runs without the lock, so the common path never synchronizes. The second
        // check inside the lock stops two threads that both saw null from each creating an engine.
        if (cryptionManager == null) {
            synchronized (AutoCryptionEngine.class) {
                if (cryptionManager == null) {
                    cryptionManager = new AutoCryptionEngine();
                }
            }
        }

        return cryptionManager;
    }

    /**
     * Checks if file is encrypted and whether a present key can decrypt it
     *
     * @param file the filepath
     * @return cryption state, or the needed key length when such key is not generated
     */
    public int getFileCryptionStateExtended(String file) {

        // Starts at 1. The caller gets 1 when the file has no readable metadata, and also when the
        // ace lookup throws before any other value has been assigned.
        int fileState = 1;
        try {
            CryptionMetadata metadata = new CryptionMetadata();
            // A false read means the file carries no metadata at all. That is reported as 1, not
            // as an error.
            if (!metadata.read(file)) {
                return fileState;
            }
            // A state other than the mobile one is returned unchanged, so only mobile-encrypted
            // files reach the key checks below.
            int cryptionState = metadata.getCryptionState();
            if (cryptionState != CryptUser.ET_MOBILE) {
                return cryptionState;
            }

            // Timing covers only the key lookups. It is logged only when they finish without
            // throwing, because the catch returns before the log line.
            long st = System.currentTimeMillis();
            /*
                Obtain keyId from metadata
             */
            FileAce acceptingAce = metadata.getFileAce(CryptUser.DP_CP_SUBJECT_MOBILE);
            if (acceptingAce == null) {
                // Thrown into the local catch, which returns the still-unchanged 1.
                throw new IllegalArgumentException("No fileAces in file " + file + " were found");
            }

            /*
                make sure that a present key can decrypt the file
             */
            boolean hasKeyWithLength;
            // A key longer than 1024 bits is first looked up directly. If it is missing, the
            // 1024-bit keys decide the result: 0 when there are none at all, or the required
            // length when one of them shares the file's key hash.
            if (acceptingAce.getKeyId().getKeyLenght() > 1024) {
                hasKeyWithLength = KeyManager.getInstance()
                        .hasKey(acceptingAce.getKeyId());
                if (!hasKeyWithLength) {
                    // Only reached when the exact long key is absent. Holding no 1024-bit key at
                    // all is treated as having no key.
                    ArrayList<KeyId> keys = KeyManager.getInstance().getKeyIdsByLength(KeyStrength.k1024);
                    if (keys.size() == 0) {
                        // Set before throwing, so the catch below returns 0 for a device that
                        // holds no 1024-bit key.
                        fileState = 0;
                        throw new IllegalArgumentException("Key of length " +
                                acceptingAce.getKeyId().getKeyLenght() + " not exists");
                    }

                    boolean keyIsMastermode = false;
                    // Looks for a 1024-bit key whose hash equals the ace's hash over that key's
                    // hash length. A match means a related key is held, but not at the strength
                    // the file needs.
                    for (KeyId key : keys) {
                        keyIsMastermode = Utils.
                                compareArrays(key.getKeyHash(), acceptingAce.getKeyId().getKeyHash(), key.getLength());
                        if (keyIsMastermode) {
                            break;
                        }
                    }

                    // hasKey also requires equal hash lengths, so this can be false even where the
                    // loop above found a match.
                    hasKeyWithLength = hasKey(KeyStrength.k1024, acceptingAce.getKeyId());
                    // The required length reaches the caller through the catch. For example, an
                    // ace recording 2048 with only a matching 1024-bit key present yields 2048.
                    // checkDecryptPreconditions then reads that value as a higher-strength file
                    // because it exceeds 32.
                    if (keyIsMastermode) {
                        fileState = acceptingAce.getKeyId().getKeyLenght();
                        throw new IllegalArgumentException("Key of length " +
                                acceptingAce.getKeyId().getKeyLenght() + " is needed, but not generated");
                    }
                }

            } else {
                // a failed lookup of the 1024 key counts as no key
                fileState = 0;
                hasKeyWithLength = hasKey(KeyStrength.k1024, acceptingAce.getKeyId());
            }

            // 8 when one of the lookups found a matching key, 0 otherwise. A long key found
            // directly skips the inner block and lands here as 8.
            fileState = hasKeyWithLength ? 8 : 0;

            long diff = System.currentTimeMillis() - st;
            Log.i("pridefen.encryption", "Defining crypt state of " + file +
                    " has taken " + diff + " milliseconds");

        } catch (Exception e) {
            Log.i("encryption.cr.operation", "AutoCryptionengine.getFileCryptionState(): " + e.getLocalizedMessage());
            return fileState;
        }

        return fileState;
    }

    /**
     * Checks whether the file carries cryption metadata
     *
     * @param file the filepath
     * @return cryption state
     */
    public int getFileCryptionStateFast(String file) {

        // Only tests whether metadata is present, with no key checks and no full metadata read.
        // Returns 48 when metadata is found, and 1 when it is not or when any step throws.
        int fileState = 1;
        FileInputStream is = null;
        try {

            is = new FileInputStream(file);
            // The metadata test reads from the stream opened here, with the path passed alongside
            // it.
            if (new CryptionMetadata().hasMetadata(is, file)) {
                fileState = 48;
            }

        } catch (Exception e) {
            Log.i("encryption.cr.operation", "AutoCryptionengine.getFileCryptionState(): " + e.getLocalizedMessage());
        }
        // The stream is closed after the try, so it is released on both the normal and the error
        // path. A failing close is only printed.
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("pridefen.encryption", getClass().getSimpleName() + " cryption state fast of " + file + " is " + fileState);
        return fileState;
    }


    /**
     * Defines cryption state of the file, checking that a key
     * able to decrypt it is present.
     *
     * @param file the filepath
     * @return cryption state
     */
    public int getFileCryptionState(String file) {

        // Same starting value as the extended check: 1 for a file without metadata or without a
        // mobile ace.
        int fileState = 1;

        try {
            CryptionMetadata metadata = new CryptionMetadata();
            // Reads the full metadata, unlike the fast check, which only looks for its presence.
            if (!metadata.read(file)) {
                return fileState;
            }
            int cryptionState = metadata.getCryptionState();
            if (cryptionState != CryptUser.ET_MOBILE) {
                return cryptionState;
            }
            /*
                Obtain keyId from metadata
             */
            FileAce acceptingAce = metadata.getFileAce(CryptUser.DP_CP_SUBJECT_MOBILE);
            if (acceptingAce == null) {
                throw new IllegalArgumentException("No fileAces in file " + file + " were found");
            }

            /*
                make sure that a present key can decrypt the file
             */
            boolean hasKeyWithLength = false;
            // A long key must be held at exactly the strength the ace records. If it is missing, 0
            // is returned at once, without searching the 1024-bit keys for a related one. So,
            // unlike the extended check, this method never reports a required key length.
            if (acceptingAce.getKeyId().getKeyLenght() > 1024) {
                hasKeyWithLength = hasKey(KeyStrength.byValue(acceptingAce.getKeyId().getKeyLenght()),
                        acceptingAce.getKeyId());
                if (!hasKeyWithLength) {
                    return 0;
                }
            } else {
                // a failed lookup of the 1024 key counts as no key
                fileState = 0;
                hasKeyWithLength = hasKey(KeyStrength.k1024, acceptingAce.getKeyId());
                if (!hasKeyWithLength) {
                    return 0;
                }
            }

            // Only reached when one of the two lookups matched.
            fileState = 8;

        } catch (Exception e) {
            Log.i("pridefen.encryption", "AutoCryptionengine.getFileCryptionState(): " + e.getLocalizedMessage());

            return fileState;
        }

        return fileState;
    }

    /**
     * Passes when 95% of the usable space where the file's parent lives exceeds the file size. For
     * example, 10,000,000 usable bytes give 9,500,000, which allows files of up to 9,499,999
     * bytes. Only the file's own size is compared.
     */
    private boolean hasEnougthSpace(File file) {

        File sd = file.getParentFile();
        long fileSize = file.length();
        double possibleUsableSpace = (double) sd.getUsableSpace() * 0.95;

        return possibleUsableSpace > fileSize;
    }

    /**
     * Linear search through the key manager's ids of the given strength. A match needs equal hash
     * lengths and equal hashes over that length. An empty list gives false.
     */
    private boolean hasKey(KeyStrength keyStrength, KeyId keyId) {

        boolean hasKey = false;
        ArrayList<KeyId> keys = KeyManager.getInstance().getKeyIdsByLength(keyStrength);
        for (KeyId key : keys) {
            if (key.getLength() == keyId.getLength() &&
                    Utils.compareArrays(key.getKeyHash(), keyId.getKeyHash(), key.getLength())) {
                hasKey = true;
                break;
            }
        }

        return hasKey;
    }

    /**
     * Permanent-mode encryption. Writes an encrypted copy plus metadata to a temporary path, then
     * replaces the source with it under the source name plus ".espe". Returns that new name, or
     * null on failure or cancellation. A file already decryptable with the chosen key is left
     * alone, and its current name is returned.
     */
    public String encryptPE(String filePath, ProgressUpdater updater, KeyId keyId) {
        OperationResults operationResult = OperationResults.RESULT_FAIL;
        Context context = EncryptionApplication.getAppContext();
        KeyStrength strength = PreferenceUtils.getEncryptionKeyStrength(context);
        File targetFile = new File(filePath);

        String targetFileName = targetFile.getName();
        BlockingFileWriter destinationWriter = null;

        try {
            /*
                Preconditions
             */

            RsaKey activeKey = null;
            // A caller-supplied id fixes both the key and the strength, overriding the preferred
            // strength read above. Without one, the active mobile key is paired with the id for
            // the preferred strength.
            if (keyId != null) {
                activeKey = KeyManager.getInstance().getKeyById(keyId);
                strength = KeyStrength.byValue(keyId.getKeyLenght());
            } else {
                activeKey = KeyManager.getInstance().getActiveMobileKey();
                keyId = KeyManager.getInstance().getKeyId(strength);
            }

            // Runs before the already-encrypted test below. A file encrypted under a foreign key,
            // or recorded in another mode, therefore throws here instead of taking the early
            // return.
            checkEncryptPreconditions(targetFile, activeKey, keyId);


            // A file already decryptable with the chosen key counts as done. The updater is told
            // the full size with nothing modified, and the unchanged name is returned.
            if (CryptoUtils.isFileEncrypted(targetFile)) {
                if (keyId != null) {
                    if (CryptoUtils.isFileDecryptableWithKey(targetFile, keyId)) {
                        if (updater != null) {
                            // The int cast stays in range because the preconditions reject files
                            // over Integer.MAX_VALUE bytes.
                            updater.checkSize((int) targetFile.length());
                            updater.setModified(false);
                        }
                        return targetFile.getName();
                    }
                } else if (CryptoUtils.isFileDecryptable(targetFile)) {
                    if (updater != null) {
                        updater.checkSize((int) targetFile.length());
                        updater.setModified(false);
                    }
                    return targetFile.getName();
                }
            }


            /*
                Initialize metadata blank
             */
            CryptionMetadata metadata = new CryptionMetadata();
            // Marks the metadata as permanent. encryptME leaves this flag unset, which is the only
            // metadata difference between the two modes here.
            metadata.setPermanentEncryption(true);
            /*
                Metadata contains file original size
                used later, when decrypting the file
                to truncate it to initial size
             */
            metadata.setFileOriginalSize(targetFile.length());
            metadata.setCryptionAlgorithm((short) 1);
            /*
                Create new fileAce, assign subject key sequentially
             */
            FileAce triggerFileAce = new FileAce(strength);
            triggerFileAce.setKeyId(keyId);
            metadata.addFileAce(triggerFileAce);
            // true selects the encryption form of the temporary output path. decryptUniversal
            // passes false.
            String destFilePath = CryptoUtils.getDestCryptFilePath(filePath, true);
            // One writer is shared by every cipher created below. Each cipher writes its own
            // batches through it at their own positions.
            destinationWriter = new BlockingFileWriter(destFilePath, context);

            // Falls back to the on-disk length when the recorded size is zero. For an empty file
            // both are zero, which gives no batches.
            long totalBytesLeft = metadata.getFileOriginalSize() == 0 ? targetFile.length() : metadata.getFileOriginalSize();
            long batchSize = 2097152L;


            // Ceiling division by 2 MiB. For example, 5,242,880 bytes gives 2 full batches plus a
            // 1,048,576-byte remainder, so 3 batches.
            int batchesCount = (int) (totalBytesLeft / batchSize + (totalBytesLeft % batchSize != 0 ? 1 : 0));
            List<BatchCipherCallable> ciphers = new ArrayList<>();
            // At most one cipher per batch. With 8 processors and 3 batches this gives 3 ciphers;
            // with 2 processors and 3 batches, 2 ciphers. The latch counts ciphers, not batches.
            int threadsCount = MAX_CIPHERS;
            if (batchesCount <= threadsCount) {
                threadsCount = batchesCount;
            }
            CountDownLatch latch = new CountDownLatch(threadsCount);

            if (threadsCount != 0) {
                for (int index = 0; index < threadsCount; ++index) {

                    // Each cipher gets its own context, acquired and initialized from the same
                    // metadata, ace and key. All ciphers share the one writer. The block size is
                    // read back after initCipherFull.
                    FileCryptContext fCryptContext = new FileCryptContext();
                    boolean ready = fCryptContext.acquire(metadata, triggerFileAce, activeKey);
                    if (!ready) {
                        throw new ESOperationException(ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(),
                                "Key initiation failed due internal error");
                    }
                    // true is the encrypt direction; decryptUniversal passes false.
                    fCryptContext.initCipherFull(metadata, true);
                    int optimalBatchSize = metadata.getCryptionBlockSize();
                    BatchCipher bCipher = new BatchCipher(fCryptContext, filePath,
                            destinationWriter, optimalBatchSize,
                            true, updater, index);
                    // Every callable receives the same latch, whose count equals the number of
                    // ciphers.
                    ciphers.add(new BatchCipherCallable(bCipher, latch));
                }

                for (int i = 0; i < batchesCount; i++) {

                    // Only the second CipherBatch position is shifted by the user file offset;
                    // decryption passes the two the other way round. On the last batch, batchSize
                    // is cut to the remainder only after its offset is taken. In the
                    // 5,242,880-byte example, batch 2 therefore starts at 4,194,304 and is
                    // 1,048,576 bytes long.
                    long batchOffset = i * batchSize;
                    batchOffset += metadata.getUserFileOffset();
                    if (i == batchesCount - 1) {
                        batchSize = totalBytesLeft - i * batchSize;
                    }
                    CipherBatch batch = new CipherBatch(i * 2097152L, batchOffset, batchSize);
                    int batchIndex = 0;
                    if (threadsCount > 1) {
                        // Round robin: batch i goes to cipher i mod threadsCount. With 2 ciphers
                        // and 3 batches, cipher 0 gets batches 0 and 2, and cipher 1 gets batch 1.
                        batchIndex = i % threadsCount;
                    }
                    ciphers.get(batchIndex).getCipher().getBatches().add(batch);

                }
            } else {
                // requires to check if account's key pair is working currently

                FileCryptContext fCryptContext = new FileCryptContext();
                // No cipher is created in this branch. The steps below only dispose the writer and
                // write metadata for the empty file.
                boolean ready = fCryptContext.acquire(metadata, triggerFileAce, activeKey);
                if (!ready) {
                    throw new ESOperationException(ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(),
                            "Key initiation failed due internal error");
                }
            }

            if (ciphers.size() > 1) {
                // The pool has one thread more than the largest possible number of ciphers, so
                // every submitted callable can start at once. await returns when the shared latch
                // reaches zero. An interrupted wait throws InterruptedException, which
                // handleException records as an interruption.
                ThreadPoolExecutor service = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_CIPHERS + 1, new BackgroundPriorityThreadFactory());

                for (BatchCipherCallable cipher : ciphers) {
                    service.submit(cipher);
                }
                latch.await();
                service.shutdown();

                // A null result also counts as failure. The callable's own exception is rethrown
                // when it has one, so handleException can classify it; otherwise a generic
                // encryption failure is raised.
                for (BatchCipherCallable fu : ciphers) {
                    if (fu.getResult() == null || fu.getResult().equals(Boolean.FALSE)) {
                        if (fu.getException() != null) {
                            throw fu.getException();
                        } else {
                            throw new ESOperationException(
                                    ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(),
                                    "InternalStorage critical error has occurred");
                        }

                    }
                }
            } else if (ciphers.size() == 1) {
                // A single cipher runs on the calling thread, without the pool or the latch.
                Log.i("encryption.cr.operation", getClass().getSimpleName() + " single batch cryption");
                if (!ciphers.get(0).getCipher().cipher()) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(),
                            "InternalStorage critical error has occurred");
                }
            }


            ciphers.clear();
            // The writer is disposed before the metadata is written to the same path. The finally
            // block disposes it again only if it is still undisposed.
            destinationWriter.dispose();


            // A cancellation noticed here returns null before the metadata is written and before
            // the source file is touched.
            if (updater != null && updater.isCanceled()) {
                if (!destinationWriter.isDisposed()) {
                    destinationWriter.dispose();
                }
                return null;
            }


            if (!metadata.writeToFile(destFilePath)) {
                operationResult = OperationResults.RESULT_FAIL;
            } else operationResult = OperationResults.RESULT_SUCCESS;

            long start = System.nanoTime();
            // The ".espe" suffix is added only once; a name already ending in it is kept as it is.
            if (!targetFileName.endsWith(".espe")) {
                targetFileName = targetFileName + ".espe";
                targetFileName.replaceAll("..", ".");
            }

            if (destFilePath != null) {

                boolean lengthCondition = false;

                // Above API 18, a file outside internal storage is reached through a DocumentFile.
                // Everything else goes through java.io.File, which has its own length rule and
                // rename handling.
                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && !PridefenFileUtils.isFileOnInternalStorage(targetFile))) {

                    if (updater != null && updater.isCanceled()) {
                        if (!destinationWriter.isDisposed()) {
                            destinationWriter.dispose();
                        }
                        return null;
                    }

                    // The temporary path is resolved to a DocumentFile. Null means it is gone,
                    // which is reported as TEMP_TARGET_FILE_GONE before anything is deleted.
                    DocumentFile destTempFile = PridefenFileUtils.getDocumentFileFromPath(destFilePath, context);

                    if (destTempFile == null) {
                        throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_GONE.name(),
                                "temp target file not found in the end of operation");
                    }

                    // The temporary output must be at least the source size plus the user file
                    // offset. For example, a 5,242,880-byte source with an offset of 512 needs
                    // 5,243,392 bytes or more. Only then is the source deleted.
                    lengthCondition = destTempFile.length() >= (targetFile.length() + metadata.getUserFileOffset());

                    if (lengthCondition) {
                        if (updater != null && updater.isCanceled()) {
                            if (!destinationWriter.isDisposed()) {
                                destinationWriter.dispose();
                            }
                            return null;
                        }

                        // The source is deleted before the rename. A failed rename in this branch
                        // is only logged, and the result stays successful.
                        if (!PridefenFileUtils.deleteFileWithSync(filePath, context)) {
                            throw new ESOperationException(ConflictItem.ConflictReason.SRC_FILE_NOT_DELETED.name(),
                                    "Delete source file failed");
                        }

                        if (!destTempFile.renameTo(targetFileName)) {
                            Log.w("encryption.cr.operation", "Rename of " + destTempFile.getName()
                                    + " to " + targetFile.getName() + " failed");
                        }
                        PridefenFileUtils.runMediaScanner(targetFile.getPath());
                    } else {
                        operationResult = OperationResults.RESULT_FAIL;
                        Log.w("encryption.cr.operation", "replacement of original file ERROR,  lengthCondition = " + lengthCondition);
                        throw new ESOperationException(ConflictItem.ConflictReason.ERROR_100.name(),
                                "length condition check not passed. Original file size: " + targetFile.length() +
                                        " trailerOffset: " + metadata.getTrailerOffset() + " destTempFile size: " + destTempFile.length());
                    }
                } else {
                    File destFile = new File(destFilePath);
                    // A missing temporary file stops the operation before the source is deleted.
                    if (!destFile.exists()) {
                        throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_GONE.name(),
                                "temp target file not found in the end of operation");
                    }
                    // This branch compares against the trailer offset, not the user file offset. A
                    // failed rename here throws instead of only being logged.
                    lengthCondition = destFile.length() >= (targetFile.length() + metadata.getTrailerOffset());
                    if (lengthCondition) {
                        if (!PridefenFileUtils.deleteFileWithSync(targetFile.getPath(), context)) {
                            throw new ESOperationException(ConflictItem.ConflictReason.SRC_FILE_NOT_DELETED.name(),
                                    "Delete source file failed");
                        }
                        // The new name is resolved in the source's directory, so the encrypted
                        // file stays beside where the source was.
                        File newFile = new File(targetFile.getParent(), targetFileName);
                        targetFileName = newFile.getName();
                        if (destFile.renameTo(newFile)) {
                            PridefenFileUtils.runMediaScanner(targetFile.getPath());
                            long finish = System.nanoTime();
                            double resultTime = (double) (finish - start) / (1000 * 1000);
                            Log.w("encryption.cr.operation", "replacement of original file took " + resultTime + " miliseconds");
                        } else {
                            throw new ESOperationException(ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(),
                                    "Rename of temp file failed");
                        }
                    } else {
                        operationResult = OperationResults.RESULT_FAIL;
                        Log.w("encryption.cr.operation", "replacement of original file ERROR,  lengthCondition = " + lengthCondition);
                        throw new ESOperationException(ConflictItem.ConflictReason.ERROR_100.name(),
                                "length condition check not passed. Original file size: " + targetFile.length() +
                                        " trailerOffset: " + metadata.getTrailerOffset() + " destTempFile size: " + destFile.length());
                    }
                }

            }

            // Only a positive result passes the new path and the original size to a fresh
            // synchronizer. It replaces the one stored by any earlier operation on this shared
            // instance.
            if (operationResult.isPositiveResult()) {
                File targetFileNew = new File(targetFile.getParent(), targetFileName);
                completionSynchronizer = new SDCardIOCompletionSyncronizer(updater);
                completionSynchronizer.synchronizeEncryption(targetFileNew.getPath(), metadata.getFileOriginalSize());
            }

        } catch (Exception myException) {
            // Every failure, including a rethrown callable exception and an interrupted wait, is
            // recorded as a conflict against the source path, and the method returns null.
            handleException(myException, filePath, ProgressUtils.OperationType.ENCRYPTION);
            operationResult = OperationResults.RESULT_FAIL;
        } finally {
            // Releases the writer on every path, including the early returns for cancellation.
            if (destinationWriter != null && !destinationWriter.isDisposed()) {
                destinationWriter.dispose();
            }
        }

        return operationResult.equals(OperationResults.RESULT_SUCCESS) ? targetFileName : null;
    }

    /**
     * Tries decryption with a series of candidate keys, stopping at the first that yields a name.
     * With an id, the candidates are the ids returned by searchKeyIdsByKeyHash13_3 for its
     * getKeyHash13_3 value, while the key object stays the one for the given id. Without an id,
     * every key of the preferred strength is tried with a null id. An empty candidate list returns
     * null with nothing recorded.
     */
    private String decryptUniversalPrepare(String filePath, ProgressUpdater updater, KeyId keyId, CryptionMetadata cryptionMetadata) {
        String name = null;
        if (keyId != null) {
            Iterator<KeyId> keyIdIterator = KeyManager.getInstance().searchKeyIdsByKeyHash13_3(keyId.getKeyHash13_3())
                    .iterator();
            RsaKey activeKey = KeyManager.getInstance().getKeyById(keyId);
            while (keyIdIterator.hasNext()) {
                KeyId id = keyIdIterator.next();
                try {
                    // The last argument tells decryptUniversal whether another candidate follows.
                    // Only the final attempt records a conflict there.
                    name = decryptUniversal(filePath, updater, id, activeKey, cryptionMetadata, keyIdIterator.hasNext());
                    if (name != null) {
                        break;
                    }
                } catch (Exception e) {
                    // An exception from an earlier candidate is dropped so the next one can be
                    // tried. Only the last candidate's exception propagates.
                    if (!keyIdIterator.hasNext()) {
                        throw e;
                    }
                }
            }
        } else {
            // The strength comes from preferences through the updater's context, so this branch
            // needs a non-null updater.
            Context context = updater.getContext();
            KeyStrength strength = PreferenceUtils.getEncryptionKeyStrength(context);
            Iterator<RsaKey> iterator = KeyManager.getInstance().getKeysByLength(strength).iterator();
            while (iterator.hasNext()) {
                RsaKey activeKey = iterator.next();
                try {
                    name = decryptUniversal(filePath, updater, null, activeKey, cryptionMetadata, iterator.hasNext());
                    if (name != null) {
                        break;
                    }
                } catch (Exception e) {
                    if (!iterator.hasNext()) {
                        throw e;
                    }
                }
            }
        }

        return name;
    }

    /**
     * Decrypts one file with one candidate key into a temporary output, and truncates it to the
     * recorded original size. On a passing length check it replaces the source, dropping ".espe"
     * from permanent-mode names. Returns the resulting name, or null on failure or cancellation.
     * The metadata is the caller's already-read object, and its aces are cleared after ciphering.
     */
    private String decryptUniversal(String filePath, ProgressUpdater updater, KeyId keyId,
                                    RsaKey activeKey, CryptionMetadata metadata, Boolean moreKeysLeft) {

        OperationResults operationResult = OperationResults.RESULT_FAIL;
        Context context = EncryptionApplication.getAppContext();
        // Read separately from the passed metadata. It is null when the file has no readable
        // metadata.
        EncryptionMode encryptionMode = getFileEncryptionMode(filePath);
        File srcFile = new File(filePath);
        BlockingFileWriter destinationWriter = null;
        String targetFileName = null;
        try {
            /*
                Preconditons
             */
            checkDecryptPreconditions(srcFile, activeKey, keyId);

            // source file shorter than its original size is corrupted
            if (srcFile.length() < metadata.getFileOriginalSize()) {
                throw new ESOperationException(
                        ConflictItem.ConflictReason.SOURCE_FILE_CORRUPTED.name(),
                        "Length condition check failed. File length = " + srcFile.length() +
                                " size in metadata = " + metadata.getFileOriginalSize(), false);
            }

            if (updater != null) {
                // Tells the updater to expect the original size, not the encrypted length, as the
                // final amount.
                updater.setExpectedFinalUpdatesSize(metadata.getFileOriginalSize());
            }

            FileAce fileAce = metadata.getFileAce(CryptUser.DP_CP_SUBJECT_MOBILE);
            // With no explicit id, the key comes from the file's own ace. It replaces the
            // activeKey passed in, which then served only the precondition check.
            if (keyId == null) {
                if (fileAce == null) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.DECRYPTION_FAILED.name(),
                            "No key info in metadata of " + filePath);
                }
                // A non-positive recorded length falls back to 1024-bit strength. The strength is
                // only used for the null check below.
                KeyStrength strength = fileAce.getKeyId().getKeyLenght() > 0 ?
                        KeyStrength.byValue(fileAce.getKeyId().getKeyLenght()) : KeyStrength.k1024;
                activeKey = null;
                // key lengths up to 1024 are treated as 1024
                if (fileAce.getKeyId().getKeyLenght() <= 1024) {
                    fileAce.getKeyId().setKeyLenght(1024);
                }
                KeyId fileKeyId = fileAce.getKeyId();
                if (fileKeyId != null && strength != null) {
                    activeKey = KeyManager.getInstance().getKeyById(fileKeyId);
                    if (activeKey == null) {
                        throw new ESOperationException(
                                ConflictItem.ConflictReason.NO_ENCRYPT_KEY.name(),
                                "No encryption key to decrypt file");
                    }
                } else {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.UNKNOWN.name(),
                            "Error reading key info from file  " + filePath);
                }
            }

            String destFilePath = CryptoUtils.getDestCryptFilePath(filePath, false);
            // As in encryption, one writer is shared by all ciphers.
            destinationWriter = new BlockingFileWriter(destFilePath, context);

            // Unlike encryption, the size comes only from the metadata with no fallback. A
            // recorded size of zero therefore gives no batches and an empty output.
            long totalBytesLeft = metadata.getFileOriginalSize();
            long batchSize = 2097152L;
            int batchesCount = (int) (totalBytesLeft / batchSize + (totalBytesLeft % batchSize != 0 ? 1 : 0));
            List<BatchCipherCallable> ciphers = new ArrayList<>();

            // Same cap as in encryption, written as the smaller of MAX_CIPHERS and batchesCount.
            int threadsCount = MAX_CIPHERS > batchesCount ? batchesCount : MAX_CIPHERS;
            CountDownLatch latch = new CountDownLatch(threadsCount);
            FileCryptContext fCryptContext;

            if (threadsCount != 0) {
                for (int index = 0; index < threadsCount; ++index) {
                    fCryptContext = new FileCryptContext();
                    boolean ready = fCryptContext.acquire(metadata, fileAce, activeKey);
                    if (!ready) {
                        throw new ESOperationException(
                                ConflictItem.ConflictReason.DECRYPTION_FAILED.name(),
                                "Key initiation failed due internal error");
                    }
                    // false sets the decrypt direction on each cipher's own context.
                    fCryptContext.initCipherFull(metadata, false);
                    int optimalBatchSize = metadata.getCryptionBlockSize();
                    BatchCipher bCipher = new BatchCipher(fCryptContext, filePath, destinationWriter,
                            optimalBatchSize, false, updater, index);
                    ciphers.add(new BatchCipherCallable(bCipher, latch));
                }

                for (int i = 0; i < batchesCount; i++) {
                    long batchOffset = i * batchSize;
                    // CipherBatch positions are the reverse of encryption's: the position shifted
                    // by the user file offset comes first, the plain one second. The last batch
                    // again keeps the full 2 MiB step for its offset before its size is cut.
                    batchOffset = metadata.getUserFileOffset() + batchOffset;
                    if (i == batchesCount - 1) {
                        batchSize = totalBytesLeft - i * batchSize;
                    }
                    CipherBatch batch = new CipherBatch(batchOffset, i * 2097152L, batchSize);
                    int batchIndex = 0;
                    if (threadsCount > 1) {
                        batchIndex = i % threadsCount;
                    }
                    ciphers.get(batchIndex).getCipher().getBatches().add(batch);
                }
            } else {
                fCryptContext = new FileCryptContext();
                boolean ready = fCryptContext.acquire(metadata, fileAce, activeKey);
                if (!ready) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.DECRYPTION_FAILED.name(),
                            "Key initiation failed due internal error");
                }
            }

            if (ciphers.size() > 1) {
                ThreadPoolExecutor service = (ThreadPoolExecutor) Executors.newFixedThreadPool(
                        MAX_CIPHERS + 1, new BackgroundPriorityThreadFactory());
                for (BatchCipherCallable cipher : ciphers) {
                    service.submit(cipher);
                }
                latch.await();
                service.shutdown();

                for (BatchCipherCallable fu : ciphers) {
                    if (fu.getResult() == null || fu.getResult().equals(Boolean.FALSE)) {
                        // Unlike encryption, a callable's own exception is not rethrown. Every
                        // failed or null result becomes the same decryption failure.
                        throw new ESOperationException(
                                ConflictItem.ConflictReason.DECRYPTION_FAILED.name(),
                                "InternalStorage critical error has occured");
                    }
                }
            } else if (ciphers.size() == 1) {
                Log.i("encryption.cr.operation", getClass().getSimpleName() + " single batch cryption");
                if (!ciphers.get(0).getCipher().cipher()) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.DECRYPTION_FAILED.name(),
                            "InternalStorage critical error has occured");
                }
            }

            // Success is set here, before the length checks below can turn it back into failure.
            operationResult = OperationResults.RESULT_SUCCESS;
            ciphers.clear();
            metadata.deleteAllFileAces();

            // Runs before dispose, so the trim goes through the still-open writer.
            destinationWriter.truncate(metadata.getFileOriginalSize());
            destinationWriter.dispose();
            long start = System.nanoTime();
            targetFileName = srcFile.getName();
            if (destFilePath != null) {
                boolean lengthCondition = false;

                // Same storage split as encryption: a DocumentFile above API 18 off internal
                // storage, java.io.File otherwise.
                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && !PridefenFileUtils.isFileOnInternalStorage(srcFile))) {

                    if (updater != null && updater.isCanceled()) {
                        if (!destinationWriter.isDisposed()) {
                            destinationWriter.dispose();
                        }
                        return null;
                    }
                    DocumentFile destTempFile = PridefenFileUtils.getDocumentFileFromPath(destFilePath, context);
                    // The decrypted output must be shorter than the source. The trailer offset may
                    // also exceed the output length by less than one sector. For example, a
                    // trailer offset of 5,243,392 and a 5,242,880-byte output differ by 512, which
                    // passes with a 4,096-byte sector.
                    lengthCondition = destTempFile != null && destTempFile.length() < srcFile.length() &&
                            (metadata.getTrailerOffset() - destTempFile.length() < metadata.getSectorSize());
                    if (destTempFile != null && lengthCondition) {

                        // Only permanent-mode files lose the ".espe" suffix; mobile-mode files
                        // keep their name.
                        if (encryptionMode.equals(EncryptionMode.Permanent)) {
                            if (srcFile.getName().endsWith(".espe")) {
                                targetFileName = StringUtils.removeEnd(targetFileName, ".espe");
                            }
                        }

                        if (updater != null && updater.isCanceled()) {
                            if (!destinationWriter.isDisposed()) {
                                destinationWriter.dispose();
                            }
                            return null;
                        }
                        // In this branch a failed delete throws, while a failed rename is only
                        // logged.
                        if (!PridefenFileUtils.deleteFileWithSync(filePath, context)) {
                            throw new ESOperationException(ConflictItem.ConflictReason.SRC_FILE_NOT_DELETED.name(),
                                    "Delete source file failed");
                        }
                        if (!destTempFile.renameTo(targetFileName)) {
                            Log.w("encryption.cr.operation", "Rename of " + destTempFile.getName()
                                    + " to " + srcFile.getName() + " failed");
                        }
                    } else {
                        operationResult = OperationResults.RESULT_FAIL;
                        Log.w("encryption.cr.operation", "replacement of original file ERROR,  lengthConditionFailed = " + lengthCondition);
                    }
                } else {
                    File destTempFile = new File(destFilePath);
                    lengthCondition = destTempFile.length() < srcFile.length() && (metadata.getTrailerOffset() - destTempFile.length() < metadata.getSectorSize());
                    // Here existence is tested together with the length rule, and a failed test
                    // marks failure without throwing.
                    if (destTempFile.exists() && lengthCondition) {

                        if (encryptionMode.equals(EncryptionMode.Permanent)) {
                            if (srcFile.getName().endsWith(".espe")) {
                                targetFileName = StringUtils.removeEnd(targetFileName, ".espe");
                            }
                        }
                        // The target name is resolved in the source's directory after the suffix
                        // handling above.
                        File targetFile = new File(srcFile.getParent(), targetFileName);
                        PridefenFileUtils.deleteFileWithSync(srcFile.getPath(), context);
                        if (destTempFile.renameTo(targetFile)) {
                            long finish = System.nanoTime();
                            double resultTime = (double) (finish - start) / (1000 * 1000);
                            Log.w("encryption.cr.operation", "replacement of original file took " + resultTime + " milliseconds");
                        }
                    } else {
                        operationResult = OperationResults.RESULT_FAIL;
                        Log.w("encryption.cr.operation", "replacement of original file ERROR,  lengthConditionFailed = " + lengthCondition);
                    }
                }
            }
            // A fresh synchronizer receives the final path and the original size, as in
            // encryption.
            if (operationResult.isPositiveResult()) {
                File targetFile = new File(srcFile.getParent(), targetFileName);
                completionSynchronizer = new SDCardIOCompletionSyncronizer(updater);
                completionSynchronizer.synchronizeDecryption(targetFile.getPath(), metadata.getFileOriginalSize());
            }

        } catch (Exception myException) {
            // Earlier attempts fail silently so the next candidate can be tried. Only the last one
            // records a conflict, using the updater's operation type.
            if (!moreKeysLeft) {
                handleException(myException, srcFile.getPath(), updater.getOperation());
                operationResult = OperationResults.RESULT_FAIL;
            }
        } finally {
            if (destinationWriter != null && !destinationWriter.isDisposed()) {
                destinationWriter.dispose();
            }
        }
        return operationResult.equals(OperationResults.RESULT_SUCCESS) ? targetFileName : null;
    }

    /**
     * Mobile-mode encryption. Same flow as encryptPE, but the key comes from getKeyId13_3 for the
     * preferred strength, the permanent flag stays unset, and the encrypted output replaces the
     * source under the same name. Returns that name, or null on failure or cancellation.
     */
    public String encryptME(String filePath, ProgressUpdater updater, KeyId keyId) {
        OperationResults operationResult = OperationResults.RESULT_FAIL;
        Context context = EncryptionApplication.getAppContext();
        KeyStrength strength = PreferenceUtils.getEncryptionKeyStrength(context);
        File targetFile = new File(filePath);
        BlockingFileWriter destinationWriter = null;

        try {
            /*
                Preconditions
             */

            RsaKey activeKey = null;
            if (keyId != null) {
                activeKey = KeyManager.getInstance().getKeyById(keyId);
                strength = KeyStrength.byValue(keyId.getKeyLenght());
            } else {
                // Without an id, the id is chosen first and the key is resolved from it. encryptPE
                // instead takes the active mobile key and the id separately.
                keyId = KeyManager.getInstance().getKeyId13_3(strength);
                activeKey = KeyManager.getInstance().getKeyById(keyId);
            }

            // As in encryptPE, this runs before the already-encrypted early return below.
            checkEncryptPreconditions(targetFile, activeKey, keyId);

            if (CryptoUtils.isFileEncrypted(targetFile)) {
                if (keyId != null) {
                    if (CryptoUtils.isFileDecryptableWithKey(targetFile, keyId)) {
                        if (updater != null) {
                            updater.checkSize((int) targetFile.length());
                            updater.setModified(false);
                        }
                        return targetFile.getName();
                    }
                } else if (CryptoUtils.isFileDecryptable(targetFile)) {
                    if (updater != null) {
                        updater.checkSize((int) targetFile.length());
                        updater.setModified(false);
                    }
                    return targetFile.getName();
                }
            }

            /*
                Initialize metadata blank
             */
            CryptionMetadata metadata = new CryptionMetadata();
            /*
                Metadata contains file original size
                used later, when decrypting the file
                to truncate it to initial size
             */
            metadata.setFileOriginalSize(targetFile.length());
            metadata.setCryptionAlgorithm((short) 1);
            /*
                Create new fileAce, assign subject key sequentially
             */
            FileAce triggerFileAce = new FileAce(strength);
            triggerFileAce.setKeyId(keyId);
            metadata.addFileAce(triggerFileAce);
            String destFilePath = CryptoUtils.getDestCryptFilePath(filePath, true);
            destinationWriter = new BlockingFileWriter(destFilePath, context);

            // Batching and cipher setup match encryptPE: 2 MiB batches, at most one cipher per
            // processor, and round-robin assignment with the user file offset on the second
            // CipherBatch position.
            long totalBytesLeft = metadata.getFileOriginalSize() == 0 ? targetFile.length() : metadata.getFileOriginalSize();
            long batchSize = 2097152L;
            int batchesCount = (int) (totalBytesLeft / batchSize + (totalBytesLeft % batchSize != 0 ? 1 : 0));
            List<BatchCipherCallable> ciphers = new ArrayList<>();
            int threadsCount = MAX_CIPHERS;
            if (batchesCount <= threadsCount) {
                threadsCount = batchesCount;
            }
            CountDownLatch latch = new CountDownLatch(threadsCount);

            if (threadsCount != 0) {
                for (int index = 0; index < threadsCount; ++index) {
                    FileCryptContext fCryptContext = new FileCryptContext();
                    boolean ready = fCryptContext.acquire(metadata, triggerFileAce, activeKey);
                    if (!ready) {
                        throw new ESOperationException(ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(),
                                "Key initiation failed due internal error");
                    }
                    fCryptContext.initCipherFull(metadata, true);
                    int optimalBatchSize = metadata.getCryptionBlockSize();
                    BatchCipher bCipher = new BatchCipher(fCryptContext, filePath,
                            destinationWriter, optimalBatchSize,
                            true, updater, index);

                    ciphers.add(new BatchCipherCallable(bCipher, latch));
                }

                for (int i = 0; i < batchesCount; i++) {

                    long batchOffset = i * batchSize;
                    batchOffset += metadata.getUserFileOffset();
                    if (i == batchesCount - 1) {
                        batchSize = totalBytesLeft - i * batchSize;
                    }
                    CipherBatch batch = new CipherBatch(i * 2097152L, batchOffset, batchSize);
                    int batchIndex = 0;
                    if (threadsCount > 1) {
                        batchIndex = i % threadsCount;
                    }
                    ciphers.get(batchIndex).getCipher().getBatches().add(batch);

                }
            } else {
                // requires to check if account's key pair is working currently

                FileCryptContext fCryptContext = new FileCryptContext();
                boolean ready = fCryptContext.acquire(metadata, triggerFileAce, activeKey);
                if (!ready) {
                    throw new ESOperationException(ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(),
                            "Key initiation failed due internal error");
                }
            }

            // Same pool-and-latch run as encryptPE. A callable's own exception is rethrown when
            // present.
            if (ciphers.size() > 1) {
                ThreadPoolExecutor service = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_CIPHERS + 1, new BackgroundPriorityThreadFactory());

                for (BatchCipherCallable cipher : ciphers) {
                    service.submit(cipher);
                }
                latch.await();
                service.shutdown();

                for (BatchCipherCallable fu : ciphers) {
                    if (fu.getResult() == null || fu.getResult().equals(Boolean.FALSE)) {
                        if (fu.getException() != null) {
                            throw fu.getException();
                        } else {
                            throw new ESOperationException(
                                    ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(),
                                    "InternalStorage critical error has occurred");
                        }

                    }
                }
            } else if (ciphers.size() == 1) {
                Log.i("encryption.cr.operation", getClass().getSimpleName() + " single batch cryption");
                if (!ciphers.get(0).getCipher().cipher()) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.ENCRYPTION_FAILED.name(),
                            "InternalStorage critical error has occurred");
                }
            }


            ciphers.clear();
            destinationWriter.dispose();


            // A cancellation noticed here returns null before the metadata is written and before
            // the source is touched.
            if (updater != null && updater.isCanceled()) {
                if (!destinationWriter.isDisposed()) {
                    destinationWriter.dispose();
                }
                return null;
            }


            if (!metadata.writeToFile(destFilePath)) {
                operationResult = OperationResults.RESULT_FAIL;
            } else operationResult = OperationResults.RESULT_SUCCESS;

            boolean lengthCondition = false;
            long start = System.nanoTime();
            if (destFilePath != null) {

                // Same storage split as encryptPE.
                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && !PridefenFileUtils.isFileOnInternalStorage(targetFile))) {

                    if (updater != null && updater.isCanceled()) {
                        if (!destinationWriter.isDisposed()) {
                            destinationWriter.dispose();
                        }
                        return null;
                    }

                    DocumentFile destTempFile = PridefenFileUtils.getDocumentFileFromPath(destFilePath, context);
                    if (destTempFile == null) {
                        throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_GONE.name(),
                                "targetTemp file not found in the end of operation");
                    }
                    // The output must be strictly longer than both the source and the trailer
                    // offset. For example, a 1,000,000-byte source needs an output over 1,000,000
                    // bytes that also exceeds the recorded trailer offset. The test runs before
                    // the source is deleted.
                    lengthCondition = destTempFile.length() > targetFile.length()
                            && destTempFile.length() > metadata.getTrailerOffset();
                    if (!lengthCondition) {
                        operationResult = OperationResults.RESULT_FAIL;
                        Log.w("encryption.cr.operation", "replacement of original file ERROR,  lengthCondition = " + lengthCondition);
                        throw new ESOperationException(ConflictItem.ConflictReason.ERROR_100.name(),
                                "length condition check not passed. Original file size: " + targetFile.length() +
                                        " trailerOffset: " + metadata.getTrailerOffset() + " destTempFile size: " + destTempFile.length());
                    }
                    if (updater != null && updater.isCanceled()) {
                        if (!destinationWriter.isDisposed()) {
                            destinationWriter.dispose();
                        }
                        return null;
                    }

                    // Because the name does not change, deleting the source frees the name the
                    // output is renamed to. A failed rename is only logged.
                    if (!PridefenFileUtils.deleteFileWithSync(filePath, context)) {
                        throw new ESOperationException(ConflictItem.ConflictReason.SRC_FILE_NOT_DELETED.name(),
                                "Delete source file failed");
                    }
                    if (!destTempFile.renameTo(targetFile.getName())) {
                        Log.w("encryption.cr.operation", "Rename of " + destTempFile.getName()
                                + " to " + targetFile.getName() + " failed");
                    }
                    PridefenFileUtils.runMediaScanner(targetFile.getPath());
                } else {
                    File destFile = new File(destFilePath);
                    if (!destFile.exists()) {
                        throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_GONE.name(),
                                "targetTemp file not found in the end of operation");
                    }

                    // Same length rule as the DocumentFile branch, checked before the source is
                    // deleted.
                    boolean condition = destFile.length() > targetFile.length() && destFile.length() > metadata.getTrailerOffset();
                    if (condition) {
                        PridefenFileUtils.deleteFileWithSync(targetFile.getPath(), context);
                        // Renames onto the original File object, so the file keeps its path.
                        if (destFile.renameTo(targetFile)) {
                            PridefenFileUtils.runMediaScanner(targetFile.getPath());
                            long finish = System.nanoTime();
                            double resultTime = (double) (finish - start) / (1000 * 1000);
                            Log.w("encryption.cr.operation", "replacement of original file took " + resultTime + " miliseconds");
                        }
                    } else {
                        operationResult = OperationResults.RESULT_FAIL;
                        Log.w("encryption.cr.operation", "replacement of original file ERROR,  lengthCondition = " + condition);
                        throw new ESOperationException(ConflictItem.ConflictReason.ERROR_100.name(),
                                "length condition check not passed. Original file size: " + targetFile.length() +
                                        " trailerOffset: " + metadata.getTrailerOffset() + " destTempFile size: " + destFile.length());
                    }

                }

            }

            if (operationResult.isPositiveResult()) {
                completionSynchronizer = new SDCardIOCompletionSyncronizer(updater);
                // Unlike encryptPE, the synchronizer receives the trailer offset, not the original
                // size.
                completionSynchronizer.synchronizeEncryption(targetFile.getPath(), metadata.getTrailerOffset());
            }

        } catch (Exception myException) {
            handleException(myException, filePath, ProgressUtils.OperationType.ENCRYPTION);
            operationResult = OperationResults.RESULT_FAIL;
        } finally {
            if (destinationWriter != null && !destinationWriter.isDisposed()) {
                destinationWriter.dispose();
            }
        }

        // Returns the unchanged source name on success.
        return operationResult.equals(OperationResults.RESULT_SUCCESS) ? targetFile.getName() : null;
    }

    /**
     * Dispatches on the given mode: Mobile goes to encryptME, and every other mode goes to
     * encryptPE. Both pick their key from preferences.
     */
    public String encryptFile(String filePath, ProgressUpdater updater, EncryptionMode encryptionMode) {
        if (filePath == null) {
            throw new IllegalArgumentException(" filePath can not be null");
        }

        if (encryptionMode == null) {
            throw new IllegalArgumentException(" mode can not be null");
        }

        if (encryptionMode.equals(EncryptionMode.Mobile)) {
            return encryptME(filePath, updater, null);
        }

        return encryptPE(filePath, updater, null);
    }

    /**
     * The mode comes from preferences unless a contract is given, in which case the contract's
     * mode and key id are used. A null id from the contract leaves the key choice to the encrypt
     * method.
     */
    public String encryptFile(String filePath, ProgressUpdater updater, PerFileCryptionContract fileCryptionContract) {
        if (filePath == null) {
            throw new IllegalArgumentException(" filePath can not be null");
        }
        KeyId keyId = null;
        EncryptionMode encryptionMode = PreferenceUtils.getEncryptionMode();
        if (fileCryptionContract != null) {
            encryptionMode = fileCryptionContract.getEncryptionMode();
            keyId = fileCryptionContract.getKeyId();
        }

        if (encryptionMode.equals(EncryptionMode.Mobile)) {
            return encryptME(filePath, updater, keyId);
        }

        return encryptPE(filePath, updater, keyId);
    }

    /**
     * Throws on the first failed check, in this order: null file, missing key, unmounted storage,
     * missing file, size over Integer.MAX_VALUE (2,147,483,647 bytes), too little space, and
     * encrypted but not decryptable with the key. The last check rejects a file that is encrypted
     * and decryptable but recorded under another mode. A file that passes can still be encrypted
     * already; the encrypt methods then return early.
     */
    public void checkEncryptPreconditions(File targetFile, RsaKey activeKey, KeyId keyId) {
        if (targetFile == null) {
            throw new IllegalArgumentException(" targerFile can not be null");
        }

        if (activeKey == null) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.NO_ENCRYPT_KEY.name(),
                    "No active mobile key is generated");
        }

        // Storage is checked before existence, so a removed card is reported as unmounted rather
        // than as a missing file.
        if (!MediaManager.getInstance().checkStorageMounted(targetFile)) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(),
                    " media where " + targetFile.getPath() + " is placed not mounted anymore");
        }

        if (!targetFile.exists()) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.FILE_NOT_EXISTS.name(),
                    "File " + targetFile.getPath() + " is not exists anymore");
        }

        // Keeps every size in int range for the int casts in the updater calls.
        if (targetFile.length() > Integer.MAX_VALUE) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.EXCEEDS_SIZE_LIMIT.name(),
                    "File " + targetFile.getPath() + " is exceed size of 2G max allowed");
        }

        // Space is checked against the source size alone, with the 95% margin of hasEnougthSpace.
        if (!hasEnougthSpace(targetFile)) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.NOT_ENOUGH_SPACE.name(),
                    " there is not enought space to process " + targetFile.getPath());
        }

        // With an explicit id only that key counts; otherwise any key that can decrypt the file
        // does.
        if (CryptoUtils.isFileEncrypted(targetFile)) {
            if (keyId != null) {
                if (!CryptoUtils.isFileDecryptableWithKey(targetFile, keyId)) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.ALREADY_ENCRYPTED.name(),
                            "File " + targetFile.getPath() + " is already encrypted");
                }
            } else {
                if (!CryptoUtils.isFileDecryptable(targetFile)) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.ALREADY_ENCRYPTED.name(),
                            "File " + targetFile.getPath() + " is already encrypted");
                }
            }
        }
        // Second pass: a file the key could decrypt is still refused when its metadata records a
        // mode other than the current preference. A null recorded mode passes.
        if (CryptoUtils.isFileEncrypted(targetFile)) {
            if (keyId != null) {
                if (CryptoUtils.isFileDecryptableWithKey(targetFile, keyId)) {
                    EncryptionMode currentEncryptionMode = PreferenceUtils.getEncryptionMode();
                    CryptionMetadata metadata = new CryptionMetadata();
                    if (metadata.read(targetFile.getPath())) {
                        if (metadata.getEncryptionMode() != null && !currentEncryptionMode.equals(metadata.getEncryptionMode())) {
                            throw new ESOperationException(
                                    ConflictItem.ConflictReason.ENCRYPTED_DIFF_MODE.name(),
                                    "File " + targetFile.getPath() + " is encrypted with Mobile mode ");
                        }
                    }
                }
            } else {
                if (CryptoUtils.isFileDecryptable(targetFile)) {
                    EncryptionMode currentEncryptionMode = PreferenceUtils.getEncryptionMode();
                    CryptionMetadata metadata = new CryptionMetadata();
                    if (metadata.read(targetFile.getPath())) {
                        if (metadata.getEncryptionMode() != null && !currentEncryptionMode.equals(metadata.getEncryptionMode())) {
                            throw new ESOperationException(
                                    ConflictItem.ConflictReason.ENCRYPTED_DIFF_MODE.name(),
                                    "File " + targetFile.getPath() + " is encrypted with Mobile mode ");
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns an exception into a conflict history entry for the given path. An
     * ESOperationException's reason string is mapped back to its enum. ExecutionException becomes
     * ERROR_102. InterruptedException, as thrown by latch.await, becomes OPERATION_INTERRUPTED and
     * is recorded without progress. Any other exception becomes INTERNAL_ERROR_HAS_OCCURRED.
     */
    public void handleException(Exception operationException,
                                String folderName, ProgressUtils.OperationType operationType) {
        Context context = EncryptionApplication.getAppContext();
        String conflictReason = null;
        if (operationException instanceof ESOperationException) {
            conflictReason = ((ESOperationException) operationException).getConflictReason();
            ConflictItem.ConflictReason reason = ConflictItem.ConflictReason.valueOf(conflictReason);
            reason = reason == null ? ConflictItem.ConflictReason.ERROR_100 : reason;
            ProgressUtils.addConflictToHistory(context, new ConflictItem(folderName, operationType, reason));

        } else if (operationException instanceof ExecutionException) {
            ConflictItem.ConflictReason reason = ConflictItem.ConflictReason.ERROR_102;
            ProgressUtils.addConflictToHistory(context, new ConflictItem(folderName, operationType, reason));
        } else if (operationException instanceof InterruptedException) {
            ConflictItem.ConflictReason reason = ConflictItem.ConflictReason.OPERATION_INTERRUPTED;
            ProgressUtils.addConflictToHistoryWithoutProgress(context, new ConflictItem(folderName, operationType, reason));
        } else {
            ProgressUtils.addConflictToHistory(context, new ConflictItem(folderName,
                    operationType, ConflictItem.ConflictReason.INTERNAL_ERROR_HAS_OCCURRED));
        }
    }

    /**
     * Same checks, in the same order, as for encryption up to free space. After that it tells an
     * undecryptable file's wrong strength apart from a wrong password.
     */
    public void checkDecryptPreconditions(File targetFile, RsaKey activeKey, KeyId keyId) {
        if (targetFile == null) {
            throw new IllegalArgumentException(" targerFile can not be null");
        }

        if (activeKey == null) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.NO_ENCRYPT_KEY.name(),
                    "No active mobile key is generated");
        }

        if (!MediaManager.getInstance().checkStorageMounted(targetFile)) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.MEDIA_UNMOUNTED.name(),
                    " media where " + targetFile.getPath() + " is placed not mounted anymore");
        }
        if (!targetFile.exists()) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.FILE_NOT_EXISTS.name(),
                    "File " + targetFile.getPath() + " is not exists anymore");
        }

        if (targetFile.length() > Integer.MAX_VALUE) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.EXCEEDS_SIZE_LIMIT.name(),
                    "File " + targetFile.getPath() + " is exceed size of 2G max allowed");
        }

        if (!hasEnougthSpace(targetFile)) {
            throw new ESOperationException(
                    ConflictItem.ConflictReason.NOT_ENOUGH_SPACE.name(),
                    " there is not enought space to process " + targetFile.getPath());
        }

        if (keyId != null) {
            if (!CryptoUtils.isFileDecryptableWithKey(targetFile, keyId)) {
                // When the given key fails, the state for that key decides the reason: above 32 is
                // reported as a higher strength, anything else as another password.
                int res = CPMFacade.getFileCryptionStateByKeyId(targetFile.getPath(), keyId);
                if (res > 32) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.UNDECRYPTABLE_DIFF_STRENGTH.name(),
                            "File " + targetFile.getPath() + " encrypted with higher strength");
                }
                throw new ESOperationException(
                        ConflictItem.ConflictReason.UNDECRYPTABLE_DIFF_PASS.name(),
                        "File " + targetFile.getPath() + " encrypted with other pass");
            }
        } else {
            // The extended state is the required key length, for example 2048, when only a related
            // 1024-bit key is held, and that counts as a higher strength. Any other state falls
            // through to the password check, which throws only for an encrypted file that no held
            // key can decrypt.
            int cryptionState = getFileCryptionStateExtended(targetFile.getPath());
            if (cryptionState > 32) {
                throw new ESOperationException(
                        ConflictItem.ConflictReason.UNDECRYPTABLE_DIFF_STRENGTH.name(),
                        "File " + targetFile.getPath() + " encrypted with higher strength");
            } else {
                if (CryptoUtils.isFileEncrypted(targetFile) && !CryptoUtils.isFileDecryptable(targetFile)) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.UNDECRYPTABLE_DIFF_PASS.name(),
                            "File " + targetFile.getPath() + " is undecryptable with current password");
                }
            }
        }
    }

    /*
       Universal method for decrypting
       file in both modes
     */
    public String decryptFileMultiMode(String filePath, ProgressUpdater updater, PerFileCryptionContract fileCryptionContract) {
        if (filePath == null) {
            throw new IllegalArgumentException(" filePath can not be null");
        }
        KeyId keyId = null;
        // A contract only supplies a key id here; the mode comes from the file itself inside
        // decryptUniversal.
        if (fileCryptionContract != null) {
            keyId = fileCryptionContract.getKeyId();
        }

        // A file that is not encrypted counts as already decrypted. Its name is returned without
        // reading metadata or keys.
        String targetFileName = checkIfFileEncrypted(filePath, updater);
        if (targetFileName != null) {
            return targetFileName;
        }

        // Metadata is read once here and shared by every key attempt.
        CryptionMetadata cryptionMetadata = getCryptionMetadata(filePath);
        return decryptUniversalPrepare(filePath, updater, keyId, cryptionMetadata);
    }

    /**
     * Returns the mode recorded in the file's metadata. Returns null when the metadata cannot be
     * read or reading throws.
     */
    public EncryptionMode getFileEncryptionMode(String filePath) {
        try {
            CryptionMetadata metadata;
            metadata = new CryptionMetadata();
            if (metadata.read(filePath)) {
                return metadata.getEncryptionMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the file name when the file is not encrypted, after telling the updater its full
     * size with nothing modified. Returns null when the file is encrypted.
     */
    public String checkIfFileEncrypted(String filePath, ProgressUpdater updater) {
        File targetFile = new File(filePath);
        String name = null;
        if (!CryptoUtils.isFileEncrypted(targetFile)) {
            if (updater != null) {
                updater.checkSize((int) targetFile.length());
                updater.setModified(false);
            }
            name = targetFile.getName();
            return name;
        }

        return null;
    }

    /**
     * Checks whether one given key, rather than any held key, matches the file's mobile ace.
     * Returns 1 without metadata or ace, the stored state for non-mobile files, and 8 on a match.
     * Returns the ace's key length when the ace needs a longer key whose hash matches the given
     * one. Returns 0 otherwise, including for a null key id, which throws after the state has
     * become 0.
     */
    public int getFileCryptionStateByKeyId(String file, KeyId keyId) {
        int fileState = 1;

        try {
            CryptionMetadata metadata = new CryptionMetadata();
            if (!metadata.read(file)) {
                return fileState;
            }
            int cryptionState = metadata.getCryptionState();
            if (cryptionState != CryptUser.ET_MOBILE) {
                return cryptionState;
            }

            /*
                Obtain keyId from metadata
             */
            FileAce acceptingAce = metadata.getFileAce(CryptUser.DP_CP_SUBJECT_MOBILE);
            if (acceptingAce == null) {
                throw new IllegalArgumentException("No fileAces in file " + file + " were found");
            }

            // From here on, any exception or failed comparison reports 0 rather than 1.
            fileState = 0;

            /*
                make sure that the given key can decrypt the file
             */
            boolean hasKeyWithLength = false;
            if (acceptingAce.getKeyId().getKeyLenght() > 1024) {
                // A long-key ace needs equal key length and equal hash length. When either
                // differs, a hash match over the given key's hash length reports the required
                // length; for example, an ace for 2048 and a matching 1024-bit key yield 2048.
                if (keyId.getKeyLenght() != acceptingAce.getKeyId().getKeyLenght()
                        || keyId.getLength() != acceptingAce.getKeyId().getLength()) {
                    boolean keyIsMasterMode = Utils.compareArrays(keyId.getKeyHash(),
                            acceptingAce.getKeyId().getKeyHash(), keyId.getLength());
                    if (keyIsMasterMode) {
                        fileState = acceptingAce.getKeyId().getKeyLenght();
                        throw new IllegalArgumentException("Key of length " +
                                acceptingAce.getKeyId().getKeyLenght() + " is needed, but not generated");
                    }
                    return fileState;
                } else {
                    hasKeyWithLength = Utils.compareArrays(keyId.getKeyHash(), acceptingAce.getKeyId().getKeyHash(), keyId.getLength());
                    if (!hasKeyWithLength) {
                        return fileState;
                    }
                }
                fileState = 8;
            } else {
                // A short-key ace only matches a 1024-bit key with the same hash length and an
                // equal hash.
                if (keyId.getKeyLenght() != 1024 || keyId.getLength() != acceptingAce.getKeyId().getLength()) {
                    return fileState;
                }
                hasKeyWithLength = Utils.compareArrays(keyId.getKeyHash(), acceptingAce.getKeyId().getKeyHash(), keyId.getLength());
                if (!hasKeyWithLength) {
                    return fileState;
                }
                fileState = 8;
            }

        } catch (Exception e) {
            Log.i("pridefen.encryption", "AutoCryptionengine.getFileCryptionState(): " + e.getLocalizedMessage());

            return fileState;
        }

        return fileState;
    }

    /**
     * Returns the file's metadata, or null when it cannot be read.
     */
    public CryptionMetadata getCryptionMetadata(String file) {

        CryptionMetadata metadata = new CryptionMetadata();
        if (!metadata.read(file)) {
            metadata = null;
        }
        return metadata;
    }
}
