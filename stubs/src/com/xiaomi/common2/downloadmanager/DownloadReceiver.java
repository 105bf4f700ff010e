// Stand-in for the maker's download manager library (com.xiaomi.common2.downloadmanager), written from the app's callers: the notification actions.
package com.xiaomi.common2.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * DOWNLOAD_HIDE and DOWNLOAD_LIST (data = the row's Uri) take the finished row out of the
 * notifier's completed pass and remove its notification; DOWNLOAD_COMPLETED runs the notifier.
 */
public abstract class DownloadReceiver extends BroadcastReceiver {
    public abstract DownloadNotification getDownloadNotifier(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.DOWNLOAD_HIDE".equals(action)
                || "android.intent.action.DOWNLOAD_LIST".equals(action)) {
            Uri row = intent.getData();
            if (row != null) {
                ContentValues values = new ContentValues();
                values.put("visibility", 0);
                context.getContentResolver().update(row, values, null, null);
                getDownloadNotifier(context).cancel((int) ContentUris.parseId(row));
            }
        } else if ("android.intent.action.DOWNLOAD_COMPLETED".equals(action)) {
            getDownloadNotifier(context).updateAll();
        }
    }
}
