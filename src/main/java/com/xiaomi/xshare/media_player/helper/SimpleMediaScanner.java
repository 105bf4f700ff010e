/*
 * Queues files for the platform media scanner through one shared connection, opening it on demand
 * and closing it once every queued scan has reported back. gotoScan either parks the file on the
 * connection subclass until the service binds, or scans it at once if already connected, and in
 * both cases bumps a static pending count. The client callback lowers that count on each completed
 * scan and, at zero, disconnects and drops the shared connection, so the next gotoScan creates a
 * fresh one. The connection, the count and the pending lists are touched under the class lock.
 */
package com.xiaomi.xshare.media_player.helper;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;

public class SimpleMediaScanner {

    private static final String TAG = "com.xiaomi.xshare.media_player.helper."
            + "SimpleMediaScaner";
    private static MediaScannerConnectionForID3 sMediaScannerConnection;
    /**
     * Scans issued but not yet reported through onScanCompleted; the connection is released when
     * it returns to zero.
     */
    private static int sNeedToBeScan = 0;
    private static final boolean DEBUG = true;

    /**
     * Takes the text after the last dot in the name, e.g. "song.mp3" gives "mp3", and asks the
     * platform map for it; a name without a dot returns null, as does an extension the map does
     * not know.
     */
    public static String getMIMEType(File f) {
        String type = null;
        String fName = f.getName();
        int i = fName.lastIndexOf('.');
        if (i != -1) {
            String ext = fName.substring(i + 1);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(ext);
        }
        return type;
    }

    /**
     * call this method to add a transparent scan job. Media scanner service will
     * automatically connect & scan the file, disconnect when no any scan job.
     */
    public static void gotoScan(Context context, File file, String mimeType) {
        synchronized (SimpleMediaScanner.class) {
            if (sMediaScannerConnection == null) {
                // The application context is kept because the connection is static and outlives
                // the caller that passed the context in.
                sMediaScannerConnection = new MediaScannerConnectionForID3(
                        context.getApplicationContext(), new MediaScannerConnectionClientForID3());
            }

            // Before the service binds, a direct scan cannot run, so the file and its type are
            // stored and then drained in onServiceConnected.
            if (!sMediaScannerConnection.isConnected()) {
                sMediaScannerConnection.addFileToScanAfterConnect(file, mimeType);
                sMediaScannerConnection.connect();
            } else {
                sMediaScannerConnection.scanFile(file.getPath(), mimeType);
            }

            // Counted in both branches, because onScanCompleted decrements once per finished scan
            // whichever way the scan was started.
            sNeedToBeScan++;
        }
    }


    private static class MediaScannerConnectionForID3 extends MediaScannerConnection {
        /**
         * Parallel to mMIMETypeList: entry i of one belongs to entry i of the other, which is why
         * both are appended and cleared together.
         */
        private ArrayList<File> mFileWaitToScanList = new ArrayList<File>();
        private ArrayList<String> mMIMETypeList = new ArrayList<String>();

        public MediaScannerConnectionForID3(Context context,
                                            MediaScannerConnectionClient client) {
            super(context, client);
        }

        public void addFileToScanAfterConnect(File file, String mimeType) {
            mFileWaitToScanList.add(file);
            mMIMETypeList.add(mimeType);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            super.onServiceConnected(className, service);
            if (DEBUG)
                Log.v(TAG, "Connected to Media Scanner Service");
            // Holds the class lock so a gotoScan running at the same moment cannot add to the
            // lists while they are iterated and cleared.
            synchronized (SimpleMediaScanner.class) {
                for (int i = 0; i < mFileWaitToScanList.size(); i++) {
                    scanFile(mFileWaitToScanList.get(i).getAbsolutePath(), mMIMETypeList.get(i));
                }
                mFileWaitToScanList.clear();
                mMIMETypeList.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (DEBUG)
                Log.d(TAG, "Disconnect Media Scanner Service");
            super.onServiceDisconnected(className);
        }

        @Override
        public void scanFile(String path, String mimeType) {
            if (DEBUG)
                Log.d(TAG, "add a scan job");
            super.scanFile(path, mimeType);
        }
    }


    private static class MediaScannerConnectionClientForID3 implements
            MediaScannerConnection.MediaScannerConnectionClient {
        public void onMediaScannerConnected() {
        }

        public void onScanCompleted(String path, Uri uri) {
            synchronized (SimpleMediaScanner.class) {
                // Decrements only while positive; reaching zero disconnects and nulls the shared
                // connection, so a later gotoScan builds and connects a new one.
                if (sNeedToBeScan > 0) {
                    sNeedToBeScan--;
                    if (DEBUG)
                        Log.d(TAG, "minus a scan job");
                    if (sNeedToBeScan == 0) {
                        sMediaScannerConnection.disconnect();
                        sMediaScannerConnection = null;
                        if (DEBUG)
                            Log.d(TAG, "release connection");
                    }
                }
            }
        }
    }
}
