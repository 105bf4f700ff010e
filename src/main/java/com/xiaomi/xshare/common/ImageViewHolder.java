package com.xiaomi.xshare.common;

/**
 * One image request for BufferedImageProvider: the item's position and name, and the image URL,
 * which is also the cache key.
 */
public class ImageViewHolder {
    final int mIndex;
    final String mName;
    final String mUrl;
    private final BufferedImageProvider.FetchImageListener mFetchImageListener;

    public ImageViewHolder(int index, String name, String url) {
        this(index, name, url, null);
    }

    public ImageViewHolder(int index, String name, String url,
            BufferedImageProvider.FetchImageListener listener) {
        mIndex = index;
        mName = name;
        mUrl = url;
        mFetchImageListener = listener;
    }

    /**
     * May be null.
     */
    public BufferedImageProvider.FetchImageListener getFetchImageListener() {
        return mFetchImageListener;
    }
}
