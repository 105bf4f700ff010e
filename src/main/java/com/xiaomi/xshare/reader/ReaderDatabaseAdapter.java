/*
 * Stores and reads reader bookmarks and chapter lists in the SQLite database that
 * ReaderDatabaseHelper manages. Every public method builds a fresh ReaderDatabaseHelper from
 * mContext, opens the database, runs one query or write, and closes the database before returning,
 * so no handle or cursor outlives a call. Bookmarks share one table, and MARK_TYPE splits them
 * into normal marks and current marks. Marks are looked up either by file path or by book id plus
 * chapter index. Chapter rows are keyed by book id and chapter index.
 * deleteLianzaiExtraCurrentBookmark calls getCurrentBookMark(long) while its own handle is still
 * open, to learn which chapter to keep.
 */
package com.xiaomi.xshare.reader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ReaderDatabaseAdapter {

    /**
     * One table holds both kinds of mark. BOOK_ID and CHAPTER_INDEX default to -1, so a mark saved
     * only by path reads back with -1 in both.
     */
    public static final String BOOKMARK_TABLE = "bookmarks";
    public static final String PATH = "path";
    public static final String VISIABLE_CHAR = "visiable_char";
    public static final String MARK_TIME = "time";
    public static final String START_BYTE = "start_bytes";
    public static final String BYTE_COUNT = "bytes_count";
    /**
     * The column is named "paragraph" but stores Paragraph.message, the text of the marked
     * paragraph, next to its START_BYTE and BYTE_COUNT.
     */
    public static final String MESSAGE = "paragraph";

    public static final String MARK_TYPE = "mark_type";
    public static final String BOOK_ID = "book_id";
    public static final String CHAPTER_INDEX = "chapter_index";

    /**
     * Same column layout that ReaderDatabaseHelper.onCreate builds. Because _ID is INTEGER PRIMARY
     * KEY, SQLiteDatabase.insert returns the new _ID, which addBookMark stores in bookmark.id.
     */
    public static final String TABLE_SCHEMA_BOOKMARK = 
                    "CREATE TABLE " + BOOKMARK_TABLE + "("
                    + BaseColumns._ID + " INTEGER  PRIMARY KEY,"
                    + PATH + " TEXT,"
                    + VISIABLE_CHAR + " INTEGER,"
                    + MARK_TIME + " INTEGER, "
                    + START_BYTE + " INTEGER,"
                    + BYTE_COUNT + " INTEGER,"
                    + MESSAGE + " TEXT,"
                    + MARK_TYPE + " INTEGER, "
                    + BOOK_ID + " INTEGER DEFAULT -1,"
                    + CHAPTER_INDEX + " INTEGER DEFAULT -1"
                    + ");";

    /**
     * The MARK_TYPE values. getBookMarks reads only normal marks. getCurrentBookMark,
     * getCurrentBookmarks and the pruning method work only on current marks.
     */
    public static final int MARK_TYPE_NORMAL = 0;
    public static final int MARK_TYPE_CURRENT = 1;
    
    /**
     * Chapter rows match on BOOK_ID and CHAPTER_INDEX, but the table has no uniqueness constraint,
     * so inserting the same chapter twice gives two rows.
     */
    public static final String CHAPTER_TABLE = "chapters";

    public static final String CHAPTER_TITLE = "chapter_title";
    public static final String CHAPTER_REMOTE_URL = "chapter_remote_url";

    /**
     * Used only to construct a new ReaderDatabaseHelper inside each method.
     */
    public final Context mContext;
    
    public ReaderDatabaseAdapter(Context context) {
        mContext = context;
    }

    /**
     * Returns the normal marks for one file path, oldest first because MARK_TIME sorts ascending.
     * It returns an empty list when none match. Helper.checkString validates the path before any
     * database work.
     */
    public ArrayList<Bookmark> getBookMarks(String path) {
        Helper.checkString(path, "path");
        ArrayList<Bookmark> rets = new ArrayList<Bookmark>();
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        // The path is bound as a ? argument. The mark type is a constant, so it is written
        // straight into the selection.
        Cursor cursor = lDatabase.query(BOOKMARK_TABLE, 
                        new String[]{
                                BaseColumns._ID, VISIABLE_CHAR, MARK_TIME,
                                START_BYTE, BYTE_COUNT, MESSAGE, BOOK_ID, CHAPTER_INDEX
                        }, 
                        PATH + " = ?  and " + MARK_TYPE + " = " + MARK_TYPE_NORMAL,
                        new String[]{path}, null, null, MARK_TIME);
        if (cursor != null){
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                int id = cursor.getInt(0);
                int visiableChar =  cursor.getInt(1);
                long time = cursor.getLong(2);

                int startBytes = cursor.getInt(3);
                int byteCount = cursor.getInt(4);
                String message = cursor.getString(5);
                long book_id = cursor.getLong(6);
                int chapter_index = cursor.getInt(7);
                // This constructor takes no book id or chapter index, so those two fields are
                // assigned on the next lines.
                Bookmark bookmark = new Bookmark(id, path, 
                                new Paragraph(startBytes, byteCount, message),
                                                visiableChar, time);
                bookmark.bookId = book_id;
                bookmark.chapterIndex = chapter_index;
                
                rets.add(bookmark);
                cursor.moveToNext();
            }
        }
        cursor.close();
        lDatabase.close();
        return rets;
    }


    /**
     * Same as the path overload, keyed by book id and oldest first. It uses a readable handle, and
     * the finally block closes the cursor and database even if the query throws.
     */
    public ArrayList<Bookmark> getBookMarks(long bookId) {
        ArrayList<Bookmark> rets = new ArrayList<Bookmark>();
        SQLiteDatabase lDatabase = null;
        Cursor cursor = null;
        try {
            ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
            lDatabase = dbHelper.getReadableDatabase();

            StringBuilder builder = new StringBuilder();
            // A long prints only as an optional minus sign and digits, so writing it straight into
            // the selection still gives valid SQL.
            builder.append(BOOK_ID)
            .append(" = ")
            .append(bookId)
            .append(" AND ")
            .append(MARK_TYPE)
            .append(" = ")
            .append(MARK_TYPE_NORMAL);
            cursor = lDatabase.query(BOOKMARK_TABLE, 
                            new String[]{
                                    BaseColumns._ID, PATH, VISIABLE_CHAR, MARK_TIME,
                                    START_BYTE, BYTE_COUNT, MESSAGE, CHAPTER_INDEX
                            }, 
                            builder.toString(),
                            null, null, null, MARK_TIME);
            if (cursor != null){
                cursor.moveToFirst();
                while(!cursor.isAfterLast()){
                    int id = cursor.getInt(0);
                    String path = cursor.getString(1);
                    int visiableChar =  cursor.getInt(2);
                    long time = cursor.getLong(3);
    
                    int startBytes = cursor.getInt(4);
                    int byteCount = cursor.getInt(5);
                    String message = cursor.getString(6);
                    int chapter_index = cursor.getInt(7);
                    Bookmark bookmark = new Bookmark(id, path, 
                                    new Paragraph(startBytes, byteCount, message),
                                                    visiableChar, time);
                    // BOOK_ID is not in the projection, so the method argument supplies it.
                    bookmark.bookId = bookId;
                    bookmark.chapterIndex = chapter_index;
                    
                    rets.add(bookmark);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            
            if (null != lDatabase) {
                lDatabase.close();
            }
        }
            
        return rets;
    }
    
    /**
     * Returns every row of both mark types, oldest first. Each row's MARK_TYPE is copied into
     * bookmark.type so callers can tell normal marks from current ones.
     */
    public ArrayList<Bookmark> getAllBookmarks() {
        ArrayList<Bookmark> rets = new ArrayList<Bookmark>();
        SQLiteDatabase lDatabase = null;
        Cursor cursor = null;
        try {
            ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
            lDatabase = dbHelper.getReadableDatabase();

            cursor = lDatabase.query(BOOKMARK_TABLE, 
                            new String[]{
                                    BaseColumns._ID, PATH, VISIABLE_CHAR, MARK_TIME,
                                    START_BYTE, BYTE_COUNT, MESSAGE, MARK_TYPE, CHAPTER_INDEX, BOOK_ID
                            }, 
                            null,
                            null, null, null, MARK_TIME);
            if (cursor != null){
                cursor.moveToFirst();
                while(!cursor.isAfterLast()){
                    int id = cursor.getInt(0);
                    String path = cursor.getString(1);
                    int visiableChar =  cursor.getInt(2);
                    long time = cursor.getLong(3);
    
                    int startBytes = cursor.getInt(4);
                    int byteCount = cursor.getInt(5);
                    String message = cursor.getString(6);
                    int type = cursor.getInt(7);
                    int chapter_index = cursor.getInt(8);
                    long book_id = cursor.getLong(9);
                    Bookmark bookmark = new Bookmark(id, path, 
                                    new Paragraph(startBytes, byteCount, message),
                                                    visiableChar, time, book_id, chapter_index);
                    bookmark.type = type;
                    
                    rets.add(bookmark);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            
            if (null != lDatabase) {
                lDatabase.close();
            }
        }
            
        return rets;
    }
    
    /**
     * Returns the current mark for a path, or null. The sort is ascending and only the first row
     * is read, so if several current marks share the path, the earliest one is returned.
     */
    public Bookmark getCurrentBookMark(String path) {
        Helper.checkString(path, "path");
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        Bookmark lBookmark = null;
        Cursor cursor = lDatabase.query(BOOKMARK_TABLE,
                new String[]{
                    BaseColumns._ID, VISIABLE_CHAR, MARK_TIME, START_BYTE,
                    BYTE_COUNT, MESSAGE, BOOK_ID, CHAPTER_INDEX
                }, 
                PATH + " = ? and " + MARK_TYPE + " = " + MARK_TYPE_CURRENT, 
                new String[]{path}, null, null, MARK_TIME);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(0);
            int visiableChar = cursor.getInt(1);
            long time = cursor.getLong(2);
            
            int startBytes = cursor.getInt(3);
            int byteCount = cursor.getInt(4);
            String message = cursor.getString(5);
            long book_id = cursor.getLong(6);
            int chapter_index = cursor.getInt(7);
            
            lBookmark = new Bookmark(id, path,
                new Paragraph(startBytes, byteCount, message),
                visiableChar, time, book_id, chapter_index);
        }
        
        if (cursor != null) {
            cursor.close();
        }
        lDatabase.close();
        
        return lBookmark;
    }
    
    /**
     * Returns the newest current mark for a book, or null. MARK_TIME DESC with limit 1 picks the
     * latest row: with marks at times 100 and 250, the one at 250 is returned.
     * deleteLianzaiExtraCurrentBookmark uses this to choose the chapter to keep.
     */
    public Bookmark getCurrentBookMark(long bookId) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        Bookmark lBookmark = null;
        StringBuilder builder = new StringBuilder();
        builder.append(BOOK_ID)
        .append(" = ")
        .append(bookId)
        .append(" and ")
        .append(MARK_TYPE)
        .append(" = ")
        .append(MARK_TYPE_CURRENT);
        
        Cursor cursor = lDatabase.query(BOOKMARK_TABLE,
                new String[]{
                    BaseColumns._ID, PATH, VISIABLE_CHAR, MARK_TIME, 
                    START_BYTE, BYTE_COUNT, MESSAGE, CHAPTER_INDEX
                }, 
                builder.toString(), 
                null, null, null, 
                MARK_TIME  + " DESC",
                String.valueOf(1));
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(0);
            String path = cursor.getString(1);
            int visiableChar = cursor.getInt(2);
            long time = cursor.getLong(3);
            
            int startBytes = cursor.getInt(4);
            int byteCount = cursor.getInt(5);
            String message = cursor.getString(6);
            int chapter_index = cursor.getInt(7);
            
            lBookmark = new Bookmark(id, path,
                new Paragraph(startBytes, byteCount, message),
                visiableChar, time, bookId, chapter_index);
        }
        
        if (cursor != null) {
            cursor.close();
        }
        lDatabase.close();
        
        return lBookmark;
    }
    
    
    /**
     * Shared insert for both mark types. The bookmark and its paragraph must be non-null. It
     * writes every column and stores insert's return value into bookmark.id. Android's insert
     * returns -1 on failure, and the same instance is returned to the caller.
     */
    private Bookmark addBookMark(Bookmark bookmark, int type) {
        Helper.checkNull(bookmark, "bookmark");
        Helper.checkNull(bookmark.markedParagrahp, "bookmark.markedParagrahp");
        
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        ContentValues lValues = new ContentValues();
        lValues.put(PATH, bookmark.path);
        lValues.put(VISIABLE_CHAR, bookmark.visiableChar);
        lValues.put(MARK_TIME, bookmark.markTime);
        lValues.put(START_BYTE, bookmark.markedParagrahp.startBytes);
        lValues.put(BYTE_COUNT, bookmark.markedParagrahp.bytesCount);
        lValues.put(MESSAGE, bookmark.markedParagrahp.message);
        lValues.put(MARK_TYPE, type);
        lValues.put(BOOK_ID, bookmark.bookId);
        lValues.put(CHAPTER_INDEX, bookmark.chapterIndex);
        bookmark.id = lDatabase.insert(BOOKMARK_TABLE, null, lValues);
        lDatabase.close();

        return bookmark;
    }
    
    /**
     * Saves the bookmark as a normal mark. The id is filled in on the passed object.
     */
    public Bookmark addBookMark(Bookmark bookmark) {
        return addBookMark(bookmark, MARK_TYPE_NORMAL);
    }
    
    /**
     * Saves the bookmark as a current mark. This does not remove older current marks; the delete
     * methods below do that.
     */
    public Bookmark addCurrentBookMark(Bookmark bookmark) {
        return addBookMark(bookmark, MARK_TYPE_CURRENT);
    }
    
    /**
     * Removes exactly one row, matched by the primary key taken from bookmark.id, whatever its
     * mark type.
     */
    public void deleteBookmark(Bookmark bookmark) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        lDatabase.execSQL("delete from " + BOOKMARK_TABLE
                + " where " + BaseColumns._ID + " = " + bookmark.id);
        lDatabase.close();
    }
    
    /**
     * Removes every mark of both types for the path. The path is bound as an argument.
     */
    public void deleteBookmarks(String path) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        lDatabase.execSQL("delete from " + BOOKMARK_TABLE
                + " where " + PATH + " = ?",
                new Object[]{path});
        lDatabase.close();
    }
    
    /**
     * Returns the newest current marks, one per book, newest first. A countOfBooks of zero or less
     * means no limit. The limit applies to rows before duplicates are skipped, so fewer books may
     * come back. Example: with a limit of 3 and rows for books 9, 9 and 4, the result holds 2
     * marks.
     */
    public List<Bookmark> getCurrentBookmarks(int countOfBooks) {
        List<Bookmark> rets = new ArrayList<Bookmark>();        
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        Cursor cursor = lDatabase.query(BOOKMARK_TABLE, 
                new String[]{
                    BaseColumns._ID, PATH, VISIABLE_CHAR, MARK_TIME,
                    START_BYTE, BYTE_COUNT, MESSAGE, BOOK_ID, CHAPTER_INDEX
                }, 
                MARK_TYPE + " = " + MARK_TYPE_CURRENT, 
                null, null, null,
                MARK_TIME + " DESC", 
                (countOfBooks > 0)? String.valueOf(countOfBooks) : null);
        
        // Book ids already added. Rows come newest first, so the mark kept for each book is its
        // latest.
        HashSet<Long> loadedBooks = new HashSet<Long>();
        
        if (cursor != null) {
            // A new cursor sits before the first row, so the first moveToNext lands on row one.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String path = cursor.getString(1);
                int visiableChar =  cursor.getInt(2);
                long time = cursor.getLong(3);

                int startBytes = cursor.getInt(4);
                int byteCount = cursor.getInt(5);
                String message = cursor.getString(6);
                long book_id = cursor.getLong(7);
                int chapter_index = cursor.getInt(8);

                // A book id of -1 marks a path-only bookmark. Such rows are never treated as
                // duplicates, and all of them are kept.
                if (book_id != -1L) {
                    if (loadedBooks.contains(book_id)) {
                        continue;
                    } else {
                        loadedBooks.add(book_id);
                    }
                }
                
                Bookmark bookmark = new Bookmark(id, path, 
                                new Paragraph(startBytes, byteCount, message),
                                visiableChar, time, book_id, chapter_index);
                rets.add(bookmark);
            }
            cursor.close();
        }
        lDatabase.close();
        return rets;
    }
    
    /**
     * Returns all chapter rows of a book in ascending index order, including any duplicate rows,
     * or an empty list.
     */
    public ArrayList<Chapter> getChapters(long bookId) {
        ArrayList<Chapter> rets = new ArrayList<Chapter>();
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        Cursor cursor = lDatabase.query(CHAPTER_TABLE, 
                new String[]{ CHAPTER_INDEX, CHAPTER_TITLE, CHAPTER_REMOTE_URL },
                       BOOK_ID + " = ? ",
                new String[]{String.valueOf(bookId)}, null, null, 
                CHAPTER_INDEX + " ASC");
        if (cursor != null) {

            while (cursor.moveToNext()) {
                int chapterIndex = cursor.getInt(0);
                String title = cursor.getString(1);
                String remoteUrl = cursor.getString(2);
                Chapter chapter = new Chapter(bookId, chapterIndex, title, remoteUrl);
                rets.add(chapter);
            }
            cursor.close();
        }
        lDatabase.close();
        return rets;
    }

    /**
     * Like getChapters but reads only the indexes. Duplicate rows give repeated values.
     */
    public ArrayList<Integer> getChapterIds(long bookId) {
        ArrayList<Integer> rets = new ArrayList<Integer>();
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        Cursor cursor = lDatabase.query(CHAPTER_TABLE, 
                new String[]{ CHAPTER_INDEX },
                       BOOK_ID + " = ? ",
                new String[]{String.valueOf(bookId)}, null, null, 
                CHAPTER_INDEX + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int chapterIndex = cursor.getInt(0);
                rets.add(chapterIndex);
            }
            cursor.close();
        }
        lDatabase.close();
        return rets;
    }
    
    /**
     * Returns the chapter with the lowest index, or null when the book has no chapter rows.
     */
    public Chapter getFirstChapter(long bookId) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        Chapter lChapter = null;
        Cursor cursor = lDatabase.query(CHAPTER_TABLE, 
                new String[]{ CHAPTER_INDEX, CHAPTER_TITLE, CHAPTER_REMOTE_URL },
                       BOOK_ID + " = ? ",
                new String[]{String.valueOf(bookId)}, null, null,
                CHAPTER_INDEX + " ASC",
                String.valueOf(1));
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int chapterIndex = cursor.getInt(0);
                String title = cursor.getString(1);
                String remoteUrl = cursor.getString(2);
                lChapter = new Chapter(bookId, chapterIndex, title, remoteUrl);
            }
            
            cursor.close();
        }
        lDatabase.close();
        return lChapter;
    }
    
    /**
     * Returns the chapter with the highest index, or null. It differs from getFirstChapter only in
     * the DESC sort.
     */
    public Chapter getLatestChapter(long bookId) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        Chapter lChapter = null;
        Cursor cursor = lDatabase.query(CHAPTER_TABLE, 
                new String[]{ CHAPTER_INDEX, CHAPTER_TITLE, CHAPTER_REMOTE_URL },
                       BOOK_ID + " = ? ",
                new String[]{String.valueOf(bookId)}, null, null, 
                CHAPTER_INDEX + " DESC",
                String.valueOf(1));
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int chapterIndex = cursor.getInt(0);
                String title = cursor.getString(1);
                String remoteUrl = cursor.getString(2);
                lChapter = new Chapter(bookId, chapterIndex, title, remoteUrl);
            }
            
            cursor.close();
        }
        lDatabase.close();
        return lChapter;
    }

    /**
     * Exact match on book and index, or null. Limit 1 returns a single row even if duplicates
     * exist.
     */
    public Chapter getChapter(long bookId, int chapterId) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();

        Chapter lChapter = null;

        Cursor cursor = lDatabase.query(CHAPTER_TABLE,
                new String[]{ CHAPTER_INDEX, CHAPTER_TITLE, CHAPTER_REMOTE_URL },
                BOOK_ID + " = ? AND "+ CHAPTER_INDEX +" =  ? ",
                new String[]{String.valueOf(bookId), String.valueOf(chapterId)}, null, null,
                CHAPTER_INDEX + " ASC",
                String.valueOf(1));
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int chapterIndex = cursor.getInt(0);
                String title = cursor.getString(1);
                String remoteUrl = cursor.getString(2);
                lChapter = new Chapter(bookId, chapterIndex, title, remoteUrl);
            }

            cursor.close();
        }
        lDatabase.close();
        return lChapter;
    }

    /**
     * Inserts all chapters in one transaction. An empty list returns before the database is
     * opened.
     */
    public void addChapters(ArrayList<Chapter> chapters) {
        Helper.checkNull(chapters, "chapters");
        if (chapters.size() == 0) {
            return;
        }
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The work commits only if setTransactionSuccessful is reached. An exception in the loop
        // rolls back every insert. insert returns -1 on a failed row rather than throwing, so that
        // row is skipped and the others still commit.
        db.beginTransaction();
        try {
            final int count = chapters.size();
            for (int i = 0; i < count; ++i) {
                Chapter chapter = chapters.get(i);
                ContentValues values = new ContentValues();
                values.put(BOOK_ID, chapter.bookId);
                values.put(CHAPTER_INDEX, chapter.chapterIndex);
                values.put(CHAPTER_TITLE, chapter.title);
                values.put(CHAPTER_REMOTE_URL, chapter.remoteUrl);
                
                db.insert(CHAPTER_TABLE, null, values);
            }
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    /**
     * Removes every chapter row of the book. The id is bound as an argument.
     */
    public void deleteChapters(long bookId) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();
        
        lDatabase.execSQL("delete from "+CHAPTER_TABLE + " where " + BOOK_ID + " = ? ",
                new Object[]{bookId});
        lDatabase.close();
    }

    /**
     * Removes the rows of one chapter index of a book, including any duplicates of it.
     */
    public void deleteChapter(long bookId, int chapterIndex){
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();

        lDatabase.execSQL("delete from "+CHAPTER_TABLE + " where " + BOOK_ID + " = ? AND "+CHAPTER_INDEX+" = ?",
                new Object[]{bookId,chapterIndex});
        lDatabase.close();
    }
    
    /**
     * For each listed chapter this deletes every chapter row of that chapter's book, not only that
     * chapter, all in one transaction. Example: two chapters of book 5 in the list means the first
     * delete clears all of book 5's rows and the second finds nothing.
     */
    public void deleteChapters(ArrayList<Chapter> chapters) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            final int count = chapters.size();
            for (int i = 0; i < count; ++i) {
                Chapter chapter = chapters.get(i);
                db.execSQL("delete from " + CHAPTER_TABLE + " where " + BOOK_ID + " = ?",
                        new Object[] { chapter.bookId });
            }
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    /**
     * Removes every mark of both types whose book id matches. Path-only marks (-1) are untouched
     * unless -1 is passed.
     */
    public void deleteBookmark(long bookId) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();

        lDatabase.execSQL("delete from " + BOOKMARK_TABLE
                + " where " + BOOK_ID + " = ? ",
                new Object[]{bookId});
        lDatabase.close();
    }
    
    //delete all the bookmark with the specific book id && (mark_type = MARK_TYPE_CURRENT)
    public void deleteCurrentBookmark(long bookId) {
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();

        lDatabase.execSQL("delete from " + BOOKMARK_TABLE
                + " where " + BOOK_ID + " = ? AND " + MARK_TYPE + " = ?",
                new Object[]{bookId, MARK_TYPE_CURRENT});
        lDatabase.close();
    }
    
    /*
     * A book should have only one current bookmark. For every book with more than one,
     * keep the current bookmarks on the chapter of the latest one and delete the others.
     */
    public void deleteLianzaiExtraCurrentBookmark() {
        // First collects the books that have more than one current mark, then looks up each book's
        // newest current mark, and finally deletes, in a single transaction, that book's current
        // marks on any other chapter.
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        
        // Groups current marks by book. count(chapter_index) skips NULLs, and the column defaults
        // to -1, so in practice it counts current rows. Books with a single current mark are left
        // alone.
        Cursor cursor = database.query(BOOKMARK_TABLE,
                new String[]{ BOOK_ID },
                MARK_TYPE + " = ?",
                new String[] { String.valueOf(MARK_TYPE_CURRENT) },
                BOOK_ID, "count(" + CHAPTER_INDEX + ") > 1", null);
        
        // Without a cursor there is nothing to prune, so the database is closed before returning.
        if (null == cursor) {
            database.close();
            return;
        }
        
        ArrayList<Long> bookids = new ArrayList<Long>();
        HashMap<Long, Integer> bookId2chapterId = new HashMap<Long, Integer>();
        while (cursor.moveToNext()) {
            bookids.add(cursor.getLong(0));
        }
        cursor.close();
        
        // getCurrentBookMark opens its own helper and handle and closes them. The newest mark's
        // chapter becomes the one kept for the book.
        for (Long bookId : bookids) {
            Bookmark bookmark = getCurrentBookMark(bookId);
            if (bookmark != null) {
                bookId2chapterId.put(bookId, bookmark.chapterIndex);
            }
        }
        
        database.beginTransaction();
        try {
            // Rows on the kept chapter all survive. Example: book 7 has current marks on chapter 3
            // at time 100 and on chapter 5 at times 150 and 200, so only the chapter 3 row is
            // deleted.
            for (Long bookId : bookId2chapterId.keySet()) {
                database.execSQL("delete from " + BOOKMARK_TABLE
                        + " where " + MARK_TYPE + " = ? AND "+ BOOK_ID + " = ? AND " + CHAPTER_INDEX + " <> ?",
                        new Object[]{MARK_TYPE_CURRENT, bookId, bookId2chapterId.get(bookId)});
            }
            
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
    
    /**
     * Looks a mark up by primary key and returns it with both mark types possible, or null. The id
     * is written into the selection as digits.
     */
    public Bookmark getBookmarkById(long bookMarkId) {
        Bookmark mark = null;      
        ReaderDatabaseHelper dbHelper = new ReaderDatabaseHelper(mContext);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        
        Cursor cursor = database.query(BOOKMARK_TABLE,
                new String[]{ PATH, VISIABLE_CHAR, MARK_TIME, START_BYTE,
                    BYTE_COUNT, MESSAGE, BOOK_ID, CHAPTER_INDEX
                }, 
                BaseColumns._ID + " = " + bookMarkId, 
                null, null, null, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            String path = cursor.getString(0);
            int visiableChar = cursor.getInt(1);
            long time = cursor.getLong(2);
            int startBytes = cursor.getInt(3);
            int byteCount = cursor.getInt(4);
            String message = cursor.getString(5);
            long book_id = cursor.getLong(6);
            int chapter_index = cursor.getInt(7);
            mark = new Bookmark(bookMarkId, path, new Paragraph(startBytes, byteCount, message),
                    visiableChar, time, book_id, chapter_index);
        }
        
        if (null != cursor) {
            cursor.close();
        }
        database.close();      
        return mark;
    }
}
