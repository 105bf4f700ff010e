/*
 * Downloads one chapter file behind a progress dialog and, on success, opens it in the external
 * reader. The root folder is created first and the fetch runs off the UI thread. The Boolean
 * result then chooses between starting the reader and showing an error toast, and the calling
 * activity may be finished once the reader starts.
 */
package com.xiaomi.xshare.reader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.reader.Chapter;

import java.io.File;
import java.io.IOException;

public class ChapterDownloadTask extends AsyncTask<Void, Chapter, Boolean> {
    private final Activity mContext;
    private final Chapter mChapter;
    private final String mRoot;
    private final String mChapterPath;
    private ProgressDialog mProgressDialog;
    private final boolean mFinish;
    
    public ChapterDownloadTask(Activity context, Chapter chapter, 
            String root, String chapterPath, boolean finish) {
        mContext = context;
        mChapter = chapter;
        mRoot = root;
        mChapterPath = chapterPath;
        mFinish = finish;
    }
    
    @Override
    protected void onPreExecute() {
        mProgressDialog = ProgressDialog.show(mContext, null,
                mContext.getResources().getText(R.string.reader_buffering));
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        // mkdir makes a single directory level, so the parent of mRoot must already exist.
        if (!new File(mRoot).exists()) {
            new File(mRoot).mkdir();
        }
        
        // With times set to 1 the loop makes one attempt. Raising it turns the catch into a retry,
        // and the break stops at the first success.
        int times = 1;
        boolean success = false;
        for (int i = 0; i < times; i++) {
            try {
                NetworkHelper.fetchFile(mChapter.remoteUrl, mChapterPath);

                success = true;
                break;
            } catch (IOException e) {
                Log.e("TAG",
                        "failed to fetch the file:" + e.getMessage());
                // retry
            }
        }
        
        return success;
    }
    
    @Override
    protected void onPostExecute(Boolean success) {
        // The dialog is dismissed only while the activity is alive, but the success or error
        // branch below still runs.
        if (!mContext.isFinishing()) {
            mProgressDialog.dismiss();
        }
        if (success) {
            startReaderActivity(mChapter, mChapterPath);
        } else {
            Toast.makeText(mContext, R.string.reader_buffering_error,
                   Toast.LENGTH_SHORT).show();
        }
        
        
    }
    
    private void startReaderActivity(Chapter chapter, String filePath) {
        // If no activity handles the reader action, nothing happens and mFinish has no effect.
        if (Helper.isIntentAvailable(mContext, "com.xiaomi.reader.READER")) {
            Intent intent = new Intent("com.xiaomi.reader.READER");
            intent.putExtra("book_id", chapter.bookId);
            intent.putExtra("book_type", 3);
            intent.putExtra("chapter_index", chapter.chapterIndex);
            intent.putExtra("book_path", filePath);
            mContext.startActivity(intent);
            
            if (mFinish) {
                mContext.finish();
            }

        }
    }

}
