/*
 * Shows a paged list of the user's shared fictions, loaded from the URL given at start. A
 * BufferedArrayProvider holds the loaded items: start asks it to refresh, JSONToFiction turns each
 * server page into FictionInfo entries, and the scroll listener asks for more once the last row is
 * visible. Each row shows a cover, name, authors and a favourite or delete icon chosen by the
 * item's type, and FictionHelper handles clicks on that icon. Tapping a row registers the provider
 * with ContentApplication and opens ContentOperationActivity; stop clears that registration.
 */
package com.xiaomi.xshare.framewrap.fiction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.ListViewLoadingObserver;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fiction MyShare page.
 *
 */

public class FictionMySharePreviewFrameWrap extends FrameWithTitle {
    public static final String TAG = FictionMySharePreviewFrameWrap.class.getName();

    private static final int R_FRAME_ID = R.id.fiction_myshare_preview_frame;
    private static final int R_FRAME_TITLE_ID = 0;
    private static final int R_LAYOUT_ID_FRAME = R.layout.myshare_fiction_preview;

    /**
     * Page size handed to the provider; the scroll listener's increase calls ask for more in these
     * steps.
     */
    private static final int FICTION_NUM_PER_REQUEST = 10;

    private ListView mListViewFiction;
    private BufferedArrayProvider<FictionInfo> mFictionListProvider;
    private ArrayAdapter<FictionInfo> mAdapter;
    private ListViewLoadingObserver mListViewFooterObserver;

    private ReaderDatabaseAdapter mReaderAdapter;

    private View.OnClickListener mFavouriteClickListener;
    private View.OnClickListener mDeleteClickListener;
    private XShareBufferedImageProvider mBookCoverImageProvider;

    /**
     * The provider must exist before the adapter, which is built over its array list, and the
     * footer observer wraps both the adapter and the list view.
     */
    public FictionMySharePreviewFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);

        mFictionListProvider = new BufferedArrayProvider<FictionInfo>(FICTION_NUM_PER_REQUEST);

        mListViewFiction = (ListView) mFrame.findViewById(R.id.fiction_myshare_list_view);
        mListViewFiction.setOnScrollListener(new FictionListScrollListener());
        mListViewFiction.setOnItemClickListener(new ListItemClickListener());
        mFavouriteClickListener = new OnFavouriteClickListener();
        mDeleteClickListener = new OnDeleteClickListener();

        // Rows are read through mFictionListProvider.getByRelativePos in getView, not from the
        // adapter's own items.
        mAdapter = new FictionAdapter(mActivity, R.layout.fiction_preview_item, mFictionListProvider);
        mListViewFooterObserver = new ListViewLoadingObserver(mActivity, mAdapter, mListViewFiction);
        mListViewFooterObserver.setLoadingStatusBarMessage(R.string.loading, 0, R.string.not_network_error, 0);

        mReaderAdapter = new ReaderDatabaseAdapter(mActivity);

        // Covers fetched from coverUrl go through this provider under the book_covers name.
        mBookCoverImageProvider = new XShareBufferedImageProvider(mActivity, 0, "book_covers", false);
    }

    /**
     * Removes the provider that ListItemClickListener registered, so the application no longer
     * holds this frame's list.
     */
    @Override
    public void stop(int mttransition) {
        // deregister from ContentApplication
        ContentApplication app = (ContentApplication) mActivity.getApplicationContext();
        app.setFictionProvider(null);

        super.stop(mttransition);
    }

    @Override
    public void start(IFrameWrap.FrameTransInfo bundle) {
        super.start(bundle);
        // Reloads from the transition's URL, with the footer observer showing loading or network
        // error status.
        mFictionListProvider.refresh(new JSONToFiction(), mListViewFooterObserver, bundle.strUrl);
    }

    @Override
    public void enter(int mttransition) {
        super.enter(mttransition);
        // getView re-reads each item's type on every bind, so redrawing on enter picks up
        // favourite state stored since the rows were last bound.
        refresh();
    }

    @Override
    public boolean refresh() {
        mAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Picks the cover in order: a local file at Helper.getBookCoverUrl, then the remote coverUrl
     * keyed by the row position, then the default drawable with the name drawn over it. An
     * exception in either of the first two also falls through to the default.
     */
    private void setBookCover(View listViewItem, int offsetId, FictionInfo fictionInfo) {
        ImageView bookCover = (ImageView) listViewItem.findViewById(R.id.book_cover);
        TextView coverName = (TextView) listViewItem.findViewById(R.id.cover_name);

        try {
            String coverPath = Helper.getBookCoverUrl(fictionInfo.id);
            File cover = new File(coverPath);
            // A local file wins even when the item also has a coverUrl.
            if (cover.exists()) {
                bookCover.setImageDrawable(Drawable.createFromPath(coverPath));
                coverName.setVisibility(View.GONE);
                return;
            } else if (!TextUtils.isEmpty(fictionInfo.coverUrl)) {
                mBookCoverImageProvider.setImage(bookCover,
                        new ImageViewHolder(offsetId, fictionInfo.name, fictionInfo.coverUrl), null);
                coverName.setVisibility(View.GONE);
                return;
            }
        } catch (Exception e) {
        }

        /* if no cover exists, draw a default one */
        bookCover.setImageResource(R.drawable.cover);
        // The name label shows only on the default cover, which carries no title of its own.
        coverName.setVisibility(View.VISIBLE);
        coverName.setText(fictionInfo.name);
    }

    private class FictionAdapter extends ArrayAdapter<FictionInfo> {

        private final LayoutInflater mInflater;

        public FictionAdapter(Context context, int textViewResourceId,
                BufferedArrayProvider<FictionInfo> fictionList) {
            super(context, textViewResourceId, fictionList.getArrayList());
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;

            // A single row layout is used, so any recycled view can be rebound without checking
            // its id.
            if (convertView != null) {
                v = convertView;
            }
            if (v == null) {
                v = mInflater.inflate(R.layout.fiction_preview_item_2, parent, false);
            }

            FictionInfo fictionInfo = mFictionListProvider.getByRelativePos(position);
            if (fictionInfo == null) {
                v = null;
            } else {
                setBookCover(v, position, fictionInfo);

                /* Fiction name */
                TextView fictionName = (TextView) v.findViewById(R.id.fiction_name);
                fictionName.setText(fictionInfo.name);

                /* Fiction original author */
                TextView fictionOriginalAuthor = (TextView) v
                        .findViewById(R.id.fiction_original_author);
                String strFictionOriginalAuthor = mActivity.getResources().getString(R.string.book_writer);
                // A null or empty original author is replaced by a placeholder string before it is
                // formatted into the book_writer pattern.
                if (fictionInfo.original_author == null || fictionInfo.original_author.length() == 0) {
                    strFictionOriginalAuthor = String.format(strFictionOriginalAuthor, mActivity
                            .getResources().getString(R.string.fiction_no_original_author));
                } else {
                    strFictionOriginalAuthor = String.format(strFictionOriginalAuthor,
                            fictionInfo.original_author);
                }
                fictionOriginalAuthor.setText(strFictionOriginalAuthor);

                /* Fiction author */
                TextView fictionAuthor = (TextView) v.findViewById(R.id.fiction_author);
                String strFictionAuthor = mActivity.getString(R.string.resource_owner, fictionInfo.author);
                fictionAuthor.setText(strFictionAuthor);

                // Recomputed on every bind, overwriting any value parsed from the server or
                // cleared by a delete.
                fictionInfo.type = FavouriteUtil.getFictionType(fictionInfo.id, mActivity);

                /* Fiction operation */
                ImageView lOperationView = (ImageView) v.findViewById(R.id.operation);
                // The tag carries the item to FictionHelper, which reads it back from the clicked
                // view.
                lOperationView.setTag(fictionInfo);

                // Type "1" shows the unfavourite icon and "2" the delete icon with the delete
                // listener; null shows the favourite icon. Any other value keeps the icon and
                // listener the recycled view already had.
                if ("1".equals(fictionInfo.type)) {
                    lOperationView.setImageResource(R.drawable.unfavorite);
                    lOperationView.setOnClickListener(mFavouriteClickListener);
                    // Only the "1" and null branches reset the background, so a "2" row keeps its
                    // layout or recycled background.
                    v.setBackgroundColor(Color.TRANSPARENT);
                } else if ("2".equals(fictionInfo.type)) {
                    lOperationView.setImageResource(R.drawable.content_delete_selector);
                    lOperationView.setOnClickListener(mDeleteClickListener);
                } else if (fictionInfo.type == null) {
                    lOperationView.setImageResource(R.drawable.favorite);
                    lOperationView.setOnClickListener(mFavouriteClickListener);
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return v;
        }
    }

    private class OnFavouriteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FictionHelper.onFavourite(v, mActivity);
            // Rebinds every row, so icons come from the newly stored favourite state.
            refresh();
        }
    }

    private class OnDeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // No list is passed, so a confirmed delete clears the item's type but keeps it in the
            // provider.
            FictionHelper.onDelete(mReaderAdapter, mAdapter, v, mActivity);
        }
    }

     private class ListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int relativePos, long arg3) {
            // Taps at or past the loaded item count are ignored, which covers footer rows.
            if (relativePos < mFictionListProvider.size()) {
                Intent action = new Intent();
                action.setClass(mActivity, ContentOperationActivity.class);
                ContentApplication app = (ContentApplication) mActivity.getApplicationContext();
                // Makes this list reachable by the opened activity's frame; stop sets it back to
                // null.
                app.setFictionProvider(mFictionListProvider);

                Bundle bundle = new Bundle();
                bundle.putInt("index", relativePos);
                FictionInfo fictionInfo = mFictionListProvider.getByRelativePos(relativePos);
                bundle.putString("source", fictionInfo.strUrl);
                bundle.putString("title", fictionInfo.name);
                // The frame id for the opened activity, passed through as a bundle extra with the
                // item's index, source URL and title.
                bundle.putInt("frame_id", 17);
                action.putExtras(bundle);
                mActivity.startActivity(action);
            }
        }
    }

    private class FictionListScrollListener implements AbsListView.OnScrollListener {

        /**
         * Total item count when more items were last requested; a repeated onScroll at the same
         * count does not request again.
         */
        private int mTotalScrollNum = 0;

        public FictionListScrollListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // Nothing to do when no rows are visible or the count has not changed since the last
            // request.
            if (visibleItemCount == 0 || totalItemCount == mTotalScrollNum) {
                return;
            }

            // Example: first visible 5, visible 6, total 11 with one footer reaches the end, so 11
            // is recorded and increase(10) is called.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                mTotalScrollNum = totalItemCount;

                /* Exclude header and footer views from the item count */
                int headerAndFooterNum = 0;
                if (view instanceof ListView) {
                    ListView listView = (ListView) view;
                    headerAndFooterNum += listView.getFooterViewsCount()
                            + listView.getHeaderViewsCount();
                }
                // Passes only the number of data rows, since header and footer views are counted
                // in totalItemCount.
                mFictionListProvider.increase(totalItemCount - headerAndFooterNum);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }


    /**
     * Converts one server page, which must hold MirrorList, fileHost and data arrays, into
     * FictionInfo entries appended to the list.
     */
    public static class JSONToFiction implements IJSONToArray<FictionInfo> {

        @Override
        public void doInBackground(JSONObject obj, boolean loadedFromCache) throws JSONException {
        }

         @Override
         public int execute(JSONObject obj, ArrayList<FictionInfo> list,
                boolean loadedFromCache) throws JSONException {
            JSONArray mirrorList = obj.getJSONArray("MirrorList");
            JSONArray fileHostList = obj.getJSONArray("fileHost");
            JSONArray romoteFictionList = obj.getJSONArray("data");
            // Only the first mirror and the first file host are used to build every entry.
            String strMainUrl = mirrorList.getString(0);
            String strFileHost = fileHostList.getString(0);
            for (int i = 0; i < romoteFictionList.length(); i++) {
                // Null entries are skipped but still counted: a data array of 10 with 2 nulls adds
                // 8 items and returns 10.
                if (!romoteFictionList.isNull(i)) {
                    JSONObject jsonFiction = romoteFictionList.getJSONObject(i);
                    FictionInfo localFiction = FictionInfo.convertJSONToFiction(jsonFiction,
                             strMainUrl, strFileHost);
                    list.add(localFiction);
                }
            }

            return romoteFictionList.length();
         }

    }
}
