package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import com.xiaomi.xshare.common.Helper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The fiction screens as a user reaches them, and the reader app as the phone would have it. */
final class FictionScreens {
    private FictionScreens() {
    }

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

    /** From the launcher, the home tab's fiction row: the online fiction screen. */
    static Activity openOnline() {
        return App.openHomeRow(App.startFromLauncher(), 2);
    }

    /** Opens the category dialog and picks the category shown under this name. */
    static void pickCategory(Activity online, String shown, int position) {
        online.findViewById(R.id.sub_category_select).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        GridView grid = App.find(d.getWindow().getDecorView(), GridView.class);
        if (!shown.equals(grid.getAdapter().getItem(position))) throw new AssertionError(grid.getAdapter().getItem(position));
        grid.performItemClick(null, position, 0);
        App.idle();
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
        return App.field("/search?type=nov&q=", id, key);
    }
}
