package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.xshare.network.HttpPostUtil;
import com.xiaomi.xshare.receiver.AutoChangeWallpaperReceiver;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import stubserver.ContentServer;

/** The wallpaper screens as a user sees them: the cells of the grids, their names and buttons. */
final class WallpaperScreens {
    private WallpaperScreens() {
    }

    /** The main screen of the last start. */
    static TabActivity main;

    /** The app from the launcher, on a phone with a media store: its main screen. */
    static TabActivity start() {
        media();
        return main = (TabActivity) App.startFromLauncher();
    }

    /** Logs in on the My share tab, with the login form. */
    static Activity login(String user, String password) {
        main.getTabHost().setCurrentTab(2);
        App.idle();
        Activity share = main.getCurrentActivity();
        tap(share.findViewById(R.id.user_login));
        ((TextView) share.findViewById(R.id.login_account_email)).setText(user);
        ((TextView) share.findViewById(R.id.login_account_password)).setText(password);
        tap(share.findViewById(R.id.login_account_button));
        return share;
    }

    /** Taps the row of a list that shows this text. */
    static boolean tapRow(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row == null ? null : row.findViewById(textId);
            if (label != null && text.equals(label.getText().toString())) {
                list.performItemClick(row, i, 0);
                App.idle();
                return true;
            }
        }
        return false;
    }

    /** From the launcher, the home list's wallpaper row: the online wallpaper screen. */
    static Activity openOnline() {
        ListView home = start().getCurrentActivity().findViewById(R.id.category_List_view);
        App.waitFor(() -> home.getChildCount() >= 5);
        home.performItemClick(home.getChildAt(0), 0, 0);
        Activity online = App.follow(main.getCurrentActivity());
        ListView grid = online.findViewById(R.id.order_preview);
        App.waitFor(() -> names(grid).size() > 0);
        return online;
    }

    /** Opens a wallpaper of the grid's "new" tab large, and downloads it there. */
    static Activity downloadLarge(Activity online, String name) {
        ListView grid = online.findViewById(R.id.order_preview);
        tap(online.findViewById(R.id.new_order));
        App.waitFor(() -> names(grid).contains(name));
        tap(cell(grid, name));
        Activity large = App.follow(online);
        download(large, -1);
        return large;
    }

    /** Pages the large view to an item (-1: stays) and downloads it through the download manager. */
    static void download(Activity large, int index) {
        if (index >= 0) {
            ((Gallery) large.findViewById(R.id.operation_gallery)).setSelection(index);
            App.idle();
        }
        tap(large.findViewById(R.id.download_text));
        App.runStartedServices();
        App.waitFor(() -> large.findViewById(R.id.apply_text).getVisibility() == View.VISIBLE);
    }

    /** The wallpaper cells the grid's rows show, in order (each row holds two). */
    static List<View> cells(AdapterView<?> grid) {
        Adapter adapter = grid.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, grid);
            if (row == null) continue;
            for (int id : new int[] {R.id.wallpaper_preview_item1, R.id.wallpaper_preview_item2}) {
                View cell = row.findViewById(id);
                if (cell != null && cell.getVisibility() == View.VISIBLE) cells.add(cell);
            }
            if (row.getId() == R.id.wallpaper_preview_item_id) cells.add(row);
        }
        return cells;
    }

    static List<String> names(AdapterView<?> grid) {
        List<String> names = new ArrayList<>();
        for (View cell : cells(grid)) names.add(text(cell, R.id.wallpaper_info));
        return names;
    }

    /** The text of a list's first row, or null if it shows no text. */
    static String firstRow(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        return row instanceof TextView ? ((TextView) row).getText().toString() : null;
    }

    static View cell(AdapterView<?> grid, String name) {
        for (View cell : cells(grid)) {
            if (name.equals(text(cell, R.id.wallpaper_info))) return cell;
        }
        throw new AssertionError(name + " not in " + names(grid));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Scrolls the list so that this row shows (the footer bar can't be selected). */
    static void scrollTo(ListView list, int row) {
        list.setSelection(row);
        App.idle();
    }

    /** Drags the list down until its first row (a header bar, too) shows. */
    static void scrollToTop(ListView list) {
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-list.getHeight() / 2);
            App.idle();
        }
    }

    /** Another user (uid 3) shares a picture through the server's upload form. */
    static void upload(String title) throws Exception {
        ContentServer.ensureStarted();
        HttpPostUtil post = new HttpPostUtil("http://localhost:18765/upload");
        post.addTextParameter("uid", "3");
        post.addTextParameter("up_title", title);
        post.addFileParameter("file", new File("stubs/server/data/files/pic/1001_t.jpg"));
        if (!post.send()) throw new AssertionError("upload " + title);
    }

    /** An item as the server now tells it (its download and favourite counts). */
    static JSONObject serverItem(long id) {
        try (InputStream in = new URL("http://localhost:18765/recovery?type=pic&ids=" + id).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The resource an image view shows. */
    static int icon(View cell) {
        return shadowOf(((ImageView) cell.findViewById(R.id.operation)).getDrawable()).getCreatedFromResId();
    }

    /** The server goes away (the next App.prepare starts it again, with the catalogue alone). */
    static void stopServer() throws Exception {
        Field f = ContentServer.class.getDeclaredField("sServer");
        f.setAccessible(true);
        if (f.get(null) != null) ((HttpServer) f.get(null)).stop(0);
        f.set(null, null);
        System.clearProperty("stubserver.started");
    }

    /** The app's process ends and a new one starts: what the app keeps in memory is gone. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(AutoChangeWallpaperReceiver.class, "wallpaperChangeSettings",
                new AutoChangeWallpaperReceiver.WallpaperChangeSettings());
    }

    /** The system's "set wallpaper" picker, as the manifest answers ACTION_SET_WALLPAPER. */
    static Activity chooser() {
        Intent pick = new Intent(Intent.ACTION_SET_WALLPAPER);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0).activityInfo;
        return App.start(pick.setClassName(info.packageName, info.name));
    }

    /** The texts a view shows from now on, as they change. */
    static List<String> texts(TextView view) {
        List<String> shown = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return shown;
    }

    /** The hardware back key. */
    static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.idle();
    }

    /** Back on a screen that another opened for a result: its result goes back, and that one resumes. */
    static void backTo(Activity from, Activity to) {
        back(from);
        returned(from, to);
    }

    /** A screen opened for a result has finished: its result goes back, and the one below resumes. */
    static void returned(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(to);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
        App.idle();
    }

    /** Taps a view and lets the app run what it posts. */
    static void tap(View v) {
        v.performClick();
        App.idle();
    }

    /** The app's test runner, with the wallpaper service below. */
    public static class Runner extends XShareTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
            shadows.add(WallpaperService.class);
            return shadows.toArray(new Class<?>[0]);
        }
    }

    /**
     * The phone's wallpaper service. Robolectric 4.18.1's own WallpaperManager shadow names a class
     * that SDK 35 lacks, so the system wallpaper is kept here: the image the app last set.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        static Bitmap current;

        @Implementation
        protected void setStream(InputStream data) {
            current = BitmapFactory.decodeStream(data);
        }
    }

    /**
     * The phone's media store of images (Robolectric has none): the media scanner files here what
     * was asked to be scanned (scan), the app queries and deletes rows.
     */
    public static class MediaImages extends ContentProvider {
        private SQLiteDatabase db;
        private int scanned;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** The media scanner's run: the files asked for so far, in order, one second apart. */
        void scan() {
            List<Intent> asked = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (; scanned < asked.size(); scanned++) {
                Intent intent = asked.get(scanned);
                if (!Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) continue;
                ContentValues row = new ContentValues();
                row.put("_data", intent.getData().getPath());
                row.put("date_added", scanned);
                db.insert("images", null, row);
            }
        }
    }

    /** The media store of this test's phone. */
    static MediaImages media() {
        if (media == null || media.getContext() != RuntimeEnvironment.getApplication()) {
            media = Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
        }
        return media;
    }

    private static MediaImages media;
}
