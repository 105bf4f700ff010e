/*
 * Drives a bar of text tabs: the constructor labels each tab view, sets its visibility and
 * highlights the starting tab. selectView resets every tab to the default background and text
 * color, then gives the chosen tab the selected look. A shared click listener maps the clicked
 * view's id back to its index, ignores clicks on the current tab, reselects, and reports index and
 * tag to an optional callback.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.xshare.R;

public class TextTabBarController {
	private final View mTabsBar;
	/**
	 * Id, name and tag arrays are indexed in parallel by tab position; the name and visibility
	 * arrays must be at least as long as the id array.
	 */
	private final int[] mTabViewIdArr;
	private final String[] mTabViewNameArr;
	/**
	 * The tag array may be null as a whole, in which case callbacks receive a null tag.
	 */
	private final Object[] mTabViewTagArr;
	/**
	 * Index of the highlighted tab; clicks on this index are ignored.
	 */
	private int mLastSelectedPos;
	private int mTextColorDefualt;
	private int mTextColorSelected;

	private static final int CELL_DEFAULT_BG_RESID = R.drawable.text_tab_default;
	private static final int CELL_SELECTED_BG_RESID = R.drawable.text_tab_selected;

	private static final int TEXT_COLOR_DEFAULT_ID = R.color.white_80_transparent;
	private static final int TEXT_COLOR_SELECTED_ID = R.color.black_80_transparent;

	public interface OnTabViewChangedListener {
		void onTabViewChanged(int tabIndex, Object tag);
	}

	public TextTabBarController(View tabsBar, int[] tabViewIdArr,
			String[] tabViewNameArr, String[] tabViewTagArr, int[] visiableArr,
			int selectedPos) {
		this.mTabsBar = tabsBar;
		this.mTabViewIdArr = tabViewIdArr;
		this.mTabViewTagArr = tabViewTagArr;
		this.mTabViewNameArr = tabViewNameArr;
		this.mLastSelectedPos = selectedPos;

		for (int i = 0; i < mTabViewIdArr.length; ++i) {
			TextView textView = (TextView) tabsBar.findViewById(mTabViewIdArr[i]);
			textView.setText(mTabViewNameArr[i]);
			// Visibility values are applied as given, so they must be View visibility constants.
			textView.setVisibility(visiableArr[i]);
		}
		
		Context context = tabsBar.getContext();
		Resources resources = context.getResources();
		// Colors are resolved before selectView runs, because it needs them for the initial
		// highlight.
		this.mTextColorDefualt = resources.getColor(TEXT_COLOR_DEFAULT_ID);
		this.mTextColorSelected = resources.getColor(TEXT_COLOR_SELECTED_ID);

		// An out-of-range selectedPos leaves every tab unstyled but is still stored as
		// mLastSelectedPos.
		selectView(mLastSelectedPos);
	}

	/**
	 * One listener instance is shared by all tabs; calling again replaces each tab's click
	 * listener.
	 */
	public void setOnOrderTypeChangeListener(OnTabViewChangedListener listener) {
		OnOrderTypeClickListener onClickListener = new OnOrderTypeClickListener(
				listener);

		for (int i : mTabViewIdArr) {
			mTabsBar.findViewById(i).setOnClickListener(onClickListener);
		}
	}

	/**
	 * Hidden tabs use GONE, so they take no space; out-of-range positions are ignored.
	 */
	public void setViewVisible(int pos, boolean visible) {
		if (pos < 0 || pos >= mTabViewIdArr.length) {
			return;
		}

		View view = mTabsBar.findViewById(mTabViewIdArr[pos]);

		if (visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public void selectView(int newPos) {
		if (newPos < 0 || newPos >= mTabViewIdArr.length) {
			return;
		}

		// Every tab is reset first so exactly one tab carries the selected look afterwards.
		for (int i : mTabViewIdArr) {
			TextView textView = (TextView) mTabsBar.findViewById(i);
			textView.setBackgroundResource(CELL_DEFAULT_BG_RESID);
			textView.setTextColor(mTextColorDefualt);
		}
		TextView selectedView = (TextView) mTabsBar
				.findViewById(mTabViewIdArr[newPos]);
		selectedView.setTextColor(mTextColorSelected);
		selectedView.setBackgroundResource(CELL_SELECTED_BG_RESID);

		mLastSelectedPos = newPos;
	}

	/**
	 * Linear search over tab ids; -1 means the view is not one of this bar's tabs.
	 */
	private int getPositionFromView(View view) {
		int viewId = view.getId();
		for (int i = 0; i < mTabViewIdArr.length; ++i) {
			if (viewId == mTabViewIdArr[i]) {
				return i;
			}
		}
		return -1;
	}

	private class OnOrderTypeClickListener implements View.OnClickListener {
		private final OnTabViewChangedListener mListener;

		public OnOrderTypeClickListener(OnTabViewChangedListener listener) {
			mListener = listener;
		}

		@Override
		public void onClick(View view) {
			int tabIndex = getPositionFromView(view);
			if (tabIndex < 0) {
				return;
			}
			// Clicking the current tab does nothing and fires no callback.
			if (tabIndex == mLastSelectedPos) {
				return;
			}
			mLastSelectedPos = tabIndex;

			selectView(tabIndex);

			if (mListener != null) {
				// With tags {"new", "hot"}, a click on the second tab calls onTabViewChanged(1,
				// "hot").
				Object tag = mTabViewTagArr == null ? null
						: mTabViewTagArr[tabIndex];
				mListener.onTabViewChanged(tabIndex, tag);
			}
		}
	}
}
