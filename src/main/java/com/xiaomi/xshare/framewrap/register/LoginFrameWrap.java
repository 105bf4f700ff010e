/*
 * Drives the login screen on top of FrameImpl. The constructor finds the input fields and buttons
 * in the inflated frame, fills in any stored credentials from AuthenticationUtil, and attaches the
 * click handlers. Pressing login checks that neither field is empty, hides the form, shows
 * progress through an AccountStatusController and starts AuthenticationUtil.login. The
 * post-authentication listener then reports success or the error message through that controller.
 * The controller is created only in enter(), so enter must run before a login result can arrive;
 * stop() cancels pending authentication before the base class stops the frame.
 */
package com.xiaomi.xshare.framewrap.register;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.AccountStatusController;
import com.xiaomi.xshare.util.AuthenticationUtil;
import com.xiaomi.xshare.util.UserFavourite;

/**
 * This FrameWrap handles the login front-end and logic
 */

public class LoginFrameWrap extends FrameImpl {

	private static final int R_LAYOUT_ID_FRAME = R.layout.myshare_login;
	private static final int R_FRAME_ID = R.id.login_account_frame;
	private static final int R_FRAME_REGISTER_ID = R.id.register_account_frame;
	private static final String LOGIN = "login";

	private Button mLoginButton;
	private Button mRegisterButton;
	private EditText mUsername;
	private EditText mPassword;
	private AuthenticationUtil mAuthUtil;
	private ImageView mLoginCancel;
	private RelativeLayout mLoginLayout;
	private RelativeLayout mLoginResult;
	private AccountStatusController mLoginController;

	public LoginFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);

		mLoginButton = (Button) mFrame.findViewById(R.id.login_account_button);
		mRegisterButton = (Button) mFrame.findViewById(R.id.register_account_button);
		mUsername = (EditText) mFrame.findViewById(R.id.login_account_email);
		mPassword = (EditText) mFrame.findViewById(R.id.login_account_password);

		mAuthUtil = new AuthenticationUtil(mActivity, null, null);
		AuthenticationUtil.CredentailDetails credInfo = mAuthUtil.new CredentailDetails();
		// The fields are prefilled only when getCredential fills credInfo and reports success;
		// otherwise both stay empty.
		if (mAuthUtil.getCredential(credInfo)) {
			mUsername.setText(credInfo.username,
					TextView.BufferType.EDITABLE);
			mPassword.setText(credInfo.password,
					TextView.BufferType.EDITABLE);
		}
		mAuthUtil.setOnPostAuthentication(new AuthenticationUtil.OnPostAuthenticationListener() {

			@Override
			public void onPostAuthentication(boolean succeeded) {
				if (succeeded) {
					// The credential is updated before it is read back, so the uid and nickname
					// passed to UserFavourite come from the fresh read.
					mAuthUtil.updateCredential();
					AuthenticationUtil.CredentailDetails credInfo= mAuthUtil.new CredentailDetails();
					if(mAuthUtil.getCredential(credInfo)){
						UserFavourite userFavourite = new UserFavourite(mActivity,credInfo.uid,credInfo.nickname);
						userFavourite.receiveFavourite();
					}
					
					// mLoginController is assigned in enter(), not in the constructor, so this
					// callback depends on enter() having run.
					mLoginController.setAccountLoginSuccess(mActivity.getString(R.string.login_finish));
				} else {
					String errMsg = mAuthUtil.getErrorMessage();
					mLoginController.setAccountFailed(errMsg);
					
				}
			}
		});
		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fields are checked in order; focus moves to the first empty one and no login
				// request is sent.
				if (mUsername.getText().length() == 0) {
					mUsername.requestFocus();
				} else if (mPassword.getText().length() == 0) {
					mPassword.requestFocus();
				} else {
					// Show the progress and do login
					mLoginLayout.setVisibility(View.GONE);
					mLoginCancel.setVisibility(View.GONE);
					mLoginController.setAccountProgress(mActivity.getString(R.string.login_inprogress));
					String username = mUsername.getText().toString();
					String password = mPassword.getText().toString();
					String promptMsgForProgressBar = mActivity.getResources().getString(R.string.login_register_progress_prompt);
					String errMsgForNetworkFailure = mActivity.getResources().getString(R.string.local_network_failure);
					mAuthUtil.login(mActivity, username, password,
							promptMsgForProgressBar, null,
							errMsgForNetworkFailure);
					// After the request starts, the soft keyboard is hidden using the password
					// field's window token.
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPassword.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		mRegisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToRegisterFrame();
			}
		});
		// mLoginCancel and the two layouts are looked up after the login listener is attached;
		// this works because the listener reads them only on a click, after the constructor has
		// finished.
		mLoginCancel = (ImageView) mFrame
				.findViewById(R.id.login_account_cancel);
		mLoginCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stop(2);
			}
		});

		mLoginLayout = (RelativeLayout) mFrame
				.findViewById(R.id.login_account_layout);
		mLoginResult = (RelativeLayout) mFrame
				.findViewById(R.id.myshare_login_result);
		mUsername.requestFocus();
	}

	/**
	 * Stops this frame first, which also cancels any running authentication, then gets frame wrap
	 * 32 from the factory and starts it aimed at the register frame id.
	 */
	public void switchToRegisterFrame() {
		// Leave the login frame first
		stop(0);
		// Then start the register frame
		IFrameWrap frameWrap = FrameWrapFactory
				.getFrameWrap(32,
						mActivity);
		frameWrap.start(new IFrameWrap.FrameTransInfo(null, null,
				R_FRAME_REGISTER_ID));
	}

	@Override
	public void stop(int actionType) {
		// Any authentication still running is cancelled before the base class stops the frame.
		mAuthUtil.cancel();
		super.stop(actionType);
	}

	@Override
	public void enter(int actionType) {
		super.enter(actionType);
		// A new controller is bound to the result layout on every enter, replacing the one from a
		// previous entry.
		mLoginController = new AccountStatusController(mActivity, mLoginResult);
		// When the frame is entered with the title "login", the register button is hidden, so this
		// screen offers no way to switch to registration.
		if(LOGIN.equals(mCurrentInfo.title)){
			mRegisterButton.setVisibility(View.GONE);
		}
		refresh();
	}
}
