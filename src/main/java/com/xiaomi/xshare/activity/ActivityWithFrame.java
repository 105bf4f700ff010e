/*
 * Hosts a stack of frame wraps inside one activity and routes resume and back-key events to the
 * frame on top. push, pop and peek change the stack directly, while the back-key, return and
 * collapse paths call stop on the top frame and then enter on whatever is on top afterwards, so
 * they rely on stop taking that frame off this same stack. With a single frame left, back asks for
 * confirmation before the activity finishes. The root view for frames and a result intent are also
 * kept here.
 */
package com.xiaomi.xshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.util.ExitCallBacks;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.util.Stack;

public class ActivityWithFrame extends Activity {

    /**
     * The bottom element is the first frame and the top element is the visible one.
     */
    protected Stack<IFrameWrap> frameStack = new Stack<IFrameWrap>();
    protected String tabId = null;
    protected ViewGroup root;
    protected Intent mResultIntent;

    /**
     * Lets onResume skip the frame logic on the first resume, which follows creation rather than a
     * return to the activity.
     */
    private boolean isFirstTimeResume = true;

    protected void onResume() {
        ContentApplication cApp = (ContentApplication) getApplicationContext();
        String previousTabId = cApp.getPreviousTabId();

        // On later resumes, a tabId that differs from the application's previous tab id collapses
        // the stack to its bottom frame. Otherwise, including when tabId is null, the top frame is
        // entered again with code 0.
        if (!isFirstTimeResume) {
            if ((tabId != null) && (!tabId.equals(previousTabId))) {

                this.popToToppestFrames();
            } else {
                IFrameWrap frameWrap = this.peek();
                if (frameWrap != null) {
                    frameWrap.enter(0);
                }
            }
        } else {
            isFirstTimeResume = false;
        }

        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // onBackKeyPressed always returns true here, so the key counts as consumed and the default
        // Activity back handling, which would finish the activity, does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return this.onBackKeyPressed();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onBackKeyPressed() {
        // With exactly one frame the user must confirm leaving. With more, the top frame is
        // stopped with code 1 and the frame then on top is entered with code 2. An empty stack
        // does nothing but still consumes the key.
        if (frameStack.size() == 1) {
            AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.alter_dialog_quit_desc)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Guards against the stack having been emptied while the
                                    // dialog was open, so pop cannot throw EmptyStackException;
                                    // ExitCallBacks runs before finish.
                                    if (!frameStack.isEmpty()) {
                                        frameStack.pop();
                                        new ExitCallBacks(getApplicationContext()).execute();
                                        ActivityWithFrame.this.finish();
                                    }
                                }
                            });
            mAlertDialog.show();
        } else if (frameStack.size() > 1) {
            IFrameWrap topFrame = frameStack.peek();
            topFrame.stop(1);
            frameStack.peek().enter(2);
        }

        return true;
    }

    public void push(IFrameWrap frame) {
        frameStack.push(frame);
    }

    public IFrameWrap pop() {
        // Returns null on an empty stack instead of throwing as Stack.pop would.
        return frameStack.empty() ? null : frameStack.pop();
    }

    public IFrameWrap peek() {
        return frameStack.empty() ? null : frameStack.peek();
    }

    public void popToToppestFrames() {
        // The loop ends only if each stop(0) removes the top frame from frameStack, and the bottom
        // frame is then entered again. The peek after the loop needs a non-empty stack, because
        // Stack.peek throws EmptyStackException otherwise.
        while (frameStack.size() > 1) {
            IFrameWrap topFrame = frameStack.peek();
            topFrame.stop(0);
        }

        IFrameWrap topFrame = frameStack.peek();
        topFrame.enter(0);
    }

    public void popAllFrames() {
        // Same pattern carried down to an empty stack, after which the activity finishes.
        while (frameStack.size() >= 1) {
            IFrameWrap frameWrap = frameStack.peek();
            frameWrap.stop(0);
        }

        this.finish();
    }

    public void returnToPreviousFrame() {
        // Unlike onBackKeyPressed, a single frame finishes the activity without asking.
        if (frameStack.size() > 1) {
            IFrameWrap topFrame = frameStack.peek();
            topFrame.stop(1);
            frameStack.peek().enter(2);
        } else {
            finish();
        }
    }

    protected void gotoPreviousActivity() {
        IFrameWrap frame = frameStack.peek();
        frame.stop(1);
        finish();
    }

    /*
     * return to previous frame.
     */
    protected void gotoPreviousFrame() {
        // peek is called with no size check, so this needs a non-empty stack; the second peek
        // returns the frame left on top after stop(1).
        IFrameWrap frame = frameStack.peek();
        frame.stop(1);
        frameStack.peek().enter(2);
    }

    /*
     * 当当前activity被其它对activity部分或全部覆盖时，保证只有一个 SingletonMediaPlayer 在播放
     */
    public void onStop() {
        if (SingletonMediaPlayer.instance().isPlaying()) {
            SingletonMediaPlayer.instance().stop();
        }
        super.onStop();
    }

    public void setRootViewOfFrame(ViewGroup rootVG) {
        root = rootVG;
    }

    public ViewGroup getRootViewOfFrame() {
        return root;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replaces the stored intent; any other result keeps the previous value,
        // which getResultIntent still returns.
        if (resultCode == Activity.RESULT_OK) {
            mResultIntent = data;
        }
    }

    public Intent getResultIntent() {
        return mResultIntent;
    }

    public void setResultIntent(Intent intent) {
        mResultIntent = intent;
    }
}
