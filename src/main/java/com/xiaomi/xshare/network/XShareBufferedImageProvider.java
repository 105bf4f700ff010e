/*
 * Builds a BufferedImageProvider that always passes the UNID from the UNIDManager singleton and
 * shares one XShareImageCacheProvider across all instances.
 */
package com.xiaomi.xshare.network;

import android.app.Activity;

import com.xiaomi.xshare.common.BufferedImageProvider;
import com.xiaomi.xshare.common.ImageCacheProvider;
import com.xiaomi.xshare.util.UNIDManager;

public class XShareBufferedImageProvider extends BufferedImageProvider {

    public XShareBufferedImageProvider(Activity activity, int idDefault, String cachePath,
            boolean isRecycle) {
        super(activity, idDefault, cachePath, isRecycle, UNIDManager.instance().getUNID());
    }

    public XShareBufferedImageProvider(Activity activity, int idDefault, String cachePath) {
        super(activity, idDefault, cachePath, UNIDManager.instance().getUNID());
    }

    /**
     * Every instance returns the same singleton, so cache state is common to all of them.
     */
    @Override
    protected ImageCacheProvider getImageCacheProvider() {
        return XShareImageCacheProvider.instance();
    }
}
