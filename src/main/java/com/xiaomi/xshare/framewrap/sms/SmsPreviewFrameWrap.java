/*
 * Sets up the online SMS preview by passing its layout, frame id, an OnlineSmsPreviewList and an
 * OrderTypeManager built from ORDER_TYPE_MASK and 1 to BasePreviewFrameWrap. On stop it clears the
 * SMS provider held by ContentApplication before the base class stops.
 */
package com.xiaomi.xshare.framewrap.sms;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.BasePreviewFrameWrap;

public class SmsPreviewFrameWrap extends BasePreviewFrameWrap<SmsInfo> {
	public static final String TAG = "SmsPaperFrameWrap";
	private static final int R_FRAME_TITLE_ID = 0;
	private static final int R_FRAME_ID = R.id.sms_preview_frame;
	private static final int R_LAYOUT_ID_FRAME = R.layout.preview_sms;

	private static int[] ORDER_TYPE_MASK = { 8,0,0,8 };

	public SmsPreviewFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID,
				new OnlineSmsPreviewList(activity),
				new OrderTypeManager(activity, ORDER_TYPE_MASK, 1),
				R.string.my_sms, 0, 0, 10);
	}

	@Override
	public void stop(int toFrameId) {
		((ContentApplication) mActivity.getApplicationContext())
				.setSmsProvider(null);
		super.stop(toFrameId);
	}

}
