/*
 * Deletes a book in the background behind a progress dialog. The dialog opens on the UI thread,
 * and the favourite record and the book's files are removed off that thread. The dialog is then
 * dismissed, and the activity is closed when asked.
 */
package com.xiaomi.xshare.reader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.util.FavouriteUtil;

public class BookDeleteTask extends AsyncTask<Void, Void, Void> {
    private final Activity mContext;
    private final String mPath;
    private ProgressDialog mDialog;
    
    private boolean mFinish;

    private long mBookId;

    public BookDeleteTask(Activity context, long bookId, String path) {
        this(context, bookId,path, false);
    }
    
    public BookDeleteTask(Activity context, long bookId, String path, boolean finish) {
        mContext = context;
        mBookId = bookId;
        mPath = path;
        mFinish = finish;
    }
    
    @Override
    protected void onPreExecute() {
        mDialog = ProgressDialog.show(mContext, null,
                mContext.getResources().getText(R.string.reader_deleting_files));
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        // An id of zero or below skips the database step, so only the files under mPath are
        // removed.
        if (mBookId > 0) {
            FavouriteUtil.deleteFictionRecord(mContext, mBookId);
        }
        Helper.deleteFileRecursive(mPath);
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void ret) {
        // A finishing activity gets neither the dismiss nor the finish call.
        if (!mContext.isFinishing()) {
            mDialog.dismiss();
            
            if (mFinish) {
                mContext.finish();
            }
        }
    }
    
}
