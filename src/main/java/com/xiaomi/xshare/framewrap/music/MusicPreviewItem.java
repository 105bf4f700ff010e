/*
 * Binds the state of one music preview row to its views. It inflates or reuses the row, fills in
 * its name and info text, and switches the visibility, images, tags and click listeners of the
 * play image, favourite/delete image, download text, two progress bars and select checkbox. The
 * class keeps no per-row state, so the caller picks the setViewStatus method that matches the
 * row's current state. resetViewStatus returns a row to its normal-mode baseline, and
 * resetViewStatusInSelectMode lays it out for select mode from a STATUS_ code. Several methods
 * pass the row's view ids to RingPreviewController.reset.
 */
package com.xiaomi.xshare.framewrap.music;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.MediaPlayerObserver;

public class MusicPreviewItem {
    /**
     * Status codes read only by resetViewStatusInSelectMode. Any other value reaches its default
     * branch, which hides the progress bars and favourite image but leaves the download text and
     * checkbox as they were.
     */
    public final static int STATUS_NO_DOWNLOAD = 0;
    public final static int STATUS_DOWNLOADING = 1;
    public final static int STATUS_DOWNLOADED = 2;

    private final static int R_LAYOUT_ID = R.layout.music_preview_item;
    private final static int R_VIEW_ID = R.id.music_preview_item_id;

    /**
     * A convertView is reused only when its id equals R_VIEW_ID, so a recycled row from another
     * layout is replaced. Passing 0 for R_Layout selects the default music_preview_item layout.
     */
    public View getView(Context context, View convertView, ViewGroup parent, int R_Layout) {
        View ret = convertView;
        if (R_Layout == 0) R_Layout = R_LAYOUT_ID;
        if (ret == null || ret.getId() != R_VIEW_ID) {
            // attachToRoot is false, so the parent's layout params apply but adding the row is
            // left to the ListView.
            ret = LayoutInflater.from(context).inflate(R_Layout, parent, false);
        }
        return ret;
    }

    public void setTagIdentify(View view, String key) {
        view.setTag(key);
    }

    public void setViewBaseInfo(View view, String name, String info) {
        TextView authorTextView = (TextView) view.findViewById(R.id.ring_author);
        authorTextView.setText(info);

        TextView nameTextView = (TextView) view.findViewById(R.id.ring_name);
        // The SPANNABLE buffer type lets spans be applied to the name text after it is set.
        nameTextView.setText(name, TextView.BufferType.SPANNABLE);
    }

    /**
     * When previewUrlNotSet is true, the play image is removed from layout and keeps its old tag
     * and listener. Otherwise the row position is stored as its tag, so one shared listener can
     * read which row was tapped.
     */
    public void setViewPlayImageInfo(View view, int pos, View.OnClickListener onClickListener, boolean previewUrlNotSet) {
        ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);
        if (previewUrlNotSet) {
            imageViewPlay.setVisibility(View.GONE);
        } else {
            imageViewPlay.setVisibility(View.VISIBLE);
            imageViewPlay.setTag(pos);
            imageViewPlay.setOnClickListener(onClickListener);
        }
    }

    public void setViewStatusPlayingAndNoDownload(View view, View.OnClickListener onClickListener, MediaPlayerObserver.RingPreviewController ringPreviewController) {
        TextView textViewStatus = (TextView) view.findViewById(R.id.ring_download);
        textViewStatus.setOnClickListener(onClickListener);

        setDownloadGoTextViewStyle(textViewStatus);
        textViewStatus.setText(R.string.download);

        // Passes the play, favourite, download and prepare-progress ids with a false flag. The
        // downloaded and start-download variants pass 0 for the favourite and download ids
        // instead.
        ringPreviewController.reset(R.id.ring_image, R.id.ring_store_or_delete, R.id.ring_download, R.id.preview_prepare_progress, false);
    }

    /**
     * Shows the unfavorite drawable because the item is already a favourite.
     * setViewStatusUnfavorite and setViewStatusDownloaded differ from this only in the drawable.
     * All three reset the play image to music_play with background colour 0, which is fully
     * transparent.
     */
    public void setViewStatusFavorited(View view, View.OnClickListener onClickListener, Object tag) {
        ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);
        imageViewFavorite.setImageResource(R.drawable.unfavorite);
        imageViewFavorite.setOnClickListener(onClickListener);
        imageViewFavorite.setTag(tag);
        imageViewFavorite.setVisibility(View.VISIBLE);

        ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);
        imageViewPlay.setImageResource(R.drawable.music_play);
        imageViewPlay.setBackgroundColor(0);
    }

    public void setViewStatusUnfavorite(View view, View.OnClickListener onClickListener, Object tag) {
        ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);
        imageViewFavorite.setImageResource(R.drawable.favorite);
        imageViewFavorite.setOnClickListener(onClickListener);
        imageViewFavorite.setVisibility(View.VISIBLE);
        imageViewFavorite.setTag(tag);

        ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);
        imageViewPlay.setImageResource(R.drawable.music_play);
        imageViewPlay.setBackgroundColor(0);
    }

    public void setViewStatusDownloaded(View view, View.OnClickListener onClickListener, Object tag) {
        ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);
        imageViewFavorite.setImageResource(R.drawable.content_delete);
        imageViewFavorite.setOnClickListener(onClickListener);
        imageViewFavorite.setVisibility(View.VISIBLE);
        imageViewFavorite.setTag(tag);

        ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);
        imageViewPlay.setImageResource(R.drawable.music_play);
        imageViewPlay.setBackgroundColor(0);
    }

    /**
     * Swaps the favourite image for the download progress bar and leaves the play image untouched.
     * GONE lets the progress bar take the freed space.
     */
    public void setViewStatusPlayingAndDownloading(View view) {
        ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);
        ProgressBar progressBarPerformance = (ProgressBar) view.findViewById(R.id.preview_download_progress);
        imageViewFavorite.setVisibility(View.GONE);
        progressBarPerformance.setVisibility(View.VISIBLE);
    }

    public void setViewStatusPlayingAndDownloaded(View view, MediaPlayerObserver.RingPreviewController ringPreviewController) {
        ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);
        // The image stays visible, but clearing its listener means taps on it do nothing in this
        // state.
        imageViewFavorite.setOnClickListener(null);
        imageViewFavorite.setVisibility(View.VISIBLE);

        ringPreviewController.reset(R.id.ring_image, 0, 0, R.id.preview_prepare_progress, false);
    }

    public void setViewStatusDownloading(View view) {
        ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);
        // INVISIBLE, unlike GONE, keeps the image's space in the layout, so the row does not shift
        // while the progress bar shows.
        imageViewFavorite.setVisibility(View.INVISIBLE);

        ProgressBar progressBarPerformance = (ProgressBar) view.findViewById(R.id.preview_download_progress);
        progressBarPerformance.setVisibility(View.VISIBLE);

        ImageView imageViewPlay = (ImageView) view.findViewById(R.id.ring_image);
        imageViewPlay.setImageResource(R.drawable.music_play);
        imageViewPlay.setBackgroundColor(0);
    }

    public void setViewStatusStartDownload(View view, MediaPlayerObserver.RingPreviewController ringPreviewController) {
        TextView textViewStatus = (TextView) view.findViewById(R.id.ring_download);
        textViewStatus.setVisibility(View.GONE);
        ProgressBar progressBarPerformance = (ProgressBar) view.findViewById(R.id.preview_download_progress);
        progressBarPerformance.setVisibility(View.VISIBLE);

        ringPreviewController.reset(R.id.ring_image, 0, 0, R.id.preview_prepare_progress, true);
        // Only this normal-mode variant turns off reset-after-play.
        // setViewStatusStartDownloadInSelectMode makes the same reset call without it.
        ringPreviewController.setResetAfterPlay(false);
    }

    /**
     * Restores the normal-mode baseline. A downloaded item gets the delete drawable even if it is
     * also a favourite, because hasDownload is checked first. The download text is styled and
     * labelled before it is hidden, so a later VISIBLE shows the button form. The select checkbox
     * is hidden because it belongs to select mode.
     */
    public void resetViewStatus(View view, String previewUrl) {
        TextView textViewStatus = (TextView) view.findViewById(R.id.ring_download);
        ProgressBar progressBarPerformance = (ProgressBar) view.findViewById(R.id.preview_download_progress);
        ProgressBar progressBarPrepare = (ProgressBar) view.findViewById(R.id.preview_prepare_progress);

        ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.ring_store_or_delete);
        imageViewFavorite.setVisibility(View.VISIBLE);
        if (FavouriteUtil.hasDownload(previewUrl)) {
            imageViewFavorite.setImageResource(R.drawable.content_delete_selector);
        } else if (FavouriteUtil.hasFavorite(previewUrl)) {
            imageViewFavorite.setImageResource(R.drawable.unfavorite);
        } else {
            imageViewFavorite.setImageResource(R.drawable.favorite);
        }

        progressBarPrepare.setVisibility(View.GONE);
        progressBarPerformance.setVisibility(View.GONE);
        setDownloadGoTextViewStyle(textViewStatus);
        textViewStatus.setText(R.string.download);
        textViewStatus.setVisibility(View.GONE);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.ring_select_checkbox);
        checkBox.setVisibility(View.GONE);
    }

    /**
     * Hides the progress bars and favourite image. A not-downloaded item then gets an enabled
     * checkbox. Downloading or downloaded items instead get a plain grey status label and no
     * checkbox, so they cannot be selected.
     */
    public void resetViewStatusInSelectMode(View view, int status, int position) {
        view.findViewById(R.id.preview_download_progress).setVisibility(View.GONE);
        view.findViewById(R.id.preview_prepare_progress).setVisibility(View.GONE);
        view.findViewById(R.id.ring_store_or_delete).setVisibility(View.GONE);
        TextView textViewStatus = (TextView) view.findViewById(R.id.ring_download);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.ring_select_checkbox);
        switch (status) {
            case STATUS_NO_DOWNLOAD: {
                textViewStatus.setVisibility(View.GONE);
                checkBox.setEnabled(true);
                checkBox.setVisibility(View.VISIBLE);
                break;
            }
            case STATUS_DOWNLOADING: {
                textViewStatus.setVisibility(View.VISIBLE);
                setDownloadStatusTextViewStyle(textViewStatus);
                checkBox.setVisibility(View.GONE);
                textViewStatus.setText(R.string.downloading_in_progress);
                break;
            }
            case STATUS_DOWNLOADED: {
                textViewStatus.setVisibility(View.VISIBLE);
                setDownloadStatusTextViewStyle(textViewStatus);
                textViewStatus.setText(R.string.has_downloaded);
                checkBox.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Button look for the download action: green background, white centred 18sp text.
     */
    private void setDownloadGoTextViewStyle(TextView textViewStatus) {
        textViewStatus.setBackgroundResource(R.drawable.green_button);
        textViewStatus.setTextColor(Color.WHITE);
        textViewStatus.setTextSize(18F);
        textViewStatus.setGravity(Gravity.CENTER);
    }

    /**
     * Plain label look for status text: transparent background, grey 14sp text aligned right and
     * vertically centred. It replaces the button style set by setDownloadGoTextViewStyle.
     */
    private void setDownloadStatusTextViewStyle(TextView textViewStatus) {
        textViewStatus.setBackgroundColor(0);
        textViewStatus.setTextColor(Color.GRAY);
        textViewStatus.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        textViewStatus.setTextSize(14F);
    }

    public void setViewStatusInSelectMode(View view, boolean checked) {
        CheckBox checkBoxStatus = (CheckBox) view.findViewById(R.id.ring_select_checkbox);
        checkBoxStatus.setChecked(checked);
    }

    public void setViewStatusStartDownloadInSelectMode(View view, MediaPlayerObserver.RingPreviewController ringPreviewController) {
        TextView textViewStatus = (TextView) view.findViewById(R.id.ring_download);
        textViewStatus.setVisibility(View.GONE);
        ProgressBar progressBarPerformance = (ProgressBar) view.findViewById(R.id.preview_download_progress);
        progressBarPerformance.setVisibility(View.VISIBLE);

        ringPreviewController.reset(R.id.ring_image, 0, 0, R.id.preview_prepare_progress, true);
    }
}
