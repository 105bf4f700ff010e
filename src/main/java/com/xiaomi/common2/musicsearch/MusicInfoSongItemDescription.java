package com.xiaomi.common2.musicsearch;

import java.util.ArrayList;

/**
 * Where a song can be had: its candidate music URLs, each with a lyric URL, in the order they are
 * to be tried.
 */
public class MusicInfoSongItemDescription {
    public MusicInfoSongList.SongItem SongInfo;
    public String Provider;
    public ArrayList<SongCandidateItem> SongCandidates = new ArrayList<SongCandidateItem>();

    public MusicInfoSongItemDescription(MusicInfoSongList.SongItem songInfo) {
        SongInfo = songInfo;
    }

    public static class SongCandidateItem {
        public String MusicUrl;
        public String LrcUrl;
    }
}
