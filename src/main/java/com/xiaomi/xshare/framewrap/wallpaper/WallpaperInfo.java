/*
 * Holds one wallpaper's metadata parsed from the server's JSON, along with the shared UI actions
 * on it. execute walks a JSON array and builds each entry through parseWallpaper, which prefixes
 * every URL with the given base string and picks the setting URL by resolution; the entries are
 * appended to the caller's list. onDelete and onFavourite take the WallpaperInfo stored as the
 * clicked view's tag, update local storage through FavouriteUtil and report the change to the
 * server.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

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

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperInfo
{
	public static final int WALLPAPER_PER_PAGE = 10;
	public String name;
	public String strUrl;
	public String strUrlSetting;
	public String strUrlPreview;
	public String bitmapSize;
	public String addtime;
	public String type; // 1- favourite  2-downloaded
	public String path;
	public long id;
	public long hot;
	public long downloadTimes;
	public String author;
	public String avatar;
	public String uid;

	/**
	 * Null array slots are skipped. A JSONException from any entry aborts the loop, and the
	 * entries added before it stay in contentList.
	 */
	public static void execute(String mIdentifyBuffer, JSONArray onlineWallpaperList, ArrayList<WallpaperInfo> contentList, int resolution) throws JSONException
	{
	    for (int i = 0 ; i < onlineWallpaperList.length() ; i ++) {
	        if (!onlineWallpaperList.isNull(i)) {
	            JSONObject obj = onlineWallpaperList.getJSONObject(i);
	            WallpaperInfo wallpaperInfo = parseWallpaper(mIdentifyBuffer, obj, resolution);
	            // hot is read here rather than in parseWallpaper, so only entries built through
	            // execute get it, and a missing "hot" key throws.
	            wallpaperInfo.hot = obj.getLong("hot");
	            contentList.add(wallpaperInfo);
	        }
	    }
	}

    /**
     * Every key read with getString or getLong is required, so a missing one throws JSONException.
     * The prefix is joined by plain concatenation, so the URL fields must be relative to it.
     */
    public static WallpaperInfo parseWallpaper(String mIdentifyBuffer, JSONObject obj, int resolution) throws JSONException {
    	WallpaperInfo w = new WallpaperInfo();
    	w.name = obj.getString("m_title");
    	w.bitmapSize = obj.getString("filesize");
    	w.strUrl = mIdentifyBuffer + obj.getString("url");
    	w.strUrlPreview = mIdentifyBuffer + obj.getString("url2");
    	w.id = obj.getLong("m_id");
    	w.addtime = obj.getString("m_addtime");
    	selectSettingUrl(w, mIdentifyBuffer, obj, resolution);
    	w.downloadTimes = obj.getLong("m_download");
    	w.author = obj.getString("nickname");
    	w.avatar = obj.getString("avatar");
    	w.uid = obj.getString("uid");
    	return w;
    }
    
    /**
     * A resolution at or below 153600 takes "url3" and anything larger takes "url4"; for example,
     * 200000 selects url4.
     */
    private static void selectSettingUrl(WallpaperInfo w, String mIdentifyBuffer, JSONObject obj, int resolution) throws JSONException
    {
    	if (resolution <= 153600) {
    		w.strUrlSetting = mIdentifyBuffer + obj.getString("url3");
    	} else {
    		w.strUrlSetting = mIdentifyBuffer + obj.getString("url4");
    	}
    }

	public static void onDelete(final BaseAdapter adapter, View v, final Activity activity) {
		onDelete(adapter, v, activity, null);
	}

	/**
	 * The deletion runs only when the user confirms the dialog, and cancel does nothing. The list
	 * argument is optional: the three-argument overload passes null, so only the adapter is
	 * refreshed.
	 */
	public static void onDelete(final BaseAdapter adapter, View v, final Activity activity, final ArrayList<WallpaperInfo> provider) {
		final WallpaperInfo wallpaperInfo = (WallpaperInfo) v.getTag();
		final String fileName = FavouriteUtil.getAbsolutePath(activity, wallpaperInfo.id);
		final File file = new File(fileName);
        String msg = String.format(activity
                .getString(R.string.delete_sure), file.getName());
		new AlertDialog.Builder(activity).setMessage(msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (file != null && file.exists()) {
									file.delete();
								}
								FavouriteUtil.deleteFileRecord(activity,
										wallpaperInfo.id);
								ServerNotifyInfo notifyInfo = new ServerNotifyInfo(
										"delete_download", wallpaperInfo.id);
								NetworkUtil
										.notifyServer(
												notifyInfo,
												activity
														.getString(R.string.url_domain),
												activity);
								// Clearing type removes the downloaded mark from the shared object
								// itself, so the grid no longer treats the entry as downloaded.
								wallpaperInfo.type = null;
								if (provider != null) {
									provider.remove(wallpaperInfo);
								}
								adapter.notifyDataSetChanged();
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * The icon shown depends on the return of storeFavouriteWallpaper. True sets the unfavorite
	 * icon and sends add_favorite, and false sets the favorite icon and sends delete_favorite. v
	 * must be the ImageView whose tag is the entry.
	 */
	public static void onFavourite(View v, Activity activity) {
		WallpaperInfo wallpaperInfo = (WallpaperInfo) v.getTag();
		boolean isFavourite = FavouriteUtil.storeFavouriteWallpaper(
				wallpaperInfo, activity);
		ImageView imgFavourite = (ImageView) v;
		ServerNotifyInfo notifyInfo;
		if (isFavourite) {
			imgFavourite.setImageResource(R.drawable.unfavorite);
			notifyInfo = new ServerNotifyInfo("add_favorite", wallpaperInfo.id);
		} else {
			notifyInfo = new ServerNotifyInfo("delete_favorite",
					wallpaperInfo.id);
			imgFavourite.setImageResource(R.drawable.favorite);
		}
		NetworkUtil.notifyServer(notifyInfo, activity
				.getString(R.string.url_domain), activity);
	}
}
