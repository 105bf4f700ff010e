/*
 * Drives the home-screen widget's actions. Each enable method fills a shared RemoteViews for one
 * content kind ("ring", "nov", "pic") from WidgetResourceUtil, pushes it at once with a loading
 * spinner, and pushes it again when WidgetImageBuffer delivers the thumbnail. Wallpaper handling
 * is a two-state cycle held in mIsRestoreWallpaper: setWallpaper backs up the current wallpaper,
 * applies the widget's wallpaper (downloading it first if needed) and arms a one-minute alarm,
 * while restoreWallpaper puts the backup back. Alarms are PendingIntent broadcasts to Widget, so
 * deleteTimer must be given the same action string that scheduled them. The single instance from
 * instance() holds this state for all callers.
 */
package com.xiaomi.xshare.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.downloader.DownloadProvider;
import com.xiaomi.xshare.downloader.StatusRunnable;
import com.xiaomi.xshare.framewrap.ringtone.RingInfo;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperInfo;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.network.XShareImageCacheProvider;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class WidgetActionController {
    private static final String TAG = "com.xiaomi.xshare.Widget.WidgetActionController";

    public static final long mOnlineUpdateTime = 21600000L;
    public static final long mOfflineUpdateTime = 3600000L;
    /**
     * Added to elapsedRealtime in the private setWallpaper, so the restore-withdrawing broadcast
     * is due 60000 ms, one minute, after a new wallpaper is applied.
     */
    private static final long mDisableWallpeperStore = 60000L;

    /**
     * Cache key in TEMP_WIDGET_PREVIEW for the backed-up wallpaper; the private setWallpaper
     * writes it and restoreWallpaper reads and then removes it under this same key.
     */
    private static final String TEMP_WALLPAPER_NAME = "current_wallpaper.png";

    private static WidgetActionController sInstance = null;

    /**
     * True from a successful wallpaper apply until restoreWallpaper runs or
     * setRestoreWallpaperState clears it. While true, enableWallpaper shows the restore view and
     * the public setWallpaper does nothing.
     */
    private boolean mIsRestoreWallpaper = false;

    public boolean getRestoreWallpaperState() {
        return mIsRestoreWallpaper;
    }

    public void setRestoreWallpaperState(boolean isRestoreWallpaper) {
        mIsRestoreWallpaper = isRestoreWallpaper;
    }

    /**
     * Fills views for the "ring" item and pushes them to every widget id; with no such item the
     * views are pushed as given. While the shared media player is playing, only the stop view is
     * shown and no thumbnail is fetched. Otherwise the play view is shown with the spinner, and
     * the thumbnail callback hides the spinner and pushes again.
     */
    public void enableRingtone(final Context context, final AppWidgetManager appManager,
            final int[] widgetIds, final RemoteViews views) {
        final WidgetInfo widgetRingtone = WidgetResourceUtil.instance(context)
                .getWidgetInfo("ring");
        if (widgetRingtone == null) {
            appManager.updateAppWidget(widgetIds, views);
        } else {
            SingletonMediaPlayer player = SingletonMediaPlayer.instance();
            if (player.isPlaying()) {
                WidgetViewController.setRingtoneStopView(views, context, widgetRingtone);
                appManager.updateAppWidget(widgetIds, views);
            } else {
                WidgetViewController.setRingtonePlayView(views, context, widgetRingtone);
                views.setViewVisibility(R.id.widget_img_loading_progressbar, View.VISIBLE);
                // When the icon is cached, this callback runs right here, before the push below,
                // so both pushes carry the image. Otherwise the push below shows the spinner, and
                // the callback updates the widget later from the task's main-thread completion.
                WidgetImageBuffer.downloadIcon(widgetRingtone.mWidgetThumbUrl,
                        new WidgetImageBuffer.PostDownloadHandler() {
                            @Override
                            public void OnPostDownload(Bitmap bitmap) {
                                views.setViewVisibility(R.id.widget_img_loading_progressbar,
                                        View.GONE);
                                views.setBitmap(R.id.widget_ringtone_img, "setImageBitmap", bitmap);
                                appManager.updateAppWidget(widgetIds, views);
                            }
                        });
                appManager.updateAppWidget(widgetIds, views);
            }
        }
    }

    /**
     * Same flow as enableRingtone for the "nov" item, without the play/stop choice.
     */
    public void enableFiction(final Context context, final AppWidgetManager appManager,
            final int[] widgetIds, final RemoteViews views) {
        final WidgetInfo widgetFiction = WidgetResourceUtil.instance(context).
                getWidgetInfo("nov");
        if (widgetFiction == null) {
            appManager.updateAppWidget(widgetIds, views);
        } else {
            WidgetViewController.setFictionView(views, context, widgetFiction);
            views.setViewVisibility(R.id.widget_img_loading_progressbar, View.VISIBLE);
            WidgetImageBuffer.downloadIcon(widgetFiction.mWidgetThumbUrl,
                    new WidgetImageBuffer.PostDownloadHandler() {
                @Override
                public void OnPostDownload(Bitmap bitmap) {
                    views.setViewVisibility(R.id.widget_img_loading_progressbar, View.GONE);
                    views.setBitmap(R.id.widget_fiction_img, "setImageBitmap", bitmap);
                    appManager.updateAppWidget(widgetIds, views);
                }
            });
            appManager.updateAppWidget(widgetIds, views);
        }
    }

    /**
     * Same flow for the "pic" item; the restore flag picks between the restore view and the apply
     * view before the thumbnail is loaded.
     */
    public void enableWallpaper(final Context context, final AppWidgetManager appManager,
            final int[] widgetIds, final RemoteViews views) {
        final WidgetInfo widgetWallpaper = WidgetResourceUtil.instance(context)
                .getWidgetInfo("pic");
        if (widgetWallpaper == null) {
            appManager.updateAppWidget(widgetIds, views);
        } else {
            if (mIsRestoreWallpaper) {
                WidgetViewController.restoreWallpaperView(views, context);
            } else {
                WidgetViewController.setNewWallpaperView(views, context);
            }
            views.setViewVisibility(R.id.widget_img_loading_progressbar, View.VISIBLE);
            WidgetImageBuffer.downloadIcon(widgetWallpaper.mWidgetThumbUrl,
                    new WidgetImageBuffer.PostDownloadHandler() {
                @Override
                public void OnPostDownload(Bitmap bitmap) {
                    views.setViewVisibility(R.id.widget_img_loading_progressbar, View.GONE);
                    views.setBitmap(R.id.widget_wallpaper_img, "setImageBitmap", bitmap);
                    appManager.updateAppWidget(widgetIds, views);
                }
            });
            appManager.updateAppWidget(widgetIds, views);
        }
    }

    /**
     * Opens ContentOperationActivity for the widget item that matches the type action. The item is
     * stored as a one-element list in ContentApplication, its URL and title go into the extras,
     * and the server is told which item was opened. A missing item returns before anything is
     * launched. Every failure, including an application context that is not a ContentApplication,
     * is only logged.
     */
    public void launchContentOperation(Context context, String type) {
        try {
            ContentApplication contentApplication = (ContentApplication)context.
                    getApplicationContext();
            Intent launchFictionIntent = new Intent();
            launchFictionIntent.setClass(context, ContentOperationActivity.class);
            // Starting an activity from a non-Activity context requires NEW_TASK; CLEAR_TOP closes
            // any activities above an existing instance of the target.
            launchFictionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle bundle = new Bundle();
            bundle.putInt("index", 0);
            ServerNotifyInfo notifyInfo = null;
            if (type.equals("com.xiaomi.xshare.widget.fiction_apply")) {
                ArrayList<FictionInfo> fictionListProvider = new ArrayList<FictionInfo>();
                WidgetResourceUtil widgetResourceUtil = WidgetResourceUtil.instance(context);
                FictionInfo info = widgetResourceUtil.getFictionInfo();
                bundle.putInt("frame_id", 12);

                if (info == null) {
                    return;
                }
                fictionListProvider.add(info);
                contentApplication.setFictionMyResourceProvider(fictionListProvider);
                bundle.putString("source", info.strUrl);
                bundle.putString("title", info.name);
                notifyInfo = new ServerNotifyInfo("nov", info.id);
            } else if (type.equals("com.xiaomi.xshare.widget.wallpaper_detail")) {
                ArrayList<WallpaperInfo> wallpaperListProvider = new ArrayList<WallpaperInfo>();
                WallpaperInfo info = WidgetResourceUtil.instance(context).getWallpaperInfo();
                if (info == null) {
                    return;
                }
                wallpaperListProvider.add(info);
                contentApplication.setWallpaperMyResourceProvider(wallpaperListProvider);
                bundle.putString("source", info.strUrlPreview);
                bundle.putString("title", info.name);
                bundle.putInt("frame_id", 9);

                notifyInfo = new ServerNotifyInfo("pic", info.id);
            } else if (type.equals("com.xiaomi.xshare.widget.ringtone_detail")) {
                ArrayList<RingInfo> ringListProvider = new ArrayList<RingInfo>();
                RingInfo info = WidgetResourceUtil.instance(context).getRingInfo();
                if (info == null) {
                    return;
                }
                ringListProvider.add(info);
                contentApplication.setRingMyResourceProvider(ringListProvider);
                bundle.putString("source", info.strUrl);
                bundle.putString("title", info.name);
                bundle.putInt("frame_id", 10);

                // Stops the shared player, if it is playing, before the detail screen opens.
                SingletonMediaPlayer player = SingletonMediaPlayer.instance();
                if (player.isPlaying()) {
                    player.stop();
                }

                notifyInfo = new ServerNotifyInfo("ring", info.id);
            }
            launchFictionIntent.putExtras(bundle);
            context.startActivity(launchFictionIntent);
            // Runs after startActivity, so a launch that throws skips the server notification.
            NetworkUtil.notifyServer(notifyInfo,
                    context.getString(R.string.url_domain), context);
        } catch (Exception e) {
            Log.d(TAG, "launchContentOperation failed with excepiton:" + e.toString());
        }
    }

    /**
     * Applies the widget's wallpaper unless a restorable change is already pending. It first
     * pushes the disabled view, then applies the local copy known to FavouriteUtil if there is
     * one, or else downloads the setting-size image and applies it from the completion runnable.
     * It returns early, leaving the widget untouched, when there is no "pic" widget item or no
     * WallpaperInfo.
     */
    public void setWallpaper(final Context context, final AppWidgetManager mgr,
            final int[] widgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (!mIsRestoreWallpaper) {
            WidgetResourceUtil widgetResourceUtil = WidgetResourceUtil.instance(context);
            WidgetInfo widgetWallpaper = widgetResourceUtil.getWidgetInfo("pic");
            if (widgetWallpaper == null) {
                return;
            }
            WallpaperInfo wallpaperInfo = widgetResourceUtil.getWallpaperInfo();
            if (wallpaperInfo == null) {
                return;
            }

            // Pushed before any download, so the widget shows the disabled state until the private
            // setWallpaper pushes the restore view.
            WidgetViewController.disabelWallpaperView(views, context);
            mgr.updateAppWidget(widgetIds, views);
            // Null means no local file is known for this wallpaper id, which selects the download
            // path below.
            final String name = FavouriteUtil.getAbsolutePath(context, wallpaperInfo.id);

            if (name == null) {
                String appointName = Global.getFileNameFromUrl(wallpaperInfo.strUrlSetting,
                        wallpaperInfo.name, wallpaperInfo.id);
                // Given a Handler bound to the calling thread's looper. The runnable looks the
                // file up again and ends silently if it is missing. Otherwise it reports the
                // download, records it, and applies the file.
                DownloadProvider.start(context, new Handler(), new StatusRunnable() {
                    @Override
                    public void run() {
                        File file = Global.getDownloadFile(wallpaperInfo.strUrlSetting,
                                wallpaperInfo.name, wallpaperInfo.id, "wallpaper");
                        if (file == null) {
                            return;
                        }
                        ServerNotifyInfo notifyInfo = new ServerNotifyInfo("add_download",
                                wallpaperInfo.id);
                        NetworkUtil.notifyServer(notifyInfo, context.getString(R.string.url_domain),
                                context);
                        // Incremented before the database write so the stored record carries the
                        // new count.
                        wallpaperInfo.downloadTimes += 1;
                        FavouriteUtil.putDownloadWallpaperToDatabase(wallpaperInfo, context,
                                file.getAbsolutePath());
                        WidgetActionController.this.setWallpaper(context, mgr, widgetIds,
                                wallpaperInfo, views, file.getAbsolutePath());
                    }
                }, wallpaperInfo.strUrlSetting, "wallpaper", appointName);
            } else {
                setWallpaper(context, mgr, widgetIds, wallpaperInfo, views, name);
            }
        }
    }

    /**
     * Performs the switch. It backs up the current wallpaper as a PNG in the cache, streams the
     * file at name into the system wallpaper, flips to restore state, and schedules the broadcast
     * that withdraws restore. A null name does nothing. Any exception skips the remaining steps
     * and only logs, so the flag stays false whenever the new wallpaper was not set.
     */
    private void setWallpaper(final Context context, final AppWidgetManager mgr,
            final int[] widgetIds, WallpaperInfo wallpaperInfo, RemoteViews views, String name) {
        if (name != null) {
            try {
                // Keep the current wallpaper so it can be restored later
                BitmapDrawable wallpaperDrawable = (BitmapDrawable) context.getWallpaper();
                // A wallpaper drawable that is not a BitmapDrawable fails the cast above and lands
                // in the catch before anything has changed.
                Bitmap bm = wallpaperDrawable.getBitmap();
                XShareImageCacheProvider.instance().writeBitmap(XShareImageCacheProvider.
                        TEMP_WIDGET_PREVIEW, TEMP_WALLPAPER_NAME,
                        bm, "png", true);
                FileInputStream wallpaperStream = new FileInputStream(new File(name));
                // The stream is closed in finally even when setWallpaper throws.
                try {
                    context.setWallpaper(wallpaperStream);
                } finally {
                    wallpaperStream.close();
                }

                // Set only once the new wallpaper is in place.
                mIsRestoreWallpaper = true;
                WidgetViewController.restoreWallpaperView(views, context);
                mgr.updateAppWidget(widgetIds, views);

                // Restoring is only offered for a limited time
                Intent intent = new Intent(context, Widget.class);
                intent.setAction("com.xiaomi.xshare.widget.wallpaper_disable_restore");
                // Request code 0 with this action yields a matching PendingIntent on every call,
                // so a later set replaces a pending alarm instead of adding one, and deleteTimer
                // with this action cancels it.
                PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                        Context.ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake the device; the broadcast is delivered at the
                // first wake after the minute has passed.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + mDisableWallpeperStore, sender);
            } catch (Exception e) {
                Log.d(TAG, "setWallpaper failed with excepiton:" + e.toString());
            }
        }
    }

    /**
     * Puts the backed-up wallpaper back. The disabled view is pushed first in every case. When
     * restore state is set, the cached backup, if present, is written as the wallpaper and then
     * deleted, after which the flag clears and the apply view is pushed. If the backup is missing,
     * only the flag and the view change. If the flag is already false, the widget keeps the
     * disabled view.
     */
    public void restoreWallpaper(final Context context, final AppWidgetManager mgr,
            final int[] widgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        WidgetViewController.disabelWallpaperView(views, context);
        mgr.updateAppWidget(widgetIds, views);
        if (mIsRestoreWallpaper) {
            try {
                String path = XShareImageCacheProvider.instance().getCachedBitmapName(
                        XShareImageCacheProvider.TEMP_WIDGET_PREVIEW, TEMP_WALLPAPER_NAME);
                if (path != null) {
                    FileInputStream backupStream = new FileInputStream(new File(path));
                    try {
                        context.setWallpaper(backupStream);
                    } finally {
                        backupStream.close();
                    }
                    XShareImageCacheProvider.instance().removeBitmap(XShareImageCacheProvider.
                            TEMP_WIDGET_PREVIEW, TEMP_WALLPAPER_NAME);
                }

                mIsRestoreWallpaper = false;
                WidgetViewController.setNewWallpaperView(views, context);
                mgr.updateAppWidget(widgetIds, views);
            } catch (Exception e) {
                Log.d(TAG, "restoreWallpaper failed with excepiton:" + e.toString());
            }
        }
    }

    /**
     * Hands the current RingInfo to SingletonWidgetMusicPlayer and starts it, then rebuilds the
     * ring views through enableRingtone, which picks play or stop from SingletonMediaPlayer's
     * state. Any failure is only logged, and the widget is then left unrefreshed.
     */
    public void playRingtone(final Context context, final AppWidgetManager mgr,
            final int[] widgetIds) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            SingletonWidgetMusicPlayer widgetMusicPlayer = SingletonWidgetMusicPlayer.instance(
                    context);
            WidgetResourceUtil widgetResourceUtil = WidgetResourceUtil.instance(context);
            widgetMusicPlayer.setRingInfo(widgetResourceUtil.getRingInfo());
            widgetMusicPlayer.play(context);
            enableRingtone(context, mgr, widgetIds, views);
        } catch (Exception e) {
            Log.d(TAG, "PlayRingtone failed with excepiton:" + e.toString());
        }
    }

    /**
     * Schedules the resource_update broadcast to Widget first after updateTime ms and then about
     * every updateTime ms. Being inexact, it may be shifted by the system to batch alarms, and
     * being ELAPSED_REALTIME, it never wakes the device. Calling this again replaces the schedule,
     * because the PendingIntent matches.
     */
    public void setUpdateTimer(Context context, long updateTime) {
        Intent intent = new Intent(context, Widget.class);
        intent.setAction("com.xiaomi.xshare.widget.resource_update");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + updateTime,
                updateTime, sender);
    }

    /**
     * Cancels the alarm set with a PendingIntent for Widget that carries this action. The request
     * code and intent match those used by setUpdateTimer and setWallpaper, so passing their action
     * strings cancels them.
     */
    public void deleteTimer(Context context, String action) {
        Intent intent = new Intent(context, Widget.class);
        intent.setAction(action);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Lazily creates the shared controller, taking the class lock only while it is still null; all
     * callers share its restore flag.
     */
    public static WidgetActionController instance() {
        if (sInstance == null) {
            synchronized (WidgetActionController.class) {
                if (sInstance == null) {
                    sInstance = new WidgetActionController();
                }
            }
        }

        return sInstance;
    }
}
