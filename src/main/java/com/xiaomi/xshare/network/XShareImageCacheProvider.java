/*
 * Process-wide image cache provider, reached through instance(), that stamps the cached previews
 * of favourite wallpapers with mCurrentTime before running its base destroy step.
 */
package com.xiaomi.xshare.network;

import android.content.Context;
import android.util.Log;

import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.ImageCacheProvider;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperInfo;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

public class XShareImageCacheProvider extends ImageCacheProvider {

    private static XShareImageCacheProvider sInstance =
            new XShareImageCacheProvider();

    protected XShareImageCacheProvider() {
    }

    @Override
    public void destroy(Context context) {
        // When the SD card is busy or there is no active connection, both the touch and the base
        // destroy are skipped.
        if (Helper.isSDCardBusy() || !NetworkHelper.isConnectivityActive(context)) {
            return;
        }
        touchFavorite(context);
        super.destroy(context);
    }

    /**
     * Preview files are named by the URL-encoded wallpaper URL inside the wallpaper_preview
     * directory; missing files are left alone, and a failure on one entry is logged without
     * stopping the rest.
     */
    private void touchFavorite(Context context) {
        ArrayList<WallpaperInfo> infoArr = new ArrayList<WallpaperInfo>();
        FavouriteUtil.getFavouriteWallpaper(context, infoArr);
        for (WallpaperInfo info : infoArr) {
            try {
                // The one-argument encode uses the platform default charset.
                String name = URLEncoder.encode(info.strUrl);
                String fileName = getAbsoluteDir("wallpaper_preview") + File.separator + name;
                File f = new File(fileName);
                if (f.exists()) {
                    f.setLastModified(mCurrentTime);
                }
            } catch (Exception ex) {
                Log.e("com.xiaomi.xshare.network.ImageCacheProvider", ex.toString());
            }
        }
    }

    public static XShareImageCacheProvider instance() {
        return sInstance;
    }
}
