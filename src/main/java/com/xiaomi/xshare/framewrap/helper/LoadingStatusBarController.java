/*
 * Wraps one inflated loading bar, made of a progress spinner, a failure icon and a hint text, and
 * switches it among in-progress, success, no-match and failed looks. Hint strings for each state
 * are set beforehand, either as resource ids or as plain strings, and each state method shows its
 * matching hint. getSearchStatusBar hands the view out so a list can use it as a header or footer.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.xshare.R;

public class LoadingStatusBarController {

    public static final int LoadingSongList_Status_Success = 1;
    public static final int LoadingSongList_Status_Success_NotMatch = 2;
    public static final int LoadingSongList_Status_Running = 0;
    public static final int LoadingSongList_Status_Failed = -1;

    private static final int R_LAYOUT_ID = R.layout.list_view_footer_loading_bar;
    private static final int R_TEXTVIEW_HINT_ID = R.id.listview_item_loading_result;
    private static final int R_PROGRESSBAR_LOADING_ID = R.id.listview_item_loading_progressbar;
    private static final int R_IMAGEVIEW_FAILED_INDICATER_ID = R.id.listview_item_error_indicator;

    private final ProgressBar mProgressBar;
    private final ImageView mImageViewIndicator;
    private final TextView mTextView;
    private final View mView;//R.layout.list_view_footer_loading_bar

    private String mHintInLoadingSuccess;
    private String mHintInLoadingFailed;
    private String mHintInProcess;
    private String mHintInLoadingNoMatch;

    public LoadingStatusBarController(Context context,  ViewGroup viewGroup) {
        // Inflated against the parent to get layout parameters but not attached, so the caller
        // decides where the view goes.
        mView = LayoutInflater.from(context).inflate(R_LAYOUT_ID, viewGroup, false);
        mProgressBar = (ProgressBar) mView.findViewById(R_PROGRESSBAR_LOADING_ID);
        mTextView = (TextView) mView.findViewById(R_TEXTVIEW_HINT_ID);
        mImageViewIndicator = (ImageView) mView.findViewById(R_IMAGEVIEW_FAILED_INDICATER_ID);
    }

    public View getSearchStatusBar() {
        return mView;
    }

    public void setHintMessageResId(int processId, int successId, int failedId, int noMatchId) {
        // Resource ids are resolved with the bar's own view context, and an id of 0 yields a null
        // hint.
        Context context = mView.getContext();
        mHintInLoadingSuccess = getString(context, successId);
        mHintInLoadingFailed = getString(context, failedId);
        mHintInProcess = getString(context, processId);
        mHintInLoadingNoMatch = getString(context, noMatchId);
    }

    /**
     * Strings are stored as given; a null or empty one hides the hint text when its state is
     * shown.
     */
    public void setHintMessage(String process, String success, String failed, String noMatch) {
        mHintInLoadingSuccess = success;
        mHintInLoadingFailed = failed;
        mHintInProcess = process;
        mHintInLoadingNoMatch = noMatch;
    }

    public void setLoadingInProgress() {
        // Only the in-progress state shows the spinner and only the failed state shows the error
        // icon; the other states hide both.
        mProgressBar.setVisibility(View.VISIBLE);
        mImageViewIndicator.setVisibility(View.GONE);
        setHint(mHintInProcess);
    }

    public void setLoadingSuccess() {
        mProgressBar.setVisibility(View.GONE);
        mImageViewIndicator.setVisibility(View.GONE);
        setHint(mHintInLoadingSuccess);
    }

    public void setLoadingSuccessNoMatch() {
        mProgressBar.setVisibility(View.GONE);
        mImageViewIndicator.setVisibility(View.GONE);
        setHint(mHintInLoadingNoMatch);
    }

    public void setLoadingFailed() {
        mProgressBar.setVisibility(View.GONE);
        mImageViewIndicator.setVisibility(View.VISIBLE);
        setHint(mHintInLoadingFailed);
    }

    private void setHint(String hint) {
        // A null or empty hint hides the text with INVISIBLE rather than GONE, so the bar keeps
        // its height.
        if (TextUtils.isEmpty(hint)) {
            mTextView.setVisibility(View.INVISIBLE);
        } else {
            mTextView.setText(hint);
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    private String getString(Context context, int id) {
        String ret = null;
        if (id != 0) {
            ret = context.getString(id);
        }
        return ret;
    }
}
