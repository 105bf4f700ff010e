package com.xiaomi.xshare;


import android.app.Activity;
import android.app.TabActivity;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.contentprovider.XShareColumns;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The music screens as a user reaches them: from the launcher, through the home list. */
final class MusicScreens {
    private MusicScreens() {
    }

    static final String FILES = "http://localhost:18765/files/music/";

    /** The app's main screen, as openMusic left it. */
    static TabActivity main;

    /** Starts the app and opens the home list's music row; returns OnlineMusicActivity. */
    static Activity openMusic() {
        preparePlayer();
        main = (TabActivity) App.startFromLauncher();
        Activity music = App.openHomeRow(main, 3);
        ListView categories = music.findViewById(R.id.music_search_category_listview);
        App.waitFor(() -> App.row(categories, 0).findViewById(R.id.music_bangdan_name) != null);
        return music;
    }

    /** Switches to a provider's tab and waits for its categories. */
    static void provider(Activity music, int tab) {
        music.findViewById(tab).performClick();
        ListView categories = music.findViewById(R.id.music_search_category_listview);
        App.waitFor(() -> categories.getCount() > 1 && App.row(categories, 0).findViewById(R.id.music_bangdan_name) != null);
    }

    /** Opens the category at this row of the current provider tab; returns its song list. */
    static ListView openCategory(Activity music, int position) {
        ListView categories = music.findViewById(R.id.music_search_category_listview);
        App.waitFor(() -> App.row(categories, 0).findViewById(R.id.music_bangdan_name) != null);
        App.tapRow(categories, position);
        ListView songs = songs(music);
        App.waitFor(() -> {
            View progress = App.row(songs, 0).findViewById(R.id.listview_item_loading_progressbar);
            return progress == null || progress.getVisibility() != View.VISIBLE;
        });
        return songs;
    }

    /** The song list of the frame now showing. */
    static ListView songs(Activity a) {
        View frame = frame(a);
        ListView list = frame.findViewById(R.id.music_search_result_preview);
        return list != null ? list : frame.findViewById(R.id.music_myresource_list_view);
    }

    /** What the player was asked to open, in order. */
    static final List<DataSource> played = new CopyOnWriteArrayList<>();

    /**
     * The phone's player: what the server serves plays for 3 s; 海风's first address, which the
     * server answers with 404, fails to open.
     */
    static void preparePlayer() {
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES + "baidu/b103-hq.mp3"),
                new IOException("404"));
    }

    /** Opens a song's detail page from its row, the list's activity going to the background. */
    static Activity openDetail(Activity music, ListView songs, int position) {
        controller(music).pause().stop();
        App.tapRow(songs, position);
        return App.follow(music);
    }

    /** Leaves the detail page (if it is still open) and brings the list's activity back. */
    static void back(Activity detail, Activity music) {
        if (!detail.isFinishing()) App.back(detail);
        controller(music).restart().resume();
        App.idle();
    }

    private static ActivityController<?> controller(Activity a) {
        return ReflectionHelpers.getField(Shadow.extract(a), "controller");
    }

    /** Runs the download service until the condition holds. */
    static void awaitDownload(BooleanSupplier done) {
        App.waitFor(() -> {
            App.runStartedServices();
            return done.getAsBoolean();
        });
    }

    static File musicDir() {
        return new File(Helper.XSHARE_ROOT, "music");
    }

    /** The downloaded file of a song, named name_id.ext, or null. */
    static File downloaded(String name) {
        File[] files = musicDir().listFiles((d, n) -> n.matches(Pattern.quote(name) + "_\\d+\\.mp3"));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** The type of the app's music record of a song ("1" favourite, "2" downloaded), or null. */
    static String type(Activity a, String name) {
        try (Cursor c = a.getContentResolver().query(XShareColumns.CONTENT_MUSIC_URI,
                new String[] {"type"}, "name=?", new String[] {name}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The server's id that the app's music record of a song holds, or 0. */
    static int id(Activity a, String name) {
        try (Cursor c = a.getContentResolver().query(XShareColumns.CONTENT_MUSIC_URI,
                new String[] {"_id"}, "name=?", new String[] {name}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** The frame now showing in a frame activity. */
    static View frame(Activity a) {
        ViewGroup root = ((ActivityWithFrame) a).getRootViewOfFrame();
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i).getVisibility() == View.VISIBLE) return root.getChildAt(i);
        }
        throw new AssertionError("no frame showing");
    }

    static void key(Activity a, int keyCode) {
        a.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        App.idle();
    }

    /** The texts of view id in rows from..to-1, once that many rows show it. */
    static List<String> texts(ListView list, int id, int from, int to) {
        App.waitFor(() -> list.getCount() >= to && App.row(list, to - 1).findViewById(id) != null);
        List<String> texts = new ArrayList<>();
        for (int i = from; i < to; i++) texts.add(App.text(App.row(list, i), id));
        return texts;
    }

    /** The status row's text once it has left "loading" (it has an action button when failed). */
    static String status(ListView list) {
        App.waitFor(() -> App.row(list, 0).findViewById(R.id.listview_item_loading_progressbar) != null
                && App.row(list, 0).findViewById(R.id.listview_item_loading_progressbar).getVisibility() != View.VISIBLE);
        return App.text(App.row(list, 0), R.id.listview_item_loading_result);
    }
}
