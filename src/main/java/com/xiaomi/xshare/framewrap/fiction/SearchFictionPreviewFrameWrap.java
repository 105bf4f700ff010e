/*
 * Hosts fiction search: a search bar with saved history drives an OnlineFictionPreviewList that
 * shares one provider with this frame. The result list stays hidden until the first search.
 * SearchCommand either leaves the frame or starts a new query. A query is built by formatting the
 * search URL pattern with the URL-encoded text, and it is refused while an earlier request is
 * still running. Entering the frame refreshes the list.
 */
package com.xiaomi.xshare.framewrap.fiction;

import android.view.View;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.helper.SearchBarController;
import com.xiaomi.xshare.framewrap.helper.SearchBarControllerWithTitle;
import com.xiaomi.xshare.network.BufferedArrayProvider;

import java.net.URLEncoder;

public class SearchFictionPreviewFrameWrap extends FrameImpl {

    /**
     * Key under which the search bar controller keeps this category's search history.
     */
    private static final String XSHARE_PREFERENCE_FICTION_SEARCH_HISTROY = "xshare_preference_fiction_search_histroy";

    private static final int R_FRAME_ID = R.id.fiction_search_preview_frame;
    private static final int R_LAYOUT_ID = R.layout.search_fiction_preview;
    private static final int R_SEARCH_BAR_ID = R.id.fiction_search_bar_layout;
    private static final int R_SEARCH_RESULT_ID = R.id.fiction_search_preview;
    private static final int R_SEARCH_PATTERN_ID = R.string.url_fiction_search;
    private static final int R_SEARCH_CATEGORY_NAME = R.string.search_fiction_name;

    /**
     * Format string from the url_fiction_search resource; doSearch passes the encoded query as its
     * only argument.
     */
    private final String SEARCH_PATTERN;
    private SearchBarControllerWithTitle mSearchBarController;
    private OnlineFictionPreviewList mOnlineFictionPreviewList;
    private BufferedArrayProvider<FictionInfo> mProvider;

    public SearchFictionPreviewFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID, R_FRAME_ID);
        SEARCH_PATTERN = activity.getString(R_SEARCH_PATTERN_ID);

        View resultList = mFrame.findViewById(R_SEARCH_RESULT_ID);
        View searchBar = mFrame.findViewById(R_SEARCH_BAR_ID);
        mSearchBarController = new SearchBarControllerWithTitle(searchBar, resultList,
                mActivity.getString(R_SEARCH_CATEGORY_NAME),
                XSHARE_PREFERENCE_FICTION_SEARCH_HISTROY, new SearchCommand());

        mOnlineFictionPreviewList = new OnlineFictionPreviewList(activity, true);
        // Stays hidden until doSearch shows it for the first query.
        resultList.setVisibility(View.GONE);
        mOnlineFictionPreviewList.initializeView(resultList, null);

        // Every search reuses this one provider, so isRequesting on it blocks overlapping queries.
        mProvider = new BufferedArrayProvider<FictionInfo>(10, false);
        mOnlineFictionPreviewList.setProvider(mProvider);

        mOnlineFictionPreviewList.setLoadingStatusBarMessage(R.string.search_in_process,
                R.string.search_success, R.string.search_no_result_find,
                R.string.search_no_result_find);
        mSearchBarController.setInputFocus();

    }

    @Override
    public void enter(int actionType) {
        super.enter(actionType);
        refresh();
    }

    @Override
    public boolean refresh() {
        mOnlineFictionPreviewList.refresh();
        return super.refresh();
    }

    private class SearchCommand implements SearchBarController.Command {

        @Override
        public void doSearch(String filter, int actionId) {
            if (actionId == 1) {
                // Returns only when this frame is on top, so an action id of 1 never pops a
                // different frame.
                if (mActivity.peek().getId() == getId()) {
                    mActivity.returnToPreviousFrame();
                }
            } else {
                if (mProvider.isRequesting()) {
                    Toast.makeText(mActivity, R.string.content_requesting, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    View view = mFrame.findViewById(R_SEARCH_RESULT_ID);
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                    mOnlineFictionPreviewList.setSearchText(filter);
                    // The one-argument URLEncoder.encode uses the platform default charset and
                    // turns spaces into '+', so "a b" is sent as "a+b".
                    mOnlineFictionPreviewList.updateData(mProvider,
                            String.format(SEARCH_PATTERN, URLEncoder.encode(filter)));
                }
            }
        }
    }
}
