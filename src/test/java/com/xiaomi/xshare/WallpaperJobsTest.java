/*
 * Runs the wallpaper jobs W1 to W12 end to end under Robolectric, each test starting from the
 * launcher and working the screens as a user would against the stub content server. The
 * WallpaperScreens helpers find cells by their shown names, tap and idle, page and download in the
 * large view, and send results back between screens. Tests wait with App.waitFor on what the
 * screens show, and on what the server reports through serverItem. The static main screen, the
 * files under Helper.XSHARE_ROOT and the server are shared, so each test relies on the server
 * being stopped after the one before.
 */
package com.xiaomi.xshare;

import static com.xiaomi.xshare.App.text;
import static com.xiaomi.xshare.WallpaperScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.xiaomi.xshare.common.Helper;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** W1-W12: the wallpaper jobs, from the app's start against the replacement server. */
@RunWith(XShareTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperJobsTest {

    /** What a test told the server (downloads, favourites, shares) lasts for that test alone. */
    @After
    public void freshServer() throws Exception {
        // Clears the failure switch that seekingScrollingBackAndTheFailureFooter turns on, so a
        // later test's requests are answered again.
        App.serverDown(false);
        // Stops the server through its static field and clears its started property, so uploads
        // and changed counts do not reach the next test.
        stopServer();
    }

    /** W1: subject tab with its gallery, new and hot tabs, the next page, the category dialog. */
    @Test
    public void browseBySubjectCategoryAndOrder() {
        // openOnline returns only once the default order shows at least one name.
        Activity online = openOnline();
        ListView grid = online.findViewById(R.id.order_preview);
        assertEquals(Arrays.asList("Ocean Calm", "Blue Lake", "Morning Mist", "Snow Field", "Night City",
                "Neon Street"), names(grid));
        // Row 0 of the grid holds the subject gallery above the wallpaper rows; the test expects
        // its two subjects.
        Gallery subjects = grid.getChildAt(0).findViewById(R.id.new_subject_gallery);
        assertEquals(2, subjects.getCount());

        tap(online.findViewById(R.id.new_order));
        // The new order's first page shows ten names.
        App.waitFor(() -> names(grid).size() == 10);
        assertEquals("Blue Lake", names(grid).get(0));
        // The last row is the loading footer, which can't be selected, so count minus two is the
        // last wallpaper row; reaching it asks for the next page, which brings two more names (10
        // to 12).
        scrollTo(grid, grid.getCount() - 2);
        App.waitFor(() -> names(grid).size() == 12);
        assertEquals(Arrays.asList("Moss Stone", "Coral Reef"), names(grid).subList(10, 12));

        tap(online.findViewById(R.id.hot_order));
        App.waitFor(() -> names(grid).size() == 10);
        assertEquals("Red Sunset", names(grid).get(0));

        tap(online.findViewById(R.id.sub_category_select));
        // The category selector opens an AlertDialog whose whole view is a GridView of choices.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        GridView choices = (GridView) shadowOf(dialog).getView();
        assertEquals("City", String.valueOf(choices.getAdapter().getItem(1)));
        // Position 1 is the "City" choice; the grid then narrows to that category's three items,
        // and the subject row is hidden.
        choices.performItemClick(null, 1, 1);
        App.waitFor(() -> names(grid).size() == 3);
        assertEquals("City02", text(online.findViewById(R.id.wallpaper_preview_frame), R.id.sub_category_select));
        assertEquals(View.GONE, online.findViewById(R.id.subject_recommand).getVisibility());
        assertEquals(Arrays.asList("Night City", "Neon Street", "Grey Towers"), names(grid));
    }

    /** W1: the seek bar skips past the buffer, scrolling up loads the page before; the failure footer. */
    @Test
    public void seekingScrollingBackAndTheFailureFooter() throws Exception {
        // Ten uploads put ten newer items ahead of the catalogue, so the new order holds 22 items:
        // three pages of ten, which gives the seek bar a range of 0 to 2.
        for (int i = 1; i <= 10; i++) upload("Upload" + i);
        Activity online = openOnline();
        ListView grid = online.findViewById(R.id.order_preview);
        tap(online.findViewById(R.id.new_order));
        App.waitFor(() -> names(grid).size() == 10);
        SeekBar seek = online.findViewById(R.id.online_seek_bar);
        assertEquals(2, seek.getMax());
        // setProgress alone reaches the listener only as a change not made by the user, so the
        // start and stop calls around it are what make it a drag.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(2);
        drag.onStopTrackingTouch(seek);
        // Dragging to page 2 skips the buffered first page: items 10 to 21 load (twelve names),
        // from Blue Lake, the first catalogue item after the ten uploads, to Coral Reef.
        App.waitFor(() -> names(grid).size() == 12);
        assertEquals("Blue Lake", names(grid).get(0));
        assertEquals("Coral Reef", names(grid).get(11));
        scrollToTop(grid);
        // Scrolling up to the header loads the skipped first page in front, 12 + 10 = 22 names,
        // newest upload first.
        App.waitFor(() -> names(grid).size() == 22);
        assertEquals("Upload10", names(grid).get(0));

        // With the server failing, the hot order loads nothing, and only the footer's failure text
        // shows.
        App.serverDown(true);
        tap(online.findViewById(R.id.hot_order));
        // The footer asks again whenever the list is laid out: its texts are watched as they change.
        List<String> shown = texts(grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid)
                .findViewById(R.id.listview_item_loading_result));
        App.waitFor(() -> shown.contains(online.getString(R.string.not_network_error)));
        assertTrue(names(grid).isEmpty());
    }

    /** W2: a subject of the gallery opens its own page; back returns to the subjects. */
    @Test
    public void aSubjectsPage() {
        Activity online = openOnline();
        ListView grid = online.findViewById(R.id.order_preview);
        Gallery subjects = grid.getChildAt(0).findViewById(R.id.new_subject_gallery);
        // Position 1 of the gallery is the "City nights" subject; idling lets the app swap in the
        // subject's page.
        subjects.performItemClick(null, 1, 1);
        App.idle();
        ListView page = online.findViewById(R.id.subject_wallpaper);
        assertEquals("City nights", text(online.findViewById(R.id.subject_wallpaper_preview_frame), R.id.frame_title));
        App.waitFor(() -> names(page).equals(Arrays.asList("Night City", "Neon Street")));
        // Back leaves the subject page, shows the order frame again and keeps the six names loaded
        // before.
        App.back(online);
        assertEquals(View.VISIBLE, online.findViewById(R.id.wallpaper_preview_frame).getVisibility());
        assertEquals(6, names(grid).size());
        subjects.performItemClick(null, 0, 0);
        App.idle();
        ListView calm = online.findViewById(R.id.subject_wallpaper);
        // Subject 0 lists its own four items, so each subject loads its list afresh.
        App.waitFor(() -> names(calm).equals(Arrays.asList("Ocean Calm", "Blue Lake", "Morning Mist", "Snow Field")));
    }

    /** W3: search with its count row, a search while one runs, no result, the kept history. */
    @Test
    public void searchWithHistory() {
        Activity online = openOnline();
        tap(online.findViewById(R.id.search_text_view));
        ListView results = online.findViewById(R.id.wallpaper_search_preview);
        EditText input = online.findViewById(R.id.search_input);
        View go = online.findViewById(R.id.search_action);
        input.setText("city");
        // The second click comes while the first search is still running; it is refused with a
        // toast rather than run twice.
        go.performClick();
        go.performClick();
        assertEquals(online.getString(R.string.content_requesting), ShadowToast.getTextOfLatestToast());
        App.waitFor(() -> names(results).equals(Arrays.asList("Night City")));
        // The result list's first row is the count row, ahead of the single matching cell.
        assertEquals("找到1个结果", firstRow(results));

        input.setText("zzz");
        tap(go);
        // For a search with no match the first row carries the no-result text, and no cell follows
        // it.
        App.waitFor(() -> online.getString(R.string.search_no_result_find).equals(firstRow(results)));
        assertTrue(names(results).isEmpty());

        App.back(online);
        // The search key reopens the search box with its history, most recent search first.
        online.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        ListView history = online.findViewById(R.id.search_history_view);
        assertEquals("zzz", firstRow(history));
        // Row 1 is the earlier "city" search; tapping it runs that search again.
        history.performItemClick(null, 1, 1);
        ListView again = online.findViewById(R.id.wallpaper_search_preview);
        App.waitFor(() -> names(again).equals(Arrays.asList("Night City")));
    }

    /** W4: a cell opens the large view, which pages through and asks for the next page near the end. */
    @Test
    public void viewLargeAndPageThrough() {
        Activity online = openOnline();
        ListView grid = online.findViewById(R.id.order_preview);
        tap(online.findViewById(R.id.new_order));
        App.waitFor(() -> names(grid).size() == 10);
        // Green Hills is the second item of the new order, so the large view opens with gallery
        // position 1 selected.
        tap(cell(grid, "Green Hills"));
        Activity large = App.follow(online);
        View frame = large.findViewById(R.id.wallpaper_operation_frame);
        assertEquals("Green Hills", text(frame, R.id.frame_title));
        assertEquals("Demo", text(frame, R.id.author_name));
        assertTrue(text(frame, R.id.content_info).startsWith("下载310次"));
        Gallery gallery = large.findViewById(R.id.operation_gallery);
        assertEquals(1, gallery.getSelectedItemPosition());
        // Paging near the end of the first ten asks for the next page, which makes the gallery's
        // count 12.
        App.waitFor(() -> gallery.getCount() == 12);
        gallery.setSelection(11);
        App.idle();
        // Index 11 is the last item, the same Coral Reef the grid showed at its end in the first
        // test.
        assertEquals("Coral Reef", text(frame, R.id.frame_title));
        // The result sent back moves the grid along: it now holds both pages and is scrolled away
        // from its top.
        backTo(large, online);
        assertEquals(12, names(grid).size());
        assertTrue(grid.getFirstVisiblePosition() > 0);
        assertEquals(5, grid.getLastVisiblePosition());
    }

    /** W5: the large view downloads through the download manager; then it and the grid show it downloaded. */
    @Test
    public void downloadThroughTheDownloadManager() throws Exception {
        Activity online = openOnline();
        ListView grid = online.findViewById(R.id.order_preview);
        tap(online.findViewById(R.id.new_order));
        App.waitFor(() -> names(grid).size() == 10);
        assertEquals(R.drawable.favorite, icon(cell(grid, "Green Hills")));
        tap(cell(grid, "Green Hills"));
        Activity large = App.follow(online);
        tap(large.findViewById(R.id.download_text));
        // Waits until the apply button shows, which is when the download manager has written the
        // file.
        download(large, -1); // a second tap while it downloads starts no second download
        assertEquals(View.GONE, large.findViewById(R.id.download_text).getVisibility());
        // Downloaded files are named by title, an underscore and the item id (1002 here) in the
        // wallpaper folder.
        assertTrue(new File(Helper.XSHARE_ROOT, "wallpaper/Green Hills_1002.jpg").isFile());
        // The shown count goes from 310 to 311 at once; the server's count is waited for
        // separately.
        assertTrue(text(large.findViewById(R.id.wallpaper_operation_frame), R.id.content_info).startsWith("下载311次"));
        App.waitFor(() -> serverItem(1002).optLong("m_download") == 311);
        // Index 2 of the large view is Red Sunset, so both downloaded cells switch to the delete
        // icon while Sand Dunes keeps the favourite icon.
        download(large, 2);
        backTo(large, online);
        assertEquals(R.drawable.content_delete_selector, icon(cell(grid, "Green Hills")));
        assertEquals(R.drawable.content_delete_selector, icon(cell(grid, "Red Sunset")));
        assertEquals(R.drawable.favorite, icon(cell(grid, "Sand Dunes")));
    }

    /** W6: apply sets the downloaded file as wallpaper and, the first time, offers auto-change; a lost file fails. */
    @Test
    public void setAsWallpaper() {
        Activity large = downloadLarge(openOnline(), "Green Hills");
        tap(large.findViewById(R.id.apply_text));
        // Comparing one pixel of the decoded file with the current wallpaper checks that this
        // file's image was set.
        assertEquals(BitmapFactory.decodeFile(Helper.XSHARE_ROOT + "/wallpaper/Green Hills_1002.jpg").getPixel(240, 400),
                Host.Wallpaper.current.getPixel(240, 400));
        assertEquals(large.getString(R.string.set_wall_paper_succeed), ShadowToast.getTextOfLatestToast());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(large.getString(R.string.autochange_wallpaper_hint), shadowOf(offer).getMessage().toString());
        // Accepting the offer schedules a repeating alarm of 21,600,000 ms, that is 6 hours.
        tap(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        AlarmManager alarms = (AlarmManager) large.getSystemService(Context.ALARM_SERVICE);
        assertEquals(21600000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        // With the file gone, apply fails with a toast.
        new File(Helper.XSHARE_ROOT, "wallpaper/Green Hills_1002.jpg").delete();
        tap(large.findViewById(R.id.apply_text));
        assertEquals(large.getString(R.string.set_wall_paper_fail), ShadowToast.getTextOfLatestToast());
        // The same dialog is still the latest, so a failed apply offers auto-change no second
        // time.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** W7: the grid's icon favourites a wallpaper, the large view's icon takes it back; the server counts both. */
    @Test
    public void favouriteAndUnfavourite() {
        Activity online = openOnline();
        ListView grid = online.findViewById(R.id.order_preview);
        tap(online.findViewById(R.id.new_order));
        App.waitFor(() -> names(grid).size() == 10);
        // On a cell not downloaded, the icon favourites; it then shows the unfavourite icon.
        tap(cell(grid, "Sand Dunes").findViewById(R.id.operation));
        tap(cell(grid, "Deep Forest").findViewById(R.id.operation));
        assertEquals(R.drawable.unfavorite, icon(cell(grid, "Sand Dunes")));
        assertEquals(R.drawable.unfavorite, icon(cell(grid, "Deep Forest")));
        // Both favourites reach the server; Sand Dunes' count of 10 drops back to 9 when taken
        // back below.
        App.waitFor(() -> serverItem(1004).optLong("m_favorite") == 10 && serverItem(1005).optLong("m_favorite") == 19);

        tap(cell(grid, "Sand Dunes"));
        Activity large = App.follow(online);
        // In the large view this image shows the favourite state of an item not downloaded.
        ImageView keep = large.findViewById(R.id.file_download_finish);
        assertEquals(R.drawable.unfavorite, shadowOf(keep.getDrawable()).getCreatedFromResId());
        tap(keep);
        assertEquals(R.drawable.favorite, shadowOf(keep.getDrawable()).getCreatedFromResId());
        App.waitFor(() -> serverItem(1004).optLong("m_favorite") == 9);
        backTo(large, online);
        assertEquals(R.drawable.favorite, icon(cell(grid, "Sand Dunes")));
    }

    /** W8: downloaded wallpapers are deleted from the large view, and from the grid's icon after a cancel. */
    @Test
    public void deleteDownloadedWallpapers() {
        Activity online = openOnline();
        ListView grid = online.findViewById(R.id.order_preview);
        Activity large = downloadLarge(online, "Green Hills");
        // Downloads Red Sunset as well, and leaves the large view showing it.
        download(large, 2);
        File sunset = new File(Helper.XSHARE_ROOT, "wallpaper/Red Sunset_1003.jpg");
        // On a downloaded item this button asks to delete the file, naming it in the question.
        tap(large.findViewById(R.id.file_download_finish));
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除Red Sunset_1003.jpg吗？", shadowOf(sure).getMessage().toString());
        tap(sure.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming finishes the large view itself, so the result is delivered with returned
        // rather than backTo.
        assertTrue(large.isFinishing());
        assertFalse(sunset.exists());
        // Deleting also lowers the server's download count for that item.
        App.waitFor(() -> serverItem(1003).optLong("m_download") == 880);
        returned(large, online);
        assertEquals(R.drawable.favorite, icon(cell(grid, "Red Sunset")));

        File hills = new File(Helper.XSHARE_ROOT, "wallpaper/Green Hills_1002.jpg");
        tap(cell(grid, "Green Hills").findViewById(R.id.operation));
        // The negative button cancels: the file stays.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(hills.exists());
        tap(cell(grid, "Green Hills").findViewById(R.id.operation));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(hills.exists());
        assertEquals(R.drawable.favorite, icon(cell(grid, "Green Hills")));
        // After the grid deletes Green Hills, its server count returns from 311 to 310.
        App.waitFor(() -> serverItem(1002).optLong("m_download") == 310);
    }

    /** W9: my wallpapers: the tab's row opens nothing while there are none; then downloads first, favourites after. */
    @Test
    public void localWallpapers() {
        Activity online = openOnline();
        // main was set by the start inside openOnline; tab 1 is My resources.
        main.getTabHost().setCurrentTab(1);
        App.idle();
        ListView mine = main.getCurrentActivity().findViewById(R.id.myresource_List_view);
        mine.performItemClick(mine.getChildAt(0), 0, 0);
        // With no wallpapers yet, the wallpaper row starts no activity.
        assertNull(shadowOf(main.getCurrentActivity()).getNextStartedActivity());

        ListView grid = online.findViewById(R.id.order_preview);
        Activity large = downloadLarge(online, "Green Hills");
        backTo(large, online);
        tap(cell(grid, "Sand Dunes").findViewById(R.id.operation));
        tap(online.findViewById(R.id.to_local_view));
        // Going to the local view finishes the online screen and starts the local one.
        assertTrue(online.isFinishing());
        Activity local = App.follow(online);
        GridView kept = local.findViewById(R.id.wallpaper_myresource_grid);
        // Downloads come first, favourites after.
        assertEquals(Arrays.asList("Green Hills", "Sand Dunes"), names(kept));
        assertEquals(R.drawable.content_delete_selector, icon(cell(kept, "Green Hills")));
        tap(cell(kept, "Sand Dunes").findViewById(R.id.operation));
        // Tapping a favourite's icon in the local grid takes the favourite back, showing the
        // favourite icon again.
        assertEquals(R.drawable.favorite, icon(cell(kept, "Sand Dunes")));

        // Position 0 is Green Hills, the downloaded one, whose view offers apply and delete.
        kept.performItemClick(null, 0, 0);
        Activity view = App.follow(local);
        assertEquals(View.VISIBLE, view.findViewById(R.id.apply_text).getVisibility());
        tap(view.findViewById(R.id.file_download_finish));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        returned(view, local);
        // After the deletion is returned, the local grid lists only Sand Dunes.
        assertEquals(Arrays.asList("Sand Dunes"), names(kept));
    }

    /** W10: the system's wallpaper picker: no records yet; then the downloads, newest first; too small an image. */
    @Test
    public void theWallpaperChooser() throws Exception {
        // App.prepare gives a setup with no downloads, so the picker reports that it has no
        // records.
        App.prepare();
        Activity empty = chooser();
        TextView error = empty.findViewById(R.id.error_report);
        assertEquals(Html.fromHtml(empty.getString(R.string.setting_error_by_no_record)).toString(), error.getText().toString());
        tap(error);
        // Tapping the error finishes the picker and starts the LOADING action.
        assertTrue(empty.isFinishing());
        assertEquals("com.xiaomi.xshare.LOADING", shadowOf(empty).getNextStartedActivity().getAction());

        upload("Tiny");
        Activity large = downloadLarge(openOnline(), "Green Hills");
        // Index 0 in the new order is now the Tiny upload, the newest item.
        download(large, 0);
        assertEquals("Tiny", text(large.findViewById(R.id.wallpaper_operation_frame), R.id.frame_title));

        Activity picker = chooser();
        Gallery images = picker.findViewById(R.id.gallery);
        // The picker lists both downloads, newest first, so Tiny is selected at first.
        assertEquals(2, images.getCount());
        tap(picker.findViewById(R.id.set));
        // An image judged too small is refused with a toast, and the picker stays open.
        assertEquals(picker.getString(R.string.bad_wallpaper), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        images.setSelection(1);
        // Green Hills at position 1 is set, 480 pixels wide, and the picker finishes with
        // RESULT_OK.
        tap(picker.findViewById(R.id.set));
        assertEquals(480, Host.Wallpaper.current.getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    /** W11: auto-change, switched on in the picker; each alarm makes the next downloaded image the wallpaper. */
    @Test
    public void autoChangeOnItsAlarm() {
        Activity large = downloadLarge(openOnline(), "Green Hills");
        download(large, 2);
        // Each new process drops in-memory state, so the picker must read the switch's state from
        // what was kept.
        App.newProcess(); // the system starts the picker in a process of its own
        Activity picker = chooser();
        CheckBox auto = picker.findViewById(R.id.autochange_wallpaper_switch);
        tap(auto);
        assertEquals(picker.getString(R.string.autochange_wallpaper_start), ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) picker.getSystemService(Context.ALARM_SERVICE));
        assertEquals(21600000L, alarms.getNextScheduledAlarm().getIntervalMs());
        App.newProcess(); // and again, later
        tap(auto);
        assertEquals(picker.getString(R.string.autochange_wallpaper_close), ShadowToast.getTextOfLatestToast());
        // Switching off cancels the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        tap(auto);
        // peek leaves the alarm scheduled for the loop below to fire, where getNextScheduledAlarm
        // would take it out.
        assertEquals(21600000L, alarms.peekNextScheduledAlarm().getIntervalMs());

        File[] files = new File(Helper.XSHARE_ROOT, "wallpaper").listFiles();
        // Turns 1, 2 and 3 expect files[1], files[0], files[1]; the other file's pixel must
        // differ, so each alarm moves to the other of the two downloads, in the order listFiles
        // gave.
        for (int turn = 1; turn <= 3; turn++) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            App.idle();
            int shown = Host.Wallpaper.current.getPixel(240, 400);
            assertEquals(BitmapFactory.decodeFile(files[turn % 2].getPath()).getPixel(240, 400), shown);
            assertNotEquals(BitmapFactory.decodeFile(files[1 - turn % 2].getPath()).getPixel(240, 400), shown);
        }
    }

    /** W12: logged in, the My share tab's wallpaper row opens what the user shared; favourite, view large. */
    @Test
    public void mySharedWallpapers() {
        // Logging in leaves the main screen on the My share tab.
        App.login(start(), "demo", "demo123");
        Activity share = main.getCurrentActivity();
        ListView rows = share.findViewById(R.id.user_sharing_list_view);
        App.waitFor(() -> App.texts(rows, R.id.main_myshare_item_text).contains(share.getString(R.string.my_wallpaper)));
        // The row is found by its text, since rows may arrive in any order.
        App.tapRow(rows, R.id.main_myshare_item_text, share.getString(R.string.my_wallpaper));
        GridView shared = share.findViewById(R.id.wallpaper_myshare_grid);
        App.waitFor(() -> names(shared).equals(Arrays.asList("Green Hills", "Purple Lines", "Autumn Leaf")));
        // Favouriting in the shared grid switches the icon to unfavourite.
        tap(cell(shared, "Purple Lines").findViewById(R.id.operation));
        assertEquals(R.drawable.unfavorite, icon(cell(shared, "Purple Lines")));
        // Position 2 is Autumn Leaf, the third shared wallpaper.
        shared.performItemClick(null, 2, 0);
        Activity large = App.follow(share);
        assertEquals("Autumn Leaf", text(large.findViewById(R.id.wallpaper_operation_frame), R.id.frame_title));
    }
}
