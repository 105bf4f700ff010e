/*
 * Holds what getSongCategoryList returns, one item per category of a provider.
 */
package com.xiaomi.common2.musicsearch;

import java.util.ArrayList;

/**
 * A provider's song categories (top lists), filled by XmlParserSongCategoryList.
 */
public class MusicInfoSongCategoryList {
    /**
     * Starts empty rather than null, so callers can iterate it without a check.
     */
    public ArrayList<SongCategoryItem> SongCategories = new ArrayList<SongCategoryItem>();

    public static class SongCategoryItem {
        public String Provider;
        public String Name;
        public String RawId;
        public String SongListUrl;
        public int Count;
        public boolean IsNew;
    }
}
