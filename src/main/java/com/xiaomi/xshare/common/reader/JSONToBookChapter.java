/*
 * Turns a server response listing one book's chapters into Chapter objects tagged with the book id
 * given at construction.
 */
package com.xiaomi.xshare.common.reader;

import com.xiaomi.xshare.common.IJSONToArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONToBookChapter implements IJSONToArray<Chapter> {

  private long mBookId;

  public JSONToBookChapter(final long bookId) {
    mBookId = bookId;

  }

  /**
   * Uses the first fileHost entry as the URL prefix, and an empty fileHost array throws
   * JSONException. Adds a Chapter for each non-null data entry, with trimmed title and trimmed URL
   * parts. Returns the full data length, nulls included: five entries with one null add four
   * chapters and return 5. putToCache is ignored.
   */
  @Override
  public int execute(JSONObject data, ArrayList<Chapter> resultList, boolean putToCache) 
      throws JSONException {
    final JSONArray fileHostList = data.getJSONArray("fileHost");
    final JSONArray romoteFictionList = data.getJSONArray("data");
    final String mainUrl = fileHostList.getString(0);
    for (int i = 0; i < romoteFictionList.length(); ++i) {
      if (!romoteFictionList.isNull(i)) {
        JSONObject remoteFiction = romoteFictionList.getJSONObject(i);
        final int chapterIndex = remoteFiction.getInt("chapter_order");
        final String chapterTitle = remoteFiction.getString("chapter_title") ;
        final String chapterRemoteUrl = remoteFiction.getString("chapter_file");

        final Chapter chapter = new Chapter(
            mBookId, chapterIndex, chapterTitle.trim(), mainUrl.trim() + chapterRemoteUrl.trim());
        resultList.add(chapter);
      }
    }
    return romoteFictionList.length();
  }

  /**
   * Has no effect; all parsing happens in execute.
   */
  @Override
  public void doInBackground(JSONObject data, boolean putToCache) throws JSONException {
  }


}
