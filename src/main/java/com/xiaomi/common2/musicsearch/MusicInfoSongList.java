/*
 * Returned by findSongsWithRawUrl; Songs starts empty rather than null.
 */
package com.xiaomi.common2.musicsearch;

import java.util.ArrayList;

/**
 * A provider's song list (a category's songs or a search result), filled by
 * XmlParserGoogleSongList.
 */
public class MusicInfoSongList {
    /**
     * Set by findSongsWithRawUrl after parsing, not by the parser.
     */
    public String Provider;
    public ArrayList<SongItem> Songs = new ArrayList<SongItem>();

    /**
     * Its Id is what getSongInfo sends, encoded, as the song query.
     */
    public static class SongItem {
        public String Id;
        public String Name;
        public String Artist;
        public String ArtistId;
        public String Album;
        public String AlbumId;
        public String Duration;
        public int DurationInSecond;
        public boolean CanBeDownloaded;
        public boolean HasFullLyrics;
        public boolean CanBeStreamed;
        public boolean HasSimilarSongs;
        public boolean HasRecommendation;
    }
}
