/*
 * Grid adapter over the built-in avatar pictures, with the placeholder excluded. Each cell shows
 * the picture's bitmap, or the default head picture if none decodes, plus an overlay that marks
 * the one preview index. Changing the preview index redraws the grid only when the index actually
 * changes.
 */
package com.xiaomi.xshare.framewrap.register;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.xshare.R;

import java.util.List;

public class RegisterPictureAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * -1 means no cell is highlighted.
     */
    private int mPreviewItemIndex;
    private List<RegisterPictureItem> mPhotoes;
    private LayoutInflater mLayoutInflater;
    
    public boolean mNoMorePhoto = false;
    public int mNextPageIndex = 1;

    public RegisterPictureAdapter(Context c) {
        this.mContext = c;
        mPreviewItemIndex = -1;
        // Passing true drops the placeholder, so the grid lists only the numbered photos.
        mPhotoes = RegisterPictureItemManager.getLocalRegisterPictureItems(c, true);
        mLayoutInflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return mPhotoes.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are reached through getPhotoes() by position, not through getItem or getItemId.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is; otherwise a new one is inflated with no parent.
        FrameLayout fl = (FrameLayout) convertView;
        if (fl == null) {
            fl = (FrameLayout) mLayoutInflater.inflate(R.layout.register_picture_grid_item, null);
        }
        
        ImageView imageView = (ImageView) fl.findViewById(R.id.register_picture_grid_content);
        // Uses the item's cached bitmap or decodes it once; a null result falls back to the
        // default picture.
        Bitmap bm = RegisterPictureItemManager.tryGetBitmapLocally(mContext, mPhotoes.get(position));
        if (bm != null) {
            imageView.setImageBitmap(bm);
        } else {
            imageView.setImageResource(R.drawable.default_head_picture);
        }
        ImageView selectedImageView = (ImageView) fl.findViewById(R.id.grid_image_grid_selection);
        if (position == mPreviewItemIndex) {
            selectedImageView.setImageResource(R.drawable.gridview_item_selected);
        } else {
        	selectedImageView.setImageResource(R.drawable.gridview_item_non_selected);
        }
        return fl;
    }

    /**
     * The grid is notified only on a real change, so setting the same index twice does not redraw.
     */
    public void setPreviewItemIndex(int index) {
        if (index != mPreviewItemIndex) {
            mPreviewItemIndex = index;
            this.notifyDataSetChanged();
        }
    }

    public final List<RegisterPictureItem> getPhotoes() {
        return mPhotoes;
    }
}
