/*
 * Drives a seek bar overlay inside a given view: it shows a position against a total, labels the
 * position with a formatted string, and hides itself after a delay. show() makes the view visible,
 * fills it through update() and queues a delayed hide as a Handler message. A user drag cancels
 * pending hides. Releasing the touch reports the chosen progress to the OnActionSeek callback and
 * queues the hide again. The mIsScrolling flag is shared between the listener and update(), and
 * keeps outside updates from moving the bar under the user's finger.
 */
package com.xiaomi.xshare.control;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.SeekBar;
import android.widget.TextView;

import com.xiaomi.xshare.R;

public class FastSeekBarController {
    public static final int R_VIEW_ID = R.id.online_seek_id;
    private static final int R_LAYOUT_ID = R.layout.online_fast_seek_bar;
    private static final int R_DESCRIPT_ID = R.id.online_seek_text;
    private static final int R_SEEK_BAR_ID = R.id.online_seek_bar;

    private static final int STATUS_NORMAL = 0;
    private static final int STATUS_SCROLL = 1;

    /**
     * Milliseconds before the overlay hides, counted from show() or from the user releasing the
     * bar.
     */
    private static final int DEFAULT_DELAY = 1500;
    /**
     * Initial maximum only; update() replaces it with the duration it is given.
     */
    private static final int MAX_PROGRESS = 1000;

    private static final int MSG_HIDE = 1;


    public interface OnActionSeek {
        void doSeek(int curInt);
    }

    private final String mDescriptPattern;
    private final int mDescriptTextColorNormal;
    private final int mDescriptTextColorOnScroll;

    private final Animation mDescriptEnterAnim;
    private final Animation mDescriptLeaveAnim;

    private final OnActionSeek mAction;
    private final View mFastSeekView;
    private final TextView mDescriptTextView;
    private final SeekBar mFastSeekBar;



    /**
     * True between the start and the stop of a touch drag; update() checks it so a programmatic
     * position does not override the user's drag.
     */
    private boolean mIsScrolling = false;

    {

        mDescriptEnterAnim = null;
        mDescriptLeaveAnim = null;
    }

    /**
     * Created with no Looper argument, so it handles messages on the thread that constructs the
     * controller.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_HIDE:
                    // Acts only if the view is still visible; INVISIBLE hides the view but keeps
                    // its layout space.
                    if (mFastSeekView.getVisibility() == View.VISIBLE) {
                        if (mDescriptLeaveAnim != null) {
                            mFastSeekView.startAnimation(mDescriptLeaveAnim);
                        }
                        mFastSeekView.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public FastSeekBarController(final View fastSeek, OnActionSeek action) {
        super();
        Context context = fastSeek.getContext();
        mDescriptPattern = context.getString(R.string.preview_page);
        Resources res = context.getResources();
        mDescriptTextColorNormal = res.getColor(R.color.fast_seek_bar_descript_normal);
        mDescriptTextColorOnScroll = res.getColor(R.color.fast_seek_bar_descript_onscroll);

        mAction = action;
        mFastSeekView = fastSeek;
        mDescriptTextView = (TextView) mFastSeekView.findViewById(R_DESCRIPT_ID);
        mFastSeekBar = (SeekBar) mFastSeekView.findViewById(R_SEEK_BAR_ID);

        mFastSeekBar.setMax(MAX_PROGRESS);
        mFastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reports the final progress in the bar's current units, which after update() are
                // the units of the duration passed in.
                mAction.doSeek(seekBar.getProgress());
                hide(DEFAULT_DELAY);
                mIsScrolling = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mFastSeekBar.setVisibility(View.VISIBLE);
                // Cancels any pending hide so the overlay stays up for the whole drag.
                mHandler.removeMessages(MSG_HIDE);
                mIsScrolling = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a change made by the user cancels a pending hide. Only show()
                // or releasing the touch posts a new one.
                if (fromUser) {
                    mHandler.removeMessages(MSG_HIDE);
                }
                mFastSeekBar.setVisibility(View.VISIBLE);
                if(fromUser){
                    correctDescript(progress, STATUS_SCROLL);
                }else{
                    correctDescript(progress, STATUS_NORMAL);
                }
            }
        });
    }

    public void show(int current, int duration) {
        // A zero duration is ignored, so the view keeps its current state.
        if (duration != 0) {
            mHandler.removeMessages(MSG_HIDE);
            mFastSeekView.setVisibility(View.VISIBLE);
            update(current, duration);
            if (mDescriptEnterAnim != null) {
                mFastSeekView.startAnimation(mDescriptEnterAnim);
            }

            hide(DEFAULT_DELAY);
        }
    }

    public void update(int current, int duration) {
        if (duration != 0 && !mIsScrolling) {
            correctDescript(current,STATUS_NORMAL);
            // setMax comes before setProgress so the progress is not clamped to the old maximum;
            // for example, with max 1000, current 1500 and duration 3000, the reverse order would
            // leave the progress at 1000.
            mFastSeekBar.setMax(duration);
            mFastSeekBar.setProgress(current);
        }
    }

    public void hide(int delay) {
        // A zero or negative delay hides at once. A positive delay queues a message without
        // removing hides that are already queued.
        if (delay <= 0) {
            mFastSeekView.setVisibility(View.INVISIBLE);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE, delay);
        }
    }

    private void correctDescript(int progress,int status) {
        // A zero maximum leaves no range to label, so the text is hidden instead.
        if (mFastSeekBar.getMax() == 0) {
            mDescriptTextView.setVisibility(View.INVISIBLE);
        } else {
            mDescriptTextView.setVisibility(View.VISIBLE);
            // The label is one-based: progress 0 is shown as 1, and progress 4 as 5.
            mDescriptTextView.setText(String.format(mDescriptPattern, progress + 1));
            // A drag by the user uses the scroll color; programmatic updates use the normal color.
            if(status == STATUS_SCROLL){
                mDescriptTextView.setTextColor(mDescriptTextColorOnScroll);
            }else{
                mDescriptTextView.setTextColor(mDescriptTextColorNormal);
            }
        }
    }

}
