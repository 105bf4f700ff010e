package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.xiaomi.common2.downloadmanager.DownloadService;
import com.xiaomi.xshare.widget.Widget;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The home screen holding the app's widget, the status bar, and a phone network whose file
 * transfers the test paces.
 */
final class WidgetScreens {
    static final int ID = 7;

    private WidgetScreens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Time passes (alarms due fire). */
    static void pass(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The user drops the widget on the home screen: the system enables and updates it. */
    static void place() {
        ComponentName cn = new ComponentName(app(), Widget.class);
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(ID, cn);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(cn));
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ID}));
        App.idle();
    }

    /** Waits for a panel with its picture, then taps the tab and waits for that one's. */
    static void show(int tab) {
        int image = tab == R.id.widget_wallpaper_show ? R.id.widget_wallpaper_img
                : tab == R.id.widget_ringtone_show ? R.id.widget_ringtone_img : R.id.widget_fiction_img;
        App.waitFor(() -> loaded(R.id.widget_wallpaper_img) || loaded(R.id.widget_ringtone_img)
                || loaded(R.id.widget_fiction_img));
        tap(tab);
        App.waitFor(() -> loaded(image));
    }

    private static boolean loaded(int image) {
        return shown(image) && ((ImageView) view(image)).getDrawable() != null
                && !shown(R.id.widget_img_loading_progressbar) && !shown(R.id.widget_progressbar);
    }

    /** What the home screen shows of the widget. */
    static View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(ID).findViewById(id);
    }

    static boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The picture resource an image view of the widget shows. */
    static int picture(int id) {
        return App.image(view(id), id);
    }

    /** Taps a view of the widget (its PendingIntent goes out as a broadcast). */
    static void tap(int id) {
        view(id).performClick();
        App.idle();
    }

    /** Taps the widget's picture and returns the screen it opens. */
    static Activity openDetail(int tab) {
        show(tab);
        tap(tab == R.id.widget_fiction_show ? R.id.widget_resource_operation : R.id.widget_img_framelayout);
        return opened();
    }

    /** Starts the activity that the app asked for from outside an activity, or null. */
    static Activity opened() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : App.start(intent);
    }

    static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The interval of the alarm that sends this action to the widget; -1 when none is set. */
    static long alarmInterval(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a.interval;
            }
        }
        return -1;
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The title and text of a notification, or the texts of its custom view. */
    static String texts(Notification n) {
        if (n.extras.containsKey(Notification.EXTRA_TITLE)) {
            return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|";
        }
        return texts(n.contentView.apply(app(), null));
    }

    /** The texts of a view and its descendants, each followed by "|". */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The texts of every row of a list. */
    static List<String> rows(ListView list) {
        App.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * The download manager's transfers wait at connect until the test lets one go, and fail as on
     * a lost connection while {@link #failing} is set; other requests pass.
     */
    static final class Network extends ProxySelector {
        private final ProxySelector plain = ProxySelector.getDefault();
        private final Semaphore go = new Semaphore(0);
        /** The files the download manager asked for, in order. */
        final List<String> asked = new CopyOnWriteArrayList<>();
        volatile boolean failing;

        static Network install() {
            Network n = new Network();
            ProxySelector.setDefault(n);
            return n;
        }

        /** Lets the waiting transfers go (they fail), so none outlives the test. */
        void uninstall() throws InterruptedException {
            failing = true;
            ProxySelector.setDefault(plain);
            go.release(1000);
            while (go.hasQueuedThreads()) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
            App.idle();
        }

        /** Lets the next waiting transfer connect. */
        void letOneGo() {
            go.release();
        }

        /** How many transfers wait at connect. */
        int waiting() {
            return go.getQueueLength();
        }

        @Override
        public List<Proxy> select(URI uri) {
            if (StackWalker.getInstance().walk(frames -> frames.anyMatch(
                    f -> f.getClassName().startsWith(DownloadService.class.getName())))) {
                asked.add(uri.getPath());
                go.acquireUninterruptibly();
                if (failing) {
                    return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
                }
            }
            return List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException e) {
        }
    }
}
