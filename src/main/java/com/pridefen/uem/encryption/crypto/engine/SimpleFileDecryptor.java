/*
 * Decrypts a file whose metadata marks it as encrypted for the mobile subject into a temporary
 * copy, then lets the caller swap that copy in for the original. cryptFileToTempCopy reads the
 * metadata, picks the mobile RSA key by the key length recorded in the file's access entry, gives
 * each worker its own FileCryptContext, deals 2 MiB batches out round-robin and writes them
 * through one shared BlockingFileWriter. It records the temp path and expected plaintext length
 * that deleteOriginalFile and renameTempCopyToOriginalFile read, so it must run first.
 */
package com.pridefen.uem.encryption.crypto.engine;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Decrypts an encrypted file into a temporary copy
 */
public class SimpleFileDecryptor implements FileCryptor {

    // length of a single crypt batch (2 MiB)
    private static final long CRYPTION_BATCH_LENGTH = 2097152L;

    private ProgressUpdater progressUpdater;
    private BlockingFileWriter writer;
    private String originalFilePath;
    private String tempFilePath;
    /**
     * Set from the metadata's original size only after all batches succeed, and before the temp
     * file is truncated.
     */
    private long decryptedExpectedLength;

    public SimpleFileDecryptor(ProgressUpdater progressUpdater, String pathToCryptFile) {
        this.progressUpdater = progressUpdater;
        originalFilePath = pathToCryptFile;
    }

    @Override
    public boolean cryptFileToTempCopy() throws Exception {

    	int cryptionState;
    	FileAce encryCryptionKeyInAce = null; // must be erased after cryption

       	CryptionMetadata ctx = new CryptionMetadata();
       	
       	// A failed read falls back to ET_NONE, which leaves strength null and ends in the UNKNOWN
       	// exception below.
       	if (ctx.read(originalFilePath)) //fills metadata
    		cryptionState = ctx.getCryptionState();
    	else
    		cryptionState = CryptUser.ET_NONE;

    	FileCryptContext fileCryptCtx = new FileCryptContext();

    	KeyStrength strength = null;

        if (cryptionState == CryptUser.ET_MOBILE) {
            encryCryptionKeyInAce = ctx.getFileAce(CryptUser.DP_CP_SUBJECT_MOBILE);
            if (encryCryptionKeyInAce == null) {
                throw new ESOperationException(ConflictItem.ConflictReason.DECRYPTION_FAILED.name(), "No key info in metadata of " + originalFilePath);
            }
            // Ids built by the no-arg KeyId constructor hold -1 and buffer-built ones hold 0, so
            // both fall back to 1024-bit; only a positive recorded length selects another
            // strength.
            if(encryCryptionKeyInAce.getKeyId().getKeyLenght() > 0){
                strength = KeyStrength.byValue(encryCryptionKeyInAce.getKeyId().getKeyLenght());
            } else {
                strength = KeyStrength.k1024;
            }
        }
        // Reached with null for every state other than ET_MOBILE, and whenever byValue yields null
        // for the recorded length.
        if(strength == null) {
            throw new ESOperationException(ConflictItem.ConflictReason.UNKNOWN.name(), "Error reading key info from file  " + originalFilePath);
        }

        if (KeyManager.getInstance().getMobileKey(strength) == null) {
            throw new ESOperationException(ConflictItem.ConflictReason.NO_ENCRYPT_KEY.name(), "No key for strength " + strength);
        }

        tempFilePath = CryptoUtils.getDestCryptFilePath(originalFilePath, false);

        writer = new BlockingFileWriter(tempFilePath, progressUpdater.getContext());
        try {

            // Plaintext size from the metadata, not the on-disk size; the batch math and the final
            // truncation both rest on it.
            long fileLength = ctx.getFileOriginalSize();

        List<BatchCipherCallable> allCallableTasks = new ArrayList<BatchCipherCallable>();

        //initializes threadPool for concurrent cryption
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(AutoCryptionEngine.MAX_CIPHERS + 1, new BackgroundPriorityThreadFactory());

        // Ceiling division: a 5 MiB file (5242880 bytes) gives 2 full batches plus a 1 MiB
        // remainder, so 3 batches; an empty file gives 0.
        int fileCryptBatches = (int) (fileLength / CRYPTION_BATCH_LENGTH + (((fileLength % CRYPTION_BATCH_LENGTH)!= 0)?1:0));
        // One cipher per batch up to MAX_CIPHERS; the latch expects one countdown from each
        // cipher's task.
        int cipherCount = (fileCryptBatches > AutoCryptionEngine.MAX_CIPHERS) ? AutoCryptionEngine.MAX_CIPHERS : fileCryptBatches;
        CountDownLatch multiCryptionLatch = new CountDownLatch(cipherCount);

        // With zero length the file key is still unwrapped through acquire, whose failure throws
        // here as on the non-empty path; no tasks are created, and only the metadata cleanup and
        // truncation to 0 follow.
        if (cipherCount == 0) {
        	//means that there is no need to invoke decryption
        	 if (fileCryptCtx.acquire(ctx, encryCryptionKeyInAce, KeyManager.getInstance().getMobileKey(strength)) == false) {
                 throw new ESOperationException(
                         ConflictItem.ConflictReason.DECRYPTION_FAILED.name(),
                         "Key initiation failed due internal error");
             }
        }
        else {

            //initializes ciphers of amount equal to cipherCount and add them to list of tasks to execute
            for (int i = 0; i < cipherCount; i++) {
                // Each worker gets a separate context because FileCryptContext holds a single
                // Cipher and key that its methods re-initialise; every acquire repeats the RSA
                // unwrap of the file key.
                fileCryptCtx = new FileCryptContext();
                if (fileCryptCtx.acquire(ctx, encryCryptionKeyInAce, KeyManager.getInstance().getMobileKey(strength)) == false) {
                    throw new ESOperationException(
                            ConflictItem.ConflictReason.DECRYPTION_FAILED.name(),
                            "Key initiation failed due internal error");
                }
                fileCryptCtx.initCipherFull(ctx, false);

                BatchCipher fileFullCipher = new BatchCipher(fileCryptCtx, originalFilePath, writer, ctx.getCryptionBlockSize(), false, progressUpdater, i);
                BatchCipherCallable c = new BatchCipherCallable(fileFullCipher, multiCryptionLatch);
                allCallableTasks.add(c);

            }

            //distributes crypt batches between ciphers
            long currentBatchLength = CRYPTION_BATCH_LENGTH;
            // currentBatchLength keeps the 2 MiB value until the last batch; for 5 MiB the third
            // batch starts at 4194304 with length 1048576, and an exact multiple ends with a full
            // 2 MiB batch.
            for (int i = 0; i < fileCryptBatches; i++) {
                long currentBatchOffset = i * CRYPTION_BATCH_LENGTH;
                if (i == fileCryptBatches - 1) {
                    //process last batch
                    currentBatchLength = fileLength - currentBatchOffset;
                }
                CipherBatch batch = new CipherBatch(currentBatchOffset, currentBatchOffset, currentBatchLength);
                // Round-robin: with 3 ciphers, batches 0, 3, 6 go to cipher 0 and 1, 4, 7 go to
                // cipher 1.
                int acceptingCipherIndex = (cipherCount > 1) ? (i % cipherCount) : 0;


                BatchCipherCallable ciTask = allCallableTasks.get(acceptingCipherIndex);
                BatchCipher bCipher = ciTask.getCipher();
                bCipher.getBatches().add(batch); //done particular decryptor distribution
            }
        }

        // Several tasks run on the pool while this thread waits on the latch; a single task runs
        // directly on the calling thread without the pool or latch.
        if (allCallableTasks.size() > 1) {
            for (BatchCipherCallable task : allCallableTasks) {
            	executor.submit(task);
            }
            
            multiCryptionLatch.await();
            executor.shutdown();
            
            //if there was wrong data we will be notified
            for (BatchCipherCallable task: allCallableTasks ) {
            	// A null result is treated as a failure, just like FALSE, and aborts the whole
            	// decryption.
            	if (task.getResult() == null || task.getResult().equals(Boolean.FALSE)) {
                    throw new ESOperationException(ConflictItem.ConflictReason.DECRYPTION_FAILED.name(), "InternalStorage critical error has occured");
            	}
            }

        } else if (allCallableTasks.size() == 1) {
            Log.i("encryption.cr.operation", getClass().getSimpleName() + " single batch cryption");
            if (allCallableTasks.get(0).getCipher().cipher() == false) {
                throw new ESOperationException(ConflictItem.ConflictReason.DECRYPTION_FAILED.name(), "InternalStorage critical error has occured");
            }
        }
        
        allCallableTasks.clear(); //no more used

        // erases meta data from file
        ctx.deleteAllFileAces();
        
        // Stored before truncating to the same value, so deleteOriginalFile compares the temp
        // file's length against exactly this size.
        this.decryptedExpectedLength = ctx.getFileOriginalSize();
        
        //cuts of crypted file metadata part
        writer.truncate(this.decryptedExpectedLength);
        } catch (Exception e) {
            // The writer is disposed on both the failure and the success path; the original
            // exception is rethrown unchanged.
            writer.dispose();
            throw e;
        }
        writer.dispose(); 

        return true;
    }

    /**
     * @return
     *            {@literal true} if the original was deleted. It is deleted only if the temp copy has the expected decrypted length
     */
    @Override
    public boolean deleteOriginalFile() {
    	File tempFilePtr = new File(tempFilePath);
    	File originalFilePtr = new File(originalFilePath);

        long tempFileLength = tempFilePtr.length();
        boolean deleteOriginal = tempFileLength == this.decryptedExpectedLength;
        
        // A missing original returns false, as does a length mismatch; deletion itself goes
        // through deleteFileWithSync, whose false result is passed back.
        if (originalFilePtr.exists() && deleteOriginal) {
            if (!PridefenFileUtils.deleteFileWithSync(originalFilePath, progressUpdater.getContext())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * @return {@literal true} if temp copy was renamed to the name and path of original.
     */
    @Override
    public boolean renameTempCopyToOriginalFile() {
        File tempFile = new File(tempFilePath);
        // File.renameTo reports failure as false instead of throwing, so callers see only that
        // boolean.
        return tempFile.renameTo(new File(originalFilePath));
    }

    @Override
    public String getTempCopyPath() {
        return tempFilePath;
    }

    @Override
    public long getDecryptedFileExpectedLength() {
        // 0 until cryptFileToTempCopy has completed successfully on this instance.
        return this.decryptedExpectedLength;
    }

}
