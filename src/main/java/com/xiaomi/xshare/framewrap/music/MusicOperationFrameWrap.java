/*
 * Operation frame for one song, which it reads from ContentApplication in start. refresh fills in
 * the title, artist, provider icon and mStatus, and the base class builds the operation UI from
 * mStatus and getOperationInfo. The play image toggles a preview through SingletonMediaPlayer. It
 * plays the downloaded file when one exists; otherwise it streams, first loading the song
 * description in an async task when the song has not been requested yet. The share buttons send
 * only once the song has a nonzero id, loading the id, and the description if needed, through
 * MusicRecordOperationUtil tasks. start must run before refresh, onOperation or the click
 * handlers, because they dereference mCurrentSongInfo.
 */
package com.xiaomi.xshare.framewrap.music;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.common2.musicsearch.MusicInfoSongItemDescription;
import com.xiaomi.common2.musicsearch.MusicInfoSongList;
import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.downloader.StatusRunnable;
import com.xiaomi.xshare.framewrap.base.BaseOperationFrameWrap;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.media_player.helper.MediaFile;
import com.xiaomi.xshare.util.ContentShareSender;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.MediaPlayerObserver;
import com.xiaomi.xshare.util.MiliaoAdapter;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.io.File;

public class MusicOperationFrameWrap extends BaseOperationFrameWrap{

  private final static int R_FRAME_ID = R.id.music_operation_frame;
  
  /**
   * 0 is passed to the base constructor as the title id.
   */
  private final static int R_FRAME_TITLE_ID = 0;
  
  private final static int R_LAYOUT_ID_FRAME = R.layout.content_operation_music;
  
  public final static String TAG = "com.xiaomi.xshare.framewrap.MusicOperationFrameWrap";
    
  /**
   * Set in start and null before it; getOperationInfo checks for that.
   */
  private PlayingMusicRecord mCurrentSongInfo;
  
  /**
   * Captured once in start and used only for the description load in playSong. refresh reads the
   * provider from the record directly.
   */
  private String mCurrentProvider;
  
  private ImageView mImageViewPlay; 
  
  /**
   * Kept so that leave and a new play request can cancel a load that has not finished. A
   * successful load sets it back to null.
   */
  private MusicRecordOperationUtil.LoadSongItemDescriptionTask mPlayingSongListAsyncTask;
    
  private MediaPlayerObserver.PreviewMediaPlayerObserver mMediaPlayerObserver;
  
  private MediaPlayerObserver.RingPreviewController mMediaPlayerController;
 
  public MusicOperationFrameWrap (ActivityWithFrame activity) {
    super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID, BaseOperationFrameWrap.OperationType.MUSIC);
    // These views are looked up in the activity, not in mFrame.
    mImageViewPlay = (ImageView)mActivity.findViewById(R.id.raw_music_image);
    mImageViewPlay.setOnClickListener(new MediaPlayerClickListener());
    TextView progressView = (TextView) mActivity.findViewById(R.id.music_play_progress);
    TextView lengthView = (TextView) mActivity.findViewById(R.id.music_play_length);
    // The same controller object is given to the observer and is reset by playSong before each new
    // playback.
    mMediaPlayerController= new MediaPlayerObserver.PlayProgressController(mActivity, 
        R.drawable.music_play, R.drawable.music_stop, progressView, lengthView);
    mMediaPlayerObserver = new MediaPlayerObserver.PreviewMediaPlayerObserver(mMediaPlayerController);
    mTextViewShare.setOnClickListener(new OnShareContentClickListener(false));

    // The share-to-Miliao view gets a listener only when Miliao is compatible; otherwise clicking
    // it does nothing.
    View miliao = mActivity.findViewById(R.id.to_miliao);
    if (MiliaoAdapter.isCompatiableWithMiliao()) {
      miliao.setOnClickListener(new OnShareContentClickListener(true));  
    }
  }
 
  @Override
  public void start(IFrameWrap.FrameTransInfo frameInfo) {
    ContentApplication application = (ContentApplication)mActivity.getApplication();
    mCurrentSongInfo = application.getSongInfo();
    // The frame is tagged with the song's music id here and again in every refresh.
    mFrame.setTag(mCurrentSongInfo.getMusicId());
    mCurrentProvider = mCurrentSongInfo.getSearchProvider();
    super.start(frameInfo);
  }
  
  @Override
  public void onDelete(File destFile, long row) {
    // removeMusicRecord returns the id to store in the record. That id, not the row argument, is
    // passed to the base onDelete.
    int id = FavouriteUtil.removeMusicRecord(mCurrentSongInfo, mActivity);
    mCurrentSongInfo.setId(id);
    if (destFile != null &&destFile.exists()) {
      Global.removeMusic(mActivity,destFile.getAbsolutePath());
    }
    super.onDelete(destFile, id);
  }
  
  @Override
  public void enter(int from) {
    super.enter(from);
    refresh();
  }
  
  @Override
  public void leave(int to) {
    // Cancelling an unfinished description load keeps its callback from starting playback after
    // the frame has left.
    if (mPlayingSongListAsyncTask != null 
        && mPlayingSongListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
      mPlayingSongListAsyncTask.cancel(true);
    }
    SingletonMediaPlayer player = SingletonMediaPlayer.instance();
    if (player.isPlaying()) {
      player.stop();
    }
    super.leave(to);
  }
  
  @Override
  public String getAppointName() {
    return MusicRecordOperationUtil.getAppointName(mCurrentSongInfo);
  }
  
  /**
   * Callbacks for the description load started by playSong. Failure and no-match both show a
   * toast, stop the player and reset the observer. Success stores the description, updates the
   * request time and starts streaming.
   */
  public class LoadDescriptionForPlay implements MusicRecordOperationUtil.CommondAfterLoadSongDescription{

    @Override
    public void onRequestFailed(Context context, MusicInfoSongList.SongItem item,
        MusicInfoSongItemDescription description, String sourceProvider) {
      // The failure hint names the song by item.Name.
      String hint = String.format(context.getString(R.string.music_preview_failed), item.Name);
      Toast.makeText(context, hint , Toast.LENGTH_LONG).show();
      SingletonMediaPlayer.instance().stop();
      mMediaPlayerObserver.onStop();
    }

    @Override
    public void onRequestNoMatch(Context context, MusicInfoSongList.SongItem item,
        MusicInfoSongItemDescription description, String sourceProvider) {
      Toast.makeText(mActivity, R.string.search_no_song_found, Toast.LENGTH_LONG).show();
      SingletonMediaPlayer.instance().stop();
      mMediaPlayerObserver.onStop();
    }

    @Override
    public void onRequestSuccess(Context context, MusicInfoSongList.SongItem item,
        MusicInfoSongItemDescription description, String sourceProvider) {
      mCurrentSongInfo.setSongItemDescription(description);
      mCurrentSongInfo.updateRequestTime();      
      MusicRecordOperationUtil.playSong(mActivity, mCurrentSongInfo, mMediaPlayerObserver);
      // The task reference is cleared only on success; the failure paths keep it, and its status
      // is FINISHED by the time it is checked again.
      mPlayingSongListAsyncTask = null;
    }
  }
    
  @Override
  public boolean refresh() {
    // An inactive frame is left untouched, and false tells the caller nothing was refreshed.
    if (!isActive()) {
      return false;
    }

    mFrameTitle.setText(mCurrentSongInfo.getName());
    mFrame.setTag(mCurrentSongInfo.getMusicId());
    
    String appointName = getAppointName();
    // Download state is looked up by the appoint name, the same key getAppointName gives the base
    // class.
    DownloadInfoManager.updateDownloadAction(appointName, mHandler, 
        new BaseOperationFrameWrap.DownloadRunnable(null));
    
    String content = mActivity.getString(R.string.online_music_detail);
    mContentInfo.setText(String.format(content, mCurrentSongInfo.getArtist()));
    mTextViewAuthor.setText(mCurrentSongInfo.getSearchProvider());
    // Only the exact provider "google" gets its own icon; any other provider shows the baidu icon.
    if (mCurrentSongInfo.getSearchProvider().equals("google")){
      mImageButtonAuthor.setImageResource(R.drawable.icon_google);
    } else {
      mImageButtonAuthor.setImageResource(R.drawable.icon_baidu);
    }
    
    // mStatus is 1 when the song is not downloaded and 2 when it is, the same values
    // persistDownloadInfo sets.
    if(!FavouriteUtil.hasDownload(mCurrentSongInfo.getType())){
      mStatus = 1;
    } else {
      mStatus = 2;
    }
    
    super.refresh();
    return true;
  }

  @Override
  public BaseOperationFrameWrap.OperationInfo getOperationInfo() {
    // Before start there is no song, so callers such as the share paths get null and stop.
    if (mCurrentSongInfo == null) {
      return null;
    }
    BaseOperationFrameWrap.OperationInfo info = new BaseOperationFrameWrap.OperationInfo();
    info.name = mCurrentSongInfo.getName();
    info.status = mStatus;
    info.isFavorite = FavouriteUtil.hasFavorite(mCurrentSongInfo.getType());
    info.contentId = mCurrentSongInfo.getId();
    // content stays null; share messages are built from contentId and name.
    info.content = null;
    info.frameId = getId();
    return info;
  }

  @Override
  public void onKeepFavorite() {
    // If the song is not downloaded, this favourites it. If it is, this asks to delete the file
    // found by MD5 and returns early without refreshing when no path is known.
    if (!FavouriteUtil.hasDownload(mCurrentSongInfo.getType())) {
      mStatus = 1;
      MusicRecordOperationUtil.FavoriteMusicRecord(mActivity, this, mCurrentSongInfo);
    } else {
      String fileName = FavouriteUtil.getMusicAbsolutePathByMD5(mActivity,
          mCurrentSongInfo.getMD5());
      if (fileName == null) {
        return;
      }
      showDeleteDialog(fileName, mCurrentSongInfo.getId());
    }
      refresh();
  }
  
  /**
   * Hands the downloaded file to an external player through an intent. It returns silently when
   * the MD5 lookup or the file is missing.
   */
  private void playMusic() {
    String fileName = FavouriteUtil.getMusicAbsolutePathByMD5(mActivity, mCurrentSongInfo.getMD5());
    if (fileName == null) {
      return;
    }
    File file = new File(fileName);
    if (file == null || !file.exists()) {
      return;
    }
    Uri uri = Uri.fromFile(file);
    Intent musicIntent = new Intent("com.xiaomi.music.PLAYBACK_DIRECTLY");
    // NEW_TASK lets the player start in its own task.
    musicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    musicIntent.setDataAndType(uri, "audio/mp3");
    try {
      mActivity.startActivity(musicIntent);
    } catch (ActivityNotFoundException e) {
      // Shown when no installed activity handles the playback intent.
      Toast.makeText(mActivity, R.string.play_not_found, Toast.LENGTH_SHORT ).show();
    }
  }

  @Override
  public void onOperation() {
    // A downloaded song is played; otherwise a download starts.
    if (FavouriteUtil.hasDownload(mCurrentSongInfo.getType())) {
      playMusic();
    } else {
      // Runs just before the download starts. It marks the frame as downloading, disables
      // operations only while the frame is active, and returns mRefreshAction as the runnable for
      // download status updates.
      MusicRecordOperationUtil.CommondBeforeDownload commond = new MusicRecordOperationUtil.CommondBeforeDownload() {
        @Override
        public StatusRunnable execute(String appointName) {
          mIsDownloading = true;
          if (isActive()) {
            UnEnabledOperation();
          }
          return mRefreshAction;
        }
      };
      MusicRecordOperationUtil.DownloadMusicRecord(mActivity, this,
          mCurrentSongInfo, mHandler, commond);
    }
  }

  @Override
  public void persistDownloadInfo(BaseOperationFrameWrap.DownloadRunnable successRunnable) {
    // A null file means no download to record, so mStatus drops back to 1. Otherwise the path is
    // stored in the database and the file's ID3 tags are rewritten with the song's name, artist
    // and album.
    File file = MusicRecordOperationUtil.getDownloadFile(mCurrentSongInfo);
    if (file == null) {
      mStatus = 1;
    } else {
      mStatus = 2;
      FavouriteUtil.putDownloadMusicToDatabase(mActivity, mCurrentSongInfo, file.getAbsolutePath());  
      MediaFile.correctID3(mActivity, file, 
          mCurrentSongInfo.getName(), mCurrentSongInfo.getArtist(), mCurrentSongInfo.getAlbum());
    }
  }

  @Override
  public void onShareWithMiliao() {
    BaseOperationFrameWrap.OperationInfo info = getOperationInfo();
    // An id of 0 means the song has no content id yet, so nothing is shared.
    if (info == null || info.contentId == 0) {
      return;
    }
    String miliaoMsg = 
      ContentShareSender.wrapShareContentBodyWithName(mActivity, 
          R.string.share_music_with_miliao, 0, 
          info.contentId, info.content, info.name);
    ContentShareSender.shareWithMiliao(mActivity, miliaoMsg);
  }

  private class LoadDescriptionAndMusicDownloadLinkCommond implements
      MusicRecordOperationUtil.LoadSongDescriptionAndMidCommond {
    
    private final OnShareContentClickListener mShareController;

    public LoadDescriptionAndMusicDownloadLinkCommond(OnShareContentClickListener shareController) {
      mShareController = shareController;
    }

    /**
     * Result of LoadSongDescriptionAndMidTask. Results for a frame that is no longer active are
     * dropped.
     */
    @Override
    public void execute(Context context, int resultCode,
        PlayingMusicRecord playingSong, int playingSongId,
        MusicInfoSongItemDescription description) {
      if (!isActive()) {
        return;
      }
      // Result 0 sets both the description and the id, and result 2 sets only the description;
      // only these mark the song as requested.
      if (resultCode != 1) {
        playingSong.updateRequestTime();
      }
      // Only result 0 leads to a share. Every other code shows the failure hint.
      switch (resultCode) {
        case 0:
          playingSong.setSongItemDescription(description);
          playingSong.setId(playingSongId);
          break;
        case 2:
          playingSong.setSongItemDescription(description);
          break;
      }

      // getMessage reads the id from getOperationInfo. If result 0 came with playingSongId 0, body
      // is null and nothing is sent.
      if (resultCode == 0) {
        String body = mShareController.getMessage(context, 
            mShareController.mMsgTemplateResId);
        String miliaoMsg = mShareController.getMessage(context, 
            R.string.share_music_with_miliao);
        if (body != null) {
          mShareController.sendMessage(body, miliaoMsg);
        }
      } else {
        MusicRecordOperationUtil.hintOperationFailed(context, playingSong);
      }
    }
  }

  private class LoadSongIdCommond implements MusicRecordOperationUtil.LoadSongMidCommond {
    
    private final OnShareContentClickListener mShareController;
    
    public LoadSongIdCommond(OnShareContentClickListener shareController) {
      mShareController = shareController;
    }
    
    /**
     * Result of LoadMusicMidTask. The id is stored even when it is 0, and only a nonzero id leads
     * to sending.
     */
    @Override
    public void execute(Context context, 
        PlayingMusicRecord playingSong, int playingSongId) {
      if (!isActive()) {
        return;
      }

      playingSong.setId(playingSongId);
      if (playingSongId != 0) {
        String body = mShareController.getMessage(context, 
            mShareController.mMsgTemplateResId);
        String miliaoMsg = mShareController.getMessage(context, 
            R.string.share_music_with_miliao);
        if (body != null) {
          mShareController.sendMessage(body, miliaoMsg);
        }
      } else {
        MusicRecordOperationUtil.hintOperationFailed(context, playingSong);
      }
    }
  }

  private class OnShareContentClickListener implements View.OnClickListener {
    
    /**
     * Miliao sharing uses the Miliao template with tag 0; sharing with friends uses the
     * message-body template and share_tag.
     */
    private final int mMsgTemplateResId;
    
    private final boolean mSharedWithMiliao;
    
    private final int mMsgTagResId;

    public OnShareContentClickListener(boolean sharedWithMiliao) {
      mSharedWithMiliao = sharedWithMiliao;
      if(mSharedWithMiliao) {
        mMsgTemplateResId = R.string.share_music_with_miliao;
        mMsgTagResId = 0;
      } else {
        mMsgTemplateResId = R.string.share_music_with_friend_ms_body;
        mMsgTagResId = R.string.share_tag;
      }
    }
    
    /**
     * Returns null until the current song has a nonzero content id, so callers check body before
     * sending.
     */
    private String getMessage(Context context, int templateId) {
      BaseOperationFrameWrap.OperationInfo info = getOperationInfo();
      if (info == null || info.contentId == 0) {
        return null;
      }
      String message = 
        ContentShareSender.wrapShareContentBodyWithName(
            context, templateId, mMsgTagResId, info.contentId, info.content, info.name);
      return message;
    }
    
    private void sendMessage(String body, String miliaoBody) {
      if (mSharedWithMiliao) {
        ContentShareSender.shareWithMiliao(mActivity, miliaoBody);  
      } else {
        // The chooser gets both the body and the Miliao text.
        ContentShareSender.sendByChooser(mActivity, null, body, null, miliaoBody);
      }
    }

    @Override
    public void onClick(View v) {
      // Order of checks: an unusable song gets the failure hint; a known id sends right away; a
      // requested song loads only its id; any other song loads its description and id, and the
      // callback commond sends when it can.
      if(!mCurrentSongInfo.isUsable()){
        MusicRecordOperationUtil.hintOperationFailed(mActivity, mCurrentSongInfo);
        return;
      }
      
      if (mCurrentSongInfo.getId() != 0) {
        String body = getMessage(mActivity, mMsgTemplateResId);
        String miliaoMsg = getMessage(mActivity, R.string.share_music_with_miliao);
        if (body != null) {
          sendMessage(body, miliaoMsg);
        }
        return;
      }

      if (mCurrentSongInfo.isRequested()) {
        MusicRecordOperationUtil.LoadMusicMidTask task = new MusicRecordOperationUtil.LoadMusicMidTask(
            mActivity, mCurrentSongInfo, new LoadSongIdCommond(this));
        task.execute();
      } else {
        MusicRecordOperationUtil.LoadSongDescriptionAndMidTask task = new MusicRecordOperationUtil.LoadSongDescriptionAndMidTask(
            MusicOperationFrameWrap.this.mActivity, mCurrentSongInfo,
            new LoadDescriptionAndMusicDownloadLinkCommond(this));
        task.execute();
      }
    }
  }
   
  private class MediaPlayerClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      playSong();
    }
  }
  
  /**
   * Toggles the preview. If the player is playing, it stops it and resets the observer. Otherwise
   * it points the observer at this frame and music id, resets the controller views, and then plays
   * the local file, streams, or loads the description first.
   */
  private void playSong() {
    SingletonMediaPlayer player = SingletonMediaPlayer.instance();
    if (player.isPlaying()) {
      player.stop();
      mMediaPlayerObserver.onStop();
    } else {
      mMediaPlayerObserver.resetResource(mFrame, mCurrentSongInfo.getMusicId());
      mMediaPlayerController.reset(R.id.raw_music_image, R.id.operation_prepare_progress);
      if (FavouriteUtil.hasDownload(mCurrentSongInfo.getType())) {
        String fileName = FavouriteUtil.getMusicAbsolutePathByMD5(mActivity,
            mCurrentSongInfo.getMD5());
        if (fileName != null) {
          File file = new File(fileName);
          if (file.exists()) {
            player.localPlay(mActivity, file.getAbsolutePath(), mMediaPlayerObserver, null); 
            return;
          }
        }
      } 
      
      // This is also reached when the song counts as downloaded but its path or file is missing,
      // so it falls back to streaming.
      if (mCurrentSongInfo.isRequested()) { 
        MusicRecordOperationUtil.playSong(mActivity, mCurrentSongInfo, mMediaPlayerObserver);
      } else {
        // Only one description load runs at a time; a newer play request cancels the previous one.
        if (mPlayingSongListAsyncTask != null 
            && mPlayingSongListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
          mPlayingSongListAsyncTask.cancel(true);
        }
        // The observer shows the preparing state while the description loads, and the
        // LoadDescriptionForPlay callbacks end it.
        mMediaPlayerObserver.onPrepare();
        mPlayingSongListAsyncTask = new MusicRecordOperationUtil.LoadSongItemDescriptionTask(mActivity, 
            mCurrentSongInfo.getSongItem(), mCurrentProvider, new LoadDescriptionForPlay());
        mPlayingSongListAsyncTask.execute();
      }
    }
  }
}
