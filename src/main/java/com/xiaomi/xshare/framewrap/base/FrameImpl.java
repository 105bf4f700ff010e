/*
 * Base frame that inflates its layout into the activity's frame root and tracks itself on the
 * activity's frame stack. start stores the transfer info, pushes the frame and enters it; stop
 * leaves it, removes its view and pops the stack. enter and leave switch visibility and run
 * FrameAction with the given action type.
 */
package com.xiaomi.xshare.framewrap.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.xshare.activity.ActivityWithFrame;

public class FrameImpl implements IFrameWrap {
    protected View mFrame;
    protected ActivityWithFrame mActivity;
    protected FrameTransInfo mCurrentInfo;

    public FrameImpl(ActivityWithFrame activity, int layoutId, int frameId) {
        mActivity = activity;
        ViewGroup root = mActivity.getRootViewOfFrame();
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Attaching to the root lets the frame be found below through the activity rather than
        // through the inflated view.
        inflater.inflate(layoutId, root, true);
        mFrame = mActivity.findViewById(frameId);
    }

    @Override
    public void start(FrameTransInfo info) {
        mCurrentInfo = info;
        mActivity.push(this);
        enter(1);
    }

    @Override
    public void stop(int actionType) {
        leave(actionType);
        // remove the frame from activity root view
        ViewGroup root = mActivity.getRootViewOfFrame();
        // The view is removed before pop, so a stopped frame must be constructed again to be
        // shown.
        root.removeView(mFrame);
        mActivity.pop();
    }

    @Override
    public void enter(int actionType) {
        mFrame.setVisibility(View.VISIBLE);
        FrameAction.enterAction(mActivity, mFrame, actionType);
    }

    @Override
    public void leave(int actionType) {
        mFrame.setVisibility(View.GONE);
        FrameAction.leaveAction(mActivity, mFrame, actionType);
    }

    @Override
    public boolean refresh() {
        //by default there is nothing to do here
        return true;
    }

    @Override
    public int getId() {
        // Returns 0 until start has stored transfer info.
        return mCurrentInfo == null ? 0 : mCurrentInfo.id;
    }

    @Override
    public boolean isActive() {
        // Active only while this frame is on top of the stack and the activity is not finishing.
        return  mActivity != null && !mActivity.isFinishing() && mActivity.peek() == this;
    }
}
