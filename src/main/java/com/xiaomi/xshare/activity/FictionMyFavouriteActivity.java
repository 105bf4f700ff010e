/*
 * Shows the user's favourite fictions in a list and lets them open, unfavourite, delete or
 * batch-download entries. The list adapter puts a batch-download bar at row 0, so each listener
 * subtracts one from the row position before indexing mProvider. BatchDownloadManager switches the
 * list into a checkbox mode and records the chosen indices. On confirm it starts each selected
 * download, either as one file or as a chapter fetch on a runnable. Downloads in progress are
 * tracked in mCurrentDownloads until a RefreshAction fires. That action writes the finished file
 * to the database and redraws the list.
 */
package com.xiaomi.xshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.common.reader.JSONToBookChapter;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.downloader.DownloadProvider;
import com.xiaomi.xshare.downloader.StatusRunnable;
import com.xiaomi.xshare.framewrap.fiction.FictionBatchDownloadController;
import com.xiaomi.xshare.framewrap.fiction.FictionHelper;
import com.xiaomi.xshare.framewrap.helper.BottomCommitController;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import com.xiaomi.xshare.reader.XShareReaderAdapter;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FictionMyFavouriteActivity extends Activity {
    private ListView mListViewFiction;
    /**
     * Backing list shared by the adapter, every click listener and the batch selection; selection
     * indices are indices into this list, not list-view positions.
     */
    private ArrayList<FictionInfo> mProvider;
    private View.OnClickListener mDeleteClickListener;
    private View.OnClickListener mFavouriteClickListener;
    private ArrayAdapter<FictionInfo> mAdapter;
    /**
     * Never assigned, so it stays 0 (View.VISIBLE) when handed to the batch download controller.
     */
    private int mHintVisibility;
    private FictionBatchDownloadController mBatchDownloadController;
    private BatchDownloadManager mBatchDownloadManager;
    private BottomCommitController mBottomCommitController;
    private LinearLayout mFoot;
    /**
     * These resource ids act both as the labels set on the operation bar and as the strings
     * compared in onOperationClick to decide which action was tapped.
     */
    private final int SELECT_ALL = R.string.select_all;
    private final int SELECT_REVERSE = R.string.select_reverse;
    private final int DOWNLOAD_BATCH = R.string.download_batch;
    private final int DOWNLOAD_BATCH_BG = R.drawable.batch_download_bg;
    private final int DOWNLOAD_BATCH_TEXT_COLOR = Color.BLACK;
    private final int DOWNLOAD_BATCH_SELECT_TEXT_COLOR = Color.BLUE;
    private final int DOWNLOAD_BATCH_GRAVITY = Gravity.CENTER;
    private final int DOWNLOAD_SELECT_GRAVITY = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    private static final int R_BOTTOM_COMMIT_ID = R.id.bottom_commit_item_id;
    public static final String TAG = "com.xiaomi.xshare.FictionMyResourcePreviewFrameWrap";
    private TextView localBooksCount;
    protected Handler mHandler;
    private ReaderDatabaseAdapter mReaderAdapter;
    /**
     * Fictions this screen believes are downloading; filled by doDownload and isDownloading and
     * drained by persistDownloadInfo when a RefreshAction runs.
     */
    private ArrayList<FictionInfo> mCurrentDownloads;
    private XShareBufferedImageProvider mBookCoverImageProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_favourite_fiction);
        Global.initializeEnvironmentSyn(this);
        mListViewFiction = (ListView) findViewById(R.id.sub_fiction_myresource_list_view);
        mCurrentDownloads = new ArrayList<FictionInfo>();
        mProvider = new ArrayList<FictionInfo>();
        // The "1" argument is passed through to FavouriteUtil; the list it fills is the one handed
        // to the adapter on the next line, so the two stay the same object.
        FavouriteUtil.getFavouriteFiction(this, mProvider, "1");
        mAdapter = new FictionAdapter(this, R.layout.fiction_preview_item, mProvider);
        mListViewFiction.setAdapter(mAdapter);
        mListViewFiction.setOnItemClickListener(new ListItemClickListener());
        mFavouriteClickListener = new OnFavouriteClickListener();
        mDeleteClickListener = new OnDeleteClickListener();
        // Created before initializeView and initializeBottomCommit because both install listeners
        // that call into this manager.
        mBatchDownloadManager = new BatchDownloadManager();
        initializeView(mListViewFiction);
        initializeBottomCommit(findViewById(R.id.bottom_commit_item_id));
        mFoot = (LinearLayout) findViewById(R.id.fictions_activity_foot);
        iniFictionsActivityFoot(mFoot);
        ((TextView) findViewById(R.id.my_fictions)).setText(R.string.my_collection);
        TextView onlineBooks = ((TextView) findViewById(R.id.go_to_online_bookstore));
        onlineBooks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The caller's "online_local_leaf" extra, default false, is forwarded as the flag
                // that decides whether this screen is finished when the bookstore opens.
                boolean finish = getIntent().getBooleanExtra("online_local_leaf", false);
                XShareReaderAdapter.startXShareActivity(FictionMyFavouriteActivity.this, "com.xiaomi.xshare", "com.xiaomi.xshare.fiction.online",
                        finish, true);
            }
        });
        localBooksCount = (TextView) findViewById(R.id.my_fictions_count);
        // Used to post RefreshAction callbacks from the download layer.
        mHandler = new Handler();
        mReaderAdapter = new ReaderDatabaseAdapter(this);
        mBookCoverImageProvider = new XShareBufferedImageProvider(this, 0, "book_covers", false);

    }

    /**
     * Builds the controller behind the row-0 operation bar; the label tapped decides the action,
     * and any label other than the batch or select-all text falls through to the reverse-selection
     * branch.
     */
    public void initializeView(ListView listView) {
        mBatchDownloadController = new FictionBatchDownloadController(DOWNLOAD_BATCH, DOWNLOAD_BATCH_TEXT_COLOR, DOWNLOAD_BATCH_BG,
                DOWNLOAD_BATCH_GRAVITY, mHintVisibility, new FictionBatchDownloadController.OnOperationClickListener() {

                    @Override
                    public void onOperationClick(View view, String selection) {
                        if (selection != null) {
                            if (selection.equals(getString(DOWNLOAD_BATCH))) {
                                mBatchDownloadManager.enterBatchDownloadMode();
                            } else if (selection.equals(getString(SELECT_ALL))) {
                                mBatchDownloadManager.batchSelectAll();
                            } else {
                                mBatchDownloadManager.batchSelectReverse();
                            }
                        }
                    }

                });
    }

    /**
     * Wires the bottom confirm bar: cancel leaves batch mode without downloading, confirm runs
     * startBatchDownload, which also leaves the mode once downloads start.
     */
    public void initializeBottomCommit(View view) {
        mBottomCommitController = new BottomCommitController(view, new BottomCommitController.OnActionClickListener() {

            @Override
            public void onCommitCancel() {
                mBatchDownloadManager.leaveBatchDownloadMode();
            }

            @Override
            public void onCommitDo() {
                mBatchDownloadManager.startBatchDownload();
            }
        });
    }

    /**
     * Builds the work for a serialised (chapter-based) fiction: fetch its chapter list, store it,
     * then hand the chapters to the download layer.
     */
    private Runnable getDownloadRunnable(final FictionInfo info) {
        return new Runnable() {
            @Override
            public void run() {
                ArrayList<Chapter> chapters = new ArrayList<Chapter>();
                JSONToBookChapter converter = new JSONToBookChapter(info.id);
                // Up to three attempts; a null JSON object or any of the caught exceptions just
                // moves on to the next attempt, and the first successful parse ends the loop.
                for (int i = 0; i < 3; i++) {
                    try {
                        JSONObject mainJSON = NetworkUtil.getJSONObjectFromURL(info.strUrlSetting);

                        if (mainJSON != null) {
                            converter.execute(mainJSON, chapters, false);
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

                // If every attempt failed or the book listed no chapters, nothing is written and
                // no download starts.
                if (0 != chapters.size()) {
                    String fictionRoot = Helper.createLianZaiRootDir(info);
                    ReaderDatabaseAdapter mReaderAdapter = new ReaderDatabaseAdapter(FictionMyFavouriteActivity.this);
                    // Chapters are attached to the record before it is written so the database
                    // entry and the chapter rows describe the same list.
                    info.chapters = chapters;
                    FavouriteUtil.putDownloadFictionToDatabase(info, FictionMyFavouriteActivity.this, fictionRoot);
                    mReaderAdapter.addChapters(chapters);
                    NetworkUtil.startDownloadLianZaiBook(FictionMyFavouriteActivity.this.getApplicationContext(), info, chapters, -1);
                }
            }
        };
    }

    /**
     * A row can be ticked only when FavouriteUtil does not report its type as downloaded and it is
     * not already downloading; isDownloading may register a refresh callback as a side effect.
     */
    public boolean isEnableInSelectMode(FictionInfo fictionRecord) {
        return !FavouriteUtil.hasDownload(fictionRecord.type) && !isDownloading(fictionRecord);
    }

    /**
     * Checks the local tracking list first by id, then asks DownloadInfoManager about the file
     * name derived from the record's URL, name and id.
     */
    private boolean isDownloading(FictionInfo fictionRecord) {
        for (FictionInfo info : mCurrentDownloads) {
            if (fictionRecord.id == info.id) {
                return true;
            }
        }

        String appointName = Global.getFileNameFromUrl(fictionRecord.strUrl, fictionRecord.name, fictionRecord.id);
        // A download started elsewhere is adopted here: the record is tracked and a RefreshAction
        // is attached so its completion is persisted and the row redrawn.
        if (DownloadInfoManager.isDownloading(appointName)) {
            mCurrentDownloads.add(fictionRecord);
            DownloadInfoManager.updateDownloadAction(appointName, mHandler, new RefreshAction(appointName));
            return true;
        }
        return false;
    }

    /**
     * Holds the batch-select state: whether the mode is on, the set of chosen list indices, and
     * how many rows could be chosen when the mode was entered.
     */
    private class BatchDownloadManager {
        private final long MEGA = 1024 * 1024;
        /**
         * Space budget per selected item for the free-space warning, 5 MiB each.
         */
        private final long BYTES_PER_MUSIC = 5 * MEGA;
        private boolean mIsBathDownloadMode = false;
        /**
         * A set, so ticking the same row twice keeps one entry.
         */
        private HashSet<Integer> mPositionToDownload = new HashSet<Integer>();
        private int mSelectableCount = 0;

        public boolean isBatchSelectMode() {
            return mIsBathDownloadMode;
        }

        public boolean isPositionSelected(int pos) {
            return mPositionToDownload.contains(pos);
        }

        /**
         * Hides the footer tabs, shows the confirm bar, relabels the operation bar as select-all
         * and swaps the row click handler for the checkbox toggler.
         */
        public void enterBatchDownloadMode() {
            mIsBathDownloadMode = true;
            setTabsVisibility(View.GONE);
            mBottomCommitController.show();
            mBottomCommitController.setCommitDoText(getString(R.string.confirm));
            mBatchDownloadController.setOperationStyle(SELECT_ALL, DOWNLOAD_BATCH_SELECT_TEXT_COLOR, 0, DOWNLOAD_SELECT_GRAVITY);
            mPositionToDownload.clear();
            // Null records and rows that are downloaded or downloading are excluded. For example,
            // 5 favourites with 2 downloaded give mSelectableCount 3, which updateBatchSelect
            // compares against the selection size.
            int unSelectableCount = 0;
            for (FictionInfo fictionInfo : mProvider) {
                if (fictionInfo == null || !isEnableInSelectMode(fictionInfo)) {
                    unSelectableCount++;
                }
            }
            mSelectableCount = mProvider.size() - unSelectableCount;
            mListViewFiction.setOnItemClickListener(new OnFictionClickInSelectModeListener());
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Restores the normal footer, bar label and click handler and clears the selection, so
         * anything not yet started is discarded.
         */
        public void leaveBatchDownloadMode() {
            mIsBathDownloadMode = false;
            setTabsVisibility(View.VISIBLE);
            mBottomCommitController.hide();
            mBatchDownloadController.setOperationStyle(DOWNLOAD_BATCH, DOWNLOAD_BATCH_TEXT_COLOR, DOWNLOAD_BATCH_BG, DOWNLOAD_BATCH_GRAVITY);
            mPositionToDownload.clear();
            mSelectableCount = 0;
            mListViewFiction.setOnItemClickListener(new ListItemClickListener());
            mAdapter.notifyDataSetChanged();
        }

        private void setTabsVisibility(int visibility) {
            mFoot.setVisibility(visibility);
        }

        /**
         * Recomputes the bar label and confirm button from the selection size. With 3 selectable
         * rows: 0 chosen shows plain confirm, disabled; 2 chosen shows the counted confirm text,
         * enabled; all 3 flip the bar to the reverse label.
         */
        public void updateBatchSelect() {
            if (mPositionToDownload.size() < mSelectableCount) {
                mBatchDownloadController.setOperationStyle(SELECT_ALL, DOWNLOAD_BATCH_SELECT_TEXT_COLOR, 0, DOWNLOAD_SELECT_GRAVITY);
                if (mPositionToDownload.isEmpty()) {
                    mBottomCommitController.setCommitDoText(getString(R.string.confirm));
                    mBottomCommitController.setCommitDoEnable(false);
                } else {
                    String confirmWithCount = getString(R.string.commit_to_download, mPositionToDownload.size());
                    mBottomCommitController.setCommitDoText(confirmWithCount);
                    mBottomCommitController.setCommitDoEnable(true);
                }
            } else {
                mBatchDownloadController.setOperationStyle(SELECT_REVERSE, DOWNLOAD_BATCH_SELECT_TEXT_COLOR, 0, DOWNLOAD_SELECT_GRAVITY);
                String confirmWithCount = getString(R.string.commit_to_download, mPositionToDownload.size());
                mBottomCommitController.setCommitDoText(confirmWithCount);
                mBottomCommitController.setCommitDoEnable(true);
            }
            // Redraws every row so checkboxes match mPositionToDownload.
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Does nothing with an empty selection; otherwise checks free storage before starting.
         */
        public void startBatchDownload() {
            final int count = mPositionToDownload.size();
            if (count > 0) {
                long freeBytes = Global.getAvailableBytesOfSDCard();
                // For example, 4 selections need 4 × 5 MiB = 20,971,520 bytes; with 10 MiB free
                // the dialog shows 10 (MiB, by integer division), and confirming still starts all
                // 4.
                if (freeBytes < BYTES_PER_MUSIC * count) {
                    new AlertDialog.Builder(FictionMyFavouriteActivity.this).setTitle(R.string.music_request_server_title)
                            .setMessage(String.format(getString(R.string.no_enough_sdcard_space), freeBytes / MEGA))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // doDownload runs before leaveBatchDownloadMode because
                                    // leaving clears mPositionToDownload, which doDownload
                                    // iterates.
                                    doDownload(count);
                                    leaveBatchDownloadMode();
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                } else {
                    doDownload(count);
                    leaveBatchDownloadMode();
                }
            }
        }

        /**
         * Starts each selected fiction: resourceType 0 is fetched as a single file through
         * DownloadProvider, any other type through the chapter runnable. Each started item is then
         * tracked, reported to the server and has its download counter raised.
         */
        private void doDownload(int count) {
            for (Integer i : mPositionToDownload) {
                // Indices were recorded against mProvider when ticked, so the list must not change
                // between selection and this call.
                FictionInfo fictionInfo = mProvider.get(i);
                if (fictionInfo.resourceType == 0) {
                    String appointName = Global.getFileNameFromUrl(fictionInfo.strUrl, fictionInfo.name, fictionInfo.id);
                    boolean ret = DownloadProvider.start(FictionMyFavouriteActivity.this, mHandler, new RefreshAction(appointName), fictionInfo.strUrl,
                            "fiction", appointName);
                    // A failed start skips only this selection, which is neither tracked nor
                    // reported to the server. The remaining selections are still started.
                    if (!ret) {
                        continue;
                    }
                } else {
                    NetworkUtil.startDownloadLianzaiBook(getDownloadRunnable(fictionInfo));
                }
                // Tracking the record here makes isDownloading true at once, so the redraw after
                // leaving batch mode shows a progress bar for it.
                mCurrentDownloads.add(fictionInfo);
                ServerNotifyInfo notifyInfo = new ServerNotifyInfo("add_download", fictionInfo.id);
                NetworkUtil.notifyServer(notifyInfo, FictionMyFavouriteActivity.this.getString(R.string.url_domain), FictionMyFavouriteActivity.this);
                fictionInfo.downloadTimes++;
            }
        }

        /**
         * Adds every selectable index and keeps any already chosen; the set ignores duplicates.
         */
        public void batchSelectAll() {
            for (int i = 0; i < mProvider.size(); ++i) {
                if (isEnableInSelectMode(mProvider.get(i))) {
                    mPositionToDownload.add(i);
                }
            }
            updateBatchSelect();
        }

        /**
         * Clears the whole selection rather than inverting it, so the bar returns to the
         * select-all label.
         */
        public void batchSelectReverse() {
            mPositionToDownload.clear();
            updateBatchSelect();
        }

        public void selectToDownload(int pos) {
            mPositionToDownload.add(pos);
            updateBatchSelect();
        }

        public void cancelToDownload(int pos) {
            mPositionToDownload.remove(pos);
            updateBatchSelect();
        }
    }

    /**
     * Normal-mode row click: row 0 is the operation bar and is ignored; other rows open the detail
     * screen for mProvider[position - 1].
     */
    private class ListItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position != 0) {
                int index = position - 1;
                Intent intent = new Intent();
                intent.setClass(FictionMyFavouriteActivity.this, ContentOperationActivity.class);
                ContentApplication cApp = (ContentApplication) getApplication();
                // The whole list is shared through the application object and the index is sent in
                // the bundle, so the next screen can look the record up by position.
                cApp.setFictionMyResourceProvider(mProvider);
                Bundle bundle = new Bundle();
                bundle.putInt("index", index);
                FictionInfo info = mProvider.get(index);
                bundle.putString("source", info.strUrl);
                bundle.putString("title", info.name);

                bundle.putInt("frame_id", 12);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }

    }

    /**
     * Adapter with a header row at position 0 followed by one row per fiction, with two item
     * layouts chosen by resource type.
     */
    private class FictionAdapter extends ArrayAdapter<FictionInfo> {
        private final List<FictionInfo> mFictionList;
        private final LayoutInflater mInflater;

        public FictionAdapter(Context context, int textViewResourceId, List<FictionInfo> fictionList) {
            super(context, textViewResourceId, fictionList);
            mFictionList = fictionList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // one extra row at position 0 for the batch download bar
            final int size = mFictionList.size();
            // An empty list gives 0 rows, so the header bar is not shown either; 3 fictions give 4
            // rows.
            return (size > 0) ? (size + 1) : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (position == 0) {
                // A recycled view is reused only when its id matches the layout needed for this
                // row; the header, the type-3 row and other rows each use different ids.
                if (convertView != null && convertView.getId() == R.id.fiction_download_operation_bar_id) {
                    view = convertView;
                } else {
                    view = mBatchDownloadController.getSearchStatusBar(FictionMyFavouriteActivity.this, convertView, parent, getHint());
                }
            } else {
                final int i = position - 1;
                if (i < 0 || i >= mFictionList.size()) {
                    throw new IllegalStateException(String.format("position(%d) is not with in the range[%d, %d)", 0, mFictionList.size(), i));
                }

                FictionInfo info = mFictionList.get(i);
                if (info == null) {
                    throw new IllegalStateException(String.format("the %d-th fiction is null.", i));
                }

                if (info.resourceType == 3) {
                    if (convertView != null && convertView.getId() == R.id.fiction_preview_item_id) {
                        view = convertView;
                    } else {
                        view = mInflater.inflate(R.layout.fiction_preview_item, parent, false);
                    }
                } else {
                    if (convertView != null && convertView.getId() == R.id.fiction_preview_item_id2) {
                        view = convertView;
                    } else {
                        view = mInflater.inflate(R.layout.fiction_preview_item_2, parent, false);
                    }
                }

                // Odd indices get one background and even indices the other, so rows alternate
                // colour.
                if ((i & 1) > 0) {
                    view.setBackgroundResource(R.color.fiction_list_bg1);
                } else {
                    view.setBackgroundResource(R.color.fiction_list_bg2);
                }

                setBookCover(view, i, info);
                TextView tvFictionName = (TextView) view.findViewById(R.id.fiction_name);
                tvFictionName.setText(info.name);
                TextView tvOriginalAuthor = (TextView) view.findViewById(R.id.fiction_original_author);
                String fictionOriginalAuthor = getString(R.string.book_writer);
                String authorName;
                // Falls back to a placeholder string when the author is null or empty before
                // filling the formatted label.
                if (info.original_author != null && info.original_author.length() != 0) {
                    authorName = info.original_author;
                } else {
                    authorName = getString(R.string.fiction_no_original_author);
                }
                fictionOriginalAuthor = String.format(fictionOriginalAuthor, authorName);
                tvOriginalAuthor.setText(fictionOriginalAuthor);

                TextView fictionType = (TextView) view.findViewById(R.id.fiction_type);
                if (info.resourceType == 3) {
                    fictionType.setText(R.string.book_name_lianzai);
                } else {
                    fictionType.setText(R.string.book_name_allinone);
                }
                TextView tvAuthor = (TextView) view.findViewById(R.id.fiction_author);
                tvAuthor.setText(getString(R.string.resource_owner, info.author));
                // The stored type is re-read on every bind, so favourite and download changes made
                // elsewhere show up on the next redraw.
                info.type = FavouriteUtil.getFictionType(info.id, FictionMyFavouriteActivity.this);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.fiction_select_checkbox);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.preview_prepare_progress);
                checkBox.setVisibility(View.GONE);
                ImageView lOperationView = (ImageView) view.findViewById(R.id.operation);
                lOperationView.setVisibility(View.VISIBLE);
                // The record is stored as the button's tag so the shared favourite and delete
                // listeners can find which fiction was tapped.
                lOperationView.setTag(info);
                // Type "1" shows the unfavourite icon, "2" the delete button, and null the
                // favourite icon; any other value leaves icon and listener as the view already had
                // them.
                if ("1".equals(info.type)) {
                    lOperationView.setImageResource(R.drawable.unfavorite);
                    lOperationView.setOnClickListener(mFavouriteClickListener);
                    progressBar.setVisibility(View.GONE);
                } else if ("2".equals(info.type)) {
                    lOperationView.setImageResource(R.drawable.content_delete_selector);
                    lOperationView.setOnClickListener(mDeleteClickListener);
                    progressBar.setVisibility(View.GONE);
                    // Rows of type "2" return here, so they skip the checkbox and progress-bar
                    // handling below.
                    return view;
                } else if (info.type == null) {
                    lOperationView.setImageResource(R.drawable.favorite);
                    lOperationView.setOnClickListener(mFavouriteClickListener);
                    progressBar.setVisibility(View.GONE);
                }

                // In batch mode the operation button is replaced by a checkbox whose state comes
                // from the selection set, not from the recycled view.
                if (mBatchDownloadManager.isBatchSelectMode()) {
                    lOperationView.setVisibility(View.GONE);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setEnabled(true);
                    boolean isChecked = mBatchDownloadManager.isPositionSelected(i);
                    if (isChecked) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                }

                // Downloading wins over both the operation button and the checkbox; the row shows
                // only a progress bar.
                if (isDownloading(info)) {
                    lOperationView.setVisibility(View.GONE);
                    checkBox.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
            return view;
        }
    }

    private class OnDeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // FictionHelper gets the database adapter, list adapter and tapped view; the view's
            // tag holds the FictionInfo set in getView.
            FictionHelper.onDelete(mReaderAdapter, mAdapter, v, FictionMyFavouriteActivity.this);

        }

    }

    private class OnFictionClickInSelectModeListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
            // Guards against the header row and out-of-range positions; taps on rows that cannot
            // be selected do nothing.
            if (mProvider != null && ((position - 1) >= 0 && (position - 1) < mProvider.size())) {
                int i = position - 1;
                if (isEnableInSelectMode(mProvider.get(i))) {
                    CheckBox checkBox = (CheckBox) item.findViewById(R.id.fiction_select_checkbox);
                    // The row's current checkbox state decides whether this tap adds or removes
                    // the index; the manager call then redraws all rows.
                    if (!checkBox.isChecked()) {
                        mBatchDownloadManager.selectToDownload(i);
                        checkBox.setEnabled(true);
                        checkBox.setChecked(true);
                    } else {
                        mBatchDownloadManager.cancelToDownload(i);
                        checkBox.setEnabled(true);
                        checkBox.setChecked(false);
                    }
                }
            }
        }
    }

    private class OnFavouriteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The list is redrawn afterwards so the row's icon reflects the type re-read in
            // getView.
            FictionHelper.onFavourite(v, FictionMyFavouriteActivity.this);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callback the download layer runs when a download's status changes; it persists the finished
     * fiction and then refreshes the list.
     */
    public class RefreshAction extends StatusRunnable {

        private final String appointName;

        public RefreshAction(String appointName) {
            this.appointName = appointName;
        }

        @Override
        public void run() {
            persistDownloadInfo(appointName);
            // The list is only redrawn while the screen is alive; persisting still happens after
            // finish().
            if (!isFinishing()) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Finds the tracked record whose derived file name matches the one the download layer
     * reported; returns early for a null name or an empty tracking list.
     */
    private void persistDownloadInfo(String appointName) {
        if (appointName == null || mCurrentDownloads.isEmpty()) {
            return;
        }
        FictionInfo fictionRecord = null;
        int rmIndex = 0;
        // rmIndex is kept outside the loop so the matched record can be removed by position
        // afterwards.
        for (; rmIndex < mCurrentDownloads.size(); ++rmIndex) {
            FictionInfo info = mCurrentDownloads.get(rmIndex);
            String name = Global.getFileNameFromUrl(info.strUrl, info.name, info.id);
            if (name != null && name.equals(appointName)) {
                fictionRecord = info;
                break;
            }
        }
        // No match leaves the database and the tracking list untouched.
        if (fictionRecord != null) {
            File file = Global.getDownloadFile(fictionRecord.strUrl, fictionRecord.name, fictionRecord.id, "fiction");

            // When no file is returned, the record is still dropped from tracking but not written
            // to the database. A zip is unpacked beside it, as on the detail screen, and the
            // unpacked path is written; if unpacking fails, the record is not written.
            String path = file == null ? null : file.getAbsolutePath();
            if (path != null && path.endsWith(".zip")) {
                path = NetworkUtil.unzipFiction(file.getParent(), path);
                if (path == null) {
                    Toast.makeText(this, R.string.file_download_corrupt, Toast.LENGTH_SHORT).show();
                }
            }
            if (path != null) {
                FavouriteUtil.putDownloadFictionToDatabase(fictionRecord, this, path);
            }
            mCurrentDownloads.remove(rmIndex);
        }
    }

    /**
     * Header text for row 0, built from a format string and the current list size.
     */
    private String getHint() {
        int size = 0;
        if (mProvider != null) {
            size = mProvider.size();
        }

        String hint;
        hint = String.format(getString(R.string.music_search_success), size);

        return hint;

    }

    /**
     * Sets up the three footer tabs; the favourites tab is styled as the current one and gets no
     * click handler.
     */
    void iniFictionsActivityFoot(LinearLayout mFoot) {
        TextView recentRead = (TextView) mFoot.findViewById(R.id.recent_read_books);
        recentRead.setBackgroundResource(R.drawable.reader_activity_foot_selector);
        recentRead.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_reading_selector, 0, 0);
        recentRead.setTextColor(Color.GRAY);
        recentRead.setPadding(0, 7, 0, 0);
        recentRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the recent-books screen by package and class name; the false flag is
                // forwarded as the finish argument.
                XShareReaderAdapter.startXShareActivity(FictionMyFavouriteActivity.this, "com.xiaomi.reader", "com.xiaomi.reader.RecentBooks", false,
                        true);
            }
        });
        TextView LocalBooks = (TextView) mFoot.findViewById(R.id.local_books);
        LocalBooks.setBackgroundResource(R.drawable.reader_activity_foot_selector);
        LocalBooks.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_local_books_selector, 0, 0);
        LocalBooks.setTextColor(Color.GRAY);
        LocalBooks.setPadding(0, 8, 0, 0);
        LocalBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the local book list with no transition animation and closes this
                // screen.
                Intent intent = new Intent("com.xiaomi.reader.ListBooks");
                startActivity(intent);
                Helper.overridePendingTransition(FictionMyFavouriteActivity.this, 0, 0);
                finish();
            }
        });

        TextView myFavourite = (TextView) mFoot.findViewById(R.id.my_collection);
        myFavourite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_favourite_1, 0, 0);
        myFavourite.setBackgroundResource(R.drawable.fiction_activity_foot_bg2);
        myFavourite.setTextColor(Color.WHITE);
        myFavourite.setPadding(0, 8, 0, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows so types and download states changed while the screen was hidden are shown,
        // then updates the count label.
        mAdapter.notifyDataSetChanged();
        localBooksCount.setText(getString(R.string.local_fictions_count, mProvider.size()));

    }

    /**
     * Picks a cover in order: a cached file on disk, then the remote cover URL through the image
     * provider, then the placeholder image with the title drawn over it.
     */
    private void setBookCover(View listViewItem, int index, FictionInfo fictionInfo) {
        ImageView view = (ImageView) listViewItem.findViewById(R.id.book_cover);
        TextView bookName = (TextView) listViewItem.findViewById(R.id.cover_name);
        try {
            String coverPath = Helper.getBookCoverUrl(fictionInfo.id);
            if (new File(coverPath).exists()) {
                view.setImageDrawable(Drawable.createFromPath(coverPath));
                bookName.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(fictionInfo.coverUrl)) {
                // The holder carries the row index, name and URL for the image provider.
                mBookCoverImageProvider.setImage(view, new ImageViewHolder(index, fictionInfo.name, fictionInfo.coverUrl), null);
                bookName.setVisibility(View.GONE);
            } else {
                view.setImageResource(R.drawable.cover);
                bookName.setVisibility(View.VISIBLE);
                bookName.setText(fictionInfo.name);
            }
        } catch (Exception e) {
            view.setImageResource(R.drawable.cover);
            bookName.setVisibility(View.VISIBLE);
            bookName.setText(fictionInfo.name);
        }
    }

}
