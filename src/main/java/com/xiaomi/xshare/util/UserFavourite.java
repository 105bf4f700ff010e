/*
 * Syncs a user's favourites with the server. sendFavourite posts the locally stored favourite ids
 * as an add_favorite notification. receiveFavourite fetches the user's favourite list by uid on a
 * background RequestTask, wipes the local favourites, and stores the downloaded SMS, wallpaper,
 * ringtone, music and fiction entries one category after another. The download is tried up to
 * three times, and it stops early with the failed code once the activity is finishing.
 */
package com.xiaomi.xshare.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.framewrap.music.MusicRecordOperationUtil;
import com.xiaomi.xshare.framewrap.ringtone.RingInfo;
import com.xiaomi.xshare.framewrap.sms.SmsInfo;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperInfo;
import com.xiaomi.xshare.network.NetworkUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFavourite {
    final static String TAG = "UserFavourite";

    /**
     * Result codes returned by RequestTask.doInBackground.
     */
    final static int GET_USER_INFO_SUCCEED = 1;
    final static int GET_USER_INFO_FAILED = 0;

    private Activity mContext;
    private String mUid;
    private String mNickname;

    public UserFavourite(Activity context, String uid, String nickname) {
        mContext = context;
        mUid = uid;
        mNickname = nickname;
    }

    public void receiveFavourite() {
        // The uid is appended directly to the url_favourite string, so that resource must end
        // where the uid belongs.
        String url = mContext.getResources().getString(R.string.url_favourite)
                + mUid;

        RequestTask task = new RequestTask(url, mContext);
        task.execute();
    }

    public void sendFavourite() {
        String ids = FavouriteUtil.getFavouriteIds(mContext);
        // When no ids are stored, nothing is sent.
        if (ids == null) {
            return;
        }

        ServerNotifyInfo notifyInfo = new ServerNotifyInfo("add_favorite", ids, mUid, mNickname);
        NetworkUtil.notifyServer(notifyInfo, mContext.getString(R.string.url_domain), mContext);
    }

    private class RequestTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Milliseconds to pause between categories while storing.
         */
        private static final int NAP_TIME = 500;

        private String mStrUrl;
        private Activity mContext;

        public RequestTask(String strUrl, Activity context) {
            mStrUrl = new String(strUrl);
            mContext = context;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Up to three attempts. A null response, a JSON error, or an I/O or state exception
            // moves on to the next attempt, and GET_USER_INFO_FAILED is returned only after all
            // three fail.
            for (int i = 0; i < 3; ++i) {
                try {
                    JSONObject contentJSON = NetworkUtil.getJSONObjectFromURL(mStrUrl);
                    if (contentJSON != null) {
                        try {
                            JSONArray jsonArray = contentJSON.getJSONArray("MirrorList");
                            JSONArray jsonFileHost = contentJSON.getJSONArray("fileHost");

                            // Only the first mirror and the first file host are used; an empty
                            // array throws JSONException and that attempt fails.
                            String strMirror = jsonArray.getString(0);
                            String strFileHost = jsonFileHost.getString(0);

                            JSONObject categoryJSON = contentJSON.getJSONObject("data");
                            JSONArray smsJSON = categoryJSON.getJSONArray("sms");
                            JSONArray ringJSON = categoryJSON.getJSONArray("ring");
                            JSONArray wallpaperJSON = categoryJSON.getJSONArray("pic");
                            JSONArray musicJSON = categoryJSON.getJSONArray("mp3");
                            // All five category arrays are read before anything is cleared, so a
                            // response missing one of them leaves the stored favourites untouched.
                            JSONArray fictionJSON = categoryJSON.getJSONArray("nov");

                            // From here the old favourites are gone. An exception or an early
                            // return below leaves only the categories stored so far, and a retry
                            // clears again before storing.
                            FavouriteUtil.clearUserFavourite(mContext);

                            ContentApplication cApp =
                                (ContentApplication) mContext.getApplicationContext();

                            // Passed into each wallpaper parse.
                            int screenType = cApp.getScreenType();

                            SmsInfo smsInfo = null;
                            for (int index = 0; index < smsJSON.length(); ++index) {
                                // Null entries are skipped in every category except music.
                                if (!smsJSON.isNull(index)) {
                                    JSONObject smsObjectJSON = smsJSON.getJSONObject(index);
                                    smsInfo = SmsInfo.parseSms(smsObjectJSON);

                                    // The check comes after parsing each entry but before storing
                                    // it, so nothing more is written once the activity is
                                    // finishing.
                                    if (mContext.isFinishing()) return GET_USER_INFO_FAILED;

                                    FavouriteUtil.storeFavouriteSms(smsInfo, mContext);
                                }
                            }

                            try {
                                // An interrupt only ends the pause early; storing continues.
                                Thread.sleep(NAP_TIME);
                            } catch (InterruptedException e) {
                            }

                            WallpaperInfo wallpaperInfo = null;
                            for (int index = 0; index < wallpaperJSON.length(); ++index) {
                                if (!wallpaperJSON.isNull(index)) {
                                    JSONObject wallpaperObjectJSON = wallpaperJSON.getJSONObject(index);

                                    wallpaperInfo = WallpaperInfo
                                            .parseWallpaper(strFileHost, wallpaperObjectJSON, screenType);

                                    if (mContext.isFinishing()) return GET_USER_INFO_FAILED;

                                    FavouriteUtil.storeFavouriteWallpaper(wallpaperInfo, mContext);
                                }
                            }

                            try {
                                Thread.sleep(NAP_TIME);
                            } catch (InterruptedException e) {
                            }

                            RingInfo ringInfo = null;
                            for (int index = 0; index < ringJSON.length(); ++index) {
                                if (!ringJSON.isNull(index)) {
                                    JSONObject ringObjectJSON = ringJSON.getJSONObject(index);
                                    ringInfo = RingInfo.parseRingtone(strFileHost, ringObjectJSON);

                                    if (mContext.isFinishing()) return GET_USER_INFO_FAILED;

                                    FavouriteUtil.storeFavouriteRing(ringInfo, mContext);
                                }
                            }

                            try {
                                Thread.sleep(NAP_TIME);
                            } catch (InterruptedException e) {
                            }

                            // Music errors are handled inside favoriteMusicFromJSON and never fail
                            // the attempt; the fiction category is still processed afterwards.
                            favoriteMusicFromJSON(mContext, musicJSON);

                            try {
                                Thread.sleep(NAP_TIME);
                            } catch (InterruptedException e) {
                            }

                            FictionInfo fictionInfo = null;
                            for (int index = 0; index < fictionJSON.length(); ++index) {
                                if (!fictionJSON.isNull(index)) {
                                    JSONObject fictionObjectJSON = fictionJSON.getJSONObject(index);

                                    // Fiction entries need both the mirror and the file host,
                                    // while wallpapers and ringtones use only the file host.
                                    fictionInfo = FictionInfo.convertJSONToFiction
                                            (fictionObjectJSON, strMirror, strFileHost);

                                    if (mContext.isFinishing()) return GET_USER_INFO_FAILED;

                                    FavouriteUtil.storeFavouriteFiction(fictionInfo, mContext);
                                }
                            }

                            return GET_USER_INFO_SUCCEED;
                        } catch (JSONException e) {
                            Log.d(TAG, "RequestTask onPostExecute failed with exception:"
                                    + e.toString());
                        }
                    }
                } catch (IllegalStateException e) {
                    Log.d(TAG, "RequestTask doInBackground failed with exception:"
                            + e.toString());
                } catch (JSONException e) {
                    Log.d(TAG, "RequestTask doInBackground failed with exception:"
                            + e.toString());
                } catch (IOException e) {
                    Log.d(TAG, "RequestTask doInBackground failed with exception:"
                            + e.toString());
                }
            }

            return GET_USER_INFO_FAILED;
        }

        private void favoriteMusicFromJSON(Context context, JSONArray musicJSON) {

            // A null or empty array stores nothing.
            if (musicJSON != null && musicJSON.length() > 0) {
                try {
                    for (int i = 0; i < musicJSON.length(); i++) {
                        JSONObject jsonObject = musicJSON.getJSONObject(i);

                        String xmlStr = jsonObject.getString("xml_str");
                        ContentValues values = MusicRecordOperationUtil
                                .parseXmlToMusicRecord(xmlStr);
                        // A record that cannot be parsed stops the loop, so later songs in the
                        // array are not stored either.
                        if (values == null) {
                            break;
                        }

                        String musicId = jsonObject.getString("m_id");
                        // The server's m_id becomes the record's _ID, and m_hash is stored under
                        // "md5" before the record is saved.
                        values.put(MediaStore.Audio.Media._ID, musicId);

                        String hash = jsonObject.getString("m_hash");
                        values.put("md5", hash);

                        // Returns without storing once the activity is finishing. doInBackground
                        // then moves on to fiction, where the same check applies.
                        if (mContext.isFinishing()) {
                            return;
                        }
                        FavouriteUtil.favoriteMusic(context, values);
                    }

                } catch (JSONException e) {
                    // A JSON error, including one from a null array entry, abandons the remaining
                    // songs; earlier ones stay stored.
                    e.printStackTrace();
                }
            }

        }

    }
}
