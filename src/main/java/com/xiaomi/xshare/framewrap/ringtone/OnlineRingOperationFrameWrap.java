/*
 * Operation frame for online ringtones. Before the base start logic runs, it takes the ring
 * provider shared through the application object, exposes that provider's buffered list as
 * mProvider and marks the items as not belonging to the user. The fields must be set before
 * super.start so the base class sees the online data.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.BufferedArrayProvider;

public class OnlineRingOperationFrameWrap extends RingOperationFrameWrap {
    @SuppressWarnings("unused")
    public static final String TAG = "com.xiaomi.xshare.framewrap.fiction.OnlineRingOperationFrameWrap";
    private BufferedArrayProvider<RingInfo> mNetWorkProvider;

    public OnlineRingOperationFrameWrap(ActivityWithFrame activity) {
        super(activity);
    }

    @Override
    public void start(IFrameWrap.FrameTransInfo info) {
        ContentApplication contentApplication = 
                (ContentApplication) mActivity.getApplicationContext();
        // The provider is read from the application object, where the preview list stores it just
        // before opening the operation activity.
        mNetWorkProvider = contentApplication.getRingProvider();
        mProvider = mNetWorkProvider.getArrayList();
        // False marks these rings as online items rather than the user's own downloads.
        mIsMyResource = false;
        
        super.start(info);
    }
    
}
