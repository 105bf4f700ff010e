/*
 * Service that applies the app settings when its class loads and keeps one notifier for its
 * lifetime.
 */
package com.xiaomi.xshare.downloader;

public final class DownloadService extends com.xiaomi.common2.downloadmanager.DownloadService {

    static {
        AppSettings.ensureAppSettingsInitialized();
    }

    private DownloadNotification mNotifier;

    @Override
    protected com.xiaomi.common2.downloadmanager.DownloadNotification getDownloadNotifier() {
        return mNotifier;
    }

    @Override
    public void onCreate() {
        // Created before super.onCreate() so getDownloadNotifier already returns it if the
        // parent's onCreate asks for it.
        mNotifier = new DownloadNotification(this);

        super.onCreate();
    }
}
