/*
 * Shows one content operation frame chosen by the launching intent. onCreate reads index, title,
 * url and frame_id from the extras and starts the matching frame wrap. It finishes on id 0 or on
 * any exception, and an exception is first reported asynchronously. The options menu offers a
 * report entry, and gotoReport turns it into a report activity launch with the content id and name
 * from the frame's operation info. Back needs no confirmation and steps through frames as in the
 * preview activity.
 */
package com.xiaomi.xshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.base.BaseOperationFrameWrap;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;

public class ContentOperationActivity extends ActivityWithFrame implements MenuItem.OnMenuItemClickListener {

    private static final String TAG = ContentOperationActivity.class.getName();
    private static final int R_ROOT_FRAME_ID = R.id.frame_dummy_root;
    private static final int R_ROOT_FRAME_LAYOUT_ID = R.layout.frame_root;
    /**
     * The item id that onMenuItemClick matches to start the report.
     */
    private static final int MENU_RESOURCE_REPORT = 0x01;

    /**
     * Set in onCreate and left null when onCreate finishes early.
     */
    private IFrameWrap mFrameWrap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.white);

        setContentView(R_ROOT_FRAME_LAYOUT_ID);
        View dummyView = findViewById(R_ROOT_FRAME_ID);

        ViewGroup rootView = (ViewGroup) dummyView.getParent();
        setRootViewOfFrame(rootView);

        try {
            Bundle bundle = getIntent().getExtras();
            // Without extras, getExtras returns null, so getInt throws and the catch below
            // finishes the activity.
            int index = bundle.getInt("index");
            String title = bundle.getString("title");
            String strUrl = bundle.getString("url");

            int idFrameWrap = bundle.getInt("frame_id");

            if (idFrameWrap == 0) {
                finish();
            } else {
                mFrameWrap = FrameWrapFactory.getFrameWrap(idFrameWrap, this);
                // The index travels as a boxed Integer in the transition info.
                mFrameWrap.start(new IFrameWrap.FrameTransInfo(title, strUrl, idFrameWrap, Integer.valueOf(index)));
            }

        } catch (Exception ex) {
            ExceptionHandler.sendMessageAsync(Thread.currentThread(), ex,
                    1,
                    ContentOperationActivity.class.getName());
            finish();
        }
    }

    @Override
    public void onStop() {
        if (mFrameWrap != null) {
            mFrameWrap.leave(1);
        }
        super.onStop();
    }

    @Override
    public boolean onBackKeyPressed() {
        if (frameStack.size() == 1) {
            gotoPreviousActivity();
        } else if (frameStack.size() > 1) {
            gotoPreviousFrame();
        }

        return true;
    }

    public boolean gotoReport() {
        if (mFrameWrap == null) {
            return false;
        }
        if (!(mFrameWrap instanceof BaseOperationFrameWrap)) {
            return false;
        }

        BaseOperationFrameWrap frameWrap = (BaseOperationFrameWrap) mFrameWrap;
        BaseOperationFrameWrap.OperationInfo operationInfo = frameWrap.getOperationInfo();
        // A report needs operation info with a nonzero content id and a non-null name; otherwise
        // nothing starts and false is returned.
        if (operationInfo == null || operationInfo.contentId == 0 || operationInfo.name == null) {
            return false;
        }

        Intent intent = new Intent("com.xiaomi.xshare.RESOURCE_REPORT");
        intent.putExtra("reource_id", operationInfo.contentId);
        intent.putExtra("resource_name", operationInfo.name);
        int frameId = mFrameWrap.getId();
        // Frames 17 and 12 also send a "book" category; other frames send none.
        if (frameId == 17 || frameId == 12) {
            intent.putExtra("resource_category", "book");
        }
        startActivity(intent);

        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Frame 13 gets no report item. getId is called on mFrameWrap, so this expects onCreate to
        // have created it.
        if (mFrameWrap.getId() != 13) {
            menu.add(0, MENU_RESOURCE_REPORT, 0, R.string.report_title).setOnMenuItemClickListener(
                    this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The item counts as handled even when gotoReport returns false and nothing opens.
            case MENU_RESOURCE_REPORT:
                gotoReport();
                handled = true;
                break;
        }

        return handled;
    }
}
