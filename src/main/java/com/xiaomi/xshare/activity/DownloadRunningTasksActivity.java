/*
 * Shows the download provider's queued and running tasks in a list, with a header row whose
 * buttons either delete every listed task or pause or resume them all; tapping a task row asks to
 * delete that task. onCreate opens one cursor, mTasksInQueue, which the adapter, the click
 * handlers and updateActionButtonStatus all share. A content observer, registered between onResume
 * and onPause, calls refresh to requery that cursor, recompute the header label and redraw.
 * Per-task pause and resume only write the control column through the content resolver, and the
 * change reaches the screen through that observer. Deleting all tasks runs on a background task
 * with the observer unregistered, which then registers it again and refreshes.
 */
package com.xiaomi.xshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.common2.downloadmanager.Downloads;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.downloader.AppSettings;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.downloader.DownloadProvider;

import java.io.File;

public class DownloadRunningTasksActivity extends Activity implements
        AdapterView.OnItemClickListener {

    /**
     * Assigned at the end of onCreate and attached to the header's cancel view each time getView
     * builds position 0.
     */
    private View.OnClickListener mDownloadCancelClickListener;

    private View.OnClickListener mDownloadStopOrStartClickListener;

    private static final int R_START_ID = R.string.download_start;

    private static final int R_STOP_ID = R.string.download_stop_all;

    /**
     * Label resource for the header's stop-or-start view; updateActionButtonStatus sets it and
     * getView reads it, so it is current only after a refresh.
     */
    private int mStartOrDownloadResId = R_STOP_ID;

    private ListView mContentView;

    private TasksAdapter mContentAdapter;

    /**
     * Single cursor owned by this activity: opened in onCreate, requeried by refresh and closed in
     * onDestroy. Its order by _id defines list positions, offset by one for the header row.
     */
    private Cursor mTasksInQueue;

    /**
     * The Handler is created during field initialization on the thread constructing the activity,
     * the main thread, so onChange and therefore refresh run there, where views and the cursor are
     * used.
     */
    private DownloadProviderContentObserver mObserver = new DownloadProviderContentObserver(
            new Handler());

    /**
     * True when at least one queued row has a control other than 1; decides whether the header
     * button pauses all tasks or resumes them.
     */
    private boolean mHasRunnableTask;

    /**
     * Set in onDestroy, including when the activity is destroyed for a configuration change.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadtasks_listview);
        // Selects rows whose status is -100, or from 100 to 199 with visibility null, 0 or 1,
        // ordered by _id. doDeleteAllTasks repeats the same selection so that deleting all removes
        // exactly the rows listed here; change both together.
        mTasksInQueue = getContentResolver().query(
                AppSettings.getDownloadProviderContentUri(),
                new String[] {
                        "_id",
                        "title",
                        "status",
                        "control",
                        "current_bytes",
                        "current_elapsed_time",
                        "total_bytes",
                        "entity",
                        "_data",
                        "appointname"
                },
                String.format("(%s) OR (%s)", "(status == '-100')",
                        "(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' OR visibility == '1')"),
                null,
                "_id");
        mContentView = (ListView) findViewById(R.id.download_tasks_listview);
        mContentAdapter = new TasksAdapter();
        mContentView.setAdapter(mContentAdapter);
        mContentView.setOnItemClickListener(this);
        // Needs the cursor above. Rows are laid out only after onCreate returns, so the two
        // listeners assigned below are already set when getView reads them.
        updateActionButtonStatus();
        TextView titleTextView = (TextView) findViewById(R.id.frame_title);
        titleTextView.setText(R.string.downloading_queue);
        mDownloadCancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comfirmAndDeleteAllTasks();
            }
        };

        mDownloadStopOrStartClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty queue the click does nothing.
                if (mTasksInQueue.getCount() != 0) {
                    // 1 pauses all tasks, 0 resumes them
                    int control = mHasRunnableTask ? 1 : 0;
                    DownloadProvider.updateAllDownloadTasksControl(DownloadRunningTasksActivity.this, control);
                }
            }
        };
    }

    /**
     * Non-cancelable confirmation: only the positive button starts doDeleteAllTasks, while the
     * negative one just dismisses the dialog.
     */
    private void comfirmAndDeleteAllTasks() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.download_cancel);
        builder.setCancelable(false).setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        doDeleteAllTasks();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void doDeleteAllTasks() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIcon(R.drawable.logo);
        String msg = getResources().getString(R.string.download_info_start_deleted_tasks);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog
                .show();
        // Stops the observer so that each per-row delete does not trigger a requery and redraw in
        // the middle of the loop; onPostExecute registers it again.
        getContentResolver().unregisterContentObserver(mObserver);
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // A separate cursor with the same selection as onCreate, queried on the worker
                // thread so the shared mTasksInQueue is not touched off the main thread.
                Cursor cursor = getContentResolver().query(AppSettings.getDownloadProviderContentUri(),
                        new String[] {
                                "_id",
                                "entity",
                                "_data",
                                "appointname"
                        },
                        String.format("(%s) OR (%s)", "(status == '-100')",
                                "(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' OR visibility == '1')"),
                        null,
                        "_id");
                // A null cursor returns -1, which onPostExecute treats like zero deletions: no
                // toast is shown.
                if (cursor == null) return -1;
                int counter = 0;
                try {
                    // Walks from the last row back to the first, and counter counts finished rows.
                    // For three rows the progress reports 1, 2 and 3, and the task returns 3. An
                    // empty cursor leaves moveToLast before the first row, so the body never runs
                    // and 0 is returned.
                    for (cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious(), counter++) {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        String localPath = cursor.getString(cursor.getColumnIndex("_data"));
                        String appointName = cursor.getString(cursor.getColumnIndex("appointname"));
                        // Removes the provider row, its local file and the actions registered
                        // under appointName through the shared static helper.
                        deleteDownloadTask(DownloadRunningTasksActivity.this, Uri.withAppendedPath(AppSettings.getDownloadProviderContentUri(), id), localPath, appointName);
                        publishProgress(counter + 1);
                    }
                } finally {
                    cursor.close();
                }
                return counter;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Runs on the main thread; the format string receives the number of rows deleted
                // so far.
                String text = String.format(getResources().getText(R.string.download_info_count_deleted_tasks).toString(), values[0]);
                dialog.setMessage(text);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // If the activity is finishing or destroyed, the observer stays unregistered and
                // no refresh is done.
                if (!isFinishing() && !mDestroyed) {
                    getContentResolver().registerContentObserver(
                            AppSettings.getDownloadProviderContentUri(), true, mObserver);
                    // Requeries after registering again, so the list shows every deletion even
                    // though no change notifications arrived during the loop.
                    refresh();
                    dialog.dismiss();
                    // Skips the toast both for 0 and for the -1 null-cursor result.
                    if (result > 0) {
                        String text = String.format(getResources().getText(R.string.download_info_count_deleted_tasks).toString(), result);
                        Toast.makeText(DownloadRunningTasksActivity.this, text, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is active only while resumed, so changes made while paused do not call
        // refresh.
        getContentResolver().registerContentObserver(
                AppSettings.getDownloadProviderContentUri(), true, mObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    protected void onDestroy() {
        // Set before the cursor is closed, so a delete-all task that finishes later sees it and
        // does not requery the closed cursor.
        mDestroyed = true;
        getContentResolver().unregisterContentObserver(mObserver);
        mTasksInQueue.close();
        super.onDestroy();
    }

    /**
     * Passes every change notification to refresh, including those for descendants of the content
     * URI, because it is registered with notifyForDescendants set to true.
     */
    private class DownloadProviderContentObserver extends ContentObserver {

        public DownloadProviderContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            refresh();
        }

    }

    /**
     * Adapter over mTasksInQueue with a header row at position 0. getItem and getItemId carry no
     * data, so onItemClick resolves a click by its position.
     */
    private class TasksAdapter extends BaseAdapter {

        private final Drawable mDrawableStopped;

        private final Drawable mDrawableWaiting;

        private final Drawable mDrawableRunning;

        /**
         * Bounds are set explicitly because setCompoundDrawables draws with each drawable's own
         * bounds; without them the icons would have zero size. All rows share these three
         * drawables.
         */
        public TasksAdapter() {
            Resources rs = getApplicationContext().getResources();
            Rect bounds = new Rect(0, 0, 30, 30);
            mDrawableStopped = rs.getDrawable(R.drawable.down_button_stopped);
            mDrawableWaiting = rs.getDrawable(R.drawable.down_button_waiting);
            mDrawableRunning = rs.getDrawable(R.drawable.down_button_running);
            mDrawableStopped.setBounds(bounds);
            mDrawableWaiting.setBounds(bounds);
            mDrawableRunning.setBounds(bounds);
        }

        @Override
        public int getCount() {
            // One extra row for the operation header
            int count = mTasksInQueue.getCount();
            // For example, 3 tasks give 4 rows, the header plus 3. An empty queue gives no rows at
            // all, header included.
            if (count > 0) {
                return count + 1;
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater factory = LayoutInflater.from(DownloadRunningTasksActivity.this);
            View view = convertView;
            // The header is inflated anew on every call instead of reusing convertView, and it
            // picks up the current label and both listeners.
            if (position == 0) {
                view = factory.inflate(R.layout.download_task_running_operation_item, parent, false);
                TextView textViewCancel = (TextView) view.findViewById(R.id.download_cancel);
                textViewCancel.setOnClickListener(mDownloadCancelClickListener);
                TextView textViewStopOrStart = (TextView) view.findViewById(R.id.download_stop_or_start);
                textViewStopOrStart.setText(mStartOrDownloadResId);
                textViewStopOrStart.setOnClickListener(mDownloadStopOrStartClickListener);
            } else {
                // Position 1 maps to cursor row 0.
                mTasksInQueue.moveToPosition(position - 1);
                // convertView may be a header view, so it is reused only when it carries the task
                // row's id.
                if (view == null || view.getId() != R.id.download_task_running_item_id) {
                    view = factory.inflate(R.layout.download_task_running_item, null);
                }
                TextView tv = (TextView) view.findViewById(R.id.download_task_item_title);
                String title = mTasksInQueue.getString(mTasksInQueue.getColumnIndex(
                        "title"));
                tv.setText(title);
                long totalBytes = mTasksInQueue.getLong(mTasksInQueue
                        .getColumnIndex("total_bytes"));
                long currentBytes = mTasksInQueue.getLong(mTasksInQueue
                        .getColumnIndex("current_bytes"));
                long currentElapsedTime = mTasksInQueue.getLong(mTasksInQueue
                        .getColumnIndex("current_elapsed_time"));
                int status = mTasksInQueue.getInt(mTasksInQueue
                        .getColumnIndex("status"));
                int controlStatus = mTasksInQueue.getInt(mTasksInQueue
                        .getColumnIndex("control"));
                int currentProgress = 0;
                // The percentage uses integer division: 500 of 2000 bytes gives 100*500/2000 = 25.
                // An unknown or zero total leaves 0.
                if (totalBytes > 0) {
                    if (currentBytes > 0) {
                        currentProgress = Long.valueOf(100 * currentBytes / totalBytes).intValue();
                    }
                }

                TextView textViewAction = (TextView) view.findViewById(R.id.download_task_item_action_text);
                boolean actionButtonClickable = true;

                // The order of checks matters. A nonzero control shows the row as suspended even
                // when its status is -100 or 190. Only otherwise do those two statuses show as
                // pending, with an action that cannot be clicked.
                if (Downloads.isStatusSuspended(status) || controlStatus != 0) {
                    ((TextView) view.findViewById(R.id.download_task_item_status_info)).setText(R.string.download_status_suspended);
                    textViewAction.setText(R.string.download_action_start);
                    textViewAction.setCompoundDrawables(null, mDrawableStopped, null, null);
                } else if (status == -100
                        || status == 190) {
                    ((TextView) view.findViewById(R.id.download_task_item_status_info)).setText(R.string.download_status_pending);
                    ((TextView) view.findViewById(R.id.download_task_item_action_text)).setText(R.string.download_action_waiting);
                    textViewAction.setCompoundDrawables(null, mDrawableWaiting, null, null);
                    actionButtonClickable = false;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getText(R.string.download_status_downloading));
                    sb.append(' ');
                    sb.append(currentProgress);
                    sb.append("% ");

                    // Shows current/total when both are known, only the total when no bytes have
                    // arrived yet, and no size when the total is unknown.
                    if(currentBytes > 0 && totalBytes > 0){
                        sb.append("(");
                        sb.append(Formatter.formatFileSize(DownloadRunningTasksActivity.this, currentBytes));
                        sb.append("/");
                        sb.append(Formatter.formatFileSize(DownloadRunningTasksActivity.this, totalBytes));
                        sb.append(")");
                    }else if(totalBytes > 0){
                        sb.append(Formatter.formatFileSize(DownloadRunningTasksActivity.this, totalBytes));
                    }

                    // Speed divides by whole seconds, and requiring more than 1000 ms keeps the
                    // divisor at 1 or more. For example, 3,000,000 bytes over 2500 ms gives
                    // 2500/1000 = 2, so 1,500,000 bytes per second is shown.
                    if (currentBytes > 0 && currentElapsedTime > 1000) {
                        sb.append(' ');
                        sb.append(Formatter.formatFileSize(DownloadRunningTasksActivity.this, currentBytes/(currentElapsedTime/1000)));
                        sb.append("/s");
                    }
                    ((TextView) view.findViewById(R.id.download_task_item_status_info)).setText(sb);
                    textViewAction.setText(R.string.download_action_pause);
                    textViewAction.setCompoundDrawables(null, mDrawableRunning, null, null);
                }

                if (actionButtonClickable) {
                    // The id, status and control are captured when the row is bound, so a click
                    // acts on the state shown: a suspended row is resumed with control 0, and any
                    // other clickable row is paused with control 1.
                    final int id = mTasksInQueue.getInt(mTasksInQueue.getColumnIndex("_id"));
                    textViewAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Downloads.isStatusSuspended(status) || controlStatus != 0) {
                                ContentValues val = new ContentValues();
                                val.put("control", 0);

                                getContentResolver().update(
                                        Uri.withAppendedPath(AppSettings
                                                .getDownloadProviderContentUri(), String
                                                .valueOf(id)), val, null, null);
                            } else {
                                ContentValues val = new ContentValues();
                                val.put("control", 1);

                                getContentResolver().update(
                                        Uri.withAppendedPath(AppSettings
                                                .getDownloadProviderContentUri(), String
                                                .valueOf(id)), val, null, null);
                            }
                        }
                    });
                } else {
                    // Clears any listener left on a reused view, so pending rows do not react to
                    // taps.
                    textViewAction.setOnClickListener(null);
                }

                ProgressBar pb = (ProgressBar) view.findViewById(R.id.download_task_item_progress);
                pb.setProgress(currentProgress);
            }
            return view;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts the header row: position 0 gives -1 and is ignored, as is any position past
        // the cursor's end.
        int selection = position - 1;
        if (selection >= 0 && selection < mTasksInQueue.getCount()) {
            mTasksInQueue.moveToPosition(selection);
            int dbId = mTasksInQueue.getInt(mTasksInQueue.getColumnIndex("_id"));
            String localPath = mTasksInQueue.getString(mTasksInQueue.getColumnIndex("_data"));
            String appointName = mTasksInQueue.getString(mTasksInQueue.getColumnIndex("appointname"));
            confirmAndDeleteDownloadTask(
                    DownloadRunningTasksActivity.this,
                    Uri.withAppendedPath(AppSettings.getDownloadProviderContentUri(),
                            String.valueOf(dbId)), localPath, appointName);
        }
    }

    /**
     * Requeries first, so that updateActionButtonStatus and the adapter both read the new rows.
     */
    private void refresh() {
        mTasksInQueue.requery();
        updateActionButtonStatus();
        mContentAdapter.notifyDataSetChanged();
    }

    /**
     * Scans from the first row and stops at the first control other than 1. For example, controls
     * 1, 1, 0 give true at the third row, while all 1s or an empty cursor give false and the start
     * label. The cursor is left wherever the scan stopped, which is harmless because getView
     * positions it for each row.
     */
    private void updateActionButtonStatus() {
        mHasRunnableTask = false;
        mTasksInQueue.moveToFirst();
        while (!mTasksInQueue.isAfterLast()) {
            int controlStatus = mTasksInQueue.getInt(mTasksInQueue.getColumnIndex("control"));
            mHasRunnableTask = (controlStatus != 1);
            if(mHasRunnableTask){
                break;
            }
            mTasksInQueue.moveToNext();
        }

        mStartOrDownloadResId = !mHasRunnableTask ? R_START_ID : R_STOP_ID;
    }

    /**
     * Static, so it can be called with any Context. The success toast is shown right after
     * deleteDownloadTask returns, and only when the user confirms.
     */
    public static void confirmAndDeleteDownloadTask(final Context context,
            final Uri downloadUri, final String localPath, final String appointName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.download_delete_task_and_file);
        builder.setCancelable(false).setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteDownloadTask(context, downloadUri, localPath, appointName);
                        Toast.makeText(context, R.string.download_delete_task_success,
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the provider row first. The local file is deleted only when the path is non-empty
     * and names an existing file that is not a directory. A SecurityException is printed and
     * passed over, so the DownloadInfoManager calls keyed by appointName still run.
     */
    public static boolean deleteDownloadTask(Context context, Uri downloadUri,
            String localPath, String appointName) {
        context.getContentResolver().delete(downloadUri, null, null);
        if (!TextUtils.isEmpty(localPath)) {
            try {
                File localfile = new File(localPath);
                if (localfile.exists() && !localfile.isDirectory()) {
                    localfile.delete();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        DownloadInfoManager
                .postAndUnregisterDownloadAction(
                        appointName,
                        490);
        DownloadInfoManager.unregisterDownloadCandidateUrlList(appointName);
        return false;
    }
}
