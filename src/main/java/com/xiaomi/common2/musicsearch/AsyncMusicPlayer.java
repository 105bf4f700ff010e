package com.xiaomi.common2.musicsearch;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Plays one Uri at a time with a MediaPlayer on the player's own thread, and reports each step to
 * the observers given with it as a PlayerStatus, posted to the main thread. After an IO failure it
 * asks OnPlayIOException for the next candidate. isPlaying() is true from play() until stop(),
 * failure or completion, retries included, and turns false before stop or failure is reported.
 */
public class AsyncMusicPlayer {
    private static final int STATUS_FAILED = 0;
    private static final int STATUS_PREPARE = 1;
    private static final int STATUS_START = 2;
    private static final int STATUS_STOP = 3;
    private static final int STATUS_PROGRESS = 4;

    private static final long PROGRESS_INTERVAL = 1000;

    public interface OnPlayIOException {
        /** The Uri to try after an IO failure, or null to give up. */
        Uri getNextCandidate(Object tag);
    }

    public static class PlayerStatus {
        public final int type;
        /** In milliseconds, with progress. */
        public final int duration;
        public final int progress;

        PlayerStatus(int type, int duration, int progress) {
            this.type = type;
            this.duration = duration;
            this.progress = progress;
        }
    }

    private final String mTag;
    private HandlerThread mThread;
    private Handler mHandler;
    /** The playback under way, null when nothing plays. */
    private Playback mPlayback;

    public AsyncMusicPlayer(String tag) {
        mTag = tag;
    }

    /** Stops what plays, then plays uri. */
    public synchronized void play(Context context, Uri uri, List<Observer> observers,
            OnPlayIOException callBack) {
        stop();
        if (mThread == null || !mThread.isAlive()) {
            mThread = new HandlerThread(mTag);
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
        final Playback playback = new Playback(context, mHandler, observers, callBack);
        mPlayback = playback;
        playback.report(STATUS_PREPARE, 0, 0);
        final Uri first = uri;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                playback.open(first);
            }
        });
    }

    public synchronized void stop() {
        final Playback playback = mPlayback;
        if (playback == null) {
            return;
        }
        mPlayback = null;
        playback.report(STATUS_STOP, 0, 0);
        playback.mHandler.post(new Runnable() {
            @Override
            public void run() {
                playback.release();
            }
        });
    }

    public synchronized boolean isPlaying() {
        return mPlayback != null;
    }

    private synchronized boolean isCurrent(Playback playback) {
        return mPlayback == playback;
    }

    /** Ends the playback with status if it is still the current one. */
    private synchronized void finish(Playback playback, int status) {
        if (mPlayback == playback) {
            mPlayback = null;
            playback.report(status, 0, 0);
        }
    }

    /** One play() call; everything but report() runs on the player thread. */
    private class Playback implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Runnable {
        private final Context mContext;
        private final Handler mHandler;
        private final List<Observer> mObservers;
        private final OnPlayIOException mCallBack;
        private MediaPlayer mPlayer;

        Playback(Context context, Handler handler, List<Observer> observers,
                OnPlayIOException callBack) {
            mContext = context;
            mHandler = handler;
            mObservers = new ArrayList<Observer>(observers);
            mCallBack = callBack;
        }

        void open(Uri uri) {
            if (!isCurrent(this)) {
                return;
            }
            try {
                mPlayer = new MediaPlayer();
                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnErrorListener(this);
                mPlayer.setDataSource(mContext, uri);
                mPlayer.prepareAsync();
            } catch (IOException e) {
                retry();
            } catch (RuntimeException e) {
                // a bad Uri or a refused one: no other candidate would fare better
                release();
                finish(this, STATUS_FAILED);
            }
        }

        private void retry() {
            release();
            Uri next = (mCallBack == null) ? null : mCallBack.getNextCandidate(mTag);
            if (next != null) {
                open(next);
            } else {
                finish(this, STATUS_FAILED);
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (!isCurrent(this)) {
                return;
            }
            mp.start();
            report(STATUS_START, mp.getDuration(), 0);
            mHandler.post(this);
        }

        /** Reports the progress while playing. */
        @Override
        public void run() {
            if (mPlayer == null || !isCurrent(this)) {
                return;
            }
            report(STATUS_PROGRESS, mPlayer.getDuration(), mPlayer.getCurrentPosition());
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isCurrent(this)) {
                retry();
            }
            return true;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            release();
            finish(this, STATUS_STOP);
        }

        void release() {
            mHandler.removeCallbacks(this);
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }

        /** Posted, so observers hear of it after the caller's own updates. */
        void report(final int type, int duration, int progress) {
            final PlayerStatus status = new PlayerStatus(type, duration, progress);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // news of a playback that has since ended comes too late, but its end doesn't
                    if (type != STATUS_STOP && type != STATUS_FAILED && !isCurrent(Playback.this)) {
                        return;
                    }
                    for (Observer observer : mObservers) {
                        observer.update(null, status);
                    }
                }
            });
        }
    }
}
