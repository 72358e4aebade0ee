/*
 * Helpers that exercise error and I/O paths. Two static methods store, through their managers, a
 * cloud-type bookmark or decrypted entry whose cloud type is null. testCopy copies copytest1.jpg
 * to copytest2.jpg in the external storage root through document-file descriptors, runs
 * SDCardIOCompletionSyncronizer on the result and logs the elapsed time. Copy failures are printed
 * rather than thrown, and closeQuietly releases whatever was opened.
 */
package com.pridefen.uem.encryption;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.pridefen.uem.encryption.bookmark.BMark;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntry;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.SDCardIOCompletionSyncronizer;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CrashTests
{
	public static void setInvalidBookmark(Context context)
	{
		// The entry is marked as cloud storage but given no cloud type, and is still handed to
		// addBookmark.
		BMark bookMark = new BMark.Builder().storageType(StorageType.Cloud).cloudType(null).build();
		BookmarksManager bMarksManager = new BookmarksManager(context);
		bMarksManager.addBookmark(bookMark);
	}

	public static void setInvalidDecrypted(Context context)
	{
		DecryptedEntry decryptedEntry = new DecryptedEntry.Builder().storageType(StorageType.Cloud).cloudType(null).build();
		DecryptedEntriesManager decryptedEntriesManager = new DecryptedEntriesManager(context);
		decryptedEntriesManager.addDecryptedEntry(decryptedEntry);
	}
	
	public void testCopy(Context context)
	{
        // t holds the start time here and the elapsed time after the copy; a start of 1000 ms and
        // an end of 1250 ms logs 250ms.
        long t = System.currentTimeMillis();

        String externalStorageRoot = StorageUtils.getRootPath(StorageType.External, null);
        String sourcePath = (new File(externalStorageRoot, "copytest1.jpg")).getPath();
        String newPath = (new File(externalStorageRoot, "copytest2.jpg")).getPath();
        ParcelFileDescriptor pfd = null;
        ParcelFileDescriptor pfdnew = null;
        FileInputStream in = null;
        FileOutputStream out = null;
        try
        {
            DocumentFile sourceDocFile = PridefenFileUtils.getDocumentFileFromPath(sourcePath, context);
            pfd = context.getContentResolver().openFileDescriptor(sourceDocFile.getUri(), "r");
            in = new FileInputStream(pfd.getFileDescriptor());

            DocumentFile targetDocFile = PridefenFileUtils.getDocumentFileFromPath(newPath, context);
            // The target is opened in "rw" mode so the transfer can write into it; both streams
            // wrap raw descriptors obtained through the content resolver rather than plain file
            // paths.
            pfdnew = context.getContentResolver().openFileDescriptor(targetDocFile.getUri(), "rw");
            out = new FileOutputStream(pfdnew.getFileDescriptor());

            out.getChannel().transferFrom(in.getChannel(), 0, in.getChannel().size());
            // force(true) pushes both the content and the metadata of the target to storage, and
            // sync() then flushes the descriptor's buffers, before anything is closed.
            out.getChannel().force(true);
            pfdnew.getFileDescriptor().sync();

            out.close();
            pfdnew.close();

            in.close();
            pfd.close();

            // Runs only after all four handles are closed, and receives the target path with the
            // source length as the expected size.
            new SDCardIOCompletionSyncronizer(null).synchronizeCopy((new File(newPath)).getPath(), sourceDocFile.length());
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Repeats the closes so that handles opened before an exception are released; handles
            // never opened are still null and are skipped.
            closeQuietly(out);
            closeQuietly(pfdnew);
            closeQuietly(in);
            closeQuietly(pfd);
        }

        t = System.currentTimeMillis() - t;

        Log.i("pridefen.encryption", this.getClass().getSimpleName() + " copy test has taken " + t + "ms");
	}

	private static void closeQuietly(Closeable c)
	{
		if (c == null) return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
