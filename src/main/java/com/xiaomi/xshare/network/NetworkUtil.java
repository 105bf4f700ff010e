/*
 * Static helpers for the app's network and file traffic: they report the connection type, upload
 * files and text, send fire-and-forget notifications and posts, download book chapters, and pack
 * and unpack zip archives. Most request URLs pass through wrapUrl, which hands the device UNID
 * from UNIDManager to NetworkHelper. Background work runs on a shared pool of two threads, except
 * sendConnectionType, which starts its own thread. Chapter downloads are tracked by book id in a
 * synchronized set, which isBookDownloading reads. Async GETs fetch on the pool and then post a
 * callback to the thread that made the call.
 */
package com.xiaomi.xshare.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.common.Network;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.util.AuthenticationUtil;
import com.xiaomi.xshare.util.UNIDManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil
{
    private static final String TAG = "com.xiaomi.xshare.network.NetworkUtilities";
    public static final String WIFI = "WIFI";
    /**
     * Two worker threads shared by doPostInThreadPool, notifyServer, chapter downloads and
     * doHttpGetAsync, so one long book download leaves a single thread for everything else, and
     * further tasks wait in the queue.
     */
    private static ExecutorService sNetworkThreadPool = Executors.newFixedThreadPool(2);
    
    /**
     * Ids of books whose chapter download is queued or running; synchronized because callers add
     * and query ids while a pool thread removes them.
     */
    private static Set<Long> mDownloadingIds = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Copy buffer size of 64 KiB, used by every read/write loop in zip, unzip and unzipFiction.
     */
    public static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Timeouts in milliseconds; only doHttpGetSync reads these constants, while the other requests
     * pass a literal 8000 ms.
     */
    public static final int CONNECTION_TIMEOUT = 8000;
    public static final int READ_TIMEOUT = 8000;
    
    public static String getActiveConnectivityName(Context context)
    {
        // Stays the literal four-letter string "null" when there is no connectivity service or no
        // active network, so callers always get text rather than a null reference.
        String defaultValue = "null";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null)
        {
            NetworkInfo info = cm.getActiveNetworkInfo();
            // The type name alone when the subtype is empty, otherwise "type-subtype"; for example
            // type "MOBILE" with subtype "LTE" gives "MOBILE-LTE", while a network with an empty
            // subtype gives just its type, such as "WIFI".
            defaultValue = info == null ? defaultValue : 
                           TextUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName() : String.format("%s-%s", info.getTypeName(), info.getSubtypeName());
        }
        
        return defaultValue;
    }
    
    /**
     * Reports the current connection name to the server on a new thread of its own rather than the
     * shared pool, and returns at once; the response body is ignored and failures only reach the
     * log.
     */
    public static void sendConnectionType(Context context)
    {
        // The name is URL-encoded before being appended, so "MOBILE-LTE" is appended unchanged
        // while a space would become "+".
        final String connTypeUrl = context.getString(R.string.url_send_conntype) 
                             + URLEncoder.encode(getActiveConnectivityName(context));

        new Thread(new Runnable() 
        {

            public void run() 
            {
                // URI.create throws IllegalArgumentException if the wrapped string is not a valid
                // URI; it is not caught here and ends this thread.
                URI RomUpdateServerUri = URI.create(wrapUrl(connTypeUrl));
                HttpUriRequest romReq = new HttpGet(RomUpdateServerUri);
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
                HttpConnectionParams.setSoTimeout(httpParameters, 8000);
                HttpClient romHttpClient = new DefaultHttpClient(httpParameters);
                romReq.addHeader("Cache-Control", "no-cache");
                try 
                {
                    HttpResponse romResponse = romHttpClient.execute(romReq);
                    int romServerResponse = romResponse.getStatusLine().getStatusCode();
                    // A non-200 status is only logged; there is no retry.
                    if (romServerResponse != HttpStatus.SC_OK) 
                    {
                        Log.d(TAG, connTypeUrl);
                        Log.d(TAG, "Server returned status code for ROM " + romServerResponse);
                    } 
                }
                catch (ClientProtocolException e) 
                {
                    e.printStackTrace();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
                
            }
        }).start();
    }
    
    /**
     * Fetching and parsing are done by NetworkHelper; this wrapper only supplies the device UNID.
     */
    public static JSONObject getJSONObjectFromURL(String strUrl) throws IOException, JSONException, IllegalStateException {
        return NetworkHelper.getJSONObjectFromURL(strUrl, UNIDManager.instance().getUNID());
    }

    /**
     * Sends a multipart POST carrying the user's credentials, the description as up_title, the
     * UNID and the file itself, and returns the result of HttpPostUtil.send.
     */
    public static boolean uploadFile(File file, String strUrl, String discrip, AuthenticationUtil.CredentailDetails credInfo) throws MalformedURLException, IOException {
        boolean result = false;
        
        // Building the request sits inside this try as well, so a null credInfo, an unreadable
        // file or an OutOfMemoryError while handling a large file all yield false; none of the
        // declared exceptions ever escapes.
        try 
        {
            HttpPostUtil httpPostUtil = new HttpPostUtil(strUrl);
            httpPostUtil.addTextParameter("uid", credInfo.uid);
            httpPostUtil.addTextParameter("nickname", credInfo.nickname);
            httpPostUtil.addTextParameter("type", "1");
            httpPostUtil.addTextParameter("return", "no");
            httpPostUtil.addTextParameter("xfrom", "mrfx");
            httpPostUtil.addTextParameter("up_category", "1");
            httpPostUtil.addTextParameter("up_title", discrip);
            // strUrl is used without wrapUrl here; the UNID travels as a form field instead.
            httpPostUtil.addTextParameter("unid", String.valueOf(UNIDManager.instance().getUNID()));
            httpPostUtil.addFileParameter("file", file);
            
            result = httpPostUtil.send();
        }
        catch(OutOfMemoryError e) 
        {
            Log.e(TAG, "UploadFile failed with exception :" + e.toString());
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "UploadFile failed with exception :" + e.toString());
        }
        
        return result;
    }
    
    /**
     * Posts the title and text as form fields to the wrapped URL; success means only that
     * Network.doHttpPost returned a non-null string, whatever its content.
     */
    public static boolean uploadSMS(String title, String strUrl, String discrip, 
                                    AuthenticationUtil.CredentailDetails credInfo) throws MalformedURLException, IOException
    {
        // Capacity 8 matches the eight fields added below.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
        nameValuePairs.add(new BasicNameValuePair("type", "1"));
        nameValuePairs.add(new BasicNameValuePair("do", "ajax"));
        nameValuePairs.add(new BasicNameValuePair("act", "upload_share"));
        nameValuePairs.add(new BasicNameValuePair("from", "mrfx"));
        nameValuePairs.add(new BasicNameValuePair("nickname", credInfo.nickname));
        nameValuePairs.add(new BasicNameValuePair("uid", credInfo.uid));
        nameValuePairs.add(new BasicNameValuePair("up_title", title));
        nameValuePairs.add(new BasicNameValuePair("up_content", discrip));
        
        // An IOException from the post propagates to the caller, unlike uploadFile, which turns
        // failures into false.
        String ret = Network.doHttpPost(wrapUrl(strUrl), nameValuePairs);
        
        return ret != null;
    }

    /**
     * Strips the last extension: "1.2.3.apk" gives "1.2.3", "app" with no dot gives null, and
     * ".apk" gives an empty string. A null fileName throws NullPointerException.
     */
    public static String getVersionFromFileName(String fileName) {
        int index = fileName.lastIndexOf('.');
        String ret;
        if (index == -1) {
            ret = null;
        } else {
            ret = fileName.substring(0, index);
        }
        
        return ret;
    }
    
    /**
     * Extracts every entry of zipfile under the directory unZipfile, then deletes zipfile whether
     * or not extraction succeeded. Unlike unzipFiction, it does not create unZipfile itself.
     */
    public static void unzip(String unZipfile, String zipfile) {
        ZipInputStream zin = null;
        try {
            File olddirec = new File(unZipfile);
            zin = new ZipInputStream(new FileInputStream(zipfile));
            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null) {
                // Directory entries are the only place directories are made, so a file entry whose
                // parent folder was not listed earlier makes createNewFile throw, and extraction
                // stops at that entry.
                if(entry.isDirectory()) {
                    File directory = resolveEntryFile(olddirec, entry.getName());
                    // Entries that resolve outside unZipfile are skipped; closeEntry discards
                    // their data before the next entry is read.
                    if (directory == null) {
                        zin.closeEntry();
                        continue;
                    }
                    if(!directory.exists()){
                        if(!directory.mkdirs())
                            throw new IOException("Cannot create directory " + directory.getPath());
                    }
                    zin.closeEntry();
                }

                if(!entry.isDirectory()) {
                    // Wrapping the name in File normalizes its separators before it is resolved
                    // against the base directory.
                    File myFile = new File(entry.getName());
                    File unzip = resolveEntryFile(olddirec, myFile.getPath());
                    if (unzip == null) {
                        zin.closeEntry();
                        continue;
                    }
                    // An existing file with the same name is truncated by the FileOutputStream
                    // below and overwritten.
                    unzip.createNewFile();
                    FileOutputStream fout = new FileOutputStream(unzip);
                    DataOutputStream dout = new DataOutputStream(fout);
                    // Streams are closed in finally so a failed write does not leave the output
                    // file open; zin.read returns -1 at the end of the current entry, not of the
                    // archive.
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int length = 0;
                        while ((length = zin.read(buffer)) != -1) {
                            dout.write(buffer, 0, length);
                        }
                    } finally {
                        dout.close();
                        fout.close();
                    }
                    zin.closeEntry();
                }
            }
        } catch(IOException e) {
            // Any IOException stops extraction of the remaining entries; files already written
            // stay on disk.
            Log.e(TAG, "Failed to unzip because of " + e.toString());
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
            // The archive is deleted in every case, including after a failed extraction, so a
            // caller cannot retry from the same file.
            File zip = new File(zipfile);
            if (zip != null) {
                zip.delete();
            }
        }
    }
    
    /**
     * Resolves entryName against baseDir and returns null when the canonical result falls outside
     * it. For base "/data/books", "a/b.txt" resolves to "/data/books/a/b.txt" and is kept, while
     * "../x.txt" becomes "/data/x.txt" and is rejected. Testing against the base plus a trailing
     * separator stops a sibling such as "/data/books2/x" from passing the prefix check.
     */
    private static File resolveEntryFile(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir.getAbsolutePath() + File.separator + entryName);
        String basePath = baseDir.getAbsoluteFile().getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // The equality test accepts an entry that resolves to the base directory itself, such as
        // ".".
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            Log.e(TAG, "Skipping zip entry outside target directory: " + entryName);
            return null;
        }
        return target;
    }
    
    /**
     * Queues a form POST to the wrapped URL on the shared pool and returns immediately; the
     * response and any IOException are discarded.
     */
    public static void doPostInThreadPool(final String url, final List<NameValuePair> nameValuePairs)
    {
        sNetworkThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try 
                {
                    Network.doHttpPost(wrapUrl(url), nameValuePairs);
                }
                catch (IOException e) 
                {
                }
            }
        });
    }
    
    /**
     * Sends a server notification from the shared pool. When uid or nickname is missing it loads
     * stored credentials; without them it hands the whole notification to
     * NetworkHelper.notifyServer together with the UNID, and with them it builds its own GET
     * request.
     */
    public static void notifyServer(final ServerNotifyInfo info, final String domainUrl, final Context context)
    {
        sNetworkThreadPool.execute(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (info.uid == null || info.nickname == null) 
                {
                    AuthenticationUtil mAuthUtil = new AuthenticationUtil(context, null, null);
                    AuthenticationUtil.CredentailDetails credInfo = mAuthUtil.new CredentailDetails();
                    if (!mAuthUtil.getCredential(credInfo)) 
                    {
                        NetworkHelper.notifyServer(info, domainUrl, UNIDManager.instance().getUNID());
                        return;
                    } 
                    else 
                    {
                        // Writes the credentials into the caller's info object, so later uses of
                        // that same object already carry them.
                        info.uid = credInfo.uid;
                        info.nickname = credInfo.nickname;
                    }
                }
                  
                // Each value is URL-encoded before substitution; a null commond or fileId makes
                // URLEncoder.encode throw a NullPointerException that ends this task.
                String strUrl = String.format("%s?do=%s&m_id=%s&uid=%s&nickname=%s", domainUrl, URLEncoder.encode(info.commond),
                                              URLEncoder.encode(info.fileId), URLEncoder.encode(info.uid), URLEncoder.encode(info.nickname));
                URI RomUpdateServerUri = URI.create(wrapUrl(strUrl));
                HttpUriRequest romReq = new HttpGet(RomUpdateServerUri);
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
                HttpConnectionParams.setSoTimeout(httpParameters, 8000);
                HttpClient romHttpClient = new DefaultHttpClient(httpParameters);
                romReq.addHeader("Cache-Control", "no-cache");
                try 
                {
                    HttpResponse romResponse = romHttpClient.execute(romReq);
                    int romServerResponse = romResponse.getStatusLine().getStatusCode();

                    // Only the status is checked; the body is never read, and a non-200 status is
                    // just logged.
                    if (romServerResponse != HttpStatus.SC_OK) 
                    {
                        Log.d(TAG, strUrl);
                        Log.d(TAG, "Server returned status code for ROM " + romServerResponse);
                    }
                    
                } 
                catch (ClientProtocolException e) 
                {
                    e.printStackTrace();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
                
            }
        });
           
        
    }
    /**
     * Hands the URL and the device UNID to NetworkHelper.wrapUrl; most requests in this class are
     * built from its result.
     */
    public static String wrapUrl(String src)
    {
        return NetworkHelper.wrapUrl(src, UNIDManager.instance().getUNID());
    }

    /**
     * Recursively writes f into out under the entry name base. A directory adds an entry "base/"
     * and recurses into each child; a file adds one entry and copies its bytes. IOExceptions are
     * logged and swallowed, so the caller may receive a partial archive without any error.
     */
    public static void zip(ZipOutputStream out, File f, String base) throws Exception { 
        try{ 
            if (f.isDirectory()) { 
                File[] fl = f.listFiles();
                out.putNextEntry(new ZipEntry(base + File.separator));
                // With an empty base the children get bare names; otherwise each is prefixed, e.g.
                // base "books" and child "a.txt" gives "books/a.txt".
                base = base.length() == 0 ? "" : base + File.separator;
                for (int i = 0; i < fl.length; i++) {
                    zip(out, fl[i], base + fl[i].getName());
                } 
            } else {
                if (base != null) {
                    // The whole path is URL-encoded, separators included, so "books/a.txt" is
                    // stored as "books%2Fa.txt".
                    out.putNextEntry(new ZipEntry(URLEncoder.encode(base)));
                } else {
                    // A file given with a null base is named by the current time in milliseconds
                    // followed by ".txt".
                    Date date = new Date();
                    out.putNextEntry(new ZipEntry(String.valueOf(date.getTime()) + ".txt"));
                }
                // The input stream is closed in finally; the zip entry stays open until the next
                // putNextEntry or the closing of out ends it.
                FileInputStream in = new FileInputStream(f);
                try {
                    int b;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while ((b = in.read(buffer)) != -1) {
                        out.write(buffer, 0, b);
                    } 
                } finally {
                    in.close(); 
                }
            } 
        } catch(IOException e) {
            Log.e(TAG, "zipFiction failed with exception:" + e.toString());
        }
    } 
    
    /**
     * Extracts only the first entry of zipfile, and only if it is a file, into a .txt named after
     * the archive, then deletes the archive. Returns the extracted file's path, or null when the
     * archive is empty, the first entry is a directory, or an IOException occurs.
     */
    public static String unzipFiction(String unZipfile, String zipfile) {
        File unzip = null;
        ZipInputStream zin = null;
        try {
            File olddirec = new File(unZipfile);
            zin = new ZipInputStream(new FileInputStream(zipfile));
            ZipEntry entry = null;
            if (!olddirec.exists()) {
                // mkdir creates only the last path level, so the parent of unZipfile must already
                // exist.
                olddirec.mkdir();
            }
            
            if ((entry = zin.getNextEntry()) != null) {
                if(!entry.isDirectory()) {
                    // The name is the archive name between its last separator and its last dot;
                    // "/sdcard/books/123.zip" yields unZipfile + "/123.txt", because java.io.File
                    // collapses the doubled separator.
                    int start = zipfile.lastIndexOf(File.separator);
                    int end = zipfile.lastIndexOf(".");
                    unzip = new File(olddirec.getAbsolutePath() + File.separator + zipfile.substring(start, end) + ".txt");
                    unzip.createNewFile();
                    FileOutputStream fout = new FileOutputStream(unzip);
                    DataOutputStream dout = new DataOutputStream(fout);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int length = 0;
                    // Reads only to the end of this first entry; any further entries are ignored.
                    while ((length = zin.read(buffer)) != -1) {
                        dout.write(buffer, 0, length);
                    }
                    dout.close();
                    fout.close();
                    zin.closeEntry();
                }
            }
        } catch(IOException e) {
            Log.e(TAG, "unzipFiction failed with exception:" + e.toString());
            return null;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
            // As in unzip, the archive is deleted even when extraction failed.
            File zip = new File(zipfile);
            if (zip != null) {
                zip.delete();
            }
        }
        
        return unzip != null ? unzip.getAbsolutePath() : null;
    }
    
    /**
     * Queues a caller-built download task on the shared pool after passing it to Helper.checkNull;
     * no id is recorded, so isBookDownloading does not see such tasks.
     */
    public static void startDownloadLianzaiBook(Runnable downloadRunnable) {
        Helper.checkNull(downloadRunnable, "downloadRunnable");
        sNetworkThreadPool.execute(downloadRunnable);
    }
    
    /**
     * Downloads, for one book, the chapters whose index exceeds miniChapterIndex, with at most one
     * run per book id at a time. For miniChapterIndex 5 and chapters 4 to 8, chapters 6, 7 and 8
     * are fetched, and any whose file already exists is skipped.
     */
    public static void startDownloadLianZaiBook(final Context applicationContext, final FictionInfo fictionInfo, 
                                                final ArrayList<Chapter> chapters, final int miniChapterIndex) {
        Helper.checkNull(applicationContext, "applicationContext");
        Helper.checkNull(fictionInfo, "fictionInfo");
        Helper.checkNull(chapters, "chapters");

        // add returns false when the id is already present, so a second request for a book that is
        // still downloading is dropped rather than queued.
        if (!mDownloadingIds.add(fictionInfo.id)) {
            return;
        }

        startDownloadLianzaiBook(new Runnable() {
            @Override
            public void run() {
                final int chapterCount = chapters.size();
                // Connectivity is rechecked before each chapter, so losing the network ends the
                // run early; a later call picks up the remaining chapters because existing files
                // are skipped.
                for (int i = 0; i < chapterCount && NetworkHelper.isConnectivityActive(applicationContext); i++) {
                    Chapter chapter = chapters.get(i);
                    if (miniChapterIndex >= chapter.chapterIndex) {
                        continue;
                    }
                    
                    final String filePath = Helper.getBookChapterFilePath(fictionInfo, chapter.chapterIndex);
                    final File file = new File(filePath);
                    if (file.isFile()) {
                        continue;
                    }

                    // Each chapter gets up to three attempts; after three IOExceptions it is left
                    // missing and the loop moves on without reporting it.
                    final int fetchFailedRetryCount = 3;
                    for (int j = 0; j < fetchFailedRetryCount; j++) {
                        try {
                            NetworkHelper.fetchFile(chapter.remoteUrl, filePath);
                            break;
                        } catch (IOException e) {
                        }
                    }
                }

                // Removing the id lets a later call start a new run for the same book.
                mDownloadingIds.remove(fictionInfo.id);
            }
        });
    }
    
    /**
     * True only while a run started by startDownloadLianZaiBook for this id is queued or running.
     */
    public static boolean isBookDownloading(long bookId) {
        return mDownloadingIds.contains(bookId);
    }
    /** 
     * 网络请求同步方式
     * @param strUrl url地址 
     * @return InputStream类型的返回流,失败时为null 
     */  
     public static InputStream doHttpGetSync(String strUrl) throws URISyntaxException, ClientProtocolException, IOException {
         // Returns null without sending anything for a URL that is not http or https, and returns
         // null after shutting down the client's connections when the status is not 200.
         InputStream instream = null;
         if (URLUtil.isHttpUrl(strUrl) || URLUtil.isHttpsUrl(strUrl)) {
             URL lrcUrl = new URL(strUrl);
             HttpGet httpRequest = new HttpGet(lrcUrl.toURI());
             HttpParams httpParameters = new BasicHttpParams();
             HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
             HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT);
             HttpClient httpclient = new DefaultHttpClient(httpParameters);
             HttpResponse response = httpclient.execute(httpRequest);
             if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                 final HttpEntity entity = response.getEntity();
                 // BufferedHttpEntity reads the whole body into memory, so the returned stream no
                 // longer depends on the connection; a very large body can raise OutOfMemoryError
                 // here.
                 final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                 instream = bufHttpEntity.getContent();
             } else {
                 httpclient.getConnectionManager().shutdown();
             }
         }
         
         return instream;
     }
    
    /**
     * Callback for doHttpGetAsync: the stream is set just before run is called on the pool thread,
     * and it is null when doHttpGetSync returned null.
     */
    public abstract static class HttpGetRunnable implements Runnable {
        protected InputStream inputStream; 
        public void setInputStream(InputStream is) {
            inputStream = is;
        }
    }
    /** 
     * 网络请求异步方式
     * @param strUrl 请求地址
     * @param runAsync 在非UI线程中执行的方法       
     * @param runSync 在UI线程中执行的方法
     * @return true 成功，false 失败
     */  
    public static boolean doHttpGetAsync(final String strUrl, final HttpGetRunnable runAsync, final Runnable runSync) {
        boolean ret = false;
        if (URLUtil.isHttpUrl(strUrl) || URLUtil.isHttpsUrl(strUrl)) {
            // The Handler binds to the calling thread's Looper, so this method must be called from
            // a thread that has one, and runSync later runs on that thread.
            final Handler handler = new Handler();

            sNetworkThreadPool.execute(new Runnable(){
                public void run() {
                    try {
                        // runAsync runs on the pool thread before runSync is posted, so runAsync
                        // has always finished by the time runSync starts.
                        final InputStream instream = doHttpGetSync(strUrl);
                        if (runAsync != null) {
                            runAsync.setInputStream(instream);
                            runAsync.run();
                        }
                    } catch (OutOfMemoryError e) {
                        // An OutOfMemoryError is reported, with the URL, through ExceptionHandler;
                        // other exceptions are only printed.
                        ExceptionHandler.sendMessageAsync(Thread.currentThread(), 
                                                          e, 1, 
                                                          TAG + " 歌词过长 " + strUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // runSync is posted whether or not the fetch succeeded, so it cannot assume
                    // that any data was read.
                    if (runSync != null) {
                        handler.post(runSync);
                    }
                }
            });

            // true means only that a task was queued for an http or https URL, not that the
            // request succeeded.
            ret = true;
        } 

        return ret;
    }
}
