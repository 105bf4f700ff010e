/*
 * Builds request URLs from the service base, then the provider, then a path such as categories,
 * songs or song, and fetches them through open, which rejects any status but 200. Lists are parsed
 * by parse into SAX handlers, and song descriptions by a pull parser in getSongInfo.
 * getXmlFromSongInfo turns a description back into a compact XML string. Every member is static,
 * and no mutable state is kept between calls.
 */
package com.xiaomi.common2.musicsearch;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.xiaomi.common2.musicsearch.xmlparser.XmlParserGoogleSongList;
import com.xiaomi.common2.musicsearch.xmlparser.XmlParserSongCategoryList;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

/**
 * The music providers' service: category lists, song lists, searches and song descriptions,
 * fetched over HTTP as XML. The blocking methods are called from background tasks and return null
 * on any failure.
 */
public class MusicInfoCenter {
    private static final String LOG_TAG = "MusicInfoCenter";

    /** The providers' service; "<provider>/" follows. */
    private static final String URL_MUSIC_SERVICE = "http://localhost:18765/music/";

    /** The record database keeps five candidate URLs per song. */
    private static final int MAX_CANDIDATES = 5;
    /**
     * Used for both the connect and the read timeout, in milliseconds, so a stalled server can
     * hold a call for 15 s in each phase.
     */
    private static final int TIMEOUT = 15 * 1000;

    public static MusicInfoSongCategoryList getSongCategoryList(Context context, String provider) {
        XmlParserSongCategoryList handler = new XmlParserSongCategoryList(provider);
        // A failed fetch or parse yields null, never a partly filled list from the handler.
        if (!parse(URL_MUSIC_SERVICE + provider + "/categories", handler)) {
            return null;
        }
        return handler.getResult();
    }

    public static String getSongCategoryUrl(String rawId, String provider) {
        // The id is URL-encoded as UTF-8, so a rawId of "top 10" becomes category=top+10.
        return URL_MUSIC_SERVICE + provider + "/songs?category=" + encode(rawId);
    }

    public static String getSearchSongUrl(String input, String provider) {
        // The search text is encoded the same way: "a&b" becomes q=a%26b, so the ampersand can't
        // split the query.
        return URL_MUSIC_SERVICE + provider + "/songs?q=" + encode(input);
    }

    public static MusicInfoSongList findSongsWithRawUrl(Context context, String url,
            String provider) {
        XmlParserGoogleSongList handler = new XmlParserGoogleSongList();
        if (!parse(url, handler)) {
            return null;
        }
        MusicInfoSongList result = handler.getResultSongList();
        // XmlParserGoogleSongList is built without a provider, so the result is tagged with it
        // here.
        result.Provider = provider;
        return result;
    }

    /**
     * Reads <candidate> elements, each with a <musicUrl> and a <lrcUrl>. The description keeps the
     * given song item, so a record built from it has the same MD5.
     */
    public static MusicInfoSongItemDescription getSongInfo(Context context,
            MusicInfoSongList.SongItem item, String provider) {
        HttpURLConnection connection = null;
        try {
            // encode runs inside the try, so a null id ends in the catch and returns null, like
            // any HTTP or parse failure.
            connection = open(URL_MUSIC_SERVICE + provider + "/song?id=" + encode(item.Id));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(connection.getInputStream(), "UTF-8");
            MusicInfoSongItemDescription description = new MusicInfoSongItemDescription(item);
            description.Provider = provider;
            MusicInfoSongItemDescription.SongCandidateItem candidate = null;
            // The loop starts from the current event and looks only at start tags. Names match
            // ignoring case, so <MusicUrl> and <musicurl> both count.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equalsIgnoreCase("candidate")) {
                    // Reset first, so that past the limit later candidates have nowhere to go.
                    // With seven <candidate> elements, five items are kept, and the urls of the
                    // last two are skipped instead of overwriting the fifth.
                    candidate = null;
                    if (description.SongCandidates.size() < MAX_CANDIDATES) {
                        candidate = new MusicInfoSongItemDescription.SongCandidateItem();
                        description.SongCandidates.add(candidate);
                    }
                } else if (candidate != null && name.equalsIgnoreCase("musicUrl")) {
                    // nextText reads the element's text and leaves the parser on its end tag. A
                    // candidate without a musicUrl keeps MusicUrl null.
                    candidate.MusicUrl = parser.nextText();
                } else if (candidate != null && name.equalsIgnoreCase("lrcUrl")) {
                    candidate.LrcUrl = parser.nextText();
                }
            }
            return description;
        } catch (Exception e) {
            // Any exception, including a non-200 status from open, a timeout or malformed XML, is
            // logged and turned into null.
            Log.e(LOG_TAG, "song info of " + item.Id + " failed: " + e);
            return null;
        } finally {
            // connection stays null when open itself failed, since open disconnects before
            // throwing.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The compact XML that MusicRecordOperationUtil posts for a song's id and reads back with
     * parseXmlToMusicRecord: <root><Name/><Artist/><Album/><Provider/><Id/><MusicUrl/>...</root>.
     */
    public static String getXmlFromSongInfo(MusicInfoSongItemDescription description) {
        if (description == null) {
            return null;
        }
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter(512);
        try {
            serializer.setOutput(writer);
            serializer.startTag("", "root");
            MusicInfoSongList.SongItem song = description.SongInfo;
            setSerializerValue(serializer, "Name", song.Name);
            setSerializerValue(serializer, "Artist", song.Artist);
            setSerializerValue(serializer, "Album", song.Album);
            setSerializerValue(serializer, "Provider", description.Provider);
            setSerializerValue(serializer, "Id", song.Id);
            // Only MusicUrl is written, one element per candidate in list order. lrcUrl is not
            // kept, and a null candidate or one with an empty url leaves no element.
            if (description.SongCandidates != null) {
                for (MusicInfoSongItemDescription.SongCandidateItem candidate
                        : description.SongCandidates) {
                    if (candidate != null) {
                        setSerializerValue(serializer, "MusicUrl", candidate.MusicUrl);
                    }
                }
            }
            serializer.endTag("", "root");
            serializer.endDocument();
        } catch (IOException e) {
            Log.e(LOG_TAG, "xml of song info failed: " + e);
            return null;
        }
        return writer.toString();
    }

    /** Empty values are left out: parseXmlToMusicRecord would give them no text anyway. */
    private static void setSerializerValue(XmlSerializer serializer, String tag, String value)
            throws IOException {
        // For example, an empty Album writes no <Album> element at all, rather than
        // <Album></Album>.
        if (value == null || value.length() == 0) {
            return;
        }
        serializer.startTag("", tag);
        serializer.text(value);
        serializer.endTag("", tag);
    }

    private static boolean parse(String url, DefaultHandler handler) {
        HttpURLConnection connection = null;
        try {
            // Any failure, including open's non-200 IOException, is caught below. The handler may
            // then hold partial results, which callers drop by returning null.
            connection = open(url);
            InputStream in = connection.getInputStream();
            SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, url + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // getResponseCode sends the request and waits for the status, so the timeouts are set
        // before it to apply.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
