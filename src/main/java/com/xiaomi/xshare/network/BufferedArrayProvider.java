/*
 * Keeps a contiguous window of items from a paged list URL, addressed by absolute index, with
 * mAbsoluteStart as the index of the first cached item. Every load goes through request, which
 * appends begin and length to the base URL and starts at most one AsyncTask at a time through
 * RequestTaskWrap. The task fetches with up to three tries, may store page 0 in JSONCacheProvider,
 * and back on the main thread merges items into mCache via transJSONToArray. A short page from a
 * forward or skip request marks the end of the list. Observers hear the start, failure and success
 * of requests, and redirect restarts the window elsewhere, dropping old items and any running
 * task.
 */
package com.xiaomi.xshare.network;

import android.os.AsyncTask;
import android.util.Log;

import com.xiaomi.xshare.common.IJSONToArray;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// Pages a remote JSON list into a local cache window; IJSONToArray converts each response into items.
public class BufferedArrayProvider<T>{
    //Field
    private static final long serialVersionUID = 1L;
    public static final String TAG = "com.xiaomi.xshare.network.BufferedArrayProvider";

    /**
     * Backward loads the page just before the window, forward the items just after it, and skip
     * starts a new window at any position.
     */
    public static final int BACKWARD_INCREASE = 1;
    public static final int FORWARD_INCREASE = 2;
    public static final int SKIP_INCREASE = 3;
    /**
     * Returned by getSmoothIncreaseDirector when the position touches neither end of the window.
     */
    private static final int INVALID_INCREASE = 0;
    /**
     * Returned by transJSONToArray when the converter throws JSONException, so it cannot be
     * mistaken for an item count.
     */
    private static final int PARSE_FAILED = -2;

    public interface IBufferedArrayObserver {
        void onRequestBegin(RequestInfo info);
        void onRequestFailed(RequestInfo info);
        void onRequestSuccess(RequestInfo info);
    }

    /**
     * Snapshot handed to observers: whether each end can still grow, whether the data came with a
     * cached flag, and which direction code started the request.
     */
    public static class RequestInfo {
        public boolean canIncreaseBackward;
        public boolean canIncreaseForward;
        public boolean isCached;
        public int requestDirect;
    }

    public class RequestTaskWrap {
        public static final String REQUEST_TASK_TAG = "RequestTaskWrap";

        private class RequestTask extends AsyncTask<Void, Void, JSONObject> {
            private final String mStrUrl;
            private final int mPosition;
            private final boolean mHasCached;
            private final int mRequestDirect;

            /**
             * requestIndex is the absolute index of the first item asked for and is used both for
             * merging and for deciding whether to write the response to the local cache.
             */
            public RequestTask(int requestIndex, String strUrl, boolean cached, int requestDirect) {
                super();
                mStrUrl = strUrl;
                mPosition = requestIndex;
                mHasCached = cached;
                mRequestDirect = requestDirect;
            }

            public RequestInfo createRequestInfo() {
                RequestInfo info = new RequestInfo();
                info.canIncreaseBackward = BufferedArrayProvider.this.canIncreaseBackward();
                info.canIncreaseForward = BufferedArrayProvider.this.canIncreaseForward();
                info.isCached = mHasCached;
                info.requestDirect = mRequestDirect;
                return info;
            }

            @Override
            protected void onPostExecute(JSONObject mainJSON) {
                super.onPostExecute(mainJSON);

                // A cancelled task notifies no observer and does not touch the window.
                if (!isCancelled()) {
                    RequestInfo info = createRequestInfo();

                    if (mainJSON == null) {
                        notifyRequestFailed(info);
                    }else {
                        // For a normal page ret is the item count the converter reports;
                        // PARSE_FAILED ends the request as a failure without changing the window.
                        int ret = transJSONToArray(mPosition, mainJSON, mHasCached);
                        if (ret == PARSE_FAILED) {
                            notifyRequestFailed(info);
                            mTask = null;
                            return;
                        }
                        // E.g. 20 per request and 7 items back: a forward or skip page that short
                        // means the list has ended, so canIncreaseForward becomes false; a short
                        // backward page sets nothing.
                        if (ret < mCountPerRequest) {
                            if (info.requestDirect == FORWARD_INCREASE || info.requestDirect == SKIP_INCREASE) {
                                mIsLastRequested = true;
                            }
                        }
                        // Refreshed because the end flag may have changed above, after
                        // createRequestInfo took its snapshot.
                        info.canIncreaseForward = canIncreaseForward();

                        notifyRequestSuccess(info);
                    }

                    mTask = null;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                RequestInfo info = createRequestInfo();
                notifyRequestBegin(info);
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject mainJSON = null;

                // Up to three attempts; a null result or a logged IO, JSON or state exception
                // moves on to the next try, and if all fail, null reaches onPostExecute as a
                // failure.
                for (int i = 0; i < 3; ++i) {
                    try {
                        mainJSON = NetworkUtil.getJSONObjectFromURL(mStrUrl);
                        if (mainJSON != null) {
                            // Only page 0 is stored, and only when caching is on, which matches
                            // the only page request reads back from the cache.
                            if (needWriteToCache(mPosition)) {
                                JSONCacheProvider.instance().write(mStrUrl, mainJSON);
                            }
                            // Gives the converter a chance to work off the main thread before
                            // onPostExecute merges the result.
                            mTrans.doInBackground(mainJSON, mHasCached);
                            return mainJSON;
                        }
                    }catch (IOException e) {
                        Log.e(REQUEST_TASK_TAG, e.toString());
                    }catch (JSONException e) {
                        Log.e(REQUEST_TASK_TAG, e.toString());
                    }catch (IllegalStateException e) {
                        Log.e(REQUEST_TASK_TAG, e.toString());
                    }
                }

                return null;
            }
        }

        private BufferedArrayProvider<T>.RequestTaskWrap.RequestTask mTask;

        /*
         * return value:
         * true : positive sign for request creation
         * false : if a task is already running, don't create a new request. 
         */
        public boolean tryToExecute(int position, String strUrl, boolean cached, int requestDirect) {
            boolean isBegin = false;
            if (!isTaskRequesting()) {
                mTask = new RequestTask(position, strUrl, cached, requestDirect);
                mTask.execute();
                isBegin = true;
            }
            return isBegin;
        }

        public void cancelTask() {
            if (isTaskRequesting()) {
                // mTask is cleared even when nothing was running, so isTaskRequesting is false
                // right after this call.
                mTask.cancel(true);
            }
            mTask = null;
        }

        public boolean isTaskRequesting() {
            // Running means created, not yet finished and not cancelled; a task that has just
            // finished frees the slot for the next tryToExecute.
            return (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED && !mTask.isCancelled());
        }
    }

    private String mStrUrl;
    private IJSONToArray<T> mTrans;
    private BufferedArrayProvider<T>.RequestTaskWrap mTaskWrap;
    /**
     * -1 until setRoughTotal stores a value.
     */
    private int mRoughTotal = -1;

    private ArrayList<IBufferedArrayObserver> mObservers = new ArrayList<BufferedArrayProvider.IBufferedArrayObserver>();
    private ArrayList<T> mCache = new ArrayList<T>();

    public BufferedArrayProvider(int countPerRequest) {
        this(countPerRequest, true);
    }

    public BufferedArrayProvider(int countPerRequest, boolean needCache) {
        super();
        this.mCountPerRequest = countPerRequest;
        this.mNeedCache = needCache;
        mIsLastRequested = false;
    }

    public boolean refresh(IJSONToArray<T> trans, IBufferedArrayObserver observer, String strUrl) {
        // Starts a fresh window at absolute index 0 with the given converter, observer and URL.
        return redirect(trans, observer, strUrl, 0);
    }

    /**
     * Returns the position of absoluteStart inside the window, or -1. With start 40, size 20 and
     * 20 per request: 45 gives 5 with no request; 60 starts a forward load and returns 19, the
     * current last index, since the items arrive later; 20 starts a backward load and returns 0;
     * any other index redirects and returns 0 if a task started.
     */
    public int skipTo(int absoluteStart) {
        int offset = -1;

        if (mAbsoluteStart <= absoluteStart
                && absoluteStart < mAbsoluteStart + mCache.size()) {
            offset =  absoluteStart - mAbsoluteStart;
        }else {
            int director = getSmoothIncreaseDirector(absoluteStart);
            if (director != INVALID_INCREASE) {
                if (request(absoluteStart, director)) {
                    if (director == BACKWARD_INCREASE) {
                        offset = 0;
                    }else {
                        offset = mCache.size() - 1;
                    }
                }
            }else {
                if (redirect(mTrans, null, mStrUrl, absoluteStart)) {
                    offset = 0;
                }
            }
        }
        return offset;
    }

    /**
     * A null observer keeps the registered ones, which skipTo relies on when it jumps.
     */
    private boolean redirect(IJSONToArray<T> trans, IBufferedArrayObserver observer, String strUrl, int absoluteStartPos) {
        mStrUrl = strUrl;
        mTrans = trans;

        if (observer != null) {
            mObservers.clear();
            mObservers.add(observer);
        }

        // The old task is cancelled before the cache is cleared, and a cancelled task merges
        // nothing, so its late result cannot land in the new window.
        if (mTaskWrap != null && mTaskWrap.isTaskRequesting()) {
            mTaskWrap.cancelTask();
        }

        // A new wrapper is created each time, so the next request is never refused because of the
        // previous window's task.
        mTaskWrap = new RequestTaskWrap();
        mCache.clear();
        mAbsoluteStart = absoluteStartPos;
        mIsLastRequested = false;

        return request(absoluteStartPos, SKIP_INCREASE);
    }

    public void setRoughTotal(int total) {
        mRoughTotal = total;
    }

    public int getRoughTotal() {
        return mRoughTotal;
    }

    public int getCountPerRequest() {
        return mCountPerRequest;
    }

    public int getStartIndex() {
        return mAbsoluteStart;
    }

    /**
     * With start 40, size 20 and 20 per request, 20 is backward and 60 is forward while that end
     * can still grow; 50 or 80 is invalid.
     */
    private int getSmoothIncreaseDirector(int absolutePos) {
        int ret = INVALID_INCREASE;

        if (canIncreaseBackward() && absolutePos == mAbsoluteStart - mCountPerRequest) {
            ret = BACKWARD_INCREASE;
        }
        if (canIncreaseForward() && absolutePos == mAbsoluteStart + mCache.size()) {
            ret = FORWARD_INCREASE;
        }

        return ret;
    }

    public boolean canIncreaseBackward() {
        // The window can grow backward while it does not begin at index 0; forward growth stops
        // only once a short page has marked the end.
        return (mAbsoluteStart > 0);
    }

    public boolean canIncreaseForward() {
        return (!mIsLastRequested);
    }

    public boolean isRequesting() {
        return (mTaskWrap != null && mTaskWrap.isTaskRequesting());
    }

    public boolean isCompleted() {
        return (!canIncreaseBackward() && !canIncreaseForward());
    }

    public void clear() {
        mCache.clear();
    }

    public int size() {
        return mCache.size();
    }

    public T getByRelativePos(int position) {
        return mCache.get(position);
    }

    /**
     * Returns a separate list, unlike getArrayList, which hands out the live cache that later
     * responses change in place.
     */
    public ArrayList<T> toArrayList() {
        ArrayList<T> clone = new ArrayList<T>();
        int size = size();
        for (int i = 0; i < size; ++i) {
            clone.add(getByRelativePos(i));
        }

        return clone;
    }

    public ArrayList<T> getArrayList() {
        return mCache;
    }

    public boolean increase(int relativePos) {
        // E.g. start 40 and relative 20 gives absolute 60, a forward load if allowed; positions
        // that touch neither end return false with no request.
        int absolutePos = relativePos + mAbsoluteStart;

        int director = getSmoothIncreaseDirector(absolutePos);
        if (director != INVALID_INCREASE) {
            return request(absolutePos, director);
        }

        return false;
    }

    /**
     * Merges by where absolutePos lies: right after the window appends, one page before it
     * prepends, and index 0 on a filled window starting at 0 replaces the items. Any other
     * position leaves the cache as it was and returns -1.
     */
    private int transJSONToArray(int absolutePos, JSONObject json, boolean needPrepared) {
        int ret = -1;

        try{
            if (absolutePos == mAbsoluteStart + mCache.size()) {
                ret = mTrans.execute(json, mCache, needPrepared);
            }else if (absolutePos == mAbsoluteStart - mCountPerRequest) {
                ArrayList<T> t = new ArrayList<T>(mCountPerRequest);
                ret = mTrans.execute(json, t, needPrepared);

                mCache.addAll(0, t);
                // Moves back by the items actually received, not by the page size, e.g. start 40
                // and 20 items gives 20, so indexes stay aligned even for a short page.
                mAbsoluteStart -= t.size();
            }else if (absolutePos == 0 && mAbsoluteStart == 0 && mCache.size() > 0) {
                //reset event
                ArrayList<T> t = new ArrayList<T>(mCountPerRequest);
                ret = mTrans.execute(json, t, needPrepared);

                // Reached when page 0 was first filled from the local cache and its network copy
                // arrives. E.g. 5 cached items and 8 new ones: indices 0 to 4 are overwritten, i
                // ends at 5, and the last 3 are appended; with 3 new ones, old items 3 and 4 stay.
                int i = absolutePos;
                int j = 0;

                for ( ; i < mCache.size() && j < t.size(); ++i, ++j) {
                    mCache.set(i, t.get(j));
                }

                //adjust relative indexes to adapt to absolute indexes
                i -= absolutePos;

                for ( ; i < t.size(); ++i) {
                    mCache.add(t.get(i));
                }
            }
        }catch(JSONException e) {
            //catch JSON_ERROR and ignore the insertion
            Log.d(TAG, "JSON parse failed");
            ret = PARSE_FAILED;
        }

        return ret;
    }

    private boolean needWriteToCache(int pos) {
        // Only the first page is written and read back, and only when caching was enabled in the
        // constructor.
        return (mNeedCache && pos == 0);
    }

    //absolute index of the first item in the cache
    private int mAbsoluteStart;

    // appends the position arguments to the url, e.g. xxx?begin=1&length=5
    public static String wrapUrlWithPosition(String url, int index, int len) {
        // Joins with '&' when the URL has a '?' after its first character, e.g. ("/list", 40, 20)
        // gives "/list?begin=40&length=20" and "/list?type=a" gives
        // "/list?type=a&begin=40&length=20".
        String ret = String.format("%s%cbegin=%d&length=%d",
                url, (url.indexOf('?') > 0) ? '&' : '?', index, len);

        return ret;
    }

    //request-related
    private final int mCountPerRequest;
    private boolean mNeedCache;
    private boolean mIsLastRequested;

    /**
     * For page 0 with caching on, a stored copy is merged and announced at once, then a network
     * task starts with cached set to true to bring it up to date; otherwise the task starts
     * directly. Returns true only when a network task was started, and false while one is already
     * running.
     */
    private boolean request(int requestIndex, int requestDirect) {
        String strUrl = wrapUrlWithPosition(mStrUrl, requestIndex, mCountPerRequest);
        boolean isCached = false;
        boolean isRequested = false;

        //Get Local Cached Data
        if (needWriteToCache(requestIndex) && JSONCacheProvider.instance().isCached(strUrl)){
            JSONObject mainJSON = JSONCacheProvider.instance().read(strUrl);

            if (mainJSON != null) {
                isCached = true;

                transJSONToArray(requestIndex, mainJSON, false);

                RequestInfo info = new RequestInfo();
                info.canIncreaseBackward = (requestIndex != 0);
                info.canIncreaseForward = true;
                info.isCached = !isCached;
                info.requestDirect = requestDirect;

                notifyRequestSuccess(info);

                isRequested = mTaskWrap.tryToExecute(requestIndex, strUrl, true, requestDirect);
            }
        }

        //Start Server Request Task
        if (!isCached) {
            isRequested = mTaskWrap.tryToExecute(requestIndex, strUrl, isCached, requestDirect);
        }

        return isRequested;
    }

    public void registerObserver(IBufferedArrayObserver observer) {
        // Null is ignored; the same observer may be added twice and is then notified twice.
        if (observer != null) {
            mObservers.add(observer);
        }
    }

    public boolean unregisterObserver(IBufferedArrayObserver observer) {
        return mObservers.remove(observer);
    }

    /**
     * Runs on the main thread from the task's callbacks, and synchronously from request when a
     * locally cached page is announced.
     */
    public void notifyRequestBegin(RequestInfo info) {
        for (IBufferedArrayObserver observer : mObservers) {
            observer.onRequestBegin(info);
        }
    }

    public void notifyRequestFailed(RequestInfo info) {
        for (IBufferedArrayObserver observer : mObservers) {
            observer.onRequestFailed(info);
        }
    }

    public void notifyRequestSuccess(RequestInfo info) {
        for (IBufferedArrayObserver observer : mObservers) {
            observer.onRequestSuccess(info);
        }
    }
}
