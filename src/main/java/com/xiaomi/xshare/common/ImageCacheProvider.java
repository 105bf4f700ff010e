package com.xiaomi.xshare.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Bitmap cache on the SD card: one directory per cache name under Helper.TEMP_DIRECTORY, one file
 * per key, named by the URL-encoded key. destroy deletes files not touched for a week.
 */
public class ImageCacheProvider {
    private static final String TAG = "com.xiaomi.xshare.common.ImageCacheProvider";

    public static final String TEMP_WIDGET_PREVIEW = "widget_preview";
    public static final String TEMP_WALLPAPER_CONTENT = "wallpaper_content";
    public static final String TEMP_UPLOAD_RESIZE_IMAGE = "upload_resize_image";

    private static final long EXPIRE_TIME = 7L * 24 * 60 * 60 * 1000;

    private final String mPath = Helper.TEMP_DIRECTORY;

    /**
     * Start of this session. Files whose modification time is older than a week before it are
     * deleted by destroy.
     */
    protected long mCurrentTime = System.currentTimeMillis();

    public void initialize() {
        mCurrentTime = System.currentTimeMillis();
        if (!Helper.isSDCardBusy()) {
            new File(mPath).mkdirs();
        }
    }

    /**
     * Creates the directory of a cache name.
     */
    public void register(String name) {
        if (!Helper.isSDCardBusy()) {
            new File(getAbsoluteDir(name)).mkdirs();
        }
    }

    public void destroy(Context context) {
        if (Helper.isSDCardBusy()) {
            return;
        }
        File[] dirs = new File(mPath).listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (f.lastModified() < mCurrentTime - EXPIRE_TIME) {
                    f.delete();
                }
            }
        }
    }

    public String getAbsoluteDir(String name) {
        return mPath + File.separator + name;
    }

    String getFileName(String name, String key) {
        return getAbsoluteDir(name) + File.separator + URLEncoder.encode(key);
    }

    /**
     * The path of the cached file, or null when there is none.
     */
    public String getCachedBitmapName(String name, String key) {
        if (Helper.isSDCardBusy()) {
            return null;
        }
        String fileName = getFileName(name, key);
        return new File(fileName).isFile() ? fileName : null;
    }

    public Bitmap readBitmap(String name, String key) {
        String fileName = getCachedBitmapName(name, key);
        return fileName == null ? null : BitmapFactory.decodeFile(fileName);
    }

    /**
     * Keeps a file that is already cached.
     */
    public void writeBitmap(String name, String key, Bitmap bitmap) {
        writeBitmap(name, key, bitmap, "jpg", false);
    }

    /**
     * format "png" stores PNG, anything else JPEG.
     */
    public void writeBitmap(String name, String key, Bitmap bitmap, String format, boolean overwrite) {
        if (bitmap == null || bitmap.isRecycled() || Helper.isSDCardBusy()) {
            return;
        }
        File f = new File(getFileName(name, key));
        if (f.exists() && !overwrite) {
            return;
        }
        f.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                bitmap.compress("png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "writeBitmap failed with exception:" + e.toString());
        }
    }

    public void removeBitmap(String name, String key) {
        if (!Helper.isSDCardBusy()) {
            new File(getFileName(name, key)).delete();
        }
    }

    /**
     * Moves the cached image of url, from whichever cache holds it, to dstDir/dstName.
     */
    public void moveFictionCover(String url, String dstDir, String dstName) {
        if (TextUtils.isEmpty(url) || Helper.isSDCardBusy()) {
            return;
        }
        File[] dirs = new File(mPath).listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            File f = new File(dir, URLEncoder.encode(url));
            if (f.isFile()) {
                new File(dstDir).mkdirs();
                if (!f.renameTo(new File(dstDir, dstName))) {
                    Log.e(TAG, "failed to move " + f + " to " + dstDir);
                }
                return;
            }
        }
    }
}
