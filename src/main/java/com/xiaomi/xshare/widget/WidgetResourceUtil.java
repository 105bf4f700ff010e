/*
 * Keeps the list of widget entries (wallpaper, ringtone and fiction) that Widget reads, filled
 * from a JSON feed. getWidgetResource first fills an empty list from the cached JSON for the URL
 * and asks Widget to redraw. With network on, it then runs a WidgetRequestTask that fetches the
 * feed, writes it to the cache and parses it into a fresh list. Only when that parse succeeds does
 * onPostExecute swap the fresh list in and ask for another redraw. The typed getters find an entry
 * by its type string and cast its tag.
 */
package com.xiaomi.xshare.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.framewrap.ringtone.RingInfo;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperInfo;
import com.xiaomi.xshare.network.JSONCacheProvider;
import com.xiaomi.xshare.network.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetResourceUtil {
    /**
     * Result codes returned by doInBackground and switched on in onPostExecute.
     */
    static final int GET_WIDGET_SUCCEED = 1;
    static final int GET_WIDGET_FAILED = 0;

    private static final String TAG = "com.xiaom.xshare.WidgetResource.RequestWidgetTask";
    private static WidgetResourceUtil sInstance = null;
    private ArrayList<WidgetInfo> mWidgetArrayList = new ArrayList<WidgetInfo>();
    private WidgetRequestTask mWidgetRequestTask = null;

    private int mResolution;

    /**
     * Reads the screen type once, for wallpaper parsing, and initializes the JSON cache before any
     * read or write of it.
     */
    private WidgetResourceUtil(Context context){
        ContentApplication contentAppliction = (ContentApplication)context.getApplicationContext();
        mResolution = contentAppliction.getScreenType();
        JSONCacheProvider.instance().initilize();
    }

    /**
     * Only the first call's context builds the instance; later calls return that instance and
     * ignore their own context.
     */
    public static WidgetResourceUtil instance(Context context){
        if(sInstance == null){
            synchronized(WidgetResourceUtil.class){
                if(sInstance == null){
                    sInstance = new WidgetResourceUtil(context);
                }
            }
        }
        return sInstance;
    }

    public FictionInfo getFictionInfo(){
        WidgetInfo widgetInfo = getWidgetInfo("nov");
        return widgetInfo == null ? null : (FictionInfo)widgetInfo.mTag;
    }

    public WallpaperInfo getWallpaperInfo(){
        WidgetInfo widgetInfo = getWidgetInfo("pic");
        return widgetInfo == null ? null : (WallpaperInfo)widgetInfo.mTag;
    }

    public RingInfo getRingInfo(){
        WidgetInfo widgetInfo = getWidgetInfo("ring");
        return widgetInfo == null ? null : (RingInfo)widgetInfo.mTag;
    }

    /**
     * Returns the live list; a successful fetch replaces the list rather than changing it, so a
     * reference held from earlier may be stale.
     */
    public ArrayList<WidgetInfo> getWidgetArrayList(){
        return mWidgetArrayList;
    }

    /**
     * Linear scan that returns the first entry whose mType equals type, or null when the list is
     * empty or holds no such entry; the three typed getters build on it.
     */
    public WidgetInfo getWidgetInfo(String type){
        int size = mWidgetArrayList.size();
        if(size == 0){
            return null;
        }else{
            for(int i = 0; i < size; i++){
                WidgetInfo widgetInfo = mWidgetArrayList.get(i);
                if(widgetInfo.mType.equals(type)){
                    return widgetInfo;
                }
            }
            return null;
        }
    }

    /**
     * Missing keys throw JSONException. The thumbnail URL is imageHost joined directly to
     * wgt_thumb, e.g. "h/" and "a.png" give "h/a.png"; mType and mTag are left for the caller to
     * set.
     */
    private WidgetInfo parseWidgetItem(JSONObject element, String imageHost) throws JSONException{
        if(element == null){
            return null;
        }

        WidgetInfo widgetInfo = new WidgetInfo();
        widgetInfo.mId = element.getLong("m_id");
        widgetInfo.mWidgetAuthor = element.getString("wgt_author");
        widgetInfo.mWidgetTitle= element.getString("wgt_title");
        widgetInfo.mWidgetThumbUrl = imageHost + element.getString("wgt_thumb");
        return widgetInfo;
    }

    /**
     * True once any entry is loaded, whether from the cache or from a fetch.
     */
    public boolean isUpdate(){
        int widgetArraySize = mWidgetArrayList.size();
        if(widgetArraySize > 0){
            return true;
        }
        return false;
    }

    public void getWidgetResource(Context context, String strUrl){
        //先显示只读缓存
        if(!isUpdate()){
            // The cache is parsed straight into mWidgetArrayList with isFirst true, so no
            // thumbnails are fetched. A JSONException partway through leaves the entries added
            // before it in the list.
            JSONObject mainJSON = JSONCacheProvider.instance().read(strUrl);
            if(mainJSON != null){
                try{
                    parseWidgetInfo(mainJSON, mWidgetArrayList, true);
                    Intent intent = new Intent(context, Widget.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    context.sendBroadcast(intent);
                }catch(JSONException e){
                    Log.d(TAG, "parse widget json failed with exception:"+e.toString());
                }
            }
        }

        if(NetworkHelper.isConnectivityActive(context)){
            // An AsyncTask can run only once, so a finished task is replaced by a new one. A
            // running task is left alone, so calls made during a fetch start no second fetch.
            if(mWidgetRequestTask == null ||
                    mWidgetRequestTask.getStatus() == AsyncTask.Status.FINISHED){
                mWidgetRequestTask = new WidgetRequestTask(strUrl, context);
            }

            if(mWidgetRequestTask.getStatus() != AsyncTask.Status.RUNNING){
                mWidgetRequestTask.execute();
            }
        }
    }

    private boolean parseWidgetInfo(JSONObject mainJSON,
                                    ArrayList<WidgetInfo> widgetArrayList,
                                    boolean isFirst) throws JSONException{
        if(mainJSON == null){
            return false;
        }

        // Only the first mirror and the first file host are used; the mirror is the base for every
        // thumbnail and list URL below.
        JSONArray mirrorList = mainJSON.getJSONArray("MirrorList");
        JSONArray fileHostList = mainJSON.getJSONArray("fileHost");
        String url = mirrorList.getString(0);
        String fileHost = fileHostList.getString(0);

        JSONObject dataObj = mainJSON.getJSONObject("data");
        JSONObject ringObj = dataObj.getJSONObject("ring");
        JSONObject picObj = dataObj.getJSONObject("pic");
        JSONObject novObj = dataObj.getJSONObject("nov");

        ///////////case1: parse pic widget
        WidgetInfo wallpaperWidget = parseWidgetItem(picObj.getJSONObject("widget"), url);
        // Each entry is added before its list_struct is parsed, so a failure there leaves a pic or
        // ring entry with a null mTag. The nov entry is added only after its tag is set.
        wallpaperWidget.mType = "pic";
        widgetArrayList.add(wallpaperWidget);

        JSONObject list_struct = picObj.getJSONObject("list_struct");
        WallpaperInfo wallpaperInfo = WallpaperInfo.parseWallpaper(url, list_struct, mResolution);
        wallpaperWidget.mTag = wallpaperInfo;

        ////////////case2: parse ring widget
        WidgetInfo ringWidget = parseWidgetItem(ringObj.getJSONObject("widget"), url);
        ringWidget.mType = "ring";
        widgetArrayList.add(ringWidget);

        list_struct = ringObj.getJSONObject("list_struct");
        RingInfo ringtone = RingInfo.parseRingtone(url, list_struct);
        ringWidget.mTag = ringtone;

        ///////////case3: parse nov widget
        WidgetInfo fictionWidget = parseWidgetItem(novObj.getJSONObject("widget"), url);
        list_struct = novObj.getJSONObject("list_struct");
        FictionInfo fictionInfo = FictionInfo.convertJSONToFiction(list_struct, url, fileHost);
        fictionWidget.mTag = fictionInfo;
        fictionWidget.mType = "nov";
        widgetArrayList.add(fictionWidget);

        // With isFirst set, no icons are fetched (the panels load them) and the entries are used
        // at once. Otherwise up to three rounds try all three thumbnails; && stops at the first
        // failure, and the next round starts again from the wallpaper. The result is then true
        // only when one round gets all three.
        if(!isFirst){
            for(int i = 0; i < 3; i++){
                if(WidgetImageBuffer.preDownloadIcon(wallpaperWidget.mWidgetThumbUrl) &&
                        WidgetImageBuffer.preDownloadIcon(ringWidget.mWidgetThumbUrl) &&
                        WidgetImageBuffer.preDownloadIcon(fictionWidget.mWidgetThumbUrl)){
                    return true;
                }
            }
        }

        return isFirst;
    }

    private class WidgetRequestTask extends AsyncTask<Void, Void, Integer>{
        private boolean mIsFisrt;
        private ArrayList<WidgetInfo> mOnlineWidgetArrayList;
        private String mStrUrl;
        private Context mContext;

        public WidgetRequestTask(String strUrl, Context context){
            mStrUrl = new String(strUrl);
            mContext = context;

            // Evaluated on the creating thread. A task created while no entries are loaded parses
            // with isFirst true, so its result is swapped in without waiting for the thumbnails.
            mIsFisrt = !isUpdate();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            //超时重连
            for(int i = 0; i < 3; i++){
                try{
                    JSONObject mainJSON = NetworkUtil.getJSONObjectFromURL(mStrUrl);
                    // A null response fails at once with no retry; only the exceptions caught
                    // below lead to another of the three attempts.
                    if(mainJSON == null){
                        return GET_WIDGET_FAILED;
                    }else{
                        // The raw feed is cached before parsing, so a later cache read sees it
                        // even when parsing or thumbnail fetching fails. A JSONException from
                        // parseWidgetInfo retries the whole fetch.
                        JSONCacheProvider.instance().write(mStrUrl, mainJSON);
                        mOnlineWidgetArrayList= new ArrayList<WidgetInfo>();
                        return parseWidgetInfo(mainJSON, mOnlineWidgetArrayList, mIsFisrt) ? GET_WIDGET_SUCCEED : GET_WIDGET_FAILED;
                    }
                }catch(JSONException e){
                    Log.d(TAG, "RequestTask doInBackground failed with exception:" + e.toString());
                }catch(IllegalStateException e){
                    Log.d(TAG, "RequestTask doInBackground failed with exception:" + e.toString());
                }catch(IOException e){
                    Log.d(TAG, "RequestTask doInBackground failed with exception:" + e.toString());
                }
            }
            return GET_WIDGET_FAILED;
        }

        @Override
        protected void onPostExecute(Integer result){
            super.onPostExecute(result);
            switch(result){
            case GET_WIDGET_FAILED:
                break;
            case GET_WIDGET_SUCCEED:
                try{
                    mWidgetArrayList = mOnlineWidgetArrayList;

                    Intent intent = new Intent(mContext, Widget.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    mContext.sendBroadcast(intent);
                }catch(Exception e){
                    Log.d(TAG, "send intent failed with exception:"+e.toString());
                }
                break;
            }
        }
    }
}
