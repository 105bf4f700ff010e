/*
 * Lists online ringtones through an OnlineRingPreviewList that the constructor links back to this
 * wrap. Entering refreshes the list's download states, leaving stops the shared player, and
 * stopping clears the application's ring provider.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.BasePreviewFrameWrap;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

public class RingPreviewFrameWrap extends BasePreviewFrameWrap<RingInfo> {

	public static final String TAG = "RingPreviewFrameWrap";
	private static final int R_LAYOUT_ID_FRAME = R.layout.preview_ring;
	private static final int R_FRAME_ID = R.id.ring_preview_frame;
	private static final int R_FRAME_TITLE_ID = 0;
	private static final int SEARCH_FRAMEWRAP_ID = 46;
	private static final int SUBJECT_FRAMEWRAP_ID = 42;

	public RingPreviewFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID, new OnlineRingPreviewList(activity), R.string.my_ringtone, SEARCH_FRAMEWRAP_ID ,SUBJECT_FRAMEWRAP_ID, 20);

		((OnlineRingPreviewList)mOnlinePreview).setFrameWrap(this);
	}

	@Override
	public void enter(int actionType) {
		// Download states are refreshed only after the base enter has run.
		super.enter(actionType);
		((OnlineRingPreviewList)mOnlinePreview).refreshDownloads();
	}

	@Override
	public void leave(int actionType)
	{
		// The player is shared, so it is stopped here to keep a preview from playing on after the
		// list is left.
		SingletonMediaPlayer mp = SingletonMediaPlayer.instance();
		if(mp.isPlaying())
		{
			mp.stop();
		}
		super.leave(actionType);
	}

	@Override
	public void stop(int actionType)
	{
		ContentApplication contentApplication = (ContentApplication) mActivity
				.getApplicationContext();

		// Clearing the provider on stop means the application no longer holds this list's
		// ringtones once the frame has ended.
		contentApplication.setRingProvider(null);
		super.stop(actionType);
	}
}
