/*
 * Exercises the music screens against the test server's providers: category lists, search with
 * history, preview playback, the detail page, single and batch downloads, favourites, deletion,
 * the external player, sharing and the favourites list. Each test starts from openMusic and reads
 * results from the screens, toasts, files on the card and the song record. Through type, that
 * record must read "1" for a favourite, "2" for a download and null once cleared. Failures come
 * from App.serverDown inside try/finally, so the server is back up for the retry that follows and
 * for later tests.
 */
package com.xiaomi.xshare;

import static com.xiaomi.xshare.App.dialogSaying;
import static com.xiaomi.xshare.App.image;
import static com.xiaomi.xshare.App.row;
import static com.xiaomi.xshare.App.text;
import static com.xiaomi.xshare.MusicScreens.FILES;
import static com.xiaomi.xshare.MusicScreens.awaitDownload;
import static com.xiaomi.xshare.MusicScreens.back;
import static com.xiaomi.xshare.MusicScreens.downloaded;
import static com.xiaomi.xshare.MusicScreens.frame;
import static com.xiaomi.xshare.MusicScreens.id;
import static com.xiaomi.xshare.MusicScreens.key;
import static com.xiaomi.xshare.MusicScreens.main;
import static com.xiaomi.xshare.MusicScreens.musicDir;
import static com.xiaomi.xshare.MusicScreens.openCategory;
import static com.xiaomi.xshare.MusicScreens.openDetail;
import static com.xiaomi.xshare.MusicScreens.openMusic;
import static com.xiaomi.xshare.MusicScreens.played;
import static com.xiaomi.xshare.MusicScreens.provider;
import static com.xiaomi.xshare.MusicScreens.songs;
import static com.xiaomi.xshare.MusicScreens.status;
import static com.xiaomi.xshare.MusicScreens.texts;
import static com.xiaomi.xshare.MusicScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.xiaomi.xshare.media_player.helper.MusicMetaManager;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.SingletonMediaPlayer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Music jobs M1-M12: from the home list's music row, against the replacement server's providers. */
@RunWith(XShareTestRunner.class)
public class MusicJobsTest {

    /** M1: each provider tab lists its categories; a failed load shows the retry row. */
    @Test
    public void providerTabsListTheirCategoriesAndAFailedLoadRetries() {
        // Opening the music screen lands on the first provider's categories; the same three names
        // return after the retry below, so the retry reloads that provider.
        Activity music = openMusic();
        ListView categories = music.findViewById(R.id.music_search_category_listview);
        assertEquals(List.of("新歌榜", "热歌榜", "经典老歌"),
                texts(categories, R.id.music_bangdan_name, 0, 3));
        // Switching provider reloads the same ListView, so the categories variable stays valid
        // across providers.
        music.findViewById(R.id.music_google).performClick();
        assertEquals(List.of("Top Tracks", "Fresh Picks", "Quiet Hours", "Live Sessions"),
                texts(categories, R.id.music_bangdan_name, 0, 4));

        // With the server down, the click back to the first provider fails and the list shows a
        // single status row instead of categories; finally restores the server even if the
        // assertion fails.
        App.serverDown(true);
        try {
            music.findViewById(R.id.music_baidu).performClick();
            assertEquals("加载失败", status(categories));
        } finally {
            App.serverDown(false);
        }
        // Row 0 is the status row here; its action button retries the failed load now that the
        // server answers.
        row(categories, 0).findViewById(R.id.listview_item_loading_result_action_button).performClick();
        assertEquals(List.of("新歌榜", "热歌榜", "经典老歌"),
                texts(categories, R.id.music_bangdan_name, 0, 3));
    }

    /** M2: a category's songs under a header with their count; a category without songs says so. */
    @Test
    public void aCategoryListsItsSongsAndAnEmptyOneShowsNoMatch() {
        Activity music = openMusic();
        // Row 0 of a song list is a header, so the four songs sit in rows 1 to 4, and texts reads
        // from 1 up to 5.
        ListView songs = openCategory(music, 1);
        // The header's count must match the four song rows read next.
        assertEquals("共4首", texts(songs, R.id.download_batch_hint, 0, 1).get(0));
        assertEquals(List.of("晴天小路", "海风", "老街的灯", "Morning Tea"),
                texts(songs, R.id.ring_name, 1, 5));
        assertEquals("林小雨", text(row(songs, 1), R.id.ring_author));

        // Goes back from the song list to the categories before switching provider; that
        // provider's category 3 has no songs and shows the no-match status.
        App.back(music);
        provider(music, R.id.music_google);
        assertEquals("没有找到歌曲", status(openCategory(music, 3)));
    }

    /** M3: a search, the provider switch, and the search again from the history. */
    @Test
    public void searchSwitchesProviderAndKeepsHistory() {
        Activity music = openMusic();
        music.findViewById(R.id.search_text_view).performClick();
        View frame = frame(music);
        EditText input = frame.findViewById(R.id.search_input);
        // The query has surrounding spaces; the history stored below is "lanterns/", so the search
        // trims it and stores it followed by a slash.
        input.setText("  lanterns ");
        frame.findViewById(R.id.search_action).performClick();
        ListView songs = songs(music);
        // The first provider finds nothing for this query.
        assertEquals("没有找到歌曲", status(songs));

        // Picking item 1 of the provider dialog repeats the search with the other provider, which
        // has three matches; the same songs list shows them.
        frame.findViewById(R.id.search_provider).performClick();
        App.dialog(R.string.music_search_provider_select).getListView().performItemClick(null, 1, 1);
        App.idle();
        assertEquals(List.of("Paper Boats", "Night Train", "Harbor Lights"), texts(songs, R.id.ring_name, 1, 4));
        assertEquals("lanterns/", PreferenceManager.getDefaultSharedPreferences(music)
                .getString("xshare_preference_music_search_histroy", null));

        // An empty search goes back to the category list inside the frame instead of searching.
        input.setText("");
        frame.findViewById(R.id.search_action).performClick();
        assertTrue(frame(music).findViewById(R.id.music_search_category_listview) != null);

        provider(music, R.id.music_google);
        // The search key reopens the search frame; typing "lan" and tapping the first history row
        // repeats the stored "lanterns" search, giving the same three songs.
        key(music, KeyEvent.KEYCODE_SEARCH);
        frame = frame(music);
        ListView history = frame.findViewById(R.id.search_history_view);
        ((EditText) frame.findViewById(R.id.search_input)).setText("lan");
        App.tapRow(history, 0);
        assertEquals(List.of("Paper Boats", "Night Train", "Harbor Lights"),
                texts(songs(music), R.id.ring_name, 1, 4));
    }

    /** M4: play and stop in the list, past a candidate that fails, and on the detail page. */
    @Test
    public void previewPlaysAndStopsInTheListAndOnTheDetailPage() {
        Activity music = openMusic();
        ListView songs = openCategory(music, 0);
        // The player is a singleton, so the same instance reports playback for the list rows and
        // for the detail page.
        SingletonMediaPlayer player = SingletonMediaPlayer.instance();
        row(songs, 1).findViewById(R.id.ring_image).performClick();
        // Playback starts asynchronously; the row's icon switches to the stop drawable and its
        // download button appears once it plays.
        App.waitFor(() -> player.isPlaying() && image(row(songs, 1), R.id.ring_image) == R.drawable.music_stop);
        assertEquals(View.VISIBLE, row(songs, 1).findViewById(R.id.ring_download).getVisibility());
        // A second tap on the same icon stops playback and brings back the play drawable.
        row(songs, 1).findViewById(R.id.ring_image).performClick();
        App.idle();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.music_play, image(row(songs, 1), R.id.ring_image));

        // 海风's first candidate is missing on the server: the next one plays.
        row(songs, 3).findViewById(R.id.ring_image).performClick();
        // played records each data source handed to the player; waiting for b103 shows playback
        // moved on past the failed first candidate.
        App.waitFor(() -> played.contains(DataSource.toDataSource(FILES + "baidu/b103.mp3")));
        // The progress bar stops being indeterminate once preparing ends, after which the player
        // must be playing.
        App.waitFor(() -> !((ProgressBar) row(songs, 3).findViewById(R.id.preview_prepare_progress)).isIndeterminate());
        assertTrue(player.isPlaying());

        // Opening a song's detail page stops the list's preview.
        Activity detail = openDetail(music, songs, 2);
        assertFalse(player.isPlaying());
        View play = detail.findViewById(R.id.raw_music_image);
        play.performClick();
        // The length label reads "/00:03" once the track is playing; the second tap stops it and
        // resets the progress label to 00:00.
        App.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.music_play_length).equals("/00:03"));
        play.performClick();
        App.idle();
        assertFalse(player.isPlaying());
        assertEquals("00:00", text(detail.getWindow().getDecorView(), R.id.music_play_progress));
    }

    /** M5: the detail page shows the song, its artist and its provider. */
    @Test
    public void theDetailPageShowsSongArtistAndProvider() {
        Activity music = openMusic();
        // Row 2 of the first provider's first category is the song checked below.
        Activity detail = openDetail(music, openCategory(music, 0), 2);
        View page = detail.getWindow().getDecorView();
        assertEquals("星河远方", text(page, R.id.frame_title));
        assertEquals("歌手：周北辰", text(page, R.id.content_info));
        assertEquals("baidu", text(page, R.id.author_name));
        assertEquals(R.drawable.icon_baidu, image(page, R.id.author_image));
        // Before a download the page offers download and hides the apply text; the download test
        // shows the reverse.
        assertEquals(View.VISIBLE, page.findViewById(R.id.download_text).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.apply_text).getVisibility());
        // back(detail, music) returns to the music screen, and App.back then leaves the song list
        // for the categories before the provider switch.
        back(detail, music);

        App.back(music);
        provider(music, R.id.music_google);
        detail = openDetail(music, openCategory(music, 0), 1);
        page = detail.getWindow().getDecorView();
        assertEquals("Paper Boats", text(page, R.id.frame_title));
        assertEquals("google", text(page, R.id.author_name));
        assertEquals(R.drawable.icon_google, image(page, R.id.author_image));
    }

    /** M6: a download from the detail page and one from the list; lyric, record and tags follow. */
    @Test
    public void downloadsSaveTheSongItsLyricAndCorrectTags() throws IOException {
        Activity music = openMusic();
        ListView songs = openCategory(music, 0);
        Activity detail = openDetail(music, songs, 2);
        View page = detail.getWindow().getDecorView();
        // The apply text becomes visible only once the download has completed.
        page.findViewById(R.id.download_text).performClick();
        awaitDownload(() -> page.findViewById(R.id.apply_text).getVisibility() == View.VISIBLE);
        assertEquals("播放", text(page, R.id.apply_text));
        File song = downloaded("星河远方");
        // Record type "2" marks a downloaded song, as against "1" for a favourite.
        assertEquals("2", type(music, "星河远方"));
        // The lyric file is awaited on its own, then read as UTF-8 and checked for a line of the
        // song's text.
        App.waitFor(() -> MusicMetaManager.getFile("星河远方", "周北辰", "lyric") != null);
        File lyric = MusicMetaManager.getFile("星河远方", "周北辰", "lyric");
        assertTrue(new String(Files.readAllBytes(lyric.toPath()), "UTF-8").contains("星河挂在远方"));
        // Tags are written into the file after the download; the expected string is
        // title/artist/album as tags() builds it.
        App.waitFor(() -> tags(song).equals("星河远方/周北辰/远方"));
        back(detail, music);
        // Back on the list, a downloaded song's favourite button shows the delete drawable.
        assertEquals(R.drawable.content_delete, image(row(songs, 2), R.id.ring_store_or_delete));

        // In the list, the download button appears only once the song is previewing, so it is
        // played first.
        row(songs, 1).findViewById(R.id.ring_image).performClick();
        App.waitFor(() -> row(songs, 1).findViewById(R.id.ring_download).getVisibility() == View.VISIBLE);
        row(songs, 1).findViewById(R.id.ring_download).performClick();
        awaitDownload(() -> "2".equals(type(music, "晴天小路")));
        App.waitFor(() -> image(row(songs, 1), R.id.ring_store_or_delete) == R.drawable.content_delete);
        App.waitFor(() -> tags(downloaded("晴天小路")).equals("晴天小路/林小雨/夏日"));
    }

    /** M7: batch mode picks, selects all, clears, warns of little space and downloads the picks. */
    @Test
    public void batchDownloadPicksSongsAndWarnsOfLowSpace() {
        Activity music = openMusic();
        ListView songs = openCategory(music, 0);
        // Row 0's batch button changes its label as picks change: batch download, then select all
        // after a pick, then select none once all are picked.
        TextView batch = row(songs, 0).findViewById(R.id.download_batch_operation);
        assertEquals("批量下载", batch.getText().toString());
        batch.performClick();
        App.idle();
        Button commit = frame(music).findViewById(R.id.commit_do);
        // In batch mode tapRow toggles a pick, and the commit button's count follows the picks.
        App.tapRow(songs, 1);
        assertEquals("下载(1)", commit.getText().toString());
        batch = row(songs, 0).findViewById(R.id.download_batch_operation);
        assertEquals("全选", batch.getText().toString());
        batch.performClick();
        App.idle();
        // Select all picks the three songs of this category.
        assertEquals("下载(3)", commit.getText().toString());
        batch = row(songs, 0).findViewById(R.id.download_batch_operation);
        assertEquals("全不选", batch.getText().toString());
        batch.performClick();
        App.idle();
        // Select none clears every pick, which disables commit.
        assertFalse(commit.isEnabled());
        App.tapRow(songs, 1);
        App.tapRow(songs, 3);
        commit.performClick();
        App.idle();
        // Robolectric's card reports no free space: 2 songs want 10 MB.
        dialogSaying("SD卡空间不足，仅剩0MB").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the two picked songs download; the unpicked third gets no record.
        awaitDownload(() -> downloaded("晴天小路") != null && downloaded("海风") != null
                && "2".equals(type(music, "海风")) && "2".equals(type(music, "晴天小路")));
        assertEquals(null, type(music, "星河远方"));

        // Downloaded songs can't be picked again.
        row(songs, 0).findViewById(R.id.download_batch_operation).performClick();
        // Back in batch mode, downloaded rows are marked and can't be picked. The commit button
        // keeps its plain confirm label, and select all then picks only the one song not yet
        // downloaded.
        App.idle();
        assertEquals("已下载", text(row(songs, 1), R.id.ring_download));
        App.tapRow(songs, 1);
        assertEquals("确定", commit.getText().toString());
        row(songs, 0).findViewById(R.id.download_batch_operation).performClick();
        App.idle();
        assertEquals("下载(1)", commit.getText().toString());
    }

    /**
     * M8: favourite and unfavourite in the list and on the detail page; the id comes from the
     * server. One that failed with the server down works once it is back.
     */
    @Test
    public void favouritesGetTheirIdFromTheServerAndCanBeUndone() {
        Activity music = openMusic();
        ListView songs = openCategory(music, 0);
        // While the server is down, favouriting fails with a toast naming the song; finally
        // restores the server so the retry below can get an id.
        App.serverDown(true);
        try {
            row(songs, 1).findViewById(R.id.ring_store_or_delete).performClick();
            App.waitFor(() -> "晴天小路操作失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            App.serverDown(false);
        }
        // The same button now succeeds and records the song as a favourite.
        row(songs, 1).findViewById(R.id.ring_store_or_delete).performClick();
        App.waitFor(() -> "1".equals(type(music, "晴天小路")));
        // a song already described (here by playing it) only asks for its id
        View play = row(songs, 2).findViewById(R.id.ring_image);
        // Tapping the icon twice plays and then stops the song; waiting for exactly one played
        // source keeps the stop from racing the start.
        play.performClick();
        App.waitFor(() -> SingletonMediaPlayer.instance().isPlaying() && played.size() == 1);
        row(songs, 2).findViewById(R.id.ring_image).performClick();
        row(songs, 2).findViewById(R.id.ring_store_or_delete).performClick();
        App.waitFor(() -> "1".equals(type(music, "星河远方")));
        App.waitFor(() -> image(row(songs, 2), R.id.ring_store_or_delete) == R.drawable.unfavorite);
        // Both favourites hold a positive id from the server.
        assertTrue(id(music, "晴天小路") > 0);
        assertTrue(id(music, "星河远方") > 0);

        // Tapping a favourite's button again removes its record and brings back the favourite
        // drawable.
        row(songs, 1).findViewById(R.id.ring_store_or_delete).performClick();
        App.idle();
        assertEquals(null, type(music, "晴天小路"));
        assertEquals(R.drawable.favorite, image(row(songs, 1), R.id.ring_store_or_delete));

        Activity detail = openDetail(music, songs, 2);
        View page = detail.getWindow().getDecorView();
        // On the detail page the same toggle is file_download_finish. It shows unfavourite while
        // the song is kept and favourite after removal, and a second tap keeps it again.
        assertEquals(R.drawable.unfavorite, image(page, R.id.file_download_finish));
        page.findViewById(R.id.file_download_finish).performClick();
        App.idle();
        assertEquals(R.drawable.favorite, image(page, R.id.file_download_finish));
        assertEquals(null, type(music, "星河远方"));
        page.findViewById(R.id.file_download_finish).performClick();
        App.waitFor(() -> "1".equals(type(music, "星河远方")));
    }

    /** M9: a downloaded song deleted from the list and one from its detail page show as not downloaded. */
    @Test
    public void deletedSongsShowAsNotDownloaded() {
        Activity music = openMusic();
        ListView songs = openCategory(music, 0);
        // The first tap enters batch mode and the second selects all three songs.
        row(songs, 0).findViewById(R.id.download_batch_operation).performClick();
        App.idle();
        row(songs, 0).findViewById(R.id.download_batch_operation).performClick();
        // room for all three: no warning
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 4096, 4096);
        // The commit downloads all three; the two used below are the ones awaited.
        frame(music).findViewById(R.id.commit_do).performClick();
        awaitDownload(() -> "2".equals(type(music, "晴天小路"))
                && "2".equals(type(music, "星河远方")));
        File first = downloaded("晴天小路");

        App.waitFor(() -> image(row(songs, 1), R.id.ring_store_or_delete) == R.drawable.content_delete);
        View delete = row(songs, 1).findViewById(R.id.ring_store_or_delete);
        // The first delete is cancelled with the negative button, so the file must survive; the
        // second is confirmed and removes both the file and the record.
        delete.performClick();
        dialogSaying("确定删除" + first.getName()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(first.exists());
        delete.performClick();
        dialogSaying("确定删除" + first.getName()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertFalse(first.exists());
        assertEquals(null, type(music, "晴天小路"));
        assertEquals(R.drawable.favorite, image(row(songs, 1), R.id.ring_store_or_delete));

        File second = downloaded("星河远方");
        Activity detail = openDetail(music, songs, 2);
        // On a downloaded song's detail page this button deletes it; confirming also finishes the
        // detail page.
        detail.findViewById(R.id.file_download_finish).performClick();
        dialogSaying("确定删除" + second.getName()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(detail.isFinishing());
        assertFalse(second.exists());
        assertEquals(null, type(music, "星河远方"));
        back(detail, music);
        // The row shows favourite again, so the list reflects the deletion made on the detail
        // page.
        assertEquals(R.drawable.favorite, image(row(songs, 2), R.id.ring_store_or_delete));
    }

    /** M10: a downloaded song plays in the phone's music player; without one, a toast says so. */
    @Test
    public void aDownloadedSongPlaysInTheExternalPlayer() throws IntentFilter.MalformedMimeTypeException {
        Activity music = openMusic();
        Activity detail = openDetail(music, openCategory(music, 0), 2);
        detail.findViewById(R.id.download_text).performClick();
        awaitDownload(() -> detail.findViewById(R.id.apply_text).getVisibility() == View.VISIBLE);
        // With checkActivities(true), starting an activity that nothing resolves fails, and the
        // app turns that into the toast asserted next.
        shadowOf(detail.getApplication()).checkActivities(true);
        detail.findViewById(R.id.apply_text).performClick();
        assertEquals("没有可用的播放器", ShadowToast.getTextOfLatestToast());

        // Registers a player for the PLAYBACK_DIRECTLY action with the default category, file
        // scheme and audio/mp3 type. The same click then starts it with the downloaded file's URI
        // and that type.
        ComponentName player = new ComponentName("com.xiaomi.music", "com.xiaomi.music.Playback");
        IntentFilter filter = new IntentFilter("com.xiaomi.music.PLAYBACK_DIRECTLY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("audio/mp3");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(player, filter);
        detail.findViewById(R.id.apply_text).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(Uri.fromFile(downloaded("星河远方")), started.getData());
        assertEquals("audio/mp3", started.getType());
    }

    /** M11: sharing sends the song's page, asking the server for its id first when it has none. */
    @Test
    public void sharingSendsTheSongsPage() {
        Activity music = openMusic();
        ListView songs = openCategory(music, 0);
        Activity detail = openDetail(music, songs, 2);
        // Sharing a song without an id asks the server first; with the server down it fails with a
        // toast naming the song.
        App.serverDown(true);
        try {
            detail.findViewById(R.id.subscribe_text).performClick();
            App.waitFor(() -> "星河远方操作失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            App.serverDown(false);
        }
        detail.findViewById(R.id.subscribe_text).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT; its text must hold a positive
        // item id in the page address.
        App.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches(
                "推荐歌曲《星河远方》：http://localhost:18765/item\\?id=[1-9]\\d*（来自享玩）"));
        // The to_miliao button shows the dialog with the install_miliao text.
        detail.findViewById(R.id.to_miliao).performClick();
        assertTrue(dialogSaying(detail.getString(R.string.install_miliao)).isShowing());
        back(detail, music);

        // A favourited song already has its id, so its share starts without waiting on the server
        // and the address uses that stored id.
        row(songs, 1).findViewById(R.id.ring_store_or_delete).performClick();
        App.waitFor(() -> "1".equals(type(music, "晴天小路")));
        Activity second = openDetail(music, songs, 1);
        second.findViewById(R.id.subscribe_text).performClick();
        send = shadowOf(second).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("推荐歌曲《晴天小路》：http://localhost:18765/item?id=" + id(music, "晴天小路")
                + "（来自享玩）", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** M12: my favourite music, reached from the music screen's local link and from My resources. */
    @Test
    public void myFavouriteMusicListsTheFavourites() {
        Activity music = openMusic();
        ListView songs = openCategory(music, 0);
        row(songs, 1).findViewById(R.id.ring_store_or_delete).performClick();
        App.waitFor(() -> "1".equals(type(music, "晴天小路")));
        row(songs, 3).findViewById(R.id.ring_store_or_delete).performClick();
        App.waitFor(() -> "1".equals(type(music, "海风")));
        App.back(music);
        // The local link finishes the music screen and starts the favourites screen, which
        // App.follow returns.
        music.findViewById(R.id.to_local_view).performClick();
        assertTrue(music.isFinishing());
        Activity favourites = App.follow(music);
        ListView list = songs(favourites);
        // The two favourites may come in either order, so the names are sorted before comparing.
        List<String> names = new ArrayList<>(texts(list, R.id.ring_name, 1, 3));
        Collections.sort(names);
        assertEquals(List.of("晴天小路", "海风"), names);
        // The favourites list hides the play icon, and tapping a row starts no activity.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ring_image).getVisibility());
        App.tapRow(list, 1);
        assertEquals(null, shadowOf(favourites).getNextStartedActivity());
        // The removed row's name is dropped from names, leaving the one favourite the collection
        // below must still list.
        names.remove(text(row(list, 1), R.id.ring_name));
        row(list, 1).findViewById(R.id.ring_store_or_delete).performClick();
        App.idle();
        // FavouriteUtil counts the type "1" records, confirming the removal reached the store.
        assertEquals(1, FavouriteUtil.getFavouriteMusicCount(favourites, "1"));

        // Tab 1 of the main screen holds My resources; its row 3 opens the music collection.
        main.getTabHost().setCurrentTab(1);
        App.idle();
        Activity resources = main.getCurrentActivity();
        App.tapRow(resources.findViewById(R.id.myresource_List_view), 3);
        Activity collection = App.follow(resources);
        list = songs(collection);
        assertEquals(names, texts(list, R.id.ring_name, 1, 2));
        // The collection holds the header plus the one favourite, two rows in all.
        assertEquals(2, list.getCount());
        // its batch download takes what it lists
        row(list, 0).findViewById(R.id.download_batch_operation).performClick();
        App.idle();
        row(list, 0).findViewById(R.id.download_batch_operation).performClick();
        // Registering free space on the card avoids the low-space dialog, so commit starts the
        // download directly.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 4096, 4096);
        frame(collection).findViewById(R.id.commit_do).performClick();
        awaitDownload(() -> "2".equals(type(collection, names.get(0))));
    }

    /** A failed song list offers a retry of the same list. */
    @Test
    public void aFailedSongListRetries() {
        Activity music = openMusic();
        ListView songs;
        // Category 2 opened while the server is down shows the failed status; the retry after the
        // server returns lists its three songs.
        App.serverDown(true);
        try {
            songs = openCategory(music, 2);
            assertEquals("加载失败", status(songs));
        } finally {
            App.serverDown(false);
        }
        row(songs, 0).findViewById(R.id.listview_item_loading_result_action_button).performClick();
        assertEquals(List.of("老街的灯", "月光河", "Morning Tea"), texts(songs, R.id.ring_name, 1, 4));
    }

    /** A song the provider has no audio for: playing, favouriting and downloading it each say so. */
    @Test
    public void aSongWithoutAudioCannotBePlayedKeptOrDownloaded() {
        Activity music = openMusic();
        provider(music, R.id.music_google);
        ListView songs = openCategory(music, 2);
        // Row 3 of this category is a song the provider has no audio for.
        assertEquals("Lost Tape", text(row(songs, 3), R.id.ring_name));
        row(songs, 3).findViewById(R.id.ring_image).performClick();
        // Playing it toasts the no-match text and leaves the player stopped.
        App.waitFor(() -> "没有找到歌曲".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SingletonMediaPlayer.instance().isPlaying());
        Activity detail = openDetail(music, songs, 3);
        detail.findViewById(R.id.file_download_finish).performClick();
        App.waitFor(() -> "Lost Tape操作失败".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting toasts makes the next wait see a toast from the download attempt, not the one
        // left by the favourite attempt.
        ShadowToast.reset();
        detail.findViewById(R.id.download_text).performClick();
        App.waitFor(() -> "Lost Tape操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, type(music, "Lost Tape"));
        // Neither action may leave a record or create the music folder; File.list returns null
        // when the directory does not exist.
        assertEquals(null, musicDir().list());
    }

    /** Favourites play back from their stored record: first address first, and reloaded when it fails. */
    @Test
    public void favouritesPlayBackFromTheirStoredRecord() {
        Activity music = openMusic();
        provider(music, R.id.music_google);
        ListView songs = openCategory(music, 1);
        // Two favourites are stored, then the category is reopened so its rows come from their
        // stored records.
        row(songs, 1).findViewById(R.id.ring_store_or_delete).performClick();
        App.waitFor(() -> "1".equals(type(music, "Paper Boats")));
        row(songs, 4).findViewById(R.id.ring_store_or_delete).performClick();
        App.waitFor(() -> "1".equals(type(music, "Harbor Lights")));
        App.back(music);
        ListView again = openCategory(music, 1);

        // played is cleared so that its first entry after the tap is the source the stored record
        // supplies.
        played.clear();
        row(again, 4).findViewById(R.id.ring_image).performClick();
        App.waitFor(() -> !played.isEmpty());
        // Harbor Lights plays from g207, its stored first address.
        assertEquals(DataSource.toDataSource(FILES + "google/g207.mp3"), played.get(0));

        // The phone can no longer open Paper Boats' stored address: it is looked up again and replayed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES + "google/g201.mp3"),
                new IOException("gone"));
        // The failed-play toast is what marks the end of the retry, and the favourite's record
        // must still be there after it.
        row(again, 1).findViewById(R.id.ring_image).performClick();
        App.waitFor(() -> "播放失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", type(music, "Paper Boats"));
    }

    /** A downloaded song whose file was removed outside the app: deleting it still clears its record. */
    @Test
    public void deletingASongWhoseFileIsGoneClearsItsRecord() {
        Activity music = openMusic();
        ListView songs = openCategory(music, 0);
        // Previewing first makes the row's download button visible.
        row(songs, 1).findViewById(R.id.ring_image).performClick();
        App.waitFor(() -> row(songs, 1).findViewById(R.id.ring_download).getVisibility() == View.VISIBLE);
        row(songs, 1).findViewById(R.id.ring_download).performClick();
        awaitDownload(() -> "2".equals(type(music, "晴天小路")));
        File file = downloaded("晴天小路");
        // The file is removed outside the app, yet the row must still offer delete and deleting
        // must clear the record.
        assertTrue(file.delete());

        App.waitFor(() -> image(row(songs, 1), R.id.ring_store_or_delete) == R.drawable.content_delete);
        row(songs, 1).findViewById(R.id.ring_store_or_delete).performClick();
        dialogSaying("确定删除" + file.getName()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(null, type(music, "晴天小路"));
        App.back(music);
        // Reopening the category reads the records again, so the row shows as not downloaded.
        ListView again = openCategory(music, 0);
        assertEquals(R.drawable.favorite, image(row(again, 1), R.id.ring_store_or_delete));
    }

    /**
     * Joins the ID3v2 title, artist and album with slashes. It returns an empty string when there
     * is no ID3v2 tag and the exception's text when the file can't be parsed, so waits that
     * compare it keep polling rather than throwing.
     */
    private static String tags(File mp3) {
        try {
            ID3v2 tag = new Mp3File(mp3.getPath()).getId3v2Tag();
            return tag == null ? "" : tag.getTitle() + "/" + tag.getArtist() + "/" + tag.getAlbum();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
