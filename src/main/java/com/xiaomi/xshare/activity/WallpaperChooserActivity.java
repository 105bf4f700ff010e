/*
 * Lets the user browse downloaded wallpaper images and set one as the system wallpaper. It finds
 * them by querying MediaStore for image paths that contain the xshare wallpaper download folder.
 * onCreate fills mImages from that query, newest first, or shows an error screen when the SD card
 * is busy or nothing matches. It then wires a thumbnail Gallery, a set button and an auto-change
 * checkbox. Each Gallery selection cancels any unfinished WallpaperLoader and starts a new one,
 * which decodes a larger preview into mImageView off the main thread. The set button validates the
 * selected file's dimensions before writing it as the wallpaper. The checkbox registers or cancels
 * the auto-change alarm through AutoChangeWallpaperReceiver.
 */
package com.xiaomi.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.receiver.AutoChangeWallpaperReceiver;
import com.xiaomi.xshare.util.Global;
import com.xiaomi.xshare.util.XShareSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WallpaperChooserActivity extends Activity implements AdapterView.OnItemSelectedListener,
        View.OnClickListener {
    private static final String TAG = "com.xiaomi.xshare.activity.WallpaperChooser";
    /**
     * SQL LIKE pattern with % wildcards on both ends, so it matches any path containing
     * xshare_downloads/wallpaper/.
     */
    private static final String XSHARE_WALLPAPER_PATTERN = "%%xshare_downloads/wallpaper/%%";
    /**
     * Target size for Gallery thumbnails, passed to Global.decodeFile.
     */
    private static final int GALLERY_ITEM_HEIGHT = 120;
    private static final int GALLERY_ITEM_WIDTH = 144;

    /**
     * Smallest image accepted as a wallpaper; also the decode target for the preview.
     */
    private static final int MIN_WALLPAPER_WIDTH = 480;
    private static final int MIN_WALLPAPER_HEIGHT = 400;

    private Gallery mGallery;
    private ImageView mImageView;
    /**
     * Set just before the wallpaper is written so repeated taps do nothing; cleared again on
     * resume or when writing fails.
     */
    private boolean mIsWallpaperSet;

    /**
     * The preview decode still in progress, or null once it has been shown.
     */
    private WallpaperLoader mLoader;
    private TextView mTextViewError;
    private View mSettingBar;
    
    /**
     * File paths of the matching images, newest first; stays null if the query returns no cursor.
     */
    private ArrayList<String> mImages;

    private TextView mAutoChangeWallpaperTextView;
    private CheckBox mAutoChangeWallpaperCheckBox;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.wallpaper_chooser);

        mTextViewError = (TextView) findViewById(R.id.error_report);
        mImageView = (ImageView) findViewById(R.id.wallpaper);
        mGallery = (Gallery) findViewById(R.id.gallery);
        mSettingBar = findViewById(R.id.setting_bar);
        // On either error path no adapter or listeners are attached, and the checkbox fields stay
        // null.
        if (Helper.isSDCardBusy()) {
            reportError(R.string.setting_error_by_sdcard_busy);
        } else {
            findWallpapers();
            if (getWallpaperCount() <= 0) {
                reportError(R.string.setting_error_by_no_record);
            } else {
                mTextViewError.setVisibility(View.GONE);
                mGallery.setAdapter(new ImageAdapter(this));
                mGallery.setOnItemSelectedListener(this);
                mGallery.setCallbackDuringFling(false);

                findViewById(R.id.set).setOnClickListener(this);

                boolean isAutoChangeEnable = XShareSettings.getAutoChangeSwitchStatus(this);
                mAutoChangeWallpaperCheckBox = (CheckBox) findViewById(R.id.autochange_wallpaper_switch);
                // The checked state is applied before the listener is attached, so restoring the
                // saved setting neither shows a toast nor touches alarms.
                mAutoChangeWallpaperCheckBox.setChecked(isAutoChangeEnable);
                mAutoChangeWallpaperCheckBox.setOnCheckedChangeListener(new OnAutoChangeWallpaperCheckedChangeListener());
                mAutoChangeWallpaperTextView = (TextView) findViewById(R.id.autochange_wallpaper_switch_text);
            }
        }
    }

    /**
     * Replaces the whole chooser UI with the message; the string may carry HTML markup, which
     * Html.fromHtml renders.
     */
    private void reportError(int repordId) {
        mImageView.setVisibility(View.GONE);
        mGallery.setVisibility(View.GONE);
        mSettingBar.setVisibility(View.GONE);
        mTextViewError.setVisibility(View.VISIBLE);
        mTextViewError.setText(Html.fromHtml(getString(repordId)));

        // Only the no-images error becomes clickable: it starts the com.xiaomi.xshare.LOADING
        // action and closes this screen.
        if (R.string.setting_error_by_no_record == repordId) {
            mTextViewError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("com.xiaomi.xshare.LOADING");
                    WallpaperChooserActivity.this.startActivity(intent);
                    WallpaperChooserActivity.this.finish();
                }
            });
        }
    }

    private void findWallpapers() {
        String[] PROJECT_IMAGE_PATH = {
                MediaStore.Images.Media.DATA,
        };
        /* Search images whose file path matches the xshare_downloads/wallpaper pattern */
        final String imageSelection = MediaStore.Images.ImageColumns.DATA + " LIKE '" + XSHARE_WALLPAPER_PATTERN + "'";
        Cursor cursor = null;
        Log.d(TAG, "query images sql:\n" + imageSelection);
        try {
            cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECT_IMAGE_PATH,
                    imageSelection, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor != null) {
                // Sized to the row count; only column 0, the DATA file path, is read from each
                // row.
                mImages = new ArrayList<String>(cursor.getCount());
                while (cursor.moveToNext()) {
                    mImages.add(cursor.getString(0));
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private int getWallpaperCount() {
        return (mImages == null ? 0 : mImages.size());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground allows another attempt to set a wallpaper.
        mIsWallpaperSet = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished preview decode so it does not go on to update views after
        // destruction.
        if (mLoader != null && mLoader.getStatus() != AsyncTask.Status.FINISHED) {
            mLoader.cancel(true);
            mLoader = null;
        }
    }

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (mLoader != null && mLoader.getStatus() != AsyncTask.Status.FINISHED) {
            // Uses the loader's own cancel(), which also flags the decode options, so a result
            // from the earlier selection is recycled rather than shown.
            mLoader.cancel();
        }
        // The cast is needed because execute returns the AsyncTask type.
        mLoader = (WallpaperLoader) new WallpaperLoader().execute(mImages.get(position));
    }

    /**
     * Reads only the image bounds first, so no pixels are allocated. For example, 480x400 is
     * accepted, while 479x800 or an unreadable file (bounds -1) gets the bad_wallpaper message.
     */
    private void selectWallpaper(int position) {
        if (mIsWallpaperSet) {
            return;
        }
        try {
            BitmapFactory.Options bitmapOptionsCache = new BitmapFactory.Options();
            bitmapOptionsCache.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mImages.get(position), bitmapOptionsCache);
            if (bitmapOptionsCache.outWidth >= MIN_WALLPAPER_WIDTH &&
                    bitmapOptionsCache.outHeight >= MIN_WALLPAPER_HEIGHT) {
                mIsWallpaperSet = true;
                // The stream is closed in finally whether or not setWallpaper succeeds; success
                // then returns RESULT_OK and closes the chooser.
                FileInputStream fis = new FileInputStream(mImages.get(position));
                try {
                    setWallpaper(fis);
                } finally {
                    fis.close();
                }
                this.setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, R.string.bad_wallpaper, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to set wallpaper: " + e);
            // Clearing the guard after an I/O failure lets the user try again.
            mIsWallpaperSet = false;
            Toast.makeText(this, R.string.set_wall_paper_fail, Toast.LENGTH_SHORT).show();
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Items are identified only by position; each getView decodes that position's thumbnail from
     * mImages.
     */
    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        ImageAdapter(WallpaperChooserActivity context) {
            mLayoutInflater = context.getLayoutInflater();
        }

        public int getCount() {
            return mImages.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image;
            if (convertView == null) {
                image = (ImageView) mLayoutInflater.inflate(R.layout.wallpaper_chooser_item, parent, false);
            } else {
                image = (ImageView) convertView;
                // A reused view's old bitmap is recycled before a new thumbnail replaces it.
                Global.recycleBitmapOfImageView(image);
            }
            try {
                Bitmap bm = Global.decodeFile(mImages.get(position), GALLERY_ITEM_WIDTH, GALLERY_ITEM_HEIGHT);
                if (bm != null) {
                    Drawable drawable = new BitmapDrawable(bm);
                    image.setImageDrawable(drawable);
                    drawable.setDither(true);
                    return image;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when decoding returns null or throws, so a recycled view never keeps a stale
            // thumbnail.
            image.setImageBitmap(null);
            return image;
        }
    }

    public void onClick(View v) {
        // Acts on whichever item the Gallery currently has selected, not on the one last clicked.
        selectWallpaper(mGallery.getSelectedItemPosition());
    }

    class WallpaperLoader extends AsyncTask<String, Void, Bitmap> {
        /**
         * Holds the decode-cancel flag that onPostExecute checks through mCancel.
         */
        BitmapFactory.Options mOptions;

        WallpaperLoader() {
            mOptions = new BitmapFactory.Options();
            mOptions.inDither = false;
            mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        protected Bitmap doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                return Global.decodeFile(params[0], MIN_WALLPAPER_WIDTH,
                        MIN_WALLPAPER_HEIGHT);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            // Results of cancelled tasks are recycled at once because they will never be
            // displayed.
            if (isCancelled() || mOptions.mCancel) {
                if (b != null) {
                    b.recycle();
                }
                return;
            }

            // The previous preview bitmap is recycled before the new one replaces it.
            Global.recycleBitmapOfImageView(mImageView);
            ImageView view = mImageView;
            view.setImageBitmap(b);

            // Filtering and dithering smooth the scaled preview.
            if (b != null) {
                Drawable drawable = view.getDrawable();
                drawable.setFilterBitmap(true);
                drawable.setDither(true);
                view.postInvalidate();
            }
            // Clearing the reference lets the next selection and onDestroy treat no task as
            // running.
            mLoader = null;
        }

        /**
         * Raises the decode cancel flag first, then cancels the task with interruption allowed.
         */
        void cancel() {
            mOptions.requestCancelDecode();
            super.cancel(true);
        }
    }

    private void setAutoChangeWallpaper() {
        boolean isChecked = mAutoChangeWallpaperCheckBox.isChecked();
        // Any existing alarm is cancelled before a new one is registered with the saved settings,
        // so only one stays active.
        if (isChecked) {
            // remove all alarms previously set and register a new one.
            if (AutoChangeWallpaperReceiver.hasRegisterAlarm(WallpaperChooserActivity.this)) {
                AutoChangeWallpaperReceiver.cancelAlarm(WallpaperChooserActivity.this);
            }
            AutoChangeWallpaperReceiver.WallpaperChangeSettings setting = AutoChangeWallpaperReceiver.getAutoChangeSettings(WallpaperChooserActivity.this);
            AutoChangeWallpaperReceiver.registerAlarm(WallpaperChooserActivity.this, setting);
        } else {
            AutoChangeWallpaperReceiver.cancelAlarm(WallpaperChooserActivity.this);
        }
    }

    private class OnAutoChangeWallpaperCheckedChangeListener implements
            CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int color;
            int hintId;
            if (isChecked) {
                color = Color.WHITE;
                hintId = R.string.autochange_wallpaper_start;
            } else {
                color = Color.GRAY;
                hintId = R.string.autochange_wallpaper_close;
            }
            mAutoChangeWallpaperTextView.setTextColor(color);
            Toast.makeText(WallpaperChooserActivity.this, hintId, Toast.LENGTH_SHORT).show();
            setAutoChangeWallpaper();
        }
    }
}
