/*
 * install sets the static volume id and root that every instance and helper reads, clears the two
 * record lists and registers the provider; it must run before any URI is resolved. fileOf and
 * documentIdOf convert between document ids and files under the root. query, call, openFile and
 * getType each resolve the URI's document id through fileOf, and rows and created documents get
 * their ids from documentIdOf. openedForWriting and created let tests check that the app wrote
 * through the tree rather than to plain paths.
 */
package com.pridefen.uem.encryption;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host setup, not app code: the system's storage documents provider for the SD card, serving the
 * document tree of one volume ("&lt;volume id&gt;:&lt;relative path&gt;" document ids) over the
 * folder that stands for the card, so that the app's DocumentFile code runs against a tree URI.
 * A framework DocumentsProvider can't serve here: Robolectric's ContentResolver passes queries on
 * in the pre-O form, which DocumentsProvider refuses, so this is a plain ContentProvider speaking
 * the documents contract (query, the create/delete calls, openFile).
 */
public class SdCardDocumentsProvider extends ContentProvider {

    /**
     * The authority of the system's external storage provider, so the tree URIs built here have
     * the same form as the system's.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * The projection used when a query names none.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};

    /**
     * Static so that the instance Robolectric creates shares the values set by install.
     */
    private static String volumeId;
    private static File volumeRoot;

    /** Document ids opened for writing, in order. */
    static final List<String> openedForWriting = new CopyOnWriteArrayList<>();
    /** Document ids created, in order. */
    static final List<String> created = new CopyOnWriteArrayList<>();

    /** Registers the provider for the card; returns the URI of the card's whole tree. */
    static Uri install(String id, File root) {
        // A second install replaces the volume and clears both records.
        volumeId = id;
        volumeRoot = root;
        openedForWriting.clear();
        created.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // Creating with this ProviderInfo registers the provider under AUTHORITY, so the
        // ContentResolver routes these URIs to it.
        Robolectric.buildContentProvider(SdCardDocumentsProvider.class).create(info);
        // An id with an empty relative part is the tree's root document: "1234-ABCD:" maps back to
        // volumeRoot in fileOf.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id + ":");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File fileOf(String documentId) {
        // Everything after the first colon is the relative path: "1234-ABCD:Photos/a.jpg" gives
        // "Photos/a.jpg"; the volume part is not compared.
        String relative = documentId.substring(documentId.indexOf(':') + 1);
        return relative.isEmpty() ? volumeRoot : new File(volumeRoot, relative);
    }

    private static String documentIdOf(File file) {
        // The file must lie under volumeRoot: with root /tmp/1234-ABCD, the file
        // /tmp/1234-ABCD/Photos becomes "1234-ABCD:Photos", and the root itself becomes
        // "1234-ABCD:".
        String relative = file.getPath().substring(volumeRoot.getPath().length());
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return volumeId + ":" + relative;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        boolean folder = file.isDirectory();
        // Every document can be deleted and renamed; folders also accept new children and files
        // accept writes.
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (folder ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentIdOf(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, folder ? Document.MIME_TYPE_DIR : mimeOf(file.getName()));
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_SIZE, file.length());
    }

    private static String mimeOf(String name) {
        // A name with no extension or an unknown one falls back to application/octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "application/octet-stream" : mime;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Values are added by column name, so columns missing from a caller's projection are left
        // out.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        List<String> segments = uri.getPathSegments();
        File file = fileOf(DocumentsContract.getDocumentId(uri));
        // Child-listing URIs end in a "children" segment; for those, the folder's entries are
        // listed, and a missing folder or a plain file gives an empty cursor.
        if (segments.get(segments.size() - 1).equals("children")) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addRow(cursor, child);
                }
            }
        } else if (file.exists()) {
            addRow(cursor, file);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The target URI comes in the extras; for createDocument it names the parent folder.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File file = fileOf(DocumentsContract.getDocumentId(uri));
        Bundle out = new Bundle();
        try {
            switch (method) {
                case "android:createDocument": {
                    File createdFile = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                    // The directory MIME type means mkdir and anything else means createNewFile; a
                    // false result, such as for a name already taken, becomes an
                    // IllegalStateException.
                    boolean done = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? createdFile.mkdir() : createdFile.createNewFile();
                    if (!done) {
                        throw new IllegalStateException("can't create " + createdFile);
                    }
                    created.add(documentIdOf(createdFile));
                    // The returned URI keeps the tree of the request URI, so the app can keep
                    // using it under the same grant.
                    out.putParcelable(DocumentsContract.EXTRA_URI,
                            DocumentsContract.buildDocumentUriUsingTree(uri, documentIdOf(createdFile)));
                    return out;
                }
                case "android:deleteDocument":
                    // File.delete refuses a non-empty folder, which surfaces here as an exception.
                    if (!file.delete()) {
                        throw new IllegalStateException("can't delete " + file);
                    }
                    return out;
                default:
                    throw new UnsupportedOperationException(method);
            }
        } catch (IOException e) {
            // An IOException from createNewFile is rethrown unchecked, since call declares no
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing "w" ("w", "rw", "wt") is recorded, and it is recorded before the
        // open is attempted.
        if (mode.contains("w")) {
            openedForWriting.add(DocumentsContract.getDocumentId(uri));
        }
        // parseMode turns the mode string into the open flags.
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        File file = fileOf(DocumentsContract.getDocumentId(uri));
        // The same MIME rule as the query rows.
        return file.isDirectory() ? Document.MIME_TYPE_DIR : mimeOf(file.getName());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the documents-contract calls are served; the plain table operations throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
