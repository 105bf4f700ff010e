package com.xiaomi.xshare.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * A dialog that shows the names in a grid with one of them marked. Tapping a name closes the
 * dialog and passes the tap on to the caller's listener.
 */
public class SingleChoiceGridViewDialog {

    private static final int NUM_COLUMNS = 3;

    private SingleChoiceGridViewDialog() {
    }

    /**
     * checkedItem is the index marked when the dialog opens; an index outside the list marks
     * nothing.
     */
    public static Dialog create(Context context, ArrayList<String> items, int checkedItem,
            String title, final AdapterView.OnItemClickListener listener) {
        GridView gridView = new GridView(context);
        gridView.setNumColumns(NUM_COLUMNS);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, items));
        if (checkedItem >= 0 && checkedItem < items.size()) {
            gridView.setItemChecked(checkedItem, true);
        }

        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
                .setView(gridView).create();
        // The caller's listener does not close the dialog, so it is dismissed here first.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        return dialog;
    }
}
