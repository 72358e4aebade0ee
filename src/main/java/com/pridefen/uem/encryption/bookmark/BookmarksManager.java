/*
 * Stores, looks up, moves and deletes bookmark rows through a ContentResolver at
 * BookMarksContract.CONTENT_URI, converting each row to a BMark when reading. Device bookmarks are
 * keyed by full_path, with storage_type added in some checks, and cloud bookmarks by cloud_type
 * plus path_on_cloud, with is_folder added in updates and deletes. Readers that build BMarks
 * delete by _id any row whose BMark constructor throws IllegalArgumentException, so a bad row is
 * purged the first time it is read. A rename is done by deleting the old row, changing the BMark
 * in memory and adding it again. After deleting folder children, or after any rename that changes
 * rows, listeners are told through a local broadcast and BookmarksLoader.notifyContentChanged.
 */
package com.pridefen.uem.encryption.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.loader.BookmarksLoader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Holds no bookmark data of its own; every query and write goes to the content provider, so
 * separate instances see the same rows.
 */
public class BookmarksManager {

    /**
     * Taken from the constructor's context, and used for every insert, update, delete and query.
     */
    private final ContentResolver resolver;
    /**
     * Kept for LocalBroadcastManager and BookmarksLoader notifications, and to build the second
     * manager in updateBookmarkOnNewCloudConflict.
     */
    private Context context = null;


    public BookmarksManager(Context context) {
        this.resolver = context.getContentResolver();
        this.context = context;
    }


    /**
     * Builds a new manager on each call and caches nothing, so two calls return distinct objects
     * that share only the provider's rows.
     */
    public static BookmarksManager getInstance(Context context) {
        return new BookmarksManager(context);
    }


    /**
     * Adds a device bookmark for a file, with the storage type taken from its path by
     * StorageUtils. Cloud columns get empty strings, the visible path equals the full path and
     * is_downloaded is 1.
     */
    public void addBookmark(File item) {
        final String path = item.getPath();
        final StorageType storageType = StorageUtils.getStorageType(path);

        // The first check matches path plus storage type. The second matches full_path alone, so
        // this method inserts nothing when any row already has that full_path.
        if (isBookMarked(path, storageType)) return;

        if (!isBookMarked(path)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("file_name", item.getName());
            contentValues.put("full_path", path);
            contentValues.put("storage_type", storageType.name());
            contentValues.put("cloud_type", "");
            contentValues.put("path_of_ids", "");
            contentValues.put("user_vissible_path", path);
            contentValues.put("path_on_cloud", "");
            // Stored as 1 or 0 so it matches the "1" and "0" strings that the is_folder lookups
            // pass as selection args.
            contentValues.put("is_folder", (item.isDirectory() ? 1 : 0));
            contentValues.put("is_downloaded", 1);

            resolver.insert(BookMarksContract.CONTENT_URI, contentValues);
        }
    }

    /**
     * Rewrites name, device path, visible path, download flag and cloud path. Cloud rows are found
     * by cloud type, the BMark's current cloud path and folder flag, so the new path_on_cloud
     * equals the match key. Device rows are found by full_path, and the written full_path is that
     * same key, so this cannot move a bookmark to a new key. The rename methods use delete and add
     * for that.
     */
    public void updateBookmark(BMark bookmark) {
        ContentValues newContentValues = new ContentValues();
        newContentValues.put("file_name", bookmark.getName());
        // A null device path is written as an empty string, the same as path_on_cloud below.
        newContentValues.put("full_path", (bookmark.getPath_on_device() != null ? bookmark.getPath_on_device() : ""));
        newContentValues.put("user_vissible_path", bookmark.getUser_visible_path());
        newContentValues.put("is_downloaded", (bookmark.isDownloaded() ? 1 : 0));
        newContentValues.put("path_on_cloud", (bookmark.getPath_on_cloud() != null ? bookmark.getPath_on_cloud() : ""));

        if (bookmark.isCloudBookmark()) {
            String selection = "cloud_type=? AND path_on_cloud=? AND is_folder=?";
            // Selection args are strings, so the folder flag is sent as "1" or "0" to match the
            // stored integer.
            String[] selectionArgs = {bookmark.getCloudType().name(), bookmark.getPath_on_cloud(), String.valueOf(bookmark.isFolder() ? 1 : 0)};
            resolver.update(BookMarksContract.CONTENT_URI, newContentValues, selection, selectionArgs);

        } else {
            String[] selectionArgs = {bookmark.getPath_on_device()};
            resolver.update(BookMarksContract.CONTENT_URI, newContentValues, "full_path=?", selectionArgs);
        }
    }

    /**
     * Same columns as updateBookmark, but path_on_cloud gets newPathOnCloud while the row is still
     * found by the BMark's old cloud path. The BMark itself is not changed, and device bookmarks
     * are ignored because there is no else branch.
     */
    public void updateBookmarkPathOnCloud(BMark bookmark, String newPathOnCloud) {
        ContentValues newContentValues = new ContentValues();
        newContentValues.put("file_name", bookmark.getName());
        newContentValues.put("full_path", (bookmark.getPath_on_device() != null ? bookmark.getPath_on_device() : ""));
        newContentValues.put("user_vissible_path", bookmark.getUser_visible_path());
        newContentValues.put("is_downloaded", (bookmark.isDownloaded() ? 1 : 0));
        newContentValues.put("path_on_cloud", newPathOnCloud);

        if (bookmark.isCloudBookmark()) {
            String selection = "cloud_type=? AND path_on_cloud=? AND is_folder=?";
            String[] selectionArgs = {bookmark.getCloudType().name(), bookmark.getPath_on_cloud(), String.valueOf(bookmark.isFolder() ? 1 : 0)};
            resolver.update(BookMarksContract.CONTENT_URI, newContentValues, selection, selectionArgs);

        }
    }

    /**
     * Writes only download flag, device path and name. The row is found by the oldPathOnCloud
     * argument instead of the BMark's own cloud path, so the caller may already have put a new
     * cloud path into the BMark. Only cloud bookmarks are touched.
     */
    public void updateBookmarkDownloadState(BMark bookmark, String oldPathOnCloud) {
        ContentValues newContentValues = new ContentValues();
        newContentValues.put("is_downloaded", (bookmark.isDownloaded() ? 1 : 0));
        newContentValues.put("full_path", (bookmark.getPath_on_device() != null ? bookmark.getPath_on_device() : ""));
        newContentValues.put("file_name", bookmark.getName());

        if (bookmark.isCloudBookmark()) {
            String selection = "cloud_type=? AND path_on_cloud=? AND is_folder=?";
            String[] selectionArgs = {bookmark.getCloudType().name(), oldPathOnCloud, String.valueOf(bookmark.isFolder() ? 1 : 0)};
            resolver.update(BookMarksContract.CONTENT_URI, newContentValues, selection, selectionArgs);
        }

    }

    /**
     * Chooses the key by storage type being Cloud, while most other methods here branch on
     * isCloudBookmark. Cloud rows must match type, cloud path and folder flag; all other rows are
     * removed by full_path.
     */
    public void deleteBookmark(BMark bookmark) {
        if (bookmark.getStorageType().equals(StorageType.Cloud)) {
            String selection = "cloud_type=? AND path_on_cloud=? AND is_folder=?";
            String[] selectionArgs = {bookmark.getCloudType().name(), bookmark.getPath_on_cloud(), String.valueOf(bookmark.isFolder() ? 1 : 0)};
            resolver.delete(BookMarksContract.CONTENT_URI, selection, selectionArgs);
        } else {
            String selection = "full_path=?";
            String[] selectionArgs = {bookmark.getPath_on_device()};
            resolver.delete(BookMarksContract.CONTENT_URI, selection, selectionArgs);
        }
    }

    /**
     * Used by the readers to purge a row by _id when the BMark constructor rejects it.
     */
    private void deleteBookmark(int rowID) {
        String[] selectionArgs = {String.valueOf(rowID)};
        resolver.delete(BookMarksContract.CONTENT_URI, "_id=?", selectionArgs);
    }

    /**
     * Removes every row of one cloud type, whatever its path or folder flag.
     */
    public void deleteAllCloudBookmarks(CloudStorages cloudStorages) {
        String selection = "cloud_type=?";
        String[] selectionArgs = {cloudStorages.name()};
        resolver.delete(BookMarksContract.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Returns the row count reported by the resolver's delete. A null type is rejected before any
     * query because name() is needed for the selection.
     */
    public int deleteBookmarksByStorageType(StorageType storageType) {
        int result;
        if (storageType == null) throw new IllegalArgumentException("storageType can not be empty");

        String selection = "storage_type=?";
        String[] selectionArgs = {storageType.name()};
        result = resolver.delete(BookMarksContract.CONTENT_URI, selection, selectionArgs);

        return result;
    }

    /**
     * Queries every row with no selection and filters in Java: non-Cloud rows, other cloud types
     * and empty cloud paths are skipped, and the first exact path match wins. The folder flag is
     * not compared, so a file and a folder with the same cloud path resolve to whichever row comes
     * first. A SQLiteException gives null, and finally closes the cursor on every return.
     */
    public BMark getCloudBookmark(CloudStorages cloudType, String itemPathOnCloud) {
        Cursor cursor = null;
        try {
            String[] projection = BookMarksContract.PROJECTION;
            String selection = null;
            String[] selectionArgs = null;

            cursor = resolver.query(BookMarksContract.CONTENT_URI, projection, selection, selectionArgs, null);

            if (cursor == null) return null;
            if (cursor.getCount() == 0) return null;

            final int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                // valueOf needs the stored text to be an exact constant name, as written by name()
                // in the add methods.
                final StorageType storageType = StorageType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("storage_type")));
                if (!storageType.equals(StorageType.Cloud)) continue;

                // Device rows, whose cloud_type is written as an empty string, were already
                // skipped above, so valueOf here sees only cloud rows.
                final CloudStorages cloudStorageType = CloudStorages.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("cloud_type")));
                if (!cloudStorageType.equals(cloudType)) continue;

                final String itemPathOnCloudFromCursor = cursor.getString(cursor.getColumnIndexOrThrow("path_on_cloud"));
                if (TextUtils.isEmpty(itemPathOnCloudFromCursor)) continue;

                if (itemPathOnCloudFromCursor.equals(itemPathOnCloud)) {
                    BMark bookmark = null;
                    try {
                        // When the constructor rejects the matching row, the row is deleted and
                        // null is returned. The loop stops at the first path match either way.
                        bookmark = new BMark(cursor); //IllegalArgumentException
                    } catch (IllegalArgumentException e) {
                        int rowID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        deleteBookmark(rowID);
                    }
                    return bookmark;
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns null for a null or empty path without querying. Only the first row matching path and
     * folder flag is used. Unlike the scanning readers, a constructor exception is not caught
     * here: it leaves the method after finally closes the cursor.
     */
    public BMark getBookmarkByLocalPath(String localPath, boolean isFoulder) {
        if (localPath == null || localPath.isEmpty()) {
            return null;
        }

        Cursor cursor = null;
        try {
            String[] projection = BookMarksContract.PROJECTION;
            String selection = "full_path=? AND is_folder=?";
            String[] selectionArgs = {localPath, String.valueOf(isFoulder ? 1 : 0)};

            cursor = resolver.query(BookMarksContract.CONTENT_URI, projection, selection, selectionArgs, null);

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // The cursor stays null when the query threw SQLiteException or the provider returned
        // null.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            try {
                return new BMark(cursor);
            } finally {
                cursor.close();
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }


    /**
     * Scans all rows like getCloudBookmark, but first requires the row's storage type to equal the
     * header's. For example, a Cloud header of type X with cloud path "/Docs/a.txt" matches only a
     * Cloud row of type X with that exact path_on_cloud. A header of any other type matches on
     * full_path, and the folder flag is never compared.
     */
    public BMark getBookmarkByItemHeader(ItemHeader itemHeader) {
        Cursor cursor = null;
        try {
            String[] projection = BookMarksContract.PROJECTION;
            String selection = null;
            String[] selectionArgs = null;

            cursor = resolver.query(BookMarksContract.CONTENT_URI, projection, selection, selectionArgs, null);

            if (cursor == null) return null;
            if (cursor.getCount() == 0) return null;

            final int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                final StorageType storageType = StorageType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("storage_type")));
                if (!storageType.equals(itemHeader.getStorageType())) continue;

                if (storageType.equals(StorageType.Cloud)) {
                    final CloudStorages cloudType = CloudStorages.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("cloud_type")));
                    if (!cloudType.equals(itemHeader.getCloudType())) continue;

                    final String itemPathOnCloudFromCursor = cursor.getString(cursor.getColumnIndexOrThrow("path_on_cloud"));
                    if (TextUtils.isEmpty(itemPathOnCloudFromCursor)) continue;

                    if (itemPathOnCloudFromCursor.equals(itemHeader.getPath_on_cloud())) {
                        BMark bookmark = null;
                        try {
                            bookmark = new BMark(cursor); //IllegalArgumentException
                        } catch (IllegalArgumentException e) {
                            int rowID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            deleteBookmark(rowID);
                        }
                        return bookmark;
                    }

                } else {

                    // Covers every non-Cloud storage type; these rows compare by device path only.
                    final String itemPathOnDeviceFromCursor = cursor.getString(cursor.getColumnIndexOrThrow("full_path"));
                    if (TextUtils.isEmpty(itemPathOnDeviceFromCursor)) continue;

                    if (itemPathOnDeviceFromCursor.equals(itemHeader.getPath_on_device())) {
                        BMark bookmark = null;
                        try {
                            bookmark = new BMark(cursor); //IllegalArgumentException
                        } catch (IllegalArgumentException e) {
                            int rowID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            deleteBookmark(rowID);
                        }
                        return bookmark;
                    }

                }

            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    /**
     * Inserts a BMark unless isBookmarked already finds one under its key. A null cloud type is
     * stored as an empty string, like device rows from addBookmark(File).
     */
    public void addBookmark(BMark bookmark) {
        final CloudStorages cloudStorages = bookmark.getCloudType();
        final String cloudType = (cloudStorages != null ? bookmark.getCloudType().name() : "");
        if (isBookmarked(bookmark)) return;

        final ContentValues contentValues = new ContentValues();
        contentValues.put("file_name", bookmark.getName());
        // The device path is written as given, while the other text columns below have null
        // replaced by an empty string.
        contentValues.put("full_path", bookmark.getPath_on_device());
        contentValues.put("is_folder", bookmark.isFolder());
        contentValues.put("storage_type", bookmark.getStorageType().name());
        contentValues.put("cloud_type", cloudType);
        contentValues.put("path_of_ids", (bookmark.getPath_of_IDs() != null ? bookmark.getPath_of_IDs() : ""));
        contentValues.put("user_vissible_path", (bookmark.getUser_visible_path() != null ? bookmark.getUser_visible_path() : ""));
        contentValues.put("path_on_cloud", (bookmark.getPath_on_cloud() != null ? bookmark.getPath_on_cloud() : ""));
        contentValues.put("is_downloaded", bookmark.isDownloaded());

        resolver.insert(BookMarksContract.CONTENT_URI, contentValues);
    }

    /**
     * Removal uses only the file's path, with no storage type or folder flag check.
     */
    public void removeBookmark(File file) {
        removeBookmark(file.getPath());
    }

    /**
     * Deletes every row whose full_path equals the path, whatever its storage type, cloud type or
     * folder flag.
     */
    public void removeBookmark(String path) {
        String selection = "full_path=?";
        String[] selectionArgs = {path};
        resolver.delete(BookMarksContract.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * The cloud type must be non-null because its name() forms the selection argument.
     */
    public void removeBookmark(String path, CloudStorages cloudType, boolean isFolder) {
        String selection = "cloud_type=? AND path_on_cloud=? AND is_folder=?";
        String[] selectionArgs = {cloudType.name(), path, String.valueOf(isFolder ? 1 : 0)};
        resolver.delete(BookMarksContract.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Counts rows whose is_folder is 0 and returns 0 when the query failed or returned null. The
     * cursor is closed before returning.
     */
    public int getBookmarkedFilesCount() {
        Cursor cursor = null;
        try {
            String[] projection = BookMarksContract.PROJECTION;
            String selection = "is_folder=?";
            String[] selectionArgs = {Integer.toString(0)};
            cursor = resolver.query(BookMarksContract.CONTENT_URI, projection, selection, selectionArgs, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (cursor == null) return 0;
        int toReturn = cursor.getCount();
        cursor.close();
        return toReturn;
    }

    /**
     * Same as the file count but for is_folder 1, so these two counts cover only rows whose flag
     * is exactly 0 or 1.
     */
    public int getBookmarkedFoldersCount() {
        Cursor cursor = null;
        try {
            String[] projection = BookMarksContract.PROJECTION;
            String selection = "is_folder=?";
            String[] selectionArgs = {Integer.toString(1)};
            cursor = resolver.query(BookMarksContract.CONTENT_URI, projection, selection, selectionArgs, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (cursor == null) return 0;
        int toReturn = cursor.getCount();
        cursor.close();
        return toReturn;
    }

    /**
     * Returns an open cursor over all rows, or null after a SQLiteException. The caller owns it
     * and must close it, as getCount and getBookmarks do.
     */
    public Cursor getBookmarksCursor() {
        Cursor cursor = null;
        try {
            String[] projection = BookMarksContract.PROJECTION;
            String selection = null;
            String[] selectionArgs = null;

            cursor = resolver.query(BookMarksContract.CONTENT_URI, projection, selection, selectionArgs, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Counts all rows, closes the cursor, and returns 0 when no cursor came back.
     */
    public int getCount() {
        int toReturn = 0;
        Cursor itemmarksCursor = getBookmarksCursor();
        if (itemmarksCursor != null) {
            toReturn = itemmarksCursor.getCount();
            itemmarksCursor.close();
        }

        return toReturn;
    }

    /**
     * Deletes the bookmark first, and for a folder then reads every remaining bookmark and deletes
     * those at or below its path. A cloud folder removes only cloud children of the same cloud
     * type, and a device folder removes only device children. The folder's own row was deleted
     * before getBookmarks runs, so it is not in the scanned set.
     */
    public void deleteBookmarkAndChilds(BMark bMark) {
        deleteBookmark(bMark);
        if (bMark.isFolder()) {
            boolean smthDeleted = false;
            Iterator<BMark> iterator = getBookmarks().iterator();
            while (iterator.hasNext()) {
                BMark childBMark = iterator.next();
                if (childBMark.isCloudBookmark()) {
                    // Children are the folder path itself or paths below it, so a folder at "/a/b"
                    // does not match "/a/bc/x". Cloud children match on path_on_cloud or on the user
                    // visible path, and only within the same cloud type.
                    if (bMark.isCloudBookmark()
                        && childBMark.getCloudType().equals(bMark.getCloudType())
                        && (isSameOrChildPath(childBMark.getPath_on_cloud(), bMark.getPath_on_cloud()) || isSameOrChildPath(childBMark.getUser_visible_path(), bMark.getUser_visible_path()))) {

                        deleteBookmark(childBMark);
                        smthDeleted = true;

                    }

                } else {
                    // Device children match by device path prefix only; a cloud folder never
                    // removes device rows here.
                    if (!bMark.isCloudBookmark()
                            && isSameOrChildPath(childBMark.getPath_on_device(), bMark.getPath_on_device())) {

                        deleteBookmark(childBMark);
                        smthDeleted = true;

                    }
                }

            }

            // Listeners are notified only when at least one child went. Deleting a folder with no
            // bookmarked children, or a file, sends nothing.
            if (smthDeleted) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION"));
                BookmarksLoader.notifyContentChanged(context);
            }
        }
    }



    /**
     * True when path equals folderPath or starts with folderPath plus one "/". For folder "/a/b",
     * "/a/b/c" matches and "/a/bc" does not; "/a/b/" is used as given. Both arguments must be
     * non-null, since equals and startsWith are called on them.
     */
    private static boolean isSameOrChildPath(String path, String folderPath) {
        return path.equals(folderPath)
                || path.startsWith(folderPath.endsWith("/") ? folderPath : folderPath + "/");
    }

    /**
     * Builds one BMark per readable row and returns an empty set when the query gave no cursor.
     * Rows that BMark treats as equal collapse into one entry because a HashSet holds them.
     */
    public HashSet<BMark> getBookmarks() {
        long st = System.currentTimeMillis();

        Cursor bookmarksCursor = getBookmarksCursor();

        HashSet<BMark> bookmarks = new HashSet<BMark>();
        if (bookmarksCursor == null) {
            return bookmarks;
        }


        // This first timing covers only the query; st is then reset so the second log times the
        // row-to-BMark loop alone.
        Log.d("encryption.speedtest", "bookmarks loaded from db in " +
                DateFormatUtils.format(System.currentTimeMillis() - st, "mm:ss:SS"));

        st = System.currentTimeMillis();


        final int count = bookmarksCursor.getCount();

        for (int i = 0; i < count; i++) {
            bookmarksCursor.moveToPosition(i);

            BMark bookmark = null;
            try {
                bookmark = new BMark(bookmarksCursor);//IllegalArgumentException
            } catch (IllegalArgumentException e) {
                int rowID = bookmarksCursor.getInt(bookmarksCursor.getColumnIndexOrThrow("_id"));
                // Deleting the rejected row means later reads will not hit it again; continue
                // keeps the null bookmark out of the set.
                deleteBookmark(rowID);
                continue;
            }
            bookmarks.add(bookmark);

        }

        Log.d("encryption.speedtest", "bookmarks items created from db items " +
                DateFormatUtils.format(System.currentTimeMillis() - st, "mm:ss:SS"));

        // Closed only on this path; the early return above happens only when there is no cursor.
        bookmarksCursor.close();

        return bookmarks;
    }


    /**
     * True when any row has this full_path, whatever its storage or cloud type. A null projection
     * asks for all columns, and a null cursor counts as not bookmarked.
     */
    public boolean isBookMarked(String path) {
        boolean result = false;
        Cursor c = resolver.query(BookMarksContract.CONTENT_URI, null, "full_path=?", new String[]{path}, null);
        if (c != null) {
            result = c.getCount() > 0;
            c.close();
        }
        return result;
    }


    /**
     * Matches cloud path and cloud type only, so a file and a folder with the same cloud path both
     * count.
     */
    public boolean isBookMarked(String path, CloudStorages cloudType) {
        boolean result = false;
        Cursor c = resolver.query(BookMarksContract.CONTENT_URI, null, "path_on_cloud=? AND cloud_type=?", new String[]{path, cloudType.name()}, null);
        if (c != null) {
            result = c.getCount() > 0;
            c.close();
        }
        return result;
    }


    /**
     * Matches device path and storage type; this is the first check addBookmark(File) uses.
     */
    public boolean isBookMarked(String path, StorageType storageType) {
        boolean result = false;
        Cursor c = resolver.query(BookMarksContract.CONTENT_URI, null, "full_path=? AND storage_type=?", new String[]{path, storageType.name()}, null);
        if (c != null) {
            result = c.getCount() > 0;
            c.close();
        }
        return result;
    }


    /**
     * Chooses the cloud or device key the same way addBookmark(BMark) uses it to skip duplicates.
     */
    public boolean isBookmarked(BMark bookmark) {
        if (bookmark.isCloudBookmark()) {
            return isBookMarked(bookmark.getPath_on_cloud(), bookmark.getCloudType());
        } else {
            return isBookMarked(bookmark.getPath_on_device(), bookmark.getStorageType());
        }

    }


    /**
     * Builds the navigation text from a fresh manager on the application context. It returns an
     * empty string when there are no rows, and otherwise gives folders text, then ", ", then files
     * text. For example, 2 folders and 3 files give both phrases joined by a comma; 0 folders and
     * 1 file give only the file phrase.
     */
    public static String getFilesFoldersCountString() {
        BookmarksManager bookmarksManager = new BookmarksManager(EncryptionApplication.getAppContext());

        final int bookmarksPobalCount = bookmarksManager.getCount();
        if (bookmarksPobalCount == 0) {
            return "";
        }

        final int filesCount = bookmarksManager.getBookmarkedFilesCount();
        final int foldersCount = bookmarksManager.getBookmarkedFoldersCount();

        String navPnanelYouHaveString = "";
        if (foldersCount > 0) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            navPnanelYouHaveString += EncryptionApplication.getAppContext().getResources().getQuantityString(R.plurals.nav_panel_comment_multi_folders, foldersCount, foldersCount);
        }

        // The separator is added only when a folder phrase already exists and a file phrase will
        // follow.
        if (!navPnanelYouHaveString.isEmpty()) {
            if (filesCount > 0) {
                navPnanelYouHaveString += ", ";
            }

        }

        if (filesCount > 0) {
            navPnanelYouHaveString += EncryptionApplication.getAppContext().getResources().getQuantityString(R.plurals.nav_panel_comment_multi_file, filesCount, filesCount);
        }

        return navPnanelYouHaveString;
    }

    /**
     * change bookmarks of folder and dependent items in case that corresponding folder has been renamed
     * @param iconifiedListItem iconifiedListItem
     * @param oldFolderName oldFolderName
     * @return true in case of success (in case some bookmarks changed their names)
     */
    private boolean updateDependentBookmarksWhenFolderRenamed(IconifiedListItem iconifiedListItem, String oldFolderName){
        // Any row means a full scan is needed; with no rows nothing can change and false is
        // returned.
        if (getCount() <= 0) {
            return false;
        }
        boolean smthChanged = false;

        // The set is read before any change, so rows re-added during the loop are not visited
        // again.
        final HashSet<BMark> bookmarks = getBookmarks();
        Iterator<BMark> iterator = bookmarks.iterator();
        while (iterator.hasNext()) {
            BMark bookmark = iterator.next();
            // Cloud bookmarks match only when the item has a cloud type equal to theirs and either
            // the cloud path or the visible path lies at or under the item's. Device bookmarks
            // match only when the item has no cloud type.
            if (bookmark.isCloudBookmark()) {
                if (iconifiedListItem.getCloudStorageType() != null
                        && bookmark.getCloudType().equals(iconifiedListItem.getCloudStorageType())
                        && (isSameOrChildPath(bookmark.getPath_on_cloud(), iconifiedListItem.getPath_on_cloud()) ||
                        isSameOrChildPath(bookmark.getUser_visible_path(), iconifiedListItem.getUser_visible_path()))) {
                    //update
                    deleteBookmark(bookmark);
                    // Only a bookmark whose name equals the item's title is renamed, and that
                    // includes a child with the same name. The others keep their names and have
                    // only their path prefixes moved.
                    if (bookmark.getName().equals(iconifiedListItem.getTitle())) {
                        bookmark.rename(iconifiedListItem.get_name_for_rename(oldFolderName));
                    }
                    // Cloud bookmarks get all three paths moved: cloud, visible and device.
                    bookmark.move_to_new_folder_path_on_cloud(iconifiedListItem.getPath_on_cloud(),
                            iconifiedListItem.get_path_on_cloud_for_rename(oldFolderName));
                    bookmark.move_to_new_folder_user_vissible_path(iconifiedListItem.getUser_visible_path(),
                            iconifiedListItem.get_user_vissible_path_for_rename(oldFolderName));
                    bookmark.move_to_new_folder_path_on_device(iconifiedListItem.getPath_on_device(),
                            iconifiedListItem.get_path_on_device_for_rename(oldFolderName));

                    // addBookmark skips the insert when a row with the new key already exists. In
                    // that case the moved bookmark lives on only as that existing row, because its
                    // old row was deleted above.
                    addBookmark(bookmark);
                    smthChanged = true;
                    continue;
                }

            } else {
                // Device bookmarks get visible and device paths moved but no cloud path.
                if (iconifiedListItem.getCloudStorageType() == null
                        && isSameOrChildPath(bookmark.getPath_on_device(), iconifiedListItem.getPath_on_device())) {
                    //update
                    deleteBookmark(bookmark);
                    if (bookmark.getName().equals(iconifiedListItem.getTitle())) {
                        bookmark.rename(iconifiedListItem.get_name_for_rename(oldFolderName));
                    }
                    bookmark.move_to_new_folder_user_vissible_path(iconifiedListItem.getUser_visible_path(),
                            iconifiedListItem.get_user_vissible_path_for_rename(oldFolderName));
                    bookmark.move_to_new_folder_path_on_device(iconifiedListItem.getPath_on_device(),
                            iconifiedListItem.get_path_on_device_for_rename(oldFolderName));

                    addBookmark(bookmark);

                    smthChanged = true;
                    continue;
                }
            }
        }

        return smthChanged;
    }

    /**
     * change all bookmarks that point on file which has been renamed
     * @param iconifiedListItem iconifiedListItem
     * @param oldFileName oldFileName
     * @return true in case of success (in case bookmark was changed)
     */
    private boolean updateBookmarksWhenFileRenamed(IconifiedListItem iconifiedListItem, String oldFileName){
        // Looks up the single bookmark for the item's header and applies the same delete, change
        // and add steps as the folder case. It returns true once the add is attempted.
        if (getCount() <= 0) {
            return false;
        }

        final BMark bookmark = getBookmarkByItemHeader(iconifiedListItem.getItemHeader());
        if(bookmark == null){
            return false;
        }

        //update
        deleteBookmark(bookmark);
        if (bookmark.getName().equals(iconifiedListItem.getTitle())) {
            bookmark.rename(iconifiedListItem.get_name_for_rename(oldFileName));
        }
        bookmark.move_to_new_folder_path_on_cloud(iconifiedListItem.getPath_on_cloud(),
                iconifiedListItem.get_path_on_cloud_for_rename(oldFileName));
        bookmark.move_to_new_folder_user_vissible_path(iconifiedListItem.getUser_visible_path(),
                iconifiedListItem.get_user_vissible_path_for_rename(oldFileName));
        bookmark.move_to_new_folder_path_on_device(iconifiedListItem.getPath_on_device(),
                iconifiedListItem.get_path_on_device_for_rename(oldFileName));

        addBookmark(bookmark);

        return true;
    }

    /**
     * Routes on the item's folder flag and notifies listeners only when a bookmark was changed, so
     * a rename of an unbookmarked item sends nothing.
     */
    public void updateBookmarksDuringFileOrFolderRename(IconifiedListItem iconifiedListItem, String oldFileName) {
        boolean smthChanged;
        if (iconifiedListItem.isFolder()) {
            smthChanged = updateDependentBookmarksWhenFolderRenamed(iconifiedListItem, oldFileName);
        } else {
            smthChanged = updateBookmarksWhenFileRenamed(iconifiedListItem, oldFileName);
        }

        if (smthChanged) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION"));
            BookmarksLoader.notifyContentChanged(context);
        }
    }


    /**
     * Adds the conflict states to the stored BMark and passes it to updateBookmark, which writes
     * the columns listed there. It returns false when there are no rows or no bookmark for the
     * item's header.
     */
    private boolean updateBookmarkOnNewCloudConflict(IconifiedListItem iconifiedListItem, HashSet<CloudFilesConflictStates> conflictStates){
        final BookmarksManager bookmarksManager = new BookmarksManager(context);

        if (bookmarksManager.getCount() <= 0) {
            return false;
        }

        final BMark bookmark = bookmarksManager.getBookmarkByItemHeader(iconifiedListItem.getItemHeader());
        if(bookmark == null){
            return false;
        }
        bookmark.addCloudConflictStates(conflictStates);
        bookmarksManager.updateBookmark(bookmark);

        return true;
    }




    /**
     *  change all bookmarks that point on device-file which has new name
     * @param oldFilePath old path to item on device
     * @param newFileName new file name
     * @return true in case of success (in case bookmark was changed), false in case of fail
     */
    public boolean renameBookmarkFileByLocalPath(String oldFilePath, String newFileName) {
        // Both arguments are checked before any lookup, and an empty new name is rejected as well.
        if(oldFilePath == null) throw new IllegalArgumentException(" localPath is invalid, can not be null");
        if(newFileName == null) throw new IllegalArgumentException(" newName is invalid, can not be null");

        if(newFileName.isEmpty()) throw new IllegalArgumentException(" new name is invalid, can not be empty");

        File itemFile = new File(oldFilePath);
        // isDirectory is false for a path that does not exist, so a missing file still passes this
        // check.
        if(itemFile.isDirectory()) throw  new IllegalArgumentException("localPath is folder path, operation supports only file paths");

        // Looks up only file rows, with is_folder 0, at the old device path; false means nothing
        // was bookmarked there.
        BMark bookmark = getBookmarkByLocalPath(oldFilePath, false);
        if(bookmark == null) return false;
        // The old name comes from the path, not from the stored bookmark. When it already equals
        // the new name, false is returned and nothing is written.
        String oldNameFromBookmark = itemFile.getName();
        if(oldNameFromBookmark.equals(newFileName)) return false;


        // oldFilePath must contain a parent directory; for a bare name such as "a.txt",
        // getParentFile returns null.
        File parentFile = itemFile.getParentFile();

        // For example, "/sdcard/docs/a.txt" with new name "b.txt" becomes "/sdcard/docs/b.txt".
        File newItemFileInDeviceMemory = new File(parentFile.getPath(), newFileName);

        //remove old fav
        deleteBookmark(bookmark);

        //update bookmark

        //name
        bookmark.setName(newFileName);

        //on device path
        bookmark.setPath_on_device(newItemFileInDeviceMemory.getPath());


        //user visible path
        if(bookmark.isCloudBookmark()){
            // A cloud bookmark keeps its visible path and only has its ".espe" suffix made to
            // follow the new name. "/Docs/a.txt.espe" with new name "b.txt" gives "/Docs/a.txt",
            // and "/Docs/a.txt" with "a.txt.espe" gives "/Docs/a.txt.espe". Both tests read the
            // original visible path, so at most one applies.
            String newVissiblePath = bookmark.getUser_visible_path();

            if(bookmark.getUser_visible_path().endsWith(".espe") && !newFileName.endsWith(".espe")){
                newVissiblePath = StringUtils.removeEnd(bookmark.getUser_visible_path(), ".espe");
            }

            if(!bookmark.getUser_visible_path().endsWith(".espe") && newFileName.endsWith(".espe")){
                newVissiblePath += ".espe";
            }

            bookmark.setUser_vissible_path(newVissiblePath);

        }else{
            // A device bookmark's visible path is the new device path, the same way
            // addBookmark(File) sets it.
            bookmark.setUser_vissible_path(newItemFileInDeviceMemory.getPath());
        }


        //put new bookmark to db
        addBookmark(bookmark);

        return true;
    }


}
