/*
 * Supplies the base version checker with localized dialog texts and server URLs. The URLs are
 * built from the server URL given at construction and passed through NetworkUtil.wrapUrl: one for
 * the versions file, one for the APK download and one for the per-language upgrade message.
 */
package com.xiaomi.xshare.version_manager;

import android.content.Context;

import com.xiaomi.common.BasicVersionChecker;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.network.NetworkUtil;

public class XShareVersionChecker extends BasicVersionChecker {

	private Context mContext;
	private String mServerUrl;
	
	public XShareVersionChecker(Context context, String serverUrl) {
		mContext = context;
		mServerUrl = serverUrl;
	}
	
	@Override
	public CharSequence getLocalizedText(int key) {
		CharSequence text = "";
		switch (key) {
		case 1:
			text = mContext.getText(R.string.upgrade_title);
			break;
		case 2:
			text = mContext.getText(R.string.upgrade_detail);
			break;
		case 3:
			text = mContext.getText(R.string.upgrade_yes);
			break;
		case 4:
			text = mContext.getText(R.string.upgrade_no);
			break;
		case 11:
			text = mContext.getText(R.string.upgrade_downloading);
			break;
		case 12:
			text = mContext.getText(R.string.upgrade_failed);
			break;
		}
		return text;
	}

	@Override
	public String getRemoteApkFileUrl(int remoteVersion) {
		return getRemoteApkFileUrl(mServerUrl, NetworkHelper.XSHARE_TEMPLATE);
	}
	
	public static String getRemoteApkFileUrl(String serverUrl,String template){
	    // The template receives the server URL and the channel string "94" as its two format
	    // arguments, in that order.
	    return NetworkUtil.wrapUrl(String.format(template, serverUrl, "94"));
	}

	@Override
	public String getVersionableFileUrl() {
		return NetworkUtil.wrapUrl(mServerUrl + "/android.xml");
	}

	@Override
	public String getUpgradeMessageFile(int remoteVersion) {
		// Only the language part of the locale is used, e.g. "en". With server URL S and remote
		// version 2035 the message file is S/xShare-v2035-en.txt, before wrapping.
		String lLocale = mContext.getResources().getConfiguration().locale.getLanguage();
		return NetworkUtil.wrapUrl(String.format("%s/xShare-v%d-%s.txt", mServerUrl, remoteVersion, lLocale));
	}

}
