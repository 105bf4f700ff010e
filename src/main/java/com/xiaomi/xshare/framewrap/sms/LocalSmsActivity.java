/*
 * On creation, gets frame 23 from FrameWrapFactory for this activity and starts it with the my_sms
 * title string, a null second argument and that same frame id.
 */
package com.xiaomi.xshare.framewrap.sms;

import android.os.Bundle;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.LocalResourceActivity;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;

public class LocalSmsActivity extends LocalResourceActivity {

	private static final String TAG = "com.xiaomi.xshare.activity.LocalSmsActivity";
	private static final int TITLE = R.string.my_sms;
	private static final int FRAME_ID = 23;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IFrameWrap frame = FrameWrapFactory.getFrameWrap(FRAME_ID, this);
		IFrameWrap.FrameTransInfo info = new IFrameWrap.FrameTransInfo(getString(TITLE), null, 
				FRAME_ID);
		frame.start(info);
	}
}
