/*
 * Encrypts or decrypts a set of byte ranges of one source file with a FileCryptContext and hands
 * each result to a shared BlockingFileWriter. Callers add CipherBatch entries through getBatches
 * before calling cipher. cipher reads each batch into one 2 MB buffer, pads it to the sector size,
 * translates it in place, queues a copy for writing and reports progress. The source's
 * modification time is captured at construction and checked on every batch, so a change aborts the
 * run. When cipher ends without an exception it releases the context and nulls its own references,
 * so an instance runs once.
 */
package com.pridefen.uem.encryption.crypto.engine;

import com.pridefen.uem.encryption.crypto.engine.internals.BlockingFileWriter;
import com.pridefen.uem.encryption.crypto.engine.internals.CipherBatch;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.updater.ProgressUpdater;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * TODO we should reuse buffer as size is big enough
 */
public class BatchCipher {

    private RandomAccessFile raf_in;
    private FileCryptContext fcc;
    private String sourcePath;
    private int sectorSize;
    private boolean encrypt;
    private ProgressUpdater updater;
    private int index;
    private BlockingFileWriter writer;

    private List<CipherBatch> batches;
    /**
     * Any later timestamp, or a missing file, aborts cipher with SOURCE_FILE_MODIFIED.
     */
    private long sourcePrimaryModifiedTime;

    public BatchCipher(FileCryptContext fcc, String sourcePath, BlockingFileWriter writer, int sectorSize, boolean encrypt, ProgressUpdater updater, int index) {
        this.fcc = fcc;
        this.sourcePath = sourcePath;
        this.sectorSize = sectorSize;
        this.encrypt = encrypt;
        this.updater = updater;
        this.index = index;
        this.writer = writer;

        batches = new ArrayList<CipherBatch>();
        sourcePrimaryModifiedTime = new File(sourcePath).lastModified();
    }

    public boolean cipher() throws Exception {

        // One read fills at most 2 MB, the same batch size DocumentFileDecryptor uses.
        ByteBuffer buf = ByteBuffer.wrap(new byte[2*1024*1024]);

        int result;
        Exception crypto_exception = null;

        // With no batches the file is only opened and closed, and the result is true.
        boolean success = batches.size() == 0 ? true:false;

        try {
            raf_in = new RandomAccessFile(sourcePath, "r");

            FileChannel fic = raf_in.getChannel();

            CipherBatch batch;
            for (int i = 0; i < batches.size(); i++) {
                batch = batches.get(i);
                // Positional read at the batch's read offset; it does not move the channel's own
                // position.
                result = fic.read(buf, batch.getReadOffset());
                byte[] bytes = buf.array();

                File sourceFile = new File(sourcePath );
                // Thrown here, caught below, and rethrown only after the file is closed.
                if(!sourceFile.exists() || sourceFile.lastModified() > sourcePrimaryModifiedTime)
                    throw new ESOperationException(ConflictItem.ConflictReason.SOURCE_FILE_MODIFIED.name(), ConflictItem.ConflictReason.SOURCE_FILE_MODIFIED.name());

                if (result > 0) {
                    int realSize = result;
                    // Pads with zeros up to the next sector boundary. For example, with sectorSize
                    // 512 and result 1000, 1000 % 512 = 488, so realSize = 1000 + 512 - 488 = 1024
                    // and 24 zero bytes are added.
                    if (result % sectorSize != 0) {
                        realSize = result + sectorSize - (result % sectorSize);
                        for (int j = 0; j < (realSize - result); j++) {
                            bytes[result + j] = 0;
                        }
                    }
                    // Cancellation is checked before each batch is translated, and it returns
                    // false rather than throwing.
                    if(isClientRequestedInteruption()) {
                        success = false;
                        break;
                    }
                    success = fcc.translate_realy_silently(bytes, realSize, encrypt);


                    // When decrypting, only the batch's own length is written, so the zero padding
                    // never reaches the output. When encrypting, the full padded length is
                    // written.
                    realSize = encrypt ? realSize : (int) batch.getBatchLength();

                    if (success) {

                        // the writer gets a copy because the buffer is reused for the next batch
                        writer.writeBytes(bytes.clone(), batch.getWriteOffset(), realSize);

                        // Progress is counted in the bytes actually handed to the writer.
                        postProgressToClient(realSize);

                        ((Buffer) buf).flip();

                        success = true;
                    } else {
                        success = false;
                        break;
                    }
                }else{
                    // A read that returns 0 or -1 ends the loop with success left at its last
                    // value, which is false if this is the first batch.
                    break;
                }
            }
        } catch (Exception e) {
            crypto_exception = e;
        } finally {
            try{
                if (raf_in != null) {
                    raf_in.close();
                }
                Log.i("pridefen.encryption",  getClass().getSimpleName() + ", cipher is finished, streams are closed ");
            }catch(IOException e){
                Log.w("pridefen.encryption",  getClass().getSimpleName() + "close cipher stream exception "+e.getLocalizedMessage() );
            }
        }

        // On an exception, neither release call below runs.
        if(crypto_exception!=null) throw crypto_exception;

        fcc.releaseResources();
        releaseResources();
        return success;
    }

    /**
     * Returns true if the updater is canceled or has an interrupt reason. A null updater never
     * interrupts.
     */
    public boolean isClientRequestedInteruption(){
        if(updater == null) return false;
        if (updater.isCanceled()) {
            Log.i("encryption.cr.operation", "AutoCryptionEngine translate is canceled, quiting");
            return true;
        }else if (updater.getInterruptReason() != null) {
            Log.i("encryption.cr.operation", "AutoCryptionEngine translate is interrupted, quiting");
            return true;
        }
        return false;
    }

    public void postProgressToClient(int checkSize){
        if(updater!=null) updater.checkSize(checkSize);
    }

    public List<CipherBatch> getBatches() {
        return batches;
    }

    /**
     * After this, getBatches returns null and the instance cannot be run again.
     */
    public void releaseResources(){
        fcc = null;
        raf_in = null;
        updater = null;
        writer = null;
        batches = null;
    }
}
