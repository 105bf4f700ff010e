package com.xiaomi.xshare.media_player.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * ID3 correction of downloaded songs: their tags are set to the title, artist and album the
 * app knows, written in Unicode, so that the media store shows the right names.
 */
public class MediaFile {
    private static final String TAG = "com.xiaomi.xshare.media_player.helper.MediaFile";
    private static final String TEMP_SUFFIX = ".id3";

    /**
     * Corrects the tags off the main thread, then has the media scanner read the file.
     */
    public static void correctID3(Context context, final File file, final String title,
            final String artist, final String album) {
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                doCorrect(file, title, artist, album);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Scanned even when the tags were right already, so a new download reaches the
                // media store.
                SimpleMediaScanner.gotoScan(appContext, file, SimpleMediaScanner.getMIMEType(file));
            }
        }.execute();
    }

    /**
     * Sets the ID3v2 title, artist and album to the given ones (empty ones are left as they
     * are) and drops the ID3v1 tag, which can hold no Unicode. Returns true when the file was
     * rewritten; false when it already matched, or is no MP3 file that can be read and written.
     */
    public static boolean doCorrect(File file, String title, String artist, String album) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            Mp3File mp3File = new Mp3File(file.getAbsolutePath());
            ID3v2 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag() : new ID3v23Tag();
            boolean changed = mp3File.hasId3v1Tag() || !mp3File.hasId3v2Tag();
            if (!TextUtils.isEmpty(title) && !title.equals(tag.getTitle())) {
                tag.setTitle(title);
                changed = true;
            }
            if (!TextUtils.isEmpty(artist) && !artist.equals(tag.getArtist())) {
                tag.setArtist(artist);
                changed = true;
            }
            if (!TextUtils.isEmpty(album) && !album.equals(tag.getAlbum())) {
                tag.setAlbum(album);
                changed = true;
            }
            if (!changed) {
                return false;
            }
            mp3File.removeId3v1Tag();
            mp3File.setId3v2Tag(tag);

            // The library writes a new file, which is then renamed over the old one.
            File temp = new File(file.getAbsolutePath() + TEMP_SUFFIX);
            mp3File.save(temp.getAbsolutePath());
            if (!temp.renameTo(file)) {
                temp.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "correct ID3 failed: " + e);
        } catch (UnsupportedTagException e) {
            Log.e(TAG, "correct ID3 failed: " + e);
        } catch (InvalidDataException e) {
            Log.e(TAG, "correct ID3 failed: " + e);
        } catch (NotSupportedException e) {
            Log.e(TAG, "correct ID3 failed: " + e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "correct ID3 failed: " + e);
        }
        return false;
    }
}
