/*
 * Gives the app one shared music player: a lazily created instance wraps a single
 * AsyncMusicPlayer, and each play request, local or remote, first pauses other playback through
 * MusicUtils and then hands a parsed Uri, the observers and the IOException callback to that
 * player. The single-observer overloads wrap the observer in a one-element list and delegate to
 * the list versions. remotePlay can pass the URL through NetworkUtil.wrapUrl first. stop and
 * isPlaying go straight to the same player, so they act on whatever the latest play call started.
 */
package com.xiaomi.xshare.util;

import android.content.Context;
import android.net.Uri;

import com.xiaomi.common2.musicsearch.AsyncMusicPlayer;
import com.xiaomi.common2.musicsearch.AsyncMusicPlayer.OnPlayIOException;
import com.xiaomi.xshare.media_player.MusicUtils;
import com.xiaomi.xshare.network.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class SingletonMediaPlayer {
    /**
     * Created once in the private constructor and shared by every play, stop and isPlaying call.
     */
    private AsyncMusicPlayer mAsyncPlayer;
    /**
     * volatile so the double-checked locking in instance() hands other threads a fully constructed
     * object.
     */
    private static volatile SingletonMediaPlayer sInstance;
    public static final String TAG = "com.xiaomi.xshare.util.SingleteonMediaPlayer";

    /**
     * 本地播放
     * @param context
     * @param filePath 本地路径位置
     * @param observer 观察者
     * @param callBack 异常回调
     */
    public void localPlay(Context context,String filePath, Observer observer,
            OnPlayIOException callBack) {
        List<Observer> observers = new ArrayList<Observer>();
        observers.add(observer);
        localPlay(context, filePath, observers, callBack);
    }

    public void localPlay(Context context,String filePath, List<Observer> observers,
            OnPlayIOException callBack) {
        // Argument, security and state exceptions from pausing or playing are printed and
        // swallowed, so this method reports no failure to its caller.
        try {
            MusicUtils.pauseMediaPlay(context);
            mAsyncPlayer.play(context, Uri.parse(filePath), observers, callBack);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 远程播放 默认包装一下URL
     * @param context 
     * @param url 播放音乐的真实完整的URL链接 
     * @param observer 观察者
     * @param callBack 异常回调
     */
    public void remotePlay(Context context,String url,Observer observer,
            OnPlayIOException callBack,boolean isAuth) {
        List<Observer> observers = new ArrayList<Observer>();
        observers.add(observer);
        remotePlay(context, url, observers, callBack,isAuth);
    }

    /**
     * Defaults isAuth to true, so URLs passed through this overload are always wrapped.
     */
    public void remotePlay(Context context,String url,List<Observer> observers,
            OnPlayIOException callBack) {
        remotePlay(context, url, observers, callBack,true);
    }

    /**
     * 远程播放
     * @param context
     * @param url 播放音乐的真实完整的URL链接 
     * @param observers 观察者
     * @param callBack 异常回调
     * @param isAuth 是否需要包装一下URL
     */
    public void remotePlay(Context context,String url,List<Observer> observers,
            OnPlayIOException callBack,boolean isAuth) {
        try {
        	String realUrl = url;
        	// With isAuth false the URL is played exactly as given.
        	if(isAuth) realUrl = NetworkUtil.wrapUrl(url); 
            MusicUtils.pauseMediaPlay(context);
            mAsyncPlayer.play(context, Uri.parse(realUrl), observers, callBack);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    public void stop() {
        mAsyncPlayer.stop();
    }
    
    public boolean isPlaying() {
        return mAsyncPlayer.isPlaying();
    }
    
    private SingletonMediaPlayer() {
        mAsyncPlayer = new AsyncMusicPlayer(TAG);
    }
    
    public static SingletonMediaPlayer instance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building a player.
        if (sInstance == null) {
            synchronized (SingletonMediaPlayer.class) {
                if (sInstance == null) {
                    sInstance = new SingletonMediaPlayer();
                }
            }
        }
        return sInstance;
    }
}
