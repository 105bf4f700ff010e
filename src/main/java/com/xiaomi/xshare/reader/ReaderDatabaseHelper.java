/*
 * Opens the xreader.db database at schema version 4. On a fresh install onCreate builds the
 * bookmark and chapter tables. When an older file is opened, onUpgrade alters it in place.
 * ReaderDatabaseAdapter constructs a new instance for every operation and supplies all table and
 * column names.
 */
package com.xiaomi.xshare.reader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class ReaderDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "xreader.db";
    /**
     * Raising this value makes Android call onUpgrade with the new number. The upgrade steps run
     * only when the target is 4.
     */
    private static int DATABASE_VERSION = 4;

    public ReaderDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the bookmark table with the same columns as
     * ReaderDatabaseAdapter.TABLE_SCHEMA_BOOKMARK, and the chapter table with no key on book and
     * index.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ReaderDatabaseAdapter.BOOKMARK_TABLE + "("
                + BaseColumns._ID + " INTEGER  PRIMARY KEY ,"
                + ReaderDatabaseAdapter.PATH + " TEXT,"
                + ReaderDatabaseAdapter.VISIABLE_CHAR + " INTEGER,"
                + ReaderDatabaseAdapter.MARK_TIME + " INTEGER, "
                + ReaderDatabaseAdapter.START_BYTE + " INTEGER,"
                + ReaderDatabaseAdapter.BYTE_COUNT + " INTEGER,"
                + ReaderDatabaseAdapter.MESSAGE + " TEXT,"
                + ReaderDatabaseAdapter.MARK_TYPE + " INTEGER, "
                + ReaderDatabaseAdapter.BOOK_ID + " INTEGER DEFAULT -1,"
                + ReaderDatabaseAdapter.CHAPTER_INDEX + " INTEGER DEFAULT -1"
                + ");");

        db.execSQL("CREATE TABLE " + ReaderDatabaseAdapter.CHAPTER_TABLE + "("
                + BaseColumns._ID + " INTEGER  PRIMARY KEY ,"
                + ReaderDatabaseAdapter.BOOK_ID + " INTEGER,"
                + ReaderDatabaseAdapter.CHAPTER_INDEX + " INTEGER,"
                + ReaderDatabaseAdapter.CHAPTER_TITLE + " TEXT, "
                + ReaderDatabaseAdapter.CHAPTER_REMOTE_URL + " TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if(newVersion == 4) {
            // Below version 3 there was no mark_type column. A negative start_bytes value is
            // turned into a current mark: its sign is flipped and mark_type is set to 1. For
            // example, -120 becomes start_bytes 120 with mark_type 1.
            if(oldVersion < 3) {
                db.execSQL("alter table " + ReaderDatabaseAdapter.BOOKMARK_TABLE +
                        " add column " + ReaderDatabaseAdapter.MARK_TYPE + " INTEGER default 0");
                db.execSQL("update " + ReaderDatabaseAdapter.BOOKMARK_TABLE +
                        " set start_bytes = -start_bytes, mark_type = 1  where start_bytes < 0");
            }
            // Runs for any old version below 4. Existing marks get -1 for book id and chapter
            // index, so they read back as path-only marks.
            db.execSQL("alter table " + ReaderDatabaseAdapter.BOOKMARK_TABLE + " add column "
                    + ReaderDatabaseAdapter.BOOK_ID + " INTEGER default -1");

            db.execSQL("alter table " + ReaderDatabaseAdapter.BOOKMARK_TABLE + " add column "
                    + ReaderDatabaseAdapter.CHAPTER_INDEX + " INTEGER default -1");

            // Same chapter table definition as in onCreate, so upgraded and fresh databases end up
            // with the same schema.
            db.execSQL("CREATE TABLE " + ReaderDatabaseAdapter.CHAPTER_TABLE + "("
                    + BaseColumns._ID + " INTEGER  PRIMARY KEY ,"
                    + ReaderDatabaseAdapter.BOOK_ID + " INTEGER,"
                    + ReaderDatabaseAdapter.CHAPTER_INDEX + " INTEGER,"
                    + ReaderDatabaseAdapter.CHAPTER_TITLE + " TEXT, "
                    + ReaderDatabaseAdapter.CHAPTER_REMOTE_URL + " TEXT"
                    + ");");
        }
    }
}
