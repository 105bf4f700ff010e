/*
 * Shows the user's saved wallpapers, loaded through FavouriteUtil, in a grid; each cell has a
 * thumbnail, title, author, a new tag and an operation button. mProvider is the single list shared
 * by the adapter, the delete handler and the detail screen, so the grid shows whatever in-place
 * changes are made to it once notifyDataSetChanged runs. Thumbnails are requested through a
 * WallpaperFetchController built over a file decoder and a network provider that share one cache
 * name. Clicking a cell opens ContentOperationActivity for that index, and refresh later restores
 * the grid position from the activity's result intent.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.control.DecodeImageBuffer;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;

import java.util.ArrayList;
import java.util.List;

public class WallpaperMyResourcePreviewFrameWrap extends FrameWithTitle {
    private static final int R_LAYOUT_ID_FRAME = R.layout.myresource_wallpaper;
    private static final int R_FRAME_ID = R.id.wallpaper_myresource_preview_frame;
    private static final int R_FRAME_TITLE_ID = 0;

    /**
     * Decode size handed to DecodeImageBuffer for thumbnails read from local files.
     */
    private static final int WIDTH = 140;
    private static final int HEIGHT = 105;

    public static final String TAG = "WallPaperFrameWrap";

    private GridView mGrid;
    private ArrayList<WallpaperInfo> mProvider;
    private ArrayAdapter<WallpaperInfo> mAdapter;
    private WallpaperFetchController mWallpaperFetchController;
    private View.OnClickListener mFavouriteClickListener;
	private View.OnClickListener mDeleteClickListener;

    public WallpaperMyResourcePreviewFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);
        mGrid = (GridView) mFrame.findViewById(R.id.wallpaper_myresource_grid);
        // The adapter is bound to this list object, so clearing and reloading it later keeps that
        // binding; reassigning the field would detach it from the grid.
        mProvider = new ArrayList<WallpaperInfo>();
        FavouriteUtil.getFavouriteWallpaper(mActivity, mProvider);
        mAdapter = new WallPaperAdapter(mActivity, R.layout.wallpaper_preview_item, mProvider);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new GridItemClickListener());
        // Reset before the second load so that the list holds one load's entries and not two.
        mProvider.clear();
        mFavouriteClickListener = new OnFavouriteClickListener();
        mDeleteClickListener = new OnDeleteClickListener();
        FavouriteUtil.getFavouriteWallpaper(mActivity, mProvider);
        
        TextView toOnlineText = (TextView) mFrame.findViewById(R.id.to_online_view);
        toOnlineText.setText(R.string.online_wallpaper);
        toOnlineText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent onlineWallpaper = new Intent();
				onlineWallpaper.setAction("com.xiaomi.xshare.wallpaper.online");
				mActivity.startActivity(onlineWallpaper);
				// Finishing this activity replaces it with the online list rather than stacking
				// the two screens.
				mActivity.finish();	
			}
		});
        
        mFrame.findViewById(R.id.preview_title_bar_id).setBackgroundResource(R.drawable.myresource_wallpaper_header_bg);
        
        // Both sources use the same "wallpaper_preview" cache name that setPreviewImage checks
        // first.
        DecodeImageBuffer decodeImageBuffer = new DecodeImageBuffer(mActivity, "wallpaper_preview", WIDTH, HEIGHT);
        XShareBufferedImageProvider imageProvider = new XShareBufferedImageProvider(mActivity, R.drawable.image_preview_bg, "wallpaper_preview");
        mWallpaperFetchController = new WallpaperFetchController(decodeImageBuffer, imageProvider);
    }

    @Override
    public void enter(int actionType) {
        // Refresh runs before the base enter so the grid is current when the frame shows;
        // actionType is ignored and 0 is always forwarded.
        refresh();
        super.enter(0);
    }

    @Override
    public void leave(int actionType) {
        super.leave(0);
    }

    @Override
    public void stop(int actionType) {
        super.stop(0);
    }

    @Override
    public boolean refresh() {
    	// A non-null result intent is consumed once. Its "index" extra, falling back to the
    	// current selection, restores the position, and clearing it afterwards stops later
    	// refreshes from jumping back. Detaching and reattaching the adapter makes the grid
    	// rebuild all cells before setSelection.
    	Intent intent = mActivity.getResultIntent();
    	if (intent != null) {
    		int index = intent.getIntExtra("index", mGrid.getSelectedItemPosition());
    		mGrid.setAdapter(null);
	        mGrid.setAdapter(mAdapter);
	        mGrid.setSelection(index);
	        mActivity.setResultIntent(null);
	    }
		mAdapter.notifyDataSetChanged();
        return true;
    }

    private class WallPaperAdapter extends ArrayAdapter<WallpaperInfo> {
        private final LayoutInflater mInflater;
        private List<WallpaperInfo> mWallPaperList;

        public WallPaperAdapter(Context context, int textViewResourceId, List<WallpaperInfo> wallPaperList) {
            super(context, textViewResourceId, wallPaperList);

            mWallPaperList = wallPaperList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.wallpaper_preview_item, parent, false);
            } else {
                view = convertView;
            }

            // A recycled view is reused as it is, so every field below is set again for the new
            // entry.
            WallpaperInfo wallpaperInfo = mWallPaperList.get(position);            
            if (wallpaperInfo == null) {
                view = null;
            } else {
            	ImageView imageView = (ImageView) view.findViewById(R.id.wallpaper_image);
                mWallpaperFetchController.setPreviewImage(imageView, wallpaperInfo, position);
                TextView imgInfo = (TextView) view.findViewById(R.id.wallpaper_info);
                imgInfo.setText(wallpaperInfo.name);
                TextView author = (TextView) view.findViewById(R.id.wallpaper_author);
                author.setText(wallpaperInfo.author);
                
                // type is looked up again from FavouriteUtil on every bind, after the preview
                // request, so setPreviewImage sees the value the entry held before this call.
                wallpaperInfo.type = FavouriteUtil.getType(wallpaperInfo.id, mActivity);				      		
                
                ImageView tagImg = (ImageView) view.findViewById(R.id.tag_img);
                if (Global.isNewShare(wallpaperInfo.addtime)) {
					tagImg.setImageResource(R.drawable.new_tag);
					tagImg.setVisibility(View.VISIBLE);
				} else {
					tagImg.setVisibility(View.INVISIBLE);
				}
                
                // The entry goes into the button's tag because WallpaperInfo.onDelete and
                // onFavourite read it back from there. Type "1" shows unfavorite, "2" shows delete
                // and null shows favorite; both favourite cases share one listener.
                ImageView lOperationView = (ImageView) view.findViewById(R.id.operation);
                lOperationView.setTag(wallpaperInfo);
                if ("1".equals(wallpaperInfo.type)) {
                	lOperationView.setImageResource(R.drawable.unfavorite);
                	lOperationView.setOnClickListener(mFavouriteClickListener);
				} else if ("2".equals(wallpaperInfo.type)) {					
					lOperationView.setImageResource(R.drawable.content_delete_selector);
					lOperationView.setOnClickListener(mDeleteClickListener);
				} else if (wallpaperInfo.type == null) {
					lOperationView.setImageResource(R.drawable.favorite);
					lOperationView.setOnClickListener(mFavouriteClickListener);
				}
            }

            return view;
        }
    }

    private class GridItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(mActivity, ContentOperationActivity.class);            
            ContentApplication cApp = (ContentApplication) mActivity.getApplicationContext();
            // The detail screen receives the whole list through the application object, while the
            // bundle carries only the index and that entry's preview URL and title. The same
            // "index" key is read back in refresh.
            cApp.setWallpaperMyResourceProvider(mProvider);            
            Bundle bundle = new Bundle();
            bundle.putInt("index", position);
            
            WallpaperInfo info = mProvider.get(position);
            bundle.putString("source", info.strUrlPreview);
            bundle.putString("title", info.name);
            bundle.putInt("frame_id", 9);
            intent.putExtras(bundle);
            mActivity.startActivityForResult(intent, 1);
        }
    }
    
	private class OnDeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Passing mProvider lets a confirmed delete remove the entry from the grid's list.
			WallpaperInfo.onDelete(mAdapter, v, mActivity, mProvider);
		}
	}

	private class OnFavouriteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			WallpaperInfo.onFavourite(v, mActivity);
			// refresh notifies the adapter, so getView reads the stored type again and swaps the
			// button's icon and listener.
			refresh();
		}
	}
}
