/*
 * Keeps the device's numeric UNID as a cached value backed by the default SharedPreferences. It is
 * requested from the server through NetworkHelper when none is stored or the app version has
 * changed. The request sends version info from VersionManager and a random UUID that is generated
 * once and then persisted. The value 0 means "no UNID", so initilize and getUNID both rebuild it
 * whenever the cache is 0. initilize must run before getUNID, because only it sets the context
 * used for preferences and for the request.
 */
package com.xiaomi.xshare.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.LocalInfo;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.version_manager.VersionManager;

import java.util.UUID;

public class UNIDManager {
    public static final String TAG = UNIDManager.class.getName();

    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    private static UNIDManager sInstance = new UNIDManager();

    private Context mContext;
    private int mUNID;
    private static final String XSHARE_UNID = "xshare_unid";
    private static final String XSHARE_UUID = "xshare-debug-internal";

    public void initilize(Context context) {
        // Once a UNID is cached, later calls keep the first context and do nothing.
        if (mUNID == 0) {
            mContext = context;
            initializeUNID();
        }
    }

    /**
     * Both callers enter here only when mUNID is 0. After an update the stored value is reset to 0
     * and the cache stays 0, which forces a new request below.
     */
    private void initializeUNID() {
        VersionManager.instance().initilize(mContext);
        VersionManager.XShareVersionInfo previousVersion = VersionManager.instance()
                .getVersionInfo();

        if (previousVersion.isUpdated) {
            // If software has been updated, we should relogin.
            saveXShareUNID(mContext, 0);
        } else {
            mUNID = getXShareUNID(mContext);
        }

        if (mUNID == 0) {
            LocalInfo localInfo = new LocalInfo();
            localInfo.version = previousVersion.version;
            localInfo.product = previousVersion.product;
            localInfo.chanelNum = previousVersion.chanelNum;
            localInfo.uuid = getXShareRandomUUID(mContext);
            // If the server returns 0, it is stored as-is and the next getUNID call tries the
            // request again.
            mUNID = NetworkHelper.requestUNID(mContext, localInfo,
                    mContext.getString(R.string.url_domain));
            
            saveXShareUNID(mContext, mUNID);
        }
    }

    public int getUNID() {
        if (mUNID == 0) {
            initializeUNID();
        }
        return mUNID;
    }

    public static void saveXShareUNID(Context context, int unid) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putInt(XSHARE_UNID, unid);
        editor.commit();
    }

    public static int getXShareUNID(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                XSHARE_UNID, 0);
    }
    
    public static String getXShareRandomUUID(Context context) {
        String randomUUID = PreferenceManager.getDefaultSharedPreferences(context).getString(
                XSHARE_UUID, null);
        // The UUID is made at most once per preference store; later calls return the saved string.
        if (randomUUID == null) {
            randomUUID = UUID.randomUUID().toString();
            // we need to create new uuid
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                    context).edit();
            editor.putString(XSHARE_UUID, randomUUID);
            editor.commit();
        }
        return randomUUID;
    }
    
    /**
     * Replaces the stored UUID, the stored UNID and the cached value at once, without a server
     * request. Passing 0 makes the next getUNID request a new one.
     */
    public void overwriteIDs(Context context, String uuid, int unid) {
        mUNID = unid;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putString(XSHARE_UUID, uuid);
        editor.putInt(XSHARE_UNID, unid);
        editor.commit();
    }

    private UNIDManager() {
    }

    public static UNIDManager instance() {
        return sInstance;
    }
}
