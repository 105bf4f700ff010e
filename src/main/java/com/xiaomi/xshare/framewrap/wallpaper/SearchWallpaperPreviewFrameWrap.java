/*
 * A search screen for online wallpapers. The constructor wires a search bar controller, which
 * keeps its history under its own preference key, to a hidden result grid backed by a provider
 * separate from the application's. SearchCommand either closes the frame or loads a search URL
 * built from a string-resource pattern and the URL-encoded input, showing the results on the first
 * search. enter and refresh both refresh the grid.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import android.view.View;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.helper.SearchBarController;
import com.xiaomi.xshare.framewrap.helper.SearchBarControllerWithTitle;
import com.xiaomi.xshare.network.BufferedArrayProvider;

import java.net.URLEncoder;

public class SearchWallpaperPreviewFrameWrap extends FrameImpl {
    private static final int R_LAYOUT_ID = R.layout.search_wallpaper_preview;
    private static final int R_FRAME_ID = R.id.wallpaper_search_preview_frame;
    private static final int R_SEARCH_BAR_ID = R.id.wallpaper_search_bar_layout;
    private static final int R_SEARCH_RESULT_ID = R.id.wallpaper_search_preview;
    private static final int R_SEARCH_CATEGORY_NAME = R.string.wallpaper;
    private static final int R_SEARCH_PATTERN_ID = R.string.url_wallpaper_search;

    private static final String XSHARE_PREFERENCE_FICTION_SEARCH_HISTROY =
            "xshare_preference_wallpaper_search_histroy";

    private SearchBarControllerWithTitle mSearchBarController;

    private OnlineWallpaperPreviewGrid mOnlineWallpaperPreviewGrid;

    private BufferedArrayProvider<WallpaperInfo> mProvider;

    /**
     * Read from a string resource in the constructor; doSearch formats it with the encoded query.
     */
    private final String SEARCH_PATTERN;

    public SearchWallpaperPreviewFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID, R_FRAME_ID);

        SEARCH_PATTERN = activity.getString(R_SEARCH_PATTERN_ID);
        View resultList = mFrame.findViewById(R_SEARCH_RESULT_ID);
        View searchBar = mFrame.findViewById(R_SEARCH_BAR_ID);
        mSearchBarController = new SearchBarControllerWithTitle(searchBar,
                resultList,
                mActivity.getString(R_SEARCH_CATEGORY_NAME),
                XSHARE_PREFERENCE_FICTION_SEARCH_HISTROY,
                new SearchCommand());

        mOnlineWallpaperPreviewGrid = new OnlineWallpaperPreviewGrid(activity, true);
        // Hidden until the first search; doSearch makes it visible.
        resultList.setVisibility(View.GONE);
        mOnlineWallpaperPreviewGrid.initializeView(resultList, null);

        // A provider of its own, so search results never replace the application's main online
        // list.
        mProvider = new BufferedArrayProvider<WallpaperInfo>(10, false);
        mOnlineWallpaperPreviewGrid.setProvider(mProvider);
        mOnlineWallpaperPreviewGrid.setLoadingStatusBarMessage(
                R.string.search_in_process,
                R.string.search_success,
                R.string.search_no_result_find,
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
        mOnlineWallpaperPreviewGrid.refresh();
        return super.refresh();
    }

    private class SearchCommand implements SearchBarController.Command {

        @Override
        public void doSearch(String input, int searchType) {
            // type 1 closes the search
            if (searchType == 1) {
                // Only pops when this frame is on top, so a close request never removes a
                // different frame.
                if (mActivity.peek().getId() == getId()) {
                    mActivity.returnToPreviousFrame();
                }
            } else {
                // A search started while another is still loading is refused with a toast, not
                // queued.
                if (mProvider.isRequesting()) {
                    Toast.makeText(mActivity, R.string.content_requesting, Toast.LENGTH_SHORT).show();
                    return;
                }

                View resultList = mFrame.findViewById(R_SEARCH_RESULT_ID);
                if (resultList.getVisibility() != View.VISIBLE) {
                    resultList.setVisibility(View.VISIBLE);
                }

                mOnlineWallpaperPreviewGrid.setSearchText(input);
                // The encoded query is substituted into the pattern, so input "sea view" goes in
                // as "sea+view".
                mOnlineWallpaperPreviewGrid.updateData(mProvider, String.format(SEARCH_PATTERN,
                URLEncoder.encode(input)));
            }
        }
    }
}
