/*
 * Turns AsyncMusicPlayer status notifications into row visuals for a media preview list. update
 * stores the status in a static shared by all observers and dispatches it to abstract hooks.
 * PreviewMediaPlayerObserver forwards those hooks to an IMediaStateController only while its bound
 * row still carries the tag of the previewed item. RingPreviewController then resolves the row's
 * child views by id and switches icon, visibility, animation and progress bar.
 * PlayProgressController adds elapsed and total time text. Because rows are recycled, callers
 * rebind with resetResource or changeImageView, and the saved status lets a rebound row pick up
 * the current state.
 */
package com.xiaomi.xshare.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.common2.musicsearch.AsyncMusicPlayer;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.filelist.FileInfo;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public abstract class MediaPlayerObserver implements Observer {
	/**
	 * Static, so every observer sees the latest status type; changeImageView reads it to restore a
	 * newly bound row.
	 */
	protected static int lastStatus;

	@Override
	public void update(Observable observable, Object data) {
		// data must be an AsyncMusicPlayer.PlayerStatus. lastStatus is updated before the switch,
		// so even an unknown type that then throws is recorded.
		AsyncMusicPlayer.PlayerStatus ps = (AsyncMusicPlayer.PlayerStatus) data;
		lastStatus = ps.type;
		// status types: 0 failed, 1 prepare, 2 start, 3 stop, 4 progress update
		switch (ps.type) {
		case 1:
			onPrepare();
			break;
		case 2:
		    onStart();
			break;
		case 4:
		    onUpdateProgress(ps.duration, ps.progress);
			break;
		case 3:
			onStop();
			break;
		case 0:
			onFailed();
			break;
		default:
			throw new IllegalArgumentException("non-support status");
		}
	}

	public abstract void onUpdateProgress(int duration, int progress);

	public abstract void onFailed();

	public abstract void onStop();

	public abstract void onStart();

	public abstract void onPrepare();

	/**
	 * Each call passes the row view, so an implementation can re-resolve the children whenever the
	 * list hands it a different row.
	 */
	public interface IMediaStateController {
		void onPreparing(View v);

		void onPlaying(View v);

		void onStart(View v);

		void onStop(View v);

		void onUpdateProgress(View v, int duration, int progress);
	}

	/**
	 * Drives one row through child ids. The flash view swaps between idResPlay and idResStop, the
	 * hidden view goes gone while processing, the shown view slides in, and the progress bar shows
	 * preparing or a percent.
	 */
	public static class RingPreviewController implements IMediaStateController {
		private Context mContext;
		private int mIdResPlay;
		private int mIdResStop;
		private ImageView mViewFlashInPlaying;
		private View mViewGoneInProcessing;
		private View mViewVisibleInProcessing;
		private ProgressBar mViewPrepare;
		private int mIdViewFlashInPlaying;
		private int mIdViewGoneInPlaying;
		private int mIdViewShowInPlaying;
		private int mIdViewShowinPreparing;
		/**
		 * Whether onStop restores the hidden view; onPreparing sets it back to true each time.
		 */
		private boolean mIsResetAfterPlay;
		private View mView;

		/**
		 * Replaces the ids and forces them to be looked up again in the current row. isHide leaves
		 * the previously hidden view hidden instead of restoring it.
		 */
		public void reset(int idViewFlashInPlaying, int idViewGoneInPlaying, int idViewShowInPlaying,
				int idViewShowInPrepare, boolean isHide) {
			mIdViewFlashInPlaying = idViewFlashInPlaying;
			mIdViewGoneInPlaying = idViewGoneInPlaying;
			mIdViewShowInPlaying = idViewShowInPlaying;
			mIdViewShowinPreparing = idViewShowInPrepare;
			updateViews(mView, true, isHide);
		}

		/**
		 * set the flag: whether to reset the view after playing.
		 */
		public void setResetAfterPlay(boolean isResetAfterPlay) {
			mIsResetAfterPlay = isResetAfterPlay;
		}

		/**
		 * Zeroes the hide and show ids, so only the flash view and progress bar are driven
		 * afterwards.
		 */
		public void reset(int idViewFlashInPlaying, int idViewShowInPrepare) {
			mIdViewFlashInPlaying = idViewFlashInPlaying;
			mIdViewGoneInPlaying = 0;
			mIdViewShowInPlaying = 0;
			mIdViewShowinPreparing = idViewShowInPrepare;
			updateViews(mView, true, true);
		}

		public RingPreviewController(Context context, int idResPlay,
				int idResStop) {
			mContext = context;
			mIdResPlay = idResPlay;
			mIdResStop = idResStop;
		}

		private void updateViews(View v, boolean isForce) {
			updateViews(v, isForce, false);
		}

		/**
		 * Returns early for the same row unless forced, keeping the cached children. Otherwise it
		 * first restores the old row, making the hidden view visible unless isHide and the shown
		 * view gone. It then looks up each nonzero id in the new row. The progress bar is only
		 * replaced here, never cleared, so an id of 0 keeps the earlier bar.
		 */
		private void updateViews(View v, boolean isForce, boolean isHide) {
			if (mView == v && !isForce) {
				return;
			}
			mView = v;

			if (mViewFlashInPlaying != null)
				mViewFlashInPlaying = null;
			if (mViewGoneInProcessing != null) {
				if (!isHide) {
					mViewGoneInProcessing.setVisibility(View.VISIBLE);
					mViewGoneInProcessing = null;
				}
			}
			if (mViewVisibleInProcessing != null) {
				mViewVisibleInProcessing.setVisibility(View.GONE);
				mViewVisibleInProcessing = null;
			}

			if (v != null) {
				if (mIdViewFlashInPlaying != 0)
					mViewFlashInPlaying = (ImageView) v.findViewById(mIdViewFlashInPlaying);
				if (mIdViewGoneInPlaying != 0)
					mViewGoneInProcessing = v.findViewById(mIdViewGoneInPlaying);
				if (mIdViewShowInPlaying != 0)
					mViewVisibleInProcessing = v.findViewById(mIdViewShowInPlaying);
				if (mIdViewShowinPreparing != 0)
					mViewPrepare = (ProgressBar) v.findViewById(mIdViewShowinPreparing);
			}
		}

        @Override
        public void onPlaying(View v) {
            updateViews(v, false);
            if (mViewGoneInProcessing != null) {
                mViewGoneInProcessing.setVisibility(View.GONE);
            }
            if (mViewVisibleInProcessing != null) {
                mViewVisibleInProcessing.setVisibility(View.VISIBLE);
            }
            if (mViewFlashInPlaying != null) {
                mViewFlashInPlaying.setImageResource(mIdResStop);
            }
        }

        @Override
        public void onPreparing(View v) {
            updateViews(v, false);
            if (mViewPrepare != null) {
                mViewPrepare.setVisibility(View.VISIBLE);
                mViewPrepare.setProgress(0);
                mViewPrepare.setIndeterminate(true);
            }
            // Animates only if the view isn't visible yet, so repeated prepare callbacks don't
            // restart the slide.
            if (mViewVisibleInProcessing != null && mViewVisibleInProcessing.getVisibility() != View.VISIBLE) {
                mViewVisibleInProcessing.setVisibility(View.VISIBLE);
                mViewVisibleInProcessing.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left));
            }
			if (mViewGoneInProcessing != null) {
                mViewGoneInProcessing.setVisibility(View.GONE);
            }
			if (mViewFlashInPlaying != null) {
                mViewFlashInPlaying.setImageResource(mIdResStop);
            }
			// Ensures the next stop restores the hidden view, overriding an earlier
			// setResetAfterPlay(false).
			mIsResetAfterPlay = true;
        }
		
		@Override
        public void onStart(View v) {
		    updateViews(v, false);
            if (mViewPrepare != null) {
                mViewPrepare.setIndeterminate(false);
            }
            if (mViewFlashInPlaying != null) {
                mViewFlashInPlaying.setImageResource(mIdResStop);
            }
            if (mViewVisibleInProcessing != null && mViewVisibleInProcessing.getVisibility() != View.VISIBLE) {
                mViewVisibleInProcessing.setVisibility(View.VISIBLE);
                mViewVisibleInProcessing.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left));
            }
            if (mViewGoneInProcessing != null) {
                mViewGoneInProcessing.setVisibility(View.GONE);
            }
        }
		
		@Override
		public void onStop(View v) {
			updateViews(v, false);

			if (mViewFlashInPlaying != null) {
				// The row's tag must be a String file path. A directory gets the folder icon, an
				// image its own bitmap decoded at full size, and anything else the play icon.
				String filepath = (String) mView.getTag();
				if (new File(filepath).isDirectory()) {
					mViewFlashInPlaying.setImageResource(R.drawable.folder);
				} else if (FileInfo.isImage(filepath)) {
					mViewFlashInPlaying.setImageBitmap(BitmapFactory.decodeFile(filepath));
				} else {
					mViewFlashInPlaying.setImageResource(mIdResPlay);
				}
			}

			// Restores the hidden view only when mIsResetAfterPlay is set.
			if (mViewGoneInProcessing != null && mIsResetAfterPlay) {
				mViewGoneInProcessing.setVisibility(View.VISIBLE);
				mViewGoneInProcessing = null;
			}
			if (mViewVisibleInProcessing != null && mViewVisibleInProcessing.getVisibility() != View.GONE) {
				mViewVisibleInProcessing.setVisibility(View.GONE);
				mViewVisibleInProcessing.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right));
			}

			if (mViewPrepare != null) {
				mViewPrepare.setVisibility(View.GONE);
			}

			// Drops every cached reference, so the next callback treats any view as new and
			// resolves its children again.
			mView = null;
			mViewFlashInPlaying = null;
			mViewGoneInProcessing = null;
			mViewVisibleInProcessing = null;
			mViewPrepare = null;
		}

		@Override
		public void onUpdateProgress(View v, int duration, int progress) {
			updateViews(v, false);

			if (mViewPrepare != null) {
				mViewPrepare.setVisibility(View.GONE);
			}

			// The bar reappears as a determinate percent only when the row has a flash view:
			// progress 30000 of duration 120000 gives 25, and a duration of 0 leaves 0.
			if (mViewFlashInPlaying != null) {
				mViewFlashInPlaying.setImageResource(mIdResStop);
				if (mViewPrepare != null) {
					mViewPrepare.setVisibility(View.VISIBLE);
					mViewPrepare.setIndeterminate(false);
					int precent = 0;
					if (duration != 0) {
						precent = progress * 100 / duration;
					}
					mViewPrepare.setProgress(precent);
				}
			}
		}
	}

	/**
	 * Forwards player callbacks only while the bound view's tag equals mTag, so a recycled row now
	 * showing another item is left untouched.
	 */
	public static class PreviewMediaPlayerObserver extends MediaPlayerObserver {
		private View mView = null;
		private IMediaStateController mController;
		private String mTag;

		public PreviewMediaPlayerObserver(IMediaStateController controller) {
			mController = controller;
		}

		private boolean isActualView() {
			if (mView == null) {
				return false;
			}
			Object tag = mView.getTag();
			if (tag == null) {
				return false;
			}
			return tag.equals(mTag);
		}

		/**
		 * Stops the old row if it still shows this item, then binds the new row and tag and puts
		 * that row into the stopped state.
		 */
		public void resetResource(View v, String tag) {
			if (mView != null && isActualView()) {
				mController.onStop(mView);
			}

			mView = v;
			mTag = tag;
			mController.onStop(mView);
		}

		/**
		 * For rebinding the same item to a new row. The old view is stopped, and if the new view
		 * matches, lastStatus is replayed: 1 as preparing, and 2 or 4 as playing. Other statuses
		 * change nothing.
		 */
		public void changeImageView(View v) {
			if (isActualView()) {
				mController.onStop(mView);
			}

			mView = v;
			if (isActualView()) {
				// 1: preparing; 2: started; 4: progress update
				if (lastStatus == 1) {
					mController.onPreparing(mView);
				} else if (lastStatus == 2 || lastStatus == 4) {
					mController.onPlaying(mView);
				}
			}
		}

		@Override
		public void onPrepare() {
			if (isActualView()) {
				mController.onPreparing(mView);
			}
		}

		@Override
		public void onStart() {
		    if (isActualView()) {
                mController.onStart(mView);
            }
		}

		@Override
		public void onStop() {
			if (isActualView()) {
				mController.onStop(mView);
			}
		}

		@Override
		public void onFailed() {
			if (isActualView()) {
				Context context = mView.getContext();
				String str = context.getString(R.string.music_preview_failed);
				// The failure text is formatted with one empty argument; the row then returns to
				// the stopped state.
				str = String.format(str, "");
				Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
				mController.onStop(mView);
			}
		}

		@Override
		public void onUpdateProgress(int duration, int progress) {
			if (isActualView()) {
				mController.onUpdateProgress(mView, duration, progress);
			}
		}
	}

	/**
	 * The two TextViews are fixed at construction, not looked up per row, so every row writes to
	 * the same pair.
	 */
	public static class PlayProgressController extends RingPreviewController {
		private TextView mProgressInSeconds;
		private TextView mLengthInSeconds;

		public PlayProgressController(Context context, int idResPlay, int idResStop, TextView progressInSeconds,
				TextView lengthInSeconds) {
			super(context, idResPlay, idResStop);
			mProgressInSeconds = progressInSeconds;
			mLengthInSeconds = lengthInSeconds;
		}

		@Override
		public void onUpdateProgress(View v, int duration, int progress) {
			// Milliseconds to mm:ss: progress 75500 gives sec 75 and 01:15, and duration 200000
			// gives /03:20.
			int sec = progress / 1000;
			mProgressInSeconds.setText(String.format("%02d:%02d", sec / 60, sec % 60));
			sec = duration / 1000;
			mLengthInSeconds.setText(String.format("/%02d:%02d", sec / 60, sec % 60));
			super.onUpdateProgress(v, duration, progress);
		}

		@Override
		public void onStop(View v) {
			// Resets elapsed time to 00:00 before the base class restores the row; the length text
			// keeps its last value.
			mProgressInSeconds.setText(String.format("%02d:%02d", 0, 0));
			super.onStop(v);
		}
	}
}
