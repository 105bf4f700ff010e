/*
 * Sends user feedback. A click on the send button runs sendFeedback(), which rejects blank input,
 * builds form fields with the text, device model, SDK level and app version, and posts them on a
 * background AsyncTask. The frame returns to the previous frame right after starting the task, and
 * the task later hides the progress bar and shows a success or failure toast through the activity.
 */
package com.xiaomi.xshare.framewrap.more;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.common.Network;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.version_manager.VersionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackFrameWrap extends FrameWithTitle {
	private static final String LOG_TAG = "com.xiaomi.xshare.framewrap.FeedbackFrameWrap";
	private static final int R_FRAME_ID = R.id.feedback_frame;
	private static final int R_LAYOUT_ID_FRAME = R.layout.more_feedback;
	private static final int R_FRAME_TITLE_ID = R.string.feedback_send;

	public FeedbackFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);
		
		Button submitButton = (Button) mFrame.findViewById(R.id.sendFeedback);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}
	
	/**
	 * Returns the trimmed text of the EditText with the given id.
	 */
	private String getInputText(int id) {
		EditText text = (EditText) mFrame.findViewById(id);
		return text.getText().toString().trim();
	}
	
	/**
	 * Shows or hides the progress bar and its label together; GONE means they take no layout space
	 * while hidden.
	 */
	private void showProgressBar(boolean show) {
		int visibility = show?View.VISIBLE:View.GONE;
		ProgressBar progress = (ProgressBar)mFrame.findViewById(R.id.progress);
		TextView text = (TextView)mFrame.findViewById(R.id.progressText);
		progress.setVisibility(visibility);
		text.setVisibility(visibility);		
	}

	private void sendFeedback() {
		EditText feedbackEditText = (EditText)mFrame.findViewById(R.id.feedback);
		String feedbackContent = feedbackEditText.getText().toString().trim();
		// Empty or whitespace-only text sends nothing and just moves focus to the field.
		if (feedbackContent.length() == 0){
			feedbackEditText.requestFocus();
			return ;
		}

		// Bundles the URL and the fields into the single parameter object the AsyncTask receives.
		class HttpPostParameter {
			public String mTargetUrl;
			public List<NameValuePair> mNameValuePairs;
		}
		
		HttpPostParameter postParamters = new HttpPostParameter();
		postParamters.mTargetUrl = mActivity.getString(R.string.url_feedback);
		// Initial capacity 7 matches the seven fields added below.
		postParamters.mNameValuePairs = new ArrayList<NameValuePair>(7);
		postParamters.mNameValuePairs.add(new BasicNameValuePair("do", "addguestbook"));
		// Reads the same field again through getInputText, trimmed the same way, so it matches the
		// text checked above.
		postParamters.mNameValuePairs.add(new BasicNameValuePair("content", getInputText(R.id.feedback)));
		postParamters.mNameValuePairs.add(new BasicNameValuePair("from", "android"));
		postParamters.mNameValuePairs.add(new BasicNameValuePair("product", "xShare"));
		postParamters.mNameValuePairs.add(new BasicNameValuePair("phone_type", android.os.Build.MODEL));
		postParamters.mNameValuePairs.add(new BasicNameValuePair("sdk_version", android.os.Build.VERSION.SDK));
		postParamters.mNameValuePairs.add(new BasicNameValuePair("xshare_version", String.valueOf(
				VersionManager.instance().getVersionInfo().version)));
		
		AsyncTask<HttpPostParameter, Void, Boolean> task = new AsyncTask<HttpPostParameter, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				showProgressBar(true);
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(HttpPostParameter... params) {
				boolean ret = false;
				try{
					// Success means doHttpPost returned a non-null value for the URL wrapped by
					// NetworkUtil.wrapUrl. An IOException is logged and leaves the result false.
					ret= (Network.doHttpPost(NetworkUtil.wrapUrl(params[0].mTargetUrl), params[0].mNameValuePairs) != null);
				}catch(IOException e){
					Log.d(LOG_TAG, "Exception: " + e.toString());
				}
				return ret;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				showProgressBar(false);
				if (!result) {
					Toast.makeText(mActivity, R.string.feedback_failed, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mActivity, R.string.feedback_sucess, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}			
		};
		task.execute(postParamters);
		// Leaves the frame without waiting for the post, so the progress bar and toast appear
		// while or after this frame is left.
		mActivity.returnToPreviousFrame();
	}
	
	@Override
	public void enter(int action) {
		super.enter(action);
	}

}
