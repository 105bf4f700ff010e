/*
 * Shows the My Resource tab: the root layout's container receives the frames, tabId is set from
 * tab_1 to match MainActivity's tag, and the root frame wrap from FrameWrapFactory starts with an
 * empty FrameTransInfo.
 */
package com.xiaomi.xshare.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;

public class MyResourceActivity extends ActivityWithFrame {
    public static final String TAG = "MyResourceActivity";
    private final static int R_ROOT_FRAME_ID = R.id.frame_dummy_root;
    private final static int R_ROOT_FRAME_LAYOUT_ID = R.layout.frame_root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R_ROOT_FRAME_LAYOUT_ID);
        View dummyView = findViewById(R_ROOT_FRAME_ID);
        ViewGroup rootView = (ViewGroup) dummyView.getParent();
        setRootViewOfFrame(rootView);

        tabId = getText(R.string.tab_1).toString();
        IFrameWrap.FrameTransInfo info = new IFrameWrap.FrameTransInfo(null, null, 0);
        FrameWrapFactory.getFrameWrap(18, this).start(info);
    }

    @Override
    public boolean onBackKeyPressed() {
        // will forbid to exit the activity, only pop the frame
        if (frameStack.size() == 1) {
            return false;
        } else {
            return super.onBackKeyPressed();
        }
    }
}
