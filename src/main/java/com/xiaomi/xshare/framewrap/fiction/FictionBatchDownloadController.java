/*
 * Builds and restyles a reusable operation bar row, with one button and one hint, for a fiction
 * preview list. The constructor and setOperationStyle store the button's text, color, background
 * and gravity, plus the hint's visibility. getSearchStatusBar inflates or reuses the row, wires
 * the button to the listener, applies the stored style through reset and then sets the hint text.
 * A style change therefore shows only on the next getSearchStatusBar call.
 */
package com.xiaomi.xshare.framewrap.fiction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.xshare.R;

/**
 * Controller for operation bar attached to fiction preview list view.
 *
 */

public class FictionBatchDownloadController{
    /**
     * Receives the clicked view and the text the button shows at click time, so one listener can
     * tell operations apart by their label.
     */
    public interface OnOperationClickListener {
        public void onOperationClick(View v,String strTitle);
    };

    private final OnOperationClickListener mListener;

    private static final int R_LAYOUT_ID = R.layout.fiction_download_operation_bar;
    private static final int R_VIEW_ID = R.id.fiction_download_operation_bar_id;
    private static final int R_OPERATION_ID = R.id.download_batch_operation;
    private static final int R_HINT_ID = R.id.download_batch_hint;

    /**
     * Passed straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or GONE.
     */
    private int mHintVisibility;
    /**
     * A string resource id, applied through TextView.setText(int).
     */
    private int mDefaultOperationText;
    /**
     * A color value passed to setTextColor(int), not a resource id.
     */
    private int mDefaultOperationTextColor;
    private int mDefaultOperationBg;
    private int mDefaultGravity;
    
    public FictionBatchDownloadController(int defaultOperationText, int defaultOperaionTextColor,
            int defaultOperationBg, int defaultGravity, int hintVisibility,OnOperationClickListener listener) {
        mListener = listener;
        mDefaultOperationText = defaultOperationText;
        mDefaultOperationBg = defaultOperationBg;
        mDefaultOperationTextColor = defaultOperaionTextColor;
        mHintVisibility = hintVisibility;
        mDefaultGravity = defaultGravity;
    }

    /**
     * Overwrites the stored defaults; rows already returned keep their look until reset runs on
     * them again.
     */
    public void setOperationStyle(int operationText, int operationTextColor, int operationBg,
            int operationGravity) {
        mDefaultOperationBg = operationBg;
        mDefaultOperationTextColor = operationTextColor;
        mDefaultOperationText = operationText;
        mDefaultGravity = operationGravity;
    }

    public View getSearchStatusBar(final Context context, View convertView, ViewGroup parent,
            String strHint) {
        View v = convertView;
        // A recycled view is reused only if its id is the bar's root id; any other row lacks the
        // operation and hint children.
        if (v == null || v.getId() != R_VIEW_ID) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R_LAYOUT_ID, parent, false);
        }

        final TextView button = (TextView) v.findViewById(R_OPERATION_ID);
        // A new listener is set on every call; it reads the text when clicked, so later text
        // changes are what the listener receives.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strOperation = button.getText().toString();

                mListener.onOperationClick(v, strOperation);

            }
        });
        
        // Restores the stored style on a recycled row, so changes made to it while bound elsewhere
        // are undone.
        reset(v);

        // A null hint leaves the hint's current text untouched, though its visibility has already
        // been reset.
        if (strHint != null) {
            TextView hintText = (TextView) v.findViewById(R_HINT_ID);
            hintText.setText(strHint);
        }

        return v;
    }

    private void reset(View v) {
        TextView button = (TextView) v.findViewById(R_OPERATION_ID);
        button.setText(mDefaultOperationText);
        button.setBackgroundResource(mDefaultOperationBg);
        button.setTextColor(mDefaultOperationTextColor);
        button.setGravity(mDefaultGravity);
        v.findViewById(R_HINT_ID).setVisibility(mHintVisibility);
    }

}
