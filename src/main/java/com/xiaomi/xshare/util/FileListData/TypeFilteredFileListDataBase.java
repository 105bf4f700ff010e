/*
 * Keeps a local SQLite table of scanned files, holding each file's path, name, size, type and an
 * uploaded flag. The platform open helper creates or upgrades the schema on first open.
 * setAsUploaded sets the flag for a list of paths, and isUploaded and getUploadedPath read it
 * back. Each of these three methods opens the database itself and closes it before returning.
 */
package com.xiaomi.xshare.util.FileListData;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class TypeFilteredFileListDataBase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "TypeFilteredFileList.db";
    /**
     * Raising this number makes the open helper call onUpgrade on existing databases; version 2 is
     * the schema that has the uploaded column.
     */
    private static int DATABASE_VERSION = 2;
    public static final String TABLE_NAME_SCANNED_FILES = "scanned_files";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_PATH = "PATH";
    public static final String COLUMN_SIZE = "SIZE";
    public static final String COLUMN_FILE_TYPE = "FILE_TYPE";
    public static final String COLUMN_FILE_UPLOADED = "UPLOADED";

    // (columnName, columnType, columnName, columnType, ...)
    // _id INTEGER 主键
    private static final String[] columns = {
            COLUMN_PATH, "TEXT",
            COLUMN_NAME, "TEXT",
            COLUMN_SIZE, "INTEGER",
            COLUMN_FILE_TYPE, "INTEGER",
            COLUMN_FILE_UPLOADED, "INTEGER"
    };

    public TypeFilteredFileListDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String queryStr = "CREATE TABLE " + TABLE_NAME_SCANNED_FILES +
                "(_id INTEGER  PRIMARY KEY ,";
        // Walks the name/type pairs two at a time, so the five pairs give PATH TEXT,NAME TEXT,SIZE
        // INTEGER,FILE_TYPE INTEGER,UPLOADED INTEGER after the _id key. The prefix already ends in
        // a comma, so a comma is added only between pairs.
        for (int i = 0; i < columns.length - 1; i = i + 2) {
            if (i != 0) {
                queryStr = queryStr + ",";
            }
            queryStr = queryStr + columns[i] + " " + columns[i+1];
        }
        queryStr = queryStr + ");";
        db.execSQL(queryStr);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            // The default of 0 marks every row that existed before the upgrade as not uploaded.
            db.execSQL("ALTER TABLE " + TABLE_NAME_SCANNED_FILES + " ADD COLUMN " + COLUMN_FILE_UPLOADED + " INTEGER DEFAULT 0");
        }
    }

    public void setAsUploaded(ArrayList<String> filePaths) {
        SQLiteDatabase db = getWritableDatabase();
        // All updates run in one transaction, so if any statement throws, endTransaction rolls
        // back because setTransactionSuccessful was never reached. Paths with no matching row
        // change nothing, and an empty list commits an empty transaction.
        db.beginTransaction();
        try {
            final int length = filePaths.size();
            for (int i = 0; i < length; ++i) {
                String sql = "UPDATE " + TABLE_NAME_SCANNED_FILES + " SET " + COLUMN_FILE_UPLOADED + " = 1 WHERE " + COLUMN_PATH + "= ?";
                db.execSQL(sql, new Object[]{filePaths.get(i)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    public boolean isUploaded(String filePath) {
        boolean result = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME_SCANNED_FILES,
                new String[]{}, COLUMN_PATH + " = ? AND " + COLUMN_FILE_UPLOADED + " = 1",
                new String[]{String.valueOf(filePath)},
                null, null, null);
        result = cursor.moveToFirst();
        cursor.close();
        db.close();
        return result;
    }

    public ArrayList<String> getUploadedPath() {
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME_SCANNED_FILES,
                new String[]{COLUMN_PATH}, COLUMN_FILE_UPLOADED + " = 1", null,
                null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Index 0 is PATH, the only projected column. On an empty result, moveToFirst
                // leaves the cursor after the last row, so the list stays empty.
                list.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return list;
    }
}
