package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main tabs, their lists and the account frames, as a user reaches them (A2–A9). */
final class ShellScreens {
    private ShellScreens() {
    }

    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    /**
     * A phone without a connection: no active network, and connections to the server fail (they
     * are sent to a closed port), as they would with the radio off.
     */
    static void offline(boolean off) {
        App.setNetwork(ConnectivityManager.TYPE_WIFI, off ? null : "WIFI");
        ProxySelector.setDefault(!off ? DIRECT : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPort() != 18765 ? DIRECT.select(uri)
                        : List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** Taps a main tab as a user does and returns its activity. */
    static Activity tab(Activity main, int index) {
        ((TabActivity) main).getTabWidget().getChildAt(index).performClick();
        App.idle();
        return ((TabActivity) main).getCurrentActivity();
    }

    /** Taps row position of a list or grid (header rows included), once its rows are laid out. */
    static void tapRow(AbsListView list, int position) {
        App.waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        App.idle();
    }

    static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** The shown texts under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Logs in from the My share tab's login button; returns what the login frame said, once it is gone. */
    static String login(Activity main, String user, String password) {
        Activity share = tab(main, 2);
        tap(share, R.id.user_login);
        type(share, R.id.login_account_email, user);
        type(share, R.id.login_account_password, password);
        tap(share, R.id.login_account_button);
        TextView result = share.findViewById(R.id.register_login_finish);
        App.waitFor(() -> share.findViewById(R.id.login_account_frame) == null);
        return result.getText().toString();
    }

    /** The My resources tab's texts, entered afresh (it counts on every entry). */
    static List<String> myResources(Activity main) {
        tab(main, 0);
        return texts(tab(main, 1));
    }

    /** The showing alert dialog that says this, or null. */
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

    /** A row the user made before (a favourite or a download), in the app's own tables. */
    static void localRow(Uri table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /** Presses and releases the back key on an activity, as a user does. */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        App.idle();
    }

    /** The system's chooser, which every phone has, for a host that checks started activities. */
    static void systemChooser() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(chooser);
        shadowOf(pm).addIntentFilterForActivity(chooser, filter);
    }

    /** The reader app, installed at this version, with its book list activity. */
    static void installReader(int versionCode) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.xiaomi.reader";
        info.versionCode = versionCode;
        shadowOf(pm).installPackage(info);
        ComponentName books = new ComponentName("com.xiaomi.reader", "com.xiaomi.reader.ListBooks");
        IntentFilter filter = new IntentFilter("com.xiaomi.reader.ListBooks");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(books);
        shadowOf(pm).addIntentFilterForActivity(books, filter);
    }

    /** What the server answers at this path (its state, as another client sees it). */
    static String server(String path) {
        try (InputStream in = new URL("http://localhost:18765" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
