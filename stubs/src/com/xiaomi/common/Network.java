// Stand-in for the maker's library (com.xiaomi.common), written from the app's callers; httpclient does the POST.
package com.xiaomi.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public final class Network {
    private static final String TAG = "Network";
    private static final int TIMEOUT = 15000;

    public interface PostDownloadHandler {
        void OnPostDownload(boolean success);
    }

    /** Told how far a download has come; total is -1 when the server gives no length. */
    interface ProgressListener {
        void onProgress(long current, long total);
    }

    private Network() {
    }

    /**
     * Posts the pairs as a UTF-8 form and returns the body, or null when the server answers with
     * a status other than 2xx.
     */
    public static String doHttpPost(String url, List<NameValuePair> nameValuePairs) throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
        CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            CloseableHttpResponse response = client.execute(post);
            try {
                int code = response.getStatusLine().getStatusCode();
                if (code < 200 || code >= 300) {
                    Log.w(TAG, "POST " + url + " -> " + code);
                    return null;
                }
                HttpEntity entity = response.getEntity();
                return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            } finally {
                response.close();
            }
        } finally {
            client.close();
        }
    }

    /**
     * Copies the body of a GET into output and closes output. False on any failure.
     */
    public static boolean downloadFile(String url, OutputStream output) {
        return downloadFile(url, output, null);
    }

    static boolean downloadFile(String url, OutputStream output, ProgressListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "GET " + url + " -> " + code);
                return false;
            }
            long total = conn.getContentLengthLong();
            long current = 0;
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                    current += n;
                    if (listener != null) {
                        listener.onProgress(current, total);
                    }
                }
            } finally {
                in.close();
            }
            return total < 0 || current == total;
        } catch (IOException e) {
            Log.w(TAG, "GET " + url + " failed", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    /**
     * Downloads on a thread of its own; the handler is called on the caller's looper (the main
     * one when the caller has none).
     */
    public static void beginDownloadFile(final String url, final OutputStream output, final PostDownloadHandler handler) {
        Looper looper = Looper.myLooper();
        final Handler callerThread = new Handler(looper != null ? looper : Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = downloadFile(url, output);
                callerThread.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.OnPostDownload(success);
                    }
                });
            }
        }, "Network.beginDownloadFile").start();
    }
}
