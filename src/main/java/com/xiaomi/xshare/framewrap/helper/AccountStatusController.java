/*
 * Drives a status panel that shows a spinner and a message while an account login or registration
 * runs, then leaves the current frame one second after a final result is shown. The constructor
 * records the frame that is on top of the activity's stack. Each final-state setter shows the
 * message, hides the spinner and schedules the shared TimerTask. The task runs on the timer thread
 * and only posts a message, so the frame change happens in the Handler, on the thread that built
 * the controller. The handler goes back only if the top frame still has the id recorded at
 * construction, and then cancels the timer.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;

import java.util.Timer;
import java.util.TimerTask;

public class AccountStatusController {

    /**
     * Message code the timer task posts to ask the handler to leave the frame.
     */
    private static final int VIEW_LEAVE = 1;
    /**
     * Delay in milliseconds between showing a final state and leaving the frame.
     */
    private static final int DIALOG_DISAPPEAR_TIME = 1000;

    private static final int R_PROGRESSBAR_LOADING_ID = R.id.register_login_progressbar;
    private static final int R_TEXTVIEW_ID = R.id.register_login_finish;

    private final View mView;
    private final ProgressBar mProgressBar;
    private final TextView mTextView;
    private ActivityWithFrame mActivity;
    /**
     * Frame on top when the controller was built; later compared by id so that only this frame is
     * left.
     */
    private IFrameWrap mCurrentFrameWrap;
    /**
     * One task and one lazily created timer, shared by all three final-state setters.
     */
    private TimerTask task;
    private Timer timer;
    private Handler handler;

    public AccountStatusController(ActivityWithFrame activity, View view) {
        mView = view;
        mProgressBar = (ProgressBar) mView.findViewById(R_PROGRESSBAR_LOADING_ID);
        mTextView = (TextView) mView.findViewById(R_TEXTVIEW_ID);
        mActivity = activity;
        mCurrentFrameWrap = mActivity.peek();
        // The no-argument Handler binds to the looper of the constructing thread, so handleMessage
        // runs there and not on the timer thread.
        handler = new Handler(){
            public void handleMessage(Message msg) {      
                switch (msg.what) {
                    case VIEW_LEAVE:
                        // If the user has already moved to another frame, the ids differ and
                        // nothing is popped.
                        if (mActivity.peek().getId() == mCurrentFrameWrap.getId()) {
                            mActivity.returnToPreviousFrame();
                        }
                        break;
                }
                super.handleMessage(msg);
                // Stops the timer thread after its scheduled run.
                timer.cancel();
            }
        };
        task = new TimerTask(){
            public void run() {
                Message message = new Message();
                message.what = VIEW_LEAVE;
                handler.sendMessage(message);
            }
        };
    }

    /**
     * Intermediate state: spinner and text both visible and nothing scheduled, so the panel stays
     * until a final state is set.
     */
    public void setAccountProgress(String progressContent) {
        mView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(progressContent);
    }

    public void setAccountFailed(String progressContent) {
        mView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(progressContent);
        getTimer().schedule(task, DIALOG_DISAPPEAR_TIME);
    }

    public void setAccountLoginSuccess(String progressContent) {
        mView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(progressContent);
        getTimer().schedule(task, DIALOG_DISAPPEAR_TIME);
    }

    public void setAccountRegisterSuccess(String progressContent, int imageId) {
        mView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(progressContent);
        // Places the drawable with resource id imageId left of the text, 4 pixels from it, then
        // pads the text 40 on the left and 15 on the other sides.
        mTextView.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(imageId), null, null, null);
        mTextView.setCompoundDrawablePadding(4);
        mTextView.setPadding(40, 15, 15, 15);
        getTimer().schedule(task, DIALOG_DISAPPEAR_TIME);
    }

    /**
     * Creates the timer on first use, so no timer thread starts until a final state is shown.
     */
    private Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }
}
