/*
 * Shows a confirm/cancel checkbox list over the tail of caller-supplied arrays, from index mStart
 * on, and hands the full arrays to an ICheckedCommond on confirm. The checked listener writes
 * toggles straight into the caller's isChecked array, so that array changes even when the user
 * cancels. show must run before any toggle, since the listeners use mDialog to enable or disable
 * the confirm button.
 */
package com.xiaomi.xshare.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.xiaomi.xshare.R;

public class MultiChoiceDialog {
    
    private CharSequence[] mItems;
    /**
     * Shared with the caller, not copied; the dialog edits it in place, and excute receives it
     * back.
     */
    private boolean[] mIsChecked;
    // start index for user define the start region of items and checked boolean array
    private int mStart = 0;
    private int mResTitle;
    private Context mContext;
    // callback invoked with the items and their checked states on confirm
    private ICheckedCommond mCommond;
    // whether confirming with no item checked is allowed
    private boolean mAllowAllFalse;
    private AlertDialog mDialog = null;
    
    public MultiChoiceDialog(CharSequence[] items, boolean[] isChecked, ICheckedCommond commond, Context context, int start, int resTitle) { 
        mItems = items;
        mIsChecked = isChecked;
        mContext = context;
        mCommond = commond;
        // This constructor always allows confirming with nothing checked.
        mAllowAllFalse = true;
        mStart = start;
        mResTitle = resTitle;
    }
    
    public MultiChoiceDialog(CharSequence[] items, boolean[] isChecked, ICheckedCommond commond, Context context, int start, int resTitle, boolean allowAllFalse) {
        mItems = items;
        mIsChecked = isChecked;
        mCommond = commond;
        mContext = context;
        mAllowAllFalse = allowAllFalse;
        mStart = start;
        mResTitle = resTitle;
    }
    
    /**
     * Copies from mStart to the end: length 5 with mStart 2 gives the 3 entries at indices 2 to 4;
     * an mStart above the length throws NegativeArraySizeException.
     */
    private boolean[] subArray(boolean[] baseArray) {
        boolean[] tempArray = new boolean[baseArray.length-mStart];
        for (int i = 0; i < tempArray.length; i++) {
            tempArray[i] = baseArray[mStart + i];
        }
        return tempArray;
    }
    
    private CharSequence[] subArray(CharSequence[] baseArray) {
        CharSequence[] tempArray = new CharSequence[baseArray.length - mStart];
        for (int i = 0; i < tempArray.length; i++) {
            tempArray[i] = baseArray[mStart + i];
        }
        return tempArray;       
    }
    
    public void show() {
        // The dialog is built from copies of the tail, while the checked listener writes back
        // through mStart into the original array.
        this.mDialog = new AlertDialog.Builder(mContext).setTitle(mResTitle)
                .setMultiChoiceItems(subArray(mItems),subArray(mIsChecked), 
                        new MultiChoiceDialogCheckedListener())
                .setPositiveButton(R.string.confirm, new MultiChoiceDialogOKClickListener())
                .setNegativeButton(R.string.cancel, null).show();
    }
    
    private class MultiChoiceDialogOKClickListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!mAllowAllFalse) {
                // Becomes true as soon as any entry at or after mStart is checked; entries before
                // mStart are ignored.
                boolean allChecked = false;
                for (int i = mStart; i < mIsChecked.length; i++) {
                    if (mIsChecked[i] == true) {
                        allChecked = true;
                        break;
                    }
                }
                if (allChecked) {
                    mCommond.excute(mItems, mIsChecked);
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.no_choice), 
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                mCommond.excute(mItems, mIsChecked);
            }
        }
    }
    
    public interface ICheckedCommond{
        public void excute(CharSequence[] items, boolean[] isChecked);
    }
    
    private class MultiChoiceDialogCheckedListener implements DialogInterface.OnMultiChoiceClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // which counts from the first shown item, so mStart is added to reach the caller's
            // index: mStart 2 with which 0 writes index 2.
            mIsChecked[mStart + which] = isChecked;
            if (!isChecked) {
                boolean allUnchecked = true;
                for (int i = mStart; i < mIsChecked.length; i++) {
                    if (mIsChecked[i] == true) {
                        allUnchecked = false;
                        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        break;
                    }
                }
                if (allUnchecked) {
                    Toast.makeText(mContext, mContext.getString(R.string.no_choice), 
                            Toast.LENGTH_SHORT).show();
                    // Confirm stays disabled while nothing is checked; checking any item enables
                    // it again.
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            } else {
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    }
}
