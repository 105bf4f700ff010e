/*
 * Rotates the device wallpaper through the image files in the "wallpaper" folder on a repeating
 * alarm. registerAlarm schedules a broadcast that carries the index and interval, and also stores
 * them in XShareSettings. Each onReceive moves to the next image that decodes, sets it as
 * wallpaper and saves the new index. The static wallpaperChangeSettings caches the settings in
 * memory; preferences or intent extras are read only while its interval is not positive.
 * saveAlarmSettings keeps that cache and the stored values in step. The on/off switch written by
 * registerAlarm and cancelAlarm decides whether resetAlarm reschedules.
 */
package com.xiaomi.xshare.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;

import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.util.XShareSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AutoChangeWallpaperReceiver extends BroadcastReceiver {
    public static final String ACTION_AUTO_CHANGE_WALLPAPER =
            "com.xiaomi.xshare.AutoChangeWallpaperReceiver";
    private static final String SETTING_INDEX = "wallpaper_index";
    private static final String SETTING_INTERVAL = "wallpaper_interval";
    /**
     * Process-wide cache shared by every receiver instance; an interval of 0 means not loaded yet
     * or rotation off.
     */
    private static WallpaperChangeSettings wallpaperChangeSettings = new WallpaperChangeSettings();

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<String> files = getWallpapers(Helper.getPathRelateToRoot("wallpaper"));
        if (files == null || files.isEmpty()) {
            return;
        }
        // avoid to read shared preference every time;
        if (wallpaperChangeSettings.interval <= 0) {
            // read settings from intent or shared preference
            Bundle bundle = intent.getExtras();
            // Extras come from the alarm intent built in registerAlarm. Once the cache is loaded,
            // those extras are ignored, so the index keeps advancing from the cache rather than
            // from the index frozen in the intent.
            if (bundle.containsKey(SETTING_INDEX)) {
                wallpaperChangeSettings.index = bundle.getInt(SETTING_INDEX);
                wallpaperChangeSettings.interval = bundle.getLong(SETTING_INTERVAL);
            } else {
                wallpaperChangeSettings = getAutoChangeSettings(context);
            }
        }
        // A non-positive interval after loading means rotation is disabled, so the wallpaper is
        // left alone.
        if (wallpaperChangeSettings.interval <= 0) {
            return;
        }
        // The loop runs at most once per file, so each image is tried once. With 3 files and index
        // 2, it tries 0, then 1, then 2 again.
        for (int i = 0; i < files.size(); i++) {
            wallpaperChangeSettings.index++; //change to next wallpaper;
            if (wallpaperChangeSettings.index >= files.size()) {
                wallpaperChangeSettings.index = 0; //first wallpaper;
            }
            Bitmap bm = null;
            try {
                String filename = files.get(wallpaperChangeSettings.index);
                bm = BitmapFactory.decodeFile(filename);
                // Decoding only checks that the image is usable; undecodable or zero-area images
                // are skipped. The wallpaper itself is set from the raw file stream.
                if (bm == null || bm.getHeight() * bm.getWidth() <= 0) {
                    continue;
                }
                InputStream is = new FileInputStream(filename);
                context.setWallpaper(is);
                is.close();
                // Saving the new index here means the next alarm continues from this image.
                saveAlarmSettings(context, wallpaperChangeSettings);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }  catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                // The finally block also runs on continue, so every decoded bitmap is recycled
                // whether it was used or skipped.
                if (bm != null) {
                    bm.recycle();
                }
            }
        }
    }

    /**
     * Returns absolute paths of the files directly in the folder whose names end in lowercase
     * ".jpg", ".png" or ".gif". Returns an empty list when none match, and null when the path is
     * not a directory or listing throws.
     */
    private ArrayList<String> getWallpapers(String wallpaperPath) {
        try {
            File f = new File(wallpaperPath);
            if (f != null && f.isDirectory()) {
                File[] files = f.listFiles();
                ArrayList<String> ret = new ArrayList<String>();
                for (File file : files) {
                    String filename = file.getAbsolutePath();
                    if (filename.endsWith(".jpg") || filename.endsWith(".png")
                            || filename.endsWith(".gif")) {
                        ret.add(filename);
                    }
                }
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing when the interval is not positive. Otherwise it schedules the alarm, stores the
     * settings and turns the switch on.
     */
    public static void registerAlarm(Context context, WallpaperChangeSettings setting) {
        if (setting.interval > 0) {
            Intent intent = new Intent(ACTION_AUTO_CHANGE_WALLPAPER);
            Bundle bundleInfo = new Bundle();
            //save settings to intent;
            bundleInfo.putInt(SETTING_INDEX, setting.index);
            bundleInfo.putLong(SETTING_INTERVAL, setting.interval);
            intent.putExtras(bundleInfo);
            // Request code 0 and the fixed action identify a single PendingIntent.
            // FLAG_UPDATE_CURRENT replaces its extras on re-registration, so the newest index and
            // interval are used.
            PendingIntent sender = PendingIntent.getBroadcast(context,
                    0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alermManager = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device. The first change comes one interval from
            // now; the interval is in milliseconds, like elapsedRealtime.
            alermManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + setting.interval,
                    setting.interval, sender);
            //save settings to shared preference
            saveAlarmSettings(context, setting);

            XShareSettings.saveAutoChangeSwitchStatus(context, true);
        }
    }

    /**
     * Extras play no part in PendingIntent matching, so an intent with the same action and request
     * code finds the alarm set by registerAlarm.
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(ACTION_AUTO_CHANGE_WALLPAPER);
        PendingIntent sender = PendingIntent.getBroadcast(context,
                0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alermManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        alermManager.cancel(sender);
        XShareSettings.saveAutoChangeSwitchStatus(context, false);
        // keep former settings and use when not reset;
        saveAlarmSettings(context, getAutoChangeSettings(context));
    }

    /**
     * Reschedules from the stored settings only when the switch is on.
     */
    public static void resetAlarm(Context context) {
        if (hasRegisterAlarm(context)) {
            registerAlarm(context, getAutoChangeSettings(context));
        }
    }

    public static boolean hasRegisterAlarm(Context context) {
        return XShareSettings.getAutoChangeSwitchStatus(context);
    }

    public static WallpaperChangeSettings getAutoChangeSettings(Context context) {
        WallpaperChangeSettings info = new WallpaperChangeSettings();
        info.index = XShareSettings.getAutoChangeIndexStatus(context);
        info.interval = XShareSettings.getAutoChangeIntervalStatus(context);
        return info;
    }

    /**
     * Both the stored values and the static cache are updated, so later broadcasts use the new
     * index and interval without re-reading.
     */
    public static void saveAlarmSettings(Context context, WallpaperChangeSettings info) {
        XShareSettings.saveAutoChangeIndexStatus(context,  info.index);
        XShareSettings.saveAutoChangeIntervalStatus(context, info.interval);

        wallpaperChangeSettings.index = info.index;
        wallpaperChangeSettings.interval = info.interval;
    }

    /**
     * index is the position in the wallpaper file list; interval is the time in milliseconds
     * between changes.
     */
    public static class WallpaperChangeSettings {
        public int index;
        public long interval;

        public WallpaperChangeSettings() {
            index = 0;
            interval = 0;
        }

        public WallpaperChangeSettings(int index, long interval) {
            this.index = index;
            this.interval = interval;
        }
    }
}
