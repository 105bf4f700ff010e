package com.xiaomi.xshare.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.network.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server requests that carry the device UNID, file fetches and connectivity state. The update
 * servers are the replacement server on this machine.
 */
public class NetworkHelper {
    private static final String TAG = "com.xiaomi.xshare.common.NetworkHelper";

    public static final String URL_XSHARE_UPDATE = "http://localhost:18765/files/update/xshare";
    public static final String URL_XSHARE_UPDATE_DEBUG = URL_XSHARE_UPDATE;
    public static final String URL_READER_UPDATE = "http://localhost:18765/files/update/reader";
    public static final String URL_READER_UPDATE_DEBUG = URL_READER_UPDATE;
    public static final String URL_MILIAO_UPDATE = "http://localhost:18765/files/update/miliao";
    /**
     * Server and channel, for example "<server>/xShare-94.apk".
     */
    public static final String XSHARE_TEMPLATE = "%s/xShare-%s.apk";
    public static final String READER_TEMPLATE = "%s/xReader-%s.apk";

    /**
     * Paths that fetchFile is writing or that wait in the queue for it.
     */
    private static Set<String> sDownloadingPaths = Collections.synchronizedSet(new HashSet<String>());

    private NetworkHelper() {
    }

    /**
     * "list?a=1" with unid 7 gives "list?a=1&unid=7", "list" gives "list?unid=7".
     */
    public static String wrapUrl(String url, int unid) {
        return url + (url.contains("?") ? '&' : '?') + "unid=" + unid;
    }

    /**
     * Returns null when the server answers with another status than 200.
     */
    public static JSONObject getJSONObjectFromURL(String strUrl, int unid) throws IOException, JSONException {
        return getJSONObject(wrapUrl(strUrl, unid));
    }

    private static JSONObject getJSONObject(String strUrl) throws IOException, JSONException {
        InputStream in = doHttpGet(strUrl);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new JSONObject(out.toString("UTF-8"));
    }

    /**
     * Blocking. Returns 0 when there is no connection or the request fails in any way.
     */
    public static int requestUNID(Context context, LocalInfo info, String urlDomain) {
        if (!isConnectivityActive(context)) {
            return 0;
        }
        try {
            String strUrl = urlDomain + "?do=request_unid&version=" + info.version
                    + "&product=" + URLEncoder.encode(info.product, "UTF-8")
                    + "&channel=" + URLEncoder.encode(info.chanelNum, "UTF-8")
                    + "&uuid=" + URLEncoder.encode(info.uuid, "UTF-8");
            JSONObject json = getJSONObject(strUrl);
            return json == null ? 0 : json.getInt("unid");
        } catch (Exception e) {
            Log.e(TAG, "requestUNID failed with exception:" + e.toString());
            return 0;
        }
    }

    /**
     * Blocking notification without user credentials; the answer is ignored.
     */
    public static void notifyServer(ServerNotifyInfo info, String urlDomain, int unid) {
        try {
            String strUrl = urlDomain + "?do=" + URLEncoder.encode(info.commond, "UTF-8")
                    + "&m_id=" + URLEncoder.encode(info.fileId, "UTF-8");
            InputStream in = doHttpGet(wrapUrl(strUrl, unid));
            if (in == null) {
                Log.d(TAG, "notifyServer was not answered with 200: " + strUrl);
            } else {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "notifyServer failed with exception:" + e.toString());
        }
    }

    private static InputStream doHttpGet(String strUrl) throws IOException {
        try {
            return NetworkUtil.doHttpGetSync(strUrl);
        } catch (URISyntaxException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Blocking download of url to path. The body goes to a hidden temporary file beside path that
     * is renamed to path only when complete, so path never holds a partial file. While it runs,
     * isDownloading(path) is true.
     */
    public static void fetchFile(String url, String path) throws IOException {
        sDownloadingPaths.add(path);
        File file = new File(path);
        File temp = null;
        try {
            InputStream in = doHttpGet(url);
            if (in == null) {
                throw new IOException("failed to fetch " + url);
            }
            File dir = file.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            OutputStream out;
            try {
                temp = File.createTempFile(".fetch", ".tmp", dir);
                out = new FileOutputStream(temp);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("failed to rename " + temp + " to " + path);
            }
        } finally {
            if (temp != null) {
                temp.delete();
            }
            sDownloadingPaths.remove(path);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[NetworkUtil.BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
    }

    public static boolean isDownloading(String path) {
        return sDownloadingPaths.contains(path);
    }

    /**
     * True for a complete file, one that no download is writing.
     */
    public static boolean canRead(String path) {
        return !isDownloading(path) && new File(path).isFile();
    }

    /**
     * Downloads one chapter again in the background, on the pool that NetworkUtil uses for book
     * downloads. A chapter already on its way is not queued twice.
     */
    public static void startDownloadLianZaiBook(Context context, FictionInfo fictionInfo, final Chapter chapter) {
        final String path = Helper.getBookChapterFilePath(fictionInfo, chapter.chapterIndex);
        if (!sDownloadingPaths.add(path)) {
            return;
        }
        NetworkUtil.startDownloadLianzaiBook(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchFile(chapter.remoteUrl, path);
                } catch (IOException e) {
                    Log.e(TAG, "failed to fetch the chapter:" + e.toString());
                } finally {
                    sDownloadingPaths.remove(path);
                }
            }
        });
    }

    public static boolean isConnectivityActive(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWIFIConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
