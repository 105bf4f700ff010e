/*
 * Creates and migrates the SQLite schema behind the content provider, with tables for SMS
 * downloads, store items, fiction and music whose names and columns come from XShareColumns.
 * onCreate builds the version 6 schema directly. onUpgrade replays per-version steps from the
 * stored version up to 6, so an upgraded database ends with the same columns as a fresh one. Any
 * other target version drops all four tables and recreates them, losing stored rows.
 */
package com.xiaomi.xshare.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

  private final static String DATABASE_NAME = "xshare.db";
  /**
   * SQLiteOpenHelper compares this with the version stored in the file to decide between onCreate
   * and onUpgrade, and passes it to onUpgrade as newVersion.
   */
  private static int DATABASE_VERSION = 6;
  /**
   * Same text as XShareColumns.SMS_DOWNLOAD_TABLE_NAME, which onUpgrade uses; the two must stay
   * equal or upgrades would touch a table that onCreate never made.
   */
  private static final String SMS_DOWNLOAD_TABLE_NAME = "smsdownload";

  DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Runs only for a database with no schema yet. The fiction table here already includes
   * resource_type, category, book_cover and book_encoding, which older databases gain through
   * onUpgrade.
   */
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + SMS_DOWNLOAD_TABLE_NAME + " ("
        + XShareColumns._ID + " INTEGER  PRIMARY KEY ,"
        + XShareColumns.TITLE + " TEXT,"
        + XShareColumns.CATEGORY + " TEXT,"
        + XShareColumns.ISDOWNLoad + " INTEGER," 
        + XShareColumns.KEY_CONTENT + " TEXT," 
        + XShareColumns.STORE_AUTHOR + " TEXT,"
        + XShareColumns.ADDTIME + " TEXT," 
        + XShareColumns.DOWNLOAD + " INTEGER,"
        + XShareColumns.FAVORITE + " INTEGER," 
        + XShareColumns.UID + " TEXT,"
        + XShareColumns.NICKNAME + " TEXT," 
        + XShareColumns.AVATAR + " TEXT,"
        + XShareColumns.DING + " INTEGER, "
        + XShareColumns.CAI + " INTEGER );");
    db.execSQL("CREATE TABLE " + XShareColumns.STORE_TABLE_NAME
        + " (" + XShareColumns._ID + " INTEGER PRIMARY KEY ," 
        + XShareColumns.URL
        + " TEXT," + XShareColumns.CONTENT_URL + " TEXT," 
        + XShareColumns.PREVIEW_URL + " TEXT,"
        + XShareColumns.STORE_TYPE + " TEXT," 
        + XShareColumns.STORE_AUTHOR + " TEXT,"
        + XShareColumns.PATH + " TEXT," 
        + XShareColumns.USENUM + " INTEGER,"
        + XShareColumns.UID + " TEXT," 
        + XShareColumns.NICKNAME + " TEXT,"
        + XShareColumns.AVATAR + " TEXT,"
        + XShareColumns.ISDOWNLoad + " INTEGER," 
        + XShareColumns.SIZE + " INTEGER,"
        + XShareColumns.DING + " INTEGER, "
        + XShareColumns.CAI + " INTEGER"
        + ");");
    // Unlike the columns added during upgrade, the last four columns here have no DEFAULT. Rows
    // inserted without them hold NULL in a fresh database but 0 or '' in an upgraded one.
    db.execSQL("CREATE TABLE " + XShareColumns.FICTION_TABLE_NAME + " ("
        + XShareColumns._ID + " INTEGER PRIMARY KEY ,"
        + XShareColumns.URL + " TEXT,"
        + XShareColumns.CONTENT_URL + " TEXT,"
        + XShareColumns.KEY_CONTENT + " TEXT," 
        + XShareColumns.ORIGINAL_AUTHOR + " TEXT,"
        + XShareColumns.STORE_AUTHOR + " TEXT,"
        + XShareColumns.PATH + " TEXT," 
        + XShareColumns.USENUM + " INTEGER,"
        + XShareColumns.UID + " TEXT," 
        + XShareColumns.NICKNAME + " TEXT,"
        + XShareColumns.AVATAR + " TEXT,"
        + XShareColumns.TYPE + " INTEGER," 
        + XShareColumns.ACTIVETIME + " DATETIME,"
        + XShareColumns.SIZE + " INTEGER," 
        + XShareColumns.DING + " INTEGER, "
        + XShareColumns.CAI + " INTEGER, "
        + XShareColumns.RESOURCE_TYPE + " INTEGER, "
        + XShareColumns.CATEGORY + " TEXT, "
        + XShareColumns.COVER + " TEXT, "
        + XShareColumns.ENCODING + " TEXT)");

    db.execSQL("CREATE TABLE " + XShareColumns.MUSIC_TABLE_NAME + " ("
        + XShareColumns._ID + " INTEGER PRIMARY KEY ," 
        + XShareColumns.MUSIC_NAME + " TEXT,"
        + XShareColumns.MUSIC_ID + " TEXT," 
        + XShareColumns.MUSIC_ARTIST + " TEXT,"
        + XShareColumns.MUSIC_ALBUM + " TEXT," 
        + XShareColumns.MUSIC_MD5 + " TEXT,"
        + XShareColumns.MUSIC_URL1 + " TEXT," 
        + XShareColumns.MUSIC_URL2 + " TEXT,"
        + XShareColumns.MUSIC_URL3 + " TEXT," 
        + XShareColumns.MUSIC_URL4 + " TEXT,"

        + XShareColumns.MUSIC_URL0 + " TEXT," 
        + XShareColumns.MUSIC_PROVIDER + " TEXT,"
        + XShareColumns.MUSIC_PATH + " TEXT," + XShareColumns.MUSIC_TYPE + " TEXT );");

  }

  /**
   * SQLiteOpenHelper calls this only when the stored version is lower than the requested one, so
   * with version 6, oldVersion is 1 to 5. The checks use <= and are not exclusive, so every step
   * from oldVersion onward runs in order. Starting from version 3, for example, resource_type,
   * category, book_cover and book_encoding are all added.
   */
  public void onUpgrade(SQLiteDatabase db, int oldVersion,
      int newVersion) {
    if (newVersion == 6) {
      // Version 1 tables lack the ding and cai columns that onCreate puts in smsdownload and
      // store.
      if (oldVersion == 1) {
        db.execSQL("ALTER TABLE " + XShareColumns.SMS_DOWNLOAD_TABLE_NAME + " ADD COLUMN "
            + XShareColumns.DING + " INTEGER");
        db.execSQL("ALTER TABLE " + XShareColumns.SMS_DOWNLOAD_TABLE_NAME + " ADD COLUMN "
            + XShareColumns.CAI + " INTEGER ");

        db.execSQL("ALTER TABLE " + XShareColumns.STORE_TABLE_NAME + " ADD COLUMN "
            + XShareColumns.DING + " INTEGER");
        db.execSQL("ALTER TABLE " + XShareColumns.STORE_TABLE_NAME + " ADD COLUMN "
            + XShareColumns.CAI + " INTEGER ");

      }

      // Creates the fiction table with only its version 2 columns. This block must stay ahead of
      // the later ALTER steps that add the remaining columns. The music table first appears at
      // this version too.
      if (oldVersion <= 2) {
        db.execSQL("CREATE TABLE " + XShareColumns.FICTION_TABLE_NAME + " ("
            + XShareColumns._ID + " INTEGER PRIMARY KEY ,"
            + XShareColumns.URL + " TEXT,"
            + XShareColumns.CONTENT_URL + " TEXT,"
            + XShareColumns.KEY_CONTENT + " TEXT," 
            + XShareColumns.ORIGINAL_AUTHOR + " TEXT,"
            + XShareColumns.STORE_AUTHOR + " TEXT,"
            + XShareColumns.PATH + " TEXT," 
            + XShareColumns.USENUM + " INTEGER,"
            + XShareColumns.UID + " TEXT," 
            + XShareColumns.NICKNAME + " TEXT,"
            + XShareColumns.AVATAR + " TEXT,"
            + XShareColumns.TYPE + " INTEGER," 
            + XShareColumns.ACTIVETIME + " DATETIME,"
            + XShareColumns.SIZE + " INTEGER," 
            + XShareColumns.DING + " INTEGER, "
            + XShareColumns.CAI + " INTEGER);");
        
        // music
        db.execSQL("CREATE TABLE " + XShareColumns.MUSIC_TABLE_NAME + " ("
            + XShareColumns._ID + " INTEGER PRIMARY KEY ," 
            + XShareColumns.MUSIC_NAME + " TEXT,"
            + XShareColumns.MUSIC_ID + " TEXT," 
            + XShareColumns.MUSIC_ARTIST + " TEXT,"
            + XShareColumns.MUSIC_ALBUM + " TEXT," 
            + XShareColumns.MUSIC_MD5 + " TEXT,"
            + XShareColumns.MUSIC_URL1 + " TEXT," 
            + XShareColumns.MUSIC_URL2 + " TEXT,"
            + XShareColumns.MUSIC_URL3 + " TEXT," 
            + XShareColumns.MUSIC_URL4 + " TEXT,"

            + XShareColumns.MUSIC_URL0 + " TEXT," 
            + XShareColumns.MUSIC_PROVIDER + " TEXT,"
            + XShareColumns.MUSIC_PATH + " TEXT," + XShareColumns.MUSIC_TYPE + " TEXT);");
        
        
        
      } 
      
      if (oldVersion <= 3) {
        // DEFAULT 0 gives existing rows the value of FictionInfo.FICTION_XHSARE.
        db.execSQL("ALTER TABLE " + XShareColumns.FICTION_TABLE_NAME + " ADD COLUMN "
            + XShareColumns.RESOURCE_TYPE + " INTEGER DEFAULT 0");
      }
      
      // The empty-string defaults keep category and cover non-null for rows that existed before
      // the upgrade.
      if (oldVersion <= 4) {
        db.execSQL("ALTER TABLE " + XShareColumns.FICTION_TABLE_NAME + " ADD COLUMN "
            + XShareColumns.CATEGORY + " TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE " + XShareColumns.FICTION_TABLE_NAME + " ADD COLUMN "
            + XShareColumns.COVER + " TEXT DEFAULT ''");
      }
      
      if (oldVersion <= 5) {
        db.execSQL("ALTER TABLE " + XShareColumns.FICTION_TABLE_NAME + " ADD COLUMN "
            + XShareColumns.ENCODING + " TEXT DEFAULT ''");
      }

    } else { // create an empty database if version has changed.
      // Drops all four tables and their rows before onCreate rebuilds the current schema; this is
      // reached only when the requested version is not 6.
      db.execSQL("DROP TABLE " + XShareColumns.SMS_DOWNLOAD_TABLE_NAME);

      db.execSQL("DROP TABLE " + XShareColumns.STORE_TABLE_NAME);

      db.execSQL("DROP TABLE " + XShareColumns.FICTION_TABLE_NAME);

      db.execSQL("DROP TABLE " + XShareColumns.MUSIC_TABLE_NAME);

      onCreate(db);
    }
  }
}
