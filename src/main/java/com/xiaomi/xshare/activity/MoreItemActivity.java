/*
 * Opens a stand-alone frame screen described by the launching intent: the "name" and "url" extras
 * become the root frame's FrameTransInfo, and "frame" selects which wrap FrameWrapFactory builds.
 * Back at the root frame leaves the activity, back in a deeper frame pops it, and onDestroy clears
 * all frames.
 */
package com.xiaomi.xshare.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;

public class MoreItemActivity extends ActivityWithFrame {
    public static final String TAG = "MoreItemActivity";
    private final static int R_ROOT_FRAME_ID        = R.id.frame_dummy_root;
    private final static int R_ROOT_FRAME_LAYOUT_ID = R.layout.frame_root;
    private IFrameWrap mFrameWrap = null;
    /** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R_ROOT_FRAME_LAYOUT_ID);
        View dummyView = findViewById(R_ROOT_FRAME_ID);
        ViewGroup rootView = (ViewGroup)dummyView.getParent();
        setRootViewOfFrame(rootView);
        // The launching intent must carry extras; a missing "frame" entry reads as 0 through
        // Bundle.getInt.
        Bundle bundle = getIntent().getExtras();
        String name = bundle.getString("name");
        String url = bundle.getString("url");
        int index = bundle.getInt("frame");
        IFrameWrap.FrameTransInfo info = new IFrameWrap.FrameTransInfo(name, url, 0);
        mFrameWrap = FrameWrapFactory.getFrameWrap(index, this);
        mFrameWrap.start(info);
    }
    
    @Override public void onDestroy() {
        // Clears the frame stack before the base class destroys the activity.
        popAllFrames();
        super.onDestroy();
    }
    
    @Override   
    public boolean onBackKeyPressed() {
        // Leave the activity from the root frame, otherwise pop the frame
        if (frameStack.size() == 1) {
            gotoPreviousActivity();
        } else if (frameStack.size() > 1) {
            gotoPreviousFrame();
        }
        return true;
    }
}
