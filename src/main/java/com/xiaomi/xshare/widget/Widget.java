/*
 * Home-screen widget provider that turns broadcast actions into widget work through
 * WidgetActionController. The static mType holds the action being handled. The static
 * mCurrentSelectType holds the last chosen tab (wallpaper, ringtone or fiction), so a generic
 * refresh redraws that same tab. onReceive goes on only while at least one widget instance is
 * placed. parseIntentAction then runs the apply and detail actions directly and sends select and
 * refresh actions to onUpdate. On its first run, onUpdate loads the remote resources and schedules
 * refresh timers, then draws the view for the tab that mType names.
 */
package com.xiaomi.xshare.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.ImageCacheProvider;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.network.XShareImageCacheProvider;
import com.xiaomi.xshare.util.UNIDManager;
import com.xiaomi.xshare.version_manager.VersionManager;

public class Widget extends AppWidgetProvider {
    private static final String TAG = "com.xiaomi.xshare.Widget";
    private static String mType;
    private static String mCurrentSelectType;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, String.format("onReceive %s", intent.getAction()));
        // The base class sends the standard callbacks (onUpdate, onDeleted, onEnabled) before
        // parseIntentAction replaces mType, so those callbacks still see the previous action.
        super.onReceive(context, intent);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // These are the IDs of every placed instance of this provider; when the array is empty,
        // custom actions are dropped without any work.
        int ids[] = mgr.getAppWidgetIds(new ComponentName(context, Widget.class));
        if (ids != null && ids.length != 0) {
            parseIntentAction(context, intent, mgr, ids);
        } else {
            Log.d(TAG, "Widget没有在桌面上");
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SingletonWidgetMusicPlayer player = SingletonWidgetMusicPlayer.instance(context);
        // Removing any instance stops whatever the shared media player is playing.
        player.stop();
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Defaults the tab to wallpaper unless a fiction or ringtone select action was already
        // recorded.
        if (!TextUtils.equals("com.xiaomi.xshare.widget.fiction_select", mType)
                && !TextUtils.equals("com.xiaomi.xshare.widget.ringtone_select", mType)) {
            mType = "com.xiaomi.xshare.widget.wallpaper_select";
        }
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate with action:" + mType);

        if (appWidgetIds != null && appWidgetIds.length != 0) {
            WidgetActionController widgetActionController = WidgetActionController.instance();
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            WidgetViewController.setResourceSelectAction(context, remoteViews);
            WidgetResourceUtil widgetResourceUtil = WidgetResourceUtil.instance(context);
            // While resources are not loaded, each update prepares the environment, shows a
            // loading state and requests the resource URL before drawing.
            if (!widgetResourceUtil.isUpdate()) {
                initEnvirement(context);
                WidgetViewController.setLoadingProgress(context, appWidgetManager, appWidgetIds, mType);
                widgetResourceUtil.getWidgetResource(context, context.getString(R.string.url_widget));
                // isUpdate is checked again after the fetch call. When the device is offline and
                // nothing has loaded yet, only the base layout with its select actions is pushed.
                if (!NetworkHelper.isConnectivityActive(context) && !widgetResourceUtil.isUpdate()) {
                    // retry in one hour while offline
                    widgetActionController.setUpdateTimer(context, 3600000L);
                    appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
                    return;
                }
                SingletonWidgetMusicPlayer widgetMusicPlayer = SingletonWidgetMusicPlayer.instance(context);
                widgetMusicPlayer.setRingInfo(widgetResourceUtil.getRingInfo());
                // After the first load, the wallpaper tab is forced, whatever tab was asked for.
                mType = "com.xiaomi.xshare.widget.wallpaper_select";
                // regular refresh every six hours
                widgetActionController.setUpdateTimer(context, 21600000L);
            }
            // Any pending ringtone-select timer is cleared on every redraw.
            widgetActionController.deleteTimer(context, "com.xiaomi.xshare.widget.ringtone_select");
            // Generic refresh actions name no tab, so the last chosen tab is used; for example,
            // resource_update after a ringtone select redraws the ringtone view.
            // mCurrentSelectType may still be null, and the next check treats null as wallpaper.
            if (mType.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    || mType.equals("com.xiaomi.xshare.widget.resource_update")
                    || mType.equals(Intent.ACTION_MEDIA_MOUNTED)){
                mType = mCurrentSelectType;
            }
            if (mType == null || mType.equals("com.xiaomi.xshare.widget.wallpaper_select")) {
                mCurrentSelectType = "com.xiaomi.xshare.widget.wallpaper_select";
                widgetActionController.enableWallpaper(context, appWidgetManager, appWidgetIds, remoteViews);
            } else if (mType.equals("com.xiaomi.xshare.widget.ringtone_select")) {
                mCurrentSelectType = "com.xiaomi.xshare.widget.ringtone_select";
                widgetActionController.enableRingtone(context, appWidgetManager, appWidgetIds, remoteViews);
            } else if (mType.equals("com.xiaomi.xshare.widget.fiction_select")) {
                mCurrentSelectType = mType;
                widgetActionController.enableFiction(context, appWidgetManager, appWidgetIds, remoteViews);
            } else if (mType.equals("com.xiaomi.xshare.widget.wallpaper_disable_restore")) {
                widgetActionController.setRestoreWallpaperState(false);
                widgetActionController.deleteTimer(context, "com.xiaomi.xshare.widget.wallpaper_disable_restore");
                if ("com.xiaomi.xshare.widget.wallpaper_select".equals(mCurrentSelectType)) {
                    widgetActionController.enableWallpaper(context, appWidgetManager, appWidgetIds, remoteViews);
                } else {
                    appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
                }
            } else {
                appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
            }
        } else {
            Log.d(TAG, "Widget没有在桌面上");
        }
    }

    public void parseIntentAction(Context context, Intent intent, AppWidgetManager mgr, int ids[]) {
        // Every received action overwrites mType, and because the field is static its value
        // outlives this receiver instance.
        mType = intent.getAction();
        WidgetActionController widgetActionController = WidgetActionController.instance();
        if (mType.equals("com.xiaomi.xshare.widget.wallpaper_apply")) {
            // The restore flag decides whether the same apply button sets the new wallpaper or
            // restores the previous one.
            if (!widgetActionController.getRestoreWallpaperState()) {
                widgetActionController.setWallpaper(context, mgr, ids);
            } else {
                widgetActionController.restoreWallpaper(context, mgr, ids);
            }
        }
        if (mType.equals("com.xiaomi.xshare.widget.ringtone_apply")) {
            widgetActionController.playRingtone(context, mgr, ids);
        }
        if (mType.equals("com.xiaomi.xshare.widget.fiction_apply")
                || mType.equals("com.xiaomi.xshare.widget.wallpaper_detail")
                || mType.equals("com.xiaomi.xshare.widget.ringtone_detail")) {
            widgetActionController.launchContentOperation(context, mType);
        }
        // These actions redraw through onUpdate, which reads mType to choose the tab.
        if (mType.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                || mType.equals("com.xiaomi.xshare.widget.ringtone_select")
                || mType.equals("com.xiaomi.xshare.widget.wallpaper_select")
                || mType.equals("com.xiaomi.xshare.widget.wallpaper_disable_restore")
                || mType.equals("com.xiaomi.xshare.widget.fiction_select")) {
            onUpdate(context, mgr, ids);
        }
        // mType stays "resource_update" here; the redraw treats it like a plain update and redraws
        // the last selected tab.
        if (mType.equals("com.xiaomi.xshare.widget.resource_update")) {
            // When offline, only a one-hour retry is scheduled and nothing is redrawn. When
            // online, the six-hour timer is set, resources are fetched again and the widget is
            // redrawn.
            if (!NetworkHelper.isConnectivityActive(context)) {
                widgetActionController.setUpdateTimer(context, 3600000L);
                return;
            }
            widgetActionController.setUpdateTimer(context, 21600000L);
            WidgetResourceUtil widgetResourceUtil = WidgetResourceUtil.instance(context);
            widgetResourceUtil.getWidgetResource(context, context.getString(R.string.url_widget));
            onUpdate(context, mgr, ids);
        }
        // When storage is mounted, the widget redraws its last chosen tab.
        if (mType.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            onUpdate(context, mgr, ids);
        }
    }

    /**
     * Prepares the image cache with the widget preview slot, the version manager and the UNID
     * manager. It runs only on the path where resources are not loaded yet, before the first
     * fetch.
     */
    private void initEnvirement(Context context) {
        XShareImageCacheProvider.instance().initialize();
        XShareImageCacheProvider.instance().register(ImageCacheProvider.TEMP_WIDGET_PREVIEW);
        VersionManager.instance().initilize(context);
        UNIDManager.instance().initilize(context);
    }
}
