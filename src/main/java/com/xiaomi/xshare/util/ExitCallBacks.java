/*
 * Runs Global.destroyEnvironment with the given context on an AsyncTask background thread.
 */
package com.xiaomi.xshare.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class ExitCallBacks extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = ExitCallBacks.class.getSimpleName();

	private Context mContext;
	
	public ExitCallBacks(Context context){
		mContext = context;
	}
  
	@Override
	protected Boolean doInBackground(Void... params) {
		// Any exception is logged with its message and turned into a false result instead of
		// propagating.
		try{
			Global.destroyEnvironment(mContext);
		} catch (Exception e){
			Log.e(TAG, "failed to destroy the runtime structures:" + e.getMessage());
            return false;
		}
		return true;
	}
}
