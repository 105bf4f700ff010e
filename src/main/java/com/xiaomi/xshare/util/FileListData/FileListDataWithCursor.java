/*
 * Serves an indexed file list from a database cursor. A subclass assigns mCursor and the three
 * column-name fields, and the getters then move the cursor to a row and read the name, the path,
 * or a type-and-size detail string from it. Each getter rejects indexes outside 0..getCount()-1
 * and returns an empty string when a named column is missing. close releases the cursor and nulls
 * it, and finalize calls close as a fallback.
 */
package com.xiaomi.xshare.util.FileListData;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.filelist.IFileListData;

public abstract class FileListDataWithCursor implements IFileListData {

    protected Context mContext;
    protected Cursor mCursor = null;
    /**
     * Column names are looked up on every read, so they must name columns in the cursor's
     * projection or the getters return an empty string.
     */
    protected String mNameColumnName = null;
    protected String mSizeColumnName = null;
    protected String mPathColumnName = null;

    public FileListDataWithCursor(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public String getNameAt(int i) {
        if (i < 0 || i >= getCount())
            throw new IllegalArgumentException(String.format("invalid index i : %d  ", i));

        // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException, which is
        // caught, so the row yields this empty string instead of failing.
        String name = "";
        try {
            mCursor.moveToPosition(i);
            int music_column_index = mCursor.getColumnIndexOrThrow(mNameColumnName);
            name = mCursor.getString(music_column_index);
        } catch (IllegalArgumentException ignored) {
        }
        return name;
    }

    @Override
    public String getDetailAt(int i) {
        if (i < 0 || i >= getCount())
            throw new IllegalArgumentException(String.format("invalid index i : %d  ", i));

        String detail = "";
        try {
            mCursor.moveToPosition(i);
            int music_column_index = mCursor.getColumnIndexOrThrow(mSizeColumnName);
            int size = mCursor.getInt(music_column_index);

            music_column_index = mCursor.getColumnIndexOrThrow(mPathColumnName);
            String fileName = mCursor.getString(music_column_index);
            // The type is the text after the last dot of the path, so /sdcard/a.mp3 gives mp3 and
            // a path without a dot gives an empty type. The padded type and the byte size, turned
            // into a readable unit, fill the string resource's two placeholders.
            int seperatorPos = fileName.lastIndexOf(".");
            String type = (seperatorPos == -1) ? "" : fileName.substring(seperatorPos + 1, fileName.length());
            detail = String.format(mContext.getString(R.string.music_file_detail),
                    type + "   ", Formatter.formatFileSize(mContext, size));
        } catch (IllegalArgumentException ignored) {
        }
        return detail;
    }

    @Override
    public String getPathAt(int i) {
        if (i < 0 || i >= getCount())
            throw new IllegalArgumentException(String.format("invalid index i : %d  ", i));

        String path = "";
        try {
            mCursor.moveToPosition(i);
            int music_column_index = mCursor.getColumnIndexOrThrow(mPathColumnName);
            path = mCursor.getString(music_column_index);
        } catch (IllegalArgumentException ignored) {
        }
        return path;
    }

    @Override
    public void close() {
        if (mCursor != null) {
            mCursor.close();
            // Nulling the cursor makes a second close, including the one from finalize, do
            // nothing.
            mCursor = null;
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }
}
