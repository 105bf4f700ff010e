/*
 * Adds a title text view to the base frame, set from a string resource at construction and
 * replaced on start by the transfer info's title when that title is non-empty.
 */
package com.xiaomi.xshare.framewrap.base;

import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;

public class FrameWithTitle extends FrameImpl {
    private static final int R_ID_OF_FRAME_TITLE = R.id.frame_title;
    protected TextView mFrameTitle;

    public FrameWithTitle(ActivityWithFrame activity, int
            layoutId, int frontId, int titleId) {
        super(activity, layoutId, frontId);
        mFrameTitle = (TextView) mFrame.findViewById(R_ID_OF_FRAME_TITLE);
        // A zero or negative id keeps the title text from the layout.
        if (titleId > 0) {
            mFrameTitle.setText(titleId);
        }
    }

    @Override
    public void start(FrameTransInfo info) {
        // Set before super.start so the title is in place when the frame is entered; an empty
        // title keeps the resource title.
        if (info.title.length() != 0) {
            mFrameTitle.setText(info.title);
        }
        super.start(info);
    }
}
