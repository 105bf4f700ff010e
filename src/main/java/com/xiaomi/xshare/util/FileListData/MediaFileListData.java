/*
 * Backs the file list with the system media store. The constructor picks the audio or image table
 * on external storage and queries all its rows with a fixed projection. It also records which
 * projected columns hold the title, size and file path, for use by the inherited getters. reload
 * closes the current cursor and repeats the same query for the type chosen at construction.
 */
package com.xiaomi.xshare.util.FileListData;

import android.content.Context;
import android.provider.MediaStore;

import com.xiaomi.xshare.common.filelist.IFileListData;

public class MediaFileListData extends FileListDataWithCursor {
    public enum MediaType {
        AUDIO,
        IMAGE
    }
    static String[] AudioProj = {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DATA,
    };
    static String[] ImageProj = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.TITLE,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DATA,
    };

    private MediaType mMediaType;

    public MediaFileListData(Context context, MediaType mediaType) {
        super(context);

        // No selection or sort order is passed, so every row of the table comes back in the
        // provider's default order.
        if (mediaType == MediaType.AUDIO) {
            mCursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    AudioProj, null,null, null);
            mNameColumnName = MediaStore.Audio.Media.TITLE;
            mSizeColumnName = MediaStore.Audio.Media.SIZE;
            mPathColumnName = MediaStore.Audio.Media.DATA;
        } else if (mediaType == MediaType.IMAGE) {
            mCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ImageProj, null,null, null);
            mNameColumnName = MediaStore.Images.Media.TITLE;
            mSizeColumnName = MediaStore.Images.Media.SIZE;
            mPathColumnName = MediaStore.Images.Media.DATA;
        } else {
            throw new IllegalArgumentException(String.format("Invalid parameter mediaType : %d", mediaType));
        }

        // Kept so that reload can repeat the matching query; the column-name fields stay valid
        // across reloads because each type is always queried with the same projection.
        mMediaType = mediaType;
    }

    @Override
    public void reload(IFileListData.OnReloadCompleteListener reloadCompleteListener) {
        if (mCursor != null) {
            mCursor.close();
        }
        if (mMediaType == MediaType.AUDIO) {
            mCursor = mContext.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    AudioProj, null,null, null);
        } else if (mMediaType == MediaType.IMAGE) {
            mCursor = mContext.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ImageProj, null, null, null);
        }
        // The listener is called on the calling thread after the new query returns, so it already
        // sees the refreshed count.
        reloadCompleteListener.OnComplete();
    }
}
