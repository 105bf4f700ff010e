/*
 * Whatever intent arrives, it re-registers the auto-change wallpaper alarm from the stored
 * settings, but only if the switch is on.
 */
package com.xiaomi.xshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.xshare.util.XShareSettings;

public class RebootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        initAutoChangeWallpaper(context, intent);
    }

    /**
     * Same effect as AutoChangeWallpaperReceiver.resetAlarm: registerAlarm turns the switch on
     * again and re-saves the settings.
     */
    private void initAutoChangeWallpaper(Context context, Intent intent) {
        if (XShareSettings.getAutoChangeSwitchStatus(context)) {
            AutoChangeWallpaperReceiver.WallpaperChangeSettings setting =
                    AutoChangeWallpaperReceiver.getAutoChangeSettings(context);
            AutoChangeWallpaperReceiver.registerAlarm(context, setting);
        }
    }
}
