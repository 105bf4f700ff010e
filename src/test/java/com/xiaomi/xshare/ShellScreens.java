package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** The main tabs, their lists and the account frames, as a user reaches them (A2–A9). */
final class ShellScreens {
    private ShellScreens() {
    }

    /**
     * A phone without a connection: no active network, and connections to the server fail, as
     * they would with the radio off.
     */
    static void offline(boolean off) {
        App.setNetwork(ConnectivityManager.TYPE_WIFI, off ? null : "WIFI");
        App.serverDown(off);
    }

    /** The shown texts under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : App.all(v, TextView.class)) {
            if (t.getText().length() > 0) out.add(t.getText().toString());
        }
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The My resources tab's texts, entered afresh (it counts on every entry). */
    static List<String> myResources(Activity main) {
        App.tab(main, 0);
        return texts(App.tab(main, 1));
    }

    /** A row the user made before (a favourite or a download), in the app's own tables. */
    static void localRow(Uri table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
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
}
