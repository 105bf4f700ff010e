package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.xshare.network.HttpPostUtil;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import stubserver.ContentServer;

/** The wallpaper screens as a user sees them: the cells of the grids, their names and buttons. */
final class WallpaperScreens {
    private WallpaperScreens() {
    }

    /** The main screen of the last start. */
    static TabActivity main;

    /** The app from the launcher: its main screen. */
    static TabActivity start() {
        return main = (TabActivity) App.startFromLauncher();
    }

    /** From the launcher, the home list's wallpaper row: the online wallpaper screen. */
    static Activity openOnline() {
        Activity online = App.openHomeRow(start(), 0);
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
        for (View cell : cells(grid)) names.add(App.text(cell, R.id.wallpaper_info));
        return names;
    }

    /** The text of a list's first row, or null if it shows no text. */
    static String firstRow(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        return row instanceof TextView ? ((TextView) row).getText().toString() : null;
    }

    static View cell(AdapterView<?> grid, String name) {
        for (View cell : cells(grid)) {
            if (name.equals(App.text(cell, R.id.wallpaper_info))) return cell;
        }
        throw new AssertionError(name + " not in " + names(grid));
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
        return App.json("/recovery?type=pic&ids=" + id).optJSONArray("data").optJSONObject(0);
    }

    /** The resource a cell's icon shows. */
    static int icon(View cell) {
        return App.image(cell, R.id.operation);
    }

    /** The server goes away (the next App.prepare starts it again, with the catalogue alone). */
    static void stopServer() throws Exception {
        Field f = ContentServer.class.getDeclaredField("sServer");
        f.setAccessible(true);
        if (f.get(null) != null) ((HttpServer) f.get(null)).stop(0);
        f.set(null, null);
        System.clearProperty("stubserver.started");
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

    /** Back on a screen that another opened for a result: its result goes back, and that one resumes. */
    static void backTo(Activity from, Activity to) {
        App.back(from);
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
}
