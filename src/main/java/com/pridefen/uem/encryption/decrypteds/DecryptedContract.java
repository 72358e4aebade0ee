package com.pridefen.uem.encryption.decrypteds;

import android.net.Uri;

/**
 * Column names, schema and provider URI for the table of decrypted entries. COLUMNS and DATA hold
 * the same names. PROJECTION and createTable use DATA.
 */
public class DecryptedContract {

    public interface COLUMNS {
        /**
         * Required int column with decrypted files ID.
         */
        String _ID = "_id";
        /**
         * Required int column that saves whether the entry is a folder
         */
        String IS_FOLDER = "is_folder";

        /**
         * Required text column that saves name of decrypted files .
         */
        String NAME = "file_name";

        /**
         * Required text column that saves device path (if downloaded)
         */
        String PATH_ON_DEVICE = "full_path";

        /**
         * Required text column that saves the path of ids
         */
        String PATH_OF_IDS = "path_of_ids";

        /**
         * Required text column that saves the path shown to the user
         */
        String USER_VISSIBLE_PATH = "user_vissible_path";

        /**
         * Required text  column that saves storage type
         */
        String STORAGE_TYPE = "storage_type";

        /**
         * Required text column that saves  cloud storage type
         */
        String CLOUD_TYPE = "cloud_type";

        /**
         * Required text column that saves path on cloud, if any
         */
        String PATH_ON_CLOUD = "path_on_cloud";

        /**
         * Required int column that saves is file downloaded
         */
        String IS_DOWNLOADED = "is_downloaded";
    }

    public interface DATA {
        /**
         * Required int column with controlled files ID.
         */
        String _ID = "_id";
        /**
         * Required int column that saves whether the entry is a folder
         */
        String IS_FOLDER = "is_folder";

        /**
         * Required text column that saves name of controlled files .
         */
        String NAME = "file_name";

        /**
         * Required text column that saves device path (if downloaded)
         */
        String PATH_ON_DEVICE = "full_path";

        /**
         * Required text column that saves the path of ids
         */
        String PATH_OF_IDS = "path_of_ids";

        /**
         * Required text column that saves the path shown to the user
         */
        String USER_VISSIBLE_PATH = "user_vissible_path";

        /**
         * Required text  column that saves storage type
         */
        String STORAGE_TYPE = "storage_type";

        /**
         * Required text column that saves  cloud storage type
         */
        String CLOUD_TYPE = "cloud_type";

        /**
         * Required text column that saves path on cloud, if any
         */
        String PATH_ON_CLOUD = "path_on_cloud";

        /**
         * Required int column that saves is file downloaded
         */
        String IS_DOWNLOADED = "is_downloaded";
    }

    public static final String AUTHORITY = "com.pridefen.uem.encryption.controlled";
    /**
     * Every resolver call in DecryptedEntriesManager goes through this URI. Its path segment
     * matches TABLE_DECRYPTED_FILES and CONTENT_TYPE.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.pridefen.uem.encryption.provider/controlled_files");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/controlled_files";

    public static final String TABLE_DECRYPTED_FILES = "controlled_files";

    /**
     * Every full query in the manager asks for these ten columns. A column added to createTable
     * but not listed here never reaches a cursor.
     */
    public static final String[] PROJECTION = new String[] {
            DATA._ID,
            DATA.NAME,
            DATA.PATH_ON_DEVICE,
            DATA.IS_FOLDER,
            DATA.PATH_OF_IDS,
            DATA.USER_VISSIBLE_PATH,
            DATA.STORAGE_TYPE,
            DATA.CLOUD_TYPE,
            DATA.PATH_ON_CLOUD,
            DATA.IS_DOWNLOADED
    };

    /**
     * _id autoincrements, so an id is not reused after a delete. No column is unique, so keeping
     * paths free of duplicates rests on the manager's isInDecryptedList checks. IS_FOLDER and
     * IS_DOWNLOADED hold 0 or 1.
     */
    public static final String createTable(){
        return "create table " + TABLE_DECRYPTED_FILES + "("
                + DATA._ID + " integer primary key autoincrement,"
                + DATA.NAME  + " text,"
                + DATA.PATH_ON_DEVICE  + " text,"
                + DATA.IS_FOLDER + " integer,"
                + DATA.PATH_OF_IDS  + " text,"
                + DATA.USER_VISSIBLE_PATH  + " text,"
                + DATA.STORAGE_TYPE  + " text,"
                + DATA.CLOUD_TYPE  + " text,"
                + DATA.PATH_ON_CLOUD  + " text,"
                + DATA.IS_DOWNLOADED + " integer"
                + ");";
    }

    /**
     * IF EXISTS makes this a no-op when the table is absent, so it can run before createTable.
     */
    public static final String dropTable(){
        return String.format("DROP TABLE IF EXISTS %s",TABLE_DECRYPTED_FILES );
    }
}
