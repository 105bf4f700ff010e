/*
 * Shows the home tab: the root layout's container receives the frames, tabId is set from tab_0,
 * and the root frame wrap starts with the url_domain string as its URL. No back handling is
 * overridden, so back presses follow ActivityWithFrame.
 */
package com.xiaomi.xshare.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;

public class RecommendActivity extends ActivityWithFrame {
  public static final String TAG = "RecommendActivity";
  private final static int R_ROOT_FRAME_ID = R.id.frame_dummy_root;
  private final static int R_ROOT_FRAME_LAYOUT_ID = R.layout.frame_root;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R_ROOT_FRAME_LAYOUT_ID);
    View dummyView = findViewById(R_ROOT_FRAME_ID);
    ViewGroup rootView = (ViewGroup) dummyView.getParent();
    setRootViewOfFrame(rootView);

    tabId = getText(R.string.tab_0).toString();
    IFrameWrap.FrameTransInfo info = new IFrameWrap.FrameTransInfo(null, getString(R.string.url_domain), 0);
    FrameWrapFactory.getFrameWrap(1, this).start(info);
  }
}
