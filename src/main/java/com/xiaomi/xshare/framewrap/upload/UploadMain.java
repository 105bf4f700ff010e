/*
 * Starts the upload flow only for a user with stored credentials. Without them it shows a notice
 * whose confirm button opens the login frame from the factory. With them it launches
 * MoreItemActivity, carrying the frame url and a frame number as extras.
 */
package com.xiaomi.xshare.framewrap.upload;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.MoreItemActivity;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.util.AuthenticationUtil;

public class UploadMain {


	private static final int R_FRAME_LOGIN_ID = R.id.login_account_frame;
	private ActivityWithFrame mActivity;
	private String mFrameUrl;

	public UploadMain(ActivityWithFrame activity, String frameUrl) {
		mActivity = activity;
		mFrameUrl = frameUrl;
	}

	public void upload() {

		AuthenticationUtil mAuthUtil = new AuthenticationUtil(mActivity, null, null);
		// The credential object is an inner-class instance that getCredential fills; a false
		// return leads to the login notice below.
		AuthenticationUtil.CredentailDetails credInfo = mAuthUtil.new CredentailDetails();
		if (!mAuthUtil.getCredential(credInfo)) {
			Dialog dialog = new AlertDialog.Builder(mActivity)
			.setMessage(R.string.more_upload_attention_msg)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							IFrameWrap frameWrap = FrameWrapFactory.getFrameWrap(
									34,
									mActivity);
							frameWrap.start(new IFrameWrap.FrameTransInfo(null, null,
									R_FRAME_LOGIN_ID));
						}
					}).create();
			dialog.show();
		} else{
			// Passes the url given to the constructor and the frame number 40 as extras.
			Intent intent = new Intent(mActivity, MoreItemActivity.class);
			intent.putExtra("url", mFrameUrl);
			intent.putExtra("frame", 40);
			mActivity.startActivity(intent);
		}
	}
}
