/*
 * Covers state around start-up: rebuilding records from downloads found on the card, migrating
 * what an older install left, the upgrade check and device registration, the boot receiver's
 * alarm, back handling across tabs, and fetching an account's favourites at login. Each test
 * starts from App.prepare, then seeds files on the card, provider rows or preferences before
 * launching, and checks providers, preferences, files and the stub server. The private helpers
 * build card copies, store rows, registered songs and the expected My resources texts.
 */
package com.xiaomi.xshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.contentprovider.XShareColumns;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.MultiRingtoneSetting;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/** A13 recovery, A14 migration, A15 start-up plumbing, A16 reboot, A17 back and exit, A18 favourites sync. */
@RunWith(XShareTestRunner.class)
public class StartupJobsTest {
    /**
     * The application context and its default preferences; tests write here before launching so
     * the app reads the seeded values.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void newProcess() {
        App.prepare();
    }

    /**
     * Copies a served file onto the card under xshare_downloads at the given path.
     */
    private static void copy(String served, String onCard) {
        App.put("xshare_downloads/" + onCard, served);
    }

    /**
     * Expected My resources texts in row order wallpaper, ring, fiction, music, then the SMS
     * favourite count appended to its fixed prefix.
     */
    private static String[] counts(String wallpaper, String ring, String fiction, String music, int sms) {
        return new String[] {wallpaper, ring, fiction, music, "收藏" + sms};
    }

    /** The server's id of a song of the music service, registered with its XML indented, as another client may. */
    private static String song(String id) throws Exception {
        // Every tag boundary becomes a newline and two spaces by replacing each >< pair, so the
        // server must accept indented XML.
        String xml = ("<root><Name>" + id + "</Name><Artist>Ann</Artist><Album>Blue</Album><Provider>baidu</Provider><Id>"
                + id + "</Id><MusicUrl>http://localhost:18765/files/music/baidu/" + id + ".mp3</MusicUrl></root>")
                .replace("><", ">\n  <");
        // Registers the song through the mp3.m_id call, with md5_str built from the id, and
        // returns the id the server replies with.
        return App.server("/api", "do=mp3.m_id&md5_str=md5" + id + "&xml_str=" + URLEncoder.encode(xml, "UTF-8"));
    }

    @Test
    public void aFreshAgreementRecoversTheDownloadsOnTheCard() throws Exception {
        // Card files are named title_id; the song's name carries the server id from song, and my
        // holiday.jpg has no id.
        copy("music/baidu/b101.mp3", "music/b101_" + song("b101") + ".mp3");
        copy("pic/1001.jpg", "wallpaper/Blue Lake_1001.jpg");
        copy("pic/1013.jpg", "wallpaper/Night City_1013.jpg");
        copy("pic/1002.jpg", "wallpaper/my holiday.jpg");
        copy("ring/2004.mp3", "ringtone/Old Phone_2004.mp3");
        copy("books/3001.txt", "fiction/The Quiet Harbour_3001.txt");
        // A book stored as a folder of chapters; recovery must make its first chapter readable
        // through the reader database.
        copy("books/3005/1.txt", "fiction/The Lantern Keeper_3005/1");
        Activity main = App.launch();
        // Recovery finishes asynchronously; the test waits for data_recovery_status to reach 2
        // before checking.
        App.waitFor(() -> prefs.getInt("data_recovery_status", 0) == 2);
        assertNotNull(new ReaderDatabaseAdapter(app).getFirstChapter(3005));
        // Three wallpapers are on the card but two are expected, so the one without an id is not
        // counted; likewise one ring, two books, one song.
        StartupScreens.waitForResources(main, counts("下载2收藏0", "下载1收藏0", "下载2收藏0", "下载1收藏0", 0));
    }

    /**
     * Builds a store row with isdownload 2 whose path is the card root plus the title and the
     * served file's extension, e.g. Blue Lake.jpg for pic/1001.jpg.
     */
    private static ContentValues download(long id, String type, String title, String file) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("type", type);
        row.put("isdownload", "2");
        row.put("nickname", title);
        row.put("url", "http://localhost:18765/files/" + file);
        row.put("path", new File(Helper.XSHARE_ROOT, title + file.substring(file.lastIndexOf('.'))).getPath());
        return row;
    }

    @Test
    public void anUpdateMovesTheOldDownloadsIntoTheirFoldersAndKeepsTheRingtone() throws Exception {
        // What the previous version left: downloads at the card's root with their rows, the phone's
        // ringtone on one of them, an interval setting and a book's date in the old form.
        copy("ring/2004.mp3", "Old Phone.mp3");
        // camera.jpg has no row, so the move must leave it at the root.
        copy("pic/1001.jpg", "Blue Lake.jpg");
        copy("pic/1002.jpg", "camera.jpg");
        ContentResolver resolver = app.getContentResolver();
        resolver.insert(XShareColumns.CONTENT_STORE_URI, download(2004, "ring", "Old Phone", "ring/2004.mp3"));
        resolver.insert(XShareColumns.CONTENT_STORE_URI, download(1001, "wallpaper", "Blue Lake", "pic/1001.jpg"));
        ContentValues book = new ContentValues();
        book.put("_id", 3001);
        book.put("type", "2");
        book.put("activetime", "Tue, 14 Nov 2023 22:13:20 GMT");
        resolver.insert(XShareColumns.CONTENT_FICTION_URI, book);
        // Ringtone slot 0 points at the root file, so moving the file must update this setting as
        // well.
        MultiRingtoneSetting.setRingtones(app, new ArrayList<>(Arrays.asList(
                new MultiRingtoneSetting.SettingInfo(Helper.XSHARE_ROOT + "/Old Phone.mp3", 0))));
        // Preferences as an earlier install left them: version 1000, recovery done, unid 77, and
        // the interval set to the third entry of the interval array.
        int[] intervals = app.getResources().getIntArray(R.array.wallpaper_select_type_long);
        prefs.edit().putBoolean("warning_version", true).putInt("data_recovery_status", 2)
                .putInt("last_version_preference", 1000).putInt("xshare_unid", 77)
                .putLong("auto_change_interval_preference", intervals[2]).commit();

        App.launch();
        File ring = new File(Helper.XSHARE_ROOT, "ringtone/Old Phone_2004.mp3");
        assertTrue(ring.isFile());
        // Both the store row and the ringtone slot must now point at the moved file.
        assertEquals(ring.getPath(), FavouriteUtil.getAbsolutePath(app, 2004));
        assertEquals(ring.getPath(), MultiRingtoneSetting.getCurrentSetting(app, 0));
        assertTrue(new File(Helper.XSHARE_ROOT, "wallpaper/Blue Lake_1001.jpg").isFile());
        assertTrue(new File(Helper.XSHARE_ROOT, "camera.jpg").isFile());
        // The stored interval equal to intervals[2] must turn into index 2.
        assertEquals(2, prefs.getInt("auto_change_select_preference", -1));
        try (Cursor c = resolver.query(XShareColumns.CONTENT_FICTION_URI, new String[] {"activetime"}, null, null, null)) {
            c.moveToFirst();
            // The old GMT string must come back in the yyyy-MM-dd HH:mm:ss form, formatted in the
            // test's default time zone.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), c.getString(0));
        }
        assertTrue(prefs.getInt("xshare_unid", 0) >= 1000); // registered anew
    }

    /**
     * Checks the upgrade dialog's notes, the device's registration and the connection report after
     * one launch.
     */
    @Test
    public void theStartChecksForAnUpgradeRegistersTheDeviceAndReportsItsConnection() throws Exception {
        Activity main = App.launch();
        App.waitFor(() -> App.dialog(R.string.upgrade_title) != null);
        // The notes come from the stub server's v1002 file in the device's language and are
        // trimmed before matching.
        String notes = new String(Files.readAllBytes(new File("stubs/server/data/files/update/xshare/xShare-v1002-"
                + main.getResources().getConfiguration().locale.getLanguage() + ".txt").toPath()), "UTF-8");
        String message = String.valueOf(shadowOf(App.dialog(R.string.upgrade_title)).getMessage());
        assertTrue(message, message.contains(notes.trim()));

        int unid = prefs.getInt("xshare_unid", 0);
        assertTrue(unid >= 1000);
        // The uuid saved in the preferences must map on the server to the same unid the app
        // stored.
        String uuid = URLEncoder.encode(prefs.getString("xshare-debug-internal", null), "UTF-8");
        assertEquals(unid, App.json("/api?do=request_unid&uuid=" + uuid).getInt("unid"));
        // The connection report arrives asynchronously; the test polls until WIFI is counted.
        App.waitFor(() -> App.json("/conntype").optInt("WIFI") > 0);
    }

    @Test
    public void withoutANetworkTheDeviceRegistersOnceOneIsBack() throws Exception {
        // With no network the unid stays 0 after launch; opening a home row after wifi returns
        // must register the device.
        App.setNetwork(0, null);
        Activity main = App.launch();
        assertEquals(0, prefs.getInt("xshare_unid", -1));
        App.setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        App.openHomeRow(main, 1);
        App.waitFor(() -> prefs.getInt("xshare_unid", 0) >= 1000);
    }

    @Test
    public void aRebootRegistersTheAutoWallpaperAlarmAgainWhenItIsOn() {
        int[] longs = app.getResources().getIntArray(R.array.wallpaper_select_type_long);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With the switch off, a boot must schedule no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Switch on, index 3 and the second interval: a boot must schedule an ELAPSED_REALTIME
        // alarm at that interval that fires the receiver's action with index 3.
        prefs.edit().putBoolean("auto_change_switch_preference", true).putInt("auto_change_index_preference", 3)
                .putLong("auto_change_interval_preference", longs[1]).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(longs[1], alarm.getIntervalMs());
        Intent fired = ((ShadowPendingIntent) shadowOf(alarm.operation)).getSavedIntent();
        assertEquals("com.xiaomi.xshare.AutoChangeWallpaperReceiver", fired.getAction());
        assertEquals(3, fired.getIntExtra("wallpaper_index", -1));
    }

    @Test
    public void backPopsFramesThenGoesHomeThenAsksBeforeLeaving() {
        Activity main = App.launch();
        Activity share = App.tab(main, 2);
        // The login frame opens inside My share; back closes it and stays on tab 2.
        share.findViewById(R.id.user_login).performClick();
        assertTrue(share.findViewById(R.id.login_account_frame).isShown());
        App.back(main);
        assertNull(share.findViewById(R.id.login_account_frame));
        assertEquals(2, ((TabActivity) main).getTabHost().getCurrentTab());

        // Switching tabs and returning, or tapping the current tab's own indicator, also closes
        // the frame.
        share.findViewById(R.id.user_login).performClick();
        App.tab(main, 3);
        App.tab(main, 2);
        assertNull(share.findViewById(R.id.login_account_frame));
        share.findViewById(R.id.user_login).performClick();
        ((TabActivity) main).getTabWidget().getChildTabViewAt(2).performClick();
        assertNull(share.findViewById(R.id.login_account_frame));

        // Back without a frame goes to tab 0; back there asks before quitting, where the negative
        // button keeps the activity and the positive one finishes it.
        App.back(main);
        assertEquals(0, ((TabActivity) main).getTabHost().getCurrentTab());
        App.back(main);
        App.dialogSaying(R.string.alter_dialog_quit_desc).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(main.isFinishing());
        App.back(main);
        App.dialogSaying(R.string.alter_dialog_quit_desc).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggingInBringsTheAccountsFavouritesOfEveryType() throws Exception {
        // A song that the demo user keeps as a favourite, from another phone.
        App.server("/api?do=add_favorite&uid=1&m_id=" + song("b102"), null);

        // A wallpaper kept on this phone only, before the login.
        ContentValues kept = new ContentValues();
        // A wallpaper kept only locally, with isdownload 1; after login it must have no type.
        kept.put("_id", 1005);
        kept.put("type", "wallpaper");
        kept.put("isdownload", "1");
        app.getContentResolver().insert(XShareColumns.CONTENT_STORE_URI, kept);

        Activity main = App.launch();
        // Before login only the local wallpaper counts as a favourite.
        assertArrayEquals(counts("下载0收藏1", "下载0收藏0", "下载0收藏0", "下载0收藏0", 0), StartupScreens.myResources(main));
        App.login(main, "demo", "demo123");
        // After login each type shows one favourite and SMS one; 1003 from the account gets type
        // 1, while the local 1005 loses its type.
        StartupScreens.waitForResources(main, counts("下载0收藏1", "下载0收藏1", "下载0收藏1", "下载0收藏1", 1));
        assertEquals("1", FavouriteUtil.getType(1003, app));
        assertNull(FavouriteUtil.getType(1005, app));
        // The song favoured from another phone must show type 1 on the music screens.
        assertEquals("1", MusicScreens.type(main, "b102"));
    }
}
