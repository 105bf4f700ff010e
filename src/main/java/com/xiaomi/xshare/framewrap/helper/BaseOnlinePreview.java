/*
 * Base for list screens that page through online data held in a BufferedArrayProvider, optionally
 * with a search-result row and an active header row above the items. The inner adapter maps list
 * positions to result rows by skipping those two rows before a subclass builds the row view.
 * correctIndex applies the same offsets, plus the ListView's own header and footer counts, when
 * the scroll listener turns the list length into a request size. mAdapter is never assigned in
 * this class, so whatever sets it must do so before initializeView, which hands its current value
 * to the loading observer; setProvider then installs data. Scrolling to either end calls increase
 * on the provider, and a fast seek bar, when its view exists, jumps the provider to a page. On
 * search screens the observer records the loading status, which decides whether the search row
 * shows and what hint it reads.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.control.FastSeekBarController;
import com.xiaomi.xshare.network.BufferedArrayProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseOnlinePreview<T> {

    /**
     * Count value meaning no count is known; getSearchResultNum returns it when the response has
     * no extra count, and isSearchResultShow treats it as the one value that hides the search row
     * before success.
     */
    protected static final int INVALID_SEARCH_RESULT_NUM = -1;

    /**
     * Loading states written by SearchListViewFooterObserver; the constructor starts in the
     * in-process state.
     */
    protected static final int LOADING_STATUS_IN_PROCESS = 3;
    protected static final int LOADING_STATUS_FAILED     = 2;
    protected static final int LOADING_STATUS_SUCCESS    = 1;
    
    /**
     * ContentPreviewAdapter is an BaseAdapter for OnlinePreview. It has a common
     * member BufferedArrayProvider to provide online datas for user.
     */
    public abstract class ContentPreviewAdapter<I> extends BaseAdapter {
        protected BufferedArrayProvider<I> mCurrentProvider;
        protected final LayoutInflater mInflater;

        public ContentPreviewAdapter(BufferedArrayProvider<I> provider, LayoutInflater inflater) {
            mCurrentProvider = provider;
            mInflater = inflater;
        }
        /**
         * A row holds getCountPerItem provider items, so rows are the ceiling of size over that
         * count: 7 items at 3 per row give (7+2)/3 = 3 rows. The search row and an active header
         * row each add one.
         */
        public int getCount() {
            int itemCount = 0;
            int contentItemPerCount = getCountPerItem();
            if (mCurrentProvider != null) {
                itemCount = (mCurrentProvider.size() + contentItemPerCount - 1) / contentItemPerCount;
            }
            if (isSearchResultShow())
                ++itemCount;
            if (mHeaderViewNotifier != null && mHeaderViewNotifier.isActive())
                ++itemCount;
            return itemCount;
        }
        /**
         * Rows are not looked up through the adapter: getItem always returns null and getItemId
         * always returns 0.
         */
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return 0;
        }
        
        public void setCurrentProvider(BufferedArrayProvider<I> provider) {
            mCurrentProvider = provider;
            // notifyDataSetInvalidated marks the old data as no longer valid, so the list rebuilds
            // its rows from the new provider.
            notifyDataSetInvalidated();
        }
        
        public BufferedArrayProvider<I> getCurrentProvider() {
            return mCurrentProvider;
        }
        
        /**
         * Position 0 is the search row when it is shown, and the next position is the header row
         * when it is active. position is decremented past each, so getResultView gets a result-row
         * index starting at 0; with both rows shown, list position 2 becomes result row 0.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isSearchResultShow())
                if (position == 0) {
                    // The search row view is inflated once and then reused; setSearchText and
                    // initializeView set it to null so it is inflated again.
                    if (mTextViewSearchResult == null)
                        mTextViewSearchResult = (TextView)mInflater.inflate(R.layout.search_result, parent, false);
                    mTextViewSearchResult.setText(getSearchHint());
                    return mTextViewSearchResult;
                } else
                    --position;
            if (mHeaderViewNotifier != null && mHeaderViewNotifier.isActive())
                if (position == 0)
                    return mHeaderViewNotifier.getHeaderView(convertView, parent, mInflater);
                else
                    --position;
            
            return getResultView(position, convertView, parent);    
        }
        /**
         * position already excludes the search row and the header row.
         */
        protected abstract View getResultView(int position, View convertView, ViewGroup parent);
    }
    
    protected String mSearchText;
    /**
     * Starts at 0 and is reset to 0, which differs from INVALID_SEARCH_RESULT_NUM, so on a search
     * screen the search row shows until this is set to -1.
     */
    protected int mSearchResultNum;
    protected int mLoadingStatus;
    
    /**
     * Fixed at construction; selects the search observer, the search row and highlighting.
     */
    protected final boolean mHasSearchStatus;
    protected final HighlightText mHighlightText;
    protected final ActivityWithFrame mActivity;

    protected HeaderViewNotifier mHeaderViewNotifier;
    protected BaseOnlinePreview<T>.ContentPreviewAdapter<T> mAdapter;
    protected ListViewLoadingObserver mListViewLoadingObserver;
    protected FastSeekBarController mFastSeekBarController;

    protected ListView mListView;
    protected TextView mTextViewSearchResult;
    /**
     * Forward clicks to onFavourite and onDelete, which subclasses override.
     */
    protected final View.OnClickListener mFavouriteClickListener;
    protected final View.OnClickListener mDeleteClickListener;

    public BaseOnlinePreview(ActivityWithFrame activity) {
        this(activity, false);
    }

    public BaseOnlinePreview(ActivityWithFrame activity, boolean hasSearchStatus) {
        mActivity = activity;
        mHasSearchStatus = hasSearchStatus;
        // Starts in process, so the search hint reads as loading before any request reports back.
        mLoadingStatus = LOADING_STATUS_IN_PROCESS;

        mFavouriteClickListener = new OnFavouriteClickListener();
        mDeleteClickListener = new OnDeleteClickListener();
        mHighlightText = new HighlightText(activity);
    }

    public void initializeView(View view, HeaderViewNotifier headerViewNotifier) {

        mHeaderViewNotifier = headerViewNotifier;
        mListView = (ListView) view;
        // Drops the search row view left from a previous list so that getView inflates it against
        // this list.
        mTextViewSearchResult = null;

        if (mHasSearchStatus)
            mListViewLoadingObserver = new SearchListViewFooterObserver(mActivity, mAdapter,
                    mListView);
        else
            mListViewLoadingObserver = new ListViewLoadingObserver(mActivity, mAdapter, mListView);
        // Sets the loading and network-error messages and passes 0 for the no-more-data and
        // operation-error slots.
        mListViewLoadingObserver.setLoadingStatusBarMessage(R.string.loading, 0, R.string.not_network_error, 0);

        // The seek bar is looked up in the list's parent; if that layout lacks it, no controller
        // is made and updateFastSeekBar does nothing.
        View fastSeek = ((View) view.getParent()).findViewById(R.id.online_seek_id);
        if (fastSeek != null)
            mFastSeekBarController = new FastSeekBarController(fastSeek, new FastSeekBarController.OnActionSeek() {

                @Override
                public void doSeek(int seekPos) {
                    BufferedArrayProvider<T> p = getProvider();
                    // Seeking needs a known total; -1 stands for unknown.
                    if (p.getRoughTotal() != -1) {
                        int countPerPage = p.getCountPerRequest();
                        // Example: total 45, 10 per request, 3 per row gives maxPage 4, and the
                        // last page keeps 45-40=5 items, not fewer than 3, so seeking to 4 stays;
                        // with total 41 it keeps 1 item and the seek moves to page 3.
                        int maxPage = getMaxPagePos();
                        int countPerItem = getCountPerItem();
                        // the last page has too few items left, seek to the one before it
                        if (seekPos >= maxPage
                                && p.getRoughTotal() - countPerPage * maxPage < 1 * countPerItem)
                            seekPos = maxPage - 1;

                        // When maxPage is 0 and that page is short, seekPos becomes -1 and no jump
                        // happens.
                        if (seekPos >= 0) {
                            // skipTo moves the provider to the page's first item and returns an
                            // offset. A non-negative offset is divided by items per row to pick
                            // the list row to select.
                            int offset = p.skipTo(seekPos * countPerPage);
                            mAdapter.notifyDataSetChanged();
                            if (offset >= 0)
                                mListView.setSelection(offset / countPerItem);
                        }
                    }
                }
            });
        else
            mFastSeekBarController = null;

        int countPerItem = getCountPerItem();
        // The scroll listener and the observer get the same items-per-row value.
        mListView.setOnScrollListener(new AutoRequestScrollListener(countPerItem));
        mListViewLoadingObserver.setCountPerViewItem(countPerItem);
    }

    /**
     * Zero-based index of the last page: total 45 with 10 per request gives 44/10 = 4. Callers
     * check first that the total is not -1.
     */
    protected int getMaxPagePos() {
        BufferedArrayProvider<T> p = getProvider();
        int total = p.getRoughTotal();
        int countPerPage = p.getCountPerRequest();
        return (total - 1) / countPerPage;
    }

    protected int getCurrentPagePos() {
        BufferedArrayProvider<T> p = getProvider();
        int pos = mListView.getFirstVisiblePosition();
        // First visible row times items per row, plus the provider's start index, gives an item
        // index, and dividing by the page size gives the page: row 5, 2 per row, start 20, 10 per
        // request gives (10+20)/10 = 3.
        return (getCountPerItem() * pos + p.getStartIndex()) / p.getCountPerRequest();
    }

    /**
     * Provider items shown in one list row; getCount and the seek code divide by it, so it must
     * stay positive.
     */
    protected int getCountPerItem() {
        return 1;
    }

    /**
     * needVisible shows the bar; otherwise its position is only refreshed.
     */
    protected void updateFastSeekBar(boolean needVisible) {
        BufferedArrayProvider<T> p = getProvider();
        int total = p == null ? -1 : p.getRoughTotal();
        if (p != null && total != -1 && mFastSeekBarController != null) {
            int currentPagePos = getCurrentPagePos();
            int maxPagePos = getMaxPagePos();
            if (needVisible)
                mFastSeekBarController.show(currentPagePos, maxPagePos);
            else
                mFastSeekBarController.update(currentPagePos, maxPagePos);
        }
    }

    /**
     * Empty here and left for subclasses to override; update calls it to load data into an empty
     * provider.
     */
    protected void updateData(BufferedArrayProvider<T> p, String url) {

    }

    public void setSubjectHeaderActive(boolean active) {
        // Acts only on a real change, since toggling the header shifts every row position by one.
        if (mHeaderViewNotifier != null && mHeaderViewNotifier.isActive() != active) {
            mHeaderViewNotifier.setActive(active);
            mAdapter.notifyDataSetInvalidated();
        }
    }

    public void setProvider(BufferedArrayProvider<T> provider) {

        mAdapter.setCurrentProvider(provider);
        // Keeps the observer's page size in step with the new provider.
        mListViewLoadingObserver.setCountPerRequest(provider.getCountPerRequest());
    }

    public void setSearchText(String text) {
        mSearchText = text;
        // Set to 0 rather than INVALID_SEARCH_RESULT_NUM, so the search row stays visible for the
        // new search.
        mSearchResultNum = 0;
        mTextViewSearchResult = null;
    }

    public void update(String url, int roughTotal) {

        BufferedArrayProvider<T> provider = getProvider();

        // Hides the seek bar and both loading bars before the list is reloaded or redrawn.
        if (mFastSeekBarController != null)
            mFastSeekBarController.hide(0);
        mListViewLoadingObserver.setHeaderVisible(false);
        mListViewLoadingObserver.setFooterVisible(false);

        // an empty provider gets fresh data, otherwise only the view is invalidated
        if (provider != null && provider.size() == 0)
            updateData(provider, url);
        else
            this.notifyDataSetInvalidated();

        // The total is stored after updateData, so updateData still sees the previous total.
        if (provider != null)
            provider.setRoughTotal(roughTotal);
    }

    /**
     * A result intent left by another screen may carry an item index; the list scrolls to that
     * item's row and the intent is cleared so it is applied only once. Without an index extra, the
     * selected position is used.
     */
    public void refresh() {
        mAdapter.notifyDataSetChanged();
        
        Intent intent = mActivity.getResultIntent();
        if (intent != null) {
            int index = intent.getIntExtra("index", mListView.getSelectedItemPosition());
            mListView.setSelection(index / getCountPerItem());
            mActivity.setResultIntent(null);
        }
    }

    public void notifyDataSetInvalidated() {
        mAdapter.notifyDataSetInvalidated();
    }

    protected BufferedArrayProvider<T> getProvider() {
        return mAdapter == null ? null : mAdapter.getCurrentProvider();
    }

    /**
     * Turns a list position into a count of result rows by removing the search row, the active
     * header row and the ListView's own header views, and its footer views when firstInc is true.
     * With both rows shown, one list header and one footer, 20 with firstInc gives 20-1-1-1-1 =
     * 16.
     */
    protected int correctIndex(View absListView, int index, boolean firstInc) {
        if (isSearchResultShow())
            --index;
        if (mHeaderViewNotifier != null && mHeaderViewNotifier.isActive())
            --index;
        ListView listView = (ListView) absListView;
        if (listView != null) {
            index -= listView.getHeaderViewsCount();
            if (firstInc)
                index -= listView.getFooterViewsCount();
        }
        return index;
    }

    protected int correctIndex(View absListView, int index) {
        return correctIndex(absListView, index, false);
    }

    public void setLoadingStatusBarMessage(int idLoading, int idNoMoreData, int idNetworkError,
            int idOpsError) {
        mListViewLoadingObserver.setLoadingStatusBarMessage(idLoading, idNoMoreData, idNetworkError, idOpsError);
    }

    /**
     * Override subclass overriding this function to define when to show the search result
     * 
     * @return whether the search result row is shown at the top of the list
     */
    protected boolean isSearchResultShow() {
        // True on search screens once a request succeeds, or while the count is anything but -1;
        // since the count starts at 0, that is from the start.
        return mHasSearchStatus && (mLoadingStatus == LOADING_STATUS_SUCCESS || mSearchResultNum != INVALID_SEARCH_RESULT_NUM);
    }

    /**
     * Call this function to goto local resource. Override by subclass to define the behavior
     */
    public void gotoLocalResource() {
    }

    /**
     * Call this function to gain a search hint message according to the status and the number of
     * the search. Override by subclass to define the search message.
     */
    protected String getSearchHint() {
        // A positive count beats the status; a count of 0 or -1 falls through to the status, so 0
        // after a success reads as no result.
        String ret;
        if (mSearchResultNum > 0)
            ret = String.format(mActivity.getString(R.string.search_success), mSearchResultNum);
        else if (mLoadingStatus == LOADING_STATUS_SUCCESS)
            ret = mActivity.getString(R.string.search_no_result_find);
        else if (mLoadingStatus == LOADING_STATUS_FAILED)
            ret = mActivity.getString(R.string.search_failed);
        else
            // LOADING_STATUS_IN_PROCESS
            ret = mActivity.getString(R.string.search_in_process);

        return ret;
    }

    /**
     * Call this function to do some operation in response to the press of favourite button.
     * Override by subclass to define how to deal with press favourite button.
     */
    public void onFavourite(View v) {
    }

    /**
     * Call this function to do some operation in response to the press of delete button. Override
     * by subclass to define how to delete.
     */
    public void onDelete(View v) {
    }

    protected int getSearchResultNum(JSONObject jsonObj, ArrayList<T> p, boolean newData)
            throws JSONException {
        int ret = INVALID_SEARCH_RESULT_NUM;
        // Reads extra.number only while the item list p is still empty, so only the first page's
        // response supplies a count; otherwise the result is -1.
        if (jsonObj.has("extra") && p.size() == 0) {
            JSONObject jsExtern = jsonObj.getJSONObject("extra");
            if (jsExtern != null)
                ret = jsExtern.getInt("number");
        }
        return ret;
    }

    protected JSONArray getItemsJSONArray(JSONObject jsonObj) throws JSONException {

        // data may be the array itself or an object holding it under commend; any other type
        // throws here, and an object without commend throws from getJSONArray.
        JSONArray resultArray = null;
        Object data = jsonObj.get("data");
        if (data instanceof JSONArray)
            resultArray = (JSONArray) data;
        else if (data instanceof JSONObject)
            resultArray = ((JSONObject) data).getJSONArray("commend");

        if (resultArray == null)
            throw new JSONException("no json array");

        return resultArray;
    }

    protected void setHighlightText(TextView textView, String src, String key) {
        // Only search screens highlight key within src.
        if (mHasSearchStatus)
            textView.setText(mHighlightText.getHighlightText(src, key));
        else
            textView.setText(src);
    }

    private class OnFavouriteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onFavourite(v);
        }
    }

    private class OnDeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onDelete(v);
        }
    }

    /**
     * Specialized ListViewLoadingObserver for searching. It will update the view of searching
     * result Please do NOT use it for other case, it is not a general purpose loading observer.
     */
    public class SearchListViewFooterObserver extends ListViewLoadingObserver {

        public SearchListViewFooterObserver(Context context, BaseAdapter adapter, ListView listView) {
            super(context, adapter, listView);
        }

        public void onRequestBegin(BufferedArrayProvider.RequestInfo info) {
            // Each status is set before the superclass call, so isSearchResultShow and
            // getSearchHint already see it during that call.
            mLoadingStatus = LOADING_STATUS_IN_PROCESS;

            super.onRequestBegin(info);
        }

        public void onRequestSuccess(BufferedArrayProvider.RequestInfo info) {
            mLoadingStatus = LOADING_STATUS_SUCCESS;

            super.onRequestSuccess(info);
        }

        public void onRequestFailed(BufferedArrayProvider.RequestInfo info) {
            mLoadingStatus = LOADING_STATUS_FAILED;
            // Updates a search row that is already inflated; if none exists, getView builds one
            // later with this hint.
            if (mTextViewSearchResult != null)
                mTextViewSearchResult.setText(getSearchHint());

            super.onRequestFailed(info);
        }
    }

    public class AutoRequestScrollListener implements AbsListView.OnScrollListener {
        private int mCountPerItem;

        public AutoRequestScrollListener() {
            this(1);
        }

        public AutoRequestScrollListener(int countPerItem) {
            // Values that are zero or negative fall back to 1, so the request size passed to
            // increase is never multiplied by zero.
            if (countPerItem > 0)
                mCountPerItem = countPerItem;
            else
                mCountPerItem = 1;
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            
            // No rows are laid out yet, so there is nothing to measure or request.
            if (visibleItemCount == 0)
                return;
            
            updateFastSeekBar(false);

            BufferedArrayProvider<T> provider = getProvider();
            // At the top row with a known positive total, increase is called with minus one page
            // size.
            if (firstVisibleItem == 0 && provider.getRoughTotal() > 0)
                provider.increase(-getProvider().getCountPerRequest());
            // When the last row is visible, the number of result rows times items per row goes to
            // increase: 16 result rows at 2 per row pass 32.
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                int requestPos = correctIndex(view, totalItemCount, true);
                provider.increase(mCountPerItem * requestPos);
            }
        }

        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // The bar is made visible only on drag or fling; onScroll only updates its position.
            if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState
                    || AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState)
                updateFastSeekBar(true);
        }
    }
}
