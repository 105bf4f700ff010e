/*
 * Presents SMS items one at a time, with getCount and getView giving the base class its item views
 * from an ArrayList taken from ContentApplication's getSmsMyResourceProvider when start finds none
 * set. start takes the current index from the transition tag, builds the gallery, then calls
 * super.start. refresh keeps the index in range, fills title, download count, length and author,
 * and reloads the favourite flag. The favourite, send and share actions all use mSmsInfo, the item
 * refresh picked, and favourite and download changes are reported through NetworkUtil. stop puts
 * the current index into the activity result.
 */
package com.xiaomi.xshare.framewrap.sms;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.framewrap.base.BaseOperationFrameWrap;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.ContentShareSender;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.util.ArrayList;

public class SmsOperationFrameWrap extends BaseOperationFrameWrap {
	private static final String TAG = "SmsOperationFrameWrap";
	private static final int R_FRAME_TITLE_ID = 0;
	private static final int R_FRAME_ID = R.id.sms_operatoion_frame;
	private static final int R_LAYOUT_ID_FRAME = R.layout.content_operation_sms;
	protected ArrayList<SmsInfo> mProvider;
	private SmsInfo mSmsInfo;

	public SmsOperationFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID,
				OperationType.SMS);
		mTextViewOperation.setVisibility(View.INVISIBLE);
	}

	@Override
	public void stop(int toFrameId) {
		Intent result = new Intent();
		// The index is sent back under "index", the same extra name
		// SmsMySharePreviewFrameWrap.refresh reads to pick its row.
		result.putExtra("index", mCurrentIndex);
		mActivity.setResult(Activity.RESULT_OK, result);
		super.stop(toFrameId);
	}

	@Override
	public void start(IFrameWrap.FrameTransInfo info) {
		if (info.tag != null) {
			// The tag is unboxed from Integer; when it is absent, mCurrentIndex keeps its earlier
			// value.
			mCurrentIndex = (Integer) info.tag;
		}

		if (mProvider == null) {
			ContentApplication app = (ContentApplication) mActivity
					.getApplicationContext();
			mProvider = app.getSmsMyResourceProvider();
			// mIsMyResource is set true only on this path, when the list comes from the
			// application.
			mIsMyResource = true;
		}

		initGallery();
		super.start(info);
	}

	@Override
	public void persistDownloadInfo(DownloadRunnable runnable) {
	}

	@Override
	public String getAppointName() {
		return null;
	}

	@Override
	public boolean refresh() {
		if (mProvider == null)
			return false;

		if (!isActive())
			return false;

		// length is the last valid index, so an empty list (length -1) returns false before any
		// index is used.
		int length = mProvider.size() - 1;

		if (length < 0)
			return false;

		// Wrap the index around at both ends
		if (mCurrentIndex > length)
			mCurrentIndex = 0;

		// With 5 items length is 4: an index of 5 was reset to 0 above, and an index of -1 becomes
		// 4 here.
		if (mCurrentIndex < 0)
			mCurrentIndex = length;

		mSmsInfo = mProvider.get(mCurrentIndex);

		mFrameTitle.setText(mSmsInfo.mTitle);

		String info = mActivity.getResources().getString(R.string.content_sms_info);
		// The string resource is filled with the download count and the number of characters in
		// the content.
		info = String.format(info, mSmsInfo.mDownload, mSmsInfo.mContent.length());
		mContentInfo.setText(info);

		mTextViewAuthor.setText(mSmsInfo.mAuthor);
		mAuthorImageProvider.setImage(mImageButtonAuthor, new ImageViewHolder(mCurrentIndex, mSmsInfo.mAuthor, mSmsInfo.mAvatar), null);
		// mStatus goes back to 0 for each item shown and is passed on through getOperationInfo.
		mStatus = 0;

		if (FavouriteUtil.getFavouriteSms(mSmsInfo.mId, mActivity)) {
			mSmsInfo.mFavorite = 1;
		} else {
			mSmsInfo.mFavorite = 0;
		}

		return super.refresh();
	}

	@Override
	public void onKeepFavorite() {
		// The returned flag sets mFavorite and picks "add_favorite" or "delete_favorite" for the
		// server notice.
		Boolean ret = FavouriteUtil.storeFavouriteSms(mSmsInfo, mActivity);
		mSmsInfo.mFavorite = ret ? 1 :0;
		update();

		ServerNotifyInfo snf = null;
		if (ret)
			snf = new ServerNotifyInfo("add_favorite", mSmsInfo.mId);
		else
			snf = new ServerNotifyInfo("delete_favorite", mSmsInfo.mId);

		NetworkUtil.notifyServer(snf, mActivity.getString(R.string.url_domain), mActivity);
	}

	@Override
	public void onOperation() {
		String tag = mActivity.getString(R.string.share_sms_tag);
		// Both texts are the same: the SMS body followed by the share_sms_tag string.
		String content = mSmsInfo.mContent + tag;
		String miliaoContent = mSmsInfo.mContent + tag;
		ContentShareSender.sendByChooser(mActivity, null, content, null, miliaoContent);
		// Sending counts as a download: the server gets "add_download", and the count shown in
		// mContentInfo goes up by one without a reload.
		ServerNotifyInfo sn = new ServerNotifyInfo("add_download", mSmsInfo.mId);
		NetworkUtil.notifyServer(sn,
				mActivity.getString(R.string.url_domain), mActivity);

		mSmsInfo.mDownload += 1;
		String info = mActivity.getResources().getString(R.string.content_sms_info);
		info = String.format(info, mSmsInfo.mDownload, mSmsInfo.mContent.length() + "字");
		mContentInfo.setText(info);
	}

	@Override
	public OperationInfo getOperationInfo() {
		OperationInfo ret;

		// Returns null until refresh has picked an item, which onShare and onShareWithMiliao take
		// as nothing to share.
		if (mSmsInfo == null)
			ret = null;
		else {
			ret = new OperationInfo();
			ret.status = mStatus;
			ret.isFavorite = (mSmsInfo.mFavorite == 1);
			ret.name = mSmsInfo.mTitle;
			ret.contentId = mSmsInfo.mId;
			ret.content = mSmsInfo.mContent;
		}

		return ret;
	}

	@Override
	public void onShare() {
		OperationInfo info = getOperationInfo();
		// A contentId of 0 is taken as no item to share.
		if (info == null || info.contentId == 0)
			return;

		int global = R.string.share_sms_with_friend_msg_body;
		int tag = R.string.share_sms_tag;
		int miliao = R.string.share_sms_with_miliao;

		if (global != 0) {
			// Two bodies are built from the same id and content, one from the general share
			// message and one from the miliao message, both with share_sms_tag.
			String content = ContentShareSender.wrapShareContentBody(mActivity, global, tag, info.contentId, info.content);
			String miliaoContent = ContentShareSender.wrapShareContentBody(mActivity, miliao, tag, info.contentId, info.content);
			ContentShareSender.sendByChooser(mActivity, null, content, null, miliaoContent);
			return;
		}
	}

	@Override
	public void onShareWithMiliao() {
		OperationInfo info = getOperationInfo();
		if (info == null || info.contentId == 0)
			return;

		int miliao = R.string.share_sms_with_miliao;

		// Unlike onShare, 0 is passed as the tag resource instead of share_sms_tag.
		String milikaoContent = ContentShareSender.wrapShareContentBody(mActivity, miliao, 0, info.contentId, info.content);
		ContentShareSender.shareWithMiliao(mActivity, milikaoContent);
		return;
	}

	@Override
	public int getCount() {
		// Reports 0 until a provider is set, so the base class gets no items.
		return (mProvider == null) ? 0 : mProvider.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			LayoutInflater inflater) {
		View view = convertView;
		TextView tv;

		// A recycled convertView is reused with only its text replaced; a new view is inflated
		// only when none is given.
		if (view == null) {
			view = inflater.inflate(R.layout.content_operation_sms_item, parent, false);

			tv = (TextView) view.findViewById(R.id.sms_operation_content);
		} else {
			tv = (TextView) view.findViewById(R.id.sms_operation_content);
		}

		SmsInfo sms = (SmsInfo) mProvider.get(position);
		tv.setText(sms.mContent);
		return view;
	}
}
