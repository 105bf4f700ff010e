/*
 * Shows a list of music search results or locally saved favourites, lets the user preview,
 * favourite, delete and download songs, and supports a batch mode where several songs are selected
 * and downloaded together. A background task fills the song list for a query URL, and the loading
 * status it sets decides both the row count and whether row 0 is a status bar or a batch-download
 * header. Preview playback goes through the shared SingletonMediaPlayer, and a description task is
 * started first when a song has none yet. Active downloads are tracked in mCurrentDownloads until
 * a RefreshAction writes the finished file to the favourites database. Callers must call
 * initializeView and initializeBottomCommit before update, refresh or batch mode, because both use
 * the list view and the commit controller.
 */
package com.xiaomi.xshare.framewrap.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.common2.musicsearch.MusicInfoCenter;
import com.xiaomi.common2.musicsearch.MusicInfoSongItemDescription;
import com.xiaomi.common2.musicsearch.MusicInfoSongList;
import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.downloader.DownloadProvider;
import com.xiaomi.xshare.downloader.StatusRunnable;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.BottomCommitController;
import com.xiaomi.xshare.framewrap.helper.HighlightText;
import com.xiaomi.xshare.media_player.helper.MediaFile;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.MediaPlayerObserver;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class OnlineMusicPreviewList {
    /**
     * Holds a query URL, a search provider name and an optional raw query input for a song list
     * search; the two-argument constructor leaves queryInput null.
     */
    public static class MusicPrepareInfo {
        public String queryUrl;
        public String provider;
        public String queryInput;

        public MusicPrepareInfo(String provider, String queryUrl) {
            this.provider = provider;
            this.queryUrl = queryUrl;
            this.queryInput = null;
        }

        public MusicPrepareInfo(String provider, String queryUrl, String queryInput) {
            this.provider = provider;
            this.queryUrl = queryUrl;
            this.queryInput = queryInput;
        }
    }

    /**
     * Loading states of the song list. SongsAdapter.getCount, getStatusBar and PlayClickListener
     * switch on them and throw IllegalArgumentException for any value their cases do not list.
     */
    private static final int LoadingSongList_Status_Running = 0;
    private static final int LoadingSongList_Status_Success = 1;
    private static final int LoadingSongList_Status_Success_NotMatch = 2;
    private static final int LoadingSongList_Status_Failed = -1;
    private static final int LoadindSongList_Status_NoSearch = -2;

    /**
     * Resource ids for the header button labels. onOperationClick compares the clicked label with
     * these strings to choose the action, so the labels must stay distinct.
     */
    private final int SELECT_ALL = R.string.select_all;
    private final int SELECT_REVERSE = R.string.select_reverse;
    private final int DOWNLOAD_BATCH = R.string.download_batch;
    private final int DOWNLOAD_BATCH_BG = R.drawable.batch_download_bg;
    private final int DOWNLOAD_BATCH_TEXT_COLOR = Color.BLACK;
    private final int DOWNLOAD_BATCH_SELECT_TEXT_COLOR = Color.BLUE;
    private final int DOWNLOAD_BATCH_GRAVITY = Gravity.CENTER;
    private final int DOWNLOAD_SELECT_GRAVITY = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

    private final ActivityWithFrame    mActivity;
    private final IFrameWrap           mFrameWrap;
    private ListView                   mListViewSongs;
    private String                     mLastQueryUrl;
    private String                     mSearchProvider;
    private final SongsAdapter         mSongsAdapter;
    private final MusicPreviewItem     mMusicPreviewItem;
    /**
     * Null while a search is running and after a failed one; otherwise one record per result, and
     * adapter row i + 1 shows record i.
     */
    private ArrayList<PlayingMusicRecord> mSongList;
    /**
     * One of the LoadingSongList_Status_* values; it controls how many rows the adapter reports
     * and what row 0 shows.
     */
    private int                        mLoadingSongListStatus;
    private AsyncTask<Void, Void, MusicInfoSongList> mLoadingSongListAsyncTask;
    private MusicRecordOperationUtil.LoadSongItemDescriptionTask mPlayingSongListAsyncTask;
    private final MediaPlayerObserver.RingPreviewController mMediaPlayerController;
    private final MediaPlayerObserver.PreviewMediaPlayerObserver         mMediaPlayerObserver;
    private final View.OnClickListener mFavoriteClickListener;
    private final View.OnClickListener mDeleteClickListener;
    /**
     * Records whose download was started here or found running; removed by persistDownloadInfo
     * when the download finishes, or by refreshDownloads when the download manager no longer
     * tracks it.
     */
    private ArrayList<PlayingMusicRecord> mCurrentDownloads;
    /**
     * The record the preview player is playing or preparing; isPlaying and isBuffering match rows
     * against it by MD5.
     */
    private PlayingMusicRecord         mCurrentPlayingSongInfo;
    private final Handler              mHandler;
    private View                       mListFooterView;
    /**
     * Visibility for the hint in the batch-download header, passed to MusicBatchDownloadController
     * in initializeView.
     */
    private int                        mHintVisibility;
    private boolean                    mIsLocal;
    private int                        mMusicItemLayoutId;
    private View                       mTabView;
    private String                     mSearchText;

    private MusicBatchDownloadController mBatchDownloadController;
    private BottomCommitController     mBottomCommitController;
    private BatchDownloadManager       mBatchDownloadManager;
    private final HighlightText mHighlightText;

    /**
     * Tracks batch select mode and the chosen song positions (indices into mSongList, not adapter
     * rows), and keeps the header button and bottom commit bar in step with the selection.
     */
    private class BatchDownloadManager {
        private final long MEGA = 1024 * 1024;
        /**
         * Space budget per song used for the SD card check, 5 MiB or 5242880 bytes.
         */
        private final long BYTES_PER_MUSIC = 5 * MEGA;

        private boolean mIsBathDownloadMode = false;
        private HashSet<Integer> mPositionToDownload = new HashSet<Integer>();
        /**
         * Number of songs that can be ticked in the current batch session; updateBatchSelect
         * compares the selection size with it to switch the header between select all and select
         * reverse.
         */
        private int mSelectableCount = 0;
        
        public boolean isBatchSelectMode() {
            return mIsBathDownloadMode;
        }
        
        public boolean isPositionSelected(int index) {
            return mPositionToDownload.contains(index);
        }

        /**
         * Switches the list into select mode: shows the commit bar with a disabled-looking confirm
         * label, puts select all on the header button, counts selectable songs, stops any preview
         * and swaps the item click handler so a tap toggles a checkbox.
         */
        public void enterBatchDownloadMode() {
            mIsBathDownloadMode = true;
            
            // Update commit controller
            mBottomCommitController.show();
            mBottomCommitController.setCommitDoText(mActivity.getString(R.string.confirm));
            if (mIsLocal) {
                mBatchDownloadController.setOperationStyle(SELECT_ALL, Color.WHITE, 0, DOWNLOAD_SELECT_GRAVITY);
            } else {
                mBatchDownloadController.setOperationStyle(SELECT_ALL, DOWNLOAD_BATCH_SELECT_TEXT_COLOR, 0, DOWNLOAD_SELECT_GRAVITY);
            }
            
            // Update position selection
            mPositionToDownload.clear();
            // This loop counts null records and records that can't be selected; subtracting that
            // from the list size gives the selectable count, so 10 songs with 3 already downloaded
            // give 7.
            int selectableCount = 0;
            for (PlayingMusicRecord record : mSongList) {
                if (record == null || !isEnableInSelectMode(record)) {
                    selectableCount++;
                }
            }
            mSelectableCount = mSongList.size() - selectableCount;

            // Stop on-going preview
            if (SingletonMediaPlayer.instance().isPlaying()) {
                SingletonMediaPlayer.instance().stop();
            }
            
            // Update list view status.
            mListViewSongs.setOnItemClickListener(new OnSongItemClickInSelectModeListener());
            refresh();
        }

        /**
         * Restores normal mode: hides the commit bar, puts the batch download button back, drops
         * the selection and restores the click handler that opens the song operation page.
         */
        public void leaveBatchDownloadMode() {
            mIsBathDownloadMode = false;
            
            mBottomCommitController.hide();
            if (mIsLocal) {
                mBatchDownloadController.setOperationStyle(DOWNLOAD_BATCH, Color.WHITE, R.drawable.media_player_batch_download_bg, DOWNLOAD_BATCH_GRAVITY);
            } else {
                mBatchDownloadController.setOperationStyle(DOWNLOAD_BATCH, DOWNLOAD_BATCH_TEXT_COLOR, DOWNLOAD_BATCH_BG, DOWNLOAD_BATCH_GRAVITY);
            }
            
            mPositionToDownload.clear();
            mSelectableCount = 0;

            // Stop on-going preview
            if (SingletonMediaPlayer.instance().isPlaying()) {
                SingletonMediaPlayer.instance().stop();
            }
           
            mListViewSongs.setOnItemClickListener(new OnSongItemClickListener());
            refresh();
        }
        
        /**
         * Rebuilds the header and commit controls from the selection size and redraws the list.
         * With 5 selectable songs: 0 ticked shows select all and a disabled confirm, 3 ticked
         * shows select all and a commit label formatted with 3, and 5 ticked shows select reverse.
         */
        public void updateBatchSelect() {
            if (mPositionToDownload.size() < mSelectableCount) {
                if (mIsLocal) {
                    mBatchDownloadController.setOperationStyle(SELECT_ALL, Color.WHITE, 0, DOWNLOAD_SELECT_GRAVITY);
                } else {
                    mBatchDownloadController.setOperationStyle(SELECT_ALL, DOWNLOAD_BATCH_SELECT_TEXT_COLOR, 0, DOWNLOAD_SELECT_GRAVITY);
                }
                if (mPositionToDownload.isEmpty()) {
                    mBottomCommitController.setCommitDoText(mActivity.getString(R.string.confirm));
                    mBottomCommitController.setCommitDoEnable(false);
                } else {
                    String text = String.format(
                            mActivity.getString(R.string.commit_to_download),
                            mPositionToDownload.size());
                    mBottomCommitController.setCommitDoText(text);
                    mBottomCommitController.setCommitDoEnable(true);
                }
            } else {
                if (mIsLocal) {
                    mBatchDownloadController.setOperationStyle(SELECT_REVERSE, Color.WHITE, 0, DOWNLOAD_SELECT_GRAVITY);
                } else {
                    mBatchDownloadController.setOperationStyle(SELECT_REVERSE, DOWNLOAD_BATCH_SELECT_TEXT_COLOR, 0, DOWNLOAD_SELECT_GRAVITY);
                }
                String text = String.format(
                        mActivity.getString(R.string.commit_to_download),
                        mPositionToDownload.size());
                mBottomCommitController.setCommitDoText(text);
                mBottomCommitController.setCommitDoEnable(true);
            }
            
            refresh();
        }

        /**
         * Only runs when something is selected. A busy SD card blocks the download with an error
         * dialog. When free space is below 5 MiB per song, a dialog shows the free space and still
         * lets the user continue; otherwise the download starts at once and batch mode ends.
         */
        public void startBatchDownload() {
            final int selectCount = mPositionToDownload.size();
            if (selectCount > 0) {
                if (Helper.isSDCardBusy()) {
                    new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.music_request_server_title)
                    .setMessage(R.string.setting_error_by_sdcard_busy)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
                } else {
                    final long availableSDcardSpace = Global.getAvailableBytesOfSDCard();
                    // The int count times the long budget gives a long product, so 4 songs need
                    // 20971520 bytes; with 10 MiB free the message shows 10 because the division
                    // by MEGA truncates.
                    if (availableSDcardSpace < selectCount * BYTES_PER_MUSIC) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.music_request_server_title)
                                .setMessage(String.format(mActivity.getString(R.string.no_enough_sdcard_space), availableSDcardSpace / MEGA))
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // doDownload must run before leaveBatchDownloadMode, because
                                // leaving clears mPositionToDownload, which doDownload reads.
                                doDownload(selectCount);
                                leaveBatchDownloadMode();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                    } else {
                        doDownload(selectCount);
                        leaveBatchDownloadMode();
                    }
                }
            }
        }
        
        /**
         * Copies the selected records into a new list and hands it to BatchDownloadTasks. The
         * HashSet yields positions in no set order, so songs may be queued in a different order
         * than the list shows.
         */
        private void doDownload(int selectCount) {
            ArrayList<PlayingMusicRecord> musicRecordToDownload = new ArrayList<PlayingMusicRecord>(selectCount);
            for (Integer position : mPositionToDownload) {
                musicRecordToDownload.add(mSongList.get(position));
            }
            BatchDownloadTasks task = new BatchDownloadTasks();
            task.execute(musicRecordToDownload);
        }
        
        /**
         * Adds every selectable index; indices already in the set stay once because it is a set.
         */
        public void batchSelectAll() {
            for (int i = 0; i < mSongList.size(); ++i) {
                if (isEnableInSelectMode(mSongList.get(i))) {
                    mPositionToDownload.add(i);
                }
            }
            updateBatchSelect();
        }
        
        /**
         * The header shows select reverse only when everything is ticked, so this action clears
         * the whole selection instead of inverting it.
         */
        public void batchSelectReverse() {
            mPositionToDownload.clear();
            updateBatchSelect();
        }
        
        public void selectToDownload(int position) {
            mPositionToDownload.add(position);
            updateBatchSelect();
        }
        
        public void cancelToDownload(int position) {
            // mPositionToDownload is a set of Integer, so the int is boxed and the matching
            // element is removed rather than one at an index.
            mPositionToDownload.remove(position);
            updateBatchSelect();
        }
    }

    /**
     * Row clicks in select mode. Any pending description load is cancelled, and the row's checkbox
     * state decides whether the song is added to or removed from the selection. Rows that cannot
     * be selected ignore the tap.
     */
    private class OnSongItemClickInSelectModeListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mPlayingSongListAsyncTask != null
                    && mPlayingSongListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                mPlayingSongListAsyncTask.cancel(true);
            }
            // Position 0 is the status bar
            if (mSongList != null) {
                // The bounds check drops taps on the status row at position 0 and on the footer,
                // whose adapter position is past the last song.
                if (position - 1 >= 0 && position - 1 < mSongList.size()) {
                    if (isEnableInSelectMode(mSongList.get(position - 1))) {
                        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.ring_select_checkbox);
                        if (!checkBox.isChecked()) {
                            mBatchDownloadManager.selectToDownload(position - 1);
                        } else {
                            mBatchDownloadManager.cancelToDownload(position - 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Row clicks in normal mode for online results. The record is stored on the application object
     * and the operation page is opened with the list index, provider and title in the extras.
     */
    private class OnSongItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Local records don't open the operation page
            if (mIsLocal)
                return;

            if (mPlayingSongListAsyncTask != null
                    && mPlayingSongListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                mPlayingSongListAsyncTask.cancel(true);
            }
            // Position 0 is the status bar
            if (mSongList != null) {
                if (position - 1 >= 0 && position - 1 < mSongList.size()) {
                    final PlayingMusicRecord info = mSongList.get(position - 1);
                    ContentApplication app = (ContentApplication) mActivity.getApplication();
                    app.setSongInfo(info);

                    Intent intent = new Intent();
                    intent.setClass(mActivity, ContentOperationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", position - 1);
                    bundle.putString("source", mSearchProvider);
                    bundle.putString("title", info.getName());
                    bundle.putInt("frame_id", 13);

                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Callbacks for the task that fetches a song description before preview. Each one clears
     * mPlayingSongListAsyncTask so later clicks don't try to cancel a finished task.
     */
    public class LoadDescriptionForPlay implements MusicRecordOperationUtil.CommondAfterLoadSongDescription {
        @Override
        public void onRequestFailed(Context context, MusicInfoSongList.SongItem songItem, MusicInfoSongItemDescription description, String provider) {
            hintOnRequestFailed(context, songItem.Name);
            mCurrentPlayingSongInfo = null;
            mPlayingSongListAsyncTask = null;
            SingletonMediaPlayer.instance().stop();
            mMediaPlayerObserver.onStop();
        }

        @Override
        public void onRequestNoMatch(Context context,
                MusicInfoSongList.SongItem songItem, MusicInfoSongItemDescription description,
                String provider) {
            Toast.makeText(mActivity, R.string.search_no_song_found, Toast.LENGTH_LONG).show();
            SingletonMediaPlayer.instance().stop();
            mCurrentPlayingSongInfo = null;
            mPlayingSongListAsyncTask = null;
            mMediaPlayerObserver.onStop();            
        }

        /**
         * Plays only if the returned description belongs to the record still marked as current,
         * compared by MD5. If the user switched songs while it loaded, the result is dropped and
         * the current record is cleared.
         */
        @Override
        public void onRequestSuccess(Context context, MusicInfoSongList.SongItem songItem, MusicInfoSongItemDescription description, String provider) {
            mPlayingSongListAsyncTask = null;
            if (mCurrentPlayingSongInfo != null) {
                final PlayingMusicRecord info = new PlayingMusicRecord(description.SongInfo, description, provider);
                if (mCurrentPlayingSongInfo.getMD5().equals(info.getMD5())) {
                    mCurrentPlayingSongInfo.setSongItemDescription(description);
                    mCurrentPlayingSongInfo.updateRequestTime();
                    MusicRecordOperationUtil.playSong(mActivity, mCurrentPlayingSongInfo, mMediaPlayerObserver);
                } else {
                    mCurrentPlayingSongInfo = null;
                }
            }

        }
    }

    /**
     * One finished lookup passed from the background loop to onProgressUpdate: the server id, the
     * record and its description.
     */
    private class DownloadInfo {
        public int id;
        public PlayingMusicRecord musicRecord;
        public MusicInfoSongItemDescription description;

        public DownloadInfo(int id, PlayingMusicRecord musicRecord, MusicInfoSongItemDescription description) {
            this.id = id;
            this.musicRecord = musicRecord;
            this.description = description;
        }
    }

    /**
     * Resolves each selected record to a description and a server id off the UI thread, then
     * starts each download on the UI thread through publishProgress. The result is the number of
     * records handed on, and zero gives a failure toast while the frame is active.
     */
    private class BatchDownloadTasks extends AsyncTask<ArrayList<PlayingMusicRecord>, DownloadInfo, Integer> {
        private String mServerUrl = mActivity.getString(R.string.url_domain);

        @Override
        protected void onPostExecute(Integer result) {
            if (result <= 0 && mFrameWrap.isActive()) {
                Toast.makeText(mActivity, R.string.music_download_failed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Integer doInBackground(ArrayList<PlayingMusicRecord>... musicRecordArg) {
            final ArrayList<PlayingMusicRecord> musicRecordList = musicRecordArg[0];
            if (musicRecordList == null)
                return 0;

            int songCount = 0;
            for (PlayingMusicRecord record : musicRecordList) {
                if (record == null)
                    continue;
                // An id of 0 means the record has no server id yet. Both branches fetch the
                // description, but only this case asks the server for an id, using the description
                // as XML and the record's MD5. Records are skipped when the description has no
                // candidates or the id stays 0.
                int id = record.getId();
                final MusicInfoSongList.SongItem songItem = record.getSongItem();
                final String provider = record.getSearchProvider();
                final MusicInfoSongItemDescription description;
                if (id != 0) {
                    description = MusicInfoCenter.getSongInfo(mActivity, songItem, provider);
                    if (!isValidDescription(description)) {
                        continue;
                    }
                } else {
                    description = MusicInfoCenter.getSongInfo(mActivity, songItem, provider);
                    if (!isValidDescription(description)) {
                        continue;
                    }
                    id = MusicRecordOperationUtil.requestMusicMid(mServerUrl, MusicInfoCenter.getXmlFromSongInfo(description), record.getMD5());
                    if (id == 0) {
                        continue;
                    }
                }

                publishProgress(new DownloadInfo(id, record, description));
                // The count includes songs whose download may still fail or be skipped in
                // onProgressUpdate, so a positive result only means that many lookups succeeded.
                songCount++;
            }

            return songCount;
        }

        private boolean isValidDescription(MusicInfoSongItemDescription description) {
            return description != null && description.SongCandidates != null && !description.SongCandidates.isEmpty();
        }

        @Override
        protected void onProgressUpdate(DownloadInfo... values) {
            final int id = values[0].id;
            final PlayingMusicRecord record = values[0].musicRecord;
            final MusicInfoSongItemDescription description = values[0].description;
            // The record is updated first so its candidate URLs and id are available. The
            // selectable check is repeated because the song may have been downloaded or started
            // elsewhere while the lookup ran.
            record.setSongItemDescription(description);
            record.setId(id);
            record.updateRequestTime();
            if (!isEnableInSelectMode(record))
                return;

            final ArrayList<String> candidateUrlList = record.getCandicateUrlList();
            if (candidateUrlList == null || candidateUrlList.isEmpty())
                return;

            final String name = record.getName();
            // The first candidate URL is the main source and gives the file name; the remaining
            // candidates go to DownloadProvider as alternatives.
            final String appointName = Global.getFileNameFromUrl(candidateUrlList.get(0), name, id);
            boolean bRet = DownloadProvider.start(mActivity, mHandler, new RefreshAction(appointName), candidateUrlList.get(0), "music", appointName, candidateUrlList
                    .subList(1, candidateUrlList.size()));

            if (bRet) {
                MusicRecordOperationUtil.notifyServerOperation(mActivity, record, "add_download");
                mCurrentDownloads.add(record);
                if (mFrameWrap.isActive()) {
                    mFrameWrap.refresh();
                }
            }
        }

    }

    /**
     * Play button on a result row. While loading failed it retries the last query; during loading
     * or when nothing matched it does nothing. After a successful load it toggles preview for the
     * row's song, playing a local file when there is one and otherwise streaming after a
     * description has been loaded.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final ImageView imageView = (ImageView) view;
            final View viewParent = (View) view.getParent();

            switch (mLoadingSongListStatus) {
                case LoadingSongList_Status_Failed:
                    update(mLastQueryUrl, mSearchProvider);
                    break;
                case LoadingSongList_Status_Running:
                    break;
                case LoadingSongList_Status_Success_NotMatch:
                    break;
                case LoadingSongList_Status_Success: {
                    // The image's tag holds the list index set by setViewPlayImageInfo, which
                    // receives adapter position minus one.
                    final int position = ((Integer) imageView.getTag()).intValue();
                
                    if (mSongList == null || position >= mSongList.size())
                        break;
                    
                    final PlayingMusicRecord musicRecord = mSongList.get(position);
                    final SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
                    // A tap on the song that is already playing only stops it and clears the
                    // current record, so the button works as play and stop.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        if (mCurrentPlayingSongInfo != null && mCurrentPlayingSongInfo.getMD5().equals(musicRecord.getMD5())) {
                            mCurrentPlayingSongInfo = null;
                            break;
                        }
                    }

                    final TextView ringDownload = (TextView) viewParent.findViewById(R.id.ring_download);
                    if (!mBatchDownloadManager.isBatchSelectMode()) {
                        ringDownload.setOnClickListener(new OnDownloadClickListener(musicRecord));
                    } else {
                        ringDownload.setOnClickListener(null);
                    }
                    // The controller is pointed at this row's views before playback; the view ids
                    // passed decide which of the store, download and progress views it drives,
                    // depending on whether the song is downloaded, downloading, in select mode or
                    // neither.
                    mMediaPlayerObserver.resetResource(viewParent, musicRecord.getMD5());
                    if (FavouriteUtil.hasDownload(musicRecord.getType())) {
                        mMediaPlayerController.reset(R.id.ring_image, 0, 0, R.id.preview_prepare_progress, false);
                    } else if (isDownloading(musicRecord)) {
                        mMediaPlayerController.reset(R.id.ring_image, R.id.ring_store_or_delete, 0, R.id.preview_prepare_progress, false);
                        mMediaPlayerController.setResetAfterPlay(false);
                    } else if (mBatchDownloadManager.isBatchSelectMode()) {
                        mMediaPlayerController.reset(R.id.ring_image, 0, 0, R.id.preview_prepare_progress, false);
                    } else {
                        mMediaPlayerController.reset(R.id.ring_image, R.id.ring_store_or_delete, R.id.ring_download, R.id.preview_prepare_progress, false);
                        ringDownload.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_left));
                    }

                    if (isDownloading(musicRecord)) {
                        mMediaPlayerController.setResetAfterPlay(false);
                    }

                    // Has local download
                    if (FavouriteUtil.hasDownload(musicRecord.getType())) {
                        String path = FavouriteUtil.getMusicAbsolutePathByMD5(mActivity, musicRecord.getMD5());
                        if (path != null) {
                            File file = new File(path);
                            if (file.exists()) {
                                mCurrentPlayingSongInfo = musicRecord;
                                mediaPlayer.localPlay(mActivity, file.getAbsolutePath(), mMediaPlayerObserver, null);
                                break;
                            }
                        }
                    }

                    if (!musicRecord.isUsable()) {
                        hintOnRequestFailed(mActivity, musicRecord.getName());
                        break;
                    }

                    mCurrentPlayingSongInfo = musicRecord;
                    // A record with a loaded description plays at once. Otherwise any earlier load
                    // is cancelled and a new one starts, and LoadDescriptionForPlay begins
                    // playback when it arrives.
                    if (musicRecord.isRequested()) {
                        MusicRecordOperationUtil.playSong(mActivity, mCurrentPlayingSongInfo, mMediaPlayerObserver);
                    } else {
                        if (mPlayingSongListAsyncTask != null
                                && mPlayingSongListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                            mPlayingSongListAsyncTask.cancel(true);
                        }
                        mMediaPlayerObserver.onPrepare();
                        mPlayingSongListAsyncTask = new MusicRecordOperationUtil.LoadSongItemDescriptionTask(mActivity, 
                                                                             mSongList.get(position).getSongItem(), 
                                                                             mSearchProvider, 
                                                                             new LoadDescriptionForPlay());
                        mPlayingSongListAsyncTask.execute();
                    }
                }
                break;
                default:
                    throw new IllegalArgumentException("Bad status");
            }
        }
    }

    /**
     * Runs when the download named appointName finishes: it saves the record to the favourites
     * database and redraws the frame if it is showing.
     */
    public class RefreshAction extends StatusRunnable {
        private final String appointName;

        public RefreshAction(String appointName) {
            this.appointName = appointName;
        }

        @Override
        public void run() {
            persistDownloadInfo(appointName);
            if (mFrameWrap.isActive()) {
                mFrameWrap.refresh();
            }
        }
    }

    /**
     * Finds the tracked download whose file name matches appointName, saves it to the favourites
     * database, rewrites the file's ID3 tags with the record's name, artist and album, and stops
     * tracking it. Unknown names change nothing.
     */
    private void persistDownloadInfo(final String appointName) {
        if (appointName == null || mCurrentDownloads.isEmpty())
            return;

        PlayingMusicRecord musicRecord = null;
        int rmIndex = 0;
        for (rmIndex = 0; rmIndex < mCurrentDownloads.size(); ++rmIndex) {
            PlayingMusicRecord info = mCurrentDownloads.get(rmIndex);
            String name = MusicRecordOperationUtil.getAppointName(info);
            if (name != null && name.equals(appointName)) {
                musicRecord = info;
                break;
            }
        }

        if (musicRecord != null) {
            File file = MusicRecordOperationUtil.getDownloadFile(musicRecord);
            if (file != null) {
                FavouriteUtil.putDownloadMusicToDatabase(mActivity, musicRecord, file.getAbsolutePath());
                MediaFile.correctID3(mActivity, file, musicRecord.getName(), musicRecord.getArtist(),
                        musicRecord.getAlbum());
            }

            // rmIndex still points at the match because the loop breaks on it; it is used only
            // when a match was found.
            mCurrentDownloads.remove(rmIndex);
        }
    }

    /**
     * Favourite toggle; the clicked view's tag carries the record and an untagged view is ignored.
     */
    private class OnFavoriteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final PlayingMusicRecord musicRecord = (PlayingMusicRecord) view.getTag();
            if (musicRecord != null) {
                MusicRecordOperationUtil.FavoriteMusicRecord(mActivity, mFrameWrap, musicRecord);
            }
        }
    }

    /**
     * Single-song download button. The download helper calls back before starting, so the row
     * changes to its downloading look and the record is tracked before the RefreshAction returned
     * here is attached.
     */
    private class OnDownloadClickListener implements View.OnClickListener {
        private final PlayingMusicRecord info;

        public OnDownloadClickListener(PlayingMusicRecord info) {
            this.info = info;
        }

        @Override
        public void onClick(final View btnView) {
            MusicRecordOperationUtil.CommondBeforeDownload commondBeforeDownload = new MusicRecordOperationUtil.CommondBeforeDownload() {
                @Override
                public StatusRunnable execute(String appointName) {
                    mMusicPreviewItem.setViewStatusStartDownload((View) btnView.getParent(), mMediaPlayerController);
                    mCurrentDownloads.add(info);
                    return new RefreshAction(appointName);
                }
            };

            MusicRecordOperationUtil.DownloadMusicRecord(mActivity, mFrameWrap, info, mHandler, commondBeforeDownload);
        }
    }

    /**
     * Asks before deleting a downloaded song. An existing file is removed through
     * Global.removeMusic, a missing one only has its database record removed, and in both cases
     * the server is told and the record's type is cleared so the row no longer shows as
     * downloaded.
     */
    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final PlayingMusicRecord musicRecord = (PlayingMusicRecord) view.getTag();
            final String fileName = FavouriteUtil.getMusicAbsolutePathByMD5(mActivity, musicRecord.getMD5());
            if (fileName != null) {
                final File file = new File(fileName);

                String message = String.format(mActivity.getString(R.string.delete_sure), file.getName());
                new AlertDialog.Builder(mActivity).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (file.exists()) {
                            Global.removeMusic(mActivity, fileName);
                        } else {
                            FavouriteUtil.removeMusicRecord(musicRecord, mActivity);
                        }
                        ServerNotifyInfo notifyInfo = new ServerNotifyInfo("delete_download", musicRecord.getId());
                        NetworkUtil.notifyServer(notifyInfo, mActivity.getString(R.string.url_domain), mActivity);

                        musicRecord.setType(null);
                        mSongsAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        }
    }

    /**
     * Row 0 is a status or header row, and rows 1..n map to mSongList indices 0..n-1. getItem and
     * getItemId return placeholders; rows read mSongList directly.
     */
    private class SongsAdapter extends BaseAdapter {
        private MusicSearchStatusBar mLoadingStatus;

        public SongsAdapter() {
            mLoadingStatus = new MusicSearchStatusBar();
        }

        @Override
        public int getCount() {
            // While no search has run there is no status row; the local constructor only sets this
            // state for an empty list, so that case gives 0 rows. Running, failed and no-match
            // states show just the status row, and success adds it to the songs, so 12 songs give
            // 13 rows.
            switch (mLoadingSongListStatus) {
                case LoadindSongList_Status_NoSearch:
                    return mSongList == null ? 0 : mSongList.size();
                case LoadingSongList_Status_Failed:
                case LoadingSongList_Status_Running:
                case LoadingSongList_Status_Success_NotMatch:
                    return 1;
                case LoadingSongList_Status_Success:
                    return mSongList.size() + 1;
                default:
                    throw new IllegalArgumentException("Bad status");
            }
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        private String getHint() {
            final int musicAmount = (mSongList == null ? 0 : mSongList.size());
            return String.format(mActivity.getString(R.string.music_search_success), musicAmount);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (position == 0) {
                if (mLoadingSongListStatus == LoadingSongList_Status_Success) {
                    // On success the header comes from the batch-download controller and shows the
                    // result count hint with the batch button; other states use the loading status
                    // bar.
                    view = mBatchDownloadController.getSearchStatusBar(mActivity, convertView, parent, getHint(), mIsLocal);
                } else {
                    view = getStatusBar(convertView, null);
                }
            } else {
                final boolean isBatchSelectMode = mBatchDownloadManager.isBatchSelectMode();
                if (!isBatchSelectMode) {
                    view = getResultViewNormalMode(position, convertView, parent);
                } else {
                    view = getResultViewBatchSelectMode(position, convertView, parent);
                }
            }
            return view;
        }

        /**
         * The failed state gets a retry listener that reruns the last query with the stored URL
         * and provider.
         */
        private View getStatusBar(View convertView, ViewGroup parent) {
            final View ret = mLoadingStatus.getSearchStatusBar(mActivity, convertView, parent);
            switch (mLoadingSongListStatus) {
                case LoadingSongList_Status_Running:
                    mLoadingStatus.setLoadingInProgress(ret);
                    break;
                case LoadingSongList_Status_Success_NotMatch:
                    mLoadingStatus.setLoadingSuccessNoMatch(ret);
                    break;
                case LoadingSongList_Status_Success:
                    mLoadingStatus.setLoadingSuccess(ret, getHint());
                    break;
                case LoadingSongList_Status_Failed:
                    mLoadingStatus.setLoadingFailed(ret, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            update(mLastQueryUrl, mSearchProvider);
                        }
                    });
                    break;
                default:
                    throw new IllegalArgumentException("Bad status");
            }

            return ret;
        }
        
        /**
         * Builds a normal-mode row. Records without a description are filled from the local
         * favourites store first so their favourite and download state is current. Playing or
         * buffering rows show play-time controls and take the player's image; other rows show
         * downloading, favourited, downloaded or plain controls in that order of precedence.
         */
        private View getResultViewNormalMode(
                int position,
                View convertView,
                ViewGroup parent) {  
            final PlayingMusicRecord info = mSongList.get(position - 1);
            if (!info.isRequested()) {
                FavouriteUtil.fillFavoriteMusicFromLocal(mActivity, info);
            }
            final View view = mMusicPreviewItem.getView(mActivity, convertView, parent, mMusicItemLayoutId);
            mMusicPreviewItem.setTagIdentify(view, info.getMD5());
            mMusicPreviewItem.setViewBaseInfo(view, info.getName(), info.getArtist());
            mMusicPreviewItem.setViewPlayImageInfo(view, position - 1, new PlayClickListener(), mIsLocal);
            mMusicPreviewItem.resetViewStatus(view, info.getType());

            if (isPlaying(info) || isBuffering(info)) {
                if (isDownloading(info)) {
                    mMusicPreviewItem.setViewStatusPlayingAndDownloading(view);
                } else if (!FavouriteUtil.hasDownload(info.getType())) {
                    View.OnClickListener listener = new OnDownloadClickListener(info);
                    mMusicPreviewItem.setViewStatusPlayingAndNoDownload(view, listener, mMediaPlayerController);
                } else if (FavouriteUtil.hasDownload(info.getType())) {
                    mMusicPreviewItem.setViewStatusDownloaded(view, mDeleteClickListener, info);
                } else {
                    mMusicPreviewItem.setViewStatusPlayingAndDownloaded(view, mMediaPlayerController);
                }
                mMediaPlayerObserver.changeImageView(view);
            } else {
                if (isDownloading(info)) {
                    mMusicPreviewItem.setViewStatusDownloading(view);
                } else if (FavouriteUtil.hasFavorite(info.getType())) {
                    mMusicPreviewItem.setViewStatusFavorited(view, mFavoriteClickListener, info);
                } else if (FavouriteUtil.hasDownload(info.getType())) {
                    mMusicPreviewItem.setViewStatusDownloaded(view, mDeleteClickListener, info);
                } else {
                    mMusicPreviewItem.setViewStatusUnfavorite(view, mFavoriteClickListener, info);
                }
            }
            TextView musicNameView = (TextView) view.findViewById(R.id.ring_name);
            // The name is read back from the view after setViewBaseInfo and re-set with the
            // current search text highlighted.
            musicNameView.setText(mHighlightText.getHighlightText(musicNameView.getText().toString(), mSearchText));
            return view;
        }

        /**
         * Builds a select-mode row: a status code of 2 for downloaded, 1 for downloading and 0
         * otherwise sets the row's select-mode look, and the checkbox follows the selection set.
         */
        private View getResultViewBatchSelectMode(
                int position,
                View convertView,
                ViewGroup parent) {
            final PlayingMusicRecord info = mSongList.get(position - 1);
            if (!info.isRequested()) {
                FavouriteUtil.fillFavoriteMusicFromLocal(mActivity, info);
            }
            final View view = mMusicPreviewItem.getView(mActivity, convertView, parent, mMusicItemLayoutId);
            mMusicPreviewItem.setTagIdentify(view, info.getMD5());
            mMusicPreviewItem.setViewBaseInfo(view, info.getName(), info.getArtist());
            mMusicPreviewItem.setViewPlayImageInfo(view, position - 1, new PlayClickListener(), mIsLocal);
            final int status;
            if (FavouriteUtil.hasDownload(info.getType())) {
                status = 2;
            } else if (isDownloading(info)) {
                status = 1;
            } else {
                status = 0;
            }
            mMusicPreviewItem.resetViewStatusInSelectMode(view, status, position - 1);
            if (isPlaying(info) || isBuffering(info)) {
                mMediaPlayerObserver.changeImageView(view);
            }
            final boolean checked = mBatchDownloadManager.isPositionSelected(position - 1);
            mMusicPreviewItem.setViewStatusInSelectMode(view, checked);
            
            TextView musicNameView = (TextView) view.findViewById(R.id.ring_name);
            musicNameView.setText(mHighlightText.getHighlightText(musicNameView.getText().toString(), mSearchText));
            return view;
        }
    }

    /**
     * Constructor for lists that may be local. After the base setup it loads the saved favourites,
     * and the status becomes success when any are found so they show without a search.
     */
    public OnlineMusicPreviewList(ActivityWithFrame activity, IFrameWrap frame, int hintVisibility, boolean isLocal, View viewWrapperTab, int listViewItem) {
        this(activity, frame, hintVisibility);
        mIsLocal = isLocal;
        mTabView = viewWrapperTab;
        mMusicItemLayoutId = listViewItem;

        mSongList = new ArrayList<PlayingMusicRecord>();
        FavouriteUtil.getFavoriteMusicList(activity, mSongList);
        if (mSongList.size() > 0) {
            mLoadingSongListStatus = LoadingSongList_Status_Success;
        } else {
            mLoadingSongListStatus = LoadindSongList_Status_NoSearch;
        }

    }

    /**
     * Base setup shared by both constructors. The list view, batch header and commit bar are
     * created later by initializeView and initializeBottomCommit.
     */
    public OnlineMusicPreviewList(ActivityWithFrame activity, IFrameWrap frame, int hintVisibility) {
        mFrameWrap = frame;
        mActivity  = activity;
        mSongsAdapter = new SongsAdapter();
        mMusicPreviewItem = new MusicPreviewItem();
        mBatchDownloadManager = new BatchDownloadManager();
        mMediaPlayerController = new MediaPlayerObserver.RingPreviewController(mActivity, R.drawable.music_play, R.drawable.music_stop);
        mMediaPlayerObserver = new MediaPlayerObserver.PreviewMediaPlayerObserver(mMediaPlayerController);
        mFavoriteClickListener = new OnFavoriteClickListener();
        mDeleteClickListener = new DeleteClickListener();
        mCurrentDownloads = new ArrayList<PlayingMusicRecord>();
        mHandler = new Handler();
        
        mLoadingSongListStatus = LoadindSongList_Status_NoSearch;
        mHintVisibility = hintVisibility;
        mIsLocal = false;
        mMusicItemLayoutId = 0;
        mHighlightText = new HighlightText(activity);
    }

    /**
     * Adds a 70-pixel blank footer only when none is present, so repeated calls don't stack
     * footers.
     */
    private void addListViewFooter() {
        if (mListViewSongs.getFooterViewsCount() == 0) {
            mListFooterView = new View(mActivity);
            mListFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 70));
            mListViewSongs.addFooterView(mListFooterView);
        }
    }

    /**
     * Must be called before anything that refreshes the list. It binds the adapter and the normal
     * click handler and creates the header controller, whose colour and background depend on
     * mIsLocal.
     */
    public void initializeView(ListView listView) {
        mListViewSongs = listView;
        addListViewFooter();

        mListViewSongs.setAdapter(mSongsAdapter);
        mListViewSongs.setOnItemClickListener(new OnSongItemClickListener());
        final int buttonColor     = mIsLocal? Color.WHITE : DOWNLOAD_BATCH_TEXT_COLOR;
        final int backgroundImage = mIsLocal? R.drawable.media_player_batch_download_bg : DOWNLOAD_BATCH_BG;
        mBatchDownloadController = new MusicBatchDownloadController(DOWNLOAD_BATCH, buttonColor, 
                                                       backgroundImage, 
                                                       DOWNLOAD_BATCH_GRAVITY, 
                                                       mHintVisibility, 
                                                       new MusicBatchDownloadController.OnOperationClickListener() {
            @Override
            public void onOperationClick(View view, String operation) {
                // The header's label decides the action: the batch download label enters batch
                // mode, the select all label ticks everything, and any other label clears the
                // selection.
                if (operation != null) {
                  if (operation.equals(mActivity.getString(DOWNLOAD_BATCH))) {
                      mBatchDownloadManager.enterBatchDownloadMode();
                  } else if (operation.equals(mActivity.getString(SELECT_ALL))) {
                      mBatchDownloadManager.batchSelectAll();
                  } else {
                      mBatchDownloadManager.batchSelectReverse();
                  }
                }
            }});
    }
    
    /**
     * Binds the bottom bar's cancel action to leaving batch mode and its confirm action to
     * starting the batch download; it must run before batch mode is entered.
     */
    public void initializeBottomCommit(View root) {
        mBottomCommitController = new BottomCommitController(root, new BottomCommitController.OnActionClickListener() {
            @Override
            public void onCommitCancel() {
                mBatchDownloadManager.leaveBatchDownloadMode();
            }

            @Override
            public void onCommitDo() {
                mBatchDownloadManager.startBatchDownload();
            }
        });
    }

    private boolean isPlaying(PlayingMusicRecord record) {
        return mCurrentPlayingSongInfo != null
                && mCurrentPlayingSongInfo.getMD5().equals(record.getMD5())
                && SingletonMediaPlayer.instance().isPlaying();
    }

    /**
     * A record counts as buffering when it is the current one but the player has not started yet,
     * for example while its description loads.
     */
    private boolean isBuffering(PlayingMusicRecord record) {
        return mCurrentPlayingSongInfo != null
                && mCurrentPlayingSongInfo.getMD5().equals(record.getMD5())
                && !SingletonMediaPlayer.instance().isPlaying();
    }

    /**
     * Checks the tracked downloads by MD5 first. A record with an id and candidate URLs that the
     * download manager still reports by file name is added to tracking here and gets a new
     * RefreshAction, so later checks take the fast path and its completion is still saved.
     */
    private boolean isDownloading(PlayingMusicRecord record) {
        String md5 = record.getMD5();
        for (PlayingMusicRecord mRecord : mCurrentDownloads) {
            if (md5.equals(mRecord.getMD5())) {
                return true;
            }
        }

        int id = record.getId();
        ArrayList<String> candidateUrlList = record.getCandicateUrlList();
        if (id == 0 || candidateUrlList == null || candidateUrlList.isEmpty()) {
            return false;
        }

        String appointName = Global.getFileNameFromUrl(candidateUrlList.get(0), record.getName(), id);
        // Check downloading
        if (DownloadInfoManager.isDownloading(appointName)) {
            mCurrentDownloads.add(record);
            DownloadInfoManager.updateDownloadAction(appointName, mHandler, new RefreshAction(appointName));
            return true;
        }

        return false;
    }
    
    /**
     * A record can be selected only when it is neither downloaded nor downloading; because
     * isDownloading may start tracking a running download, calling this can change
     * mCurrentDownloads.
     */
    public boolean isEnableInSelectMode(PlayingMusicRecord record) {
        return !FavouriteUtil.hasDownload(record.getType()) 
               && !(isDownloading(record));
    }

    /**
     * Starts a song list search. An empty URL or provider is ignored. Otherwise the status turns
     * to running, any earlier search is cancelled and the list is cleared so the loading row shows
     * until the new result arrives.
     */
    private void prepareSongList(final String url, final String searchProvider) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(searchProvider)) {
            return;
        }

        // Hint the updating process
        mLastQueryUrl = url;
        mSearchProvider = searchProvider;
        mLoadingSongListStatus = LoadingSongList_Status_Running;

        // Cancel the previous AsyncTask
        if (mLoadingSongListAsyncTask != null
                && mLoadingSongListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadingSongListAsyncTask.cancel(true);
        }

        // Try to load song list again
        mSongList = null;
        refresh();
        mLoadingSongListAsyncTask = new AsyncTask<Void, Void, MusicInfoSongList>() {
            @Override
            protected MusicInfoSongList doInBackground(Void... arg0) {
                MusicInfoSongList list = MusicInfoCenter.findSongsWithRawUrl(mActivity.getApplicationContext(), url, searchProvider);
                return list;
            }

            @Override
            protected void onPostExecute(MusicInfoSongList result) {
                super.onPostExecute(result);
                // A cancelled search doesn't touch state, so a late result can't overwrite a newer
                // query's list. A null result is a failure, an empty list is no match and anything
                // else is success.
                if (!isCancelled()) {
                    mLoadingSongListAsyncTask = null;
                    if (result == null) {
                        mLoadingSongListStatus = LoadingSongList_Status_Failed;
                    } else if (result.Songs == null || result.Songs.size() == 0) {
                        mLoadingSongListStatus = LoadingSongList_Status_Success_NotMatch;
                    } else {
                        mLoadingSongListStatus = LoadingSongList_Status_Success;
                    }
                    loadSongList(result);
                }
            }
        };

        mLoadingSongListAsyncTask.execute();
    }

    /**
     * Wraps each result item in a record with no description yet; the description is fetched later
     * for preview or download.
     */
    private void loadSongList(MusicInfoSongList songListOnline) {
        if (songListOnline == null || songListOnline.Songs == null) {
            mSongList = null;
        } else {
            mSongList = new ArrayList<PlayingMusicRecord>(songListOnline.Songs.size());
            for (MusicInfoSongList.SongItem item : songListOnline.Songs) {
                mSongList.add(new PlayingMusicRecord(item, null, mSearchProvider));
            }
        }
        refresh();
    }
    
    private void hintOnRequestFailed(Context context, String songName) {
        final String response = String.format(context.getString(R.string.music_preview_failed), songName);
        Toast.makeText(context, response, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Any provider other than "google" is stored as "baidu".
     */
    public void setSearchProvider(String searchProvider) {
        if (searchProvider.equals("google")) {
            mSearchProvider = "google";
        } else {
            mSearchProvider = "baidu";
        }
    }

    /**
     * Cancels a running search and description load and leaves batch mode, so no callback runs
     * against this list afterwards.
     */
    public void restore() {
        if (mLoadingSongListAsyncTask != null 
                && mLoadingSongListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadingSongListAsyncTask.cancel(true);
        }
        
        if (mPlayingSongListAsyncTask != null 
                && mPlayingSongListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mPlayingSongListAsyncTask.cancel(true);
        }
        
        if (mBatchDownloadManager.isBatchSelectMode()) {
            mBatchDownloadManager.leaveBatchDownloadMode();
        }
    }

    /* Leaves batch select mode and reloads the song list for the given query */
    public void update(String url, String searchProvider) {
        if (mBatchDownloadManager.isBatchSelectMode()) {
            mBatchDownloadManager.leaveBatchDownloadMode();
        }

        // Local lists keep their favourites and never run a network search.
        if (!mIsLocal) {
            prepareSongList(url, searchProvider);
        }
        refresh();
    }

    public void refresh() {
        // The footer is only kept in batch select mode
        if (mBatchDownloadManager.isBatchSelectMode()) {
            if (mListViewSongs.getFooterViewsCount() == 0) {
                addListViewFooter();
            }
        } else {
            if (mListViewSongs.getFooterViewsCount() > 0 && mListFooterView != null) {
                mListViewSongs.removeFooterView(mListFooterView);
            }
        }
        mSongsAdapter.notifyDataSetChanged();
    }

    /**
     * Re-attaches a RefreshAction to every tracked download that has an id and candidate URLs.
     * Records the download manager no longer knows are dropped, while records missing an id or
     * URLs are kept.
     */
    public void refreshDownloads() {
        Iterator<?> iter = mCurrentDownloads.iterator();
        while (iter.hasNext()) {
            PlayingMusicRecord record = (PlayingMusicRecord)iter.next();
            if (record != null) {
                int id = record.getId();
                ArrayList<String> candidateUrlList = record.getCandicateUrlList();
                if (id == 0 || candidateUrlList == null || candidateUrlList.isEmpty()) {
                    continue;
                }

                String appointName = Global.getFileNameFromUrl(candidateUrlList.get(0), record.getName(), id);
                if (!DownloadInfoManager.updateDownloadAction(appointName, mHandler, new RefreshAction(appointName))) {
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Text highlighted in song names on the next redraw; call refresh to apply it to visible rows.
     */
    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }
}
