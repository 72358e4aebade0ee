/*
 * Decrypts a file that was encrypted with the mobile key into a temporary copy through
 * DocumentFile, then puts the copy in the original's place. The three FileCryptor steps must be
 * called in order. cryptFileToTempCopy sets tempFilePath and decryptedExpectedLength.
 * deleteOriginalFile uses these to check the copy's length, then records tempFile and the
 * original's name before deleting the original. renameTempCopyToOriginalFile gives the copy that
 * name. Decryption splits the original size into 2 MB batches and deals them round-robin to up to
 * MAX_CIPHERS BatchCipher workers, each with its own FileCryptContext, all sharing one
 * BlockingFileWriter.
 */
package com.pridefen.uem.encryption.crypto.engine;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.engine.internals.BackgroundPriorityThreadFactory;
import com.pridefen.uem.encryption.crypto.engine.internals.BatchCipherCallable;
import com.pridefen.uem.encryption.crypto.engine.internals.BlockingFileWriter;
import com.pridefen.uem.encryption.crypto.engine.internals.CipherBatch;
import com.pridefen.uem.encryption.crypto.engine.internals.FileCryptor;
import com.pridefen.uem.encryption.crypto.metadata.CryptionMetadata;
import com.pridefen.uem.encryption.crypto.metadata.FileAce;
import com.pridefen.uem.encryption.enums.KeyStrength;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.updater.ProgressUpdater;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Proceeds file using {@link DocumentFile}, could be used to crypt file on sd card.
 * */
public class DocumentFileDecryptor implements FileCryptor {


    /**
     * Set only by deleteOriginalFile. Until then, renameTempCopyToOriginalFile returns false.
     */
    private DocumentFile tempFile;
    /**
     * Original size read from the metadata, used to check the finished temp copy.
     */
    private long decryptedExpectedLength;
    /**
     * Recorded just before the original is deleted, so the rename can reuse it.
     */
    private String originalFileName;

    private String tempFilePath;
    private ProgressUpdater progressUpdater;
    private String originalFilePath;


    public DocumentFileDecryptor(ProgressUpdater progressUpdater, String originalFilePath) {
        this.progressUpdater = progressUpdater;
        this.originalFilePath = originalFilePath;
    }


    @Override public boolean cryptFileToTempCopy() throws Exception {
        CryptionMetadata metadata = new CryptionMetadata();
        boolean isValidMetadata = metadata.read(this.originalFilePath);
        // Unreadable metadata counts as ET_NONE, which no case handles, so strength stays null and
        // the UNKNOWN error below is thrown.
        int cryptionState = isValidMetadata ? metadata.getCryptionState() : CryptUser.ET_NONE;

        FileAce ace = null;
        KeyStrength strength = null;

        switch (cryptionState) {
            case CryptUser.ET_MOBILE:
                ace = metadata.getFileAce(CryptUser.DP_CP_SUBJECT_MOBILE);
                if (ace == null) {
                    throw new ESOperationException(ConflictItem.ConflictReason.DECRYPTION_FAILED.name(), "No key info in metadata of " + this.originalFilePath);
                }
                // A key length of zero or less falls back to k1024.
                strength = ace.getKeyId().getKeyLenght() > 0 ? KeyStrength.byValue(ace.getKeyId().getKeyLenght()) : KeyStrength.k1024;
                break;
        }

        if (strength == null) {
            throw new ESOperationException(ConflictItem.ConflictReason.UNKNOWN.name(), "Error reading key info from file  " + this.originalFilePath);
        }

        // Only checks that the key exists; it is fetched again for each context.
        boolean isKeyExists = (KeyManager.getInstance().getMobileKey(strength) != null);
        if (!isKeyExists) {
            throw new ESOperationException(ConflictItem.ConflictReason.NO_ENCRYPT_KEY.name(), "No key for strength " + strength);
        }


        // The writer created here is disposed in the finally block, on success or failure.
        this.tempFilePath = CryptoUtils.getDestCryptFilePath(originalFilePath, false);
        BlockingFileWriter fileWriter = new BlockingFileWriter(this.tempFilePath, progressUpdater.getContext());
        try {
        long fullFileSize = metadata.getFileOriginalSize();
        // Rounds up to whole 2 MB batches. For example, 5 MB = 5242880 gives 2 full batches plus a
        // remainder of 1048576, so 3 batches; an empty file gives 0.
        int batches = (int) (fullFileSize / 2097152L + ((fullFileSize % 2097152L) != 0 ? 1 : 0));
        List<BatchCipherCallable> callables = new ArrayList<BatchCipherCallable>();

        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(AutoCryptionEngine.MAX_CIPHERS + 1, new BackgroundPriorityThreadFactory());
        CountDownLatch signal;
        int encryptionAvailableCiphers = 0;
        // Worker count is the smaller of batches and MAX_CIPHERS. The latch starts at that count
        // and is given to every callable.
        encryptionAvailableCiphers = batches > AutoCryptionEngine.MAX_CIPHERS ? AutoCryptionEngine.MAX_CIPHERS : batches;
        signal = new CountDownLatch(encryptionAvailableCiphers);


        long leftover = 0;

        // An empty file has no batches. A context is still acquired so that a key failure is
        // reported, but no cipher runs and callables stays empty.
        if (encryptionAvailableCiphers == 0) {

            FileCryptContext fileCryptContext = new FileCryptContext();
            if(!fileCryptContext.acquire(metadata, ace, KeyManager.getInstance().getMobileKey(strength))){
                throw new ESOperationException(ConflictItem.ConflictReason.DECRYPTION_FAILED.name(), "Key initiation failed due internal error");
            }
        } else {


            for (int i = 0; i < encryptionAvailableCiphers; i++) {
                FileCryptContext fileCryptContext = new FileCryptContext();
                if(!fileCryptContext.acquire(metadata, ace, KeyManager.getInstance().getMobileKey(strength))){
                    throw new ESOperationException(ConflictItem.ConflictReason.DECRYPTION_FAILED.name(), "Key initiation failed due internal error");
                }
                // Each worker gets its own context, because BatchCipher releases its context when
                // it finishes.
                fileCryptContext.initCipherFull(metadata,false);
                BatchCipher batchCipher = new BatchCipher(fileCryptContext, originalFilePath, fileWriter, metadata.getCryptionBlockSize(), false, progressUpdater, i);
                callables.add(new BatchCipherCallable(batchCipher, signal));
            }

            // For 5 MB with 4 workers, the offsets are 0, 2M and 4M, and the last batch's length
            // is 5M - 4M = 1M.
            for (int i = 0; i < batches; i++) {
                long offset = i * 2097152L;
                long batchLength = 2097152L;

                leftover = fullFileSize - offset;

                if (i == batches - 1) {
                    batchLength = leftover;
                }

                // Read and write offsets are equal, since decryption keeps every byte at the same
                // position.
                CipherBatch batch = new CipherBatch(offset, offset, batchLength);

                // Round-robin: batch i goes to worker i % workers, and with one worker every batch
                // goes to index 0.
                int cipherIdx = encryptionAvailableCiphers > 1 ? i % encryptionAvailableCiphers : 0;
                callables.get(cipherIdx).getCipher().getBatches().add(batch);
            }
        }




        if (callables.size() > 1) {
            for (BatchCipherCallable worker : callables) {
                executor.submit(worker);
            }
            // Blocks until the latch reaches zero. Afterwards, a null or false result from any
            // worker throws DECRYPTION_FAILED.
            signal.await();
            executor.shutdown();

            for (BatchCipherCallable batchC : callables) {
                if (batchC.getResult() == null || batchC.getResult().equals(Boolean.FALSE))
                    throw new ESOperationException(ConflictItem.ConflictReason.DECRYPTION_FAILED.name(), "InternalStorage critical error has occured");
            }
        } else if (callables.size() == 1) {
            Log.i("encryption.cr.operation", getClass().getSimpleName() + " single batch cryption");
            // With a single worker, the cipher runs on the calling thread without the pool.
            boolean result = callables.get(0).getCipher().cipher();
            if(!result){
                throw new ESOperationException(ConflictItem.ConflictReason.DECRYPTION_FAILED.name(), "InternalStorage critical error has occured");
            }
        }
        callables.clear();
        metadata.deleteAllFileAces();
        decryptedExpectedLength = metadata.getFileOriginalSize();
        // Trims the temp file to exactly the length that deleteOriginalFile checks for.
        fileWriter.truncate(decryptedExpectedLength);

        return true;
        } finally {
            fileWriter.dispose();
        }
    }

    @Override public boolean deleteOriginalFile() throws Exception {
        Context context = progressUpdater.getContext();
        tempFile = PridefenFileUtils.getDocumentFileFromPath(tempFilePath, context);
        DocumentFile originalFile = PridefenFileUtils.getDocumentFileFromPath(originalFilePath, context);
        // The original is deleted only if the temp copy exists with exactly the expected length.
        // Otherwise it is kept and false is returned.
        boolean isTempGeneratedWithValidLength = tempFile != null && tempFile.length() == decryptedExpectedLength;

        if (originalFile != null && isTempGeneratedWithValidLength) {
            originalFileName = originalFile.getName();
            return DocumentsContract.deleteDocument(context.getContentResolver(), originalFile.getUri());
        }
        return false;
    }

    /**
     * Renames the temp copy to the name of the deleted original file.
     * */
    @Override
    public boolean renameTempCopyToOriginalFile() {
        Uri renamed = null;
        if (tempFile == null) {
            return false;
        }
        try {
            // A FileNotFoundException is logged and reported as false instead of being thrown.
            renamed = DocumentsContract.renameDocument(progressUpdater.getContext().getContentResolver(), tempFile.getUri(), originalFileName);
        }catch(FileNotFoundException e){
            Log.e("encryption.FILE",  getClass().getSimpleName()+" renameTempCopyToOriginalFile() file NOT FOUND: "+tempFile.getUri());
        }
        return renamed != null;
    }

    @Override public String getTempCopyPath()
    {
        return tempFilePath;
    }

    @Override
    public long getDecryptedFileExpectedLength() {
        return decryptedExpectedLength;
    }
}
