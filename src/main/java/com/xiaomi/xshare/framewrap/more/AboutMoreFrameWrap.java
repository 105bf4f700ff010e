/*
 * Shows an info page in two stacked WebViews. The front view shows something at once, while the
 * back view loads a freshly downloaded copy; when the back view's progress reaches 100, it is
 * revealed over the front one. enter() picks the page by comparing the frame title with string
 * resources. For the about page it starts UrlDownloadTask, which asks the server for the latest
 * version and fetches and unpacks an archive only when that version is newer than the one stored
 * in the activity's private preferences. stop() halts and clears both views, removes the frame
 * from the root view and pops it.
 */
package com.xiaomi.xshare.framewrap.more;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.NetworkUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutMoreFrameWrap extends FrameWithTitle {
	public static final String TAG = "com.xiaomi.xshare.framewrap.AboutMoreFrameWrap";
	private static final int R_FRAME_ID = R.id.about_more_frame;
	private static final int R_LAYOUT_ID_FRAME = R.layout.more_about;
	/**
	 * Title resource 0; enter() sets the title text from mCurrentInfo.title instead.
	 */
	private static final int R_FRAME_TITLE_ID = 0;
	private static final int R_ID_FRONT_FRAME = R.id.web_front_frame;
	private static final int R_ID_BACK_FRAME = R.id.web_back_frame;
	private static final String LOCAL_URL_PREFIX = "file://";

	/**
	 * Each key serves both as the co_op request value and as the preferences key under which that
	 * page's cached version is stored.
	 */
	private final String ABOUT = "about";
	private final String RECOMOND = "commend";
	/**
	 * Default when no version is stored: the bundled page is shown and version=0 is sent, so any
	 * server version above 0 starts a download.
	 */
	private static final int NO_VERSION = 0;
	private static final int PROGRESS_FINISH = 100;

	private FrameLayout mFrontFrame;
	private FrameLayout mBackFrame;
	private WebView mFrontWebView;
	private WebView mBackWebView;
	private String mCurrentWebPage;
	private SharedPreferences mSettings;
	/**
	 * Cached version read in enter() and handed to UrlDownloadTask as a string.
	 */
	private int mVersion;

	public AboutMoreFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);

		mFrontFrame = (FrameLayout) mFrame.findViewById(R_ID_FRONT_FRAME);
		mBackFrame = (FrameLayout) mFrame.findViewById(R_ID_BACK_FRAME);
		mFrontWebView = (WebView) mFrame.findViewById(R.id.front_webview);
		mBackWebView = (WebView) mFrame.findViewById(R.id.back_webview);
		mSettings = mActivity.getPreferences(Activity.MODE_PRIVATE);

		mBackWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The swap waits for 100 so the front page stays visible until the back page has
				// fully loaded, instead of showing a half-rendered page.
				if (newProgress == PROGRESS_FINISH) {
					mFrontFrame.setVisibility(View.INVISIBLE);
					mBackFrame.setVisibility(View.VISIBLE);
				}
			}
		});

		WebSettings webSettings = mBackWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		mFrontWebView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public void stop(int action) {
		this.leave(action);
		mFrontFrame.setVisibility(View.INVISIBLE);
		mBackFrame.setVisibility(View.INVISIBLE);
		mFrontWebView.stopLoading();
		mBackWebView.stopLoading();
		mFrontWebView.clearCache(true);
		mBackWebView.clearCache(true);
		mFrontWebView.clearView();
		mBackWebView.clearView();

		// The frame is detached from the root view before the activity pops it.
		ViewGroup v = mActivity.getRootViewOfFrame();
		v.removeView(mFrame);

		mActivity.pop();
	}

	@Override
	public void enter(int action) {
		mFrameTitle.setText(mCurrentInfo.title);
		mFrame.setVisibility(View.VISIBLE);
		mFrontFrame.setVisibility(View.VISIBLE);
		mBackFrame.setVisibility(View.INVISIBLE);
		String strUrl = mActivity.getResources().getString(R.string.url_cooperate);

		if ((mActivity.getResources().getString(R.string.more_about)).equals(mCurrentInfo.title)) {
			mCurrentWebPage = ABOUT;
			mVersion = mSettings.getInt(mCurrentWebPage, NO_VERSION);
			// With nothing stored, the URL ends in "&co_id=94&co_op=about&version=0".
			strUrl = strUrl + "&co_id=94&co_op=" + mCurrentWebPage + "&version=" + mVersion;
			// The cached copy on storage is used only when a version has been stored and
			// Helper.isSDCardBusy() reports false.
			if ((mVersion == NO_VERSION) || (Helper.isSDCardBusy())) {
				mFrontWebView.loadUrl(mActivity.getResources().getString(R.string.local_about));
			} else {
				String about = "file://" + Helper.XSHARE_ROOT + File.separator
						+ mActivity.getResources().getString(R.string.sdcard_about) + File.separator + "index.htm";
				mFrontWebView.loadUrl(about);
			}
			// The version check runs on every entry, whichever copy the front view shows; params
			// are the root directory and the current version.
			UrlDownloadTask urldownloaderTask = new UrlDownloadTask(strUrl);
			urldownloaderTask.execute(Helper.XSHARE_ROOT, String.valueOf(mVersion));
		} else if (mActivity.getResources().getString(R.string.more_recomend).equals(mCurrentInfo.title)) {
			mCurrentWebPage = RECOMOND;
			strUrl = strUrl + "&co_id=94&co_op=" + RECOMOND;
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					try {
						String requestUrl = params[0];
						JSONObject json = NetworkUtil.getJSONObjectFromURL(requestUrl);
						JSONArray mirros = json.getJSONArray("MirrorList");
						JSONObject dataObject = json.getJSONObject("data");
						String url = dataObject.getString("url");
						// The first mirror entry is joined directly to data.url, with no separator
						// inserted.
						return mirros.getString(0) + url;
					} catch (Exception e) {
						Log.w(TAG, "Failed to load recommend page", e);
						// Any failure yields null, and the front view is then left unchanged.
						return null;
					}
				}

				@Override
				protected void onPostExecute(String url) {
					if (url != null) {
						mFrontWebView.loadUrl(url);
					}
				}
			}.execute(strUrl);
		}
		IFrameWrap.FrameAction.enterAction(mActivity, mFrame, action);
	}

	@Override
	public boolean refresh() {
		mFrontFrame.setVisibility(View.VISIBLE);
		mFrame.setVisibility(View.VISIBLE);
		return true;
	}

	@SuppressWarnings("unused")
	private class UrlDownloadTask extends AsyncTask<String, String, Boolean> {
		private static final boolean mSucceed = true;
		private static final boolean mFailed = !mSucceed;
		private String mUrl;
		/**
		 * Server version, set in doInBackground and read in onPostExecute to be stored under the
		 * page key.
		 */
		private int iVersion;

		public UrlDownloadTask(String url) {
			mUrl = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On success, the back view loads index.htm from the folder named by mCurrentWebPage,
			// as read at that moment. The new version is committed so the next enter() sends it
			// and shows the cached copy.
			if (!result.equals(mFailed)) {
				String localFile = "file://" + Helper.XSHARE_ROOT + File.separator + mCurrentWebPage + File.separator + "index.htm";
				mBackWebView.loadUrl(localFile);
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putInt(mCurrentWebPage, iVersion);
				editor.commit();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean downloadState = mFailed;
			try {
				String dirPath = params[0];
				File file = new File(dirPath);
				// mkdir creates only the last path element.
				if (!file.isDirectory()) {
					file.mkdir();
				}

				String strUrl = mUrl;
				JSONObject json = NetworkUtil.getJSONObjectFromURL(strUrl);
				JSONArray mirros = json.getJSONArray("MirrorList");
				JSONObject dataObject = json.getJSONObject("data");
				iVersion = dataObject.getInt("version");

				int version = new Integer(params[1]).intValue();
				// An equal or older server version ends the task with false. For example, a stored
				// 3 against a server 3 downloads nothing, and the back view stays hidden.
				if (version >= iVersion) {
					return mFailed;
				}

				String url = dataObject.getString("url");
				String sdcardPath;
				url = mirros.getString(0) + url;
				// The archive is named after the server version, so version 4 is saved as
				// dirPath/4.zip.
				sdcardPath = dirPath + "/" + iVersion + ".zip";
				NetworkHelper.fetchFile(url, sdcardPath);
				NetworkUtil.unzip(dirPath, sdcardPath);
				downloadState = mSucceed;
			} catch (JSONException e) {
				downloadState = mFailed;
			} catch (IOException e) {
				downloadState = mFailed;
			}
			return downloadState;
		}
	}

}
