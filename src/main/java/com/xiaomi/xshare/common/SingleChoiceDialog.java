package com.xiaomi.xshare.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.xiaomi.xshare.R;

/**
 * Single-choice sibling of MultiChoiceDialog: a tap marks one item, and confirm passes the items
 * and the marked index to the callback.
 */
public class SingleChoiceDialog {

    private CharSequence[] mItems;
    // index of the marked item, -1 while none is marked
    private int mCheckedItem;
    private int mResTitle;
    private Context mContext;
    // callback invoked with the items and the marked index on confirm
    private ICheckedCommond mCommond;

    /**
     * checkedItem is the index marked when the dialog opens, or -1 for none.
     */
    public SingleChoiceDialog(CharSequence[] items, ICheckedCommond commond, Context context, int checkedItem, int resTitle) {
        mItems = items;
        mCommond = commond;
        mContext = context;
        mCheckedItem = checkedItem;
        mResTitle = resTitle;
    }

    public void show() {
        new AlertDialog.Builder(mContext).setTitle(mResTitle)
                .setSingleChoiceItems(mItems, mCheckedItem, new SingleChoiceDialogCheckedListener())
                .setPositiveButton(R.string.confirm, new SingleChoiceDialogOKClickListener())
                .setNegativeButton(R.string.cancel, null).show();
    }

    private class SingleChoiceDialogOKClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With nothing marked, a toast is shown and the dialog closes without calling the
            // callback.
            if (mCheckedItem >= 0) {
                mCommond.excute(mItems, mCheckedItem);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.no_choice),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public interface ICheckedCommond {
        public void excute(CharSequence[] items, int which);
    }

    private class SingleChoiceDialogCheckedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mCheckedItem = which;
        }
    }
}
