/*
 * Hosts the "my collection" music frame. The constructor lets FrameImpl inflate the frame, then
 * hands the list view, button bar and bottom commit area to an OnlineMusicPreviewList and updates
 * the shared header and button bar. Each lifecycle override forwards to that list before or after
 * the base call. start loads it with update(null, null), enter refreshes downloads and then
 * refreshes the list, and leave restores the list before the base leave. enter, leave and stop
 * always pass 0 to the superclass, whatever argument they receive.
 */
package com.xiaomi.xshare.framewrap.music;

import android.view.View;
import android.widget.ListView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.media_player.MusicUtils;

/**
 * 
 * 音乐我的收藏，frame
 *
 */
public class MusicMyFavouritePreviewFrameWrap extends FrameImpl {

  private final static int R_FRAME_ID = R.id.music_myresource_preview_frame;
  
  private final static int R_LAYOUT_ID_FRAME = R.layout.my_favourite_music;

  private final static int R_MUSIC_FAVOURITE = R.id.favouritetab;
  
  private final static int R_MUSIC_FAVOURITE_ITEM = R.layout.music_myfavourite_item;
  
  private final static int R_BOTTOM_COMMIT_ID = R.id.bottom_commit_item_id;
  
  private final static int R_MUSIC_TAB = R.id.buttonbar;
  
  private OnlineMusicPreviewList mOnlineMusicPreviewList;
  
  public final static String TAG = "com.xiaomi.xshare.framewrap.MusicMyResourcePreviewFrameWrap";
  
  private ListView mListViewMusic; 
  
  public MusicMyFavouritePreviewFrameWrap(ActivityWithFrame activity) {
    super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);
    // mFrame must already be set by the super constructor, because the list and the other views
    // are looked up inside it.
    mListViewMusic = (ListView) mFrame.findViewById(R.id.music_myresource_list_view);
    mOnlineMusicPreviewList = new OnlineMusicPreviewList(activity,
        this, 0, 
        true, mFrame.findViewById(R_MUSIC_TAB), R_MUSIC_FAVOURITE_ITEM);
    // The list is bound to its ListView before the bottom commit area is attached.
    mOnlineMusicPreviewList.initializeView(mListViewMusic);
    mOnlineMusicPreviewList.initializeBottomCommit(mFrame.findViewById(R_BOTTOM_COMMIT_ID));
    // Marks the favourite tab in the activity's button bar as the current one.
    MusicUtils.updateButtonBar(mActivity, R_MUSIC_FAVOURITE);
    MusicUtils.updateHeaderText(mActivity, 
        mActivity.getString(R.string.my_collection), -1);
    MusicUtils.updateHeaderBackground(mActivity, View.GONE);
  }
  
  @Override
  public void start(IFrameWrap.FrameTransInfo frameInfo) {
    // The list is loaded before super.start, so its data is in place when the base frame starts.
    mOnlineMusicPreviewList.update(null, null);
    super.start(frameInfo);
  }
  
  @Override
  public boolean refresh() {
    mOnlineMusicPreviewList.refresh();
    return super.refresh();
  }
    
  /**
   * The downloads are refreshed first, so the refresh() that follows redraws the list with the
   * current download state.
   */
  @Override
  public void enter(int from) {
    super.enter(0);
    mOnlineMusicPreviewList.refreshDownloads();
    refresh();
  }

  @Override
  public void leave(int to) {
    // The list state is restored before the base leave runs.
    mOnlineMusicPreviewList.restore();
    super.leave(0);
  }
  
  @Override
  public void stop(int to) {
    super.stop(0);
  }
}
