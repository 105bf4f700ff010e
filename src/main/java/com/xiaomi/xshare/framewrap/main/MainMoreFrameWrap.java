/*
 * Shows the "more" menu: a fixed list of rows, with one more inserted when the application's
 * recommend flag is set, each either handled in place or opened in MoreItemActivity. The click
 * handler picks the action by position. Position 2 shares a recommendation message by SMS or a
 * chooser, the second-to-last row starts a VersionCheckTask, and every other row passes its name,
 * URL and frame id to MoreItemActivity. VersionCheckTask shows a cancelable progress dialog and
 * checks for a new version off the UI thread. It then starts an upgrade, reports that none is
 * available, or shows a failure toast.
 */
package com.xiaomi.xshare.framewrap.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.MoreItemActivity;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.util.ContentShareSender;
import com.xiaomi.xshare.version_manager.VersionManager;
import com.xiaomi.xshare.version_manager.XShareVersionChecker;

import java.util.ArrayList;
import java.util.List;

public class MainMoreFrameWrap extends FrameImpl{

    /* message id */
    public final static int ID_FRAME_WRAP = 35;

    /* message id end */

    // region These constants are used to make source code generic to all application
    private static final int R_FRAME_ID = R.id.main_more_frame;

    private static final int R_LAYOUT_ID_FRAME = R.layout.more_main;

    // endregion

    private ListView mMoreView;
    /**
     * Order matters: the click handler finds rows by position, not by content.
     */
    private List<MoreInfo> mMoreInfoArr = new ArrayList<MoreInfo>();
    private MoreAdapter mMoreAdapter;
    /**
     * One row; idNextFrame is passed to MoreItemActivity, and -1 marks the two rows the click
     * handler handles itself. strUrl is null for every row built here.
     */
    public class MoreInfo {
        public int iconId;
        public String name;
        public int idNextFrame;
        public String strUrl;
        public MoreInfo(int icon,String more, String strUrl,int idNextFrame) {
            this.iconId = icon;
            this.name = more;
            this.strUrl = strUrl;
            this.idNextFrame = idNextFrame;
        }
    }

    public MainMoreFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);
        mMoreInfoArr.add(new MoreInfo(R.drawable.settings, mActivity.getResources().getString(R.string.more_setings), null,39));
        mMoreInfoArr.add(new MoreInfo(R.drawable.advice_btn, mActivity.getResources().getString(R.string.more_advice), null,41));
        mMoreInfoArr.add(new MoreInfo(R.drawable.recommend_friend, mActivity.getResources().getString(R.string.recommend_friend), null,-1));
        mMoreInfoArr.add(new MoreInfo(R.drawable.version_check, mActivity.getResources().getString(R.string.upgrade_check), null,-1));
        mMoreInfoArr.add(new MoreInfo(R.drawable.related, mActivity.getResources().getString(R.string.more_about), null,37));
        ContentApplication mApp = (ContentApplication)mActivity.getApplicationContext();
        // The recommend row goes in at size() - 2, index 3 of 5, ahead of version check and about.
        // Version check then moves to index 4, which is still size() - 2, and the friend row stays
        // at 2. The flag is read only here, so a later change does not affect an already-built
        // frame.
        if(mApp.getRecomendMore()) {
            mMoreInfoArr.add(mMoreInfoArr.size() - 2, new MoreInfo(R.drawable.recommend_btn, mActivity.getResources().getString(R.string.more_recomend), null,36));
        }
        mMoreView = (ListView) mFrame.findViewById(R.id.more_list_view);
        mMoreAdapter = new MoreAdapter(mActivity, R.layout.more_item, mMoreInfoArr);
        mMoreView.setAdapter(mMoreAdapter);
        mMoreView.setOnItemClickListener(new OnCategoryItemClick());
    }

    @Override
    public void enter(int action) {
        super.enter(0);
        refresh();
    }


    public class MoreAdapter extends ArrayAdapter<MoreInfo> {

        private final LayoutInflater mInflater;
        private final List<MoreInfo> mMoreInfoArr;

        public MoreAdapter(Context context, int textViewResourceId, List<MoreInfo> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mMoreInfoArr = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.more_item, parent, false);
            }
            else {
                view = convertView;
            }
            MoreInfo category = mMoreInfoArr.get(position);
            if (null == category) {
                view = null;
            }
            else {
                ImageView img = (ImageView)view.findViewById(R.id.more_item_image);
                img.setImageResource(category.iconId);
                TextView text = (TextView)view.findViewById(R.id.more_item_text);
                text.setText(category.name);

                TextView descriptTextView = (TextView)view.findViewById(R.id.more_item_descript_text);
                // The row is found by comparing its name to the upgrade_check string, so only the
                // version check row shows a description; every other row hides it with INVISIBLE,
                // which keeps its space.
                if (mActivity.getString(R.string.upgrade_check).equals(category.name)) {
                    VersionManager.XShareVersionInfo info = VersionManager.instance().getVersionInfo();
                    // If VersionManager holds no info yet, it is initialized here and read again.
                    if (null == info) {
                        VersionManager.instance().initilize(mActivity);
                        info = VersionManager.instance().getVersionInfo();
                    }
                    // The stored version is divided by 1000 before formatting, e.g. 1203 becomes
                    // 1.203.
                    float readableVersion = info.version / 1000f;
                    String desctipt = String.format(mActivity.getString(R.string.current_version), readableVersion);
                    descriptTextView.setText(desctipt);
                    descriptTextView.setVisibility(View.VISIBLE);
                }
                else {
                    descriptTextView.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

    }

    private class OnCategoryItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // Fixed index 2 is the recommend-friend row with or without the inserted row. SMS is
            // tried first, then a chooser, and the toast appears only if both fail.
            if (2 == position) {
                String body = mActivity.getString(R.string.recommend_msg);
                boolean isSuccess = ContentShareSender.sendBySms(mActivity, null, body);
                if (!isSuccess) {
                    isSuccess = ContentShareSender.sendByChooser(mActivity, null, body, null,
                            null, mActivity.getString(R.string.recommend_method_select));
                }
                if (!isSuccess) {
                    Toast.makeText(mActivity, R.string.sms_sender_no_found, Toast.LENGTH_SHORT)
                            .show();
                }
            } else if (position == mMoreInfoArr.size() - 2) {
                // The two literals differ, so the condition is false and the non-debug update URL
                // is used.
                String url = "DEBUG".equals("94") ? NetworkHelper.URL_XSHARE_UPDATE_DEBUG
                        : NetworkHelper.URL_XSHARE_UPDATE;
                VersionCheckTask task = new VersionCheckTask(mActivity, url);
                task.execute();
            } else {
                // Every other row, including settings, advice, about and the optional recommend
                // row, opens MoreItemActivity with its name, URL and frame id as extras.
                MoreInfo info = mMoreInfoArr.get(position);
                Intent intent = new Intent(mActivity, MoreItemActivity.class);
                intent.putExtra("name", info.name);
                intent.putExtra("url", info.strUrl);
                intent.putExtra("frame", info.idNextFrame);
                mActivity.startActivity(intent);
            }
        }
    }

    private class VersionCheckTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mProgressDialog;
        /**
         * Holds this task so the dialog's anonymous cancel listener, where "this" means the
         * listener, can cancel it.
         */
        private final VersionCheckTask mVersionCheckTask;
        private XShareVersionChecker mVersionChecker;
        private Activity mContext;

        public VersionCheckTask(Activity context, String url) {
            mContext = context;
            mVersionChecker = new XShareVersionChecker(mActivity, url);
            mVersionCheckTask = this;
            mProgressDialog = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread; the result only says whether the check succeeded, while
            // hasNewAppVersion later says whether a newer version exists.
            return mVersionChecker.checkNewVersion(mContext) ? true : false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources()
                    .getText(R.string.loading));
            mProgressDialog.setCancelable(true);
            // Cancelling the dialog cancels the task with interruption, and AsyncTask then calls
            // onCancelled instead of onPostExecute.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (null != mVersionCheckTask) {
                        mVersionCheckTask.cancel(true);
                    }
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            // A successful check either starts the upgrade or shows a message dialog whose button
            // only closes it; a failed check shows the disconnected toast.
            if (succeeded) {
                if (mVersionChecker.hasNewAppVersion(mContext)) {
                    mVersionChecker.startUpgrade(mContext);
                }
                else {
                    Dialog dialog = new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.more_upload_version_msg)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
                    dialog.show();
                }
            }
            else {
                Toast.makeText(mActivity, R.string.disconnected, 1000).show();
            }

            super.onPostExecute(succeeded);
        }
    }
}
