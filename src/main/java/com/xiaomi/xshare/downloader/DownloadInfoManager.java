/*
 * Keeps two process-wide maps keyed by appoint name: the completion callback (a Handler plus
 * StatusRunnable) and the remaining candidate URLs for that download. Callers register both when
 * starting a download. When a finished row is processed, retryDownload pulls both out and restarts
 * with the next URL, or the callback is posted with the final status and removed. All methods
 * except retryDownload are synchronized on the class, so retryDownload's two removals are separate
 * atomic steps.
 */
package com.xiaomi.xshare.downloader;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadInfoManager {

    /**
     * Holds the handler and callback for one download; updateDownloadAction reassigns both fields
     * in place.
     */
    private static final class HandlerRunnablePair {
        private Handler mHdlr;
        private StatusRunnable mAction;

        public HandlerRunnablePair(Handler hdlr, StatusRunnable action) {
            mHdlr = hdlr;
            mAction = action;
        }

        /**
         * Stores the status on the runnable before posting, so the runnable can read it through
         * getStatus when the handler runs it; does nothing if either part is null.
         */
        public void post(int status) {
            if (mHdlr != null && mAction != null) {
                mAction.setStatus(status);
                mHdlr.post(mAction);
            }
        }
    }

    private static HashMap<String, HandlerRunnablePair> mNameActionMap;
    private static HashMap<String, ArrayList<String>> mNameToUrlListMap;
    static {
        mNameActionMap = new HashMap<String, HandlerRunnablePair>();
        mNameToUrlListMap = new HashMap<String, ArrayList<String>>();
    }

    public synchronized static void registerDownloadAction(String appointName, Handler hdlr, StatusRunnable action) {
        // register the action to be executed when the download is completed (success or fail)

        HandlerRunnablePair hdlrAction = new HandlerRunnablePair(hdlr, action);
        // A second registration under the same name replaces the earlier pair without posting it.
        mNameActionMap.put(appointName, hdlrAction);
    }

    public synchronized static void postAndUnregisterDownloadAction(String appointName, int status) {
        // post the action, next unregister it

        HandlerRunnablePair hdlrAction = mNameActionMap.get(appointName);
        if (hdlrAction != null) {
            hdlrAction.post(status);
        }
        mNameActionMap.remove(appointName);
    }

    public synchronized static HandlerRunnablePair unregisterDownloadAction(String appointName) {
        // unregister the action without execute it

        HandlerRunnablePair ret = mNameActionMap.get(appointName);
        mNameActionMap.remove(appointName);
        return ret;
    }

    public synchronized static void postAndUnregisterAllDownloadAction() {
        // unregister the actions

        Iterator<Map.Entry<String, HandlerRunnablePair>> it = mNameActionMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<?, ?> entry = it.next();
            HandlerRunnablePair hdlrAction = (HandlerRunnablePair) entry.getValue();
            if (hdlrAction != null) {
                // Every pending callback receives the same status 490.
                hdlrAction.post(490);
            }

            // Removing through the iterator avoids ConcurrentModificationException while walking
            // the map.
            it.remove();
        }
    }

    public synchronized static void registerDownloadCandidateUrlList(String appointName, List<String> urlList) {
        // register the list of url to save as candidate url to download

        if (urlList != null && !urlList.isEmpty()) {
            // Stores a copy, so later changes to the caller's list are not seen; a null or empty
            // list is ignored and leaves any earlier list for that name in place.
            mNameToUrlListMap.put(appointName, new ArrayList<String>(urlList));
        }
    }

    public synchronized static ArrayList<String> unregisterDownloadCandidateUrlList(String appointName) {
        // next unregister the url list

        ArrayList<String> ret = mNameToUrlListMap.get(appointName);
        mNameToUrlListMap.remove(appointName);
        return ret;
    }

    public synchronized static void unregisterAllDownloadCandidateUrlList() {
        // next unregister all the url list

        mNameToUrlListMap.clear();
    }

    /**
     * Only replaces the handler and callback of an existing registration; returns false and
     * registers nothing when the name is absent.
     */
    public synchronized static boolean updateDownloadAction(String appointName, Handler hdlr, StatusRunnable action) {
        // update the action

        HandlerRunnablePair pair = mNameActionMap.get(appointName);
        if (pair != null) {
            pair.mAction = action;
            pair.mHdlr = hdlr;
            return true;
        }
        return false;
    }

    public synchronized static boolean isDownloading(String appointName) {
        // True from registration until the callback is posted or unregistered; candidate URLs play
        // no part.
        return (appointName != null) && mNameActionMap.containsKey(appointName);
    }

    public static boolean retryDownload(Context context, String subDirectory, String appointName) {
        // restart downloading task

        ArrayList<String> urlList = unregisterDownloadCandidateUrlList(appointName);
        // Both entries are removed up front, so on the failure branch a later
        // postAndUnregisterDownloadAction for this name finds nothing to post.
        HandlerRunnablePair pair = unregisterDownloadAction(appointName);

        if (urlList != null && pair != null && !urlList.isEmpty()) {
            // Restarts with the first remaining URL and passes the rest as the new candidates;
            // e.g. [b, c] starts b with [c] left, and [c] starts c with an empty list.
            DownloadProvider.start(context, pair.mHdlr, pair.mAction, urlList.get(0), subDirectory, appointName, urlList.subList(1, urlList.size()));
            return true;
        } else {
            if (pair != null) {
                // With no URL left but a callback present, the callback gets status 490 and,
                // already removed, is not posted again.
                pair.post(490);
            }
            return false;
        }
    }
}
