/*
 * Offers to download and install the reader app when it is missing or incompatible, launches the
 * reader's activity when it is usable, and broadcasts book changes to it. startXShareActivity
 * checks the package in order: installed first, then compatible and able to resolve the action. A
 * failed check shows one of two dialogs, and the confirm button of either runs startDownload.
 * startDownload streams the APK into the app file "reader.apk", then opens the package installer
 * on that same file. The three broadcast methods share the action "com.xiaomi.xshare.bookModified"
 * and differ only in the byte "command" extra (1 added, 2 deleted, 11 path) and its payload.
 */
package com.xiaomi.xshare.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.xiaomi.common.Network;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.version_manager.XShareVersionChecker;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class XShareReaderAdapter {

    private XShareReaderAdapter() {
    }

    /**
     * get install notice dialog (Not Installed);
     */
    public static Dialog getInstallDialog(Activity context) {
        // Confirm starts the download and installer flow. The cancel listener is empty, so cancel
        // only closes the dialog.
        return new AlertDialog.Builder(context).setMessage(R.string.install_reader)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startDownload(context);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
    }

    /**
     * get install notice dialog (Not Compatible);
     */
    public static Dialog getCompatibleDialog(Activity context) {
        // Same flow as getInstallDialog, with a different message; both dialogs lead to the same
        // download.
        return new AlertDialog.Builder(context).setMessage(R.string.install_compatible_reader)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(context);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    /**
     * The indeterminate progress dialog stays up until the download callback dismisses it. If the
     * output file cannot be opened, no download is started.
     */
    private static void startDownload(final Activity context) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, "",
                context.getString(R.string.downloading), true);

        FileOutputStream output = null;
        try {
            // World-readable mode lets the package installer, which runs in another process, read
            // this app-private file through a file Uri.
            output = context.openFileOutput("reader.apk", Context.MODE_WORLD_READABLE);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        if (output != null) {
            // Debug builds pull from the debug update URL and release builds from the normal one;
            // the version checker builds the final APK URL from that base and the reader template.
            String downloadUrl = XShareVersionChecker.getRemoteApkFileUrl(Global.isDebugBuild() ?
                    NetworkHelper.URL_READER_UPDATE_DEBUG : NetworkHelper.URL_READER_UPDATE, NetworkHelper.READER_TEMPLATE);

            // The download runs asynchronously; the handler is told whether it succeeded, and all
            // UI work happens there.
            Network.beginDownloadFile(downloadUrl,
                    output, new Network.PostDownloadHandler(){
                        @Override
                        public void OnPostDownload(boolean sucess) {
                            // If the activity is already finishing, nothing is shown, dismissed or
                            // started, so no UI is touched on a dying window.
                            if (context.isFinishing()) {
                                return;
                            }
                            progressDialog.dismiss();
                            if (sucess) {
                                // ACTION_VIEW with the package-archive MIME type opens the system
                                // installer. getFileStreamPath resolves to the same "reader.apk"
                                // that openFileOutput wrote.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(
                                        Uri.fromFile(context.getFileStreamPath("reader.apk")),
                                        "application/vnd.android.package-archive");
                                context.startActivity(intent);
                            } else {
                                Toast.makeText(context, R.string.reader_buffering_error,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
            });
        }
    }

    /**
     * The install check runs first, so application info is only looked up for a package that
     * exists. With killSelf false, the extra "online_local_leaf" is added and the caller stays
     * alive. With killSelf true, the caller finishes after the new activity starts. With animation
     * false, the transition is replaced by no animation (0, 0).
     */
    public static void startXShareActivity(Activity activity,
                                           String packageName,
                                           String actionName,
                                           boolean killSelf,
                                           boolean animation) {
        if (Helper.isApplicationInstalled(activity, packageName)) {
            if (Global.isCompatible(Helper.getApplicationInfo(activity, packageName))
                    && Helper.isIntentAvailable(activity, actionName)) {
                Intent intent = new Intent(actionName);
                if (!killSelf) {
                    intent.putExtra("online_local_leaf", true);
                }
                // CLEAR_TOP brings an existing instance forward and drops activities above it;
                // NEW_TASK lets the activity start in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                if (!animation) {
                    Helper.overridePendingTransition(activity, 0, 0);
                }
                if (killSelf) {
                    activity.finish();
                }
            } else {
               getCompatibleDialog(activity).show();
            }
        } else {
            getInstallDialog(activity).show();
        }
    }

    /**
     * Both arguments are null-checked; the full book info travels as the "book_info" extra with
     * command 1.
     */
    public static void sendBookAddedBroadcast(Context context, FictionInfo info) {
        Helper.checkNull(context, "context");
        Helper.checkNull(info, "info");

        Intent intent = new Intent("com.xiaomi.xshare.bookModified");
        intent.putExtra("command", (byte) 1);
        intent.putExtra("book_info", info);
        context.sendBroadcast(intent);
    }

    /**
     * Only the id is sent with command 2; receivers have no other data for the deleted book.
     */
    public static void sendBookDeletedBroadcast(Context context, long bookId) {
        Helper.checkNull(context, "context");

        Intent intent = new Intent("com.xiaomi.xshare.bookModified");
        intent.putExtra("command", (byte) 2);
        intent.putExtra("book_id", bookId);

        context.sendBroadcast(intent);
    }

    /**
     * Command 11 carries id and path. The path is not checked here; BookModificationReceiver only
     * calls this with a non-empty path.
     */
    public static void sendBookPathBroadcast(Context context, long id, String path) {
        Helper.checkNull(context, "context");
        Intent intent = new Intent("com.xiaomi.xshare.bookModified");
        intent.putExtra("command", (byte) 11);
        intent.putExtra("book_id", id);
        intent.putExtra("book_path", path);
        context.sendBroadcast(intent);
    }

}
