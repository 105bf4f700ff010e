/*
 * Reads and writes app settings in the default SharedPreferences. Each setting has a public key
 * constant, a save method that writes with a synchronous commit, and a getter that supplies a
 * default when the key is absent. The settings cover an automatic change feature (selection,
 * switch, index, interval and a first-use marker) and the automatic download of albums and lyrics
 * with and without wifi.
 */
package com.xiaomi.xshare.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.xiaomi.xshare.R;

public class XShareSettings {
    public static final String AUTO_CHANGE_SELECT_PREFERENCE =
            "auto_change_select_preference";
    /**
     * The default selection 5 is also used as the index into the interval resource array when no
     * interval has been saved.
     */
    public static final int DEFAULT_AUTO_CHANGE_SELECT =
            5;
    public static void saveAutoChangeSelectStatus(Context context, int select) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = data.edit();

        edit.putInt(AUTO_CHANGE_SELECT_PREFERENCE, select);

        // commit writes to storage before returning; its boolean result is discarded here and in
        // every other save method.
        edit.commit();
    }

    public static int getAutoChangeSelectStatus(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        return data.getInt(AUTO_CHANGE_SELECT_PREFERENCE,
                DEFAULT_AUTO_CHANGE_SELECT);
    }

    public static final String AUTO_CHANGE_SWITCH_PREFERENCE =
            "auto_change_switch_preference";
    /**
     * The switch reads as off until saveAutoChangeSwitchStatus stores a value.
     */
    public static final boolean DEFAULT_AUTO_CHANGE_SWITCH =
            false;
    public static void saveAutoChangeSwitchStatus(Context context, boolean selected) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = data.edit();

        edit.putBoolean(AUTO_CHANGE_SWITCH_PREFERENCE, selected);

        edit.commit();
    }

    public static boolean getAutoChangeSwitchStatus(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        return data.getBoolean(AUTO_CHANGE_SWITCH_PREFERENCE,
                DEFAULT_AUTO_CHANGE_SWITCH);
    }

    public static final String AUTO_CHANGE_INDEX_PREFERENCE =
            "auto_change_index_preference";
    public static void saveAutoChangeIndexStatus(Context context,
            int index) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = data.edit();

        edit.putInt(AUTO_CHANGE_INDEX_PREFERENCE, index);

        edit.commit();
    }
    public static int getAutoChangeIndexStatus(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        return data.getInt(AUTO_CHANGE_INDEX_PREFERENCE,
                0);
    }

    public static final String AUTO_CHANGE_INTERVAL_PREFERENCE =
            "auto_change_interval_preference";
    public static void saveAutoChangeIntervalStatus(Context context,
            long interval) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = data.edit();

        // The interval is stored as a long to match getLong in getAutoChangeIntervalStatus;
        // storing the same key with another type would make that read throw ClassCastException.
        edit.putLong(AUTO_CHANGE_INTERVAL_PREFERENCE, interval);

        edit.commit();
    }
    public static long getAutoChangeIntervalStatus(Context context) {
        // The default interval is not a constant but element DEFAULT_AUTO_CHANGE_SELECT (index 5)
        // of the wallpaper_select_type_long integer resource, so that array needs at least six
        // entries. A saved value always takes precedence over it.
        int[] selects = context.getResources().getIntArray(R.array.wallpaper_select_type_long);
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        return data.getLong(AUTO_CHANGE_INTERVAL_PREFERENCE,
                selects[DEFAULT_AUTO_CHANGE_SELECT]);
    }

    public static final String AUTO_CHANGE_FIRST_PREFERENCE =
            "auto_change_first_preference";
    /**
     * Returns true only when the preference store lacks the key, and writes the key so that later
     * calls return false. The stored value false is never read, because only the key's presence is
     * checked.
     */
    public static boolean isFirstAutoChangeStatus(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        boolean ret = data.contains(AUTO_CHANGE_FIRST_PREFERENCE);
        if (!ret) {
            Editor edit = data.edit();
            edit.putBoolean(AUTO_CHANGE_FIRST_PREFERENCE, false);
            edit.commit();
            return true;
        }
        return false;
    }

    public static final String AUTO_DOWNLOAD_ALBUM_IN_NO_WIFI =
            "auto_download_album_no_wifi_preference";
    /**
     * These key strings are the stored preference names, so renaming one leaves values already
     * saved under the old name unread.
     */
    public static final String AUTO_DOWNLOAD_ALBUM_IN__WIFI =
            "auto_download_album_wifi_preference";
    public static final String AUTO_DOWNLOAD_LYRIC_IN_NO_WIFI =
            "auto_download_no_wifi_lyric_preference";
    public static final String AUTO_DOWNLOAD_LYRIC_IN_WIFI =
            "auto_download_wifi_lyric_preference";

    /**
     * Album download defaults to off without wifi and on with wifi, while both lyric settings
     * default to on.
     */
    public static boolean isAutoDownloadAlbumInNoWifi(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        return data.getBoolean(AUTO_DOWNLOAD_ALBUM_IN_NO_WIFI, false);
    }

    public static boolean isAutoDownloadAlbumInWifi(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        return data.getBoolean(AUTO_DOWNLOAD_ALBUM_IN__WIFI, true);
    }

    public static void saveAutoDownloadAlbumInNoWifi(Context context, boolean auto) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = data.edit();

        edit.putBoolean(AUTO_DOWNLOAD_ALBUM_IN_NO_WIFI, auto);

        edit.commit();
    }

    public static void saveAutoDownloadAlbumInWifi(Context context, boolean auto) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = data.edit();

        edit.putBoolean(AUTO_DOWNLOAD_ALBUM_IN__WIFI, auto);

        edit.commit();
    }

    public static boolean isAutoDownloadLyricInNoWifi(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        return data.getBoolean(AUTO_DOWNLOAD_LYRIC_IN_NO_WIFI, true);
    }

    public static boolean isAutoDownloadLyricInWifi(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        return data.getBoolean(AUTO_DOWNLOAD_LYRIC_IN_WIFI, true);
    }

    public static void saveAutoDownloadLyricInNoWifi(Context context, boolean auto) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = data.edit();

        edit.putBoolean(AUTO_DOWNLOAD_LYRIC_IN_NO_WIFI, auto);

        edit.commit();
    }

    public static void saveAutoDownloadLyricInWifi(Context context, boolean auto) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Editor edit = data.edit();

        edit.putBoolean(AUTO_DOWNLOAD_LYRIC_IN_WIFI, auto);

        edit.commit();
    }
}
