/*
 * Turns a song category list XML response into a MusicInfoSongCategoryList through SAX callbacks.
 * Each <data> start appends a new item tagged with the constructor's provider. Closing name, id,
 * url, tcount and isnew tags then fill the last-appended item with the text collected since the
 * latest element start. Text is reset at every element start, so a closing tag sees only its
 * innermost text. Read getResult() after parsing. The item list is never cleared, so a reused
 * handler keeps appending.
 */
package com.xiaomi.common2.musicsearch.xmlparser;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.common2.musicsearch.MusicInfoCenter;
import com.xiaomi.common2.musicsearch.MusicInfoSongCategoryList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserSongCategoryList extends DefaultHandler {

    private static final String LOG_TAG = "browser/XmlParser/SongCategoryList";
    /**
     * Must be non-empty, and TextUtils.isEmpty also rejects null. It is copied into every item and
     * passed to the category URL builder.
     */
    private String mProvider;
    private MusicInfoSongCategoryList mResult;
    /**
     * Stays null until the first element starts, and characters() treats null as empty.
     */
    private String mCurrentElementValue;

    public XmlParserSongCategoryList(String provider) {
        if (TextUtils.isEmpty(provider)) {
            throw new IllegalArgumentException("provider");
        }

        mResult = new MusicInfoSongCategoryList();
        mProvider = provider;
    }

    public MusicInfoSongCategoryList getResult() {
        return mResult;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        mCurrentElementValue = "";
        if (TextUtils.isEmpty(localName)) {
            localName = qName;
        }

        if (!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("data")) {
            MusicInfoSongCategoryList.SongCategoryItem item =
                    new MusicInfoSongCategoryList.SongCategoryItem();
            item.Provider = mProvider;
            mResult.SongCategories.add(item);
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        super.characters(ch, start, length);
        mCurrentElementValue = (mCurrentElementValue == null ? "" : mCurrentElementValue)
                + new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (TextUtils.isEmpty(localName)) {
            localName = qName;
        }

        if (TextUtils.isEmpty(localName) || mResult.SongCategories.size() <= 0) {
            return;
        }

        // Children always update the latest <data> item. Tags that close before the first <data>
        // are dropped by the size check above.
        MusicInfoSongCategoryList.SongCategoryItem current =
                mResult.SongCategories.get(mResult.SongCategories.size() - 1);
        if (localName.equalsIgnoreCase("name")) {
            current.Name = mCurrentElementValue;
        } else if (localName.equalsIgnoreCase("id")) {
            current.RawId = mCurrentElementValue;
            // An explicit <url> wins whatever the order. If it came first, this branch is skipped.
            // If it comes later, it overwrites the built URL.
            if (TextUtils.isEmpty(current.SongListUrl)) {
                current.SongListUrl =
                        MusicInfoCenter.getSongCategoryUrl(current.RawId, mProvider);
            }
        } else if (localName.equalsIgnoreCase("url")) {
            current.SongListUrl = mCurrentElementValue;
        } else if (localName.equalsIgnoreCase("tcount")) {
            try {
                // Empty text leaves Count unchanged. Non-numeric text such as "12a" is logged and
                // also leaves Count unchanged.
                if (!TextUtils.isEmpty(mCurrentElementValue)) {
                    current.Count = Integer.parseInt(mCurrentElementValue);
                }
            } catch (NumberFormatException nfe) {
                Log.e(LOG_TAG, "error", nfe);
            }
        } else if (localName.equalsIgnoreCase("isnew")) {
            try {
                if (!TextUtils.isEmpty(mCurrentElementValue)) {
                    // Any non-zero number counts as new, so "2" gives true and "0" gives false.
                    // Unparsable text leaves IsNew unchanged.
                    current.IsNew = Integer.parseInt(mCurrentElementValue) != 0;
                }
            } catch (NumberFormatException nfe) {
                Log.e(LOG_TAG, "error", nfe);
            }
        }
    }

}
