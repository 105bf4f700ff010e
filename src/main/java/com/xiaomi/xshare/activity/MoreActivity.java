/*
 * Shows the More tab by placing its frames in the root layout's container and starting the root
 * frame wrap from FrameWrapFactory with an empty FrameTransInfo. tabId is set from tab_3, the same
 * text MainActivity uses as this tab's tag. Back presses pop frames but never the root one.
 */
package com.xiaomi.xshare.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;

public class MoreActivity extends ActivityWithFrame {
    public static final String TAG = "MoreActivity";
    private final static int R_ROOT_FRAME_ID        = R.id.frame_dummy_root;
    private final static int R_ROOT_FRAME_LAYOUT_ID = R.layout.frame_root;
    /** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R_ROOT_FRAME_LAYOUT_ID);
        View dummyView = findViewById(R_ROOT_FRAME_ID);
        // frame_dummy_root is only a placeholder; its parent becomes the container in which frames
        // are shown.
        ViewGroup rootView = (ViewGroup)dummyView.getParent();
        setRootViewOfFrame(rootView);
        tabId = getText(R.string.tab_3).toString();
        IFrameWrap.FrameTransInfo info = new IFrameWrap.FrameTransInfo(null, null, 0);
        FrameWrapFactory.getFrameWrap(35, this).start(info);
    }
    @Override   
    public boolean onBackKeyPressed() {
        //will forbid to exit the activity, only pop the frame
        if (frameStack.size() == 1) {
            return false;
        } else {
            return super.onBackKeyPressed();
        }
    }
    
    
}
