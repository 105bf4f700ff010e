package com.xiaomi.xshare.util.FileListData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.common.filelist.IFileListData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Lists the files of one type from the scanned_files table, which a storage scan fills with every
 * audio, image and text file on the card. The name comes from NAME, the detail from SIZE plus
 * NAME, and the path from PATH.
 */
public class TypeFilteredFileListData extends FileListDataWithCursor {

    /**
     * Guards scanned_files: readers of it take the read side, the scan and the uploaded marks take
     * the write side.
     */
    public static final ReentrantReadWriteLock mRWLock = new ReentrantReadWriteLock();

    /**
     * The types a scan records. FILE_TYPE is stored as the enum's ordinal.
     */
    private static final FileInfo.FILE_TYPE[] SCANNED_TYPES = {
        FileInfo.FILE_TYPE.AUDIO,
        FileInfo.FILE_TYPE.IMAGE,
        FileInfo.FILE_TYPE.TXT,
    };

    private final FileInfo.FILE_TYPE mFileType;
    private final TypeFilteredFileListDataBase mDBHelper;

    public TypeFilteredFileListData(FileInfo.FILE_TYPE fileType, Context context) {
        super(context);
        mFileType = fileType;
        mDBHelper = new TypeFilteredFileListDataBase(context);
        mNameColumnName = TypeFilteredFileListDataBase.COLUMN_NAME;
        mSizeColumnName = TypeFilteredFileListDataBase.COLUMN_SIZE;
        mPathColumnName = TypeFilteredFileListDataBase.COLUMN_PATH;
        query();
    }

    /**
     * The rows are read under the read lock; getCount fills the cursor there.
     */
    private void query() {
        mRWLock.readLock().lock();
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            mCursor = db.query(TypeFilteredFileListDataBase.TABLE_NAME_SCANNED_FILES,
                    new String[] {"_id", mNameColumnName, mSizeColumnName, mPathColumnName},
                    TypeFilteredFileListDataBase.COLUMN_FILE_TYPE + " = ?",
                    new String[] {String.valueOf(mFileType.ordinal())},
                    null, null, mNameColumnName);
            mCursor.getCount();
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    @Override
    public void close() {
        super.close();
        mDBHelper.close();
    }

    /**
     * Rescans the card, then reads this type's rows anew and calls the listener on the main
     * thread.
     */
    @Override
    public void reload(final IFileListData.OnReloadCompleteListener reloadCompleteListener) {
        rescanStorageAsync(new IFileListData.OnReloadCompleteListener() {
            @Override
            public void OnComplete() {
                close();
                query();
                reloadCompleteListener.OnComplete();
            }
        }, mContext);
    }

    /**
     * Scans the card in the background and replaces scanned_files with what it found. Files
     * still present keep their uploaded mark. The listener, which may be null, is called on the
     * main thread when the table is written. A busy card leaves the table as it is.
     */
    public static void rescanStorageAsync(final IFileListData.OnReloadCompleteListener listener,
            Context context) {
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!Helper.isSDCardBusy()) {
                    rescanStorage(appContext);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (listener != null) {
                    listener.OnComplete();
                }
            }
        }.execute();
    }

    private static void rescanStorage(Context context) {
        // The walk runs without the lock; only the table update holds it.
        Stack<File> folders = new Stack<File>();
        folders.push(Helper.getExternalStorageDirectory());
        ArrayList<File> files = new ArrayList<File>();
        Helper.scanFolder(folders, files, new FileFilter() {
            @Override
            public boolean accept(File file) {
                return getScannedType(file) != null;
            }
        });

        TypeFilteredFileListDataBase dbHelper = new TypeFilteredFileListDataBase(context);
        mRWLock.writeLock().lock();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                HashSet<String> uploaded = new HashSet<String>();
                Cursor cursor = db.query(TypeFilteredFileListDataBase.TABLE_NAME_SCANNED_FILES,
                        new String[] {TypeFilteredFileListDataBase.COLUMN_PATH},
                        TypeFilteredFileListDataBase.COLUMN_FILE_UPLOADED + " = 1", null,
                        null, null, null);
                while (cursor.moveToNext()) {
                    uploaded.add(cursor.getString(0));
                }
                cursor.close();

                db.delete(TypeFilteredFileListDataBase.TABLE_NAME_SCANNED_FILES, null, null);
                for (File file : files) {
                    FileInfo.FILE_TYPE type = getScannedType(file);
                    if (type == null) {
                        continue;
                    }
                    String path = file.getAbsolutePath();
                    ContentValues values = new ContentValues();
                    values.put(TypeFilteredFileListDataBase.COLUMN_PATH, path);
                    values.put(TypeFilteredFileListDataBase.COLUMN_NAME, file.getName());
                    values.put(TypeFilteredFileListDataBase.COLUMN_SIZE, file.length());
                    values.put(TypeFilteredFileListDataBase.COLUMN_FILE_TYPE, type.ordinal());
                    values.put(TypeFilteredFileListDataBase.COLUMN_FILE_UPLOADED, uploaded.contains(path) ? 1 : 0);
                    db.insert(TypeFilteredFileListDataBase.TABLE_NAME_SCANNED_FILES, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.close();
        } finally {
            mRWLock.writeLock().unlock();
        }
    }

    /**
     * The scanned type of a plain file, or null for a folder or a file of no scanned type.
     */
    private static FileInfo.FILE_TYPE getScannedType(File file) {
        if (!file.isFile()) {
            return null;
        }
        for (FileInfo.FILE_TYPE type : SCANNED_TYPES) {
            if (FileInfo.isExpectedFile(type, file)) {
                return type;
            }
        }
        return null;
    }
}
