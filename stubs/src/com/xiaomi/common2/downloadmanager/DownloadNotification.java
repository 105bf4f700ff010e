// Stand-in for the maker's download manager library (com.xiaomi.common2.downloadmanager), written from the app's callers: what the service and receiver call on the app's notifier.
package com.xiaomi.common2.downloadmanager;

/**
 * updateAll is called on the main thread after every change of the downloads table that the
 * service makes; it draws notifications and handles finished rows.
 */
public abstract class DownloadNotification {
    public abstract void cancel(int id);

    public abstract void cancelAll();

    public abstract void updateAll();
}
