/*
 * Entry activity for the user's local ringtones. After the base activity is set up, it asks
 * FrameWrapFactory for the frame wrap with id 20 and starts it, passing the localized title and no
 * extra data.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.os.Bundle;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.LocalResourceActivity;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;

public class LocalRingtoneActivity extends LocalResourceActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "com.xiaomi.xshare.activity.LocalRingtoneActivity";
    private static final int TITLE = R.string.my_ringtone;
    /**
     * The same id selects the frame wrap in the factory and is carried in the transfer info, so
     * both must stay in step.
     */
    private static final int FRAME_ID = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IFrameWrap frameWrap = FrameWrapFactory.getFrameWrap(FRAME_ID, this);
        IFrameWrap.FrameTransInfo info = new IFrameWrap.FrameTransInfo(getString(TITLE), null, FRAME_ID);
        frameWrap.start(info);
    }
}
