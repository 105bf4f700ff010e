package com.xiaomi.xshare;


import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.xiaomi.xshare.common.Helper;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The ringtone screens as a user reaches them, and the parts of a phone that the host lacks. */
final class RingtoneScreens {
    private RingtoneScreens() {
    }

    /** Every sound takes 10 s to prepare (the host's clock moves on as it idles) and plays for a minute. */
    static void preparePhone() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 10000));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    private static volatile ShadowMediaPlayer player;

    /** Lets the sound being prepared start playing. */
    static void letPlay() {
        App.waitFor(() -> player != null && player.getState() == ShadowMediaPlayer.State.PREPARING);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        App.waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** MainActivity, as the last openOnline started it. */
    static TabActivity main;

    /** The launcher, then the home list's ringtone row: the online ringtone screen. */
    static Activity openOnline() {
        preparePhone();
        main = (TabActivity) App.startFromLauncher();
        Activity ring = App.openHomeRow(main, 1);
        App.waitFor(() -> row(ring, "Morning Bell") != null);
        return ring;
    }

    /** The shown row whose ring_name reads name, or null. */
    static View row(Activity a, String name) {
        for (TextView v : App.all(a.getWindow().getDecorView(), TextView.class)) {
            if (v.getId() == R.id.ring_name && name.equals(v.getText().toString())) {
                View r = v;
                while (r.findViewById(R.id.ring_image) == null) r = (View) r.getParent();
                return r;
            }
        }
        return null;
    }

    /** Taps the named row (not one of its buttons) and starts the page it opens. */
    static Activity open(Activity a, String name) {
        View row = row(a, name);
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity next = App.follow(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        return next;
    }

    /** Leaves the top activity with Back, and the one under it comes back to the front. */
    static void back(Activity top, Activity under) {
        top.onBackPressed();
        App.idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(under);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(under);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(under);
        App.idle();
    }

    /** The names of the rings shown, top down. */
    static List<String> names(Activity a) {
        List<String> r = new ArrayList<>();
        for (View v : App.all(a.getWindow().getDecorView(), TextView.class)) {
            if (v.getId() == R.id.ring_name) r.add(((TextView) v).getText().toString());
        }
        return r;
    }

    /** Waits until the rings shown are these, top down. */
    static void shows(Activity a, String... names) {
        try {
            App.waitFor(() -> names(a).equals(Arrays.asList(names)));
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + names(a));
        }
    }

    /** Plays a ring from its row, downloads it from there, and waits for the row to show it downloaded. */
    static void downloadFromList(Activity a, String name) {
        View row = row(a, name);
        row.findViewById(R.id.ring_image).performClick();
        App.waitFor(() -> row.findViewById(R.id.ring_download).isShown());
        row.findViewById(R.id.ring_download).performClick();
        App.runStartedServices();
        App.waitFor(() -> App.image(row(a, name), R.id.ring_store_or_delete) == R.drawable.content_delete);
    }

    /** Downloads the ring of a detail page, and waits for the page to offer to use it. */
    static void download(Activity detail) {
        detail.findViewById(R.id.download_text).performClick();
        App.runStartedServices();
        App.waitFor(() -> detail.findViewById(R.id.apply_text).isShown());
    }

    /** Whether the rings' download folder holds this file (title_id.mp3), as long as the server's. */
    static boolean downloaded(String name) {
        File f = new File(Helper.getPathRelateToRoot("ringtone"), name);
        File served = new File("stubs/server/data/files/ring", name.replaceAll(".*_", ""));
        return f.isFile() && f.length() == served.length();
    }
}
