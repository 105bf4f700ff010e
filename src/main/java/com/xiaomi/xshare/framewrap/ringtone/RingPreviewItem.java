/*
 * Builds and updates the views of one row in a ringtone preview list; it keeps no fields, so one
 * instance can serve every row. getView reuses a recycled view only when it is a ring row, and the
 * setViewStatus methods then switch the shared favourite/delete icon, the download progress bar
 * and the play icon to match the row's state. Some of them also reset a RingPreviewController with
 * this row's view ids. resetViewStatus returns a recycled row to its resting look before a new
 * state is applied.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.MediaPlayerObserver;

public class RingPreviewItem
{

    private static final int R_LAYOUT_ID = R.layout.ring_preview_item;
    private static final int R_VIEW_ID = R.id.ring_preview_item_id;

    public RingPreviewItem() {
    }

    public View getView(Context context, View convertView, ViewGroup parent) {

		View ret = convertView;

		// A missing view, or a recycled view from another kind of row, is replaced by a newly
		// inflated row; attachToRoot false leaves adding it to the parent to the list.
		if (!isRingPreviewItem(ret)) {
			ret = LayoutInflater.from(context).inflate(R_LAYOUT_ID, parent,
					false);
		}

        return ret;
    }

    public void setTagIdentify(View view, String strUrl)
    {
        // URL用于标识
        view.setTag(strUrl);
    }

    public void setViewBaseInfo(View view, String name, String author)
    {

		TextView textView = (TextView) view.findViewById(R.id.ring_author);

		textView.setText(author);
		textView = (TextView) view.findViewById(R.id.ring_name);

		// The SPANNABLE buffer type lets spans be applied to the name after it has been set.
		textView.setText(name, TextView.BufferType.SPANNABLE);
    }

    public void setViewPlayImageInfo(View view, int position, View.OnClickListener playClick)
    {
        // 显示播放按钮
		ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);
        // The row position stored on the play button lets one shared listener tell which row was
        // tapped.
        imageViewPlay.setTag(position);
        imageViewPlay.setOnClickListener(playClick);
    }

    public void setViewStatusPlayingAndNoDownload(View view, View.OnClickListener downloadClick, MediaPlayerObserver.RingPreviewController controller) {
		// 显示下载图片
		TextView btnDownload = (TextView) view.findViewById(R.id.ring_download);
		// The controller is then reset with this row's play image, favourite button, download
		// button and preparation progress ids.
		btnDownload.setOnClickListener(downloadClick);
		// 没收藏
		controller.reset(R.id.ring_image,
				R.id.ring_store_or_delete, R.id.ring_download,
				R.id.preview_prepare_progress, false);//配置进度条，设置异步准备时的出现的进度条对应的ID
	}

    public void setViewStatusPlayingAndDownloading(View view)
    {
        // 播放中且正在下载
		ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);
		ProgressBar progressBarDownload = (ProgressBar) view.findViewById(R.id.preview_download_progress);

		// GONE lets the progress bar take the hidden icon's space, whereas
		// setViewStatusDownloading uses INVISIBLE and keeps that space.
		imageViewFavorite.setVisibility(View.GONE);
		progressBarDownload.setVisibility(View.VISIBLE);
    }

    public void setViewStatusPlayingAndDownloaded(View view, MediaPlayerObserver.RingPreviewController controller)
    {
		// 播放中且已下载
		ImageView imageViewDelete = (ImageView) view.findViewById(R.id.ring_store_or_delete);

		// Clearing the listener leaves the visible icon inert while the row plays; the controller
		// reset passes 0 in place of the favourite and download ids.
		imageViewDelete.setOnClickListener(null);
		imageViewDelete.setVisibility(View.VISIBLE);
		controller.reset(R.id.ring_image, 0, 0, R.id.preview_prepare_progress, false);
    }

    public void setViewStatusFavorited(View view, View.OnClickListener favoriteClick, Object object)
    {
		// 已收藏
		ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);

		// The same ring_store_or_delete image serves as the favourite, unfavourite and delete
		// button; the object stored as its tag lets the listener find the item it belongs to.
		imageViewFavorite.setImageResource(R.drawable.unfavorite);
		imageViewFavorite.setOnClickListener(favoriteClick);
		imageViewFavorite.setTag(object);
		imageViewFavorite.setVisibility(View.VISIBLE);

		ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);

		imageViewPlay.setImageResource(R.drawable.music_play);
		// 0x00000000 is a fully transparent ARGB colour, so only the play drawable shows.
		imageViewPlay.setBackgroundColor(0x00000000);

    }

    public void setViewStatusDownloaded(View view, View.OnClickListener clickListener, Object object)
    {
        // 已下载，显示删除按钮
		ImageView imageViewDelete = (ImageView) view.findViewById(R.id.ring_store_or_delete);

		// Downloaded rows show the delete icon, and the listener reads the object from the view's
		// tag.
		imageViewDelete.setImageResource(R.drawable.content_delete);
		imageViewDelete.setOnClickListener(clickListener);
		imageViewDelete.setVisibility(View.VISIBLE);
		imageViewDelete.setTag(object);

		ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);

		imageViewPlay.setImageResource(R.drawable.music_play);
		imageViewPlay.setBackgroundColor(0x00000000);
    }

    public void setViewStatusDownloading(View view)
    {
        // 正在下载
		ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);

		// INVISIBLE hides the button but keeps its space, so the row layout does not shift while
		// the download runs.
		imageViewFavorite.setVisibility(View.INVISIBLE);
		ProgressBar progressBarDownload = (ProgressBar) view.findViewById(R.id.preview_download_progress);

		progressBarDownload.setVisibility(View.VISIBLE);

		// 显示播放图标
		ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);

		imageViewPlay.setImageResource(R.drawable.music_play);
		imageViewPlay.setBackgroundColor(0x00000000);
    }

    public void setViewStatusUnfavorite(View view, View.OnClickListener favoriteClick, Object object)
    {
        // 准备收藏
		ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);

		imageViewFavorite.setImageResource(R.drawable.favorite);
		imageViewFavorite.setOnClickListener(favoriteClick);
		imageViewFavorite.setVisibility(View.VISIBLE);
		imageViewFavorite.setTag(object);

		// 显示播放图标
		ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);

		imageViewPlay.setImageResource(R.drawable.music_play);
		imageViewPlay.setBackgroundColor(0x00000000);
    }

    public void setViewStatusStartDownload(View view, MediaPlayerObserver.RingPreviewController controller)
    {
        // 复用的View需要重设下载的UI,开始下载时必须重设下载UI
		TextView btnDownload = (TextView) view.findViewById(R.id.ring_download);

		// Recycled rows may still show the download button, so starting a download has to hide it
		// and show the progress bar; the controller is reset with true and told not to reset after
		// playback.
		btnDownload.setVisibility(View.GONE);

		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.preview_download_progress);
		progressBar.setVisibility(View.VISIBLE);
		controller.reset(R.id.ring_image, 0, 0, R.id.preview_prepare_progress, true);
		controller.setResetAfterPlay(false);
    }

    public void resetViewStatus(View view, String type)
    {
        // 重设UI
		TextView btnDownload = (TextView) view.findViewById(R.id.ring_download);
		ProgressBar progressBarDownload = (ProgressBar) view.findViewById(R.id.preview_download_progress);
		ProgressBar progressBarPrepare = (ProgressBar) view.findViewById(R.id.preview_prepare_progress);

		ImageView imageViewDelete = (ImageView) view.findViewById(R.id.ring_store_or_delete);

		// The downloaded check comes first, so a ringtone that is both downloaded and favourite
		// shows the delete icon.
		if (FavouriteUtil.hasDownload(type)) {
			imageViewDelete.setImageResource(R.drawable.content_delete_selector);
		}
		else if (FavouriteUtil.hasFavorite(type)) {
			imageViewDelete.setImageResource(R.drawable.unfavorite);
		}
		else {
			imageViewDelete.setImageResource(R.drawable.favorite);
		}

		// All three views are hidden whatever the type is; the status methods show them again
		// where needed.
		progressBarPrepare.setVisibility(View.GONE);
		progressBarDownload.setVisibility(View.GONE);
		btnDownload.setVisibility(View.GONE);
    }

	private boolean isRingPreviewItem(View convertView) {
		int id;

		if (convertView == null) {
			return false;
		}
		id = convertView.getId();

		// A view counts as a ring row only when its root id equals ring_preview_item_id.
		return (id == R_VIEW_ID) ? true : false;
	}
}
