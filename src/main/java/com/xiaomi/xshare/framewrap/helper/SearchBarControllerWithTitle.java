/*
 * Builds the base search bar unchanged, then writes the given title into the bar's category text
 * view, so searchBarView must contain that view.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.view.View;
import android.widget.TextView;

import com.xiaomi.xshare.R;

public class SearchBarControllerWithTitle extends SearchBarController {

    public SearchBarControllerWithTitle(View searchBarView, View responseView, String title, String pref,
            Command command) {
        super(searchBarView, responseView, pref, command);
        TextView textview = (TextView)searchBarView.findViewById(R.id.search_category);
        textview.setText(title);
    }
}
