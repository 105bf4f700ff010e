/*
 * Builds two dialogs asking the user to install or update the package named by
 * MILIAO_PACKAGE_NAME. Confirming either one starts a background download of the APK into the
 * app's private file miliao.apk, with a cancellable progress dialog, and then hands the file to
 * the package installer. isCompatiableWithMiliao tells callers whether the platform level allows
 * offering it.
 */
package com.xiaomi.xshare.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.xiaomi.common.Network;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.network.NetworkUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class MiliaoAdapter {
    public static final String MILIAO_PACKAGE_NAME = "com.xiaomi.channel";
    /**
     * Confirm runs startDownload and cancel only closes the dialog; getCompatibleDialog differs
     * just in its message.
     */
    public static Dialog getInstallDialog(final Activity context){
        return new AlertDialog.Builder(context)
        .setMessage(R.string.install_miliao)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {          
            @Override
            public void onClick(DialogInterface dialog, int which) {                
                startDownload(context);
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .create();
    }
    
    public static Dialog getCompatibleDialog(final Activity context){
        return new AlertDialog.Builder(context)
        .setMessage(R.string.install_compatible_miliao)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {          
            @Override
            public void onClick(DialogInterface dialog, int which) {                
                startDownload(context);
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .create();
    }
    
    /**
     * Fills the pattern with the update base URL and 2, giving base/miliao-2.apk, then passes it
     * through NetworkUtil.wrapUrl.
     */
    private static String getApkDownloadUrl() {
        final String url = NetworkUtil.wrapUrl(String.format("%s/miliao-%s.apk",
                NetworkHelper.URL_MILIAO_UPDATE, 2));
        return url;
    }
    
    private static void startDownload(final Activity activity){
        FileOutputStream temp = null;
        try {
            // World-readable so that the installer, running as another app, can open the file
            // through the file URI built later. If opening fails, the method returns without
            // showing anything.
            temp = activity.openFileOutput("miliao.apk", Context.MODE_WORLD_READABLE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        if(temp == null){
            return;
        }
        
        final FileOutputStream output = temp;
        final String downloadUrl = getApkDownloadUrl();
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity
                .getString(R.string.downloading), true);
        final AsyncTask<Void, Void, Boolean> downloadTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return Network.downloadFile(downloadUrl, output);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Once the activity is finishing or the task is cancelled, nothing is shown; a
                // user cancel has already closed the dialog.
                if (activity.isFinishing() || isCancelled()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null or false result from Network.downloadFile counts as failure.
                if (success == null || !success) {
                    Toast.makeText(activity, R.string.reader_buffering_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // ACTION_VIEW on the stored file with the APK MIME type opens the system
                // installer.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(activity.getFileStreamPath("miliao.apk")),
                        "application/vnd.android.package-archive");
                activity.startActivity(intent);
            }
        };
        downloadTask.execute();
        progressDialog.setCancelable(true);
        // Cancelling the dialog cancels the task with interruption, stopping the background
        // download.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if(!downloadTask.isCancelled()){
                    downloadTask.cancel(true);
                }
            }

        });
    }
    
    public static boolean isCompatiableWithMiliao(){
        boolean ret = false;
        try {
			// Build.VERSION.SDK is a String and must be parsed; any failure leaves ret false.
			if (Integer.valueOf(Build.VERSION.SDK) >= 7) {
			    ret = true;
			} else {
			    // 当Android 2.1（api level 7）以上才兼容米聊
			    ret = false;
			} 
		} catch (Exception e) {}
        return ret;
    }
}
