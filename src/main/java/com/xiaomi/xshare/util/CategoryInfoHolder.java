/*
 * Holds category data parsed from a server JSON reply in one process-wide instance, created by the
 * static initializer and reached through instance(). execute() replaces the whole map, and
 * getCategory() looks up the sub-category list for one top-level type.
 */
package com.xiaomi.xshare.util;

import com.xiaomi.xshare.network.BufferedArrayProvider;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryInfoHolder{
    private static final String TAG = "com.xiaomi.xshare.activity.CategoryInfoHolder";

	protected BufferedArrayProvider<String> mCategoryNameListProvider;

    private ConcurrentHashMap<String, ArrayList<SubCategoryInfo>> mCategoryInfoMaps;

    public static class SubCategoryInfo{
    	public SubCategoryInfo(String _name, int _num){
    		name = _name;
    		num = _num;
    	}
    	public String name;  // category name
    	public int num;      // its wallpaper number
    }


    private static CategoryInfoHolder sInstance;
	
	private CategoryInfoHolder(){
        mCategoryInfoMaps = new ConcurrentHashMap<String, ArrayList<SubCategoryInfo>>();
	}

    /**
     * Clears the map first, so no entry from an earlier reply survives. If a key such as data,
     * category, category_num or type is missing, the JSONException escapes after the clear and
     * leaves only the entries parsed so far.
     */
    public void execute(JSONObject src) throws JSONException {
        mCategoryInfoMaps.clear();

        JSONArray categoryList = src.getJSONArray("data");
        int categoryLength = categoryList.length();
        for (int remoteCategoryIndex = 0; remoteCategoryIndex < categoryLength; remoteCategoryIndex++) {
            // Null slots in the data array are skipped rather than failing the parse.
            if (!categoryList.isNull(remoteCategoryIndex)) {
                JSONObject remoteCategoryInfo = categoryList.getJSONObject(remoteCategoryIndex);
                JSONArray subcategoryNameArr = remoteCategoryInfo.getJSONArray("category");
                JSONArray subcategoryNumArr = remoteCategoryInfo.getJSONArray("category_num");

                // only pair up as many entries as the shorter array holds
                int bound1 = subcategoryNameArr.length();
                int bound2 = subcategoryNumArr.length();
                bound1 = (bound1 > bound2) ? bound2 : bound1;

                ArrayList<SubCategoryInfo> subcategoryInfo = new ArrayList<SubCategoryInfo>();
                for (int i = 0; i < bound1; i++) {
                    String name = subcategoryNameArr.getString(i);
                    int num = subcategoryNumArr.getInt(i);
                    subcategoryInfo.add(new SubCategoryInfo(name, num));
                }

                // Keyed by the entry's type string; a later entry with the same type replaces an
                // earlier one. Example: names [a, b, c] with counts [5, 7] give two items, (a,5)
                // and (b,7).
                mCategoryInfoMaps.put(remoteCategoryInfo.getString("type"), subcategoryInfo);
            }
        }
    }

    /**
     * Returns null for a type absent from the latest reply. A null argument throws
     * NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    public ArrayList<SubCategoryInfo> getCategory(String categoryName){
        return mCategoryInfoMaps.get(categoryName);
    }

    public static CategoryInfoHolder instance() {
        return sInstance;
    }

    static {
        sInstance = new CategoryInfoHolder();
    }
}
