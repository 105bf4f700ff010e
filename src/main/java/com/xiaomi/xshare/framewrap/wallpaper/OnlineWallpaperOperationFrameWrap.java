/*
 * An operation frame over the online wallpaper list that the application holds. start takes the
 * network provider from the application, uses its array as the item list and registers a gallery
 * observer on it. stop unregisters that observer, so start must run before stop. refresh asks the
 * provider for more items when Wi-Fi is connected and the current index nears the end of the
 * loaded data.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.framewrap.base.BaseOperationFrameWrap;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.BufferedArrayProvider;

public class OnlineWallpaperOperationFrameWrap extends WallpaperOperationFrameWrap {
    private static final String TAG = "com.xiaomi.xshare.framewrap.fiction.OnlineWallpaperOperationFrameWrap";

    private BufferedArrayProvider<WallpaperInfo> mNetWorkProvider;

    private BaseOperationFrameWrap.GalleryObserver mGalleryObserver;

    public OnlineWallpaperOperationFrameWrap(ActivityWithFrame activity) {
        super(activity);
    }

    @Override
    public void start(IFrameWrap.FrameTransInfo info) {
        ContentApplication contentApplication = (ContentApplication) mActivity
                .getApplicationContext();
        mNetWorkProvider = contentApplication.getWallpaperProvider();
        mProvider = mNetWorkProvider.getArrayList();

        mIsMyResource = false;
        mGalleryObserver = new BaseOperationFrameWrap.GalleryObserver();
        mNetWorkProvider.registerObserver(mGalleryObserver);
        super.start(info);
    }

    @Override
    public void stop(int actiontype) {
        mNetWorkProvider.unregisterObserver(mGalleryObserver);
        super.stop(actiontype);
    }

    @Override
    public boolean refresh() {
        if (NetworkHelper.isWIFIConnected(mActivity)) {
            int maxWpSize = mProvider.size();
            int perRequestCount = mNetWorkProvider.getCountPerRequest();
            // Example: with 30 items loaded and 10 per request, any index above 20 calls
            // increase(30). Below that, or without Wi-Fi, only the base refresh runs.
            if (mCurrentIndex > maxWpSize - perRequestCount) {
                mNetWorkProvider.increase(maxWpSize);
            }
        }

        return super.refresh();
    }
}
