/*
 * Opens the locally stored wallpaper screen. After the base activity is created, it gets the frame
 * registered under id 19 from the frame factory and starts it with the my-wallpaper title.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import android.os.Bundle;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.LocalResourceActivity;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;

public class LocalWallpaperActivity extends LocalResourceActivity {
    private static final String TAG = "com.xiaomi.xshare.activity.LocalWallpaperActivity";

    private static final int TITLE = R.string.my_wallpaper;

    private final static int FRAME_ID = 19;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IFrameWrap imagePreview = FrameWrapFactory.getFrameWrap(FRAME_ID, this);
        // The same id goes into the transfer info, so the started frame knows which frame it is.
        imagePreview.start(new IFrameWrap.FrameTransInfo(getString(R.string.my_wallpaper), null, FRAME_ID));
    }
}
