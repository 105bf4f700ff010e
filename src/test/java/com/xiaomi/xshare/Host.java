package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The parts of a phone that Robolectric lacks (besides RealTabs' tabs): its wallpaper and media store. */
final class Host {
    private Host() {
    }

    /**
     * The phone's wallpaper service: Robolectric 4.18.1's own shadow can't load on SDK 35 (it names
     * a class of SDK 36), so this one keeps the home screen's picture, a plain one to begin with.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        static Bitmap current;

        @Implementation
        protected Drawable getDrawable() {
            if (current == null) {
                current = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                current.eraseColor(Color.DKGRAY);
            }
            return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), current);
        }

        @Implementation
        protected void setStream(InputStream data) throws IOException {
            current = BitmapFactory.decodeStream(data);
        }
    }

    /**
     * The phone's media store (Robolectric has none), authority "media": one audio and one images
     * table for both volumes (the host's card isn't under /storage). It keeps up with the card, as
     * a phone's does since Android 11: at each query a row for each new sound on it (title, artist
     * and album from its tags), none for a file gone, and the images that the media scanner was
     * asked to scan, in that order.
     */
    public static class MediaStore extends ContentProvider {
        private SQLiteDatabase db;
        private final Set<Intent> scanned = Collections.newSetFromMap(new IdentityHashMap<>());

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " title_key TEXT, _size INTEGER, mime_type TEXT, artist TEXT, album TEXT, duration INTEGER,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, date_added INTEGER)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().contains("images") ? "images" : "audio";
        }

        private static String where(Uri uri, String selection) {
            String last = uri.getLastPathSegment();
            return last.matches("\\d+") ? "_id=" + last + (selection == null ? "" : " AND (" + selection + ")") : selection;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            try (Cursor c = db.query("audio", new String[] {"_data"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    if (!new File(c.getString(0)).exists()) db.delete("audio", "_data=?", new String[] {c.getString(0)});
                }
            }
            index(Environment.getExternalStorageDirectory());
            for (Intent asked : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(asked.getAction()) && scanned.add(asked)
                        && asked.getData().getPath().matches("(?i).*\\.(jpe?g|png)")) {
                    ContentValues row = new ContentValues();
                    row.put("_data", asked.getData().getPath());
                    row.put("date_added", scanned.size());
                    db.insert("images", null, row);
                }
            }
            return db.query(table(uri), projection, where(uri, selection), args, null, null, sort);
        }

        private void index(File f) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File c : files) index(c);
            } else if (f.getName().endsWith(".mp3") && DatabaseUtils.queryNumEntries(db, "audio", "_data=?",
                    new String[] {f.getAbsolutePath()}) == 0) {
                ContentValues row = new ContentValues();
                row.put("_data", f.getAbsolutePath());
                try {
                    ID3v2 tag = new Mp3File(f.getPath()).getId3v2Tag();
                    if (tag != null) {
                        row.put("title", tag.getTitle());
                        row.put("artist", tag.getArtist());
                        row.put("album", tag.getAlbum());
                    }
                } catch (Exception notAnMp3) {
                    // filed by its path alone
                }
                db.insert("audio", null, row);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
    }
}
