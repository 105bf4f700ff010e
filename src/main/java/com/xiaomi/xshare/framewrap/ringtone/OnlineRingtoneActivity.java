/*
 * Entry activity for online ringtones. It fills the BasePreviewActivity fields with frame id 4,
 * the localized title, the category and subject URLs from resources and the type "ring", then
 * calls startFrameWrap once all of them are set.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.os.Bundle;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.BasePreviewActivity;

/**
 * OnlineRingtoneActivity, just to run FrameWrap and notice FrameWrap the url to go.
 */
public class OnlineRingtoneActivity extends BasePreviewActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "com.xiaomi.xshare.activity.OnlineRingtoneActivity";
    private static final int TITLE = R.string.ringtone;
    private static final int CATEGORY_URL = R.string.url_ring_category;
    private static final int SUBJECT_URL = R.string.url_ring_subject;
    private static final int FRAME_ID = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // These fields are assigned before startFrameWrap so it gets this activity's values.
        mFrameId = FRAME_ID;
        mTitle = getString(TITLE);
        mCategoryUrl = getString(CATEGORY_URL);
        mSubjectUrl = getString(SUBJECT_URL);
        mType = "ring";
        startFrameWrap();
    }
}
