/*
 * Refresh scheduler whose default refresh task checks versions against the configured server URL.
 * Each call creates a new BasicRefreshTask with a new XShareVersionChecker built from the base
 * class's context and that URL.
 */
package com.xiaomi.xshare.version_manager;

import android.app.Activity;

import com.xiaomi.common.BasicRefreshScheduler;
import com.xiaomi.common.BasicRefreshTask;

public class XShareRefreshScheduler extends BasicRefreshScheduler {

	private String mServerUrl;
	
	public XShareRefreshScheduler(Activity context, String serverUrl) {
		super(context);
		mServerUrl = serverUrl;
	}

	@Override
	protected BasicRefreshTask getDefaultRefreshTask(int mode) {
		return new BasicRefreshTask(this, mContext, mode, new XShareVersionChecker(mContext, mServerUrl));
	}

}
