/*
 * Holds the state of one song picked for playback: its search item, its provider, an optional
 * description listing candidate entries, and when it was last requested. The inner
 * CandidateUrlManager steps through those candidates to find a usable music URL. isUsable and the
 * one-minute timeout decide whether a record without candidates may be requested again. getMD5
 * derives and caches a key from the song fields and the provider, and the URL helpers pull music
 * or lyric addresses out of the description.
 */
package com.xiaomi.xshare.framewrap.music;

import android.webkit.URLUtil;

import com.xiaomi.common.MD5;
import com.xiaomi.common2.musicsearch.MusicInfoSongItemDescription;
import com.xiaomi.common2.musicsearch.MusicInfoSongList;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class represents the status of one playing music
 * 
 */

@SuppressWarnings("unused")
public class PlayingMusicRecord {
    /**
     * The empty string serves as the no-URL marker. isValidUrl rejects it, and it also rejects
     * null.
     */
    public final static String NO_MATCH_URL = "";
    
    /**
     * One minute in milliseconds: 1 × 60 × 1000 = 60000.
     */
    private final static long URL_VALID_INTERVAL = 1 * 60 * 1000;
    
    // Business Logic related
    private final MusicInfoSongList.SongItem mSongItem;
    private final String mProvider;
    private final CandidateUrlManager mCandidateUrlManager;
    private int mid;
    private String mType;
    private String mMD5;
    private MusicInfoSongItemDescription mSongItemDescription;
    
    // walks through the candidate URLs of the song description
    public class CandidateUrlManager {
        /**
         * The index starts before the first candidate, so gotoNextCandidateUrl must be called once
         * before getCurrentCandidateUrl reads an entry.
         */
        private int mCandidateIndex = -1;
        
        public void reset() {
            this.mCandidateIndex = -1;
        }
        
        /**
         * Returns null when there is no description, and NO_MATCH_URL when the list is absent or
         * the index has run past its end. Otherwise it advances the index past null entries and
         * invalid URLs, returns the first valid URL, and leaves the index on that entry. Example:
         * entries [null, empty, valid] read from index 0 return the third URL, with the index left
         * at 2.
         */
        public String getCurrentCandidateUrl() {
            if (mSongItemDescription == null) {
                return null;
            }
            
            ArrayList<MusicInfoSongItemDescription.SongCandidateItem> candidates = mSongItemDescription.SongCandidates;
            if (candidates == null || mCandidateIndex >= candidates.size()) {
                return NO_MATCH_URL;
            }

            String candidateUrl;
            while (mCandidateIndex < candidates.size()) {
                if (candidates.get(mCandidateIndex) == null) {
                    ++mCandidateIndex;
                    continue;
                }
                candidateUrl = candidates.get(mCandidateIndex).MusicUrl;
                if (isValidUrl(candidateUrl)) {
                    return candidateUrl;
                } else {
                    ++mCandidateIndex;
                    continue;
                }
            }

            return NO_MATCH_URL;
        }
        
        /**
         * Moves past the current candidate and returns true. It returns false without moving when
         * there is no description or list, or when the index is already at or past the end. The
         * index can reach the list size, after which getCurrentCandidateUrl yields NO_MATCH_URL.
         */
        public boolean gotoNextCandidateUrl() {
            if (mSongItemDescription == null) {
                return false;
            }
            
            ArrayList<MusicInfoSongItemDescription.SongCandidateItem> candidates = mSongItemDescription.SongCandidates;
            if (candidates == null || mCandidateIndex >= candidates.size()) {
                return false;
            }
            
            ++mCandidateIndex;
            return true;
        }
    }
    
    public PlayingMusicRecord(MusicInfoSongList.SongItem songItem, MusicInfoSongItemDescription SongItemDescription, String provider) {
        mSongItem = songItem;
        mProvider = provider;
        mSongItemDescription = SongItemDescription;
        // Zero is the value isRequested reads as never requested.
        mLastRequestTime = 0;
        mCandidateUrlManager = new CandidateUrlManager();
    }

    public void setSongItemDescription(MusicInfoSongItemDescription SongItemDescription) {
        mSongItemDescription = SongItemDescription;
    }

    public int getId() {
        return mid;
    }

    public void setId(int id) {
        mid = id;
    }
    
    public String getType() {
        return mType;
    }
    
    public void setType(String type) {
        mType = type;
    }
    
    public String getMusicId() {
        return mSongItem.Id;
    }
    
    public String getName() {
        return mSongItem.Name;
    }
    
    public String getAlbum() {
        return mSongItem.Album;
    }
    
    public MusicInfoSongList.SongItem getSongItem() {
        return mSongItem;
    }
    
    public MusicInfoSongItemDescription getSongItemDescription() {
        return mSongItemDescription;
    }
    
    public String getArtist() {
        return mSongItem.Artist;
    }
    
    public void updateRequestTime() {
        mLastRequestTime = (new Date()).getTime();
    }
    
    /**
     * Passing 0 marks the record as not requested again.
     */
    public void updateRequestTime(int time) {
        mLastRequestTime = time;
    }
    
    public boolean isRequested() {
        return mLastRequestTime != 0;
    }

    /**
     * Example: a request at time t checked at t + 61000 ms gives an interval of 61000 > 60000, so
     * the request has timed out. With no request recorded, the interval is the whole clock value,
     * which also counts as timed out.
     */
    public boolean isRequestTimeout() {
        long interval = (new Date()).getTime() - mLastRequestTime;
        if (interval > URL_VALID_INTERVAL) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * A record with at least one candidate is always usable. One without candidates is usable only
     * if it was never requested or its last request is more than a minute old, which lets a
     * request be retried.
     */
    public boolean isUsable() {
        // handle No URL record
        if (mSongItemDescription == null || 
                mSongItemDescription.SongCandidates == null || 
                mSongItemDescription.SongCandidates.isEmpty()) {
            // handle request
            if ((!isRequested() || isRequestTimeout()) == true) {
                return true;
            } else {
                return false;
            }
        }

        // Checking records finished
        return true;
    }
    
    /**
     * The key is computed once and then cached. The fields are joined without separators and
     * include the provider, so the same song from two providers gets different keys.
     */
    public String getMD5() {
        if (mMD5 != null) {
            return mMD5;
        } 
        
        mMD5 = MD5.MD5_32(getMusicId() + getName() + getArtist() + getAlbum() + getSearchProvider());
        return mMD5;
    }
    
    public CandidateUrlManager getCandidateUrlManager() {
        return mCandidateUrlManager;
    }
    
    /**
     * Keeps only http or https music URLs, in candidate order. It returns null rather than an
     * empty list when none qualify.
     */
    public ArrayList<String> getCandicateUrlList() {
        MusicInfoSongItemDescription Description = getSongItemDescription();
        if (Description == null || Description.SongCandidates == null || Description.SongCandidates.isEmpty()) {
            return null;
        }

        ArrayList<String> candicates = new ArrayList<String>();
        String url;
        for (int i = 0; i < Description.SongCandidates.size(); ++i) {
            url = Description.SongCandidates.get(i).MusicUrl;
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                candicates.add(url);
            }
        }

        return candicates.isEmpty() ? null : candicates;
    }
    
    /**
     * Returns the first candidate lyric URL that is http or https. When none is, the loop ends
     * holding the last candidate's LrcUrl, and that value is returned as is.
     */
    public String getLyricUrl() {
        MusicInfoSongItemDescription Description = getSongItemDescription();
        if (Description == null || Description.SongCandidates == null || Description.SongCandidates.isEmpty()) {
            return null;
        }
            
        String lrcUrl = null;
        for (int i = 0; i < Description.SongCandidates.size(); ++i) {
            lrcUrl = Description.SongCandidates.get(i).LrcUrl;
            if (URLUtil.isHttpUrl(lrcUrl) || URLUtil.isHttpsUrl(lrcUrl)) {
                break;
            }
        }
        
        return lrcUrl;
    }
    
    /**
     * Reads the candidate directly by index, without the null skipping that CandidateUrlManager
     * does. An unusable record, a missing list, or an index at or past the list size gives
     * NO_MATCH_URL.
     */
    public String getUrl(int candidateIndex) {
        if (!isUsable() || mSongItemDescription == null || mSongItemDescription.SongCandidates == null) {
            return NO_MATCH_URL;
        } else if (candidateIndex >= mSongItemDescription.SongCandidates.size()) {
            return NO_MATCH_URL;
        }
        
        return mSongItemDescription.SongCandidates.get(candidateIndex).MusicUrl;
    }
    
    public String getSearchProvider() {
        return mProvider;
    }
    
    private long mLastRequestTime;
    
    public static boolean isValidUrl(String url) {
        return url != null && !(url.equals(NO_MATCH_URL));
    }
}
