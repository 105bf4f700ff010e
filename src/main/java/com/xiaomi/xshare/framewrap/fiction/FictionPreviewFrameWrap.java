/*
 * An online fiction preview frame built on BasePreviewFrameWrap, given an
 * OnlineFictionPreviewList, the local-books label, the search and subject frame ids below and 10
 * as its last argument. Its only own behaviour is clearing the ContentApplication fiction provider
 * when the frame stops.
 */
package com.xiaomi.xshare.framewrap.fiction;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.framewrap.base.BasePreviewFrameWrap;

public class FictionPreviewFrameWrap extends BasePreviewFrameWrap<FictionInfo> {
    public static final String TAG = "FictionPreviewFrameWrap";

    private static final int R_FRAME_ID = R.id.fiction_preview_frame;
    private static final int R_FRAME_TITLE_ID = 0;
    private static final int R_LAYOUT_ID_FRAME = R.layout.preview_fiction;

    private static final int SUBJECT_FRAMEWRAP_ID = 44;
    private static final int SEARCH_FRAMEWRAP_ID = 45;

    public FictionPreviewFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID, new OnlineFictionPreviewList(
                activity, false), R.string.local_books, SEARCH_FRAMEWRAP_ID,
                SUBJECT_FRAMEWRAP_ID, 10);
    }

    @Override
    public void stop(int mttransition) {
        // deregister from ContentApplication
        ContentApplication app = (ContentApplication) mActivity.getApplicationContext();
        // Cleared before super.stop, so no provider registered from this frame outlives it.
        app.setFictionProvider(null);

        super.stop(mttransition);
    }

}
