/*
 * Shows a titled frame whose list view is driven by an OnlineRingPreviewList that reads ring
 * entries from its own BufferedArrayProvider. The constructor wires the list, the frame and the
 * provider together once. enter loads the list from the URL in mCurrentInfo, and refresh asks the
 * list to refresh before the base class does. leave stops the shared media player before handing
 * back to the base class.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.widget.ListView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

public class SubjectRingPreview extends FrameWithTitle{
    private static final int R_FRAME_ID = R.id.subject_ring_preview_frame;
    private static final int R_LAYOUT_ID = R.layout.subject_ring_preview;
    private static final int R_TITLE_ID = R.id.frame_title;
    private static final int R_LISTVIEW_ID = R.id.subject_ring;
    private OnlineRingPreviewList mOnlineRingPreviewList = new OnlineRingPreviewList(mActivity);
    private BufferedArrayProvider<RingInfo> mProvider;

    public SubjectRingPreview(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID, R_FRAME_ID, R_TITLE_ID);
        ListView listView = (ListView) mFrame.findViewById(R_LISTVIEW_ID);
        mOnlineRingPreviewList.initializeView(listView, null);
        // Linking the preview list to this frame lets the list's callbacks reach the frame it sits
        // in.
        mOnlineRingPreviewList.setFrameWrap(this);

        mProvider = new BufferedArrayProvider<RingInfo>(20);
        mOnlineRingPreviewList.setProvider(mProvider);
    }

    @Override
    public void enter(int fromResTag) {
        super.enter(fromResTag);
        mOnlineRingPreviewList.update(mCurrentInfo.strUrl, -1);
    }

    @Override
    public boolean refresh() {
        mOnlineRingPreviewList.refresh();
        return super.refresh();
    }

    @Override
    public void leave(int toResTag) {
        // Stopping the shared player only while it plays keeps a ring preview from sounding after
        // the frame is left.
        if (SingletonMediaPlayer.instance().isPlaying()) {
            SingletonMediaPlayer.instance().stop();
        }
        super.leave(toResTag);
    }
}
