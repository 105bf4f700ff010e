/*
 * Online ringtone preview list. The adapter binds each row from the current provider and picks its
 * state from whether the ring is playing, downloading, downloaded or favourited. The play icon
 * toggles SingletonMediaPlayer; it plays the local file when one exists and streams otherwise. The
 * download button starts a download through DownloadProvider and tracks the ring in
 * mCurrentDownloads. When the download finishes, RefreshAction stores the ring in the favourites
 * database and refreshes the frame. Tapping a row puts the provider in the application and opens
 * ContentOperationActivity. initializeView must run before any binding, and setFrameWrap must be
 * called before a download completes.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.downloader.DownloadProvider;
import com.xiaomi.xshare.downloader.StatusRunnable;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.BaseOnlinePreview;
import com.xiaomi.xshare.framewrap.helper.HeaderViewNotifier;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.MediaPlayerObserver;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OnlineRingPreviewList is a list view for preview ringtone list.
 */
public final class OnlineRingPreviewList extends BaseOnlinePreview<RingInfo> {
    /**
     * Parses one server page. It notifies the header, updates the search count unless it is -1,
     * and uses the first fileHost entry as the base URL for RingInfo.execute, which appends the
     * parsed rings to dst. It returns the number of items in the page JSON, not the size of dst; a
     * 20-item page returns 20 whatever dst already held.
     */
    public class JSONToRingTone implements IJSONToArray<RingInfo> {
        @Override
        public int execute(final JSONObject src, 
                final ArrayList<RingInfo> dst, boolean needPrepare) throws JSONException {
            if (mHeaderViewNotifier != null) {
                mHeaderViewNotifier.nofifyHeaderViewDataChanged(src, dst.size());
            }
            int searchResultNum = getSearchResultNum(src, dst, needPrepare);
            if (searchResultNum != -1)
                mSearchResultNum = searchResultNum;
            
            // org.json throws JSONException if fileHost is missing or has no entry at index 0,
            // which aborts parsing of the whole page.
            JSONArray fileHost = src.getJSONArray("fileHost");
            String mainUrl = fileHost.getString(0);
            JSONArray onlineRingtoneList = getItemsJSONArray(src);
            RingInfo.execute(mainUrl, onlineRingtoneList, dst);
            return onlineRingtoneList.length();
        }

        /**
         * No background work is needed for ringtones, so this does nothing.
         */
        @Override
        public void doInBackground(final JSONObject src, boolean isCached) throws JSONException {
        }
    }
    
    /**
     * A single helper binds every row; all per-row state lives in the row views it returns.
     */
    private final RingPreviewItem mRingPreviewItem = new RingPreviewItem();
    private final ImageViewClickListener mPlayClickListener = new ImageViewClickListener();
    /**
     * The controller swaps between the play and stop drawables, and the observer forwards media
     * player events to it.
     */
    private final MediaPlayerObserver.RingPreviewController mMediaPlayerController = 
            new MediaPlayerObserver.RingPreviewController(mActivity, R.drawable.music_play, R.drawable.music_stop);
    private final MediaPlayerObserver.PreviewMediaPlayerObserver mMediaPlayerObserver = 
            new MediaPlayerObserver.PreviewMediaPlayerObserver(mMediaPlayerController);
    /**
     * Rings whose download was started or detected from this list; created in initializeView and
     * null until then.
     */
    private ArrayList<RingInfo> mCurrentDownloads;
    /**
     * URL of the ring this list last started playing; null when nothing is playing or playback was
     * toggled off.
     */
    private String mCurrentPlayingUrl;
    /**
     * Created on the constructing thread and passed to the download code, which posts
     * RefreshAction back through it.
     */
    private final Handler mHandler = new Handler();
    private IFrameWrap mFrameWrap;

    public OnlineRingPreviewList(ActivityWithFrame activity) {
        this(activity, false);
    }

    /**
     * hasSearchStatus turns on highlighting of the search text in ring names.
     */
    public OnlineRingPreviewList(ActivityWithFrame activity, boolean hasSearchStatus) {
        super(activity, hasSearchStatus);
        mAdapter = new RingAdapter(mActivity);
    }

    /**
     * Returns whether the ringtone is being downloaded; a download found only
     * in DownloadInfoManager is added to the tracked list and re-bound to a refresh action.
     */
    private boolean isDownloading(RingInfo ringInfo) {
        // The tracked list is checked by URL first. Only on a miss is DownloadInfoManager asked by
        // derived file name. This covers downloads started before initializeView cleared the list:
        // such a ring is tracked again, so its completion is still persisted.
        final String strUrl = ringInfo.strUrl;
        boolean ret = false;
        for (RingInfo info : mCurrentDownloads) {
            if (info.strUrl.equals(strUrl)) {
                ret = true;
                break;
            }
        }
        if (!ret) {
            String appointName = Global.getFileNameFromUrl(
                    ringInfo.strUrl, ringInfo.name, ringInfo.id);
            if (DownloadInfoManager.isDownloading(appointName)) {
                ret = true;
                mCurrentDownloads.add(ringInfo);
                DownloadInfoManager.updateDownloadAction(
                        appointName, mHandler, new RefreshAction(appointName));
            }
        }
        return ret;
    }
    
    /**
     * Re-binds the refresh action of each tracked download and drops those
     * that are no longer running.
     */
    public void refreshDownloads() {
        // Call this when the list becomes visible again so that finished downloads post
        // RefreshAction to this instance. Entries whose action can no longer be updated are
        // dropped; null entries are skipped and kept.
        Iterator<RingInfo> iter = mCurrentDownloads.iterator();
        while (iter.hasNext()) {
            RingInfo info = iter.next();
            if (info != null) {
                String appointName = Global.getFileNameFromUrl(
                        info.strUrl, info.name, info.id);
                boolean ret = DownloadInfoManager.updateDownloadAction(
                        appointName, mHandler, new RefreshAction(appointName));
                if (!ret) {
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * Finds the tracked ring whose derived file name equals appointName, saves it with its file's
     * absolute path and stops tracking it. It returns quietly on a null name, on no match or on a
     * null file; in the last case the ring stays tracked.
     */
    private void persistDownloadInfo(String appointName) {
        if (appointName == null) {
            return;
        }
        RingInfo ringInfo = null;
        int i = 0;
        for (; i < mCurrentDownloads.size(); i++) {
            RingInfo info = mCurrentDownloads.get(i);
            if (info != null) {
                String name = Global.getFileNameFromUrl(
                        info.strUrl, info.name, info.id);
                if (name != null && name.equals(appointName)) {
                    ringInfo = info;
                    break;
                }
            }
        }
        if (ringInfo == null) {
            return;
        } 
        File file = Global.getDownloadFile(ringInfo.strUrl, ringInfo.name, ringInfo.id, "ringtone");
        if (file == null) {
            return;
        }
        // The loop stopped at the match, so get(i) is the same ring as ringInfo.
        FavouriteUtil.putDownloadRingtoneToDatabase(mCurrentDownloads.get(i), mActivity,
                file.getAbsolutePath());
        // The int overload removes by index, which removes exactly the matched entry.
        mCurrentDownloads.remove(i);
    }
    
    /**
     * Opens the local ringtone screen by implicit action and finishes this activity, so Back does
     * not return here.
     */
    @Override
    public void gotoLocalResource() {
        Intent localRingtone = new Intent();
        localRingtone.setAction("com.xiaomi.xshare.ringtone.local");
        mActivity.startActivity(localRingtone);
        mActivity.finish();
    }
    
    /**
     * Adapter rows come from mCurrentProvider by relative position; no initial data is passed to
     * the base adapter.
     */
    private class RingAdapter extends ContentPreviewAdapter<RingInfo> {

        public RingAdapter(Context context) {
            super(null, LayoutInflater.from(context));
        }

        @Override
        public View getResultView(int position, View convertView,
                ViewGroup parent) {
            // A missing item yields a null row view instead of a placeholder.
            RingInfo info = mCurrentProvider.getByRelativePos(position);
            if (info == null) {
                return null;
            }
            // The type flags are read again from the database on every bind, so downloads or
            // favourites made elsewhere show up on the next refresh.
            info.type = FavouriteUtil.getType(info.id, mActivity);
            convertView = mRingPreviewItem.getView(mActivity, convertView, parent);
            mRingPreviewItem.setTagIdentify(convertView, info.strUrl);
            mRingPreviewItem.setViewBaseInfo(convertView, info.name, info.author);
            mRingPreviewItem.setViewPlayImageInfo(convertView, position, mPlayClickListener);
            mRingPreviewItem.resetViewStatus(convertView, info.type);
            
            // A row counts as playing only if the player is active and this list started that same
            // URL.
            boolean isPlaying = SingletonMediaPlayer.instance().isPlaying() && 
                    mCurrentPlayingUrl != null && mCurrentPlayingUrl.equals(info.strUrl);

            // For the playing row, an ongoing download is checked first, then the download flag.
            // The observer then updates the play image.
            if (isPlaying) {
                if (isDownloading(info)) {
                    mRingPreviewItem.setViewStatusPlayingAndDownloading(convertView);
                } else if (!FavouriteUtil.hasDownload(info.type)) {
                    OnDownloadClickListener downloadClick = new OnDownloadClickListener(info);
                    mRingPreviewItem.setViewStatusPlayingAndNoDownload(convertView, downloadClick, mMediaPlayerController);
                } else if (FavouriteUtil.hasDownload(info.type)) {
                    mRingPreviewItem.setViewStatusDownloaded(convertView, mDeleteClickListener, info);
                } else {
                    mRingPreviewItem.setViewStatusPlayingAndDownloaded(convertView, mMediaPlayerController);
                }
                mMediaPlayerObserver.changeImageView(convertView);
            } else if (FavouriteUtil.hasFavorite(info.type)) {
                mRingPreviewItem.setViewStatusFavorited(convertView, mFavouriteClickListener, info);
                convertView.setBackgroundColor(0x00000000);
            } else if (FavouriteUtil.hasDownload(info.type)) {
                mRingPreviewItem.setViewStatusDownloaded(convertView, mDeleteClickListener, info);
            } else if (isDownloading(info)) {
                mRingPreviewItem.setViewStatusDownloading(convertView);
            } else {
                mRingPreviewItem.setViewStatusUnfavorite(convertView, mFavouriteClickListener, info);
                convertView.setBackgroundColor(0x00000000);
            }
            
            // Highlights the search text in the name just bound to the row.
            if (mHasSearchStatus) {
                TextView ringNameView = (TextView) convertView.findViewById(R.id.ring_name);
                String ringNameText = ringNameView.getText().toString();
                setHighlightText(ringNameView, ringNameText, mSearchText);
            }
            return convertView;
        }
    }
    
    /**
     * Starts the download for one ring and reflects the result in its row.
     */
    private class OnDownloadClickListener implements View.OnClickListener {
        private RingInfo info;
        
        public OnDownloadClickListener(RingInfo infoA) {
            info = infoA;
        }
        
        @Override
        public void onClick(View v) {
            String appointName = Global.getFileNameFromUrl(
                    info.strUrl, info.name, info.id);
            // The source passed is mCurrentPlayingUrl, not info.strUrl, so this relies on the
            // clicked ring being the one currently previewed; the play handler rebinds this
            // listener whenever playback starts.
            boolean ret = DownloadProvider.start(
                    mActivity, mHandler, new RefreshAction(appointName),
                    mCurrentPlayingUrl, "ringtone", appointName);
            // Only on a successful start are the local download count raised, the server told, the
            // row switched and the ring tracked.
            if (ret) {
                ++info.downloadTimes;
                ServerNotifyInfo notifyInfo = new ServerNotifyInfo(
                        "add_download", info.id);
                NetworkUtil.notifyServer(notifyInfo, mActivity.getString(R.string.url_domain), mActivity);
                mRingPreviewItem.setViewStatusStartDownload((View)v.getParent(), mMediaPlayerController);
                mCurrentDownloads.add(info);
            }
        }
    }

    /**
     * Toggles the preview for the row whose position is stored as the image's Integer tag.
     */
    private class ImageViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ImageView imageView = (ImageView) v;
            View vp = (View) v.getParent();

            Integer index = (Integer) imageView.getTag();
            BufferedArrayProvider<RingInfo> provider = getProvider();
            if (provider != null) {
                RingInfo info = provider.getByRelativePos(index);
                String url = info.strUrl;
                SingletonMediaPlayer player = SingletonMediaPlayer.instance();
                boolean reset = false;
                // Clicking the playing ring stops it and clears the URL. Clicking another ring
                // stops the old one and falls through to start the new one.
                if (player.isPlaying()) {
                    player.stop();
                    if (mCurrentPlayingUrl != null && mCurrentPlayingUrl.equals(url)) {
                        mCurrentPlayingUrl = null;
                        return;
                    }
                }
                mCurrentPlayingUrl = url;
                mMediaPlayerObserver.resetResource(vp, url);
                // The type is refreshed so the control layout below matches the current download
                // state.
                info.type = FavouriteUtil.getType(info.id, mActivity);
                TextView btn = (TextView) vp.findViewById(R.id.ring_download);
                btn.setOnClickListener(new OnDownloadClickListener(info));
                
                // A 0 id leaves that control unused. Downloaded rings show no store or download
                // controls, downloading rings show the store control, and all others show both,
                // with the download button sliding in.
                if (FavouriteUtil.hasDownload(info.type)) {
                    mMediaPlayerController.reset(R.id.ring_image, 0, 0, 
                            R.id.preview_prepare_progress, reset);
                } else if (isDownloading(info)) {
                    mMediaPlayerController.reset(R.id.ring_image, R.id.ring_store_or_delete, 0, 
                            R.id.preview_prepare_progress, reset);
                    mMediaPlayerController.setResetAfterPlay(false);
                } else {
                    mMediaPlayerController.reset(R.id.ring_image, R.id.ring_store_or_delete, 
                            R.id.ring_download, R.id.preview_prepare_progress, reset);
                    btn.startAnimation(AnimationUtils.loadAnimation(
                            mActivity, R.anim.slide_left));
                }
                // A downloaded file is played locally; without one, the URL is streamed.
                File file = Global.getDownloadFile(info.strUrl, info.name, info.id, "ringtone");
                if (file != null) {
                    player.localPlay(mActivity, file.getAbsolutePath(), mMediaPlayerObserver, null);
                } else {
                    player.remotePlay(mActivity, url, mMediaPlayerObserver, null, true);
                }
                if (isDownloading(info)) {
                    mMediaPlayerController.setResetAfterPlay(false);
                }
            }
        }
    }
    
    /**
     * Stops any preview and opens the operation screen for the tapped ring.
     */
    private class OnListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> listView, View view,
                int position, long arg3) {
            int i = correctIndex(listView, position);
            SingletonMediaPlayer player = SingletonMediaPlayer.instance();
            if (player.isPlaying()) {
                player.stop();
            }
            
            BufferedArrayProvider<RingInfo> provider = getProvider();
            // correctIndex can give a position outside the provider, for example on a header or
            // footer row, so the index is bounds-checked before use.
            if (provider != null && i < provider.size() && i >= 0) {
                Intent intent = new Intent();
                intent.setClass(mActivity, ContentOperationActivity.class);
                ContentApplication cApp = (ContentApplication) mActivity.getApplicationContext();
                // Stored in the application because the operation frame reads the provider back
                // from there in its start method.
                cApp.setRingProvider(provider);
                RingInfo info = provider.getByRelativePos(i);
                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                bundle.putString("source", info.strUrl);
                bundle.putString("title", info.name);
                // Frame id 15 selects the frame that ContentOperationActivity shows.
                bundle.putInt("frame_id", 15);
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Must be set before any download finishes, because RefreshAction.run calls mFrameWrap without
     * a null check.
     */
    public void setFrameWrap(IFrameWrap frameWrap) {
        mFrameWrap = frameWrap;
    }
    
    /**
     * Runs through mHandler when a download reports status. It persists the finished ring and then
     * redraws the list only if its frame is active.
     */
    private class RefreshAction extends StatusRunnable {
        private final String appointName;
        
        public RefreshAction(String appointNameA) {
            appointName = appointNameA;
        }
        
        @Override
        public void run() {
            persistDownloadInfo(appointName);
            if (mFrameWrap.isActive()) {
                mFrameWrap.refresh();
            }
        }
    }

    @Override
    public void onFavourite(View v) {
        // Refreshes so the row is bound again with the new favourite state.
        RingInfo.onFavourite(v, mActivity);
        refresh();
    }

    @Override
    public void onDelete(View v) {
        RingInfo.onDelete(mAdapter, v, mActivity);
    }

    @Override
    public void initializeView(View view,
            HeaderViewNotifier headerViewNotifier) {
        super.initializeView(view, headerViewNotifier);
        // A fresh tracking list and a null playing URL start every initialization, so downloads
        // from an earlier view are picked up again only through isDownloading.
        mListView.setOnItemClickListener(new OnListItemClickListener());
        mCurrentDownloads = new ArrayList<RingInfo>();
        mCurrentPlayingUrl = null;
    }

    @Override
    protected void updateData(BufferedArrayProvider<RingInfo> provider, String hintUrl) {
        super.updateData(provider, hintUrl);
        // The provider is refreshed with the ringtone parser, and loading progress is reported to
        // the list observer.
        provider.refresh(new JSONToRingTone(), mListViewLoadingObserver, hintUrl);
        notifyDataSetInvalidated();
    }
}
