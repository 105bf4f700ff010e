/*
 * Maps a song's artist and title to local lyric, album-art and thumbnail files, and fetches lyrics
 * and album art from the network into those paths. getFileName is the one path builder used by
 * getFile, both download paths and deleteRelateFiles. Because of that, a file written by a
 * download is found again later when given the same title or album and artist. Lyrics are fetched
 * through NetworkUtil's asynchronous GET, while album art is fetched synchronously and returned to
 * the caller. The needed directories are created on demand under the root given by Helper.
 */
package com.xiaomi.xshare.media_player.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.network.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicMetaManager {
    public static final String META_TYPE_LYRIC = "lyric";
    public static final String META_TYPE_ALBUM = "album";
    // 专辑封面的缩略图
    public static final String META_TYPE_THUMB = "thumb";
    /**
     * Holds the three supported types; getFileName throws IllegalArgumentException for any type
     * string not in this map.
     */
    private static final HashMap<String, MetaInfo> META_TYPE_MAP = new HashMap<String, MetaInfo>(3);
    static {
        META_TYPE_MAP.put(META_TYPE_LYRIC, new MetaInfo("music" + File.separator + "lyric", ".lrc"));
        META_TYPE_MAP.put(META_TYPE_ALBUM, new MetaInfo("music" + File.separator + "album", ".jpg"));
        META_TYPE_MAP.put(META_TYPE_THUMB, new MetaInfo("music" + File.separator + "thumb", ".jpg"));
    }

    /**
     * Holds a directory relative to the storage root and a file extension that includes its dot.
     */
    private static class MetaInfo {
        // 在sdcard/其他目录下的相对路径
        public final String mRelateDir;
        public final String mExtendName;

        public MetaInfo(String relateDir, String extendName) {
            mRelateDir = relateDir;
            mExtendName = extendName;
        }
    }

    /**
     * Returns null when the directory can't be created or both title and artist are empty; a
     * single null part becomes "". The directory is created before the empty check. Example:
     * artist "A B", title "X", lyric type gives "A B_X.lrc", encoded to "A+B_X.lrc" under the
     * music/lyric directory.
     */
    public static String getFileName(String title, String artist, String type) {
        MetaInfo info = META_TYPE_MAP.get(type);
        if (info == null) {
            throw new IllegalArgumentException("getFileName bad arg " + type);
        }
        String dir = getDir(info.mRelateDir);
        if (dir == null) {
            return null;
        }
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) {
            return null;
        }
        if (artist == null) {
            artist = "";
        }
        if (title == null) {
            title = "";
        }
        String name = artist + "_" + title + info.mExtendName;
        // URL encoding turns "/" into "%2F", so a title or artist containing slashes can't place
        // the file outside the type's directory.
        name = dir + File.separator + regularFileName(name);
        return name;
    }

    private static String regularFileName(String src) {
        return URLEncoder.encode(src);
    }

    /**
     * Returns null only when the directory is missing and mkdirs fails.
     */
    private static String getDir(String path) {
        String dir = Helper.getPathRelateToRoot(path);
        File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdirs()) {
            dir = null;
        }
        return dir;
    }

    /**
     * Returns null both when no path can be built and when the file doesn't exist yet, so callers
     * treat null as "not stored locally".
     */
    public static File getFile(String title, String artist, String type) {
        File f = null;
        String fileName = MusicMetaManager.getFileName(title, artist, type);
        if (!TextUtils.isEmpty(fileName)) {
            f = new File(fileName);
            if (!f.exists()) {
                f = null;
            }
        }
        return f;
    }

    public static void downloadLyricFile(Context context, String title, String artist,
            Runnable downloadDone) {
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) {
            return;
        }
        // request webservice
        String pattern = context.getString(R.string.url_default_lyric);
        String url = String.format(pattern, URLEncoder.encode(title == null ? "" : title),
                URLEncoder.encode(artist == null ? "" : artist));
        downloadLyricFile(url, title, artist, downloadDone);
    }

    /**
     * The target path is computed before any request is made, and nothing is fetched when no path
     * can be built.
     */
    public static void downloadLyricFile(String url, String title, String artist, Runnable downloadDone) {
        final String lyricFileName = MusicMetaManager.getFileName(title, artist, META_TYPE_LYRIC);
        if (TextUtils.isEmpty(lyricFileName)) {
            return;
        }
        NetworkUtil.doHttpGetAsync(url, new LyricDownloadRunnable(lyricFileName), downloadDone);
    }

    /**
     * Writes the response stream, the inherited inputStream field, to the lyric path in 1 KB
     * chunks.
     */
    public static class LyricDownloadRunnable extends NetworkUtil.HttpGetRunnable {
        private final String mLyricPath;

        public LyricDownloadRunnable(String lyricPath) {
            mLyricPath = lyricPath;
        }

        @Override
        public void run() {
            if (inputStream == null) {
                return;
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(mLyricPath);
                byte[] buf = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Removes a partly written file so getFile won't later report a truncated lyric as
                // present.
                new File(mLyricPath).delete();
            } finally {
                // Also closes both streams when the copy throws before reaching the closes in the
                // try block.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Blocks the calling thread on two network requests: first a JSON lookup, then the image
     * itself. The pattern takes the encoded album, then the encoded artist. It returns null when
     * the lookup or image is missing. Once a bitmap is decoded, it is returned even if saving it
     * throws an IOException, because those exceptions are caught after bitmap is set.
     */
    public static Bitmap downloadAlbum(String pattern, String album, String artist) {
        if (TextUtils.isEmpty(album) && TextUtils.isEmpty(artist)) {
            return null;
        }
        Bitmap bitmap = null;

        String url = String.format(pattern, URLEncoder.encode(album == null ? "" : album),
                URLEncoder.encode(artist == null ? "" : artist));
        try {
            JSONObject jsonObj = NetworkUtil.getJSONObjectFromURL(url);
            if (jsonObj == null) {
                return null;
            }
            JSONArray jsonArray = jsonObj.getJSONArray("data");
            if (jsonArray.length() < 1) {
                return null;
            }
            // The first entry of the "data" array is taken as the image URL.
            String urlImage = jsonArray.get(0).toString();
            if (urlImage == null) {
                return null;
            }
            InputStream inputStream = NetworkUtil.doHttpGetSync(urlImage);
            if (inputStream == null) {
                return null;
            }
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (bitmap == null) {
                return null;
            }
            // The album is passed in the title slot, so the image is named artist_album.jpg.
            // deleteRelateFiles looks it up with the same arguments.
            String path = MusicMetaManager.getFileName(album, artist, META_TYPE_ALBUM);
            // The image is saved as JPEG at quality 100, so a re-encoded copy is kept on disk.
            OutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Lyrics are keyed by title and album art by album, both paired with the artist. The thumbnail
     * is cleared through AlbumManager's cache instead of by path here.
     */
    public static void deleteRelateFiles(String title, String album, String artist) {
        File lyricFile = getFile(title, artist, META_TYPE_LYRIC);
        if (lyricFile != null) {
            lyricFile.delete();
        }
        File albumFile = getFile(album, artist, META_TYPE_ALBUM);
        if (albumFile != null) {
            albumFile.delete();
        }
        AlbumManager.removeThumbArtCache(album, artist);
    }
}
