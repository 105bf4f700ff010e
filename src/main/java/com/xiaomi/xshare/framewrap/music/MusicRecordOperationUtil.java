/*
 * Runs music-library actions on a PlayingMusicRecord: download, favorite toggle and preview
 * playback. When a record has no library id, LoadSongDescriptionAndMidTask fetches the song
 * description through MusicInfoCenter and then posts the description XML and the record's MD5 to
 * the server to get an id. LoadMusicMidTask fetches only the id, and LoadSongItemDescriptionTask
 * fetches only the description. All three extend TaskWithProgressDialog, which may show a dialog
 * in onPreExecute and dismisses it in onPostExecute, and they report back through callback
 * interfaces on the UI thread. Playback goes through SingletonMediaPlayer, with OnExceptionRetryer
 * serving fallback URLs and MusicRequestObserver reloading the description after a failure when
 * the last request has timed out.
 */
package com.xiaomi.xshare.framewrap.music;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Xml;
import android.widget.Toast;

import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.common.Network;
import com.xiaomi.common2.musicsearch.AsyncMusicPlayer;
import com.xiaomi.common2.musicsearch.MusicInfoCenter;
import com.xiaomi.common2.musicsearch.MusicInfoSongItemDescription;
import com.xiaomi.common2.musicsearch.MusicInfoSongList.SongItem;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.downloader.DownloadProvider;
import com.xiaomi.xshare.downloader.StatusRunnable;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.media_player.helper.MusicMetaManager;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.MediaPlayerObserver;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

/**
 * 曲库请求相关Activity功能性操作的工具类
 */
public class MusicRecordOperationUtil {
    /**
     * Passed as the message type to ExceptionHandler.sendMessageAsync whenever the progress dialog
     * fails to show or dismiss, so it is not limited to playback errors.
     */
    public static final int MSG_TYPE_PLAYING_FAILED = 1;// 播放失败

    /**
     * Run by LoadSongDescriptionAndMidTask.onPostExecute with one of its RESULT_TYPE_* codes; id
     * is nonzero only on RESULT_TYPE_SUCCESS, and resultDescription may be null or have no
     * candidates when the result is RESULT_TYPE_URL_FAILED.
     */
    public interface LoadSongDescriptionAndMidCommond {
        void execute(Context context, int result, PlayingMusicRecord musicRecord, int id,
                MusicInfoSongItemDescription resultDescription);
    }

    /**
     * Run by LoadMusicMidTask with the id returned by requestMusicMid, which is 0 whenever the
     * request or the parse of the reply fails.
     */
    public interface LoadSongMidCommond {
        void execute(Context context, PlayingMusicRecord musicRecord, int id);
    }

    /**
     * Called right before DownloadProvider.start with the target file name; the returned runnable
     * is handed to DownloadProvider as its status refresher.
     */
    public interface CommondBeforeDownload {
        StatusRunnable execute(String appointName);
    }

    /**
     * 下载歌曲的操作
     * 
     * @param activity 所要操作的Activity
     * @param frameWrap 所要刷新的列表
     * @param currentMusicRecord 当前要下载的歌曲
     * @param handler 更新的UI页面
     * @param commondBeforeDownload 在真正下载之前的回调函数
     */
    public static void DownloadMusicRecord(final Activity activity, final IFrameWrap frameWrap,
            final PlayingMusicRecord currentMusicRecord, final Handler handler,
            final CommondBeforeDownload commondBeforeDownload) {
        // An unusable record never triggers a network request; the user only gets the failure
        // toast.
        if (!currentMusicRecord.isUsable()) {
            hintOperationFailed(activity, currentMusicRecord);
            return;
        }
        // 还是原始状态(没有曲库MID)
        if (currentMusicRecord.getId() == 0) {
            LoadSongDescriptionAndMidTask task = new LoadSongDescriptionAndMidTask(activity,
                    currentMusicRecord, new LoadSongDescriptionAndMidCommond() {
                        public void execute(Context context, int result,
                                final PlayingMusicRecord musicRecord, int id,
                                MusicInfoSongItemDescription resultDescription) {
                            // Once the wrap is inactive the callback does nothing at all, not even
                            // stamping the request time or showing a toast.
                            if (!frameWrap.isActive()) {
                                return;
                            }
                            // The request time is stamped for every result here, including
                            // RESULT_TYPE_URL_FAILED, unlike the third favorite path below, which
                            // skips it on that result.
                            musicRecord.updateRequestTime();
                            // RESULT_TYPE_MID_FAILED still keeps the fetched description while the
                            // id stays 0; RESULT_TYPE_URL_FAILED leaves the record untouched.
                            switch (result) {
                                case LoadSongDescriptionAndMidTask.RESULT_TYPE_SUCCESS:
                                    musicRecord.setSongItemDescription(resultDescription);
                                    musicRecord.setId(id);
                                    break;
                                case LoadSongDescriptionAndMidTask.RESULT_TYPE_MID_FAILED:
                                    musicRecord.setSongItemDescription(resultDescription);
                                    break;
                            }

                            // A download starts only on full success with a non-empty candidate
                            // list; RESULT_TYPE_MID_FAILED ends in the failure toast even though
                            // the description was stored.
                            ArrayList<String> urlList = currentMusicRecord.getCandicateUrlList();
                            if (result == LoadSongDescriptionAndMidTask.RESULT_TYPE_SUCCESS
                                    && urlList != null && !urlList.isEmpty()) {
                                String name = currentMusicRecord.getName();
                                // The file name comes from the first URL, the song name and the
                                // new id, the same rule getAppointName uses.
                                String appointName =
                                        Global.getFileNameFromUrl(urlList.get(0), name, id);
                                // The caller's hook runs before the download is queued, so it can
                                // prepare UI state for appointName before any status refresh
                                // arrives.
                                StatusRunnable refreshRunnable =
                                        commondBeforeDownload.execute(appointName);
                                // The first URL is the primary source and the rest are passed as
                                // fallbacks; with a single URL, subList(1, 1) is an empty list.
                                boolean ret =
                                        DownloadProvider.start(context, handler, refreshRunnable,
                                                urlList.get(0), "music", appointName,
                                                urlList.subList(1, urlList.size()));
                                // Lyrics and the server notification follow only when
                                // DownloadProvider accepted the download.
                                if (ret) {
                                    String lyricUrl = currentMusicRecord.getLyricUrl();
                                    if (lyricUrl != null) {
                                        String title = currentMusicRecord.getName();
                                        String artist = currentMusicRecord.getArtist();
                                        // The lyric file is fetched only when MusicMetaManager has
                                        // no local lyric file for this title and artist.
                                        File f =
                                                MusicMetaManager.getFile(title, artist,
                                                        "lyric");
                                        if (f == null) {
                                            MusicMetaManager.downloadLyricFile(lyricUrl, title,
                                                    artist, null);
                                        }
                                    }
                                    notifyServerOperation(activity, musicRecord, "add_download");
                                }
                            } else {
                                hintOperationFailed(activity, musicRecord);
                            }
                        }// method excute
                    });// inner class
            task.execute();
        } else {
            // The record already has an id, so only the description is refreshed to get current
            // candidate URLs; the four-argument constructor shows no progress dialog.
            LoadSongItemDescriptionTask loadTask = new LoadSongItemDescriptionTask(activity,
                    currentMusicRecord.getSongItem(), currentMusicRecord.getSearchProvider(),
                    new CommondAfterLoadSongDescription() {

                        // Failure and no-match are handled alike: the request time is stamped, the
                        // failure toast is shown and no download starts.
                        @Override
                        public void onRequestFailed(Context context, SongItem songItem,
                                MusicInfoSongItemDescription songDescription, String provider) {
                            currentMusicRecord.updateRequestTime();
                            hintOperationFailed(activity, currentMusicRecord);
                        }

                        @Override
                        public void onRequestNoMatch(Context context, SongItem songItem,
                                MusicInfoSongItemDescription songDescription, String provider) {
                            currentMusicRecord.updateRequestTime();
                            hintOperationFailed(activity, currentMusicRecord);
                        }

                        @Override
                        public void onRequestSuccess(Context context, SongItem songItem,
                                MusicInfoSongItemDescription songDescription, String provider) {
                            currentMusicRecord.setSongItemDescription(songDescription);
                            currentMusicRecord.updateRequestTime();

                            ArrayList<String> urlList = currentMusicRecord.getCandicateUrlList();
                            // The candidate list is read back from the record after the new
                            // description is stored; if it is empty, this branch ends with no
                            // download and no toast.
                            if (urlList != null && !urlList.isEmpty()) {
                                // has found valid song
                                long id = currentMusicRecord.getId();
                                String name = currentMusicRecord.getName();
                                String appointName =
                                        Global.getFileNameFromUrl(urlList.get(0), name, id);
                                StatusRunnable refreshRunnable =
                                        commondBeforeDownload.execute(appointName);
                                boolean ret =
                                        DownloadProvider.start(context, handler, refreshRunnable,
                                                urlList.get(0), "music", appointName,
                                                urlList.subList(1, urlList.size()));
                                if (ret) {
                                    String lyricUrl = currentMusicRecord.getLyricUrl();
                                    if (lyricUrl != null) {
                                        String title = currentMusicRecord.getName();
                                        String artist = currentMusicRecord.getArtist();
                                        File f =
                                                MusicMetaManager.getFile(title, artist,
                                                        "lyric");
                                        if (f == null) {
                                            MusicMetaManager.downloadLyricFile(lyricUrl, title,
                                                    artist, null);
                                        }
                                    }
                                    notifyServerOperation(activity, currentMusicRecord,
                                            "add_download");
                                }
                            }
                        }
                    });// inner class
            loadTask.execute();
        }
    }

    /**
     * Toggles the record's favorite state. A favorited record is removed at once; otherwise the
     * record is favorited directly, after an id-only fetch, or after a combined description and id
     * fetch, depending on whether it has an id and has been requested.
     */
    public static void FavoriteMusicRecord(final Activity activity, final IFrameWrap frameWrap,
            final PlayingMusicRecord currentMusicRecord) {
        if (FavouriteUtil.hasFavorite(currentMusicRecord.getType())) {
            // if this music has been favorite, remove it
            int id = FavouriteUtil.removeMusicRecord(currentMusicRecord, activity);
            currentMusicRecord.setId(id);

            notifyServerOperation(activity, currentMusicRecord, "delete_favorite");
            frameWrap.refresh();
            return;
        }
        if (!currentMusicRecord.isUsable()) {
            hintOperationFailed(activity, currentMusicRecord);
            return;
        }
        // With both an id and a requested description, the favorite is stored at once with no
        // network round trip.
        if (currentMusicRecord.getId() != 0 && currentMusicRecord.isRequested()) {
            FavouriteUtil.favoriteMusic(activity, currentMusicRecord);
            notifyServerOperation(activity, currentMusicRecord, "add_favorite");
            frameWrap.refresh();
        } else if (currentMusicRecord.isRequested()) {
            // The description is present but the id is 0, so only the id is fetched using the XML
            // of the existing description.
            LoadMusicMidTask task =
                    new LoadMusicMidTask(activity, currentMusicRecord, new LoadSongMidCommond() {
                        @Override
                        public void execute(Context context, PlayingMusicRecord musicRecord, int id) {
                            // The id is stored even when it is 0, and only a nonzero id leads to
                            // the favorite being saved.
                            if (!activity.isFinishing()) {
                                musicRecord.setId(id);
                                if (id != 0) {
                                    FavouriteUtil.favoriteMusic(activity, musicRecord);
                                    notifyServerOperation(activity, musicRecord, "add_favorite");
                                    if (frameWrap.isActive()) {
                                        frameWrap.refresh();
                                    }
                                } else {
                                    hintOperationFailed(activity, musicRecord);
                                }
                            }
                        }
                    });
            task.execute();
        } else {
            // The record was never requested, so description and id are fetched together before
            // favoriting.
            LoadSongDescriptionAndMidTask task =
                    new LoadSongDescriptionAndMidTask(activity, currentMusicRecord,
                            new LoadSongDescriptionAndMidCommond() {
                                public void execute(Context context, int result,
                                        final PlayingMusicRecord musicRecord, int id,
                                        MusicInfoSongItemDescription resultDescription) {
                                    // This path checks whether the activity is finishing, while
                                    // the download path checks whether the frame wrap is active.
                                    if (!activity.isFinishing()) {
                                        // Only a result with a description counts as requested.
                                        if (result != LoadSongDescriptionAndMidTask.RESULT_TYPE_URL_FAILED) {
                                            musicRecord.updateRequestTime();
                                        }
                                        switch (result) {
                                            case LoadSongDescriptionAndMidTask.RESULT_TYPE_SUCCESS:
                                                musicRecord
                                                        .setSongItemDescription(resultDescription);
                                                musicRecord.setId(id);
                                                break;
                                            case LoadSongDescriptionAndMidTask.RESULT_TYPE_MID_FAILED:
                                                musicRecord
                                                        .setSongItemDescription(resultDescription);
                                                break;
                                        }

                                        // Only full success is favorited; RESULT_TYPE_MID_FAILED
                                        // keeps the new description but still shows the failure
                                        // toast.
                                        if (result == LoadSongDescriptionAndMidTask.RESULT_TYPE_SUCCESS) {
                                            FavouriteUtil.favoriteMusic(context, musicRecord);
                                            notifyServerOperation(activity, musicRecord,
                                                    "add_favorite");
                                            if (frameWrap.isActive()) {
                                                frameWrap.refresh();
                                            }
                                        } else {
                                            hintOperationFailed(activity, musicRecord);
                                        }
                                    }
                                }
                            });
            task.execute();
        }
    }

    /**
     * 读取音乐文件，并播放
     * 
     * @param context 当前Actiivty的上下文
     * @param musicRecord 正在操作的歌曲
     * @param observer 操作歌曲后的监听者
     * @return 如果操作未开始则返回false，如果操作已开始则返回true
     */
    public static boolean playSong(final Context context, final PlayingMusicRecord musicRecord,
            final MediaPlayerObserver observer) {
        // Plays with retry enabled, so a playback failure may trigger one reload of the song
        // description.
        return playSongWithRetry(context, musicRecord, observer, true);
    }

    /**
     * Returns true when a description reload was started and false when the record was not timed
     * out, in which case the preview-failed toast is shown and the player is stopped. The reload
     * task shows a progress dialog, and LoadCandidateUrlsForPlay finishes the job when it returns.
     */
    private static boolean hintOnPlayFailed(Context context, PlayingMusicRecord musicRecord,
            MediaPlayerObserver observer) {
        boolean isRetry = false;
        final String hint =
                String.format(context.getString(R.string.music_preview_failed),
                        musicRecord.getName());

        if (!musicRecord.isRequestTimeout()) {
            Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
            SingletonMediaPlayer.instance().stop();
        } else {
            // reload songItemDescription

            LoadSongItemDescriptionTask task =
                    new LoadSongItemDescriptionTask(context, musicRecord.getSongItem(),
                            musicRecord.getSearchProvider(), new LoadCandidateUrlsForPlay(
                                    musicRecord, observer, hint), true);
            task.execute();
            isRetry = true;
        }
        return isRetry;
    }

    /**
     * Returns false only for an unusable record; every other path counts as started and returns
     * true.
     */
    private static boolean playSongWithRetry(final Context context,
            final PlayingMusicRecord musicRecord, final MediaPlayerObserver observer,
            boolean needRetry) {

        SingletonMediaPlayer player = SingletonMediaPlayer.instance();
        if (!musicRecord.isUsable()) {
            // 这首歌无法试听
            String hint =
                    String.format(context.getString(R.string.music_preview_failed),
                            musicRecord.getName());
            Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
            player.stop();
            return false;
        }
        // normal process
        ArrayList<String> urls = musicRecord.getCandicateUrlList();
        // With no candidate URLs, true is returned whether hintOnPlayFailed started a reload or
        // only showed the toast.
        if (urls == null || urls.isEmpty()) {
            hintOnPlayFailed(context, musicRecord, observer);
            return true;
        } else {
            // The retryer gets every URL after the first one and hands them out in order through
            // getNextCandidate.
            OnExceptionRetryer listener = new OnExceptionRetryer(urls.subList(1, urls.size()));
            MediaPlayerObserver ob = observer;
            // The wrapper intercepts onFailed to try a reload. A replay from
            // LoadCandidateUrlsForPlay passes needRetry false, so a failure during that playback
            // goes straight to the UI observer with no further reload.
            if (needRetry) {
                ob = new MusicRequestObserver(context, musicRecord, observer);
            }
            player.remotePlay(context, urls.get(0), ob, listener, false);
            return true;
        }
    }

    /**
     * Returns null when the record has no id or no candidate URLs; otherwise returns the same file
     * name DownloadMusicRecord gives the download.
     */
    public static String getAppointName(PlayingMusicRecord musicRecord) {
        if (musicRecord.getId() == 0) {
            return null;
        }
        String name = null;
        // 根据自定义规则重命名歌名
        ArrayList<String> urls = musicRecord.getCandicateUrlList();
        if (null != urls && !urls.isEmpty()) {
            name =
                    Global.getFileNameFromUrl(urls.get(0), musicRecord.getName(),
                            musicRecord.getId());
        }
        return name;
    }

    /**
     * 曲库请求提示工具
     *
     * @param context
     * @param musicRecord
     */
    public static void hintOperationFailed(Context context, PlayingMusicRecord musicRecord) {
        final String hint =
                String.format(context.getString(R.string.music_operation_failed),
                        musicRecord.getName());
        Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
    }

    /**
     * 服务器同步操作
     * 
     * @param activity
     * @param musicRecord
     * @param commond
     */
    public static void notifyServerOperation(Activity activity, PlayingMusicRecord musicRecord,
            String commond) {
        ServerNotifyInfo notifyInfo = new ServerNotifyInfo(commond, musicRecord.getId());
        NetworkUtil.notifyServer(notifyInfo, activity.getString(R.string.url_domain), activity);
    }

    /**
     * Blocking HTTP POST, so it is called only from doInBackground. Returns 0 for null XML, a null
     * reply, an IOException or a body that is not an integer; a body of " 12345\n" is trimmed and
     * returns 12345.
     */
    public static int requestMusicMid(String strUrl, String songItemXml, String musicMD5) {
        if (songItemXml == null) {
            return 0;
        }

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        nameValuePairs.add(new BasicNameValuePair("do", "mp3.m_id"));
        nameValuePairs.add(new BasicNameValuePair("from", "mrfx"));
        nameValuePairs.add(new BasicNameValuePair("xml_str", URLEncoder.encode(songItemXml)));
        nameValuePairs.add(new BasicNameValuePair("md5_str", musicMD5));
        try {
            String responseString =
                    Network.doHttpPost(NetworkUtil.wrapUrl(strUrl), nameValuePairs);
            if (responseString != null) {

                return Integer.parseInt(responseString.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取本地下载歌曲地址
     * 
     * @param musicRecord
     * @return
     */
    public static File getDownloadFile(PlayingMusicRecord musicRecord) {

        ArrayList<String> candidateUrls = musicRecord.getCandicateUrlList();
        if (candidateUrls != null) {
            ArrayList<String> failedExtesionName = new ArrayList<String>();
            for (String url : candidateUrls) {
                String exName = Global.getExtensionNameFromUrl(url);
                // 如果这个扩展名曾经失败，跳过它尝试下一个
                if (failedExtesionName.indexOf(exName) >= 0) {
                    continue;
                }
                File file =
                        Global.getDownloadFile(url, musicRecord.getName(), musicRecord.getId(),
                                "music");
                if (file != null) {
                    return file;
                } else {
                    failedExtesionName.add(exName);
                }
            }
        }
        return null;
    }

    /**
     * Fetches a song description in the background and routes the result to exactly one of the
     * three CommondAfterLoadSongDescription methods.
     */
    public static class LoadSongItemDescriptionTask extends
            TaskWithProgressDialog<Void, Void, MusicInfoSongItemDescription> {

        Context mContext;
        SongItem mSongItem;
        String mProvider;
        CommondAfterLoadSongDescription mCommond;

        /**
         * hintSwitcher decides whether the progress dialog is shown: hintOnPlayFailed passes true,
         * while the four-argument constructor used by the download path passes false.
         */
        public LoadSongItemDescriptionTask(Context context, SongItem songItem, String provider,
                CommondAfterLoadSongDescription commond, boolean hintSwitcher) {
            super(context, context.getString(R.string.music_request_server_title), context
                    .getString(R.string.music_request_server), hintSwitcher);
            mContext = context;
            mSongItem = songItem;
            mProvider = provider;
            mCommond = commond;
        }

        public LoadSongItemDescriptionTask(Context context, SongItem songItem, String provider,
                CommondAfterLoadSongDescription commond) {
            this(context, songItem, provider, commond, false);
        }

        @Override
        protected MusicInfoSongItemDescription doInBackground(Void... params) {

            return MusicInfoCenter.getSongInfo(mContext, mSongItem, mProvider);
        }

        @Override
        protected void onPostExecute(MusicInfoSongItemDescription result) {
            // The dialog is dismissed before the callback runs here, while the other two tasks run
            // their callback first and dismiss afterwards.
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }
            // Null means the request failed, a description without candidates means no match, and
            // anything else is success.
            if (result == null) {
                mCommond.onRequestFailed(mContext, mSongItem, result, mProvider);
                return;
            }
            if (result.SongCandidates == null || result.SongCandidates.isEmpty()) {
                mCommond.onRequestNoMatch(mContext, mSongItem, result, mProvider);
                return;
            }
            mCommond.onRequestSuccess(mContext, mSongItem, result, mProvider);
        }
    }

    /**
     * Fetches only the library id. The MD5 and the description XML are captured in the constructor
     * on the caller's thread, so the background request uses that snapshot.
     */
    public static class LoadMusicMidTask extends TaskWithProgressDialog<Void, Void, Integer> {

        private final Context mContext;
        private final String mServerUrl;
        private final LoadSongMidCommond mCommond;
        private final PlayingMusicRecord mMusicRecord;
        private final String mOrginalMD5;
        private final String mSongXml;

        public LoadMusicMidTask(Context context, PlayingMusicRecord musicRecord,
                LoadSongMidCommond commond) {
            super(context, context.getString(R.string.music_request_server_title), context
                    .getString(R.string.music_request_server));
            mMusicRecord = musicRecord;
            // Compared in onPostExecute against the record's current MD5 to detect that the record
            // now holds another song.
            mOrginalMD5 = mMusicRecord.getMD5();
            mSongXml = MusicInfoCenter.getXmlFromSongInfo(mMusicRecord.getSongItemDescription());
            mCommond = commond;
            mContext = context;
            mServerUrl = mContext.getString(R.string.url_domain);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Yields 0 on any failure, which callers treat as no id.
            return requestMusicMid(mServerUrl, mSongXml, mOrginalMD5);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (isCancelled()) {
                return;
            }
            // If the record's song changed while the request ran, the result is dropped and the
            // callback is not run; the progress dialog is still dismissed.
            if (!mOrginalMD5.equals(mMusicRecord.getMD5())) {
                // 歌曲改变了
                super.onPostExecute(result);
                return;
            }
            // The callback runs while the dialog is still up, and super.onPostExecute dismisses it
            // afterwards.
            mCommond.execute(mContext, mMusicRecord, result);
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the description and then, if it has candidates, the library id, in one background
     * run, and reduces the outcome to a single result code.
     */
    public static class LoadSongDescriptionAndMidTask extends
            TaskWithProgressDialog<Void, Void, Integer> {
        /**
         * SUCCESS means description and nonzero id, URL_FAILED means no description or no
         * candidates, and MID_FAILED means candidates but id 0.
         */
        public static final int RESULT_TYPE_SUCCESS = 0;
        public static final int RESULT_TYPE_URL_FAILED = 1;
        public static final int RESULT_TYPE_MID_FAILED = 2;

        private final Context mContext;
        private final String mServerUrl;
        private final LoadSongDescriptionAndMidCommond mCommond;
        private final PlayingMusicRecord mMusicRecord;
        private final String mOrginMusicMD5;

        private final SongItem mSongItem;
        private final String mProvider;

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the latter only
         * after the former returns.
         */
        private int mId;
        private MusicInfoSongItemDescription mResultDescription;

        public LoadSongDescriptionAndMidTask(Context context, PlayingMusicRecord musicRecord,
                LoadSongDescriptionAndMidCommond commond) {
            super(context, context.getString(R.string.music_request_server_title), context
                    .getString(R.string.music_request_server));
            mContext = context;
            mServerUrl = context.getString(R.string.url_domain);
            mMusicRecord = musicRecord;
            mOrginMusicMD5 = mMusicRecord.getMD5();
            mCommond = commond;

            // Song item and provider are captured at construction, so a later change to the record
            // does not alter what is requested.
            mSongItem = mMusicRecord.getSongItem();
            mProvider = mMusicRecord.getSearchProvider();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Reset first so the URL_FAILED path reports id 0.
            mId = 0;
            mResultDescription = MusicInfoCenter.getSongInfo(mContext, mSongItem, mProvider);

            int resultType = RESULT_TYPE_SUCCESS;
            // A description with an empty candidate list ends here as URL_FAILED without
            // contacting the id server; with candidates but a reply of 0, the result is
            // MID_FAILED.
            if (mResultDescription == null || mResultDescription.SongCandidates == null
                    || mResultDescription.SongCandidates.isEmpty()) {
                resultType = RESULT_TYPE_URL_FAILED;
            } else {
                mId =
                        requestMusicMid(mServerUrl,
                                MusicInfoCenter.getXmlFromSongInfo(mResultDescription),
                                mOrginMusicMD5);
                if (mId == 0) {
                    resultType = RESULT_TYPE_MID_FAILED;
                }
            }

            return resultType;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (isCancelled()) {
                return;
            }
            if (!mOrginMusicMD5.equals(mMusicRecord.getMD5())) {
                // 歌曲改变了
                super.onPostExecute(result);
                return;
            }
            // The description is passed along even on URL_FAILED, when it may be null.
            mCommond.execute(mContext, result, mMusicRecord, mId, mResultDescription);
            super.onPostExecute(result);
        }
    }

    /**
     * Optionally shows a modal ProgressDialog before the background work and cancels the task if
     * the dialog cannot be shown, if the Activity is finishing or if the user cancels the dialog.
     * Subclasses must call super.onPostExecute so the dialog is dismissed.
     */
    public abstract static class TaskWithProgressDialog<Params, Progress, Result> extends
            AsyncTask<Params, Progress, Result> {
        private final Context mContext;
        private final String mTitle;
        private final String mMessage;
        private final boolean mHintSwticher;

        public TaskWithProgressDialog(Context context, String title, String message,
                boolean hintSwitcher) {
            mContext = context;
            mTitle = title;
            mMessage = message;
            mHintSwticher = hintSwitcher;
        }

        /**
         * Shows the dialog by default.
         */
        public TaskWithProgressDialog(Context context, String title, String message) {
            mContext = context;
            mTitle = title;
            mMessage = message;
            mHintSwticher = true;
        }

        private ProgressDialog mHintProgressDialog;

        private static final String TAG = "TaskWithProgressDialog";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!mHintSwticher) {
                return;
            }
            // Sent with the error report if showing the dialog throws, recording whether the
            // context was an Activity.
            String testString = "mContext isn't an Activity object";
            // The finishing check applies only with non-null title and message and an Activity
            // context; in all other cases the dialog is still attempted.
            if ((mTitle != null) && (mMessage != null) && (mContext instanceof Activity)) {
                testString = "mContext is an Activity object";
                Activity activity = (Activity) mContext;
                if ((activity == null) || (activity.isFinishing())) {
                    cancel(true);
                    return;
                }
            }
            // If show throws, the error is reported, no dialog is kept and the task is cancelled
            // with interruption.
            try {
                mHintProgressDialog = ProgressDialog.show(mContext, mTitle, mMessage);
            } catch (Exception e) {
                ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, MSG_TYPE_PLAYING_FAILED, testString);
                mHintProgressDialog = null;
                cancel(true);
                return;
            }
            // A cancelable dialog lets Back dismiss it, and the listener then cancels the task
            // with cancel(true), which may interrupt the background thread.
            mHintProgressDialog.setCancelable(true);
            mHintProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // Dismisses only a dialog that is still showing; an exception from dismiss is reported
            // and the reference is cleared instead of being thrown.
            if (mHintProgressDialog != null && mHintProgressDialog.isShowing()) {
                try{
                    mHintProgressDialog.dismiss();
                } catch (Exception e) {
                    ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, MSG_TYPE_PLAYING_FAILED, TAG);
                    mHintProgressDialog = null;
                }
            }
        }
    }

    /**
     * LoadSongItemDescriptionTask calls exactly one method per completed run; songDescription is
     * null for onRequestFailed and has no candidates for onRequestNoMatch.
     */
    public interface CommondAfterLoadSongDescription {
        public void onRequestSuccess(Context context, SongItem songItem,
                MusicInfoSongItemDescription songDescription, String provider);

        public void onRequestNoMatch(Context context, SongItem songItem,
                MusicInfoSongItemDescription songDescription, String provider);

        public void onRequestFailed(Context context, SongItem songItem,
                MusicInfoSongItemDescription songDescription, String provider);
    }

    /**
     * 将歌曲的XML信息解析为ContentValues，解析失败时返回null
     * 
     * @param xmlString 所包含的XML信息
     */
    public static ContentValues parseXmlToMusicRecord(String xmlString) {
        XmlPullParser p = Xml.newPullParser();
        ContentValues values = null;
        // currentItem is the key that the next text event is stored under, and i numbers the
        // MusicUrl elements.
        String currentItem = null;
        int i = 0;
        try {
            p.setInput(new StringReader(xmlString));
            for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p
                    .next()) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        String name = p.getName();
                        if (name == null) {
                            continue;
                        }

                        // Until a root start tag is seen, values stays null and all elements and
                        // text are ignored.
                        if (values == null) {
                            if (name.equalsIgnoreCase("root")) {
                                values = new ContentValues();
                            }
                        } else {
                            if (name.equalsIgnoreCase("Name")) {
                                currentItem = "name";
                            } else if (name.equalsIgnoreCase("Artist")) {
                                currentItem = "artist";
                            } else if (name.equalsIgnoreCase("Album")) {
                                currentItem = "album";
                            } else if (name.equalsIgnoreCase("Provider")) {
                                currentItem = "provider";
                            } else if (name.equalsIgnoreCase("Id")) {
                                currentItem = "music_id";
                            } else if (name.equalsIgnoreCase("MusicUrl")) {
                                // Each MusicUrl takes the next index, so the URLs keep their
                                // document order as url0, url1 and so on.
                                currentItem = String.format("url%d", i++);
                            } else {
                                // Unknown elements clear the key so their text is dropped.
                                currentItem = null;
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                        // Text between elements, such as indentation, belongs to no item.
                        currentItem = null;
                        break;
                    case XmlPullParser.TEXT:
                        if (values != null && currentItem != null) {
                            values.put(currentItem, p.getText());
                        }
                        break;
                }
            }
        } catch (Exception e) {
            values = null;
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Serves fallback URLs one at a time, in order. The candidates are copied into a new list, so
     * this retryer keeps its own sequence.
     */
    public static class OnExceptionRetryer implements AsyncMusicPlayer.OnPlayIOException {

        private ArrayList<String> candidateUrls;
        private int index;

        public OnExceptionRetryer(List<String> candidates) {
            candidateUrls = new ArrayList<String>(candidates);
            index = 0;
        }

        @Override
        public Uri getNextCandidate(Object tag) {
            SingletonMediaPlayer player = SingletonMediaPlayer.instance();
            Uri uri = null;
            // No candidate is offered while the player is not playing.
            if (!player.isPlaying()) {
                return uri;
            }
            // With candidates [b, c], the first call returns b, the second c, and every later call
            // returns null.
            if (index < candidateUrls.size()) {
                String url = candidateUrls.get(index++);
                uri = Uri.parse(url);
            }
            return uri;
        }
    }

    /**
     * Forwards every event to the UI observer, adding a request-time stamp on start and a possible
     * description reload on failure.
     */
    private static class MusicRequestObserver extends MediaPlayerObserver {
        private final Context mContext;
        private final PlayingMusicRecord mMusicRecord;
        private final MediaPlayerObserver mUIObserver;

        public MusicRequestObserver(Context context, PlayingMusicRecord musicRecord,
                MediaPlayerObserver uiObserver) {
            mContext = context;
            mMusicRecord = musicRecord;
            mUIObserver = uiObserver;
        }

        @Override
        public void onFailed() {
            // The UI observer is stopped here only when no reload was started; after a reload,
            // LoadCandidateUrlsForPlay either replays or stops it.
            if (!hintOnPlayFailed(mContext, mMusicRecord, mUIObserver)) {
                mUIObserver.onStop();
            }
        }

        @Override
        public void onPrepare() {
            mUIObserver.onPrepare();
        }

        @Override
        public void onStart() {
            // Stamps the request time before forwarding; hintOnPlayFailed later reads it through
            // isRequestTimeout to choose between a toast and a reload.
            mMusicRecord.updateRequestTime();
            mUIObserver.onStart();
        }

        @Override
        public void onStop() {
            mUIObserver.onStop();
        }

        @Override
        public void onUpdateProgress(int duration, int progress) {
            mUIObserver.onUpdateProgress(duration, progress);
        }

    }

    /**
     * Completes a reload started by hintOnPlayFailed by replaying the song, or by stopping the UI
     * observer with the preview-failed hint.
     */
    private static class LoadCandidateUrlsForPlay implements CommondAfterLoadSongDescription {

        private PlayingMusicRecord mMusicRecord;
        private MediaPlayerObserver mObserver;
        private String mHint;

        public LoadCandidateUrlsForPlay(PlayingMusicRecord musicRecord,
                MediaPlayerObserver observer, String hint) {
            mMusicRecord = musicRecord;
            mObserver = observer;
            mHint = hint;
        }

        @Override
        public void onRequestFailed(Context context, SongItem songItem,
                MusicInfoSongItemDescription songDescription, String provider) {
            // A failed or empty reload still stamps the request time, then stops the UI observer
            // and shows the stored hint.
            mMusicRecord.updateRequestTime();

            mObserver.onStop();
            Toast.makeText(context, mHint, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestNoMatch(Context context, SongItem songItem,
                MusicInfoSongItemDescription songDescription, String provider) {
            mMusicRecord.updateRequestTime();

            mObserver.onStop();
            Toast.makeText(context, mHint, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(Context context, SongItem songItem,
                MusicInfoSongItemDescription songDescription, String provider) {
            mMusicRecord.updateRequestTime();
            // A temporary record is built from the new description only so its MD5 can be compared
            // with the playing record's MD5.
            PlayingMusicRecord tmpRecord =
                    new PlayingMusicRecord(songDescription.SongInfo, songDescription, provider);
            // The new description is used only if it describes the same song, judged by MD5.
            // Otherwise nothing is played, and the UI observer is stopped with the hint.
            if (mMusicRecord.getMD5().equals(tmpRecord.getMD5())) {
                mMusicRecord.setSongItemDescription(songDescription);
                // Replays with needRetry false, so this replay is not wrapped in another
                // MusicRequestObserver.
                playSongWithRetry(context, mMusicRecord, mObserver, false);
                // A favorited record is saved again so the stored favorite carries the new
                // description. favoriteMusic toggles, so the old row goes first.
                if (FavouriteUtil.hasFavorite(mMusicRecord.getType())) {
                    FavouriteUtil.removeMusicRecord(mMusicRecord, context);
                    FavouriteUtil.favoriteMusic(context, mMusicRecord);
                }
            } else {
                mObserver.onStop();
                Toast.makeText(context, mHint, Toast.LENGTH_SHORT).show();
            }
        }// onRequestSuccess()

    }
}
