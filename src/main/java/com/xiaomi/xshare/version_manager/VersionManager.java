/*
 * Computes one combined version number for the installed package and keeps it, with the package
 * name and a fixed channel string, in a single process-wide instance. The first call to initilize
 * compares that number with the one last saved in default shared preferences and records whether
 * they differ. On a difference it saves the new number, so later launches of the same build see no
 * update. Callers must call initilize before reading getVersionInfo or isVersionUpdated.
 */
package com.xiaomi.xshare.version_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class VersionManager {
	public static final String TAG = "com.xiaomi.xshare.util.VersionManager";
	
	/**
	 * Created eagerly when the class loads; instance() always hands back this same object.
	 */
	private static VersionManager sInstance = new VersionManager();

	private static final String LAST_VERSION_PREFERENCE = "last_version_preference";

	/**
	 * Multiplier that places the integer part of versionName above versionCode in the combined
	 * number.
	 */
	private static final int MAIN_VERSION_OFFET = 1000;

	private XShareVersionInfo mVersionInfo;

	/**
	 * Doubles as the "already initialised" guard: initilize does its work only while this is null,
	 * and destroy resets it.
	 */
	private Context mContext = null;

	private VersionManager() {

	}

	/**
	 * Runs once until destroy is called; later calls with any context are ignored. If package info
	 * cannot be read, mVersionInfo stays null.
	 */
	public void initilize(Context context) {
		if (null == mContext) {
			mContext = context;
			PackageInfo pInfo = getPackageInfo(context);
			if (null != pInfo) {
				// The fraction is dropped, e.g. versionName "2.1" gives 2, and with versionCode 35
				// the combined version is 2 * 1000 + 35 = 2035. A versionName that is not a number
				// makes parseFloat throw out of this method.
				int mainVersion = (int) Float.parseFloat(pInfo.versionName);
				int currentVersion = mainVersion * MAIN_VERSION_OFFET
						+ pInfo.versionCode;

				mVersionInfo = new XShareVersionInfo();
				mVersionInfo.version = currentVersion;
				mVersionInfo.product = pInfo.packageName;
				mVersionInfo.chanelNum = "94";
				mVersionInfo.isUpdated = isFirstStartAfterUpdate(context,
						currentVersion);
				// Saving right away makes the update flag true for only the first initialisation
				// after a version change.
				if (mVersionInfo.isUpdated) {
					saveVersionUpdate(mContext, currentVersion);
				}
			} else {
				Log.d(TAG, "get package info failed!");
			}
		}
	}

	public void destroy() {
		mContext = null;
		mVersionInfo = null;
	}

	public XShareVersionInfo getVersionInfo() {
		return mVersionInfo;
	}
	
	/**
	 * Reads the flag set by initilize.
	 */
	public boolean isVersionUpdated() {
		return mVersionInfo.isUpdated;
	}

	private static boolean isFirstStartAfterUpdate(Context context,
			int currentVersion) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing key reads as 0, so a fresh install with any non-zero combined version counts
		// as updated.
		Integer res = settings.getInt(LAST_VERSION_PREFERENCE, 0);
		return res != currentVersion;

	}

	private static void saveVersionUpdate(Context context, int currentVersion) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putInt(LAST_VERSION_PREFERENCE, currentVersion);
		// commit writes synchronously, so the stored version is on disk before initilize returns.
		editor.commit();
	}

	public class XShareVersionInfo {
		public int version;
		public String product;
		public String chanelNum;
		public boolean isUpdated;
	}

	private PackageInfo getPackageInfo(Context context) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
		return pInfo;
	}

	public static VersionManager instance() {
		return sInstance;
	}
}
