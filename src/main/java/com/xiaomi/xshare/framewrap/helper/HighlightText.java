/*
 * Turns a source string into styled text in which every case-insensitive occurrence of a keyword
 * is wrapped in bold font tags of one colour, then parsed with Html.fromHtml. When the first match
 * sits far into a long string, the start is cut and replaced by an ellipsis so the match stays
 * near the front. A null source gives null, and a null or blank key gives the source parsed
 * unchanged.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.xiaomi.xshare.R;

public class HighlightText {

    private static final String HIGHLIGHT_TAB_TAIL = "</font></b>";
    private static final String HIGHLITH_TAB_HEADER_PATTERN = "<b><font color=%d>";
    private static final String DEFAULT_ADDITIONAL_STR = "...";

    private static final int MAX_KEY_WORD_START = 7;

    /**
     * A colour resource id, resolved to a colour value only by the Context constructor.
     */
    private static final int mDefaultColor = R.color.search_key_word;

    private String mHighlightTabHeader;

    public HighlightText(Context context) {
        this(context.getResources().getColor(mDefaultColor));
    }

    public HighlightText(int highlightColor) {
        // The colour is formatted once as a decimal integer into the opening tag, so every
        // highlight reuses the same header string.
        mHighlightTabHeader = String.format(HIGHLITH_TAB_HEADER_PATTERN, highlightColor);
    }

    public Spanned getHighlightText(String src, String key) {
        Spanned ret = null;
        if (src == null) {
            ret = null;
        } else if (key == null) {
            ret = Html.fromHtml(src);
        } else {
                // Only the key is trimmed and lowercased. Matches are searched in a lowercased
                // copy of src, but text is copied from src, so highlighted words keep their
                // original casing.
                key = key.trim().toLowerCase();
                if (key.length() == 0) {
                    ret = Html.fromHtml(src);
                } else { // trim string
                    String srcLowerCase = src.toLowerCase();
                    int keylen = key.length();
                    int pos = srcLowerCase.indexOf(key);
                    // The string is cut only when the first match starts at index 7 or later and
                    // src is longer than 10 characters. For example, a match at 10 in a
                    // 30-character string gives "..." plus src from index 10, and the match then
                    // starts at index 3.
                    if (pos >= MAX_KEY_WORD_START
                            && DEFAULT_ADDITIONAL_STR.length() + MAX_KEY_WORD_START < srcLowerCase
                                    .length()) {
                        int left = srcLowerCase.length() - pos;
                        // Near the end the cut moves back so at least 7 characters remain. Key
                        // "world" at 16 in a 21-character string gives left 5, so pos becomes 14
                        // and src becomes "..." plus its last 7 characters.
                        if (left < MAX_KEY_WORD_START) {
                            pos -= MAX_KEY_WORD_START - left;
                        }
                        src = DEFAULT_ADDITIONAL_STR + src.substring(pos);
                        srcLowerCase = src.toLowerCase();
                        pos = srcLowerCase.indexOf(key);
                    }
                    if (pos == -1) {
                        ret = Html.fromHtml(src);
                    } else {
                        StringBuilder sb = new StringBuilder(src.substring(0, pos));

                        int last = pos;
                        // Each pass wraps one match and copies the plain text up to the next
                        // match. Searching again from last means matches never overlap, and
                        // adjacent matches add no text between them.
                        while (pos != -1) {
                            last = pos + keylen;
                            sb.append(getHighlightAll(src.substring(pos, last)));
                            pos = srcLowerCase.indexOf(key, last);
                            if (pos != -1 && last < pos) {
                                sb.append(src.substring(last, pos));
                            }
                        }
                        if (last < src.length()) {
                            sb.append(src.substring(last));
                        }
                        ret = Html.fromHtml(sb.toString());
                    }
                }
        }
        return ret;
    }

    private String getHighlightAll(String src) {
        return mHighlightTabHeader + src + HIGHLIGHT_TAB_TAIL;
    }
}
