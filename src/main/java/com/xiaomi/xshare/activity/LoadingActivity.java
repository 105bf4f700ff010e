/*
 * Splash screen that requires a one-time agreement dialog, then sets up the environment and opens
 * MainActivity. onCreate checks a preference key: if the key is present it runs init at once;
 * otherwise it shows the agreement dialog, whose agree button stores the key and calls init, while
 * refusing or cancelling finishes the activity. init shows an SD-card warning when needed, runs
 * the synchronous setup, then starts InitializeTask. That task's background part does the
 * asynchronous setup and waits two seconds, and its completion runs the version update and moves
 * on to MainActivity.
 */
package com.xiaomi.xshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.version_manager.VersionManager;
import com.xiaomi.xshare.version_manager.VersionUpdate;

import java.io.File;

public class LoadingActivity extends Activity {
    private static final String TAG = "com.xiaomi.xshare.loadingActiviy";

    public static final int WARINGING_DIALOG = 1;

    public static final int NO_VERSION = 0;

    public static final String LOGO = "splash";

    public static final String LOGO_NAME = "logo.jpg";

    private static final String NEW_INSTALLATION = "warning_version";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The agree button is the only place in this file that writes this key, so its presence
        // marks that the user has agreed.
        if (sp.contains(NEW_INSTALLATION)) {
            init();
            // Writes 1 only when no recovery status has been stored, as in preferences that hold
            // the agreement key but no recovery status. Agreeing on first run stores 0 instead,
            // and later launches keep that value.
            if (!sp.contains("data_recovery_status")){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putInt("data_recovery_status", 1);
                editor.commit();
            }

        } else {
            // showDialog calls onCreateDialog with this id, and the activity keeps the built
            // dialog for reuse.
            showDialog(WARINGING_DIALOG);
        }
    }

    private void init() {
        CheckSDCard();
        initEnvironment();
        // Read on the main thread before the task starts, then passed into it.
        boolean isVersionUpdated = VersionManager.instance()
                .isVersionUpdated();
        InitializeTask task = new InitializeTask(isVersionUpdated);
        task.execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == WARINGING_DIALOG) {
            LayoutInflater mInflater = LayoutInflater.from(this);
            // The loading layout only supplies layout parameters; the inflated view is not
            // attached to it.
            LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loading);
            View view = mInflater.inflate(R.layout.install_service,
                    loadingLayout, false);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.install_title)
                    .setPositiveButton(R.string.agree,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    dialog.dismiss();
                                    SharedPreferences.Editor editor = PreferenceManager
                                            .getDefaultSharedPreferences(
                                                    LoadingActivity.this).edit();
                                    editor.putBoolean(NEW_INSTALLATION, true);
                                    editor.putInt("data_recovery_status", 0);
                                    editor.commit();
                                    // init runs only after the flag is committed, so later
                                    // launches skip this dialog.
                                    init();
                                }
                            })
                    .setNegativeButton(R.string.refuse,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    LoadingActivity.this.finish();
                                }
                            }).setView(view).setCancelable(true).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    LoadingActivity.this.finish();
                                }
                            }).create();
        }
        return dialog;
    }

    /**
     * Only shows a warning; initialization continues right after it.
     */
    public void CheckSDCard() {
        if (Helper.isSDCardBusy()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.please_note)
                    .setMessage(R.string.sdcard_busy_note)
                    .setPositiveButton(R.string.confirm, null).show();
        }
    }

    private void initEnvironment() {
        final ContentApplication cApp = (ContentApplication) getApplicationContext();
        cApp.setRecomendMore(true);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Stores the pixel count; for example, 480 by 800 gives 384000.
        cApp.setReusolutionType(width * height);
        File file = new File(Helper.XSHARE_ROOT);
        if (!file.exists() || !file.isDirectory()) {
            // mkdir creates only the final directory, so its parent must already exist.
            file.mkdir();
        }
        Global.initializeEnvironmentSyn(this);
    }

    private class InitializeTask extends AsyncTask<Void, Void, Void> {

        private final boolean isVersionUpdated;

        public InitializeTask(boolean isVersionUpdated) {
            this.isVersionUpdated = isVersionUpdated;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Global.initializeEnvironmentAsyn(isVersionUpdated);
            try {
                // Runs after the asynchronous setup, so the splash stays up for the setup time
                // plus two seconds.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            VersionUpdate vu = new VersionUpdate();
            vu.update(LoadingActivity.this);
            // VersionUpdate runs even when the activity is finishing. MainActivity is started only
            // when the user has not already left this screen.
            if (!LoadingActivity.this.isFinishing()) {
                LoadingActivity.this.findViewById(R.id.loading).setVisibility(View.GONE);
                Intent intent = new Intent();
                intent.setClass(LoadingActivity.this, MainActivity.class);
                LoadingActivity.this.startActivity(intent);
                LoadingActivity.this.finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
