/*
 * Builds a MusicInfoSongList whose Provider is "google" from a song list XML response fed through
 * SAX callbacks. Each <song> start appends an empty SongItem, characters() collects text, and each
 * closing child tag such as id, name, artist or duration copies that text into the last-appended
 * item. Tag names are matched without regard to case. Read getResultSongList() after parsing. The
 * list is never cleared, so a reused handler keeps appending to the same result.
 */
package com.xiaomi.common2.musicsearch.xmlparser;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.common2.musicsearch.MusicInfoSongList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserGoogleSongList extends DefaultHandler {

    private static final String LOG_TAG = "browser/XmlParser/GoogleSongList";

    /**
     * Created once in the constructor and never replaced. getResultSongList returns this same
     * object, which parsing keeps filling.
     */
    private MusicInfoSongList mResult;
    /**
     * Holds the text collected since the latest element start. Each characters() call appends to
     * it, and it is cleared when an element starts.
     */
    private String mCurrentElementValue;

    public XmlParserGoogleSongList() {
        mResult = new MusicInfoSongList();
        mResult.Provider = "google";
    }

    public MusicInfoSongList getResultSongList() {
        return mResult;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Resetting here means a closing tag sees only the text after the latest start tag. For
        // <song><id>7</id></song>, the closing </id> sees "7".
        mCurrentElementValue = "";
        // Parsers that are not namespace-aware report an empty localName, so the qualified name is
        // used instead.
        if (TextUtils.isEmpty(localName)) {
            localName = qName;
        }

        if (!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("song")) {
            mResult.Songs.add(new MusicInfoSongList.SongItem());
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        super.characters(ch, start, length);
        mCurrentElementValue += new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (TextUtils.isEmpty(localName)) {
            localName = qName;
        }

        // fields are only recorded inside a <song> element
        if (TextUtils.isEmpty(localName) || mResult.Songs.size() <= 0) {
            return;
        }

        // Fields always go to the most recently opened song. A matching tag that closes after
        // </song> but before the next <song> still overwrites the previous song.
        MusicInfoSongList.SongItem current = mResult.Songs.get(mResult.Songs.size() - 1);
        if (localName.equalsIgnoreCase("id")) {
            current.Id = mCurrentElementValue;
        } else if (localName.equalsIgnoreCase("name")) {
            current.Name = mCurrentElementValue;
        } else if (localName.equalsIgnoreCase("artist")) {
            current.Artist = mCurrentElementValue;
        } else if (localName.equalsIgnoreCase("artistId")) {
            current.ArtistId = mCurrentElementValue;
        } else if (localName.equalsIgnoreCase("album")) {
            current.Album = mCurrentElementValue;
        } else if (localName.equalsIgnoreCase("albumId")) {
            current.AlbumId = mCurrentElementValue;
        } else if (localName.equalsIgnoreCase("duration")) {
            current.Duration = mCurrentElementValue;
            // The cast truncates toward zero, so "215.7" becomes 215. Empty or non-numeric text
            // throws, is logged, and leaves DurationInSecond unchanged, while Duration keeps the
            // raw text.
            try {
                current.DurationInSecond = (int) Double.valueOf(mCurrentElementValue).doubleValue();
            } catch (NumberFormatException nfe) {
                Log.e(LOG_TAG, "error", nfe);
            }
        } else if (localName.equalsIgnoreCase("canBeDownloaded")) {
            // parseBoolean gives true only for "true" in any letter case. "1", "yes", empty text,
            // or "true" with surrounding whitespace all give false.
            current.CanBeDownloaded = Boolean.parseBoolean(mCurrentElementValue);
        } else if (localName.equalsIgnoreCase("hasFullLyrics")) {
            current.HasFullLyrics = Boolean.parseBoolean(mCurrentElementValue);
        } else if (localName.equalsIgnoreCase("canBeStreamed")) {
            current.CanBeStreamed = Boolean.parseBoolean(mCurrentElementValue);
        } else if (localName.equalsIgnoreCase("hasSimilarSongs")) {
            current.HasSimilarSongs = Boolean.parseBoolean(mCurrentElementValue);
        } else if (localName.equalsIgnoreCase("hasRecommendation")) {
            current.HasRecommendation = Boolean.parseBoolean(mCurrentElementValue);
        }
    }

}
