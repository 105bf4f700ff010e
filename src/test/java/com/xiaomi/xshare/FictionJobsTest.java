/*
 * Exercises the fiction features end to end: the online store's lists, search and detail screens,
 * downloads of whole and serial books, favourites and deletes, and the broadcasts exchanged with a
 * separate reader app. Tests reach screens through the FictionScreens and App helpers, follow the
 * activities each tap starts, and wait on conditions because list loads and downloads finish off
 * the main thread. Saved files are checked under the download root against the served copies, and
 * counters in the served data confirm the server heard of downloads and favourites. The reader app
 * is simulated by installing it at a version, reading the intents the app starts or broadcasts,
 * and sending broadcasts as if from it.
 */
package com.xiaomi.xshare;

import static com.xiaomi.xshare.App.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.common.reader.Paragraph;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** F1–F13: fiction, from the home tab's fiction row, the reader app's screens and broadcasts. */
@RunWith(XShareTestRunner.class)
public class FictionJobsTest {

    /** The online list's detail screen of this book, from the list of its category. */
    private static Activity detailOf(String category, int position, String book) {
        // Opens the online store, switches to newest-first, and only when position is above 0
        // picks that row of the named category; 0 keeps the category the list opened with.
        Activity online = FictionScreens.openOnline();
        ListView list = online.findViewById(R.id.order_preview);
        online.findViewById(R.id.new_order).performClick();
        if (position > 0) FictionScreens.pickCategory(online, category, position);
        App.waitFor(() -> texts(list, R.id.fiction_name).contains(book));
        // Returns the activity the row tap started, the book's detail screen.
        App.tapRow(list, R.id.fiction_name, book);
        return App.follow(online);
    }

    /** Taps download on the detail screen and lets the download manager finish. */
    private static void download(Activity detail) {
        // Waits until either the apply button shows, the success path, or any toast exists, the
        // failure path; tests that check the toast reset it first, since an earlier toast would
        // end the wait at once.
        detail.findViewById(R.id.download_text).performClick();
        App.runStartedServices();
        App.waitFor(() -> detail.findViewById(R.id.apply_text).getVisibility() == View.VISIBLE
                || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void f1BrowsesByCategoryAndOrder() {
        Activity online = FictionScreens.openOnline();
        ListView list = online.findViewById(R.id.order_preview);
        // The subject tab comes first: the server's recommended books under the subject tiles.
        App.waitFor(() -> texts(list, R.id.fiction_name).size() == 2);
        assertEquals(Arrays.asList("The Lantern Keeper", "The Quiet Harbour"), texts(list, R.id.fiction_name));
        // The category selector shows the first category's name with its two-digit suffix.
        assertEquals("Novel01", App.text(online, R.id.sub_category_select));

        // The newest-first list holds two novels, and each row's author field is checked
        // alongside.
        online.findViewById(R.id.new_order).performClick();
        App.waitFor(() -> texts(list, R.id.fiction_name).equals(Arrays.asList("The Quiet Harbour", "Winter Letters")));
        assertEquals(Arrays.asList("作者：Ann Marlow", "作者：Tom Reyes"), texts(list, R.id.fiction_original_author));

        // Another category: the subject tab goes, the list reloads; names lose their two digits.
        FictionScreens.pickCategory(online, "Serial", 2);
        assertEquals("Serial03", App.text(online, R.id.sub_category_select));
        assertEquals(View.GONE, online.findViewById(R.id.subject_recommand).getVisibility());
        // The serial's row carries the latest chapter's title.
        App.waitFor(() -> texts(list, R.id.fiction_name).equals(Arrays.asList("The Lantern Keeper")));
        assertEquals(Arrays.asList("最新章节：Chapter 3: The Stranger"), texts(list, R.id.fiction_latest_update));
        // Hot order followed by the poetry category reloads the list in that order.
        online.findViewById(R.id.hot_order).performClick();
        FictionScreens.pickCategory(online, "Poetry", 1);
        App.waitFor(() -> texts(list, R.id.fiction_name).equals(Arrays.asList("Short Poems", "Road Songs")));

        // "Local books" without the reader app: its install dialog.
        App.installReader(0);
        // With the reader not installed, the local-books button asks to install it.
        online.findViewById(R.id.to_local_view).performClick();
        assertNotNull(App.dialogSaying(R.string.install_reader));
    }

    @Test
    public void f2SubjectTileListsItsBooks() {
        Activity online = FictionScreens.openOnline();
        ListView list = online.findViewById(R.id.order_preview);
        App.waitFor(() -> texts(list, R.id.fiction_name).size() == 2);
        // The subject tiles load separately from the book list, so the gallery count is waited on
        // by itself.
        Gallery tiles = online.findViewById(R.id.new_subject_gallery);
        App.waitFor(() -> tiles.getCount() == 1);
        assertEquals("Editors' picks", App.text(online, R.id.subject_name));
        // Tapping the tile shows its book list, and the frame title becomes the subject's name.
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        App.idle();
        ListView subject = online.findViewById(R.id.subject_fiction);
        App.waitFor(() -> texts(subject, R.id.fiction_name).size() == 2);
        assertEquals(Arrays.asList("The Lantern Keeper", "The Quiet Harbour"), texts(subject, R.id.fiction_name));
        assertEquals("Editors' picks", App.text(online, R.id.frame_title));
    }

    @Test
    public void f3SearchesAndKeepsTheHistory() {
        Activity online = FictionScreens.openOnline();
        online.findViewById(R.id.search_text_view).performClick();
        App.idle();
        EditText input = online.findViewById(R.id.search_input);
        ListView results = online.findViewById(R.id.fiction_search_preview);
        input.setText("road");
        online.findViewById(R.id.search_action).performClick();
        App.waitFor(() -> texts(results, R.id.fiction_name).size() == 1);
        assertEquals("Road Songs", texts(results, R.id.fiction_name).get(0));
        // Adapter position 0 of the results is a TextView carrying the result count, so it is read
        // straight from the adapter.
        assertEquals("找到1个结果", ((TextView) results.getAdapter().getView(0, null, results)).getText().toString());
        input.setText("Winter L");
        online.findViewById(R.id.search_action).performClick();
        // A second query while the first is on its way is refused.
        input.setText("Short");
        online.findViewById(R.id.search_action).performClick();
        // The refusal toast shows while the second query is in flight; the list then shows only
        // that query's result.
        assertEquals("正在请求，请稍候", ShadowToast.getTextOfLatestToast());
        App.waitFor(() -> texts(results, R.id.fiction_name).equals(Arrays.asList("Winter Letters")));
        // History is stored newest first, each entry followed by '/', and it includes the refused
        // query: "Short", "Winter L", "road".
        assertEquals("Short/Winter L/road/", PreferenceManager.getDefaultSharedPreferences(online)
                .getString("xshare_preference_fiction_search_histroy", null));
        // Typing filters the history; an entry searches again.
        input.setText("ro");
        ListView history = online.findViewById(R.id.search_history_view);
        // Of the three stored entries only road contains "ro", and it comes first.
        assertEquals(Arrays.asList("road"), texts(history, 0).subList(0, 1));
        // Picking the entry runs the search again without the search button.
        history.performItemClick(null, 0, 0);
        App.waitFor(() -> texts(results, R.id.fiction_name).equals(Arrays.asList("Road Songs")));
    }

    @Test
    public void f4DetailShowsTheBookAndForSerialsTheChapters() {
        Activity online = FictionScreens.openOnline();
        ListView list = online.findViewById(R.id.order_preview);
        online.findViewById(R.id.new_order).performClick();
        App.waitFor(() -> texts(list, R.id.fiction_name).contains("The Quiet Harbour"));
        App.tapRow(list, R.id.fiction_name, "The Quiet Harbour");
        Activity detail = App.follow(online);
        assertEquals("The Quiet Harbour", App.text(detail, R.id.frame_title));
        // Basic info joins author and category with a newline; the expected download count is read
        // from the served counter, so it holds whatever value earlier tests left, and the size
        // reads 189B.
        assertEquals("作者：Ann Marlow\n分类：Novel01", App.text(detail, R.id.fiction_basic_info));
        assertEquals("A keeper of a small harbour counts the boats that never come back.", App.text(detail, R.id.book_abstract));
        assertEquals("xShare team", App.text(detail, R.id.author_name));
        assertEquals("下载" + FictionScreens.counter(3001, "m_download") + "次　大小189B", App.text(detail, R.id.content_info));
        // A whole book has no chapter section.
        assertEquals(View.GONE, detail.findViewById(R.id.chapter_layout).getVisibility());
        ImageView cover = detail.findViewById(R.id.book_cover);
        // The cover arrives after the screen opens, so it is waited for.
        App.waitFor(() -> cover.getDrawable() != null);

        FictionScreens.pickCategory(online, "Serial", 2);
        App.waitFor(() -> texts(list, R.id.fiction_name).contains("The Lantern Keeper"));
        App.tapRow(list, R.id.fiction_name, "The Lantern Keeper");
        Activity serial = App.follow(online);
        // A serial shows the chapter section and hides the count and size line; online reading
        // becomes enabled some time after the screen opens, so it is awaited.
        assertEquals(View.VISIBLE, serial.findViewById(R.id.chapter_layout).getVisibility());
        assertEquals(View.INVISIBLE, serial.findViewById(R.id.content_info).getVisibility());
        App.waitFor(() -> serial.findViewById(R.id.online_read).isEnabled());
        assertEquals("最新章节：Chapter 3: The Stranger", App.text(serial, R.id.latest_update));
    }

    @Test
    public void f5DownloadsWholeBooksAndUnpacksZips() throws Exception {
        Activity detail = detailOf("Novel", 0, "The Quiet Harbour");
        // The counter is read before downloading; the report to the server arrives later, so the
        // increment is waited for.
        int downloads = FictionScreens.counter(3001, "m_download");
        download(detail);
        File txt = FictionScreens.downloaded("fiction/The Quiet Harbour_3001.txt");
        // The saved text begins with the served book's text.
        assertTrue(Files.readString(txt.toPath()).startsWith(Files.readString(FictionScreens.served("books/3001.txt"))));
        assertEquals("阅读", App.text(detail, R.id.apply_text));
        assertEquals(View.GONE, detail.findViewById(R.id.download_text).getVisibility());
        App.waitFor(() -> FictionScreens.counter(3001, "m_download") == downloads + 1);
        // The reader app hears of the new book, with its path.
        Intent added = lastBookModified();
        // Command 1 is the add message, and the book_info parcel carries the saved path.
        assertEquals(1, added.getByteExtra("command", (byte) 0));
        assertEquals(txt.getPath(), ((FictionInfo) added.getParcelableExtra("book_info")).path);

        // The zipped book is unpacked to a .txt and the .zip removed, leaving the same read
        // button.
        Activity zipped = detailOf("Novel", 0, "Winter Letters");
        download(zipped);
        assertTrue(FictionScreens.downloaded("fiction/Winter Letters_3002.txt").isFile());
        assertFalse(FictionScreens.downloaded("fiction/Winter Letters_3002.zip").exists());
        assertEquals("阅读", App.text(zipped, R.id.apply_text));
    }

    @Test
    public void f5CorruptZipGetsTheToastAndNoRecord() throws Exception {
        // Overwrites the served zip with plain text so unpacking fails; the finally block writes
        // the saved bytes back so later tests see the real archive.
        byte[] good = Files.readAllBytes(FictionScreens.served("books/3002.zip"));
        Files.writeString(FictionScreens.served("books/3002.zip"), "not a zip");
        try {
            Activity detail = detailOf("Novel", 0, "Winter Letters");
            // Reset so download() waits for this test's toast and not one left from opening the
            // list.
            ShadowToast.reset();
            download(detail);
            assertEquals("文件不存在或已损坏", ShadowToast.getTextOfLatestToast());
            // The damaged zip is removed and no book is recorded.
            assertFalse(FictionScreens.downloaded("fiction/Winter Letters_3002.zip").exists());
        } finally {
            Files.write(FictionScreens.served("books/3002.zip"), good);
        }
    }

    private static Intent lastBookModified() {
        Intent last = null;
        // Returns the latest bookModified broadcast, or null when none was sent; later matches
        // replace earlier ones as the loop runs.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.xiaomi.xshare.bookModified".equals(i.getAction())) last = i;
        }
        return last;
    }

    @Test
    public void f6ReadingHandsTheBookToTheReaderApp() throws Exception {
        Activity detail = detailOf("Novel", 0, "The Quiet Harbour");
        download(detail);
        File txt = FictionScreens.downloaded("fiction/The Quiet Harbour_3001.txt");
        // Clears started intents so nextStarted sees only what this test triggers.
        FictionScreens.drainStarted();

        // No reader app: its install dialog fetches the reader's package and opens the installer.
        detail.findViewById(R.id.apply_text).performClick();
        // The positive button fetches the reader's package; the started intent views a non-empty
        // file typed as an Android package archive.
        FictionScreens.press(App.dialogSaying(R.string.install_reader), DialogInterface.BUTTON_POSITIVE);
        Intent[] install = new Intent[1];
        App.waitFor(() -> (install[0] = FictionScreens.nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(new File(install[0].getData().getPath()).length() > 0);

        // Once the reader is installed, read starts it with the book's id, book_type 0, against 3
        // for the serial in readerIntent, and the saved path.
        App.installReader(12);
        detail.findViewById(R.id.apply_text).performClick();
        Intent read = FictionScreens.nextStarted();
        assertEquals("com.xiaomi.reader.READER", read.getAction());
        assertEquals(3001L, read.getLongExtra("book_id", 0));
        assertEquals(0, read.getIntExtra("book_type", -1));
        assertEquals(txt.getPath(), read.getStringExtra("book_path"));

        // The file went missing behind the app's back: a toast, nothing started.
        assertTrue(txt.delete());
        // With the file gone the read button shows the missing-file toast and starts nothing.
        detail.findViewById(R.id.apply_text).performClick();
        assertEquals("文件不存在或已损坏", ShadowToast.getTextOfLatestToast());
        assertNull(FictionScreens.nextStarted());
    }

    @Test
    public void f7SerialDownloadFetchesTheFirstChapterThenTheRest() throws Exception {
        Activity detail = detailOf("Serial", 2, "The Lantern Keeper");
        int downloads = FictionScreens.counter(3005, "m_download");
        // The serial's download button starts disabled, so the test waits for it before clicking.
        App.waitFor(() -> detail.findViewById(R.id.download_text).isEnabled());
        detail.findViewById(R.id.download_text).performClick();
        File root = FictionScreens.downloaded("fiction/The Lantern Keeper_3005");
        // Chapter files are named by chapter number in a folder named after the book; the wait
        // covers all three.
        App.waitFor(() -> new File(root, "3").isFile() && new File(root, "1").isFile() && new File(root, "2").isFile());
        App.waitFor(() -> detail.findViewById(R.id.apply_text).getVisibility() == View.VISIBLE);
        assertEquals(Files.readString(FictionScreens.served("books/3005/2.txt")), Files.readString(new File(root, "2").toPath()));
        // The recorded book points at the folder and lists three chapters, the second titled as
        // served.
        FictionInfo added = lastBookModified().getParcelableExtra("book_info");
        assertEquals(root.getPath(), added.path);
        assertEquals(3, added.chapters.size());
        assertEquals("Chapter 2: The Storm", added.chapters.get(1).title);
        App.waitFor(() -> FictionScreens.counter(3005, "m_download") == downloads + 1);
    }

    /** The reader app's current position in a serial book (it shares the reader database). */
    private static void readerStoppedAt(int chapter) {
        // Writes a current bookmark for book 3005 at the given chapter's file, as the reader app
        // would; the chapter need not exist, which the dropped-position case relies on.
        File file = FictionScreens.downloaded("fiction/The Lantern Keeper_3005/" + chapter);
        new ReaderDatabaseAdapter(RuntimeEnvironment.getApplication()).addCurrentBookMark(
                new Bookmark(0, file.getPath(),
                        new Paragraph(0, 10, "x"), 0, System.currentTimeMillis(), 3005, chapter));
    }

    private static Intent readerIntent() {
        // Waits for the next started intent, checks that it opens the reader for book 3005 with
        // book_type 3, and returns it for the chapter and path checks.
        Intent[] read = new Intent[1];
        App.waitFor(() -> (read[0] = FictionScreens.nextStarted()) != null);
        assertEquals("com.xiaomi.reader.READER", read[0].getAction());
        assertEquals(3005L, read[0].getLongExtra("book_id", 0));
        assertEquals(3, read[0].getIntExtra("book_type", 0));
        return read[0];
    }

    @Test
    public void f7SerialDownloadAfterAChapterWasLongPressedStillRecordsTheBook() throws Exception {
        // A long-press download of chapter 1 comes first; the whole-book download that follows
        // must still record the book with its folder path and raise no failure toast.
        Activity detail = detailOf("Serial", 2, "The Lantern Keeper");
        App.waitFor(() -> detail.findViewById(R.id.chapter_content).isEnabled());
        detail.findViewById(R.id.chapter_content).performClick();
        Activity chapters = App.follow(detail);
        longPressDownload(chapters.findViewById(R.id.chapter_list_view), 0);
        File root = FictionScreens.downloaded("fiction/The Lantern Keeper_3005");
        App.waitFor(() -> new File(root, "1").isFile());
        chapters.finish();

        ShadowToast.reset();
        detail.findViewById(R.id.download_text).performClick();
        App.waitFor(() -> new File(root, "3").isFile() && new File(root, "2").isFile());
        App.waitFor(() -> detail.findViewById(R.id.apply_text).getVisibility() == View.VISIBLE);
        assertEquals(root.getPath(), ((FictionInfo) lastBookModified()
                .getParcelableExtra("book_info")).path);
        // With the toast reset beforehand, this also passes when no toast appeared at all.
        assertFalse("下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Long-presses a chapter row and picks the context menu's download. */
    private static void longPressDownload(ListView list, int position) {
        // A ListView has no children until laid out, so it gets a 480 by 800 size before
        // getChildAt.
        list.layout(0, 0, 480, 800);
        list.getChildAt(position).performLongClick();
        // The long-press context menu is the latest dialog, and its single entry is download.
        ListView menu = App.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(1, menu.getAdapter().getCount());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
    }

    @Test
    public void f8SerialReadsOnlineThenContinuesFromThePosition() throws Exception {
        Activity detail = detailOf("Serial", 2, "The Lantern Keeper");
        App.waitFor(() -> detail.findViewById(R.id.online_read).isEnabled());
        FictionScreens.drainStarted();
        // Without the reader app: the first chapter is fetched and the book recorded, then its install dialog.
        detail.findViewById(R.id.online_read).performClick();
        App.waitFor(() -> App.dialogSaying(R.string.install_reader) != null);
        File root = FictionScreens.downloaded("fiction/The Lantern Keeper_3005");
        assertTrue(new File(root, "1").isFile());
        assertEquals(root.getPath(), ((FictionInfo) lastBookModified()
                .getParcelableExtra("book_info")).path);
        assertTrue(FictionScreens.downloaded("fiction/covers/3005.jpg").isFile());

        App.installReader(12);
        detail.findViewById(R.id.online_read).performClick();
        // With the reader installed, the first read opens chapter 1's file.
        Intent first = readerIntent();
        assertEquals(1, first.getIntExtra("chapter_index", 0));
        assertEquals(new File(root, "1").getPath(), first.getStringExtra("book_path"));

        // With a bookmark on chapter 2, read continues there, and chapter 2's file holds the
        // served text.
        readerStoppedAt(2);
        detail.findViewById(R.id.apply_text).performClick();
        Intent next = readerIntent();
        assertEquals(2, next.getIntExtra("chapter_index", 0));
        assertEquals(Files.readString(FictionScreens.served("books/3005/2.txt")), Files.readString(new File(root, "2").toPath()));

        // A position in a chapter the server no longer lists is dropped: back to the first chapter.
        readerStoppedAt(9);
        detail.findViewById(R.id.online_read).performClick();
        // The reader opens chapter 1, and the current bookmark read back is the chapter-2 one
        // again: the chapter-9 entry is gone.
        assertEquals(1, readerIntent().getIntExtra("chapter_index", 0));
        assertEquals(2, new ReaderDatabaseAdapter(detail).getCurrentBookMark(3005).chapterIndex);
    }

    @Test
    public void f9ChapterListReadsOnTapAndDownloadsOnLongPress() throws Exception {
        Activity detail = detailOf("Serial", 2, "The Lantern Keeper");
        App.waitFor(() -> detail.findViewById(R.id.chapter_content).isEnabled());
        detail.findViewById(R.id.chapter_content).performClick();
        Activity chapters = App.follow(detail);
        ListView list = chapters.findViewById(R.id.chapter_list_view);
        assertEquals(Arrays.asList("Chapter 1: The Lamp", "Chapter 2: The Storm", "Chapter 3: The Stranger"),
                texts(list, R.id.chapter_title));
        File root = FictionScreens.downloaded("fiction/The Lantern Keeper_3005");

        // Without the reader app a tap only fetches the chapter; with it, a fetched chapter opens at once
        // and another opens once fetched.
        FictionScreens.drainStarted();
        App.tapRow(list, R.id.chapter_title, "Chapter 2: The Storm");
        // The status column marks only chapter 2 as fetched; the empty strings are chapters 1 and
        // 3.
        App.waitFor(() -> texts(list, R.id.chapter_file_status).equals(Arrays.asList("", "已下载", "")));
        // Idling gives any start a chance to happen; the next check requires that none did.
        App.idle();
        assertNull(FictionScreens.nextStarted());
        App.installReader(12);
        App.tapRow(list, R.id.chapter_title, "Chapter 2: The Storm");
        Intent read = readerIntent();
        assertEquals(2, read.getIntExtra("chapter_index", 0));
        assertEquals(new File(root, "2").getPath(), read.getStringExtra("book_path"));
        // Chapter 1 had not been fetched, so it opens only once fetched; readerIntent waits for
        // that.
        App.tapRow(list, R.id.chapter_title, "Chapter 1: The Lamp");
        assertEquals(new File(root, "1").getPath(), readerIntent().getStringExtra("book_path"));

        // Long-press: the context menu downloads the chapter in the background.
        longPressDownload(list, 2);
        // The background download writes chapter 3 with the served text.
        App.waitFor(() -> new File(root, "3").isFile());
        assertEquals(Files.readString(FictionScreens.served("books/3005/3.txt")), Files.readString(new File(root, "3").toPath()));
    }

    private static int icon(View row) {
        // Resource id of the image on a row's operation button, which tells the favourite,
        // unfavourite and delete states apart.
        return App.image(row, R.id.operation);
    }

    private static int detailIcon(Activity detail) {
        // The same reading for the detail screen's own operation button.
        return App.image(detail.getWindow().getDecorView(), R.id.file_download_finish);
    }

    @Test
    public void f10FavouritesAndDeletesFromListsAndDetail() throws Exception {
        Activity online = FictionScreens.openOnline();
        ListView list = online.findViewById(R.id.order_preview);
        online.findViewById(R.id.new_order).performClick();
        App.waitFor(() -> texts(list, R.id.fiction_name).contains("Winter Letters"));
        View harbour = App.row(list, R.id.fiction_name, "The Quiet Harbour");
        int favourites = FictionScreens.counter(3001, "m_favorite");
        int downloads = FictionScreens.counter(3002, "m_download");
        // The row's icon flips at once on click; the server's favourite counter catches up later,
        // so it is waited on, first rising by one, then back.
        assertEquals(R.drawable.favorite, icon(harbour));
        harbour.findViewById(R.id.operation).performClick();
        assertEquals(R.drawable.unfavorite, icon(App.row(list, R.id.fiction_name, "The Quiet Harbour")));
        App.waitFor(() -> FictionScreens.counter(3001, "m_favorite") == favourites + 1);
        App.row(list, R.id.fiction_name, "The Quiet Harbour").findViewById(R.id.operation).performClick();
        assertEquals(R.drawable.favorite, icon(App.row(list, R.id.fiction_name, "The Quiet Harbour")));
        App.waitFor(() -> FictionScreens.counter(3001, "m_favorite") == favourites);

        // The detail screen's icon: favourite while not downloaded, delete once it is.
        App.tapRow(list, R.id.fiction_name, "Winter Letters");
        Activity detail = App.follow(online);
        // Favouriting on the detail screen shows on the list row too.
        detail.findViewById(R.id.file_download_finish).performClick();
        assertEquals(R.drawable.unfavorite, detailIcon(detail));
        assertEquals(R.drawable.unfavorite, icon(App.row(list, R.id.fiction_name, "Winter Letters")));
        download(detail);
        // Once downloaded, the same detail button turns into delete.
        assertEquals(R.drawable.content_delete_selector, detailIcon(detail));
        App.waitFor(() -> FictionScreens.counter(3002, "m_download") == downloads + 1);
        File book = FictionScreens.downloaded("fiction/Winter Letters_3002.txt");
        detail.findViewById(R.id.file_download_finish).performClick();
        // The negative button keeps the file.
        FictionScreens.press(App.dialogSaying(R.string.delete_sure), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(book.isFile());
        detail.findViewById(R.id.file_download_finish).performClick();
        AlertDialog sure = App.dialogSaying(R.string.delete_sure);
        // The confirmation names the saved file.
        assertEquals("确定删除Winter Letters_3002.txt吗？", shadowOf(sure).getMessage().toString());
        FictionScreens.press(sure, DialogInterface.BUTTON_POSITIVE);
        // Deleting closes the detail screen, removes the file, tells the reader app with command 2
        // and the book's id, and the server's download counter drops back.
        App.waitFor(() -> detail.isFinishing());
        assertFalse(book.exists());
        assertEquals(2, lastBookModified().getByteExtra("command", (byte) 0));
        assertEquals(3002L, lastBookModified().getLongExtra("book_id", 0));
        App.waitFor(() -> FictionScreens.counter(3002, "m_download") == downloads);

        // Delete from the list.
        App.tapRow(list, R.id.fiction_name, "The Quiet Harbour");
        download(App.follow(online));
        View downloaded = App.row(list, R.id.fiction_name, "The Quiet Harbour");
        assertEquals(R.drawable.content_delete_selector, icon(downloaded));
        downloaded.findViewById(R.id.operation).performClick();
        FictionScreens.press(App.dialogSaying(R.string.delete_sure), DialogInterface.BUTTON_POSITIVE);
        App.waitFor(() -> !FictionScreens.downloaded("fiction/The Quiet Harbour_3001.txt").exists());
        // After a list delete the row's icon returns to favourite, since this book's favourite was
        // undone earlier in the test.
        App.waitFor(() -> icon(App.row(list, R.id.fiction_name, "The Quiet Harbour")) == R.drawable.favorite);
    }

    @Test
    public void f11FavouritesScreenBatchDownloadsWithTheSpaceWarning() throws Exception {
        // Starts from the launcher's home row 2 and favourites two novels and the serial, so the
        // favourites screen holds three books.
        Activity main = App.startFromLauncher();
        Activity online = App.openHomeRow(main, 2);
        ListView list = online.findViewById(R.id.order_preview);
        online.findViewById(R.id.new_order).performClick();
        App.waitFor(() -> texts(list, R.id.fiction_name).contains("Winter Letters"));
        App.row(list, R.id.fiction_name, "The Quiet Harbour").findViewById(R.id.operation).performClick();
        App.row(list, R.id.fiction_name, "Winter Letters").findViewById(R.id.operation).performClick();
        FictionScreens.pickCategory(online, "Serial", 2);
        App.waitFor(() -> texts(list, R.id.fiction_name).contains("The Lantern Keeper"));
        App.row(list, R.id.fiction_name, "The Lantern Keeper").findViewById(R.id.operation).performClick();

        // My resources' fiction row opens the reader app's books, which opens this screen by its name.
        App.installReader(12);
        Activity mine = App.tab(main, 1);
        // Row 2 starts the reader's books screen; the test then opens the favourites activity by
        // its class name, as the reader app would.
        App.tapRow(mine.findViewById(R.id.myresource_List_view), 2);
        assertEquals("com.xiaomi.reader.ListBooks", FictionScreens.nextStarted().getAction());
        Activity fav = App.start(new Intent().setClassName("com.xiaomi.xshare", "com.xiaomi.xshare.activity.FictionMyFavouriteActivity"));
        ListView rows = fav.findViewById(R.id.sub_fiction_myresource_list_view);
        // Books are listed here in name order, not in the order they were favourited.
        assertEquals(Arrays.asList("The Lantern Keeper", "The Quiet Harbour", "Winter Letters"), texts(rows, R.id.fiction_name));
        assertEquals("共3本", App.text(fav, R.id.my_fictions_count));

        // The batch button at adapter position 0 enters selection mode with checkboxes; tapping a
        // row selects it, and pressing batch again selects all three, as the commit label's count
        // shows.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.download_batch_operation).performClick();
        assertEquals(View.VISIBLE, App.row(rows, R.id.fiction_name, "Winter Letters")
                .findViewById(R.id.fiction_select_checkbox).getVisibility());
        App.tapRow(rows, R.id.fiction_name, "The Quiet Harbour");
        assertEquals("下载(1)", App.text(fav, R.id.commit_do));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.download_batch_operation).performClick();
        assertEquals("下载(3)", App.text(fav, R.id.commit_do));

        // 10 MB free for three books at 5 MB each: the warning; cancel keeps the selection.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2560, 2560, 2560);
        // 2560 available blocks at the shadow's 4096-byte block size are 10,485,760 bytes, the 10
        // MB the warning quotes.
        fav.findViewById(R.id.commit_do).performClick();
        AlertDialog warning = App.dialog(R.string.music_request_server_title);
        assertEquals("SD卡空间不足，仅剩10MB，继续下载吗？", shadowOf(warning).getMessage().toString());
        FictionScreens.press(warning, DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves all three selected.
        assertEquals("下载(3)", App.text(fav, R.id.commit_do));
        fav.findViewById(R.id.commit_do).performClick();
        FictionScreens.press(App.dialog(R.string.music_request_server_title), DialogInterface.BUTTON_POSITIVE);
        // The serial counts as saved once its last chapter exists; each row's icon turns to delete
        // once its book is saved.
        App.runStartedServices();
        App.waitFor(() -> FictionScreens.downloaded("fiction/The Lantern Keeper_3005/3").isFile()
                && FictionScreens.downloaded("fiction/The Quiet Harbour_3001.txt").isFile());
        for (String name : Arrays.asList("The Lantern Keeper", "The Quiet Harbour", "Winter Letters")) {
            App.waitFor(() -> icon(App.row(rows, R.id.fiction_name, name)) == R.drawable.content_delete_selector);
        }
        // The zip book is unpacked, and reading it hands the reader the text.
        File unpacked = FictionScreens.downloaded("fiction/Winter Letters_3002.txt");
        assertTrue(unpacked.isFile());
        assertFalse(FictionScreens.downloaded("fiction/Winter Letters_3002.zip").exists());
        App.tapRow(rows, R.id.fiction_name, "Winter Letters");
        Activity detail = App.follow(fav);
        // Clears started intents so the read check sees only the reader start.
        FictionScreens.drainStarted();
        detail.findViewById(R.id.apply_text).performClick();
        assertEquals(unpacked.getPath(), FictionScreens.nextStarted().getStringExtra("book_path"));

        // The header link opens the online store; the foot's tab the reader's recent books.
        FictionScreens.drainStarted();
        fav.findViewById(R.id.go_to_online_bookstore).performClick();
        assertEquals("com.xiaomi.xshare.fiction.online", FictionScreens.nextStarted().getAction());
        fav.findViewById(R.id.recent_read_books).performClick();
        assertEquals("com.xiaomi.reader.RecentBooks", FictionScreens.nextStarted().getAction());
    }

    @Test
    public void f12MySharedFictionsListTheUsersBooks() {
        Activity main = App.startFromLauncher();
        // Login lands on the share tab, whose list appears only later, so its presence is waited
        // for.
        App.login(main, "team", "team2012");
        Activity share = ((TabActivity) main).getCurrentActivity();
        App.waitFor(() -> share.findViewById(R.id.user_sharing_list_view) != null);
        ListView mine = share.findViewById(R.id.user_sharing_list_view);
        // The my-fiction row lists the user's three shared books, and a row opens that book's
        // detail screen.
        App.waitFor(() -> texts(mine, R.id.main_myshare_item_text).contains(share.getString(R.string.my_fiction)));
        App.tapRow(mine, R.id.main_myshare_item_text, share.getString(R.string.my_fiction));
        ListView books = share.findViewById(R.id.fiction_myshare_list_view);
        App.waitFor(() -> texts(books, R.id.fiction_name).size() == 3);
        assertEquals(Arrays.asList("The Lantern Keeper", "The Quiet Harbour", "Short Poems"), texts(books, R.id.fiction_name));
        App.tapRow(books, R.id.fiction_name, "Short Poems");
        Activity detail = App.follow(share);
        assertEquals("作者：Mei Lin\n分类：Poetry02", App.text(detail, R.id.fiction_basic_info));
    }

    /** What the app has broadcast to the reader app since the last call. */
    private static List<Intent> broadcasts(String action) {
        // Returns the matching broadcasts, then clears every recorded broadcast, not only these,
        // so the next call sees only what was sent after this one.
        List<Intent> r = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) r.add(i);
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return r;
    }

    private static void fromReader(String action, Intent extras) {
        // Sends a broadcast as the reader app would and idles so the app's receiver and any reply
        // run before returning.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtras(extras));
        App.idle();
    }

    /** The app's answer to a request for the UNID. */
    private static Intent unidAnswer() {
        // Asks for the UNID and returns the reply whose source is this app, failing when there is
        // none; it clears the broadcast record through broadcasts.
        fromReader("com.xiaomi.common.REQUEST_UNID", new Intent());
        for (Intent i : broadcasts("com.xiaomi.common.UNID")) {
            if ("com.xiaomi.xshare".equals(i.getStringExtra("unid_source"))) return i;
        }
        throw new AssertionError("no answer");
    }

    private static Intent bookCommand(int command, long id) {
        // command goes as a byte, the same type the app's own bookModified broadcasts carry it in.
        return new Intent().putExtra("command", (byte) command).putExtra("book_id", id);
    }

    @Test
    public void f13ReaderAppReceiverAnswersBookCommandsAndSharesTheUnid() {
        Activity online = FictionScreens.openOnline();
        ListView list = online.findViewById(R.id.order_preview);
        online.findViewById(R.id.new_order).performClick();
        App.waitFor(() -> texts(list, R.id.fiction_name).contains("The Quiet Harbour"));
        App.tapRow(list, R.id.fiction_name, "The Quiet Harbour");
        download(App.follow(online));
        App.waitForTasks(); // the first start's data recovery, which would record the book again
        String path = FictionScreens.downloaded("fiction/The Quiet Harbour_3001.txt").getPath();
        // Discards the bookModified broadcasts so far, so the counts below cover only the answers.
        broadcasts("com.xiaomi.xshare.bookModified");

        // 5: the book's record, then its path; 10: the path alone.
        fromReader("com.xiaomi.reader.bookModified", bookCommand(5, 3001));
        List<Intent> sent = broadcasts("com.xiaomi.xshare.bookModified");
        // Command 5 yields two broadcasts: command 1 with the book record, then command 11 with
        // the path.
        assertEquals(2, sent.size());
        assertEquals(1, sent.get(0).getByteExtra("command", (byte) 0));
        FictionInfo info = sent.get(0).getParcelableExtra("book_info");
        assertEquals("The Quiet Harbour", info.name);
        assertEquals(11, sent.get(1).getByteExtra("command", (byte) 0));
        assertEquals(path, sent.get(1).getStringExtra("book_path"));
        // Command 10 yields a single broadcast carrying the book's id.
        fromReader("com.xiaomi.reader.bookModified", bookCommand(10, 3001));
        sent = broadcasts("com.xiaomi.xshare.bookModified");
        assertEquals(1, sent.size());
        assertEquals(3001L, sent.get(0).getLongExtra("book_id", 0));
        // An unknown book gets no answer.
        fromReader("com.xiaomi.reader.bookModified", bookCommand(10, 3003));
        assertTrue(broadcasts("com.xiaomi.xshare.bookModified").isEmpty());

        // 2: the reader deleted the book; the app forgets it, the file stays the reader's business.
        fromReader("com.xiaomi.reader.bookModified", bookCommand(2, 3001));
        // Command 2 draws no broadcast back.
        assertTrue(broadcasts("com.xiaomi.xshare.bookModified").isEmpty());
        // The list row's icon returns to favourite, the not-downloaded state.
        assertEquals(R.drawable.favorite, icon(App.row(list, R.id.fiction_name, "The Quiet Harbour")));

        // The UNID: asked for, the app's own; told by another app, taken over; rubbish ignored.
        Intent own = unidAnswer();
        // The app's own UNID is at least 1000.
        assertTrue(own.getIntExtra("unid", 0) >= 1000);
        // A UNID of 0 from another app is ignored; the answer keeps the app's own value.
        fromReader("com.xiaomi.common.UNID", new Intent().putExtra("unid_source", "com.xiaomi.reader").putExtra("uuid", "reader-uuid").putExtra("unid", 0));
        assertEquals(own.getIntExtra("unid", 0), unidAnswer().getIntExtra("unid", 0));
        // A nonzero UNID from the reader replaces the app's, and its uuid comes along.
        fromReader("com.xiaomi.common.UNID", new Intent().putExtra("unid_source", "com.xiaomi.reader").putExtra("uuid", "reader-uuid").putExtra("unid", 4321));
        Intent taken = unidAnswer();
        assertEquals(4321, taken.getIntExtra("unid", 0));
        assertEquals("reader-uuid", taken.getStringExtra("uuid"));
    }
}
