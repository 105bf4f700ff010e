/*
 * Exposes four SQLite tables (smsdownload, store, fiction, music) under one content authority,
 * each reachable as a whole table or as a single row through a numeric id suffix. Every operation
 * maps the URI to a match code, runs SQL against the one writable database opened in onCreate, and
 * notifies the resolver after a change. Inserts first query the single-row URI for the incoming
 * _id and skip rows already present, which depends on query returning null for an empty result.
 * Unmatched URIs give -1, 0 or null rather than an error, except in getType, which throws.
 */
package com.xiaomi.xshare.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class XShareContentProvider extends ContentProvider {
    private DatabaseHelper mOpenHelper;

    /**
     * Single writable handle opened in onCreate and shared by every operation; nothing here closes
     * it.
     */
    private SQLiteDatabase sqlitedb;

    private static HashMap<String, String> sNotesProjectionMap;

    /**
     * Match codes come in pairs: each odd code is a whole table and the next even code is one row
     * of that table, selected by the numeric last path segment.
     */
    private static final int SMSDOWNLOAD = 1;

    private static final int SMSDOWNLOAD_ID = 2;

    private static final int STORE = 3;

    private static final int STORE_ID = 4;

    private static final int FICTION = 5;

    private static final int FICTION_ID = 6;

    private static final int MUSIC = 7;

    private static final int MUSIC_ID = 8;

    private static final UriMatcher sUriMatcher;

    static {
        // With NO_MATCH as the root code, unknown URIs match as -1, which every switch below sends
        // to its default branch.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.xiaomi.xshare", "smsdownload", SMSDOWNLOAD);
        // The # wildcard matches only digits, so a URI such as store/abc is not an id URI and
        // falls to the default branch.
        sUriMatcher.addURI("com.xiaomi.xshare", "smsdownload/#", SMSDOWNLOAD_ID);
        sUriMatcher.addURI("com.xiaomi.xshare", "store", STORE);
        sUriMatcher.addURI("com.xiaomi.xshare", "store/#", STORE_ID);
        sUriMatcher.addURI("com.xiaomi.xshare", "fiction", FICTION);
        sUriMatcher.addURI("com.xiaomi.xshare", "fiction/#", FICTION_ID);
        sUriMatcher.addURI("com.xiaomi.xshare", "music", MUSIC);
        sUriMatcher.addURI("com.xiaomi.xshare", "music/#", MUSIC_ID);
    }

    /**
     * Returns the number of rows removed, or -1 for an unmatched URI without notifying. For an id
     * URI the id becomes the first bound argument and any caller clause is ANDed in parentheses,
     * so an OR in it cannot widen the match: store/7 with where "name=?" and args ["a"] runs
     * "_id=? AND (name=?)" with ["7","a"].
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        switch (sUriMatcher.match(uri)) {
            case SMSDOWNLOAD:
                count = sqlitedb.delete("smsdownload", where, whereArgs);
                break;
            case SMSDOWNLOAD_ID:
                String smsId = uri.getPathSegments().get(1);
                count = sqlitedb.delete("smsdownload", "_id=?"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        prependArg(smsId, whereArgs));
                break;
            case STORE:
                count = sqlitedb.delete("store", where, whereArgs);
                break;
            case STORE_ID:
                String storeId = uri.getPathSegments().get(1);
                count = sqlitedb.delete("store", "_id=?"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        prependArg(storeId, whereArgs));
                break;
            case FICTION:
                count = sqlitedb.delete("fiction", where, whereArgs);
                break;
            case FICTION_ID:
                String fictionId = uri.getPathSegments().get(1);
                count = sqlitedb.delete("fiction", "_id=?"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        prependArg(fictionId, whereArgs));
                break;
            case MUSIC:
                count = sqlitedb.delete("music", where, whereArgs);
                break;
            case MUSIC_ID:
                String musicId = uri.getPathSegments().get(1);
                count = sqlitedb.delete("music", "_id=?"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        prependArg(musicId, whereArgs));
                break;
            default:
                return -1;
        }
        // Notification goes out for every matched URI, even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Table URIs get the dir MIME type and id URIs the item type; all four tables share the same
     * pair, so the type does not tell them apart.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case SMSDOWNLOAD:
                return "vnd.android.cursor.dir/vnd.google.xshare";
            case SMSDOWNLOAD_ID:
                return "vnd.android.cursor.item/vnd.google.xshare";
            case STORE:
                return "vnd.android.cursor.dir/vnd.google.xshare";
            case STORE_ID:
                return "vnd.android.cursor.item/vnd.google.xshare";
            case FICTION:
                return "vnd.android.cursor.dir/vnd.google.xshare";
            case FICTION_ID:
                return "vnd.android.cursor.item/vnd.google.xshare";
            case MUSIC:
                return "vnd.android.cursor.dir/vnd.google.xshare";
            case MUSIC_ID:
                return "vnd.android.cursor.item/vnd.google.xshare";
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    /**
     * Accepts only table URIs; id URIs and unknown URIs return null. Returns the new row's URI
     * built on that table's XShareColumns base URI, or null when the _id already exists or SQLite
     * reports failure (insert gives -1).
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        String table;
        Uri resultUri = null;
        Uri contentUri;

        switch (sUriMatcher.match(uri)) {
            case SMSDOWNLOAD:
                table = "smsdownload";
                contentUri = XShareColumns.CONTENT_SMS_URI;
                break;
            case STORE:
                table = "store";
                contentUri = XShareColumns.CONTENT_STORE_URI;
                break;
            case FICTION:
                table = "fiction";
                contentUri = XShareColumns.CONTENT_FICTION_URI;
                break;
            case MUSIC:
                table = "music";
                contentUri = XShareColumns.CONTENT_MUSIC_URI;
                break;
            default: {
                return null;
            }
        }

        // The existence check goes through query on the id URI, which returns null for no rows; if
        // _id is not all digits the id URI matches nothing, query returns null, and the row is
        // inserted without a check.
        String id = initialValues.getAsString("_id");
        Uri qryUri = Uri.withAppendedPath(uri, id);
        Cursor cursor = query(qryUri,new String[]{"_id"}, null, null, null);
        // Skip the insert when a row with this id already exists
        if((cursor != null) && cursor.moveToFirst()){
            cursor.close();
        } else {
            if(cursor != null){
                cursor.close();
            }
            ContentValues values = new ContentValues(initialValues);

            // "content" is the null-column hack: if values is empty, SQLite inserts a row with
            // that column NULL instead of failing on an empty column list.
            long rowId = sqlitedb.insert(table, "content", values);
            // Only a successful insert notifies, and it does so on the new row URI rather than the
            // request URI.
            if (rowId > 0) {
                resultUri = ContentUris.withAppendedId(contentUri, rowId);
                getContext().getContentResolver().notifyChange(resultUri, null);
            }
        }

        return resultUri;
    }

    /**
     * Inserts each value set inside one transaction and returns how many rows were actually added;
     * duplicates and failed rows are skipped without aborting the batch, and unmatched URIs return
     * 0. The existence check runs on the same connection inside the open transaction, so an entry
     * whose _id was inserted earlier in the same batch is also skipped: ids [1,2,1] on an empty
     * table add two rows and return 2.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] initialValues) {
        String table;
        int resultUri = 0;
        Uri contentUri = null;

        switch (sUriMatcher.match(uri)) {
            case SMSDOWNLOAD:
                table = "smsdownload";
                contentUri = XShareColumns.CONTENT_SMS_URI;
                break;
            case STORE:
                table = "store";
                contentUri = XShareColumns.CONTENT_STORE_URI;
                break;
            case FICTION:
                table = "fiction";
                contentUri = XShareColumns.CONTENT_FICTION_URI;
                break;
            case MUSIC:
                table = "music";
                contentUri = XShareColumns.CONTENT_MUSIC_URI;
                break;
            default: {
                return 0;
            }
        }
        sqlitedb.beginTransaction();
        try {
            for (int i = 0; i < initialValues.length; i++) {
                String id = initialValues[i].getAsString("_id");
                Uri qryUri = Uri.withAppendedPath(uri, id);
                Cursor cursor = query(qryUri, new String[]{"_id"}, null, null, null);
                // Skip rows whose id already exists
                if((cursor != null) && cursor.moveToFirst()){
                    cursor.close();
                    continue;
                } else {
                    if(cursor != null){
                        cursor.close();
                    }
                    ContentValues values = new ContentValues(initialValues[i]);

                    long rowId = sqlitedb.insert(table, "content", values);
                    if (rowId > 0) {
                        Uri resultUri2 = ContentUris.withAppendedId(contentUri, rowId);
                        // These notifications are sent while the transaction is still open, before
                        // the rows are committed.
                        getContext().getContentResolver().notifyChange(resultUri2, null);
                        resultUri++;
                    }
                }
            }
            // Reached only if no exception escaped the loop; otherwise endTransaction rolls back
            // every row of the batch.
            sqlitedb.setTransactionSuccessful();
        } finally {
            sqlitedb.endTransaction();
        }

        return resultUri;
    }

    /**
     * Opens the writable database as soon as the provider is created, so the other methods use
     * sqlitedb directly without checking for null.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        sqlitedb = mOpenHelper.getWritableDatabase();
        return true;
    }

    /**
     * For id URIs the path segment is appended as _id='<segment>', escaped as a string literal,
     * and the caller's selection is applied on top. Returns null both for unknown URIs and for
     * queries with no rows, so callers must test for null rather than for an empty cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case SMSDOWNLOAD:
                qb.setTables("smsdownload");
                qb.setProjectionMap(sNotesProjectionMap);
                break;
            case SMSDOWNLOAD_ID:
                qb.setTables("smsdownload");
                qb.setProjectionMap(sNotesProjectionMap);
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            case STORE:
                qb.setTables("store");
                qb.setProjectionMap(sNotesProjectionMap);
                break;
            case STORE_ID:
                qb.setTables("store");
                qb.setProjectionMap(sNotesProjectionMap);
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            case FICTION:
                qb.setTables("fiction");
                qb.setProjectionMap(sNotesProjectionMap);
                break;
            case FICTION_ID:
                qb.setTables("fiction");
                qb.setProjectionMap(sNotesProjectionMap);
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            case MUSIC:
                qb.setTables("music");
                qb.setProjectionMap(sNotesProjectionMap);
                break;
            case MUSIC_ID:
                qb.setTables("music");
                qb.setProjectionMap(sNotesProjectionMap);
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            default:
                return null;
        }
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // Default is newest-first by id; SQLite column names are case-insensitive, so _ID
            // names the _id column.
            orderBy = "_ID DESC";
        } else {
            orderBy = sortOrder;
        }
        Cursor c = qb.query(sqlitedb, projection, selection, selectionArgs, null, null, orderBy);
        // An empty result is reported as null
        if (c.getCount() == 0) {
            c.close();
            c = null;
        } else {
            // Ties the cursor to the request URI so its observers hear about later changes
            // notified on that URI.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Mirrors delete: table URIs pass the caller's clause through, id URIs prepend _id=? and the
     * id argument, unmatched URIs return -1 without notifying, and a matched update always
     * notifies on the request URI even when no row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        switch (sUriMatcher.match(uri)) {
            case SMSDOWNLOAD:
                count = sqlitedb.update("smsdownload", values, where, whereArgs);
                break;
            case SMSDOWNLOAD_ID:
                String smsId = uri.getPathSegments().get(1);
                count = sqlitedb.update("smsdownload", values, "_id=?"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        prependArg(smsId, whereArgs));
                break;
            case STORE:
                count = sqlitedb.update("store", values, where, whereArgs);
                break;
            case STORE_ID:
                String storeId = uri.getPathSegments().get(1);
                count = sqlitedb.update("store", values, "_id=?"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        prependArg(storeId, whereArgs));
                break;
            case FICTION:
                count = sqlitedb.update("fiction", values, where, whereArgs);
                break;
            case FICTION_ID:
                String fictionId = uri.getPathSegments().get(1);
                count = sqlitedb.update("fiction", values, "_id=?"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        prependArg(fictionId, whereArgs));
                break;
            case MUSIC:
                count = sqlitedb.update("music", values, where, whereArgs);
                break;
            case MUSIC_ID:
                String musicId = uri.getPathSegments().get(1);
                count = sqlitedb.update("music", values, "_id=?"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        prependArg(musicId, whereArgs));
                break;
            default:
                return -1;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Builds a new array with arg first and the caller's args after it, lining up with the _id=?
     * placeholder that precedes the caller's clause: ("7", ["a","b"]) gives ["7","a","b"], and
     * null args give ["7"]. The caller's array is left unchanged.
     */
    private static String[] prependArg(String arg, String[] args) {
        if (args == null) {
            return new String[] { arg };
        }
        String[] result = new String[args.length + 1];
        result[0] = arg;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }
}
