/*
 * Creates and versions the app's SQLite database, building its schema from the create statements
 * of two contract classes. onUpgrade drops both tables and runs onCreate again, so an upgrade
 * discards all stored rows instead of migrating them.
 */
package com.pridefen.uem.encryption.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridefen.uem.encryption.bookmark.BookMarksContract;
import com.pridefen.uem.encryption.decrypteds.DecryptedContract;

public class CPMDatabeseHelper extends SQLiteOpenHelper {

    private final static String DATABASE_NAME = "com.pridefen.uem.encryption";
    /**
     * Raising this value makes existing installs go through onUpgrade the next time the database
     * is opened.
     */
    private final static int DATABASE_VERSION = 1;

    public CPMDatabeseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BookMarksContract.createTable());
        db.execSQL(DecryptedContract.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(BookMarksContract.dropTable());
        db.execSQL(DecryptedContract.dropTable());
        onCreate(db);
    }
}
