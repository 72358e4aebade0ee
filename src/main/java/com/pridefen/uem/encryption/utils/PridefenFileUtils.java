/*
 * Static helpers for file names and extensions, date and byte-size formatting, renaming, deleting
 * and creating files and folders, opening and sharing files through intents, and media rescans.
 * Most file operations choose their path the same way. When a path does not start with
 * Environment.getExternalStorageDirectory() and the device runs Lollipop or later, they work
 * through a DocumentFile that getDocumentFileFromFile or getDocumentFileFromPath resolve from the
 * app's persisted tree-URI grants. Otherwise they use plain java.io.File calls. Opening a file
 * runs openFile, then isOnDeviceAnyAppCanOpenFile, then doOpenFile, which hands the finished VIEW
 * intent to a local broadcast instead of starting an activity itself. The class keeps no mutable
 * state, and several methods post their toasts to the main looper so they can be called from a
 * worker thread.
 */
package com.pridefen.uem.encryption.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.SDPermishionHandler;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.executors.ESExecutorManager;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.service.MediaStoreUpdateService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class PridefenFileUtils {

    /**
     * Upper bound, in UTF-16 chars, that isFileNameValid enforces; a name of 256 chars is
     * rejected.
     */
    public static final int FILE_NAME_MAX_LENGTH = 255;

    /**
     * Returns the text after the last dot anywhere in the string, without the dot. A dot in a
     * directory name counts too, so "a.b/c" yields "b/c". "file." yields an empty string, and a
     * null input or a string with no dot yields null.
     */
    public static String getExtension(String filepath) {
        String result = null;

        if (filepath != null) {
            int mark = filepath.lastIndexOf(".");
            if (mark >= 0) {
                result = filepath.substring(mark + 1);
            }
        }

        return result;
    }


    /**
     * Keeps a trailing ".espe" as part of the extension. It strips ".espe", takes the extension of
     * the rest and appends ".espe" again: "photo.jpg.espe" gives "jpg.espe", "photo.jpg" gives
     * "jpg", "x.espe" gives ".espe" and "name..espe" gives "..espe". Apart from those cases the
     * result has no leading dot. fileName must be non-null, because endsWith is called on it
     * directly.
     */
    public static String getExtensionIncludingPEextension(String fileName) {
        String ext;
        String tempFileName = StringUtils.removeEnd(fileName, ".espe");
        // A name ending in a bare dot gets "." rather than the empty string FilenameUtils would
        // return, so renameFileOrFolder(File, ...) still re-appends something for it.
        if (tempFileName.endsWith(".")) {
            ext = ".";
        } else {
            ext = FilenameUtils.getExtension(tempFileName);
        }
        if (fileName.endsWith(".espe")) {
            ext = ext + ".espe";
        }
        return ext;
    }

    /**
     * Cuts from the last dot to the end: "a.tar.gz" becomes "a.tar" and ".hidden" becomes an empty
     * string. Null, empty and dot-free names come back unchanged.
     */
    public static String cutExtension(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            int position = fileName.lastIndexOf(".");
            if (position >= 0) {
                fileName = fileName.substring(0, position);
            }
        }
        return fileName;
    }

    /**
     * Adds a separating dot only when ext lacks one, so "doc" with "txt" or ".txt" both give
     * "doc.txt". If either argument is null or empty, fileName is returned unchanged.
     */
    public static String addExtension(String fileName, String ext) {
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(ext)) {
            if (ext.startsWith(".")) {
                fileName += ext;
            } else {
                fileName += "." + ext;
            }
        }
        return fileName;
    }


    /**
     * Toggles the ".espe" suffix: "/a/b.txt" maps to "/a/b.txt.espe" and back. The path must be
     * non-null.
     */
    public static String getCounterPEfilePath (String path) {
        if (path.endsWith(".espe")){
            path = StringUtils.removeEnd(path, ".espe");
        } else {
            path = path + ".espe";
        }
        return path;
    }


    public static Uri getUri(File file) {
        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * Joins folder and name with exactly one slash unless the folder already ends with one: "/sd"
     * with "x" and "/sd/" with "x" both give "/sd/x".
     */
    private static File getFile(String folder, String file) {
        String finalFileFullPath =
                String.format("%s%s%s", folder, folder.endsWith("/") ? "" : "/", file);
        return new File(finalFileFullPath);
    }

    /**
     * Builds a fresh formatter on each call in the default locale and time zone, giving
     * day.month.year, then the 24-hour hour:minute.
     */
    public static String formatDate(Context context, long date) {
        Date d = new Date(date);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        sdf.setLenient(false);
        return sdf.format(d);
    }

    public static String formatDateWithSeconds (Context context, long date) {
        Date d = new Date(date);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
        sdf.setLenient(false);
        return sdf.format(d);
    }

    /**
     * In SimpleDateFormat, "SS" is milliseconds padded to at least two digits: 7 ms prints "07"
     * and 123 ms prints "123".
     */
    public static String formatDateWithMilliSeconds (Context context, long date) {
        Date d = new Date(date);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss:SS");
        sdf.setLenient(false);
        return sdf.format(d);
    }

    public static String formatDate(Context context, Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        sdf.setLenient(false);
        return sdf.format(d);
    }

   /**
    * Drops the first four characters. Inputs shorter than four characters throw
    * StringIndexOutOfBoundsException.
    */
   private static String initPath(String fullPath) {
        return fullPath.substring(4, fullPath.length());
    }

    /**
     * Empties the hidden ".ESData" folder under the external storage root by deleting it and
     * recreating it. If the folder does not exist, nothing happens, so this never creates it from
     * scratch.
     */
    public static void checkAndClearCryptionCache() {
        String esDataPath = Environment.getExternalStorageDirectory().getPath() + "/.ESData";
        File esDataFolder = new File(esDataPath);
        if (!esDataFolder.exists()) {
            return;
        }
        try {
            FileUtils.deleteDirectory(esDataFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when deleteDirectory failed part way; mkdir then returns false because the
        // folder is still there.
        esDataFolder.mkdir();
    }

    /**
     * Cloud items are handed to CloudUtils and report true at once, with no toast or bookmark
     * update here. Local items get their full target path from the item, are renamed through
     * renameFileOrFolder(IconifiedListItem, ...), and a toast reports the outcome using the old
     * title and the new last path segment.
     */
    public static boolean renameLocalFileOrCloud(final IconifiedListItem itemToRename, String newName, Context context) {
        String newFilePath = itemToRename.get_item_rename_path_parameter (newName);
        boolean renameResult = true;

        if (itemToRename.isCloudItem()) {
            CloudUtils.renameCloudFile(itemToRename, newName);
            return true;
        } else {
            renameResult = renameFileOrFolder(itemToRename, newFilePath, context);
        }

        String toastString = "";

        if (renameResult) {
            if (renameResult) {
                toastString = context.getString(itemToRename.isFolder() ? R.string.folder_renamed : R.string.file_renamed, itemToRename.getTitle(), FilenameUtils.getName(newFilePath));
            } else {
                toastString = context.getString(itemToRename.isFolder() ? R.string.folder_not_renamed : R.string.file_not_renamed, itemToRename.getTitle(), FilenameUtils.getName(newFilePath));
            }
            if (!TextUtils.isEmpty(toastString)) {
                DisplayUtils.ESToastCustomizer.showCustomizedToast(context, toastString, null, new String[]{itemToRename.getTitle(), FilenameUtils.getName(newFilePath)});
            }
            // Only successful renames reach this. The update runs on a background executor, so
            // this method returns before bookmarks and decrypted entries change.
            updateBookmarksAndDecryptedAfterRename(itemToRename, newName, context);
        } else if (!itemToRename.isFolder()) {
            DisplayUtils.ESToastCustomizer.showCustomizedToast(context, String.format(context.getString(R.string.file_not_renamed), itemToRename.getTitle(), FilenameUtils.getName(newFilePath)), null, new String[]{itemToRename.getTitle(), FilenameUtils.getName(newFilePath)});
        } else {
            DisplayUtils.ESToastCustomizer.showCustomizedToast(context, String.format(context.getString(R.string.folder_not_renamed), itemToRename.getTitle(), FilenameUtils.getName(newFilePath)), null, new String[]{itemToRename.getTitle(), FilenameUtils.getName(newFilePath)});
        }

        return renameResult;
    }


    /**
     * newName here is a full target path, not a bare name. An existing target is accepted only
     * when it is the source path spelled with different case, so an unrelated file is never
     * overwritten. A DocumentFile rename receives only the last path segment, and a File rename
     * receives the whole path.
     */
    public static boolean renameFileOrFolder(IconifiedListItem itemToRename, String newName, Context context) {
        if (TextUtils.isEmpty(newName)) {
            return false;
        }
        File sourceFile = new File(itemToRename.getPath_on_device());
        File newFile = new File(newName);
        String newFileName = newFile.getName();

        if (newFile.exists()) {
            try {
                // Example: renaming "/sd/Photo.jpg" to "/sd/photo.jpg" on case-insensitive storage
                // finds the target existing, but the paths match ignoring case, so the rename
                // proceeds.
                if (sourceFile.getPath().equalsIgnoreCase(newFile.getPath())) {
                    if (!PridefenFileUtils.isFileOnInternalStorage(sourceFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return doRenameDocumentFile(sourceFile, newFileName, context);
                    } else {
                        return doRename(sourceFile, newFile, context);
                    }
                } else {
                    return false;
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            boolean renameResult = false;
            // Read before renaming because the source path no longer exists afterwards, and the
            // media store update for the old path needs to know whether it was a folder.
            boolean wasDirectory = sourceFile.isDirectory();
            if (!PridefenFileUtils.isFileOnInternalStorage(sourceFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                renameResult = doRenameDocumentFile(sourceFile, newFileName, context);
            } else {
                renameResult = doRename(sourceFile, newFile, context);
            }
            // The old path is refreshed in the media store even after a failed rename. The new
            // path is refreshed only after a successful one.
            MediaStoreUpdateService.updatePath(context, sourceFile.getPath(), wasDirectory);
            if (renameResult)
                MediaStoreUpdateService.updatePath(context, newName, newFile.isDirectory());
            return renameResult;
        }
    }


    /**
     * Here newName is a bare name. For files, the original extension including ".espe" is
     * re-appended, so "a.jpg.espe" renamed to "b" becomes "b.jpg.espe". A file without an
     * extension, and any folder, takes the name exactly as given. The target is always placed in
     * the same parent folder.
     */
    public static boolean renameFileOrFolder(File fileToRename, String newName, Context context) {

        if (TextUtils.isEmpty(newName)) {
            return false;
        }

        if (fileToRename.isFile()) {
            String extension = PridefenFileUtils.getExtensionIncludingPEextension(fileToRename.getName());
            if (!TextUtils.isEmpty(extension) && !TextUtils.isEmpty(newName)) {
                newName = PridefenFileUtils.addExtension(newName, extension);
            }
        }

        File fileWithNewName = new File(fileToRename.getParentFile(), newName);

        if (fileWithNewName.exists()) {
            try {
                // Canonical paths are compared so that the same file reached through different
                // spellings counts as a case-only rename. An IOException from resolving them ends
                // in false.
                if (fileToRename.getCanonicalPath().equalsIgnoreCase(fileWithNewName.getCanonicalPath())) {
                    if (!PridefenFileUtils.isFileOnInternalStorage(fileToRename) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return doRenameDocumentFile(fileToRename, newName, context);
                    } else {
                        return doRename(fileToRename, fileWithNewName, context);
                    }
                } else {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            boolean renameResult = false;
            if (!PridefenFileUtils.isFileOnInternalStorage(fileToRename) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                renameResult = doRenameDocumentFile(fileToRename, newName, context);
            } else {
                renameResult = doRename(fileToRename, fileWithNewName, context);
            }
            // Both the old and the new path are queued for scanning whatever the rename result, so
            // the gallery drops the old entry and picks up the new one.
            MediaScannerConnection.scanFile(context, new String[]{fileToRename.getPath(), fileWithNewName.getPath()}, null, null);
            return renameResult;
        }
    }

    /**
     * If renameTo reports success but the source path still exists and is not just a case variant
     * of the target, the leftover source is deleted. After a case-only rename, the old spelling
     * still names the renamed file on case-insensitive storage, so it must not be deleted.
     */
    private static boolean doRename(File sourceFile, File newFile, Context context) {
        boolean isRenamed = sourceFile.renameTo(newFile);

        if (isRenamed && sourceFile.exists() && !sourceFile.getPath().equalsIgnoreCase(newFile.getPath())) {
            sourceFile.delete();
        }
        return isRenamed;
    }

    /**
     * Resolving the document goes through getDocumentFileFromFile, which creates an empty file
     * when the path is missing. An exact, case-sensitive name match returns false without
     * renaming, so a case-only rename still reaches renameTo. A failure to resolve the document
     * also yields false.
     */
    private static boolean doRenameDocumentFile(File file, String newFileName, Context context) {
        boolean isRenamed = false;
        try {
            DocumentFile documentFileToRename = getDocumentFileFromFile(file, context);

            if (documentFileToRename != null) {
                if (documentFileToRename.getName().equals(newFileName)) {
                    return false;
                }
                isRenamed = documentFileToRename.renameTo(newFileName);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return isRenamed;
    }


    /**
     * Fire-and-forget: the task runs on ES_DB_EXECUTOR and updates bookmarks before decrypted
     * entries, both keyed by the item as it was before the rename. The item is read later on that
     * thread, so the caller should not change its path in the meantime.
     */
    public static void updateBookmarksAndDecryptedAfterRename(IconifiedListItem itemToUpdate, String newName, Context context) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                BookmarksManager bookmarksManager = new BookmarksManager(context);
                bookmarksManager.updateBookmarksDuringFileOrFolderRename(itemToUpdate, newName);
                DecryptedEntriesManager decryptedEntriesManager = new DecryptedEntriesManager(context);
                decryptedEntriesManager.updateDecryptedEntriesDuringFileOrFolderRename(itemToUpdate, newName);
                return null;
            }
        }).executeOnExecutor(ESExecutorManager.ES_DB_EXECUTOR, new Void[]{null, null});
    }

    /**
     * A plain string-prefix test against the external storage root path, with no canonicalisation.
     * A relative or symlinked path that does not literally start with that root counts as not on
     * it.
     */
    public static boolean isFileOnInternalStorage(File sourceFile) {
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
        return sourceFile.getPath().startsWith(externalStoragePath);
    }


    public static boolean isFileOnInternalStorage(String sourceFile) {
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
        return sourceFile.startsWith(externalStoragePath);
    }

    /**
     * True only on API 19 and only for paths outside the external storage root.
     */
    public static boolean isKitKatRestricted(String pathToCheck) {
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !PridefenFileUtils.isFileOnInternalStorage(pathToCheck));
    }


    public static DocumentFile getDocumentFileFromFile(File file, Context context) throws FileNotFoundException {
        if (file == null) {
            throw new FileNotFoundException("input file == null");
        }

        boolean isFileInternal = isFileOnInternalStorage(file);
        DocumentFile document = null;
        DocumentFile tmpFile = null;

        try {
            // Both conditions take the direct route, so on primary storage this call can leave a
            // new empty file behind as a side effect.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 || isFileInternal) {
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        Log.w("encryption.FILE", "Error while creating new file for Document. " + e.getMessage());
                    }
                }
                document = DocumentFile.fromFile(file);
            } else {
                String sdDirectoryPath = StorageUtils.getSDCardRootPath();
                // The path below the SD root, without a leading slash: with a root of
                // "/storage/SD", "/storage/SD/Docs/a/b.txt" gives "Docs/a/b.txt". The root itself
                // is kept whole. A null root throws here, and the outer catch turns that into
                // FileNotFoundException.
                String filePathRelativeToSDRoot = file.getPath().equalsIgnoreCase(sdDirectoryPath) ? sdDirectoryPath : file.getPath().substring(sdDirectoryPath.length() + 1, file.getPath().length());
                if (sdDirectoryPath != null && file.getPath().startsWith(sdDirectoryPath)) {
                    Iterator<UriPermission> iterator = context.getContentResolver().getPersistedUriPermissions().iterator();
                    boolean isResolved = false;
                    while (iterator.hasNext()) {
                        Uri packageUri = iterator.next().getUri();
                        // A tree document id has the form volume:relative-path. Splitting the last
                        // URI segment at ':' gives the volume in part 0 and, if present, the
                        // granted folder below the volume root in part 1.
                        String[] uriSDPathParts = packageUri.getLastPathSegment().split(":");
                        // skip permissions that belong to another storage
                        if (uriSDPathParts.length > 0 && !sdDirectoryPath.contains(uriSDPathParts[0])) {
                            continue;
                        }
                        // because user defines sdcard root
                        if (uriSDPathParts.length < 2) {
                            document = DocumentFile.fromTreeUri(context, packageUri);
                        } else {
                            String uriSDPath = uriSDPathParts[1];

                            // Example: a grant "SD:Docs" with the relative path "Docs/a/b.txt"
                            // matches. The relative path is then cut to "a/b.txt", so the walk
                            // below starts inside the granted folder.
                            if (filePathRelativeToSDRoot.startsWith(uriSDPath)) {
                                document = DocumentFile.fromTreeUri(context, packageUri);
                                File currentFile = new File(file.getPath());
                                // A folder that is exactly the granted folder is the tree root
                                // itself, so it is returned without walking.
                                if (currentFile.isDirectory() && filePathRelativeToSDRoot.equals(uriSDPath)) {
                                    return document;
                                }
                                if (!filePathRelativeToSDRoot.equals(uriSDPath)) {
                                    filePathRelativeToSDRoot = filePathRelativeToSDRoot.substring(uriSDPath.length() + 1, filePathRelativeToSDRoot.length());
                                }
                            }
                        }
                        // This grant did not cover the path, so the next grant is tried.
                        if (document == null) {
                            continue;
                        }
                        // The SD root was requested, and whichever tree root matched is returned
                        // as is.
                        if (file.getPath().equalsIgnoreCase(sdDirectoryPath)) {
                            return document;
                        }
                        String[] splitStrings = filePathRelativeToSDRoot.split("/");

                        // A single remaining segment means the target sits directly under the tree
                        // root. It is created if the real file is missing and looked up otherwise.
                        if (splitStrings.length == 1) {
                            // we are at the final file must be already created or need to create it
                            if (!DocumentFile.fromFile(file).exists()) {
                                document = document.createFile("*/*", splitStrings[0]);
                            } else {
                                document = document.findFile(splitStrings[0]);
                            }
                            isResolved = true;
                            break;
                        }

                        // walk down the parent folders of the file
                        for (int i = 0; i < splitStrings.length - 1; i++) {
                            String splittedPathPiece = splitStrings[i];
                            if (tmpFile != null) {
                                tmpFile = tmpFile.findFile(splittedPathPiece);
                                if (tmpFile == null) {
                                    break;
                                }
                            } else {
                                tmpFile = document.findFile(splittedPathPiece);
                                if (tmpFile == null) {
                                    break;
                                }
                            }
                        }
                        // The parent folder was reached. The leaf name comes from the File, and
                        // its existence is checked on the real file system before choosing between
                        // create and find.
                        if (tmpFile != null) {
                            DocumentFile fileLastPathDocument = DocumentFile.fromFile(file);
                            if (!fileLastPathDocument.exists()) {
                                document = tmpFile.createFile("*/*", fileLastPathDocument.getName());
                            } else {
                                document = tmpFile.findFile(fileLastPathDocument.getName());
                            }
                            isResolved = true;
                            break;
                        }
                    }
                    // Every path that leaves the loop without resolving has tmpFile still null, so
                    // document becomes null and the method throws even if a tree root had been
                    // found.
                    if (!isResolved) {
                        document = tmpFile;
                    }
                }
            }
        } catch (Exception e) {
            // On any runtime failure the result falls back to the folder the walk had reached, or
            // to null, which becomes FileNotFoundException below.
            document = tmpFile;
            Log.e("encryption.FILE", " getDocumentFileFromFile error " + e.getLocalizedMessage());
        }

        if (document == null) {
            throw new FileNotFoundException("Can't get DocumentFile from file " + file.getName());
        }
        return document;

    }

    /**
     * Same resolution as getDocumentFileFromFile, but taking a path string and logging the elapsed
     * time since entry at each stage. It also creates a missing target, either as an empty file on
     * the direct route or through createFile under a tree grant.
     */
    public static DocumentFile getDocumentFileFromPath(String path, Context context) throws FileNotFoundException {
        long time = System.currentTimeMillis();
        DocumentFile document = null;
        DocumentFile tmpFile = null;
        File file = new File(path);
        boolean isFileInternal = isFileOnInternalStorage(file);
        try {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 || isFileInternal) {
                File currentFile = new File(path);
                if (!currentFile.exists()) {
                    try {
                        currentFile.createNewFile();
                    } catch (IOException e) {
                        Log.w("encryption.FILE", "Error while creating new file for Document. " + e.getMessage());
                    }
                }
                document = DocumentFile.fromFile(currentFile);
            } else {
                String sdDirectoryPath = StorageUtils.getSDCardRootPath();

                // Relative path below the SD root, computed before the null check on the root,
                // exactly as in getDocumentFileFromFile.
                String filePathRelativeToSDRoot = path.equalsIgnoreCase(sdDirectoryPath) ? sdDirectoryPath : path.substring(sdDirectoryPath.length() + 1, path.length());

                if (sdDirectoryPath != null && path.startsWith(sdDirectoryPath)) {
                    List<UriPermission> perms = context.getContentResolver().getPersistedUriPermissions();

                    Log.i("encryption.FILE", "getDocumentFileFromPath permissions received, time " + (System.currentTimeMillis() - time) + "ms");
                    Iterator<UriPermission> iterator = perms.iterator();
                    boolean isResolved = false;
                    while (iterator.hasNext()) {
                        UriPermission uriPermission = iterator.next();
                        Log.i("encryption.FILE", "getDocumentFileFromPath permission analysis iteration, time " + (System.currentTimeMillis() - time) + "ms");

                        Uri packageUri = uriPermission.getUri();
                        String[] uriSDPathParts = packageUri.getLastPathSegment().split(":");

                        // skip permissions that belong to another storage
                        if (uriSDPathParts.length > 0 && !sdDirectoryPath.contains(uriSDPathParts[0])) {
                            continue;
                        }
                        // because user defines sdcard root
                        if (uriSDPathParts.length < 2) {
                            document = DocumentFile.fromTreeUri(context, packageUri);
                        } else {
                            String uriSDPath = uriSDPathParts[1];

                            // Example: a grant "SD:Music" and the path "/storage/SD/Music/x.mp3"
                            // give the relative path "Music/x.mp3", which is cut to "x.mp3", and
                            // the single-segment branch below finds or creates the leaf.
                            if (filePathRelativeToSDRoot.startsWith(uriSDPath)) {
                                document = DocumentFile.fromTreeUri(context, packageUri);
                                File currentFile = new File(path);
                                if (currentFile.isDirectory() && filePathRelativeToSDRoot.equals(uriSDPath)) {
                                    return document;
                                }
                                if (!filePathRelativeToSDRoot.equals(uriSDPath)) {
                                    filePathRelativeToSDRoot = filePathRelativeToSDRoot.substring(uriSDPath.length() + 1, filePathRelativeToSDRoot.length());
                                }
                            }
                        }
                        if (document == null) {
                            continue;
                        }
                        if (path.equalsIgnoreCase(sdDirectoryPath)) {
                            return document;
                        }

                        Log.i("encryption.FILE", "getDocumentFileFromPath root found, time " + (System.currentTimeMillis() - time) + "ms");
                        String[] splitStrings = filePathRelativeToSDRoot.split("/");
                        if (splitStrings.length == 1) {
                            // we are at the final file must be already created or need to create it
                            if (!DocumentFile.fromFile(new File(path)).exists()) {
                                document = document.createFile("*/*", splitStrings[0]);
                            } else {
                                document = document.findFile(splitStrings[0]);
                            }
                            isResolved = true;
                            break;
                        }

                        Log.i("encryption.FILE", "getDocumentFileFromPath started path analysis, time " + (System.currentTimeMillis() - time) + "ms");
                        for (int i = 0; i < splitStrings.length - 1; i++) {
                            Log.i("encryption.FILE", "getDocumentFileFromPath path analysis iteration, time " + (System.currentTimeMillis() - time) + "ms");
                            String splittedPathPiece = splitStrings[i];
                            if (tmpFile != null) {
                                tmpFile = tmpFile.findFile(splittedPathPiece);
                                if (tmpFile == null) {
                                    break;
                                }
                            } else {
                                tmpFile = document.findFile(splittedPathPiece);
                                if (tmpFile == null) {
                                    break;
                                }
                            }
                        }
                        Log.i("encryption.FILE", "getDocumentFileFromPath finished path analysis, time " + (System.currentTimeMillis() - time) + "ms");
                        if (tmpFile != null) {
                            File fileToFind = new File(path);
                            if (!fileToFind.exists()) {
                                document = tmpFile.createFile("*/*", fileToFind.getName());
                                Log.i("encryption.FILE", "getDocumentFileFromPath created new doc, time " + (System.currentTimeMillis() - time) + "ms");
                            } else {
                                document = tmpFile.findFile(fileToFind.getName());
                                Log.i("encryption.FILE", "getDocumentFileFromPath sought for doc founded, time " + (System.currentTimeMillis() - time) + "ms");
                            }
                            isResolved = true;
                            break;
                        }
                        Log.i("encryption.FILE", "getDocumentFileFromPath finished document retrieval, time " + (System.currentTimeMillis() - time) + "ms");
                    }
                    // As in getDocumentFileFromFile, tmpFile is null whenever no grant resolved,
                    // so this leads to the FileNotFoundException below.
                    if (!isResolved) {
                        document = tmpFile;
                    }
                }
            }
        } catch (Exception e) {
            document = tmpFile;
            Log.e("pridefen.encryption", "getDocumentFileFromPath error " + e.getLocalizedMessage());
        }

        if (document == null) {
            throw new FileNotFoundException("Error document retrieval for: " + path);
        }
        Log.i("encryption.FILE", " getDocumentFileFromPath for " + path + " has taken " + (System.currentTimeMillis() - time) + "ms");
        return document;

    }

    /**
     * First tries a direct File write check under the external storage root. Otherwise it resolves
     * a DocumentFile, which creates an empty file at the path if nothing is there, and reports
     * that document's canWrite. If no document can be resolved, the result is false.
     */
    public static boolean checkIsPathWritable(String path, Context context) {
        Log.d("encryption.FILE", "PridefenFileUtils.checkIsPathWritable() path = " + path);

        if (PridefenFileUtils.isFileOnInternalStorage(new File(path))) {
            if (DocumentFile.fromFile(new File(path)).canWrite()) {
                return true;
            }
        }

        DocumentFile itemDocument;
        try {
            itemDocument = PridefenFileUtils.getDocumentFileFromPath(path, context);
        } catch (FileNotFoundException e) {
            Log.w("pridefen.encryption", " exceprion during checkIsPathWritable, " + e.getLocalizedMessage());
            return false;
        }

        Log.d("encryption.FILE", "PridefenFileUtils.checkIsPathWritable() path = " + path + " result = " + itemDocument.canWrite());
        return itemDocument.canWrite();
    }

    /**
     * Outside the external storage root on newer APIs, deletion goes through the resolved
     * DocumentFile. A failure to resolve it is logged and rethrown as a FileNotFoundException
     * without a message. Otherwise single files go through deleteFileWithSync, which overwrites
     * before deleting, and folders are removed recursively by deleteQuietly.
     */
    public static boolean deleteFile(File fileToDelete, Context context) throws FileNotFoundException {
        boolean deleteSucceed = false;
        if (!isFileOnInternalStorage(fileToDelete) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (!isFileOnInternalStorage(fileToDelete) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    DocumentFile documentFileToDelete = getDocumentFileFromFile(fileToDelete, context);
                    deleteSucceed = documentFileToDelete.delete();
                } catch (FileNotFoundException e) {
                    Log.e("encryption.FILE", "FileUtils: can't delete file " + fileToDelete.getPath());
                    e.printStackTrace();
                    throw new FileNotFoundException();
                }
            }
        } else {
            if (fileToDelete.isFile()) {
                deleteSucceed = deleteFileWithSync(fileToDelete.getPath(), context);
            } else {
                deleteSucceed = FileUtils.deleteQuietly(fileToDelete);
            }
        }
        if (deleteSucceed) {
            Log.i("encryption.FILE", "FileUtils: deleting file " + fileToDelete.getPath() + " - succesfull");
        }
        return deleteSucceed;
    }

    public static boolean deleteFileByPath(String filePath, Context context) throws FileNotFoundException {
        return deleteFile(new File(filePath), context);
    }

    /**
     * Requires the file's size to be strictly below 97% of the destination's usable space. With
     * 1,000,000 bytes free the limit is 970,000, so 970,000 bytes fails and 969,999 passes. A
     * missing source has length 0. A destination that does not exist reports 0 usable space, so
     * the check then always fails.
     */
    public static boolean hasEnoughSpaceForFile(String pathToFile, String destinationPath) {
        File directory = new File(destinationPath);
        File file = new File(pathToFile);

        long size = file.length();
        long availableSpace = directory.getUsableSpace();

        if ((availableSpace * 0.97) <= size) {
            return false;
        }
        return true;
    }

    /**
     * Same 97% rule for a known size. The size is unboxed, so a null Long throws
     * NullPointerException.
     */
    public static boolean hasEnoughSpaceForFile(Long size, String destinationPath) {
        File directory = new File(destinationPath);
        long availableSpace = directory.getUsableSpace();

        if ((availableSpace * 0.97) <= size) {
            return false;
        }
        return true;
    }


    /**
     * Reports true both for an empty folder and for a path that is missing or is not a folder.
     */
    public static boolean isFolderEmpty(String path) {
        boolean empty = false;
        File currentPath = new File(path);
        if (currentPath.exists() && currentPath.isDirectory()) {
            empty = currentPath.list().length <= 0;
        } else {
            empty = true;
        }
        return empty;
    }

    public static String humanReadableByteCount(long bytes) {
        return humanReadableByteCount(bytes, 1);
    }

    /**
     * Uses base 1024 with exp = floor(log base 1024 of bytes), takes the prefix letter at index
     * exp-1 of space_prefixes_array, and always uses '.' as the decimal separator. Example: 1536
     * bytes gives exp 1 and 1.5, printed as "1.5", a space, the first prefix letter and the
     * byte_small_space_prefix text. 2048 prints "2" because "#" drops trailing zeros. Values under
     * 1024, including negatives and zero, are printed whole with the byte_big_space_prefix word.
     */
    public static String humanReadableByteCount(long bytes, int decimalPlacesCount) {
        int unit = 1024;
        if (bytes < unit) {
            return bytes + " " + EncryptionApplication.getAppContext().getString(R.string.byte_big_space_prefix);
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // The resource string needs at least exp characters; a value near Long.MAX_VALUE gives exp
        // 6.
        char pre = EncryptionApplication.getAppContext().getString(R.string.space_prefixes_array).charAt(exp - 1);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("###." + StringUtils.repeat("#", decimalPlacesCount), symbols);
        return String.format(Locale.getDefault(), "%s %s" + EncryptionApplication.getAppContext().getString(R.string.byte_small_space_prefix), decimalFormat.format(bytes / Math.pow(unit, exp)), pre);
    }


    /**
     * Rejects null or empty names, names over 255 chars, any character in the Unicode "Symbol,
     * other" class (which covers most emoji), and the characters listed below. Example:
     * "report.txt" passes, "a:b" fails, and a name with one emoji fails because stripping the
     * emoji changes the length.
     */
    public static boolean isFileNameValid(String name) {

        if (TextUtils.isEmpty(name)) {
            return false;
        }

        if (name.length() > FILE_NAME_MAX_LENGTH) {
            return false;
        }

        // remove all emoji to check symbols count to be same.
        String newname = name.replaceAll("\\p{So}+", "");
        if (name.length() != newname.length()) {
            return false;
        }

        // NUL, the path separators, shell wildcard and redirection characters, the double quote,
        // the colon, and tab and line-break control characters.
        char[] denyedSimbols = {0, '|', '\\', '?', '*', '<', '\"', ':', '>', '/', '\t', '\n', '\f', '\r'};
        for (char c : newname.toCharArray()) {
            for (char simbol : denyedSimbols)
                if (c == simbol) {
                    return false;
                }
        }

        return true;
    }

    /**
     * An existing folder with that name is refused with a toast. Otherwise the folder is created
     * through the parent's DocumentFile on every storage. Success broadcasts the new path to the
     * list fragments and shows a toast. A failure to resolve the parent, or a null inside the
     * DocumentFile calls, ends in false without a toast.
     */
    public static boolean createFolder(Context context, String name, File parentFolder) {
        try {
            File newFolder = new File(parentFolder, name);
            if (newFolder.exists() && newFolder.isDirectory()) {
                DisplayUtils.ESToastCustomizer.showCustomizedToast(context, context.getString(R.string.folder_create_fail_already_exists, newFolder.getName()), null, new String[]{newFolder.getName()});
                return false;
            }
            DocumentFile documentFile = getDocumentFileFromFile(parentFolder, context);
            DocumentFile newFolderNew = documentFile.createDirectory(name);
            if (newFolderNew != null) {
                BaseListFragment.sendIntentFolderCreated(context, parentFolder.getPath() + "/" + name);
                DisplayUtils.ESToastCustomizer.showCustomizedToast(context, context.getString(R.string.folders_successfully_created, newFolder.getName()), null, new String[]{newFolder.getName()});
                return true;
            } else {
                DisplayUtils.ESToastCustomizer.showCustomizedToast(context, context.getString(R.string.directory_not_created, newFolder.getName()), null, new String[]{newFolder.getName()});
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the folder's path if it already exists or was created, and null on failure. Under
     * the external storage root, mkdirs also creates missing parents; the isDirectory check
     * accepts a folder that appeared in the meantime. Elsewhere, the parent must pass
     * checkIsPathWritable, and the new folder is then made with a single
     * DocumentFile.createDirectory.
     */
    public static String doCreateDirectory(Context context, String currentPath, String directoryName) {
        File directory = new File(currentPath + "/" + directoryName);
        String resultPath = null;
        if (directory.exists() && directory.isDirectory()) {
            return directory.getPath();
        } else {
            boolean isInternalStorage = PridefenFileUtils.isFileOnInternalStorage(currentPath);
            if (isInternalStorage) {
                directory = new File(currentPath + "/" + directoryName);
                if (directory.mkdirs() || directory.isDirectory()) {
                    resultPath = directory.getPath();
                }
            } else {
                boolean isPathWritable = PridefenFileUtils.checkIsPathWritable(currentPath, context);
                if (isPathWritable) {
                    // it is writable at the moment, so let's create the directory
                    try {
                        DocumentFile parentDirectoryDocument = PridefenFileUtils.getDocumentFileFromPath(currentPath, context);
                        DocumentFile newDirectory = parentDirectoryDocument.createDirectory(directoryName);
                        if (newDirectory != null && newDirectory.exists() && newDirectory.isDirectory()) {
                            // The path is built by joining strings, not read back from the
                            // document, so it matches the caller's spelling of currentPath.
                            resultPath = currentPath + "/" + directoryName;
                        }
                    } catch (FileNotFoundException e) {
                        Log.e("encryption.FILE", "CreateDirectory error. Can't get DocumentFile from path_on_device = " + currentPath);
                        e.printStackTrace();
                    }
                }
            }
        }
        return resultPath;
    }

    public static void openFile(Context context, String filePath) {
        File fileToOpen = new File(filePath);
        openFile(context, fileToOpen);
    }

    /**
     * Checks run on the calling thread, and only the toasts are posted to the main looper, so this
     * can be called from a worker thread. The order is: the file must exist, then some activity
     * must resolve a VIEW intent for it, then doOpenFile builds and dispatches the real intent.
     */
    public static void openFile(final Context context, final File fileToOpen) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (!fileToOpen.exists()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BaseListFragment.showToast(context, R.string.file_not_exist);

                }
            });
            return;
        }
        boolean appCanOpen = PridefenFileUtils.isOnDeviceAnyAppCanOpenFile(fileToOpen, context);
        if (!appCanOpen) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BaseListFragment.showToast(context, R.string.no_application_was_found_to_handle_open_request);
                }
            });
            return;
        }
        doOpenFile(context, fileToOpen);
    }


    /**
     * Open the file with an aplication on device
     */
    private static void doOpenFile(final Context mContext, File pathToOpen) {
        final Handler mHandler = new Handler(Looper.getMainLooper());

        if (!pathToOpen.exists()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseListFragment.showToast(mContext, R.string.file_not_exist);

                }
            });
            return;
        }

        // From Nougat on, a file URI cannot be passed to other apps, so a FileProvider content URI
        // is used. Every package that can handle it is granted read and write access one by one. A
        // path outside the provider's configured roots throws IllegalArgumentException, which ends
        // with a toast.
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        Uri contentUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                contentUri = FileProvider.getUriForFile(mContext, "com.pridefen.uem.encryption.fileprovider", pathToOpen);
            } catch (IllegalArgumentException e) {
                Log.w("encryption.FILE", "Error in getting contentUri for file: " + pathToOpen.getPath() + "\n" + e.getMessage());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseListFragment.showToast(mContext, R.string.open_file_uri_error);

                    }
                });
                return;
            }

            String queryMime = MimeTypes.getInstance().getMimeType(pathToOpen.getName(), true);
            openFileIntent.setDataAndType(contentUri, queryMime.equalsIgnoreCase("*/*") ? "application/octet-stream" : queryMime);
            List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(openFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

        } else {
            contentUri = PridefenFileUtils.getUri(pathToOpen);
        }


        String mime = MimeTypes.getInstance().getMimeType(pathToOpen.getName(), true);

        if (mime.equalsIgnoreCase("*/*")){
            mime = "application/octet-stream";
        }
        openFileIntent.setDataAndType(contentUri, mime);

        // setFlags replaces all flags: NO_HISTORY keeps the viewer out of the back stack, and the
        // grant flags pass URI access to whichever app handles the intent.
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> openIntentActivitiesList = pm.queryIntentActivities(openFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isOpenIntentSafe = openIntentActivitiesList.size() > 0;
        if (!isOpenIntentSafe) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseListFragment.showToast(mContext, R.string.no_application_was_found_to_handle_open_request);

                }
            });
        } else {
            // The intent is not started here. It is wrapped in a local broadcast, so it takes
            // effect only if a receiver in this process is registered for "action_open_file" and
            // starts it.
            sentPrivateOpenFileIntent(mContext, openFileIntent);
        }

    }

    /**
     * Shares all given files with a single send intent
     */
    public static void sendFiles(final Activity context, List<File> filesToShare) {
        // All files travel in one ACTION_SEND_MULTIPLE with the generic octet-stream type. Each
        // file gets a content URI from Nougat on and a file URI before that. A single FileProvider
        // failure aborts the whole share with a toast. An empty list still builds and offers an
        // intent with no streams.
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        sendIntent.setType("application/octet-stream");


        Uri rawLink = null;
        ArrayList<Uri> listWithLinks = new ArrayList<>();

        for (File file : filesToShare) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    rawLink = FileProvider.getUriForFile(EncryptionApplication.getAppContext(), "com.pridefen.uem.encryption.fileprovider", file);
                } catch (IllegalArgumentException e) {
                    Log.w("encryption.FILE", "Error in getting contentUri for file: " + file.getPath() + "\n" + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            BaseListFragment.showToast(context, R.string.send_file_uri_error);
                        }
                    });
                    return;
                }
            } else {
                rawLink = PridefenFileUtils.getUri(file);
            }

            listWithLinks.add(rawLink);
        }

        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listWithLinks);


        // The chooser opens only if at least one activity can take the intent. Otherwise the toast
        // wording depends on whether more than one file was requested.
        int intendFiltersCount = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY).size();
        boolean isIntentSafe = intendFiltersCount > 0;

        if (!isIntentSafe) {
            BaseListFragment.showToast(context, filesToShare.size() > 1 ? R.string.no_application_was_found_to_handle_send_request_files : R.string.no_application_was_found_to_handle_send_request_file);

        } else {
            // SEND_FILES_REQUEST_CODE marks a multi-file share in the activity result; sendFile uses
            // SEND_FILE_REQUEST_CODE.
            context.startActivityForResult(Intent.createChooser(sendIntent, context.getString(R.string.action_send)), SDPermishionHandler.SEND_FILES_REQUEST_CODE);
        }

    }

    public static void sendFile(final Activity context, File fileToShare) {
        List<File> files = new ArrayList<>();
        files.add(fileToShare);
        Uri rawLink = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                rawLink = FileProvider.getUriForFile(EncryptionApplication.getAppContext(), "com.pridefen.uem.encryption.fileprovider", fileToShare);
            } catch (IllegalArgumentException e) {
                Log.w("encryption.FILE", "Error in getting contentUri for file: " + fileToShare.getPath() + "\n" + e.getMessage());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        BaseListFragment.showToast(context, R.string.send_file_uri_error);
                    }
                });
                return;
            }
        } else {
            rawLink = PridefenFileUtils.getUri(fileToShare);
        }

        String mime = MimeTypes.getInstance().getMimeType(fileToShare.getName(), true);
        if (mime.equalsIgnoreCase("*/*")){
            mime = "application/octet-stream";
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(mime);
        sendIntent.putExtra(Intent.EXTRA_STREAM, rawLink);


        int intendFiltersCount = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY).size();
        boolean isIntentSafe = intendFiltersCount > 0;

        if (!isIntentSafe) {
            BaseListFragment.showToast(context, R.string.no_application_was_found_to_handle_send_request_file);

        } else {
            context.startActivityForResult(Intent.createChooser(sendIntent, context.getString(R.string.action_send)), SDPermishionHandler.SEND_FILE_REQUEST_CODE);
        }

    }

    /**
     * LocalBroadcastManager delivers only within this process and only to receivers registered for
     * this action. The intent to open travels as the "open_file_intent" extra.
     */
    private static void sentPrivateOpenFileIntent(final Context mContext, Intent openFileIntent) {
        Intent localBroadcastIntent = new Intent("action_open_file");
        localBroadcastIntent.putExtra("open_file_intent", openFileIntent);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localBroadcastIntent);
    }


    /**
     * Only queries the package manager and launches nothing. The MIME type is looked up on the
     * name without ".espe", so "a.pdf.espe" is tested as a PDF, while the data URI is the file URI
     * of the real path.
     */
    public static boolean isOnDeviceAnyAppCanOpenFile(File fileToOpen, Context mContext) {
        MimeTypes mimeTypesObject = MimeTypes.getInstance();
        String fileInPathName = StringUtils.removeEnd(fileToOpen.getName(), ".espe");
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        Uri contentUri = PridefenFileUtils.getUri(fileToOpen);
        String mime = mimeTypesObject.getMimeType(fileInPathName, true);
        if (mime.equalsIgnoreCase("*/*")){
            mime = "application/octet-stream";
        }
        openFileIntent.setDataAndType(contentUri, mime);
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> openIntentActivitiesList = pm.queryIntentActivities(openFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isOpenIntentSafe = openIntentActivitiesList.size() > 0;
        return isOpenIntentSafe;
    }
/**
 * @param fileName - file to check can it be opened, with decrypted extension
 */
    public static boolean isOnDeviceAnyAppCanOpenFile(String fileName, Context mContext){

        // Null or empty names return false. Otherwise ".espe" is stripped, so "a.pdf.espe" is
        // tested as "a.pdf", using a temporary ".pdf" file for the query. A name without an
        // extension gives a temporary file ending in a bare dot.
        if (TextUtils.isEmpty(fileName)){
            return false;
        }

        boolean result = false;
        try{
            if (fileName.endsWith(".espe")){
                fileName = fileName.substring( 0, fileName.length() - ".espe".length());
            }
            MimeTypes mimeTypesObject = MimeTypes.getInstance();
            String mime = mimeTypesObject.getMimeType(fileName, true);

            // An empty temp file with the same extension is created in the default temp folder so
            // the query carries a matching file URI. It is deleted after the query, and an IOException
            // makes the result false.
            File tempToCheck = File.createTempFile("eseopentest", "." + FilenameUtils.getExtension(fileName), null);
            tempToCheck.deleteOnExit();
            Uri contentUri = PridefenFileUtils.getUri(tempToCheck);
            if (mime.equalsIgnoreCase("*/*")){
                mime = "application/octet-stream";
            }
            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);

            openFileIntent.setDataAndType(contentUri, mime);
            openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> openIntentActivitiesList = pm.queryIntentActivities(openFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
            tempToCheck.delete();
            result = openIntentActivitiesList.size() > 0;
        } catch (IOException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null for a null MIME type, for an icon id of zero or less, and for a resource id
     * that cannot be loaded. Otherwise it returns the icon drawable MimeTypes maps the type to.
     */
    public static Drawable getDrawableByMimeType(Context context, String mime) {
        if (mime == null) {
            return null;
        }
        Drawable returnDrawable = null;
        PackageManager pm = context.getPackageManager();

        MimeTypes mimeTypes = MimeTypes.getInstance();
        int iconId = mimeTypes.getIcon(mime);

        if (iconId > 0) {
            try {
                returnDrawable = ContextCompat.getDrawable(context, iconId);
            } catch (Resources.NotFoundException e) {
                returnDrawable = null;
            }
        }
        if (returnDrawable != null) {
            return returnDrawable;
        }
        return returnDrawable;
    }

    /**
     * Like getDrawableByMimeType, but every failure case falls back to the unknown-file icon
     * instead of null.
     */
    public static Drawable getDrawableByMimeTypeNormalized(Context context, String mime) {
        Drawable returnDrawable = ContextCompat.getDrawable(context, R.drawable.ic_file_unknownfile);

        if (mime == null) {
            return returnDrawable;
        }

        PackageManager pm = context.getPackageManager();

        MimeTypes mimeTypes = MimeTypes.getInstance();
        int iconId = mimeTypes.getIcon(mime);

        if (iconId > 0) {
            try {
                returnDrawable = ContextCompat.getDrawable(context, iconId);
            } catch (Resources.NotFoundException e) {
                returnDrawable = null;
            }
        }
        if (returnDrawable != null) {
            return returnDrawable;
        }

        returnDrawable = ContextCompat.getDrawable(context , R.drawable.ic_file_unknownfile);

        return returnDrawable;
    }

    /**
     * Strips one trailing slash and then rescans the path. An empty string throws on charAt.
     * Resolving the DocumentFile can create an empty file if the path is missing. With isNoMedia,
     * a ".temp.tmp" file is created inside the folder and scanned. After 1000 ms it is deleted and
     * the same path is scanned again, so the scanner sees it appear and vanish.
     */
    public static void runMediaScanner (final String pathToRescan, boolean isNoMedia){
        String cuspath = pathToRescan;
        DocumentFile toCheck = null;
        if (cuspath.charAt(cuspath.length() - 1) == '/'){
            cuspath = cuspath.substring(0, cuspath.length() - 1);
        }
        try {
           toCheck = PridefenFileUtils.getDocumentFileFromPath(cuspath, EncryptionApplication.getAppContext());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        DocumentFile mediaNoMediaFile = null;
        if (isNoMedia && toCheck != null){
            mediaNoMediaFile = toCheck.createFile("*/*", ".temp.tmp");
            cuspath = cuspath + "/.temp.tmp";

        }
        MediaScannerConnection.scanFile(EncryptionApplication.getAppContext(), new String[]{cuspath}, null, null);
        if (isNoMedia){
            final DocumentFile temp = mediaNoMediaFile;
            final String pathToScan = cuspath;
            // new Handler() binds to the calling thread's looper, so with isNoMedia true this
            // method must run on a thread that has one. The delay then runs on that same thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (temp != null){
                        temp.delete();
                    }
                    MediaScannerConnection.scanFile(EncryptionApplication.getAppContext(), new String[]{pathToScan}, null, null);

                }
            }, 1000);
        }
    }

    public static void runMediaScanner (final String pathToRescan) {
        MediaScannerConnection.scanFile(EncryptionApplication.getAppContext(), new String[]{pathToRescan},null , null);
    }

    /**
     * Overwrites the file's data before deleting it. Null or empty paths, missing files and
     * folders return false. A null context throws IllegalArgumentException, but only after those
     * path checks. The return value is the result of the final delete.
     */
    public static boolean deleteFileWithSync (String pathToFile, Context context) {
        if (pathToFile == null || pathToFile.isEmpty()) {
            return false;
        }
        if (context == null){
            throw new IllegalArgumentException (" context is invalid");
        }
        File toDelete = new File(pathToFile);
        if (!toDelete.exists()){
            return false;
        }
        if (toDelete.isDirectory()){
            return false;
        }
        DocumentFile documentFile = null;
        FileChannel channel;
        OutputStreamManager outputStreamManager;
        FileOutputStream fileOutputStream = null;
        // On Lollipop or later outside the external storage root, byte 'D' is written at offset 0
        // through the stream that OutputStreamManager.getTrunkableStreamFromUri opens on the
        // document URI. The write is forced to storage and the document is then deleted. If the
        // document cannot be resolved, the finally block returns false and nothing is deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !PridefenFileUtils.isFileOnInternalStorage(toDelete)){
            outputStreamManager = new OutputStreamManager(context, false);
            try{
                documentFile = getDocumentFileFromPath(pathToFile, context);
                fileOutputStream = outputStreamManager.getTrunkableStreamFromUri(documentFile.getUri());
                channel = fileOutputStream.getChannel();
                channel.write(ByteBuffer.wrap(new byte[] {'D'}), 0);
                channel.force(true);
                fileOutputStream.flush();
                channel.close();
                fileOutputStream.close();
                Log.i("pridefen.encryption", "deleteWithSync is finished, streams are closed");
            } catch (FileNotFoundException e) {
                Log.e("pridefen.encryption", " deleteWithSync of " + toDelete.getName() + " is failed: " + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e("pridefen.encryption", " deleteWithSync of " + toDelete.getName() + " is failed: " + e.getLocalizedMessage());
            } finally {
                try {
                    outputStreamManager.closeDescriptors();
                    if (fileOutputStream != null){
                        fileOutputStream.close();
                    }
                    if (documentFile != null){
                        Log.i("pridefen.encryption", "deleteWithSync is finished, streams are closed");
                    } else {
                        // A return inside finally overrides the normal flow, so a failed document
                        // lookup always ends here with false.
                        return false;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (documentFile != null) {
                boolean deleteResult = documentFile.delete();
                return deleteResult;
            } else {
                return false;
            }
        } else if (toDelete.isFile()){
            try {
                fileOutputStream = new FileOutputStream(toDelete);
                channel = fileOutputStream.getChannel();
                channel.truncate(0);
                channel.force(true);
                fileOutputStream.getFD().sync();
                channel.close();
                fileOutputStream.close();
                Log.i("pridefen.encryption", "deleteWithSync is finished, streams are closed");
            } catch (FileNotFoundException e) {
                Log.e("pridefen.encryption", " deleteWithSync of " + toDelete.getName() + " is failed: " + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e("pridefen.encryption", " deleteWithSync of " + toDelete.getName() + " is failed: " + e.getLocalizedMessage());
            } finally {
                try {
                    if (fileOutputStream != null){
                        fileOutputStream.close();
                    }
                    Log.i("pridefen.encryption", "deleteWithSync is finished, streams are closed");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return toDelete.delete();
        } else {
            // Reached for an existing path that is neither a regular file nor a folder, which is
            // deleted without overwriting.
            return toDelete.delete();
        }
    }

}
