package com.xiaomi.xshare.framewrap.sms;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SMS entry, filled from the server's JSON by parseSms.
 */
public class SmsInfo{
	public int mDownload;
	public int mFavorite;
	public String mTitle;
    public String mContent;
	public int mId;
    public int mDownloadtimes;//download amount of this sms
    public String mAddtime;//the time user add this sms to server
    public String mCategory;//represent subject of current sms
    
    //if user is in 'my resource', then mAuthor represent user's nickname,
    //if user is in 'online resource', then mAuthor represent the sender's nickname.
	public String mAuthor;

    //if user is in 'my resource', then mUid represent user's uid,
    //if user is in 'online resource', then mUid represent the sender's uid.
    public String mUid;
    
    //if user is in 'my resource', then mAvatar represent user's avatar image
    //if user is in 'online resource', then mAvatar represent the sender's avatar image
    public String mAvatar;
    public final static int SMS_PER_REQUEST = 10;

    /**
     * Appends to arrayList without clearing it and skips null entries. If a malformed entry
     * throws, the entries before it stay added.
     */
    public static void execute(JSONArray infoList,ArrayList<SmsInfo> arrayList)
		throws JSONException{
		int len = infoList.length();
		for (int i=0;i<len;i++){
			if (!infoList.isNull(i)){
                JSONObject obj = infoList.getJSONObject(i);
				SmsInfo info = parseSms(obj);
  				arrayList.add(info);
			}
		}
	}	
	
	/**
	 * Every key below is required, and a missing one throws JSONException. The text key is
	 * "content", with no m_ prefix. mDownloadtimes is not set here.
	 */
	public static SmsInfo parseSms(JSONObject obj) throws JSONException {
		SmsInfo info = new SmsInfo();
	    info.mId = obj.getInt("m_id");
	    info.mCategory = obj.getString("m_category");
	    info.mTitle = obj.getString("m_title");
	    info.mContent = obj.getString("content");
	    info.mAddtime = obj.getString("m_addtime");
	    info.mDownload = obj.getInt("m_download");
	    info.mFavorite = obj.getInt("m_favorite");
	    info.mAuthor = obj.getString("nickname");//could be user when this frame is mySms
	    info.mAvatar = obj.getString("avatar");
	    info.mUid = obj.getString("uid");
	    return info;
	}

    public static void onFavourite(View view, Activity activity) {
    	// The view's tag must be an SmsInfo. Both adapters set it when they bind a row.
    	SmsInfo sms = (SmsInfo)view.getTag();
    	ServerNotifyInfo serverNotifyInfo;
 		// The returned flag decides the icon, mFavorite, and whether the server gets add_favorite
 		// or delete_favorite.
 		if(FavouriteUtil.storeFavouriteSms(sms, activity)){
 			((ImageView)view).setImageResource(R.drawable.unfavorite);
            sms.mFavorite = 1;
            serverNotifyInfo = new ServerNotifyInfo("add_favorite", sms.mId);
        }else{
        	sms.mFavorite = 0;
 			((ImageView)view).setImageResource(R.drawable.favorite);
            serverNotifyInfo = new ServerNotifyInfo("delete_favorite", sms.mId);
        }
        // The server is notified in both cases.
        NetworkUtil.notifyServer(serverNotifyInfo, activity.getString(R.string.url_domain), activity);
    }

};
