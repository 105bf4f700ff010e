/*
 * Shows a paged list of ringtones loaded from a URL and lets the user preview-play, favourite,
 * delete, download and open each one. RingAdapter builds each row from the BufferedArrayProvider.
 * It picks the row's state from the favourite database type, the shared player's current URL and
 * the in-memory download list. A play tap toggles SingletonMediaPlayer and rewires that row. A
 * download tap starts DownloadProvider with mRefreshAction, which saves finished files and redraws
 * the list. Scrolling to the end asks the provider for more items, and start triggers the first
 * load.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.downloader.DownloadProvider;
import com.xiaomi.xshare.downloader.StatusRunnable;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.ListViewLoadingObserver;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.MediaPlayerObserver;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingMySharePreviewFrameWrap extends FrameWithTitle {
    public static final String TAG = "com.xiaomi.xshare.framewrap.fiction.RingMySharePreviewFrameWrap";

    private static final int R_LAYOUT_ID_FRAME = R.layout.myshare_ring_preview;
    private static final int R_FRAME_ID = R.id.ring_myshare_preview_frame;
    private static final int R_FRAME_TITLE_ID = 0;

    private ListViewLoadingObserver mListViewFooterObserver;

    private RingPreviewItem mRingPreviewItem;
    private ArrayAdapter<RingInfo> mAdapter;
    private BufferedArrayProvider<RingInfo> mProvider;
    /**
     * Rings whose download was started here but whose file has not yet been found on disk. Adding
     * and removing are done while holding this list's own lock, and isDownloading scans it by URL.
     */
    private ArrayList<RingInfo> mCurrentDownloads;
    private Handler mHandler;
    private StatusRunnable mRefreshAction;
    /**
     * URL of the ring last started from this list, or null after playback was stopped here. Rows
     * compare it with their own URL to decide whether to draw the playing state.
     */
    private String mCurrentPlayingUrl;

    private ImageViewClickListener mPlayClickListener;
    private View.OnClickListener mFavoriteClickListener;
    private View.OnClickListener mDeleteClickListener;
    private ListView mListView;
    private MediaPlayerObserver.RingPreviewController mMediaPlayerController;
    private MediaPlayerObserver.PreviewMediaPlayerObserver mMediaPlayerObserver;


    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Deletion is handed to RingInfo together with the adapter, so the list can be updated
            // from there.
            RingInfo.onDelete(mAdapter, view, mActivity);
        }
    }

    private class ImageViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ImageView playImage = (ImageView)view;
            View vp = (View)view.getParent();
            // The play image's tag must hold an Integer row position, which is resolved relative
            // to the provider's current window.
            int idx = (Integer)playImage.getTag();
            RingInfo ringInfo = mProvider.getByRelativePos(idx);
            String ringUrl = ringInfo.strUrl;

            SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();

            // Tapping the ring that is already playing only stops it and clears
            // mCurrentPlayingUrl. Tapping another ring while one plays stops the old one and then
            // falls through to start the new one.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (mCurrentPlayingUrl != null && mCurrentPlayingUrl.equals(ringUrl)) {
                    mCurrentPlayingUrl = null;
                    return;
                }
            }
            mCurrentPlayingUrl = ringUrl;

            mMediaPlayerObserver.resetResource(vp, ringUrl);

            // The type is read again from the favourite store because it may have changed since
            // the row was drawn.
            ringInfo.type = FavouriteUtil.getType(ringInfo.id, mActivity);
            TextView textDownload = (TextView)vp.findViewById(R.id.ring_download);
            textDownload.setOnClickListener(new OnDownloadClickListener(ringInfo));
            // Chooses which row views the controller manages. A downloaded ring passes 0 for both
            // the store/delete and download views, a downloading ring passes 0 only for the
            // download view, and any other ring keeps all of them and slides the download text in.
            if (FavouriteUtil.hasDownload(ringInfo.type)) {
                mMediaPlayerController.reset(R.id.ring_image,0, 0, R.id.preview_prepare_progress, false);
            } else if (isDownloading(ringUrl)) {
                mMediaPlayerController.reset(R.id.ring_image,R.id.ring_store_or_delete,
                        0, R.id.preview_prepare_progress, false);
                mMediaPlayerController.setResetAfterPlay(false);
            } else {
                mMediaPlayerController.reset(R.id.ring_image,R.id.ring_store_or_delete,
                        R.id.ring_download, R.id.preview_prepare_progress, false);
                textDownload.startAnimation(AnimationUtils.loadAnimation(
                        RingMySharePreviewFrameWrap.this.mActivity, R.anim.slide_left));
            }

            // 已下载的铃声播放本地文件，否则在线播放
            File path = Global.getDownloadFile(ringInfo.strUrl, ringInfo.name, ringInfo.id, "ringtone");
            if (path != null) {
                mediaPlayer.localPlay(mActivity, path.getAbsolutePath(), mMediaPlayerObserver, null);
            } else {
                mediaPlayer.remotePlay(mActivity, ringUrl, mMediaPlayerObserver, null, true);
            }
            // For a ring that is still downloading, setResetAfterPlay(false) is applied again
            // after the play call.
            if (isDownloading(ringUrl)) {
                mMediaPlayerController.setResetAfterPlay(false);
            }
        }
    }

    /**
     * Only attached to the row of the ring being played, from a play tap or from getView's playing
     * branch. At that point mCurrentPlayingUrl equals this ring's URL, and that value is what gets
     * passed to DownloadProvider.start.
     */
    private class OnDownloadClickListener implements View.OnClickListener {
        private RingInfo info;
        public OnDownloadClickListener(RingInfo infoA) {
            info = infoA;
        }

        @Override
        public void onClick(View view) {
            String appointName = Global.getFileNameFromUrl(info.strUrl, info.name, info.id);
            boolean ok = DownloadProvider.start(mActivity, mHandler, mRefreshAction, mCurrentPlayingUrl , "ringtone", appointName);
            // All bookkeeping happens only after a successful start: the local download count is
            // bumped, the server is notified, and the ring is recorded so that isDownloading and
            // persistDownloadInfo can see it.
            if (ok) {
                ++info.downloadTimes;
                ServerNotifyInfo notifyInfo = new ServerNotifyInfo("add_download", info.id);
                NetworkUtil.notifyServer(notifyInfo, mActivity.getString(R.string.url_domain), mActivity);
                // 通知服务器后，更新界面状态并记录正在下载的铃声。
                mRingPreviewItem.setViewStatusStartDownload((View)view.getParent(), mMediaPlayerController);
                synchronized (mCurrentDownloads) {
                    mCurrentDownloads.add(info);
                }
            }
        }
    }

    private class OnListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int ringIdx, long id) {
            // Positions at or beyond the provider's size, such as a footer row, are ignored.
            if(ringIdx < mProvider.size() ) {
                SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                Intent intent = new Intent();
                intent.setClass(mActivity, ContentOperationActivity.class);

                ContentApplication cApp = (ContentApplication) mActivity.getApplicationContext();
                // The provider is shared through the application object so the opened activity can
                // reach this list. stop clears it again.
                cApp.setRingProvider(mProvider);

                RingInfo info = mProvider.getByRelativePos(ringIdx);

                Bundle b = new Bundle();
                b.putInt("index", ringIdx);
                b.putString("source", info.strUrl);
                b.putString("title", info.name);
                b.putInt("frame_id", 15);
                intent.putExtras(b);

                mActivity.startActivity(intent);
            }
        };
    }

    private class RingListScrollListener implements AbsListView.OnScrollListener {
        /**
         * Item count at the last load request, so that reaching the same end of the list triggers
         * only once.
         */
        private int totalScrollNum = 0;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Calls with no visible rows are ignored.
            if(visibleItemCount == 0)
                return;

            // 滚动到底部时加载更多
            if(totalItemCount != totalScrollNum && firstVisibleItem + visibleItemCount == totalItemCount) {
                totalScrollNum = totalItemCount;
                int viewItemCount = 0;
                if(view instanceof ListView) {
                    ListView ringListView = (ListView)view;
                    viewItemCount += ringListView.getFooterViewsCount() + ringListView.getHeaderViewsCount();
                }
                // Header and footer rows are not data and are subtracted. For example,
                // totalItemCount 21 with one footer and no header gives increase(20).
                mProvider.increase(totalItemCount - viewItemCount);
            }
        }
    }

    private class StoreClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            RingInfo.onFavourite(view, mActivity);
            refresh();
        }
    }

    /**
     * Wraps the provider's own array list, so notifyDataSetChanged reflects items the provider
     * adds. Each row is read by position relative to the provider.
     */
    private class RingAdapter extends ArrayAdapter<RingInfo> {
        private final BufferedArrayProvider<RingInfo> mRingProvider;
        public RingAdapter(Context context, int textViewResourceId, BufferedArrayProvider<RingInfo> ringInfo) {
            super(context, textViewResourceId, ringInfo.getArrayList());
            mRingProvider = ringInfo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RingInfo info = mRingProvider.getByRelativePos(position);
            if (info == null) {
                // Returns null when the provider has no item at this position.
                return null;
            }

            // The favourite/download type is recomputed on every bind.
            info.type = FavouriteUtil.getType(info.id, mActivity);

            View view = mRingPreviewItem.getView(mActivity, convertView, parent);
            mRingPreviewItem.setTagIdentify(view, info.strUrl);
            mRingPreviewItem.setViewBaseInfo(view, info.name, info.author);
            mRingPreviewItem.setViewPlayImageInfo(view, position, mPlayClickListener);
            mRingPreviewItem.resetViewStatus(view, info.type);

            boolean isPlaying = SingletonMediaPlayer.instance().isPlaying();
            // A row shows the playing state only if the player is playing and this row's URL
            // equals mCurrentPlayingUrl.
            if (isPlaying && mCurrentPlayingUrl != null && mCurrentPlayingUrl.equals(info.strUrl)) {

            } else {
                isPlaying = false;
            }

            if (isPlaying) {

                if (isDownloading(info.strUrl)) {
                    mRingPreviewItem.setViewStatusPlayingAndDownloading(view);
                } else if (!FavouriteUtil.hasDownload(info.type)) {
                    View.OnClickListener downloadClick = new OnDownloadClickListener(info);
                    mRingPreviewItem.setViewStatusPlayingAndNoDownload(view,
                            downloadClick, mMediaPlayerController);
                } else if (FavouriteUtil.hasDownload(info.type)) {
                    mRingPreviewItem.setViewStatusDownloaded(view, mDeleteClickListener, info);
                } else {
                    mRingPreviewItem.setViewStatusPlayingAndDownloaded(view, mMediaPlayerController);
                }

                // Points the player observer at this row's view, since rows are recycled while
                // playback continues.
                mMediaPlayerObserver.changeImageView(view);
            } else if (FavouriteUtil.hasFavorite(info.type)) {
                mRingPreviewItem.setViewStatusFavorited(view, mFavoriteClickListener, info);
                view.setBackgroundColor(Color.TRANSPARENT);
            } else if (FavouriteUtil.hasDownload(info.type)) {
                mRingPreviewItem.setViewStatusDownloaded(view, mDeleteClickListener, info);
            } else if (isDownloading(info.strUrl)) {
                mRingPreviewItem.setViewStatusDownloading(view);
            } else {
                mRingPreviewItem.setViewStatusUnfavorite(view, mFavoriteClickListener, info);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            return view;
        }
    }

    /**
     * Order matters here. The controller must exist before the observer wrapping it, the provider
     * before the adapter built on it, and the adapter before the footer observer.
     */
    public RingMySharePreviewFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);

        mPlayClickListener = new ImageViewClickListener();
        mFavoriteClickListener = new StoreClickListener();
        mDeleteClickListener = new DeleteClickListener();
        mMediaPlayerController = new MediaPlayerObserver.RingPreviewController(mActivity,
                R.drawable.music_play, R.drawable.music_stop);
        mMediaPlayerObserver = new MediaPlayerObserver.PreviewMediaPlayerObserver(mMediaPlayerController);
        mCurrentPlayingUrl = null;

        mProvider = new BufferedArrayProvider<RingInfo>(20);
        mCurrentDownloads = new ArrayList<RingInfo>();

        mListView = (ListView) mFrame.findViewById(R.id.ring_myshare_list_view);
        mListView.setOnScrollListener(new RingListScrollListener());
        mListView.setOnItemClickListener(new OnListItemClickListener());

        mHandler = new Handler();
        // Runs on each download status callback. It first saves finished downloads, then redraws
        // only while the frame is active.
        mRefreshAction = new StatusRunnable() {
            @Override
            public void run() {
                persistDownloadInfo(this);
                if (isActive()) {
                    refresh();
                }
            }
        };

        mRingPreviewItem = new RingPreviewItem();
        mAdapter = new RingAdapter(mActivity, R.layout.ring_preview_item, mProvider);

        mListViewFooterObserver = new ListViewLoadingObserver(mActivity, mAdapter, mListView);
        mListViewFooterObserver.setLoadingStatusBarMessage(R.string.loading, 0, R.string.not_network_error, 0);
    }

    @Override
    public void start(IFrameWrap.FrameTransInfo data) {
        // Loads the first data from data.strUrl using the JSON parser, with the footer observer
        // reporting loading or network errors. This happens before the base start runs.
        mProvider.refresh(new JSONToRingTone(), mListViewFooterObserver, data.strUrl);
        super.start(data);
    }

    @Override
    public void stop(int flag) {
        ((ContentApplication)mActivity.getApplicationContext()).setRingProvider(null);
        super.stop(flag);
    }

    @Override
    public void enter(int flag) {
        super.enter(flag);
        refresh();
    }

    @Override
    public void leave(int nextFrameWrapId) {
        SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
        // Leaving stops playback and forgets the URL, so no row is drawn as playing on return.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mCurrentPlayingUrl = null;
        super.leave(nextFrameWrapId);
    }

    /**
     * Linear scan comparing by URL; every recorded ring must have a non-null strUrl.
     */
    private boolean isDownloading(String url) {
        for (RingInfo info : mCurrentDownloads) {
            if (info.strUrl.equals(url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean refresh() {
        //FIXME: 当前是全部刷新
        mAdapter.notifyDataSetChanged();
        return false;
    }

    /**
     * Checks each pending download for a file on disk. Finished ones are written to the database
     * and dropped from mCurrentDownloads.
     */
    private void persistDownloadInfo(Runnable run) {
        synchronized (mCurrentDownloads) {
            // 已下载完成的铃声写入数据库，并从下载列表中移除
            ArrayList<Integer> rmIndex = new ArrayList<Integer>();
            // Iterating backwards makes rmIndex descending, so each removal leaves the indices
            // still to be removed valid. Example: with [A, B, C] where B and C have finished,
            // rmIndex is [2, 1]; removing 2 and then 1 leaves [A].
            for (int i = mCurrentDownloads.size() - 1; i >= 0; --i) {
                RingInfo tmpInfo = mCurrentDownloads.get(i);
                File path = Global.getDownloadFile(tmpInfo.strUrl, tmpInfo.name, tmpInfo.id, "ringtone");
                if (path != null) {
                    FavouriteUtil.putDownloadRingtoneToDatabase(mCurrentDownloads.get(i), mActivity, path.getAbsolutePath());
                    rmIndex.add(Integer.valueOf(i));
                }
            }
            if (rmIndex.isEmpty()) {
                return;
            }

            for (int idx : rmIndex) {
                // The Integer is unboxed to int, so remove(int) removes by position rather than
                // remove(Object).
                mCurrentDownloads.remove(idx);
            }
        }
    }

    /**
     * Parses one server page: a "fileHost" array and a "data" array of rings that RingInfo appends
     * to the list.
     */
    public static class JSONToRingTone implements IJSONToArray<RingInfo> {
        @Override
        public int execute(JSONObject root, ArrayList<RingInfo> list, boolean isNoCache) throws JSONException {
            JSONArray fileHostList = root.getJSONArray("fileHost");
            JSONArray onlineRingtoneList = root.getJSONArray("data");
            // Only the first host is used as the base URL. A missing key or an empty fileHost
            // array makes the JSON calls throw JSONException.
            String mainUrl = fileHostList.getString(0);
            RingInfo.execute(mainUrl, onlineRingtoneList, list);
            // Returns the number of entries in "data", not the list's resulting size.
            return onlineRingtoneList.length();
        }

        @Override
        public void doInBackground(JSONObject src, boolean isNoCache) throws JSONException {
        }
    }
}
