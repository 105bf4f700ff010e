package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.util.SingletonMediaPlayer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The ringtone screens as a user reaches them, and the parts of a phone that the host lacks. */
final class RingtoneScreens {
    private RingtoneScreens() {
    }

    /**
     * Every sound takes 10 s to prepare (the host's clock moves on as it idles) and plays for a
     * minute; the phone has a media store.
     */
    static void preparePhone() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 10000));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // A fresh process's player: the last test's player thread keeps that test's clock.
        ReflectionHelpers.setStaticField(SingletonMediaPlayer.class, "sInstance", null);
        Robolectric.buildContentProvider(MediaStore.class).create("media");
    }

    private static volatile ShadowMediaPlayer player;

    /** Lets the sound being prepared start playing. */
    static void letPlay() {
        App.waitFor(() -> player != null && player.getState() == ShadowMediaPlayer.State.PREPARING);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        App.waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** MainActivity, as the last openOnline started it. */
    static TabActivity main;

    /** The launcher, then the home list's ringtone row: the online ringtone screen. */
    static Activity openOnline() {
        preparePhone();
        main = (TabActivity) App.startFromLauncher();
        Activity home = main.getCurrentActivity();
        ListView list = home.findViewById(R.id.category_List_view);
        App.waitFor(() -> list.getChildCount() >= 5);
        list.performItemClick(list.getChildAt(1), 1, 0);
        Activity ring = App.follow(home);
        App.waitFor(() -> row(ring, "Morning Bell") != null);
        return ring;
    }

    /** The shown row whose ring_name reads name, or null. */
    static View row(Activity a, String name) {
        return row(a.getWindow().getDecorView(), name);
    }

    private static View row(View v, String name) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && v.getId() == R.id.ring_name
                && name.equals(((TextView) v).getText().toString())) {
            View r = v;
            while (r.findViewById(R.id.ring_image) == null) r = (View) r.getParent();
            return r;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = g.getChildAt(i).getVisibility() == View.VISIBLE ? row(g.getChildAt(i), name) : null;
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the named row (not one of its buttons) and starts the page it opens. */
    static Activity open(Activity a, String name) {
        View row = row(a, name);
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity next = App.follow(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        return next;
    }

    /** Leaves the top activity with Back, and the one under it comes back to the front. */
    static void back(Activity top, Activity under) {
        top.onBackPressed();
        App.idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(under);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(under);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(under);
        App.idle();
    }

    /** The names of the rings shown, top down. */
    static List<String> names(Activity a) {
        List<String> r = new ArrayList<>();
        for (View v : all(a.getWindow().getDecorView(), TextView.class)) {
            if (v.getId() == R.id.ring_name) r.add(((TextView) v).getText().toString());
        }
        return r;
    }

    /** Waits until the rings shown are these, top down. */
    static void shows(Activity a, String... names) {
        try {
            App.waitFor(() -> names(a).equals(Arrays.asList(names)));
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + names(a));
        }
    }

    /** The shown views of a class under root, depth first. */
    static <V extends View> List<V> all(View root, Class<V> cls) {
        List<V> r = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return r;
        if (cls.isInstance(root)) r.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) r.addAll(all(((ViewGroup) root).getChildAt(i), cls));
        }
        return r;
    }

    /** Whether the rings' download folder holds this file (title_id.mp3), as long as the server's. */
    static boolean downloaded(String name) {
        File f = new File(Helper.getPathRelateToRoot("ringtone"), name);
        File served = new File("stubs/server/data/files/ring", name.replaceAll(".*_", ""));
        return f.isFile() && f.length() == served.length();
    }

    /** The drawable resource an image view shows. */
    static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The phone's media store keeps up with the card (since Android 11 it indexes each file
     * written there): a row for each new file under the app's folder, none for a file gone.
     */
    static void indexCard() {
        try (Cursor c = MediaStore.db.query("audio", new String[] {"_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!new File(c.getString(0)).exists()) MediaStore.db.delete("audio", "_data=?", new String[] {c.getString(0)});
            }
        }
        index(new File(Helper.XSHARE_ROOT));
    }

    private static void index(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) index(c);
        } else if (f.isFile() && DatabaseUtils.queryNumEntries(MediaStore.db, "audio", "_data=?",
                new String[] {f.getAbsolutePath()}) == 0) {
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            MediaStore.db.insert("audio", null, v);
        }
    }

    /** The phone's media store: one audio table for both volumes (the host's card isn't under /storage). */
    public static class MediaStore extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " title_key TEXT, _size INTEGER, mime_type TEXT, artist TEXT, album TEXT, duration INTEGER,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
            return true;
        }

        private static String where(Uri uri, String selection) {
            String last = uri.getLastPathSegment();
            return last.matches("\\d+") ? "_id=" + last + (selection == null ? "" : " AND (" + selection + ")") : selection;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("audio", projection, where(uri, selection), args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("audio", where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("audio", values, where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
