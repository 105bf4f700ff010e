/*
 * Runs the searchable song list. A search bar with a selectable provider feeds queries to an
 * OnlineMusicPreviewList bound to the frame's list view. start seeds the bar with the input and
 * provider from the transition tag and loads the tag's query URL. After that, a submitted search
 * or a provider change builds a new URL with MusicInfoCenter.getSearchSongUrl and reloads the
 * list. The search bar controller and the list are state shared by both inner command classes.
 * Entering refreshes downloads and the list, and leaving stops playback and restores the list.
 */
package com.xiaomi.xshare.framewrap.music;

import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.xiaomi.common2.musicsearch.MusicInfoCenter;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.SearchBarController;
import com.xiaomi.xshare.framewrap.helper.SearchBarControllerWithProvider;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

@SuppressWarnings("unused")
public class MusicSearchResultFrameWrap extends FrameImpl {
    
    private final static int R_FRAME_ID = R.id.music_search_result_frame;
    private final static int R_LAYOUT_ID_FRAME = R.layout.music_search_result;
    private final static int R_LISTVIEW_ID = R.id.music_search_result_preview;
    private final static int R_BOTTOM_COMMIT_ID = R.id.bottom_commit_item_id;
    private final static String XSHARE_PREFERENCE_MUSIC_SEARCH_HISTROY = "xshare_preference_music_search_histroy";
    
    public MusicSearchResultFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);
        
        // init other components
        mListViewSongs = (ListView)mFrame.findViewById(R_LISTVIEW_ID);
        
        // init search bar
        View searchBar = mFrame.findViewById(R.id.search_bar_layout);
        // The bar is bound to the same list view as the song list and keeps its input history
        // under the preference key above. SearchCommond receives both submitted and cancelled
        // searches.
        mSearchBarController = new SearchBarControllerWithProvider(searchBar, mListViewSongs, XSHARE_PREFERENCE_MUSIC_SEARCH_HISTROY, 
                new SearchCommond(), null);
        // Provider switches go to ProviderChangeCommond, which re-runs the last input against the
        // new provider.
        mSearchBarController.setOnProviderChangeListener(mActivity, new ProviderChangeCommond());
        
        // init music list
        mOnlineMusicPreviewList = new OnlineMusicPreviewList(activity, this, 0);
        // A fixed provider string is set before any query runs. start later passes the tag's
        // provider to update.
        mOnlineMusicPreviewList.setSearchProvider("baidu");
        mOnlineMusicPreviewList.initializeView(mListViewSongs);
        mOnlineMusicPreviewList.initializeBottomCommit(mFrame.findViewById(R_BOTTOM_COMMIT_ID));
        mSearchBarController.setInputFocus();
    }

    @Override
    public void start(IFrameWrap.FrameTransInfo info) {
        OnlineMusicPreviewList.MusicPrepareInfo musicPrepareInfo = (OnlineMusicPreviewList.MusicPrepareInfo)info.tag;
        // The bar is seeded from the tag so it shows the query and provider whose results update
        // loads next.
        mSearchBarController.setLastSearchInput(musicPrepareInfo.queryInput);
        mSearchBarController.setSearchProvider(musicPrepareInfo.provider);
        mOnlineMusicPreviewList.update(musicPrepareInfo.queryUrl, musicPrepareInfo.provider);
        super.start(info);
    }
    
    @Override
    public boolean refresh() {
        mOnlineMusicPreviewList.refresh();
        return super.refresh();
    }
    
    @Override
    public void enter(int flags) {
        super.enter(flags);
        mOnlineMusicPreviewList.refreshDownloads();
        refresh();
    }

    @Override
    public void leave(int flags) {
        SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mOnlineMusicPreviewList.restore();
        super.leave(flags);
    }
    
    private class SearchCommond implements SearchBarController.Command {
        @Override
        public void doSearch(String input, int actionFlag) {
            // An action flag of 1 is treated as a cancel. Every other value runs a search with the
            // bar's currently selected provider.
            if (actionFlag == 1) {
                // search cancelled: go back if this frame is on top
                if (mActivity.peek().getId() == getId()) {
                    mActivity.returnToPreviousFrame();
                }
            } else {
                String provider = mSearchBarController.getSearchProvider();
                // The input and the selected provider become the query URL that update loads. The
                // list's search text is set first so it matches the results being fetched.
                String queryUrl = MusicInfoCenter.getSearchSongUrl(input, provider);
                
                // only the input is changed
                mOnlineMusicPreviewList.setSearchText(input);
                mOnlineMusicPreviewList.update(queryUrl, provider);
            }
        }
    }
    
    private class ProviderChangeCommond implements SearchBarControllerWithProvider.OnProviderChangeListener {
        @Override
        public void onProviderChange(String provider, String lastSearchInput) {
            // make the search
            if (!TextUtils.isEmpty(lastSearchInput)) {
                String queryUrl = MusicInfoCenter.getSearchSongUrl(lastSearchInput, provider);
            
                // only the provider is changed
                mOnlineMusicPreviewList.setSearchText(lastSearchInput);
                mOnlineMusicPreviewList.update(queryUrl, provider);
            }
        }
    }
    
    private SearchBarControllerWithProvider mSearchBarController;
    private OnlineMusicPreviewList mOnlineMusicPreviewList;
    private ListView mListViewSongs;
}
