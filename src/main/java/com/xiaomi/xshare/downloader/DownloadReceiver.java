/*
 * Receiver for download broadcasts. It supplies this app's notifier and handles one action itself
 * by showing a toast with the paused-task count. Every other action goes to the parent receiver.
 */
package com.xiaomi.xshare.downloader;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.xiaomi.xshare.R;

public class DownloadReceiver extends com.xiaomi.common2.downloadmanager.DownloadReceiver {

    protected static final String ACTION_COMPLETED = "android.intent.action.DOWNLOAD_COMPLETED";
    protected static final boolean LOGX = false;
    @Override
    public DownloadNotification getDownloadNotifier(Context context) {
        // Creates a new notifier on each call, so its tracked notifications are not shared with
        // the service's instance.
        return new DownloadNotification(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("android.intent.action.DOWNLOAD_ALL_PAUSED_WIFI_DISCONNECTED")) {
            // The count defaults to 0 when the extra is missing, and no toast is shown unless it
            // is positive.
            int pausedCount = intent.getIntExtra("common2/downloadmanager/paused_task_count", 0);
            if (pausedCount > 0) {
                String str = context.getText(R.string.download_info_count_paused_tasks_wifi_connected).toString();
                str = String.format(str, pausedCount);
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onReceive(context, intent);
        }
    }
}
