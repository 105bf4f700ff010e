/*
 * A titled frame that lists one subject's wallpapers. The constructor builds a preview grid over
 * its list view with a provider of its own, separate from the application's online list. Each
 * enter reloads the grid from the URL in the frame's current transfer info.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import android.widget.ListView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.network.BufferedArrayProvider;

public class SubjectWallpaperPreview extends FrameWithTitle {

    private static final int R_LAYOUT_ID = R.layout.subject_wallpaper_preview;

    private static final int R_FRAME_ID = R.id.subject_wallpaper_preview_frame;

    private static final int R_TITLE_ID = R.id.frame_title;

    private static final int R_GRIDVIEW_ID = R.id.subject_wallpaper;

    private OnlineWallpaperPreviewGrid mOnlinePreviewGrid;

    private BufferedArrayProvider<WallpaperInfo> mProvider;

    public SubjectWallpaperPreview(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID, R_FRAME_ID, R_TITLE_ID);

        // Built with the one-argument constructor, so the grid has no search status.
        mOnlinePreviewGrid = new OnlineWallpaperPreviewGrid(mActivity);
        ListView listView = (ListView) mFrame.findViewById(R_GRIDVIEW_ID);

        mOnlinePreviewGrid.initializeView(listView, null);

        mProvider = new BufferedArrayProvider<WallpaperInfo>(10);
        mOnlinePreviewGrid.setProvider(mProvider);
    }

    @Override
    public void enter(int actionType) {
        super.enter(actionType);
        // Reloads on every entry, using the URL carried by the info this frame was entered with.
        mOnlinePreviewGrid.update(mCurrentInfo.strUrl, -1);
    }
}
