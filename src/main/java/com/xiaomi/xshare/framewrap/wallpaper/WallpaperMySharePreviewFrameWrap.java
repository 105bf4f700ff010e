/*
 * Shows a scrolling grid of uploaded wallpapers that is filled page by page from a JSON feed
 * through a BufferedArrayProvider. start() hands the provider a JSONToWallPaper parser and a
 * GridLoadingBarObserver, whose callbacks drive the loading bar and refresh WallPaperAdapter.
 * Scrolling to the end asks the provider for more, and tapping an item opens
 * ContentOperationActivity with the provider shared through the application. When that activity
 * returns, refresh() restores the grid position, and the favourite or delete icon on each cell
 * acts on the WallpaperInfo stored in its tag.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.xshare.Constants;
import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.LoadingStatusBarController;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 晒晒小米中上传的壁纸预览页面
 */
public class WallpaperMySharePreviewFrameWrap extends FrameWithTitle {
	
	public static final String TAG = "com.xiaomi.xshare.framewrap.fiction.WallPaperMyshareFrameWrap"; //$NON-NLS-1$

	private static final int R_LAYOUT_ID_FRAME = R.layout.myshare_wallpaper_preview; 

	private static final int R_FRAME_TITLE_ID = 0;

	private static final int R_FRAME_ID = R.id.wallpaper_myshare_preview_frame;
	
	/**
	 * Caps how many entries doInBackground fetches images for when a cached page is loaded.
	 */
	private static final int WALLPAPER_PER_PAGE = 6;
	
	/*
	 * Wallpaper Grid Views
	 */
	private GridView mGrid = (GridView)mFrame.findViewById(R.id.wallpaper_myshare_grid);
	private WallPaperAdapter mAdapter;
	private BufferedArrayProvider<WallpaperInfo> mProvider;
	private GridLoadingBarObserver mGridLoadingBarObserver;
	private XShareBufferedImageProvider mImageProvider;
	private View.OnClickListener mFavouriteClickListener;
	private View.OnClickListener mDeleteClickListener;


	/**
	 * Field initializers run in textual order, so mGrid is already assigned when this controller
	 * is built around it.
	 */
	private LoadingStatusBarController mLoadingStatusBarController = 
			new LoadingStatusBarController(mActivity, mGrid);

	public WallpaperMySharePreviewFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);
		mLoadingStatusBarController.setHintMessageResId(R.string.loading, 0, R.string.not_network_error, 0);
		mGridLoadingBarObserver = new GridLoadingBarObserver(mLoadingStatusBarController) ;

		mProvider = new BufferedArrayProvider<WallpaperInfo>(10);
		mImageProvider = new XShareBufferedImageProvider(mActivity, 0, "wallpaper_preview");
		mAdapter = new WallPaperAdapter(mActivity, R.layout.wallpaper_preview_item, mProvider);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnScrollListener(new WallpaperGridScrollListener());
		mGrid.setOnItemClickListener(new GridItemClickListener());

		mFavouriteClickListener = new OnFavouriteClickListener();
		mDeleteClickListener = new OnDeleteClickListener();
	}
	
	public class JSONToWallPaper implements IJSONToArray<WallpaperInfo> {

		@Override
		public int execute(JSONObject src, ArrayList<WallpaperInfo> dst, boolean needPrepare) throws JSONException {
			
			// Takes the first entry of "fileHost" as the URL prefix and lets WallpaperInfo.execute
			// append parsed entries to dst for the current screen type.
			JSONArray fileHostList = src.getJSONArray("fileHost");
			JSONArray onlineWallpaperList = src.getJSONArray("data");

			String mainUrl = fileHostList.getString(0);
			ContentApplication cApp = (ContentApplication) mActivity.getApplication();
			int resolution = cApp.getScreenType();
			WallpaperInfo.execute(mainUrl, onlineWallpaperList, dst, resolution);

			// Reports the raw length of "data", so the count includes entries that parsing may
			// skip.
			return onlineWallpaperList.length();
		}

		@Override
		public void doInBackground(JSONObject src, boolean isCached) throws JSONException {
			// Only for a cached response, downloads images synchronously for at most the first
			// WALLPAPER_PER_PAGE entries, skipping null slots. The URL is the host prefix joined
			// to the entry's "url".
			if (isCached == true) {
				JSONArray fileHostList = src.getJSONArray("fileHost");
				JSONArray appList = src.getJSONArray("data");

				String mainUrl = fileHostList.getString(0);
				for (int i = 0; i < WALLPAPER_PER_PAGE
						&& i < appList.length(); ++i) {
					if (appList.isNull(i))
						continue;
					JSONObject obj = appList.getJSONObject(i);
					WallpaperInfo info = new WallpaperInfo();
					info.name = obj.getString("m_title");
					info.strUrl =  mainUrl + obj.getString("url");
					ImageViewHolder holder = new ImageViewHolder(i, info.name, info.strUrl);
					mImageProvider.downloadImageSync(holder);
				}
			}
		}

	}
	
	
	private class WallPaperAdapter extends BaseAdapter{
		private final LayoutInflater mInflater;
		private final BufferedArrayProvider<WallpaperInfo> mWallPaperList;

		public WallPaperAdapter(Context context, int textViewResourceId,
				BufferedArrayProvider<WallpaperInfo> wallPaperList) {
			mWallPaperList = wallPaperList;
			mInflater = LayoutInflater.from(context);
		}
		 
		@Override
		public int getCount() {
			// While more pages can come, one extra slot is reported for the loading bar. For
			// example, with 12 wallpapers loaded the grid has 13 cells and position 12 shows the
			// bar; once the observer is completed the count drops to 12.
			return  mGridLoadingBarObserver.isCompleted() ? mWallPaperList.size() : mWallPaperList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position == mWallPaperList.size()) {
				/* Observer populate the last view, if not completed */
				view = mGridLoadingBarObserver != null ? mGridLoadingBarObserver.getGridLoadingBar() : null;
			} else {
				// A recycled view is reused only if it is an item cell, because the loading bar
				// view can also come back as convertView.
				view = convertView == null || convertView.getId() != R.id.wallpaper_preview_item_id
                        ? mInflater.inflate(R.layout.wallpaper_preview_item, parent, false)
                        : convertView;
				WallpaperInfo info = mWallPaperList.getByRelativePos(position);
				if (info == null){
					view = null;
				}else {
					ImageView imgView = (ImageView) view.findViewById(R.id.wallpaper_image);
					mImageProvider.setImage(imgView, new ImageViewHolder(position, info.name,
							 info.strUrl), "");

					TextView imgInfo = (TextView) view.findViewById(R.id.wallpaper_info);
					imgInfo.setText(info.name);

					TextView author = (TextView) view.findViewById(R.id.wallpaper_author);
					author.setText(info.author);

					// The favourite state is read again on every bind, so a change made elsewhere
					// shows when the cell is redrawn.
					info.type = FavouriteUtil.getType(info.id, mActivity);

					ImageView tagImg = (ImageView)view.findViewById(R.id.tag_img);
					// The new tag takes precedence over the hot tag; a cell with neither has its
					// bitmap cleared so a recycled cell keeps no old tag.
					if(Global.isNewShare(info.addtime)){
						tagImg.setImageResource(R.drawable.new_tag);
					}else if(info.hot > Constants.HOT_THRESHOLD){
						tagImg.setImageResource(R.drawable.hot_tag);
					}else{
						tagImg.setImageBitmap(null);
					}
					tagImg.setVisibility(View.VISIBLE);

					ImageView lOperationView = (ImageView) view.findViewById(R.id.operation);
					// The shared click listeners find their wallpaper through this tag rather than
					// through the cell's position.
					lOperationView.setTag(info);
					// Type "1" shows the unfavorite icon, type "2" the delete icon and listener,
					// and a null type the favorite icon; both favourite cases use the same
					// listener.
					if ("1".equals(info.type)) {
						lOperationView.setImageResource(R.drawable.unfavorite);
						lOperationView.setOnClickListener(mFavouriteClickListener);
					} else if ("2".equals(info.type)) {
						lOperationView.setOnClickListener(mDeleteClickListener);
						lOperationView.setImageResource(R.drawable.content_delete_selector);
					} else if (info.type == null) {
						lOperationView.setImageResource(R.drawable.favorite);
						lOperationView.setOnClickListener(mFavouriteClickListener);
					}


				}
			}
			return view;
		}

	}
	

	private class GridLoadingBarObserver implements BufferedArrayProvider.IBufferedArrayObserver {
		protected LoadingStatusBarController mController;
		
		public GridLoadingBarObserver(LoadingStatusBarController controller) {
			mController = controller;

		}

		/**
		 * Completion is signalled by a null controller, which onRequestSuccess sets when no
		 * further page can be requested.
		 */
		public boolean isCompleted(){
			return mController == null;
		}
		
		@Override
		public void onRequestBegin(BufferedArrayProvider.RequestInfo requestInfo) {
			/* Call it only in UI thread */
			mController.setLoadingInProgress();
		}
		
		public View getGridLoadingBar(){
			return mController.getSearchStatusBar();
		}

		@Override
		public void onRequestFailed(BufferedArrayProvider.RequestInfo requestInfo) {
			/* Call it only in UI thread */
			mController.setLoadingFailed();
			
		}

		@Override
		public void onRequestSuccess(BufferedArrayProvider.RequestInfo requestInfo) {
			/* UI Access */
			if (requestInfo.canIncreaseForward == false) {
				// Dropping the controller makes isCompleted true, so getCount removes the trailing
				// loading slot on the next redraw.
				mController = null;
			}
			mAdapter.notifyDataSetChanged();
		}		
	}
	
	private class WallpaperGridScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires when the last cell is on screen; totalItemCount includes the loading slot. For
			// example, first 7, visible 6, total 13 gives increase(12).
			if (visibleItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
				mProvider.increase(totalItemCount - 1);
			}
		}
		
	}
	
	private class GridItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Position equal to the provider size is the loading bar and opens nothing.
        	if (position < mProvider.size()){ // 当 Loadingbar 和 position 同时被点击的时候会发生
				Intent intent = new Intent();
				intent.setClass(mActivity, ContentOperationActivity.class);
				ContentApplication cApp = (ContentApplication) mActivity.getApplicationContext();
				// The provider is shared through the application so the opened activity can use
				// the same list; stop() clears it again.
				cApp.setWallpaperProvider(mProvider);

				Bundle bundle = new Bundle();
				bundle.putInt("index", position);
				WallpaperInfo info = mProvider.getByRelativePos(position);
				bundle.putString("source", info.strUrl);
				bundle.putString("title", info.name);
				bundle.putInt("frame_id", 14);

				intent.putExtras(bundle);
				mActivity.startActivityForResult(intent, 1);
			}
        }

    }

	@Override
	public void stop(int actionType) {
		ContentApplication cApp = (ContentApplication) mActivity.getApplicationContext();
		cApp.setWallpaperProvider(null);
		super.stop(actionType);
	}

	@Override
	public void start(IFrameWrap.FrameTransInfo frameTransInfo) {
		// The controller is restored because an earlier completed load set it to null, and it must
		// be in place before refresh starts sending callbacks.
		mGridLoadingBarObserver.mController = mLoadingStatusBarController;
		mProvider.refresh(new JSONToWallPaper(), mGridLoadingBarObserver, frameTransInfo.strUrl);
		super.start(frameTransInfo);
	}

	@Override
	public void enter(int actionType) {
		super.enter(actionType);
		refresh();
	}

	/**
	 * Always rebinds the grid. When a result intent is waiting, it resets the adapter and jumps to
	 * the returned "index", which defaults to the current selection. It then clears the intent so
	 * the jump happens only once. It always returns false.
	 */
	@Override
	public boolean refresh() {
		mAdapter.notifyDataSetChanged();
		Intent intent = mActivity.getResultIntent();
		if(intent != null){
			int index = intent.getIntExtra("index", mGrid.getSelectedItemPosition());
			mGrid.setAdapter(null);
			mGrid.setAdapter(mAdapter);
			mGrid.setSelection(index);
			mActivity.setResultIntent(null);
		}
		return false;
	}

	private class OnFavouriteClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			WallpaperInfo.onFavourite(v, mActivity);
			// Rebinds the grid so the favourite icons reflect the change just made.
			refresh();
		}
	}
	private class OnDeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			WallpaperInfo.onDelete(mAdapter, v, mActivity);
		}
	};
}
