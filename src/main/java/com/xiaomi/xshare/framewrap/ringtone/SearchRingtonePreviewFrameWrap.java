/*
 * Runs a ringtone search screen. A search bar with stored history sends each query to
 * SearchCommand, which fills an OnlineRingPreviewList from a BufferedArrayProvider, using a URL
 * built from a format string resource. The result list stays hidden until the first search, and a
 * reset search leaves the frame when it is on top.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.view.View;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.helper.SearchBarController;
import com.xiaomi.xshare.framewrap.helper.SearchBarControllerWithTitle;
import com.xiaomi.xshare.network.BufferedArrayProvider;

import java.net.URLEncoder;

public class SearchRingtonePreviewFrameWrap extends FrameImpl {

	private static final int R_LAYOUT_ID = R.layout.search_ringtone_preview;
	private static final int R_FRAME_ID = R.id.ringtone_search_preview_frame;
	private static final int R_SEARCH_BAR_ID = R.id.ringtone_search_bar_layout;
	private static final int R_SEARCH_RESULT_ID = R.id.ringtone_search_preview;
	private static final int R_SEARCH_PATTERN_ID = R.string.url_ringtone_search;
	private static final int R_SEARCH_CATEGORY_NAME = R.string.ringtone;
	private static final String XSHARE_PREFERENCE_FICTION_SEARCH_HISTROY = "xshare_preference_ringtone_search_histroy";

	private final String SEARCH_PATTERN;

	public SearchRingtonePreviewFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID, R_FRAME_ID);

		// The format string is read once; each search puts the URL-encoded input into it.
		SEARCH_PATTERN = activity.getString(R_SEARCH_PATTERN_ID);

		View resultList = mFrame.findViewById(R_SEARCH_RESULT_ID);
		View searchBar = mFrame.findViewById(R_SEARCH_BAR_ID);
		mSearchBarController =
				new SearchBarControllerWithTitle(searchBar, resultList, mActivity.getString(R_SEARCH_CATEGORY_NAME),
						XSHARE_PREFERENCE_FICTION_SEARCH_HISTROY, new SearchCommand());
		mOnlineRingPreviewList = new OnlineRingPreviewList(activity, true);
		// The results stay hidden until a search makes them visible.
		resultList.setVisibility(View.GONE);

		mOnlineRingPreviewList.initializeView(resultList, null);

		// The provider is created with 20 and false and is shared with the list, so the requesting
		// state that SearchCommand checks belongs to the same provider the list loads from.
		mProvider = new BufferedArrayProvider<RingInfo>(20, false);

		mOnlineRingPreviewList.setProvider(mProvider);
		mOnlineRingPreviewList.setLoadingStatusBarMessage(R.string.search_in_process, R.string.search_success,
				R.string.search_no_result_find,
				R.string.search_no_result_find);

		/* the list is bound to this frame wrap here */
		mOnlineRingPreviewList.setFrameWrap(this);
		mSearchBarController.setInputFocus();
	}

	@Override
	public void enter(int actionType) {
		super.enter(actionType);
		// Each entry into the frame refreshes the list.
		refresh();
	}

	@Override
	public boolean refresh() {
		// The list is refreshed before the base refresh, whose result is returned.
		mOnlineRingPreviewList.refresh();
		return super.refresh();
	}

	private OnlineRingPreviewList mOnlineRingPreviewList;
	private BufferedArrayProvider<RingInfo> mProvider;
	private SearchBarControllerWithTitle mSearchBarController;

	private class SearchCommand implements SearchBarController.Command {
		@Override
		public void doSearch(String searchInput, int searchType) {
			// type 1: reset the search, leave this frame if it is on top
			if (searchType == 1) {
				// A reset returns to the previous frame only when this frame is on top of the
				// activity's stack; otherwise it does nothing.
				if (mActivity.peek().getId() == getId())
					mActivity.returnToPreviousFrame();
			} else {
				// A new query is refused with a toast while the provider still has a request open,
				// so a second request is not issued over the first.
				if (mProvider.isRequesting()) {
					Toast.makeText(mActivity, R.string.content_requesting, Toast.LENGTH_SHORT).show();
					return ;
				}

				View resultList = mFrame.findViewById(R_SEARCH_RESULT_ID);
				if (resultList.getVisibility() != View.VISIBLE)
					resultList.setVisibility(View.VISIBLE);
				mOnlineRingPreviewList.setSearchText(searchInput);
				// Example: the input "red song" is encoded as "red+song" before it is put into the
				// pattern.
				mOnlineRingPreviewList.updateData(mProvider, String.format(SEARCH_PATTERN, URLEncoder.encode(searchInput)));
			}
		}

	}

}
