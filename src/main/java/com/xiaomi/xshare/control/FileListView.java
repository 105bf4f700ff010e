/*
 * Drives a ListView that browses files of one type: an optional "go back" row first, then folders,
 * then ring files, then the rest, with checkboxes on files not yet recorded as uploaded.
 * refreshFileList rebuilds mFileNameList from mCurrentFileInfo and reads uploaded paths under the
 * shared read lock. It then reorders the entries and allocates a fresh mCheckStatusEachFile
 * parallel to the list; the adapter, click listeners and select-all button all read these same
 * fields. Clicking an entry that is not an expected file makes it the current folder, and clicking
 * a ring icon starts or stops a preview through the singleton player. The refresh button, or an
 * empty data set at construction, rescans behind a progress dialog, and close() releases the
 * player, data and header/footer, after which a late scan callback does nothing.
 */
package com.xiaomi.xshare.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.common.filelist.FlatFileInfoRoot;
import com.xiaomi.xshare.common.filelist.IFileListData;
import com.xiaomi.xshare.util.DialogUtils;
import com.xiaomi.xshare.util.FileListData.TypeFilteredFileListData;
import com.xiaomi.xshare.util.FileListData.TypeFilteredFileListDataBase;
import com.xiaomi.xshare.util.MediaPlayerObserver;
import com.xiaomi.xshare.util.SingletonMediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FileListView {

    private static final String TAG = "com.xiaomi.xshare.framewrap.FileBrowserFrameWrap";

    private Activity mActivity;

    private ListView mFileListView;

    private FileInfo.FILE_TYPE mFileType;

    /**
     * Data source for the current type; closed before each rescan and in close(), and replaced by
     * reloadRootFolder.
     */
    protected IFileListData mFileListData = null;

    /**
     * Folder being shown; when its parent is non-null, that parent occupies index 0 of
     * mFileNameList.
     */
    protected FileInfo mCurrentFileInfo;

    private final TypeFilteredFileListDataBase mDBHelper; // to store the uploaded files

    private MediaPlayerObserver.RingPreviewController mMediaPlayerController;
    private MediaPlayerObserver.PreviewMediaPlayerObserver mMediaPlayerObserver;
    /**
     * Absolute path of the file last started in preview, or null after it is stopped by clicking
     * the same icon, by navigating or by close(); getView matches it against rows with endsWith on
     * the file name.
     */
    private String mPlayingPath;

    /**
     * Backing list of the adapter: index i here is adapter position i and mCheckStatusEachFile[i],
     * while ListView positions are one higher because of the header row.
     */
    protected ArrayList<FileInfo> mFileNameList;
    private DecodeImageBuffer mDecodeImageBuffer;

    private View mFileListViewHeader;
    private View mFileListViewDummyFooter;

    /**
     * Reallocated on every successful refresh, so navigating or rescanning clears every selection;
     * null until the first refresh succeeds.
     */
    private boolean[] mCheckStatusEachFile = null; // to indicate if the file is
                                                   // checked

    private HashSet<String> uploadedFiles = new HashSet<String>(); // to store
                                                                   // the
                                                                   // uploaded
                                                                   // files

    private TextView mSelectAllButton;

    private ArrayAdapter<FileInfo> mAdapter;

    private final String mReturnToParent;

    /**
     * Only one implementation can be attached, through setOnFileSelected.
     */
    public interface OnFileSelectListener {
        // The callback is invoked after the item is selected, but before the
        // view is up-dated
        public void onFileSelectChanged();

        // Return false if the checkbox should not be checked.
        public boolean onBeforeFileSelected(FileInfo file);

        public void onFileSelected(FileInfo[] files);
    }

    OnFileSelectListener mOnFileSelectedListener;

    /**
     * False only between the end of construction and close(); the rescan callback checks it so
     * that a scan finishing after close() does not rebuild the detached list.
     */
    private boolean mIsColsed = true;

    public FileListView(Activity activity, ListView listview, FileInfo.FILE_TYPE type) {
        mActivity = activity;
        mFileListView = listview;
        mFileType = type;
        mFileListData = new TypeFilteredFileListData(mFileType, mActivity);
        mCurrentFileInfo = new FlatFileInfoRoot(mFileListData, type, mActivity);

        mDBHelper = new TypeFilteredFileListDataBase(mActivity);

        mReturnToParent = mActivity.getString(R.string.go_parent_folder);

        // Detaches any adapter already on the ListView before the header and the new adapter are
        // attached.
        mFileListView.setAdapter(null);

        mDecodeImageBuffer = new DecodeImageBuffer(mActivity);

        // add a header and a dummy footer
        mFileListViewHeader = LayoutInflater.from(mActivity).inflate(R.layout.file_list_view_header, mFileListView, false);
        // The header is added as not selectable; it shifts every ListView position by one, which
        // FileItemClickListener undoes by subtracting 1.
        mFileListView.addHeaderView(mFileListViewHeader, null, false);

        mSelectAllButton = (TextView) mFileListViewHeader.findViewById(R.id.select_all);
        mSelectAllButton.setOnClickListener(new SelectAllButtonOnClickListener());
        View mRefreshButton = mFileListViewHeader.findViewById(R.id.refresh);
        mRefreshButton.setOnClickListener(new RefreshButtonOnClickListener());

        mFileNameList = new ArrayList<FileInfo>();
        mAdapter = new FileListAdapter(mActivity, R.layout.file_browse_item, mFileNameList);

        mFileListView.setOnItemClickListener(new FileItemClickListener());
        mFileListView.setAdapter(mAdapter);

        mFileListViewDummyFooter = LayoutInflater.from(mActivity).inflate(R.layout.file_list_view_footer, mFileListView, false);
        // setMinimumHeight takes pixels, so the spacer below the last row is at least 100 px tall.
        mFileListViewDummyFooter.setMinimumHeight(100);
        mFileListView.addFooterView(mFileListViewDummyFooter);

        mMediaPlayerController =
                new MediaPlayerObserver.RingPreviewController(mActivity, R.drawable.music_play,
                        R.drawable.music_stop);
        mMediaPlayerObserver = new MediaPlayerObserver.PreviewMediaPlayerObserver(mMediaPlayerController);

        // Marked open before a possible scan starts so that its completion callback proceeds.
        mIsColsed = false;
        // With no data yet, scanWithProgressBar rebuilds the list when the reload completes;
        // otherwise the current contents are shown at once.
        if(mFileListData.getCount() == 0){
            scanWithProgressBar();
        }else{
            refreshFileList();
        }

    }

    /**
     * Returns false and leaves the list, selections and uploaded set untouched while the SD card
     * is busy; otherwise rebuilds everything and returns true.
     */
    public boolean refreshFileList() {
        if (Helper.isSDCardBusy()) {
            DialogUtils.showWarningDialog(R.string.sdcard_busy_note, mActivity);
            return false;
        }

        uploadedFiles.clear();

        mFileNameList.clear();
        // The parent entry goes first so getView and the sort below can treat index 0 as the "go
        // back" row.
        if (mCurrentFileInfo.getParent() != null) {
            mFileNameList.add(mCurrentFileInfo.getParent());
        }

        ArrayList<FileInfo> subFileInfos = mCurrentFileInfo.getSubFileInfos();
        mFileNameList.addAll(subFileInfos);

        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < mFileNameList.size(); i++)
            paths.add(mFileNameList.get(i).getFilePath());

        ArrayList<String> uploadeds = null;
        // The static read lock on TypeFilteredFileListData guards the uploaded-path query, and the
        // finally block releases it even if the query throws.
        TypeFilteredFileListData.mRWLock.readLock().lock();
        try {
            uploadeds = mDBHelper.getUploadedPath();
        } finally {
            TypeFilteredFileListData.mRWLock.readLock().unlock();
        }
        for (int i = 0; i < uploadeds.size(); i++)
            uploadedFiles.add(uploadeds.get(i));

        // Select-all is shown only when at least one non-folder child is not yet uploaded; the
        // loop runs over subFileInfos, so the parent row never counts.
        boolean containsFiles = false;
        for (FileInfo subFile : subFileInfos) {
            if (!subFile.getIsDir() && !uploadedFiles.contains(subFile.getFilePath())) {
                containsFiles = true;
                break;
            }
        }

        View lSelectAll = mFileListViewHeader.findViewById(R.id.select_all);
        lSelectAll.setVisibility(containsFiles ? View.VISIBLE : View.GONE);

        // show folder
        int lSwapIndex = (mCurrentFileInfo.getParent() != null) ? 1 : 0;
        // Each folder found is swapped down to lSwapIndex, so folders end up right after the
        // parent row, but non-folders may change order: [parent, a, dirB, r, dirD] becomes
        // [parent, dirB, a, r, dirD] and then [parent, dirB, dirD, r, a].
        for (int i = lSwapIndex; i < mFileNameList.size(); i++) {
            if (mFileNameList.get(i).getIsDir()) {
                FileInfo lTemp = mFileNameList.get(lSwapIndex);
                mFileNameList.set(lSwapIndex, mFileNameList.get(i));
                mFileNameList.set(i, lTemp);
                lSwapIndex++;
            }
        }

        // show ring
        for (int i = lSwapIndex; i < mFileNameList.size(); i++) {
            // The second pass starts where the folders end and pulls ring files forward in the
            // same way; with r a ring file, the example above stays [parent, dirB, dirD, r, a],
            // with the ring r moved to index 3.
            if (FileInfo.isRing(mFileNameList.get(i).getFile())) {
                FileInfo lTemp = mFileNameList.get(lSwapIndex);
                mFileNameList.set(lSwapIndex, mFileNameList.get(i));
                mFileNameList.set(i, lTemp);
                lSwapIndex++;
            }
        }

        // A new array of the new size replaces the old one, so no stale selection survives a list
        // of a different length.
        mCheckStatusEachFile = new boolean[mFileNameList.size()];
        for (int i = 0; i < mCheckStatusEachFile.length; i++) {
            mCheckStatusEachFile[i] = false;
        }

        // The listener is told that the selection is now empty.
        if (mOnFileSelectedListener != null) {
            mOnFileSelectedListener.onFileSelectChanged();
        }

        // getAreAllItemSelected is true when no selectable file exists, so the label then shows
        // the reverse text.
        mSelectAllButton.setText(getAreAllItemSelected() ? R.string.select_reverse : R.string.select_all);

        getFileListViewAdapter().notifyDataSetChanged();
        return true;
    }

    protected final BaseAdapter getFileListViewAdapter() {
        return mAdapter;
    }

    /**
     * A second registration throws IllegalArgumentException; this class offers no way to remove a
     * listener.
     */
    public void setOnFileSelected(OnFileSelectListener listener) {
        if (mOnFileSelectedListener != null) {
            throw new IllegalArgumentException("Cannot register the listener twice ");
        }

        mOnFileSelectedListener = listener;
    }

    /**
     * Returns an empty array before the first refresh; otherwise the checked entries in list
     * order, since array and list share indices.
     */
    public FileInfo[] getSelectedFiles() {
        if (mCheckStatusEachFile == null) {
            return (new FileInfo[0] );
        } else {
            // Fetch the list of checked items
            ArrayList<Integer> lIndexes = new ArrayList<Integer>();
            for (int i = 0; i < mCheckStatusEachFile.length; i++) {
                if (mCheckStatusEachFile[i]) {
                    lIndexes.add(i);
                }
            }

            FileInfo[] lFileList = new FileInfo[lIndexes.size()];
            int lCurrentIndex = 0;

            for (Integer i : lIndexes) {
                lFileList[lCurrentIndex] = mFileNameList.get(i);
                lCurrentIndex++;
            }

            return lFileList;
        }
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            // Removes the header offset; the footer's position maps to mFileNameList.size() and is
            // ignored like any out-of-range index.
            int i = index - 1;
            if (i < 0 || i >= mFileNameList.size()) {
                return;
            }

            FileInfo lFileInfo = mFileNameList.get(i);
            // Expected files of the type only toggle their checkbox; anything else, including
            // folders and the parent row, becomes the current folder after any preview is stopped.
            if (lFileInfo.getFile() != null && FileInfo.isExpectedFile(mFileType,
                    lFileInfo.getFile())) {
                OnFileClicked(lFileInfo, view);
            } else {
                SingletonMediaPlayer player = SingletonMediaPlayer.instance();
                if (player.isPlaying()) {
                    player.stop();
                    mPlayingPath = null;
                }
                mCurrentFileInfo = lFileInfo;
                refreshFileList();
            }
        }
    }

    /**
     * Toggling fires the listener that getView attached, which routes to checkCheckBoxAt; for
     * uploaded files the box is hidden and has no listener, so the selection state does not
     * change.
     */
    protected void OnFileClicked(FileInfo lFileInfo, View view) {
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.select_check_box);
        checkBox.toggle();
    }

    private class FileListAdapter extends ArrayAdapter<FileInfo> {

        private LayoutInflater mInflater = LayoutInflater.from(mActivity);

        public FileListAdapter(Context context, int resource, List<FileInfo> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View lView;
            // Rows are recycled, so every view property set below is reset on each call to avoid
            // showing another row's icon, listener or check state.
            if (convertView != null) {
                lView = convertView;
            } else {
                lView = mInflater.inflate(R.layout.file_browse_item, parent, false);
            }

            FileInfo lFileInfo = mFileNameList.get(position);

            String lAbsolutePath = lFileInfo.getFilePath();

            lView.setTag(lAbsolutePath);

            ImageView lFileImage = (ImageView) lView.findViewById(R.id.file_image);

            TextView lNameField = (TextView) lView.findViewById(R.id.file_name);
            TextView lInfo = (TextView) lView.findViewById(R.id.file_info);

            LinearLayout lFileInfoLayout = (LinearLayout) lView.findViewById(R.id.file_info_layout);

            // Row 0 is the "go back" row only while a parent exists; it shows the fixed label and
            // hides the info line.
            if (mCurrentFileInfo.getParent() != null && position == 0) {
                lNameField.setText(mReturnToParent);
                lFileInfoLayout.setVisibility(View.GONE);
            } else {
                lNameField.setText(lFileInfo.getFileNameWithoutExt());
                lFileInfoLayout.setVisibility(View.VISIBLE);
            }

            boolean isRoot = mCurrentFileInfo.getParent() == null;
            // Matches by file-name suffix, so any row whose name ends the playing path counts as
            // playing.
            boolean isPlaying = SingletonMediaPlayer.instance().isPlaying()
                    && mPlayingPath != null && mPlayingPath.endsWith(lFileInfo.getFileName());
            //  Warning file may be null
            lFileImage.setTag(Integer.valueOf(position));
            // Clears the background, bitmap and click listener that a recycled row may still
            // carry.
            lFileImage.setBackgroundDrawable(null);
            lFileImage.setImageBitmap(null);
            lFileImage.setOnClickListener(null);
            if (lFileInfo.getIsDir()) {
                lFileImage.setImageResource((mCurrentFileInfo.getParent() != null && position == 0) ? R.drawable.back
                        : R.drawable.folder);
                // Folders show their count, blank when zero; the parent row at position 0 shows
                // nothing.
                lInfo.setText((isRoot || position != 0) ? 
                        (lFileInfo.getCount() == 0 ? "" :  String.valueOf(lFileInfo.getCount())) : "");
            } else {
                if (FileInfo.isRing(lFileInfo.getFile())) {
                    if (mPlayingPath != null && mPlayingPath.endsWith(lFileInfo.getFileName()))
                        lFileImage.setImageResource(R.drawable.music_stop);
                    else
                        lFileImage.setImageResource(R.drawable.music_play);
                    lFileImage.setOnClickListener(new ImageViewClickListener());
                } else if (FileInfo.isImage(lFileInfo.getFileName())) {
                    try {
                        // The default picture is set as the background first so it stays in place
                        // if decoding fails; the catch sets it again on any exception.
                        lFileImage.setBackgroundResource(R.drawable.default_pic);
                        mDecodeImageBuffer.setImage(lFileImage, lAbsolutePath);
                    } catch (Exception e) {
                        lFileImage.setBackgroundResource(R.drawable.default_pic);
                    }
                } else if (FileInfo.isFiction(lFileInfo.getFileName())) {
                    lFileImage.setImageResource(R.drawable.my_fiction);

                } else {
                    Log.e(TAG, "unsupported file format");
                }

                // Fills the music_file_detail format with the extension plus three spaces and the
                // size made readable by Formatter.formatFileSize.
                String detail =
                        String.format(
                                mActivity.getString(R.string.music_file_detail),
                                lFileInfo.getFileNameExt() + "   ",
                                android.text.format.Formatter.formatFileSize(mActivity,
                                lFileInfo.getFileSize()));
                lInfo.setText(detail);
            }

            // For the row of the playing file, the controller is reset and the observer pointed at
            // this view.
            if (isPlaying) {
                mMediaPlayerController.reset(R.id.file_image, 0);
                mMediaPlayerObserver.changeImageView(lView);
            }

            // Hiding the box and removing its listener before setChecked stops a recycled row from
            // firing the previous row's listener.
            CheckBox lCheckBox = (CheckBox) lView.findViewById(R.id.select_check_box);
            lCheckBox.setVisibility(View.GONE);
            lCheckBox.setOnCheckedChangeListener(null);

            TextView lUploaded = (TextView) lView.findViewById(R.id.file_uploaded);
            lUploaded.setVisibility(View.GONE);

            if (!lFileInfo.getIsDir()) {
                if (uploadedFiles.contains(lFileInfo.getFilePath())) {
                    lUploaded.setVisibility(View.VISIBLE);
                } else {
                    lCheckBox.setVisibility(View.VISIBLE);

                    lCheckBox.setTag(Integer.valueOf(position));
                    // The state is restored before the new listener is attached, so redrawing
                    // never calls checkCheckBoxAt.
                    lCheckBox.setChecked(mCheckStatusEachFile[position]);
                    lCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The position is read from the tag when the click happens, so it
                            // follows the row the view now shows.
                            int positionOfFile = ((Number) buttonView.getTag()).intValue();
                            checkCheckBoxAt(positionOfFile, isChecked, buttonView);
                        }
                    });
                }
            }


            return lView;
        }
    }


    /**
     * Checking can be vetoed by onBeforeFileSelected and unchecking cannot. On a veto with a real
     * checkbox, setChecked(false) fires its listener again with false, which records the uncheck,
     * updates the label and notifies. With a null buttonView (select-all), the state is simply set
     * to false without notice.
     */
    private void checkCheckBoxAt(int positionOfFile, boolean isChecked, CompoundButton buttonView) {
        boolean changeState = true;
        if (isChecked) {
            if (mOnFileSelectedListener != null
                    && !mOnFileSelectedListener.onBeforeFileSelected(mFileNameList.get(positionOfFile))) {
                changeState = false;
                if (buttonView != null)
                    buttonView.setChecked(false);
                mCheckStatusEachFile[positionOfFile] = false;
            }
        }

        if (changeState) {
            mCheckStatusEachFile[positionOfFile] = isChecked;
            mSelectAllButton.setText(getAreAllItemSelected() ? R.string.select_reverse : R.string.select_all);
            if (mOnFileSelectedListener != null) {
                mOnFileSelectedListener.onFileSelectChanged();
            }
        }
    }

    /**
     * The icon's tag carries the row position set in getView, and its grandparent is taken as the
     * row layout handed to the observer.
     */
    private class ImageViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ImageView imageView = (ImageView) v;
            final LinearLayout vp = (LinearLayout) v.getParent().getParent();

            int index = (Integer) imageView.getTag();
            FileInfo lFileInfo = mFileNameList.get(index);
            String lAbsolutePath = lFileInfo.getFilePath();
            SingletonMediaPlayer player = SingletonMediaPlayer.instance();

            // A click on the icon of the file already playing stops it and returns; a click on
            // another ring stops the current one and falls through to start the new one.
            if (player.isPlaying()) {
                player.stop();
                if (mPlayingPath != null && mPlayingPath.equals(lAbsolutePath)) {
                    mPlayingPath = null;
                    return;
                }
            }

            // The observer and controller are reset before mPlayingPath is set and playback
            // starts, so callbacks from the new preview drive this row's icon.
            mMediaPlayerObserver.resetResource(vp, lAbsolutePath);
            mMediaPlayerController.reset(R.id.file_image, R.id.preview_prepare_progress);

            mPlayingPath = lAbsolutePath;
            player.localPlay(mActivity, mPlayingPath, mMediaPlayerObserver, null);
        }
    }

    private class RefreshButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            scanWithProgressBar();
        }
    }

    /**
     * Selects every selectable file unless all are already selected, in which case it clears them.
     * Each change goes through checkCheckBoxAt with no view, so the listener may veto single files
     * and is notified once per file. The final notifyDataSetChanged redraws the checkboxes.
     */
    private class SelectAllButtonOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (mCheckStatusEachFile == null)
                return;

            boolean areAllItemsSelected = getAreAllItemSelected();
            boolean toBeChecked = !areAllItemsSelected;
            for (int i = 0; i < mCheckStatusEachFile.length; i++) {
                FileInfo info = mFileNameList.get(i);
                if (!info.getIsDir() && !uploadedFiles.contains(info.getFilePath())) {
                    mCheckStatusEachFile[i] = toBeChecked;
                    checkCheckBoxAt(i, mCheckStatusEachFile[i], null);
                }
            }
            getFileListViewAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Needs mCheckStatusEachFile to be allocated; folders and uploaded files are skipped, so a
     * list with none selectable yields true.
     */
    private boolean getAreAllItemSelected() {
        boolean areAllItemsSelected = true;
        for (int i = 0; i < mCheckStatusEachFile.length; i++) {
            FileInfo info = mFileNameList.get(i);
            if (!mCheckStatusEachFile[i] && !info.getIsDir()
                    && !uploadedFiles.contains(info.getFilePath())) {
                areAllItemsSelected = false;
                break;
            }
        }
        return areAllItemsSelected;
    }

    /**
     * Closes the old source, then builds a fresh source and root, which also returns the view to
     * the top folder.
     */
    private void reloadRootFolder() {
        if (mFileListData != null) {
            mFileListData.close();
        }

        mFileListData = new TypeFilteredFileListData(mFileType, mActivity);
        mCurrentFileInfo = new FlatFileInfoRoot(mFileListData, mFileType, mActivity);
        refreshFileList();
    }

    /**
     * Closes the current data before asking it to reload; on completion the list is rebuilt from a
     * new source and the dialog is dismissed, unless close() ran first.
     */
    private void scanWithProgressBar() {
        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources().getText(R.string.refreshing));

        mFileListData.close();
        mFileListData.reload(new IFileListData.OnReloadCompleteListener() {
            @Override
            public void OnComplete() {
                if (mIsColsed) {
                    return;
                }
                reloadRootFolder();
                getFileListViewAdapter().notifyDataSetChanged();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Stops the preview, closes the data, removes header and footer and detaches the adapter
     * before marking the view closed.
     */
    public void close() {
        // stop any playing music
        SingletonMediaPlayer player = SingletonMediaPlayer.instance();
        if (player.isPlaying()) {
            player.stop();
            mPlayingPath = null;
        }

        if (mFileListData != null) {
            mFileListData.close();
        }

        if (mFileListViewHeader != null)
            mFileListView.removeHeaderView(mFileListViewHeader);
        if (mFileListViewDummyFooter != null) {
            mFileListView.removeFooterView(mFileListViewDummyFooter);
        }
        mFileListView.setAdapter(null);
        mIsColsed = true;
    }

    public boolean isClosed() {
        return mIsColsed;
    }

}
