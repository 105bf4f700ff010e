/*
 * Drives the app's shell screens from the launcher: each test starts MainActivity with
 * App.startFromLauncher, switches tabs or taps list rows, and checks texts, started intents,
 * toasts, dialogs, alarms and stored settings against the resources and the stub server. Expected
 * wording goes through str, so the checks follow whatever the string resources hold. Lists and
 * screens are read as flat text lists through ShellScreens.texts. The network switch in
 * ShellScreens is shared across tests: ShellScreens.offline(true) cuts the server off, and the
 * @After method turns it back on.
 */
package com.xiaomi.xshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import com.xiaomi.common2.downloadmanager.AppSettings;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.MusicMyFavouriteActivity;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.framewrap.music.OnlineMusicActivity;
import com.xiaomi.xshare.framewrap.ringtone.LocalRingtoneActivity;
import com.xiaomi.xshare.framewrap.sms.LocalSmsActivity;
import com.xiaomi.xshare.framewrap.sms.OnlineSmsActivity;
import com.xiaomi.xshare.framewrap.wallpaper.LocalWallpaperActivity;
import com.xiaomi.xshare.framewrap.wallpaper.OnlineWallpaperActivity;
import com.xiaomi.xshare.util.XShareSettings;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** A2, A3, A4, A8, A9: the home, My resources, My share and More tabs, and the settings. */
@RunWith(XShareTestRunner.class)
public class ShellJobsTest {

    /**
     * JUnit runs this after every test, passed or failed, so a test that went offline does not
     * leave the next one without the stub server.
     */
    @After
    public void online() {
        ShellScreens.offline(false);
    }

    /**
     * Resolves a string resource through the running application, so expectations use the resource
     * text rather than copied literals.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void homeListsTheServersCountsAndFooterAndOpensEachOnlineScreen() {
        Activity main = App.startFromLauncher();
        Activity home = ((TabActivity) main).getCurrentActivity();
        ListView list = home.findViewById(R.id.category_List_view);
        // Waiting for 11 texts waits for the server's counts: five category names each followed by
        // its count, music showing an infinity sign rather than a number, then the footer line.
        // Asserting before the counts arrive would see a shorter list.
        App.waitFor(() -> ShellScreens.texts(list).size() == 11);
        assertEquals(List.of(str(R.string.wallpaper), "17", str(R.string.ringtone), "6", str(R.string.fiction), "5",
                str(R.string.music), "\u221e", str(R.string.sms), "17",
                "xShare: wallpapers, ringtones, music, fiction and texts to share"), ShellScreens.texts(list));
        // Rows 0, 3 and 4 open the wallpaper, music and texts screens; each tap is followed with
        // App.follow before the next one.
        App.tapRow(list, 0);
        assertTrue(App.follow(home) instanceof OnlineWallpaperActivity);
        App.tapRow(list, 3);
        assertTrue(App.follow(home) instanceof OnlineMusicActivity);
        App.tapRow(list, 4);
        assertTrue(App.follow(home) instanceof OnlineSmsActivity);
    }

    @Test
    public void homeWithoutTheServerToastsAndKeepsTheRowsBlank() {
        ShellScreens.offline(true);
        Activity main = App.startFromLauncher();
        ListView list = ((TabActivity) main).getCurrentActivity().findViewById(R.id.category_List_view);
        // The failed request shows not_network_error as a toast. The list then holds only the
        // category names and music's infinity sign, which therefore does not depend on the server.
        App.waitFor(() -> str(R.string.not_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(str(R.string.wallpaper), str(R.string.ringtone), str(R.string.fiction),
                str(R.string.music), "\u221e", str(R.string.sms)), ShellScreens.texts(list));
    }

    @Test
    public void myResourcesCountsWhatIsOnThePhoneAndOpensEachLocalList() {
        Activity main = App.startFromLauncher();
        Activity mine = App.tab(main, 1);
        ListView list = mine.findViewById(R.id.myresource_List_view);
        // Before login the wallpaper row starts nothing, and the fiction row asks for a reader;
        // its dialog is dismissed with the negative button.
        App.tapRow(list, 0);
        assertNull(shadowOf(mine).getNextStartedActivity());
        App.tapRow(list, 2);
        App.dialogSaying(R.string.install_reader).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        App.login(main, "demo", "demo123");
        // myresource_item_num is filled with two padded numbers, " 0   " and " 1 ", for the
        // wallpaper, ringtone and fiction rows; music gets " 0   " and " 0 ", and texts use
        // myresource_sms_num with " 1 ". The list is polled because the counts arrive after login.
        String favourite = String.format(str(R.string.myresource_item_num), " 0   ", " 1 ");
        App.waitFor(() -> ShellScreens.myResources(main).equals(List.of(str(R.string.wallpaper), favourite,
                str(R.string.ringtone), favourite, str(R.string.fiction), favourite, str(R.string.music),
                String.format(str(R.string.myresource_item_num), " 0   ", " 0 "), str(R.string.sms),
                String.format(str(R.string.myresource_sms_num), " 1 "))));
        App.tapRow(list, 0);
        assertTrue(App.follow(mine) instanceof LocalWallpaperActivity);
        App.tapRow(list, 1);
        assertTrue(App.follow(mine) instanceof LocalRingtoneActivity);
        // With App.installReader(11) the fiction row still gets the install_compatible_reader
        // dialog; after App.installReader(12) it starts the reader's com.xiaomi.reader.ListBooks
        // action instead.
        App.installReader(11);
        App.tapRow(list, 2);
        App.dialogSaying(R.string.install_compatible_reader).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.installReader(12);
        App.tapRow(list, 2);
        assertEquals("com.xiaomi.reader.ListBooks", shadowOf(mine).getNextStartedActivity().getAction());
        App.tapRow(list, 3);
        // The music row opens the favourites list with the com.xiaomi.xshare.start extra set to
        // true.
        Activity music = App.follow(mine);
        assertTrue(music instanceof MusicMyFavouriteActivity);
        assertTrue(music.getIntent().getBooleanExtra("com.xiaomi.xshare.start", false));
        App.tapRow(list, 4);
        assertTrue(App.follow(mine) instanceof LocalSmsActivity);
    }

    @Test
    public void myShareShowsTheAccountItsShareCountsRefreshesAndOpensTheLists() {
        Activity main = App.startFromLauncher();
        ActivityWithFrame share = (ActivityWithFrame) App.tab(main, 2);
        // Logged out, the tab shows only the register and login prompts, the login action and the
        // help text.
        assertEquals(List.of(str(R.string.register_account), str(R.string.login), str(R.string.my_sharing_action_login),
                str(R.string.myshare_helper)), ShellScreens.texts(share));
        App.login(main, "demo", "demo123");
        ListView list = share.findViewById(R.id.user_sharing_list_view);
        // The expected numbers are taken from the server's own shared info for uid 1 with regular
        // expressions, so the test follows whatever download_num and favorite_num the stub data
        // holds. downloads is parsed as a long so it can be incremented below.
        String info = App.server("/shared/info?uid=1", null);
        long downloads = Long.parseLong(info.replaceAll("(?s).*\"download_num\": ?\"(\\d+)\".*", "$1"));
        String favourites = info.replaceAll("(?s).*\"favorite_num\": ?\"(\\d+)\".*", "$1");
        App.waitFor(() -> ShellScreens.texts(share).equals(List.of("Demo(" + str(R.string.user_logout) + ")",
                String.format(str(R.string.myshare_resource_info), downloads, favourites), str(R.string.my_sharing_action_login),
                str(R.string.my_wallpaper), "(3)", str(R.string.my_ringtone), "(1)", str(R.string.my_fiction), "(1)",
                str(R.string.my_sms), "(5)")));
        App.waitFor(() -> ((ImageView) share.findViewById(R.id.user_image)).getDrawable() != null);

        App.server("/api?do=add_download&m_id=1002", null); // someone downloads one of the shares
        // The refresh button must fetch the info again: the expected line is the same format with
        // downloads + 1 and favourites unchanged, so a download_num of 40 must then show 41.
        App.tap(share, R.id.user_resource_refresh);
        App.waitFor(() -> ShellScreens.texts(share).contains(
                String.format(str(R.string.myshare_resource_info), downloads + 1, favourites)));
        App.tapRow(list, 2);
        assertEquals(26, share.peek().getId());
    }

    @Test
    public void moreRecommendsTheAppOpensTheSiteAndAboutAndUpgrades() throws Exception {
        Activity main = App.startFromLauncher();
        App.waitFor(() -> App.dialog(R.string.upgrade_title) != null); // the check at start
        // The start-up upgrade dialog is declined here; the same title appears again after the
        // check row is tapped below.
        App.dialog(R.string.upgrade_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity more = App.tab(main, 3);
        ListView list = more.findViewById(R.id.more_list_view);
        // Six rows give seven texts, because the upgrade check row carries the current version as
        // a second line.
        App.waitFor(() -> list.getChildCount() == 6);
        assertEquals(List.of(str(R.string.more_setings), str(R.string.more_advice), str(R.string.recommend_friend),
                str(R.string.more_recomend), str(R.string.upgrade_check), String.format(str(R.string.current_version), 1.001f),
                str(R.string.more_about)), ShellScreens.texts(list));

        // Row 2 recommends the app by SMS: the intent has the mms-sms type and recommend_msg as
        // sms_body.
        App.tapRow(list, 2);
        Intent sms = shadowOf(more).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(str(R.string.recommend_msg), sms.getStringExtra("sms_body"));
        // Row 3 opens the recommendation page served by the stub server at localhost:18765.
        App.tapRow(list, 3);
        WebView site = App.follow(more).findViewById(R.id.front_webview);
        assertEquals("http://localhost:18765/files/recommend/index.htm", shadowOf(site).getLastLoadedUrl());
        // The first visit to About shows local_about in the front web view while the back web view
        // loads the copy saved under XSHARE_ROOT; the test waits for that load and checks the file
        // now exists.
        App.tapRow(list, 5);
        Activity about = App.follow(more);
        assertEquals(str(R.string.local_about), shadowOf((WebView) about.findViewById(R.id.front_webview)).getLastLoadedUrl());
        WebView stored = about.findViewById(R.id.back_webview);
        App.waitFor(() -> shadowOf(stored).getLastLoadedUrl() != null);
        assertEquals("file://" + Helper.XSHARE_ROOT + "/about/index.htm", shadowOf(stored).getLastLoadedUrl());
        assertTrue(new File(Helper.XSHARE_ROOT, "about/index.htm").isFile());

        // Accepting the upgrade from the check row downloads the package and hands it to the
        // installer; the installer's file must hold the same bytes as the stub's xShare-94.apk.
        App.tapRow(list, 4);
        App.waitFor(() -> App.dialog(R.string.upgrade_title) != null);
        App.dialog(R.string.upgrade_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] install = new Intent[1];
        App.waitFor(() -> (install[0] = shadowOf(more).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/update/xshare/xShare-94.apk").toPath()),
                Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    @Test
    public void moreFallsBackToTheChooserKeepsTheAboutPageAndReportsAFailedCheck() {
        Activity main = App.startFromLauncher();
        Activity more = App.tab(main, 3);
        ListView list = more.findViewById(R.id.more_list_view);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no SMS app
        // With activity checks on and only the system chooser registered, the recommend row falls
        // back to ACTION_CHOOSER around an intent whose EXTRA_TEXT is recommend_msg.
        ShellScreens.systemChooser();
        App.tapRow(list, 2);
        Intent chooser = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(str(R.string.recommend_msg),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Once the first visit has stored the about page, a second visit loads the stored file
        // straight into the front web view.
        App.tapRow(list, 5);
        WebView stored = App.follow(more).findViewById(R.id.back_webview);
        App.waitFor(() -> shadowOf(stored).getLastLoadedUrl() != null);
        App.tapRow(list, 5);
        assertEquals("file://" + Helper.XSHARE_ROOT + "/about/index.htm",
                shadowOf((WebView) App.follow(more).findViewById(R.id.front_webview)).getLastLoadedUrl());

        // Offline, the upgrade check reports disconnected as a toast.
        ShellScreens.offline(true);
        App.tapRow(list, 4);
        App.waitFor(() -> str(R.string.disconnected).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsRegisterTheWallpaperAlarmOnLeavingAndKeepTheSwitches() {
        Activity main = App.startFromLauncher();
        Activity more = App.tab(main, 3);
        ListView list = more.findViewById(R.id.more_list_view);
        App.tapRow(list, 0);
        Activity settings = App.follow(more);
        ((CheckBox) settings.findViewById(R.id.autochange_wallpaper_switch)).performClick();
        assertEquals(str(R.string.autochange_wallpaper_start), ShadowToast.getTextOfLatestToast());
        ((Spinner) settings.findViewById(R.id.autochange_wallpaper_select)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.pause_download_while_wifi_disconnection_swith)).performClick();
        ((CheckBox) settings.findViewById(R.id.auto_download_album_in_no_wifi_swith)).performClick();
        ((CheckBox) settings.findViewById(R.id.auto_download_lyric_in_wifi_swith)).performClick();
        // Flipping the switches registers no alarm by itself; idling first lets any posted work
        // run before that check.
        App.idle();
        assertTrue(alarms().isEmpty());
        // Leaving the screen is what registers the alarm: exactly one ELAPSED_REALTIME alarm for
        // the auto-change receiver, repeating every 3600000 ms, one hour.
        App.back(settings);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarms.get(0).getType());
        assertEquals(3600000, alarms.get(0).getIntervalMs());
        // All five choices are stored. One click leaves the lyric switch false, so it starts out
        // true, while the others end true.
        assertTrue(XShareSettings.getAutoChangeSwitchStatus(settings));
        assertEquals(2, XShareSettings.getAutoChangeSelectStatus(settings));
        assertTrue(AppSettings.getPauseDownloadWhenWifiDisconnected());
        assertTrue(XShareSettings.isAutoDownloadAlbumInNoWifi(settings));
        assertFalse(XShareSettings.isAutoDownloadLyricInWifi(settings));

        // Reopening keeps spinner position 2; switching auto-change off and leaving cancels the
        // alarm and stores the switch as off.
        App.tapRow(list, 0);
        settings = App.follow(more);
        assertEquals(2, ((Spinner) settings.findViewById(R.id.autochange_wallpaper_select)).getSelectedItemPosition());
        ((CheckBox) settings.findViewById(R.id.autochange_wallpaper_switch)).performClick();
        assertEquals(str(R.string.autochange_wallpaper_close), ShadowToast.getTextOfLatestToast());
        App.back(settings);
        assertTrue(alarms().isEmpty());
        assertFalse(XShareSettings.getAutoChangeSwitchStatus(settings));
    }

    /**
     * Keeps only the scheduled alarms whose PendingIntent carries the AutoChangeWallpaperReceiver
     * action, so alarms the app sets for other work don't count.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        List<ShadowAlarmManager.ScheduledAlarm> out = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if ("com.xiaomi.xshare.AutoChangeWallpaperReceiver".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                out.add(a);
            }
        }
        return out;
    }
}
