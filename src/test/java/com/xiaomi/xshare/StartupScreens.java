package com.xiaomi.xshare;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;

/** The shell's screens as a user reaches them, for the start-up, sharing and back jobs. */
final class StartupScreens {
    private StartupScreens() {
    }

    /** The count texts of My resources (entered anew): wallpaper, ringtone, fiction, music, SMS. */
    static String[] myResources(Activity main) {
        App.tab(main, 3);
        ListView list = App.tab(main, 1).findViewById(R.id.myresource_List_view);
        App.waitFor(() -> list.getChildCount() >= 5);
        String[] counts = new String[5];
        for (int i = 0; i < 5; i++) {
            counts[i] = ((TextView) list.getChildAt(i).findViewById(R.id.main_myresource_amount))
                    .getText().toString().replace(" ", "");
        }
        return counts;
    }

    /** Waits until My resources shows these counts (or fails showing what it shows). */
    static void waitForResources(Activity main, String... counts) {
        try {
            App.waitFor(() -> Arrays.equals(counts, myResources(main)));
        } catch (AssertionError timedOut) {
            assertArrayEquals(counts, myResources(main));
        }
    }

    /** Home, a content row, then an item of its online list (at that row): the item's detail screen. */
    static Activity openDetail(Activity main, int homeRow, int listRow) {
        Activity online = App.openHomeRow(main, homeRow);
        if (homeRow == 0) {
            App.waitFor(() -> online.findViewById(R.id.wallpaper_preview_item1) != null
                    && online.findViewById(R.id.wallpaper_preview_item1).getTag() != null);
            online.findViewById(R.id.wallpaper_preview_item1).performClick();
        } else {
            ListView list = online.findViewById(R.id.order_preview);
            App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > listRow);
            App.tapRow(list, listRow);
        }
        return App.follow(online);
    }
}
