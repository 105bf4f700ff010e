/*
 * Loads widget thumbnails by URL, using the URL as the key in the TEMP_WIDGET_PREVIEW cache of
 * XShareImageCacheProvider. downloadIcon answers from the cache synchronously, or else starts the
 * shared ImageRequestTask. That task's background step calls fetchBitmap and caches the result,
 * and its main-thread completion hands the bitmap to the PostDownloadHandler. preDownloadIcon does
 * the same fetch-and-cache on the calling thread without a callback. Only one task exists at a
 * time, so a request made while a download runs gets no callback.
 */
package com.xiaomi.xshare.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.xiaomi.xshare.common.ImageCacheProvider;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.network.XShareImageCacheProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WidgetImageBuffer {
    private static final String TAG = "com.xiaomi.xshare.WidgetImageBuffer";

    static final int GET_WIDGET_FAILED = 0;
    static final int GET_WIDGET_SUCCEED = 1;
    /**
     * Shared by all callers; replaced only when it is null or finished.
     */
    private static ImageRequestTask mImageRequestTask;

    /**
     * Fetches one URL in the background and keeps the bitmap for onPostExecute, which runs on the
     * main thread.
     */
    static class ImageRequestTask extends AsyncTask<Void, Void, Integer> {
        private String mStrUrl;
        private PostDownloadHandler mHandler;
        private Bitmap mBitmap;

        public ImageRequestTask(String strUrl, PostDownloadHandler handler) {
            // Copying the string means a null URL throws NullPointerException here, in the
            // caller's thread.
            mStrUrl = new String(strUrl);
            mHandler = handler;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A failed download calls nothing. Without a handler nobody uses the bitmap, so it is
            // recycled.
            if (result == GET_WIDGET_SUCCEED) {
                try {
                    if (mBitmap != null) {
                        if (mHandler != null) {
                            mHandler.OnPostDownload(mBitmap);
                        } else {
                            mBitmap.recycle();
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "send intent failed with exception:" + e.toString());
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // fetchBitmap returns null when the body cannot be decoded or decoding ran out of
                // memory, and that counts as failure.
                mBitmap = fetchBitmap(mStrUrl);
                if (mBitmap != null && !mBitmap.isRecycled()) {
                    // Cached under the URL so the next downloadIcon for it is answered without a
                    // network call.
                    XShareImageCacheProvider.instance().writeBitmap(
                            XShareImageCacheProvider.TEMP_WIDGET_PREVIEW, mStrUrl, mBitmap,
                            "png", true);
                    return GET_WIDGET_SUCCEED;
                } else {
                    return GET_WIDGET_FAILED;
                }
            } catch (MalformedURLException ex) {
                Log.e(TAG, "IOEx while image download", ex);
            } catch (SocketException ex) {
                Log.e(TAG, "IOEx while image download", ex);
            } catch (IOException ex) {
                Log.e(TAG, "IOEx while image download", ex);
            } catch (URISyntaxException ex) {
                Log.e(TAG, "IOEx while image download", ex);
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "OutOfMemoryError while image download", ex);
            }

            return GET_WIDGET_FAILED;
        }
    }

    public interface PostDownloadHandler {
        void OnPostDownload(Bitmap bm);
    }

    /**
     * Calls the handler synchronously on the caller's thread when a cached bitmap and a handler
     * both exist. Otherwise it starts a download, so a cached bitmap with a null handler still
     * triggers a fetch. An OutOfMemoryError while reading the cache returns without any callback.
     */
    public static void downloadIcon(String name, PostDownloadHandler handler) {
        Bitmap bitmap = null;
        try {
            bitmap = XShareImageCacheProvider.instance().readBitmap(
                    XShareImageCacheProvider.TEMP_WIDGET_PREVIEW, name);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "OutOfMemoryError with fetchBitmap", ex);
            return;
        }

        if (bitmap != null && handler != null) {
            handler.OnPostDownload(bitmap);
        } else {
            // Example: a task that finished earlier is replaced by a new one for this URL. A
            // running task is kept, so this request is dropped and its handler is never called.
            if (mImageRequestTask == null
                    || mImageRequestTask.getStatus() == AsyncTask.Status.FINISHED) {
                mImageRequestTask = new ImageRequestTask(name, handler);
            }
            // An AsyncTask may be executed only once, so only a fresh PENDING task is started.
            if (mImageRequestTask.getStatus() != AsyncTask.Status.RUNNING) {
                mImageRequestTask.execute();
            }
        }
    }

    /**
     * Does network I/O on the calling thread. It returns true when the URL is already cached or
     * was fetched and cached now, and false on any network, decode or memory failure. The fetched
     * bitmap is recycled after the write, since only the cached file is kept.
     */
    public static boolean preDownloadIcon(String name) {
        Bitmap bitmap = null;
        try {
            bitmap = XShareImageCacheProvider.instance().readBitmap(
                    XShareImageCacheProvider.TEMP_WIDGET_PREVIEW, name);
        } catch (OutOfMemoryError ex) {
            // After an OutOfMemoryError on the cache read, bitmap stays null and a network fetch
            // is attempted.
            Log.e(TAG, "OutOfMemoryError with preDownloadIcon", ex);
        }

        if (bitmap != null) {
            return true;
        } else {
            try {
                bitmap = fetchBitmap(name);
                if (bitmap == null) {
                    return false;
                }
                XShareImageCacheProvider.instance().writeBitmap(ImageCacheProvider.
                        TEMP_WIDGET_PREVIEW, name, bitmap, "png", true);
                bitmap.recycle();
            } catch (MalformedURLException ex) {
                Log.e(TAG, "IOEx while image download", ex);
                return false;
            } catch (SocketException ex) {
                Log.e(TAG, "IOEx while image download", ex);
                return false;
            } catch (IOException ex) {
                Log.e(TAG, "IOEx while image download", ex);
                return false;
            } catch (URISyntaxException ex) {
                Log.e(TAG, "IOEx while image download", ex);
                return false;
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "OutOfMemoryError while image download", ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Issues a GET for the wrapped URL with 8000 ms connect and read timeouts, buffers the whole
     * body in memory, and decodes it. It returns null when the data is not a decodable image or
     * when decoding runs out of memory. Each call builds its own client, whose connection manager
     * is shut down in the finally block whether the call succeeds or throws.
     */
    public static Bitmap fetchBitmap(String strUrl) throws IOException, MalformedURLException,
            SocketException, URISyntaxException {

        URL imageUrl = new URL(NetworkUtil.wrapUrl(strUrl));
        HttpGet imageHttpRequest = new HttpGet(imageUrl.toURI());
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
        HttpConnectionParams.setSoTimeout(httpParameters, 8000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        try {
            HttpResponse response = httpclient.execute(imageHttpRequest);
            HttpEntity entity = response.getEntity();
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            InputStream instream = bufHttpEntity.getContent();
            Bitmap ret = null;
            try {
                ret = BitmapFactory.decodeStream(instream);
                return ret;
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "OutOfMemoryError with fetchBitmap", ex);
            } finally {
                if (instream != null) {
                    instream.close();
                }
            }

            return ret;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
