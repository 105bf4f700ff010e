/*
 * Wraps a song category list and treats a null list or an empty one as unusable, with size 0.
 * Another wrapper's categories can be interleaved into it. get does no usability check.
 */
package com.xiaomi.xshare.framewrap.music;

import com.xiaomi.common2.musicsearch.MusicInfoSongCategoryList;

public class MusicRecordCategory {

    private MusicInfoSongCategoryList mList;
    
    public MusicRecordCategory(MusicInfoSongCategoryList list) {
        mList = list;
    }

    public boolean isUsable() {
        return mList != null && mList.SongCategories != null 
                && !mList.SongCategories.isEmpty();
    }

    public int size() {
        if (isUsable()) {
            return mList.SongCategories.size();
        } else {
            return 0;
        }
    }

    public MusicInfoSongCategoryList.SongCategoryItem get(int pos) {
        return mList.SongCategories.get(pos);
    }

    /**
     * Alternates entries and then appends the longer list's remainder: own [A,B,C] with other [x]
     * gives [A,x,B,C]. If this list is unusable, it adopts the other's list object as is.
     */
    public void mixAll(MusicRecordCategory otherMusicRecords) {
        if (!otherMusicRecords.isUsable()) {
            return;
        }
        if (!isUsable()) {
            mList = otherMusicRecords.mList;
            return;
        }
        MusicInfoSongCategoryList tmpList = new MusicInfoSongCategoryList();
        int i=0;
        for(; i<size() && i<otherMusicRecords.size(); i++) {
            tmpList.SongCategories.add(get(i));
            tmpList.SongCategories.add(otherMusicRecords.get(i));
        }
        for(; i<size(); i++) {
            tmpList.SongCategories.add(get(i));
        }
        for(; i<otherMusicRecords.size(); i++) {
            tmpList.SongCategories.add(otherMusicRecords.get(i));
        }
        mList = tmpList;
    }
}
