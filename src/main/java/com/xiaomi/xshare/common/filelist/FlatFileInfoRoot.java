package com.xiaomi.xshare.common.filelist;

import android.content.Context;

import com.xiaomi.xshare.common.Helper;

import java.io.File;

/**
 * The root of a flat tree: the storage folder, whose sub-nodes are the files that the list data
 * holds, read once when the root is made. Files of another type, and files gone from the card
 * since they were listed, are left out.
 */
public class FlatFileInfoRoot extends FileInfo {

    public FlatFileInfoRoot(IFileListData data, FileInfo.FILE_TYPE type, Context context) {
        super(null, Helper.getExternalStorageDirectory(), true);
        final int count = data.getCount();
        for (int i = 0; i < count; i++) {
            File file = new File(data.getPathAt(i));
            if (file.isFile() && isExpectedFile(type, file)) {
                mSubFileInfos.add(new FileInfo(this, file, false));
            }
        }
    }
}
