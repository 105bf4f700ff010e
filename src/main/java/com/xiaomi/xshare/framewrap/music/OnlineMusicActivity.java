/*
 * Opens the online music screen. After the base activity is created, it sets the starting frame
 * id, a localised title and the mp3 type, then calls startFrameWrap.
 */
package com.xiaomi.xshare.framewrap.music;

import android.os.Bundle;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.BasePreviewActivity;

@SuppressWarnings("deprecation")
public class OnlineMusicActivity extends BasePreviewActivity {
    private final static String TAG = "com.xiaomi.xshare.activity.OnlineMusicActivity";
    private final static int FRAME_ID = 2;
    private final static int TITLE = R.string.music;
    
    public OnlineMusicActivity() {
        super();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields are assigned before startFrameWrap, which is called last.
        mFrameId = FRAME_ID;
        mTitle = getString(TITLE);
        mType = "mp3";
        startFrameWrap();
    }
}
