/*
 * Shows the user's saved ringtones in a list. Each row can preview the sound, toggle its favourite
 * state, be deleted, or open a detail screen. mProvider is filled once from FavouriteUtil in the
 * constructor. It backs the adapter, is indexed by the click listeners, and is handed to the
 * application before the detail activity starts. A single shared media player does the playback,
 * and mPlayingUrl records which url was started so that redrawn rows and play taps can tell
 * whether their ringtone is the one playing. Leaving the frame stops playback.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.MediaPlayerObserver;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.io.File;
import java.util.ArrayList;

public class RingMyResourcePreviewFrameWrap extends FrameWithTitle {

	private static final int R_FRAME_ID = R.id.ring_myresource_preview_frame;
	private static final int R_LAYOUT_ID_FRAME = R.layout.myresource_ring;
	/**
	 * This zero is passed to the superclass in enter, leave and stop in place of the frame ids
	 * those methods receive.
	 */
	private static final int R_FRAME_TITLE_ID = 0;
	public static final String TAG = "RingMySharePreviewFrameWrap";

	private ListView mRingList;
	private ArrayAdapter<RingInfo> mAdapter;
	private ArrayList<RingInfo> mProvider;
	private View.OnClickListener mStoreClickListener, mDeleteClickListener;
	private ImageViewClickListener mImageViewClickListener;
	private MediaPlayerObserver.RingPreviewController mMediaPlayerController;
	private MediaPlayerObserver.PreviewMediaPlayerObserver mMediaPlayerObserver;
	/**
	 * Url of the ringtone last started; set to null when the user stops that same ringtone.
	 */
	private String mPlayingUrl;

	public RingMyResourcePreviewFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);

		mRingList = (ListView) mFrame
				.findViewById(R.id.ring_myresource_list_view);

		// Must be created before the adapter, because RingAdapter passes mProvider to its
		// superclass constructor.
		mProvider = new ArrayList<RingInfo>();
		mAdapter = new RingAdapter(mActivity, R.layout.ring_myresource_item);

		mRingList.setAdapter(mAdapter);
		mRingList.setOnItemClickListener(new ListItemClickListener());

		mStoreClickListener = new StoreClickListener();
		mDeleteClickListener = new DeleteClickListener();
		mImageViewClickListener = new ImageViewClickListener();

		mMediaPlayerController = new MediaPlayerObserver.RingPreviewController(mActivity,
				R.drawable.music_play, R.drawable.music_stop);
		mMediaPlayerObserver = new MediaPlayerObserver.PreviewMediaPlayerObserver(
				mMediaPlayerController);

		// Fills the list that the adapter already wraps. This is the only place entries are added,
		// so refresh() redraws without reloading.
		FavouriteUtil.getFavouriteRing(mActivity, mProvider);
		TextView toOnline = (TextView) mFrame.findViewById(R.id.to_online_view);
		toOnline.setText(R.string.online_ringtone);
		// Opens the online ringtone screen through an action intent and finishes this activity.
		toOnline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.xiaomi.xshare.ringtone.online");
				mActivity.startActivity(intent);
				mActivity.finish();
			}
		});
		mFrame.findViewById(R.id.preview_title_bar_id).setBackgroundResource(R.drawable.myresource_ringtone_header_bg);
	}

	@Override
	public void enter(int fromFrameID) {
		super.enter(R_FRAME_TITLE_ID);
		refresh();
	}

	@Override
	public void leave(int toFrameID) {
		// Playback is stopped on leave so that a preview does not keep playing after the frame is
		// gone.
		SingletonMediaPlayer mMediaPlayer = SingletonMediaPlayer.instance();
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		super.leave(R_FRAME_TITLE_ID);
	}

	@Override
	public void stop(int nextFrameID) {
		super.stop(R_FRAME_TITLE_ID);
	}
	
	@Override
	public boolean refresh() {
		mAdapter.notifyDataSetChanged();
		return true;
	}

	private class RingAdapter extends ArrayAdapter<RingInfo> {

		private final LayoutInflater mInflater;
		private final int mtextViewResourceId;

		public RingAdapter(Context context, int textViewResourceId) {
			// The adapter's backing list is mProvider itself, so removals made in onDelete appear
			// after notifyDataSetChanged.
			super(context, textViewResourceId, mProvider);
			mtextViewResourceId = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				view = mInflater.inflate(mtextViewResourceId, parent, false);
			}

			RingInfo ring = mProvider.get(position);
			// The type is read again on every bind, so favourite or delete changes show on the
			// next redraw.
			ring.type = FavouriteUtil.getType(ring.id, mActivity);
			view.setTag(ring.strUrl);

			ImageView imageRingPlay = (ImageView) view
					.findViewById(R.id.ring_image);
			// The position stored here is how ImageViewClickListener finds the RingInfo in
			// mProvider.
			imageRingPlay.setTag(Integer.valueOf(position));
			((ProgressBar) view.findViewById(R.id.preview_prepare_progress))
					.setVisibility(View.GONE);

			imageRingPlay.setOnClickListener(mImageViewClickListener);

			SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
			// Only the row whose url matches mPlayingUrl while the player runs gets the controller
			// reset and the observer bound to this possibly recycled view. Every other row goes
			// back to the play icon with background color 0.
			if (mediaPlayer.isPlaying()
					&& (mPlayingUrl != null && mPlayingUrl.equals(ring.strUrl))) {
				mMediaPlayerController.reset(R.id.ring_image,
						R.id.preview_prepare_progress);
				mMediaPlayerObserver.changeImageView(view);
			} else {
				imageRingPlay.setImageResource(R.drawable.music_play);
				imageRingPlay.setBackgroundColor(0);
			}

			TextView ringAuthor = (TextView) view
					.findViewById(R.id.ring_author);
			ringAuthor.setText(ring.author);

			TextView ringName = (TextView) view.findViewById(R.id.ring_name);
			ringName.setText(ring.name);

			ImageView imageViewStoreOrDelete = (ImageView) view
					.findViewById(R.id.ring_store_or_delete);
			imageViewStoreOrDelete.setVisibility(View.VISIBLE);
			imageViewStoreOrDelete.setTag(ring);
			// Checked in priority order. A favourite shows the unfavorite icon, so a tap removes
			// it. A download shows the delete control. A null type shows the favorite icon, so a
			// tap adds it.
			if (FavouriteUtil.hasFavorite(ring.type)) {
				imageViewStoreOrDelete.setVisibility(View.VISIBLE);
				imageViewStoreOrDelete.setImageResource(R.drawable.unfavorite);
				imageViewStoreOrDelete.setOnClickListener(mStoreClickListener);
				view.setBackgroundColor(Color.TRANSPARENT);
			} else if (FavouriteUtil.hasDownload(ring.type)) {
				imageViewStoreOrDelete
						.setImageResource(R.drawable.content_delete_selector);
				imageViewStoreOrDelete.setOnClickListener(mDeleteClickListener);
			} else if (ring.type == null) {
				imageViewStoreOrDelete.setVisibility(View.VISIBLE);
				imageViewStoreOrDelete.setImageResource(R.drawable.favorite);
				imageViewStoreOrDelete.setOnClickListener(mStoreClickListener);
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			return view;
		}
	}

	private class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// mProvider is passed so that a confirmed delete also removes the entry from the list.
			RingInfo.onDelete(mAdapter, v, mActivity, mProvider);
		}
	}

	private class StoreClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			RingInfo.onFavourite(v, mActivity);
			// The redraw makes getView read each type again, which updates the icon and listener.
			refresh();
		}
	}

	private class ImageViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
			Integer position = (Integer) v.getTag();
			RingInfo ring = mProvider.get(position);
			String url = ring.strUrl;
			// A tap on the ringtone already playing stops it and clears mPlayingUrl. A tap on
			// another row while one plays stops the old one and starts the new one. For example,
			// if A is playing, tapping A stops it, while tapping B stops A and plays B.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				if (mPlayingUrl != null && mPlayingUrl.equals(url)) {
					mPlayingUrl = null;
					return;
				}
			}
			try {
				// The button's parent is taken to be the row view that the observer updates.
				mMediaPlayerObserver.resetResource((View) v.getParent(), url);
				mMediaPlayerController.reset(R.id.ring_image,
						R.id.preview_prepare_progress);

				// A locally downloaded copy is played when found; otherwise the url is streamed.
				File cache = Global.getDownloadFile(ring.strUrl, ring.name, ring.id, "ringtone");

				if (cache != null) {
					mediaPlayer.localPlay(mActivity,
							cache.getAbsolutePath(),
							mMediaPlayerObserver, null);
				} else {
					mediaPlayer.remotePlay(mActivity, url,
							mMediaPlayerObserver, null, true);
				}
				// Set only after the play call returns; if either exception below is thrown,
				// mPlayingUrl keeps its old value.
				mPlayingUrl = url;

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	private class ListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			SingletonMediaPlayer mediaPlayer = SingletonMediaPlayer.instance();
			// Playback stops before the detail activity opens.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			Intent intent = new Intent();
			intent.setClass(mActivity, ContentOperationActivity.class);
			ContentApplication cApp = (ContentApplication) mActivity.getApplicationContext();
			// The whole list goes to the application object so the detail activity can look
			// entries up by the "index" extra.
			cApp.setRingMyResourceProvider(mProvider);
			Bundle bundle = new Bundle();
			bundle.putInt("index", position);
			bundle.putString("title", ((mProvider.get(position)).name));
			bundle.putString("source", ((mProvider.get(position)).strUrl));
			bundle.putInt("frame_id", 10);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
		}
	}
}
