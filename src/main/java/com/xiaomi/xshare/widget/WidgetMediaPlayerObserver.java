/*
 * Mirrors media player events on the home screen widgets. Some callbacks rewrite the RemoteViews
 * of every Widget instance; others send Widget the ringtone_select broadcast. After a failure, a
 * network error text is shown and a repeating alarm resends that broadcast. onFailed and onStop
 * first stop the shared SingletonMediaPlayer if it is playing, and every exception from the widget
 * or system calls is logged rather than thrown.
 */
package com.xiaomi.xshare.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.util.MediaPlayerObserver;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

public class WidgetMediaPlayerObserver  extends MediaPlayerObserver{
    private static final String TAG = "com.xiaomi.xshare.widget.WidgetMediaPlayerObserver";
    /**
     * Alarm delay and interval in milliseconds: 5 * 1000 = 5000, so the first resend comes about
     * five seconds after a failure and then repeats roughly every five seconds, inexactly.
     */
    private static final int mUpdateOfflineTime = 5 * 1000;
    private Context mContext;

    public WidgetMediaPlayerObserver(Context context){
        mContext = context;
    }

    @Override
    public void onFailed() {
        SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        try{
            // updateAppWidget replaces the whole widget view, so views not set here go back to
            // their layout values.
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget);
            remoteViews.setTextViewText(R.id.widget_ringtone_name, mContext.getString(R.string.widget_network_error));
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, Widget.class));
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

            Intent intent = new Intent(mContext, Widget.class);
            intent.setAction("com.xiaomi.xshare.widget.ringtone_select");
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each
            // failure, so arming the alarm again replaces the earlier alarm instead of adding a
            // second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device; a resend that falls due while it sleeps
            // is delivered when it next wakes.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + mUpdateOfflineTime, mUpdateOfflineTime, pendingIntent);
        }catch(Exception e){
            Log.d(TAG, "failed with exception :"+e.toString());
        }
    }

    @Override
    public void onUpdateProgress(int duration, int progress) {
    }

    @Override
    public void onPrepare() {
        try{
            // Without network nothing changes here, so the operation button stays visible and no
            // progress bar appears.
            if(NetworkHelper.isConnectivityActive(mContext)){
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, Widget.class));
                RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget);
                remoteViews.setViewVisibility(R.id.widget_operation_ringtone, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_progressbar_ringtone, View.VISIBLE);
                appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
            }
        }catch(Exception e){
            Log.d(TAG, "failed with exception :"+e.toString());
        }
    }

    @Override
    public void onStart() {
        try{
            if(NetworkHelper.isConnectivityActive(mContext)){
                Intent intent = new Intent(mContext, Widget.class);
                intent.setAction("com.xiaomi.xshare.widget.ringtone_select");
                mContext.sendBroadcast(intent);
            }
        }catch(Exception e){
            Log.d(TAG, "failed with exception :"+e.toString());
        }
    }

    @Override
    public void onStop() {
        // Unlike onStart, the broadcast below is sent whether or not there is network.
        SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        try{
            Intent intent = new Intent(mContext, Widget.class);
            intent.setAction("com.xiaomi.xshare.widget.ringtone_select");
            mContext.sendBroadcast(intent);
        }catch(Exception e){
            Log.d(TAG, "failed with exception :"+e.toString());
        }
    }

}
