/*
 * Logs a user in or registers a new account. It sends an HTTP GET built from a URL template and
 * parses the JSON reply. It keeps the resulting account data in fields and, on request, in a
 * private SharedPreferences file. login() and register() store their arguments in fields, set the
 * mode flag and start an AsyncTask. The background step formats the request, sends it and fills
 * mUid, mNickname, mUserAvatar and mSucceeded. When the task ends, the registered listener
 * receives the success flag, and a toast may show the error.
 */
package com.xiaomi.xshare.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.network.NetworkUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for a simple implementation of authetication.
 */
public final class AuthenticationUtil {
	
	/**
	 * Called on the UI thread from onPostExecute with mSucceeded, which is true only when the
	 * server answered with code 0 and all expected fields were read.
	 */
	public interface OnPostAuthenticationListener{
		void onPostAuthentication(boolean result);
	}
	
	/**
	 * Filled in by getCredential. Because it is a non-static inner class, a caller needs an
	 * AuthenticationUtil instance to create one, as in util.new CredentailDetails().
	 */
	public class CredentailDetails{
		public String username;
		public String password;
		public String uid;
		public String avatar;
		public String nickname;
	}
	
	private static final String TAG = "com.xiaomi.common.AuthenticationUtil";
	
	/**
	 * Connection-establishment timeout in milliseconds (30 seconds). No read timeout is set in
	 * sendHttpAuthRequest.
	 */
	private static final int TIMOUT_OF_LOGIN_REGISTER = 30000;
	
	/**
	 * SharedPreferences file name and keys. getCredential reads them, storeCredential and
	 * updateCredential write them, and cleanupCredential clears the file.
	 */
	public static final String CRED_FILE_NAME = "XiaoMiCred.ini";
	public static final String CRED_INFO_USERNAME = "username";
	public static final String CRED_INFO_PASSWORD = "password";
	public static final String CRED_INFO_UID = "uid";
	public static final String CRED_INFO_AVATAR = "avatar";
	public static final String CRED_INFO_NICKNAME = "nickname";
	
	private boolean mIsLogin;  // True: Login mode; Otherwise, register mode.
	private OnPostAuthenticationListener mPostAuthHdlr;
	private Context mContext;
	
	// results
	private boolean mSucceeded;
	/**
	 * Holds either the server's desc text or the caller-supplied network error text. The failure
	 * toast and getErrorMessage() read it.
	 */
	private String mError;
	private String mUid;
	
	// arguments to be collected
	private String mUsername;
	private String mPassword;
	private String mNickname;
	private String mUserAvatar;
	private String mPhotoId;
	
	// login required
	private String mLoginServerUri;
	// regsiter required
	private String mRegisterServerUri;
	
	// response handler required
	private String mPromptMsgForToast;
	private String mErrMsgOfNetwork;
	
	// async tasking
	private AsyncTask<Void, Void, Boolean> mTask;
	
	
	/**
	 * A null URI falls back to the matching string resource. Both values go through
	 * NetworkUtil.wrapUrl and are later used as String.format patterns.
	 */
	public AuthenticationUtil(Context context, String loginServerUri, String registerServerUri){
		mContext = context;
		mSucceeded = false;
		mPostAuthHdlr = null;
		
		mUsername = null;
		mPassword = null;
		mNickname = null;
		mUid = null;
		mUserAvatar = null;
		mPhotoId = null;
		
		mError = null;
		mPromptMsgForToast = null;
		mErrMsgOfNetwork = null;
		
		mIsLogin = true;
		
		if (loginServerUri == null){
			mLoginServerUri = NetworkUtil.wrapUrl(mContext.getString(R.string.url_login));
		} else {
			mLoginServerUri = NetworkUtil.wrapUrl(loginServerUri);
		}
		
		if (registerServerUri == null){
			mRegisterServerUri = NetworkUtil.wrapUrl(mContext.getString(R.string.url_register));
		}
		else{
			mRegisterServerUri = NetworkUtil.wrapUrl(registerServerUri);
		}
	}
	
	public void setOnPostAuthentication(OnPostAuthenticationListener hdlr){
		mPostAuthHdlr = hdlr;
	}
	
	/**
	 * Resets mSucceeded and saves the toast and network-error texts in fields, because the task
	 * reads them after this method has returned.
	 */
	private boolean talkToServer(String promptMsgForProgressBar, String promptMsgForToast, String errMsgOfNetwork){
		// preparation
		mSucceeded = false;
		mPromptMsgForToast = promptMsgForToast;
		mErrMsgOfNetwork = errMsgOfNetwork;
		
		mTask = new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				// Stays false if loginAccount or registerAccount throws, for example from
				// String.format on a template that does not fit its arguments.
				Boolean result = false; // default value
				try{
					boolean succeeded;
					if (mIsLogin == true){
						succeeded = loginAccount();
					} else {
						succeeded = registerAccount();
					}
					result = succeeded; // update the result
					
				} catch (Exception e){
					Log.e("During communication, catch an exception with error message as ", e.toString());
					mError = mErrMsgOfNetwork;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (mPostAuthHdlr != null){
					// Passes mSucceeded rather than result. The two agree, because
					// sendHttpAuthRequest sets mSucceeded to true only right before returning
					// true, and the flag was reset before the task started.
					mPostAuthHdlr.onPostAuthentication(mSucceeded);
				}
				// A toast appears only on failure and only when the caller supplied a prompt. The
				// server's or network error text is appended to the prompt.
				if (result == false && mPromptMsgForToast != null){
	                Toast.makeText(mContext, mPromptMsgForToast + mError, Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}

		};
		mTask.execute();
		
		// execute() does not wait for doInBackground, so this reads the flag before the request
		// finishes. The outcome reaches callers through the listener.
		return mSucceeded;
	}
	
	// register a new user
	public boolean register(Context context, String username, String password, String nickname, 
			String photoId, String promptMsgForProgressBar, String promptMsgForToast, String errMsgForNetworkFailure){
		// Nickname is required but photoId is not checked. On invalid input nothing is sent and
		// false is returned at once.
		if (context == null || username == null || password == null || nickname == null){
			mSucceeded = false;
		} else{
			mContext = context;
			mUsername = username;
			mPassword = password;
			mNickname = nickname;
			mPhotoId = photoId;
			mIsLogin = false;

			talkToServer(promptMsgForProgressBar, promptMsgForToast, errMsgForNetworkFailure);
		} 
		return mSucceeded;
	}
	
	// validate existing user
	public boolean login(Context context, String username, String password,
			String promptMsgForProgressBar, String promptMsgForToast, String errMsgForNetworkFailure){
		// Same guard as register, without the nickname. A valid call switches the shared mode flag
		// back to login.
		if (context == null || username == null || password == null){
			mSucceeded = false;
		} else{
			mContext = context;
			mUsername = username;
			mPassword = password;
			mIsLogin = true;

			talkToServer(promptMsgForProgressBar, promptMsgForToast, errMsgForNetworkFailure);
		}
		return mSucceeded;
	}
	
	/**
	 * Runs on the task's background thread. It returns true only for an HTTP 200 reply whose JSON
	 * has code 0 and the avatar, nickname and uid fields.
	 */
	private boolean sendHttpAuthRequest(String request){
		// SET UP:
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMOUT_OF_LOGIN_REGISTER);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(request);
		
		// EXECUTION:
		try {
			HttpResponse response = httpclient.execute(httpget);
			// Any non-200 status is reported with the caller's network error text, not a server
			// message.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				mError = mErrMsgOfNetwork;
				return false;
			}
			
			Log.v(TAG, "succeeded to connect server");
			HttpEntity entity = response.getEntity();
			if (entity == null){
				return false;
			}
			// convert the response entity to a string
			String responseString = EntityUtils.toString(entity);

			// parse response information
			JSONObject jObject = new JSONObject(responseString);
			// The server signals success with code 0. Any other value means desc carries the
			// reason shown to the user.
			int status = jObject.getInt("code");
			if (status != 0){   // server returns an error
				mError = jObject.getString("desc");  // wrap the error description provided from server
				return false;
			}
			
			// save credential information when register/login succeeds
			mUserAvatar = jObject.getString("avatar");
			// getString throws JSONException when a key is absent. A reply with code 0 but a
			// missing field is therefore still treated as a failure.
			mNickname = jObject.getString("nickname");
			mUid = jObject.getString("uid");
			mNickname = jObject.getString("nickname");
			
			// set the flag of succeeding
			mSucceeded = true;
			return true;
			
		} catch (JSONException e) {
			// Covers malformed JSON as well as missing code, desc or result fields.
			Log
			.v(TAG, "JSONException ", e);
			mError = mErrMsgOfNetwork; //TODO: a more accurate message
			return false;
		} catch (IOException e) {
			Log.v(TAG, "IOException", e);
			mError = mErrMsgOfNetwork;
		} finally {
			Log.v(TAG, "completing");
			// Runs on every path, including the early returns, so each request's connections are
			// released.
			httpclient.getConnectionManager().shutdown();
		}
		// Reached only after an IOException.
		return false;
	}
	
	public boolean registerAccount(){
		Log.v(TAG, "register a new account");
		
		// The template receives username, password, nickname and photoId in that order. The first
		// three are percent-encoded with Uri.encode and photoId is inserted unencoded.
		String request = String.format(mRegisterServerUri, Uri.encode(mUsername), Uri.encode(mPassword), Uri.encode(mNickname), mPhotoId);
		return sendHttpAuthRequest(request);
	}
	
	public boolean loginAccount(){
		Log.v(TAG, "Login an existing account");
		
		// The login template receives the encoded username and password as its two arguments.
		String request = String.format(mLoginServerUri, Uri.encode(mUsername), Uri.encode(mPassword));
		return sendHttpAuthRequest(request);
	}
	
	/**
	 * Prefers in-memory values, which need mUid and so exist only after a successful request in
	 * this instance. Otherwise it falls back to the stored file, where a missing nickname or
	 * avatar becomes an empty string. credInfo must not be null.
	 */
	public boolean getCredential(CredentailDetails credInfo){
		Log.v(TAG, "get credetial for an account");
		
		if (mUsername != null && mPassword != null && mUid != null){
			// copy from in-memory content
			credInfo.username = new String(mUsername);
			credInfo.password = new String(mPassword);
			credInfo.uid = new String(mUid);
			// partial
			credInfo.avatar = new String(mUserAvatar);
			credInfo.nickname = new String(mNickname);
			return true;
		} else {
			// read the access information from credential file 
			SharedPreferences settings = mContext.getSharedPreferences(CRED_FILE_NAME, Context.MODE_PRIVATE);
			// All three required keys must exist; otherwise credInfo is left untouched and false
			// is returned.
			if (settings.contains(CRED_INFO_USERNAME) && settings.contains(CRED_INFO_PASSWORD) && settings.contains(CRED_INFO_UID)){
				credInfo.username = settings.getString(CRED_INFO_USERNAME, null);
				credInfo.password = settings.getString(CRED_INFO_PASSWORD, null);
				credInfo.uid = settings.getString(CRED_INFO_UID, null);
				// partial
				credInfo.nickname = settings.getString(CRED_INFO_NICKNAME, "");
				credInfo.avatar = settings.getString(CRED_INFO_AVATAR, "");
				return true;
			} else {  // access file fails to be retrieved 
				return false;
			}
		}
	}
	
	/**
	 * Writes only after a successful request. A null avatar or nickname is stored as an empty
	 * string, and commit() writes synchronously.
	 */
	public boolean storeCredential(){
		Log.v(TAG, "Store credetial for a new account");
		
		if (!mSucceeded){
			return false;
		}

		//Create in "MODE_PRIVATE, so the file accessed by this package will be created/replaced
		SharedPreferences settings = mContext.getSharedPreferences(CRED_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CRED_INFO_USERNAME, mUsername);
		editor.putString(CRED_INFO_PASSWORD, mPassword);
		editor.putString(CRED_INFO_UID, mUid);
		if (mUserAvatar != null){
			editor.putString(CRED_INFO_AVATAR, mUserAvatar);
		} else {
			editor.putString(CRED_INFO_AVATAR, "");
		}
		if (mNickname != null){
			editor.putString(CRED_INFO_NICKNAME, mNickname);
		} else {
			editor.putString(CRED_INFO_NICKNAME, "");
		}
		
		editor.commit();

		return true;
	}

	/**
	 * Writes the same keys and values as storeCredential, with the same success requirement.
	 */
	public boolean updateCredential(){
		Log.v(TAG, "Update credential for an existing account");
		
		if (!mSucceeded){
			return false;
		}

		//Create in "MODE_PRIVATE, so the file accessed by this package will be created/replaced
		SharedPreferences settings = mContext.getSharedPreferences(CRED_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CRED_INFO_USERNAME, mUsername);
		editor.putString(CRED_INFO_PASSWORD, mPassword);
		editor.putString(CRED_INFO_UID, mUid);
		if (mUserAvatar != null){
			editor.putString(CRED_INFO_AVATAR, mUserAvatar);
		} else {
			editor.putString(CRED_INFO_AVATAR, "");
		}
		if (mNickname != null){
			editor.putString(CRED_INFO_NICKNAME, mNickname);
		} else {
			editor.putString(CRED_INFO_NICKNAME, "");
		}
		
		editor.commit();

		return true;
	}
	
	/**
	 * Removes every key in the credential file and always reports true.
	 */
	public boolean cleanupCredential(){
		Log.v(TAG, "Clean up credetial for all existing accounts");

		SharedPreferences settings = mContext.getSharedPreferences(CRED_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		return true;
	}
	
	public String getErrorMessage(){
		return mError;
	}
    
    /**
     * A cancelled AsyncTask runs onCancelled instead of onPostExecute, so neither the listener nor
     * the toast fires. Clearing mTask makes repeated calls do nothing.
     */
    public void cancel(){
    	if(mTask != null){
    		mTask.cancel(true);
    		mTask = null;
    	}
    }

}
