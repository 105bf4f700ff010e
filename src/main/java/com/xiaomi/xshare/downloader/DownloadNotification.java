/*
 * Draws the status-bar notifications for the download provider and drives retries when downloads
 * end. updateAll first queries rows in progress and groups them by notification package into one
 * ongoing notification each, with a combined progress bar, cancelling the ones no longer drawn. It
 * then walks finished rows that are still visible. Successes are hidden by setting their
 * visibility to 0. Failures either restart with the next candidate URL through DownloadInfoManager
 * or get a failure notification, after which the registered callback receives the final status.
 * mNotifications carries the set of ongoing notifications from one pass to the next.
 */
package com.xiaomi.xshare.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

import com.xiaomi.common2.downloadmanager.Downloads;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.DownloadRunningTasksActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class DownloadNotification extends com.xiaomi.common2.downloadmanager.DownloadNotification {
    /**
     * Accumulates one package's in-progress rows: summed byte counts, a running row count, and
     * only the first two titles for display.
     */
    static class NotificationItem {
        int mId;

        String mPackageName;

        int mTotalCurrent = 0;
        int mTotalTotal = 0;
        int mTitleCount = 0;
        String[] mTitles = new String[2];

        void addItem(String title, int currentBytes, int totalBytes) {
            mTotalCurrent += currentBytes;
            // -1 means unknown.
            if (totalBytes <= 0 || mTotalTotal == -1) {
                mTotalTotal = -1;
            } else {
                mTotalTotal += totalBytes;
            }

            // Titles past the second are only counted; mTitleCount keeps growing so the extras
            // text can say how many were left out.
            if (mTitleCount < 2) {
                mTitles[mTitleCount] = title;
            }

            ++mTitleCount;
        }
    }

    private Context mContext;
    private NotificationManager mNotificationMgr;
    /**
     * Ongoing notifications drawn by the last active pass, keyed by notification package; compared
     * against the next pass to cancel stale ones.
     */
    private HashMap<String, NotificationItem> mNotifications;

    public DownloadNotification(Context context) {
        mContext = context;
        mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifications = new HashMap<String, NotificationItem>();
    }

    @Override
    public void cancel(int id) {
        mNotificationMgr.cancel(id);
    }

    @Override
    public void cancelAll() {
        // Cancels only the ids stored in mNotifications; failure notifications posted under their
        // own row ids are not touched here.
        Collection<NotificationItem> values = mNotifications.values();
        for (NotificationItem item : values) {
            mNotificationMgr.cancel(item.mId);
        }

        mNotifications.clear();
    }

    @Override
    public void updateAll() {
        updateActiveNotification();

        // Also update notifications for completed downloads.
        updateCompletedNotification();
    }

    private void updateActiveNotification() {
        // Collect the "queued for download" count of each package.
        HashMap<String, Integer> package2queuesize = new HashMap<String, Integer>();

        // Per-package items built by this pass; they replace mNotifications at the end.
        HashMap<String, NotificationItem> tmp = new HashMap<String, NotificationItem>();

        // Counts the rows whose status equals -100 for each notification package; each such count
        // becomes one extra line in that package's notification.
        Cursor cInQueue = mContext.getContentResolver().query(
                AppSettings.getDownloadProviderContentUri(),
                new String[]{"_id", "notificationpackage", "control"},
                "(status == '-100')",
                null, "_id");

        if (cInQueue != null) {
            cInQueue.moveToFirst();
            while (!cInQueue.isAfterLast()) {
                String packageName = cInQueue.getString(1);

                if (package2queuesize.containsKey(packageName)) {
                    package2queuesize.put(packageName, package2queuesize.get(packageName) + 1);
                } else {
                    package2queuesize.put(packageName, 1);
                }

                cInQueue.moveToNext();
            }
            cInQueue.close();
        }


        // Selects rows with status from 100 to 199 whose visibility is null, 0 or 1, ordered by
        // _id, so the lowest id in each package comes first.
        Cursor c = mContext.getContentResolver().query(
                AppSettings.getDownloadProviderContentUri(), new String[]{
                        "_id",
                        "title",
                        "description",
                        "notificationpackage",
                        "notificationclass",
                        "current_bytes",
                        "total_bytes",
                        "status",
                        "_data",
                        "control"
                }, "(status >= '100')"
                        + " AND (status <= '199')"
                        + " AND (visibility IS NULL OR visibility == '0' OR visibility == '1')",
                null, "_id");

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String packageName = c.getString(3);
                int totalBytes = c.getInt(6);
                int currentBytes = c.getInt(5);

                String title = c.getString(1);
                if (title == null || title.length() == 0) {
                    // Blank titles fall back to a localized placeholder so the joined title never
                    // shows an empty name.
                    title = mContext.getResources().getString(R.string.download_unknown_title);
                }

                if (tmp.containsKey(packageName)) {
                    tmp.get(packageName).addItem(title, currentBytes, totalBytes);
                } else {
                    NotificationItem item = new NotificationItem();

                    // The package's notification id is the _id of its first row in _id order, so
                    // it changes when that row leaves the active set.
                    item.mId = c.getInt(0);
                    item.mPackageName = packageName;
                    item.addItem(title, currentBytes, totalBytes);

                    tmp.put(packageName, item);
                }


                c.moveToNext();
            }

            c.close();
        }

        // When download is in state of PENDING, insert a empty progress.
        {
            Iterator<String> iterator = package2queuesize.keySet().iterator();
            while (iterator.hasNext()) {
                String packageName = iterator.next();

                // Queued rows are added only to packages that also have an active row; a package
                // with only queued rows gets no notification. The line counts as a title and adds
                // 0 of 100 bytes, so a known total grows by 100; e.g. 40 of 200 becomes 40 of 300.
                if (package2queuesize.get(packageName) > 0) {
                    if (tmp.containsKey(packageName)) {
                        tmp.get(packageName).addItem(
                                String.format(mContext.getText(R.string.downloading_queue_size).toString(), package2queuesize.get(packageName)),
                                0,
                                100
                        );
                    }
                }
            }
        }

        // Build the ActiveNotification
        {
            Iterator<NotificationItem> iterator = tmp.values().iterator();
            while (iterator.hasNext()) {
                NotificationItem item = iterator.next();

                Notification n = new Notification();
                n.icon = android.R.drawable.stat_sys_download;

                // The ongoing flag keeps the user from clearing the notification while downloads
                // run.
                n.flags |= Notification.FLAG_ONGOING_EVENT;

                RemoteViews expandedView = new RemoteViews(
                        AppSettings.getAppPackageName(),
                        R.layout.status_bar_ongoing_event_progress_bar
                );

                // With three titles A, B, C the text becomes A, the separator, B, then the extras
                // string formatted with 1, and the notification number is 3.
                StringBuilder title = new StringBuilder(item.mTitles[0]);
                if (item.mTitleCount > 1) {
                    // Add the second title
                    title.append(mContext.getString(R.string.notification_filename_separator));
                    title.append(item.mTitles[1]);

                    // Show the number of titles
                    n.number = item.mTitleCount;

                    if (item.mTitleCount > 2) {
                        String remaining = mContext.getString(R.string.notification_filename_extras, Integer.valueOf(item.mTitleCount - 2));
                        title.append(remaining);
                    }
                }

                // Use custom layout.
                expandedView.setTextViewText(R.id.statusbar_downloader_title, title);
                // A total of -1 switches the bar to indeterminate mode.
                expandedView.setProgressBar(
                        R.id.statusbar_downloader_progress_bar,
                        item.mTotalTotal,
                        item.mTotalCurrent,
                        item.mTotalTotal == -1
                );
                expandedView.setTextViewText(
                        R.id.statusbar_downloader_progress_text,
                        getDownloadingText(item.mTotalTotal, item.mTotalCurrent)
                );
                expandedView.setImageViewResource(
                        R.id.statusbar_downloader_appicon,
                        android.R.drawable.stat_sys_download
                );
                n.contentView = expandedView;

                // Launch the DownloadRunningTasksActivity when the user clicks the snippet.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(
                        AppSettings.getAppPackageName(),
                        DownloadRunningTasksActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
                n.contentIntent = contentIntent;

                // Notifying again with the same id replaces the package's previous notification
                // instead of adding another one.
                mNotificationMgr.notify(item.mId, n);
            }
        }

        // With no active rows, the earlier ongoing notifications are cancelled. Otherwise those
        // that this pass no longer draws are cancelled, and the tracked set is replaced.
        if (tmp.isEmpty()) {
            cancelAll();
        } else {
            for (NotificationItem old : mNotifications.values()) {
                NotificationItem now = tmp.get(old.mPackageName);
                // A changed id means the lowest-id row for that package is no longer active, so
                // the old notification is cancelled while the new id is drawn.
                if (now == null || now.mId != old.mId) {
                    mNotificationMgr.cancel(old.mId);
                }
            }
            mNotifications.clear();
            mNotifications.putAll(tmp);
        }
    }

    private void updateCompletedNotification() {
        // Picks rows with status 200 or above that are still marked visibility 1; a success is
        // hidden below so later passes skip it.
        Cursor c = mContext.getContentResolver().query(
                AppSettings.getDownloadProviderContentUri(), new String[]{
                        "_id",
                        "title",
                        "status",
                        "uri",
                        "subdirectory",
                        "appointname",
                        "lastmod"
                }, // select
                "status >= '200'"
                        + " AND visibility == '1'", // where
                null, // where args
                "_id"); // order

        if (c != null) {
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int statusColIndex = c.getColumnIndexOrThrow("status");
                    int statusCode = c.getInt(statusColIndex);

                    int subDirectoryIndex = c.getColumnIndex("subdirectory");
                    int appointNameIndex = c.getColumnIndex("appointname");
                    // The subdirectory and appoint name are passed unchanged to a retry and to the
                    // callback registry.
                    String subDirectory = c.getString(subDirectoryIndex);
                    String appointName = c.getString(appointNameIndex);

                    boolean isStopDownload = true;// false once the download was restarted with the next candidate url
                    if (Downloads.isStatusSuccess(statusCode)) {
                        updateSuccessNotification(c);
                    } else {
                        // Status 492 skips the retry and goes straight to the failure
                        // notification. Otherwise retryDownload is tried; when it restarts, the
                        // old row is deleted and neither a failure notification nor the callback
                        // is posted, so the caller only sees the outcome of the last attempt.
                        if (statusCode != 492 && DownloadInfoManager.retryDownload(mContext, subDirectory, appointName)) {
                            Uri contentUri = Uri.parse(AppSettings.getDownloadProviderContentUri() + "/" + c.getInt(c.getColumnIndex("_id")));
                            mContext.getContentResolver().delete(contentUri, null, null);
                            isStopDownload = false;
                        }
                        if(isStopDownload) {
                            updateFailedNotification(c);
                        }
                    }

                    // On success these calls post the success code and drop the candidates. When
                    // retries ran out, retryDownload has already removed both entries and posted
                    // 490, so they find nothing. With status 492 they post 492.
                    if (isStopDownload) {
                        DownloadInfoManager.unregisterDownloadCandidateUrlList(appointName);
                        DownloadInfoManager.postAndUnregisterDownloadAction(appointName, statusCode);
                    }
                    c.moveToNext();

                }
            } finally {
                // Closed in finally so an exception from a retry or a column lookup does not leak
                // the cursor.
                c.close();
            }
        }
    }

    /**
     * Setting visibility to 0 takes the row out of the completed query's filter, so a success is
     * handled once.
     */
    private void updateSuccessNotification(Cursor c) {
        int id = c.getInt(c.getColumnIndex("_id"));

        Uri contentUri = Uri.parse(AppSettings.getDownloadProviderContentUri() + "/" + id);
        ContentValues values = new ContentValues();
        values.put("visibility", Integer.valueOf(0));
        mContext.getContentResolver().update(contentUri, values, null, null);
    }

    private void updateFailedNotification(Cursor c) {
        if (c != null) {
            // Posts a failure notification under the row's _id, dated by its lastmod value.
            Notification n = new Notification();
            n.icon = android.R.drawable.stat_sys_download_done;

            // Expanded notification title.
            String title = c.getString(c.getColumnIndex("title"));
            if (title == null || title.length() == 0) {
                title = mContext.getResources().getString(R.string.download_unknown_title);
            }

            // Expanded notification text.
            Uri contentUri = Uri.parse(AppSettings.getDownloadProviderContentUri() + "/" + c.getInt(c.getColumnIndex("_id")));

            String caption;
            int statusColIndex = c.getColumnIndexOrThrow("status");
            int statusCode = c.getInt(statusColIndex);
            // Status 492 gets its own caption; any other code gets the generic failure text.
            if (statusCode == 492) {
                caption = mContext.getResources().getString(R.string.notification_download_failed_with_sdcard);
            } else {
                caption = mContext.getResources().getString(R.string.notification_download_failed);
            }


            // Clicking the notification sends the list action to the receiver
            Intent intent = new Intent("android.intent.action.DOWNLOAD_LIST");
            intent.setClassName(
                    AppSettings.getAppPackageName(),
                    AppSettings.getDownloadReceiverClassName());
            intent.setData(contentUri);
            n.setLatestEventInfo(mContext, title, caption, PendingIntent.getBroadcast(mContext, 0, intent, 0));



            // Dismissing the notification sends the hide action for the same row URI to the
            // receiver.
            Intent intentHide = new Intent("android.intent.action.DOWNLOAD_HIDE");
            intentHide.setClassName(
                    AppSettings.getAppPackageName(),
                    AppSettings.getDownloadReceiverClassName());
            intentHide.setData(contentUri);
            // Both broadcasts use request code 0 but differ in action, so the two PendingIntents
            // stay distinct.
            n.deleteIntent = PendingIntent.getBroadcast(mContext, 0, intentHide, 0);


            n.when = c.getLong(c.getColumnIndex("lastmod"));
            int id = c.getInt(c.getColumnIndex("_id"));
            mNotificationMgr.notify(id, n);
        }
    }

    private String getDownloadingText(long totalBytes, long currentBytes) {
        if (totalBytes <= 0) {
            return "";
        }
        // The parameters are long, so current*100 is computed in long arithmetic; e.g. 50 of 200
        // gives 25%, and a zero or unknown total returns empty text before any division.
        long progress = currentBytes * 100 / totalBytes;
        StringBuilder sb = new StringBuilder();
        sb.append(progress);
        sb.append('%');
        return sb.toString();
    }
}
