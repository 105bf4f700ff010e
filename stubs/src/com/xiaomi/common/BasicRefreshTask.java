// Stand-in for the maker's library (com.xiaomi.common), written from the app's callers: one background version check.
package com.xiaomi.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs the checker off the main thread; when a newer version is found and the context is a live
 * activity, the checker's upgrade dialog is shown.
 */
public class BasicRefreshTask extends AsyncTask<Void, Void, Boolean> {
    private final Context mContext;
    private final BasicVersionChecker mChecker;

    public BasicRefreshTask(BasicRefreshScheduler scheduler, Context context, int mode, BasicVersionChecker checker) {
        mContext = context;
        mChecker = checker;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return mChecker.checkNewVersion(mContext);
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (succeeded && mContext instanceof Activity && !((Activity) mContext).isFinishing()
                && mChecker.hasNewAppVersion(mContext)) {
            mChecker.startUpgrade((Activity) mContext);
        }
    }
}
