/*
 * Turns a character range of a TextView's current text into a clickable span that forwards clicks
 * to the given OnClickListener. When needed it switches the view to LinkMovementMethod so that
 * taps on the span reach it.
 */
package com.xiaomi.xshare.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class TextView2LinkStyle {
  public static void change(TextView view, int start, int end, OnClickListener listener) {
    // Rebuilding from toString() drops any spans the text already had. start and end index into
    // this plain string and must lie within it, or setSpan throws.
    String text = view.getText().toString();
    SpannableString ss = new SpannableString(text);

    ss.setSpan(new InternalURLSpan(listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    MovementMethod m = view.getMovementMethod();
    // The movement method is replaced only when links are clickable and the current one is not
    // already a LinkMovementMethod.
    if ((m == null || !(m instanceof LinkMovementMethod))
        && view.getLinksClickable()) {
      view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    view.setText(ss);
  }

  static class InternalURLSpan extends ClickableSpan {
    OnClickListener mListener;

    public InternalURLSpan(OnClickListener listener) {
      mListener = listener;
    }

    @Override
    public void onClick(View view) {
      mListener.onClick(view);
    }
  }
}
