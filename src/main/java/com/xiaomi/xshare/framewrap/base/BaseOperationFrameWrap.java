/*
 * A base screen for one downloadable item, whose kind is one of the OperationType values. It wires
 * shared buttons (operate, apply, share, favorite or delete, Miliao share) to hooks that
 * subclasses implement, and it shows a gallery filled by the subclass's getCount and getView.
 * Control runs from enter, or a gallery selection, to refresh, then to update, which uses the
 * subclass's OperationInfo to choose which buttons, labels and icons show, and then to a download
 * check that enables or disables the actions. Downloads start in onDownload and finish through
 * DownloadRunnable, which persists via the subclass and refreshes. Deletion goes through a confirm
 * dialog, removes the file, tells the server and closes the activity.
 */
package com.xiaomi.xshare.framewrap.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.downloader.StatusRunnable;
import com.xiaomi.xshare.framewrap.helper.XshareGallery;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.util.MiliaoAdapter;

import java.io.File;

public abstract class BaseOperationFrameWrap extends FrameWithTitle {
    private static final String TAG = "com.xiaomi.xshare.framewrap.base.BaseOperationFrameWrap";
    
    /**
     * Stays null until a subclass calls initGallery; the constructor never assigns it.
     */
    protected XshareGallery mGallery;
    /**
     * Also set only in initGallery, so GalleryObserver.onRequestSuccess needs initGallery to have
     * run first or it dereferences null.
     */
    private GalleryAdapter mGalleryAdapter;
    protected StatusRunnable mRefreshAction;
    protected Handler mHandler;
    /**
     * Index of the selected gallery item; the selection listener updates it, and initGallery
     * restores it through setSelection.
     */
    protected int mCurrentIndex;
    /**
     * Starts at 0 and is set to 1 only by onDelete, just before the activity finishes.
     */
    protected int mStatus;
    protected TextView mTextViewOperation;
    protected TextView mTextViewOperationApply;
    protected TextView mTextViewShare;
    protected ImageView mImageViewDownloadFinish;
    /**
     * Recomputed from DownloadInfoManager on every refresh, so a value set elsewhere lasts only
     * until the next refresh.
     */
    protected boolean mIsDownloading;
    protected TextView mContentInfo;
    protected TextView mTextViewAuthor;
    protected ImageView mImageButtonAuthor;
    protected XShareBufferedImageProvider mAuthorImageProvider;
    
    protected OperationType mOperationType;
    /**
     * Id of the container layout that initResourceLayout looks up and gives the main background.
     */
    protected int mframeId;
    protected boolean mIsMyResource;
    
    public static enum OperationType {
        WALLPAPER,
        RINGTONE,
        SMS,
        FICTION,
        MUSIC,
    }
    
    public BaseOperationFrameWrap(ActivityWithFrame activity, int layout_res, int frameId,
            int titleId, OperationType type){
        super(activity, layout_res, frameId, titleId);
        mOperationType = type;
        mframeId = frameId;
        // Author icons are cached under the "user_icons" name.
        mAuthorImageProvider = new XShareBufferedImageProvider(mActivity, 0, "user_icons");
        mIsDownloading = false;
        mCurrentIndex = 0;
        mStatus = 0;
        // Runs before mHandler and mRefreshAction are assigned, so an override of
        // initResourceLayout sees both still null.
        initResourceLayout();
        
        mHandler = new Handler();
        // The default refresh action carries a null tag.
        mRefreshAction = new DownloadRunnable(null);
    }
    
    protected void initResourceLayout(){
        LinearLayout content_layout = (LinearLayout)mActivity.findViewById(mframeId);
        content_layout.setBackgroundResource(R.drawable.main_bg);
        mTextViewOperation = (TextView)mActivity.findViewById(R.id.download_text);
        mTextViewOperationApply = (TextView)mActivity.findViewById(R.id.apply_text);
        mTextViewShare = (TextView)mActivity.findViewById(R.id.subscribe_text);
        mImageViewDownloadFinish = (ImageView)mActivity.findViewById(R.id.file_download_finish);
        mContentInfo = (TextView)mActivity.findViewById(R.id.content_info);
        mTextViewAuthor = (TextView)mActivity.findViewById(R.id.author_name);
        mImageButtonAuthor = (ImageView)mActivity.findViewById(R.id.author_image);
        
        // The operate and apply buttons both go to onOperation; update shows only one of them,
        // depending on the item's status.
        mTextViewOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOperation(); 
            }
        });
        
        mTextViewOperationApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOperation(); 
            }
        });
        
        mTextViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShare(); 
            }
        });
        
        // In update this image is either a favorite toggle (statuses 0 and 1) or the delete
        // selector (status 2), yet a click always goes to onKeepFavorite, so subclasses tell the
        // two apart themselves.
        mImageViewDownloadFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeepFavorite();
            }
        });

        View miliao = mActivity.findViewById(R.id.to_miliao);
        // When Miliao is not compatible the entry is hidden rather than left without a listener.
        if(MiliaoAdapter.isCompatiableWithMiliao()){
        	miliao.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			onShareWithMiliao(); 
        		}
        	});
        }else {
        	miliao.setVisibility(View.GONE);
        }
    }
    
    /**
     * Swaps the favorite or delete icon for the progress bar and disables operate and share. The
     * apply button is left enabled, and text colors are not changed.
     */
    protected void UnEnabledOperation(){
        mImageViewDownloadFinish.setVisibility(View.GONE);
        ProgressBar lDownloadingProress = (ProgressBar)mActivity.findViewById(R.id.file_downloading);
        try{
            lDownloadingProress.setVisibility(View.VISIBLE);
        } catch (Exception e){
            // A failure to show the progress bar is only reported asynchronously, so the buttons
            // are still disabled afterwards.
            ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, TAG);
        }
        mTextViewOperation.setEnabled(false);
        mTextViewShare.setEnabled(false);
    }
    
    /**
     * Does not touch the progress bar; update hides it on the next refresh.
     */
    protected void EnabledOperation(){
        mTextViewOperation.setEnabled(true);
        mTextViewShare.setEnabled(true);
        mTextViewOperation.setTextColor(Color.WHITE);
        mTextViewShare.setTextColor(Color.WHITE);
    }
    
    /**
     * Redraws the gallery when a buffered request succeeds. The begin and failure callbacks do
     * nothing.
     */
    protected class GalleryObserver implements BufferedArrayProvider.IBufferedArrayObserver {
        
        public GalleryObserver(){   
        }
        
        @Override
        public void onRequestBegin(BufferedArrayProvider.RequestInfo offerKey) {
        }
        
        @Override
        public void onRequestSuccess(BufferedArrayProvider.RequestInfo offerKey) {
            mGalleryAdapter.notifyDataSetChanged();
        }
        
        @Override
        public void onRequestFailed(BufferedArrayProvider.RequestInfo offerKey) {
        }       
    }
    
    protected void initGallery(){
        mGallery = (XshareGallery)mActivity.findViewById(R.id.operation_gallery); 
        mGalleryAdapter = new GalleryAdapter(mActivity);  
        mGallery.setAdapter(mGalleryAdapter);  
        // Each selection stores the position and calls refresh, so the buttons follow the item in
        // view.
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){  
                  
            @Override  
            public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {  
                    mCurrentIndex = position;
                    refresh();
            }  
  
            @Override  
            public void onNothingSelected(AdapterView<?> arg0) { 
            }  
        });
        
        mGallery.setSelection(mCurrentIndex);
    }
    
    /**
     * Thin bridge from the gallery to the outer frame: count and views come from the outer
     * getCount and getView, and item and id are both just the position.
     */
    protected class GalleryAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        GalleryAdapter(Activity activity) {
            mLayoutInflater = activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return BaseOperationFrameWrap.this.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return BaseOperationFrameWrap.this.getView(position,
                    convertView, parent, mLayoutInflater);
        }
    }

    public abstract String getAppointName();

    @Override
    public void enter(int lastFrameId) {
        // Passes 0 instead of the given frame id, then refreshes so the buttons match the current
        // download state on entry.
        super.enter(0);
        refresh();
    }

    @Override
    public void leave(int newFrameId) {
        super.leave(0);
    }

    @Override
    public void stop(int newFrameId) {
        super.stop(0);
    }

    @Override
    public boolean refresh() {
        // update runs first and hides the progress bar; when a download is still in progress,
        // UnEnabledOperation then shows it again. In the reverse order the bar would stay hidden
        // during downloads.
        update();
        String name = getAppointName();
        mIsDownloading = DownloadInfoManager.isDownloading(name);
        if (mIsDownloading) {
            UnEnabledOperation();
        } else {
            EnabledOperation();
        }
        return super.refresh();
    }
    
    /**
     * With these defaults a subclass that does not override them gets an empty gallery.
     */
    public int getCount(){
        return 0;
    }
    
    public View getView(int position,
            View convertView, ViewGroup parent, LayoutInflater inflater){
        return null;
    }

    /**
     * Snapshot a subclass returns from getOperationInfo: status picks the button layout in update,
     * isFavorite picks the favorite icon, and frameId picks the apply label.
     */
    public class OperationInfo {
        public String name;
        public int status;
        public String content;
        public long contentId;
        public boolean isFavorite;
        public int frameId;
    }
    
    public abstract OperationInfo getOperationInfo();
    
    public abstract void onOperation();
    
    public abstract void onKeepFavorite();
    
    public void update() {
        OperationInfo operationInfo = getOperationInfo();
        // Returns before the progress bar is hidden, so a null info leaves the bar in its current
        // state.
        if (operationInfo == null) {
            return;
        }
        switch(operationInfo.status) {
            case 0:
                // Status 0 changes only the SMS type's favorite icon; other types leave every view
                // as it was.
                if (mOperationType == OperationType.SMS) {
                    // The icon shows the opposite of the current state: a favorite item gets the
                    // unfavorite drawable.
                    if (operationInfo.isFavorite) {
                        mImageViewDownloadFinish.setImageResource(R.drawable.unfavorite);
                    }
                    else {
                        mImageViewDownloadFinish.setImageResource(R.drawable.favorite);
                    }
                    mImageViewDownloadFinish.setVisibility(View.VISIBLE);
                }
                
                break;
            case 1:
                mTextViewOperation.setVisibility(View.VISIBLE);
                mTextViewOperationApply.setVisibility(View.GONE);
                if (operationInfo.isFavorite) {
                    mImageViewDownloadFinish.setImageResource(R.drawable.unfavorite);
                }
                else {
                    mImageViewDownloadFinish.setImageResource(R.drawable.favorite);
                }
                mImageViewDownloadFinish.setVisibility(View.VISIBLE);
                break;
            case 2:
                mTextViewOperation.setVisibility(View.GONE);
                mTextViewOperationApply.setVisibility(View.VISIBLE);
                // Frame ids 12 and 17 get the read label, 13 gets the play label, and every other
                // id gets apply.
                if (operationInfo.frameId == 12 ||
                		operationInfo.frameId == 17) {
                	mTextViewOperationApply.setText(mActivity.getResources().getString(R.string.content_read));
                }
                else if (operationInfo.frameId == 13) {
                	mTextViewOperationApply.setText(mActivity.getResources().getString(R.string.music_play));
                }
                else {
                	mTextViewOperationApply.setText(mActivity.getResources().getString(R.string.content_apply));
                }
                mImageViewDownloadFinish.setImageResource(R.drawable.content_delete_selector);
                mImageViewDownloadFinish.setVisibility(View.VISIBLE);
                break;
        }
        // Reached for every status, including values with no case, which change nothing else.
        ProgressBar lDownloadingProress = (ProgressBar)mActivity.findViewById(R.id.file_downloading);
        lDownloadingProress.setVisibility(View.GONE);
        return;
    }
    
    public void onShare(){ }
    public void onShareWithMiliao() {	}
    
    //delete
    protected void showDeleteDialog(String name, long id) {
        // Only the last path segment goes into the message; for example, a name of
        // "/sdcard/x/a.mp3" shows "a.mp3". Cancel has no listener and just closes the dialog.
        File file = new File(name);
        String msg = String.format(mActivity.getString(R.string.delete_sure),file.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(msg)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDelete(file, id);
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
    }
    
    public void onDelete(File file, long id) {
        // A null or missing file is skipped, but the server is still notified and the activity
        // still finishes.
        if (file != null && file.exists())
            file.delete();
        ServerNotifyInfo info = new ServerNotifyInfo("delete_download", id);
        NetworkUtil.notifyServer(info, mActivity.getString(R.string.url_domain), mActivity);
        mStatus = 1;
        mActivity.finish();
    }
    
    //download
    protected class DownloadRunnable extends StatusRunnable {
        
        /**
         * Opaque value supplied by whoever creates the runnable; mRefreshAction is built with
         * null.
         */
        private Object mTag;
        
        public DownloadRunnable(Object tag) {
            mTag = tag;
        }
        
        public Object getTag() {
            return mTag;
        }
        
        @Override
        public void run() {
            // Persists through the subclass every time. Re-enabling and refreshing happen only
            // while isActive reports true.
            persistDownloadInfo(this);
            if (isActive()) {
                EnabledOperation();
                refresh();
            }
        }
        
    }
    
    public void onDownload(long id) {
        // Marks the item as downloading and disables the actions at once, before the server is
        // told. The next refresh replaces the flag with DownloadInfoManager's answer.
        mIsDownloading = true;
        UnEnabledOperation();
        ServerNotifyInfo info = new ServerNotifyInfo("add_download", id);
        NetworkUtil.notifyServer(info, mActivity.getString(R.string.url_domain), mActivity);
    }
    
    public abstract void persistDownloadInfo(DownloadRunnable runnable);
    
}
