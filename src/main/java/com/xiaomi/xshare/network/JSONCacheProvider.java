/*
 * Caches JSON objects as files in one temp directory, naming each file by the URL-encoded request
 * URL, and tracks known entries in a concurrent map held by a single shared instance. isCached and
 * read rescan the directory through initilize whenever the map is empty, so after destroy the next
 * lookup reloads it. Entries found on disk are flagged false, and entries written or renamed in
 * this process are flagged true. write skips only true entries, so files left from an earlier run
 * are overwritten once.
 */
package com.xiaomi.xshare.network;

import android.util.Log;

import com.xiaomi.xshare.common.Helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONCacheProvider {
	public static final String TAG = JSONCacheProvider.class.getName();
	private static JSONCacheProvider sinstance = new JSONCacheProvider();
	private final String mPath;
	private static final int BUFFER_SIZE = 1024;
	private ConcurrentHashMap<String, Boolean> mCacheStatus;

	private JSONCacheProvider() {
		mPath = Helper.TEMP_DIRECTORY;
		mCacheStatus = new ConcurrentHashMap<String, Boolean>();
	}

	/**
	 * Rebuilds the map from the regular files already in the directory. If the directory is
	 * missing it creates it instead, leaving the map empty.
	 */
	public void initilize() {
		File cachePath = new File(mPath);
		if (cachePath.exists() && cachePath.isDirectory()) {
			mCacheStatus.clear();
			File[] path = cachePath.listFiles();
			if (path != null) {
				for (File f : cachePath.listFiles()) {
					if ((f != null) && (f.isFile())) {
						mCacheStatus.put(f.getName(), false);
					}
				}
			}

		} else {
			if (!cachePath.mkdirs()) {
				Log.e(TAG, "create directory error " + mPath);
			}

		}

	}

	public boolean isCached(String url) {

		if (mCacheStatus.isEmpty() && (mPath != null)) {
			initilize();
		}
		// Single-argument URLEncoder.encode uses the platform default charset; for example,
		// "a/b?x=1" becomes the file name "a%2Fb%3Fx%3D1".
		String encodeURL = URLEncoder.encode(url);
		return (mCacheStatus.get(encodeURL) != null);
	}

	public void write(String url, JSONObject jsonObj) {
		if (Helper.isSDCardBusy()) {
			return;
		}
		String encodeURL = URLEncoder.encode(url);
		Boolean currentState = mCacheStatus.get(encodeURL);
		if (currentState != null && currentState) {
			return;
		}
		// The flag is set before writing so a second write of the same URL is skipped, and it is
		// removed again if the write fails.
		mCacheStatus.put(encodeURL, true);
		File f = new File(mPath, encodeURL);
		FileWriter fw = null;
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
			Log.d(TAG, f.getName());
			fw = new FileWriter(f);
			fw.write(jsonObj.toString());
			fw.close();

		} catch (IOException e) {
			mCacheStatus.remove(encodeURL);
			Log.e(TAG, e.toString());
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public JSONObject read(String url) {
		JSONObject jsonObj = null;
		if (mCacheStatus.isEmpty() && mPath != null) {
			initilize();
		}
		String encodeURL = URLEncoder.encode(url);
		// Only URLs known to the map are read; a miss returns null without touching disk.
		if (!mCacheStatus.containsKey(encodeURL)) {
			return jsonObj;
		}
		if (Helper.isSDCardBusy()) {
			return jsonObj;
		}
		File f = new File(mPath, encodeURL);
		char[] buf = new char[BUFFER_SIZE];
		StringBuilder sb = new StringBuilder();
		boolean read = true;
		FileReader fis = null;
		try {
			fis = new FileReader(f);
			Log.d(TAG, f.getName());
			int num = 0;
			while (true) {

				num = fis.read(buf);
				if (num == -1) {
					break;
				}
				sb.append(buf, 0, num);

			}
			fis.close();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
			read = false;

		} catch (IOException e) {

			e.printStackTrace();
			read = false;
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
		}
		if (read) {
			try {
				jsonObj = new JSONObject(sb.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				// if JSONException thrown , clear this cache
				f.delete();

			}

		}
		// A failed read or parse drops the entry, and a parse failure also deletes the file. The
		// next read therefore returns null, and a later write recreates the file.
		if (jsonObj == null) {
			mCacheStatus.remove(encodeURL);
		}
		return jsonObj;

	}

	public boolean renameCache(String newUrl, String oldUrl) {
		if (newUrl.equals(oldUrl)) {
			return true;
		}
		String sourceEncodeURL = URLEncoder.encode(oldUrl);
		if (!mCacheStatus.containsKey(sourceEncodeURL)) {
			return false;
		}
		if (Helper.isSDCardBusy()) {
			return false;
		}
		File f = new File(mPath, sourceEncodeURL);
		if (!f.exists()) {
			return false;
		}
		String destEncodeURL = URLEncoder.encode(newUrl);
		File dstPath = new File(mPath, destEncodeURL);
		// An existing cache file for the new URL is replaced; if the rename fails, the map is left
		// unchanged and false is returned.
		if (dstPath.exists()) {
			dstPath.delete();
		}
		if (f.renameTo(dstPath)) {
			mCacheStatus.remove(sourceEncodeURL);
			mCacheStatus.put(destEncodeURL, true);
			return true;
		}
		return false;
	}

	public void destroy() {
		mCacheStatus.clear();
	}

	public static JSONCacheProvider instance() {

		return sinstance;
	}

}
