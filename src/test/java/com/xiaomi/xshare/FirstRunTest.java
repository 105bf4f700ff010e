/*
 * Drives the app's first start from its launcher entry and checks three paths. Agreeing leads to
 * the main tab screen. Refusing ends the loading screen with nothing started, stored or created. A
 * later start skips the agreement dialog. The refusal test stops at the dialog with App.prepare
 * and App.launcher instead of passing it.
 */
package com.xiaomi.xshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import com.xiaomi.xshare.activity.LoadingActivity;
import com.xiaomi.xshare.activity.MainActivity;
import com.xiaomi.xshare.activity.RecommendActivity;
import com.xiaomi.xshare.common.Helper;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A1: the first-run agreement, the splash and the main tabs. */
@RunWith(XShareTestRunner.class)
public class FirstRunTest {

    @Test
    public void agreeingShowsTheFourTabsWithTheServersHomeCounts() {
        Activity main = App.startFromLauncher();
        assertTrue(main instanceof MainActivity);
        TabActivity tabs = (TabActivity) main;
        assertEquals(4, tabs.getTabWidget().getChildCount());
        assertTrue(tabs.getCurrentActivity() instanceof RecommendActivity);
        ListView list = tabs.getCurrentActivity().findViewById(R.id.category_List_view);
        // The category list fills asynchronously, so the test waits for at least five rows before
        // reading the first row's amount.
        App.waitFor(() -> list.getChildCount() >= 5);
        // The server's catalogue holds 17 wallpapers (Nature01, City02, Art03).
        assertEquals("17", ((TextView) list.getChildAt(0).findViewById(R.id.main_category_item_amount)).getText().toString());
        // Agreeing must also create the share root folder; the refusal test checks that it is
        // absent.
        assertTrue(new File(Helper.XSHARE_ROOT).isDirectory());
    }

    @Test
    public void refusingFinishesWithNothingInitialised() {
        App.prepare();
        Activity loading = App.launcher();
        // Clicking the dialog's negative button is the refusal; idling afterwards lets the click's
        // work run before the checks.
        App.dialog(R.string.install_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertTrue(loading.isFinishing());
        assertNull(shadowOf(loading).getNextStartedActivity());
        // Refusing must leave the warning_version preference unwritten.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(loading).contains("warning_version"));
        assertFalse(new File(Helper.XSHARE_ROOT).exists());
    }

    @Test
    public void aSecondStartSkipsTheAgreement() {
        // The first full start passes the agreement, so the launcher started next must show no
        // install dialog and lead on to the main screen.
        App.startFromLauncher();
        Activity loading = App.launcher();
        assertTrue(loading instanceof LoadingActivity);
        assertNull(App.dialog(R.string.install_title));
        assertTrue(App.follow(loading) instanceof MainActivity);
    }
}
