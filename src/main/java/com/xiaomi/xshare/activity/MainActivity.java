/*
 * Builds the app's four-tab home screen, each tab running a child activity (RecommendActivity,
 * MyResourceActivity, MyShareActivity, MoreActivity) inside the TabHost. onCreate sets up the
 * environment and tabs and selects the first tab. It then starts the update refresh and
 * auto-login, shows the welcome dialog once per installed version, starts data recovery when the
 * preference asks for it, and deletes leftover apk files. initTabs fills mTabIds and mLayouts,
 * which the tab-change listener, the indicator click handlers and setCurrentTabBackground all
 * read, so it must run before any of them. Music from SingletonMediaPlayer is stopped whenever the
 * tab changes or the activity stops.
 */
package com.xiaomi.xshare.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.xshare.BuildSettings;
import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.network.XShareImageCacheProvider;
import com.xiaomi.xshare.util.AuthenticationUtil;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.RecoveryTask;
import com.xiaomi.xshare.util.SingletonMediaPlayer;
import com.xiaomi.xshare.util.UNIDManager;
import com.xiaomi.xshare.version_manager.XShareRefreshScheduler;
import com.xiaomi.xshare.widget.Widget;
import com.xiaomi.xshare.widget.WidgetResourceUtil;

public class MainActivity extends TabActivity
{
    /**
     * Values of the DATA_RECOVERY_STATUS preference read by recoverDataFromSDCard; only NONE
     * starts a recovery task.
     */
    public static final int    DATA_RECOVERY_STATUS_NONE = 0;
    public static final int    DATA_RECOVERY_STATUS_AUTO = 1;
    public static final int    DATA_RECOVERY_STATUS_DONE = 2;
    public static final String FICTION_IMPORTED = "imported";
    public static final String DATA_RECOVERY_STATUS = "data_recovery_status";

    /**
     * Tab positions used to index mTabIds, mLayouts, TAB_ICON and TAB_ICON2; the first four follow
     * the order in which initTabs adds the tabs.
     */
    private static final int TAB_ONLINE_RESOURCE = 0;
    private static final int TAB_MY_RESOURCE     = 1;
    private static final int TAB_ONLINE_SHARE    = 2;
    private static final int TAB_MORE            = 3;
    private static final int TAB_ACCOUNT         = 4;

    /**
     * Tab tags, taken from localized string resources in initTabs; the change listener maps a tag
     * back to its position by comparing against this array.
     */
    private String[]       mTabIds = null;
    /**
     * Indicator views the TabWidget created for each tab, kept to swap backgrounds and icons and
     * to recognise which tab a click came from.
     */
    private ViewGroup[] mLayouts;

    private static final String TAG = "MainActivity";
    /**
     * Preference key holding the versionCode for which the welcome dialog was last shown; the read
     * default of -1 means it was never shown.
     */
    private static final String WELCOME_VERSION = "welcome_version";
    /**
     * Unselected icon for each tab position; TAB_ICON2 holds the icon shown while that tab is
     * selected.
     */
    private static final int[]  TAB_ICON      = new int[]
    {
        R.drawable.home_icon, R.drawable.my_resource_icon, R.drawable.my_share_icon,
        R.drawable.more_icon
    };
    private static final int[]  TAB_ICON2      = new int[]
    {
        R.drawable.home_icon_2, R.drawable.my_resource_icon_2, R.drawable.my_share_icon_2,
        R.drawable.more_icon_2
    };
    private AuthenticationUtil mAuthUtil;
    /**
     * Stays null unless recoverDataFromSDCard started a recovery, which onDestroy then cancels.
     */
    private RecoveryTask recoveryTask;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ContentApplication cApp = (ContentApplication) getApplicationContext();
        // Four slots, filled by initTabs from the tab widget's children.
        mLayouts = new ViewGroup[4];
        
        Global.initializeEnvironmentSyn(this);
        // The exception handler is registered only outside the default channel, keyed by the
        // XShare UNID as a string.
        if (!BuildSettings.IsDefaultChannel) {
            ExceptionHandler.registerExceptionHandler(this, String.valueOf(
                    UNIDManager.getXShareUNID(this)), "94");
        }

        initTabs();
        TabHost tHost = getTabHost();
        // Stores the first tab's tag in the application as the previous tab; the listener below
        // keeps it current on every later change.
        cApp.setPreviousTabId(mTabIds[ TAB_ONLINE_RESOURCE ]);
        tHost.setCurrentTab(TAB_ONLINE_RESOURCE);
        tHost.setCurrentTab(TAB_ONLINE_RESOURCE);
        // The highlight is set by hand here because the change listener is attached only
        // afterwards and so never sees this first selection.
        setCurrentTabBackground(TAB_ONLINE_RESOURCE);
        tHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override public void onTabChanged(String tabId)
            {
                // Keeps audio started in one tab from playing on after the user switches away.
                if (SingletonMediaPlayer.instance().isPlaying()) {
                    SingletonMediaPlayer.instance().stop();
                }
                
                // Find the index of the selected tab
                int i = 0;
                // Tags come from the specs added in initTabs, so the loop stops at the tab's
                // position; for example, the tab_2 tag gives i = 2.
                for(i = 0; i < mTabIds.length; ++i) {
                  if (mTabIds[i].equals(tabId)) {
                    break;
                  }
                }
                setCurrentTabBackground(i);
                ContentApplication cApp = (ContentApplication) getApplicationContext();
                cApp.setPreviousTabId(tabId);
            }
        });
        updateInfo();
        updateVersion();
        recoverDataFromSDCard();
        // Remove leftover downloaded apk files
        Helper.deleteApkFile(this);
    }

    private void initTabs()
    {
        // The localized texts double as tab tags, so they must be distinct for the listener's
        // lookup to find the right position.
        mTabIds = new String[4];
        // The custom tab IDs
        mTabIds[TAB_ONLINE_RESOURCE] = getText(R.string.tab_0).toString();
        mTabIds[TAB_MY_RESOURCE] = getText(R.string.tab_1).toString();
        mTabIds[TAB_ONLINE_SHARE] = getText(R.string.tab_2).toString();
        mTabIds[TAB_MORE] = getText(R.string.tab_3).toString();

        TabHost tHost = getTabHost();

        // Each indicator has no label, only an icon, and its content is a child activity started
        // from an intent.
        tHost.addTab(tHost
                .newTabSpec(mTabIds[TAB_ONLINE_RESOURCE])
                .setIndicator(null, getResources().getDrawable(TAB_ICON[TAB_ONLINE_RESOURCE]))
                .setContent(new Intent(this,RecommendActivity.class))
                );

        tHost.addTab(tHost
                .newTabSpec(mTabIds[TAB_MY_RESOURCE])
                .setIndicator(null, getResources().getDrawable(TAB_ICON[TAB_MY_RESOURCE]))
                .setContent(new Intent(this,MyResourceActivity.class))
                );

        tHost.addTab(tHost
                .newTabSpec(mTabIds[TAB_ONLINE_SHARE])
                .setIndicator(null, getResources().getDrawable(TAB_ICON[TAB_ONLINE_SHARE]))
                .setContent(new Intent(this, MyShareActivity.class))
                );
        
        tHost.addTab(tHost
                .newTabSpec(mTabIds[TAB_MORE])
                .setIndicator(null, getResources().getDrawable(TAB_ICON[TAB_MORE]))
                .setContent(new Intent(this, MoreActivity.class))
        );
        // Each indicator's first child is taken to be its ImageView and gets 14 pixels of top
        // padding.
        TabWidget tw = tHost.getTabWidget();
        for (int i = 0; i < tw.getChildCount(); i++) {
            mLayouts[i] = (ViewGroup) tw.getChildAt(i);
            ImageView iv = (ImageView) mLayouts[i].getChildAt(0);
            iv.setPadding(0, 14, 0, 0);
        }

        // Own click listeners replace the default tab switching, so a tap on the tab that is
        // already open can reset that tab's frame stack instead.
        for (View view : mLayouts) {
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    // The clicked view is matched by identity against the stored indicators to get
                    // its tab position.
                    int targetTabIndex = -1;
                    for (int i = 0; i < mLayouts.length; i ++) {
                        if (mLayouts[i] == v) {
                            targetTabIndex = i;
                            break;
                        }
                    }
                    if (targetTabIndex >= 0) {
                        if (targetTabIndex == getTabHost().getCurrentTab()) {
                            // If the current child activity is not an ActivityWithFrame, the cast
                            // fails, the exception is swallowed and the tap does nothing.
                            try {
                                ((ActivityWithFrame) getCurrentActivity()).popToToppestFrames();
                            } catch (ClassCastException e) {
                                // Dummy
                            };
                        } else {
                            // Switching this way fires the OnTabChangeListener, which updates the
                            // highlight and the previous-tab id.
                            getTabHost().setCurrentTab(targetTabIndex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts a refresh against the debug or release update URL, chosen by the build type, then
     * logs in again if stored credentials exist.
     */
    private void updateInfo() {
        new XShareRefreshScheduler(this, Global.isDebugBuild() ?
        		NetworkHelper.URL_XSHARE_UPDATE_DEBUG : NetworkHelper.URL_XSHARE_UPDATE
        		).refresh(0, 0);
        mAuthUtil = new AuthenticationUtil(this, null, null);
        // getCredential fills this inner-class object and returns whether credentials were found;
        // login is tried only then, with the localized network-failure text passed along.
        AuthenticationUtil.CredentailDetails credInfo = mAuthUtil.new CredentailDetails();
        if (mAuthUtil.getCredential(credInfo)) {
            String errMsgForNetworkFailure = getResources().getString(R.string.local_network_failure);
            mAuthUtil.login(this, credInfo.username, credInfo.password, null, "", errMsgForNetworkFailure);
        }
    }

    /**
     * Resets every tab to the off background and normal icon, then marks only currentIndex with
     * the on background and its TAB_ICON2 icon; currentIndex must be a valid position in mLayouts.
     */
    private void setCurrentTabBackground(int currentIndex)
    {
        // Set off background for other tabs
        for (int i = 0; i < mLayouts.length; i++) {
            mLayouts[i].setBackgroundResource(R.drawable.tab_bg);
            ImageView iv = (ImageView) mLayouts[i].getChildAt(0);
            iv.setImageDrawable(getResources().getDrawable(TAB_ICON[i]));
        }
        // Set on background for the current tab
        mLayouts[currentIndex].setBackgroundResource(R.drawable.tab_bg_on);
        ImageView iv = (ImageView) mLayouts[currentIndex].getChildAt(0);
        iv.setImageDrawable(getResources().getDrawable(TAB_ICON2[currentIndex]));
    }

    @Override public void onStop()
    {
        if (SingletonMediaPlayer.instance().isPlaying()) {
            SingletonMediaPlayer.instance().stop();
        }
        super.onStop();
    }

    @Override public void onDestroy()
    {
        if (recoveryTask != null) {
            recoveryTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Back on the home tab asks for confirmation before finishing; back on any other tab jumps to
     * the home tab; both cases consume the key, and other keys get the default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (getTabHost().getCurrentTab() == TAB_ONLINE_RESOURCE) {
                new AlertDialog.Builder(this).setMessage(R.string.alter_dialog_quit_desc)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            // Do nothing
                        }
                    })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int whichButton)
                        {
                            finish();
                        }
                    }).show();
            } else {
                getTabHost().setCurrentTab(TAB_ONLINE_RESOURCE);
            } 
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }
    
    /**
     * Shows the welcome dialog once per installed version: with nothing stored, -1 is read and any
     * versionCode of 0 or more is newer; with 5 stored, version 6 shows it again and version 5
     * does not.
     */
    private void updateVersion() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int welcomeVersion = sp.getInt(WELCOME_VERSION, -1);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info == null || info.versionCode > welcomeVersion) {
                // On a new version the widget preview cache is registered, the widget list is
                // cleared and an APPWIDGET_UPDATE broadcast is sent to Widget.
                XShareImageCacheProvider.instance().register(
                        XShareImageCacheProvider.TEMP_WIDGET_PREVIEW);
                
                WidgetResourceUtil widgetResourceUtil = WidgetResourceUtil.instance(this);
                widgetResourceUtil.getWidgetArrayList().clear();
                Intent intent = new Intent(this, Widget.class);
                intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                this.sendBroadcast(intent);
                
                showWelcomeInfo();
                // The versionCode is saved only after the dialog is shown, so the next start with
                // the same version skips this block.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(WELCOME_VERSION, info.versionCode);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, so no welcome dialog is shown and nothing is
            // saved.
            Log.d(TAG, "showWelcomeInfo failed with" + e.toString());
        }
    }
    
    private void showWelcomeInfo() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        // The tab host is passed only for layout parameters; attachToRoot is false because the
        // dialog takes the view.
        View view = mInflater.inflate(R.layout.welcome_view, getTabHost(), false);
        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.welcome_title)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                      // Do nothing
                    }
                })
                .setView(view).create();
        dialog.show();
    }
    
    private void recoverDataFromSDCard() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // An absent preference defaults to DONE, so recovery starts only when NONE was stored
        // explicitly.
        int status = sp.getInt(DATA_RECOVERY_STATUS, DATA_RECOVERY_STATUS_DONE);
        if (status == DATA_RECOVERY_STATUS_NONE) {
            recoveryTask = new RecoveryTask(this);
            recoveryTask.execute();
        }
    }
}
