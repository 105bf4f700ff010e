/*
 * Shows online wallpapers as a list whose rows each hold two preview cells, filled from a buffered
 * provider. updateData has the provider load a URL and parses each JSON reply through
 * JSONToWallPaper. initializeView must run before any reply is parsed or any row is drawn, because
 * it creates the image provider, fetch controller and click listener that parsing and
 * WallPaperAdapter use. Tapping a cell hands the same provider to the application and opens
 * ContentOperationActivity at that item's index.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.xshare.Constants;
import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.control.DecodeImageBuffer;
import com.xiaomi.xshare.framewrap.helper.BaseOnlinePreview;
import com.xiaomi.xshare.framewrap.helper.HeaderViewNotifier;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineWallpaperPreviewGrid extends BaseOnlinePreview<WallpaperInfo> {
    private WallpaperFetchController mWallpaperFetchController;

    private XShareBufferedImageProvider mImageProvider;
    private ImageViewClickListener mImageViewClickListener;

    private final int COLUMN_NUMBER = 2;
    /**
     * Two cells per row gives four wallpapers, which is how many doInBackground pre-downloads from
     * a cached reply.
     */
    private final int WALLPAPER_PER_PAGE_VISIBLE = COLUMN_NUMBER * 2;
    /**
     * Width and height handed to DecodeImageBuffer for the cache named wallpaper_preview, the same
     * name the image provider uses.
     */
    private final static int WIDTH = 140;
    private final static int HEIGHT = 105;


    public OnlineWallpaperPreviewGrid(ActivityWithFrame activity) {
        this(activity, false);
    }

    public OnlineWallpaperPreviewGrid(ActivityWithFrame activity, boolean hasSearchStatus) {
        super(activity, hasSearchStatus);

        mAdapter = new WallPaperAdapter(mActivity, R.layout.wallpaper_preview_item);
    }

    @Override
    public void gotoLocalResource() {
        // Uses an implicit intent action and finishes this activity, so Back from the local screen
        // does not return here.
        Intent localWallpaper = new Intent();
        localWallpaper.setAction("com.xiaomi.xshare.wallpaper.local");
        mActivity.startActivity(localWallpaper);
        mActivity.finish();
    }

    @Override
    public void initializeView(View view, HeaderViewNotifier headerViewNotifier) {
        super.initializeView(view, headerViewNotifier);

        DecodeImageBuffer decodeImageBuffer = new DecodeImageBuffer(mActivity, "wallpaper_preview",
                WIDTH, HEIGHT);
        mImageProvider = new XShareBufferedImageProvider(mActivity,
                R.drawable.image_preview_bg, "wallpaper_preview");

        mWallpaperFetchController = new WallpaperFetchController(decodeImageBuffer, mImageProvider);

        mImageViewClickListener = new ImageViewClickListener();
    }

    @Override
    protected int getCountPerItem() {
        // Matches WallPaperAdapter, which places two wallpapers in each row.
        return 2;
    }

    @Override
    protected void updateData(BufferedArrayProvider<WallpaperInfo> itemProvider, String urlString) {
        super.updateData(itemProvider, urlString);
        // The provider loads urlString and parses each reply with a new JSONToWallPaper while the
        // base loading observer tracks progress. The list is invalidated straight away.
        itemProvider.refresh(new JSONToWallPaper(), mListViewLoadingObserver, urlString);
        notifyDataSetInvalidated();
    }

    @Override
    public void onFavourite(View v) {
        // After the favourite state changes, refresh redraws the rows, which re-read each item's
        // type from FavouriteUtil.
        WallpaperInfo.onFavourite(v, mActivity);
        refresh();
    }

    @Override
    public void onDelete(View v) {
        WallpaperInfo.onDelete(mAdapter, v, mActivity);
    }

    /**
     * The parser the provider applies to JSON replies. execute appends items to the destination
     * list, and doInBackground pre-fetches preview images for a cached reply.
     */
    public class JSONToWallPaper implements IJSONToArray<WallpaperInfo> {

        @Override
        public int execute(JSONObject source, ArrayList<WallpaperInfo> destination, boolean needPrepare)
                throws JSONException {
            // The header is told the destination size before this reply's items are appended.
            if (mHeaderViewNotifier != null) {
                mHeaderViewNotifier.nofifyHeaderViewDataChanged(source, destination.size());
            }

            int searchResultNum = getSearchResultNum(source, destination, needPrepare);
            // A return of -1 leaves the earlier mSearchResultNum in place.
            if (searchResultNum != -1) {
                mSearchResultNum = searchResultNum;
            }

            // Only the first fileHost entry is used. If the array is missing or empty, a
            // JSONException goes to the caller.
            JSONArray fFileHost = source.getJSONArray("fileHost");
            String fileHost = fFileHost.getString(0);
            JSONArray wallpaperInfoListSource = getItemsJSONArray(source);

            ContentApplication cApp = (ContentApplication) mActivity.getApplication();
            int resolution = cApp.getScreenType();
            WallpaperInfo.execute(fileHost, wallpaperInfoListSource, destination, resolution);

            int start = destination.size();
            if (needPrepare) {
                for (int i = 0; i < WALLPAPER_PER_PAGE_VISIBLE && start < destination.size(); i++, start++) {
                    WallpaperInfo wallpaperInfo = destination.get(start);
                    ImageViewHolder localHolder = new ImageViewHolder(start, wallpaperInfo.name,
                            wallpaperInfo.strUrl);
                    mImageProvider.downloadImageSync(localHolder);
                }
            }

            // The count returned is the length of the JSON items array, not the size of
            // destination.
            return wallpaperInfoListSource.length();
        }

        @Override
        public void doInBackground(JSONObject source, boolean isCached) throws JSONException {
            int start = 0;

            if (isCached) {
                JSONArray fFileHost = source.getJSONArray("fileHost");
                JSONArray wallpaperInfoListSource = getItemsJSONArray(source);

                String fileHost = fFileHost.getString(0);

                for (int i = start; i < WALLPAPER_PER_PAGE_VISIBLE
                        && i < wallpaperInfoListSource.length(); i++) {
                    if (!wallpaperInfoListSource.isNull(i)) {
                        JSONObject obj = wallpaperInfoListSource.getJSONObject(i);
                        WallpaperInfo wallpaperInfo = new WallpaperInfo();
                        wallpaperInfo.name = obj.getString("m_title");
                        // The image address is the reply's first fileHost followed by the item's
                        // url field.
                        wallpaperInfo.strUrl = fileHost + obj.getString("url");
                        ImageViewHolder localHolder = new ImageViewHolder(i, wallpaperInfo.name,
                                wallpaperInfo.strUrl);
                        mImageProvider.downloadImageSync(localHolder);
                    }
                }
            }
        }
    }

    /**
     * Row n shows items 2n and 2n+1. With 5 items, row 2 shows item 4 and hides its second cell.
     */
    private class WallPaperAdapter extends ContentPreviewAdapter<WallpaperInfo> {
        public WallPaperAdapter(Context context, int textViewResourceId) {
            super(null, LayoutInflater.from(context));
        }

        @Override
        public View getResultView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled view is reused only if it is the two-cell row layout; any other view is
            // replaced by a freshly inflated one.
            if (view == null || view.getId() != R.id.wallpaper_preview_combound_item_id) {
                view = mInflater.inflate(R.layout.wallpaper_preview_combound_item, parent, false);
            }

            View v = view.findViewById(R.id.wallpaper_preview_item1);
            int pos = position * 2;
            WallpaperInfo info = mCurrentProvider.getByRelativePos(pos);
            setWallpaperItemView(v, info, pos);

            v = view.findViewById(R.id.wallpaper_preview_item2);
            pos++;
            if (pos < mCurrentProvider.size()) {
                info = mCurrentProvider.getByRelativePos(pos);
                setWallpaperItemView(v, info, pos);
            } else {
                setEmptyWallpaperItemView(v);
            }

            return view;
        }

        private void setEmptyWallpaperItemView(View view) {
            view.setVisibility(View.INVISIBLE);
        }

        /**
         * absPostion is the item's index in the provider. It is stored as the cell's tag so
         * ImageViewClickListener can find the item again.
         */
        private void setWallpaperItemView(View view, WallpaperInfo info, int absPostion) {
            view.setVisibility(View.VISIBLE);

            view.setTag(Integer.valueOf(absPostion));
            view.setOnClickListener(mImageViewClickListener);
            ImageView imgView = (ImageView) view.findViewById(R.id.wallpaper_image);


            // The type is re-read on every bind, so favourite or delete changes appear once the
            // rows are drawn again.
            info.type = FavouriteUtil.getType(info.id, mActivity);
            TextView imgInfo = (TextView) view.findViewById(R.id.wallpaper_info);
            setHighlightText(imgInfo, info.name, mSearchText);
            TextView author = (TextView) view.findViewById(R.id.wallpaper_author);
            author.setText(info.author);
            ImageView tagImg = (ImageView) view.findViewById(R.id.tag_img);
            // A new item gets the new tag even if it is also hot. Otherwise, items above
            // Constants.HOT_THRESHOLD get the hot tag, and the rest clear any bitmap left from a
            // recycled view.
            if (Global.isNewShare(info.addtime)) {
                tagImg.setImageResource(R.drawable.new_tag);
            } else if (info.hot > Constants.HOT_THRESHOLD) {
                tagImg.setImageResource(R.drawable.hot_tag);
            } else {
                tagImg.setImageBitmap(null);
            }
            tagImg.setVisibility(View.VISIBLE);

            ImageView lOperationView = (ImageView) view.findViewById(R.id.operation);
            // The info object rides on the operation view's tag. Type "1" shows the unfavourite
            // icon, "2" shows a delete button and records the downloaded file's path if that file
            // exists, and null shows the favourite icon.
            lOperationView.setTag(info);
            if ("1".equals(info.type)) {
                lOperationView.setImageResource(R.drawable.unfavorite);
                lOperationView.setOnClickListener(mFavouriteClickListener);
            } else if ("2".equals(info.type)) {
                lOperationView.setOnClickListener(mDeleteClickListener);
                lOperationView.setImageResource(R.drawable.content_delete_selector);

                File file = Global.getDownloadFile(info.strUrlSetting, info.name,
                        info.id, "wallpaper");
                if (null != file && file.exists()) {
                    info.path = file.getAbsolutePath();
                }
            } else if (info.type == null) {
                lOperationView.setImageResource(R.drawable.favorite);
                lOperationView.setOnClickListener(mFavouriteClickListener);
            }

            mWallpaperFetchController.setPreviewImage(imgView, info, absPostion);
        }
    }

    /**
     * Opens the operation screen for a tapped cell, using the position tag set in
     * setWallpaperItemView.
     */
    private class ImageViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // A cell without an Integer tag, a missing provider or a position outside 0 to size-1
            // is ignored.
            if (tag == null || !(tag instanceof Integer)) {
                return;
            }

            int position = ((Integer) tag).intValue();
            BufferedArrayProvider<WallpaperInfo> provider = getProvider();
            if (null == provider) {
                return;
            }

            if (position >= provider.size() || position < 0) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(mActivity, ContentOperationActivity.class);

            ContentApplication cApp = (ContentApplication) mActivity
                    .getApplicationContext();
            // The provider itself is shared through the application;
            // OnlineWallpaperOperationFrameWrap.start reads it back with getWallpaperProvider and
            // pages through this same list.
            cApp.setWallpaperProvider(provider);

            Bundle bundle = new Bundle();
            bundle.putInt("index", position);

            WallpaperInfo info = provider.getByRelativePos(position);
            bundle.putString("source", info.strUrl);
            bundle.putString("title", info.name);
            bundle.putInt("frame_id", 14);
            intent.putExtras(bundle);
            mActivity.startActivityForResult(intent, 1);
        }
    }
}
