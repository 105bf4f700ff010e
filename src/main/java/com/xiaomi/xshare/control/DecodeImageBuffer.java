/*
 * Shows images in ImageView widgets, first from a named bitmap cache and otherwise by decoding the
 * file on a shared pool of three worker threads. A worker decodes at the configured width and
 * height, writes the result to the cache and posts it to a Handler, which sets it on the view on
 * that Handler's thread. Each view's tag holds the path it last asked for, so a result that
 * arrives after the view was given another path is recycled instead of shown.
 */
package com.xiaomi.xshare.control;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.xiaomi.xshare.network.XShareImageCacheProvider;
import com.xiaomi.xshare.util.Global;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DecodeImageBuffer {

    public static class ImageViewHolder {
        public ImageView mImageView;
        public Bitmap mBitmap;
        public String mPath;
    }

    private static final String TAG = "com.xiaomi.xshare.DecodeImageBuffer";

    /**
     * Shared by all instances and created on the first cache miss; it is never shut down here.
     */
    private static ExecutorService sImageFetchThreadPool;

    /**
     * Created in the constructor, so results are delivered on the thread that built this object,
     * which must have a Looper.
     */
    private ImageHandler mImageHandler;

    private Activity mActivity;
    private int mWidth;
    private int mHeight;
    private String mCachePath;

    private static final int REQUIRED_SIZE = 56;

    public DecodeImageBuffer(Activity act, String cachePath, int width, int height) {
        super();

        XShareImageCacheProvider.instance().register(cachePath);

        mImageHandler = new ImageHandler();
        mActivity = act;
        mWidth = width;
        mHeight = height;
        mCachePath = cachePath;
    }

    /**
     * Defaults to 56x56 decodes kept in the resize cache.
     */
    public DecodeImageBuffer(Activity act) {
        this(act, XShareImageCacheProvider.TEMP_UPLOAD_RESIZE_IMAGE, 56, 56);
    }

    public void setImage(ImageView image, String srcPath) {
        if ((image == null) || (srcPath == null) || (srcPath.length() == 0)) {
            return;
        }

        Global.recycleBitmapOfImageView(image);
        Bitmap bitmap = XShareImageCacheProvider.instance().readBitmap(mCachePath, srcPath);
        // The tag marks which path the view currently expects
        image.setTag(srcPath);
        
        if((bitmap != null) && !bitmap.isRecycled()){
            image.setImageBitmap(bitmap);
        } else {
            // A cache miss, or a cached bitmap that has been recycled, starts a background decode.
            ImageResizeTask imageFetchTask = new ImageResizeTask(image, mImageHandler, srcPath);
            synchronized (this) {
                if (sImageFetchThreadPool == null) {
                    sImageFetchThreadPool = Executors.newFixedThreadPool(3);
                }

                sImageFetchThreadPool.execute(imageFetchTask);
            }
        }
    }

    private class ImageHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            // Once the activity is finishing, results are dropped and the decoded bitmap is
            // neither shown nor recycled.
            if ((mActivity == null) || mActivity.isFinishing()) {
                return;
            }

            ImageViewHolder holder = (ImageViewHolder)message.obj;

            final String path = holder.mPath;
            final ImageView imageView = holder.mImageView;
            final Object tag = imageView.getTag();

            if ((tag == null) || !(tag instanceof String)) {
                return;
            }
            
            if ((holder.mBitmap == null) || holder.mBitmap.isRecycled()) {
                return;
            }

            final String imgName = (String) tag;
            // A view reused for another path keeps its newer request, and the stale bitmap for the
            // old path is recycled.
            if (imgName.equals(path)) {
                imageView.setImageBitmap(holder.mBitmap);
            }else{
                holder.mBitmap.recycle();
            }
        }

    }

    private class ImageResizeTask implements Runnable {
        private ImageViewHolder mHolder = new ImageViewHolder();

        private final Handler mHandler;

        public ImageResizeTask(ImageView imageView, Handler handler, String imageUrl) {
            mHolder.mImageView = imageView;
            mHolder.mBitmap = null;
            mHolder.mPath = imageUrl;
            mHandler = handler;
        }

        @Override
        public void run() {
            try {
                // Any exception from the decode or the cache write is logged and no message is
                // sent; a null bitmap is still posted and then dropped by the handler.
                Bitmap bitmap = Global.decodeFile(mHolder.mPath, mWidth, mHeight);
                XShareImageCacheProvider.instance().writeBitmap(mCachePath, mHolder.mPath, bitmap);

                mHolder.mBitmap = bitmap;

                Message msg = new Message();
                msg.obj = mHolder;
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                Log.d(TAG, "decodeFile failede with exception:" + e.toString());
            }
        }
    }

}
