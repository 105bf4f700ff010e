package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.xiaomi.xshare.common.Helper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The fiction screens as a user reaches them, and the reader app as the phone would have it. */
final class FictionScreens {
    private FictionScreens() {
    }

    static final String SERVER = "http://localhost:18765";

    /** The server answers from a copy of its data, so that a test may spoil a file of it. */
    static final Path DATA;

    static {
        try {
            DATA = Files.createTempDirectory("fiction-data");
            Path from = Paths.get("stubs/server/data");
            try (Stream<Path> all = Files.walk(from)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    Files.copy(p, DATA.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("stubserver.data", DATA.toString());
    }

    /** The server's file at this path under files/ (of the copy). */
    static Path served(String rel) {
        return DATA.resolve("files").resolve(rel);
    }

    /** The SD card's file at this path under the app's download root. */
    static File downloaded(String rel) {
        return new File(Helper.XSHARE_ROOT, rel);
    }

    /** The app from the launcher (the server answering from the copy). */
    static Activity launch() {
        return App.startFromLauncher();
    }

    /** From the launcher, the home tab's fiction row: the online fiction screen. */
    static Activity openOnline() {
        Activity main = launch();
        Activity home = ((TabActivity) main).getCurrentActivity();
        ListView rows = home.findViewById(R.id.category_List_view);
        App.waitFor(() -> rows.getChildCount() >= 5);
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        return App.follow(home);
    }

    /** Opens the category dialog and picks the category shown under this name. */
    static void pickCategory(Activity online, String shown, int position) {
        online.findViewById(R.id.sub_category_select).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        GridView grid = find(d.getWindow().getDecorView(), GridView.class);
        if (!shown.equals(grid.getAdapter().getItem(position))) throw new AssertionError(grid.getAdapter().getItem(position));
        grid.performItemClick(null, position, 0);
        App.idle();
    }

    static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V r = find(((ViewGroup) v).getChildAt(i), cls);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The texts of a view id (0: the row itself) in every row the list's adapter gives. */
    static List<String> texts(ListView list, int id) {
        List<String> r = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView t = row == null ? null : id == 0 ? (TextView) row : row.findViewById(id);
            if (t != null) r.add(t.getText().toString());
        }
        return r;
    }

    /** Taps the list row whose view id shows this text. */
    static void tapRow(ListView list, int id, String text) {
        int i = index(list, id, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
    }

    /** The view of a row of the list as the adapter binds it. */
    static View row(ListView list, int id, String text) {
        return list.getAdapter().getView(index(list, id, text), null, list);
    }

    private static int index(ListView list, int id, String text) {
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView t = row == null ? null : row.findViewById(id);
            if (t != null && text.equals(t.getText().toString())) return i;
        }
        throw new AssertionError("no row " + text + " in " + texts(list, id));
    }

    /** The reader app installed at this version, answering its actions (0: not installed). */
    static void installReader(int versionCode) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if (versionCode == 0) {
            shadowOf(pm).removePackage("com.xiaomi.reader");
            return;
        }
        PackageInfo p = new PackageInfo();
        p.packageName = "com.xiaomi.reader";
        p.versionCode = versionCode;
        shadowOf(pm).installPackage(p);
        String[] actions = {"com.xiaomi.reader.READER", "com.xiaomi.reader.ListBooks", "com.xiaomi.reader.RecentBooks"};
        for (String action : actions) {
            ComponentName c = new ComponentName("com.xiaomi.reader", action);
            shadowOf(pm).addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(action);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(pm).addIntentFilterForActivity(c, f);
        }
    }

    /** The showing alert dialog with this message (up to its first value), or null. */
    static AlertDialog dialogSaying(int messageRes) {
        String msg = RuntimeEnvironment.getApplication().getString(messageRes).split("%")[0];
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(msg)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Presses a dialog's button; the dialog answers on the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        App.idle();
    }

    /** The next activity the app has asked to start. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets the activities the app has started so far. */
    static void drainStarted() {
        while (nextStarted() != null) {
        }
    }

    /** A counter (m_download, m_favorite) of a book as the server lists it now. */
    static int counter(long id, String key) {
        try (InputStream in = new URL(SERVER + "/search?type=nov&q=").openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            JSONArray data = new JSONObject(out.toString("UTF-8")).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (data.getJSONObject(i).getLong("m_id") == id) return data.getJSONObject(i).getInt(key);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no book " + id);
    }
}
