package com.xiaomi.xshare.common;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads item images into ImageViews from one cache directory of getImageCacheProvider(), keyed by
 * the image URL. A miss shows the preview or the default drawable and fetches the image, with the
 * UNID added, on a pool thread; the result is set on the UI thread if the view still expects it.
 */
public abstract class BufferedImageProvider {

    /**
     * start when a fetch begins, stop when the image is set or the fetch ended.
     */
    public interface FetchImageListener {
        void start();

        void stop();
    }

    private static final String TAG = "com.xiaomi.xshare.common.BufferedImageProvider";

    /**
     * Shared by all providers.
     */
    private static ExecutorService sImageFetchThreadPool = Executors.newFixedThreadPool(3);

    private final Activity mActivity;
    private final int mIdDefault;
    private final String mCachePath;
    private final boolean mIsRecycle;
    private final int mUNID;

    /**
     * idDefault 0 leaves the view as it is until the image arrives. With isRecycle, a bitmap that
     * this provider set is recycled when the next one replaces it.
     */
    public BufferedImageProvider(Activity activity, int idDefault, String cachePath, boolean isRecycle, int unid) {
        mActivity = activity;
        mIdDefault = idDefault;
        mCachePath = cachePath;
        mIsRecycle = isRecycle;
        mUNID = unid;
        getImageCacheProvider().register(cachePath);
    }

    public BufferedImageProvider(Activity activity, int idDefault, String cachePath, int unid) {
        this(activity, idDefault, cachePath, true, unid);
    }

    protected abstract ImageCacheProvider getImageCacheProvider();

    /**
     * previewPath, when not empty, is an image file shown until the image arrives.
     */
    public void setImage(final ImageView imageView, ImageViewHolder holder, String previewPath) {
        final String url = holder.mUrl;
        final FetchImageListener listener = holder.getFetchImageListener();
        // The tag marks which image the view currently expects.
        imageView.setTag(url);

        Bitmap bitmap = TextUtils.isEmpty(url) ? null : getImageCacheProvider().readBitmap(mCachePath, url);
        if (bitmap != null) {
            setBitmap(imageView, bitmap);
            if (listener != null) {
                listener.stop();
            }
            return;
        }

        Bitmap preview = TextUtils.isEmpty(previewPath) ? null : BitmapFactory.decodeFile(previewPath);
        if (preview != null) {
            setBitmap(imageView, preview);
        } else if (mIdDefault != 0) {
            Drawable old = imageView.getDrawable();
            imageView.setImageResource(mIdDefault);
            recycle(old);
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (listener != null) {
            listener.start();
        }
        sImageFetchThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final boolean fetched = fetchImage(url);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.stop();
                        }
                        if (!fetched || mActivity.isFinishing() || !url.equals(imageView.getTag())) {
                            return;
                        }
                        Bitmap bitmap = getImageCacheProvider().readBitmap(mCachePath, url);
                        if (bitmap != null) {
                            setBitmap(imageView, bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocking: makes sure the image is in the cache.
     */
    public void downloadImageSync(ImageViewHolder holder) {
        if (!TextUtils.isEmpty(holder.mUrl)) {
            fetchImage(holder.mUrl);
        }
    }

    /**
     * Puts the image in the cache on a pool thread.
     */
    public void prefetchImage(final ImageViewHolder holder) {
        sImageFetchThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                downloadImageSync(holder);
            }
        });
    }

    /**
     * True when the image is cached, fetched now or before.
     */
    private boolean fetchImage(String url) {
        ImageCacheProvider provider = getImageCacheProvider();
        if (provider.getCachedBitmapName(mCachePath, url) != null) {
            return true;
        }
        try {
            NetworkHelper.fetchFile(NetworkHelper.wrapUrl(url, mUNID), provider.getFileName(mCachePath, url));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "failed to fetch the image " + url + ":" + e.toString());
            return false;
        }
    }

    private void setBitmap(ImageView imageView, Bitmap bitmap) {
        Drawable old = imageView.getDrawable();
        imageView.setImageDrawable(new ProvidedBitmapDrawable(mActivity.getResources(), bitmap));
        recycle(old);
    }

    /**
     * Only bitmaps this class decoded are recycled; resource drawables share theirs.
     */
    private void recycle(Drawable drawable) {
        if (mIsRecycle && drawable instanceof ProvidedBitmapDrawable) {
            ((ProvidedBitmapDrawable) drawable).getBitmap().recycle();
        }
    }

    private static class ProvidedBitmapDrawable extends BitmapDrawable {
        ProvidedBitmapDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }
    }
}
