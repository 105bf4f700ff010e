/*
 * Opens preview screens: it builds the frame root view, then starts the frame wrap chosen by
 * mFrameId with a PreviewInfo that carries the subject URL and the sub-category names for mType.
 * When those names are not cached and the type is not "mp3", it first checks the UNID and
 * downloads the categories. The DownloadCategory callback then calls startFrameWrap again on
 * success or finishes the activity on failure. Back steps through frames without the base class's
 * exit dialog, and the search key swaps some frames for a matching search frame.
 */
package com.xiaomi.xshare.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.base.BasePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.framewrap.helper.DownloadCategoryTask;
import com.xiaomi.xshare.framewrap.music.MusicSearchCategoryFrameWrap;
import com.xiaomi.xshare.framewrap.music.OnlineMusicPreviewList;
import com.xiaomi.xshare.util.CategoryInfoHolder;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.UNIDManager;

import java.util.ArrayList;

public class BasePreviewActivity extends ActivityWithFrame {

    private static final String TAG = BasePreviewActivity.class.getName();
    private static final int R_ROOT_FRAME_ID = R.id.frame_dummy_root;
    private static final int R_ROOT_FRAME_LAYOUT_ID = R.layout.frame_root;
    /**
     * None of these fields is assigned in this class, so they must hold values before
     * startFrameWrap runs. A null mType with no cached category would throw from equals.
     */
    protected String mType;
    protected String mTitle;
    protected String mSubjectUrl;
    protected String mCategoryUrl;
    /**
     * A value of zero makes startFrameWrap finish the activity instead of building a frame.
     */
    protected int mFrameId;
    /**
     * Holds only the frame created by startFrameWrap; onStop calls leave on it, not on whatever
     * frame is on top by then.
     */
    protected IFrameWrap mFrameWrap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.white);

        setContentView(R_ROOT_FRAME_LAYOUT_ID);
        // The dummy view serves only to find its parent, which becomes the container that frames
        // draw into.
        View dummyView = findViewById(R_ROOT_FRAME_ID);

        ViewGroup rootView = (ViewGroup) dummyView.getParent();
        this.setRootViewOfFrame(rootView);
    }

    protected void startFrameWrap() {
        ArrayList<CategoryInfoHolder.SubCategoryInfo> nameList = CategoryInfoHolder.instance().getCategory(mType);
        // The "mp3" type goes ahead even with a null name list, so its PreviewInfo carries null
        // sub-category names.
        if ((nameList != null) || (mType.equals("mp3"))) {
            BasePreviewFrameWrap.PreviewInfo previewInfo =
                    new BasePreviewFrameWrap.PreviewInfo();
            previewInfo.subjectUrl = mSubjectUrl;
            previewInfo.mSubCategoryNameList = nameList;

            if (mFrameId == 0) {
                finish();
            } else {
                // The factory maps the id to a frame wrap, and start receives the title, the
                // category URL, the id and the preview info.
                mFrameWrap = FrameWrapFactory.getFrameWrap(mFrameId, this);
                mFrameWrap.start(new IFrameWrap.FrameTransInfo(
                        mTitle, mCategoryUrl, mFrameId, previewInfo));
            }
        } else {
            // The category list is not available yet, so the environment is set up synchronously
            // and the UNID checked first. A NullPointerException from getUNID ends the activity
            // after a short toast.
            Global.initializeEnvironmentSyn(this);
            try {
                UNIDManager.instance().getUNID();
            } catch (NullPointerException e) {
                Toast.makeText(this, R.string.start_xshare, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // On success the callback re-enters startFrameWrap, which checks the category cache
            // again; on failure it finishes the activity.
            DownloadCategoryTask downloadCategoryTask = new DownloadCategoryTask(
                    this, new DownloadCategory());
            downloadCategoryTask.execute();
        }
    }

    @Override
    public void onStop() {
        if (mFrameWrap != null) {
            // Skipped when startFrameWrap never created a frame wrap, for example after finishing
            // on id 0.
            mFrameWrap.leave(1);
        }
        super.onStop();
    }

    @Override
    public boolean onBackKeyPressed() {
        // Replaces the exit dialog: with one frame it stops that frame with code 1 and finishes at
        // once, with more frames it steps back one frame, and with an empty stack it just consumes
        // the key.
        if (frameStack.size() == 1) {
            gotoPreviousActivity();
        } else if (frameStack.size() > 1) {
            gotoPreviousFrame();
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handledKey = true;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            IFrameWrap currentFrameWrap = peek();
            IFrameWrap nextFrameWrap;
            // An empty stack maps to id 0 and so to the default branch. Each handled id leaves the
            // current frame with code 2 and starts a search frame: 2 goes to 7, 3 to 47, 4 to 46
            // and 6 to 45.
            switch (currentFrameWrap == null ? 0 : currentFrameWrap.getId()) {
                case 2:
                    currentFrameWrap.leave(2);
                    nextFrameWrap = FrameWrapFactory.getFrameWrap(7, this);
                    // The cast assumes that the frame with id 2 is a MusicSearchCategoryFrameWrap;
                    // its search provider is handed to frame 7 inside a MusicPrepareInfo whose
                    // second value is null.
                    MusicSearchCategoryFrameWrap musicSearchCategoryFrameWrap = (MusicSearchCategoryFrameWrap) currentFrameWrap;
                    OnlineMusicPreviewList.MusicPrepareInfo musicPrepareInfo = new OnlineMusicPreviewList.MusicPrepareInfo(musicSearchCategoryFrameWrap.getSearchProvider(), null);
                    nextFrameWrap.start(new IFrameWrap.FrameTransInfo(null, null, 7, musicPrepareInfo));
                    break;
                case 3:
                    currentFrameWrap.leave(2);
                    nextFrameWrap = FrameWrapFactory.getFrameWrap(47, this);
                    // These search frames get empty strings for title and URL and no extra info.
                    nextFrameWrap.start(new IFrameWrap.FrameTransInfo("", "", 47));
                    break;
                case 4:
                    currentFrameWrap.leave(2);
                    nextFrameWrap = FrameWrapFactory.getFrameWrap(46, this);
                    nextFrameWrap.start(new IFrameWrap.FrameTransInfo("", "", 46));
                    break;
                case 6:
                    currentFrameWrap.leave(2);
                    nextFrameWrap = FrameWrapFactory.getFrameWrap(45, this);
                    nextFrameWrap.start(new IFrameWrap.FrameTransInfo("", "", 45));
                    break;
                default:
                    // Unhandled ids fall through to ActivityWithFrame.onKeyDown, which passes any
                    // key other than back on to the Activity default.
                    handledKey = super.onKeyDown(keyCode, event);
                    break;
            }
        } else {
            handledKey = super.onKeyDown(keyCode, event);
        }
        return handledKey;
    }

    /**
     * Receives the outcome of DownloadCategoryTask and either resumes startFrameWrap or closes the
     * activity.
     */
    class DownloadCategory implements DownloadCategoryTask.CategoryListener {

        @Override
        public void finish(boolean isSuccess) {
            if (isSuccess) {
                startFrameWrap();
            } else {
                BasePreviewActivity.this.finish();
            }
        }
    }

}
