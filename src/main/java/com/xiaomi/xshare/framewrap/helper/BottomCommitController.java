package com.xiaomi.xshare.framewrap.helper;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.xiaomi.xshare.R;

/**
 * BottomCommitController is responsible for managing the bottom commit.
 */
public class BottomCommitController {
    
    private static final int R_COMMIT_CANCEL_ID = R.id.commit_cancel;
    private static final int R_COMMIT_DO_ID = R.id.commit_do;
    private static final int R_LAYOUT_ID = R.layout.bottom_commit_item;
    
    private final View mBottomCommitView;
    private final Button mButtonCommitDo;
    private final Button mButtonCommitCancel;
    private final OnActionClickListener mListener;

    /**
     * OnActionClickListener is an interface that contains the click callback methods for bottom commit
     * view buttons
     */
    public interface OnActionClickListener {
        /** called when the do commit button is hit*/
        void onCommitDo();
        /** called when the cancel commit button is hit*/
        void onCommitCancel();
      }
    
    /**
     * One listener serves both buttons and dispatches on the view id.
     */
    public BottomCommitController(View bottomCommitView, OnActionClickListener listener) {
        mBottomCommitView = bottomCommitView;
        mListener = listener;
        mButtonCommitDo = (Button) mBottomCommitView.findViewById(R_COMMIT_DO_ID);
        mButtonCommitCancel = (Button) mBottomCommitView.findViewById(R_COMMIT_CANCEL_ID);
        OnButtonClickListener clickListener = new OnButtonClickListener(); 
        mButtonCommitDo.setOnClickListener(clickListener);
        mButtonCommitCancel.setOnClickListener(clickListener);
    }
    
    /**
     * After inflate the bottom commit layout from the layout of activity,
     * we need set the text of the do commit button
     * @param doText the text to display on the do commit button
     */
    
    public void setCommitDoText(String doText) {
        mButtonCommitDo.setText(doText);
    }
    
    public void setCommitDoEnable(boolean bEnable) {
        mButtonCommitDo.setEnabled(bEnable);
    }
    public void show() {
        Context context = mBottomCommitView.getContext();
        mBottomCommitView.setVisibility(View.VISIBLE);
        mBottomCommitView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_enter_y_bottom_up_delay));
    }
    public void hide() {
        Context context = mBottomCommitView.getContext();
        // The view is set GONE before the leave animation starts.
        mBottomCommitView.setVisibility(View.GONE);
        mBottomCommitView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_leave_y_bottom_down));
    }
    
    private class OnButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With no listener, clicks are ignored. Any view other than the do button counts as
            // cancel.
            if (mListener != null)
                if (v.getId() == R_COMMIT_DO_ID)
                    mListener.onCommitDo();
                else
                    mListener.onCommitCancel();
        }
    }
}
