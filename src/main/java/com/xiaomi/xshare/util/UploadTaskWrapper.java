/*
 * Drives one user upload of an SMS text, a single file or a list of files. A factory method fixes
 * the kind and the payload, beginUpload fetches credentials, builds the matching UploadTask and
 * starts it, and an inner Handler reacts to the task's messages. Credentials, the current task and
 * the temp zip path live in fields shared by beginUpload, cancel and the handler. On success the
 * handler deletes the temp zip, if one was made, and shows the server's message in a dialog whose
 * confirm button runs the succeed listeners. A cancel message runs the cancel listeners.
 */
package com.xiaomi.xshare.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.network.UploadTask;

import java.io.File;
import java.util.ArrayList;

public class UploadTaskWrapper {

    public static enum UPLOAD_TYPE {
        UPLOAD_SMS, UPLOAD_SINGLE_FILE, UPLOAD_MULTI_FILE
    };

    public static final String TEXTSUFFIX = ".txt";
    public static final String ZIPSUFFIX = ".zip";
    public static final String SMS = "sms";

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the wrapper, and its messages run on that thread.
     */
    private Handler mHandler = new UploadHandler();
    private Activity mActivity;
    private UPLOAD_TYPE mUploadType;
    /**
     * Starts true and is only ever set to true, so the zip cleanup in the handler depends on
     * zipFilePath, which only the .txt branch sets.
     */
    private boolean mIsText = true;
    private int mStatus;
    /**
     * Path of the temporary zip built for .txt uploads; it stays null for other uploads.
     */
    public String zipFilePath;
    /**
     * The task started by the last beginUpload; cancel acts on it.
     */
    private UploadTask task;

    String mSmsDisc = null;
    String mSmsTitle = null;
    String mFileDisc = null;
    String mFileName = null;
    ArrayList<File> mFilesToUpload = null;

    ArrayList<UploadSucceedListener> uploadSucceedListeners = new ArrayList<UploadTaskWrapper.UploadSucceedListener>();
    ArrayList<UploadCancelListener> uploadCancelListeners = new ArrayList<UploadTaskWrapper.UploadCancelListener>();
    /**
     * Fetched by the first successful beginUpload and reused by later calls on the same wrapper.
     */
    private AuthenticationUtil.CredentailDetails mCredInfo;

    private UploadTaskWrapper(Activity activity) {
        mActivity = activity;
    }

    public static UploadTaskWrapper createSmsUploadTask(Activity activity, String smsDisc,
            String smsTitle) {
        UploadTaskWrapper task = new UploadTaskWrapper(activity);
        task.mUploadType = UPLOAD_TYPE.UPLOAD_SMS;
        // Trimmed here so that a whitespace-only message counts as empty in uploadSMS; smsDisc
        // must not be null.
        task.mSmsDisc = smsDisc.trim();
        task.mSmsTitle = smsTitle;
        return task;
    }

    public static UploadTaskWrapper createFileUploadTask(Activity activity, String fileName,
            String fileDisc) {
        UploadTaskWrapper task = new UploadTaskWrapper(activity);
        task.mUploadType = UPLOAD_TYPE.UPLOAD_SINGLE_FILE;
        task.mFileDisc = fileDisc;
        task.mFileName = fileName;
        return task;
    }

    public static UploadTaskWrapper createMultiFileUploadTask(Activity activity,
            ArrayList<File> files) {
        UploadTaskWrapper task = new UploadTaskWrapper(activity);
        task.mUploadType = UPLOAD_TYPE.UPLOAD_MULTI_FILE;
        task.mFilesToUpload = files;
        return task;
    }

    private boolean uploadSMS() {
        boolean ret = false;

        // Empty text starts no task and returns false, which beginUpload shows as an invalid-file
        // toast.
        if (mSmsDisc.length() != 0) {
            task = UploadTask.createSMSUploadTask(mActivity, mHandler, mSmsTitle, mSmsDisc);
            // The arguments are the server domain, then the success, failure and no-network
            // messages, then the credentials. SMS uses url_domain, while file uploads use
            // url_upload_domain.
            task.execute(mActivity.getString(R.string.url_domain),
                    mActivity.getString(R.string.upload_success),
                    mActivity.getString(R.string.upload_failed),
                    mActivity.getString(R.string.not_network_error),
                    mCredInfo);
            ret = true;
        }

        return ret;
    }

    private boolean uploadFile() {
        boolean ret = false;

        // The File is built before lowercasing, so the zip name keeps the original case:
        // "Notes.TXT" passes the case-insensitive check and gives TEMP_DIRECTORY/Notes.TXT.zip.
        File file = new File(mFileName);
        // A missing path or a directory returns false without starting a task.
        if (file.isFile()) {
            mFileName = mFileName.toLowerCase();
            if (mFileName.endsWith(TEXTSUFFIX)) {
                mIsText = true;
                zipFilePath = Helper.TEMP_DIRECTORY +  File.separator + file.getName() + ZIPSUFFIX;
                task = UploadTask.createZipFileUploadTask(mActivity, mHandler, file, 
                        zipFilePath, mFileDisc);
            } else {
                task = UploadTask.createFileUploadTask(mActivity, mHandler, file, mFileDisc);
            }
            task.execute(mActivity.getString(R.string.url_upload_domain),
                    mActivity.getString(R.string.upload_success),
                    mActivity.getString(R.string.upload_failed),
                    mActivity.getString(R.string.not_network_error),
                    mCredInfo);
            ret = true;
        }
        return ret;
    }

    private boolean uploadMultiFiles() {
        boolean ret = false;
        // Only entries that exist and are regular files are kept. If none remain, no task starts
        // and false is returned. mFilesToUpload must not be null.
        ArrayList<File> checkedfilesToUpload = new ArrayList<File>(mFilesToUpload.size());
        ArrayList<Boolean> removeAfterUpload = new ArrayList<Boolean>(mFilesToUpload.size());
        for (File f : mFilesToUpload) {
            // verify existence of file
            if (f.exists() && f.isFile()) {
                checkedfilesToUpload.add(f);
                // Kept in step with the kept files, one false per file, so no uploaded file is
                // flagged for removal.
                removeAfterUpload.add(false);
            }
        }
        if (checkedfilesToUpload.size() != 0) {
            task = UploadTask.createFileArrayUploadTask(mActivity, mHandler, checkedfilesToUpload,
                    removeAfterUpload);
            task.execute(mActivity.getString(R.string.url_upload_domain),
                    mActivity.getString(R.string.upload_success),
                    mActivity.getString(R.string.upload_failed),
                    mActivity.getString(R.string.not_network_error),
                    mCredInfo);
            ret = true;
        }
        return ret;
    }

    public void beginUpload() {
        // Credentials are fetched on the first call only. If getCredential fails, the field is
        // cleared so the next call tries again, and this call returns without any toast.
        if (mCredInfo == null) {
            AuthenticationUtil mAuthUtil = new AuthenticationUtil(mActivity, null, null);
            mCredInfo = mAuthUtil.new CredentailDetails();
            if (mAuthUtil.getCredential(mCredInfo) == false) {
                mCredInfo = null;
                return;
            }
        }
        if (mUploadType == UPLOAD_TYPE.UPLOAD_SINGLE_FILE) {
            if (!uploadFile()) {
                Toast.makeText(mActivity, mActivity.getString(R.string.invalide_file), Toast.LENGTH_SHORT).show();
            }
        } else if (mUploadType == UPLOAD_TYPE.UPLOAD_SMS) {
            if (!uploadSMS()) {
                Toast.makeText(mActivity, mActivity.getString(R.string.invalide_file), Toast.LENGTH_SHORT).show();
            }
        } else if (mUploadType == UPLOAD_TYPE.UPLOAD_MULTI_FILE) {
            if (!uploadMultiFiles()) {
                Toast.makeText(mActivity, mActivity.getString(R.string.invalide_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            // The factories set all three types, so this branch is reached only if mUploadType
            // were left unset.
            throw new IllegalStateException("non-support status = " + mStatus + " while upload");
        }
    }

    /**
     * Does nothing before beginUpload has started a task; otherwise it passes true to the task's
     * cancel.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    private class UploadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Dialog alertDialog;
            // Only codes 2 and 3 are handled; any other message is ignored.
            switch (msg.what) {
            case 2: // upload succeeded
                // When the activity is finishing nothing happens here, so the zip stays on disk
                // and no succeed listener runs.
                if (!mActivity.isFinishing()) {
                    if (mIsText && zipFilePath != null) {
                        File file = new File(zipFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // msg.obj is cast to a String and becomes the dialog text. The succeed
                    // listeners run only when the user presses confirm, not when the dialog
                    // appears.
                    alertDialog = new AlertDialog.Builder(mActivity)
                            .setMessage((String) msg.obj)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    for (UploadSucceedListener uploadSucceedListener : uploadSucceedListeners) {
                                        uploadSucceedListener.onUploadSucceed();
                                    }
                                }
                            }).create();
                    alertDialog.show();
                }
                break;

            case 3: // upload cancelled
                for (UploadCancelListener uploadCancelListener : uploadCancelListeners) {
                    uploadCancelListener.onUploadCancel();
                }
                break;
            }
        }

    }

    /**
     * Adds rather than replaces, so every registered listener is called, in registration order.
     */
    public void setOnUploadSucceedListener(UploadSucceedListener uploadSucceedListener) {
        uploadSucceedListeners.add(uploadSucceedListener);
    }

    public void setOnUploadCancelListener(UploadCancelListener uploadCancelListener) {
        uploadCancelListeners.add(uploadCancelListener);
    }

    /**
     * caller's interest
     */
    public static interface UploadSucceedListener {
        public void onUploadSucceed();
    }

    public static interface UploadCancelListener {
        public void onUploadCancel();
    }
}
