/*
 * Drives the SMS and upload screens from the launcher, checking what each screen shows and what
 * the stub server records. Screens are reached through the SmsScreens helpers, and shown rows are
 * read with column, which sees only rows already laid out. Server-side numbers come from the
 * private shared, favourites and downloads helpers, which read JSON replies. Tests run in name
 * order, so every s* test reads the lists before the u* uploads add rows to them; renaming a test
 * can change what a later one sees.
 */
package com.xiaomi.xshare;

import static com.xiaomi.xshare.App.text;
import static com.xiaomi.xshare.SmsScreens.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import com.xiaomi.xshare.framewrap.sms.LocalSmsActivity;
import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** S1-S6: SMS texts online, sent, favoured, kept and shared; U1-U2: uploads. */
@RunWith(XShareTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the uploads (u*) add to the lists that s* read
public class SmsUploadJobsTest {

    /**
     * Browses the online list: the default category and order, loading the second page, the hot
     * order, switching category, and leaving for the local list.
     */
    @Test
    public void s1BrowsesByCategoryAndOrder() {
        Activity sms = SmsScreens.openOnlineSms(App.startFromLauncher());
        ListView list = sms.findViewById(R.id.order_preview);
        // The first category, newest first; no subject or search tab for texts.
        assertEquals("Greetings01", text(sms, R.id.sub_category_select));
        // subList(0, 3) relies on openOnlineSms having waited for more than two laid-out rows;
        // with fewer it would throw rather than fail an assertion.
        assertEquals(Arrays.asList("Travel", "Weekend", "Get well"), column(list, R.id.sms_title).subList(0, 3));
        assertEquals(View.GONE, sms.findViewById(R.id.subject_recommand).getVisibility());
        // Scrolling to the end of the first ten brings the other two of the category.
        list.setSelection(9);
        // Selecting position 9, the last of the first ten, loads the next page; an adapter count
        // of 12 shows the category holds two more texts.
        App.waitFor(() -> list.getAdapter().getCount() == 12);

        // The hot order reloads asynchronously, so the test polls until Congratulations heads the
        // list instead of asserting at once.
        sms.findViewById(R.id.hot_order).performClick();
        App.waitFor(() -> column(list, R.id.sms_title).indexOf("Congratulations") == 0);

        sms.findViewById(R.id.sub_category_select).performClick();
        // The category button opens a picker dialog; getLatestDialog returns the one most recently
        // shown.
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView names = App.find(picker.getWindow().getDecorView(), GridView.class);
        assertEquals("Jokes", names.getAdapter().getItem(1));
        // Picking position 1 (Jokes) must reload the list with that category's three texts and
        // relabel the button.
        names.performItemClick(names.getChildAt(1), 1, 1);
        App.waitFor(() -> column(list, R.id.sms_title).equals(Arrays.asList("Clock", "Maths", "Bread")));
        assertEquals("Jokes02", text(sms, R.id.sub_category_select));

        // "My SMS" goes to the local list in place of this screen.
        sms.findViewById(R.id.to_local_view).performClick();
        // The activity started from sms must be the local list, and sms must be finishing, so the
        // local list takes its place instead of stacking above it.
        assertTrue(App.follow(sms) instanceof LocalSmsActivity);
        assertTrue(sms.isFinishing());
    }

    /**
     * Opens the detail of row 1 (Weekend), pages to the end, and checks the index handed back to
     * the list.
     */
    @Test
    public void s2ViewsATextAndPagesThrough() {
        Activity sms = SmsScreens.openOnlineSms(App.startFromLauncher());
        ListView list = sms.findViewById(R.id.order_preview);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity op = App.follow(sms);
        assertEquals("Weekend", text(op, R.id.frame_title));
        assertEquals("xShare team", text(op, R.id.author_name));
        // The info line begins with the download count; s3 ties this number to the server's
        // m_download field.
        assertTrue(text(op, R.id.content_info).startsWith("下载64次"));
        Gallery gallery = op.findViewById(R.id.operation_gallery);
        // Near the end of the ten loaded, the next page comes: the last of the twelve can be reached.
        App.waitFor(() -> gallery.getCount() == 12);
        // Swiped to the last.
        gallery.setSelection(11);
        // idle lets the selection change update the title before it is read.
        App.idle();
        assertEquals("Spring", text(op, R.id.frame_title));
        assertEquals("Spring is here. Time for a walk in the park?",
                text(gallery.getSelectedView(), R.id.sms_operation_content));
        // Back hands the index viewed last to the list.
        App.back(op);
        assertTrue(op.isFinishing());
        // The result carries 11, the last position viewed; the default of -1 makes a missing extra
        // fail the assertion.
        assertEquals(11, shadowOf(op).getResultIntent().getIntExtra("index", -1));
    }

    /**
     * Rows 2 and 0 are sent in that order; row 0 pairs with id 4009 and row 2 with 4007, so this
     * depends on the first page's order.
     */
    @Test
    public void s3SendsATextThroughTheChooserAndTheCountRises() {
        Activity sms = SmsScreens.openOnlineSms(App.startFromLauncher());
        ListView list = sms.findViewById(R.id.order_preview);
        for (int row : new int[] {2, 0}) {
            list.performItemClick(list.getChildAt(row), row, row);
            Activity op = App.follow(sms);
            String id = row == 0 ? "4009" : "4007";
            // The server count is read before the tap, so both checks compare against the value it
            // held then.
            int before = downloads(id);
            op.findViewById(R.id.apply_text).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own chooser.
            Intent chooser = shadowOf(op).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            String content = text(op.findViewById(R.id.operation_gallery), R.id.sms_operation_content);
            // The sent text is the shown content with the app's share tag string appended.
            assertEquals(content + op.getString(R.string.share_sms_tag), send.getStringExtra(Intent.EXTRA_TEXT));
            // The shown count rises by one at once, while the server count is only polled
            // afterwards because it updates asynchronously.
            assertTrue(text(op, R.id.content_info).startsWith("下载" + (before + 1) + "次"));
            App.waitFor(() -> downloads(id) == before + 1);
        }
    }

    /**
     * Favours rows 0 and 1, then takes the second back from its detail screen; one favourite must
     * remain.
     */
    @Test
    public void s4FavouritesAndUnfavouritesFromTheListAndTheDetail() {
        Activity main = App.startFromLauncher();
        Activity sms = SmsScreens.openOnlineSms(main);
        ListView list = sms.findViewById(R.id.order_preview);
        int before = favourites(4009);
        // After these taps rows 0 and 1 show the unfavorite drawable, while row 2, untouched,
        // still shows favorite.
        list.getChildAt(0).findViewById(R.id.sms_store).performClick();
        list.getChildAt(1).findViewById(R.id.sms_store).performClick();
        App.idle();
        assertEquals(R.drawable.unfavorite, App.image(list.getChildAt(0), R.id.sms_store));
        assertEquals(R.drawable.unfavorite, App.image(list.getChildAt(1), R.id.sms_store));
        assertEquals(R.drawable.favorite, App.image(list.getChildAt(2), R.id.sms_store));
        // Only 4009, the first row, is checked on the server; it must rise by exactly one.
        App.waitFor(() -> favourites(4009) == before + 1);
        // The detail shows the second favoured; its icon takes it back.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The detail of row 1 shows it as favoured; tapping its icon switches the drawable back to
        // favorite at once.
        Activity op = App.follow(sms);
        View star = op.findViewById(R.id.file_download_finish);
        assertEquals(R.drawable.unfavorite, App.image(star, R.id.file_download_finish));
        star.performClick();
        assertEquals(R.drawable.favorite, App.image(star, R.id.file_download_finish));
        // The fifth row of My resources is the texts row; its amount must settle at one, since one
        // of the two favourites was taken back.
        ListView mine = App.tab(main, 1).findViewById(R.id.myresource_List_view);
        App.waitFor(() -> text(mine.getChildAt(4), R.id.main_myresource_amount).trim().equals("收藏 1"));
    }

    /**
     * Checks that the texts row opens the local list only once something is kept, and what that
     * list shows.
     */
    @Test
    public void s5LocalSmsListsTheFavourites() {
        Activity main = App.startFromLauncher();
        Activity res = App.tab(main, 1);
        ListView rows = res.findViewById(R.id.myresource_List_view);
        // With none kept the row opens nothing.
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        // With nothing kept, tapping the fifth row must start no activity.
        assertNull(shadowOf(res).getNextStartedActivity());
        ListView online = SmsScreens.openOnlineSms(main).findViewById(R.id.order_preview);
        online.getChildAt(0).findViewById(R.id.sms_store).performClick();
        online.getChildAt(2).findViewById(R.id.sms_store).performClick();
        // Re-entering tab 1 after favouring Travel and Get well (rows 0 and 2) must show a count
        // of two.
        res = App.tab(main, 1);
        assertTrue(text(rows.getChildAt(4), R.id.main_myresource_amount).trim().equals("收藏 2"));
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        Activity local = App.follow(res);
        assertTrue(local instanceof LocalSmsActivity);
        ListView kept = local.findViewById(R.id.sms_myresource_list);
        // The local list must hold exactly the two kept texts, Travel first.
        assertEquals(Arrays.asList("Travel", "Get well"), column(kept, R.id.sms_title));
        SmsScreens.tapRow(kept, R.id.sms_title, "Travel");
        Activity op = App.follow(local);
        assertEquals("Travel", text(op, R.id.frame_title));
        assertEquals("Safe travels! Send a photo when you land.",
                text(op.findViewById(R.id.operation_gallery), R.id.sms_operation_content));
        // Taken back in the list, it stays until the list is built again.
        View star = SmsScreens.row(kept, R.id.sms_title, "Get well").findViewById(R.id.sms_store);
        // Unfavouring in the local list flips the star but keeps the row; the list still has two
        // children until it is built again.
        star.performClick();
        App.idle();
        assertEquals(2, kept.getChildCount());
        assertEquals(R.drawable.favorite, App.image(star, R.id.sms_store));
    }

    /**
     * Logs in as demo, opens My SMS inside My share, favours one shared text and opens another.
     */
    @Test
    public void s6ListsMySharedTexts() {
        Activity share = SmsScreens.login(App.startFromLauncher());
        ListView rows = share.findViewById(R.id.user_sharing_list_view);
        SmsScreens.tapRow(rows, R.id.main_myshare_item_text, share.getString(R.string.my_sms));
        // My SMS fills a list within the same activity rather than starting a new one, so the test
        // polls until the view exists and has more than two rows.
        App.waitFor(() -> share.findViewById(R.id.sms_myshare_list) != null
                && ((ListView) share.findViewById(R.id.sms_myshare_list)).getChildCount() > 2);
        ListView mine = share.findViewById(R.id.sms_myshare_list);
        assertTrue(column(mine, R.id.sms_title).containsAll(Arrays.asList("Travel", "Thank you")));
        // The first three rows must all carry Demo as the author.
        assertEquals(Arrays.asList("Demo", "Demo", "Demo"), column(mine, R.id.sms_author).subList(0, 3));
        View star = SmsScreens.row(mine, R.id.sms_title, "Travel").findViewById(R.id.sms_store);
        star.performClick();
        assertEquals(R.drawable.unfavorite, App.image(star, R.id.sms_store));
        // A shared text opens the same detail screen as the online list does.
        SmsScreens.tapRow(mine, R.id.sms_title, "Thank you");
        Activity op = App.follow(share);
        assertEquals("Thank you", text(op, R.id.frame_title));
        assertEquals("Thank you for your help today, it meant a lot.",
                text(op.findViewById(R.id.operation_gallery), R.id.sms_operation_content));
    }

    /**
     * Uploads one file per tab (ring, picture, book) after the login prompt, checking the refusals
     * on the way and the server counts afterwards.
     */
    @Test
    public void u1UploadsFilesFromTheFileBrowser() {
        Activity main = App.startFromLauncher();
        App.put("music/bell.mp3", "ring/2001.mp3");
        // This file is given as 1100000 rather than copied, which is above 1 MB (1048576 bytes);
        // its tap below must bring the length warning.
        App.put("music/huge.mp3", 1100000);
        App.put("pics/lake.jpg", "pic/1001.jpg");
        App.put("pics/thumb.jpg", "pic/1001_t.jpg");
        App.put("books/story.txt", "books/3001.txt");
        // Logged out, upload asks to log in first.
        Activity share = App.tab(main, 2);
        // Logged out, the upload action shows an attention dialog; confirming it must show the
        // login frame in the same tab.
        share.findViewById(R.id.user_sharing_standalone_action).performClick();
        SmsScreens.confirm(share.getString(R.string.more_upload_attention_msg));
        assertTrue(share.findViewById(R.id.login_account_frame).isShown());
        SmsScreens.submitLogin(share);
        // Server counts per upload type before uploading; the book tab's uploads are counted under
        // nov.
        int[] before = {shared("ring"), shared("pic"), shared("nov")};

        ListView rows = share.findViewById(R.id.user_sharing_list_view);
        // Row 0 of My share opens the file browser.
        rows.getChildAt(0).performClick();
        Activity browser = App.follow(share);
        ListView files = browser.findViewById(R.id.file_path_list);
        // Each tab pairs a file that must be refused, or null where there is none, with one that
        // uploads; warnings has only two entries because the third tab has no refused file.
        String[][] tabs = {{"huge", "bell"}, {"thumb", "lake"}, {null, "story"}};
        int[] tabIds = {R.id.file_type_tab_music, R.id.file_type_tab_image, R.id.file_type_tab_txtbook};
        int[] warnings = {R.string.upload_max_file_length, R.string.upload_min_image};
        for (int t = 0; t < 3; t++) {
            browser.findViewById(tabIds[t]).performClick();
            // Two children is what the busy-card test sees with no files, so more than two means
            // files are listed.
            App.waitFor(() -> files.getChildCount() > 2);
            if (tabs[t][0] != null) {
                // A ring over 1 MB or a small picture: the warning, and it stays unselected.
                SmsScreens.tapRow(files, R.id.file_name, tabs[t][0]);
                // The refused file brings its warning and the upload bar stays hidden, as nothing
                // was selected.
                SmsScreens.confirm(browser.getString(warnings[t]));
                assertEquals(View.GONE, browser.findViewById(R.id.commit_to_upload_container).getVisibility());
            }
            SmsScreens.tapRow(files, R.id.file_name, tabs[t][1]);
            // One selected file shows the commit button with a count of one.
            assertEquals("上传(1)", text(browser, R.id.commit_to_upload));
            browser.findViewById(R.id.commit_to_upload).performClick();
            // waitForTasks lets the upload's background work finish before the result dialog is
            // looked for.
            App.waitForTasks();
            // The success message is the format string filled with an empty name.
            SmsScreens.confirm(String.format(browser.getString(R.string.upload_success), ""));
            View uploaded = SmsScreens.row(files, R.id.file_name, tabs[t][1]);
            // An uploaded row shows the uploaded mark and hides its checkbox.
            assertEquals(View.VISIBLE, uploaded.findViewById(R.id.file_uploaded).getVisibility());
            assertEquals(View.GONE, uploaded.findViewById(R.id.select_check_box).getVisibility());
        }
        // Each type's server count rose by exactly one, one upload per tab.
        assertEquals(before[0] + 1, shared("ring"));
        assertEquals(before[1] + 1, shared("pic"));
        assertEquals(before[2] + 1, shared("nov"));
        // My share lists them.
        share.findViewById(R.id.user_resource_refresh).performClick();
        // Refreshing My share must show the new ring count in parentheses, for example (4) if
        // before[0] was 3.
        String rings = "(" + (before[0] + 1) + ")";
        App.waitFor(() -> rings.equals(text(SmsScreens.row(rows, R.id.main_myshare_item_text,
                share.getString(R.string.my_ringtone)), R.id.main_myshare_item_amount)));
    }

    /**
     * A busy card first, then a file that fails to upload and stays selectable.
     */
    @Test
    public void u1ABusyCardWarnsAndAFileTheServerRefusesStaysSelectable() {
        Activity main = App.startFromLauncher();
        App.put("tone.wma", 2000);
        Activity share = SmsScreens.login(main);
        // MEDIA_SHARED is set before the browser opens, so it warns that the card is busy and
        // lists no files, leaving two children.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        ((ListView) share.findViewById(R.id.user_sharing_list_view)).getChildAt(0).performClick();
        Activity browser = App.follow(share);
        SmsScreens.confirm(browser.getString(R.string.sdcard_busy_note));
        ListView files = browser.findViewById(R.id.file_path_list);
        assertEquals(2, files.getChildCount());
        // Mounted again, refresh finds the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Back to MEDIA_MOUNTED, refresh must list the file.
        browser.findViewById(R.id.refresh).performClick();
        App.waitFor(() -> files.getChildCount() > 2);
        SmsScreens.tapRow(files, R.id.file_name, "tone");
        browser.findViewById(R.id.commit_to_upload).performClick();
        App.waitForTasks();
        // A failed upload shows the failure format with an empty name; the row keeps its checkbox
        // and gets no uploaded mark.
        SmsScreens.confirm(String.format(browser.getString(R.string.upload_failed), ""));
        View row = SmsScreens.row(files, R.id.file_name, "tone");
        assertEquals(View.GONE, row.findViewById(R.id.file_uploaded).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.select_check_box).getVisibility());
    }

    @Test
    public void u2UploadsAnSmsFromTheInbox() {
        // Two inbox rows: one with a subject and body, one with a null subject and a body of three
        // spaces.
        SmsScreens.inbox(new Object[] {"Lunch", "See you at noon", "5551234", 1700000000000L},
                new Object[] {null, "   ", "5550000", 1690000000000L});
        Activity share = SmsScreens.login(App.startFromLauncher());
        int before = shared("sms");
        ((ListView) share.findViewById(R.id.user_sharing_list_view)).getChildAt(0).performClick();
        // The SMS tab reads the inbox provider registered above under the sms authority.
        Activity browser = App.follow(share);
        browser.findViewById(R.id.file_type_tab_sms).performClick();
        ListView texts = browser.findViewById(R.id.file_path_list);
        App.idle();
        // The list shows message bodies, the blank one as it is.
        assertEquals(Arrays.asList("See you at noon", "   "), column(texts, R.id.sms_browse_latest));
        // A blank text: the form refuses it.
        texts.performItemClick(texts.getChildAt(1), 1, 1);
        // OK on the blank text shows the invalid-file toast; back then leaves the form so the list
        // can be used again.
        browser.findViewById(R.id.upload_ok).performClick();
        assertEquals(browser.getString(R.string.invalide_file), ShadowToast.getTextOfLatestToast());
        App.back(browser);
        texts.performItemClick(texts.getChildAt(0), 0, 0);
        // Picking the first text fills the path field with its subject and the info field with its
        // body.
        assertEquals("Lunch", text(browser, R.id.share_path_edit));
        assertEquals("See you at noon", text(browser, R.id.file_info_edit));
        browser.findViewById(R.id.upload_ok).performClick();
        App.waitForTasks();
        // Success names the subject, the browser finishes and the server's sms count rises by one.
        SmsScreens.confirm(String.format(browser.getString(R.string.upload_success), "Lunch"));
        assertTrue(browser.isFinishing());
        assertEquals(before + 1, shared("sms"));
    }

    /**
     * Returns the num of the first entry whose up_type matches in uid 1's shared info, or 0 when
     * the type has no entry; a malformed reply fails the test.
     */
    private static int shared(String type) {
        try {
            org.json.JSONArray data = App.json("/shared/info?uid=1").getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (type.equals(data.getJSONObject(i).getString("up_type"))) return data.getJSONObject(i).getInt("num");
            }
            return 0;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads m_favorite for an id from the Greetings01 newest list, the list openOnlineSms shows
     * first.
     */
    private static int favourites(long id) {
        return App.field("/list?type=sms&category=Greetings01&orderby=new", id, "m_favorite");
    }

    /**
     * Same list, m_download field; s3 keeps ids as strings, so the id is parsed to a long here.
     */
    private static int downloads(String id) {
        return App.field("/list?type=sms&category=Greetings01&orderby=new", Long.parseLong(id), "m_download");
    }
}
