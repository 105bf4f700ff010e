package com.xiaomi.xshare.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.xiaomi.xshare.R;

public class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Shows the message of msgResId under a warning title, with one button that only closes it.
     */
    public static void showWarningDialog(int msgResId, Activity activity) {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(msgResId)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
