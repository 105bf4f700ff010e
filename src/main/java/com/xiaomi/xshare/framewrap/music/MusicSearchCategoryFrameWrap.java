/*
 * Loads the song categories for the selected provider in the background and lists them in a
 * ListView. While no usable data exists, a single loading or failed row shows instead. A tab bar
 * built from OrderTypeManager switches the provider and reloads; its last tab opens the search
 * frame instead. Tapping a category leaves this frame and starts the preview frame with that
 * category's provider and song-list URL. A separate view opens the local media player and finishes
 * the activity. mLoadGeneration makes loads superseded by a later refresh drop their results.
 */
package com.xiaomi.xshare.framewrap.music;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.common2.musicsearch.MusicInfoCenter;
import com.xiaomi.common2.musicsearch.MusicInfoSongCategoryList;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.TextTabBarController;

public class MusicSearchCategoryFrameWrap extends FrameImpl {

    private final static int R_LAYOUT_ID_FRAME = R.layout.music_toplist;
    private final static int R_FRAME_ID = R.id.category_music_search_frame;
    private final static int R_FRAME_ID_SEARCH = 7;
    private final static int R_FRAME_ID_PREVIEW = 8;
    private final static int R_FRAME_TITLE_ID = R.id.preview_title;

    private ListView mListViewMusicSearchCategory;
    private ToplistAdapter mToplistAdapter;

    public String getSearchProvider() {
        return mProvider;
    }
    
    /**
     * mLoadingInProgress decides whether the placeholder row shows loading or failed-with-retry.
     * mMusicRecordCategory stays null until a load returns usable data.
     */
    private boolean mLoadingInProgress;
    private int mLoadGeneration;
    private MusicRecordCategory mMusicRecordCategory;

    public MusicSearchCategoryFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);

        mActivity = activity;
        mOrderTypeManager = new OrderTypeManager(mActivity);

        View previewBar = mFrame.findViewById(R_ID_OF_ORDER_TYPE_BAR);
        mPreviewOrderBarController = new TextTabBarController(previewBar, 
                mOrderTypeManager.mOrderTypeIdArr, mOrderTypeManager.mOrderTypeNameArr, 
                mOrderTypeManager.mOrderTypeTagArr, 
                mOrderTypeManager.mOrderTypeMask, mOrderTypeManager.mCurrentOrderTypePosition);
        mPreviewOrderBarController.setOnOrderTypeChangeListener(new OnCategoryOrderTypeChangeListener());
        
        mTextViewTitle = (TextView) mFrame.findViewById(R_FRAME_TITLE_ID);

        // The provider starts at this fixed tag. A tab change replaces it with the selected entry
        // of the tag string array.
        mProvider = "baidu";
        mListViewMusicSearchCategory = (ListView) mActivity
                .findViewById(R.id.music_search_category_listview);
        TextView toLocalTextView = (TextView) mActivity.findViewById(R.id.to_local_view);
        toLocalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLocalResource();
            }
        });
        mToplistAdapter = new ToplistAdapter();
        mListViewMusicSearchCategory.setAdapter(mToplistAdapter);
        mListViewMusicSearchCategory.setOnItemClickListener(new OnBangdanItemClickListener());
    }
    
    @Override
    public void start(IFrameWrap.FrameTransInfo transInfo) {
        // The title comes from the caller's transition info. Loading starts before the base class
        // start runs.
        mTextViewTitle.setText(transInfo.title);
        refresh();
        
        super.start(transInfo);
    }
    
    @Override
    public boolean refresh() {
        // Clearing the data first makes the adapter show the loading row instead of the previous
        // provider's categories.
        mLoadingInProgress = true;
        mMusicRecordCategory = null;
        startBangdanLoadingAsync();
        return true;
    }

    /*
     * Opens the local media player and closes this activity.
     */
    public void gotoLocalResource() {
        Intent intent = new Intent("com.xiaomi.xshare.MEDIA_PLAYER");
        intent.putExtra("com.xiaomi.xshare.start", true);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    private void startBangdanLoadingAsync() {
        // Each load captures its own number. For example, two quick refreshes give loads 1 and 2.
        // When load 1 finishes, mLoadGeneration is 2, so its result is dropped and the loading
        // flag stays set until load 2 finishes.
        final int generation = ++mLoadGeneration;
        new AsyncTask<Void, Void, MusicRecordCategory>() {

            @Override
            protected MusicRecordCategory doInBackground(Void... params) {
                MusicInfoSongCategoryList musicList = MusicInfoCenter
                        .getSongCategoryList(mActivity, mProvider);
                MusicRecordCategory musicCategory = new MusicRecordCategory(musicList);
                return musicCategory;
            }

            @Override
            protected void onPostExecute(MusicRecordCategory result) {
                super.onPostExecute(result);
                if (generation != mLoadGeneration) {
                    return;
                }
                // An unusable result leaves mMusicRecordCategory null. Because the loading flag is
                // cleared just after, the placeholder row then shows the failed state with retry.
                if (result != null && result.isUsable()) {
                    mMusicRecordCategory = result;
                }
                mToplistAdapter.notifyDataSetChanged();
                mLoadingInProgress = false;
            }
        }.execute();
        // Refreshes right away so the list shows the loading row before the background task
        // returns.
        mToplistAdapter.notifyDataSetChanged();
    }

    private class ToplistAdapter extends BaseAdapter {
        private MusicSearchStatusBar mLoadingStatus = new MusicSearchStatusBar();

        @Override
        public int getCount() {
            // Reports one row when no usable data exists, so there is room for the loading/failed
            // placeholder.
            return mMusicRecordCategory != null && mMusicRecordCategory.isUsable() ? mMusicRecordCategory
                    .size() : 1;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View ret = null;
            if (mMusicRecordCategory == null || !mMusicRecordCategory.isUsable()) {
                ret = mLoadingStatus.getSearchStatusBar(mActivity, convertView, parent);
                if (mLoadingInProgress) {
                    mLoadingStatus.setLoadingInProgress(ret);
                } else {
                    mLoadingStatus.setLoadingFailed(ret, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refresh();
                        }
                    });
                }
            } else {
                ret = getResultView(pos, convertView);
            }
            return ret;
        }

        private View getResultView(int pos, View convertView) {
            View ret = convertView;
            // A recycled view is reused only if it has the category name view, because the same
            // list also hands back placeholder rows as convertView.
            if (ret == null || ret.findViewById(R.id.music_bangdan_name) == null) {
                ret = LayoutInflater.from(mActivity).inflate(R.layout.music_toplist_item, null);
            }
            TextView name = (TextView) ret.findViewById(R.id.music_bangdan_name);
            name.setText(mMusicRecordCategory.get(pos).Name);
            return ret;
        }
    }

    public static class OrderTypeManager {

        /**
         * Index i here matches index i of the name and tag string arrays. The last entry is the
         * search tab that onTabViewChanged treats specially.
         */
        public final int[] mOrderTypeIdArr = {R_BAIDU_ID, R_GOOGLE_ID, R_ID_OF_SEARCH_BAR};
        public final String[] mOrderTypeNameArr;
        public final String[] mOrderTypeTagArr;
        public final int[] mOrderTypeMask;
        public int mCurrentOrderTypePosition;

        public OrderTypeManager(Context context) {
            // Defaults to an all-zero mask and the first tab selected.
            this(context, new int[]{0, 0, 0}, 0);
        }

        public OrderTypeManager(Context context, int[] mask, int defaultOutSidePosition) {
            mOrderTypeNameArr = context.getResources().getStringArray(R_ID_OF_ORDER_TYPE_NAME_ARRAY);
            mOrderTypeTagArr = context.getResources().getStringArray(R_ID_OF_ORDER_TYPE_TAG_ARRAY);
            mOrderTypeMask = mask;
            mCurrentOrderTypePosition = defaultOutSidePosition;
        }

        public String getCurrentOrderTypeTag() {
            // Indexes the tag array directly, so the current position must be inside the tag
            // array's length.
            return mOrderTypeTagArr[mCurrentOrderTypePosition];
        }

        public void switchTo(int i) {
            mCurrentOrderTypePosition = i;
        }

        public int getTabLength() {
            return mOrderTypeTagArr.length;
        }

        public int getCurrentSelectedId() {
            return mOrderTypeIdArr[mCurrentOrderTypePosition];
        }

        public int getCurrentSelectedPos() {
            return mCurrentOrderTypePosition;
        }
    }
    
    protected static final int R_ID_OF_ORDER_TYPE_BAR = R.id.preview_order_bar_layout;
    private static final int R_ID_OF_ORDER_TYPE_NAME_ARRAY = R.array.music_order_select_name;
    private static final int R_ID_OF_ORDER_TYPE_TAG_ARRAY = R.array.music_order_select_tag;

    private static final int R_BAIDU_ID = R.id.music_baidu;
    private static final int R_GOOGLE_ID = R.id.music_google;
    private static final int R_ID_OF_SEARCH_BAR = R.id.search_text_view;

    private final OrderTypeManager mOrderTypeManager;
    private TextTabBarController mPreviewOrderBarController;
    
    protected class OnCategoryOrderTypeChangeListener implements TextTabBarController.OnTabViewChangedListener {
        @Override
        public void onTabViewChanged(int selectedPos, Object attachment) {
            // The last tab opens the search frame instead of switching provider
            if (selectedPos == mOrderTypeManager.getTabLength() - 1) {
                // The search frame gets the current provider and a null song-list URL. Reselecting
                // the saved position afterwards moves the bar back off the search tab, because the
                // provider was not changed.
                leave(2);
                IFrameWrap frameWrap = FrameWrapFactory.getFrameWrap(R_FRAME_ID_SEARCH, mActivity);
                OnlineMusicPreviewList.MusicPrepareInfo musicPrepareInfo = new OnlineMusicPreviewList.MusicPrepareInfo(mProvider, null);
                frameWrap.start(new IFrameWrap.FrameTransInfo(null, null, R_FRAME_ID_SEARCH, musicPrepareInfo));
                mPreviewOrderBarController.selectView(mOrderTypeManager.getCurrentSelectedPos());
            } else {
                // Updates the stored position first, because getCurrentOrderTypeTag reads it to
                // pick the new provider before the reload.
                mOrderTypeManager.switchTo(selectedPos);
                mProvider = mOrderTypeManager.getCurrentOrderTypeTag();
                refresh();
            }
        }
    }

    private String mProvider;
    private TextView mTextViewTitle;
    
    private class OnBangdanItemClickListener implements AdapterView.OnItemClickListener {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on the placeholder row retries the load, unless a load is already running.
            if (mMusicRecordCategory == null || !mMusicRecordCategory.isUsable()) {
                if (!mLoadingInProgress) {
                    refresh();
                }
                return;
            }
            // Guards against positions outside the category list, for example from a tap that
            // arrives after a reload has changed the data.
            if (position < 0 || position >= mMusicRecordCategory.size()) {
                return;
            }
            leave(2);
            MusicInfoSongCategoryList.SongCategoryItem current = mMusicRecordCategory.get(position);
            // Uses the provider stored on the tapped category rather than mProvider, and passes
            // the category name as the next frame's title.
            OnlineMusicPreviewList.MusicPrepareInfo musicPrepareInfo = new OnlineMusicPreviewList.MusicPrepareInfo(current.Provider, current.SongListUrl);
            IFrameWrap mFrameWrapNext = FrameWrapFactory.getFrameWrap(R_FRAME_ID_PREVIEW, mActivity);
            mFrameWrapNext.start(new IFrameWrap.FrameTransInfo(current.Name, null, R_FRAME_ID_PREVIEW, musicPrepareInfo));
        }
    }
}
