/*
 * Sets up BasePreviewActivity for fiction: onCreate fills in the frame id, title, category and
 * subject URLs from string resources and the type "nov", then starts the frame wrap.
 */
package com.xiaomi.xshare.framewrap.fiction;

import android.os.Bundle;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.BasePreviewActivity;

public class OnlineFictionActivity extends BasePreviewActivity {
    private static final String TAG = "com.xiaomi.xshare.activity.OnlineFictionActivity";

    private static final int FRAME_ID = 6;
    private static final int TITLE = R.string.fiction;

    private static final int CATEGORY_URL = R.string.url_fiction_category;
    private static final int SUBJECT_URL = R.string.url_fiction_subject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFrameId = FRAME_ID;
        mTitle = getString(TITLE);
        mCategoryUrl = getString(CATEGORY_URL);
        mSubjectUrl = getString(SUBJECT_URL);

        mType = "nov";
        // Called last, after every field above is assigned.
        startFrameWrap();
    }

}
