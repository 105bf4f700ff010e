/*
 * Shows a scrolling list of SMS items, each with a favourite button, filled page by page by a
 * BufferedArrayProvider from the URL given to start, ten per request. SmsAdapter is built over the
 * provider's list, and ListViewLoadingObserver is given the loading and network-error messages for
 * that list. Scrolling to the last row asks the provider for more. Tapping a row hands the
 * provider to ContentApplication and opens ContentOperationActivity. When the frame is entered
 * again, refresh reads an "index" extra from the activity's result intent and selects that row,
 * and stop clears the provider held by the application.
 */
package com.xiaomi.xshare.framewrap.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.ListViewLoadingObserver;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsMySharePreviewFrameWrap extends FrameWithTitle {
	public static final String TAG = "SmsPaperFrameWrap";
	private static final int R_FRAME_TITLE_ID = 0;
	private static final int R_FRAME_ID = R.id.sms_myshare_preview_frame;
	private static final int SMS_PER_REQUEST = 10;
	private static final int R_LAYOUT_ID_FRAME = R.layout.myshare_sms_preview;
	private ArrayAdapter<SmsInfo> mAdapter;
	private ListViewLoadingObserver mListViewFooterObserver;
	/**
	 * Field initializers run after the FrameWithTitle constructor returns, so this lookup uses the
	 * mFrame set up there and is done before the constructor body below uses mSmsList.
	 */
	private ListView mSmsList = (ListView) mFrame.findViewById(R.id.sms_myshare_list);
	private BufferedArrayProvider<SmsInfo> mProvider;
	private View.OnClickListener mStoreClickListener;
	private ContentApplication mApp;

	public SmsMySharePreviewFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);

		mApp = ((ContentApplication) mActivity.getApplicationContext());
		mProvider = new BufferedArrayProvider<SmsInfo>(SMS_PER_REQUEST);
		mSmsList.setOnItemClickListener(new ItemClickListener());
		mStoreClickListener = new StoreClickListener();
		mSmsList.setOnScrollListener(new SmsScrollListener());

		// The adapter is built over the list returned by mProvider.getArrayList(), so rows the
		// provider adds are shown once notifyDataSetChanged is called.
		mAdapter = new SmsAdapter(mActivity, R.layout.sms_preview_item, mProvider.getArrayList());
		mListViewFooterObserver = new ListViewLoadingObserver(mActivity, mAdapter, mSmsList);
		mListViewFooterObserver.setLoadingStatusBarMessage(R.string.loading, 0, R.string.not_network_error, 0);
	}

	@Override
	public void start(IFrameWrap.FrameTransInfo info) {
		// The provider is refreshed from info.strUrl before super.start runs; JSONToSms turns each
		// response into SmsInfo rows and the footer observer is passed along to it.
		mProvider.refresh(new JSONToSms(), mListViewFooterObserver, info.strUrl);

		super.start(info);
	}

	@Override
	public void enter(int fromFrameId) {
		super.enter(fromFrameId);

		// Coming back to this frame runs refresh, so favourite icons are redrawn and any row index
		// sent back in the result intent is selected.
		refresh();
	}

	/**
	 * Clears the provider the application holds, which ItemClickListener set before opening the
	 * detail activity, so it is not kept once this frame stops.
	 */
	@Override
	public void stop(int toFrameId) {
		((ContentApplication) mActivity.getApplicationContext())
				.setSmsProvider(null);
		super.stop(toFrameId);
	}

	@Override
	public boolean refresh() {
		Intent result = mActivity.getResultIntent();
		if (result != null) {
			// When the returned intent has no "index" extra, the list's current selected position
			// is used instead.
			int index = result.getIntExtra("index", mSmsList.getSelectedItemPosition());
			// Setting the adapter to null and back rebinds the list so the visible rows are
			// rebuilt before jumping to index.
			mSmsList.setAdapter(null);
			mSmsList.setAdapter(mAdapter);
			mSmsList.setSelection(index);
			// Clearing the result intent stops a later refresh from jumping back to the same row.
			mActivity.setResultIntent(null);
		}
		// getView reads favourite state again for each row it binds, so this also picks up
		// favourites changed elsewhere.
		mAdapter.notifyDataSetChanged();
		return false;
	}

	private class SmsScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Total item count at which the last page request was made; onScroll skips callbacks while
		 * the total is unchanged, so each new total asks for one page only.
		 */
		private int mTotalScrollNum = 0;

		public SmsScrollListener() {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (visibleItemCount == 0
					|| totalItemCount == mTotalScrollNum)
				return;

			// Load the next page once the last item becomes visible
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				// Example: 10 SMS rows plus one footer give totalItemCount 11; with first 3 and 8
				// visible, 3+8 equals 11, so mTotalScrollNum becomes 11 and increase gets 10, the
				// data rows only.
				mTotalScrollNum = totalItemCount;
				int num = 0;

				if (view instanceof ListView) {
					ListView listView = (ListView) view;
					num = listView.getHeaderViewsCount() + listView.getFooterViewsCount();
				}

				mProvider.increase(totalItemCount - num);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	private class SmsAdapter extends ArrayAdapter<SmsInfo> {
		private final List<SmsInfo> mSmsList;

		private final int mtextViewResourceId;

		private final LayoutInflater mInflater;

		public SmsAdapter(Context context, int textViewResourceId,
				List<SmsInfo> list) {
			super(context, textViewResourceId, list);
			mSmsList = list;
			mtextViewResourceId = textViewResourceId;

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(mtextViewResourceId, parent, false);
			} else {
				view = convertView;
			}

			SmsInfo sms = (SmsInfo) mSmsList.get(position);

			if (sms == null) {
				view = null;
			} else {
				TextView title_view = (TextView) view
						.findViewById(R.id.sms_title);
				// A null or empty title hides the title view, leaving only content and author in
				// the row.
				if (sms.mTitle == null || sms.mTitle.equals("")) {
					title_view.setVisibility(View.GONE);
				} else {
					title_view.setVisibility(View.VISIBLE);
					title_view.setText(sms.mTitle);
				}
				TextView content_view = (TextView) view
						.findViewById(R.id.sms_content);
				content_view.setTag(new Integer(position));
				content_view.setText(sms.mContent);

				TextView author_view = (TextView) view
						.findViewById(R.id.sms_author);
				author_view.setText(sms.mAuthor);
				ImageView imgView = (ImageView) view
						.findViewById(R.id.sms_store);

				// Favourite state is read from FavouriteUtil each time a row is bound and copied
				// into sms.mFavorite; a favourited item shows the unfavorite drawable, any other
				// the favorite drawable.
				if (FavouriteUtil.getFavouriteSms(sms.mId, mActivity)) {
					imgView.setImageResource(R.drawable.unfavorite);
					sms.mFavorite = 1;
				} else {
					sms.mFavorite = 0;
					imgView.setImageResource(R.drawable.favorite);
				}

				// The SmsInfo goes in the view tag so the one shared StoreClickListener knows
				// which item was tapped.
				imgView.setTag(sms);
				imgView.setOnClickListener(mStoreClickListener);
			}

			return view;
		}
	}

	private class StoreClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SmsInfo sms = (SmsInfo) v.getTag();

			ServerNotifyInfo snf = null;
			// The return value of storeFavouriteSms picks both the icon and the server notice:
			// true gives the unfavorite icon and "add_favorite", false the favorite icon and
			// "delete_favorite".
			if (FavouriteUtil.storeFavouriteSms(sms, mActivity)) {
				((ImageView) v).setImageResource(R.drawable.unfavorite);
				sms.mFavorite = 1;
				snf = new ServerNotifyInfo("add_favorite", sms.mId);
			} else {
				sms.mFavorite = 0;
				((ImageView) v).setImageResource(R.drawable.favorite);

				snf = new ServerNotifyInfo("delete_favorite", sms.mId);
			}

			NetworkUtil.notifyServer(snf, mActivity.getString(R.string.url_domain), mActivity);
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3) {

			// Positions at or past mProvider.size() hold no SMS row, for example a footer, so
			// clicks there are ignored.
			if (index < mProvider.size()) {
				Intent intent = new Intent();

				intent.setClass(mActivity, ContentOperationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", index);
				// The provider goes to the next activity through ContentApplication, not the
				// intent; the bundle carries only the row index, its title and a frame id.
				mApp.setSmsProvider(mProvider);
				bundle.putString("title",
						((SmsInfo)mProvider.getByRelativePos(index)).mTitle);
				bundle.putInt("frame_id", 16);
				intent.putExtras(bundle);
				mActivity.startActivityForResult(intent, 1);
			}
		}
	}

	public class JSONToSms implements IJSONToArray<SmsInfo> {
		/**
		 * @return the number of items retrieved, or -1 if there is no data
		 */
		@Override
		public int execute(JSONObject json, ArrayList<SmsInfo> list, boolean direct)
				throws JSONException {
			// A null response returns -1 to mark no data, unlike a page that holds zero items.
			if (json == null)
				return -1;

			// A response without a "data" array makes getJSONArray throw JSONException, which goes
			// up to the caller.
			JSONArray jArray = json.getJSONArray("data");

			SmsInfo.execute(jArray, list);

			// The count returned is the length of "data", e.g. 10 for a page of ten entries.
			return jArray.length();
		}

		@Override
		public void doInBackground(JSONObject json, boolean cache)
				throws JSONException {

		}
	}
}
