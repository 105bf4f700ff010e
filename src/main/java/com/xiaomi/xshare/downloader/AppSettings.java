/*
 * Configures the parent download-manager settings for this app in a static initializer: package
 * name, receiver and service class names, provider authority, and a limit of one running download
 * per domain and in total.
 */
package com.xiaomi.xshare.downloader;

import android.util.Log;

public final class AppSettings extends com.xiaomi.common2.downloadmanager.AppSettings {

    static {
        Log.d("common2/downloadmanager", "Initializing AppSettings");

        setAppPackageName("com.xiaomi.xshare");
        setDownloadReceiverClassName("com.xiaomi.xshare.downloader.DownloadReceiver");
        setDownloadServiceClassName("com.xiaomi.xshare.downloader.DownloadService");
        setDownloadProviderAuthorities("xshare_downloads");
        //同时运行的下载任务数量
        setMaxDownloadingTasksPerDomain(1);
        setMaxConcurrentDownloadingTasks(1);
    }

    /**
     * Any call to this static method forces class initialization, which runs the static block
     * above once.
     */
    public static void ensureAppSettingsInitialized() {
        // just call this method to ensure AppSettings class to be initialized

        Log.d("common2/downloadmanager", "AppSettings should has been Initialized");
    }

}
