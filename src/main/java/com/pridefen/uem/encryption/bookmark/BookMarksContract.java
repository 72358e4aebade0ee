/*
 * Defines the bookmarks table: its name, content URI and MIME type, column names, projection, and
 * the SQL to create and drop it. DATA and COLUMNS give identical names. BMark reads cursors by
 * DATA, while the projection and createTable use COLUMNS, so a renamed column must change in both.
 */
package com.pridefen.uem.encryption.bookmark;

import android.net.Uri;

public class BookMarksContract {
    public static final String TABLE_NAME = "bookmarks";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/bookmarks";
    public static final Uri CONTENT_URI = Uri.parse("content://com.pridefen.uem.encryption.provider/bookmarks");

    public interface DATA {
        String _ID = "_id";
        String NAME = "file_name";
        String PATH_ON_DEVICE = "full_path";
        String IS_FOLDER = "is_folder";
        String PATH_OF_IDS = "path_of_ids";
        String USER_VISIBLE_PATH = "user_vissible_path";
        String STORAGE_TYPE = "storage_type";
        String CLOUD_TYPE = "cloud_type";
        String PATH_ON_CLOUD = "path_on_cloud";
        String IS_DOWNLOADED = "is_downloaded";
    }

    public interface COLUMNS {
        String _ID = "_id";
        String NAME = "file_name";
        String PATH_ON_DEVICE = "full_path";
        String IS_FOLDER = "is_folder";
        String PATH_OF_IDS = "path_of_ids";
        String USER_VISIBLE_PATH = "user_vissible_path";
        String STORAGE_TYPE = "storage_type";
        String CLOUD_TYPE = "cloud_type";
        String PATH_ON_CLOUD = "path_on_cloud";
        String IS_DOWNLOADED = "is_downloaded";
    }

    /**
     * Lists all ten columns in the same order as the table definition.
     */
    public static final String[] PROJECTION = {COLUMNS._ID, COLUMNS.NAME, COLUMNS.PATH_ON_DEVICE,
            COLUMNS.IS_FOLDER, COLUMNS.PATH_OF_IDS, COLUMNS.USER_VISIBLE_PATH, COLUMNS.STORAGE_TYPE,
            COLUMNS.CLOUD_TYPE, COLUMNS.PATH_ON_CLOUD, COLUMNS.IS_DOWNLOADED};

    /**
     * Builds the CREATE TABLE statement. The two flags are integer columns that BMark reads as
     * true only when they equal 1, and storage and cloud types are kept as enum names in text
     * columns.
     */
    public final static String createTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(TABLE_NAME).append("(")
                .append(COLUMNS._ID).append(" integer primary key autoincrement,")
                .append(COLUMNS.NAME).append(" text,")
                .append(COLUMNS.PATH_ON_DEVICE).append(" text,")
                .append(COLUMNS.IS_FOLDER).append(" integer,")
                .append(COLUMNS.PATH_OF_IDS).append(" text,")
                .append(COLUMNS.USER_VISIBLE_PATH).append(" text,")
                .append(COLUMNS.STORAGE_TYPE).append(" text,")
                .append(COLUMNS.CLOUD_TYPE).append(" text,")
                .append(COLUMNS.PATH_ON_CLOUD).append(" text,")
                .append(COLUMNS.IS_DOWNLOADED).append(" integer")
                .append(");");
        return sb.toString();
    }


    public final static String dropTable() {
        // IF EXISTS keeps the drop from failing when the table was never created.
        return String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);
    }

}
