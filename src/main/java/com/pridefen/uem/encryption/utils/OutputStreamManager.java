/*
 * Opens FileOutputStreams on a path or Uri. Files on internal storage are opened through a file
 * Uri, and other files through a DocumentFile Uri, both by ContentResolver.openFileDescriptor,
 * with a direct FileOutputStream as fallback on some paths. The append flag fixed at construction
 * chooses the access mode for most methods. Only the last ParcelFileDescriptor opened is kept, and
 * closeDescriptors closes that one alone, so one descriptor-backed stream should be open per
 * manager and closeDescriptors called once the stream is finished.
 */
package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class OutputStreamManager {
    /**
     * Access-mode strings for openFileDescriptor: "r" read, "w" write, "rw" read-write, "wa"
     * write-append and "rwt" read-write with truncation.
     */
    public static final String READ_ONLY = "r";
    public static final String WRITE_ONLY = "w";
    public static final String READ_WRITE = "rw";
    public static final String WRITE_ONLY_APPEND = "wa";
    public static final String READ_WRITE_TRUNCATE = "rwt";

    /**
     * Each descriptor-backed open overwrites this field; streams built directly from a File or
     * path leave it unchanged.
     */
    private ParcelFileDescriptor fileDescriptor = null;

    private boolean append;
    private Context context;

    public OutputStreamManager(Context context, boolean isAppend) {
        this.context = context;
        this.append = isAppend;
    }

    public FileOutputStream getWritableStreamFromPath(String path) throws IOException, NullPointerException {
        try {
            File f = new File(path);
            // Plain "rw" does not truncate, so writing a shorter file over a longer one leaves the
            // old trailing bytes in place.
            String accessMode = append ? WRITE_ONLY_APPEND : READ_WRITE;
            Uri uri;
            if (PridefenFileUtils.isFileOnInternalStorage(f)) {
                uri = PridefenFileUtils.getUri(f);
            } else {
                DocumentFile documentFile = PridefenFileUtils.getDocumentFileFromPath(path, context);
                uri = documentFile.getUri();
            }
            fileDescriptor = context.getContentResolver()
                    .openFileDescriptor(uri, accessMode);
            return new FileOutputStream(fileDescriptor.getFileDescriptor());
        } catch (FileNotFoundException e) {
            // When the descriptor cannot be opened, the method retries with direct file access,
            // keeping the same append flag.
            return getWritableStreamFromPathWithoutDescriptor(path);
        } catch (NullPointerException e) {
            // A null DocumentFile, for instance, fails at getUri() and ends up here as a
            // write-error ESOperationException.
            throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_WRITE_ERROR.name(), e.getLocalizedMessage());
        }
    }

    /**
     * Opens the file directly without a descriptor, so closeDescriptors does not cover it and the
     * caller must close the stream. A FileNotFoundException becomes TEMP_TARGET_FILE_GONE.
     */
    public FileOutputStream getWritableStreamFromPathWithoutDescriptor(String path) throws IOException, NullPointerException {
        try {
            File f = new File(path);
            return new FileOutputStream(path, append);
        } catch (FileNotFoundException e) {
            throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_GONE.name(), e.getLocalizedMessage());
        } catch (NullPointerException e) {
            throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_WRITE_ERROR.name(), e.getLocalizedMessage());
        }
    }

    /**
     * Always opens with "rwt" and truncates, whatever the append flag says.
     */
    public FileOutputStream getWritableStreamFromPathOverwrite(String path) throws IOException, NullPointerException {
        try {
            File f = new File(path);
            Uri uri;
            if (PridefenFileUtils.isFileOnInternalStorage(f)) {
                uri = PridefenFileUtils.getUri(f);
            } else {
                DocumentFile documentFile = PridefenFileUtils.getDocumentFileFromPath(path, context);
                uri = documentFile.getUri();
            }
            fileDescriptor = context.getContentResolver()
                    .openFileDescriptor(uri, READ_WRITE_TRUNCATE);
            return new FileOutputStream(fileDescriptor.getFileDescriptor());
        } catch (FileNotFoundException e) {
            // The fallback also truncates, whatever the append flag.
            return getWritableStreamFromPathOverwriteWithoutDescriptor(path);
        } catch (NullPointerException e) {
            // Rethrows the NullPointerException unchanged, unlike getWritableStreamFromPath, which
            // wraps it.
            throw e;
        }
    }

    public FileOutputStream getWritableStreamFromPathOverwriteWithoutDescriptor(String path) throws IOException, NullPointerException {
        try {
            File f = new File(path);
            // Passing false creates the file or truncates it to zero length; exceptions reach the
            // caller unwrapped.
            return new FileOutputStream(f, false);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (NullPointerException e) {
            throw e;
        }
    }

    /**
     * Returns null instead of throwing when the open fails, so callers must check the result. Both
     * branches use "wa" or "rw" according to the append flag.
     */
    public FileOutputStream getWritableStreamFromUri(Uri uri) {
        if (PridefenFileUtils.isFileOnInternalStorage(getFile(uri))) {
            try {
                String accessMode = append ? WRITE_ONLY_APPEND : READ_WRITE;
                fileDescriptor = context.getContentResolver()
                        .openFileDescriptor(uri, accessMode);
                return new FileOutputStream(fileDescriptor.getFileDescriptor());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            try {
                DocumentFile documentFile;
                // Document Uris are used as they are, while other Uris are resolved back to a
                // DocumentFile through their path.
                if (DocumentFile.isDocumentUri(context, uri)) {
                    documentFile = DocumentFile.fromSingleUri(context, uri);
                } else {
                    documentFile = PridefenFileUtils.getDocumentFileFromPath(uri.getPath(), context);
                }
                String accessMode = append ? WRITE_ONLY_APPEND : READ_WRITE;
                fileDescriptor = context.getContentResolver()
                        .openFileDescriptor(documentFile.getUri(), accessMode);
                return new FileOutputStream(fileDescriptor.getFileDescriptor());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public FileOutputStream getTrunkableStreamFromUri(Uri uri) {
        if (PridefenFileUtils.isFileOnInternalStorage(getFile(uri))) {
            try {
                // Same flow as getWritableStreamFromUri, but without append it uses "rwt", so
                // existing content is cleared.
                String accessMode = append ? WRITE_ONLY_APPEND : READ_WRITE_TRUNCATE;
                fileDescriptor = context.getContentResolver()
                        .openFileDescriptor(uri, accessMode);
                return new FileOutputStream(fileDescriptor.getFileDescriptor());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            try {
                DocumentFile documentFile;
                if (DocumentFile.isDocumentUri(context, uri)) {
                    documentFile = DocumentFile.fromSingleUri(context, uri);
                } else {
                    documentFile = PridefenFileUtils.getDocumentFileFromPath(uri.getPath(), context);
                }
                String accessMode = append ? WRITE_ONLY_APPEND : READ_WRITE_TRUNCATE;
                fileDescriptor = context.getContentResolver()
                        .openFileDescriptor(documentFile.getUri(), accessMode);
                return new FileOutputStream(fileDescriptor.getFileDescriptor());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null uri or a Uri without a path yields a null File, which is still passed to
     * isFileOnInternalStorage.
     */
    private static File getFile(Uri uri) {
        String path = uri != null ? uri.getPath() : null;
        return path != null ? new File(path) : null;
    }

    /**
     * Closes only the most recently opened descriptor and ignores any IOException; the field is
     * not cleared afterwards.
     */
    public void closeDescriptors() {
        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
        }
    }
}
