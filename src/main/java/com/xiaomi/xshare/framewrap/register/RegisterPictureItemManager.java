/*
 * Static registry of the built-in avatar pictures. A static block fills an ordered list of 21
 * items, "default" and "photo_1" to "photo_20", and a map from each path to its drawable id.
 * getLocalRegisterPictureItems hands out a copy of the list, optionally without the placeholder.
 * tryGetBitmapLocally decodes a picture through the map and caches the bitmap on the item. Because
 * the copies hold the same item objects, a bitmap decoded for one caller is reused by every other
 * caller.
 */
package com.xiaomi.xshare.framewrap.register;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.xiaomi.xshare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegisterPictureItemManager {

    /**
     * List order is the order in which the pictures appear in the grid.
     */
    private static final List<RegisterPictureItem> mResourcePhotoes = new ArrayList<RegisterPictureItem>();
    /**
     * Keys must match item paths. A path with no entry makes the lookup null, and unboxing that
     * null for decodeResource throws NullPointerException.
     */
    private static final HashMap<String, Integer> mPhotoResourceMap = new HashMap<String, Integer>();
    public static final RegisterPictureItem default_register_photo;
    static {
    	//add the resource key value
    	mResourcePhotoes.add(new RegisterPictureItem("default"));
    	mPhotoResourceMap.put("default", R.drawable.default_head_picture);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_1"));
    	mPhotoResourceMap.put("photo_1", R.drawable.photo_1);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_2"));
    	mPhotoResourceMap.put("photo_2", R.drawable.photo_2);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_3"));
    	mPhotoResourceMap.put("photo_3", R.drawable.photo_3);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_4"));
    	mPhotoResourceMap.put("photo_4", R.drawable.photo_4);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_5"));
    	mPhotoResourceMap.put("photo_5", R.drawable.photo_5);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_6"));
    	mPhotoResourceMap.put("photo_6", R.drawable.photo_6);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_7"));
    	mPhotoResourceMap.put("photo_7", R.drawable.photo_7);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_8"));
    	mPhotoResourceMap.put("photo_8", R.drawable.photo_8);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_9"));
    	mPhotoResourceMap.put("photo_9", R.drawable.photo_9);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_10"));
    	mPhotoResourceMap.put("photo_10", R.drawable.photo_10);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_11"));
    	mPhotoResourceMap.put("photo_11", R.drawable.photo_11);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_12"));
    	mPhotoResourceMap.put("photo_12", R.drawable.photo_12);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_13"));
    	mPhotoResourceMap.put("photo_13", R.drawable.photo_13);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_14"));
    	mPhotoResourceMap.put("photo_14", R.drawable.photo_14);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_15"));
    	mPhotoResourceMap.put("photo_15", R.drawable.photo_15);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_16"));
    	mPhotoResourceMap.put("photo_16", R.drawable.photo_16);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_17"));
    	mPhotoResourceMap.put("photo_17", R.drawable.photo_17);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_18"));
    	mPhotoResourceMap.put("photo_18", R.drawable.photo_18);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_19"));
    	mPhotoResourceMap.put("photo_19", R.drawable.photo_19);
    	mResourcePhotoes.add(new RegisterPictureItem("photo_20"));
    	mPhotoResourceMap.put("photo_20", R.drawable.photo_20);
    	
        // A separate instance from the list's first entry; it still matches that entry because
        // equals compares the prefixed path.
        default_register_photo = new RegisterPictureItem("default");
    }

    /**
     * Get all the local register picture items
     * @param context The current active context
     * @param excludePlaceholder True to exclude the default placeholder image
     * @return List of RegisterPictureItem objects
     */
    
    public static List<RegisterPictureItem> getLocalRegisterPictureItems(Context context, boolean excludePlaceholder) {
        // The list is copied so removals do not change the static list; the items inside are
        // shared, not copied.
        ArrayList<RegisterPictureItem> result = new ArrayList<RegisterPictureItem>(mResourcePhotoes);
        if (excludePlaceholder) {
            // Only the first match is removed, so with excludePlaceholder true the result holds 20
            // items.
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).equals(default_register_photo)) {
                    result.remove(i);
                    break;
                }
            }
        }
        return result;
    }

    public static Bitmap tryGetBitmapLocally(Context context, RegisterPictureItem photo) {
        // Null arguments are rejected with IllegalArgumentException instead of failing later.
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (photo == null) {
            throw new IllegalArgumentException("photo");
        }
        Bitmap bm = null;
        if (photo.getCachedBitmap() != null) {
            bm = photo.getCachedBitmap();
        } else {
            bm = BitmapFactory.decodeResource(context.getResources(), mPhotoResourceMap.get(photo.getPath()));
            // Only a successful decode is cached, so a null result is decoded again on the next
            // call.
            if (bm != null) {
                photo.setCachedBitmap(bm);
            }
        }
        return bm;
    }
}
