/*
 * Content provider over a single SQLite table, "downloads", plus static helpers that add rows and
 * start the download service. query, update and delete accept either the base uri or a row uri,
 * and where and whereArgs fold the row id into the caller's selection. start registers the
 * completion action and candidate urls with DownloadInfoManager, inserts the row through the
 * resolver and then starts the service. Any update that changes control also starts the service,
 * so updateAllDownloadTasksControl wakes it too.
 */
package com.xiaomi.xshare.downloader;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;

import com.xiaomi.common2.downloadmanager.Downloads;
import com.xiaomi.xshare.common.Helper;

import java.io.File;
import java.util.List;

/**
 * The downloads table at AppSettings' authority, and the app's entry points to the download
 * manager. A row's _data is the partial file until the service renames it to appointname.
 */
public class DownloadProvider extends ContentProvider {

    static {
        // AppSettings' static block must run before its values are read.
        AppSettings.ensureAppSettingsInitialized();
    }

    private static final String TABLE = "downloads";

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        AppSettings.loadSettings(getContext());
        // The schema version is 1 and onUpgrade does nothing, so changing the columns needs both a
        // version bump and code in onUpgrade. Without that, existing installs keep the old table.
        mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The defaults (current_bytes 0, total_bytes -1, control 0) apply only when the
                // inserted values leave those columns out.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "uri TEXT,"
                        + "_data TEXT,"
                        + "title TEXT,"
                        + "description TEXT,"
                        + "notificationpackage TEXT,"
                        + "notificationclass TEXT,"
                        + "current_bytes INTEGER DEFAULT 0,"
                        + "total_bytes INTEGER DEFAULT -1,"
                        + "current_elapsed_time INTEGER DEFAULT 0,"
                        + "status INTEGER,"
                        + "control INTEGER DEFAULT 0,"
                        + "visibility INTEGER,"
                        + "lastmod INTEGER,"
                        + "subdirectory TEXT,"
                        + "appointname TEXT,"
                        + "entity TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * A row Uri (<base>/<_id>) narrows the selection to that row; its id is the last argument.
     */
    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() > 1;
    }

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        // Example: uri <base>/7 with selection "status=?" gives "(status=?) AND _id = ?". The
        // parentheses keep an OR in the caller's selection from bypassing the id test.
        return selection == null || selection.length() == 0 ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        // The row id is appended last, matching the trailing "_id = ?". Null selectionArgs become
        // just the id, so <base>/7 with no args gives ["7"].
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the requested uri, so the notifyChange calls in insert, update and
        // delete can tell it that its data changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri argument is not used, and every insert goes to the one table. SQLite returns -1
        // on failure, which becomes a null result; start checks for that null.
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        // The returned uri is built from AppSettings' content uri, so it takes the row form that
        // isRow recognises.
        Uri row = ContentUris.withAppendedId(AppSettings.getDownloadProviderContentUri(), id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    /**
     * A change of control wakes the service, so a paused row can resume.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // No notification and no service start happen when the selection matched no rows.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            if (values.containsKey("control")) {
                startService(getContext());
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static void startService(Context context) {
        Intent intent = new Intent();
        // The service is named explicitly by package and class from AppSettings.
        intent.setClassName(AppSettings.getAppPackageName(), AppSettings.getDownloadServiceClassName());
        context.startService(intent);
    }

    public static boolean start(Context context, Handler handler, StatusRunnable action, String url,
            String subDirectory, String appointName) {
        return start(context, handler, action, url, subDirectory, appointName, null);
    }

    /**
     * Adds a row for url, saved as <root>/<subDirectory>/<appointName>, and starts the service.
     * When the download ends, action is posted on handler with the row's status; a failure first
     * tries the candidate urls in turn. False when appointName is already downloading.
     */
    public static boolean start(Context context, Handler handler, StatusRunnable action, String url,
            String subDirectory, String appointName, List<String> candidateUrls) {
        // Downloads are keyed by appointName, so two urls saved under the same name cannot run at
        // once.
        if (DownloadInfoManager.isDownloading(appointName)) {
            return false;
        }
        // The action and candidate list are registered before the insert and removed again if it
        // fails. This leaves nothing registered for a row that was never created.
        DownloadInfoManager.registerDownloadAction(appointName, handler, action);
        DownloadInfoManager.registerDownloadCandidateUrlList(appointName, candidateUrls);

        ContentValues values = new ContentValues();
        values.put("uri", url);
        // Example: subDirectory "music" and appointName "a.mp3" give "a.mp3.part" inside the
        // folder that Helper.getPathRelateToRoot returns for "music".
        values.put("_data", new File(Helper.getPathRelateToRoot(subDirectory), appointName + ".part").getAbsolutePath());
        values.put("title", appointName);
        values.put("description", url);
        values.put("notificationpackage", AppSettings.getAppPackageName());
        values.put("notificationclass", AppSettings.getDownloadReceiverClassName());
        // The new row starts pending with control 0, so it is not paused.
        values.put("status", Downloads.STATUS_PENDING);
        values.put("control", 0);
        values.put("visibility", 1);
        values.put("lastmod", System.currentTimeMillis());
        values.put("subdirectory", subDirectory);
        values.put("appointname", appointName);
        // This goes through the resolver, so it reaches this provider's insert and its change
        // notification.
        if (context.getContentResolver().insert(AppSettings.getDownloadProviderContentUri(), values) == null) {
            DownloadInfoManager.unregisterDownloadAction(appointName);
            DownloadInfoManager.unregisterDownloadCandidateUrlList(appointName);
            return false;
        }
        startService(context);
        return true;
    }

    /**
     * Pauses (1) or resumes (0) every unfinished download.
     */
    public static void updateAllDownloadTasksControl(Context context, int control) {
        ContentValues values = new ContentValues();
        values.put("control", control);
        // Only rows matching Downloads.UNFINISHED change. Because the values contain control,
        // update also starts the service, but only when at least one row matched.
        context.getContentResolver().update(AppSettings.getDownloadProviderContentUri(), values,
                Downloads.UNFINISHED, Downloads.UNFINISHED_ARGS);
    }
}
