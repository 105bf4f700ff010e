/*
 * Describes one built-in avatar by its path. Its string form is the "_res_:" prefix plus the path;
 * equals compares that string, and Parse turns it back into an item. It also carries the decoded
 * bitmap that RegisterPictureItemManager caches on it.
 */
package com.xiaomi.xshare.framewrap.register;

import android.graphics.Bitmap;

public class RegisterPictureItem {

    public static final String PREFIX_RESOURCE_ID = "_res_:";

    private Bitmap mCachedBitmap;
    private String mPath;
    private String mCachedToString;

    public RegisterPictureItem(String path) {
        mPath = path;
        // Precomputed once; for example, path "photo_3" gives "_res_:photo_3".
        mCachedToString = PREFIX_RESOURCE_ID + mPath;
    }

    /**
     * Rejects a null or empty string and any string without the prefix, then strips the prefix.
     * For example, "_res_:photo_3" yields an item with path "photo_3".
     */
    public static RegisterPictureItem Parse(String fullPath) throws IllegalArgumentException {
        if (fullPath == null || fullPath.length() == 0) {
            throw new IllegalArgumentException("fullPath");
        }
        if (!fullPath.startsWith(PREFIX_RESOURCE_ID)) {
            throw new IllegalArgumentException("fullPath");
        }
        return new RegisterPictureItem(fullPath.substring(PREFIX_RESOURCE_ID.length()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RegisterPictureItem)) {
            return false;
        }
        // Two items are equal when their prefixed strings match, which means when their paths
        // match.
        return this.toString().equals(o.toString());
    }

    @Override
    public String toString() {
        return mCachedToString;
    }

    public final Bitmap getCachedBitmap() {
        return mCachedBitmap;
    }

    /**
     * Written by RegisterPictureItemManager after a successful decode.
     */
    public final void setCachedBitmap(Bitmap bm) {
        mCachedBitmap = bm;
    }

    public final boolean hasLocalCache() {
        return !(false);
    }

    public final String getPath() {
        return mPath;
    }
}
