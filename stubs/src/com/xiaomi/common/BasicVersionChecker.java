// Stand-in for the maker's library (com.xiaomi.common), written from the app's callers: checks the update server and installs a newer APK.
package com.xiaomi.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

/**
 * The version file (getVersionableFileUrl) is XML whose first &lt;version&gt; element holds the
 * remote version as an integer, compared with the installed one computed as
 * int(versionName) * 1000 + versionCode:
 * <pre>&lt;update&gt;&lt;version&gt;1002&lt;/version&gt;&lt;/update&gt;</pre>
 * Texts: 1 title, 2 detail, 3 yes, 4 no, 11 downloading, 12 failed.
 */
public abstract class BasicVersionChecker {
    private static final String TAG = "BasicVersionChecker";
    private static final String APK_FILE = "upgrade.apk";

    private int mRemoteVersion = -1;
    private String mUpgradeMessage = "";

    public abstract CharSequence getLocalizedText(int key);

    public abstract String getRemoteApkFileUrl(int remoteVersion);

    public abstract String getVersionableFileUrl();

    public abstract String getUpgradeMessageFile(int remoteVersion);

    /**
     * Fetches the version file, and the upgrade message when the remote version is newer. Blocks;
     * false when the version file can't be had or read.
     */
    public boolean checkNewVersion(Context context) {
        String versionFile = fetchText(getVersionableFileUrl());
        if (versionFile == null) {
            return false;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(versionFile));
            int remote = -1;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && remote < 0; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "version".equals(parser.getName())) {
                    remote = Integer.parseInt(parser.nextText().trim());
                }
            }
            if (remote < 0) {
                return false;
            }
            mRemoteVersion = remote;
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            Log.w(TAG, "bad version file", e);
            return false;
        }
        if (hasNewAppVersion(context)) {
            String message = fetchText(getUpgradeMessageFile(mRemoteVersion));
            mUpgradeMessage = message == null ? "" : message.trim();
        }
        return true;
    }

    public boolean hasNewAppVersion(Context context) {
        return mRemoteVersion > getInstalledVersion(context);
    }

    /**
     * Asks with the upgrade dialog; yes downloads the APK with a progress dialog and hands it to
     * the installer.
     */
    public void startUpgrade(final Activity activity) {
        StringBuilder message = new StringBuilder(getLocalizedText(2));
        if (mUpgradeMessage.length() > 0) {
            message.append("\n\n").append(mUpgradeMessage);
        }
        new AlertDialog.Builder(activity)
                .setTitle(getLocalizedText(1))
                .setMessage(message)
                .setPositiveButton(getLocalizedText(3), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(activity);
                    }
                })
                .setNegativeButton(getLocalizedText(4), null)
                .show();
    }

    private void downloadApk(final Activity activity) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMessage(getLocalizedText(11));
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        final String url = getRemoteApkFileUrl(mRemoteVersion);
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                FileOutputStream output;
                try {
                    output = activity.openFileOutput(APK_FILE, Context.MODE_WORLD_READABLE);
                } catch (FileNotFoundException e) {
                    Log.w(TAG, "can't write " + APK_FILE, e);
                    return false;
                }
                return Network.downloadFile(url, output, new Network.ProgressListener() {
                    @Override
                    public void onProgress(long current, long total) {
                        if (total > 0) {
                            publishProgress((int) (current * 100 / total));
                        }
                    }
                });
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progress.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                progress.dismiss();
                if (success) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(activity.getFileStreamPath(APK_FILE)),
                            "application/vnd.android.package-archive");
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, getLocalizedText(12), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private static String fetchText(String url) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (!Network.downloadFile(url, body)) {
            return null;
        }
        try {
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static int getInstalledVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (int) Float.parseFloat(info.versionName) * 1000 + info.versionCode;
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            Log.w(TAG, "no installed version", e);
            return Integer.MAX_VALUE;
        }
    }
}
