/*
 * Builds the main category list: five fixed local categories shown in a ListView, whose counts and
 * footer text are filled in from a server JSON reply. start asks the BufferedArrayProvider to load
 * the frame's URL. JSONToCategory parses the reply, copies each remote count into the matching
 * local entry and hands the whole reply to CategoryInfoHolder, and MainCategoryObserver then shows
 * the footer and refreshes the list. A click opens a category's activity by its action string, but
 * a row other than mp3 opens only once CategoryInfoHolder holds subcategories for it; otherwise
 * the click warns and starts a new load. prepare is a static helper that fetches the first page
 * and stores it in the JSON cache.
 */
package com.xiaomi.xshare.framewrap.main;

import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.network.JSONCacheProvider;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.util.CategoryInfoHolder;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainCategoryFrameWrap extends FrameImpl {

    // message id
    public final static int ID_FRAME_WRAP = 1;

    /* message id end */

    // region These constants are used to make source code generic to all application
    private final static String TAG = "com.xiaomi.xshare.framewrap.main.MainCategoryFrameWrap";

    private static final int R_FRAME_ID = R.id.main_category_frame;

    private static final int R_LAYOUT_ID_FRAME = R.layout.category_main;

    // endregion

    public static final int COUNT_PER_REQUEST = 10;

    /**
     * Set by the first success or failure callback, so NetworkUtil.sendConnectionType runs at most
     * once per instance.
     */
    private boolean hasSendConnectionType = false;

    /* Whether the page appears for the first time from other pages' switch */
    private boolean mIsSecondTimeEnter = false;

    /**
     * Loads pages of COUNT_PER_REQUEST items; its request flag lets the click handler avoid
     * starting a second load while one runs.
     */
    private final BufferedArrayProvider<CategoryInfo> mProvider;
    private final ListView mCategoryView;
    private final CategoryAdapter mAdapter;
    private TextView mFooterView;
    /**
     * Footer text taken from the reply's extra.maininfo; it is set during parsing and shown by
     * onRequestSuccess.
     */
    private String mExtraInfo;

    /**
     * One list row: icon and name resources, the typename matched against the server's type field,
     * the action string used to start its activity, and a count that starts at 0 and is
     * overwritten by parsing.
     */
    public class CategoryInfo {
        public String actionType;
        public int iconId;
        public int nameId;
        public int amount;
        public String typename;

        public CategoryInfo(int icon, int name, String typename, String actionType) {
            this.iconId = icon;
            this.nameId = name;
            this.typename = typename;
            this.amount = 0;
            this.actionType = actionType;
        }
    }

    /**
     * Local definition of every row and its order; the adapter, the parser and the click handler
     * all index this same array, so counts written by the parser appear in the list after
     * notifyDataSetChanged.
     */
    private CategoryInfo[] mCategoryInfoArr = {
            new CategoryInfo(R.drawable.my_wallpaper, R.string.wallpaper, "pic",
                    "com.xiaomi.xshare.wallpaper.online"),
            new CategoryInfo(R.drawable.my_ring, R.string.ringtone, "ring",
                    "com.xiaomi.xshare.ringtone.online"),
            new CategoryInfo(R.drawable.my_fiction, R.string.fiction, "nov",
                    "com.xiaomi.xshare.fiction.online"),
            new CategoryInfo(R.drawable.my_music, R.string.music, "mp3",
                    "com.xiaomi.xshare.music.online"),
            new CategoryInfo(R.drawable.my_sms, R.string.sms, "sms",
                    "com.xiaomi.xshare.sms.online"), };

    /**
     * The footer is added before setAdapter, which older ListView versions require; the provider
     * is created last and loads nothing until start.
     */
    public MainCategoryFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);
        mCategoryView = (ListView)mFrame.findViewById(R.id.category_List_view);
        initListViewFooter();
        mAdapter = new CategoryAdapter(mActivity, R.layout.category_main_item, mCategoryInfoArr);
        mCategoryView.setAdapter(mAdapter);
        mCategoryView.setOnItemClickListener(new OnCategoryItemClick());
        mProvider = new BufferedArrayProvider<CategoryInfo>(COUNT_PER_REQUEST);
    }

    /**
     * The footer starts GONE with no text and becomes visible, with the server's extra text, only
     * after a successful load; its fixed 100-pixel height and 30-pixel bottom padding take room
     * from the first screen of rows.
     */
    public void initListViewFooter() {
        mFooterView = new TextView(mActivity);
        // 这个footerview的高度会影响第一页显示的内容的多少.
        mFooterView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT,
                100));
        mFooterView.setPadding(0, 0, 0, 30);
        mFooterView.setEnabled(false);
        mFooterView.setFocusable(false);
        mFooterView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        mFooterView.setTextSize(16);
        mFooterView.setBackgroundColor(0x00000000);
        mCategoryView.addFooterView(mFooterView);
        mFooterView.setVisibility(View.GONE);
        Animation wallAni = AnimationUtils.loadAnimation(mActivity, R.anim.main_page_hint);
        mFooterView.startAnimation(wallAni);
    }

    @Override
    public void start(IFrameWrap.FrameTransInfo info) {
        // Each start begins a fresh load of info.strUrl with a new parser and a new observer.
        mProvider.refresh(new JSONToCategory(), new MainCategoryObserver(), info.strUrl);
        super.start(info);
    }

    @Override
    public void leave(int action) {
        super.leave(action);
    }

    /**
     * Turns a server reply into rows; only execute does work, and doInBackground is left empty.
     */
    private class JSONToCategory implements IJSONToArray<CategoryInfo> {

        @Override
        public void doInBackground(JSONObject src, boolean isCached) throws JSONException {
        }

        @Override
        public int execute(final JSONObject src, final ArrayList<CategoryInfo> dst,
                final boolean needPrepare) throws JSONException {
            // Every remote entry is examined; len is min(local, remote) and is only returned.
            JSONArray categoryList = src.getJSONArray("data");
            CategoryInfo tempCategory = null;
            int len = mCategoryInfoArr.length;
            if (len > categoryList.length()) {
                len = categoryList.length();
            }

            // For each non-null remote entry, the inner loop searches the local entries by
            // typename; on a hit, tempCategory holds that local object and j stays below the array
            // length.
            loop_category: for (int i = 0; i < categoryList.length(); i++) {
                if (categoryList.isNull(i)) {
                    continue;
                }
                // use local definition instead of remote.
                JSONObject remoteCategoryInfo = categoryList.getJSONObject(i);
                int j;
                for (j = 0; j < mCategoryInfoArr.length; j++) {
                    tempCategory = mCategoryInfoArr[j];
                    // A remote entry without a type string throws JSONException here, which leaves
                    // execute; the type is read again for each local entry compared.
                    String remoteTypeName = remoteCategoryInfo.getString("type");
                    if (tempCategory.typename.equals(remoteTypeName)) {
                        break;
                    }
                }
                if (j == mCategoryInfoArr.length) {
                    /* No match entity in local list, skip to process next category. */
                    continue loop_category;
                }
                /* Assign amount number, for this doesn't exist in local definition. */
                tempCategory.amount = remoteCategoryInfo.getInt("number");
                // The same local object is both mutated and added to dst, so duplicate remote
                // types add it twice and the last number wins.
                dst.add(tempCategory);

            }

            // The full reply, not just data, goes to CategoryInfoHolder, which the click handler
            // later queries for each type's subcategories.
            CategoryInfoHolder.instance().execute(src);

            JSONObject jsonObj = src.optJSONObject("extra");
            if (jsonObj != null) {
                mExtraInfo = jsonObj.optString("maininfo", null);
                String isRecomendMore = jsonObj.optString("commend", null);
                ContentApplication cApp = (ContentApplication)mActivity.getApplication();
                // The recommend flag is true only when extra.commend is the string "1"; a reply
                // without an extra object leaves both the application flag and mExtraInfo
                // unchanged.
                boolean b = isRecomendMore != null && isRecomendMore.equals("1");
                cApp.setRecomendMore(b);
            }

            // Returns min(local, remote), not the number added. If that is 5 and 2 entries are
            // null or of unknown type, it still returns 5.
            return len;
        }
    }

    /**
     * Callbacks for the provider's loads; both outcomes clear the tab host background of the
     * parent TabActivity when the activity has a parent.
     */
    private class MainCategoryObserver implements BufferedArrayProvider.IBufferedArrayObserver {
        @Override
        public void onRequestBegin(BufferedArrayProvider.RequestInfo info) {
        }

        @Override
        public void onRequestSuccess(BufferedArrayProvider.RequestInfo info) {
            TabActivity p = (TabActivity) mActivity.getParent();
            if (null != p) {
                p.getTabHost().setBackgroundResource(0);
            }
            if (mFooterView != null) {
                // mFooterView is null once a later enter has removed the footer, so loads after
                // that leave it alone.
                mFooterView.setText(mExtraInfo);
                mFooterView.setVisibility(View.VISIBLE);
            }

            // Refresh list view on receiving server's data.
            mAdapter.notifyDataSetChanged();

            if (!hasSendConnectionType) {
                NetworkUtil.sendConnectionType(mActivity);
                hasSendConnectionType = true;
            }
        }

        @Override
        public void onRequestFailed(BufferedArrayProvider.RequestInfo info) {
            TabActivity p = (TabActivity) mActivity.getParent();
            if (null != p) {
                p.getTabHost().setBackgroundResource(0);
            }

            // On failure the list is still shown with whatever counts it already holds, blank
            // where a count is 0, alongside a long toast.
            mCategoryView.setVisibility(View.VISIBLE);
            Toast.makeText(mActivity, mActivity.getString(R.string.not_network_error),
                    Toast.LENGTH_LONG).show();

            if (!hasSendConnectionType) {
                NetworkUtil.sendConnectionType(mActivity);
                hasSendConnectionType = true;
            }
        }
    }

    /**
     * Fetches the first page (position 0, COUNT_PER_REQUEST items) of the domain URL and writes it
     * to JSONCacheProvider under that URL; any state, IO or JSON error is printed and nothing is
     * written.
     */
    public static void prepare(Context context) {
        String strUrl = BufferedArrayProvider.wrapUrlWithPosition(
                context.getString(R.string.url_domain), 0, COUNT_PER_REQUEST);
        JSONObject jsonObj = null;
        try {
            jsonObj = NetworkUtil.getJSONObjectFromURL(strUrl);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != jsonObj) {
            JSONCacheProvider.instance().write(strUrl, jsonObj);

        }
        return;
    }

    @Override
    public void enter(int action) {
        // The first enter only sets the flag; any later enter removes the footer and drops the
        // reference, so the server text is seen only before the first switch back. The base enter
        // always receives 0, whatever action was passed.
        if (mIsSecondTimeEnter && null != mFooterView) {
            mCategoryView.removeFooterView(mFooterView);
            mFooterView = null;
        } else {
            mIsSecondTimeEnter = true;
        }
        super.enter(0);
    }

    public class CategoryAdapter extends ArrayAdapter<CategoryInfo> {

        private final LayoutInflater mInflater;
        private final CategoryInfo[] mCategoryInfoArr;

        public CategoryAdapter(Context context, int textViewResourceId, CategoryInfo[] objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mCategoryInfoArr = objects;
        }

        @Override
        public int getCount() {
            // The row count is the fixed local array length, not the number the parser added, so
            // all five rows show before or without a reply.
            return mCategoryInfoArr.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.category_main_item, parent, false);
            }
            else {
                view = convertView;
            }
            CategoryInfo category = mCategoryInfoArr[position];
            view.setVisibility(View.VISIBLE);
            ImageView img = (ImageView)view.findViewById(R.id.main_category_item_image);
            img.setImageResource(category.iconId);
            TextView text = (TextView)view.findViewById(R.id.main_category_item_text);
            text.setText(mActivity.getString(category.nameId));
            TextView num = (TextView)view.findViewById(R.id.main_category_item_amount);
            num.setTextSize(16);
            // The mp3 row shows one fixed character at size 30 instead of a count. Other rows show
            // the count only when it is above 0 and clear the text otherwise, so a recycled view
            // keeps no old number.
            if (category.typename.equals("mp3")) {
                char[] openList = {
                        (char)0x221E
                };
                num.setTextSize(30);
                num.setText(new String(openList));
            } else {
                if (category.amount > 0) {
                    num.setText(String.valueOf(category.amount));
                }
                else {
                    num.setText("");
                }
            }
            return view;
        }

    }

    private class OnCategoryItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The bound keeps footer clicks out: with five rows the footer sits at position 5 and
            // is ignored.
            if (position >= 0 && position < mCategoryInfoArr.length) {
                CategoryInfo info = mCategoryInfoArr[position];
                ArrayList<CategoryInfoHolder.SubCategoryInfo> categoryInfoList = CategoryInfoHolder.instance()
                        .getCategory(info.typename);
                // A non-mp3 row needs at least one subcategory from CategoryInfoHolder. With none,
                // the click warns and reloads the current frame URL unless a load is already
                // running, so repeated taps do not stack requests.
                if (!info.typename.equals("mp3")
                        && (categoryInfoList == null || categoryInfoList.size() == 0)) {
                    // There is no available network, Toast.
                    Toast.makeText(mActivity, R.string.not_network_error, Toast.LENGTH_SHORT).show();
                    if (!mProvider.isRequesting()) {
                        mProvider.refresh(new JSONToCategory(), new MainCategoryObserver(),
                                mCurrentInfo.strUrl);
                    }
                    return;
                } else {
                    // leave(2) runs before startActivity and still takes effect if no activity
                    // handles the action; in that case the error is reported asynchronously with
                    // this class's tag.
                    leave(2);
                    Intent intent = new Intent(info.actionType);
                    try {
                        mActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, TAG);
                    }
                }
            }
        }

    }
}
