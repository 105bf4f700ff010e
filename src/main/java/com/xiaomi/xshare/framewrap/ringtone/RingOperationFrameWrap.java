/*
 * Drives the detail panel for one ringtone chosen from a list of RingInfo entries. refresh picks
 * the entry at mCurrentIndex, stores it in mRingInfo and fills in the title, author, avatar and
 * download count; the other actions then work on mRingInfo. The main action sets the ringtone when
 * FavouriteUtil reports it as downloaded, and otherwise starts a download through
 * DownloadProvider, after which persistDownloadInfo records the file and the status. Tapping the
 * ring image toggles playback on the shared SingletonMediaPlayer, whose progress reaches the views
 * through the observer and controller built in the constructor, and leaving the panel stops that
 * player.
 */
package com.xiaomi.xshare.framewrap.ringtone;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.downloader.DownloadProvider;
import com.xiaomi.xshare.framewrap.base.BaseOperationFrameWrap;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.ContentShareSender;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.MediaPlayerObserver;
import com.xiaomi.xshare.util.MultiRingtoneSetting;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.io.File;
import java.util.ArrayList;

/**
 * 铃声的操作界面包装类
 */
public class RingOperationFrameWrap extends BaseOperationFrameWrap
{

    /**
     * 标识
     */
    public static final String TAG = "com.xiaomi.xshare.framewrap.WallpaperOperationFrameWrap";
    private static final int R_LAYOUT_ID_FRAME = R.layout.content_operation_ringtone;
    private static final int R_FRAME_ID = R.id.ring_operation_frame;
    private static final int R_FRAME_TITLE_ID = 0;

    /**
     * 用于形成相应铃声资源的图标
     */
    private ImageView mImageView;

    /**
     * 保存当前铃声的提供者列表
     */
    protected ArrayList<RingInfo> mProvider;

    /**
     * 用于记录从外部传输进来的当前铃声信息
     */
    private RingInfo mRingInfo;

    /**
     * 多媒体观察者
     */
    private MediaPlayerObserver.PreviewMediaPlayerObserver mMediaPlayerObserver;

    /**
     * 多媒体控制者，负责和界面上的控件打交道，处理控件的显示
     */
    private MediaPlayerObserver.RingPreviewController mMediaPlayerController;

    /**
     * 构造函数，将输入的铃声的信息进行处理
     * @param activity        : 对应的Activity对象
     */
    public RingOperationFrameWrap(ActivityWithFrame activity)
    {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID, BaseOperationFrameWrap.OperationType.RINGTONE);
        mImageView = (ImageView)mActivity.findViewById(R.id.raw_ring_image);

        // Clicks on the ring image go to MediaPlay, which plays or stops the ringtone currently
        // held in mRingInfo.
        mImageView.setOnClickListener(new MediaPlayerClickListener());

        TextView progress = (TextView)mActivity.findViewById(R.id.ringtone_play_progress);
        TextView total = (TextView)mActivity.findViewById(R.id.ringtone_play_length);

        // The controller gets the play and stop drawables and the two text views for elapsed and
        // total time; the observer built next wraps it, so player events reach these views.
        mMediaPlayerController = new MediaPlayerObserver.PlayProgressController(mActivity,
                R.drawable.music_play, R.drawable.music_stop, progress, total);

        mMediaPlayerObserver = new MediaPlayerObserver.PreviewMediaPlayerObserver(mMediaPlayerController);
    }

    /**
     * 删除铃声并调用上层的删除操作
     * @param file
     * @param id
     */
    @Override
    public void onDelete(File file, long id)
    {
        // When there is no file on disk, only the stored record is removed, keyed by mRingInfo.id
        // rather than the id argument; otherwise the file path is handed to Global.removeMusic.
        if (file == null || !file.exists())
        {
            FavouriteUtil.deleteFileRecord(mActivity, mRingInfo.id);
        }
        else
        {
            Global.removeMusic(mActivity, file.getAbsolutePath());
        }
        // Only the user's own ringtone list (see start) loses the entry here; refresh later clamps
        // mCurrentIndex to the shorter list.
        if(mIsMyResource)
        {
            mProvider.remove(mRingInfo);
        }
        super.onDelete(file, id);
    }

    /**
     * 开始操作面板，初始化相关成员变量
     * @param info
     */
    @Override
    public void start(IFrameWrap.FrameTransInfo info)
    {
        // When present, the tag must be an Integer index into the provider list, or the cast
        // throws.
        if (info.tag != null)
        {
            mCurrentIndex = (Integer) info.tag;
        }

        // With no list supplied, the panel falls back to the application's own-resource ringtone
        // list and marks itself as showing own resources, which makes onDelete remove deleted
        // entries from that list.
        if (mProvider == null)
        {
            ContentApplication contentApplication = (ContentApplication) mActivity.getApplicationContext();
            mProvider = contentApplication.getRingMyResourceProvider();
            mIsMyResource = true;
        }
        super.start(info);
    }

    /**
     * 从操作界面退出时的封装处理
     * @param actionType
     */
    @Override
    public void leave(int actionType)
    {
        // The player is one shared instance, so without this stop the preview would keep playing
        // after the panel is left.
        SingletonMediaPlayer mp = SingletonMediaPlayer.instance();
        if (mp.isPlaying())
        {
            mp.stop();
        }
        super.leave(actionType);
    }

    /**
     * 快捷设置铃声
     */
    private void setRingtone()
    {
        boolean isSucess = false;
        // The path comes from the stored record for this id; a null path or a missing file leaves
        // isSucess false and shows the failure toast.
        String filePath = FavouriteUtil.getAbsolutePath(mActivity, mRingInfo.id);
        if (filePath != null)
        {
            File file = new File(filePath);
            if ((file != null) && file.exists())
            {
                MultiRingtoneSetting.setMyRingtone(mActivity, file);
                isSucess = true;
            }
        }

        if (!isSucess)
        {
            Toast.makeText(mActivity, mActivity.getString(R.string.set_ring_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 下载铃声
     * @param id
     */
    @Override
    public void onDownload(long id)
    {
        String fileName = getAppointName();

        // The count and the info line change only when DownloadProvider.start reports that the
        // download began; a false result leaves everything as it was and skips the base handling.
        boolean ret = DownloadProvider.start(mActivity, mHandler, mRefreshAction, mRingInfo.strUrl, "ringtone", fileName);
        if (ret)
        {
            mRingInfo.downloadTimes++;

            // content_info is formatted with the download count and then the size, the same pair
            // refresh writes, so the line shows the count already raised by one.
            String str = mActivity.getResources().getString(R.string.content_info);
            str = String.format(str, mRingInfo.downloadTimes, mRingInfo.size);
            mContentInfo.setText(str);

            super.onDownload(id);
        }
    }

    /**
     * 对铃声的操作，如果已经下载，则进行设置铃声操作，否则下载铃声
     */
    @Override
    public void onOperation()
    {
        // Nothing happens before start has set a list; the type is read again on each press, so a
        // download that finished in the meantime leads to setting the ringtone instead of
        // downloading again.
        if (mProvider != null)
        {
            mRingInfo.type = FavouriteUtil.getType(mRingInfo.id, mActivity);

            if (FavouriteUtil.hasDownload(mRingInfo.type))
            {
                setRingtone();
            }
            else
            {
                onDownload(mRingInfo.id);
            }
        }
    }

    /**
     * 将铃声收藏
     */
    private void keepFavorite()
    {
        ServerNotifyInfo notifyInfo = null;

        // Status 1 is the value refresh gives an entry that is not downloaded.
        mStatus = 1;
        // A true result from storeFavouriteRing sets the type to "1" and sends add_favorite to the
        // server; a false result clears the type and sends delete_favorite, so each press flips
        // the favourite state.
        if (FavouriteUtil.storeFavouriteRing(mRingInfo, mActivity))
        {
            mRingInfo.type = "1";
            notifyInfo = new ServerNotifyInfo("add_favorite", mRingInfo.id);
        }
        else
        {
            mRingInfo.type = null;
            notifyInfo = new ServerNotifyInfo("delete_favorite", mRingInfo.id);
        }
        NetworkUtil.notifyServer(notifyInfo, mActivity.getString(R.string.url_domain), mActivity);
    }

    /**
     * 当收藏按钮按下时的操作
     */
    @Override
    public void onKeepFavorite()
    {
        mRingInfo.type = FavouriteUtil.getType(mRingInfo.id, mActivity);

        // For a ringtone not yet downloaded the button toggles the favourite; for a downloaded one
        // it offers to delete the file instead.
        if (!FavouriteUtil.hasDownload(mRingInfo.type))
        {
            keepFavorite();
        }
        else
        {
            String filePath = FavouriteUtil.getAbsolutePath(mActivity, mRingInfo.id);

            if (filePath == null)
            {
                // Without a stored path no dialog is shown and the refresh below is skipped.
                return;
            }

            showDeleteDialog(filePath, mRingInfo.id);
        }

        refresh();
    }

    /**
     * 获取下载文件的名称
     * @return : 下载文件的名称
     */
    @Override
    public String getAppointName()
    {
        // The name is built from the URL, title and id; refresh uses it as the key for this
        // entry's download progress listener.
        return (mRingInfo == null) ? null : Global.getFileNameFromUrl(mRingInfo.strUrl, mRingInfo.name, mRingInfo.id);
    }

    /**
     * 当此操作面板被激活时，更新此操作面板的资源的信息到UI上
     * @return  : 成功显示返回true，否则返回false
     */
    @Override
    public boolean refresh()
    {
        if (mProvider == null)
        {
            return false;
        }

        if (!isActive())
        {
            return false;
        }

        // Example: with 3 entries and mCurrentIndex 5, maxIndex is 2, so the index is clamped to
        // 2; an empty list gives -1, and refresh returns false without touching the views.
        int maxIndex = (int)(mProvider.size()-1);

        if (maxIndex < 0)
        {
            return false;
        }

        if (mCurrentIndex > maxIndex)
        {
            mCurrentIndex = maxIndex;
        }
        mRingInfo = mProvider.get(mCurrentIndex);

        //注册当前条目的下载监听器
        final String name = getAppointName();
        // The listener is registered again on every refresh, so download updates follow whichever
        // entry is shown now.
        DownloadInfoManager.updateDownloadAction(name, mHandler, new DownloadRunnable(mRingInfo));
        mFrameTitle.setText(mRingInfo.name);

        // The frame tag holds the ringtone URL, the same value MediaPlay passes to the observer
        // together with this frame.
        mFrame.setTag(mRingInfo.strUrl);

        mRingInfo.type = FavouriteUtil.getType(mRingInfo.id, mActivity);
        // Status 1 marks an entry that is not downloaded and 2 one that is; getOperationInfo
        // passes this value on.
        if (!FavouriteUtil.hasDownload(mRingInfo.type))
        {
            mStatus = 1;
        }
        else
        {
            mStatus = 2;
        }

        String str = mActivity.getResources().getString(R.string.content_info);
        str = String.format(str, mRingInfo.downloadTimes, mRingInfo.size);
        mContentInfo.setText(str);
        mTextViewAuthor.setText(mRingInfo.author);
        mAuthorImageProvider.setImage(mImageButtonAuthor, new ImageViewHolder(mCurrentIndex, mRingInfo.author,  mRingInfo.avatar), null);

        super.refresh();

        return true;
    }

    /**
     * 将下载成功的文件信息持久化，将信息保存到数据库中并且下载成功
     * @param runnable  : 下载文件的信息
     */
    @Override
    public void persistDownloadInfo(DownloadRunnable runnable)
    {
        // The file is looked up from the current mRingInfo, not from the runnable; a null file
        // leaves status 1 and writes nothing to the database.
        File file = Global.getDownloadFile(mRingInfo.strUrl, mRingInfo.name, mRingInfo.id, "ringtone");

        if (file == null)
        {
            mStatus = 1;
        }
        else
        {
            mStatus = 2;
            FavouriteUtil.putDownloadRingtoneToDatabase(mRingInfo, mActivity, file.getAbsolutePath());
        }
    }

    /**
     * 获取此操作面板对应的资源的ID和Name等信息，用于分享
     * @return : 此操作面板对应的资源的ID和Name等信息
     */
    @Override
    public OperationInfo getOperationInfo()
    {
        OperationInfo info = null;

        // Returns null before refresh has picked an entry; both share methods check for this and
        // for a zero id.
        if (mRingInfo == null)
        {
            info = null;
        }
        else
        {
            info = new OperationInfo();
            info.name = mRingInfo.name;
            info.status = mStatus;
            info.isFavorite = FavouriteUtil.hasFavorite(mRingInfo.type);
            info.contentId = mRingInfo.id;
            info.content = null;
        }
        return info;
    }

    /**
     * 播放或停止当前铃声
     */
    private void MediaPlay()
    {
        SingletonMediaPlayer mp = SingletonMediaPlayer.instance();
        // Nothing happens while no entry is selected. A press during playback only stops it;
        // otherwise a downloaded file is played locally and anything else is streamed from its
        // URL.
        if (mRingInfo != null)
        {
            if (mp.isPlaying())
            {
                mp.stop();
            }
            else
            {
                File file = Global.getDownloadFile(mRingInfo.strUrl, mRingInfo.name, mRingInfo.id, "ringtone");
                if(file != null)
                {
                    mp.localPlay(mActivity, file.getAbsolutePath(), mMediaPlayerObserver, null);
                }
                else
                {
                    mp.remotePlay(mActivity, mRingInfo.strUrl, mMediaPlayerObserver, null, true);
                }

                // Once play has been requested, the observer and controller are pointed at the new
                // source and at the image and preparation progress views they drive.
                mMediaPlayerObserver.resetResource(mFrame, mRingInfo.strUrl);
                mMediaPlayerController.reset(R.id.raw_ring_image,
                        R.id.operation_prepare_progress);//配置进度条，设置异步准备时的出现的进度条对应的ID
            }
        }
    }

    /**
     * 将铃声分享到米聊
     */
    @Override
    public void onShareWithMiliao()
    {
        OperationInfo info = getOperationInfo();
        if (info != null && info.contentId != 0)
        {
            // Tag 0 is passed in the place where onShare passes the share_tag title resource.
            int R_ID = R.string.share_ringtone_with_miliao;
            int tag = 0;

            String miliaoMsg = ContentShareSender.wrapShareContentBody(mActivity, R_ID, tag, info.contentId, info.content);
            ContentShareSender.shareWithMiliao(mActivity, miliaoMsg);
        }
    }

    /**
     * 将铃声分享到其他软件
     */
    @Override
    public void onShare()
    {
        OperationInfo info = getOperationInfo();
        if (info != null && info.contentId != 0)
        {
            int emailBodyId = R.string.share_ring_with_friend_msg_body;
            int emailTitleId = R.string.share_tag;
            int miliaoMsgId = R.string.share_ringtone_with_miliao;

            if (emailBodyId != 0)
            {
                // Two bodies are built for the same id, one from the friend message text and one
                // from the chat share text, and both are handed to the chooser.
                String emailBody = ContentShareSender.wrapShareContentBody(mActivity, emailBodyId, emailTitleId, info.contentId, info.content);
                String miliaoMsg = ContentShareSender.wrapShareContentBody(mActivity, miliaoMsgId, emailTitleId, info.contentId, info.content);


                ContentShareSender.sendByChooser(mActivity, null, emailBody, null, miliaoMsg);
            }
        }
    }

    /**
     * 铃声播放控件的按键回调类
     */
    private class MediaPlayerClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            MediaPlay();
        }
    }
}
