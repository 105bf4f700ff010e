// Stand-in for the maker's download manager library (com.xiaomi.common2.downloadmanager), written from the app's callers: the service that downloads the table's rows.
package com.xiaomi.common2.downloadmanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads every unfinished row with control 0 over HTTP, within the AppSettings limits (in all
 * and per host), into the row's _data (the partial file), which on success is renamed to
 * appointname in the same folder and becomes _data. The table and the notifier are touched on
 * the main thread only; each transfer runs on a worker thread and reports back through a Handler.
 * A change to the table (a new row, control set, a row deleted) schedules again, so a running
 * service needs no new start command.
 */
public abstract class DownloadService extends Service {
    private static final String TAG = "common2/downloadmanager";
    private static final String ACTION_PAUSED_WIFI_DISCONNECTED = "android.intent.action.DOWNLOAD_ALL_PAUSED_WIFI_DISCONNECTED";
    private static final String EXTRA_PAUSED_TASK_COUNT = "common2/downloadmanager/paused_task_count";
    private static final long PROGRESS_INTERVAL = 500;
    private static final int TIMEOUT = 15000;

    private static final int RUN = 0;
    private static final int STOP_PAUSE = 1;
    private static final int STOP_DELETED = 2;
    private static final int STOP_QUIT = 3;

    private Handler mHandler;
    private final HashMap<Long, Task> mTasks = new HashMap<Long, Task>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private ContentObserver mObserver;
    private BroadcastReceiver mConnectivityReceiver;
    private int mLastStartId;

    protected abstract DownloadNotification getDownloadNotifier();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                schedule();
            }
        };
        getContentResolver().registerContentObserver(AppSettings.getDownloadProviderContentUri(), true, mObserver);
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isInitialStickyBroadcast()) {
                    pauseIfWifiLost();
                }
            }
        };
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        schedule();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        unregisterReceiver(mConnectivityReceiver);
        mHandler.removeCallbacksAndMessages(null);
        for (Task task : mTasks.values()) {
            task.mStop = STOP_QUIT;
        }
        mTasks.clear();
        mExecutor.shutdown();
        super.onDestroy();
    }

    private static Uri rowUri(long id) {
        return ContentUris.withAppendedId(AppSettings.getDownloadProviderContentUri(), id);
    }

    /**
     * Stops the transfers whose rows were paused or deleted, starts waiting rows while the limits
     * allow and marks the others queued; stops the service when nothing is left to run.
     */
    private void schedule() {
        Cursor c = getContentResolver().query(AppSettings.getDownloadProviderContentUri(),
                new String[]{"_id", "uri", "_data", "appointname", "status", "control", "current_bytes", "current_elapsed_time"},
                Downloads.UNFINISHED, Downloads.UNFINISHED_ARGS, "_id");
        if (c == null) {
            return;
        }
        HashSet<Long> seen = new HashSet<Long>();
        ArrayList<Task> waiting = new ArrayList<Task>();
        ArrayList<Integer> waitingStatus = new ArrayList<Integer>();
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                Task task = mTasks.get(id);
                if (task != null) {
                    seen.add(id);
                    if (c.getInt(5) != 0 && task.mStop == RUN) {
                        task.mStop = STOP_PAUSE;
                    }
                } else if (c.getInt(5) == 0) {
                    waiting.add(new Task(id, c.getString(1), c.getString(2), c.getString(3), c.getLong(6), c.getLong(7)));
                    waitingStatus.add(c.getInt(4));
                }
            }
        } finally {
            c.close();
        }
        // A row removed under a running transfer changes what the notifier draws, too.
        boolean changed = false;
        for (Task task : mTasks.values()) {
            if (!seen.contains(task.mId) && task.mStop != STOP_DELETED) {
                task.mStop = STOP_DELETED;
                changed = true;
            }
        }

        for (int i = 0; i < waiting.size(); i++) {
            Task task = waiting.get(i);
            int status;
            if (mTasks.size() < AppSettings.getMaxConcurrentDownloadingTasks()
                    && countTasksOnHost(task.mHost) < AppSettings.getMaxDownloadingTasksPerDomain()) {
                status = Downloads.STATUS_RUNNING;
                mTasks.put(task.mId, task);
                mExecutor.execute(task);
            } else {
                status = Downloads.STATUS_QUEUED;
            }
            if (status != waitingStatus.get(i)) {
                ContentValues values = new ContentValues();
                values.put("status", status);
                values.put("lastmod", System.currentTimeMillis());
                getContentResolver().update(rowUri(task.mId), values, null, null);
                changed = true;
            }
        }
        if (changed) {
            getDownloadNotifier().updateAll();
        }
        if (mTasks.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }

    private int countTasksOnHost(String host) {
        int n = 0;
        for (Task task : mTasks.values()) {
            if (task.mHost.equals(host)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Main thread: writes a transfer's progress, or its end when status is not RUNNING, then runs
     * the notifier. Reports of a deleted row are dropped.
     */
    private void onTaskReport(Task task, int status, long bytes, long total, long elapsed, String finalPath) {
        if (task.mStop == STOP_QUIT) {
            return;
        }
        boolean done = status != Downloads.STATUS_RUNNING;
        if (done && mTasks.get(task.mId) == task) {
            mTasks.remove(task.mId);
        }
        if (task.mStop != STOP_DELETED) {
            ContentValues values = new ContentValues();
            values.put("current_bytes", bytes);
            values.put("total_bytes", total);
            values.put("current_elapsed_time", elapsed);
            values.put("lastmod", System.currentTimeMillis());
            if (done) {
                values.put("status", status);
            }
            if (finalPath != null) {
                values.put("_data", finalPath);
            }
            getContentResolver().update(rowUri(task.mId), values, null, null);
            getDownloadNotifier().updateAll();
        }
        if (done) {
            schedule();
        }
    }

    private void pauseIfWifiLost() {
        if (!AppSettings.getPauseDownloadWhenWifiDisconnected()) {
            return;
        }
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("control", 1);
        int paused = getContentResolver().update(AppSettings.getDownloadProviderContentUri(), values,
                "control = ? AND (" + Downloads.UNFINISHED + ")",
                DatabaseUtils.appendSelectionArgs(new String[]{"0"}, Downloads.UNFINISHED_ARGS));
        if (paused > 0) {
            Intent intent = new Intent(ACTION_PAUSED_WIFI_DISCONNECTED);
            intent.setClassName(AppSettings.getAppPackageName(), AppSettings.getDownloadReceiverClassName());
            intent.putExtra(EXTRA_PAUSED_TASK_COUNT, paused);
            sendBroadcast(intent);
        }
    }

    /** One transfer, run on a worker thread; mStop is set from the main thread. */
    private final class Task implements Runnable {
        final long mId;
        final String mUrl;
        final String mPartialPath;
        final String mAppointName;
        final String mHost;
        final long mResumeFrom;
        final long mElapsedBefore;
        volatile int mStop = RUN;

        Task(long id, String url, String partialPath, String appointName, long resumeFrom, long elapsedBefore) {
            mId = id;
            mUrl = url;
            mPartialPath = partialPath;
            mAppointName = appointName;
            mResumeFrom = resumeFrom;
            mElapsedBefore = elapsedBefore;
            String host = "";
            try {
                host = String.valueOf(new URL(url).getHost());
            } catch (IOException e) {
                Log.w(TAG, "bad url " + url);
            }
            mHost = host;
        }

        private void report(final int status, final long bytes, final long total, final long elapsed, final String finalPath) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTaskReport(Task.this, status, bytes, total, elapsed, finalPath);
                }
            });
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            File partial = new File(mPartialPath);
            long bytes = mResumeFrom > 0 && partial.isFile() ? partial.length() : 0;
            long total = -1;
            int status;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                if (bytes > 0) {
                    conn.setRequestProperty("Range", "bytes=" + bytes + "-");
                }
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK || (code == HttpURLConnection.HTTP_PARTIAL && bytes > 0)) {
                    if (code == HttpURLConnection.HTTP_OK) {
                        bytes = 0;
                    }
                    long length = conn.getContentLengthLong();
                    total = length < 0 ? -1 : bytes + length;
                    status = transfer(conn.getInputStream(), partial, bytes, total, start);
                    bytes = partial.length();
                } else {
                    status = code >= 400 && code < 600 ? code : Downloads.STATUS_UNHANDLED_HTTP_CODE;
                }
            } catch (IOException e) {
                Log.w(TAG, "download " + mUrl + " failed", e);
                status = Downloads.STATUS_HTTP_DATA_ERROR;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            String finalPath = null;
            if (status == Downloads.STATUS_RUNNING) {
                // stopped from the main thread: paused keeps the partial file, deleted drops it
                if (mStop == STOP_DELETED) {
                    partial.delete();
                }
                status = Downloads.STATUS_PAUSED;
            } else if (status == Downloads.STATUS_SUCCESS) {
                File target = new File(partial.getParentFile(), mAppointName);
                target.delete();
                if (partial.renameTo(target)) {
                    finalPath = target.getAbsolutePath();
                    // the media scanner files it, so that media pickers find the download
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
                } else {
                    status = Downloads.STATUS_FILE_ERROR;
                }
            }
            if (status >= 400) {
                partial.delete();
                bytes = 0;
            }
            report(status, bytes, total, mElapsedBefore + System.currentTimeMillis() - start, finalPath);
        }

        /** Copies the body into the partial file; the status of the transfer, or RUNNING when stopped. */
        private int transfer(InputStream in, File partial, long bytes, long total, long start) throws IOException {
            FileOutputStream out;
            try {
                partial.getParentFile().mkdirs();
                out = new FileOutputStream(partial, bytes > 0);
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "can't write " + partial, e);
                in.close();
                return Downloads.STATUS_FILE_ERROR;
            }
            try {
                byte[] buffer = new byte[8192];
                long lastReport = System.currentTimeMillis();
                int n;
                while (mStop == RUN && (n = in.read(buffer)) != -1) {
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        Log.w(TAG, "can't write " + partial, e);
                        return Downloads.STATUS_FILE_ERROR;
                    }
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        report(Downloads.STATUS_RUNNING, bytes, total, mElapsedBefore + now - start, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (mStop != RUN) {
                return Downloads.STATUS_RUNNING;
            }
            return total < 0 || bytes == total ? Downloads.STATUS_SUCCESS : Downloads.STATUS_HTTP_DATA_ERROR;
        }
    }
}
