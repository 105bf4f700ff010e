/*
 * Opens the online wallpaper browser. It fills the base preview activity's fields (frame id 3, the
 * title, the category and subject URLs read from string resources, and type "pic"), then starts
 * the frame.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import android.os.Bundle;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.BasePreviewActivity;

public class OnlineWallpaperActivity extends BasePreviewActivity {
    private static final String TAG = "com.xiaomi.xshare.activity.OnlineWallpaperActivity";

    private static final int TITLE = R.string.wallpaper;
    private static final int CATEGORY_URL = R.string.url_wallpaper_category;
    private static final int SUBJECT_URL = R.string.url_wallpaper_subject;
    private final static int FRAME_ID = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFrameId = FRAME_ID;
        mTitle = this.getString(TITLE);
        mCategoryUrl = this.getString(CATEGORY_URL);
        mSubjectUrl = this.getString(SUBJECT_URL);
        mType = "pic";
        // Kept last, so the frame starts only once every field above holds this activity's value.
        startFrameWrap();
    }
}
