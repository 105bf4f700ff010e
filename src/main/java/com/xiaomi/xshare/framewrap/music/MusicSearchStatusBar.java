/*
 * Builds and updates a single status row shown inside a song list while results load.
 * getSearchStatusBar reuses a recycled view when its tag marks it as this row, and inflates a
 * fresh one otherwise, so an adapter can pass any convertView. The four setLoading methods switch
 * the same child views among four states: in progress, success with a message, success with no
 * match, and failure with a retry button. Each setter sets the visibility of all the children it
 * touches, so the row shows the right state whatever it showed before it was reused.
 */
package com.xiaomi.xshare.framewrap.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.xshare.R;

public class MusicSearchStatusBar {
    /**
     * Status codes for a song list load. The setters below do not read these constants; callers
     * map a code to the matching setter.
     */
    public final static int LoadingSongList_Status_Failed = -1;
    public final static int LoadingSongList_Status_Running = 0;
    public final static int LoadingSongList_Status_Success = 1;
    public final static int LoadingSongList_Status_Success_NotMatch = 2;

    /**
     * This marker string is stored as the view tag so the row can be recognised among recycled
     * list views.
     */
    private final static String MUSIC_SEARCH_STATUS_BAR_TAG = "com.xiaomi.xhsare.framewrap.MusicSearchStatusBar";
    private final static int R_LAYOUT_ID = R.layout.music_search_loading_status_bar;
    
    public View getSearchStatusBar(Context context, View convertView, ViewGroup parent) {
        View view = convertView;
        // A null convertView, or one from another row type, fails the tag check. A new row is then
        // inflated with attachToRoot false, leaving the list to attach it.
        if (!isMusicSearchStatusBar(view)) {
            view = LayoutInflater.from(context).inflate(R_LAYOUT_ID, parent, false);
            view.setTag(MUSIC_SEARCH_STATUS_BAR_TAG);
        }
        return view;
    }
    
    /**
     * Shows the progress bar and the in-progress text, and hides the error indicator and the retry
     * button.
     */
    public void setLoadingInProgress(View searchStatusBar) {
        searchStatusBar.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.VISIBLE);
        searchStatusBar.findViewById(R.id.listview_item_error_indicator).setVisibility(View.GONE);
        TextView statusText = (TextView)searchStatusBar.findViewById(R.id.listview_item_loading_result);
        statusText.setText(R.string.downloading_in_progress);
        Button mButtonRetry = (Button)searchStatusBar.findViewById(R.id.listview_item_loading_result_action_button);
        mButtonRetry.setVisibility(View.GONE);
    }
    
    /**
     * The message is shown as given, while the other states use fixed string resources.
     */
    public void setLoadingSuccess(View searchStatusBar, String message) {
        searchStatusBar.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.GONE);
        searchStatusBar.findViewById(R.id.listview_item_error_indicator).setVisibility(View.GONE);
        TextView statusText = (TextView)searchStatusBar.findViewById(R.id.listview_item_loading_result);
        statusText.setText(message);
        Button mButtonRetry = (Button)searchStatusBar.findViewById(R.id.listview_item_loading_result_action_button);
        mButtonRetry.setVisibility(View.GONE);
    }
    
    public void setLoadingSuccessNoMatch(View searchStatusBar) {
        searchStatusBar.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.GONE);
        searchStatusBar.findViewById(R.id.listview_item_error_indicator).setVisibility(View.GONE);
        TextView statusText = (TextView)searchStatusBar.findViewById(R.id.listview_item_loading_result);
        statusText.setText(R.string.search_no_song_found);
        Button mButtonRetry = (Button)searchStatusBar.findViewById(R.id.listview_item_loading_result_action_button);
        mButtonRetry.setVisibility(View.GONE);
    }
    
    /**
     * This is the only state that shows the error indicator and the retry button. The listener
     * replaces any listener set earlier. The other states only hide the button, so the listener
     * stays attached while the button is hidden.
     */
    public void setLoadingFailed(View searchStatusBar, View.OnClickListener mRetryButtonClickListener) {
        searchStatusBar.findViewById(R.id.listview_item_loading_progressbar).setVisibility(View.GONE);
        searchStatusBar.findViewById(R.id.listview_item_error_indicator).setVisibility(View.VISIBLE);
        TextView statusText = (TextView)searchStatusBar.findViewById(R.id.listview_item_loading_result);
        statusText.setText(R.string.downloading_music_failed);
        Button mButtonRetry = (Button)searchStatusBar.findViewById(R.id.listview_item_loading_result_action_button);
        mButtonRetry.setVisibility(View.VISIBLE);
        mButtonRetry.setOnClickListener(mRetryButtonClickListener);
    }
    
    /**
     * Returns true only when the view's tag is a String equal to the marker. A null view, or a
     * view with any other tag, returns false.
     */
    private boolean isMusicSearchStatusBar(View view) {
        if (view == null) {
            return false;
        } else {
            Object tag = view.getTag();
            if (tag != null && tag instanceof String) {
                String tagString = (String)tag;
                return tagString != null && tagString.equals(MUSIC_SEARCH_STATUS_BAR_TAG);
            } else {
                return false;
            }
        }
    }
}
