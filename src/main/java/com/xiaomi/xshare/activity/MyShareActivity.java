/*
 * Shows the My Share tab: the root layout's container receives the frames, a storage rescan is
 * requested, tabId is set from tab_2, and the root frame wrap from FrameWrapFactory starts with an
 * empty FrameTransInfo.
 */
package com.xiaomi.xshare.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.util.FileListData.TypeFilteredFileListData;

public class MyShareActivity extends ActivityWithFrame {
  public static final String TAG = "MyShareActivity";
  private final static int R_ROOT_FRAME_ID = R.id.frame_dummy_root;
  private final static int R_ROOT_FRAME_LAYOUT_ID = R.layout.frame_root;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Create frame stack & push root frame
    setContentView(R_ROOT_FRAME_LAYOUT_ID);
    View dummyView = findViewById(R_ROOT_FRAME_ID);
    ViewGroup rootView = (ViewGroup) dummyView.getParent();
    setRootViewOfFrame(rootView);
    // The rescan is requested before the root frame starts, with null as its first argument.
    TypeFilteredFileListData.rescanStorageAsync(null, this);
    tabId = getText(R.string.tab_2).toString();
    IFrameWrap.FrameTransInfo info = new IFrameWrap.FrameTransInfo(null, null, 0);
    FrameWrapFactory.getFrameWrap(24, this)
        .start(info);
  }

  @Override
  public boolean onBackKeyPressed() {
    // will forbid to exit the activity, only pop the frame
    if (frameStack.size() == 1) {
      return false;
    } else {
      return super.onBackKeyPressed();
    }
  }
}
