/*
 * Stores shared state on this Application subclass so that screens holding the application
 * instance can pass data to each other through plain getter and setter pairs. It keeps the
 * buffered providers and the user's own resource lists for each content type, plus the playing
 * song record and the open fiction with its chapters. It also keeps a resolution value, the
 * previous tab id and a recommend-more flag. Nothing is initialized here, so each getter returns
 * null, 0 or false until its setter has run.
 */
package com.xiaomi.xshare;

import android.app.Application;

import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.framewrap.music.PlayingMusicRecord;
import com.xiaomi.xshare.framewrap.ringtone.RingInfo;
import com.xiaomi.xshare.framewrap.sms.SmsInfo;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperInfo;
import com.xiaomi.xshare.network.BufferedArrayProvider;

import java.util.ArrayList;

public class ContentApplication extends Application {
	
	
	/**
	 * One provider per content type, each null until its setter runs.
	 */
	private BufferedArrayProvider<WallpaperInfo> mWallPaperProvider;
	private BufferedArrayProvider<RingInfo> mRingProvider;
	private BufferedArrayProvider<FictionInfo> mFictionProvder;
	private BufferedArrayProvider<SmsInfo> mSmsProvider;

	/**
	 * The user's own resources for each type. Setters keep the caller's list object itself, so
	 * later changes to that list show up here.
	 */
	private ArrayList<FictionInfo> mFictionMyResource;
	private ArrayList<SmsInfo> mSmsMyResource;
	private ArrayList<RingInfo> mRingMyResource;
	private ArrayList<WallpaperInfo> mWallpaperMyResource;
	
	/**
	 * Replaced wholesale by their setters and null before the first set.
	 */
	private PlayingMusicRecord mSongInfo;
	private FictionInfo mFictionInfo;
	
	private String mPreviousTabId;
	
	private ArrayList<Chapter> mChapters;
	
	/**
	 * Holds the raw value from setReusolutionType, read back by getScreenType. It is 0 until set.
	 */
	private int mResolution;
	
	/**
	 * False until setRecomendMore is called.
	 */
	private boolean mIsRecomendMore;
	
	
	public void setReusolutionType(int resulotionType){
		mResolution = resulotionType;
	}
	
	
	public int  getScreenType(){
		return mResolution;
	}
	
	public void setSongInfo(PlayingMusicRecord songInfo){
       mSongInfo = songInfo;
	}
	
	public PlayingMusicRecord getSongInfo(){
		return mSongInfo;
	}
	
	public void setWallpaperProvider(BufferedArrayProvider<WallpaperInfo> tag){
		mWallPaperProvider = tag;
	}
	
	public BufferedArrayProvider<WallpaperInfo> getWallpaperProvider(){
		return mWallPaperProvider;
	}
	
	public void setRingProvider(BufferedArrayProvider<RingInfo> tag){
		mRingProvider = tag;
	}
	
	public BufferedArrayProvider<RingInfo> getRingProvider(){
		return mRingProvider;
	}
	
	
	public void  setFictionProvider(BufferedArrayProvider<FictionInfo> tag){
		mFictionProvder = tag;
	}
	
	
	public BufferedArrayProvider<FictionInfo> getFictionProvider(){
		return mFictionProvder;
	}
	
	
	public ArrayList<FictionInfo> getFictionMyResourceProvider(){
		return mFictionMyResource;
	}
	
	public void setFictionMyResourceProvider(ArrayList<FictionInfo> tag){
		mFictionMyResource = tag;
	}
	
	public ArrayList<SmsInfo> getSmsMyResourceProvider(){
		return mSmsMyResource;
	}
	public void setSmsMyResourceProvider(ArrayList<SmsInfo> tag){
		mSmsMyResource = tag;
	}
	
	public ArrayList<RingInfo> getRingMyResourceProvider(){
		return mRingMyResource;
	}
	public void setRingMyResourceProvider(ArrayList<RingInfo> tag){
		mRingMyResource = tag;
	}
	
	public ArrayList<WallpaperInfo> getWallpaperMyResourceProvider(){
		return mWallpaperMyResource;
	}
	public void setWallpaperMyResourceProvider(ArrayList<WallpaperInfo> tag){
		mWallpaperMyResource = tag;
	}
	
	
	public void setSmsProvider(BufferedArrayProvider<SmsInfo> tag){
		mSmsProvider = tag;
	}
	
    
	public BufferedArrayProvider<SmsInfo> getSmsProvider(){
		return mSmsProvider;
	}
	
	
	public boolean getRecomendMore(){
		return mIsRecomendMore;
	}
	
	public void setRecomendMore(boolean isRecomendMore){
		mIsRecomendMore = isRecomendMore;
	}
	
	/**
	 * Stores a fresh copy of the string. A null id makes new String throw NullPointerException.
	 */
	public void setPreviousTabId(String id){
		mPreviousTabId = new String(id);
	}
	
	public String getPreviousTabId(){
		return mPreviousTabId;
	}
	
	
	public void setChapters(ArrayList<Chapter> chapters){
		mChapters = chapters;
	}
	
	public ArrayList<Chapter> getChapters(){
		 return mChapters;
	}
	
	public void  setFictionInfo(FictionInfo info){
		mFictionInfo = info;
	}
	
	public FictionInfo getFictionInfo(){
		return mFictionInfo;
	}
	
	
}
