/*
 * Drives the ringtone screens the way a user reaches them and checks what the user would see. Each
 * test starts from RingtoneScreens.openOnline, which also sets RingtoneScreens.main. The steps
 * then act on views, dialogs and tabs. The checks cover list rows, icons, toasts, preferences,
 * files under the ringtone folder and the platform's default ringtones. Loading, playing and
 * downloading finish later than the tap that starts them, so steps wait through App.waitFor,
 * App.idle or a shows call before checking. Expected names, ids such as 2001 in file names, sizes
 * and counts all come from the stub content server's data.
 */
package com.xiaomi.xshare;

import static com.xiaomi.xshare.App.image;
import static com.xiaomi.xshare.RingtoneScreens.row;
import static com.xiaomi.xshare.RingtoneScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.framewrap.ringtone.LocalRingtoneActivity;
import com.xiaomi.xshare.framewrap.ringtone.OnlineRingtoneActivity;
import com.xiaomi.xshare.network.NetworkUtil;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubserver.ContentServer;

/** R1–R11: online ringtones, their detail page and uses, the local and shared lists. */
@RunWith(XShareTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RingtoneJobsTest {

    /**
     * Lists the first category in three orders. Each order's list differs from the one before, so
     * a click that did nothing would fail the next shows check.
     */
    @Test
    public void r1BrowsesByCategoryAndOrderWithTheSubjectTab() {
        // The online ringtone activity, opened from the launcher with its first category and
        // subject tab loaded.
        Activity ring = RingtoneScreens.openOnline();
        // The subject tab first: its gallery header, then the subjects' rings.
        assertEquals("Wake up", ((TextView) ring.findViewById(R.id.subject_name)).getText().toString());
        // The subject list has Old Phone where the newest list has Soft Chime; that difference
        // tells the two lists apart.
        shows(ring, "Morning Bell", "Old Phone", "Quick Beep");
        ring.findViewById(R.id.new_order).performClick();
        shows(ring, "Morning Bell", "Soft Chime", "Quick Beep");
        ring.findViewById(R.id.hot_order).performClick();
        shows(ring, "Quick Beep", "Morning Bell", "Soft Chime");

        // Another category: the dialog drops the last two characters of each name; leaving the
        // first category hides the subject tab and turns to the newest.
        TextView category = ring.findViewById(R.id.sub_category_select);
        // The selector shows "Pop01" while the dialog's grid shows "Classic" for the next
        // category. Picking it sets the selector to "Classic02", so only the dialog's labels lose
        // their last two characters.
        assertEquals("Pop01", category.getText().toString());
        category.performClick();
        // The category grid is the first GridView found in the latest dialog's view tree.
        GridView grid = App.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).get(0);
        assertEquals("Classic", grid.getAdapter().getItem(1));
        // Position 1 is the second category, the one read back as "Classic" above.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        shows(ring, "Old Phone", "Low Hum");
        assertEquals("Classic02", category.getText().toString());
        // The subject tab is GONE, not just invisible, once a category other than the first is
        // chosen.
        assertEquals(View.GONE, ring.findViewById(R.id.subject_recommand).getVisibility());

        // Moving to the local list both starts LocalRingtoneActivity and finishes this activity,
        // so both are checked.
        ring.findViewById(R.id.to_local_view).performClick();
        assertTrue(App.follow(ring) instanceof LocalRingtoneActivity);
        assertTrue(ring.isFinishing());
    }

    /**
     * Starts from the hot order so that the subject's own order (Morning Bell first) is clearly a
     * different list.
     */
    @Test
    public void r2SubjectGalleryOpensTheSubjectsRings() {
        Activity ring = RingtoneScreens.openOnline();
        ring.findViewById(R.id.hot_order).performClick();
        shows(ring, "Quick Beep", "Morning Bell", "Soft Chime");
        ring.findViewById(R.id.subject_recommand).performClick();
        // The gallery exists only after the subject frame is built, so the wait checks for the
        // view before counting its children; one child is the one subject the server offers.
        App.waitFor(() -> ring.findViewById(R.id.new_subject_gallery) != null
                && ((Gallery) ring.findViewById(R.id.new_subject_gallery)).getChildCount() == 1);
        Gallery gallery = ring.findViewById(R.id.new_subject_gallery);
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        // The subject's ring frame appears once the gallery item has been tapped.
        App.waitFor(() -> ring.findViewById(R.id.subject_ring_preview_frame) != null);
        assertEquals("Wake up", ((TextView) ring.findViewById(R.id.frame_title)).getText().toString());
        shows(ring, "Morning Bell", "Old Phone", "Quick Beep");
    }

    /**
     * Runs searches and checks how history is kept, filtered, replayed and cleared.
     */
    @Test
    public void r3SearchesWithHistory() {
        Activity ring = RingtoneScreens.openOnline();
        ring.findViewById(R.id.search_text_view).performClick();
        EditText input = ring.findViewById(R.id.search_input);
        View go = ring.findViewById(R.id.search_action);
        // The trailing space does not reach the history, which later reads "chime/o/" with a plain
        // "o".
        input.setText("o ");
        go.performClick();
        // A second go while the first search runs is refused.
        go.performClick();
        assertEquals(ring.getString(R.string.content_requesting), ShadowToast.getTextOfLatestToast());
        // "o" matches the four names that contain it; Quick Beep has none and is left out.
        shows(ring, "Morning Bell", "Soft Chime", "Old Phone", "Low Hum");
        // The results list's first child is a text row with the result count, above the rings.
        ListView results = ring.findViewById(R.id.ringtone_search_preview);
        assertEquals("找到4个结果", ((TextView) results.getChildAt(0)).getText().toString());
        // While a search can't reach the server, that row says it is searching or has failed;
        // the results show once the server is back.
        App.serverDown(true);
        try {
            input.setText("chime");
            go.performClick();
            // Either status text counts, since which one shows depends on when the wait looks.
            App.waitFor(() -> results.getChildAt(0) instanceof TextView && Arrays.asList("正在搜索…", "搜索失败")
                    .contains(((TextView) results.getChildAt(0)).getText().toString()));
        } finally {
            App.serverDown(false);
        }
        // The failed search is retried once the server answers, and its one result appears.
        shows(ring, "Soft Chime");
        input.setText("chime");
        // Searching "chime" again adds no second entry: the history is newest first, joined and
        // ended by "/", so "o" then "chime" twice gives "chime/o/".
        go.performClick();
        shows(ring, "Soft Chime");
        assertEquals("chime/o/", PreferenceManager.getDefaultSharedPreferences(ring)
                .getString("xshare_preference_ringtone_search_histroy", null));

        // Typing filters the history; a history row searches again.
        input.setText("O");
        ListView history = ring.findViewById(R.id.search_history_view);
        App.idle();
        // The row that clears the history stays in the list while a filter is typed.
        assertEquals(2, history.getAdapter().getCount()); // "o", and the row that clears

        // Row 0 is "o", so the four results of the first search come back.
        history.performItemClick(history.getChildAt(0), 0, 0);
        shows(ring, "Morning Bell", "Soft Chime", "Old Phone", "Low Hum");
        // Clear the history, then cancel with an empty input: back to the browsing frame.
        input.setText("");
        App.idle();
        history.performItemClick(history.getChildAt(2), 2, 0);
        // Clearing removes the preference key itself, not just its value.
        assertNull(PreferenceManager.getDefaultSharedPreferences(ring)
                .getString("xshare_preference_ringtone_search_histroy", null));
        // Go with an empty input leaves the search frame for the browsing frame.
        go.performClick();
        App.idle();
        assertTrue(ring.findViewById(R.id.ring_preview_frame).isShown());
        // The search key opens the search frame too.
        ring.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertTrue(ring.findViewById(R.id.ringtone_search_preview_frame).isShown());
    }

    /**
     * Previews rings from the list rows. Only one row plays at a time, and tapping a playing row
     * stops it.
     */
    @Test
    public void r4PreviewPlaysAndStopsWithTheRowShowingIt() {
        Activity ring = RingtoneScreens.openOnline();
        View bell = row(ring, "Morning Bell");
        ProgressBar bar = bell.findViewById(R.id.preview_prepare_progress);
        bell.findViewById(R.id.ring_image).performClick();
        App.idle();
        // Preparing: the spinner, the stop icon, and the download button in place of the heart.
        assertTrue(bar.isShown() && bar.isIndeterminate());
        assertEquals(R.drawable.music_stop, image(bell, R.id.ring_image));
        assertTrue(bell.findViewById(R.id.ring_download).isShown());
        assertFalse(bell.findViewById(R.id.ring_store_or_delete).isShown());
        // The checks above come before RingtoneScreens.letPlay. After it the bar turns
        // determinate, and one second of main looper time moves its progress above zero.
        RingtoneScreens.letPlay();
        App.waitFor(() -> !bar.isIndeterminate());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        App.waitFor(() -> bar.getProgress() > 0);

        // Another row: the first one is reset, the second plays; tapping it again stops it.
        View phone = row(ring, "Old Phone");
        phone.findViewById(R.id.ring_image).performClick();
        // Starting a second row resets the first: its bar hides and its icon returns to play.
        App.waitFor(() -> !bar.isShown() && image(phone, R.id.ring_image) == R.drawable.music_stop);
        assertEquals(R.drawable.music_play, image(bell, R.id.ring_image));
        // The heart comes back in place of the download button once a row stops playing.
        assertTrue(bell.findViewById(R.id.ring_store_or_delete).isShown());
        assertFalse(bell.findViewById(R.id.ring_download).isShown());
        phone.findViewById(R.id.ring_image).performClick();
        App.waitFor(() -> image(phone, R.id.ring_image) == R.drawable.music_play);
        assertFalse(phone.findViewById(R.id.ring_download).isShown());

        // A stream that fails: a toast, and the row is reset.
        View beep = row(ring, "Quick Beep");
        // The exception is keyed by the exact data source the player is given, so the file's URL
        // is passed through NetworkUtil.wrapUrl before it becomes a DataSource.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NetworkUtil.wrapUrl(
                ContentServer.FILE_HOST + "ring/2003.mp3")), new IOException("gone"));
        beep.findViewById(R.id.ring_image).performClick();
        // A stream that fails to open shows the failure toast, and the row goes back to the play
        // icon.
        App.waitFor(() -> "播放失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.music_play, image(beep, R.id.ring_image));
    }

    /**
     * Opens a ring's detail page and checks what it shows; then plays the ring there and stops it.
     */
    @Test
    public void r5DetailPageShowsTheRingAndPlaysIt() {
        Activity ring = RingtoneScreens.openOnline();
        // Soft Chime is in the newest list but not the subject list, so the order is changed
        // before opening it.
        ring.findViewById(R.id.new_order).performClick();
        shows(ring, "Morning Bell", "Soft Chime", "Quick Beep");
        Activity detail = RingtoneScreens.open(ring, "Soft Chime");
        assertEquals("Soft Chime", App.text(detail, R.id.frame_title));
        assertEquals("Demo", App.text(detail, R.id.author_name));
        assertEquals("下载120次　大小792B", App.text(detail, R.id.content_info));
        assertTrue(detail.findViewById(R.id.download_text).isShown());
        // The favorite drawable marks a ring not yet favoured; a favoured ring shows unfavorite,
        // as the favourite test checks.
        assertEquals(R.drawable.favorite, image(detail.getWindow().getDecorView(), R.id.file_download_finish));

        detail.findViewById(R.id.raw_ring_image).performClick();
        RingtoneScreens.letPlay();
        // The stub player gives each stream one minute, shown as "/01:00".
        App.waitFor(() -> "/01:00".equals(App.text(detail, R.id.ringtone_play_length)));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // One second of looper time puts the progress between 00:01 and 00:09.
        App.waitFor(() -> App.text(detail, R.id.ringtone_play_progress).matches("00:0[1-9]"));
        detail.findViewById(R.id.raw_ring_image).performClick();
        // Stopping resets the progress to 00:00 and the icon to play.
        App.waitFor(() -> "00:00".equals(App.text(detail, R.id.ringtone_play_progress)));
        assertEquals(R.drawable.music_play, image(detail.getWindow().getDecorView(), R.id.raw_ring_image));
    }

    /**
     * Downloads a ring from its list row and one from its detail page, then checks the files and
     * the download count.
     */
    @Test
    public void r6DownloadsFromTheListAndTheDetailPage() {
        Activity ring = RingtoneScreens.openOnline();
        RingtoneScreens.downloadFromList(ring, "Morning Bell");
        // Downloaded files are named by ring name and server id, here 2001.
        assertTrue(RingtoneScreens.downloaded("Morning Bell_2001.mp3"));

        Activity detail = RingtoneScreens.open(ring, "Old Phone");
        // The pattern keeps only the first run of digits, so the info text in the detail page test
        // gives 120.
        int times = Integer.parseInt(App.text(detail, R.id.content_info).replaceAll("\\D+(\\d+).*", "$1"));
        detail.findViewById(R.id.download_text).performClick();
        // The download button is disabled as soon as it is tapped, before the service runs.
        assertFalse(detail.findViewById(R.id.download_text).isEnabled());
        // The started download service runs here; the apply button shows once it has finished.
        App.runStartedServices();
        App.waitFor(() -> detail.findViewById(R.id.apply_text).isShown());
        // The page counts the new download, one above the number read before.
        assertEquals("下载" + (times + 1) + "次　大小792B", App.text(detail, R.id.content_info));
        assertTrue(RingtoneScreens.downloaded("Old Phone_2004.mp3"));
        RingtoneScreens.back(detail, ring);
        // Back in the list the row shows the delete icon, which appears only after the list
        // refreshes, hence the wait.
        App.waitFor(() -> image(row(ring, "Old Phone"), R.id.ring_store_or_delete) == R.drawable.content_delete);
    }

    /**
     * Sets a downloaded ring as the phone, notification and alarm sound through the choice dialog.
     */
    @Test
    public void r7SetsTheDownloadedRingAsPhoneNotificationAndAlarmSound() {
        Activity ring = RingtoneScreens.openOnline();
        Activity detail = RingtoneScreens.open(ring, "Old Phone");
        RingtoneScreens.download(detail);
        detail.findViewById(R.id.apply_text).performClick();
        AlertDialog choice = App.dialog(R.string.category_setting);
        ListView types = choice.getListView();
        // All three start checked; with none left the dialog refuses.
        App.idle();
        // The three types start checked, so one tap on each unchecks them all; the position is
        // passed as the id too.
        for (int i = 0; i < 3; i++) types.performItemClick(types.getChildAt(i), i, i);
        assertEquals(ring.getString(R.string.no_choice), ShadowToast.getTextOfLatestToast());
        assertFalse(choice.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Tapping each type again rechecks all three before OK.
        for (int i = 0; i < 3; i++) types.performItemClick(types.getChildAt(i), i, i);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(ring.getString(R.string.ring_set_success), ShadowToast.getTextOfLatestToast());
        File file = new File(Helper.getPathRelateToRoot("ringtone"), "Old Phone_2004.mp3");
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Each type's default ringtone URI must lead to a media row whose file path is the
            // downloaded file.
            try (Cursor c = ring.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(ring, type),
                    new String[] {"_data"}, null, null, null)) {
                assertTrue("type " + type, c.moveToFirst());
                assertEquals(file.getAbsolutePath(), c.getString(0));
            }
        }

        // The file gone from the card: setting fails.
        file.delete();
        // The detail page is still open, and its apply button now fails with the failure toast
        // because the file has gone from disk.
        detail.findViewById(R.id.apply_text).performClick();
        assertEquals(ring.getString(R.string.set_ring_fail), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Favours and unfavours one ring from the list and from its detail page, checking each side
     * sees the other's change.
     */
    @Test
    public void r8FavouritesAndUnfavouritesInTheListAndOnTheDetailPage() {
        Activity ring = RingtoneScreens.openOnline();
        View beep = row(ring, "Quick Beep");
        // The heart favours the ring; the icon then turns to unfavorite, the action now offered.
        beep.findViewById(R.id.ring_store_or_delete).performClick();
        App.idle();
        assertEquals(R.drawable.unfavorite, image(row(ring, "Quick Beep"), R.id.ring_store_or_delete));
        Activity detail = RingtoneScreens.open(ring, "Quick Beep");
        View detailView = detail.getWindow().getDecorView();
        assertEquals(R.drawable.unfavorite, image(detailView, R.id.file_download_finish));
        // The detail page's icon changes at once, with no wait.
        detail.findViewById(R.id.file_download_finish).performClick();
        assertEquals(R.drawable.favorite, image(detailView, R.id.file_download_finish));
        // The list row shows the change once the list activity is back.
        RingtoneScreens.back(detail, ring);
        assertEquals(R.drawable.favorite, image(row(ring, "Quick Beep"), R.id.ring_store_or_delete));

        // Favoured again on the detail page, then off in the list.
        detail = RingtoneScreens.open(ring, "Quick Beep");
        detail.findViewById(R.id.file_download_finish).performClick();
        RingtoneScreens.back(detail, ring);
        assertEquals(R.drawable.unfavorite, image(row(ring, "Quick Beep"), R.id.ring_store_or_delete));
        row(ring, "Quick Beep").findViewById(R.id.ring_store_or_delete).performClick();
        App.idle();
        assertEquals(R.drawable.favorite, image(row(ring, "Quick Beep"), R.id.ring_store_or_delete));
    }

    /**
     * Deletes downloaded rings from the list and from the detail page. Each time the row returns
     * to the not-downloaded heart, even when the file had already gone.
     */
    @Test
    public void r9DeletesADownloadedRingSoItShowsAsNotDownloaded() {
        Activity ring = RingtoneScreens.openOnline();
        RingtoneScreens.downloadFromList(ring, "Morning Bell");
        // On a downloaded row the same button deletes, and asks first.
        row(ring, "Morning Bell").findViewById(R.id.ring_store_or_delete).performClick();
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question names the file, in the name_id.mp3 form.
        assertEquals("确定删除Morning Bell_2001.mp3吗？", shadowOf(sure).getMessage().toString());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertFalse(new File(Helper.getPathRelateToRoot("ringtone"), "Morning Bell_2001.mp3").exists());
        assertEquals(R.drawable.favorite, image(row(ring, "Morning Bell"), R.id.ring_store_or_delete));

        // On the detail page: the page closes, and the list shows the ring as not downloaded.
        Activity detail = RingtoneScreens.open(ring, "Old Phone");
        RingtoneScreens.download(detail);
        // On a downloaded ring the detail page's heart button also deletes, through the same
        // dialog.
        detail.findViewById(R.id.file_download_finish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // Deleting from the detail page finishes that page.
        assertTrue(detail.isFinishing());
        assertFalse(new File(Helper.getPathRelateToRoot("ringtone"), "Old Phone_2004.mp3").exists());
        RingtoneScreens.back(detail, ring);
        assertEquals(R.drawable.favorite, image(row(ring, "Old Phone"), R.id.ring_store_or_delete));

        // A download whose file has gone from the card: deleting it still clears the record.
        Activity beep = RingtoneScreens.open(ring, "Quick Beep");
        RingtoneScreens.download(beep);
        // The file goes from disk while its download record stays.
        new File(Helper.getPathRelateToRoot("ringtone"), "Quick Beep_2003.mp3").delete();
        RingtoneScreens.back(beep, ring);
        row(ring, "Quick Beep").findViewById(R.id.ring_store_or_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // The record is cleared anyway, so the row shows the heart again.
        assertEquals(R.drawable.favorite, image(row(ring, "Quick Beep"), R.id.ring_store_or_delete));
    }

    /**
     * Keeps one ring by download and one by favour, then plays, unfavours and deletes them from
     * the local list reached through the second main tab.
     */
    @Test
    public void r10LocalRingtonesListPlayFavouriteAndDelete() {
        Activity ring = RingtoneScreens.openOnline();
        TabActivity main = RingtoneScreens.main;
        // Tab 1 of the main screen holds the list of kinds of kept resources, with rings at row 1.
        main.getTabHost().setCurrentTab(1);
        Activity mine = main.getCurrentActivity();
        ListView kinds = mine.findViewById(R.id.myresource_List_view);
        App.waitFor(() -> kinds.getChildCount() >= 5);
        // Nothing kept yet: the ringtone row opens nothing.
        kinds.performItemClick(kinds.getChildAt(1), 1, 1);
        // With nothing kept, tapping the ringtone row starts no activity.
        assertNull(shadowOf(mine).getNextStartedActivity());

        main.getTabHost().setCurrentTab(0);
        // Quick Beep is favoured and Morning Bell downloaded, so the ringtone row should count one
        // of each.
        row(ring, "Quick Beep").findViewById(R.id.ring_store_or_delete).performClick();
        RingtoneScreens.downloadFromList(ring, "Morning Bell");
        main.getTabHost().setCurrentTab(1);
        // The count text must match exactly, spaces included.
        App.waitFor(() -> "下载 1   收藏 1 ".equals(((TextView) kinds.getChildAt(1)
                .findViewById(R.id.main_myresource_amount)).getText().toString()));
        kinds.performItemClick(kinds.getChildAt(1), 1, 1);
        Activity local = App.follow(mine);
        // The local list shows both kept rings.
        shows(local, "Morning Bell", "Quick Beep");

        // The downloaded ring plays from the card; the favourite one can be let go.
        View localBell = row(local, "Morning Bell");
        // The downloaded ring plays from its file on disk.
        localBell.findViewById(R.id.ring_image).performClick();
        App.waitFor(() -> image(localBell, R.id.ring_image) == R.drawable.music_stop);
        row(local, "Quick Beep").findViewById(R.id.ring_store_or_delete).performClick();
        // Unfavouring leaves Quick Beep's row in place, now showing the favour icon.
        assertEquals(R.drawable.favorite, image(row(local, "Quick Beep"), R.id.ring_store_or_delete));

        Activity detail = RingtoneScreens.open(local, "Morning Bell");
        // A downloaded ring's detail page offers the apply button.
        assertTrue(detail.findViewById(R.id.apply_text).isShown());
        // The heart on this page deletes the download after the confirmation.
        detail.findViewById(R.id.file_download_finish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RingtoneScreens.back(detail, local);
        // After the delete only Quick Beep is listed, though it is no longer favoured.
        shows(local, "Quick Beep");
        assertFalse(RingtoneScreens.downloaded("Morning Bell_2001.mp3"));

        // Going online starts OnlineRingtoneActivity and finishes the local list.
        local.findViewById(R.id.to_online_view).performClick();
        assertTrue(App.follow(local) instanceof OnlineRingtoneActivity);
        assertTrue(local.isFinishing());
    }

    /**
     * Logs in, opens the shared rings, downloads one and opens another's detail page.
     */
    @Test
    public void r11MySharedRingtonesPlayDownloadAndOpen() {
        RingtoneScreens.openOnline();
        TabActivity main = RingtoneScreens.main;
        // Logs in on the main screen with the stub server's account; the current tab then shows
        // that user's shares.
        App.login(main, "team", "team2012");
        Activity share = main.getCurrentActivity();
        ListView kinds = share.findViewById(R.id.user_sharing_list_view);
        // Row 0 is a header and row 1 is wallpapers, so the wait needs at least three rows before
        // reading row 2.
        App.waitFor(() -> kinds.getChildCount() > 2);
        // The header row, then the kinds shared: wallpapers, then rings.
        View rings = kinds.getChildAt(2);
        // The rings row counts four shared rings, the four names checked next.
        assertEquals("(4)", ((TextView) rings.findViewById(R.id.main_myshare_item_amount)).getText().toString());
        kinds.performItemClick(rings, 2, 0);
        // Silly Sweep appears only among the shared rings.
        shows(share, "Morning Bell", "Old Phone", "Silly Sweep", "Quick Beep");

        RingtoneScreens.downloadFromList(share, "Silly Sweep");
        // The shared ring downloads under its server id, 2006.
        assertTrue(RingtoneScreens.downloaded("Silly Sweep_2006.mp3"));

        Activity detail = RingtoneScreens.open(share, "Old Phone");
        assertEquals("Old Phone", App.text(detail, R.id.frame_title));
    }

}
