/*
 * Sets up the shared preview activity for SMS content: after the base onCreate it fills in the
 * frame id, the title, the category and subject URLs from string resources, and the "sms" type,
 * then calls startFrameWrap.
 */
package com.xiaomi.xshare.framewrap.sms;

import android.os.Bundle;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.BasePreviewActivity;

public class OnlineSmsActivity extends BasePreviewActivity{
	private static final String TAG = "com.xiaomi.xshare.activity.OnlineSmsActivity";
	private static final int TITLE = R.string.sms;
	private static final int CATEGORY_URL = R.string.url_sms_category;
	private static final int SUBJECT_URL = R.string.url_sms_subject;
	private static final int FRAME_ID = 5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//get sms online
		mFrameId = FRAME_ID;
		mTitle = getString(TITLE);
        mCategoryUrl = getString(CATEGORY_URL);
        mSubjectUrl = getString(SUBJECT_URL);
  
        mType="sms";
        
		// Called last, once every base-class field above has been assigned.
		startFrameWrap();
      }
}
