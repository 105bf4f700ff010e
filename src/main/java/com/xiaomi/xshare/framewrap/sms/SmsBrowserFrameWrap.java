/*
 * Titled frame listing inbox messages through SmsListView. Picking a message leaves this frame
 * with tag 2. It then starts frame 29 from FrameWrapFactory, passing the chosen SmsInboxInfo under
 * the upload_sms title.
 */
package com.xiaomi.xshare.framewrap.sms;

import android.widget.ListView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.control.SmsListView;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.upload.SmsInboxInfo;

public class SmsBrowserFrameWrap extends FrameWithTitle {
    private static final int R_FRAME_TITLE_ID = R.string.sms_browse;
    private static final int R_FRAME_ID = R.id.sms_browse_frame;
    private static final int R_LAYOUT_ID_FRAME = R.layout.more_sms_browse;
    
    SmsListView mSmsListView;
    public SmsBrowserFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);
        
        mSmsListView = new SmsListView(activity, (ListView) mFrame.findViewById(R.id.sms_inbox_list));
        mSmsListView.setOnSmsSelectedListener(new SmsListView.OnSmsSelectedListener() {
            @Override
            public void onSmsItemClicked(SmsInboxInfo item) {
                leave(2);
                IFrameWrap.FrameTransInfo fInfo = new IFrameWrap.FrameTransInfo(
                        mActivity.getResources().getString(R.string.upload_sms), 
                        null, 
                        29);
                // The selected item travels on fInfo.tag, so the next frame receives it with its
                // start call.
                fInfo.tag = item;
                FrameWrapFactory.getFrameWrap(29, mActivity)
                    .start(fInfo);
            }
        });
    }

    @Override
    public void enter(int fromResTag) {
        // Notifying the list before super.enter makes it show current data when the frame appears.
        mSmsListView.notifyDataSetChanged();
        super.enter(fromResTag);
    }
}
