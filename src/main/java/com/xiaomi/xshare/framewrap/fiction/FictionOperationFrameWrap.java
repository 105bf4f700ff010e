/*
 * Shows one book at a time from a list of FictionInfo entries and handles downloading, reading,
 * favouriting, deleting and sharing it. start picks the list and the index. refresh then resolves
 * the current book, its status and the detail views, and the operation handlers rely on that
 * state. The handlers share mStatus, which is 2 once a book is stored locally and 1 otherwise.
 * Books with resourceType 3 are handled chapter by chapter: background tasks load their chapter
 * list from the local database or from the network, and reading fetches a chapter file before the
 * external reader is launched. Other books are downloaded as one file, unzipped when needed and
 * opened by path.
 */
package com.xiaomi.xshare.framewrap.fiction;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.common.reader.JSONToBookChapter;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.downloader.DownloadProvider;
import com.xiaomi.xshare.framewrap.base.BaseOperationFrameWrap;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.network.XShareImageCacheProvider;
import com.xiaomi.xshare.reader.BookDeleteTask;
import com.xiaomi.xshare.reader.ChapterListActivity;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import com.xiaomi.xshare.reader.XShareReaderAdapter;
import com.xiaomi.xshare.util.ContentShareSender;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FictionOperationFrameWrap extends BaseOperationFrameWrap {

    /**
     * Used as the log tag when a chapter-list fetch fails in ChapterDownloadTask.
     */
    public static final String TAG = FictionOperationFrameWrap.class.getName();
    /**
     * A downloaded file with this ending is unzipped in persistDownloadInfo, and the extracted
     * path replaces the archive path.
     */
    private static final String ZIPSUFFIX = ".zip";
    private static final int R_LAYOUT_ID_FRAME = R.layout.content_operation_fiction;
    private static final int R_FRAME_ID = R.id.fiction_operation_frame;
    private static final int R_FRAME_TITLE_ID = 0;
    /**
     * One listener instance is shared, so each enableRead call attaches the same object and does
     * not allocate a new one.
     */
    private ShowChaptersListener showChaptersListener;
    /**
     * Null means the list has not been fetched yet for the current book, and an empty list means
     * the fetch failed. refresh resets it to null only when the current book object changes.
     */
    private ArrayList<Chapter> mNewChapters; //存储从网上读取到的章节
    /**
     * When this is still null at start, it is taken from the application's own-resource list and
     * mIsMyResource is set. That flag makes onDelete also remove the deleted entry from this list.
     */
    protected ArrayList<FictionInfo> mProvider;
    /**
     * Reassigned by refresh from mProvider at mCurrentIndex. Most handlers dereference it without
     * a null check, so they assume refresh has run on a non-empty list.
     */
    protected FictionInfo mFictionInfo;
    private ReaderDatabaseAdapter mReaderAdapter;
    /**
     * Loads a cover from coverUrl when no local cover file exists for the book.
     */
    private XShareBufferedImageProvider mBookCoverImageProvider;

    public FictionOperationFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID, OperationType.FICTION);
        mReaderAdapter = new ReaderDatabaseAdapter(activity);
        showChaptersListener = new ShowChaptersListener();
        mBookCoverImageProvider = new XShareBufferedImageProvider(activity,
                0, "book_covers", false);
    }

    /**
     * A non-null tag must be an Integer, since it is cast directly to the index. The provider is
     * resolved only while it is still null, so a list assigned earlier is kept.
     */
    @Override
    public void start(IFrameWrap.FrameTransInfo transInfo) {
        if (transInfo.tag != null) {
            mCurrentIndex = (Integer) transInfo.tag;
        }

        if (mProvider == null) {
            ContentApplication app = (ContentApplication) mActivity.getApplicationContext();
            mProvider = app.getFictionMyResourceProvider();
            mIsMyResource = true;
        }

        super.start(transInfo);
    }

    /**
     * Reads the stored path of the downloaded book, and a null path ends the call without
     * feedback. A missing file shows the corruption toast. If the reader intent can be resolved,
     * the fiction record is updated and the reader is started with id, type and path. Otherwise
     * the install dialog is shown.
     */
    private void readBook() {
        String bookPath = FavouriteUtil.getDownloadFictionPath(mActivity, mFictionInfo.id);
        if (bookPath != null) {
            File bookFile = new File(bookPath);
            if (!bookFile.exists()) {
                Toast.makeText(mActivity,
                        mActivity.getResources().getString(R.string.file_download_corrupt),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (Helper.isIntentAvailable(mActivity, "com.xiaomi.reader.READER")) {
                    FavouriteUtil.updateFiction(mFictionInfo, mActivity);
                    Intent intent = new Intent("com.xiaomi.reader.READER");
                    intent.putExtra("book_id", mFictionInfo.id);
                    intent.putExtra("book_type", mFictionInfo.resourceType);
                    intent.putExtra("book_path", bookPath);
                    mActivity.startActivity(intent);
                } else {
                    XShareReaderAdapter.getInstallDialog(mActivity).show();
                }
            }
        }
    }

    /**
     * Handles the main operation button. The type is re-read from the database because the
     * download state may have changed since the last refresh.
     */
    @Override
    public void onOperation() {
        if ((mProvider == null) || (mFictionInfo == null)) {
            return;
        }
        // get the fiction type from database
        mFictionInfo.type = FavouriteUtil.getFictionType(mFictionInfo.id, mActivity);
        // For chapter-based books, a stored book (status 2) opens through ReadTask. Otherwise the
        // network chapter list decides: null shows an updating toast, empty shows an error toast,
        // and a filled list starts the chapter download.
        if (mFictionInfo.resourceType == 3) {
            if (mStatus == 2) {
                // disableRead keeps the operation views disabled while ChapterLoadTask runs, so
                // chapters is normally loaded by the time this is reached.
                new ReadTask().execute(mFictionInfo.chapters);
            } else {
                if (mNewChapters == null) {
                    Toast.makeText(mActivity, R.string.chapter_updating, Toast.LENGTH_SHORT).show();
                } else if (mNewChapters.size() == 0) {
                    Toast.makeText(mActivity,
                            R.string.chapter_update_error, Toast.LENGTH_SHORT).show();
                } else {
                    new LianZaiFileDownloadTask().execute(mNewChapters);
                }
            }
        } else {
            // normal logic
            if (!FavouriteUtil.hasDownload(mFictionInfo.type)) {
                // if file not downloaded, download it
                onDownload(mFictionInfo.id);
            } else {
                readBook();
            }
        }
    }

    /**
     * Starts the download under the name from getAppointName in the "fiction" category. Only when
     * the start is accepted does the visible counter go up before the base handler runs; for
     * example, downloadTimes 41 becomes 42 and is shown with the size in the content_info format.
     */
    @Override
    public void onDownload(long id) {
        String appointName = getAppointName();
        boolean ret = DownloadProvider.start(mActivity, mHandler,
                mRefreshAction, mFictionInfo.strUrl, "fiction", appointName);
        if (ret) {
            ++mFictionInfo.downloadTimes;
            String tempInfo = mActivity.getResources().getString(R.string.content_info);
            tempInfo = String.format(tempInfo, mFictionInfo.downloadTimes, mFictionInfo.size);
            mContentInfo.setText(tempInfo);
            super.onDownload(id);
        }
    }

    /**
     * The result of storeFavouriteFiction decides the new state. True sets type "1" and sends
     * add_favorite, and false clears the type and sends delete_favorite, so the server is told in
     * both cases. This path is taken only for books that are not downloaded, which is why the
     * status is 1.
     */
    private void keepFavorite() {
        mStatus = 1;
        ServerNotifyInfo info;
        if (FavouriteUtil.storeFavouriteFiction(mFictionInfo, mActivity)) {
            mFictionInfo.type = "1";
            info = new ServerNotifyInfo("add_favorite", mFictionInfo.id);
        } else {
            mFictionInfo.type = null;
            info = new ServerNotifyInfo("delete_favorite", mFictionInfo.id);
        }
        NetworkUtil.notifyServer(info, mActivity.getString(R.string.url_domain), mActivity);
    }

    /**
     * A downloaded book goes through the delete dialog instead of a plain toggle. The refresh at
     * the end runs in both branches and recomputes mStatus from the type stored in the database.
     */
    @Override
    public void onKeepFavorite() {
        mFictionInfo.type = FavouriteUtil.getFictionType(mFictionInfo.id, mActivity);
        if (!FavouriteUtil.hasDownload(mFictionInfo.type)) {
            // not downloaded, toggle favorite
            keepFavorite();
        } else {
            // remove from download, add to favorite or not
            mStatus = 2;
            String downloadName = FavouriteUtil.getDownloadFictionPath(mActivity, mFictionInfo.id);
            showDeleteDialog(downloadName, mFictionInfo.id);
        }

        refresh();
    }

    /**
     * The provider entry is removed only for the own-resource list. refresh then wraps
     * mCurrentIndex if the list has shrunk below it.
     */
    @Override
    public void onDelete(File file, long id) {
        // delete file logic
        if (mIsMyResource == true) {
            mProvider.remove(mFictionInfo);
        }
        // Bookmarks keyed by file path are cleared here only for books whose resourceType is not
        // 3.
        if (mFictionInfo.resourceType != 3) {
            mReaderAdapter.deleteBookmarks(file.getAbsolutePath());
        }
        new BookDeleteTask(mActivity,
                mFictionInfo.id, file.getAbsolutePath(), true).execute();

        ServerNotifyInfo info = new ServerNotifyInfo("delete_download", mFictionInfo.id);
        NetworkUtil.notifyServer(info, mActivity.getString(R.string.url_domain), mActivity);

        // delete logic
        mStatus = 1;
    }

    /**
     * Builds the file name from the URL, name and id, or returns null when there is no current
     * book. The same name is used to start the download and to register the download action in
     * refresh, so both calls find the same entry.
     */
    @Override
    public String getAppointName() {
        return (mFictionInfo == null) ? null : Global.getFileNameFromUrl(mFictionInfo.strUrl,
                mFictionInfo.name, mFictionInfo.id);
    }

    /**
     * Returns false without touching any view when there is no list, the frame is inactive or the
     * list is empty. On success it updates the current book, its status and every detail view.
     */
    @Override
    public boolean refresh() {
        if (mProvider == null) {
            return false;
        }
        // check the visibility
        if (!isActive()) {
            return false;
        }

        int size = mProvider.size();
        final int maxFtIndex = size - 1;
        if (maxFtIndex < 0) {
            return false;
        }
        // The index wraps at both ends: with 5 books, index 5 becomes 0 and index -1 becomes 4.
        if (mCurrentIndex > maxFtIndex) {
            mCurrentIndex = 0;
        }
        if (mCurrentIndex < 0) {
            mCurrentIndex = maxFtIndex;
        }
        FictionInfo previous = mFictionInfo;
        mFictionInfo = mProvider.get(mCurrentIndex);
        // Comparing by reference keeps already fetched chapters when the same book is refreshed,
        // so ChapterDownloadTask is not started again.
        if (mFictionInfo != previous) {
            mNewChapters = null;
        }
        String appointName = getAppointName();
        // Binds any download running under this file name to a runnable for the current book.
        DownloadInfoManager.updateDownloadAction(appointName, mHandler,
                new DownloadRunnable(mFictionInfo));
        // get the fiction type from database
        mFictionInfo.type = FavouriteUtil.getFictionType(mFictionInfo.id, mActivity);
        mFrameTitle.setText(mFictionInfo.name);
        // mStatus follows the stored type, so every later branch on 1 or 2 reflects the database
        // state read here.
        if (FavouriteUtil.hasDownload(mFictionInfo.type)) {
            mStatus = 2;
        } else {
            mStatus = 1;
        }

        mTextViewAuthor.setText(mFictionInfo.author);
        mAuthorImageProvider.setImage(mImageButtonAuthor, new ImageViewHolder(
                mCurrentIndex, mFictionInfo.author, mFictionInfo.avatar), null);
        setFictionDetail();
        super.refresh();

        return true;
    }

    /**
     * Depends on mFictionInfo and mStatus from refresh. Chapter-based books hide the
     * download-count line and show the latest-update, online-read and chapter views. Other books
     * show the count and size.
     */
    public void setFictionDetail() {

        if (mFictionInfo.resourceType == 3) {
            mContentInfo.setVisibility(View.INVISIBLE);
        } else {
            String tempInfo = mActivity.getResources().getString(R.string.content_info);
            tempInfo = String.format(tempInfo, mFictionInfo.downloadTimes, mFictionInfo.size);
            mContentInfo.setText(tempInfo);
        }

        setBookCover();
        String author = null;
        // An empty or missing original author falls back to a fixed resource string, so the first
        // line of the basic info is never blank.
        if (mFictionInfo.original_author == null ||
                mFictionInfo.original_author.length() == 0) {
            author = mActivity.getResources().getString(R.string.fiction_no_original_author);
        } else {
            author = mFictionInfo.original_author;
        }
        String authorString = mActivity.getString(R.string.ficiton_detail_original_author, author);
        String categoryString = mActivity.getString(R.string.book_category, mFictionInfo.category);
        TextView basicInfo = (TextView) mActivity.findViewById(R.id.fiction_basic_info);
        basicInfo.setText(authorString + "\n" + categoryString);

        if (mFictionInfo.resourceType == 3) {
            TextView updateView = (TextView) mActivity.findViewById(R.id.latest_update);
            String chapter = mFictionInfo.latestChapterTitle == null ? "" :
                mFictionInfo.latestChapterTitle;
            updateView.setText(mActivity.getString(R.string.latest_update_chapters, chapter));
            updateView.setVisibility(View.VISIBLE);

            TextView onlineRead = (TextView) mActivity.findViewById(R.id.online_read);
            onlineRead.setVisibility(View.VISIBLE);
            onlineRead.setOnClickListener(new OnlineReadListener());

            mActivity.findViewById(R.id.chapter_layout).setVisibility(View.VISIBLE);
            // The chapter list is loaded only once per book. A stored book (status 2) loads from
            // the database while chapters is null, and any other book fetches from the network
            // while mNewChapters is null. The controls are enabled only when the chosen list has
            // entries.
            if (mStatus == 2) {
                if (mFictionInfo.chapters == null) {
                    disableRead();
                    new ChapterLoadTask().execute(mFictionInfo);
                } else if (mFictionInfo.chapters.size() > 0) {
                    enableRead();
                }
            } else {
                if (mNewChapters == null) {
                    disableRead();
                    new ChapterDownloadTask().execute(mFictionInfo);
                } else if (mNewChapters.size() > 0) {
                    enableRead();
                }
            }
        }
        TextView abstractView = (TextView) mActivity.findViewById(R.id.book_abstract);
        // Falls back to the book name when no content preview is present.
        abstractView.setText(TextUtils.isEmpty(mFictionInfo.contentPreview) ?
                mFictionInfo.name : mFictionInfo.contentPreview);
    }

    /**
     * Picks the cover in three steps: a local cover file for the id, then the remote coverUrl
     * through the image provider, then the default drawable with the name written over it. Any
     * exception during these steps also ends in the default cover.
     */
    private void setBookCover() {
        ImageView coverView =(ImageView)mActivity.findViewById(R.id.book_cover);
        TextView coverTextView = (TextView)mActivity.findViewById(R.id.cover_name);
        try {
            String coverPath = Helper.getBookCoverUrl(mFictionInfo.id);
            File coverFile = new File(coverPath);
            if (coverFile.exists()) {
                coverView.setImageDrawable(Drawable.createFromPath(coverPath));
                coverTextView.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(mFictionInfo.coverUrl)) {
                mBookCoverImageProvider.setImage(coverView, new ImageViewHolder(
                        mCurrentIndex, mFictionInfo.name, mFictionInfo.coverUrl), null);
                coverTextView.setVisibility(View.GONE);
            } else {
                coverView.setImageResource(R.drawable.cover);
                coverTextView.setVisibility(View.VISIBLE);
                coverTextView.setText(mFictionInfo.name);
            }
        } catch (Exception e) {
            coverView.setImageResource(R.drawable.cover);
            coverTextView.setVisibility(View.VISIBLE);
            coverTextView.setText(mFictionInfo.name);
        }
    }

    /**
     * Enables the chapter view, online-read and operation views and attaches the shared listener.
     * The latest-update line then shows the title of the last entry in the list that matches the
     * status. For example, with 120 stored chapters it shows entry 119.
     */
    private void enableRead() {
        View chapter = mActivity.findViewById(R.id.chapter_content);
        chapter.setEnabled(true);
        chapter.setOnClickListener(showChaptersListener);
        TextView onlineRead = (TextView) mActivity.findViewById(R.id.online_read);
        onlineRead.setEnabled(true);
        mTextViewOperationApply.setEnabled(true);
        mTextViewOperation.setEnabled(true);

        TextView latestUpdate = (TextView) mActivity.findViewById(R.id.latest_update);
        if (mStatus == 2 && mFictionInfo.chapters.size() > 0) {
            Chapter lastChapter = mFictionInfo.chapters.get(mFictionInfo.chapters.size() - 1);
            latestUpdate.setText(mActivity.getString(
                    R.string.latest_update_chapters, lastChapter.title));
        } else if (mStatus == 1 && mNewChapters.size() > 0) {
            Chapter lastChapter = mNewChapters.get(mNewChapters.size() - 1);
            latestUpdate.setText(mActivity.getString(
                    R.string.latest_update_chapters, lastChapter.title));
        }
    }

    /**
     * Removing the listener as well as disabling the view means taps on the chapter area do
     * nothing while a list is loading.
     */
    private void disableRead() {
        View chapter = mActivity.findViewById(R.id.chapter_content);
        chapter.setOnClickListener(null);
        chapter.setEnabled(false);
        TextView onlineRead  = (TextView) mActivity.findViewById(R.id.online_read);
        onlineRead.setEnabled(false);
        mTextViewOperation.setEnabled(false);
        mTextViewOperationApply.setEnabled(false);
    }

    /**
     * Locates the finished download for the current book, and a null file leaves the status at 1.
     * A zip archive is extracted next to itself. If extraction returns null, a toast is shown, the
     * status stays 1 and nothing is recorded. Otherwise the final path, extracted or not, is
     * stored in the database.
     */
    @Override
    public void persistDownloadInfo(DownloadRunnable runnable) {
        File downloadFile = Global.getDownloadFile(mFictionInfo.strUrl,
                mFictionInfo.name, mFictionInfo.id, "fiction");
        if (downloadFile == null) {
            mStatus = 1;
        } else {
            mStatus = 2;
            String fileName = downloadFile.getName();
            mFictionInfo.path = downloadFile.getAbsolutePath();
            if (fileName.endsWith(ZIPSUFFIX)) {
                String destFilePath = downloadFile.getAbsolutePath();
                // Cuts the path at the last separator, so "/a/b/c.zip" yields the parent "/a/b" as
                // the extraction directory.
                int pos = destFilePath.lastIndexOf(File.separator);
                String parentPath = destFilePath.substring(0, pos);
                String destPath = NetworkUtil.unzipFiction(parentPath, downloadFile.getAbsolutePath());
                if (destPath == null) {
                    Toast.makeText(mActivity,
                            mActivity.getResources().getString(R.string.file_download_corrupt),
                            Toast.LENGTH_SHORT).show();
                    mStatus = 1;
                    return;
                } else {
                    mFictionInfo.path = destPath;
                }
            }
            FavouriteUtil.putDownloadFictionToDatabase(mFictionInfo, mActivity, mFictionInfo.path);
        }
    }

    /**
     * Returns null when there is no list, the list is empty or no book is current. The share
     * handlers treat null as nothing to share. The favourite flag is derived from the stored type.
     */
    @Override
    public OperationInfo getOperationInfo() {
        if (mProvider == null) {
            return null;
        }
        if (mProvider.size() == 0) {
            return null;
        }
        if (mFictionInfo == null) {
            return null;
        }

        OperationInfo info = new OperationInfo();
        info.name = mFictionInfo.name;
        info.status = mStatus;
        info.isFavorite = FavouriteUtil.hasFavorite(mFictionInfo.type);
        info.contentId = mFictionInfo.id;
        info.content = null;
        info.frameId = this.getId();
        return info;
    }

    @Override
    public void onShare() {
        OperationInfo info = getOperationInfo();
        // A contentId of 0 is treated like a missing book and nothing is shared.
        if (info == null || info.contentId == 0) {
            return;
        }
        final int msgId = R.string.share_fiction_with_friend_msg_body;
        final int tag = R.string.share_tag;
        final int miliao = R.string.share_fiction_with_miliao;

        // Two bodies are built from string templates with the book id and name: one with the share
        // tag for the chooser, and one from the chat template passed as the last argument. The
        // email subject stays null.
        if (msgId != 0) {
            String emailSubject = null;
            String emailBody = ContentShareSender.wrapShareContentBodyWithName(
                    mActivity, msgId, tag, info.contentId, info.content, mFictionInfo.name);
            String miliaoSubject = ContentShareSender.wrapShareContentBodyWithName(
                    mActivity, miliao, tag, info.contentId, info.content, mFictionInfo.name);

            ContentShareSender.sendByChooser(mActivity, emailSubject, emailBody, null, miliaoSubject);
        }
    }

    @Override
    public void onShareWithMiliao() {
        OperationInfo info = getOperationInfo();
        if (info == null || info.contentId == 0) {
            return;
        }
        final int msgId = R.string.share_fiction_with_miliao;
        // Tag 0 is passed, so this body is built without the share tag resource used in onShare.
        final int tag = 0;
        String miliaoBody = ContentShareSender.wrapShareContentBodyWithName(
                mActivity, msgId, tag, info.contentId, info.content, mFictionInfo.name);
        ContentShareSender.shareWithMiliao(mActivity, miliaoBody);
    }

    /**
     * AsyncTask for loading the stored chapters of a downloaded lianzai book from the database
     */
    private class ChapterLoadTask extends AsyncTask<FictionInfo, Void, Void> {
        /**
         * Swaps the list icon for the progress bar until onPostExecute swaps them back.
         */
        @Override
        protected void onPreExecute() {
            View chapter = mActivity.findViewById(R.id.chapter_content);
            ((ImageView) chapter.findViewById(R.id.list_chapters)).setVisibility(View.GONE);
            ((ProgressBar) chapter.findViewById(R.id.loading_chapters)).setVisibility(View.VISIBLE);
        }

        /**
         * Writes the loaded chapters into the passed object, which is the current book at the time
         * execute is called.
         */
        @Override
        protected Void doInBackground(FictionInfo... fictionInfos) {
            if (fictionInfos.length == 0 || fictionInfos[0] == null) {
                throw new IllegalArgumentException("the urls does not contains a valid FictionInfo instance.");
            }

            FictionInfo fictionInfo = fictionInfos[0];
            fictionInfo.chapters = mReaderAdapter.getChapters(fictionInfo.id);
            return null;
        }

        @Override
        protected void onPostExecute(Void id) {
            // Skips all view work once the activity is finishing. Reading is enabled only if the
            // current book's stored list has entries.
            if (!mActivity.isFinishing()) {
                View chapter = mActivity.findViewById(R.id.chapter_content);
                ((ProgressBar) chapter.findViewById(R.id.loading_chapters)).setVisibility(View.GONE);
                ((ImageView) chapter.findViewById(R.id.list_chapters)).setVisibility(View.VISIBLE);
                if (mFictionInfo.chapters.size() > 0) {
                    enableRead();
                }
            }
        }
    }

    /**
     * Fetches the chapter list of a book from its strUrlSetting JSON. mBook records which book
     * asked for it, so a result that arrives after the user has moved to another book can be
     * dropped.
     */
    private class ChapterDownloadTask extends AsyncTask<FictionInfo, Void, ArrayList<Chapter>> {
        private FictionInfo mBook;

        @Override
        protected void onPreExecute() {
            View chapter = mActivity.findViewById(R.id.chapter_content);
            ((ImageView) chapter.findViewById(R.id.list_chapters)).setVisibility(View.GONE);
            ((ProgressBar) chapter.findViewById(R.id.loading_chapters)).setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Chapter> doInBackground(FictionInfo... fictionInfos) {
            if (fictionInfos.length == 0 || fictionInfos[0] == null) {
                throw new IllegalArgumentException("the urls does not contains a valid FictionInfo instance.");
            }

            FictionInfo fictionInfo = fictionInfos[0];
            mBook = fictionInfo;
            ArrayList<Chapter> chapters = new ArrayList<Chapter>();
            JSONToBookChapter parser = new JSONToBookChapter(fictionInfo.id);
            // Makes at most three attempts. A null JSON response, an IOException, a JSONException
            // or an IllegalStateException moves on to the next attempt, and a successful parse
            // ends the loop. For example, if attempt 1 returns null, attempt 2 throws IOException
            // and attempt 3 parses, the list is filled on attempt 3. If all three fail, an empty
            // list is returned.
            for (int i = 0; i < 3; ++i) {
                try {
                    JSONObject setting = NetworkUtil.getJSONObjectFromURL(fictionInfo.strUrlSetting);
                    if (setting == null) {
                        continue;
                    } else {
                        parser.execute(setting, chapters, false);
                        break;
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
            return chapters;
        }

        @Override
        protected void onPostExecute(ArrayList<Chapter> chapters) {
            if (!mActivity.isFinishing()) {
                View listChapters = mActivity.findViewById(R.id.chapter_content);
                ((ProgressBar) listChapters.findViewById(R.id.loading_chapters)).setVisibility(View.GONE);
                ((ImageView) listChapters.findViewById(R.id.list_chapters)).setVisibility(View.VISIBLE);
                // The progress views are reset even for a stale result, but only a result for the
                // current book is stored.
                if (mBook != mFictionInfo) {
                    return;
                }
                // An empty list is stored as well, which stops setFictionDetail from fetching
                // again and makes onOperation show the update error.
                mNewChapters = chapters;
                if (mNewChapters.size() > 0) {
                    enableRead();
                }
            }
        }
    }

    /**
     * Hands the chapter list to ChapterListActivity through the application object, not through
     * intent extras. Status 1 uses the network list and any other status uses the stored list.
     * is_new is true unless the book is stored.
     */
    private class ShowChaptersListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ContentApplication app = (ContentApplication) mActivity.getApplication();
            if (mStatus == 1) {
                app.setChapters(mNewChapters);
            } else {
                app.setChapters(mFictionInfo.chapters);
            }

            app.setFictionInfo(mFictionInfo);
            Intent intent = new Intent(mActivity, ChapterListActivity.class);
            intent.putExtra("book_id", mFictionInfo.id);
            intent.putExtra("is_new", mStatus == 2 ? false : true);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Reads from the network list when the book is not stored (status 1), otherwise from the
     * stored chapters.
     */
    public class OnlineReadListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (mStatus == 1) {
                new ReadTask().execute(mNewChapters);
            } else {
                new ReadTask().execute(mFictionInfo.chapters);
            }
        }
    }

    /**
     * Opens the bookmarked chapter, or the first one, fetching its file when it is not on disk.
     * For a book that is not stored (status 1), it also saves the book and its chapters and sets
     * mStatus to 2 from the background thread. The progress dialog is shown only in that case.
     */
    private class ReadTask extends AsyncTask<ArrayList<Chapter>, Void, Chapter> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            if (mStatus == 1) {
                progressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources().getText(R.string.reader_buffering));
            }
        }

        @Override
        protected Chapter doInBackground(ArrayList<Chapter>... chapters) {
            Chapter returnValue = null;
            // Only the first argument is used. An empty list returns null, and onPostExecute turns
            // that into the buffering error toast.
            ArrayList<Chapter> cl = chapters[0];

            if (cl.size() == 0) {
                returnValue = null;
            } else {
                String rootPath = null;
                Chapter chapter = null;
                String filePath = null;
                int chapterIndex = 0;
                String remoteFileUrl = null;
                Bookmark bookmark = mReaderAdapter.getCurrentBookMark(mFictionInfo.id);

                rootPath = Helper.createLianZaiRootDir(mFictionInfo);
                if (bookmark == null){
                    chapter = cl.get(0);
                    chapterIndex = chapter.chapterIndex;
                    remoteFileUrl = chapter.remoteUrl;
                } else {
                    int index;
                    chapterIndex = bookmark.chapterIndex;
                    // Searches linearly for the bookmarked chapterIndex. If it is not found, the
                    // bookmark is deleted and reading starts at entry 0. For example, with a
                    // bookmark at chapter 7 and chapters 1 to 5, index reaches 5, which equals the
                    // size, so the fallback is taken.
                    for (index = 0; index < cl.size(); ++index) {
                        if (cl.get(index).chapterIndex == chapterIndex) {
                            break;
                        }
                    }
                    if (index >= cl.size()) {
                        mReaderAdapter.deleteBookmarks(bookmark.path);
                        index = 0;
                    }
                    chapter = cl.get(index);
                    chapterIndex = chapter.chapterIndex;
                    remoteFileUrl = chapter.remoteUrl;
                }

                filePath = Helper.getBookChapterFilePath(mFictionInfo, chapterIndex);

                File chapterFile = new File(filePath);
                // An IOException returns null before anything is stored, so a failed first read
                // leaves the book unstored.
                if (!chapterFile.exists()) {
                    try {
                        NetworkHelper.fetchFile(remoteFileUrl, filePath);
                    } catch (IOException e) {
                        return returnValue;
                    }
                }

                // This runs only on the first read of a book that is not stored. It records the
                // root directory and chapters, adds the chapters to the database and reports
                // add_download to the server.
                if (mStatus == 1) {
                    mFictionInfo.path = rootPath;
                    mFictionInfo.chapters = cl;
                    FavouriteUtil.putDownloadFictionToDatabase(mFictionInfo, mActivity, rootPath);
                    mReaderAdapter.addChapters(cl);
                    mStatus = 2;
                    ServerNotifyInfo info =
                            new ServerNotifyInfo("add_download", mFictionInfo.id);
                    NetworkUtil.notifyServer(info, mActivity.getString(R.string.url_domain), mActivity);
                }

                returnValue = chapter;
                // The local file path travels on the returned chapter so onPostExecute can pass it
                // to the reader.
                returnValue.filePath = filePath;
            }

            return returnValue;
        }

        /**
         * Dismisses the dialog if one was shown. On success, a missing cover is moved from the
         * image cache to the cover root as "<id>.jpg", which is where setBookCover looks first.
         * The reader is then started with book id, type, chapter index and file path.
         */
        @Override
        protected void onPostExecute(Chapter result) {
            if (!mActivity.isFinishing()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (result != null) {
                    if (!Helper.isBookCoverExist(mFictionInfo.id)) {
                        XShareImageCacheProvider.instance().moveFictionCover(
                                mFictionInfo.coverUrl, Helper.getBookCoverRoot(),
                                mFictionInfo.id + ".jpg");
                    }
                    if (Helper.isIntentAvailable(mActivity, "com.xiaomi.reader.READER")) {
                        Intent intent = null;
                        intent = new Intent("com.xiaomi.reader.READER");
                        intent.putExtra("book_id", result.bookId);
                        intent.putExtra("book_type", mFictionInfo.resourceType);
                        intent.putExtra("chapter_index", result.chapterIndex);
                        intent.putExtra("book_path", result.filePath);
                        mActivity.startActivity(intent);
                    } else {
                        XShareReaderAdapter.getInstallDialog(mActivity).show();
                    }
                } else {
                    Toast.makeText(mActivity, R.string.reader_buffering_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Downloads the first chapter of the list, then hands the whole list to
     * NetworkUtil.startDownloadLianZaiBook for the remaining chapters and records the book. Until
     * onPostExecute runs, the operation view stays disabled and mIsDownloading is set.
     */
    private class LianZaiFileDownloadTask extends AsyncTask<ArrayList<Chapter>, Void, Integer> {
        private FictionInfo mBook;

        @Override
        public void onPreExecute() {
            mTextViewOperation.setEnabled(false);
            mIsDownloading = true;
            // Capturing the book on the UI thread means the background work keeps using the book
            // shown at start, even if refresh later changes mFictionInfo.
            mBook = mFictionInfo;
            Toast.makeText(mActivity, R.string.reader_downloading, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Integer doInBackground(ArrayList<Chapter>... chapters) {
            ArrayList<Chapter> cl = chapters[0];
            Integer ret = 0;
            if (cl.size() > 0) {
                Chapter chapter = cl.get(0);
                int chapterIndex = chapter.chapterIndex;
                String remoteFileUrl = chapter.remoteUrl;

                String filePath =  Helper.getBookChapterFilePath(mBook, chapterIndex);
                String rootPath = Helper.createLianZaiRootDir(mBook);

                File chapterFile = new File(filePath);
                // A chapter file already on disk counts as success and is not fetched again.
                boolean isSucc = chapterFile.isFile();

                // only a chapter that is not stored yet is fetched; the rest is downloaded in the background
                if (!isSucc) {
                    // The loop runs exactly once, so a failed fetch is not retried here. The
                    // background download of the remaining chapters starts only once the first
                    // chapter is on disk.
                    for (int j = 0; j < 1; ++j) {
                        try {
                            NetworkHelper.fetchFile(remoteFileUrl, filePath);
                            isSucc = true;
                            break;
                        } catch (IOException e) {
                            // try again
                        }
                    }
                }

                // On failure the root directory is deleted, which java.io.File does only when the
                // directory is empty.
                if (isSucc) {
                    NetworkUtil.startDownloadLianZaiBook(
                        mActivity.getApplicationContext(), mBook, cl, chapterIndex);
                    mBook.path = rootPath;
                    mBook.chapters = cl;
                    FavouriteUtil.putDownloadFictionToDatabase(mBook, mActivity, rootPath);
                    mReaderAdapter.addChapters(cl);
                    // The result is 1 on success and 0 for an empty list or a failed fetch.
                    ret = 1;
                } else {
                    new File(rootPath).delete();
                }
            }

            return ret;
        }

        /**
         * Re-enables the operation view and refreshes, which re-reads the stored type so the
         * status reflects the new download. On success it reports add_download and increments the
         * counter of the book current at that moment. Otherwise it shows the buffering error
         * toast.
         */
        @Override
        protected void onPostExecute(Integer bufferedChaptersCount) {
            mTextViewOperation.setEnabled(true);
            refresh();

            if (bufferedChaptersCount > 0) {
                ServerNotifyInfo info = new ServerNotifyInfo("add_download", mFictionInfo.id);
                NetworkUtil.notifyServer(info, mActivity.getString(R.string.url_domain), mActivity);
                ++mFictionInfo.downloadTimes;
            } else {
                Toast.makeText(mActivity, R.string.reader_buffering_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
