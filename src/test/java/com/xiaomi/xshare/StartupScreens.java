package com.xiaomi.xshare;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.xiaomi.xshare.util.UNIDManager;
import com.xiaomi.xshare.version_manager.VersionManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONObject;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The shell's screens as a user reaches them, for the start-up, sharing and back jobs. */
final class StartupScreens {
    private StartupScreens() {
    }

    /**
     * The state a newly started process has: the app's singletons as a cold start leaves them,
     * and the window in touch mode, as a phone is once the user has touched it (embedded tab
     * activities then hold the focus, so keys reach them first).
     */
    static void newProcess() {
        VersionManager.instance().destroy();
        ReflectionHelpers.setField(UNIDManager.instance(), "mUNID", 0);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * On a phone a tab activity's getParent() is the tab host activity, and its finish() finishes
     * that parent (finishFromChild). Robolectric's own ShadowActivity keeps a parent of its own,
     * which RealTabs doesn't set, and finish() only marks the child.
     */
    @Implements(Activity.class)
    public static class EmbeddedActivity extends ShadowActivity {
        private Activity parent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        @Implementation
        protected Activity getParent() {
            return parent();
        }

        @Implementation
        protected void finish() {
            if (parent() == null) {
                super.finish();
            } else {
                parent().finishFromChild(realActivity);
            }
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends EmbeddedActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    /** XShareTestRunner with EmbeddedActivity (and RealTabs' empty group shadows on top of it). */
    public static class Runner extends XShareTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            return new Class<?>[] {RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Lam.class,
                EmbeddedActivity.class, Group.class, Tabs.class};
        }
    }

    /** The phone's media store, audio rows only (Robolectric has none): authority "media". */
    public static class MediaStoreStandIn extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data, title, _size, mime_type, artist, duration,"
                    + " is_ringtone, is_notification, is_alarm, is_music)");
            return true;
        }

        private static boolean isRow(Uri uri) {
            return uri.getLastPathSegment().matches("\\d+");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return isRow(uri) ? db.query("audio", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null)
                    : db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("audio", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("audio", values, selection, args);
        }
    }

    /** The launcher, the agreement if it is asked for, the splash: MainActivity, on the card as it is. */
    static Activity launch() {
        Activity loading = App.launcher();
        AlertDialog agreement = App.dialog(R.string.install_title);
        if (agreement != null) {
            agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return App.follow(loading);
    }

    /** The count texts of My resources (entered anew): wallpaper, ringtone, fiction, music, SMS. */
    static String[] myResources(Activity main) {
        tab(main, 3);
        ListView list = tab(main, 1).findViewById(R.id.myresource_List_view);
        App.waitFor(() -> list.getChildCount() >= 5);
        String[] counts = new String[5];
        for (int i = 0; i < 5; i++) {
            counts[i] = ((TextView) list.getChildAt(i).findViewById(R.id.main_myresource_amount))
                    .getText().toString().replace(" ", "");
        }
        return counts;
    }

    /** Waits until My resources shows these counts (or fails showing what it shows). */
    static void waitForResources(Activity main, String... counts) {
        try {
            App.waitFor(() -> Arrays.equals(counts, myResources(main)));
        } catch (AssertionError timedOut) {
            assertArrayEquals(counts, myResources(main));
        }
    }

    /**
     * Lets the app's background tasks end before the next test: on a phone they would end with
     * the process, here they would post into the next test.
     */
    static void settle() {
        App.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    static Activity tab(Activity main, int index) {
        ((TabActivity) main).getTabHost().setCurrentTab(index);
        App.idle();
        return ((TabActivity) main).getCurrentActivity();
    }

    /** Presses and releases the back key on the main window. */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        App.idle();
    }

    /** The showing alert dialog with this message, or null. */
    static AlertDialog dialogSaying(int messageRes) {
        String message = RuntimeEnvironment.getApplication().getString(messageRes);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    static void clickRow(ListView list, int position) {
        App.waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        App.idle();
    }

    /** Home, a content row, then an item of its online list (at that row): the item's detail screen. */
    static Activity openDetail(Activity main, int homeRow, int listRow) {
        Activity home = tab(main, 0);
        clickRow(home.findViewById(R.id.category_List_view), homeRow);
        Activity online = App.follow(home);
        if (homeRow == 0) {
            App.waitFor(() -> online.findViewById(R.id.wallpaper_preview_item1) != null
                    && online.findViewById(R.id.wallpaper_preview_item1).getTag() != null);
            online.findViewById(R.id.wallpaper_preview_item1).performClick();
        } else {
            ListView list = online.findViewById(R.id.order_preview);
            App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > listRow);
            clickRow(list, listRow);
        }
        return App.follow(online);
    }

    /** The replacement server's answer to a GET (or a form POST when form is given). */
    static String server(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18765" + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    static JSONObject json(String path) throws Exception {
        return new JSONObject(server(path, null));
    }
}
