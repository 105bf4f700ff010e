/*
 * Hosts a stack of frames inside frame_root, using the parent of a placeholder view as their
 * container, and handles back by popping frames.
 */
package com.xiaomi.xshare.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.xshare.R;

public class LocalResourceActivity extends ActivityWithFrame {

    private static final String TAG = "com.xiaomi.xshare.activity.LocalResourceActivity";

    private static final int R_ROOT_FRAME_ID = R.id.frame_dummy_root;

    private static final int R_ROOT_FRAME_LAYOUT_ID = R.layout.frame_root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.white);
        setContentView(R.layout.frame_root);
        View dummy = findViewById(R_ROOT_FRAME_ID);
        // The placeholder's parent, not the placeholder itself, becomes the frame container.
        ViewGroup root = (ViewGroup) dummy.getParent();
        setRootViewOfFrame(root);
    }

    @Override
    public boolean onBackKeyPressed() {
        // With one frame left, back leaves the activity, and with more it pops a frame. With no
        // frames it does nothing, but the key is still consumed by returning true.
        if (frameStack.size() == 1) {
            gotoPreviousActivity();
        } else if (frameStack.size() > 1) {
            gotoPreviousFrame();
        }
        return true;
    }
}
