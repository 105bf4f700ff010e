/*
 * Shows a grid of pictures to choose from. Tapping a picture loads its bitmap from local storage,
 * sets it as the background of the view stored in the current frame's transfer info tag, records
 * the picture's path there and returns to the previous frame. The cancel icon returns without
 * changing anything. The constructor wires up both listeners and hides any open soft keyboard.
 * Before an item is clicked, the tag must already hold a
 * RegisterFrameWrap.SelectedAccountImageInfo, or the cast in the click handler throws
 * ClassCastException.
 */
package com.xiaomi.xshare.framewrap.register;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameImpl;

/**
 * Picture-picker frame; FrameImpl inflates the layout and finds the frame view, so mFrame is
 * usable as soon as the super constructor returns.
 */
public class RegisterPicturePickerFrameWrap extends FrameImpl {
    private static final int R_LAYOUT_ID_FRAME = R.layout.myshare_register_picture;
    private static final int R_FRAME_ID = R.id.register_picture_frame;
    private RegisterPictureAdapter mAdapter;
    private GridView mGridView;
    private ImageView mPictureSelectCancel;

    public RegisterPicturePickerFrameWrap(ActivityWithFrame activity) {
        super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID);
        // mFrame is already set here because the super constructor ran first, so these lookups
        // depend on the layout passed above.
        mGridView = (GridView) mFrame.findViewById(R.id.register_pictures);
        mAdapter = new RegisterPictureAdapter(mActivity);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, 
                    View view, int position, long id) {
                // The clicked position is used directly as an index into the adapter's photo list,
                // so the grid order must match the order of getPhotoes().
                RegisterPictureItem registerPictureItem = mAdapter.getPhotoes().get(position);
                // A null result means the picture could not be loaded locally; the background is
                // then left unchanged.
                Bitmap bm = RegisterPictureItemManager.tryGetBitmapLocally(mActivity, registerPictureItem);
                // The caller that opened this frame passes the target view and the path holder
                // through the transfer info tag; any other tag type throws ClassCastException
                // here.
                RegisterFrameWrap.SelectedAccountImageInfo imageInfoToBeUpdated = (RegisterFrameWrap.SelectedAccountImageInfo)mCurrentInfo.tag;
                if (bm!=null) {
                    imageInfoToBeUpdated.mView.setBackgroundDrawable(new BitmapDrawable(bm));
                }
                if (bm != null) {
                    imageInfoToBeUpdated.mView.setBackgroundDrawable(new BitmapDrawable(bm));
                }
                // The path is recorded even when the bitmap was null, so the caller gets the
                // chosen path in every case.
                imageInfoToBeUpdated.mImagePath = registerPictureItem.getPath();
                mActivity.returnToPreviousFrame();
            }
        });
        mPictureSelectCancel = (ImageView) mFrame.findViewById(R.id.picture_select_cancel);
        mPictureSelectCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mActivity.returnToPreviousFrame();
            }
        });
        
        // HIDE_NOT_ALWAYS hides the keyboard only if the user did not explicitly force it open;
        // nothing is done when no view has focus.
        InputMethodManager imm = 
            (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = mActivity.getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }
}
