package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The SMS and upload screens as a user reaches them, and the phone's SMS inbox. */
final class SmsScreens {
    private SmsScreens() {
    }

    /** Home tab, SMS row: the online SMS screen with its first page shown. */
    static Activity openOnlineSms(Activity main) {
        Activity home = tab(main, 0);
        ListView rows = home.findViewById(R.id.category_List_view);
        App.waitFor(() -> rows.getChildCount() >= 5);
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        Activity sms = App.follow(home);
        ListView list = sms.findViewById(R.id.order_preview);
        App.waitFor(() -> list.getChildCount() > 2);
        return sms;
    }

    /** Opens a tab of MainActivity and returns its activity. */
    static Activity tab(Activity main, int index) {
        ((TabActivity) main).getTabHost().setCurrentTab(index);
        App.idle();
        return ((TabActivity) main).getCurrentActivity();
    }

    /** My share tab, login button, the login form filled in and sent. */
    static Activity login(Activity main) {
        Activity share = tab(main, 2);
        share.findViewById(R.id.user_login).performClick();
        App.idle();
        return submitLogin(share);
    }

    /** Fills the showing login form with demo's account and waits for My share to show the user. */
    static Activity submitLogin(Activity share) {
        ((EditText) share.findViewById(R.id.login_account_email)).setText("demo");
        EditText pw = share.findViewById(R.id.login_account_password);
        pw.setText("demo123");
        // The field the user typed into last has the focus, as on a phone.
        shadowOf(share).setCurrentFocus(pw);
        share.findViewById(R.id.login_account_button).performClick();
        ListView rows = share.findViewById(R.id.user_sharing_list_view);
        App.waitFor(() -> text(share, R.id.myshare_username).startsWith("Demo") && rows.getChildCount() > 1);
        return share;
    }

    /** The back key. */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        App.idle();
    }

    /** Taps the row of a list whose view shows this text. */
    static void tapRow(ListView list, int id, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && shown.equals(((TextView) v).getText().toString())) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
                App.idle();
                return;
            }
        }
        throw new AssertionError(shown + " not shown");
    }

    /** The row of a list whose view shows this text. */
    static View row(ListView list, int id, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && shown.equals(((TextView) v).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(shown + " not shown");
    }

    /** Puts a copy of a server data file, or n zero bytes, on the SD card. */
    static File put(String name, Object from) {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try {
            f.getParentFile().mkdirs();
            if (from instanceof String) {
                Files.copy(new File("stubs/server/data/files/" + from).toPath(), f.toPath());
            } else {
                Files.write(f.toPath(), new byte[(Integer) from]);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return f;
    }

    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The texts of one view in every row shown. */
    static List<String> column(ListView list, int id) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null) r.add(((TextView) v).getText().toString());
        }
        return r;
    }

    static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The showing alert dialog with this message, or null. */
    static AlertDialog dialogSaying(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && m != null && message.equals(String.valueOf(m.getText()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Confirms the dialog with this message, once it shows. */
    static void confirm(String message) {
        App.waitFor(() -> dialogSaying(message) != null);
        dialogSaying(message).getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** The first view of a type under a view. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Waits until no AsyncTask is running (uploads and their bookkeeping done). */
    static void waitForTasks() {
        App.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    /** A JSON answer of the replacement server, as it stands now. */
    static JSONObject server(String pathAndQuery) {
        try (InputStream in = new URL("http://localhost:18765" + pathAndQuery).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A number of one item in a list answer of the server. */
    static int field(String listQuery, long id, String key) {
        try {
            org.json.JSONArray data = server(listQuery).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (data.getJSONObject(i).getLong("m_id") == id) return data.getJSONObject(i).getInt(key);
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(id + " not listed");
    }

    /** The phone's SMS store (content://sms): subject, body, address, date per row. */
    static void inbox(Object[]... rows) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms";
        Robolectric.buildContentProvider(Inbox.class).create(info).get().rows = rows;
    }

    public static class Inbox extends ContentProvider {
        Object[][] rows = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"subject", "body", "address", "date"});
            for (Object[] row : rows) c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
