/*
 * Runs uploads of an SMS, a single file, a zipped copy of a file, a bitmap saved as JPEG, or a
 * list of files on a background thread while a cancellable progress dialog is shown. Callers get
 * an instance from one of the static factory methods and execute it with the five-element params
 * array described below. Each subclass's doInBackground uploads through NetworkUtil with params[0]
 * and the credentials in params[4], then picks the success, failure or error text. Results come
 * back through publishProgress: a one-element call carries the final text to the handler and
 * closes the dialog, and a two-element call only updates the counter shown in the dialog.
 */
package com.xiaomi.xshare.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.util.AuthenticationUtil;
import com.xiaomi.xshare.util.FileListData.TypeFilteredFileListData;
import com.xiaomi.xshare.util.FileListData.TypeFilteredFileListDataBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

public abstract class UploadTask extends AsyncTask<Object, String, String> {
    public interface UPLOAD_TYPE {
        int FILE= 0;
        int SMS = 1;
    };

    /**
     * Values placed in Message.what for the handler: SUCCESS goes with every final text, whatever
     * the upload outcome, and CANCEL is sent only when a file-list upload is cancelled.
     */
    public interface UPLOAD_STATUS {
        int SUCCESS = 2;
        int CANCEL = 3;
    }

    private ProgressDialog mProgressDialog = null;
    private final Activity mActivity;
    protected final Handler mHandler;
    private final String mMessageFormat;
    /**
     * Lets the anonymous cancel listener in onPreExecute reach this task.
     */
    private final UploadTask mUploadTask;

    public UploadTask(Activity context, Handler handler) {
        mActivity = context;
        mHandler = handler;
        mUploadTask = this;
        // Counter format filled as position/total by onProgressUpdate, for example the uploading
        // text followed by (2/5).
        mMessageFormat = context.getString(R.string.uploading) + "(%s/%s)";
    }

    /*
     *  [0]domain
     *  [1]mUploadSuccessMessage
     *  [2]mUploadFailspMessage
     *  [3]mUploadErrorMessage
     *  [4]CredentialDetail
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = ProgressDialog.show(mActivity, null,
                                              mActivity.getResources().getText(R.string.uploading));
        mProgressDialog.setCancelable(true);
        // Cancelling the dialog cancels the task with interruption allowed; only
        // FileArrayUploadTask polls isCancelled(), between files, and on any cancelled task
        // AsyncTask calls onCancelled instead of onPostExecute.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != mUploadTask) {
                    mUploadTask.cancel(true);
                }
            }
        });
        mProgressDialog.show();
        return;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // One value is the final result text: it goes to the handler as obj with what set to
        // SUCCESS, and the dialog is dismissed unless the activity is finishing.
        if (values.length == 1) {
            Message msg = new Message();
            msg.what = UPLOAD_STATUS.SUCCESS;
            msg.obj = values[0];
            mHandler.sendMessage(msg);
            if (mProgressDialog != null && !mActivity.isFinishing()) {
                mProgressDialog.dismiss();
            }
        } else if (values.length == 2) {
            // Two values are {total, position} from FileArrayUploadTask; the arguments are
            // swapped, so publishProgress("5", "2") shows (2/5).
            mProgressDialog.setMessage(String.format(mMessageFormat, values[1], values[0]));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    };

    /**
     * Each factory returns the subclass for one kind of content; none of them starts the task, so
     * the caller still calls execute with the params array.
     */
    public static UploadTask createSMSUploadTask(Activity context, Handler handler,
            String title, String content) {
        return new SMSUploadTask(context, handler, title, content);
    }

    public static UploadTask createFileUploadTask(Activity context, Handler handler,
            File file, String disp) {
        return new FileUploadTask(context, handler, file, disp);
    }

    public static UploadTask createZipFileUploadTask(Activity context, Handler handler,
            File file, String zipFilePath, String disp) {
        return new ZipFileUploadTask(context, handler, file, zipFilePath,  disp);
    }

    public static UploadTask createBitmapDrawableUploadTask(Activity context, Handler handler,
            BitmapDrawable drawable, String tempDir) {
        return new UploadBitmapDrawable(context, handler, drawable, tempDir);
    }

    public static UploadTask createFileArrayUploadTask(Activity context, Handler handler,
            ArrayList<File> files, ArrayList<Boolean> removeAfterUpload) {
        return new FileArrayUploadTask(context, handler, files, removeAfterUpload);
    }

    /**
     * Sends a title and a text body; copying each argument with new String throws
     * NullPointerException at construction if either is null.
     */
    private static class SMSUploadTask extends UploadTask {
        private String mTitle;
        private String mContent;
        public SMSUploadTask(Activity context, Handler handler,
                String title, String content) {
            super(context, handler);
            mTitle = new String(title);
            mContent = new String(content);

        }

        @Override
        protected String doInBackground(Object... params) {
            String message = null;
            try {
                if (NetworkUtil.uploadSMS(mTitle, (String)params[0], mContent,
                    (AuthenticationUtil.CredentailDetails)params[4])) {
                message = (String)params[1];
                } else {
                    message = (String)params[2];
                }
                // The success and failure texts are format strings whose %s receives the title;
                // the error text in params[3] is published unformatted.
                message = String.format(message, mTitle);
            } catch (MalformedURLException ex) {
                message = (String)params[3];
            } catch (IOException ex) {
                message = (String)params[3];
            }
            publishProgress(message);
            return null;
        }
    };

    /**
     * Uploads one existing file with the caller's description; the chosen text is formatted with
     * the file's name.
     */
    private static class FileUploadTask extends UploadTask {
        private final File mFile;
        private final String mDisp;
        public FileUploadTask(Activity context, Handler handler, File file, String disp) {
            super(context, handler);
            mFile = file;
            mDisp = disp;
        }

        @Override
        protected String doInBackground(Object... params) {
            String message = null;
            try {
                if (NetworkUtil.uploadFile(mFile, (String)params[0], mDisp,
                    (AuthenticationUtil.CredentailDetails)params[4])) {
                    message = (String)params[1];
                } else {
                    message = (String)params[2];
                }
                message = String.format(message, mFile.getName());;
            } catch (MalformedURLException ex) {
                message = (String)params[3];
            } catch (IOException ex) {
                message = (String)params[3];
            }
            publishProgress(message);
            return null;
        }
    };

    /**
     * Zips the given file to mZipFilePath and uploads the archive instead of the source; the
     * archive is left on disk afterwards.
     */
    private static class ZipFileUploadTask extends UploadTask {
        private final static String TAG = "com.xiaomi.xshare.network.ZipFileUploadTask";

        private final String mZipFilePath;
        private File mFile;
        private final String mDisp;
        public ZipFileUploadTask(Activity context, Handler handler,
                File file, String zipFilePath, String disp) {
            super(context, handler);
            mZipFilePath = zipFilePath;
            mFile = file;
            mDisp = disp;
        }

        @Override
        protected String doInBackground(Object... params) {
            String message = null;
            try {
                // The archive is created if missing and otherwise overwritten when the
                // FileOutputStream opens it.
                File zipfile = new File(mZipFilePath);
                if (!zipfile.exists()) {
                    zipfile.createNewFile();
                }
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipfile));
                try {
                    NetworkUtil.zip(zos, mFile, null);
                } finally {
                    // Closing before the upload writes the end of the archive, so the uploaded
                    // file is a complete zip even if zipping threw.
                    zos.close();
                }
                // From here on mFile is the archive, so the result text names the zip, not the
                // source.
                mFile = zipfile;
                if (NetworkUtil.uploadFile(mFile, (String)params[0], mDisp,
                    (AuthenticationUtil.CredentailDetails)params[4])) {
                    message = (String)params[1];
                } else {
                    message = (String)params[2];
                }
                message = String.format(message, mFile.getName());;
            } catch  (MalformedURLException ex) {
                Log.d(TAG, "uploadZipFileTask failed with excepiton: " + ex.toString());
                message = (String)params[3];
            } catch (IOException ex) {
                Log.d(TAG, "uploadZipFileTask failed with excepiton: " + ex.toString());
                message = (String)params[3];
            } catch (Exception ex) {
                Log.d(TAG, "uploadZipFileTask failed with excepiton: " + ex.toString());
                message = (String)params[3];
            }
            publishProgress(message);
            return null;
        }
    };

    /**
     * Saves a drawable's bitmap as a temporary JPEG, uploads it under its generated name, then
     * deletes it.
     */
    private static class UploadBitmapDrawable extends UploadTask {

        BitmapDrawable mDrawable;
        File mFile;
        String mTempDir;
        private final static String DEFAULT_EXT = ".jpg";

        public UploadBitmapDrawable(Activity context, Handler handler,
                BitmapDrawable drawable, String tempDir) {
            super(context, handler);
            mDrawable = drawable;
            mTempDir = tempDir;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mFile = null;
            if (null == mDrawable) {
                return;
            }

            File dir = new File(mTempDir);
            if (null == dir || !dir.isDirectory()) {
                return;
            }
            try {
                // The temp name starts with current_wallpaper and ends with .jpg; quality 100 is
                // the highest JPEG setting.
                mFile = File.createTempFile("current_wallpaper", DEFAULT_EXT, dir);
                FileOutputStream out = new FileOutputStream(mFile);
                try {
                    mDrawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            String message = null;
            // No file was written, so the error text is published without attempting an upload.
            if (null == mFile) {
                publishProgress((String)params[3]);
                return null;
            }
            try {
                if (NetworkUtil.uploadFile(mFile, (String)params[0], mFile.getName(),
                    (AuthenticationUtil.CredentailDetails)params[4])) {
                    message = (String)params[1];
                } else {
                    message = (String)params[2];
                }
                message = String.format(message, mFile.getName());;
            } catch (MalformedURLException ex) {
                message = (String)params[3];
            } catch (IOException ex) {
                message = (String)params[3];
            }
            publishProgress(message);
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // Removes the temporary JPEG after the result has been published; AsyncTask skips this
            // method on a cancelled task.
            if (null != mFile && mFile.exists()) {
                mFile.delete();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Uploads a list of files one by one, reporting the position of each, and records the paths
     * that succeeded through TypeFilteredFileListDataBase.
     */
    private static class FileArrayUploadTask extends UploadTask {

        ArrayList<File> mFiles;
        ArrayList<Boolean> mRemoveAfterUpload;
        TypeFilteredFileListDataBase dbHelper;
        ArrayList<String> mUploadedPath;
        public FileArrayUploadTask(Activity context, Handler handler,
                ArrayList<File> files, ArrayList<Boolean> removeAfterUpload) {
            super(context, handler);
            // Copies both lists by index, so removeAfterUpload needs at least as many entries as
            // files (otherwise IndexOutOfBoundsException) and extra entries are ignored; later
            // changes to the caller's lists do not reach the task.
            mFiles = new ArrayList<File>(files.size());
            mRemoveAfterUpload = new ArrayList<Boolean>(removeAfterUpload.size());
            for (int i = 0; i < files.size(); ++i) {
                mFiles.add(files.get(i));
                mRemoveAfterUpload.add(removeAfterUpload.get(i));
            }
            mUploadedPath = new ArrayList<String>();
            dbHelper = new TypeFilteredFileListDataBase(context);
        }

        @Override
        protected String doInBackground(Object... params) {
            boolean isSuccess = false;
            String message = null;
            try {
                int numOfFiles = mFiles.size();
                int pos = 0;
                for (File f : mFiles) {
                    // Sent before each upload, so the dialog names the file being worked on: with
                    // 3 files it shows 1/3, 2/3, then 3/3.
                    publishProgress(new String[] { String.valueOf(numOfFiles),
                            String.valueOf(++pos)});
                    boolean success = NetworkUtil.uploadFile(f, (String)params[0], f.getName(),
                            (AuthenticationUtil.CredentailDetails)params[4]);
                    if (success) {
                        mUploadedPath.add(f.getPath());
                    }
                    // The overall outcome counts as success if any file succeeded: with results
                    // false, true, false the success text is chosen.
                    isSuccess|=success;
                    if (isCancelled()) {
                        // Cancelled: record what was uploaded and report cancellation only
                        TypeFilteredFileListData.mRWLock.writeLock().lock();
                        try {
                            dbHelper.setAsUploaded(mUploadedPath);
                        } finally {
                            TypeFilteredFileListData.mRWLock.writeLock().unlock();
                        }

                        Message msg = new Message();
                        msg.what = UPLOAD_STATUS.CANCEL;
                        mHandler.sendMessage(msg);
                        return null;
                    }
                }

                if (isSuccess) {
                    message = (String)params[1];
                } else {
                    message = (String)params[2];
                }
                // A list has no single name, so %s is filled with an empty string.
                message = String.format(message, "");
            } catch (MalformedURLException ex) {
                // An exception stops the loop; paths of files already uploaded are still recorded
                // below.
                message = (String)params[3];
            } catch (IOException ex) {
                message = (String)params[3];
            }
            publishProgress(message);

            // Paths are recorded after the final text is published, holding the static lock that
            // other code using TypeFilteredFileListData also takes.
            TypeFilteredFileListData.mRWLock.writeLock().lock();
            try{
                dbHelper.setAsUploaded(mUploadedPath);
            } finally {
                TypeFilteredFileListData.mRWLock.writeLock().unlock();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Deletes each file flagged for removal whether or not its upload succeeded; on
            // cancellation onCancelled runs instead, so nothing is deleted.
            for (int i = 0; i < mFiles.size(); ++i) {
                if (mRemoveAfterUpload.get(i)) {
                    mFiles.get(i).delete();
                }
            }
            super.onPostExecute(result);
        }
    }
}
