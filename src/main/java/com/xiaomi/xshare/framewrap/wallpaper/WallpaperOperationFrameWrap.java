/*
 * Runs the detail screen for one wallpaper at a time from a list of wallpaper records, letting the
 * user page through it, download, apply, favourite, delete and share the current entry. start
 * picks the list, falling back to the application's own-resource list, then refresh wraps
 * mCurrentIndex into range and loads the record into mWallpaperInfo. Most other methods read that
 * record, so refresh must have run before them. getView feeds preview images to the gallery and,
 * on Wi-Fi, prefetches neighbours. Finished downloads arrive in persistDownloadInfo, which records
 * the file and updates mStatus.
 */
package com.xiaomi.xshare.framewrap.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.WebShareActivity;
import com.xiaomi.xshare.common.BufferedImageProvider;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.control.DecodeImageBuffer;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.downloader.DownloadProvider;
import com.xiaomi.xshare.framewrap.base.BaseOperationFrameWrap;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.network.XShareImageCacheProvider;
import com.xiaomi.xshare.receiver.AutoChangeWallpaperReceiver;
import com.xiaomi.xshare.util.ContentShareSender;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.XShareSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class WallpaperOperationFrameWrap extends BaseOperationFrameWrap {
  /**
   * Shows the progress bar while a preview fetch runs and hides it when the fetch ends; one
   * instance is handed to every ImageViewHolder built in getWallpaper.
   */
  public class FetchImageController implements BufferedImageProvider.FetchImageListener {
    private ProgressBar mProgressBar;

    public FetchImageController(ProgressBar progressBar) {
      mProgressBar = progressBar;
    }

    @Override
    public void start() {
      mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
      mProgressBar.setVisibility(View.GONE);
    }
  }

  public static final String TAG = "WallpaperOperationFrameWrap";

  private FetchImageController mFetchImageController;

  /**
   * The record at mCurrentIndex, assigned only in refresh; it stays null until the first
   * successful refresh, and methods that dereference it assume one has happened.
   */
  private WallpaperInfo mWallpaperInfo;

  /**
   * Stays null until start; when start finds it null it substitutes the application's own-resource
   * list and sets mIsMyResource, which makes onDelete remove entries from it.
   */
  protected ArrayList<WallpaperInfo> mProvider;

  private WallpaperFetchController mWallpaperFetchController;

  private static final int R_LAYOUT_ID_FRAME = R.layout.content_operation_wallpaper;
  private static final int R_FRAME_ID = R.id.wallpaper_operation_frame;
  private static final int R_FRAME_TITLE_ID = 0;
  /**
   * Decode size handed to the DecodeImageBuffer built in the constructor.
   */
  private static final int HEIGHT = 240;
  private static final int WIDTH = 320;

  /**
   * Uses the same temporary wallpaper cache as the DecodeImageBuffer; it serves both the fetch
   * controller and the neighbour prefetching.
   */
  private XShareBufferedImageProvider mImageProvider = new XShareBufferedImageProvider(
      mActivity, 0, XShareImageCacheProvider.TEMP_WALLPAPER_CONTENT);

  public WallpaperOperationFrameWrap(ActivityWithFrame activity) {
    super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID, OperationType.WALLPAPER);
    DecodeImageBuffer decodeImageBuffer = new DecodeImageBuffer(mActivity,
        XShareImageCacheProvider.TEMP_WALLPAPER_CONTENT, WIDTH, HEIGHT);
    mWallpaperFetchController = new WallpaperFetchController(decodeImageBuffer,
        mImageProvider);

    ProgressBar progressBar = (ProgressBar) mFrame
        .findViewById(R.id.operation_prepare_progress);
    mFetchImageController = new FetchImageController(progressBar);
  }

  @Override
  public void onDelete(File file, long resId) {
    // The favourite record is always deleted, but the entry is dropped from the list only for the
    // own-resource list; other lists keep it.
    FavouriteUtil.deleteFileRecord(mActivity, mWallpaperInfo.id);
    if (mIsMyResource) {
      mProvider.remove(mWallpaperInfo);
    }
    super.onDelete(file, resId);
  }

  @Override
  public void start(IFrameWrap.FrameTransInfo info) {
    // The tag carries the index to open at and is cast to Integer, so a tag of any other type
    // throws ClassCastException.
    if (info.tag != null) {
      mCurrentIndex = (Integer) info.tag;
    }

    if (mProvider == null) {
      ContentApplication application = (ContentApplication) mActivity
          .getApplicationContext();
      mProvider = application.getWallpaperMyResourceProvider();
      mIsMyResource = true;
    }
    initGallery();
    super.start(info);
  }

  /**
   * Streams the downloaded file into Activity.setWallpaper, closing it in finally. On success it
   * resets the auto-change alarm. isValid stays false when there is no stored path or the file is
   * missing, which produces the failure toast at the end. The auto-change hint below still runs in
   * that case.
   */
  private void setWallpaper() {
    boolean isValid = false;
    try {
      String url = FavouriteUtil.getAbsolutePath(mActivity, mWallpaperInfo.id);
      if (url != null) {
        File file = new File(url);
        if (file != null && file.exists()) {
          FileInputStream in = new FileInputStream(file);
          try {
            mActivity.setWallpaper(in);
          } finally {
            in.close();
          }
          isValid = true;
          AutoChangeWallpaperReceiver.resetAlarm(mActivity);
          Toast.makeText(mActivity, R.string.set_wall_paper_succeed, Toast.LENGTH_SHORT)
              .show();
        }
      }

      // Shown only while the first-auto-change flag is set and the auto-change switch is off;
      // confirming registers the alarm with the stored auto-change settings.
      if (XShareSettings.isFirstAutoChangeStatus(mActivity)
          && !XShareSettings.getAutoChangeSwitchStatus(mActivity)) {
        new AlertDialog.Builder(mActivity)
            .setMessage(mActivity.getString(R.string.autochange_wallpaper_hint))
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // open auto change wall paper
                AutoChangeWallpaperReceiver.WallpaperChangeSettings setting = AutoChangeWallpaperReceiver
                    .getAutoChangeSettings(mActivity);
                AutoChangeWallpaperReceiver.registerAlarm(mActivity, setting);
              }
            })
            .setNegativeButton(R.string.cancel, null).show();
      }
    } catch (FileNotFoundException e) {
      Toast.makeText(mActivity, R.string.set_wall_paper_fail, Toast.LENGTH_SHORT).show();
      e.printStackTrace();
      // Returning here skips both the hint dialog and the final check, so a failure shows exactly
      // one toast.
      return;
    } catch (IOException e) {
      Toast.makeText(mActivity, R.string.set_wall_paper_fail, Toast.LENGTH_SHORT).show();
      e.printStackTrace();
      return;
    }
    if (!isValid) {
      Toast.makeText(mActivity, R.string.set_wall_paper_fail, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onOperation() {

    if (mProvider == null) {
      return;
    }

    // The type is re-read from the database instead of trusting refresh's value, because a
    // download may have finished since then.
    mWallpaperInfo.type = FavouriteUtil.getType(mWallpaperInfo.id, mActivity);
    if (FavouriteUtil.hasDownload(mWallpaperInfo.type)) {
      setWallpaper();
    } else {
      onDownload(mWallpaperInfo.id);
    }
  }

  @Override
  public void onDownload(long id) {
    String name = getAppointName();
    DownloadRunnable refreshAction = new DownloadRunnable(mWallpaperInfo);
    // DownloadProvider.start reports whether the download began. Only then is the count bumped
    // locally and redrawn, so 12 shows as 13 at once, and the base handling runs.
    boolean ret = DownloadProvider.start(mActivity, mHandler, refreshAction,
        mWallpaperInfo.strUrlSetting, "wallpaper", name);
    if (ret) {
      ++mWallpaperInfo.downloadTimes;
      String info = mActivity.getResources().getString(R.string.content_info);
      info = String.format(info, mWallpaperInfo.downloadTimes, mWallpaperInfo.bitmapSize);
      mContentInfo.setText(info);

      super.onDownload(id);
    }
  }

  private void keepFavorite() {
    // Marks the record as not downloaded. A successful store tags it "1" and sends add_favorite; a
    // failed store clears the type and sends delete_favorite.
    mStatus = 1;
    ServerNotifyInfo info = null;
    if (FavouriteUtil.storeFavouriteWallpaper(mWallpaperInfo, mActivity)) {
      mWallpaperInfo.type = "1";
      info = new ServerNotifyInfo("add_favorite", mWallpaperInfo.id);
    } else {
      mWallpaperInfo.type = null;
      info = new ServerNotifyInfo("delete_favorite", mWallpaperInfo.id);
    }
    NetworkUtil.notifyServer(info, mActivity.getString(R.string.url_domain), mActivity);
  }

  @Override
  public void onKeepFavorite() {
    // Not downloaded means the favourite path runs. Downloaded means a delete dialog for the file
    // is offered instead; if no path is stored, it returns before refresh.
    mWallpaperInfo.type = FavouriteUtil.getType(mWallpaperInfo.id, mActivity);
    if (!FavouriteUtil.hasDownload(mWallpaperInfo.type)) {
      keepFavorite();
    } else {
      mStatus = 2;
      String fileName = FavouriteUtil.getAbsolutePath(mActivity, mWallpaperInfo.id);
      if (fileName == null) {
        return;
      }
      showDeleteDialog(fileName, mWallpaperInfo.id);
    }
    refresh();
  }

  @Override
  public String getAppointName() {
    return mWallpaperInfo == null ? null : Global.getFileNameFromUrl(
        mWallpaperInfo.strUrl, mWallpaperInfo.name, mWallpaperInfo.id);
  }

  @Override
  public boolean refresh() {
    if (mProvider == null) {
      return false;
    }

    if (!isActive()) {
      return false;
    }

    // Wraps in both directions: with 5 records, index 5 becomes 0 and -1 becomes 4. An empty list
    // returns false and leaves mWallpaperInfo as it was.
    int maxWpIndex = mProvider.size() - 1;
    if (maxWpIndex < 0) {
      return false;
    }

    if (mCurrentIndex > maxWpIndex) {
      mCurrentIndex = 0;
    }

    if (mCurrentIndex < 0) {
      mCurrentIndex = maxWpIndex;
    }

    mWallpaperInfo = mProvider.get(mCurrentIndex);
    String name = getAppointName();
    // Attaches a new DownloadRunnable for the current record, with this frame's handler, to any
    // download registered under the same file name.
    DownloadInfoManager.updateDownloadAction(name, mHandler, new DownloadRunnable(
        mWallpaperInfo));

    mWallpaperInfo.type = FavouriteUtil.getType(mWallpaperInfo.id, mActivity);

    mFrameTitle.setText(mWallpaperInfo.name);

    // 2 means downloaded and 1 means not; getOperationInfo reports this value as the status.
    if (FavouriteUtil.hasDownload(mWallpaperInfo.type)) {
      mStatus = 2;
    } else {
      mStatus = 1;
    }

    mTextViewAuthor.setText(mWallpaperInfo.author);
    mAuthorImageProvider.setImage(mImageButtonAuthor, new ImageViewHolder(mCurrentIndex,
        mWallpaperInfo.author, mWallpaperInfo.avatar), null);

    String info = mActivity.getResources().getString(R.string.content_info);
    info = String.format(info, mWallpaperInfo.downloadTimes, mWallpaperInfo.bitmapSize);
    mContentInfo.setText(info);

    super.refresh();
    return true;
  }

  @Override
  public void persistDownloadInfo(DownloadRunnable action) {
    // The tag is the record the download was started for, which may no longer be the current one
    // if the user paged away. mStatus changes only when it is the same object. A null file leaves
    // the database untouched.
    WallpaperInfo wallpaperInfo = (WallpaperInfo) action.getTag();
    if (wallpaperInfo != null) {
      File file = Global.getDownloadFile(wallpaperInfo.strUrlSetting,
          wallpaperInfo.name, wallpaperInfo.id, "wallpaper");
      boolean isCurrent = wallpaperInfo == mWallpaperInfo;
      if (file == null) {
        if (isCurrent) {
          mStatus = 1;
        }
      } else {
        if (isCurrent) {
          mStatus = 2;
        }
        FavouriteUtil.putDownloadWallpaperToDatabase(wallpaperInfo, mActivity,
            file.getAbsolutePath());
      }
    }
  }

  @Override
  public OperationInfo getOperationInfo() {
    // Returns null for a null or empty list, or before any refresh. content is always null for
    // wallpapers.
    OperationInfo info = null;
    if (mProvider == null) {
      return null;
    }

    if (mProvider.size() == 0) {
      return null;
    }

    if (mWallpaperInfo == null) {
      return null;
    }

    info = new OperationInfo();
    info.name = mWallpaperInfo.name;
    info.status = mStatus;
    info.isFavorite = FavouriteUtil.hasFavorite(mWallpaperInfo.type);
    info.contentId = mWallpaperInfo.id;
    info.content = null;
    return info;
  }

  @Override
  public void onShare() {
    OperationInfo info = getOperationInfo();
    // A contentId of 0 is treated as nothing to share.
    if (info == null || info.contentId == 0) {
      return;
    }
    int shareStringId = R.string.share_wallpaper_with_friend_msg_body;
    int tagId = R.string.share_tag;
    int miliaoStringId = R.string.share_wallpaper_with_miliao;
    WebShareActivity.SINA_TITLE_AND_URL sinaTitleAndUrl = ContentShareSender
        .wrapPicTitleAndUrlForSina(mActivity, info.contentId);

    if (shareStringId != 0) {
      String body = ContentShareSender.wrapShareContentBody(mActivity, shareStringId,
          tagId, info.contentId, info.content);
      String miliao = ContentShareSender.wrapShareContentBody(mActivity, miliaoStringId,
          0, info.contentId, info.content);
      ContentShareSender.sendByChooser(mActivity, null, body, sinaTitleAndUrl, miliao);
    }
  }

  @Override
  public void onShareWithMiliao() {
    OperationInfo info = getOperationInfo();
    if (info == null || info.contentId == 0) {
      return;
    }
    int miliaoStringId = R.string.share_wallpaper_with_miliao;
    String miliao = ContentShareSender.wrapShareContentBody(mActivity, miliaoStringId, 0,
        info.contentId, info.content);
    ContentShareSender.shareWithMiliao(mActivity, miliao);
  }

  /**
   * The old bitmap is recycled before the range check, so reused views never keep a stale image.
   * Only positions next to the current one load: with current 4, positions 3, 4 and 5 load and 7
   * stays empty.
   */
  public void getWallpaper(View view, int wpIndex) {
    ImageView imageView = (ImageView) view;
    Global.recycleBitmapOfImageView(imageView);
    if (wpIndex > (mCurrentIndex + 1) || wpIndex < (mCurrentIndex - 1)) {
      return;
    }
    WallpaperInfo wallpaperInfo = mProvider.get(wpIndex);
    ImageViewHolder holder = new ImageViewHolder(wpIndex, wallpaperInfo.name,
        wallpaperInfo.strUrlPreview, mFetchImageController);
    mWallpaperFetchController.setContentImage(imageView, wallpaperInfo, holder);
  }

  /**
   * Prefetches up to two records after wpIndex and up to two before it, stopping at either end.
   * Records typed "2" are skipped. Example: wpIndex 0 of 10 prefetches only 1 and 2.
   */
  private void prefechWallpaper(int wpIndex) {
    int nextPos = wpIndex;
    int maxWpsize = mProvider.size();
    for (int i = 0; i < 2; ++i) {
      if (++nextPos >= maxWpsize) {
        break;
      }
      WallpaperInfo wallpaperInfo = mProvider.get(nextPos);
      boolean hasDownload = "2".equals(wallpaperInfo.type);
      if (!hasDownload) {
        ImageViewHolder holder = new ImageViewHolder(nextPos, wallpaperInfo.name,
            wallpaperInfo.strUrlPreview);
        mImageProvider.prefetchImage(holder);
      }
    }

    int prePos = wpIndex;
    for (int i = 0; i < 2; ++i) {
      if (--prePos < 0) {
        break;
      }
      WallpaperInfo wallpaperInfo = mProvider.get(prePos);
      boolean hasDownload = "2".equals(wallpaperInfo.type);
      if (!hasDownload) {
        ImageViewHolder holder = new ImageViewHolder(prePos, wallpaperInfo.name,
            wallpaperInfo.strUrlPreview);
        mImageProvider.prefetchImage(holder);
      }
    }
  }

  @Override
  public int getCount() {
    return mProvider == null ? 0 : mProvider.size();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent,
      LayoutInflater inflater) {
    View view = null;
    if (convertView == null) {
      view = inflater.inflate(R.layout.content_operation_wallpaper_item, parent, false);
    } else {
      view = convertView;
    }
    getWallpaper(view, position);
    // Prefetching is limited to Wi-Fi; otherwise only the requested position is fetched.
    if (NetworkHelper.isWIFIConnected(mActivity)) {
      prefechWallpaper(position);
    }
    return view;
  }

  @Override
  public void stop(int reason) {
    Intent returnIntend = new Intent();
    // Hands the current index back to the launching activity under "index".
    returnIntend.putExtra("index", mCurrentIndex);
    mActivity.setResult(Activity.RESULT_OK, returnIntend);
    super.stop(reason);
  }
}
