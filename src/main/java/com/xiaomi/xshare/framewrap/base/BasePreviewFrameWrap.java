/*
 * Drives an online preview frame that lists one category's items under a tab bar of order types: a
 * subject tab, a new-order tab, a hot-order tab and a last tab that opens a search frame. Each
 * list tab has its own BufferedArrayProvider. Switching tab or sub-category goes through update,
 * which can clear every provider, then picks the provider for the current tab id. It hands that
 * provider to the shared BaseOnlinePreview with a URL and an item total built from the selected
 * sub-category. start must run before update, refresh or the category dialog, because it stores
 * the FrameTransInfo and the sub-category list they read.
 */
package com.xiaomi.xshare.framewrap.base;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.SingleChoiceGridViewDialog;
import com.xiaomi.xshare.framewrap.helper.BaseOnlinePreview;
import com.xiaomi.xshare.framewrap.helper.HeaderViewNotifier;
import com.xiaomi.xshare.framewrap.helper.SubjectHeaderViewNotifier;
import com.xiaomi.xshare.framewrap.helper.TextTabBarController;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.util.CategoryInfoHolder;

import java.util.ArrayList;

public abstract class BasePreviewFrameWrap<T> extends FrameImpl {

    /**
     * Count of trailing characters cut from each sub-category name before it is shown in the
     * selection dialog; names of this length or shorter are shown whole.
     */
    protected static final int LENGTH_OF_CATEGORY_NAME = 2;
    /**
     * Filled with base URL, separator char, category name and order tag, e.g. base "list" gives
     * "list?category=A&orderby=B", while a base already holding '?' gets '&' as separator.
     */
    protected static final String URL_WRAP_WITH_CATEGORY_AND_ORDER_PATTERN = "%s%ccategory=%s&orderby=%s";

    protected static final int R_ID_OF_FRAME_TITLE = R.id.preview_title;
    protected static final int R_ID_OF_SEARCH_BAR = R.id.search_text_view;
    protected static final int R_ID_OF_CATEGORY_SELECT_BOTTON = R.id.sub_category_select;

    protected static final int R_ID_OF_ORDER_TYPE_BAR = R.id.preview_order_bar_id;
    protected static final int R_SUBJECT_ID = R.id.subject_recommand;
    protected static final int R_NEW_ORDER_ID = R.id.new_order;
    protected static final int R_HOT_ORDER_ID = R.id.hot_order;
    protected static final int R_ID_OF_ORDER_TYPE_NAME_ARRAY = R.array.order_category_select_name;
    protected static final int R_ID_OF_ORDER_TYPE_TAG_ARRAY = R.array.order_category_select_tag;
    protected static final int R_TO_LOCAL_VIEW_ID = R.id.to_local_view;
    private static final int R_ORDER_VIEW_ID = R.id.order_preview;

    /**
     * Tab-bar positions matching the order of mOrderTypeIdArr: position 0 is the subject tab,
     * position 1 the new-order tab used when the subject tab is hidden.
     */
    private static final int SUBJECT_INDEX_OF_BAR = 0;
    private static final int ORDER_BY_NEW_INDEX_OF_BAR = 1;

    protected final OrderTypeManager mOrderTypeManager;
    private final int mSearchFrameWrapId;
    protected final BaseOnlinePreview<T> mOnlinePreview;
    protected BufferedArrayProvider<T> mNewProvider;
    protected BufferedArrayProvider<T> mHotProvider;
    protected BufferedArrayProvider<T> mSubjectProvider;
    /**
     * Index into mNameCategoryList; only position 0 can have a subject tab, and only when
     * mSubjectProvider exists.
     */
    protected int mCurrentSelectCategoryPosition;
    protected ArrayList<CategoryInfoHolder.SubCategoryInfo> mNameCategoryList;
    protected String mSubjectUrl;
    protected OnCategorySelectListener mOnCategorySelectListener;
    protected TextTabBarController mPreviewOrderBarController;
    //for show select sub-category
    protected final TextView mCategorySelectTextView;
    private final TextView mToLocalTextView;
    protected View mOrderView;

    /**
     * Expected in FrameTransInfo.tag; start casts the tag to this type and reads the list at the
     * current category position, so the list must hold that entry.
     */
    public static class PreviewInfo {
        public String subjectUrl;
        public ArrayList<CategoryInfoHolder.SubCategoryInfo> mSubCategoryNameList;
    }

    /**
     * Tracks the selected order tab; the position indexes both the fixed id array and the tag
     * array read from resources, so both must be long enough for every position switched to.
     */
    public static class OrderTypeManager {

        /**
         * The order here fixes the tab positions: subject, new order, hot order, search.
         */
        public final int[] mOrderTypeIdArr = new int[]{R_SUBJECT_ID, R_NEW_ORDER_ID, R_HOT_ORDER_ID, R_ID_OF_SEARCH_BAR};
        public final String[] mOrderTypeNameArr;
        public final String[] mOrderTypeTagArr;
        /**
         * Passed unchanged to TextTabBarController, which decides what each entry means.
         */
        public final int[] mOrderTypeMask;
        public int mCurrentOrderTypePosition;

        public OrderTypeManager(Context context) {
            // Defaults to an all-zero mask of four entries and position 0, the subject tab,
            // selected.
            this(context, new int[]{0, 0, 0, 0}, 0);
        }

        public OrderTypeManager(Context context, int[] orderTypeMask, int selectedTab) {
            mOrderTypeNameArr = context.getResources().getStringArray(R_ID_OF_ORDER_TYPE_NAME_ARRAY);
            mOrderTypeTagArr = context.getResources().getStringArray(R_ID_OF_ORDER_TYPE_TAG_ARRAY);
            mOrderTypeMask = orderTypeMask;
            mCurrentOrderTypePosition = selectedTab;
        }

        /**
         * This tag becomes the orderby value in getCurrentActiveUrl.
         */
        public String getCurrentOrderTypeTag() {
            return mOrderTypeTagArr[mCurrentOrderTypePosition];
        }

        /**
         * No bounds check; an out-of-range index only fails at the next tag or id lookup.
         */
        public void switchTo(int index){
            mCurrentOrderTypePosition = index;
        }

        /**
         * Length of the tag resource array, not of the id array; OnCategoryOrderTypeChangeListener
         * treats the last position as the search tab.
         */
        public int getTabLength() {
            return mOrderTypeTagArr.length;
        }

        public int getCurrentSelectedId() {
            return mOrderTypeIdArr[mCurrentOrderTypePosition];
        }

        public int getCurrentSelectedPos() {
            return mCurrentOrderTypePosition;
        }
    }

    public BasePreviewFrameWrap(ActivityWithFrame activity, int frameLayoutId, int frameId,
                                int frameTitleId, BaseOnlinePreview<T> preview, int toLocalTextId,
                                int searchFrameWrapId, int subjectFrameWrapId, int numPerRequest) {
        // Same as the full constructor with a default OrderTypeManager built from the activity.
        this(activity, frameLayoutId, frameId, frameTitleId, preview, new OrderTypeManager(activity), toLocalTextId, searchFrameWrapId, subjectFrameWrapId, numPerRequest);
    }

    public BasePreviewFrameWrap(ActivityWithFrame activity, int frameLayoutId, int frameId,
                                int frameTitleId, BaseOnlinePreview<T> preview, OrderTypeManager orderTypeManager, int toLocalTextId,
                                int searchFrameWrapId, int subjectFrameWrapId, int numPerRequest) {
        // The super constructor inflates the layout and sets mFrame, which every findViewById
        // below depends on.
        super(activity, frameLayoutId, frameId);
        mOrderTypeManager = orderTypeManager;
        mCurrentSelectCategoryPosition = 0;
        mSearchFrameWrapId = searchFrameWrapId;

        View previewBar = mFrame.findViewById(R_ID_OF_ORDER_TYPE_BAR);
        mPreviewOrderBarController = new TextTabBarController(previewBar,
                mOrderTypeManager.mOrderTypeIdArr,
                mOrderTypeManager.mOrderTypeNameArr,
                mOrderTypeManager.mOrderTypeTagArr,
                mOrderTypeManager.mOrderTypeMask,
                mOrderTypeManager.mCurrentOrderTypePosition);
        mPreviewOrderBarController.setOnOrderTypeChangeListener(new OnCategoryOrderTypeChangeListener());
        mCategorySelectTextView = (TextView) mFrame.findViewById(R_ID_OF_CATEGORY_SELECT_BOTTON);
        mCategorySelectTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCategorySelectDialog();
            }
        });
        mToLocalTextView = (TextView) mFrame.findViewById(R_TO_LOCAL_VIEW_ID);
        // A zero text id hides the to-local link with INVISIBLE, so it keeps its layout space.
        if (toLocalTextId != 0){
            mToLocalTextView.setText(toLocalTextId);
            mToLocalTextView.setVisibility(View.VISIBLE);
            mToLocalTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // mOnlinePreview is assigned later in this constructor, but clicks only arrive
                    // after construction, so it is set by then.
                    mOnlinePreview.gotoLocalResource();
                }
            });
        } else{
            mToLocalTextView.setVisibility(View.INVISIBLE);
        }

        mOrderView = mFrame.findViewById(R_ORDER_VIEW_ID);
        mOnlinePreview = preview;
        mNewProvider = new BufferedArrayProvider<T>(numPerRequest);
        mHotProvider = new BufferedArrayProvider<T>(numPerRequest);
        HeaderViewNotifier notifier = null;
        // Only the SMS preview layout skips the subject list: it gets a null header notifier and a
        // null mSubjectProvider, which every subject check below tests for.
        if (R.layout.preview_sms != frameLayoutId){
            notifier = new SubjectHeaderViewNotifier(activity, this, subjectFrameWrapId);
            mSubjectProvider = new BufferedArrayProvider<T>(numPerRequest);
        } else{
            mSubjectProvider = null;
        }
        mOnlinePreview.initializeView(mOrderView, notifier);
        mOnCategorySelectListener = new OnCategorySelectListener();
    }

    @Override
    public void start(FrameTransInfo info) {
        // Set before changeVisibleView, because getCurrentActiveUrl reads mCurrentInfo.strUrl;
        // super.start sets it again, then pushes the frame and calls enter.
        mCurrentInfo = info;
        PreviewInfo previewInfo = (PreviewInfo) info.tag;
        mNameCategoryList = previewInfo.mSubCategoryNameList;
        mSubjectUrl = previewInfo.subjectUrl;
        mCategorySelectTextView
                .setText(mNameCategoryList.get(mCurrentSelectCategoryPosition).name);
        // Shows the subject list when it exists, else the new-order list; the tab bar keeps
        // whatever position the manager already holds.
        if (mSubjectProvider != null){
            changeVisibleView(mSubjectProvider);
        } else{
            changeVisibleView(mNewProvider);
        }
        super.start(info);
    }

    @Override
    public void enter(int actionType) {
        // Always passes action 0 to the base, even for the enter(1) issued by FrameImpl.start,
        // then refresh re-applies the category label and reloads the preview.
        super.enter(0);
        refresh();
    }

    @Override
    public void leave(int actionType) {
        // Like enter, forces action 0 whatever type the caller passed.
        super.leave(0);
    }

    @Override
    public void stop(int actionType) {
        // Forces action 0; FrameImpl.stop then calls this class's leave, removes the view and pops
        // the frame.
        super.stop(0);
    }

    @Override
    public boolean refresh() {
        mCategorySelectTextView
                .setText(mNameCategoryList.get(mCurrentSelectCategoryPosition).name);
        mOnlinePreview.refresh();
        return super.refresh();
    }

    /**
     * isReset drops every provider's buffered items, as needed when the sub-category changes and
     * cached items belong to the old category; a tab switch passes false and keeps each buffer.
     */
    public final void update(boolean isReset) {
        if (isReset) {
            mNewProvider.clear();
            mHotProvider.clear();
            if (mSubjectProvider != null){
                mSubjectProvider.clear();
            }
        }
        // The search id has no case, and a subject id without a subject provider changes nothing,
        // so the previously set provider stays in place before the invalidation below.
        switch (mOrderTypeManager.getCurrentSelectedId()) {
            case R_SUBJECT_ID:
                if (mSubjectProvider != null){
                    changeVisibleView(mSubjectProvider);
                }
                break;
            case R_NEW_ORDER_ID:
                changeVisibleView(mNewProvider);
                break;
            case R_HOT_ORDER_ID:
                changeVisibleView(mHotProvider);
                break;
        }
        mOnlinePreview.notifyDataSetInvalidated();
        mCategorySelectTextView
                .setText(mNameCategoryList.get(mCurrentSelectCategoryPosition).name);
    }

    /**
     * Shows the subject header only for the subject provider, then gives the preview the provider
     * before the URL and total it should load for it.
     */
    protected void changeVisibleView(BufferedArrayProvider<T> activeProvider){
        // The null check keeps a null activeProvider from matching a null mSubjectProvider on SMS
        // layouts.
        if (activeProvider == mSubjectProvider && mSubjectProvider != null){
            mOnlinePreview.setSubjectHeaderActive(true);
        } else{
            mOnlinePreview.setSubjectHeaderActive(false);
        }
        mOnlinePreview.setProvider(activeProvider);
        mOnlinePreview.update(getCurrentActiveUrl(activeProvider), getCurrentActiveTotal(activeProvider));
    }

    /**
     * Returns null for the search tab id, and for the subject id when there is no subject
     * provider.
     */
    protected BufferedArrayProvider<T> getCurrentProvider(){
        BufferedArrayProvider<T> ret = null;
        switch (mOrderTypeManager.getCurrentSelectedId()) {
            case R_SUBJECT_ID:
                ret = mSubjectProvider;
                break;
            case R_NEW_ORDER_ID:
                ret = mNewProvider;
                break;
            case R_HOT_ORDER_ID:
                ret = mHotProvider;
                break;
        }
        return ret;
    }

    /**
     * Returns -1 for the subject list instead of a category count; any other provider gets the num
     * of the selected sub-category.
     */
    protected int getCurrentActiveTotal(BufferedArrayProvider<T> activeProvider){
        return (activeProvider == mSubjectProvider && mSubjectProvider != null)
                ? -1
                : mNameCategoryList.get(mCurrentSelectCategoryPosition).num;
    }

    protected String getCurrentActiveUrl(BufferedArrayProvider<T> activeProvider){
        String ret = "";
        if (activeProvider == mSubjectProvider && mSubjectProvider != null){
            ret = mSubjectUrl;
        }else{
            // The char ternary yields an int here, so it is cast back to char to fit the %c slot.
            int mark = mCurrentInfo.strUrl.indexOf('?') >= 0 ? '&':'?';
            // The URL uses the full sub-category name, not the shortened name shown in the dialog.
            String categoryTag = mNameCategoryList.get(mCurrentSelectCategoryPosition).name;
            String orderTypeTag = mOrderTypeManager.getCurrentOrderTypeTag();
            ret = String.format(URL_WRAP_WITH_CATEGORY_AND_ORDER_PATTERN, mCurrentInfo.strUrl, (char)mark, categoryTag, orderTypeTag);
        }
        return ret;
    }

    private void showCategorySelectDialog() {
        BufferedArrayProvider<T> mCurrentProvider = getCurrentProvider();
        // A null provider, i.e. the search tab or a subject tab without a provider, shows a toast
        // and no dialog.
        if (mCurrentProvider == null){
            Toast.makeText(mActivity, R.string.content_requesting, Toast.LENGTH_SHORT).show();
        } else {
            String titlePattern = mActivity.getString(R.string.category_select_title);
            String title = String.format(titlePattern, mCurrentInfo.title);
            // An empty category list shows nothing at all.
            if (mNameCategoryList.size() > 0) {
                ArrayList<String> categoryNameList = new ArrayList<String>(mNameCategoryList.size());
                for (CategoryInfoHolder.SubCategoryInfo info : mNameCategoryList) {
                    String name = info.name;
                    // E.g. a five-character name loses its last two characters and shows as three.
                    if (name.length() > LENGTH_OF_CATEGORY_NAME) {
                        categoryNameList.add(name.substring(0, name.length() - LENGTH_OF_CATEGORY_NAME));
                    } else {
                        categoryNameList.add(name);
                    }
                }
                // The dialog preselects the current position; a pick goes to
                // OnCategorySelectListener.
                Dialog dialog = SingleChoiceGridViewDialog.create(mActivity, categoryNameList, mCurrentSelectCategoryPosition, title, mOnCategorySelectListener);
                dialog.show();
            }
        }
    }

    protected class OnCategorySelectListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int categotyPos,
                                long arg3) {
            // Moving onto a position with a subject view reveals the subject tab; moving off one
            // hides it and moves both manager and bar to the new-order tab, whichever tab was
            // selected, so update never targets the hidden tab.
            if (hasSubjectView(categotyPos) && !hasSubjectView(mCurrentSelectCategoryPosition)){
                mPreviewOrderBarController.setViewVisible(SUBJECT_INDEX_OF_BAR, true);
            } else if (!hasSubjectView(categotyPos) && hasSubjectView(mCurrentSelectCategoryPosition)){
                mPreviewOrderBarController.setViewVisible(SUBJECT_INDEX_OF_BAR, false);
                mOrderTypeManager.switchTo(ORDER_BY_NEW_INDEX_OF_BAR);
                mPreviewOrderBarController.selectView(ORDER_BY_NEW_INDEX_OF_BAR);
            }
            // Must be assigned before update(true), which reads this position for the label, URL
            // and total.
            mCurrentSelectCategoryPosition = categotyPos;
            update(true);
        }

        private boolean hasSubjectView(int categoryPos){
            return categoryPos == 0 && mSubjectProvider != null;
        }
    }

    protected class OnCategoryOrderTypeChangeListener implements TextTabBarController.OnTabViewChangedListener{

        @Override
        public void onTabViewChanged(int tabPosition, Object obj) {
            // The last position opens search: this frame leaves with action 2 and the search frame
            // starts with empty title and URL. The bar is then set back to the manager's unchanged
            // position, so the search tab does not stay highlighted.
            if (tabPosition == mOrderTypeManager.getTabLength() - 1){
                leave(2);
                IFrameWrap searchFrame = FrameWrapFactory.getFrameWrap(mSearchFrameWrapId, mActivity);
                searchFrame.start(new FrameTransInfo("", "", mSearchFrameWrapId));
                mPreviewOrderBarController.selectView(mOrderTypeManager.getCurrentSelectedPos());
            }else{
                // Switches the manager first, because update reads the selected id; false keeps
                // the buffered items of each provider.
                mOrderTypeManager.switchTo(tabPosition);
                update(false);
            }
        }
    }
}
