/*
 * Exposes the bookmarks and controlled_files SQLite tables through a content provider under one
 * authority. Each operation matches the URI against four patterns, either a whole table or a
 * single numeric row id. It then runs on the one writable database opened in onCreate, so onCreate
 * must run before any other call. Row URIs narrow the caller's selection with an _id condition,
 * and unknown URIs throw IllegalArgumentException. Query cursors and all writes are tied to the
 * request URI through the content resolver, so observers of that URI learn of changes.
 */
package com.pridefen.uem.encryption.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class CPMProvider extends ContentProvider {

    public static final String AUTHORITY = "com.pridefen.uem.encryption.provider";

    private static final int NODE_ID_BOOKMARK = 2;
    private static final int NODE_ID_BOOKMARKS = 1;
    private static final int NODE_ID_CONTROLLED_MANY = 10;
    private static final int NODE_ID_CONTROLLED = 20;

    /**
     * An unregistered path yields NO_MATCH (-1), which falls to the default branch of each switch.
     */
    private static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIMATCHER.addURI(AUTHORITY, "bookmarks", NODE_ID_BOOKMARKS);
        // The # wildcard matches only a numeric segment, so bookmarks/12 gives NODE_ID_BOOKMARK
        // while bookmarks/abc matches nothing and is rejected.
        URIMATCHER.addURI(AUTHORITY, "bookmarks/#", NODE_ID_BOOKMARK);
        URIMATCHER.addURI(AUTHORITY, "controlled_files", NODE_ID_CONTROLLED_MANY);
        URIMATCHER.addURI(AUTHORITY, "controlled_files/#", NODE_ID_CONTROLLED);
    }

    public static final String MIMETYPE_BOOKMARKS = "vnd.android.cursor.dir/vnd.pridefen.bookmark";
    public static final String MIMETYPE_BOOKMARK = "vnd.android.cursor.item/vnd.pridefen.bookmark";
    public static final String MIMETYPE_CONTROLLED_MANY = "vnd.android.cursor.dir/vnd.pridefen.controlled";
    public static final String MIMETYPE_CONTROLLED = "vnd.android.cursor.item/vnd.pridefen.controlled";

    private CPMDatabeseHelper dbHelper;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        dbHelper = new CPMDatabeseHelper(this.getContext());
        // One writable handle is kept for the provider's lifetime. Opening it here creates or
        // upgrades the schema through CPMDatabeseHelper before the first request.
        this.db = dbHelper.getWritableDatabase();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c;
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        switch (URIMATCHER.match(uri)) {
            case NODE_ID_BOOKMARKS:
                sqLiteQueryBuilder.setTables("bookmarks");
                break;
            case NODE_ID_BOOKMARK:
                sqLiteQueryBuilder.setTables("bookmarks");
                // appendWhereEscapeString quotes and escapes the id, so bookmarks/5 yields
                // _id='5'. SQLiteQueryBuilder then ANDs this with any caller selection.
                sqLiteQueryBuilder.appendWhere("_id" + "=");
                sqLiteQueryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case NODE_ID_CONTROLLED_MANY:
                sqLiteQueryBuilder.setTables("controlled_files");
                break;
            case NODE_ID_CONTROLLED:
                sqLiteQueryBuilder.setTables("controlled_files");
                sqLiteQueryBuilder.appendWhere("_id" + "=");
                sqLiteQueryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        c = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets observers of this cursor hear the notifyChange calls
        // that insert, delete and update make on that URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }


    @Override
    public String getType(Uri uri) {
        String result;
        switch (URIMATCHER.match(uri)) {
            case NODE_ID_BOOKMARKS:
                result = MIMETYPE_BOOKMARKS;
                break;
            case NODE_ID_BOOKMARK:
                result = MIMETYPE_BOOKMARK;
                break;
            case NODE_ID_CONTROLLED_MANY:
                result = MIMETYPE_CONTROLLED_MANY;
                break;
            case NODE_ID_CONTROLLED:
                result = MIMETYPE_CONTROLLED;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId;
        // Only whole-table URIs accept inserts. A row URI such as bookmarks/5 falls to default and
        // throws.
        switch (URIMATCHER.match(uri)) {
            case NODE_ID_BOOKMARKS:
                rowId = db.insert("bookmarks", null, values);
                break;
            case NODE_ID_CONTROLLED_MANY:
                rowId = db.insert("controlled_files", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to the request URI, so inserting row 7 into .../bookmarks
        // returns .../bookmarks/7. SQLiteDatabase.insert returns -1 on failure, which would give
        // .../bookmarks/-1.
        return Uri.parse(uri.toString() + "/" + rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;

        String rowId;

        switch (URIMATCHER.match(uri)) {
            // On a whole-table URI the caller's selection passes through unchanged, and a null
            // selection deletes every row.
            case NODE_ID_BOOKMARKS:
                count = db.delete("bookmarks", selection, selectionArgs);
                break;
            case NODE_ID_BOOKMARK:
                rowId = uri.getLastPathSegment();
                // With no extra selection only the _id test is used. Otherwise the _id test comes
                // first and the caller's clause is parenthesised, so its OR terms stay inside the
                // id limit. withRowId shifts the caller's args right so the id binds to the first
                // placeholder.
                count = TextUtils.isEmpty(selection) ?
                        db.delete("bookmarks", "_id" + "=?", new String[]{rowId}) :
                        db.delete("bookmarks", "_id" + "=? and (" + selection + ")", withRowId(rowId, selectionArgs));
                break;
            case NODE_ID_CONTROLLED_MANY:
                count = db.delete("controlled_files", selection, selectionArgs);
                break;
            case NODE_ID_CONTROLLED:
                rowId = uri.getLastPathSegment();
                count = TextUtils.isEmpty(selection) ?
                        db.delete("controlled_files", "_id" + "=?", new String[]{rowId}) :
                        db.delete("controlled_files", "_id" + "=? and (" + selection + ")", withRowId(rowId, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        String rowId;

        switch (URIMATCHER.match(uri)) {
            case NODE_ID_BOOKMARKS:
                count = db.update("bookmarks", values, selection, selectionArgs);
                break;
            case NODE_ID_BOOKMARK:
                rowId = uri.getLastPathSegment();
                // Rows are narrowed the same way as in delete: bookmarks/5 with selection title=?
                // and args {x} updates where _id=? and (title=?) with args {5, x}.
                count = TextUtils.isEmpty(selection) ?
                        db.update("bookmarks", values, "_id" + "=?", new String[]{rowId}) :
                        db.update("bookmarks", values, "_id" + "=? and (" + selection + ")", withRowId(rowId, selectionArgs));
                break;
            case NODE_ID_CONTROLLED_MANY:
                count = db.update("controlled_files", values, selection, selectionArgs);
                break;
            case NODE_ID_CONTROLLED:
                rowId = uri.getLastPathSegment();
                count = TextUtils.isEmpty(selection) ?
                        db.update("controlled_files", values, "_id" + "=?", new String[]{rowId}) :
                        db.update("controlled_files", values, "_id" + "=? and (" + selection + ")", withRowId(rowId, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Builds bind arguments for a row-limited clause by putting rowId first, because _id=? is the
     * first placeholder. Null caller args give {rowId}, and {a, b} with id 5 gives {5, a, b}.
     */
    private static String[] withRowId(String rowId, String[] selectionArgs) {
        if (selectionArgs == null) {
            return new String[]{rowId};
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = rowId;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
