// Stand-in for the maker's download manager library (com.xiaomi.common2.downloadmanager), written from the app's callers: its settings.
package com.xiaomi.common2.downloadmanager;

import android.content.Context;
import android.net.Uri;

/**
 * Set by the app's subclass in its static block. The Wi-Fi pause flag is kept in memory and in
 * shared preferences; loadSettings reads it back when the app's provider starts.
 */
public class AppSettings {
    private static final String PREFERENCES = "common2_downloadmanager";
    private static final String KEY_PAUSE_WHEN_WIFI_DISCONNECTED = "pause_download_when_wifi_disconnected";

    private static String sAppPackageName;
    private static String sDownloadReceiverClassName;
    private static String sDownloadServiceClassName;
    private static String sDownloadProviderAuthorities;
    private static int sMaxDownloadingTasksPerDomain = 1;
    private static int sMaxConcurrentDownloadingTasks = 1;
    private static boolean sPauseDownloadWhenWifiDisconnected;

    protected static void setAppPackageName(String name) {
        sAppPackageName = name;
    }

    protected static void setDownloadReceiverClassName(String name) {
        sDownloadReceiverClassName = name;
    }

    protected static void setDownloadServiceClassName(String name) {
        sDownloadServiceClassName = name;
    }

    protected static void setDownloadProviderAuthorities(String authorities) {
        sDownloadProviderAuthorities = authorities;
    }

    protected static void setMaxDownloadingTasksPerDomain(int max) {
        sMaxDownloadingTasksPerDomain = max;
    }

    protected static void setMaxConcurrentDownloadingTasks(int max) {
        sMaxConcurrentDownloadingTasks = max;
    }

    public static String getAppPackageName() {
        return sAppPackageName;
    }

    public static String getDownloadReceiverClassName() {
        return sDownloadReceiverClassName;
    }

    public static String getDownloadServiceClassName() {
        return sDownloadServiceClassName;
    }

    /** The table; a row is this Uri with its _id appended. */
    public static Uri getDownloadProviderContentUri() {
        return Uri.parse("content://" + sDownloadProviderAuthorities + "/downloads");
    }

    public static int getMaxDownloadingTasksPerDomain() {
        return sMaxDownloadingTasksPerDomain;
    }

    public static int getMaxConcurrentDownloadingTasks() {
        return sMaxConcurrentDownloadingTasks;
    }

    public static boolean getPauseDownloadWhenWifiDisconnected() {
        return sPauseDownloadWhenWifiDisconnected;
    }

    public static void setPauseDownloadWhenWifiDisconnected(Context context, boolean pause) {
        sPauseDownloadWhenWifiDisconnected = pause;
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PAUSE_WHEN_WIFI_DISCONNECTED, pause).commit();
    }

    public static void loadSettings(Context context) {
        sPauseDownloadWhenWifiDisconnected = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(KEY_PAUSE_WHEN_WIFI_DISCONNECTED, false);
    }
}
