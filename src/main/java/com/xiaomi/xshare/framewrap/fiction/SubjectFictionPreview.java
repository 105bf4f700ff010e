/*
 * Titled frame listing the fictions of a subject through an OnlineFictionPreviewList, with the
 * list view and provider connected once in the constructor. Each time the frame is entered, it
 * reloads from the URL of the current info.
 */
package com.xiaomi.xshare.framewrap.fiction;

import android.widget.ListView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.network.BufferedArrayProvider;

public class SubjectFictionPreview extends FrameWithTitle {

    private static final int R_FRAME_ID = R.id.subject_fiction_preview_frame;
    private static final int R_LAYOUT_ID = R.layout.subject_fiction_preview;
    private static final int R_TITLE_ID = R.id.frame_title;
    private static final int R_LISTVIEW_ID = R.id.subject_fiction;

    private OnlineFictionPreviewList mOnlineFictionPreviewList;
    private BufferedArrayProvider<FictionInfo> mProvider;

    public SubjectFictionPreview(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID, R_FRAME_ID, R_TITLE_ID);

        mOnlineFictionPreviewList = new OnlineFictionPreviewList(mActivity, false);
        ListView listView = (ListView) mFrame.findViewById(R_LISTVIEW_ID);
        mOnlineFictionPreviewList.initializeView(listView, null);

        mProvider = new BufferedArrayProvider<FictionInfo>(10);
        mOnlineFictionPreviewList.setProvider(mProvider);
    }

    @Override
    public void enter(int actionType) {
        super.enter(actionType);
        // mCurrentInfo is dereferenced here, so it must be set before enter is called; every entry
        // reloads from its strUrl.
        mOnlineFictionPreviewList.update(mCurrentInfo.strUrl, -1);
    }
}
