/*
 * Shows a titled frame listing online search results for a query prepared elsewhere, with no
 * search bar of its own. The frame's list view and bottom commit view are handed to an
 * OnlineMusicPreviewList, which does the loading and display. start reads the query URL and
 * provider from the transition tag. enter refreshes download state and the list, and leave
 * restores the list and stops any playing preview.
 */
package com.xiaomi.xshare.framewrap.music;

import android.widget.ListView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

public class MusicSearchPreviewFrameWrap extends FrameWithTitle {
    
    private final static int R_FRAME_ID = R.id.music_search_preview_frame;
    private final static int R_LAYOUT_ID_FRAME = R.layout.music_search_preview;
    private final static int R_LISTVIEW_ID = R.id.music_search_result_preview;
    private final static int R_BOTTOM_COMMIT_ID = R.id.bottom_commit_item_id;
    private final static int R_FRAME_TITLE_ID = 0;
    private OnlineMusicPreviewList mOnlineMusicPreviewList;

    public MusicSearchPreviewFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);
        
        // init activity
        mActivity = activity;
        
        // init other components
        mListViewSongs = (ListView)mFrame.findViewById(R_LISTVIEW_ID);
        // The list is built after mListViewSongs is found, because initializeView and
        // initializeBottomCommit take views that live inside the inflated frame.
        mOnlineMusicPreviewList = new OnlineMusicPreviewList(activity, this, 0);
        mOnlineMusicPreviewList.initializeView(mListViewSongs);
        mOnlineMusicPreviewList.initializeBottomCommit(mFrame.findViewById(R_BOTTOM_COMMIT_ID));
    }
    
    @Override
    public void start(IFrameWrap.FrameTransInfo info) {
        // The tag must be a MusicPrepareInfo. Any other type makes this cast throw
        // ClassCastException before the list is updated.
        OnlineMusicPreviewList.MusicPrepareInfo musicPrepareInfo = (OnlineMusicPreviewList.MusicPrepareInfo)info.tag;
        mOnlineMusicPreviewList.update(musicPrepareInfo.queryUrl, musicPrepareInfo.provider);
        super.start(info);
    }

    @Override
    public boolean refresh() {
        mOnlineMusicPreviewList.refresh();
        return super.refresh();
    }
    
    @Override
    public void enter(int flags) {
        super.enter(flags);
        mOnlineMusicPreviewList.refreshDownloads();
        refresh();
    }
    
    @Override
    public void leave(int flags) {
        mOnlineMusicPreviewList.restore();
        
        // A preview still playing is stopped on leaving, so audio does not continue after the
        // frame is gone.
        SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        
        super.leave(flags);
    }
    
    // Data
    private ListView mListViewSongs;
}
