/*
 * Turns JSON ringtone records into RingInfo objects and handles the delete and favourite taps on
 * list rows whose tag holds a RingInfo. execute walks a JSON array and hands each non-null element
 * to parseRingtone. onDelete asks for confirmation, removes the local file or its record, tells
 * the server and updates the list. onFavourite toggles the favourite state through FavouriteUtil,
 * swaps the icon and reports the change to the server.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingInfo {

	public static final int PREVIEW_PER_REQUEST = 20;


	public String strUrl; 		//下载地址

	public long id;
	public String name;
	public String uid;
	public String addtime;
	public String size;
	public String type;
	public String path;
	public String author;
	public String avatar;
	public long downloadTimes;

	
	/**
	 * Appends to products rather than replacing its contents. Null elements are skipped, so
	 * products can grow by fewer than ary.length() entries. A JSONException on any element stops
	 * the loop, and entries added before it stay in the list.
	 */
	public static void execute(String strDomain, JSONArray ary,
			ArrayList<RingInfo> products) throws JSONException {
		
				for (int i = 0; i < ary.length(); i++) {
					if (!ary.isNull(i)) {
						JSONObject obj = ary.getJSONObject(i);
						RingInfo p = RingInfo.parseRingtone(strDomain, obj);
						products.add(p);
					}
				}
			
	}

	/**
	 * Each key is read with getLong or getString, so a missing key throws JSONException. strUrl is
	 * the domain plus the relative url, for example "D" + "/r.mp3" gives "D/r.mp3". type and path
	 * are left null here.
	 */
	public static RingInfo parseRingtone(String strDomain, JSONObject obj)
			throws JSONException {

		RingInfo p = new RingInfo();

		p.id = obj.getLong("m_id");
		p.name = obj.getString("m_title");
		p.size = obj.getString("filesize");
		p.strUrl = strDomain + obj.getString("url");
		p.downloadTimes = obj.getLong("m_download");
		p.addtime = obj.getString("m_addtime");
		p.author = obj.getString("nickname");
		p.avatar = obj.getString("avatar");
		p.uid = obj.getString("uid");
		return p;
	}
	
	public static void onDelete(final BaseAdapter adapter, View v,
			final Activity activity) {
		// Passing a null provider keeps the entry in the list; only its type is cleared and the
		// adapter redrawn.
		onDelete(adapter, v, activity, null);
	}
	
	public static void onDelete(final BaseAdapter adapter, View v,
			final Activity activity, final ArrayList<RingInfo> provider) {

		// The clicked view's tag must be a RingInfo, or the cast throws ClassCastException.
		final RingInfo ringInfo = (RingInfo) v.getTag();

		final String fileName = FavouriteUtil.getAbsolutePath(activity,ringInfo.id);
		// With no recorded path there is nothing to delete, so no dialog is shown.
		if (fileName == null) {
			return;
		}

		final File file = new File(fileName);

		String msg = String.format(activity.getString(R.string.delete_sure),
				file.getName());

		new AlertDialog.Builder(activity).setMessage(msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A file still on disk goes through Global.removeMusic; if it is already
						// gone, only the stored record is dropped.
						if (file.exists()) {
							Global.removeMusic(activity, fileName);
						} else {
							FavouriteUtil.deleteFileRecord(activity, ringInfo.id);
						}
						// The server is notified on both branches.
						ServerNotifyInfo indexes = new ServerNotifyInfo("delete_download", ringInfo.id);
						NetworkUtil.notifyServer(indexes,
								activity.getString(R.string.url_domain), activity);
						ringInfo.type = null;
						if(provider != null) {
							// RingInfo does not override equals, so this removes this exact object
							// from the list.
							provider.remove(ringInfo);
						}
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.cancel, null)
				.show();
	}

	public static void onFavourite(View v, Activity activity) {
		RingInfo ringInfo = (RingInfo) v.getTag();
		// The boolean this returns decides everything below: true sets the unfavorite icon and
		// sends "add_favorite", false sets the favorite icon and sends "delete_favorite". v must
		// be the ImageView that carries the RingInfo tag.
		boolean needUpdate = FavouriteUtil.storeFavouriteRing(ringInfo,activity);
		ImageView imageView = (ImageView) v;
		ServerNotifyInfo indexes = null;
		if (needUpdate) {
			imageView.setImageResource(R.drawable.unfavorite);
			indexes = new ServerNotifyInfo(
					"add_favorite", ringInfo.id);
		} else {
			imageView.setImageResource(R.drawable.favorite);
			indexes = new ServerNotifyInfo(
					"delete_favorite", ringInfo.id);
		}
		NetworkUtil.notifyServer(indexes, activity.getString(R.string.url_domain), activity);
	}
}
