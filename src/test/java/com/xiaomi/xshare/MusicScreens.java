package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubserver.ContentServer;
import stubserver.MusicService;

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
        Activity home = main.getCurrentActivity();
        ListView list = home.findViewById(R.id.category_List_view);
        App.waitFor(() -> list.getChildCount() >= 5);
        click(list, 3);
        Robolectric.setupContentProvider(MediaStoreOnCard.class, "media");
        Activity music = App.follow(home);
        ListView categories = music.findViewById(R.id.music_search_category_listview);
        App.waitFor(() -> row(categories, 0).findViewById(R.id.music_bangdan_name) != null);
        return music;
    }

    /**
     * The phone's media store as far as the app uses it: audio files on the card are found by
     * path (a phone's media provider indexes them; here on the first ask, with the titles from
     * their tags), and deleting a row deletes its file.
     */
    public static class MediaStoreOnCard extends ContentProvider {
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            boolean byPath = selection.startsWith(MediaStore.Audio.Media.DATA);
            for (String arg : args) {
                if (byPath && new File(arg).isFile() && !paths.contains(arg)) paths.add(arg);
                int id = byPath ? paths.indexOf(arg) + 1 : Integer.parseInt(arg);
                String path = id > 0 ? paths.get(id - 1) : null;
                if (path == null || !new File(path).isFile()) continue;
                ID3v2 tag;
                try {
                    tag = new Mp3File(path).getId3v2Tag();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    String col = projection[i];
                    row[i] = col.equals(MediaStore.Audio.Media._ID) ? id : col.equals(MediaStore.Audio.Media.DATA) ? path
                            : tag == null ? null : col.equals(MediaStore.Audio.Media.TITLE) ? tag.getTitle()
                            : col.equals(MediaStore.Audio.Media.ARTIST) ? tag.getArtist() : tag.getAlbum();
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int id = (int) ContentUris.parseId(uri);
            String path = paths.set(id - 1, null);
            return path != null && new File(path).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** Switches to a provider's tab and waits for its categories. */
    static void provider(Activity music, int tab) {
        music.findViewById(tab).performClick();
        ListView categories = music.findViewById(R.id.music_search_category_listview);
        App.waitFor(() -> categories.getCount() > 1 && row(categories, 0).findViewById(R.id.music_bangdan_name) != null);
    }

    /** Opens the category at this row of the current provider tab; returns its song list. */
    static ListView openCategory(Activity music, int position) {
        ListView categories = music.findViewById(R.id.music_search_category_listview);
        App.waitFor(() -> row(categories, 0).findViewById(R.id.music_bangdan_name) != null);
        click(categories, position);
        ListView songs = songs(music);
        App.waitFor(() -> {
            View progress = row(songs, 0).findViewById(R.id.listview_item_loading_progressbar);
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
        click(songs, position);
        return App.follow(music);
    }

    /** Leaves the detail page (if it is still open) and brings the list's activity back. */
    static void back(Activity detail, Activity music) {
        if (!detail.isFinishing()) key(detail, KeyEvent.KEYCODE_BACK);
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

    /** The showing alert dialog whose message starts so. */
    static AlertDialog dialogSaying(String start) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(start)) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog saying " + start);
    }

    static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Takes the music providers' service off the server (down) or puts it back. */
    static void musicService(boolean up) {
        HttpServer server = ReflectionHelpers.getStaticField(ContentServer.class, "sServer");
        if (up) {
            MusicService.register(server, new File(System.getProperty("stubserver.data", "stubs/server/data")));
        } else {
            server.removeContext("/music/");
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

    /** Taps the list row at this adapter position, laying the list out first. */
    static void click(ListView list, int position) {
        View row = row(list, position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }

    static View row(ListView list, int position) {
        App.waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The texts of view id in rows from..to-1, once that many rows show it. */
    static List<String> texts(ListView list, int id, int from, int to) {
        App.waitFor(() -> list.getCount() >= to && row(list, to - 1).findViewById(id) != null);
        List<String> texts = new ArrayList<>();
        for (int i = from; i < to; i++) texts.add(text(row(list, i), id));
        return texts;
    }

    static String text(View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    /** The status row's text once it has left "loading" (it has an action button when failed). */
    static String status(ListView list) {
        App.waitFor(() -> row(list, 0).findViewById(R.id.listview_item_loading_progressbar) != null
                && row(list, 0).findViewById(R.id.listview_item_loading_progressbar).getVisibility() != View.VISIBLE);
        return text(row(list, 0), R.id.listview_item_loading_result);
    }
}
