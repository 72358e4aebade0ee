/*
 * Writes byte ranges at absolute offsets into one destination file while holding an exclusive file
 * lock taken at construction, syncing to storage after each write. Each write checks that the file
 * still exists and that its modification time matches the one recorded after the previous write,
 * so an outside delete or change surfaces as an ESOperationException. Any failure marks the writer
 * broken. After that, writes return 0 without touching the file. dispose releases the lock and
 * closes the channel, stream and descriptors.
 */
package com.pridefen.uem.encryption.crypto.engine.internals;

import android.content.Context;

import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.OutputStreamManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingFileWriter {

	private boolean disposed = false;
    private final ReentrantLock lock = new ReentrantLock();
	private FileOutputStream fos;
	private FileChannel fch;
	private FileLock fileLock;
	/**
	 * Set by any failed or conflicting write; once true, writeBytes returns 0 at once.
	 */
	private boolean broken = false;
	/**
	 * Modification time recorded after the last successful write. The value 0 means nothing has
	 * been written yet, which turns off both the gone and the modified checks.
	 */
	private long lastModified;
	private File destFile;

	private OutputStreamManager outputStreamManager;

	public BlockingFileWriter(String destinationPath, Context context) {
		destFile = new File(destinationPath);
		try {
			outputStreamManager = new OutputStreamManager(context, false);
			fos = outputStreamManager.getWritableStreamFromPath(destinationPath);
			fch = fos.getChannel();
			// FileChannel.lock blocks until an exclusive lock on the whole file is granted. If any
			// step fails the error is only logged, leaving later fields null.
			fileLock = fch.lock();
		} catch (IOException e){
			Log.w("pridefen.encryption", this.getClass().getSimpleName() + ": init exception " + e.getLocalizedMessage());
		} catch (NullPointerException e){
			Log.w("pridefen.encryption", this.getClass().getSimpleName() + ": init exception " + e.getLocalizedMessage());
		}

	}

	public int writeBytes( byte[] data, long offset, int length) throws Exception {

		int result = 0;
		if (broken) return result;

		lock.lock();
		Exception exception = null;
		boolean isFileModified = false;
        boolean isFileGone = false;
		try {
		    if (lastModified > 0 && !(new File(destFile.getPath()).exists())){
                Log.w("encryption.cr.operation", "BlockingFileWriter destination file has gone");
                isFileGone = true;
            }

			if (lastModified != 0) {

				if (destFile.lastModified() != lastModified) {
					Log.w("encryption.cr.operation", "BlockingFileWriter unlegal file modification detected, current free space is " + PridefenFileUtils.humanReadableByteCount(destFile.getFreeSpace()));
					isFileModified = true;
				}
			}

			ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, length) ;

			// A positional write does not move the channel position, so batches can target
			// separate offsets. The returned count may be smaller than length.
			result = fch.write(byteBuffer, offset);

			// The descriptor sync and force(true) both run before lastModified is read, so the
			// recorded time reflects this write.
			fos.getFD().sync();
			fch.force(true);
			lastModified = destFile.lastModified();
        } catch (Exception ex) {
			exception = ex;
			Log.e("encryption.cr.operation", "Error writing temp crypt file: " + ex.getLocalizedMessage());
		} finally {
		    lock.unlock();
        }

		// The checks above only set flags. Errors from the write itself are reported first, and
		// the gone or modified conflicts are thrown after the bytes have been written.
		if (exception != null) {
			if (exception instanceof IOException) {
				broken = true;
				throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_WRITE_ERROR.name(),
						ConflictItem.ConflictReason.TEMP_TARGET_FILE_WRITE_ERROR.name());
			}

			broken = true;
			throw new Exception(exception);
		}



        if (isFileGone) {
            broken = true;
            Log.i("encryption.cr.update", this.getClass().getSimpleName() + " BlockingFileWriter " + destFile.getName() + " dest file is gone. Now throw ESO exception " );
            throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_GONE.name(),ConflictItem.ConflictReason.TEMP_TARGET_FILE_GONE.name());
        }

		if (isFileModified) {
			broken = true;
			throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_MODIFIED.name(),
					ConflictItem.ConflictReason.TEMP_TARGET_FILE_MODIFIED.name());
		}

		return result;
	}

	public void truncate (long size) throws Exception {
		try {
			// FileChannel.truncate only shrinks; a size at or above the current length leaves the
			// file unchanged.
			fch.truncate(size);
			fch.force(true);
			fos.getFD().sync();
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	public void dispose(){
		// Each step has its own try, so a failure in releasing or flushing does not stop the
		// streams from being closed.
		try {
			fileLock.release();
		} catch (Exception e){
			
		}
		try {
			fch.force(true);
			fos.getFD().sync();
		} catch (Exception e){
			Log.e("encryption.cr.operation", " Error disposing BlockingFileWriter: " + e.getLocalizedMessage());
		}
		try {
			if (fch != null) fch.close();
			if (fos != null) fos.close();
			if (outputStreamManager != null) outputStreamManager.closeDescriptors();
			Log.i("pridefen.encryption", this.getClass().getSimpleName() + ", disposed, streams are closed");
		} catch (IOException e){
			Log.e("encryption.cr.operation", " Error disposing BlockingFileWriter: " + e.getLocalizedMessage());
		}
		
		disposed = true;
	}

	public boolean isDisposed(){
		return disposed;
	}
}
