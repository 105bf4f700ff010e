/*
 * Lets the user pick content to upload from four tabs: three list files by type (audio, image,
 * text) and one lists SMS messages. The tab listener records a resource type and a file type, and
 * loadRootFolder uses those two fields to rebuild a FileListView or SmsListView over the same
 * ListView. Picking a single file or SMS leaves this frame and starts the upload frame from the
 * factory, with the choice carried in the transition tag. Selecting several files shows a counted
 * button that starts a multi-file upload directly. CheckIfFileCanUpload can veto a file by size or
 * image kind before the list accepts it.
 */
package com.xiaomi.xshare.framewrap.upload;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.control.FileListView;
import com.xiaomi.xshare.control.SmsListView;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.TextTabBarController;
import com.xiaomi.xshare.util.DialogUtils;
import com.xiaomi.xshare.util.UploadTaskWrapper;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserFrameWrap extends FrameWithTitle {

	private static final int R_LAYOUT_ID_FRAME = R.layout.file_browse;
	private static final int R_FRAME_ID = R.id.file_browse_frame;
	private static final int R_FRAME_TITLE_ID = R.string.file_browse;

	/**
	 * onTabViewChanged matches these tags case-insensitively to map the chosen tab onto a resource
	 * type and file type; they also fill mOrderTypeTagArr in tab order.
	 */
	private static final String TAG_FILE_TYPE_TAB_MUSIC   = "file_type_tab_music";
	private static final String TAG_FILE_TYPE_TAB_IMAGE   = "file_type_tab_image";
	private static final String TAG_FILE_TYPE_TAB_TXTBOOK = "file_type_tab_txtbook";
	private static final String TAG_FILE_TYPE_TAB_SMS     = "file_type_tab_sms";

	/**
	 * Ten MiB, 10 * 1024 * 1024 = 10485760 bytes; checked only for files that FileInfo.isFiction
	 * accepts.
	 */
	public static final long MAX_FICTION_LENGTH = 10 * 1024 * 1024;
	/**
	 * One MiB, 1048576 bytes; checked only for files that FileInfo.isRing accepts.
	 */
	private static final long MAX_FILE_LENGTH = 1024 * 1024;

	/**
	 * Together with mResourceType, this decides which list loadRootFolder builds; it is read only
	 * when the resource type is FILE.
	 */
	private FileInfo.FILE_TYPE mFileType;
	private ResourceType mResourceType;
	private String mUploadTitle;

	private ListView mListView;
	private FileListView mFileListView;
	private SmsListView mSmsListView;

	private View mUploadButtonContainer;
	private Button mUploadButton;
	/**
	 * Format string that takes the selected-file count; it is read once here and filled in
	 * onFileSelectChanged.
	 */
	private final String mStringCommitToUpload;

	public FileBrowserFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);

		View fileTypeTabsBar = mFrame.findViewById(R.id.file_type_tabs_bar);
		FileTypeTabsValues tabValues = new FileTypeTabsValues(activity);
		// The parallel arrays from FileTypeTabsValues describe each tab by position, and the
		// listener turns a tab change into a call to changeFileType.
		TextTabBarController fileTypeTabsBarController = 
				new TextTabBarController( fileTypeTabsBar,
					                      tabValues.mOrderTypeIdArr,
					                      tabValues.mOrderTypeNameArr,
					                      tabValues.mOrderTypeTagArr,
					                      tabValues.mOrderTypeMask,
					                      tabValues.mCurrentOrderTypePosition);
		fileTypeTabsBarController.setOnOrderTypeChangeListener( 
					new OnFileTypeTabViewChangedListner() );
		
		mListView = (ListView) mFrame.findViewById(R.id.file_path_list);
		mUploadButtonContainer = mFrame.findViewById(R.id.commit_to_upload_container);
		mUploadButton = (Button) mFrame.findViewById(R.id.commit_to_upload);
		
		mUploadButton.setOnClickListener(new UploadButtonOnClickListener());
		mUploadTitle = mActivity.getResources().getString(R.string.select_upload_content);
		mStringCommitToUpload = mActivity.getResources().getString(R.string.commit_to_upload);
	}

	@Override
	public void start(IFrameWrap.FrameTransInfo info) {
		// Every start resets to the music tab's types, matching the tab at position 0.
		mResourceType = ResourceType.FILE;
		mFileType = FileInfo.FILE_TYPE.AUDIO;
		super.start(info);
	}

	@Override
	public void enter(int actionType) {
		// The list is rebuilt on each enter, because leave closes both list views and drops them.
		loadRootFolder();
		super.enter(actionType);
	}

	/**
	 * Both old lists are closed first because the new one is created over the same mListView. When
	 * switching to SMS, mFileListView stays set to a closed list, which is why the upload
	 * callbacks check isClosed.
	 */
	protected void loadRootFolder() {
		mUploadButtonContainer.setVisibility(View.GONE);
		if (mFileListView != null) {
			mFileListView.close();
		}
		if (mSmsListView != null) {
			mSmsListView.close();
		}

		if (mResourceType == ResourceType.FILE) {
			mFileListView = new FileListView(mActivity, mListView, mFileType);
			mFileListView.setOnFileSelected(new OnFileSelectedListener());
		} else if (mResourceType == ResourceType.SMS) {
			mSmsListView = new SmsListView(mActivity, mListView);
			mSmsListView.setOnSmsSelectedListener(new OnSmsSelectedListener());
		}
	}

	/**
	 * Called from the tab listener; the list is rebuilt at once, so the old list and any selection
	 * it held are dropped.
	 */
	protected void changeFileType(ResourceType resourceType, FileInfo.FILE_TYPE fileType) {
		mResourceType = resourceType;
		mFileType = fileType;
		loadRootFolder();
	}

	@Override
	public void leave(int actionType) {
		// The fields are nulled as well as closed, so upload callbacks that arrive after leave
		// skip the refresh and loadRootFolder does not close the same list twice.
		if (mFileListView != null) {
			mFileListView.close();
			mFileListView = null;
		}
		if (mSmsListView != null) {
			mSmsListView.close();
			mSmsListView = null;
		}
		super.leave(actionType);
	}

	/**
	 * Uploads every currently selected file as one multi-file task; an empty selection does
	 * nothing. Both success and cancel refresh the list, but only while it is still open, since
	 * leave may have closed it in the meantime.
	 */
	private class UploadButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			FileInfo[] fileInfos = mFileListView.getSelectedFiles();
			if (fileInfos.length == 0) {
				return;
			}
			ArrayList<File> filesToUpload = new ArrayList<File>();
			for (int i = 0; i < fileInfos.length; ++i) {
				filesToUpload.add(fileInfos[i].getFile());
			}

			UploadTaskWrapper uploadTask = UploadTaskWrapper.createMultiFileUploadTask(mActivity, filesToUpload);
			uploadTask.setOnUploadSucceedListener(
					new UploadTaskWrapper.UploadSucceedListener() {
						@Override
						public void onUploadSucceed() {
							if (mFileListView != null && !mFileListView.isClosed()) {
								mFileListView.refreshFileList();
							}
						}
					});
			uploadTask.setOnUploadCancelListener(
					new UploadTaskWrapper.UploadCancelListener() {
						@Override
						public void onUploadCancel() {
							if (mFileListView != null && !mFileListView.isClosed()) {
								mFileListView.refreshFileList();
							}
						}
					});
			uploadTask.beginUpload();
		}
	}
	
	private class OnSmsSelectedListener implements SmsListView.OnSmsSelectedListener {
		@Override
		public void onSmsItemClicked(SmsInboxInfo smsInboxInfo) {
			// leave(2) closes both list views before the upload frame starts.
			// UploadFrameWrap.start compares the title against the upload_sms string to switch
			// into SMS mode, and the tag carries the chosen SmsInboxInfo.
			leave(2);
			IFrameWrap.FrameTransInfo fInfo = new IFrameWrap.FrameTransInfo(
					mActivity.getResources().getString(R.string.upload_sms),
					null, 29);
			fInfo.tag = smsInboxInfo;
			
			IFrameWrap uploadFrameWrap = FrameWrapFactory
		    	.getFrameWrap(29, mActivity);
			uploadFrameWrap.start(fInfo);
		}
	}
	
	private class OnFileSelectedListener
		implements FileListView.OnFileSelectListener
	{
		@Override
		public void onFileSelected(FileInfo[] files) {
			// Same hand-off as the SMS case, but with mUploadTitle as the title, so
			// UploadFrameWrap takes its file branch and casts the tag to FileInfo[].
			leave(2);
			IFrameWrap.FrameTransInfo fInfo = new IFrameWrap.FrameTransInfo(
					mUploadTitle,
					null, 29);
			fInfo.tag = files;
			
			IFrameWrap uploadFrameWrap = FrameWrapFactory
		    	.getFrameWrap(29, mActivity);
			uploadFrameWrap.start(fInfo);
		}
		
		@Override
		public boolean onBeforeFileSelected(FileInfo file) {      
			// Returning false lets CheckIfFileCanUpload veto the selection after it has shown its
			// warning dialog.
			return CheckIfFileCanUpload(file);
		}

		@Override
		public void onFileSelectChanged() {
			// The animation runs only when visibility actually changes. Selecting a second file
			// keeps the container VISIBLE, so nothing animates, but the label is reformatted with
			// the count 2. Dropping to zero plays the slide-down and hides the container.
			if (mFileListView != null) {
				int selectedFilesCount = mFileListView.getSelectedFiles().length;

				int expectedVisibilityOfUploadButton = View.VISIBLE;
				if (selectedFilesCount == 0) {
					expectedVisibilityOfUploadButton = View.GONE;
				}

				int existingVisibilityOfUploadButton = mUploadButtonContainer.getVisibility();

				if (expectedVisibilityOfUploadButton != existingVisibilityOfUploadButton) {
					if (selectedFilesCount == 0) {
						mUploadButtonContainer.startAnimation(
								AnimationUtils.loadAnimation(mActivity, R.anim.button_leave_y_bottom_down));
						mUploadButtonContainer.setVisibility(View.GONE);
					} else {
						mUploadButtonContainer.startAnimation(
								AnimationUtils.loadAnimation(mActivity, R.anim.button_enter_y_bottom_up));
						mUploadButtonContainer.setVisibility(View.VISIBLE);
					}
				}
				
				mUploadButton.setText(String.format(mStringCommitToUpload, selectedFilesCount));
			}
		}
	}

	/**
	 * The checks run in order and stop at the first failure, so at most one warning appears. A
	 * 2,000,000-byte ring fails because it exceeds 1048576, while a 2,000,000-byte fiction passes
	 * because it is under 10485760. An image fails whenever isNormalImage rejects it, whatever its
	 * size.
	 */
	protected boolean CheckIfFileCanUpload(FileInfo lFileInfo) {
		boolean canUpload = true;

		if ((lFileInfo.getFileSize() > MAX_FILE_LENGTH) && FileInfo.isRing(lFileInfo.getFile())) {
			DialogUtils.showWarningDialog(R.string.upload_max_file_length, mActivity);
			canUpload = false;
		} else if (FileInfo.isImage(lFileInfo.getFileName()) && !FileInfo.isNormalImage(lFileInfo.getFile())) {
			DialogUtils.showWarningDialog(R.string.upload_min_image, mActivity);
			canUpload = false;
		} else if (FileInfo.isFiction(lFileInfo.getFileName()) && (lFileInfo.getFileSize() > MAX_FICTION_LENGTH)) {
			DialogUtils.showWarningDialog(R.string.upload_max_fiction, mActivity);
			canUpload = false;
		}

		return canUpload;
	}

	/**
	 * Per-tab values held in parallel arrays indexed by tab position: ids, display names, tags and
	 * masks (all zero). Position 0, the music tab, is selected first.
	 */
	public static class FileTypeTabsValues {
		public final int[] mOrderTypeMask = { 0, 0, 0, 0 };
		public final int mCurrentOrderTypePosition;
		public final int[] mOrderTypeIdArr = {
				R.id.file_type_tab_music,
				R.id.file_type_tab_image,
				R.id.file_type_tab_txtbook,
				R.id.file_type_tab_sms,
		};
		/**
		 * Filled from the file_type_tabs string array in the constructor, so that array's order
		 * must match the ids and tags position by position.
		 */
		public String[] mOrderTypeNameArr = null;
		public final String[] mOrderTypeTagArr = {
				TAG_FILE_TYPE_TAB_MUSIC,
				TAG_FILE_TYPE_TAB_IMAGE,
				TAG_FILE_TYPE_TAB_TXTBOOK,
				TAG_FILE_TYPE_TAB_SMS,
		};

		FileTypeTabsValues(Context context) {
			mCurrentOrderTypePosition = 0;
			mOrderTypeNameArr = context.getResources().getStringArray( R.array.file_type_tabs );
		}
	};
	
	protected class OnFileTypeTabViewChangedListner implements TextTabBarController.OnTabViewChangedListener {
		@Override
		public void onTabViewChanged(int selectedPos, Object tag) {
			// The tag is the tab's entry from mOrderTypeTagArr, and an unrecognized tag falls
			// through to FILE with OTHERS. The SMS tab also sets OTHERS, which loadRootFolder does
			// not read for SMS.
			String tabName = (String) tag;

			ResourceType resourcetype = ResourceType.FILE;
			FileInfo.FILE_TYPE newFileType = FileInfo.FILE_TYPE.OTHERS;
			if (tabName.equalsIgnoreCase(TAG_FILE_TYPE_TAB_MUSIC)) {
				newFileType = FileInfo.FILE_TYPE.AUDIO;
			} else if (tabName.equalsIgnoreCase(TAG_FILE_TYPE_TAB_IMAGE)) {
				newFileType = FileInfo.FILE_TYPE.IMAGE;
			} else if (tabName.equalsIgnoreCase(TAG_FILE_TYPE_TAB_TXTBOOK)) {
				newFileType = FileInfo.FILE_TYPE.TXT;
			} else if (tabName.equalsIgnoreCase(TAG_FILE_TYPE_TAB_SMS)) {
				resourcetype = ResourceType.SMS;
				newFileType = FileInfo.FILE_TYPE.OTHERS;
			}

			changeFileType(resourcetype, newFileType);
		}
	}
	
	/**
	 * Chooses between the file list and the SMS list in loadRootFolder.
	 */
	private enum ResourceType {
		FILE, SMS
	}
}
