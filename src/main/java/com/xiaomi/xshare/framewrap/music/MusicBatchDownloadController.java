/*
 * Builds and restyles the batch download operation bar for a list. getSearchStatusBar reuses a
 * convertView only when its id matches the bar's view id, otherwise it inflates a new bar. It then
 * wires the operation button to the listener and applies the current style through reset, or
 * through resetLocal, which also makes the bar background transparent and uses small hint text.
 * Last, it sets the hint text when one is given. setOperationStyle changes only the stored style,
 * which the next getSearchStatusBar call applies.
 */
package com.xiaomi.xshare.framewrap.music;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.xshare.R;

public class MusicBatchDownloadController {

  private static final int R_LAYOUT_ID = R.layout.music_download_operation_bar;

  private static final int R_VIEW_ID = R.id.music_download_operation_bar_id;

  private static final int R_OPERATION_ID = R.id.download_batch_operation;

  private static final int R_HINT_ID = R.id.download_batch_hint;

  /**
   * Called with the clicked view and the button's label as read at click time, so the callback
   * sees whatever text the current style set.
   */
  public static interface OnOperationClickListener {
    public void onOperationClick(View v, String operationHint);
  }
  
  /**
   * String resource id; reset passes it to setText(int).
   */
  private int mDefaultOperationText;
  
  /**
   * Drawable resource id, applied with setBackgroundResource.
   */
  private int mDefaultOperationBg;
  
  /**
   * Passed to setTextColor(int), so this is a color value rather than a resource id.
   */
  private int mDefaultOperationTextColor;
  
  private int mDefaultGravity;
  
  /**
   * View visibility constant applied to the hint view on every reset.
   */
  private int mHintVisibility;
  
  private final OnOperationClickListener mListener;

  public MusicBatchDownloadController(int defaultOperationText, int defaultOperaionTextColor, 
      int defaultOperationBg, int defaultGravity, int hintVisibility, 
      OnOperationClickListener listener) {
    mListener = listener;
    mDefaultOperationText = defaultOperationText;
    mDefaultOperationBg = defaultOperationBg;
    mDefaultOperationTextColor = defaultOperaionTextColor;
    mHintVisibility = hintVisibility;
    mDefaultGravity = defaultGravity;
  }

  /**
   * Hint visibility is not part of this style. Bars that were already returned keep their old look
   * until they pass through getSearchStatusBar again.
   */
  public void setOperationStyle(int operationText, int operationTextColor,
      int operationBg, int defaultGravity) {
    mDefaultOperationBg = operationBg;
    mDefaultOperationTextColor = operationTextColor;
    mDefaultOperationText = operationText;
    mDefaultGravity = defaultGravity;
  }
  
  public View getSearchStatusBar(Context context, View convertView, 
      ViewGroup parent, String hintText, boolean isFromLocal) {
    View view = convertView;
    // A recycled convertView may come from a different row layout, so it is reused only when it is
    // an operation bar.
    if (view == null || view.getId() != R_VIEW_ID) {
      view = 
        LayoutInflater.from(context).inflate(R_LAYOUT_ID, parent, false);
    }
    final TextView button = (TextView)view.findViewById(R_OPERATION_ID);
    // A new click listener is set on every call, which replaces the one left on a recycled bar.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String currentStatus = button.getText().toString();
        mListener.onOperationClick(v, currentStatus);
      }});
    
    // Styling runs before the hint text is set. reset changes only the hint's visibility, so a
    // null hintText leaves a recycled bar's earlier hint text in place.
    if (isFromLocal) {
      resetLocal(view);
    } else {
      reset(view);
    }
    
    if (hintText != null) {
      TextView hint = (TextView)view.findViewById(R_HINT_ID);
      hint.setText(hintText);
    }
    
    return view;
  }
  
  private void reset(View view) {
    TextView button = (TextView)view.findViewById(R_OPERATION_ID);
    button.setText(mDefaultOperationText);
    button.setBackgroundResource(mDefaultOperationBg);
    button.setTextColor(mDefaultOperationTextColor);
    button.setGravity(mDefaultGravity);
    view.findViewById(R_HINT_ID).setVisibility(mHintVisibility);
  }
  
  private void resetLocal(View view) {
    reset(view);
    view.setBackgroundColor(Color.TRANSPARENT);
    TextView textView = (TextView)view.findViewById(R_HINT_ID);
    textView.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Small);
  }
}
