/*
 * An operation frame fed by the provider a fiction preview list registered in ContentApplication.
 * start reads that provider, gives its array list to the base class as mProvider and marks the
 * items as not the user's own, then runs the base start.
 */
package com.xiaomi.xshare.framewrap.fiction;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.BufferedArrayProvider;

public class OnlineFictionOperationFrameWrap extends FictionOperationFrameWrap {
    public static final String TAG = OnlineFictionOperationFrameWrap.class.getName();

    private BufferedArrayProvider<FictionInfo> mNetWorkProvider;

    public OnlineFictionOperationFrameWrap(ActivityWithFrame activity) {
        super(activity);
    }

    @Override
    public void start(IFrameWrap.FrameTransInfo bundle) {
        // get data from the provider registered in ContentApplication
        ContentApplication app = (ContentApplication) mActivity.getApplicationContext();
        // A provider must be registered before this frame starts; ListItemClickListener does so
        // just before opening the activity.
        mNetWorkProvider = app.getFictionProvider();
        mProvider = mNetWorkProvider.getArrayList();
        mIsMyResource = false;
        // Runs after mProvider and mIsMyResource are set.
        super.start(bundle);
    }
}
