/*
 * Shows online fiction results as a list backed by a BufferedArrayProvider. updateData starts a
 * provider refresh that parses each JSON response page with JSONToFiction, adding FictionInfo
 * items to the provider's buffer. FictionAdapter then binds each buffered item to one of two row
 * layouts, chosen by resource type, and fills the cover, highlighted text, and an operation button
 * whose icon and listener depend on the stored favourite type. A row click stores the current
 * provider on the application object and opens ContentOperationActivity at that index. Favourite
 * and delete actions are passed to FictionHelper.
 */
package com.xiaomi.xshare.framewrap.fiction;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.framewrap.helper.BaseOnlinePreview;
import com.xiaomi.xshare.framewrap.helper.HeaderViewNotifier;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import com.xiaomi.xshare.reader.XShareReaderAdapter;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineFictionPreviewList extends BaseOnlinePreview<FictionInfo> {

    /**
     * Loads remote covers into rows whose cover is not found on local storage; only setBookCover
     * uses it.
     */
    private XShareBufferedImageProvider mBookCoverImageProvider;

    /**
     * Used only as the database handle passed to FictionHelper.onDelete.
     */
    private ReaderDatabaseAdapter mReaderAdapter;

    public OnlineFictionPreviewList(ActivityWithFrame activity, boolean showSortDialog) {
        super(activity, showSortDialog);

        mReaderAdapter = new ReaderDatabaseAdapter(activity);
        // The layout id passed here is ignored by FictionAdapter's constructor, because
        // getResultView picks the layout separately for each row.
        mAdapter = new FictionAdapter(mActivity, R.layout.fiction_preview_item);
        mBookCoverImageProvider = new XShareBufferedImageProvider(activity, 0, "book_covers", false);
    }

    @Override
    public void initializeView(View view, HeaderViewNotifier headerViewNotifier) {
        super.initializeView(view, headerViewNotifier);

        // A row click opens the content operation screen for that item.
        mListView.setOnItemClickListener(new ListItemClickListener());
    }

    @Override
    protected void updateData(BufferedArrayProvider<FictionInfo> provider, String hintUrl) {
        super.updateData(provider, hintUrl);

        // Each refresh uses a new JSONToFiction as the parser, and the list is invalidated right
        // after the request starts, so rows built from the old data are not kept.
        provider.refresh(new JSONToFiction(), mListViewLoadingObserver, hintUrl);
        notifyDataSetInvalidated();
    }

    @Override
    public void gotoLocalResource() {
        // The launching intent's "online_local_leaf" extra, defaulting to false, decides the
        // finish flag passed when the local reader list is opened.
        boolean finish = mActivity.getIntent().getBooleanExtra("online_local_leaf", false);
        XShareReaderAdapter.startXShareActivity(mActivity, "com.xiaomi.reader",
                "com.xiaomi.reader.ListBooks", finish, true);
    }

    /**
     * Parses one response page into the shared buffer; doInBackground does nothing, so all parsing
     * happens in execute.
     */
    public class JSONToFiction implements IJSONToArray<FictionInfo> {

        @Override
        public void doInBackground(JSONObject jContent, boolean update) throws JSONException {
        }

        @Override
        public int execute(JSONObject content, ArrayList<FictionInfo> bufArray, boolean update)
                throws JSONException {
            // The header sees the buffer size from before this page is added, so for a first page
            // into an empty buffer it receives 0.
            if (mHeaderViewNotifier != null) {
                mHeaderViewNotifier.nofifyHeaderViewDataChanged(content, bufArray.size());
            }

            // -1 means the response gave no count, so the last known search count is kept.
            int searchResultNum = getSearchResultNum(content, bufArray, update);
            if (searchResultNum != -1) {
                mSearchResultNum = searchResultNum;
            }

            // Only the first mirror and the first file host are passed to each item; an empty
            // array makes getString(0) throw JSONException out of execute.
            JSONArray mirrorListArray = content.getJSONArray("MirrorList");
            String urlMirror = mirrorListArray.getString(0);
            JSONArray fileHostArray = content.getJSONArray("fileHost");
            String fileHost = fileHostArray.getString(0);

            JSONArray fictions = getItemsJSONArray(content);
            for (int i = 0; i < fictions.length(); ++i) {
                // Null entries are skipped but still counted in the return value: a 10-entry array
                // with 2 nulls adds 8 items and returns 10.
                if (fictions.isNull(i)) {
                    continue;
                }
                JSONObject fictionJson = fictions.getJSONObject(i);
                FictionInfo fiction = FictionInfo.convertJSONToFiction(fictionJson, urlMirror,
                        fileHost);
                bufArray.add(fiction);
            }

            return fictions.length();
        }
    }

    /**
     * Picks the cover in order: an existing local file at Helper.getBookCoverUrl(id), then the
     * remote coverUrl, then the default cover with the book name shown as text. Any exception also
     * falls back to the default cover plus name.
     */
    private void setBookCover(View convertView, int index, FictionInfo fiction) {
        ImageView bookCover = (ImageView) convertView.findViewById(R.id.book_cover);
        TextView bookName = (TextView) convertView.findViewById(R.id.cover_name);
        try {
            String coverPath = Helper.getBookCoverUrl(fiction.id);
            File coverFlie = new File(coverPath);
            if (coverFlie.exists()) {
                bookCover.setImageDrawable(Drawable.createFromPath(coverPath));
                bookName.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(fiction.coverUrl)) {
                mBookCoverImageProvider.setImage(bookCover, new ImageViewHolder(index, fiction.name,
                        fiction.coverUrl), null);
                bookName.setVisibility(View.GONE);
            } else {
                bookCover.setImageResource(R.drawable.cover);
                bookName.setVisibility(View.VISIBLE);
                bookName.setText(fiction.name);
            }
        } catch (Exception e) {
            bookCover.setImageResource(R.drawable.cover);
            bookName.setVisibility(View.VISIBLE);
            bookName.setText(fiction.name);
        }
    }

    private class FictionAdapter extends ContentPreviewAdapter<FictionInfo> {

        public FictionAdapter(Context context, int textViewResourceId) {
            super(null, LayoutInflater.from(context));
        }

        @Override
        public View getResultView(final int position, View convertView, ViewGroup parent) {
            // Positions are relative to the provider's buffer, and a missing item is treated as a
            // broken invariant rather than skipped.
            FictionInfo fiction = mCurrentProvider.getByRelativePos(position);
            if (fiction == null) {
                throw new IllegalStateException(
                        "the provider contains null instances. index = " + position);
            }

            View view = null;
            // resource type 3 is a serialized fiction
            if (fiction.resourceType == 3) {
                // A recycled view is reused only if its id matches the layout this row needs;
                // otherwise a new view is inflated, so a row never fills the other layout's views.
                if (convertView != null && convertView.getId() == R.id.fiction_preview_item_id) {
                    view = convertView;
                } else {
                    view = mInflater.inflate(R.layout.fiction_preview_item, parent, false);
                }
            } else {
                if (convertView != null && convertView.getId() == R.id.fiction_preview_item_id2) {
                    view = convertView;
                } else {
                    view = mInflater.inflate(R.layout.fiction_preview_item_2, parent, false);
                }
            }

            setBookCover(view, position, fiction);

            TextView tvFictionName = (TextView) view.findViewById(R.id.fiction_name);
            setHighlightText(tvFictionName, fiction.name, mSearchText);

            TextView tvOriginalAuthor = (TextView) view.findViewById(R.id.fiction_original_author);
            String authorName = null;
            // A null or empty original author is replaced by the fiction_no_original_author text
            // before being formatted into book_writer and highlighted against the search text.
            if (fiction.original_author != null && fiction.original_author.length() != 0) {
                authorName = fiction.original_author;
            } else {
                authorName = mActivity.getResources().getString(R.string.fiction_no_original_author);
            }
            TextView fictionType = (TextView) view.findViewById(R.id.fiction_type);
            String fictionOriginalAuthor = mActivity.getResources().getString(
                    R.string.book_writer, authorName);
            setHighlightText(tvOriginalAuthor, fictionOriginalAuthor, mSearchText);

            TextView tvAuthor = (TextView) view.findViewById(R.id.fiction_author);
            tvAuthor.setText(mActivity.getResources().getString(R.string.resource_owner,
                    fiction.author));

            // Only type 3 rows fill the latest-chapter line; both kinds set the type label.
            if (fiction.resourceType == 3) {
                TextView latestUpdate = (TextView) view.findViewById(R.id.fiction_latest_update);

                String latestChapter = mActivity.getResources().getString(
                        R.string.latest_update_chapters, fiction.latestChapterTitle);
                latestUpdate.setText(latestChapter);
                fictionType.setText(R.string.book_name_lianzai);
            } else {
            	fictionType.setText(R.string.book_name_allinone);
            }

            // The type from the parsed JSON is overwritten on every bind by the value
            // FavouriteUtil stores for this id, so favouriting shows up once the row is rebound.
            fiction.type = FavouriteUtil.getFictionType(fiction.id, mActivity);
            ImageView lOperationView = (ImageView) view.findViewById(R.id.operation);
            // The tag lets the shared favourite and delete listeners find which FictionInfo was
            // tapped.
            lOperationView.setTag(fiction);
            // "1" and null both use the favourite listener with different icons, and "2" uses the
            // delete listener; any other value leaves the icon and listener as they were on the
            // reused view. Only the "1" and null branches reset the background to transparent.
            if ("1".equals(fiction.type)) {
                lOperationView.setImageResource(R.drawable.unfavorite);
                lOperationView.setOnClickListener(mFavouriteClickListener);
                view.setBackgroundColor(0);
            } else if ("2".equals(fiction.type)) {
                lOperationView.setImageResource(R.drawable.content_delete_selector);
                lOperationView.setOnClickListener(mDeleteClickListener);
            } else if (fiction.type == null) {
                lOperationView.setImageResource(R.drawable.favorite);
                lOperationView.setOnClickListener(mFavouriteClickListener);
                view.setBackgroundColor(0);
            }

            return view;
        }
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Maps the adapter-view position to an index in the provider's buffer before the
            // bounds check.
            position = correctIndex(parent, position);

            BufferedArrayProvider<FictionInfo> current = getProvider();

            // Clicks that map outside the buffer are ignored.
            if (current != null && position < current.size() && position >= 0) {
                Intent intent = new Intent();
                intent.setClass(mActivity, ContentOperationActivity.class);
                ContentApplication context = (ContentApplication) mActivity.getApplicationContext();
                // The started activity receives only the index, so it needs this provider stored
                // on the application object to reach the item.
                context.setFictionProvider(current);
                Bundle bundle = new Bundle();
                bundle.putInt("index", position);

                FictionInfo info = current.getByRelativePos(position);
                bundle.putString("source", info.strUrl);
                bundle.putString("title", info.name);

                bundle.putInt("frame_id", 17);
                intent.putExtras(bundle);

                mActivity.startActivity(intent);
            }
        }
    }

    @Override
    public void onFavourite(View view) {
        FictionHelper.onFavourite(view, mActivity);
        // Refreshing rebinds the rows, so the operation icon picks up the new stored type.
        refresh();
    }

    @Override
    public void onDelete(View view) {
        // No refresh here; the adapter is passed to the helper along with the tagged view.
        FictionHelper.onDelete(mReaderAdapter, mAdapter, view,mActivity);
    }
}
