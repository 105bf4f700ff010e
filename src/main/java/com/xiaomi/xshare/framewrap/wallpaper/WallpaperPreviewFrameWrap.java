/*
 * Sets up the wallpaper preview frame on BasePreviewFrameWrap, with an OnlineWallpaperPreviewGrid
 * as its grid and the my_wallpaper title. On stop it clears the application's wallpaper provider
 * before the base teardown.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.BasePreviewFrameWrap;

public class WallpaperPreviewFrameWrap extends BasePreviewFrameWrap<WallpaperInfo> {

  public static final String TAG = "WallPaperFrameWrap";
  private static final int R_LAYOUT_ID_FRAME = R.layout.preview_wallpaper;
  private static final int R_FRAME_ID = R.id.wallpaper_preview_frame;
  private static final int R_FRAME_TITLE_ID = 0;
  /**
   * Frame identifiers passed to the base class for the search and subject frames.
   */
  private static final int SEARCH_FRAMEWRAP_ID = 47;
  private static final int SUBJECT_FRAMEWRAP_ID = 43;

  public WallpaperPreviewFrameWrap(ActivityWithFrame activity) {
    super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID,
        new OnlineWallpaperPreviewGrid(activity), R.string.my_wallpaper,
        SEARCH_FRAMEWRAP_ID, SUBJECT_FRAMEWRAP_ID, 10);
  }

  @Override
  public void stop(int reason) {
    ContentApplication application = (ContentApplication) mActivity
        .getApplicationContext();
    // Cleared before super.stop, so the application keeps no provider from this frame after it
    // stops.
    application.setWallpaperProvider(null);
    super.stop(reason);
  }
}
