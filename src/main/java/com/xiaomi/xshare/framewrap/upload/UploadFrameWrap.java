/*
 * Shows the upload form for either a file choice or an SMS and submits it as an upload task. start
 * picks the mode by comparing the transition title with the upload_sms string, fills the subject
 * and body fields from the tag, and records the mode in mStatus. The OK button reads the fields
 * back, builds the matching task from UploadTaskWrapper and pops all frames on success. stop
 * cancels any task still held.
 */
package com.xiaomi.xshare.framewrap.upload;

import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.util.UploadTaskWrapper;

public class UploadFrameWrap extends FrameWithTitle {

	private static final int R_LAYOUT_ID_FRAME = R.layout.more_upload;
	private static final int R_FRAME_ID = R.id.upload_frame;
	private static final int R_FRAME_TITLE_ID = 0;
	private Button mButtonOK;
	/**
	 * The last task started from OK, kept so stop can cancel it; it is not cleared after success.
	 */
	private UploadTaskWrapper mUploadTask;
	private EditText subject;
	private TextView subjectLabel;
	private TextView bodyLabel;
	private EditText content;
	
	// 0 = file upload, 1 = SMS upload
	private int mStatus;

	public UploadFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);

		ArrayAdapter<CharSequence> clsList = ArrayAdapter.createFromResource(
				mActivity, R.array.share_category_select,
				android.R.layout.simple_spinner_item);

		clsList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mButtonOK = (Button) mFrame.findViewById(R.id.upload_ok);
		subject = (EditText) mFrame.findViewById(R.id.share_path_edit);
		subjectLabel = (TextView) mFrame.findViewById(R.id.share_path_view);
		bodyLabel = (TextView) mFrame.findViewById(R.id.file_info_view);
		content = (EditText) mFrame.findViewById(R.id.file_info_edit);
		
		mButtonOK.setOnClickListener(new OnOkClickListener());
	}

	@Override
	public void start(IFrameWrap.FrameTransInfo info) {
		
		mCurrentInfo = info;
		// The mode is decided by the title string, not by the tag's type, so an SMS must arrive
		// with exactly the upload_sms title or its tag will be cast to FileInfo[].
		if (mCurrentInfo.title.equals(mActivity.getString(R.string.upload_sms))) {
			subjectLabel.setText(mActivity.getResources()
					.getString(R.string.upload_sms_title));
			bodyLabel.setText(mActivity.getResources()
					.getString(R.string.upload_sms_content));
			// In SMS mode the subject is editable so the user can change the title; in file mode
			// it is disabled and holds the path list.
			subject.setInputType(InputType.TYPE_CLASS_TEXT);
			subject.setEnabled(true);
			SmsInboxInfo smsInboxInfo = (SmsInboxInfo)mCurrentInfo.tag;
			subject.setText(smsInboxInfo.title);
			content.setText(smsInboxInfo.content);
			mStatus = 1;
			
		} else {
			mFrameTitle
					.setText(mActivity.getResources().getString(R.string.upload_main_file_title));
			subjectLabel.setText(mActivity.getResources()
					.getString(R.string.upload_file_select));
			bodyLabel.setText(mActivity.getResources()
					.getString(R.string.upload_file_title));
			subject.setInputType(InputType.TYPE_NULL);
			subject.setEnabled(false);
			FileInfo[] files = (FileInfo[]) mCurrentInfo.tag;
			String pathStr = "";
			String contentStr = "";
			// Paths are joined with ";", while the body ends up as the last file's name without
			// its extension. For example, a.mp3 and b.song.ogg give "…/a.mp3;…/b.song.ogg" and
			// "b.song". A name with no dot is kept whole, and an empty array leaves both fields
			// empty.
			for (FileInfo fileInfo : files) {
				int index = fileInfo.getFileName().lastIndexOf(".");
				contentStr = index < 0 ? fileInfo.getFileName()
						: fileInfo.getFileName().substring(0, index);
				if (pathStr.length() > 0) {
					pathStr += ";";
				}
				pathStr += fileInfo.getFilePath();
			}
			subject.setText(pathStr);
			content.setText(contentStr);
			mStatus = 0;
		}
		
		super.start(info);
	}

	@Override
	public void stop(int actionType) {
		// Cancels a task that may still be running when the frame stops.
		if (mUploadTask != null) {
			mUploadTask.cancel();
		}
		super.stop(actionType);
	}

	private class OnOkClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			UploadTaskWrapper task;
			// In file mode, the subject text (the ";"-joined path list) is passed as the file name
			// without trimming, whereas SMS mode trims both fields.
			if (mStatus == 0) {
				EditText fileNameET = (EditText) mFrame.findViewById(R.id.share_path_edit);
				String fileName = fileNameET.getText().toString();
				EditText fileDiscET = (EditText) mFrame.findViewById(R.id.file_info_edit);
				String fileDisc = fileDiscET.getText().toString();

				task = UploadTaskWrapper.createFileUploadTask(mActivity, fileName, fileDisc);
			} else if (mStatus == 1){
				EditText smsDiscET = (EditText) mFrame.findViewById(R.id.file_info_edit);
				String smsDisc = smsDiscET.getText().toString().trim();

				EditText smsTitleET = (EditText) mFrame.findViewById(R.id.share_path_edit);
				String smsTitle = smsTitleET.getText().toString().trim();
				task = UploadTaskWrapper.createSmsUploadTask(mActivity, smsDisc, smsTitle);
			} else {
				throw new IllegalStateException("non-support status = " + mStatus
	                    + " while upload");
			}
			// On success, every frame is popped off the activity.
			task.setOnUploadSucceedListener(
                    new UploadTaskWrapper.UploadSucceedListener() {
                        @Override
                        public void onUploadSucceed() {
                            mActivity.popAllFrames();
                        }
                    });
			// Stored before beginUpload so that stop can cancel the task while it is in flight.
			mUploadTask = task;
			task.beginUpload();
		}
	}
}
