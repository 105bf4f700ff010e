/*
 * Operation frame for SMS fetched from the network, taken from the provider held by
 * ContentApplication. start must run before stop or refresh. It binds mNetWorkProvider and its
 * backing list, marks the items as not the user's own, and registers a GalleryObserver, which stop
 * removes again. refresh asks the provider for more items once the user nears the end of what is
 * loaded.
 */
package com.xiaomi.xshare.framewrap.sms;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.BaseOperationFrameWrap;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.BufferedArrayProvider;

public class OnlineSmsOperationFrameWrap extends SmsOperationFrameWrap{
    public static final String TAG = "com.xiaomi.xshare.framewrap.fiction.OnlineSmsOperationFrameWrap";
    private BufferedArrayProvider<SmsInfo> mNetWorkProvider;
    private BaseOperationFrameWrap.GalleryObserver mGalleryObserver;
    
	public OnlineSmsOperationFrameWrap(ActivityWithFrame activity){
        super(activity);
	}
  
	@Override
    public void stop(int toResTag) {
        mNetWorkProvider.unregisterObserver(mGalleryObserver);
        super.stop(toResTag);
    }
    
    @Override
    public void start(IFrameWrap.FrameTransInfo info) {
        ContentApplication contentApplication = (ContentApplication)mActivity.getApplicationContext();
        mNetWorkProvider = contentApplication.getSmsProvider();
        mProvider = mNetWorkProvider.getArrayList();
        mIsMyResource = false;
        mGalleryObserver = new BaseOperationFrameWrap.GalleryObserver();
        mNetWorkProvider.registerObserver(mGalleryObserver);
        super.start(info);
    }
    
    @Override
    public boolean refresh() {
    	int size = mProvider.size();
    	int perRequestCount = mNetWorkProvider.getCountPerRequest();
    	
    	//within the last request's worth of items, load more
    	if (mCurrentIndex> size-perRequestCount) {
    		mNetWorkProvider.increase(size);
    	}
    	return super.refresh();
    }

}
