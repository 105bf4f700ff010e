/*
 * Plays or stops the single ringtone shown on the home-screen widget, using the app-wide
 * SingletonMediaPlayer. One lazily created instance keeps the RingInfo passed to setRingInfo. play
 * acts as a toggle: it starts that ringtone from a downloaded copy when one exists and streams it
 * from its URL otherwise. stop only halts playback.
 */
package com.xiaomi.xshare.widget;

import android.content.Context;

import com.xiaomi.xshare.framewrap.ringtone.RingInfo;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.io.File;

public class SingletonWidgetMusicPlayer {
    private WidgetMediaPlayerObserver mWidgetMediaPlayerObserver;
    private RingInfo mRingInfo;
    private static SingletonWidgetMusicPlayer sInstance;

    private SingletonWidgetMusicPlayer(Context context) {
        mWidgetMediaPlayerObserver = new WidgetMediaPlayerObserver(context);
        mRingInfo = null;
    }

    public void setRingInfo(RingInfo ringInfo) {
        mRingInfo = ringInfo;
    }

    public void play(Context context) {
        SingletonMediaPlayer player = SingletonMediaPlayer.instance();
        if (mRingInfo != null) {
            // Any playback on the shared player stops here, even a sound other than this ringtone,
            // so a second tap on play acts as stop.
            if (player.isPlaying()) {
                player.stop();
            } else {
                // A null result means no local copy was found, so the branch below streams
                // mRingInfo.strUrl instead.
                File localFile = Global.getDownloadFile(mRingInfo.strUrl, mRingInfo.name, mRingInfo.id, "ringtone");
                if (null != localFile) {
                    player.localPlay(context, localFile.getAbsolutePath(), mWidgetMediaPlayerObserver, null);
                } else {
                    player.remotePlay(context, mRingInfo.strUrl, mWidgetMediaPlayerObserver, null, true);
                }
            }
        }
    }

    public void stop() {
        SingletonMediaPlayer player = SingletonMediaPlayer.instance();
        if (player.isPlaying()) {
            player.stop();
        }
    }

    public static SingletonWidgetMusicPlayer instance(Context context) {
        // Only the first caller's context is used to build the observer; contexts passed in later
        // calls are ignored.
        if (sInstance == null) {
            synchronized(SingletonWidgetMusicPlayer.class) {
                if (sInstance == null) {
                    sInstance = new SingletonWidgetMusicPlayer(context);
                }
            }
        }
        return sInstance;
    }

}
