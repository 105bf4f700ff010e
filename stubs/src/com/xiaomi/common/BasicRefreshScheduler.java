// Stand-in for the maker's library (com.xiaomi.common), written from the app's callers: starts version checks.
package com.xiaomi.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * refresh(mode, delayMillis) runs the subclass's task for that mode after the delay, on the main
 * thread's queue.
 */
public abstract class BasicRefreshScheduler {
    protected Activity mContext;

    public BasicRefreshScheduler(Activity context) {
        mContext = context;
    }

    protected abstract BasicRefreshTask getDefaultRefreshTask(int mode);

    public void refresh(final int mode, int delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mContext.isFinishing()) {
                    getDefaultRefreshTask(mode).execute();
                }
            }
        }, delayMillis);
    }
}
