/*
 * Shows the signed-in user's sharing summary and switches its header between a signed-in view and
 * login/register buttons. enter() and refresh() read the stored credential and pick one of the two
 * header layouts. For a signed-in user, refreshMySharing() builds per-user URLs and asks a
 * BufferedArrayProvider for category counts. JSONToMySharingCategory writes those counts into the
 * shared mySharingCategoryInfo array, and MySharingCategoryObserver rebuilds mMySharingToBeShowed
 * from that array, which CategoryAdapter draws below a header row. A row tap opens the frame the
 * category names, a header tap starts an upload, and confirming logout clears local state and
 * calls refresh() again.
 */
package com.xiaomi.xshare.framewrap.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.upload.UploadMain;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;
import com.xiaomi.xshare.util.AuthenticationUtil;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.TextView2LinkStyle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMyShareFrameWrap extends FrameImpl {
    public static final int ID_FRAME_WRAP = 24;
    private static final int R_LAYOUT_ID_FRAME = R.layout.myshare_main;
    private static final int R_FRAME_ID = R.id.main_myshare_frame;
    private static final int R_FRAME_LOGIN_ID = R.id.login_account_frame;
    private static final int R_FRAME_REGISTER_ID = R.id.register_account_frame;
    private static final String LOGIN = "login";
    /**
     * Passed as the first argument when mMySharingdInfoProvider is built in initMySharing.
     */
    public static final int COUNT_PER_REQUEST = 10;
    /**
     * A nickname longer than this is cut to MAX_NAME_LENGTH - 3 characters plus "...". A
     * 16-character name becomes 10 characters plus "...", which is 13 in all.
     */
    private static int MAX_NAME_LENGTH = 13;

    /**
     * One local category row. The parser rewrites amount on every response, and refreshMySharing
     * fills strUrl only when idStrUrl is nonzero.
     */
    public class CategoryInfo {

        /**
         * strUrl starts as null and is only built later, from the idStrUrl string with the user's
         * uid appended.
         */
        public CategoryInfo(String name, int amount, int idStrUrl,
                int idNextFrame, int iconId, String categoryTypeInServer) {
            this.name = name;
            this.amount = amount;
            this.idStrUrl = idStrUrl;
            this.strUrl = null;
            this.iconId = iconId;
            this.idNextFrame = idNextFrame;
            this.categoryTypeInServer = categoryTypeInServer;
        }

        public String name;
        public int amount;
        /**
         * Zero means the category has no per-user URL, so its strUrl stays null (the music entry)
         * and the next frame receives a null URL.
         */
        public int idStrUrl;
        public String strUrl;
        /**
         * Compared case-insensitively with each server entry's "up_type" to find the matching
         * local row.
         */
        public String categoryTypeInServer;
        public int iconId;
        public int idNextFrame;
    }

    private ImageView mUserPicture;
    protected XShareBufferedImageProvider mUserPictureProvider;
    private Button mButtonRegister;
    private Button mButtonLogin;
    private TextView mMyShareHelper;
    private TextView mMySharingUsername;
    private TextView mMySharingResourceInfo;
    private ProgressBar mMySharingRefresh;

    /**
     * The fixed category table. Array order is the display order, because the shown list is
     * rebuilt by walking this array. Instance initializers run after super(...) returns, so
     * mActivity is already available here. The parser, the observer, refreshMySharing and the
     * logout handler all mutate these same objects.
     */
    private CategoryInfo[] mySharingCategoryInfo = {
            new CategoryInfo(mActivity.getResources().getString(R.string.my_wallpaper), 0,
                    R.string.url_shared_wallpaper, 25, R.drawable.my_local_wallpaper, "pic"),
            new CategoryInfo(mActivity.getResources().getString(R.string.my_ringtone), 0,
                    R.string.url_shared_ring, 26, R.drawable.my_local_ringtone, "ring"),
            new CategoryInfo(mActivity.getResources().getString(R.string.my_fiction), 0,
                    R.string.url_shared_fiction, 27, R.drawable.my_local_fiction, "nov"),
            new CategoryInfo(mActivity.getResources().getString(R.string.my_music), 0, 0,
                    7, R.drawable.my_music, "mp3"),
            new CategoryInfo(mActivity.getResources().getString(R.string.my_sms), 0,
                    R.string.url_shared_sms, 28, R.drawable.my_local_sms,
                    "sms"),
            };

    /**
     * The same list object is handed to CategoryAdapter, so clearing or filling it and then
     * calling notifyDataSetChanged is what updates the ListView.
     */
    private List<CategoryInfo> mMySharingToBeShowed = new ArrayList<CategoryInfo>(
            mySharingCategoryInfo.length);

    private ListView mMySharingListCategoryView;
    private CategoryAdapter mMySharingCategoryAdapter;
    private View mMySharingActionView;
    private TextView mMySharingStandaloneActionView;

    // Some user information
    private AuthenticationUtil.CredentailDetails mUserCredInfo;
    private boolean mIsUserAuthenticated;

    private BufferedArrayProvider<CategoryInfo> mMySharingdInfoProvider;
    /**
     * Download and favourite counts kept as strings from the reply's "extra" object. They default
     * to "0" and are formatted into myshare_resource_info.
     */
    private String mDownloadNum;
    private String mFavouriteNum;

    /**
     * Looks up the standalone action and list views, attaches the header row, then sets the
     * adapter. On older Android versions addHeaderView must come before setAdapter, so the order
     * of these calls matters.
     */
    private void initMySharing() {
        mMySharingStandaloneActionView = (TextView) mFrame
                .findViewById(R.id.user_sharing_standalone_action);
        mMySharingListCategoryView = (ListView) mFrame.findViewById(R.id.user_sharing_list_view);
        initListViewHeader();
        // The standalone action and the list header each get an OnSharingActionClick, so both
        // start the same upload.
        mMySharingStandaloneActionView.setOnClickListener(new OnSharingActionClick());

        mMySharingCategoryAdapter = new CategoryAdapter(mActivity, R.layout.my_info_item,
                mMySharingToBeShowed);
        mMySharingListCategoryView.setAdapter(mMySharingCategoryAdapter);
        mMySharingListCategoryView.setOnItemClickListener(new OnCategoryItemClick());

        mMySharingdInfoProvider = new BufferedArrayProvider<CategoryInfo>(COUNT_PER_REQUEST, true);
    }

    /**
     * The header reuses the item layout with a fixed icon and text. Its amount view is set to
     * INVISIBLE rather than GONE, so it keeps its space and stays aligned with the category rows.
     */
    private void initListViewHeader() {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        mMySharingActionView = inflater.inflate(R.layout.my_info_item, mMySharingListCategoryView,
                false);

        ((ImageView)mMySharingActionView.findViewById(R.id.main_myshare_item_image)).
                setImageResource(R.drawable.my_share_left_icon);
        ((TextView)mMySharingActionView.findViewById(R.id.main_myshare_item_text)).
                setText(R.string.my_sharing_action_login);
        ((TextView)mMySharingActionView.findViewById(R.id.main_myshare_item_amount)).
                setVisibility(View.INVISIBLE);
        mMySharingActionView.setOnClickListener(new OnSharingActionClick());

        mMySharingListCategoryView.addHeaderView(mMySharingActionView);
    }

    /**
     * Each click reads the upload URL from resources and starts a new UploadMain with it.
     */
    private class OnSharingActionClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String upload_url = mActivity.getResources().getString(R.string.file_upload);
            UploadMain upload = new UploadMain(mActivity, upload_url);
            upload.upload();
        }
    }

    private class OnCategoryItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list has a header view at position 0
            int pos = (int) (position - 1);
            if (pos >= 0 && pos < mMySharingToBeShowed.size()) {
                CategoryInfo categoryInfo = mMySharingToBeShowed.get(pos);
                // The current frame leaves before the next frame is created and started.
                leave(2);
                IFrameWrap mFrameWrapNext = FrameWrapFactory.getFrameWrap(categoryInfo.idNextFrame, mActivity);
                // Passes the category name, its per-user URL (null for categories with idStrUrl 0)
                // and its frame id on to the next frame.
                mFrameWrapNext.start(new IFrameWrap.FrameTransInfo(categoryInfo.name, categoryInfo.strUrl,
                            categoryInfo.idNextFrame));
            }
        }
    }

    /**
     * Renders mMySharingToBeShowed. It keeps its own reference to that list and reads its size
     * directly in getCount.
     */
    public class CategoryAdapter extends ArrayAdapter<CategoryInfo> {
        private final LayoutInflater mInflater;
        private final List<CategoryInfo> mCategoryInfoList;

        public CategoryAdapter(Context context, int textViewResourceId,
                List<CategoryInfo> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mCategoryInfoList = objects;
        }

        @Override
        public int getCount() {
            return mCategoryInfoList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one and inflates my_info_item only otherwise.
            View view = convertView != null ? convertView :
                    mInflater.inflate(R.layout.my_info_item, parent, false);
            CategoryInfo categoryInfo = (CategoryInfo)mCategoryInfoList.get(position);
            if (categoryInfo == null) {
                view = null;
            } else {
                ImageView img = ((ImageView)view.findViewById(R.id.main_myshare_item_image));
                img.setImageResource(categoryInfo.iconId);

                TextView category = ((TextView)view.findViewById(R.id.main_myshare_item_text));
                category.setText(categoryInfo.name);

                TextView account = ((TextView)view.findViewById(R.id.main_myshare_item_amount));
                // The count is shown in parentheses, so an amount of 12 displays as "(12)".
                String formatAccount = "(" + categoryInfo.amount + ")";
                account.setText(formatAccount);
            }

            return view;
        }
    }

    /**
     * Parses a reply shaped like
     * {"data":[{"up_type":..,"num":..},..],"extra":{"download_num":..,"favorite_num":..}} into the
     * shared category array and the count fields.
     */
    private class JSONToMySharingCategory implements IJSONToArray<CategoryInfo> {

        @Override
        public int execute(JSONObject src, ArrayList<CategoryInfo> dst, boolean needPrepare)
                throws JSONException {
            JSONArray remoteCategoryList = src.getJSONArray("data");
            int categoryNum = remoteCategoryList.length();
            // Only the first mySharingCategoryInfo.length (five) entries of "data" are read. If
            // the server sends seven, entries 5 and 6 are ignored, and the capped count is what
            // execute returns.
            if (categoryNum > mySharingCategoryInfo.length) {
                categoryNum = mySharingCategoryInfo.length;
            }
            // categories the server leaves out have no items
            for (int i = 0; i < mySharingCategoryInfo.length; i++) {
                mySharingCategoryInfo[i].amount = 0;
            }
            // A null entry in "data" is skipped but still counts toward the capped number of
            // entries read.
            for (int remoteCategoryIndex = 0; remoteCategoryIndex < categoryNum; remoteCategoryIndex++) {
                if (!remoteCategoryList.isNull(remoteCategoryIndex)) {
                    JSONObject remoteCategoryInfo = remoteCategoryList
                            .getJSONObject(remoteCategoryIndex);
                    String remoteCategoryType = remoteCategoryInfo.getString("up_type");
                    if (remoteCategoryType != null) {
                        int localIndex = 0;
                        // Linear search by type. For example, an up_type of "RING" stops at index
                        // 1, whose server type is "ring".
                        while ((localIndex < mySharingCategoryInfo.length)
                                && (!mySharingCategoryInfo[localIndex].categoryTypeInServer
                                        .equalsIgnoreCase(remoteCategoryType))) {
                            localIndex++;
                        }

                        // types the server returns that are not known locally are skipped
                        if (localIndex != mySharingCategoryInfo.length) {
                            // getInt throws JSONException when "num" is missing or not numeric,
                            // which aborts the whole parse. If up_type repeats, the later entry's
                            // amount wins and the same row is added to dst twice.
                            mySharingCategoryInfo[localIndex].amount = remoteCategoryInfo
                                    .getInt("num");
                            dst.add(mySharingCategoryInfo[localIndex]);
                        }
                    }
                }

            }

            // get download amount and favourite amount
            if (src.has("extra")) {
                JSONObject extraObj = src.getJSONObject("extra");
                if (extraObj != null) {
                    mDownloadNum =  extraObj.getString("download_num");
                    mFavouriteNum = extraObj.getString("favorite_num");
                }
            }
            return categoryNum;
        }

        /**
         * No background work is done on the reply.
         */
        @Override
        public void doInBackground(JSONObject src, boolean isCached) throws JSONException {
        }
    }

    /**
     * Receives the provider's callbacks for each refresh and drives the refresh spinner and the
     * list from them.
     */
    private class MySharingCategoryObserver implements BufferedArrayProvider.IBufferedArrayObserver {
        private boolean mAfterCacheRequest;

        @Override
        public void onRequestBegin(BufferedArrayProvider.RequestInfo info) {
            // The flag is set at the start of each request and read again in onRequestSuccess.
            mAfterCacheRequest = true;
        }

        @Override
        public void onRequestFailed(BufferedArrayProvider.RequestInfo info) {
            // On failure a network error toast is shown and the spinner is turned back into an
            // enabled, idle button so the user can retry.
            Toast.makeText(mActivity, mActivity.getString(R.string.not_network_error), Toast.LENGTH_LONG).show();
            mMySharingRefresh.setEnabled(true);
            mMySharingRefresh.setIndeterminate(false);
        }

        @Override
        public void onRequestSuccess(BufferedArrayProvider.RequestInfo info) {
            // The displayed list is rebuilt from the shared array, not from dst. Any category
            // whose amount is nonzero is shown. Each parsed response first resets every amount
            // to 0.
            mMySharingToBeShowed.clear();
            for (int i = 0; i < mySharingCategoryInfo.length; i++) {
                if (mySharingCategoryInfo[i].amount != 0) {
                    mMySharingToBeShowed.add(mySharingCategoryInfo[i]);
                }
            }

            // The counts line is reformatted only when some category has items. Otherwise both
            // counts are reset to "0", but the text that is already shown is left as it is.
            if (mMySharingToBeShowed.size() != 0) {
                // format my sharing info
                String myshareResource = mActivity.getString(R.string.myshare_resource_info);
                myshareResource = String.format(myshareResource, mDownloadNum, mFavouriteNum);
                mMySharingResourceInfo.setText(myshareResource);
            } else {
                mDownloadNum = "0";
                mFavouriteNum = "0";
            }

            // Stops the indeterminate spinner and re-enables it as a refresh button, undoing the
            // state set in initMySharingUserLogin.
            if (mAfterCacheRequest) {
                mMySharingRefresh.setEnabled(true);
                mMySharingRefresh.setIndeterminate(false);
            }
            updateMySharingView();

            if (!mAfterCacheRequest) {
                mAfterCacheRequest = true;
            }
            // Must follow the rebuild of mMySharingToBeShowed so the ListView redraws from the new
            // list contents.
            mMySharingCategoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The standalone action and helper text are shown when the user is signed out or has no shared
     * categories, and the list is shown otherwise. A signed-in user whose amounts are all 0
     * therefore sees the standalone action.
     */
    private void updateMySharingView() {
        boolean shouldShowStandaloneActionView = !mIsUserAuthenticated || mMySharingToBeShowed.isEmpty();

        mMySharingStandaloneActionView.setVisibility(shouldShowStandaloneActionView ? View.VISIBLE
                : View.GONE);
        mMySharingListCategoryView.setVisibility(shouldShowStandaloneActionView ? View.GONE
                : View.VISIBLE);
        mMyShareHelper.setVisibility(shouldShowStandaloneActionView ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs mUserCredInfo from refresh() when signed in. The info URL and each category URL are
     * the resource string with uid appended, and only categories with a nonzero idStrUrl get one.
     * When signed out, no request is made and only the visibility is updated.
     */
    public void refreshMySharing() {
        if (mIsUserAuthenticated) {
            String strUrl = mActivity.getResources().getString(R.string.url_shared_info);
            strUrl += mUserCredInfo.uid;
            for (int i = 0; i < mySharingCategoryInfo.length; i++) {
                if (0 != mySharingCategoryInfo[i].idStrUrl) {
                    mySharingCategoryInfo[i].strUrl = mActivity.getResources().getString(
                            mySharingCategoryInfo[i].idStrUrl);
                    mySharingCategoryInfo[i].strUrl += mUserCredInfo.uid;
                }
            }
            mMySharingdInfoProvider.refresh(new JSONToMySharingCategory(),
                    new MySharingCategoryObserver(), strUrl);
        }
        updateMySharingView();
    }

    /**
     * Field initializers have already built the category table before initMySharing runs. The
     * counts are set to "0" before any refresh can format them.
     */
    public MainMyShareFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);
        initMySharing();
        mUserPictureProvider = new XShareBufferedImageProvider(mActivity, 0, "user_icons");
        mUserPicture = (ImageView) mFrame.findViewById(R.id.user_image);
        mMyShareHelper = (TextView) mFrame.findViewById(R.id.myshare_helper);
        mMySharingUsername = (TextView) mFrame.findViewById(R.id.myshare_username);
        mMySharingResourceInfo = (TextView) mFrame.findViewById(R.id.myshare_user_resource_info);
        mMySharingRefresh = (ProgressBar) mFrame.findViewById(R.id.user_resource_refresh);
        mIsUserAuthenticated = false;

        mButtonRegister = (Button) mFrame.findViewById(R.id.user_register);
        mButtonLogin = (Button) mFrame.findViewById(R.id.user_login);
        mButtonRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the frame that FrameWrapFactory returns for id 32, handing it the register
                // frame's resource id.
                IFrameWrap mFrameWrapNow = FrameWrapFactory.getFrameWrap(32, mActivity);
                mFrameWrapNow.start(new IFrameWrap.FrameTransInfo(null, null, R_FRAME_REGISTER_ID));
            }
        });

        mButtonLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IFrameWrap mFrameWrapNow = FrameWrapFactory.getFrameWrap(34, mActivity);
                // Opens the frame for id 34, passing LOGIN as the name and the login frame's
                // resource id.
                mFrameWrapNow.start(new IFrameWrap.FrameTransInfo(LOGIN, null, R_FRAME_LOGIN_ID));
            }
        });

        mMySharingRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar doubles as a refresh button. It is disabled while a request is
                // running and re-enabled by the observer.
                MainMyShareFrameWrap.this.refresh();
            }
        });

        mDownloadNum = "0";
        mFavouriteNum = "0";
    }

    @Override
    public void enter(int action) {
        // Passes 0 to the base class whatever action was given, then reloads the user state.
        super.enter(0);
        refresh();
    }

    /**
     * Builds a fresh credential holder on every call. getCredential fills it and returns false
     * when no credential is stored, and that result decides which header view is shown before the
     * share counts are requested. Always returns true.
     */
    @Override
    public boolean refresh() {
        AuthenticationUtil authenticationUtil = new AuthenticationUtil(mActivity, null, null);
        mUserCredInfo = authenticationUtil.new CredentailDetails();
        if (!authenticationUtil.getCredential(mUserCredInfo)) {
            mIsUserAuthenticated = false;
        } else {
            mIsUserAuthenticated = true;
        }
        if (mIsUserAuthenticated) {
            initMySharingUserLogin();
        } else {
            initMySharingUserLogout();
        }
        refreshMySharing();
        return true;
    }

    /**
     * Switches the header to the signed-in layout. It expects mUserCredInfo to be filled in, with
     * a non-null nickname.
     */
    public void initMySharingUserLogin() {
        mMySharingRefresh.setVisibility(View.VISIBLE);
        mMySharingUsername.setVisibility(View.VISIBLE);
        // The spinner stays indeterminate and disabled until the observer reports success or
        // failure.
        mMySharingRefresh.setIndeterminate(true);
        mMySharingRefresh.setEnabled(false);
        mMySharingResourceInfo.setVisibility(View.VISIBLE);
        mButtonRegister.setVisibility(View.GONE);
        mButtonLogin.setVisibility(View.GONE);
        // format my sharing info
        String myshareResource = mActivity.getString(R.string.myshare_resource_info);
        // Shows the last known counts (initially "0") until the new reply arrives.
        myshareResource = String.format(myshareResource, mDownloadNum, mFavouriteNum);
        mMySharingResourceInfo.setText(myshareResource);

        mUserPictureProvider.setImage(mUserPicture,
                new ImageViewHolder(0,
                        mUserCredInfo.nickname, mUserCredInfo.avatar), null);

        // nameLen ends up as the length of the visible name and is used as the start of the link
        // span. For a 16-character nickname, the name becomes 10 characters plus "...", nameLen
        // becomes 13, and the link covers the "(logout)" text that follows it.
        int nameLen = mUserCredInfo.nickname.length();
        String name = mUserCredInfo.nickname;
        // Set '...' at the end of user name string if it's too long
        if (nameLen > MAX_NAME_LENGTH) {
            name = name.substring(0, MAX_NAME_LENGTH - 3);
            name = name + "...";
            nameLen = MAX_NAME_LENGTH;
        }
        String nameAndLogoutStr = name + "(" +
                mActivity.getResources().getString(R.string.user_logout) + ")";
        mMySharingUsername.setText(nameAndLogoutStr);

        // Turns the characters from nameLen to the end of the string into a link whose click asks
        // the user to confirm logout.
        TextView2LinkStyle.change(mMySharingUsername, nameLen,
                nameAndLogoutStr.length(), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                          .setMessage(R.string.alert_dialog_logout_disc)
                          .setNegativeButton(R.string.cancel,
                                  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //do nothing
                            }
                          })
                          .setPositiveButton(R.string.confirm,
                                  new DialogInterface.OnClickListener() {
                            // Confirming logout clears the stored credential, favourites, avatar,
                            // per-category URLs and amounts, and the counts. adapter.clear() also
                            // empties mMySharingToBeShowed, since the adapter wraps that same
                            // list. The final refresh() then finds no credential and shows the
                            // signed-out layout.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AuthenticationUtil authenticationUtil =
                                        new AuthenticationUtil(mActivity, null, null);
                                authenticationUtil.cleanupCredential();
                                FavouriteUtil.clearUserFavourite(mActivity);
                                mUserPicture.setBackgroundResource(R.drawable.default_head_picture);
                                mUserPicture.setImageBitmap(null);

                                for (int i = 0; i < mySharingCategoryInfo.length; i++) {
                                    mySharingCategoryInfo[i].strUrl = null;
                                    mySharingCategoryInfo[i].amount = 0;
                                }
                                mDownloadNum = "0";
                                mFavouriteNum = "0";
                                mUserCredInfo = null;
                                mMySharingCategoryAdapter.clear();
                                mMySharingCategoryAdapter.notifyDataSetChanged();

                                refresh();
                            }
                          })
                          .setCancelable(true)
                          .show();
                    }
                });
    }

    /**
     * Hides the name, counts and refresh spinner and shows the login and register buttons in their
     * place.
     */
    public void initMySharingUserLogout() {
        mMySharingUsername.setVisibility(View.GONE);
        mMySharingResourceInfo.setVisibility(View.GONE);
        mMySharingRefresh.setVisibility(View.GONE);
        mButtonRegister.setVisibility(View.VISIBLE);
        mButtonLogin.setVisibility(View.VISIBLE);
    }
}
