/*
 * Opens the music favourites list as its own activity, titled with the my_collection string, with
 * no title bar and an indeterminate progress indicator. It initializes VersionManager, starts the
 * frame wrap from FrameWrapFactory, and calls leave(1) on that wrap whenever the activity stops.
 * Back at the root frame returns to the previous activity, and otherwise pops a frame.
 */
package com.xiaomi.xshare.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.version_manager.VersionManager;

public class MusicMyFavouriteActivity extends ActivityWithFrame
{
    private final static int R_ROOT_FRAME_ID        = R.id.frame_dummy_root;
    private final static int R_ROOT_FRAME_LAYOUT_ID = R.layout.frame_root;
    private IFrameWrap mFrameWrap = null;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R_ROOT_FRAME_LAYOUT_ID);
        View dummyView = findViewById(R_ROOT_FRAME_ID);
        ViewGroup rootView = (ViewGroup)dummyView.getParent();
        setRootViewOfFrame(rootView);
        VersionManager.instance().initilize(this);
        mFrameWrap = FrameWrapFactory.getFrameWrap(22,
                this);
        mFrameWrap.start(new IFrameWrap.FrameTransInfo(getString(R.string.my_collection), null,
                        22, Integer.valueOf(0)));
    }
    
    @Override public void onStop()
    {
        // mFrameWrap is assigned in onCreate, so the null check only guards a stop before that
        // assignment.
        if (mFrameWrap != null) {
            mFrameWrap.leave(1);
        }
        super.onStop();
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
