/*
 * Fetches the first category page from the domain URL on a background thread while a cancelable
 * progress dialog is shown, then reports success to an optional listener on the UI thread.
 * doInBackground passes the parsed JSON to CategoryInfoHolder and writes it to JSONCacheProvider
 * under the same position-wrapped URL. onPostExecute dismisses the dialog, shows a toast on
 * failure and passes the result on, as false if the task was cancelled.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.JSONCacheProvider;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.CategoryInfoHolder;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCategoryTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Base URL read from resources in the constructor; the position arguments are added to it in
     * doInBackground.
     */
    public String mMainUrl;

    private ProgressDialog mProgressDialog;
    private Activity mActivity;
    private CategoryListener mCategoryListener;
    
    public interface CategoryListener {
        public void finish(boolean success);
    }

    public DownloadCategoryTask(Activity activity, CategoryListener viewListener) {
        mActivity = activity;
        mCategoryListener = viewListener;
        mMainUrl = mActivity.getString(R.string.url_domain);
    }

    protected void onPreExecute() {
        mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources().getText(
                R.string.loading));
        mProgressDialog.setCancelable(true);
    }

    protected Boolean doInBackground(Void... arg0) {
        String mainUrlWithPos = BufferedArrayProvider.wrapUrlWithPosition(mMainUrl, 0, 10);
        JSONObject jsonObj;

        // Stays false if the response is null or one of the caught exceptions is thrown; those are
        // only printed.
        boolean success = false;
        try {
            jsonObj = NetworkUtil.getJSONObjectFromURL(mainUrlWithPos);
            if (jsonObj != null) {
                CategoryInfoHolder.instance().execute(jsonObj);
                // The request URL, with its position added, also serves as the cache key.
                JSONCacheProvider.instance().write(mainUrlWithPos, jsonObj);
                success = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return success;
    }

    protected void onPostExecute(Boolean result) {
        // Dismissal is skipped when the activity is finishing.
        if (!mActivity.isFinishing())
            mProgressDialog.dismiss();
        
        if (!result)
            Toast.makeText(mActivity, R.string.local_network_failure, Toast.LENGTH_SHORT).show();
                    
        // Cancellation is checked after the toast, so only the listener's value is forced to
        // false.
        if (isCancelled())
            result = false;
        
        if (mCategoryListener != null)
        	mCategoryListener.finish(result);
    }
}
