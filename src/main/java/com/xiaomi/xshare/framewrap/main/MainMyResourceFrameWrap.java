/*
 * Shows the user's local resources as a five-row list: wallpaper, ringtone, fiction, music and
 * SMS. The outer class owns one CategoryInfo array, and the adapter shares it by reference. Each
 * enter calls refresh, which writes fresh counts from FavouriteUtil into that array and then asks
 * the adapter to redraw. A row tap goes through OnCategoryItemClick, which ignores empty
 * categories other than fiction and music, checks the reader app for fiction, leaves this frame
 * and starts the row's intent action.
 */
package com.xiaomi.xshare.framewrap.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.framewrap.base.FrameImpl;
import com.xiaomi.xshare.reader.XShareReaderAdapter;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.Global;

public class MainMyResourceFrameWrap extends FrameImpl {
    public static final int ID_FRAME_WRAP = 18;
    private static final int R_FRAME_ID = R.id.main_myresource_frame;
    private static final int R_LAYOUT_ID_FRAME = R.layout.myresource_main;
    
    /**
     * Row positions into mCategoryInfoArr. They must follow the order of its entries, since
     * clicks, row formatting and refresh all index by them.
     */
    private static final int WALLPAPER_INDEX = 0;
    private static final int RINGTONE_INDEX  = 1;
    private static final int FICTION_INDEX   = 2;
    private static final int MUSIC_INDEX     = 3;
    private static final int SMS_INDEX       = 4;

    /**
     * Maps a tapped list position straight to an array entry, so it relies on list positions
     * matching array indices.
     */
    private class OnCategoryItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            
            CategoryInfo categoryInfo = mCategoryInfoArr[position];
            
            /**
             * 判断是否有相应下载内容
             */
            boolean activable = (0 != categoryInfo.downloadAmount 
                    || 0 != categoryInfo.favouriteAmount
                    || FICTION_INDEX == position || MUSIC_INDEX == position);
            // Example: a wallpaper row with 0 downloads and 0 favourites returns here with no
            // effect, while fiction and music pass even at 0 and 0. Refresh never sets the SMS
            // row's downloadAmount, so that row opens only when its favourite count is nonzero.
            if (!activable) {
                return;
            }
            
            /**
             * 小说的阅读器的特殊处理
             */
            if (FICTION_INDEX == position) {
                // Fiction first needs an activity for the reader's list-books action. Without one,
                // an install dialog is shown and no intent is started.
                if (!Helper.isIntentAvailable(mActivity, "com.xiaomi.reader.ListBooks")) {
                    XShareReaderAdapter.getInstallDialog(mActivity).show();
                    return;
                }

                PackageInfo appInfo = Helper.getApplicationInfo(mActivity,
                        "com.xiaomi.reader");
                // Next, the installed reader package must pass Global.isCompatible. Otherwise a
                // compatibility dialog is shown and nothing is launched.
                if (!Global.isCompatible(appInfo)) {
                    XShareReaderAdapter.getCompatibleDialog(mActivity).show();
                    return;
                }
            }
            
            // The frame is left only after every check has passed, so a rejected tap keeps the
            // user on this list.
            leave(0);
            
            Intent intent = new Intent();
            intent.setAction(categoryInfo.actionType);
            // 对于音乐的播放器需要附加其他语句
            if (position == MUSIC_INDEX) {
                // Only the music player intent carries this boolean extra.
                intent.putExtra("com.xiaomi.xshare.start", true);
            }
            mActivity.startActivity(intent);
        }
        
    }
    
    /**
     * Mutable row data holding the display name, two counts, an icon resource and the intent
     * action launched on click. Refresh overwrites the counts in place.
     */
    public class CategoryInfo {
        public CategoryInfo(String name, int downloadAmount,
                int favouriteAmount, int iconId, String actionType) {
            this.name = name;
            this.downloadAmount = downloadAmount;
            this.favouriteAmount = favouriteAmount;
            this.iconId = iconId;
            this.actionType = actionType;
        }
        
        public String name;
        public int downloadAmount;
        public int favouriteAmount;
        public int iconId;
        public String actionType;
    }
    
    /**
     * Binds each CategoryInfo to an icon, a name and a formatted count line in one list row.
     */
    public class CategoryAdapter extends ArrayAdapter<CategoryInfo> {

        public CategoryAdapter(Context context, int textViewResourceId,
                CategoryInfo[] categoryInfoArr) {
            super(context, textViewResourceId, categoryInfoArr);
            mInflater = LayoutInflater.from(context);
            // Keeps the same array reference as the outer field, so counts written by refresh show
            // here after notifyDataSetChanged.
            mCategoryInfoArr = categoryInfoArr;
        }

        @Override
        public int getCount() {
            // The row count comes from the array, which has five entries here.
            return mCategoryInfoArr.length;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            /**
             * 拿到数据
             */
            View view;
            // Reuses a recycled row view when the list supplies one and inflates a new row only
            // otherwise.
            if (null != convertView) {
                view = convertView;
            }
            else {
                view = mInflater.inflate(R.layout.myresource_main_item,
                        parent, false);
            }
            final CategoryInfo categoryInfo = mCategoryInfoArr[position];
            if (null == categoryInfo) {
                view = null;
                return view;
            }
            
            ImageView imgView = (ImageView) view.findViewById(R.id.main_myresource_item_image);
            imgView.setImageResource(categoryInfo.iconId);
            
            TextView categoryName = (TextView) view.findViewById(R.id.main_myresource_item_text);
            categoryName.setText(categoryInfo.name);
            
            TextView categoryNum = (TextView) view.findViewById(R.id.main_myresource_amount);
            String formatAccount;
            // Example: download 3 and favourite 5 give the arguments " 3   " and " 5 " to the
            // two-slot item string. The SMS row passes only its favourite count to its one-slot
            // string.
            if (position != SMS_INDEX) {
	            formatAccount = mActivity.getString(R.string.myresource_item_num);
	            formatAccount = String.format(formatAccount,
	            		" " + categoryInfo.downloadAmount + "   ",
	            		" " + categoryInfo.favouriteAmount + " ");
            } else  {
            	formatAccount = mActivity.getString(R.string.myresource_sms_num);
            	formatAccount = String.format(formatAccount, 
                		" " + categoryInfo.favouriteAmount + " ");
            }
            categoryNum.setText(formatAccount);

            return view;
        }

        private final LayoutInflater mInflater;
        
        private final CategoryInfo[] mCategoryInfoArr;
        
    }
        
    private final ListView mMyResourceView;
    private final CategoryAdapter mAdapter;
    /**
     * Instance initializers run after super(...) returns, so reading mActivity here requires the
     * base constructor to have set it. All counts start at 0 until the first refresh.
     */
    private final CategoryInfo[] mCategoryInfoArr = new CategoryInfo[] {
            new CategoryInfo(mActivity.getResources().getString(R.string.wallpaper), 
                    0/* 后续通过favouriteUtil 拿到 */, 0, R.drawable.my_local_wallpaper, 
                    "com.xiaomi.xshare.wallpaper.local"), 
            new CategoryInfo(mActivity.getResources().getString(R.string.ringtone), 
                    0/* 后续通过favouriteUtil 拿到 */, 0, R.drawable.my_local_ringtone, 
                    "com.xiaomi.xshare.ringtone.local"), 
            new CategoryInfo(mActivity.getResources().getString(R.string.fiction), 
                    0/* 后续通过favouriteUtil 拿到 */, 0, R.drawable.my_local_fiction, 
                    "com.xiaomi.reader.ListBooks"),
            new CategoryInfo(mActivity.getResources().getString(R.string.music), 
                    0/* 后续通过favouriteUtil 拿到 */, 0, R.drawable.my_local_music,
                    "com.xiaomi.xshare.MEDIA_PLAYER"),
            new CategoryInfo(mActivity.getResources().getString(R.string.sms), 
                    0/* 后续通过favouriteUtil 拿到 */, 0, R.drawable.my_local_sms,
                    "com.xiaomi.xshare.sms.local") };

    public MainMyResourceFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);

        mMyResourceView = (ListView) mFrame.findViewById(R.id.myresource_List_view);

        // The adapter and click listener are attached once, here. Later updates only change the
        // shared array.
        mAdapter = new CategoryAdapter(mActivity, R.layout.myresource_main_item, mCategoryInfoArr);
        mMyResourceView.setAdapter(mAdapter);
        mMyResourceView.setOnItemClickListener(new OnCategoryItemClick());
        
        
    }

    @Override
    public void enter(int transition) {
        // The given transition is ignored and the base enter always receives 0. Counts are then
        // reloaded, so each visit shows current numbers.
        super.enter(0);
        refresh();
    }
    
    @Override
    public boolean refresh() {
        super.refresh();

        // Each category makes two count queries, with "2" filling downloadAmount and "1" filling
        // favouriteAmount. SMS makes a single query that fills favouriteAmount only.
        mCategoryInfoArr[WALLPAPER_INDEX].downloadAmount 
            = FavouriteUtil.getFavouriteCount(mActivity,
                "wallpaper", "2");
        mCategoryInfoArr[WALLPAPER_INDEX].favouriteAmount 
            = FavouriteUtil.getFavouriteCount(mActivity,
                "wallpaper", "1");
        mCategoryInfoArr[RINGTONE_INDEX].downloadAmount 
            = FavouriteUtil.getFavouriteCount(mActivity,
                "ring", "2");
        mCategoryInfoArr[RINGTONE_INDEX].favouriteAmount 
            = FavouriteUtil.getFavouriteCount(mActivity,
                "ring", "1");
        mCategoryInfoArr[FICTION_INDEX].downloadAmount 
            = FavouriteUtil.getFavouriteFictionCount(mActivity, "2");
        mCategoryInfoArr[FICTION_INDEX].favouriteAmount 
            = FavouriteUtil.getFavouriteFictionCount(mActivity, "1");
        mCategoryInfoArr[MUSIC_INDEX].downloadAmount 
            = FavouriteUtil.getFavouriteMusicCount(mActivity, "2");
        mCategoryInfoArr[MUSIC_INDEX].favouriteAmount 
            = FavouriteUtil.getFavouriteMusicCount(mActivity, "1");
        mCategoryInfoArr[SMS_INDEX].favouriteAmount
        	= FavouriteUtil.getFavouriteSmsCount(mActivity);
        // Without this call the list keeps the counts it last drew, because the values changed
        // inside the shared array rather than through the adapter.
        mAdapter.notifyDataSetChanged();
        
        // Always reports true, whatever the counts are.
        return true;
    }
}
