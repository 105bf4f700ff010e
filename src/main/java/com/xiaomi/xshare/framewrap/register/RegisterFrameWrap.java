/*
 * Drives the account registration screen. The constructor collects the e-mail, password and
 * nickname fields, suggests a nickname from the e-mail, and lets the picture area open a picker
 * frame that receives a shared SelectedAccountImageInfo. Pressing register checks all three
 * fields, hides the form, shows progress and calls AuthenticationUtil.register, passing the
 * holder's current image path as the photo id. On success the listener stores the credential,
 * sends favourites and shows the finish message; on failure it shows the error text. As in login,
 * the status controller is created only in enter().
 */
package com.xiaomi.xshare.framewrap.register;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.AccountStatusController;
import com.xiaomi.xshare.util.AuthenticationUtil;
import com.xiaomi.xshare.util.UserFavourite;

public class RegisterFrameWrap extends FrameImpl {

	/**
	 * Mutable holder for the chosen picture. The same instance is handed to the picker frame
	 * inside FrameTransInfo, and mImagePath is read again only when register is pressed, so the
	 * path it holds at that moment becomes the photo id.
	 */
	public static class SelectedAccountImageInfo {
		public String mImagePath;
		public View mView;

		/**
		 * Starts with an empty path and no view; the frame then overwrites both.
		 */
		public SelectedAccountImageInfo() {
			this.mImagePath = "";
			this.mView = null;
		}

		public SelectedAccountImageInfo(String imagePath, View view) {
			this.mImagePath = imagePath;
			this.mView = view;
		}
	}

	private static final int R_LAYOUT_ID_FRAME = R.layout.myshare_register;
	private static final int R_FRAME_ID = R.id.register_account_frame;
	private static final int R_FRAME_REGISTER_PICTURE_ID = R.id.register_picture_frame;

	private Button mRegisterButton;
	private SelectedAccountImageInfo mSelectAccountImageInfo;
	private AuthenticationUtil mAuthUtil;
	private ImageView mRegisterCancel;
	private AccountStatusController mRigisterController;
	private RelativeLayout mRegisterLayout;
	private RelativeLayout mRegisterResult;
	private EditText mUsermail;
	private EditText mPassword;
	private EditText mNickname;

	public RegisterFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);
		mRegisterButton = (Button) mFrame
				.findViewById(R.id.register_account_button);

		mSelectAccountImageInfo = new SelectedAccountImageInfo();
		// "default" is the path key of the placeholder picture in RegisterPictureItemManager, so
		// registering without picking sends that key.
		mSelectAccountImageInfo.mImagePath = "default";
		mSelectAccountImageInfo.mView = (FrameLayout) mFrame
				.findViewById(R.id.register_picture_select_frame);
		mActivity.getResources().getDrawable(R.drawable.default_head_picture);

		mSelectAccountImageInfo.mView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switchToRegisterPicturePickerFrame();
					}
				});
		mRegisterCancel = (ImageView) mFrame
				.findViewById(R.id.register_account_cancel);
		mRegisterCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel goes back to the previous frame through the activity instead of calling
				// stop().
				mActivity.returnToPreviousFrame();
			}
		});

		mUsermail = (EditText) mFrame.findViewById(R.id.register_account_email);
		mPassword = (EditText) mFrame
				.findViewById(R.id.register_account_password);
		mNickname = (EditText) mFrame
				.findViewById(R.id.register_account_nickname);
		// Suggest the part of the e-mail before '@' as the nickname
		mUsermail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// A suggestion is made only when the nickname is still empty and the e-mail field
				// has just lost focus. It is the text before the first '@'; no '@' (pos -1) or a
				// leading '@' (pos 0) gives no suggestion.
				if (mNickname.getText().length() == 0 && !hasFocus) {
					String usermail = mUsermail.getText().toString();
					int pos = usermail.indexOf('@');
					if (pos > 0) {
						mNickname.setText(usermail.subSequence(0, pos));
					}
				}
			}
		});

		mAuthUtil = new AuthenticationUtil(mActivity, null, null);
		mAuthUtil.setOnPostAuthentication(new AuthenticationUtil.OnPostAuthenticationListener() {

			@Override
			public void onPostAuthentication(boolean succeeded) {
				if (succeeded) {
					// The credential is stored first so that getCredential below can read back the
					// uid and nickname.
					mAuthUtil.storeCredential();
					mRegisterLayout.setVisibility(View.GONE);
					AuthenticationUtil.CredentailDetails credInfo = mAuthUtil.new CredentailDetails();
					// Favourites are sent and the success message shown only when the stored
					// credential can be read back.
					if (mAuthUtil.getCredential(credInfo)) {
						UserFavourite userFavourite = new UserFavourite(
								mActivity, credInfo.uid, credInfo.nickname);
						userFavourite.sendFavourite();
						mRigisterController
								.setAccountRegisterSuccess(
										mActivity
												.getString(R.string.register_finish),R.drawable.register_finish);
					}
				} else {
					String errMsg = mAuthUtil.getErrorMessage();
					mRigisterController.setAccountFailed(errMsg);
				}
			}
		});

		mRegisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each required field is checked in turn; the first empty one takes focus and
				// nothing is sent.
				if (mUsermail.getText().length() == 0) {
					mUsermail.requestFocus();
					return;
				}
				if (mPassword.getText().length() == 0) {
					mPassword.requestFocus();
					return;
				}
				if (mNickname.getText().length() == 0) {
					mNickname.requestFocus();
					return;
				}
				mRegisterLayout.setVisibility(View.GONE);
				mRegisterCancel.setVisibility(View.GONE);
				mRigisterController
						.setAccountProgress(mActivity
								.getString(R.string.register_inprogress));
				String username = mUsermail.getText().toString();
				String password = mPassword.getText().toString();
				String nickname = mNickname.getText().toString();
				// Whatever path the shared holder carries now is sent; it is "default" unless it
				// was replaced.
				String photoId = mSelectAccountImageInfo.mImagePath;
				String promptMsgForProgressBar = mActivity.getResources().getString(R.string.login_register_progress_prompt);
				String errMsgForNetworkFailure = mActivity.getResources().getString(R.string.local_network_failure);
				mAuthUtil.register(mActivity, username, password, nickname,
						photoId, promptMsgForProgressBar, null,
						errMsgForNetworkFailure);
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden using the nickname field's window token, the last field
				// in the form.
				imm.hideSoftInputFromWindow(mNickname.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		mRegisterLayout = (RelativeLayout) mFrame
				.findViewById(R.id.register_account_layout);
		mRegisterResult = (RelativeLayout) mFrame
				.findViewById(R.id.myshare_register_result);
		mUsermail.requestFocus();
	}

	/**
	 * Starts picker frame 33 with the shared image holder, then leaves this frame with leave(0)
	 * instead of stop.
	 */
	public void switchToRegisterPicturePickerFrame() {
		// Start the picture picker frame
		IFrameWrap candidateFrame = FrameWrapFactory.getFrameWrap(
				33,
				mActivity);
		candidateFrame.start(new IFrameWrap.FrameTransInfo(null, null,
				R_FRAME_REGISTER_PICTURE_ID, mSelectAccountImageInfo));
		// Then leave the register frame
		leave(0);
	}
	
	@Override
	public void stop(int actionType) {
		// Cancels any authentication still running before the base class stops the frame.
		mAuthUtil.cancel();
		super.stop(actionType);
	}

	@Override
	public void enter(int actionType) {
		super.enter(actionType);
		// A new controller is bound to the result layout each time the frame is entered.
		mRigisterController = new AccountStatusController(mActivity,
				mRegisterResult);
		refresh();
	}
}
