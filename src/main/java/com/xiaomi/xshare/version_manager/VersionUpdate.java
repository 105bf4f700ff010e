/*
 * Runs one-off migration work after an app update, gated by VersionManager's changed-version flag.
 * update snapshots the current ringtone settings and ensures the ringtone and wallpaper folders
 * exist. Ring and image files lying directly in the root folder are then moved into those folders
 * under names built from their content-store rows, and the store paths are rewritten. Ringtone
 * settings that pointed at moved files are re-pointed to the new paths. Further steps map the
 * wallpaper interval to a selection index, rewrite fiction active times in one fixed format,
 * delete extra reader bookmarks and start a background pass that corrects music tags and rescans
 * the files.
 */
package com.xiaomi.xshare.version_manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.contentprovider.XShareColumns;
import com.xiaomi.xshare.media_player.helper.MediaFile;
import com.xiaomi.xshare.media_player.helper.SimpleMediaScanner;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.MultiRingtoneSetting;
import com.xiaomi.xshare.util.XShareSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VersionUpdate {
    
    private final static String TAG = "com.xiaomi.xshare.version_manager.VersionUpdate";
    
    /**
     * Ringtone settings rebuilt with post-move paths; capacity three matches the cap checked in
     * changeRingtones.
     */
    private ArrayList<MultiRingtoneSetting.SettingInfo> mNewSettings;
    
    /**
     * Settings captured in initialize before any file moves, so they still hold the old absolute
     * paths to match against.
     */
    private ArrayList<MultiRingtoneSetting.SettingInfo> mOldSettings;
    
    /**
     * Column order here is the order getContentValues reads them back by name.
     */
    public static final String[] FIEL_PROJECTS = {
        BaseColumns._ID,
        "url",
        "nickname"
    };
    
    public VersionUpdate() {
        mNewSettings = new ArrayList<MultiRingtoneSetting.SettingInfo>(3);
    }
    
    public boolean needUpdate() {
        return true;
    }
    
    /**
     * Must run before moveFilesAndDB: changeRingtones iterates mOldSettings, and moveFiles renames
     * into these folders.
     */
    private void initialize(Context context) {
        mOldSettings = MultiRingtoneSetting.getAllCurrentSettings(context);
        File ringtonDir = new File(Helper.getPathRelateToRoot("ringtone"));
        if (!ringtonDir.exists()) {
            ringtonDir.mkdirs();
        }
        File wallpaperDir = new File(Helper.getPathRelateToRoot("wallpaper"));
        if (!wallpaperDir.exists()) {
            wallpaperDir.mkdirs();
        }
    }
    /**
     * All steps run in this order only when the stored version differs from the current one, so a
     * normal restart of the same build does nothing here.
     */
    public void update(Context context)
    {
        VersionManager.instance().initilize(context);
        if(VersionManager.instance().isVersionUpdated())
        {
            initialize(context);
            moveFilesAndDB(context);
            checkAutoChangeWallpaperSettings(context);
            changeFictionActiveTime(context);
            deleteExtraCurrentMarks(context.getApplicationContext());
            correctMusicID3(context.getApplicationContext());
        }
    }
    
    private void deleteExtraCurrentMarks(Context context) {
        ReaderDatabaseAdapter databaseAdapter = new ReaderDatabaseAdapter(context);
        databaseAdapter.deleteLianzaiExtraCurrentBookmark();
    }
    
    /**
     * Stores the index of the first resource entry equal to the saved interval; e.g. with entries
     * {10, 20, 30} and interval 20, index 1 is saved. If nothing matches, no index is written.
     */
    private void checkAutoChangeWallpaperSettings(Context context) {
        long interval = XShareSettings.getAutoChangeIntervalStatus(context);
        int[] selects = context.getResources().getIntArray(R.array.wallpaper_select_type_long);
        for (int i = 0; i < selects.length; i++) {
            if (interval == selects[i]) {
                XShareSettings.saveAutoChangeSelectStatus(context, i);
                break;
            }
        }
    }

    /**
     * Only the direct children of the root are examined, not subfolders. The rebuilt ringtone list
     * is applied once after the loop, even if no ring file was moved.
     */
    private void moveFilesAndDB(Context context) {
        File[] files;
        File root = new File(Helper.XSHARE_ROOT);
        if (root != null && root.isDirectory()) {
            files = root.listFiles();
        } else {
            return;
        }
        for (File f : files) {
            if ( f.isFile()) {
                if (FileInfo.isRing(f)) {
                    File newFile = doMoves(context, f, "ringtone");
                    changeRingtones(newFile, f);
                } else if (FileInfo.isImage(f.getName())) {
                    doMoves(context, f, "wallpaper");
                }
            }
        }
        MultiRingtoneSetting.setRingtones(context, mNewSettings);
    }

    /**
     * Adds one new setting for each old setting whose path equals the moved file's old path,
     * keeping its typeIndex. It does nothing when doMoves found no store row (newFile null) or
     * once three or more settings are collected.
     */
    private void changeRingtones(File newFile, File oldFile) {
        if (!(newFile == null || oldFile == null || mNewSettings.size() >= 3)) {
            final String oldFileName = oldFile.getAbsolutePath();
            for(MultiRingtoneSetting.SettingInfo info : mOldSettings) {
                if (info.fileName.equals(oldFileName)) {
                    mNewSettings.add(new MultiRingtoneSetting.SettingInfo(newFile.getAbsolutePath(), info.typeIndex));
                }
            }
        }
    }
    
    /**
     * Looks up the store row whose path equals the file's absolute path. Without such a row, or
     * with a null cursor, nothing moves and null is returned. Otherwise the new name comes from
     * the row's url, nickname and id, and the row's path is updated to the new location.
     */
    private File doMoves(Context context, File f, String dir) {
        File newFile = null;
        final Cursor c = context.getContentResolver().query(
                XShareColumns.CONTENT_STORE_URI,
                FIEL_PROJECTS,
                "path=?",
                new String[] { f.getAbsolutePath() },
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                ContentValues cv = getContentValues(c);
                // get returns Object, so these casts rely on getContentValues having stored a
                // String, a String and a Long.
                final String newFileName = Global.getFileNameFromUrl((String)cv.get("url"),
                        (String)cv.get("nickname"),
                        (Long)cv.get(BaseColumns._ID));
                newFile = moveFiles(f, newFileName, dir);
                cv.put("path", newFile.getAbsolutePath());
                context.getContentResolver().update(
                        XShareColumns.CONTENT_STORE_URI,
                        cv,
                        "path=?",
                        new String[] { f.getAbsolutePath() });
            }
            c.close();
        }
        return newFile;
    }
    
    /**
     * If a file with the target name already exists, no rename happens and the existing target is
     * still returned, so the store row ends up pointing at it.
     */
    private File moveFiles(File oldFile, String newFileName, String filesFolder) {
        String s = Helper.getPathRelateToRoot(filesFolder);
        File file = new File(s, newFileName);
        if (!file.exists()) {
            oldFile.renameTo(file);
        }
        return file;
    }
    
    private static ContentValues getContentValues(Cursor c) {
        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID,
                c.getLong(c.getColumnIndex(BaseColumns._ID)));
        values.put("url", 
                c.getString(c.getColumnIndex("url")));
        values.put("nickname",
                c.getString(c.getColumnIndex("nickname")));
        return values;
    }
    
    /**
     * Each row's stored activetime is parsed with the Date(String) constructor and written back in
     * "yyyy-MM-dd HH:mm:ss" form through the row's own URI. Any exception stops processing of the
     * remaining rows; rows already updated stay changed, and the cursor is closed in finally.
     */
    private void changeFictionActiveTime(Context context){
        String[] projection = {
            BaseColumns._ID,
            "activetime",
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    XShareColumns.CONTENT_FICTION_URI,
                    projection, 
                    null,
                    null,
                    null);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String stringDate = cursor.getString(1);
                Date date = new Date(stringDate);
                
                final String activeDatetimeFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(activeDatetimeFormat);
                
                ContentValues values = new ContentValues();
                values.put("activetime", sdf.format(date));
                
                // The id is appended to the fiction URI so that update touches only this row.
                Uri uri = Uri.withAppendedPath(XShareColumns.CONTENT_FICTION_URI,id);
                context.getContentResolver().update(uri, values, null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "changeFictionActiveTime failed with exception as " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    private class MusicScanerInfo {
        public String title;
        public String album;
        public String artist;
        public String path;
    }
    
    /**
     * Returns the name, artist, album and path of every music row whose type is "2". On an
     * exception it keeps the rows read so far and logs the error.
     */
    private ArrayList<MusicScanerInfo> getMusicScanerList(Context context) {
        ArrayList<MusicScanerInfo> ret = new ArrayList<MusicScanerInfo>();
        String[] projection = {
                "name",
                "artist",
                "album",
                "path"
        };
        // These indices follow the projection array order; reordering one requires reordering the
        // other.
        final int nameCol = 0;
        final int artistCol = 1;
        final int albumCol = 2;
        final int pathCol = 3;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    XShareColumns.CONTENT_MUSIC_URI,
                    projection, "type=?",
                    new String[] { "2" },
                    "type DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MusicScanerInfo info = new MusicScanerInfo();
                    info.title = cursor.getString(nameCol);
                    info.artist = cursor.getString(artistCol);
                    info.album = cursor.getString(albumCol);
                    info.path = cursor.getString(pathCol);
                    ret.add(info);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getStoreRing failed with exception as " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
    
    /**
     * Tag correction runs on a background thread; the media scan of the corrected files runs
     * afterwards on the main thread.
     */
    private class ScanMusicTask extends AsyncTask<ArrayList<MusicScanerInfo>, Void, ArrayList<File>> {

        private Context mContext;
        
        public ScanMusicTask(Context context) {
            mContext = context;
        }
        
        @Override
        protected ArrayList<File> doInBackground(ArrayList<MusicScanerInfo>... params) {
            ArrayList<File> list = null;
            ArrayList<MusicScanerInfo> scanList = params[0];
            if ((scanList != null) && (!scanList.isEmpty())) {
                ArrayList<File> scanFiles = new ArrayList<File>(scanList.size());
                for (MusicScanerInfo info : scanList) {
                    File file = new File(info.path);
                    if (MediaFile.doCorrect(file, info.title, info.artist, info.album)) {
                        scanFiles.add(file);
                    }
                }
                list = scanFiles;
            }
            return list;
        }
        
        @Override
        protected void onPostExecute(ArrayList<File> result) {
            if ((result != null) && (!result.isEmpty())) {
                for (File file : result) {
                    // The MIME type is derived per file so each file is scanned with its own type.
                    String type = SimpleMediaScanner.getMIMEType(file);
                    SimpleMediaScanner.gotoScan(mContext, file, type);
                }
            }
        }
    }
    
    /**
     * update passes the application context, so the task does not keep an activity alive while it
     * runs. No task starts when the list is empty.
     */
    private void correctMusicID3(Context context) {
        ArrayList<MusicScanerInfo> ret = getMusicScanerList(context);
        if ((ret != null) && (!ret.isEmpty())) {
            ScanMusicTask task = new ScanMusicTask(context);
            task.execute(ret);
        }
    }
    
}
