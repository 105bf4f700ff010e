package com.xiaomi.xshare;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

/** The SMS and upload screens as a user reaches them, and the phone's SMS inbox. */
final class SmsScreens {
    private SmsScreens() {
    }

    /** Home tab, SMS row: the online SMS screen with its first page shown. */
    static Activity openOnlineSms(Activity main) {
        Activity sms = App.openHomeRow(main, 4);
        ListView list = sms.findViewById(R.id.order_preview);
        App.waitFor(() -> list.getChildCount() > 2);
        return sms;
    }

    /** My share tab, login button, the login form filled in with demo's account and sent. */
    static Activity login(Activity main) {
        App.login(main, "demo", "demo123");
        return shares(((TabActivity) main).getCurrentActivity());
    }

    /** Fills the showing login form with demo's account and waits for My share to show the user. */
    static Activity submitLogin(Activity share) {
        App.submitLogin(share, "demo", "demo123");
        return shares(share);
    }

    private static Activity shares(Activity share) {
        ListView rows = share.findViewById(R.id.user_sharing_list_view);
        App.waitFor(() -> App.text(share, R.id.myshare_username).startsWith("Demo") && rows.getChildCount() > 1);
        return share;
    }

    /** Taps the row of a list whose view shows this text. */
    static void tapRow(ListView list, int id, String shown) {
        View row = row(list, id, shown);
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        App.idle();
    }

    /** The row of a list whose view shows this text. */
    static View row(ListView list, int id, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && shown.equals(((TextView) v).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(shown + " not shown");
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

    /** Confirms the dialog with this message, once it shows. */
    static void confirm(String message) {
        App.waitFor(() -> App.dialogSaying(message) != null);
        App.dialogSaying(message).getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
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
