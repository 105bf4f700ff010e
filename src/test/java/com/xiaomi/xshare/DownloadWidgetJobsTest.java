/*
 * Drives the download manager and the home-screen widget end to end under Robolectric with native
 * graphics. Each test walks through the app's screens, notifications, broadcasts and alarms and
 * checks what a user would see. setUp prepares the app, makes alarms fire as the shadow clock
 * passes them, and installs a fake network that tearDown removes. The tests release that network's
 * requests one at a time and wait on conditions with App.waitFor, so each transfer step happens
 * only when a test allows it. Small helpers find the ongoing notification, open the manager
 * through it, tap row buttons and confirm dialogs, and idle the main looper after each click so
 * the screen shows its effect.
 */
package com.xiaomi.xshare;

import static com.xiaomi.xshare.WidgetScreens.rows;
import static com.xiaomi.xshare.WidgetScreens.shown;
import static com.xiaomi.xshare.WidgetScreens.tap;
import static com.xiaomi.xshare.WidgetScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.xiaomi.xshare.common.Helper;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** D1–D3: the download manager's screen and notifications; G1–G5: the home-screen widget. */
@RunWith(XShareTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadWidgetJobsTest {
    /**
     * The wallpaper's and the ringtone's file names as they appear in manager rows, in
     * notification text and under the download root, so one constant serves all three checks.
     */
    private static final String WALLPAPER = "Blue Lake_1001.jpg";
    private static final String RING = "Old Phone_2004.mp3";

    /**
     * Fake server connection installed for each test; requests go through only when a test calls
     * letOneGo, its waiting count says how many are held, failing makes released requests fail,
     * and asked records the requested paths in order.
     */
    private WidgetScreens.Network network;

    @Before
    public void setUp() {
        // Runs before the alarm and network setup so each test starts from a prepared app.
        App.prepare();
        ShadowAlarmManager.setAutoSchedule(true); // alarms fire when the clock passes them
        network = WidgetScreens.Network.install();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Undoes install so the next test's setUp starts from its own network.
        network.uninstall();
    }

    /** Opens the download manager screen from the ongoing notification. */
    private static ListView openManager() throws Exception {
        // Assumes a download is running: with no ongoing notification, ongoing() returns null and
        // this line throws NullPointerException.
        ongoing().contentIntent.send();
        // The activity the content intent started is the manager; its list has a header row at
        // position 0 with the pause-all and cancel-all buttons, then one row per task in queue
        // order.
        return WidgetScreens.opened().findViewById(R.id.download_tasks_listview);
    }

    private static Notification ongoing() {
        // Returns the first notification carrying FLAG_ONGOING_EVENT, or null; the failure
        // notification lacks the flag, which is how the tests tell a running download from one
        // that has ended.
        for (Notification n : WidgetScreens.notifications()) {
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) return n;
        }
        return null;
    }

    private static void click(ListView list, int row, int id) {
        // The row index counts the list's children, so row 0 is the header; idling after the click
        // lets the manager's posted updates land before the next assertion reads the rows.
        list.getChildAt(row).findViewById(id).performClick();
        App.idle();
    }

    private static void confirm(int messageRes) {
        // Looks up the dialog titled with the app name, checks that its message is the expected
        // string, and only then presses the positive button.
        String message = WidgetScreens.app().getString(messageRes);
        AlertDialog dialog = App.dialog(R.string.app_name);
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /**
     * D1: the manager screen pauses, resumes and cancels one task or all; the ongoing notification
     * goes with the last task, and a later download has one of its own.
     */
    @Test
    public void managerScreenPausesResumesAndCancelsTasks() throws Exception {
        // Song at position 3 of the first music category, opened first so its download can be
        // queued after the two widget items.
        Activity music = MusicScreens.openMusic();
        Activity song = MusicScreens.openDetail(music, MusicScreens.openCategory(music, 0), 3);
        WidgetScreens.place();
        Activity wallpaper = WidgetScreens.openDetail(R.id.widget_wallpaper_show);
        // Downloads are queued wallpaper, ringtone, song; only the first gets a transfer, so the
        // other two wait, which the notification reports as two more waiting.
        wallpaper.findViewById(R.id.download_text).performClick();
        Activity ring = WidgetScreens.openDetail(R.id.widget_ringtone_show);
        ring.findViewById(R.id.download_text).performClick();
        song.findViewById(R.id.download_text).performClick();
        // Started services run only when asked, so each round of the wait runs them again until
        // the notification shows the waiting count.
        App.waitFor(() -> { App.runStartedServices(); return ongoing() != null && WidgetScreens.texts(ongoing()).contains("2个"); });
        assertEquals(WALLPAPER + "、还有2个等待下载||", WidgetScreens.texts(ongoing()));

        ListView list = openManager();
        // The song's name comes from the server feed, so only its prefix and waiting state are
        // checked before the row joins the expected list.
        String songRow = rows(list).get(3);
        assertTrue(songRow, songRow.startsWith("海风_") && songRow.endsWith("|等待中|等待|"));
        List<String> rows = List.of("全部暂停|全部取消|", WALLPAPER + "|下载中 0% |暂停|", RING + "|等待中|等待|", songRow);
        assertEquals(rows, rows(list));
        click(list, 2, R.id.download_task_item_action_text); // a waiting task has no action
        assertEquals(rows, rows(list));
        // Pausing the running task flips its row to paused with a resume action at once, before
        // the network has let its request end.
        click(list, 1, R.id.download_task_item_action_text);
        assertEquals(WALLPAPER + "|已暂停|继续|", rows(list).get(1));
        network.letOneGo(); // the paused transfer stops, and the waiting one starts
        App.waitFor(() -> rows(list).get(2).equals(RING + "|下载中 0% |暂停|"));
        // Resuming while the ringtone holds the transfer puts the wallpaper back in the queue as
        // waiting rather than restarting it.
        click(list, 1, R.id.download_task_item_action_text);
        assertEquals(WALLPAPER + "|等待中|等待|", rows(list).get(1));

        // The header button toggles: pause-all pauses the running and waiting tasks alike and its
        // label becomes start-all; pressing it again brings the pause-all label back.
        click(list, 0, R.id.download_stop_or_start);
        String paused = songRow.replace("等待中|等待", "已暂停|继续");
        assertEquals(List.of("全部开始|全部取消|", WALLPAPER + "|已暂停|继续|", RING + "|已暂停|继续|", paused), rows(list));
        click(list, 0, R.id.download_stop_or_start);
        assertEquals("全部暂停|全部取消|", rows(list).get(0));

        // Tapping a task row asks whether to delete the task and its file; the negative button
        // leaves all four rows.
        list.performItemClick(list.getChildAt(2), 2, 0);
        App.dialog(R.string.app_name).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(4, rows(list).size());
        list.performItemClick(list.getChildAt(2), 2, 0);
        // Confirming removes the ringtone task, and its detail page's download button becomes
        // visible and enabled again, so the same item can be queued anew.
        confirm(R.string.download_delete_task_and_file);
        assertEquals("任务已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(list).size());
        assertEquals(View.VISIBLE, ring.findViewById(R.id.download_text).getVisibility());
        assertTrue(ring.findViewById(R.id.download_text).isEnabled());

        // Cancel-all asks with the cancel message; the two remaining tasks go, the toast counts
        // them, the partial wallpaper file is removed and no notification is left.
        click(list, 0, R.id.download_cancel);
        confirm(R.string.download_cancel);
        App.waitFor(() -> rows(list).isEmpty());
        assertEquals("已删除2个任务", ShadowToast.getTextOfLatestToast());
        assertTrue(wallpaper.findViewById(R.id.download_text).isEnabled());
        assertFalse(new File(Helper.XSHARE_ROOT, "wallpaper/" + WALLPAPER).exists());
        App.idle();
        assertEquals(List.of(), WidgetScreens.notifications());

        // It waits for the cancelled transfers to end, then runs.
        wallpaper.findViewById(R.id.download_text).performClick();
        App.runStartedServices();
        // Each round releases one held request of the cancelled transfers, if any, until the new
        // download's ongoing notification appears.
        App.waitFor(() -> {
            if (ongoing() != null) return true;
            if (network.waiting() > 0) network.letOneGo();
            return false;
        });
        // A single notification, the new download's, with no waiting count, shows that the
        // cancelled tasks left nothing behind.
        assertEquals(List.of(WALLPAPER + "||"), WidgetScreens.notifications().stream().map(WidgetScreens::texts).toList());
        // Releases requests until the transfer ends and the ongoing notification goes; the file
        // then exists in the wallpaper folder.
        App.waitFor(() -> { network.letOneGo(); return ongoing() == null; });
        assertTrue(new File(Helper.XSHARE_ROOT, "wallpaper/" + WALLPAPER).isFile());
    }

    /**
     * D2: the ongoing notification while a song downloads; each failed candidate gives way to the
     * next, then the failure notification; done, the song's page gets its file.
     */
    @Test
    public void notificationsFollowADownloadThroughItsCandidates() throws Exception {
        Activity music = MusicScreens.openMusic();
        Activity page = MusicScreens.openDetail(music, MusicScreens.openCategory(music, 0), 3);
        page.findViewById(R.id.download_text).performClick();
        App.waitFor(() -> { App.runStartedServices(); return ongoing() != null; });
        // Notification text fields are joined with '|', so the first field is the file name, used
        // later for the saved path.
        String name = WidgetScreens.texts(ongoing()).split("\\|")[0];
        assertTrue(name, name.startsWith("海风_"));

        // With failing set, each released request fails; the service moves on to the next
        // candidate, and a second entry in asked marks that move while the same ongoing
        // notification stays.
        network.failing = true;
        network.letOneGo();
        App.waitFor(() -> { App.runStartedServices(); return network.asked.size() == 2; });
        assertEquals(name + "||", WidgetScreens.texts(ongoing()));
        network.letOneGo();
        // After the second failure no candidate is left: the ongoing notification goes and a
        // failure notification replaces it; asked holds both candidate paths in the order tried.
        App.waitFor(() -> ongoing() == null && !WidgetScreens.notifications().isEmpty());
        assertEquals(List.of("/files/music/baidu/b103-hq.mp3", "/files/music/baidu/b103.mp3"), network.asked);
        Notification failed = WidgetScreens.notifications().get(0);
        assertEquals(name + "|下载失败|", WidgetScreens.texts(failed));
        assertTrue(page.findViewById(R.id.download_text).isEnabled());
        // Sending the failure notification's content intent clears it.
        failed.contentIntent.send();
        App.idle();
        assertTrue(WidgetScreens.notifications().isEmpty());

        // With the network healthy the test releases two requests up front; the detail page's
        // apply button becoming visible marks the finished download.
        network.failing = false;
        page.findViewById(R.id.download_text).performClick();
        network.letOneGo();
        network.letOneGo();
        App.waitFor(() -> { App.runStartedServices(); return page.findViewById(R.id.apply_text).getVisibility() == View.VISIBLE; });
        assertTrue(new File(Helper.XSHARE_ROOT, "music/" + name).isFile());
        assertTrue(WidgetScreens.notifications().isEmpty());
    }

    /** D2's rule: a file the SD card refuses fails with the card's own text. */
    @Test
    public void aDownloadTheSdCardRefusesFailsWithItsOwnText() throws Exception {
        WidgetScreens.place();
        Activity page = WidgetScreens.openDetail(R.id.widget_ringtone_show);
        // Replaces the ringtone folder with a plain file of the same name, so the download cannot
        // create its target and fails with the SD-card text rather than the general failure text.
        File folder = new File(Helper.XSHARE_ROOT, "ringtone");
        folder.delete();
        assertTrue(folder.createNewFile());
        page.findViewById(R.id.download_text).performClick();
        network.letOneGo();
        App.waitFor(() -> { App.runStartedServices(); return ongoing() == null && !WidgetScreens.notifications().isEmpty(); });
        assertEquals(RING + "|下载失败，请检查SD卡|", WidgetScreens.texts(WidgetScreens.notifications().get(0)));
        assertTrue(page.findViewById(R.id.download_text).isEnabled());
    }

    /** D3: with the setting on, losing Wi-Fi pauses the downloads and says so. */
    @Test
    public void losingWifiPausesDownloadsWhenTheSettingAsks() throws Exception {
        // Started from the launcher so the tab host's settings tab can be reached later in the
        // test.
        TabActivity main = (TabActivity) App.startFromLauncher();
        WidgetScreens.place();
        WidgetScreens.openDetail(R.id.widget_wallpaper_show).findViewById(R.id.download_text).performClick();
        WidgetScreens.openDetail(R.id.widget_ringtone_show).findViewById(R.id.download_text).performClick();
        App.runStartedServices();
        ListView list = openManager();

        wifi(false); // the setting is off: nothing happens
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("WLAN"));
        assertEquals(WALLPAPER + "|下载中 0% |暂停|", rows(list).get(1));
        wifi(true);

        // The first row of tab 3 opens settings, and the switch turns on pausing downloads when
        // Wi-Fi drops.
        main.getTabHost().setCurrentTab(3);
        ListView more = main.getCurrentActivity().findViewById(R.id.more_list_view);
        more.performItemClick(more.getChildAt(0), 0, 0);
        App.follow(main.getCurrentActivity()).findViewById(R.id.pause_download_while_wifi_disconnection_swith).performClick();
        wifi(false);
        // The toast counts both tasks, the running one and the waiting one, and the rows show both
        // paused with the header offering start-all.
        assertEquals("WLAN已断开，2个下载已暂停", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("全部开始|全部取消|", WALLPAPER + "|已暂停|继续|", RING + "|已暂停|继续|"), rows(list));
    }

    private static void wifi(boolean on) {
        // Sets the active network type; the CONNECTIVITY_ACTION broadcast is what tells receivers
        // of the change, and idling runs them before returning.
        App.setNetwork(on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, on ? "WIFI" : "MOBILE");
        WidgetScreens.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.idle();
    }

    /** G1: the panels of the server's feed, one tab after another. */
    @Test
    public void widgetShowsTheFeedsPanelsByTab() {
        WidgetScreens.app().sendBroadcast(new Intent("com.xiaomi.xshare.widget.ringtone_select"));
        App.idle(); // not on the home screen yet: ignored
        // An interval of -1 is what the tests read as no alarm with that action, so the widget has
        // not scheduled its refresh.
        assertEquals(-1, WidgetScreens.alarmInterval("com.xiaomi.xshare.widget.resource_update"));

        WidgetScreens.place();
        // Each show switches the panel; only the shown tab's operation button is visible, so the
        // checks also confirm the previous tab's controls are gone.
        WidgetScreens.show(R.id.widget_wallpaper_show);
        assertTrue(shown(R.id.widget_operation_wallpaper));
        assertEquals(R.drawable.widget_wallpaper_apply, WidgetScreens.picture(R.id.widget_wallpaper_operation_img));
        WidgetScreens.show(R.id.widget_ringtone_show);
        assertEquals("Old Phone|歌手：xShare team|", text(R.id.widget_ringtone_name) + "|" + text(R.id.widget_ringtone_author) + "|");
        assertFalse(shown(R.id.widget_operation_wallpaper) || shown(R.id.widget_wallpaper_img));
        WidgetScreens.show(R.id.widget_fiction_show);
        assertEquals("《The Lantern Keeper》|作者：xShare team|", text(R.id.widget_fiction_name) + "|" + text(R.id.widget_fiction_author) + "|");
        assertFalse(shown(R.id.widget_operation_ringtone));
        WidgetScreens.show(R.id.widget_wallpaper_show);
        assertTrue(shown(R.id.widget_operation_wallpaper) && !shown(R.id.widget_operation_fiction));
    }

    /** G2: apply downloads the wallpaper first and sets it; restore puts back the old one within a minute. */
    @Test
    public void widgetAppliesTheWallpaperAndRestoresItWithinAMinute() {
        WidgetScreens.place();
        WidgetScreens.show(R.id.widget_wallpaper_show);
        // Keeps the current wallpaper bitmap to compare against after restore.
        Bitmap before = ((BitmapDrawable) WidgetScreens.app().getWallpaper()).getBitmap();
        // The first tap starts the download, with the progress bar shown.
        tap(R.id.widget_wallpaper_operation_img);
        assertTrue(shown(R.id.widget_progressbar));
        tap(R.id.widget_wallpaper_operation_img); // disabled while it works
        network.letOneGo();
        App.runStartedServices();
        App.waitFor(() -> shown(R.id.widget_operation_wallpaper));
        assertEquals(R.drawable.widget_wallpaper_restore, WidgetScreens.picture(R.id.widget_wallpaper_operation_img));
        File file = new File(Helper.XSHARE_ROOT, "wallpaper/" + WALLPAPER);
        // 480 is the width of the applied image; one request shows the ignored second tap started
        // no other download.
        assertEquals(480, Host.Wallpaper.current.getWidth());
        assertEquals(1, network.asked.size());

        // Restore puts back the bitmap saved before applying, and the icon returns to apply.
        tap(R.id.widget_wallpaper_operation_img);
        assertTrue(Host.Wallpaper.current.sameAs(before));
        assertEquals(R.drawable.widget_wallpaper_apply, WidgetScreens.picture(R.id.widget_wallpaper_operation_img));

        tap(R.id.widget_wallpaper_operation_img); // now from the downloaded file
        assertEquals(480, Host.Wallpaper.current.getWidth());
        // Still one request: the second apply took the saved file.
        assertEquals(1, network.asked.size());
        assertTrue(file.isFile());
        // Sixty seconds after applying, the restore option lapses and the icon returns to apply.
        WidgetScreens.pass(Duration.ofSeconds(60));
        assertEquals(R.drawable.widget_wallpaper_apply, WidgetScreens.picture(R.id.widget_wallpaper_operation_img));
        tap(R.id.widget_wallpaper_operation_img); // applies again rather than restoring
        assertEquals(R.drawable.widget_wallpaper_restore, WidgetScreens.picture(R.id.widget_wallpaper_operation_img));
    }

    /**
     * Set by the test and read inside the media-info provider; volatile so a change is seen
     * whichever thread calls the provider.
     */
    private static volatile boolean streams;

    /** G3: play and stop the ringtone; a broken stream shows the error and retries in 5 s. */
    @Test
    public void widgetPlaysAndStopsTheRingtoneAndRetriesAfterANetworkError() {
        streams = true;
        // the phone's player: the stream plays for 30 s, or can't be opened while the network fails
        List<String> played = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // The data source is read by reflection from the shadow's key, so played records every
            // URL or path the player was given, in order.
            played.add(ReflectionHelpers.getField(ds, "dataSource"));
            return streams ? new ShadowMediaPlayer.MediaInfo(30000, 0) : null;
        });
        WidgetScreens.place();
        WidgetScreens.show(R.id.widget_ringtone_show);
        assertEquals(R.drawable.widget_ringtone_play, WidgetScreens.picture(R.id.widget_ringtone_operation_img));
        tap(R.id.widget_ringtone_operation_img);
        App.waitFor(() -> played.size() == 1 && WidgetScreens.picture(R.id.widget_ringtone_operation_img) == R.drawable.widget_ringtone_pause);
        // The stream URL carries a unid query parameter; only the prefix is checked because that
        // value is not fixed.
        assertTrue(played.get(0), played.get(0).startsWith("http://localhost:18765/files/ring/2004.mp3?unid="));
        tap(R.id.widget_ringtone_operation_img);
        App.waitFor(() -> WidgetScreens.picture(R.id.widget_ringtone_operation_img) == R.drawable.widget_ringtone_play);

        // With streams false the player cannot open the source: the name field shows the error
        // text and a 5000 ms alarm is set to bring the panel back.
        streams = false;
        tap(R.id.widget_ringtone_operation_img);
        App.waitFor(() -> text(R.id.widget_ringtone_name).equals("网络错误"));
        assertEquals(5000, WidgetScreens.alarmInterval("com.xiaomi.xshare.widget.ringtone_select"));
        // After five seconds the alarm has fired: the name returns, the alarm is gone and the play
        // icon shows.
        WidgetScreens.pass(Duration.ofSeconds(5));
        assertEquals("Old Phone", text(R.id.widget_ringtone_name));
        assertEquals(-1, WidgetScreens.alarmInterval("com.xiaomi.xshare.widget.ringtone_select"));
        assertEquals(R.drawable.widget_ringtone_play, WidgetScreens.picture(R.id.widget_ringtone_operation_img));

        Activity page = WidgetScreens.openDetail(R.id.widget_ringtone_show); // once downloaded, it plays the file
        page.findViewById(R.id.download_text).performClick();
        network.letOneGo();
        App.waitFor(() -> { App.runStartedServices(); return page.findViewById(R.id.apply_text).getVisibility() == View.VISIBLE; });
        streams = true;
        tap(R.id.widget_ringtone_operation_img);
        String file = new File(Helper.XSHARE_ROOT, "ringtone/" + RING).getPath();
        // Three plays in all: the stream, the failed stream, then the downloaded file's path
        // rather than a URL.
        App.waitFor(() -> played.size() == 3 && played.get(2).equals(file));
    }

    /** G4: the picture (or the book's row) opens the item's screen. */
    @Test
    public void widgetOpensTheItemsScreen() {
        WidgetScreens.place();
        // Each panel's picture opens its item's detail screen, whose title is the item's name
        // without the id suffix.
        assertEquals("Blue Lake", title(WidgetScreens.openDetail(R.id.widget_wallpaper_show)));
        assertEquals("Old Phone", title(WidgetScreens.openDetail(R.id.widget_ringtone_show)));
        assertEquals("The Lantern Keeper", title(WidgetScreens.openDetail(R.id.widget_fiction_show)));

        App.newProcess(); // the process died: nothing to show yet
        tap(R.id.widget_resource_operation);
        assertNull(WidgetScreens.opened());
    }

    private static String title(Activity a) {
        // Assumes the screen has a frame_title TextView; without one this throws
        // NullPointerException.
        return ((TextView) a.findViewById(R.id.frame_title)).getText().toString();
    }

    /** G5: offline the widget retries hourly; online it loads and refreshes every six hours. */
    @Test
    public void widgetRetriesHourlyOfflineAndRefreshesEverySixHours() {
        // The widget starts with no network, so its first load fails and it keeps retrying.
        App.setNetwork(0, null);
        WidgetScreens.place();
        String update = "com.xiaomi.xshare.widget.resource_update";
        // 3600000 ms is one hour; 21600000 ms below is six hours.
        assertEquals(3600000, WidgetScreens.alarmInterval(update));
        // An hour passes offline: the retry fires, keeps the hourly interval, and the progress bar
        // stays since nothing loaded.
        WidgetScreens.pass(Duration.ofHours(1));
        assertEquals(3600000, WidgetScreens.alarmInterval(update));
        assertTrue(shown(R.id.widget_progressbar));

        // Online, the next hourly retry loads the feed and reschedules at six hours.
        App.setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        WidgetScreens.pass(Duration.ofHours(1));
        assertEquals(21600000, WidgetScreens.alarmInterval(update));
        WidgetScreens.show(R.id.widget_wallpaper_show);

        App.setNetwork(0, null); // offline again: the panel stays, the next try is in an hour
        // The six-hour refresh fails offline: the interval drops back to an hour but the loaded
        // panel stays shown.
        WidgetScreens.pass(Duration.ofHours(6));
        assertEquals(3600000, WidgetScreens.alarmInterval(update));
        assertTrue(shown(R.id.widget_operation_wallpaper));
    }
}
